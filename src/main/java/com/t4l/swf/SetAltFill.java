/*
 * Path instruction that sets the alternate fill style; a clone shares the same style object.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class SetAltFill extends Instruction {
	FSFillStyle fill;
	
	public SetAltFill(FSFillStyle fill) {
		this.fill = fill;
	}

	@Override
	public Object clone() {
		return new SetAltFill(fill);
	}
	
	@Override
	public String toString() {
		return "SetAltFill[ " + fill + " ]";
	}
}
