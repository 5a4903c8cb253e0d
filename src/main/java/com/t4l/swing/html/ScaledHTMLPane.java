/*
 * Provides an HTML editor pane that a host controller can draw scaled or moved. The pane maps
 * coordinates through the controller's screen-to-pane transform in both directions: repaint
 * requests, caret rectangles, mouse points, its screen location and input-method offsets all go
 * through it. With no controller set, it falls back to plain JEditorPane behaviour. It also
 * spell-checks: the selection setters trigger checkSpelling, which marks misspelled words with
 * highlights and records their suggestions by range for getMisspelling.
 */
package com.t4l.swing.html;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.awt.MiscAWT;
import com.t4l.spell.Misspelling;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;
import com.welvovo.geom.TransformUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLDocument;

public class ScaledHTMLPane extends JEditorPane {
	private static final long serialVersionUID = 1L;
  HTMLPaneController     controller;

	public void setController(HTMLPaneController c) {
    controller = c;
    repaint();
  }
  
  public HTMLPaneController getController() {
    return controller;
  }

  /**
   * Returns a new two-element array of the selection start and then the selection end.
   */
  public int[] getSelection() {
    return new int[] {getSelectionStart(), getSelectionEnd()};
  }
  
  /**
   * Always true, so Swing code that checks visibility treats the pane as shown whether or not it
   * is in a displayed window.
   */
  public boolean isShowing() {
    return true;
  }

	public java.awt.Point getLocationOnScreen() {
		if(controller != null) {
			try {
				// The inverse maps pane coordinates to screen. The pane origin is mapped, and the
				// +0.5 then int cast rounds non-negative values, so 12.6 becomes 13.
				AffineTransform transformToScreen = controller.getTransformFromScreen().createInverse();
				Point2D p1 = new Point2D.Double(0, 0);
				Point2D p2 = new Point2D.Double();
				transformToScreen.transform(p1, p2);
				return new java.awt.Point((int)(p2.getX() + 0.5), (int) (p2.getY() + 0.5)  );
			} catch (NoninvertibleTransformException e) {
				return new java.awt.Point(0, 0);
			}
		} else {
			return new java.awt.Point(-1, -1);
		}
	}

	public void setSelectionStart(int i) {
    // The change is measured before the super call, so setting the same offset again does not
    // re-run the spell check.
    boolean changed = getSelectionStart() != i;
    super.setSelectionStart(i);
    if(changed) {
      checkSpelling();
    }
  }

  public void setSelectionEnd(int i) {
    boolean changed = getSelectionEnd() != i;
    super.setSelectionEnd(i);
    if(changed) {
      checkSpelling();
    }
  }

  /**
   * With a controller, the dirty rectangle is not repainted locally. Its two corners are mapped to
   * screen coordinates and the enclosing integer rectangle is handed to the controller.
   */
  public void repaint(long tm, int x, int y, int width, int height) {
		if(controller == null) {
			super.repaint(tm, x, y, width, height);
			return;
		}
		try {
			AffineTransform transformToScreen = controller.getTransformFromScreen().createInverse();
			Point2D p1 = new Point2D.Double(x, y);
			Point2D p2 = new Point2D.Double(x + width, y + height);
			Point2D p3 = new Point2D.Double();
			Point2D p4 = new Point2D.Double();
			transformToScreen.transform(p1, p3);
			transformToScreen.transform(p2, p4);
			Rectangle2D r = new Rectangle2D.Double(p3.getX(), p3.getY(), p4.getX() - p3.getX(), p4.getY() - p3.getY());
			java.awt.Rectangle screenRect = r.getBounds();
			controller.repaintScreenRect(screenRect);
		} catch (NoninvertibleTransformException e) {
			
		}		
  }

  public boolean hasFocus() {
    if(controller != null) {
      return controller.hasFocus();
    }
    return super.hasFocus();
  }

  /**
   * The rectangle from the unscaled view is mapped to screen coordinates. If the transform cannot
   * be inverted, it falls through to the unscaled result.
   */
  public java.awt.Rectangle modelToView(int pos) throws BadLocationException {
    if(controller != null) {
      try {
        java.awt.Rectangle r1 = super.modelToView(pos);
        AffineTransform transform = controller.getTransformFromScreen().createInverse();
        Rectangle2D r2 = TransformUtils.transform(transform, r1);
        return r2.getBounds();
      } catch (NoninvertibleTransformException e) {
      }
    }
    return super.modelToView(pos);
  }

  /**
   * The point is taken as a screen point, mapped into pane coordinates and rounded before the
   * normal lookup.
   */
  public int viewToModel(java.awt.Point pt) {
    if(controller != null) {
      Point2D p2 = new Point2D.Double();
      AffineTransform transform = controller.getTransformFromScreen();
      transform.transform(pt, p2);
      return super.viewToModel(new java.awt.Point( (int) (p2.getX() + 0.5), (int)(p2.getY() + 0.5)   ));
    } else {
      return super.viewToModel(pt);
    }
  }

  public InputContext getInputContext() {
    if(controller != null) {
      return controller.getInputContext();
    }
    return super.getInputContext();
  }

