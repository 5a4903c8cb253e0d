/*
 * Paints an animated transition from one image to another at a progress value between 0 and 1.
 * paintTransition clamps the progress and paints an endpoint image directly, and otherwise picks
 * one private effect method by the transition's name. The effect methods share the cached width
 * and height fields, the scratch coordinates x1 to h2 and tempimg, so the image-based
 * paintTransition runs under transitionLock. Geometric effects draw scaled, clipped or rotated
 * regions through PaintImage, PaintRotate and PaintTrapezoid. Raster effects copy pixels into int
 * arrays taken from Closet, remap them per pixel and rebuild an image through MemoryImageSource
 * and makeBufferedImage. Scratch images are taken with ImageUtilities.checkoutImage and handed
 * back with checkinImage, and some effects keep state in fields between frames.
 */
package com.t4l.transition;

import com.t4l.Closet;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;

import java.applet.Applet;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * This class provides the default visual transitions.
 */
public class DefaultTransitions extends Applet implements TransitionRenderer {

  /**
   * Returns all transitions.
   *
   * @param includeRasterBased whether to include raster-based transitions
   * @return all transitions.
   */
  public Transition[] getTransitions(boolean includeRasterBased) {
    // Without raster effects the field array itself is returned, not a copy, so a caller that
    // writes into it changes this instance's list.
    if (!includeRasterBased) {
      return nonRasterTransitions;
    }
    // Copy transitions into a new array, appending the raster transitions as well
    ArrayList completeList = new ArrayList(Arrays.asList(nonRasterTransitions));
    // With the arrays as declared here, the six non-raster entries come first and the six raster
    // entries follow, in a fresh array.
    completeList.addAll(Arrays.asList(rasterTransitions));

    return (Transition[])
            completeList.toArray(new Transition[completeList.size()]);
  }

  /**
   * This method is called before the transition occurs
   */
  public void prepareTransition(Transition transition, TransitionOption option, Dimension dims) {
  }

  /**
   * This method is called after the transition occurs
   */
  public void finishedTransition(Transition transition, TransitionOption option, Dimension dims) {
  }

  /**
   * Returns true if rendering this transition results in an opaque (non-translucent)
   * image.
   *
   * @param transition the transition to be rendered
   * @param option the transition option
   * @throws IllegalArgumentException if the transition name is not recognized
   */
  public boolean isOpaque(Transition transition, TransitionOption option) {
    // Names are matched exactly, case-sensitively, against string literals rather than the
    // constants, so renaming a constant means changing these literals too.
    if (transition.getName().equals("bat")
            || transition.getName().equals("blinds")
            || transition.getName().equals("box")
            || transition.getName().equals("checkerboard")
            || transition.getName().equals("circle")
            || transition.getName().equals("curtain")
            || transition.getName().equals("drop")
            || transition.getName().equals("fire")
            || transition.getName().equals("motionBlend")
            || transition.getName().equals("none")
            || transition.getName().equals("pivot")
            || transition.getName().equals("pixelate")
            || transition.getName().equals("radialWipe")
            || transition.getName().equals("reveal")
            || transition.getName().equals("roll")
            || transition.getName().equals("rotate")
            || transition.getName().equals("scale")
            || transition.getName().equals("star")
            || transition.getName().equals("threshold")
            || transition.getName().equals("twirl")
            || transition.getName().equals("water")
            || transition.getName().equals("wormHole")
            || transition.getName().equals("split")) {

      return true;
    } else if (transition.getName().equals("cube")
            || transition.getName().equals("flip")
            || transition.getName().equals("mosaicLarge")
            || transition.getName().equals("mosaicSmall")) {

      // These four are reported as not opaque because their effects draw only trapezoid strips or
      // flipped tiles, without first covering the whole area with an opaque image.
      return false;
    }

    // Any other name ends here, including names that paintTransition itself would accept; the
    // message shows the transition object's string form, not its name.
    throw new IllegalArgumentException("Unrecognized name \""+transition+"\"");
  }

  /**
   * Returns an estimate of the transition performance, a number from
   * 0 to 2 where 0 is the fastest, 1 is medium speed, and 2 is the slowest.
   *
   * @return an estimate of the overall complexity of this transition
   */
  public int getEstimatedPerformance(Transition transition, TransitionOption options) {
    // Unlike isOpaque, an unknown name does not throw here: it falls through to the slowest tier.
    if (transition.getName().equals("none")
            || transition.getName().equals("bat")
            || transition.getName().equals("blinds")
            || transition.getName().equals("box")
            || transition.getName().equals("checkerboard")
            || transition.getName().equals("circle")
            || transition.getName().equals("drop")
            || transition.getName().equals("motionBlend")
            || transition.getName().equals("pixelate")
            || transition.getName().equals("pivot")
            || transition.getName().equals("reveal")
            || transition.getName().equals("split")) {

      // Tier 0 holds effects that only copy or scale rectangles of the two images.
      return 0;
    } else if (transition.getName().equals("curtain")
            || transition.getName().equals("rotate")
            || transition.getName().equals("scale")) {

      // Tier 1 holds effects that scale or rotate the image or squeeze it twice per frame.
      return 1;
    } else {
      // Everything else, including the per-pixel raster effects and any unknown name, is rated 2.
      return 2;
    }
  }

