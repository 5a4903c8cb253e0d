/*
 * Scales the selected visual members up or down by a fixed factor about each member's own centre
 * and applies all the changes as one SetTransformAction. scaleBounds builds one transform per
 * member, and a member whose growth would reach the canvas width or height, or whose shrinking
 * would reach minSize, gets the identity transform instead. canScale checks the same limits to
 * report whether a scale is possible. acceptsObject decides which nodes count as scalable, judging
 * a scroll pane by its first child.
 */
package com.t4l.editor;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicScalingEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetTransformAction;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public abstract class GrowEditor extends Editor {
	
	public GrowEditor(ApplicationFrame<?> AppFrame) {
		super(AppFrame);
	}

	public Editor.UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this,
				new Class[]{ SetTransformAction.class }, 
				new Class[]{ BasicScalingEditor.SetScalableAction.class });
	}
	
	public void increaseSelectionSize() {
		increaseSelectionSize(appFrame);
	}
	
	public void decreaseSelectionSize() {
		decreaseSelectionSize(appFrame);
	}
	
	public static void increaseSelectionSize(ApplicationFrame appFrame) {
		scaleBounds(appFrame, growScale);
	}

	public static void decreaseSelectionSize(ApplicationFrame appFrame) {
		scaleBounds(appFrame, shrinkScale);
	}

	/**
	 * Growing turns a width of 100 into 110, and shrinking turns it into 90.
	 */
	protected static final double growScale = 1.1;
	protected static final double shrinkScale = 0.9;
	
	public boolean acceptsObject( DocumentNode obj ) {
		
		// A scroll pane is judged by its child at index 0, so all of the following tests apply to
		// that child.
		if( obj instanceof VisualScrollPane ) {
			obj = ( (VisualScrollPane) obj ).getChildAt( 0 );
		}
		
		// if object is visual canvas, we can't scale
		if( obj instanceof VisualCanvas ) {
			return false;
		}
		// if object is a text bubble 
		//   (or text bubble group),
		// we can't scale
		if( VisualMemberUtils.isTextOrTextBubble( obj ) ) {
			return false;
		}
		
		// if this is a text box, we can't scale
		if( null != VisualMember.findInstance( obj, VisualTextBox.class, false ) ) {
			return false;
		}
		
		// if the object is VisualComponent,
		// but is not scalable, we can't scale
		if( obj instanceof VisualComponent ) {
			if( ! ( (VisualComponent)obj ).isScalable() ) {
				return false;
			}
		}
		
		// After the exclusions above, the node must still implement HasBounds to be scalable.
		return obj instanceof HasBounds;
	}
	
	/**
	 * Returns false when the selection holds no VisualMember, when there is no canvas, or when any
	 * single member would break a limit. The comparisons here are strict while scaleBounds uses >=
	 * and <=. With a canvas 1100 wide and a member 1000 wide, growing to 1100 passes here, but
	 * scaleBounds then leaves that member unchanged.
	 */
	protected boolean canScale( double scale ) {
		VisualMember[] selection =
				getOriginals( appFrame.getSelectionModel().getSelection(), false );

		if( selection.length == 0 ) return false;

		for( int i = 0; i < selection.length; i++ ) {
			VisualMember m = selection[ i ];
			if( m == null ) continue;

			Rectangle2D oldBounds = m.getBounds();

			if( appFrame.getCanvas() == null ) return false;

			if( scale > 1.0 ) {
				// growing

				if( oldBounds.getWidth() * scale > appFrame.getCanvas().getWidth() )
					return false;
				if( oldBounds.getHeight() * scale > appFrame.getCanvas().getHeight() )
					return false;
			} else {
				// shrinking
				if( oldBounds.getWidth() * scale < minSize ) return false;
				if( oldBounds.getHeight() * scale < minSize ) return false;
			}
		}
		return true;
	}
	
	protected void scaleBounds( double scale ) {
		scaleBounds( appFrame, scale );
	}
	
	/**
	 * Every member gets an entry in the transform array, and a clamped member gets the identity
	 * transform, so index i of the array always matches selection[i] when the arrays are passed to
	 * SetTransformAction.
	 */
	protected static void scaleBounds( ApplicationFrame appFrame, double scale ) {
		VisualMember[] selection = 
			getOriginals( appFrame.getSelectionModel().getSelection(), false );
		
		AffineTransform[] tranforms = new AffineTransform[ selection.length ];
		int transformCount = 0;
		double requestedScale = scale;
		
		for( int i = 0; i < selection.length; i++ ) {
			VisualMember m = selection[ i ];
			Rectangle2D oldBounds = m.getBounds();
			
			// scale is reset for each member, so clamping one member to 1.0 does not
			// affect the others.
			scale = requestedScale;
			if( scale > 1.0 ) {
				// growing
				
				if( oldBounds.getWidth() * scale >= appFrame.getCanvas().getWidth() ) 
					scale = 1.0;
				if( oldBounds.getHeight() * scale >= appFrame.getCanvas().getHeight() ) 
					scale = 1.0;
			} else {
				// shrinking
				if( oldBounds.getWidth() * scale <= minSize ) scale = 1.0;
				if( oldBounds.getHeight() * scale <= minSize ) scale = 1.0;
			}
			
			if( scale == 1.0 ) {
				// nothing to change - identity transform
				tranforms[ i ] = new AffineTransform();
			} else {
				double nw = oldBounds.getWidth() * scale;
				double nh = oldBounds.getHeight() * scale;
				double cx = oldBounds.getCenterX();
				double cy = oldBounds.getCenterY();
				
				// The new rectangle keeps the old centre. For example, bounds of (0, 0, 100, 50)
				// at scale 1.1 give a width of 110 and a height of 55 about the centre (50, 25),
				// which yields (-5, -2.5, 110, 55).
				Rectangle2D newBounds = new Rectangle2D.Double( cx - 0.5 * nw,
															    cy - 0.5 * nh, 
															    nw, nh );
				tranforms[ i ] =
					AffineTransformUtils.createTransform(oldBounds, newBounds);
				transformCount++;
			}
		}
		
		// When every member was clamped, or the selection held no VisualMember, no action is
		// performed.
		if( transformCount == 0 ) return;

		try {
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			SetTransformAction action = new SetTransformAction(docEditor.getActionManager().newActionContext(), 
							selection, tranforms, false, null, null);
			docEditor.getActionManager().perform(action);
			docEditor.getActionManager().waitForAction(action.getActionID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shrinking stops at this size. A member 27 wide would become 24.3 at scale 0.9, which is at
	 * or below 25, so it is left unchanged.
	 */
	protected static final double minSize = 25.0;
	
	/**
	 * Keeps only the VisualMember entries, in their original order. The clone branch copies each
	 * node and calls requestID on the copy, but every call in this class passes false, so the live
	 * members themselves are returned.
	 */
	private static VisualMember[] getOriginals(Object[] obj, boolean clone) {
		List<VisualMember> originals = new ArrayList<VisualMember>();
		for (int index = 0; index < obj.length; index++) {
			if  (obj[index] instanceof VisualMember) {
				VisualMember vm = (VisualMember)obj[index];
				if (clone) {
					VisualMember t = (VisualMember)vm.cloneNode();
					t.requestID(t.getID());
					originals.add(t);
				} else {
					originals.add(vm);
	
				}
			}
		}
	
		return originals.toArray(new VisualMember[originals.size()]);
	}

}
