/*
 * Keeps one static registry from effect name to renderer and routes every text-effect call through
 * it. The static initializer registers NewTextObjectEffects before NewTextEffects, and a name
 * already present is never replaced, so the earlier renderer wins on duplicates. Callers list the
 * names valid for a selection, read options, paint a frame, or build flash animations and their
 * images.
 */
package com.t4l.text.effects;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;
import com.welvovo.animation2d.Animation2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class TextAnimationManager
{

	static Hashtable<String,TextAnimationRenderer> map = new Hashtable<String,TextAnimationRenderer>();

	static
	{
		initialize();
	}

	/**
	 * A name qualifies only if its renderer accepts every target; with no targets all names are
	 * returned, sorted by the TreeSet.
	 */
	public static String[] getNames(VisualMember[] targets)
	{
		TreeSet<String> set = new TreeSet<String>();
		Iterator<Map.Entry<String,TextAnimationRenderer>> iter = (map.entrySet()).iterator();
		while(iter.hasNext()){
			Map.Entry<String,TextAnimationRenderer> entry = iter.next();
			boolean valid = true;
			for (int i = 0;valid && i < targets.length;i++)
			{
				if (!entry.getValue().canRender(targets[i]))
					valid = false;
			}
			if (valid)
				set.add(entry.getKey());
		}
		return set.toArray(new String[set.size()]);
	}
	private static boolean added = false;
	/**
	 * The added flag makes this run once, so calls made after the static initializer do nothing.
	 */
	public static void initialize()
	{
		if (!added)
		{
			added = true;
			addObjectAnimationRenderer(new NewTextObjectEffects());
			addObjectAnimationRenderer(new NewTextEffects());
		}
	}
	/**
	 * If getNames throws, the error is logged and this renderer registers no names.
	 */
	public static void addObjectAnimationRenderer(TextAnimationRenderer renderer)
	{
		String[] names = {};
		try
		{
			names = renderer.getNames();
		}
		catch (Throwable t)
		{
			System.err.println("An error occurred while getting the names of the supported text effects:");
			ErrorManager.println(t);
		}
		for (int i = 0;i<names.length;i++)
		{
			if (!map.containsKey(names[i]))
			{
				map.put(names[i],renderer);
			}
		}
	}

	/**
	 * An unknown type makes r null; the resulting exception is caught and logged, and an empty
	 * array is returned. A renderer may still return null.
	 */
	public static String[] getOptions(String type)
	{
		TextAnimationRenderer r = map.get(type);
		String[] options = new String[0];
		try
		{
			options = r.getOptions(type);
		}
		catch (Throwable t)
		{
			System.err.println("An error occurred while getting the options for the text effect \""+type+"\"");
			ErrorManager.println(t);
		}
		return options;
	}
	
	/**
	 * Unknown types paint the member statically. Runtime exceptions and errors are rethrown
	 * unchanged; only checked throwables are logged and then wrapped.
	 */
	public static void paintAnimation(Graphics2D g, VisualMember animatedMember, String type, String options, float progress)
	{
		BasicTextEffects.setQuality(g);
		TextAnimationRenderer r = map.get(type);
		if (r == null)
		{
			animatedMember.paint(g,false);
			return;
		}
		Throwable error = null;
		// We aren't guaranteed that the VisualMember will paint properly.
		// Since we're a main entry point, catch any errors.
		try
		{
			r.paintAnimation(g,animatedMember,type,options,progress);
		}
		catch (Throwable t)
		{
			error = t;
		}
		if (error != null)
		{
			if (error instanceof RuntimeException)
				throw (RuntimeException)error;
			else if (error instanceof Error)
				throw (Error)error;
			System.err.println("The following error occurred while trying to paint the text effect \""+type+" "+options+"\":");
			ErrorManager.println(error);
			throw new RuntimeException("An error occurred whiel trying to paint the text effect \""+type+" "+options+"\".  See the error log for details.");
		}
	}
	public static boolean canFlashRender(VisualMember member, String effectName,String optionName)
	{
		TextAnimationRenderer r = map.get(effectName);
		if (r == null)
			return false;
		return r.canFlashRender(member,effectName,optionName);
	}
	/**
	 * Expects a registered effectName, such as one returned by getNames.
	 */
	public static Animation2D getFlashAnimation(VisualMember member, String effectName,String optionName)
	{
		TextAnimationRenderer r = map.get(effectName);
		return r.getFlashAnimation(member,effectName,optionName);
	}
	public static BufferedImage[] getFlashAnimationImages(VisualMember member, String effectName,String optionName)
	{
		TextAnimationRenderer r = map.get(effectName);
		return r.getFlashAnimationImages(member, effectName, optionName);
	}
}
