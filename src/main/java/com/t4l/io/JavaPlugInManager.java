/*
 * Loads one class from each file in its monitored folders and collects the classes into a set.
 * Files present at construction are loaded at once, and files that appear later are loaded through
 * its own listener. Removed or modified files leave the set unchanged. Classes can also be added
 * directly.
 */
package com.t4l.io;

import java.io.File;
import java.util.HashSet;

/**
 * A FileMonitor that loads Java plug-ins from its monitored folders.
 */
public class JavaPlugInManager extends FileMonitor {
    public static JavaPlugInManager global = new JavaPlugInManager("Plug-Ins");
	public JavaPlugInManager(String folderName) {
		MiscFile.findFile(folderName, System.out);
		filesAdded((File[])files.toArray(new File[files.size()]));
		addFileListener(new FileListener() {
			public void filesAdded(File[] files) {
				JavaPlugInManager.this.filesAdded(files);
			}
			public void filesRemoved(File[] files) {
			}
			public void filesModified(File[] files) {
			}
		});
	}
	/**
	 * A file whose class fails to load is skipped without any message, so one bad plug-in doesn't
	 * stop the rest.
	 */
	private void filesAdded(File[] files) {
		for (int i=0; i<files.length; i++) {
			try {
				ClassFileLoader classLoader = new ClassFileLoader(files[i]);
				set.add(classLoader.loadClass());
			} catch (Throwable t) {
			}
		}
	}
	private HashSet set = new HashSet();
	public Class[] getPlugins() {
		return (Class[])set.toArray(new Class[set.size()]);
	}
	/**
	 * The set is a HashSet, so adding a class that is already present has no effect.
	 */
	public void addPlugins(Class[] classes) {
		if (set==null) set = new HashSet();
		for (int i=0; i<classes.length; i++) {
			set.add(classes[i]);
		}
	}
}
