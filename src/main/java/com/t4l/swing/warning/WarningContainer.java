package com.t4l.swing.warning;

/**
 * <p>
 * An object which holds many Warning objects.
 * 
 */
public interface WarningContainer {
	/**
	 * <p>
	 * Adds a warning to this warning holder.
	 * 
	 * @param warning
	 *            the warning to add
	 */
	public void addWarning(final Warning warning);

	/**
	 * <p>
	 * Gets the number of warnings in this container.
	 * 
	 * @return the number of warnings in this container
	 */
	public int getWarningCount();

	/**
	 * <p>
	 * Gets the warning at the specified index.
	 * 
	 * @param index
	 *            the index of the warning to retrieve
	 * @return the warning at the specified index
	 */
	public Warning getWarning(final int index);
}
