/*
 * Holds six tuning values for a SequentialConclusionModel and copies them all into a new model on
 * build. Each value is exposed as an XML attribute under its own name. Values missing from the XML
 * keep the field defaults, because JAXB only calls a setter for an attribute it finds.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.ConclusionModel;
import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.SequentialConclusionModel;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SequentialConclusionModelConfiguration extends ConclusionModelConfiguration {

	/**
	 * Defaults. For example, an element with only mediumComplexity="0.4" builds a model with 0.4,
	 * 0.8, 0.9, 0.3, 0.7 and 5 for the six values in declared order.
	 */
	private double mediumComplexityBoundary = 0.5;
	private double lowComplexityBoundary = 0.8;
	private double noComplexityBoundary = 0.9;
	private double criticalFillStatusDiff = 0.3;
	private double minDomainConstancy = 0.7;
	private int minDomainEvidence = 5;

	/**
	 * Returns a new model on each call, and later setter calls do not reach models already built.
	 */
	@Override
	public ConclusionModel build() {
		SequentialConclusionModel conclusionModel = new SequentialConclusionModel();
		conclusionModel.setCriticalFillStatusDiff(this.criticalFillStatusDiff);
		conclusionModel.setNoComplexityBoundary(this.noComplexityBoundary);
		conclusionModel.setLowComplexityBoundary(this.lowComplexityBoundary);
		conclusionModel.setMediumComplexityBoundary(this.mediumComplexityBoundary);
		conclusionModel.setMinDomainConstancy(this.minDomainConstancy);
		conclusionModel.setMinDomainEvidence(this.minDomainEvidence);

		return conclusionModel;
	}

	@XmlAttribute(name = "mediumComplexity")
	public double getMediumComplexityBoundary() {
		return mediumComplexityBoundary;
	}

	public void setMediumComplexityBoundary(double mediumComplexityBoundary) {
		this.mediumComplexityBoundary = mediumComplexityBoundary;
	}

	@XmlAttribute(name = "lowComplexity")
	public double getLowComplexityBoundary() {
		return lowComplexityBoundary;
	}

	public void setLowComplexityBoundary(double lowComplexityBoundary) {
		this.lowComplexityBoundary = lowComplexityBoundary;
	}

	@XmlAttribute(name = "noComplexity")
	public double getNoComplexityBoundary() {
		return noComplexityBoundary;
	}

	public void setNoComplexityBoundary(double noComplexityBoundary) {
		this.noComplexityBoundary = noComplexityBoundary;
	}

	/**
	 * Stored as criticalFillStatusDiff but named maxFillStatusDifference in XML. The other
	 * attribute names in this class also differ from their property names.
	 */
	@XmlAttribute(name = "maxFillStatusDifference")
	public double getCriticalFillStatusDiff() {
		return criticalFillStatusDiff;
	}

	public void setCriticalFillStatusDiff(double criticalFillStatusDiff) {
		this.criticalFillStatusDiff = criticalFillStatusDiff;
	}

	@XmlAttribute(name = "minConstancyOfDomain")
	public double getMinDomainConstancy() {
		return minDomainConstancy;
	}

	public void setMinDomainConstancy(double minDomainConstancy) {
		this.minDomainConstancy = minDomainConstancy;
	}

	@XmlAttribute(name = "minTuplesForDomain")
	public int getMinDomainEvidence() {
		return minDomainEvidence;
	}

	public void setMinDomainEvidence(int minDomainEvidence) {
		this.minDomainEvidence = minDomainEvidence;
	}
}
