package com.t4l.print;

import com.t4l.doc.DocumentEditor;

import java.awt.print.PageFormat;

/**
 * A PrintLayout for the document of an editor. Its named properties are kept in the editor, so
 * print settings stay with the document while it is open, and it starts in landscape when the
 * document's pages are wider than tall.
 */
public class DocumentEditorPrintLayout extends PrintLayout
{
	/**
	 * The prefix keeps layout keys apart from the editor's other values.
	 */
	private static final String PREFIX = "PrintLayout.";

	protected final DocumentEditor docEditor;

	public DocumentEditorPrintLayout(DocumentEditor docEditor)
	{
		this.docEditor = docEditor;
		// The page shape is checked only here. A later change in the editor's pages does not turn
		// the layout.
		if (docEditor.getPageWidth() > docEditor.getPageHeight())
			setOrientation(PageFormat.LANDSCAPE);
	}

	public Object getProperty(String key)
	{
		// An unset key reads as null.
		return docEditor.get(PREFIX + key, null);
	}

	public void setProperty(String key, Object value)
	{
		Object oldValue = getProperty(key);
		docEditor.set(PREFIX + key, value);
		// PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
		changeSupport.firePropertyChange(key, oldValue, value);
	}
}
