package de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion;

import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

/**
 * A conclusion model draws conclusions based on the inspection of value characteristics. It decides what these conclusion are based on the
 * {@link IntegrationScenario} and the {@link ValueCharacteristicsInspector.ReportSection}.
 */
public interface ConclusionModel {

    /**
     * Initializes the conclusion model for the provided integration scenario.
     */
    public void initialize(IntegrationScenario integrationScenario, ValueCharacteristicsInspector.ReportSection reportSection);

    /**
     * Inspects source and target attributes (one-by-one) to derive conclusions regarding necessary value transformations.
     */
    public void drawConclusions();

}
