/*
 * Shows a minimal library panel whose root lists the collaboration groups that the predicate
 * accepts, with no background or border. Selecting an entry imports pages from that group's
 * location into the frame, with the source marked as unknown.
 */
package com.t4l.swing.library;

import com.google.common.base.Predicate;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.CollaborationLocation;

import java.awt.geom.Point2D;

public class ImportPagesMinimalLibraryPanel extends MinimalLibraryPanel {
	public ImportPagesMinimalLibraryPanel(ApplicationFrame frame, 
			Predicate<CollaborationGroupListing> predicate,String headerKey) {
		super(frame, new IOLocationLibraryObject(new CollaborationLocation.Directory(ApplicationFrame.getCollaborationNetwork(),predicate)),headerKey,null,false);
		setOpaque(false);
		setBorder(null);
	}
	@Override
	protected void itemSelected(Point2D p2) {
		IOLocationLibraryObject label = (IOLocationLibraryObject)getList().getSelectedValue();
		CollaborationLocation collabLoc = (CollaborationLocation)label.getIOLocation();
		frame.importPages(ApplicationFrame.ImportDocumentSource.UNKNOWN, collabLoc);
	}
}
