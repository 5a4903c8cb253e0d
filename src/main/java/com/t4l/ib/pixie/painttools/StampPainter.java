package com.t4l.ib.pixie.painttools;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularBlockArea;
import com.t4l.ib.painttools.Painter;
import com.t4l.ib.painttools.PainterComponentControls;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.ib.pixie.editors.stamp.Stamp;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.PaintObservable;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.LayerImageAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This class/painter facilitates stamping groups of stamps. It handles three styles of stamping:
 * <ol>
 * <li><b>Standard</b>: This stamping method repeatedly pastes one of the group's members at 
 * each clicked location
 * <li><b>Roll</b>: This stamping method will paste a series of stamps along the path between
 * the location of the user's initial mouse-down and the location of the user's most recent
 * drag position. Stamps are placed contiguously between calculated points, like ink laid
 * down by a roller.
 * <li><b>Splatter</b>: This stamping method repeatedly adds stamps around the current mouse
 * position while the mouse is held down, optionally with random rotation, size and offset.
 * </ol>
 */
public class StampPainter extends Painter {
  /*************************************************************************************************
   * Static methods and fields of this class.
   */
  /**
   * The key under which this class should store <code>Vector</code> of StampPainters on a per-VCP basis.
   */
  private static final String LIST_OF_STAMP_PAINTERS = "StampPainter.list";

  /**
   * The cursor image used when a stamp is selected.
   */
  static final Cursor sprayCursor =
    Tech4Learning.createCursor(
      "ib/resources/cursors/cursorBlenderSpray.gif",
      new Point(1,2),
      "Splatter");

  /**
   * This method returns the <code>Stamp</code> object (if any) for the specified
   * <code>VisualCanvasPanel</code> object. If the given <code>VisualCanvasPanel</code> object
   * has no associated <code>Stamp</code> object(s), null is returned.
   * @param vcp a <code>VisualCanvasPanel</code> object with an installed <code>StampPainter</code>
   * @return the <code>Stamp</code> object for the specified <code>VisualCanvasPanel</code> object
   */
  public static Stamp getStamp(VisualCanvasPanel vcp) {
    if (vcp == null) return null;
    Vector stampPainters =
      (Vector) vcp.getClientProperty(LIST_OF_STAMP_PAINTERS);
    if (stampPainters == null) return null;
    return ((StampPainter) stampPainters.get(0)).getStamp();
  }

  /**
   * This method configures <code>StampPainter</code> objects on the specified <code>VisualCanvasPanel</code>
   * to use the specified <code>Stamp</code> object. The given <code>VisualCanvasPanel</code> may have 
   * several associated <code>StampPainter</code> objects. If the given <code>VisualCanvasPanel</code> has no 
   * associated <code>StampPainter</code> objects, then calling this method has no effect.
   * @param vcp a <code>VisualCanvasPanel</code> object with an installed <code>StampPainter</code>
   * @param s the <code>Stamp</code> object that should be used by the given <code>VisualCanvasPanel</code>'s
   * associated <code>StampPainter</code> objects
   */
  public static void setStamp(VisualCanvasPanel vcp, Stamp s) {
    if (vcp == null) return;
    Vector stampPainters =
      (Vector) vcp.getClientProperty(LIST_OF_STAMP_PAINTERS);
    if (stampPainters == null) return;
    Iterator i = stampPainters.iterator();
    while (i.hasNext()) {
      ((StampPainter) i.next()).setStamp(s);
    }
  }

  /**
   * This method configures <code>StampPainter</code> objects on the specified <code>VisualCanvasPanel</code>
   * to use the specified <code>Dimension</code> object as their stamp screen size. The given <code>VisualCanvasPanel</code> 
   * may have several associated <code>StampPainter</code> objects. If the given <code>VisualCanvasPanel</code> has no 
   * associated <code>StampPainter</code> objects, then calling this method has no effect.
   * @param vcp the <code>VisualCanvasPanel</code> on which to set the stamp screen size
   * @param d the <code>Dimension</code> object to set the stamp screen size to
   */
  public static void setStampScreenSize(VisualCanvasPanel vcp, Dimension d) {
    Vector stampPainters = (Vector) vcp.getClientProperty(LIST_OF_STAMP_PAINTERS);
    if (stampPainters == null) return;
    Iterator i = stampPainters.iterator();
    while (i.hasNext()) {
      StampPainter sp = (StampPainter) i.next();
      sp.setStampScreenSize(d);
    }
  }

