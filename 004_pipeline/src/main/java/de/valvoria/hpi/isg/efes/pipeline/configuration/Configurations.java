/*
 * Produces pipeline configurations in two ways: by loading one from a file, which delegates
 * entirely to Configuration.load, or by assembling an example in code. The example registers three
 * data fit model configurations: structure fit, value fit and mapping. The value fit configuration
 * lists nine metrics by canonical class name and uses a sequential conclusion model. The effort
 * side is a task list model with the high quality profile and three submodels: transform, repair
 * and simple mapping. It also has a list of estimation functions, each pairing a task name with
 * the unit "min" and an expression over task variables.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration;

import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.AverageStringLengthMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.CharacterHistogramMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ConstancyMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ExponentialHistogramMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.FillStatusMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.MeanValueMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.RangeOverlapMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.TextPatternMetric;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.TopKValuesMetric;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.Configuration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.DataFitModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.MappingModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.RepairModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.SequentialConclusionModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.SimpleMappingModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.StructureFitModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.TaskListModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.TaskListModelConfiguration.EstimationFunction;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.TaskListSubmodelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.TransformModelConfiguration;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.ValueFitModelConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configurations {

    /**
     * Loads a {@link Configuration} from a file.
     * @param file is the file holding the configuration
     * @return the {@link Configuration}
     * @see Configuration#load(File) 
     */
    public static Configuration loadConfiguration(File file) {
        // No checks are made here; the behavior on a missing or malformed file is that of
        // Configuration.load.
        return Configuration.load(file);
    }
    
    /**
     * Create an example {@link Configuration}.
     * @return the {@link Configuration}
     */
    public static Configuration createExampleConfiguration() {
        // Starts empty and is filled with the data fit models first, then the effort model, before
        // it is returned.
        Configuration configuration = new Configuration();
        
        
        // Set up the structure fit model configuration.
        StructureFitModelConfiguration sfmc = new StructureFitModelConfiguration();
        
        // Create a value fit model configuration with all the metrics.
        ValueFitModelConfiguration vfmc = new ValueFitModelConfiguration();
        // Metrics are stored as canonical class name strings rather than metric instances.
        List<String> metricNames = new ArrayList<>();
        metricNames.add(FillStatusMetric.class.getCanonicalName());
        metricNames.add(AverageStringLengthMetric.class.getCanonicalName());
        metricNames.add(CharacterHistogramMetric.class.getCanonicalName());
        metricNames.add(ConstancyMetric.class.getCanonicalName());
        metricNames.add(ExponentialHistogramMetric.class.getCanonicalName());
        metricNames.add(MeanValueMetric.class.getCanonicalName());
        metricNames.add(RangeOverlapMetric.class.getCanonicalName());
        metricNames.add(TextPatternMetric.class.getCanonicalName());
        metricNames.add(TopKValuesMetric.class.getCanonicalName());
        vfmc.setMetricClassNames(metricNames);
        SequentialConclusionModelConfiguration conclusionModel = new SequentialConclusionModelConfiguration();
        // The conclusion model is attached only to the value fit configuration; the structure and
        // mapping configurations keep their defaults.
        vfmc.setConclusionModel(conclusionModel);
        
        // Create a mapping model.
        MappingModelConfiguration mmc = new MappingModelConfiguration();
        
        // Configure the data fit models to use.
        configuration.setDataFitModelConfigurations(Arrays.asList(new DataFitModelConfiguration[]{sfmc, vfmc, mmc}));

        
        // Set up the effort model.
        TaskListModelConfiguration tlmc = new TaskListModelConfiguration();
        
        // Use a high quality profile.
        tlmc.setProfile(TaskListModel.Profile.HIGH_QUALITY);
        
        // Set up the sub models.
        List<TaskListSubmodelConfiguration> submodelConfigurations = new ArrayList<>();
        // Submodels are collected in this order (transform, repair, simple mapping) before being
        // set on the task list configuration.
        submodelConfigurations.add(new TransformModelConfiguration());
        submodelConfigurations.add(new RepairModelConfiguration());
        submodelConfigurations.add(new SimpleMappingModelConfiguration());
        tlmc.setSubmodels(submodelConfigurations);
        
        // Set up the estimation functions.
        List<EstimationFunction> estimationFunctions = new ArrayList<TaskListModelConfiguration.EstimationFunction>();
        // Each expression is wrapped in ${...}. Here the cost is three minutes per repetition, so
        // 4 repetitions give 12 minutes.
        estimationFunctions.add(new EstimationFunction("Aggregate Values", "min", "${3*repetitions}"));
        // The ternary picks a formula by complexity. At complexity 2 the cost is 10*2 = 20
        // minutes. At complexity 3 with 40 values it switches to 0.5*40 = 20 minutes.
        estimationFunctions.add(new EstimationFunction("Convert values", "min", "${(complexity < 3) ? (10*complexity) : (0.5*values)}"));
        // Scales with distinct values only: 100 distinct values give 0.2*100 = 20 minutes.
        estimationFunctions.add(new EstimationFunction("Generalize values", "min", "${0.2*distinctvalues}"));
        // Both factors multiply: 50 values at complexity 2 give 0.2*50*2 = 20 minutes.
        estimationFunctions.add(new EstimationFunction("Refine values", "min", "${0.2*values*complexity}"));
        estimationFunctions.add(new EstimationFunction("Drop values", "min", "${0.25*values}"));
        estimationFunctions.add(new EstimationFunction("Add values", "min", "${2*values}"));
        estimationFunctions.add(new EstimationFunction("Add Missing Unique Values", "min", "${2*repetitions}"));
        // A constant expression gives the same 15 minutes regardless of how many values or tuples
        // are affected.
        estimationFunctions.add(new EstimationFunction("Create Tuples For Detached Values", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Keep Any Value", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Delete Tuples With Missing Value", "min", "${5}"));
        // Evaluates to zero, so this task adds no minutes to an estimate.
        estimationFunctions.add(new EstimationFunction("Delete Detached Values", "min", "${0}"));
        estimationFunctions.add(new EstimationFunction("Keep Any Value", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Add Missing Tuples", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Aggregate Tuples", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Delete Dangling IND Values", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Delete Dangling Tuples", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Unlink all but one tuple", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Add missing IND values", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Add missing tuples", "min", "${15}"));
        estimationFunctions.add(new EstimationFunction("Aggregate tuples", "min", "${15}"));
        // Sums weighted counts: 2 fks, 1 pk, 3 meta and 2 tables give 10+5+9+4 = 28 minutes.
        estimationFunctions.add(new EstimationFunction("Write mapping", "min", "${(5*fks)+(5*pk)+(3*meta)+(2*tables)}"));
        // The whole list is set at once; the functions are built above in the same order they are
        // added.
        tlmc.setEstimationFunctions(estimationFunctions);
        
        // Configure the effort model to use.
        configuration.setEffortModelConfiguration(tlmc);
        
        return configuration;
    }

}
