/*
 * Base for instructions; each subclass must supply a public clone.
 */
package com.t4l.swf;

abstract class Instruction
	{
	@Override
	abstract public Object clone();
	}
