package com.fenreren.eclipse.plugin.easyant4e.ivy;

/**
 * Object that represents an ivy module.
 */
public class IvyModule {
	/**
	 * Ivy dynamic revision selector, used when no revision is given so the latest available
	 * revision matches.
	 */
	private static final String DEFAULT_REV = "+";

	private static final String MRID_SEPARATOR = "#";

	private static final String REVISION_SEPARATOR = ";";

	/** The organization of the module. */
	private final String organization;

	/** The name of the module. */
	private final String module;

	/** The revision of the module. */
	private String revision;

	/**
	 * Create an ivy module.
	 *
	 * @param org
	 *            The organization
	 * @param mod
	 *            The name
	 */
	public IvyModule(final String org, final String mod) {
		this(org, mod, DEFAULT_REV);
	}

	/**
	 * Create an ivy module.
	 *
	 * @param org
	 *            The organization
	 * @param mod
	 *            The name
	 * @param rev
	 *            The revision
	 */
	public IvyModule(final String org, final String mod, final String rev) {
		this.organization = org;
		this.module = mod;
		this.revision = rev;
	}

	public void setRevision(final String rev) {
		this.revision = rev;
	}

	/**
	 * @return The organization of the module.
	 */
	public String getOrganization() {
		return this.organization;
	}

	/**
	 * @return The name of the module.
	 */
	public String getModule() {
		return this.module;
	}

	/**
	 * @return The revision of the module.
	 */
	public String getRevision() {
		return this.revision;
	}

	/**
	 * Produces the Ivy module revision id form, e.g. org "acme", module "lib", revision "1.0"
	 * gives "acme#lib;1.0". A null field is appended as the text "null".
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(this.organization);
		sb.append(MRID_SEPARATOR);
		sb.append(this.module);
		sb.append(REVISION_SEPARATOR);
		sb.append(this.revision);
		return sb.toString();
	}
}
