package com.t4l.doc;

/**
 * A window that shows one document editor.
 */
public interface HasDocumentEditor
{
	/**
	 * The editor that this window shows.
	 */
	public DocumentEditor getDocumentEditor();
}