  /**
   * Returns the <code>Stamp</code> object currently installed in this <code>StampPainter</code>.
   * @return the <code>Stamp</code> object currently installed in this <code>StampPainter</code>
   */
  public Stamp getStamp() {
    return currentStamp;
  }

  /**
   * Sets the current <code>Stamp</code> object of this <code>StampPainter</code>.
   * If the mouse is pressed, the change is postponed until the mouse gesture ends.
   * @param stamp the <code>Stamp</code> object to be used as the "stamp"
   */
  public void setStamp(final Stamp stamp) {
    if (stamp == null) throw new NullPointerException();
    // Swapping members in the middle of a gesture would change the list that doStamp and
    // doSplatter index with currentCycle. The change is therefore retried on the event queue until
    // the mouse is released.
    if (mousePressed) {
      SwingUtilities.invokeLater(new SetStampAfterMouseGesture(stamp));
      return;
    }

    //  Clear any stored stamp images and initialize stamp members Vector.
    clearCachedImages();
    currentStamp = stamp;

    // Get a File object for the stamp, check the file's readiness.
    File file = stamp.getFile();
    // An unreadable file leaves the previous members in place, but currentStamp has already been
    // replaced.
    if (!file.canRead()) return;
    // The members are cleared and the cycle restarts only after the file is known to be readable.
    members.clear();
    currentCycle = 0;

    // Only "blender" files are loaded, as visual documents. A group made up only of
    // groups is split into its subgroups, which are cycled through while stamping.
    String fileSuffix = MiscIO.getSuffix(file);

    if ("blender".equalsIgnoreCase(fileSuffix)) {
      try {
        DocumentNodeFactory factory = new DocumentNodeFactory();
        VisualMember m = factory.getVisualMember(file);
        if (m != null) {
          if (m instanceof VisualGroup && isGroupOfGroups((VisualGroup) m)) {
            ((VisualGroup) m).setLocked(false);
            VisualMember[] ms = ((VisualGroup) m).ungroup();
            for (int i = 0; i < ms.length; i++) {
              ms[i].setLocked(false);
              ms[i].setValue("button", new Boolean(currentStamp.isFilled()));
              members.add(ms[i]);
            }
          } else {
            m.setLocked(false);
            m.setValue("button", new Boolean(currentStamp.isFilled()));
            members.add(m);
          }
        }
      }
      catch (Exception e) {
        ErrorManager.println(e);
      }
    }

    // If the file type is not recognized, throw an exception.
    if (members.size() == 0) {
      throw new IllegalArgumentException("unsupported file (" + file.getName() + ")");
    }

    // Apply the current paint to the members.
    colorMembers();
  }

  class SetStampAfterMouseGesture implements Runnable {
    Stamp newStamp;

    SetStampAfterMouseGesture(Stamp s) {
      newStamp = s;
    }

    public void run() {
      // This re-queues itself rather than blocking, so the event thread keeps delivering the mouse
      // release that ends the wait.
      if (mousePressed) {
        javax.swing.SwingUtilities.invokeLater(this);
        return;
      }
      setStamp(newStamp);
    }
  }

  /**
   * This method checks all of the current stamps to make sure they are filled with
   * the frame's current paint. Returns true if any member was recolored.
   */
  private boolean colorMembers() {
    boolean returnValue = false;
    Iterator i = members.iterator();
    while (i.hasNext()) {
      Fillable fFillable = null;
      VisualMember member = (VisualMember) i.next();

      // Non-group fillable members are recolored directly; for "button" groups the first shape is recolored.
      if (!(member instanceof VisualGroup) && member instanceof Fillable) {
        fFillable = (Fillable) member;
      } else if (member instanceof VisualGroup && ((VisualGroup) member).isButton()) {
        fFillable = findFirstShape((VisualGroup) member);
      }
      // The paint is read from the frame on each pass, so a paint change takes effect at the next
      // stamp or cursor refresh.
      Paint p = PaintObservable.get(frame).getPaint();
      if (fFillable != null && !fFillable.getFill().equals(p)) {
        VisualMember m = (VisualMember) fFillable;
        fFillable.setFill(p);
        returnValue = true;
      }
    }
    // Cached cursor images show the old fill, so any recolor invalidates them.
    if (returnValue) clearCachedImages();
    return returnValue;
  }

