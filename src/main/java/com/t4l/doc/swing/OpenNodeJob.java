/*
 * Wraps a DocumentNode that already exists as an open job. canOpen always succeeds,
 * getDocumentNode returns the stored node unchanged, and the meta data is built from the node
 * itself with previews for every canvas.
 */
package com.t4l.doc.swing;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.MetaInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

/**
 * An OpenDocumentJob for a DocumentNode that already exists, so nothing
 * needs to be parsed.
 */
public class OpenNodeJob extends OpenDocumentJob
{
	DocumentNode node;
	
	LocalCollaborationGroup collaborationGroup;
	
	public OpenNodeJob(DocumentNode node)
	{
		// A node job is never a revert.
		super(false);
		this.node = node;
	}
	
	@Override
	public boolean canOpen()
	{
		return true;
	}
	
	@Override
	public String getDialogTitleKey()
	{
		return "ApplicationFrame.OpeningDocumentTitle";
	}
	
	@Override
	public MetaInfo getMetaInfo() throws Exception
	{
		return new MetaInfo(node, MetaInfo.EmbeddedPreviews.ALL_CANVASES, null);
	}
	
	@Override
	public DocumentNode getDocumentNode(ApplicationFrame<? extends DocumentNode> frame, TaskDescription td) throws Exception
	{
		return node;
	}
	
	@Override
	public String getName()
	{
		// Falls back to an empty name when the node or its name is null, so callers always get a
		// String.
		if (node != null && node.getName() != null) return node.getName();
		return "";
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
