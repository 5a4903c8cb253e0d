package com.t4l.visual.action;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularBlockArea;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A generic action that applies a layer's image data to the VisualImage canvas.
 */
public class LayerImageAction extends AsynchronousAction {

	/**
	 * Key under which the cached new-layer file is published to collaborators and looked up again
	 * on attach.
	 */
	private static final String NEW_LAYER_FILE = "ReplaceImage.NewLayer";

	private static final long serialVersionUID = 1L;

	/**
	 * Bounding block area for the change.
	 */
	RectangularBlockArea blockArea;

	/**
	 * Bounding rectangular area for the change. It *must* be the bounds/enclosing area of {@link #blockArea}.
	 */
	Rectangle area;

	/**
	 * Written lazily by the first doWork, so a redo reuses the snapshot taken before the first
	 * apply.
	 */
	transient File originalLayerFile; // stores the original layer area
	transient File newLayerFile;
	transient Rectangle2D frame; // the layer's frame when first applied, which area lies in

	/**
	 * An AlphaComposite rule constant, applied in doWork when the layer is drawn.
	 */
	private final int compositeRule;

	/**
	 * Lock over a region of one node's pixels, so that two paints on the same node conflict only
	 * when their block areas overlap.
	 */
	public static class PaintLock extends Lock {

		private static final long serialVersionUID = 1L;

		final long id;

		final RectangularBlockArea area;

		public PaintLock( long nodeID, RectangularBlockArea area ) {
			id = nodeID;
			this.area = area;
		}

		@Override
		public boolean conflicts( Lock other ) {
			if ( !( other instanceof PaintLock ) ) {
				return false;
			}
			PaintLock rhs = (PaintLock) other;
			return id == rhs.id && area.intersects( rhs.area );
		}
	}

	/**
	 * 
	 * @param context
	 *            the initiating action context
	 * @param visualImage
	 *            The object in the file that is being modified
	 * @param newImage
	 *            The layer image
	 * @param effectedArea
	 *            If you want to override the bounds as determined by the transparent area of <code>newImage</code>, set
	 *            this. Otherwise, set it to null.
	 * @param compositeRule
	 *            The AlphaComposite rule used to draw the layer onto the image
	 * @throws LockedException
	 * @throws NoChangeException
	 */
	public LayerImageAction( InitiatingActionContext context, VisualImage visualImage, BufferedImage newImage,
			RectangularBlockArea effectedArea, int compositeRule ) throws LockedException, NoChangeException {
		// The image is the single changed object; getRequiredLocks reads its ID as changedID[0].
		super( context, new DocumentNode[] { visualImage } );
		this.compositeRule = compositeRule;

		// Reading the buffered image may load it out of the cache; the finally block puts it back
		// so the constructor leaves the caching state as it found it.
		boolean wasCached = visualImage.isCached();
		try {
			BufferedImage sourceImage = visualImage.getBufferedImage();

			if ( effectedArea != null ) {
				Rectangle imageBounds = new Rectangle( sourceImage.getWidth(), sourceImage.getHeight() );
				// Clipping to the image keeps the area in range, so a 0-width result falls through
				// to NoChangeException below.
				blockArea = effectedArea.createIntersection( imageBounds );
				area = blockArea.getBounds().intersection( imageBounds );
			} else {
				// Get only the area of the visible image in the new image image
				// so the undo doesn't contain the entire image and get messed up
				// if the raster changes with other undos and redos.
				area = CropJob.getNonEmptyBounds( newImage );

				// make the block area approximate the computed real blocks that "exist"
				blockArea = computeBlockArea( area, newImage );
			}

			// A fully transparent layer or an off-image override area has nothing to apply, so the
			// action is refused instead of recording an empty undo.
			if ( area == null || area.height == 0 || area.width == 0 ) {
				throw new NoChangeException();
			}

			try {
				// With same-sized images only the area sub-rectangle is stored, so drawImage in
				// doWork scales the stored layer onto exactly area.
				if ( sourceImage.getWidth() == newImage.getWidth() && sourceImage.getHeight() == newImage.getHeight() ) {
					// the images match exactly, so only the changed area is cached
					newLayerFile = MiscAWT.cache( -1L, newImage, area );
				} else if ( area.width == newImage.getWidth() && area.height == newImage.getHeight() ) {
					// A layer already cropped to the area is stored whole; any other size mismatch
					// cannot be placed and is rejected.
					newLayerFile = MiscAWT.cache( -1L, newImage );
				} else {
					throw new IllegalArgumentException( "Cannot use LayerImageAction with images of unequal size: "
							+ sourceImage + "," + newImage );
				}
			} catch ( RuntimeException e ) {
				// Unchecked exceptions pass through unchanged; only checked ones from caching are
				// wrapped.
				throw e;
			} catch ( Exception e ) {
				TechnicalException wrapped = new TechnicalException( e );
				throw wrapped;
			}
		} finally {
			if ( wasCached ) {
				visualImage.cache();
			}
		}
	}

