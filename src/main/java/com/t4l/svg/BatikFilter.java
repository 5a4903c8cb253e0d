/*
 * Converts Batik linear and radial gradient paints into the glf GradientPaintExt and
 * RadialGradientPaintExt classes, and returns any other object unchanged. The bestGuess flag
 * decides what happens with gradients those classes cannot reproduce exactly. When false,
 * repeating linear gradients and radial gradients whose focus is off-center come back untouched.
 * When true, they are still converted, only approximately.
 */
package com.t4l.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.visual.graphics.VGFilter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.apache.batik.ext.awt.LinearGradientPaint;
import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.apache.batik.ext.awt.RadialGradientPaint;

/**
 * Filter for Batik GradientPaints.
 */
class BatikFilter implements VGFilter
	{
	/**
	 * Set once by the constructor and read on every filter call.
	 */
	boolean bestGuess;
	
	public BatikFilter(boolean bestGuess)
		{
		this.bestGuess = bestGuess;
		}
	
	public Object filter(Object obj, Rectangle2D bounds)
		{
		if(obj instanceof LinearGradientPaint)
			{
			LinearGradientPaint p = (LinearGradientPaint)obj;
			Point2D p1 = p.getStartPoint();
			Point2D p2 = p.getEndPoint();
			Color[] c = p.getColors();
			float[] f = p.getFractions();
			// Drops the first fraction while keeping every color; for example, fractions {0, 0.5,
			// 1} become {0.5, 1}, handed on beside three colors.
			float[] f2 = new float[f.length - 1];
			System.arraycopy(f, 1, f2, 0, f.length - 1);
			// REFLECT, and REPEAT under bestGuess, both become a cyclic gradient.
			boolean isCyclic = true;
			if(p.getCycleMethod().equals(MultipleGradientPaint.NO_CYCLE))
				{
				isCyclic = false;
				}
			else if(p.getCycleMethod().equals(MultipleGradientPaint.REPEAT)
				&& !bestGuess)
				{
				// GradientPaintExt cannot replicate a REPEAT gradient
				return obj;
				}
			return new GradientPaintExt(p1, p2, f2, c, isCyclic,
				p.getTransform());
			}
		if(obj instanceof RadialGradientPaint)
			{
			RadialGradientPaint p = (RadialGradientPaint)obj;
			Point2D center = p.getCenterPoint();
			// With bestGuess the focus point is ignored and the gradient radiates from the center.
			if(!center.equals(p.getFocusPoint()) && !bestGuess)
				{
				// RadialGradientPaintExt cannot replicate a gradient with a
				// focus that is offset from the center
				return obj;
				}
			float r = p.getRadius();
			// Bounding square of the gradient circle; for example, center (50,50) and radius 10
			// give (40,40,20,20).
			Rectangle2D rect = new Rectangle2D.Double(center.getX() - r, center
				.getY()
				- r, r * 2, r * 2);
			Color[] c = p.getColors();
			float[] f = p.getFractions();
			float[] f2 = new float[f.length - 1];
			System.arraycopy(f, 1, f2, 0, f.length - 1);
			return new RadialGradientPaintExt(rect, c, f2, p.getTransform());
			}
		return obj;
		}
	}
