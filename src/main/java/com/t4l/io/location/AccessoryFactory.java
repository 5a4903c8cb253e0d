/*
 * Declares the hook that builds an extra Swing component for a LocationPane.
 */
package com.t4l.io.location;

import com.t4l.swing.location.LocationPane;

import javax.swing.JComponent;

public interface AccessoryFactory {
	JComponent createAccessory(LocationPane pane);
}
