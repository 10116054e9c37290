/*
 * Reports that a correspondence's source supplies too few non-null values for the target, carrying
 * the correspondence and the estimated number of extra values needed; both are set once in the
 * constructor and only read afterwards.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;

public class FewElementsIssue extends ValueCharacteristicsInspector.Issue {
    
    private NodeCorrespondence correspondence;
    private int neededValues;
    
    public FewElementsIssue(NodeCorrespondence correspondence, int neededValues) {
        this.correspondence = correspondence;
        this.neededValues = neededValues;
    }
    
    public NodeCorrespondence getCorrespondence() {
        return correspondence;
    }
    
    public int getNeededValues() {
        return neededValues;
    }
    
    @Override
    public String toString() {
        return "FewElementsIssue [correspondence=" + correspondence + ", neededValues=" + neededValues + "]";
    }
    
}
