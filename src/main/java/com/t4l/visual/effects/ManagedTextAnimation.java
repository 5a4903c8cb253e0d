package com.t4l.visual.effects;

import com.t4l.text.effects.TextAnimationManager;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * Text animation that delegates painting to TextAnimationManager.
 */
public class ManagedTextAnimation extends AbstractObjectAnimation  implements Serializable{

	private static final long serialVersionUID = 1L;
	String effectName;
	String effectOption;
	public ManagedTextAnimation( String effect,String option ) {
		super( );
		this.effectName  = effect;
		this.effectOption =option;
	}
	public String getName() {
		return effectName;
	}
	public String getOption() {
		return effectOption;
	}

	/**
	 * Animates the paint.
	 * @param percent The percent complete.. 0-100.
	 * @param g The graphics object to use.
	 */
	public void paint( VisualMember target , float percent, Graphics g, boolean topLeft, boolean captureChildDamage, boolean previewMode ){
		// Same 0-100 to 0-1 scaling as the canvas variant, e.g. 50 becomes 0.5.
		float intensity = percent/100;
		// The topLeft, captureChildDamage and previewMode flags are not passed on, so they have no
		// effect on managed text painting.
		TextAnimationManager.paintAnimation((Graphics2D)g, target, effectName, effectOption,intensity);
	}
}
