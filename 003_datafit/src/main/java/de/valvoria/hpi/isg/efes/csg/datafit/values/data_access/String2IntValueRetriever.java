/*
 * Reads a column as text and pulls one integer out of it. It marks the value invalid when the text
 * holds no single digit run or the number overflows an int; isValueValid runs the same conversion
 * and returns the resulting flag.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.data_access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class String2IntValueRetriever extends ColumnIterator.DefaultValueRetriever {
	
	private final static Logger logger = LogManager.getLogger(String2IntValueRetriever.class.getSimpleName());

	public static final String2IntValueRetriever INSTANCE = new String2IntValueRetriever();
	/**
	 * The whole string must match: optional non-digits, then one optionally signed digit run, then
	 * non-digits. So "ca. 42 kg" gives 42, "-5" gives -5, and "12abc34" fails.
	 */
	private static final Pattern CONTAINED_NUMBER_PATTERN = Pattern.compile("\\D*?([\\+-]?\\d+)\\D*");
	
	@Override
	public int getInt(ResultSet resultSet) throws SQLException {
		// Parse the value as a integer and indicate successful transformation.
		String str = getString(resultSet);
		// SQL null counts as a successful conversion to 0.
		if (str == null) {
			setRetrieveSuccess(true);
			logger.trace("Converting {} to {}.", str, 0);
			return 0;
		}
		Matcher matcher = CONTAINED_NUMBER_PATTERN.matcher(str);

		if (!matcher.matches()) {
			setRetrieveSuccess(false);
			logger.trace("Cannot convert {}.", str);
			return 0;
		}
		
		String numberString = matcher.group(1);
		int result;
		try {
			result = Integer.valueOf(numberString);
		} catch (NumberFormatException e) {
			// A run of digits too long for an int is no valid number either.
			setRetrieveSuccess(false);
			logger.trace("Cannot convert {}.", str);
			return 0;
		}
		setRetrieveSuccess(true);
		logger.trace("Converting {} to {}.", str, result);
		return result;
	}
	
	@Override
	public boolean isValueValid(ResultSet resultSet) throws SQLException {
		// Check for valid numerical value.
		getInt(resultSet);
		return couldRetrieveValidValue();
	}
	
}
