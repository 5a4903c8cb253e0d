/*
 * Holds a category with its parent id, name, type and description, all fixed at construction; the
 * id itself is kept by OnlineEntity.
 */
package com.t4l.online;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class Category extends OnlineEntity {

    private final String parentId;
    private final String name;
    private final String type;
    private final String desc;

    public Category(String id, String parentId, String name,
                    String type, String desc) {
        super(id);
        this.parentId = parentId;
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    /**
     * Short-prefix style prints the unqualified class name, then the name with no label and the id
     * with one: name "Math" and id "12" give Category[Math,id=12].
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append(this.name)
        .append("id", this.getId())
        .toString();
    }

    public String getParentId() {
        return this.parentId;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getDesc() {
        return this.desc;
    }

}