  /**
   * Paints both paintables into temporary images and paints the transition
   * between them at the specified point in the transition.
   *
   * @param g the graphics to paint to
   * @param sourcePaintable the source paintable
   * @param destPaintable the destination paintable
   * @param transition the transition type
   * @param option the transition option
   * @param progress the amount of progress, value between 0 and 1.0
   * @param drawEntireImage passed on to the image based paint method
   * @return the painted area
   */
  public Rectangle paintTransition(Graphics2D g,
                                   Paintable sourcePaintable, Paintable destPaintable,
                                   Transition transition, TransitionOption option,
                                   float progress,
                                   boolean drawEntireImage) {

    // Each paintable is rendered into its own ARGB image at its own size; the image-based overload
    // later scales the destination to the source's size when the sizes differ.
    BufferedImage sourceImage = ImageUtilities.checkoutImage(sourcePaintable.getWidth(), sourcePaintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D sourceg = sourceImage.createGraphics();
    sourcePaintable.paint(sourceg, true);
    sourceg.dispose();
    BufferedImage destImage = ImageUtilities.checkoutImage(destPaintable.getWidth(), destPaintable.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    sourceg = destImage.createGraphics();
    destPaintable.paint(sourceg, true);
    sourceg.dispose();

    // Delegates to the image-based overload, which takes transitionLock; the two checkouts above
    // happen outside that lock.
    Rectangle r = paintTransition(g, sourceImage, destImage, transition, option, progress, drawEntireImage);

    // Both images are checked in only after the image-based paint has returned, because it reads
    // them for the whole call.
    ImageUtilities.checkinImage(sourceImage);
    ImageUtilities.checkinImage(destImage);

    return r;
    
  }

  /**
   * Read by setQuality on every graphics context this class draws with, choosing between quality
   * and speed rendering hints.
   */
  public boolean highQuality = true;

  /**
   * Scratch image reused by the resize step in paintTransition and by RotateTransition and
   * PixelateTransition; each use checks it out and in again within one call.
   */
  BufferedImage tempimg; // the temporary image used for transitions
  boolean[] ttracker;
  /**
   * A zero in either coordinate counts as "no center yet" and makes ScaleTransition choose a
   * random one.
   */
  int scalex = 0, scaley = 0; // the center for scaling transitions
  /**
   * Percentage handed to gradientBrightness: at 100, a face can be darkened by up to 100 percent
   * at its far edge.
   */
  int dim = 100; // the strength of the shading during the cube and flip transitions
  /**
   * An empty array means the bounce positions still have to be computed by DropArray.
   */
  int[] bouncetrack = new int[0]; // tracks the position of a bounced image
  /**
   * Holds rcs*rcs tile start times; its length is compared with the grid size to decide whether to
   * rebuild it.
   */
  float[] MosaicFloats = new float[0]; // float array used for mosaic transition
  /**
   * Shared scratch coordinates written by several effects; an effect whose option matches no
   * branch reads whatever the previous effect left here.
   */
  int x1 = 0, x2 = 0, y1 = 0, y2 = 0, w1 = 0, w2 = 0, h1 = 0, h2 = 0; // working coordinates of the transitions
  /**
   * width and height are the size of img1 and the frame every effect paints into; width2 and
   * height2 are img2's size before any resize.
   */
  int width, width2, height, height2; // caches the image width and height
  /**
   * starPath and batPath are built once in unit coordinates; star and bat hold transformed clones
   * for the current frame.
   */
  GeneralPath bat, batPath, star, starPath, diamond, diamondPath; // used to create and cache the bat and star shape transitions

  /////////////////////////////////////////////////////////////////////////////
  // Constants
  /////////////////////////////////////////////////////////////////////////////

  // These are the supported transition names
  public static final String TWIRL = "twirl";
  /**
   * Each name constant must equal the string a Transition reports from getName, since dispatch
   * compares with equals.
   */
  public static final String REVEAL = "reveal";
  public static final String SPLIT = "split";
  public static final String BLINDS = "blinds";
  public static final String ROTATE = "rotate";
  public static final String PIVOT = "pivot";
  public static final String PIXELATE = "pixelate";
  public static final String BOX = "box";
  public static final String CIRCLE = "circle";
  public static final String STAR = "star";
  public static final String BAT = "bat";
  public static final String CUBE = "cube";
  public static final String FLIP = "flip";
  public static final String MOSAIC_LARGE = "mosaicLarge";
  public static final String MOSAIC_SMALL = "mosaicSmall";
  public static final String THRESHOLD = "threshold";
  public static final String RADIAL_WIPE = "radialWipe";
  public static final String WATER = "water";
  public static final String WORMHOLE = "wormHole";
  public static final String MOTION_BLEND = "motionBlend";
  public static final String NONE = "none";
  public static final String SCALE = "scale";
  public static final String DROP = "drop";
  public static final String CURTAIN = "curtain";
  public static final String ROLL = "roll";
  public static final String CHECKERBOARD = "checkerboard";
  public static final String FIRE = "fire";

  // These are the supported transition effect options
  public static final String OPTION_LEFT = "optionLeft";
  /**
   * Option constants are compared with getName of the TransitionOption; an effect given an option
   * it does not handle falls back to its default branch or paints only its background.
   */
  public static final String OPTION_RIGHT = "optionRight";
  public static final String OPTION_UP = "optionUp";
  public static final String OPTION_DOWN = "optionDown";
  public static final String OPTION_HORIZONTAL_OUT = "optionHorizontalOut";
  public static final String OPTION_HORIZONTAL_IN = "optionHorizontalIn";
  public static final String OPTION_VERTICAL_OUT = "optionVerticalOut";
  public static final String OPTION_VERTICAL_IN = "optionVerticalIn";
  public static final String OPTION_HORIZONTAL = "optionHorizontal";
  public static final String OPTION_VERTICAL = "optionVertical";
  public static final String OPTION_OUT = "optionOut";
  public static final String OPTION_IN = "optionIn";
  public static final String OPTION_IN_TOP_LEFT = "optionInTopLeft";
  public static final String OPTION_IN_TOP_RIGHT = "optionInTopRight";
  public static final String OPTION_IN_BOTTOM_LEFT = "optionInBottomLeft";
  public static final String OPTION_IN_BOTTOM_RIGHT = "optionInBottomRight";
  public static final String OPTION_OUT_TOP_LEFT = "optionOutTopLeft";
  public static final String OPTION_OUT_TOP_RIGHT = "optionOutTopRight";
  public static final String OPTION_OUT_BOTTOM_LEFT = "optionOutBottomLeft";
  public static final String OPTION_OUT_BOTTOM_RIGHT = "optionOutBottomRight";
  public static final String OPTION_ROTATE_LEFT = "optionRotateLeft";
  public static final String OPTION_ROTATE_RIGHT = "optionRotateRight";
  public static final String OPTION_ROTATE_UP = "optionRotateUp";
  public static final String OPTION_ROTATE_DOWN = "optionRotateDown";
  public static final String OPTION_FLIP_LEFT = "optionFlipLeft";
  public static final String OPTION_FLIP_RIGHT = "optionFlipRight";
  public static final String OPTION_FLIP_UP = "optionFlipUp";
  public static final String OPTION_FLIP_DOWN = "optionFlipDown";
  public static final String OPTION_DARK_TO_LIGHT = "optionDarkToLight";
  public static final String OPTION_LIGHT_TO_DARK = "optionLightToDark";
  public static final String OPTION_CLOCKWISE = "optionClockwise";
  public static final String OPTION_COUNTER_CLOCKWISE = "optionCounterClockwise";
  public static final String OPTION_LEFT_OUT = "optionLeftOut";
  public static final String OPTION_LEFT_IN = "optionLeftIn";
  public static final String OPTION_RIGHT_OUT = "optionRightOut";
  public static final String OPTION_RIGHT_IN = "optionRightIn";
  public static final String OPTION_NONE = "optionNone";

  /**
   * A table shared by all instances, since it is static.
   */
  protected static final Hashtable optionsTable = new Hashtable();

  /**
   * A shared transition named "none", which paintTransition dispatches to the NoTransition method.
   */
  public static final Transition NoTransition = new Transition("none", null);
  /**
   * A shared option whose name matches no branch in any effect method.
   */
  public static final TransitionOption NoOption = new TransitionOption("optionNone");

  /////////////////////////////////////////////////////////////////////////////
  // Transitions
  /////////////////////////////////////////////////////////////////////////////

  protected Transition[] nonRasterTransitions = {
    new Transition(MOSAIC_LARGE, new String[] { OPTION_FLIP_RIGHT,OPTION_FLIP_LEFT,OPTION_FLIP_UP,OPTION_FLIP_DOWN }),
    new Transition(MOSAIC_SMALL, new String[] { OPTION_FLIP_RIGHT,OPTION_FLIP_LEFT,OPTION_FLIP_UP,OPTION_FLIP_DOWN }),
    new Transition(NONE, null),
    new Transition(ROLL, new String[] { OPTION_LEFT_OUT,OPTION_LEFT_IN,OPTION_RIGHT_OUT,OPTION_RIGHT_IN }),
    new Transition(FIRE, new String[] { OPTION_UP,OPTION_DOWN }),
    new Transition(PIXELATE, null),
  };

  /**
   * getTransitions returns these only when raster-based effects are asked for; they are appended
   * after the non-raster ones.
   */
  protected Transition[] rasterTransitions = {
    // These transitions are raster based
    new Transition(WATER, null),
    new Transition(TWIRL, new String[] { OPTION_CLOCKWISE,OPTION_COUNTER_CLOCKWISE }),
    new Transition(WORMHOLE, new String[] { OPTION_OUT,OPTION_IN }),
    new Transition(THRESHOLD, new String[] { OPTION_DARK_TO_LIGHT,OPTION_LIGHT_TO_DARK }),
    new Transition(CUBE, new String[] { OPTION_ROTATE_RIGHT,OPTION_ROTATE_LEFT,OPTION_ROTATE_UP,OPTION_ROTATE_DOWN }),
    new Transition(FLIP, new String[] { OPTION_LEFT,OPTION_RIGHT,OPTION_UP,OPTION_DOWN }, 0.2f),

  };

  /**
   * Used to lock the image so threads do not try to use it simultaneously
   */
  Object transitionLock = new Object();

  /////////////////////////////////////////////////////////////////////////////
  // Paint method
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Paints a transition effect at the specified point in the transition.
   * At a progress of 0 the original image is painted, at 1 the new image.
   *
   * @param g the graphics to paint to
   * @param img1 the original image
   * @param img2 the new image
   * @param transition the transition effect
   * @param option the option for the transition effect
   * @param progress the completion of the transition, a number from 0 to 1
   * @param drawEntireImage not used by these transitions
   * @return the painted area
   */
  public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, Transition transition, TransitionOption option, float progress, boolean drawEntireImage) {

    // Every effect writes the shared width, height, coordinate and scratch-image fields, so one
    // lock per instance keeps concurrent calls from mixing one frame's sizes with another's.
    synchronized (transitionLock) {
      // Cache image width and heights
      this.width = img1.getWidth();
      // From here on, this.width and this.height are the frame size that every effect paints into,
      // taken from img1.
      this.height = img1.getHeight();
      this.width2 = img2.getWidth();
      this.height2 = img2.getHeight();

      // A zero-sized image anywhere stops painting; the caller still gets img1's bounds back.
      if (this.width <= 0 || this.height <= 0 || this.width2 <= 0 || this.height2 <= 0) {
        System.out.println("Error painting effect: width="+this.width+" height="+this.height+" width2="+this.width2+" height2="+this.height2);
        return new Rectangle(0, 0, img1.getWidth(), img1.getHeight());
      }

      // Progress is clamped to 0..1 here, so the effects below never have to handle values outside
      // that range.
      if (progress > 1) {
        progress = 1;
      }
      if (progress < 0) {
        progress = 0;
      }

      // Set only when img2 is replaced by a resized checked-out copy that must be handed back
      // after painting.
      boolean shouldCheckImage2In = false;

      // Only values strictly between 0 and 1 reach an effect; the two endpoints paint one whole
      // image below, so effect methods are never called here with exactly 0 or 1.
      if (progress > 0 && progress < 1) {

        // Effects index both images' pixels with img1's width, so a differently sized img2 is
        // scaled to img1's size first; for example, an 800x600 img2 is drawn into a 400x300 copy
        // when img1 is 400x300.
        if (img2.getWidth() != this.width || img2.getHeight() != this.height) {
          this.tempimg = ImageUtilities.checkoutImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
          Graphics2D g2 = this.tempimg.createGraphics();
          this.setQuality(g2);
          g2.drawImage(img2, 0, 0, this.width, this.height, 0, 0, img2.getWidth(), img2.getHeight(), null);
          g2.dispose();
          img2 = this.tempimg;
          shouldCheckImage2In = true;
        }

        // Perform the transition
        if (transition.getName().equals(REVEAL)) {

          // Names are compared with equals against the constants; a name matching no branch paints
          // nothing for this frame, yet the method still returns img1's full bounds.
          this.RevealTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(NONE)) {

          this.NoTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(SPLIT)) {

          this.SplitTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(BLINDS)) {

          // Blinds and checkerboard both use a 9 by 9 grid of cells.
          this.BlindsTransition(g, img1, img2, 9, option, progress);

        } else if (transition.getName().equals(ROTATE)) {

          this.RotateTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(PIVOT)) {

          this.PivotTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(PIXELATE)) {

          // Pixelate ignores the option.
          this.PixelateTransition(g, img1, img2, progress);

        } else if (transition.getName().equals(CIRCLE) || transition.getName().equals(BOX) || transition.getName().equals(BAT) || transition.getName().equals(STAR)) {

          // All four shape names share one method, which picks the clipping shape from the name.
          this.ShapeTransition(g, img1, img2, transition, option, progress);

        } else if (transition.getName().equals(CUBE)) {

          this.CubeTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(FLIP)) {

          // The flip covers the whole frame at the origin; MosaicTransition reuses the same method
          // per tile with offsets.
          this.FlipTransition(g, img1, img2, 0, 0, this.width, this.height, option, progress);

        } else if (transition.getName().equals(MOSAIC_SMALL)) {

          // The small mosaic uses a 7 by 7 grid (49 tiles) and the large mosaic a 3 by 3 grid, so
          // more tiles means smaller ones.
          this.MosaicTransition(g, img1, img2, 7, option, progress);

        } else if (transition.getName().equals(MOSAIC_LARGE)) {

          this.MosaicTransition(g, img1, img2, 3, option, progress);

        } else if (transition.getName().equals(THRESHOLD)) {

          this.ThresholdTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(TWIRL)) {

          this.TwirlTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(RADIAL_WIPE)) {

          this.RadialWipeTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(WATER)) {

          this.WaterTransition(g, img1, img2, progress);

        } else if (transition.getName().equals(WORMHOLE)) {

          this.WormHoleTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(MOTION_BLEND)) {

          this.MotionBlendTransition(g, img1, img2, progress);

        } else if (transition.getName().equals(SCALE)) {

          this.ScaleTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(DROP)) {

          this.DropTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(CURTAIN)) {

          this.CurtainTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(ROLL)) {

          this.RollTransition(g, img1, img2, option, progress);

        } else if (transition.getName().equals(CHECKERBOARD)) {

          this.CheckerBoardTransition(g, img1, img2, 9, option, progress);

        } else if (transition.getName().equals(FIRE)) {

          this.FireTransition(g, img1, img2, option, progress);

        }

        // Returns the resized copy of img2; tempimg still refers to that image afterwards.
        if (shouldCheckImage2In) {
          ImageUtilities.checkinImage(img2);
        }

      } else if (progress <= 0) {

        // At progress 0 the whole old image is painted with no effect applied.
        if (this.width > 0 && this.height > 0) {
          this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
        }

      } else { // if progress >= 1

        // At progress 1 the whole new image is painted; it may be a different size, since this
        // path skips the resize.
        if (this.width > 0 && this.height > 0) {
          this.PaintImage(g, img2, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
        }

      }
    }

    // The returned area is always img1's full bounds, whichever effect ran.
    return new Rectangle(0, 0, img1.getWidth(), img1.getHeight());

  }

  /////////////////////////////////////////////////////////////////////////////
  // Transition methods
  /////////////////////////////////////////////////////////////////////////////
  // These methods implement the transitions

  /**
   * Paints either the old or the new image, depending on the
   * amount of progress.
   */
  private void NoTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // The switch happens at the halfway point: progress 0.49 paints img1 and 0.5 paints img2.
    if (progress < 0.5 || img2 == null) {
      this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    } else {
      this.PaintImage(g, img2, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

  }

  /**
   * Reveal Transition - the old image slides away to the left, right, up or
   * down, revealing the new image.
   */
  private void RevealTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    if (img2 != null) {
      this.PaintImage(g, img2, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    if (option.getName().equals(OPTION_LEFT)) {
      // REVEAL_LEFT
      this.x1 = 0;
      this.y1 = 0;
      // PaintImage takes corner pairs here, so the slice of img1 from x=width*progress to the
      // right edge lands at x=0; for width 200 and progress 0.25, source columns 50..200 fill
      // destination columns 0..150, so img1 moves left.
      this.w1 = (int)(this.width-(this.width*progress));
      this.h1 = this.height;
      this.x2 = (int)(this.width*progress);
      this.y2 = 0;
      this.w2 = this.width;
      this.h2 = this.height;
    } else if (option.getName().equals(OPTION_RIGHT)) {
      // REVEAL_RIGHT
      this.x1 = (int)(this.width*progress);
      this.y1 = 0;
      this.w1 = this.width;
      this.h1 = this.height;
      this.x2 = this.x1;
      this.y2 = this.y1;
      // w2 and h2 of zero switch PaintImage to its position-and-size form, so img1 is drawn full
      // size starting at x=width*progress and the part past the right edge is clipped by g.
      this.w2 = 0;
      this.h2 = 0;
    } else if (option.getName().equals(OPTION_UP)) {
      // REVEAL_UP
      this.x1 = 0;
      this.y1 = 0;
      this.w1 = this.width;
      // The vertical counterpart of REVEAL_LEFT: the bottom part of img1 is moved to the top, so
      // the old image slides upward.
      this.h1 = (int)(this.height-(this.height*progress));
      this.x2 = 0;
      this.y2 = (int)(this.height*progress);
      this.w2 = this.width;
      this.h2 = this.height;
    } else if (option.getName().equals(OPTION_DOWN)) {
      // REVEAL_DOWN
      this.x1 = 0;
      this.y1 = (int)(this.height*progress);
      this.w1 = this.width;
      this.h1 = this.height;
      this.x2 = this.x1;
      this.y2 = this.y1;
      // img1 is drawn full size starting at y=height*progress, so it slides down off the frame.
      this.w2 = 0;
      this.h2 = 0;
    }

    this.PaintImage(g, img1, this.x1, this.y1, this.w1, this.h1, this.x2, this.y2, this.w2, this.h2, 1f);

  }

  /**
   * Motion Blend Transition - blends two images with varying position and
   * varying opacity.
   */
  private void MotionBlendTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {

    // Each image is enlarged by at most a quarter of the frame on each side.
    int max_wchange = this.width/4, max_hchange = this.height/4;

    // Draw background image
    this.x2 = (int)-(max_wchange*(1f-progress));
    // img2 is drawn with corners (-m*(1-p), ..) to (width+m*(1-p), ..), where m is the quarter
    // size; for width 400 and progress 0.25 it spans -75..475 and shrinks to an exact fit as
    // progress reaches 1.
    this.y2 = (int)-(max_hchange*(1f-progress));
    this.w2 = (int)(this.width+(max_wchange*(1f-progress)));
    this.h2 = (int)(this.height+(max_hchange*(1f-progress)));
    this.PaintImage(g, img2, this.x2, this.y2, this.w2, this.h2, 0, 0, this.width, this.height, 1f);

    // Draw the fading old image
    this.x2 = (int)-(max_wchange*progress);
    this.y2 = (int)-(max_hchange*progress);
    this.w2 = (int)(this.width+(max_wchange*progress));
    this.h2 = (int)(this.height+(max_hchange*progress));
    // img1 grows instead, spanning -25..425 at progress 0.25, and fades with opacity 1-progress;
    // it is drawn last so it stays on top until faded out.
    this.PaintImage(g, img1, this.x2, this.y2, this.w2, this.h2, 0, 0, this.width, this.height, 1f-progress);

  }

  /**
   * Expands the new image out from a random point or lets the new
   * image appear as the old image shrinks towards that point.
   */
  private void ScaleTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // The clamps repeat paintTransition's, keeping this method correct when it is called directly.
    if (progress < 0) {
      progress = 0;
    }
    if (progress > 1) {
      progress = 1;
    }

    // Choose a new center when none is set
    if (this.scalex == 0 || this.scaley == 0 || progress <= 0) {
      // A random value of 0 in either coordinate also counts as unset, so a new center is drawn
      // again on the next call.
      this.scalex = (int)(Math.random()*this.width);
      this.scaley = (int)(Math.random()*this.height);
    }

    // With OPTION_OUT, img2 grows out of the center over img1; any other option shrinks img1
    // toward the center over img2.
    BufferedImage fgimg = img1, bgimg = img2;
    if (option.getName().equals(OPTION_OUT)) {
      bgimg = img1;
      fgimg = img2;
    }
    this.PaintImage(g, bgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);

    // Because w2 and h2 are positive, x1..h1 are corner coordinates, not a width and height.
    if (option.getName().equals(OPTION_OUT)) {
      // The scale center stays fixed: its image point scalex maps to scalex*(1-p)+scalex*p =
      // scalex; for width 400, scalex 100 and progress 0.5, img2 spans 50..250.
      this.x1 = (int)(this.scalex*(1f-progress));
      this.y1 = (int)(this.scaley*(1f-progress));
      this.w1 = this.x1+(int)(this.width*progress);
      this.h1 = this.y1+(int)(this.height*progress);
    } else {
      // Shrinking mirrors growing: at progress 0.5 with scalex 100, img1 spans 50..250, and it
      // collapses onto the center as progress approaches 1.
      this.x1 = (int)(this.scalex*progress);
      this.y1 = (int)(this.scaley*progress);
      this.w1 = this.x1+(int)(this.width*(1f-progress));
      this.h1 = this.y1+(int)(this.height*(1f-progress));
    }
    // Drawing fgimg scaled from its full source rectangle keeps the whole image visible at every
    // size.
    this.PaintImage(g, fgimg, this.x1, this.y1, this.w1, this.h1, 0, 0, this.width, this.height, 1f);

    // Choose a new center for the next transition
    if (this.scalex == 0 || this.scaley == 0 || progress <= 0 || progress >= 1) {
      // After an endpoint frame, a fresh center is chosen so the next transition does not reuse
      // this one.
      this.scalex = (int)(Math.random()*this.width);
      this.scaley = (int)(Math.random()*this.height);
    }

  }

  /**
   * Splits the screen, either vertically from the left and right edges in
   * towards the center, vertically from the center out towards the left
   * and right edges, horizontally from the top and bottom in towards the
   * center, or horizontally from the center outwards towards the top and
   * bottom.
   */
  private void SplitTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // img1 fills the frame, and then unscaled strips of img2 are copied to the same position over
    // it.
    if (img1 != null) {
      this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // One vertical strip grows out of the middle; for width 400 and progress 0.5 it covers columns
    // 100..300.
    if (option.getName().equals(OPTION_VERTICAL_OUT)) {
      this.x1 = (int)((this.width/2)-((this.width/2)*progress));
      this.y1 = 0;
      this.x2 = (int)((this.width/2)+((this.width/2)*progress));
      this.y2 = this.height;
      this.PaintImage(g, img2, this.x1, this.y1, this.x2, this.y2, this.x1, this.y1, this.x2, this.y2, 1f);
    } else if (option.getName().equals(OPTION_VERTICAL_IN)) {
      // x1 holds the right edge here, and x2 is the width of each strip growing in from an edge.
      this.x1 = this.width;
      this.y1 = 0;
      this.x2 = (int)((this.width/2)*progress);
      this.y2 = this.height;
      this.PaintImage(g, img2, 0, this.y1, this.x2, this.y2, 0, this.y1, this.x2, this.y2, 1f);
      // The right-hand strip mirrors the left one; at progress 0.5 with width 400 the strips cover
      // 0..100 and 300..400.
      this.PaintImage(g, img2, this.x1-this.x2, this.y1, this.x1, this.y2, this.x1-this.x2, this.y1, this.x1, this.y2, 1f);
    } else if (option.getName().equals(OPTION_HORIZONTAL_OUT)) {
      // The horizontal counterpart of the vertical-out case: one band grows out from the vertical
      // middle.
      this.x1 = 0;
      this.y1 = (int)((this.height/2)-((this.height/2)*progress));
      this.x2 = this.width;
      this.y2 = (int)((this.height/2)+((this.height/2)*progress));
      this.PaintImage(g, img2, this.x1, this.y1, this.x2, this.y2, this.x1, this.y1, this.x2, this.y2, 1f);
    } else if (option.getName().equals(OPTION_HORIZONTAL_IN)) {
      // y1 holds the bottom edge here, and y2 is the height of each band growing in from the top
      // and from the bottom.
      this.x1 = 0;
      this.y1 = this.height;
      this.x2 = this.width;
      this.y2 = (int)((this.height/2)*progress);
      this.PaintImage(g, img2, this.x1, 0, this.x2, this.y2, this.x1, 0, this.x2, this.y2, 1f);
      // The bottom band runs from y1-y2 up to the bottom edge.
      this.PaintImage(g, img2, this.x1, y1-y2, this.x2, y1, this.x1, y1-y2, this.x2, y1, 1f);
    }

  }

  /**
   * Blinds transition - slats of one image open or close over the other.
   */
  private void BlindsTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, TransitionOption option, float progress) {

    // UP and LEFT swap the roles: img2 covers the frame and the slats of img1 shrink away; DOWN
    // and RIGHT cover the frame with img1 and grow slats of img2.
    BufferedImage fgimg = img1, bgimg = img2;
    if (option.getName().equals(OPTION_UP) || option.getName().equals(OPTION_LEFT)) {
      fgimg = img2;
      bgimg = img1;
    }
    if (fgimg != null) {
      this.PaintImage(g, fgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Adding 1 after the integer division makes rcs cells cover the full frame; for width 400 and
    // 9 cells, 400/9=44, so cells are 45 wide and reach 405.
    int cwidth = this.width/rcs+1, cheight = this.height/rcs+1;
    if (cwidth < 1) {
      cwidth = 1;
    }
    if (cheight < 1) {
      cheight = 1;
    }

    int tx = 0, ty = 0, tw = 0, th = 0;
    float amount = 0;
    for (int py = 0; py < rcs; py++) {
      for (int px = 0; px < rcs; px++) {

        // Every slat opens by the same amount, the whole progress.
        amount = progress;
        if (amount > 1) {
          amount = 1;
        }
        if (amount < 0) {
          amount = 0;
        }

        // DOWN uses full-width horizontal slats whose height grows from each slat's top.
        if (option.getName().equals(OPTION_DOWN)) {
          tx = 0;
          ty = py*cheight;
          tw = this.width;
          th = (int)(cheight*amount);
        } else if (option.getName().equals(OPTION_UP)) {
          tx = 0;
          ty = py*cheight;
          tw = this.width;
          th = (int)(cheight-(cheight*amount));
        } else if (option.getName().equals(OPTION_RIGHT)) {
          tx = px*cwidth;
          ty = 0;
          tw = (int)(cwidth*amount);
          th = this.height;
        } else if (option.getName().equals(OPTION_LEFT)) {
          tx = px*cwidth;
          ty = 0;
          tw = (int)(cwidth-(cwidth*amount));
          th = this.height;
        } else {
          // With an unknown option no slats are painted, leaving only fgimg visible.
          tw = 0;
          th = 0;
        }

        // Each slat copies bgimg to the same position at the same size, with corner coordinates.
        if (tw > 0 && th > 0) {
          this.PaintImage(g, bgimg, tx, ty, tx+tw, ty+th, tx, ty, tx+tw, ty+th, 1f);
        }

      }
    }

  }

  /**
   * Rotate transition - one image spins around the center while growing
   * or shrinking over the other image.
   */
  private void RotateTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // The foreground turns a full 360 degrees over the transition, with progress 0.5 giving 180
    // degrees.
    int newwidth = 0, newheight = 0;
    int angle = (int)(360f*progress);
    BufferedImage bgimg = img1, fgimg = img2;

    // OUT grows img2 from nothing over img1; IN below shrinks img1 over img2; any other option
    // leaves the size at 0, which becomes a 1x1 image.
    if (option.getName().equals(OPTION_OUT)) {
      newwidth = (int)(this.width*progress);
      newheight = (int)(this.height*progress);
    } else if (option.getName().equals(OPTION_IN)) {
      // For IN the shrinking image is the old one, drawn over the new one.
      bgimg = img2;
      fgimg = img1;
      newwidth = (int)(this.width*(1.0-progress));
      newheight = (int)(this.height*(1.0-progress));
    }

    // The background fills the frame before the rotated image goes on top.
    if (bgimg != null) {
      this.PaintImage(g, bgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Keeps the scratch image at least 1 pixel in each direction.
    if (newwidth <= 0) {
      newwidth = 1;
    }
    if (newheight <= 0) {
      newheight = 1;
    }

    // The opaque RGB scratch image holds the resized foreground image.
    this.tempimg = ImageUtilities.checkoutImage(newwidth, newheight, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = this.tempimg.createGraphics();
    this.setQuality(g2);
    g2.drawImage(fgimg, 0, 0, newwidth, newheight, 0, 0, this.width, this.height, null);
    g2.dispose();

    // PaintRotate centers the small image in the frame and turns it about the frame center; for a
    // 400x300 frame at progress 0.5 that is a 200x150 image at (100,75) turned 180 degrees.
    this.PaintRotate(g, this.tempimg, angle, this.width/2, this.height/2);

    // The scratch image is handed back in this call; tempimg still refers to it afterwards.
    ImageUtilities.checkinImage(this.tempimg);

  }

  /**
   * Rotates one image about a corner over the other image.
   */
  private void PivotTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // The names are inverted here: fgimg is painted flat first and bgimg is the image swung about
    // a corner on top of it.
    BufferedImage bgimg = img1, fgimg = img2;
    float angle = 0;

    int xPiv = 0;
    int yPiv = 0;

    // IN options swing img2 into place over img1, for example from 270 degrees at progress 0 to
    // 360 degrees, the rest position, at progress 1.
    if (option.getName().equals(OPTION_IN_TOP_LEFT)) {
      angle = 270f+(90f*progress);
      xPiv = 0;
      yPiv = 0;
      bgimg = img2;
      fgimg = img1;
    } else if (option.getName().equals(OPTION_IN_TOP_RIGHT)) {
      angle = 0f+(90f*(1f-progress));
      xPiv = this.width;
      yPiv = 0;
      bgimg = img2;
      fgimg = img1;
    } else if (option.getName().equals(OPTION_IN_BOTTOM_LEFT)) {
      angle = 270f+(90f*progress);
      xPiv = 0;
      yPiv = this.height;
      bgimg = img2;
      fgimg = img1;
    } else if (option.getName().equals(OPTION_IN_BOTTOM_RIGHT)) {
      angle = 0f+(90f*(1f-progress));
      xPiv = this.width;
      yPiv = this.height;
      bgimg = img2;
      fgimg = img1;
    } else if (option.getName().equals(OPTION_OUT_TOP_LEFT)) {
      // OUT options swing img1 away from rest over img2, from 0 degrees toward 90 degrees about
      // the chosen corner.
      angle = 0f+(90f*progress);
      xPiv = 0;
      yPiv = 0;
    } else if (option.getName().equals(OPTION_OUT_TOP_RIGHT)) {
      angle = 270f+(90f*(1f-progress));
      xPiv = this.width;
      yPiv = 0;
    } else if (option.getName().equals(OPTION_OUT_BOTTOM_LEFT)) {
      angle = 0f+(90f*progress);
      xPiv = 0;
      yPiv = this.height;
    } else if (option.getName().equals(OPTION_OUT_BOTTOM_RIGHT)) {
      angle = 270f+(90f*(1f-progress));
      xPiv = this.width;
      yPiv = this.height;
    }

    // An unmatched option leaves angle 0, so img2 is painted and then img1 is drawn unrotated over
    // it.
    if (fgimg != null) {
      this.PaintImage(g, fgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // A full-size image is drawn at offset 0 by PaintRotate, so only the corner pivot moves it.
    this.PaintRotate(g, bgimg, angle, xPiv, yPiv);

  }

  /**
   * Pixelate Transition - scales both images down, blends them by progress
   * and scales the result back up.
   */
  private void PixelateTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {

    // amount is turned into a pixel size that is coarsest at the midpoint and fine near both ends.
    float amount = progress;

    float opacity = progress;
    if (opacity > 1) {
      opacity = 1;
    }
    if (opacity < 0) {
      opacity = 0;
    }

    // Folding progress at 0.5 makes the amount rise and fall again, from 0 up to 0.5 and back
    // down.
    if (progress > 0.5) {
      amount = 1f-amount;
    }
    // The result lies between 0.85 and 0.975, so the reduced image is 2.5% to 15% of the frame
    // size; for width 400, progress 0.1 gives 50 pixels across and progress 0.5 gives 10.
    amount = 0.85f+(0.25f*amount);

    if (amount > 1) {
      amount = 1;
    }
    if (amount < 0) {
      amount = 0;
    }
    // The clamps above never let this go negative, and the check below keeps at least 1 pixel.
    int pwidth = (int)(this.width-(this.width*amount));
    int pheight = (int)(this.height-(this.height*amount));

    if (pwidth <= 0) {
      pwidth = 1;
    }
    if (pheight <= 0) {
      pheight = 1;
    }

    this.tempimg = ImageUtilities.checkoutImage(pwidth, pheight, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = this.tempimg.createGraphics();

    // Both images are shrunk into the small image, with img2 blended over img1 at an opacity equal
    // to the progress, so the cross-fade and the coarse pixels happen together.
    g2.drawImage(img1, 0, 0, pwidth, pheight, null);
    Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
    g2.setComposite(alphaComp);
    g2.drawImage(img2, 0, 0, pwidth, pheight, null);
    g2.dispose();

    // PaintImage stretches the pwidth by pheight source corners back over the whole frame.
    this.PaintImage(g, this.tempimg, 0, 0, this.width, this.height, 0, 0, pwidth, pheight, 1f);

    ImageUtilities.checkinImage(this.tempimg);

  }

  /**
   * Reveals one image through a growing or shrinking circle, box, star or
   * bat shape.
   */
  private void ShapeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, Transition transition, TransitionOption option, float progress) {

    // bgimg fills the frame and fgimg shows only inside the clipped shape.
    BufferedImage bgimg = img1, fgimg = img2;
    int tw = this.width, th = this.height;
    boolean dir = true;

    // The star and bat outlines need twice the frame size to cover it fully at the end; the box is
    // half-sized because its half-extent is doubled below.
    if (transition.getName().equals(BAT) || transition.getName().equals(STAR)) {
      tw = this.width*2;
      th = this.height*2;
    } else if (transition.getName().equals(BOX)) {
      tw = this.width/2;
      th = this.height/2;
    }

    // Get location of area
    if (option.getName().equals(OPTION_OUT)) {
      // REVEAL_OUT
      this.x1 = (int)(tw*progress);
      // x1 and y1 are half-extents and x2 and y2 full extents of a rectangle centered on the
      // frame; for a 400x300 circle at progress 0.25 this is 200x150 at (100,75).
      this.y1 = (int)(th*progress);
      this.x2 = this.x1*2;
      this.y2 = this.y1*2;
      dir = true;
    } else if (option.getName().equals(OPTION_IN)) {
      // REVEAL_IN
      this.x1 = (int)(tw*(1f-progress));
      // IN shrinks the shape over time and swaps the images, so img1 shows inside the shrinking
      // shape over img2.
      this.y1 = (int)(th*(1f-progress));
      this.x2 = this.x1*2;
      this.y2 = this.y1*2;
      dir = true;
      bgimg = img2;
      fgimg = img1;
    }

    // Offsets that center the rectangle; they turn negative when the shape is larger than the
    // frame, as with the star or bat late in the transition.
    int transx = (this.width/2)-this.x1, transy = (this.height/2)-this.y1;
    int transwidth = this.x2, transheight = this.y2;

    if (bgimg != null) {
      this.PaintImage(g, bgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Create intersecting shapes
    Shape fill = new Rectangle2D.Float(transx,transy,transwidth,transheight);
    // shapearea1 is the bounding rectangle; shapearea2 is replaced below by the actual outline.
    Area shapearea1 = new Area(fill), shapearea2 = new Area(fill);

    // Get the shape of the transition area
    if (transition.getName().equals(CIRCLE)) {
      // The outline is built inside the same rectangle, so intersecting the two keeps only the
      // outline.
      shapearea2 = this.areaBuilder(CIRCLE, transx, transy, transwidth, transheight);
    } else if (transition.getName().equals(BOX)) {
      shapearea2 = this.areaBuilder(BOX, transx, transy, transwidth, transheight);
    } else if (transition.getName().equals(STAR)) {
      shapearea2 = this.areaBuilder(STAR, transx, transy, transwidth, transheight);
    } else if (transition.getName().equals(BAT)) {
      shapearea2 = this.areaBuilder(BAT, transx, transy, transwidth, transheight);
    }

    // dir is set to true on both option branches above.
    if (dir) {
      shapearea1.intersect(shapearea2);
    } else {
      shapearea1.exclusiveOr(shapearea2);
    }

    // Add clipping shape
    this.setQuality(g);
    // The clip is set on the caller's graphics and is still in place after this method returns.
    g.setClip(shapearea1);
    // fgimg is drawn unscaled at the origin, and only the clipped part appears.
    g.drawImage(fgimg, 0, 0, null);

  }

  /**
   * Rotating cube transition.
   */
  private void CubeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // Only the open interval builds shaded faces; the else branch paints an endpoint image
    // directly.
    if (progress > 0 && progress < 1) {

      // Apply direction
      BufferedImage timg1, timg2;
      // LEFT and UP run the same geometry backwards, with progress reversed and the two images
      // swapped.
      if (option.getName().equals(OPTION_ROTATE_LEFT) || option.getName().equals(OPTION_ROTATE_UP)) { // Counter Clockwise
        progress = 1-progress;
        timg1 = img2;
        timg2 = img1;
      } else { // Clockwise
        timg1 = img1;
        timg2 = img2;
      }

      // Rotate along horizontal by default, rotate along vertical if up or down
      String direction;
      // UP and DOWN turn about a horizontal axis with faces stacked vertically; every other option
      // places the faces side by side.
      if (option.getName().equals(OPTION_ROTATE_DOWN) || option.getName().equals(OPTION_ROTATE_UP)) {
        direction = OPTION_VERTICAL;
      } else {
        direction = OPTION_HORIZONTAL;
      }

      // Create shaded versions of the two images
      int brightness = (int)(this.dim*(1f-progress));
      // The incoming face is darkest at its leading edge, by dim*(1-p) percent; at progress 0.25
      // with dim 100 it runs from -75% to 0, while the outgoing face below runs from 0 to -25%.
      timg2 = gradientBrightness(timg2, direction, -brightness, 0);
      brightness = (int)(this.dim*progress);
      timg1 = gradientBrightness(timg1, direction, 0, -brightness);

      // Half the progress, used to grow the shared edge from half the frame size to the full size.
      float relativeprogress = (float)(progress*0.5);

      // Handle vertical cube
      if (option.getName().equals(OPTION_ROTATE_DOWN) || option.getName().equals(OPTION_ROTATE_UP)) {
        // Vertical cube: the incoming face is dh1 tall with rows widening from dw1 at its top to
        // the full width at the shared edge y=dh1.
        int dw1 = (int)(this.width*(0.5f+relativeprogress));
        int dh1 = (int)(this.height*progress);
        int dw2 = (int)(this.width*(1f-relativeprogress));
        int dh2 = (int)(this.height*(1f-progress));

        // The incoming face is painted above the outgoing one, which starts at dh1.
        this.PaintTrapezoid(g, timg2, 0, 0, this.width, dw1, dh1, dh1);
        // The outgoing face's top row is the full width and its bottom row narrows to dw2, so both
        // faces meet at full width along y=dh1.
        this.PaintTrapezoid(g, timg1, 0, dh1, dw2, this.width, dh2, dh2);

        // Handle horizontal cube
      } else {
        // Horizontal cube: for a 400x300 frame at progress 0.5, the incoming face is 200 wide with
        // a left edge 225 tall and a right edge 300 tall.
        int dw1 = (int)(this.width*progress);
        int dh1 = (int)(this.height*(0.5f+relativeprogress));
        int dw2 = (int)(this.width*(1f-progress));
        int dh2 = (int)(this.height*(1f-relativeprogress));

        // In PaintTrapezoid's column mode the first column gets h2 and the last h1, so this face
        // is full height on its right edge at x=dw1.
        this.PaintTrapezoid(g, timg2, 0, 0, dw1, dw1, this.height, dh1);
        // The outgoing face starts at dw1 with its left edge full height and its right edge at
        // dh2, so the two faces share a full-height edge.
        this.PaintTrapezoid(g, timg1, dw1, 0, dw2, dw2, dh2, this.height);
      }

      // Returns the shaded copies made by gradientBrightness; the source images are left alone.
      ImageUtilities.checkinImage(timg2);
      ImageUtilities.checkinImage(timg1);

    } else {
      // Reached when the method is called with an endpoint value; paintTransition itself passes
      // only values strictly between 0 and 1.
      if (progress <= 0) {
        this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      } else if (progress >= 1) {
        this.PaintImage(g, img2, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      }
    }

  }

  /**
   * Flipping transition.
   */
  private void FlipTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int flipx, int flipy, int flipwidth, int flipheight, TransitionOption option, float progress) {

    // MosaicTransition can pass amounts of 0 or above 1, which take the endpoint branch below.
    if (progress > 0 && progress < 1) {

      // Apply direction
      BufferedImage timg1, timg2, timg;
      // LEFT, UP and their FLIP_ forms play forward with img1 first; the others reverse progress
      // and swap the images, playing the same motion backwards.
      if (option.getName().equals(OPTION_LEFT) || option.getName().equals(OPTION_UP) ||
              option.getName().equals(OPTION_FLIP_LEFT) || option.getName().equals(OPTION_FLIP_UP)) { // Counter Clockwise
        timg1 = img1;
        timg2 = img2;
      } else { // Clockwise
        progress = 1-progress;
        timg1 = img2;
        timg2 = img1;
      }

      // Flip along horizontal by default, flip along vertical if up or down
      String direction;
      int brightness;
      int dw1, dh1, dw2, dh2;
      // Vertical options squash the image toward a horizontal middle line; the others squash it
      // toward a vertical one.
      if (option.getName().equals(OPTION_DOWN) || option.getName().equals(OPTION_UP) ||
              option.getName().equals(OPTION_FLIP_DOWN) || option.getName().equals(OPTION_FLIP_UP)) {
        direction = OPTION_VERTICAL;
      } else {
        direction = OPTION_HORIZONTAL;
      }

      // Handle vertical flip
      if (option.getName().equals(OPTION_DOWN) || option.getName().equals(OPTION_UP) ||
              option.getName().equals(OPTION_FLIP_DOWN) || option.getName().equals(OPTION_FLIP_UP)) {
        // In the first half timg1 squashes to a line at progress 0.5, and in the second half timg2
        // opens back out; for a 400x300 area at progress 0.25 the band is 150 tall, with a top row
        // 300 wide and a bottom row 400 wide.
        if (progress <= 0.5f) {
          timg = timg1;
          dw1 = flipwidth;
          dw2 = (int)(flipwidth*(1f-(progress)));
          dh1 = (int)(flipheight*(1f-(progress*2f)));
          dh2 = dh1;
        } else {
          timg = timg2;
          dw1 = (int)(flipwidth*(progress));
          dw2 = flipwidth;
          dh1 = (int)(flipheight*((progress-0.5f)*2f));
          dh2 = dh1;
        }
        // The band is centered vertically in the area; x2 and y2 are set but not used for
        // painting.
        this.x1 = 0;
        this.x2 = flipwidth;
        this.y1 = (flipheight/2)-(dh1/2);
        this.y2 = (flipheight/2)+(dh1/2)+1;

        // Handle horizontal flip
      } else {
        // Horizontal flip: at progress 0.25 in a 400x300 area the image is 200 wide, with a left
        // column 225 tall and a right column 300 tall.
        if (progress <= 0.5f) { // from 0.0 to 1.0
          timg = timg1;
          dw1 = (int)(flipwidth*(1f-(progress*2f)));
          dw2 = dw1;
          dh1 = flipheight;
          dh2 = (int)(flipheight*(1f-(progress)));
        } else { // from 1.0 back to 0
          timg = timg2;
          dw1 = (int)(flipwidth*((progress-0.5f)*2f));
          dw2 = dw1;
          dh1 = (int)(flipheight*(progress));
          dh2 = flipheight;
        }
        // The squashed image is centered horizontally in the flip area.
        this.x1 = (flipwidth/2)-(dw1/2);
        this.x2 = (flipwidth/2)+(dw1/2)+1;
        this.y1 = 0;
        this.y2 = flipheight;
      }

      // Shading mirrors the turn: at progress 0.25 with dim 100, the face runs from -25% to +25%
      // brightness, and at 0.75 from +25% to -25%.
      if (progress <= 0.5f) { // from 0.0 to 1.0
        brightness = (int)(this.dim*(progress));
      } else { // from 1.0 back to 0
        brightness = -(int)(this.dim*(1f-progress));
      }
      // This makes a shaded copy that must be checked in; the copy also sets this.width and
      // this.height to timg's size.
      timg = gradientBrightness(timg, direction, -brightness, brightness);

      // flipx and flipy move the trapezoid to the tile's position when called from
      // MosaicTransition.
      this.PaintTrapezoid(g, timg, this.x1+flipx, this.y1+flipy, dw1, dw2, dh1, dh2);
      // Only the shaded copy is checked in; timg1 and timg2 belong to the caller.
      ImageUtilities.checkinImage(timg);

    } else {
      // Endpoint case, used by mosaic tiles that have not started (amount 0) or have finished
      // (amount 1 or more); it draws the whole tile at its position and size.
      if (progress <= 0) {
        this.PaintImage(g, img1, 0+flipx, 0+flipy, flipwidth, flipheight, 0, 0, 0, 0, 1f);
      } else if (progress >= 1) {
        this.PaintImage(g, img2, 0+flipx, 0+flipy, flipwidth, flipheight, 0, 0, 0, 0, 1f);
      }
    }

  }

  /**
   * Flips the tiles of a grid over the image, each tile starting at a
   * random point of the transition.
   */
  private void MosaicTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, TransitionOption option, float progress) {

    // The array is rebuilt whenever the grid size changes; on first use its length is 0, so the
    // square-root check differs from rcs.
    if (rcs != (int)Math.sqrt(this.MosaicFloats.length)) { // Redo the array
      this.MosaicFloats = this.mosaicArray(rcs);
    }

    // Tiles are one pixel wider than an even split so the grid reaches the frame edge, as in
    // BlindsTransition.
    int cwidth = this.width/rcs+1, cheight = this.height/rcs+1;

    int tx, ty;
    float amount;
    int cnum;

    // Two tile buffers are reused for every cell instead of allocating one per tile.
    BufferedImage img1Piece = ImageUtilities.checkoutImage(cwidth, cheight, BufferedImage.TYPE_INT_ARGB);
    BufferedImage img2Piece = ImageUtilities.checkoutImage(cwidth, cheight, BufferedImage.TYPE_INT_ARGB);

    for (int py = 0; py < rcs; py++) {
      for (int px = 0; px < rcs; px++) {
        cnum = px+(rcs*py);

        // A tile starts flipping at its own start time and then flips at double speed; with start
        // 0.2 and progress 0.45, amount is 0.5.
        if (this.MosaicFloats[cnum] <= progress) {
          // Start times lie below 0.5, so each tile's amount reaches 1 by progress start+0.5,
          // which is before the end.
          amount = (progress-this.MosaicFloats[cnum])*2f; // double speed after it is turned on
        } else {
          amount = 0;
        }

        tx = px*cwidth;
        ty = py*cheight;

        // Copy the tile of both images
        Graphics2D g2 = img1Piece.createGraphics();
        this.setQuality(g2);
        g2.drawImage(img1, 0, 0, cwidth, cheight, tx, ty, (tx+cwidth), (ty+cheight), null);
        g2 = img2Piece.createGraphics();
        this.setQuality(g2);
        g2.drawImage(img2, 0, 0, cwidth, cheight, tx, ty, (tx+cwidth), (ty+cheight), null);

        // FlipTransition paints the tile pair at the tile's own position and size over g.
        this.FlipTransition(g, img1Piece, img2Piece, tx, ty, cwidth, cheight, option, amount);
      }
    }

    // Clearing the start times makes the next mosaic draw a new random order.
    if (progress >= 1) {
      this.MosaicFloats = new float[0];
    }

    ImageUtilities.checkinImage(img1Piece);
    ImageUtilities.checkinImage(img2Piece);

  }

  /**
   * The Threshold Transition compares the brightness of each pixel of the
   * source image with a threshold that moves with the progress, and uses the
   * source or destination pixel depending on the result.
   */
  private void ThresholdTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // Create pixel data
    int index = 0;
    // Both images are read as packed ints, so their rasters have to store one int per pixel for
    // getDataElements to fill these arrays.
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] pixels2 = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    // img2 has already been resized to img1's size by paintTransition, so both arrays use the same
    // indexing.
    img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
    img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);

    // The threshold sweeps 0 to 255 over the transition, or 255 down to 0 for light-to-dark.
    float threshold = 255*progress;
    if (option.getName().equals(OPTION_LIGHT_TO_DARK)) {
      threshold = 255*(1f-progress);
    }

    // index walks savePixels in the same order as p.
    for (int p = 0; p < size; p++) {
      int pixel = pixels[p];
      int red = (pixel >> 16) & 0xFF;
      int green = (pixel >> 8) & 0xFF;
      int blue = (pixel >> 0) & 0xFF;
      // Brightness is the integer mean of the three channels, with alpha ignored; for (90,100,110)
      // it is 100.
      int avg = (red + green + blue)/3;

      // Reverse direction of use image if direction is light to dark
      if (option.getName().equals(OPTION_LIGHT_TO_DARK)) {
        // Light-to-dark keeps img1 where it is at or below a falling threshold, so bright areas
        // switch to img2 first; at progress 0.4 the threshold is 153 and a pixel of average 200
        // shows img2.
        if (avg <= threshold) {
          savePixels[index++] = pixels[p];
        } else {
          savePixels[index++] = pixels2[p];
        }
      } else {
        // Dark-to-light replaces dark areas first; at progress 0.4 the threshold is 102, so a
        // pixel of average 100 already shows img2.
        if (avg <= threshold) {
          savePixels[index++] = pixels2[p];
        } else {
          savePixels[index++] = pixels[p];
        }
      }

    }

    // The pixel array is wrapped as an image source and copied into a checked-out buffered image
    // for painting.
    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    // makeBufferedImage returns null when the image reports no width, and then nothing is painted
    // for this frame.
    if (img != null) {
      this.PaintImage(g, img, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      ImageUtilities.checkinImage(img);
    }

    // All three arrays go back to Closet after painting.
    Closet.putIntArray(pixels);
    Closet.putIntArray(pixels2);
    Closet.putIntArray(savePixels);

  }

  /**
   * Twirl transition - blends the images and swirls the result.
   */
  private void TwirlTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // The opacity of the blend equals the progress, clamped to 0..1.
    float opacity = progress;
    if (opacity > 1) {
      opacity = 1;
    }
    if (opacity < 0) {
      opacity = 0;
    }

    // Blend the new image over the old image
    BufferedImage blend = ImageUtilities.checkoutImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB, true);
    // The new image is laid over the old one at that opacity, giving a cross-fade before the swirl
    // is applied.
    Graphics2D g2 = blend.createGraphics();
    g2.drawImage(img1, 0, 0, null);
    Composite oldComp = g2.getComposite();
    Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
    g2.setComposite(alphaComp);

    this.setQuality(g2);
    g2.drawImage(img2, 0, 0, null);
    g2.setComposite(oldComp);
    g2.dispose();

    BufferedImage newimg = null;
    // Swirl strength rises to its peak at the midpoint and falls back: progress 0.3 and 0.7 both
    // twirl by 0.3.
    if (progress <= 0.5f) {
      newimg = this.TwirlBufferedImage(blend, option, progress);
    } else {
      newimg = this.TwirlBufferedImage(blend, option, 1f-progress);
    }
    // The blend has been read into pixels by then and can go back.
    ImageUtilities.checkinImage(blend);

    if (newimg != null) {
      this.PaintImage(g, newimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      ImageUtilities.checkinImage(newimg);
    }


  }
  

  /**
   * TwirlBufferedImage applies the effect for TwirlTransition.
   *
   * @param bi - the buffered image on which to apply the effect
   * @return the filtered image
   */
  private BufferedImage TwirlBufferedImage(BufferedImage bi, TransitionOption option, float progress) {

    // The peak angle is progress times 20 radians, so 10 radians at the midpoint.
    final int twirlamount = 20;
    float angle = progress*twirlamount;
    // Clockwise negates the angle.
    if (option.getName().equals(OPTION_CLOCKWISE)) {
      angle = -angle;
    }

    int index = 0;

    float[] out = new float[2];

    // Create pixel data
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    // bi is read as packed ints with the frame's width, so it has to be exactly width by height.
    bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);

    for (int py = 0; py < this.height; py++) {
      for (int px = 0; px < this.width; px++) {

        // Each output pixel looks up the source position that the twirl maps it from, an inverse
        // mapping that leaves no holes.
        out = this.TwirlTransform(angle, px, py);

        int nx = (int)out[0];
        int ny = (int)out[1];

        // Coordinates are truncated to whole pixels, with no interpolation.
        int newpixel = (this.width*ny)+nx;
        // Source positions outside the array fall back to the last pixel.
        if (newpixel >= 0 && newpixel < pixels.length) {
          savePixels[index++] = pixels[newpixel];
        } else {
          savePixels[index++] = pixels[pixels.length-1];
        }

      }
    }

    // The caller checks in the returned image.
    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);

    Closet.putIntArray(pixels);
    Closet.putIntArray(savePixels);

    return img;

  }

  /**
   * TwirlTransform does the transformation calculation for TwirlTransition.
   */
  private float[] TwirlTransform(float angle, int tx, int ty) {

    // A new pair is returned per pixel, holding the source x and y.
    float[] ret = new float[2];

    // Integer division makes the center a whole pixel even for odd sizes.
    float centreX = this.width/2;
    float centreY = this.height/2;
    // The twirl circle touches the longer side; for a 400x300 frame the center is (200,150) and
    // the radius 200.
    float radius = Math.max(centreX, centreY);
    float radius2 = radius * radius;

    float dx = tx-centreX;
    float dy = ty-centreY;
    float distance = dx*dx+dy*dy;

    // Squared distances avoid a square root for pixels outside the circle, which map to
    // themselves.
    if (distance > radius2) {
      ret[0] = tx;
      ret[1] = ty;
    } else {
      // The rotation fades from the full angle at the center to none at the rim; a pixel 100 from
      // the center of a radius-200 circle turns by half the angle.
      distance = (float)Math.sqrt(distance);
      float d = (float)Math.atan2(dy, dx);
      // The polar angle is shifted and converted back to Cartesian coordinates about the center.
      float a = d+angle*(radius-distance)/radius;
      ret[0] = centreX+distance*(float)Math.cos(a);
      ret[1] = centreY+distance*(float)Math.sin(a);
    }

    return ret;
    
  }

  /**
   * Radial Wipe Transition
   */
  private void RadialWipeTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // Create pixel data
    int index = 0;
    // Both images are read as packed ints into Closet arrays, as in ThresholdTransition.
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] pixels2 = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    // img2 already matches img1's size here.
    img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
    img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);
    int[] tPixels;

