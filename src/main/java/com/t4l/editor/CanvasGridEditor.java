package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.math.UnitConversion;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeGridAction;

import java.awt.Color;

/**
 * This really acts as a facade for the {@link VisualCanvas} class.
 */
public abstract class CanvasGridEditor extends Editor {
	/**
	 * Key under which the constructor registers this editor with the document manager; get() looks
	 * it up with the same key.
	 */
	public static final String CANVAS_GRID_EDITOR_KEY = "canvas grid editor key";

	/**
	 * Provides access to the grids in a particular document editor
	 */
	public static CanvasGridEditor get(DocumentEditor docEditor) {
		// Returns null when nothing is registered under the key; the cast fails if something other
		// than a CanvasGridEditor was stored there.
		return (CanvasGridEditor) docEditor.get(CANVAS_GRID_EDITOR_KEY, null);
	}

	/**
	 * @return a flag indicating whether or not the canvas grid is visible in
	 *         the editor.
	 */
	public boolean isGridVisible() {
		// Reports false rather than throwing when the frame has no canvas, unlike most setters
		// below.
		VisualCanvas c = getCanvas();
		if (c == null)
			return false;
		return c.isGridVisible();
	}

	/**
	 * Allows you to set the size of the guide grid
	 * 
	 * @param newSize
	 *            the unit grid size
	 */
	public void setGridSize(MeasuredDimension2D newSize, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		// Unlike getGridSize and setGridVisible, this does not check for a missing canvas, so a
		// null canvas throws here.
		VisualCanvas canvas = getCanvas();
		MeasuredDimension2D size = canvas.getGridSize();
		// Skips creating an undoable action when the size is unchanged, so repeated sets add
		// nothing to the action history.
		if (size.equals(newSize))
			return;

		// A locked action manager makes the change a silent no-op; callers get no signal that the
		// size was not applied.
		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(), canvas,
					newSize, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	/**
	 * Allows you to get the size of the grid. Note that the dimension will be
	 * filled out with a unit of measure.
	 * 
	 * @return a measured dimension with the grid size.
	 */
	public MeasuredDimension2D getGridSize() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		// Default size in pixels, used when there is no canvas.
		MeasuredDimension2D size = new MeasuredDimension2D(30.0f, 30.0f, UnitConversion.Unit.PIXELS);
		VisualCanvas canvas = getCanvas();
		if (canvas != null)
			size = canvas.getGridSize();
		// Returns a copy so callers can modify the result without altering the canvas grid size;
		// with no canvas the 30x30 pixel default is returned.
		return (MeasuredDimension2D) size.clone();
	}

	/**
	 * Sets the units for the measurement of the canvas grid.
	 */
	public void setGridUnits(UnitConversion.Unit newUnits) {
		// Units and snap go straight to the application frame, not through an undoable action, so
		// they bypass the action manager.
		appFrame.setCanvasUnits(newUnits);
	}

	/**
	 * Allows you to set the auto-align flag
	 */
	public void setAutoAlign(boolean autoAlign) {
		appFrame.setGuideAndGridSnap(autoAlign);
	}

	/**
	 * Sets the grid color for the current canvas in the current appframe's
	 * current document editor. Throws a NullPointerException if no document
	 * editor is open.
	 * 
	 * @param newColor
	 *            the new color.
	 */
	public void setGridColor(Color newColor, Object eventKey) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		VisualCanvas canvas = getCanvas();
		Color c = canvas.getGridColor();
		// Throws if the canvas reports a null grid color; equal colors skip the action entirely.
		if (c.equals(newColor))
			return;

		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					getCanvas(), newColor, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	/**
	 * @return the grid color of the current canvas or gray if canvas is not
	 *         set.
	 */
	public Color getGridColor() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		// Gray is only the fallback when there is no canvas; the document editor check above still
		// throws first.
		Color c = Color.GRAY;
		VisualCanvas canvas = getCanvas();
		if (canvas != null)
			c = canvas.getGridColor();
		return c;
	}

	/**
	 * Sets visibility of the gridlines in the current document editor's
	 * current canvas.
	 */
	public void setGridVisible(boolean newState) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		VisualCanvas canvas = getCanvas();
		// Visibility is set directly on the canvas, not through an action, so this change is not
		// recorded by the action manager.
		if (canvas == null)
			return;
		boolean visible = canvas.isGridVisible();
		if (visible == newState)
			return;
		canvas.setGridVisible(newState);
	}

	/**
	 * Sets permanence of the gridlines in the current document editor's
	 * current canvas.
	 * 
	 * @param newState
	 *            true or false
	 */
	public void setGridPermanent(boolean newState) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			throw new NullPointerException("There doesn't appear to be a "
					+ "document editor open/selected.");

		VisualCanvas canvas = getCanvas();
		boolean permanent = canvas.isGridPermanent();
		// The action is skipped only when permanence is unchanged and the grid is already visible;
		// a hidden grid always triggers the action.
		if (permanent == newState && canvas.isGridVisible())
			return;
		try {
			ChangeGridAction action = new ChangeGridAction(docEditor.getActionManager().newActionContext(),
					getCanvas(), 3, newState);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		}
	}

	/**
	 * Registers itself in the constructor so get() can find this instance; constructing a second
	 * editor replaces the earlier registration.
	 */
	public CanvasGridEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);
		// so we can lookup...
		getDocumentManager().set(CANVAS_GRID_EDITOR_KEY, this);
	}

	/**
	 * Refreshes this editor after grid changes and unit changes, since the grid size is reported
	 * in canvas units.
	 */
	public Editor.UpdateModel createUpdateModel() {
		return new Editor.DefaultUpdateModel(this, new Class[] { ChangeGridAction.class,
				com.t4l.visual.action.SetUnitsAction.class });
	}

	public VisualCanvas getCanvas() {
		return appFrame.getCanvas();
	}

	public boolean acceptsSelection() {
		DocumentNode obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualCanvas);
	}

	/**
	 * Determines whether auto-align should be active.
	 * 
	 * @return true or false;
	 */
	public boolean isAutoalignOn() {
		return isAutoalignOn(getCanvas());
	}

	/**
	 * Determines whether auto-align should be active for the given canvas.
	 * 
	 * @return true or false; false if the canvas is null.
	 */
	public boolean isAutoalignOn(VisualCanvas canvas) {
		// Snap state is read from the canvas guides, while setAutoAlign writes through the
		// application frame.
		if (canvas == null)
			return false;
		return canvas.getGuides().isGridSnapOn();
	}
}
