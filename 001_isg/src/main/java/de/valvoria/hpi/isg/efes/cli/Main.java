/*
 * Command-line entry point that parses options, builds an integration scenario from ++Spicy
 * configuration files and optional table mapping files, and can replace empty source mappings with
 * identity mappings. It then runs an efes pipeline for the requested unit and prints the data fit
 * report and the effort estimate. Parameters must parse successfully before anything else runs;
 * with no arguments or a parse error, the program exits with status 1 before reading any file. The
 * pipeline comes from a given configuration file or from an example configuration.
 */
package de.valvoria.hpi.isg.efes.cli;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.effort.EffortEstimate;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.scenario.adapter.SpicyConfigurationScenarioBuilder;
import de.valvoria.hpi.isg.efes.pipeline.Pipeline;
import de.valvoria.hpi.isg.efes.pipeline.configuration.Configurations;
import de.valvoria.hpi.isg.efes.pipeline.configuration.model.Configuration;
import de.valvoria.hpi.isg.efes.spicy.SpicyConfiguration;
import de.valvoria.hpi.isg.efes.spicy.SpicyParser;
import de.valvoria.hpi.isg.efes.spicy.extensions.TableMappingConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class Main {

	private static Logger logger = LogManager.getLogger("efes-cli");

	/**
	 * The scenario is built before the pipeline is created. Exceptions from reading or parsing
	 * input files propagate out of main and end the run.
	 */
	public static void main(String[] args) throws FileNotFoundException, SAXException, IOException, SQLException {
		Parameters parameters = new Parameters(args);
		
		// One check covers both cases: the usage printout for no arguments and a failed parse,
		// because in either case commandLine stays null.
		if (! parameters.isReady()) {
			System.exit(1);
		}
		
		IntegrationScenario integrationScenario = createIntegrationScenario(parameters);
		Pipeline pipeline = createPipeline(parameters);
		runPipeline(parameters, integrationScenario, pipeline);
	}

	private static IntegrationScenario createIntegrationScenario(Parameters parameters)
			throws SAXException, IOException, FileNotFoundException, SQLException {
		SpicyParser spicyParser = new SpicyParser();
		String[] spicyFilePaths = parameters.getSpicyFiles();
		SpicyConfigurationScenarioBuilder scenarioBuilder = new SpicyConfigurationScenarioBuilder();
		// Each path is opened with FileInputStream, so a missing file throws FileNotFoundException
		// and stops the run before any pipeline work.
		for (String spicyFilePath : spicyFilePaths) { 
			SpicyConfiguration spicyConfiguration = spicyParser.parse(new FileInputStream(spicyFilePath));
			scenarioBuilder.add(spicyConfiguration);
		}
		
		// Without -t this gives an empty array, and the loop adds nothing.
		String[] tableMappingFilePaths = parameters.getTableMappingFiles();
		for (String tableMappingFilePath : tableMappingFilePaths) {
			TableMappingConfiguration tableMappingConfiguration = TableMappingConfiguration.load(new File(tableMappingFilePath)); 
			scenarioBuilder.add(tableMappingConfiguration);
		}
		
		final IntegrationScenario integrationScenario = scenarioBuilder.build();

		// Only source data sets whose current mapping has no node correspondences get an identity
		// mapping. Sources that already have correspondences keep their mapping, and a warning is
		// logged.
		if (parameters.createIdentityMapping()) {
			DataSet targetDataSet = integrationScenario.getTargetDataSet();
			for (DataSet sourceDataSet : integrationScenario.getSourceDataSets()) {
				BasicNodeMapping oldMapping = integrationScenario.getMappings().get(sourceDataSet);
				if (!oldMapping.getNodeCorrespondences().isEmpty()) {
					logger.warn("Not creating an identity mapping for because there are already correspondences.");
					continue;
				}
				BasicNodeMapping mapping = BasicNodeMapping.createIdentityMapping(sourceDataSet, targetDataSet);
				integrationScenario.setMapping(sourceDataSet, mapping);
			}			
		}
		
		return integrationScenario;
	}

	private static Pipeline createPipeline(Parameters parameters) {
		Configuration configuration;
		// The configuration file is used only when -p was given. Otherwise a built-in example
		// configuration drives the pipeline.
		if (parameters.hasPipelineConfiguration()) {
			File configFile = new File(parameters.getPipelineConfiguration());
			configuration = Configurations.loadConfiguration(configFile);
		} else {
			configuration = Configurations.createExampleConfiguration();
		}
		
		return configuration.createPipeline();
	}

	private static void runPipeline(Parameters parameters, IntegrationScenario integrationScenario, Pipeline pipeline) {
		String unit = parameters.getUnit();
		PrintStream output = System.out;
		if (parameters.hasOutputFile()) {
			String filePath = parameters.getOutputFile();
			// PrintStream(String) throws if the file cannot be opened or created. In that case
			// output stays System.out, so results are still printed.
			try {
				output = new PrintStream(filePath);
			} catch (Exception e) {
				logger.catching(e);
				logger.error("Cannot write to '{}', using standard out instead.", filePath);
			}
		}

		// The data fit report and the effort estimate are read only after process has run on the
		// scenario for this unit.
		pipeline.process(integrationScenario, unit);
		DataFitReport dataFitReport = pipeline.getDataFitReport();
		dataFitReport.print(output);
		
		// The estimate is printed twice, first in readable form and then as CSV, with blank lines
		// between the blocks.
		EffortEstimate estimate = pipeline.getEffortEstimate();
		output.println();
		estimate.print(output);
		output.println();
		estimate.printCsv(output);
		output.println();
		
		// Only a file stream opened here is closed. Closing System.out would shut standard output
		// for the rest of the process.
		if (output != System.out) {
			output.close();
		}
	}


	/**
	 * Wraps Commons CLI. The constructor defines the options, then either prints usage or parses.
	 * Every getter reads commandLine, so callers must check isReady first, because commandLine is
	 * null otherwise.
	 */
	private static class Parameters {

		private Options options;

		private CommandLine commandLine;

		/**
		 * A null or empty argument array only prints usage, which leaves the instance not ready.
		 */
		public Parameters(String[] args) {
			initialize();
			if (args == null || args.length == 0) {
				printUsage();
			} else {
				parse(args);
			}
		}

		private void printUsage() {
			HelpFormatter helpFormatter = new HelpFormatter();
			helpFormatter.printHelp("efes <options...>", options);
		}

		/**
		 * OptionBuilder keeps its settings in static state that create consumes and resets. Each
		 * option's calls must therefore end with create before the next option's calls begin.
		 */
		private void initialize() {
			options = new Options();

			OptionBuilder.withArgName("spicy files");
			OptionBuilder.withLongOpt("spicy");
			OptionBuilder.hasArg();
			// Marking -s and -u as required makes parse throw ParseException when either one is
			// missing.
			OptionBuilder.isRequired();
			OptionBuilder.withDescription("a semicolon-separated list of ++Spicy configuration files that describes the integration scenario");
			Option spicy = OptionBuilder.create("s");
			options.addOption(spicy);

			OptionBuilder.withArgName("table mapping");
			OptionBuilder.withLongOpt("table");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("a semicolon-separated list of table mapping files (optional)");
			Option tableMapping = OptionBuilder.create("t");
			options.addOption(tableMapping);
			
			OptionBuilder.withArgName("identity mapping");
			OptionBuilder.withLongOpt("identity-mapping");
			OptionBuilder.withDescription("instead of the provided mapping generate an identity mapping");
			// This option has only a long name and takes no argument, so it is queried by
			// "identity-mapping".
			Option identityMapping = OptionBuilder.create();
			options.addOption(identityMapping);
			
			OptionBuilder.withArgName("unit");
			OptionBuilder.withLongOpt("unit");
			OptionBuilder.hasArg();
			OptionBuilder.isRequired();
			OptionBuilder.withDescription("the unit to be estimated");
			Option unit = OptionBuilder.create("u");
			options.addOption(unit);
			
			OptionBuilder.withArgName("configuration file");
			OptionBuilder.withLongOpt("pipeline");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("a configuraton file for the efes pipeline (optional)");
			Option configuration = OptionBuilder.create("p");
			options.addOption(configuration);
			
			OptionBuilder.withArgName("output file");
			OptionBuilder.withLongOpt("output");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("output file to write the results to (optional)");
			Option output = OptionBuilder.create("o");
			options.addOption(output);

			// Two values split at the value separator ('=' by default), so "-D key=value" gives one
			// key/value pair.
			OptionBuilder.withArgName("property=value");
			OptionBuilder.hasArgs(2);
			OptionBuilder.withValueSeparator();
			OptionBuilder.withDescription("Java system properties");
			Option property = OptionBuilder.create("D");
			options.addOption(property);			
		}

		private void parse(String[] args) {
			CommandLineParser parser = new BasicParser();
			try {
				commandLine = parser.parse(options, args);
			} catch (ParseException exp) {
				// Both messages go to standard out. commandLine stays null, so isReady returns
				// false and main exits.
				System.out.println("Could not start efes: " + exp.getMessage());
				System.out.println("Run efes without parameters for usage.");
				return;
			}
			
			// Each -D pair becomes a system property; for example "-D a=b" sets property a to b.
			// This happens before the scenario or pipeline is built, so code run later sees the
			// values.
			Properties javaProperties = commandLine.getOptionProperties("D");
			for (Map.Entry<Object, Object> entry : javaProperties.entrySet()) {
				System.setProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}

		public boolean isReady() {
			return commandLine != null;
		}

		/**
		 * Splits on ';', so "a.xml;b.xml" gives two paths. String.split drops trailing empty
		 * entries, so "a.xml;" gives one path.
		 */
		public String[] getSpicyFiles() {
			String optionValue = commandLine.getOptionValue("s");
			if (optionValue == null){
				return new String[0];
			}
			return optionValue.split(";");
		}
		
		public String[] getTableMappingFiles() {
			String optionValue = commandLine.getOptionValue("t");
			if (optionValue == null){
				return new String[0];
			}
			return optionValue.split(";");
		}
		
		public boolean hasPipelineConfiguration() {
			return commandLine.hasOption("p");
		}

		public String getPipelineConfiguration() {
			return commandLine.getOptionValue("p"); 
		}

		/**
		 * Because -u is required, this is non-null after a successful parse.
		 */
		public String getUnit() {
			return commandLine.getOptionValue("u");
		}
		
		public boolean createIdentityMapping() {
			return commandLine.hasOption("identity-mapping");
		}

		public boolean hasOutputFile() {
			return commandLine.hasOption("o");
		}
		
		public String getOutputFile() {
			return commandLine.getOptionValue("o");
		}
	}

}
