/*
 * Draws a clone-marker image centred on a stored screen location over the canvas while the panel
 * is in clone mode. The constructor loads the marker once and stores the control under
 * CLONE_CLIENT_KEY; callers set the location through setLoc, and paint reads it on each pass. The
 * control never reports a hit and never consumes an event.
 */
package com.t4l.ib.painttools.controls;

import com.t4l.Tech4Learning;
import com.t4l.doc.DocumentEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class ClonePaintControl
  extends VisualComponentControls
{
  public static final String CLONE_CLIENT_KEY = "clonePaintControl";
  
  boolean active = false;
  BufferedImage clone_image;
  Point loc;
  
  /* Constructors */
  public ClonePaintControl(VisualCanvasPanel vcp, DocumentEditor docEditor) {
    super(vcp, docEditor);
    vcp.putClientProperty(CLONE_CLIENT_KEY, this);
    // Loaded from the classpath relative to the Tech4Learning class; paint draws it at its own
    // pixel size, not scaled by zoom.
    clone_image = ImageUtilities.createBufferedImage
       (Tech4Learning.class.getResource("ib/resources/cursors/cursorCloneMarker.gif"));
  }
  
  /* Public Methods */
  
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
    ScrollablePreview.WorkspaceMode mode = vcp.getMode();
    // Draws only in the component-free pass, in clone mode, with a known location; in every other
    // case it returns false.
    if (mode == ImageBlenderPreview.CLONE_MODE
              && c == null && this.loc != null) {
      g.setTransform( screenTransform );
      
      // Center the clone marker on the mouse location
      int nx = this.loc.x;
      int ny = this.loc.y;
      int chw = (int)(this.clone_image.getWidth() * 0.5);
      int chh = (int)(this.clone_image.getHeight() * 0.5);
      // For example, a 16x16 marker at location (100, 50) is drawn with its top-left at (92, 42).
      g.drawImage( this.clone_image, nx - chw, ny - chh, null );
      
      // Restores abstract coordinates for whatever paints next.
      g.setTransform( abstractTransform );
      return true;
    }
    return false;
  }
  
  public void eventWasConsumed(AWTEvent e) {
  }
  
  /* Getters and Setters */
  public boolean isActive() {
    return active;
  }
  public void setActive(boolean active) {
    this.active = active;
  }
  public Point getLoc() {
    return this.loc;
  }
  public void setLoc(Point loc) {
    this.loc = loc;
  }
  /**
   * Truncates toward zero and reuses the existing Point when there is one, so a Point from getLoc
   * or passed to setLoc(Point) is changed in place; e.g. (12.7, 3.2) becomes (12, 3), and null
   * clears the location.
   */
  public void setLoc(Point2D loc2d) {
    if (loc2d == null) {
      this.loc = null;
      return;
    }
    if (this.loc != null)
      this.loc.setLocation( (int)loc2d.getX(), (int)loc2d.getY() );
    else
      this.loc = new Point( (int)loc2d.getX(), (int)loc2d.getY() );
  }
}
