/*
 * Paints three transitions in which the second image shows through a grid of shapes (diamonds,
 * dots or stars) that grow with progress until they cover the frame. The option sets the grid's
 * row and column count, and each cell is width/count+1 pixels. For each row, the shapes go into
 * one of two paths in checkerboard order, and each path is set as the clip while the second image
 * is painted through it. lastProgress links the calls: prepareTransition and finishedTransition
 * reset it to -1, and the first full-redraw paint after that also draws the first image as
 * background.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Transitions that reveal the second image through a grid of growing
 * diamonds, dots or stars.
 */
public class TiledShapeTransitions implements TransitionRenderer {

	////////////////////////////////////////////////////////////////////////
	//// CONSTANTS
	///////////////////////////////////////////////////
	protected static final String DIAMONDS = "diamonds";

	protected static final String DOTS = "dots";

	protected static final String STARS = "stars";

	protected static final String OPTION_BIG = "optionBig";

	protected static final String OPTION_SMALL = "optionSmall";

	protected static final String OPTION_TINY = "optionTiny";

	private static final int TYPE_DIAMONDS = 0;

	private static final int TYPE_DOTS = 1;

	private static final int TYPE_STARS = 2;

	////////////////////////////////////////////////////////////////////////
	//// LOGIC
	///////////////////////////////////////////////////
	// -----------------------------------------------
	// @see com.t4l.transition.TransitionRenderer#isOpaque(com.t4l.transition.Transition, com.t4l.transition.TransitionOption)
	public boolean isOpaque(Transition transition, TransitionOption option) {
		return true;
	}

	// -----------------------------------------------
	Transition[] transitions = new Transition[] {
		new Transition(DIAMONDS, buildOptions()),
		new Transition(DOTS, buildOptions()),
		new Transition(STARS, buildOptions()) };

	/** @see com.t4l.transition.TransitionRenderer#getTransitions(boolean) */
	public Transition[] getTransitions(boolean includeRasterBased) {
		// The flag is ignored, and the same array field is returned on every call.
		return transitions;
	}

