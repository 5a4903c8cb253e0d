package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.awt.action.SetStrokeWidthAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.visual.action.ExtractStrokeAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
	Base class for editors which edit an object's stroke.
	<P>This class provides some static utility methods for dealing with recorded strokes.
	Some editors support configuring the stroke before it is assigned to a selected object, or
	before anything is selected on the canvas. The recorded stroke is stored per workspace mode
	in the {@link DocumentEditor} of the {@link VisualCanvasPanel} returned by {@link #getVisualCanvasPanel()}:
	<UL>
		<LI>The {@link #recordStroke(Stroke,VisualCanvasPanel)} method can be called to set the recorded stroke.
		<LI>The recorded stroke attributes can be retrieved via the {@link #getRecordedStroke(VisualCanvasPanel)} method.
	</UL>
	<P>The recording methods are static so that other editors can record strokes too. */
public abstract class StrokeEditor extends Editor {
	public static class StrokeContainer implements HasStroke {
		public static float DEFAULT_WIDTH=6.66f;
		Stroke stroke = new BasicStroke(DEFAULT_WIDTH);
		Paint paint = Color.black;
		boolean active = true;
		public StrokeContainer(Stroke stroke, Paint paint, boolean active) {
			setStroke(stroke);
			setStrokePaint(paint);
			setStrokeActive(active);
		}
		public StrokeContainer(HasStroke hs) {
			setStroke(hs.getStroke());
			setStrokePaint(hs.getStrokePaint());
			setStrokeActive(hs.isStrokeActive());
		}
		/**
		 * The mode argument is ignored. The instance keeps the field defaults: a DEFAULT_WIDTH
		 * basic stroke, black paint, and active.
		 */
		public StrokeContainer(int vcpMode) {	
		}
		public Stroke getStroke() {
			return stroke;
		}
		public Paint getStrokePaint() {
			return paint;
		}
		public Shape getStrokedShape() {
			return null;
		}
		public boolean isStrokeActive() {
			return active;
		}
		public void setStroke(Stroke stroke) {
			// A null stroke falls back to a 6.66 basic stroke. A wrapped stroke is stored only by
			// its inner stroke, so at most one wrapper layer is removed.
			if (stroke == null) stroke = new BasicStroke(6.66f);
			if (stroke instanceof HasInnerStroke)
				stroke = ((HasInnerStroke)stroke).getInnerStroke();
			this.stroke = stroke;
		}	
		public void setStrokeActive(boolean b) {
			this.active = b;
		}
		public void setStrokePaint(Paint paint) {
			this.paint = paint;
		}
	}
	Paint paint;
	protected static StrokeContainer getRecordedStrokeContainer(VisualCanvasPanel vcp) {
		// With no panel, a new container is returned that is not stored, so changes made to it are
		// lost.
		if (vcp == null) return new StrokeContainer(2);
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		DocumentEditor docEditor = vcp.getDocumentEditor();
		Object modeID;
		if (mode == VisualCanvasPanel.FREEHAND_MODE)
			modeID = "freehand";
		else
			if (mode == ScrollablePreview.DEFAULT_MODE)
				modeID = "normal";
			else
				modeID = "other";
		// One container is kept per mode key in the document editor. Any mode other than freehand
		// or the default shares the "other" entry.
		StrokeContainer c = docEditor.get("stroke."+modeID, null);
		// The default container is created on first use and stored. Later calls for the same mode
		// then return and change that same instance.
		if (c == null) {
			c = new StrokeContainer(2);
			docEditor.set("stroke."+modeID, c);
		}
		return c;		
	}
	/** Assigns the stroke, stroke activity and stroke paint of the previously recorded stroke to the given
		HasStroke implementor.  This method is generally useful for shape creation tools.
		If the current stroke of hs is an ArrowStroke, the new stroke is wrapped in an ArrowStroke of the same type.
		@param supportArrows If true, the recorded stroke is assigned as it is.
				If false, then the recorded stroke is unwrapped while it is an instance of ArrowStroke.
		@see ArrowStroke */
	public static void assignRecordedStroke(HasStroke hs, VisualCanvasPanel vcp, boolean supportArrows) {
		HasStroke origRecordedStroke=getRecordedStroke(vcp);
		HasStroke recordedStroke = origRecordedStroke;
		Stroke newStroke = recordedStroke.getStroke();
		// When arrows are not supported, every nested ArrowStroke layer is unwrapped down to the
		// first stroke that is not an arrow.
		while (newStroke instanceof ArrowStroke && !supportArrows)
			newStroke = ((ArrowStroke)newStroke).getInnerStroke();
		Stroke originalStroke = hs.getStroke();
		
		/* If the stroke is an arrow, then we have to kind of add it onto the new-proposed 
		   stroke like so: */
		if (originalStroke instanceof ArrowStroke) {
			ArrowStroke as = (ArrowStroke) originalStroke;
			newStroke = new ArrowStroke(as.getType(), newStroke);
		}
		
		hs.setStroke(newStroke);
		hs.setStrokeActive(recordedStroke.isStrokeActive());
		hs.setStrokePaint(recordedStroke.getStrokePaint());	
	}
	/** Returns the {@link HasStroke} object used to store stroke attributes of the given visual canvas panel.
		This merely retrieves an instance and cannot <i>set</i> it.  To do so, see {@link #recordStroke(Stroke,VisualCanvasPanel)}. */
	public static HasStroke getRecordedStroke(VisualCanvasPanel vcp) {
		StrokeContainer c = getRecordedStrokeContainer(vcp);
		if (c == null) return new StrokeContainer(2);
		return c;
	}
	/** Sets the recorded stroke of the given visual canvas panel.  Does nothing if the panel is null. */
	public static void recordStroke(Stroke stroke, VisualCanvasPanel vcp) {
		if (vcp == null) return;
		StrokeContainer c = getRecordedStrokeContainer(vcp);
		// This assigns the field directly and bypasses setStroke, so a null or wrapped stroke is
		// stored as given.
		c.stroke = stroke;
	}	
	/** Records the stroke, stroke paint and stroke activity of the given HasStroke implementor
		for the given visual canvas panel.  Does nothing if the panel is null.
		If the given HasStroke implementor is null, then the recorded stroke is set to a default. */
	public static void recordStroke(HasStroke stroked, VisualCanvasPanel vcp) {
		if (vcp == null) return;
		StrokeContainer c = getRecordedStrokeContainer(vcp);
		// A null source resets the container to the same defaults that a new StrokeContainer
		// holds.
		if (stroked == null) {
			c.stroke = new BasicStroke(StrokeContainer.DEFAULT_WIDTH);
			c.active = true;
			c.paint = Color.black;
		} else {
			c.stroke = stroked.getStroke();
			c.paint  = stroked.getStrokePaint();
			c.active = stroked.isStrokeActive();
		}
	}	
	public boolean extractStroke() {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			ExtractStrokeAction action = new ExtractStrokeAction(docEditor.getActionManager().newActionContext());
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
		}
		return false;
	}	
	/** Creates a new editor attached to the given application frame. */
	public StrokeEditor(ApplicationFrame<?> appFrame) {
		this(appFrame, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE });
	}
	/** Creates a new editor attached to the given application frame with the given workspace modes. */
	public StrokeEditor(ApplicationFrame<?> appFrame, ScrollablePreview.WorkspaceMode[] workspaceModes) {
		super(appFrame, null, workspaceModes);
		getDocumentManager().addActionListener(new ActionManagerListener() { 
			public void actionPerformed(ActionManagerEvent e) {
				Object src = e.getSourceAction();
				// After any stroke-changing action, every stroked object in the selection is
				// recorded in turn. The last one in selection order therefore ends up as the
				// recorded stroke.
				if ((src instanceof SetStrokeAction)|| (src instanceof ExtractStrokeAction) || (src instanceof SetStrokeWidthAction)) {
					updateComponents();
					DocumentEditor docEditor = getDocumentEditor();
						if (docEditor == null) return;        
						Object[] obj = docEditor.getSelectionModel().getSelection();
						for (int i=0; i < obj.length; i++) 
							if (obj[i] instanceof HasStroke)
								recordStroke((HasStroke) obj[i], getVisualCanvasPanel());
					}							
			}
		});
		selectionModel.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
					DocumentEditor docEditor = getDocumentEditor();
					if (docEditor == null) return;        
					Object[] obj = docEditor.getSelectionModel().getSelection();
					for (int i=0; i < obj.length; i++) 
						if (obj[i] instanceof HasStroke)
							recordStroke((HasStroke) obj[i], getVisualCanvasPanel());
					
					// The leading selection is recorded last, so its stroke wins over the other
					// selected objects.
					DocumentNode lead = docEditor.getSelectionModel().getLeadingSelection();
					if (lead instanceof HasStroke)
						recordStroke((HasStroke) lead, getVisualCanvasPanel()); 						
			}
		});						
	}
	/** Returns true if the current tool records strokes.  This compares
		{@link VisualCanvasPanel#getMode()} with {@link ScrollablePreview#DEFAULT_MODE}:
		if it is the same as the default, false is returned.  Otherwise true is returned.
		Returns false if there is no visual canvas panel.
	*/
	public boolean isRecordingStroke() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) return false;
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		if (mode == ScrollablePreview.DEFAULT_MODE)
			return false;
		else
			return true;
	}	
	@Override
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp;
		vcp = appFrame.getVisualCanvasPanel();
		// In shape, freehand and polygon modes the editor stays usable with no selection, so the
		// stroke to record can be set before drawing.
		if (vcp != null && (vcp.getMode()==VisualCanvasPanel.SHAPE_MODE || vcp.getMode()==VisualCanvasPanel.FREEHAND_MODE || vcp.getMode() == VisualCanvasPanel.POLYGON_MODE)
			) return true;
		return acceptsLeafNodesInSelection(false);
	}		
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj == null) return false;
		if (obj instanceof VisualTable) return false;
		// Objects inside tables, buttons and clip art are excluded even when they have a stroke.
		if (obj.isDescendantOf(VisualTable.class)) return false;
		if (VisualGroup.isButtonOrClipArt(obj))return false;
		return obj instanceof HasStroke;
	}	
	/**
		@see #getStroke()
	*/	
	public float getStrokeWidth() {
		return SetStrokeAction.getStrokeWidth(getStroke());
	}	
	protected VisualMember[] getHasStrokes() {
		DocumentNode[] selection = getSelection();
		Vector v = new Vector();
		for (int i=0; i < selection.length; i++) 
			if (selection[i] instanceof HasStroke) 
				v.add(selection[i]);
		// This cast holds only because every selected HasStroke is also a VisualMember. A stroked
		// node that is not a VisualMember would throw ArrayStoreException in toArray.
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}
	/** Sets the stroke width of the selected stroked objects, if allowed.
		The width is reduced if needed to keep constrained objects within their canvas.
		In record-stroke mode the recorded stroke is also changed and the components are updated.
		@param eventKey Passed on to the new action; the action is buffered locally. */
	public void setStrokeWidth(float newWidth, Object eventKey) {
		// In recording mode the recorded stroke changes first. The selection is then edited too,
		// if it holds any stroked objects.
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeWidth(newWidth, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			// The width may be reduced here so constrained shapes stay on the canvas. The recorded
			// stroke above has already taken the width as requested.
			newWidth = proofWidth(docEditor.getSelectionModel().getSelection(), newWidth);
			Action action = new SetStrokeWidthAction(docEditor.getActionManager().newActionContext(), nodes, newWidth, eventKey);
			action.setBufferedLocally(true);        					
			// The selection is restored to what it was before the action, so performing it leaves
			// the selection unchanged.
			action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	@Override
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { ExtractStrokeAction.class, SetStrokeAction.class, SetStrokeWidthAction.class });
	}    	
	/** Checks all components in the passed array and sees if adding the given width to their shapes would
			result in the "must be completely contained" constraint being violated.  This is loosely implemented
			to find a new strokeWidth that is closer to 'w' that doesn't cause a problem.  
	*/
	protected float proofWidth(Object[] obj, float w) {
		GeneralPath path = null;
		Rectangle2D r = null;
		// Each constrained shape can only lower w further. The result is the largest width found
		// so far that fits every shape checked, in selection order.
		for (int i=0; i < obj.length; i++)
			if (obj[i] instanceof VisualShape && ((VisualShape)obj[i]).isStrokeActive()) {
				VisualShape vs = (VisualShape) obj[i];
				VisualCanvas vc = vs.getCanvas();
				Stroke s = vs.getStroke();
				// The canvas bounds start at the origin. A stroked outline with negative
				// coordinates therefore counts as outside.
				Rectangle cb = new Rectangle(0,0,vc.getWidth(), vc.getHeight());
				if (vc.isConstrainingChildren()) {
					// The path and rectangle are created once, on the first constrained shape, and
					// then reused for every shape after it. This relies on getOutline and
					// getBounds filling the objects passed in.
					if (path == null) {
						path = new GeneralPath();
						r = new Rectangle2D.Float();
					}
					vs.getOutline(false, true, true, path);

					s = SetStrokeAction.setStrokeWidth(w,s );
					// Test the requested width first; the search below runs only if that full
					// width would push the stroked outline outside the canvas rectangle.
					boolean problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
					// Do binary search
					if (problem) {						
						// Bisect between 0 and the requested width. The bounds are that min always
						// fits and max never fits. When the loop ends, w holds the last midpoint
						// tried, which may be just past the limit. For example, if a request of 10
						// fits only up to 4, the midpoints go 5, 2.5, 3.75 and so on, closing in
						// on 4.
						float min=0, max=w;
						// With a tolerance of 1e-5, a request of 10 takes about 20 halvings.
						while (max-min > 1.e-5) {							
							w = (max+min)/2;	
							s = SetStrokeAction.setStrokeWidth(w,s );
							problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
							if (problem)
								max = w;
							else 
								min = w;							
						}
					}						
				}
			}		
		return w;
	}
	/** Checks all shapes in the passed array whose stroke is not active and sees if turning
		their stroke on would lead to their shapes being outside the canvas bounds.
		@return false if at least one constrained shape would lie outside the bounds.
	*/	
	protected boolean proofStroke(Object[] obj) {
		GeneralPath path = null;
		Rectangle2D r = null;
		for (int i=0; i < obj.length; i++)
			if (obj[i] instanceof VisualShape && (! ((VisualShape)obj[i]).isStrokeActive())) {
				VisualShape vs = (VisualShape) obj[i];
				VisualCanvas vc = vs.getCanvas();
				Stroke s = vs.getStroke();
				Rectangle cb = new Rectangle(0,0,vc.getWidth(), vc.getHeight());
				if (vc.isConstrainingChildren()) {
					if (path == null) {
						path = new GeneralPath();
						r = new Rectangle2D.Float();
					}
					vs.getOutline(false, true, true, path);

					// The shape's current stroke is applied as is. The first constrained shape
					// that would leave the bounds stops the loop.
					boolean problem = !cb.contains(MiscAWT.getBounds(s.createStrokedShape(path), null, r));
					if (problem)
						return false;
				}
			}		
		return true;
	}	
	/** Sets the dash size of the selected stroked objects.
		In record-stroke mode the recorded stroke is also changed and the components are updated.
		@param eventKey Passed on to the new action; the action is buffered locally.
	*/
	public void setDashSize(float dashSize, Object eventKey) {
		// Equal dash and gap lengths. For example, a size of 4 gives the pattern {4, 4}.
		float dash[] = {dashSize,dashSize};
		
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeDash(dash, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, dash, SetStrokeAction.ChangeType.DASH, eventKey);
			action.setBufferedLocally(true);        			
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	
	/** Sets the stroke paint of the selected stroked objects.
		@param eventKey If non-null, the new action is buffered locally.
	*/
	public void setStrokePaint(Paint p, Object eventKey) {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokePaint(p, stroke);
			updateComponents();
		}
		// The paint is kept in a field even when nothing is selected.
		paint = p;
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, p, eventKey);		
			action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
			// Only keyed changes are buffered; a null key performs the action unbuffered.
			action.setBufferedLocally(eventKey != null);			
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	/** @see HasStroke#isStrokeActive
		@see #setStrokeActive
	*/
	public boolean isStrokeActive() {
		// In recording mode the recorded state takes precedence over the selection.
		if (isRecordingStroke()) {
			StrokeContainer c = getRecordedStrokeContainer();
			if (c == null) return false;
			else return c.active;
		}
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke)
			return((HasStroke)obj).isStrokeActive();
		Object[] selection = getHasStrokes();
		for (int i=0; i < selection.length; i++) {
			if (selection[i] instanceof HasStroke)
				return ((HasStroke) selection[i]).isStrokeActive();
		}		
		return false;	
	}	
	/**
		This returns the stroke of the leading selection, or else the inner stroke of the first selected stroked object,
		or else the recorded stroke in record-stroke mode.
		<P>The stroke may not be active.
		@return Returns null if none of these is available
	*/	
	public Stroke getStroke() {
		// The leading selection's stroke is returned with its wrapper. Other selected objects have
		// one wrapper layer removed.
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke)
			return((HasStroke)obj).getStroke();
		Object[] selection = getHasStrokes();
		for (int i=0; i < selection.length; i++) {
			if (selection[i] instanceof HasStroke) {
				Stroke s = ((HasStroke) selection[i]).getStroke();
				if (s instanceof HasInnerStroke)
					s = ((HasInnerStroke)s).getInnerStroke();
				return s;
			}
		}
		// The recorded stroke is used only when no stroked object is selected.
		if (isRecordingStroke()) {
			StrokeContainer c = getRecordedStrokeContainer();
			if (c == null) return new BasicStroke(2);
			else return c.stroke;
		}		
		return null;		
	}
	/**
		Sets the stroke type of the selected stroked objects.
	*/
	public void setStrokeType(SetStrokeAction.StrokeType type)  {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeType(type, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, type, null);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/**
		Sets the stroke join type of the selected stroked objects.
	*/	
	public void setJoinType(int type)  {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeJoin(type, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, type, SetStrokeAction.ChangeType.JOIN, null);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
		}		
	}	
	/**
		Sets the stroke end cap type of the selected stroked objects (in record-stroke mode this calls updateComponents()).
	*/	
	public void setCapType(int end)  {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeCap(end, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, end, SetStrokeAction.ChangeType.CAP, null);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	/** 
		Turns the stroke of the selected stroked objects on or off.
		If doing so would cause a component to be outside of the canvas bounds, a message is printed,
		the components are updated and nothing is changed.
	*/
	public void setStrokeActive(boolean b) {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			stroke.active = b;
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;					
			DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) return;
			// If turning the stroke on would push a shape off the page, nothing is changed. The
			// recorded state set above keeps the new value.
			if (!proofStroke(docEditor.getSelectionModel().getSelection()))
				throw new ConstraintsException();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, b);
			action.setSelectionAfterAction(action.getSelectionBeforeAction(docEditor.getActionManager().getActionContext()));
			
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			// The components are refreshed so the controls show the unchanged value again.
			if (e instanceof ConstraintsException) {
 				System.err.println("Turning on the stroke to at least one object in the selection would make an object lie off the page edges.");
				updateComponents();
			} else
			e.printStackTrace();
		}		
	}

	public void setCalligraphyAngle(float angle, Object eventKey) {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeAngle(angle, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, angle, SetStrokeAction.ChangeType.MODERN_ANGLE, eventKey);
			action.setBufferedLocally(true);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/** Returns the recorded stroke container of the current visual canvas panel. */
	protected StrokeContainer getRecordedStrokeContainer() {
		return getRecordedStrokeContainer( getVisualCanvasPanel());
	}
	public void setWaveLength(float length, Object eventKey) {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeWaveLength(length, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, length, SetStrokeAction.ChangeType.WAVE_LENGTH, eventKey);
			action.setBufferedLocally(true);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	public void setWaveAmplitude(float amplitude, Object eventKey) {
		// The amplitude is clamped to at least 0.1; a request of 0 or a negative value becomes
		// 0.1.
		if (amplitude < .1) (amplitude) = (float).1;
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeWaveAmplitude(amplitude, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, amplitude, SetStrokeAction.ChangeType.WAVE_AMPLITUDE, eventKey);
			action.setBufferedLocally(true);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/** Sets the given stroke opacity to the selected stroked objects.  In record-stroke mode
		the recorded stroke is also changed and the components are updated.
		@param eventKey Passed on to the new action; the action is buffered locally.
	*/
	public void setStrokeOpacity(int i, Object eventKey) {
		if (isRecordingStroke()) {
			StrokeContainer stroke = getRecordedStrokeContainer();
			SetStrokeAction.setStrokeOpacity(i, stroke);
			updateComponents();
		}
		try {
			VisualMember[] nodes = getHasStrokes();
			if (nodes.length == 0)
				return;		
			DocumentEditor docEditor = getDocumentEditor();
			SetStrokeAction action = new SetStrokeAction(docEditor.getActionManager().newActionContext(), nodes, i, SetStrokeAction.ChangeType.OPACITY, eventKey);
			action.setBufferedLocally(true);
			docEditor.getActionManager().perform(action);        
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public Paint getStrokePaint() {
		// Lookup order: the leading selection first, then the first stroked object, then the
		// recorded paint in recording mode. Otherwise the result is null.
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof HasStroke)
			return((HasStroke)obj).getStrokePaint();
		Object[] selection = getHasStrokes();
		for (int i=0; i < selection.length; i++) {
			if (selection[i] instanceof HasStroke)
				return ((HasStroke) selection[i]).getStrokePaint();
		}
		if (isRecordingStroke()) {
			StrokeContainer c = getRecordedStrokeContainer();
			if (c == null) return Color.black;
			else return c.paint;
		}		
		return null;		
	}	
}
