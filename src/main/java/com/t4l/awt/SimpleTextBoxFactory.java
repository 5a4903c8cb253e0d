/*
 * Hands out SimpleTextBox instances for given text, built from one fixed font name, size, color
 * and rendering choice, and reuses a box made earlier for the same text. With useCloset the box is
 * looked up under a key holding this factory's id and stored again with the lifetime on every
 * call; otherwise it lives in a Hashtable owned by this factory. Callers share the returned box,
 * so changes to it show for later requests of the same text.
 */
package com.t4l.awt;

import com.t4l.Closet;

import java.awt.Color;
import java.util.Hashtable;

public class SimpleTextBoxFactory {
	String fontName;
	float fontSize;
	Color color;
	boolean useDefaults;
	boolean useCloset;
	private static int idCtr = 0;
	/**
	 * Each factory gets a distinct id, keeping its Closet keys apart from other factories' keys.
	 */
	int id = idCtr++;
	
	public SimpleTextBoxFactory(String fontName, float fontSize, Color c, boolean useDefaults, boolean useCloset) {
		this.fontName  =fontName;
		this.fontSize = fontSize;
		this.color = c;
		this.useDefaults = useDefaults;
		this.useCloset = useCloset;
	}
	
	Hashtable table;
	long lifetime = 1500000L;
	public SimpleTextBox get(String s) {
		if (useCloset) {
			String key = "SimpleTextBoxFactory id=" + id + " text=" + s;
			SimpleTextBox stb = (SimpleTextBox)Closet.get(key);
			if (stb == null) stb = new SimpleTextBox(fontName, fontSize, s, color, useDefaults);			
			Closet.put(key,stb, lifetime, false);
			return stb;
		} else {
			if (table == null) table = new Hashtable();
			SimpleTextBox stb = (SimpleTextBox)table.get(s);
			if (stb == null) {
				stb = new SimpleTextBox(fontName, fontSize, s, color, useDefaults);			
				table.put(s,stb);			
			}
			return stb;
		}		
	}
}
