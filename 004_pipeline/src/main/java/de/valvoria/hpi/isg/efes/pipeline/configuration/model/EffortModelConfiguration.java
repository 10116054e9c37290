/*
 * Base for configurations that each create one EffortModel on demand.
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.effort.EffortModel;

public abstract class EffortModelConfiguration {

	public abstract EffortModel createEffortModel();

}
