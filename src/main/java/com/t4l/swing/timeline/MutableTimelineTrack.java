/*
 * Extends a timeline track with a setter for one child's start and duration.
 */
package com.t4l.swing.timeline;

public interface MutableTimelineTrack extends TimelineTrack
{
    boolean setTime(int childIndex, double startTime, double duration);
}
