/*
 * Flips the selected transformable nodes horizontally or vertically, triggered from object-menu
 * items, from a contextual popup or by direct calls. Each flip first swaps a selected image for
 * its shaped image selection. It then offers the flip to the document's first transform controls,
 * and performs a FlipAction through the action manager only when those controls did not handle it.
 * Object-menu items exist only when includeMenuItems is set. Contextual items are created on the
 * first popup and read contextualArray when clicked; subclasses decide whether a separator
 * precedes them.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.CanTransform;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicScalingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public abstract class FlippableEditor extends Editor
{
  public final boolean includeMenuItems;


  /**
   * For each selected image whose first child is an ImageSelection with a shape, that selection
   * node replaces the image in the selection. The array is written back even when nothing changed.
   */
  private void proofSelection()
  {
    DocumentNode[] nodes = getSelectionModel().getSelection();
    for( int i = 0; i < nodes.length; i++ )
      if( nodes[i] instanceof VisualImage )
        if( ( (VisualImage) nodes[i] ).getChildAt( 0 ) instanceof ImageSelection )
        {
          ImageSelection is = (ImageSelection) ( (VisualImage) nodes[i] ).getChildAt( 0 );
          if( is.hasShape() )
            nodes[i] = is;
        }
    getSelectionModel().setSelection( nodes );
  }


  public void flipHorizontal()
  {
    proofSelection();
    DocumentEditor docEditor = getDocumentEditor();
    VisualTransformControls[] controls = VisualComponentControls.get( docEditor, VisualTransformControls.class );
    // Only the first transform controls are asked; a true return means they handled the flip and
    // no action is performed.
    VisualTransformControls vtc = ( controls.length == 0 ) ? null : controls[0];
    if( ( vtc != null ) && ( vtc.flipHorizontal() ) )
      return;
    // A LockedException is swallowed, so a locked target is left unflipped without any message.
    try {
      // The boolean true selects a horizontal flip; flipVertical passes false for the same action.
      FlipAction action = new FlipAction( docEditor.getActionManager().newActionContext(),
                                          selectionModel.getLeafObjects(),
                                          true );
      docEditor.getActionManager().perform( action );
    }
    catch( LockedException e ) {
    }
  }

  public void flipVertical()
  {
    proofSelection();
    DocumentEditor docEditor = getDocumentEditor();
    VisualTransformControls[] controls = VisualComponentControls.get(  docEditor, VisualTransformControls.class );
    VisualTransformControls vtc = ( controls.length == 0 ) ? null : controls[0];
    if( ( vtc != null ) && ( vtc.flipVertical() ) )
      return;
    try {
      FlipAction action = new FlipAction( docEditor.getActionManager().newActionContext(),
                                          selectionModel.getLeafObjects(),
                                          false );
      docEditor.getActionManager().perform( action );
    }
    catch( LockedException e ) {
    }
  }

  /**
   * The editor offers the default, move and marquee workspace modes.
   */
  public FlippableEditor( ApplicationFrame appFrame, boolean includeMenuItems )
  {
    super( appFrame, null,
            new ScrollablePreview.WorkspaceMode[]{ ScrollablePreview.DEFAULT_MODE,
                                                      VisualCanvasPanel.MOVE_MODE,
                                                      VisualCanvasPanel.MARQUEE_MODE } );
    this.includeMenuItems = includeMenuItems;
    if( includeMenuItems )
    {
      flipHorizontalItem = new LocalizedMenuItem( "FlippableEditor.Horizontal" );
      flipVerticalItem = new LocalizedMenuItem( "FlippableEditor.Vertical" );
      // actionListener is a field initializer, which Java runs after the super call and before
      // this body, so it is already set here. Without includeMenuItems both getters return null.
      flipHorizontalItem.addActionListener( actionListener );
      flipVerticalItem.addActionListener( actionListener );
    }
  }

  @Override
  public UpdateModel createUpdateModel()
  {
    return new DefaultUpdateModel( this, new Class[] { FlipAction.class },
                                          new Class[] { BasicScalingEditor.SetScalableAction.class } );
  }

  public abstract boolean isIncludingContextualMenuSeparator();

  LocalizedMenuItem flipHorizontalItem;
  LocalizedMenuItem flipVerticalItem;

  public LocalizedMenuItem getFlipHorizontalMenuItem()
  {
    return flipHorizontalItem;
  }

  public LocalizedMenuItem getFlipVerticalMenuItem()
  {
    return flipVerticalItem;
  }

  @Override
  public void updateObjectMenu( JMenu objectMenu )
  {
    // Nothing is added when the editor was built without menu items.
    if( ! includeMenuItems )
      return;

    if( objectMenu.getItemCount() > 0 )
      objectMenu.addSeparator();
    objectMenu.add( flipHorizontalItem );
    objectMenu.add( flipVerticalItem );
  }

  @Override
  public void updateComponents()
  {
  }

  @Override
  public JComponent[][] getComponents()
  {
    return new JComponent[][] { new JComponent[0] };
  }

  ActionListener actionListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      Object src = e.getSource();
      // Any source other than the vertical item flips horizontally.
      if( src == flipVerticalItem )
        flipVertical();
      else
        flipHorizontal();
    }
  };

  @Override
  public boolean acceptsSelection()
  {
    // Flipping is refused while the canvas panel is in marquee mode.
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    if( vcp != null )
    {
      ScrollablePreview.WorkspaceMode mode = vcp.getMode();
      if( mode == VisualCanvasPanel.MARQUEE_MODE )
        return false;
    }
    return acceptsAllInSelection( false );
  }

  @Override
  public boolean acceptsObject(DocumentNode obj)
  {
    // A visual component that is not scalable is refused even if it can transform; anything else
    // must implement CanTransform.
    if( obj instanceof VisualComponent )
      if( ! ( (VisualComponent) obj ).isScalable() )
        return false;
    return ( obj instanceof CanTransform );
  }

  /**
   * Nodes the contextual items act on. It is reset on every popup and read by their listener when
   * an item is clicked.
   */
  DocumentNode[] contextualArray = new DocumentNode[0];

  @Override
  public void updateContextualMenu( JPopupMenu menu, DocumentNode clickedObject, Point2D p )
  {
    contextualArray = new DocumentNode[] { clickedObject };

    if( horizontalContextualItem == null )
    {
      horizontalContextualItem = new LocalizedMenuItem( "FlippableEditor.Horizontal" );
      verticalContextualItem = new LocalizedMenuItem( "FlippableEditor.Vertical" );
      ActionListener actionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          Object src = e.getSource();
          // The listener selects contextualArray before flipping, because both flip methods read
          // the selection model rather than this array.
          select( contextualArray, true );
          if( src == horizontalContextualItem )
            flipHorizontal();
          else if( src == verticalContextualItem )
            flipVertical();
        }
      };
      horizontalContextualItem.addActionListener( actionListener );
      verticalContextualItem.addActionListener( actionListener );
    }
    SelectionModel s = getSelectionModel();
    boolean shouldShow;
    // If the clicked node is already selected, the items act on the whole selection and show when
    // any selected node can transform. Otherwise they act on the clicked node alone, which must
    // transform and must not be the canvas itself.
    if( s.contains( contextualArray ) )
    {
      contextualArray = s.getSelection();
      shouldShow = false;
      for( int i = 0; i < contextualArray.length; i++ )
      {
        Object obj = contextualArray[i];
        if( obj instanceof CanTransform )
          shouldShow = true;
      }
    }
    else
    {
      shouldShow = ( ( clickedObject instanceof CanTransform ) &&
                     ( ! ( clickedObject instanceof VisualCanvas ) ) );
    }
    if( shouldShow )
    {
      if( ( menu.getComponentCount() > 0 ) && isIncludingContextualMenuSeparator() )
        menu.addSeparator();

      // The items are enabled when at least one visual component is unlocked and locks are
      // available. With two components, one locked gives enabled and both locked gives disabled.
      boolean enabled = false;
      for( int i = 0; i < contextualArray.length; i++ )
        if( contextualArray[i] instanceof VisualComponent )
        {
          VisualComponent vc = (VisualComponent) contextualArray[i];
          if( ! vc.isLocked() )
            enabled = true;
        }

      boolean locksAvailable = areLocksAvailable( contextualArray );
      if( ! locksAvailable )
        enabled = false;

      horizontalContextualItem.setEnabled( enabled );
      verticalContextualItem.setEnabled( enabled );

      menu.add( horizontalContextualItem );
      menu.add( verticalContextualItem );
    }
  }

  LocalizedMenuItem horizontalContextualItem;
  LocalizedMenuItem verticalContextualItem;

  @Override
  public void updateEditorLocale(Locale l)
  {
    // Each pair is always created together, so testing one item of the pair covers both.
    if( horizontalContextualItem != null )
    {
      horizontalContextualItem.updateLocale( l );
      verticalContextualItem.updateLocale( l );
    }
    if( flipHorizontalItem != null )
    {
      flipHorizontalItem.updateLocale( l );
      flipVerticalItem.updateLocale( l );
    }
  }

}
