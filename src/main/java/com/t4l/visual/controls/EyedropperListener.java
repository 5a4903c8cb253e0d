package com.t4l.visual.controls;

import com.t4l.awt.MiscAWT;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * An eyedoloper tool listener.
 * 
 */

public class EyedropperListener extends MouseInputAdapter
    implements KeyListener, WindowFocusListener
{

    private static final String EYEDROPPER_KEY = "t4l.eyedropperListener";

    /**
     * The listener must already be registered on vcp through its constructor; otherwise the mode
     * is set but no exit key is recorded.
     */
    public static void enterWithKeyTrigger(VisualCanvasPanel vcp, int keyCode)
    {
	// The mode is set first; the property change listener ignores the eyedropper mode, so the
	// earlier mode is kept as the mode to revert to.
	vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE);
	EyedropperListener l = get(vcp);

	// Releasing this key returns the panel to the previous mode.
	if (l != null)
	    l.keyCodeForExit = keyCode;
    }//end enterWithKeyTrigger(...)

    public static void enterWithMouseTrigger(VisualCanvasPanel vcp)
    {
	vcp.setMode(VisualCanvasPanel.EYEDROPPER_MODE);
	EyedropperListener l = get(vcp);
	// The next mouse release returns the panel to the previous mode.
	if (l != null)
	    l.exitOnMouseRelease = true;
    }//end enterWithMouseTrigger(...)

    public static ScrollablePreview.WorkspaceMode getModeToRevertTo(
    	VisualCanvasPanel vcp)
    {
	EyedropperListener l = get(vcp);
	if (l != null && l.modeToRevertTo != null)
	    return l.modeToRevertTo;

	//Sane default:
	return ScrollablePreview.ScrollablePreviewWorkspaceMode.DEFAULT_MODE;
    }//end getModeToRevertTo(...)

    /**
     * Exit the eye dropper mode, reverting to the previous mode on
     * <code>vcp</code> if possible (i.e. if it has not changed to a
     * different value in the meantime).
     * 
     */
    public static void exit(VisualCanvasPanel vcp)
    {
	EyedropperListener l = get(vcp);
	if (l != null)
	    l.revertModeIfPossible();
    }//end exit

    // ================= NON-STATIC ============================

    public EyedropperListener(VisualCanvasPanel vcp)
    {
	this.vcp = vcp;
	vcp.addMouseListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
	vcp.addMouseMotionListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
	vcp.addKeyListener(this, VisualCanvasPanel.EYEDROPPER_MODE);
	vcp.addPropertyChangeListener(new PropertyChangeListener()
	{
	    public void propertyChange(PropertyChangeEvent e)
	    {
		if ("mode".equals(e.getPropertyName()))
		    refreshModeToRevertTo();
	    }//end propertyChange
	});//end anonymous PropertyChangeListener class

	// The panel's client property is how the static helpers find this listener, so only one
	// listener per panel is reachable through them.
	vcp.putClientProperty(EYEDROPPER_KEY, this);
	refreshModeToRevertTo();
    }//end Constructor

    /**
     * Records the current mode as the mode to revert to when exiting, unless
     * the eyedropper mode is current, and clears the exit triggers.
     * 
     */
    private void refreshModeToRevertTo()
    {
	ScrollablePreview.WorkspaceMode
	    currentMode = vcp.getMode();
	
	// A switch into the eyedropper mode is not recorded, so the mode to revert to always stays a
	// non-eyedropper mode. Any other mode change also clears the pending exit triggers.
	if (currentMode != VisualCanvasPanel.EYEDROPPER_MODE)
	{
	    modeToRevertTo = currentMode;
	    keyCodeForExit = -1;
	    exitOnMouseRelease = false;
	}//end if not eyedropper mode
    }//end refreshModeToRevertTo()

    // ===================== STATIC =================================
    private static EyedropperListener get(VisualCanvasPanel vcp)
    {
    	if (vcp == null)
    		return null;
    		
    EyedropperListener l =
	    (EyedropperListener)vcp.getClientProperty(EYEDROPPER_KEY);

	if (l == null)
	    return null;

	// The application frame may not exist when the panel is built, so the focus listener is
	// attached lazily, at most once, the first time a frame is found.
	if (!l.addedToApplicationFrame && vcp.getApplicationFrame() != null)
	{
	    vcp.getApplicationFrame().addWindowFocusListener(
		    new WeaklyReferencedListener(l));
	    l.addedToApplicationFrame = true;
	}//end if not yet added to window

	return l;
    }//end get(...)

    //==================== HELPERS ============================
    private void capture(Point p, Component comp)
    {
	// The point is converted to screen coordinates in place, so the caller's Point is changed. The
	// colour is read from the screen, not from the document.
	SwingUtilities.convertPointToScreen(p, comp);
	Color c = MiscAWT.getScreenPixelColor(p.x, p.y);
	JFrame frame = vcp.getApplicationFrame();
	PaintObservable.get(frame).setPaint(c);
    }//end capture

    //==================== MOUSE METHODS ==================

    @Override
    public void mouseDragged(MouseEvent e)
    {
	Point p = e.getPoint();
	capture(p, e.getComponent());
    }//end mouseDragged(...)

    @Override
    public void mousePressed(MouseEvent e)
    {
	Point p = e.getPoint();
	capture(p, e.getComponent());
    }//end mousePressed(...)
    
    /**
     * If we are supposed to exit on mouse release, perform that behavior here.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
    	if (exitOnMouseRelease)
    		revertModeIfPossible();
    }//end mouseReleased(...)

    private void revertModeIfPossible()
    {
    	// Nothing happens if the mode has already moved away from the eyedropper mode, so a mode
    	// chosen in the meantime is not overwritten.
    	if (modeToRevertTo != null && vcp.getMode() ==
    		VisualCanvasPanel.EYEDROPPER_MODE)
	{
	    vcp.setMode(modeToRevertTo);
	}//end if in eyedropper mode
    }//end revertModeIfPossible()

    //==================== KEY EVENTS =========================
    public void keyPressed(KeyEvent e)
    {
    }//end keyPressed(...)

    /**
     * If the exit key is released, exit here.
     */
    public void keyReleased(KeyEvent e)
    {
    	if (keyCodeForExit == -1)
    		return;
    	
    	if (e.getKeyCode() == keyCodeForExit)
    		revertModeIfPossible();
    }//end keyReleased(...)

    public void keyTyped(KeyEvent e)
    {
    }//end keyTyped(...)

    //===================== FOCUS EVENTS =======================
    public void windowGainedFocus(WindowEvent e)
    {
    }//end windowGainedFocus(...)

    /**
     * Leaves the eyedropper mode when the application frame loses focus.
     */
    public void windowLostFocus(WindowEvent e)
    {
	revertModeIfPossible();
    }//end windowLostFocus(...)

    //============== MEMBERS ==================================
    
    VisualCanvasPanel vcp;
    ScrollablePreview.WorkspaceMode modeToRevertTo;
    
    //============ IDENTIFIER MEMBERS ==========================

    /**
     * If false, then this object needs to be added to the top-level
     * WindowFocusListener list.
     */
    boolean addedToApplicationFrame = false;

    //============== JOB MEMBERS =============================
    /**
     * If a key is pressed, this will hold the integer key code that can cause a
     * switchOut from the eyedropper mode. -1 means no key code is set.
     */
    int keyCodeForExit = -1;

    /**
     * If this value is true, then the next mouse release event will trigger an
     * automatic switchout mode.
     */
    boolean exitOnMouseRelease = false;

}//end class EyedropperListener