  @Override
  protected void doMouseEntered(MouseEvent e) {
    if (!mousePressed) mouseLoc = e.getPoint();
    refreshCursor();
  }

  protected BufferedImage getAltCursorImage(VisualMember member) {
    colorMembers();
    // Images are cached per member and are only valid for the current fill, zoom and stamp size.
    // Every path that changes one of these clears the cache.
    BufferedImage returnValue = (BufferedImage) memberImages.get(member);
    if (returnValue == null) {
      AffineTransform tr = createTransform(member, mouseLoc, false, null);
      Rectangle transformedBounds;
      synchronized (outline) {
        member.getOutline(true, true, true, outline);
        outline.transform(tr);
        transformedBounds = outline.getBounds();
        outline.reset();
      }
      returnValue =
        ImageUtilities.checkoutImage(
          transformedBounds.width,
          transformedBounds.height,
          BufferedImage.TYPE_INT_ARGB,
          true);
      Graphics2D g2 = returnValue.createGraphics();
      setQuality(g2, 1);
      g2.translate(-transformedBounds.getX(), -transformedBounds.getY());
      g2.transform(tr);
      member.paint(g2, false);
      g2.dispose();
      memberImages.put(member, returnValue);
    }
    return returnValue;
  }

  @Override
  protected void doMouseExited(MouseEvent e) {
    super.doMouseExited(e);
    setCursor();
  }
  
  @Override
  protected void doMouseMoved(MouseEvent e) {
    mouseLoc = e.getPoint();
    refreshCursor();
    super.doMouseMoved(e);
  }

  private void refreshCursor() {
    VisualCanvasPanel vcp = getVCP();
    if (vcp == null) return;
    if (vcp.getMode() != PixiePreview.STAMP_MODE) return;
    // A preference value of 2 shows the stamp image as the cursor. Any other value falls back to
    // the crosshair or spray cursor in setCursor().
    int pref = PreferenceManager.roaming.getInt("cursors.key", 0);
    if (pref == 2) {
      if (members.size() > 0 && mouseLoc != null) {
        // members is non-empty here, and currentCycle is always reset or wrapped within its size.
        VisualMember member = (VisualMember) members.get(currentCycle);
        BufferedImage altCursorImage = getAltCursorImage(member);
        setCursor(altCursorImage);
      }
    } else setCursor();
  }

  private void setCursor() {
    int pref = PreferenceManager.roaming.getInt("cursors.key", 0);
    if (pref == 1) {
      setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    } else setCursor(sprayCursor);
  }
  
  /*************************************************************************************************
   * Methods that set/get the stamp screen size. Changing the size clears the cached stamp images.
   */

  /**
   * Sets the stamp screen size.
   * @param d the <code>Dimension</code> object that represents the stamp screen size
   */
  public void setStampScreenSize(Dimension d) {
    if (d == null) throw new NullPointerException();
    // An equal size is ignored, so the cached images survive.
    if (d.width == stampScreenSize.width && d.height == stampScreenSize.height) return;
    stampScreenSize = d;
    clearCachedImages();
  }

  /**
   * Retrieves the stamp screen size.
   * @return the <code>Dimension</code> object that represents the stamp screen size
   */
  public Dimension getStampScreenSize() {
    return stampScreenSize;
  }

  /*************************************************************************************************
   * Methods and classes that handle mouse clicks and drags.
   */

