/*
 * Records, for one node correspondence, source values whose representation differs from the
 * target's: how many values and distinct values are affected, a complexity level and whether the
 * issue is critical. Everything is fixed at construction except the optional extra text, which
 * toString appends after a comma only when it is non-null.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;

public class DifferentRepresentationsIssue extends ValueCharacteristicsInspector.Issue {
    
    private NodeCorrespondence correspondence;
    private int numInconvertibleValues;
    private int numDistinctIncovertibleValues;
    private int complexity;
    /**
     * Only this flag separates the critical case, where SequentialConclusionModel passes counts of
     * inconvertible source values, from the uncritical case, where it passes counts of convertible
     * values.
     */
    private boolean isCritical;
    private String additionalInformation;
    
    public DifferentRepresentationsIssue(NodeCorrespondence correspondence, int numInconvertibleValues,
            int numDistinctIncovertibleValues, int complexity, boolean isCritical) {
        
        this.correspondence = correspondence;
        this.numInconvertibleValues = numInconvertibleValues;
        this.numDistinctIncovertibleValues = numDistinctIncovertibleValues;
        this.complexity = complexity;
        this.isCritical = isCritical;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public int getComplexity() {
        return complexity;
    }

    public int getNumDistinctInconvertibleValues() {
        return numDistinctIncovertibleValues;
    }

    public int getNumInconvertibleValues() {
        return numInconvertibleValues;
    }

    public NodeCorrespondence getCorrespondence() {
        return correspondence;
    }

    @Override
    public String toString() {
        return "DifferentRepresentationsIssue [complexity=" + complexity + ", numDistinctIncovertibleValues="
                + numDistinctIncovertibleValues + ", numInconvertibleValues=" + numInconvertibleValues
                + ", correspondence=" + correspondence + (additionalInformation==null?"":", "+additionalInformation)+ "]";
    }

    public boolean isCritical() {
        return isCritical;
    }
}
