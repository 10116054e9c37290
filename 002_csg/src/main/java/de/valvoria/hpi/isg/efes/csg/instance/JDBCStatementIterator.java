package de.valvoria.hpi.isg.efes.csg.instance;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Base Iterator for a executed select statement. Subclasses have to define how to read results from the result set.
 * </p>
 *
 */
public abstract class JDBCStatementIterator<E> implements Iterator<E> {

    /**
     * Class logger.
     */
    private static Logger logger = LogManager.getLogger(JDBCStatementIterator.class.getSimpleName());

    /**
     * Closed once the result set is exhausted or a read fails; the statement is owned by this
     * iterator.
     */
    private Statement stmt;

    private ResultSet resultSet;

    private E next = null;

    private boolean isInitialized = false;

    /**
     * <p>
     * Creates a new {@link JDBCStatementIterator}.
     * </p>
     *
     * @param stmt
     *        the statement to use
     * @param sqlQuery
     *        the query for this statement
     * @throws SQLException
     */
    public JDBCStatementIterator(Statement stmt, String sqlQuery) throws SQLException {
        this.stmt = stmt;
        // The query runs eagerly in the constructor, but no row is read until the first hasNext or
        // next call. A failing query closes the statement, which this iterator owns.
        try {
            this.resultSet = stmt.executeQuery(sqlQuery);
        } catch (SQLException e) {
            close();
            throw e;
        }
    }

    /**
     * Advances one row and buffers it in next; a null buffer means the end, so readNext must never
     * return null for a real row.
     */
    private void moveToNext() {
        try {
            if (resultSet.next()) {
                next = readNext(resultSet);
            } else {
                // The end of the rows releases the statement.
                close();
            }
        } catch (SQLException e) {
            // The statement is closed before rethrowing so a failed read does not leave it open;
            // the SQLException is wrapped because Iterator methods cannot throw it.
            close();
            throw new RuntimeException(e);
        }

        // Mark as being "initialized"
        isInitialized = true;
    }

    /**
     * <p>
     * Subclasses have to implement this method to construct the result using a suitable call of
     * {@link ResultSet#getInt(int)}, {@link ResultSet#getInt(String)}, etc.
     * </p>
     *
     * @param resultSet
     *        the result set to read from
     * @return the read object
     * @throws SQLException
     */
    protected abstract E readNext(ResultSet resultSet) throws SQLException;

    /**
     * <p>
     * Closes the statement and sets {@link #next} to {@code null}.
     * </p>
     */
    private void close() {
        // Failures while closing are only logged.
        try {
            stmt.close();
        } catch (SQLException e1) {
            logger.catching(e1);
        }
        next = null;
    }

    @Override
    public boolean hasNext() {
        if (!isInitialized) {
            moveToNext();
        }
        return next != null;
    }

    @Override
    public E next() {
        // Initialize on first visit.
        if (!isInitialized) {
            moveToNext();
        }

        // Past the end this returns null rather than throwing NoSuchElementException; the closed
        // statement is not read again.
        E result = next;
        if (result != null) {
            moveToNext();
        }
        return result;
    }

    @Override
    public void remove() {
        // nothing to remove since we are not collecting anything
        throw new UnsupportedOperationException();
    }
}