  @Override
  protected void doMousePressed(MouseEvent e) {
    super.doMousePressed(e);
    // We are a "click" painter; if click is other than LMB, quit this.
    if (e.getButton() != MouseEvent.BUTTON1) return;
    // Stop any background renderer that may still be active.
    BackgroundRunnableScheduler.stopRunnable(tpRunnable, true);
    // Enable click and time variables.
    clickLoc = e.getPoint();
    clickTime = e.getWhen();
    // Get the target member and make sure it is a visual image.
    VisualMember m = getTargetMember();
    // Any target other than a VisualImage aborts the press with an exception before locks are
    // taken or mousePressed is set.
    if (!(m instanceof VisualImage)) throw new RuntimeException("This Painter only works on images.");
    vi = (VisualImage) m;

    // We are going to try stamping.
    transactionID = Action.ActionIDGenerator.nextLong();
    boolean acquired = getVCP().getActionManager().acquireLocks(transactionID, DocumentNodeLock.lockProperties("stamp" + transactionID, vi));
    // mousePressed stays false when the lock fails, so later drags and the release of this gesture
    // are ignored.
    if (!acquired) return; // The target is locked, we cannot proceed.
    mousePressed = true;
    // A roll press only records the start point, and nothing is stamped until dragging begins. A
    // release with no drag stamps once at the press point instead.
    if ("roll".equals(currentStamp.getStampType())) roller = new Roller(e.getX(), e.getY());
    else doStamp(e.getPoint(), null);
    refreshCursor();
    mouseLoc = e.getPoint();
  }
  
  private Stamp currentStamp;

  private int currentCycle = 0;

  Hashtable memberImages = new Hashtable();

  Point clickLoc;

  Point mouseLoc;

  Vector members = new Vector();
  
  long clickTime;

  private boolean mousePressed = false;

  protected Dimension stampScreenSize = new Dimension(40, 40);

  private GeneralPath outline = new GeneralPath();

