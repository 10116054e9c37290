/*
 * Compares string columns by how often each character occurs. The operator counts every character
 * of every valid, non-empty value, weighted by the value's occurrence count. It concludes with
 * each character's share of all counted characters, kept in a sorted map, plus a relevance. The
 * fit sums, over the other side's characters, how much of each share this side also covers.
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

public class CharacterHistogramMetric extends AbstractSymmetricValueFitMetric {

	public CharacterHistogramMetric() {
		super(Datatype.GeneralType.STRING);
	}

	@Override
	protected Operator createOperator() {
		return new Operator();
	}

	public static class Operator extends SymmetricOperator {
	
	
		private Char2IntMap characterCounts = new Char2IntOpenHashMap();
		private int overallCount = 0;
	
	
		@Override
		public void update(ColumnIterator columnIterator) throws SQLException {
			
			// Pick up the current value.
			String value = columnIterator.getValueAsString();
			int count = columnIterator.getValueCount();
			
			// If the value is null, there's nothing to do.
			if (value == null || value.isEmpty() || !columnIterator.wasValid()) {
				return;
			}
	
			// Add the current value to the computation.
			overallCount += value.length() * count;
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				// A character not seen before reads as 0, the map's default return value.
				int currentCount = characterCounts.get(c);
				characterCounts.put(c, currentCount + count);
			}
		}
	
		@Override
		public CharacterHistogramMetric.ColumnStatistic concludeResult() {
			
			Char2DoubleMap map = new Char2DoubleRBTreeMap();
			double squareSum = 0;
			for (Char2IntMap.Entry entry: characterCounts.char2IntEntrySet()) {
				char c = entry.getCharKey();
				int count = entry.getIntValue();
				double frequency = (double)count / overallCount;
				map.put(c, frequency);
				squareSum += frequency * frequency;
			}
			
			double relevance = 0;
			if (!map.isEmpty()) {
				// Root mean square of the shares, which is high when few characters dominate: 'a'
				// three times and 'b' once give shares 0.75 and 0.25, so sqrt(0.625 / 2) = 0.559.
				relevance = Math.sqrt(squareSum / map.size());
			}
			
			
			// Up-scale the relevance
			relevance =  AbstractValueFitMetric.correctFitValue(relevance * 25);
			
			LogManager.getRootLogger().debug("Characters: {}, relevance: {}.", map.size(), relevance);
			
			return new CharacterHistogramMetric.ColumnStatistic(map, relevance);	
		}
	}

	public static class ColumnStatistic extends SymmetricColumnStatistic {
	
		private Char2DoubleMap characterFrequencies;
	
		public ColumnStatistic(Char2DoubleMap characterFrequencies, double relevance) {
			super(CharacterHistogramMetric.class, relevance);
			this.characterFrequencies = characterFrequencies;
		}
	
		@Override
		public double calculateFitValue(SourceColumnStatistic otherResult) {
			if (!(otherResult instanceof CharacterHistogramMetric.ColumnStatistic)) {
				throw new IllegalArgumentException("Cannot compare character frequencies with " + otherResult + ".");
			}
	
			CharacterHistogramMetric.ColumnStatistic other = (CharacterHistogramMetric.ColumnStatistic) otherResult;
	
			// Avoid pathological conditions.
			if (characterFrequencies.isEmpty() || other.characterFrequencies.isEmpty()) {
				return 1;
			}
			
			double intersect = 0;
			for (Char2DoubleMap.Entry entry: other.characterFrequencies.char2DoubleEntrySet()) {
				char c = entry.getCharKey();
				double otherFrequency = entry.getDoubleValue();		
				// Characters missing from this side read as 0, so they add min(0, share) = 0.
				double thisFrequency = characterFrequencies.get(c);
				
				// Handle rare characters: Above a certain value, they are treated as frequent.
				if (otherFrequency <= Math.sqrt(thisFrequency)) {
					intersect += otherFrequency;
				} else {
					intersect += Math.min(thisFrequency, otherFrequency);
				}
			}
	
			return  AbstractValueFitMetric.correctFitValue(intersect);
		}
	
		@Override
		public String toString() {
			return "ColumnStatistic [characterFrequencies=" + characterFrequencies + "]";
		}
		
	}
}
