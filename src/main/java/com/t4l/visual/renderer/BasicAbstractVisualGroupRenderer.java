/*
 * Renders abstract visual groups with an empty paintMember, so a group draws nothing of its own in
 * this step.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.AbstractVisualGroup;

import java.awt.Graphics2D;
import java.util.Map;

public class BasicAbstractVisualGroupRenderer extends VisualMemberRenderer<AbstractVisualGroup> {

	@Override
	public void paintMember(Graphics2D g, AbstractVisualGroup visualMember,
			Map<VisualComponentRenderer.RenderOption, Object> options)
	{

	}

}
