/*
 * Pan and zoom transition effects for a VisualCanvas. getPanAndZoomBounds picks a start and an end
 * rectangle for an effect name and option; createTransform blends them by progress into one
 * rectangle and builds an AffineTransform from it and the canvas bounds. paintPanAndZoom applies
 * that transform to a copy of the Graphics2D and paints the canvas at a tick derived from
 * progress, while getAnimation2D turns the same two rectangles into fractions of the canvas size
 * for a PanAndZoomAnimation2D. The static highQuality flag, read by setQuality, is shared by every
 * caller.
 */
package com.t4l.text.effects;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.unary.PanAndZoomAnimation2D;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

public class BasicCanvasEffects implements CanvasAnimationRenderer, SwingConstants  {
  /**
   * Static, so changing it alters the hints setQuality applies for all callers at once.
   */
  public static boolean highQuality = true;
  /**
   * Fractions of the canvas size: the centred middle half, e.g. (200,150,400,300) on an 800x600
   * canvas.
   */
  public static final Rectangle2D.Double DEFAULT_ZOOM_RECTANGLE = new Rectangle2D.Double(.25, .25, .50, .50);

  /** effect names */
  public static String  PAN = "CanvasEffects.Pan";
  public static String ZOOM = "CanvasEffects.Zoom";
  public static String PAN_AND_ZOOM = "CanvasEffects.PanAndZoom";

  /**
   * Lists only PAN and ZOOM, though getOptions and paintAnimation also accept PAN_AND_ZOOM.
   */
  String[] names = new String[] { PAN, ZOOM };

  /** Pan directions */
  public static String UP = "CanvasEffects.Up";
  public static String DOWN = "CanvasEffects.Down";
  public static String LEFT = "CanvasEffects.Left";
  public static String RIGHT = "CanvasEffects.Right";

  String[] directions = new String[] { UP, DOWN, LEFT, RIGHT };

  /** Zoom directions */
  public static String IN  = "CanvasEffects.In";
  public static String OUT = "CanvasEffects.Out";

  String[] zoomOptions = new String[] { IN, OUT };

  /** PanAndZoom Directions */
  public static String UP_AND_IN    = "CanvasEffects.UpAndIn";
  public static String UP_AND_OUT   = "CanvasEffects.UpAndOut";
  public static String DOWN_AND_IN  = "CanvasEffects.DownAndIn";
  public static String DOWN_AND_OUT = "CanvasEffects.DownAndOut";
  public static String LEFT_AND_IN  = "CanvasEffects.LeftAndIn";
  public static String LEFT_AND_OUT = "CanvasEffects.LeftAndOut";
  public static String RIGHT_AND_IN  = "CanvasEffects.RightAndIn";
  public static String RIGHT_AND_OUT = "CanvasEffects.RightAndOut";

  String[] panAndZoomOptions = new String[] {
    UP_AND_IN, UP_AND_OUT,
    DOWN_AND_IN, DOWN_AND_OUT,
    LEFT_AND_IN, LEFT_AND_OUT,
    RIGHT_AND_IN, RIGHT_AND_OUT
  };

  /** @return a list of transition names */
  public String[] getNames() {
    // Returns this instance's own array rather than a copy.
    return names;
  }

  /** @return a list of transition options (up, down, etc), or an empty list for an unknown name */
  public String[] getOptions( String name ) {
    // The returned arrays are the instance's own, so option lists are shared with callers.
    if ( name.equals( ZOOM ) )
      return zoomOptions;
    else if ( name.equals( PAN ) )
      return directions;
    else if ( name.equals( PAN_AND_ZOOM ) )
      return panAndZoomOptions;
    else return new String[ 0 ];
  }

  /**
   * @return  <b>true</b> if this component can render the given animatedCanvas
   * @param  animatedCanvas  the animated animatedCanvas object
   */
  public boolean canRender(com.t4l.visual.VisualCanvas animatedCanvas ) {
     return true;
  }

