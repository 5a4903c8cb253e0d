/*
 * Fills a selected text box with an image texture instead of a colour. setFill loads an image
 * file, asking the user through a dialog when none is given, then finds a text box, looking
 * through scroll panes to their first child. It narrows the selection to that box and passes
 * setFillToTexturePaint a texture sized to the box's bounds.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

/**
 * Fills a text box with a cropped image instead of a color
 * 
 * 
 */
public abstract class CoolWordsEditor extends FillableEditor {

	public CoolWordsEditor(ApplicationFrame frame) {
		super(frame, false);
	}

	public boolean setFill(File file) {
		
		// Load the image file.
		//
		if (file == null) {
			final FilenameFilter imageFilter = ImageUtilities
					.getFilenameFilter();
			file = MiscFileDialog.openFileDialog(null, appFrame, imageFilter,
					Strings.Get("CoolWordsEditor.SupportedImages"));
			// Cancelling the dialog aborts with UserCancelledException rather than returning
			// false.
			if (file == null) {

				// the user cancelled the file dialog; abort the fill.
				
				throw new UserCancelledException();
			}
		}

		BufferedImage image = ImageUtilities.createBufferedImage(file);

		// Select the text box.
		//
		SelectionModel model = getSelectionModel();
		DocumentNode lead = model.getLeadingSelection();
		if (lead instanceof VisualScrollPane) {
			// Use the text box held by the scroll pane.
			//
			lead = ((VisualScrollPane) lead).getChildAt(0);
		}
		// When the lead is not a text box, the first text box in the selection is used; setting i
		// to selection.length ends the loop.
		if (!(lead instanceof VisualTextBox)) {
			lead = null;
			DocumentNode[] selection = model.getSelection();
			for (int i = 0; i < selection.length; i++) {
				if (selection[i] instanceof VisualScrollPane) {
					selection[i] = ((VisualScrollPane) selection[i])
							.getChildAt(0);
				}
				if (selection[i] instanceof VisualTextBox) {
					lead = selection[i];
					i = selection.length;
				}
			}
		}
		// No text box anywhere in the selection aborts with a localized RuntimeException.
		if (lead == null) {
			throw new RuntimeException(Strings.Get("CoolWordsEditor.SelectionDidNotContainTextBox"));
		}
		// The selection is replaced by just this text box before the fill is applied.
		model.setSelection(new DocumentNode[] { lead });

		// Fill the text box.
		//
		VisualTextBox textBox = (VisualTextBox) lead;
		Rectangle2D bounds = textBox.getBounds(false, true);
		// The texture rectangle starts at 0,0 with the bounds truncated to int: bounds of 120.7 by
		// 40.2 give a 120 by 40 rectangle.
		CachingTexturePaint texturePaint = new CachingTexturePaint(image,
				new Rectangle(0, 0, (int) bounds.getWidth(), (int) bounds
						.getHeight()));
		
		return setFillToTexturePaint(texturePaint, null);
	}
	
	public void recordFill(Object fill) {
	}

	public boolean acceptsObject(DocumentNode obj) {
		// A scroll pane is judged by its first child.
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		return obj instanceof VisualTextBox;
	}

	public boolean shouldShow() {
		// Shown only when acceptsAllObjects, called with true, approves the whole current
		// selection.
		DocumentNode[] obj = getSelectionModel().getSelection();
		return acceptsAllObjects(obj, true);
	}
}
