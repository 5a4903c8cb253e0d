package com.t4l.transition;

import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.image.transition.Transition2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * CombTransition2D
 *
 * Slides alternating bands of the two images in opposite directions.
 */
public class CombTransition2D extends Transition2D {
	/**
	 * Direction in which the bands move (9 moves them horizontally)
	 */
	private final int direction;
	/**
	 * Number of bands the cross axis is cut into; each band gets one pair of instructions, so zero
	 * bands gives an empty result.
	 */
	private final int bands;

	private final static int DEFAULT_BANDS = 7;

	/**
	 * Constructs a CombTransition2D with the default direction and number of bands.
	 */
	public CombTransition2D() {
		// Direction 9 is the horizontal case; any other value moves the bands vertically.
		this(9, DEFAULT_BANDS);
	}

	/**
	 * Constructs a CombTransition2D for the given direction and the given
	 * number of bands.
	 */
	public CombTransition2D(int direction, int bands) {
		this.direction = direction;
		this.bands = bands;
	}

	/**
	 * Gets the instructions for moving from the previous image to the
	 * current image
	 * @param p The position in the transition, a value between 0.0 and 1.0
	 * @return The instructions to draw the transition.
	 */
	@Override
	public Instruction2D[] getInstructions(float p, Dimension dim) {
		// Collect the instructions here
		ArrayList<Instruction2D> instructions =
				new ArrayList<Instruction2D>();

		// These are the amounts to move
		int move = (direction == 9) ? dim.width : dim.height;
		int antimove = (direction == 9) ? dim.height : dim.width;
		float dx, drx;
		// Thickness of one band along the cross axis, e.g. a height of 700 with 7 bands gives
		// bands 100 pixels tall.
		float delta = (float)antimove/((float)bands);

		// Clip the image to the dim
		Rectangle2D clip = new Rectangle2D.Float(
				0, 0, dim.width, dim.height);

		// For each band...
		for (int i = 0; i < bands; i++) {
			// Determine how much to move the band
			if (i%2 == 0) {
				// Even bands slide the old image out toward negative coordinates while the new one
				// enters from the positive side; at p=0.5 with a width of 800, dx is -400 and drx
				// is 400.
				dx = -p*move;
				drx =  (1.0f-p)*move;
			}
			else {
				// Odd bands move the opposite way, which is what makes neighbouring bands
				// interleave like a comb.
				dx = p*move;
				drx =  (p-1.0f)*move;
			}

			// These are the translations of the previous and the next image
			AffineTransform at1;
			AffineTransform at2;

			// This is the area to crop
			Rectangle2D cliplft;
			Rectangle2D cliprgt;

			// Fill these in according to the coordinates
			if (direction == 9) {
				at1 = AffineTransform.getTranslateInstance(dx, 0);
				at2 = AffineTransform.getTranslateInstance(drx, 0);
				// The crop rectangle moves with its image so that only this band's strip of each
				// image is drawn.
				cliprgt = new Rectangle2D.Float(drx, i*delta, move, delta);
				cliplft = new Rectangle2D.Float(dx, i*delta, move, delta);
			}
			else {
				at1 = AffineTransform.getTranslateInstance(0, dx);
				at2 = AffineTransform.getTranslateInstance(0, drx);
				cliprgt = new Rectangle2D.Float(i*delta, drx, delta, move);
				cliplft = new Rectangle2D.Float(i*delta, dx, delta, move);
			}

			// Crop the rectangles to the clipping rectangle
			Rectangle2D.intersect(cliplft, clip, cliplft);
			// Cropping to the frame drops the part of each band that has slid off screen; at p=0
			// the new image's band lies wholly outside and becomes empty.
			Rectangle2D.intersect(cliprgt, clip, cliprgt);

			// Add instructions for previous
			instructions.add(new ImageInstruction(
					0, at1, cliplft
					));

			// Add instructions for the rest
			instructions.add(new ImageInstruction(
					1, at2, cliprgt
					));
		}

		return instructions.toArray(
				new Instruction2D[instructions.size()]);
	}

	@Override
	public String toString() {
		return "Comb";
	}
}
