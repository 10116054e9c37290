/*
 * Collects report sections from DataFit models and prints them all to a stream, each followed by a
 * blank line. It holds at most one section per concrete section class.
 */
package de.valvoria.hpi.isg.efes.csg.datafit;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An aggregated report from the DataFit models.
 */
public class DataFitReport {
	
	private static Logger logger = LogManager.getLogger(DataFitReport.class.getSimpleName());

	/**
	 * The map is keyed by each section's runtime class, so two instances of one class cannot
	 * coexist. HashMap iteration sets the print order, which need not match the order sections
	 * were added.
	 */
	private Map<Class<? extends Section>,Section> sections = new HashMap<Class<? extends Section>,DataFitReport.Section>();
	
    public void add(Section section) {
    	if (section == null) {
    		throw new IllegalArgumentException();
    	}
    	// A duplicate class is only logged, and the later section replaces the earlier one.
    	if (sections.containsKey(section.getClass())) {
    		logger.warn("There already is a section of type {}, it will be replaced.", section.getClass());
    	}
    	sections.put(section.getClass(), section);
    }
    
    /**
     * @return the added sections in this report
     */
    public Map<Class<? extends Section>,Section> getSections() {
    	return Collections.unmodifiableMap(sections);
    }
    
    public void print(PrintStream stream) {
    	for (Section section : sections.values()) {
    		section.print(stream);
    		stream.println();
    	}
    }

    
    /**
     * A section of a {@link DataFitReport}.
     */
    public interface Section {
    	public void print(PrintStream stream);    	
    	public void printCsv(PrintStream stream);
    }
}
