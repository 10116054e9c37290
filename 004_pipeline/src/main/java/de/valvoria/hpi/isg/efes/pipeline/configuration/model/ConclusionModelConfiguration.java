/*
 * Base for configurations that each build one ConclusionModel through build().
 */
package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

import de.valvoria.hpi.isg.efes.csg.datafit.values.conclusion.ConclusionModel;

public abstract class ConclusionModelConfiguration {

	public abstract ConclusionModel build();

}
