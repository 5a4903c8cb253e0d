package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;

public interface CanvasAnimationRenderer
{
	public String[] getNames();
	public String[] getOptions(String name);
	public boolean canRender(VisualCanvas target);

	/**
	 * Progress is passed through as given; CanvasAnimationEffectAnimation hands it a percentage
	 * from 0 to 100.
	 */
	public void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String uuid, String option, Object data, float time);

	/**
	 * Return true if this animation knows how to translate it's rendering into an Animation2D.
	 */
	public boolean canRenderFlash(String uuid);
	
	/**
	 * Accepts a set of animation children (may be a single item).
	 */
	public Animation2D getAnimation2D(VisualCanvas canvas, Animation2D members, String uuid, String option, Object data);
}
