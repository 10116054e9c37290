/*
 * Holds the pipeline setup as a JAXB-bound XML document: a list of data-fit model configurations
 * plus one effort model configuration. load reads such a file into this object and save writes it
 * back. createPipeline then turns each stored configuration into its live model and places them
 * all in a new Pipeline. main writes the example configuration to a file, giving a template to
 * edit.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitModel;
import de.valvoria.hpi.isg.efes.csg.effort.EffortModel;
import de.valvoria.hpi.isg.efes.pipeline.Pipeline;
import de.valvoria.hpi.isg.efes.pipeline.configuration.Configurations;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Configuration {

	/**
	 * Classes handed to every JAXBContext here. The concrete subclasses must be listed so that
	 * values held under abstract-typed properties can be written and read back by their actual
	 * type.
	 */
	private static final Class<?>[] boundClasses = new Class<?>[] { //
	Configuration.class, //
			StructureFitModelConfiguration.class, //
			ValueFitModelConfiguration.class, //
			MappingModelConfiguration.class, //
			TaskListModelConfiguration.class, //
			RepairModelConfiguration.class, //
			TransformModelConfiguration.class, //
			SimpleMappingModelConfiguration.class, //
			SequentialConclusionModelConfiguration.class, //
			SimpleEffortModelConfiguration.class, //
			SimpleComplexityModelConfiguration.class //
	};

	private List<DataFitModelConfiguration> dataFitModelConfigurations;
	private EffortModelConfiguration effortModelConfiguration;

	@XmlElement(name = "effortModel")
	public EffortModelConfiguration getEffortModelConfiguration() {
		return effortModelConfiguration;
	}

	public void setEffortModelConfiguration(EffortModelConfiguration effortModelConfiguration) {
		this.effortModelConfiguration = effortModelConfiguration;
	}

	@XmlElementWrapper(name = "dataFitModels")
	@XmlElement(name = "dataFitModel")
	public List<DataFitModelConfiguration> getDataFitModelConfigurations() {
		return dataFitModelConfigurations;
	}

	public void setDataFitModelConfigurations(List<DataFitModelConfiguration> dataFitModels) {
		this.dataFitModelConfigurations = dataFitModels;
	}

	/**
	 * Needs both properties set: a null list or a null effort configuration throws
	 * NullPointerException. Data-fit models are added in list order, then the effort model is set.
	 */
	public Pipeline createPipeline() {
		Pipeline pipeline = new Pipeline();

		for (DataFitModelConfiguration dataFitModelConfiguration : this.dataFitModelConfigurations) {
			DataFitModel dataFitModel = dataFitModelConfiguration.createDataFitModel();
			pipeline.addDataFitModel(dataFitModel);
		}

		EffortModel effortModel = this.effortModelConfiguration.createEffortModel();
		pipeline.setEffortModel(effortModel);

		return pipeline;
	}

	/**
	 * Builds a fresh JAXBContext on each call and rethrows any JAXBException unchecked.
	 */
	public void save(File file) {
		try {
			JAXBContext context = JAXBContext.newInstance(boundClasses);
			Marshaller marshaller = context.createMarshaller();

			// Format the XML Output.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			// Write the object as xml to the given file.
			marshaller.marshal(this, file);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same bound classes as save, so files it writes load back. A JAXBException, such as
	 * one from a malformed file, is rethrown unchecked.
	 */
	public static Configuration load(File file) {
		try {
			JAXBContext context = JAXBContext.newInstance(boundClasses);
			Unmarshaller unmarshaller = context.createUnmarshaller();

			return (Configuration) unmarshaller.unmarshal(file);
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes example-config.xml into the current working directory.
	 */
	public static void main(String[] args) throws JAXBException, URISyntaxException {
		Configuration configuration = Configurations.createExampleConfiguration();
		configuration.save(new File("example-config.xml"));
	}
}
