package com.t4l.timing;

/**
 * type of object that can be placed on a playback
 */

public interface ScheduleItem {
    /**
     * instantly start only the <code>element</code>
     * 
     * @param manager
     * @param startTime
     *            the time the object should pretend to have started.
     */
    public void start(Playback manager, long startTime);

    /**
     * stop only the <code>element</code>
     * 
     * @param manager
     */
    public void pause(Playback manager);

    /**
     * flush only the <code>element</code>
     * 
     * @param manager
     */
    public void flush(Playback manager);
}
