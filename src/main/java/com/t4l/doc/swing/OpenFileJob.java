/*
 * Opens a document from a local file as one job in the open queue: canOpen checks the file's lock,
 * getMetaInfo reads the archive's meta data, and getDocumentNode has the frame parse the file,
 * passing on whether this is a revert. The collaboration group is created on first request and
 * reused after that.
 */
package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.RecentDocumentList;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.io.File;

public class OpenFileJob extends OpenDocumentJob
{
	public File f;
	LocalCollaborationGroup collaborationGroup;
	
	public OpenFileJob(File f, boolean isReverting)
	{
		super(isReverting);
		this.f = f;
	}
	
	@Override
	public File getFile()
	{
		return f;
	}
	
	@Override
	public boolean canOpen()
	{
		// The lock probe asks about write access only for files the template filter rejects, so
		// templates are checked for reading alone.
		boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(f.getParentFile(), f.getName());
		boolean openForWriting = !isTemplate;
		// A lock blocks a normal open but is ignored when reverting, so a revert takes no probing
		// lock that could meet the reverting editor's own lock.
		if (!isReverting && MiscIO.isFileLocked(f, openForWriting)) return false;
		return true;
	}
	
	@Override
	public String getDialogTitleKey()
	{
		if (isReverting)
			return "ApplicationFrame.RevertingDocumentTitle";
		else
			return "ApplicationFrame.OpeningDocumentTitle";
	}
	
	@Override
	public DocumentNode getDocumentNode(ApplicationFrame frame, TaskDescription td) throws Exception
	{
		return frame.parseNewDocument(f, td, isReverting, false);
	}
	
	@Override
	public MetaInfo getMetaInfo() throws Exception
	{
		return MetaInfo.fromFileArchive(f, null);
	}
	
	@Override
	public String getName()
	{
		return MiscIO.getHumanReadableFileName(f);
	}
	
	@Override
	public void addToRecentDocumentList(ApplicationFrame frame, DocumentNode documentRoot)
	{
		// An entry goes into the recent-document list only when the frame accepts this file, and
		// it is stamped with the current time.
		if (frame.isFileAddedToRecentDocuments(documentRoot, f))
			RecentDocumentList.get().documentOpened(f, System.currentTimeMillis());
	}
	
	@Override
	public CollaborationGroup getCollaborationGroup()
	{
		if (collaborationGroup == null)
			collaborationGroup = new LocalCollaborationGroup();
		return collaborationGroup;
	}
	
	/**
	 * Cancelling has no work to undo for this job.
	 */
	@Override
	public void cancel()
	{
	}
}
