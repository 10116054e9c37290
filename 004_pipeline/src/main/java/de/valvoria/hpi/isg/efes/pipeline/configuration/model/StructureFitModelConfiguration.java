/*
 * Data-fit configuration that creates a StructureFitInspector and passes it the single
 * useSourceData setting from the matching XML attribute.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.structure.StructureFitInspector;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StructureFitModelConfiguration extends DataFitModelConfiguration {

	/**
	 * True unless the XML attribute sets it otherwise. The value is copied into each inspector
	 * when it is created.
	 */
	private boolean useSourceData = true;

	@Override
	public DataFitModel createDataFitModel() {
		StructureFitInspector structureFitInspector = new StructureFitInspector();
		structureFitInspector.setUseSourceData(this.useSourceData);
		return structureFitInspector;
	}

	@XmlAttribute(name = "useSourceData")
	public boolean isUseSourceData() {
		return useSourceData;
	}

	public void setUseSourceData(boolean useSourceData) {
		this.useSourceData = useSourceData;
	}
}