    final float PI = (float)Math.PI;

    // Get angle from image progress
    if (option.getName().equals(OPTION_CLOCKWISE)) {
      // Clockwise reverses progress, and the image choice below is swapped to match.
      progress = 1f-progress;
    }
    // The sweep limit runs from -pi/2 to 3pi/2 as progress goes from 0 to 1.
    float angle = (progress*(PI*2f))-(PI*0.5f);

    // Integer division puts the center on a whole pixel.
    float centerX = this.width/2, centerY = this.height/2;

    for (int py = 0; py < this.height; py++) {
      for (int px = 0; px < this.width; px++) {
        float dx = (float)px-centerX, dy = (float)py-centerY;

        // atan2 takes dx before dy, so the angle is measured from straight down; adding pi/2 gives
        // a phase from just above -pi/2 (straight up, left side) to 3pi/2 (straight up, right
        // side).
        float phase = (float)Math.atan2(dx, dy)+(PI*0.5f);

        // Counter-clockwise: pixels inside the swept sector show img2, so at progress 0.5
        // everything left of the center has switched; clockwise shows img1 inside a shrinking
        // sector, so img2 grows clockwise from the top.
        if (phase <= angle) {
          if (option.getName().equals(OPTION_CLOCKWISE)) {
            tPixels = pixels;
          } else {
            tPixels = pixels2;
          }
        } else {
          if (option.getName().equals(OPTION_CLOCKWISE)) {
            tPixels = pixels2;
          } else {
            tPixels = pixels;
          }
        }

        // Pixels are copied unmoved, so only the choice of image changes per pixel.
        savePixels[index++] = tPixels[(py*this.width)+px];

      }
    }

