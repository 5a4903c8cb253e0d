package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.export.AbstractExporter;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
* This will export a canvas as a JPEG image and its audio for a slideshow page.
* 
*/

public class HTMLFlattenedSlideshowExporter extends AbstractExporter {

	//Store the information used for the slideshow page.
	private String pageSound = null;
	private double soundDuration = -1;
	private String pageName = null;

	/**
	 * This will export a canvas and export its contents as a page in a slide
	 * show.
	 * 
	 * @param canvas
	 *          the canvas whose slideshow information we are storing and for
	 *          which we need to generate a jpeg
	 * @param c
	 *          the HTMLExportContext which holds the resource manager and
	 *          preferred size for the export.
	 * @throws Exception 
	 */
	@Override
	protected void exportCanvas(final VisualCanvas canvas, ExportContext c)
																												throws Exception {

		final HTMLExporter.HTMLExportContext context = (HTMLExporter.HTMLExportContext) c;

		// The cached state is recorded before painting and restored at the end by calling cache()
		// again.
		final boolean wasCached = canvas.isCached();
		ResourceWriter resourceWriter = new EncodedResourceWriter() {
			@Override
			public void encodeResource(OutputStream out) throws IOException {
				Rectangle2D bounds = canvas.getBounds();
				BufferedImage image;

				// Without a preferred size, the image matches the canvas bounds; otherwise the
				// drawing is scaled to fit the preferred size.
				if (context.preferredSize == null) {
					image = ImageUtilities.checkoutImage((int) bounds.getWidth(),
											(int) bounds.getHeight(), BufferedImage.TYPE_INT_ARGB);
				}
				else {
					image = ImageUtilities.checkoutImage(context.preferredSize.width,
											context.preferredSize.height, BufferedImage.TYPE_INT_ARGB);
				}
				Graphics2D g2 = image.createGraphics();
				g2.setRenderingHints(VisualComponent.qualityHints);

				// In case we have a filter set such that student names should be
				// hidden.
				ExportableFilter filter = HTMLFlattenedSlideshowExporter.this.getFilter();
				// The instanceof test already returns false for null.
				if (filter != null && filter instanceof HideStudentNameFilter) {
					g2.setRenderingHint(VisualTextBox.KEY_INCLUDE_NAME_TEXT_BOX,
						VisualTextBox.VALUE_INCLUDE_NAME_TEXT_BOX_FALSE);
				}

				// For example, an 800-wide canvas with a 400-wide preferred size gives sx = 0.5.
				double sx = image.getWidth() / bounds.getWidth();
				double sy = image.getHeight() / bounds.getHeight();
				g2.scale(sx, sy);

				canvas.paint(g2, true, true);
				g2.dispose();

				ImageUtilities.writeJPEG(image, out);
				image.flush();
				// The pooled image is returned to the pool only after the JPEG has been written.
				ImageUtilities.checkinImage(image);
			}

			public boolean isComparable() {
				return true;
			}
		};

		String name = canvas.getName();
		if (name == null || name.isEmpty()) {
			name = "canvas";
		}
		name += ".jpg";
		// addUniqueResource may return a changed name when two canvases share a name; that
		// returned name is the one the page list uses.
		pageName = context.rm.addUniqueResource(name, resourceWriter);

		AudioEntry audio = (AudioEntry) canvas.getValue(AudioUtilities.KEY_AUDIO);
		// Text-to-speech audio is not exported
		if (audio != null && !(audio instanceof TTSEntry)) {
			final File audioFile = audio.getFile();
			resourceWriter = new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(audioFile, out, true, null);
				}

				public boolean isComparable() {
					return true;
				}
			};

			//Shorten long file names to their first 7 characters plus the suffix.
			String fname = audioFile.getName();
			// Names longer than 12 characters are cut to the first 7 characters of the base name
			// plus the suffix, e.g. "narration_long.wav" becomes "narrati.wav". This assumes the
			// base name has at least 7 characters.
			if (fname.length() > 12) {
				String trim = com.t4l.io.MiscIO.getFileNameWithoutSuffix(fname);
				trim = trim.substring(0, 7);

				String ext = com.t4l.io.MiscIO.getSuffix(fname);
				fname = trim + "." + ext;
			}

			String sourceName = context.rm.addUniqueResource(fname, resourceWriter);
			pageSound = sourceName;
			soundDuration = audio.getDuration();
		}

		// Only the JPEG writer is deferred, so this runs before the canvas is painted; the restore
		// happens at registration time, not at flush.
		if (wasCached) {
			canvas.cache();
		}

	}

	@Override
	protected void exportMember(VisualMember member, ExportContext context) throws Exception {
		//No-op, we've overridden the canvas export.
	}
	
	protected String getPageSound() {
		return pageSound;
	}
	
	protected double getPageSoundDuration() {
		return soundDuration;
	}

	protected String getPageName() {
		return pageName;
	}

}
