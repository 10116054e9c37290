package de.valvoria.hpi.isg.utils.util;

public class MoreMath {

	/**
	 * Results overflow int for n > 12, since 13! = 6,227,020,800.
	 */
	public static int faculty(int n) {
		if (n < 0) throw new IllegalArgumentException("Cannot compute faculty of " + n);
		int faculty = 1;
		while (n > 1) {
			faculty = faculty * n--;
		}
		return faculty;
	}

	public static long binomialCoefficient(int n, int k) {
		if (n < k || k < 0) throw new IllegalArgumentException("Cannot comput binomial coefficient for " + n + " and " + k);
		// Multiplies in the smallK largest factors one by one and divides by the next factor of
		// smallK! right away, so no factorial is built. For n=5, k=2: 1 * 4 / 1 = 4, and 4 * 5 / 2 =
		// 10.
		int bigK = Math.max(k, n - k);
		int smallK = n - bigK;

		long result = 1;
		for (int i = 1; i <= smallK; i++) {
			// Each step yields C(bigK + i, i), so the integer division is exact.
			result = result * (bigK + i) / i;
		}

		return result;
	}
	
	/**
	 * Calculates the logarithm of the binomial coefficient without explicitly calculating the Faculties.
	 * Therefore, this method works for bigger inputs.
	 * 
	 * @param n
	 * @param k
	 * @return the natural logarithm of the binomial coefficient
	 */
	public static double logBinomialCoefficient(int n, int k) {
		// Same reduction as binomialCoefficient, done as sums of logs: ln C(5,2) = ln 5 + ln 4 -
		// ln 2 = ln 10.
		int bigK = Math.max(k, n - k);
		int smallK = n - bigK;

		double result = 0;
		for (int i = n; i > bigK; i--) {
			result += Math.log(i);
		}
		for (int i = smallK; i > 1; i--) {
			result -= Math.log(i);
		}

		return result;
	}

	public static int sum(int... values) {
		int sum = 0;
		for (int value : values)
			sum += value;
		return sum;
	}

}
