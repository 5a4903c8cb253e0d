/*
 * Holds one run of text drawn in a single font, size, style and color. Each setter does nothing
 * while locked, and on a real change notifies the listeners and clears the cached width, so later
 * layout recomputes it. Size and style are kept apart from the font object and folded back into it
 * by getFont and equals. Every character index reports the same attributes.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.text.AttributeSetSource;
import com.t4l.text.EmptyAttributedString;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class SimpleTextBox extends AlignedTextBox implements AttributeSetSource {
	Font font; // font is derived from size and style
	float size; 
	String text;
	Color color;
	int style = Font.PLAIN;
	/**
	 * Holds ChangeListeners and PropertyChangeListeners together; fireListeners tells them apart
	 * by type.
	 */
	Vector listeners;
    
	protected Font getFont(int chIndex) {
		return font;
	}
	/**
	 * ChangeListeners get a bare ChangeEvent, others a PropertyChangeEvent with old and new values
	 * as strings; an exception from one listener is logged and the rest still run.
	 */
	protected void fireListeners(String propertyName, String oldValue, String newValue){
		if (listeners == null) return;
		for (int i = 0; i < listeners.size(); i++) {
			Object l = listeners.get(i);
			try {
				if (l instanceof ChangeListener) {
					((ChangeListener)l).stateChanged(new ChangeEvent(this));
				} else ((PropertyChangeListener)l).propertyChange(new PropertyChangeEvent(this,propertyName, oldValue,newValue));
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}
	public void addPropertyChangeListener(PropertyChangeListener list) {
		if (listeners == null) listeners = new Vector();
		// Adding the same listener twice has no effect.
		if (listeners.contains(list)) return;
		listeners.add(list);
	}
	public void removePropertyChangeListener(PropertyChangeListener list) {
		if (listeners == null) return;
		listeners.remove(list);
	}
	public void addChangeListener(ChangeListener list) {
		if (listeners == null) listeners = new Vector();
		if (listeners.contains(list)) return;
		listeners.add(list);
	}
	public void removeChangeListener(ChangeListener list) {
		if (listeners == null) return;
		listeners.remove(list);
	}    
    public void translate(double dx, double dy) {
        Rectangle2D bounds = getBounds();
        bounds = (Rectangle2D) MiscAWT.translate(bounds,dx,dy);
        setBounds(bounds);
    }

    
    public SimpleTextBox(String fontName, float fontSize, String text, Color color, boolean default2D) {
        super();
        // setFont resets size and style from the font, so the 14-point placeholder is replaced by
        // fontSize in the next call.
        setFont(new Font(fontName,Font.PLAIN,14));
        setSize(fontSize);
        setText(text);
        setColor(color);
        setRendering(default2D);
    }
    
    private void setRendering(boolean default2D) {
        // The default 2D rendering on Windows turns off antialiasing and fractional metrics; every
        // other case turns both on.
        if (default2D && OSTricks.usingWindows) {
            setAntialias(false);
            setFractionalMetrics(false);
        } else {
            setAntialias(true);
            setFractionalMetrics(true);
        }
    }
    
    
    

	public SimpleTextBox(Font font, String text, Color color, boolean default2D) {
        super();
		setFont(font);
		// setFont passes the integer point size to setSize, so the float size is set again
		// afterwards: a 12.5-point font is briefly 12, then 12.5.
		setSize(font.getSize2D());
		setText(text);
		setColor(color);
        setRendering(default2D);
	}
	
	public SimpleTextBox(SimpleTextBox t) {
        super();
		// Order matters: size and style come after setFont, which would otherwise overwrite them
		// with the font's own values.
		setFont(t.font);
		setSize(t.size);
		setColor(t.color);
		setText(t.text);
		setStyle(t.style);
		setHorizontalAlignment(t.getHorizontalAlignment());
		setHorizontalJustification(t.getHorizontalJustification());
		setVerticalAlignment(t.getVerticalAlignment());
		setVerticalJustification(t.getVerticalJustification());
		setAntialias(t.isAntialiasOn());
		setFractionalMetrics(t.isFractionalMetricsOn());
	}
	
	public Font getFont() {
		// Rebuilds the font from the separate size and style fields and stores it, so those fields
		// win over whatever the font object held.
		font = font.deriveFont(size).deriveFont(style);
		return font;
	}
    
	public void setFont(Font f) {
		if (locked) return;
        
		String oldName = null;
		if (font != null) oldName = font.getName();
		font = f;
		setSize(f.getSize());
		setStyle(f.getStyle());
		String name = null;
		if (font != null) name = font.getName();
		// Only a change of font name is reported here; size and style changes are reported by
		// setSize and setStyle.
		boolean changed = true;
		if (oldName == null) {
			if (name == null) return;
			else fireListeners("font name", "none",name);
		} else if (font == null) {
			fireListeners("font name",oldName,"none");
		} else if (!oldName.equals(name)) {
			fireListeners("font name",oldName, name);
		} else changed = false;
		if (changed) clearCache();
	}
	public String getText() {
		return text;
	}
    public void setAttributedString(AttributedString s) {
        if (locked) return;
        setText(MiscAWT.getString(s));
    }
	public void setStyle(int i) {
		if (locked) return;
		int oldStyle = style;
		style = i;
		if (oldStyle != style) {
			fireListeners("font style",oldStyle + "", style + "");
			clearCache();
		}
	}
	public int getStyle() {
		return style;
	}    
	public void setText(String s) {
		if (locked) return;
		// Equal text returns at once; a null value is reported to listeners as "none".
		if (text != null && text.equals(s)) return;
		String oldText = text;
		text = s;
		boolean changed = true;
		if (oldText == null) {
			if (text == null) return;
			else fireListeners("text", "none", text);
		} else if (text == null) {
			fireListeners("text",oldText, "none");
		} else if (!oldText.equals(text)) {
			fireListeners("text",oldText, text);
		} else changed = false;
		if (changed) clearCache();
	}
    float cachedWidth = -1;
    public float getWidth(FontRenderContext frc) {
        // Zero or negative means not yet measured, so a width of 0 is measured again on each call.
        if (cachedWidth <= 0) cachedWidth = super.getWidth(frc);
        return cachedWidth;
    }
    public float getWidth(Graphics2D g) {        
        if (cachedWidth <= 0) cachedWidth = super.getWidth(g);
        return cachedWidth;
    }
    protected void clearCache() {
        cachedWidth = -1;
        super.clearCache();
    }
    public boolean delete() {
        throw new RuntimeException("Delete() not supported in SimpleTextBoxes.");
    }
	public float getSize() {
		return size;
	}
	public int getTextLength() {
		if (text == null) return 0;
		return text.length();
	}
	public void setSize(float s) {
		if (locked) return;
		float oldSize = size;
		size = s;
		if (oldSize!= size) {
			fireListeners("font size", oldSize + "", size + "");
			clearCache();
		}
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color c) {
		if (locked) return;
		Color oldColor = color;
		color = c;
		boolean changed = true;
		if (oldColor == null) {
			if (c == null) return;
			fireListeners("color","none", color.toString());
		} else if (color == null) {
			fireListeners("color",oldColor.toString(),"none");
		} else if (!color.equals(oldColor)) {
			fireListeners("color",oldColor.toString(), color.toString());
		} else changed = false;
		if (changed) clearCache();		                        
	}
	public boolean equals(Object obj) {
		if (!super.equals(obj)) return false;
		if (obj == this) return true;
		if (!(obj instanceof SimpleTextBox)) return false;
		SimpleTextBox t = (SimpleTextBox)obj;
		if (!color.equals(t.color)) return false;
		// Both fonts are normalized from size and style before comparing, which also rewrites the
		// other box's font field.
		font = font.deriveFont(size).deriveFont(style);
		t.font = t.font.deriveFont(t.size).deriveFont(t.style);
		if (!font.equals(t.font)) return false;
		if (!text.equals(t.text)) return false;
		return true;
	}

    public AttributedString getAttributedString() {
        // AttributedString cannot take attributes on an empty string, so empty or null text yields
        // an EmptyAttributedString carrying the font and color in a map.
        if (text == null || text.length() == 0) {
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
            attributes.put(TextAttribute.FONT, getFont());
            attributes.put(TextAttribute.FOREGROUND, color);
            return new EmptyAttributedString(attributes);
        }
        
        AttributedString as = new AttributedString(text);
        as.addAttribute(TextAttribute.FONT, getFont());
        as.addAttribute(TextAttribute.FOREGROUND, color);
        return as;
    }
    @Override
    public AttributeSetSource getAttributeSetSource() {
        return this;
    }
 // return attribute set at given character index    
    public AttributeSet getAttributes(int characterIndex) {
        // The index is ignored: every position gets the same font and color.
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        attributes.addAttribute(TextAttribute.FONT, this.getFont());
        attributes.addAttribute(TextAttribute.FOREGROUND, this.color);
        return attributes;
    }
}
