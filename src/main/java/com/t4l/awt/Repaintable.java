package com.t4l.awt;

import java.awt.Rectangle;

/**
 * Receives repaint requests at three granularities: a screen rectangle, one object, or an array of
 * objects, with repaintAll as the fallback. getBounds(Object[]) should report the area that
 * repainting those objects touches.
 */
public interface Repaintable {
	
	/**
	 * If the Paintable implements the Repaintable interface, it is expected
	 * to know how to repaint all modified objects which it is storing.
	 * Alternatively, classes which call repaint(Object[]) may want to simply
	 * repaint everything, for which repaintAll() is provided.
	 */
	public void repaintAll();

	/**
	 * Repaint a specific Rectangle.  The Rectangle should cover all screen that is
	 * affected by either the removal of existing objects from the screen or
	 * the appearance of new objects.
	 */
	public void repaint(Rectangle bounds);
	
	/**
	 * Repaint a specific Object.  Repainting an object generally involves
	 * removing any screen related to that object listed as well as
	 * painting the new version of that object.
	 * <p>
	 * This method should repaint everything related to the object for which
	 * you are later to retreive the bounds for by using getBounds(Object[]).
	 * For new objects, this means repaiting all objects which existed on the
	 * screen and which the specified object might overlap onto.
	 * <p>
	 * If an array of objects is to be updated, consider instead using the
	 * repaint(Object[]) method; that method is for updating an array of objects.
	 */
	public void repaint(Object obj);
	
	/**
	 * Repaint a specific array of Objects.  This method should have essentially
	 * the same effect as looping through the array and calling repaint on each 
	 * object, but it can be more efficient in some cases to perform the operation
	 * on the entire array.
	 */
	public void repaint(Object[] objs);
	
	/**
	 * @return the bounds within which these objects appear
	 *
	 * @param storedObjects	stored objects
	 */
	public Rectangle getBounds(Object[] storedObjects);
}
