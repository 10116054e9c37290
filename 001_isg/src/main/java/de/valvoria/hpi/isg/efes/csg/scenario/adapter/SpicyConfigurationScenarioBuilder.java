/*
 * Collects Spicy configurations and optional table-mapping configurations, then turns them into an
 * integration scenario in build(). For each Spicy configuration, its source, and on the first one
 * its target, become relational data sets opened from a database URI and credentials. Each source
 * gets a node mapping whose correspondences come from resolving relational paths to column nodes.
 * Table mappings are applied afterwards and add extra correspondences between atomic nodes looked
 * up by name. All add calls must happen before build, which needs at least one Spicy
 * configuration.
 */
package de.valvoria.hpi.isg.efes.csg.scenario.adapter;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;
import de.valvoria.hpi.isg.efes.csg.mapping.NodeCorrespondence;
import de.valvoria.hpi.isg.efes.csg.nodes.Node;
import de.valvoria.hpi.isg.efes.csg.scenario.DataSet;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.efes.spicy.SpicyConfiguration;
import de.valvoria.hpi.isg.efes.spicy.extensions.TableMappingConfiguration;
import de.valvoria.hpi.isg.utils.db.Database;
import de.valvoria.hpi.isg.utils.settings.DatabaseSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a {@link SpicyConfiguration} into a {@link IntegrationScenario} with the appropriate {@link BasicNodeMapping}s.
 */
public class SpicyConfigurationScenarioBuilder {

    private static final Logger logger = LogManager.getLogger(SpicyConfigurationScenarioBuilder.class.getSimpleName());

    /**
     * Kept in insertion order; the first entry fixes the scenario's target data set during build.
     */
    private List<SpicyConfiguration> spicyConfigurations = new ArrayList<>();

    /**
     * Processed only after every Spicy configuration, because their lookups search the source data
     * sets those configurations registered.
     */
    private List<TableMappingConfiguration> tableMappingConfigurations = new ArrayList<>();

    /**
     * Null is rejected here, so the loop in build never meets a null configuration.
     */
    public void add(SpicyConfiguration spicyConfiguration) {
        if (spicyConfiguration == null) {
            throw new IllegalArgumentException();
        }
        spicyConfigurations.add(spicyConfiguration);
    }

    public void add(TableMappingConfiguration tableMappingConfiguration) {
        tableMappingConfigurations.add(tableMappingConfiguration);
    }

    /**
     * Throws IllegalStateException when no Spicy configuration was added, or when two
     * configurations name unequal targets; throws IllegalArgumentException when a table mapping
     * names a node that no data set holds.
     */
    public IntegrationScenario build() throws SQLException {
        if (spicyConfigurations.isEmpty()) {
            throw new IllegalStateException();
        }

        // These stay null only until the first loop pass; the empty check above guarantees that
        // pass runs, so result is non-null afterwards.
        DataSet targetDataSet = null;
        SpicyConfiguration.RelationalDataset target = null;
        IntegrationScenario result = null;

        for (SpicyConfiguration spicyConfiguration : spicyConfigurations) {
            // Get or create the target data set.
            SpicyConfiguration.RelationalDataset newTarget = spicyConfiguration.getTarget();
            // True only on the first pass, so the target data set is created once and shared by
            // every mapping; later targets are only compared through RelationalDataset.equals.
            if (result == null) {
                targetDataSet = createDataSet(newTarget);
                result = new IntegrationScenario(targetDataSet);
                target = newTarget;
            } else if (!target.equals(newTarget)){
                throw new IllegalStateException("Spicy configurations have different targets.");
            }

            // Create data sets for the source.
            DataSet sourceDataSet = createDataSet(spicyConfiguration.getSource());

            // Create the mapping between the two data sets.
            BasicNodeMapping mapping = createMapping(sourceDataSet, targetDataSet, spicyConfiguration.getCorrespondences());

            // Register source and mapping within the integration scenario.
            result.addSource(sourceDataSet, mapping);
        }

        // Load additional table mappings.
        for (TableMappingConfiguration tableMappingConfiguration : tableMappingConfigurations) {
            // Each table mapping pairs a source atomic node name with a target atomic node name.
            for (TableMappingConfiguration.TableMapping tableMapping : tableMappingConfiguration.getTableMappings()) {
                // Find the source table and node.
                String sourceNodeName = tableMapping.getSource();
                DataSet source = null;
                Node sourceNode = null;
                // The first source data set whose atomic nodes contain the name is used, so when
                // two sources share a name the earlier registered one receives the correspondence.
                for (DataSet dataSet : result.getSourceDataSets()) {
                    BasicSchemaGraph schema = dataSet.getSchema();
                    if (schema.getAtomicNodes().containsKey(sourceNodeName)) {
                        source = dataSet;
                        sourceNode = schema.getAtomicNodes().get(sourceNodeName);
                        break;
                    }
                }
                if (source == null) {
                    throw new IllegalArgumentException(
                            String.format("Could not find the node '%s' in the source data set.", tableMapping.getSource())
                    );
                }

                // Find the target node.
                BasicSchemaGraph targetSchema = targetDataSet.getSchema();
                // The map lookup yields null for an unknown name, which the check below turns into
                // an exception.
                Node targetNode = targetSchema.getAtomicNodes().get(tableMapping.getTarget());
                if (targetNode == null) {
                    throw new IllegalArgumentException(
                            String.format("Could not find the node '%s' in the target data set.", tableMapping.getTarget())
                    );
                }

                // Create the correspondence and add it to the mapping.
                BasicNodeMapping mapping = result.getMappings().get(source);
                // The correspondence goes into the mapping built in the first loop, so table
                // mappings extend the Spicy correspondences rather than replace them.
                mapping.addCorrespondence(new NodeCorrespondence(sourceNode, targetNode));
            }
        }

        return result;
    }

