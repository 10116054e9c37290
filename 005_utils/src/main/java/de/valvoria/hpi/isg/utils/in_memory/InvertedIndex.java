package de.valvoria.hpi.isg.utils.in_memory;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The inverted index maps values to the rows where they occur. 
 */
public class InvertedIndex {
	
	private List<IntList> rowsWithSameValues = new ArrayList<>();
	private double entropy;
	private int columnSize;
	private int containedRows;

	/**
	 * Groups the rows of the column by value and keeps only the groups of at least two rows.
	 */
	public InvertedIndex(IntColumn column) {
		// Build the index
		Int2ObjectOpenHashMap map = new Int2ObjectOpenHashMap();
		int[] values = column.getValues();
		columnSize = values.length;
		containedRows = 0;
		
		for (int row = 0; row < values.length; row++) {
			int value = values[row];
			IntList rows = (IntList) map.get(value);
			if (rows == null) {
				rows = new IntArrayList();
				map.put(value, rows);
			}
			rows.add(row);
		}
		
		// The sum of counts is maintained for the entropy calculation.
		double infoCharacteristic = 0d;
		for (Iterator rowsIterator = map.values().iterator(); rowsIterator.hasNext();) {
			IntList rows = (IntList) rowsIterator.next();
			// A single-row group adds 1 * ln 1 = 0 to the sum, so leaving it out does not change
			// the entropy.
			if (rows.size() == 1) {
				// TODO: We can only do this if we are guaranteed that the clustered data structure is not used anymore.
				for (Iterator rowIterator = rows.iterator(); rowIterator.hasNext();) {
					int row = (Integer) rowIterator.next();
					values[row] = -1;
				}
			} else {
				// The row sets are maintained.
				containedRows += rows.size();
				rowsWithSameValues.add(rows);
				double n = rows.size();
				infoCharacteristic += n * Math.log(n);
			}
		}

		// Shannon entropy in nats, ln N - sum(n ln n) / N. For [5,5,7,8]: ln 4 - 2 ln 2 / 4 =
		// 1.386 - 0.347 = 1.040. An empty column gives NaN.
		this.entropy = -infoCharacteristic / columnSize + Math.log(columnSize);
	}
	
	/**
	 * Returns the entropy of the indexed column.
	 * @return the entropy
	 */
	public double getEntropy() {
		return entropy;
	}
	
	/**
	 * True when no value repeats, and also for an empty column.
	 */
	public boolean isUnique() {
		return rowsWithSameValues.isEmpty();
	}

	public boolean isConstant() {
		// A one-row column is not constant, because its single group of size 1 is never stored.
		if (rowsWithSameValues.size() == 1 && rowsWithSameValues.iterator().next().size() == this.columnSize) return true;
		return false;
	}

	/**
	 * The number of rows that share their value with at least one other row.
	 */
	public int getContainedRows() {
		return containedRows;
	}
	
	public List<IntList> getRowsWithSameValues() {
		return rowsWithSameValues;
	}
}
