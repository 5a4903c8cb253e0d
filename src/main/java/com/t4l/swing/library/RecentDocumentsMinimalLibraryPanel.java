/*
 * Shows a minimal library panel, transparent and without a border. Actions from its list lead to a
 * selection, and a chosen file is opened in the application frame.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.SuffixFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;

/**
 * A library panel that displays recent documents and opens the one
 * that is chosen.
 */
public class RecentDocumentsMinimalLibraryPanel extends MinimalLibraryPanel {
    
    public RecentDocumentsMinimalLibraryPanel(ApplicationFrame appFrame, ResourceObject rootResourceObject, String titleKey, SuffixFileFilter filter, boolean includeButtons){
        super(appFrame, rootResourceObject, titleKey, filter, includeButtons);
			
		// Only actions whose source is the list react; they call itemSelected with a null point.
		actionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(e.getSource() == list)
					itemSelected((Point2D)null);
			}
		};
		
		setOpaque(false);
        setBorder(null);
    }
    
    /**
     * Returns true after handing the file to the frame to open.
     */
    protected boolean itemSelected(File file) {
        frame.open(file);
        return(true);
    }            
}
