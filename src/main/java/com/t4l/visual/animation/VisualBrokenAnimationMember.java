/*
 * Renders an animation member whose media could not be loaded: painting adds a broken-member mark,
 * its image is the broken image, playback calls do nothing, time stays at 0 and duration is fixed
 * at 1. Instances come from copying another member, from an XML tag or from document attributes.
 * The last two read the "animation" value and keep a source file only for file: URLs.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Map;

/**
 * Stands in for an animation member whose underlying animation could not be
 * loaded.
 */
public class VisualBrokenAnimationMember extends VisualAnimationMember {

	public VisualBrokenAnimationMember(Repaintable frame, File file, Cancellable cancellable) {
		// Always throws, so a file alone can never build this member.
		throw new IllegalArgumentException("Cannot create a VisualBrokenAnimationMember this way.");
	}

	public VisualBrokenAnimationMember(VisualAnimationMember v) {
		frame = v.getRepaintable();
		assign(v);
	}

	public VisualBrokenAnimationMember(XMLTag tag, Map<String, URL> resourceTable, TaskDescription td) {
		super();
		// td may be null; cancellation is checked both before and after the keys are read.
		if (td != null) {
			td.checkCancellation();
		}
		loadKeys(tag, resourceTable);
		URL url = (URL) getValue("animation");
		// Only file: URLs become a SourceFile; a missing value or any other URL leaves the source
		// unset.
		if (url != null && url.toString().startsWith("file:")) {
			File file = MiscFile.getFile(url);
			setSource(new SourceFile(file));
		}
		if (td != null) {
			td.checkCancellation();
		}
	}

	protected VisualBrokenAnimationMember(DocumentAttributes attr, TaskDescription td) {
		super(attr);
		if (td != null) {
			td.checkCancellation();
		}
		URL url = (URL) getValue("animation");
		if (url != null) {
			if (url.toString().startsWith("file:")) {
				File file = MiscFile.getFile(url);
				setSource(new SourceFile(file));
			}
		}
		if (td != null) {
			td.checkCancellation();
		}
	}

	public void paintMember(float frame, Graphics2D g) {
		super.paintMember(frame, g);
		paintBrokenMember(g);
	}

	transient BufferedImage alertImage;

	public BufferedImage getCurrentImage() {
		return getBrokenCurrentImage();
	}

	public int getCurrentTime() {
		return 0;
	}

	public BufferedImage getMediaTypeImage() {
		// The warning icon is loaded on first use and cached; the field is transient, so after
		// deserialization it is null and is loaded again on the next call.
		if (alertImage == null) {
			alertImage = ImageUtilities
					.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
		}
		return alertImage;
	}

	public void pause() {
	}

	public void setTime(int time) {
	}

	public void start() {
	}

	public void stop() {
	}

	public void assign(Object obj) {
		super.assignMember((VisualMember) obj, false);
	}

	public DocumentNode cloneNode() {
		return new VisualBrokenAnimationMember(this);
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		return null;
	}

	protected BufferedImage drawControlsImage(int width, int height, boolean enabled) {
		// The enabled argument is ignored and false is passed instead, then the control rectangles
		// are cleared so no control area stays active.
		BufferedImage result = super.drawControlsImage(width, height, false);

		// override to disable controls:
		if (controlRects != null) {
			controlRects.clear();
		}
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the superclass data is written; the transient icon is rebuilt on demand.
		super.writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
	}

	public double getDuration() {
		return 1;
	}

	protected boolean isToolkitSupported() {
		return true;
	}
}