  /**
   * Keeping the selection visible means it still shows when the pane lacks focus.
   */
  public ScaledHTMLPane() {
    super();
    setContentType("text/html");
    setPreferredSize(new Dimension(500, 500));
    setBackground(Color.white);
    getCaret().setSelectionVisible(true);
  }

  /**
   * Wraps the superclass requests and forwards every call to them. Only getLocationOffset converts
   * its screen point into pane coordinates first, and getTextLocation passes the offset through
   * unchanged.
   */
  InputMethodRequests imr = new InputMethodRequests() {
    public AttributedCharacterIterator cancelLatestCommittedText(
      AttributedCharacterIterator.Attribute[] attributes
    ) {
      return getRealInputMethodRequests().cancelLatestCommittedText(attributes);
    }

    public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
      return getRealInputMethodRequests().getCommittedText(beginIndex,endIndex,attributes);
    }
    public int getCommittedTextLength() {
      return getRealInputMethodRequests().getCommittedTextLength();
    }
    public int getInsertPositionOffset() {
      return getRealInputMethodRequests().getInsertPositionOffset();
    }
    public java.awt.font.TextHitInfo getLocationOffset(int x, int y) {
      Point2D p1 = new Point2D.Double(x, y);
      Point2D p2 = new Point2D.Double();
      // With no controller the coordinates pass straight through.
      if(controller == null) {
        return getRealInputMethodRequests().getLocationOffset(x, y);
      }
      AffineTransform transform = controller.getTransformFromScreen();
      transform.transform(p1, p2);      
      return getRealInputMethodRequests().getLocationOffset(( int )(p2.getX() + 0.5), (int) (p2.getY() + 0.5));
    }
    public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
      return getRealInputMethodRequests().getSelectedText(attributes);
    }
    public java.awt.Rectangle getTextLocation(java.awt.font.TextHitInfo offset) {
      return getRealInputMethodRequests().getTextLocation(offset);
    }
  };

  public InputMethodRequests getInputMethodRequests() {
    return imr;
  }

  private InputMethodRequests getRealInputMethodRequests() {
    return super.getInputMethodRequests();
  }

  /**
   * Paints with antialiasing through HTMLFriendlyGraphics2D, clipped to the pane's own size.
   */
  public void paint(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Rectangle2D bounds = new Rectangle2D.Double(0, 0, getWidth(), getHeight());
    g = new HTMLFriendlyGraphics2D(g);
    g.clip(bounds);
    // The inactive selection colour is swapped for the normal highlight during painting, so an
    // unfocused selection looks focused, and the old value is put back afterwards.
    Object oldValue = UIManager.get("TextComponent.selectionBackgroundInactive");
    UIManager.put("TextComponent.selectionBackgroundInactive", SystemColor.textHighlight);
    Boolean includeControls = (Boolean) g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS);
    if(includeControls==null) includeControls = Boolean.FALSE;
    boolean toggledCaret = false;
    // Unless the KEY_INCLUDE_CONTROLS hint is TRUE, a visible caret is hidden for this paint. It
    // is shown again only if it was hidden here.
    if(!includeControls && getCaret().isVisible()) {
      getCaret().setVisible(false);
      toggledCaret = true;
    }
    super.paint(g);
    if(toggledCaret) {
      getCaret().setVisible(true);
    }
    UIManager.put("TextComponent.selectionBackgroundInactive", oldValue);

  }

  /**
   * Re-posts itself when called off the event dispatch thread, so highlights and document
   * attributes are changed only on that thread.
   */
  public void checkSpelling() {
    if(!SwingUtilities.isEventDispatchThread()) {
      MiscAWT.invokeLater(new Runnable() {
        public void run() {
          checkSpelling();
        }
      });
      return;
    }
    
    // Old highlights and suggestions are dropped before any check for whether spelling is active,
    // so turning checking off clears the marks on the next call.
    clearMisspellings();
    if(!isSpellCheckActive())
      return;
    if (!SpellCheck.isActive() || !isSpellCheckEnabled()) return;
    final int docLength = getDocument().getLength();
    {
      HTMLDocument doc = (HTMLDocument) getDocument();
      SimpleAttributeSet s = new SimpleAttributeSet();
      s.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS);
      // Every character's Misspelling attribute is reset to NO_MISSPELLINGS over the whole
      // document before any new check.
      doc.setCharacterAttributes(0, docLength, s, false);
    }
    // we don't do correct spelling on super long pieces of text, since it's slow
    if (docLength < 2000L) {
      // The listener is given the selection start, so the word being typed at the caret is not
      // flagged.
      SpellCheckListener scl = new SpellCheckAdapter(getSelection()[0]);
      SpellChecker sc = SpellCheck.getSpellChecker();
      sc.addSpellCheckListener(scl);
      try {
        String text = getDocument().getText(0, docLength);
        StringWordTokenizer t = new StringWordTokenizer(text);
        sc.checkSpelling(t);
        sc.removeSpellCheckListener(scl);
      } catch (BadLocationException x) {
        x.printStackTrace();
      }
    }
    // Repaints whenever the check ran, including when the text was too long to check.
    repaint();
  }

  boolean spellEnabled = true;

  /**
   * Because the field is transient, a deserialized pane starts with it false.
   */
  transient boolean shouldDoSpellCheck = true;
  public void shouldRunSpellcheck(boolean val) {
    shouldDoSpellCheck = val;
    // Switching off resets the Misspelling attribute over the whole document. Switching on does
    // nothing until checkSpelling is next called.
    if(shouldDoSpellCheck == false) {
      final int docLength = getDocument().getLength();
      HTMLDocument doc = (HTMLDocument) getDocument();
      SimpleAttributeSet s = new SimpleAttributeSet();
      s.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS);
      doc.setCharacterAttributes(0, docLength, s, false);
    }
  }
  
  /** returns true if spell checking should run at this time: it must be requested,
   * enabled, and inline spellcheck must be allowed.
   */
  protected boolean isSpellCheckActive() {
    return (shouldDoSpellCheck && SpellCheck.INLINE_SPELLCHECK_ALLOWED)&& spellEnabled;
  }

  public boolean isSpellCheckEnabled() {
    return spellEnabled;
  }

  public void setSpellCheckEnabled(boolean b) {
    spellEnabled = b;
  }

  /**
   * Holds the tags returned by addHighlight for each flagged word, so clearMisspellings can remove
   * exactly those highlights.
   */
  protected java.util.Stack misspelledTags = new java.util.Stack();

  protected void clearMisspellings() {
    Highlighter h = getHighlighter();
    while (misspelledTags.size() > 0) {
        Object x = misspelledTags.pop();
        h.removeHighlight(x);
    }
    suggestionTable.clear();
  }

  /**
   * Keys are int[] {start, end} arrays, which hash by identity. Lookups must therefore scan every
   * key, and a range added twice is stored twice.
   */
  protected Hashtable suggestionTable = new Hashtable();

  protected void addSuggestions(int start, int end, String[] suggestions) {
    suggestionTable.put(new int[]{start, end}, suggestions);
  }

  public Misspelling getMisspelling(int position) {
    try
    {
      for (Enumeration e = suggestionTable.keys();
           e.hasMoreElements();)
      {
        int[] range = (int[]) e.nextElement();
        // Ranges are half-open. A word at 10 to 15 matches positions 10 to 14, and position 15
        // matches nothing. With overlapping entries, whichever the enumeration gives first wins.
        if(position >= range[0] && position < range[1]) {
          HTMLDocument doc = (HTMLDocument) getDocument();
          return new Misspelling(range[0], doc.getText(range[0], range[1] - range[0]),(String[]) suggestionTable.get(range));
        }
      }
      return null;
    } catch (BadLocationException e) {
      // A bad range from the table is rethrown unchecked, keeping the BadLocationException as the
      // cause.
      RuntimeException e2 = new RuntimeException();
      e2.initCause(e);
      throw e2;
    }
  }

  /**
   * A single painter shared by every pane for the wavy misspelling marks.
   */
  private static WavyHighlighter wavyHighlighter = new WavyHighlighter();

  protected class SpellCheckAdapter implements SpellCheckListener
  {
      int cursorPosition;
      int lastEnd = -1;

      public SpellCheckAdapter(int cursorPosition)
      {
          this.cursorPosition = cursorPosition;

      }

      /**
       * Called by the checker for each unknown word, with its offset in the text that was checked.
       */
      public void spellingError(SpellCheckEvent e)
      {
          String invalidWord = e.getInvalidWord();
          int start = e.getWordContextPosition();
          int end = start + invalidWord.length();
          Highlighter h = getHighlighter();
          // Words whose span contains the caret, ends included, are skipped. For a word at 10 with
          // length 5 (end 15), carets from 10 to 15 suppress it and 16 does not.
          if (start > cursorPosition || cursorPosition > end)
          {
              String[] suggestions = toSuggestionArray(
                SpellCheck.matchCapitalization(e.getInvalidWord(),e.getSuggestions()));
              try {
                Object tag =
                  h.addHighlight(start, end,
                   wavyHighlighter);
                misspelledTags.add(tag);
              } catch (BadLocationException x) {
                x.printStackTrace();
              }
              // Suggestions are recorded even when adding the highlight fails.
              addSuggestions(start, end, suggestions);
          }
          lastEnd = end;
      }

      /**
       * The result has one slot per list entry, in order. Entries that are not a String or one of
       * the two Word types become null rather than being dropped.
       */
      protected String[] toSuggestionArray(java.util.List l) {
        String[] suggestions = new String[l.size()];
        int i = 0;
        for (Iterator iter = l.iterator(); iter.hasNext();) {
          Object o = iter.next();
          if(o instanceof String) {
            suggestions[i] = (String) o;
          } else if(o instanceof com.swabunga.spell.event.Word) {
            suggestions[i] = ((com.swabunga.spell.event.Word) o).getText();
          } else if(o instanceof com.swabunga.spell.engine.Word) {
            suggestions[i] = ((com.swabunga.spell.engine.Word) o).getWord();
          } else {
            suggestions[i] = null;
          }
          i++;
        }
        return suggestions;
      }
  }
}
