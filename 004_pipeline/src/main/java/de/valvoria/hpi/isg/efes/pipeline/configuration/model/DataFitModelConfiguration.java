/*
 * Base for configurations that each create one DataFitModel on demand.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;

public abstract class DataFitModelConfiguration {

	public abstract DataFitModel createDataFitModel();

}
