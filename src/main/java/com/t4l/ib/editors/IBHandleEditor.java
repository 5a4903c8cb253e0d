/*
 * A side-panel editor that lets the user pick which kind of transform handle (scale, rotate, skew,
 * and for images also perspective and warp) the document editor's VisualTransformControls use.
 * Choosing an entry in the combo box calls setMode on every controls instance, and repaints the
 * selection when any of those calls returns true. updateComponents sets the panel's visibility and
 * then pulls the first controls instance's state back into the combo. While it does so, the
 * adjustingControls flag is set so that those programmatic changes are not fed back into setMode.
 * acceptsSelection uses the first controls instance and the canvas mode to decide whether the
 * editor applies.
 */
package com.t4l.ib.editors;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.HandleEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class IBHandleEditor extends HandleEditor {
  /**
   * The single panel that getComponents hands out, so every caller shares the same combo box and
   * labels.
   */
  SimplePanel panel = new SimplePanel();
  /**
   * Set only while updatePanel rewrites the combo box. JComboBox fires an ActionEvent on
   * programmatic selection changes, so the listener must check this flag to avoid calling setMode
   * again.
   */
  private boolean adjustingControls = false;
  Repaintable repaintable = null;
  SelectionModel selectionModel;
  DocumentManager docManager;

  ApplicationFrame appFrame;

  public IBHandleEditor(ApplicationFrame appFrame) {
    // The frame's repaint delegate goes to the base editor and is also kept here, so the listener
    // can repaint the selection after a mode change.
    super(appFrame, appFrame.getRepaintableDelegate());
    this.docManager = appFrame.getDocumentManager();
    this.selectionModel = appFrame.getSelectionModel();
    this.repaintable = appFrame.getRepaintableDelegate();
    this.appFrame = appFrame;
  }

  @Override
  public void resetForNewObject() {
    panel.resetForNewObject();
  }

  class SimplePanel extends JPanel {
    JComboBox comboBox;
    JLabel scalingLabel;
    JLabel rotatingLabel;
    JLabel shearingLabel;
    JLabel perspectiveLabel;
    JLabel warpLabel;
    JLabel visible = new JLabel(Strings.Get("IBHandleEditor.Transform"));

    /**
     * Brings the combo into line with the first controls instance: it adds or removes the
     * image-only entries, selects the entry for the current mode, and enables the combo only when
     * the controls are active.
     */
    public void updatePanel() {
      adjustingControls = true;
      DocumentEditor docEditor = getDocumentEditor();
      VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
      // Only the first instance is read here, while the listener writes to every instance it
      // finds.
      VisualTransformControls transforms = (vtc.length == 0) ? null : vtc[0];
      if (transforms != null && transforms.isImageMode()) {
        // Fewer than five items means perspective and warp were removed earlier. Appending them
        // puts them back at indices 3 and 4, which the listener maps to perspective and warp.
        if (comboBox.getItemCount() < 5) {
          comboBox.addItem(perspectiveLabel);
          comboBox.addItem(warpLabel);
        }
      } else if (transforms != null && !transforms.isImageMode()) {
        // With five items, the first removal at index 3 drops perspective, so warp shifts to index
        // 3 and the second removal drops it, leaving scale, rotate and skew.
        if (comboBox.getItemCount() == 5) {
          comboBox.removeItemAt(3);
          comboBox.removeItemAt(3);
        }
      }
      // Only the scaling, rotating and shearing modes are mapped back to an index. In any other
      // mode the current selection is left alone.
      if (transforms != null && transforms.isActive()) {
        comboBox.setEnabled(true);
        if (transforms.getMode() == VisualTransformControls.MODE_SCALING) {
          // The index is set only when it differs, so no extra ActionEvent is raised when the
          // combo already matches.
          if (comboBox.getSelectedIndex() != 0) {
            comboBox.setSelectedIndex(0);
          }
        } else if (transforms.getMode() == VisualTransformControls.MODE_ROTATING) {
          if (comboBox.getSelectedIndex() != 1) {
            comboBox.setSelectedIndex(1);
          }
        } else if (transforms.getMode() == VisualTransformControls.MODE_SHEARING) {
          if (comboBox.getSelectedIndex() != 2) {
            comboBox.setSelectedIndex(2);
          }
        }

        comboBox.setEnabled(true);
      } else {
        // The combo is disabled when there are no transform controls or they are inactive.
        comboBox.setEnabled(false);
      }
      // The flag is cleared last, so user selections after this point reach setMode again.
      adjustingControls = false;
    }

    /**
     * Builds the combo with all five entries in the same order the listener uses to map indices to
     * modes: 0 scale, 1 rotate, 2 skew, 3 perspective, 4 warp.
     */
    public SimplePanel() {
      super(new GridBagLayout());

      comboBox = new JComboBox();

      // Every item is a JLabel, so a label-aware renderer draws the label itself rather than its
      // toString.
      comboBox.setRenderer(Editor.getLabelCellRenderer());

      scalingLabel = new JLabel(Strings.Get("IBHandleEditor.Scale"));
      rotatingLabel = new JLabel(Strings.Get("IBHandleEditor.Rotate"));
      shearingLabel = new JLabel(Strings.Get("IBHandleEditor.Skew"));
      perspectiveLabel = new JLabel(Strings.Get("IBHandleEditor.Perspective"));
      warpLabel = new JLabel(Strings.Get("IBHandleEditor.Warp"));

      comboBox.setRenderer(Editor.getLabelCellRenderer());
      comboBox.addItem(scalingLabel);
      comboBox.addItem(rotatingLabel);
      comboBox.addItem(shearingLabel);
      comboBox.addItem(perspectiveLabel);
      comboBox.addItem(warpLabel);

      // Turns the selected index into a mode and applies it to every controls instance. For
      // example, index 1 calls setMode(MODE_ROTATING) on each instance.
      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (adjustingControls) {
            return;
          }
          boolean repaint = false;
          DocumentEditor docEditor = getDocumentEditor();
          VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
          for (VisualTransformControls t : vtc) {
            if (comboBox.getSelectedIndex() == 0) {
              if (t.setMode(VisualTransformControls.MODE_SCALING)) {
                repaint = true;
              }
            } else if (comboBox.getSelectedIndex() == 1) {
              if (t.setMode(VisualTransformControls.MODE_ROTATING)) {
                repaint = true;
              }
            } else if (comboBox.getSelectedIndex() == 2) {
              if (t.setMode(VisualTransformControls.MODE_SHEARING)) {
                repaint = true;
              }
            } else if (comboBox.getSelectedIndex() == 3) {
              if (t.setMode(VisualTransformControls.MODE_PERSPECTIVE)) {
                repaint = true;
              }
            } else if (comboBox.getSelectedIndex() == 4) {
              if (t.setMode(VisualTransformControls.MODE_WARPING)) {
                repaint = true;
              }
            }
          }
          if (repaint) {
            // The repaint covers the selection of the document editor the manager currently
            // reports as selected.
            repaintable.repaint(docManager.getSelectedDocumentEditor().getSelectionModel().getSelection());
          }
        }
      };
      comboBox.addActionListener(actionListener);

      // The layout has three cells in one row: the "Transform" label, then the combo, then an
      // empty panel with weightx 1 that takes up the extra width and keeps the first two packed to
      // the left.
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = Editor.normalInsets;
      add(visible, c);
      c.gridx++;
      c.insets = Editor.normalInsets;
      add(comboBox, c);
      c.gridx++;
      c.weightx = 1.0;
      add(new JPanel(), c);

      comboBox.setEnabled(true);
    }

    public void resetForNewObject() {
      // This call is not guarded by adjustingControls. If the index actually changes, the listener
      // runs and sets scaling mode on the controls.
      comboBox.setSelectedIndex(0);
    }
  }

  public UpdateModel createUpdateModel() {
    return null;
  }

  /**
   * Shown only when the base editor accepts the selection and the first controls instance exists and is
   * active. A visual canvas panel must also be present.
   */
  @Override
  public boolean acceptsSelection() {
    DocumentEditor docEditor = getDocumentEditor();
    VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);
    VisualTransformControls transforms = (vtc.length == 0) ? null : vtc[0];
    boolean basic = super.acceptsSelection() && transforms != null && transforms.isActive();
    if (!basic) {
      return false;
    }
    
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null) {
      return false;
    }
    
    //a plain image in the default mode only gets scaling handles, so this editor stays hidden
    if(vcp.getMode() == ScrollablePreview.DEFAULT_MODE) {
      Object obj = appFrame.getSelectionModel().getLeadingSelection();
      if(obj instanceof VisualImage && !(obj instanceof ImageSelection)){
        // As a side effect, the controls are switched to scaling mode before the editor hides, so
        // a plain image keeps scaling handles even though this combo is not shown.
        transforms.setMode(VisualTransformControls.MODE_SCALING);
        return false;
      }
    }
    return basic;
  }

  @Override
  public void updateComponents() {
    super.updateComponents();
    // Without a selection model, neither visibility nor the combo is updated.
    if (selectionModel == null) {
      return;
    }
    selectionModel.getSelection();
    boolean shouldShow = shouldShow();
    panel.setVisible(shouldShow);
    // updatePanel runs even when the panel is hidden, so the combo is already in step when it
    // becomes visible.
    panel.updatePanel();

  }

  public JComponent[][] getComponents() {
    // A one-row, one-cell grid that holds only the shared panel.
    return new JComponent[][] { { panel } };
  }

  @Override
  public boolean isPerspectiveSupported() {
    // Both overrides return true, so the base handle editor is told that perspective and warp
    // modes are available.
    return true;
  }

  @Override
  public boolean isWarpSupported() {
    return true;
  }
}
