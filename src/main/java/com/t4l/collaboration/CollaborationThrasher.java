/*
 * Two runnable programs that exercise a collaboration network from either side. Host publishes a
 * group and a resource, admits anyone who asks to join, and every 100 ms broadcasts a rolling hash
 * of the messages it has received. Client searches until a group is listed, joins the first one,
 * then sends 1000 large messages, fetching the host's resource after each and printing timings.
 * Both mains must call startNetwork first, because the shared network field is null until then.
 */
package com.t4l.collaboration;

import com.google.common.collect.Lists;
import com.t4l.collaboration.CollaborationMessage.CollaborationUserMessage;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;

import java.io.Serializable;
import java.util.List;

public class CollaborationThrasher
{
    /**
     * Runs when the outer class is first initialized, which happens at the first startNetwork call
     * from either main. Preferences, debugging and the session are therefore set up before the
     * network is built, and startupTime marks that moment.
     */
    static
    {
        PreferenceManager.initialize("thrash", "thrash");

        Debugger.Mask.LOG_COLLABORATION_DISCOVERY.setActive(true);
        Debugger.setDebugging(true);

        SessionManager.initialize("thrasher", 1.01f, true);
        startupTime = System.currentTimeMillis();
    }
    private static CollaborationNetwork network;

    /**
     * Keeps a sliding window of the most recent maximumValues integers; all access is
     * synchronized, since the message thread and the main loop share it.
     */
    public static class Hasher
    {
        final int maximumValues;
        List<Integer> list = Lists.newLinkedList();

        public Hasher(int maximumValues)
        {
            this.maximumValues = maximumValues;
        }

        public synchronized void add(int toHash)
        {
            list.add(toHash);
            // Keeps the window bounded. With maximumValues 5, adding a sixth value removes the
            // oldest, so the size stays 5.
            if (list.size() > maximumValues)
            {
                list.remove(0);
            }
        }

        public synchronized int getHash()
        {
            // List.hashCode depends on both the elements and their order, so two Hashers that last
            // saw the same values in the same order give the same hash.
            return list.hashCode();
        }
    }

    public static class CollaborationHashMessage extends CollaborationMessage
    {

        int hash;

        /**
         * Sent with type "hash" and an empty version string.
         */
        public CollaborationHashMessage(Collaborator source, int hash)
        {
            super(source, "hash", "");
            this.hash = hash;
        }

    }

    public static class Host
    {
        public static void main(String[] args) throws Exception
        {

            startNetwork();
            final CollaborationGroup group = network.publish("hoo", "ha", "hoo", "ha");
            final Hasher hasher = new Hasher(5);

            // Each call to getResource prints the time and returns a fresh 1000-byte array; the
            // resource is neither universal nor persistent.
            group.publishResource("foo", "bar", new CollaborationResourceGenerator()
            {

                @Override
                public boolean isUniversal()
                {
                    return false;
                }

                @Override
                public boolean isPersistent()
                {
                    return false;
                }

                @Override
                public Serializable getResource() throws Exception
                {
                    System.out.println("got resource: " + System.currentTimeMillis());
                    return new byte[1000];
                }
            });

            group.addMessageListener(new CollaborationMessageListener()
            {

                @Override
                public void messageReceived(CollaborationMessage m)
                {
                    // Records the hash code of each received message in the five-entry window.
                    hasher.add(m.hashCode());
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }
                    // Join requests are approved automatically, with a reply sent only to the
                    // requester.
                    if (m.getMessageType().equals(CollaborationUserMessage.USER_REQUESTING_TO_JOIN))
                    {
                        try
                        {
                            System.out.println("admitting: " + m.getSource());
                            group.sendMessage(m.getSource(), new CollaborationUserMessage(group.getSelf(), CollaborationUserMessage.USER_APPROVED_TO_JOIN, ""));
                        }
                        catch (CollaborationException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            int mmm = 0;
            // Broadcasts the current window hash every 100 ms until the process is stopped.
            while (true)
            {
                int hash = hasher.getHash();
                group.sendMessage(new CollaborationHashMessage(group.getSelf(), hash));

                Thread.sleep(100);
            }
        }

    }

    public static class Client
    {

        public static void main(String[] args) throws Exception
        {
            startNetwork();
            long startSearchTime = System.currentTimeMillis();
            List<? extends CollaborationGroupListing> availableGroups = Lists.newArrayList();

            // Asks the network every 10 ms until at least one group is listed; the wait has no
            // upper bound.
            while (availableGroups.isEmpty())
            {
                System.out.println("searching");
                availableGroups = network.listAvailableGroups();
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            long endSearchTime = System.currentTimeMillis();
            // The first figure counts from class initialization, the second only from the start of
            // the search.
            System.out.println("total time to group: " + (endSearchTime - startupTime));
            System.out.println("search time to group: " + (endSearchTime - startSearchTime));

            // Joins the first listing returned, with no cancel signal.
            CollaborationGroup group = network.join(availableGroups.get(0), null);
            group.addMessageListener(new CollaborationMessageListener()
            {

                @Override
                public void messageReceived(CollaborationMessage m)
                {
                    System.out.println("rec'd: " + m);
                }
            });

            int mmm = 0;
            for (int i = 0; i < 1000; i++)
            {
                // Types run client0, client1 and so on. Each message also carries a 100000-byte
                // array field, and each pass then fetches the host's foo/bar resource.
                group.sendMessage(new CollaborationMessage(group.getSelf(), "client" + mmm++, "")
                {
                    byte[] bytes = new byte[100000];
                });
                group.getResource("foo", "bar");
                Thread.sleep(100);
            }
        }

    }

    private static void startNetwork() throws Exception, CollaborationException
    {
        // Builds a discovery network named "thrash", using addresses from the roaming preferences,
        // and starts it.
        network = new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork("thrash", new PrefsInetAddressFactory(PreferenceManager.roaming));
        network.start();
    }

    static long startupTime;
}
