/*
 * Immutable description of a published group: ID, name, icon, owner, application and version.
 * Equality and hashing are computed by reflection over all the fields, so two listings match only
 * when every field is equal.
 */
package com.t4l.collaboration;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A simple POJO used to list Collaboration Groups.
 */
public class SimpleCollaborationGroupListing implements CollaborationGroupListing
{
    private static final long serialVersionUID = 1L;
    private final String groupID;
    private final String groupName;
    private final String groupIcon;
    private final Collaborator owner;
    private final String application;
    private final String applicationVersion;

    public SimpleCollaborationGroupListing(String groupID, String groupName, String groupIcon, Collaborator owner, String application, String applicationVersion)
    {
        // groupID, groupName or owner being null gives IllegalArgumentException; a null groupIcon,
        // application or applicationVersion gives NullPointerException from checkNotNull.
        if (groupID == null || groupName == null || owner == null)
        {
            throw new IllegalArgumentException("no field may be null");
        }
        this.groupID = Preconditions.checkNotNull(groupID);
        this.groupName = Preconditions.checkNotNull(groupName);
        this.groupIcon = Preconditions.checkNotNull(groupIcon);
        this.owner = Preconditions.checkNotNull(owner);
        this.application = Preconditions.checkNotNull(application);
        this.applicationVersion = Preconditions.checkNotNull(applicationVersion);
    }

    @Override
    public String getGroupID()
    {
        return groupID;
    }

    @Override
    public String getGroupName()
    {
        return groupName;
    }

    @Override
    public String getGroupIcon()
    {
        return groupIcon;
    }

    @Override
    public Collaborator getOwner()
    {
        return owner;
    }

    @Override
    public String getApplication()
    {
        return application;
    }

    @Override
    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    @Override
    public String toString()
    {
        // Shown as the group name, a dash, and then the owner's own toString.
        return groupName + " - " + owner;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares every non-static, non-transient field with equals, including the owner
        // Collaborator.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

}
