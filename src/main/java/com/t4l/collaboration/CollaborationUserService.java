/*
 * Keeps the set of collaborators known to be in the group, updating it from join and leave
 * messages and from answers to polls. poll broadcasts a request, collects every answer that
 * arrives within one second into the caller's collection, and then replaces the known set with
 * what it gathered. The message handlers and poll share collaborators and pollingListeners,
 * guarded by this service's monitor.
 */
package com.t4l.collaboration;

import com.google.common.collect.Sets;
import com.t4l.collaboration.CollaborationMessage.CollaborationUserMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Manages messages having to do with the user list.
 */
public class CollaborationUserService extends AbstractCollaborationService<CollaborationUserMessage>
{
    private final CollaborationGroup group;

    private static final long POLL_DELAY = 1000;

    /**
     * Can be replaced by poll(). All access to it, including message handling, synchronizes on
     * this service.
     */
    Set<Collaborator> collaborators = Sets.newHashSet();
    List<Collection<Collaborator>> pollingListeners = new ArrayList<Collection<Collaborator>>();

    public CollaborationUserService(CollaborationGroup collaborationGroup, Executor userThread)
    {
        super(collaborationGroup.getGroupID(), collaborationGroup.getSelf(), collaborationGroup.getTransportLayer(), CollaborationUserMessage.class, userThread);
        this.group = collaborationGroup;
        // Seeded with self, so a new service reports at least this collaborator.
        collaborators.add(group.getSelf());
    }

    @Override
    protected void handleMessage(TransportMessage received, CollaborationUserMessage payload)
    {
        handleUserMessage(payload);
    }

    /**
     * Receives and processes user message events, maintaining the set of known collaborators.
     */
    protected void handleUserMessage(CollaborationUserMessage message)
    {
        // respond to user lifecycle messages
        if (message.getMessageType().equals(CollaborationUserMessage.USER_JOINING))
        {
            synchronized (this)
            {
                collaborators.add(message.getSource());
            }
        }
        else if (message.getMessageType().equals(CollaborationUserMessage.USER_LEAVING))
        {
            synchronized (this)
            {
                collaborators.remove(message.getSource());
            }
        }
        else if (message.getMessageType().equals(CollaborationUserMessage.POLLING_USERS))
        {
            respondToPoll();
        }
        else if (message.getMessageType().equals(CollaborationUserMessage.POLL_RESPONSE))
        {
            receivePollResponse(message.getSource());
        }
    }

    /**
     * Answers a poll with a POLL_RESPONSE sent through the group. A send failure is printed and
     * otherwise ignored, so the poller simply does not hear from this collaborator.
     */
    protected void respondToPoll()
    {
        try
        {
            group.sendMessage(new CollaborationUserMessage(group.getSelf(), CollaborationUserMessage.POLL_RESPONSE, ""));
        }
        catch (CollaborationException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds the respondent to the known set and to every collection of a poll still in progress.
     * Answers that arrive after a poll's window still reach the known set.
     */
    protected synchronized void receivePollResponse(Collaborator respondent)
    {
        collaborators.add(respondent);

        // ensure all people polling also see the list of users
        for (Collection<Collaborator> listener : pollingListeners)
        {
            if (!listener.contains(respondent))
            {
                listener.add(respondent);
            }
        }
    }

    /**
     * Returns a copy, so callers can neither see later changes nor alter the internal set.
     */
    public synchronized Set<Collaborator> getCurrentCollaborators()
    {
        return Sets.newHashSet(collaborators);
    }

    /**
     * Blocks for about POLL_DELAY ms. A null collection is replaced by a new set, and a given
     * collection is cleared first, then filled in as answers arrive on the message thread.
     */
    public Set<Collaborator> poll(Collection<Collaborator> listener) throws CollaborationException
    {
        if (listener == null)
        {
            listener = Sets.newHashSet();
        }
        // clear the listener 
        listener.clear();
        // Self is added because this collaborator counts in the result whether or not it answers
        // its own poll.
        listener.add(group.getSelf());
        synchronized (this)
        {
            pollingListeners.add(listener);
        }
        try
        {
            group.sendMessage(new CollaborationUserMessage(getCollaborator(), CollaborationUserMessage.POLLING_USERS, ""));

            // Pause so that responders can respond to the polling notification. 
            try
            {
                // Answers are collected only during this window; an interrupt cuts it short, and
                // the poll still completes.
                Thread.sleep(POLL_DELAY);
            }
            catch (InterruptedException e)
            {

            }
        }
        finally
        {
            synchronized (this)
            {
                pollingListeners.remove(listener);
            }
        }
        synchronized (this)
        {
            // Replaces rather than merges, so anyone who did not answer drops out. For example, if
            // the known set is {self, A, B} and only A answers, it becomes {self, A}.
            collaborators = Sets.newHashSet(listener);
            return Sets.newHashSet(collaborators);
        }
    }

}
