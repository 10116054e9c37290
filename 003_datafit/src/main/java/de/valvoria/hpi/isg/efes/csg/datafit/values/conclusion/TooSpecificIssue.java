/*
 * Immutable record of a too-specific finding for one node correspondence, holding how many values
 * and how many distinct values were counted; it extends the inspector's Issue type and offers only
 * getters and a debug string.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;

public class TooSpecificIssue extends ValueCharacteristicsInspector.Issue {
	
	private NodeCorrespondence correspondence;
	private int numValues;
	private int numDistinctValues;

	/**
	 * The counts arrive as numbers of convertible values and are stored as numValues and
	 * numDistinctValues, so the getters return those convertible counts.
	 */
	public TooSpecificIssue(NodeCorrespondence correspondence, int numConvertibleValues, int numDistinctConvertibleValues) {
		this.correspondence = correspondence;
		this.numValues = numConvertibleValues;
		this.numDistinctValues = numDistinctConvertibleValues;
	}

	/**
	 * @return the correspondence
	 */
	public NodeCorrespondence getCorrespondence() {
		return correspondence;
	}

	/**
	 * @return the numValues
	 */
	public int getNumValues() {
		return numValues;
	}

	/**
	 * @return the numDistinctValues
	 */
	public int getNumDistinctValues() {
		return numDistinctValues;
	}

	@Override
	public String toString() {
		return "TooSpecificIssue [correspondence=" + correspondence + ", numValues=" + numValues + ", numDistinctValues="
				+ numDistinctValues + "]";
	}

}
