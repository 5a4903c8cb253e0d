/*
 * Keeps a text box's styled text in one Paragraph and passes edits, attribute changes, scaling,
 * transforms, link lookups and caching on to it. After each change it drops a cached
 * AttributedString, so getAttributedString rebuilds it on the next request. Editing works from two
 * selection markers: selection1 is the caret or one end of a range, selection2 is -1 for a bare
 * caret, and selection1 is -1 when there is no caret. Inline spell checking marks misspelled words
 * after selection changes and when editing ends, but leaves the word at the caret unmarked. Mouse
 * tracking stores the hovered character and a link color, and both are used when the string is
 * rebuilt.
 */
package com.t4l.awt;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.swabunga.spell.event.Word;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.text.AttributeSetSource;
import com.t4l.text.BasicElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

/**
 * Cacheable is met by handing cache, uncache and getCacheState to the paragraph. Serialization
 * goes through the private writeObject and readObject pair.
 */
public class StyledTextBox extends AlignedTextBox
  implements Serializable, Cacheable
{
	public static final long serialVersionUID = 8769184103259327112L;

	public StyledTextBox()
	{
		super();
	}
	
	
  /**
   * A Font object stored under FontFamily is returned at once. A family name counts only if a
   * FontSize is set at the same position. For example, if index 5 has a family but no size and
   * index 4 has both, the font is built from index 4.
   */
  protected Font getFont(int index)
  {
    // The walk goes back from index toward the start of the text. Index 0 is examined too, so a
    // font set only on the first character is still found.
    while (index >= 0)
    {
      AttributeSet set = getAttributes(index);
      Object o = set.getAttribute(BasicElement.FontFamily);
      if (o instanceof Font)
      {
        return (Font)o;
      }
      else if (o instanceof String)
      {
        Number n = (Number)set.getAttribute(BasicElement.FontSize);
        if (n != null)
        {
          return new Font((String)o, Font.PLAIN, n.intValue());
        }
      }
      index--;
    }
    // This is reached when no position from index down to 0 qualifies, including for empty text or
    // a negative index.
    return new Font("default", Font.PLAIN, 12);
  }

  /**
   * Holds all text and attributes. setParagraph, setAttributedString, setDocument, readObject and
   * the scaleText search all replace it with a new object, so a reference taken earlier can stop
   * matching the box.
   */
  com.t4l.text.Paragraph paragraph = new com.t4l.text.Paragraph("Add Text Here");

  /**
   * Returns the live object. Edits made on it directly do not reset cachedString.
   */
  public com.t4l.text.Paragraph getParagraph()
  {
    return paragraph;
  }

  public boolean setSelection(int selection1, int selection2)
  {
    boolean changed = super.setSelection(selection1, selection2);
    // Spelling is checked again only on a real change, so the word the caret moved into loses its
    // marks and the word it left can be marked.
    if (changed)
    {
      checkSpelling(false);
    }
    return changed;
  }

  /**
   * Gets one callback per misspelled word during a single checkSpelling pass and writes the
   * misspelling attributes into the paragraph. A fresh instance is needed for each pass because it
   * remembers the end of the previous word.
   */
  protected class STBSpellCheckListener implements SpellCheckListener
  {
    /**
     * Selection start when the pass began. A misspelled word with start <= cursorPosition <= end
     * is not marked.
     */
    int cursorPosition;
    /**
     * Set once any addAttribute call for Misspelling reports that the paragraph changed.
     */
    boolean changed = false;
    /**
     * Exclusive end of the previous misspelled word, or -1 before the first one.
     */
    int lastEnd;

    public STBSpellCheckListener(int cursorPosition)
    {
      this.cursorPosition = cursorPosition;
      lastEnd = -1;
    }

    public boolean getChanged()
    {
      return changed;
    }

    public void spellingError(SpellCheckEvent event)
    {
      String currentWord = event.getInvalidWord();
      // Used directly as a paragraph offset, because checkSpelling tokenizes the whole of
      // getText(). For example, "teh cat" gives start 0 and end 3, with end exclusive.
      int start = event.getWordContextPosition();
      int end = start + currentWord.length();


      // The gap between the previous misspelled word and this one is reset. A word ending at 3 and
      // the next starting at 8 clear the range 3..8.
      if (lastEnd != -1)
      {
        if (lastEnd != start)
        {
          /// a space or a period or other non alpha char
          if (paragraph.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS, lastEnd, start))
          {
            changed = true;
          }
        }
      }

      // With the caret at 3 and a word spanning 0..3, both tests are false and the word stays
      // unmarked while it is being typed. If there is no caret (-1), every word is marked.
      if (start > cursorPosition || cursorPosition > end)
      {
        // The suggestions are first adjusted to the invalid word's capitalization, then turned
        // into plain strings.
        String[] realSuggestions = toSuggestionArray(SpellCheck.matchCapitalization(event.getInvalidWord(), event.getSuggestions()));

        if (paragraph.addAttribute(BasicElement.Misspelling, realSuggestions, start, end))
        {
          changed = true;
        }

        // Every character of the word stores the word's bounds. These two calls do not affect
        // changed.
        paragraph.addAttribute(BasicElement.MisspellingStart, new Integer(start), start, end);
        paragraph.addAttribute(BasicElement.MisspellingEnd, new Integer(end), start, end);
      }

      // This is updated even for the skipped caret word, so the next gap still starts right after
      // it.
      lastEnd = end;
    }

    /**
     * Accepts plain strings and both Word types the library can report. Any other element leaves
     * null in its slot, so the array length always equals the list size.
     */
    protected String[] toSuggestionArray(List l)
    {
      String[] suggestions = new String[l.size()];
      int i = 0;
      for (Iterator iter = l.iterator(); iter.hasNext(); i++)
      {
        Object o = iter.next();
        if (o instanceof String)
        {
          suggestions[i] = (String)o;
        }
        else if(o instanceof Word)
        {
          suggestions[i] = ((Word)o).getText();
        }
        else if(o instanceof com.swabunga.spell.engine.Word)
        {
          suggestions[i] = ((com.swabunga.spell.engine.Word)o).getWord();
        }
        else
        {
          suggestions[i] = null;
        }
      }
      return suggestions;
    }
  }


  /**
   * Returns early unless the box and the global spell checker are both active. When the inline
   * preference is on, all Misspelling marks are erased and the text is checked again. When the
   * preference is off or no roaming preferences exist, the marks are only erased. The cache is
   * cleared only if something changed.
   */
  public void checkSpelling(boolean removeAllCheckingAttributes)
  {
    // spell checking is switched off for this box
    // ===========================
    if (!isSpellCheckActive() || isDeleteTextWhenEditingBegins())
    {
      return;
    }

    // ===========================
    if (!SpellCheck.isActive() || !isSpellCheckEnabled())
    {
      return;
    }

    // check to see if inline spell checking is enabled in preferences;
    // ===========================
    if(PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("com.t4l.visual.spell.inline.active", SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED))
    {
      // this will try to erase existing misspelling attributes
      // and return true if anything changed
      boolean changed = paragraph.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS,
                       0, getTextLength());
        // Don't spell-check the text if it has too many characters.
        if (getTextLength() < 2000L)
        {
          // getSelection()[0] is the caret or selection start that the listener protects from
          // marking.
          STBSpellCheckListener splListener = new STBSpellCheckListener(getSelection()[0]);

          SpellChecker spellChecker = SpellCheck.getSpellChecker();

          // The listener is registered only for this one call, so it receives only events from
          // checking this box's text.
          spellChecker.addSpellCheckListener(splListener);

          // Tokenizing getText() keeps the word positions in line with paragraph offsets.
          StringWordTokenizer text = new StringWordTokenizer(getText());
          spellChecker.checkSpelling(text);

          spellChecker.removeSpellCheckListener(splListener);

          // the word under the cursor is not marked, so its color
          // doesn't change while it is being edited
          // ===========================
          changed = changed || splListener.getChanged();
        }

        // if the paragraph was changed then clear the cache
        // due to changes in color because of misspellings
        // ===========================
        if ( changed )
        {
          // Misspelling attributes change how the attributed string is built, so it must be
          // rebuilt.
          clearCache();
        }
      }
    else
    {
      // remove all the spell checking atts if needed
            if(paragraph.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS,
                               0, getTextLength()))
      {
        clearCache();
      }
    }
  }



  public synchronized boolean isAttributeDefined(int index1, int index2, Object key, boolean alllevels)
  {
    return paragraph.isAttributeDefined(index1, index2, key, alllevels);
  }

  /**
   * Scales the fonts in this text by the given ratio, keeping them between min and max.
   */
  public EnumSet<com.t4l.text.Paragraph.ScaleResponse> scaleFonts(float ratio, float min, float max)
  {
    // The cache is cleared whatever response the paragraph gives.
    EnumSet<com.t4l.text.Paragraph.ScaleResponse> returnValue= paragraph.scaleFonts(ratio, min, max);
    clearCache();
    return returnValue;
  }

  public void replaceLinks(Hashtable t)
  {
    paragraph.replaceLinks(t);
  }

  /**
   * @serialData Writes the bounds, insets, alignments and justifications, the delete-text flag,
   * the paragraph, the insets again, the selection, the editing state, the spell check flag
   * and the writing lines flag.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Wrapped because the bounds are written as an object. readObject casts back to
    // SerializableRectangle2D.
    out.writeObject(new SerializableRectangle2D(getBounds()));
    out.writeObject(getInsets());
    out.writeFloat(getHorizontalAlignment());
    out.writeFloat(getVerticalAlignment());
    out.writeFloat(getHorizontalJustification());
    out.writeFloat(getVerticalJustification());
    out.writeBoolean(isDeleteTextWhenEditingBegins());
    out.writeObject(paragraph);
    out.writeObject(getInsets());
    out.writeInt(getSelectionStart());
    out.writeInt(getSelectionEnd());
    out.writeBoolean(isEditing());
    out.writeBoolean(shouldDoSpellCheck);
    out.writeBoolean(showWritingLines);
  }

  /**
   * Field initializers of this class do not run during deserialization. Fields not restored here,
   * such as shouldCollapse, mouseIndex and cachedString, start at their Java defaults.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    setBounds((SerializableRectangle2D)in.readObject());
    setInsets((Insets)in.readObject());
    setHorizontalAlignment(in.readFloat());
    setVerticalAlignment(in.readFloat());
    setHorizontalJustification(in.readFloat());
    setVerticalJustification(in.readFloat());
    setDeleteTextWhenEditingBegins(in.readBoolean());

    paragraph = (com.t4l.text.Paragraph) in.readObject();
    // Not part of the stream, so it is always restored as enabled.
    spellEnabled = true;

    setInsets((Insets)in.readObject());
    // Java evaluates arguments left to right, so start is read before end, matching writeObject.
    // At this point shouldDoSpellCheck is not yet restored and still holds its default false, so
    // the spell check this could trigger returns early.
    setSelection(in.readInt(), in.readInt());
    setEditing(in.readBoolean());
    // A false value also strips any Misspelling attributes that came in with the paragraph.
    shouldRunSpellcheck(in.readBoolean());

    setShowingWritingLines(in.readBoolean());
  }

  /**
   * Returns null when the point hits no layout. Otherwise it returns the Hyperlink attribute of
   * the character hit, whose row-relative index is shifted by the row's starting offset.
   */
  public Hyperlink getLink(Point2D location)
  {
    LayoutHitInfo hit = getLayoutHit(location);
    if (hit == null)
    {
      return null;
    }
    int index = Math.min(hit.hit.getCharIndex(), hit.hit.getOtherHit().getCharIndex());
    // A leading hit on a row's first character has char index 0, and its other hit is the trailing
    // edge of -1. The minimum is then -1, so it is moved to 0.
    if (index == -1 && (hit.hit.getCharIndex() == 0 || hit.hit.getOtherHit().getCharIndex() == 0))
    {
      index = 0;
    }
    AttributeSet atts = paragraph.getAttributes(index + hit.indexAtStartOfRow );
    return (Hyperlink) atts.getAttribute(BasicElement.Hyperlink);
  }

  /**
   * Character index under the pointer, or -1 if there is none. createAttributedString uses it
   * together with mouseLinkColor.
   */
  int mouseIndex = -1;
  Color mouseLinkColor;
  /**
   * Remember the previous mouse state, so a press or rollover that repeats does not force a
   * repaint.
   */
  boolean wasPressed = false;
  boolean wasRolled = false;

  /**
   * Updates the hyperlink under the mouse; returns true if the text needs repainting.
   */
  public boolean setMouse(Point2D location, int mode, boolean isUnderlining)
  {
    int oldMouseIndex = mouseIndex;

    boolean hasChanged = false;

    if (mode == MouseEvent.MOUSE_PRESSED)
    {
      mode = 0;
      if (!wasPressed)
      {
        hasChanged = true;
        wasRolled = false;
      }

      wasPressed = true;
    }
    else if(mode == MouseEvent.MOUSE_DRAGGED)
    {
      return false;
    }
    else if(mode == MouseEvent.MOUSE_EXITED)
    {
      mode = 1;
      wasPressed = false;
      wasRolled = false;
      hasChanged = true;
    }
    else
    {
      mode = 2;
      if (wasPressed || !wasRolled)
      {
        hasChanged = true;
      }

      wasPressed = false;
      wasRolled = true;
    }

    // A null location counts as no hit.
    LayoutHitInfo hit = location != null ? getLayoutHit(location) : null;
    if (hit == null)
    {
      mouseIndex = -1;
    }
    else
    {
      mouseIndex = hit.index;
    }

    // The same character with no state change needs nothing more.
    if (mouseIndex == oldMouseIndex && !hasChanged)
    {
      return false;
    }

    BasicElement newe = paragraph.getBasicElementAt(mouseIndex);
    BasicElement olde = paragraph.getBasicElementAt(oldMouseIndex);

    boolean hasNewLink = false;
    if (newe != null)
    {
      hasNewLink = newe.getAttribute(BasicElement.Hyperlink) != null;
    }
    boolean hasOldLink = false;
    if (olde != null)
    {
      hasOldLink = olde.getAttribute(BasicElement.Hyperlink) != null;
    }

    // A link stored as an empty string counts as no link.
    if (hasNewLink && newe.getAttribute(BasicElement.Hyperlink) instanceof String)
    {
      hasNewLink = !((String)newe.getAttribute(BasicElement.Hyperlink)).equals("");
    }
    if (hasOldLink && olde.getAttribute(BasicElement.Hyperlink) instanceof String)
    {
      hasOldLink = !((String)olde.getAttribute(BasicElement.Hyperlink)).equals("");
    }

    if (olde != null && hasOldLink)
    {
      if (!hasNewLink)
      {
        hasChanged = true;
      }
      else if (newe.getStartOffset() != olde.getStartOffset()
          || newe.getEndOffset() != olde.getEndOffset())
      {
        hasChanged = true;
      }
    }
    else if (hasNewLink)
    {
      hasChanged = true;
    }

    if (hasChanged)
    {
      // Clearing the cache makes the next getAttributedString use the new mouseIndex and color.
      clearCache();

      mouseLinkColor = null;
      if (hasNewLink)
      {
        Hyperlink link = (Hyperlink) newe.getAttribute(BasicElement.Hyperlink);
        if (link != null && link.getColor() != null)
        {
          mouseLinkColor = link.getColor();
        }
        else
        {
          // Blue is used when the link carries no color of its own.
          mouseLinkColor = Color.blue;
        }
        if (isUnderlining)
        {
          mouseLinkColor = HTMLUtils.autoColorLink(mouseLinkColor, mode);
        }
      }

      return true;
    }
    return false;
  }

  public synchronized String getText()
  {
    return paragraph.getText();
  }

  public synchronized void setAttributedString(AttributedString s)
  {
    // While locked is set, this and the other guarded edits do nothing.
    if(locked)
      return;

    paragraph = new com.t4l.text.Paragraph(s);
    clearCache();
  }

  /**
   * A null document throws. Text beyond 20000 characters is removed from the caller's document
   * itself. If that removal fails, the stack trace is printed and the full document is used.
   */
  public synchronized void setDocument(Document doc)
  {
    if(doc == null)
      throw new NullPointerException("No document was provided.");

    if(doc.getLength() > 20000)
    {
      try
      {
        doc.remove(20000, doc.getLength()-20000);
      }
      catch(BadLocationException e)
      {
        e.printStackTrace();
      }
    }
    // The current shouldCollapse choice is applied to the new paragraph.
    paragraph = new com.t4l.text.Paragraph(doc, shouldCollapse);
    clearCache();
  }

  public synchronized void setText(String s)
  {
    if(locked)
      return;

    paragraph.setText(s);
    clearCache();
  }


  public synchronized DefaultStyledDocument createDocument(boolean usePlugins)
  {
    return paragraph.createDocument(usePlugins);
  }



  /**
   * Besides the superclass state, only the paragraphs are compared, so mouse and cache state do
   * not matter.
   */
  public boolean equals(Object object)
  {
    if (!(object instanceof StyledTextBox))
    {
      return false;
    }
    else if (object == this)
    {
      return true;
    }

    if (!super.equals(object))
    {
      return false;
    }

    StyledTextBox b = (StyledTextBox) object;

    if (!paragraph.equals(b.paragraph))
    {
      return false;
    }

    return true;
  }

  /**
   * Copy constructor.
   */
  public StyledTextBox(StyledTextBox b)
  {
    assign(b);
  }

  /**
   * The paragraph is copied before setEditing and setSelection, because both read the text and its
   * attributes. setEditing reads the last character's attributes, and setSelection may run a spell
   * check.
   */
  public void assign(StyledTextBox b)
  {
    setSpellCheckEnabled(b.isSpellCheckEnabled());
    setHorizontalAlignment(b.getHorizontalAlignment());
    setHorizontalJustification(b.getHorizontalJustification());
    setVerticalAlignment(b.getVerticalAlignment());
    setVerticalJustification(b.getVerticalJustification());
    setParagraph(new com.t4l.text.Paragraph(b.paragraph));

    setBounds(b.getBounds());
    setInsets(b.getInsets());
    setEditing(b.isEditing());
    setSelection(b.getSelectionStart(), b.getSelectionEnd());

    deleteTextWhenEditingBegins = b.deleteTextWhenEditingBegins;
  }

  public void setParagraph(com.t4l.text.Paragraph p)
  {
    paragraph = p;
    clearCache();
  }

  /**
   * Built through the copy constructor, so the copy's paragraph is a new object.
   */
  public Object clone()
  {
    return new StyledTextBox(this);
  }

  /**
   * Passing mouseIndex and mouseLinkColor lets the hovered link show its hover color. If building
   * fails, the text is printed to standard error in quotes and the exception is rethrown.
   */
  public synchronized AttributedString createAttributedString()
  {
    try
    {
      AttributedString s;

         s = paragraph.createAttributedString(0, getTextLength(), mouseIndex, mouseLinkColor);
      return s;
    }
    catch (RuntimeException e)
    {
      System.err.println("\"" + getText() + "\"");
      throw e;
    }
  }

  protected synchronized void clearCache()
  {
    // The local cache is dropped before the superclass clears its own.
    cachedString = null;
    super.clearCache();
  }

  /**
   * Built lazily and reset to null by clearCache.
   */
  protected AttributedString cachedString = null;

  /**
   * The same instance is returned to every caller until the next clearCache.
   */
  public synchronized AttributedString getAttributedString()
  {
    if (cachedString == null)
    {
      cachedString = createAttributedString();
    }

    return cachedString;
  }

  public synchronized int getTextLength()
  {
    return paragraph.getLength();
  }

  public synchronized void setAttributes(int i1, int i2,
      Paint background, Paint foreground, String fontFamily, float fontSize, Boolean bold, Boolean italic,
      Boolean subscript, Boolean superscript, Boolean strikethrough, Boolean underline,
      AffineTransform scale, Hyperlink link, Object misspellings)
  {
    if(locked)
      return;

    paragraph.setAttributes(i1, i2, background, foreground, fontFamily, fontSize, bold, italic, subscript, superscript, strikethrough, underline, scale, link, misspellings);
    clearCache();
  }

  public synchronized void setAttributes(int i1, int i2, AttributeSet set)
  {
    if(locked)
      return;

    paragraph.setAttributes(i1, i2, set);
    clearCache();
  }

  public String toString()
  {
    return "StyledTextBox[paragraph=" + paragraph + "]";
  }


  /*
   * Gets the attributes at the caret or at the start of the selection.
   */
  public synchronized AttributeSet getAttributes()
  {
    if (selection1 == -1)
    {
      return getAttributes(0);
    }
    else if (selection2 == -1)
    {
      if (selection1 == 0)
      {
        return getAttributes(0);
      }
      return getAttributes(selection1 - 1);
    }
    else
    {
      if (selection1 == getTextLength() && selection1 > 0)
      {
        return getAttributes(selection1 - 1);
      }
      return getAttributes(selection1);
    }
  }

  public boolean setEditing(boolean editing)
  {
    // The copy is made before super.setEditing, so it keeps the style of the last character
    // through any text change that call makes. Math.max gives index 0 for empty text.
    AttributeSet set = new SimpleAttributeSet(getAttributes(Math.max(0, getTextLength() - 1)));

    if(set.isDefined(BasicElement.FontSize))
       defaultCursorSize = ((Number)set.getAttribute(BasicElement.FontSize)).floatValue();

    int oldLength = getTextLength();
    boolean returnValue = super.setEditing(editing);

    // Check to see if the length of the paragraph had to be adjusted.
    // In other words, if the text length was 0 and there is now text, check and see if the
    // font attributes were reset...if so, reset them to the original set (in 'set').
    if (getTextLength() != oldLength)
    {
      setAttributes(0, 0, set);
    }

    // The spell check runs only when editing was turned off and the superclass reported a change.
    if(returnValue && !editing)
      checkSpelling(true);

    return returnValue;
  }

  public synchronized AttributeSet getAttributes(int i)
  {
    return paragraph.getAttributes(i);
  }

  /**
   * Transform the text.
   */
  public void transform(AffineTransform at)
  {
    // An identity transform is skipped. Otherwise the cache is cleared only if the paragraph
    // reports a change.
    if (at.isIdentity())
    {
      return;
    }

    if (paragraph.transform(at))
    {
      clearCache();
    }
  }

  public void translate(double x, double y)
  {
    transform(AffineTransform.getTranslateInstance(x, y));
  }

  public void prepForSVG(Rectangle2D visualBounds)
  {
    // The cache is cleared after both prepForSVG and restoreFromSVG, so the string is rebuilt from
    // the paragraph's new state.
    paragraph.prepForSVG(visualBounds);
    clearCache();
  }

  public void restoreFromSVG()
  {
    paragraph.restoreFromSVG();
    clearCache();
  }

  /**
   * Adds an Attribute to the paragraph.
   */
  public synchronized void addAttribute(Object name, Object value, int first, int last)
  {
    paragraph.addAttribute(name, value, first, last);
    clearCache();
  }

  /**
   * Inserts the AttributedString s into the paragraph at the current locations of the
   * selection markers.
   */
  public synchronized void insert(AttributedString s)
  {
    AttributedCharacterIterator iter = s.getIterator();
    for (char c = iter.first(); c != AttributedCharacterIterator.DONE; c = iter.next())
    {
      insert(c);
      // get rid of the underline because of the text changing
      addAttribute(BasicElement.Underline, Boolean.FALSE, selection1 - 1, selection1);
      Map map = iter.getAttributes();

      // copy over the attributes
      Set set = map.keySet();
      Iterator i = set.iterator();
      while (i.hasNext())
      {
        Object key = i.next();
        addAttribute(key, map.get(key), selection1 - 1, selection1);
      }
    }
    clearCache();
  }

  /**
   * Scale the text by a given ratio.
   */
  public void scaleText(double ratio, double minFontSize, double maxFontSize)
  {
    paragraph.scaleText(ratio, minFontSize, maxFontSize);
    clearCache();
  }

  /**
   * Scales the text to fit the dimensions received.
   * @param minHeight The minimum font size.
   * @param maxHeight The maximum font size.
   */
  public synchronized void scaleText(Rectangle2D goal, double minHeight, double maxHeight)
  {
    FontRenderContext frc = getFontRenderContext();

    float width = (float)goal.getWidth();
    float goalHeight = (float)goal.getHeight();
    float height = getHeight(frc, width);
    double min, max;

    if (height < goal.getHeight())
    {
      min = 1;
      max = maxHeight;
    }
    else if(height > goal.getHeight())
    {
      min = minHeight/maxHeight;
      max = 1;
    }
    else
    {
      return;
    }

    // Each try starts from this backup, so the ratios do not compound.
    com.t4l.text.Paragraph backup = (com.t4l.text.Paragraph)paragraph.clone();

    int numTries = 0;
    for (;;)
    {
      // After 20 tries, the lower bound min is applied as a last result.
      if ( ++numTries > 20 )
      {
        paragraph = (com.t4l.text.Paragraph)backup.clone();
        paragraph.scaleText( min, minHeight, maxHeight );
        clearCache();
        return;
      }

      double ratio = (min+max)/2.0;
      paragraph = (com.t4l.text.Paragraph)backup.clone();
      boolean changed = paragraph.scaleText(ratio, minHeight, maxHeight);
      // If the paragraph reports that scaling changed nothing, the search stops and keeps that
      // unchanged copy.
      if (!changed)
      {
        return;
      }
      clearCache();

      height = getHeight(frc, width);

      // With a goal of 100, only heights strictly between 97 and 100 are accepted.
      if (height > goalHeight-3 && height < goalHeight)
      {
        return;
      }

      if (height > goalHeight)
      {
        max = ratio;
      }
      else if(height < goalHeight)
      {
        min = ratio;
      }
    }

  }

  /**
   * Inserts the Paragraph p into the paragraph at the current location of the
   * selection markers.
   */
  public synchronized void insert(com.t4l.text.Paragraph p)
  {
    if (selection1 == -1)
    {
      setSelection(getTextLength(), -1);
    }
    else if (selection2 != -1)
    {
      // get rid of the current selection before adding the paragraph p
      delete(Math.min(selection1, selection2), Math.max(selection1, selection2));
      selection1 = Math.min(selection1, selection2);
      selection2 = -2;
    }
    paragraph.insert(p, selection1);
    setSelection(selection1 + p.getLength(), -1);
    clearCache();
  }

  /**
   * Inserts the String s into the paragraph at the current location of the
   * selection markers.
   */
  public synchronized void insert(String s)
  {
    // Each insert(char) moves the caret forward one place, so the characters land in order.
    for (int i = 0; i < s.length(); i++)
    {
      insert(s.charAt(i));
    }
  }

  public synchronized void append(com.t4l.text.Paragraph p)
  {
    paragraph.append(p);
    clearCache();
  }

  public synchronized void append(String s)
  {
    append(new com.t4l.text.Paragraph(s));
  }

  public synchronized void appendContents(StyledTextBox b)
  {
    // A clone is appended rather than b's own paragraph object.
    append((com.t4l.text.Paragraph)b.paragraph.clone());
    clearCache();
  }

  /**
   * Inserts character c into the paragraph at the current location of the
   * selection markers.
   */
  public synchronized void insert(char c)
  {
    if(locked)
      return;

    if(selection1 != -1)
    {
      if (selection2 == -1)
      {
        insert(selection1, c);
        setSelection(selection1 + 1, -1);
      }
      else
      {
        delete();
        insert(selection1, c);
        setSelection(selection1 + 1, -1);
      }
    }
    else
    {
      setSelection(getTextLength(), -1);
      insert(c);
    }
  }

  /**
   * Deletes the selected text, or the character before the caret.
   */
  public synchronized boolean delete()
  {
    if(locked)
      return false;

    if(selection1 == -1)
    {
      setSelection(getTextLength(), -1);
      return delete();
    }

    if (selection2 == -1)
    {
      if (selection1 > 0)
      {
        delete(selection1 - 1, selection1);
        setSelection(selection1 - 1, -1);
        return true;
      }
      return false;
    }
    else
    {
      delete(Math.min(selection1, selection2), Math.max(selection1, selection2));
      // After a range is deleted, the caret is set at the lower end of the range.
      setSelection(Math.min(selection1, selection2), -1);
      return true;
    }
  }

  /**
   * Inserts the String s into the paragraph before position index.
   */
  public synchronized void insert(int index, String s)
  {
    if(locked)
      return;

    paragraph.insert(index, s);
    clearCache();
  }

  /**
   * Inserts character c into the paragraph before position index.
   */
  public synchronized void insert(int index, char c)
  {
    if(locked)
      return;

    paragraph.insert(index, c);
    clearCache();
  }

  /**
   * Deletes the range start to end from the paragraph.
   */
  public synchronized void delete(int start, int end)
  {
    if(locked)
      return;

    paragraph.delete(start, end);
    clearCache();
  }

  /**
   * The Cacheable methods act on the paragraph only and leave cachedString alone.
   */
  public void cache()
  {
    paragraph.cache();
  }

  public Cacheable.CacheState getCacheState()
  {
    return paragraph.getCacheState();
  }

  public void uncache()
  {
    paragraph.uncache();
  }

  public boolean hasFancyFills()
  {
    return paragraph.hasFancyFills();
  }

  public void makeWebSafe()
  {
    paragraph.makeWebSafe();
    clearCache();
  }

  public boolean isWebSafe()
  {
    return paragraph.isWebSafe();
  }

  public Hyperlink[] getLinks()
  {
    return paragraph.getLinks();
  }

  /**
   * Transient. It is used for paragraphs created by setDocument and for shouldCollapseRuns.
   */
  transient boolean shouldCollapse = true;
  public void shouldCollapseRuns(boolean val)
  {
    shouldCollapse = val;
    paragraph.shouldCollapseRuns(shouldCollapse);
    // Runs are collapsed only when collapsing is turned on. Turning it off does not expand them.
    if(shouldCollapse)
    {
      paragraph.collapseDataStructure();
    }
  }

  boolean spellEnabled = true;
  /**
   * Transient, but writeObject writes it and readObject restores it by hand.
   */
  transient boolean shouldDoSpellCheck = true;
  public void shouldRunSpellcheck(boolean spellCheck)
  {
    shouldDoSpellCheck = spellCheck;

    // Turning inline checking off removes every existing Misspelling mark at once.
    if(!shouldDoSpellCheck)
      paragraph.removeAttribute(0, paragraph.getLength(), BasicElement.Misspelling);
  }


  /**
   * Returns true if spell checking is requested for this box, allowed inline and enabled.
   */
  protected boolean isSpellCheckActive()
  {
  	// All three conditions must hold. checkSpelling still tests the global and preference switches
  	// as well.
  	return shouldDoSpellCheck && SpellCheck.INLINE_SPELLCHECK_ALLOWED && spellEnabled;
  }

  public boolean isSpellCheckEnabled()
  {
    return spellEnabled;
  }

  /**
   *
   * @see #checkSpelling
   */
  public void setSpellCheckEnabled(boolean enabled)
  {
    // Only stores the flag. Marks are added or removed on the next checkSpelling pass.
    spellEnabled = enabled;
  }

  /**
   * Returns the paragraph itself, not a copy.
   */
  public AttributeSetSource getAttributeSetSource()
  {
    return paragraph;
  }
}
