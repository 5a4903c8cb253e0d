/*
 * Adds a reading level to the id, code and name kept by OnlineMetadataEntity.
 */
package com.t4l.online;

public class GradeLevel extends OnlineMetadataEntity {

    private final String readingLevel;

    public GradeLevel(String id, String code, String name, String readingLevel) {
        super(id, code, name);
        this.readingLevel = readingLevel;
    }

    public String getReadingLevel() {
        return this.readingLevel;
    }

}