	/**
	 * Splits larger areas into a 10 by 10 grid and keeps only cells with visible pixels, so the
	 * paint lock covers drawn regions and not the empty corners of the bounds.
	 */
	private RectangularBlockArea computeBlockArea( Rectangle area, BufferedImage image ) {
		if ( area == null ) {
			return null;
		} else if ( area.width < 40 || area.height < 40 ) { // lets not sweat the small stuff
			return new RectangularBlockArea( area );
		} else {
			// create several rectangles that enclose the potential real bounds of the bitmap
			// then check each enclosed rectangle for visible bitmap drawing... only those that
			// touch the bitmap should be included in the affected area
			List<Rectangle> potentialRects = Lists.newArrayList();
			// At least 4 because both sides are at least 40, so the loops always advance; for a
			// 105-wide area the step is 10 with 11 columns.
			int xdelta = area.width / 10;
			int ydelta = area.height / 10;

			for ( int x = area.x; x < area.x + area.width; x += xdelta ) {
				for ( int y = area.y; y < area.y + area.height; y += ydelta ) {
					// Cells overlap their neighbours by 2 pixels, and are clipped at the image
					// edge so the transparency test stays inside the raster.
					int width = Math.min( xdelta + 2, image.getWidth() - x );
					int height = Math.min( ydelta + 2, image.getHeight() - y );

					potentialRects.add( new Rectangle( x, y, width, height ) );
				}
			}

			List<Rectangle> actualRects = Lists.newArrayList();

			for ( Rectangle rect : potentialRects ) {
				if ( !ImageUtilities.isFullyTransparent( image, rect ) ) {
					actualRects.add( rect );
				}
			}

			// Grid cells can reach past area by the overlap and the rounding remainder, so the
			// result is clipped back to it.
			return new RectangularBlockArea( actualRects ).createIntersection( area );
		}
	}

	@Override
	public Map<String, CollaborationResourceGenerator> getPublishedResources( ActionContext context ) {
		Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();

		// Publishes the new layer file so other participants can replay doWork; the original layer
		// is not published.
		resources.put( NEW_LAYER_FILE, new FileCollaborationResource( newLayerFile, false, true ) );

		return resources;
	}

	@Override
	public List<String> getRequiredResources() {
		return Arrays.asList( NEW_LAYER_FILE );
	}

	@Override
	public void attachPublishedResources( Map<String, Serializable> resources ) throws Exception {
		// Replaces the transient file with the received copy; doWork cannot run on this side until
		// this happens.
		newLayerFile = ( (SerializableFile) resources.get( NEW_LAYER_FILE ) ).getFile();
	}

