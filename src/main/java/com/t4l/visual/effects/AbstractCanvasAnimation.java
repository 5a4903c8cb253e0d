/*
 * Holds the fixed width, height, fill paint and background flag that a concrete canvas animation
 * reports through the CanvasAnimation getters, leaving the name and the painting to subclasses.
 */
package com.t4l.visual.effects;

import java.awt.Paint;
import java.io.Serializable;

/**
 * Base canvas animation holding size, fill and background state.
 */
public abstract class AbstractCanvasAnimation implements CanvasAnimation,
		Serializable {


	private static final long serialVersionUID = 1L;
	int height;
	int width;
	Paint fill;
	boolean backgroundActive;
	
	/**
	 * Values are stored once here, and this class never changes them; fill may be null, which
	 * ManagedCanvasAnimation passes.
	 */
	public AbstractCanvasAnimation(int width,int height,Paint fill,boolean isBackgroundActive){
		this.width = width;
		this.height = height;
		this.fill = fill;
		this.backgroundActive = isBackgroundActive;
	}
	
	public  int getHeight(){
		return height;
	}
	public  int getWidth(){
		return width;
	}
	
	public Paint getFill() {
		return fill;
	}
	
	public boolean isBackgroundActive() {
		return backgroundActive;
	}
}
