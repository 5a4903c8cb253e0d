/*
 * Base for canvas tools that build a shape from mouse input and then add it to the canvas as an
 * action. Every mouse event first checks an eyedropper flag stored on the canvas: in that mode,
 * presses and drags copy fill and stroke from whatever is under the pointer. Otherwise, a press
 * with no unfinished shape calls createShape, and other events go to the subclass hooks. Shapes in
 * progress sit in pendingShapes and are painted as an overlay. commitShape finishes the newest
 * unsent shape, wraps it in an AddAction with a hook that purges a pending entry once the action
 * runs, and performs it. Action performing is paused on press and resumed on release, commit or
 * reset.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public abstract class ShapeAddingMode extends AbstractModeListener
{
    /**
     * Pairs a shape with a flag that is set once its add action has been handed to the action
     * manager. getNewShape and commitShape skip flagged entries, so a shape still waiting to be
     * purged is painted but no longer edited or committed.
     */
    private static class UncommittedShape
    {
        VisualShape shape;
        boolean sentToActionQueue = false;

        UncommittedShape(VisualShape shape)
        {
            this.shape = shape;
        }
    }

    public ShapeAddingMode(VisualCanvasPanel vcp, DocumentEditor documentEditor, ScrollablePreview.WorkspaceMode mode)
    {
        super(vcp, documentEditor, mode);
        vcp.getActionManager().addActionListener(actionListener);
        vcp.addPropertyChangeListener(modeChangeListener);
        // Every ShapeAddingMode built for the same panel appends itself to one shared Vector in
        // the panel's "shapeAddingList" client property. The first one to arrive creates that
        // Vector.
        Vector v = (Vector) vcp.getClientProperty("shapeAddingList");
        if (null == v)
        {
            v = new Vector();
            vcp.putClientProperty("shapeAddingList", v);
        }
        v.add(this);
    }

    ///////////////////////////////////////////////////////////////////////
    // Uncommitted shape stuff

    /** Shapes that are being created but have not been committed yet.
     */
    private List<UncommittedShape> pendingShapes = new Vector<UncommittedShape>();

    /**
     * Appends under the list's lock, so the newest shape is always last; getNewShape's backward
     * scan relies on this order.
     */
    public void addPendingShape(VisualShape shape)
    {
        synchronized (pendingShapes)
        {
            pendingShapes.add(new UncommittedShape(shape));
        }
    }

    /**
     * Remembers the previous mode, starting from the default mode, and silently commits only when
     * the panel leaves this tool's mode. For example, going from this mode to another commits, but
     * entering this mode or moving between two other modes does nothing.
     */
    PropertyChangeListener modeChangeListener = new PropertyChangeListener()
    {
        ScrollablePreview.WorkspaceMode oldMode = ScrollablePreview.DEFAULT_MODE;
        public void propertyChange(PropertyChangeEvent e)
        {
            if(e.getPropertyName().equals("mode"))
            {
                ScrollablePreview.WorkspaceMode newMode = vcp.getMode();
                if( oldMode != newMode && oldMode == mode )
                {
                    commitShape(true);
                }
                oldMode = newMode;
            }
        }
    };

    /** Refreshes the attributes of any uncommited shapes of every
     * ShapeAddingMode registered with the VisualCanvasPanel.
     */
    @SuppressWarnings("unchecked")
    public static void refreshAttributesFromEditors(VisualCanvasPanel vcp)
    {
        // Calls the instance refresh on each mode found for this panel.
        ShapeAddingMode m[] = getMultiple(vcp, ShapeAddingMode.class);
        for(int i=0; i<m.length; i++)
            m[i].refreshAttributesFromEditors();
    }

    /**
     * Ignores AddPointAction events so that adding points to a shape in progress does not discard
     * it. Any other event whose isSelfAction() is true resets this mode, which clears all pending
     * shapes and releases locks, and then repaints the whole canvas.
     */
    ActionManagerListener actionListener = new ActionManagerListener()
    {
        public void actionPerformed(ActionManagerEvent e)
        {
            Action sourceAction = e.getSourceAction();

            // Don't respond to add point actions
            if( sourceAction instanceof AddPointAction )
                return;


            if(e.isSelfAction())
            {
                reset();
                vcp.getRepaintable().repaintAll();
            }


        }
    };

    /** Returns the shape which HAS NOT been finished.
     * If the shape has been finished we return null.
     */
    public VisualShape getNewShape()
    {
        synchronized (pendingShapes)
        {
            // Scans from the end, so the most recently added unsent shape wins. Returns null when
            // the list is empty or every entry has been sent.
            for (int i=pendingShapes.size()-1; i>=0; i--)
            {
                if (!pendingShapes.get(i).sentToActionQueue)
                    return pendingShapes.get(i).shape;
            }
            return null;
        }
    }

    /**
     * Never claims a hit, so this mode does not take clicks on existing components.
     */
    public boolean contains(VisualComponent c, Point2D p)
    {return false; }

    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
    {
        synchronized(pendingShapes)
        {
            // Draws only on calls that are not for a specific component (c is null) and only when
            // something is pending. It works on a copy of the Graphics so the abstract transform
            // and rendering hints do not leak to the caller. Shapes already sent are still drawn
            // until their purge hook removes them.
            if (c == null && pendingShapes.size()>0)
            {
                g = (Graphics2D)g.create();
                try{
                g.setTransform(abstractTransform);
                g.setRenderingHints(VisualComponent.getRenderingHints(true));
                for (UncommittedShape pending : pendingShapes)
                    pending.shape.paint(g, false);
                return true;
                }
                finally { g.dispose(); }
            }
            return false;
        }
    }

    //////////////////////////////////////////////
    // ACTION STUFF

    /** Prepares the given new shape for an add action. */
    protected void prepShapeAddAction(VisualMember addShape)
    {
        // Applies the recorded stroke and paint to shapes. It then strips a ".snippet" suffix,
        // ignoring case: "Star.SNIPPET" (length 12) minus 8 characters becomes "Star".
        if(addShape instanceof VisualShape)
        {
            StrokeEditor.assignRecordedStroke((VisualShape)addShape, vcp, false);
            FillableEditor.assignRecordedPaint((VisualShape)addShape, vcp);
        }
        String name = addShape.getName();
        if( name != null && name.toLowerCase().endsWith(".snippet") )
            addShape.setName( name.substring(0, name.length()-".snippet".length()) );
    }

    /** Should we select the shape after completion, or should
     * the canvas be selected instead?
     */
    protected abstract boolean getSelectShapeAfterCompletion();

    /** Creates an action that adds the given member to the canvas.
    * @param canvas The canvas the member is added to.
    * @param m The member to add.
    */
    private AddAction createAddAction(VisualCanvas canvas, VisualMember m)
        throws LockedException
    {
        DocumentEditor docEditor = vcp.getDocumentEditor();

        // Takes a fresh action context from the document editor's action manager.
        AddAction action =
             new AddAction(docEditor.getActionManager().newActionContext(), canvas, m, false
             , AddAction.AddType.NORMAL);

        action.setVCPCacheDirty(true);

        return action;
    }

    /**
     * doMousePressed pauses performing. Release, commitShape and doReset resume it, but release
     * does so only when getShouldPerformActionsOnMouseRelease allows it.
     */
    protected void setActionManagerPerforming(boolean mode)
    { vcp.getActionManager().setPerformingActions(mode); }

    /** Tools that should not perform pending actions when the mouse
     * is released return false here.
     */
    protected boolean getShouldPerformActionsOnMouseRelease()
    { return true; }

    ///////////////////////////////////////////////////////////////////////
    // Eyedropper tool...

    @Override
    protected boolean isLockAgainstCanvas()
    {
        // Always reports true to the inherited locking logic.
        return true;
    }

    @Override
    protected final void doMousePressed(MouseEvent e)
    {
        // In eyedropper mode, samples at the press point and keeps the eyedropper cursor.
        // Otherwise it pauses action performing first, then either starts a new shape at the press
        // point converted to canvas coordinates or passes the press to the subclass.
        if(isEyedropperMode())
        {
            Point p = e.getPoint();
            captureFillStroke(p);
            vcp.setContentCursor(eyedropperCursor);
            e.consume();
            return;
        }
        else
        {
            setActionManagerPerforming(false);

            if (getNewShape() == null)
            {
                Point2D p = vcp.transformToAbstract(e.getPoint());

                createShape((float)p.getX(), (float)p.getY(), e);
                e.consume();
                return;
            }
            else
            {
                doShapeMousePressed(e);
            }
        }
    }

    @Override
    protected final void doMouseDragged(MouseEvent e)
    {
        if(isEyedropperMode())
        {
            Point p = e.getPoint();
            captureFillStroke(p);
            e.consume();
            return;
        }
        else
            doShapeMouseDragged(e);
    }

    @Override
    protected final void doMouseEntered(MouseEvent e)
    {
        if(isEyedropperMode())
        {
            vcp.setContentCursor(eyedropperCursor);
            e.consume();
            return;
        }
    }

    @Override
    protected final void doMouseExited(MouseEvent e)
    {
        if(isEyedropperMode())
        {
            vcp.setContentCursor(eyedropperCursor);
            e.consume();
            return;
        }
    }

    @Override
    protected final void doMouseReleased(MouseEvent e)
    {
        // Resumes performing before the eyedropper check, so this also happens in eyedropper mode.
        if( getShouldPerformActionsOnMouseRelease() )
            setActionManagerPerforming(true);
        if(isEyedropperMode())
        {
            e.consume();
            return;
        }
        else
            doShapeMouseReleased(e);
    }

    @Override
    protected final void doMouseMoved(MouseEvent e)
    {
        // Holding Alt turns eyedropper mode on. Once it is on, a move without Alt turns it off. A
        // move without Alt while it is off leaves the flag untouched.
        if(e.isAltDown() || isEyedropperMode())
        {
            setEyedropperMode(e.isAltDown());
        }

        if(isEyedropperMode())
        {
            vcp.setContentCursor(eyedropperCursor);
            e.consume();
            return;
        }
        else
            doShapeMouseMoved(e);
    }

    protected boolean isEyedropperMode()
    {
        // Returns false when there is no panel, no canvas, or no stored value; otherwise the
        // stored value must be a Boolean.
        if(vcp != null)
        {
            VisualCanvas vc = vcp.getCanvas();
            if(vc != null && vc.getValue("key.eyedropper.mode") != null)
                return ((Boolean) vc.getValue("key.eyedropper.mode")).booleanValue();
        }
        return false;
    }

    protected void setEyedropperMode(boolean enabled)
    {
        VisualCanvas vc = vcp.getCanvas();
        if(vc != null )
        {
            // Stored as a transient value on the current canvas. With no canvas, only the cursor
            // changes.
            vc.setTransientValue("key.eyedropper.mode", new Boolean(enabled));
        }

        if(!enabled)
        {
            vcp.refreshCursor();
        }
        else
            vcp.setContentCursor(eyedropperCursor);
    }

    private void captureFillStroke(Point p)
    {
        HasStroke hasStroke = null;
        HasOptionalFill hasOptionalFill = null;

        // Converts the point to canvas coordinates to find the component under it, which becomes
        // the fill and/or stroke source if it implements those interfaces.
        Point2D p2 = new Point2D.Double(p.x, p.y);
        p2 = vcp.transformToAbstract(p2);
        VisualComponent c = vcp.getComponentAtPoint(p2, false, 0, false, false, true, false);
        if(c instanceof HasOptionalFill)
            hasOptionalFill = (HasOptionalFill) c;
        if(c instanceof HasStroke)
            hasStroke = (HasStroke) c;

        // With no fill source, it samples the screen pixel instead. The point is converted to
        // screen coordinates, and the color goes into the recorded paint object, which is then
        // recorded again below. Any exception is logged and leaves the fill unset.
        if(hasOptionalFill == null)
        {
            try
            {
                // Figure out the screen coordinates
                SwingUtilities.convertPointToScreen(p, vcp);

                // Negative screen coordinates (e.g. on a secondary monitor) are not sampled.
                if (p.x >= 0 && p.y >= 0)
                {
                    // Get the screen pixel color
                    Color color = MiscAWT.getScreenPixelColor(p.x, p.y);

                    // Set up the recorded paint with the sampled color
                    hasOptionalFill = FillableEditor.getRecordedPaint(vcp);
                    hasOptionalFill.setFill(color);
                    hasOptionalFill.setFillActive(true);
                }
            }
            catch(Exception e)
            { ErrorManager.println(e); }
        }

        if(hasOptionalFill != null)
            FillableEditor.recordPaint(hasOptionalFill, vcp);

        if(hasStroke != null)
            StrokeEditor.recordStroke(hasStroke, vcp);

        // Pushes the newly recorded attributes onto the shape in progress.
        refreshAttributesFromEditors();
    }

    /** Refreshes the attributes of the current uncommited shape (if any) and
     * repaints it.
     * @see #refreshAttributesFromEditors(VisualCanvasPanel)
     */
    public void refreshAttributesFromEditors()
    {
        // Applies the recorded paint to the newest unsent shape when both exist, then repaints
        // just that shape.
        HasStroke hasStroke = null;
        HasOptionalFill hasOptionalFill = FillableEditor.getRecordedPaint(vcp);
        VisualMember currentShape = getNewShape();

        if(currentShape != null)
        {
            if(hasOptionalFill != null && currentShape instanceof HasOptionalFill)
                FillableEditor.assignRecordedPaint((VisualShape)currentShape, vcp);

            if(hasStroke != null && currentShape instanceof HasStroke)
                StrokeEditor.assignRecordedStroke((HasStroke)currentShape, vcp, false);

            vcp.getRepaintable().repaint(currentShape);
        }
    }

    ////////////////////////////////////////////////////////////////
    // Hooks for subclasses

    public abstract void doShapeMouseMoved(MouseEvent e);

    public abstract void doShapeMousePressed(MouseEvent e);

    public abstract void doShapeMouseDragged(MouseEvent e);

    public abstract void doShapeMouseReleased(MouseEvent e);

    protected abstract void doCreateShape(float x, float y, MouseEvent mouseEvent);

    /**
     * Re-entry guard for commitShape: set after finishMember succeeds and always cleared in the
     * finally block.
     */
    private boolean commited = false;
    /**
     * Empty until the first commit; afterwards holds the ID of the last add action performed.
     */
    private String actionID = "";

    public String getCommittedActionID(){
    	return actionID;
    }
    
    public final synchronized void createShape(float x, float y, MouseEvent mouseEvent)
    {
        // When locks cannot be acquired, reset clears pending shapes and releases any locks, so no
        // shape is started.
        if(acquireLocks())
            doCreateShape(x,y,mouseEvent);
        else
        {
            reset();
        }

    }

    /** Finishes the shape being created (if possible) and creates an action
    * to make sure the shape gets into the canvas and undo queue
    * if it knows how.
    * @param failSilently If there is an error adding the point, should we fail silently?  This
    * is used when, for example, the user switches modes in the middle of making a shape.
    * */
    public final void commitShape(boolean failSilently)
    {
    	// Returns at once while another commit on this object is between finishMember and its
    	// finally block.
    	if (commited)
    		return;
    	
        VisualCanvas addCanvas = getTargetCanvas();

        UncommittedShape uncommittedShape = null;

        synchronized (pendingShapes)
        {
            // Same backward scan as getNewShape, but it keeps the entry itself so its sent flag
            // can be set.
            for (int i=pendingShapes.size()-1; null == uncommittedShape && i>=0; i--)
            {
                if (!pendingShapes.get(i).sentToActionQueue)
                    uncommittedShape = pendingShapes.get(i);
            }
        }

        // With nothing unsent to commit, reset clears leftovers and releases locks.
        if(null == uncommittedShape)
        {
            reset();
            return;
        }

        try
        {
        
	        // An EmptyShapeException from finishing lands in the catch below, which repaints,
	        // optionally reports the error, and resets.
	        finishMember();
	    	commited = true;
            // If there is no canvas, there is nothing to add to.
            if(vcp.getCanvas() == null) return;
    
            AddAction action = createAddAction(addCanvas, uncommittedShape.shape);
    
            // Remove the pending shape once the action runs.
            action.addActionHook(new PurgePendingShapeActionHook());
    
            if( !getSelectShapeAfterCompletion() )
                 action.setSelectionAfterAction(new DocumentNode[] { vcp.getCanvas() });
    
            // The entry is flagged before perform so getNewShape stops returning it, even though
            // the purge hook only runs when the action does.
            actionID = action.getActionID();
            uncommittedShape.sentToActionQueue = true;
            vcp.getActionManager().perform(action);
    
            // Resumes performing, which the mouse press paused.
            setActionManagerPerforming(true);

            try
            {
                // Waits for the action to complete only when collaboration is local; action errors
                // are printed and the commit continues.
                if (vcp.getActionManager().getCollaborationGroup() instanceof LocalCollaborationGroup)
                {
                    vcp.getActionManager().waitForAction(actionID);
                }
            }
            catch (ActionHandler.ActionErrorException e)
            {
                e.printStackTrace();
            }

            // Refreshes the handle editor stored under "handle editor ptr", if there is one, so
            // its handles match the committed shape.
            HandleEditor handleEditor = vcp.getDocumentEditor().get("handle editor ptr", null);
            if (null != handleEditor)
                handleEditor.updateComponents();
        } catch (EmptyShapeException ex)
        {
            vcp.getRepaintable().repaintAll();
            if (!failSilently)
            {
                showFinishErrorMessage(ex);

            }
            reset();
            return;
        } catch (LockedException le) {
        	if (!failSilently)
                showFinishErrorMessage(le);
        	return;
        } finally
        {
        	commited = false;
        }
    }

    /**
     * Ignores the event and point and returns the cursor for the panel's current mode.
     */
    public Cursor getCursor(MouseEvent e, Point2D p)
    {
        return vcp.getCursorForMode(vcp.getMode());
    }

    protected abstract VisualCanvas getTargetCanvas();

    /**
     * When its action runs, removes the oldest pending entry (index 0) and repaints. It detaches
     * itself only after removing something, so with an empty list it stays attached.
     */
    class PurgePendingShapeActionHook implements ActionHook
    {
        public void run(Action.ActionContext context, Action action)
        {
            synchronized(pendingShapes)
            {
                if (pendingShapes.size()>0)
                {
                    pendingShapes.remove(0);
                    vcp.repaint();
                    action.removeActionHook(this);
                }
            }
        }
    }

    protected void finishMember()
    {
        // commitShape calls this only after finding an unsent shape, so getNewShape returns that
        // same shape here. Marking it "should not reassign" is done after the panel finishes it.
        VisualMember addShape = getNewShape();

        vcp.finishMember(addShape, true);
        addShape.setTransientValue("should not reassign", Boolean.TRUE);
    }

    public final void reset()
    {
        try
        {
            // Locks are released in the finally block even if doReset throws.
            doReset();
        }
        finally
        {
            releaseLocks();
        }
    }

    protected void doReset()
    {
        synchronized(pendingShapes)
        {
            // Clears every entry, including shapes already sent to the action queue, then resumes
            // performing. Overrides that skip this leave both undone.
            pendingShapes.clear();
        }
        setActionManagerPerforming(true);
    }

    /**
     * Receives the EmptyShapeException or LockedException from commitShape, and only when
     * failSilently is false.
     */
    protected abstract void showFinishErrorMessage(Exception e);
}
