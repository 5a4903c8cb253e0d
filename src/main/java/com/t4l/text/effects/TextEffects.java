/*
 * Draws animated text effects for text box members at a given progress from 0 to 1. paintAnimation
 * rejects other members and empty text, maps the box alignment, clamps progress and picks an
 * effect method by comparing the effect name with localized strings. Most effects first lay the
 * text out, either as wrapped lines through getLayouts or as single characters with positions
 * through charLayout. They then draw each piece under a transform, alpha composite or offscreen
 * image derived from progress. Others paint the text box itself, shifted, distorted or restyled.
 * Shake and LeafBlower draw from a static random generator whose state carries over between calls,
 * so their jitter changes on every frame.
 */
package com.t4l.text.effects;

import com.t4l.Closet;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.TextBox;
import com.t4l.awt.TextLine;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.welvovo.animation2d.Animation2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;

public class TextEffects implements SwingConstants, TextAnimationRenderer {
	
	/**
	 * Brightness scale for FlipEffect, used as a percentage: brightness = dim * nprogress, so at
	 * nprogress 0.5 gradientBrightness receives -50 and 50.
	 */
	int dim = 100;
	/**
	 * Effect names come from localized lookups, so getNames, getOptions and paintAnimation all
	 * match on the localized text with equals rather than on fixed keys.
	 */
	String TYPEWRITER = Strings.Get("TextEffects.Typewriter"); //$NON-NLS-1$
	String SPIN = Strings.Get("TextEffects.Spin"); //$NON-NLS-1$
	String BOUNCE = Strings.Get("TextEffects.Bounce"); //$NON-NLS-1$
	String SHAKE = Strings.Get("TextEffects.Shake"); //$NON-NLS-1$
	String LEAFBLOWER = Strings.Get("TextEffects.LeafBlower"); //$NON-NLS-1$
	String FLUSH = Strings.Get("TextEffects.Flush"); //$NON-NLS-1$
	String TICKERTAPE = Strings.Get("TextEffects.TickerTape"); //$NON-NLS-1$
	String CREDITS = Strings.Get("TextEffects.Credits"); //$NON-NLS-1$
	String FLIP = Strings.Get("TextEffects.Flip"); //$NON-NLS-1$
	String SCIFI = Strings.Get("TextEffects.SciFi"); //$NON-NLS-1$
	
	/**
	 * Option names are also localized, and every effect matches its options string against these
	 * fields with equals.
	 */
	String IN = Strings.Get("TextEffects.In"); //$NON-NLS-1$
	String OUT = Strings.Get("TextEffects.Out"); //$NON-NLS-1$
	String LETTERSIN = Strings.Get("TextEffects.LettersIn"); //$NON-NLS-1$
	String LETTERSOUT = Strings.Get("TextEffects.LettersOut"); //$NON-NLS-1$
	String UP = Strings.Get("TextEffects.Up"); //$NON-NLS-1$
	String DOWN = Strings.Get("TextEffects.Down"); //$NON-NLS-1$
	String LEFT = Strings.Get("TextEffects.Left"); //$NON-NLS-1$
	String RIGHT = Strings.Get("TextEffects.Right"); //$NON-NLS-1$
	String LEFTTHROUGH = Strings.Get("TextEffects.LeftThrough"); //$NON-NLS-1$
	String RIGHTTHROUGH = Strings.Get("TextEffects.RightThrough"); //$NON-NLS-1$
	
	/**
	 * Determine whether this render can render the specified member
	 */
	public boolean canRender(VisualMember m) {
		return m instanceof VisualTextBox;
	}
	
	/**
	 * Return a list of the different flash animation names
	 * @return A list of the flash animation names
	 */
	public String[] getNames() {
		// FLIP and SCIFI are handled by paintAnimation but are not listed here. Sorting is
		// case-insensitive, so the order follows the localized text, not the order of this array.
		String[] names = new String[] {SPIN, BOUNCE, SHAKE, LEAFBLOWER, FLUSH, TICKERTAPE, TYPEWRITER, CREDITS};
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}
	
	/**
	 * Return the list of options supported by the named flash animation
	 * @param name The name of the flash animation
	 * @return the list of options
	 */
	public String[] getOptions(String name) {
		// Effects with no options, and unknown names, get an empty array. A null name throws in
		// the first equals call.
		String[] options = new String[0];
		if (name.equals(SPIN)) {
			options = new String[] {IN, OUT, LETTERSIN, LETTERSOUT};
		} else if (name.equals(TICKERTAPE)) {
			options = new String[] {LEFT, RIGHT};
		} else if (name.equals(BOUNCE)) {
			options = new String[] {LEFT, RIGHT, LEFTTHROUGH, RIGHTTHROUGH};
		} else if (name.equals(CREDITS)) {
			// Returning here gives the same result as assigning options and falling through.
			return new String[] {UP, DOWN};
		}
		return options;
	}
	
