/*
 * Shows progress for the first task in an observable list of task descriptions, as a compact
 * feedback panel next to a cancel button that uses the internal frame close icon. A list listener
 * re-registers a property listener on every task whenever the list changes and schedules
 * updatePanels on the event thread. The property listener drops a task, and its cached panel, once
 * the task reports "cancelled" or "finished". updatePanels rebuilds the panel area from the first
 * entry, hides the component when the list is empty, and tells the parent through a client
 * property whether to stay visible. descToFP caches one panel per task, so a task keeps the same
 * panel across rebuilds.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedButton;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SmallViewFeedbackManager extends JComponent implements
    FeedbackManager {
	private static final long serialVersionUID = 1L;

    /**
     * Shared with whoever supplied it; setTaskDescriptions swaps the list and moves the list
     * listener to the new one.
     */
    ObservableList<TaskDescription> taskDescriptions;

    JPanel progressBarPanel = new JPanel(new GridBagLayout());

    /**
     * Shared runnable, so every change path schedules the same rebuild through
     * MiscAWT.invokeLater.
     */
    Runnable updatePanelsRunnable = new Runnable() {
        @Override public void run() {
            updatePanels();
        }
    };

    LocalizedButton cancelButton = new LocalizedButton(Strings
        .getDefaultStrings(), "ApplicationFrame.CancelButton");

    /**
     * Removing the task from the list fires the list listener, which schedules a rebuild without
     * that task.
     */
    PropertyChangeListener taskPropertyListener = new PropertyChangeListener() {
        @Override public void propertyChange(
            PropertyChangeEvent evt) {
            if ("cancelled".equals(evt.getPropertyName())
                || "finished".equals(evt.getPropertyName())) {
                TaskDescription src =
                    (TaskDescription) evt.getSource();
                taskDescriptions.remove(src);
                descToFP.remove(src);
            }
        }
    };

    /**
     * All three events are handled alike: every current task gets the property listener again,
     * then a rebuild is queued.
     */
    ListDataListener taskDescriptionListListener = new ListDataListener() {
        @Override public void contentsChanged(ListDataEvent e) {
            TaskDescription[] array =
                getTaskDescriptionArray();
            for (TaskDescription t : array) {
                t.addPropertyChangeListener(taskPropertyListener);
            }
            MiscAWT.invokeLater(updatePanelsRunnable);
        }

        @Override public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
        }

        @Override public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
        }
    };

    public SmallViewFeedbackManager() {
        // Cancel acts only on the first task, the one on display, and only if that task is
        // cancellable.
        cancelButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                TaskDescription[] tasks =
                    getTaskDescriptionArray();
                if (tasks.length > 0 && tasks[0].isCancellable())
                    tasks[0].cancel();
            }
        });

        // Reduced to a bare icon button.
        cancelButton.setContentAreaFilled(false);
        cancelButton.setBorderPainted(false);
        cancelButton.setText("");
        cancelButton.setIcon(UIManager
            .getIcon("InternalFrame.closeIcon"));

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1f;
        c.weighty = 1f;
        c.fill = GridBagConstraints.HORIZONTAL;

        // An invisible 210 by 2 panel shares cell 0,0 with the progress panel, keeping that column
        // at least 210 pixels wide even when no panel is shown.
        JPanel widthEnforcer = new JPanel();
        widthEnforcer.setOpaque(false);
        widthEnforcer.setPreferredSize(new Dimension(210, 2));
        add(widthEnforcer, c);

        add(progressBarPanel, c);
        c.gridx++;
        c.weightx = 0f;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(5, 5, 5, 5);
        add(cancelButton, c);

        progressBarPanel.setOpaque(false);
        setOpaque(false);
        cancelButton.setOpaque(false);

        // Queued even without a task list, so the component hides itself once the empty state is
        // processed.
        MiscAWT.invokeLater(updatePanelsRunnable);
    }

    public SmallViewFeedbackManager(JFrame f,
        TaskDescription taskDescription) {
        this();
        // Wraps the single task in a one-element list.
        ObservableList<TaskDescription> list =
            new ObservableList<TaskDescription>();
        list.add(taskDescription);
        setTaskDescriptions(list);
    }

    /**
     * Copies the list into an array so callers can iterate over a snapshot; a null list gives an
     * empty array.
     */
    protected TaskDescription[] getTaskDescriptionArray() {
        if (taskDescriptions == null)
            return new TaskDescription[0];

        return taskDescriptions
                .toArray(new TaskDescription[taskDescriptions
                    .size()]);
    }

    public void setTaskDescriptions(
        ObservableList<TaskDescription> taskDescriptions) {
        // Passing the same list again does nothing, so its listeners are not added twice.
        if (this.taskDescriptions == taskDescriptions)
            return;

        if (this.taskDescriptions != null) {
            this.taskDescriptions
                .removeSynchronizedListener(taskDescriptionListListener);
        }

        if (taskDescriptions != null) {
            taskDescriptions.addSynchronizedListener(
                taskDescriptionListListener, false);
        }

        // Synchronizes on the new list while listeners are added to its existing tasks, and falls
        // back to this component when the list is null.
        Object lock =
            (taskDescriptions == null) ? (Object) this : taskDescriptions;
        synchronized (lock) {
            this.taskDescriptions = taskDescriptions;

            if (taskDescriptions != null) {
                Iterator<TaskDescription> i =
                    taskDescriptions.iterator();
                while (i.hasNext()) {
                    TaskDescription td = i.next();
                    td.addPropertyChangeListener(taskPropertyListener);
                }
            }
        }
        MiscAWT.invokeLater(updatePanelsRunnable);
    }

    private Hashtable<TaskDescription, FeedbackPanel> descToFP =
        new Hashtable<TaskDescription, FeedbackPanel>();

    /**
     * Creates a transparent SmallFeedbackPanel the first time a task is requested and reuses it
     * afterward.
     */
    private FeedbackPanel getFeedbackPanel(TaskDescription desc) {
        FeedbackPanel panel = descToFP.get(desc);
        if (panel == null) {
            panel = new SmallFeedbackPanel(desc);
            panel.setOpaque(false);
            descToFP.put(desc, panel);
        }
        return panel;
    }

    private void updatePanels() {
        TaskDescription[] array = getTaskDescriptionArray();
        // All panels are removed first and only the first task's panel is added back, so later
        // tasks are not shown.
        progressBarPanel.removeAll();
        if (array.length > 0) {
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5, 5, 5, 5);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1f;
            c.weighty = 1f;
            c.fill = GridBagConstraints.HORIZONTAL;

            FeedbackPanel panel = getFeedbackPanel(array[0]);
            progressBarPanel.add(panel, c);
            boolean canCancel = array[0].isCancellable();
            // The cancel button's visibility changes only when a task exists; with an empty list
            // it keeps its last state, while the whole component is hidden.
            cancelButton.setVisible(canCancel);
        }

        revalidate();
        invalidate();
        validate();
        revalidate();
        invalidate();
        validate();

        // The parent must be a JComponent or null; any other parent makes this cast throw.
        JComponent parent = (JComponent) getParent();
        if (array.length == 0) {
            setVisible(false);
        } else {
            setVisible(true);
        }

        // Sets FloatingBarLayout.forceVisible on the parent to match this component's visibility.
        if (parent != null) {
            parent.putClientProperty(
                "FloatingBarLayout.forceVisible",
                new Boolean(isVisible()));
        }
    }

    static class SmallFeedbackPanel extends FeedbackPanel {
		private static final long serialVersionUID = 1L;

		public SmallFeedbackPanel(TaskDescription taskDescription) {
            super(taskDescription);
        }

        /**
         * On Mac, both labels get the default label font shrunk by two points, and the bar gets
         * the "mini" size variant client property. The layout then stacks text, subtext and a
         * full-width bar in one column, with the bar 4 pixels below the labels.
         */
        @Override protected void installGUI() {
            if (OSTricks.usingMac) {
                Font font =
                    UIManager.getFont("Label.font");
                font = new Font(font.getFamily(),
                    Font.PLAIN, font.getSize() - 2);
                textLabel.setFont(font);
                subtextLabel.setFont(font);
                progressBar.putClientProperty(
                    "JComponent.sizeVariant", "mini");
            }

            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1f;
            c.weighty = 1f;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 0);
            add(textLabel, c);

            c.gridy++;
            add(subtextLabel, c);

            c.insets = new Insets(4, 0, 0, 0);
            c.weightx = 1f;
            c.gridx = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridy++;
            add(progressBar, c);
        }
    }
}
