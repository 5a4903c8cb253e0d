/*
 * Edits the fill of selected document nodes and, in any canvas mode other than the default one, a
 * recorded paint that is kept for each group of workspace modes and given to new shapes. Each
 * setter first updates the recorded paint when isRecordingPaint is true. It then builds a
 * SetFillAction over the Fillable selection and passes it to execute, which performs it on the
 * document's action manager unless the canvas is in a shape-drawing mode. Performed SetFillActions
 * come back through processActionPerformed, which schedules a refresh and copies the changed fills
 * into the recorded container. Recorded paints are OptionalFillContainer objects stored on the
 * document editor under "paint." keys, and instances register themselves in a Vector under
 * FILLABLE_EDITOR_KEY so the static updateComponents can refresh them.
 */
package com.t4l.editor;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsLine;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FillableEditor extends Editor {
	public static final int MAX_COLORS_IN_GRADIENT = 10;
	/**
	 * Key of the Vector of registered FillableEditor instances; the constructor appends to it and
	 * the static updateComponents walks it.
	 */
	public static final String FILLABLE_EDITOR_KEY = "fillable editor pointer";
	/**
	 * One instance is reused, so processActionPerformed posts the same runnable to invokeLater
	 * after every fill action instead of allocating a new one.
	 */
	Runnable updateRunnable = new Runnable() {  //Cached runnable.
		public void run() {
			updateComponents();
		}
	};
	/**
	 * Reacts only to the SETTING_SHAPE_FILE and SETTING_SHAPE properties, refreshing this editor's
	 * widgets first and then every editor on the inspector's sheet.
	 */
	PropertyChangeListener docPropertyListener = new PropertyChangeListener() {
		// Nonzero while a refresh runs; updateEditors can raise further property changes, and
		// those nested calls are skipped instead of recursing.
		int refreshingInspector = 0;//To prevent re-entrancy

		public void propertyChange(PropertyChangeEvent e) {
			boolean update = false;
			if (ShapeCreationEditor.SETTING_SHAPE_FILE.equals(e
					.getPropertyName())) {
				update = true;
			} else if (ShapeCreationEditor.SETTING_SHAPE.equals(e
					.getPropertyName())) {
				update = true;
			}
			if (update) {
				Inspector inspector = appFrame.getInspector();
				if (inspector != null && refreshingInspector == 0) {
					refreshingInspector++;
					updateComponents();
					try {
						inspector.getEditorInspectorSheet().updateEditors(true);
					} finally {
						refreshingInspector--;
					}
				}
			}
		}
	};
	/**
	 * Stored last chosen paint for creation of new objects.
	 */
	Paint paint;

	/**
	 * With showForNewShapes the editor is also listed for the shape, freehand and polygon drawing
	 * modes and watches shape settings on whichever document editor is selected; without it, it
	 * appears only in the default and move modes.
	 */
	public FillableEditor(ApplicationFrame<?> appFrame,
			boolean showForNewShapes) {
		this(appFrame, showForNewShapes ? new ScrollablePreview.WorkspaceMode[] {
				ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.MOVE_MODE,
				VisualCanvasPanel.SHAPE_MODE,
				VisualCanvasPanel.FREEHAND_MODE, VisualCanvasPanel.POLYGON_MODE }
				: new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE,
						VisualCanvasPanel.MOVE_MODE });
		if (showForNewShapes) {
			// Each time the document manager reports a change, the newly selected document editor
			// gets docPropertyListener; the current one is bound right away below.
			appFrame.getDocumentManager().addChangeListener(
					new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							DocumentEditor docEditor = FillableEditor.this.appFrame
									.getDocumentManager()
									.getSelectedDocumentEditor();
							bind(docEditor);
						}
					});
			this.bind(appFrame.getDocumentEditor());
		}
	}
	/**
	 * A null editor (no open document) is ignored.
	 */
	private void bind(DocumentEditor docEditor) {
		if (docEditor != null) {
			docEditor.addPropertyChangeListener(docPropertyListener);
		}
	}
	/**
	 * Runs on each document manager change and once from the constructor with a null event, so it
	 * must not read the event.
	 */
	private final ChangeListener docEditorListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			final DocumentEditor docEditor = getDocumentEditor();
			if (docEditor == null) {
				return;
			}
			// The per-document listener is stored under a fixed key so each document gets at most
			// one, no matter how often this fires; it follows the mode of the document's canvas panel.
			ChangeListener docEditorListener = (ChangeListener) docEditor
					.get("fillableEditor.DocumentEditor.listener", null);
			if (docEditorListener == null) {
				docEditorListener = new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
						if (vcp == null) {
							return;
						}
						// Refreshes once for each entry of workspaceModes that equals the panel's
						// current mode, so changes in modes this editor does not serve are
						// ignored.
						for (int index = 0; index < workspaceModes.length; index++) {
							if (vcp.getMode() == workspaceModes[index]) {
								updateComponents();
							}
						}
					}
				};
				docEditor.set("fillableEditor.DocumentEditor.listener",
						docEditorListener);
				// The listener is stored before this check, so when the document has no canvas
				// panel yet, later calls for the same document find the stored listener and skip
				// registration.
				if (docEditor.getVisualCanvasPanel() != null) {
					docEditor.getVisualCanvasPanel().addChangeListener(docEditorListener);
				}
			}

		}
	};
	/**
	 * Created on the first chooseColor call and reused for later dialogs.
	 */
	private SimpleColorChooserPanel scc;

	/**
	 * Field initialisers such as docEditorListener run before this body, so the listener can be
	 * used here.
	 */
	public FillableEditor(ApplicationFrame appFrame,
			ScrollablePreview.WorkspaceMode[] vcpModes) {
		super(appFrame, null, vcpModes);
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				processActionPerformed(e);
			}
		});
		getDocumentManager().addChangeListener(docEditorListener);
		// Called directly so the document that is already open gets its per-document listener
		// without waiting for a change event.
		docEditorListener.stateChanged(null);//Add listener.
		// On each selection change the lead's fill becomes the recorded paint, so new shapes start
		// from the last selected fill; in a recording mode the lead is the recorded container
		// itself, which leaves it unchanged.
		selectionModel.addChangeListener(new SelectionListener() {

			public void selectionChanged(SelectionModel selectionModel,
					DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				Fillable leading = getLeadFillable();
				if (leading != null) {
					recordPaint(leading, getVisualCanvasPanel());
					updateComponents();
				}
			}
		});
		//Register the editor for this document.
		Vector<FillableEditor> editors = (Vector<FillableEditor>) getDocumentManager()
				.get(FILLABLE_EDITOR_KEY, null);
		// The first editor creates the shared Vector; later editors only append to it.
		if (editors == null) {
			editors = new Vector();
			getDocumentManager().set(FILLABLE_EDITOR_KEY, editors);
		}
		editors.add(this);
	}
	/**
	 * Refreshes every editor registered under FILLABLE_EDITOR_KEY on the given document editor and
	 * returns at once if none are registered.
	 */
	public static void updateComponents(DocumentEditor docEditor) {
		Vector<FillableEditor> editors = (Vector<FillableEditor>) docEditor
				.get(FILLABLE_EDITOR_KEY, null);
		if (editors == null) {
			return;
		}
		for (int index = 0; index < editors.size(); index++) {
			Editor e = editors.get(index);
			e.updateComponents();
		}
	}
	/**
	 * Hides the editor while drawing a shape that reports itself as a line, for example a line
	 * tool in SHAPE_MODE gives false, because a line has no inside to fill; in all other cases the
	 * superclass decides.
	 */
	@Override
	public boolean shouldShow() {
		for (int index = 0; index < workspaceModes.length; index++) {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			// With no canvas panel there is no mode to match, so the editor is hidden, but only
			// when workspaceModes has at least one entry.
			if (vcp == null) {
				return false;
			}
			if (vcp.getMode() == workspaceModes[index]
					&& appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE
					&& appFrame.getVisualCanvasPanel().getShape() instanceof IsLine) {
				return !appFrame.getVisualCanvasPanel().getShape().isLine();
			}
		}
		return super.shouldShow();
	}
	/**
	 * In capture mode nothing is accepted. In the three drawing modes any selection is accepted,
	 * because edits there go to the recorded paint and not to the selection.
	 */
	@Override
	public boolean acceptsSelection() {
		if (appFrame.isCaptureMode()) {
			return false;
		}
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null && (vcp.getMode() == VisualCanvasPanel.SHAPE_MODE || vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE || vcp.getMode() == VisualCanvasPanel.POLYGON_MODE)) {
			return true;
		}
		DocumentNode[] leafObjects = getSelectionModel().getLeafObjects();
		return acceptsAllObjects(leafObjects, true);
	}
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// The IsLine test comes first, so a line that is also Fillable is still rejected.
		if (obj instanceof IsLine) {
			return !((IsLine)obj).isLine();
		}
		if (obj instanceof Fillable || obj instanceof HasOptionalFill) {
			return true;
		}
		return false;
	}
	/**
	 * Updates the recorded paint, the paint field and the mode's container, then applies the fill
	 * to the Fillable selection. It returns the action, or null when postEvent vetoes, the
	 * selection is empty or anything else throws. In a drawing mode execute skips the action, yet
	 * it is still returned.
	 */
	public SetFillAction setFill(Paint fill, Object eventKey) {
		if (isRecordingPaint()) {
			setRecordedPaint(fill);
		}
		this.paint = fill;
		try {
			recordPaint(fill, getVisualCanvasPanel());
			DocumentNode[] selection = getFillableSelection();
			if (postEvent(selection)) {
				DocumentEditor docEditor = getDocumentEditor();
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						fill, true, eventKey);
				action.setSelectionAfterAction(getSelection());
				// A non-null eventKey marks an interactive widget change, and such actions are
				// buffered locally.
				action.setBufferedLocally(eventKey != null);
				this.execute(docEditor, action);
				return action;
			}

		} catch (Action.EmptySelectionException e) {
			//Ignore.
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return null;
	}
	/**
	 * The update model is built around SetFillAction, the only action class this editor creates
	 * itself.
	 */
	@Override
	public Editor.UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this,
				new Class[] { SetFillAction.class });
	}
	/**
	 * Rewrites sel in place: a scroll pane that wraps text is replaced by its text child, so the
	 * fill targets the text. A group returns true at once, leaving later entries unwrapped and
	 * unchecked. A text box being edited whose second selection value is -1 vetoes the event.
	 */
	protected boolean postEvent(Object[] sel) {
		for (int index = 0; index < sel.length; index++) {
			if (sel[index] instanceof VisualScrollPane
					&& ((VisualScrollPane) sel[index]).getChildAt(0) instanceof HasText) {
				sel[index] = ((VisualScrollPane) sel[index])
						.getChildAt(0);
			}
			if (sel[index] instanceof VisualGroup) {
				return true;
			}
			if (sel[index] instanceof VisualTextBox) {
				VisualTextBox textBox = (VisualTextBox) sel[index];

				if (textBox.isEditing()) {
					if (textBox.getSelection()[1] == -1) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * False only when the lead supports an optional fill, which includes the recorded container in
	 * recording modes; with no lead the fill counts as required.
	 */
	public boolean isFillRequired() {
		Object obj = getLeadFillable();
		if (obj instanceof HasOptionalFill) {
			return false;
		}
		return true;
	}
	/**
	 * Objects without an optional fill are always filled, so they report active; no lead reports
	 * inactive.
	 */
	public boolean isFillActive() {
		Fillable fillable = getLeadFillable();
		if (fillable instanceof HasOptionalFill) {
			HasOptionalFill hof = (HasOptionalFill) fillable;
			return hof.isFillActive();
		}
		if (fillable != null) {
			return true;
		}
		return false;
	}
	public boolean showFileFills() {
		return false;
	}
	/**
	 * Returns black without a document editor, the lead's fill when there is one, and otherwise
	 * the paint last passed to setFill, which is null until then.
	 */
	public Paint getPaint() {
		DocumentEditor docEditor = this.getDocumentEditor();
		if (docEditor == null) {
			return Color.black;
		}
		Object obj = this.getLeadFillable();
		if (obj instanceof Fillable) {
			return (((Fillable) obj).getFill());
		}
		return paint;
	}
	/**
	 * In freehand, polygon and shape modes the action is dropped without a word. By then the
	 * caller has already updated the recorded paint, so edits in those modes only affect shapes
	 * drawn later.
	 */
	protected void execute(DocumentEditor docEditor, Action action)
			throws LockedException {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null
				&& (VisualCanvasPanel.FREEHAND_MODE.equals(vcp.getMode()) || (VisualCanvasPanel.POLYGON_MODE.equals(vcp.getMode())) || VisualCanvasPanel.SHAPE_MODE.equals(vcp.getMode()))) {
			return;
		}
		docEditor.getActionManager().perform(action);
	}
	/**
	 * The recorded paint is converted first, with a null third argument. It returns true once the
	 * action is built, whether execute performs it or skips it for a drawing mode.
	 */
	public boolean setNumberOfColors(int colors, Object eventKey) {
		if (isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setNumberOfColors(paint, colors, null);
			setRecordedPaint(paint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_NUMBER_OF_COLORS, colors,
					eventKey);
			action.setSelectionAfterAction(getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Passes the dialog-driven chooseTexturePaintFile to MiscAWT.runOffEventDispatchThread so it
	 * does not run on the Swing event thread; its result is discarded.
	 */
	public void chooseTexturePaintFileOffEDT(final boolean stretchToSelection) {
		com.t4l.awt.MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				chooseTexturePaintFile(stretchToSelection);
			}
		});
	}
	public boolean chooseTexturePaintFile() {
		return chooseTexturePaintFile(false);
	}
	/**
	 * 
	 * @return true if the texture paint was changed.
	 */
	public boolean chooseTexturePaintFile(boolean stretchToSelection) {
		// The reference rectangle comes from the lead: untransformed bounds for a visual member,
		// plain bounds for other HasBounds. The limits stay -1 unless a canvas size is known,
		// either the member's canvas or the canvas itself when it is selected.
		Object leadingSelection = selectionModel.getLeadingSelection();
		Paint oldPaint = null;
		Rectangle2D rectangle = null;
		int maxWidth = -1;
		int maxHeight = -1;
		if (leadingSelection instanceof HasBounds) {
			if (leadingSelection instanceof VisualMember) {
				rectangle = ((VisualMember) leadingSelection)
						.getUntransformedBounds();
				VisualCanvas vc = ((VisualMember) leadingSelection)
						.getCanvas();
				maxWidth = vc.getWidth();
				maxHeight = vc.getHeight();
			} else {
				rectangle = ((HasBounds) leadingSelection)
						.getBounds();
			}

			if (leadingSelection instanceof VisualCanvas) {
				maxWidth = ((VisualCanvas) leadingSelection)
						.getWidth();
				maxHeight = ((VisualCanvas) leadingSelection)
						.getHeight();
			}
		}
		if (leadingSelection instanceof Fillable) {
			oldPaint = ((Fillable) leadingSelection).getFill();
		}
		// Property locks on the whole selection are taken before the file dialog, and if they
		// cannot be acquired no texture is chosen.
		Collection<? extends Lock> eventLocks = DocumentNodeLock.lockProperties(getSelection());
		try {
			Paint newPaint;
			try {
				if (getDocumentEditor().getActionManager().acquireLocks(1, eventLocks)) {
					newPaint = SetFillAction.getTexturePaint((File) null,
							oldPaint, rectangle, appFrame, stretchToSelection, maxWidth, maxHeight);
				} else {
					newPaint = null;
				}
			} catch (UserCancelledException e) {
				newPaint = null;
			}
			// The dialog has no eventKey, so the fill goes through setFill as a single, unbuffered
			// change. A cancel or failed lock only refreshes the widgets so they show the
			// unchanged fill.
			if (newPaint != null) {
				setFill(newPaint, null); //No event key; this is not an interactive widget change.
				return true;
			} else {
				updateComponents();
			}
		} finally {
			// Runs even when the locks were not acquired or the dialog threw.
			getDocumentEditor().getActionManager().releaseLocks(1, eventLocks);
		}
		return false;

	}
	public boolean chooseColor(String dialogName) {
		if (scc == null) {
			scc = new SimpleColorChooserPanel();
		}
		Paint p = getPaint();
		// Gradient and texture paints are not Colors, so the chooser then opens on gray.
		Color currentColor = Color.gray;
		if (p instanceof Color) {
			currentColor = (Color) p;
		}
		scc.setColor(currentColor);
		scc.load();
		// Picking the same colour as before performs no action.
		if (scc.showDialog(appFrame, dialogName) == SaveablePanel.SAVED) {
			Color chosenColor = scc.getColor();
			if (!currentColor.equals(chosenColor)) {
				setFill(chosenColor, null);
				return true;
			}
		}

		return false;
	}
	/**
	 * Unlike setFill, this does not change the paint field or call recordPaint; the texture
	 * reaches the selection through the SetFillAction built from the IsTexturePaint.
	 */
	public boolean setFillToTexturePaint(IsTexturePaint texturePaint,
			Object eventKey) {
		if (this.isRecordingPaint()) {
			setRecordedPaint(texturePaint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					texturePaint, eventKey);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
	}
	/**
	 * @return true unless the canvas is in the default mode (the eyedropper
	 *         counts as the mode it reverts to); in that case the paint is
	 *         recorded for new shapes rather than only applied to the selection.
	 */
	public boolean isRecordingPaint() {
		// With no canvas panel there is no mode, so nothing is recorded.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		// The eyedropper is a temporary mode, so the mode it returns to decides; sampling a colour
		// while drawing still records it for new shapes.
		if (mode == VisualCanvasPanel.EYEDROPPER_MODE) {
			mode = EyedropperListener.getModeToRevertTo(vcp);
		}
		if (mode == ScrollablePreview.DEFAULT_MODE) {
			return false;
		}
		return true;
	}
	/**
	 * Returns the paint recorded for the current workspace mode of the
	 * VisualCanvasPanel, or white if there is no recorded container.
	 */
	protected Paint getRecordedPaint() {
		OptionalFillContainer c = getRecordedPaintContainer();
		if (c == null) {
			return Color.white;
		}
		return c.paint;
	}
	protected OptionalFillContainer getRecordedPaintContainer() {
		return getRecordedPaintContainer(getVisualCanvasPanel());
	}
	/**
	 * Modes are grouped into three keys: freehand uses "paint.freehand", default uses
	 * "paint.normal", and all others, such as shape, polygon, move and eyedropper, share
	 * "paint.other". A POLYGON_MODE panel therefore reads the same container as SHAPE_MODE.
	 */
	protected static OptionalFillContainer getRecordedPaintContainer(
			VisualCanvasPanel vcp) {
		if (vcp == null) {
			// Without a panel a fresh white container is returned and not stored, so changes made
			// to it are not kept.
			return new OptionalFillContainer(Color.white, true);
		}
		ScrollablePreview.WorkspaceMode mode = vcp.getMode();
		DocumentEditor docEditor = vcp.getDocumentEditor();
		Object modeID;
		if (mode == VisualCanvasPanel.FREEHAND_MODE) {
			modeID = "freehand";
		} else if (mode == ScrollablePreview.DEFAULT_MODE) {
			modeID = "normal";
		} else {
			modeID = "other";
		}
		OptionalFillContainer c = (OptionalFillContainer) docEditor.get("paint."
				+ modeID, null);
		// First use of a mode group stores a light gray default, active except in freehand, where
		// new strokes start with no fill.
		if (c == null) {
			if (mode == VisualCanvasPanel.FREEHAND_MODE) {
				c = new OptionalFillContainer(new Color(235, 235, 235), false);
			} else {
				c = new OptionalFillContainer(new Color(235, 235, 235), true);
			}
			docEditor.set("paint." + modeID, c);
		}
		return c;
	}
	/**
	 * An equal paint returns false without refreshing. A change refreshes this editor and tells
	 * the shape-adding mode to reread its attributes so the next shape uses the new paint.
	 */
	protected boolean setRecordedPaint(java.awt.Paint fill) {
		VisualCanvasPanel vcp = this.getVisualCanvasPanel();
		OptionalFillContainer ofc = getRecordedPaintContainer(vcp);
		if (ofc.paint.equals(fill)) {
			return false;
		} else {
			ofc.paint = fill;
			this.updateComponents();
			ShapeAddingMode.refreshAttributesFromEditors(vcp);
			return true;
		}
	}
	protected boolean setRecordedPaintActive(boolean active) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) {
			return false;
		}
		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		// Computed before the assignment so the refresh and the return value reflect a real change
		// only.
		boolean returnValue = c.active != active;
		c.active = active;
		if (returnValue) {
			updateComponents();
		}
		return returnValue;
	}
	/**
	 * Unlike the other setters, an empty selection returns false before any action is built,
	 * though the recorded paint has already been updated. The action is always buffered locally,
	 * and a lock conflict returns false without executing.
	 */
	public boolean setColor(int fillIndex, Color c, Object eventKey) {
		if (this.isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setColor(c, fillIndex, paint);
			setRecordedPaint(paint);
		}
		try {
			DocumentNode[] selection = this.getFillableSelection();
			if (selection.length == 0) {
				return false;
			}
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			// The chosen colour is also stored on the document editor under "fill" before the
			// action is built.
			docEditor.set("fill", c);
			try {
				SetFillAction action = new SetFillAction(docEditor
						.getActionManager().newActionContext(), selection,
						fillIndex, c, true, eventKey);
				action.setBufferedLocally(true);
				action.setSelectionAfterAction(getSelection());
				this.execute(docEditor, action);
				return true;
			} catch (com.t4l.action.LockedException e) {
				//Just catch and do not execute.
			}
			return false;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean setOpacity(int fillIndex, float opacity, Object eventKey) {
		if (this.isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setOpacity(opacity, fillIndex, paint);
			setRecordedPaint(paint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					fillIndex, opacity, eventKey);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean setFillActive(boolean active) {
		if (this.isRecordingPaint()) {
			setRecordedPaintActive(active);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_ACTIVE, active);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Changing the type and turning the fill on are performed as one CombinedAction, so switching
	 * type on an inactive optional fill also makes it visible. The recorded paint is converted
	 * against a fixed 100 by 100 rectangle because a recorded paint has no shape to fit yet.
	 */
	public boolean setFillType(int type, Object eventKey) {
		if (this.isRecordingPaint()) {
			Paint paint = getRecordedPaint();
			paint = SetFillAction.setPaintType(paint, type, null, new Rectangle(0, 0, 100, 100));
			setRecordedPaint(paint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction changeType = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_TYPE, type, eventKey);
			SetFillAction activate = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_ACTIVE, true);
			Action action = new CombinedAction(docEditor.getActionManager().newActionContext(), changeType, activate);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean setFillCyclic(boolean cyclic) {
		if (this.isRecordingPaint()) {
			java.awt.Paint paint = getRecordedPaint();
			paint = SetFillAction.setCyclic(cyclic, paint);
			setRecordedPaint(paint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_CYCLIC, cyclic);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public boolean setFillCircular(boolean circular) {
		// The recorded paint is only converted when turning circular on; turning it off leaves the
		// recorded paint as is.
		if (this.isRecordingPaint() && circular) {
			java.awt.Paint paint = getRecordedPaint();
			paint = SetFillAction.setPaintToCircularGradient(paint, null,
					new java.awt.Rectangle(0, 0, 100, 100));
			setRecordedPaint(paint);
		}
		try {
			DocumentEditor docEditor = this.getDocumentEditor();
			if (docEditor == null) {
				return false;
			}
			DocumentNode[] selection = this.getFillableSelection();
			SetFillAction action = new SetFillAction(docEditor
					.getActionManager().newActionContext(), selection,
					SetFillAction.ChangeType.SET_CIRCULAR, circular);
			action.setSelectionAfterAction(this.getSelection());
			this.execute(docEditor, action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * In recording modes the only target is the mode's recorded container; otherwise the Fillable
	 * selection is copied into a Fillable array.
	 */
	public Fillable[] getFillables() {
		if (this.isRecordingPaint()) {
			OptionalFillContainer c = getRecordedPaintContainer();
			if (c == null) {
				return new Fillable[0];
			}
			return new Fillable[] {c};
		}//Else standard operation.
		DocumentNode[] selection = this.getFillableSelection();
		Fillable[] fillables = new Fillable[selection.length];
		System.arraycopy(selection, 0, fillables, 0, selection.length);
		return fillables;
	}
	/**
	 * Returns the selected nodes that are Fillable.
	 */
	public DocumentNode[] getFillableSelection() {
		DocumentNode[] obj = selectionModel.getSelection();
		return DocumentNodeUtils.isolateInstancesOf(obj, Fillable.class);
	}
	/**
	 * Returns the recorded fill for the current workspace mode of the panel.
	 */
	public static HasOptionalFill getRecordedPaint(VisualCanvasPanel vcp) {
		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		if (c == null) {
			return new OptionalFillContainer(Color.white, true);
		}
		return c;
	}
	/**
	 * Only the paint is replaced; the container's active flag keeps its value.
	 */
	public static void recordPaint(Paint fill, VisualCanvasPanel vcp) {
		if (vcp == null) {
			return;
		}
		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		c.paint = fill;
	}
	/**
	 * Applies a copy of the recorded paint to the given object, fitted to its
	 * bounds when it is a VisualMember.
	 * @param fillable the object to fill
	 */
	public static void assignRecordedPaint(Fillable fillable, VisualCanvasPanel vcp) {
		// Works on a clone so that fitting the paint to one member's bounds does not change the
		// stored container used for later shapes.
		OptionalFillContainer source = getRecordedPaintContainer(vcp).clone();
		if (fillable instanceof VisualMember) {
			VisualMember selectedMember = (VisualMember)fillable;
			// Fits gradients to the member's bounds, so a gradient recorded elsewhere spans the
			// new shape.
			source.setPaintBounds(selectedMember.getBounds());
		}
		fillable.setFill(source.getFill());
		if (fillable instanceof HasOptionalFill) {
			HasOptionalFill hof = (HasOptionalFill) fillable;
			hof.setFillActive(source.isFillActive());
		}
	}
	/**
	 * A canvas is skipped so that selecting the background does not overwrite the recorded paint.
	 * A null fillable resets the recorded paint to white and active, and a plain Fillable leaves
	 * the active flag as it was.
	 */
	public static void recordPaint(Fillable fillable, VisualCanvasPanel vcp) {
		if (vcp == null) {
			return;
		} else if (fillable instanceof VisualCanvas) {
			return;
		}
		OptionalFillContainer c = getRecordedPaintContainer(vcp);
		if (fillable == null) {
			c.paint = Color.white;
			c.active = true;
		} else {
			c.paint = fillable.getFill();
			if (fillable instanceof HasOptionalFill) {
				c.active = ((HasOptionalFill) fillable).isFillActive();
			}
		}
	}
	/**
	 * In recording modes the lead is the mode's recorded container, so the widgets show the paint
	 * new shapes will get; otherwise it is the leading selection when that is Fillable.
	 */
	public Fillable getLeadFillable() {
		if (this.isRecordingPaint()) {
			OptionalFillContainer c = this.getRecordedPaintContainer();
			if (c == null) {
				return null;
			}
			return c;
		}
		if (this.selectionModel.getLeadingSelection() instanceof Fillable) {
			return (Fillable) this.selectionModel
					.getLeadingSelection();
		} else {
			return null;
		}
	}
	/**
	 * Only SetFillActions matter. The refresh is deferred to the event thread, and each changed
	 * object is recorded in turn, so the last one in the array becomes the recorded paint.
	 */
	protected void processActionPerformed(ActionManagerEvent e) {
		if (e.getSourceAction() instanceof SetFillAction) {
			SetFillAction setAction = (SetFillAction) e.getSourceAction();
			MiscAWT.invokeLater(updateRunnable);
			Object[] changedObjects = setAction.getChangedObjects(e.getContext());
			for (int index = 0; index < changedObjects.length; index++) {
				recordPaint(((Fillable)changedObjects[index]), this.getVisualCanvasPanel());
			}
		}
	}
	/**
	 * Holds a paint and an active flag for the fill recorded for a workspace
	 * mode.
	 */
	public static class OptionalFillContainer implements HasOptionalFill {
		boolean active = true;
		java.awt.Paint paint = new Color(235, 235, 235);
		public OptionalFillContainer(java.awt.Paint paint, boolean active) {
			setFill(paint);
			this.setFillActive(active);
		}
		public OptionalFillContainer(HasOptionalFill hof) {
			this.setFill(MiscAWT.clonePaint(hof.getFill()));
			this.setFillActive(hof.isFillActive());
		}
		/**
		 * Default, polygon, shape and all other modes except freehand keep the light gray active
		 * default; freehand starts with the fill off.
		 */
		public OptionalFillContainer(ScrollablePreview.WorkspaceMode vcpMode) {
			if (vcpMode == ScrollablePreview.DEFAULT_MODE ||
					vcpMode == VisualCanvasPanel.POLYGON_MODE || vcpMode == VisualCanvasPanel.SHAPE_MODE) {
			} else if (vcpMode == VisualCanvasPanel.FREEHAND_MODE) {
				this.setFillActive(false);
			}
		}
		public boolean isFillActive() {
			return active;
		}
		public void setFillActive(boolean b) {
			this.active = b;
		}
		public java.awt.Paint getFill() {
			return this.paint;
		}
		public void setFill(java.awt.Paint paint) {
			this.paint = paint;
		}
		public long getCurrentTransactionID() {
			return 0;
		}
		public void setCurrentTransactionID(long id) {
			//No effect.
		}
		/**
		 * Each recognised paint type is rebuilt from its own parts and textures use their clone
		 * method; when a paint matches more than one check, the last matching branch sets
		 * newPaint.
		 */
		@Override
		public OptionalFillContainer clone() {
			Paint newPaint = null;
			if (paint instanceof Color) {
				Color color = (Color) paint;
				newPaint = new Color(color.getRGB(), true);
			}
			if (paint instanceof AngularGradientPaint) {
				AngularGradientPaint angularPaint = (AngularGradientPaint) paint;
				newPaint = new AngularGradientPaint(angularPaint
						.getCenter(), angularPaint.getPoint2(),
						angularPaint.getColors(), angularPaint
								.getIntervals(), angularPaint.getTransform());
			}
			if (paint instanceof CircularGradientPaintExt) {
				CircularGradientPaintExt circularPaint = (CircularGradientPaintExt)
				paint;
				newPaint = new CircularGradientPaintExt(circularPaint
						.getPoint1(), circularPaint.getPoint2(),
						circularPaint.getColors(), circularPaint
								.getIntervals(), circularPaint.getTransform());
			}
			if (paint instanceof GradientPaintExt) {
				GradientPaintExt gradientPaint = (GradientPaintExt) paint;
				newPaint = new GradientPaintExt(gradientPaint.getStart(),
						gradientPaint.getEnd(), gradientPaint.getIntervals(),
						gradientPaint.getColors(),
						gradientPaint.getTransform());
			}
			if (paint instanceof RadialGradientPaintExt) {
				RadialGradientPaintExt radialPaint = (RadialGradientPaintExt) paint;
				newPaint = new RadialGradientPaintExt(radialPaint.getBounds(),
						radialPaint.getColors(), radialPaint.getIntervals(),
						radialPaint.getTransform());
			}
			if (paint instanceof CachingTexturePaint) {
				CachingTexturePaint texturePaint = (CachingTexturePaint)paint;
				newPaint = (CachingTexturePaint)texturePaint.clone();
			}
			return new OptionalFillContainer(newPaint, active);		
		}
		/**
		 * Colors and textures are left as they are. For example, with bounds (0,0,90,60) an
		 * angular gradient gets centre (45,30) and second point (30,30), and a circular gradient
		 * gets outer point (30,20) and centre (45,30).
		 */
		public void setPaintBounds(Rectangle2D bounds) {
			if (paint instanceof AngularGradientPaint) {
				Point2D center = new Point2D.Float((float)bounds.getCenterX(), (float)bounds.getCenterY ());
				Point2D point = new Point2D.Float((float)(bounds.getX()+bounds.getWidth()/3), (float)bounds.getCenterY ());
				paint = ((AngularGradientPaint)paint).deriveAngularGradientPaint(center, point);
			}
			if (paint instanceof CircularGradientPaintExt) {
				Point2D outerPoint = new Point2D.Double(bounds
						.getX()
						+ bounds.getWidth() / 3, bounds.getY()
						+ bounds.getHeight() / 3);
				Point2D centerPoint = new Point2D.Double(
						bounds.getCenterX(), bounds.getCenterY());
				paint = ((CircularGradientPaintExt)paint)
						.deriveCircularGradientPaintExt(outerPoint, centerPoint);
			}
			// Linear gradients are fitted by SetFillAction.setPaintToLinearGradient; radial ones
			// below are rebuilt over the new bounds with the same colours, intervals and
			// transform.
			if (paint instanceof GradientPaintExt) {
				paint = SetFillAction.setPaintToLinearGradient(paint, null, bounds, null);
			}
			if (paint instanceof RadialGradientPaintExt) {
				RadialGradientPaintExt radialPaint = (RadialGradientPaintExt) paint;
				paint = new RadialGradientPaintExt(bounds, radialPaint.getColors(), radialPaint.getIntervals(), radialPaint.getTransform());
		
			}
		}
	}
}
