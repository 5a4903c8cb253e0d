/*
 * Holds one deletion record: the id goes to OnlineEntity, and the type, title, description and
 * deletion date are set once in the constructor.
 */
package com.t4l.online;

public class DeleteRecord extends OnlineEntity {

    private final String dateDeleted;
    private final String type;
    private final String title;
    private final String desc;

    public DeleteRecord(String id, String type, String title, String desc, String dateDeleted) {
        super(id);

        this.type = type;
        this.title = title;
        this.desc = desc;
        this.dateDeleted = dateDeleted;
    }

}
