/*
 * Builds the inspector panel from registered editors, split into a top band and a bottom band, and
 * lays it out again only when some editor's visibility has changed since the last layout.
 * Selection changes and the canvas panel's "mode" property both schedule updatePanel through
 * MiscAWT.runInEventDispatchThread. updatePanel picks a localized header from the selection's node
 * types, adds visible editors with separators between them, and shows an empty message when
 * nothing was added. setEditors sorts editors by alignment, records their stretch hints through a
 * throwaway layout and tags their components for debug borders. A static listener swaps those
 * borders in and out across all frames.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.InspectorLayout2;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EditorInspectorSheet implements InspectorSheet {

  private static final String INSPECTOR_HEADER_PENCIL =
      "Inspector.pencilOptionsHeader";

  private static final String INSPECTOR_HEADER_PEN =
      "Inspector.penOptionsHeader";

  protected static final String DEBUG_BORDER = "debug.border";

  protected static final String DEBUG_EDITOR_NAME = "debug.editor.name";

  protected static final String INSPECTOR_HEADER_PAGE =
      "Inspector.pageOptionsHeader";

  protected static final String INSPECTOR_HEADER_STICKER =
      "Inspector.stickerOptionsHeader";

  protected static final String INSPECTOR_HEADER_BUTTON =
      "Inspector.buttonOptionsHeader";

  protected static final String INSPECTOR_HEADER_TEXT =
      "Inspector.textOptionsHeader";

  protected static final String INSPECTOR_HEADER_SHAPE =
      "Inspector.shapeOptionsHeader";

  protected static final String INSPECTOR_HEADER_AUDIO =
      "AUDIO_OPTIONS";

  protected static final String INSPECTOR_HEADER_TRANSITIONS =
      "Inspector.transitionOptionsHeader";

  protected static final String INSPECTOR_HEADER_IMAGE =
      "Inspector.imageOptionsHeader";

  protected static final String INSPECTOR_HEADER_DEFAULT =
      "Inspector.defaultOptionsHeader";

  public static class HeaderText {

    /**
     * A freehand, polygon or shape workspace mode on the canvas panel decides the header before
     * the selection is looked at. Otherwise each node is counted in at most one bucket, chosen by
     * the first test in the else-if chain that matches. TransitionCanvas is tested before
     * VisualCanvas, and buttons before clip-art groups. A VisualImage that wasClipart counts as
     * clip art. Nodes matching no test add to no count, which pushes the result to the default
     * header.
     */
    public LocalizedString get(Inspector inspector, DocumentNode[] selection) {
      ApplicationFrame<?> appFrame = inspector.appFrame;
      VisualCanvasPanel cp = appFrame.getVisualCanvasPanel();
      if (cp != null) {
        ScrollablePreview.WorkspaceMode mode = cp.getMode();
        if (mode == VisualCanvasPanel.VCPWorkspaceMode.FREEHAND_MODE)
          return new LocalizedString.Basic(INSPECTOR_HEADER_PENCIL);
        if (mode == VisualCanvasPanel.VCPWorkspaceMode.POLYGON_MODE)
          return new LocalizedString.Basic(INSPECTOR_HEADER_PEN);
        if (mode == VisualCanvasPanel.VCPWorkspaceMode.SHAPE_MODE)
          return new LocalizedString.Basic(INSPECTOR_HEADER_SHAPE);
      }

      int pageCount = 0;
      int clipArt = 0;
      int textBox = 0;
      int button = 0;
      int audio = 0;
      int shape = 0;
      int transition = 0;
      int image = 0;
      for (int i = 0; i < selection.length; i++) {
        if (selection[i] instanceof TransitionCanvas) {
          transition++;
        }
        else if (selection[i] instanceof VisualCanvas) {
          pageCount++;
        }
        else if (selection[i] instanceof VisualGroup &&
            ((VisualGroup)selection[i]).isButton()) {
          button++;
        }
        else if (selection[i] instanceof VisualGroup &&
            ((VisualGroup)selection[i]).isClipArt()) {
          clipArt++;
        }
        else if ((selection[i] instanceof VisualTextBox) ||
            (selection[i] instanceof VisualScrollPane) ||
            (selection[i] instanceof VisualBubble) ||
            (selection[i] instanceof VisualTextGroup)) {
          textBox++;
        }
        else if (selection[i] instanceof AudioEntry) {
          audio++;
        }
        else if (selection[i] instanceof VisualShape) {
          shape++;
        }
        else if (selection[i] instanceof VisualImage) {
          if (((VisualImage)selection[i]).wasClipart()) {
            clipArt++;
          }
          else {
            image++;
          }
        }
      }
      return get(inspector, selection, pageCount, clipArt, button,
          textBox, audio, shape, transition, image);
    }

    /**
     * The first count equal to the selection length wins, in the order shown. With an empty
     * selection every count is 0 and equals the length 0, so the page header is returned. With two
     * images, one of which wasClipart, clipArtCount is 1 and imageCount is 1; neither equals 2, so
     * the default header is used.
     */
    protected LocalizedString get(
        Inspector inspector,
        DocumentNode[] selection, int pageWithBackGroundCount, int clipArtCount,
        int buttons, int textBoxCount, int audio, int shape,
        int transitionCount, int imageCount) {
      if (pageWithBackGroundCount == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_PAGE);
      else if (clipArtCount == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_STICKER);
      else if (buttons == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_BUTTON);
      else if (textBoxCount == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_TEXT);
      else if (shape == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_SHAPE);
      else if (audio == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_AUDIO);
      else if (transitionCount == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_TRANSITIONS);
      else if (imageCount == selection.length)
        return new LocalizedString.Basic(INSPECTOR_HEADER_IMAGE);
      return new LocalizedString.Basic(INSPECTOR_HEADER_DEFAULT);
    }

  }

  /**
   * Optional component that updatePanel populates into the layout above the header label on each
   * layout pass.
   */
  InspectorComponent header = null;

  /**
   * The layout's panel is the sheet's contents; updatePanel clears the layout and refills it
   * rather than creating a new panel.
   */
  InspectorLayout2 layout = new InspectorLayout2();
  JPanel panel = layout.getPanel();

  protected final Inspector inspector;

  /**
   * allEditors holds every registered editor in registration order; topEditors and bottomEditors
   * split it by alignment and keep that order.
   */
  Vector<Editor> topEditors = new Vector<Editor>();

  Vector<Editor> bottomEditors = new Vector<Editor>();

  Vector<Editor> allEditors = new Vector<Editor>();

  boolean isUsingSeparators = true;

  Runnable updateRunnable = new Runnable() {

    public void run() {
      updatePanel();
    }
  };

  protected HeaderText headerText = new HeaderText();

  /**
   * Canvas panels that already carry modeChangeListener, so each panel gets the listener once.
   */
  WeakObservableList<VisualCanvasPanel> vcpsWithModeListener =
      new WeakObservableList<VisualCanvasPanel>();

  SelectionListener selectionListener = new SelectionListener() {

    // Both selection arguments are ignored; updatePanel reads the current selection itself. If the
    // frame has no canvas panel, no update is scheduled.
    public void selectionChanged(
        SelectionModel selectionModel,
        DocumentNode[] oldSelection, DocumentNode[] newSelection) {
      /** See if we've already added a mode listener to this vcp.
       */
      VisualCanvasPanel vcp = inspector.appFrame.getVisualCanvasPanel();
      if (vcp == null)
        return;
      if (!vcpsWithModeListener.contains(vcp)) {
        vcpsWithModeListener.add(vcp);
        vcp.addPropertyChangeListener(modeChangeListener);
      }
      MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
    }
  };

  PropertyChangeListener modeChangeListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent e) {
      // Only "mode" events trigger an update, because the header text depends on the workspace
      // mode.
      if (e.getPropertyName().equals("mode"))
        MiscAWT.runInEventDispatchThread(true, updateRunnable);
    }
  };

  SelectionModel selectionModel;

  LocalizedTextArea noCommonObjectsText =
      new LocalizedTextArea("EditingPanel.EmptyMessage");

  /**
   * Because no editors are registered yet, the updatePanel call below finds nothing dirty and does
   * no layout; setEditors does not call updatePanel either.
   */
  public EditorInspectorSheet(Inspector insp) {
    inspector = insp;
    selectionModel = inspector.appFrame.getSelectionModelDelegate();
    selectionModel.addChangeListener(selectionListener);
    if (Application.inspectorBackground != null)
      panel.setBackground(Application.inspectorBackground);
    panel.setOpaque(true);
    updatePanel();

    noCommonObjectsText.setLineWrap(true);
    noCommonObjectsText.setWrapStyleWord(true);
    noCommonObjectsText.setEditable(false);
    noCommonObjectsText.setOpaque(false);

    // The listener is given this sheet, the method name updateEditors and the argument TRUE, so
    // that method's name and boolean parameter are referenced here as text and must stay in step.
    UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<EditorInspectorSheet>(
        this, "updateEditors", new Object[] { Boolean.TRUE }));

    layout.setHeaderFactory(inspector.getHeaderLabelFactory());
  }

  /**
   * Returns a new array each call, in registration order.
   */
  public Editor[] getEditors() {
    return allEditors.toArray(new Editor[allEditors.size()]);
  }

  /**
   * Looks one level into each CompoundObjectEditor and tests its members; the compound editor
   * itself is never returned. For example, a compound holding [A, B] plus a plain A, queried for
   * A's class, gives two results. Array.newInstance creates an array of the requested element
   * type, so the unchecked cast holds.
   */
  public <T> T[] getEditors(Class<T> editorClass) {
    Vector<Editor> sublist = new Vector<Editor>();
    for (int i = 0; i < allEditors.size(); i++) {
      Editor editor = allEditors.get(i);
      if (editor instanceof CompoundObjectEditor) {
        Editor[] editors = ((CompoundObjectEditor)editor).getEditors();
        for (int j = 0; j < editors.length; j++) {
          if (editorClass.isInstance(editors[j])) {
            sublist.add(editors[j]);
          }
        }
      }
      else {
        if (editorClass.isInstance(editor)) {
          sublist.add(editor);
        }
      }

    }
    @SuppressWarnings("unchecked")
    T[] array = (T[]) Array.newInstance(editorClass, sublist.size());
    sublist.toArray(array);
    return array;
  }

  public JPanel getContents() {
    return panel;
  }

  /**
   * Uses the runtime class name, so each subclass reports its own name.
   */
  public String getName() {
    return getClass().getName();
  }

  /**
   * The menu is rebuilt from scratch. When either the locked or the cloneable sheet asks to
   * populate it, only the locked-selection sheet fills it. Otherwise each editor whose shouldShow
   * is true adds its own items.
   */
  public void populateMenu(JMenu menu) {
    menu.removeAll();

    if (inspector.lockedSelectionSheet.shouldPopulateMenu() ||
        inspector.cloneableSelectionSheet.shouldPopulateMenu()) {
      inspector.lockedSelectionSheet.populateMenu(menu);
    }
    else {
      for (int i = 0; i < allEditors.size(); i++) {
        Editor e = allEditors.get(i);
        if (!e.shouldShow())
          continue;
        e.updateObjectMenu(menu);
      }
    }

    // Enabled state is set before the Mac placeholder is added, so a menu that only holds the
    // placeholder stays disabled.
    menu.setEnabled(menu.getItemCount() != 0);

    // On Mac, an empty menu gets a disabled placeholder item.
    if (OSTricks.usingMac && menu.getItemCount() < 1) {
      JMenuItem dummy = new JMenuItem("No Options");
      dummy.setEnabled(false);
      menu.add(dummy);
    }
  }

  /**
   * Components are refreshed for every registered editor, hidden or not. When debugging, editors
   * that take more than 10 ms are logged.
   */
  public void updateEditors(boolean updateEntireSheet) {
    // Visibility changes of the editors only take effect through
    // updatePanel().
    if (updateEntireSheet) {
      updatePanel();
    }
    for (int i = 0; i < allEditors.size(); i++) {
      Editor editor = allEditors.get(i);
      long time = System.currentTimeMillis();
      editor.updateComponents();
      time = System.currentTimeMillis() - time;
      if (Debugger.isDebugging() && time > 10) {
        System.out.println("- editor updated "
            + editor.getClass().getName() + ": " + time + " ms");
      }
    }
  }

  public boolean shouldShow() {
    return true;
  }

  public InspectorComponent getHeader() {
    return header;
  }

  /** Specify a header that should be inserted at the top of the inspector
   * sheet this panel is in.
   *
   * @param header the header.
   */
  public void setHeader(InspectorComponent header) {
    if (this.header == header) {
      return;
    }

    this.header = header;
    updatePanel();
  }

  public void setHeaderText(HeaderText headerText) {
    if (headerText == null)
      throw new NullPointerException();
    this.headerText = headerText;
    updatePanel();
  }

  /** A way to track the state of the editors so that we only update the
   * display if an editor changes state.
   */
  private Hashtable<Editor, Boolean> previousState =
      new Hashtable<Editor, Boolean>();

  static {
    // The listener fires on mask changes and moves the work onto the event queue with invokeLater.
    // It then walks every Frame the process has open.
    Debugger.Mask.SHOW_INSPECTOR_BORDERS.addStaticChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        MiscAWT.invokeLater(new Runnable() {
          public void run() {
            boolean active = Debugger.Mask.SHOW_INSPECTOR_BORDERS.isActive();
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++) {
              showDebugBorders(frames[i], active);
            }
          }

          // Client property key under which a component's own border is saved while its debug
          // border is shown.
          private String PREVIOUS_BORDER = "t4l.inspector.border.previousBorder";

          // Only components that addEditor tagged with DEBUG_BORDER are changed. Showing saves the
          // current border and tooltip-labels the component with its editor name. Hiding restores
          // the saved border and clears the key. The walk recurses into container children and
          // into a root pane container's content pane.
          private void showDebugBorders(Component c, boolean visible) {
            if (c instanceof JComponent) {
              JComponent jc = (JComponent)c;
              Border border = (Border)jc.getClientProperty(DEBUG_BORDER);
              if (border != null) {
                if (visible) {
                  jc.putClientProperty(PREVIOUS_BORDER, jc.getBorder());
                  jc.setBorder(border);
                  String name = (String)jc.getClientProperty(DEBUG_EDITOR_NAME);
                  if (name != null) {
                    jc.setToolTipText(name);
                  }
                }
                else {
                  Border oldBorder = (Border)jc.getClientProperty(PREVIOUS_BORDER);
                  jc.setBorder(oldBorder);
                  jc.putClientProperty(PREVIOUS_BORDER, null);
                }
              }
            }
            if (c instanceof Container) {
              Container container = (Container)c;
              for (int i = 0; i < container.getComponentCount(); i++) {
                showDebugBorders(container.getComponent(i), visible);
              }
            }
            if (c instanceof RootPaneContainer) {
              RootPaneContainer container = (RootPaneContainer)c;
              showDebugBorders(container.getContentPane(), visible);
            }
          }
        });
      }
    });
  }

  /** Can only be called from the event dispatch thread.
   */
  protected void updatePanel() {
    // A call from another thread only fails while debugging; otherwise the layout work goes on
    // from that thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      if (Debugger.isDebugging())
        throw new RuntimeException();
    }

    /* Check if anything has actually changed. */
    boolean dirty = false;
    // An editor marks the sheet dirty if it has no recorded state, if its shouldShow differs from
    // the recorded value, or if it is a CompoundObjectEditor. A registered compound editor
    // therefore makes every call lay out the panel again.
    for (int i = 0; i < allEditors.size(); i++) {
      Editor e = allEditors.get(i);
      boolean shouldShow = e.shouldShow();
      Boolean previous = previousState.get(e);
      if (previous == null ||
          previous.booleanValue() != shouldShow ||
          e instanceof CompoundObjectEditor) {
        previousState.put(e, shouldShow);
        dirty = true;
      }
    }

    /* If the state of the editors has truly changed, then update the
     * panel.
     */
    if (dirty) {
      // Touch screen takes precedence over small screen: gaps are 6, 2, or 4 pixels otherwise.
      if (UIPreference.isTouchScreen()) {
        layout.setRowGap(6);
      }
      else if (UIPreference.isSmallScreen()) {
        layout.setRowGap(2);
      }
      else {
        layout.setRowGap(4);
      }

      layout.clear();

      InspectorComponent header = getHeader();
      if (header != null)
        header.populate(layout);

      DocumentNode[] selection = selectionModel.getSelection();
      // The header label reflects the current selection and workspace mode, not the selection
      // passed to the listener.
      LocalizedString headerString = headerText.get(inspector, selection);
      if (headerString != null)
        layout.addLabel(headerString);

      // A separator goes before a visible editor only when the previous visible editor's
      // addToInspector returned true and separators are enabled. With A returning true and B
      // returning false, a separator lands between A and B. No separator follows B. Because B
      // returned false, addedContentSinceSeparator stays false and that separator is hidden
      // afterwards.
      boolean needSep = false;
      boolean addedContentSinceSeparator = false;
      JSeparator lastSeparator = null;
      for (int i = 0; i < topEditors.size(); i++) {
        Editor e = topEditors.get(i);
        // Safe to unbox, because the dirty loop above stored a value for every editor in
        // allEditors, which includes each top editor.
        if (previousState.get(e).booleanValue()) {
          if (needSep) {
            lastSeparator = layout.addSeparator();
            addedContentSinceSeparator = false;
          }
          needSep = e.addToInspector(layout) && isUsingSeparators();
          if (needSep) {
            addedContentSinceSeparator = true;
          }
        }
      }
      if (!addedContentSinceSeparator && lastSeparator != null) {
        lastSeparator.setVisible(false);
      }
      // Gap between the top band and the bottom band.
      layout.addGap();

      // Only needSep is reset here; lastSeparator and addedContentSinceSeparator carry over from
      // the top band until the bottom band adds a separator.
      needSep = false;
      for (int i = 0; i < bottomEditors.size(); i++) {
        Editor e = bottomEditors.get(i);
        if (previousState.get(e).booleanValue()) {
          if (needSep) {
            lastSeparator = layout.addSeparator();
            addedContentSinceSeparator = false;
          }
          needSep = e.addToInspector(layout) && isUsingSeparators();
          if (needSep) {
            addedContentSinceSeparator = true;
          }
        }
      }
      if (!addedContentSinceSeparator && lastSeparator != null) {
        lastSeparator.setVisible(false);
      }

      // Show a message when no editor contributed any component.
      int componentCount = getComponentCount(panel);
      // Clears everything added so far, including the header rows, and shows only the
      // empty-selection message.
      if (componentCount == 0) {
        layout.clear();
        layout.addRow(noCommonObjectsText,
            SwingConstants.CENTER, true);
        layout.addGap();
      }
      panel.invalidate();
      panel.repaint();
      inspector.revalidate();

      // The object menu is refilled only when this sheet is the one shown in the primary
      // inspector.
      if (inspector.currentSheet == this &&
          inspector.isPrimaryInspector()) {
        populateMenu(inspector.appFrame.getObjectMenu());
      }
    }
  }

  public boolean isUsingSeparators() {
    return isUsingSeparators;
  }

  /**
   * Changing the flag requests a new layout; setting the same value again does nothing.
   */
  public void setUsingSeparators(boolean b) {
    if (isUsingSeparators == b)
      return;
    isUsingSeparators = b;
    this.updatePanel();
  }

  /**
   * Any JPanel is descended into and contributes the sum of its children; any other component
   * counts as 1, and an empty JPanel counts as 0. A panel holding a label and a sub-panel with two
   * fields counts 3. Children of panels are cast to JComponent, so they must be Swing components.
   */
  protected int getComponentCount(JComponent c) {
    if (c instanceof JPanel) {
      int sum = 0;
      for (int i = 0; i < c.getComponentCount(); i++) {
        sum += getComponentCount((JComponent)c.getComponent(i));
      }
      return sum;
    }
    return 1;
  }

  /**
   * Editors are added to those already registered, never replaced, and each is set to the current
   * Strings locale.
   */
  public void setEditors(Editor[] editors) {
    for (int i = 0; i < editors.length; i++) {
      addEditor(editors[i]);
      editors[i].updateLocale(Strings.GetLocale());
    }
  }

  /**
   * The editor joins allEditors before its alignment is checked, so a rejected alignment still
   * leaves it in that list.
   */
  private void addEditor(Editor editor) {
    allEditors.add(editor);
    if (editor.getEditingPanelAlignment() == SwingConstants.BOTTOM) {
      bottomEditors.add(editor);
    }
    else if (editor.getEditingPanelAlignment() == SwingConstants.TOP) {
      topEditors.add(editor);
    }
    else {
      System.err.println("alignment: " + editor.getEditingPanelAlignment());
      throw new RuntimeException("The alignment must be " +
          "SwingConstants.TOP or SwingConstants.BOTTOM.");
    }
    JComponent[][] components = editor.getComponents();
    // RecordingLayout lays nothing out. It only stores each row's stretch flag on its component as
    // a client property, which the isStretched check below reads.
    InspectorLayout recordingLayout = new RecordingLayout();
    for (int row = 0; row < components.length; row++) {
      for (int comp = 0; comp < components[row].length; comp++) {
        if (components[row][comp] != null) {
          Inspector.standardize(components[row][comp]);
          editor.addToInspector(recordingLayout);
          // Stretched sliders, combo boxes and text fields get a preferred width of 20 while
          // keeping their height. Their width then comes from the layout stretching them rather
          // than from their contents.
          if ((components[row][comp] instanceof JSlider ||
                  components[row][comp] instanceof JComboBox ||
                  components[row][comp] instanceof JTextField) &&
              RecordingLayout.isStretched(components[row][comp])) {
            Dimension d = components[row][comp].getPreferredSize();
            d.width = 20;
            components[row][comp].setPreferredSize(d);
          }
        }
      }
    }

    String name = getName(editor);
    for (int row = 0; row < components.length; row++) {
      for (int comp = 0; comp < components[row].length; comp++) {
        if (components[row][comp] != null) {
          // Even columns get a red debug border and odd columns a blue one, so label and control
          // columns can be told apart.
          if (comp % 2 == 0) {
            components[row][comp].putClientProperty(DEBUG_BORDER,
                new LineBorder(Color.red));
          }
          else {
            components[row][comp].putClientProperty(DEBUG_BORDER,
                new LineBorder(Color.blue));
          }
          components[row][comp].putClientProperty(DEBUG_EDITOR_NAME, name);
        }
      }
    }

  }

  /**
   * A compound editor yields an HTML list of its members' class names, for example
   * "<html>A,<br>B</html>" for two members. Any other editor yields its class name.
   */
  private String getName(Editor editor) {
    String name = "";
    if (editor instanceof CompoundObjectEditor) {
      CompoundObjectEditor c = (CompoundObjectEditor)editor;
      Editor[] e = c.getEditors(); 
      for (int i = 0; i < e.length; i++) {
        if (i == 0) {
          name = "<html>" + e[i].getClass().getName();
        }
        else {
          name = name + ",<br>" + e[i].getClass().getName();
        }
      }
      name = name + "</html>";
    }
    else {
      name = editor.getClass().getName();
    }
    return name;
  }

  /**
   * Sets the shared default strings to the locale first, then passes it to each editor that
   * implements Localizable.
   */
  public void updateLocale(Locale l) {
    Strings.getDefaultStrings().setLocale(l);

    for (int i = 0; i < allEditors.size(); i++) {
      if (allEditors.get(i) instanceof Localizable) {
        ((Localizable)allEditors.get(i)).updateLocale(l);
      }
    }

  }

  /**
   * Records only the stretch flag: the label, gap and clear methods do nothing and addSeparator
   * returns null. For a row with left and right controls, only the left control is tagged.
   */
  static class RecordingLayout implements InspectorLayout {

    public void addGap() {
    }

    public void addRow(JComponent component, int alignment,
        boolean stretchToFill) {
      addRow(component, alignment, stretchToFill, null);
    }

    public void addRow(
        JComponent component, int alignment, boolean stretchToFill,
        Insets insets) {
      if (component != null) {
        component.putClientProperty(STRETCH, new Boolean(stretchToFill));
      }
    }

    public void addRow(JComponent identifier, JComponent control,
        boolean stretchControlToFill) {
      if (control != null) {
        control.putClientProperty(STRETCH, new Boolean(stretchControlToFill));
      }
    }

    public void addRow(JComponent identifier, JComponent leftControl,
        boolean stretchToFill, JComponent rightControl) {
      if (leftControl != null) {
        leftControl.putClientProperty(STRETCH, new Boolean(stretchToFill));
      }
    }

    public JSeparator addSeparator() {
      return null;
    }

    public static boolean isStretched(JComponent jc) {
      Boolean stretch = (Boolean)jc.getClientProperty(STRETCH);
      if (stretch == null)
        return false;

      return stretch.booleanValue();
    }

    public static final String STRETCH = "RecordingLayout.stretch";

    public void clear() {
    }

    public void addLabel(LocalizedString text) {
    }

  }

}
