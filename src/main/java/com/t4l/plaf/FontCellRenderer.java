/*
 * Renders font names in a combo box list, each in its own face at the list's font size when that
 * face can draw its own name. A FontValue for each name and size is built once and kept in the
 * static fontTable. Whether a face can draw its name is also saved in the roaming preferences, so
 * later runs skip that check. While the trigger component is hidden, cells use only the default
 * combo box font. The class's static block starts FontInitialization, which fills the cache ahead
 * of time with forced updates.
 */
package com.t4l.plaf;

import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * A list cell renderer that shows each font name in its own font when that
 * font can display the name, and in the default combo box font otherwise.
 * The fonts are cached by name and size.
 */
public class FontCellRenderer extends JLabel implements ListCellRenderer<String> {
      public final static float defaultFontSize = 14;

      private static final long serialVersionUID = 1L;

      private static final String PREFERENCE_PREFIX = "FontCellRenderer.renderable";

      private static class FontValue {
            Font font;
            boolean showNameInFont = false;

            FontValue(String fontName, float size) {
                  font = FontCellRenderer.getFont(fontName);
                  font = font.deriveFont(size);
                  // The stored answer is the string true or false, under one key per font name
                  // shared by all sizes. It is computed with canDisplayUpTo only when no value is
                  // stored yet or there are no roaming preferences; a result of -1 means every
                  // character can be drawn.
                  String prefKey = PREFERENCE_PREFIX + "." + fontName;
                  String prefValue = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(prefKey, null);
                  if (prefValue == null) {
                        prefValue = Boolean.toString(font.canDisplayUpTo(fontName) == -1);
                        if (PreferenceManager.roaming != null)
                              PreferenceManager.roaming.setString(prefKey, prefValue);
                  }
                  showNameInFont = "true".equals(prefValue);
            }
      }

      /**
       * The trigger decides whether real font lookups are done. A null trigger is rejected at once
       * because getListCellLabel reads it on every call.
       */
      public FontCellRenderer(JComponent triggerComponent) {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            trigger = triggerComponent;
            if (trigger == null)
                  throw new NullPointerException();
      }

      static {
            FontInitialization.start();
      }
      static Hashtable<String, FontValue> fontTable = new Hashtable<String, FontValue>();
      static final Font defaultFont = UIManager.getFont("ComboBox.font");

      /**
       * Holds the default face derived for each size, keyed by the boxed float size, separately
       * for each renderer instance.
       */
      Map<Number, Font> defaultFontMap = new HashMap<Number, Font>();

      private Font getDefaultFontWithSize(float size) {
            Font font = defaultFontMap.get(size);
            if (font == null) {
                  font = defaultFont.deriveFont(size);
                  defaultFontMap.put(size, font);
            }
            return font;
      }

      JComponent trigger;

      public JLabel getListCellLabel(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {
            return getListCellLabel(list, value, index, isSelected, cellHasFocus, false);
      }

      protected JLabel getListCellLabel(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus, boolean forceFontUpdate) {
            Object fontName = value;
            boolean isShowing = false;
            isShowing = trigger.isShowing();
            float fontSize = list == null ? defaultFontSize : list.getFont().getSize2D();

            // While the trigger is hidden and no update is forced, the name is shown in the
            // default face without building any FontValue, and colors and border are left as they
            // were.
            if (!forceFontUpdate && !isShowing) {
                  setText((String) fontName);
                  if (list == null || list.getFont() == null) {
                        super.setFont(defaultFont.deriveFont(defaultFontSize));
                  } else {
                        super.setFont(getDefaultFontWithSize(fontSize));
                  }
                  return this;
            }

            if (fontName == null)
                  setText("");
            else {

                  // The key is the name followed by the size text, so Serif at 14 is stored as
                  // Serif14.0 and each size gets its own entry.
                  String fontKey = fontName + String.valueOf(fontSize);
                  FontValue fv = fontTable.get(fontKey);
                  if (fv == null) {
                        fv = new FontValue((String) fontName, fontSize);
                        fontTable.put(fontKey, fv);
                  }

                  if (fv.showNameInFont)
                        super.setFont(fv.font);
                  else
                        super.setFont(getDefaultFontWithSize(fontSize));
                  setText((String) fontName);
                  if (isSelected) {
                        setBackground(UIManager.getColor("ComboBox.selectionBackground"));
                        setForeground(UIManager.getColor("ComboBox.selectionForeground"));
                  } else {
                        setBackground(UIManager.getColor("ComboBox.background"));
                        setForeground(UIManager.getColor("ComboBox.foreground"));
                  }
                  setBorder(BorderFactory.createEmptyBorder(7, 2, 7, 2));
            }

            return this;
      }

      /**
       * Ignores outside font changes so the list or look and feel cannot replace the font chosen
       * for each cell; this class sets its font only through super.setFont.
       */
      public void setFont(Font f) {

      }

      public Component getListCellRendererComponent(JList<? extends String> listbox, String value, int index, boolean isSelected, boolean cellHasFocus) {
            return getListCellLabel(listbox, value, index, isSelected, cellHasFocus, false);
      }

      protected static Font getFont(String fontName) {
            return new Font(fontName, Font.PLAIN, 14);
      }

}
