/*
 * Represents a sidebar entry for a recent-documents list. The list key is stored under
 * "recentListID" in the inherited value map. matches compares that key with a
 * RecentDocumentListLocation's key, treating null as empty. createIOLocation rebuilds a list
 * location from the stored key.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.RecentDocumentListLocation;

import java.io.IOException;

import javax.swing.Icon;

public class RecentDocumentSidebarLocation extends SidebarLocation {

	/**
	 * Copy constructor used by cloneLocation; the superclass copies every stored value through
	 * assign.
	 */
	protected RecentDocumentSidebarLocation(SidebarLocation loc) {
		super(loc);
	}

	public RecentDocumentSidebarLocation(RecentDocumentListLocation loc) {
		// Passing "recent" fixes the type before any other value is set, so the later setValue
		// calls never change it.
		super("recent");
		setRecentListID(loc.getRecentListKey());
		setEditable(false);
		setDeletable(false);
		setNickname(loc.getName());
		setSerializable(false);
	}

	@Override
	public Icon getIcon() {
		return AbstractLocation.FOLDER_ICON;
	}

	/**
	 * Null is stored as "", so getRecentListID and matches agree on empty keys; the stored string
	 * is returned.
	 */
	public String setRecentListID(String recentListID) {
		if (recentListID == null)
			recentListID = "";
		setValue("recentListID", recentListID);
		return recentListID;
	}

	public String getRecentListID() {
		return (String) getValue("recentListID", "");
	}

	@Override
	public SidebarLocation cloneLocation() {
		return new RecentDocumentSidebarLocation(this);
	}

	@Override
	public boolean matches(IOLocation loc) {
		if (!(loc instanceof RecentDocumentListLocation))
			return false;
		RecentDocumentListLocation l = (RecentDocumentListLocation) loc;
		String id = l.getRecentListKey();
		if (id == null)
			id = "";
		return id.equals(getRecentListID());
	}

	@Override
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		return new RecentDocumentListLocation(getRecentListID());
	}
}
