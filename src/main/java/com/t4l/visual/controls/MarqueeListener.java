package com.t4l.visual.controls;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.visual.VisualMember;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;

/**
 * A listener for the mouse and key events of a marquee selection.
 * 
 */

public interface MarqueeListener extends MouseListener, MouseMotionListener,
    KeyListener
{

    /**
     * Shared cursors for marquee-style tools. The lasso and wand cursors are built from the image
     * resources with the hotspots given here.
     */
    public static final Cursor crosshairCursor =
        Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
    public static final Cursor moveCursor =
        MiscAWT.getMoveCursor();
    public static final Cursor waitCursor =
        Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

    public static final Cursor lassoCursor =
        Tech4Learning.createCursor( "visual/resources/cursorLasso.gif",
        new Point( 3, 15 ), "Lasso Selection Tool" );

    public static final Cursor wandCursor =
        Tech4Learning.createCursor( "visual/resources/cursorWand.gif",
        new Point( 6, 6 ), "Wand Selection Tool" );

    /**
     * Specifies whether paste actions on the host canvas should be handled in
     * marquee mode rather than direct or object mode.
     */
    public void setPasteInMarqueeMode( boolean pasteInMarqueeMode );

    public boolean isPasteInMarqueeMode();

    public boolean hasSelection();

    public void setCropMenuItem( JMenuItem cropMenuItem );

    /**
     * Only meaningful while hasSelection() returns true.
     */
    public void invertSelection();

    public void eraseOutside();

    /**
     * Turns the current selection into a new canvas member and returns it.
     */
    public VisualMember convertSelectionToSticker();

    /**
     * Removes a visible selection, if any. Returns true if a selection was
     * removed.
     */
    public boolean unselect();

    /**
     * Sets whether a crop is in progress.
     */
    public void setCropping( boolean b );

}//end interface MarqueeListener
