/*
 * Contract that each text-effect provider meets to register with TextAnimationManager: report its
 * effect names and per-effect options, then paint or build flash animations for a member by effect
 * and option.
 */
package com.t4l.text.effects;

import com.t4l.visual.VisualMember;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface TextAnimationRenderer 
{
	public String[] getNames();
	public String[] getOptions(String effectName);
	public boolean canRender(VisualMember target);
	public void paintAnimation(Graphics2D g, VisualMember animatedMember, String effectName,String options, float progress);
	public boolean canFlashRender(VisualMember member, String effectName, String optionName);
	public Animation2D getFlashAnimation(VisualMember member, String effectName, String optionName);
	public BufferedImage[] getFlashAnimationImages(VisualMember member,String effectName, String optionName);
}
