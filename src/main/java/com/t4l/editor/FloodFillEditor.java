/*
 * Flood-fill editor that registers itself under FLOOD_FILL_EDITOR_KEY on the current document
 * editor, once at construction and again on every document-manager change. Subclasses supply the
 * FloodFiller.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.swing.ScrollablePreview;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class FloodFillEditor extends Editor
{
  public static final String FLOOD_FILL_EDITOR_KEY = "FloodFillEditor";

  public FloodFillEditor( ApplicationFrame appFrame )
  {
    // The only workspace mode this editor offers is flood mode.
    super( appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.FLOOD_MODE } );

    appFrame.getDocumentManager().addChangeListener( new ChangeListener() {
      public void stateChanged(ChangeEvent e)
      {
        recordThisEditor();
      }
    }   );
    recordThisEditor();
  }

  private void recordThisEditor()
  {
    DocumentEditor docEditor = appFrame.getDocumentEditor();
    // With no current document editor nothing is recorded; the next change event tries again.
    if( docEditor != null )
      docEditor.set( FLOOD_FILL_EDITOR_KEY, this );
  }

  @Override
  public UpdateModel createUpdateModel()
  {
    return null;
  }

  public abstract FloodFiller createFiller();

}
