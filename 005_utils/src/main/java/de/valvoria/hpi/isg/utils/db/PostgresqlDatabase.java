/*
 * PostgreSQL dialect of Database: each dialect statement is a format template constant filled with
 * String.format, and catalog lookups read information_schema. Connections use the PostgreSQL JDBC
 * driver with the given properties, and database creation and dropping run over a separate
 * connection to template1. Unlike the MySQL variant it supports schema extraction and table
 * renaming.
 */
package de.valvoria.hpi.isg.utils.db;

import de.valvoria.hpi.isg.utils.datatypes.Utf8String;
import de.valvoria.hpi.isg.utils.db.metamodel.PostgresqlSchemaExtractor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PostgresqlDatabase extends Database<PostgresqlDatabase> {

	/**
	 * Lists only tables in the public schema.
	 */
	public static final String GET_TABLES_SQL_CMD = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'public';";
	/**
	 * The table name is inserted inside a string literal, so it must match the name exactly as
	 * stored in the catalog.
	 */
	public static final String GET_COLUMNS_SQL_CMD = "SELECT column_name FROM information_schema.columns WHERE table_name ='%s';";
	/**
	 * Like the MySQL variant, the distinct values are stored sorted by the column.
	 */
	public static final String CONVERT_TABLE_SQL_QUERY = "CREATE TABLE %s AS SELECT DISTINCT %s FROM %s ORDER BY %2$s;";
	/**
	 * Same zero-based offset as the MySQL form: offset 0 reads the first row, and past the end
	 * readValue returns null.
	 */
	public static final String READ_ROW_SQL_QUERY = "SELECT %s FROM %s LIMIT 1 OFFSET %d";
	public static final String RENAME_TABLE_SQL_QUERY = "ALTER TABLE %s RENAME TO %s;";

	public PostgresqlDatabase(Properties properties) throws SQLException {
		super(properties);
	}

	@Override
	public void executeWithoutDb(String statement) throws SQLException {
		// Connects to template1, a database present on standard PostgreSQL installations, because
		// the target may not exist yet and a database cannot be dropped over its own connection.
		try (Connection dbLessConnection = this.createConnection("template1")) {
			final Statement stmt = dbLessConnection.createStatement();
			stmt.execute(statement);
			stmt.close();
		}
	}

	@Override
	public Connection createConnection() throws SQLException {
		return createConnection(properties.getProperty(PROP_DB_NAME));
	}

	private Connection createConnection(String dbName) throws SQLException {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// The host-less URL form "jdbc:postgresql:name" connects to the local server on the
		// default port.
		return DriverManager.getConnection("jdbc:postgresql:" + dbName, this.properties);
	}

	@Override
	public List<String> findTables() throws SQLException {

		try (Statement statement = this.connection.createStatement()) {
			ResultSet resultSet = statement.executeQuery(GET_TABLES_SQL_CMD);
			List<String> tablesList = new ArrayList<String>();
			while (resultSet.next()) {
				tablesList.add(resultSet.getString(1));
			}

			return tablesList;
		}
	}

	@Override
	public PostgresqlSchemaExtractor getSchemaExtractor() {
		return new PostgresqlSchemaExtractor(this);
	}

	@Override
	public List<String> findColumns(String tableName) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			ResultSet resultSet = statement.executeQuery(String.format(GET_COLUMNS_SQL_CMD, tableName));
			List<String> columnsList = new ArrayList<String>();
			while (resultSet.next()) {
				columnsList.add(resultSet.getString(1));
			}
			return columnsList;
		}
	}

	@Override
	public void createSortedTable(String table, String column) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			// Example: table "t001_c002" and column "val" give "CREATE TABLE t001_c002_val AS
			// SELECT DISTINCT val FROM t001_c002 ORDER BY val;", with %2$s reusing the column
			// argument.
			String query = String.format(CONVERT_TABLE_SQL_QUERY, table + "_" + column, column, table);
			System.out.println(query);
			statement.execute(query);
		}
	}

	@Override
	public Utf8String readValue(String table, String column, Integer number) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			String request = String.format(READ_ROW_SQL_QUERY, column, table, number);
			ResultSet resultSet = statement.executeQuery(request);
			if (resultSet.next()) {
				return Utf8String.createUtf8For(resultSet.getString(1));
			} else {
				return null;
			}
		}
	}

	@Override
	public void renameTable(String oldName, String newName) throws SQLException {
		String query = String.format(RENAME_TABLE_SQL_QUERY, oldName, newName);
		// Runs over the open connection through Database.execute, so open must have been called
		// first.
		this.execute(query);
	}

}
