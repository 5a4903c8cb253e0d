/*
 * Imports selected pages into the frame's document with a progress task. The pages are sorted and
 * turned into canvases through DocumentPage.getCanvasesToImport. Each canvas is then scaled to fit
 * the document's first canvas, with that size swapped when orientation differs, and the results
 * are added to the frame. The task is finished even if any step throws.
 */
package com.t4l.ib.pixie.importPages;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PixiePageImporter extends PageImporter {
	final PixieFrame frame;

	public PixiePageImporter(PixieFrame frame) {
		super(frame);
		this.frame = frame;
	}

	/**
	 * Returns true if this importer needs to convert the incoming canvas to
	 * stickers.
	 */
	protected boolean isCanvasConvertedToSticker() {
		return true;
	}

	public void importPages(List<DocumentPage> selectedPages) {
		TaskDescription td = frame.createTaskDescription("",
		        Strings.Get("PixieImportDialog.dialogTitle"));
		try {
			List<DocumentNode> canvases = new Vector<DocumentNode>();
			// Sorts the caller's list in place, so its order changes after the call.
			Collections.sort(selectedPages);
			DocumentPage.getCanvasesToImport(selectedPages, canvases, td);
			// Every collected node must be a VisualCanvas, or toArray throws ArrayStoreException.
			VisualCanvas[] canvasArray = canvases
			        .toArray(new VisualCanvas[canvases.size()]);
			for (int i = 0; i < canvasArray.length; i++) {
				resizeCanvas(canvasArray[i]);
			}
			frame.addCanvas(canvasArray,
			        ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
		} finally {
			td.finish();
		}
	}

	/**
	 * The contents and size are scaled by the smaller of the two ratios, so the aspect ratio is
	 * kept and the page fits inside the target. An incoming 1000x500 page against an 800x600
	 * target gets ratios 0.8 and 1.2, so it uses 0.8 and becomes 800x400. The main and background
	 * images are then redrawn at the new size.
	 */
	private void resizeCanvas(VisualCanvas canvas) {
		Dimension d = getNewPageSize(canvas);
		if (d == null) { return; // no page in original to resize against
		}
		Dimension s = new Dimension(canvas.getWidth(), canvas.getHeight());
		if (s.equals(d)) { return; // no resizing needed
		}
		float xScale = (float) d.width / s.width;
		float yScale = (float) d.height / s.height;
		float min = Math.min(xScale, yScale);
		RectangularTransform scaleTransform = new RectangularTransform(min, min,
		        0, 0);
		canvas.transformContents(scaleTransform);
		Dimension newSize = new Dimension((int) (canvas.getWidth() * min),
		        (int) (canvas.getHeight() * min));
		canvas.setSize(newSize.width, newSize.height);
		resize(Pixie.getMainImage(canvas), newSize);
		resize(Pixie.getBackgroundImage(canvas), newSize);
	}

	/**
	 * Returns the first canvas's size, with width and height swapped when its orientation differs
	 * from the incoming page's; a square counts as portrait. An 800x600 template against a
	 * 500x1000 page gives 600x800. Returns null when the document has no canvas.
	 */
	private Dimension getNewPageSize(VisualCanvas incomingPage) {
		VisualCanvas templateCanvas = frame.getDocumentNodeRoot()
		        .getPixiePageGroup().getFirstCanvas();
		if (templateCanvas == null) {
			return null;
		}
		boolean isIncomingLandscape = incomingPage.getWidth() > incomingPage
		        .getHeight();
		boolean isTemplateLandscape = templateCanvas.getWidth() > templateCanvas
		        .getHeight();
		if (isIncomingLandscape == isTemplateLandscape) {
			return new Dimension(templateCanvas.getWidth(),
			        templateCanvas.getHeight());
		} else {
			return new Dimension(templateCanvas.getHeight(),
			        templateCanvas.getWidth());
		}
	}

	/**
	 * Members that are not a VisualImage, null included, are left alone.
	 */
	private void resize(VisualMember member, Dimension d) {
		if (member instanceof VisualImage) {
			VisualImage image = (VisualImage) member;
			BufferedImage img = new BufferedImage(d.width, d.height,
			        BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			image.paint(g, false);
			g.dispose();
			VisualImage newImage = new VisualImage(img);
			// The "main image" and "background image" values are saved before assign and set again
			// after it, so they end with their earlier values whatever assign does.
			Object main = image.getValue("main image");
			Object bkgnd = image.getValue("background image");
			image.assign(newImage);
			image.setValue("main image", main);
			image.setValue("background image", bkgnd);
		}
	}

	/**
	 * A new filter is built on every call.
	 */
	public ImportFilter getImportFilter() {
		return new PixieImportFilter();
	}

	/**
	 * Returns the string key, the same one passed to Strings.Get in importPages, not the
	 * translated title.
	 */
	public String getImportDialogTitle() {
		return "PixieImportDialog.dialogTitle";
	}
}
