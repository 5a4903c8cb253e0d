package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;

/**
 * Base configuration of a sink: encoders, multiplexer, writer and flags.
 */
public class Sink	{
	/** 
	 * Flag: local preview 
	 * @see #setFlags(int)
	 */	
	public final static int DISPLAY_LOCAL = 0x01;
	/** 
	 * Flag: show codec config dialogs that have been set with {@link #setVideoEncoder(DSFilterInfo)} or {@link #setAudioEncoder(DSFilterInfo)}
	 * 
	 * @see #setFlags(int)	 */	
	public final static int SHOW_DIALOGS = 0x02;
	/** 
	 * Flag: show 'File Save dialog'
	 * @see #setFlags(int)
	 */	
	public final static int SHOW_DLG_SAVE = 0x04;	
	/** 
	 * Flag: 'no-transcoding' mode.
	 */
	public final static int NO_TRANSCODE = 0x08;
	/** Flag: dual output. */
	public final static int DUAL_OUTPUT = 0x10;
	
	/**
	 * This holds the output path
	 */
	String path;
	/** 
	 * Holds the media/major type. 
	 */
	public int majorType;
	/** Holds the mediasubtype. */
	public int subType;
	/** Holds the flags for this sink */
	public int flags;
	/** Holds the intermediate connection points */
	int[] connectionPoints = {-1,-1,-1,-1};
	/** Connection state. */
	public boolean connected;
	/**
	 * Holds the encoders if any.
	 * NOTE: <code>DSFilterInfo.doNotRender()</code> is set where no encoder has been specified.
	 */
	DSFilterInfo audioEncoder				= DSFilterInfo.doNotRender(), 
						videoEncoder	= DSFilterInfo.doNotRender(),
						muxer						= DSFilterInfo.doNotRender(),
						writer					= new DSFilterInfo("File Writer", "{8596E5F0-0DA5-11D0-BD21-00A0C911CE86}");

	/** Class/mode constant for data streams. */
    public final static int WM_NETWORK		= 0;
    /** Class/mode constant for data streams. */
    public final static int DS_NETWORK	= 1;
    /** Class/mode constant for data streams. */
    public final static int FILE				= 2;
    /** Class/mode constant for data streams. */
    public final static int PLAY_OUT     	= 3; 
    /** Class/mode constant for data streams. */
    public final static int DUMP     	= 4;
    
    /** Capability constant. */
    public final static int CONTROLABLE	= 1;	
	
	
	/**
	 * This will set the desired <em>audio</em> encoder (ie. a DirectShow compressor). 
	 * @param encoderFilter The requested encoder.
	 */
	public void setAudioEncoder(DSFilterInfo encoderFilter)	{
		// null is replaced by doNotRender(), so the getters never return null.
		this.audioEncoder = (encoderFilter == null) ? DSFilterInfo.doNotRender() : encoderFilter;
	}
	/**
	 * This will set the desired <em>video</em> encoder (ie. a DirectShow compressor). 
	 * @param encoderFilter The requested encoder.
	 */
	public void setVideoEncoder(DSFilterInfo encoderFilter)	{
		this.videoEncoder = (encoderFilter == null) ? DSFilterInfo.doNotRender() : encoderFilter;
	}
	/**
	 * Set the desired multiplexer.
	 * @param multiplexerFilter The requested multiplexer.
	 */
	public void setMultiplexer(DSFilterInfo multiplexerFilter)	{
		this.muxer = (multiplexerFilter == null) ? DSFilterInfo.doNotRender() : multiplexerFilter;
	}
	/**
	 * Enable codec dialogs. Same as using flag {@link #SHOW_DIALOGS}.
	 */
	public void enableCodecDialogs()	{
		this.flags |= SHOW_DIALOGS;
	}
	/**
	 * Enable preview. Same as using flag {@link #DISPLAY_LOCAL}.
	 */
	public void enablePreview()	{
		this.flags |= DISPLAY_LOCAL;
	}
	/**
	 * Sets the configuration flags for this sink.
	 * @param _flags	An or'ed combination of flags..	 
	 */
	public void setFlags(int _flags)	{
		// Replaces every flag, including those set by enableCodecDialogs or enablePreview.
		this.flags = _flags;
	}
	/**
	 * Returns the active flags for this sink.
	 * @return	An or'ed combination of flags.	 
	 */
	public int getFlags()	{
		return flags;
	}
	/** Returns the audio encoder <code>DSFilterInfo</code> if set. */
	public DSFilterInfo getAudioEncoderInfo()		{ return audioEncoder; }
	/** Returns the video encoder <code>DSFilterInfo</code> if set. */
	public DSFilterInfo getVideoEncoderInfo()		{ return videoEncoder; }
	/** Returns the multiplexer <code>DSFilterInfo</code> if set*/
	public DSFilterInfo getMultiplexerInfo()		{ return muxer; }
	/** Returns the <code>File Writer</code> <code>DSFilterInfo</code> */
	public DSFilterInfo getWriterInfo()				{ return writer; }
	/** Returns the output path. */
	public String getOutputPath()	{
		return path;
	}
}
