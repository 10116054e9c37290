/*
 * Builds a histogram of character frequencies for a column and scores how far two such histograms
 * overlap. An Operator takes one value at a time with its occurrence count through update. Then
 * concludeResult turns the counts into relative frequencies and a relevance, stored in a
 * ColumnStatistic. calculateFitValue compares two statistics by walking the other column's
 * characters.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;

import it.unimi.dsi.fastutil.chars.Char2DoubleMap;
import it.unimi.dsi.fastutil.chars.Char2DoubleRBTreeMap;
import it.unimi.dsi.fastutil.chars.Char2IntMap;
import it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;

/**
 * Compares the frequency of single characters in two columns.
 *
 */
public class CharacterHistogramMetric extends AbstractSymmetricValueFitMetric {


	public CharacterHistogramMetric() {
		super(Datatype.GeneralType.STRING);
	}


	@Override
	protected CharacterHistogramMetric.Operator createOperator() {
		return new CharacterHistogramMetric.Operator();
	}

	public static class Operator extends SymmetricOperator {

		/**
		 * Occurrences of each character, weighted by how often the value holding it occurs;
		 * overallCount holds the total, so the frequencies sum to 1.
		 */
		private Char2IntMap characterCounts = new Char2IntOpenHashMap();
		private int overallCount = 0;

		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			String value = columnIterator.getValueAsString();
			int count = columnIterator.getValueCount();
			
			// Null, empty and invalid values are skipped. A value "aab" seen 3 times adds 9 to
			// overallCount, 6 to 'a' and 3 to 'b'.
			if(value != null && !value.isEmpty() && columnIterator.wasValid()){
				overallCount += value.length()*count;
				for(int i = 0; i < value.length(); i++){
					char c = value.charAt(i);
					// An absent character reads as the map's default value of 0, so its first
					// occurrence starts from zero.
					int currentCount = this.characterCounts.get(c);
					this.characterCounts.put(c, currentCount+count);
				}
			}
		}

		@Override
		public CharacterHistogramMetric.ColumnStatistic concludeResult() {
			Char2DoubleMap characterFrequencies = new Char2DoubleRBTreeMap();
			double squareSum = 0;
			for(Char2IntMap.Entry entry : this.characterCounts.char2IntEntrySet()){
				char c = entry.getCharKey();
				int count = entry.getIntValue();
				double frequency = (double) count/overallCount;
				characterFrequencies.put(c, frequency);
				squareSum += frequency * frequency;
			}
			double relevance = 0;
			// Relevance is the root mean square of the frequencies. A single character gives
			// sqrt(1/1) = 1, and two equally frequent characters give sqrt(0.5/2) = 0.5, before
			// the factor 25 and correctFitValue are applied.
			if(!characterFrequencies.isEmpty()){
				/* Compared to a single character with a single occurrence, the relevance must not be
				 * to big if many characters are present. 
				 */
				relevance = Math.sqrt(squareSum/characterFrequencies.size());
			}
			// Boost the relevance.
			relevance = correctFitValue(relevance*25);
			LogManager.getRootLogger().debug("Characters: {}, relevance: {}.", characterFrequencies.size(), relevance);
			return new CharacterHistogramMetric.ColumnStatistic(characterFrequencies, relevance);
		}
		
	}

	/**
	 * Container with the frequency of characters in this column.
	 */
	public static class ColumnStatistic extends SymmetricColumnStatistic {

		private Char2DoubleMap characterFrequencies;

		public ColumnStatistic(Char2DoubleMap characterFrequencies, double relevance) {
			super(CharacterHistogramMetric.class, relevance);
			this.characterFrequencies = characterFrequencies;
		}

		@Override
		public double calculateFitValue(SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof ColumnStatistic))
				throw new IllegalArgumentException("Cannot compare character frequencies with " + otherResult + ".");
			ColumnStatistic other = (ColumnStatistic) otherResult;
			
			// If either column had no usable characters, the comparison gives 1.
			if(characterFrequencies.isEmpty() || other.characterFrequencies.isEmpty()) {
				return 1d;
			}

			double intersect = 0;
			for(Char2DoubleMap.Entry entry : other.characterFrequencies.char2DoubleEntrySet()) {
				char c = entry.getCharKey();
				double otherFrequency = entry.getDoubleValue();
				double thisFrequency = this.characterFrequencies.get(c);
				// Only the other column's characters are visited. With a frequency here of 0.25,
				// the threshold is 0.5. Another frequency of 0.4 adds 0.4 in full, while one of
				// 0.6 adds min(0.25, 0.6) = 0.25. A character missing here gives a threshold of 0
				// and adds nothing.
				if(otherFrequency <= Math.sqrt(thisFrequency)) {
					/* If the other character appears less than the square root of how often this character appears in this column,
					 * then we treat it as if it were equally frequent. 
					 */
					intersect += otherFrequency;
				} else{
					intersect += Math.min(thisFrequency, otherFrequency);
				} 
			}
			return AbstractValueFitMetric.correctFitValue(intersect);
		}

		@Override
		public String toString() {
			return "ColumnStatistic [characterFrequencies=" + characterFrequencies + "]";
		}

	}
}
