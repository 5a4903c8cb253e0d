package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.TechnicalException;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.AttributeSetSource;
import com.t4l.text.BasicElement;
import com.t4l.text.EmptyAttributedString;
import com.t4l.text.HasAttributedString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.SimpleAttributeSet;

/**
 * <p><code>TextBox</code> wraps a text string into a box of a given width, and
 * implements text editing and user interface features.</p>
 *
 * <p>A <code>TextBox</code> object always wraps a single string.  However,
 * a <code>TextBox</code> can be empty -- you must be careful not to confuse
 * this with a <code>null</code>.</p>
 *
 * <p>The <code>processSpecialKey</code> and <code>handleMouseEvent</code>
 * methods allow a <code>TextBox</code> to act like a simple text editor.</p>
 */
public abstract class TextBox implements HasAttributedString {

	/**
	 * <p>Rendering hint holding the color behind the text; it is used to
	 * choose a caret color that stands out against it.</p>
	 */
    public static RenderingHints.Key KEY_TEXT_BACKGROUND = CustomRenderingHintsKey.getKey("text box background");
	protected boolean deleteTextWhenEditingBegins = false;
	protected boolean showWritingLines = false;

	/**
	 * <p>The space between the bounds of this text box and its text.
	 * <em>Default: everything is zero</em>.</p>
	 */
	protected Insets textInsets = new Insets(0, 0, 0, 0);

	/* On Mac, a slanted caret is replaced by a vertical line through
	 * the point where the caret crosses the baseline.
	 */
	private static Shape getCaretShape(TextLine tl, int i) {

		Shape defaultShape = tl.getCaretShapes(i)[0];

		if(!OSTricks.usingMac) return defaultShape;

		if(tl.isLeftToRight() && !tl.isVertical()) {

			float[] f = new float[6];
			PathIterator ci = defaultShape.getPathIterator(null);
			{ ci.currentSegment(f); }
			float x0 = f[0];
			float y0 = f[1];
			ci.next();
			{ ci.currentSegment(f); }
			float x1 = f[0];
			float y1 = f[1];

			// A vertical caret has no slope; returning the segment as is avoids dividing by zero
			// below.
			if(x1 == x0) return new Line2D.Float(x0, y0, x1, y1);

			// Line through the caret's two end points, y = m*x + b, in baseline-relative
			// coordinates.
			float m = (y1 - y0) / (x1 - x0);
			float b = y0 - m * x0;

			// Where the slanted caret crosses the baseline (y = 0). For example, with points (2,
			// -10) and (4, 2): m = 6, b = -22, so the vertical line sits at x = 22/6, about 3.67.
			float correctX = (0.0f - b) / m;

			return new Line2D.Float(correctX, y0, correctX, y1);

		}

		return defaultShape;
	}

	private static TextHitInfo hitTestChar(TextLine tl, float x, float y) {

		if(!OSTricks.usingMac) return tl.hitTestChar(x, y);

		// normal

		if(tl.isLeftToRight() && !tl.isVertical()) {

			// A click left of the line always lands before the first character.
			if(x < 0.0f) return TextHitInfo.leading(0);

			// The first character's hit zone extends left by the prefix advance plus 10 units, so
			// a click on a bullet or number still selects the start of the line.
			float leeway = tl.getPrefix() == null ? 0.0f : tl.getPrefix().getAdvance();
			leeway += 10.0f;

			for(int a = 0; a < tl.getCharacterCount(); a++) {

				// These casts rely on getCaretShape returning a Line2D, which it does only on Mac
				// for a horizontal left-to-right line; this branch runs only in that case.
				Line2D line1 = (Line2D)getCaretShape(tl, a);
				Line2D line2 = (Line2D)getCaretShape(tl, a+1);

				double x1 = line1.getX1();
				double x2 = line2.getX2();
				double midX = (x1 + x2) / 2.0;

				// The left half of a character's zone maps to the hit after offset a, and the
				// right half maps to the hit before offset a+1.
				if(x >= x1 - leeway && x <= x2) {
					if(x > midX) return TextHitInfo.beforeOffset(a+1);
					return TextHitInfo.afterOffset(a);
				}
			}

			// Past the last character: trailing edge of the last character. An empty line gives
			// trailing(-1).
			return TextHitInfo.trailing(tl.getCharacterCount()-1);

		}

		// for vertical, use the default implementation

		return tl.hitTestChar(x, y);
	}

	public boolean locked = false;
	boolean fractionalMetrics = true;
	boolean antialias = true;

	/**
	 * Sets whether to use anti-aliasing to render this text box.
	 */
	public void setAntialias(boolean b) { this.antialias = b; }

	/**
	 * Sets whether to use fractional metrics to render this text box.
	 * Fractional metrics are currently always turned off.
	 */
	public void setFractionalMetrics(boolean b) {
		// The argument is always overwritten, so fractionalMetrics becomes false on every call.
		b = false;
		this.fractionalMetrics = b;
	}

	/**
	 * Given the {@link FontRenderContext} supplied by the user, returns a
	 * variation of the same with an identity transform. On Mac, fractional
	 * metrics are turned off.
	 */
	protected static FontRenderContext filterFRC(FontRenderContext frc) {

		// Any transform from the caller is dropped, so layout measurements stay in untransformed
		// units whatever the graphics scale is.
		frc = new FontRenderContext(
			new AffineTransform(),
			frc.isAntiAliased(),
			frc.usesFractionalMetrics()
		);

		if(!OSTricks.usingMac) return frc;

		if(frc.usesFractionalMetrics()) {

			return new FontRenderContext(
				frc.getTransform(),
				frc.isAntiAliased(),
				false
			);
		}

		return frc;
	}

	/**
	 * Returns whether fractional metrics will be used to render this text box.
	 * Always false on Mac; otherwise see {@link #setFractionalMetrics(boolean)}.
	 */
	public boolean isFractionalMetricsOn() {
		if(OSTricks.usingMac) return false;
		return fractionalMetrics;
	}

	/**
	 * Returns whether anti-aliasing will be used to render this text box.
	 */
	public boolean isAntialiasOn() { return antialias; }

	/**
	 * Stores the text that this text box displays.
	 */
	public abstract void setAttributedString(AttributedString string);

	protected float justification = 0.0f;
	protected int selection1 = -1;
	protected int selection2 = -1;
	/**
	 * Shared by every instance and by the static draw methods. It is reused and overwritten on
	 * each layout pass, so its contents are valid only until the next call.
	 */
	private static float[][] positions = null; // performance optimization
	private int clickedIndex;

	/**
	 * Whether this text box is in "editing mode."
	 */
	protected boolean editingMode = false;
	private Rectangle2D outerBounds = new Rectangle2D.Float();

	/**
	 * This field stores whatever space is left inside the box after the
	 * insets are applied to the stated bounds.
	 */
	protected Rectangle2D insetBounds = new Rectangle2D.Float();

	/**
	 * Compares only geometry, justification, insets and the writing-lines flag. Text and selection
	 * are not compared, and hashCode is not overridden to match.
	 */
	public boolean equals(Object obj) {

		if(!(obj instanceof TextBox)) return false;
		if(obj == this) return true;

		TextBox t = (TextBox)obj;

		if(!this.outerBounds.equals(t.outerBounds)) return false;
		if(this.justification != t.justification) return false;
		if(!this.textInsets.equals(t.textInsets)) return false;
		if(this.showWritingLines != t.showWritingLines) return false;

		return true;
	}

	/**
	 * The anchor of a shift-extended selection: the caret index from the last time a plain caret,
	 * with no range, was set.
	 */
	private int lastSelectionIndex = -1;

