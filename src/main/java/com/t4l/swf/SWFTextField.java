/*
 * Draws a text-field definition as one AWT string in a system font decoded from the SWF font's
 * name, rather than from SWF glyphs. place returns a copy that carries the coordinate and color
 * transforms. getBounds2D applies the coordinate transform to the field's bounds, and paint uses
 * those bounds to position the text.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineTextField;
import com.t4l.awt.AffineTransformUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class SWFTextField extends SWFRenderable {
	FSDefineTextField source;
	SWFDocument myDoc;
	FSCoordTransform coordTransform;
	FSColorTransform colorTransform;
	
	public SWFTextField(SWFDocument doc, FSDefineTextField textField) {
		myDoc = doc;
		source = textField;
	}
	
	@Override
	public Object clone() {
		// The copy starts with no transforms; place sets them afterwards.
		return new SWFTextField(myDoc, source);
	}
	
	@Override
	SWFRenderable place(FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress) {
		SWFTextField textField = (SWFTextField)clone();
		
		System.out.println(coordTransform);
		System.out.println(colorTransform);
		textField.coordTransform = coordTransform;
		textField.colorTransform = colorTransform;
		
		return textField;
	}

	@Override
	public void paint(Graphics2D g) {
		getBounds2D(); 
		SWFFont swfFont = (SWFFont)myDoc.get(source.getFontIdentifier());
		Font font = Font.decode(swfFont.getName());
		// Font height and bounds are in twips, hence the division by 20.
		font = font.deriveFont(source.getFontHeight()/20f);
		float descent = font.getLineMetrics(source.getInitialText(), 0, source.getInitialText().length(), g.getFontRenderContext()).getDescent();
		g.setFont(font);
		g.setColor(SWFDocument.convert(source.getColor()));
		// The baseline sits at the bottom of the bounds, raised by the descent, so descenders stay
		// inside the box.
		g.drawString(source.getInitialText(), (int)getBounds2D().getX(), (int)getBounds2D().getMaxY()-descent);
	}

	@Override
	public Rectangle2D getBounds2D() {
		FSBounds sourceBounds = source.getBounds();
		Rectangle2D bounds = new Rectangle2D.Float(sourceBounds.getMinX()/20f, sourceBounds.getMinY()/20f, sourceBounds.getWidth()/20f, sourceBounds.getHeight()/20f);		
		if(coordTransform != null) {
			bounds = AffineTransformUtils.transform(SWFDocument.convert(coordTransform), bounds);
		}
		return bounds;
	}
}
