/*
 * Reduces each non-empty string value of a column to a coarse shape pattern and compares columns
 * by how their pattern distributions match. The operator splits every value at whitespace and at
 * the listed separator characters. It classifies each piece as word, number, mixed or the
 * separator itself, merges adjacent pieces of one type, and counts the resulting pattern weighted
 * by the value's count. concludeResult turns those counts into frequencies plus an entropy-based
 * relevance. The resulting ColumnStatistic scores another statistic by pairing patterns through
 * the Levenshtein similarity of their string forms, weighted by frequency.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.metrics;

import de.valvoria.hpi.isg.efes.csg.datafit.values.data_access.ColumnIterator;
import de.valvoria.hpi.isg.efes.csg.nodes.Datatype;
import de.valvoria.hpi.isg.utils.util.Counter;

import it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import it.unimi.dsi.fastutil.chars.CharSet;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein;

public class TextPatternMetric extends AbstractSymmetricValueFitMetric {

    private static final Logger logger = LogManager.getLogger(TextPatternMetric.class.getSimpleName());

    /**
     * Restricts the metric to the STRING general type, handed to the superclass.
     */
    public TextPatternMetric() {
        super(Datatype.GeneralType.STRING);
    }

    @Override
    protected Operator createOperator() {
        return new Operator();
    }

    public static class Operator extends SymmetricOperator {

        /**
         * Keyed by generalized patterns; TextPattern hashes and compares its token list, so a
         * pattern must not change after it is counted.
         */
        private Counter<TextPattern> patternCounter = new Counter<TextPattern>();
        /**
         * Sum of the counts of every value that passed the filter in update; the denominator of
         * all frequencies and of the relevance normalization.
         */
        private int overallCount = 0;

        @Override
        public void update(final ColumnIterator columnIterator) throws SQLException {
            final String value = columnIterator.getValueAsString();
            final int count = columnIterator.getValueCount();
            logger.trace("Value: {}, count: {}, column iterator: {}", value, count, columnIterator);

            // Null, invalid and empty values add neither a pattern nor to overallCount, so
            // frequencies are shares of the usable values only.
            if (value == null || !columnIterator.wasValid() || value.isEmpty()) {
                return;
            }

            final TextPattern pattern = TextPattern.parse(value);
            // Generalizing must happen before counting, because it changes the token list and with
            // it the hash and equality the counter relies on. Example: "John Smith" parses to
            // word, word and becomes one repeated word, rendered "ar".
            pattern.generalize();
            this.patternCounter.count(pattern, count);

            this.overallCount += count;
        }

        @Override
        public ColumnStatistic concludeResult() {
            // The count-to-patterns inversion only feeds the logging below.
            final Int2ObjectMap<List<TextPattern>> reverse = this.patternCounter.reverse();
            logger.trace("Collected patterns:");
            for (final Int2ObjectMap.Entry<List<TextPattern>> entry : reverse.int2ObjectEntrySet()) {
                logger.debug("\t{}\t{}", entry.getIntKey(), entry.getValue());
            }

            // Calculate the pattern frequencies.
            final Object2DoubleMap<TextPattern> patternFrequencies = new Object2DoubleOpenHashMap<>();
            patternFrequencies.defaultReturnValue(0d);
            double relevance = 0d;
            for (final Object2IntMap.Entry<TextPattern> entry : this.patternCounter.getCounts().object2IntEntrySet()) {
                final TextPattern pattern = entry.getKey();
                final int count = entry.getIntValue();
                // Share of the counted values showing this pattern; the shares add up to 1 over
                // all patterns.
                final double frequency = (double) count / this.overallCount;
                patternFrequencies.put(pattern, frequency);

                // Calculate the pattern frequency entropy (base does not matter)..
                relevance += count * Math.log(count);
            }

            // Finally, bring the relevance in the convenient interval [0,1].
            // Frequency entropy is -sum ((f/n)*log (f/n)) = - [ sum(f*log(f))/n - ln(n) ] (for log base e).
            if (this.overallCount > 1) {
                // The result is sum(f ln f)/(n ln n) = 1 - H/ln(n), with H the frequency entropy:
                // 1 when all n values share one pattern, 0 when every value has its own. Example:
                // n = 4 split 2 and 2 gives 4 ln 2 / (4 ln 4) = 0.5. For n of 0 or 1 the divisor n
                // ln n is 0, so the else branch uses n itself, giving 0 or 1.
                relevance = relevance / (this.overallCount * Math.log(this.overallCount));

            } else relevance = this.overallCount;

            logger.debug("Calculated pattern frequencies (relevance={}): {}", relevance, patternFrequencies);

            return new ColumnStatistic(patternFrequencies, relevance);
        }

    }

    /**
     * Holds one column's pattern frequencies. calculateOverlap and calculateBestMatch both walk
     * every pattern of the argument and search this statistic's patterns for its best partner, so
     * their cost grows with the product of the two pattern counts.
     */
    public static class ColumnStatistic extends SymmetricColumnStatistic {

        /**
         * Pattern to share of counted values.
         */
        private Object2DoubleMap<TextPattern> patternFrequencies;

        public ColumnStatistic(final Object2DoubleMap<TextPattern> patternFrequencies, final double relevance) {
            super(TextPatternMetric.class, relevance);
            this.patternFrequencies = patternFrequencies;
        }

        @Override
        protected double calculateFitValue(final SourceColumnStatistic otherResult) {
            return this.calculateOverlap(otherResult);
        }

        /**
         * Largest pattern frequency, or 0 when there are no patterns.
         */
        private double findMaxFrequency() {
            double maxFrequency = 0d;
            for (final double frequency : this.patternFrequencies.values()) {
                maxFrequency = Math.max(maxFrequency, frequency);
            }

            return maxFrequency;
        }

        /**
         * Sums, over the argument's patterns, the best frequency-weighted Levenshtein similarity
         * to any pattern here, then passes the sum through correctFitValue. Throws
         * IllegalArgumentException for a statistic of another metric. When only one side has
         * patterns, the sum is 0.
         */
        public double calculateOverlap(final SourceColumnStatistic otherResult) {
            if (!(otherResult instanceof TextPatternMetric.ColumnStatistic)) {
                throw new IllegalArgumentException("Cannot compare character frequencies with " + otherResult + ".");
            }
            final TextPatternMetric.ColumnStatistic other = (TextPatternMetric.ColumnStatistic) otherResult;

            // If there are no patterns at all, both columns are likely to contain empty values. Then, they are totally similar.
            if (this.patternFrequencies.isEmpty() && other.patternFrequencies.isEmpty()) return 1d;

            double intersect = 0d;
            final Levenshtein levenshtein = new Levenshtein();
            for (final Object2DoubleMap.Entry<TextPattern> entry : other.patternFrequencies.object2DoubleEntrySet()) {
                final TextPattern pattern = entry.getKey();
                final String patternString = pattern.buildStringRepresentation();
                final double otherFrequency = entry.getDoubleValue();

                double intersectShare = 0d;
                for (final Object2DoubleMap.Entry<TextPattern> thisPatternEntry : this.patternFrequencies.object2DoubleEntrySet()) {
                    final String thisPatternString = thisPatternEntry.getKey().buildStringRepresentation();
                    // Similarity of the rendered forms, 1 for identical forms such as "0ax" and
                    // "0ax".
                    double intersectShareCandidate = levenshtein.getSimilarity(patternString, thisPatternString);
                    final double thisFrequency = thisPatternEntry.getDoubleValue();
                    // The weight is the other side's frequency unless this pattern is more than
                    // five times rarer; then the else branch caps it at thisFrequency, which is
                    // the smaller one there. Example: other 0.6 with this 0.2 gives weight 0.6;
                    // other 0.6 with this 0.1 gives 0.1.
                    if (otherFrequency <= 5 * thisFrequency) intersectShareCandidate *= otherFrequency;
                    else intersectShareCandidate *= Math.min(thisFrequency, otherFrequency);
                    // Only the single best partner counts, so several similar patterns here do not
                    // add up for one pattern of the other side.
                    intersectShare = Math.max(intersectShare, intersectShareCandidate);
                }

                intersect += intersectShare;
            }

            return correctFitValue(intersect);
        }

        /**
         * Like calculateOverlap, but each of the argument's patterns adds its best score
         * multiplied by its own frequency, and the score is damped when this side's partner
         * pattern is rare.
         */
        public double calculateBestMatch(final SourceColumnStatistic otherResult) {
            if (!(otherResult instanceof TextPatternMetric.ColumnStatistic)) {
                throw new IllegalArgumentException("Cannot compare character frequencies with " + otherResult + ".");
            }
            final TextPatternMetric.ColumnStatistic other = (TextPatternMetric.ColumnStatistic) otherResult;

            // If there are no patterns at all, both columns are likely to contain empty values. Then, they are totally similar.
            if (this.patternFrequencies.isEmpty() && other.patternFrequencies.isEmpty()) return 1d;

            final Levenshtein levenshtein = new Levenshtein();
            double bestMatchSum = 0d;
            double bestMatch;
            for (final Object2DoubleMap.Entry<TextPattern> srcEntry : other.patternFrequencies.object2DoubleEntrySet()) {
                final TextPattern srcPattern = srcEntry.getKey();
                final String srcRepresentation = srcPattern.buildStringRepresentation();
                final double srcFrequency = srcEntry.getDoubleValue();

                bestMatch = 0d;
                for (final Object2DoubleMap.Entry<TextPattern> thisEntry : this.patternFrequencies.object2DoubleEntrySet()) {
                    // If this frequency is a lot lower than that of the source, the match score is reduced.
                    final double thisFrequency = thisEntry.getDoubleValue();
                    // Full weight once this frequency reaches half the source frequency, falling
                    // linearly below that. Example: source 0.4 with this 0.1 gives 0.5.
                    final double frequencyScore = Math.min(1d, 2 * thisFrequency / srcFrequency);

                    final TextPattern thisPattern = thisEntry.getKey();
                    final String thisRepresentation = thisPattern.buildStringRepresentation();
                    final double similarity = levenshtein.getSimilarity(srcRepresentation, thisRepresentation);

                    final double score = similarity * frequencyScore;
                    bestMatch = Math.max(bestMatch, score);
                }
                // Each bestMatch is at most 1, since both similarity and frequencyScore are, so
                // the sum stays at most the total source frequency.
                bestMatchSum += bestMatch * srcFrequency;
            }

            return correctFitValue(bestMatchSum);
        }

        @Override
        public String toString() {
            return "Result [#patterns=" + this.patternFrequencies.size() + "]";
        }

    }

    /**
     * Sequence of typed tokens giving the shape of one value; equality and hashing follow the
     * token list, so different values with the same shape are counted together.
     */
    public static class TextPattern {

        /**
         * Characters that always form a token of their own; Token.forString reads this set too.
         */
        private static final CharSet separators = new CharOpenHashSet(",;()/[]{}".toCharArray());

        /**
         * Returned by parse for null input and shared by all such calls; its list is an immutable
         * empty list.
         */
        private static final TextPattern EMPTY_PATTERN = new TextPattern(Collections.<Token> emptyList());

        private List<Token> tokens;

        public TextPattern(final List<Token> tokens) {
            this.tokens = tokens;
        }

        /**
         * Collapses each run of adjacent tokens of one type into its first token and marks that
         * token repeated. prevToken also moves onto removed tokens, which works because they share
         * the run's type, so a run of any length yields one token and "a b c" becomes "ar". The
         * token list's iterator must support remove, as the ArrayList built by parse does.
         */
        public void generalize() {
            final Iterator<Token> iterator = this.tokens.iterator();
            Token prevToken = null;
            while (iterator.hasNext()) {
                final Token token = iterator.next();
                if (prevToken != null && prevToken.getType().equals(token.getType())) {
                    prevToken.setRepeated(true);
                    iterator.remove();
                }
                prevToken = token;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (this.tokens == null ? 0 : this.tokens.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (this.getClass() != obj.getClass()) return false;
            final TextPattern other = (TextPattern) obj;
            if (this.tokens == null) {
                if (other.tokens != null) return false;
            } else if (!this.tokens.equals(other.tokens)) return false;
            return true;
        }

        /**
         * Concatenates one code per token. Example: "(030) 1234-56" parses to "(", number, ")",
         * mixed and renders as "(0)x".
         */
        public String buildStringRepresentation() {
            final StringBuilder sb = new StringBuilder();
            for (final Token token : this.tokens) {
                token.appendStringRepresentation(sb);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return this.buildStringRepresentation();
        }

        /**
         * Splits at whitespace runs, then at separator characters, and classifies every piece with
         * Token.forString; the result is not yet generalized. A leading blank yields an empty
         * first piece from split, which furtherSplit turns into no tokens.
         */
        public static TextPattern parse(final String text) {
            if (text == null) return EMPTY_PATTERN;

            final List<Token> tokens = new ArrayList<>(3);

            // Split the main tokens by whitespaces.
            final String[] mainTokens = text.split("\\s+");

            // Further split the tokens according to the characters.
            for (final String mainToken : mainTokens) {
                // Split only at selected separators.
                final List<String> subtokens = furtherSplit(mainToken);
                for (final String subtoken : subtokens) {
                    tokens.add(Token.forString(subtoken));
                }
            }

            return new TextPattern(tokens);
        }

        /**
         * Cuts at every separator, keeping each separator as a one-character piece and dropping
         * empty pieces between adjacent separators or at the ends. Example: "a,(b" gives "a", ",",
         * "(", "b".
         */
        private static List<String> furtherSplit(final String mainToken) {
            List<String> tokens = new ArrayList<>(1);
            // Further split there tokens according to the characters.
            int startPos = 0;
            for (int pos = 0; pos < mainToken.length(); pos++) {
                final char c = mainToken.charAt(pos);
                final boolean isSeparator = separators.contains(c);
                if (isSeparator) {
                    // Add the previous part, if any.
                    if (startPos < pos) tokens.add(mainToken.substring(startPos, pos));
                    // Add the separator.
                    tokens.add(mainToken.substring(pos, pos + 1));
                    // Prepare the next part.
                    startPos = pos + 1;
                }
            }
            // Add the last part, if any.
            if (startPos < mainToken.length()) tokens.add(mainToken.substring(startPos));
            return tokens;
        }

    }

    /**
     * Type of one piece of a value (word, number, mixed, unknown or the separator character
     * itself), plus a flag for a collapsed run. The flag takes part in equals and hashCode, so "a"
     * and "ar" are different tokens.
     */
    public static class Token {

        private static final String UNKNOWN = "unknown";
        private static final String MIXED = "mixed";
        private static final String NUMBER = "number";
        private static final String WORD = "word";

        private String type;

        private boolean isRepeated = false;

        private Token(final String string) {
            this.type = string;
        }

        /**
         * The type string, returned as Object; generalize compares these values with equals.
         */
        public Object getType() {
            return this.type;
        }

        public boolean isRepeated() {
            return this.isRepeated;
        }

        public void setRepeated(final boolean isRepeated) {
            this.isRepeated = isRepeated;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (this.isRepeated ? 1231 : 1237);
            result = prime * result + (this.type == null ? 0 : this.type.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (this.getClass() != obj.getClass()) return false;
            final Token other = (Token) obj;
            if (this.isRepeated != other.isRepeated) return false;
            if (this.type == null) {
                if (other.type != null) return false;
            } else if (!this.type.equals(other.type)) return false;
            return true;
        }

        /**
         * Writes a, 0, x or ? for the named types, the character itself for separator tokens, and
         * appends r to a repeated token.
         */
        public void appendStringRepresentation(final StringBuilder sb) {
            if (this.type.equals(WORD)) sb.append("a");
            else if (this.type.equals(NUMBER)) sb.append("0");
            else if (this.type.equals(MIXED)) sb.append("x");
            else if (this.type.equals(UNKNOWN)) sb.append("?");
            else sb.append(this.type);
            if (this.isRepeated) sb.append("r");
        }

        @Override
        public String toString() {
            return "Token [" + "type=" + this.type + "]" + (this.isRepeated ? "*" : "");
        }

        /**
         * A separator decides the type outright; otherwise the piece is number if every character
         * is a digit, word if every one is a letter, and mixed as soon as neither still holds. An
         * empty string comes out as number, since both flags start true and number is checked
         * first. Example: "St." is mixed, "030" is number.
         */
        public static Token forString(final String token) {
            // We iterate the token char by char and keep track.
            boolean canBeNumber = true;
            boolean canBeText = true;
            for (int pos = 0; pos < token.length(); pos++) {
                final char c = token.charAt(pos);
                final boolean isSeparator = TextPattern.separators.contains(c);
                final boolean isLetter = Character.isLetter(c);
                final boolean isDigit = Character.isDigit(c);
                if (isSeparator) {
                    // Since separators are their own token.
                    return new Token(String.valueOf(c));
                }
                // Both flags only ever change from true to false.
                canBeNumber &= isDigit;
                canBeText &= isLetter;
                if (!canBeNumber && !canBeText) {
                    return new Token(MIXED);
                }
            }

            if (canBeNumber) {
                return new Token(NUMBER);
            }
            if (canBeText) {
                return new Token(WORD);
            }

            // That cannot happen.
            logger.error("Did not expect control flow to pass this point.");
            return new Token(UNKNOWN);
        }

    }

}
