/*
 * Combines discovery with per-group embedded brokers to implement CollaborationNetwork. A subclass
 * calls setConnection, after which the discovery listener feeds updateListing and removeListing.
 * Those keep collaborationEntries current and notify network listeners. publish starts two
 * brokers, announces the listing and joins its own group. join, joinReadOnly and rejoin build a
 * CollaborationGroup with two transport layers and, when approval is needed, wait on a Handshake
 * for an approve or deny reply. unpublish announces removal and stops the brokers five seconds
 * later.
 */
package com.t4l.collaboration.jms;

import com.google.common.collect.MapEvictionListener;
import com.google.common.collect.MapMaker;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserFriendlyException;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessage.CollaborationUserMessage;
import com.t4l.collaboration.CollaborationMessageListener;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationNetworkListener;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.Collaborator;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;

public abstract class JMSCollaborationNetwork implements CollaborationNetwork {

    /**
     * The group ID plus one of these suffixes names each broker, and CloseBrokersTask rebuilds the
     * same names to find them.
     */
    private static final String RESOURCE_BROKER_EXTENSION = "_resource_broker";
    private static final String MAIN_BROKER_EXTENSION = "_main_broker";
    Collaborator collaborator;
    long interval;

    JMSCollaborationDiscoveryPublisher publisher;
    JMSCollaborationDiscoveryListener listener;
    Connection connection;
    Session session;
    Topic topic;
    /**
     * Maps each listing to the time it was last seen. An entry expires 2 × interval after its last
     * write, so with interval 5000 a listing not republished within 10 s drops out. Expiry only
     * prints and does not call listingRemoved.
     */
    Map<JMSCollaborationGroupListing, Long> collaborationEntries;
    /**
     * Weak keys let an entry vanish once its group is garbage collected. The values hide joined
     * groups from listAvailableGroups.
     */
    Map<CollaborationGroup, JMSCollaborationGroupListing> joinedListings;
    private final InetAddress localAddress;

    public class CloseBrokersTask extends TimerTask {

        private final String groupID;

        public CloseBrokersTask(String groupID) {
            this.groupID = groupID;
        }

