/*
 * Holds a paragraph of styled text as a plain string plus a ParagraphElement whose BasicElement
 * children keep attributes over offset ranges. Constructors build it from a Swing Document, an
 * AttributedString, another Paragraph, part of one, or a string. Edits (insert, delete, append,
 * setText) change the string and tell the element to shift or cut its ranges, so offsets keep
 * matching the text. Most methods create an empty element on demand when none exists and then
 * delegate to it; the result can be turned back into a DefaultStyledDocument or an
 * AttributedString. Serialization writes only the string and the element.
 */
package com.t4l.text;

import com.t4l.awt.Cacheable;
import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class Paragraph implements Serializable, AttributeSetSource {

  public final static long serialVersionUID = 5814578588915641959L;

  /**
   * scaleFonts returns these flags. MINIMIZE means a size ended at the minimum, MAXIMIZE means it
   * ended at the maximum, and SCALE means it changed while staying strictly inside the bounds.
   */
  public static enum ScaleResponse {
    MINIMIZE, MAXIMIZE, SCALE
  }

  /**
   * Element offsets index into this text, so every change to it must be matched by a change to the
   * element.
   */
  protected String string = "";
  /**
   * This may be null. Most methods create an empty element before use.
   */
  protected ParagraphElement element;
  /**
   * Both kits are set up lazily the first time save runs, and writeObject leaves them out.
   */
  RTFEditorKit RTFKit;
  HTMLEditorKit HTMLKit;

  public String getText() {
    return string;
  }

  /**
   * Like getAttributeRange, replaceLinks, getBasicElementAt and scaleText, this returns early when
   * there is no element instead of creating one.
   */
  public synchronized boolean isAttributeDefined(int startIndex, int endIndex,
      Object attribute, boolean entirelyWithinRange) {
    if (element == null)
      return false;
    return element.isAttributeDefined(startIndex, endIndex, attribute,
        entirelyWithinRange);
  }

  public synchronized int[] getAttributeRange(int aroundIndex, Object attribute,
      Object value) {
    if (element == null)
      return null;
    return element.getAttributeRange(aroundIndex, attribute, value);
  }

  /**
   * For each run's hyperlink whose target object is a key in the table, the target is swapped for
   * the mapped value. Links whose object is not a key are left alone.
   */
  public void replaceLinks(Hashtable t) {
    if (element == null)
      return;
    for (int a = 0; a < element.getChildCount(); a++) {
      BasicElement b = (BasicElement) element.getChildAt(a);
      Hyperlink x = (Hyperlink) b.getAttribute(BasicElement.Hyperlink);
      if (x != null && t.containsKey(x.getObject())) {
        x.setObject(t.get(x.getObject()));
      }
    }
  }

  /**
   * Each run's FontSize number and FONT object are scaled independently: multiplied by the ratio,
   * then clamped to the range min to max. For example, size 12 with ratio 2 and max 20 gives 24,
   * which is clamped to 20; the attribute is rewritten and MAXIMIZE is added.
   */
  public EnumSet<ScaleResponse> scaleFonts(float ratio, float min, float max) {
    EnumSet<ScaleResponse> response = EnumSet.noneOf(ScaleResponse.class);
    for (int a = 0; a < element.getChildCount(); a++) {
      BasicElement b = (BasicElement) element.getChildAt(a);
      Number x = (Number) b.getAttribute(BasicElement.FontSize);
      if (x != null) {
        float originalSize = x.floatValue();
        float val = originalSize * ratio;
        if (val > max)
          val = max;
        if (val < min)
          val = min;
        // Floats are compared with a 1e-8 tolerance, and the attribute is only replaced when the
        // size really changes.
        if (Math.abs(originalSize - val) > 0.00000001) {
          x = new Float(val);
          b.addAttribute(BasicElement.FontSize, x);
        }
        // Min is tested before max. A size that already sat at min, with ratio 1, still reports
        // MINIMIZE although nothing changed.
        if (Math.abs(val - min) < 0.00000001)
          response.add(ScaleResponse.MINIMIZE);
        else if (Math.abs(val - max) < 0.00000001)
          response.add(ScaleResponse.MAXIMIZE);
        else if (Math.abs(val - originalSize) > 0.00000001)
          response.add(ScaleResponse.SCALE);
      }
      Font f = (Font) b.getAttribute(TextAttribute.FONT);
      if (f != null) {
        float originalSize = f.getSize2D();
        float val = originalSize * ratio;
        if (val > max)
          val = max;
        if (val < min)
          val = min;
        if (Math.abs(originalSize - val) > 0.00000001) {
          // deriveFont(float) keeps the family and style and changes only the size.
          f = f.deriveFont(val);
          b.addAttribute(TextAttribute.FONT, f);
        }
        if (Math.abs(val - min) < 0.00000001)
          response.add(ScaleResponse.MINIMIZE);
        else if (Math.abs(val - max) < 0.00000001)
          response.add(ScaleResponse.MAXIMIZE);
        else if (Math.abs(val - originalSize) > 0.00000001)
          response.add(ScaleResponse.SCALE);
      }

    }
    return response;
  }

  /**
   * No defaultWriteObject call is made, so readObject must read exactly these two objects in this
   * order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(string);
    out.writeObject(element);
  }

  public BasicElement getBasicElementAt(int index) {
    if (element == null)
      return null;
    return element.getBasicElementAt(index);
  }

  /**
   * Each tab becomes one space, so the length is unchanged and existing offsets stay valid.
   */
  private String filterIllegalCharacters(String s) {
    return s.replaceAll("\t", " ");
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    string = (String) in.readObject();
    element = (ParagraphElement) in.readObject();
    // Transient fields are not restored from the stream, so the collapse flag is set back to true
    // explicitly.
    shouldCollapse = true;
    // Deserialized text follows the same no-tab rule as setText.
    string = filterIllegalCharacters(string);
  }

  public String toString() {
    return "Paragraph[ string: \"" + string + "\" attributes=" + element + "]";
  }

  public Paragraph(Document doc) {
    this(doc, true);
  }

  public Paragraph(Document doc, boolean shouldCollapse) {
    if (doc == null)
      throw new NullPointerException("No document was provided.");
    this.shouldCollapse = shouldCollapse;
    setDocument(doc);
  }

  /**
   * The existing element is reused, and the full document text is copied first. For each top-level
   * Swing element, its attributes are merged into the paragraph element and one BasicElement is
   * added per child run.
   */
  public void setDocument(Document doc) {
    if (element == null) {
      element = new ParagraphElement();
    }
    element.shouldCollapseRuns(shouldCollapse);
    // set text
    int newLength = doc.getLength();
    try {
      setText(doc.getText(0, newLength));
    } catch (BadLocationException e) {
      // Reading from 0 to getLength() stays inside the document, so this branch is not expected to
      // run.
      throw new IllegalArgumentException(
          "Somehow a BadLocationException was thrown when I tried to fetch the text from (0,doc.getLength()).");
    }

    Element root = doc.getDefaultRootElement();

    for (int a = 0; a < root.getElementCount(); a++) {
      Element p = root.getElement(a);
      element.addAttributes(p.getAttributes());

      for (int b = 0; b < p.getElementCount(); b++) {
        Element child = p.getElement(b);
        // Runs starting at or beyond the text length, such as the one holding a Swing document's
        // trailing implied newline, are skipped.
        if (child.getStartOffset() < newLength) {
          BasicElement myElement = new BasicElement(child);
          element.add(myElement);
        }
      }
    }
  }

  /**
   * Builds text of the form {"name"=value, ...} with the trailing separator cut off; an empty set
   * gives {}.
   */
  public static String toString(AttributeSet s) {
    String t = "{";

    for (Enumeration e = s.getAttributeNames(); e.hasMoreElements();) {
      Object obj = e.nextElement();
      String name = obj.toString();
      t += "\"" + name + "\"=" + s.getAttribute(obj) + ", ";
    }
    if (t.endsWith(", "))
      t = t.substring(0, t.length() - 2);
    t += "}";
    return t;
  }

  public Paragraph() {
    this("");
  }

  /**
   * Walks the iterator run by run, applying each run's full attribute map to the range from the
   * current index up to the run limit, then jumping to that limit. For example, "ab" with bold on
   * 0-1 leads to calls for (0,1) and (1,2). Empty input leaves the element null.
   */
  public Paragraph(AttributedString s) {
    String s2 = MiscAWT.getString(s);

    setText(s2);
    AttributedCharacterIterator i = s.getIterator();

    int end = i.getEndIndex();
    while (i.getIndex() < end) {
      int endOfRun = i.getRunLimit();
      Map map = i.getAttributes();

      setAttributes(map, i.getIndex(), endOfRun);
      i.setIndex(endOfRun);

    }
  }

  public Paragraph(String s) {
    setText(s);
    element = new ParagraphElement();
  }

  public void setAttributes(Map attributes, int startOffset, int endOffset) {
    if (element == null)
      element = new ParagraphElement();
    element.setAttributes(attributes, startOffset, endOffset);
  }

  public void setAttributes(AttributeSet attributes, int startOffset,
      int endOffset) {
    if (element == null)
      element = new ParagraphElement();
    element.setAttributes(attributes, startOffset, endOffset);
  }

  /**
   * A pure translation goes through translate with its x and y offsets; any other transform goes
   * to the element.
   */
  public boolean transform(AffineTransform t) {
    if (t.getType() == AffineTransform.TYPE_TRANSLATION) {
      return translate(t.getTranslateX(), t.getTranslateY());
    } else {
      if (element == null)
        element = new ParagraphElement();
      return element.transform(t);
    }
  }

  public boolean translate(double dx, double dy) {
    if (element == null)
      element = new ParagraphElement();
    return element.translate(dx, dy);
  }

  public void prepForSVG(Rectangle2D r) {
    if (element == null)
      element = new ParagraphElement();
    element.prepForSVG(r);
  }

  public void restoreFromSVG() {
    if (element == null)
      element = new ParagraphElement();
    element.restoreFromSVG();
  }

  /**
   * Plain text goes in with empty attributes first, so the element can style offsets that already
   * exist. An insertion failure is printed, and the element is still applied.
   */
  public DefaultStyledDocument createDocument(boolean removeFloats) {
    if (element == null)
      element = new ParagraphElement();
    DefaultStyledDocument d = new DefaultStyledDocument();
    try {
      d.insertString(0, string, new SimpleAttributeSet());

    } catch (Exception e) {
      e.printStackTrace();
    }

    element.createDocument(d, removeFloats);
    return d;
  }

  public synchronized AttributeSet getAttributes(int index) {
    if (element == null)
      element = new ParagraphElement();
    return element.getAttributes(index);

  }

  public int getAttributeCount() {
    if (element == null)
      element = new ParagraphElement();
    return element.getElementCount();

  }

  public Element getElement() {
    if (element == null)
      element = new ParagraphElement();
    return element;
  }

  /**
   * Only the last two runs are adjusted. The second-to-last run's end is pushed to at least the
   * new length, and the last run's start to at least the same. For example, growing from 5 to 8
   * characters turns a run ending at 5 into one ending at 8.
   */
  public synchronized void setText(String s) {
    s = filterIllegalCharacters(s);
    string = s;

    if (element != null && element.getChildCount() >= 2) {
      BasicElement e2 = (BasicElement) element.getChildAt(element
          .getChildCount() - 1);
      BasicElement e1 = (BasicElement) element.getChildAt(element
          .getChildCount() - 2);
      e1.setEndOffset(Math.max(e1.getEndOffset(), s.length()));
      e2.setStartOffset(Math.max(e2.getStartOffset(), s.length()));

    }

  }

  /**
   * Compares text and then element ranges up to the text length. As a side effect, this may create
   * empty elements on either paragraph.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof Paragraph))
      return false;
    if (obj == this)
      return true;

    Paragraph p = (Paragraph) obj;

    if (element == null)
      element = new ParagraphElement();
    if (p.element == null)
      p.element = new ParagraphElement();

    if (!string.equals(p.string))
      return false;
    if (!element.equals(p.element, getLength()))
      return false;
    return true;
  }

  /**
   * The immutable string is shared, and the element is rebuilt from p's through ParagraphElement's
   * own constructor. An empty element may be created on p itself.
   */
  public Paragraph(Paragraph p) {
    this.string = p.string;
    if (p.element == null)
      p.element = new ParagraphElement();
    element = new ParagraphElement(p.element);
  }

  public Paragraph(Paragraph p1, Paragraph p2) {
    this(p1);
    append(p2);
  }

  /**
   * The index must lie from 0 to the text length inclusive. The string is spliced first, then the
   * element receives p's runs at index, with p's text length as the span to make room for.
   */
  public void insert(Paragraph p, int index) {
    if (index < 0)
      throw new IllegalArgumentException(
          "The index should not be less than zero.  (" + index + "<0)");
    if (index > string.length())
      throw new IllegalArgumentException(
          "The index should not be greater than the length of the text.  ("
              + index + ">" + string.length() + ")");

    string = string.substring(0, index) + p.string + string.substring(index);

    if (element == null)
      element = new ParagraphElement();
    if (p.element == null)
      p.element = new ParagraphElement();
    element.insert(p.element, index, p.string.length());
  }

  /**
   * Every run is visited even after one reports a change; the result is true if any run did.
   */
  public boolean scaleText(double scaleFactor, double minFontSize,
      double maxFontSize) {
    boolean returnValue = false;
    if (element == null)
      return returnValue;
    for (int a = 0; a < element.getChildCount(); a++) {
      BasicElement e2 = (BasicElement) element.getChildAt(a);
      if (e2.scaleText(scaleFactor, minFontSize, maxFontSize))
        returnValue = true;
    }
    return returnValue;

  }

  public void append(Paragraph p) {
    if (element == null)
      element = new ParagraphElement();
    if (p.element == null)
      p.element = new ParagraphElement();
    // The element insert uses the old text length as its offset, so it must run before the string
    // is extended.
    element.insert(p.element, string.length(), p.string.length());

    string += p.string;
  }

  /**
   * Indices follow String.substring, so out-of-range values throw before any element is built; the
   * new element covers index1 to index2 of p's.
   */
  public Paragraph(Paragraph p, int index1, int index2) {
    this.string = p.string.substring(index1, index2);
    if (p.element == null)
      p.element = new ParagraphElement();
    element = new ParagraphElement(p.element, index1, index2);
  }

  public Object clone() {
    return new Paragraph(this);
  }

  public synchronized int getLength() {
    return string.length();
  }

  public synchronized void setAttributes(int startOffset, int endOffset,
      Paint background, Paint foreground, String fontFamily, float fontSize,
      Boolean bold, Boolean italic, Boolean subscript, Boolean superscript,
      Boolean strikeThrough, Boolean underline, AffineTransform transform,
      Hyperlink link, Object misspelling) {
    if (element == null)
      element = new ParagraphElement();
    element.setAttributes(startOffset, endOffset, background, foreground,
        fontFamily, fontSize, bold, italic, subscript, superscript,
        strikeThrough, underline, transform, link, misspelling);
  }

  public synchronized void setAttributes(int startOffset, int endOffset,
      AttributeSet set) {
    if (element == null)
      element = new ParagraphElement();
    element.setAttributes(set, startOffset, endOffset);

  }

  public synchronized boolean addAttribute(Object name, Object value,
      int startOffset, int endOffset) {

    if (element == null)
      element = new ParagraphElement();
    return element.addAttribute(name, value, startOffset, endOffset);

  }

  public synchronized void insert(int index, String s) {
    if (element == null)
      element = new ParagraphElement();
    // Filtering comes first so that expand receives the length of the text actually inserted.
    s = filterIllegalCharacters(s);
    string = string.substring(0, index) + s
        + string.substring(index, string.length());
    element.expand(index, s.length());

  }

  public synchronized void insert(int index, char c) {
    if (element == null)
      element = new ParagraphElement();
    // The whole string is filtered after the splice. Unlike the String version, this one also
    // calls installDefaults on the element afterwards.
    string = string.substring(0, index) + c
        + string.substring(index, string.length());
    string = filterIllegalCharacters(string);
    element.expand(index, 1);
    element.installDefaults();
  }

  /**
   * Writes the paragraph as RTF to a fixed file at the filesystem root, built through
   * createDocument(false). Any failure is printed and not thrown.
   */
  public void save(boolean RTFFormat) {
    if (RTFKit == null)
      RTFKit = MiscAWT.getRTFEditorKit();
    if (HTMLKit == null)
      HTMLKit = MiscAWT.getHTMLEditorKit();
    try {
      File file;
      file = new File("/untitled.rtf");
      file.createNewFile();
      RTFKit.write(new FileOutputStream(file), createDocument(false), 0,
          string.length());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * End is clamped to the text length; start is not checked, so a bad start throws from substring.
   */
  public synchronized void delete(int start, int end) {
    if (element == null)
      element = new ParagraphElement();

    if (end > string.length())
      end = string.length();
    string = string.substring(0, start)
        + string.substring(end, string.length());
    element.delete(start, end);
  }

  public synchronized AttributedString createAttributedString() {
    if (element == null)
      element = new ParagraphElement();
    // This is the same as the full overload, with -1 for the selection and mouse indices and no
    // link colour.
    return element.createAttributedString(string, -1, -1, -1, null);

  }

  public synchronized AttributedString createAttributedString(
      int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
    if (element == null)
      element = new ParagraphElement();
    return element.createAttributedString(string, selectionStart,
        selectionEnd, mouseIndex, linkColorAtMouse);
  }

  public void cache() {
    if (element == null)
      element = new ParagraphElement();
    element.cache();
  }

  public Cacheable.CacheState getCacheState() {
    if (element == null)
      element = new ParagraphElement();
    return element.getCacheState();
  }

  public void uncache() {
    if (element == null)
      element = new ParagraphElement();
    element.uncache();
  }

  public boolean hasFancyFills() {
    if (element == null)
      element = new ParagraphElement();
    return element.hasFancyFills();
  }

  public void makeWebSafe() {
    if (element == null)
      element = new ParagraphElement();
    element.makeWebSafe();

  }

  public boolean isWebSafe() {
    if (element == null)
      element = new ParagraphElement();
    return element.isWebSafe();
  }

  /**
   * This does nothing when collapsing has been turned off for the paragraph.
   */
  public void collapseDataStructure() {
    if (!shouldCollapse)
      return;
    if (element == null)
      element = new ParagraphElement();
    element.collapseDataStructure();
  }

  public Hyperlink[] getLinks() {
    if (element == null)
      element = new ParagraphElement();
    return element.getLinks(getLength());
  }

  /**
   * Passed to the element by setDocument and shouldCollapseRuns; readObject resets it to true.
   */
  transient boolean shouldCollapse = true;

  public void shouldCollapseRuns(boolean b) {
    this.shouldCollapse = b;
    if (element == null)
      element = new ParagraphElement();
    element.shouldCollapseRuns(b);
  }

  public void removeAttribute(int startOffset, int endOffset,
      AttributedCharacterIterator.Attribute attribute) {
    if (element == null)
      element = new ParagraphElement();
    element.removeAttribute(startOffset, endOffset, attribute);

  }

}
