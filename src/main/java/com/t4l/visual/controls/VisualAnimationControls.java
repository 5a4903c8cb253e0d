/*
 * Turns mouse events on a non-GIF animation member into playback commands, but only while the
 * canvas panel is in playback mode. processEvent converts the pointer to screen space relative to
 * the member's corner and tests it against the member's named hotspot rectangles to pick play,
 * rewind, fast-forward, thumb or scrubber. A press records the button in lastclick and the member
 * in clickedAnimation, and rewind or fast-forward also hand a runnable to the background
 * scheduler. A release acts only on the same button it was pressed on. Outside the controls strip,
 * a press pauses a running animation and a double-click starts it again.
 */
package com.t4l.visual.controls;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/** Controls for manipulating an animation control.
 */
public class VisualAnimationControls extends VisualComponentControls {
	private static final int NOT_CONSUMED = 0;
    private static final int CONTROLS_CONSUMING = 1;
    private static final int SCROLLBAR_CONSUMING = 2;
    
    private MouseEvent lastEvent;
    private Point2D lastPoint;
    private AffineTransform lastScreenTransform;
    private AffineTransform lastAbstractTransform;
    
    int mouseIsDown;
    
    /**
     * Set on every press and cleared on every release; the rewind and fast-forward runnables read
     * it and stop themselves once it is null.
     */
    VisualAnimationMember clickedAnimation;
    
	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp, docEditor);
	}
	
	/**
	 * Always reports no hit, so these controls never claim a point for themselves and all handling
	 * happens in processEvent.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}
	
	/** Not used.
	 */
	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Draws nothing and reports false.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	/**
	 * Button code from the last press on the controls strip, or -1. A release acts only if it
	 * lands on the same code, so pressing play and releasing over rewind does nothing.
	 */
	transient int lastclick = -1;
	
	/**
	 * Returns true only when the event was fully handled: a pause or start from the picture area,
	 * or a thumb drag. Any other case returns false, even when it changed state.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		VisualCanvas c = vcp.getCanvas();
		
		if (c == null) {
			return false;
		}
		
		if (!(e instanceof MouseEvent)) {
			return false;
		}
		
		if (vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE) {
			return false;
		}
		
		// GIF animations and other member types are left unhandled.
		if (p != null && m != null && m.contains(p)) {
			if (!(m instanceof VisualAnimationMember)) {
				return false;
			} else if (m instanceof VisualGIFAnimationMember) {
				return false;
			}
			
			VisualAnimationMember anim = (VisualAnimationMember)m;
			
			Rectangle2D r2d = vcp.transformToScreen(anim.getBounds());
			Point2D rp = new Point2D.Float((float)p.getX(), (float)p.getY());
			rp.setLocation(rp.getX() - anim.getBounds().getX(), rp.getY() - anim.getBounds().getY());
			
			// arp is the pointer in screen pixels relative to the member's top-left corner, which
			// is the space the hotspot rectangles are tested in. For example, bounds at screen
			// (100,50) and a pointer at screen (130,70) give arp (30,20).
			Point2D arp = vcp.transformToScreen(p);
			arp.setLocation(arp.getX() - r2d.getX(), arp.getY() - r2d.getY());
			
			// With no hotspot table the member shows no controls and the event is ignored.
			Hashtable controlsRects = anim.getControlHotspots();
			
			if (controlsRects == null) {
				return false;
			}
			
			Rectangle2D r = (Rectangle2D)controlsRects.get("controlsrect");
			
			// The cached drag state is cleared for every event that gets this far and is refilled
			// only by a drag.
			lastEvent = null;
			lastPoint = null;
			lastScreenTransform = null;
			lastAbstractTransform = null;
			
			if (r == null || !r.contains(arp)) {
				MouseEvent mouseEvent = (MouseEvent)e;
				
				// A press on a paused or stopped animation still records clickedAnimation but is
				// not consumed.
				if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
					clickedAnimation = anim;
					if (anim.isRunning()) {
						anim.pause();
						return true;
					}
				} else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
					clickedAnimation = null;
				} else if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED && mouseEvent.getClickCount() == 2) {
					if (anim.isPaused() || !anim.isRunning()) {
						anim.start();
						return true;
					}
				}
				
				return false;
			}
			
			// Tests run in order and the first match wins. The thumb gets code 4 and the scrubber
			// code 3, codes used only within this method. A point inside the strip but outside
			// every button stays -1.
			int click = -1;
			
			if (((Rectangle2D)controlsRects.get("playrect")).contains(arp)) {
				click = VisualAnimationMember.PLAY_BUTTON;
			} else if (((Rectangle2D)controlsRects.get("rewrect")).contains(arp)) {
				click = VisualAnimationMember.REW_BUTTON;
			} else if (((Rectangle2D)controlsRects.get("ffwrect")).contains(arp)) {
				click = VisualAnimationMember.FFW_BUTTON;
			} else if (((Rectangle2D)controlsRects.get("thumbrect")).contains(arp)) {
				click = 4;
			} else if (((Rectangle2D)controlsRects.get("scrubberrect")).contains(arp)) {
				click = 3;
			}
			
			MouseEvent mouseEvent = (MouseEvent)e;
			
			if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
				
				clickedAnimation = anim;
				lastclick = click;
				
				// Play and thumb only mark the button as pressed. Rewind and fast-forward also
				// pass their runnable to the scheduler with 200 as the timing argument.
				if (click == VisualAnimationMember.PLAY_BUTTON) {
					anim.setControllerButtonClick(click);
				} else if (click == VisualAnimationMember.REW_BUTTON) {
					anim.setControllerButtonClick(click);
					BackgroundRunnableScheduler.scheduleTimedRunnable(rewRunnable, 200);
				} else if (click == VisualAnimationMember.FFW_BUTTON) {
					anim.setControllerButtonClick(click);
					BackgroundRunnableScheduler.scheduleTimedRunnable(ffwRunnable, 200);
				} else if (click == 4) {
					anim.setControllerButtonClick(click);
				}
				
			} else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
				if (lastclick == click) {
					if (click == VisualAnimationMember.PLAY_BUTTON) {
						if (!anim.isRunning() || anim.isPaused()) {
							anim.start();
						} else {
							anim.pause();
						}
						lastclick = -1;
					} else if (click == VisualAnimationMember.REW_BUTTON) {
						// If the rewind runnable is still running it is stopped. Otherwise the
						// release steps time back by five once.
						if (BackgroundRunnableScheduler.isRunning(rewRunnable)) {
							BackgroundRunnableScheduler.stopRunnable(rewRunnable);
						} else {
							anim.incrementTime(-5);
						}
					} else if (click == VisualAnimationMember.FFW_BUTTON) {
						if (BackgroundRunnableScheduler.isRunning(ffwRunnable)) {
							BackgroundRunnableScheduler.stopRunnable(ffwRunnable);
						} else {
							anim.incrementTime(5);
						}
					} else if (click == 3) {
						Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
						// per is the pointer's fraction across the scrubber, not clamped. For
						// example, minX 20, width 200 and arp.x 70 give 0.25. A pointer outside
						// the scrubber's width would give a value below 0 or above 1.
						double per = (arp.getX()-sr.getMinX() ) / sr.getWidth();
						
						anim.setTime((float)per);
					}
					
					// Clears the pressed look. lastclick is reset to -1 only for play.
					anim.setControllerButtonClick(-1);
				}
				clickedAnimation = null;
			} else if (((MouseEvent)e).getID() == MouseEvent.MOUSE_DRAGGED) {
				
				lastEvent = (MouseEvent)e;
				lastPoint = (Point2D)p.clone();
				lastScreenTransform = (AffineTransform)screenTransform.clone();
				lastAbstractTransform = (AffineTransform)abstractTransform.clone();
	
				// A drag that began on the thumb scrubs continuously, using the same fraction
				// formula as a scrubber release.
				if (lastclick == 4) {
					Rectangle2D sr = (Rectangle2D)controlsRects.get("scrubberrect");
					double per = (arp.getX() - sr.getMinX()) / sr.getWidth();
					
					anim.setTime((float)per);
					return true;
				}
			}
			
			return false;
			
		} else {
			return false;
		}
	}
	
	/**
	 * On each run it steps time back by one while the current time is above zero. Once the release
	 * has cleared clickedAnimation it stops itself.
	 */
	Runnable rewRunnable = new Runnable() {
		public void run() {
			if (clickedAnimation == null) {
				BackgroundRunnableScheduler.stopRunnable(this);
				return;
			}
			
			if (clickedAnimation.getCurrentTime() > 0) {
				clickedAnimation.incrementTime(-1);
			}
		}
	};
	
	/**
	 * Mirrors rewRunnable, stepping forward by one while the current time is below the duration.
	 */
	Runnable ffwRunnable = new Runnable() {
		public void run() {
			if (clickedAnimation == null) {
				BackgroundRunnableScheduler.stopRunnable(this);
				return;
			}
			
			if (clickedAnimation.getCurrentTime() < clickedAnimation.getDuration()) {
				clickedAnimation.incrementTime(1);
			}
		}
	};
}
