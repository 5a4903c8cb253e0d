/*
 * Provides horizontal and vertical flip buttons for the inspector. Each click stops the frame's
 * sounds and strips text boxes, and scroll panes wrapping them, from the selection. It then tries
 * the main-image transform and falls back to the parent flip when that returns false. Whether the
 * editor is enabled depends on the canvas mode. In marquee mode an active marquee is enough; in
 * default mode each selected node must pass acceptsObject and none may contain a text box.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class PxFlipEditor extends FlippableEditor
{
  /**
   * The icons are loaded once from the image blender's resources and shared by all instances.
   */
  public final static ImageIcon flipHIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_horizontal.png"));
  public final static ImageIcon flipVIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_vertical.png"));
  
  
  LocalizedButton horizontalButton;
  LocalizedButton verticalButton;
  
  /**
   * One listener serves both buttons and tells them apart by the event source.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();

      // Both branches cast the frame to PixieFrame, so a frame of any other type throws
      // ClassCastException here.
      if (src == horizontalButton) {
        ((PixieFrame) appFrame).stopSounds();
        // Text is filtered out of the selection before flipping, so the flip that follows does not
        // act on text boxes.
        proofSelection();
        flipHorizontal();
      }
      else if (src == verticalButton) {
        ((PixieFrame) appFrame).stopSounds();
        proofSelection();
        flipVertical();
      }
    }
  };
  
  LocalizedLabel flipLabel = new LocalizedLabel(Strings.getDefaultStrings(), "PxFlipRotateEditor.Flip");
  JComponent weeToolbar;
  
  /** Removes text boxes, and scroll panes wrapping text boxes, from the current selection. */
  protected void proofSelection()
  {
    SelectionModel s = getSelectionModel();
    
    Object [] obj = s.getSelection();
    
    Vector v = new Vector();
    
    for (int a=0;a<obj.length;a++)
    {
      if (!(obj[a] instanceof VisualTextBox))
      {
        if (obj[a] instanceof VisualScrollPane)
        {
          // Only the first child is checked: a scroll pane whose first child is a text box is
          // dropped, and any other scroll pane is kept.
          Object t = ((VisualScrollPane)obj[a]).getChildAt(0);

            if (!(t instanceof VisualTextBox))
            {
            v.add(obj[a]);
          }
        }

        else
        {
          v.add(obj[a]);
        }
      }
      
    }
    
    // The filtered list replaces the whole selection; if every item was text, the selection
    // becomes empty.
    s.setSelection((DocumentNode [])v.toArray(new DocumentNode[v.size()]));
    
  }
  
  public PxFlipEditor(ApplicationFrame f)
  {
    super(f, true);
    
    horizontalButton = new LocalizedButton(flipHIcon);
    verticalButton = new LocalizedButton(flipVIcon);
    
    horizontalButton.setOpaque(false);
    verticalButton.setOpaque(false);
    
    horizontalButton.setToolTipText(Strings.getDefaultStrings(), "FlippableEditor.HorizontalTip");
    verticalButton.setToolTipText(Strings.getDefaultStrings(), "FlippableEditor.VerticalTip");
    
    // Both buttons share one compact panel, which fills a single inspector row.
    weeToolbar = createPanel(horizontalButton, verticalButton);

    horizontalButton.addActionListener(actionListener);
    verticalButton.addActionListener(actionListener);
  
    // With no border painted and an empty border, each button shows just its icon.
    horizontalButton.setBorderPainted(false);
    verticalButton.setBorderPainted(false);
  
    horizontalButton.setBorder(new EmptyBorder(0,0,0,0));
    verticalButton.setBorder(new EmptyBorder(0,0,0,0));
      
  }
  
  public boolean acceptsSelection()
  {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    
    if (vcp!=null)
    {
      ScrollablePreview.WorkspaceMode mode = vcp.getMode();
  
      if (mode == VisualCanvasPanel.MARQUEE_MODE)
      {

        // In marquee mode the answer depends on whether a region is marqueed, not on the node
        // selection.
        MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);

        if (marqueeListener.hasSelection())
        {
          return true;
        }
        else
          return false;
      }
      
      
      else if (mode == ScrollablePreview .DEFAULT_MODE)
      {
        
        
        // For example, selecting an image together with a text box fails inside this loop when it
        // reaches the text box.
        DocumentNode[] selection = appFrame.getSelectionModel().getSelection();
        
        for (int i = 0; i < selection.length; i++)
        {
          if (!acceptsObject(selection[i]))
          {
            return false;
          }
        }
        
        // A second search runs over the whole selection, and any text box it finds disables
        // flipping.
        DocumentNode descendantText = VisualMember.findInstance(selection, VisualTextBox.class, false);
      
        return descendantText == null;
      }
    }
    
    // Any other mode, or a missing canvas panel, disables the editor.
    return false;
  }
  
  public boolean acceptsObject(DocumentNode obj)
  {
     
    // Text, text bubbles, nodes holding a text box and heavyweight members are refused before the
    // parent's own rules apply.
    if (VisualMemberUtils.isTextOrTextBubble(obj))
    {
      return false;
    }
    
    
    DocumentNode textBox = VisualMember.findInstance(obj, VisualTextBox.class, false);
    
    if (textBox!=null)
    {
      return false;
    }
    
    
    if (obj instanceof HeavyweightVisualMember)
    {
      return false;
    }
  
    return super.acceptsObject(obj);
  }
  

  
  /**
   * Exposes the same label and button panel as a single row of components.
   */
  public JComponent[][] getComponents()
  {
    return new JComponent[][] {{flipLabel, weeToolbar}};
  }
  
  public boolean addToInspector(InspectorLayout layout)
  {
    layout.addRow(flipLabel, weeToolbar, false);
    
    return true;
    
  }
  
  public void flipHorizontal() {
    // Passes 0 for horizontal and 1 for vertical; a false result hands the flip to the parent
    // implementation.
    boolean b = com.t4l.ib.pixie.editors.PxMainImageEditor.transform(0, appFrame);
    if (!b)
      super.flipHorizontal();    
  }
  
  public void flipVertical() {
    boolean b = com.t4l.ib.pixie.editors.PxMainImageEditor.transform(1, appFrame);
    if (!b)
      super.flipVertical();    
  }

  @Override
  public boolean isIncludingContextualMenuSeparator()
  {
    return true;
  }

  /**
   * Adds no entries to the contextual menu.
   */
  @Override
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
  {
  }
  
  
}
