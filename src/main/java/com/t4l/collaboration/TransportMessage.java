/*
 * Serializable envelope that carries a payload from a source target to a destination target. Each
 * message also has a mutable index, which stays -1 until setIndex is called, and a received flag.
 * The nested down message reports a transport failure by carrying the exception as its payload.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;
import com.t4l.collaboration.CollaborationTransportLayer.TransportTarget;

import java.io.Serializable;

public class TransportMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final TransportTarget source;
	private final TransportTarget destination;
	private final Serializable payload;
	
	public static class TransportDownMessage extends TransportMessage {
		private static final long serialVersionUID = 1L;

		public TransportDownMessage(Exception e) {
			// Both source and destination are the ALL_COLLABORATORS constant, and the exception
			// itself becomes the payload that getException casts back.
			super(CollaborationGroup.ALL_COLLABORATORS, CollaborationGroup.ALL_COLLABORATORS, e);
		}
		
		public Exception getException() {
			return (Exception) getPayload();
		}
	}
	
	/**
	 * Only mutable state besides received; -1 is the value before any setIndex call.
	 */
	private int index = -1;
	private boolean received;

	public TransportMessage(TransportTarget source, TransportTarget destination, Serializable payload) {
		this.source = source;
		this.destination = destination;
		this.payload = payload;
	}
	
	public Serializable getPayload() {
		return payload;
	}
	
	public TransportTarget getSource() {
		return source;
	}
	
	public TransportTarget getDestination() {
		return destination;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String toString() {
		return Objects.toStringHelper(this)
				.add("index", index)
				.add("recd", received)
				.add("dest", destination)
				.add("source", source)
				.add("payload", payload)
				.toString();
	}
	
	public void setReceived(boolean value) {
		received = value;
	}
	
	public boolean isReceived() {
		return received;
	}
}
