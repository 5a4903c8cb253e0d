/*
 * Keeps each finished stroke as a layer tied to a VisualImage, an action ID, a transaction and a
 * locking property until that action has been performed. processAction then drops the layer,
 * releases its locks and checks its images back in. A composite of one image plus its layers'
 * overlays is cached; adding or removing layers clears the cache, and it is rebuilt on the next
 * read.
 */
package com.t4l.ib.painttools;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * Holds scratch paint layers until their actions have been performed, and
 * keeps a lazily rebuilt image of a VisualImage with its pending layers
 * composited on top.
 */

public class ScratchLayers {
	/**
	 * Holds one stroke; image and overlay are pooled images returned to the pool when its action
	 * is processed.
	 */
	public static class ScratchPaintingLayer 
	{
		public final VisualImage visualImage;
		public final String actionID;
		public final BufferedImage overlay;
		public final BufferedImage image;
		public final int compositeRule;
		public final long transactionID;
		public final String lockingProperty;

		public ScratchPaintingLayer(VisualImage visualImage, String actionID,
			long transactionID, String lockingProperty, BufferedImage scratchImage, 
			BufferedImage scratchOverlay, int compositeRule) {
			this.visualImage = visualImage;
			this.actionID = actionID;
			this.transactionID = transactionID;
			this.lockingProperty = lockingProperty;
			this.image = scratchImage;
			this.overlay = scratchOverlay;
			this.compositeRule = compositeRule;
		}
	}

	public static class LayerWithActionID implements Predicate<ScratchLayers.ScratchPaintingLayer> {
		private final String actionID;
		public LayerWithActionID(String actionID) {
			this.actionID = actionID;
		}
		public boolean apply(ScratchPaintingLayer layer) {
			return layer.actionID.equals(actionID);
		}
	}

	/**
	 * Matches by identity, so only layers made for that exact VisualImage instance are composited.
	 */
	public static class LayerForVI implements Predicate<ScratchLayers.ScratchPaintingLayer> {
		private final VisualImage vi;
		
		public LayerForVI(VisualImage vi) {
			this.vi = vi;
		}

		public boolean apply(ScratchLayers.ScratchPaintingLayer layer) {
			return layer.visualImage == vi;
		}
	}
	

	ScratchLayers(Painter painter) {
		this.painter = painter;
	}
	
	/**
	 * Insertion order is paint order: later strokes are drawn over earlier ones.
	 */
	final LinkedList<ScratchPaintingLayer> layers = Lists.newLinkedList();

	private final Painter painter;

	public synchronized void draw(VisualImage vi, Graphics2D g) {
		BufferedImage image = getInternalImage(vi);
		VisualComponent.drawImage(g, image, vi.getBounds(), null);
	}

	/**
	 * A copy, so callers can keep it after the cache is checked in and replaced.
	 */
	synchronized BufferedImage getScratchImage(VisualImage vi) {
		return ImageUtilities.copy(getInternalImage(vi));
	}

	private VisualImage currentBaseImage;

	private BufferedImage internalImage;

	private synchronized BufferedImage getInternalImage(VisualImage vi) {
		// There is one cache slot, so alternating between two images rebuilds on every call.
		if(internalImage == null || currentBaseImage != vi) {
			rebuildInternalImage(vi);
		}
		return internalImage;
	}

	private synchronized void rebuildInternalImage(VisualImage vi) {
		System.err.println("rebuilding layers!");
		ImageUtilities.checkinImage(internalImage);
		currentBaseImage = vi;

		// Starts from an ARGB copy of the whole image, then draws each matching layer's overlay
		// with that layer's composite rule.
		internalImage = Painter.copyImage(vi);
		Graphics2D g = (Graphics2D) internalImage.getGraphics();
		try {
			for(ScratchPaintingLayer layer : Iterables.filter(layers, new LayerForVI(vi))) {
				g.setComposite(AlphaComposite.getInstance(layer.compositeRule));
				VisualComponent.drawImage(g, layer.overlay, vi.getBounds(), null);
			}
		} finally {
			g.dispose();
		}
	}

	public synchronized void addLayer(ScratchPaintingLayer layer) {
		layers.add(layer);
		invalidateInternalImage();
	}

	// called by the painter's action listener once an action has been performed
	synchronized void processAction(String actionID) {
		// The null default makes an action with no matching layer a no-op rather than an
		// exception; the cache is cleared either way.
		ScratchPaintingLayer layer = Iterables.find(layers, new LayerWithActionID(actionID), null);
		
		if(layer != null) {
			layers.remove(layer);
			// release the locks held for the layer's transaction
			painter.getApplicationFrame().getActionManager().releaseLocks(layer.transactionID,
						DocumentNodeLock.lockProperties(layer.lockingProperty, layer.visualImage));
			ImageUtilities.checkinImage(layer.image);
			ImageUtilities.checkinImage(layer.overlay);
		}
		invalidateInternalImage();
	}

	/**
	 * Callers hold this object's lock; the next draw or getScratchImage rebuilds the cache.
	 */
	private void invalidateInternalImage() {
		ImageUtilities.checkinImage(internalImage);
		internalImage = null;
	}
}
