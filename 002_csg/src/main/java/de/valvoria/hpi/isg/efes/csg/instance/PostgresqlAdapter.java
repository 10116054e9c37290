package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.constraints.NaturalNumberBag;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.nodes.UnionNode;
import de.valvoria.hpi.isg.efes.csg.relationships.CompositeRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.EmptyRelationship;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.relationships.UnionRelationship;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.utils.db.PostgresqlDatabase;
import de.valvoria.hpi.isg.utils.util.CollectionUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the relationship queries for PostgreSQL.
 *
 */
public class PostgresqlAdapter implements DataStoreAdapter {

	private static final Logger logger = LogManager.getLogger(PostgresqlAdapter.class.getSimpleName());

	private static final String TUPLE_ID_ATTR = "_efes_tuple_id";

	/**
	 * Each row read through a tuple-id subquery draws a new number from the session's temporary
	 * sequence, giving the row an identity when no attribute can serve as its key.
	 */
	private static final String TUPLE_ID_SELECT_EXPR = "nextval('tuple_id_seq') AS " + TUPLE_ID_ATTR;

	private BasicSchemaGraph schemaGraph;

	private PostgresqlDatabase db;

	@Override
	public void setSchemaGraph(BasicSchemaGraph schemaGraph) {
		this.schemaGraph = schemaGraph;
	}

	@Override
	public void setDataStore(Object dataStore) throws IllegalArgumentException {
		if (dataStore != null && dataStore instanceof PostgresqlDatabase) {
			try {
				// Save reference to database.
				this.db = (PostgresqlDatabase) dataStore;

				// Ensure database to be open.
				if (!this.db.isOpen()) {
					this.db.open();
				}

				// Create temporary sequence for tupleID queries
				this.db.execute("CREATE TEMPORARY SEQUENCE tuple_id_seq;");

			} catch (SQLException e) {
				// A database that cannot be opened or prepared is no usable data store.
				logger.catching(e);
				throw new IllegalArgumentException(e);
			}
		} else {
			// Throw exception otherwise.
			throw new IllegalArgumentException(String.valueOf(dataStore));
		}
	}

	@Override
	public NaturalNumberBag queryCardinality(Relationship relationship) {
		logger.debug("Querying relationship {}.", relationship);

		// Check preconditions.
		if (this.schemaGraph != null && this.db != null) {
			if (!this.schemaGraph.contains(relationship)) {
				throw new IllegalArgumentException(String.valueOf(relationship));
			}
		} else {
			throw new IllegalStateException();
		}

		// If identity, query size of destination
		if (relationship.getOperationType() == Relationship.OperationType.IDENTITY) {
			int nodeSize = this.querySize(relationship.getEndNode());
			NaturalNumberBag cardinality = new NaturalNumberBag();
			cardinality.count(1, nodeSize);
			logger.debug("Result: {}", cardinality);

			return cardinality;
		}

		List<Path> paths = findPaths(relationship);
		// No path means every start node was null; the result is then empty rather than a query.
		if (paths.isEmpty()) {
			return NaturalNumberBag.EMPTY_BAG;
		}
		String sqlQuery = createSqlQuery(paths);

		logger.trace("Executing query: \n{}", sqlQuery);

		// Execute the query.
		NaturalNumberBag cardinalities = new NaturalNumberBag();
		// A failed query is no cardinality, so its error reaches the caller.
		try (Statement stmt = this.db.getConnection().createStatement()) {
			ResultSet resultSet = stmt.executeQuery(sqlQuery);
			while (resultSet.next()) {
				int cardinality = resultSet.getInt(1);
				int occurrences = resultSet.getInt(2);
				cardinalities.count(cardinality, occurrences);
			}
		} catch (Exception e) {
			logger.error("Error on following query:\n{}", sqlQuery);
			throw new RuntimeException(e);
		}

		logger.debug("Result: {}", cardinalities);

		return cardinalities;
	}

