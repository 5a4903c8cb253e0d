/*
 * Keeps the fill of the edited objects in step with the application's paint: an observer on
 * PaintObservable, added once from the constructor, passes each paint change and its event key to
 * setFill while the editor is shown. The page adds no components of its own. When a fill is set
 * during text-box editing, a runnable scheduled with BackgroundRunnableScheduler at 50 ms pulls
 * keyboard focus back to the canvas content panel while the frame is focused, and stops itself
 * once 750 ms have passed since the last such fill.
 */
package com.t4l.ib.editors;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

public class IBFillableEditor extends FillableEditor {

    public IBFillableEditor(ApplicationFrame frame)
    {
        super(frame, false);
        addObserver();
    }

    private boolean addedObserver = false;
    private void addObserver()
    {
        // The flag makes registration happen at most once per editor.
        if (addedObserver)
            return;

        addedObserver = true;

        PaintObservable.get(appFrame).addObserver(new Observer()
                {
                    public void update(Observable observable, Object obj) {
                        // Paint changes are ignored while the editor is not shown.
                        if (!shouldShow())
                            return;

                        PaintObservable colorObservable = PaintObservable.get(appFrame);

                        Paint p = colorObservable.getPaint();
                        Object eventKey = colorObservable.getEventKey();
                        setFill(p, eventKey);
                    }
                }
        );
    }

    /**
     * Returns true if this editor has something to edit
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        // Clip-art groups are accepted only when they are buttons; any other object must implement
        // Fillable or HasOptionalFill.
        if (obj instanceof VisualGroup)
        {
            VisualGroup g = (VisualGroup)obj;
            if (g.isClipArt())
            {
                if (!g.isButton())
                    return false;
            }
        }
        
        if (!(obj instanceof Fillable) && !(obj instanceof HasOptionalFill))
            return false;

        return true;
    }

    /**
     * Called when we need to get all of the components that are desired on
     * this page
     *
     * @return Each component that should be on this page.
     */
    public JComponent[][] getComponents()
    {
        return new JComponent[][]{ new JComponent[]{}};
    }

    /**
     * Called with the editor should refresh the components on its page
     */
    public void updateComponents()
    {
    }

    /**
     * Time of the most recent fill set during text editing; the runnable measures its 750 ms
     * window from here.
     */
    long lastFillSet = 0;
    Runnable stealFocusRunnable = new Runnable() {
        public void run()
        {
            if (appFrame.isFocused())
            {
                VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                if (vcp != null)
                    vcp.getContentPanel().requestFocus();
            }
            
            // Each fill during text editing moves lastFillSet forward, extending the window: fills
            // at 0 ms and 500 ms keep the runnable going until a check after 1250 ms.
            if (System.currentTimeMillis() - lastFillSet > 750)
            {
                BackgroundRunnableScheduler.stopRunnable(this);
            }
        }
    };
    public SetFillAction setFill(Paint p, Object eventKey)
    {
        // The action from the superclass is returned unchanged; only the focus handling is added.
        SetFillAction returnValue = super.setFill(p, eventKey);
        if (isEditingTextBox())
        {
            lastFillSet = System.currentTimeMillis();
            // keep stealing focus from text box for 750ms
            BackgroundRunnableScheduler.scheduleTimedRunnable(stealFocusRunnable, 50);
        }
        return returnValue;
    }
}
