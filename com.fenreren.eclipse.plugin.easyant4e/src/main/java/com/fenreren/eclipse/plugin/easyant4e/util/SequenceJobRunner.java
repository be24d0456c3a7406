package com.fenreren.eclipse.plugin.easyant4e.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class uses Job API to group jobs under a shared progress group and schedules them in the order they have been
 * added.
 */
public class SequenceJobRunner {

	/** The jobs that need to be done. */
	private final List<Job> subJobs = new ArrayList<>();

	/** The job group shared between jobs. */
	private final IProgressMonitor progressGroup = Job.getJobManager().createProgressGroup();

	/**
	 * Add a new job to the runner.
	 *
	 * @param job
	 *            The job that shall be executed later.
	 */
	public void addJob(final Job job) {
		// Each job counts for one unit of work in the shared group, so progress advances evenly
		// per job.
		job.setProgressGroup(this.progressGroup, 1);
		this.subJobs.add(job);
	}

	/**
	 * Schedule for execution all jobs in the order they have been added to this runner.
	 */
	public void scheduleJobs() {
		// Jobs are scheduled in insertion order, but they only run one after another when their
		// scheduling rules conflict; otherwise they may run concurrently.
		this.progressGroup.beginTask("", this.subJobs.size());
		for (final Job job : this.subJobs) {
			job.schedule();
		}
	}
}
