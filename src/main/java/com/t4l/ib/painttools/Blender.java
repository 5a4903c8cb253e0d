/*
 * Implements a paint tool that lays copies of brush members onto the target VisualImage, in a mode
 * read from roaming preferences. initPainter loads the brush members from the file named in the
 * preferences: a .blender document, the frames of an animation, or any other member file.
 * getCurrentBrush renders each member, tinted with the current paint, into a cached square image
 * at the preferred size and cycles through the members. In stamp mode each press draws the stamp
 * preview into a copy of the covered region and performs a ReplaceImageAction at once. In the
 * other modes a press locks the image and copies it to scratchImage; drags (roller) or a timed
 * background runnable (splatter) paint into that copy, and release swaps the copy in as one
 * undoable action, releases the locks and returns the pooled images.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.PaintObservable;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Blender extends Painter {
    /**
     * Mode numbers stored under the blender_type preference; the mode number is also appended to
     * the blender_size and blender_file keys, so each mode keeps its own brush size and file.
     */
    public static int MODE_SPLATTER = 0, MODE_STAMP = 1, MODE_STETCH = 2, MODE_ROLLER = 3;

    int mode = MODE_SPLATTER;
    public static String blender_type = "protected.blender_type";
    public static String blender_size = "blender_size";
    public static String blender_file = "blender_file";

    ApplicationFrame frame;
    /**
     * Brush members loaded by initPainter, indexed by currentCycle; memberImages caches the
     * rendered brush image for each member until cleanupPaint returns them to the ImageUtilities
     * pool.
     */
    Vector members = new Vector();
    Hashtable memberImages = new Hashtable();
    /**
     * Member used as the stamp in stamp mode; it is moved and resized to follow the pointer, and
     * its rendered preview serves as the cursor.
     */
    VisualMember stamp;

    Thread paintingThread;

    /**
     * Delay in milliseconds passed to the scheduler for the splatter runnable; the constructor
     * lowers it to 20 on Mac.
     */
    int threadPause = 50;

    /**
     * Last pointer position in screen coordinates, updated by press and drag and read by the timed
     * runnable so spraying continues where the pointer rests.
     */
    private int prevX, prevY; 
    // The value at the start of the stroke
    private int startX, startY;

    /**
     * True while a non-stamp stroke is in progress; the timed runnable stops itself once this is
     * false.
     */
    private boolean active;

    /**
     * Set at the end of a non-stamp press and cleared by cleanupPaint on release; a press while it
     * is set is ignored, and drags do nothing while it is clear.
     */
    private boolean dragging;

    /**
     * Static, so every Blender shares it; getCurrentBrush refreshes it from the size preference,
     * and it sets both the brush image size and the roller spacing.
     */
    static float strokeWidth = 20;

    private final Object synchronizationLock = new Object();

    public Blender(ApplicationFrame frame) {
        super(frame);
        this.frame = frame;

        if (OSTricks.usingMac)
            threadPause = 20;
    }

    final static Cursor splatterCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorBlenderSpray.gif", new Point(1, 2),
            "Splatter");
    final static Cursor rollerCursor = Tech4Learning.createCursor(
            "ib/resources/cursors/cursorBlenderRoller.gif", new Point(7, 0),
            "Roller");

    /**
     * Stamp mode uses the inherited transparentCursor so that only the stamp preview shows; modes
     * without a matching branch get a null cursor.
     */
    private void setCursor() {
        VisualCanvasPanel vcp = getVCP();
        if (vcp == null)
            return;

        Cursor newCursor = null;
        Cursor currentCursor = vcp.getContentCursor();
        if (mode == MODE_SPLATTER) {
            newCursor = splatterCursor;
        } else if (mode == MODE_ROLLER) {
            newCursor = rollerCursor;
        } else if (mode == MODE_STAMP) {
            newCursor = transparentCursor;
        }
        // The cursor is replaced only when it differs, so calls on every move don't reset an
        // unchanged cursor.
        if (newCursor != currentCursor) {
            vcp.setContentCursor(newCursor);
        }
    }

    /**
     * Cleared while Shift is held, which stops the brush cycle and the stamp from advancing;
     * putFigure also clears it briefly in roller mode.
     */
    boolean okToIncrement = true;
    /**
     * Pooled rendering of the stamp, used as the cursor and drawn into the image on a stamp press;
     * it is returned to the pool when rebuilt and when the pointer leaves.
     */
    BufferedImage stampImage;

    @Override
    public void doKeyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_SHIFT) {
            okToIncrement = false;
        }
    }

    @Override
    public void doKeyReleased(KeyEvent e) {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_SHIFT)
            okToIncrement = true;
        // Releasing Space advances to the next member, wrapping to 0 after the last.
        if (key == KeyEvent.VK_SPACE) {
            currentCycle++;
            if (currentCycle >= members.size())
                currentCycle = 0;

            // If this is stamp mode, you can reposition the stamp after you've
            // picked a new one.
            if (mode == MODE_STAMP && stamp != null && getTargetMember() != null) {
                VisualCanvasPanel vcp = getVCP();
                AffineTransform t = stamp.getTransform();
                stamp = (VisualMember) members.get(currentCycle);

                colorMember(stamp);
                ((CanTransform) stamp).transform(t);
                setCursor(getStampImage());
                vcp.repaint(stamp.getBounds(), false);
            }
        }
    }

    private BufferedImage getStampImage() {
        // The previous preview goes back to the pool before a new one is rendered, so at most one
        // is checked out.
        if (stampImage != null) ImageUtilities.checkinImage(stampImage);
        if (stamp == null) return null;
        stampImage = MiscAWT.paint(new Object[] {stamp}, null, false, false, true);
        return stampImage;
    }

    @Override
    protected void doMouseEntered(MouseEvent e) {
        // Preferences are reread each time the pointer enters, so mode or file changes made in the
        // controls take effect here.
        initPainter();
        setCursor();
        if (mode == MODE_STAMP && getTargetMember() != null && stamp != null) {
            Point2D mloc = getVCP().transformToAbstract(e.getPoint());
            moveStamp(mloc);
            setCursor(getStampImage());
        } else setCursor();
    }
    

    @Override
    protected void doMouseExited(MouseEvent e) {
        super.doMouseExited(e);
        
        // Returns the stamp preview to the pool when the pointer leaves the canvas.
        if (stampImage != null) {
            ImageUtilities.checkinImage(stampImage);
            stampImage = null;
        }
        setCursor();
    }

    @Override
    protected void doMouseMoved(MouseEvent e) {
        setCursor();

        if (mode == MODE_STAMP && getVCP() != null && stamp != null) {
            Point2D mloc = getVCP().transformToAbstract(e.getPoint());
            moveStamp(mloc);
        }

        // Recolors the stamp with the current paint on every move, so a paint change shows on the
        // next move; colorMember does nothing for a null stamp.
        colorMember(stamp);    
        super.doMouseMoved(e);
    }

    @Override
    protected void setCursorLocation(MouseEvent e) {
        VisualCanvasPanel vcp = getVCP();
        // In stamp mode, activates the BrushShapePaintControl stored on the canvas panel under
        // "brushShapePaintControl" before the base class updates the cursor location.
        if (mode == MODE_STAMP && vcp != null && stamp != null) {
            BrushShapePaintControl c = 
                (BrushShapePaintControl) vcp.getClientProperty("brushShapePaintControl");
            if (c != null) {
                c.setActive(true);
            }
        }
        super.setCursorLocation(e);
    }

    /**
     * Scales the stamp so its longer side equals the mode's size preference, keeping its aspect
     * ratio, and centers it on mloc. Example: bounds 100 by 50 with size 20 give ratio 0.2, so 20
     * by 10, placed at (40, 45) for a pointer at (50, 50).
     */
    private void moveStamp(Point2D mloc) {
        if (stamp == null) return;
        
        float z = PreferenceManager.roaming.getFloat(blender_size+mode, 20f);
        // Match the stamp up to the cursor position and resize to z.
        
        Rectangle2D r2 = stamp.getBounds();
        double ratio = z / Math.max(r2.getWidth(), r2.getHeight());
        double nwidth = r2.getWidth() * ratio;
        double nheight = r2.getHeight() * ratio;
        double nx = mloc.getX() - nwidth / 2;
        double ny = mloc.getY() - nheight / 2;
        Rectangle2D nr = new Rectangle2D.Double(nx, ny, nwidth, nheight);
        AffineTransform t = AffineTransformUtils.createTransform(r2, nr);

        ((CanTransform) stamp).transform(t);
        VisualCanvasPanel vcp = getVCP();
        // Both the old and the new bounds are repainted so the stamp leaves no trace at its former
        // position.
        vcp.repaint(r2, false);
        vcp.repaint(stamp.getBounds(), false);
    }

    @Override
    protected void doMousePressed(MouseEvent e) {
        super.doMousePressed(e);
        
        long s = System.currentTimeMillis();
        long t = System.currentTimeMillis();
        // -1 marks that no roller brush has been placed yet this stroke, so drawRoller places the
        // first one at once.
        lx = ly = -1;
        
        active = false;
        // Stops any runnable left over from an earlier stroke before a new one starts.
        BackgroundRunnableScheduler.stopRunnable(tpRunnable, true);
        VisualCanvasPanel vcp = getVCP();
        vcp.getCanvas();
        VisualMember m = getTargetMember();
        
        if (m instanceof VisualImage) {
            if (dragging)
                return;
            vi = (VisualImage) m;

            if (mode == MODE_STAMP && stamp != null) {
                // Paint the image & the stamp into a new image.
                // Replace VI with the new image.
                Rectangle imageArea = new Rectangle(0, 0, vi.getBufferedImage().getWidth(),
                                                    vi.getBufferedImage().getHeight());
                Rectangle stampArea = stamp.getBounds().getBounds();
                Rectangle effectedArea = imageArea.intersection(stampArea);
                
                if (effectedArea != null && (effectedArea.getWidth() <= 0 || effectedArea.getHeight() <= 0))
                    return;

                // newImage holds the covered region of vi; the stamp preview is drawn onto it and
                // it becomes the replacement for effectedArea.
                BufferedImage newImage = copyImage(vi, effectedArea);
                try {
                    Graphics2D g = newImage.createGraphics();
                    setQuality(g, 2);
                    s = System.currentTimeMillis();
                    if (stampImage != null) {
                        int dx = 0;
                        int dy = 0;
                        // When the stamp sticks out left of or above the image, the region starts
                        // at 0, so the preview is drawn at that negative offset to keep its
                        // visible part aligned; a stamp at x -5 is drawn at -5.
                        if (stampArea.getX() < 0)
                            dx = (int) stampArea.getX();
                        if (stampArea.getY() < 0)
                            dy = (int) stampArea.getY();
                        
                        g.drawImage(stampImage, dx, dy, null);
                    }

                    g.dispose();

                    s = System.currentTimeMillis();
                    ReplaceImageAction action = new ReplaceImageAction(
                        frame.getDocumentEditor().getActionManager().newActionContext(),
                            vi, newImage, effectedArea);

                    long a1 = System.currentTimeMillis() - s;
                    s = System.currentTimeMillis();
                    
                    // Performing through the action manager makes each stamp its own undoable
                    // step.
                    frame.getDocumentEditor().getActionManager().perform(action);
                    
                    long a2 = System.currentTimeMillis() - s;
                } catch (final NoChangeException ex) {
                // No biggie, either the size of the image or the size of my brush make it so I didnt draw here.
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // newImage is returned to the pool whether or not the action succeeded.
                    ImageUtilities.checkinImage(newImage);
                    newImage = null;
                }

                // After each stamp the next member becomes the stamp, unless Shift is held. The
                // cursor preview is rebuilt once the stamp has been moved and resized.
                if (okToIncrement) {
                    currentCycle++;
                    if (currentCycle >= members.size())
                        currentCycle = 0;

                    stamp = (VisualMember) members.get(currentCycle);
                    colorMember(stamp);
                }
                // The stamp is moved to the pointer and resized even when Shift is held, and the
                // cursor preview is rebuilt from it.
                Point2D mloc = vcp.transformToAbstract(e.getPoint());
                moveStamp(mloc);
                setCursor(getStampImage());
                return;
            } else {
                // Non-stamp strokes lock the image's properties under a fresh transaction ID for
                // the whole stroke; release frees them with the same ID.
                transactionID = Action.ActionIDGenerator.nextLong();
                boolean acquired = getVCP().getActionManager().acquireLocks(transactionID,
                            DocumentNodeLock.lockProperties(vi));

                if (!acquired)
                    // The vi is in use, cant perform the operation.
                    return;
                // All painting goes into scratchImage, a copy of the image, so the original stays
                // intact until release swaps it in; scratchOverlay is a pooled transparent image
                // of the same size.
                scratchImage = copyImage(vi);
                scratchOverlay = ImageUtilities.checkoutImage(scratchImage.getWidth(), scratchImage
                            .getHeight(), BufferedImage.TYPE_INT_ARGB, true);
            }
            
            if (dragging)
                return;       

            prevX = startX = e.getX();
            prevY = startY = e.getY();

            initPainter();
            // Paint into the scratchImage.
            Rectangle2D vib = vi.getBounds();
            Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
            double p2x = p2.getX() - vib.getX();
            double p2y = p2.getY() - vib.getY();
            putFigure(p2x, p2y, p2x, p2y, vi.getTransform());
            repaintSegment(prevX, prevY, prevX, prevY);
            active = true;

            // Splatter keeps painting from the timed runnable even while the pointer is still; the
            // roller paints only on drags.
            if (this.mode == MODE_SPLATTER) {
                BackgroundRunnableScheduler.scheduleTimedRunnable(tpRunnable, threadPause);
            }
            dragging = true;
        } else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }
    }

    @Override
    protected void doMouseReleased(MouseEvent e) {
        super.doMouseReleased(e);
        offsetTracker = 0;
        BackgroundRunnableScheduler.stopRunnable(tpRunnable, true);
        active = false;
        // A non-stamp release empties the brush cache, clears dragging and stops the runnable;
        // stamp mode returns here, having already committed its change on press.
        if (mode != Blender.MODE_STAMP)
            cleanupPaint();

        if (this.mode == Blender.MODE_STAMP)
            return;

        // Perform an action to get ready for undo.
        if (frame.getDocumentEditor() != null && vi != null && scratchImage != null) {
            try {
                ReplaceImageAction replaceImageAction = new ReplaceImageAction(
                    frame.getDocumentEditor().getActionManager().newActionContext(), vi, scratchImage);
                frame.getActionManager().perform(replaceImageAction);
            } catch (final NoChangeException ex) {
            } catch (final LockedException ex) {
                ex.printStackTrace();
            } finally {
                frame.getActionManager().releaseLocks(transactionID, DocumentNodeLock.lockProperties(vi));

                ImageUtilities.checkinImage(scratchImage);
                scratchImage = null;

                ImageUtilities.checkinImage(scratchOverlay);
                scratchOverlay = null;
            }
        }
    }

    @Override
    protected void doMouseDragged(MouseEvent e) {
        super.doMouseDragged(e);
        
        setCursor();

        VisualCanvasPanel vcp = getVCP();
        if (vi == null) return;

        if (!dragging) return;

        int x = e.getX();
        int y = e.getY();

        
        // In splatter mode a drag only records the pointer for the runnable; other modes paint a
        // segment from the previous pointer position to this one, both converted to image-relative
        // coordinates.
        if (mode != Blender.MODE_SPLATTER) {
            Rectangle2D vib = vi.getBounds();
            Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x, y));
            double p1x = p1.getX() - vib.getX();
            double p1y = p1.getY() - vib.getY();
            double p2x = p2.getX() - vib.getX();
            double p2y = p2.getY() - vib.getY();
            
            putFigure(p1x, p1y, p2x, p2y, vi.getTransform());
            repaintSegment(x, y, prevX, prevY);
        }
        prevX = x;
        prevY = y;
    }

    /**
     * Repaints the rectangle the last putFigure reported, converted to screen coordinates; without
     * one it repaints a padded band around the segment. In splatter the square root reduces marea
     * to strokeWidth + 10, so width 20 gives a band of (30 + 10) * 2 = 80; other modes use 30.
     */
    protected void repaintSegment(int x1, int y1, int x2, int y2) {
        if (effectedRect != null) {
            VisualCanvasPanel vcp = getVCP();
            Rectangle2D r = vcp.transformToScreen(effectedRect);
            super.repaintSegment(r.getBounds(), true);
        } else {
            if (mode == MODE_SPLATTER) {
                float marea = (float) Math.sqrt(Math.pow(strokeWidth + 10, 2));
                super.repaintSegment((marea + 10) * 2, x1, y1, x2, y2, false);
            } else {
                super.repaintSegment(strokeWidth + 10, x1, y1, x2, y2, false);
            }
        }
    }

    double offsetTracker = 0;
    long start = System.currentTimeMillis();
    Rectangle2D effectedRect = null;

    /**
     * Paint a figure.
     */
    protected void putFigure(double x1, double y1, double x2, double y2,
            AffineTransform transform) {
        effectedRect = null;
        double spacing = 1;
        // Don't advance the brush cycle here while rolling; the roller advances it itself.
        boolean bo = okToIncrement;
        if (mode == MODE_ROLLER)
            okToIncrement = false;
        BufferedImage b = getCurrentBrush();
        okToIncrement = bo;
        // Nothing is painted when there are no members or the size preference is zero or less.
        if (b == null) return;

        Graphics2D g2 = scratchImage.createGraphics();
        Graphics2D g3 = scratchImage.createGraphics();
        setQuality(g2, 1);
        setQuality(g3, 1);

        // Drawing goes through the inverse of the image's transform; a non-invertible transform
        // leaves the graphics untransformed.
        if (this.vi.getTransform() != null) {
            try {
                g2.setTransform(this.vi.getTransform().createInverse());
                g3.setTransform(this.vi.getTransform().createInverse());
            } catch (final NoninvertibleTransformException ex) { /* Do nothing.. */}
        }

        // Tablet pressure becomes the drawing alpha when not negative: values below 0.95 are
        // scaled by 0.75, so 0.8 gives 0.6, while 0.95 and above are used as is; a negative value
        // keeps full opacity.
        float tiltSin = Tablet.getTabletPressure();

        if (tiltSin >= 0) {
            if (tiltSin < 0.95) {
                tiltSin = tiltSin * 0.75f;
            }
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tiltSin));
            g3.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, tiltSin));
        }

        System.err.println("pressure:" + tiltSin);
        // Only splatter and roller draw here; any other mode leaves effectedRect null, so
        // repaintSegment falls back to its padded band.
        if (mode == MODE_SPLATTER) {
            effectedRect = PathPainter.drawSegment(g2, b, x2, y2, x1, y1, null, spacing,
                allowRotation, true, true);
        } else if (mode == MODE_ROLLER) {
            effectedRect = drawRoller(g2, b, x2, y2, x1, y1);
        }
        g2.dispose();
    }
    
    int prevCycle = -1;
    boolean allowRotation = true;
    
    /**
     * Advances the cycle unless Shift is held, syncs strokeWidth with the preference, recolors the
     * chosen member and returns its brush image, rendering and caching a new one only when the
     * member was recolored or has none cached.
     */
    private BufferedImage getCurrentBrush() {    
        if (okToIncrement) {
            currentCycle++;
            if (currentCycle >= members.size())
                currentCycle = 0;
        }
        
        // Change the strokeWidth if so.
        float pwidht = PreferenceManager.roaming.getFloat(blender_size+mode, 20f);
        
        if (strokeWidth != pwidht) {
            strokeWidth = pwidht;
        }
        if (strokeWidth <= 0) return null;

        if (members.size() == 0) 
            return null;

        Object obj = members.get(currentCycle);
        
        prevCycle = currentCycle;
        boolean colorChanged = false;
        
        if (obj instanceof VisualMember) {
            colorChanged = colorMember((VisualMember)obj);
            allowRotation = !(((VisualMember)obj).isLocked());
        }
        
        if (colorChanged || memberImages.get(obj) == null) {
            // Square pooled image two pixels larger than the stroke width, so a 20 stroke gives 22
            // by 22.
            BufferedImage brushImage = ImageUtilities.checkoutImage((int) strokeWidth + 2,
                        (int) strokeWidth + 2, BufferedImage.TYPE_INT_ARGB, true);
            Graphics2D g = brushImage.createGraphics();
            
            g.setRenderingHints(VisualComponent.qualityHints);
            
            // Plain images are stretched to fill the stroke-width square.
            if (obj instanceof BufferedImage) {
                g.drawImage((BufferedImage) obj, 0, 0, (int) strokeWidth, (int) strokeWidth, null);
            } else {
                VisualMember member = (VisualMember) obj;
                colorMember(member);
                Rectangle2D brushRect = member.getBounds();
                // Members are scaled to fit the stroke width and centered, keeping the aspect
                // ratio. Example: width 20 and bounds 40 by 20 give ratio 0.5, a 20 by 10 shape at
                // (0, 5).
                double ratio = strokeWidth / Math.max(brushRect.getWidth(), brushRect.getHeight());
                double nw = brushRect.getWidth() * ratio;
                double nh = brushRect.getHeight() * ratio;

                double nx = (strokeWidth - nw) * 0.5;
                double ny = (strokeWidth - nh) * 0.5;

                Rectangle2D nr = new Rectangle2D.Double(nx, ny, nw, nh);
                AffineTransform t = AffineTransformUtils.createTransform(brushRect, nr);
                
                g.setTransform(t);
                g.setRenderingHints(VisualComponent.qualityHints);
                member.paint(g, false, true, false);
            }
            g.dispose();
            memberImages.put(obj, brushImage);
            return brushImage;
        } else
            return (BufferedImage) memberImages.get(obj);
    }

    /**
     * Returns every cached brush image to the pool, empties the cache, clears dragging and stops
     * the timed runnable.
     */
    private void cleanupPaint() {
        Object obj;
        for (int i = 0; i < members.size(); i++) {
            obj = members.get(i);
            if (memberImages.get(obj) != null)
                ImageUtilities.checkinImage((BufferedImage) memberImages.get(obj));
        }
        memberImages.clear();
        paintingThread = null;
        dragging = false;
        BackgroundRunnableScheduler.stopRunnable(tpRunnable, true);
    }
        
    /**
     * Sets the current paint as the fill of a fillable non-group member, or of the first shape
     * inside a group whose isButton is true; returns true only when the fill actually changed,
     * which getCurrentBrush uses to rebuild its cached image.
     */
    private boolean colorMember(VisualMember m) {
        Fillable f = null;
        
        if (!(m instanceof VisualGroup) && m instanceof Fillable)
            f = (Fillable) m;
        else if (m instanceof VisualGroup && ((VisualGroup) m).isButton())
            f = findFirstShape((VisualGroup) m);
        
        Paint c = PaintObservable.get(frame).getPaint();
        if (f != null && !f.getFill().equals(c)) {
            f.setFill(c);
            return true;
        } else return false;
    }

    /**
     * Depth-first search in child order, descending into nested groups; returns null when no shape
     * is found.
     */
    private VisualShape findFirstShape(VisualGroup g) {
        VisualMember m;
        for (int i = 0; i < g.getChildCount(); i++) {
            m = (VisualMember) g.getChildAt(i);
            if (m instanceof VisualShape)
                return (VisualShape) m;
            else if (m instanceof VisualGroup) {
                VisualShape s = findFirstShape((VisualGroup) m);
                if (s != null)
                    return s;
            }
        }
        return null;
    }

    /**
     * Reads the same preferences as initPainter and reports whether the current mode's file path
     * contains "fill_", ignoring case.
     */
    public static boolean isCurrentBlenderFillable() {
        int mode = PreferenceManager.roaming.getInt(blender_type, MODE_SPLATTER);
        String s = PreferenceManager.roaming.getString(blender_file+mode, null);
        if (s == null) return false;
        else return s.toLowerCase().contains("fill_");
    }

    String currentFile = "";
    int currentCycle = 0;
    /**
     * Syncs mode and file with the preferences, reloading members when either changed, then points
     * the stamp at the member at currentCycle.
     */
    public void initPainter() {
        boolean needToRebuild = false;
        int nmode = PreferenceManager.roaming.getInt(blender_type, MODE_SPLATTER);
        if (mode != nmode) {
            mode = nmode; needToRebuild = true;
        }
        
        String s = PreferenceManager.roaming.getString(blender_file+mode, null);
        if (s == null) return;
        long t = System.currentTimeMillis();

        // If my roller or splatter has changed, I need to get stamp.
        if (!currentFile.equals(s) || needToRebuild) {
            File f = new File(s);
            if (!f.canRead())
                return;

            members.clear();
            currentCycle = 0;

            currentFile = s;

            // The "button" value set on each loaded member records whether the lowercase path
            // contains "fill_" after its first character.
            if (currentFile.indexOf(".blender") > 0) {
                boolean isFilled = currentFile.toLowerCase().indexOf("fill_") > 0;
                try {
                    DocumentNodeFactory factory = new DocumentNodeFactory();
                    VisualMember m = factory.getVisualMember(f);
                    if (m != null) {
                        // Flatten group of groups...
                        if (m instanceof VisualGroup && isGroupOfGroups((VisualGroup) m)) {
                            VisualMember[] ms = ((VisualGroup) m).ungroup();
                            for (int i = 0; i < ms.length; i++) {
                                ms[i].setValue("button", new Boolean(isFilled));
                                members.add(ms[i]);
                            }
                        } else {
                            m.setValue("button", new Boolean(isFilled));
                            members.add(m);
                        }
                    }
                } catch (final Exception ex) {
                    ErrorManager.println(ex);
                    ErrorDialog.show("An error occurred while reading the data from \"" + f.getName()
                                + "\".  The file type may not be supported, or the file may be corrupted.  See the session log for details.");
                }
            } else {
                VisualMember[] mems = null;
                try {            
                    // An animation contributes one member per frame; otherwise, or if no frame was
                    // read, only the first member built from the file is used.
                    if (VisualAnimation.isSupportedAnimation(f)) {
                        mems = extractGIF(f);
                        if (mems != null) {
                            for (int i = 0; i < mems.length; i++) {
                                members.add(mems[i]);
                            }
                        }
                    }
                    
                    if (mems == null) {
                        mems = VisualMember.createVisualMember(f, null);
                        if (mems != null && mems.length > 0)
                            members.add(mems[0]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached on every call with a readable setting, so the stamp follows the current cycle
        // position after each reload or mode change.
        if (members.size() == 0) {
            ErrorManager.printOnce("Unable to load members: " + s);
        } else {
            stamp = (VisualMember) members.get(currentCycle);
            colorMember(stamp);
        }
    }

    /**
     * Returns true for a group with no children, since the loop finds nothing to reject.
     */
    private boolean isGroupOfGroups(VisualGroup g) {
        int c = g.getChildCount();
        for (int i = 0; i < c; i++) {
            if (!(g.getChildAt(i) instanceof VisualGroup))
                return false;
        }
        return true;
    }
    
    TimedPaintingRunnable tpRunnable = new TimedPaintingRunnable();
    Object lock = new Object();
    /**
     * Paints one splatter figure at the last pointer position each time the scheduler runs it,
     * while the pointer is within the panel, and stops itself once the stroke ends or the canvas
     * is gone.
     */
    private class TimedPaintingRunnable implements Runnable {
        public void run() {
            VisualCanvasPanel vcp = getVCP();
            if(vcp == null || !active) {
                BackgroundRunnableScheduler.stopRunnable(tpRunnable, false);
                return;
            }
            
            if (vcp.contains(prevX, prevY)) {
                Rectangle2D vib = vi.getBounds();
                Point2D p2 = vcp.transformToAbstract(new Point2D.Double(prevX, prevY));
                double p2x = p2.getX() - vib.getX();
                double p2y = p2.getY() - vib.getY();

                putFigure(p2x, p2y, p2x, p2y, vi.getTransform());
                repaintSegment(prevX, prevY, prevX, prevY);
            }
        }
    }
    
    private double getDistance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }
        
    double lx, ly;
    /**
     * Walks the segment one unit at a time and places a brush image, rotated perpendicular to the
     * direction of travel or mirrored when rotation is off, whenever it is more than strokeWidth
     * from the last placement; returns the union of the drawn rectangles.
     */
    private Rectangle2D drawRoller(Graphics2D g, BufferedImage image, double x1, double y1,
            double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // atan2(0, 0) is 0, so a zero-length segment gets an angle of pi / 2.
        double angle = Math.atan2(dy, dx) + Math.PI / 2;
        double slopex = dx / distance;
        double slopey = dy / distance;

        int brushWidth = image.getWidth();
        int brushHeight = image.getHeight();

        double brushWidthRadius = strokeWidth * 0.5F;
        double brushHeightRadius = strokeWidth * 0.5F;
        double stepSize = strokeWidth;
        AffineTransform base = g.getTransform();

        Rectangle2D effected = null;
        double p = Math.PI;
        double hp = p * 0.5;
        boolean flip = false;

        for (double i = 0; i <= distance; i++) {
            int dx1 = (int) (x1 + i * slopex - brushWidthRadius + 0.5);
            int dy1 = (int) (y1 + i * slopey - brushHeightRadius + 0.5);
            // A zero-length segment, as on the press, makes the slopes NaN, and Java casts NaN to
            // 0; this check then computes the position from the start point alone.
            if (dx1 == 0)
                dx1 = (int) (x1 - brushWidthRadius + 0.5);
            if (dy1 == 0)
                dy1 = (int) (y1 - brushHeightRadius + 0.5);

            // lx and ly persist across calls, so spacing carries over between drag segments. With
            // width 20, a brush at -9 along x means the next one lands at 12, 21 units on.
            if ((lx == -1 && ly == -1) || getDistance(lx, ly, dx1, dy1) > stepSize) {
                AffineTransform t = new AffineTransform();
                if (allowRotation) {
                    t.rotate(angle, x1 + (i) * slopex, y1 + (i) * slopey);
                } else {
                    // Without rotation the brush is drawn mirrored horizontally, its destination x
                    // edges swapped, when the travel angle lies in (0, pi].
                    flip = (angle > 0 && angle <= p);
                }

                int dx2 = dx1 + brushWidth;
                int dy2 = dy1 + brushHeight;

                g.setTransform(base);
                g.transform(t);

                if (flip)
                    g.drawImage(image, dx2, dy1, dx1, dy2, 0, 0, brushWidth, brushHeight, null);
                else
                    g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);

                Rectangle2D r = new Rectangle2D.Double(dx1, dy1, dx2 - dx1, dy2 - dy1);

                if (effected == null)
                    effected = AffineTransformUtils.transform(t, r);
                else
                    effected.add(AffineTransformUtils.transform(t, r));
                if (allowRotation) {
                    t.rotate(-angle, x1 + i * slopex, y1 + i * slopey);
                }
                g.setTransform(base);
                // Each placement fetches the next brush, so consecutive roller stamps cycle
                // through the members unless Shift is held.
                image = getCurrentBrush();
                lx = dx1;
                ly = dy1;
            }
        }
        return effected;
    }

    private Rectangle2D drawRoller_org(Graphics2D g, BufferedImage image, double x1, double y1,
            double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double distance;
        distance = offsetTracker += Math.sqrt(dx * dx + dy * dy);
        if (distance < strokeWidth) {
            return null;
        }
        double angle = Math.atan2(dy, dx) + Math.PI / 2;

        double slopex = dx / distance;
        double slopey = dy / distance;

        int brushWidth = image.getWidth();
        int brushHeight = image.getHeight();

        double brushWidthRadius = strokeWidth * 0.5F;
        double brushHeightRadius = strokeWidth * 0.5F;

        double stepSize = strokeWidth + strokeWidth * .25;

        Rectangle2D effected = null;

        for (double i = offsetTracker; i <= distance; i += stepSize) {
            AffineTransform t = new AffineTransform();
            int dx1 = (int) (x1 + (i) * slopex - brushWidthRadius + 0.5);
            int dy1 = (int) (y1 + (i) * slopey - brushHeightRadius + 0.5);
            t.rotate(angle, x1 + i * slopex, y1 + i * slopey);

            int dx2 = dx1 + brushWidth;
            int dy2 = dy1 + brushHeight;

            g.setTransform(t);
            g.drawImage(image, dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
            Rectangle2D r = new Rectangle2D.Double(dx1, dy1, dx2 - dx1, dy2 - dy1);

            if (effected == null)
                effected = AffineTransformUtils.transform(t, r);
            else
                effected.add(AffineTransformUtils.transform(t, r));

            t.rotate(-angle, x1 + i * slopex, y1 + i * slopey);
            g.setTransform(t);
            image = getCurrentBrush();
        }
        offsetTracker = Math.abs(Math.IEEEremainder(distance, strokeWidth));
        return effected;
    }

    /**
     * Renders each frame of an animated file into a VisualImage, returning null when no frame is
     * read or reading fails; it also replaces members with a new empty Vector, which the caller
     * fills with the returned frames.
     */
    public VisualImage[] extractGIF(File f) {
        Vector list = new Vector();
        int lastDisposalMode = -100;
        try {
            InputStream in = new FileInputStream(f);
            Gif gif = new Gif(in);
            gif.getGifColorTable();
            gif.getSize();

            int count = gif.getFrameCount();

            members = new Vector();

            BufferedImage bi;
            BufferedImage lastFrame = null;
            for (int i = 0; i < count; i++) {
                // Each frame is rendered with the previous frame passed in, and the result becomes
                // the base for the next one.
                bi = gif.renderFrame(i, lastFrame, false);
                list.add(new VisualImage(bi));
                lastFrame = bi;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        if (list.size() > 0)
            return (VisualImage[]) list.toArray(new VisualImage[list.size()]);
        else
            return null;
    }

    PainterComponentControls controls = new PainterComponentControls(this);
    @Override
    public VisualComponentControls getVisualComponentControls() {
        return controls;
    }
}
