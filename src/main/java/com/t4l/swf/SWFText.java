/*
 * Turns a run of FSText records into one list of glyph outlines that can be painted and measured
 * as a unit. The constructor looks up each record's font in the document, clones that font's glyph
 * shape for every character, then scales, offsets and colors the clone. Copies made by clone and
 * place hold their own shape clones, so the font's glyphs are left unchanged. Bounds are the union
 * of the glyph bounds.
 */
package com.t4l.swf;

import com.flagstone.transform.FSCharacter;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSText;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

public class SWFText extends SWFRenderable {
	/**
	 * Holds SWFAttributedShape glyphs in drawing order; each is a private clone, so transforming
	 * them here does not reach the font.
	 */
	Vector shapes = new Vector();

	public SWFText(SWFDocument doc, ArrayList textObjects) {
		// Font, scale and offsets carry over between records: an identifier of 0, or a field equal
		// to Integer.MIN_VALUE, keeps the previous record's value.
		int fontIndex = 0;
		float scale = 1f;
		float dx = 0, dy = 0;
		for (int i = 0; i < textObjects.size(); ++i) {
			FSText text = (FSText)textObjects.get(i);
			ArrayList chars = text.getCharacters();
			int height = text.getHeight();
			if (text.getIdentifier() != 0) {
				fontIndex = text.getIdentifier();
			}

			SWFFont font = (SWFFont) doc.get(fontIndex);
			if (font == null) throw new NullPointerException("couldn't find font id "+text.getIdentifier());

			if (height != Integer.MIN_VALUE) {
				// SWF sizes are in twips, so dividing by 20 gives pixels; for example, a height of
				// 240 with a font height of 12 gives a scale of 240/20/12 = 1.
				scale = (float)height/20f/font.getHeight();
			}
			if (text.getOffsetX() != Integer.MIN_VALUE) {
				dx = (float)text.getOffsetX()/20f;
			}

			if (text.getOffsetY() != Integer.MIN_VALUE){
				dy = (float)text.getOffsetY()/20f;
			}

			for (int j = 0; j < chars.size(); ++j) {
				FSCharacter character = (FSCharacter) chars.get(j);
				if (character == null) throw new NullPointerException();

				SWFAttributedShape shape = (font.shapes[character.getGlyphIndex()]);
				shape = (SWFAttributedShape) shape.clone();
				if (shape != null)
				{
					AffineTransform transform = new AffineTransform();
					transform.translate(dx, dy);
					transform.scale(scale, scale);
					shape.transform(transform);

					shape.setStartingFill(text.getColor());
					shapes.add(shape);
				}

				// The pen moves right by each glyph's advance, so an advance of 200 moves the next
				// glyph 10 units; dx carries into the next record unless that record sets its own
				// X offset.
				dx += (float)character.getAdvance()/20f;
			}
		}
	}

	public SWFText(SWFText text) {
		for (int i = 0; i < text.shapes.size(); ++i) {
			SWFAttributedShape shape = (SWFAttributedShape)text.shapes.get(i);
			shapes.add(shape.clone());
		}
	}

	@Override
	public Object clone() {
		return new SWFText(this);
	}

	@Override
	SWFRenderable place(FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress) {
		SWFText text = new SWFText(this);
		text.transform(coordTransform);
		text.transform(colorTransform);
		return text;
	}

	public void transform(FSColorTransform transform) {
		if (transform == null) return;

		for (int i = 0; i < shapes.size(); ++i) {
			SWFAttributedShape shape = (SWFAttributedShape)shapes.get(i);
			if (shape != null) shape.transform(transform);
		}
	}

	public void transform(FSCoordTransform transform) {
		if (transform == null) return;
		AffineTransform t2d = SWFDocument.convert(transform);
		for (int i = 0; i < shapes.size(); ++i) {
			SWFAttributedShape shape = (SWFAttributedShape)shapes.get(i);
			if (shape != null) shape.transform(t2d);
		}
	}

	@Override
	public void paint(Graphics2D g) {
		for (int i = 0; i < shapes.size(); ++i) {
			SWFAttributedShape shape = (SWFAttributedShape)shapes.get(i);
			shape.paint(g);
		}
	}

	@Override
	public Rectangle2D getBounds2D() {
		// Stays null when there are no shapes, so empty text reports null bounds.
		Rectangle2D bounds = null;
		for (int i = 0; i < shapes.size(); ++i) {
			SWFAttributedShape shape = (SWFAttributedShape)shapes.get(i);
			if (shape != null) {
				if (bounds == null) bounds = shape.getBounds();
				else {
					if (shape.getBounds() != null) {
						bounds = bounds.createUnion(shape.getBounds());
					}
				}
			}
		}
		return bounds;
	}
}
