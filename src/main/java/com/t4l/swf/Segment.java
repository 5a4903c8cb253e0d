/*
 * One step of a shape outline: type 0 moves, 1 draws a line and 2 draws a quadratic curve, with
 * data holding the points.
 */
package com.t4l.swf;

import com.flagstone.transform.FSFillStyle;

class Segment extends Instruction {
	int type;
	float[] data;
	FSFillStyle fill;
	FSFillStyle altFill;
	int altFillARGB;
	int fillARGB;
	int pathID;
	int id;
	
	public Segment(int type, float[] data) {
		this.type = type;
		this.data = data;
	}
	/**
	 * Copies the points but not the fills, colors or ids, which start null or zero in the copy.
	 */
	@Override
	public Object clone() {
		float[] newData = new float[data.length];
		System.arraycopy(data, 0, newData, 0, data.length);
		return new Segment(type, newData);
	}
	@Override
	public String toString() {
		if(type == 2) {
			return "q " + data[0] + ", " + data[1] + ", " + data[2] + ", " + data[3] + "";
		}
		else if(type == 1) {
			return "l " + data[0] + ", " + data[1] + "";
		}
		else if(type == 0) {
			return "m " + data[0] + ", " + data[1] + "";
		}
		else {
			throw new RuntimeException("Unexpected type: " + type);
		}
	}
}
