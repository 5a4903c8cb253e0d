package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

/**
 * A global listener which clears the canvas thumbnails of the objects changed
 * by an action, unless the action reports that it is not visual.
 *
 */

public class ThumbnailActionListener implements ActionManagerListener {

    /**
     * Returns without clearing anything when the source is not an Action or reports itself as not
     * visual.
     */
    public void actionPerformed(ActionManagerEvent amevt) {
        Object src = amevt.getSourceAction();
        if (src instanceof Action) {
        	Action a = (Action) src;
        	
        	if (! a.isVisual(amevt.getContext())) { return; }
            Object[] objs = a.getChangedObjects(amevt.getContext(), false);

            // For an AddAction, we'll only clear the thumbnails if a VisualMember was actually added
            
            if (src instanceof AddAction) {
                // An AddAction that added no VisualMember leaves thumbnails alone; any other
                // action clears them for every changed VisualComponent.
                int expectedCount = 0;
                for (int i = 0; i < objs.length; ++i) {
                    if (objs[i] instanceof VisualMember) {
                        ++expectedCount;
                    }
                }
                
                if (expectedCount == 0) { return; }
            }
            
            for (int i = 0; i < objs.length; ++i) {
                VisualCanvas vc = null;
                
                if (objs[i] instanceof VisualComponent) {
                    vc = (((VisualComponent) objs[i]).getCanvas());
                }
                
                // Objects that are not VisualComponents, or have no canvas, are skipped.
                if (vc != null) {
                    vc.clearThumbnails(a.getLastStarted());
                }
            }
        }
    }
}
