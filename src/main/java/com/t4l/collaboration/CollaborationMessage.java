/*
 * Defines the serializable message that collaborators exchange: a source, a per-process unique ID,
 * a type string and an application version. The nested subclasses group the type constants for
 * user lifecycle, locking, tasks and saves, and previews, and add a task or a payload where
 * needed. Receivers branch on getMessageType compared with these constants rather than on the
 * class alone.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;
import com.t4l.swing.TaskDescription;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class CollaborationMessage implements Serializable
{

    /**
     * Shared by every message built in this JVM. getAndIncrement keeps the numbers distinct even
     * when messages are created on several threads.
     */
    static AtomicInteger messageIDGenerator = new AtomicInteger(0);
    private static final long serialVersionUID = 1L;
    private final Collaborator source;
    private final String messageID;
    private final String messageType;
    private final String applicationVersion;

    public CollaborationMessage(Collaborator source, String messageType, String applicationVersion)
    {
        this.source = source;
        // IDs take the form source ID, a dash, then the counter. For example, if they are the
        // first two messages made in this process, collaborator X's messages get X-0 and X-1. A
        // null source throws NullPointerException here.
        this.messageID = source.getCollaboratorID() + "-" + messageIDGenerator.getAndIncrement();
        this.messageType = messageType;
        this.applicationVersion = applicationVersion;
    }

    public Collaborator getSource()
    {
        return source;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    @Override
    public String toString()
    {
        // Lists source, ID, type and version through Guava's toStringHelper.
        return Objects.toStringHelper(this).add("source", getSource()).add("id", getMessageID()).add("type", getMessageType()).add("ver", getApplicationVersion()).toString();
    }

    /**
     * Type strings for user-related messages. CollaborationUserService compares getMessageType
     * against these with equals.
     */
    public static class CollaborationUserMessage extends CollaborationMessage
    {
        private static final long serialVersionUID = 1L;

        // User lifecycle
        public static final String USER_JOINING = "USER_JOINING";
        public static final String USER_LEAVING = "USER_LEAVING";
        public static final String USER_CLOSING = "USER_CLOSING";

        // network state
        public static final String NETWORK_TEMPORARILY_DOWN = "NETWORK_TEMPORARILY_DOWN";
        public static final String NETWORK_PERMANENTLY_DOWN = "NETWORK_PERMANENTLY_DOWN";

        // join requests
        public static final String USER_REQUESTING_TO_JOIN = "USER_REQUESTING_TO_JOIN";
        public static final String USER_APPROVED_TO_JOIN = "USER_APPROVED_TO_JOIN";
        public static final String USER_NOT_APPROVED_TO_JOIN = "USER_NOT_APPROVED_TO_JOIN";
        public static final String USER_REQUEST_TO_JOIN_CANCELLED = "USER_REQUEST_TO_JOIN_CANCELLED";

        // read requests
        public static final String USER_REQUESTING_TO_READ = "USER_REQUESTING_TO_READ";
        public static final String USER_APPROVED_TO_READ = "USER_APPROVED_TO_READ";
        public static final String USER_NOT_APPROVED_TO_READ = "USER_NOT_APPROVED_TO_READ";
        public static final String USER_REQUEST_TO_READ_CANCELLED = "USER_REQUEST_TO_READ_CANCELLED";

        // poll user
        public static final String POLLING_USERS = "POLLING_USERS";
        public static final String POLL_RESPONSE = "POLL_RESPONSE";

        // block user
        public static final String BLOCK_USER = "BLOCK_USER";

        public CollaborationUserMessage(Collaborator source, String messageType, String applicationVersion)
        {
            super(source, messageType, applicationVersion);
        }

    }

    /**
     * Carries the LOCK_OBJECT or UNLOCK_OBJECT type strings.
     */
    public static class CollaborationLockMessage extends CollaborationMessage
    {

        private static final long serialVersionUID = 1L;

        public static String LOCK_OBJECT = "LOCK_OBJECT";
        public static String UNLOCK_OBJECT = "UNLOCK_OBJECT";

        public CollaborationLockMessage(Collaborator source, String messageType, String applicationVersion)
        {
            super(source, messageType, applicationVersion);
        }
    }

    /**
     * A wrapper around a task description that indicates what message broadcast this is.
     */
    public static class CollaborationTaskMessage extends CollaborationMessage
    {
        private static final long serialVersionUID = 1L;

        /**
         * May be null, which is what the shorter CollaborationSaveMessage constructor passes.
         */
        private final TaskDescription taskDescription;

        public CollaborationTaskMessage(Collaborator source, String messageType, String applicationVersion, TaskDescription taskDescription)
        {
            super(source, messageType, applicationVersion);
            this.taskDescription = taskDescription;
        }

        public TaskDescription getTaskDescription()
        {
            return taskDescription;
        }

        @Override
        public String toString()
        {
            // Shows only the type and the task, unlike the base toString, which also lists source,
            // ID and version.
            return Objects.toStringHelper(this).add("type", getMessageType()).add("task", taskDescription).toString();
        }
    }

    /**
     * Wraps up a task that should be processed when a save is to be performed.  
     */
    public static class CollaborationSaveMessage extends CollaborationTaskMessage
    {
        private static final long serialVersionUID = 2L;
        public static final String DO_SAVE = "DO_SAVE";
        public static final String SAVE_UPDATE = "SAVE_UPDATE";

        /**
         * Builds a save message with no task; use the other constructor to attach one.
         */
        public CollaborationSaveMessage(Collaborator source, String messageID, String messageType, String applicationVersion)
        {
            super(source, messageType, applicationVersion, null);
        }

        public CollaborationSaveMessage(Collaborator source, String messageID, String messageType, String applicationVersion, TaskDescription taskDescription)
        {
            super(source, messageType, applicationVersion, taskDescription);
        }

    }

    public static class CollaborationPreviewMessage extends CollaborationMessage
    {
        private static final long serialVersionUID = 1L;
        public static final String PREVIEW_REQUEST = "PREVIEW_REQUEST";
        public static final String PREVIEW_RESPONSE = "PREVIEW_RESPONSE";
        public static final String PREVIEW_DENIED = "PREVIEW_DENIED";

        /**
         * Any object. Because the message is Serializable, a payload that is not serializable
         * makes Java serialization of the message fail with NotSerializableException.
         */
        private final Object payload;

        public CollaborationPreviewMessage(Collaborator source, String messageID, String messageType, String applicationVersion, Object payload)
        {
            super(source, messageType, applicationVersion);
            this.payload = payload;
        }

        public Object getPayload()
        {
            return payload;
        }

    }

}
