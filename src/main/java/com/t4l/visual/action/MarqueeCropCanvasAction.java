/*
 * Crops the whole canvas to either an image's bounds or a selection's bounds, as fixed by type,
 * and keeps a serialized snapshot of the canvas so undo can put it back. Each constructor works
 * out the crop rectangle in size. doWork takes the snapshot, then runs a CropJob, and in selection
 * mode also removes the selection from its image. undoWork reloads the snapshot and points the
 * marquee listeners at the image recorded in imageID.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.PixieMarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.job.CropJob;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Map;

public class MarqueeCropCanvasAction extends Action {

	public static final long serialVersionUID = ( long ) -82571350;

	/**
	 * Canvas snapshot written by doWork before cropping and read back by undoWork.
	 */
	SerializableFile originalFile;

	Rectangle size;

	long selectionID;

	final int type;
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_SELECTION = 1;

	/**
	 * Set at construction in image mode, and in selection mode only once doWork finds the
	 * selection.
	 */
	long imageID;

	public MarqueeCropCanvasAction( InitiatingActionContext context, VisualImage vi ) throws LockedException {
		super( context, new DocumentNode[] { vi.getCanvas() } );
		this.type = TYPE_IMAGE;
		this.imageID = vi.getID();
		setSelectionAfterAction( new DocumentNode[] { vi } );
		size = MiscAWT.round( vi.getBounds(), true );
	}

	public MarqueeCropCanvasAction( InitiatingActionContext context, ImageSelection is ) throws LockedException {
		super( context, new DocumentNode[] { is.getCanvas() } );
		this.type = TYPE_SELECTION;
		size = is.getShape().getBounds();

		Point2D p = (Point2D) is.getTransientValue( VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET );
		if ( p == null ) {
			p = new Point( size.x, size.y );
		}
		// Moves the rectangle so its corner sits on the offset, rounding half up: size.x 10 and
		// offset x 25.6 give a shift of 16, so x becomes 26.
		size.translate( (int) ( p.getX() + 0.5 - size.x ), (int) ( 0.5 + p.getY() - size.y ) );
		selectionID = is.getID();
		setSelectionAfterAction( new DocumentNode[] { is.getParent() } );

		// After the action runs, resets the warp handles on every transform control of the editor.
		addActionHook( new Runnable() {
			public void run() {
				checkHandles( context.getDocumentEditor() );
			}
		} );
	}

	@Override
	public boolean concatenateAfter( ActionContext context, Action earlierAction ) {
		return false;
	}

	@Override
	public void doWork( ActionContext context, TaskDescription taskDescription ) {
		VisualCanvas vc = (VisualCanvas) getChangedObjects( context )[0];
		// Taken on each run, before CropJob changes the canvas.
		originalFile = new SerializableFile( writeObject( vc, true ), true );
		CropJob job = new CropJob( vc, size, false );
		job.run();

		if ( this.type == TYPE_SELECTION ) {
			ImageSelection is = (ImageSelection) vc.getDocument().getObjectByID( selectionID );
			if ( is != null ) {
				is.setTransientValue( VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point( 0, 0 ) );
				VisualImage image = (VisualImage) is.getParent();
				imageID = image.getID();
				image.remove( is );
			}
		}

	}

	@Override
	public boolean isVCPCacheDirty() {
		return true;
	}

	private void checkHandles( DocumentEditor docEditor ) {
		VisualTransformControls[] vtc = VisualComponentControls.get( docEditor, VisualTransformControls.class );
		for ( VisualTransformControls v : vtc ) {
			v.resetWarpHandles();
		}
	}

	@Override
	public void undoWork( ActionContext context, TaskDescription taskDescription ) {
		VisualCanvas vc = (VisualCanvas) getChangedObjects( context )[0];

		Map map = vc.getTransientValues();
		vc.assign( readObject( originalFile.getFile() ) );
		// Keeps the canvas's current transient values across the restore.
		vc.setTransientValues( map );
		DocumentEditor docEditor = context.getDocumentEditor();
		PixieMarqueeListener ml[] = VisualComponentControls.get( docEditor, PixieMarqueeListener.class );
		for ( int i = 0; i < ml.length; i++ ) {
			ml[i].parentImage = (VisualImage) vc.getDocument().getObjectByID( imageID );
		}
	}

}
