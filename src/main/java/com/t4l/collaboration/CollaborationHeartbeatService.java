/*
 * Checks that a group is still reachable by exchanging HeartbeatMessage payloads over one
 * transport. The role is chosen once, in the constructor, from group.isSelfOwned(). An owner
 * broadcasts a heartbeat at a fixed rate. A member periodically tests and clears a flag that
 * handleMessage sets, and if a whole interval passes with no heartbeat it sends
 * NETWORK_PERMANENTLY_DOWN to the local collaborator, at most once. Both jobs run on a private
 * single-thread scheduler that stop() shuts down.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;
import com.t4l.debug.Debugger;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A service which makes sure the collaborators are still present by sending
 * continuous TransportMessages between them
 * 
 *
 */
public class CollaborationHeartbeatService extends AbstractCollaborationService<CollaborationHeartbeatService.HeartbeatMessage> {

    private final class SendHeartbeatJob implements Runnable {

        @Override
        public void run() {

            try {
                if (Debugger.Mask.DISABLE_COLLABORATION_HEARTBEATS.isActive())
                    return;

                // Each run broadcasts a new HeartbeatMessage to ALL_COLLABORATORS; a
                // CollaborationException is printed and the schedule continues.
                getTransportLayer().sendMessage(
                                CollaborationGroup.createTransportMessage(group.getSelf(), CollaborationGroup.ALL_COLLABORATORS,
                                                new HeartbeatMessage()));

            } catch (CollaborationException e) {
                e.printStackTrace();
            }

        }

    }

    private final CollaborationGroup group;

    private final class CheckHeartbeatJob implements Runnable {

        /**
         * Never reset, so the down signal goes out at most once per service, even if heartbeats
         * later resume.
         */
        boolean hasSentMessage = false;

        @Override
        public void run() {

            if (Debugger.Mask.DISABLE_COLLABORATION_HEARTBEATS.isActive())
                return;

            // For example, with a 30000 ms interval: a heartbeat at 10 s sets the flag, and the
            // check at 30 s sees it and clears it. If no heartbeat arrives before 60 s, the check
            // at 60 s sends the down message.
            if (!heartbeatReceived.get() && !hasSentMessage) {
                // No heartbeat found, signal that the network is down,
                // but only once
                try {
                    System.err.println("heartbeat not found " + CollaborationHeartbeatService.this);

                    CollaborationMessage.CollaborationUserMessage m = new CollaborationMessage.CollaborationUserMessage(group.getSelf(),
                                    "NETWORK_PERMANENTLY_DOWN", "");

                    // Addressed to the local collaborator through the group's message transport.
                    group.sendMessage(group.getSelf(), m);
                    hasSentMessage = true;
                } catch (CollaborationException e) {
                    e.printStackTrace();
                }
            }

            // Cleared on every run, so each check covers only the time since the previous one.
            heartbeatReceived.set(false);

        }

    }

    public static class HeartbeatMessage implements Serializable {

        private static final long serialVersionUID = 1L;

        public String toString() {
            return Objects.toStringHelper(this).toString();
        }

    }

    private final ScheduledExecutorService keepAliveService = Executors
                    .newSingleThreadScheduledExecutor(new NamedThreadFactory("CollaborationHeartbeat.KeepAlive"));

    /**
     * Set by the transport delivery path and read by the scheduler thread, hence atomic.
     */
    private final AtomicBoolean heartbeatReceived = new AtomicBoolean(false);

    private final long hostIntervalMillis;

    private final long clientIntervalMillis;

    private final String name;

    public CollaborationHeartbeatService(CollaborationGroup collaborationGroup,
                    CollaborationTransportLayer heartbeatTransportLayer, Executor heartbeatThread,
                    long hostIntervalMillis, long clientIntervalMillis, String name) {
        super(collaborationGroup.getGroupID(), collaborationGroup.getSelf(),
                        heartbeatTransportLayer, HeartbeatMessage.class, heartbeatThread);
        this.group = collaborationGroup;
        this.hostIntervalMillis = hostIntervalMillis;
        this.clientIntervalMillis = clientIntervalMillis;
        this.name = name;

        // Scheduling starts inside the constructor, so the group's owner and self must already be
        // set.
        if (group.isSelfOwned())
            startOwnerThread();
        else
            startMemberThread();

    }

    public String toString() {
        String s = "CollaborationHeartbeatService[ name=\"" + name + "\", hostIntervalMillis="
                        + hostIntervalMillis + ", clientIntervalMillis=" + clientIntervalMillis;

        if (!group.isSelfOwned())
            s += ", heartbeatReceived=" + heartbeatReceived;
        
        s += "]";
        return s;
    }

    /**
     * Handle every received heartbeat
     */
    protected void handleMessage(TransportMessage received, HeartbeatMessage payload) {
        handleHeartbeat();
    }

    protected void handleHeartbeat() {
        heartbeatReceived.set(true);
    }

    /**
     * Begin the logic of sending out the heartbeat
     */
    protected void startOwnerThread() {
        // Zero initial delay: the first heartbeat goes out at once, then one every
        // hostIntervalMillis (500 ms for the message service).
        keepAliveService.scheduleAtFixedRate(new SendHeartbeatJob(), 0, hostIntervalMillis,
                        TimeUnit.MILLISECONDS);
    }

    /**
     * Begin the logic of reacting to the presence of a heartbeat from the host
     * network
     */
    protected void startMemberThread() {
        // The first check comes only after a full interval, which gives members time to receive a
        // first heartbeat.
        keepAliveService.scheduleWithFixedDelay(new CheckHeartbeatJob(), clientIntervalMillis,
                        clientIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop sending out heartbeats (or checking for them)
     */
    public void stop() {
        super.stop();
        // Shutdown cancels the periodic jobs, so no further heartbeats are sent or checked.
        keepAliveService.shutdown();
    }

}
