package com.t4l.io;

import java.io.File;

import com.t4l.util.TreeIterator;

/**
 * Walks every file and folder inside a folder, depth first.
 */
public class FileTreeIterator extends TreeIterator<File> {
	public FileTreeIterator(File root) {
		super(root, false);
	}

	@Override
	protected File[] listChildren(File parent) {
		// null marks a leaf; listFiles() also gives null for a folder that can't be listed.
		return parent.isDirectory() ? parent.listFiles() : null;
	}
}