	/**
	 * Render the specified flash animation.
	 *
	 * @param g The graphics to render to
	 * @param animatedMember the animated member to render
	 * @param name The name of the flash animation
	 * @param options The options for the flash animation
	 * @param progress The progress of the animation (0.0 = begin, 1.0 = end, etc...)
	 */
	public void paintAnimation(Graphics2D g, VisualMember animatedMember, String name, String options, float progress) {
		// Test to see if this object is okay to support.
		if (!(animatedMember instanceof VisualTextBox)) {
			return;
		}
		VisualTextBox textBox = (VisualTextBox)animatedMember;
		
		// If this is an empty object, then there's nothing to see here...
		if (textBox.getTextLength() == 0) return;
		
		// Map the text box alignment value onto the SwingConstants values used by the effects.
		int alignment = textBox.getAlignment();
		// Box alignment codes 0, 1 and 2 become SwingConstants.LEFT, CENTER and RIGHT. The else-if
		// chain matters because CENTER is 0, so a value already mapped is never mapped again. Any
		// other code passes through unchanged, and the effects treat it like left, since they test
		// only for CENTER and RIGHT.
		if (alignment == 1) {
			alignment = SwingConstants.CENTER;
		} else if (alignment == 0) {
			alignment = SwingConstants.LEFT;
		} else if (alignment == 2) {
			alignment = SwingConstants.RIGHT;
		}

		AttributedString attrString = textBox.getAttributedString();
		Dimension size;
		
		// The canvas size, or the box size when the box has no canvas, is the travel span for the
		// scrolling and falling effects (Credits, TickerTape, Flush, Bounce).
		if (textBox.getCanvas() != null) {
			size = new Dimension(textBox.getCanvas().getWidth(), textBox.getCanvas().getHeight());
		} else {
			size = new Dimension(textBox.getWidth(), textBox.getHeight());
		}
		
		// Default Bounds
		Rectangle bounds = textBox.getBounds().getBounds();
		
		// Normalize progress
		if (progress > 1f) progress = 1f;
		// Keeps every effect within 0..1, so a progress of 1.3 draws the final frame and -0.2
		// draws the first.
		if (progress < 0f) progress = 0f;
		
		BasicTextEffects.setQuality(g);
		
		// An unrecognised name draws nothing. BOUNCE goes to WaveEffect, not BounceEffect, and
		// SHAKE goes to the AttributedString overload of ShakerEffect.
		if (name.equals(SPIN)) {
			SpinEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(TYPEWRITER)) {
			TypewriterEffect(g, textBox, progress);
		} else if (name.equals(BOUNCE)) {
			WaveEffect(g, textBox, size, bounds, alignment, options, progress);
		} else if (name.equals(FLIP)) {
			FlipEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(SHAKE)) {
			ShakerEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(LEAFBLOWER)) {
			LeafBlowerEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(FLUSH)) {
			FlushEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(TICKERTAPE)) {
			TickerTapeEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(SCIFI)) {
			SciFiEffect(g, attrString, size, bounds, alignment, options, progress);
		} else if (name.equals(CREDITS)) {
			CreditsEffect(g, textBox, size, bounds, options, progress);
		}
	}
	
	/**
	 * Scrolls the whole painted text box vertically across the canvas. textHeight is the sum of
	 * all line heights. For DOWN the shift is -(bounds.y + textHeight) at progress 0, so content
	 * drawn at bounds.y sits at -textHeight, just above the top edge. At progress 1 it is
	 * size.height - bounds.y, so that content reaches the bottom edge. For example, with height
	 * 400, bounds.y 100 and textHeight 50, the shift runs -150, 75, 300 at progress 0, 0.5 and 1.
	 * Any other option runs the same path in reverse, scrolling up.
	 */
	public void CreditsEffect(Graphics2D g, VisualTextBox textBox, Dimension size, Rectangle bounds, String options, float progress) {

		TextLine tl[] = textBox.getTextBox().getLayouts(TextBox.SelectionBehavior.HIDE);
    	float textHeight = 0f;
    	for (int a = 0; a < tl.length; a++) {
    		 textHeight = textHeight + getLayoutHeight(tl[a]);
    	}
    	
    	int amount;
    	if (options.equals(DOWN)) {
    		amount = (int)(progress * (size.height + textHeight) - (bounds.y + textHeight));
    	} else {
    		amount = (int)((1.0f - progress) * (size.height + textHeight) - (bounds.y + textHeight));
    	}

    	AffineTransform origXform = g.getTransform();
		AffineTransform newXform = (AffineTransform)(origXform.clone());
		// The shift is applied on a copy of the current transform, and the original is restored
		// after painting so later drawing on g is unaffected.
		newXform.translate(0, amount);
		g.setTransform(newXform);
		
		textBox.paint(g, false);
		g.setTransform(origXform);
	}

    // let's get the max line height for the layout
    public static float getLayoutHeight(TextLine textLayout) {
      // One line's full height: ascent above the baseline, descent below it, and leading before
      // the next line.
      return textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading();
    }

	/**
	 * Shows one wrapped line at a time, picked by progress and scaled up with it. p = (int)((lines
	 * - 1) * progress). For example, 3 lines at progress 0.6 give p = 1, the second line. ratio
	 * reduces to progress. The scale is applied before drawing at bounds.x + xOffset, so the
	 * position shrinks toward the transform origin along with the glyphs. yOffset stays 0, so the
	 * baseline sits at bounds.y in unscaled terms.
	 */
	public void SciFiEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		TextLayout[] tl = getLayouts(g, attrString, bounds.width);
		
		float yOffset = 0f;
		float xOffset = 0f;
		
		int p = (int)((tl.length - 1) * progress);
		float ratio = ((p +1) * progress) / (p +1);
		
		BasicTextEffects.setQuality(g);
		AffineTransform origXform = g.getTransform();
		AffineTransform newXform = (AffineTransform)(origXform.clone());
		newXform.scale(ratio, ratio);
		g.setTransform(newXform);
		
		// Centre and right alignment place the chosen line within bounds.width using its advance.
		// Everything else draws it flush left.
		if (alignment == SwingConstants.CENTER) {
			xOffset = (bounds.width / 2) - tl[p].getAdvance() / 2.0f;
		} else if (alignment == SwingConstants.RIGHT) {
			xOffset = bounds.width - tl[p].getAdvance();
		} else {
			xOffset = 0f;
		}
		
