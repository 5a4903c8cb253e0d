package com.t4l.doc;

/**
 * An object whose state can be copied from another object of its kind, as undo does when it
 * puts a saved clone back.
 */
public interface Assignable
{
	/**
	 * Makes this object take the state of <code>obj</code>.
	 * @param obj an object of the same kind as this one.
	 */
	public void assign(Object obj);
}
