/*
 * Draws a brush image or brush outline as an on-canvas cursor that follows the mouse over a
 * VisualCanvasPanel. The constructor stores the control as a client property and installs
 * listeners: mouse enters, moves and drags feed setLoc, and a change of the panel's mode property
 * calls repaintCursor. The image, shape and plain-cursor setters are mutually exclusive, each
 * clearing the other two. The location and cursor setters repaint the old brush area before the
 * change, and all but setCursor repaint the new area after it. paint then draws the image or shape
 * centred on loc and scaled by the canvas transform, but only while active and outside eyedropper
 * mode.
 */
package com.t4l.ib.painttools.controls;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.DocumentEditor;
import com.t4l.ib.painttools.Painter;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.MouseInputAdapter;

public class BrushShapePaintControl
extends VisualComponentControls
{
  /**
   * Key under which the constructor stores this control as a client property of the canvas panel,
   * so other code holding the panel can look it up.
   */
  public static final String BRUSH_SHAPE_CLIENT_KEY = "brushShapePaintControl";
  
  /**
   * Starts true, so the brush is drawn as soon as a location and an image or shape exist; changed
   * through setActive.
   */
  boolean active = true;
  BufferedImage image;
  Cursor cursor;
  /**
   * The shape is in abstract (canvas) coordinates, since its bounds go through transformToScreen
   * before use.
   */
  Shape shape;
  /**
   * Last mouse position in the content panel's screen coordinates; null until the first mouse
   * event, and while null nothing is painted or repainted.
   */
  Point2D loc;
  /**
   * On Mac the outline is drawn with the thicker stroke2 in black, then stroke1 in white on top.
   */
  BasicStroke stroke1 = new BasicStroke(1);
  BasicStroke stroke2 = new BasicStroke(1.5f);
  
  /* Constructors */

  public BrushShapePaintControl(VisualCanvasPanel vcp, DocumentEditor docEditor) {
    super(vcp, docEditor);
    vcp.putClientProperty(BRUSH_SHAPE_CLIENT_KEY, this);
    // paint hides the brush in eyedropper mode, so any mode change repaints the brush area to show
    // or erase it.
    vcp.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          if ("mode".equals( e.getPropertyName() )) {
            repaintCursor();
          }
        }
      });
    // mouseExited is not overridden, so loc keeps the last point after the pointer leaves the
    // content panel.
    MouseInputAdapter mouseLocationListener = new MouseInputAdapter() {
        public void mouseDragged(MouseEvent e) {
          setLoc( e.getPoint() );
        }
        public void mouseEntered(MouseEvent e) {
          setLoc( e.getPoint() );
        }
        public void mouseMoved(MouseEvent e) {
          setLoc( e.getPoint() );
        }
      };
    vcp.getContentPanel().addMouseListener( mouseLocationListener );
    vcp.getContentPanel().addMouseMotionListener( mouseLocationListener );
  }
  
  /* Public Methods */
  
  public Cursor getCursor(MouseEvent e, Point2D p) {
    // Null whenever an image or shape brush is set, because those setters clear cursor and hide
    // the system cursor instead.
    return cursor;
  }
  
  public boolean contains(VisualComponent c, Point2D p) {
    return false;
  }

  public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
                              AffineTransform screenTransform,
                              AffineTransform abstractTransform )
  {
    return false;
  }
  
  public boolean paint(Graphics2D g, VisualComponent c,
                       AffineTransform screenTransform,
                       AffineTransform abstractTransform)
  {
    // Only paint while active and not in eyedropper mode
    boolean paint = isActive()
      && vcp.getMode() != VisualCanvasPanel.EYEDROPPER_MODE;
    // Draws only in the pass with no component (c == null), and only once there is a location and
    // an image or shape to show.
    if (c == null && this.loc != null
        && (this.image != null || this.shape != null)
        && paint ) {
      if (this.image != null) {
        g.setTransform( screenTransform );
        
        // Normalized image size cursor
        Rectangle2D r = new Rectangle2D.Double
          ( 0.0, 0.0, this.image.getWidth(), this.image.getHeight() );
        // Scales the image's pixel size by the canvas zoom; e.g. a 20x10 image at zoom 2 becomes
        // 40x20 and is drawn with its top-left at loc minus (20, 10), centred on the pointer.
        Rectangle2D nr = vcp.transformToScreen(r);
        int nx = (int)this.loc.getX();
        int ny = (int)this.loc.getY();
        int chw = (int)(nr.getWidth() * 0.5);
        int chh = (int)(nr.getHeight() * 0.5);
        g.drawImage( this.image, nx - chw, ny - chh,
                     (int)nr.getWidth(), (int)nr.getHeight(), null );
      } else if (this.shape != null) {

        // center the brush
        Point2D np = vcp.transformToAbstract( this.loc );
        Rectangle2D nr = this.shape.getBounds2D();
        // Abstract-space offset that centres the shape's bounds on the pointer; e.g. pointer at
        // abstract (50, 40) and bounds 10x6 give dx = 45, dy = 37.
        double dx = np.getX() - nr.getWidth() * 0.5;
        double dy = np.getY() - nr.getHeight() * 0.5;
        Shape newShape = vcp.transformToScreen( this.shape );
        
        g.setTransform( screenTransform );
        double[] d = new double[6];
        abstractTransform.getMatrix( d );
        // getMatrix fills m00, m10, m01, m11 first, so this applies only the scale and shear of
        // abstractTransform to the offset; with a pure scale of 2, (45, 37) becomes a screen
        // translation of (90, 74).
        g.translate(dx * d[0] + dy * d[2], dx * d[1] + dy * d[3]);
        // On Mac, a black outline gets a thinner white line on top, unless the transformed bounds
        // are 3 pixels wide or less, in which case only black is drawn; elsewhere the outline is
        // drawn in XOR mode against black, and paint mode is restored afterwards.
        if ( OSTricks.usingMac ) {
          AffineTransform at = g.getTransform();
          Rectangle2D nb = AffineTransformUtils.transform( at, shape.getBounds2D() );
          g.setColor(Color.black);
          g.setStroke( stroke2 );
          g.draw( newShape );
          if ( nb.getWidth() > 3 ) {
            g.setColor(Color.white);
            g.setStroke( stroke1 );
            g.draw( newShape );
          }
        } else {
          g.setColor( Color.white );
          g.setXORMode( Color.black );
          g.draw( newShape );
          g.setPaintMode();
        }
      }
      // Puts g back in abstract coordinates, because both branches replaced its transform with
      // screenTransform.
      g.setTransform( abstractTransform );
      return true;
    }
    return false;
  }
  
  /**
   * Requests a repaint of a screen rectangle that has the brush's scaled size and is centred on
   * loc. Does nothing when loc is null, when inactive, or when neither an image nor a shape is
   * set.
   */
  protected void repaintCursor() {
    if (loc != null && isActive()) {
      if ( this.image != null ) {
        Rectangle2D nr = new Rectangle2D.Double
          ( 0, 0, this.image.getWidth(), this.image.getHeight() );
        nr = vcp.transformToScreen( nr );
        Shape imageBounds = new Rectangle2D.Double
         ( this.loc.getX() - nr.getWidth()/2.0,
           this.loc.getY() - nr.getHeight()/2.0, nr.getWidth(), nr.getHeight() );
        vcp.repaint( imageBounds, 5, true );
      } else if (this.shape != null) {
        Rectangle2D nr = this.shape.getBounds2D();
        nr = vcp.transformToScreen( nr );
        Shape shapeBounds = new Rectangle2D.Double
         ( this.loc.getX() - nr.getWidth()/2.0,
           this.loc.getY() - nr.getHeight()/2.0, nr.getWidth(), nr.getHeight() );
        vcp.repaint( shapeBounds, 5, true );
      }
    }
  }
  
  public void eventWasConsumed(AWTEvent e) {
  }
  
  /* Getters and Setters */
  
  public boolean isActive() {
    return active;
  }
  public void setActive(boolean active) {
    // Returns early when nothing changes, so no repaint is requested.
    if (this.active == active) return;
    this.active = active;
    repaintCursor();
  }
  
  public Point2D getLoc() {
    return this.loc;
  }
  
  protected void setLoc(Point2D loc) {
    // The first repaint clears the brush at the old location, and the second draws it at the new
    // one.
    repaintCursor();
    this.loc = loc;
    repaintCursor();
  }
  
  public BufferedImage getCursorImage() {
    return this.image;
  }
  
  public void setCursorImage(BufferedImage image) {
    repaintCursor();
    this.shape = null;
    this.image = image;
    this.cursor = null;
    // Hides the system cursor so that only the brush drawn by paint marks the pointer.
    vcp.getContentPanel().setCursor( Painter.transparentCursor );
    repaintCursor();
  }
  
  public Shape getShape() {
    return this.shape;
  }
  
  public void setCursorShape( Shape shape ) {
    repaintCursor();
    this.image = null;
    this.shape = shape;
    this.cursor = null;
    vcp.getContentPanel().setCursor( Painter.transparentCursor );
    repaintCursor();
  }
  
  public void setCursor(Cursor cursor) {
    // Only the old brush area is repainted; the new cursor is shown by the content panel itself.
    repaintCursor();
    this.image = null;
    this.shape = null;
    this.cursor = cursor;
    vcp.getContentPanel().setCursor( cursor );
  }
  
  /**
   * Brush bounds in the brush's own units: the image's pixel size from the origin, or the shape's
   * bounds; null when neither is set, as after setCursor.
   */
  public Rectangle2D getBounds() {
    Rectangle2D r = null;
    if ( this.image != null ) {
      r = new Rectangle2D.Double( 0, 0, this.image.getWidth(), this.image.getHeight() );
    } else if (this.shape != null) {
      r = this.shape.getBounds2D();
    }
    if (r == null)
      return null;
    return r;
  }
  
}