  public void paintAnimation(Graphics2D g, com.t4l.visual.VisualCanvas animatedCanvas,
      String name, String options, Object data, float progress) {
    // Any name other than the three effects is painted plainly at DEFAULT_TICK with no transform.
    if ( !ZOOM.equals( name ) && !PAN.equals( name ) && !PAN_AND_ZOOM.equals( name ) ) {
      animatedCanvas.paint( VisualComponent.DEFAULT_TICK, g, true, true );
    } else {
      paintPanAndZoom( g, animatedCanvas, name, options, data, progress );
    }
  }

  /**
   * Returns {start, end}; for ZOOM, data given as a Rectangle2D is read as fractions of the
   * bounds, otherwise the default rectangle is used.
   */
  protected Rectangle2D[] getPanAndZoomBounds( String name, String options, Rectangle2D originalBounds, Object data ) {

    double width = originalBounds.getWidth();
    double height = originalBounds.getHeight();

    if ( ZOOM.equals( name ) ) {
      Rectangle2D abstractRect;
      if ( data instanceof Rectangle2D ) {
        abstractRect = (Rectangle2D) data;
      } else {
        abstractRect = (Rectangle2D)DEFAULT_ZOOM_RECTANGLE.clone();
      }
      Rectangle2D zoomedBounds = new Rectangle2D.Double(
        width*abstractRect.getX(), height*abstractRect.getY(),
        width*abstractRect.getWidth(), height*abstractRect.getHeight()
      );

      // IN goes from the whole canvas to the smaller rectangle, OUT the reverse.
      if ( IN.equals( options ) ) {
        return new Rectangle2D[] { originalBounds, zoomedBounds };
      } else if ( OUT.equals( options ) ) {
        return new Rectangle2D[] { zoomedBounds, originalBounds };
      }

    } else if ( PAN.equals( name ) )  {
      // Both pan rectangles are two thirds of the canvas, vertically centred: on 900x600, left is
      // (0,100,600,400) and right is (300,100,600,400).
      if ( LEFT.equals( options ) || RIGHT.equals( options ) ) {
        Rectangle2D leftBounds = new Rectangle2D.Double(
          0, height/6, width*2/3, height*2/3
        );
        Rectangle2D rightBounds = new Rectangle2D.Double(
          width/3, height/6, width*2/3, height*2/3
        );
        // LEFT starts on the right rectangle and ends on the left one; RIGHT runs the other way.
        if ( LEFT.equals( options ) ) {
          return new Rectangle2D[] { rightBounds, leftBounds };
        } else {
          return new Rectangle2D[] { leftBounds, rightBounds };
        }
      } else if ( UP.equals( options ) || DOWN.equals( options ) ) {
        Rectangle2D upBounds = new Rectangle2D.Double(
          width/6, 0, width*2/3, height*2/3
        );
        Rectangle2D downBounds = new Rectangle2D.Double(
          width/6, height/3, width*2/3, height*2/3
        );
        if ( UP.equals( options ) ) {
          return new Rectangle2D[] { downBounds, upBounds };
        } else {
          return new Rectangle2D[] { upBounds, downBounds };
        }
      }
    }
    // Any name other than ZOOM or PAN, including PAN_AND_ZOOM, and any option not matched above
    // reach this line, giving equal start and end bounds.
    return new Rectangle2D[] { originalBounds, originalBounds };
  }

  public AffineTransform createTransform( com.t4l.visual.VisualCanvas canvas, com.t4l.visual.effects.ManagedCanvasAnimation animation, float progress ) {
    // Reads name, option and data from the animation and defers to the private overload.
    return createTransform( canvas, animation.getName(), animation.getOption(), animation.getData(), progress );
  }

