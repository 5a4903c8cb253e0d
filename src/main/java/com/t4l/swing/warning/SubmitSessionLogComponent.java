package com.t4l.swing.warning;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.SessionManager;
import com.t4l.plaf.SpinningProgressBarUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * <p>
 * A component which uploads the T4L session log upon mouse click.
 * 
 */
public class SubmitSessionLogComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	LocalizedButton button = new LocalizedButton("WarningDialog.reportButton");

	LocalizedLabel label = new LocalizedLabel("WarningDialog.uploadingLabel");

	JProgressBar indicator = SpinningProgressBarUI.create();

	/**
	 * <p>
	 * Create a component which uploads the supplied warning parameters upon
	 * mouse click.
	 * 
	 * @param sessionLogType
	 *            the type of log to upload.
	 * @param sessionLogMessage
	 *            the message to upload.
	 * @param hideParentWindowWhenFinished
	 *            if true, when the upload operation has finished, the parent
	 *            window will be hidden. This works basically by finding the
	 *            Window which is the first ancestor to this component, and
	 *            calling setVisible(false) on it.
	 * @param runnable
	 *            an optional Runnable to execute after the session has been
	 *            uploaded and the parent window (if requested) has been
	 *            hidden. May be null.
	 */
	public SubmitSessionLogComponent(final String sessionLogType,
			final String sessionLogMessage,
			final boolean hideParentWindowWhenFinished, final Runnable runnable) {
		super();
		this.setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, 0, 10);
		// The indicator sits in column 0 with a 10 pixel right gap; the button and label share
		// column 1.
		this.add(indicator, c);

		c.insets = new Insets(0, 0, 0, 0);
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		this.add(button, c);
		// The button and the label go into the same grid cell; only one of them is visible at a
		// time, so they never overlap on screen.
		this.add(label, c);
		indicator.setVisible(false);
		label.setVisible(false);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				indicator.setVisible(true);
				label.setVisible(true);
				button.setVisible(false);
				// The upload runs off the event dispatch thread so the dialog keeps repainting the
				// spinner while it waits.
				final Thread upload = new Thread("Upload Session Log") {
					public void run() {
						SessionManager.uploadSessionLog(sessionLogType,
								sessionLogMessage, true);
						// Swing components may only be changed on the event thread, so the result
						// is posted back with invokeLater.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								indicator.setVisible(false);
								label.setVisible(false);
								// The button stays hidden after the upload, so each component can
								// submit only once.
								button.setVisible(false);
								if (hideParentWindowWhenFinished) {
									// This assumes the component is inside a Window by the time
									// the upload finishes; with no ancestor, w is null and
									// setVisible throws.
									final Window w = SwingUtilities.getWindowAncestor(button);
									w.setVisible(false);
								}
								// The callback runs after the window is hidden, matching the order
								// given in the constructor docs.
								if (runnable != null) {
									runnable.run();
								}
							}
						});
					}
				};
				upload.start();
			}
		});
	}
}
