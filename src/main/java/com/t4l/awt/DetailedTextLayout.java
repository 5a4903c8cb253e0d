/*
 * Lays out and paints an AttributedString with a java.awt TextLayout, adding effects that layout
 * does not draw itself. The constructor first turns SUPERSCRIPT runs into scaled, shifted fonts.
 * It then finds runs whose font asks for bold or italic that FontUtilities reports as unsupported.
 * Each such run becomes a BoldItalicRun that fakes the style, and the same characters are made
 * transparent in the main layout. Runs carrying a misspelling attribute become Squiggly
 * underlines. The per-character x edges in xPos are computed lazily by initPositions and are
 * shared by squiggles and replacement runs, and getJustifiedLayout swaps the layout and resets
 * that cache.
 */
package com.t4l.awt;

import com.obberex.geom.ShapeBounds;
import com.t4l.SystemConfiguration;
import com.t4l.geom.RectangleReader;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class DetailedTextLayout {
	/**
	 * A red wavy underline from x1 to x2, measured from the layout origin. i1 and i2 keep the
	 * character indices, so getJustifiedLayout can recompute x1 and x2 from a new xPos.
	 */
	class Squiggly {
		float x1, x2;
		int i1, i2;
		public Squiggly(float x1, float x2) {
			this.x1 = x1;
			this.x2 = x2;
		}
		
		/**
		 * Scratch geometry reused by every draw call of this instance instead of being allocated
		 * on each paint.
		 */
		Line2D l = new Line2D.Float();
		Point2D p1 = new Point2D.Float();
		Point2D p2 = new Point2D.Float();
		AffineTransform identity = new AffineTransform();
		/**
		 * Turns the straight underline into a wavy outline, which draw fills rather than strokes.
		 */
		Stroke stroke = new WaveStroke(1, 5, 1, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_ROUND);
		
		/**
		 * Paints only when the KEY_INCLUDE_CONTROLS hint is Boolean.TRUE, and a missing hint
		 * counts as false. The endpoints are mapped to device space and moved 2 units down there,
		 * then filled under an identity transform. The wave's size and its offset below the text
		 * therefore stay fixed in device units whatever the zoom.
		 */
		public void draw(Graphics2D g2, float x, float y) {
			Object v = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS);
			if (v == null)
				v = Boolean.FALSE;

			if (v != null && v instanceof Boolean && (Boolean) v) {
			} else
				return;

			g2.setColor(Color.red);
			AffineTransform t = g2.getTransform();

			p1.setLocation(x1 + x, y);
			p2.setLocation(x2 + x, y);

			t.transform(p1, p1);
			t.transform(p2, p2);

			p1.setLocation(p1.getX(), p1.getY() + 2);
			p2.setLocation(p2.getX(), p2.getY() + 2);

			g2.setTransform(identity);
			l.setLine(p1, p2);
			Shape s = stroke.createStrokedShape(l);
			g2.fill(s);
			// Puts back the caller's transform, which was swapped for identity just above.
			g2.setTransform(t);
		}
	}
	/**
	 * Wraps an iterator and hides one attribute key. Navigation is passed straight through, while
	 * queries about the hidden key act as if it had no value across the whole text.
	 */
	static class StrippedCharacterIterator implements
			AttributedCharacterIterator {
		Object key;
		AttributedCharacterIterator i;
		
		public StrippedCharacterIterator(AttributedCharacterIterator aci,
				Object strippedAttribute) {
			this.key = strippedAttribute;
			this.i = aci;
		}

		public Object clone() {
			return new StrippedCharacterIterator((AttributedCharacterIterator) i
					.clone(), key);
		}

		/**
		 * Takes the key out of the set the wrapped iterator returns and hands that same set back.
		 */
		public Set getAllAttributeKeys() {
			Set s = i.getAllAttributeKeys();
			s.remove(key);
			return s;
		}

		public Object getAttribute(AttributedCharacterIterator.Attribute attribute) {
			if (attribute.equals(key))
				return null;
			return i.getAttribute(attribute);
		}

		/**
		 * Drops the key from the returned map. The Hashtable copy is made only if the key is still
		 * present after remove.
		 */
		public Map getAttributes() {
			Map m = i.getAttributes();
			m.remove(key);
			if (m.containsKey(key)) {
				Hashtable t = new Hashtable();
				t.putAll(m);
				t.remove(key);
				m = t;
			}
			return m;
		}

		public int getRunLimit() {
			return i.getRunLimit();
		}

		/**
		 * The hidden attribute is treated as absent everywhere, so its run always reaches the end
		 * index.
		 */
		public int getRunLimit(AttributedCharacterIterator.Attribute attribute) {
			if (attribute.equals(key))
				return getEndIndex();
			return i.getRunLimit(attribute);
		}

		/**
		 * Sets that name the hidden key are copied without it before delegating, so the caller's
		 * set is left unchanged.
		 */
		public int getRunLimit(Set attributes) {
			if (attributes.contains(key)) {
				HashSet s = new HashSet();
				s.addAll(attributes);
				s.remove(key);
				return i.getRunLimit(s);
			}
			return i.getRunLimit(attributes);
		}

		public int getRunStart() {
			return i.getRunStart();
		}

		public int getRunStart(AttributedCharacterIterator.Attribute attribute) {
			if (attribute.equals(key))
				return getBeginIndex();
			return i.getRunStart(attribute);
		}

		/**
		 * Mirrors getRunLimit(Set): a set that names the hidden key is copied without it before
		 * the wrapped iterator is asked.
		 */
		public int getRunStart(Set attributes) {
			if (attributes.contains(key)) {
				HashSet s = new HashSet();
				s.addAll(attributes);
				s.remove(key);
				return i.getRunStart(s);
			}
			return i.getRunStart(attributes);
		}

		public char current() {
			return i.current();
		}

		public char first() {
			return i.first();
		}

		public int getBeginIndex() {
			return i.getBeginIndex();
		}

		public int getEndIndex() {
			return i.getEndIndex();
		}

		public int getIndex() {
			return i.getIndex();
		}

		public char last() {
			return i.last();
		}

		public char next() {
			return i.next();
		}

		public char previous() {
			return i.previous();
		}

		public char setIndex(int position) {
			return i.setIndex(position);
		}
	}
	/**
	 * Attributes kept when a BoldItalicRun copies its part of the text. BACKGROUND is not listed,
	 * so the replacement layout carries no background of its own.
	 */
	private static final AttributedCharacterIterator.Attribute[] attributesSansBackground = {
			TextAttribute.BIDI_EMBEDDING,
			TextAttribute.FONT,
			TextAttribute.FOREGROUND,
			TextAttribute.JUSTIFICATION,
			TextAttribute.FAMILY,
			TextAttribute.CHAR_REPLACEMENT,
			AttributedCharacterIterator.Attribute.LANGUAGE,
			TextAttribute.NUMERIC_SHAPING,
			TextAttribute.POSTURE,
			AttributedCharacterIterator.Attribute.READING,
			TextAttribute.RUN_DIRECTION,
			TextAttribute.SIZE,
			TextAttribute.STRIKETHROUGH,
			TextAttribute.SUPERSCRIPT, TextAttribute.SWAP_COLORS,
			TextAttribute.TRANSFORM, TextAttribute.UNDERLINE,
			TextAttribute.WEIGHT, TextAttribute.WIDTH
	};

	/**
	 * Separate layout for characters i1 up to but not including i2, painted over their transparent
	 * copy in the main layout. bold and italic are true only when the font asks for the style and
	 * FontUtilities reports it unsupported, and only then does draw fake it. bounds holds the ink
	 * box of the whole run.
	 */
	class BoldItalicRun {
		boolean bold, italic;
		Rectangle2D bounds;
		TextLayout textLayout;
		int i1, i2;

		public BoldItalicRun(int i1, int i2, AttributedString string) {
			this.i1 = i1;
			this.i2 = i2;
			AttributedCharacterIterator aci = string.getIterator(
					attributesSansBackground, i1, i2);
			aci = new StrippedCharacterIterator(aci, TextAttribute.BACKGROUND);
			// The iterator starts at i1, so the style flags come from the font of the run's first
			// character.
			Font font = (Font) aci.getAttribute(TextAttribute.FONT);
			bold = font.isBold() && !FontUtilities.isBoldSupported(font);
			italic = font.isItalic()
					&& !FontUtilities.isItalicSupported(font);
			// Uses the outer frc, which the constructor assigns before any run is built.
			textLayout = new TextLayout(aci, frc);
			bounds = MiscAWT.getBounds(textLayout.getBlackBoxBounds(0, i2 - i1),
					null, null);
		}

		/**
		 * x1 aligns this run's ink with where its characters sit in the main layout: the main
		 * layout's left edge of char i1 minus this layout's own ink x. Italic is faked with a
		 * shear that keeps the baseline point fixed and moves the top right by height times sin
		 * 12°, so a 20-unit-high run leans about 4.16 units. Bold is faked by drawing several
		 * times with small horizontal shifts.
		 */
		public void draw(Graphics2D g2, float x, float y) {
			// xPos must be ready, and after justification it reflects the new layout.
			initPositions();
			float x1 = (float) (xPos[i1] - bounds.getX());
			AffineTransform old = null;
			if (italic) {
				float dx = (float) (bounds.getHeight() * Math.sin(12 * Math.PI
						/ 180));
				AffineTransform transform = AffineTransformUtils
						.createTransform(x1 + x, y, x1 + x, y - bounds.getHeight(),
								x1 + x + 10, y, x1 + x, y, x1 + x + dx, y
										- bounds.getHeight(), x1 + x + 10, y);
				old = g2.getTransform();
				g2.transform(transform);
			}

			if (!bold) {
				textLayout.draw(g2, x1 + x, y);
			} else {
				// The shift runs from -d to +d in steps of 0.5 with d = height/24, so a 24-high
				// run gives d = 1 and five draws at -1, -0.5, 0, 0.5 and 1.
				float distance = (float) (bounds.getHeight() / 24.0);
				for (float dx = -distance; dx <= distance; dx += .5f) {
					textLayout.draw(g2, x1 + x + dx, y);
				}
			}
			if (old != null)
				g2.setTransform(old);
		}
	}
	/**
	 * Returns the input unchanged when SUPERSCRIPT has no value anywhere, that is, one run
	 * spanning the whole text with a null value. Otherwise it copies the characters and rewrites
	 * each attribute run. A sub- or superscript run gets a FONT scaled by the BasicElement size
	 * multiplier and translated by the original size times the matching dy fraction, and loses
	 * SUPERSCRIPT. Runs without a FONT attribute are copied as they are.
	 */
	public static AttributedString filterScripts(AttributedString s) {
		AttributedCharacterIterator i = s.getIterator();
		int end = i.getEndIndex();
		int k = i.getRunStart(TextAttribute.SUPERSCRIPT);
		int k2 = i.getRunLimit(TextAttribute.SUPERSCRIPT);
		if (k == 0 && k2 == end
				&& i.getAttribute(TextAttribute.SUPERSCRIPT) == null)
			return s;
		// Empty text always takes the early return above, so first() here reads a real character.
		StringBuffer sb = new StringBuffer();
		i.setIndex(0);
		sb.append(i.first());
		for (int a = 1; a < i.getEndIndex(); a++)
			sb.append(i.next());
		AttributedString newString = new AttributedString(sb.toString());
		i.setIndex(0);
		k = 0;
		float lastDY = 0;
		while (i.getIndex() < end) {
			k2 = i.getRunLimit();
			Map attributes = i.getAttributes();
			Object superscriptValue = attributes.get(TextAttribute.SUPERSCRIPT);
			Font font = (Font) attributes.get(TextAttribute.FONT);
			if (font != null) {
				Hashtable newAttributes = new Hashtable();
				newAttributes.putAll(attributes);
				float dy = 0;
				if (TextAttribute.SUPERSCRIPT_SUB.equals(superscriptValue)) {
					float fontSize = font.getSize2D();
					font = font
							.deriveFont(fontSize
									* BasicElement.SUBSCRIPT_SIZE_MULTIPLIER);
					dy = fontSize * BasicElement.SUBSCRIPT_DY_FRACTION;
				} else if (TextAttribute.SUPERSCRIPT_SUPER
						.equals(superscriptValue)) {
					float fontSize = font.getSize2D();
					font = font
							.deriveFont(fontSize
									* BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER);
					dy = fontSize * BasicElement.SUPERSCRIPT_DY_FRACTION;
				}
				
				// offsets are either relative to the previous run or absolute
				if (PreferenceManager.roaming.getBoolean(
						"textLayout.overcompensateOffsets",
						SystemConfiguration.getJavaVersion() > 1.5)) {
					if (dy != lastDY) {
						font = font.deriveFont(AffineTransform
								.getTranslateInstance(0, dy - lastDY));
						lastDY = dy;
					}
				} else if(dy!=0)
					font = font.deriveFont(AffineTransform
						.getTranslateInstance(0, dy));
				
				newAttributes.put(TextAttribute.FONT, font);
				newAttributes.remove(TextAttribute.SUPERSCRIPT);
				attributes = newAttributes;
			}
			// Applies the possibly rewritten attributes to this run only, from k up to k2, then
			// jumps to the next run.
			newString.addAttributes(attributes, k, k2);
			i.setIndex(k2);
			k = k2;
		}
		return newString;
	}
	/**
	 * Builds a debug string in which each stretch of characters with equal attribute maps appears
	 * as its quoted text followed by the map. Plain "ab" gives "ab" followed by {}, because
	 * lastAttributes starts as an empty map. The loop covers every character except the last,
	 * which the code after it handles.
	 */
	public static String toString(AttributedString s) {
		AttributedCharacterIterator i = s.getIterator();
		Map lastAttributes = new Hashtable();
		StringBuffer finalText = new StringBuffer();
		StringBuffer run = new StringBuffer();
		int end = i.getEndIndex();
		char current = i.first();
		for (int a = 1; a < end; a++) {
			Map attributes = i.getAttributes();
			if (attributes.equals(lastAttributes))
				run.append(current);
			else {
				if (run.length() > 0)
					finalText.append("\"" + run + "\" " + lastAttributes + " ");
				run.delete(0, run.length());
				run.append(current);
				lastAttributes = attributes;
			}
			current = i.next();
		}
		Map attributes = i.getAttributes();
		if (attributes.equals(lastAttributes))
			run.append(current);
		else {
			if (run.length() > 0)
				finalText.append("\"" + run + "\" " + lastAttributes + " ");
			run.delete(0, run.length());
			run.append(current);
		}
		if (run.length() > 0)
			finalText.append("\"" + run + "\" " + lastAttributes + " ");
		return finalText.toString().trim();
	}
	/**
	 * Empty arrays by default, so draw needs no null checks when nothing was found.
	 */
	Squiggly[] squigglies = new Squiggly[0];
	BoldItalicRun[] replacementRuns = new BoldItalicRun[0];
	/**
	 * The filtered copy of the text. Replaced runs in it carry a transparent FOREGROUND.
	 */
	AttributedString string;
	TextLayout layout;
	FontRenderContext frc;
	String cachedString;
	int startIndex;
	/**
	 * Holds length+1 entries: char i spans xPos[i] to xPos[i+1]. -1 marks an unknown edge, and
	 * null means it has not been computed yet.
	 */
	float[] xPos = null;
	boolean paintWritingLines = false;
	
	/**
	 * Fills every slot with -1, then writes the left and right ink edges of each non-whitespace
	 * character. A whitespace slot therefore keeps the right edge of the character before it, or
	 * -1. When the whole layout has almost no bounds, less than .01 both ways, it stops and leaves
	 * the -1s.
	 */
	protected void initPositions() {
		if (xPos == null) {
			int a = -1;
			xPos = new float[cachedString.length() + 1];
			for (int i = 0; i < xPos.length; i++)
				xPos[i] = -1;
	
			Rectangle2D overallBounds = layout.getBounds();
			if (overallBounds == null
					|| (overallBounds.getHeight() < .01 && overallBounds.getWidth() < .01)) {
				System.out.println("Not drawing detailed text layout: "
						+ overallBounds);
				return;
			}
			Rectangle2D r = new Rectangle2D.Float();
			for (a = 0; a < cachedString.length(); a++) {
				if (!Character.isWhitespace(cachedString.charAt(a))) {
					try {
						MiscAWT.getBounds(layout.getBlackBoxBounds(a, a + 1),
								null, r);
						xPos[a] = (float) r.getX();
						xPos[a + 1] = (float) (r.getX() + r.getWidth());
					} catch (EmptyShapeException e) {
						// A glyph with no ink takes the previous slot's left edge. If it is still
						// -1, as at index 0, the next slot becomes -1 + 1 = 0.
						if (xPos[a] == -1 && a > 0)
							xPos[a] = xPos[a - 1];
						if (xPos[a] == -1)
							xPos[a + 1] = xPos[a] + 1;
					}
				}
			}
		}
	}
	/**
	 * i2 arrives as the inclusive last index of the run, so the increment makes it exclusive.
	 * Chars 3..5 give t2 = 5, i2 = 6, and a line from xPos[3] to xPos[6], the right edge of char
	 * 5. Returns null when the clamped range is empty.
	 */
	private Squiggly createSquiggly(int i1, int i2) {
		initPositions();
		i2++; // extend the squiggly one character further
		i1 = Math.max(0, i1);
		i2 = Math.max(0, i2);
		i1 = Math.min(xPos.length, i1);
		i2 = Math.min(xPos.length, i2);
		if (i1 == i2)
			return null;
		Squiggly s = new Squiggly(xPos[i1], xPos[i2]);
		s.i1 = i1;
		s.i2 = i2;
		return s;
	}
	/**
	 * Fully transparent colour that hides replaced characters in the main layout while keeping
	 * their advance and positions.
	 */
	private static final Color transparent = new Color(0, 0, 0, 0);
	
	/**
	 * A boundary of a replacement run: end false opens a run and end true closes one. compareTo
	 * looks only at index, while equals also checks the kind. Collections.sort is stable, so
	 * markers with the same index keep their insertion order.
	 */
	class IndexMarker implements Comparable {
		int index;
		boolean end;
		
		public IndexMarker(int i, boolean endMarker) {
			index = i;
			end = endMarker;
		}
		
		public int compareTo(Object obj) {
			return index - ((IndexMarker) obj).index;
		}
		
		public boolean equals(Object obj) {
			if (!(obj instanceof IndexMarker))
				return false;
			IndexMarker m = (IndexMarker) obj;
			if (end != m.end)
				return false;
			return index == m.index;
		}
		
		public String toString() {
			if (end)
				return "*" + index;
			return "" + index;
		}
	}
	/**
	 * The steps must run in this order: filter scripts, place the bold and italic markers, build
	 * the runs and blank their characters, build the main layout, then build the squiggles.
	 * Squiggles call initPositions, which reads the layout.
	 */
	public DetailedTextLayout(AttributedString text,
			FontRenderContext frc, int startIndex,
			boolean showWritingLines) {
		this.frc = frc;
		this.startIndex = startIndex;
		this.paintWritingLines = showWritingLines;
		int i, i2, i1, t, t2;
		Vector v;
		// Copying through the iterator gives a private AttributedString, so adding the transparent
		// foreground later never touches the caller's text.
		text = new AttributedString(filterScripts(text).getIterator());
		AttributedCharacterIterator textIter = text.getIterator();
		string = text;
		i1 = textIter.getBeginIndex();
		i2 = textIter.getEndIndex();
		cachedString = MiscAWT.getString(text);
		i = i1;
		v = new Vector();
		
		boolean lastChangeMattered = false;
		
		// Walks the text one FONT run at a time. A run needing faked italic or bold adds a start
		// marker, and the first later run needing neither adds an end marker. Back-to-back styled
		// runs each add only a start.
		while (i < i2) {
			textIter.setIndex(i);
			t = textIter.getRunStart(TextAttribute.FONT);
			textIter.setIndex(t);
			t2 = textIter.getRunLimit(TextAttribute.FONT) - 1;
			Font font = (Font) textIter.getAttribute(TextAttribute.FONT);
			if (font != null && font.isItalic()
					&& !FontUtilities.isItalicSupported(font)) {
				v.add(new IndexMarker(t, false));
				lastChangeMattered = true;
			} else if (font != null && font.isBold()
					&& !FontUtilities.isBoldSupported(font)) {
				v.add(new IndexMarker(t, false));
				lastChangeMattered = true;
			} else if (lastChangeMattered) {
				v.add(new IndexMarker(t, true));
				lastChangeMattered = false;
			}
			i = t2 + 1;
		}
		// Closes the last range at the text end. Each start then moves past leading whitespace,
		// and a range that is all whitespace up to the next marker is dropped. Example: a start at
		// 0 in " ab cd" followed by the end at 6 becomes start 1, end 3, start 4, end 6.
		if (v.size() >= 1) {
			v.add(new IndexMarker(i2, true));
			
			// trim whitespace at beginning
			for (int a = 0; a < v.size(); a++) {
				IndexMarker marker = (IndexMarker) v.get(a);
				if (marker.end) {
					// not needed
				} else {
					IndexMarker nextMarker = (IndexMarker) v.get(a + 1);
					// trim this marker
					int s1 = marker.index;
					int s2 = nextMarker.index;
					while (s1 < s2
							&& Character.isWhitespace(cachedString.charAt(s1))) {
						s1++;
						marker.index++;
					}
					// The dropped marker is removed and a is decremented, so the marker that
					// slides into its slot is still examined.
					if (s1 == s2) {
						v.remove(a);
						a--;
					} else {
						// wherever there is interior whitespace, put in another
						// marker
						for (; s1 < s2; s1++) {
							int origS = s1;
							while (s1 < s2
									&& Character.isWhitespace(cachedString
											.charAt(s1)))
								s1++;
							if (origS != s1) {
								if (s1 == s2) {
									// end
									v.insertElementAt(new IndexMarker(origS,
											true), a + 1);
								} else {
									// middle
									v.insertElementAt(new IndexMarker(origS,
											true), a + 1);
									v.insertElementAt(new IndexMarker(s1,
											  false), a + 2);
								}
							}
						}
					}
				}
			}
			Collections.sort(v);
			
			// eliminate doubles where these ranges have identical border points
			int a2 = 0;
			// Adjacent markers with the same index and kind collapse into one, so a range is not
			// opened or closed twice.
			while (a2 < v.size() - 1) {
				IndexMarker m1 = (IndexMarker) v.get(a2);
				IndexMarker m2 = (IndexMarker) v.get(a2 + 1);
				if (m1.equals(m2))
					v.remove(a2);
				else
					a2++;
			}
			// Each start is paired with the marker after it. The run is built before its
			// characters turn transparent, because BoldItalicRun copies FOREGROUND and would
			// otherwise draw invisible text.
			Vector v2 = new Vector();
			for (int a = 0; a < v.size(); a++) {
				IndexMarker marker = (IndexMarker) v.get(a);
				if (!marker.end) {
					IndexMarker nextMarker = (IndexMarker) v.get(a + 1);
					v2.add(new BoldItalicRun(marker.index, nextMarker.index,
							string));
					string.addAttribute(TextAttribute.FOREGROUND, transparent,
							marker.index, nextMarker.index);
				}
			}
			// A fresh iterator, so the main layout sees the transparent foreground just added.
			textIter = text.getIterator();
			replacementRuns = (BoldItalicRun[]) v2
					.toArray(new BoldItalicRun[v2.size()]);
		}
		
		// a TextLayout cannot be built from empty text
		if (textIter.getEndIndex() == 0) {
			AttributedString as = new AttributedString(" ", textIter
					.getAttributes());
			layout = new TextLayout(as.getIterator(), frc);
		} else {
			layout = new TextLayout(textIter, frc);
		}
		
		// build up squiggly lines
		i = i1;
		v.clear();
		while (i < i2) {
			textIter.setIndex(i);
			t = textIter.getRunStart(BasicElement.Misspelling);
			textIter.setIndex(t);
			t2 = textIter.getRunLimit(BasicElement.Misspelling) - 1;
			Object value = textIter.getAttribute(BasicElement.Misspelling);
			if (value != null && !value.equals(BasicElement.NO_MISSPELLINGS)) {
				Squiggly s = createSquiggly(t, t2);
				if (s != null)
					v.add(s);
			}
			i = t2 + 1;
		}
		if (v.size() > 0)
			squigglies = (Squiggly[]) v.toArray(new Squiggly[v.size()]);
	}
	
	public char getChar(int i) {
		return cachedString.charAt(i);
	}
	
	/**
	 * Stored from the constructor and only handed back here.
	 */
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getLength() {
		return cachedString.length();
	}
	
	public TextLayout getLayout() {
		return layout;
	}
	
	public AttributedString getAttributedString() {
		return string;
	}
	
	/**
	 * One stretch of guide lines drawn at the same metrics: ascent, optional median, baseline and
	 * descent. Colours and strokes are read once, when the class initialises, from
	 * "WritingLine.<name>.*" preferences, and the defaults are used when PreferenceManager.roaming
	 * is null.
	 */
	private static class WritingLine {
		static Color ascentColor = getColor("ascent", 0.75f);
		static Color descentColor = getColor("descent", 0);
		static Color medianColor = getColor("median", 0.5f);
		static Color baselineColor = getColor("baseline", 0.75f);
		static BasicStroke ascentStroke = getStroke("ascent", -1, 2);
		static BasicStroke descentStroke = getStroke("descent", 7, 1);
		static BasicStroke medianStroke = getStroke("median", 7, 1);
		static BasicStroke baselineStroke = getStroke("baseline", -1, 2);
		
		/**
		 * The opacity fraction times 255 gives the alpha, so 0.75 gives 191.
		 */
		private static Color getColor(String name,
				float defaultOpacityFraction) {
			float opacity = 
					(PreferenceManager.roaming==null ? defaultOpacityFraction : PreferenceManager.roaming.getFloat("WritingLine."
					+ name + ".opacity", defaultOpacityFraction));
			return new Color(0, 0, 0, (int) (255 * opacity));
		}
		
		/**
		 * A positive dash length gives equal dash and gap, so median's 7 means 7 on and 7 off. The
		 * default -1 gives a solid line.
		 */
		private static BasicStroke getStroke(String name,
				float defaultDashLength, float defaultStrokeWidth) {
			float dashLength = 
					(PreferenceManager.roaming==null ? defaultDashLength : PreferenceManager.roaming.getFloat("WritingLine."
					+ name + ".dashLength", defaultDashLength));
			
			float strokeWidth = (PreferenceManager.roaming==null ? defaultStrokeWidth : PreferenceManager.roaming.getFloat("WritingLine."
					+ name + ".strokeWidth", defaultStrokeWidth));
			if (dashLength > 0)
				return new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_ROUND, 10, new float[] { dashLength,
								dashLength }, 0);
			return new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_ROUND);
		}
		
		final float ascent, median, descent, x, y;
		float width;
		boolean endOfLine = false;
		
		public WritingLine(float x, float y, float width, float ascent,
				float median, float descent) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.ascent = ascent;
			this.descent = descent;
			this.median = median;
		}
		
		// true if could append, false if couldn't
		public boolean append(WritingLine newLine) {
			if (newLine.ascent == ascent && newLine.median == median
					&& newLine.descent == descent && newLine.y == y
					&& Math.abs(newLine.x - (x + width)) < .001) {
				width += newLine.width;
				return true;
			}
			return false;
		}
		
		public String toString() {
			return "WritingLine[ x=" + x + ", y=" + y + ", ascent=" + ascent
					+ ", median=" + median + ", descent=" + descent
					+ ", width=" + width + "]";
		}
		/**
		 * Shared by all instances and reset before each draw.
		 */
		static Line2D line = new Line2D.Float();
		
		/**
		 * The last stretch of a line runs to the clip's right edge, or to 9999 without a clip. The
		 * median line is drawn only when positive, since getMedian returns -1 when no steady
		 * median was found, and it sits twice its stroke width lower.
		 */
		public void draw(Graphics2D g) {
			float endX;
			if (!endOfLine)
				endX = x + width;
			else {
				// get clip
				Shape clip = g.getClip();
				if (clip == null)
					endX = 9999;
				else {
					Rectangle2D clipRect = RectangleReader
							.convert(clip);
					if (clipRect != null)
						endX = (float) clipRect.getMaxX();
					else
						endX = (float) ShapeBounds.getBounds(clip)
								.getMaxX();
				}
			}
			
			g.setStroke(ascentStroke);
			g.setColor(ascentColor);
			line.setLine(x, y - ascent, endX, y - ascent);
			g.draw(line);
			if (median > 0) {
				g.setStroke(medianStroke);
				g.setColor(medianColor);
				line.setLine(x, y - median + medianStroke.getLineWidth() * 2,
						endX, y - median + medianStroke.getLineWidth() * 2);
				g.draw(line);
			}
			g.setStroke(baselineStroke);
			g.setColor(baselineColor);
			line.setLine(x, y, endX, y);
			g.draw(line);
			g.setStroke(descentStroke);
			g.setColor(descentColor);
			line.setLine(x, y + descent, endX, y + descent);
			g.draw(line);
		}
	}
	/**
	 * Maps each index where the font changes to that font. Each run is measured with FontMetrics,
	 * and segments are placed left to right from x. Neighbours with identical metrics merge, and
	 * only the final segment is marked to run to the clip edge.
	 */
	public void drawWritingLines(Graphics2D g, float x, float y) {
		// first, build up a list of beginning indices for font changes
		AttributedString s = getAttributedString();
		AttributedCharacterIterator i = s
				.getIterator(new TextAttribute[] { TextAttribute.FONT });
		Font lastFont = null;
		SortedMap<Integer, Font> map = new TreeMap<Integer, Font>();
		// The iterator carries only FONT, and fonts are compared with equals character by
		// character, so only real font changes start a new run.
		while (i.current() != CharacterIterator.DONE) {
			Font font = (Font) i.getAttribute(TextAttribute.FONT);
			if (lastFont == null || !lastFont.equals(font)) {
				map.put(i.getIndex(), font);
				lastFont = font;
			}
			i.next();
		}
		Integer[] runIndices = map.keySet().toArray(
				new Integer[map.size()]);
		Integer startIndex;
		Integer endIndex;
		Font font;
		float myX = x;
		List<WritingLine> lines = new ArrayList<WritingLine>();
		for (int a = 0; a < runIndices.length; a++) {
			startIndex = runIndices[a];
			endIndex = a == runIndices.length - 1 ? cachedString.length()
					: runIndices[a + 1];
			font = map.get(startIndex);
			FontMetrics fm = g.getFontMetrics(font);
			int descent = fm.getDescent();
			Rectangle2D r = fm.getStringBounds(cachedString.substring(startIndex,
					endIndex), g);
			float median = getMedian(font);
			float visualAscent = getVisualAscent(font);
			
			WritingLine newRun = new WritingLine(myX, y, (float) r.getWidth(),
					visualAscent, median, descent);
			if (lines.size() > 0) {
				WritingLine lastRun = lines.get(lines.size() - 1);
				if (!lastRun.append(newRun))
					lines.add(newRun);
			} else
				lines.add(newRun);
			
			myX += (float) r.getWidth();
		}
		if (lines.size() > 0)
			lines.get(lines.size() - 1).endOfLine = true;
		for (int a = 0; a < lines.size(); a++)
			lines.get(a).draw(g);
	}
	
	private static Map<Font, Float> medianMap = new HashMap<Font, Float>();
	
	/**
	 * Cached per font in a static map. It measures the top of each letter's outline and sorts
	 * those heights. If the spread from lowest to highest is more than 10% of the line ascent, -1
	 * is cached, since the letters disagree too much. For example, ascent 10 and spread 1.5 give k
	 * = 0.15. Otherwise it caches the middle value, medians[8] of the 17.
	 */
	public static float getMedian(Font font) {
		Float returnValue = medianMap.get(font);
		if (returnValue == null) {
			// get the median for this font--TODO: eliminate all-lowercase,
			// non-median letters like ghj
			String medianLetters = "acegmnopqrsuvwxyz";
			float[] medians = new float[medianLetters.length()];
			GlyphVector gv;
			String s;
			Rectangle2D sum;
			// An identity transform with antialiasing and fractional metrics, so measurements
			// depend only on the font and not on any device.
			final FontRenderContext frc = new FontRenderContext(
					new AffineTransform(), true, true);
			for (int a = 0; a < medians.length; a++) {
				s = medianLetters.substring(a, a + 1);
				gv = font.createGlyphVector(frc, s);
				sum = null;
				for (int b = 0; b < gv.getNumGlyphs(); b++) {
					Shape shape = gv.getGlyphOutline(b);
					if (sum == null) {
						sum = MiscAWT.getBounds(shape);
						continue;
					}
					sum.add(MiscAWT.getBounds(shape));
				}
				if (sum == null) {
					// this glyph is missing from the font!
					returnValue = -1f;
				}
				medians[a] = (float) Math.abs(sum.getY());
			}
			Arrays.sort(medians);
			float range = medians[medians.length - 1] - medians[0];
			float ascent = font.getLineMetrics(medianLetters, frc).getAscent();
			float k = range / ascent;
			if (k > .1) {
				returnValue = -1f;
			}
			
			if (returnValue == null) {
				returnValue = medians[medians.length / 2];
			}
			medianMap.put(font, returnValue);
		}
		if (returnValue < 0)
			return -1;
		return returnValue;
	}
	
	private static Map<Font, Float> ascentMap = new HashMap<Font, Float>();
	/**
	 * The unjustified layout, kept so each justification starts from it rather than from an
	 * earlier justified result.
	 */
	TextLayout originalLayout;
	
	/**
	 * Works like getMedian but measures capital letters. When their spread exceeds 10% of the line
	 * ascent, it falls back to that ascent instead of -1. Otherwise it takes the middle of the 26
	 * sorted heights, ascents[13].
	 */
	public static float getVisualAscent(Font font) {
		Float returnValue = ascentMap.get(font);
		if (returnValue == null) {
			// get the visual ascent for this font from its capital letters
			String ascentLetters = "ABCDEFGHIJKLMNOPWRSTUVWXYZ";
			float[] ascents = new float[ascentLetters.length()];
			GlyphVector gv;
			String s;
			Rectangle2D sum;
			final FontRenderContext frc = new FontRenderContext(
					new AffineTransform(), true, true);
			for (int a = 0; a < ascents.length; a++) {
				s = ascentLetters.substring(a, a + 1);
				gv = font.createGlyphVector(frc, s);
				sum = null;
				for (int b = 0; b < gv.getNumGlyphs(); b++) {
					Shape shape = gv.getGlyphOutline(b);
					if (sum == null) {
						sum = MiscAWT.getBounds(shape);
						continue;
					}
					sum.add(MiscAWT.getBounds(shape));
				}
				if (sum == null) {
					// this glyph is missing from the font!
					returnValue = -1f;
				}
				ascents[a] = (float) Math.abs(sum.getY());
			}
			Arrays.sort(ascents);
			float range = ascents[ascents.length - 1] - ascents[0];
			float actualAscent = font.getLineMetrics(ascentLetters,
					frc).getAscent();
			float k = range / actualAscent;
			if (k > .1) {
				returnValue = actualAscent;
			}
			
			if (returnValue == null) {
				returnValue = ascents[ascents.length / 2];
			}
			ascentMap.put(font, returnValue);
		}
		if (returnValue < 0)
			return -1;
		return returnValue;
	}
	
	/**
	 * Also true for empty text.
	 */
	private boolean isWhitespace() {
		for (int a = 0; a < cachedString.length(); a++)
			if (!Character.isWhitespace(cachedString.charAt(a)))
				return false;
		return true;
	}
	
	/**
	 * Paint order: writing lines beneath, then the main text, squiggles, and the replacement runs
	 * on top of their transparent characters. A Graphics2D whose class name contains "svg" in any
	 * case gets drawString with the attributed text instead of layout.draw. All-whitespace text
	 * skips the text but still draws squiggles and runs.
	 */
	public void draw(Graphics2D g, float x, float y) {
		if (paintWritingLines)
			drawWritingLines(g, x, y);
		boolean nonWhitespace = !isWhitespace();
		if (nonWhitespace
				&& g.getClass().getName().toLowerCase().contains("svg"))
			g.drawString(string.getIterator(), x, y);
		else if (nonWhitespace)
			layout.draw(g, x, y);
		for (int a = 0; a < squigglies.length; a++)
			squigglies[a].draw(g, x, y);
		for (int a = 0; a < replacementRuns.length; a++)
			replacementRuns[a].draw(g, x, y);
	}
	
	/**
	 * Both equals overloads and hashCode defer to the wrapped layout, so they stay consistent with
	 * each other.
	 */
	public boolean equals(TextLayout arg0) {
		return layout.equals(arg0);
	}
	
	public boolean equals(Object arg0) {
		return layout.equals(arg0);
	}
	
	/**
	 * The methods from here on forward to layout, which after getJustifiedLayout is the justified
	 * one.
	 */
	public float getAdvance() {
		return layout.getAdvance();
	}
	
	public float getAscent() {
		return layout.getAscent();
	}
	
	public byte getBaseline() {
		return layout.getBaseline();
	}
	
	public float[] getBaselineOffsets() {
		return layout.getBaselineOffsets();
	}
	
	public Shape getBlackBoxBounds(int arg0, int arg1) {
		return layout.getBlackBoxBounds(arg0, arg1);
	}
	
	public Rectangle2D getBounds() {
		return layout.getBounds();
	}
	
	public float[] getCaretInfo(TextHitInfo arg0) {
		return layout.getCaretInfo(arg0);
	}
	
	public float[] getCaretInfo(TextHitInfo arg0,
			Rectangle2D arg1) {
		return layout.getCaretInfo(arg0, arg1);
	}
	
	public Shape getCaretShape(TextHitInfo arg0) {
		return layout.getCaretShape(arg0);
	}
	
	public Shape getCaretShape(TextHitInfo arg0,
			Rectangle2D arg1) {
		return layout.getCaretShape(arg0, arg1);
	}
	
	/**
	 * Logs the offending position to standard error, then rethrows the same exception.
	 */
	public Shape[] getCaretShapes(int pos) {
		try {
			return layout.getCaretShapes(pos);
		} catch (RuntimeException e) {
			System.err.println("pos = " + pos);
			throw e;
		}
	}
	
	public Shape[] getCaretShapes(int arg0, Rectangle2D arg1) {
		return layout.getCaretShapes(arg0, arg1);
	}
	
	public Shape[] getCaretShapes(int arg0,
			Rectangle2D arg1, TextLayout.CaretPolicy arg2) {
		return layout.getCaretShapes(arg0, arg1, arg2);
	}
	
	/**
	 * Counts the filtered text. For empty text the layout holds one space, yet this still returns
	 * 0.
	 */
	public int getCharacterCount() {
		return cachedString.length();
	}
	
	public byte getCharacterLevel(int arg0) {
		return layout.getCharacterLevel(arg0);
	}
	
	public float getDescent() {
		return layout.getDescent();
	}
	
	/**
	 * Changes this object and returns it. Clearing xPos makes initPositions measure the justified
	 * layout, and each squiggle's x is recomputed from its stored indices. Replacement runs read
	 * xPos when drawn, so they follow without extra work.
	 */
	public DetailedTextLayout getJustifiedLayout(float arg0) {
		if (originalLayout == null)
			originalLayout = layout;
		layout = originalLayout.getJustifiedLayout(arg0);
		xPos = null;
		for (Squiggly s : squigglies) {
			initPositions();
			s.x1 = xPos[s.i1];
			s.x2 = xPos[s.i2];
		}
		return this;
	}
	
	public float getLeading() {
		return layout.getLeading();
	}
	
	public Shape getLogicalHighlightShape(int arg0, int arg1) {
		return layout.getLogicalHighlightShape(arg0, arg1);
	}
	
	public Shape getLogicalHighlightShape(
			int arg0, int arg1, Rectangle2D arg2) {
		return layout.getLogicalHighlightShape(arg0, arg1, arg2);
	}
	
	public int[] getLogicalRangesForVisualSelection(
			TextHitInfo arg0, TextHitInfo arg1) {
		return layout.getLogicalRangesForVisualSelection(arg0, arg1);
	}
	
	public TextHitInfo getNextLeftHit(int arg0) {
		return layout.getNextLeftHit(arg0);
	}
	
	public TextHitInfo getNextLeftHit(int arg0,
			TextLayout.CaretPolicy arg1) {
		return layout.getNextLeftHit(arg0, arg1);
	}
	
	public TextHitInfo getNextLeftHit(TextHitInfo arg0) {
		return layout.getNextLeftHit(arg0);
	}
	
	public TextHitInfo getNextRightHit(int arg0) {
		return layout.getNextRightHit(arg0);
	}
	
	public TextHitInfo getNextRightHit(int arg0,
			TextLayout.CaretPolicy arg1) {
		return layout.getNextRightHit(arg0, arg1);
	}
	
	public TextHitInfo getNextRightHit(TextHitInfo arg0) {
		return layout.getNextRightHit(arg0);
	}
	
	public Shape getOutline(AffineTransform arg0) {
		return layout.getOutline(arg0);
	}
	
	public float getVisibleAdvance() {
		return layout.getVisibleAdvance();
	}
	
	public Shape getVisualHighlightShape(
			TextHitInfo arg0, TextHitInfo arg1) {
		return layout.getVisualHighlightShape(arg0, arg1);
	}
	
	public Shape getVisualHighlightShape(
			TextHitInfo arg0, TextHitInfo arg1, Rectangle2D arg2) {
		return layout.getVisualHighlightShape(arg0, arg1, arg2);
	}
	
	public TextHitInfo getVisualOtherHit(TextHitInfo arg0) {
		return layout.getVisualOtherHit(arg0);
	}
	
	public int hashCode() {
		return layout.hashCode();
	}
	
	public TextHitInfo hitTestChar(float arg0, float arg1) {
		return layout.hitTestChar(arg0, arg1);
	}
	
	public TextHitInfo hitTestChar(float arg0, float arg1,
			Rectangle2D arg2) {
		return layout.hitTestChar(arg0, arg1, arg2);
	}
	
	public boolean isLeftToRight() {
		return layout.isLeftToRight();
	}
	
	public boolean isVertical() {
		return layout.isVertical();
	}
	
	/**
	 * Reports the wrapped layout's description only, with none of the added runs or squiggles.
	 */
	public String toString() {
		return layout.toString();
	}
}
