package de.valvoria.hpi.isg.efes.csg.effort;

import java.io.PrintStream;

/**
 * A human-readable estimate for the integration effort.
 * 
 *
 */
public interface EffortEstimate {

	/**
	 * The estimated integration effort.
	 * 
	 * @return
	 */
	double getEstimatedValue();

	/**
	 * Unit of the effort. For example "h" or "min".
	 * 
	 * @return
	 */
	String getEstimateUnit();

	/**
	 * Adds a generic comment to this estimation.
	 * 
	 * @param comment
	 */
	void addComment(String comment);

	/**
	 * Prints the estimation to {@code stream}.
	 * 
	 * @param stream
	 */
	void print(PrintStream stream);

	/**
	 * Prints the estimation as CSV file to {@code stream}.
	 * 
	 * @param stream
	 */
	void printCsv(PrintStream stream);

}
