/*
 * Runs an integration scenario through a fixed sequence of steps. First, preprocess enriches each
 * source-to-target mapping with table and foreign key correspondences and marks metadata in the
 * target schema. Next, every registered data fit model is bound to the scenario and writes into
 * one fresh report. Finally, the effort model turns that report into an estimate in the requested
 * unit. The report and estimate are kept in fields, so the getters return the latest run and
 * rerunEffortModel can re-evaluate in another unit without repeating data fit. At least one data
 * fit model and an effort model must be registered before process is called.
 */
package de.valvoria.hpi.isg.efes.pipeline;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.effort.EffortEstimate;
import de.valvoria.hpi.isg.efes.csg.effort.EffortModel;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.ForeignKeyMatcher;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.mapping.TableNodeMatcher;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.util.MetaDataDetector;
import de.valvoria.hpi.isg.utils.util.MultiLevelIterator;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines an integration pipeline.
 */
public class Pipeline {

    private static Logger logger = LogManager.getLogger(Pipeline.class.getSimpleName());

    /**
     * Registration order is evaluation order, since runDataFitModels and configureModels iterate
     * this list as inserted.
     */
    private List<DataFitModel> dataFitModels = new ArrayList<>();
    private EffortModel effortModel;
    /**
     * Null until process has run; replaced by a new report on each process call.
     */
    private DataFitReport dataFitReport;
    /**
     * Null until the effort model has run; overwritten by each process or rerunEffortModel call.
     */
    private EffortEstimate effortEstimate;
    
    public void addDataFitModel(DataFitModel dataFitModel) {
        // contains compares by equals, so an equal model is logged and ignored instead of writing
        // its results into the same report twice.
        if (dataFitModels.contains(dataFitModel)) {
            logger.warn("Preventing from inserting {} a second time.", dataFitModel);
        } else {
            this.dataFitModels.add(dataFitModel);            
        }
    }
    
    public void setEffortModel(EffortModel effortModel) {
        this.effortModel = effortModel;
    }
    
    public void preprocess(IntegrationScenario integrationScenario) {

        DataSet targetDataSet = integrationScenario.getTargetDataSet();
        for (DataSet sourceDataSet : integrationScenario.getSourceDataSets()) {
            // Each source data set must have an entry in the mappings map, because
            // getNodeCorrespondences is called on the result directly.
            BasicNodeMapping mapping = integrationScenario.getMappings().get(sourceDataSet);

            // Check if table correspondences exist already.
            boolean hasTableCorrespondences = false;
            // The correspondences map holds collections as values; the multi-level iterator
            // flattens them into one sequence of single correspondences.
            Iterable<NodeCorrespondence> allCorrespondences = new MultiLevelIterator(mapping.getNodeCorrespondences().values()).wrapWithIterable();
            for (NodeCorrespondence correspondence : allCorrespondences) {
                // Either side being a simple identity node counts, and the OR-assignment keeps the
                // flag true once set; the loop does not stop early.
                hasTableCorrespondences |= correspondence.getSourceNode().isSimpleIdentityNode();
                hasTableCorrespondences |= correspondence.getTargetNode().isSimpleIdentityNode();
            }
            
            // The table matcher runs only when no such correspondence was found, so mappings that
            // already contain table correspondences are left to the foreign key step alone.
            if (!hasTableCorrespondences) {
                logger.info("Running table node matcher on {} and {}.", sourceDataSet, targetDataSet);
                TableNodeMatcher tableNodeMatcher = new TableNodeMatcher();
                tableNodeMatcher.enrich(sourceDataSet.getSchema(), mapping, targetDataSet.getSchema());
            } else {
                logger.info("Already found table node mapping for {}, so the table node matcher will not be run.", sourceDataSet);
            }

            // Runs for every source, after the table matcher, on the same mapping object.
            ForeignKeyMatcher fkMatcher = new ForeignKeyMatcher();
            fkMatcher.enrichComplex(sourceDataSet.getSchema(), targetDataSet.getSchema(), mapping);
        }

        // Mark the meta data columns in the target dataset.
        MetaDataDetector metaDataDetector = new MetaDataDetector(targetDataSet.getSchema());
        // Runs once, after all sources are processed, and only on the target schema.
        metaDataDetector.markMetaData();
    }

    public void process(IntegrationScenario integrationScenario, String estimationUnit) {
        // Checked before any preprocessing, so a misconfigured pipeline fails without touching the
        // scenario's mappings.
        if (dataFitModels.isEmpty() || effortModel == null) {
            throw new IllegalStateException("No data fit and/or effort model registered in the pipeline.");
        }
        logger.info("Processing scenario {}.", integrationScenario);

        // The order matters: the models are bound only after the mappings are enriched, and the
        // effort model reads the report that the data fit step has just filled.
        this.preprocess(integrationScenario);
        this.configureModels(integrationScenario);
        this.runDataFitModels();
        this.runEffortModel(estimationUnit);
    }

    public void rerunEffortModel(String estimationUnit) {
        // Needs a prior process call. The effort model keeps the scenario it was bound to then, so
        // only the unit changes.
        if (dataFitReport == null) {
            throw new IllegalStateException("No data fit report to rerun effort model on.");
        }
        this.runEffortModel(estimationUnit);
    }
    
    private void runEffortModel(String estimationUnit) {
        effortEstimate = effortModel.evaluate(dataFitReport, estimationUnit);        
     }

    private void runDataFitModels() {
        // A new report per run keeps results of an earlier scenario out of this one.
        dataFitReport = new DataFitReport();
        for (DataFitModel dataFitModel : dataFitModels) {
            logger.info("Running {}.", dataFitModel);
            dataFitModel.evaluateScenarioTo(dataFitReport);
        }
    }

    private void configureModels(IntegrationScenario integrationScenario) {
        for (DataFitModel dataFitModel : dataFitModels) {
            // All models are bound before any of them evaluates, so each one sees the same
            // scenario.
            dataFitModel.setIntegrationScenario(integrationScenario);
        }
        effortModel.setIntegrationScenario(integrationScenario);
    }

    public DataFitReport getDataFitReport() {
        return dataFitReport;
    }

    public EffortEstimate getEffortEstimate() {
        return effortEstimate;
    }
}
