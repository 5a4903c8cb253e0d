package com.t4l.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;

/**
 * Wraps another <code>Graphics2D</code> and, when flattening, draws text as
 * filled glyph outlines, so the text reaches the wrapped graphics as shapes.
 */
public class FlattenTextGraphics2D extends OptimizedGraphics2D {
	final boolean flatten;

	/**
	 * @param flatten true to turn text into shapes; false to hand text on as
	 *        text
	 */
	public FlattenTextGraphics2D(Graphics2D g, boolean flatten) {
		super(g);
		this.flatten = flatten;
	}

	@Override
	public Graphics create() {
		// The copy wraps a copy of the wrapped graphics and flattens exactly as this one does.
		return new FlattenTextGraphics2D((Graphics2D) g.create(), flatten);
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		if (!flatten) {
			super.drawString(str, x, y);
		} else if (str.length() > 0) {
			// An empty string draws nothing while flattening.
			drawGlyphVector(getFont().createGlyphVector(getFontRenderContext(), str), x, y);
		}
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (!flatten) {
			super.drawString(iterator, x, y);
		} else if (iterator.getEndIndex() > iterator.getBeginIndex()) {
			TextLayout layout = new TextLayout(iterator, getFontRenderContext());
			// The outline is moved so the text's baseline starts at (x, y).
			fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
		}
	}

	@Override
	public void drawGlyphVector(GlyphVector gv, float x, float y) {
		// The outline is filled with the current paint, as the text would have been.
		if (flatten)
			fill(gv.getOutline(x, y));
		else
			super.drawGlyphVector(gv, x, y);
	}
}
