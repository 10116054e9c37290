/*
 * Data-fit configuration without settings whose createDataFitModel returns a fresh
 * SimpleComplexityModel on each call.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.simple.SimpleComplexityModel;

public class SimpleComplexityModelConfiguration extends DataFitModelConfiguration {

	@Override
	public DataFitModel createDataFitModel() {
		return new SimpleComplexityModel();
	}
}
