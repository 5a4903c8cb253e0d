package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.Vector;

/** An editor for the dimensions of visual canvas objects
 */
public abstract class CanvasDimensionsEditor extends Editor {

    /** Key for the onscreen units name */
    public static final String KEY_UNITS_NAME = "onscreen units name";

    // current units, anchor, pending dimensions and resize type
    UnitConversion.Unit units = UnitConversion.Unit.PIXELS;
    /**
     * -1 means no anchor has been chosen yet.
     */
    int anchor = - 1;
    MeasuredDimension2D newDimensions;
    ResizeCanvasAction.Type resizeType = ResizeCanvasAction.Type.SCALE;

    /** Set dimensions, correcting a non-positive width or height to 1
     *  @param newDimensions is the new set of dimensions
     *  @param resizeType is how to resize the canvas data
     *  @param anchor is the anchor point on which to anchor cropping
     *  @param resolution is the source resolution from which we're scaling
     *  @param eventKey is the originating event key
     */
    public void setDimensions( MeasuredDimension2D newDimensions, ResizeCanvasAction.Type resizeType, int anchor, float resolution, Object eventKey ) {
        // The last requested dimensions, type and anchor are kept so setAnchor can replay them
        // with a new anchor.
        this.newDimensions = newDimensions;
        this.resizeType = resizeType;
        this.anchor = anchor;
        // These corrections mutate the caller's object and the stored newDimensions, since both
        // are the same instance. For example, a width of 0 becomes 1 in the current units.
        if ( newDimensions.getWidth( ) <= 0 ) newDimensions.setWidth( 1 );
        if ( newDimensions.getHeight( ) <= 0 ) newDimensions.setHeight( 1 );
        DocumentEditor docEditor = getDocumentEditor( );
        if ( docEditor == null ) throw new NullPointerException( "There doesn't appear to be a document editor open/selected." );
        try {
            VisualCanvas[] canvases = getVisualCanvases( );
            Action.InitiatingActionContext actionContext = docEditor.getActionManager( ).newActionContext( );
            ResizeCanvasAction action = new ResizeCanvasAction( actionContext, canvases, newDimensions, resizeType, anchor, resolution, eventKey );
            // When preserving is enabled, the selection from before the resize is restored
            // afterwards.
            if ( isPreservingSelection( ) ) {
                action.setSelectionAfterAction( action.getSelectionBeforeAction( actionContext ) );
            }
            docEditor.getActionManager( ).perform( action );
        } catch ( LockedException e ) {
            e.printStackTrace( );
        }
    }

    /** Should we preserve the selection after a resize? */
    public boolean isPreservingSelection( ) {
        return false;
    }

    /** What are the current dimensions
     */
    public MeasuredDimension2D getDimensions( ) {
        VisualCanvas vc = getVisualCanvas( );
        if ( vc == null ) return null;
        // The result is a clone, so callers may change it without touching the canvas. It returns
        // null when no canvas is present.
        return (MeasuredDimension2D) vc.getDimension2D( ).clone( );
    }

    /** Set the width
     *  @param w is the new width
     *  @param units are the units for w
     *  @param scaleHeightProportionally is whether to scale height proportionally to width
     *  @param resizeType is the resize type
     *  @param eventKey is the originating event key
     */
    public void setWidth( double w, UnitConversion.Unit units, boolean scaleHeightProportionally, ResizeCanvasAction.Type resizeType, Object eventKey ) {
        setWidth( w, units, scaleHeightProportionally, resizeType, this.anchor, eventKey );
    }

    /** Set the width
     *  @param w is the new width
     *  @param units are the units for w
     *  @param scaleHeightProportionally is whether to scale height proportionally to width
     *  @param resizeType is the resize type
     *  @param anchor is the anchor point upon which to anchor trims during the action
     *  @param eventKey is the originating event key
     */
    public void setWidth( double w, UnitConversion.Unit units, boolean scaleHeightProportionally, ResizeCanvasAction.Type resizeType, int anchor, Object eventKey ) {
        MeasuredDimension2D dims = getDimensions( );
        // This assumes a canvas exists. getDimensions above would return null in that case, and
        // dims.setUnits would then throw.
        double resolution = getVisualCanvas( ).getResolution( );
        // Units are converted first, so w and the proportional ratio share a unit system.
        dims.setUnits( units, resolution );
        if ( scaleHeightProportionally ) {
            double oldWidth = dims.getWidth( );
            // For example, changing the width from 200 to 300 gives a ratio of 1.5, so a height of
            // 100 becomes 150. An old width of 0 yields an infinite or NaN height, which
            // setDimensions does not correct because NaN <= 0 is false.
            double ratio = w / oldWidth;
            dims.setHeight( dims.getHeight( ) * ratio );
        }
        dims.setWidth( w );
        setDimensions( dims, resizeType, anchor, (float) resolution, eventKey );
    }

    /** Set the height
     *  @param h is the new height
     *  @param units are the units for h
     *  @param scaleWidthProportionally is whether to scale width proportionally to height
     *  @param resizeType is the resize type
     *  @param eventKey is the originating event key
     */
    public void setHeight( double h, UnitConversion.Unit units, boolean scaleWidthProportionally, ResizeCanvasAction.Type resizeType, Object eventKey ) {
        setHeight( h, units, scaleWidthProportionally, resizeType, this.anchor, eventKey );
    }

