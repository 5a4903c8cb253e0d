/*
 * Swing panel that edits a LookTransform through two perspective spinners and eight
 * corner-coordinate spinners. A user edit writes to the transform, asks the parent LookMaker to
 * refresh its preview, then calls update() to read the transform back into every spinner. The
 * adjusting counter mutes the listeners while update() sets spinner values itself. Until
 * setLookTransform is called, the listeners ignore every change.
 */
package com.t4l.raster.looks.maker;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;

import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LookMakerTransformEditor extends JPanel {

	LookTransform lookTransform;
	LookMaker parent;
	/**
	 * Counts how many update() calls are running; each listener returns while it is above zero, so
	 * values set by update() are not written back.
	 */
	int adjusting = 0;
	
	/**
	 * Perspective spinners run from -3.14 to 3.14 in steps of 0.1.
	 */
	JSpinner rotX = new JSpinner (new SpinnerNumberModel (0.0, -3.14, 3.14, 0.1));
	JSpinner rotY = new JSpinner (new SpinnerNumberModel (0.0, -3.14, 3.14, 0.1));
	/**
	 * Corner spinners run from 0 to 1000 in steps of 1.
	 */
	JSpinner topLeftX = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner topLeftY = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner topRightX = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner topRightY = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner bottomLeftX = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner bottomLeftY = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner bottomRightX = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));
	JSpinner bottomRightY = new JSpinner (new SpinnerNumberModel (0.0, 0.0, 1000.0, 1.0));

	public LookMakerTransformEditor (LookMaker parent) {

		super (new GridBagLayout ());
		this.parent = parent;

		rotX.addChangeListener (new ChangeListener () {
			public void stateChanged (ChangeEvent e) {
				// Skips changes with no transform, or changes made by update(); without the
				// adjusting check, setting spinners in update() would trigger a write and a
				// preview refresh for each one.
				if (lookTransform == null || adjusting > 0) return;
				lookTransform.setPerspectiveX (((Number)rotX.getValue ()).doubleValue ());
				LookMakerTransformEditor.this.parent.updatePreview ();
				// Re-reading after the write keeps both spinners in step with what the transform
				// stored.
				update ();
			}
		});

		rotY.addChangeListener (new ChangeListener () {
			public void stateChanged (ChangeEvent e) {
				if (lookTransform == null || adjusting > 0) return;
				lookTransform.setPerspectiveY (((Number)rotY.getValue ()).doubleValue ());
				LookMakerTransformEditor.this.parent.updatePreview ();
				update ();
			}
		});

		InspectorGridBagLayout layout = new InspectorGridBagLayout (this);
		layout.addRow (new JLabel ("Perspective X:"), rotX, false);
		layout.addRow (new JLabel ("Perspective Y:"), rotY, false);		
		layout.addSeparator ();
		layout.addRow (new JLabel ("Top-Left X:"), topLeftX, false);
		layout.addRow (new JLabel ("Top-Left Y:"), topLeftY, false);
		layout.addSeparator ();
		layout.addRow (new JLabel ("Top-Right X:"), topRightX, false);
		layout.addRow (new JLabel ("Top-Right Y:"), topRightY, false);
		layout.addSeparator ();
		layout.addRow (new JLabel ("Bottom-Left X:"), bottomLeftX, false);
		layout.addRow (new JLabel ("Bottom-Left Y:"), bottomLeftY, false);
		layout.addSeparator ();
		layout.addRow (new JLabel ("Bottom-Right X:"), bottomRightX, false);
		layout.addRow (new JLabel ("Bottom-Right Y:"), bottomRightY, false);
		layout.addGap ();

		ChangeListener pointListener = new ChangeListener () {
			public void stateChanged (ChangeEvent e) {

				if (lookTransform == null || adjusting > 0) return;

				// Any single coordinate change rebuilds all four corners from all eight spinners.
				// The Double casts rely on the models holding Double values, which update()
				// supplies.
				lookTransform.setCorners (new Point2D.Double (((Double)topLeftX.getValue ()).doubleValue (),
													   		  ((Double)topLeftY.getValue ()).doubleValue ()),
										  new Point2D.Double (((Double)topRightX.getValue ()).doubleValue (),
													   		  ((Double)topRightY.getValue ()).doubleValue ()),
										  new Point2D.Double (((Double)bottomLeftX.getValue ()).doubleValue (),
													   		  ((Double)bottomLeftY.getValue ()).doubleValue ()),
										  new Point2D.Double (((Double)bottomRightX.getValue ()).doubleValue (),
													   		  ((Double)bottomRightY.getValue ()).doubleValue ()));

				LookMakerTransformEditor.this.parent.updatePreview ();
				update ();
			}
		};
		
		topLeftX.addChangeListener (pointListener);
		topLeftY.addChangeListener (pointListener);
		topRightX.addChangeListener (pointListener);
		topRightY.addChangeListener (pointListener);
		bottomLeftX.addChangeListener (pointListener);
		bottomLeftY.addChangeListener (pointListener);
		bottomRightX.addChangeListener (pointListener);
		bottomRightY.addChangeListener (pointListener);

	}

	public void update () {
		// Incremented before the try and decremented in finally, so an exception cannot leave the
		// listeners muted for good.
		adjusting ++;

		try {
			// Requires a non-null lookTransform; with none set, this line throws.
			rotX.setValue (new Double (lookTransform.getPerspectiveX ()));
			rotY.setValue (new Double (lookTransform.getPerspectiveY ()));

			Point2D topLeft = lookTransform.getTopLeft ();
			Point2D topRight = lookTransform.getTopRight ();
			Point2D bottomLeft = lookTransform.getBottomLeft ();
			Point2D bottomRight = lookTransform.getBottomRight ();

			// When the transform has no corners, defaults are shown instead; they are only stored
			// once the user edits a corner spinner.
			if (lookTransform.getTopLeft () == null) {

				// With no look or sample image, a 100 by 100 square at the origin is used, e.g.
				// top-right becomes (100, 0).
				if (parent.currentLook == null || parent.sampleImage == null) {
					topLeft = new Point2D.Double (0.0, 0.0);
					topRight = new Point2D.Double (100.0, 0.0);
					bottomLeft = new Point2D.Double (0.0, 100.0);
					bottomRight = new Point2D.Double (100.0, 100.0);
				} else {

					// Otherwise the look's elements apply their bounds in order to the sample
					// image's full rectangle. The loop stops after the first LookTransform, which
					// is included, so the corners are the bounds as that transform would receive
					// them.
					LookElement[] elements = parent.currentLook.getElements ();
					LookRenderingInfo info = new LookRenderingInfo (new Rectangle (0, 0, parent.sampleImage.getWidth (), parent.sampleImage.getHeight ()));

					for (int i = 0; i < elements.length; i ++) {
						elements [i].applyBounds (info);

						if (elements [i] instanceof LookTransform) {
							break;
						}
					}

					topLeft = info.getTopLeft ();
					topRight = info.getTopRight ();
					bottomLeft = info.getBottomLeft ();
					bottomRight = info.getBottomRight ();
				}

			}

			// These calls fire the listeners, but adjusting is above zero, so nothing is written
			// back.
			topLeftX.setValue (new Double (topLeft.getX ()));
			topLeftY.setValue (new Double (topLeft.getY ()));
			topRightX.setValue (new Double (topRight.getX ()));
			topRightY.setValue (new Double (topRight.getY ()));
			bottomLeftX.setValue (new Double (bottomLeft.getX ()));
			bottomLeftY.setValue (new Double (bottomLeft.getY ()));
			bottomRightX.setValue (new Double (bottomRight.getX ()));
			bottomRightY.setValue (new Double (bottomRight.getY ()));

		} finally {
			adjusting --;
		}

	}

	public void setLookTransform (LookTransform lookTransform) {
		// Setting the transform refreshes every spinner at once; passing null makes update()
		// throw.
		this.lookTransform = lookTransform;
		update ();
	}

}
