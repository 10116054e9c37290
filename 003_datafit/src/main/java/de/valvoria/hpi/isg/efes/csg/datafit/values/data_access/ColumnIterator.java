/*
 * Streams the distinct values of one table column from a database, each with how often it occurs,
 * so metric operators can consume a column one group at a time. The constructor opens the database
 * if needed and runs a grouping query. Callers then loop on findNextValue, read each row's value
 * through the pluggable ValueRetriever and its count, and finally call close. The retriever
 * decides how a raw cell becomes a string or int, and keeps a flag telling whether its last read
 * gave a valid value.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.data_access;

import de.valvoria.hpi.isg.efes.csg.nodes.ValueNode;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.utils.db.Database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumnIterator implements AutoCloseable {
	
	private final static Logger logger = LogManager.getLogger(ColumnIterator.class.getSimpleName());
	/**
	 * Column 1 of each row is a distinct value and column 2 its occurrence count; SQL grouping
	 * puts all nulls into one row, so values a, a, null give rows (a, 2) and (null, 1).
	 */
	private final static String ITERATION_SQL_QUERY = "SELECT %1$s AS value, COUNT(*) AS count FROM %2$s GROUP BY %1$s";

	private Statement statement;
	private ResultSet resultSet;
	private boolean needToCloseDb;
	/**
	 * The default instance is static, so its success flag is shared by every iterator that uses
	 * it.
	 */
	private ValueRetriever valueRetriever = DefaultValueRetriever.INSTANCE;
	private Database<?> db;

	public ColumnIterator(ValueNode valueNode, Database<?> db) throws SQLException {
		this(RelationalSchemaToCSGConverter.extractTableName(valueNode), 
			 RelationalSchemaToCSGConverter.extractAttributeNames(valueNode).get(0),
			 db);
	}
	
	public ColumnIterator(String tableName, String columnName, Database<?> db) throws SQLException {
		this.db = db;
		
		// Close only closes a database that this iterator opened itself; one that was already open
		// is left to its owner.
		needToCloseDb = !db.isOpen();
		if (needToCloseDb) {
			db.open();
		}
		
		statement = db.getConnection().createStatement();
		String sqlQuery = String.format(ITERATION_SQL_QUERY, columnName, tableName);
		try {
			resultSet = statement.executeQuery(sqlQuery);
		} catch (SQLException e) {
			// A failed query releases the statement and a database opened here.
			close();
			throw e;
		}
	}
	
	public boolean findNextValue() throws SQLException {
		return resultSet.next();
	}
	
	/**
	 * JDBC's wasNull refers to the column read last, so call it right after reading the value, not
	 * after getValueCount.
	 */
	public boolean wasNull() throws SQLException {
		return resultSet.wasNull();
	}
	
	/**
	 * Reports the retriever's flag from its most recent getInt or getString call, so it only means
	 * something after one of those ran for the current row.
	 */
	public boolean wasValid() {
		return valueRetriever.couldRetrieveValidValue();
	}
	
	public boolean isValid() throws SQLException {
		return valueRetriever.isValueValid(resultSet);
	}
	
	public String getValueAsString() throws SQLException {
		return valueRetriever.getString(resultSet);
	}
	
	public int getValueAsInt() throws SQLException {
		return valueRetriever.getInt(resultSet);
	}
	
	public int getValueCount() throws SQLException {
		return resultSet.getInt(2);
	}
	
	public void setValueRetriever(ValueRetriever valueRetriever) {
		// Check, we do not set a faulty value retriever.
		if (valueRetriever == null) {
			throw new IllegalArgumentException();
		}
		
		this.valueRetriever = valueRetriever;
	}

	@Override
	public void close() {
		// If we opened the DB, we should close it.
		if (needToCloseDb) {
			try {
				db.close();
			} catch (SQLException e) {
				logger.catching(e);
			}
		}
		
		// If we have a statement, close it.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				logger.catching(e);
			} finally {
				statement = null;
			}
		}
	}

	@Override
	public String toString() {
		return "ColumnIterator [valueRetriever=" + valueRetriever + ", db=" + db + "]";
	}

	public static class DefaultValueRetriever implements ValueRetriever {
		public static DefaultValueRetriever INSTANCE = new DefaultValueRetriever();
		
		private boolean couldRetrieveValidValue;
		
		protected void setRetrieveSuccess(boolean isSuccess) {
			couldRetrieveValidValue = isSuccess;
		}

		@Override
		public boolean couldRetrieveValidValue() {
			return couldRetrieveValidValue;
		}

		@Override
		public boolean isValueValid(ResultSet resultSet) throws SQLException {
			return true;
		}

		@Override
		public int getInt(ResultSet resultSet) throws SQLException {
			setRetrieveSuccess(true);
			return resultSet.getInt(1);
		}

		@Override
		public String getString(ResultSet resultSet) throws SQLException {
			setRetrieveSuccess(true);
			return resultSet.getString(1);
		}

		@Override
		public String toString() {
			return "DefaultValueRetriever";
		}
	}

	public static interface ValueRetriever {
		
		public int getInt(ResultSet resultSet) throws SQLException;

		public String getString(ResultSet resultSet) throws SQLException;

		public boolean couldRetrieveValidValue();

		public boolean isValueValid(ResultSet resultSet) throws SQLException;
		
	}	
	
}
