/*
 * Keeps one paragraph's formatting as paragraph-level attributes (alignment) plus an ordered
 * Vector of BasicElement runs, each covering a half-open character range [start, end), with the
 * last run stretched to the end marker 1073741823. Edits such as insert, delete, addAttribute,
 * setAttributes and removeAttribute first call guaranteeElementAt so that a run boundary sits
 * exactly at each end of the edited range, then change only the runs between those boundaries.
 * collapseDataStructure merges neighbouring runs with equal attributes and runs before equals,
 * createAttributedString and the setAttributes overload that takes font settings. Most structural
 * changes lock the children vector, and the transient shouldCollapse flag can switch merging off.
 * Through its own writeObject and readObject this class serializes only its paragraph attribute
 * set.
 */
package com.t4l.text;

import com.t4l.TechnicalException;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.FontUtilities;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.math.NumberRange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ParagraphElement extends ParentElement implements Serializable {

	public static final long serialVersionUID = -5867984357730778610L;

	/**
	 * Swing's alignment key, re-exported; both addAttribute overloads route it to the
	 * paragraph-level attributes instead of the runs.
	 */
	public static final Object Alignment = StyleConstants.Alignment;

	/** Paragraph-level attributes (such as alignment). */
	SimpleAttributeSet attributes = new SimpleAttributeSet();

	//============================================================================
	// Attribute queries
	//============================================================================
	/**
	 Returns whether the attribute is defined on the paragraph or on the runs
	 touching the argument offsets. If consistently is true, every touching
	 run must define it; otherwise one run is enough.
	 */
	public synchronized boolean isAttributeDefined(int startOffset, int endOffset, Object attribute, boolean consistently) {
		// A paragraph-level definition answers true at once, whether or not consistently is set.
		if (attributes.isDefined(attribute)) {
			return true;
		}

		for (int i=0; i<getChildCount(); i++) {
			BasicElement e = (BasicElement)getChildAt(i);
			// A run counts as touching only if it contains startOffset or contains endOffset; runs
			// lying wholly between them are never examined. With runs [0,5), [5,10), [10,marker),
			// a query over 2..12 looks at the first and last run only.
			if ((e.getStartOffset()<=startOffset && e.getEndOffset()>startOffset) ||
				(e.getStartOffset()<=endOffset && e.getEndOffset()>endOffset)) {
				boolean defined = e.attributes.isDefined(attribute);
				// Runs ending at or past the end marker are ignored, so the trailing run never
				// decides the answer.
				if (e.getEndOffset() < 1073741823) {
					// A Hyperlink value that is a plain String equal to "" is treated as not
					// defined.
					if (defined && attribute.equals(BasicElement.Hyperlink)) {
						Object x = e.attributes.getAttribute(BasicElement.Hyperlink);
						if (x instanceof String && ((String)x).equals("")) {
							defined = false;
						}
					}
					if (!defined) {
						if (consistently) {
							return false;
						}
					}
					else if (!consistently) {
						return true;
					}
				}
			}
		}

		// In consistent mode, having no failing touching run (including having no touching run at
		// all) gives true; in non-consistent mode, finding no defining run gives false.
		if (consistently) {
			return true;
		}
		return false;
	}

	/** Returns a two-int array {start, end}. */
	public synchronized int[] getAttributeRange(int aroundIndex, Object attribute) {
		// getAttributes(int) goes through guaranteeElementAt, so this query can split a run as a
		// side effect.
		AttributeSet attrs = getAttributes(aroundIndex);
		if (attrs.isDefined(attribute)) {
			// Searches for the range carrying the value that the run at aroundIndex currently has.
			return getAttributeRange(aroundIndex, attribute, attrs.getAttribute(attribute));
		}
		else {
			return null;
		}
	}

	/** Returns a two-int array {start, end} for a range around the
	argument index, or null if the run there does not carry the value. */
	public synchronized int[] getAttributeRange(int aroundIndex, Object attribute, Object value) {
		int aroundElementIndex = getElementIndex(aroundIndex);
		BasicElement element = (BasicElement) getElement(aroundElementIndex);
		if (!element.attributes.containsAttribute(attribute, value)) {
			return null;
		}

		// Grows outward over neighbouring runs that hold the same attribute and value pair. With
		// runs [0,4) bold, [4,9) bold and [9,marker) plain, index 5 gives {0, 9}. If the range
		// reaches the trailing run, the end returned is the marker.
		int beginElementIndex = aroundElementIndex, endElementIndex = aroundElementIndex;
		while (beginElementIndex > 0 && getElement(beginElementIndex-1).getAttributes().containsAttribute(attribute, value)) {
			beginElementIndex--;
		}
		while (endElementIndex < getElementCount()-1 && getElement(endElementIndex+1).getAttributes().containsAttribute(attribute, value)) {
			endElementIndex++;
		}

		return new int[] {getElement(beginElementIndex).getStartOffset(), getElement(endElementIndex).getEndOffset()};
	}

	/**
	 * Only this class's paragraph attribute set passes through here; readObject must read exactly
	 * one object back in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// only non-null keys and values are written
		SimpleAttributeSet cleaned = new SimpleAttributeSet();
		Enumeration names = attributes.getAttributeNames();
		while (names.hasMoreElements()) {
			Object key = names.nextElement();
			if (key != null && attributes.getAttribute(key) != null) {
				cleaned.addAttribute(key, attributes.getAttribute(key));
			}
		}
		out.writeObject(cleaned);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		attributes = (SimpleAttributeSet) in.readObject();
		// shouldCollapse is transient and so comes back false after deserialization; resetting it
		// turns run merging back on.
		shouldCollapse = true;
	}

	/**
	 * With no runs yet, the paragraph spans from 0 to the end marker, the same bounds
	 * guaranteeElementAt gives its first run.
	 */
	public int getStartOffset() {
		if (children.size() == 0) {
			return 0;
		}
		return super.getStartOffset();
	}

	public int getEndOffset() {
		if (children.size() == 0) {
			return Math.abs(1073741823);
		}
		return super.getEndOffset();
	}

	public String toString() {
		return "ParagraphElement[ startOffset="+getStartOffset()+" endOffset="+getEndOffset()+" attributes="+attributes+" children="+getChildString()+"]";
	}

	/**
	 * Splits runs if needed so that one starts exactly at index, then returns that run's
	 * attributes; this can add a run to the list.
	 */
	public AttributeSet getAttributes(int index) {
		int elementIndex = guaranteeElementAt(index);
		BasicElement ele = (BasicElement) getElement(elementIndex);
		return ele.getAttributes();
	}

	/**
	 * Compares the full paragraph, up to its current end offset.
	 */
	public boolean equals(Object obj) {
		return equals(obj, getEndOffset());
	}

	/**
	 * length bounds the character range walked over; paragraph attributes and both start and end
	 * offsets must also match.
	 */
	public boolean equals(Object obj, int length) {
		if (! (obj instanceof ParagraphElement)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		ParagraphElement p = (ParagraphElement) obj;

		if (!attributes.equals(p.attributes)) {
			return false;
		}

		// Both paragraphs are merged first, so this comparison changes the run lists of both
		// objects.
		collapseDataStructure();
		p.collapseDataStructure();

		if (getStartOffset() != p.getStartOffset()) {
			return false;
		}
		if (getEndOffset() != p.getEndOffset()) {
			return false;
		}

		// Two-pointer walk: at each step it compares the runs covering index and advances
		// whichever ends first. With this paragraph holding [0,3), [3,8) and p holding [0,8), step
		// one compares run 0 with p's run 0 and moves index to 3, and step two compares run 1 with
		// p's run 0.
		int index = 0;
		int basicIndex1 = 0, basicIndex2 = 0;

		while (index < length) {
			BasicElement e1 = (BasicElement) getElement(basicIndex1);
			BasicElement e2 = (BasicElement) p.getElement(basicIndex2);

			if (!e1.equals(e2, false)) {
				return false;
			}

			if (e1.getEndOffset() == e2.getEndOffset()) {
				basicIndex1++;
				basicIndex2++;
				index = e1.getEndOffset();
			}
			else if (e1.getEndOffset() < e2.getEndOffset()) {
				basicIndex1++;
				index = e1.getEndOffset();
			}
			else {
				basicIndex2++;
				index = e2.getEndOffset();
			}
		}

		return true;
	}

	//==========================================================================
	// Collapse (clean-up) data structure.
	//==========================================================================
	/**
	 * Collapse the data structure if possible.
	 * This is done by merging consecutive elements with the same
	 * attributes into one.
	 **/
	public void collapseDataStructure() {
		// Locks the run list and merges across every character.
		synchronized (children) {
			collapseDataStructure2(0, Integer.MAX_VALUE);
		}
	}

	/**
	 * Merges equal, adjacent runs, but only pairs where both runs fall in [startCharIndex,
	 * endCharIndex].
	 */
	private void collapseDataStructure2(int startCharIndex, int endCharIndex) {
		// Off after shouldCollapseRuns(false); the list is then left exactly as the edits made it.
		if (!shouldCollapse) {
			return;
		}

		if (children == null) {
			return;
		}

		if (children.size() == 0) {
			return;
		}

		try {
			// prev is the run that absorbs later runs; it only moves forward when a pair cannot be
			// merged.
			Iterator<BasicElement> childIterator = children.iterator();
			BasicElement prev = childIterator.next();
			AttributeSet lastAttributes = prev.getAttributes();
			while (childIterator.hasNext()) {
				BasicElement current = childIterator.next();
				// Each run is given the attributes of the run before it through installDefaults
				// before comparing; lastAttributes keeps following the list even when a run is
				// removed.
				current.installDefaults(lastAttributes);
				lastAttributes = current.getAttributes();

				boolean intersectsElement1 = NumberRange.collidesWith(startCharIndex, endCharIndex, prev.getStartOffset(), prev.getEndOffset(), true);
				boolean intersectsElement2 = NumberRange.collidesWith(startCharIndex, endCharIndex, current.getStartOffset(), current.getEndOffset(), true);
				// A run extending past this paragraph's end offset is never merged away.
				if (intersectsElement1 && intersectsElement2 && current.getEndOffset() <= getEndOffset() && FontUtilities.attributesEquals(prev.attributes, current.attributes, false)) {
					// Touching runs merge into prev, and prev stays the target, so equal runs
					// [0,2), [2,5), [5,9) become one run [0,9).
					if (prev.getEndOffset() == current.getStartOffset()) {
						prev.setEndOffset(current.getEndOffset());
						childIterator.remove();
						continue;
					}

					// A run lying wholly inside prev is dropped; an equal run that neither touches
					// nor nests is kept, and prev is not moved on.
					if (current.getStartOffset() >= prev.getStartOffset() && current.getEndOffset() <= prev.getEndOffset()) {
						childIterator.remove();
					}
				}
				else {
					prev = current;
				}
			}

			// After merging, the last run is re-stretched to the end marker so the run list always
			// reaches it.
			BasicElement last = (BasicElement) children.get(children.size()-1);
			last.setEndOffset(1073741823);
		}
		catch (RuntimeException e) {
			// The run list is printed only the first time this message comes up, and the exception
			// is rethrown so callers still see it.
			if (ErrorManager.printOnce("An error occurred collapsing a ParagraphElement.")) {
				System.err.println(children);
			}
			throw e;
		}
	}

	//============================================================================
	// Constructor and Cloner
	//============================================================================
	public ParagraphElement() {
		this("Paragraph");
	}

	public ParagraphElement(String name) {
		super(name);
		// Starts with no runs; the first run is made lazily by guaranteeElementAt.
		children = new Vector<BasicElement>();
	}

	/**
	 * The new paragraph gets its own Vector filled with clone() results of e's runs, so later
	 * splitting or merging in one list does not change the other.
	 */
	public ParagraphElement(ParagraphElement e) {
		super(e.name);
		attributes.addAttributes(e.attributes);
		children = new Vector<BasicElement>();
		for (int i=0; i<e.children.size(); i++) {
			BasicElement child = (BasicElement) e.children.get(i);
			children.add(child.clone());
		}
	}

	/** extracts a segment of a paragraph */
	public ParagraphElement(ParagraphElement e, int index1, int index2) {
		super(e.name);
		attributes.addAttributes(e.attributes);
		children = new Vector<BasicElement>();
		for (int i=0; i<e.children.size(); i++) {
			BasicElement child = (BasicElement) e.children.get(i);
			// Each run is clamped to [index1, index2] and shifted so the segment starts at 0. With
			// index1 3 and index2 7, run [0,5) becomes [0,2), run [5,marker) becomes [2,4), and a
			// run starting at 8 clamps to [7,7) and is dropped.
			int startIndex = Math.min(Math.max(child.getStartOffset(), index1), index2);
			int endIndex = Math.min(Math.max(child.getEndOffset(), index1), index2);
			if (startIndex != endIndex) {
				BasicElement newGuy = (BasicElement) child.clone();
				newGuy.setStartOffset(startIndex - index1);
				newGuy.setEndOffset(endIndex - index1);
				children.add(newGuy);
			}
		}

		// trailing run that reaches to the end marker
		BasicElement newGuy = (BasicElement) ((BasicElement) children.lastElement()).clone();
		newGuy.setStartOffset(newGuy.getEndOffset());
		newGuy.setEndOffset(1073741823);
		children.add(newGuy);

	}

	/**
	 * Applies each key separately through the ranged addAttribute; a failing key is logged and
	 * does not stop the others. Returns the keys that failed, or an empty array when all succeed.
	 */
	public Object[] setAttributes(Map attributes, int startOffset, int endOffset) {
		Vector failedKeys = null;
		for (Iterator i = attributes.keySet().iterator(); i.hasNext(); ) {
			Object key = i.next();
			try {
				addAttribute(key, attributes.get(key), startOffset, endOffset);
			}
			catch (Throwable t) {
				if (failedKeys == null) {
					failedKeys = new Vector();
				}
				failedKeys.add(key);
				System.err.println("The following error occurred while trying to assign incoming attributes:\n"+
					ErrorManager.getStackTrace(t));
			}
		}
		if (failedKeys == null) {
			return new Object[0];
		}
		else {
			return failedKeys.toArray();
		}
	}

	/**
	 * Same as the Map version, reading keys from an AttributeSet; any Throwable, including Errors,
	 * is caught per key.
	 */
	public Object[] setAttributes(AttributeSet set, int startOffset, int endOffset) {
		Enumeration<?> e = set.getAttributeNames();
		Vector failedKeys = null;
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			try {
				addAttribute(key, set.getAttribute(key), startOffset, endOffset);
			}
			catch (Throwable t) {
				if (failedKeys == null) {
					failedKeys = new Vector();
				}
				failedKeys.add(key);
				System.err.println("The following error occurred while trying to assign incoming attributes:\n"+
					ErrorManager.getStackTrace(t));
			}
		}
		if (failedKeys == null) {
			return new Object[0];
		}
		else {
			return failedKeys.toArray();
		}
	}

	//============================================================================
	// Insert text.
	//============================================================================
	/**
	 * Shift all endpoints which are after the argument offset by the argument length,
	 * and insert the runs of the argument paragraph there.
	 */
	protected void insert(ParagraphElement e, int offset, int length) {
		// Forces a boundary at offset, so every run from insertionIndex onward starts at or after
		// it and can simply be shifted.
		int insertionIndex = guaranteeElementAt(offset);

		synchronized (children) {
			// move subsequent elements to allow room to insert a few elements
			for (int i=insertionIndex; i < children.size(); i++) {
				BasicElement child = (BasicElement) children.get(i);
				child.setStartOffset(child.getStartOffset() + length);
				child.setEndOffset(child.getEndOffset() + length);
			}

			// if the element to insert contains no runs:
			if (e.children.size() == 0 && length > 0) {
				// then insert one element dummy

				BasicElement dummy = new BasicElement((Element) this);
				dummy.setStartOffset(offset);
				dummy.setEndOffset(offset + length);

				children.insertElementAt(dummy, insertionIndex);
			}
			else {
				// insert runs
				int elementIndex = 0;
				// Copies e's runs in order, shifted by offset, with ends clipped at offset+length;
				// charIndex follows each original run's end in e. For offset 4, length 3 and e's
				// runs [0,2), [2,marker), the copies are [4,6) and [6,7), after which charIndex
				// passes 3 and the loop stops.
				for (int charIndex=0; charIndex < length;) {
					BasicElement originalToInsert = (BasicElement) e.children.get(elementIndex);
					BasicElement copyToInsert = (BasicElement) originalToInsert.clone();
					copyToInsert.setStartOffset(copyToInsert.getStartOffset() + offset);
					int endOffset = Math.min(copyToInsert.getEndOffset() + offset, offset + length);
					copyToInsert.setEndOffset(endOffset);

					children.insertElementAt(copyToInsert, insertionIndex + elementIndex);
					charIndex = originalToInsert.getEndOffset();
					elementIndex++;
				}
			}

			// make sure the last run reaches to the end marker
			BasicElement last = (BasicElement) children.get(children.size()-1);
			// If the last run stops short of the marker, a clone spanning from its end to the
			// marker is appended.
			if (last.getEndOffset() < Math.abs(1073741823)) {
				last = (BasicElement) last.clone();
				last.setStartOffset(last.getEndOffset());
				last.setEndOffset(Math.abs(1073741823));
				children.add(last);
			}
		}
	}

	/**
	 * Copies only the attributes BasicElement supports onto e's character range; other keys are
	 * skipped without error.
	 */
	public void add(Element e) {
		AttributeSet s = e.getAttributes();
		Enumeration en = s.getAttributeNames();

		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			if (BasicElement.supportsAttribute(key)) {
				addAttribute(key, s.getAttribute(key), e.getStartOffset(), e.getEndOffset());
			}
		}
	}

	/**
	 * Add a new attribute name/value which begins at startCharOffset and ends one char
	 * before endCharOffset, where chars are numbered 0, 1, 2, etc.
	 */
	public boolean addAttribute(Object name, Object value, int startCharOffset, int endCharOffset) {
		// Ranges are half-open; a reversed range throws, while an empty one is allowed.
		if (endCharOffset < startCharOffset) {
			throw new TechnicalException("endCharOffset="+endCharOffset+" startCharOffset="+startCharOffset);
		}
		// Alignment lives on the paragraph, so the offsets only matter for the empty-range check;
		// the result is true only when the stored value changes.
		if (name.equals(StyleConstants.Alignment)) {
			if (startCharOffset==endCharOffset) {
				return false;
			}

			if (Debugger.isDebugging()) {
				if (ErrorManager.printOnce("Warning: this is a strange use of addAttribute( \"Alignment\", "+startCharOffset+", "+endCharOffset+" )")) {
					System.err.println(ErrorManager.getStackTrace());
				}
			}

			Object existingValue = attributes.getAttribute(name);
			if (existingValue != null && existingValue.equals(value)) {
				return false;
			}
			else {
				attributes.addAttribute(name, value);
				return true;
			}
		}

		// Any other unsupported name is printed with its value and then rejected.
		if (!BasicElement.supportsAttribute(name)) {
			System.err.println("name=\""+name+"\"");
			System.err.println("value=\""+value+"\"");
			throw new IllegalArgumentException("The attribute \""+name+"\" is not supported by the BasicElement.");
		}

		if (startCharOffset==-1 || endCharOffset==-1) {
			System.err.println("startCharOffset = "+startCharOffset+" endCharOffset = "+endCharOffset);
			throw new IllegalArgumentException();
		}

		synchronized (children) {
			// Start is resolved before end. Splitting at end only adds runs after elementIndex1,
			// so that index stays valid, and runs elementIndex1 through elementIndex2-1 cover
			// exactly the range.
			int elementIndex1 = guaranteeElementAt(startCharOffset);
			int elementIndex2 = guaranteeElementAt(endCharOffset);

			boolean hit = false;

			// hit is set only for ranges beginning at 0, so a change made elsewhere still returns
			// false.
			for (int i=elementIndex1; i<elementIndex2; i++) {
				BasicElement e = (BasicElement) getElement(i);
				Object existingValue = e.getAttribute(name);
				if (existingValue == null || !existingValue.equals(value)) {
					e.addAttribute(name, value);
					if (startCharOffset == 0) {
						hit = true;
					}
				}
			}

			// an empty range at the paragraph start still applies to the first run
			if (startCharOffset == 0 && endCharOffset == 0) {
				// The loop above does nothing for an empty range at 0, because both indices are
				// equal; this puts the value on run 0 instead.
				if (!hit) {
					if (name != null && value != null) {
						BasicElement e = (BasicElement) getElement(0);
						Object existingValue = e.getAttribute(name);
						if (existingValue == null || !existingValue.equals(value)) {
							e.addAttribute(name, value);
							hit = true;
						}
					}
				}
			}

			// Merges only around the edited range, not the whole paragraph.
			collapseDataStructure2(startCharOffset, endCharOffset);

			return hit;
		}
	}

	/**
	 Sets the given attributes on the runs between startOffset and endOffset.
	 Null arguments (and a negative fontSize) are left unchanged. A new font
	 size scales the existing runs; a new foreground or underline is also
	 applied to hyperlinks of the affected runs.
	 */
	public void setAttributes(int startOffset, int endOffset,
		Paint background,
		Paint foreground,
		String fontFamily, float fontSize,
		Boolean bold,
		Boolean italic,
		Boolean subscript,
		Boolean superscript,
		Boolean strikeThrough,
		Boolean underline,
		AffineTransform transform,
		Hyperlink link,
		Object misspellings) {

		// The misspellings argument is checked before any run is touched, so a bad value changes
		// nothing.
		if (!(misspellings instanceof String[]) &&
			misspellings != BasicElement.NO_MISSPELLINGS &&
			misspellings != null) {
			System.err.println("misspellings: "+misspellings);
			throw new IllegalArgumentException("The \"misspellings\" argument should be a String array or BasicElement.NO_MISSPELLINGS or null.");
		}

		synchronized (children) {

			// Merging first means the boundaries below split merged runs instead of older
			// fragments.
			collapseDataStructure();

			int startIndex = guaranteeElementAt(startOffset);
			int endIndex = guaranteeElementAt(endOffset);

			// An empty range at the start is widened to the first run so the settings still apply
			// somewhere.
			if (startIndex == 0 && endIndex == 0) {
				endIndex = 1;
			}

			Float realFontSize = null;
			// A negative fontSize means the size is left as it is.
			if (fontSize >= 0) {
				realFontSize = new Float(fontSize);
			}
			for (int i=startIndex; i<endIndex; i++) {
				BasicElement e = (BasicElement) getElement(i);
				if (realFontSize != null && e.getAttribute(BasicElement.FontSize) != null) {
					Number oldSize = (Number)e.getAttribute(BasicElement.FontSize);
					float scale = (float)realFontSize/oldSize.floatValue();
					e.transform(AffineTransform.getScaleInstance(scale, scale));
				}
				if (background != null) {
					e.addAttribute(BasicElement.Background, background);
				}
				if (misspellings != null) {
					e.addAttribute(BasicElement.Misspelling, misspellings);
				}
				if (foreground != null) {
					e.addAttribute(BasicElement.Foreground, foreground);
					// The run's link is replaced by a clone that takes the new colour, but only
					// when the link type is not TYPE_NONE and the foreground is a plain Color.
					Hyperlink link2 = (Hyperlink)e.getAttribute(BasicElement.Hyperlink);
					if (link2 != null) {
						Hyperlink linkCopy = (Hyperlink)link2.clone();
						if (linkCopy.getType() != Hyperlink.TYPE_NONE && foreground instanceof Color) {
							linkCopy.setColor((Color)foreground);
						}
						e.addAttribute(BasicElement.Hyperlink, linkCopy);
					}
				}
				if (fontFamily != null) {
					e.addAttribute(BasicElement.FontFamily, fontFamily);
				}
				if (realFontSize != null) {
					e.addAttribute(BasicElement.FontSize, realFontSize);
				}
				if (bold != null) {
					e.addAttribute(BasicElement.Bold, bold);
				}
				if (italic != null) {
					e.addAttribute(BasicElement.Italic, italic);
				}
				if (underline != null) {
					e.addAttribute(BasicElement.Underline, underline);
					// Unlike the foreground case, the run's existing Hyperlink object is changed
					// in place, not cloned.
					Hyperlink link2 = (Hyperlink)e.getAttribute(BasicElement.Hyperlink);
					if (link2 != null) {
						link2.setUnderline(underline.booleanValue());
					}
				}
				if (superscript != null) {
					e.addAttribute(BasicElement.Superscript, superscript);
				}
				if (subscript != null) {
					e.addAttribute(BasicElement.Subscript, subscript);
				}
				if (strikeThrough != null) {
					e.addAttribute(BasicElement.StrikeThrough, strikeThrough);
				}
				if (transform != null) {
					e.addAttribute(BasicElement.Transform, transform);
				}
				// The link is applied last, so an explicit link replaces any recoloured copy
				// stored above and gets no colour or underline changes itself.
				if (link != null) {
					e.addAttribute(BasicElement.Hyperlink, link);
				}
			}
		}
	}

	/**
	 * Lengthens the run containing the position by the argument length
	 * and shifts all following runs.
	 */
	public void expand(int position, int length) {
		// The first run whose closed range [start, end] holds position grows, so a position on a
		// boundary extends the earlier run. With runs [0,5), [5,marker), expand(5,2) gives [0,7)
		// and [7,marker+2). Nothing happens when there are no runs.
		boolean hit = false;
		synchronized (children) {
			for (int i=0; i<children.size(); i++) {
				BasicElement e = (BasicElement) children.get(i);
				if (hit) {
					e.setEndOffset(e.getEndOffset() + length);
					e.setStartOffset(e.getStartOffset() + length);
				}
				else if (e.getStartOffset() <= position && position <= e.getEndOffset()) {
					hit = true;
					e.setEndOffset(e.getEndOffset() + length);
				}
			}
		}
	}

	protected void installDefaults() {
		synchronized (children) {
			// Only the first run gets a default black foreground; the paragraph must already have
			// at least one run.
			BasicElement e = (BasicElement) children.get(0);
			if (e.getAttribute(BasicElement.Foreground) == null) {
				e.addAttribute(BasicElement.Foreground, Color.black);
			}
		}
	}

	public void delete(int startOffset, int endOffset) {
		synchronized (children) {
			// Both ends become run boundaries, so startIndex is the first deleted run and endIndex
			// the run starting at endOffset.
			int startIndex = guaranteeElementAt(startOffset);
			int endIndex = guaranteeElementAt(endOffset);

			// endIndex is walked back off runs ending at 536870911 or later, such as the marker
			// run, as long as it stays above startIndex.
			while (((Element)children.get(endIndex)).getEndOffset() >= 536870911 && endIndex > startIndex) {
				endIndex--;
			}

			// collect all attributes and add them to element at endIndex + 1

			SimpleAttributeSet set = new SimpleAttributeSet();
			// Attributes of runs startIndex through endIndex are merged into one set, later runs
			// overriding the same keys, and pushed onto the final run when it directly follows
			// endIndex.
			for (int i=startIndex; i<=endIndex; i++) {
				Element e = (Element) children.get(i);
				set.addAttributes(e.getAttributes());
			}

			if (endIndex + 1 == children.size() - 1) {
				BasicElement b = (BasicElement) children.get(endIndex + 1);
				b.addAttributes(set);
			}

			// Runs from startIndex are moved back by the deleted length and kept at or after
			// startOffset, and runs shrunk to nothing are removed. delete(3,6) on [0,3), [3,6),
			// [6,marker) drops the middle run and leaves [0,3), [3,marker-3).
			int delta = endOffset - startOffset;
			for (int i=startIndex; i<children.size(); ) {
				BasicElement b = (BasicElement) children.get(i);
				int newStartOffset = b.getStartOffset() - delta;
				newStartOffset = Math.max(newStartOffset, startOffset);
				int newEndOffset = b.getEndOffset() - delta;
				newEndOffset = Math.max(newEndOffset, startOffset);
				if (newEndOffset <= startOffset) {
					children.remove(i);
				}
				else {
					b.setStartOffset(newStartOffset);
					b.setEndOffset(newEndOffset);
					i++;
				}
			}
		}
	}

	public AttributedString createAttributedString(String string) {
		// No selection, no mouse position and no link hover colour.
		return createAttributedString(string, -1, -1, -1, null);
	}

	public AttributedString createAttributedString(String string, int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		AttributedString attrString;
		if (string.length() == 0) {
			// An empty string still carries the first run's attributes, which needs at least one
			// run to exist.
			AttributeSet attributes = ((Element)getChildAt(0)).getAttributes();
			attrString = new EmptyAttributedString(attributes);
		}
		else {
			attrString = new AttributedString(string);
		}

		return createAttributedString(attrString, selectionStart, selectionEnd, mouseIndex, linkColorAtMouse);
	}

	public AttributedString createAttributedString(AttributedString string, int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		synchronized (children) {

			// A zero-length string is returned unchanged, without merging or styling.
			if (string.getIterator().getEndIndex() == 0) {
				return string;
			}

			collapseDataStructure();

			if (selectionEnd == selectionStart) {
				// To make this call easier to use
				selectionStart = selectionEnd = -1;
			}

			// A selection only forces run boundaries at its two ends; a selection with only one
			// end set is rejected.
			boolean sel = (selectionStart >= 0 && selectionEnd > 0);
			if (sel) {
				selectionStart = guaranteeElementAt(selectionStart);
				selectionEnd = guaranteeElementAt(selectionEnd);
			}
			else if (selectionStart >= 0 && selectionEnd < 0) {
				throw new IllegalArgumentException("The beginning of a selection was defined, "+
					"but the end was not.  Both the selectionStart and selectionEnd "+
					"parameters of createAttributedString() should be positive.  "+
					"("+selectionStart+","+selectionEnd+").");
			}
			else if (selectionStart < 0 && selectionEnd > 0) {
				throw new IllegalArgumentException("The end of a selection was defined, "+
					"but the beginning was not.  Both the selectionStart and selectionEnd "+
					"parameters of createAttributedString() should be positive.  "+
					"("+selectionStart+","+selectionEnd+").");
			}

			int end = string.getIterator().getEndIndex();

			// set is never cleared, so each run's attributes are laid over those of all earlier
			// runs. If run 0 is bold and run 1 sets only italic, run 1 renders bold and italic.
			SimpleAttributeSet set = new SimpleAttributeSet();
			for (int i=0; i<children.size(); i++) {

				BasicElement e = (BasicElement) children.get(i);

				int startOffset = e.getStartOffset();
				int endOffset = e.getEndOffset();

				// clamp to the length of the string
				endOffset = Math.min(endOffset, end);
				startOffset = Math.min(startOffset, endOffset);
				if (startOffset < endOffset) {
					set.addAttributes(e.getAttributes());

					Font myFont = BasicElement.getFont(set);
					string.addAttribute(TextAttribute.FONT, myFont, startOffset, endOffset);

					AttributeSet nonFontAttributes = BasicElement.getNonFontAttributes(set);

					if (nonFontAttributes.isDefined(BasicElement.Foreground)) {
						string.addAttribute(TextAttribute.FOREGROUND, nonFontAttributes.getAttribute(BasicElement.Foreground), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.Background)) {
						string.addAttribute(TextAttribute.BACKGROUND, nonFontAttributes.getAttribute(BasicElement.Background), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.BulletType)) {
						string.addAttribute(BasicElement.BulletType, nonFontAttributes.getAttribute(BasicElement.BulletType), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.Misspelling)) {
						string.addAttribute(BasicElement.Misspelling, nonFontAttributes.getAttribute(BasicElement.Misspelling), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.MisspellingStart)) {
						string.addAttribute(BasicElement.MisspellingStart, nonFontAttributes.getAttribute(BasicElement.MisspellingStart), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.MisspellingEnd)) {
						string.addAttribute(BasicElement.MisspellingEnd, nonFontAttributes.getAttribute(BasicElement.MisspellingEnd), startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.StrikeThrough) && nonFontAttributes.getAttribute(BasicElement.StrikeThrough).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, startOffset, endOffset);
					}

					// When both are true, subscript wins over superscript.
					if (nonFontAttributes.isDefined(BasicElement.Subscript)
						&& nonFontAttributes.getAttribute(BasicElement.Subscript).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, startOffset, endOffset);
					}
					else if (nonFontAttributes.isDefined(BasicElement.Superscript) && nonFontAttributes.getAttribute(BasicElement.Superscript).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, startOffset, endOffset);
					}

					if (nonFontAttributes.isDefined(BasicElement.Underline) && nonFontAttributes.getAttribute(BasicElement.Underline).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, startOffset, endOffset);
					}

					// The link is read from the accumulated set. When the mouse index is inside
					// the run's closed range and a hover colour is given, that colour wins;
					// otherwise the link foreground or blue is used. Either one replaces the
					// FOREGROUND set above for that range.
					if (nonFontAttributes.isDefined(BasicElement.Hyperlink)) {
						Hyperlink link = (Hyperlink) set.getAttribute(BasicElement.Hyperlink);
						if ((link != null) && (link.getType() != Hyperlink.TYPE_NONE)) {
							if (startOffset<= mouseIndex && mouseIndex<= endOffset && linkColorAtMouse != null) {
								string.addAttribute(TextAttribute.FOREGROUND, linkColorAtMouse, startOffset, endOffset);
							}
							else {
								if (BasicElement.containsLinkForeground(nonFontAttributes)) {
									Color c = BasicElement.getLinkForeground(nonFontAttributes);
									string.addAttribute(TextAttribute.FOREGROUND, c, startOffset, endOffset);
								}
								else {
									string.addAttribute(TextAttribute.FOREGROUND, Color.blue, startOffset, endOffset);
								}
							}

							if (BasicElement.containsLinkUnderline(nonFontAttributes)) {
								boolean underline = BasicElement.getLinkUnderline(nonFontAttributes);
								if (underline) {
									string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, startOffset, endOffset);
								}
							}
						}
					}
				}
			}

			return string;
		}
	}

	public BasicElement getBasicElementAt(int index) {
		// Merges first, then returns the first run whose end is at or after index, so index 5 with
		// runs [0,5), [5,marker) returns the first run; negative indexes give null.
		collapseDataStructure();

		if (index < 0) {
			return null;
		}

		for (int i=0; i<getChildCount(); i++) {
			BasicElement e = (BasicElement) getChildAt(i);
			if (index <= e.getEndOffset()) {
				return e;
			}
		}

		return null;
	}

	/**
	 * Return the index of the run that starts at the argument position,
	 * creating or splitting runs as needed.
	 *
	 * @param position the beginning or end of an attribute range (along the text);
	 * a character index (first char == 0).
	 */
	private int guaranteeElementAt(int position) {
		synchronized (children) {
			// With no runs, position 0 gives one run [0,marker) and index 0; any other position
			// gives [0,position), [position,marker) and index 1.
			if (getElementCount() == 0) {
				BasicElement e = new BasicElement((Element) this);
				if (position == 0) {
					e.setStartOffset(0);
					e.setEndOffset(Math.abs(1073741823));
					children.add(e);
					return 0;
				}
				else {
					e.setStartOffset(0);
					e.setEndOffset(position);
					children.add(e);
				}
				e = new BasicElement((Element) this);
				e.setStartOffset(position);
				e.setEndOffset(Math.abs(1073741823));
				children.add(e);
				return 1;
			}
			else {
				BasicElement hitElement = null;
				int hitIndex = -1;

				// Scans for the run containing position. If a run starting after position is
				// reached first, the gap [position, that run's start) is filled with a new run
				// built from the previous run, or with defaults when it is the first run.
				for (int i=0; hitElement == null && i<getElementCount(); i++) {
					Element e = getElement(i);
					if (!(e instanceof BasicElement)) {
						throw new ClassCastException("The element at index "+i+" of this paragraph was not a BasicElement ("+e.getClass().getName()+")");
					}

					BasicElement currentElement = (BasicElement) e;

					if (currentElement.getStartOffset() <= position) {
						if (position < currentElement.getEndOffset()) {
							// got it!
							hitElement = currentElement;
							hitIndex = i;
						}
					}
					else {
						BasicElement newRange;
						if (i>0) {
							newRange = new BasicElement(getElement(i-1));
						}
						else {
							newRange = new BasicElement((Element) this);
						}
						newRange.setStartOffset(position);
						newRange.setEndOffset(currentElement.getStartOffset());
						children.insertElementAt(newRange, i);

						hitElement = newRange;
						hitIndex = i;
					}
				}

				// A position at or beyond the last run's end stretches that run to end there, so
				// the split below then adds an empty run [position, position).
				if (hitElement == null) {
					if (getElement(getElementCount()-1).getEndOffset() <= position) {
						hitElement = (BasicElement) getElement(getElementCount()-1);
						hitElement.setEndOffset(position);
						hitIndex = getElementCount()-1;
					}
				}

				if (hitElement == null) {
					throw new NullPointerException("There was no BasicElement match for the position "+position+" in this paragraph; this is an unrecognized error.  "+getElement(getElementCount()-1));
				}

				if (hitIndex == -1) {
					throw new NullPointerException("There was no hit index for the position "+position+" in this paragraph; this is an unrecognized error.");
				}

				// An existing boundary is reused without changing anything.
				if (hitElement.getStartOffset() == position) {
					return hitIndex;
				}

				// split the hit run at the position
				int oldEnd = hitElement.getEndOffset();

				// Splits the hit run at position, the new second half copying its attributes;
				// [0,marker) at position 4 becomes [0,4), [4,marker), and 1 is returned.
				BasicElement newElement = new BasicElement((Element) this);
				newElement.setAttributes(hitElement.getAttributes());

				hitElement.setEndOffset(position);

				newElement.setStartOffset(position);
				newElement.setEndOffset(oldEnd);

				children.add(hitIndex+1, newElement);

				return hitIndex + 1;
			}
		}
	}

	protected void createDocument(StyledDocument d, boolean removeFloats) {
		// Paragraph attributes replace both the paragraph and character attributes of the whole
		// document, and each run's attributes are then added on top without replacing them.
		AttributeSet s = getAttributes();
		d.setParagraphAttributes(0, d.getLength(), s, true);
		d.setCharacterAttributes(0, d.getLength(), s, true);

		for (int i=0; i<getElementCount(); i++) {
			BasicElement e = (BasicElement) getElement(i);
			if (e.getStartOffset() <= d.getLength()) {
				s = e.getAttributes();
				if (removeFloats) {
					s = scrubFloats(s);
				}
				// Runs starting past the document's length are skipped; the length passed is the
				// run length capped at the document length.
				d.setCharacterAttributes(e.getStartOffset(), Math.min(d.getLength(), e.getEndOffset()-e.getStartOffset()), s, false);
			}
		}
	}

	/**
	 * Replaces Float values in the attribute set with rounded Integers.
	 */
	private MutableAttributeSet scrubFloats(AttributeSet s) {
		// A set that is already mutable is changed in place instead of copied.
		MutableAttributeSet m;
		if (s instanceof MutableAttributeSet) {
			m = (MutableAttributeSet) s;
		}
		else {
			m = new SimpleAttributeSet(s);
		}
		Enumeration en = m.getAttributeNames();
		while (en.hasMoreElements()) {
			Object obj = en.nextElement();
			if (m.getAttribute(obj) instanceof Float) {
				// Adds 0.5 and truncates, so 11.6 becomes 12 and 11.4 becomes 11.
				m.addAttribute(obj, new Integer((int)(((Float)m.getAttribute(obj)).floatValue()+0.5f)));
			}
		}
		return m;
	}

	/**
	 * Every run is visited; the result is true if any run reported a change.
	 */
	public boolean transform(AffineTransform t) {
		boolean changed = false;
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			if (e.transform(t)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * As with transform, all runs are visited and the result is true if any one changed.
	 */
	public boolean translate(double dx, double dy) {
		boolean changed = false;
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			if (e.translate(dx, dy)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Forwards to each run; restoreFromSVG forwards the same way.
	 */
	public void prepForSVG(Rectangle2D r) {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			e.prepForSVG(r);
		}
	}

	public void restoreFromSVG() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			e.restoreFromSVG();
		}
	}

	public void addAttributes(AttributeSet set) {
		Enumeration e = set.getAttributeNames();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			try {
				// Any exception is swallowed, so unsupported keys are skipped without notice.
				addAttribute(key, set.getAttribute(key));
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	Sets the attribute on the paragraph itself if it is the alignment,
	otherwise on every run of the paragraph.
	 */
	public void addAttribute(Object name, Object value) {
		synchronized (children) {
			// Alignment is matched by identity here, unlike the equals test in the ranged
			// overload; other values go to every run, with no merging afterward.
			if (name == StyleConstants.Alignment) {
				attributes.addAttribute(name, value);
				return;
			}

			if (!BasicElement.supportsAttribute(name)) {
				throw new IllegalArgumentException("Unrecognized attribute: "+name+"");
			}

			for (int i=0; i<getElementCount(); i++) {
				Element e = getElement(i);
				if (e instanceof BasicElement) {
					BasicElement b = (BasicElement) e;
					b.addAttribute(name, value);
				}
			}
		}
	}


	public Object getAttribute(Object name) {
		// Reads paragraph-level attributes only, never run attributes.
		return attributes.getAttribute(name);
	}

	public void removeAttribute(Object name) {
		attributes.removeAttribute(name);
	}

	public AttributeSet getAttributes() {
		// Returns a copy, so changing the result does not change this paragraph.
		return new SimpleAttributeSet(attributes);
	}

	public void cache() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			// Only foregrounds that are CachingTexturePaint instances are cached; other paints are
			// left alone.
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint) {
				((CachingTexturePaint)p).cache();
			}
		}
	}

	public Cacheable.CacheState getCacheState() {
		// Stays NOT_APPLICABLE unless some run has a CachingTexturePaint foreground; each such
		// paint's state is folded in through combine.
		Cacheable.CacheState state = Cacheable.CacheState.NOT_APPLICABLE;
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint) {
				CachingTexturePaint ctp = (CachingTexturePaint)p;
				state = state.combine(
					ctp.isCached() ?
						Cacheable.CacheState.CACHED :
						Cacheable.CacheState.UNCACHED);
			}
		}
		return state;
	}

	public void uncache() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint) {
				((CachingTexturePaint)p).uncache();
			}
		}
	}

	public boolean hasFancyFills() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			Object p = e.getAttribute(BasicElement.Foreground);
			// Any foreground that is not a plain Color counts, such as a texture paint.
			if (p != null && !(p instanceof java.awt.Color)) {
				return true;
			}
		}
		return false;
	}

	/**
	Make all text in this paragraph web-safe: fonts are replaced by
	their web-safe equivalents and foregrounds that are not plain
	colors become black.
	 */
	public void makeWebSafe() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			// Only the family is replaced when the web-safe font differs; non-Color foregrounds
			// become black.
			Font f = FontUtilities.makeWebSafe(e.getFont());
			if (!f.equals(e.getFont())) {
				e.addAttribute(BasicElement.FontFamily, f.getFamily());
			}
			if (!(e.getAttribute(BasicElement.Foreground) instanceof Color)) {
				e.addAttribute(BasicElement.Foreground, Color.black);
			}
		}
	}

	public boolean isWebSafe() {
		for (int i=0; i<children.size(); i++) {
			BasicElement e = (BasicElement) children.get(i);
			Font f = e.getFont();
			// Every run's font must be web-safe; a paragraph with no runs counts as web-safe.
			if (!FontUtilities.isWebSafe(f)) {
				return false;
			}
		}
		return true;
	}


	public Hyperlink[] getLinks(int maxCharIndex) {
		Vector links = new Vector();
		for (int i=0; i<children.size(); i++) {
			BasicElement be = (BasicElement) children.get(i);
			Hyperlink link = (Hyperlink)be.getAttribute(BasicElement.Hyperlink);
			// Links are de-duplicated with equals, kept in run order, and taken only from runs
			// starting before maxCharIndex.
			if (link != null && !links.contains(link) && be.getStartOffset()<maxCharIndex) {
				links.add(link);
			}
		}
		return (Hyperlink[]) links.toArray(new Hyperlink[links.size()]);
	}

	/**
	 * When false, collapseDataStructure2 returns at once and runs are left unmerged; readObject
	 * resets it to true.
	 */
	transient boolean shouldCollapse = true;
	public void shouldCollapseRuns(boolean shouldCollapse) {
		this.shouldCollapse = shouldCollapse;
	}

	public void removeAttribute(int startOffset, int endOffset, AttributedCharacterIterator.Attribute attribute) {
		synchronized (children) {
			// Merges, splits at both ends, and removes the attribute from the runs in between,
			// without merging again afterward.
			collapseDataStructure();
			int startIndex = guaranteeElementAt(startOffset);
			int endIndex = guaranteeElementAt(endOffset);
			for (int i=startIndex; i<endIndex; i++) {
				BasicElement e = (BasicElement) getElement(i);
				e.removeAttribute(attribute);
			}
		}
	}
}
