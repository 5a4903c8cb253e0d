/*
 * Shows the collaboration network's groups, filtered by the given predicate, as a transparent,
 * borderless library list, and joins whichever group the user selects.
 */
package com.t4l.swing.library;

import com.google.common.base.Predicate;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.CollaborationLocation;

import java.awt.geom.Point2D;

public class CollaborationLibraryPanel extends MinimalLibraryPanel {

	private static final long serialVersionUID = 1L;
	
	public CollaborationLibraryPanel(ApplicationFrame frame, Predicate<CollaborationGroupListing> predicate, String headerKey) {
		// The root object wraps a directory location over the network's groups that pass the
		// predicate.
		super(frame, new IOLocationLibraryObject(new CollaborationLocation.Directory(ApplicationFrame.getCollaborationNetwork(), predicate)), headerKey, null, false);
		setOpaque(false);
		setBorder(null);
	}

	@Override
	protected void itemSelected(Point2D point) {
		// Relies on the selected value being an IOLocationLibraryObject whose location is a
		// CollaborationLocation, as the casts require.
		IOLocationLibraryObject label = (IOLocationLibraryObject) getList().getSelectedValue();
		CollaborationLocation collabLoc = (CollaborationLocation) label.getIOLocation();
		frame.joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
	}
	
}
