package com.t4l.collaboration;

import com.t4l.io.NaturalStringComparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  Identifies individual users or systems of a network.
 */
public interface Collaborator extends Serializable
{
    /**
     * Builds a new comparator on every call and compares user names naturally. Two collaborators
     * can compare as equal when their names match, even if their IDs differ.
     */
    public static Comparator<Collaborator> BY_USER_NAME = new Comparator<Collaborator>()
    {

        @Override
        public int compare(Collaborator o1, Collaborator o2)
        {
            return new NaturalStringComparator(false).compare(o1.getUserName(), o2.getUserName());
        }
    };

    /**
     * Get the user name of the collaborator.
     * 
     * @return the user name
     */
    String getUserName();

    /**
     * Get the unique ID for this collaborator.
     * 
     * @return the ID
     */
    String getCollaboratorID();

    /**
     * Get the operating system for the collaborator.
     * 
     * @return the OS
     */
    String getOperatingSystem();
}
