/*
 * Keeps a static registry from effect names to the renderers that draw canvas-wide animations. The
 * static block creates the table and registers BasicCanvasEffects; other renderers can be added
 * later, and the first renderer to claim a name keeps it. Name, option, painting and Animation2D
 * lookups all go through this table. An unknown name falls back: painting draws the canvas as it
 * is, and getAnimation2D returns a static image animation.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualCanvas;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;

import java.awt.Graphics2D;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Keeps track of the renderers available for canvas-wide animation effects.
 */
public class CanvasAnimationManager
{
	/**
	 * One renderer may be stored under several names.
	 */
	static Hashtable map;  // Maps effect names to their CanvasAnimationRenderer
	private static boolean added;

	/**
	 * initialize runs while added still holds its default false, and added is then reset to false.
	 * A later initialize call registers BasicCanvasEffects again, but names already taken are
	 * skipped.
	 */
	static
	{
		map = new Hashtable();
		initialize();
		added = false;
	}

	public static String[] getNames(VisualCanvas target)
	{
		// A TreeSet returns the supported names sorted and without duplicates.
		TreeSet supportedEffects = new TreeSet();
		for (Iterator i = map.keySet().iterator(); i.hasNext(); )
		{
			String key = (String)i.next();
			if (((CanvasAnimationRenderer)map.get(key)).canRender(target))
			{
				supportedEffects.add(key);
			}
		}
		return (String[])supportedEffects.toArray(new String[supportedEffects.size()]);
	}
	
	public static void initialize()
	{
		if (!added)
		{
			added = true;
			addCanvasAnimationRenderer(new BasicCanvasEffects());
		}
	}

	/**
	 * Registers the renderer under each of the names it reports, unless a name
	 * is already taken by another renderer.
	 */
	public static void addCanvasAnimationRenderer(CanvasAnimationRenderer renderer)
	{
		// Starts empty so that a renderer whose getNames throws registers nothing.
		String[] names = new String[0];
		try
		{
			names = renderer.getNames();
		}
		catch (Throwable t)
		{
			System.err.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int i = 0; i < names.length; i++)
		{
			// The first renderer to claim a name wins, and later ones are ignored for that name.
			if (!map.containsKey(names[i]))
			{
				map.put(names[i], renderer);
			}
		}
	}

	public static String[] getOptions(String type)
	{
		// For an unknown type the renderer is null, so the call below throws. That error is
		// caught, logged, and an empty array is returned.
		CanvasAnimationRenderer renderer = 
			(CanvasAnimationRenderer)map.get(type);
		String[] options = new String[0];
		try
		{
			options = renderer.getOptions(type);
		}
		catch (Throwable t)
		{
			System.err.println("An error occurred while getting the options for the text effect \""
					+ type + "\"");
			ErrorManager.println(t);
		}
		return options;
	}
	
	public static CanvasAnimationRenderer getCanvasAnimationRenderer(String type)
	{
		return (CanvasAnimationRenderer)map.get(type);
	}
	
	public static void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String type, String options, Object data, float progress)
	{
		// Quality hints are set before either path, so the plain canvas fallback gets them as
		// well.
		BasicCanvasEffects.setQuality(g);

		// Without a renderer for this type, just paint the canvas as it is.
		CanvasAnimationRenderer renderer = getCanvasAnimationRenderer(type);
		if (renderer == null)
		{
			animatedCanvas.paint(g, true);
			return;
		}
		
		Throwable error = null;
		try
		{
			renderer.paintAnimation(g, animatedCanvas, type, options, data, progress);
		} 
		catch (Throwable t)
		{
			error = t;
		}
		if (error != null)
		{
			// Runtime exceptions and errors propagate unchanged. Any other Throwable is logged and
			// then wrapped in a RuntimeException.
			if (error instanceof RuntimeException)
			{
				throw (RuntimeException)error;
			}
			if (error instanceof Error)
			{
				throw (Error)error;
			}

			System.err.println("The following error occurred while trying to paint the text effect \""
					+ type + " " + options + "\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred while trying to paint the text effect \""
					+ type + " " + options + "\".  See the error log for details.");
		}
	}

	/**
	 * May this animation be rendered using the Animation2D practices?
	 * Types without a registered renderer report true.
	 */
	public boolean canRenderFlash(String type)
	{
		CanvasAnimationRenderer renderer = 
			(CanvasAnimationRenderer)map.get(type);
		if (renderer == null)
		{
			return true;
		}
		
		return renderer.canRenderFlash(type);
	}
	
	
	public static Animation2D getAnimation2D(VisualCanvas canvas, Animation2D members, String type, String options, Object data)
	{
		CanvasAnimationRenderer renderer = 
			(CanvasAnimationRenderer)map.get(type);
		// With no renderer for the type, the members animation passed in is dropped.
		if (renderer == null)
		{
			return new StaticImageAnimation2D();
		}
		return renderer.getAnimation2D(canvas, members, type, options, data);
	}
}