    /** Set the height
     *  @param h is the new height
     *  @param units are the units for h
     *  @param scaleWidthProportionally is whether to scale width proportionally to height
     *  @param resizeType is the resize type
     *  @param anchor is the anchor point upon which to anchor trims during the action
     *  @param eventKey is the originating event key
     */
    public void setHeight( double h, UnitConversion.Unit units, boolean scaleWidthProportionally, ResizeCanvasAction.Type resizeType, int anchor, Object eventKey ) {
        MeasuredDimension2D dims = getDimensions( );
        double resolution = getVisualCanvas( ).getResolution( );
        dims.setUnits( units, resolution );
        if ( scaleWidthProportionally ) {
            double oldHeight = dims.getHeight( );
            // Same proportional rule as setWidth, applied to width from the height ratio.
            double ratio = h / oldHeight;
            dims.setWidth( dims.getWidth( ) * ratio );
        }
        dims.setHeight( h );
        setDimensions( dims, resizeType, anchor, (float) resolution, eventKey );
    }

    /** Set the anchor point and resize with the pending dimensions
     *  @param anchor is the new anchor
     *  @param eventKey is the originating event key
     */
    public void setAnchor( int anchor, Object eventKey ) {
        this.anchor = anchor;
        // If no resize has been requested yet, the current canvas dimensions are reused so only
        // the anchor changes.
        if ( newDimensions == null ) {
            newDimensions = getDimensions( );
        }
        double resolution = getVisualCanvas( ).getResolution( );
        setDimensions( newDimensions, resizeType, anchor, (float) resolution, eventKey );
    }

    public CanvasDimensionsEditor( ApplicationFrame frame ) {
        super( frame );
    }

    /** Create the set of events we intend to handle
     */
    public UpdateModel createUpdateModel( ) {
        return new DefaultUpdateModel( this, new Class[] { ResizeCanvasAction.class, SetUnitsAction.class } );
    }

    /** Get a list of VisualCanvas objects in the document that is active
     *  @return a list of all the visual canvases in the active document
     */
    public VisualCanvas[] getVisualCanvases( ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor( );
        Document doc = docEditor.getDocument( );
        DocumentNode rootNode = doc.getRoot( );
        Vector<VisualCanvas> list = new Vector<>( );
        getCanvases( rootNode, list );
        return list.toArray( new VisualCanvas[ list.size( ) ] );
    }

    // add all canvases in the subtree to list, skipping canvases already listed
    private void getCanvases( DocumentNode node, Vector<VisualCanvas> list ) {
        // A canvas is recorded and its children are searched. A canvas already in the list stops
        // the walk there, so no subtree is visited through it twice.
        if ( node instanceof VisualCanvas && !list.contains( node ) ) {
            list.add( (VisualCanvas) node );
        } else if ( node instanceof VisualCanvas ) return;
        for ( int i = 0; i < node.getChildCount( ); i++ ) {
            getCanvases( node.getChildAt( i ), list );
        }
    }

    /** Does it accept the current selection?
     */
    public boolean acceptsSelection( ) {
        return acceptsAllInSelection( true );
    }

    public boolean acceptsObject( DocumentNode obj ) {
        return obj instanceof VisualCanvas;
    }

    /** Change the units
     *  @param units are the intended units
     *  @param dpi is the intended dpi
     *  @param undoable is whether to make this an undoable action
     *  @param block is currently unused
     */
    public void setUnits( UnitConversion.Unit units, double dpi, boolean undoable, boolean block ) {
        DocumentEditor docEditor = getDocumentEditor( );
        if ( docEditor == null ) return;
        // The grid editor and ruler are updated before the canvases, whether or not the change is
        // undoable.
        CanvasGridEditor cge = CanvasGridEditor.get( docEditor );
        if ( cge != null ) {
            cge.updateComponents( );
        }
        VisualCanvasPanel vcp = getVisualCanvasPanel( );
        if ( vcp != null ) {
            vcp.setRulerUnits( units );
            vcp.setResolution( dpi );
        }
        VisualCanvas[] canvases = getVisualCanvases( );
        // getVisualCanvases never returns null, so this guard never fires. An empty document still
        // performs the action.
        if ( canvases == null ) return;
        if ( undoable ) {
            try {
                Action.InitiatingActionContext actionContext = docEditor.getActionManager( ).newActionContext( );
                SetUnitsAction action = new SetUnitsAction( actionContext, getVisualCanvases( ), units );
                if ( isPreservingSelection( ) ) {
                    action.setSelectionAfterAction( action.getSelectionBeforeAction( actionContext ) );
                }
                docEditor.getActionManager( ).perform( action );
                // Blocks until the units action has finished, so callers see the new units on
                // return.
                docEditor.getActionManager( ).waitForAction( action.getActionID( ) );
            } catch ( ActionHandler.ActionErrorException e ) {
                e.printStackTrace( );
            } catch ( LockedException e ) {
                e.printStackTrace( );
            }
        } else {
            // The non-undoable path changes the canvases directly, with no action or undo entry.
            for ( int i = 0; i < canvases.length; i++ ) {
                canvases[ i ].setUnits( units );
            }
        }
    }

    /** Get the max, desired size
     *  @return the max desired size
     */
    public static int getMaxSize( ) {
        // The size limits come from roaming preferences, with defaults of 2500 and 32.
        return PreferenceManager.roaming.getInt( "dimension.editor.max", 2500 );
    }

    /** Get the min, desired size
     *  @return the min desired size
     */
    public static int getMinSize( ) {
        return PreferenceManager.roaming.getInt( "dimension.editor.min", 32 );
    }

    /** Get the current units
     */
    public UnitConversion.Unit getUnits( ) {
        VisualCanvas canvas = getVisualCanvas( );
        // Pixels are reported when no canvas is present.
        if ( canvas == null ) return UnitConversion.Unit.PIXELS;
        return canvas.getUnits( );
    }

}
