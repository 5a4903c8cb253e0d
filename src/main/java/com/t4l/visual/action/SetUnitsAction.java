/*
 * Switches each given canvas to new units and adjusts its resolution and grid size to match; undo
 * restores all three. On the first doWork the old units, resolution and grid size are stored per
 * canvas ID, and undoWork looks them up by that ID. Grid size takes its own path when moving into
 * or out of percentage units, scaling by the canvas width and using 800 by 600 when the canvas
 * size is not positive. concatenateAfter always returns false, so it never takes state from an
 * earlier action.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.math.UnitConversion;
import com.t4l.math.UnitConversion.Unit;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

public class SetUnitsAction extends Action {
	/**
	 * All three tables are keyed by canvas ID and filled together on the first doWork, so a redo
	 * keeps the state from before the first run.
	 */
	Hashtable<Long, Unit> oldUnits;
	Hashtable<Long, Number> oldResolutions;
	Hashtable<Long, MeasuredDimension2D> oldGridSizes;

	Unit newUnits;

	public SetUnitsAction(
			InitiatingActionContext context,
			VisualCanvas [] objects,
			Unit newUnits) throws LockedException {
		super(context, objects);
		this.newUnits = newUnits;
	}

	public Unit getNewUnits() { return newUnits; }

	@Override
	protected void doWork(ActionContext context, TaskDescription ti) throws Exception {
		DocumentNode [] changedObjects = getChangedObjects(context);
		if (oldUnits == null) {
			oldUnits = new Hashtable<Long, Unit>();
			oldResolutions = new Hashtable<Long, Number>();
			oldGridSizes = new Hashtable<Long, MeasuredDimension2D>();
			for (int i=0;i<changedObjects.length;i++) {
				VisualCanvas canvas = (VisualCanvas)changedObjects[i];
				oldUnits.put(canvas.getID(), canvas.getUnits());
				oldResolutions.put(canvas.getID(), canvas.getResolution());
				oldGridSizes.put(canvas.getID(), new MeasuredDimension2D(canvas.getGridSize()));
			}
		}
		for (int i=0;i<changedObjects.length;i++) {
			VisualCanvas canvas = (VisualCanvas)changedObjects[i];
			// The resolution is chosen so that the longer side spans at most 11 units and the
			// shorter side at most 8.5; taking the larger ratio makes both hold. For a 1000 by 500
			// canvas: max(1000/11 ≈ 90.9, 500/8.5 ≈ 58.8) = 90.9, so the canvas measures 11 by
			// 5.5.
			if ((newUnits==Unit.INCHES)||(newUnits==Unit.CENTIMETERS)) {
				// Set resolution so that the canvas will fit on 8.5x11 paper
				canvas.setResolution(
						Math.max(
								Math.max(canvas.getWidth(), canvas.getHeight())/11f,
								Math.min(canvas.getWidth(), canvas.getHeight())/8.5f));
			}
			canvas.setUnits(newUnits);
			MeasuredDimension2D gridSize = new MeasuredDimension2D(canvas.getGridSize());
			// Going into percentage, the grid width becomes a percent of the canvas width, for
			// example 40 on an 800-wide canvas gives 40/800*100 = 5. Height is then set equal to
			// width, so the grid stays square.
			if (newUnits == UnitConversion.Unit.PERCENTAGE) {
				// Convert the dimensions into pixels
				gridSize.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
				gridSize.setUnits(UnitConversion.Unit.PERCENTAGE, canvas.getResolution());
				int canvasWidth = canvas.getWidth(); int canvasHeight = canvas.getHeight();
				// These fallbacks keep the division from using a zero or negative width.
				if (canvasWidth <=0) canvasWidth = 800;
				if (canvasHeight <=0) canvasHeight = 600;
				gridSize.width = gridSize.width/ canvasWidth*100;
				gridSize.height = gridSize.width;
			} else if (oldUnits.get(canvas.getID()) == UnitConversion.Unit.PERCENTAGE) {
				// We are switching from percent to non-percent...
				// Pretend the grid size for length is in point dimensions
				gridSize.setUnits(UnitConversion.Unit.PIXELS, canvas.getResolution());
				// This reverses the percent conversion: a grid of 5 on an 800-wide canvas becomes
				// 5/100*800 = 40 before it is converted to the new units.
				int canvasWidth = canvas.getWidth(); int canvasHeight = canvas.getHeight();
				if (canvasWidth <=0) canvasWidth = 800;
				if (canvasHeight <=0) canvasHeight = 600;
				gridSize.width = gridSize.width/100*canvasWidth;
				gridSize.height = gridSize.width;

				gridSize.setUnits(newUnits, canvas.getResolution());
			} else {
				// Neither unit is a percentage, so a plain unit conversion is enough
				gridSize.setUnits(newUnits, canvas.getResolution());
			}
			canvas.setGridSize( gridSize );
		}
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription ti) throws Exception {
		DocumentNode [] changedObjects = getChangedObjects(context);
		for (int i=0;i<changedObjects.length;i++) {
			VisualCanvas canvas = (VisualCanvas)changedObjects[i];
			// Undo restores the units, the resolution and the grid size changed above.
			canvas.setUnits(oldUnits.get(canvas.getID()));
			// Resolution was stored as a Number, so it is turned back into a double here.
			canvas.setResolution(oldResolutions.get(canvas.getID()).doubleValue());
			canvas.setGridSize(new MeasuredDimension2D(oldGridSizes.get(canvas.getID())));
		}
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

}
