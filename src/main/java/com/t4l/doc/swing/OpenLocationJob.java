package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.RecentDocumentList;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;

import java.io.File;

/**
 * An OpenDocumentJob that is based on IOLocation rather than java.io.File
 */
public class OpenLocationJob extends OpenDocumentJob
{
	private IOLocation location;
	
	private LocalCollaborationGroup collaborationGroup;

	/**
	 * The main constructor
	 * @param location  The location this job is opening from. Must not be null
	 * @param isReverting  Whether the document is being reverted
	 */
	public OpenLocationJob(IOLocation location, boolean isReverting)
	{
		super(isReverting);
		this.location = location;
	}

	/**
	 * Returns the location this job is opening from
	 * @return the location this job is opening from
	 */
	public IOLocation getLocation()
	{
		return location;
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
	public MetaInfo getMetaInfo() throws Exception
	{
		if (! location.isDirectory())
		{
			// A non-directory location is read as an archive stream, with a fresh TaskDescription
			// that is separate from the opening task.
			return MetaInfo.fromStreamArchive(location.createInputStream(), new TaskDescription());
		}
		else
		{
			IOLocation metaChild = findMetaChild(location);
			if (metaChild != null)
			{
				// The meta child is copied to a ".tmp" file because fromMetaXML reads from a File.
				File tempFile = MiscIO.readFileFromInputStream(null, metaChild.createInputStream(), -1, ".tmp");
				return MetaInfo.fromMetaXML(tempFile, null);
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Depth-first search for a child whose name ends with "meta.xml". A K12ShareProjectLocation
	 * supplies its own meta child.
	 */
	private IOLocation findMetaChild(IOLocation parent)
	{
		// TODO: make this less ugly somehow
		if (parent instanceof K12ShareProjectLocation)
		{
			return ((K12ShareProjectLocation) parent).getMetaChild();
		}

		ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		parent.listChildren(children, null);

		for (IOLocation child:children)
		{
			if (child.getName().endsWith("meta.xml"))
				return child;
			// A subdirectory's result is returned only when it is not null, so
			// later siblings are still checked.
			if (child.isDirectory())
			{
				IOLocation found = findMetaChild(child);
				if (found != null)
					return found;
			}
		}

		return null;
	}

	@Override
	public DocumentNode getDocumentNode(ApplicationFrame<? extends DocumentNode> frame, TaskDescription td) throws Exception
	{
		return frame.parseNewDocument(location, td, isReverting, false);
	}

	@Override
	public void addToRecentDocumentList(ApplicationFrame<? extends DocumentNode> frame, DocumentNode documentRoot)
	{
		// The frame filters by File, so use a File object that only carries
		// the location's name.
		File tempFile = new File(location.getName());
		if (frame.isFileAddedToRecentDocuments(documentRoot, tempFile))
			RecentDocumentList.get().documentOpened(location);
	}

	@Override
	public boolean canOpen()
	{
		String ext = MiscIO.getSuffix(location.getName());
		if (location instanceof MediaServerLocation)
		{
			// For a media server location, the extension comes from its URL instead of its name.
			ext = MiscIO.getSuffix(((MediaServerLocation) location).getURL().toString());
		}
		
		boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().acceptsExtension(ext);
		
		/*
		 * Templates and Pics4Learning locations only need to be readable;
		 * anything else must also be writable.
		 */
		if (isTemplate || location instanceof Pics4LearningLocation)
		{
			return location.canRead();
		}
		else
		{
			return location.canRead() && location.canWrite();
		}
	}
	
	@Override
	public String getName()
	{
		return location.getName();
	}

	@Override
	public CollaborationGroup getCollaborationGroup()
	{
		if (collaborationGroup == null)
			collaborationGroup = new LocalCollaborationGroup();
		return collaborationGroup;
	}

	@Override
	public void cancel() throws Exception
	{
	}

}
