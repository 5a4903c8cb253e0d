/*
 * Path instruction that sets the line style; clones share the same style object rather than
 * copying it.
 */
package com.t4l.swf;

import com.flagstone.transform.FSLineStyle;

class SetLine extends Instruction {
	FSLineStyle line;
	
	public SetLine(FSLineStyle line) {
		this.line = line;
	}
	
	@Override
	public Object clone() {
		return new SetLine(line);
	}
	
	@Override
	public String toString() {
		return "SetLine[ " + line + " ]";
	}
}
