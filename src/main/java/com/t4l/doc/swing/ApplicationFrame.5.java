package com.t4l.doc.swing;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.TextRules;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements DocumentOpener, Localizable {
 
	public enum CanvasAdditionMode {MODE_DEFAULT, MODE_TRANSPARENT, MODE_INITIAL}
	
	protected SimpleDocumentManager documentManager;

	protected MagnificationSlider magnificationSlider;

	
	
	/**
	 * Zooms in on the current canvas panel.
	 */
	public void zoomIn() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomInError"));
		vcp.zoomIn();
	}
	
	/**
	 * Zooms out of the current canvas panel.
	 */
	public void zoomOut() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomOutError"));
		vcp.zoomOut();
	}
	
	/**
	 * Zooms to fit everything on the current canvas panel.
	 */
	public void zoomToEverything() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO EVERYTHING");
	}

	/**
	 * Zooms to fit the canvas in the window.
	 */
	public void zoomToFit() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO FIT");
	}

	/**
	 * Zooms to 100%.
	 */
	public void zoomTo100() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO 100");
	}

	/**
	 * Removes from selection.
	 * 
	 * @see #unselectObjects()
	 */
	public void unselect() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// The panel gets the first chance to clear its own selection; only if it reports nothing
		// was unselected is the document selection cleared.
		if(vcp != null && vcp.unselect())
			return;
		unselectObjects();
	}
	
	/**
	 * Clears the selection of the selection model, if there is one.
	 * 
	 * @see #unselect()
	 */
	protected void unselectObjects() {
		SelectionModel s = getSelectionModel();
		if(s != null)
			s.setSelection(new DocumentNode[0]);
	}
	
	public final void add(VisualMember[] m, Point2D loc, AddAction.AddType type) {
		add(m, loc, type, false, true, false);
	}
	
	public final void add(VisualMember[] m, Point2D loc, AddAction.AddType type, boolean resize) {
		add(m, loc, type, false, resize, false);
	}

	public final void add(VisualMember[] m, AddAction.AddType type, boolean center, boolean resize) {
		add(m, null, type, center, resize, false);
	}

	public final void add(VisualMember m, Point2D loc, AddAction.AddType type) {
		// A null location turns centering on here, but the overload with resize passes false; the
		// full add still centers non-pasted members when the location is null.
		add(new VisualMember[]{m}, loc, type, loc == null, true, false);
	}

	public final void add(VisualMember m, Point2D loc, AddAction.AddType type, boolean resize) {
		add(new VisualMember[]{m}, loc, type, false, resize, false);
	}

	public final void add(VisualMember m, Point2D loc) {
		add(new VisualMember[]{m}, loc, AddAction.AddType.NORMAL, loc == null, true, false);
	}
	
	public final void add(VisualMember m, AddAction.AddType type, boolean center, boolean resize) {
		add(new VisualMember[]{m}, type, center, resize);
	}

	public abstract DefaultTreeModel getTreeModel();

    /**
	 * @param file
	 * @param showErrorDialog - true to show an error dialog upon failure.
	 * @return null upon success, otherwise a description of the error.
	 */
    public final String add(File file, boolean showErrorDialog) {
        try {
        	Object obj = getDocumentParser().parse(this, file, createTaskDescription(
        			Strings.Get("ApplicationFrame.LoadingFileProgressMessage"),
        			Strings.Get("ApplicationFrame.AddingFileTitle")), false);
        	if(obj instanceof VisualMember) {
        		((VisualMember)obj).setTransientValue("source", file);
        		// A null location with the two-argument add centers the member on the canvas.
        		add((VisualMember)obj, null);
        	} else if(obj instanceof VisualCanvas) {
        		// A canvas is only accepted if it converts to a single member; otherwise the file
        		// is rejected with an explanatory message.
        		VisualMember m = ((VisualCanvas)obj).convertToVisualMember(true);
        		if(m == null)
            		throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
        		m.setTransientValue("source", file);
        		add(m, null);
        	} else
        		throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
        } catch(Exception e) {
            String error = e.getMessage();
            ErrorManager.println(e);
            if(showErrorDialog) {
            	// Only IllegalArgumentException messages are shown as written; other failures show
            	// a generic message naming the file. The returned string is the raw message in
            	// either case, and may be null.
            	if(!(e instanceof IllegalArgumentException))
            		error = Strings.Get("ApplicationFrame.FileLoadErrorMessage", file.getName());
            	MessageDialog.showErrorDialog(this, error);
            }
            return error;
        }
        return null;
    }
    
    public boolean isTextBoxInEditingMode() {

    	return getTextBoxInEditingMode() != null;
    }
    
    public VisualTextBox getTextBoxInEditingMode() {
		
		VisualCanvas vc = getCanvas();
		if(vc == null) return null;
		
		// Searches depth-first and returns the first editing text box found in child order.
		for(int a = 0; a < vc.getChildCount(); a++) {
			DocumentNode node = vc.getChildAt(a);			
			VisualTextBox b = getTextBoxInEditingMode(node);
			if(b != null)
				return b;
		}		
		return null;
    }
	
	private VisualTextBox getTextBoxInEditingMode(DocumentNode n) {
				
		if(n instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox)n;
			if(t.isEditing())
				return t;
		}

		for(int a = 0; a < n.getChildCount(); a++) {
			DocumentNode child = n.getChildAt(a);
			VisualTextBox vtb = getTextBoxInEditingMode(child);
			if(vtb != null)
				return vtb;
		}
		
		return null;
	}
	
	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
		
		for(int a = 0; a < array.length; a++) {
			DocumentEditor docEditor = docManager.getDocumentEditor(a);
			// Assumes every editor has a canvas panel; one without it throws.
			array[a] = docEditor.getVisualCanvasPanel().getCanvas();
		}
		return array;
	}

	protected void formatDefaultTextbox(VisualTextBox m) {

    	String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);
        m.setFontName(font);
        m.setFontSize(size);
        
        VisualCanvas vc = getCanvas();
        if(vc != null) {
        	Paint p = vc.getFill();
        	if(!vc.isFillActive())
        		p = null;
        	if(p instanceof Color) {
        		float[] f = new float[3];
        		int r = ((Color)p).getRed();
        		int g = ((Color)p).getGreen();
        		int b = ((Color)p).getBlue();
        	    Color.RGBtoHSB(r, g, b, f);
        	    // On a dark active solid canvas fill, with brightness under half, the text box
        	    // gets a white fill. Gradients, textures and inactive fills leave the fill
        	    // unchanged.
        	    if(f[2] < .5)
        	    	m.setFill(Color.white);
        	}
        }
	}
	
	/**
	 * Adds members to the current canvas through an undoable action.
	 * 
	 * @param member the members to add.
	 * @param loc the point to center the members on, or null.
	 * @param type the type of add action to perform
	 * @param center true to center it, false to leave it where it should be added.
	 * @param resize true to resize to fit within the bounds of the current slide.
	 * @param transparent true to make the add action transparent.
	 */
	public final void add(VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent) {
		add(member, loc, type, center, resize, transparent, null);
	}
	
	/**
	 * Adds members to the current canvas through an undoable action.
	 * 
	 * @param member the members to add.
	 * @param loc the point to center the members on, or null.
	 * @param type the type of add action to perform
	 * @param center true to center it, false to leave it where it should be added.
	 * @param resize true to resize to fit within the bounds of the current slide.
	 * @param transparent true to make the add action transparent.
	 * @param taskDescription the progress to report to, or null.
	 */
	public void add(final VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, final TaskDescription taskDescription) {
		final VisualCanvas canvas = getCanvas();
		if(canvas == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFrameError"));
		
		// With a location, every member is centered on it first, and centering is turned off
		// because the position is explicit. Without one, only pasted members keep their position;
		// all other types are centered.
		if(loc != null) {
			if(taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for(int a = 0; a < member.length; a++) {
				if(taskDescription != null) {
					taskDescription.checkCancellation();
					taskDescription.setProgress(a);
				}

				VisualMember m = member[a];
				Rectangle2D r = m.getBounds();
				double cx = r.getCenterX();
				double cy = r.getCenterY();
				m.translate(loc.getX() - cx, loc.getY() - cy);
				center = false;
			}			
		} else if(type != AddAction.AddType.PASTED) {
			center = true;
		}
		
		if(resize) {

			if(taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for(int a = 0; a < member.length; a++) {
				if(taskDescription != null) {
					if(taskDescription.isCancelled())
						throw new UserCancelledException();
					taskDescription.setProgress(a);
				}
				
				VisualMember m = member[a];
				// Scaling to fit can shift the center, so members with a location are centered on
				// it again and then pushed back inside the canvas.
				fitMemberOnCanvas(canvas, m);
				if(loc != null) {
					Rectangle2D r = m.getBounds();
					double cx = r.getCenterX();
					double cy = r.getCenterY();
					m.translate(loc.getX() - cx, loc.getY() - cy);
					center = false;
					
					r = m.getBounds();
					double tx = 0;
					double ty = 0;

					// Pushes the member so its left and top edges are at or after 0, then its
					// right and bottom edges at or before the canvas size; if the member is larger
					// than the canvas, the far-edge push wins and the near edge stays off canvas.
					if(r.getX() < 0) tx -= r.getX();
					if(r.getY() < 0) ty -= r.getY();
					
					if(r.getX() + r.getWidth() > canvas.getWidth()) tx += canvas.getWidth() - (r.getX() + r.getWidth());
					if(r.getY() + r.getHeight() > canvas.getHeight()) ty += canvas.getHeight() - (r.getY() + r.getHeight());
					
					if(tx != 0 || ty != 0)
						m.translate(tx, ty);
				}
			}
		}
		
		// Checked again after the loops so cancellation during the last member still stops the add
		// before any action is created.
		if(taskDescription != null && taskDescription.isCancelled())
			throw new UserCancelledException();
		
		final boolean fCenter = center;
		
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				try {
					if(taskDescription != null)
						taskDescription.setIndeterminate(true);
					
					DocumentEditor docEditor = getDocumentEditor();
					if (docEditor == null)
						throw new NullPointerException(Strings.Get("ApplicationFrame.NoDocumentError"));
						
					AddAction addAction = new AddAction(
						docEditor.getActionManager().newActionContext(), canvas,
						member, addIndex(), fCenter, type, null);
						
					if (transparent)
						addAction.setTransparent(true);
						
					addAction.addActionHook(shiftFocusToContentPanel);
					addAction.addActionHook(cacheAndUncache);
					docEditor.getActionManager().perform(addAction);
				} catch(LockedException e) {;}
			}
		});
	}
	
	public final void addCanvas(CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(createDefaultCanvas(), mode, selectAfterAdd);
	}
	
	public abstract VisualCanvas createDefaultCanvas();
	
	public final void addCanvas(VisualCanvas canvas, CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] {canvas}, mode, selectAfterAdd);
	}
	
	protected VisualCanvasGroup getNewCanvasDestination() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		VisualCanvasGroup group = currentCanvas == null ? null : currentCanvas.getCanvasGroup();
		return group;
	}
	
	public void addCanvas(final VisualCanvas[] canvas, CanvasAdditionMode mode, final boolean selectAfterAdd) {

		if(mode == null)
			mode = CanvasAdditionMode.MODE_DEFAULT;

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		final VisualCanvasGroup group = getNewCanvasDestination();
		if(vcp == null)
			return;

		// Any shape still being drawn is committed first so it lands on the old canvas before the
		// current canvas changes.
		ShapeAddingMode[] modes = ShapeAddingMode.getMultiple(vcp, ShapeAddingMode.class);
		for(int a = 0; a < modes.length; a++)
			modes[a].commitShape(true);
		
		// Check if canvas default size is the same as document. If not, convert them:

		float docWidth = group.getWidth();
		float docHeight = group.getHeight();
		
		if(!isMultiplePageSizeSupported()) {
			for(int i = 0; i < canvas.length; i++)
				if(canvas[i].getWidth() != docWidth || canvas[i].getHeight() != docHeight) {
						
					// Scales contents by document size over canvas size per axis; for example an
					// 800x600 canvas in a 1024x768 document gets ratios 1.28 and 1.28, and a
					// 1024x600 canvas gets 1.0 and 1.28, so contents stretch unevenly when aspect
					// ratios differ.
					double widthRatio = docWidth / canvas[i].getWidth();
					double heightRatio = docHeight / canvas[i].getHeight();

					RectangularTransform transform = new RectangularTransform(widthRatio, heightRatio, 0, 0);
					canvas[i].moveContents(transform);
					canvas[i].setWidth(docWidth);
					canvas[i].setHeight(docHeight);
				}		
		}
		
		// Add new canvas after selected canvas:
		
		int index = -1;
		if(vcp != null && vcp.getCanvas() == null) {
			index = 0;
		} else {
			
			if(currentCanvas != null && currentCanvas.getParent() == group)
				index = group.getIndexOfCanvas(currentCanvas);
			else
				index = 0;

			// Or after the last selected canvas rather than the current canvas:
			
			Object[] obj = getSortedSelection();
			for(int i = 0; i < obj.length; i++) {
				if(obj[i] instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas)obj[i];
					if(vc.getParent() == group) {
						int vcindex = group.getIndexOfCanvas(vc);
						if(vcindex > index)
							index = vcindex;
					}
				}
			}					
		}
		
		final ScrollablePreview.WorkspaceMode workspaceModeBefore;
		if(vcp != null)
			workspaceModeBefore = vcp.getMode();
		else
			workspaceModeBefore = null;

		final CanvasAdditionMode fMode = mode;
		final int fIndex = index;

		final TaskDescription taskDescription = createTaskDescription(
			Strings.Get("ApplicationFrame.addingCanvas.taskLabel"),
			Strings.Get("ApplicationFrame.addingCanvas.taskTitle"));

		Runnable r = new Runnable() {
			public void run() {
				try {
					DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
					AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), group, canvas, fIndex + 1, false, AddAction.AddType.NORMAL, taskDescription);
					taskDescription.checkCancellation();
					// Cancellation is checked once and then disabled, so the add cannot be
					// cancelled partway through.
					taskDescription.setCancellable(false);

					addAction.setActionMode(workspaceModeBefore);

					// In initial mode the action is done directly instead of being performed by the action manager:
					
					if(fMode.equals(CanvasAdditionMode.MODE_INITIAL)) {
						addAction.doAction(docEditor.getActionManager().getActionContext(), taskDescription);
						if(selectAfterAdd)
							getSelectionModel().setSelection(canvas);

					} else {					
						addAction.setTransparent(fMode.equals(CanvasAdditionMode.MODE_TRANSPARENT));
						docEditor.getActionManager().perform(addAction);
						
						// Allow dialog to close before waiting for the action:
						
						taskDescription.finish();
						// Waits up to 1.5 seconds per added canvas; for example 4 canvases allow
						// 6000 ms.
						docEditor.getActionManager().waitForAction(addAction.getActionID(), (int)(canvas.length * 1500));
					}
		
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					taskDescription.finish();
				}
			}
		};

		// Only the default mode leaves the event dispatch thread; transparent and initial modes
		// run synchronously on the caller's thread.
		if(mode.equals(CanvasAdditionMode.MODE_DEFAULT))
			MiscAWT.runOffEventDispatchThread(false, r);
		else
			r.run();
	}	

	
	protected boolean isMultiplePageSizeSupported() {
		return false;
	}
	
	class SelectionComparator implements Comparator<DocumentNode>
	{
		public int compare(DocumentNode node0, DocumentNode node1)
		{
			DocumentNode parent0 = node0.getParent();
			// A detached node cannot be ranked; the comparator throws rather than guessing an
			// order, so a selection holding a root node makes getSortedSelection fail.
			if(parent0 == null)
				throw new MissingParentException();

			int index0 = parent0.getIndex(node0);
			
			// Walks up until a VisualCanvasGroup or the root is reached, so nodes nested in
			// members are ranked relative to the canvas group rather than their immediate
			// container.
			while(parent0.getParent() != null && !(parent0 instanceof VisualCanvasGroup))
			{
				parent0 = parent0.getParent();
				index0 += parent0.getIndex(node0);
			}

			DocumentNode parent1 = node1.getParent();
			if(parent1 == null)
				throw new MissingParentException();

			int index1 = parent1.getIndex(node1);
			
			while(parent1.getParent() != null && !(parent1 instanceof VisualCanvasGroup))
			{
				parent1 = parent1.getParent();
				index1 += parent1.getIndex(node1);
			}
			
			// Both sides accumulate only the node's index within its direct parent; a parent's
			// getIndex of a non-child contributes whatever getIndex returns for that case. The
			// difference orders the selection ascending, so the last canvas in sorted order has
			// the largest index.
			return index0 - index1;
		}
	}
	
	protected ApplicationFrame<T>.SelectionComparator selectionComparator = new SelectionComparator();	

	protected DocumentNode[] getSortedSelection() {
		
		SelectionModel selectionModel = getSelectionModel();
		DocumentNode[] obj = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection();
		
		if(obj == null || obj.length == 0)
			return new DocumentNode[0];

		// Arrays.asList wraps the selection array, so sorting the list also reorders the array
		// returned by the selection model.
		List<DocumentNode> selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	public int addIndex() {
		VisualCanvas canvas = getCanvas();
		
        // When the canvas has a name text box, new members go just before the last child, so that
        // child stays last in the order. The canvas must not be null here.
        if(VisualTextBox.getNameTextBox(canvas, false) != null) {
        	return canvas.getChildCount() - 1;
		} else {
		    return canvas.getChildCount();
        }
	}
	
	public abstract void dropOverEmptyWorkspace(Object dropped);
	
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		fitMemberOnCanvas(c, m, 20);
	}
	
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
		// Text boxes are formatted by the text rules instead of scaled. A null canvas with any
		// other member throws on c.getBounds.
		if(m instanceof VisualTextBox && c != null) {
			VisualTextBox vtb = (VisualTextBox)m;
			TextRules.get().doFormatNewTextBox(vtb, c);
		} else {
			Rectangle2D cbounds = c.getBounds();
			Rectangle2D mbounds = m.getBounds();
			double x = insets;
			double y = insets;
			// Insets shrink the target area only when the canvas exceeds 80 units on that axis;
			// for example with insets 20 a 1024 wide canvas fits members into 984.
			double width = (cbounds.getWidth() > 80) ? (cbounds.getWidth() - insets * 2) : cbounds.getWidth();
			double height = (cbounds.getHeight() > 80) ? (cbounds.getHeight() - insets * 2) : cbounds.getHeight();

			double xratio = width / mbounds.getWidth();
			double yratio = height / mbounds.getHeight();
			double ratio = Math.min(xratio, yratio);
			
			double tx = 0;
			double ty = 0;
			
			if(mbounds.getX() < x) tx = x - mbounds.getX();
			if(mbounds.getY() < y) ty = y - mbounds.getY();			
			// The far-edge checks run after the near-edge ones and overwrite tx or ty, so for a
			// member wider than the canvas the right edge takes priority.
			if(mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
			if(mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
			// Members are only ever shrunk, never enlarged; a ratio at or below 0, as from a
			// negative size, is treated as 1. A zero-sized member gives an infinite ratio, which
			// min clamps to 1.
			ratio = Math.min(ratio, 1);
			if(ratio <= 0) ratio = 1;

			if(ratio < 1 || tx != 0 || ty != 0) {
				Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx, mbounds.getY() + ty, mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
			
				try {
					m.setBounds(newBounds);
				} catch(RuntimeException e) {
					System.err.println("fitMemberOnCanvas xratio = " + xratio);
					System.err.println("fitMemberOnCanvas yratio = " + yratio);
					System.err.println("fitMemberOnCanvas cbounds = " + cbounds);
					System.err.println("fitMemberOnCanvas mbounds = " + mbounds);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Lets the canvas panel duplicate its selection if it can; otherwise
	 * duplicates the current selection with an offset.
	 */
	public void duplicate() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Same order as unselect: the panel's duplicate wins, and the offset duplicate of the
		// document selection is the fallback.
		if(vcp != null && vcp.duplicateSelection())
			return;
		duplicateSelection(true);		
	}
	
	public ActionManager getActionManager() {
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor != null)
			return docEditor.getActionManager();
		return null;
	}

	public DocumentEditor getDocumentEditor() {
		return getDocumentManager().getSelectedDocumentEditor();
	}

	protected boolean duplicateSelection(boolean offset) {
		return duplicateSelection(getDocumentEditor(), offset);
	}

    public abstract boolean usesMagnificationSlider();

	Runnable shiftFocusToContentPanel = new Runnable() {
		public void run() {
			// Skipped in full screen, where focusing the editing panel would take focus from the
			// full-screen window.
			if(!FullScreenWindow.isFullScreen())
				getVisualCanvasPanel().getContentPanel().requestFocus();
		}
	};

}
