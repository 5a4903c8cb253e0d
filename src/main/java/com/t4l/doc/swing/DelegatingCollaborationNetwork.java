/*
 * Forwards every CollaborationNetwork call to a replaceable delegate network. Listeners are
 * recorded here as well as on the delegate. That lets setDelegate detach them from the old network
 * and attach them to the new one, so listeners carry over across a switch.
 */
package com.t4l.doc.swing;

import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationNetworkListener;

import java.util.List;
import java.util.Vector;

/**
 * Supports a dynamic tie between an application frame and a CollaborationNetwork.
 * Could allow you to switch between local and wireless networks at runtime,
 * instead of creating a new application frame.
 */
public class DelegatingCollaborationNetwork implements CollaborationNetwork {

	CollaborationNetwork delegate;
	/**
	 * The listeners registered through this object; each one is also registered on the current
	 * delegate.
	 */
	List<CollaborationNetworkListener> listeners = new Vector<CollaborationNetworkListener>();
	
	/**
	 * delegate is still null here, so setDelegate skips the detach step and only rejects a null
	 * network.
	 */
	public DelegatingCollaborationNetwork(CollaborationNetwork delegate) {
		setDelegate(delegate);
	}
	
	public synchronized void addCollaborationNetworkListener(CollaborationNetworkListener listener) {
		// A listener already recorded is ignored, so it is never registered twice on the delegate.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		delegate.addCollaborationNetworkListener(listener);
	}
	
	public synchronized void removeCollaborationNetworkListener(CollaborationNetworkListener listener) {
		// Removed from both the local record and the delegate, even if it was never added here.
		listeners.remove(listener);
		delegate.removeCollaborationNetworkListener(listener);
	}
	
	/**
	 * These forwarding calls read delegate at call time without the lock, so a call made after
	 * setDelegate returns goes to the new network.
	 */
	public List<? extends CollaborationGroupListing> listAvailableGroups()
			throws CollaborationException {
		return delegate.listAvailableGroups();
	}
	
	public CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancellable)
			throws CollaborationException {
		return delegate.join(listing, cancellable);
	}
	
	public void leave(CollaborationGroup group) throws CollaborationException {
		delegate.leave(group);
	}
	
	public CollaborationGroup publish(String name, String iconName, String application,
			String applicationVersion) throws CollaborationException {
		return delegate.publish(name, iconName, application, applicationVersion);
	}
	
	public void unpublish(CollaborationGroup group) throws CollaborationException {
		delegate.unpublish(group);
	}
	
	public void start() throws CollaborationException {
		delegate.start();
	}
	
	public void stop() throws CollaborationException {
		delegate.stop();
	}
	
	public CollaborationGroup joinReadOnly(
			CollaborationGroupListing collaborationGroupListing, Cancellable cancellable)
			throws CollaborationException {
		return delegate.joinReadOnly(collaborationGroupListing, cancellable);
	}

	public CollaborationGroup rejoin(CollaborationGroup group, Cancellable cancellable) throws CollaborationException {
		return delegate.rejoin(group, cancellable);
	}

	/**
	 * Moves every recorded listener from the old delegate to the new one. This runs under the same
	 * lock as add and remove, so a listener added during a switch lands on the network that ends
	 * up current. Passing null throws and leaves the current delegate unchanged.
	 */
	public synchronized void setDelegate(CollaborationNetwork network) {
		if (network == null) {
			throw new NullPointerException("use a TrivialCollaborationNetwork instead of a null reference");
		}
		if (delegate != null) {
			for(int i=0;i<listeners.size();i++) {
				delegate.removeCollaborationNetworkListener(listeners.get(i));
			}
		}
		delegate = network;
		for(int i=0;i<listeners.size();i++) {
			delegate.addCollaborationNetworkListener(listeners.get(i));
		}
	}
	
	public CollaborationNetwork getDelegate() {
		return delegate;
	}
}
