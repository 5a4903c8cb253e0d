/*
 * Carries an effect name, an option string and serializable extra data, and on each paint forwards
 * them with the target canvas to CanvasAnimationManager.paintAnimation, which does the drawing. It
 * has no fill of its own and always reports the background as inactive.
 */
package com.t4l.visual.effects;

import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * Canvas animation that delegates painting to CanvasAnimationManager.
 */
public class ManagedCanvasAnimation extends AbstractCanvasAnimation  implements Serializable{

	private static final long serialVersionUID = 1L;
	String effectName;
	String effectOption;
	Serializable additionalData;
	
	public ManagedCanvasAnimation(int width, int height, String effect,String option,Serializable additionalData) {
		super(width, height, null,false);
		this.effectName  = effect;
		this.effectOption =option;
		this.additionalData = additionalData;
	}
	public String getName() {
		return effectName;
	}
	public String getOption() {
		return effectOption;
	}
	
	public Object getData(){
		return additionalData;
	}

	public void paint( VisualCanvas target , float percent, Graphics g, boolean captureChildDamage, boolean previewMode ) {
		// Scales the 0-100 percent to a 0-1 intensity, so 25 becomes 0.25; the Graphics must be a
		// Graphics2D or the cast throws ClassCastException.
		float intensity = percent/100;
		CanvasAnimationManager.paintAnimation((Graphics2D)g, target, effectName, effectOption, additionalData,intensity);
	}

}