	@Override
	protected final void doRepaint( ActionContext context, Rectangle dirtyBounds ) {
		// Repaints only the changed area mapped to screen space, falling back to the caller's
		// bounds when no canvas panel is present.
		if ( area != null ) {
			Frame frame = context.getDocumentEditor().getRootFrame();
			if ( frame instanceof ApplicationFrame ) {
				ApplicationFrame appFrame = (ApplicationFrame) frame;
				VisualCanvasPanel visualCanvasPanel = appFrame.getVisualCanvasPanel();
				if ( visualCanvasPanel != null ) {
					Rectangle transformedBounds = visualCanvasPanel.transformToScreen( area ).getBounds();
					super.doRepaint( context, MiscAWT.round( transformedBounds, true ) );
					return;
				}
			}
		}
		super.doRepaint( context, dirtyBounds );
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks( ActionContext context ) {
		DocumentNode[] changed = getChangedObjects( context, false );
		long[] changedID = getChangedObjectIDs();

		Collection<? extends DocumentNodeLock.LockProperties> lockProperties = DocumentNodeLock.lockProperties(
				"LayerImageAction" + this.getActionID(), changed );

		// Locks only the block area of this node, so paints on disjoint regions of one image can
		// proceed together.
		Collection<PaintLock> lockPaints = Arrays.asList( new PaintLock( changedID[0], blockArea ) );
		return Lists.newArrayList( Iterables.concat( lockProperties, lockPaints ) );
	}

	@Override
	protected boolean concatenateAfter( ActionContext context, Action earlierAction ) {
		// Each layer application is its own undo step and is never merged with an earlier action.
		return false;
	}

	@Override
	protected void doWork( ActionContext context, TaskDescription taskDescription ) throws Exception {
		DocumentNode[] changed = getChangedObjects( context );
		// The image may have been removed by another action; this is treated as a no-op.
		if ( changed.length == 0 ) {
			System.out.println( "Could not find changed image in ReplaceImageAction.doWork" );
			// Just return without error.
			return;
		}
		VisualImage visualImage = (VisualImage) changed[0];
		boolean wasCached = visualImage.isCached();

		BufferedImage bi = visualImage.getBufferedImage();
		try {

			// The pre-change pixels must be saved before drawing; on a redo the saved copy is
			// still right because undo restored those pixels.
			if ( originalLayerFile == null ) { // only write first time
				writeOriginalLayer( bi );
				frame = visualImage.getBounds( false, false );
			}

			BufferedImage newLayer = MiscAWT.uncache( null, newLayerFile );

			Graphics2D g = (Graphics2D) bi.getGraphics();
			g.setComposite( AlphaComposite.getInstance( compositeRule ) ); // in case we are using an erasing tool

			// The whole stored layer is scaled into area; both storage forms in the constructor
			// are area-sized, so this is a 1:1 copy.
			g.drawImage( newLayer, area.x, area.y, (int) area.getMaxX(), (int) area.getMaxY(), 0, 0, newLayer.getWidth(),
					newLayer.getHeight(), null );

			if ( Debugger.Mask.SHOW_LAYER_IMAGE_BLOCKS.isActive() ) {
				g.setColor( Color.blue );
				for ( Rectangle r : blockArea ) {
					g.draw( r );
				}
				System.out.println( "LayerImageAction: drew " + blockArea );
			}

			g.dispose();
		} finally {

			// Runs even when drawing fails, so the image is marked dirty and recached whatever
			// happened.
			visualImage.setBufferedImage( bi );
			visualImage.setDirty( true );
			if ( wasCached ) {
				visualImage.cache();
			}
		}
	}

	private void writeOriginalLayer( BufferedImage bi ) throws Exception {
		BufferedImage originalLayer;
		originalLayer = ImageUtilities.getSubimage( bi, area );
		originalLayerFile = MiscAWT.cache( -1L, originalLayer );
		// The saved copy has already been written to file, so the in-memory subimage can be handed
		// back at once.
		ImageUtilities.checkinImage( originalLayer ); // try to avoid holding on to it for too long, in case of really big images
	}

	/**
	 * This restores the original image
	 */
	@Override
	protected void undoWork( ActionContext context, TaskDescription taskDescription ) throws Exception {
		DocumentNode[] changed = getChangedObjects( context );
		if ( changed.length == 0 ) {
			System.out.println( "Could not find changed image in ReplaceImageAction.undoWork" );
			// Just return without error.
			return;
		}
		VisualImage visualImage = (VisualImage) changed[0];

		boolean wasCached = visualImage.isCached();
		// The Arrow tool trims the layer to its content with no undo step, so a trimmed layer is
		// grown back to the frame the change was applied in before its pixels are restored.
		if ( frame != null && !frame.equals( visualImage.getBounds( false, false ) ) ) {
			visualImage.merge( new Rectangle2D[] { frame } );
		}
		BufferedImage bi = visualImage.getBufferedImage();
		try {
			long t = System.currentTimeMillis();
			// If the block area is one rectangle covering the whole image, the saved layer replaces
			// the raster outright.
			if ( area.width == bi.getWidth() && area.height == bi.getHeight() && Iterables.size( blockArea ) == 1 ) { // total restore

				bi = MiscAWT.uncache( bi, originalLayerFile );
			} else { // partial restore

				BufferedImage original = MiscAWT.uncache( null, originalLayerFile );

				Graphics2D g = (Graphics2D) bi.getGraphics();
				// Anchoring the texture at area lines the saved pixels up with their original
				// positions, and Src overwrites instead of blending.
				TexturePaint paint = new TexturePaint( original, area );
				g.setPaint( paint );
				g.setComposite( AlphaComposite.Src );
				// Only the block area is restored, leaving pixels outside it to any other paint
				// that held a disjoint lock.
				g.fill( blockArea.asArea() );
				g.dispose();
			}
			t = System.currentTimeMillis() - t;
		} finally {
			visualImage.setBufferedImage( bi );
			visualImage.setDirty( true );
			if ( wasCached ) {
				visualImage.cache();
			}
		}
	}
}
