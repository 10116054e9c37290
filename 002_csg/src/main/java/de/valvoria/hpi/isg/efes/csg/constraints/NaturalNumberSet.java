/*
 * Defines the contract for sets of natural numbers used as cardinalities, plus shared constants
 * and the empty set. Each binary operation has a general form and an *Interval form that takes a
 * NaturalNumberInterval. Implementations route the general form to the other set's *Interval
 * method, so every pairing of interval and empty set resolves without type checks. SUBSET_ORDER
 * ranks these sets by inclusion for PartialOrder users.
 */
package de.valvoria.hpi.isg.efes.csg.constraints;

import de.valvoria.hpi.isg.efes.csg.util.PartialOrder;

public interface NaturalNumberSet
{
	public static final NaturalNumberSet ONE = new NaturalNumberInterval(1, 1);

	public static final NaturalNumberSet ZERO = new NaturalNumberInterval(0, 0);

	public static final NaturalNumberSet GREATER_OR_EQUAL_ONE = new NaturalNumberInterval(1);

	public static final NaturalNumberSet GREATER_THAN_ONE = new NaturalNumberInterval(2);

	public static final NaturalNumberSet ZERO_OR_ONE = new NaturalNumberInterval(0, 1);

	public static final NaturalNumberSet NATURAL_NUMBERS = new NaturalNumberInterval(0);

	/**
	 * Stored in an interval's max, so any comparison or arithmetic on bounds must test for -1
	 * first.
	 */
	public static final int INFINITE = -1;

	public static final PartialOrder<NaturalNumberSet> SUBSET_ORDER = new PartialOrder<NaturalNumberSet>() {

		@Override
		public Type compare(NaturalNumberSet a, NaturalNumberSet b)
		{
			// Subset of b is tested first, and equal sets give EQUAL. Only when that fails is the
			// reverse tested, so overlapping or disjoint sets give UNORDERED.
			if (a.isSubsetOf(b)) {
				return b.equals(a) ? Type.EQUAL : Type.SMALLER;
			}
			if (b.isSubsetOf(a)) {
				return Type.GREATER;
			}
			return Type.UNORDERED;
		}
	};

	/**
	 * Absorbs under add, compose and intersect but is neutral under union. getMin and getMax
	 * throw, so callers must check isEmpty before reading bounds.
	 */
	public static final NaturalNumberSet EMPTY_SET = new NaturalNumberSet() {

		@Override
		public boolean isEmpty() {
			return true;
		}

		@Override
		public boolean hasElement(int val)
		{
			return false;
		}

		@Override
		public boolean isSubsetOf(NaturalNumberSet other)
		{
			return true;
		}

		@Override
		public boolean isSubsetOfInterval(NaturalNumberInterval other)
		{
			return true;
		}

		@Override
		public boolean isSupersetOf(NaturalNumberSet other)
		{
			return other.isEmpty();
		}

		@Override
		public boolean isSupersetOfInterval(NaturalNumberInterval other)
		{
			// Returns false without inspecting other, since NaturalNumberInterval.isEmpty is
			// always false.
			return false;
		}

		@Override
		public NaturalNumberSet intersectInterval(NaturalNumberInterval other)
		{
			return this;
		}
		
		@Override
		public NaturalNumberSet intersect(NaturalNumberSet other) 
		{
			return this;
		}
		
		@Override
		public NaturalNumberSet union(NaturalNumberSet other) 
		{
			return other;
		}
		
		@Override
		public NaturalNumberSet unionInterval(NaturalNumberInterval other) 
		{
			return other;
		}

		@Override
		public int getMin()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int getMax()
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public NaturalNumberSet composeInterval(NaturalNumberInterval other)
		{
			return this;
		}

		@Override
		public NaturalNumberSet compose(NaturalNumberSet other)
		{
			return this;
		}

		@Override
		public NaturalNumberSet addInterval(NaturalNumberInterval other)
		{
			return this;
		}

		@Override
		public NaturalNumberSet add(NaturalNumberSet other)
		{
			return this;
		}

		@Override
		public NaturalNumberSet inclExclAdd(NaturalNumberSet other)
		{
			return this;
		}

		@Override
		public NaturalNumberSet inclExclAddInterval(NaturalNumberInterval other)
		{
			return this;
		}
		
		public String toString() 
		{
			return "{}";
		}

	};

	/**
	 * NaturalNumberInterval returns false and EMPTY_SET true; sign relies on this to tell the
	 * empty set apart.
	 */
	public boolean isEmpty();
	public NaturalNumberSet add(NaturalNumberSet other);
	public NaturalNumberSet addInterval(NaturalNumberInterval other);
	public NaturalNumberSet inclExclAdd(NaturalNumberSet other);
	public NaturalNumberSet inclExclAddInterval(NaturalNumberInterval other);
	public NaturalNumberSet compose(NaturalNumberSet other);
	public NaturalNumberSet composeInterval(NaturalNumberInterval other);
	public NaturalNumberSet intersect(NaturalNumberSet other);
	public NaturalNumberSet intersectInterval(NaturalNumberInterval other);
	public NaturalNumberSet union(NaturalNumberSet other);
	public NaturalNumberSet unionInterval(NaturalNumberInterval other);
	
	public boolean hasElement(int val);

	public int getMin();

	public int getMax();

	public boolean isSubsetOf(NaturalNumberSet other);

	public boolean isSubsetOfInterval(NaturalNumberInterval other);

	public boolean isSupersetOf(NaturalNumberSet other);

	public boolean isSupersetOfInterval(NaturalNumberInterval other);

}
