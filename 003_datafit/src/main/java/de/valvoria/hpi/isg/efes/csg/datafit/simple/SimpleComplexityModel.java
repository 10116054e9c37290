/*
 * Summarises the size of an integration scenario. For the target and for each source data set it
 * counts three things among the schema's atomic nodes: tables (simple identity nodes), attributes
 * (simple value nodes) and meta-data attributes. It also counts correspondences whose target node
 * is not meta-data. setIntegrationScenario must be called before evaluateScenarioTo, which adds
 * one SimpleReportSection to the given report.
 */
package de.valvoria.hpi.isg.efes.csg.datafit.simple;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeMapping;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import java.util.List;

public class SimpleComplexityModel implements DataFitModel {

	private IntegrationScenario integrationScenario;

	@Override
	public void setIntegrationScenario(IntegrationScenario scenario) {
		this.integrationScenario = scenario;
	}

	@Override
	public void evaluateScenarioTo(DataFitReport report) {
		// A scenario must have been set beforehand; otherwise evaluation stops with an
		// IllegalStateException that carries no message.
		if (integrationScenario == null) {
			throw new IllegalStateException();
		}

		SimpleReportSection section = new SimpleReportSection();

		DataSet target = integrationScenario.getTargetDataSet();
		SimpleReportSection.DataSet targetReport = new SimpleReportSection.DataSet(target.getSchema().getName());
		countSchemaElements(target, targetReport);

		// The target's correspondence count is the sum over all sources, e.g. sources with 3 and 5
		// counted correspondences give the target 8.
		int numTargetCorrespondences = 0;
		for (DataSet source : integrationScenario.getSourceDataSets()) {
			SimpleReportSection.DataSet dataSetReport = new SimpleReportSection.DataSet(source.getSchema().getName());
			countSchemaElements(source, dataSetReport);

			int numSourceCorrespondences = 0;
			// Precondition: every source has an entry in the scenario's mappings, since the result
			// is used without a null check.
			NodeMapping mapping = integrationScenario.getMappings().get(source);
			for (List<NodeCorrespondence> correspondences : mapping.getNodeCorrespondences().values()) {
				for (NodeCorrespondence correspondence : correspondences) {
					// Correspondences into meta-data target nodes are left out of both the source
					// and the target count.
					if (!correspondence.getTargetNode().isMetaData()) {
						numSourceCorrespondences++;
						numTargetCorrespondences++;
					}
				}
			}

			dataSetReport.setNumCorrespondences(numSourceCorrespondences);
			section.addSourceDataSet(dataSetReport);
		}

		targetReport.setNumCorrespondences(numTargetCorrespondences);
		section.setTargetDataSet(targetReport);

		report.add(section);
	}

	/**
	 * A node counts as a table if it is a simple identity node, otherwise as an attribute if it is
	 * a simple value node. Meta-data is only checked for attributes, so numMetaDataAttributes
	 * never exceeds numAttributes. Nodes of any other kind count nowhere.
	 */
	private void countSchemaElements(DataSet source, SimpleReportSection.DataSet dataSetReport) {
		int numMetaDataAttributes = 0;
		int numAttributes = 0;
		int numTables = 0;

		for (Node node : source.getSchema().getAtomicNodes().values()) {
			if (node.isSimpleIdentityNode()) {
				numTables++;
			} else if (node.isSimpleValueNode()) {
				numAttributes++;
				if (node.isMetaData())
					numMetaDataAttributes++;
			}
		}

		dataSetReport.setNumTables(numTables);
		dataSetReport.setNumAttributes(numAttributes);
		dataSetReport.setNumMetaDataAttributes(numMetaDataAttributes);
	}
}
