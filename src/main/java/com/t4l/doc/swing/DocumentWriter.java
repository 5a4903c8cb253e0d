/*
 * Saves a DocumentNode to a file through XMLZipSaxWriter, with embedded previews for every canvas
 * and progress reported to the given TaskDescription. When updateName is set, the target file's
 * name is written as the document name instead of the node's own name.
 */
package com.t4l.doc.swing;

import com.t4l.doc.MetaInfo;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipSaxWriter;

import java.io.File;
import java.io.IOException;

public class DocumentWriter
{
	public void write(File save, TaskDescription taskDescription, DocumentNode doc, boolean updateName) throws IOException
	{
		XMLZipSaxWriter writer = new XMLZipSaxWriter(save,
			new XMLSaxDocumentWrapper(doc, updateName ? save.getName() : doc.getName(), save.getPath()), 
				MetaInfo.EmbeddedPreviews.ALL_CANVASES);		
		writer.setTaskDescription(taskDescription);
		writer.run();
	}
}