	/**
	 * <p>Processes special keys for placing the cursor.</p>
	 *
     * <p>Typically you would handle "normal" keystrokes by adding them to
     * the text or doing something else with them.  This method lets you
     * handle the special keystrokes dealing with the cursor and other
     * non-textual keystrokes.</p>
     *
     * @return true if the drawing should be repainted
     */
	public boolean processSpecialKey(int keyCode, int modifiers) {

// HEY: It is very important to consider two issues when changing this method:
// 1: Does the arrow-key behavior still make sense under Mac OS X?
// 2: Does the arrow-key behavior still make sense under Windows?

		boolean ifShiftUsed = (modifiers & InputEvent.SHIFT_MASK) > 0;
		// The menu shortcut key is Command on Mac and Ctrl elsewhere, so word and line jumps
		// follow the platform convention.
		boolean isPlatformModifierUsed = (modifiers & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) > 0;

		// With a range selected and Shift not held, any key collapses the selection. Left, Up and
		// Home collapse it to the start; Right, Down and End collapse it to the end. Other keys
		// keep the range but still request a repaint.
		if(!ifShiftUsed && selection1 != -1 && selection2 != -1) {

			if(keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME) {
				setSelection(selection1, -1);
			}
			else if(keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END) {
				setSelection(selection2, -1);
			}

			return true;
		}

		// Nothing selected yet: the first key enters editing mode and places the caret instead of
		// moving it. With Shift held, the whole text is selected.
		if(selection1 == -1) {
			setEditing(true);
			if(ifShiftUsed) {
				setSelection(0, getTextLength());
				return true;
			}

			if(keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME) {
				setSelection(0, -1);
			}
			else if(keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END) {
				setSelection(getTextLength(), -1);
			}

			return false;
		}

		// If the anchor is the range start, the moving end is selection2. Otherwise it is
		// selection1, and this also covers a plain caret.
		int currentCursorPosition = selection1 == lastSelectionIndex && selection2 != -1 ? selection2 : selection1;

		int newCursorPosition = -1;
		boolean needRepaint = false;

		if(keyCode == KeyEvent.VK_END) {
			newCursorPosition = getEndCursorPosition(currentCursorPosition);
		}
		else if(keyCode == KeyEvent.VK_HOME) {
			newCursorPosition = getHomeCursorPosition(currentCursorPosition);
		}

		else if(keyCode == KeyEvent.VK_LEFT) {
			if(isPlatformModifierUsed) {
				newCursorPosition = getLeftCursorPosition(currentCursorPosition);
			}
			else {
				newCursorPosition = Math.max(0, currentCursorPosition - 1);
			}
		}
		else if(keyCode == KeyEvent.VK_RIGHT) {
			if(isPlatformModifierUsed) {
				newCursorPosition = getRightCursorPosition(currentCursorPosition);
			}
			else {
				newCursorPosition = Math.min(getTextLength(), currentCursorPosition + 1);
			}
		}

		else if(keyCode == KeyEvent.VK_UP) {
			if(isPlatformModifierUsed) {
				newCursorPosition = getPrevLineCursorPosition(currentCursorPosition);
			}
			else {
				newCursorPosition = getUpCursorPosition(currentCursorPosition);
			}
		}
		else if(keyCode == KeyEvent.VK_DOWN) {
			if(isPlatformModifierUsed) {
				newCursorPosition = getNextLineCursorPosition(currentCursorPosition);
			}
			else {
				newCursorPosition = getDownCursorPosition(currentCursorPosition);
			}
		}

		// Shift extends from the anchor, so the range can grow on either side of it. For example,
		// anchor 5 and new position 2 give the range 2..5.
		if(ifShiftUsed) {
			setSelection(
				Math.min(lastSelectionIndex, newCursorPosition),
				Math.max(lastSelectionIndex, newCursorPosition)
			);
			needRepaint = true;
		}
		else {
			// Only a collapsed range needs a repaint. A plain caret move reports false.
			needRepaint = selection2 != -1;
			setSelection(newCursorPosition, -1);
		}

		return needRepaint;
	}

	private int getEndCursorPosition(int currentPosition) {

		Point2D p = getCursorLocation(currentPosition);
		LayoutHitInfo i0 = getLayoutHit(p);
		// With no layout hit (for example, no lines yet), Home and End fall back to index 0.
		if(i0 == null) return 0;
		return i0.indexAtStartOfRow + i0.layout.getCharacterCount();
	}

	private int getHomeCursorPosition(int currentPosition) {

		Point2D p = getCursorLocation(currentPosition);
		LayoutHitInfo i0 = getLayoutHit(p);
		if(i0 == null) return 0;
		return i0.indexAtStartOfRow;
	}

	private int getLeftCursorPosition(int currentPosition) {

		String text = getText();

		boolean foundLetterYet = false;

		// Walks left over trailing whitespace and punctuation, then stops at the first whitespace
		// found before a letter. For example, in "ab cd|" the result is 3.
		for(int k = currentPosition - 1; k >= 0; k--) {
			char c = text.charAt(k);
			if(foundLetterYet && Character.isWhitespace(c)) return k + 1;
			if(Character.isLetter(c)) foundLetterYet = true;
		}

		return 0;
	}

	private int getRightCursorPosition(int currentPosition) {

		String text = getText();

		int k = currentPosition;
		boolean foundNonLetter = false;

		// Skips the rest of the current word and the non-letters after it, and stops at the next
		// letter. Returns the text length if there is none.
		for(; k < text.length(); k++) {
			char c = text.charAt(k);
			if(foundNonLetter && Character.isLetter(c)) return k;
			if(!Character.isLetter(c)) foundNonLetter = true;
		}

		return k;
	}

	private int getPrevLineCursorPosition(int currentPosition) {

		String text = getText();

		// Starts two before the caret, so a caret just after a newline jumps to the previous line
		// instead of staying put.
		for(int k = currentPosition - 2; k >= 0; k--) {
			char c = text.charAt(k);
			if(c == '\n' || c == '\r') return k + 1;
		}

		return 0;
	}

	private int getNextLineCursorPosition(int currentPosition) {

		String text = getText();

		// Starts one past the caret, so a caret sitting on a newline moves on to the next one.
		int k = currentPosition + 1;
		for(; k < text.length(); k++) {
			char c = text.charAt(k);
			if(c == '\n' || c == '\r') return k;
		}

		return k;
	}

	private int getDownCursorPosition(int currentCursorPosition) {

		Point2D p, cursorLoc = getCursorLocation(currentCursorPosition);

		int downCursorPosition;

		if(cursorLoc == null) {

			// Use an approximation if an exact value is not yet available.

			int chunk = getApproximateCharsPerRow(currentCursorPosition);
			String text = getText();
			// indexOf returns -1 when a character is absent. The min then gives -1 unless both
			// characters occur.
			int precedingLineFeed = Math.min(
				text.indexOf('\n', currentCursorPosition),
				text.indexOf('\r', currentCursorPosition)
			);
			// Approximate path when no caret shape exists. The outer max keeps the result at or
			// beyond text.length() - 1.
			return Math.max(text.length() - 1, Math.min(precedingLineFeed, currentCursorPosition + chunk));
		}

		else {

			p = cursorLoc;
			LayoutHitInfo i0 = getLayoutHit(p);
			LayoutHitInfo i;

			if(i0 == null || i0.isLastRow) {
				downCursorPosition = getTextLength();
			}

			else {

				// Steps down 2 units at a time until the hit lands in a different row, or in the
				// last row.
				p.setLocation(p.getX(), p.getY() + 2);
				i = getLayoutHit(p);
				while(i0.indexAtStartOfRow == i.indexAtStartOfRow && !i.isLastRow) {
					p.setLocation(p.getX(), p.getY() + 2);
					i = getLayoutHit(p);
				}

				// Clamped because a hit past the text end can report an index beyond the length.
				downCursorPosition = Math.min(getTextLength(), i.index);
			}
		}

		return downCursorPosition;
	}

	/**
	 * Returns the font used at the given character index.
	 */
	protected abstract Font getFont(int characterIndex);

	private int getApproximateCharsPerRow(int characterIndex) {

		Font font = getFont(characterIndex);
		// The width of "h" stands in for an average character. For example, a 200-unit box with
		// 8-unit characters gives 25 characters per row.
		double characterWidth = font.getStringBounds(
			"h",
			new FontRenderContext(new AffineTransform(), true, true)
		).
			getWidth();			
		int i = (int)(insetBounds.getWidth() / characterWidth);
		// At least one, so the approximate up and down moves always advance.
		i = Math.max(1, i);
		return i;
	}

	private int getUpCursorPosition(int currentCursorPosition) {

		Point2D p;
		LayoutHitInfo i;
		int upCursorPosition;

		Shape shape = getCaretShape(currentCursorPosition);
		if(shape == null) {

			// Use an approximation if an exact value is not yet available.

			int chunk = getApproximateCharsPerRow(currentCursorPosition);
			String text = getText();
			int precedingLineFeed = Math.max(
				text.lastIndexOf('\n', currentCursorPosition),
				text.lastIndexOf('\r', currentCursorPosition)
			);

			// lastIndexOf gives -1 when a character is absent. The result is never negative.
			return Math.max(0, Math.max(precedingLineFeed, currentCursorPosition - chunk));
		}

		else {

			Rectangle2D r = shape.getBounds();
			Point2D cursorLoc = new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight() / 2.0));

			p = cursorLoc;
			LayoutHitInfo i0 = getLayoutHit(p);

			if(i0 == null || i0.indexAtStartOfRow == 0) {
				upCursorPosition = 0;
			}

