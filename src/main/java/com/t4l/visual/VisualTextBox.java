/*
 * Wraps a StyledTextBox so that styled, editable text can live in the visual document tree. The
 * node's value map holds the saved rectangle, insets, alignments, background and usage flags,
 * while the wrapped text box holds the text, attributes, selection and layout bounds; setValue
 * keeps the rectangle in step between the two. Formatting setters apply to the selection, or to
 * all text when nothing is selected, and then mark the node dirty. Saving puts the styled document
 * into the value map only while the superclass writes its keys, then appends TextRun elements for
 * attributes stripped from that document. Both loading constructors replay those runs and then
 * repair length, usage state, vertical alignment and height.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CanTransform;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.Fillable;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextBox;
import com.t4l.editor.TextBoxEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.text.TextBounds;
import com.t4l.visual.text.TextRules;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

/**
 * The VisualTextBox is the object used to store a blob of text with associated visual
 * properties.
 * 
 * The "alignment" value stores the text alignment as "left", "center", "right" or
 * "justified".
 */
public class VisualTextBox extends VisualMember implements Fillable, BackgroundFillable, HasAttributedString, HasText, HasMultipleFills,
                                                           Serializable, HasSelectionState, CanTransform {

  // This is used to identify the text box with the student name.  It does
  // not refer to the text contained, it is just an identifier for the text box.
  public static final String STUDENT_NAME_KEY = "student name";
  
  // The maximum number of characters allowed per VisualTextBox.
  public static final int CHARACTER_LIMIT = 20000;

  public static final long serialVersionUID = 4677602179754315132L;
  
  // the default width and height of a new text box
  public static final int DEFAULT_DIMENSION = 200;
  
  // the default inset for text boxes that haven't been customized
  private static final int DEFAULT_INSET = PreferenceManager.roaming == null ? 
                                             5 :
                                             PreferenceManager.roaming.getInt("text.inset", 5);
  /**
   * The inset on all four sides comes from the roaming preference "text.inset" when preferences
   * exist, and is 5 otherwise. The same Insets instance is handed to every box that falls back to
   * the default.
   */
  public static final Insets DEFAULT_INSETS = new Insets(DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET, DEFAULT_INSET);

  // When true, proofTransform passes any transform through unchanged.
  public static boolean ALLOWS_ALL_TRANSFORMS = true;
  
  // Returns the first value not taken by SwingConstants.TOP, BOTTOM or CENTER
  private static final int getVerticalAlignmentValue() {
    int i;
    // The loop starts at 0 and steps past any value equal to one of the three constants.
    // SwingConstants.CENTER is 0, TOP is 1 and BOTTOM is 3, so the loop skips 0 and 1 and stops at
    // 2.
    for (i=0; i == SwingConstants.TOP || i == SwingConstants.BOTTOM || i == SwingConstants.CENTER; i ++) {
    }
    return i;
  }
  /**
   * Derived at class load so that it can never equal TOP, BOTTOM or CENTER, which
   * getVerticalAlignment and setVerticalAlignment compare against in the same if-chains.
   */
  public static final int ALIGN_VERTICAL_JUSTIFIED = getVerticalAlignmentValue();
  
  // The key used to store the vertical alignment of this text box
  public static final String VERTICAL_ALIGNMENT_KEY = "vertical alignment";
  
  // The key used to store the insets of this text box
  public static final String INSETS_KEY = "insets";
  
  // The key used to store the rectangle of this text box
  public static final String RECTANGLE_KEY = "rectangle";

  // The key used to store the background of this text box
  public static final String BACKGROUND_KEY = "background";
  /**
   * Holds a Boolean. A missing value reads as inactive in isBackgroundFillActive, and
   * trimProperties removes the key again when it is false.
   */
  public static final String BACKGROUND_ACTIVE_KEY = "background_active";

  public void checkSpelling() {
    textBox.checkSpelling(true);
  }
  

  /**
   * Delegates to the wrapped text box. Both outputXML methods call this before building the
   * document they save.
   */
  public Hyperlink[] getLinks() {
    return textBox.getLinks();
  }


  public boolean isDeleteTextWhenEditingBegins() {
    return textBox.isDeleteTextWhenEditingBegins();
  }
  

  /**
   * The same flag is rewritten by setUnused and updateInstructionalText, so a value set here can
   * be replaced whenever the unused state changes or the placeholder is refreshed.
   */
  public void setDeleteTextWhenEditingBegins(boolean newValue) {
    textBox.setDeleteTextWhenEditingBegins(newValue);
  }
  

  /**
   * Text boxes cannot have children
   **/
  public boolean canAcceptChild(DocumentNode n) {
    return false;
  }
  

  /**
   * Text boxes do not allow children
   **/
  public boolean getAllowsChildren() {
    return false;
  }
  

  /**
   * Text boxes only scale proportionally.
   **/
  public boolean scalesProportionally() {
    return true;
  }
  

  public Serializable getSelectionState() {
    // Returns the wrapped text box's selection array, which is the form setSelectionState expects
    // to receive back.
    return getSelection();
  }
  

  public void setSelectionState(Object obj) {
    // The object must be an int[] of at least two elements, start then end; anything else fails
    // with a cast or index exception.
    final int[] selection = (int[]) obj;
    setSelection(selection[0], selection[1]);
  }
  

  public Shape getCaretShape() {
    // The text box is given this node's bounds only for the caret query, and its previous bounds
    // are put back afterwards, so asking for the caret leaves the layout bounds unchanged.
    final Rectangle2D oldBounds = textBox.getBounds();
    textBox.setBounds(getBounds());
    final Shape caretShape = textBox.getCaretShape();
    textBox.setBounds(oldBounds);
    return caretShape;
  }
  

  public void scaleText(double scaleFactor, double minFontSize, double maxFontSize) {
    textBox.scaleText(scaleFactor, minFontSize, maxFontSize);
  }

  
  /**
   * Return the hyperlink at p, or null if there is no such hyperlink 
   **/
  public Hyperlink getLink(Point2D p) {
    try {
      // Maps p from canvas coordinates into the untransformed space in which the text box keeps
      // its bounds and lays out its text.
      p = getTransform().createInverse().transform(p, null);
      final Rectangle2D r = getBounds(false, true);
      // A point outside the untransformed bounds yields null without asking the text box.
      if (!r.contains(p))
        return null;
      Hyperlink link = textBox.getLink(p);
      if (link == null)
        return null;
      // A link whose target is a Number holds a document object's ID; any other target is returned
      // as stored.
      if (!(link.getObject() instanceof Number))
        return link;
      else {
        // Need to convert Numbers into objects in this document.
        link = (Hyperlink) link.clone();
        // The link is cloned first, so resolving the ID to a document object changes the copy and
        // the link in the text keeps its numeric ID.
        link.setObject(getDocument().getObjectByID(((Number) link.getObject()).longValue()));
        return link;
      }
    }
    catch (NoninvertibleTransformException e) {
      // A singular transform cannot map points back, so the checked exception is rethrown
      // unchecked, keeping only its message.
      throw new RuntimeException(e.getMessage());
    }
  }
  

  /**
   * Passes the mouse point, converted to untransformed coordinates, to the text box.
   **/
  public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
    try {
      // Choose colors based on HYPERLINK_COLOR_STATES in VisualCanvasGroup
      VisualCanvasGroup vcg = null;
      if (getCanvas() != null)
        vcg = getCanvas().getCanvasGroup();
      // Hyperlink coloring defaults to on. When the canvas group stores a HYPERLINK_COLOR_STATES
      // value, that value is used instead and must be a Boolean.
      Object o = Boolean.TRUE;
      if (vcg != null && vcg.getValue(Links.HYPERLINK_COLOR_STATES) != null)
        o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
      final boolean colorLinks = ((Boolean) o).booleanValue();
      // A null point is passed on as null without inversion.
      if (p != null)
        p = getTransform().createInverse().transform(p, null);
      return textBox.setMouse(p, id, colorLinks);
    }
    catch (NoninvertibleTransformException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  

  public int getLinkType(Point2D p) {
    // Uses the same hit test as getLink(Point2D), and expects p to lie over a link, because the
    // result is used directly.
    Hyperlink link = getLink(p);
    return link.getType();
  }
  

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Custom serialization writes the wrapped text box first and the superclass data after it.
    // readObject reads them back in the same order.
    out.writeObject(textBox);
    super.writeObjectData(out);
  }
  

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Field initializers of a Serializable class do not run during deserialization, so drawCursor
    // and fill are reset here by hand before the text box is read.
    drawCursor = true;
    fill = Color.black;
    textBox = (StyledTextBox) in.readObject();
    super.readObjectData(in);
  }

  
  public boolean isBackgroundFillActive() {
    // A missing value counts as inactive.
    Boolean active = (Boolean) getValue(VisualTextBox.BACKGROUND_ACTIVE_KEY);
    if (active == null)
      return false;
    return active.booleanValue();
  }
  

  public void setBackgroundFillActive(boolean active) {
    setValue(VisualTextBox.BACKGROUND_ACTIVE_KEY, new Boolean(active));
  }
  
  /**
   * Passed to textBox.draw only when painting with controls included.
   */
  public boolean drawCursor = true;
  /**
   * The cached text paint. setFill writes it; getFill refreshes it from the attributes at the
   * selection whenever there is text, and returns it as it is for empty text.
   */
  Paint fill = Color.black;
  /**
   * Holds the text, attributes, selection, layout bounds and editing state. Nearly every method
   * delegates to it, and assign replaces it with a clone of another box's.
   */
  protected StyledTextBox textBox = new StyledTextBox();
  /**
   * Static and shared by all instances, and nothing here removes entries. It holds one key per
   * resource manager, built from the class name plus ID, so the explanatory comment about runs is
   * written only once per manager.
   */
  private static Vector explainedRunsYetList = new Vector();

  // The key for storing an Integer indicating the length of the text when it was last
  // saved.
  public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";

  // The key for storing whether this visual text box has been used
  private static final String IS_TEXT_BOX_USED = "text.box.used";

  // The key for determining whether this visual text box should be showing writing lines
  public static final String SHOW_WRITING_LINES_KEY = "show lines";

  
  public DefaultStyledDocument createDocument(boolean removeFloats) {
    return textBox.createDocument(removeFloats);
  }


  public void setAttributedString(AttributedString s) {
    textBox.setAttributedString(s);    
  }
  
    
  public String getText() {
    return textBox.getText();
  }
  
  public void setText(String text) {
    textBox.setText(text);
  }

  
  /**
   * Returns the word of letters at the given point, with its attributes.
   * If location is given, the start and end indices of the word are stored in it.
   **/
  public AttributedString getTextAtPoint(Point2D p, int location[]) {

    AttributedString attributed = getAttributedString();
    TextHitInfo hit = null;
    
    if (p != null)
      hit = getTextHitInfo(p);

    if (hit == null)
      return null;

    // The character index of the hit is widened to the run of letters around it.
    int index = hit.getCharIndex();
    getText();
    int startingIndex = getStartingIndex(index);
    int endingIndex = getEndingIndex(index);

    // A hit on a non-letter makes start pass end. In "ab c" with index 2 (the space),
    // getStartingIndex returns 3 and getEndingIndex returns 1, so null is returned.
    if (startingIndex > endingIndex)
      return null;
    
    // The AttributedString end argument is exclusive, hence endingIndex + 1.
    AttributedString wordAtPoint = new AttributedString(
      attributed.getIterator(),
      startingIndex,
      endingIndex + 1);

    // location receives inclusive start and end indices.
    if (location != null) {
      location[0] = startingIndex;
      location[1] = endingIndex;
    }
    
    return wordAtPoint;
  }


  public int getStartingIndex(int index) {   
    // Scans backwards from index to the first non-letter and returns the position after it, or 0
    // if letters run to the start. In "ab cd", index 4 reaches the space at 2 and returns 3. index
    // must be below the text length.
    String text = getText();
    for (int i = index; i >= 0; --i) {
      char letterAtIndex = text.charAt(i);
      if (!Character.isLetter(letterAtIndex)) {
        return i+1;
      }
    }
    return 0;
  }
  
  
  public int getEndingIndex(int index) {  
    // Scans forward to the first non-letter and returns the position before it, or the last index
    // if letters run to the end. In "ab cd", index 0 reaches the space at 2 and returns 1.
    String text = getText();
    for (int i = index; i < text.length(); ++i) {
      char letterAtIndex = text.charAt(i);
      if (!Character.isLetter(letterAtIndex)) {
        return i-1;
      }
    }
    return text.length()-1;
  }


  public void resizeToScrollingPane(Rectangle2D viewportBounds) {
    final double x = viewportBounds.getX();
    final double y = viewportBounds.getY();
    final double width = viewportBounds.getWidth();
    final double height = viewportBounds.getHeight();
    float extra = 0;
    try {
      // The preferred height is the text layout height at the viewport width, with the width held
      // to at least 2.
      double preferredHeight = textBox.getHeight(textBox.getFontRenderContext(), Math.max(2.0F, (float) width));
      final String s = getText();
      if (s.length() > 0) {
        // If it ends with a new line, we should be taller
        final char c = s.charAt(s.length()-1);
        // When the text ends in a line break, one font size is added to the height, so the empty
        // last line gets room. The size comes from getFont, which reads the attributes at the
        // selection.
        if (c == '\n' || c == '\r' || c == '\r') {
          extra += getFont().getSize2D();
        }
      }
      preferredHeight += extra;
      // The box never gets shorter than the viewport. For example, a viewport height of 300 with a
      // preferred height of 120 gives 300, while a preferred height of 450 gives 450.
      if (preferredHeight < height) {
        preferredHeight = height;
      }
      setBounds(new Rectangle2D.Double(x, y, width, preferredHeight));
    }
    catch (RuntimeException e) {
      // Logs the inputs and rethrows, so the caller still sees the failure.
      System.err.println("width = " + width + " height = " + height + " extra = " + extra);
      throw e;
    }
  }
  

  public VisualTextBox(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
    // this(false) applies no defaults; everything comes from the stream.
    this(false);
    // Cancellation is checked before and after loading, and a cancelled load throws
    // UserCancelledException.
    if (cancellable != null && cancellable.isCancelled())
      throw new UserCancelledException();
    // Fills the value map from the stream, including "text", "alignment", the insets, the
    // rectangle and the flags that are read back below.
    loadKeys(docReader, context);
    // Spell checking is turned off while the document and runs are installed, and restored to its
    // previous state near the end.
    final boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
    textBox.setSpellCheckEnabled(false);
    // The saved "text" value is the styled document that outputXML placed in the value map when
    // saving.
    textBox.setDocument((Document) getValue("text"));
    Insets insets = getInsets();
    if (insets == null)
      insets = DEFAULT_INSETS;
    setInsets(insets);
    // Don't hang onto the actual doc
    setValue("text", null);
    // Installs the stored rectangle as the text box bounds before any runs are applied.
    textBox.setBounds((Rectangle2D) getValue(RECTANGLE_KEY));
    try {
      // Consumes the consecutive "run" elements that follow the node's keys, where outputXML
      // writes them. The loop stops at the first element of another name or at the end of the
      // document, and discards text and other events in between.
      while (docReader.hasNextEvent()) {
        XMLEvent e = docReader.peek();
        if (e.isStartElement() || e.isEndElement()) {
          String name = "";
          if (e.isStartElement()) {
            name = e.asStartElement().getName().getLocalPart();
          }
          else {
            name = e.asEndElement().getName().getLocalPart();
          }
          // Only a start tag builds a run; an end tag named run is consumed and skipped.
          if (name.equals("run")) {
            e = docReader.nextEvent();
            if (e.isStartElement()) {
              final TextRun run = new TextRun(docReader, context);
              // Each run reapplies attributes that stripPaintRuns removed from the document when
              // it was saved.
              run.install(textBox);
            }
          }
          else {
            // the next element is something other than a text run
            break;
          }
        }
        else if (e.isEndDocument()) {
          // this loop should normally break before the end of the document is reached
          break;
        }
        else {
          // just discard any chars or whatever that lurk here
          docReader.nextEvent();
        }
      }
    }
    catch (XMLStreamException e) {
      // Stream errors are printed, and loading continues with whatever runs were already
      // installed.
      e.printStackTrace();
    }
    loadNoChildren(docReader, context, null);

    // Only the first letter is checked, case-insensitively, which accepts the four names outputXML
    // writes. An unrecognized value leaves the alignment as it was.
    final String alignment = (String) getValue("alignment");
    if (alignment != null) {
      final String a = alignment.toLowerCase();
      // 0 = left, 1 = center, 2 = right, 3 = justified
      if (a.startsWith("l"))
        textBox.setAlignment(0);
      else if (a.startsWith("j"))
        textBox.setAlignment(3);
      else if (a.startsWith("c"))
        textBox.setAlignment(1);
      else if (a.startsWith("r"))
        textBox.setAlignment(2);
    }

    // When no saved length is stored, getSavedTextLength returns the current length, so the
    // recovery below runs only when a stored length is exactly one less. For example, a saved
    // length of 10 and a current length of 11 removes the last character.
    final int savedLength = getSavedTextLength();
    final int textLength = getTextLength();

    // If getTextLength() == getSavedTextLength() + 1 then somebody hit enter or typed in the
    // text box without saving.  This recovery procedure gets rid of any such extra data.
    if (textLength == savedLength + 1) {
      // The transient shadow image path is captured before the deletion and put back afterwards.
      final String shadowPath = (String) getTransientValue("shadow image path");
      // Should just be able to select the last char and delete it, so the while loop
      // shouldn't be entered more than once
      while (getSavedTextLength() != getTextLength()) {
        // select the last char
        setSelection(getTextLength(), -1);
        // With the selection placed at the end of the text, delete() removes the character before
        // the selection start on each pass.
        delete();
      }
      if (shadowPath != null) {
        setTransientValue("shadow image path", shadowPath);
      }
    }

    // The unused flag is read before setEditing, because ending an edit that changed something can
    // itself mark the box used.
    final boolean unused = isUnused();
    setSelection(-1, -1);
    setEditing(false, false);

    // When present, automatic_text_deletion decides the unused state instead of the stored flag,
    // and is then removed from the values.
    final Boolean autoDelete = (Boolean)getValue("automatic_text_deletion");
    if (autoDelete != null) {
      setUnused(autoDelete.booleanValue());

      setValue("automatic_text_deletion", null);
    }
    else {
      setUnused(unused);
    }
    // A legacy "changed" flag is copied into the editor's two dirty keys and then removed.
    final Boolean changed = (Boolean) getValue("changed");
    if (changed != null) {
      setValue(TextBoxEditor.DIRTY_BACKGROUND, changed);
      setValue(TextBoxEditor.DIRTY_STROKE, changed);
      setValue("changed", null);
    }
    // Selection and editing are cleared again after setUnused, which may have rewritten the text
    // with the placeholder.
    setSelection(-1, -1);
    setEditing(false, false);
    // Reapplies the vertical alignment to the text box. The raw stored value is put back
    // afterwards, so a missing or unknown value is not replaced by the "top" that
    // setVerticalAlignment writes.
    final Object oldAlignment = getValue("vertical alignment");
    setVerticalAlignment(getVerticalAlignment());
    setValue("vertical alignment", oldAlignment);
    
    // Runs only after the text and runs are installed, because it measures the laid-out text.
    fixBrokenHeight();
    
    if (cancellable != null && cancellable.isCancelled())
      throw new UserCancelledException();
      
    // Restores the spell-check setting captured before loading.
    textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
    textBox.shouldRunSpellcheck(false);
    
    // Making sure the fill is set correctly
    getFill();
    
    // Copies the SHOW_WRITING_LINES_KEY value into the text box.
    updateTextBoxWritingLinesProperty();
  }
  
  
  /**
  * Widens a text box whose text is taller than its stored height, if the
  * slightly wider box lets the text fit.
  * 
  * @return whether a fix was applied
  */
  private boolean fixBrokenHeight() {
    
    // Runs only when roaming preferences exist and textBox.brokenHeight.automaticFix is not false;
    // otherwise nothing changes and false is returned.
    if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("textBox.brokenHeight.automaticFix", true)) {
      
      // The height tolerance defaults to 1 and the width tolerance to 10 when the preferences do
      // not set them.
      final double  heightTolerance = PreferenceManager.roaming == null ? 
                                      1.0D : 
                                      PreferenceManager.roaming.getDouble("textBox.brokenHeight.heightTolerance", 1.0D),
                    widthTolerance = PreferenceManager.roaming == null ? 
                                     10.0D : 
                                     PreferenceManager.roaming.getDouble("textBox.brokenHeight.widthTolerance", 10.0D);
      
      final Rectangle2D origBounds = textBox.getBounds();
      
      // assume broken height = true if the preferred height is greater than the actual height
      // note this isn't a fail-safe test, because a user could intend to
      // have a text block clipped when they set the height.  
      TextBounds prefBounds1 = TextRules.getPreferredBounds(this, origBounds.getWidth(), false, 0);
      // With the defaults, stored bounds of 200×100 and a preferred height of 130 exceed 101, so a
      // width of 210 is tried. If the text then needs no more than 101, those bounds are
      // installed; otherwise the original bounds stay.
      if ( prefBounds1.getHeight() > origBounds.getHeight() + heightTolerance) {
        // attempting to repair broken text box with a wider width
        TextBounds prefBounds2 = TextRules.getPreferredBounds(this, origBounds.getWidth() + widthTolerance, true, 0);
                
        // if the new height is within the tolerance, consider the repair
        // successful and install the new bounds
        if (prefBounds2.getHeight() <= origBounds.getHeight() + heightTolerance) {
          // Installs the measured wider bounds on this box.
          prefBounds2.install(this);
          return true;
        }
      }
    }
    return false;
  }

  
  /**
   * Set this visual text box to show writing lines
   * @param showing whether writing lines should be shown
   */
  public void setShowingWritingLines(boolean showing) {
    // Stored in the value map first, then copied into the text box.
    setValue(SHOW_WRITING_LINES_KEY, showing);
    updateTextBoxWritingLinesProperty();
  }


  /**
   * Update the showing writing lines property of the StyledTextBox based on the current value for this visual text box
   */
  protected void updateTextBoxWritingLinesProperty() {
    textBox.setShowingWritingLines(isShowingWritingLines());
  }


  /**
   * Return whether this visual text box is set to show writing lines
   * @return whether writing lines are shown
   */
  public Boolean isShowingWritingLines() {
    // A missing value means false.
    Boolean showing = (Boolean)getValue(SHOW_WRITING_LINES_KEY);
    if (showing == null)
        return false;
    return showing;
  }

    
  public VisualTextBox(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
    // Follows the same steps as the stream constructor but reads an XMLTag tree, where runs are
    // the child tags named "run", matched case-insensitively. Insets are passed to the text box
    // exactly as stored, so a box without an insets value gets null rather than DEFAULT_INSETS,
    // and the "changed" key is not handled.
    this(false);
    if (cancellable != null && cancellable.isCancelled())
      throw new UserCancelledException();
    loadKeys(tag, resources);
    final boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
    textBox.setSpellCheckEnabled(false);
    textBox.setDocument((Document) getValue("text"));
    textBox.setInsets((Insets)getValue(INSETS_KEY));
    // Don't hang onto the actual doc
    setValue("text", null);
    textBox.setBounds((Rectangle2D) getValue(RECTANGLE_KEY));
    for (int index=0; index < tag.getTagCount(); index ++) {
      XMLTag child = tag.getTag(index);
      if (child.getName().equalsIgnoreCase("run")) {
        final TextRun run = new TextRun(child, resources);
        run.install(textBox);
      }
    }
    final String alignment = (String) getValue("alignment");
    if (alignment != null) {
      final String  a = alignment.toLowerCase();
      // 0 = left, 1 = center, 2 = right, 3 = justified
      if (a.startsWith("l"))
        textBox.setAlignment(0);
      else if (a.startsWith("j"))
        textBox.setAlignment(3);
      else if (a.startsWith("c"))
        textBox.setAlignment(1);
      else if (a.startsWith("r"))
        textBox.setAlignment(2);
    }

    final int savedLength = getSavedTextLength();
    final int textLength = getTextLength();

    // If getTextLength() == getSavedTextLength() + 1 then somebody hit enter or typed in the
    // text box without saving.  This recovery procedure gets rid of any such extra data.
    if (textLength == savedLength + 1) {
      final String shadowPath = (String) getTransientValue("shadow image path");
      // Should just be able to select the last char and delete it, so the while loop
      // shouldn't be entered more than once
      while (getTextLength() > getSavedTextLength()) {
        // select the last char
        setSelection(getTextLength(), -1);
        // In this constructor the loop repeats while the text is longer than the saved length;
        // each pass removes the character before the selection placed at the end of the text.
        delete();
      }
      if (shadowPath != null) {
        setTransientValue("shadow image path", shadowPath);
      }
    }

    final boolean unused = isUnused();
    setSelection(-1, -1);
    setEditing(false, false);

    final Boolean autoDelete = (Boolean)getValue("automatic_text_deletion");
    if (autoDelete != null) {
      setUnused(autoDelete.booleanValue());

      setValue("automatic_text_deletion", null);
    }
    else {
      setUnused(unused);
    }

    setSelection(-1, -1);
    setEditing(false, false);
    final Object oldAlignment = getValue("vertical alignment");
    setVerticalAlignment(getVerticalAlignment());
    setValue("vertical alignment", oldAlignment);
    
    fixBrokenHeight();


    if (cancellable != null && cancellable.isCancelled())
      throw new UserCancelledException();
    
    textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
    textBox.shouldRunSpellcheck(false);
    
    // Making sure the fill is set correctly
    getFill();
    
    updateTextBoxWritingLinesProperty();
  }
  

  
  /**
   * Returns the saved text length for this TextBox (the text length when last saved).
   * It returns the current length of the text box unless a saved length is
   * stored in the values of this text box. 
   * @see SAVED_TEXT_LENGTH_KEY
   * @return the saved text length
   */
  protected int getSavedTextLength() {
    // Falls back to the current length, so with no stored key the saved and current lengths always
    // agree and the loaders' recovery step does nothing.
    final Number n = (Number) getValue(SAVED_TEXT_LENGTH_KEY);
    if (n == null) {
      return getTextLength();
    }
    else {
      return n.intValue();
    }
  }

  
  /**
   * Set the saved text length of this visual text box
   * (this method is generally called when we save the text box).
   * @see SAVED_TEXT_LENGTH_KEY
   * @param length - the length of the text when the text box is saved
   */
  protected void setSavedTextLength(int length) {
    // Both outputXML methods call this just before writing, so the stored value matches the saved
    // text.
    setValue(SAVED_TEXT_LENGTH_KEY, new Integer(length));
  }

  
  public synchronized String getXMLObjectType() {
    return "text";
  }
  
  /**
   * Holds a span from startOffset to endOffset together with attributes that travel outside the
   * saved styled document: a paint, a link with its color, a bullet type or a sub/superscript
   * marker. install reapplies them to a StyledTextBox.
   */
  static class TextRun implements XMLSerializable, XMLSaxSerializable, Serializable {
    int startOffset,
        endOffset;
    Paint paint;
    Object link;      // Can be Hyperlink..., String, or Number -- converted by caller to
                      // be valid within context.
    Color linkColor;
    /**
     * superscript holds TextAttribute.SUPERSCRIPT_SUB or SUPERSCRIPT_SUPER, which are Integers.
     * The loaders rebuild numbers as Integer so that the equals checks in install still match
     * after a round trip.
     */
    Object bulletType, superscript;
    
    public boolean hasID() {
      // Runs carry no document ID, so getID always throws.
      return false;
    }
     
    public long getID() {
      throw new UnsupportedOperationException();
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
      // The order is start, end, resource manager, paint string, link, link color string, bullet
      // type, superscript, and readObject reads in exactly this order. Paint and color are encoded
      // as XML strings against a temporary resource manager so readObject can decode them with its
      // table. A DocumentNode link is written as its Long ID.
      out.writeInt(startOffset);
      out.writeInt(endOffset);
      TempFileResourceManager rm = new TempFileResourceManager();
      String s = XMLUtils.getEncodedString(paint, rm);
      out.writeObject(rm);
      out.writeObject(s);
      out.writeObject(encode(link));
      s = XMLUtils.getEncodedString(linkColor, rm);
      out.writeObject(s);
      
      out.writeObject(bulletType);
      out.writeObject(superscript);      
    }
    
    /**
     * If the given node is a DocumentNode, it returns a Long with the document nodes id... otherwise
     * returns the given node.
     **/
    private Object encode(Object obj) {
      if (obj instanceof DocumentNode)
        return new Long(((DocumentNode) obj).getID());
      else
        return obj;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
        startOffset = in.readInt();
        endOffset = in.readInt();
        TempFileResourceManager rm = (TempFileResourceManager) in.readObject();
        String s = (String) in.readObject();
        // Both encoded strings are trimmed before decoding.
        s = s.trim();
        paint = (Paint) XMLUtils.decodeNode(s, rm.getTable());
        link = in.readObject();
        s = (String) in.readObject();
        s = s.trim();
        linkColor = (Color) XMLUtils.decodeNode(s, rm.getTable());
        
        bulletType = in.readObject();
        superscript = in.readObject();
      }
      catch (RuntimeException e) {
        throw e;
      }
      catch (ParserConfigurationException e) {
        throw new RuntimeException(e);
      }
      catch (SAXException e) {
        throw new RuntimeException(e);
      }
    }
    
    public TextRun(XMLTag tag, Map<String, URL> resources) {
      Hashtable properties = new Hashtable();
      DocumentNode.loadKeys(tag, resources, properties);
      // The properties must contain numeric "start" and "end"; every other key is optional and
      // stays null when absent.
      startOffset = ((Number) properties.get("start")).intValue();
      endOffset = ((Number) properties.get("end")).intValue();
      paint = (Paint) properties.get("paint");
      link = properties.get("link");
      linkColor = (Color) properties.get("linkColor");
      // Any stored Number is turned into an Integer, so equals against the Integer constants
      // matches in install and outputXML.
      if (properties.get("bulletType") != null)
        bulletType = new Integer(((Number) properties.get("bulletType")).intValue());
      if (properties.get("superscript") != null)
        superscript = new Integer(((Number) properties.get("superscript")).intValue());
    }
    
    public TextRun(StaxDocumentReader docReader, DocumentNodeParseContext context) {
      Hashtable<String, Object> properties = new Hashtable<String, Object>();
      DocumentNode.loadKeys(docReader, context, properties);
      startOffset = ((Number) properties.get("start")).intValue();
      endOffset = ((Number) properties.get("end")).intValue();
      paint = (Paint) properties.get("paint");
      link = properties.get("link");
      linkColor = (Color) properties.get("linkColor");
      if (properties.get("bulletType") != null)
        bulletType = Integer.valueOf(((Number) properties.get("bulletType")).intValue());
      if (properties.get("superscript") != null)
        superscript = Integer.valueOf(((Number) properties.get("superscript")).intValue());
    }
    
    public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link, Color linkColor, Object bulletType, Object superscript) {
      // Used by stripPaintRuns, which fills in only the fields for the single attribute it found
      // and passes null for the rest.
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.paint = paint;
      this.link = link;
      this.linkColor = linkColor;
      this.bulletType = bulletType;
      this.superscript = superscript;
    }
    
    public void install(StyledTextBox textBox) {
      // The paint goes in the same setAttributes slot that setFill uses for text color.
      if (paint != null)
        textBox.setAttributes(startOffset, endOffset, null, paint, null, -1, null, null, null, null, null, null, null, null, null);
      if (link != null) {
        Hyperlink newLink;
        // A stored Hyperlink is installed as it is. Otherwise "first", "next", "last" and
        // "previous" become navigation links, and any other value becomes the target of a new
        // Hyperlink.
        if (link instanceof Hyperlink) {
          newLink = (Hyperlink) link;
        }
        else {
          if ("first".equals(link)) {
            newLink = new Hyperlink(Hyperlink.LINK_FIRST);
          }
          else if ("next".equals(link)) {
            newLink = new Hyperlink(Hyperlink.LINK_NEXT);
          }
          else if ("last".equals(link)) {
            newLink = new Hyperlink(Hyperlink.LINK_LAST);
          }
          else if ("previous".equals(link)) {
            newLink = new Hyperlink(Hyperlink.LINK_PREVIOUS);
          }
          else {
            newLink = new Hyperlink(link);
          }
          // Only a newly built link takes linkColor and copies the underline state found at
          // startOffset; a stored Hyperlink keeps its own color and underline.
          if (linkColor != null)
            newLink.setColor(linkColor);
          final Boolean wasUnderlined = (Boolean) textBox.getAttributes(startOffset).getAttribute(BasicElement.Underline);
          newLink.setUnderline(wasUnderlined);
        }
        textBox.setAttributes(startOffset, endOffset, null, null, null, -1, null, null, null, null, null, null, null, newLink, null);
      }
      // The bullet type is applied through the AttributeSet overload of setAttributes.
      if (bulletType != null) {
        SimpleAttributeSet newSet = new SimpleAttributeSet();
        newSet.addAttribute(BasicElement.BulletType, bulletType);
        textBox.setAttributes(startOffset, endOffset, newSet);
      }
      if (superscript != null) {
        // Only the two TextAttribute values are recognized; any other superscript value installs
        // nothing.
        if (superscript.equals(TextAttribute.SUPERSCRIPT_SUB))
          textBox.setAttributes(startOffset, endOffset, null, null, null, -1, null, null, Boolean.TRUE, null, null, null, null, null, null);
        else if (superscript.equals(TextAttribute.SUPERSCRIPT_SUPER))
          textBox.setAttributes(startOffset, endOffset, null, null, null, -1, null, null, null, Boolean.TRUE, null, null, null, null, null);
      }
    }

    public String toString() {
      return "TextRun[startOffset="+startOffset+" endOffset="+endOffset+" paint="+paint+" link="+link+" linkColor="+linkColor+", superscript = "+superscript+", bulletType = "+bulletType+"]";
    }

    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
      // A run with an empty-string link and no paint writes nothing at all.
      if (link != null && link.equals("") &&
          paint == null) return;
      // The explanatory XML comment is emitted once per resource manager, keyed by its class name
      // and ID in the static list.
      final String key = rm.getClass().getName() + " " + rm.getID();
      if (!explainedRunsYetList.contains(key)) {
        writer.writeComment("Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them.");
        explainedRunsYetList.add(key);
      }

      writer.writeStartElement("run");
      // Each field becomes a property element whose "key" attribute names it. Start and end are
      // always written; the other fields are written only when set.
      Attribute start_attribute = XMLUtils.createAttribute("key", "start");
      XMLUtils.encode(writer, "property", new Attribute[] { start_attribute }, Integer.valueOf(startOffset), rm);
      Attribute end_attribute = XMLUtils.createAttribute("key", "end");
      XMLUtils.encode(writer, "property", new Attribute[] { end_attribute }, Integer.valueOf(endOffset), rm);
      if (paint != null) {
        Attribute paint_attribute = XMLUtils.createAttribute("key", "paint");
        XMLUtils.encode(writer, "property", new Attribute[] { paint_attribute }, paint, rm);
      }
      // The link color is written only together with a non-empty link, and a DocumentNode link is
      // written as its ID.
      if (link != null && !link.equals("")) {
        Attribute link_attribute = XMLUtils.createAttribute("key", "link");
        XMLUtils.encode(writer, "property", new Attribute[] { link_attribute }, encode(link), rm);
        if (linkColor != null) {
          Attribute linkc_attribute = XMLUtils.createAttribute("key", "linkcolor");
          XMLUtils.encode(writer, "property", new Attribute[] { linkc_attribute }, linkColor, rm);
        }
      }
      // BULLET_TYPE_NONE is left out here, whereas the PrintStream writer writes any non-null
      // bullet type.
      if (bulletType != null && !bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
        Attribute bulletAttribute = XMLUtils.createAttribute("key", "bulletType");
        XMLUtils.encode(writer, "property", new Attribute[] { bulletAttribute }, bulletType, rm);
      }
      if (superscript != null) {
        Attribute superscriptAttribute = XMLUtils.createAttribute("key", "superscript");
        XMLUtils.encode(writer, "property", new Attribute[] { superscriptAttribute }, superscript, rm);
        
      }
      writer.writeEndElement();
    }
    
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
      // Writes the same run as alternating key lines and value lines to a PrintStream, each
      // indented by offset; numbers are written inline.
      if (link != null && link.equals("") &&
          paint == null) return;
      final String key = rm.getClass().getName() + " " + rm.getID();
      if (!explainedRunsYetList.contains(key)) {
        out.println(offset+"<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");
        explainedRunsYetList.add(key);
      }
      out.println(offset+"<run>");
      out.println(offset+"\t<key>start</key>");
      out.println(offset+"\t<number>"+startOffset+"</number>");
      out.println(offset+"\t<key>end</key>");
      out.println(offset+"\t<number>"+endOffset+"</number>");
      if (paint != null) {
        out.println(offset+"\t<key>paint</key>");
        out.println(offset+"\t"+XMLUtils.encode(paint, rm));
      }
      if (link != null && !link.equals("")) {
        out.println(offset+"\t<key>link</key>");
        out.println(offset+"\t"+XMLUtils.encode(encode(link), rm));
        if (linkColor != null) {
          out.println(offset+"\t<key>linkColor</key>");
          out.println(offset+"\t"+XMLUtils.encode(linkColor, rm));
        }
      }
      if (bulletType != null) {
        out.println(offset+"\t<key>bulletType</key>");
        out.println(offset+"\t<number>"+bulletType+"</number>");
      }
      if (superscript != null) {
        out.println(offset+"\t<key>superscript</key>");
        out.println(offset+"\t<number>"+superscript+"</number>");
        
      }
      out.println(offset+"</run>");
    }


    /**
     * intentionally not implemented for runs
     */
    public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
        return null;
    }

    public String getXMLObjectType() {
      return "run";
    }

  }

  
  /**
   * Translates the fills of the text.
   **/
  public void translateFill(double dx, double dy) {
    // The text box shifts its own fills by dx and dy.
    textBox.translate(dx, dy);
  }
  

  /**
   * Returns the text of this text box.
   **/
  public String toString() {
    return getText();
  }
  

  private synchronized Vector stripPaintRuns(DefaultStyledDocument doc) {
    // Walks every character element of every paragraph and collects a TextRun for each attribute
    // that the saved document does not keep as it is: non-Color or translucent foreground and
    // background, hyperlinks, bullet types and true sub/superscript flags. Where an attribute is
    // removed, the element's attributes are rewritten in doc.
    Vector result = new Vector();
    Element root = doc.getDefaultRootElement();
    for (int index = 0; index < root.getElementCount(); index ++) {
      Element paragraph = root.getElement(index);
      for (int childIndex = 0; childIndex < paragraph.getElementCount(); childIndex ++) {
        Element element = paragraph.getElement(childIndex);
        // attributes is replaced by a modified copy whenever something is removed; comparing it
        // with originalAttributes decides whether doc has to be updated.
        AttributeSet attributes = element.getAttributes(),
                     originalAttributes = attributes;
        if (attributes.isDefined(StyleConstants.Foreground)) {
          Object obj = attributes.getAttribute(StyleConstants.Foreground);
          // A translucent Color gets a run but stays in the document, and only a non-Color paint
          // is removed. For example, a Color with alpha 128 is kept and also recorded, while an
          // opaque Color records nothing.
          if (!(obj instanceof Color) || ((Color) obj).getAlpha() < 255) {
            if (!(obj instanceof Color)) {
              // Remove paint from the element (it will be reinstated on reloading)
              MutableAttributeSet copy = new SimpleAttributeSet();
              copy.addAttributes(attributes);
              copy.removeAttribute(StyleConstants.Foreground);
              attributes = copy;
            }
            // The run covers the element's whole span.
            result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), (Paint) obj, StyleConstants.Foreground.toString(), null, null, null, null));
          }
        }
        // The background paint is handled with the same rules as the foreground.
        if (attributes.isDefined(StyleConstants.Background)) {
          Object obj = attributes.getAttribute(StyleConstants.Background);
          if (!(obj instanceof Color) || ((Color) obj).getAlpha() < 255) {
            if (!(obj instanceof Color)) {
              // Remove paint from the element (it will be reinstated on reloading)
              MutableAttributeSet copy = new SimpleAttributeSet();
              copy.addAttributes(attributes);
              copy.removeAttribute(StyleConstants.Background);
              attributes = copy;
            }
            result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), (Paint) obj, StyleConstants.Background.toString(), null, null, null, null));
          }
        }
        // Hyperlinks are always removed from the document, but a run is recorded only for a type
        // other than TYPE_NONE.
        if (attributes.isDefined(BasicElement.Hyperlink)) {
          final Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);
          final MutableAttributeSet copy = new SimpleAttributeSet();
          copy.addAttributes(attributes);
          copy.removeAttribute(BasicElement.Hyperlink);
          attributes = copy;
          if (link.getType() != Hyperlink.TYPE_NONE) {
            result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), null, BasicElement.Hyperlink.toString(), link, link.getColor(), null, null));
          }
        }
        // Bullet types are always removed, and a run is recorded unless the type is
        // BULLET_TYPE_NONE. The stored value must be an Integer.
        if (attributes.isDefined(BasicElement.BulletType)) {
          final Integer bulletType = (Integer) attributes.getAttribute(BasicElement.BulletType);
          final MutableAttributeSet copy = new SimpleAttributeSet();
          copy.addAttributes(attributes);
          copy.removeAttribute(BasicElement.BulletType);
          attributes = copy;
          if (!bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
            result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), null, null, null, null, bulletType, null));
          }
        }
        // Subscript and superscript are removed and recorded only when they are TRUE; a FALSE
        // value stays in the document.
        if (attributes.isDefined(BasicElement.Subscript) && attributes.getAttribute(BasicElement.Subscript).equals(Boolean.TRUE)) {
          final MutableAttributeSet copy = new SimpleAttributeSet();
          copy.addAttributes(attributes);
          copy.removeAttribute(BasicElement.Subscript);
          attributes = copy;
          result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), null, null, null, null, null, TextAttribute.SUPERSCRIPT_SUB));
        }
        if (attributes.isDefined(BasicElement.Superscript) && attributes.getAttribute(BasicElement.Superscript).equals(Boolean.TRUE)) {
          final MutableAttributeSet copy = new SimpleAttributeSet();
          copy.addAttributes(attributes);
          copy.removeAttribute(BasicElement.Superscript);
          attributes = copy;
          result.add(new TextRun(element.getStartOffset(), element.getEndOffset(), null, null, null, null, null, TextAttribute.SUPERSCRIPT_SUPER));
        }
        if (attributes != originalAttributes) {
          // With replace set to true, the element's whole attribute set is swapped for the trimmed
          // copy.
          doc.setCharacterAttributes(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), attributes, true);
        }
      }
    }
    return result;
  }
  
  
  synchronized public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
    getLinks();
    final boolean isLeadingSelection = false;
    // An unused box is given the non-focused placeholder text before it is saved.
    updateInstructionalText(isLeadingSelection);
    final DefaultStyledDocument doc = textBox.createDocument(false);
    // Runs are stripped from the document that is about to be saved, so that document holds only
    // what the styled-document encoding keeps.
    final Vector runs = stripPaintRuns(doc);
    
    // Store the current bounds and text length with the saved data
    setUntransformedBounds(textBox.getBounds());
    setSavedTextLength(getTextLength());
    final int alignment = textBox.getAlignment();
    // Maps the codes 0 to 3 to the names the constructors read back by first letter. Any other
    // code throws before anything is written.
    String alignmentName;
    if (alignment == 2)
      alignmentName = "right";
    else if (alignment == 0)
      alignmentName = "left";
    else if (alignment == 3)
      alignmentName = "justified";
    else if (alignment == 1)
      alignmentName = "center";
    else
      throw new RuntimeException("Unrecognized alignment type: "+alignment);
    setValue("alignment", alignmentName);
    // The document is in the value map only while super.outputXML writes the keys, and is removed
    // afterwards. The runs are written after the superclass output, where the stream constructor
    // looks for them.
    setValue("text", doc);
    super.outputXML(writer, rm);
    for (int index=0; index < runs.size(); index ++) {
      TextRun run = (TextRun) runs.get(index);
      run.outputXML(writer, rm);
    }
    setValue("text", null);
  }

  
  synchronized public void outputXML(PrintStream out, String offset, ResourceManager rm) {
    // Follows the same steps as the XMLStreamWriter version, for PrintStream output.
    getLinks();
    final boolean isLeadingSelection = false;
    updateInstructionalText(isLeadingSelection);
    final DefaultStyledDocument doc = textBox.createDocument(false);
    final Vector runs = stripPaintRuns(doc);
    
    // Store the current bounds and text length with the saved data
    setUntransformedBounds(textBox.getBounds());
    setSavedTextLength(getTextLength());
    final int alignment = textBox.getAlignment();
    String alignmentName;
    if (alignment == 2)
      alignmentName = "right";
    else if (alignment == 0)
      alignmentName = "left";
    else if (alignment == 3)
      alignmentName = "justified";
    else if (alignment == 1)
      alignmentName = "center";
    else
      throw new RuntimeException("Unrecognized alignment type: "+alignment);
    setValue("alignment", alignmentName);
    setValue("text", doc);
    super.outputXML(out, offset, rm);
    for (int index=0; index < runs.size(); index ++) {
      TextRun run = (TextRun) runs.get(index);
      run.outputXML(out, offset, rm);
    }
    setValue("text", null);
  }

  
  synchronized public void assign(Object c) {
    if (c instanceof VisualTextBox) {
      // Copies the member state first. The wrapped text box is then replaced by a clone, so the
      // two nodes do not share one.
      super.assignMember((VisualMember) c, true);
      VisualTextBox t = (VisualTextBox) c;
      fill = t.fill;
      textBox = (StyledTextBox) t.textBox.clone();
      // Bounds and alignment are set through the setters after the clone, so the value map and the
      // dirty flag are updated too.
      setUntransformedBounds(t.getUntransformedBounds());
      setAlignment(t.getAlignment());
      // if the VisualTextBox is showing writing lines, we want to maintain that property
      if (t.isShowingWritingLines()) {
        setShowingWritingLines(true);
      }
    }
    else {
      // Any argument that is not a VisualTextBox is rejected.
      throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a "+c.getClass().getName());
    }
  }

  
  synchronized public int[] getSelection() {
    return textBox.getSelection();
  }

  
  synchronized public Rectangle2D getTextLocation(TextHitInfo hit) {
    return textBox.getTextLocation(hit);
  }

  
  synchronized public boolean processSpecialKey(int keyCode, int modifiers) {
    return textBox.processSpecialKey(keyCode, modifiers);
  }

  
  synchronized public boolean isEditing() {
    return textBox.isEditing();
  }
  
  /**
   * Returns the alignment of this shape: LEFT, RIGHT, CENTER or JUSTIFIED.
   **/
  synchronized public int getAlignment() {
    return textBox.getAlignment();
  }


  synchronized public AttributedString getAttributedString() {
    return textBox.getAttributedString();
  }


  synchronized public TextHitInfo getTextHitInfo(Point2D p) {
    return textBox.getTextHitInfo(p);
  }


  synchronized public void setAlignment(int alignment) {
    // The node is marked dirty only when the text box reports that the alignment changed.
    if (textBox.setAlignment(alignment))
      setDirty(true);
  }
  

  public boolean isUnused() {
    // The unused state is stored inverted under IS_TEXT_BOX_USED. Only an explicit FALSE counts as
    // unused, so a missing key means used.
    return Boolean.FALSE.equals(getValue(IS_TEXT_BOX_USED));
  }
  

  public void setUnused(boolean unused) {
    // Also refreshes the placeholder and sets delete-on-edit to the same value, so an unused box
    // clears its text when editing begins.
    setValue(IS_TEXT_BOX_USED, new Boolean(!unused));
    updateInstructionalText(false);
    textBox.setDeleteTextWhenEditingBegins(unused);
  }
  

  /**
   * When a text box is unused and not being edited, it displays an instructional
   * string, which differs when the text box is the leading selection.  This
   * method replaces the text with the correct string based on the state of the
   * text box, keeping the text attributes, and makes the text get deleted when
   * editing begins.
   * 
   * @return whether the string was updated, false if it already contained the
   * correct string or the text box is in use
   */
  public boolean updateInstructionalText(boolean isLeadingSelection) {
    if (isUnused() && !isEditing()) {
      // Chooses the focused or unfocused placeholder from the string table.
      final String newText = isLeadingSelection ?
                             Strings.Get("newFocusedTextBoxText") : Strings.Get("newTextBoxText");
      if (getText().equals(newText)) {
        return false;
      } else {
        textBox.setDeleteTextWhenEditingBegins(true);
        // The attributes at the selection are captured before the text is replaced and then
        // applied to the whole placeholder, so it keeps the existing formatting.
        final AttributeSet attributes = textBox.getAttributes();
        textBox.delete(0, textBox.getTextLength());
        textBox.insert(newText);
        textBox.setAttributes(0, textBox.getTextLength(), attributes);
        // Clears the selection, so no part of the placeholder is shown as selected.
        textBox.setSelection(-1, -1);
        return true;
      }
    } else {
      // Do nothing - just report that nothing happened.
      return false;
    }
  }

  
  synchronized public boolean setEditing(boolean editing, boolean isLeadingSelection) {
    // madeDirty is what the text box reports for the change of editing state.
    boolean madeDirty = textBox.setEditing(editing);
    // Leaving an edit that changed something, with text left over, marks the box used, which stops
    // the placeholder from coming back.
    if (madeDirty && !editing && getTextLength() > 0) setUnused(false);
    // A placeholder refresh also counts as a change.
    if (updateInstructionalText(isLeadingSelection)) madeDirty = true;
    if (madeDirty) {
      setDirty(true);
      // Only when something changed, background jobs are disabled for editing and enabled again
      // when editing stops.
      JobManager.background.setEnabled(!editing);
    }
    return madeDirty;
  }

  
  synchronized public void setSelection(int selection1, int selection2) {
    textBox.setSelection(selection1, selection2);
  }

  
  /**
   * Passes a mouse event to the text box; if it handles the event, editing begins.
   * @param e the event to handle.
   * @param p the point at which to do the editing.
   **/
  synchronized public boolean handleMouseEvent(MouseEvent e, Point2D p) {
    // An event the text box handles starts editing.
    if (textBox.handleMouseEvent(e, p)) {
      setEditing(true, true);
      return true;
    }
    return false;
  }
  

  synchronized public void setFontName(String name) {
    // The selection rule shared by the formatting setters: when both ends are -1 there is no
    // selection and the change covers the whole text; when exactly one end is -1 the call returns
    // without changing anything.
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, name, -1, null, null, null, 
                          null, null, null, null, null, null);
    setDirty(true);
  }
  

  /**
   * Returns a transformed shape representing the contents of this text box.
   **/
  synchronized public VisualShape toShape() {
    // The selection is set to (0, -1) while the shape is built, and the saved selection is
    // restored at the end.
    final int[] selection = getSelection();
    setSelection(0, -1);
    final Paint p = getFill();
    // The text box is given the untransformed bounds, so the outline is built in untransformed
    // space and then mapped by this node's transform.
    textBox.setBounds(getBounds(false, true));
    final VisualShape s = new VisualShape(textBox.getShape());
    s.setFill(p);
    s.setFillActive(true);
    s.setStrokeActive(false);
    s.transform(getTransform());
    // Every path is closed so each glyph fills as a solid area.
    for (int index=0; index < s.getPathCount(); index ++) {
      s.setPathClosed(index, true);
    }
    // Copies the look for all three mouse states, so the shape reacts to the mouse like the text
    // box did.
    s.setLook(MouseState.DEFAULT, getLook(MouseState.DEFAULT));
    s.setLook(MouseState.ROLLOVER, getLook(MouseState.ROLLOVER));
    s.setLook(MouseState.PRESSED, getLook(MouseState.PRESSED));
    setSelection(selection[0], selection[1]);
    return s;
  }
  

  synchronized public void setFontSize(float size) {
    // Uses the same selection rule as setFontName.
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, null, size, null, null, null, 
                          null, null, null, null, null, null);
    setDirty(true);
    // A size change alters the glyph outlines, so the cached shapes of every enclosing group are
    // cleared.
    clearGroupShapeCaches();
  }
  
  
  // Tells the enclosing groups to clear their cached shapes
  private void clearGroupShapeCaches() {
    // Walks up through every AbstractVisualGroup ancestor, not just the nearest one.
    for(DocumentNode parent = getAncestor(AbstractVisualGroup.class); parent != null; parent = parent.getAncestor(AbstractVisualGroup.class))
      ((AbstractVisualGroup)parent).clearCachedShapes(true);
  }

    
  synchronized public void setFontBold(boolean bold) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, null, -1, new Boolean(bold), null, null, 
                          null, null, null, null, null, null);
    setDirty(true);
  }
  

  synchronized public void setFontStrikeThrough(boolean strikeThrough) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, null, -1, null, null, null, 
                          new Boolean(strikeThrough), null, null, null, null, null);
    setDirty(true);
  }
  

  synchronized public void setFontSubscript(boolean subscript) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    // Turning subscript on also clears superscript; turning it off passes null for superscript,
    // leaving it as it is.
    textBox.setAttributes(s1, s2, null, null, null, -1, null, null, new Boolean(subscript), 
                          (subscript ? Boolean.FALSE : null), null, null, null, null, null);
    setDirty(true);
  }
  

  synchronized public void setFontSuperscript(boolean superscript) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    // The mirror of setFontSubscript: turning superscript on clears subscript, and turning it off
    // leaves subscript alone.
    textBox.setAttributes(s1, s2, null, null, null, -1, null, null, (superscript ? Boolean.FALSE : null), 
                          new Boolean(superscript), null, null, null, null, null);
    setDirty(true);
  }
  
  
  synchronized public void setFontItalic(boolean italic) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, null, -1, null, new Boolean(italic), null, 
                          null, null, null, null, null, null);
    setDirty(true);
  }
  

  synchronized public void setFontUnderline(boolean underline) {
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, null, null, null, -1, null, null, null, 
                          null, null, new Boolean(underline), null, null, null);
    setDirty(true);
  }
  
  
  /**
   * Change the hyperlink for the selected text to 'link'.  If text is not selected,
   * change the hyperlink on all visible text. 
   */
  public void setLink(Hyperlink link) {
    try {
      // Unlike the font setters, the whole text is used whenever the box is not editing, even when
      // a selection exists.
      int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
      if (!isEditing() || (s1 == -1 && s2 == -1)) {
        s1 = 0;
        s2 = getTextLength();
      }
      else if (s1 == -1 || s2 == -1)
        return;
      textBox.setAttributes(s1, s2, null, null, null, -1, null, null, null, 
                            null, null, null, null, link, null);
    }
    finally {
      // The box is marked dirty in finally, so even the early return for a half-set selection
      // counts as a change.
      setDirty(true);
    }
  }
  

  public boolean isFontUnderline(boolean includeHyperlink) {
    // With includeHyperlink, a real link at the selection answers with its own underline flag, and
    // only a missing or TYPE_NONE link falls through to the Underline attribute.
    if (includeHyperlink) {
      final Hyperlink link = (Hyperlink) getAttributes().getAttribute(BasicElement.Hyperlink);
      if (link == null || link.getType() == Hyperlink.TYPE_NONE)
        ;
      else
        return link.isUnderline();
    }
    final Object underline = getAttributes().getAttribute(BasicElement.Underline);
    if (underline != null && ((Boolean) underline).booleanValue())
      return true;
    return false;
  }


  /**
   * Returns the hyperlink at the beginning of the selection.
   **/
  public Hyperlink getLink() {
    // The attributes come from the text box's current selection position.
    return (Hyperlink) getAttributes().getAttribute(BasicElement.Hyperlink);
  }
  

  public boolean isFontStrikeThrough() {
    final Object strikeThrough = getAttributes().getAttribute(BasicElement.StrikeThrough);
    if (strikeThrough != null && ((Boolean) strikeThrough).booleanValue())
      return true;
    return false;
  }
  

  public boolean isFontSubscript() {
    final Object subscript = getAttributes().getAttribute(BasicElement.Subscript);
    if (subscript != null && ((Boolean) subscript).booleanValue())
      return true;
    return false;
  }
  

  public boolean isFontSuperscript() {
    final Object superscript = getAttributes().getAttribute(BasicElement.Superscript);
    if (superscript != null && ((Boolean) superscript).booleanValue())
      return true;
    return false;
  }


  synchronized public void setFont(Font font) {
    int s1 = textBox.getSelectionStart();
    int s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    // Family, size, bold and italic are all taken from the Font and applied to the selection, or
    // to the whole text when there is none.
    textBox.setAttributes(s1, s2, null, null, 
      font.getFamily(), font.getSize2D(), new Boolean(font.isBold()), new Boolean(font.isItalic()), 
      null, null, null, null, null, null, null);
    setDirty(true);
    clearGroupShapeCaches();
  }


  synchronized public void setLocked(boolean locked) {
    // Locking ends editing first, and the lock is also copied into the text box.
    if (locked)
      setEditing(false, false);
    if (textBox != null)
      textBox.locked = locked;
    super.setLocked(locked);
  }

  
  public Paint getLinkColor() {
    final Hyperlink link = (Hyperlink) getAttributes().getAttribute(BasicElement.Hyperlink);
    if (link == null)
      return null;
    return link.getColor();
  }
  
  
  synchronized public Font getFont() {
    AttributeSet set = textBox.getAttributes();
    return BasicElement.getFont(set);
  }
  

  synchronized public boolean isEquivalentTo(Object obj, Set<String> keysToIgnore) {
    if (!(obj instanceof VisualTextBox))
      return false;
    if (obj == this)
      return true;
    VisualTextBox t = (VisualTextBox) obj;
    if (!textBox.equals(t.textBox))
      return false;
    if (!super.isEquivalentTo(t, keysToIgnore))
      return false;
    return true;
  }
  
  
  synchronized public Paint getFill() {
    // Empty text returns the cached fill. Otherwise a non-null foreground at the selection
    // replaces the cache, so the cache keeps the last non-null paint seen.
    if (getTextLength() == 0) return fill;
    final AttributeSet s = getAttributes();
    final Paint p = (Paint) s.getAttribute(BasicElement.Foreground);
    if (p != null) 
      fill = p;
    return fill;
  }
  

  synchronized public void setFill(Paint paint) {
    // The cache is updated even when the selection is half-set and no text attributes change.
    fill = paint;
    int s1 = textBox.getSelectionStart(), s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      textBox.setAttributes(0, textBox.getTextLength(), null, paint, null, -1, 
                            null, null, null, null, null, null, null, null, null);
    }
    else if (s1 != -1 && s2 != -1)
      textBox.setAttributes(s1, s2, null, paint, null, -1, null, null, null, 
                            null, null, null, null, null, null);
  }


  synchronized public void setBackgroundFill(Color paint) {
    setValue(BACKGROUND_KEY, paint);
  }
  

  synchronized public Color getBackgroundFill() {
    // A missing value means white; trimProperties relies on this to drop a stored white.
    final Color c = (Color) getValue(BACKGROUND_KEY);
    if (c == null)
      return Color.white;
    return c;
  }


  public void trimProperties() {
    super.trimProperties();
    // Removes values that equal their defaults: a white background, an inactive background flag,
    // and the used flag, since a missing key already means used.
    if (getBackgroundFill().equals(Color.white)) {
      setValue(BACKGROUND_KEY, null);
    }
    if (!isBackgroundFillActive()){
      setValue(BACKGROUND_ACTIVE_KEY, null);
    }
    if (!isUnused()){
      setValue(IS_TEXT_BOX_USED, null);      
    }
  }
  

  synchronized public AttributeSet getAttributes() {
    return textBox.getAttributes();
  }

  
  synchronized public AttributeSet getAttributes(int index) {
    return textBox.getAttributes(index);
  }

  
  public boolean isRenderingConstant() {
    return false;
  }

  
  synchronized public boolean isAttributeDefined(int startIndex, int endIndex,
                                                Object attribute, boolean consistently) {
    return textBox.isAttributeDefined(startIndex, endIndex, attribute, consistently);
  }

  
  synchronized public int getHeight() {
    // Rounds half up for positive sizes; for example, a height of 99.5 becomes 100 and 99.4
    // becomes 99.
    return (int) (textBox.getBounds().getHeight() + 0.5);
  }
  

  synchronized public int getWidth() {
    return (int) (textBox.getBounds().getWidth() + 0.5);
  }
  

  public VisualTextBox(VisualTextBox t) {
    // Starts from a box with defaults, after which assign replaces its text box with a clone of
    // the one in t.
    this();
    assign(t);
  }
  

  synchronized public int getTextLength() {
    return textBox.getTextLength();
  }
  

  public VisualTextBox() {
    this(true);
  }
  

  private VisualTextBox(boolean createUsingDefaults) {
    // The loading constructors pass false and take every setting from the stream or tag. Passing
    // true applies the preference font and alignment, 200×200 bounds, non-bold text and the
    // default insets.
    if (createUsingDefaults) {
      initDefaults();
      setUntransformedBounds(new Rectangle2D.Float(0, 0, DEFAULT_DIMENSION, DEFAULT_DIMENSION));
      setFontBold(false);
      setInsets(DEFAULT_INSETS);
    }
  }


  public void setInsets(Insets insets) {
    // Insets are kept in two places, the text box for layout and the value map for saving.
    // getInsets reads only the value map, so it can return null for a box loaded without insets.
    textBox.setInsets(insets);
    setValue(INSETS_KEY, insets);
  }
  
  
  public Insets getInsets() {
    return (Insets) getValue(INSETS_KEY);
  }
  

  private void initDefaults() {
    // Without roaming preferences nothing is changed.
    if (PreferenceManager.roaming != null) {
      Font defaultFont = FontUtilities.defaultFont();
      String name;
      try {
        name = PreferenceManager.roaming.getString("textbox.font.default", defaultFont.getFamily());
      }
      catch (RuntimeException e) {
        // The default font is logged before a preference failure is rethrown.
        System.err.println("defaultFont: "+defaultFont);
        System.err.println("defaultFont.getFamily(): "+defaultFont.getFamily());
        throw e;
      }
      name = FontUtilities.translateFontName(name);
      final float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", FontUtilities.defaultFont().getSize2D());
      // Family and size are applied over the whole current text, which may be empty at
      // construction.
      textBox.setAttributes(0, textBox.getTextLength(), null, null, name, size, null, null, null, 
                            null, null, null, null, null, null);
      setAlignment(PreferenceManager.roaming.getInt("textbox.alignment.default", 0));
    }
  }
  
  
  public VisualTextBox(String s, boolean deleteTextWhenEditingBegins) {
    this();
    final int length = s.length();
    // Text longer than CHARACTER_LIMIT is cut to its first 20000 characters.
    if (length > CHARACTER_LIMIT) {
      s = s.substring(0, CHARACTER_LIMIT);
    }
    if (deleteTextWhenEditingBegins) {
      setUnused(true);
    }
    textBox.delete(0, textBox.getTextLength());
    textBox.setText(s);
    // The text is first set in black at 24 points in the default family. initDefaults then
    // overrides family, size and alignment when preferences are available.
    textBox.setAttributes(0, s.length(), null, Color.black,
      FontUtilities.defaultFont().getFamily(), 24, null, null, null, null, null, null, null, null, null);
    setFontBold(false);
    initDefaults();
  }


  /**
   * Allows VisualTextBox "wrapping" of existing data
   **/
  public VisualTextBox(StyledTextBox stb) {
    this();
    // The defaults applied by this() went to the replaced box, not to stb. setBounds then copies
    // stb's bounds back so the node's stored bounds match it.
    textBox = stb;
    setBounds(textBox.getBounds()); // Reset untransformed bounds.
  }
  

  public VisualTextBox(Document doc) {
    this();
    textBox.setDocument(doc);
    Boolean falseValue = new Boolean(false);
    // Passes false for four boolean attribute slots over the whole loaded text.
    textBox.setAttributes(0, textBox.getTextLength(), null, null, null, -1,
                          null, null, falseValue, falseValue, falseValue, falseValue, null, null, null);
  }
  

  synchronized public void insert(String s) {
    // An empty string returns at once, so it neither starts editing nor marks the box used.
    if (s.length() == 0)
      return;
    try {
      // Run collapsing and spellcheck scheduling are suspended during the insert and always turned
      // back on in finally, even if the insert throws. A single explicit checkSpelling runs in
      // between.
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      textBox.insert(s);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
      // Any insertion marks the box used, which also turns off delete-on-edit.
      setUnused(false);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }
  

  synchronized public void insert(AttributedString s) {
    // An AttributedString with an end index of 0 is treated as empty and ignored.
    if (s.getIterator().getEndIndex() == 0)
      return;
    try {
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      textBox.insert(s);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
      setUnused(false);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }


  public int getVerticalAlignment() {
    final String s = (String) getValue(VERTICAL_ALIGNMENT_KEY);
    // Maps stored names back to constants. A missing or unrecognized value, including "top", gives
    // TOP.
    if (s != null && s.equals("center"))
      return SwingConstants.CENTER;
    else if (s != null && s.equals("bottom"))
      return SwingConstants.BOTTOM;
    else if (s != null && s.equals("justified"))
      return ALIGN_VERTICAL_JUSTIFIED;
    return SwingConstants.TOP;
  }
  
  
  public void setVerticalAlignment(int alignment) {
    // Each constant sets a vertical position (0 for top, 0.5 for center, 1 for bottom) and a
    // justification flag. Justified uses position 0 with justification 1.
    if (alignment == SwingConstants.TOP) {
      setValue(VERTICAL_ALIGNMENT_KEY, "top");
      textBox.setVerticalAlignment(0);
      textBox.setVerticalJustification(0);
    } else if (alignment == SwingConstants.BOTTOM) {
      setValue(VERTICAL_ALIGNMENT_KEY, "bottom");
      textBox.setVerticalAlignment(1);
      textBox.setVerticalJustification(0);
    } else if (alignment == SwingConstants.CENTER) {
      setValue(VERTICAL_ALIGNMENT_KEY, "center");
      textBox.setVerticalAlignment(0.5f);
      textBox.setVerticalJustification(0);
    } else if (alignment == ALIGN_VERTICAL_JUSTIFIED) {
      setValue(VERTICAL_ALIGNMENT_KEY, "justified");
      textBox.setVerticalAlignment(0);
      textBox.setVerticalJustification(1);
    } else
      throw new IllegalArgumentException("The argument i should be "+
        "SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
    // The change marks the node dirty only when the box is inside a button.
    if (isInsideButton()) {
      setDirty(true);
    }
  }
  
  
  synchronized public void insert(Paragraph p) {
    try {
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      textBox.insert(p);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
      setUnused(false);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }
  
  
  synchronized public void insert(char c) {
    try {
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      textBox.insert(c);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
      setUnused(false);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }


  synchronized public void append(String s) {
    try {
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      // Unlike the insert methods, append and appendContents leave the unused flag unchanged.
      textBox.append(s);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }
  

  synchronized public void appendContents(VisualTextBox toAppend) {
    try {
      textBox.shouldCollapseRuns(false);
      textBox.shouldRunSpellcheck(false);
      textBox.appendContents(toAppend.textBox);
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
    }
    finally {
      textBox.shouldCollapseRuns(true);
      textBox.shouldRunSpellcheck(true);
    }
  }

  
  /**
   * Delete the current selection, or the character before the selection beginning.
   * @returns whether the text box contents changed.
   **/
  synchronized public boolean delete() {
    // Editing state, the dirty flag and spelling are updated only when something was actually
    // deleted.
    final boolean deleted = textBox.delete();
    if (deleted) {
      textBox.setEditing(true);
      setDirty(true);
      textBox.checkSpelling(true);
    }
    return deleted;
  }


  synchronized public void delete(int index1, int index2) {
    // An index2 of 0 is refused, with both indices logged first.
    if (index2 == 0) {
      System.err.println("index1="+index1);
      System.err.println("index2="+index2);
      throw new RuntimeException("Illegal attempt to delete the zero-th character.");
    }
    textBox.delete(index1, index2);
    textBox.setEditing(true);
    setDirty(true);
    textBox.checkSpelling(true);
  }


  // Moves the untransformed bounds by dx, dy
  synchronized public void translateMember(double dx, double dy) {
    // Only the untransformed bounds move; the transform is left unchanged.
    Rectangle2D r = getBounds(false, false);
    r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
    setUntransformedBounds(r);
  }


  /** Prepares the text box for SVG output within its bounds. */
  public void prepForSVG() {
    textBox.prepForSVG(getBounds());
  }

  public void restoreFromSVG() {
    textBox.restoreFromSVG();
  }

  synchronized public DocumentNode cloneNode() {
    return new VisualTextBox(this);
  }


//////////////////
// Links
//
  public synchronized void replaceLinks(Hashtable t) {
    textBox.replaceLinks(t);
  }


  private AffineTransform proofTransform(AffineTransform t) {
    // When ALLOWS_ALL_TRANSFORMS is false, builds a transform that maps three corners of the
    // current box onto the upright rectangle that encloses their images under t. For example, with
    // an identity transform, bounds 0,0,100,50 and a 90-degree rotation, the corners map to (0,0),
    // (0,100) and (-50,0); their box runs from x -50 to 0 and y 0 to 100, so the result stretches
    // the box upright instead of rotating it.
    if (ALLOWS_ALL_TRANSFORMS)
      return t;
    Point2D oldP1 = new Point2D.Double(), oldP2 = new Point2D.Double(), oldP3 = new Point2D.Double(),
            newP1 = new Point2D.Double(), newP2 = new Point2D.Double(), newP3 = new Point2D.Double();

    Rectangle2D r = getBounds(false, true);
    oldP1.setLocation(r.getX(), r.getY());
    oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
    oldP3.setLocation(r.getX(), r.getY() + r.getHeight());

    AffineTransform t2 = getTransform();
    t2.transform(oldP1, oldP1);
    t2.transform(oldP2, oldP2);
    t2.transform(oldP3, oldP3);

    t.transform(oldP1, newP1);
    t.transform(oldP2, newP2);
    t.transform(oldP3, newP3);

    // The enclosing box is built from the three mapped corners only.
    r.setFrame(newP1.getX(), newP1.getY(), 0, 0);
    r.add(newP2);
    r.add(newP3);
    newP1.setLocation(r.getX(), r.getY());
    newP2.setLocation(r.getX() + r.getWidth(), r.getY());
    newP3.setLocation(r.getX(), r.getY() + r.getHeight());

    t2 = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);

    return t2;
  }


  protected void transformFill(AffineTransform t) {
    // Transform the text fill.
    Paint paint = getFill();
    // The fill is transformed and written back through setFill, so it follows setFill's selection
    // rule.
    Paint newp = MiscAWT.transform(paint, t);
    setFill(newp);
  }
  

  synchronized public Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
    // Bounds come from the text box. With applyTransform, the result is the axis-aligned box
    // around the transformed rectangle; for example, a 100×50 box rotated 90 degrees yields a
    // 50×100 box.
    AffineTransform transform = null;
    if (applyTransform)
      transform = getTransform();
    Rectangle2D r = new Rectangle2D.Float();
    r.setRect(textBox.getBounds());
    if (transform != null) {
      Shape s = transform.createTransformedShape(r);
      r = s.getBounds2D();
    }
    return r;
  }

  
  public boolean setValue(String key, Object value) {
    // Writing RECTANGLE_KEY also moves the text box, keeping the stored rectangle and the layout
    // bounds in step. The value must be a Rectangle2D.
    if (key.equals(RECTANGLE_KEY)) {
      textBox.setBounds((Rectangle2D) value);
    }
    return super.setValue(key, value);
  }
  
    
  synchronized public StyledTextBox getTextBox() {
    return textBox;
  }
  

  synchronized public Rectangle2D getUntransformedBounds() {
    // Returns a new rectangle holding the values, so changing it does not move the text box.
    Rectangle2D r = new Rectangle2D.Float();
    r.setFrame(textBox.getBounds());
    return r;
  }


  synchronized public Shape getUntransformedOutline(boolean includeStroke) {
    return getUntransformedBounds();
  }


  public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
    // A reused path is reset and switched to even-odd winding, while a new path keeps
    // GeneralPath's default non-zero rule.
    if (dest == null)
      dest = new GeneralPath();
    else {
      dest.reset();
      dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
    }
    dest.append(textBox.getBounds(), true);
    return dest;
  }
  

  synchronized public void setSelected(boolean selected) {
    // Deselecting ends editing first.
    if (!selected)
      setEditing(false, false);
    super.setSelected(selected);
  }
  

  public void paintMember(float frame, Graphics2D g) {
    RenderingHints hints = g.getRenderingHints();
    // The name box is skipped when the KEY_INCLUDE_NAME_TEXT_BOX hint is FALSE.
    if (hints.get(KEY_INCLUDE_NAME_TEXT_BOX) != null && hints.get(KEY_INCLUDE_NAME_TEXT_BOX).equals(VALUE_INCLUDE_NAME_TEXT_BOX_FALSE) &&
        isNameTextBox(this)) {
      return;
    }
    // Drawing is clipped to the untransformed bounds, and the antialiasing and fractional-metrics
    // hints are set on g itself.
    g.clip(getBounds(false, false));
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    // The layout bounds are reset to this node's bounds before drawing.
    textBox.setBounds(getBounds(false, true));
    boolean includeControls = false;
    if (hints.get(KEY_INCLUDE_CONTROLS) != null &&
        hints.get(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE)) {
      includeControls = true;
    }
    Color background = getBackgroundFill();
    // The background rectangle is filled only when it is active, and the previous paint is put
    // back afterwards.
    if (background != null && isBackgroundFillActive()) {
      Paint p = g.getPaint();
      g.setPaint(background);
      g.fill(textBox.getBounds());
      g.setPaint(p);
    }
    if (includeControls) {
      if (isBackgroundFillActive()) {
        // With controls, an active background is passed to the text box through a rendering hint
        // that is cleared again after drawing, and the cursor follows drawCursor.
        g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND, background);
      }
      textBox.draw(g, drawCursor, true);
      g.setRenderingHint(TextBox.KEY_TEXT_BACKGROUND, null);
    }
    else {
      textBox.draw(g, false, false);
    }
  }


  public void setDefaultCursorSize(float size) {
    textBox.setDefaultCursorSize(size);
  }


  /**
   * A rendering hint that lets painting leave out the student name box.
   */
  public static final RenderingHints.Key KEY_INCLUDE_NAME_TEXT_BOX
      = CustomRenderingHintsKey.getKey("include name text box");
  public static final Boolean VALUE_INCLUDE_NAME_TEXT_BOX_FALSE     
      = Boolean.FALSE;
  public static final Boolean VALUE_INCLUDE_NAME_TEXT_BOX_TRUE     
      = Boolean.TRUE;
  
  public static boolean isNameTextBox(Object obj) {
    if (obj == null)
      return false;
    if (obj instanceof VisualTextBox) {
      VisualTextBox vtb = (VisualTextBox) obj;
      // A name box must have no parent or sit directly on a VisualCanvas, and must hold Boolean
      // TRUE under STUDENT_NAME_KEY.
      if (vtb.getParent() != null && !(vtb.getParent() instanceof VisualCanvas))
        return false;
      obj = ((VisualMember) obj).getValue("student name");
      if (obj == null)
        return false;
      return obj.equals(Boolean.TRUE);
    }
    else
      return false;
  }


  /**
   * Returns the visual text box making up the name at the top of a page.
   **/
  public static VisualTextBox getNameTextBox(VisualCanvas canvas, boolean createIfMissing) {
    if (canvas == null)
      return null;
    // The canvas is loaded fully before its direct children are scanned, and the first match is
    // returned with spell checking turned off.
    canvas.loadFully(null);
    for (int index=0; index < canvas.getChildCount(); index ++) {
      if (isNameTextBox(canvas.getChildAt(index))) {
        VisualTextBox vtb = (VisualTextBox) canvas.getChildAt(index);
        vtb.textBox.setSpellCheckEnabled(false);
        return vtb;
      }
    }
    if (createIfMissing) {
      // A new name box is right-aligned, top-aligned, protected, not cloneable and marked used,
      // with empty text, insets of 10 on each side and the STUDENT_NAME_KEY tag. It is added as
      // the last child and sized to the canvas bounds.
      final VisualTextBox nameBox = new VisualTextBox();
      // 2 = right alignment
      nameBox.setAlignment(2);
      nameBox.setVerticalAlignment(SwingConstants.TOP);
      nameBox.setDeleteTextWhenEditingBegins(false);
      nameBox.setCloneable(false);
      nameBox.setProtected(true);
      nameBox.setUnused(false);
      nameBox.setText("");
      nameBox.setInsets(new Insets(10, 10, 10, 10));
      nameBox.setName("Student Name");
      nameBox.setValue(STUDENT_NAME_KEY, Boolean.TRUE);      
      nameBox.textBox.setSpellCheckEnabled(false);
      canvas.insert(nameBox, canvas.getChildCount(), false);
      nameBox.setBounds(canvas.getBounds());
      return nameBox;
    }
    else
      return null;
  }


  /**
   * Returns the "name" value if set, otherwise the text of this text box.
   */
  public String getName() {
      // A stored "name" wins. Otherwise the text is used, and super.getName is reached only when
      // getText returns null.
      String r = (String)getValue("name");
      if (r == null) {
         String t = getText();
         if (t != null) {
            r = t;
         } else {
            r = super.getName(); 
         }
      }
      return r;
  }
  
  public void doCache() {
    // The text box is cached and uncached together with the member, and getCacheState combines
    // both states.
    textBox.cache();
    super.doCache();
  }


  public Cacheable.CacheState getCacheState() {
    return super.getCacheState().combine(textBox.getCacheState());
  }


  public void doUncache() {
    textBox.uncache();
    super.doUncache();
  }

  
  public boolean hasFancyFills() {
    return textBox.hasFancyFills();
  }
  

  public boolean isWebSafe() {
    boolean isTextWebsafe = textBox.isWebSafe();
    AffineTransform tx = getTransform();
    double tolerance = 0.000001D;
    // The transform must be a pure translation within 1e-6: both scales 1 and both shears 0. For
    // example, a scale of 1.0000005 still passes, while 1.00001 does not.
    boolean isTransformWebsafe = Math.abs(tx.getScaleX() - 1.0) < tolerance &&
                                 Math.abs(tx.getScaleY() - 1.0) < tolerance &&
                                 Math.abs(tx.getShearX()) < tolerance && 
                                 Math.abs(tx.getShearY()) < tolerance;
    return isTextWebsafe && isTransformWebsafe;
  }
  

  public void makeWebSafe() {
    textBox.makeWebSafe();
    // Resets the transform to identity, which discards any translation as well.
    setTransform(new AffineTransform());
  }
   

  synchronized public void setAttributes(AttributeSet set) {
    // Uses the same selection rule as setFontName.
    int s1 = textBox.getSelectionStart();
    int s2 = textBox.getSelectionEnd();
    if (s1 == -1 && s2 == -1) {
      s1 = 0;
      s2 = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;
    textBox.setAttributes(s1, s2, set);
    setDirty(true);
  }


  public void setDirty(boolean dirty) {
    super.setDirty(dirty);
  }


  /**
   * Stores the new bounds and marks this text box dirty, unless the bounds
   * are unchanged.
   */
  public void setUntransformedBounds(Rectangle2D newBounds) {
    // Equal bounds return early without setting the dirty flag. Rectangle2D equality compares
    // coordinates, so a Float and a Double rectangle with the same values count as equal.
    if (getValue(VisualTextBox.RECTANGLE_KEY) != null && 
        ((Shape)this.getValue(VisualTextBox.RECTANGLE_KEY)).equals(newBounds)) {
        return;
    }
    setValue(VisualTextBox.RECTANGLE_KEY, newBounds);
    setDirty(true);
  }


  /**
   * Stores t as the transform of this text box.
   **/
  public void setTransform(AffineTransform t) {
    setValue("transform", t);
  }


  /**
   * Transforms the object by transform: the text is resized for the transform
   * and the bounds without effects are moved to their transformed position.
   * @param transform the transform by which to transform the object.
   **/
  public void transform(RectangularTransform transform) {
    // The old bounds are measured before TextRules resizes the text, and the new bounds are
    // applied after it.
    Rectangle2D oldBounds = getBoundsWithoutEffects();
    Rectangle2D newBounds = transform.transform(oldBounds);
    TextRules.get().doResize(this, getCanvas(), transform, null);
    setUntransformedBounds(newBounds);
  }
  

  public void transform(AffineTransform t) {
    AffineTransform temp = getTransform();
    // preConcatenate applies t after the current transform. A result with a zero determinant is
    // refused, with all three matrices logged, before setTransform is called.
    temp.preConcatenate(t);
    if (temp.getDeterminant() == 0) {
      System.err.println(getTransform()+"\n"+t+"\n"+temp);
      throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
    }
    setTransform(temp);
  }
  


  /**
   * Returns whether the text box has a selection
   **/
  public boolean hasSelection() {
    int start = textBox.getSelectionStart();
    int end = textBox.getSelectionEnd();
    // Both ends must be set. A selection whose ends are equal also counts.
    return (start != -1 && end != -1);
  }
  

  public void selectAll() {
    int length = getTextLength();
    setSelection(0, length);
  }
  

  public boolean isAllSelected() {
    int length = getTextLength();
    int start = textBox.getSelectionStart();
    int end = textBox.getSelectionEnd();
    // Direction does not matter, so a backward selection from the text length to 0 also counts.
    // With empty text, a selection of (0,0) returns true.
    int min = Math.min(start,end);
    int max = Math.max(start,end);
    return ((min==0)&&(max==length));
  }


    @Override
    public Set<File> getCachedFilesForClipboard() {
        Set<File> files = super.getCachedFilesForClipboard();
        
        // Visits one element per pass: after each pass, index jumps to the element's end offset
        // minus one and is then incremented, landing on the next element's start, and Math.max
        // stops it from moving backwards. For example, with elements [0,5) and [5,9), index goes
        // 0, then 5, then 9 and stops.
        for (int index = 0; index < getTextLength() ; index = Math.max(index, textBox.getParagraph().getBasicElementAt(index).getEndOffset() - 1), index++){
            Paint p = (Paint) textBox.getParagraph().getBasicElementAt(index).getAttribute(BasicElement.Foreground);
            // Both the source file and the cache file of each texture paint are added to the set
            // from the superclass.
            if (p instanceof CachingTexturePaint) {
                CachingTexturePaint ctp = (CachingTexturePaint) p;
                File f1 = ctp.getFile();
                File f2 = ctp.getCacheFile();
                files.add(f1);
                files.add(f2);
            }
        }
        
        return files;
    }

}
