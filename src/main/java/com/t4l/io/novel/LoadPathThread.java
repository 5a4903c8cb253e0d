/*
 * When run, appends loc and then each parent in turn to path, stopping at the first level that is
 * restricted, missing or not a directory, or at a null parent.
 */
package com.t4l.io.novel;

import com.t4l.io.location.IOLocation;

import java.util.List;

/**
 * Collects a location and its accessible parent directories into a path list.
 * 
 */
class LoadPathThread extends Thread {
	IOLocation loc;
	List<IOLocation> path; 
	LoadPathThread(IOLocation loc, List<IOLocation> path) {
		this.loc = loc;
		this.path = path;
	}
	@Override
	public void run() {
		IOLocation current = loc;
		while (current!=null) {
			boolean isRestricted = NovelOpenPaneUI.isRestricted(current);
			if (isRestricted || !current.exists() || !current.isDirectory()) {
				current = null;
			}
			if (current!=null) {
				path.add(current);
				current = current.getParent();
			}
		}
	}
}
