package com.t4l.swing;

import com.t4l.util.ObservableList;

/**
 * A FeedbackManager is supplied with the list of task
 * descriptions to give feedback on.
 */
public interface FeedbackManager
{
    /**
     * The list is observable so implementations can follow tasks as they are added or removed.
     */
    public abstract void setTaskDescriptions(ObservableList<TaskDescription> taskDescriptions);
}
