/*
 * Declares a document node whose children each have a start time and a duration.
 */
package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNodeInterface;

public interface TimelineTrack extends DocumentNodeInterface
{
    double getStartTimeOfChild(int i);
    double getDurationOfChild(int i);
};