	private List<Path> findPaths(Relationship relationship) {
		List<Path> paths = new ArrayList<>(1);
		Path path;
		switch (relationship.getOperationType()) {
		case IDENTITY:
		case NONE:
		case COMPOSITE:
			path = this.findPath(relationship);
			if (path != null) {
				paths.add(path);
			}
			break;
		case UNION:
			UnionRelationship unionRelationship = (UnionRelationship) relationship;
			for (Relationship baseRelationship : unionRelationship.getBaseRelationships()) {
				path = this.findPath(baseRelationship);

				if (path != null) {
					paths.add(path);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Cannot query " + relationship + ".");
		}
		return paths;
	}

	private Path findPath(Relationship relationship) {
		switch (relationship.getOperationType()) {
		case IDENTITY:
		case NONE:
			return this.findPath(Collections.singletonList(relationship));
		case COMPOSITE:
			CompositeRelationship compositeRelationship = (CompositeRelationship) relationship;
			return this.findPath(compositeRelationship.getComposedRelationships());
		default:
			throw new IllegalArgumentException(String.valueOf(relationship));
		}
	}

	/**
	 * Builds a chain of tables from consecutive relationships. Consecutive nodes in the same table
	 * are merged into one table entry, and a join is only added when the table name changes.
	 */
	private Path findPath(List<Relationship> composedRelationships) {
		// Collect all nodes along the composedRelationships.
		List<Node> composedNodes = new ArrayList<>();
		for (Relationship composedRelationship : composedRelationships) {
			if (composedNodes.isEmpty()) {
				composedNodes.add(composedRelationship.getStartNode());
			}
			composedNodes.add(composedRelationship.getEndNode());
		}
		// composedRelationships must not be empty, or get(0) fails.
		Node startNode = composedNodes.get(0);
		if (startNode == null) {
			// Without a start node, the relationship produces no data.
			return null;
		}

		Path path = new Path();

		// Add the name of the starting table.
		Table curTable = new Table(RelationalSchemaToCSGConverter.extractTableName(startNode));

		List<String> startAttributes = RelationalSchemaToCSGConverter.extractAttributeNames(startNode);
		curTable.addStartAttributes(startAttributes);
		path.add(curTable);

		for (int index = 0; index < composedRelationships.size(); index++) {
			Relationship curRelationship = composedRelationships.get(index);
			Node curNode;
			curNode = composedNodes.get(index + 1);

			if (curNode == null) {
				// A null intermediate node stops the walk; later relationships do not add tables.
				break;
			}

			// Find out how to handle the next node.
			String tableName = RelationalSchemaToCSGConverter.extractTableName(curNode);
			if (!curTable.getName().equals(tableName)) {
				// If we have found a new table, add the current identity
				// attributes as end-attributes to the last table in the path.
				curTable.addEndAttributes(RelationalSchemaToCSGConverter.extractAttributeNames(curRelationship
						.getStartNode()));

				curTable = new Table(tableName);
				path.add(curTable);

				startAttributes = RelationalSchemaToCSGConverter.extractAttributeNames(curNode);
				curTable.addStartAttributes(startAttributes);
			}
		}

		// Add the identity attributes of the final table.
		Relationship lastRelationship = composedRelationships.get(composedRelationships.size() - 1);
		Node lastNode = lastRelationship.getEndNode();
		if (lastNode == null) {
			// Without an end node, the path is open on the right side.
			curTable.setIsRightOpen(true);
			return path;
		}

		curTable.addEndAttributes(RelationalSchemaToCSGConverter.extractAttributeNames(lastNode));

		return path;
	}

	/**
	 * Returns the tables that need a tuple id query for a given set of paths.
	 */
	private Collection<Table> findTablesWithTupleQuery(Collection<Path> paths) {
		// Collect the start and end attributes for each table from the set of
		// paths.
		Map<String, Table> result = new HashMap<>();

		// Collect the final tables first.
		Table table;
		List<String> startAttributes;
		List<String> endAttributes;
		for (Path path : paths) {
			// Collect the start attributes of the first table. Its final end
			// attribute is the tuple id.
			table = path.getFirstTable();
			startAttributes = table.getStartAttributes();
			endAttributes = table.getEndAttributes();
			// When the first table has no start attributes, its start must be a tuple id, so its
			// end attributes are recorded as columns the tuple-id subquery must expose.
			collectAttributes(result, table, startAttributes, endAttributes, true);

			// Collect the end attributes of the last table. Its final start
			// attribute is the tuple id.
			table = path.getLastTable();
			startAttributes = table.getStartAttributes();
			endAttributes = table.getEndAttributes();
			// With the arguments swapped, a last table without end attributes records its start
			// attributes as the columns to expose.
			collectAttributes(result, table, endAttributes, startAttributes, true);
		}
		// Collect the middle tables.
		for (Path path : paths) {
			for (Table tablei : path.getTables()) {
				// Middle tables only add columns to entries that already exist from some path's
				// first or last table; they never create entries.
				if (tablei.getEndAttributes().isEmpty() || tablei.getStartAttributes().isEmpty()) {
					continue;
				}
				collectAttributes(result, tablei, Collections.<String> emptyList(), tablei.getStartAttributes(), false);
				collectAttributes(result, tablei, Collections.<String> emptyList(), tablei.getEndAttributes(), false);
			}

		}

		return result.values();
	}

	/**
	 * If {@code attributes1} is empty, adds the attributes in {@code attributes2} as other attributes to the
	 * {@link Table} in {@code result} that has the name of {@code table}.
	 *
	 * @param addTableIfNotExists
	 *            if {@code true} a {@link Table} with the name of {@code table} is added to {@code result}, if it is
	 *            not already there
	 */
	private void collectAttributes(Map<String, Table> result, Table table, List<String> attributes1,
			List<String> attributes2, boolean addTableIfNotExists) {

		// Only proceed if there are no attributes in attributes1.
		if (attributes1.isEmpty()) {
			// Check if table must be present in the result list.
			String tableName = table.getName();
			Table resultTable = result.get(tableName);
			if (resultTable == null) {
				if (addTableIfNotExists) {
					resultTable = new Table(tableName);
					result.put(tableName, resultTable);
				} else {
					// Return since table must not be present in the result list.
					return;
				}
			}

			// Duplicates are skipped so that no column is selected twice in the subquery.
			for (String endColumnName : attributes2) {
				if (!resultTable.getOtherAttributes().contains(endColumnName)) {
					resultTable.addOtherAttribute(endColumnName);
				}
			}
		}
	}

	private String createSqlQuery(List<Path> paths) {
		StringBuilder sb = new StringBuilder(1024);

		this.createRelationshipWithStatements(paths, sb);

		// A WITH clause is only opened here when no relationship subqueries were written before
		// it.
		String with = sb.length() == 0 ? "WITH " : ",\n";
		// cardlist gives, per key, the number of non-NULL values; UNION also removes duplicate
		// key/value pairs produced by several paths.
		sb.append(with).append("cardlist AS (SELECT count(val) AS CARD FROM (");
		String union = "";
		for (int pathId = 0; pathId < paths.size(); pathId++) {
			sb.append(union).append("SELECT key, val FROM relationship").append(pathId);
			union = " UNION ";
		}
		sb.append(") AS combined_relationship GROUP BY key)\n");

		// Get cardinalities from the combined relationship.
		sb.append("SELECT card, count(*) FROM cardlist GROUP BY card;");

		return sb.toString();
	}

	private void createRelationshipWithStatements(List<Path> paths, StringBuilder sb) {
		Collection<Table> tupleTables = this.findTablesWithTupleQuery(paths);
		String with = "WITH ";
		for (Table tupleTable : tupleTables) {
			// Create a tuple id query only if the table has no attributes to join it other than an artificial tuple id.
			if (tupleTable.getStartAttributes().isEmpty() || (tupleTable.getEndAttributes().isEmpty() && !tupleTable.isRightOpen())) {
				sb.append(with).append(tupleTable.getName()).append(" AS (SELECT ").append(TUPLE_ID_SELECT_EXPR);
				for (String attribute : tupleTable.getOtherAttributes()) {
					sb.append(", ").append(attribute);
				}
				sb.append(" FROM ").append(tupleTable.getName()).append(")");
				with = ",\n";
			}
		}

		// Create the individual relationship computations.
		for (int pathId = 0; pathId < paths.size(); pathId++) {
			Path path = paths.get(pathId);

			// Extract some basic data from the path.
			Table firstTable = path.getFirstTable();
			boolean startWithTuples = firstTable.getStartAttributes().isEmpty();
			List<String> startAttributes = startWithTuples ? Collections.singletonList(TUPLE_ID_ATTR) : firstTable
					.getStartAttributes();
			String startTableName = firstTable.getName();

			Table lastTable = path.getLastTable();
			boolean isRightOpen = lastTable.isRightOpen();
			boolean endWithTuples = !isRightOpen && lastTable.getEndAttributes().isEmpty();
			List<String> endAttributes;
			if (isRightOpen) {
				// If the path was being cut, then create an empty list.
				endAttributes = Collections.emptyList();
			} else if (endWithTuples) {
				// If tuples are used as the second value of the relationship,
				// then these tuples are used as the end attribute.
				endAttributes = Collections.singletonList(TUPLE_ID_ATTR);
			} else {
				// In general, there is no need to use tuples for the end nodes. 
				// In this case, use the table's attributes as end attributes.
				endAttributes = lastTable.getEndAttributes();
			}
			String endTableName = lastTable.getName();

			// Create the SQL query.
			sb.append(with).append("relationship").append(pathId).append(" AS (\n");

			// The starting values come from the first table.
			sb.append("SELECT encode(CAST(");
			String separator = "";
			for (int i = 0; i < startAttributes.size(); i++) {
				sb.append(separator)
					.append("replace(").append(startTableName).append(".").append(startAttributes.get(i))
						.append("||'', '\\', '\\\\')");

				separator = "||'***'||";
			}
			// Each start value is cast to text, backslashes are doubled and values are joined with
			// '***', then the bytes are base64-encoded into one key string. Two start attributes
			// 'a' and 'b' give the bytes a***b before encoding. A NULL attribute makes the whole
			// concatenation NULL.
			sb.append("||'' AS bytea), 'base64') AS key, ");

			// The ending values come from the last table.
			separator = "";
			if (endAttributes.isEmpty()) {
				// A right-open path has no end value, so val is NULL; count(val) then yields 0 for
				// that key, which is how unlinked values reach cardinality zero.
				sb.append("NULL::text");
			} else {
				sb.append("encode(CAST(");
				for (int i = 0; i < endAttributes.size(); i++) {
					sb.append(separator)
					.append("replace(").append(endTableName).append(".").append(endAttributes.get(i))
						.append("||'', '\\', '\\\\')");

					separator = "||'***'||";
				}
				sb.append("||'' AS bytea), 'base64')");
			}
			sb.append(" AS val\n");

			sb.append("FROM\n");
			Table prevTable = null;
			for (Table table : path.getTables()) {

				if (prevTable != null) {
					// LEFT OUTER JOIN keeps start tuples without a partner further along the path;
					// their val becomes NULL and is counted as cardinality 0 rather than dropped.
					sb.append("LEFT OUTER JOIN ");
				}
				sb.append("(SELECT DISTINCT ");

				separator = "";
				List<String> selectElements = new ArrayList<>();
				if (table.getStartAttributes().isEmpty()) {
					if (prevTable != null) {
						// Only the first table of a path may lack start attributes; any later
						// table is reached through a join and needs join columns.
						throw new IllegalStateException(); // We expect to have start attributes on this level.
					}
					selectElements.add(TUPLE_ID_ATTR); // The table has no start attributes, so use tuple IDs as start attributes.
				} else {
					selectElements.addAll(table.getStartAttributes());
				}
				// A tuple id is only added once, even when the same table serves as both start and
				// end.
				if (table.getEndAttributes().isEmpty() && endWithTuples && !selectElements.contains(TUPLE_ID_ATTR)) {
					selectElements.add(TUPLE_ID_ATTR); // The table has no end attributes, so use tuple IDs as end attributes.
				}
				for (String endAttribute : table.getEndAttributes()) {
					if (!selectElements.contains(endAttribute)) {
						selectElements.add(endAttribute);
					}
				}
				separator = "";
				for (String selectElement : selectElements) {
					sb.append(separator).append(selectElement);
					separator = ", ";
				}
				sb.append("\nFROM ").append(table.getName());
				separator = "\nWHERE ";
				for (String attribute : table.getStartAttributes()) {
					// Rows with a NULL start attribute are filtered out because they can neither
					// form a key nor match a join.
					sb.append(separator).append(attribute).append(" IS NOT NULL");
					separator = " AND ";
				}
				sb.append(") AS ").append(table.getName());
				if (prevTable != null) {
					sb.append("\nON ");
					separator = "";
					// Join columns are paired by position, so a previous table's end attributes
					// and this table's start attributes must have the same length and order.
					for (int i = 0; i < prevTable.getEndAttributes().size(); i++) {
						String prevTableAttribute = prevTable.getEndAttributes().get(i);
						String curTableAttriubte = table.getStartAttributes().get(i);
						sb.append(separator).append(prevTable.getName()).append(".").append(prevTableAttribute)
								.append(" = ").append(table.getName()).append(".").append(curTableAttriubte);
						separator = " AND ";
					}
				}
				sb.append("\n");
				prevTable = table;
			}
			sb.append(")");
			with = ",\n";
		}
	}

	@Override
	public int querySize(Node node) {
		// Check preconditions.
		if (this.schemaGraph != null && this.db != null) {
			if (node == null || !this.schemaGraph.containsNode(node)) {
				throw new IllegalArgumentException(String.valueOf(node));
			}
		} else {
			throw new IllegalStateException();
		}

		switch (node.getOperationType()) {

		case NONE: {
			String tableName = RelationalSchemaToCSGConverter.extractTableName(node);

			// Create the query.
			String sqlQuery;
			switch (node.getContentType()) {
			case IDENTITY:
				sqlQuery = String.format("SELECT count(*) FROM %s;", tableName);
				break;
			case VALUE:
				// Only the first attribute of a value node is counted.
				String attributeName = RelationalSchemaToCSGConverter.extractAttributeNames(node).get(0);
				sqlQuery = String.format("SELECT count(distinct %1$s) FROM %2$s WHERE %1$s IS NOT NULL;", attributeName,
						tableName);
				break;
			default:
				throw new IllegalArgumentException("Unprocessable content type of node " + node);
			}

			// Execute the query.
			int size = -1;
			try (Statement stmt = this.db.getConnection().createStatement()) {
				ResultSet resultSet = stmt.executeQuery(sqlQuery);
				if (resultSet.next()) {
					size = resultSet.getInt(1);
				} else {
					throw new IllegalStateException("Result set for size query is empty.");
				}
			} catch (Exception e) {
				// Any failure, including an empty result, is rethrown with only the table name as
				// the message.
				throw new RuntimeException(tableName);
			}

			return size;
		}
		case UNION:
			// If the structural content of all parent nodes is the same as the
			// local node's one, then the sizes of the parent nodes can be
			// summed.
			if (node.getContentType() == Node.ContentType.IDENTITY) {
				int sumPartialSizes = 0;
				for (Node parentNode : ((UnionNode) node).getParentNodes()) {
					sumPartialSizes += this.querySize(parentNode);
				}
				return sumPartialSizes;
			} else {
				// If the structural contents differ, then we need to perform
				// a more elaborated cardinality query.
				List<Relationship> emptyRelationships = new ArrayList<>();
				for (Node parentNode : ((UnionNode) node).getParentNodes()) {
					emptyRelationships.add(EmptyRelationship.createWithStartNode(parentNode));
				}
				Relationship emptyRelationship = UnionRelationship.union(emptyRelationships);
				// The union of relationships that have only start nodes yields val NULL for every
				// key, so each distinct key has cardinality 0.
				NaturalNumberBag cardinality = this.queryCardinality(emptyRelationship);

				// By definition, the number of values not linked yet are the
				// ones without any partner, i.e., with a
				// cardinality of zero.
				return cardinality.getCountFor(0);
			}
		default:
			throw new IllegalArgumentException("Unprocessable operation type of node " + node);
		}
	}

	@Override
	public Iterator<String> getValues(Node node) {
		// Check preconditions.
		if (this.schemaGraph != null && this.db != null) {
			if (node == null || !this.schemaGraph.containsNode(node)) {
				throw new IllegalArgumentException(String.valueOf(node));
			}
			if (node.getContentType() != Node.ContentType.VALUE) {
				throw new IllegalArgumentException("Node must have value content.");
			}
		} else {
			throw new IllegalStateException();
		}

		String sqlQuery;

		switch (node.getOperationType()) {

		case NONE: {
			String tableName = RelationalSchemaToCSGConverter.extractTableName(node);
			String attributeName = RelationalSchemaToCSGConverter.extractAttributeNames(node).get(0);

			// Formulate the query.
			sqlQuery = String.format(
					"SELECT DISTINCT %1$s FROM %2$s WHERE %1$s IS NOT NULL ORDER BY %1$s;", attributeName, tableName);
			break;
		}
		case UNION: {
			StringBuilder sb = new StringBuilder(512);
			sb.append("SELECT DISTINCT val \n");
			sb.append("FROM (");
			String union = "";
			for (Node parentNode : node.getParentNodes()) {
				if (!parentNode.isSimpleValueNode()) {
					throw new IllegalArgumentException("Expected a straight union of simple value nodes, found " + node);
				}

				String tableName = RelationalSchemaToCSGConverter.extractTableName(parentNode);
				String attributeName = CollectionUtil.getAny(RelationalSchemaToCSGConverter
						.extractAttributeNames(parentNode));
				sb.append(union).append("SELECT cast(").append(attributeName).append(" AS text) AS val\n");
				sb.append("FROM ").append(tableName).append("\n");
				sb.append("WHERE ").append(attributeName).append(" IS NOT NULL");
				union = "\nUNION\n";
			}
			sb.append(") AS values\n");
			sb.append("ORDER BY val");

			sqlQuery = sb.toString();
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported operation type of " + node);
		}

		try {
			// Execute the query.
			Statement stmt = this.db.getConnection().createStatement();
			// The statement stays open for the iterator to use until its rows are exhausted; a
			// failing query closes it in the iterator.
			return new KeyIterator(stmt, sqlQuery);
		} catch (Exception e) {
			logger.error("Error with following query for {}:\n{}", schemaGraph.getName(), sqlQuery);
			throw new RuntimeException(e);
		}

	}

	@Override
	public Iterator<KeyValueCount> queryKeysWithCardinality(Relationship relationship) {
		logger.debug("Querying keys with cardinalities of {}.", relationship);

		// Check preconditions.
		if (this.schemaGraph != null && this.db != null) {
			if (!this.schemaGraph.contains(relationship)) {
				throw new IllegalArgumentException(String.valueOf(relationship));
			}
		} else {
			throw new IllegalStateException();
		}

		List<Path> paths = this.findPaths(relationship);
		if (paths.isEmpty()) {
			return Collections.emptyIterator();
		}

		Collection<Table> tupleTables = this.findTablesWithTupleQuery(paths);
		String sqlQuery = this.createKeysWithCardinalitySqlQuery(paths, tupleTables);

		logger.trace("Executing query: \n{}", sqlQuery);
		try {
			Statement stmt = this.db.getConnection().createStatement();
			// Rows are (card, key) sorted by key; false tells the iterator there is no value
			// column.
			return new KeyValueCountIterator(stmt, sqlQuery, false);
		} catch (Exception e) {
			logger.error("Error with following query for {}:\n{}", schemaGraph.getName(), sqlQuery);
			throw new RuntimeException(e);
		}
	}

	private String createKeysWithCardinalitySqlQuery(List<Path> paths, Collection<Table> tupleTables) {
		StringBuilder sb = new StringBuilder(1024);

		this.createRelationshipWithStatements(paths, sb);
		sb.append("\n");

		// Get cardinalities from the combined relationship.
		sb.append("SELECT count(val) AS card, key FROM (");
		String union = "";
		for (int pathId = 0; pathId < paths.size(); pathId++) {
			sb.append(union).append("SELECT key, val FROM relationship").append(pathId);
			union = " UNION ";
		}
		// count(val) ignores NULL, so keys that have no partner are returned with count 0.
		sb.append(") AS combined_relationship GROUP BY key ORDER BY key;");

		return sb.toString();
	}

	@Override
	public Iterator<KeyValueCount> queryKeyValuesWithCardinality(Relationship relationship) {
		logger.debug("Querying keys with cardinalities of {}.", relationship);

		// Check preconditions.
		if (this.schemaGraph != null && this.db != null) {
			if (!this.schemaGraph.contains(relationship)) {
				throw new IllegalArgumentException(String.valueOf(relationship));
			}
		} else {
			throw new IllegalStateException();
		}

		List<Path> paths = this.findPaths(relationship);
		if (paths.isEmpty()) {
			return Collections.emptyIterator();
		}
		Collection<Table> tupleTables = this.findTablesWithTupleQuery(paths);
		String sqlQuery = this.createKeyValuesWithCardinalitySqlQuery(paths, tupleTables);

		logger.trace("Executing query: \n{}", sqlQuery);

		try {
			Statement stmt = this.db.getConnection().createStatement();
			return new KeyValueCountIterator(stmt, sqlQuery, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String createKeyValuesWithCardinalitySqlQuery(List<Path> paths, Collection<Table> tupleTables) {

		StringBuilder sb = new StringBuilder(1024);

		this.createRelationshipWithStatements(paths, sb);

		// Get cardinalities from the combined relationship.
		sb.append("\n").append("SELECT 1 AS card, key, val FROM (");
		String union = "";
		for (int pathId = 0; pathId < paths.size(); pathId++) {
			sb.append(union).append("SELECT key, val FROM relationship").append(pathId);
			union = " UNION ";
		}
		sb.append(") AS combined_relationship GROUP BY key, val ORDER BY key, val;");

		return sb.toString();
	}

	private static class Path {

		private List<Table> tables;

		public Path() {
			this.tables = new ArrayList<>(1);
		}

		public void add(Table table) {
			this.tables.add(table);
		}

		public List<Table> getTables() {
			return Collections.unmodifiableList(this.tables);
		}

		public Table getFirstTable() {
			return this.tables.get(0);
		}

		public Table getLastTable() {
			return this.tables.get(this.tables.size() - 1);
		}

		@Override
		public String toString() {
			return "Path [tables=" + tables + "]";
		}

	}

	/**
	 * Start attributes join a table to its predecessor and end attributes join it to its
	 * successor. Empty start or end lists mean a tuple id is used in their place.
	 */
	private static class Table {

		private String name;

		private List<String> startAttributes;

		private List<String> endAttributes;

		private List<String> otherAttributes;

		/**
		 * True when the path ends without an end node, so the table has no end value to select.
		 */
		private boolean isRightOpen = false;

		public Table(String name) {
			this.name = name;
			this.startAttributes = new ArrayList<>();
			this.endAttributes = new ArrayList<>();
			this.otherAttributes = new ArrayList<>();
		}

		public void addStartAttribute(String attributeName) {
			this.startAttributes.add(attributeName);
		}

		public void addStartAttributes(List<String> attributeNames) {
			this.startAttributes.addAll(attributeNames);
		}

		public void addEndAttribute(String attributeName) {
			this.endAttributes.add(attributeName);
		}

		public void setIsRightOpen(boolean isRightOpen) {
			this.isRightOpen = isRightOpen;
		}

		public boolean isRightOpen() {
			return this.isRightOpen;
		}

		public void addEndAttributes(List<String> attributeNames) {
			this.endAttributes.addAll(attributeNames);
		}

		public void addOtherAttribute(String attributeName) {
			this.otherAttributes.add(attributeName);
		}

		public List<String> getOtherAttributes() {
			return this.otherAttributes;
		}

		public String getName() {
			return this.name;
		}

		public List<String> getStartAttributes() {
			return this.startAttributes;
		}

		public List<String> getEndAttributes() {
			return this.endAttributes;
		}

		@Override
		public String toString() {
			return "Table [name=" + name + ", startAttributes=" + startAttributes + ", endAttributes=" + endAttributes
					+ "]";
		}

	}

	private static class KeyValueCountImpl implements KeyValueCount {

		private String value;

		private int count;

		private String key;

		public KeyValueCountImpl(String key, int count) {
			this(key, null, count);
		}

		public KeyValueCountImpl(String key, String value, int count) {
			this.key = key;
			this.value = value;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public boolean keyValueEqual(KeyValueCount kc) {
			if (this == kc) {
				return true;
			}
			if (kc == null) {
				return false;
			}
			if (key == null) {
				if (kc.getKey() != null) {
					return false;
				}
			} else if (!key.equals(kc.getKey())) {
				return false;
			}
			if (value == null) {
				if (kc.getValue() != null) {
					return false;
				}
			} else if (!value.equals(kc.getValue())) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			if (value == null) {
				return count + "x\"" + key + "\"";
			} else {
				return count + "x\"" + key + "\"->\"" + value + "\"";
			}
		}

	}

	private static class KeyValueCountIterator extends JDBCStatementIterator<KeyValueCount> {

		private boolean hasValue;

		public KeyValueCountIterator(Statement stmt, String sqlQuery, boolean hasValue) throws SQLException {
			super(stmt, sqlQuery);
			this.hasValue = hasValue;
		}

		@Override
		protected KeyValueCount readNext(ResultSet resultSet) throws SQLException {
			int count = resultSet.getInt(1);
			String key = resultSet.getString(2);

			if (hasValue) {
				String value = resultSet.getString(3);
				return new KeyValueCountImpl(key, value, count);
			} else {
                return new KeyValueCountImpl(key, count);
            }
		}
	}

	private static class KeyIterator extends JDBCStatementIterator<String> {

        public KeyIterator(Statement stmt, String sqlQuery) throws SQLException {
            super(stmt, sqlQuery);
        }

        @Override
        protected String readNext(ResultSet resultSet) throws SQLException {
            return resultSet.getString(1);
        }
	}

	public static class Factory implements DataStoreAdapter.Factory {
		@Override
		public DataStoreAdapter createAdapter() {
			return new PostgresqlAdapter();
		}
	}
}