    // The result is painted through a checked-out image, as in the other raster effects.
    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    if (img != null) {
      this.PaintImage(g, img, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      ImageUtilities.checkinImage(img);
    }

    Closet.putIntArray(pixels);
    Closet.putIntArray(pixels2);
    Closet.putIntArray(savePixels);

  }

  /**
    *Water transition
    */
  private void WaterTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, float progress) {

    // Fade from old image to new image
    float opacity = progress;
    // The old and new images are cross-faded at an opacity equal to the progress before the ripple
    // is applied.
    if (opacity > 1) { opacity = 1; }
    if (opacity < 0) { opacity = 0; }
    // The checked-out blend is cleared or not depending on the trailing flag, whose meaning is
    // defined by ImageUtilities.
    BufferedImage blend = ImageUtilities.checkoutImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g2 = blend.createGraphics();
    g2.drawImage(img1, 0, 0, null);
    Composite oldComp = g2.getComposite();
    Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
    g2.setComposite(alphaComp);
    this.setQuality(g2);
    g2.drawImage(img2, 0, 0, null);
    g2.setComposite(oldComp);
    g2.dispose();

    // Ripple strength peaks at the midpoint: progress times 4, folded after 0.5, gives 1 at 0.25
    // and 0.75 and 2 at 0.5.
    final int wateramount = 4;
    float angle = progress*wateramount;
    // Folding keeps the ripple symmetric, so it dies out again at the end.
    if (progress > 0.5) {
      angle = wateramount-angle;
    }

    int index = 0;

    // Create pixel data
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    // The blend is read as packed ints and then handed back at once, since only the pixel copy is
    // used afterwards.
    blend.getRaster().getDataElements(0, 0, blend.getWidth(), blend.getHeight(), pixels);
    ImageUtilities.checkinImage(blend);

    // Integer division puts the ripple center on a whole pixel.
    float centerX = this.width/2, centerY = this.height/2;
    // For width 400 the wavelength is 16*(4-p), about 64 pixels at the start and 48 at the end;
    // width/25 is integer division.
    float wavelength = (this.width/25)*(wateramount-progress);
    // The displacement reaches 10 pixels per unit of strength, up to 20 pixels at the midpoint.
    float amplitude = 10f*angle;
    // The phase advances by up to 20 radians, making the rings move as progress rises.
    float phase = 20f*progress;

    for (int py = 0; py < this.height; py++) {
      for (int px = 0; px < this.width; px++) {

        float dx = px-centerX;
        float dy = py-centerY;

        float distance = (float)Math.sqrt((dx*dx)+(dy*dy));
        // The same sine offset is used for x and for y, so every pixel is shifted along the
        // diagonal by an amount that depends only on its distance from the center.
        float amount = amplitude*(float)Math.sin(((distance/wavelength)*(2f*(float)Math.PI))+phase);

        // centerX plus dx is just px, so tx is the pixel's own x plus the ripple offset.
        float tx = centerX + dx + amount;
        float ty = centerY + dy + amount;

        // Rounding by +0.5 picks the nearest pixel, and clamping keeps edge samples inside the
        // frame.
        int nx = (int)clamp((int)(tx+0.5f), 0, this.width-1);
        int ny = (int)clamp((int)(ty+0.5f), 0, this.height-1);

        savePixels[index++] = pixels[(ny*this.width)+nx];

      }
    }

    // The rippled pixels are rebuilt as an image and painted over the whole frame.
    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    if (img != null) {
      this.PaintImage(g, img, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      ImageUtilities.checkinImage(img);
    }

    Closet.putIntArray(pixels);
    Closet.putIntArray(savePixels);

  } 

  /**
   * WormHole Transition
   */
  private void WormHoleTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // Create pixel data
    int index = 0;
    // Both images are read into Closet arrays as packed ints.
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] pixels2 = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    img1.getRaster().getDataElements(0, 0, img1.getWidth(), img1.getHeight(), pixels);
    img2.getRaster().getDataElements(0, 0, img2.getWidth(), img2.getHeight(), pixels2);

    // Integer division puts the center on a whole pixel.
    float centerX = this.width/2, centerY = this.height/2;
    // The radius is half the diagonal, so the hole can reach every corner; for 400x300 it is 250.
    float radius = (float)Math.sqrt((centerX*centerX)+(centerY*centerY));

    // IN runs the hole backwards and swaps the image roles below.
    if (option.getName().equals(OPTION_IN)) {
      progress = 1f-progress;
    }

    for (int py = 0; py < this.height; py++) {
      for (int px = 0; px < this.width; px++) {

        float dx = px-centerX;
        float dy = py-centerY;

        // atan2 with dx first, paired with sin for x and cos for y below, rebuilds the same
        // direction from the center.
        float distance = (float)Math.sqrt((dx*dx)+(dy*dy));
        float angle = (float)Math.atan2(dx, dy);

        // Each pixel samples along its own ray, radius*progress closer to the center, which pushes
        // the old image outward.
        distance = distance-radius*progress;

        // The sample point is truncated to whole pixels.
        int nx = (int)(centerX+distance*(float)Math.sin(angle));
        int ny = (int)(centerY+distance*(float)Math.cos(angle));
        int np = (ny*this.width)+nx;

        // For OUT, pixels whose shifted distance is at or below 0 fall inside the hole and show
        // img2; at progress 0.4 with radius 250 the hole is 100 pixels wide in radius.
        if (np >= 0 && np < size && distance > 0 && distance < radius) {
          if (option.getName().equals(OPTION_IN)) {
            savePixels[index++] = pixels2[np];
          } else {
            savePixels[index++] = pixels[np];
          }
        } else {
          // For IN, the old image shows in the hole and the new image outside it, pulled along the
          // rays.
          if (option.getName().equals(OPTION_IN)) {
            savePixels[index++] = pixels[(py*this.width)+px];
          } else {
            savePixels[index++] = pixels2[(py*this.width)+px];
          }
        }

      }
    }

    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    if (img != null) {
      this.PaintImage(g, img, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
      // flush releases the image's cached resources before it is checked in.
      img.flush();
      ImageUtilities.checkinImage(img);
    }

    Closet.putIntArray(pixels);
    Closet.putIntArray(pixels2);
    Closet.putIntArray(savePixels);

  }

  /**
   * Drop Transition - the new image falls in with a bouncing effect.
   */
  private void DropTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // Compute the bounce positions once per transition
    if (this.bouncetrack.length == 0) {
      // The bounce positions are computed once for the current frame height and reused on later
      // frames until cleared.
      this.bouncetrack = this.DropArray(this.height);
    }

    if (img1 != null) {
      this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Progress picks an index along the precomputed track; with 200 entries, progress 0.5 gives
    // index 99.
    int loc = (int)((this.bouncetrack.length-1)*progress);

    if (loc < 0) {
      loc = 0;
    }
    if (loc > this.bouncetrack.length) {
      loc = this.bouncetrack.length-1;
    }

    // hloc is how far the new image's top still hangs above its resting place, counted in rows.
    int hloc = this.bouncetrack[loc];

    // Destination corners: img2 covers rows 0 to height-hloc.
    this.x1 = 0;
    this.y1 = 0;
    this.w1 = this.width;
    this.h1 = this.height-hloc;

    // Source corners: the bottom of img2 from row hloc, so the image appears to slide down with
    // its lower edge at height-hloc.
    this.x2 = 0;
    this.y2 = hloc;
    this.w2 = this.width;
    this.h2 = this.height;

    // With hloc equal to the height at the start, the destination is zero rows tall and nothing of
    // img2 shows.
    this.PaintImage(g, img2, this.x1, this.y1, this.w1, this.h1, this.x2, this.y2, this.w2, this.h2, 1f);

    // Clearing the track makes the next drop recompute it, for example after a size change.
    if (progress >= 1) {
      this.bouncetrack = new int[0];
    }

  }

  /**
   * Creates an array of the y points for a bouncing object, starting at
   * the given height and ending on the ground.
   */
  private int[] DropArray(int height) {

    // Positions are gathered in a list first because the number of steps depends on the height.
    ArrayList alist = new ArrayList();
    int position = height;
    float velocity = 0;
    float acceleration = -0.1f;
    // Each bounce keeps 60% of the impact speed.
    float bounceyness = 0.6f; // value between 0 and 1

    alist.add(new Integer(position));
    // Truncating -0.1 gives 0, so the fall starts from rest.
    velocity = (int)(velocity+acceleration);

    do {
      // Adding a float to an int position truncates, so from 300 the positions run 300, 300, 299,
      // 298 and speed up from there.
      position += velocity;
      velocity += acceleration;
      // Hitting the ground reflects the velocity upward at 60% and pins the position to 0.
      if (position <= 0) {

        // Invert the velocity
        velocity = -velocity*bounceyness;

        // Put position on the ground
        position = 0;

      }
      // A position of 1 is snapped to 0 so small bounces settle.
      if (position == 1) {
        position = 0;
      }
      // Every step is recorded, including the ground contacts.
      alist.add(new Integer(position));

    } while (position != 0 || (int)velocity != 0);

    // A final 0 ensures the track ends at rest with the image in place.
    alist.add(new Integer(0));

    int s = alist.size();
    int[] ret = new int[s];
    for (int i = 0; i < s; i++) {
      // Each boxed Integer is turned back into an int through its string form.
      ret[i] = Integer.parseInt(alist.get(i).toString());
    }

    return ret;

  }

  /**
    *Curtain transition - the old image parts from the center towards both sides, revealing the new image
    */
  private void CurtainTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // img2 is revealed behind img1's two halves.
    if (img2 != null) {
      this.PaintImage(g, img2, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // x3 is the width of each half; for width 400 and progress 0.25 it is 150.
    int x3 = (int)((this.width/2)*(1f-progress));
    // The left half of img1, columns 0..width/2, is squeezed into 0..x3.
    this.PaintImage(g, img1, 0, 0, x3, this.height, 0, 0, this.width/2, this.height, 1f);
    // The right half is squeezed into the strip from width-x3 to the right edge, so the halves
    // pull toward the sides.
    this.PaintImage(g, img1, this.width-x3, 0, this.width, this.height, this.width/2, 0, this.width, this.height, 1f);

  }

  /**
   * A transition that rolls one image up or out over the other, rolling
   * from either side.
   */
  private void RollTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // By default img1 is the sheet being rolled away over img2; the IN options swap this below.
    BufferedImage bgimg = img2, fgimg = img1;
    // The roll is at most a quarter of the frame wide.
    int rollwidth = this.width/4;
    int p;

    // Position of the roll, limited so the roll stays inside the image
    if (option.getName().equals(OPTION_LEFT_OUT) || option.getName().equals(OPTION_LEFT_IN)) {
      // LEFT options move the roll edge from the right side to the left; RIGHT options move it
      // from left to right.
      p = (int)(this.width*(1f-progress));
    } else {
      p = (int)(this.width*progress);
    }
    // Near the left edge the roll narrows to p; for width 400 and progress 0.05 with RIGHT_OUT,
    // p=20 gives a 20-pixel roll.
    if (p < rollwidth) {
      rollwidth = p;
    }
    // Near the right edge the roll narrows so that p+rollwidth stays within the frame.
    if (p+rollwidth >= this.width) {
      rollwidth = this.width-p;
    }

    // The roll is kept at least 1 pixel wide, since it is used as an image width below.
    if (rollwidth == 0) {
      rollwidth = 1;
    }

    // IN options unroll img2 over img1 instead of rolling img1 away.
    if (option.getName().equals(OPTION_RIGHT_IN) || option.getName().equals(OPTION_LEFT_IN)) {
      bgimg = img1;
      fgimg = img2;
    }

    // Paint background image
    if (bgimg != null) {
      // The background fills the frame first.
      this.PaintImage(g, bgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Paint the part of the foreground image that is not rolled
    if (option.getName().equals(OPTION_LEFT_OUT) || option.getName().equals(OPTION_RIGHT_IN)) {
      // LEFT_OUT and RIGHT_IN keep the flat part of the sheet left of the edge.
      this.PaintImage(g, fgimg, 0, 0, p, this.height, 0, 0, p, this.height, 1f);
    } else if (option.getName().equals(OPTION_LEFT_IN) || option.getName().equals(OPTION_RIGHT_OUT)) {
      // LEFT_IN and RIGHT_OUT keep the flat part right of the edge.
      this.PaintImage(g, fgimg, p, 0, this.width, this.height, p, 0, this.width, this.height, 1f);
    }

    // Get the strip of the image that forms the roll
    BufferedImage tempimg2 = ImageUtilities.checkoutImage(rollwidth, this.height, BufferedImage.TYPE_INT_ARGB);
    // The roll strip is copied from just beside the edge, on the side that is disappearing into
    // the roll.
    Graphics2D g2 = tempimg2.createGraphics();
    this.setQuality(g2);
    // These options take the strip from just left of p; the others take it from just right of p.
    if (option.getName().equals(OPTION_RIGHT_OUT) || option.getName().equals(OPTION_LEFT_IN)) {
      g2.drawImage(fgimg, 0, 0, rollwidth, this.height, p-rollwidth, 0, p, this.height, null);
    } else {
      g2.drawImage(fgimg, 0, 0, rollwidth, this.height, p, 0, p+rollwidth, this.height, null);
    }
    g2.dispose();

    // The two gradient passes apply opposite slopes; their brightness factors (2-2t) and 2t
    // multiply to 4t(1-t), dark at both edges and unchanged in the middle, so at a quarter across
    // a channel keeps 75%.
    String direction = OPTION_HORIZONTAL;
    BufferedImage last = tempimg2;
    // Each pass makes a new checked-out image, so the previous one is checked in after every step.
    tempimg2 = gradientBrightness(tempimg2, direction, 100, -100);
    ImageUtilities.checkinImage(last);
    last = tempimg2;
    tempimg2 = gradientBrightness(tempimg2, direction, -100, 100);
    ImageUtilities.checkinImage(last);
    last = tempimg2;
    // Mirroring makes the roll show the strip reversed; gradientBrightness and mirrorImage both
    // set this.width to the strip's width, so the lines below use p and rollwidth rather than
    // this.width.
    tempimg2 = mirrorImage(OPTION_HORIZONTAL, tempimg2);
    ImageUtilities.checkinImage(last);

    // Place the roll on the other side of the edge
    if (option.getName().equals(OPTION_LEFT_OUT) || option.getName().equals(OPTION_RIGHT_IN)) {
      // For LEFT_OUT and RIGHT_IN the roll sits left of the edge, from p-rollwidth to p; otherwise
      // it sits from p to p+rollwidth.
      p = p-rollwidth;
    }

    // The roll is drawn in position-and-size form, at its own size.
    this.PaintImage(g, tempimg2, p, 0, rollwidth, this.height, 0, 0, 0, 0, 1f);

    ImageUtilities.checkinImage(tempimg2);

  }

  /**
   * Checkerboard
   */
  private void CheckerBoardTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, int rcs, TransitionOption option, float progress) {

    // The role of each image matches BlindsTransition: UP and LEFT shrink img1 cells off img2,
    // DOWN and RIGHT grow img2 cells over img1.
    BufferedImage fgimg = img1, bgimg = img2;
    if (option.getName().equals(OPTION_UP) || option.getName().equals(OPTION_LEFT)) {
      fgimg = img2;
      bgimg = img1;
    }
    if (fgimg != null) {
      this.PaintImage(g, fgimg, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // Cells are one pixel wider than an even split so the grid covers the frame.
    int cwidth = this.width/rcs+1, cheight = this.height/rcs+1;

    int tw = 0, th = 0;
    float amount = 0;
    for (int py = 0; py < rcs; py++) {
      for (int px = 0; px < rcs; px++) {

        // With an odd rcs such as 9, the parity of the index equals that of px+py, so even and odd
        // cells form a checkerboard; with an even rcs they would form stripes.
        int piece = (py*rcs)+px;

        // tx and ty are the cell's top-left corner.
        int tx = px*cwidth, ty = py*cheight;
        // Alternate directions - the even ones start first, then the odd ones
        if (piece%2 == 0) {
          // Even cells fill during the first half and odd cells during the second; at progress 0.3
          // even cells are at 0.6 and odd cells at 0, and at 0.75 they are at 1 and 0.5.
          if (progress <= 0.5f) {
            amount = progress*2f;
          } else {
            amount = 1f;
          }
        } else {
          // Odd cells wait until the midpoint and then fill at double speed.
          if (progress >= 0.5f) {
            amount = (progress-0.5f)*2f;
          } else {
            amount = 0;
          }
        }

        if (amount > 1) {
          amount = 1;
        }

        // DOWN grows each cell from its top edge; UP shrinks bgimg cells upward.
        if (option.getName().equals(OPTION_DOWN)) {
          tw = cwidth;
          th = (int)(cheight*amount);
        } else if (option.getName().equals(OPTION_UP)) {
          tw = cwidth;
          th = (int)(cheight-(cheight*amount));
        } else if (option.getName().equals(OPTION_RIGHT)) {
          tw = (int)(cwidth*amount);
          th = cheight;
        } else if (option.getName().equals(OPTION_LEFT)) {
          tw = (int)(cwidth-(cwidth*amount));
          th = cheight;
        }

        // Empty or inverted cells are skipped; an unknown option keeps tw and th at 0, so only
        // fgimg shows.
        if (tw > 0 && th > 0) {
          this.PaintImage(g, bgimg, tx, ty, tx+tw, ty+th, tx, ty, tx+tw, ty+th, 1f);
        }

      }
    }


  }

  /**
   * Fire transition
   */
  private void FireTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, TransitionOption option, float progress) {

    // img1 fills the frame, and a band of img2 grows from the top or bottom with a fire edge along
    // it.
    if (img1 != null) {
      this.PaintImage(g, img1, 0, 0, this.width, this.height, 0, 0, 0, 0, 1f);
    }

    // UP reveals img2 from the bottom, from y1 to the bottom edge; at progress 0.1 in a 300-pixel
    // frame, y1 is 270.
    if (option.getName().equals(OPTION_UP)) {
      this.x1 = 0;
      this.y1 = (int)(this.height-(this.height*progress));
      this.x2 = this.width;
      this.y2 = this.height;
    } else if (option.getName().equals(OPTION_DOWN)) {
      // DOWN reveals img2 from the top, from row 0 to y2.
      this.x1 = 0;
      this.y1 = 0;
      this.x2 = this.width;
      this.y2 = (int)(this.height*progress);
    }

    // The revealed band is copied unscaled, in corner form; an unknown option reuses the previous
    // coordinates.
    this.PaintImage(g, img2, this.x1, this.y1, this.x2, this.y2, this.x1, this.y1, this.x2, this.y2, 1f);

    // Set up fire image size
    int fwidth = this.width;
    // The fire is a quarter of the frame height, at most.
    int fheight = this.height/4;

    if (option.getName().equals(OPTION_UP)) {
      // For UP the fire is capped by the revealed band plus one row and by the space above it; at
      // y1=270 in a 300-pixel frame that gives 31 rows.
      if (fheight > this.height-this.y1) {
        fheight = this.height-this.y1+1;
      }
      // The second cap keeps the fire from being taller than the space above the edge.
      if (fheight > this.y1) {
        fheight = this.y1;
      }
    } else if (option.getName().equals(OPTION_DOWN)) {
      // DOWN uses the same two caps relative to y2.
      if (fheight > this.height-this.y2) {
        fheight = this.height-this.y2+1;
      }
      if (fheight > this.y2) {
        fheight = this.y2;
      }
    }

    // At least one row is kept, since the row count sizes the pixel array and the image.
    if (fheight == 0) {
      fheight = 1;
    }

    // The pixel array is taken from Closet with a trailing flag whose meaning is defined there.
    int size = fwidth * fheight;
    int pixels[] = Closet.getIntArray(size, true);

    float boffset = fheight*0.1f;
    // The heat is seeded boffset rows above the bottom, a fixed 20 rows; when fheight is 20 or
    // less the heat loop below does not run.
    boffset = 20;

    // Heat the bottom and propagate the heat up the fire
    for (int i = 0; i < fheight-boffset; i++) {

      // Add random hot spots along the base
      for (int ran = 0; ran < (fwidth*0.03); ran++) {

        // Hot spots fall on random columns of row fheight-1-boffset; for fwidth 400 the inner loop
        // seeds 12 spots per pass (0.03*400).
        int np = (int)(((fheight-1-boffset)*fwidth)+(fwidth*this.randomFloat()));

        // Green is random and blue is 0, so spots range from red to yellow.
        int green = (int)(255f*this.randomFloat());
        // Despite its name, this variable holds a full opaque ARGB colour.
        int red = 0xff << 24 | 255 << 16 | green << 8 | 0;

        // Indexes past the end are pulled back to the last pixel.
        if (np >= pixels.length) {
          np = pixels.length-1;
        }

        pixels[np] = red;

      }

      // Each pass replaces a pixel with the mean of itself and the three pixels below, so heat
      // rises and cools as it spreads.
      for (int py = 0; py < fheight-1; py++) {
        for (int px = 1; px < fwidth-1; px++) {
          // Only rows down to the seeding row are updated; the rows under it are left for the
          // smoothing passes.
          if (py <= (fheight-2-boffset)) {
            // averagePixels also averages alpha, so the fire fades into transparency where little
            // heat arrives.
            int np = averagePixels(pixels[(py*fwidth+px)], pixels[((py+1)*fwidth+(px-1))], pixels[((py+1)*fwidth+px)], pixels[((py+1)*fwidth+(px+1))]);
            pixels[py*fwidth+px] = np;
          }
        }
      }

    }

    // Smooth the base of the fire
    for (int i = 0; i < boffset/2f; i++) {
      // Ten smoothing passes (boffset/2) average each low pixel with the one above and its left
      // and right neighbours.
      for (int py = 1; py < fheight-1; py++) {
        for (int px = 0; px < fwidth-1; px++) {
          // Only the bottom rows, from fheight-2-boffset downward, are smoothed.
          if (py >= (fheight-2-boffset)) {
            int np = averagePixels(pixels[((py-1)*fwidth+px)], pixels[(py*fwidth+(px-1))], pixels[(py*fwidth+px)], pixels[(py*fwidth+(px+1))]);
            pixels[py*fwidth+px] = np;
          }
        }
      }

    }

    // The fire image is as wide as the frame and fheight rows tall.
    BufferedImage fire = ImageUtilities.checkoutImage(fwidth, fheight, BufferedImage.TYPE_INT_ARGB);
    // The pixel array is written straight into the raster as packed ints.
    fire.getRaster().setDataElements(0, 0, fire.getWidth(), fire.getHeight(), pixels);

    BufferedImage img;

    // Paint the fire at the edge of the revealed area
    if (option.getName().equals(OPTION_UP)) {
      // The fire is placed so that its base reaches boffset+2 rows past the edge into the revealed
      // band.
      img = fire;
      // Position-and-size form: the fire is drawn at its own size.
      this.PaintImage(g, img, 0, this.y1-fheight+(int)(boffset)+2, fwidth, fheight, 0, 0, 0, 0, 1f);
      System.out.println("y1="+this.y1+" boffset="+boffset+" fwidth="+fwidth+" fheight="+fheight);
    } else if (option.getName().equals(OPTION_DOWN)) {
      img = fire;
      // For DOWN the fire sits at the lower edge of the top band, at y2.
      this.PaintImage(g, img, 0, this.y2-fheight+(int)(boffset)+2, fwidth, fheight, 0, 0, 0, 0, 1f);
      System.out.println("y2="+this.y2+" boffset="+boffset+" fwidth="+fwidth+" fheight="+fheight);
    }

    // The fire image and its pixel array are handed back after painting.
    ImageUtilities.checkinImage(fire);
    Closet.putIntArray(pixels);

  }

  ////////////////////////////////////////////////////////////////////////////
  // Helper functions
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the average of four pixels
   */
  private int averagePixels(int p1, int p2, int p3, int p4) {
    // Each channel is averaged separately with integer division; alpha values 255, 255, 0 and 0
    // give 127.
    int a = (((p1 >> 24) & 0xFF) + ((p2 >> 24) & 0xFF) + ((p3 >> 24) & 0xFF) + ((p4 >> 24) & 0xFF))/4;
    int r = (((p1 >> 16) & 0xFF) + ((p2 >> 16) & 0xFF) + ((p3 >> 16) & 0xFF) + ((p4 >> 16) & 0xFF))/4;
    int g = (((p1 >> 8) & 0xFF) + ((p2 >> 8) & 0xFF) + ((p3 >> 8) & 0xFF) + ((p4 >> 8) & 0xFF))/4;
    int b = (((p1 >> 0) & 0xFF) + ((p2 >> 0) & 0xFF) + ((p3 >> 0) & 0xFF) + ((p4 >> 0) & 0xFF))/4;
    // The channels are repacked in ARGB order; each is at most 255, so no channel spills into the
    // next.
    return a << 24 | r << 16 | g << 8 | b << 0;
  }

 /**
  * Builds the clipping area of a shape transition.
  */
 private Area areaBuilder(String shape, int transx, int transy, int transwidth, int transheight) {

   // The returned area lies inside the rectangle (transx, transy, transwidth, transheight).
   Shape fill;
   // For a shape name matching no branch, the plain rectangle is returned.
   Area retarea = new Area(fill = new Rectangle2D.Float(transx, transy, transwidth, transheight));

   // The circle is inset 6 pixels on each side of the rectangle.
   if (shape.equals(CIRCLE)) {
     // For a 200x150 rectangle this gives a 188x138 ellipse.
     Shape circle = new Ellipse2D.Float(transx+6, transy+6, transwidth-12, transheight-12);
     retarea = new Area(circle);
   } else if (shape.equals(BOX)) {
     // The box uses the whole frame, so after the intersection in ShapeTransition it is simply the
     // centered rectangle.
     Shape box = new Rectangle2D.Float(0,0, this.width,this.height);
     retarea = new Area(box);
   } else if (shape.equals(STAR)) {
     // The star outline is built once in a 1.66 by 1.44 unit frame, with its top point at (0.84,
     // 0).
     if (this.starPath == null) {
       this.starPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
       this.starPath.moveTo(0,0.54f);         
       this.starPath.lineTo(0.64f,0.54f);    
       this.starPath.lineTo(0.84f,0);     
       this.starPath.lineTo(1.04f,0.54f);
       this.starPath.lineTo(1.66f,0.54f);   
       this.starPath.lineTo(1.14f,0.89f);    
       this.starPath.lineTo(1.34f,1.44f);   
       this.starPath.lineTo(0.84f,1.1f);   
       this.starPath.lineTo(0.34f,1.44f);   
       this.starPath.lineTo(0.52f,0.89f);  
       this.starPath.closePath();
     }
     // Cloning keeps the cached unit outline untouched when the copy is transformed.
     this.star = (GeneralPath)this.starPath.clone();  
     // Both axes are divided by the frame's width, 1.66, so the star fills the rectangle's width
     // and 1.44/1.66 of its height.
     double sx = transwidth/1.66f;
     double sy = transheight/1.66f;
     AffineTransform at = new AffineTransform();
     at.scale(sx, sy);
     AffineTransform at2 = new AffineTransform();
     at2.translate(transx, transy);
     at2.concatenate(at);
     this.star.transform(at2);
     retarea = new Area(this.star);
   } else if (shape.equals(BAT)) {
     // The bat outline is built once, spanning about 7 units across.
     if (this.batPath == null) {
       this.batPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
       this.batPath.moveTo(0.0f,2.0f);
       this.batPath.lineTo(2,0.0f);
       this.batPath.curveTo(2.0f,1.0f, 2.0f,1.0f, 3.0f,1.0f);
       this.batPath.lineTo(3,0.0f);
       this.batPath.curveTo(3.5f,1.0f, 3.5f,1.0f, 4.0f,0.0f);
       this.batPath.lineTo(4.0f,1.0f);
       this.batPath.curveTo(5.0f,1.0f, 5.0f,1.0f, 5.0f,0.0f);
       this.batPath.lineTo(7.0f,2.0f);
       this.batPath.curveTo(6.5f,1.5f, 6.5f,1.5f, 6.0f,2.0f);
       this.batPath.curveTo(5.5f,1.5f, 5.5f,1.5f, 5.0f,2.0f);
       this.batPath.curveTo(4.5f,1.5f, 4.5f,1.5f, 4.0f,2.0f);
       this.batPath.curveTo(3.5f,3.0f, 3.5f,3.0f, 3.0f,2.0f);
       this.batPath.curveTo(2.5f,1.5f, 2.5f,1.5f, 2.0f,2.0f);
       this.batPath.curveTo(1.5f,1.5f, 1.5f,1.5f, 1.0f,2.0f);
       this.batPath.curveTo(0.5f,1.5f, 0.5f,1.5f, 0.0f,2.0f);
       this.batPath.closePath();
     }
     // Cloning keeps the cached outline in unit coordinates.
     this.bat = (GeneralPath)this.batPath.clone();  
     // The scale comes from the outline's integer pixel bounds, and the translation places its
     // top-left at transx, transy.
     double sx = transwidth/this.bat.getBounds().width;
     double sy = transheight/this.bat.getBounds().height;
     AffineTransform at = new AffineTransform();
     at.scale(sx, sy);
     AffineTransform at2 = new AffineTransform();
     at2.translate(transx, transy);
     at2.concatenate(at);
     this.bat.transform(at2);
     retarea = new Area(this.bat);
   }

   return retarea;

 }

 ////////////////////////////////////////////////////////////////////////////
 // Painter methods
 ////////////////////////////////////////////////////////////////////////////

 public static float clamp(float x, float a, float b) {
   // Returns a when x is below it and b when x is above it; clamp(450, 0, 399) gives 399.
   return x < a ? a : (x > b ? b : x);
 }

  /**
   * Paints an image with opacity
   */
  private void PaintImage(Graphics2D g2, BufferedImage bi, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, float opacity) {

    // Opacity is kept within 0..1, as AlphaComposite.getInstance requires.
    if (opacity > 1) {
      opacity = 1;
    }
    if (opacity < 0) {
      opacity = 0;
    }

    // The caller's composite is restored at the end; the rendering hints from setQuality stay on
    // g2.
    Composite oldComp = g2.getComposite();
    Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
    g2.setComposite(alphaComp);
    // Hints are set on the caller's graphics for every image drawn.
    this.setQuality(g2);

    // If sub area is defined
    if (w2 > 0 && h2 > 0) {
      // In this form the eight ints are destination corners and then source corners, not widths
      // and heights.
      try {
        // Failures from the corner draw are printed with the arguments instead of being thrown.
        g2.drawImage(bi, x1, y1, w1, h1, x2, y2, w2, h2, null);
      } catch (Exception e) {
        System.out.println("failed with "+x1+" "+y1+" "+w1+" "+w2+" "+x2+" "+y2+" "+w2+" "+h2+" "+bi.getWidth()+" "+bi.getHeight());
        e.printStackTrace();
      }

    } 
    // If it is a non zero rectangle
    else if (w1 > 0 && h1 > 0) {
      // Without a source area, x1, y1, w1 and h1 are a position and a size, and the whole image is
      // scaled into them.
      g2.drawImage(bi, x1, y1, w1, h1, null); // default to source area
    }

    // The original composite is restored so later drawing on g2 is not faded.
    g2.setComposite(oldComp);

  }

  /**
   * Performs simple Rotation of a Buffered Image.
   */
  private void PaintRotate(Graphics2D g2, BufferedImage bi, double angle, int xPiv, int yPiv) {

    // Angles are in degrees and clamped to 0..360.
    if (angle > 360) {
      angle = 360;
    }
    if (angle < 0) {
      angle = 0;
    }

    this.setQuality(g2);

    // The caller's transform is saved and put back after drawing, so only this image is rotated.
    AffineTransform origXform = g2.getTransform();
    AffineTransform newXform = (AffineTransform)(origXform.clone());
    // The rotation turns about the pivot in frame coordinates.
    newXform.rotate(Math.toRadians(angle), xPiv, yPiv);

    g2.setTransform(newXform);
    // The image is centered in the frame before the rotation applies; a full-size image lands at
    // 0,0.
    int x = (this.width-bi.getWidth())/2; // center the image
    int y = (this.height-bi.getHeight())/2;

    g2.drawImage(bi, x, y, null);

    // Restoring the transform keeps later painting on g unrotated.
    g2.setTransform(origXform);

  }

  /**
   * Paints an image stretched into a trapezoid at x, y. If w1 != w2 the
   * rows narrow from w1 to w2, otherwise if h1 != h2 the columns narrow
   * from h1 to h2.
   */
	private void PaintTrapezoid(Graphics2D g, BufferedImage img1, int x, int y, int w1, int w2, int h1, int h2) {

    // The scratch image is the larger width by the larger height; when both pairs are equal
    // neither branch below runs and nothing is drawn.
    int tw = Math.max(w1, w2);
    int th = Math.max(h1, h2);

    if (tw <= 0) {
      tw = 1;
    }
    if (th <= 0) {
      th = 1;
    }

    // img1 is scaled into the scratch image so each row or column can be copied out and stretched.
    BufferedImage tempimg2 = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = tempimg2.createGraphics();
    this.setQuality(g2);
    // The whole source image is scaled, whatever its size.
    g2.drawImage(img1, 0, 0, tw, th, 0, 0, img1.getWidth(), img1.getHeight(), null);
    g2.dispose();
    this.setQuality(g);

    // paint trapezoid with differing widths
    if (w1 != w2) {

      // In row mode the first row is w2 wide and the last close to w1; b is the change in width
      // per row.
      float b = (float)(w1-w2)/th; // change over height
      // Rows are centered on the middle of the larger width.
      int rm = tw/2;
      int dw = w2;

      for (int py = 0; py < th; py++) {

        // rw is half of this row's width; for w1=400, w2=300 and 150 rows, row 75 is 350 wide and
        // spans 25..375.
        int rw = (int)((dw+(py*b))/2f);

        int rw1 = rm-rw;
        int rw2 = rm+rw;

        // Both ends are kept at 1 or more.
        if (rw1 <= 0) {
          rw1 = 1;
        }
        if (rw2 <= 0) {
          rw2 = 1;
        }

        // Copy one line of the scaled image, centered
        if (tempimg2.getWidth() > 0) {
          // One scratch row, one pixel tall, is stretched to the row's span at offset x, y.
          g.drawImage(tempimg2, rw1+x, py+y, rw2+x, py+y+1, 0, py, tempimg2.getWidth(), py+1, null);
        }

      }

    } // paint trapezoid with differing heights
    else if (h1 != h2) {

      // In column mode the first column is h2 tall and the last close to h1.
      float b = (float)(h1-h2)/tw; // change over width
      int rm = th/2;
      int dh = h2;

      for (int px = 0; px < tw; px++) {

        // rh is half of this column's height, centered on the middle of the larger height.
        int rh = (int)((dh+(px*b))/2f);

        int rh1 = rm-rh;
        int rh2 = rm+rh;

        if (rh1 <= 0) {
          rh1 = 1;
        }
        if (rh2 <= 0) {
          rh2 = 1;
        }

        // Copy one column of the scaled image, centered
        if (tempimg2.getHeight() > 0) {
          // One scratch column, one pixel wide, is stretched to the column's span.
          g.drawImage(tempimg2, px+x, rh1+y, px+x+1, rh2+y, px, 0, px+1, tempimg2.getHeight(), null);
        }

      }

    }

    // The scratch image is handed back once every row or column has been drawn.
    ImageUtilities.checkinImage(tempimg2);

	}

  ////////////////////////////////////////////////////////////////////////////
  // Image Utility methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a mirrored BufferedImage
   */
  private BufferedImage mirrorImage(String dir, BufferedImage bi) {

    // index fills savePixels in output order.
    int index = 0;

    // Create pixel data
    this.width = bi.getWidth();
    // This overwrites the shared width and height with bi's size, so the caller's frame fields
    // hold the strip's size afterwards.
    this.height = bi.getHeight();
    int size = this.width * this.height;
    int[] pixels = Closet.getIntArray(size);
    int[] savePixels = Closet.getIntArray(size);
    bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);

    // Horizontal mirroring reverses each row; vertical mirroring, below, reverses the row order.
    if (dir.equals(OPTION_HORIZONTAL)) {
      for (int py = 0; py < this.height; py++) {
        for (int px = this.width-1; px >= 0; px--) {
          savePixels[index++] = pixels[(py*this.width)+px];
        }
      }
    } else if (dir.equals(OPTION_VERTICAL)) {
      // Rows are emitted bottom-first, with each row's pixels kept in order.
      for (int py = this.height-1; py >= 0; py--) {
        for (int px = 0; px < this.width; px++) {
          savePixels[index++] = pixels[(py*this.width)+px];
        }
      }
    }

    // Any other direction leaves savePixels as Closet handed it out, and that is what becomes the
    // image.
    Image image = createImage(new MemoryImageSource(this.width, this.height, savePixels, 0, this.width));
    BufferedImage img = makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);

    Closet.putIntArray(pixels);
    Closet.putIntArray(savePixels);

    return img;

	}

    /**
    * Make a BufferedImage from an Image.
    * 
    * @param image to convert
    * @return converted buffered image
    */
   private BufferedImage makeBufferedImage (Image image, int type)
   {
    // An image that reports no width is not converted, and null is returned.
    if (image.getWidth(null) <= 0 || image.getWidth(null) <= 0) {
      return null;
    }

    // The result is a checked-out image that the caller must check back in.
    BufferedImage buffered = ImageUtilities.checkoutImage(image.getWidth(null), image.getHeight(null), type);
    Graphics2D g2 = buffered.createGraphics();
    // Drawing the image copies its pixels into the buffered image of the requested type.
    g2.drawImage(image, null, null);

    return buffered;

   }

 /**
 * Creates a copy of the image with a brightness gradient running from
 * lval to rval percent along the given direction.
 */
 private BufferedImage gradientBrightness(BufferedImage bi, String direction, int lval, int rval) {

  // index fills savePixels in row order.
  int index = 0;

  // Create pixel data
  this.width = bi.getWidth();
  // Like mirrorImage, this overwrites the shared width and height with bi's size.
  this.height = bi.getHeight();
  int size = this.width * this.height;
  int[] pixels = Closet.getIntArray(size);
  int[] savePixels = Closet.getIntArray(size);
  bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
  int pixel, alpha, r, g, b, brightness = 0, rgb;

  for (int py = 0; py < this.height; py++) {
	for (int px = 0; px < this.width; px++) {

	  pixel = pixels[(py*this.width)+px];

	  // Any other direction string leaves brightness at 0, giving an unchanged copy.
	  if (direction.equals(OPTION_VERTICAL)) {
		// Brightness runs linearly from lval percent at the top to just short of rval at the
		// bottom.
		brightness = (int)(lval+((float)py/(float)this.height)*(float)(rval-lval));
	  } else if (direction.equals(OPTION_HORIZONTAL)) {
		// Horizontally, for lval -50, rval 0 and width 200, column 100 gets -25 percent.
		brightness = (int)(lval+((float)px/(float)this.width)*(float)(rval-lval));
	  }

	  alpha = (pixel >> 24) & 0xFF;
	  r = (pixel >> 16) & 0xFF;
	  g = (pixel >> 8) & 0xFF;
	  b = (pixel >> 0) & 0xFF;

	  // Each channel changes by brightness percent of itself, so a red of 200 at -25 percent
	  // becomes 150.
	  r = r+(brightness*r)/100;
	  g = g+(brightness*g)/100;
	  b = b+(brightness*b)/100;

	  // Results are clamped to 0..255 so one channel cannot overflow into the next.
	  r = Math.min(Math.max(0, r), 255);
	  g = Math.min(Math.max(0, g), 255);
	  b = Math.min(Math.max(0, b), 255);

	  // Alpha is carried over unchanged.
	  rgb = alpha << 24 | r << 16 | g << 8 | b << 0;
	  savePixels[index++] = rgb;
	}
  }

  // The shaded copy is a new checked-out image that the caller must check in; bi is left as it
  // was.
  BufferedImage img = ImageUtilities.checkoutImage(this.width, this.height,
   BufferedImage.TYPE_INT_ARGB, false);
  img.getRaster().setDataElements(0, 0, this.width, this.height, savePixels);
  
  Closet.putIntArray(pixels);
  Closet.putIntArray(savePixels);

  return img;

 }

 ////////////////////////////////////////////////////////////////////////////
 // Random number functions
 ////////////////////////////////////////////////////////////////////////////

 // Seeds of the multiply-with-carry generator
 static int randomSeedA = 1391973145, randomSeedB = 1848115530;

 /**
  * Both seeds are static, so all instances share one sequence, which starts from the same values
  * each time the class loads.
  */
 private int randomInt() {
   // The old seeds are read first, because the expression below overwrites the static fields.
   int v1 = DefaultTransitions.randomSeedA;
   int v2 = DefaultTransitions.randomSeedB;
   // Each generator's new state is its multiplier times the low 16 bits plus the high 16 bits as
   // carry, read with >>> so the sign does not spread; A's state shifted left 16 is XORed with B's
   // state.
   return ((DefaultTransitions.randomSeedA = 36969*(v1&65535)+(v1>>>16)) << 16) ^ (DefaultTransitions.randomSeedB = 30963*(v2&65535)+(v2>>>16));
 }

 /**
  * Not used by the transitions shown here.
  */
 private long randomLong() {
   // The second int is sign-extended before it is added, so a negative low half borrows from the
   // high half.
   return (((long)randomInt()) << 32) + randomInt();
 }

 /**
  * The low 24 bits are scaled by 2^-24, giving values from 0 up to, but not including, 1.
  */
 private float randomFloat() {
   return (1.0f/(1 << 24))* (randomInt() & ((1 << 24) - 1));
 }

 /**
  * The low 52 bits are scaled by 2^-52, giving a value in [0, 1).
  */
 private double randomDouble() {
   return (1.0/(1L << 52))* (randomLong() & ((1L << 52) - 1));
 }

 // Mosaic Functions
 private float[] mosaicArray(int num) {
  // The grid size is squared, so a 7 by 7 mosaic gets 49 start times.
  num = num*num;
  float[] ret = new float[num];
  for (int i = 0; i < num; i++) {
    // Start times lie in [0, 0.5), so each tile has at least half the transition left to finish
    // its double-speed flip.
    ret[i] = this.randomFloat()/2f;
  }
  return ret;
 }

 /**
  * Sets the same three hints on whatever graphics it is given; they remain set on that context
  * afterwards.
  */
 private void setQuality(Graphics2D g) {

  // The public highQuality field chooses between quality and speed rendering.
  if (this.highQuality) {

   g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

   g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

   g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

  } else {

   g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

   g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

   g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);

  }

 }

}
