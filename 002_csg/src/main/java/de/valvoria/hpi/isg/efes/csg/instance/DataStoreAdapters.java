package de.valvoria.hpi.isg.efes.csg.instance;

import de.valvoria.hpi.isg.efes.csg.BasicSchemaGraph;
import de.valvoria.hpi.isg.utils.db.PostgresqlDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for creating {@link DataStoreAdapter}s.
 */
public class DataStoreAdapters {

    /**
     * Keys are exact runtime classes; lookup never walks superclasses or interfaces, so a subclass
     * of a registered store finds no factory.
     */
    private static final Map<Class<?>, DataStoreAdapter.Factory> registeredFactories = new HashMap<>();

    static {
        // Register the main data store adapters
        registerFactory(PostgresqlDatabase.class, new PostgresqlAdapter.Factory());
    }

    /**
     * Register a factory for a {@link DataStoreAdapter}.
     */
    public static void registerFactory(Class<?> dataStoreClass, DataStoreAdapter.Factory adapterFactory) {
        registeredFactories.put(dataStoreClass, adapterFactory);
    }


    /**
     * <p>Create a {@link DataStoreAdapter} matching the given {@code dataStore}.</p>
     * <p>There must be a registered {@link DataStoreAdapter.Factory} matching the {@code dataStore}'s class. Moreover,
     * the {@link DataStoreAdapter} must be able to handle {@code dataStore}.</p>
     * <p>The {@code schema} must be fixed for the lifetime of the created {@link DataStoreAdapter}. Otherwise, the
     * {@link DataStoreAdapter} might not have full access to the data store. If the providrd {@code schema} contains
     * nodes not reachable within the data provided in the {@code dataStore}, the results might contain errors.</p>
     *
     * @param schema    a {@link BasicSchemaGraph} for which the {@link DataStoreAdapter} should be able to handle data
     * @param dataStore the actual data store to wrap
     */
    public static DataStoreAdapter createFor(BasicSchemaGraph schema, Object dataStore) {
        Class<?> dataStoreClass = dataStore.getClass();
        // A null dataStore fails here with a NullPointerException before any factory lookup.
        DataStoreAdapter.Factory factory = registeredFactories.get(dataStoreClass);
        if (factory == null) {
            throw new IllegalArgumentException("No data store adapter factory registered for " + dataStoreClass);
        }

        DataStoreAdapter adapter = factory.createAdapter();
        // The data store is set before the schema graph, so an adapter may rely on its store being
        // present when the schema arrives.
        adapter.setDataStore(dataStore);
        adapter.setSchemaGraph(schema);
        return adapter;
    }


}
