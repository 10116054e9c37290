package de.valvoria.hpi.isg.efes.csg.nodes;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a interface for datatypes.
 * 
 * 
 */
public abstract class Datatype {

	/**
	 * Pattern to extract the relational data types.
	 */
	private static final Pattern RELATIONAL_INT_PATTERN = Pattern
			.compile("int\\((\\d+)\\)");
	private static final Pattern RELATIONAL_TEXT_PATTERN = Pattern
			.compile("text");
	private static final Pattern RELATIONAL_VARCHAR_PATTERN = Pattern
			.compile("varchar\\((\\d+)\\)");
	private static final Pattern RELATIONAL_CHAR_PATTERN = Pattern
			.compile("char\\((\\d+)\\)");
	private static final Pattern RELATIONAL_TIMESTAMP_PATTERN = Pattern
			.compile("timestamp");
	private static final Pattern RELATIONAL_BOOLEAN_PATTERN = Pattern
			.compile("boolean");

	/**
	 * The general types are used incase of a comparison between them.
	 *
	 */
	public enum GeneralType {
		STRING, INTEGER, FLOAT, BOOLEAN, UNKNOWN, TIMESTAMP
	};

	private GeneralType generalType;
	private Set<GeneralType> moreSpecificTypes;

	/*
	 * ========================================================================
	 * Constructors ============================================================
	 * ===========================================
	 */

	private Datatype(GeneralType generalType, GeneralType... moreSpecificTypes) {
		this.generalType = generalType;

		this.moreSpecificTypes = new HashSet<>();
		for (GeneralType moreSpecificType : moreSpecificTypes) {
			this.moreSpecificTypes.add(moreSpecificType);
		}
	}

	/**
	 * Compares this datatype with another incoming datatype. It checks if the
	 * datatype can be converted.
	 * 
	 * @return whether the incoming type can be converted into this datatype
	 */
	public boolean canBeConvertedFrom(GeneralType incomingType) {
		return this.getGeneralType() == incomingType
				|| this.moreSpecificTypes.contains(incomingType);
	}

	/*
	 * ========================================================================
	 * Getter methods ==========================================================
	 * =========================================
	 */

	public GeneralType getGeneralType() {
		return this.generalType;
	}

	/*
	 * ========================================================================
	 * Model classes ===========================================================
	 * ========================================
	 */

	/**
	 * This class stores information about an integer.
	 * 
	 */
	public static class Integer extends Datatype {

		private int precision;

		/**
		 * Creates an int with the given number of digits.
		 * 
		 * @param precision
		 *            How many digits.
		 */
		public Integer(int precision) {
			// An integer target also accepts booleans, but not floats or strings.
			super(GeneralType.INTEGER, GeneralType.BOOLEAN);
			this.precision = precision;
		}

		public int getPrecision() {
			return this.precision;
		}

		@Override
		public java.lang.String toString() {
			return "Integer(" + this.precision + ")";
		}

	}

	/**
	 * The class stores information about a boolean.
	 * 
	 */
	public static class Boolean extends Datatype {

		public Boolean() {
			super(GeneralType.BOOLEAN);
		}

		@Override
		public java.lang.String toString() {
			return "Boolean";
		}

	}

	/**
	 * The class stores information about a date.
	 * 
	 */
	public static class Timestamp extends Datatype {

		public Timestamp() {
			super(GeneralType.TIMESTAMP);
		}

		@Override
		public java.lang.String toString() {
			return "Timestamp";
		}

	}

	/**
	 * This class stores information about a string.
	 * 
	 */
	public static class String extends Datatype {

		private int length;

		/**
		 * Creates a string with the given length. If the length < 0 the string
		 * has unlimited length.
		 * 
		 * @param length
		 *            The length of the string.
		 */
		public String(int length) {
			// A string target accepts every general type except UNKNOWN, since any value can be
			// rendered as text.
			super(GeneralType.STRING, GeneralType.BOOLEAN, GeneralType.TIMESTAMP, GeneralType.FLOAT, GeneralType.INTEGER);
			this.length = length;
		}

		public int getLength() {
			return this.length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		@Override
		public java.lang.String toString() {
			if (this.length < 0) {
				return "String";
			} else {
				return "String(" + this.length + ")";
			}
		}
	}

	/**
	 * The class stores information about an unknown sources.
	 * 
	 */
	public static class Unknown extends Datatype {

		public Unknown() {
			super(GeneralType.UNKNOWN);
		}

		@Override
		public boolean canBeConvertedFrom(GeneralType generalType) {
			return false;
		}

		@Override
		public java.lang.String toString() {
			return "Unknown";
		}
	}

	/**
	 * This method creates a Datatype for a relational data type.
	 * 
	 * @param relType
	 *            is the relation type as a string.
	 * @return a datatype representing the relational type.
	 */
	public static Datatype createForRelationalDataType(
			java.lang.String relType) {

		Matcher m;

		if ((m = RELATIONAL_BOOLEAN_PATTERN.matcher(relType)).matches()) {
			return new Boolean();
		}
		// Order matters only where patterns overlap: "char(n)" is tested after "varchar(n)", and
		// matches() requires the whole string, so "varchar(10)" never reaches the char pattern.
		if ((m = RELATIONAL_INT_PATTERN.matcher(relType)).matches()) {
			// The digit group can overflow int, in which case valueOf throws
			// NumberFormatException, e.g. for "int(99999999999)".
			int precision = java.lang.Integer.valueOf(m.group(1));
			return new Integer(precision);
		}
		if ((m = RELATIONAL_TEXT_PATTERN.matcher(relType)).matches()) {
			// Length -1 marks unlimited text; toString then prints plain "String".
			return new String(-1);
		}
		if ((m = RELATIONAL_VARCHAR_PATTERN.matcher(relType)).matches()) {
			int length = java.lang.Integer.valueOf(m.group(1));
			return new String(length);
		}
		if ((m = RELATIONAL_CHAR_PATTERN.matcher(relType)).matches()) {
			int length = java.lang.Integer.valueOf(m.group(1));
			return new String(length);
		}
		if ((m = RELATIONAL_TIMESTAMP_PATTERN.matcher(relType)).matches()) {
			return new Timestamp();
		}

		// Any unmatched type, including upper-case spellings such as "INT(11)", becomes Unknown,
		// which accepts no conversion.
		return new Unknown();
	}

}
