/*
 * Builds a right-click popup for a LibraryPanel's list and refills it each time showContextualMenu
 * runs. It lists a LibraryResourceLabel's own items first. Next comes an add-to-activities item
 * for a non-container label in the activities folder, or one whose resource name ends in a
 * template suffix. Last comes a clear-list item when the current folder is a nonempty
 * recent-documents folder, with separators only between groups. Both fixed items share one
 * listener, and the menu is shown later on the event queue only if it holds something.
 */
package com.t4l.io.novel;

import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * <p>Represents the contextual (right-click) menu for the library</p>
 */
public class LibraryPanelContextMenu extends JPopupMenu {
    private static final long serialVersionUID = 1L;

	final LibraryPanel libraryPanel;

    LocalizedMenuItem activitiesMenu, clearRecent;
    
    /**
     * Holds the click point until the deferred show, which places the menu at that point over the
     * library list.
     */
    class ShowContextualMenuRunnable implements Runnable {
    	Point mouseLoc;
    	public ShowContextualMenuRunnable(Point p) {
    		this.mouseLoc = p;
    	}
		public void run() {
	    	LibraryPanelContextMenu.this.show(libraryPanel.getList(),mouseLoc.x,mouseLoc.y);
		}
    }
    
    ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			
			if (src == clearRecent) {
				clearRecent();
			}
			else if (src == activitiesMenu) {
				// Reads the list selection that showContextualMenu set; only LibraryFileLabel is
				// handled, and any other label raises TechnicalException naming its class.
				ResourceLabel label = (ResourceLabel)libraryPanel.getList().getSelectedValue();
				
				if (label instanceof LibraryFileLabel) {
					LibraryFileLabel lfl = (LibraryFileLabel)label;
					
		            ResourceObject resourceObject = lfl.getLibraryObject();
		            
		            libraryPanel.doAddToMyActivities(resourceObject);
				}
				else
					throw new TechnicalException("unsupported resource label ("+label.getClass().getName()+")");
			}
		}
    	
    };
	
	public LibraryPanelContextMenu(LibraryPanel libraryPanel) {
		this.libraryPanel = libraryPanel;
		
		activitiesMenu = new LocalizedMenuItem("LibraryPanel.AddToMyActivities");
        activitiesMenu.addActionListener(actionListener);
        
		clearRecent = new LocalizedMenuItem("RecentDocumentsLibraryObject.ClearList");
        clearRecent.addActionListener(actionListener);
	}

    /**
     * <p>Handles the Clear Recent Documents menu action</p>
     */
	public void clearRecent() {
		// Clears slots 1 through 50 of the roaming recent-file keys, each path and its date, then
		// refreshes the panel so it shows the emptied list.
		for (int i = 1;i <= 50;i++) {
			PreferenceManager.roaming.setString("protected.recentFile"+i,null);
			PreferenceManager.roaming.setString("protected.recentFile"+i+"Date",null);
		}

		libraryPanel.refresh();
	}

	public void showContextualMenu(Object currentDirectory,ResourceLabel selectedLabel,Point loc) {
		//Popup the menu item if it was right-clicked on
        libraryPanel.getList().setSelectedValue(selectedLabel,true);
        ResourceObject selectedResource = null;
        
		// The menu is rebuilt from scratch on every call.
		removeAll();
		if (selectedLabel instanceof LibraryResourceLabel) {
            LibraryResourceLabel libraryLabel = (LibraryResourceLabel) selectedLabel;
            
            if (libraryLabel.getContextualMenuItems() != null) {
	            JMenuItem[] items = libraryLabel.getContextualMenuItems();
	            
	            for (int i = 0; i < items.length; i++) {
	                add(items[i]);
	            }
            }
            
            selectedResource = libraryLabel.getLibraryObject();
		}
        
        boolean isActivity = libraryPanel.isSpecialDirectory("library.activities",currentDirectory);
        // With no selected resource, name and object are both empty strings, so neither branch
        // below matches and resourceName stays empty.
        String name = (selectedResource==null) ? "" : selectedResource.getName();
        Object object = (selectedResource==null) ? "" : selectedResource.getObject();
        String resourceName = "";
        
        if (object instanceof ExtendedURL) {
        	ExtendedURL url = (ExtendedURL)object;
        	resourceName = name + "." + MiscIO.getSuffix(url.toString());
        }
        else if (object instanceof File) {
        	File file = (File)object;
        	resourceName = name + "." + MiscIO.getSuffix(file.getAbsolutePath());
        }

        // Lowercased, as are the template suffixes, so the test ignores case; a match marks the
        // item as an activity even outside the activities folder.
        resourceName = resourceName.toLowerCase();
        
        if (resourceName.endsWith("."+Tech4Learning.PIXIE_2_TEMPLATE.toLowerCase()) ||
        	resourceName.endsWith("."+Tech4Learning.PIXIE_3_TEMPLATE.toLowerCase()))
        {
        	isActivity = true;
        }
        
		// Containers and a null label never get the activities item; a separator is added only
		// when items already precede it.
		if (isActivity && selectedLabel!=null && !selectedLabel.isContainer()) {
        	if (getComponentCount() > 0)
            	addSeparator();
            
            add(activitiesMenu);
        }

		if (currentDirectory instanceof RecentDocumentsLibraryObject) {
			int c = ((RecentDocumentsLibraryObject)currentDirectory).getChildCount();
			// Clear is offered only when the recent folder has at least one child.
			if (c > 0) {
            	if (getComponentCount() > 0)
	            	addSeparator();
            	add(clearRecent);
			}
		}
		
		// An empty menu is never shown; otherwise it is sized to its preferred size and shown
		// later on the event queue.
		if (getComponentCount() > 0) {
			setSize(getPreferredSize());
			Runnable runnable = new ShowContextualMenuRunnable(loc);
			MiscAWT.invokeLater(runnable);
		}
	}

}
