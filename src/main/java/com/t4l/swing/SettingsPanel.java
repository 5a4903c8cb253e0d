/*
 * A SaveablePanel whose settings can also be read and written as one string.
 */
package com.t4l.swing;

public abstract class SettingsPanel extends SaveablePanel {
	public abstract void setSettings(String settings) throws Exception ;
	public abstract String getSettings() ;
}
