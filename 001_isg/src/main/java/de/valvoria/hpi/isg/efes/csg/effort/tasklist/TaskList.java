/*
 * Holds the tasks a submodel produces, in insertion order. Each task has a name, a category,
 * joined notes, integer parameters and an estimation value that stays NO_ESTIMATE until an
 * estimation function sets it.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist;

import de.valvoria.hpi.isg.utils.util.Strings;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TaskList {

	private List<Task> tasks = new ArrayList<>();

	public TaskList() {

	}

	public void add(Task task) {
		tasks.add(task);
	}

	/**
	 * A read-only view backed by the list, so later add calls show through it.
	 */
	public List<Task> getTasks() {
		return Collections.unmodifiableList(tasks);
	}

	@Override
	public String toString() {
		return "TaskList" + tasks;
	}

	public static class Task {

		/**
		 * Sentinel for "not estimated"; hasEstimationValue compares against it, so a real estimate
		 * of exactly -1 reads as missing.
		 */
		public final static int NO_ESTIMATE = -1;

		private String name;
		private String category;
		private String notes;
		private double estimationValue = NO_ESTIMATE;

		private Object2IntMap<String> parameters;

		public Task(String name, String category, String... notes) {
			this(name, category, new Object2IntOpenHashMap<>(), notes);
		}

		/**
		 * Stores repetitions as the "repetitions" parameter, the one that linear estimation
		 * functions read.
		 */
		public Task(String name, String category, int repetitions, String... notes) {
			this(name, category, new Object2IntOpenHashMap<>(), notes);
			setRepetitions(repetitions);
		}

		public Task(String name, String category, Object2IntMap<String> parameters, String... notes) {
			this.name = name;
			this.category = category;
			// The map is kept by reference, so later setParameter calls also change the map the
			// caller passed in.
			this.parameters = parameters;
			this.notes = Strings.join(Arrays.asList(notes), ", ");
		}

		public void setRepetitions(int repetitions) {
			setParameter("repetitions", repetitions);
		}

		public int getRepetitions() {
			// Returns the map's default return value if repetitions was never set.
			return parameters.getInt("repetitions");
		}

		public void setParameter(String key, int value) {
			// Overwrites any earlier value stored under the same key.
			parameters.put(key, value);
		}

		public String getName() {
			return name;
		}

		public String getCategory() {
			return category;
		}

		public Object2IntMap<String> getParameters() {
			return parameters;
		}

		public double getEstimationValue() {
			return estimationValue;
		}

		public boolean hasEstimationValue() {
			return estimationValue != NO_ESTIMATE;
		}

		public void setEstimationValue(double estimationValue) {
			this.estimationValue = estimationValue;
		}

		public String getNotes() {
			return notes;
		}

		@Override
		public String toString() {
			return "Task [name=" + name + ", notes=" + notes + ", parameters=" + parameters + "]";
		}

	}

}
