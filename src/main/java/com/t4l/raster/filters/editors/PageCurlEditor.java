/*
 * Builds the Swing panel that edits a PageCurl filter's amount, size, background color and curl
 * corner. Two listeners in the inner panel copy slider, combo-box and toggle-button changes into
 * the filter, and call fireChangeListener only when the filter's stored value actually differs.
 * updatePanel works in the other direction, pushing the filter's current values into the controls.
 * The shared adjustingControls flag is set while either direction runs, so neither listener reacts
 * to control updates made by code. Background colors travel as localization keys from bgList and
 * are translated to and from Color constants by two private lookup methods.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.MacSquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PageCurl;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageCurlEditor extends ImageFilterEditor {
  String AMOUNTLABEL_KEY = "PageCurl.Amount";
  String AMOUNT_TIP_KEY = "PageCurl.AmountTip";
  String SIZELABEL_KEY = "PageCurl.Size";
  String SIZE_TIP_KEY = "PageCurl.SizeTip";
  String CORNERLABEL_KEY = "PageCurl.Corner";
  String UL_TIP_KEY = "PageCurl.UpperLeft";
  String UR_TIP_KEY = "PageCurl.UpperRight";
  String LL_TIP_KEY = "PageCurl.LowerLeft";
  String LR_TIP_KEY = "PageCurl.LowerRight";
  String BACKGROUND_KEY = "PageCurl.Background";
  String TRANSPARENT_KEY = "PageCurl.Transparent";
  String WHITE_KEY = "PageCurl.White";
  String BLACK_KEY = "PageCurl.Black";
  String GRAY_KEY = "PageCurl.Gray";
  String LIGHTGRAY_KEY = "PageCurl.LightGray";
  String DARKGRAY_KEY = "PageCurl.DarkGray";
  String RED_KEY = "PageCurl.Red";
  String BLUE_KEY = "PageCurl.Blue";
  String GREEN_KEY = "PageCurl.Green";
  String YELLOW_KEY = "PageCurl.Yellow";
  String ORANGE_KEY = "PageCurl.Orange";
  String PINK_KEY = "PageCurl.Pink";
  String CYAN_KEY = "PageCurl.Cyan";
  String MAGENTA_KEY = "PageCurl.Magenta";

  PageCurl filter;
  SimplePanel simplePanel;

  /**
   * The order here is the combo-box index order that the action listener relies on: index 0 is
   * transparent and index 6 is red. These are the same String references as the key fields, which
   * the identity comparisons in simpleStringToColor rely on.
   */
  String bgList[] = { TRANSPARENT_KEY, WHITE_KEY, BLACK_KEY, GRAY_KEY,
      LIGHTGRAY_KEY, DARKGRAY_KEY, RED_KEY, BLUE_KEY, GREEN_KEY, YELLOW_KEY,
      ORANGE_KEY, PINK_KEY, CYAN_KEY, MAGENTA_KEY };

  public PageCurlEditor(PageCurl filter) {
    super(filter);
    this.filter = filter;

    simplePanel = new SimplePanel();
  }

  /**
   * Shared by both listeners and updatePanel; while it is true, control events are ignored, so
   * code-driven control changes are not written back or re-fired.
   */
  boolean adjustingControls = false;

  class SimplePanel extends JPanel {
    LocalizedFloatSlider effectAmount;
    LocalizedFloatSlider effectsizeAmount;
    LocalizedComboBox optionsBox;

    LocalizedToggleButton ulButton;
    LocalizedToggleButton llButton;
    LocalizedToggleButton urButton;
    LocalizedToggleButton lrButton;

    // Corners: 1 = upper left, 2 = upper right, 3 = lower left, 4 = lower right
    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (adjustingControls)
          return;
        adjustingControls = true;
        Object src = e.getSource();
        boolean fireChanges = false;
        if (src == ulButton) {
          // The filter's corner is compared before it is set, so pressing the already selected
          // corner stores the same value without notifying listeners.
          if (filter.getCorner() != 1)
            fireChanges = true;
          filter.setCorner(1);
        } else if (src == urButton) {
          if (filter.getCorner() != 2)
            fireChanges = true;
          filter.setCorner(2);
        } else if (src == llButton) {
          if (filter.getCorner() != 3)
            fireChanges = true;
          filter.setCorner(3);
        } else if (src == lrButton) {
          if (filter.getCorner() != 4)
            fireChanges = true;
          filter.setCorner(4);
        } else if (src == optionsBox) {
          int selected = optionsBox.getSelectedIndex();
          // An index outside the list, such as -1 for no selection, falls back to 0, which
          // resolves through the transparent key to a null color.
          if (selected < 0 || selected >= bgList.length)
            selected = 0;
          // Example: index 6 gives bgList[6], the red key, which simpleStringToColor turns into
          // Color.red.
          Color selColor = simpleStringToColor(bgList[selected]);
          // Colors are compared by reference, which matches because both sides come from the same
          // Color constants or null.
          if (filter.getColor() != selColor)
            fireChanges = true;
          filter.setColor(selColor);
        }
        if (fireChanges)
          fireChangeListener(new ChangeEvent(this));
        adjustingControls = false;
      }
    };

    ChangeListener changeListener = new ChangeListener() {
      // Handles both sliders, each of which reports values from 0 to 1. The float value is
      // compared with the filter's value first, so a slider event that leaves the value unchanged
      // fires nothing.
      public void stateChanged(ChangeEvent e) {
        if (adjustingControls)
          return;
        adjustingControls = true;
        Object obj = e.getSource();
        boolean fireChanges = false;
        if (obj == effectAmount) {
          if (filter.getAmount() != effectAmount.getFloatValue())
            fireChanges = true;
          filter.setAmount(effectAmount.getFloatValue());
        } else if (obj == effectsizeAmount) {
          if (filter.getSize() != effectsizeAmount.getFloatValue())
            fireChanges = true;
          filter.setSize(effectsizeAmount.getFloatValue());
        }
        if (fireChanges)
          fireChangeListener(e);
        adjustingControls = false;
      }
    };

    /**
     * Pushes the filter's state into every control, with the flag raised so that the resulting
     * control events are ignored. Selecting the button that matches the corner also deselects the
     * others, because the buttons share a ButtonGroup. A corner outside 1 to 4 leaves all four
     * buttons unselected.
     */
    public void updatePanel() {
      adjustingControls = true;
      effectAmount.setFloatValue(filter.getAmount());
      effectsizeAmount.setFloatValue(filter.getSize());
      int c = filter.getCorner();
      ulButton.setSelected(c == 1);
      urButton.setSelected(c == 2);
      llButton.setSelected(c == 3);
      lrButton.setSelected(c == 4);
      optionsBox.setSelectedItem(simpleColorToString(filter.getColor()));
      adjustingControls = false;
    }

    public SimplePanel() {
      super(new GridBagLayout());

      JLabel label = new LocalizedLabel(AMOUNTLABEL_KEY);
      label.setFont(Editor.defaultFont);
      label.setOpaque(false);

      JLabel sizelabel = new LocalizedLabel(SIZELABEL_KEY);
      sizelabel.setFont(Editor.defaultFont);
      sizelabel.setOpaque(false);

      JLabel cornerlabel = new LocalizedLabel(CORNERLABEL_KEY);
      cornerlabel.setFont(Editor.defaultFont);
      cornerlabel.setOpaque(false);

      JLabel bglabel = new LocalizedLabel(BACKGROUND_KEY);
      bglabel.setFont(Editor.defaultFont);
      bglabel.setOpaque(false);

      optionsBox = new LocalizedComboBox(Strings.getDefaultStrings(),
          BACKGROUND_KEY, bgList);
      optionsBox.setSelectedIndex(0);
      optionsBox.setFont(Editor.defaultFont);
      optionsBox.addActionListener(actionListener);

      effectAmount = new LocalizedFloatSlider(0f, 1f, AMOUNT_TIP_KEY);
      effectAmount.addChangeListener(changeListener);

      effectsizeAmount = new LocalizedFloatSlider(0f, 1f, SIZE_TIP_KEY);
      effectsizeAmount.addChangeListener(changeListener);

      // A grid with any number of rows and four columns, so the four corner buttons sit side by
      // side in one row in the order ul, ll, ur, lr.
      JPanel edgecontrols = new JPanel(new GridLayout(0, 4));

      ulButton = new LocalizedToggleButton(ImageUtilities
          .getIcon(PageCurl.class.getResource("resources/pagecurl_ul.png")));
      ulButton.addActionListener(actionListener);
      ulButton.setSelected(true);
      ulButton.setToolTipText(new LocalizedString.Basic(UL_TIP_KEY));

      llButton = new LocalizedToggleButton(ImageUtilities
          .getIcon(PageCurl.class.getResource("resources/pagecurl_ll.png")));
      llButton.addActionListener(actionListener);
      llButton.setSelected(false);
      llButton.setToolTipText(new LocalizedString.Basic(LL_TIP_KEY));

      urButton = new LocalizedToggleButton(ImageUtilities
          .getIcon(PageCurl.class.getResource("resources/pagecurl_ur.png")));
      urButton.addActionListener(actionListener);
      urButton.setSelected(false);
      urButton.setToolTipText(new LocalizedString.Basic(UR_TIP_KEY));

      lrButton = new LocalizedToggleButton(ImageUtilities
          .getIcon(PageCurl.class.getResource("resources/pagecurl_lr.png")));
      lrButton.addActionListener(actionListener);
      lrButton.setSelected(false);
      lrButton.setToolTipText(new LocalizedString.Basic(LR_TIP_KEY));

      // The group makes the corner buttons mutually exclusive, matching the single corner value
      // that the filter holds.
      ButtonGroup group = new ButtonGroup();
      group.add(ulButton);
      group.add(llButton);
      group.add(urButton);
      group.add(lrButton);

      if (OSTricks.usingMac) {
        ulButton.setUI(new MacSquareButtonUI(ulButton, false, false));
        llButton.setUI(new MacSquareButtonUI(llButton, false, false));
        urButton.setUI(new MacSquareButtonUI(urButton, false, false));
        lrButton.setUI(new MacSquareButtonUI(lrButton, false, false));
      } else {
        ulButton.setUI(new RoundedXPButtonUI());
        llButton.setUI(new RoundedXPButtonUI());
        urButton.setUI(new RoundedXPButtonUI());
        lrButton.setUI(new RoundedXPButtonUI());
      }

      edgecontrols.add(ulButton);
      edgecontrols.add(llButton);
      edgecontrols.add(urButton);
      edgecontrols.add(lrButton);

      // Column 0 holds the right-aligned labels at their natural width. Column 1, filled next,
      // holds the controls, which take all the extra width.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets = ImageFilterEditor.normalInsets;
      add(label, c);
      c.gridy++;
      add(sizelabel, c);
      c.gridy++;
      add(bglabel, c);
      c.gridy++;
      add(cornerlabel, c);

      c.gridy = 0;
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      add(effectAmount, c);
      c.gridy++;
      add(effectsizeAmount, c);
      c.gridy++;
      add(optionsBox, c);
      c.gridy++;
      // The corner row is not stretched, so the buttons keep their natural size and sit at the
      // west edge.
      c.fill = GridBagConstraints.NONE;
      add(edgecontrols, c);

      // An empty panel that spans every column with weighty 1 takes up any spare height, which
      // keeps the rows above packed at the top.
      c.gridy++;
      c.gridx = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(new JPanel(), c);

    }
  }

  public JPanel getPanel() {
    return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  /**
   * Only swaps the target filter; the controls show the old values until updatePanel is called. A
   * null argument fails the instanceof test and then throws NullPointerException from getName.
   */
  public void setImageFilter(ImageFilter filter) {
    if (filter instanceof PageCurl)
      this.filter = (PageCurl) filter;
    else
      throw new IllegalArgumentException(
          "Trying to set an unknown ImageFilter: " + filter.getName());
  }

  /**
   * Matches the key by reference. This works for values taken from bgList because it holds these
   * same field references. Any other string, including the transparent key, yields null, which
   * means no background color.
   */
  private Color simpleStringToColor(String sel) {
    if (sel == TRANSPARENT_KEY)
      return null;
    if (sel == WHITE_KEY)
      return Color.white;
    if (sel == BLACK_KEY)
      return Color.black;
    if (sel == GRAY_KEY)
      return Color.gray;
    if (sel == LIGHTGRAY_KEY)
      return Color.lightGray;
    if (sel == DARKGRAY_KEY)
      return Color.darkGray;
    if (sel == RED_KEY)
      return Color.red;
    if (sel == BLUE_KEY)
      return Color.blue;
    if (sel == GREEN_KEY)
      return Color.green;
    if (sel == YELLOW_KEY)
      return Color.yellow;
    if (sel == ORANGE_KEY)
      return Color.orange;
    if (sel == PINK_KEY)
      return Color.pink;
    if (sel == CYAN_KEY)
      return Color.cyan;
    if (sel == MAGENTA_KEY)
      return Color.magenta;

    return null;
  }

  /**
   * Inverse of simpleStringToColor, matched by reference to the Color constants. Null and any
   * other Color instance, even one with the same RGB value as a constant, map to the transparent
   * key.
   */
  private String simpleColorToString(Color sel) {
    if (sel == null)
      return TRANSPARENT_KEY;
    if (sel == Color.white)
      return WHITE_KEY;
    if (sel == Color.black)
      return BLACK_KEY;
    if (sel == Color.gray)
      return GRAY_KEY;
    if (sel == Color.lightGray)
      return LIGHTGRAY_KEY;
    if (sel == Color.darkGray)
      return DARKGRAY_KEY;
    if (sel == Color.red)
      return RED_KEY;
    if (sel == Color.blue)
      return BLUE_KEY;
    if (sel == Color.green)
      return GREEN_KEY;
    if (sel == Color.yellow)
      return YELLOW_KEY;
    if (sel == Color.orange)
      return ORANGE_KEY;
    if (sel == Color.pink)
      return PINK_KEY;
    if (sel == Color.cyan)
      return CYAN_KEY;
    if (sel == Color.magenta)
      return MAGENTA_KEY;

    return TRANSPARENT_KEY;
  }
}
