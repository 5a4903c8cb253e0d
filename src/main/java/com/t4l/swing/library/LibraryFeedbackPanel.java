/*
 * Shows a list of localized messages in an italic label beside a spinning progress bar. The bar is
 * visible only while the attached task is neither cancelled nor finished. setTaskDescription moves
 * the shared property-change listener from the old task to the new one. Every task property change
 * goes through updateProgressVisibility, which moves to the event dispatch thread before touching
 * the bar. addMessage and updateLocale rebuild the label text and an HTML tool tip from all stored
 * messages, and the label is hidden whenever the joined text is empty.
 */
package com.t4l.swing.library;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.swing.TaskDescription;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The panel which displays messages for a LibraryPanel together with a
 * progress indicator while a task is running.
 */
public class LibraryFeedbackPanel extends JPanel implements Localizable {
    private static final long serialVersionUID = 1L;

    private JLabel label = new JLabel();

    private JProgressBar progress = SpinningProgressBarUI.create();

    /**
     * Messages are kept in the order they were first added; addMessage rejects any message equal
     * to one already stored.
     */
    private Vector<LocalizedString> messages = new Vector<LocalizedString>();

    private TaskDescription taskDescription = null;

    /**
     * Registered only on the current task. Any property change re-checks cancelled and finished
     * rather than looking at which property changed.
     */
    PropertyChangeListener taskListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
            updateProgressVisibility();
        }
    };

    /**
     * Two-column GridBag row: the progress bar in column 0 gets no extra width, and the label in
     * column 1 takes all extra width and fills its cell, with 3 pixels of horizontal internal
     * padding.
     */
    public LibraryFeedbackPanel() {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;

        add(progress, c);

        c.gridx++;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        c.ipadx = 3;

        add(label, c);

        label.setOpaque(false);
        label.setVisible(false);

        label.setFont(label.getFont().deriveFont(Font.ITALIC));
        label.setForeground(Color.DARK_GRAY);

        setOpaque(false);
        putClientProperty("tintable", Boolean.FALSE);
    }

    /**
     * The listener is detached from the old task first, so a replaced task can no longer toggle
     * the bar. Passing null detaches it and hides the bar.
     */
    public void setTaskDescription(TaskDescription desc) {
        if (taskDescription != null)
            taskDescription.removePropertyChangeListener(taskListener);

        taskDescription = desc;

        if (taskDescription != null)
            taskDescription.addPropertyChangeListener(taskListener);

        updateProgressVisibility();
    }

    private void updateProgressVisibility() {
        // Property changes may arrive on a worker thread. In that case the call re-queues itself
        // on the event dispatch thread and returns, so task state is read and the bar changed only
        // there.
        if (!SwingUtilities.isEventDispatchThread()) {
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    updateProgressVisibility();
                }
            });
            return;
        }

        // A task that is cancelled but not finished also hides the bar.
        boolean active = (taskDescription != null)
                && (!taskDescription.isCancelled())
                && (!taskDescription.isFinished());

        progress.setVisible(active);
    }

    public void addMessage(LocalizedString message) {
        // contains compares with equals, so adding an equal message again leaves the text as it is
        // and skips the rebuild.
        if (messages.contains(message))
            return;

        messages.add(message);
        updateLocale(null);
    }

    /**
     * The locale argument is not used; each message supplies its own text through
     * getLocalizedText, which is why addMessage can pass null.
     */
    public void updateLocale(Locale l) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < messages.size(); i++) {
            // Messages are separated by a blank line, so "A" and "B" give "A\n\nB".
            if (i != 0)
                buffer.append("\n\n");

            LocalizedString ls = messages.get(i);

            buffer.append(ls.getLocalizedText());
        }

        label.setText(buffer.toString());

        if (buffer.length() > 0) {
            String html = "<html>" + buffer + "</html>";
            // Newlines become <br> tags for the HTML tool tip, so "A\n\nB" turns into
            // "<html>A<br><br>B</html>".
            html = MiscIO.replaceText(html, "\n", "<br>", true);
            label.setToolTipText(html);
        } else {
            label.setToolTipText((String) null);
        }

        // Hides the label when the joined text is empty, for example before any message has been
        // added.
        label.setVisible((label.getText() != null)
                && (!label.getText().isEmpty()));
    }

}
