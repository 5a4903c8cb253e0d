package com.t4l.reflect;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reaches classes and members by name, for code that must run whether or not an optional class
 * (a platform library, a media toolkit) is present.
 */
public class Reflection {

	/**
	 * Holds the next int to hand out for each class; it is only touched inside the synchronized
	 * getUniqueInt.
	 */
	private static final Map<Class<?>, Integer> uniqueInts = new HashMap<Class<?>, Integer>();

	/**
	 * @return an int that no static int constant of c uses and that no earlier call for c has
	 *         returned.
	 */
	public static synchronized int getUniqueInt(Class<?> c) {
		// The first call for a class scans its constants; later calls count up from the stored
		// value.
		Integer next = uniqueInts.get(c);
		if (next == null) {
			// Because max starts at 0, the first result is at least 1, even with no int constants
			// or only negative ones. For example, constants 3 and 7 give 8, then 9.
			int max = 0;
			for (Field f : c.getDeclaredFields()) {
				// Only static fields declared as int in c itself count; Integer fields and
				// inherited fields do not.
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
					try {
						// Making fields accessible lets private constants count too.
						f.setAccessible(true);
						max = Math.max(max, f.getInt(null));
					} catch (Exception e) {
						// an unreadable field is left out
					}
				}
			}
			next = Integer.valueOf(max + 1);
		}
		// The stored value is always one past the value returned.
		uniqueInts.put(c, Integer.valueOf(next.intValue() + 1));
		return next.intValue();
	}

	/**
	 * @return the name of the first public static field of c whose value equals value, or the
	 *         value as text when there is none.
	 */
	public static String nameStaticField(Class<?> c, Object value) {
		// getFields includes inherited public fields, and its order is not specified, so when
		// several fields match, which name is "first" is not fixed.
		for (Field f : c.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) continue;
			try {
				// A null value throws here and is caught for every field, so the result is "null".
				// An Integer never equals a Long constant.
				if (value.equals(f.get(null))) return f.getName();
			} catch (Exception e) {
				// an unreadable field is left out
			}
		}
		return String.valueOf(value);
	}

	/**
	 * Creates an instance with the no-argument constructor.
	 * 
	 * @return the instance, or null when the class or constructor is missing or fails otherwise.
	 */
	public static Object create(String className, boolean printErrors) {
		return create(className, new Object[0], printErrors);
	}

	/**
	 * Creates an instance with the first public constructor that takes the arguments given. An
	 * unchecked exception or error that the constructor itself throws reaches the caller.
	 * 
	 * @return the instance, or null when the class or constructor is missing or fails otherwise.
	 */
	public static Object create(String className, Object[] args, boolean printErrors) {
		try {
			Class<?> c = Class.forName(className);
			for (Constructor<?> k : c.getConstructors()) {
				// getConstructors has no fixed order, so when two constructors both accept the
				// arguments, either may be used. A null argument fits any non-primitive parameter.
				if (accepts(k.getParameterTypes(), args)) return k.newInstance(args);
			}
			if (printErrors) System.err.println("Reflection.create: no constructor of " + className + " fits the arguments");
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Unchecked causes are rethrown unwrapped; a checked cause gives null.
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			if (printErrors) e.printStackTrace();
		} catch (Throwable t) {
			if (printErrors) t.printStackTrace();
		}
		return null;
	}

	public static Method getMethod(String className, String methodName, Class<?>[] argTypes) {
		return getMethod(className, methodName, argTypes, System.err);
	}

	/**
	 * @param errors where a missing class or method is reported, or null to stay silent.
	 * @return the public method, or null when it is missing.
	 */
	public static Method getMethod(String className, String methodName, Class<?>[] argTypes, PrintStream errors) {
		try {
			// This lookup needs the exact parameter types, with no boxing or subclass matching,
			// unlike findMethod.
			return Class.forName(className).getMethod(methodName, argTypes);
		} catch (Throwable t) {
			if (errors != null) t.printStackTrace(errors);
			return null;
		}
	}

	public static Object invokeStaticMethod(String className, String methodName) throws Exception {
		return invokeStaticMethod(className, methodName, new Object[0]);
	}

	/**
	 * Calls the first public static method of that name that takes the arguments given.
	 * 
	 * @throws Exception when the class or method is missing, or what the method throws.
	 */
	public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
		Class<?> c = Class.forName(className);
		Method m = findMethod(c, methodName, args);
		// A missing class has already thrown ClassNotFoundException at Class.forName.
		if (m == null) throw new NoSuchMethodException(className + "." + methodName);
		try {
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// An Exception cause is rethrown unwrapped; an Error cause stays wrapped in the
			// InvocationTargetException.
			if (cause instanceof Exception) throw (Exception) cause;
			throw e;
		}
	}

	/**
	 * Calls a public method of c on target (null for a static method).
	 * 
	 * @return whether the method was found and returned normally.
	 */
	public static boolean invokeMethod(Class<?> c, Object target, String methodName, Object[] args) {
		Method m = findMethod(c, methodName, args);
		if (m == null) return false;
		try {
			m.invoke(target, args);
			return true;
		} catch (Exception e) {
			// Any failure, including one thrown by the method itself, is printed and reported as
			// false.
			e.printStackTrace();
			return false;
		}
	}

	private static Method findMethod(Class<?> c, String methodName, Object[] args) {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) return m;
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		// A null argument array is treated as no arguments, matching how reflection invokes with
		// null.
		if (args == null) args = new Object[0];
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			// Reflection passes primitive arguments boxed, so an int parameter accepts an Integer;
			// there is no widening, so an int parameter rejects a Long.
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			if (args[i] == null) {
				// A null cannot be unboxed, so it never fits a primitive parameter.
				if (types[i].isPrimitive()) return false;
			} else if (!t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> p) {
		if (p == int.class) return Integer.class;
		if (p == boolean.class) return Boolean.class;
		if (p == long.class) return Long.class;
		if (p == double.class) return Double.class;
		if (p == float.class) return Float.class;
		if (p == short.class) return Short.class;
		if (p == byte.class) return Byte.class;
		if (p == char.class) return Character.class;
		return Void.class;
	}
}
