package com.fenreren.eclipse.plugin.easyant4e.util;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A scheduling rule that conflicts only with itself, so the jobs that share one run one at a time.
 */
public class MutexSchedulingRule implements ISchedulingRule {

	@Override
	public boolean contains(ISchedulingRule rule) {
		// Identity comparison means two separate instances never conflict, so jobs must share one
		// instance to be serialized.
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule == this;
	}
}
