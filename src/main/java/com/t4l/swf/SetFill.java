/*
 * Path instruction that sets the current fill style; clones share the same style object.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class SetFill extends Instruction {
	FSFillStyle fill;
	
	public SetFill(FSFillStyle fill) {
		this.fill = fill;
	}
	
	@Override
	public Object clone() {
		return new SetFill(fill);
	}
	
	@Override
	public String toString() {
		return "SetFill[ " + fill + " ]";
	}
}
