package de.valvoria.hpi.isg.utils.in_memory;

import java.util.Comparator;

/**
 * This class represents a column holding integer values.
 */
public class IntColumn {

	private int index;
	private int[] values;
	private InvertedIndex invertedIndex;

	public IntColumn(int index, int[] values) {
		this.index = index;
		this.values = values;
	}

	public void calculateInvertedIndex() {
		invertedIndex = new InvertedIndex(this);
	}

	/**
	 * Building the index lazily overwrites every value that occurs only once in this column's
	 * array with -1, so getValues() returns changed data after the first call to this method,
	 * isConstant or getEntropy.
	 */
	public InvertedIndex getInvertedIndex() {
		if (invertedIndex == null) {
			this.calculateInvertedIndex();
		}
		return invertedIndex;
	}

	public int getIndex() {
		return index;
	}

    public int[] getValues() {
        return values;
    }

    /**
	 * Checks whether this {@link IntColumn} is constant.
	 *
	 * @return {@code true} if {@link IntColumn} is constant, {@code false}
	 *         otherwise
	 */
	public boolean isConstant() {
		return getInvertedIndex().isConstant();
	}

    public double getEntropy() {
        return getInvertedIndex().getEntropy();
    }

    /**
     * Orders columns by ascending index only; the values are not compared.
     */
    public static Comparator<IntColumn> INDEX_COMPARATOR = new Comparator<IntColumn>() {
		@Override
		public int compare(IntColumn col1, IntColumn col2) {
			return Integer.compare(col1.index, col2.index);
		}
	};
}
