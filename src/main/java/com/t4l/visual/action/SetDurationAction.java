/*
 * Sets each canvas's frame duration by converting seconds into a cadence counted in 600ths of a
 * second and setting the time scale to 600. The first doWork records each canvas's old cadence and
 * time scale by ID, and undoWork restores them. When a later change is merged into an earlier one,
 * each action passes its values to the other: the new values go to the earlier action and the
 * saved old values come to the later one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

/**
 * Sets the frame duration, in seconds, of one or more canvases by
 * setting their cadence against a time scale of 600.
 */
public class SetDurationAction extends Action
{
    /**
     * newCadences maps a canvas ID, as a Long, to its new cadence. pastCadence and pastTimeScale
     * map the same IDs to the values the canvas had before the first run.
     */
    int newTimeScale;
    Hashtable newCadences = null;
    Hashtable pastCadence = null, pastTimeScale = null;


    public SetDurationAction(
        InitiatingActionContext context,
        VisualCanvas[] canvases,
        float[] frameDurations,
        Object eventKey)
        throws LockedException
    {
        super (context, canvases, eventKey);
        initialize(canvases, frameDurations);
    }

    protected void initialize(VisualCanvas[] canvases, float[] frameDurations)
    {
        newTimeScale = 600;
        newCadences = new Hashtable();
        // Canvases and durations are matched by index. A duration below 0.01 s is raised to 0.01
        // in the caller's own array. Each value is rounded to the nearest tick: 0.04 s gives 0.04
        // * 600 + 0.5 = 24.5, which the cast truncates to 24, and 0.01 s gives 6.
        for (int i = 0; i < frameDurations.length; i++) {
            if (frameDurations[i] < 0.01f) {
                frameDurations[i] = 0.01f;
            }
            newCadences.put(
                new Long(canvases[i].getID()),
                new Integer((int) (frameDurations[i] * 600.0f + 0.5)));
        }
    }

    protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction)
    {        
        // Always accepts the merge. The earlier action receives this action's time scale and
        // cadences, and this action receives the earlier one's saved old values.
        SetDurationAction earlier = (SetDurationAction) earlierAction;
        pastCadence = earlier.pastCadence;
        pastTimeScale = earlier.pastTimeScale;
        earlier.newTimeScale = newTimeScale;
        earlier.newCadences = newCadences;
        return true;
    }

    public boolean isVisual(Action.ActionContext context)
    {
        return false;
    }

    protected void doWork(Action.ActionContext context, TaskDescription taskDescription)
        throws Exception
    {
        Object[] obj = getChangedObjects(context);
        // Old values are captured only when none exist yet, so a redo keeps the values recorded
        // before the first change.
        if  (pastCadence == null) {
            pastCadence = new Hashtable();
            pastTimeScale = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                VisualCanvas vc = (VisualCanvas) obj[i];
                pastCadence.put(new Long(vc.getID()), new Integer(vc.getCadence()));
                pastTimeScale.put(new Long(vc.getID()), new Integer(vc.getTimeScale()));
            }
        }
        for (int i = 0; i < obj.length; i++) {
            VisualCanvas vc = (VisualCanvas) obj[i];
            // Every changed canvas needs an entry in newCadences. A missing ID gives null, and
            // intValue then throws.
            vc.setCadence(((Integer)newCadences.get(new Long(vc.getID()))).intValue());
            vc.setTimeScale(newTimeScale);
        }
    }
    
    protected void undoWork(Action.ActionContext context, TaskDescription taskDescription)
        throws Exception
    {
        Object[] obj = this.getChangedObjects(context);
        for (int i = 0; i < obj.length; i++) {
             VisualCanvas vc = (VisualCanvas) obj[i];
             if (vc == null) {
                 throw new NullPointerException();
             }
             int oldCadence = ((Integer)
                pastCadence.get(new Long(vc.getID()))).intValue();

             int oldTimeScale = ((Integer)
                pastTimeScale.get(new Long(vc.getID()))).intValue();

             vc.setCadence(oldCadence);
             vc.setTimeScale(oldTimeScale);
        }
    }

}
