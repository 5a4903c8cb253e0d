/*
 * Exports an animation as an animated GIF written to a temp file. exportAsTempFile chooses a
 * palette from preferences under a settings prefix: an adaptive one built from sampled painted
 * frames, an even gray ramp, or a fixed 256-entry palette. It then paints each frame into one
 * shared ARGB image, adds it to the encoder, sets the loop count and frame delays, and encodes.
 * Other methods describe the default settings, open the settings dialog, and bound the animation
 * size that canExport accepts.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JFrame;

public class GifAnimationExporter extends AnimationExporter
{
	/** 0.12 GB free memory */
	public final static int MAX_UNCOMPRESSED_MEMORY = 0x7270E00;

	public GifAnimationExporter (ApplicationFrame appFrame, Hashtable<String, Object> properties)
	{
		super(appFrame, properties);
	}

	@Override
	public boolean editMovieType(String settings, JFrame host, Animation animation, PreferenceManager prefs)
	{
		GifAnimationPanel gap = new GifAnimationPanel(prefs);
		int i = gap.showDialog(host, Strings.Get("SettingsDialogName"), true, false);
		// the dialog returns 1 when it was confirmed
		return i == 1;
	}

	public static boolean canExport(Animation animation, final int width, final int height)
	{
		// The product is computed in double, so large frame counts and sizes cannot overflow int;
		// it is compared with MAX_UNCOMPRESSED_MEMORY.
		if ((double)animation.getFrameCount() * width * height
			> (double)MAX_UNCOMPRESSED_MEMORY)
		{
			return false;
		}
		return true;
	}

	@Override
	protected IOLocation getDestination ()
	{
		// The destination is whatever IOLocation the caller stored under "destination" in the
		// properties table.
		return (IOLocation)properties.get("destination");
	}

	@Override
	protected File exportAsTempFile (Animation animation, TaskDescription taskDescription, final String suffix, MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp)
	throws MovieExportException
	{
		OutputStream fos = null;
		try
		{
			File file = FileManager.createTempFile(-1, null, "export", "gif", true);
			fos = new FileOutputStream(file);
			// One ARGB image and one Graphics2D are reused for every frame in both passes.
			BufferedImage fullImage = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = fullImage.createGraphics();

			IndexColorModel colorModel;
			float progressMultiplier = 1;
			int offset = 0;
			if (prefs.getBoolean(settings+".gifAnimationExport.optimized", true))
			{
				ColorReducer reducer = null;
{
					int increment = 1;
					reducer = new ColorReducer();
					// Only every increment-th frame is sampled for colours; with 3, frames 0, 3, 6
					// and so on are painted.
					increment = prefs.getInt(settings+".gifAnimationExport.colorFromFrames", 1);
					progressMultiplier = 0.50f;
					offset = 0;
					for (int frame = 0; frame < animation.getFrameCount(); frame += increment)
					{
						animation.paint(g, frame);
						reducer.addImage(fullImage);
						if (taskDescription != null)
						{
							taskDescription.checkCancellation();
							// With 10 frames and multiplier 0.5, sampling frame 4 reports 0 +
							// 0.5*5*100/10 + 0.5 = 25.5, truncated to 25.
							taskDescription.setProgress((int)(offset + progressMultiplier * (frame + 1) * 100.0f / animation.getFrameCount() + 0.5f));
							taskDescription.setNote(Strings.Get("CollectingColors"));
						}
					}
}
				// The collected colours are reduced to the preferred count, 256 by default.
				reducer.reduceTo(prefs.getInt(settings+".gifAnimationExport.colors", 256));
				colorModel = reducer.getIndexColorModel(true);
				// The writing pass then reports progress from 50 to 100; unoptimised exports keep
				// offset 0 and multiplier 1, giving 0 to 100.
				offset = 50;
			}
			else if (prefs.getBoolean(settings+".gifAnimationExport.grays", false))
			{
				byte[] grayValues = new byte[prefs.getInt(settings+".gifAnimationExport.colors", 256)];
				for (int i = 0; i < grayValues.length; i++)
				{
					// This spreads values evenly from 0 to 255; with 4 colours the entries are 0,
					// 85, 170 and 255.
					grayValues[i] = (byte) (i * 255 / (grayValues.length - 1));
				}
				colorModel = new IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
			}
			else
			{
				int[] array = new int[256];
				int i = 0;
				// For example, entry 43 gives red 43/36=1, green (43/6)%6=1 and blue 43%6=1, so 51
				// in each channel.
				for (i = 0; i < 216; i++)
				{
					// The first 216 entries form a 6x6x6 color cube in steps of 51. The last 40
					// entries are grays from 0 up to 249.
					array[i] = ((i / 36) * 51 << 16) | (((i / 6) % 6) * 51 << 8) | ((i % 6) * 51);
				}
				for (i = 216; i < 256; i++)
				{
					array[i] = ((i - 216)*256/40) * 0x010101;
				}
				colorModel = new IndexColorModel(8, 256, array, 0, false, -1, DataBuffer.TYPE_BYTE);
			}
			// The encoder is built with the chosen palette and sized for the frame count.
			Gif gifenc = new Gif(colorModel, animation.getFrameCount());
			gifenc.setLogicalDisplay(new Dimension(animation.getWidth(), animation.getHeight()), -1);
			// Error diffusion is off unless the diffusion preference is set.
			boolean dither = prefs.getBoolean(settings+".gifAnimationExport.diffusion", false);
			for (int frame = 0; frame < animation.getFrameCount(); frame++)
			{
				// The transform, contents and hints are reset before each frame so nothing left
				// over from the previous paint carries into it.
				g.setTransform(new AffineTransform());
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, animation.getWidth(), animation.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				g.setRenderingHints(ImageUtilities.qualityHints);
				animation.paint(g, frame);
				gifenc.addFrame(fullImage, dither);
				if (taskDescription != null)
				{
					taskDescription.checkCancellation();
					taskDescription.setProgress((int)(offset + progressMultiplier * (frame + 1) * 100.0f / animation.getFrameCount() + 0.5f));
					taskDescription.setNote(Strings.Get("WritingImages"));
				}
			}
			int k = prefs.getInt(settings+".gifAnimationExport.loop", 65535);
			// 0xFFFF means loop forever, which GIF encodes as 0
			if (k == 0xFFFF) k = 0;
			gifenc.setLoopCount(k);
			for (int i = 0; i < animation.getFrameCount(); i++)
			{
				// Delays are asked for at a scale of 100, which matches GIF's
				// hundredths-of-a-second frame delay.
				gifenc.getFrameAt(i).setDelay(animation.getFrameLength(i, 100));
			}
			gifenc.encode(fos);
			return file;
		}
		catch (Exception e)
		{
			// Any failure, including one raised while encoding, is rethrown as a
			// MovieExportException with the original as its cause.
			MovieExportException exportException = new MovieExportException();
			exportException.initCause(e);
			throw exportException;
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs)
	{
		// The description always reads the "default" settings, not the fileType argument.
		String settingsName = "default";
		String s = "";
		int i = prefs.getInt(settingsName + ".gifAnimationExport.colors", 256);
		// Grays are checked before the basic palette, so when both are set the gray description
		// wins.
		if (prefs.getBoolean(settingsName + ".gifAnimationExport.grays", false))
			s = Strings.Get("Grays", i) + Strings.Get("ListSeparator");
		else if (prefs.getBoolean(settingsName + ".gifAnimationExport.basic", false))
			s = Strings.Get("BasicPalete") + Strings.Get("ListSeparator");
		else
			s = Strings.Get("Colors", i) + Strings.Get("ListSeparator");
		i = prefs.getInt(settingsName + ".gifAnimationExport.loop", 0xFFFF);
		// The description uses the same 0xFFFF-means-forever value that export stores as 0; a
		// count of 1 reads as looping once.
		if (i == 0xFFFF)
		{
			s += Strings.Get("LoopForever");
		}
		else if (i == 1)
		{
			s += Strings.Get("LoopOnce");
		}
		else
		{
			s += Strings.Get("LoopXTimes", i);
		}
		return new Object[] {
				s,
				Strings.Get("UnsupportedAudio"),
				null
		};
	}

	@Override
	public boolean isMovieTypeEditable(String settings)
	{
		return true;
	}

	@Override
	public String getType()
	{
		return "Animated GIF";
	}

	@Override
	public String[] getExportFormats()
	{
		return new String[] { "gif" };
	}

	@Override
	public void install(InspectorLayout layout)
	{
	}

	@Override
	public void updateControls()
	{
	}
}
