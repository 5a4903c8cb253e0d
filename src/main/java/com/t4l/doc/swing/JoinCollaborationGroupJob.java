/*
 * Opens a document from a collaboration group's startup snapshot rather than from a user-chosen
 * file. The constructor fixes which group instance the job uses. getDocumentNode pauses that group
 * and reads its "initial" startup info. It moves the group to the snapshot's starting message and
 * installs the snapshot's locks. It then writes the document bytes to a temporary file and lets
 * the frame parse it and load its canvases fully. cancel closes the group, so an abandoned join
 * does not leave it open.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.io.File;

/** Job for joining a new collaboration group. */
public class JoinCollaborationGroupJob extends OpenDocumentJob
{

    /**
     * When reverting, this is the instance returned by restart(), not the one passed in; every
     * other method works on this field.
     */
    private final CollaborationGroup group;



    /**
     * @throws CollaborationException if reverting and the group cannot be restarted
     */
    public JoinCollaborationGroupJob(CollaborationGroup group, boolean isReverting) throws CollaborationException
    {
        super(isReverting);
        
        // A CollaborationException from restart() propagates out of the constructor, so no job is
        // created.
        if (isReverting)
            this.group = group.restart();
        else
            this.group = group;
    }


    @Override
    public CollaborationGroup getCollaborationGroup()
    {
        return group;
    }


    @Override
    public boolean canOpen()
    {
        return true;
    }


    @Override
    public String getDialogTitleKey()
    {
        return null; // No dialog
    }


    @Override
    public DocumentNode getDocumentNode(ApplicationFrame frame, TaskDescription td) throws Exception
    {
        group.pause();
        
        // The cast fails with a ClassCastException if the "initial" resource is not a
        // GroupStartupInfo.
        CollaborationHost.GroupStartupInfo info = (CollaborationHost.GroupStartupInfo)(group.getResource("initial", "initial"));
        group.advanceTo(info.startingMessageID);
        group.setCurrentLocks(info.locks);
        
        // The snapshot arrives as bytes, but parseNewDocument takes a File, so the bytes go
        // through a temporary file.
        File tempFile = FileManager.createTempFile();
        MiscIO.writeBytesToFile(tempFile, info.documentBytes);
        
        try
        {
            // This static flag affects every VisualImage opened anywhere while it is set. The
            // finally block resets it even if parsing or canvas loading throws.
            VisualImage.OPEN_WITH_IMAGE_SELECTIONS = true;
            
            DocumentNode documentRoot = frame.parseNewDocument(tempFile, td, isReverting(), false);
            DocumentNode result = documentRoot;
            frame.loadCanvasesFully(result, td);
            
            return result;
        }
        finally
        {
            VisualImage.OPEN_WITH_IMAGE_SELECTIONS = false;
        }
    }


    @Override
    public void cancel() throws Exception
    {
        group.close();
    }


    @Override
    public MetaInfo getMetaInfo()
    {
        return null;
    }


    @Override
    public String getName()
    {
        return group.getName();
    }

}
