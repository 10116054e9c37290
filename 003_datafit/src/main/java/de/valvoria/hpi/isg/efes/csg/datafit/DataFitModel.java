package de.valvoria.hpi.isg.efes.csg.datafit;

import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

/**
 * Interface for DataFit models.
 */
public interface DataFitModel {

	/**
	 * Sets the integration scenario for this data fit model.
	 */
	public void setIntegrationScenario(IntegrationScenario sc);
	
	/**
	 * Evaluates the current integration scenario.
	 */
	public void evaluateScenarioTo(DataFitReport report);
	
	
}
