/*
 * Fetches named objects from other collaborators in a group, and serves its own to them, using a
 * four-message exchange over the transport layer. getResource first looks in the local maps.
 * Failing that, it broadcasts a query, takes the first collaborator that announces availability,
 * sends that one a request and waits for the response. Incoming messages reach handleMessage. Its
 * handlers answer queries and requests from the published and persistent maps, or hand replies to
 * a waiting caller through the one-slot queue stored under the resource key.
 */
package com.t4l.collaboration.resource;

import com.google.common.collect.MapMaker;
import com.t4l.collaboration.AbstractCollaborationService;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationTransportLayer;
import com.t4l.collaboration.CollaborationTransportLayer.TransportTarget;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.TransportMessage;
import com.t4l.error.ErrorManager;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CollaborationResourceService extends AbstractCollaborationService<ResourceMessage>{
	/**
	 * Wait for the first availability announcement, per attempt; with the transfer wait and one
	 * retry, getResource can block up to 2 × (3 s + 90 s) = 186 s.
	 */
	private static final int RESOURCE_QUERY_TIMEOUT_MILLIS = 3000;

	private static final int RESOURCE_TRANSFER_TIMEOUT_MILLIS = 90000;
	
	/**
	 * Copies received with the persistent flag, kept without expiry and used both for local
	 * lookups and to serve other collaborators' queries and requests.
	 */
	protected Map<String,Serializable> persistentResourceMap;	
	
	/**
	 * Every received resource, persistent or not; entries expire 100 ms after they are stored, so
	 * non-persistent results only serve near-simultaneous lookups.
	 */
	protected Map<String,Serializable> receivedResourceMap;
	
	/**
	 * Pending calls, keyed like the other maps by namespace.resourceName; each entry holds the
	 * caller's one-slot queue and is removed by the handler that fills it.
	 */
	protected Map<String, BlockingQueue<TransportTarget>> queriedResources;
	protected Map<String, BlockingQueue<Serializable>> requestedResources;
	
	/**
	 * Local generators; they take precedence over persistent copies in both requests and lookups.
	 */
	protected Map<String,CollaborationResourceGenerator> publishedResourceMap;
	
	public CollaborationResourceService(String collaborationGroupID, Collaborator collaborator, CollaborationTransportLayer transportLayer, Executor resourceThread){
		super(collaborationGroupID, collaborator, transportLayer, ResourceMessage.class, resourceThread);		
		persistentResourceMap = new MapMaker().makeMap();
		receivedResourceMap = new MapMaker().expiration(100, TimeUnit.MILLISECONDS).makeMap();
		queriedResources = new MapMaker().makeMap();
		requestedResources = new MapMaker().makeMap();
		publishedResourceMap = new MapMaker().makeMap();
	}

	/**
	 * Dispatches on the message subtype; other types are ignored, and any exception, including one
	 * from a generator, is printed rather than passed on.
	 */
	@Override
	protected void handleMessage(TransportMessage received, ResourceMessage innerObject) {
		try{
			if(innerObject instanceof ResourceQueryMessage){
				handleQueryMessage((ResourceQueryMessage)innerObject);
			}else if(innerObject instanceof ResourceAvailableMessage){
				handleAvailableMessage(received,(ResourceAvailableMessage)innerObject);
			}else if(innerObject instanceof ResourceRequestMessage){ 
				handleRequestMessage(received, (ResourceRequestMessage)innerObject);
			}else if(innerObject instanceof ResourceResponseMessage){ 
				handleResponseMessage((ResourceResponseMessage)innerObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}		
	

	
	///Answer a query if this collaborator has the resource
	///
	private void handleQueryMessage(ResourceQueryMessage message) throws CollaborationException {
		String resourceName = message.resourceName;
		System.out.println(getCollaborationGroupID() + " checking availability: " + resourceName);
		// Answers from either local store by broadcasting, not by replying to the querier; a
		// collaborator only acts on it while that key is still pending there.
		if(publishedResourceMap.containsKey(resourceName) || persistentResourceMap.containsKey(resourceName)){					
			System.out.println(getCollaborationGroupID() + " found: " + resourceName);
			//Announce availability to all collaborators
			ResourceAvailableMessage available = new ResourceAvailableMessage();
			available.resourceName = resourceName;
			getTransportLayer().sendMessage(CollaborationGroup.createTransportMessage(getCollaborator(), CollaborationGroup.ALL_COLLABORATORS, available));
		}
	}
	
	
	
	///Send the data for a requested resource
	//
	private void handleRequestMessage(TransportMessage received, ResourceRequestMessage innerObject) throws Exception, CollaborationException {
		String resourceName = innerObject.resourceName;
		System.out.println(getCollaborationGroupID() + " resource request: " + resourceName);
		if(publishedResourceMap.containsKey(resourceName)){
			System.out.println(getCollaborationGroupID() + " resource request: " + resourceName + " is available");
			CollaborationResourceGenerator resource = publishedResourceMap.get(resourceName);
			ResourceResponseMessage rm = new ResourceResponseMessage();
			rm.resourceName = resourceName;
			rm.resource = resource.getResource();
			rm.persistent = resource.isPersistent();
			TransportTarget target = received.getSource();
			// Universal resources go to all collaborators, so each one caches the response even
			// with no request of its own pending.
			if(resource.isUniversal()) target = CollaborationGroup.ALL_COLLABORATORS;
			TransportMessage transportMessage = CollaborationGroup.createTransportMessage(getCollaborator(), target, rm);			
			
			getTransportLayer().sendMessage(target,transportMessage);			
		}else if(persistentResourceMap.containsKey(resourceName)){
			ResourceResponseMessage rm = new ResourceResponseMessage();
			rm.resourceName = resourceName;
			rm.resource = persistentResourceMap.get(resourceName);
			rm.persistent = true;
			TransportTarget target = received.getSource();
			getTransportLayer().sendMessage(target, CollaborationGroup.createTransportMessage(getCollaborator(), target, rm));
		}
	}
	private void sendQueryMessage(String resourceName, BlockingQueue<TransportTarget> receiver) throws CollaborationException {
		// Registered before the broadcast so an announcement handled before sendMessage returns
		// still finds the pending entry.
		queriedResources.put(resourceName,receiver);
		System.out.println(getCollaborationGroupID() + " requesting resource: " + resourceName);
		ResourceQueryMessage rm = new ResourceQueryMessage();
		rm.resourceName = resourceName;
		TransportMessage message = CollaborationGroup.createTransportMessage(getCollaborator(), CollaborationGroup.ALL_COLLABORATORS, rm);
		
		getTransportLayer().sendMessage(message);
	}
	
	
	///A publisher reported that a queried resource is available
	//
	private void handleAvailableMessage(TransportMessage received, ResourceAvailableMessage innerObject) throws CollaborationException {
		String resourceName = innerObject.resourceName;
		if(queriedResources.containsKey(resourceName)){
			System.out.println(getCollaborationGroupID() + " notified available: " + resourceName + " " + received.getSource());
			// Removing the entry means only the first announcer is used and later ones for this
			// key are ignored; the queue holds one element, so offer does not block.
			BlockingQueue<TransportTarget> queue = queriedResources.remove(resourceName);
			queue.offer(received.getSource());
		}
	}
	private void sendRequestMessage(String resourceName, TransportTarget receiver, BlockingQueue<Serializable> resourceQueue) throws CollaborationException {
		requestedResources.put(resourceName,resourceQueue);		
		ResourceRequestMessage rrm = new ResourceRequestMessage();
		rrm.resourceName = resourceName;
		getTransportLayer().sendMessage(receiver, CollaborationGroup.createTransportMessage(getCollaborator(), receiver,rrm));
	}	
	
	///Resource has been received
	//
	private void handleResponseMessage(ResourceResponseMessage rm) {
		String resourceName = rm.resourceName;		
		// Cached before the waiter is woken, and stored even when nothing here requested it.
		receivedResourceMap.put(resourceName, rm.resource);
		if(rm.persistent) persistentResourceMap.put(resourceName, rm.resource);
		if(requestedResources.containsKey(resourceName)){
			System.out.println(getCollaborationGroupID() + " received resource: " + resourceName);
			BlockingQueue<Serializable> queue = requestedResources.remove(resourceName);
			queue.offer(rm.resource);
		}		
	}
	
	public void publishResource(String namespace, String resourceName, CollaborationResourceGenerator resource){
		// For example namespace docs and name intro give the key docs.intro.
		String key = namespace + "." + resourceName;
		publishedResourceMap.put(key,resource);
	}
	

	public Serializable getResource(String namespace, String resourceName) throws Exception {
		String key = namespace + "." + resourceName;
		
		//Check if already has it
		if(publishedResourceMap.containsKey(key)){
			return publishedResourceMap.get(key).getResource();
		}else if(persistentResourceMap.containsKey(key)){
			return persistentResourceMap.get(key);			
		}else if(receivedResourceMap.containsKey(key)){
			return receivedResourceMap.get(key);			
		}
					
		BlockingQueue<TransportTarget> publisherQueue = new ArrayBlockingQueue<TransportTarget>(1);
		BlockingQueue<Serializable> resourceQueue = new ArrayBlockingQueue<Serializable>(1);
		
		Exception lastException = null;
		// Two attempts, printed as attempt 0 and 1; any failure, whether a timeout or a send
		// error, is logged and the whole query-then-request sequence repeats with the same queues.
		for(int i = 0;i < 2; ++i){ //Retry once
			try {				
				sendQueryMessage(key,publisherQueue);
				TransportTarget publisher = publisherQueue.poll(RESOURCE_QUERY_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS);
				if(publisher == null)
					throw new TimeoutException("Resource request timed out: No publisher for " + resourceName);
				sendRequestMessage(key,publisher,resourceQueue);
				Serializable resource = resourceQueue.poll(RESOURCE_TRANSFER_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS);			
				if(resource == null)
					throw new TimeoutException("Resource request timed out: Could not transfer " + resourceName + " from " + publisher);
				return resource;
			}catch(Exception e){
				System.err.println("attempt " + i + " at requesting " + resourceName);
				ErrorManager.println(e);			
				lastException = e;
			}	
		}
		// Reached only after both attempts fail, with the last failure as the cause.
		throw new CollaborationException("Could not get resource",lastException);
	}	
}
