/*
 * Holds an activity: the shared project fields go to ProjectBase, and the roster array is stored
 * and returned by reference, so callers see and can change the same array.
 */
package com.t4l.online;

public class Activity extends ProjectBase {

    private final Roster[] rosters;

    public Activity(String id, String type, String title, String desc,
        String previewURL, String dateLastModified, String size,
        Language language, Roster[] rosters) {
        super(id, type, title, desc, previewURL, dateLastModified, size,
            language);
        this.rosters = rosters;
    }

    public Roster[] getRosters() {
        return this.rosters;
    }

}
