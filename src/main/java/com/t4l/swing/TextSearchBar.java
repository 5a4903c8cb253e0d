/*
 * Highlights every case-insensitive match of the typed query in a text component and moves the
 * selection between matches. Each edit of the field calls search(true), which clears the old
 * highlights, adds new ones, updates the match count and selects the first match from the current
 * selection. Next, Enter, Previous and Shift-Enter call find, which moves from the current
 * selection and wraps at the ends. Highlight tags are kept in highlights, so clearing removes only
 * this bar's marks.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * A bar to find text in a text component: the matches of the typed text
 * (ignoring case) are highlighted as it is typed, and Next and Previous (or
 * Enter and Shift-Enter) select them in turn. Escape hides the bar.
 */
public class TextSearchBar extends JPanel
{
  private static final long serialVersionUID = 1L;

  static final Color MATCH_COLOR = new Color(0xff, 0xee, 0x80);

  /** A bar in the manner of a web browser's find bar: a field with Next and Previous beside it. */
  public static TextSearchBar createFirefoxStyleBar(JTextComponent textComponent)
  {
    return new TextSearchBar(textComponent);
  }

  protected final JTextComponent textComponent;
  protected final JTextField field = new JTextField(20);
  protected final JButton nextButton = new JButton("Next");
  protected final JButton previousButton = new JButton("Previous");
  protected final JLabel status = new JLabel();
  final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(
      MATCH_COLOR);
  /**
   * Holds the tags returned by addHighlight; clearHighlights removes exactly these, so other
   * highlights on the component are left alone.
   */
  final java.util.List<Object> highlights = new java.util.ArrayList<Object>();

  protected TextSearchBar(JTextComponent textComponent)
  {
    super(new FlowLayout(FlowLayout.LEFT, 4, 2));
    this.textComponent = textComponent;
    add(new JLabel("Find:"));
    add(field);
    add(previousButton);
    add(nextButton);
    add(status);

    field.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        search(true);
      }

      public void removeUpdate(DocumentEvent e)
      {
        search(true);
      }

      public void changedUpdate(DocumentEvent e)
      {
        search(true);
      }
    });
    ActionListener next = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        find(true);
      }
    };
    field.addActionListener(next);
    nextButton.addActionListener(next);
    previousButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        find(false);
      }
    });
    // Plain Enter reaches find(true) through the field's action listener; Shift-Enter is bound
    // here in the field's own input map.
    field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK),
        "previous");
    field.getActionMap().put("previous", new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        find(false);
      }
    });
    // With this condition, Escape works while the field or either button has the focus.
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "hide");
    getActionMap().put("hide", new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
        TextSearchBar.this.textComponent.requestFocusInWindow();
      }
    });
  }

  /** The text component this bar searches. */
  public JTextComponent getTextComponent()
  {
    return textComponent;
  }

  public void setVisible(boolean b)
  {
    super.setVisible(b);
    // Hiding also removes the match highlights, so they do not stay painted on the text.
    if (!b)
      clearHighlights();
  }

  void clearHighlights()
  {
    Highlighter h = textComponent.getHighlighter();
    for (Object tag : highlights)
      h.removeHighlight(tag);
    highlights.clear();
  }

  String getContents()
  {
    try
    {
      // If the text cannot be read, the empty string means nothing is found.
      return textComponent.getDocument().getText(0, textComponent.getDocument().getLength());
    }
    catch (BadLocationException e)
    {
      return "";
    }
  }

  /** Highlights every match; when selectFirst is set, selects the first from the caret on. */
  void search(boolean selectFirst)
  {
    clearHighlights();
    String query = field.getText().toLowerCase();
    if (query.length() == 0)
    {
      status.setText("");
      return;
    }
    // The query and the text are both lowercased, so indexOf ignores case, and the indexes are
    // used as document offsets.
    String text = getContents().toLowerCase();
    Highlighter h = textComponent.getHighlighter();
    int count = 0;
    // Each search resumes after the end of the last match, so matches never overlap: "aa" in
    // "aaaa" matches at 0 and 2, a count of 2.
    for (int i = text.indexOf(query); i >= 0; i = text.indexOf(query, i + query.length()))
    {
      count++;
      try
      {
        if (h != null)
          highlights.add(h.addHighlight(i, i + query.length(), painter));
      }
      catch (BadLocationException e)
      {
        // A stale offset stops highlighting; the count then covers only the matches found so far.
        break;
      }
    }
    status.setText(count == 1 ? "1 match" : count + " matches");
    if (selectFirst && count > 0)
    {
      // Collapsing the caret to the selection start lets find(true) pick a match that begins at
      // the old selection. Typing "a" then "ab" keeps the selection at the same offset instead of
      // jumping ahead.
      textComponent.setCaretPosition(Math.min(textComponent.getSelectionStart(), text.length()));
      find(true);
    }
  }

  /** Selects the next (or previous) match, wrapping around the ends. */
  void find(boolean forward)
  {
    String query = field.getText().toLowerCase();
    if (query.length() == 0)
      return;
    String text = getContents().toLowerCase();
    int i;
    if (forward)
    {
      // Starting at the selection end skips the current match; with no later match, the search
      // wraps to the first.
      i = text.indexOf(query, textComponent.getSelectionEnd());
      if (i < 0)
        i = text.indexOf(query);
    }
    else
    {
      // Starting one before the selection start skips the current match. From offset 0 the start
      // is -1, which finds nothing, so the search wraps to the last match.
      i = text.lastIndexOf(query, textComponent.getSelectionStart() - 1);
      if (i < 0)
        i = text.lastIndexOf(query);
    }
    if (i < 0)
      return;
    textComponent.select(i, i + query.length());
    try
    {
      // The match is scrolled into view when it has a position on screen.
      java.awt.Rectangle r = textComponent.modelToView(i);
      if (r != null)
        textComponent.scrollRectToVisible(r);
    }
    catch (BadLocationException e)
    {
      // the match is no longer in the document
    }
  }
}
