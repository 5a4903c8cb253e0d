/*
 * Wraps an image file as a slide whose pixels are loaded by uncache and released by cache. uncache
 * decodes files ImageUtilities accepts directly, and all other files through a
 * VisualPackageImageToolkit, which can also supply an audio entry from the parsed document. The
 * size is copied into bounds, so getWidth and getHeight keep answering after the image is
 * released; they read 0 before the first load. paint loads the image if needed and releases it
 * again afterwards when it was cached beforehand.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CacheableCommons;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.UnsupportedFileException;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class ImageFileSlide implements Slide
{
	public String getName()
	{
		return Strings.GetLocalizedFilename( this.file );
	}

	File file;
	Dimension bounds;
	BufferedImage image;

	public ImageFileSlide( final File file )
	{
		// Files that neither loader accepts are rejected here, so uncache can rely on one of its
		// two branches applying.
		if( !ImageUtilities.accepts( file ) && !VisualPackageImageToolkit.accepts( file ) )
			throw new UnsupportedFileException();
		this.file = file;
		bounds = new Dimension();
	}

	/**
	 * Flushes the image, checks it back in to ImageUtilities and clears the field, which makes
	 * getCacheState report CACHED; does nothing if no image is loaded.
	 */
	public void cache()
	{
		if( this.image == null )
			return;
		this.image.flush();
		ImageUtilities.checkinImage( this.image );
		this.image = null;
	}

	public long getSlideHashCode()
	{
		// Adds the modification time to the path's hash, so the value changes when the file is
		// rewritten.
		return this.file.lastModified() + this.file.getAbsolutePath().hashCode();
	}

	public com.t4l.awt.Cacheable.CacheState getCacheState()
	{
		return this.image == null ? CacheState.CACHED : CacheState.UNCACHED;
	}

	public void uncache()
	{
		if( this.image != null )
			return;
		try
		{
			if( ImageUtilities.accepts( this.file ) )
			{
				this.image = ImageUtilities.createBufferedImage( this.file );
			}
			else
			{
				final VisualPackageImageToolkit toolkit = new VisualPackageImageToolkit();
				this.image = ImageUtilities.createBufferedImage( toolkit.createImage( this.file, null ) );
				// Only this branch sets audioEntry; a document root that is not a VisualComponent
				// leaves any earlier entry unchanged.
				final Object root = toolkit.getLastDocumentRoot();
				if( root instanceof VisualComponent )
				{
					final Object audio = ( (VisualComponent)root ).getValue( AudioUtilities.KEY_AUDIO );
					this.audioEntry = (AudioEntry)audio;
				}
			}
			// Keeping the size here lets the dimension getters answer after cache() has dropped
			// the image.
			this.bounds = new Dimension( this.image.getWidth(), this.image.getHeight() );
		}
		catch( final IOException e )
		{
			// uncache declares no checked exceptions, so a read failure is rethrown as a
			// NullPointerException with the IOException as its cause.
			final NullPointerException npe = new NullPointerException();
			npe.initCause( e );
			throw npe;
		}
		if( this.image == null )
			throw new NullPointerException();
	}

	public int getHeight()
	{
		if( this.image != null )
			return this.image.getHeight();
		return this.bounds.height;
	}

	public int getWidth()
	{
		if( this.image != null )
			return this.image.getWidth();
		return this.bounds.width;
	}

	public void paint( final Graphics g, final boolean topleft )
	{
		// When this reports true before loading, the image is released again after drawing and a
		// warning is printed.
		final boolean wasCached = CacheableCommons.canUncache( this );
		this.uncache();
		g.drawImage( this.image, 0, 0, null );
		if( wasCached )
		{
			ErrorManager.printOnce( "An ImageFileSlide was asked to paint without first uncaching.  This is not recommended." );
			this.cache();
		}
	}

	AudioEntry audioEntry;

	@Override
	public AudioEntry getAudioEntry()
	{
		return this.audioEntry;
	}

	@Override
	public String getAlphabeticalID()
	{
		return this.file.getName();
	}

}
