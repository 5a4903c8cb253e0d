package com.t4l.util;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A basic implementation of a WeaklyReferencedActionListener which calls an internal
 * method when its actionPerformed() is called.
 * 
 * This implementation is used primarily when vanilla operation is needed (calling one method) and 
 * prevents you from having to write dozens of basic inner classes for this purpose.
 */
public class BasicWeaklyReferencedActionListener<T> extends WeaklyReferencedActionListener<T>{
	
	/**
	 * This method will be called when actionPerformed is sent. The constructor
	 * makes it accessible. 
	 */
	Method method;
	/** The arguments which will be sent to the Method when actionPerformed is sent. */
	Object[] arguments;
	
	/**
	 * Creates a ActionListener which calls the method given forwards with no arguments.
	 * NOTE: No parameters will be given to the method that is called. 
	 * @param referent the object whose method is called
	 * @param methodName the method name to send forward
	 */
	public BasicWeaklyReferencedActionListener(T referent, String methodName){
		// With an empty argument array, only a method with no parameters can match.
		this(referent, methodName, new Object[0]);
	}
	
	/**
	 * Creates a ActionListener which calls the method given forwards with the parameters given.
	 * 
	 * The method is looked up in the referent's class and its superclasses, and needs
	 * parameters that match the types of the arguments given.
	 * 
	 * @param referent the object whose method is called
	 * @param methodName the method name to send forward
	 * @param arguments an array of parameters to send
	 */
	public BasicWeaklyReferencedActionListener(T referent, String methodName, Object[] arguments){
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
	
	
	public void actionPerformed(T referent, ActionEvent e){
		try {
			// The same arguments array is used on every call; reflection failures and exceptions
			// thrown by the target are rethrown as a RuntimeException that carries the cause.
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
