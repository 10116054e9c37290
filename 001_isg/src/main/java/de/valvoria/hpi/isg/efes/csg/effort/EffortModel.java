package de.valvoria.hpi.isg.efes.csg.effort;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

/**
 * An effort model can e.g. be based on simple tables, a model, or machine learning.
 * 
 *
 */
public interface EffortModel {

	/**
	 * Supplies the scenario the estimate is made for. TaskListModel forwards it to every
	 * registered submodel, including those registered later.
	 */
	void setIntegrationScenario(IntegrationScenario integrationScenario);

	/**
	 * Takes a data-fit report and transforms it to a model-specific effort estimation.
	 * 
	 * @param dataFitReport
	 *            a data-fit report that summarizes the quality of data-fit between two databases
	 * @param effortUnit
	 *            the unit of the effort, such as "h" or "min"
	 * @return an object that yields the evaluation result
	 */
	EffortEstimate evaluate(DataFitReport dataFitReport, String effortUnit);

}
