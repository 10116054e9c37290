package de.valvoria.hpi.isg.efes.pipeline.configuration.model;

/**
 * Name, category and scope (e.g. {@code per-source}) of one task type of the simple effort model.
 */
public class SimpleEffortModelTaskTypeConfiguration {

	/**
	 * All fields stay null until their setters are called, and nothing here checks the values.
	 */
	private String name;
	private String category;
	private String scope;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
}
