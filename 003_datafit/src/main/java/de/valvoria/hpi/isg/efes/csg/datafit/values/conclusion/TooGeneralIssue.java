/*
 * Records that a correspondence's source looks restricted to a domain while the target does not,
 * together with the source's counts of convertible and distinct convertible values and a
 * complexity level.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;

public class TooGeneralIssue extends ValueCharacteristicsInspector.Issue {
   
   private NodeCorrespondence correspondence;
   private int numValues;
   private int numDistinctValues;
   private int complexity;
   
   public TooGeneralIssue(NodeCorrespondence correspondence, int numConvertibleValues,
         int numDistinctConvertibleValues, int complexity) {
      
      this.correspondence = correspondence;
      // The constructor's convertible counts are stored under the shorter names numValues and
      // numDistinctValues, so getNumValues returns the convertible count.
      this.numValues = numConvertibleValues;
      this.numDistinctValues = numDistinctConvertibleValues;
      this.complexity = complexity;
   }
   
   public NodeCorrespondence getCorrespondence() {
      return correspondence;
   }
   
   public int getNumValues() {
      return numValues;
   }
   
   public int getNumDistinctValues() {
      return numDistinctValues;
   }
   
   public int getComplexity() {
      return complexity;
   }

   @Override
   public String toString() {
      return "TooGeneralIssue [correspondence=" + correspondence + ", numValues=" + numValues + ", numDistinctValues="
            + numDistinctValues + ", complexity=" + complexity + "]";
   }
   
}
