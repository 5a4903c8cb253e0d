/*
 * Shows progress for an observable list of tasks in a blocking dialog: one FeedbackPanel per task,
 * stacked above a shared Cancel button. Listeners on the list and on each task merge changes into
 * one queued updatePanels run. That run rebuilds the column only when its membership or the Cancel
 * button's visibility changed, packs and retitles the dialog, and decides whether to show it. A
 * finished or cancelled task is removed from the list and its cached panel dropped. displayDelay
 * holds back the dialog so that short, hideable tasks can finish unseen.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.FakeModalDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ModalDialogFeedbackManager extends FakeModalDialog implements FeedbackManager {
	private static final long serialVersionUID = 1L;
	ObservableList<TaskDescription> taskDescriptions;
	JPanel progressBarPanel = new JPanel(new GridBagLayout());
	/**
	 * Defaults to 600 ms, or reads "Feedback.dialogDisplayMillis" when the roaming preference
	 * store exists.
	 */
	int displayDelay = PreferenceManager.roaming == null ? 600 : PreferenceManager.roaming.getInt("Feedback.dialogDisplayMillis", 600);
	/**
	 * Guarded by synchronizing on updatePanelsRunnable: it is set when a run is queued and cleared
	 * by the runnable.
	 */
	private boolean panelsDirty = false;
	Runnable updatePanelsRunnable = new Runnable() {
		public void run() {
			// Clearing before updatePanels rather than after means a change that arrives during
			// the update queues a new run instead of being lost.
			synchronized (updatePanelsRunnable) {
				panelsDirty = false;
			}
			updatePanels();
		}
	};

	LocalizedButton cancelButton = new LocalizedButton(Strings.getDefaultStrings(), "ApplicationFrame.CancelButton");
	PropertyChangeListener taskPropertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			// Progress or max changes on an indeterminate task cause no update.
			if ("progress".equals(evt.getPropertyName()) || "max".equals(evt.getPropertyName())) {
				TaskDescription src = (TaskDescription) evt.getSource();
				if (src.isIndeterminate()) {
					return;
				}
			}
			if ("cancelled".equals(evt.getPropertyName()) || "finished".equals(evt.getPropertyName())) {
				TaskDescription src = (TaskDescription) evt.getSource();
				taskDescriptions.remove(src);
				// Dropping the cache entry means a task that is added again gets a fresh
				// FeedbackPanel.
				descToFP.remove(src);
			} else {
				updatePanelsLater();
			}
		}
	};

	ListDataListener taskDescriptionListListener = new ListDataListener() {
		// Also called with a null event from setTaskDescriptions, so it attaches the property
		// listener to tasks already in the list.
		public void contentsChanged(ListDataEvent e) {
			TaskDescription[] array = getTaskDescriptionArray();
			for (TaskDescription t : array) {
				t.addPropertyChangeListener(taskPropertyListener);
			}
			updatePanelsLater();
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	};
	private boolean moved = false;

	public ModalDialogFeedbackManager(JFrame f, TaskDescription taskDescription) {
		this(f);
		ObservableList<TaskDescription> list = new ObservableList<TaskDescription>();
		list.add(taskDescription);
		setTaskDescriptions(list);
	}

	public ModalDialogFeedbackManager(JFrame f) {
		super(f);
		// Cancels every task that is cancellable at click time; the others keep running.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TaskDescription[] currentTasks = getTaskDescriptionArray();
				for (TaskDescription t : currentTasks) {
					if (t.isCancellable()) {
						t.cancel();
					}
				}
			}
		});
		getContentPane().setLayout(new GridBagLayout());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) { // note that this only does something if the TaskDescription permits it.
				// Walks backward so that removing a panel doesn't shift components not yet
				// visited, and hides the dialog once none remain.
				for (int index = progressBarPanel.getComponentCount() - 1; index >= 0; index--) {
					Component c = progressBarPanel.getComponent(index);
					if (c instanceof FeedbackPanel) {
						FeedbackPanel f = (FeedbackPanel) c;
						TaskDescription task = f.getTaskDescription();
						if (task.isCancellable()) {
							task.cancel();
							progressBarPanel.remove(f);
						}
					}
					if (progressBarPanel.getComponentCount() == 0) {
						setVisible(false);
					}
				}
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(progressBarPanel, c);
		c.gridy++;

		c.weighty = 0;
		// Its 300-pixel preferred width keeps the packed dialog at least that wide.
		JPanel widthEnforcer = new JPanel();
		widthEnforcer.setPreferredSize(new Dimension(300, 2));
		getContentPane().add(widthEnforcer, c);
		c.gridy++;

		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		getContentPane().add(cancelButton, c);

		// Queued at construction, so a manager with no tasks hides itself and clears its title.
		updatePanelsLater();
		setResizable(false);
	}

	/**
	 * Merges requests: while a run is queued, further calls return at once, so a burst of task
	 * events gives a single updatePanels.
	 */
	private void updatePanelsLater() {
		synchronized (updatePanelsRunnable) {
			if (panelsDirty) {
				return;
			}
			panelsDirty = true;
		}
		MiscAWT.invokeLater(updatePanelsRunnable);
	}

	public void setDisplayDelay(int millis) {
		displayDelay = millis;
	}

	public int getDisplayDelay() {
		return displayDelay;
	}

	/**
	 * Returns a snapshot array, which is empty when no list has been set.
	 */
	protected TaskDescription[] getTaskDescriptionArray() {
		if (taskDescriptions == null) {
			return new TaskDescription[0];
		}
		return taskDescriptions.toArray(new TaskDescription[taskDescriptions.size()]);
	}

	/**
	 * Passing the current list does nothing. Null entries are rejected only while
	 * Debugger.isDebugging. The list listener moves from the old list to the new one.
	 */
	public void setTaskDescriptions(ObservableList<TaskDescription> taskDescriptions) {
		if (this.taskDescriptions == taskDescriptions) {
			return;
		}
		for (int index = 0; index < taskDescriptions.size(); index++) {
			if (taskDescriptions.get(index) == null && Debugger.isDebugging()) {
				throw new NullPointerException("unexpected condition");
			}
		}
		if (this.taskDescriptions != null) {
			this.taskDescriptions.removeUnsynchronizedListener(taskDescriptionListListener);
		}
		taskDescriptions.addUnsynchronizedListener(taskDescriptionListListener, true, false);
		this.taskDescriptions = taskDescriptions;
		taskDescriptionListListener.contentsChanged(null);
		updatePanelsLater();
	}

	/**
	 * Caches panels so each task keeps the same panel across rebuilds.
	 */
	private Hashtable<TaskDescription, FeedbackPanel> descToFP = new Hashtable<TaskDescription, FeedbackPanel>();

	private FeedbackPanel getFeedbackPanel(TaskDescription desc) {
		FeedbackPanel panel = descToFP.get(desc);
		if (panel == null) {
			panel = new FeedbackPanel(desc);
			descToFP.put(desc, panel);
		}
		return panel;
	}

	private void updatePanels() {
		TaskDescription[] array = getTaskDescriptionArray();
		updatePanels(array);
	}

	/**
	 * MAX_VALUE means no delay period has started since the list was last empty.
	 */
	private long lastActivationTime = Long.MAX_VALUE;

	/**
	 * A rebuild is needed when a panel isn't yet in progressBarPanel, the count differs, or the
	 * Cancel button's visibility is wrong. For example, with [A, B] and only A shown, B's parent
	 * differs, so the column is rebuilt in array order. A pack is needed when a panel's height
	 * differs from its preferred height.
	 */
	protected void updatePanels(TaskDescription[] array) {
		boolean canCancel = false;
		boolean requiresUpdating = false;
		boolean requiresPacking = false;
		FeedbackPanel[] panelArray = new FeedbackPanel[array.length];
		for (int index = 0; index < array.length; index++) {
			TaskDescription td = array[index];
			if (td.isCancellable()) {
				canCancel = true;
			}
			panelArray[index] = getFeedbackPanel(td);
			if (panelArray[index].getParent() != progressBarPanel) {
				requiresUpdating = true;
			}
			if (panelArray[index].getHeight() != panelArray[index].getPreferredSize().height) {
				requiresPacking = true;
			}
		}

		if (progressBarPanel.getComponentCount() != array.length) {
			requiresUpdating = true;
		}

		if (cancelButton.isVisible() != canCancel) {
			requiresUpdating = true;
		}
		if (requiresUpdating) {
			progressBarPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(5, 5, 5, 5);
			c.gridx = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			for (int index = 0; index < array.length; index++) {
				c.gridy = index;
				progressBarPanel.add(panelArray[index], c);
			}
			cancelButton.setVisible(canCancel);
			progressBarPanel.revalidate();
			progressBarPanel.invalidate();
			progressBarPanel.validate();
			progressBarPanel.revalidate();
			progressBarPanel.invalidate();
			progressBarPanel.validate();
		}
		if (requiresUpdating || requiresPacking) {
			pack();
		}

		// Window closing goes through the windowClosing listener, which cancels only cancellable
		// tasks.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		adjustFeedbackDialogTitle();
		if (array.length == 0) {
			setVisible(false);
			lastActivationTime = Long.MAX_VALUE;
		} else {
			// The dialog is centered only the first time tasks appear, so a position the user
			// chooses later is kept.
			if (!moved) {
				setLocationRelativeTo(null);
				moved = true;
			}
			if (!isVisible()) {
				boolean mustBeVisible = false;
				// Any task that isn't hideable forces the dialog to show at once.
				for (TaskDescription td : array) {
					if (!td.isHideable()) {
						mustBeVisible = true;
					}

				}
				setBlocking(true);
				// With delay 600 and a first call at t=1000, the difference is hugely negative, so
				// 1000 is recorded and a timer is started. If the timer's call runs at t=1601, the
				// difference is 601, which exceeds 600, so the dialog shows.
				if ((System.currentTimeMillis() - lastActivationTime) <= displayDelay && !mustBeVisible) {
					if (lastActivationTime == Long.MAX_VALUE) {
						lastActivationTime = System.currentTimeMillis();
					}
					Timer timer = new Timer(displayDelay, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							updatePanels();
						}
					});
					timer.setRepeats(false);
					timer.start();
				} else {
					setVisible(true);
				}
			}
		}
	}

	/**
	 * The title is empty for no panels, the task's own title for one, and a localized "multiple
	 * operations" string otherwise. setTitle is called only when the title changes.
	 */
	private void adjustFeedbackDialogTitle() {
		int count = progressBarPanel.getComponentCount();
		String s = "";
		if (count == 0) {
			// no tasks: keep the empty title
		} else if (count == 1) {
			FeedbackPanel panel = (FeedbackPanel) progressBarPanel.getComponent(0);
			s = panel.getTaskDescription().getTitle();
		} else {
			s = Strings.Get("ApplicationFrame.MultipleOperationsTitle");
		}
		String currentTitle = getTitle();
		if (currentTitle == null || !currentTitle.equals(s)) {
			setTitle(s);
		}
	}
}
