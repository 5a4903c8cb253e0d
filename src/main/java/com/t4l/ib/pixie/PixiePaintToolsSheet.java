/*
 * Builds the paint-mode inspector sheet: two toolbar rows of tool buttons above a stack of
 * per-tool option editors. A click on any of the twelve buttons goes through one shared listener,
 * which may switch the canvas mode, records the last tool clicked, and then calls updateControls.
 * updateControls makes button selection follow the canvas mode and rebuilds the editor layout in
 * two alignment groups. It rebuilds only when an editor's shouldShow result has changed since the
 * last call, or when a marquee selection exists. The editors must exist before any button can
 * fire, because the listener and updateControls both read brushPainter.
 */
package com.t4l.ib.pixie;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.editors.IBSelectionEditor;
import com.t4l.ib.pixie.editors.PixieEffectsEditor;
import com.t4l.ib.pixie.editors.PixieShadowEditor;
import com.t4l.ib.pixie.editors.PxBrushPainterEditor;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxEraserPainterEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFloodFillEditor;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.ib.pixie.editors.PxRotatableEditor;
import com.t4l.ib.pixie.editors.PxShapesEditor;
import com.t4l.ib.pixie.editors.PxSmudgePainterEditor;
import com.t4l.ib.pixie.editors.stamp.PxStampPainterEditor;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class PixiePaintToolsSheet implements InspectorSheet {

  /**
   * Shared static icons, loaded relative to the Pixie class, for the six paint buttons that are
   * built directly rather than from an action.
   */
  public final static ImageIcon threeDIcon 
      = new ImageIcon(Pixie.class.getResource("resources/button3DBall26.png"));

  public final static ImageIcon pencilIcon 
      = new ImageIcon(Pixie.class.getResource("resources/buttonBrush26.png"));

  public final static ImageIcon markerIcon 
      = new ImageIcon(Pixie.class.getResource("resources/buttonMarker26.png"));

  public final static ImageIcon dryBrushIcon 
      = new ImageIcon(Pixie.class.getResource("resources/buttonDryBrush26.png"));

  public final static ImageIcon smudgeIcon 
      = new ImageIcon(Pixie.class.getResource("resources/buttonSmudge26.png"));

  public final static ImageIcon crayonIcon 
      = new ImageIcon(Pixie.class.getResource("resources/buttonCrayon26.png"));

  ToolbarButton arrowButton;
  ToolbarButton selectionButton;
  ToolbarButton eraserButton;
  ToolbarButton shapesButton;
  ToolbarButton sprayButton;
  ToolbarButton floodButton;
  ToolbarButton pencilButton;
  ToolbarButton penButton;
  ToolbarButton crayonButton;
  ToolbarButton threeDButton;
  ToolbarButton dryBrushButton;
  ToolbarButton smudgeButton;
	/**
	 * Button to re-click in selectDefaultPaintTool; the constructor sets it to pencilButton, and
	 * the listener replaces it with any clicked button except arrowButton.
	 */
	AbstractButton lastClickedPaintTool = null;
	
  PixieFrame appFrame;
  JPanel panel = new JPanel();
  InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);
  /**
   * The order of this list is the order used by both layout passes, the menu and the locale
   * updates, so it follows the creation order in initializeEditors.
   */
  Vector<Editor> editors = new Vector<Editor>();
	
  AbstractT4LToolbar toolRow1;
  AbstractT4LToolbar toolRow2;
  
  PxBrushPainterEditor brushPainter;
  PxStampPainterEditor stampEditor;
  PxSmudgePainterEditor smudgeEditor;

  public PixiePaintToolsSheet (PixieFrame pixieFrame) {
    this.appFrame = pixieFrame;

    // These six buttons are built from actions, so findButton can locate them by their Action; the
    // six built directly below have no action and are selected by hand in updateControls.
    arrowButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.arrowTool, true, 0, true);
    selectionButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.selectionTool, true, 0, true);
    shapesButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.shapesTool, true, 0, true);
    sprayButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.sprayTool, true, 0, true);
    eraserButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.eraserTool, true, 0, true);
    floodButton = appFrame.actions.makeToolbarButton(
        appFrame.actions.floodTool, true, 0, true);
    
    pencilButton = new ToolbarButton(pencilIcon, "PixiePaintTools.pencil");
    penButton = new ToolbarButton(markerIcon, "PixiePaintTools.pen");
    crayonButton = new ToolbarButton(crayonIcon, "PixiePaintTools.crayon");
    threeDButton = new ToolbarButton(threeDIcon, "PixiePaintTools.3D");
    dryBrushButton = new ToolbarButton(dryBrushIcon, "PixiePaintTools.dryBrush");
    smudgeButton = new ToolbarButton(smudgeIcon, "PixiePaintTools.smudge");

    lastClickedPaintTool = pencilButton;
    
    // Each action icon is wrapped in a ScaledIcon of size 26, so it sits at one size with the
    // 26-suffixed icons of the directly built buttons.
    arrowButton.setIcon(new ScaledIcon(arrowButton.getIcon(),26));
    selectionButton.setIcon(new ScaledIcon(selectionButton.getIcon(),26));
    shapesButton.setIcon(new ScaledIcon(shapesButton.getIcon(),26));
    sprayButton.setIcon(new ScaledIcon(sprayButton.getIcon(),26));
    floodButton.setIcon(new ScaledIcon(floodButton.getIcon(),26));
    eraserButton.setIcon(new ScaledIcon(eraserButton.getIcon(),26));
    // Double clicks must reach the mouse listener below, which acts only on a click count of 2.
    eraserButton.setSuppressDoubleClickEvents(false);

    // double-clicking the eraser offers to clear the whole image
    eraserButton.addMouseListener (new MouseAdapter() {
      @Override
      public void mouseClicked (MouseEvent e) {
        if (e.getClickCount() == 2) {

          // Without a canvas panel there is no image to clear, so no dialog is shown.
          if (appFrame.getVisualCanvasPanel() == null) return;
          
          int i = MessageDialog.showDialog(appFrame,
              Strings.getDefaultStrings().getString(
                  "PixieFrame.DoubleClickingEraserTitle"),
              MessageDialog.INFORMATION_ICON,
              Strings.getDefaultStrings().getString(
                  "PixieFrame.DoubleClickingEraserMessage"),
              null, new String[] {
                  Strings.getDefaultStrings().getString("PixieFrame.Cancel"),
                  Strings.Get("PixieFrame.OK") }, null, null, null, true);
          
          // Option 0 is Cancel and -1 is treated the same way, so only the OK choice at index 1
          // goes on to clear the image.
          if (i == 0 || i == -1)
            return;

          Object src = e.getSource();
          if (src == eraserButton) {
            appFrame.clearMainImage( true);
          }
        }
      }
    });
    
    
    // Must run before the listeners are attached, since the shared listener and updateControls
    // call methods on brushPainter.
    initializeEditors();

    toolRow1 = new AbstractT4LToolbar(false);
    toolRow2 = new AbstractT4LToolbar(false);

    // The first button of each row passes 3 as the second argument and the last passes 3 as the
    // third; the buttons between them pass 0 for both.
    toolRow1.add(arrowButton, 3, 0, true);

    toolRow1.add(selectionButton, 0, 0, true);
    toolRow1.add(eraserButton, 0, 0, true);
    
    toolRow1.add(shapesButton, 0, 0, true);
    toolRow1.add(sprayButton, 0, 0, true);
    toolRow1.add(floodButton, 0, 3, true);

    toolRow2.add(pencilButton, 3, 0, true);

    toolRow2.add(penButton, 0, 0, true);
    toolRow2.add(crayonButton, 0, 0, true);

    toolRow2.add(dryBrushButton, 0, 0, true);
    toolRow2.add(threeDButton, 0, 0, true);
    toolRow2.add(smudgeButton, 0, 3, true);

    // All twelve buttons share a single listener, which tells them apart by event source.
    arrowButton.addActionListener(actionListener);
    selectionButton.addActionListener(actionListener);
    eraserButton.addActionListener(actionListener);
    shapesButton.addActionListener(actionListener);
    sprayButton.addActionListener(actionListener);
    floodButton.addActionListener(actionListener);

    pencilButton.addActionListener(actionListener);
    penButton.addActionListener(actionListener);
    crayonButton.addActionListener(actionListener);
    threeDButton.addActionListener(actionListener);
    dryBrushButton.addActionListener(actionListener);
    smudgeButton.addActionListener(actionListener);

    // One border instance, 9 pixels on top and 8 below with no side padding, replaces the default
    // border on every button.
    Border padding = new EmptyBorder(9,0,8,0);
    
    arrowButton.setBorder(padding);
    selectionButton.setBorder(padding);
    eraserButton.setBorder(padding);
    shapesButton.setBorder(padding);
    sprayButton.setBorder(padding);
    pencilButton.setBorder(padding);
    penButton.setBorder(padding);
    crayonButton.setBorder(padding);
    threeDButton.setBorder(padding);
    floodButton.setBorder(padding);
    dryBrushButton.setBorder(padding);
    
    smudgeButton.setBorder(padding);
    
    // The listener is given this sheet and the method name as a string, so renaming updateControls
    // would break the preference hook.
    UIPreference.addChangeListener(
        new BasicWeaklyReferencedChangeListener<PixiePaintToolsSheet>(this,
            "updateControls"));
  }

  /**
   * doClick fires the shared listener, so the canvas mode and the controls update exactly as for a
   * real click; before any click this selects the pencil.
   */
  public void selectDefaultPaintTool() {
  	lastClickedPaintTool.doClick();
  }
  
  /**
   * Row 1 is searched before row 2, and the first matching button wins; false means neither row
   * holds a button for this action.
   */
  public boolean setSelected(Action action, boolean selected) {

    AbstractButton btn;
    btn = findButton(toolRow1, action);
    if (btn != null) {
      btn.setSelected(selected);
      return true;
    }

    btn = findButton(toolRow2, action);
    if (btn != null) {
      btn.setSelected(selected);
      return true;
    }

    return false;
  }

  /**
   * Depth-first search that matches by Action identity. A button is checked as a button and never
   * searched inside, even though AbstractButton is also a Container.
   */
  private static AbstractButton findButton(Container container, Action action) {
    for (int i = 0; i < container.getComponentCount(); i++) {
      Component comp = container.getComponent(i);
      if (comp instanceof AbstractButton) {
        AbstractButton button = (AbstractButton) comp;
        if (button.getAction() == action)
          return button;
      } else if (comp instanceof Container) {
        AbstractButton returnValue = findButton((Container) comp, action);
        if (returnValue != null)
          return returnValue;
      }
    }
    
    return null;
  }

  /**
   * Last shouldShow result seen for each editor. A missing entry counts as a change, so the first
   * updateControls call always rebuilds the layout.
   */
  private Hashtable<Editor, Boolean> previousState = new Hashtable<Editor, Boolean>();

  /**
   * Returns at once without a canvas panel; otherwise syncs selection, rebuilds the layout if
   * needed, and then refreshes every editor.
   */
  public void updateControls() {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null) return;
    
    // While the eyedropper is active, the mode it will revert to is used, so the tool that opened
    // the eyedropper stays highlighted.
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();

    if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
      mode = EyedropperListener.getModeToRevertTo(vcp);
    }
    
    setSelected(appFrame.actions.arrowTool, 
        mode == ImageBlenderPreview.DEFAULT_MODE);
    
    setSelected(appFrame.actions.selectionTool, 
        mode == ImageBlenderPreview.MARQUEE_MODE);
    
    setSelected(appFrame.actions.eraserTool, 
        mode == ImageBlenderPreview.ERASER_MODE);
    
    setSelected(appFrame.actions.shapesTool, 
        mode == ImageBlenderPreview.SHAPES_MODE);
    
    setSelected(appFrame.actions.sprayTool, 
        mode == PixiePreview.STAMP_MODE);

    setSelected(appFrame.actions.smudgeTool, 
        mode == PixiePreview.SMUDGE_MODE);

    // The five brush variants share BRUSH_MODE and are told apart by the brush editor's own
    // buttons. For example, in BRUSH_MODE with the crayon selected there, only crayonButton lights
    // up.
    pencilButton.setSelected(mode == ImageBlenderPreview.BRUSH_MODE && 
    		brushPainter.getPencilButton().isSelected());
    
    penButton.setSelected(mode == ImageBlenderPreview.BRUSH_MODE && 
    		brushPainter.getPenButton().isSelected());
    
    crayonButton.setSelected(mode == ImageBlenderPreview.BRUSH_MODE && 
    		brushPainter.getCrayonButton().isSelected());

    threeDButton.setSelected(mode == ImageBlenderPreview.BRUSH_MODE && 
    		brushPainter.getThreeDButton().isSelected());
    
    dryBrushButton.setSelected(mode == ImageBlenderPreview.BRUSH_MODE && 
    		brushPainter.getDryBrushButton().isSelected());
    
    smudgeButton.setSelected(mode == ImageBlenderPreview.SMUDGE_MODE);

    setSelected(appFrame.actions.floodTool, 
        mode == ImageBlenderPreview.FLOOD_MODE);

    // This pass also stores the new visibility values, which the two layout passes below read
    // back.
    boolean dirty = false;
    for (int i = 0; i < editors.size(); i++) {
      Editor e = editors.get(i);
      boolean shouldShow = e.shouldShow();
      Boolean previous = previousState.get(e);
      if (previous == null || previous.booleanValue() != shouldShow) {
        previousState.put(e, shouldShow);
        dirty = true;
      }
    }

    MarqueeListener marqueeListener 
        = VisualComponentControls.get(vcp, MarqueeListener.class);

    // An existing marquee selection forces a rebuild on every call, even when no editor's
    // visibility has changed.
    if (marqueeListener != null && marqueeListener.hasSelection()) {
      dirty = true;
    }
    
    if (dirty) {

      layout.clear();
      
      // The caller's row gap is saved here and restored after the rebuild. The header rows use 6,
      // and the editor rows use 6, 2 or 4 for touch, small or other screens.
      int previousRowGap = layout.getRowGap();
      layout.setRowGap(6);

      layout.addLabel(new LocalizedString.Basic("Pixie.paintToolsLabel"));

      layout.addRow(toolRow1, 
          2,
          true, new Insets(4,8,0,8));

      layout.addRow(toolRow2, 
          2,
          true, new Insets(0,8,0,8));

      layout.addLabel(new LocalizedString.Basic("Pixie.toolsOptionsLabel"));

      if (UIPreference.isTouchScreen()) {
        layout.setRowGap(6);
      } else if (UIPreference.isSmallScreen()) {
        layout.setRowGap(2);
      } else {
        layout.setRowGap(4);
      }
      
      // Editors with alignment 1 go above the gap and those with alignment 3 below it; any other
      // alignment is never added. The get never returns null here because the first loop stored
      // every editor.
      for (int i = 0; i < editors.size(); i++) {
        if (editors.get(i).getEditingPanelAlignment() == 1 && previousState.get(editors.get(i)).booleanValue()) {
          editors.get(i).addToInspector(layout);
        }
      }

      layout.addGap();
      
      for (int i = 0; i < editors.size(); i++) {
        if (editors.get(i).getEditingPanelAlignment() == 3 && previousState.get(editors.get(i)).booleanValue()) {
          editors.get(i).addToInspector(layout);
        }
      }

      // The inspector is revalidated only if the frame has one, after the panel has been
      // invalidated and repainted.
      panel.invalidate();
      panel.repaint();
      Inspector i = appFrame.getInspector();
      if (i != null) i.revalidate();
      layout.setRowGap(previousRowGap);
      
    }

    // Runs on every call, even when nothing was rebuilt and for editors that are currently hidden.
    for (int i = 0; i < editors.size(); i++) {
      editors.get(i).updateComponents();
    }

  }

  /**
   * Builds the editors in a fixed order and, when debugging, prints each one's construction time
   * in milliseconds. The compound editor at the end is not timed.
   */
  private void initializeEditors() {

    boolean isDebugging = Debugger.isDebugging();
    
    long start;
    
    start = System.currentTimeMillis();
    // Kept in a field as well as the list, because the listener and updateControls reach into its
    // variant buttons.
    brushPainter = new PxBrushPainterEditor(appFrame);
    editors.add(brushPainter);
    if (isDebugging) {
      System.out.println("PxBrushPainterEditor: " 
          + (System.currentTimeMillis() - start));
    }
    
    start = System.currentTimeMillis();
    smudgeEditor = new PxSmudgePainterEditor(appFrame);
    editors.add(smudgeEditor);
    if (isDebugging) {
      System.out.println("PxSmudgePainterEditor: " 
          + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    stampEditor = new PxStampPainterEditor(appFrame);
    editors.add(stampEditor);
    if (isDebugging) {
      System.out.println("PxSprayPainterEditor: " 
          + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    editors.add(new PxEraserPainterEditor(appFrame));
    if (isDebugging) {
      System.out.println("PxEraserPainterEditor: " 
          + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    editors.add(new IBSelectionEditor(appFrame));
    if (isDebugging) {
      System.out.println("IBSelectionEditor:" + (System.currentTimeMillis() - start));
    }
    
    start = System.currentTimeMillis();
    editors.add(new PxShapesEditor(appFrame));
    if (isDebugging) {
      System.out.println("IBShapesEditor: " + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    editors.add(new PxFloodFillEditor(appFrame));
    if (isDebugging) {
      System.out.println("PxFillEditor: " + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    editors.add(new PxColorObservableEditor(appFrame));
    if (isDebugging) {
      System.out.println("PxColorObservableEditor: " + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    editors.add(new PxMakeBackgroundImage(appFrame,
        "PixieEditingPanel.AnchorAll"));
    if (isDebugging) {
      System.out.println("PxMakeBackgroundImage: " + (System.currentTimeMillis() - start));
    }

    start = System.currentTimeMillis();
    // The four editors are wrapped in one CompoundObjectEditor, so they make up a single entry in
    // editors.
    editors.add(new CompoundObjectEditor(new PxRotatableEditor(appFrame), 
        new PxFlipEditor(appFrame), new PixieEffectsEditor(appFrame), new PixieShadowEditor(appFrame)));
    

    // Applies Inspector.standardize to every non-null cell in each editor's component grid. The
    // rows may differ in length, since each row's own length is used.
    for (int i = 0; i < editors.size(); i++) {
      JComponent[][] components = editors.get(i).getComponents();
      for (int y = 0; y < components.length; y++) {
        for (int x = 0; x < components[y].length; x++) {
          if (components[y][x] != null) {
            Inspector.standardize(components[y][x]);
          }
        }
      }
    }

  }

  public JPanel getContents() {
    return panel;
  }

  public String getName() {
    return "tools";
  }

  /**
   * Clears the menu first, then lets each editor whose shouldShow is currently true add its items,
   * in list order.
   */
  public void populateMenu(JMenu menu) {
    menu.removeAll();

    for (int i = 0; i < editors.size(); i++) {
      Editor e = editors.get(i);
      if (e.shouldShow()) {
        e.updateObjectMenu(menu);
      }
    }
  }

  /**
   * The sheet applies only while the frame's inspector mode is PAINT.
   */
  public boolean shouldShow() {
    return PixieFrame.InspectorMode.PAINT.equals(appFrame.getInspectorMode());
  }

  public void updateLocale(Locale locale) {
    for (int i = 0; i < editors.size(); i++) {
      editors.get(i).updateLocale(locale);
    }
  }

  
  /**
   * Brush-variant buttons switch the canvas to BRUSH_MODE and then click the matching button
   * inside the brush editor, so that editor's selection agrees with the toolbar. Smudge and spray
   * only set their own modes. Arrow, selection, eraser, shapes and flood change no mode here.
   */
  ActionListener actionListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == pencilButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.BRUSH_MODE);
        brushPainter.getPencilButton().doClick();
      } else if (e.getSource() == penButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.BRUSH_MODE);
        brushPainter.getPenButton().doClick();
      } else if (e.getSource() == crayonButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.BRUSH_MODE);
        brushPainter.getCrayonButton().doClick();
      } else if (e.getSource() == dryBrushButton) {
          appFrame.getVisualCanvasPanel().setMode(PixiePreview.BRUSH_MODE);
          brushPainter.getDryBrushButton().doClick();
      } else if (e.getSource() == smudgeButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.SMUDGE_MODE);
      } else if (e.getSource() == threeDButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.BRUSH_MODE);
        brushPainter.getThreeDButton().doClick();
      } else if (e.getSource() == sprayButton) {
        appFrame.getVisualCanvasPanel().setMode(PixiePreview.STAMP_MODE);
      }

      // Arrow is left out, so selectDefaultPaintTool never returns to it. Selection, eraser,
      // shapes, flood and spray are recorded like the brush tools.
      if (e.getSource() != arrowButton) {
        lastClickedPaintTool = (AbstractButton) e.getSource();
      }
      
      // Called after the mode change, so the button selection and the editor layout reflect the
      // new mode.
      updateControls();
    }
  };

}
