/*
 * Base for relational database access: subclasses supply the driver connection, catalog queries
 * and dialect SQL, while this class builds CREATE and DROP DATABASE, runs statements and scripts,
 * and answers count and length queries on the shared connection. newInstance picks the subclass
 * from the db.type property. The connection field is set only by open, so open must come before
 * execute, executeQuery, the count and length queries and the subclasses' table queries. create
 * and drop go through executeWithoutDb instead, because the named database may not exist yet.
 */
package de.valvoria.hpi.isg.utils.db;

import de.valvoria.hpi.isg.utils.datatypes.Utf8String;
import de.valvoria.hpi.isg.utils.db.metamodel.SchemaExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The Self parameter lets getSchemaExtractor return an extractor typed to the concrete subclass.
 */
public abstract class Database<Self extends Database<Self>> {

	public static final boolean IS_VERBOSE = false;

	public static final String PROP_DB_TYPE = "db.type";

	public static final String PROP_DB_NAME = "db.name";

	public static final int MAX_FETCH_SIZE = 10000;

	public Connection connection;

	protected Properties properties;

	protected Database(Properties properties) throws SQLException {
		this.properties = properties;
	}

	public abstract void executeWithoutDb(String statement) throws SQLException;

	public abstract SchemaExtractor<Self> getSchemaExtractor();

	public void create() throws SQLException {
		create(false);
	}

	public void create(boolean ifNotExists) throws SQLException {
		// Example: with db.name "test" and ifNotExists true this runs "CREATE DATABASE IF NOT
		// EXISTS test".
		executeWithoutDb("CREATE DATABASE " + ((ifNotExists) ? "IF NOT EXISTS " : "") + getDbName());
	}

	public void drop() throws SQLException {
		executeWithoutDb("DROP DATABASE IF EXISTS " + getDbName());
	}

	public Database<Self> open() throws SQLException {
		log("Connecting...");
		this.connection = createConnection();
		this.connection.setAutoCommit(true);
		return this;
	}

	private void log(String msg) {
		if (IS_VERBOSE) System.out.println(msg);
	}

	private String getDbName() {
		return this.properties.getProperty(PROP_DB_NAME);
	}

	public void close() throws SQLException {
		log("Closing...");
		// The field is not reset to null, so after close isOpen reports false through isClosed.
		if (this.isOpen()) {
			this.connection.close();
		}
	}

	public boolean isOpen() {
		try {
			return this.connection != null && !this.connection.isClosed();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract Connection createConnection() throws SQLException;

	public Connection getConnection() {
		return this.connection;
	}

	public abstract List<String> findTables() throws SQLException;

	public List<String> findPreprocessedTables() throws SQLException{
		List<String> tables = this.findTables();
		Iterator<String> i = tables.iterator();
		while (i.hasNext()) {
			// matches needs the whole name to fit, e.g. "t001_c002" is kept, while "t1_c2" and
			// "t001_c002_val" are removed from the list findTables returned.
			if (!i.next().matches("t\\d{3}_c\\d{3}")) {
				i.remove();
			}
		}
		return tables;
	}

	public abstract List<String> findColumns(String table) throws SQLException;

	public abstract Utf8String readValue(String table, String column, Integer rowNumber) throws SQLException;

	public abstract void createSortedTable(String table, String column) throws SQLException;

	public abstract void renameTable(String oldName, String newName) throws SQLException;

	public void execute(String sql) throws SQLException {
		try (Statement stmt = this.connection.createStatement()) {
			log(sql);
			stmt.execute(sql);
		}
	}

	public ResultSet executeQuery(String query) throws SQLException {
		// The statement is left open because closing it would also close the returned ResultSet.
		final Statement stmt = this.connection.createStatement();
		stmt.setFetchSize(MAX_FETCH_SIZE);
		return stmt.executeQuery(query);
	}

	public Integer getNumberOfDistinctValues(String table, String column) throws SQLException {

		// count(column) counts non-null values, which equals the distinct count only on a table
		// whose values are already distinct, such as one made by createSortedTable.
		return queryInt("select count(" + column + ") from " + table + ";");

	}

	public Integer getMaxValueLength(String table, String column) throws SQLException {

		return queryInt("select max(length(" + column + ")) from " + table + ";");

	}

	/**
	 * Prints and runs an aggregate query and returns the first column of its single row.
	 */
	private Integer queryInt(String request) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			System.out.println(request);
			ResultSet resultSet = statement.executeQuery(request);
			// An aggregate without GROUP BY yields one row; getInt returns 0 for SQL NULL, e.g.
			// max over an empty table.
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	public void runScript(BufferedReader scriptReader) throws IOException, SQLException {
		String line;
		StringBuilder sqlBuilder = new StringBuilder();
		while ((line = scriptReader.readLine()) != null) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("--")) {
				sqlBuilder.append(line).append(" ");
				// A statement may span lines joined by spaces and runs once a line ends with ';';
				// text after the last ';' is never executed.
				if (line.endsWith(";")) {
					String sql = sqlBuilder.toString();
					this.execute(sql);
					sqlBuilder.setLength(0);
				}
			}
		}
	}

	public String getName() {
		return this.properties.getProperty(PROP_DB_NAME);
	}

	public static Database<?> newInstance(Properties properties) throws SQLException {
		System.out.println(properties);
		// A missing db.type gives a null switch key, which throws NullPointerException.
		switch (properties.getProperty(PROP_DB_TYPE)) {
		case "mysql": return new MySqlDatabase(properties);
		case "postgresql": return new PostgresqlDatabase(properties);
		}
		throw new IllegalArgumentException("Unknown DB!");
	}


}
