/*
 * Represents the range min..max of natural numbers, where max may be INFINITE (-1) to leave the
 * range open above. Binary operations use double dispatch: add, compose, intersect, union and the
 * subset tests call the matching *Interval method on the other set, so EMPTY_SET can answer for
 * itself. Bound arithmetic goes through the INFINITE-aware static helpers or inline checks, since
 * -1 would otherwise compare below every finite bound. Instances are not changed after
 * construction; every operation returns this, its argument or a new object.
 */
package de.valvoria.hpi.isg.efes.csg.constraints;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents an interval of natural numbers. It can also be used to specify open-ended intervals.
 */
public class NaturalNumberInterval implements NaturalNumberSet
{

	/**
	 * Named after NaturalNumberSet rather than this class; only unionInterval writes to it.
	 */
	private static final Logger logger = LogManager.getLogger(NaturalNumberSet.class
			.getSimpleName());

	/**
	 * max is INFINITE for an open range; the constructors do not check that min <= max.
	 */
	private int min, max;

	public NaturalNumberInterval(int min)
	{
		this(min, INFINITE);
	}

	public NaturalNumberInterval(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public NaturalNumberSet add(NaturalNumberSet other)
	{
		// 0..0 counts as neutral and returns the other set itself, so 0..0 plus 2..3 gives that
		// same 2..3 object.
		if (min == 0 && max == 0) return other;
		return other.addInterval(this);
	}

	@Override
	public NaturalNumberSet addInterval(NaturalNumberInterval other)
	{
		// Bounds add pairwise, with an open bound staying open: 1..2 plus 3..* gives 4..*.
		int min = this.min + other.getMin();
		int max = (this.max == INFINITE || other.getMax() == INFINITE ? INFINITE
				: this.max + other.getMax());
		return new NaturalNumberInterval(min, max);
	}

	@Override
	public NaturalNumberSet inclExclAdd(NaturalNumberSet other)
	{
		return other.inclExclAddInterval(this);
	}

	@Override
	public NaturalNumberSet inclExclAddInterval(NaturalNumberInterval other)
	{
		// The lower bound is the larger minimum and the upper bound the sum of the maxima: 1..2
		// with 2..3 gives 2..5.
		int newMin = Math.max(this.getMin(), other.getMin());
		int newMax = NaturalNumberInterval.add(this.getMax(), other.getMax());
		return new NaturalNumberInterval(newMin, newMax);
	}

	@Override
	public boolean hasElement(int val)
	{
		// The helpers make an open upper bound accept any value; for 2..5, the value 6 fails
		// because max(6, 5) is 6, not 5.
		return NaturalNumberInterval.max(val, this.max) == this.max &&
				NaturalNumberInterval.min(val, this.min) == this.min;
	}

	@Override
	public NaturalNumberSet compose(NaturalNumberSet other)
	{
		// Sets with the following features decide the result on their own:
		// Exactly one
		if (this.min == 1 && this.max == 1) return other;
		// Arbitrary
		if (this.min == 0 && this.max == INFINITE) return this;
		// Not defined
		if (this.min == 0 && this.max == 0) return this;
		// All other intervals are composed by the other set.
		else return other.composeInterval(this);
	}

	/**
	 * Here other is the interval that called compose, and its lower bound must be 0 or 1. The
	 * result multiplies the bounds: other 0..2 with this 1..3 gives 0..6.
	 */
	public NaturalNumberSet composeInterval(NaturalNumberInterval other)
	{
		// Check if it's necessary to implement lower bounds larger than 1.
		if (other.getMin() > 1) {
			throw new UnsupportedOperationException(
					"This method assumes the second interval to start with 0 or 1.");
		}
		int min = this.min * other.getMin();
		int max = (this.max == INFINITE || other.getMax() == INFINITE ? INFINITE
				: this.max * other.getMax());
		return new NaturalNumberInterval(min, max);
	}

	@Override
	public int getMin()
	{
		return this.min;
	}

	@Override
	public int getMax()
	{
		return this.max;
	}

	@Override
	public boolean isSubsetOf(NaturalNumberSet other)
	{
		// EMPTY_SET answers false here, so a non-empty interval is never a subset of the empty
		// set.
		return other.isSupersetOfInterval(this);
	}

	@Override
	public boolean isSubsetOfInterval(NaturalNumberInterval other)
	{

		// Handle obvious cases first
		if (this.min < other.getMin())
			return false;
		else if (other.getMax() == INFINITE)
			return true;
		else if (this.max == INFINITE)
			return false;
		else
			return this.max <= other.getMax();
	}

	@Override
	public boolean isSupersetOf(NaturalNumberSet other)
	{
		return other.isSubsetOfInterval(this);
	}

	@Override
	public boolean isSupersetOfInterval(NaturalNumberInterval other)
	{
		// An open max here covers everything; a finite max covers only a finite max no larger:
		// 0..5 contains 2..3 but not 2..*.
		return this.min <= other.getMin() &&
				((other.getMax() != INFINITE && this.max >= other.getMax()) || this.max == INFINITE);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + this.max;
		result = prime * result + this.min;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact class, so the anonymous EMPTY_SET never equals an interval.
		if (this.getClass() != obj.getClass()) return false;
		NaturalNumberInterval other = (NaturalNumberInterval) obj;
		if (this.max != other.max) return false;
		if (this.min != other.min) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "" + this.min + ".." + (this.max == INFINITE ? "*" : this.max);
	}

	public NaturalNumberSet intersect(NaturalNumberSet other) 
	{
		return other.intersectInterval(this);
	}

	/**
	 * The cases on INFINITE pick newMax, and newMin is the larger minimum; when these cross, the
	 * result is EMPTY_SET. For this 1..3 with other 5..*: newMax is 3 and newMin is 5, so the
	 * result is empty.
	 */
	public NaturalNumberSet intersectInterval(NaturalNumberInterval other)
	{
		int newMax;
		if (this.max == INFINITE) { // INF & other...
			if (this.min == 0) // 0..INF & other = other
				return other;
			else if (other.getMax() == INFINITE) // (min..INF & minOther..INF) 
				return this.min >= other.getMin() ? this : other;
			else // (min..INF & minOther..maxOther)
				newMax = other.getMax(); 
		} else { // max & other
			if (other.getMax() == INFINITE) { 
				if (other.getMin() == 0) // max & 0..INF = max
					return this;
				else // (min..max & minOther..INF)
					newMax = this.max; 
			}
			else // (min..max & minOther..maxOther)
				newMax = Math.min(this.max, other.getMax()); 
		}
		int newMin = Math.max(this.min, other.getMin());
		return newMin <= newMax ? new NaturalNumberInterval(newMin, newMax) : EMPTY_SET;
	}
	
	@Override
	public NaturalNumberSet union(NaturalNumberSet other) 
	{
		return other.unionInterval(this);
	}
	
	public NaturalNumberSet unionInterval(NaturalNumberInterval other)
	{
		// The result is exact when the ranges overlap or touch, which the +1 checks allow: 1..3
		// with 4..6 gives 1..6.
		if (this.max == INFINITE && (other.getMax() == INFINITE || other.getMax() + 1 >= this.min)) // [...,INF] and [...,...]
			return new NaturalNumberInterval(NaturalNumberInterval.min(this.min, other.getMin()));
		else if (other.getMax() == INFINITE && this.getMax() + 1 >= other.getMin()) // [...,...] and [...,INF]
			return new NaturalNumberInterval(NaturalNumberInterval.min(this.min, other.getMin()));
		else if (this.getMax() + 1 >= other.getMin() && this.getMin() <= other.getMax() + 1) // [...,...] and [...,...] where regular intervals
			return new NaturalNumberInterval(NaturalNumberInterval.min(this.min, other.getMin()), NaturalNumberInterval
					.max(this.getMax(), other.getMax()));
		else {
			// Ranges with a gap are covered by their hull, which also includes the numbers in
			// between: 1..2 with 5..6 gives 1..6.
			logger.warn("Can only approximate union({}, {}) using intervals.", this, other);
			int min = NaturalNumberInterval.min(this.getMin(), other.getMin());
			int max = NaturalNumberInterval.max(this.getMax(), other.getMax());
			return new NaturalNumberInterval(min, max);
		}
	}
	
	/**
	 * Calculates the sign of the given cardinality interval.
	 */
	public static NaturalNumberSet sign(NaturalNumberSet interval) 
	{
		// ZERO is tested first because it also contains 0; 0..3 then maps to ZERO_OR_ONE and 2..5
		// to ONE. An empty set fails the subset test and reaches its own branch.
		if (NaturalNumberSet.ZERO.equals(interval))
			return NaturalNumberSet.ZERO;
		else if (NaturalNumberSet.ZERO.isSubsetOf(interval))
			return NaturalNumberSet.ZERO_OR_ONE;
		else if (interval.isEmpty())
			return NaturalNumberSet.EMPTY_SET;
		else
			return NaturalNumberSet.ONE;
	}

	/**
	 * INFINITE counts as larger than any finite value, so min(-1, 4) is 4.
	 */
	public static int min(int a, int b)
	{
		if (a == NaturalNumberInterval.INFINITE) return b;
		if (b == NaturalNumberInterval.INFINITE) return a;
		return Math.min(a, b);
	}

	/**
	 * Any INFINITE argument makes the result INFINITE: max(3, -1) is -1.
	 */
	public static int max(int a, int b)
	{
		return a == NaturalNumberInterval.INFINITE || b == NaturalNumberInterval.INFINITE ? NaturalNumberInterval.INFINITE
				: Math.max(a, b);
	}

	/**
	 * Any INFINITE argument gives INFINITE, so 0 times INFINITE yields INFINITE here.
	 */
	public static int multiply(int a, int b)
	{
		return a == NaturalNumberInterval.INFINITE || b == NaturalNumberInterval.INFINITE ? NaturalNumberInterval.INFINITE
				: a * b;
	}

	/**
	 * An open bound stays open under addition; finite values add normally.
	 */
	public static int add(int a, int b)
	{
		return a == NaturalNumberInterval.INFINITE || b == NaturalNumberInterval.INFINITE ? NaturalNumberInterval.INFINITE
				: a + b;
	}

}
