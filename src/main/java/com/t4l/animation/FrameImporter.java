package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Abstract class for classes which can be imported into Animation.
 */
public abstract class FrameImporter {
	
	/**
	 * Values from this importer must be positive: the frame count estimate, the time scale and
	 * each frame length.
	 */
	final public File file;
	
	/**
	 * Creates new FrameImporter-instance for the given file. It is assumed that
	 * the file is readable, can exist.
	 * 
	 * @param file Actual file to open
	 */
	public FrameImporter(final File file) {
		this.file = file;
	}
		
	/**
	 * Returns the source file for this importer.
	 * 
	 * @return File
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * Dispose/close the importer.
	 */
	public void dispose() {}
	
	/**
	 * Get estimated frame count. For formats which are indexed this might be the
	 * actual frame count. It must be pointed out that all returned values must be
	 * greater than zero. The implementation shouldn't be using massive amounts
	 * of memory or cpu-time to return this value.
	 * 
	 * @return Estimated frame count
	 */
	public abstract int getEstimatedFrameCount();
	
	/**
	 * Get the image/frame for the given index.
	 * 
	 * @param i Index of frame
	 * @return Actual frame as BufferedImage
	 * @throws Exception
	 */
	public abstract BufferedImage getFrame(int i) throws Exception;
	
	/**
	 * Get the image/frame for the given index.
	 * 
	 * @param i Index of frame
	 * @param bi BufferedImage to draw current frame on
	 * @return <b>true</b> in case of success, otherwise <b>false</b>
	 * @throws Exception
	 */
	public abstract boolean getFrame(int i, BufferedImage bi) throws Exception;
	
	/**
	 * Get the time-scale for frame lengths. A timescale of 1000 for example
	 * means "one second equals a thousand units of timescale". The return value
	 * of this method must be greater than zero.
	 * 
	 * @return Timescale
	 */
	public abstract int getTimeScale();
	
	/**
	 * Get length for the given frame based on the time scale. For a time scale
	 * of 1000, for example, the returned length is the frame length in
	 * milliseconds. The return value of this method must be greater than zero.
	 * 
	 * @param which Index of frame
	 * @return Frame length in units of the time scale
	 */
	public abstract int getFrameLength(int which);
	
	/**
	 * Get dimensions for this animation.
	 * 
	 * @return Dimensions for frames
	 */
	public abstract Dimension getDimensions();
	
	/**
	 * Get a array with containing AudioTrack's which have been found for this
	 * animation.
	 * 
	 * @return Audio-tracks
	 */
	public abstract AudioTrack[] getAudioTracks();
	
	/**
	 * Check if the importer supports transparency. In case transparency is
	 * supported, may the returned BufferedImage have transparent pixels.
	 * 
	 * @return <b>true</b> in case if transparency is supported, otherwise <b>
	 * false</b>
	 */
	public boolean supportsTransparency() {
		return false;
	}
	
}
