/*
 * Abstract LocationPaneUI base that just passes the pane to its superclass.
 */
package com.t4l.plaf;

import com.t4l.swing.location.LocationPane;

public abstract class OpenLocationPaneUI extends LocationPaneUI {

    /**Constructs the LocationPane UI*/
    public OpenLocationPaneUI(LocationPane p) {
		super(p);
	}
    
}
