/*
 * Contract for a document holding a DocumentNode tree: lookup by root, tree position or ID, a
 * lock, disposal, and regular and transient key-value storage.
 */
package com.t4l.tree;

public interface Document {
	public DocumentNode getRoot();
	public DocumentNode getObjectAtPosition(int[] treePosition);
	public DocumentNode getObjectByID(long id);
	public void dispose();
	public java.util.concurrent.locks.Lock getDocumentLock();
	
	public Object getValue(String key);
	public boolean setValue(String key, Object value);

	public Object getTransientValue(String key);
	public boolean setTransientValue(String key, Object value);
}
