package com.t4l.visual.effects;

import java.io.Serializable;

/**
 * Serializable base for object animations.
 */
public abstract class AbstractObjectAnimation implements ObjectAnimation ,Serializable{


	/**
	 * Adds no members; only fixes the serial version for subclasses.
	 */
	private static final long serialVersionUID = 1L;



	
}
