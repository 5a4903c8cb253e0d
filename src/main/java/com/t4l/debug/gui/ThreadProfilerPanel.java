/*
 * A panel that drives a ThreadProfiler over threads whose names match a pattern and, once
 * profiling stops, merges the sampled stack traces into an OccurrenceTree. The Start/Stop button
 * creates or stops the profiler by hand. With the automatic box ticked, a scheduled runnable
 * checks ThreadSafetyMonitor: it starts profiling while the EDT is unresponsive and stops once the
 * EDT responds again. The profiler field doubles as the running flag, null meaning idle.
 * updateControls keeps the widgets, the delay field and the scheduling in step, and every listener
 * here ends up calling it.
 */
package com.t4l.debug.gui;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.debug.ThreadProfiler;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.swing.JIdler;

import java.awt.AWTEvent;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ThreadProfilerPanel extends JPanel {

	private static final long	serialVersionUID	= 1L;

	/**
	 * A public mutable default: it is read when a panel's pattern field is created and on every
	 * automatic start.
	 */
	public static String EDT_PATTERN = "AWT-EventQueue\\S*"; 
	
	/**
	 * A keyCode of 0 or -1 means no hotkey. Otherwise a toolkit-wide listener clicks the
	 * Start/Stop button whenever that key is pressed anywhere in the application. The frame is
	 * returned neither packed nor shown.
	 */
	public static JFrame createFrame(final int keyCode) {
		final ThreadProfilerPanel panel = new ThreadProfilerPanel();
		JFrame frame = new JFrame("Thread Profiler");
		frame.getContentPane().add(panel);

		if (keyCode != 0 && keyCode != -1) {
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					// The cast holds because the listener is registered with KEY_EVENT_MASK only.
					KeyEvent e = (KeyEvent)event;
					if (e.getID() == KeyEvent.KEY_PRESSED) {
						if (e.getKeyCode() == keyCode) panel.button.doClick();
					}
				}

			}, AWTEvent.KEY_EVENT_MASK);
		}

		return frame;
	}

	JCheckBox		automaticAWT			= new JCheckBox("Automatically Analyze EDT");
	JIdler			idler				= new JIdler();
	JTextField		threadNamePattern	= new JTextField(EDT_PATTERN);
	JLabel			statusLabel			= new JLabel("Not Active");
	JButton			button				= new JButton("Start");
	OccurrenceTree	tree				= new OccurrenceTree();
	JScrollPane		scrollPane			= new JScrollPane(tree);
	/**
	 * Mirrors the spinner value (10 to 1000 in steps of 10). It is refreshed in updateControls and
	 * used by automatic starts and by scheduling.
	 */
	int				delay				= 50;
	/**
	 * Holds the automatic box's state from the previous updateControls call, so scheduling happens
	 * only on an off-to-on change.
	 */
	boolean			automaticTriggers	= false;
	JSpinner		delaySpinner		= new JSpinner(new SpinnerNumberModel(delay, 10, 1000, 10));
	JButton dumpButton = new JButton("Dump To Console");
	ActionListener	buttonListener		= new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												try {
													if (e.getSource() == button) {

														if (profiler == null) {
															int delay = ((Number)delaySpinner.getValue())
																.intValue();
															String text = threadNamePattern.getText();
															// An empty pattern is passed to the profiler as
															// null.
															if (text.length() == 0) text = null;
															profiler = new ThreadProfiler(text, delay);
															profiler.start();
														} else stopProfiler();
													}
													else if (e.getSource() == dumpButton){
														tree.dump();
													}

												} finally {
													// Runs even when stopProfiler throws, so the
													// controls always reflect the new state.
													updateControls();
												}
											}
										};
	ThreadProfiler	profiler;

	public ThreadProfilerPanel() {
		setupGUI();
	}

	private void setupGUI() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(4, 4, 4, 4);

		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		add(automaticAWT, c);

		c.gridy++;
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		add(new JLabel("Thread Name:"), c);
		c.gridx++;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(threadNamePattern, c);

		c.gridy++;

		c.weightx = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		add(new JLabel("Sampling Delay:"), c);
		c.gridx++;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		add(delaySpinner, c);

		c.gridy++;

		c.weightx = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		add(new JLabel("Profiling Status:"), c);
		c.gridx++;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		add(statusLabel, c);
		c.gridx++;
		c.weightx = 0;
		c.anchor = GridBagConstraints.EAST;
		add(button, c);
		c.gridx++;
		add(idler, c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		add(dumpButton, c);

		idler.setVisible(false);

		setBorder(new EmptyBorder(6, 6, 6, 6));

		button.addActionListener(buttonListener);
		dumpButton.addActionListener(buttonListener);
		idler.start();

		automaticAWT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateControls();
			}
		});

		delaySpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateControls();
			}
		});

		automaticAWT.setToolTipText("<html>If we observe that the EDT is locked, then we automatically start profiling it.</html>");

		updateControls();
	}

	/**
	 * Handles three cases. If the EDT is unresponsive and the panel is idle, it starts profiling
	 * with EDT_PATTERN. If the EDT responds while profiling, it stops, collects results and
	 * unschedules itself. If the panel is idle and automatic mode was turned off, it just
	 * unschedules itself. Control updates are posted to the EDT with invokeLater. After a run
	 * stops, automaticTriggers stays true, so no new schedule happens until the box is turned off
	 * and on again.
	 */
	Runnable testAutomaticEDTProfiling = new Runnable() {
		public void run() {
			boolean update = false;
			if (!ThreadSafetyMonitor.isEventDispatchThreadResponsive()) {
				if (profiler == null) {
					profiler = new ThreadProfiler(EDT_PATTERN, delay);
					profiler.start();
					update = true;
				}

			} else if (profiler != null) {
				stopProfiler();
				BackgroundRunnableScheduler.stopRunnable(testAutomaticEDTProfiling);
				update = true;
			} else if (!automaticTriggers) {
				BackgroundRunnableScheduler.stopRunnable(testAutomaticEDTProfiling);
				update = true;
			}
			
			if (update) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						updateControls();						
					}
				});
			}
		}
	};

	private void stopProfiler() {
		profiler.stop();
		
		// Samples are taken before the tree update is queued, and the tree is filled later on the
		// EDT. profiler is cleared before the empty-samples exception, so the panel returns to
		// idle even then.
		final StackTraceElement[][] samples = profiler.getSamples();
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				for (int i = 0; i < samples.length; i++) {
					StackTraceElement[] stackTrace = samples[i];
					tree.add(stackTrace);
				}
				updateControls();
			}
		});
		profiler = null;
		if (samples.length == 0) throw new RuntimeException("No samples available.");
	}

	private void updateControls() {
		// Read first so that the scheduling below uses the current spinner value.
		delay = ((Number)delaySpinner.getValue()).intValue();

		// While automatic mode is ticked, the manual button is disabled; the pattern and delay can
		// be edited only in manual mode while idle.
		button.setEnabled(!automaticAWT.isSelected());
		threadNamePattern.setEnabled(!automaticAWT.isSelected() && profiler == null);
		delaySpinner.setEnabled(!automaticAWT.isSelected() && profiler == null);

		if (profiler != null) {
			idler.setVisible(true);
			statusLabel.setText("Running");
			button.setText("Stop");
		} else if (tree.getModel().getChildCount(tree.getModel().getRoot()) > 0) {
			idler.setVisible(false);
			button.setEnabled(false);
			statusLabel.setText("Finished");
		}

		boolean isAutoSelected = automaticAWT.isSelected();
		if (isAutoSelected && !automaticTriggers) {
			BackgroundRunnableScheduler.scheduleTimedRunnable(testAutomaticEDTProfiling, delay);
		}
		automaticTriggers = isAutoSelected;
	}



}
