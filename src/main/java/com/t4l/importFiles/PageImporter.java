/*
 * A base class for importers that turn a parsed document node into a canvas page; subclasses
 * supply the filter, the dialog title and the step that imports the selected pages.
 * createCanvasFromImport first cleans the node tree with filterParsedNode. It then returns a
 * canvas as it is, or wraps a member in a new canvas built by getNewCanvasForMember. Protected
 * hooks control sticker conversion, background fill, fitting inset and how the empty canvas is
 * created.
 */
package com.t4l.importFiles;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.text.PixieTextRules;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

public abstract class PageImporter {
	ApplicationFrame<?> frame;
	boolean isConvertingText = true;
	protected PageImporter(ApplicationFrame<?> frame) {
		this.frame = frame;
	}
	protected void setConvertingText(boolean b) {
		isConvertingText = b;
	}
	protected boolean isCanvasConvertedToSticker() { return false; }
	protected boolean isCanvasBackgroundFilled() { return true; }
	/**
	 * Checks for cancellation before any work, so a cancelled import throws UserCancelledException
	 * and leaves the node alone.
	 */
	public VisualCanvas createCanvasFromImport(File file, boolean cache, TaskDescription taskDescription, String name, DocumentNode node) {
		if(taskDescription != null && taskDescription.isCancelled()) {
			throw new UserCancelledException();
		}

		filterParsedNode(node);

		if(!isCanvasConvertedToSticker() && node instanceof VisualCanvas) {
			if(node instanceof VisualCanvas) {
				return (VisualCanvas)node;
			}

			throw new IllegalArgumentException(node.getClass().getName());
		}

		VisualMember m;
		// When stickers are wanted, a canvas is flattened into one member; any node that is
		// neither a canvas nor a member is rejected with the file name in the message.
		if(node instanceof VisualCanvas) {
			m = ((VisualCanvas)node).convertToVisualMember(true);
		} else if(node instanceof VisualMember) {
			m = (VisualMember)node;
		} else {
			throw new IllegalArgumentException("The file \"" + name + "\" contained an unexpected data type.  (" + node.getClass().getName() + ")");
		}
		if (m instanceof VisualGroup) {
			((VisualGroup)m).setClipArt(true);
		}
		// Records the file the member came from as a transient value under the key "source".
		m.setTransientValue("source", file);
		VisualCanvas vc = getNewCanvasForMember(m, name, cache);

		return vc;
	}
	/**
	 * The canvas takes the member's width and height and the roaming frame background colour, or
	 * its default.
	 */
	protected VisualCanvas createEmptyCanvasForMember(VisualMember m) {
		return new VisualCanvas(
				PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",  FramePreference.BACKGROUND_COLOR_DEFAULT),
				m.getWidth(),
				m.getHeight());
	}
	protected int getCanvasFittingInset() {
		return 0;
	}
	public VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		VisualCanvas vc = createEmptyCanvasForMember(m);

		// Moves the audio from the member to the new canvas, so the page holds it and the member
		// no longer does.
		if(m.getValue(AudioUtilities.KEY_AUDIO) != null) {
			vc.setValue(AudioUtilities.KEY_AUDIO, m.getValue(AudioUtilities.KEY_AUDIO));
			m.setValue(AudioUtilities.KEY_AUDIO, null);
		}

		// These flags are set to the same values whatever the source document had, before the
		// member is fitted with the hook's inset.
		m.setScalable(true);
		m.setLocked(false);
		m.setCloneable(false);
		m.setProtected(false);
		frame.fitMemberOnCanvas(vc, m, getCanvasFittingInset());
		vc.setName(name);
		m.setName(name);
		vc.add(m, true);
		if(cache) {
			vc.guaranteeThumbnail(null, 2147483648.0f);
			vc.cache();
		}
		return vc;
	}
	/**
	 * Children are filtered before the node's own checks, so nested text boxes are converted
	 * first. An image is cropped, and if the result is 1 by 1 with zero pixel data it is removed
	 * from its parent.
	 */
	protected void filterParsedNode(DocumentNode node) {
		if(node instanceof VisualImage) {
			BufferedImage bi = ((VisualImage) node).getBufferedImage();
			CropJob j = new CropJob((VisualImage) node);
			j.run();
			bi = ((VisualImage) node).getBufferedImage();
			if(bi.getWidth() == 1 && bi.getHeight() == 1) {
				int[] data = new int [1];
				bi.getRaster().getDataElements(0, 0, 1, 1, data);
				if(data[0] == 0) {
					node.removeFromParent();
				}
			}
		}
		DocumentNode[] children = node.getChildArray();
		for(DocumentNode child : children) {
			filterParsedNode(child);
		}
		// An empty name text box that has a parent is removed, and its processing stops there;
		// otherwise it is deactivated before any text conversion.
		if(VisualTextBox.isNameTextBox(node)) {
			VisualTextBox vtb = (VisualTextBox)node;
			if( vtb.getTextLength() == 0 && vtb.getParent() != null ) {
				vtb.getParent().remove(vtb);
				return;
			}
			PixieTextRules rules = new PixieTextRules();
			rules.deactivateTextBox(null, vtb, true);
		}
		if(isConvertingText && node instanceof VisualTextBox) {
			VisualShape s = ((VisualTextBox) node).toShape();
			s.setStrokeActive(false);
			s.setName(node.getName());
			DocumentNode parent = node.getParent();
			// A text box inside a scroll pane replaces the whole pane, so the new shape takes the
			// pane's index in the pane's parent.
			if(parent instanceof VisualScrollPane) {
				node = parent;
				parent = node.getParent();
			}
			int idx = parent.getIndex(node);
			node.removeFromParent();
			parent.insert(s, idx);
		}
		// When the hook allows it, canvases get an active white background fill.
		if(node instanceof VisualCanvas && isCanvasBackgroundFilled() ) {
			VisualCanvas vc = (VisualCanvas) node;
			vc.setBackgroundFill(Color.white);
			vc.setBackgroundFillActive(true);
		}
	}

	abstract public void importPages(List<DocumentPage> doc);
	abstract public ImportFilter getImportFilter();
	abstract public String getImportDialogTitle();
}
