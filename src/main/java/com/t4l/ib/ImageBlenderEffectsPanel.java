/*
 * Builds a panel that lists image effects on two levels: a home view of five category folders and,
 * inside each folder, icon labels for that category's effects. Selection changes run
 * updateButtonsRunnable to set the Apply and Edit buttons. A double-click, or Apply, on a category
 * opens it through updateLabel; on an effect it starts applyEffectRunnable on a new thread. That
 * runnable filters the selected unlocked document members, locks them, renders and filters each
 * one, and performs one action whose hook releases the locks. The effect actions live in the
 * frame's shared EffectsActions and are built only while its fxMosaic is null, while each panel
 * builds its own labels.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.filters.editors.FilterDialog;
import com.t4l.raster.looks.Look;
import com.t4l.swing.DragList;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReplaceImageAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImageBlenderEffectsPanel extends JPanel implements Localizable {

  /**
   * Read twice by init; returning false leaves the toolbar and heading out of the layout, though
   * updateLabel still updates them.
   */
  public boolean showNavigationControls() {
    return true;
  }

  /**
   * Stores only the frame and does not call init, so list, model and the buttons stay null until
   * init runs; setEnabled or updateLabel before that would fail.
   */
  public ImageBlenderEffectsPanel(ApplicationFrame af) {
    this.af = af;
  }

  public ImageBlenderEffectsPanel(ApplicationFrame af, DocumentManager doc,
      SelectionModel selectionModel) {
    this.af = af;
    this.doc = doc;
    this.selectionModel = selectionModel;
    // Field initializers such as actionListener, updateButtonsRunnable and mouseListener have
    // already run by this point, so init can register them.
    init();
  }

  @Override
  public void setEnabled(boolean enabled) {
    list.setEnabled(enabled);
    // Enabling recomputes the buttons from the current selection rather than turning both on, so
    // Edit stays off for a category or an effect without an editor.
    if (enabled)
      updateButtonsRunnable.run();
    else {
      // Clearing the selection also fires the selection listener; the explicit disables below keep
      // both buttons off either way.
      list.clearSelection();
      applyEffect.setEnabled(enabled);
      editEffect.setEnabled(enabled);
    }
  }

  /**
   * The category keys also identify the open folder: updateLabel compares its argument against
   * these fields with ==, so a caller must pass these very String instances.
   */
  protected String ARTISTIC_KEY = "ImageBlenderEffectsPanel.Artistic";

  protected String DISTORT_KEY = "ImageBlenderEffectsPanel.Distort";

  protected String ENHANCE_KEY = "ImageBlenderEffectsPanel.Enhance";

  protected String PHOTOGRAPHIC_KEY = "ImageBlenderEffectsPanel.Photographic";

  protected String STYLIZE_KEY = "ImageBlenderEffectsPanel.Stylize";

  protected String EDITEFFECT_KEY = "ImageBlenderEffectsPanel.Edit";

  protected String APPLYEFFECT_KEY = "ImageBlenderEffectsPanel.Apply";

  protected String OPENEFFECT_KEY = "ImageBlenderEffectsPanel.Open";

  protected String HOME_KEY = "ImageBlenderEffectsPanel.home";

  ApplicationFrame af;

  DocumentManager doc;

  SelectionModel selectionModel;

  RoundedBorder roundedBorder;

  Color bkgnd;

  DragList list;

  JScrollPane scrollingList;

  protected SortedListModel model;

  LocalizedButton editEffect, applyEffect;

  EffectsActions actions;

  /**
   * Zero or less means setListIconSize leaves icons at their natural size; updateLabel reapplies
   * the stored size on every refill.
   */
  protected int DEFAULT_ICON_SIZE = 0;

  LocalizedButton homeButton, backButton;

  JLabel currentLabel = new JLabel("");

  /**
   * Set by updateLabel to the key it received, so it is null on the home view once initActions has
   * run.
   */
  protected String currentDirectory = "";

  protected ComparableJLabel fxCategoryArtistic,
      fxCategoryDistort,
      fxCategoryEnhance, fxCategoryPhotographic,
      fxCategoryStylize;

  protected ComparableJLabel fxColoredPencil, fxCrosshatch, fxGraphicPen, fxMosaic, fxOilPaint,
      fxPastels, fxScribble, fxWaterColor;

  protected ComparableJLabel fxBevel, fxCool3D, fxCoolEdge, fxExplode, fxJumble, fxPageCurl,
      fxPinch, fxRipple, fxScatter, fxSwirl;

  protected ComparableJLabel fxAutoEnhance, fxBrightness, fxHue, fxLevels, fxRemoveNoise,
      fxSharpen, fxSoften;

  protected ComparableJLabel fxBlur, fxDuotone, fxGrayscale, fxLensFlare, fxMotionBlur, fxNegative,
      fxRedEyeReduction, fxSepia, fxSolarize;

  protected ComparableJLabel fxBlockPrint, fxEdge, fxEmboss, fxNoise, fxSeamless, fxTexture,
      fxThreshold;

  /**
   * Holds every category and effect label, so updateLocale can retranslate labels that are not
   * currently in the list model.
   */
  protected Vector allLabels = new Vector();

  protected void init() {
    // The folder icon URL goes into a field because initActions, called later in init, reads it.
    if (OSTricks.usingMac)
      folderIconUrl = ImageBlenderEffectsPanel.class
          .getResource("resources/mac_folder32.png");
    else
      folderIconUrl = ImageBlenderEffectsPanel.class
          .getResource("resources/win_folder32.png");
    
    // One colour is shared by the rounded border, the toolbar and the tint of the contents.
    bkgnd = ImageBlender.LIGHT_ORANGE;

    roundedBorder = new RoundedBorder(bkgnd);
    setBorder(roundedBorder);

    // All children go into this inner panel, which fills the whole panel because its constraints
    // have weight 1 in both directions.
    JPanel realContents = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    setLayout(new GridBagLayout());
    add(realContents, c);

    ImageIcon homeIcon = ImageUtilities
        .getIcon(ImageBlenderEffectsPanel.class
            .getResource("resources/buttonHome.png"));
    ImageIcon backIcon = ImageUtilities
        .getIcon(ImageBlenderEffectsPanel.class
            .getResource("resources/buttonBackArrow.png"));

    // Both navigation buttons share actionListener, which tells them apart by event source.
    backButton = new LocalizedButton(backIcon);
    homeButton = new LocalizedButton(homeIcon);
    backButton.addActionListener(actionListener);
    homeButton.addActionListener(actionListener);

    JToolBar weeToolbar = new JToolBar();
    weeToolbar.setFloatable(false);
    weeToolbar.setBackground(bkgnd);
    homeButton.setOpaque(false);
    backButton.setOpaque(false);
    weeToolbar.add(homeButton);
    weeToolbar.add(backButton);
    MiscAWT.tintPanel(weeToolbar, bkgnd);
    
    model = new SortedListModel();
    list = new DragList(model);

    // The renderer lays out labels in icon mode with two fixed columns.
    ResourceLabelListCellRenderer.FixedColumnCount renderer = new ResourceLabelListCellRenderer.FixedColumnCount(
        LibraryViewPreference.Mode.icon, 2, list);
    renderer.setList(list);
    renderer.setPaintDecorations(false);
    renderer.setPaintUnselectedFrame(false);
    list.setCellRenderer(renderer);

    // A visible row count of -1 with HORIZONTAL_WRAP lets the list wrap items into as many rows as
    // the width demands.
    list.setVisibleRowCount(-1);
    list.setBackground(Color.white);
    list.setOpaque(true);
    list.setValueIsAdjusting(true);

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);

    list.addMouseListener(mouseListener);
    // Every selection change, including the clearSelection inside updateLabel, recomputes the
    // button state.
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateButtonsRunnable.run();
      }
    });

    // initActions ends with updateLabel(null), which needs model, list, the navigation buttons and
    // currentLabel, so it must come after they are created.
    initActions();

    // Fixed list height of 260 pixels; preferred, minimum and maximum heights are all set to it
    // while each width is kept.
    int height = 65 * 4;

    scrollingList = new JScrollPane();
    scrollingList.setViewportView(list);

    // The list wraps to the viewport width, so no horizontal bar is needed; the vertical bar is
    // always shown so the viewport width stays the same whether or not a category overflows.
    scrollingList
        .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList
        .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    Dimension d1 = scrollingList.getPreferredSize();
    Dimension d2 = scrollingList.getMinimumSize();
    Dimension d3 = scrollingList.getMaximumSize();

    scrollingList.setPreferredSize(new Dimension(d1.width, height));
    scrollingList.setMinimumSize(new Dimension(d2.width, height));
    scrollingList.setMaximumSize(new Dimension(d3.width, height));

    editEffect = new LocalizedButton(Strings.getDefaultStrings(), EDITEFFECT_KEY);
    applyEffect = new LocalizedButton(Strings.getDefaultStrings(), APPLYEFFECT_KEY);
    // Both buttons start disabled because nothing is selected yet.
    applyEffect.setEnabled(false);
    editEffect.setEnabled(false);

    editEffect.addActionListener(actionListener);
    applyEffect.addActionListener(actionListener);

    // Grid: row 0 holds the toolbar and the folder heading, row 1 the list across two columns, row
    // 2 the button panel.
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 3, 0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    if (showNavigationControls())
      realContents.add(weeToolbar, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    if (showNavigationControls())
      realContents.add(currentLabel, gbc);

    gbc.insets = new Insets(3, 5, 3, 5);
    gbc.fill = GridBagConstraints.BOTH;

    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weighty = 1.0;
    gbc.weightx = 1.0;

    realContents.add(scrollingList, gbc);

    // The button panel is centred in row 2 without stretching, since fill is NONE for it.
    JPanel weepanel = new JPanel(new GridBagLayout());
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridy = 2;
    gbc.weighty = 0.0;
    realContents.add(weepanel, gbc);

    // The same constraints object is reset for the inner panel: Apply at column 0, Edit at column
    // 1.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    weepanel.add(applyEffect, gbc);

    gbc.gridx++;
    weepanel.add(editEffect, gbc);
    
    // Tinting runs after every child is added so the background reaches them all.
    MiscAWT.tintPanel(realContents, bkgnd);
  }

  protected EffectsActions getActions() {
    // Requires the frame to be an ImageBlenderFrame; any other ApplicationFrame throws
    // ClassCastException here.
    return ((ImageBlenderFrame) af).effects;
  }

  URL folderIconUrl;

  protected void initActions() {
    // One folder image is shared by all five category labels.
    ImageIcon folder = new ImageIcon(ImageUtilities
        .createBufferedImage(folderIconUrl));

    fxCategoryArtistic = new ComparableJLabel(Strings.getDefaultStrings(),
        ARTISTIC_KEY, folder, JLabel.LEADING);
    fxCategoryDistort = new ComparableJLabel(Strings.getDefaultStrings(),
        DISTORT_KEY, folder, JLabel.LEADING);
    fxCategoryEnhance = new ComparableJLabel(Strings.getDefaultStrings(),
        ENHANCE_KEY, folder, JLabel.LEADING);
    fxCategoryPhotographic = new ComparableJLabel(Strings
        .getDefaultStrings(), PHOTOGRAPHIC_KEY, folder, JLabel.LEADING);
    fxCategoryStylize = new ComparableJLabel(Strings.getDefaultStrings(),
        STYLIZE_KEY, folder, JLabel.LEADING);

    allLabels.add(fxCategoryArtistic);
    allLabels.add(fxCategoryDistort);
    allLabels.add(fxCategoryEnhance);
    allLabels.add(fxCategoryPhotographic);
    allLabels.add(fxCategoryStylize);

    actions = getActions();
    // fxMosaic serves as the marker that the frame's shared actions are already built; a later
    // panel skips this block and reuses the same action objects. createLabel reads each action's
    // "localizationKey" and SMALL_ICON values, so every action made here must carry both.
    if (actions.fxMosaic == null) {
      actions.fxColoredPencil = actions
          .makeAction("fxColoredPencil",
              "ib/resources/ib3_effect_icons/artistic/fxColoredPencil.jpg");
      actions.fxCrosshatch = actions
          .makeAction("fxCrosshatch",
              "ib/resources/ib3_effect_icons/artistic/fxCrosshatch.jpg");
      actions.fxGraphicPen = actions
          .makeAction("fxGraphicPen",
              "ib/resources/ib3_effect_icons/artistic/fxGraphicPen.jpg");
      actions.fxMosaic = actions.makeAction("fxMosaic",
          "ib/resources/ib3_effect_icons/artistic/fxMosaic.jpg");
      actions.fxOilPaint = actions.makeAction("fxOilPaint",
          "ib/resources/ib3_effect_icons/artistic/fxOilPaint.jpg");
      actions.fxPastels = actions.makeAction("fxPastels",
          "ib/resources/ib3_effect_icons/artistic/fxPastels.jpg");
      actions.fxStainedGlass = actions.makeAction("fxStainedGlass",
          "ib/resources/ib3_effect_icons/artistic/fxStainedGlass.jpg");
      actions.fxStipple = actions.makeAction("fxStipple",
          "ib/resources/ib3_effect_icons/artistic/fxStipple.jpg");
      actions.fxScribble = actions.makeAction("fxScribble",
          "ib/resources/ib3_effect_icons/artistic/fxScribble.jpg");
      actions.fxWaterColor = actions.makeAction("fxWaterColor",
          "ib/resources/ib3_effect_icons/artistic/fxWaterColor.jpg");

      actions.fxBevel = actions.makeAction("fxBevel",
          "ib/resources/ib3_effect_icons/distort/fxBevel.jpg");
      actions.fxCool3D = actions.makeAction("fxCool3D",
          "ib/resources/ib3_effect_icons/distort/fxCool3D.png");
      actions.fxCoolEdge = actions.makeAction("fxCoolEdge",
          "ib/resources/ib3_effect_icons/distort/fxCoolEdge.png");
      actions.fxExplode = actions.makeAction("fxExplode",
          "ib/resources/ib3_effect_icons/distort/fxExplode.jpg");
      actions.fxJumble = actions.makeAction("fxJumble",
          "ib/resources/ib3_effect_icons/distort/fxJumble.jpg");
      actions.fxPageCurl = actions.makeAction("fxPageCurl",
          "ib/resources/ib3_effect_icons/distort/fxPageCurl.png");
      actions.fxPinch = actions.makeAction("fxPinch",
          "ib/resources/ib3_effect_icons/distort/fxPinch.jpg");
      actions.fxRipple = actions.makeAction("fxRipple",
          "ib/resources/ib3_effect_icons/distort/fxRipple.jpg");
      actions.fxScatter = actions.makeAction("fxScatter",
          "ib/resources/ib3_effect_icons/distort/fxScatter.jpg");
      actions.fxSwirl = actions.makeAction("fxSwirl",
          "ib/resources/ib3_effect_icons/distort/fxSwirl.jpg");

      actions.fxAutoEnhance = actions.makeAction("fxAutoEnhance",
          "ib/resources/ib3_effect_icons/enhance/fxAutoEnhance.jpg");
      actions.fxBrightness = actions.makeAction("fxBrightness",
          "ib/resources/ib3_effect_icons/enhance/fxBrightness.jpg");
      // The enhance action is stored as fxHSL, and its label below goes into the field fxHue.
      actions.fxHSL = actions.makeAction("fxHSL",
          "ib/resources/ib3_effect_icons/enhance/fxHue.jpg");
      actions.fxLevels = actions.makeAction("fxLevels",
          "ib/resources/ib3_effect_icons/enhance/fxLevels.jpg");
      actions.fxRemoveNoise = actions.makeAction("fxRemoveNoise",
          "ib/resources/ib3_effect_icons/enhance/fxRemoveNoise.jpg");
      actions.fxSharpen = actions.makeAction("fxSharpen",
          "ib/resources/ib3_effect_icons/enhance/fxSharpen.jpg");
      actions.fxSoften = actions.makeAction("fxSoften",
          "ib/resources/ib3_effect_icons/enhance/fxSoften.jpg");

      actions.fxBlur = actions.makeAction("fxBlur",
          "ib/resources/ib3_effect_icons/photo/fxBlur.jpg");
      actions.fxDuotone = actions.makeAction("fxDuotone",
          "ib/resources/ib3_effect_icons/photo/fxDuotone.jpg");
      actions.fxGrayscale = actions.makeAction("fxGrayscale",
          "ib/resources/ib3_effect_icons/photo/fxGrayscale.jpg");
      actions.fxLensFlare = actions.makeAction("fxLensFlare",
          "ib/resources/ib3_effect_icons/photo/fxLensFlare.jpg");
      actions.fxMotionBlur = actions.makeAction("fxMotionBlur",
          "ib/resources/ib3_effect_icons/photo/fxMotionBlur.jpg");
      actions.fxNegative = actions.makeAction("fxNegative",
          "ib/resources/ib3_effect_icons/photo/fxNegative.jpg");
      actions.fxRedEyeReduction = actions.makeAction("fxRedEyeReduction",
          "ib/resources/ib3_effect_icons/photo/fxRedEye.jpg");
      actions.fxSepia = actions.makeAction("fxSepia",
          "ib/resources/ib3_effect_icons/photo/fxSepia.jpg");
      actions.fxSolarize = actions.makeAction("fxSolarize",
          "ib/resources/ib3_effect_icons/photo/fxSolarize.jpg");

      actions.fxBlockPrint = actions.makeAction("fxBlockPrint",
          "ib/resources/ib3_effect_icons/stylize/fxBlockPrint.jpg");
      actions.fxEdge = actions.makeAction("fxEdge",
          "ib/resources/ib3_effect_icons/stylize/fxEdge.jpg");
      actions.fxEmboss = actions.makeAction("fxEmboss",
          "ib/resources/ib3_effect_icons/stylize/fxEmboss.jpg");
      actions.fxNoise = actions.makeAction("fxNoise",
          "ib/resources/ib3_effect_icons/stylize/fxNoise.jpg");
      actions.fxSeamless = actions.makeAction("fxSeamless",
          "ib/resources/ib3_effect_icons/stylize/fxSeamless.jpg");
      actions.fxTexture = actions.makeAction("fxTexture",
          "ib/resources/ib3_effect_icons/stylize/fxTexture.jpg");
      actions.fxThreshold = actions.makeAction("fxThreshold",
          "ib/resources/ib3_effect_icons/stylize/fxThreshold.jpg");
    }

    // Labels are built per panel even when the actions were shared; each label takes its icon from
    // the action's SMALL_ICON.
    fxColoredPencil = createLabel(actions.fxColoredPencil);
    fxCrosshatch = createLabel(actions.fxCrosshatch);
    fxGraphicPen = createLabel(actions.fxGraphicPen);
    fxMosaic = createLabel(actions.fxMosaic);
    fxOilPaint = createLabel(actions.fxOilPaint);
    fxPastels = createLabel(actions.fxPastels);
    fxScribble = createLabel(actions.fxScribble);
    fxWaterColor = createLabel(actions.fxWaterColor);

    fxBevel = createLabel(actions.fxBevel);
    fxCool3D = createLabel(actions.fxCool3D);
    fxCoolEdge = createLabel(actions.fxCoolEdge);
    fxExplode = createLabel(actions.fxExplode);
    fxJumble = createLabel(actions.fxJumble);
    fxPageCurl = createLabel(actions.fxPageCurl);
    fxPinch = createLabel(actions.fxPinch);
    fxRipple = createLabel(actions.fxRipple);
    fxScatter = createLabel(actions.fxScatter);
    fxSwirl = createLabel(actions.fxSwirl);

    fxAutoEnhance = createLabel(actions.fxAutoEnhance);
    fxBrightness = createLabel(actions.fxBrightness);
    fxHue = createLabel(actions.fxHSL);
    fxLevels = createLabel(actions.fxLevels);
    fxRemoveNoise = createLabel(actions.fxRemoveNoise);
    fxSharpen = createLabel(actions.fxSharpen);
    fxSoften = createLabel(actions.fxSoften);

    fxBlur = createLabel(actions.fxBlur);
    fxDuotone = createLabel(actions.fxDuotone);
    fxGrayscale = createLabel(actions.fxGrayscale);
    fxLensFlare = createLabel(actions.fxLensFlare);
    fxMotionBlur = createLabel(actions.fxMotionBlur);
    fxNegative = createLabel(actions.fxNegative);
    fxRedEyeReduction = createLabel(actions.fxRedEyeReduction);
    fxSepia = createLabel(actions.fxSepia);
    fxSolarize = createLabel(actions.fxSolarize);

    fxBlockPrint = createLabel(actions.fxBlockPrint);
    fxEdge = createLabel(actions.fxEdge);
    fxEmboss = createLabel(actions.fxEmboss);
    fxNoise = createLabel(actions.fxNoise);
    fxSeamless = createLabel(actions.fxSeamless);
    fxTexture = createLabel(actions.fxTexture);
    fxThreshold = createLabel(actions.fxThreshold);

    // Starts on the home view, showing the five categories with home and back disabled.
    updateLabel(null);
  }

  protected ComparableJLabel createLabel(AbstractAction action) {
    // The key read here is stored as the label's name, and later lookups pass getName() to
    // ImageFilterUtilities.getImageFilter, so it must name a registered filter.
    String name = (String) action.getValue("localizationKey");
    String localized = ImageFilterUtilities.getLocalizedName(name);
    // The constructor casts the icon's image to BufferedImage, so the action's SMALL_ICON must
    // wrap one.
    ComparableJLabel label = new ComparableJLabel(Strings.getDefaultStrings(),
        name, (ImageIcon) action.getValue(javax.swing.Action.SMALL_ICON), JLabel.CENTER);
    // Replaces the text the constructor derived from the key with the filter's localized name.
    label.setText(localized);
    label.setHorizontalAlignment(JLabel.LEADING);
    label.setName(name);
    label.setBorder(labelBorder);
    allLabels.add(label);
    return label;
  }

  /**
   * A 5-pixel padding on every side; as a field initializer it is set before the constructor calls
   * init, so createLabel never sees it null.
   */
  Border labelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);

  /**
   * List item that pairs a localization key with a preview image; the ResourceLabel overrides
   * report a non-container that is always up to date, and getObject hands out the LocalizedString
   * rather than the label.
   */
  public class ComparableJLabel extends ResourceLabel implements Comparable, Localizable {

    /**
     * Keeps the key so updateLocale can recompute the text for a new locale.
     */
    LocalizedString.Basic text;

    BufferedImage preview;

    public void updateLocale(Locale locale) {
      text.updateLocale(locale);
      setText(text.getLocalizedText());
    }

    public ComparableJLabel(Strings strings, String key) {
      this(strings, key, null, 0);
    }

    public ComparableJLabel(Strings strings, String key, ImageIcon icon,
        int alignment) {
      // The icon must be non-null and its image a BufferedImage, or this cast or call throws.
      preview = (BufferedImage) icon.getImage();
      text = new LocalizedString.Basic(key);
      setText(text.getLocalizedText());
      setHorizontalAlignment(alignment);
    }

    /**
     * The listeners pass this key to updateLabel when a category is opened.
     */
    public String getTextKey() {
      return text.getKey();
    }

    @Override
    public Object getObject() {
      return text;
    }

    @Override
    public BufferedImage getPreview() {
      return preview;
    }

    @Override
    protected boolean _isContainer() {
      return false;
    }

    @Override
    public boolean isUpdated() {
      return true;
    }

    @Override
    public boolean updateIcon() {
      return true;
    }

    /**
     * Orders labels by upper-cased text, so case is ignored: "blur" against "Bevel" compares
     * "BLUR" with "BEVEL"; 'L' is after 'E', so the result is positive and Bevel sorts first. Any
     * non-JLabel argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object obj) {
      if (!(obj instanceof JLabel))
        throw new ClassCastException("A Label object expected.");
      String objtxt = ((JLabel) obj).getText().toUpperCase();
      String mytxt = getText().toUpperCase();

      return mytxt.compareTo(objtxt);
    }
  }

  /**
   * Same case-insensitive ordering as ComparableJLabel, built on LocalizedLabel, whose
   * constructors receive the arguments unchanged.
   */
  class ComparableJLabel2 extends LocalizedLabel implements Comparable {

    public ComparableJLabel2(Strings strings, String key, ImageIcon icon,
        int alignment) {
      super(strings, key, icon, alignment);
    }

    public ComparableJLabel2(Strings strings, String key) {
      super(strings, key);
    }

    public int compareTo(Object obj) {
      if (!(obj instanceof JLabel))
        throw new ClassCastException("A Label object expected.");
      String objtxt = ((JLabel) obj).getText().toUpperCase();
      String mytxt = getText().toUpperCase();

      return mytxt.compareTo(objtxt);
    }
  }

  /**
   * Refills the list: null or HOME_KEY shows the categories, a category key shows that category's
   * effects, and any other key leaves the list empty. Passing HOME_KEY shows the categories but,
   * being non-null, leaves home and back enabled.
   */
  protected void updateLabel(String key) {
    // The same label objects are added again on every visit, so the model is emptied first to
    // avoid duplicates.
    model.removeAllElements();
    // Clearing the selection fires the selection listener, which disables Apply and Edit until the
    // user picks again.
    list.clearSelection();

    int p = 0;
    if (key == null || key == HOME_KEY) {
      model.add(fxCategoryArtistic);
      model.add(fxCategoryDistort);
      model.add(fxCategoryEnhance);
      model.add(fxCategoryPhotographic);
      model.add(fxCategoryStylize);
    }

    if (key == ARTISTIC_KEY) {
      model.add(fxColoredPencil);
      model.add(fxCrosshatch);
      model.add(fxGraphicPen);
      model.add(fxMosaic);
      model.add(fxOilPaint);
      model.add(fxPastels);
      model.add(fxScribble);
      model.add(fxWaterColor);
    } else if (key == DISTORT_KEY) {
      model.add(fxBevel);
      model.add(fxCool3D);
      model.add(fxCoolEdge);
      model.add(fxExplode);
      model.add(fxJumble);
      model.add(fxPageCurl);
      model.add(fxPinch);
      model.add(fxRipple);
      model.add(fxScatter);
      model.add(fxSwirl);
    } else if (key == ENHANCE_KEY) {
      model.add(fxAutoEnhance);
      model.add(fxBrightness);
      model.add(fxHue);
      model.add(fxLevels);
      model.add(fxRemoveNoise);
      model.add(fxSharpen);
      model.add(fxSoften);
    } else if (key == PHOTOGRAPHIC_KEY) {
      model.add(fxBlur);
      model.add(fxDuotone);
      model.add(fxGrayscale);
      model.add(fxLensFlare);
      model.add(fxMotionBlur);
      model.add(fxNegative);
      model.add(fxRedEyeReduction);
      model.add(fxSepia);
      model.add(fxSolarize);
    } else if (key == STYLIZE_KEY) {
      model.add(fxBlockPrint);
      model.add(fxEdge);
      model.add(fxEmboss);
      model.add(fxNoise);
      model.add(fxSeamless);
      model.add(fxTexture);
      model.add(fxThreshold);
    }

    // Re-applies the stored icon size to the labels just added, since labels outside the model are
    // not rescaled.
    setListIconSize(DEFAULT_ICON_SIZE);

    currentDirectory = key;
    // A null key clears the heading; otherwise the heading is the localized text of the key.
    currentLabel.setText(key == null ? null : Strings.Get(key));

    boolean test = currentDirectory != null;
    homeButton.setEnabled(test);
    backButton.setEnabled(test);
  }

  public void setListFontSize(float fontSize) {
    // deriveFont keeps the current family and style and changes only the size.
    list.setFont(list.getFont().deriveFont(fontSize));
  }

  /**
   * Stores the size and, only when it is positive, replaces the icon of each label now in the
   * model with a square copy; with 32 every icon becomes 32 by 32 whatever its aspect ratio. Each
   * item must hold an ImageIcon.
   */
  public void setListIconSize(int iconSize) {
    DEFAULT_ICON_SIZE = iconSize;
    if (DEFAULT_ICON_SIZE > 0) {
      int size = list.getModel().getSize();
      for (int i = 0; i < size; i++) {
        JLabel item = (JLabel) list.getModel().getElementAt(i);
        Image image = ((ImageIcon) item.getIcon()).getImage();
        ImageIcon icon = new ImageIcon(image.getScaledInstance(
            DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
        item.setIcon(icon);
      }
    }
  }

  /**
   * Prefers the preview canvas's painter member when a canvas exists; without one it falls back to
   * the leading selection if that is a VisualMember, otherwise null. A non-null canvas must be an
   * ImageBlenderPreview.
   */
  public VisualMember getTargetMember() {
    ImageBlenderPreview vcp = (ImageBlenderPreview) af.getVisualCanvasPanel();
    if (vcp != null)
      return vcp.getPainterMember();

    Object m = selectionModel.getLeadingSelection();
    if (m instanceof VisualMember)
      return ((VisualMember) m);
    return null;
  }

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      // Back only acts inside a category, where it returns straight to the home view; at home it
      // does nothing.
      if (src == backButton) {
        if (currentDirectory != null)
          updateLabel(null);
      } else if (src == homeButton) {
        updateLabel(null);
      } else if (src == editEffect) {
        // Edit needs a selected effect; the button is also disabled for categories and for filters
        // without an editor.
        int index = list.getSelectedIndex();
        if (index < 0)
          return;

        prepForFilter();
        // Locked nodes and the parents of selected ImageSelections are dropped before the preview
        // is painted, matching what applyEffectRunnable will later process.
        DocumentNode mems[] = af.getSelectionModel().getSelection();
        mems = Action.isolateUnlockedObjects(mems);
        mems = filter(mems);

        if (mems.length <= 0)
          return;

        // The dialog previews the filter on a rendering of the remaining nodes; the image is
        // flushed once the dialog closes.
        BufferedImage preview = MiscAWT.paint(mems, null, false, true, true);

        JLabel al = (JLabel) model.getElementAt(index);
        ImageFilter filter = ImageFilterUtilities.getImageFilter(al.getName());
        int res = FilterDialog.showDialog(af, preview, filter);
        preview.flush();
        // A result of 1 starts the same apply path as the Apply button, on its own thread so the
        // filtering does not run on the event thread.
        if (res == 1) {
          Thread thread = new Thread(applyEffectRunnable);
          thread.start();
        }
      } else if (src == applyEffect) {
        // Apply doubles as Open: on a category it opens that folder, on an effect it runs the
        // effect in the background. Single selection keeps the array at one item at most.
        Object ob[] = list.getSelectedValues();
        if (ob.length > 1)
          return;

        Object obj = ob[0];
        if (obj == fxCategoryArtistic) {
          updateLabel(fxCategoryArtistic.getTextKey());
        } else if (obj == fxCategoryDistort) {
          updateLabel(fxCategoryDistort.getTextKey());
        } else if (obj == fxCategoryEnhance) {
          updateLabel(fxCategoryEnhance.getTextKey());
        } else if (obj == fxCategoryPhotographic) {
          updateLabel(fxCategoryPhotographic.getTextKey());
        } else if (obj == fxCategoryStylize) {
          updateLabel(fxCategoryStylize.getTextKey());
        } else {
          Thread thread = new Thread(applyEffectRunnable);
          thread.start();
        }
      }
    }
  };

  /**
   * Removes the parent of every selected ImageSelection from the nodes, so
   * that a member is not processed together with a selection inside it.
   */
  private DocumentNode[] filter(DocumentNode[] nodes) {
    // Trace: nodes [M, S] where S is an ImageSelection whose parent is M sets M's slot to null,
    // size drops to 1, and the result is [S]. Nulls are written into the caller's array before
    // compaction, and the array itself is returned when nothing was removed.
    int size = nodes.length;
    for (int i = 0; i < nodes.length; i++) {
      if (!(nodes[i] instanceof ImageSelection))
        continue;
      VisualMember parent = (VisualMember) ((VisualMember) nodes[i])
          .getParent();
      for (int j = 0; j < nodes.length; j++) {
        if (parent == nodes[j]) {
          nodes[j] = null;
          --size;
        }
      }
    }
    if (size == nodes.length)
      return nodes;
    DocumentNode result[] = new DocumentNode[size];
    int count = 0;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null)
        result[count++] = nodes[i];
    }
    return result;
  }

  // Hook for subclasses; does nothing by default.
  protected void prepForFilter() {
  }

  /**
   * Runs on a worker thread and reads the list selection as it stands when the thread starts.
   */
  Runnable applyEffectRunnable = new Runnable() {
    public void run() {
      prepForFilter();

      int index = list.getSelectedIndex();
      if (index < 0)
        return;

      JLabel al = (JLabel) model.getElementAt(index);
      ImageFilter filter = ImageFilterUtilities.getImageFilter(al.getName());

      // An empty selection returns before any lock is taken.
      DocumentNode mems[] = af.getSelectionModel().getSelection();
      if (mems.length <= 0)
        return;

      mems = Action.isolateUnlockedObjects(mems);
      mems = filter(mems);
      if (mems.length <= 0)
        return;

      // The timestamp key names this lock set and is also the event key of the resulting action,
      // so the release hook frees exactly these locks.
      Long key = new Long(System.currentTimeMillis());
      Collection<? extends Lock> locks = DocumentNodeLock.lockProperties(mems);
      // If the locks cannot all be acquired, the runnable returns without changing anything.
      if (!af.getActionManager().acquireLocks(key, locks))
        return;

      // True while this method owns the locks; it becomes false only once an action carrying the
      // release hook is about to be performed, so every other exit (no actions, an exception)
      // releases them in finally.
      boolean needToReleaseLocks = true;

      // The task shows an indeterminate progress bar named after the filter, with its maximum set
      // to the member count.
      final TaskDescription td = af.createTaskDescription(Strings
          .Get("ImageBlenderEffectsPanel.ApplyingEffect")
          + ImageFilterUtilities.getLocalizedName(filter.getName()), Strings
          .Get("ImageBlenderEffectsPanel.Effect"));
      td.setNote(ImageFilterUtilities.getLocalizedName(filter.getName()));
      td.clearStatus();
      td.setIndeterminate(true);
      td.setMaximum(mems.length);
      try {
        Thread.sleep(25);
      } catch (InterruptedException e1) {
        Thread.yield();
      }
      // Collects what should be selected afterwards: the member itself when its pixels are
      // replaced in place, the new image when the member is swapped out.
      HashSet selectionAfterAction = new HashSet();
      try {
        // Parallel to mems; a slot stays null when its member is skipped, locked, too small or
        // fails.
        Action[] actions = new Action[mems.length];
        for (int i = 0; i < mems.length; i++) {
          if (mems[i] instanceof VisualMember) {

            VisualMember member = (VisualMember) mems[i];

            if (!member.isLocked()) {
              try {
                Action action = null;

                // Fast path: an image whose transform is only a translation is filtered directly
                // on a copy of its bitmap, keeping the member itself.
                if (member instanceof VisualImage
                    && member.isTranslationTransform()) {

                  VisualImage vi = (VisualImage) member;
                  BufferedImage bi = vi.getBufferedImage();

                  ImageUtilities.prepImageForTiger(bi, false);
                  // Images one pixel or less wide or tall are left alone, yet the member is still
                  // added to the selection below.
                  if (bi.getWidth() > 1 && bi.getHeight() > 1) {

                    // The copy keeps the member's current image untouched until the action is
                    // performed.
                    bi = ImageUtilities.copy(bi);
                    // Resetting before and after each use keeps filter state from one member out
                    // of the next.
                    filter.reset();
                    filter.filter(bi);

                    filter.reset();

                    action = new ReplaceImageAction(
                        af
                        .getDocumentEditor()
                        .getActionManager()
                        .newActionContext(),
                        vi, bi);

                    // A cancel request raises UserCancelledException after this member is
                    // filtered, before its action is stored.
                    if (td.isCancelled()) {
                      throw new UserCancelledException(
                      "User cancelled filter operation");
                    }

                  }

                  selectionAfterAction.add(member);
                } else {

                  // General path: copies of the three looks are taken for the replacement, and the
                  // node is cloned with the effect of every look switched off, so the rendered
                  // bitmap shows the member without those effects.
                  Look normalLook = (Look) member
                      .getLook(VisualMember.MouseState.DEFAULT).clone();
                  Look rolloverLook = (Look) member
                      .getLook(VisualMember.MouseState.ROLLOVER).clone();
                  Look pressedLook = (Look) member
                      .getLook(VisualMember.MouseState.PRESSED).clone();

                  VisualMember renderedMember = (VisualMember) member
                      .cloneNode();

                  renderedMember
                      .getLook(VisualMember.MouseState.DEFAULT)
                      .getEffect()
                      .setActive(false);
                  renderedMember
                      .getLook(VisualMember.MouseState.ROLLOVER)
                      .getEffect()
                      .setActive(false);
                  renderedMember
                      .getLook(VisualMember.MouseState.PRESSED)
                      .getEffect()
                      .setActive(false);

                  BufferedImage bi = MiscAWT.paint(
                      new Object[] { renderedMember }, null, false,
                      false, true);

                  // As in the fast path, a render one pixel or less in either dimension produces
                  // no action.
                  if (bi.getWidth() > 1 && bi.getHeight() > 1) {

                    filter.reset();
                    filter.filter(bi);
                    filter.reset();

                    td.checkCancellation();

                    VisualImage vi;

                    // A selection keeps its outline: the old shape, passed through the old
                    // transform, becomes the new selection's shape.
                    if (member instanceof ImageSelection) {
                      ImageSelection selection = new ImageSelection(bi);
                      vi = selection;

                      ImageSelection oldShape = (ImageSelection) member;
                      selection.setShape(oldShape.getTransform()
                          .createTransformedShape(oldShape.getShape()));
                    } else
                      vi = new VisualImage(bi);

                    // The replacement takes the clone's bounds, and each copied look has its
                    // corner bounds set to match before being attached.
                    Rectangle2D oldBounds = renderedMember.getBounds();
                    vi.setBounds(oldBounds);

                    normalLook.getTransform().setCornerBounds(oldBounds);
                    rolloverLook.getTransform()
                        .setCornerBounds(oldBounds);
                    pressedLook.getTransform()
                        .setCornerBounds(oldBounds);

                    vi.setLook(VisualMember.MouseState.DEFAULT,
                        normalLook);
                    vi.setLook(VisualMember.MouseState.ROLLOVER,
                        rolloverLook);
                    vi.setLook(VisualMember.MouseState.PRESSED,
                        pressedLook);

                    // ReplaceAction swaps the original member for the filtered image, which is
                    // then what gets selected afterwards.
                    action = new ReplaceAction(af
                        .getDocumentEditor().getActionManager()
                        .newActionContext(), member, vi);
                    selectionAfterAction.add(vi);

                  }
                }

                actions[i] = action;
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
        // Compacts the non-null actions: [A, null, B] counts 2 and becomes [A, B].
        int count = 0;
        for (int i = 0; i < actions.length; i++) {
          if (actions[i] != null)
            count++;
        }
        Action nds[] = new Action[count];
        count = 0;
        for (int i = 0; i < actions.length; i++) {
          if (actions[i] != null) {
            nds[count++] = actions[i];
          }
        }
        actions = nds;

        // One action is used directly, several are wrapped in a CombinedAction, and none leaves
        // action null so nothing is performed and finally releases the locks.
        Action action = null;
        if (actions.length == 1)
          action = actions[0];
        else if (actions.length > 0) {
          action = new CombinedAction(af.getActionManager()
              .newActionContext(), actions);
        }

        if (action != null) {
          action
              .setSelectionAfterAction((DocumentNode[]) selectionAfterAction
                  .toArray(new DocumentNode[selectionAfterAction.size()]));
          action.setEventKey(key);
          // The hooks refresh the buttons and release this key's locks when the action manager
          // runs them.
          action.addActionHook(updateButtonsRunnable);
          action.addActionHook(new ActionHook() {
            public void run(Action.ActionContext context, Action action) {
              af.getActionManager().releaseLocks(key, locks);
            }
          });
          // Cleared before perform, since from here the release hook owns the locks.
          needToReleaseLocks = false;
          af.getDocumentEditor().getActionManager().perform(action);
        }

      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // The task is finished on every exit, including errors and early returns inside this try.
        td.finish();
        if (needToReleaseLocks)
          af.getActionManager().releaseLocks(key, locks);
      }

      updateButtonsRunnable.run();
    }
  };

  /**
   * No selection disables both buttons; a category enables Apply relabelled as Open and disables
   * Edit; an effect enables Apply and enables Edit only when its filter has an editor.
   */
  Runnable updateButtonsRunnable = new Runnable() {
    public void run() {
      Object obj = list.getSelectedValue();

      if (obj == null) {
        applyEffect.setEnabled(false);
        editEffect.setEnabled(false);
      } else {
        if (obj == fxCategoryArtistic || obj == fxCategoryDistort
            || obj == fxCategoryEnhance || obj == fxCategoryPhotographic
            || obj == fxCategoryStylize) {
          applyEffect.setEnabled(true);
          applyEffect
              .setText(new LocalizedString.Basic(OPENEFFECT_KEY));

          editEffect.setEnabled(false);
        } else {
          JLabel al = (JLabel) obj;
          // The filter is looked up from the label's name, which createLabel set to the
          // localization key.
          ImageFilter filter = ImageFilterUtilities.getImageFilter(al
              .getName());

          applyEffect.setEnabled(true);
          applyEffect
              .setText(new LocalizedString.Basic(APPLYEFFECT_KEY));

          editEffect.setEnabled(filter.getEditor() != null);
        }
      }
    }
  };

  /**
   * Only a double-click with exactly one selected item acts, mirroring the Apply button: a
   * category opens, an effect runs on a new thread. Single clicks are handled by the selection
   * listener.
   */
  MouseListener mouseListener = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      Object ob[] = list.getSelectedValues();
      if (ob.length != 1)
        return;

      if (e.getClickCount() == 2) {
        Object obj = ob[0];

        if (obj == fxCategoryArtistic) {
          updateLabel(fxCategoryArtistic.getTextKey());
        } else if (obj == fxCategoryDistort) {
          updateLabel(fxCategoryDistort.getTextKey());
        } else if (obj == fxCategoryEnhance) {
          updateLabel(fxCategoryEnhance.getTextKey());
        } else if (obj == fxCategoryPhotographic) {
          updateLabel(fxCategoryPhotographic.getTextKey());
        } else if (obj == fxCategoryStylize) {
          updateLabel(fxCategoryStylize.getTextKey());
        } else {
          Thread thread = new Thread(applyEffectRunnable);
          thread.start();
        }
      }
    }
  };

  public void updateLocale(Locale locale) {
    // Retranslates every registered label, shown or not; each entry added in this class is a
    // ComparableJLabel, so the instanceof check passes for all of them.
    for (int i = 0; i < allLabels.size(); i++) {
      if (allLabels.get(i) instanceof Localizable) {
        ((Localizable) allLabels.get(i)).updateLocale(locale);
      }
    }
  }

}
