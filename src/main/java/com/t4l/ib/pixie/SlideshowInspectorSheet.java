/*
 * An inspector sheet that groups five slideshow editors: duration, transition, audio, rotation and
 * slide. The one-argument constructor uses the frame's own inspector with null settings and adds
 * the Pixie header. The rotation editor turns the selected pages by passing only the VisualCanvas
 * nodes in the selection to PxMainImageEditor.transformCanvas.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.editors.PxMainImageEditor;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.slideshow.editor.SlideShowDurationEditor;
import com.t4l.slideshow.editor.SlideShowRotateEditor;
import com.t4l.slideshow.editor.SlideShowSlideEditor;
import com.t4l.slideshow.editor.SlideShowTransitionEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

public class SlideshowInspectorSheet extends EditorInspectorSheet
{
	Editor[] editors;

	final PixieFrame host;

	public SlideshowInspectorSheet(PixieFrame pixieFrame)
	{
		this(pixieFrame, pixieFrame.inspector, null);
		setHeaderText(new PixieInspector.PixieHeaderText());
	}

	public SlideshowInspectorSheet(PixieFrame pixieFrame, Inspector inspector, VisualCanvasSlideShowSettings settings)
	{
		super(inspector);

		host = pixieFrame;
		// The first three editors receive the given settings, which is null when the one-argument
		// constructor is used; the last two take only the frame.
		editors = new Editor[] {
			new SlideShowDurationEditor(pixieFrame, inspector, settings),
			new SlideShowTransitionEditor(pixieFrame, inspector, settings),
			new SlideShowAudioEditor(pixieFrame, inspector, settings),
			new PxSlideShowRotateEditor(pixieFrame),
			new SlideShowSlideEditor(pixieFrame)
		};
		setEditors(editors);
	}

	@Override
	public String getName()
	{
		return "slideshow.inspector";
	}

	@Override
	public boolean shouldShow()
	{
		// In the frame's own inspector the sheet appears only during a slideshow; hosted in any
		// other inspector it always appears.
		return host.isInSlideShow() || inspector != host.inspector;
	}
	
	/**
	 * Rotate editor that rotates the selected pages.
	 * @see SlideShowRotateEditor
	 *
	 */
	class PxSlideShowRotateEditor extends SlideShowRotateEditor {

		public PxSlideShowRotateEditor(ApplicationFrame frame) {
			super(frame);
		}
		
		@Override
		public void rotate(float degrees, boolean replacingTransform,
			Object eventKey) {

			// transform type: 2 for negative angles, 3 otherwise
			int type = 2;
			if (degrees >= 0) {
				type = 3;
			}

			DocumentEditor docEditor = getDocumentEditor();
			SelectionModel selectionModel = docEditor.getSelectionModel();
			DocumentNode[] selection = selectionModel.getSelection();

			// Two passes over the selection: the first counts the canvases to size the array
			// exactly, and the second fills it. For example, a selection of page, text, page gives
			// an array of two pages.
			int count = 0;
			for (DocumentNode node : selection) {
				if (node instanceof VisualCanvas) {
					count++;
				}
			}

			VisualCanvas[] canvases = new VisualCanvas[count];
			count = 0;
			for (DocumentNode node : selection) {
				if (node instanceof VisualCanvas) {
					canvases[count++] = (VisualCanvas) node;
				}
			}

			// The canvases are transformed, but the full selection, including non-canvas nodes, is
			// passed along as well.
			PxMainImageEditor.transformCanvas(type, canvases, appFrame,
				docEditor, true, selection);
		}
	}
}
