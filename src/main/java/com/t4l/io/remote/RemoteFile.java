package com.t4l.io.remote;

import com.t4l.io.NaturalStringComparator;

import javax.swing.Icon;

/*
 * This interface can be implemented to provide file access to text files as if they were local.
 */
public interface RemoteFile{
	public boolean isFile();

	public Icon getIcon();

	public boolean isDirectory();

	public String getPath();

	public String getName();

	public long getSize();

	public String toString();

	/**
	 * Sorts remote files by name using natural string ordering, with case sensitivity chosen by
	 * the caller.
	 */
	public static class RemoteFileComparator extends NaturalStringComparator {
		public RemoteFileComparator(boolean isCaseSensitive) {
			super(isCaseSensitive);
		}

		@SuppressWarnings("unchecked")
		public int compare(Object obj1, Object obj2){
			// A RemoteFile is reduced to its name, and any other object is passed to the
			// superclass unchanged.
			if(obj1 instanceof RemoteFile){
				obj1=((RemoteFile)obj1).getName();
			}

			if(obj2 instanceof RemoteFile){
				obj2=((RemoteFile)obj2).getName();
			}

			return super.compare(obj1, obj2);
		}
	}
}
