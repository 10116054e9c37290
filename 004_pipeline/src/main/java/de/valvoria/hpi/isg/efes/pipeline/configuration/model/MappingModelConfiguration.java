/*
 * Data-fit configuration without settings whose createDataFitModel returns a fresh
 * MappingInspector on every call.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.mapping.MappingInspector;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MappingModelConfiguration extends DataFitModelConfiguration {

	@Override
	public DataFitModel createDataFitModel() {
		return new MappingInspector();
	}
}
