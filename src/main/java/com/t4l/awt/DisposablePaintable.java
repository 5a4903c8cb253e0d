/*
 * Adds a dispose() method to the Paintable contract.
 */
package com.t4l.awt;

public interface DisposablePaintable extends Paintable {
	
	public void dispose();
	
	
}
