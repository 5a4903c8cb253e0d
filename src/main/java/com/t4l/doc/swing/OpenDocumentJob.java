package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

/**
 * Job for opening a T4L document, for example from a collaboration group (see {@link JoinCollaborationGroupJob}).
 */
public abstract class OpenDocumentJob
{

    /**
     * This is fixed at construction. Subclasses use it, for example, to decide whether to restart
     * a group and how to parse the document.
     */
    final boolean isReverting;



    public OpenDocumentJob(boolean isReverting)
    {
        // The value is stored unchanged and cannot be altered after construction, since the field
        // is final and isReverting() is final.
        this.isReverting = isReverting;
    }


    public final boolean isReverting()
    {
        return isReverting;
    }


    /**
     * Returns true if the job is ready to be opened.
     * 
     * @see JoinCollaborationGroupJob#canOpen()
     */
    public abstract boolean canOpen();


    /**
     * Returns a localization key for the title of the dialog to be opened while this job is occurring. Return null for no dialog.
     * 
     * @see JoinCollaborationGroupJob#getDialogTitleKey()
     */
    public abstract String getDialogTitleKey();


    /**
     * Returns the {@link MetaInfo} for this job, or null, if there is no meta information for it.
     * 
     * @see JoinCollaborationGroupJob#getMetaInfo()
     */
    public abstract MetaInfo getMetaInfo() throws Exception;


    /**
     * Returns a document node (or null) based on this job.
     * 
     * @param appFrame the application frame calling this method
     * @param td the task description to update during the process
     * @see JoinCollaborationGroupJob#getDocumentNode(ApplicationFrame, TaskDescription)
     */
    public abstract DocumentNode getDocumentNode(ApplicationFrame<? extends DocumentNode> appFrame, TaskDescription td)
            throws Exception;


    /**
     * Returns the name of this job.
     * 
     * @see JoinCollaborationGroupJob#getName()
     */
    public abstract String getName();


    /** Adds the opened document to the recent document list, if this job has one. */
    public void addToRecentDocumentList(ApplicationFrame<? extends DocumentNode> appFrame, DocumentNode documentRoot)
    {
        // By default, do nothing
    }


    /**
     * Returns the {@link File} associated with this job, or null if there isn't one.
     */
    public File getFile()
    {
        return null;
    }


    /**
     * Returns the {@link CollaborationGroup} associated with this job, or null if there isn't one.
     * 
     * @see JoinCollaborationGroupJob#getCollaborationGroup()
     */
    public abstract CollaborationGroup getCollaborationGroup();


    /**
     * Cancels the job and cleans up the mess that it made.
     * 
     * @see JoinCollaborationGroupJob#cancel()
     */
    public abstract void cancel() throws Exception;

} // public abstract class OpenDocumentJob
