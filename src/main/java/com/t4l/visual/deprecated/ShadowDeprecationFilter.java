/*
 * Copies a member's legacy shadow values onto the effect of its default, rollover and pressed
 * looks, then clears all six old values. Animation members skip the copy but are still cleared.
 */
package com.t4l.visual.deprecated;

import com.t4l.raster.looks.Look;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMember.MouseState;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;

/**
 * Replaces the old saved shadow values with the effect settings of each
 *  look, and clears the old values.
 */
public class ShadowDeprecationFilter implements DeprecationFilter
{
	public void filter(DocumentNode n, String creator, String creatorVersion, WarningContainer warningContainer)
	{
		if (!(n instanceof VisualMember)) return;

		VisualMember m=(VisualMember)n;

		if (m instanceof VisualAnimationMember == false)
		{
			Look[] array=new Look[]
			{
				m.getLook(MouseState.DEFAULT), m.getLook(MouseState.ROLLOVER),
				m.getLook(MouseState.PRESSED)
			};

			// The same member values are read on every pass, so all three looks receive identical
			// shadow settings.
			for (int a=0; a<array.length; a++)
			{
				Number angle=(Number)m.getValue("shadow angle");
				Number offset=(Number)m.getValue("shadow offset");
				Number diffusion=(Number)m.getValue("shadow blur");
				Number alpha=(Number)m.getValue("shadow alpha");
				Color color=(Color)m.getValue("shadow color");
				Boolean active=(Boolean)m.getValue("shadow on");

				// Degrees become radians turned back a quarter turn: 90 becomes pi/2 - pi/2 = 0,
				// and 0 becomes -pi/2.
				if (angle!=null)
					array[a].getEffect().setShadowAngle(Math.PI*angle.doubleValue()/180-Math.PI*.5);
				
				if (offset!=null)
					array[a].getEffect().setShadowOffset(offset.doubleValue());
					
				if (diffusion!=null)
					array[a].getEffect().setShadowAmount(diffusion.doubleValue());
					
				if (alpha!=null)
					array[a].getEffect().setShadowOpacity(alpha.doubleValue());
					
				// Only a stored "shadow on" flag switches the effect to a drop shadow; without it
				// the copied numbers stay on whatever effect type the look already had.
				if (active!=null)
				{
					array[a].getEffect().setActive(active);
					array[a].getEffect().setEffectType("shadow");
					array[a].getEffect().setShadowType("drop");
				}
			}
		}

		m.setValue("shadow angle",null);
		m.setValue("shadow offset",null);
		m.setValue("shadow blur",null);
		m.setValue("shadow alpha",null);
		m.setValue("shadow color",null);
		m.setValue("shadow on",null);
	}
}
