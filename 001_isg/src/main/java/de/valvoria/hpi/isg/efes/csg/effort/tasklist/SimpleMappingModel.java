/*
 * Builds one "Write mapping" task per table mapping of a mapping report section. Each task records
 * parameters that describe that mapping: a primary-key flag, foreign-key and other metadata
 * counts, the number of mapped relationships, the involved source tables and their summed
 * complexity. The estimate and profile arguments do not change the tasks built here.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport;
import de.valvoria.hpi.isg.efes.csg.datafit.mapping.MappingInspector;
import de.valvoria.hpi.isg.efes.csg.relationships.Relationship;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * This model estimates the effort of mapping-related tasks. It presumes that the unknown relationships have already
 * been transformed into an edge in the mapping graph.
 * 
 *
 */
public class SimpleMappingModel implements TaskListModel.Submodel {

    public static final String CATEGORY = "Mapping Creation";
	
	/**
	 * MappingInspector.ReportSection is the only section type declared here, and createTaskList
	 * relies on that when it casts its section argument.
	 */
	private static final Set<Class<? extends DataFitReport.Section>> SUPPORTED_REPORT_CLASSES = Collections
			.singleton(MappingInspector.ReportSection.class);

	private IntegrationScenario integrationScenario;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Submodel#getSupportedReportSectionClasses()
	 */
	@Override
	public Collection<Class<? extends DataFitReport.Section>> getSupportedReportSectionClasses() {
		return SUPPORTED_REPORT_CLASSES;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Submodel#setIntegrationScenario(de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario
	 * )
	 */
	@Override
	public void setIntegrationScenario(IntegrationScenario integrationScenario) {
		this.integrationScenario = integrationScenario;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Submodel#setProfile(de.valvoria.hpi.isg.efes.csg.effort
	 * .tasklist.TaskListModel.Profile)
	 */
	@Override
	public void setProfile(TaskListModel.Profile profile) {
		// Nothing to do here.
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Submodel#createTaskList(de.valvoria.hpi.isg.efes.csg.datafit
	 * .DataFitReport.Section, de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel.Estimate)
	 */
	@Override
	public TaskList createTaskList(DataFitReport.Section section, TaskListModel.Estimate estimate) {
		TaskList taskList = new TaskList();
		// Passing any other section type makes this cast throw ClassCastException.
		MappingInspector.ReportSection mappingSection = (MappingInspector.ReportSection) section;

		for (MappingInspector.TableMapping tableMapping : mappingSection.getTableMappings()) {
			// The table node's name is the task's third argument, so each task is tied to one
			// mapped table.
			TaskList.Task task = new TaskList.Task("Write mapping", CATEGORY, tableMapping.getTableNode().getName());
			// The primary key is stored as a 0/1 flag, not as a count.
			task.setParameter("pk", tableMapping.hasMetaDataPrimaryKey() ? 1 : 0);
			task.setParameter("fks", tableMapping.getNumMetaDataForeignKeyAttributes());
			task.setParameter("meta", tableMapping.getNumOtherMetaData());
			// "attributes" counts the same relationships whose complexities are summed below.
			task.setParameter("attributes", tableMapping.getMappedRelationships().size());
			task.setParameter("tables", tableMapping.getNumInvolvedSourceTables());
			// Example: three mapped relationships with complexities 1, 2 and 4 give attributes = 3
			// and complexity = 7.
			int complexitySum = 0;
			for (Relationship mappedRelationship : tableMapping.getMappedRelationships()) {
				complexitySum += mappedRelationship.getComplexity();
			}
			task.setParameter("complexity", complexitySum);
			taskList.add(task);
		}

		// A section with no table mappings yields an empty task list.
		return taskList;
	}
}
