/*
 * Holds one joined collaboration group: it ties a message transport and a resource transport to a
 * set of services, each on its own named executor, and passes incoming messages on to registered
 * listeners. The constructor builds a pausable executor, registers a TransportListener on the
 * message transport, and then starts two heartbeat services, a resource service, a user service
 * and a lock service. Incoming payloads go through TransportListener.handleMessage, which can drop
 * messages until a requested ID arrives (see advanceTo), and then through distributeMessage to
 * every listener. Outgoing messages are wrapped in a TransportMessage with the local collaborator
 * as source, and close() tears everything down once.
 */
package com.t4l.collaboration;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.CombinedAction;
import com.t4l.collaboration.CollaborationTransportLayer.TransportTarget;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.CollaborationResourceService;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.BytesOnlyObjectOutputStream;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CollaborationGroup {

	/**
	 * Wraps a Collaborator as a transport address, with a null collaborator meaning every
	 * collaborator (see ALL_COLLABORATORS).
	 */
	public static final class CollaboratorTransportTarget implements TransportTarget {

		private static final long serialVersionUID = 1L;

		private final Collaborator collaborator;

		public CollaboratorTransportTarget(Collaborator c) {
			collaborator = c;
		}

		public Collaborator getCollaborator() {
			return collaborator;
		}

		@Override
		public String toString() {
			return "CollaboratorTransportTarget:" + collaborator;
		}

		@Override
		public boolean equals(Object obj) {
			// Reflection equality compares only the non-static fields, here just collaborator, so
			// it follows Collaborator.equals; two targets that both wrap null are equal, so any
			// null-wrapping target matches ALL_COLLABORATORS.
			return EqualsBuilder.reflectionEquals(this, obj);
		}

		@Override
		public int hashCode() {
			// Reflection hashing uses the same single field as equals, so equal targets hash
			// alike.
			return HashCodeBuilder.reflectionHashCode(this);
		}

	}

	/**
	 * A TransportTarget designating all collaborators
	 */
	public static final CollaboratorTransportTarget ALL_COLLABORATORS = new CollaboratorTransportTarget(null);

	/**
	 * The interval between heartbeats when this very host is responsible for
	 * sending them
	 */
	static final long OWNER_HEARTBEAT_INTERVAL_MILLIS = 500;

	/**
	 * The interval between checks for a heartbeat when another collaborator is
	 * responsible for sending them
	 */
	static final long MEMBER_HEARTBEAT_CHECK_INTERVAL_MILLIS = PreferenceManager.roaming == null ? 30000 : PreferenceManager.roaming
			.getLong("collaboration.message.heartbeat.polling.interval",
					30000);

	/**
	 * The interval between resource heartbeats when this very host is
	 * responsible for sending them
	 */
	static final long OWNER_RESOURCE_HEARTBEAT_INTERVAL_MILLIS = 5000;

	/**
	 * The interval between checks for a resource heartbeat when another
	 * collaborator is responsible for sending them
	 */
	static final long MEMBER_RESOURCE_HEARTBEAT_CHECK_INTERVAL_MILLIS = 120000;

	/**
	 * Registered through addLockingListener, which hands it straight to the lock service.
	 */
	public static interface LockingListener {
		/**
		 * Realize that a collaborator has locked some items, specified by the
		 * set of Locks
		 * 
		 * @param lock
		 */
		public void onLockingMessage(LockingMessage lock);
	}

	/**
	 * Serializable so it can travel as a transport payload.
	 */
	public static class LockingMessage implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The name of the Collaborator who created the locks
		 */
		String collaboratorID;

		/**
		 * The ID of the locking transaction
		 */
		long lockID;

		/**
		 * The set of locks acquired
		 */
		Lock[] locks;

		/**
		 * Starts as true, so a message counts as local until setSelf(false) is called.
		 */
		boolean isSelf = true;

		public LockingMessage(String collaboratorID, long lockID, Lock[] locks) {
			this.collaboratorID = collaboratorID;
			this.lockID = lockID;
			this.locks = locks;
		}

		/**
		 * The Collaborator who generated this message
		 * 
		 * @return the collaboratorID
		 */
		public String getCollaboratorID() {
			return collaboratorID;
		}

		/**
		 * The ID of the locking transaction
		 * 
		 * @return the lockID
		 */
		public long getLockID() {
			return lockID;
		}

		/**
		 * The set of locks
		 * 
		 * @return the set of locks corresponding to LockingMessage.getLockID()
		 */
		public Lock[] getLocks() {
			return locks;
		}

		/**
		 * Flags whether this LockingMessage was created by the local
		 * collaborator
		 * 
		 * @return true if this message was created by the local collaboration
		 *         group
		 */
		public boolean isSelf() {
			return isSelf;
		}

		/**
		 * Sets whether this message was created by the local collaborator
		 * 
		 * @param isSelf
		 *            true if the message was originated by the collaborator
		 */
		public void setSelf(boolean isSelf) {
			this.isSelf = isSelf;
		}

	}

	/**
	 * Adds no state; only its type tells it apart from UnlockMessage.
	 */
	public static class LockMessage extends LockingMessage {

		private static final long serialVersionUID = 1L;

		public LockMessage(String collaboratorID, long lockID, Lock[] locks) {
			super(collaboratorID, lockID, locks);
		}

	}

	/**
	 * Same data as LockMessage; only the subclass type differs.
	 */
	public static class UnlockMessage extends LockingMessage {

		private static final long serialVersionUID = 1L;

		public UnlockMessage(String collaboratorID, long lockID, Lock[] locks) {
			super(collaboratorID, lockID, locks);
		}

	}

	/**
	 * A listener for TransportMessages created by the CollaborationTransport
	 */
	public class TransportListener extends AbstractCollaborationService.CollaborationServiceListener<Serializable> {

		/**
		 * Passing Serializable.class lets every payload type reach handleMessage; the executor
		 * given is the group's pausable collaborationThread.
		 */
		public TransportListener(Collaborator self, Executor collaborationThread) {
			super(self, Serializable.class, collaborationThread);
		}

		/**
		 * Check to see if the Message's payload is a CollaborationMessage. If
		 * so, then forward it to the other listeners of this group. If it is a
		 * TransportDownMessage, then forward a special <b>CollaborationUserMessage</b>
		 * which will be handled as though it was generated from another
		 * Collaborator
		 */
		@Override
		protected void handleMessage(TransportMessage received, Serializable  innerObject ) {
			try {
				 // The transport-down signal is checked before the payload type and becomes a
				 // NETWORK_PERMANENTLY_DOWN user message attributed to self, so listeners handle
				 // it like any other collaboration message.
				 if (received instanceof TransportMessage.TransportDownMessage) {
					// Create an equivalent CollaborationMessage to signal a
					// TransportDown to all the listeners of this group
					distributeMessage(new CollaborationMessage.CollaborationUserMessage(getSelf(), "NETWORK_PERMANENTLY_DOWN", null));
					return;
				} else 	if (innerObject instanceof CollaborationMessage) {

					// Don't give the user any messages before the one we've
					// been instructed to advance to
					CollaborationMessage collaborationMessage = (CollaborationMessage) innerObject;
					// Locking the reference makes read, compare and clear one step against other
					// handler threads. For example, after advanceTo("m7"), messages m5 and m6 are
					// dropped, m7 clears the target and is delivered, and later messages pass
					// freely.
					synchronized (advanceToMessageID) {
						String advanceTo = advanceToMessageID.get();
						if (advanceTo != null) {
							// If the requested ID never arrives, every later CollaborationMessage
							// is dropped. Payloads of any other type fall through and are ignored.
							if (!advanceTo.equals(collaborationMessage.getMessageID()))
								return;
							// We've reached the message that we're looking for
							advanceToMessageID.set(null);
						}
					}
					distributeMessage(collaborationMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorManager.println(e);
			}

		}
	}

	/**
	 * The ID of the group of collaborators
	 */
	private final String groupID;

	/**
	 * The name of the group of collaborators
	 */
	private final String groupName;

	/**
	 * The icon of the group of collaborators
	 */
	private final String groupIcon;

	/**
	 * The Collaborator responsible for making the collaborative group available
	 */
	private final Collaborator owner;

	/**
	 * The local collaborator; compared with owner to choose the heartbeat role and the close
	 * behaviour.
	 */
	private final Collaborator self;

	private final String application;

	private final String applicationVersion;

	private final CollaborationNetwork network;

	private final CollaborationTransportLayer transportLayer;

	protected List<CollaborationMessageListener> listeners = new LinkedList<CollaborationMessageListener>();

	/**
	 * A separate transport used by the resource service and the resource heartbeat.
	 */
	private CollaborationTransportLayer resourceTransportLayer;

	/**
	 * Returned by getHostAddress.
	 */
	private final InetSocketAddress messageAddress;

	private final InetSocketAddress resourceAddress;

	/**
	 * Order matters here: owner and self must be assigned before the heartbeat services are built,
	 * because their constructors call isSelfOwned() and start scheduling at once.
	 * collaborationThread must also exist before the TransportListener and the lock service, which
	 * both take it.
	 */
	public CollaborationGroup(String groupID, String groupName, String groupIcon, Collaborator owner, Collaborator self, String application,
			String applicationVersion, CollaborationNetwork network, CollaborationTransportLayer transportLayer,
			CollaborationTransportLayer resourceTransportLayer, InetSocketAddress messageAddress, InetSocketAddress resourceAddress) {
		super();
		this.groupID = groupID;
		this.groupName = groupName;
		this.groupIcon = groupIcon;
		this.owner = owner;
		this.self = self;
		this.application = application;
		this.applicationVersion = applicationVersion;
		this.network = network;
		this.transportLayer = transportLayer;
		this.resourceTransportLayer = resourceTransportLayer;
		this.messageAddress = messageAddress;
		this.resourceAddress = resourceAddress;

		// For example, groupName "Design" and groupID "42" give threads named
		// "Design.42.Messages", "Design.42.MessageHeartbeat" and so on.
		String threadPrefix = groupName + "." + groupID;

		// This one executor is shared by message delivery and the lock service, so pause() affects
		// both.
		collaborationThread = new PausableThreadPoolExecutor(new NamedThreadFactory(threadPrefix + ".Messages"));

		transportListener = new TransportListener(self, collaborationThread);
		transportLayer.addTransportMessageListener(transportListener);

		messageHeartbeatThread = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(threadPrefix
				+ ".MessageHeartbeat"));
		// The message heartbeat uses 500 ms sends when this host owns the group, and otherwise
		// checks at the preference-driven interval (30000 ms by default).
		messageHeartbeatService = new CollaborationHeartbeatService(this, transportLayer, messageHeartbeatThread,
				OWNER_HEARTBEAT_INTERVAL_MILLIS, MEMBER_HEARTBEAT_CHECK_INTERVAL_MILLIS, "MessageHeartbeat");

		resourceHeartbeatThread = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(threadPrefix
				+ ".ResourceHeartbeat"));
		// The resource heartbeat runs on the resource transport with 5000 ms sends or 120000 ms
		// checks.
		resourceHeartbeatService = new CollaborationHeartbeatService(this, resourceTransportLayer, resourceHeartbeatThread,
				OWNER_RESOURCE_HEARTBEAT_INTERVAL_MILLIS, MEMBER_RESOURCE_HEARTBEAT_CHECK_INTERVAL_MILLIS, "ResourceHeartbeat");

		resourceThread = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(threadPrefix
				+ ".Resources"));
		resourceService = new CollaborationResourceService(groupID, self, resourceTransportLayer, resourceThread);
		
		userThread = java.util.concurrent.Executors.newSingleThreadExecutor(new NamedThreadFactory(threadPrefix
				+ ".Users"));

		userService = new CollaborationUserService(this, userThread);

		lockService = new CollaborationLockService(groupID, self, transportLayer, collaborationThread);
	}
	
	public void addLockingListener(LockingListener listener) {
	 lockService.addLockingListener(listener);
	}
	
	public void removeLockingListener(LockingListener listener) {
	 lockService.removeLockingListener(listener);
	}

	/**
	 * Null is rejected, and a listener already present (by equals) is not added twice.
	 */
	public void addMessageListener(CollaborationMessageListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("Can not add null listener");
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public String getGroupID() {
		return groupID;
	}

	public String getName() {
		return groupName;
	}

	public String getIcon() {
		return groupIcon;
	}

	/**
	 * @return the owner
	 */
	public Collaborator getOwner() {
		return owner;
	}

	public Collaborator getSelf() {
		return self;
	}

	/**
	 * Checks to see if the collaborator that owns this group is this host
	 * 
	 * @return whether this host controls the collaboration group
	 */
	public boolean isSelfOwned() {
		// Decides whether this host sends heartbeats or checks for them, and whether close()
		// unpublishes or leaves.
		return owner.equals(self);
	}

	/**
	 * Always false for this class.
	 */
	public boolean isLocal() {
		return false;
	}

	/**
	 * Returns true only if the listener was registered.
	 */
	public boolean removeMessageListener(CollaborationMessageListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/**
	 * The first collaborator's operating system becomes the reference, and the method returns
	 * false at the first mismatch. For example, Linux, Linux, Windows returns false at the third;
	 * an empty set returns true.
	 */
	public boolean isUniformPlatform() throws CollaborationException {
		String osName = null;
		Set<Collaborator> collaborators = getCollaborators(new Vector<Collaborator>());

		for (Collaborator c : collaborators) {
			if (osName == null)
				osName = c.getOperatingSystem();

			if (!c.getOperatingSystem().equals(osName))
				return false;
		}

		return true;

	}

	public void sendMessage(CollaborationMessage m) throws CollaborationException {
		// Broadcast: addressed to ALL_COLLABORATORS, with self as the source, using the
		// transport's untargeted send.
		TransportMessage message = createTransportMessage(self, ALL_COLLABORATORS, m);

		transportLayer.sendMessage(message);
	}

	/**
	 * Returns null for an action that is not an AsynchronousAction. Otherwise it returns a new map
	 * with each generator's getResource() evaluated now, for example {"img" -> gen} becomes {"img"
	 * -> gen.getResource()}.
	 */
	protected static Map<String, Serializable> createPublishedResources(Action action, DocumentEditor docEditor) throws Exception {
		Action.ActionContext currentContext = new Action.ActionContext(docEditor);
		Map<String, Serializable> publishedResources = null;
		if (action instanceof AsynchronousAction) {
			Map<String, CollaborationResourceGenerator> toPublish = ((AsynchronousAction) action).getPublishedResources(currentContext);
			publishedResources = Maps.<String, Serializable> newHashMap();
			for (Iterator<String> it = toPublish.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				CollaborationResourceGenerator gen = toPublish.get(key);
				publishedResources.put(key, gen.getResource());
			}
		}
		return publishedResources;
	}

	public void sendAction(Action action, DocumentEditor docEditor) throws Exception {
		String messageType = CollaborationActionMessage.DO_ACTION;
		CollaborationMessage message = null;
		// Resources are built before serialization, and any exception from them propagates to the
		// caller.
		Map<String, Serializable> publishedResources = createPublishedResources(action, docEditor);
		Object actionData = null;
		try {

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DeflaterOutputStream compressedOut = new DeflaterOutputStream(os);
			BytesOnlyObjectOutputStream oos = new BytesOnlyObjectOutputStream(compressedOut);

			oos.writeObject(action);
			// The object stream is closed first so its buffered bytes reach the deflater.
			oos.close();

			compressedOut.flush();
			// Closing the deflater writes its final compressed block; reading os before this would
			// yield an incomplete stream.
			compressedOut.close();

			actionData = os.toByteArray();
		} catch (Exception e) {
			// On any serialization failure, the class names (and each sub-action of a
			// CombinedAction) are printed to help locate the part that did not serialize.
			System.err.println(action.getClass().getName());
			if (action instanceof CombinedAction) {
				Action[] actions = ((CombinedAction) action).getActions();

				for (int i = 0; i < actions.length; i++)
					System.err.println("actions[" + i + "] = " + actions[i].getClass().getName());
			}

			ErrorManager.println(e);
			// Fallback: actionData holds the Action object itself, so a message carries either a
			// compressed byte array or the raw action.
			actionData = action;

		}

		message = new CollaborationActionMessage.CollaborationDoActionMessage(getSelf(), messageType, null, actionData, action.getActionID(), publishedResources);

		sendMessage(message);
	}

	public void sendMessage(Collaborator c, CollaborationMessage m) throws CollaborationException {
		// Targeted send: each call builds a fresh target for c, which matches by reflection
		// equality.
		TransportTarget target = getTransportTarget(c);
		TransportMessage message = createTransportMessage(self, target, m);
		transportLayer.sendMessage(target, message);
	}

	/**
	 * The source is always wrapped as a CollaboratorTransportTarget, the same way
	 * getTransportTarget builds destinations.
	 */
	public static TransportMessage createTransportMessage(Collaborator source, TransportTarget destination, Serializable payload) {
		TransportMessage message = new TransportMessage(getTransportTarget(source), destination, payload);

		return message;
	}

	public static TransportTarget getTransportTarget(Collaborator c) {
		return new CollaboratorTransportTarget(c);
	}

	/**
	 * Guards close() against repeating its teardown.
	 */
	private boolean closed = false;

	protected TransportListener transportListener;

	protected CollaborationHeartbeatService messageHeartbeatService;

	protected CollaborationHeartbeatService resourceHeartbeatService;

	protected CollaborationResourceService resourceService;

	protected CollaborationUserService userService;

	protected CollaborationLockService lockService;

	private PausableThreadPoolExecutor collaborationThread;

	/**
	 * The listener list is copied under the lock and delivered outside it, so listeners may add or
	 * remove themselves during delivery without a ConcurrentModificationException. An exception
	 * from one listener skips those after it.
	 */
	protected void distributeMessage(CollaborationMessage m) {
		List<CollaborationMessageListener> copiedListeners = null;
		synchronized (listeners) {
			copiedListeners = new LinkedList<CollaborationMessageListener>(listeners);
		}
		for (CollaborationMessageListener listener : copiedListeners) {
			listener.messageReceived(m);
		}
	}

	/**
	 * Synchronized, together with the closed flag, makes repeat calls a no-op. Order: leave the
	 * network, detach the listener so no new messages are dispatched, stop the services, shut down
	 * the transports, then the executors. If any step throws, closed stays false and a later call
	 * repeats the earlier steps.
	 */
	public synchronized void close() throws CollaborationException {
		if (closed)
			return;

		// A null network is allowed and skips the unpublish or leave step.
		if (network != null) {
			// Unpublish the group if this host owns it, otherwise leave it
			if (isSelfOwned())
				network.unpublish(this);
			else
				network.leave(this);
		}

		transportLayer.removeTransportMessageListener(transportListener);

		messageHeartbeatService.stop();
		resourceHeartbeatService.stop();
		resourceService.stop();
		userService.stop();
		lockService.stop();

		transportLayer.shutdown();
		resourceTransportLayer.shutdown();

		// ExecutorService.shutdown lets queued tasks finish but accepts no new ones.
		collaborationThread.shutdown();

		messageHeartbeatThread.shutdown();
		resourceHeartbeatThread.shutdown();
		resourceThread.shutdown();
		userThread.shutdown();

		closed = true;
	}

	public Serializable getResource(String namespace, String resourceName) throws Exception {
		return resourceService.getResource(namespace, resourceName);
	}

	public void publishResource(String namespace, String resourceName, CollaborationResourceGenerator resource) {
		resourceService.publishResource(namespace, resourceName, resource);
	}

	public boolean acquireLocks(long lockID, Collection<? extends Lock> locks) {
		return lockService.acquireLocks(lockID, locks);
	}

	public boolean releaseLocks(long lockID, Collection<? extends Lock> locks) {
		return lockService.releaseLocks(lockID, locks);
	}
	
	public boolean hasLocks(String owner, long transactionID, Collection<? extends Lock> locks) {
		return lockService.hasLocks(owner, transactionID, locks);
	}

	public boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks) {
		return lockService.hasConflict(owner, transactionID, locks);
	}

	public Set<HeldLock> getCurrentLocks() {
		return lockService.getCurrentLocks();
	}

	public Set<Collaborator> getCollaborators(List<Collaborator> listener) throws CollaborationException {
		return userService.poll(listener);
	}

	public void setCurrentLocks(Set<HeldLock> locks) {
		lockService.setCurrentLocks(locks);
	}

	protected CollaborationTransportLayer getTransportLayer() {
		return transportLayer;
	}

	public String getApplication() {
		return application;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void block(Collaborator user) throws CollaborationException {
		// Only the owner sends BLOCK_USER, addressed to that user alone; on other hosts the call
		// silently does nothing.
		if (isSelfOwned())
			sendMessage(user, new CollaborationMessage.CollaborationUserMessage(getSelf(), "BLOCK_USER", ""));
	}

	public CollaborationGroup restart() throws CollaborationException {
		// Delegates to the network with a null second argument and returns the group it produces.
		return network.rejoin(this, null);
	}

	public void releaseLocksOwnedBy(Collaborator source) {
		lockService.releaseLocksOwnedBy(source);

	}

	public void pause() {
		// Pauses the shared collaborationThread, which serves both message delivery and the lock
		// service.
		collaborationThread.pause();
	}

	public void resume() {
		collaborationThread.resume();

	}

	public boolean isPaused() {
		return collaborationThread.isPaused();
	}

	/**
	 * Null means deliver every message; otherwise it holds the ID that TransportListener waits for
	 * before delivering again.
	 */
	AtomicReference<String> advanceToMessageID = new AtomicReference<String>();

	private java.util.concurrent.ExecutorService messageHeartbeatThread;
	private java.util.concurrent.ExecutorService resourceHeartbeatThread;
	private java.util.concurrent.ExecutorService resourceThread;
	private java.util.concurrent.ExecutorService userThread;

	public void advanceTo(String messageID) {
		// Passing null cancels any pending skip.
		advanceToMessageID.set(messageID);

	}

	/**
	 * @return the hostAddress
	 */
	public InetSocketAddress getHostAddress() {
		// Returns the message endpoint given to the constructor.
		return messageAddress;
	}

	/**
	 * @return the resourceAddress
	 */
	public InetSocketAddress getResourceAddress() {
		return resourceAddress;
	}

}
