package com.t4l.ib.painttools;

import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularBlockArea;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.BrushMaker;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.event.ChangeEvent;

/**
 * Base class for painting tools. It listens to mouse and key events on the
 * canvas and forwards them to the overridable doXxx methods.
 */

public abstract class Painter implements MouseListener, MouseMotionListener, KeyListener {
	
	/**
	 * Listeners are notified in the order they were added; addPaintingListener skips one that is
	 * already present.
	 */
	private ArrayList<PaintingListener> paintingListeners = new ArrayList<PaintingListener>();
		
	/**
	 * A rendering quality setting that restores the default rendering hints.
	 */
	public final static int DEFAULT = 0;
	
	/**
	 * A rendering quality setting, corresponding to optimizing
	 * rendering quality (least speed).
	 */
	public final static int QUALITY = 1;
	
	/**
	 * A rendering quality setting, corresponding to optimizing
	 * rendering speed (least quality).
	 */
	public final static int SPEED = 2;
	
	/**
	 * Preferences key used for storing the eyedropper mode.
	 */
	public final static String EYEDROPPER_MODE_KEY="key.eyedropper.mode";

	@Deprecated
	/**
	 * <b>Deprecated.</b> Use {@link #copyImage(VisualImage, Rectangle)} instead.
	 */
	public static BufferedImage copyImage(VisualImage vi) {
		// Passing a null area copies the whole image.
		return copyImage(vi, null);
	}
	
	/**
	 * Copies the given area of a VisualImage into a new ARGB BufferedImage.
	 * 
	 * @param vi the original VisualImage being painted on
	 * @param copyArea the area to copy, or null for the whole image
	 * @return a BufferedImage of the given VisualImage
	 */
	public static BufferedImage copyImage(VisualImage vi, Rectangle copyArea) {
		BufferedImage originalImage = vi.getBufferedImage();
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		if(copyArea == null)
			copyArea = new Rectangle(0, 0, width, height);
		// The copy is sized to the area, not to the source image, so its pixel (0,0) maps to
		// (copyArea.x, copyArea.y) in the source.
		BufferedImage newImage = ImageUtilities.checkoutImage(copyArea.width,
			copyArea.height, BufferedImage.TYPE_INT_ARGB, false);

		Graphics2D g2 = newImage.createGraphics();
		// Clear first so that pixels the source leaves uncovered end up transparent, not whatever
		// a checked-out image still holds from earlier use.
		g2.setComposite(AlphaComposite.Clear);
		g2.fill(new Rectangle(0, 0, copyArea.width, copyArea.height));
		g2.setComposite(AlphaComposite.SrcOver);
		setQuality(g2, SPEED);
		
		//when drawing the image to g2, 
		//we should translate the copyArea (x,y) to (0,0)
		g2.drawImage(originalImage, 0, 0, copyArea.width, copyArea.height,
			copyArea.x, copyArea.y, copyArea.x + copyArea.width, 
			copyArea.y + copyArea.height, null);
		g2.dispose();
		
		ImageUtilities.prepImageForTiger(newImage, false);
		
		return newImage;
	}

