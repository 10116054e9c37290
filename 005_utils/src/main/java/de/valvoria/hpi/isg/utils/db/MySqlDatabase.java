/*
 * MySQL dialect of Database: connections go through the MySQL JDBC driver to localhost, with the
 * given properties passed as connection properties. Table and column lists come from SHOW
 * statements, sorted distinct copies of a column are built with CREATE TABLE ... SELECT, and
 * single values are read by row offset. Schema extraction and renaming are not supported and
 * throw.
 */
package de.valvoria.hpi.isg.utils.db;

import de.valvoria.hpi.isg.utils.datatypes.Utf8String;
import de.valvoria.hpi.isg.utils.db.metamodel.SchemaExtractor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MySqlDatabase extends Database<MySqlDatabase> {

	public MySqlDatabase(Properties properties) throws SQLException {
		super(properties);
	}

	@Override
	public void executeWithoutDb(String statement) throws SQLException {
		try (Connection dblessConnection = this.createConnection("")) {
			final Statement stmt = dblessConnection.createStatement();
			stmt.execute(statement);
			stmt.close();
		}
	}

	@Override
	public Connection createConnection() throws SQLException {
		return createConnection(this.properties.getProperty(PROP_DB_NAME));
	}

	private Connection createConnection(String dbName) throws SQLException {
		try {
			// Loads the driver class so DriverManager can find it; a missing driver becomes an
			// unchecked exception.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return DriverManager.getConnection("jdbc:mysql://localhost/" + dbName, this.properties);
	}

	@Override
	public List<String> findTables() throws SQLException {

		try (Statement statement = this.connection.createStatement()) {
			String request = "show tables in " + this.properties.getProperty(PROP_DB_NAME) + ";";
			System.out.println(request);
			ResultSet resultSet = statement.executeQuery(request);
			List<String> tablesList = new ArrayList<String>();
			while (resultSet.next()) {
				tablesList.add(resultSet.getString(1));
			}
			System.out.println("tables: " + tablesList.toString());

			return tablesList;
		}
	}

	@Override
	public SchemaExtractor<MySqlDatabase> getSchemaExtractor() {
		throw new UnsupportedOperationException("There is no schema extractor for MySQL (yet).");
	}

	@Override
	public List<String> findColumns(String tableName) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			String request = "show columns from " + tableName + ";";
			ResultSet resultSet = statement.executeQuery(request);
			List<String> columnsList = new ArrayList<String>();
			while (resultSet.next()) {
				// The first column of SHOW COLUMNS holds the column name.
				columnsList.add(resultSet.getString(1));
			}
			System.out.println("table: " + tableName + ", columns: " + columnsList.toString());
			return columnsList;
		}
	}

	@Override
	public void createSortedTable(String table, String column) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// The copy is named table_column, e.g. table "t001_c002" and column "val" give
			// "t001_c002_val", holding each distinct value once in ascending order.
			String request = "create table " + table + "_" + column + " select distinct " + column + " from " + table + " order by " + column
					+ ";";
			System.out.println(request);
			statement.execute(request);
		}
	}

	@Override
	public Utf8String readValue(String table, String column, Integer number) throws SQLException {

		try (Statement statement = connection.createStatement()) {
			// LIMIT offset, 1 is zero-based: number 0 reads the first row, and an offset past the
			// end yields no row and thus null.
			String request = "select " + column + " from " + table + " limit " + number + ", 1;";
			System.out.println(request);
			ResultSet resultSet = statement.executeQuery(request);
			if (resultSet.next()) {
				return Utf8String.createUtf8For(resultSet.getString(1)); // TODO: Introduce an adequate return type.
			} else {
				return null;
			}
		}

	}

	@Override
	public void renameTable(String oldName, String newName) {
		throw new RuntimeException("Das muss die Lena machen! ;P");

	}



}
