/*
 * Reads a column value as text and converts it to the one integer inside it. It records through
 * setRetrieveSuccess whether the conversion worked, so isValueValid can report that result right
 * after calling getInt.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.data_access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Attempts to read Strings as the containing number.
 * 
 */
public class String2IntValueRetriever extends ColumnIterator.DefaultValueRetriever {

	private final static Logger logger = LogManager.getLogger(String2IntValueRetriever.class.getSimpleName());
	
	public static final String2IntValueRetriever INSTANCE = new String2IntValueRetriever();
	
	/**
	 * The whole string must match: optional non-digits, one optionally signed run of digits, then
	 * optional non-digits. So "ab-12cd" gives -12, while "1.5" fails because it has two runs of
	 * digits.
	 */
	private static final Pattern CONTAINED_NUMBER_PATTERN = Pattern.compile("\\D*?([\\+-]?\\d+)\\D*");
	
	@Override
	public int getInt(ResultSet resultSet) throws SQLException {
		String text = this.getString(resultSet);
		// A null cell counts as a successful zero, not as a failure.
		if(text == null){
			this.setRetrieveSuccess(true);
			logger.trace("Converting {} to {}.", text, 0);
			return 0;
		}
		Matcher matcher = CONTAINED_NUMBER_PATTERN.matcher(text);
		if(matcher.matches()){
			String numberString = matcher.group(1);
			int result;
			try {
				result = Integer.valueOf(numberString);
			} catch (NumberFormatException e) {
				// Digit runs beyond the int range are no valid number either.
				this.setRetrieveSuccess(false);
				logger.trace("Cannot convert {}.", text);
				return 0;
			}
			this.setRetrieveSuccess(true);
			logger.trace("Converting {} to {}.", text, result);
			return result;
		} else{
			this.setRetrieveSuccess(false);
			logger.trace("Cannot convert {}.", text);
			return 0;
		}
	}
	
	@Override
	public boolean isValueValid(ResultSet resultSet) throws SQLException {
		// Called only for the success flag it sets; the converted value is thrown away.
		this.getInt(resultSet);
		return this.couldRetrieveValidValue();
	}

}