	//remove items from scratchLayers when their actions have been performed
	ActionManagerListener rebuildScratchLayersListener = new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent event) {
			// Only the layer whose action ID matches is dropped; the cached composite is
			// invalidated on every action, matched or not.
			scratchLayers.processAction(event.getSourceAction().getActionID());
		}
	};
	
	

	protected final ApplicationFrame frame;

	/**
	 * An invisible cursor with its hot spot at (0,0); null when headless.
	 */
	public static final Cursor transparentCursor;
	static {
		// Cursors cannot be created without a display, so headless code must cope with a null
		// transparentCursor.
		if(GraphicsEnvironment.isHeadless()) 
			transparentCursor = null;
		else {
			// A fresh ARGB pixel is fully transparent, which makes the cursor invisible.
			BufferedImage transparentPixel = ImageUtilities.checkoutImage(1, 1,
				BufferedImage.TYPE_INT_ARGB);
			transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor(
				transparentPixel, new Point(0, 0), "invisiblecursor");
		}			
	}
	
	/**
	 * Null when headless, like transparentCursor.
	 */
	public static final Cursor eyedropperCursor;
	static {
		if(GraphicsEnvironment.isHeadless()) 
			eyedropperCursor = null;
		else
			eyedropperCursor = Tech4Learning.createCursor(
				"resources/eyedropper.gif", new Point(3, 13), "Eyedropper");
	}

	public Painter() {
		// With no frame, no scratch-layer listener is registered, and methods that read frame will
		// fail.
		this(null);
	}

	public Painter(ApplicationFrame frame) {
		this.frame = frame;
		if(frame != null)
			frame.getDocumentManager().addActionListener(rebuildScratchLayersListener);
		Tablet.initialize();
	}

	/**
	 * Used by mouseDrag to constrain to x/y axis movement
	 * when shift is pressed. Subclasses of painter should override
	 * this if they do not want constrained movement.
	 */
	protected boolean doShiftConstraint() {
		return true;
	}

	/**
	 * These lowercase fields are separate from prevX/prevY, which the shift constraint uses.
	 */
	int prevx = Integer.MIN_VALUE;
	int prevy = Integer.MIN_VALUE;

	enum PaintMethod {
		OVERLAY,
			
			ERASE,
			
			FILTER
	}

	int image_width = 0;
	int image_height = 0;

	protected BufferedImage scratchImage;

	protected BufferedImage scratchOverlay;

	protected RectangularBlockArea scratchBlockArea;

	protected PaintMethod paintMethod = PaintMethod.OVERLAY;

	protected int lastOverlayCompositeRule = AlphaComposite.SRC_OVER;

	protected long transactionID = -1;

	protected ScratchLayers scratchLayers = new ScratchLayers(this);

	/**
	 * Only a VisualImage counts as a target; any other leading selection gives null.
	 */
	public VisualMember getTargetMember() {
		SelectionModel s = frame.getSelectionModel();
		Object m = s.getLeadingSelection();
		if(m instanceof VisualImage)
			return (VisualMember) m;
		else
			return null;
	}
	
	public VisualComponentControls getVisualComponentControls() {
		return null;
	}

	protected VisualImage vi;

	public Paint getPaint() {
		return PaintObservable.get(frame).getPaint();
	}

	protected VisualCanvasPanel getVCP() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if(vcp == null)
			System.err.println("Painter could not locate a VisualCanvasPanel.");
		return vcp;
	}

	protected void repaintSegment(float s, int x1, int y1, int x2, int y2) {
		repaintSegment(s, x1, y1, x2, y2, true);
	}

	Toolkit tk = Toolkit.getDefaultToolkit();

	/**
	 * The corners may come in any order; the rectangle is normalised to a non-negative width and
	 * height.
	 */
	protected void repaintSegment(float s, int x1, int y1, int x2, int y2,
		boolean translate) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if(vcp == null)
			return;
		VisualMember m = getTargetMember();
		if(m == null)
			return;
		int x;
		int w;
		int y;
		int h;
		if(x2 >= x1) {
			x = x1;
			w = x2 - x1;
		} else {
			x = x2;
			w = x1 - x2;
		}
		if(y2 >= y1) {
			y = y1;
			h = y2 - y1;
		} else {
			y = y2;
			h = y1 - y2;
		}
		// widen the region by the zoomed brush size
		double ts = s * vcp.getZoom();
		// Half the zoomed brush on each side: with s = 10 at zoom 2, ts = 20, so a segment from
		// (50,50) to (60,50) repaints (40,40,30,20).
		Rectangle r = new Rectangle((int) (x - ts / 2d), (int) (y - ts / 2d),
			(int) (w + ts), (int) (h + ts));
		repaintSegment(r, translate);
	}

	protected void repaintSegment(Rectangle r, boolean translate) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if(vcp == null)
			return;
		VisualMember m = getTargetMember();
		if(m == null)
			return;
		// With translate, r is taken as relative to the member and shifted by its offset from the
		// canvas before repainting.
		if(translate) {
			// offset by the member's screen position relative to the canvas
			Rectangle2D mr = vcp.transformToScreen(m.getBounds());
			Rectangle2D cr = vcp.transformToScreen(vcp.getCanvas().getBounds());
			int ox = (int) (cr.getX() - mr.getX());
			int oy = (int) (cr.getY() - mr.getY());
			r.translate(-ox, -oy);
		}
		// The union of every region repainted since the last mouse press; getEffectedRect reads it
		// back.
		if(totalRepaintedRect == null)
			totalRepaintedRect = new Rectangle2D.Double(r.x, r.y, r.width, r.height);
		else
			Rectangle2D.union(totalRepaintedRect, r, totalRepaintedRect);
		vcp.getContentPanel().repaint(r);
		// Flushes pending drawing so each stroke segment shows up while the mouse is still moving.
		tk.sync();
	}

	Runnable blocker = new Runnable() {
		public void run() {}
	};

	Rectangle2D totalRepaintedRect;

	/**
	 * Returns null with no canvas or no target, the member bounds when nothing has been repainted
	 * yet, and otherwise the repainted area in abstract coordinates clipped to the member.
	 */
	protected Rectangle2D getEffectedRect() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if(vcp == null || getTargetMember() == null)
			return null;
		if(totalRepaintedRect == null)
			// nothing repainted yet: use the whole member bounds
			return getTargetMember().getBounds();
		Rectangle2D inter = new Rectangle2D.Double();
		Rectangle2D.intersect(getTargetMember().getBounds(), vcp
			.transformToAbstract(totalRepaintedRect), inter);
		return inter;
	}

	/**
	 * Returns a cursor image outlining the brush shape of the given type and
	 * diameter.
	 * 
	 * @param type a brush shape constant, as defined in BrushMaker
	 * @param s the cursor diameter
	 * @return a BufferedImage containing the cursor shape
	 */
	public static Image getCursor(int type, float s) {
		// The size is truncated to an int, so s = 7.9 gives a 7x7 image; a size below 1 makes
		// BufferedImage throw.
		BufferedImage c = new BufferedImage((int) s, (int) s,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1));
		// The shape is one pixel smaller than the image so its 1-pixel outline stays inside it.
		Shape shape = BrushMaker.getShape(type, s - 1)[0];
		if(shape != null)
			g.draw(shape);
		else
			// fall back to an oval outline
			g.drawOval(1, 1, (int) s - 2, (int) s - 2);
		g.dispose();
		return c;
	}
	
	public static void setQuality(Graphics2D g, int setting) {
		// Any value other than QUALITY or SPEED falls through to the default hints.
		switch(setting) {
			case QUALITY:
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				break;
				
			case SPEED:
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_SPEED);
				break;
				
			default: // DEFAULT
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_DEFAULT);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_DEFAULT);
				g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
		}
	}
	
	public void addPaintingListener(PaintingListener l) {
		if(!paintingListeners.contains(l))
			paintingListeners.add(l);
	}
	
	private void firePaintingListeners(boolean isPainting) {
		PaintingEvent e = new PaintingEvent(this, isPainting);
		for(PaintingListener l : paintingListeners)
			l.stateChanged(e);
	}
	
	
	public final void mouseClicked(MouseEvent e) {
		doMouseClicked(e);
	}
	
	protected void doMouseClicked(MouseEvent e) {
		
	}

	public final void mousePressed(MouseEvent e) {
		// Listeners hear painting start before any subclass press handling runs.
		firePaintingListeners(true);
		
		// pause background jobs while painting
		if(JobManager.background.isEnabled()) {
			bgWasActive = true;
			JobManager.background.setEnabled(false);
		}
		// Resetting here makes getEffectedRect cover only the current stroke.
		totalRepaintedRect = null;
		doMousePressed(e);
	}

	protected void doMousePressed(MouseEvent e) {
	}
	
	boolean bgWasActive = false;

	public final void mouseReleased(MouseEvent e) {
		// Re-enabled before doMouseReleased, so jobs may resume while the subclass finishes the
		// stroke.
		if(bgWasActive) {
			JobManager.background.setEnabled(true);
			bgWasActive = false;
		}
		doMouseReleased(e);
		// Reset after the subclass handler, so the next drag starts with no axis lock.
		wasShiftDown = false;
		firePaintingListeners(false);
	}
	
	protected void doMouseReleased(MouseEvent e) {
	}

	public final void mouseEntered(MouseEvent e) {
		setCursorLocation(e);
		doMouseEntered(e);
	}

	protected void doMouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
		setCursor((BufferedImage) null);
		doMouseExited(e);
	}

	protected void doMouseExited(MouseEvent e) {
	}
	
	public final void mouseDragged(MouseEvent e) {

		int x = e.getX();
		int y = e.getY();
		boolean shiftDown = e.isShiftDown();
		// Shift lock: while Shift is held, movement is summed on each axis until one sum passes 10
		// pixels; the axis with the larger sum, X on a tie, is then locked for the rest of the
		// drag.
		if(doShiftConstraint() && shiftDown) {
			if(wasShiftDown) {
				if(shiftAxis == SHIFT_AXIS_Y)
					x = prevX;
				else if(shiftAxis == SHIFT_AXIS_X)
					y = prevY;
				// The event is rebuilt with the constrained coordinates so subclasses only ever
				// see axis-locked positions.
				e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e
					.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e
					.getButton());
			} else {
				// prevX/prevY start at 0, so the first measured step may count the distance from
				// the origin.
				shiftXctr += Math.abs(x - prevX);
				shiftYctr += Math.abs(y - prevY);
				if(shiftXctr > 10 || shiftYctr > 10) {
					if(shiftXctr >= shiftYctr)
						shiftAxis = SHIFT_AXIS_X;
					else
						shiftAxis = SHIFT_AXIS_Y;
					wasShiftDown = true;
				}
			}
		} else {
			// Releasing Shift mid-drag clears the counters so the next Shift press picks a new
			// axis.
			shiftXctr = shiftYctr = 0;
			wasShiftDown = shiftDown;
		}
		// Stored after constraint, so the locked coordinate stays fixed from event to event.
		prevX = x;
		prevY = y;
		setCursorLocation(e);

		doMouseDragged(e);
	}

	boolean wasShiftDown = false;

	int shiftAxis;

	int shiftXctr = 0;

	int shiftYctr = 0;

	int prevX, prevY;

	private final static int SHIFT_AXIS_X = 0;

	private final static int SHIFT_AXIS_Y = 1;

	protected void doMouseDragged(MouseEvent e) {
	}

	public final void mouseMoved(MouseEvent e) {
		setCursorLocation(e);
		doMouseMoved(e);
	}

	protected void doMouseMoved(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		doKeyTyped(e);
	}

	public void doKeyTyped(KeyEvent e) {
	}

	public final void keyPressed(KeyEvent e) {
		doKeyPressed(e);
	}

	public void doKeyPressed(KeyEvent e) {
		// the Alt key temporarily switches to the eyedropper
		if(e.getKeyCode() == KeyEvent.VK_ALT && frame != null) {
			VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
			if(vcp != null)
				EyedropperListener.enterWithKeyTrigger(vcp, KeyEvent.VK_ALT);
		}
	}

	public final void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		// Releasing Shift ends the axis lock even if the mouse has not moved since.
		if(key == KeyEvent.VK_SHIFT){
			shiftXctr = shiftYctr = 0;
			wasShiftDown = false;
		}
		doKeyReleased(e);			
	}

	public void doKeyReleased(KeyEvent e) {
	}

	/**
	 * Set the cursor to an image
	 */
	public void setCursor(BufferedImage b) {
		// Does nothing when no document editor is selected or its canvas has no
		// "brushShapePaintControl" client property.
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		if(docEditor == null)
			return;
		BrushShapePaintControl c = (BrushShapePaintControl) docEditor
			.getVisualCanvasPanel().getClientProperty(
				"brushShapePaintControl");
		if(c != null) {
			c.setCursorImage(b);
			// A null image clears the cursor image and keeps the last recorded size.
			if(b != null) {
				image_width = b.getWidth();
				image_height = b.getHeight();
			}
		}
	}

	/**
	 * Set an actual cursor, e.g. the eyedropper cursor, on the brush shape
	 * paint control of the selected document editor.
	 */
	public void setCursor(Cursor cursor) {
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		if(docEditor == null)
			return;
		BrushShapePaintControl c = (BrushShapePaintControl) docEditor
			.getVisualCanvasPanel().getClientProperty(
				"brushShapePaintControl");
		if(c != null) {
			c.setCursor(cursor);
		}
	}

	/**
	 * Set the cursor to a shape
	 */
	public void setCursor(Shape s) {
		DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();
		if(docEditor == null)
			return;
		BrushShapePaintControl c = (BrushShapePaintControl) docEditor
			.getVisualCanvasPanel().getClientProperty(
				"brushShapePaintControl");
		if(c != null) {
			c.setCursorShape(s);
			// The cursor image size follows the bounds of the passed shape.
			image_width = (int)s.getBounds2D().getWidth() + 4;
			image_height = (int)s.getBounds2D().getHeight() + 4;
		}
	}

	/**
	 * Called from mouse events as part of the cursor management. Painters
	 * can override this to update their cursor for the event's location.
	 */
	protected void setCursorLocation(java.awt.event.MouseEvent e) {
	}

	/**
	 * Returns true when the "cursors.key" preference is set to 2.
	 */
	protected boolean isAltCursor() {
		// With no stored value the default 2 applies, so this returns true.
		int pref = PreferenceManager.roaming.getInt("cursors.key", 2);
		if(pref == 2)
			return true;
		else
			return false;
	}

	public ApplicationFrame getApplicationFrame() {
		return frame;
	}
	
	//---------------------------------------------------------
    public class PaintingEvent extends ChangeEvent {

    	/**
    	 * True in the event fired from mousePressed, false in the one fired from mouseReleased.
    	 */
    	private boolean isPainting;
    	
        public PaintingEvent(Object source, boolean isPainting) {
            super(source);
            this.isPainting = isPainting;
        }
        
        /**
         * Returns the painting state.
         *
         * @return true when painting starts, false when it ends.
         */
        public boolean isPainting() {
            return isPainting;
        }

        
    }
    
    public interface PaintingListener {
        public void stateChanged(PaintingEvent e);
    }

}