	// -----------------------------------------------
	// @see com.t4l.transition.TransitionRenderer#getEstimatedPerformance(com.t4l.transition.Transition, com.t4l.transition.TransitionOption)
	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		return 0;
	}

	// -----------------------------------------------
	private static String[] buildOptions() {
		// Each transition gets a new array of the same three option keys; the first, OPTION_BIG,
		// is what Transition.getDefaultOption returns.
		return new String[] { OPTION_BIG, OPTION_SMALL, OPTION_TINY };
	}

	// -----------------------------------------------
	BIRepaintable firstImageWrapper = new BIRepaintable();

	/**
	 * Together with firstImageWrapper, this wraps the BufferedImages as Paintable for the overload
	 * below; both are instance fields reused on every call rather than created per frame.
	 */
	BIRepaintable secondImageWrapper = new BIRepaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage bi1, BufferedImage bi2,
			Transition transition, TransitionOption option, float progress,
			boolean redrawEntireImage) {
		return paintTransition(g, firstImageWrapper.setBufferedImage(bi1),
			secondImageWrapper.setBufferedImage(bi2), transition, option, progress,
			redrawEntireImage);
	}

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, Transition name,
			TransitionOption option, float progress, boolean redrawEntireImage) {
		final int width = img1.getWidth();
		final int height = img1.getHeight();

		// Sets the grid size per side from the option: big 3, small 9, tiny 27; any other option
		// name keeps 9.
		int rcs = 9;
		if( option.getName().equals(OPTION_BIG) ) rcs = 3; else if( option.getName()
				.equals(OPTION_SMALL) ) rcs = 9; else if( option.getName()
				.equals(OPTION_TINY) ) rcs = 27;

		int shapeType;
		// An unmatched transition name throws, so shapeType is always one of the three constants
		// below.
		if( name.getName().equals(DIAMONDS) ) shapeType = TYPE_DIAMONDS; else
		if( name.getName().equals(STARS) ) shapeType = TYPE_STARS; else if( name.getName()
				.equals(DOTS) ) shapeType = TYPE_DOTS; else throw new IllegalArgumentException("Unsupported shape name \""
				+ name + "\"");

		// The background is drawn only when a full redraw is asked for and nothing has been
		// painted since construction or the last prepare/finish reset; later frames paint only the
		// second image on top.
		if( redrawEntireImage && lastProgress == -1 ) {
			// first frame of the transition: paint the first image as background
			img1.paint(g, true);
		}
		lastProgress = progress;

		// The +1 makes rcs cells cover at least the full size despite integer division: width 100
		// with rcs 9 gives 100/9+1 = 12, and 9*12 = 108 covers 100.
		final int cwidth = width / rcs + 1;
		final int cheight = height / rcs + 1;

		int tw = 0;
		int th = 0;
		float amount;
		// Stars are scaled to three times the cell size at full progress, other shapes to twice,
		// so the gaps between stars close too.
		if( shapeType == TYPE_STARS ) { // stars grow faster than diamonds and dots
			amount = progress * 3f; // = *3
		} else {
			amount = progress * 2f; // scaleup = *2
		}
		// set the sizes of each shape in a tile
		tw = (int)(cwidth * amount);
		// With 12-pixel cells at progress 0.5, diamonds and dots get tw = th = 12 (one cell) and
		// stars get 18; at progress 1 these reach 24 and 36.
		th = (int)(cheight * amount);

		int ty, tx;
		final GeneralPath path1 = new GeneralPath();
		final GeneralPath path2 = new GeneralPath();
		GeneralPath path;
		// Opacity ramps up over the first half: progress 0.25 gives alpha 0.5, while from progress
		// 0.5 on alpha is at least 1 and this method leaves the composite already on g unchanged.
		float alpha = 2f * progress;
		if( alpha < 1f ) {
			// The second image blends over the first with the given opacity.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		}
		for( int py = -1; py < rcs; py++ ) { // starts at -1 so an extra row
			// above the grid is drawn too
			path1.reset();
			path2.reset();
			// This is the shape's top edge, placed so the shape is centred in its cell: row 0 with
			// cheight 12 and th 12 gives 6 - 6 = 0.
			ty = (int)(cheight * (py + 0.5f) - (th / 2));
			for( int px = 0; px < rcs; px++ ) {
				// start drawing the tiles
				tx = (int)(cwidth * (px + 0.5f) - (tw / 2));
				// Alternates shapes between the two paths like a checkerboard; in the extra row py
				// = -1, Java's remainder of an odd negative sum is -1, which also falls to path2,
				// so the alternation holds there too.
				if( (px + py) % 2 == 0 ) {
					path = path1;
				} else {
					path = path2;
				}

				if( shapeType == TYPE_DOTS ) {
					// Dots are positioned by their centre instead, overriding the top-left values
					// computed above.
					ty = (int)(cheight * (py + 0.5f));
					tx = (int)(cwidth * (px + 0.5f));
					// Scaling by the square root of 2 makes the circle circumscribe the tw by th
					// box: at progress 0.5 with tw = 12 the diameter is about 17, enough to cover
					// a 12-pixel square cell.
					float k = (float)Math.sqrt(2);
					Shape shape = new Ellipse2D.Float(tx - k * tw / 2f, ty - k * th / 2f, k * tw, k
							* th);

					path.append(shape, false);
				} else
				if( shapeType == TYPE_DIAMONDS ) {
					// The diamond's vertices sit at the midpoints of the box's sides; tw/2 and
					// th/2 are integer halves, so an odd size shifts the middle vertices by half a
					// pixel.
					path.moveTo(tx + 0, ty + th / 2);
					path.lineTo(tx + tw / 2, ty + 0);
					path.lineTo(tx + tw, ty + th / 2);
					path.lineTo(tx + tw / 2, ty + th);
					path.lineTo(tx + 0, ty + th / 2);
					path.closePath();
				} else
				if( shapeType == TYPE_STARS ) {

					// The star outline is a fixed list of points given as fractions from 0 to 1 of
					// the tw by th box, so it scales with progress like the other shapes.
					path.moveTo(tx + tw * 0f, ty + th * 0.375f);
					path.lineTo(tx + tw * 0.3855421686746988f, ty + th * 0.375f);
					path.lineTo(tx + tw * 0.5060240963855421f, ty + th * 0f);
					path.lineTo(tx + tw * 0.6265060240963855f, ty + th * 0.375f);
					path.lineTo(tx + tw * 1f, ty + th * 0.375f);
					path.lineTo(tx + tw * 0.686746987951807f, ty + th * 0.6180555555555556f);
					path.lineTo(tx + tw * 0.8072289156626506f, ty + th * 1f);
					path.lineTo(tx + tw * 0.5060240963855421f, ty + th * 0.7638888888888888f);
					path.lineTo(tx + tw * 0.2048192771084337f, ty + th * 1f);
					path.lineTo(tx + tw * 0.3132530120481928f, ty + th * 0.6180555555555556f);
					path.lineTo(tx + tw * 0f, ty + th * 0.375f);
					path.closePath();
				}
			} // px
			// setClip replaces the clip rather than intersecting it, so the image is painted
			// through each path separately; both paths are reset at the start of every row, so
			// each pass paints only that row's shapes.
			g.setClip(path1);
			img2.paint(g, true);
			g.setClip(path2);
			img2.paint(g, true);
		} // py
		// The whole area is reported as changed on every call.
		return new Rectangle(0, 0, width, height);
	}

	// -----------------------------------------------
	private void areaBuilder(GeneralPath path, int shapeType, int transx, int transy,
			int transwidth, int transheight) {

		if( shapeType == TYPE_DOTS ) {
			Shape shape = new Ellipse2D.Float(transx + 6, transy + 6, transwidth - 12, transheight
					- 12);
			path.append(shape, false);
		} else
		if( shapeType == TYPE_DIAMONDS ) {

			path.moveTo(transx + 0, transy + transheight / 2);
			path.lineTo(transx + transwidth / 2, transy + 0);
			path.lineTo(transx + transwidth, transy + transheight / 2);
			path.lineTo(transx + transwidth / 2, transy + transheight);
			path.lineTo(transx + 0, transy + transheight / 2);
			path.closePath();
		} else
		if( shapeType == TYPE_STARS ) {

			path.moveTo(transx + transwidth * 0f, transy + transheight * 0.375f);
			path.lineTo(transx + transwidth * 0.3855421686746988f, transy + transheight * 0.375f);
			path.lineTo(transx + transwidth * 0.5060240963855421f, transy + transheight * 0f);
			path.lineTo(transx + transwidth * 0.6265060240963855f, transy + transheight * 0.375f);
			path.lineTo(transx + transwidth * 1f, transy + transheight * 0.375f);
			path.lineTo(transx + transwidth * 0.686746987951807f, transy + transheight
					* 0.6180555555555556f);
			path.lineTo(transx + transwidth * 0.8072289156626506f, transy + transheight * 1f);
			path.lineTo(transx + transwidth * 0.5060240963855421f, transy + transheight
					* 0.7638888888888888f);
			path.lineTo(transx + transwidth * 0.2048192771084337f, transy + transheight * 1f);
			path.lineTo(transx + transwidth * 0.3132530120481928f, transy + transheight
					* 0.6180555555555556f);
			path.lineTo(transx + transwidth * 0f, transy + transheight * 0.375f);
			path.closePath();
		}
	}

	// -----------------------------------------------

	float lastProgress = -1;

	// -----------------------------------------------
	/**
	 * @see com.t4l.transition.TransitionRenderer#prepareTransition(com.t4l.transition.Transition,
	 *      com.t4l.transition.TransitionOption, java.awt.Dimension)
	 */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension d) {
		// Clearing lastProgress makes the next full-redraw paint draw the first image as
		// background.
		lastProgress = -1;
	}

	// -----------------------------------------------
	// @see com.t4l.transition.TransitionRenderer#finishedTransition(com.t4l.transition.Transition, com.t4l.transition.TransitionOption, java.awt.Dimension)
	public void finishedTransition(Transition transition, TransitionOption option, Dimension d) {
		// Resets lastProgress the same way prepareTransition does, so a later transition also gets
		// its background frame.
		lastProgress = -1;
	}
}
