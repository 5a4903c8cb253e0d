/*
 * Builds a file label whose preview is drawn by a VisualMember made from the label's file, or from
 * its URL when there is no file. When no member is produced or anything throws, the superclass
 * preview is used instead. makePreview fits the member into the maximum preview box, and both size
 * getters scale that box by scalePreviewAmount. setScalePreviewAmount only stores the factor, so
 * it takes effect on the next makePreview call.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

public class Tech4LearningFileLabel extends FileLabel
{
	/**
	 * Multiplier for the superclass maximum preview size: 1.0 leaves it unchanged and 0.5 halves
	 * both sides.
	 */
	double scalePreviewAmount = 1.0;
	
	public Tech4LearningFileLabel()
	{
	}

	public Tech4LearningFileLabel(File file) throws RestrictedException
	{
		super(file);
	}

	public Tech4LearningFileLabel(File file, Strings strings) throws RestrictedException
	{
		super(file, strings);
	}

	public Tech4LearningFileLabel(File file, Strings strings, boolean showText) throws RestrictedException
	{
		super(file, strings, showText);
	}

	public Tech4LearningFileLabel(File file, Strings strings, boolean showText, int iconSize) throws RestrictedException
	{
		super(file, strings, showText, iconSize);
	}

	public Tech4LearningFileLabel(File file, Strings strings, boolean showText, int iconSize, boolean drawBorders) throws RestrictedException
	{
		super(file, strings, showText, iconSize, drawBorders);
	}

	public Tech4LearningFileLabel(URL url) throws RestrictedException
	{
		super(url);
	}

	public Tech4LearningFileLabel(URL url, Strings strings) throws RestrictedException
	{
		super(url, strings);
	}

	public Tech4LearningFileLabel(URL url, Strings strings, boolean showText) throws RestrictedException
	{
		super(url, strings, showText);
	}

	public Tech4LearningFileLabel(URL url, Strings strings, boolean showText, int iconSize) throws RestrictedException
	{
		super(url, strings, showText, iconSize);
	}

	public Tech4LearningFileLabel(URL url, Strings strings, boolean showText, int iconSize, boolean drawBorders) throws RestrictedException
	{
		super(url, strings, showText, iconSize, drawBorders);
	}

	public Tech4LearningFileLabel(ExtendedURL url, Strings strings, boolean showText, int iconSize, boolean drawBorders) throws RestrictedException
	{
		super(url, strings, showText, iconSize, drawBorders);
	}

	public Tech4LearningFileLabel(ExtendedURL url) throws RestrictedException
	{
		super(url);
	}

	public BufferedImage makePreview()
	{
		VisualMember member = null;
		try
		{
			Object source = null;
			if(file != null)
				source = file;
			else if(url != null)
				source = url.getURL();
			// Only the first member is used; an empty array makes members[0] throw, and the catch
			// turns that into the superclass preview.
			VisualMember[] members = VisualMember.createVisualMember(source, null);
			member = members[0];
			if(member == null)
				return super.makePreview();

			// Returns the previous preview to the ImageUtilities pool before a new one is checked
			// out, skipping the shared placeholder and folder images.
			if(preview != null && preview!=blankIcon && preview!=blankIconImage && preview!=clearIcon && preview!=bustedIcon && preview!=folderImageMac && preview!=folderImageWin && preview!=folderImage)
				ImageUtilities.checkinImage(preview);
			// Two extra pixels per side give a one-pixel margin all round, which matches the
			// translate by (1, 1) below.
			int w = member.getWidth()+2;
			int h = member.getHeight()+2;
			double wratio = getMaximumPreviewWidth()* 1.0/ ((double)w * 1.0);
			double hratio = getMaximumPreviewHeight()* 1.0 / ((double)h * 1.0);
			// The smaller ratio keeps the aspect ratio inside both limits: a 98x48 member becomes
			// 100x50 with margin, and in a 200x200 box wratio is 2 and hratio is 4, so the ratio
			// is 2 and the preview is 200x100.
			double ratio = Math.min(wratio, hratio);
			w = (int)(w * ratio);
			h = (int)(h * ratio);

			// Truncating a very thin scaled side can give 0, so it is raised to 1 because an image
			// needs positive dimensions.
			if(w == 0)
				w = 1;
			if(h == 0)
				h = 1;

			// The offset is the one-pixel margin in member units; it is applied after the scale
			// transform, so it is scaled along with the member when drawing.
			int ox = 1;
			int oy = 1;
			preview = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g2 = preview.createGraphics();
			g2.setRenderingHints(ImageUtilities.qualityHints);
			g2.setTransform(AffineTransform.getScaleInstance(ratio, ratio));
			g2.translate(ox, oy);
			member.paint(g2, true);
			g2.dispose();
			// The preview is cached only while the label is updated and its task isn't cancelled,
			// and never when a side was clamped to 1 pixel.
			if(isUpdated() && !taskDescription.isCancelled() && w>1 && h>1)
				putCachedPreviewImage(this, preview);
			return preview;
		}
		catch(Exception e)
		{
			// Any failure, including a null source, falls back to the superclass preview.
			return super.makePreview();
		}
	}
	public void setScalePreviewAmount(double scalePreviewAmount)
	{
		this.scalePreviewAmount = scalePreviewAmount;
	}
	
	protected int getMaximumPreviewHeight()
	{
		// For example, a base height of 128 with an amount of 0.5 gives 64, and the cast drops any
		// fraction.
		return (int)(super.getMaximumPreviewHeight() * scalePreviewAmount);
	}

	protected int getMaximumPreviewWidth()
	{
		return (int)(super.getMaximumPreviewWidth() * scalePreviewAmount);
	}

}