			else {

				// Steps up 2 units at a time until the hit leaves the current row, or reaches the
				// first row.
				p.setLocation(p.getX(), p.getY() - 2);
				i = getLayoutHit(p);
				while(i0.indexAtStartOfRow == i.indexAtStartOfRow && i.indexAtStartOfRow != 0) {
					p.setLocation(p.getX(), p.getY() - 2);
					i = getLayoutHit(p);
				}

				upCursorPosition = Math.max(0, i.index);
			}
		}

		return upCursorPosition;
	}

	private Point2D getCursorLocation(int currentCursorPosition) {

		Point2D cursorLoc;

		Shape shape = getCaretShape(currentCursorPosition);
		if(shape == null) {
			cursorLoc = null;
		}

		else {

			// left edge, centered vertically

			Rectangle2D r = shape.getBounds();
			cursorLoc = new Point2D.Float((float)r.getX(), (float)r.getCenterY());
		}

		return cursorLoc;
	}

	/**
	 * Returns the length of the string this text box wraps.
	 */
	public abstract int getTextLength();

	/**
	 * Returns the string this text box wraps.
	 */
	public abstract String getText();

	/**
	 * Sets the selection so that the text between the selection indexes is
	 * selected.
	 * @return true if this text box changed
	 */
	public boolean setSelection(int selection1, int selection2) {

		int l = getTextLength();
		// Indexes past the end are clamped to the length. -1 passes through as "none".
		if(selection1 > l) selection1 = l;
		if(selection2 > l) selection2 = l;

		// the following is to handle what happens if an explicitly-stated second
		// string index is equal to the first index.

		if(selection2 == selection1) selection2 = -1;

		// if nothing has changed, there is no sense doing anything
		// else, like resetting the lastSelectionIndex

		if(selection1 == this.selection1 && selection2 == this.selection2) {
			return false;
		}

		// Only a plain caret sets the anchor. Range changes leave it where it is, so
		// shift-selection can still pivot around it.
		if(selection2 == -1) lastSelectionIndex = selection1;

		this.selection1 = selection1;
		this.selection2 = selection2;
		return true;
	}

	/**
	 * Returns the first selection index, or -1 if there is no selection.
	 */
	public int getSelectionStart() {

		if(selection1 == -1 && selection2 == -1) return -1;
		if(selection1 == -1) return selection2;
		return selection1;
	}

	/**
	 * Returns the second selection index, or -1 if no range is selected.
	 */
	public int getSelectionEnd() {

		if(selection1 == -1 && selection2 == -1) return -1;
		if(selection2 == -1) return -1;
		if(selection1 == -1) return -1;
		return selection2;
	}

	/**
	 * <p>Returns the degree to which the words on each line fill the width of the line.</p>
	 *
	 * @return a value between zero (the words arent stretched out at all) and one (the
	 * 		words of every line fill the whole width of the line)
	 * @see #setJustification(float)
	 */
	public float getJustification() { return this.justification; }

	/**
	 * <p>Sets the degree to which the words on each line fill the width of the line.</p>
	 *
	 * @param f a value between zero (the words arent stretched out at all)
	 * 		and one (the words of every line fill the whole width of
	 * 		the line)
	 * @see #getJustification()
	 */
	public void setJustification(float f) {
		if(f < 0 || f > 1) {
			throw new IllegalArgumentException("The justification of a TextBox must be between 0 (not-justified) and 1 (fully-justified).  Illegal call to setJustification(" + f + ")");
		}
		this.justification = f;
	}

	/**
	 * <p>Handles mouse events over the text area.</p>
	 *
     * <p>This method handles selection of a range of text.  A single click
     * simply "selects" the position just after the click (which, since it is
     * a zero-length selection, is really just a cursor position).</p>
     *
     * <p>Double-clicking something will select a word.  Double-clicking
     * an already selected word selects its whole line.</p>
	 *
     * @return true if the drawing should be repainted
     */
	public boolean handleMouseEvent(MouseEvent e) {
		return handleMouseEvent(e, e.getPoint());
	}

	public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p) {

		LayoutHitInfo hit = getLayoutHit(p);
		int index = 0;
		if(hit != null) index = hit.index;

		/********************
		** MOUSE PRESSED
		********************/

		if(e.getID() == MouseEvent.MOUSE_PRESSED) {

			if(e.getClickCount() > 1) {

				// every character that is not a letter or digit counts as a word break

				String s = getText();
				// Every non-alphanumeric character becomes a space, so only whitespace marks word
				// boundaries in the scans below.
				for(int i = 0; i < s.length(); i++) {
					if(!Character.isLetterOrDigit(s.charAt(i))) {
						s = s.replace(s.charAt(i), ' ');
					}
				}

				if(hit == null || s.length() == 0) {
					setSelection(0, -1);
				}

				else {

					int i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
					// A hit past the end snaps to the last character.
					if(i >= s.length()) i = s.length() - 1;
					boolean lookForWhiteSpace = false;

					int bound1 = i;
					int bound2 = i;

					if(i == -1) {
						i = 0;
					}

					// Double-clicking on whitespace selects the run of whitespace; otherwise it
					// selects the run of word characters.
					lookForWhiteSpace = Character.isWhitespace(s.charAt(i));

					while(i >= 0 && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace) bound1 = i--;

					i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
					if(i == -1) i = 0;

					while(i < s.length() && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace) bound2 = i++;

					// the word is already selected: select the whole row instead

					if(
						Math.min(bound1, bound2 + 1) == Math.min(selection1, selection2) &&
						Math.max(bound1, bound2 + 1) == Math.max(selection1, selection2)
					) {
						bound1 = hit.indexAtStartOfRow;
						// The row's last character is included; setSelection below adds the one.
						bound2 = bound1 + hit.layout.getCharacterCount() - 1;
					}

					setSelection(bound1, bound2 + 1);

				}
			}

			else {
				// Remembers the press position so a later drag can extend a range from it.
				clickedIndex = index;
				setSelection(clickedIndex, -1);
			}

			return true;
		}

		/********************
		** MOUSE DRAGGED
		********************/

		else if(e.getID() == MouseEvent.MOUSE_DRAGGED) {

			// Dragging always produces a range ordered from low to high, so the anchor can lie at
			// either end.
			setSelection(Math.min(clickedIndex, index), Math.max(clickedIndex, index));
			return true;
		}

		/********************
		** all other mouse events go unprocessed
		********************/

		else {
			return false;
		}
	}

	/**
	 * Obtains the string this text box wraps and returns it.
	 */
	public abstract AttributedString getAttributedString();

	/**
	 * Returns which text layout will receive a hit at the specified
	 * point in the drawing bounds.
	 * @see #getLayoutHit(Point2D, float, float, float)
	 */
	public abstract LayoutHitInfo getLayoutHit(Point2D p);

	/**
	 * Calculates the visual location of the character represented by the
	 * given {@link TextHitInfo}.
	 * @return a one-unit-wide rectangle denoting the visual location
	 */
	public Rectangle2D getTextLocation(TextHitInfo hit) {

		TextLine[] layouts = getLayouts(getAttributeSetSource(), getFontRenderContext(), getAttributedString(), (float)this.insetBounds.getWidth(), SelectionBehavior.IGNORE);

		LayoutHitInfo h = new LayoutHitInfo(hit, layouts, getText());

		float[] f = h.layout.getCaretInfo(h.hit);

		// Starts at the top plus the row's ascent, then adds the full height of each earlier row.
		float y = (float)(this.insetBounds.getY() + h.layout.getAscent());
		for(int a = 0; a < h.row; a++) {
			TextLine t = layouts[a];
			y += t.getAscent() + t.getDescent() + t.getLeading();
		}

		float x = (float)(this.insetBounds.getX() + f[0]);

		// A 1-unit-wide strip, centered on the caret x, spanning one ascent above the computed y.
		Rectangle2D r = new Rectangle2D.Float(
			x - 0.5f,
			y - h.layout.getAscent(),
			1.0f,
			h.layout.getAscent()
		) ;

		return r;
	}

	/**
	 * Returns the text hit at point p, with its index relative to the
	 * entire string.
	 *
	 * If p is outside the bounds of the text, the nearest position is used.
	 *
	 * @return null if there is no layout hit
	 */
	public TextHitInfo getTextHitInfo(Point2D p) {

		LayoutHitInfo l = getLayoutHit(p);

		if(l == null) return null;

		return l.hit.getOffsetHit(l.indexAtStartOfRow);
	}

	FontRenderContext cachedContext = null;

	/**
	 * Returns this text box's default {@link FontRenderContext}.
	 */
	public FontRenderContext getFontRenderContext() {

		// The cache is rebuilt whenever the antialias or fractional-metrics setting changes.
		if(cachedContext != null) {
			if(cachedContext.isAntiAliased() != this.isAntialiasOn()) {
				cachedContext = null;
			}
			else if(cachedContext.usesFractionalMetrics() != this.isFractionalMetricsOn()) {
				cachedContext = null;
			}
		}

		if(cachedContext == null) {
			cachedContext = new FontRenderContext(
				new AffineTransform(),
				this.isAntialiasOn(),
				this.isFractionalMetricsOn()
			);
		}

		return cachedContext;
	}

	/**
	 * Returns the {@link TextHitInfo} at the given point within a rectangle
	 * with the given alignment properties and bounds.
	 * @param p the point being tested
	 * @return if p does not fall on the text, the nearest position; null if
	 * 		there are no lines
	 */
	public synchronized LayoutHitInfo getLayoutHit(Point2D p, float horizontalAlignment, float verticalAlignment, float verticalJustification) {

		FontRenderContext frc = filterFRC(getFontRenderContext());

		float x = (float)p.getX();
		float y = (float)p.getY();

		AttributedString string = getAttributedString();

		TextLine[] layouts = getLayouts(getAttributeSetSource(), frc, string, (float)this.insetBounds.getWidth(), SelectionBehavior.IGNORE);

// Negative inset sizes would make getLayoutPositions throw, so row 0 start is returned instead.
// That constructor needs at least one row.
if(this.insetBounds.getWidth() < 0d || this.insetBounds.getHeight() < 0d) {
	return new LayoutHitInfo(TextHitInfo.beforeOffset(0), layouts, string);
}

		positions = getLayoutPositions(
			layouts,
			insetBounds,
			horizontalAlignment,
			verticalAlignment,
			verticalJustification,
			positions
		);

		LayoutHitInfo hit = null;

		for(int a = 0; a < layouts.length; a++) {
			// Strict bounds leave a point exactly on a row edge unmatched. Later rows override
			// earlier ones.
			if(
				y > positions[a][1] &&
				y < positions[a][1] + layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading()
			) {
				hit = new LayoutHitInfo(
					hitTestChar(
						layouts[a],
						x - positions[a][0],
						y - positions[a][1]
					),
					layouts,
					a,
					string
				);
			}
		}

		// if the point falls outside of the range of the text, return the nearest

		if(hit == null) {
			// Above the first row maps to the text start. Anything else unmatched maps to the text
			// end on the last row.
			if(layouts.length > 0 && y < positions[0][1]) {
				hit = new LayoutHitInfo(
					TextHitInfo.beforeOffset(0),
					layouts,
					0,
					string
				);
			}
			else if(layouts.length > 0) {
				hit = new LayoutHitInfo(
					TextHitInfo.afterOffset(getTextLength()),
					layouts,
					layouts.length - 1,
					string
				);
			}
		}

		return hit;
	}

	/**
	 * Returns the (x,y) coordinates that each text line will begin at.
	 * If list == null, or list is too small, it will be automatically
	 * regenerated.
	 *
	 * @param bounds the first line in layouts will be drawn at the upper-left corner
	 * 		of this rectangle
	 * @param horizontalAlignment a value between 0 (the lines are all adjusted to the left)
	 * 		and 1 (the lines are all adjusted to the right)
	 * @param verticalJustification a value between 0 (no extra space between lines)
	 * 		and 1 (the spare height is spread between the lines)
	 *
	 * @return an array of points.  Each array consists of {x, y} values.
	 */
	public static float[][] getLayoutPositions(TextLine[] layouts,
											   Rectangle2D bounds,
											   float horizontalAlignment,
											   float verticalAlignment,
											   float verticalJustification,
											   float[][] list) {

		float width = (float)bounds.getWidth();
		float height = (float)bounds.getHeight();

		if(width < 0) {
			throw new IllegalArgumentException("The width used to render DetailedTextLayout[]'s must be non-negative.  Attempt to use width=" + width + ".");
		}

		if(height < 0) {
			throw new IllegalArgumentException("The width used to render DetailedTextLayout[]'s must be non-negative.  Attempt to use width=" + width + ".");
		}

		if(horizontalAlignment < 0 || horizontalAlignment > 1) {
			throw new IllegalArgumentException("The horizontal alignment of a text box must be between zero and one.  Illegal attempt to use " + horizontalAlignment + ".");
		}

		if(verticalAlignment < 0 || verticalAlignment > 1) {
			throw new IllegalArgumentException("The vertical alignment of a text box must be between zero and one.  Illegal attempt to use " + verticalAlignment + ".");
		}

		if(verticalJustification < 0 || verticalJustification > 1) {
			throw new IllegalArgumentException("The vertical justification of a text box must be between zero and one.  Illegal attempt to use " + verticalJustification + ".");
		}

		// The array is reused when it is large enough, so rows past layouts.length may hold stale
		// values.
		if(list == null || list.length < layouts.length) {
			list = new float[layouts.length][2];
		}

		boolean tooTall = false;

		float textHeight = 0;

		for(int a = 0; a < layouts.length; a++) {
			if(a == 0) {
				textHeight += layouts[a].getAscent() + layouts[a].getDescent();
			}
			else {
				textHeight += layouts[a-1].getLeading() + layouts[a].getAscent() + layouts[a].getDescent();
			}
			// Once the lines overflow the height, the loop exits early, and alignment and
			// justification are skipped: text starts at the top.
			if(textHeight > height) {
				tooTall = true;
				a = layouts.length;
			}
		}

		float y = (float)bounds.getY();
		float leadingOffset = 0;

		if(!tooTall) {
			float extra = height - textHeight;		// is always non-negative
			// Spare height is divided among the gaps between lines. With one line this divides by
			// zero: 0 gives NaN and a positive value gives Infinity.
			leadingOffset = extra * verticalJustification / (layouts.length - 1);
			for(int a = 0; a < layouts.length - 1; a++) {
				textHeight += leadingOffset;
			}
			// For example, a height of 100, text of 60 and alignment 0.5 start the text at y + 20.
			y += (height - textHeight) * verticalAlignment;
		}

		float anchorX = (float)bounds.getX();

		for(int a = 0; a < layouts.length; a++) {

			TextLine currentLayout = layouts[a];
			float lineWidth = currentLayout.getVisibleAdvance();
			// For example, a width of 200, a line of 120 and alignment 1 put the line at x + 80.
			float x = (width - lineWidth) * horizontalAlignment + anchorX;

			list[a][0] = x;
			list[a][1] = y;

			y += currentLayout.getAscent();
			y += currentLayout.getLeading() + leadingOffset + currentLayout.getDescent();
		}

		return list;
	}

	/**
	 * Returns whether this text box is in "editing mode." In editing
	 * mode, the drawing process pays careful attention to selection indexes.
	 */
	public boolean isEditing() { return editingMode; }

	/**
	 * This method, as well as {@link #isDeleteTextWhenEditingBegins()},
	 * provides support for the user-interface convention where, when
	 * an editing operation begins, the entire text is erased.
	 */
	public void setDeleteTextWhenEditingBegins(boolean b) {
		this.deleteTextWhenEditingBegins = b;
	}

	/**
	 * @see #setDeleteTextWhenEditingBegins(boolean)
	 */
	public boolean isDeleteTextWhenEditingBegins() {
		return this.deleteTextWhenEditingBegins;
	}

	/**
	 * Deletes the selection.
	 * @return if nothing happened, returns false
	 */
	public abstract boolean delete();

	/**
	 * Use this method to set whether this text box is in "editing mode."
	 * In editing mode, the drawing process pays careful attention to
	 * selection indexes.
	 * @return true if this text box actually changed
	 */
	public boolean setEditing(boolean b) {

		boolean changed = b != editingMode;

		editingMode = b;

		// Leaving editing mode always clears the selection.
		if(!b) setSelection(-1, -1);

		// Clears the text once, when editing starts, then turns the flag off so later sessions
		// keep their text.
		if(b && deleteTextWhenEditingBegins) {
			setSelection(0, getTextLength());
			delete();
			deleteTextWhenEditingBegins = false;
			setSelection(0, -1);
		}

		// Entering editing with no caret puts the caret at the end of the text.
		if(editingMode && selection1 == -1) {
			setSelection(getTextLength(), -1);
		}

		return changed;
	}

	/**
	 * Returns the current selection.  If this text box is not in
	 * editing mode, it automatically returns {-1, -1}.
	 * @return an array of two numbers: the first and second element of
	 * 		the selection
	 */
	public int[] getSelection() {
		if(editingMode) {
			return new int[] {selection1, selection2};
		}
		return new int[] {-1, -1};
	}

	/**
	 * Sets the space between this text box's boundary and the text it
	 * displays.
	 * <em>Default:</em> All of the insets are zero.
	 */
	public void setInsets(Insets i) {
		if(i == null) throw new NullPointerException();
		this.textInsets.left = i.left;
		this.textInsets.top = i.top;
		this.textInsets.right = i.right;
		this.textInsets.bottom = i.bottom;
		updateInsetBounds();
	}

	/**
	 * Sets the outer bounds of this text box.
	 */
	public void setBounds(double x, double y, double width, double height) {
		this.outerBounds.setFrame(x, y, width, height);
		updateInsetBounds();
	}

	/**
	 * Sets the outer bounds of this text box.
	 */
	public void setBounds(Rectangle2D bounds) {
		setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * Returns a {@link Rectangle2D} denoting the boundaries of this
	 * text box.
	 */
	public Rectangle2D getBounds() {
		return (Rectangle2D)this.outerBounds.clone();
	}

	/**
	 * Recalculates this internal bounds rectangle wrt the current outer
	 * bounds rectangle and the stated text insets.
	 */
	private void updateInsetBounds() {

		this.insetBounds.setFrame(
			this.outerBounds.getX() + this.textInsets.left,
			this.outerBounds.getY() + this.textInsets.top,
			this.outerBounds.getWidth() - textInsets.left - this.textInsets.right,
			this.outerBounds.getHeight() - textInsets.top - this.textInsets.bottom
		);

		// Insets wider than the box collapse the width to zero at the horizontal center; the
		// height is handled the same way below.
		if(this.insetBounds.getWidth() < 0) {
			this.insetBounds.setFrame(this.outerBounds.getCenterX(), this.insetBounds.getY(), 0, this.insetBounds.getHeight());
		}

		if(this.insetBounds.getHeight() < 0) {
			this.insetBounds.setFrame(this.insetBounds.getX(), this.outerBounds.getCenterY(), this.insetBounds.getWidth(), 0);
		}
	}

	/**
	 * Returns a copy of the insets of this text box.
     *
     * @see #setInsets(Insets)
	 */
	public Insets getInsets() {
		// The Insets constructor takes top, left, bottom, right, the same order as here.
		return new Insets(
			textInsets.top,
			textInsets.left,
			textInsets.bottom,
			textInsets.right
		);
	}

	/**
	 * Draws the text.
	 * @param fontSize the default font size to be used, if a font
	 * 		size is not explicitly supplied by the string.
	 * 		If fontSize is less than 4, then this font size will resort to
	 * 		a default.
	 * @return the visual bounds containing the entire text, or null if the
	 * 		inset bounds are empty
	 */
	public Rectangle2D draw(Graphics2D g,
							AttributedString string,
							float horizontalAlignment,
							float verticalJustification,
							float verticalAlignment,
							boolean drawCursor,
							float fontSize,
							SelectionBehavior includeSelection) {

		// An empty inset area is never drawn.
		if(this.insetBounds.getWidth() <= 0 || this.insetBounds.getHeight() <= 0) {
			return null;
		}

		AttributedString preppedString = prepForDrawing(string);

		TextLine[] t = getLayouts(g, preppedString, (float)this.insetBounds.getWidth(), includeSelection);

		// if a font size is not explicitly stated, then we need to make a decision
		// on how to proceed

		if(fontSize < 4) {

			AttributedCharacterIterator aci = preppedString.getIterator();
			Map map = aci.getAttributes();
			Number number = (Number)map.get(TextAttribute.SIZE);

			if(number != null) {
				fontSize = number.floatValue();
			}

			else {
				Font font = (Font)map.get(TextAttribute.FONT);
				if(font != null) {
					fontSize = font.getSize2D();
				}
			}

			if(fontSize < 4) {
				fontSize = 18;
			}
		}

		if(editingMode && drawCursor) {

			return draw(
				g,
				t,
				(float)insetBounds.getX(),
				(float)insetBounds.getY(),
				(float)insetBounds.getWidth(),
				(float)insetBounds.getHeight(),
				horizontalAlignment,
				verticalJustification,
				verticalAlignment,
				this.selection1,
				this.selection2,
				preppedString,
				fontSize,
				this.isClipping()
			);
		}

		else {

			return draw(
				g,
				t,
				(float)insetBounds.getX(),
				(float)insetBounds.getY(),
				(float)insetBounds.getWidth(),
				(float)insetBounds.getHeight(),
				horizontalAlignment,
				verticalJustification,
				verticalAlignment,
				-1,
				-1,
				preppedString,
				fontSize,
				this.isClipping()
			);
		}
	}

	protected AttributedString prepForDrawing(AttributedString string) {

		AttributedCharacterIterator aci = string.getIterator();
		// Characters are rebuilt through FontUtilities.shiftChar using each character's own font.
		// The attributes are then copied run by run onto the new text.
		StringBuffer sb = new StringBuffer(aci.getEndIndex());

		char c = aci.first();

		Map map = aci.getAttributes();
		Font font = (Font)map.get(TextAttribute.FONT);
		if(font != null) c = FontUtilities.shiftChar(font, c);

		sb.append(c);

		for(int i = 1; i < aci.getEndIndex(); i++) {

			c = aci.next();

			map = aci.getAttributes();
			font = (Font)map.get(TextAttribute.FONT);
			if(font != null) c = FontUtilities.shiftChar(font, c);

			sb.append(c);
		}

		AttributedString nas = new AttributedString(sb.toString());

		aci = string.getIterator();

		// Stepping one character at a time re-applies each run once per character, which gives the
		// same result.
		while(aci.getIndex() < aci.getEndIndex()) {

			c = aci.current();
			Map attrib = aci.getAttributes();
			int start = aci.getRunStart();
			int end = aci.getRunLimit();

			nas.addAttributes(attrib, start, end);

			aci.next();
		}

		return nas;
	}

	boolean isClipping = false;

	/**
	 * Returns the clipping flag that is passed on when drawing.
	 */
	public boolean isClipping() { return isClipping; }

	/**
	 * Sets the clipping flag that is passed on when drawing.
	 */
	public void setClipping(boolean b) { isClipping = b; }

	/**
	 * Preferences are read once, when the class loads. With no roaming preferences, the caret
	 * width is 2.
	 */
	private final static float DEFAULT_CARET_WIDTH = PreferenceManager.roaming == null ? 2.0f : PreferenceManager.roaming.getFloat("caret.width", 2.0f);
	/**
	 * "always" uses XOR drawing. The default, "sometimes", uses the background hint when it is
	 * present.
	 */
	private final static boolean useXOR = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getString("caret.xor", "sometimes").toLowerCase().equals("always");
	private final static boolean useBackgroundKey = PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getString("caret.xor", "sometimes").toLowerCase().equals("sometimes");

	/**
	 * Colors used to highlight the selection; initialized from the
	 * system colors when first needed.
	 */
	public static Color selectionBackground;
	public static Color selectionForeground;

	/**
	 * - Returns: the drawn bounds
	 */
	public static Rectangle2D draw(Graphics2D g,
							TextLine[] layouts,
							float x,
							float y,
							float width,
							float height,
							float horizontalAlignment,
							float verticalJustification,
							float verticalAlignment,
							int selectionStart,
							int selectionEnd,
							Object originalString,
							float fontHeight,
							boolean useClipping) {

		// A zero-size area draws nothing and returns an empty rectangle at the rounded origin.
		if(height == 0 || width == 0) {
			return new Rectangle((int)(x + 0.5), (int)(y + 0.5), 0, 0);
		}

		Shape oldClip = g.getClip();
		Rectangle imposedBounds = null;
		
		if(oldClip == null) {
			imposedBounds = new Rectangle2D.Float(x, y, width, height).getBounds();
		}

		else {
			imposedBounds = oldClip.getBounds().getBounds();
		}

		Rectangle2D theBounds = new Rectangle2D.Float(x, y, width, height);
		positions = getLayoutPositions(
			layouts,
			theBounds,
			horizontalAlignment,
			verticalAlignment,
			verticalJustification,
			positions
		);

// This adjustment applies only on Windows, and theBounds is not read after it.
if(OSTricks.usingWindows) theBounds.setFrame(x - 1, y, width + 1, height);

		float lineY = y;
		Rectangle2D totalBounds = null;

		Rectangle2D layoutBounds = new Rectangle2D.Float();

		// A caret is drawn only when there is no real range.
		boolean canDrawCaret = selectionEnd == -1 || selectionStart == selectionEnd;

		// Callers must supply at least one line. An empty array throws.
		if(layouts.length == 0) {
			throw new TechnicalException();
		}

		boolean drawnYet = false;

		for(int a = 0; a < layouts.length; a++) {

			// draw text

			TextLine currentLayout = layouts[a];
			float lineX = positions[a][0];
			if(totalBounds == null) {
				totalBounds = new Rectangle2D.Float(lineX, lineY, 0, 0);
			}
			else {
				totalBounds.add(lineX, lineY);
			}

			float lineWidth = currentLayout.getVisibleAdvance();
			float ascent = currentLayout.getAscent();
			float descent = currentLayout.getDescent();
			layoutBounds.setFrame(lineX, lineY, lineWidth, ascent + descent);

			lineY = positions[a][1] + ascent;

			// draw caret

			int caretPosition = selectionStart - currentLayout.getContent().getStartIndex();
			int endIndex = currentLayout.getContent().getCharacterCount();

			boolean drawCaret;

			// Only the first line containing the caret index draws it. A caret at a line break
			// would otherwise appear on two lines.
			if(drawnYet) {
				drawCaret = false;
			}

			else {

				drawCaret = caretPosition >= 0 && caretPosition <= endIndex && canDrawCaret;

				// this newline check currently has no effect

				if(drawCaret && caretPosition < endIndex) {

					char c = currentLayout.getContent().getChar(caretPosition);
					boolean b = c == '\r' || c == '\n' || c == (char)13;

					if( caretPosition == currentLayout.getCharacterCount() && b ) {
					}
				}
			}

			// A plain caret is drawn before the text, so it lies underneath. An XOR caret is drawn
			// after the text so it inverts what is already there.
			if(drawCaret && !useXOR) {
				drawCaret(g, lineX, lineY, currentLayout, caretPosition);
			}

			// Every text line is drawn when the current clip overlaps the imposed bounds.
			if(
				imposedBounds == null ||
				layoutBounds.getWidth() == 0 ||
				g.hitClip(imposedBounds.x, imposedBounds.y, imposedBounds.width, imposedBounds.height)
			) {
				currentLayout.draw(g, lineX, lineY);
			}

			if(drawCaret && useXOR) {
				drawCaret(g, lineX, lineY, currentLayout, caretPosition);
			}

			totalBounds.add(lineX + lineWidth, lineY);

			lineY = positions[a][1] + descent + ascent + currentLayout.getLeading();

			if(drawCaret) drawnYet = true;
		}

		g.setClip(oldClip);
		return totalBounds;
	}

	private static float getBrightness(Color c) {
		float[] f = new float[3];
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		Color.RGBtoHSB(r, g, b, f);
		return f[2];
	}

	public static Shape getCaretShape(TextLine[] layouts,
							float x,
							float y,
							float width,
							float height,
							float horizontalAlignment,
							float verticalJustification,
							float verticalAlignment,
							int caret,
							Object originalString,
							float fontHeight) {

		if(height == 0 || width == 0) {
			return new Line2D.Double((int)(x + 0.5), (int)(y + 0.5), 0, fontHeight);
		}

		// A non-positive font height falls back to 12 for the empty-area line above; this line
		// only applies afterwards.
		if(fontHeight < 1) fontHeight = 12f;

		Rectangle2D theBounds = new Rectangle2D.Float(x, y, width, height);
		positions = getLayoutPositions(
			layouts,
			theBounds,
			horizontalAlignment,
			verticalAlignment,
			verticalJustification,
			positions
		);

if(OSTricks.usingWindows) theBounds.setFrame(x - 1, y, width + 1, height);

		String text = null;
		float lineY = y;

		if(layouts.length == 0) {
			throw new TechnicalException();
		}

		boolean drawnYet = false;

		for(int a = 0; a < layouts.length; a++) {

			TextLine currentLayout = layouts[a];
			float lineX = positions[a][0];

			float ascent = currentLayout.getAscent();
			float descent = currentLayout.getDescent();

			lineY = positions[a][1] + ascent;

			int caretPosition = caret - currentLayout.getContent().getStartIndex();
			int endIndex = currentLayout.getContent().getCharacterCount();

			boolean drawCaret;

			if(drawnYet) {
				drawCaret = false;
			}

			else {

				drawCaret = caretPosition >= 0 && caretPosition <= endIndex;

				// this newline check currently has no effect

				if(drawCaret && caretPosition < endIndex) {

					char c = currentLayout.getContent().getChar(caretPosition);
					boolean b = c == '\r' || c == '\n' || c == (char)13;

					if( caretPosition == currentLayout.getCharacterCount() && b ) {
					}
				}
			}

			if(drawCaret) {
				AffineTransform shift = new AffineTransform();
				shift.translate(lineX, lineY);
				Shape shape = getCaretShape(currentLayout, caretPosition);
				shape = shift.createTransformedShape(shape);
				return shape;
			}

			lineY = positions[a][1] + descent + ascent + currentLayout.getLeading();
		}

		return null;
	}

	protected static float getCaretWidth(Graphics2D context, float visibleWidth) {

		AffineTransform t = context.getTransform();
		// The square root of the determinant is the average linear scale. Dividing by it keeps the
		// caret the same width on screen. For example, at 2x zoom a width of 2 becomes 1.
		double d = Math.sqrt(t.getDeterminant());
		// A degenerate transform gives a zero-width caret instead of dividing by zero.
		if(d == 0) return 0;
		return (float)(visibleWidth / d);
	}

	public abstract void translate(double x, double y);

	public static void drawCaret(Graphics2D g, float xOffset, float yOffset, TextLine currentLayout, int layoutOffset) {

		RenderingHints oldHints = g.getRenderingHints();
		Color background = (Color)g.getRenderingHint(KEY_TEXT_BACKGROUND);
		// Preview hints are applied only while the caret is drawn; the caller's hints are restored
		// at the end.
		g.setRenderingHints(ImageUtilities.previewHints);

		AffineTransform shift = new AffineTransform();
		shift.translate(xOffset, yOffset);

		float caretWidth = getCaretWidth(g, DEFAULT_CARET_WIDTH);

		Shape caret = getCaretShape(currentLayout, layoutOffset);
		caret = shift.createTransformedShape(caret);

		Stroke oldStroke = g.getStroke();
		Composite oldComposite = g.getComposite();

		g.setStroke(new BasicStroke(caretWidth));

		// Picks white on dark backgrounds and black on light ones, using HSB brightness with 0.5
		// as the threshold.
		if(useBackgroundKey && background != null) {
			float brightness = getBrightness(background);
			if(brightness < 0.5) {
				g.setColor(Color.white);
			}
			else {
				g.setColor(Color.black);
			}
			g.draw(caret);
		}

		else if(useXOR || useBackgroundKey) {
			g.setXORMode(Color.white);
			g.setColor(Color.black);
			g.draw(caret);
			g.setPaintMode();
		}

		else {
			// The fallback draws white and black strokes side by side, each offset by half the
			// width. The final translate returns g to its original position.
			g.translate(-caretWidth / 2, 0);
			g.setColor(Color.white);
			g.draw(caret);
			g.translate(caretWidth, 0);
			g.setColor(Color.black);
			g.draw(caret);
			g.translate(-caretWidth / 2, 0);
		}

		g.setStroke(oldStroke);
		g.setComposite(oldComposite);
		g.setRenderingHints(oldHints);
	}

	/**
	 * Returns the minimum width required to render this text box with
	 * text insets.
	 */
	public float getWidth(TextLine[] layouts) {
		float textWidth = 0;

		for(int a = 0; a < layouts.length; a++) {
			textWidth = Math.max(textWidth, layouts[a].getAdvance());
		}

		return textWidth + textInsets.left + textInsets.right;
	}

	/**
	 * Returns the minimum height required to render this text box with
	 * text insets.
	 */
	public float getHeight(DetailedTextLayout[] layouts) {
		float textHeight = textInsets.top + textInsets.bottom;

		for(int a = 0; a < layouts.length; a++) {
			textHeight += layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading();
		}

		// The last line's leading is removed, since no line follows it.
		if(layouts.length >= 1) {
			textHeight -= layouts[layouts.length - 1].getLeading();
		}

		return textHeight;
	}

	/**
	 * Returns the minimum height required to render this text box with
	 * text insets.
	 */
	public float getHeight(TextLine[] layouts) {
		float textHeight = textInsets.top + textInsets.bottom;

		for(int a = 0; a < layouts.length; a++) {
			textHeight += layouts[a].getAscent() + layouts[a].getDescent() + layouts[a].getLeading();
		}

		// A trailing newline adds an empty final line that has no layout. Its height is taken from
		// the last character's font metrics.
		if(
			getText().endsWith("\n") ||
			getText().endsWith("\r")
		) {
			// extra space must be provided because there is a blank line
			// that needs to be there at the end
			AttributedString as = getAttributedString();
			AttributedCharacterIterator iter = as.getIterator();
			if(iter.getEndIndex() >= 1) {
				iter.setIndex(iter.getEndIndex() - 1);
				Map<AttributedCharacterIterator.Attribute,Object> attributes = iter.getAttributes();
				if(attributes.get(TextAttribute.FONT) instanceof Font) {
					Font font = (Font)attributes.get(TextAttribute.FONT);
					LineMetrics metrics = font.getLineMetrics("x", getFontRenderContext());
					textHeight += metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
				}
			}
		}

		if(layouts.length >= 1) {
			textHeight -= layouts[layouts.length - 1].getLeading();
		}

		return textHeight;
	}

	public TextLine[] createLayouts(Graphics2D g, AttributedString attrString, float width, boolean includeSelection) {
		return createLayouts(getAttributeSetSource(), g.getFontRenderContext(), attrString, width, includeSelection);
	}

	/**
	 * Breaks the given string into lines of the given width, highlighting
	 * the selection if requested and applying the justification.
	 */
	public TextLine[] createLayouts(AttributeSetSource source, FontRenderContext frc, AttributedString attrString, float width, boolean includeSelection) {

		int s1 = this.selection1;
		int s2 = this.selection2;

		frc = filterFRC(frc);

		// The selection is highlighted only while editing and when it is requested.
		if(!editingMode || !includeSelection) {
			s1 = -1;
			s2 = -1;
		}

		TextLine[] t = createLayouts(source, frc, attrString, width, Integer.MAX_VALUE, Float.MAX_VALUE, s1, s2, isShowingWritingLines());

		// A near-zero justification is treated as none.
		if(justification > 0.0001) {
			t = justify(t, justification, width);
		}

		return t;
	}

	/**
	 * A paragraph can occupy multiple lines.  However, it must appear
	 * together regardless of other formatting considerations.
	 */
	private static class Paragraph {

		final AttributedString string;
		final Object bulletType;
		final int lineNumber;
		final int initialTextPosition;
		final AttributeSetSource source;
		final boolean isShowingWritingLines;

		public Paragraph(AttributeSetSource source,
						 AttributedString s,
						 Object bt,
						 int lineNumber,
						 int initialTextPosition,
						 boolean showWritingLines) {

			// A null string becomes an empty string, a null bullet type becomes none, and a
			// negative number becomes 0.
			if(s == null) s = new AttributedString("");
this.isShowingWritingLines = showWritingLines;
			this.source = source;
			this.string = s;
			if(bt == null) bt = BasicElement.BULLET_TYPE_NONE;
			this.bulletType = bt;
			if(lineNumber < 0) lineNumber = 0;
			this.lineNumber = lineNumber;
			this.initialTextPosition = initialTextPosition;
		}

		public String toString() {
			String s = "";
			if(bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
				s = "none";
			}
			else if(bulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
				s = "plain";
			}
			else {
				s = "number";
			}
			return "Paragraph[ \"" + MiscAWT.getString(string) + "\" lineNumber = " + lineNumber + ", bullet = " + s + "]";
		}

		protected float getOffset() {
			if(bulletType.equals(BasicElement.BULLET_TYPE_NONE)) return 0f;
			// Bulleted and numbered paragraphs reserve 20 units of width for the prefix.
			return 20f;
		}

		/**
		 * Returns a bullet or the line number.  Uses the style
		 * information of the paragraph's first character.
		 */
		protected AttributedString getPrefix() {

			if(bulletType.equals(BasicElement.BULLET_TYPE_NONE)) return null;

			SimpleAttributeSet attributes = new SimpleAttributeSet(source.getAttributes(initialTextPosition));

			// start from the attributes of the first character, without
			// the ones that should not decorate the prefix

			Map<AttributedCharacterIterator.Attribute,Object> map = new HashMap();
			// The prefix takes the paragraph's first-character style, minus decorations that would
			// look wrong on a bullet or number.
			map.putAll(string.getIterator().getAttributes());

			map.remove(TextAttribute.SUPERSCRIPT);
			map.remove(TextAttribute.SWAP_COLORS);
			map.remove(TextAttribute.TRANSFORM);
			map.remove(TextAttribute.UNDERLINE);
			map.remove(TextAttribute.WEIGHT);

			map.remove(BasicElement.Misspelling);
			map.remove(TextAttribute.BACKGROUND);

			map.remove(TextAttribute.POSTURE);

			// the prefix is always drawn in a plain font

			Font font = (Font)map.get(TextAttribute.FONT);
			if(font != null) map.put(TextAttribute.FONT, font.deriveFont(Font.PLAIN));

			// if the first character is part of a hyperlink, use the
			// foreground of the style without the hyperlink

if(attributes.isDefined(BasicElement.Hyperlink)) {
attributes.removeAttribute(BasicElement.Hyperlink);
Object foreground = attributes.getAttribute(BasicElement.Foreground);
if(foreground instanceof Color) {
	map.put(TextAttribute.FOREGROUND, (Color)foreground);
}

Object underline = attributes.getAttribute(BasicElement.Underline);
if(Boolean.FALSE.equals(underline)) map.remove(TextAttribute.UNDERLINE);
}

			AttributedString returnValue;

			if(bulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {

				returnValue = new AttributedString(lineNumber + ". ", map);

			}

			else {

				int fontSize;

				if(font != null) {
					fontSize = font.getSize();
				}

				else {
					Number n = (Number)map.get(TextAttribute.SIZE);
					if(n != null) {
						fontSize = n.intValue();
					}
					else {
						fontSize = 18;
					}
				}

				// Bullets always use a plain sansserif font at the text's size, defaulting to 18.
				font = new Font("sansserif", Font.PLAIN, fontSize);
				map.put(TextAttribute.FONT, font);

				returnValue = new AttributedString("" + '\u2022' + " ", map);
			}

			return returnValue;
		}

		/**
		 * Breaks the string into lines of the given width and adds them
		 * to the destination.
		 * @param height the height that is currently occupied by the text box
		 */
		protected void createLayouts(Vector<TextLine> destination, FontRenderContext frc, float width, float height, float maxHeight, int maxLineCount) {

			AttributedString s = this.string;
			String text = MiscAWT.getString(s);
			int endIndex = s.getIterator().getEndIndex();

			try {

				AttributedString prefix = this.getPrefix();

				// an empty paragraph still gets one (empty) line

				if(endIndex == 0) {

					DetailedTextLayout mainLayout = new DetailedTextLayout(s, frc, initialTextPosition, isShowingWritingLines);

					if(prefix != null) {
						DetailedTextLayout prefixLayout = new DetailedTextLayout(prefix, frc, 0, isShowingWritingLines);
						destination.add(new TextLine(prefixLayout, mainLayout));
						prefix = null;
					}

					else {
						TextLine line = new TextLine(mainLayout);
						destination.add(line);
					}

				}

				else {

					LineBreakMeasurer lbm = new LineBreakMeasurer(s.getIterator(), frc);
					int startingOffset = 0;
					boolean done = false;

					while(!done) {

						// Requests a break within the width minus the prefix offset. The limit is
						// unbounded, and a break inside a word is allowed.
						int k = lbm.nextOffset(width - getOffset(), Integer.MAX_VALUE, false);

						AttributedString runline = new AttributedString(s.getIterator(), startingOffset, k);
						DetailedTextLayout mainLayout = new DetailedTextLayout(runline, frc, initialTextPosition + startingOffset, isShowingWritingLines);

						int reduction = 0;

						// shrink the line until it fits, keeping at least one character

						while(mainLayout.getAdvance() > width - getOffset() && k - reduction > startingOffset + 1) {
							reduction++;
							runline = new AttributedString(s.getIterator(), startingOffset, k - reduction);
							mainLayout = new DetailedTextLayout(runline, frc, initialTextPosition + startingOffset, isShowingWritingLines);
						}

						k -= reduction;

						// move the break back to the last whitespace so words are not split

						if(k < text.length() && Character.isWhitespace(text.charAt(k))) {

							int lastWhitespaceChar;
							for(
								lastWhitespaceChar = mainLayout.getCharacterCount() - 1;
								lastWhitespaceChar > 0 && !Character.isWhitespace(mainLayout.getChar(lastWhitespaceChar));
								lastWhitespaceChar--
							);

							if(lastWhitespaceChar > 1) {
								int newReduction = mainLayout.getCharacterCount() - lastWhitespaceChar - 1;
								runline = new AttributedString(s.getIterator(), startingOffset, k - newReduction);
								mainLayout = new DetailedTextLayout(runline, frc, initialTextPosition + startingOffset, isShowingWritingLines);
								k -= newReduction;
							}
						}

						// find the height, should prefix and line both appear

						float lineHeight = mainLayout.getAscent() + mainLayout.getDescent() + mainLayout.getLeading();

						// The prefix attaches only to the paragraph's first line.
						if(prefix != null) {

							DetailedTextLayout prefixLayout = new DetailedTextLayout(prefix, frc, 0, isShowingWritingLines);

							destination.add(new TextLine(prefixLayout, mainLayout));

							lineHeight = Math.max(lineHeight, prefixLayout.getAscent() + prefixLayout.getDescent() + prefixLayout.getLeading());

							prefix = null;
						}

						else {
							TextLine line = new TextLine(mainLayout);
							destination.add(line);
						}

						height += lineHeight;

						// Stops at the line limit or at maxHeight. Because height is passed by
						// value, each paragraph counts from the value its caller gives it.
						if(destination.size() == maxLineCount || height >= maxHeight) {
							done = true;
						}

						if(k >= endIndex) done = true;

						lbm.setPosition(k);
						startingOffset = k;
					}
				}
			}
			catch(Exception e) {
				ErrorManager.printOnce(e);
			}
		}
	}

	public boolean isShowingWritingLines() { return showWritingLines; }

	public void setShowingWritingLines(boolean b) {
		this.showWritingLines = b;
	}

	/**
	 * Breaks the given string into paragraphs and the paragraphs into
	 * lines of the given width.  The selection, if any, is highlighted.
	 */
	public static TextLine[] createLayouts(AttributeSetSource source,
											  FontRenderContext frc,
											  AttributedString attrString,
											  float width,
											  int maxLineCount,
											  float maxHeight,
											  int selectionStart,
											  int selectionEnd,
											  boolean showWritingLines) {

		frc = filterFRC(frc);
		// Negative selection indexes are normalized to -1, meaning none.
		selectionStart = Math.max(-1, selectionStart);
		selectionEnd = Math.max(-1, selectionEnd);

		if(selectionStart != -1 && selectionEnd != -1 && selectionStart != selectionEnd) {
			try {

				// Copies the string so the highlight attributes do not alter the caller's string.
				attrString = new AttributedString(attrString.getIterator());
String at = MiscAWT.getString(attrString);

// An out-of-range end is clamped to the length before highlighting, instead of failing inside
// addAttribute.
if(Math.max(selectionStart, selectionEnd) > at.length()) {
	System.err.println("Error setting the selection: " + selectionStart + ", " + selectionEnd + ", " + at.length());
	if(selectionStart > selectionEnd) {
		selectionStart = at.length();
	}
	else {
		selectionEnd = at.length();
	}
	Thread.dumpStack();
}

					// The highlight colors are read from the system once and shared. On Mac the
					// foreground stays as the text's own color.
					if(selectionBackground == null) {
						selectionBackground = SystemColor.textHighlight;
						if(!OSTricks.usingMac) {
							selectionForeground = SystemColor.textHighlightText;
						}
					}

					if(selectionBackground != null) {
						attrString.addAttribute(TextAttribute.BACKGROUND, selectionBackground, Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
					}

					if(selectionForeground != null) {
						attrString.addAttribute(TextAttribute.FOREGROUND, selectionForeground, Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
					}

			}
			catch(IllegalArgumentException e) {
				System.err.println("IllegalArgumentException while trying to highlight [" + selectionStart + "," + selectionEnd + "].");
				throw e;
			}
		}

		// - break up the string into a vector of substrings, each corresponding to
		//   a particular paragraph.

		AttributedCharacterIterator aci = attrString.getIterator();

		Vector<Paragraph> paragraphs = new Vector();
		int startIndex = 0;

		Object bulletType = BasicElement.BULLET_TYPE_NONE;

		StringBuffer paragraph = new StringBuffer();
		Object lastAppliedListType = BasicElement.BULLET_TYPE_NONE;
		int lastAppliedListLineIndex = 1;

		while(aci.getIndex() < aci.getEndIndex()) {

			char c = aci.current();

			// 0xffff is CharacterIterator.DONE. It is skipped.
			if(c == 0xffff) {
				aci.next();
				continue;
			}

			boolean isNewLine = c == '\n' || c == '\r';

			if(!isNewLine) {

				// Any character in a paragraph that carries a bullet type sets the bullet type for
				// the whole paragraph.
				Object currentBulletType = aci.getAttribute(BasicElement.BulletType);
				if(currentBulletType == null) currentBulletType = BasicElement.BULLET_TYPE_NONE;

				if(!BasicElement.BULLET_TYPE_NONE.equals(currentBulletType)) {
					bulletType = currentBulletType;
				}
			}

			if(isNewLine) {

				int i = aci.getIndex();

				// Consecutive paragraphs with the same bullet type are numbered 1, 2, 3. Any
				// change in type restarts the count at 1.
				if(bulletType.equals(lastAppliedListType)) {
					lastAppliedListLineIndex++;
				}
				else {
					lastAppliedListLineIndex = 1;
				}

				// handle if only a newline exists on this paragraph

				if(i == startIndex) {
					// A paragraph made only of a newline keeps that character's attributes, so its
					// empty line still has the right font height.
					paragraphs.add(
						new Paragraph(source, new EmptyAttributedString(aci.getAttributes()), bulletType,
							lastAppliedListLineIndex, startIndex, showWritingLines
						)
					);
				}

				else {
					paragraphs.add(
						new Paragraph(source, new AttributedString(aci, startIndex, aci.getIndex()), bulletType,
							lastAppliedListLineIndex, startIndex, showWritingLines
						)
					);
				}

				// The AttributedString constructor above may move the iterator, so it is reset
				// before the next paragraph starts.
				aci.setIndex(i);
				startIndex = aci.getIndex() + 1;
				paragraph.delete(0, paragraph.length());
				lastAppliedListType = bulletType;
				bulletType = BasicElement.BULLET_TYPE_NONE;
			}

			else {
				paragraph.append(c);
			}

			aci.next();
		}

		if(paragraph.length() > 0) {
			if(bulletType.equals(lastAppliedListType)) {
				lastAppliedListLineIndex++;
			}
			else {
				lastAppliedListLineIndex = 1;
			}
			paragraphs.add(new Paragraph(source, new AttributedString(aci, startIndex, aci.getIndex()), bulletType, lastAppliedListLineIndex, startIndex, showWritingLines));
		}
		else {
			// Text ending in a newline, or empty text, gets a final empty paragraph without a
			// bullet. It takes the last character's attributes.
			aci.previous();

			paragraphs.add(new Paragraph(source, new EmptyAttributedString(aci.getAttributes()), BasicElement.BULLET_TYPE_NONE, lastAppliedListLineIndex + 1, startIndex, showWritingLines));
		}

		Paragraph[] paragraphArray = paragraphs.toArray(new Paragraph[paragraphs.size()]);

		Vector<TextLine> layouts = new Vector();

		// A non-positive width produces no lines at all.
		if(width > 0) {

			float height = 0f;

			for(int i = 0; i < paragraphArray.length; i++) {
				Paragraph p = paragraphArray[i];
				p.createLayouts(layouts, frc, width, height, maxHeight, maxLineCount);
			}
		}

		TextLine[] array = layouts.toArray(new TextLine[layouts.size()]);

		return array;
	}

	/**
	 * <p>Returns the given set of {@link TextLine}'s that have been adjusted
	 * according to the given justification setting, relative to the given
	 * total width.  Please note that this operation does NOT preserve the
	 * input array.</p>
	 */
	public static TextLine[] justify(TextLine[] t, float justification, float totalWidth) {

		if(justification < 0 || justification > 1) {
			throw new IllegalArgumentException("The justification property must be between zero (no justification) and one (full justification).  Illegal value: " + justification);
		}

		if(justification < 0.0001) return t;

		for(int a = 0; a < t.length; a++) {
			float lineWidth = t[a].getVisibleAdvance();
			float extra = totalWidth - lineWidth;
			if(extra > 0) {
				extra *= justification;
				lineWidth += extra;
				// A line is stretched toward the total width by the given fraction. For example, a
				// line of 150 in a width of 200 at 0.5 becomes 175. The input array is changed in
				// place.
				t[a] = t[a].getJustifiedLayout(lineWidth);
			}
		}

		return t;
	}

	public TextLine[] getLayouts(Graphics2D g, AttributedString attrString, float width, SelectionBehavior includeSelection) {
		return getLayouts(getAttributeSetSource(), g.getFontRenderContext(), attrString, width, includeSelection);
	}

	/**
	 * Uses the height of the inset bounds as the maximum height.
	 */
	public TextLine[] getLayouts(AttributeSetSource source, FontRenderContext frc, AttributedString attrString, float width, SelectionBehavior includeSelection) {
		float maxHeight = (float)insetBounds.getHeight();
		return getLayouts(source, frc, attrString, width, Integer.MAX_VALUE, maxHeight, includeSelection);
	}

	/**
	 * Enumerates the three ways a caller can choose to handle selections.
	 */
	public enum SelectionBehavior {

		/**
		 * Treated like INCLUDE by getLayouts: only HIDE suppresses the selection.
		 */
		IGNORE,

		/**
		 * Leaves the selection out, even in editing mode.
		 */
		HIDE,

		/**
		 * Includes the selection of the text box itself while it is in
		 * editing mode.
		 */
		INCLUDE;
	}

	public TextLine[] getLayouts(SelectionBehavior includeSelection) {
		return getLayouts(getAttributeSetSource(), this.getFontRenderContext(), getAttributedString(), (float)this.insetBounds.getWidth(), Integer.MAX_VALUE, (float)this.insetBounds.getHeight(), includeSelection);
	}

	public abstract AttributeSetSource getAttributeSetSource();

	/**
	 * Returns a zero-width {@link Shape}, with the height of the character
	 * before this one.
	 * @return null if there is nothing at all in this text drawing yet (and
	 * 		therefore no font size information was available)
	 */
	public abstract Shape getCaretShape(int caretPosition);

	/**
	 * Returns a zero-width {@link Shape}, with the height of the character
	 * before this one.
	 * @return null if there is nothing at all in this text drawing yet (and
	 * 		therefore no font size information was available)
	 */
	public abstract Shape getCaretShape();

	/**
	 * Returns the left edge and the vertical center of the caret at the
	 * given position.
	 * @param caretPosition the Unicode character index
	 */
	public Point2D getCaretLocation(int caretPosition) {
		// Throws when getCaretShape returns null, which happens for an empty drawing.
		Rectangle2D r = getCaretShape(caretPosition).getBounds();
		return new Point2D.Float((float)r.getX(), (float)(r.getY() + r.getHeight() / 2d));
	}

	/**
	 * @param maxHeight may equal Float.MAX_VALUE
	 */
	public TextLine[] getLayouts(AttributeSetSource source, FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight, SelectionBehavior includeSelection) {

		int s1 = this.selection1;
		int s2 = this.selection2;

		frc = filterFRC(frc);

		// The selection is kept only while editing and when the caller has not asked for HIDE.
		if(!editingMode || includeSelection == SelectionBehavior.HIDE) {
			s1 = -1;
			s2 = -1;
		}

		TextLine[] t = createLayouts(source, frc, attrString, width, maxLineCount, maxHeight, s1, s2, isShowingWritingLines());

		if(justification > 0.0001) {
			t = justify(t, justification, width);
		}

		return t;
	}

	/**
	 * <p>Stores information on where the caret would be inserted if the user
	 * hit-tested at a particular location to perform a caret/cursor placement
	 * operation.</p>
	 */
	public static class LayoutHitInfo {

		public final TextLine layout;
		public final TextHitInfo hit;
		public final boolean isLastRow;
		public final int row;

		/**
		 * The absolute index of the first character of the row.
		 */
		public final int indexAtStartOfRow;

		/**
		 * The absolute index of the character within the entire string that
		 * is located right after the particular hit.
		 */
		public final int index;

		public LayoutHitInfo(TextHitInfo hit, TextLine[] rows, int row, Object originalString) {

			if(originalString == null) {
				throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
			}

			// rows must contain row, or the constructor throws.
			this.layout = rows[row];

			this.hit = hit;
			this.row = row;
			this.isLastRow = row == rows.length - 1;

			int i = 0;
			String s = MiscAWT.getString(originalString);

			for(int a = 0; a < row; a++) {

				int i0 = i;
				// Line breaks are not part of a row's characters. Each newline after a row is
				// skipped when the absolute start of the next row is computed.
				i += rows[a].getCharacterCount();

				// A row that reaches the end of the string pins both indexes to the end.
				if(i >= s.length()) {
					this.index = s.length();
					this.indexAtStartOfRow = s.length() - rows[a].getCharacterCount();
					return;
				}

				char c = s.charAt(i);
				char c0 = s.charAt(i0);

				// handle the case of two consecutive newlines or a return/linefeed
				// combination embedded into the text

				if(
					i0 == i - 1
				    &&
				    (
				        c0 == '\n' ||
				        c0 == '\r' ||
				        c0 == (char)13
				    )
				    &&
				    (
				        c == '\n' ||
				        c == '\r' ||
				        c == (char)13
				    )
		    	) {
					;	// do nothing
				}
				else if(c == '\n' || c == '\r' || c == (char)13) {
					i++;
				}
			}

			indexAtStartOfRow = i;

			if(indexAtStartOfRow < s.length()) {

				i += hit.getInsertionIndex();
				char c0 = s.charAt(indexAtStartOfRow);

				// A row that begins at a newline has its hit index fixed to the row start.
				if(
					c0 == '\n' ||
					c0 == '\r' ||
					c0 == (char)13
				) {
					i = indexAtStartOfRow;
				}
			}

			this.index = i;
		}

		/**
		 * @param hit a hit relative to the entire string; newlines between
		 * 		rows are skipped when it is mapped onto a row
		 */
		public LayoutHitInfo(TextHitInfo hit, TextLine[] rows, Object originalString) {

			if(originalString == null) {
				throw new NullPointerException("Illegal attempt to construct a LayoutHitInfo object with no string context.");
			}

			int i = 0;
			String s = MiscAWT.getString(originalString);
			boolean definedYet = false;

			int start = 0;
			int myRow = -1;

			for(int a = 0; a < rows.length; a++) {

				start = i;
				i += rows[a].getCharacterCount();

				char c;
				if(i < s.length()) {
					c = s.charAt(i);
				}
				else {
					// Past the end there is no newline to skip.
					c = ' ';  // could be any character other than a newline
				}

				if(
					c == '\n' ||
					c == '\r' ||
					c == (char)13
				) {
					i++;
				}

				if(i > start + hit.getCharIndex() && !definedYet) {
					definedYet = true;
					myRow = a;
					break;
				}
				else if(!definedYet) {

					// back-shift the hit index to compensate for the fact that
					// this is not the row we are searching for
					hit = hit.getOffsetHit(start - i);
				}
			}

			if(!definedYet) {
				// A hit beyond all rows falls onto the last row.
				myRow = rows.length - 1;
				hit = hit.getOffsetHit(i - start);
			}

			this.hit = hit;
			this.row = myRow;
			this.isLastRow = row == rows.length - 1;

			this.layout = rows[myRow];

			this.indexAtStartOfRow = start;
			i = start + hit.getInsertionIndex();
			this.index = i;

		}
	}
}
