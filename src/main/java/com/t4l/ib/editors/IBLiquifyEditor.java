/*
 * A side-panel editor for the liquify (smudge) tool, offered only while the canvas is in
 * SMUDGE_MODE and the leading selection is a VisualImage. A single slider writes the brush size to
 * a roaming preference on every change. updateSettings loads that preference back into the slider
 * each time getComponents or updateComponents is called.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Liquify;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class IBLiquifyEditor extends Editor {
  String SIZE = Strings.Get("IBLiquifyEditor.Size");
  SimplePanel simplePanel = new SimplePanel();
  FloatSlider size;
  private final boolean adjustingControls = false;

  public IBLiquifyEditor(ApplicationFrame appFrame) {
    super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.SMUDGE_MODE });
  }

  public UpdateModel createUpdateModel() {
    return null;
  }

  class SimplePanel extends JPanel {
    public SimplePanel() {
      super(new GridBagLayout());

      // The brush size ranges from 10 to 200.
      size = new FloatSlider(10f, 200f);

      size.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
          float v = size.getFloatValue();
          PreferenceManager.roaming.setFloat(Liquify.liquify_size, v);
        }
      });

      setOpaque(false);
      // The layout puts an empty panel in row 0, then the size label in column 0 and the slider in
      // column 1 of row 1. Only the slider stretches, because its weightx is 1.
      GridBagConstraints c = new GridBagConstraints();

      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.weighty = 0.0;
      c.gridwidth = 1;
      c.insets = Editor.normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.gridx = 0;
      c.weightx = 0.0;
      add(new JPanel(), c);
      c.gridy++;
      add(new JLabel(SIZE), c);
      c.gridx++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      add(size, c);
    }
  }

  @Override
  public boolean acceptsSelection() {
    return acceptsLeadingSelection();
  }

  @Override
  public boolean acceptsObject(DocumentNode obj) {
    // If there is no canvas panel, nothing is accepted. Otherwise only a VisualImage in smudge
    // mode is accepted.
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if (vcp == null) {
      return false;
    }
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    if (mode == ImageBlenderPreview.SMUDGE_MODE) {
      return obj instanceof VisualImage;
    }
    return false;
  }

  private void updateSettings() {
    try {
      // An unset size defaults to 50. Any exception leaves the slider unchanged.
      float f = PreferenceManager.roaming.getFloat(Liquify.liquify_size, 50);
      size.setFloatValue(f);
    } catch (Exception e) {

    }
  }

  public JComponent[][] getComponents() {
    updateSettings();
    return new JComponent[][] { { simplePanel } };
  }

  public void updateComponents() {
    updateSettings();
  }
}
