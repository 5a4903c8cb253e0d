package com.t4l.frames;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.io.File;
import java.util.List;

import javax.swing.JTree;

/**
 * The main window of the Frames application, a sibling of this product. The shared code of the
 * tree (the timeline, the storyboard, the video capture panel and the animation rules) talks to
 * it through these members; the Frames application implements the abstract ones. Copy, paste
 * and delete are the ApplicationFrame's.
 */
public abstract class FRWindow extends ApplicationFrame<DocumentNode> {
	private static final long serialVersionUID = 1L;

	/** The preference that holds how many earlier frames the onion skin shows. */
	public static final String ONION_SKIN_DEPTH = "Frames.onionSkinDepth";

	/**
	 * Where the animations of cloned canvases stand when they are shown still.
	 */
	public static enum ClonedAnimationPosition {
		/** As the animations start. */
		INITIAL,
		/** As the animations end. */
		FINAL
	}

	/** The storyboard view of the frames. */
	public VisualTreeAnimationComponent storyboard;

	/** The timeline view of the frames. */
	public VisualTreeAnimationComponent timeline;

	/**
	 * The title goes to the ApplicationFrame; storyboard and timeline stay null until a subclass
	 * sets them.
	 */
	public FRWindow(String title) {
		super(title);
	}

	/**
	 * @return how many earlier frames the onion skin shows.
	 */
	public int getOnionSkinDepth() {
		// Read from the roaming preferences under ONION_SKIN_DEPTH, with 1 passed as the value to
		// fall back on.
		return PreferenceManager.roaming.getInt(ONION_SKIN_DEPTH, 1);
	}

	/**
	 * @param canvases canvases about to be shown still.
	 * @param forPlayback whether they are shown for playback.
	 * @return where the animations of those canvases stand.
	 */
	public abstract ClonedAnimationPosition getClonedAnimationPosition(List<VisualCanvas> canvases, boolean forPlayback);

	/**
	 * Sets the animations of the canvases still at the given position.
	 */
	public abstract void stillAnimations(List<VisualCanvas> canvases, ClonedAnimationPosition position);

	/**
	 * Adds each member as a canvas of its own.
	 * @param after the canvas they follow, or null for the selected one.
	 */
	public abstract void addAsCanvases(VisualMember[] members, VisualCanvas after);

	/** Adds the frames of a Frames document. */
	public abstract void addFRFile(File file);

	/** Adds a sound to an audio track. */
	public abstract void addAudioFile(File file, String name, int audioTrackIndex, boolean select);

	/** Adds a picture, a movie, or the files of a folder as frames. */
	public abstract void addFileOrFolder(File file);

	/** @return the tree that lists the frames. */
	public abstract JTree getFrameTree();
}
