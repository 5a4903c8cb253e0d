/*
 * Shows the color editor for images while the canvas is in brush, shapes, stamp or flood mode, and
 * lays out its three palettes in the inspector. Acceptance depends on the canvas panel's current
 * mode. In stamp mode the current stamp must also be filled, so an unfilled stamp does not get the
 * color controls.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.AbstractColorObservableEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.ib.pixie.editors.stamp.Stamp;
import com.t4l.ib.pixie.painttools.StampPainter;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.JComponent;

public class PxColorObservableEditor extends AbstractColorObservableEditor
{

  public PxColorObservableEditor(ApplicationFrame frame)
  {
    super(frame, new ScrollablePreview.WorkspaceMode[]{ImageBlenderPreview.BRUSH_MODE, ImageBlenderPreview.SHAPES_MODE, PixiePreview.STAMP_MODE, 
    ImageBlenderPreview.FLOOD_MODE});
    
  }  
  
  public boolean acceptsObject(DocumentNode obj)
  {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
      
    // With no canvas panel there is no mode to inspect, so nothing is accepted.
    if (vcp == null)
      return false;
      
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    
    if (mode == PixiePreview.STAMP_MODE)
    {
      if (!(obj instanceof VisualImage))
        return false;
        
        Stamp currentStamp = StampPainter.getStamp(getVisualCanvasPanel());
        
        if (currentStamp == null)
          return false;
          
        // An image is still refused when the stamp is not filled, and also when no stamp is set;
        // in every other mode any VisualImage is accepted.
        return currentStamp.isFilled();
        
    }
    
    return obj instanceof VisualImage;
  }
  
  public int getEditingPanelAlignment()
  {
    return 3;
  }
  protected JComponent getCustomComponent()
  {
    return eyedropperButton;
  }
  
  public boolean addToInspector(InspectorLayout layout)
  {
    // The palettes are initialised here because the rows below add the palette fields directly.
    initPalettes();
    
    if (layout instanceof InspectorGridBagLayout)
    {
      
    }
    
    
    layout.addRow(defaultPalette, 0, true);
    layout.addRow(touchscreenPalette, 0, true);
    layout.addRow(smallscreenPalette, 0, true);
  
    return true;
    
  }
}
