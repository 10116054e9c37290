package de.valvoria.hpi.isg.efes.csg.scenario;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.efes.csg.instance.SchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.instance.VirtualSchemaGraphInstance;
import de.valvoria.hpi.isg.efes.csg.util.RelationalSchemaToCSGConverter;
import de.valvoria.hpi.isg.utils.db.Database;
import de.valvoria.hpi.isg.utils.db.metamodel.RelationalSchema;
import de.valvoria.hpi.isg.utils.db.metamodel.SchemaExtractor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Associates an {@link BasicSchemaGraph} to an actual data store. The schema may not be represented by a generic
 * {@link BasicSchemaGraph}, but by some specialized subclass.
 *
 */
public class DataSet {

    private static final Logger logger = LogManager.getLogger(DataSet.class.getSimpleName());

    /**
     * Denotes the type of the data set.
     */
    public enum Type {
        RELATIONAL
    }

    private BasicSchemaGraph schema;
    /**
     * Typed as Object because its handling depends on type; only Database is recognized by
     * loadSchemaFromDataStore.
     */
    private Object dataStore;
    private SchemaGraphInstance instance;
    private Type type;

    /**
     * Creates a new instance. At least one of schema and dataStore has to be non-null.
     *
     * @param schema may be <tt>null</tt>
     * @param type indicates the type of the {@link DataSet}; used to load the schema from the data store
     * @param dataStore may be <tt>null</tt>
     */
    public DataSet(BasicSchemaGraph schema, Type type, Object dataStore) {
        // With both null there would be no way to obtain a schema.
        if (schema == null && dataStore == null) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.schema = schema;
        this.dataStore = dataStore;
    }

    public BasicSchemaGraph getSchema() {
        // Loaded lazily on first access; a failed load is wrapped unchecked and nothing is cached,
        // so the next call retries.
        if (this.schema == null) {
            try {
                loadSchemaFromDataStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return this.schema;
    }

    public SchemaGraphInstance getInstance() {
        if (this.instance == null) {
            // getSchema() loads the schema first if it was never loaded.
            VirtualSchemaGraphInstance instance = new VirtualSchemaGraphInstance(this.getSchema());
            if (this.dataStore != null && instance.acquireDataStoreAdapter(this.dataStore)) {
                this.instance = instance;
            } else {
                // Nothing is cached on failure, so each later call retries and returns null until
                // association succeeds.
                logger.debug("Could not associate inspected schema graph to a data set.");
            }
        }
        return this.instance;
    }

    public Object getDataStore() {
        return this.dataStore;
    }

    public Type getType() {
        return this.type;
    }

    public void loadSchemaFromDataStore() throws Exception {
        if (this.type == Type.RELATIONAL && this.dataStore instanceof Database) {
            Database<?> db = (Database<?>) this.dataStore;
            SchemaExtractor<?> schemaExtractor = db.getSchemaExtractor();
            // A null argument is passed to the extractor; its meaning is defined by
            // SchemaExtractor.
            RelationalSchema relationalSchema = schemaExtractor.extractSchema(null);
            RelationalSchemaToCSGConverter converter = new RelationalSchemaToCSGConverter();
            this.schema = converter.convert(relationalSchema);
        } else {
            // Only relational data sets backed by a Database can supply a schema; any other
            // combination fails here.
            throw new IllegalStateException("Do not know how to load schema from data store: " + this.dataStore);
        }

    }

    @Override
    public String toString() {
        // Shows the schema field as it is, without triggering a lazy load.
        return "DataSet [type=" + this.type + ", schema=" + this.schema + ", dataStore=" + this.dataStore + "]";
    }


}
