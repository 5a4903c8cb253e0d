/*
 * Collaboration network that offers nothing to join and only explains why, through a Causation
 * holding a localized message and optionally a Throwable. Listing groups returns an empty list,
 * start and stop do nothing, and join, joinReadOnly, rejoin, leave, publish and unpublish all
 * throw UnsupportedOperationException. Listeners can be added and removed, but this class never
 * calls them.
 */
package com.t4l.collaboration;

import com.google.common.collect.Lists;
import com.t4l.Cancellable;
import com.t4l.i18n.LocalizedString;

import java.util.List;
import java.util.Vector;

public class TrivialCollaborationNetwork implements CollaborationNetwork {
	
	/**
	 * Carries the user-facing reason as a LocalizedString; getLocalizedMessage resolves the text
	 * on each call rather than caching it.
	 */
	public static class Causation {
		protected LocalizedString msg;
		
		public Causation(String messageKey) {
			this(new LocalizedString.Basic(messageKey));
		}

		public Causation(LocalizedString message) {
			setLocalizedMessage(message);
		}
		
		protected void setLocalizedMessage(LocalizedString message) {
			// A null message is rejected here, so getLocalizedMessage can dereference msg without
			// a check.
			if (message == null) throw new NullPointerException();
			msg = message;
		}
		
		public String getLocalizedMessage() {
			return msg.getLocalizedText();
		}
	}
	
	/**
	 * Uses the generic initialization-error key when no more specific reason is known.
	 */
	public static class TrivialCausation extends Causation {
		public TrivialCausation() {
			super("Collaboration.genericInitializationError");
		}
	}
	
	/**
	 * Adds the underlying Throwable; the one-argument constructor falls back to the same generic
	 * key as TrivialCausation.
	 */
	public static class ErrorCausation extends Causation {
		protected Throwable throwable;
		
		public ErrorCausation(Throwable throwable) {
			super(new LocalizedString.Basic("Collaboration.genericInitializationError"));
			setThrowable(throwable);
		}

		public ErrorCausation(LocalizedString message, Throwable throwable) {
			super(message);
			setThrowable(throwable);
		}
		
		protected void setThrowable(Throwable throwable) {
			// Same null rule as the message, so getThrowable never returns null once construction
			// has completed.
			if (throwable == null) throw new NullPointerException();
			this.throwable = throwable;
		}

		public Throwable getThrowable() {
			return throwable;
		}
	
	}

	
	/**
	 * A Vector gives synchronized add and remove; the list is only stored here and is never
	 * iterated to notify anyone.
	 */
	List<CollaborationNetworkListener> listeners = new Vector<CollaborationNetworkListener>();
	Causation causation;
	
	public TrivialCollaborationNetwork(Causation causation) {
		// The causation is required because getCausation is the only information this network
		// provides.
		if (causation == null) throw new NullPointerException();
		this.causation = causation;
	}
	
	public Causation getCausation() {
		return causation;
	}
	
	@Override
	public List<? extends CollaborationGroupListing> listAvailableGroups()
			throws CollaborationException {
		// A new empty mutable list is returned on each call, so callers see no groups and will
		// find the list empty.
		return Lists.newArrayList();
	}

	@Override
	public void addCollaborationNetworkListener(CollaborationNetworkListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeCollaborationNetworkListener(CollaborationNetworkListener listener) {
		listeners.remove(listener);
	}

	@Override
	public CollaborationGroup join(CollaborationGroupListing listing, Cancellable cancellable)
			throws CollaborationException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void leave(CollaborationGroup group) throws CollaborationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public CollaborationGroup publish(String name, String iconName,	String application,
			String applicationVersion) throws CollaborationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unpublish(CollaborationGroup group) throws CollaborationException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void start() throws CollaborationException {}

	@Override
	public void stop() throws CollaborationException {}

	@Override
	public CollaborationGroup joinReadOnly(CollaborationGroupListing collaborationGroupListing, Cancellable cancellable) throws CollaborationException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public CollaborationGroup rejoin(CollaborationGroup group, Cancellable cancellable) throws CollaborationException {
		throw new UnsupportedOperationException();
	}
}
