/*
 * Builds a task list from a value-characteristics report section. Each reported issue is paired
 * with the first registered operation that supports the current profile and can handle it. The
 * operation list is static and shared by all instances, and it is filled in a fixed order when the
 * class loads. setProfile must be called before createTaskList: with no profile set, no operation
 * matches and every issue is skipped.
 */
package de.valvoria.hpi.isg.efes.csg.effort.tasklist.transform;

import de.valvoria.hpi.isg.efes.csg.datafit.DataFitReport.Section;
import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector;
import de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector.Issue;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskList;
import de.valvoria.hpi.isg.efes.csg.effort.tasklist.TaskListModel;
import de.valvoria.hpi.isg.efes.csg.scenario.IntegrationScenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link TaskListModel.Submodel} for {@link TaskList}s that fix {@link Issue}s of
 * {@link de.valvoria.hpi.isg.efes.csg.datafit.values.ValueCharacteristicsInspector}.
 */
public class TransformModel implements TaskListModel.Submodel {

    /**
     * Every operation in this package passes this as the category of the tasks it builds.
     */
    public static final String CATEGORY = "Value Transformations";

    private static final Set<Class<? extends Section>> SUPPORTED_SECTIONS = Collections
            .<Class<? extends Section>>singleton(ValueCharacteristicsInspector.ReportSection.class);

    private static Logger logger = LogManager.getLogger(TransformModel.class.getSimpleName());

    private IntegrationScenario integrationScenario;

    private TaskListModel.Profile profile;

    /**
     * The list is declared above the static block so that it is already initialised when register
     * runs. The order of its entries decides which operation wins a match.
     */
    private static final Collection<TransformationOperation> transformOperations = new ArrayList<>();

    static {
        // Order only matters where two operations share an issue class. ConvertValues and
        // DropValues both take DifferentRepresentationsIssue, but their profiles do not overlap,
        // so at most one of them matches under any profile.
        register(new ConvertValues());
        register(new AddValues());
        register(new DropValues());
        register(new GeneralizeValues());
        register(new RefineValues());
    }


    @Override
    public void setIntegrationScenario(final IntegrationScenario integrationScenario) {
        this.integrationScenario = integrationScenario;
    }

    @Override
    public void setProfile(final TaskListModel.Profile profile) {
        this.profile = profile;
    }

    @Override
    public TaskList createTaskList(final Section section, final TaskListModel.Estimate previousEstimate) {
        // The cast assumes the caller passes only sections of the class listed in
        // SUPPORTED_SECTIONS.
        ValueCharacteristicsInspector.ReportSection valueCharacteristicsSection = (ValueCharacteristicsInspector.ReportSection) section;
        TaskList taskList = new TaskList();

        for (Issue issue : valueCharacteristicsSection.getIssues()) {
            TransformationOperation operation = findTransformationOperation(issue);
            // Unmatched issues produce no task and are only logged. Under LOW_EFFORT this covers
            // every issue except critical different-representations ones.
            if (operation == null) {
                logger.info("No transformation operation found for {}. It will be ignored.", issue);
                continue;
            }

            taskList.add(operation.toTask(issue));
        }

        return taskList;
    }

    /**
     * Find a transformation operation that matches the given {@link Issue}.
     *
     * @param issue for that a transformation is required
     * @return a suitable {@link TransformationOperation} or {@code null}
     */
    private TransformationOperation findTransformationOperation(final Issue issue) {
        for (TransformationOperation operation : transformOperations) {
            // The first match wins, so a later operation with the same profile and issue class is
            // never chosen.
            if (operation.supportsProfile(this.profile) && operation.canHandle(issue)) {
                return operation;
            }
        }
        return null;
    }

    @Override
    public Collection<Class<? extends Section>> getSupportedReportSectionClasses() {
        return SUPPORTED_SECTIONS;
    }


    /**
     * Appends to the shared static list and so affects every instance. Operations added here come
     * after the five built-ins and lose any tie with them.
     */
    public static void register(final TransformationOperation descriptor) {
        transformOperations.add(descriptor);
    }

}
