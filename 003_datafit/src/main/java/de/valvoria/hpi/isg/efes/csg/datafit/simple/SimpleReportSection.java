/*
 * Holds the counts that SimpleComplexityModel fills in and prints them as plain text. The output
 * is a heading, the number of sources, one line per source and one line for the target, each line
 * built from the nested DataSet's toString. CSV output writes nothing.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.simple;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small report that simply summarizes the size and complexity of a sources and a target.
 */
public class SimpleReportSection implements DataFitReport.Section {

	/**
	 * Sources are printed in the order they were added; the getter hands out this same list, not a
	 * copy.
	 */
	private List<DataSet> sourceDataSets = new ArrayList<>();
	/**
	 * Stays null until setTargetDataSet is called; print then writes "null" for the target line.
	 */
	private DataSet targetDataSet;

	@Override
	public void print(PrintStream stream) {
		stream.println("Simple complexity report");
		stream.println("========================");
		stream.format(" %d sources:\n", sourceDataSets.size());
		for (DataSet sourceDataSet : sourceDataSets) {
			stream.format(" * %s\n", sourceDataSet);
		}
		stream.println(" Target:");
		stream.format(" * %s\n", targetDataSet);
	}

	public void addSourceDataSet(DataSet source) {
		sourceDataSets.add(source);
	}

	public DataSet getTargetDataSet() {
		return targetDataSet;
	}

	public void setTargetDataSet(DataSet targetDataSet) {
		this.targetDataSet = targetDataSet;
	}

	public List<DataSet> getSourceDataSets() {
		return sourceDataSets;
	}

	/**
	 * Counter holder for one schema: only the name is set at construction, and every count stays
	 * zero until its setter is called.
	 */
	public static class DataSet {
		private int numAttributes;
		private int numMetaDataAttributes;
		private int numCorrespondences;
		private int numTables;
		private String name;

		public DataSet(String name) {
			this.name = name;
		}

		public int getNumTables() {
			return numTables;
		}

		public void setNumTables(int numTables) {
			this.numTables = numTables;
		}

		public int getNumAttributes() {
			return numAttributes;
		}

		public void setNumAttributes(int numAttributes) {
			this.numAttributes = numAttributes;
		}

		public int getNumMetaDataAttributes() {
			return numMetaDataAttributes;
		}

		public void setNumMetaDataAttributes(int numMetaDataAttributes) {
			this.numMetaDataAttributes = numMetaDataAttributes;
		}

		public int getNumCorrespondences() {
			return numCorrespondences;
		}

		public void setNumCorrespondences(int numCorrespondences) {
			this.numCorrespondences = numCorrespondences;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			// The field order here is fixed, so each printed report line shows attributes,
			// meta-data attributes, correspondences, tables and then the name.
			return "DataSet [numAttributes=" + numAttributes + ", numMetaDataAttributes=" + numMetaDataAttributes
					+ ", numCorrespondences=" + numCorrespondences + ", numTables=" + numTables + ", name=" + name
					+ "]";
		}

	}

	@Override
	public void printCsv(PrintStream printStream) {
	}

}
