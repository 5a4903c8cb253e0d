package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An action for replacing the image data for a VisualImage.
 * <p>
 * We don't cache the complete old image and the complete new image to disk,
 * but just the pixels within the area of contrast between the old and new images.
 */
public class ReplaceImageAction extends AsynchronousAction
{
	private final static String ORIGINAL_AREA_FILE = "ReplaceImage.OriginalArea";
	private final static String NEW_LAYER_FILE = "ReplaceImage.NewLayer";
	private final static String CONTRAST_FILE = "ReplaceImage.Contrast";

	private static final long serialVersionUID = 1L;
	Rectangle area;
	/**
	 * These files are transient. After deserialization they come back only through
	 * attachPublishedResources.
	 */
	transient File originalArea;
	transient File newLayerFile;
	transient File contrastFile;

	final boolean usingContrast;

	/*
	 * Construct a replace image action.  Only replace the pixels that are
	 * different.
	 */
	public ReplaceImageAction(InitiatingActionContext context, VisualImage visualImage, BufferedImage newImage)
			throws LockedException, NoChangeException
	{
		this(context, visualImage, newImage, null, null);
	}

	/*
	 * Construct a replace image action.  Only replace the pixels within the
	 * given area.
	 */
	public ReplaceImageAction(InitiatingActionContext context, VisualImage visualImage, BufferedImage newImage,
			Rectangle effectedArea) throws LockedException, NoChangeException
	{
		this(context, visualImage, newImage, effectedArea, null);
	}

	/*
	 * Construct a replace image action.  Only replace the pixels within the
	 * given area, or the pixels that are different if no area is given.
	 */
	public ReplaceImageAction(InitiatingActionContext context, VisualImage visualImage, BufferedImage newImage,
			Rectangle effectedArea, Rectangle newImageArea) throws LockedException, NoChangeException
	{
		super(context, new DocumentNode[] { visualImage });

		boolean wasCached = visualImage.isCached();
		try
		{
			long t;
			t = System.currentTimeMillis();
			BufferedImage sourceImage = visualImage.getBufferedImage();
			if (effectedArea != null)
			{
				area = new Rectangle(effectedArea);
			}
			else
			{
				// Without an explicit area, only the bounds where the two images differ are
				// stored. A null result means the images are identical, and the constructor throws
				// NoChangeException.
				area = CropJob.getContrastBounds(newImage, sourceImage);
			}

			t = System.currentTimeMillis() - t;
			if (area == null)
			{
				throw new NoChangeException();
			}

			try
			{
				Rectangle newArea = newImageArea;
				if (newArea == null)
				{
					// When the images are the same size, the new pixels come from the same
					// rectangle. Otherwise the whole new image is used as the source area.
					if ((sourceImage.getWidth() == newImage.getWidth())
							&& (sourceImage.getHeight() == newImage.getHeight()))
					{
						newArea = new Rectangle(area);
					}
					else
					{
						newArea = new Rectangle(0, 0, newImage.getWidth(), newImage.getHeight());
					}
				}

				t = System.currentTimeMillis();

				/**
				 * Use a contrast image instead of caching the new layer when the
				 * collaboration group is local and the preference favours size.
				 */
				usingContrast = (context.getDocumentEditor().getCollaborationGroup().isLocal() && PreferenceManager.roaming
						.getString("Image.Performance", "size").equals("size"));
				if (usingContrast)
				{
					contrastFile = ContrastImage.write(sourceImage, newImage, area, newArea, false);
				}
				else
				{
					newLayerFile = MiscAWT.cache(-1L, newImage, newArea);
				}
				t = System.currentTimeMillis() - t;
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				TechnicalException e2 = new TechnicalException(e);
				throw e2;
			}
		}
		finally
		{
			// Reading the buffered image may uncache the member. It is cached again only if it was
			// cached before.
			if (wasCached)
			{
				visualImage.cache();
			}
		}
	}

	/**
	 * @return True, if we are using a contrast image.
	 */
	public boolean isUsingContrast()
	{
		return usingContrast;
	}

	/**
	 * Get the published resources
	 *
	 * @param context The context in which the action is happening.
	 * @return The map of resource generators.
	 */
	public Map<String, CollaborationResourceGenerator> getPublishedResources(ActionContext context)
	{
		Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
		if (usingContrast)
		{
			resources.put(CONTRAST_FILE, new FileCollaborationResource(contrastFile, false, true));
		}
		else
		{
			resources.put(NEW_LAYER_FILE, new FileCollaborationResource(newLayerFile, false, true));
			// The original-area file exists only after doWork has run once, so it is published
			// only when it is present.
			if (originalArea != null)
			{
				resources.put(ORIGINAL_AREA_FILE, new FileCollaborationResource(originalArea, false, true));
			}
		}
		return resources;
	}

