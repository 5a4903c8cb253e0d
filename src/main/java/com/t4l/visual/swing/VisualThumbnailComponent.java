/*
 * Renders one cell of a VCGList as a thumbnail of a document node. setObject stores the node,
 * descends through VisualCanvasGroup first children to a VisualCanvas, and queues a
 * RenderThumbnailJob if that canvas has no thumbnail yet. getImages later asks the selected
 * DocumentEditor for the canvas's page and returns one image, or three for the middle canvas of a
 * three-canvas page. paint draws the cell, returns its images to the list's image factory and dims
 * nodes being dragged, while RepaintCanvas maps a job's canvas back to its list row for
 * repainting.
 */
package com.t4l.visual.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Renders a thumbnail of a document node.
 */
public class VisualThumbnailComponent extends ThumbnailComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * The list that this object is being rendered for.
	 */
	private final VCGList list;

	int lastTextOffset = -1;

	/**
	 * The reference to the <code>DocumentManager</code> that's managing the
	 * object.
	 */
	DocumentManager docManager;

	/**
	 * The node whose thumbnail is shown by this object.
	 */
	DocumentNode node;
	/**
	 * Creates a thumbnail component for the given document manager and list.
	 */
	public VisualThumbnailComponent(DocumentManager docManager, VCGList list) {
		this.list = list;
		this.docManager = docManager;

	}

	boolean selected = false;

	boolean focused = false;

	public void setObject(DocumentNode root) {
		this.setInsets(list.pad);
		this.node = root;

		this.setPreferredSize(new Dimension(5, 5));

		while (root instanceof VisualCanvasGroup)
			root = root.getChildAt(0);
		if (root instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) root;

			// Rendering is requested only when the canvas has no thumbnail, so calling setObject
			// again for an already rendered canvas queues nothing here.
			if (!vc.hasThumbnail()) {
				RenderThumbnailJob.guaranteeJobFor(list.frame, vc, VisualComponent.DEFAULT_TICK, 0, null, null,
						list.myImageFactory);
			}
		}
	}

	ChangeListener repaintThumbJobListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			RenderThumbnailJob job = (RenderThumbnailJob) e.getSource();
			VisualCanvas vc = job.getCanvas();
			// Only the canvas is passed on; the matching row is looked up later, when the runnable
			// runs through MiscAWT.invokeLater.
			MiscAWT.invokeLater(new RepaintCanvas(vc));
		}

	};

	class RepaintCanvas implements Runnable {
		VisualCanvas vc;

		public RepaintCanvas(VisualCanvas vc) {
			this.vc = vc;
		}

		public void run() {
			ListModel model = list.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				DocumentNode obj;
				// Each row is unwrapped the same way as in setObject, so that the identity check
				// below can match the canvas the job rendered.
				for (obj = (DocumentNode) model.getElementAt(i); obj instanceof VisualCanvasGroup; obj = obj.getChildAt(0))
					;
				if (obj == vc) {
					Rectangle r = list.getCellBounds(i, i);
					list.repaint(r);
					// Only the first row showing this canvas is repainted.
					break;
				}
			}
		}
	}

	/**
	 * Counts first, then fills, keeping page order; for example [canvas A, other, canvas B] gives
	 * [A, B].
	 */
	private static VisualCanvas[] getCanvases(VisualComponent[] array) {
		int ctr = 0;
		for (int i = 0; i < array.length; i++)
			if (array[i] instanceof VisualCanvas)
				ctr++;
		VisualCanvas[] vc = new VisualCanvas[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++)
			if (array[i] instanceof VisualCanvas)
				vc[ctr++] = (VisualCanvas) array[i];
		return vc;
	}

	/**
	 * Returns the thumbnail of the node's canvas, or the thumbnails of all
	 * three canvases of its page when the canvas is the middle one of three.
	 */
	@Override
	public BufferedImage[] getImages() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null)
			return new BufferedImage[0];

		Vector<BufferedImage> list = new Vector<BufferedImage>();

		DocumentNode t = node;
		while (t instanceof VisualCanvasGroup)
			t = t.getChildAt(0);

		if (t instanceof VisualCanvas) {
			VisualCanvas vc = (VisualCanvas) t;
			// The cache state is read before any thumbnail is fetched, so it can be restored
			// afterwards if it was true and fetching left the canvas uncached.
			boolean wasCached = vc.isCached();

			int[] pageIndex = docEditor.getPageIndexForComponent(vc);
			boolean foundLayers = false;

			if (pageIndex.length > 0) {
				VisualComponent[] components = docEditor.getPage(pageIndex[0]);
				VisualCanvas[] canvases = getCanvases(components);

				// For a page holding canvases A, B and C, passing B returns the thumbnails of A, B
				// and C. Passing A, or a page with only two canvases, falls through to vc's single
				// thumbnail.
				if (canvases.length == 3 && vc == canvases[1]) {
					foundLayers = true;
					for (int i = 0; i < canvases.length; i++)
						list.add(canvases[i].getThumbnail(getThumbnailSize()));
				}
			}
			if (!foundLayers) {
				list.add(vc.getThumbnail(getThumbnailSize()));
			}
			if (!vc.isCached() && wasCached)
				vc.cache();
		}
		else {
			// Nodes that do not unwrap to a canvas get an empty group thumbnail requested at 2 by
			// 2.
			list.add(this.list.createEmptyGroupThumbnail(new Dimension(2, 2)));
		}

		return list.toArray(
			new BufferedImage[list.size()]);
	}

	protected Dimension getThumbnailSize() {
		return VisualComponent.getMaximumPreviewSize();
	}

	protected void paint(Graphics2D g, Rectangle frameBounds, BufferedImage[] images, Rectangle imageBounds, String text, Color textColor, Rectangle2D textBounds) {
		if (!list.isOpaque()) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Shape textBackground = new RoundRectangle2D.Float((float) textBounds.getX() - 3f,
					(float) textBounds.getY() - 3f,
					(float) textBounds.getWidth() + 6f,
					(float) textBounds.getHeight() + 6f, 8f, 8f);

			// DstOver puts the rounded highlight behind anything already drawn, and SrcOver is
			// restored before the superclass draws on top.
			g.setComposite(AlphaComposite.DstOver);

			g.setColor(new Color(0, 0, 0, 50));
			g.draw(textBackground);
			g.setColor(SystemColor.textHighlight);
			g.fill(textBackground);

			g.setComposite(AlphaComposite.SrcOver);
		}

		super.paint(g, frameBounds, images, imageBounds, text, textColor, textBounds);

		// The images are checked in after painting and their slots are nulled, so the array must
		// not be used again once paint returns.
		for (int i = 0; i < images.length; i++) {
			if (list.myImageFactory != null)
				list.myImageFactory.checkinImage(images[i]);
			images[i] = null;
		}

		list.paintDecorations(g, list, node, imageBounds, textBounds);

		// Dragged nodes are covered with white at alpha 200, but only while a drop position is
		// indicated in an opaque list.
		if (list.isOpaque() && list.isDraggingNow()) {
			if (list.getIndicatedPosition() != -1) {
				Object[] dragging = list.getDraggingObjects();
				for (int i = 0; i < dragging.length; i++) {
					if (node == dragging[i]) {
						g.setColor(new Color(255, 255, 255, 200));
						g.fillRect(0, 0, list.getWidth(), list.getHeight());
					}
				}
			}
		}
	}

	@Override
	public String getText() {
		if (node != null)
			return node.getName();
		// Empty text is used when no node has been set.
		return "";
	}
}
