package de.rennotro.dsj;

/**
 * Holds a media sample together with its timing information and flags.
 * <br><br>Sample flags per bit position are<br>
 * <ul>
 * <li>SampleBuffer.SF_KEYFRAME = 1;</li> 
 * <li>SampleBuffer.SF_DISCONTINUITY = 2;</li>
 * <li>SampleBuffer.SF_PREROLL = 4;</li>
 * <li>SampleBuffer.SF_FRAMEREORDERED = 8;</li> 
 * <li>SampleBuffer.SF_NOSTAMP = 16;</li>
 * <li>SampleBuffer.SF_CODECSPECIFIC = 32;</li> 
 * <li>SampleBuffer.SF_FLUSH = 64;</li>
 * <li>SampleBuffer.SF_EOS = 128;</li> 
 * </ul>
 */
public class SampleBuffer {

    /** Sample is a key frame. */
	public static final int SF_KEYFRAME		= 1;
    /** Discontinuity in the stream. */
	public static final int SF_DISCONTINUITY	= 2;	
    /** Sample is for preroll. */
	public static final int SF_PREROLL			= 4;		
    /** Frames are reordered. */
	public static final int SF_FRAMEREORDERED	= 8;  				
    /** Sample has no time stamp. */
	public static final int SF_NOSTAMP			= 16;
    /** The sample contains codec specific data. */
    public static final int SF_CODECSPECIFIC	= 32;
    /** Flush. */
    public static final int SF_FLUSH            = 64;
    /** End of stream. */
    public static final int SF_EOS              = 128;

	/**
	 * These fields are package-private and filled in outside this class.
	 */
	byte[] 				sample;
	int 				srcTime, delta;
	DSMediaType			mediaType;
	/**
	 * sampleLength starts at -1, meaning not set. getSampleLength then falls back to the length of
	 * the sample array.
	 */
	int					userData,
						sequenceNumber,
						sampleLength  		= -1,
						sampleFlags;


	// -----------------------------------------------------------------------

	SampleBuffer(){}
	
	/** 
	 * Returns the sample data.
	 * @return Sample
	 */
	public byte[] getSample() {return sample;}
		
	/**
	 * Get sample time.
	 * @return time From source in ms 
	 */
	public int getSampleTime() { return srcTime;} 
	
	/**
	 * The duration of the sample.
	 * @return delta in ms
	 */
	public int getDeltaTime() { return delta;}
	
	/**
	 * Sets the duration of the sample.
	 */
	public void setDeltaTime( int d) { delta = d;}
	
	/**
	 * The sample flags, a combination of:
	 * <ul>
	 * <li>SF_KEYFRAME</li> <li>SF_DISCONTINUITY</li> <li>SF_PREROLL</li> 
	 * <li>SF_FRAMEREORDERED</li> <li>SF_NOSTAMP</li> <li>SF_CODECSPECIFIC</li> 
	 * <li>SF_FLUSH</li><li>SF_EOS</li>
	 * </ul>
	 */
	public int getSampleFlags() { return sampleFlags;}

    /**
     * Returns the sequence number for this buffer.
     * @return int
     */
    public int getSequenceNumber()  { return sequenceNumber; }

	/**
	 * Returns the length of the sample data.
	 * @return int
	 */
	public int getSampleLength() { return sampleLength > 0 ? sampleLength : sample.length; }

	/**
	 * A length of 0 or less falls back to the full array length. The sample array must not be null
	 * at that point.
	 */
	public void setSampleLength(int sl) { sampleLength = sl; }
	
	/**
	 * Returns the custom user data.
	 * @return int
	 */
	public int getUserData() { return userData; }
	
	/**
	 * Returns the media type.
	 * @return DSMediaType
	 */
	public DSMediaType getMediaType() { return mediaType; }

	
}
