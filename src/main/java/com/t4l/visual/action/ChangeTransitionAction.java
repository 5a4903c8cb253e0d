/*
 * Sets the transition, transition option, background fill flag and fill color on a group of
 * transition canvases, skipping any value held as null. The second constructor leaves everything
 * but the option null, so it changes only the option. doWork saves all four current values of each
 * canvas in parallel arrays, and undoWork writes them all back by the same index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;

public class ChangeTransitionAction extends AsynchronousAction {
    private static final long serialVersionUID = 1L;
    private final Transition uiTransition;
    private final TransitionOption uiTransitionOption;
    /**
     * Boxed so that null can mean the fill flag is left unchanged; the first constructor always
     * sets it to a non-null value by autoboxing.
     */
    private final Boolean fillActive;
    private final Color fillColor;

    // "doWork" records the old values of the TCs.
    private transient Transition[] oldTransitions;
    /**
     * Transient, so these are not serialized; undo relies on doWork having filled them in the same
     * object.
     */
    private transient TransitionOption[] oldOptions;
    private transient boolean[] oldFillActives;
    private transient Color[] oldFillColors;

    public ChangeTransitionAction(InitiatingActionContext newActionContext, TransitionCanvas[] changedTCs, Transition uiTransition, TransitionOption uiTransitionOption, boolean fillActive, Color fillColor) throws LockedException {
        super(newActionContext, changedTCs);
        this.uiTransition = uiTransition;
        this.uiTransitionOption = uiTransitionOption;
        this.fillActive = fillActive;
        this.fillColor = fillColor;
    }

    public ChangeTransitionAction(InitiatingActionContext newActionContext, TransitionCanvas[] changedTCs, TransitionOption uiTransitionOption) throws LockedException {
        super(newActionContext, changedTCs);
        this.uiTransition = null;
        this.uiTransitionOption = uiTransitionOption;
        this.fillActive = null;
        this.fillColor = null;
    }

    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
        DocumentNode[] changedObjects = getChangedObjects(context);

        // Rebuilt on every run and sized to the current changed objects, so index i in undoWork
        // refers to the same canvas only if getChangedObjects returns them in the same order.
        oldTransitions = new Transition[changedObjects.length];
        oldOptions = new TransitionOption[changedObjects.length];
        oldFillActives = new boolean[changedObjects.length];
        oldFillColors = new Color[changedObjects.length];

        for (int i = 0; i < changedObjects.length; i++) {
            TransitionCanvas tc = (TransitionCanvas) changedObjects[i];

            // Record old values.
            oldTransitions[i] = tc.getTransition();
            oldOptions[i] = tc.getTransitionOption();
            // All four values are saved even when doWork leaves them alone, so undoWork can
            // restore every one.
            oldFillActives[i] = tc.isBackgroundFillActive();
            oldFillColors[i] = tc.getBackgroundFill();

            // Set new values.
            if (uiTransition != null) {
                tc.setTransition(uiTransition);
            }
            // The option may also be null from either constructor, in which case it is not set.
            if (uiTransitionOption != null) {
                tc.setTransitionOption(uiTransitionOption);
            }
            if (fillActive != null) {
                tc.setBackgroundFillActive(fillActive.booleanValue());
            }
            if (fillColor != null) {
                tc.setBackgroundFill(fillColor);
            }
            
        }
    }

    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
        DocumentNode[] changed = getChangedObjects(context);

        for (int i = 0; i < changed.length; i++) {
            TransitionCanvas tc = (TransitionCanvas) changed[i];
            // Every field is restored, including ones doWork did not change; those get back the
            // value they already had.
            tc.setTransition(oldTransitions[i]);
            tc.setTransitionOption(oldOptions[i]);
            tc.setBackgroundFillActive(oldFillActives[i]);
            tc.setBackgroundFill(oldFillColors[i]);
        }
    }

    /**
     * Never merged with an earlier action; each change stays its own undo step.
     */
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        return false;
    }
}
