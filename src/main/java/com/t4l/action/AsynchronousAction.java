package com.t4l.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.tree.DocumentNode;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This action involves complex processing that may need to be done
 * asynchronously.
 */
public abstract class AsynchronousAction extends Action
{

    /**
     * This is the constructor to use when you know both the objects
     * affected and the selections before and after the action.
     */
    public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changeobjects,
            DocumentNode[] selectionBefore, DocumentNode[] selectionAfter)
            throws LockedException
    {
        // Used when both the changed objects and the selections before and after are known.
        super(context, changeobjects, selectionBefore, selectionAfter);
    }

    /**
     * This is the typical constructor.
     */
    public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects)
            throws LockedException
    {
        super(context, changedObjects);
    }

    /**
     * This is the constructor to use when you know about event keys.
     */
    public AsynchronousAction(InitiatingActionContext context, DocumentNode[] changedObjects,
            Object eventType) throws LockedException
    {
        super(context, changedObjects, eventType);
    }

    /**
     * This can be implemented if there is anything that the master instance
     * needs to compute asynchronously.
     */
    public Map<String, CollaborationResourceGenerator> getPublishedResources(
            ActionContext context)
    {
        // A new mutable map each call; by default nothing is published.
        return Maps.newHashMap();
    }

    /**
     * This should be overriden if there are any resources that must be
     * attached.
     * 
     * @return collection of strings that the master should use to fill this
     *         action with.
     */
    public List<String> getRequiredResources()
    {
        // By default no resources are required.
        return Lists.newArrayList();
    }

    /**
     * Should attach any published resources.
     */
    public void attachPublishedResources(Map<String, Serializable> resources)
            throws Exception
    {
    }

    /**
     * Marker for actions that are not run asynchronously.
     */
    public static interface NonAsynchronousAction
    {
    }

}
