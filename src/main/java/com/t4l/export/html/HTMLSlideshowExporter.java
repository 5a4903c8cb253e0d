/*
 * Exports one slideshow canvas as HTML: the background and main image are flattened into a single
 * image on white and exported first, then every other child is exported. An audio entry that is
 * not a TTSEntry is registered as a unique resource, and its name and duration are left in
 * pageSound and soundDuration for the caller to read after export.
 */
package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.export.AbstractExporter;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class HTMLSlideshowExporter extends HTMLExporter {

	String pageSound = null;
	double soundDuration = -1;

	protected void exportCanvas(VisualCanvas canvas, ExportContext context)
			throws Exception {
		String src = null;
		String sound = null;
		String duration = null;
		HTMLExportContext htmlContext = (HTMLExportContext) context;

		boolean wasCached = canvas.isCached();
		Paint pageFill = canvas.getFill();
		htmlContext.style.setBackground(pageFill, null, canvas.getBounds());

		AudioEntry audio = (AudioEntry) canvas.getValue(AudioUtilities.KEY_AUDIO);

		String oldOffset = htmlContext.offset;
		// Child output is indented two more tabs, and the previous offset is restored once the
		// children are written.
		htmlContext.offset += "\t\t";
		// write contents of canvas
		VisualMember bg = Pixie.getBackgroundImage(canvas);
		VisualMember mi = Pixie.getMainImage(canvas);
		// The clone receives the painted background and main image and sits on the canvas only
		// while it is exported, so both originals are skipped in the child loop below.
		VisualImage tempImage = Pixie.getMainImage(canvas).clone(
				false);

		BufferedImage bi = tempImage.getBufferedImage();

		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHints(com.t4l.image.ImageUtilities.qualityHints);
		g2.setRenderingHint(VisualImage.KEY_RESOLUTION,
				VisualImage.VALUE_RESOLUTION_QUALITY);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		if (bg != null)
			bg.paintMember(g2);
		mi.paintMember(g2);
		g2.dispose();

		canvas.add(tempImage);
		export(tempImage, htmlContext);
		canvas.remove(tempImage);

		for (int i = 0; i < canvas.getChildCount(); i++) {
			VisualMember m = (VisualMember) canvas.getChildAt(i);

			if (!Pixie.isBackgroundImage(m) && !Pixie.isMainImage(m)) {
				export(m, htmlContext);
			}
		}

		htmlContext.offset = oldOffset;
		htmlContext.writer.write("\t</div>\r\n");

		if (audio != null) {
			if (!(audio instanceof TTSEntry)) {
				final File audioFile = audio.getFile();

				ResourceWriter resourceWriter = new ResourceWriter() {
					public void outputResource(OutputStream out) throws IOException {
						MiscIO.writeFileToOutputStream(audioFile, out, false, null);
					}

					public boolean isComparable() {
						return true;
					}
				};

				String fname = audioFile.getName();

				// Names longer than 12 characters keep the first 7 characters of the base name
				// plus the suffix, e.g. "narration_track.mp3" becomes "narrati.mp3".
				if (fname.length() > 12) {
					String trim = MiscIO.getFileNameWithoutSuffix(fname);
					trim = trim.substring(0, 7);
					String ext = MiscIO.getSuffix(fname);
					fname = trim + "." + ext;
				}

				// write sound resource if it wasn't added already
				String sourceName = htmlContext.rm.addUniqueResource(fname,
						resourceWriter);
				pageSound = sourceName;
				soundDuration = audio.getDuration();
			}
		}

		// A canvas that was cached on entry is cached again before returning.
		if (wasCached)
			canvas.cache();
	}
}