        @Override
        public void run() {
            Map<String, BrokerService> brokers = BrokerRegistry.getInstance().getBrokers();
            // the message service keeps a broker's name with each character it does not allow as "_"
            BrokerService mainBroker = brokers.get((groupID + MAIN_BROKER_EXTENSION).replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_"));
            BrokerService resourceBroker = brokers.get((groupID + RESOURCE_BROKER_EXTENSION).replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_"));

            // Each broker is looked up and stopped on its own, so a missing broker or a failed
            // stop does not keep the other from stopping.
            if (mainBroker != null) {

                try {
                    mainBroker.stop();
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }
            if (resourceBroker != null) {

                try {
                    resourceBroker.stop();
                } catch (Exception e) {
                    ErrorManager.println(e);
                }
            }

            // Prints every broker still registered, for diagnostics.
            for (String key : brokers.keySet()) {
                BrokerService broker = brokers.get(key);
                System.out.println(key + " " + broker);
            }
        }
    }

    /**
     * The Vector is read by index, and size is re-read on each pass of the notification loops.
     */
    List<CollaborationNetworkListener> listeners = new Vector<CollaborationNetworkListener>();

    public JMSCollaborationNetwork(long intervalMillis, InetAddress localAddress) throws Exception {

        this.localAddress = localAddress;

        MapEvictionListener<JMSCollaborationGroupListing, Long> evictionListener = new MapEvictionListener<JMSCollaborationGroupListing, Long>() {

            @Override
            public void onEviction(JMSCollaborationGroupListing listing, Long time) {
                System.out.println("JMSCN: evicting: " + listing + " " + time + " " + System.currentTimeMillis());
            }
        };
        // MapMaker expiration counts from creation or replacement, so each put in updateListing
        // restarts the clock.
        collaborationEntries = new MapMaker().expiration(2 * intervalMillis, TimeUnit.MILLISECONDS).evictionListener(evictionListener).makeMap();
        interval = intervalMillis;
        joinedListings = new MapMaker().weakKeys().makeMap();

    }

    public void addCollaborationNetworkListener(CollaborationNetworkListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeCollaborationNetworkListener(CollaborationNetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Implementations must call setConnection. publisher, listener, session and collaborator are
     * set only there, and stop, publish and join rely on them.
     */
    public abstract void start() throws CollaborationException;

    public void stop() throws CollaborationException {
        try {
            publisher.stop();
            listener.stop();
        } catch (JMSException e) {
            throw new CollaborationException(e);
        }
    }

    protected void setConnection(Connection connection) throws JMSException {
        this.connection = connection;
        // One non-transacted, auto-acknowledge session is shared by the discovery listener and
        // publisher.
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        collaborator = JMSCollaboratorFactory.getCollaborator(connection);

        // Every program uses this fixed topic name, so all of them meet on one discovery topic.
        topic = session.createTopic("T4L_PUBLISH_NETWORK");

        listener = new JMSCollaborationDiscoveryListener(this, session, topic);
        // The publisher's period equals interval, which ties refreshes to the 2 × interval expiry
        // above.
        publisher = new JMSCollaborationDiscoveryPublisher(session, collaborator, topic, interval);
    }

    /**
     * put returns the previous timestamp. null means the listing is new, or came back after
     * expiring, and only then do listeners get listingAdded. A refresh only bumps the time.
     * Listeners run outside the lock, and an exception from one does not stop the rest.
     */
    protected void updateListing(JMSCollaborationGroupListing listing) {
        boolean added = false;
        synchronized (collaborationEntries) {
            Long oldEntry = collaborationEntries.put(listing, System.currentTimeMillis());
            if (oldEntry == null) {
                added = true;
                System.out.println("JMSCN: adding listing: " + listing + " " + System.currentTimeMillis());
            }
        }
        if (added) {
            for (int i = 0; i < listeners.size(); i++) {
                CollaborationNetworkListener l = listeners.get(i);
                try {
                    l.listingAdded(listing);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listeners get listingRemoved even if the listing was not in the map.
     */
    protected void removeListing(JMSCollaborationGroupListing listing) {
        System.out.println("JMSCN: remove listing: " + listing + " " + System.currentTimeMillis());
        
        synchronized (collaborationEntries) {
            collaborationEntries.remove(listing);
        }

        for (int i = 0; i < listeners.size(); i++) {
            CollaborationNetworkListener l = listeners.get(i);
            try {
                l.listingRemoved(listing);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancellable) throws CollaborationException {
        if (!(listing instanceof JMSCollaborationGroupListing)) {
            throw new IllegalArgumentException("Must pass JMSCollaborationGroupListing");
        }
        return _join((JMSCollaborationGroupListing) listing, cancellable, true, false);
    }

    public CollaborationGroup rejoin(CollaborationGroup group, Cancellable cancellable) throws CollaborationException {
        // Rebuilds a listing from the group's fields and joins without asking for approval.
        return _join(new JMSCollaborationGroupListing(group.getGroupID(), group.getName(), group.getIcon(), group.getOwner(), group.getApplication(),group.getApplicationVersion(), group.getHostAddress(), group.getResourceAddress()), cancellable, false, false);
    }

    public CollaborationGroup joinReadOnly(CollaborationGroupListing listing, Cancellable cancellable) throws CollaborationException {
        if (!(listing instanceof JMSCollaborationGroupListing)) {
            throw new IllegalArgumentException("Must pass JMSCollaborationGroupListing");
        }
        return _join((JMSCollaborationGroupListing) listing, cancellable, true, true);
    }

    /**
     * The group is created first and closed on every failure path. Non-collaboration exceptions
     * are wrapped in CollaborationException.
     */
    private CollaborationGroup _join(final JMSCollaborationGroupListing listing, final Cancellable cancellable, boolean requestApproval, boolean readOnly) throws CollaborationException {

        CollaborationGroup group = getGroupForListing(listing);

        try {
            if (requestApproval) {
                boolean approved;
                if (readOnly) {
                    approved = requestApproval(group, cancellable, "USER_REQUESTING_TO_READ", "USER_APPROVED_TO_READ", "USER_NOT_APPROVED_TO_READ", "USER_REQUEST_TO_READ_CANCELLED");
                } else {
                    approved = requestApproval(group, cancellable, "USER_REQUESTING_TO_JOIN", "USER_APPROVED_TO_JOIN", "USER_NOT_APPROVED_TO_JOIN",
                            "USER_REQUEST_TO_JOIN_CANCELLED");
                }
                // Cancellation returns null instead of throwing, so callers of join must handle
                // null.
                if (cancellable != null && cancellable.isCancelled()) {
                    group.sendMessage(new CollaborationUserMessage(collaborator, "USER_REQUEST_TO_JOIN_CANCELLED", ""));
                    group.close();
                    return null;
                }
                if (!approved) {
                    // TODO: send message?
                    group.close();
                    throw new CollaborationUserNotApprovedException.Denied();
                }
            }
            // USER_JOINING is sent only once approval is granted or not required. The group is
            // then recorded so listAvailableGroups leaves it out.
            group.sendMessage(new CollaborationUserMessage(collaborator, "USER_JOINING", ""));
            synchronized (this.joinedListings) {
                this.joinedListings.put(group, listing);
            }
            return group;
        } catch (CollaborationException ce) {
            group.close();
            throw ce;
        } catch (Exception e) {
            group.close();
            throw new CollaborationException(e);
        }
    }

    private boolean requestApproval(final CollaborationGroup group, final Cancellable cancellable, String requestMessage, final String approvalMessage, final String denialMessage, final String cancelMessage)
            throws CollaborationException {

        // A one-element array lets the anonymous handshake store the answer. It stays null when no
        // reply arrived, which counts as not approved.
        final Boolean[] approved = {null};

        CollaborationMessage request = new CollaborationUserMessage(collaborator, requestMessage, "");

        // The timeout is 60000 ms, so after 60 s onTimeout sends the cancel message, closes the
        // group and throws TimedOut out through doHandshake.
        Handshake handshake = new Handshake(group, request, cancellable, 60000) {

            @Override
            public boolean handleResponse(CollaborationMessage m) {
                if (m.getMessageType().equals(approvalMessage)) {
                    approved[0] = true;
                    return true;
                } else if (m.getMessageType().equals(denialMessage)) {
                    approved[0] = false;
                    return true;
                }
                // Any other message type returns false, so the handshake keeps waiting.
                return false;
            }

            @Override
            public boolean onTimeout() throws CollaborationException {
                group.sendMessage(new CollaborationUserMessage(collaborator, cancelMessage, ""));
                group.close();
                throw new CollaborationUserNotApprovedException.TimedOut();
            }

        };

        handshake.doHandshake();

        return approved[0] == Boolean.TRUE;
    }

    private CollaborationGroup getGroupForListing(JMSCollaborationGroupListing listing) throws CollaborationException {

        try {

            // Two transport layers, one per broker address, use the destinations groupID +
            // "_messages" and groupID + "_resources".
            CollaborationGroup group = new CollaborationGroup(listing.getGroupID(), listing.getGroupName(), listing.getGroupIcon(), listing.getOwner(), collaborator, listing.getApplication(),listing.getApplicationVersion(), this, new JMSCollaborationTransportLayer(listing.getMessageAddress(), listing.getGroupID() + "_messages", collaborator), new JMSCollaborationTransportLayer(listing.getResourceAddress(), listing.getGroupID() + "_resources", collaborator), listing.getMessageAddress(), listing.getResourceAddress());

            return group;
        } catch (Exception e) {
            throw new CollaborationIOException(e);
        }
    }

    public void leave(CollaborationGroup group) throws CollaborationException {

        CollaborationUserMessage m = new CollaborationUserMessage(collaborator, "USER_LEAVING", "");
        group.sendMessage(m);

        JMSCollaborationGroupListing listing = new JMSCollaborationGroupListing(group.getGroupID(), group.getName(), group.getIcon(), group.getOwner(), group.getApplication(),group.getApplicationVersion(), group.getHostAddress(), group.getResourceAddress());

        // Removing the group lets the listing appear again in listAvailableGroups while it is
        // still announced.
        synchronized (joinedListings) {
            joinedListings.remove(group);
        }

    }

    public List<JMSCollaborationGroupListing> listAvailableGroups() throws CollaborationException {
        List<JMSCollaborationGroupListing> groups;
        synchronized (collaborationEntries) {
            // The keys are copied under the lock, so the returned list is a fresh one the caller
            // may change.
            groups = new ArrayList<JMSCollaborationGroupListing>(collaborationEntries.keySet());
        }

        synchronized (joinedListings) {
            // removeAll matches by equals against the listings of joined groups.
            groups.removeAll(joinedListings.values());
        }

        if (Tech4Learning.isDebugging()) {
            for (JMSCollaborationGroupListing group : groups) {
                System.out.println("available: " + group);
            }
        }
        return groups;
    }

    public CollaborationGroup publish(String name, String icon, String application, String applicationVersion) throws CollaborationException {

        // For a name such as "Art", this gives "t4lgroup-Art-" followed by a random signed long.
        // The suffix keeps same-named groups apart, and the ID also names both brokers.
        String groupID = "t4lgroup-" + name + "-" + Long.toString(new Random().nextLong());

        InetSocketAddress messageBrokerAddress, resourceBrokerAddress;

        try {
            // Both brokers start before the announcement, so the listing carries their real ports.
            messageBrokerAddress = startBroker(groupID + MAIN_BROKER_EXTENSION);

            resourceBrokerAddress = startBroker(groupID + RESOURCE_BROKER_EXTENSION);

        } catch (Exception e) {
            throw new CollaborationException(e);
        }

        JMSCollaborationGroupListing listing = new JMSCollaborationGroupListing(groupID, name, icon, collaborator, application, applicationVersion, messageBrokerAddress, resourceBrokerAddress);

        try {
            publisher.publish(listing);
        } catch (JMSException e) {
            throw new CollaborationIOException(name);
        }

        // The publisher joins its own group without an approval handshake.
        return _join(listing, null, false, false);

    }

    private InetSocketAddress startBroker(String name) throws Exception, IOException, URISyntaxException {
        BrokerService broker = new BrokerService();

        broker.setBrokerName(name);
        try {
            // Port 0 lets the OS choose a free port, which is read back after start. A
            // BindException cause becomes a user-facing error.
            broker.addConnector("tcp://" + localAddress.getHostAddress() + ":0");
        } catch (Exception e) {
            if (e.getCause() instanceof BindException) {
                throw new UserFriendlyException(Strings.Get("Collaboration.genericInitializationError"));
            } else {
                throw e;
            }
        }
        broker.setPersistent(false);
        broker.setUseJmx(false);
        PolicyEntry policy = new PolicyEntry();
        // Strict order dispatch makes every consumer of a destination receive messages in the same
        // order.
        policy.setStrictOrderDispatch(true);
        PolicyMap policyMap = new PolicyMap();
        policyMap.setDefaultEntry(policy);
        broker.setDestinationPolicy(policyMap);
        broker.start();

        // Only one connector is added, so index 0 is the one bound above.
        URI connectURI = broker.getTransportConnectors().get(0).getConnectUri();

        return new InetSocketAddress(localAddress.getHostAddress(), connectURI.getPort());
    }

    public void unpublish(CollaborationGroup group) throws CollaborationException {

        try {

            CollaborationUserMessage m = new CollaborationUserMessage(collaborator, "USER_CLOSING", "");
            group.sendMessage(m);

            publisher.unpublish(new JMSCollaborationGroupListing(group.getGroupID(), group.getName(), group.getIcon(), collaborator, group.getApplication(),group.getApplicationVersion(), group.getHostAddress(), group.getResourceAddress()));

            // The brokers stop 5 s later on a daemon timer thread, so the USER_CLOSING message
            // sent just before still has a broker to travel through.
            new Timer(true).schedule(new CloseBrokersTask(group.getGroupID()), 5000);

        } catch (JMSException e) {
            throw new CollaborationIOException(e);
        }
    }

    /**
     * Sends one message, then polls every 20 ms until handleResponse accepts a reply, the
     * cancellable reports cancellation, or the timeout calls onTimeout.
     */
    public static abstract class Handshake implements CollaborationMessageListener {

        private final CollaborationGroup group;
        private final CollaborationMessage outgoingMessage;
        private final Cancellable cancellable;
        private final long timeout;
        /**
         * Set from the thread that delivers messages, and read by the polling loop in doHandshake.
         */
        boolean responseReceived = false;

        public Handshake(CollaborationGroup group, CollaborationMessage outgoingMessage, Cancellable cancellable, long timeout) {
            this.group = group;
            this.outgoingMessage = outgoingMessage;
            this.cancellable = cancellable;
            this.timeout = timeout;
        }

        @Override
        public final void messageReceived(CollaborationMessage m) {
            if (handleResponse(m)) {
                responseReceived = true;
            }
        }

        public abstract boolean handleResponse(CollaborationMessage m);

        public abstract boolean onTimeout() throws CollaborationException;

        public void doHandshake() throws CollaborationException {
            // The listener is registered before sending, so a fast reply is not missed.
            group.addMessageListener(this);

            try {

                group.sendMessage(outgoingMessage);

                long startTime = System.currentTimeMillis();

                while (!responseReceived && !(cancellable != null && cancellable.isCancelled())) {

                    if (System.currentTimeMillis() - startTime > timeout) {
                        // If onTimeout returns instead of throwing, the loop goes on and calls it
                        // again on every later pass.
                        onTimeout();
                    }

                    try {
                        // An interrupted sleep is printed and polling continues.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } finally {
                // The listener is removed in finally, even when onTimeout throws.
                group.removeMessageListener(this);
            }
        }

    }

}