  public StampPainter(ApplicationFrame frame, VisualCanvasPanel vcp) {
    super(frame);
    // All painters created for one canvas share a single Vector in its client properties. This
    // shared list is what the static getStamp and setStamp methods work on.
    Vector stampPainters = (Vector) vcp.getClientProperty(LIST_OF_STAMP_PAINTERS);
    if (stampPainters == null) {
      stampPainters = new Vector();
      vcp.putClientProperty(LIST_OF_STAMP_PAINTERS, stampPainters);
    }
    stampPainters.add(this);
    vcp.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Cached cursor images are sized in screen pixels, so they become stale whenever the zoom
        // changes.
        if ("zoom".equals(evt.getPropertyName())) clearCachedImages();
        else if ("mode".equals(evt.getPropertyName())) refreshCursor();
      }
    });
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowActivated(WindowEvent e) {
        refreshCursor();
      }
    });
  }

  /*************************************************************************************************
   * Methods specific to this class that are used to transform "VisualMember" objects from
   * their in-model size to the size given by the "stampScreenSize".
   */
  protected AffineTransform createTransform(
    VisualMember member,
    Point screenLoc,
    boolean splatter,
    Double direction) {
    Dimension stampSize = getStampScreenSize();
    VisualCanvasPanel vcp = getVCP();
    // First perform some error checks.
    if (screenLoc == null) throw new NullPointerException();
    if (stampSize == null) throw new NullPointerException();
    // Fit the member's bounds into the stamp-sized screen rectangle centered at screenLoc.
    Rectangle screenBounds =
      new Rectangle(
        screenLoc.x - stampSize.width / 2,
        screenLoc.y - stampSize.height / 2,
        stampSize.width,
        stampSize.height);
    // The stamp box is given in screen pixels and then converted to model coordinates. This is why
    // a zoom change clears the cached cursor images.
    Rectangle2D abstractBounds = vcp.transformToAbstract(screenBounds);
    Rectangle2D originalBounds = member.getBounds();
    double xScale = abstractBounds.getWidth() / originalBounds.getWidth();
    double yScale = abstractBounds.getHeight() / originalBounds.getHeight();
    // Using the smaller scale keeps the member's aspect ratio, so it fits inside the stamp box.
    // For example, an 80x40 member in a 40x40 box scales by 0.5 to 40x20, and is centered.
    double scale = Math.min(xScale, yScale);
    double newWidth = originalBounds.getWidth() * scale;
    double newHeight = originalBounds.getHeight() * scale;
    Rectangle2D newBounds =
      new Rectangle2D.Double(abstractBounds.getCenterX() - newWidth / 2, abstractBounds.getCenterY() - newHeight / 2, newWidth, newHeight);
    Point2D center = new Point2D.Double(newBounds.getCenterX(), newBounds.getCenterY());

    AffineTransform returnValue = AffineTransformUtils.createTransform(originalBounds, newBounds);
    if (splatter) {
      AffineTransform tr = new AffineTransform();
      tr.translate(center.getX(), center.getY());
      double scaleFactor = 1;
      if (currentStamp.isRotated()) {
        // The rotation is drawn from roughly [-1, 2π-1) radians. The offset only shifts the range,
        // so any full turn is still possible.
        double theta = Math.PI * 2 * Math.random() - 1;
        tr.rotate(theta);
      }
      if (currentStamp.isVariableSize()) {
        // Variable size scales the stamp to between 50% and 100% of its fitted size.
        scaleFactor = 0.5d + 0.5d * Math.random();
        tr.scale(scaleFactor, scaleFactor);
      }
      tr.translate(-center.getX(), -center.getY());
      if (currentStamp.getDistance() > 0) {
        // The random offset lies within half of the larger fitted side from the center, in any
        // direction.
        double radius = Math.max(newWidth, newHeight) * Math.random() / 2;
        double theta = (Math.PI*2.0d) * Math.random();
        tr.translate(radius*Math.cos(theta), radius*Math.sin(theta));  
      }
      // Pre-concatenating applies the random rotation, scale and offset after the fit into
      // newBounds, so they act in abstract canvas coordinates about the fitted center.
      returnValue.preConcatenate(tr);
    }
    if (direction != null) {
      AffineTransform tr = new AffineTransform();
      tr.translate(center.getX(), center.getY());
      if (currentStamp.isRotated()) tr.rotate(direction.doubleValue());
      else {
        double angle = direction;

        // Normalizes the direction into [0, 2π) so that negative atan2 results map onto the same
        // range; for example -π/2 becomes 3π/2.
        angle = (angle + 2*Math.PI) % (2*Math.PI);
        // For unrotated stamps the direction only chooses a mirror image: angles below π flip the
        // stamp horizontally about its center rather than rotating it.
        if (angle<Math.PI)
          tr.scale(-1.0,1.0);
      }
      tr.translate(-center.getX(), -center.getY());
      returnValue.preConcatenate(tr);
    }
    return returnValue;
  }
  
  /*************************************************************************************************
   * Methods for this class that support the notion of "roll". This emulates an ink roller: stamps
   * are laid down one after another along the drag path, one stamp length apart.
   */
  static class Roll {
    Point point;
    Double angle;

    public Roll(Point point, Double angle) {
      super();
      if (point == null) throw new NullPointerException();
      this.point = point;
      this.angle = angle;
    }
  }

  Roller roller;
  
  class Roller {
    int initX;
    int initY;
    Point lastCommit;

    public Roller(int initX, int initY) {
      super();
      this.initX = initX;
      this.initY = initY;
    }

    public Roll[] dragTo(Point p) {
      if (p == null) throw new NullPointerException();
      if (lastCommit == null) {
        // The first drag commits one roll at the press point, oriented along the press-to-drag
        // vector. Adding π/2 turns the atan2 heading so that an angle of zero points up the
        // screen.
        Double angle = new Double(Math.atan2(p.y - initY, p.x - initX) + Math.PI / 2);
        lastCommit = new Point(initX, initY);
        return new Roll[] {
          new Roll(lastCommit, angle)};
      }

      // Spacing between committed rolls is one stamp length. Rotated stamps use the diagonal so
      // they cannot overlap at any angle; for a 40x40 stamp this is about 56.6 pixels, against 40
      // when the stamp is unrotated.
      double rollerLimit =
        (currentStamp.isRotated())
          ? Math.sqrt(
            getStampScreenSize().height * getStampScreenSize().height + getStampScreenSize().width * getStampScreenSize().width)
            : Math.max(getStampScreenSize().height, getStampScreenSize().width);

      // Only whole stamp lengths are committed. Any remainder is carried over to later drags
      // because lastCommit advances only by whole steps.
      int commits = (int) (p.distance(lastCommit) / rollerLimit);
      Roll[] rolls = new Roll[commits];
      if (rolls.length == 0) return rolls;

      Double angle = new Double(Math.atan2(p.y - lastCommit.y, p.x - lastCommit.x) + Math.PI / 2);
      for (int i = 0; i < rolls.length; i++) {
        Point rollPoint =
          new Point(
            (int) (lastCommit.x + (i + 1) * rollerLimit * Math.cos(angle.doubleValue() - Math.PI / 2)),
            (int) (lastCommit.y + (i + 1) * rollerLimit * Math.sin(angle.doubleValue() - Math.PI / 2)));
        rolls[i] = new Roll(rollPoint, angle);
      }
      // A new Point is made so that lastCommit does not share the Point stored in the last Roll.
      lastCommit = new Point(rolls[rolls.length - 1].point);
      return rolls;
    }
  }
  
  protected void doRoll(Point p) {
    Roll[] rolls = roller.dragTo(p);
    for (int i = 0; i < rolls.length; i++)
      doStamp(rolls[i].point, rolls[i].angle);
  }

  /**
   * Paints the current stamp member onto a new image and layers it onto the target image
   * as an undoable action, then cycles to the next member.
   * @param p the <code>Point</code> object that describes the stamping location in zoomed 
   * screen coordinates
   * @param angle the direction that the stamp should be drawn in, or null
   */
  protected void doStamp(Point p, Double angle) {
    // Stamping must run on the event thread, while doSplatter requires the opposite. The two paths
    // draw into different targets.
    if (!SwingUtilities.isEventDispatchThread()) throw new RuntimeException();
    colorMembers();
    Rectangle imageArea = new Rectangle(0, 0, vi.getBufferedImage().getWidth(), vi.getBufferedImage().getHeight());
    VisualMember stamp = (VisualMember) members.get(currentCycle);
    AffineTransform tr = createTransform(stamp, p, false, angle);
    BufferedImage newImage = null;
    try {
      Rectangle transformedBounds;
      synchronized (outline) {
        stamp.getOutline(true, true, true, outline);
        outline.transform(tr);
        transformedBounds = outline.getBounds();
        outline.reset();
      }
      // A stamp lying entirely outside the image gives an empty intersection, and no action is
      // recorded.
      Rectangle effectedArea = imageArea.intersection(transformedBounds);
      if (effectedArea != null) {
        double w = effectedArea.getWidth(), h = effectedArea.getHeight();
        if (w <= 0 || h <= 0) return;
      }
      
      // Earlier actions on this image must finish before the new layer is built.
      frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
      // The image is checked in again in the 'finally' block if it was not already.
      newImage = 
        ImageUtilities.checkoutImage(
          vi.getWidth(), 
          vi.getHeight(), 
          BufferedImage.TYPE_INT_ARGB, 
          true);
      Graphics2D g2 = newImage.createGraphics();
      
      setQuality(g2, 1);
      float pressure = Tablet.getTabletPressure();
      if (pressure >= 0) {
        // Tablet pressure below 0.95 is damped by 0.75, so 0.8 becomes 0.6 opacity, while
        // near-full pressure stays opaque. A negative value means there is no tablet, and full
        // opacity is kept.
        if (pressure < 0.95) 
          pressure *= 0.75F;
        Composite composite = 
          AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure);
        g2.setComposite(composite);
      }
      g2.transform(tr);
      stamp.paint(g2, false);
      g2.dispose();
      LayerImageAction action = 
        new LayerImageAction(
          frame.getDocumentEditor().getActionManager().newActionContext(),
          vi,
          newImage,
          new RectangularBlockArea(effectedArea.getBounds()),
          (byte) (AlphaComposite.SRC_OVER));
      frame.getDocumentEditor().getActionManager().perform(action);
      // The image is checked in here and then nulled, so the finally block's second checkin
      // receives null.
      ImageUtilities.checkinImage(newImage);
      newImage = null;
    }
    catch (LockedException e) {
      e.printStackTrace();
    }
    catch (NoChangeException e) {
    } 
    finally {
      ImageUtilities.checkinImage(newImage);
    }
    cycle();
  }

  private boolean okToCycle = true;

  /**
   * If the "okToCycle" instance variable is true, the current stamp member is advanced
   * round-robin style. Holding the SHIFT key during a stamp operation keeps the current member.
   */
  protected void cycle() {
    if (!okToCycle) return;
    currentCycle++;
    if (currentCycle >= members.size()) currentCycle = 0;
  }

  TimedPaintingRunnable tpRunnable = new TimedPaintingRunnable();

  private class TimedPaintingRunnable implements Runnable {
    int ctr = 0;
    int targetDelay;
    int initDelay = PreferenceManager.roaming.getInt("spray.delay", 200);
    int warmupCycles = PreferenceManager.roaming.getInt("spray.warmupCycles", 8);
    boolean running = false;
    boolean startImmediately = false;

    public synchronized void start(int delay, boolean startImmediately) {
      running = true;
      targetDelay = delay;
      ctr = 0;
      this.startImmediately = startImmediately;
      BackgroundRunnableScheduler.scheduleTimedRunnable(this, initDelay);
    }

    public synchronized boolean isRunning() {
      return running;
    }

    public synchronized void stop() {
      if (!running) return;
      running = false;
      BackgroundRunnableScheduler.stopRunnable(tpRunnable, false);
    }
    
    public void run() {
      // The first scheduled run is skipped unless the drag came later than initDelay after the
      // click. That first run acts only as the startup delay.
      if (ctr++ == 0 && !startImmediately) return;
      // During warm-up the delay moves gradually from initDelay to targetDelay.
      if (ctr < warmupCycles) {
        float progress = (float) ctr / (float) warmupCycles;
        // The delay is interpolated linearly. With initDelay 200, a target of 31 and 8 warm-up
        // cycles, the delays step from about 179 down to 31.
        int newDelay = (int) ((1 - progress) * (initDelay) + progress * (targetDelay));
        BackgroundRunnableScheduler.scheduleTimedRunnable(this, newDelay, true);
      } else 
      if (ctr == warmupCycles)  
        BackgroundRunnableScheduler.scheduleTimedRunnable(this, targetDelay, true);
      VisualCanvasPanel vcp = getVCP();
      
      // The runner stops itself once the button is up, the canvas has gone or focus is lost.
      if (vcp == null || !mousePressed || !vcp.getContentPanel().hasFocus()) {
        tpRunnable.stop();
        return;
      }
      
      // Scratch buffers are allocated lazily on the first splatter of a gesture and released on
      // mouse release.
      if (scratchImage == null) {
        BufferedImage bi = vi.getBufferedImage();
        frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
        scratchImage =
          Painter.copyImage(
            vi,
            new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
        scratchOverlay = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        scratchBlockArea = new RectangularBlockArea();
      }
      if (vcp.contains(mouseLoc.x, mouseLoc.y)) doSplatter(mouseLoc);
    }
  }

  protected void doSplatter(Point p) {
    // Splatter runs on the background scheduler, drawing into scratchOverlay. The overlay is
    // committed as one undoable action on release.
    if (SwingUtilities.isEventDispatchThread()) throw new RuntimeException();
    VisualMember stamp = (VisualMember) members.get(currentCycle);

    AffineTransform tr = createTransform(stamp, p, true, null);
    Graphics2D g2 = scratchOverlay.createGraphics();

    setQuality(g2, 1);
    float pressure = Tablet.getTabletPressure();
    if (pressure >= 0) {
      if (pressure < 0.95) 
        pressure *= 0.75F;
      Composite composite = 
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure);
      g2.setComposite(composite);
    }
    g2.transform(tr);
    stamp.paint(g2, false);
    g2.dispose();
    synchronized (outline) {
      stamp.getOutline(true, true, true, outline);
      outline.transform(tr);
      Rectangle2D outlineBounds = MiscAWT.getBounds(outline);
      // Each splatter's bounds are gathered so that the final layer action covers only the touched
      // blocks.
      scratchBlockArea.add(outlineBounds.getBounds());
      getVCP().repaint(outlineBounds, 5, false);
      outline.reset();
    }
    cycle();
  }

  @Override
  protected void doMouseReleased(MouseEvent e) {
    super.doMouseReleased(e);
    if (e.getButton() != MouseEvent.BUTTON1) return;
    if (!mousePressed) return;
    mousePressed = false;
    try {
      // A roll with no drag still lays down one stamp at the press point.
      if ("roll".equals(currentStamp.getStampType()) && roller.lastCommit == null) 
        doStamp(new Point(roller.initX, roller.initY), null);
      tpRunnable.stop();
      // scratchOverlay is non-null only if the splatter runner ran during this gesture.
      if (frame.getDocumentEditor() != null && vi != null && scratchOverlay != null) {
        try {
          LayerImageAction layerAction =
            new LayerImageAction(
              frame.getDocumentEditor().getActionManager().newActionContext(),
              vi,
              scratchOverlay,
              scratchBlockArea.compactToSize(50),
              (byte) (AlphaComposite.SRC_OVER));
          frame.getActionManager().perform(layerAction);
        }
        catch (NoChangeException ex) {
          // do nothing.
        }
        catch (LockedException ex) {
          ex.printStackTrace();
        }
        finally {
          ImageUtilities.checkinImage(scratchImage);
          scratchImage = null;
          ImageUtilities.checkinImage(scratchOverlay);
          scratchOverlay = null;
        }
      }
    } finally {
      // Locks are released in finally so that an exception cannot leave the image locked.
      frame.getActionManager().releaseLocks(transactionID, DocumentNodeLock.lockProperties("stamp"+transactionID, vi));
    }
    refreshCursor();
  }
  
  @Override
  protected void doMouseDragged(MouseEvent e) {
    super.doMouseDragged(e);
    mouseLoc = e.getPoint();
    if (!mousePressed) return;
    double distance = (clickLoc == null) ? 0 : mouseLoc.distance(clickLoc);
    if (!tpRunnable.isRunning() && "splatter".equals(currentStamp.getStampType())) {
      // Splatter starts only after the pointer moves past the preference distance, 3 pixels by
      // default, away from the click.
      if (distance > PreferenceManager.roaming.getDouble("spray.distance", 3.0)) {
        int maxStampsPerSecond = 32;
        int minStampsPerSecond = 2;
        // Speed is mapped onto 2 to 32 stamps per second. A speed of 0.5 gives 17 stamps per
        // second, which is a pause of 58 ms.
        float stampsPerSecond = minStampsPerSecond + (currentStamp.getSpeed()) * (maxStampsPerSecond - minStampsPerSecond);
        int threadPause = (int) (1000f / stampsPerSecond);
        int initDelay = PreferenceManager.roaming.getInt("spray.delay", 200);
        boolean startImmediately = e.getWhen() - clickTime > initDelay;
        tpRunnable.start(threadPause, startImmediately);
      }
    } else
    if ("roll".equals(currentStamp.getStampType())) doRoll(e.getPoint());  
    setCursor();
  }

  @Override
  public void doKeyPressed(KeyEvent e) {
    super.doKeyPressed(e);
    // Holding SHIFT freezes currentCycle, so the same member is stamped repeatedly.
    if (e.getKeyCode() == KeyEvent.VK_SHIFT) okToCycle = false;
  }  
  
  @Override
  public void doKeyReleased(KeyEvent e) {
    super.doKeyReleased(e);
    if (e.getKeyCode() == KeyEvent.VK_SHIFT) okToCycle = true;
  }  
  
  /*************************************************************************************************
   * Releases the cached member images that are used as cursor images.
   */
  private void clearCachedImages() {
    // Cached images are returned to the ImageUtilities pool rather than dropped.
    if (memberImages.size() == 0) return;
    Collection cachedImages = memberImages.values();
    for (Iterator i = cachedImages.iterator(); i.hasNext();) {
      BufferedImage bufferedImage = (BufferedImage) i.next();
      ImageUtilities.checkinImage(bufferedImage);
    }
    memberImages.clear();
  }

  /*************************************************************************************************
   * The following methods are utility methods specific to this class.
   */
  private static boolean isGroupOfGroups(VisualGroup group) {
    // An empty group counts as a group of groups, so ungrouping it adds no members.
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      if (!(group.getChildAt(i) instanceof VisualGroup)) return false;
    }
    return true;
  }

  /**
   * This is a depth-first search in child order, and it returns null when the group holds no
   * VisualShape.
   */
  private static VisualShape findFirstShape(VisualGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      VisualMember m = (VisualMember) group.getChildAt(i);
      if (m instanceof VisualShape) return (VisualShape) m;
      if (m instanceof VisualGroup) {
        VisualShape shape = findFirstShape((VisualGroup) m);
        if (shape != null) return shape;
      }
    }
    return null;
  }
  
  PainterComponentControls controls = new PainterComponentControls(this);

  @Override
  public VisualComponentControls getVisualComponentControls() {
    return controls;
  }
}