    /**
     * Opens a new Database for every call, so each source, and the target once, gets its own
     * connection settings built from its URI, login and password.
     */
    private DataSet createDataSet(SpicyConfiguration.RelationalDataset spicyDataSet) throws SQLException {
        // Load the database.
        String dbUri = spicyDataSet.getDbUri();
        DatabaseSettings settings = DatabaseSettings.from(dbUri, spicyDataSet.getDbLogin(), spicyDataSet.getDbPassword());
        Database<?> db = Database.newInstance(settings.toProperties());

        // Create an EFES data set.
        return new DataSet(null, DataSet.Type.RELATIONAL, db);
    }

    private BasicNodeMapping createMapping(DataSet source, DataSet target,
                                           List<SpicyConfiguration.Correspondence> correspondences) {
        BasicNodeMapping result = new BasicNodeMapping(source);
        for (SpicyConfiguration.Correspondence spicyCorrespondence : correspondences) {
            // Only the first source path is used below; additional paths are dropped after this
            // warning. An empty path list makes get(0) throw.
            if (spicyCorrespondence.getSourcePaths().size() > 1) {
                logger.warn("Cannot handle all correspondences (yet) in {}", spicyCorrespondence.getSourcePaths());
            }

            // Find source node.
            String rawSourcePath = spicyCorrespondence.getSourcePaths().get(0);
            Node sourceNode = findNodeForPath(source, rawSourcePath);

            // Find target node.
            String rawTargetPath = spicyCorrespondence.getTargetPath();
            Node targetNode = findNodeForPath(target, rawTargetPath);

            NodeCorrespondence correspondence = new NodeCorrespondence(sourceNode, targetNode);
            result.addCorrespondence(correspondence);
        }

        return result;
    }

    /**
     * Parses the raw path into table and attribute, builds the column node name the schema
     * converter uses for that pair, and looks that name up in the data set's schema.
     */
    private Node findNodeForPath(DataSet dataSet, String rawPath) {
        // Parse the path.
        SpicyConfiguration.RelationalPath sourcePath = SpicyConfiguration.resolveRelationalPath(rawPath);

        // Translate the parsed path into an coherent schema path.
        String nodeName = RelationalSchemaToCSGConverter.createColumnNodeName(
                dataSet.getSchema(),
                sourcePath.getTable(),
                sourcePath.getAttribute()
        );

        // Get the node with the path.
        return dataSet.getSchema().getNode(nodeName);
    }
}