	    tl[p].draw(g, bounds.x + xOffset, bounds.y + yOffset);
	    g.setTransform(origXform);
	}

	/**
	 * Paints the box into a cleared offscreen image the size of bounds, then redraws it one pixel
	 * column at a time. Each column is moved horizontally by -nx and vertically by ampl * sin((x -
	 * nx) * freq), so the text rides a sine wave. ampl = height / (2π); a height of 100 gives
	 * about 15.9, with freq about 0.032.
	 */
	public void WaveEffect(Graphics2D g, VisualTextBox textBox, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		BufferedImage bi = ImageUtilities.checkoutImage(bounds.width, bounds.height);
		Graphics2D g2 = bi.createGraphics();
		// Clearing with AlphaComposite.Clear makes the image fully transparent, so only the
		// painted text shows when columns are copied. SrcOver is restored before the text is
		// painted.
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0, 0, bounds.width, bounds.height);
		g2.setComposite(AlphaComposite.SrcOver);
		

		textBox.paint(g2, true);
		g2.dispose();
		
		if (bi != null) {
			double PI = Math.PI;
			int nx = 0;
			int ny = 0;

			float ampl = (float)(bounds.height / (2.0 * PI));
			
			float freq = ampl / 500.0f;
			int maxy = (int)(bounds.y + ampl * Math.sin(PI / 2.0f));
			// Columns are placed relative to bounds.y, and only the sine term moves them
			// vertically.
			maxy = bounds.y;
	
			// RIGHTTHROUGH starts with nx = width - 1, so every column lands left of x = 0. It
			// then travels right by 2 * (size.width + bounds.x) with full amplitude and half
			// frequency. LEFTTHROUGH runs the same path backwards.
			if (options.equals(RIGHTTHROUGH)) {
				nx = (int)(bi.getWidth() - (size.width + bounds.x) * 2 * progress - 1);
				freq = ampl / 1000.0f;
			} else if (options.equals(LEFTTHROUGH)) {
				nx = (int)(bi.getWidth() - (size.width + bounds.x) * 2 * (1.0f - progress) - 1);
				freq = ampl / 1000.0f;
			} else if (options.equals(LEFT)) {
				nx = (int)(-(bounds.x + (size.width + bounds.x) * (1.0f - progress)));
				ampl = ampl * (1.0f - progress);
			} else {
				nx = (int)(-((bi.getWidth() + bounds.x) * progress - bi.getWidth()));
				ampl = ampl * (1.0f - progress);
			}
			for(int x = 0; x < bi.getWidth(); x++) {
				// Draw each pixel column shifted vertically along a sine wave
				ny = maxy + (int)(ampl * Math.sin((x - nx) * freq));
				
				// Source and destination rectangles are both one pixel wide, copying source column
				// x to destination column x - nx, shifted down by ny.
				g.drawImage(bi, x - nx, ny, x - nx + 1, ny + bi.getHeight(), x, 0, x + 1, bi.getHeight(), null);
			}
			// The image is handed back to ImageUtilities after the last column is drawn, since no
			// drawImage call may read it afterwards.
			ImageUtilities.checkinImage(bi);
		}
	}
	
	/**
	 * Scrolls all text horizontally as one strip. The near-infinite wrap width keeps each
	 * paragraph on a single layout, and the paragraphs are drawn end to end. Alignment and
	 * bounds.x play no part in the result.
	 */
	public void TickerTapeEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		TextLayout[] tl = getLayouts(g, attrString, 1000000000f);
		
		float yOffset = 0f;
		float xOffset = 0f;
		
		float textWidth = 0.0f;
		for (int a = 0; a < tl.length; a++) {
			 textWidth = textWidth + tl[a].getAdvance();
		}
		int amount;
		if (options.equals(RIGHT)) {
			// Uses the canvas width as the travel span. At progress 0 the text sits
			// fully left of the origin at -textWidth, and it moves right by size.width +
			// textWidth.
			amount = (int)(progress * (size.width + textWidth) - textWidth);
		} else {
			amount = (int)((1.0f - progress) * (size.width + textWidth) - textWidth);
		}
		
		BasicTextEffects.setQuality(g);
		AffineTransform origXform = g.getTransform();
		AffineTransform newXform = (AffineTransform)(origXform.clone());
		// bounds.y is applied here only, so the baseline lands at bounds.y + ascent.
		newXform.translate(amount, bounds.y);
		g.setTransform(newXform);
		
		for (int a = 0; a < tl.length; a++) {
			// Each paragraph's baseline sits at its own ascent, so its top aligns with bounds.y.
			yOffset = tl[a].getAscent();
		    tl[a].draw(g, xOffset, yOffset);
			xOffset = xOffset + tl[a].getAdvance();
		}
		g.setTransform(origXform);
	}

	/**
	 * Slides each character horizontally to the centre column, then drops it straight down. dc is
	 * the horizontal distance to mid, and db is the canvas height. d = (dc + db) * progress is how
	 * far along that path the character has travelled.
	 */
	public void FlushEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		 Vector temp = charLayout(g, attrString, bounds, alignment);
	    	int d = 0;
	    	int dc = 0;
	    	int db = 0;
	    	int mid = bounds.x + bounds.width / 2;
	    	
	    	for (int i = 0; i < temp.size(); i++) {
	    		
	    	    Vector cvect = (Vector)temp.get(i);
				TextLayout tl = (TextLayout)cvect.get(0);
				Rectangle crect = (Rectangle)cvect.get(1);
				
				int cx = crect.x;
				int cy = crect.y;
				// mid is recomputed per character, offset by half its width, so the glyph itself
				// ends up centred rather than its left edge.
				mid = bounds.x + bounds.width / 2 - crect.width / 2;
				
				if (cx <= mid) {
					dc = mid - cx;
				} else {
					dc = cx - mid;
				}
				
				db = size.height;
	    		
				d = (int)((dc + db) * progress);
				
				// For example, with cx 40, mid 100 and height 200: dc = 60 and the path is 260
				// long. Progress 0.1 gives d = 26, so cx = 66. Progress 0.5 gives d = 130, past
				// dc, so the character sits at mid and falls 70 pixels.
				if (d >= dc) {
			    	cx = mid;
					cy = cy + (d - dc);
			    } else if (cx <= mid) {
			    	cx = cx + d;
			    } else {
			    	cx = cx - d;
			    }

				tl.draw(g, cx, cy);
			}
	}

	/**
	 * Blows characters away from right to left. A character is affected once crect.x exceeds
	 * bounds.width * (1 - 2 * progress). That threshold starts at bounds.width and reaches 0 at
	 * progress 0.5. Affected characters get a random tilt of up to 90 * progress degrees, fade to
	 * 1 - progress and shift left by crect.x * progress.
	 */
	public void LeafBlowerEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
	    Vector temp = charLayout(g, attrString, bounds, alignment);
	    AffineTransform origXform = g.getTransform();
		int bx = 0;
		for (int i = 0; i < temp.size(); i++) {
			
		    Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);
			
			float angle;
			float fade;
			
			if (crect.x > bounds.width * (1.0f - progress * 2.0f)) {
				angle = 90f * randomFloat() * progress;
				fade = 1.0f - progress;
				bx = (int)(-(crect.x * (progress)));

				// The parity of the next random value picks the tilt direction, since rotating by
				// 360 - angle equals rotating by -angle.
				if(randomInt()%2 == 0) {
					angle = 360f - angle;
				}
				
				if (fade > 1.0f) fade = 1.0f;
				if (fade < 0.0f) fade = 0.0f;
				
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
			} else {
				angle = 0.0f;
				fade = 1.0f;
				bx = 0;
				
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
			}

			// A near-zero angle replaces an exact zero, which leaves the glyph's placement
			// visually unchanged.
			if (angle == 0.0f) angle = 1e-8f;

			AffineTransform newXform = new AffineTransform();
			// Rotation pivots on the glyph's centre above its baseline, and translation then moves
			// the local origin to the character's baseline position. Concatenating onto origXform
			// keeps the caller's transform in effect.
			newXform.rotate(Math.toRadians(angle), crect.x + (int)(tl.getBounds().getWidth()/2), crect.y - (int)(tl.getBounds().getHeight()/2));
			newXform.translate(crect.x, crect.y);
			AffineTransform t = new AffineTransform(origXform);
			t.concatenate(newXform);
			g.setTransform(t);
    		tl.draw(g, bx, 0);
			g.setTransform(origXform);
			
		} 
	}
	
	/**
	 * Disperses the painted box pixel by pixel. Each pixel takes its colour from a random
	 * neighbour within off / 2 pixels, and off grows from 0 at the left edge to 20 at the right.
	 * It also loses alpha in proportion to x, so the left edge stays intact while the right side
	 * scatters and becomes transparent. The unpacking below treats each raster int as one ARGB
	 * pixel.
	 */
	public void LeafBlowerEffect2(Graphics2D g2, VisualTextBox textBox, Rectangle bounds, int alignment, float progress) {
		//Create the buffered image:
		BufferedImage bi = ImageUtilities.checkoutImage(bounds.width, bounds.height);
		Graphics2D g3 = bi.createGraphics();
		g3.setComposite(AlphaComposite.Clear);
		g3.fillRect(0, 0, bounds.width, bounds.height);
		g3.setComposite(AlphaComposite.SrcOver);
		
		textBox.paint(g3, true);
		g3.dispose();
		
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		WritableRaster raster = bi.getRaster();
		int arraySize = width * height;
		int savePixels[] = Closet.getIntArray(arraySize);
		
		raster.getDataElements(0, 0, width, height, savePixels);
		
		// Copy the orginal saved Pixels array
		int pixels[] = Closet.getIntArray(savePixels.length);
		// Neighbours are read from this unmodified copy while savePixels is overwritten. Without
		// the copy, later pixels would sample values already scattered.
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
		
		for (int x = 0; x < width; x++) {
			// For example, with width 200 and x 100: off = 10, so the jitter is about ±5 pixels,
			// and alpha = 127 is subtracted from each pixel's alpha.
			int off = (int)(((double)x / (double)width) * 20);
			int alpha = (int)(((double)x / (double)width) * 255);
			for (int y = 0; y < height; y++) {
				
				int rx = (int)(x + off * Math.random() - off/2.0f);
				int ry = (int)(y + off * Math.random() - off/2.0f);
				// A jittered coordinate outside the image falls back to the pixel's own coordinate
				// on that axis only, so edges never read out of range.
				if (rx < 0) {
					rx = x;
				}
				if (ry < 0) {
					ry = y;
				}
				if (rx >= width) {
					rx= x;
				}
				if (ry >= height) {
					ry= y;
				}
				
				int pixel = pixels[ry * width + rx];
				
				int fadedAlpha = ((pixel >> 24) & 0xff) - alpha;
			    if (fadedAlpha < 0) fadedAlpha = 0;
			    
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel >> 0) & 0xff;
				
				int rgb = (fadedAlpha << 24) | (r << 16) | (g << 8) | (b << 0);
				savePixels[y * width + x] = rgb;
			}
		}
		
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		
		// Both int arrays from Closet are handed back only after the raster has been written from
		// savePixels.
		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);

		g2.drawImage(bi, bounds.x, bounds.y, null);
		ImageUtilities.checkinImage(bi);
	}

	/**
	 * Types the text out by selecting the part not yet typed and painting with a transparent fill
	 * and editing turned off. The settings are applied to the result of cloneNode rather than to
	 * tb. The cut point rounds to the nearest character: with 10 characters, progress 0.34 gives 3
	 * and 0.36 gives 4.
	 */
	public void TypewriterEffect(Graphics2D g, VisualTextBox tb, float progress) {
		tb = (VisualTextBox)tb.cloneNode();
    	
    	int i = (int)((float)(tb.getTextLength()) * progress + 0.5f);
    	if (i > tb.getTextLength()) {
    		i = tb.getTextLength();
    	}
    	
    	// The selection runs from the cut point to the end, so at progress 1 it is empty.
    	tb.setSelection(i, tb.getTextLength());
    	tb.setFill(new Color(0, 0, 0, 0));
    	tb.setEditing(false, false);
    	tb.paint(g, false);
	}
	
	/**
	 * Jitters every character independently. sinprogress rises from 0 to 1 at progress 0.5 and
	 * back to 0. At the peak, each glyph can tilt up to 33 degrees either way, is drawn at double
	 * size and at 0.75 alpha. A fresh random draw per character per frame makes the characters
	 * shake.
	 */
	public void ShakerEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		 Vector temp = charLayout(g, attrString, bounds, alignment);
	    AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());

		for (int i = 0; i < temp.size(); i++) {
			
		    Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);
			
			float sinprogress = (float)Math.sin(progress * Math.PI);
			if (sinprogress > 1.0f) sinprogress = 1.0f;
			if (sinprogress < 0.0f) sinprogress = 0.0f;
			
			float angle = 33.0f * randomFloat() * sinprogress;
			float ratio = 1.0f  * sinprogress + 1.0f;
			float fade  = 1.0f  - sinprogress/4.0f;
			
			if(randomInt()%2 == 0) {
				angle = 360f - angle;
			}
			
			if (fade > 1.0f) {
				fade = 1.0f;
			}
			if (fade < 0.0f) {
				fade = 0.0f;
			}
			
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fade));
			
			newXform = new AffineTransform();
			newXform.rotate(Math.toRadians(angle), crect.x + (int)(tl.getBounds().getWidth()/2), crect.y - (int)(tl.getBounds().getHeight()/2));
			// The glyph is placed at its baseline position, nudged left by the scale ratio, and
			// scaled about that point after the rotation about its centre.
			newXform.translate(crect.x - ratio, crect.y);
			newXform.scale(ratio, ratio);
			
			AffineTransform t = new AffineTransform(origXform);
			t.concatenate(newXform);
			g.setTransform(t);
    		tl.draw(g, 0, 0);
			g.setTransform(origXform);
			
		}
	}
	/**
	 * Shakes by restyling the text rather than drawing glyphs directly. For each character, the
	 * clone gets a TRANSFORM attribute (random rotation and scale) and a translucent random
	 * BACKGROUND on that character. The selection is then cleared, so paint shows no highlight.
	 * Painting happens after every character, so the text is painted once per character with one
	 * more character transformed each time.
	 */
	public void ShakerEffect(Graphics2D g, VisualTextBox original, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
	    VisualTextBox text = (VisualTextBox)original.cloneNode();

		int length = text.getText().length();
		for (int i = 0; i < length; i++) {
			
		    try {
				float sinprogress = (float)Math.sin(progress * Math.PI);
				if (sinprogress > 1.0f) sinprogress = 1.0f;
				if (sinprogress < 0.0f) sinprogress = 0.0f;
				
				float angle = 33.0f * randomFloat() * sinprogress;
				float ratio = 1.0f  * sinprogress + 1.0f;
				float fade  = 1.0f  - sinprogress/4.0f;
				
				if(randomInt()%2 == 0) {
					angle = 360f - angle;
				}
				
				if (fade > 1.0f) {
					fade = 1.0f;
				}
				if (fade < 0.0f) {
					fade = 0.0f;
				}
				
				AffineTransform at = new AffineTransform();
				at.rotate(Math.toRadians(angle));
				at.scale(ratio, ratio);
				
				text.setSelection(i, i+1);
				SimpleAttributeSet set = new SimpleAttributeSet();
				set.addAttribute(TextAttribute.TRANSFORM, at);
				// Translucent random background on each transformed character
				set.addAttribute(TextAttribute.BACKGROUND, new Color((float)Math.random(), (float)Math.random(), (float)Math.random(), 0.3f));
				text.setAttributes(set);
				text.setSelection(-1, -1);
			} catch (RuntimeException e) {
			    System.err.println(e.getMessage());
			}
			text.paint(g, false, true, true);
		} 
	}
	
	/**
	 * Flips characters like cards, staggered along the text. nprogress = progress + i / count puts
	 * later characters further through the flip. Up to 0.5 the glyph image narrows to nothing
	 * while one side shortens. After 0.5 it widens again, with a brightness gradient across it
	 * that changes sign at the midpoint. Only characters with i <= count * progress * 2 are
	 * flipped; the rest are drawn flat. For example, with 10 characters at progress 0.2, i = 3
	 * gives nprogress 0.5 and is edge-on, while i = 5 is drawn flat.
	 */
	public void FlipEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
		float nprogress = 0.0f;
	    for (int i = 0; i < temp.size(); i++) {
	    	
	    	Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);
			
			// If we didn't take up any space, then don't bother with it.
			if ((crect.width > 0) && (crect.height > 0)) {
				int cw = (int)tl.getAdvance();
				// The image height adds the baseline offset and 10 pixels of padding to ascent and
				// descent, so descenders are not clipped. cy moves from the baseline up to the
				// glyph's top.
				int ch = (int)(tl.getAscent() + tl.getBaseline() + tl.getDescent() + 10f);
				int cx = crect.x;
				int cy = (int)(crect.y - tl.getAscent());
				
				BufferedImage timg = ImageUtilities.checkoutImage(cw, ch, BufferedImage.TYPE_INT_ARGB, true);
				
				nprogress = progress + (float)i/(float)temp.size();
				
				int dw1;
				int dw2;
				int dh1;
				int dh2;
				int brightness;
				if (nprogress <= 0.5f) {
					dw1 = (int)(cw * (1.0f - nprogress * 2.0f));
					dw2 = dw1;
					dh1 = ch;
					dh2 = (int)(ch * (1.0f - nprogress));
					brightness = (int)(dim * nprogress);
				} else {
					dw1 = (int)(cw *  ((nprogress - 0.5f) * 2.0f));
					dw2 = dw1;
					dh1 = (int)(ch * nprogress);
					dh2 = ch;
					brightness = -(int)(dim * (1.0f - nprogress));
				}
				
				// x1 centres the narrowed trapezoid within the glyph's advance width.
				int x1 = cw / 2 - dw1 / 2;
				int y1 = 0;
			
	    		Graphics2D g2 = timg.createGraphics();
	    		BasicTextEffects.setQuality(g2);
	    		tl.draw(g2, 0, tl.getAscent());
	    		g2.dispose();
	    		
				if (i <= temp.size() * progress * 2.0f) {
	    			if ((nprogress > 0.0f) && (nprogress < 1.0f)) {
			    		gradientBrightness(timg, "Horizontal", -brightness, brightness);//$NON-NLS-1$
			    		BasicTextEffects.PaintTrapezoid(g, timg, x1 + cx, y1 + cy, dw1, dw2, dh1, dh2);
	    			} else if (nprogress <= 0.0f) {
	        			g.drawImage(timg, cx, cy, null);
	            	} else if (nprogress >= 1.0f) {
	        			g.drawImage(timg, cx, cy, null);
	            	}
	    		} else {
	    			g.drawImage(timg, cx, cy, null);
	    			ImageUtilities.checkinImage(timg);
	    		}
			}
		}
	}
	
	static Graphics2D testG = null;
	/**
	 * IN and OUT spin the whole block of wrapped lines, scaling it from 0 to full size (IN) or
	 * from full size to 0 (OUT). LETTERSIN and LETTERSOUT do the same per character. The angle is
	 * 720 degrees over the full progress. For example, a 200-wide box at progress 0.5 with IN has
	 * ratio 0.5, nw = 100, and is translated by 50 to stay centred, at an angle of 360.
	 */
	public void SpinEffect(Graphics2D g, AttributedString attrString, Dimension size, Rectangle bounds, int alignment, String options, float progress) {
		float angle = 0f;
		float fade = 0f;
		float ratio = 0f;
		
		if (options.equals(IN) || options.equals(OUT)) {
			if (options.equals(IN)) {
				angle = 360f * progress * 2.0f;
				ratio = progress;
			} else if (options.equals(OUT)) {
				angle = 360f * progress * 2.0f;
				ratio = 1.0f - progress;
			}
			if (angle < 0) {
				angle = 0f;
			}

			TextLayout[] tl = getLayouts(g, attrString, bounds.width);
			
			float yOffset = 0f;
			float xOffset = 0f;
			
			AffineTransform origXform = g.getTransform();

    		int nw = (int)(bounds.getWidth() * ratio);
    		int nh = (int)(bounds.getHeight() * ratio);
    		AffineTransform newXform = new AffineTransform();
    		newXform.translate(bounds.x + (int)(((bounds.getWidth() - nw) / 2.0f)), bounds.y + (int)((bounds.getHeight() - nh) / 2.0f));
			newXform.scale(ratio, ratio);
			// The rotation is added after the scale, so its pivot (half the width, half the
			// height) is in unscaled local units and lands on the centre of the scaled block.
			newXform.rotate(Math.toRadians(angle), (int)(bounds.getWidth()/2), (int)(bounds.getHeight()/2));
			AffineTransform t = (AffineTransform)(origXform.clone());
			t.concatenate(newXform);
			g.setTransform(t);
			
			for (int a = 0; a < tl.length; a++) {
				// Lines stack by adding ascent before drawing and descent plus leading after, so
				// each baseline sits one full line below the previous one.
				yOffset = yOffset + tl[a].getAscent();
				
				if (alignment == SwingConstants.CENTER) {
					xOffset = (bounds.width / 2) - tl[a].getAdvance() / 2.0f;
				} else if (alignment == SwingConstants.RIGHT) {
					xOffset = bounds.width - tl[a].getAdvance();
				} else {
					xOffset = 0f;
				}
				
			    tl[a].draw(g, xOffset, yOffset);
				yOffset = yOffset + tl[a].getDescent() + tl[a].getLeading();
			}
			
		    g.setTransform(origXform);
		    

		} else {

			if (options.equals(LETTERSIN)) {
				angle = 360f * progress * 2.0f;
				fade = progress;
				ratio = progress;
			} else if (options.equals(LETTERSOUT)) {
				angle = 360f * progress * 2.0f;
				fade = 1f - progress;
				ratio = 1f - progress;
			}
			if (angle < 0) {
				angle = 0f;
			}
			if (fade > 1.0f) fade = 1.0f;
			if (fade < 0.0f) fade = 0.0f;

			Vector temp = charLayout(g, attrString, bounds, alignment);
		    AffineTransform origXform = g.getTransform();
		    
			for (int i = 0; i < temp.size(); i++) {
				Vector cvect = (Vector)temp.get(i);
				TextLayout tl = (TextLayout)cvect.get(0);
				Rectangle crect = (Rectangle)cvect.get(1);
	    		int nw = (int)(tl.getBounds().getWidth() * ratio);
	    		int nh = (int)(tl.getBounds().getHeight() * ratio);
	    		AffineTransform newXform = new AffineTransform();
	    		newXform.translate(crect.x + (int)(((tl.getBounds().getWidth() - nw) / 2.0f)), crect.y + (int)((tl.getBounds().getHeight() - nh) / 2.0f));
	    		newXform.scale(ratio, ratio);
	    		// The pivot's y is negative because crect.y is the baseline, and the glyph extends
	    		// upward from it.
	    		newXform.rotate(Math.toRadians(angle), (int)(tl.getBounds().getWidth()/2), -(int)(tl.getBounds().getHeight()/2));
	    		AffineTransform  t = (AffineTransform)(origXform.clone());
	    		t.concatenate(newXform);
	    		g.setTransform(t);
	    		tl.draw(g, 0, 0);
	    		g.setTransform(origXform);
			}
		}
	}
	
	/**
	 * Slides characters in from the right while they bob on a fading sine wave. xOffset =
	 * bounds.width * (1 - progress), and the amplitude is 20 * (1 - progress). Glyphs rise between
	 * 0 and 2 * ampl above their baseline depending on nx. At progress 0.5 they are half a width
	 * right of their home and bob up to 20 pixels. The small 0.01-radian rotation tilts each glyph
	 * slightly.
	 */
	public void BounceEffect(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment, String options, float progress) {
		Vector temp = charLayout(g, attrString, bounds, alignment);
	    AffineTransform origXform = g.getTransform();
	    AffineTransform newXform = (AffineTransform)(origXform.clone());
	    int xOffset = (int)(bounds.width * (1.0f - progress));
	    
    	// Sine wave parameters for the bounce
    	float freq = .05f;
    	float ampl = 20.0f * (1.0f - progress);
		double PI = Math.PI;
        int maxy = (int)(ampl * Math.sin(PI / 2.0f));
        
		for (int i = 0; i < temp.size(); i++) {
			
		    Vector cvect = (Vector)temp.get(i);
			TextLayout tl = (TextLayout)cvect.get(0);
			Rectangle crect = (Rectangle)cvect.get(1);
    		int nx, ny;
    		nx = crect.x - xOffset;
    		ny = (int)(crect.y - (maxy + ampl * Math.sin(nx * freq)));

    		newXform = (AffineTransform)(origXform.clone());
    		newXform.translate(nx, ny);
    		newXform.rotate(0.01);
    		g.setTransform(newXform);
    		tl.draw(g, 0, 0);
    		g.setTransform(origXform);
		}
	}
	
	/**
	 * Splits the text into paragraphs at each '\n' or '\r' and wraps each one to width with
	 * LineBreakMeasurer. It returns every line in order. Each paragraph after the first begins
	 * with its break character: "ab\ncd" yields "ab" and "\ncd". A null g uses an identity
	 * FontRenderContext with antialiasing and fractional metrics.
	 */
	public static TextLayout[] getLayouts(Graphics2D g, AttributedString attrString, float width) {
		FontRenderContext frc;
		if (g == null) {
		    frc = new FontRenderContext(null, true, true);
		} else {
		    frc = g.getFontRenderContext();
		}
 
		AttributedCharacterIterator aci = attrString.getIterator();

		if (aci.getEndIndex() == 0) {
			return new TextLayout[0];
		}
		
		StringBuffer sb = new StringBuffer();
		Vector paragraphs = new Vector();
		int startIndex = 0;
		// We have to handle paragraphs 
        while (aci.getIndex() < aci.getEndIndex()) {
            char c = aci.current();
            
        	if ((c == '\n') || (c == '\r')) {
				int i = aci.getIndex();
				paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
				// The index is saved and restored around the AttributedString constructor, so the
				// scan resumes at the break character wherever the constructor leaves the shared
				// iterator.
				aci.setIndex(i);
				startIndex = aci.getIndex();
			}
            
            sb.append(c);
            aci.next();
        }
	
        if (startIndex != aci.getIndex()) {
			paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
		}
        
        Vector v = new Vector();
        
        for (int p = 0; p < paragraphs.size(); p++) {
        	AttributedString as = (AttributedString)paragraphs.get(p);
        	AttributedCharacterIterator iterator = as.getIterator(); 
    		// Zero-length paragraphs are skipped, such as the one produced when the text begins
    		// with a break.
    		if (iterator.getEndIndex() - iterator.getBeginIndex() < 1) {
    			continue;
    		}
        	
        	LineBreakMeasurer lbm = new LineBreakMeasurer(iterator, frc);
        	
    		boolean done = false;
    		while (!done) {
    			// requireNextWord = false splits a word wider than the width instead of returning
    			// null, which would end the loop and drop the rest of the paragraph.
    			TextLayout tl = lbm.nextLayout(width, Integer.MAX_VALUE, false);
    			if (tl == null) {
    				done = true;
    			} else {
    				v.add(tl);
    			}
    		}
        }

        return (TextLayout[])v.toArray(new TextLayout[v.size()]);
	}
	
	
	// Returns a Vector of per-character Vectors, each holding a TextLayout and its Rectangle.
    public Vector charLayout(Graphics2D g, AttributedString attrString, Rectangle bounds, int alignment) {

    	FontRenderContext frc = g.getFontRenderContext();
		AttributedCharacterIterator aci = attrString.getIterator();

		if (aci.getEndIndex() == 0) {
			return new Vector();
		}
		
		
		StringBuffer sb = new StringBuffer();
		Vector paragraphs = new Vector();
		int startIndex = 0;
		// We have to handle paragraphs 
        while (aci.getIndex() < aci.getEndIndex()) {
            char c = aci.current();
            
        	if ((c == '\n') || (c == '\r')) {
				int i = aci.getIndex();
				paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
				aci.setIndex(i);
				startIndex = aci.getIndex();
			}
            
            sb.append(c);
            aci.next();
        }
	
        if (startIndex != aci.getIndex()) {
			paragraphs.add(new AttributedString(aci, startIndex, aci.getIndex()));
		}
        
		
		int line_height = 0;
		int max_x = bounds.x + bounds.width;
		int x = bounds.x;
		int cx = bounds.x;
		int cy = bounds.y;

	    Vector ret = new Vector();
		Vector wordVector = new Vector();
		Vector charVector = new Vector(2);
		
        int wordIndex = 0;
        for (int i = 0; i < paragraphs.size(); i++) {
        	aci = ((AttributedString)paragraphs.get(i)).getIterator();
        	
	    	// Break into words
			wordVector.clear();
			wordIndex = 0;
	    	
	        while (aci.getIndex() < aci.getEndIndex()) {
	            char c = aci.current();
	            
	        	if (Character.isWhitespace(c)) {
					int idx = aci.getIndex();
					wordVector.add(new AttributedString(aci, wordIndex, aci.getIndex()));
					aci.setIndex(idx);
					wordIndex = aci.getIndex();
				}
	            
	            aci.next();
	        }
	
	        if (wordIndex != aci.getIndex()) {
				wordVector.add(new AttributedString(aci, wordIndex, aci.getIndex()));
			}
	        

			
			for (int w = 0; w < wordVector.size(); w++) {
				AttributedString theWord = (AttributedString)wordVector.get(w);
				// check for an empty string
				if (theWord.getIterator().getRunLimit() != 0) {
					// Lay out the word
					TextLayout layout = new TextLayout(theWord.getIterator(),frc);
					
					int word_width = (int)layout.getBounds().getWidth();
					// line_height is never reset, so it holds the largest word height seen so far,
					// and every later line step uses that value.
					line_height = Math.max(line_height, (int)(layout.getBounds().getHeight() + layout.getDescent()));
					
					// If this is the first line, set the cy to looks right	
					if (cy == bounds.y) {
						// The first word moves cy from the box top to the first baseline, bounds.y
						// plus ascent.
						cy= (int)(bounds.y + layout.getAscent());
					}
					
					if (cx + word_width > max_x) {
						cx = x;
						cy = cy + line_height;
					}
					
					
					AttributedCharacterIterator waci = theWord.getIterator();
					startIndex = 0;
					
		    		waci.setIndex(0);
	                // Each pass emits the character that ends at the current index, [startIndex,
	                // idx), and then advances startIndex. The character still pending after the
	                // loop is emitted below.
	                while (waci.getIndex() < waci.getEndIndex()) {
	                    waci.current();
	                    
						int idx = waci.getIndex();
						if (startIndex < waci.getIndex()) {
							AttributedString theChar = new AttributedString(waci, startIndex, waci.getIndex());
							TextLayout wlayout = new TextLayout(theChar.getIterator() ,frc);
	 
							
							/* 
							 * Use layout.getVisibleAdvance() to get layout width without trailing
							 * whitespace, use getAdvance() for width with trailing whitespace.
							 * 
							 */
							
							Rectangle stringBounds = new Rectangle(cx, cy,
								(int)wlayout.getBounds().getWidth(), (int)wlayout.getBounds().getHeight());
	
							charVector.add(wlayout);
							charVector.add(stringBounds);
							
							// A clone is stored because charVector is reused and cleared for the
							// next character.
							ret.add(charVector.clone());
							
							charVector.clear();
							
							// At the start of a line the visible advance is used, so a word's
							// leading whitespace character adds less width than elsewhere.
							if (cx == x) {
								cx += (int)wlayout.getVisibleAdvance();
							} else {
								cx += (int)wlayout.getAdvance();
							}
						}
						waci.setIndex(idx);
						startIndex = waci.getIndex();
						waci.next();
	                }
	                
	                if (startIndex != waci.getIndex()) {
	                	AttributedString theChar = new AttributedString(waci, startIndex, waci.getIndex());
						TextLayout wlayout = new TextLayout(theChar.getIterator(),frc);
		
						Rectangle stringBounds = new Rectangle(cx, cy,
								(int)wlayout.getBounds().getWidth(), (int)wlayout.getBounds().getHeight());

						charVector.add(wlayout);
						charVector.add(stringBounds);
						
						ret.add(charVector.clone());
						
						charVector.clear();
						
						cx += (int)wlayout.getVisibleAdvance();
	                }
				}
			}
			// Each paragraph begins on a new line.
			cx = x;
			cy = cy + line_height;
        }
        return ret;
	}
    
	/**
	 * Changes each pixel's brightness by a percentage that runs linearly from lval at the left
	 * edge to rval at the right, or top to bottom when direction is "Vertical". Each colour
	 * channel c becomes c + brightness * c / 100, clamped to 0..255, and alpha is kept. For
	 * example, with brightness 50 a channel of 100 becomes 150, and with -50 it becomes 50. The
	 * pixels are written back through the raster as packed ints.
	 */
	private void gradientBrightness(BufferedImage bi, String direction, int lval, int rval) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		int size = width * height;
		

		int pixels[] = Closet.getIntArray(size);
		MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);
		int brightness = 0;

		boolean vertical = direction.equals("Vertical"); //$NON-NLS-1$

		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				int a, r, g, b;
				int pixel = pixels[py * width + px];
				
				if (vertical) {
					brightness = (int)(lval + ((float)py / (float)height) * (float)(rval - lval));
				} else {
					brightness = (int)(lval + ((float)px / (float)width) * (float)(rval - lval));
				}
				
				// Load the bytes into their respective variables:
				a = (pixel >> 24) & 0xff;
				r = (pixel >> 16) & 0xff;
				g = (pixel >> 8) & 0xff;
				b = (pixel >> 0) & 0xff;

				// Increase or decrease the brightness
				r += (brightness * r) / 100;
				g += (brightness * g) / 100;
				b += (brightness * b) / 100;
				
				if (r < 0) {
					r = 0;
				} else if (r > 255) {
					r = 255;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 255) {
					g = 255;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 255) {
					b = 255;
				}
				
				// Set the pixel data now modified
				pixel = (a << 24) | (r << 16) | (g << 8) | (b << 0);
				pixels[py * width + px] = pixel;
			}
		}
		bi.getRaster().setDataElements(0, 0, width, height, pixels);
		
		Closet.putIntArray(pixels);
	}
	// Multiply-with-carry pseudo random generator state.
	// Return 32bit random integer:
	static int s1 = 1391973145, s2 = 1848115530;
	/**
	 * Combines two 16-bit multiply-with-carry generators into one 32-bit value. The static seeds
	 * are shared by all instances and advance on every call, so the sequence continues across
	 * frames and effects.
	 */
	private int randomInt() {
	    int v1 = s1;
	    int v2 = s2;
	    return (s1 = 36969 * (v1 & 0xFFFF) + (v1 >>> 16)) << 16  ^
	           (s2 = 30963 * (v2 & 0xFFFF) + (v2 >>> 16));
	}
	 
	private float randomFloat() {
	    // For example, a low 24-bit value of 0x800000 gives 0.5. The result is always at least 0
	    // and below 1.
	    return 5.9604645e-8f * (0x00FFFFFF & randomInt()); // 5.9e-8f = 1/2^24
	}
	
	/**
	 * Copies image into a new BufferedImage of the given type and the image's size. The image must
	 * already be loaded, because Image.getWidth(null) returns -1 while the size is unknown, and no
	 * BufferedImage can be built with that size.
	 */
	public static BufferedImage makeBufferedImage(Image image, int imageType) {
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), imageType);
		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(image, null, null);
		return bufferedImage;
	}

	/**
	 * Always reports false, so no effect is offered for flash rendering here.
	 */
	public boolean canFlashRender(VisualMember target, String effectName, String optionName) {
		return false;
	}

	/**
	 * Always returns null, so no frame images are produced for any effect or option.
	 */
	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String effectName, String optionName) {
		return null;
	}

	public Animation2D getFlashAnimation(VisualMember animatedMember, String effectName, String optionName) {
		return null;
	}

}
