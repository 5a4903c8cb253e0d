/*
 * Resolves one no-argument method per target object at construction and, on each action, invokes
 * it on the first eligible target. The two-target form gives a fallback: if the first target is an
 * editor that should not show, an invisible component, or its call throws, the second is tried.
 */
package com.t4l.swing;

import com.t4l.editor.Editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

/**
 *
 * A mechanism for creating an Action that reflects back against the enclosing
 * class.  Useful so we can click a menu item without having to duplicate the corresponding code.
 *
 */
public class ReflectionAction extends AbstractAction {

  private static final long serialVersionUID = 1L;
    /**
     * Parallel arrays of equal length holding the target, method name and resolved method at each
     * index.
     */
    final Object[] obj;
    final String[] name;
    final Method[] method;

    public ReflectionAction(Object src, String methodName) throws NoSuchMethodException {
        this(new Object[]{src}, new String[]{methodName});
    }

    private ReflectionAction(Object[] objArray, String[] stringArray) throws NoSuchMethodException {
        obj = objArray;
        name = stringArray;
        method = new Method[obj.length];
        for (int i = 0; i < obj.length; i++) {
            try {
                // getMethod finds public no-argument methods, inherited ones included.
                method[i] = obj[i].getClass().getMethod(name[i], new Class[]{});
            }
            catch (NoSuchMethodException e) {
                // fall back to non-public no-arg methods in the class hierarchy
                Class<?> c = obj[i].getClass();
                // Walks from the target's class up through its superclasses and takes the first
                // no-argument match, so a method declared lower in the hierarchy wins over one of
                // the same name higher up.
                search:
                while (c != null) {
                    Method[] mm = c.getDeclaredMethods();
                    for (int j = 0; j < mm.length; j++) {
                        Method m2 = mm[j];
                        if (m2.getName().equals(name[i])) {
                            if (m2.getParameterTypes().length == 0) {
                                method[i] = m2;
                                break search;
                            }
                        }
                    }
                    c = c.getSuperclass();
                }
                // If nothing matched, the original lookup failure is rethrown and construction
                // fails.
                if (method[i] == null) throw e;
            }
            finally {
            	if (method[i] != null)
				method[i].setAccessible(true);
            }
        }
    }

    public ReflectionAction(Object src1, String methodName1,
                            Object src2, String methodName2) throws NoSuchMethodException {
        this(new Object[]{src1, src2}, new String[]{methodName1, methodName2});
    }

    public void actionPerformed(ActionEvent e) {
        for (int i = 0; i < obj.length; i++) {
        	boolean	abort = false;
        	if (obj[i] instanceof Editor) {
        		Editor	editor = (Editor)obj[i];
         		if (!editor.shouldShow()) abort = true;
         	}
         	if (obj[i] instanceof Component) {
         		Component	c = (Component)obj[i];
         		if (!c.isVisible()) abort = true;
         	}
         	if (abort) continue;
            try {
         		method[i].setAccessible(true);
                method[i].invoke(obj[i], new Object[]{});
                // Only one target runs per action; later targets act only as fallbacks.
                return; // jump out of the loop
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
