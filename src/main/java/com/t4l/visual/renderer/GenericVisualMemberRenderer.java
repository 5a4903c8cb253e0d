/*
 * Paints a member by calling its own paintMember with the tick from the options, and reports
 * caching as not applicable. Children are painted through a paintMemberChildren(Graphics2D) method
 * found by reflection on the member's runtime class. Each class is searched once, with results
 * kept in static maps shared by all instances. If no method is found or its call throws, the
 * superclass paints the children.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.Cacheable;
import com.t4l.reflect.Reflection;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class GenericVisualMemberRenderer<T extends VisualMember> extends VisualMemberRenderer<T> {

	@Override
	public void paintMember(Graphics2D g, T visualMember, Map<VisualComponentRenderer.RenderOption, Object> options)
	{
		visualMember.paintMember(getTick(options), g);
	}

	@Override
	public Cacheable.CacheState getCacheState(T visualComponent) {
		return Cacheable.CacheState.NOT_APPLICABLE;
	}

	private static Set<Class> searchedClasses = new HashSet<Class>();
	private static Map<Class, Method> paintMemberChildrenMethod = new Hashtable<Class, Method>();

	@Override
	public void paintMemberChildren(Graphics2D g, T visualMember, Map<VisualComponentRenderer.RenderOption, Object> options)
	{
		// Check for the paintMemberChildren method
		Class c = visualMember.getClass();
		// The lock covers both the check-and-add and the put, so each class is searched once even
		// with concurrent callers; classes lacking the method are never searched again.
		synchronized (searchedClasses) {
			if (searchedClasses.add(c)) {
				// Only search for the method once
				Method method = Reflection.getMethod(c.getName(), "paintMemberChildren",
						new Class[] { Graphics2D.class }, null);
				if (method != null) {
					paintMemberChildrenMethod.put(c, method);
				}
			}
		}

		// Invoke the method
		Method method = paintMemberChildrenMethod.get(c);
		if (method != null) {
			try {
				method.invoke(visualMember, g);
				return;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// If no such method is available or it failed, revert to the default way of painting the children.
		super.paintMemberChildren(g, visualMember, options);
	}

}
