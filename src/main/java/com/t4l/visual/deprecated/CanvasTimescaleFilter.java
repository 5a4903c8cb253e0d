package com.t4l.visual.deprecated;

import com.t4l.math.Fraction;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Canvases with a timescale above 600 have their cadence and timescale
 *  reduced so that the timescale is at most 600.
 */
public class CanvasTimescaleFilter implements DeprecationFilter
{
	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warning)
	{
		if (m instanceof VisualCanvas==false) return;
		
		VisualCanvas vc=(VisualCanvas)m;

		if (vc.getTimeScale()>600)
		{
			int ts=vc.getTimeScale();
			int c=vc.getCadence();
			Fraction f=new Fraction(c,ts);
			f.reduce();
			// Reducing may not bring the timescale to 600, so the cadence is scaled to keep the
			// ratio. Example: 1/1001 becomes 599/600 in integer division, and a result of 0 is
			// raised to 1 so the cadence never becomes zero.
			if (f.denominator>600)
			{
				f.numerator=(f.numerator*600)/f.denominator;
				if (f.numerator==0) f.numerator=1;
				f.denominator=600;
			}
			
			vc.setTimeScale((int)f.denominator);
			vc.setCadence((int)f.numerator);
		}
	}
}
