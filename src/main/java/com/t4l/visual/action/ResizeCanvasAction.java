package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Resizes one or more canvases and adjusts their contents according to a
 * <code>Type</code>:
 * <ul>
 * <li><code>Type.SCALE</code>: the contents of each canvas are transformed by
 * the ratio between the new and the old canvas size. Undo applies the inverse
 * transform.</li>
 * <li><code>Type.MOVE</code>: the contents of each canvas are moved using the
 * same ratio. Undo applies the inverse transform.</li>
 * <li><code>Type.ANCHOR</code>: an anchor between 1 and 9 inclusive, laid out
 * like the numeric keypad of a keyboard, decides where the extra space goes;
 * the members of each canvas are translated by the matching share of the size
 * change. Any other anchor value (except -1) causes an
 * <code>IllegalArgumentException</code>.</li>
 * </ul>
 */
public class ResizeCanvasAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Old dimensions keyed by canvas ID, filled on each run of doWork and read back by undoWork to
	 * restore every canvas.
	 */
	Hashtable<Long, MeasuredDimension2D> oldBounds;
	MeasuredDimension2D newBounds;
	Type type;
	/**
	 * Old resolution per canvas ID, stored as a Float so undo can put back the exact value that
	 * was replaced.
	 */
	Hashtable<Long, Float> oldResolution;
	float newResolution;
	/**
	 * Keypad anchor from 1 to 9; -1 means no anchor, so an ANCHOR resize then leaves the members
	 * where they are.
	 */
	int anchor;
	private static final String CANVAS_SIZE_LOCK = "Canvas.Size";
	
	/**
	 * Represents the types such as moving the contents of the canvas or scaling
	 * them.
	 */
	public enum Type {
		SCALE, MOVE, ANCHOR
	}

	/**
	 * Resizes the given canvas to the given dimension.
	 * 
	 * @see ResizeCanvasAction
	 * 
	 * @param context
	 *            the InitiatingActionContext to perform changes on
	 * @param canvas
	 *            VisualCanvas object to resize
	 * @param bounds
	 *            new dimension to resize to
	 * @param type
	 *            how the contents of the canvas are adjusted
	 * @param eventKey
	 *            an event key for the action
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public ResizeCanvasAction(InitiatingActionContext context, VisualCanvas canvas, MeasuredDimension2D bounds,
			Type type, Object eventKey) throws LockedException {
		this(context, new VisualCanvas[] { canvas }, bounds, type, eventKey);
	}

	/**
	 * Resizes the given canvases to the given dimension, keeping the
	 * resolution of the first canvas.
	 * 
	 * @see ResizeCanvasAction
	 * @param context
	 *            the context to act on
	 * @param canvases
	 *            the VisualCanvas objects to resize
	 * @param bounds
	 *            the new dimensions of the canvas
	 * @param type
	 *            how the contents of the canvases are adjusted
	 * @param eventKey
	 *            an event key for the action
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public ResizeCanvasAction(InitiatingActionContext context, VisualCanvas[] canvases, MeasuredDimension2D bounds,
			Type type, Object eventKey) throws LockedException {
		
		// The first canvas supplies the resolution for all canvases, so the others take it on as
		// their new resolution too.
		this(context, canvases, bounds, type, -1, (float) canvases[0].getResolution(), eventKey);
	}

	/**
	 * Resizes the given canvas to the given dimension.
	 * 
	 * @see ResizeCanvasAction
	 * 
	 * @param context
	 *            the InitiatingActionContext to perform changes on
	 * @param canvas
	 *            VisualCanvas object to resize
	 * @param bounds
	 *            new dimension to resize to
	 * @param eventKey
	 *            an event key for the action
	 * @param anchor
	 *            a number 1-9, which represents a point on a numberpad keyboard to
	 *            use as an anchor for the resizing. If a number is out of this
	 *            range, then an exception is thrown.
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public ResizeCanvasAction(InitiatingActionContext context, VisualCanvas canvas, MeasuredDimension2D bounds,
			Type type, int anchor, float newResolution, Object eventKey) throws LockedException {
		this(context, new VisualCanvas[] { canvas }, bounds, type, anchor, newResolution, eventKey);
	}

	/**
	 * Resizes the given canvases to the given dimension.
	 * 
	 * @see ResizeCanvasAction
	 * 
	 * @param context
	 *            the InitiatingActionContext to perform changes on
	 * @param canvases
	 *            VisualCanvas objects to resize
	 * @param bounds
	 *            new dimension to resize to
	 * @param eventKey
	 *            an event key for the action
	 * @param anchor
	 *            a number 1-9, which represents a point on a numberpad keyboard to
	 *            use as an anchor for the resizing. If a number is out of this
	 *            range, then an exception is thrown.
	 * @param newResolution
	 *            the new resolution
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public ResizeCanvasAction(InitiatingActionContext context, VisualCanvas[] canvases, MeasuredDimension2D bounds,
			Type type, int anchor, float newResolution, Object eventKey) throws LockedException {
		super(context, canvases, eventKey);
		if (type == null)
			throw new NullPointerException("unrecognized type (" + String.valueOf(type) + ")");
		// The bounds are cloned so that later changes by the caller do not reach the stored target
		// size.
		this.newBounds = (MeasuredDimension2D) bounds.clone();
		this.type = type;
		this.anchor = anchor;
		this.newResolution = newResolution;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		// Only the size property of each changed canvas is locked, so edits to other properties of
		// the same canvases can go on alongside.
		return DocumentNodeLock.lockProperties(CANVAS_SIZE_LOCK, getChangedObjects(context, false));
	}
	
	@Override
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// The cast assumes the earlier action is a ResizeCanvasAction; any other action type
		// raises a ClassCastException.
		ResizeCanvasAction r = (ResizeCanvasAction) earlierAction;
		if (r.type != this.type)
			return false;
		// Taking the earlier action's old bounds and resolutions lets one undo return to the size
		// before the first of the merged resizes.
		oldBounds = r.oldBounds;
		oldResolution = r.oldResolution;
		return true;
	}
	
	private VisualCanvasPanel getVisualCanvasPanel(ActionContext context) {
		DocumentEditor docEditor = context.getDocumentEditor();
		if (docEditor != null) {
			return docEditor.getVisualCanvasPanel();
		}
		// This line is reached only when the document editor is null, so calling
		// getDocumentEditor() here again fails with a NullPointerException.
		return context.getDocumentEditor().get("VisualCanvasPanel key", null);
	}

	/** Offset caused by the anchor */
	float dx = 0, dy = 0;
	/** Anchor offset per canvas ID, negated on undo. */
	Hashtable<Long, float[]> anchorOffsets;
	/** Position of the view center as a fraction of the canvas size */
	double xPercent;
	double yPercent;
	/** The transform applied to the contents of the last canvas. */
	RectangularTransform transform;

	@Override
	public void doWork(ActionContext context, TaskDescription taskDescription) throws NoninvertibleTransformException {
		DocumentEditor docEditor = context.getDocumentEditor();
		final VisualCanvasPanel vcp = getVisualCanvasPanel(context);

		Point2D oldCenter = vcp.getCenter();
		MeasuredDimension2D canvasDimension = vcp.getCanvas().getDimension2D();
		canvasDimension.setUnits(com.t4l.math.UnitConversion.Unit.PIXELS, vcp.getCanvas().getResolution());
		// The view center is stored as a fraction of the canvas size in pixels, so it can be
		// placed at the same relative spot after the resize. For example, a center x of 400 on an
		// 800 pixel wide canvas gives 0.5.
		xPercent = oldCenter.getX() / canvasDimension.getWidth();
		yPercent = oldCenter.getY() / canvasDimension.getHeight();

		Object[] canvases = getChangedObjects(context);
		// These tables are rebuilt on every run, so a redo records the sizes and resolutions as
		// they are at that moment.
		oldBounds = new Hashtable<Long, MeasuredDimension2D>();
		oldResolution = new Hashtable<Long, Float>();
		anchorOffsets = new Hashtable<Long, float[]>();

		// canvases holding text boxes, recached after scaling
		HashSet<VisualCanvas> canvasesToRecache = null;

		// tells us what the root frame is
		ApplicationFrame appFrame = null;
		if (docEditor.getRootFrame() instanceof ApplicationFrame) {
			appFrame = (ApplicationFrame) docEditor.getRootFrame();
		}

		// set up the progress display when several canvases are changed
		if (canvases.length > 1 && appFrame != null) {
			if (type == Type.SCALE) {
				// record the canvases that have a textbox on them so that we
				// can recache them
				canvasesToRecache = new HashSet<VisualCanvas>();
				VisualMember m;
				for (int i = 0; i < canvases.length; i++) {
					// Only the first canvas that contains a text box matters, so the scan of that
					// canvas stops at the first hit by pushing j past the end.
					for (int j = 0; j < ((VisualCanvas) canvases[i]).getChildCount(); j++) {
						m = (VisualMember) ((VisualCanvas) canvases[i]).getChildAt(j);
						if (m instanceof VisualScrollPane) {
							// A scroll pane shows its first child, so that child is the one
							// checked for being a text box.
							m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
						}
						if (m instanceof VisualTextBox) {
							// record the canvas for later
							canvasesToRecache.add((VisualCanvas) canvases[i]);
							j = ((VisualCanvas) canvases[i]).getChildCount();
						}
					}
				}
				taskDescription.setNote(Strings.Get("ResizeCanvasAction.progressDialogNote"));
				taskDescription.setTitle(Strings.Get("ResizeCanvasAction.progressDialogTitle"));
				// With fewer than two canvases to recache, a step count would add nothing, so the
				// progress bar is shown as indeterminate instead.
				if (canvasesToRecache.size() < 2) {
					taskDescription.setIndeterminate(true);
				} else {
					taskDescription.setMaximum(canvasesToRecache.size());
				}
			} else {
				taskDescription.setNote(Strings.Get("ResizeCanvasAction.progressDialogNote"));
				taskDescription.setTitle(Strings.Get("ResizeCanvasAction.progressDialogTitle"));
				taskDescription.setMaximum(canvases.length);
			}
		}

		try {
			for (int i = 0; i < canvases.length; i++) {
				taskDescription.checkCancellation();
				// scale contents
				VisualCanvas canvas = ((VisualCanvas) canvases[i]);
				MeasuredDimension2D canvasOldBounds = canvas.getDimension2D();
				// The stored size keeps its original units; a pixel copy is made on the next line
				// for working out the ratios.
				oldBounds.put(new Long(canvas.getID()), canvasOldBounds);
				MeasuredDimension2D oldBoundsPixels = (MeasuredDimension2D) canvasOldBounds.clone();
				oldBoundsPixels.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
				MeasuredDimension2D newBoundsPixels = (MeasuredDimension2D) newBounds.clone();
				// The new size is turned into pixels at the new resolution, so a change of
				// resolution alone also changes the ratio.
				newBoundsPixels.setUnits(UnitConversion.Unit.PIXELS, newResolution);

				oldResolution.put(new Long(canvas.getID()), new Float(canvas.getResolution()));
				canvas.setResolution(newResolution);
				canvas.setDimensions2D(newBounds);

				if (canvas.getCanvasGroup() != null)
					canvas.getVisualRoot().resetCachedValues();
				// ratio by which the contents are scaled or moved
				double widthRatio = (newBoundsPixels.getWidth() / oldBoundsPixels.getWidth());
				double heightRatio = (newBoundsPixels.getHeight() / oldBoundsPixels.getHeight());

				if (type == Type.SCALE || type == Type.MOVE) {
					// The transform is stored in a field and each canvas overwrites it; undo
					// works out each canvas's inverse from its recorded size.
					transform = new RectangularTransform(widthRatio, heightRatio, 0.0, 0.0);
					// check if we are in scale vs. move mode and act
					// accordingly
					if (type == Type.SCALE) {
						canvas.transformContents(transform);
					} else {
						canvas.moveContents(transform);
					}

					// rebuild the thumbnails of canvases holding text boxes
					if (canvasesToRecache != null && canvasesToRecache.contains(canvas)) {
						// clear the thumbnails on the canvas since the canvas
						// has changed size now
						canvas.clearThumbnails();

						int progress = taskDescription.getProgress() + 1;
						// At the last step the bar switches to indeterminate rather than showing
						// full, since work is still left to do.
						if (progress == taskDescription.getMaximum()) {
							taskDescription.setIndeterminate(true);
						} else {
							taskDescription.setProgress(progress);
						}
						// The canvas is uncached so the thumbnail is rebuilt from its new
						// contents, then the cache state it had before is restored.
						boolean operationWasCached = canvas.isCached();
						canvas.uncache();
						canvas.guaranteeThumbnail(null);
						if (operationWasCached) {
							canvas.cache();
						}
					} else {
						// reapply the current thumbnail state
						Object thumbnailState = canvas.getThumbnailState();
						// Setting the current state again makes the thumbnail match the new size
						// without a full rebuild.
						canvas.setThumbnailState(thumbnailState);
					}
				} else if (type == Type.ANCHOR && anchor != -1) {
					// In anchor mode the progress is the index of the canvas being handled.
					taskDescription.setProgress(i);
					float weightx, weighty;
					// Each weight is the share of the extra space placed before the contents: 0
					// for left or top, 0.5 for center, 1 for right or bottom.
					switch (anchor) {
					case 1:
						weightx = 0;
						weighty = 0;
						break;
					case 2:
						weightx = .5f;
						weighty = 0;
						break;
					case 3:
						weightx = 1;
						weighty = 0;
						break;
					case 4:
						weightx = 0;
						weighty = .5f;
						break;
					case 5:
						weightx = .5f;
						weighty = .5f;
						break;
					case 6:
						weightx = 1;
						weighty = .5f;
						break;
					case 7:
						weightx = 0;
						weighty = 1;
						break;
					case 8:
						weightx = .5f;
						weighty = 1;
						break;
					case 9:
						weightx = 1;
						weighty = 1;
						break;
					default:
						throw new IllegalArgumentException("Unrecognized anchor value: " + anchor);
					}
					canvasOldBounds.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
					// This changes the units of the shared newBounds field itself, so later
					// canvases and undo see it in pixels.
					newBounds.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
					float extraX = (float) (newBounds.getWidth() - canvasOldBounds.getWidth());
					float extraY = (float) (newBounds.getHeight() - canvasOldBounds.getHeight());
					// The offset is the extra space times the weight. For example, growing from
					// 800 to 1000 pixels with weight 0.5 moves members by 100 pixels.
					dx = (extraX * weightx);
					dy = (extraY * weighty);
					anchorOffsets.put(new Long(canvas.getID()), new float[] { dx, dy });
					// If there is an anchor set, make the adjustment based on
					// positioning
					for (int j = 0; j < canvas.getChildCount(); j++) {
						VisualMember m = (VisualMember) canvas.getChildAt(j);
						m.translate(dx, dy);
					}
					boolean operationWasCached = canvas.isCached();
					canvas.uncache();
					// A failure while building the thumbnail is only logged, so the resize itself
					// still goes ahead.
					try {
						canvas.guaranteeThumbnail(null);
					} catch (Exception e) {
						// ignore exception
						ErrorManager.printOnce("ResizeCanvasAction: Ignoring error checking in canvas thumbnail:" + e);
					}
					if (operationWasCached) {
						canvas.cache();
					}
				}
			}
			docEditor.set("units", newBounds.getUnits());
			// change the reference desired center using the resolution of the
			// canvas and the x and y percentages relative to the canvas
			// size.
			vcp.repaintRulers();
			MeasuredDimension2D change = new MeasuredDimension2D(newBounds);
			change.setUnits(UnitConversion.Unit.PIXELS, vcp.getCanvas().getResolution());
			final Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent * change.getHeight());
			// Setting the center is queued onto the event dispatch thread, because doWork may be
			// running outside AWT.
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				@Override
				public void run() {
					vcp.setCenter(newCenter);
				}
			});
		}
		finally {
			// finish() runs even when the work is cancelled or fails, so the progress display
			// always closes.
			taskDescription.finish();
		}
	}
	
	@Override
	public boolean shouldRunInsideAWT(ActionContext context) {
		Object[] canvases = getChangedObjects(context);
		// With more than one canvas the action runs outside the AWT thread, so the progress
		// display can update.
		if (canvases.length > 1) {
			return false;
		}
		return true;
	}

	@Override
	
	public void undoWork(ActionContext context, TaskDescription taskDescription) throws NoninvertibleTransformException {
		Object[] canvases = getChangedObjects(context);
		for (int i = 0; i < canvases.length; i++) {
			VisualCanvas canvas = ((VisualCanvas) canvases[i]);
			// This assumes doWork has run and recorded a resolution for this canvas; if it has
			// not, the lookup gives null and throws.
			float oldRes = oldResolution.get(new Long(canvas.getID())).floatValue();
			MeasuredDimension2D curPixels = (MeasuredDimension2D) canvas.getDimension2D().clone();
			curPixels.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
			canvas.setResolution(oldRes);
			if (type == Type.SCALE || type == Type.MOVE) {
				// The inverse is the ratio between this canvas's recorded old size and its
				// current size, both in pixels.
				MeasuredDimension2D oldPixels = (MeasuredDimension2D) oldBounds.get(new Long(canvas.getID())).clone();
				oldPixels.setUnits(UnitConversion.Unit.PIXELS, oldRes);
				RectangularTransform inverse = new RectangularTransform(oldPixels.getWidth() / curPixels.getWidth(),
						oldPixels.getHeight() / curPixels.getHeight(), 0.0, 0.0);
				if (type == Type.SCALE) {
					canvas.transformContents(inverse);
				} else if (type == Type.MOVE) {
					canvas.moveContents(inverse);
				}
			} else if (type == Type.ANCHOR && anchor != -1) {
				for (int j = 0; j < canvas.getChildCount(); j++) {
					VisualMember m = (VisualMember) canvas.getChildAt(j);
					// The offset worked out for this canvas in doWork is applied negated.
					float[] offset = anchorOffsets.get(new Long(canvas.getID()));
					m.translate(-offset[0], -offset[1]);
				}
			}
			
			MeasuredDimension2D oldBoundsValue = oldBounds.get(new Long(canvas.getID()));
			canvas.setDimensions2D(oldBoundsValue);
			context.getDocumentEditor().set("units", oldBoundsValue.getUnits());
			if (canvas.getCanvasGroup() != null) canvas.getVisualRoot().resetCachedValues();
		}
		final VisualCanvasPanel vcp = getVisualCanvasPanel(context);
		if (vcp == null)
		{
			throw new NullPointerException("No VisualCanvasPanel is defined for this document editor.");
		}
		vcp.repaintRulers();
		// The center is restored only if the canvas in view was one of the resized canvases.
		MeasuredDimension2D d2 = oldBounds.get(new Long (vcp.getCanvas().getID()));
		if (d2 != null) {
			// change the reference desired center using the resolution of the
			// old canvas and the x and y percentages relative to the canvas size.
			MeasuredDimension2D change = new MeasuredDimension2D(d2);
			float f = oldResolution.get(new Long (vcp.getCanvas().getID())).floatValue();
			change.setUnits(UnitConversion.Unit.PIXELS, f);
			final Point2D newCenter = new Point2D.Double(xPercent * change.getWidth(), yPercent * change.getHeight());
			vcp.setCenter(newCenter);
		}
	}
}
