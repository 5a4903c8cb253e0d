package com.t4l.util;

/**
 * Something with a name that the user sees and may be allowed to change.
 */
public interface Nameable {
	public String getName();

	/**
	 * Whether the user may change the name through setName.
	 */
	public boolean isRenameable();

	/**
	 * @return whether the name was changed.
	 */
	public boolean setName(String name);
}
