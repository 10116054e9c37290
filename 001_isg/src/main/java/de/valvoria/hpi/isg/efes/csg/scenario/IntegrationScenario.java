package de.valvoria.hpi.isg.efes.csg.scenario;

import de.valvoria.hpi.isg.efes.csg.mapping.BasicNodeMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an integration scenario, e.g., integration of data sets into a target. The scenario consists of a target
 * {@link DataSet} and an arbitrary number of source {@link DataSet}s plus their
 * {@link BasicNodeMapping}s to the target.
 *
 */
public class IntegrationScenario {

    /**
     * All source {@link DataSet}s of this instance.
     */
    private List<DataSet> sourceDataSets;

    /**
     * The {@link DataSet} that is the target of this instance.
     */
    private DataSet targetDataSet;

    /**
     * Maps all source data sets to their {@link BasicNodeMapping}s.
     */
    private Map<DataSet, BasicNodeMapping> mappings;


    /**
     * Creates a new instance with the given target {@link DataSet}.
     *
     * @param targetDataSet the target {@link DataSet}
     */
    public IntegrationScenario(DataSet targetDataSet) {
        // The target is not checked for null, unlike sources in addSource.
        this.targetDataSet = targetDataSet;
        this.sourceDataSets = new ArrayList<>();
        this.mappings = new HashMap<>();
    }

    /**
     * Adds a source to this instance.
     *
     * @param source must not be <tt>null</tt>
     * @param mapping must not be <tt>null</tt>
     * @throws IllegalArgumentException if any argument is <tt>null</tt> or if the <tt>source</tt> {@link DataSet} is already in the known set of
     *                                  sources
     */
    public void addSource(DataSet source, BasicNodeMapping mapping) {
        if (source == null || mapping == null) {
            throw new IllegalArgumentException();
        }
        // Uniqueness relies on DataSet equality, which is identity here since DataSet does not
        // override equals.
        if (this.sourceDataSets.contains(source)) {
            throw new IllegalArgumentException();
        }
        // The list keeps insertion order while the map gives lookup by source; both must be
        // updated together to stay consistent.
        this.sourceDataSets.add(source);
        this.mappings.put(source, mapping);
    }

    /**
     * Provides the {@link BasicNodeMapping}s for this instance. The keys represent the sources.
     *
     * @return a {@link Map} of all {@link BasicNodeMapping}s for this instance
     */
    public Map<DataSet, BasicNodeMapping> getMappings() {
        // Returns the live map, so callers can modify it and bypass the checks in addSource and
        // setMapping.
        return this.mappings;
    }

    /**
     * Provides the {@link DataSet} that is the target of this instance.
     *
     * @return the {@link DataSet}
     */
    public DataSet getTargetDataSet() {
        return this.targetDataSet;
    }

    /**
     * Provides all {@link DataSet}s that are sources for this instance.
     *
     * @return the sources
     */
    public List<DataSet> getSourceDataSets() {
        // The view reflects later additions but rejects changes made through it.
        return Collections.unmodifiableList(this.sourceDataSets);
    }

    /**
     * Sets or replaces a {@link BasicNodeMapping}.
     */
    public void setMapping(DataSet sourceDataSet, BasicNodeMapping mapping) {
        // Only mappings for registered sources may be replaced; a null mapping is not rejected
        // here.
        if (!this.sourceDataSets.contains(sourceDataSet)) {
            throw new IllegalArgumentException("Not a source data set: " + sourceDataSet);
        }
        this.mappings.put(sourceDataSet, mapping);
    }

}
