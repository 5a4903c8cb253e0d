/*
 * Polls the collaboration network every 250 ms while a container is on screen, and repopulates a
 * library panel from its root object whenever the number of available groups changes. A hierarchy
 * listener starts the timer when the container becomes showing. It stops the timer when the
 * container is hidden, so polling happens only while the list is visible.
 */
package com.t4l.swing.library;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public class CollaborationRefreshListener {

	MinimalLibraryPanel libraryPanel;
	ResourceObject rootObject;
	JComponent container;

	public CollaborationRefreshListener(JComponent container, MinimalLibraryPanel libraryPanel) {
		this.libraryPanel = libraryPanel;
		// The root is captured once here; every later refresh repopulates from this same object.
		rootObject = libraryPanel.getRootResouceObject();
		this.container = container;
		container.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
        		boolean isShowing = CollaborationRefreshListener.this.container.isShowing();
        		if (isShowing && !wasShowing) {
        			timer.start();
        		} else if (wasShowing && !isShowing) {
        			timer.stop();
        			// Zeroed on hide so the first poll after reshowing counts as a change, and
        			// refreshes, unless no groups exist.
        			lastSize = 0;
        		}
        		wasShowing = isShowing;
			}
		});
		
	}


	private boolean wasShowing;

	private int lastSize = 0;
	
	private Timer timer = new Timer (250, new ActionListener () {
        
        @Override
		public void actionPerformed (ActionEvent e) {
        	try {
				List<? extends CollaborationGroupListing> listings = ApplicationFrame.getCollaborationNetwork().listAvailableGroups();
				int newSize = listings.size();
				// Only a change in count triggers a refresh, so swapping one group for another
				// leaves the list as it was.
				if (newSize != lastSize) {
					libraryPanel.populateList(rootObject, true);
				}
				lastSize = newSize;
        	} catch (CollaborationException e1) {
				e1.printStackTrace();
			}
        }

    });

}