  private AffineTransform createTransform( com.t4l.visual.VisualCanvas canvas, String effectName, String effectOptions, Object data, float progress) {
    // Each coordinate is interpolated linearly: ZOOM IN on 800x600 at progress 0.5 runs from
    // (0,0,800,600) to (200,150,400,300) and gives (100,75,600,450).
    Rectangle2D originalBounds = canvas.getBounds();

    Rectangle2D[] bounds = getPanAndZoomBounds(effectName, effectOptions, originalBounds, data);
    Rectangle2D startBounds = bounds[0];
    Rectangle2D endBounds = bounds[1];

    double xdiff = endBounds.getX() - startBounds.getX();
    double ydiff = endBounds.getY() - startBounds.getY();
    double wdiff = endBounds.getWidth() - startBounds.getWidth();
    double hdiff = endBounds.getHeight() - startBounds.getHeight();

    Rectangle2D targetBounds =
      new Rectangle2D.Double(
        startBounds.getX() + (xdiff*progress),
        startBounds.getY() + (ydiff*progress),
        startBounds.getWidth() + (wdiff*progress),
        startBounds.getHeight() + (hdiff*progress)
      );

    //We want to transform from original bounds to target bounds
    AffineTransform moveToTarget =
      AffineTransformUtils.createTransform(targetBounds, originalBounds);

    // The result of AffineTransformUtils.createTransform, given the interpolated rectangle first
    // and the canvas bounds second, is returned as is.
    return moveToTarget;
  }

  protected void paintPanAndZoom(Graphics2D g, com.t4l.visual.VisualCanvas animatedCanvas,
      String name, String options, Object data, float progress) {

    AffineTransform moveToTarget = createTransform( animatedCanvas, name, options, data, progress );

    // need to clone it in order to prevent successive contamination
    Graphics2D g2 = (Graphics2D) g.create();
    // The transform is applied only to the copy made by g.create(), so the caller's Graphics2D
    // keeps its original transform.
    g2.transform( moveToTarget );

    // Progress is scaled to the canvas tick range and truncated to an int, so progress 0.5 gives
    // half of MAX_TICK, rounded down.
    int tick = (int)( progress * com.t4l.visual.VisualComponent.MAX_TICK );
    animatedCanvas.paint( tick, g2, true, true, false );
  }


  /**
   * Sets antialiasing, rendering and dithering hints together, all for quality or all for speed,
   * according to highQuality.
   */
  public static void setQuality( Graphics2D g ) {
    if ( highQuality ) {
      g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    } else {
      g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      g.setRenderingHint( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
    }
  }

	/** @return <b>true</b> if the the given effect operates on flash content */
	public boolean canRenderFlash( String type ) {
		// Returns true whatever type is passed.
		return true;
	}

	/** @return an Animation2D representation of the transition */
	public Animation2D getAnimation2D( com.t4l.visual.VisualCanvas animatedCanvas,
			Animation2D members, String effectName,
			String effectDirection, Object data) {
		// Bounds are computed against a rectangle at the origin of the canvas's width and height,
		// not against the canvas's own position.
		double originalWidth = animatedCanvas.getWidth();
		double originalHeight = animatedCanvas.getHeight();

		// Dividing by the canvas size makes each rectangle a fraction: ZOOM IN on 800x600 yields
		// (0,0,1,1) to (0.25,0.25,0.5,0.5).
		Rectangle2D[] bounds = getPanAndZoomBounds(effectName, effectDirection,
				new Rectangle2D.Double(0, 0, originalWidth, originalHeight), data);

    // bounds are passed relative to the canvas size instead of as absolute values

		return new PanAndZoomAnimation2D(members,
				new Rectangle2D.Double(bounds[0].getX() / originalWidth, bounds[0].getY()
						/ originalHeight, bounds[0].getWidth() / originalWidth, bounds[0]
						.getHeight()
						/ originalHeight), new Rectangle2D.Double(bounds[1].getX()
						/ originalWidth, bounds[1].getY() / originalHeight, bounds[1]
						.getWidth()
						/ originalWidth, bounds[1].getHeight() / originalHeight));
	}
}
