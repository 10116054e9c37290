/*
 * Configures a ValueCharacteristicsInspector from a list of metric class names and a nested
 * conclusion model configuration. createDataFitModel loads each named class by reflection and
 * registers an instance of it. It then attaches the conclusion model built from the nested
 * configuration.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.datafit.values.metrics.ValueFitMetric;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@XmlRootElement
public class ValueFitModelConfiguration extends DataFitModelConfiguration {

	private static Logger logger = LogManager.getLogger(ValueFitModelConfiguration.class.getSimpleName());

	/**
	 * Unannotated, so it maps to a conclusionModel element. Its concrete type comes from the
	 * subclasses bound in Configuration.
	 */
	private ConclusionModelConfiguration conclusionModel;

	public ConclusionModelConfiguration getConclusionModel() {
		return this.conclusionModel;
	}

	public void setConclusionModel(ConclusionModelConfiguration conclusionModel) {
		this.conclusionModel = conclusionModel;
	}

	private List<String> metricClassNames;

	@XmlElementWrapper(name = "metricClassNames")
	@XmlElement(name = "metricClassName")
	public List<String> getMetricClassNames() {
		return metricClassNames;
	}

	public void setMetricClassNames(List<String> metricClassNames) {
		this.metricClassNames = metricClassNames;
	}

	@Override
	public DataFitModel createDataFitModel() {
		// The inspector is returned open, so the caller owns it from here on.
		@SuppressWarnings("resource")
		ValueCharacteristicsInspector model = new ValueCharacteristicsInspector();

		// Load the metric classes.
		for (String metricClassName : metricClassNames) {
			// Trimming drops whitespace around the name, such as line breaks and indentation from
			// the XML text, which Class.forName would reject.
			metricClassName = metricClassName.trim();
			try {
				@SuppressWarnings("unchecked")
				Class<? extends ValueFitMetric> metricClass = (Class<? extends ValueFitMetric>) Class
						.forName(metricClassName);
				// Each metric class needs a public no-argument constructor.
				Constructor<? extends ValueFitMetric> constructor = metricClass.getConstructor();
				ValueFitMetric metric = constructor.newInstance();
				model.register(metric);
			} catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | SecurityException
					| InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				// A name that cannot be loaded or instantiated, including a class that is not a
				// ValueFitMetric, is logged and skipped. The inspector is then built with the
				// remaining metrics.
				logger.catching(e);
				logger.error("Could not load metric for class \"{}\".", metricClassName);
			}
		}

		// Set up the conclusion model.
		model.setConclusionModel(this.conclusionModel.build());

		return model;
	}
}
