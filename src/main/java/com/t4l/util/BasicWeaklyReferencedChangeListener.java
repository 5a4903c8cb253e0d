package com.t4l.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;

/**
 * A basic implementation of a WeaklyReferencedChangeListener which calls an internal
 * method when its stateChanged() is called.
 * 
 * This implementation is used primarily when vanilla operation is needed (calling one method) and 
 * prevents you from having to write dozens of basic inner classes for this purpose.
 */

public class BasicWeaklyReferencedChangeListener<T> extends WeaklyReferencedChangeListener<T>{
	
	/**
	 * This method will be called when stateChanged is sent. The constructor
	 * makes it accessible. 
	 */
	Method method;
	/** The arguments which will be sent to the Method when stateChanged is sent. */
	Object[] arguments;
	
	/**
	 * Creates a ChangeListener which calls the method given forwards with no arguments.
	 * @param referent the object whose method is called
	 * @param methodName the method name to send forward
	 */
	public BasicWeaklyReferencedChangeListener(T referent, String methodName){
		// With an empty argument array, only a method with no parameters can match;
		// updateMenuIcons in ActionList is found this way.
		this(referent, methodName, new Object[0]);
	}
	
	/**
	 * Creates a ChangeListener which calls the method given forwards with the parameters given.
	 * 
	 * The method is looked up in the referent's class and its superclasses, and needs
	 * parameters that match the types of the arguments given.
	 * 
	 * @param referent the object whose method is called
	 * @param methodName the method name to send forward
	 * @param arguments an array of parameters to send
	 */
	public BasicWeaklyReferencedChangeListener(T referent, String methodName, Object[] arguments){
		super(referent);
		
		this.arguments = arguments;
		
		// Searches declared methods from the referent's class upward, so private and inherited
		// methods are found, and the most derived match wins. Object's own methods are never
		// searched.
		Class clazz = referent.getClass();
		while(!clazz.equals(Object.class)){
			
			Method[] methods = clazz.getDeclaredMethods();
			for(int i=0; i<methods.length; i++){
				
				Class[] params = methods[i].getParameterTypes();
				
				if(methods[i].getName().equals(methodName) && params.length == arguments.length){
					
					boolean is = true;
					for(int j=0; j<params.length && is; j++){

						// A boolean parameter accepts a Boolean argument, because isInstance is
						// false for primitive types; other primitive types do not match, and a
						// null argument throws NullPointerException here.
						if(params[j].equals(boolean.class) && arguments[j].getClass().equals(Boolean.class)){
							continue;
						}
						
						if(!params[j].isInstance(arguments[j])){
							is = false;
						}
						
					}
					
					if(is){
						// Needed because the method found may be private or in a class that is not
						// accessible.
						methods[i].setAccessible(true);
						method = methods[i];
						return;
					}
				}
			}
			
			clazz = clazz.getSuperclass();
		}
		
		// When no method matches, clazz is always Object.class here, so the message names Object
		// rather than the referent's class.
		throw new IllegalArgumentException("the method \"" + methodName + "\" was not found in " + clazz.getName());
	}
	
	
	public void stateChanged(T referent, ChangeEvent e){
		try {
		    // The ChangeEvent is not passed on; exceptions thrown by the target arrive wrapped in
		    // a RuntimeException.
		    method.invoke(referent, arguments); 
		}
		catch (IllegalArgumentException e1) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e1);
			throw e2;
		}
		catch (IllegalAccessException e1) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e1);
			throw e2;
		}
		catch (InvocationTargetException e1) {
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e1);
			throw e2;
		}
	}

}
