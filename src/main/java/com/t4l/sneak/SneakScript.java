package com.t4l.sneak;

import javax.swing.JPanel;

/**
 * A change that Sneak applies to the text of a document entry.
 */
public interface SneakScript {
	/**
	 * @return the changed text.
	 */
	public String run(String text);

	/**
	 * @return the panel that sets the script's options.
	 */
	public JPanel getPanel();
}
