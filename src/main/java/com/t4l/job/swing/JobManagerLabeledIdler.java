/*
 * Places a JobManagerLabel and a JobManagerIdler side by side for one manager and passes on the
 * label's completed fraction. Each child registers its own listener on the manager.
 */
package com.t4l.job.swing;

import com.t4l.job.JobManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class JobManagerLabeledIdler extends JPanel {
	
	private static final long serialVersionUID = 1L;

	JobManagerLabel label;
	JobManagerIdler idler;
	
	public JobManagerLabeledIdler(JobManager jobManager) {
		super(new GridBagLayout());
		label = new JobManagerLabel(jobManager);
		idler = new JobManagerIdler(jobManager);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(3,3,3,3);
		add(label, c);
		// Moving to column 1 puts the idler to the right of the label. Reusing c is fine because
		// GridBagLayout copies the constraints on add.
		c.gridx++;
		add(idler, c);
	}
	
	/** Get the value (from 0 to 1) of the fraction of completed work 
	 */
	public float getFraction() {
		return label.getFraction();
	}

}
