/*
 * Builds a font chooser from a family box, a size spinner and three style check boxes, and turns
 * their state into a text AttributeSet. The constructor reads any given attributes into the
 * controls, lays them out in four grid rows, and wires every control to one listener that redraws
 * the preview label. Labels come from static strings that all choosers share, loaded once before
 * the first chooser fills its controls. getAttributeSet reads the controls again on each call, so
 * it reflects whatever the user last set.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A panel to choose a font family, size and style (bold, italic, underline)
 * as a text AttributeSet, with a preview of the choice.
 */
public class FontAttributeSetChooser extends JPanel
{
  private static final long serialVersionUID = 1L;

  static String familyText, sizeText, boldText, italicText, underlineText, previewText;

  /** Reloads the labels that every chooser shares, in the locale of the shared strings. */
  public static void updateStaticLocale(Locale locale)
  {
    familyText = Strings.Get("FontAttributeSetChooser.Family");
    sizeText = Strings.Get("FontAttributeSetChooser.Size");
    boldText = Strings.Get("FontAttributeSetChooser.Bold");
    italicText = Strings.Get("FontAttributeSetChooser.Italic");
    underlineText = Strings.Get("FontAttributeSetChooser.Underline");
    previewText = Strings.Get("FontAttributeSetChooser.Preview");
  }

  /**
   * Shows a chooser in a modal dialog.
   * 
   * @param owner the component the dialog belongs to.
   * @param original the attributes shown first; may be null.
   * @param title the title of the dialog.
   * @return the chosen attributes, or null if the dialog was cancelled.
   */
  public static AttributeSet getAttributeSet(Component owner, AttributeSet original, String title)
  {
    FontAttributeSetChooser chooser = new FontAttributeSetChooser(original);
    // The chooser is built before the dialog opens, so its controls keep the user's choice after
    // the dialog closes and can still be read.
    int i = QDialog.showDialog(owner, title, QDialog.PLAIN_MESSAGE, chooser, null,
        DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null,
        DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
    // Any result other than OK, however the dialog was closed, yields null.
    if (i != DialogFooter.OK_OPTION)
      return null;
    return chooser.getAttributeSet();
  }

  protected FontComboBox family = new FontComboBox("FontAttributeSetChooser.FamilyTip");
  protected JSpinner size = new JSpinner(new SpinnerNumberModel(12, 1, 999, 1));
  protected JCheckBox bold = new JCheckBox();
  protected JCheckBox italic = new JCheckBox();
  protected JCheckBox underline = new JCheckBox();
  protected JLabel preview = new JLabel("", JLabel.CENTER);

  public FontAttributeSetChooser(AttributeSet original)
  {
    super(new GridBagLayout());
    // Only previewText is checked, because updateStaticLocale sets all six labels together.
    if (previewText == null)
      updateStaticLocale(Locale.getDefault());
    bold.setText(boldText);
    italic.setText(italicText);
    underline.setText(underlineText);
    if (original != null)
    {
      family.setSelectedFont(StyleConstants.getFontFamily(original));
      // The size is unboxed straight from the FontSize attribute, so a non-null original is
      // expected to carry it as a Number.
      size.setValue(Integer.valueOf(((Number)original.getAttribute(StyleConstants.FontSize)).intValue()));
      bold.setSelected(StyleConstants.isBold(original));
      italic.setSelected(StyleConstants.isItalic(original));
      underline.setSelected(StyleConstants.isUnderline(original));
    }
    // The layout has four rows: family, size, the three style boxes in columns 1 to 3, and the
    // preview spanning all four columns.
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    add(new JLabel(familyText), c);
    c.gridx++;
    // Spanning three columns lines the family box up with the row of style boxes below it.
    c.gridwidth = 3;
    c.fill = GridBagConstraints.HORIZONTAL;
    add(family, c);
    c.gridx = 0;
    c.gridy++;
    // The constraints object is reused for each add, so width and fill must be reset here or they
    // would carry over to the size row.
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    add(new JLabel(sizeText), c);
    c.gridx++;
    add(size, c);
    c.gridx = 1;
    c.gridy++;
    add(bold, c);
    c.gridx++;
    add(italic, c);
    c.gridx++;
    add(underline, c);
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 4;
    // Only the preview takes weight, so it alone absorbs any extra space in the dialog.
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    add(preview, c);

    ChangeListener changeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        updatePreview();
      }
    };
    family.addChangeListener(changeListener);
    size.addChangeListener(changeListener);
    bold.addChangeListener(changeListener);
    italic.addChangeListener(changeListener);
    underline.addChangeListener(changeListener);
    // Drawn once now so the preview shows the original attributes before any control changes.
    updatePreview();
  }

  void updatePreview()
  {
    Object name = family.getSelectedItem();
    // Bold and italic combine bitwise, for example both checked gives Font.BOLD | Font.ITALIC.
    int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
    // With no family selected, the label's current font is restyled instead; the 12 is replaced by
    // the spinner size in deriveFont below.
    Font base = name == null ? preview.getFont() : new Font(name.toString(), style, 12);
    preview.setFont(base.deriveFont(style, ((Number)size.getValue()).floatValue()));
    String text = previewText;
    // Underline has no Font style bit, so it is shown by wrapping the text in HTML, which JLabel
    // renders.
    preview.setText(underline.isSelected() ? "<html><u>" + text + "</u></html>" : text);
  }

  /** The chosen attributes; the family is left out while none is selected. */
  public AttributeSet getAttributeSet()
  {
    SimpleAttributeSet set = new SimpleAttributeSet();
    Object name = family.getSelectedItem();
    if (name != null)
      StyleConstants.setFontFamily(set, name.toString());
    StyleConstants.setFontSize(set, ((Number)size.getValue()).intValue());
    StyleConstants.setBold(set, bold.isSelected());
    StyleConstants.setItalic(set, italic.isSelected());
    StyleConstants.setUnderline(set, underline.isSelected());
    return set;
  }
}
