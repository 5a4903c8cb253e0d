/*
 * Reuses the brush painter editor as an eraser. It binds only to eraser mode, hides the 3D and
 * dry-brush buttons, relabels and re-icons the pencil, pen and crayon buttons, and keeps its
 * settings under eraser-specific keys. The overridden hooks turn off color cycling, mirroring,
 * softness and 3D options and keep the brush toolbar shown.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;

public class PxEraserPainterEditor extends PxBrushPainterEditor
{
  public PxEraserPainterEditor(ApplicationFrame appFrame)
  {
    super(appFrame, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.ERASER_MODE});

    // These buttons are built by the parent constructor, so hiding them leaves three eraser types:
    // solid, marker and crayon.
    threeDButton.setVisible(false);
    dryBrushButton.setVisible(false);
    
    pencilButton.setKey("PxEraserPainterEditor.pencilButton");
    penButton.setKey("PxEraserPainterEditor.penButton");
    crayonButton.setKey("PxEraserPainterEditor.crayonButton");
  
    pencilButton.setIcon(Tech4Learning.getIcon("ib/pixie/resources/panelEraserSolid.png"));
    penButton.setIcon(Tech4Learning.getIcon("ib/pixie/resources/panelEraserMarker.png"));
    crayonButton.setIcon(Tech4Learning.getIcon("ib/pixie/resources/panelEraserCrayon.png"));
    brushLabel.setText(new LocalizedString.Basic("PxEraserPainterEditor.typeLabel"));

    // With a fully transparent outline the preview shows no visible outline, and
    // getBrushPreviewColor supplies gray in place of a paint color.
    brushPreview.outlineColor = new Color(0,0,0,0);
    
  }
  
  protected Paint getBrushPreviewColor()
  {
    return Color.gray;
  }
  
  public boolean acceptsObject(DocumentNode obj)
  {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
      
    if (vcp == null)
      return false;
      
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    
    // Outside eraser mode even images are refused, so this panel appears only while erasing.
    if (mode ==  ImageBlenderPreview.ERASER_MODE)
      return obj instanceof VisualImage;
      
    return false;
  }
  
  /**
   * The size, softness and type settings are read and written under eraser-prefixed names.
   */
  protected String getAbstractSizeKey()
  {
    return "abstract_eraser_size";
  }
  
  protected String getSizeKey()
  {
    return "eraser_size";
  }

  protected String getSoftnessKey()
  {
    return "eraser_softness";
  }

  protected String getTypeKey()
  {
    return "eraser_type";
  }

  protected boolean show3DBrushOptions()
  {
    return false;
  }

  protected boolean showColorCycle()
  {
    return false;
  }

  protected boolean showMirrorOptions()
  {
    return false;
  }
  
  protected boolean showSoftnessControls()
  {
    return false;
  }

  /**
   * No 3D key is needed because show3DBrushOptions returns false.
   */
  protected String get3DBrushKey()
  {
    return null;
  }
  protected String getListenerKey()
  {
    return "handled_eraser_preview";
  }
  
  protected boolean showBrushToolbar()
  {
    return true;
  }

  protected LocalizedLabel getBrushLabel()
  {
    return new LocalizedLabel(Strings.getDefaultStrings(), "IBEraserPainterEditor.Eraser");
  }

  public String getSizeSliderToolTipKey()
  {
    return "EraserEditor.sizeSliderTip";
  }
}
