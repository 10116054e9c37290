package de.valvoria.hpi.isg.utils.in_memory;

import de.valvoria.hpi.isg.utils.files.DictionaryCompressor;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

/**
 * This class groups rows with the same values together.
 *
 */
public class InvertedIndex {

	private List<IntList> rowsWithSameValues = new ArrayList<>();

	private double entropy;
	
	private int columnSize;
	
	private int containedRows;
	
	/**
	 * Creates an {@link InvertedIndex} for the given column. As a by-product it does:
	 * <ul>
	 * <li>provide some statistics</li>
	 * <li>replaces all unique values with -1 (NO_VALUE)</li>
	 * </ul>
	 * @param column to be indexed
	 */
	public InvertedIndex(IntColumn column) {
		Int2ObjectMap<IntList> valuesToRows = new Int2ObjectOpenHashMap<>();

		// Singleton rows are overwritten with NO_VALUE in this array, so the caller's values
		// change.
		int[] values = column.getValues();
		this.columnSize = values.length;
		this.containedRows = 0;
		for (int row = 0; row < values.length; row++) {
			int value = values[row];
			IntList rows = valuesToRows.get(value);
			if (rows == null) {
				rows = new IntArrayList();
				valuesToRows.put(value, rows);
			}
			rows.add(row);
		}
		
		// Entropy is ln N − (1/N) Σ n·ln n over value groups. Singletons add 1·ln 1 = 0, so
		// skipping them is exact. Example: a, a, b, c gives ln 4 − 2 ln 2 / 4 ≈ 1.040.
		double infoCharacteristic = 0;
		for (IntList rows : valuesToRows.values()) {
			if (rows.size() == 1) {
				for (int row : rows) {
					values[row] = DictionaryCompressor.NO_VALUE;
				}
			} else {
				// Counts only rows in groups of at least two.
				this.containedRows += rows.size();
				this.rowsWithSameValues.add(rows);
				double n = rows.size();
				infoCharacteristic += n * Math.log(n);
			}
		}
		
		// An empty column gives 0/0, so the entropy is NaN.
		this.entropy = - infoCharacteristic / this.columnSize + Math.log(this.columnSize);
	}
	
	/**
	 * @return the entropy of the respective column (natural logarithm)
	 */
	public double getEntropy() {
		return this.entropy;
	}
	
	/**
	 * Tests whether the column is unique, i.e., there are no rows with the same value.
	 * @return whether all values in the column are unique
	 */
	public boolean isUnique() {
		return this.rowsWithSameValues.isEmpty();
	}
	
	/**
	 * Tests whether the column is constant, i.e., all cells have the same value.
	 * @return whether all values are identical
	 */
	public boolean isConstant() {
		// A one-row column has no group of two or more, so it counts as unique, not constant.
		return this.rowsWithSameValues.size() == 1 && this.rowsWithSameValues.iterator().next().size() == this.columnSize;
	}
	
	/**
	 * @return the number of rows that contain non-unique values 
	 */
	public int getContainedRows() {
		return this.containedRows;
	}
	
	/**
	 * Returns clusters of row indexes, where the respective rows have the same value in the indexed column.
	 * @return clusters of row indexes
	 */
	public List<IntList> getRowsWithSameValues() {
		// Returns the internal list, so changes affect this index.
		return this.rowsWithSameValues;
	}
}
