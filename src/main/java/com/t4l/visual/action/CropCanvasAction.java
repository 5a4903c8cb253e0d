/*
 * Crops every canvas of a group to the rectangle r as an undoable action, setting each canvas to
 * r's size and moving its contents by minus r's origin; undo restores the old size and moves them
 * back. The constructor checks that all canvases share one size and computes the shifted guides in
 * advance. doWork and undoWork each wrap a pass that can be cancelled, and the shared count field
 * tells each pass how many canvases to turn, so a cancelled pass can be rolled back over just the
 * canvases it reached.
 */
package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class CropCanvasAction extends Action {
    /**
     * Crop rectangle in canvas coordinates, cloned in the constructor so later changes by the
     * caller don't reach the action.
     */
    Rectangle2D r;
    Guides oldGuides;
    Guides newGuides;

    /**
     * Size shared by all canvases before cropping, set back by undo.
     */
    double oldWidth;
    double oldHeight;

    // How many canvases, from the first, the next pass turns: all of them, or after a cancelled pass
    // only those it had reached, so that its rollback turns back just these.
    int count;

    public CropCanvasAction(
            InitiatingActionContext context,
            VisualCanvasGroup vcg,
            Rectangle2D r)
        throws LockedException
    {
        this(context, vcg.getCanvases(), r);
    }

    public CropCanvasAction(
            InitiatingActionContext context,
            VisualCanvas[] vc,
            Rectangle2D r)
        throws LockedException
    {
        super(context, vc);
        this.r = (Rectangle2D)r.clone();
        oldWidth = vc[0].getWidth();
        oldHeight = vc[0].getHeight();
        count = vc.length;

        // Sizes may differ from the first canvas by up to 0.000001; anything larger aborts
        // construction.
        for (int a=0; a<vc.length; a++) {
            if (Math.abs(vc[a].getWidth()-oldWidth) > 0.000001 ||
                    Math.abs(vc[a].getHeight()-oldHeight) > 0.000001)
            {
                System.err.println(oldWidth+"x"+oldHeight+" ... "+
                        vc[a].getWidth()+"x"+vc[a].getHeight()+
                        " a="+a);
                throw new RuntimeException(
                        "The canvases must all be a uniform width and height.");
            }
        }

        // Guides are read from the first canvas only, and these are the guides assigned back on
        // undo.
        oldGuides = (Guides)vc[0].getGuides().clone();

        double dy = r.getY();
        double dx = r.getX();

        newGuides = new Guides(oldGuides);

        // newGuides starts as a copy and is emptied, so only the shifted guides computed below end
        // up in it.
        newGuides.clear();

        // A -1 result, taken as no guide, is replaced by the matching canvas edge.
        double minX = oldGuides.getMinHorizontalGuide();
        if (minX == -1) {
            minX = 0;
        }
        double maxX = oldGuides.getMaxHorizontalGuide();
        if (maxX == -1) {
            maxX = oldHeight;
        }
        double minY = oldGuides.getMinVerticalGuide();
        if (minY == -1) {
            minY = 0;
        }
        double maxY = oldGuides.getMaxVerticalGuide();
        if (maxY == -1) {
            maxY = oldWidth;
        }

        // The outermost guides on each axis are dropped and the rest shifted by the crop origin:
        // horizontal guides at 0, 50 and 300 with r.y 20 leave one guide, at 30.
        for (int a=0; a<oldGuides.getHorizontalGuideCount(); a++) {
            double d = oldGuides.getHorizontalGuide(a);
            if (d != minX && d != maxX) {
                newGuides.addHorizontalGuide(d-dy);
            }
        }
        for (int a=0; a<oldGuides.getVerticalGuideCount(); a++) {
            double d = oldGuides.getVerticalGuide(a);
            if (d != minY && d != maxY) {
                newGuides.addVerticalGuide(d-dx);
            }
        }
    }

    @Override
    public boolean shouldRunInsideAWT(ActionContext context) {
       // Returning false keeps the crop off the AWT thread; the recentering is handed to
       // MiscAWT.invokeLater.
       return false;
    }

    @Override
    protected boolean concatenateAfter(ActionContext context,
            Action earlierAction)
    {
        return false;
    }

    @Override
    protected void doWork(ActionContext context, TaskDescription taskDescription)
    {
        try {
            doWork(context, true);
        } catch (UserCancelledException e) {
            // If the crop is cancelled partway, the canvases already cropped are restored by
            // undoing them without allowing cancel, which leaves every canvas in its old state.
            // The cancel is passed on, so the crop is not recorded as done, and the undo the action
            // manager runs on it then turns back no canvas.
            undoWork(context, false);
            count = 0;
            throw e;
        }
    }

    /**
     * canCancel is false only when rolling back a cancelled pass, so that the rollback itself runs
     * to the end.
     */
    protected void doWork(ActionContext context, boolean canCancel) {
        // The selection is left as it was before the action.
        setSelectionAfterAction(getSelectionBeforeAction(context));

        Object[] obj = getChangedObjects(context);
        ((VisualCanvas)obj[0]).getGuides().assign(newGuides);

        TaskDescription taskDescription = null;
        // Progress and cancellation need an ApplicationFrame; without one the pass turns every
        // counted canvas with no checks.
        if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame) {
           ApplicationFrame w = ((ApplicationFrame)context.getDocumentEditor()
               .getRootFrame());
           taskDescription = w.createTaskDescription(0, 100, "Cropping...", "Cropping");
           taskDescription.setMaximum(obj.length);
        }

        RectangularTransform t =
            new RectangularTransform(1.0, 1.0, -r.getX(), -r.getY());
        // n keeps count as it was when the pass started, since count is rewritten inside the loop.
        for (int a=0, n=count; a<n; a++) {
           if (taskDescription != null) {
              if (canCancel) {
                 // count is set before the check, so if cancellation throws at canvas a, canvases
                 // 0 to a-1 are cropped and count says so: a cancel at a=3 leaves count 3 for the
                 // rollback.
                 count = a;
                 taskDescription.checkCancellation();
              } else {
                 // A cancelled description is replaced by a fresh one, so a rollback keeps showing
                 // progress while ignoring the cancel.
                 if (taskDescription.isCancelled()) {
                    ApplicationFrame w = (ApplicationFrame)context.getDocumentEditor()
                       .getRootFrame();
                    taskDescription = w.createTaskDescription(0, 100, "Cropping...", "Cropping");
                    taskDescription.setMaximum(obj.length);
                 }
              }
              taskDescription.setProgress(a);
           }

            VisualCanvas vc = (VisualCanvas)obj[a];
            vc.setHeight(r.getHeight());
            vc.setWidth(r.getWidth());
            // t is built from the negated crop origin; undoWork builds it from the positive
            // origin, so the two passes mirror each other.
            vc.transformContents(t);
            // Thumbnails are rebuilt for the new size, and the canvas is cached again only if it
            // was cached before.
            boolean wasCached = vc.isCached();
            vc.uncache();
            vc.clearThumbnails();
            vc.guaranteeThumbnail(null);
            if (wasCached)
                vc.cache();
        }
        // After a full pass the next pass covers every canvas again.
        count = obj.length;
        
        final VisualCanvas vc = (VisualCanvas)obj[0];
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                recenter(context, vc);
            }
        });
        // Cached values on the visual root are reset only when the canvas belongs to a group.
        if (((VisualCanvas)obj[0]).getCanvasGroup() != null) {
            ((VisualCanvas)obj[0]).getVisualRoot().resetCachedValues();
        }
        
        if (taskDescription != null) {
            taskDescription.finish();
        }
    }

    @Override
    protected void undoWork(ActionContext context, TaskDescription td)
    {
        try {
            undoWork(context, true);
        } catch (UserCancelledException e) {
            doWork(context, false);
        }
    }

    protected void undoWork(ActionContext context, boolean canCancel) {
        setSelectionAfterAction(getSelectionBeforeAction(context));

        Object[] obj = getChangedObjects(context);
        ((VisualCanvas)obj[0]).getGuides().assign(oldGuides);

        TaskDescription taskDescription = null;
        if (context.getDocumentEditor().getRootFrame() instanceof ApplicationFrame) {
           ApplicationFrame w = ((ApplicationFrame)context.getDocumentEditor()
               .getRootFrame());
           taskDescription = w.createTaskDescription(0, 100,
                 "Undoing Cropping...", "Undo");
           taskDescription.setMaximum(obj.length);
        }

        RectangularTransform t =
            new RectangularTransform(1.0, 1.0, r.getX(), r.getY());
        for (int a=0, n=count; a<n; a++) {
           if (taskDescription != null) {
              if (canCancel) {
                 count = a;
                 taskDescription.checkCancellation();
              } else {
                 if (taskDescription.isCancelled()) {
                    ApplicationFrame w = (ApplicationFrame)context.getDocumentEditor()
                       .getRootFrame();
                    taskDescription = w.createTaskDescription(0, 100,
                          "Undo Cropping...", "Undo");
                    taskDescription.setMaximum(obj.length);
                 }
              }
              taskDescription.setProgress(a);
           }
            VisualCanvas vc = (VisualCanvas)obj[a];
            vc.setHeight(oldHeight);
            vc.setWidth(oldWidth);
            vc.transformContents(t);
            boolean wasCached = vc.isCached();
            vc.uncache();
            vc.clearThumbnails();
            vc.guaranteeThumbnail(null);
            if (wasCached)
                vc.cache();
        }
        count = obj.length;
        
        final VisualCanvas vc = (VisualCanvas)obj[0];
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                recenter(context, vc);
            }
        });

        if (((VisualCanvas)obj[0]).getCanvasGroup() != null) {
            ((VisualCanvas)obj[0]).getVisualRoot().resetCachedValues();
        }

        if (taskDescription != null) {
            taskDescription.finish();
        }
    }

    /**
     * Centers the panel on the middle of the canvas; an 800x600 canvas gives the point 400, 300.
     */
    private void recenter(ActionContext context, VisualCanvas vc) {
        VisualCanvasPanel vcp =
            context.getDocumentEditor().getRootFrame()
            .getVisualCanvasPanel();
        Point2D newCenter =
            new Point2D.Double(vc.getWidth()/2, vc.getHeight()/2);
        vcp.setCenter(newCenter);
    }
}
