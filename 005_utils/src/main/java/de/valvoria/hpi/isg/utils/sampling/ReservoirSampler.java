package de.valvoria.hpi.isg.utils.sampling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Provides a reservoir sampler implementation.
 * The sampler returns a uniform sample of observed objects.
 * 
 * @param <T> the type of the observed objects
 */
public class ReservoirSampler<T> {

    private int sampleSize;
    private int observedObjects;
    private Random random;
    private List<T> samples;
    
    public ReservoirSampler(int sampleSize) {
        this.sampleSize = sampleSize;
        this.observedObjects = 0;
        this.random = new Random();
        this.samples = new ArrayList<>(sampleSize);
    }
    
    public void observe(T obj) {
        this.observedObjects++;
        // The first sampleSize objects are always kept.
        if (this.samples.size() < this.sampleSize) {
            this.samples.add(obj);
        } else {
            // The n-th object replaces a random slot with probability sampleSize/n, which keeps
            // every object seen so far equally likely. For example, with sampleSize 10 the 20th
            // object is kept with probability 10/20.
            int position = this.random.nextInt(this.observedObjects);
            if (position < this.sampleSize) {
                this.samples.set(position, obj);
            }
        }
    }
    
    public List<T> getSample() {
        // This is a read-only view, so later observe calls show through it.
        return Collections.unmodifiableList(this.samples);
    }
}