	/**
	 * Get the list of resources required by the action.
	 *
	 * @return The list of resources that are required by this action.
	 */
	public List<String> getRequiredResources()
	{
		if (usingContrast)
		{
			return Arrays.asList(new String[] { CONTRAST_FILE });
		}
		if (originalArea == null)
		{
			return Arrays.asList(new String[] { NEW_LAYER_FILE });
		}
		return Arrays.asList(new String[] { NEW_LAYER_FILE, ORIGINAL_AREA_FILE });
	}

	/**
	 * Attach the published resources.
	 */
	public void attachPublishedResources(Map<String, Serializable> resources) throws Exception
	{
		if (usingContrast)
		{
			contrastFile = ((SerializableFile) resources.get(CONTRAST_FILE)).getFile();
		}
		else
		{
			newLayerFile = ((SerializableFile) resources.get(NEW_LAYER_FILE)).getFile();
			SerializableFile originalFileResource = (SerializableFile) resources.get(ORIGINAL_AREA_FILE);
			if (originalFileResource != null)
			{
				originalArea = originalFileResource.getFile();
			}
		}
	}

	/**
	 * Repaint the area affected by this action.
	 *
	 * @param context The action context.
	 * @param dirtyBounds The dirty bounds.
	 */
	protected final void doRepaint(ActionContext context, Rectangle dirtyBounds)
	{
		if (area != null)
		{
			Frame f = context.getDocumentEditor().getRootFrame();
			if (f instanceof ApplicationFrame)
			{
				ApplicationFrame af = (ApplicationFrame) f;
				VisualCanvasPanel vcp = af.getVisualCanvasPanel();
				if (vcp != null)
				{
					Rectangle transformedBounds = vcp.transformToScreen(area).getBounds();
					super.doRepaint(context, MiscAWT.round(transformedBounds, true));
					return;
				}
			}
		}
		super.doRepaint(context, dirtyBounds);
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		return false;
	}

	/**
	 * Do the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0)
		{
			System.out.println("Could not find changed image in ReplaceImageAction.doWork");
			return;
		}

		VisualImage visualImage = (VisualImage) changed[0];
		boolean wasCached = visualImage.isCached();
		BufferedImage bi = visualImage.getBufferedImage();
		try
		{
			long t;
			t = System.currentTimeMillis();
			if (usingContrast)
			{
				ContrastImage.add(bi, contrastFile, area);
			}
			else
			{
				// The original pixels in the area are captured on the first run only. Later redos
				// reuse them, which keeps undo restoring the state before the first change.
				if (originalArea == null)
				{
					originalArea = MiscAWT.cache(-1L, bi, area);
				}
				BufferedImage newData = MiscAWT.uncache(null, newLayerFile);
				replace(bi, newData, area);
			}
			t = System.currentTimeMillis() - t;
		}
		finally
		{
			// The image is written back and marked dirty even if the work throws, so the member
			// never keeps a stale reference.
			visualImage.setBufferedImage(bi);
			visualImage.setDirty(true);
			if (wasCached)
			{
				visualImage.cache();
			}
		}
	}

	/**
	 * Copies newData, whose origin matches r's top-left corner, into bi row by row. Then newData
	 * is checked in, so callers must not use it after this call.
	 */
	public static void replace(BufferedImage bi, BufferedImage newData, Rectangle r)
	{
		// The row buffer is borrowed from a shared pool and returned after the loop.
		int[] row = Closet.getIntArray(r.width);
		for (int y = r.y; y < r.y + r.height; y++)
		{
			newData.getRaster().getDataElements(0, y - r.y, r.width, 1, row);
			bi.getRaster().setDataElements(r.x, y, r.width, 1, row);
		}
		Closet.putIntArray(row);
		ImageUtilities.checkinImage(newData);
	}

	/**
	 * Undo the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		DocumentNode[] changed = getChangedObjects(context);
		if (changed.length == 0)
		{
			System.out.println("Could not find changed image in ReplaceImageAction.undoWork");
			return;
		}

		VisualImage visualImage = (VisualImage) changed[0];
		boolean wasCached = visualImage.isCached();
		BufferedImage bi = visualImage.getBufferedImage();
		try
		{
			long t;
			t = System.currentTimeMillis();
			if (usingContrast)
			{
				ContrastImage.subtract(bi, contrastFile, area);
			}
			else
			{
				// When the stored area covers the whole image, the original is decoded straight
				// into bi. Otherwise only the area is pasted back.
				if ((area.width == bi.getWidth()) && (area.height == bi.getHeight()))
				{
					bi = MiscAWT.uncache(bi, originalArea);
				}
				else
				{
					BufferedImage original = MiscAWT.uncache(null, originalArea);
					replace(bi, original, area);
				}
			}
			t = System.currentTimeMillis() - t;
		}
		finally
		{
			visualImage.setBufferedImage(bi);
			visualImage.setDirty(true);
			if (wasCached)
			{
				visualImage.cache();
			}
		}
	}
}
