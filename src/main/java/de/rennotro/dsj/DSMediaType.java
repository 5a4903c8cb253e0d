/*
 * Describes one media format as plain fields: major type, subtype and format type codes with their
 * display labels, video geometry and timing, audio sample values, flags, an extended-field array
 * and a raw format block. A type is built from codes by the public constructor, or filled from raw
 * bytes by parseFormatBlock, which reads fields at fixed offsets and keeps only the bytes after
 * the fixed header as the new format block. Several getters derive values instead of returning
 * fields: getFrameTime substitutes defaults, getDataSize computes a size for low-numbered video
 * subtypes, and getFormatBlock returns zeros when no block is set. toIntArray packs the fields
 * into twelve ints, while toString, getDisplayString and dump render them as text. The frame rate
 * and frame time setters each fill the other only when it is 0 or below, so the order of those
 * calls decides the result.
 */
package de.rennotro.dsj;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Media type description class.
 */
public class DSMediaType {
    /**
     * Major type codes. copy and compare split MT_AUDIO from all other codes, which they treat as
     * video; dump and parseFormatBlock also read MT_STREAM and MT_INTERLEAVED types as video, and
     * toIntArray does so only for MT_STREAM.
     */
    public static final int MT_VIDEO = 0;
    public static final int MT_AUDIO = 1;
    public static final int MT_STREAM = 2;
    public static final int MT_INTERLEAVED = 3;
    public static final int MT_LINE21 = 4;
    public static final int MT_MIDI = 5;

    public static final int MT_ANALOG_VIDEO = 6;
    public static final int MT_ANALOG_AUDIO = 7;
    public static final int MT_TIMECODE = 8;
    public static final int MT_TEXT = 9;

    // GUID subtypes
    public static final int SST_ASF = 20;
    /**
     * Subtype codes are plain ints passed to DSEnvironment.getMediaSubTypeString for their labels;
     * values are not unique across groups, so SST_DV and VST_DVSD are both 16.
     */
    public static final int SST_AVI = 21;
    public static final int SST_MPEG1_SYSTEM = 40;
    public static final int SST_MPEG_PS = 124;
    public static final int SST_MPEG_TS = 125;
    public static final int SST_DV = 16;
    public static final int SST_FLV = 1024;
    public static final int SST_MKV = 1025;
    public static final int SST_MP4 = 1030;

    public static final int SST_WAVE = 100;

    // Inbuilt MS types
    public static final int VST_RGB4 = 0;
    public static final int VST_RGB8 = 1;
    public static final int VST_RGB565 = 2;
    public static final int VST_RGB555 = 3;
    public static final int VST_RGB24 = 4;
    public static final int VST_RGB32 = 5;
    public static final int VST_ARGB32 = 6;

    public static final int VST_AYUV = 7;
    public static final int VST_UYVY = 8;
    public static final int VST_Y411 = 9;
    public static final int VST_Y41P = 10;
    public static final int VST_Y211 = 11;
    public static final int VST_YUY2 = 12;
    public static final int VST_YVYU = 13;
    public static final int VST_YUYV = 14;
    public static final int VST_DVSL = 15;
    public static final int VST_DVSD = 16;
    public static final int VST_DVHD = 17;
    public static final int VST_DV25 = 18;
    public static final int VST_DV50 = 19;
    /**
     * getDataSize computes the size from width, height and bit depth for every video subtype code
     * up to this value (20), so a new code placed in this range changes that result.
     */
    public static final int VST_DVH1 = 20;

    public static final int VST_I420 = 30;
    /**
     * VST_MPEG1 shares 44 with MPEG1Video, and VST_MPEG2 shares 60 with VST_MPEG2_VIDEO, so a
     * switch on subType can list only one name of each pair.
     */
    public static final int VST_MPEG1 = 44;
    public static final int VST_MPEG2 = 60;

    //GUID formats
    public static final int VST_MPEG1System = 40;
    public static final int VST_MPEG1VideoCD = 41;
    public static final int VST_MPEG1Packet = 42;
    public static final int MPEG1Payload = 43;
    public static final int MPEG1Video = 44;
    public static final int MPEG1Audio = 45;
    public static final int MPEG1AudioPayload = 46;
    public static final int VST_MPEG2_VIDEO = 60;
	public static final int VST_FORMAT_MPEG2Video = 0x78;
    public static final int ATSC_SI = 0x79;
    public static final int DVB_SI = 0x7A;
    public static final int VST_MPEG2_PROGRAM = 0x7C;
    public static final int VST_MPEG2_TRANSPORT = 0x7D;
    public static final int VST_MPEG2_SECTIONS = 0x7E;
    public static final int VST_MPEG2_PES = 0x7F;

    public static final int VST_MP4V = 130;

    //Windows media
    public static final int VST_ASF = 0x95;

    //Xiph
	public static final int VST_OGG = 0xfa;
	public static final int VST_THEORA = 0xfb;

	//Video formats
	public static final int VST_3IVX = 0x104;

	//Real
	public static final int VST_RV40 = 0x109;

	//Matroska video
	public static final int VST_XVIDMKV = 0x10a;
	public static final int VST_FLV = 0x10b;
	
	//QuickTime
	public static final int QTV = -2;
	
    // audio formats
    public static final int AST_PCM = 100;
    /**
     * Audio subtype codes also repeat other names' values, such as AST_MPEG1 and AST_MPEG1Payload
     * (103) or AST_ASF and VST_ASF (0x95).
     */
    public static final int AST_MPEG1_AUDIO_PAYLOAD = 80;
    public static final int AST_MP3 = 85;
    public static final int AST_GSM = 0x31;

    public static final int AST_MPEG1Packet = 102;
    public static final int AST_MPEG1Payload = 103;
    public static final int AST_MPEG2_AUDIO = 104;
    public static final int AST_DVD_LPCM_AUDIO = 105;
    public static final int AST_DRM_Audio = 107;
    public static final int AST_IEEE_FLOAT = 108;
    public static final int AST_DOLBY_AC3 = 109;
    public static final int AST_DOLBY_AC3_SPDIF = 110;
    public static final int AST_RAW_SPORT = 111;
    public static final int AST_SPDIF_TAG_241h = 112;

    public static final int AST_MPEG1 = 103;
    public static final int AST_WF_MPEG1 = 46;
    public static final int AST_MPEG2 = 104;
    public static final int AST_AAC = 0xff;
    public static final int AST_MP4A = 256;
    public static final int AST_AMR = 1919770995;
    public static final int AST_ASF = 0x95;
    public static final int AST_REAL = 0x10e;
    
    /**
     * QTA and QTV are both -2, below every other subtype code.
     */
    public static final int QTA = -2;

    /**
     * Format type for VIDEO_INFO
     */
    public static final int VIDEO_INFO = 0;
    /**
     * Format type for VIDEO INFO 2
     */
    public static final int VIDEO_INFO2 = 1;
    /**
     * Format type for MPEG video
     */
    public static final int MPEG_VIDEO_INFO = 2;
    /**
     * Format type for MPEG 2 video
     */
    public static final int MPEG2_VIDEO_INFO = 3;
    /**
     * Format type for WAVEFORMAT
     */
    public static final int WAVEFORMAT = 0;
    /**
     * Format type for MPEG1WAVEFORMAT
     */
    public static final int MPEG1WAVEFORMAT = 2;
    /**
     * No format type
     */
    public final static int NONE = 5;

    public static final int WMFORMAT_MPEG2Video = 150;
    public static final int WMFORMAT_Script = 151;
    public static final int WMFORMAT_VideoInfo = 152;
    public static final int WMFORMAT_WaveFormatEx = 153;
    public static final int WMFORMAT_WebStream = 154;

    public static final int WMMEDIASUBTYPE_ACELPnet = 155;
    public static final int WMMEDIASUBTYPE_Base = 156;
    public static final int WMMEDIASUBTYPE_DRM = 157;
    public static final int WMMEDIASUBTYPE_MP3 = 158;
    public static final int WMMEDIASUBTYPE_MP43 = 159;
    public static final int WMMEDIASUBTYPE_MP4S = 160;
    public static final int WMMEDIASUBTYPE_M4S2 = 161;
    public static final int WMMEDIASUBTYPE_P422 = 162;
    public static final int WMMEDIASUBTYPE_MPEG2_VIDEO = 163;
    public static final int WMMEDIASUBTYPE_MSS1 = 164;
    public static final int WMMEDIASUBTYPE_MSS2 = 165;
    public static final int WMMEDIASUBTYPE_PCM = 166;
    public static final int WMMEDIASUBTYPE_WebStream = 167;
    public static final int WMMEDIASUBTYPE_WMAudio_Lossless = 168;
    public static final int WMMEDIASUBTYPE_WMAudioV2 = 169;
    public static final int WMMEDIASUBTYPE_WMAudioV7 = 170;
    public static final int WMMEDIASUBTYPE_WMAudioV8 = 171;
    public static final int WMMEDIASUBTYPE_WMAudioV9 = 172;
    public static final int WMMEDIASUBTYPE_WMSP1 = 173;
    public static final int WMMEDIASUBTYPE_WMV1 = 174;
    public static final int WMMEDIASUBTYPE_WMV2 = 175;
    public static final int WMMEDIASUBTYPE_WMV3 = 176;
    public static final int WMMEDIASUBTYPE_WMVA = 177;
    public static final int WMMEDIASUBTYPE_WMVP = 178;
    public static final int WMMEDIASUBTYPE_WVP2 = 179;
    public static final int WMMEDIATYPE_Audio = 180;
    public static final int WMMEDIATYPE_FileTransfer = 181;
    public static final int WMMEDIATYPE_Image = 182;
    public static final int WMMEDIATYPE_Script = 183;
    public static final int WMMEDIATYPE_Text = 184;
    public static final int WMMEDIATYPE_Video = 185;
    public static final int WMSCRIPTTYPE_TwoStrings = 186;

    public static final int GUID_NULL = -1;

    // extended fields indices
    // VX --> video info
    public static final int VX_BIT_ERROR_RATE = 8;
    /**
     * Indices into extendedFields for video values read by parseFormatBlock; each also selects the
     * label at the same index of extendedFieldNames in dump.
     */
    public static final int VX_INTERLACE = 9;
    public static final int VX_COPY_PROTECT = 10;
    public static final int VX_ASPECT_X = 11;
    public static final int VX_ASPECT_Y = 12;
    public static final int VX_CTRL = 13;
    public static final int VX_PROFILE = 14;
    public static final int VX_LEVEL = 15;
    public static final int VX_FLAGS = 16;
    // AX --> WAVEFORMATEX(TENSIBLE) extensions
    public static final int AX_FORMAT_TAG = 18;
    /**
     * Audio indices; parseFormatBlock fills AX_CH_MASK through AX_VBPS only when the extra-data
     * length read from the block is at least 22.
     */
    public static final int AX_BLOCK_ALIGN = 23;
    public static final int AX_CH_MASK = 24;
    public static final int AX_SUBFORMAT = 25;
    public static final int AX_SPB = 26;
    public static final int AX_VBPS = 27;

    /**
     * Storage for the VX_ and AX_ values, 34 slots all starting at 0; dump skips zeros, so a
     * stored 0 and an unset field look the same.
     */
    private int[] extendedFields = new int[34];
    /**
     * Labels indexed like extendedFields for dump; it has 28 entries, so indices 28 to 33 have no
     * label, and blank entries sit at indices no constant uses.
     */
    private String[] extendedFieldNames = { "", "", "", "", "", "", "", "",
							        			"BitErrorRate", "Interlace", "Copy Protection", "AspectX", "AspectY",
							        			"ControlFlags", "Profile", "Level", "Flags", "",
							        			"FormatTag", "", "", "", "", "BlockAlign", "ChannelMask", "SubFormat",
							        			"SamplesPerBlock", "ValidBitsPerSample" };

    /**
     * Labels looked up from DSEnvironment whenever a code is set; toString and getDisplayString
     * branch on majorTypeString's text, so they need it non-null, which the no-argument
     * constructor does not provide.
     */
    String majorTypeString;
    String subTypeString;
    /**
     * Set only in the public constructor; neither setFormatType nor setMajorType refreshes it, so
     * dump shows the label for the format type given at construction.
     */
    private String formatTypeString;

    /**
     * Codes from the constants above; package visibility lets compare read them directly on the
     * other instance.
     */
    int majorType;
    int subType;
    int formatType;

    /**
     * Video geometry; copy and compare ignore it when the major type is MT_AUDIO.
     */
    int width;
    int height;
    /**
     * Frame duration in milliseconds, matching the 1000 / frameRate derivation in setFrameRate; 0
     * means unset and getFrameTime then reports a default.
     */
    int frameTime;
    int numChannels;
    int sampleRate;
    /**
     * Shared by video bit depth and audio sample size: getBitDepth, getSampleSize and both setters
     * all use this one field.
     */
    int bitDepth;
    /**
     * -1 marks an unknown bit rate; getDisplayString and dump print the rate only when it is above
     * 0.
     */
    int bitRate = -1;
    /**
     * -1 until set; for MT_VIDEO with a subtype up to VST_DVH1, getDataSize ignores this field.
     */
    private int dataSize = -1;

    /**
     * Kept equal to formatBlock.length by setFormatBlock; it stays 0 while no block is set even
     * though getFormatBlock then returns 22 bytes.
     */
    private int formatBlockSize;
    private int flags;
    /**
     * Starts at 25; because setFrameTime fills frameRate only when it is 0 or below, a fresh type
     * keeps 25 until setFrameRate or configureVideoType changes it.
     */
    float frameRate = 25;

    /**
     * Raw format bytes held by reference: setFormatBlock stores the caller's array itself, and
     * only copy builds a separate array.
     */
    private byte[] formatBlock;

    /**
     * Package-private; leaves the label strings null and every code at 0, which equals MT_VIDEO.
     */
    DSMediaType() {
    }

    /**
     * Constructor.
     *
     * @param majorType int.
     * @param subType int.
     * @param formatType int.
     */
    public DSMediaType(int majorType, int subType, int formatType) {
        // Labels are resolved once here from the codes; the format label needs the major type too
        // because audio and video format codes overlap, WAVEFORMAT and VIDEO_INFO both being 0.
        this.majorType = majorType;
        this.subType = subType;
        this.formatType = formatType;

        majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
        subTypeString = DSEnvironment.getMediaSubTypeString(subType);
        formatTypeString = DSEnvironment.getFormatTypeName(majorType, formatType);
    }

    /**
     * copy.
     *
     * @return DSMediaType.
     */
    public DSMediaType copy() {
        // Builds a fresh type from the same codes, then copies only the fields for its branch:
        // non-audio gets geometry, with a bit depth of 0 turned into 24, audio gets channels,
        // sample rate, bit rate and depth. Extended fields are not carried over.
        DSMediaType type = new DSMediaType(majorType, subType, formatType);
        if(majorType!=MT_AUDIO) {
	        type.setWidth(width);
	        type.setHeight(height);
	        type.setBitDepth(bitDepth==0? 24 : bitDepth);
		} else {
		    type.setNumChannels(numChannels);
		    type.setSampleRate(sampleRate);
		    type.setBitRate(bitRate);
		    type.setBitDepth(bitDepth);
		}
        // setFrameTime runs first: the new object's frameRate is already 25, so it stays, and
        // setFrameRate then overwrites it; if frameTime was 0, setFrameRate derives it for
        // non-audio, e.g. 25 fps gives 40.
        type.setFrameTime(frameTime);
        type.setFrameRate(frameRate);
        // Copies the raw field rather than getDataSize(); for MT_VIDEO subtypes up to VST_DVH1 the
        // copy recomputes its own value from width, height and bit depth.
        type.setDataSize(dataSize);
        type.setFlags(flags);
        // getFormatBlock never returns null, so the copy always gets a new array: the source bytes
        // if a block is set, otherwise 22 zero bytes, which makes the copy's format block size 22
        // even when the source's is 0.
        try{
            byte[] bb = new byte[getFormatBlock().length];
            System.arraycopy(getFormatBlock(), 0, bb, 0, getFormatBlock().length);
            type.setFormatBlock(bb);
        } catch(Exception ex) {
        }
        return type;
    }

    /**
     * compare.
     *
     * @param type DSMediaType.
     * @param mode int.
     * 				0 ... major type, sub type, format type plus width, height, bit depth, frame time (video)
     * 					or channels, sample rate, bit rate, bit depth (audio)
     * 				other ... 0 + frame rate, data size, flags
     *
     * @return boolean.
     */
    public boolean compare(DSMediaType type, int mode) {
        // Codes must match exactly in every mode; the other object's fields are read directly, so
        // a null type throws NullPointerException.
        if ((majorType != type.majorType) || (subType != type.subType)
                || (formatType != type.formatType))
            return false;

        // Values are read through the getters, so defaults count: a video type with frameTime 0
        // reports 40 and matches one that stores 40.
        if (majorType != MT_AUDIO) {
            if (type.getWidth() != getWidth())
                return false;
            if (type.getHeight() != getHeight())
                return false;
            if (type.getBitDepth() != getBitDepth())
                return false;
            if (type.getFrameTime() != getFrameTime())
                return false;
        } else {
            if (type.getNumChannels() != getNumChannels())
                return false;
            if (type.getSampleRate() != getSampleRate())
                return false;
            if (type.getBitRate() != getBitRate())
                return false;
            if (type.getBitDepth() != getBitDepth())
                return false;
        }
        // Mode 0 stops after the per-branch fields; any other mode also compares frame rate with
        // exact float equality, the possibly derived data size, and flags.
        if(mode==0) return true;

        if (type.getFrameRate() != getFrameRate())
            return false;
        if (type.getDataSize() != getDataSize())
            return false;
        if (type.getFlags() != getFlags())
     	    return false;

         if(mode ==1)return true;
         
         return true;
    }

    /**
     * Recreate an audio mediatype from its string representation.
     *
     * @param s String.
     *
     * @return DSMediaType.
     */
    static DSMediaType fromString(String s) {
        // Each comma-separated token is matched by a unit word, checked in the order hz, bits, ch,
        // bps, and its number must come before the first space: " 44100 hz" sets the sample rate
        // to 44100 and "16 bits" sets the sample size to 16.
        String[] ss = s.split(",");
        // The result is always audio with subtype and format type 0, whatever the string
        // describes.
        DSMediaType type = new DSMediaType(MT_AUDIO, 0, 0);
        for (int i = 0; i < ss.length; i++) {
            // A token with no space, or whose text before the first space is not an integer,
            // throws inside the try and is skipped, so unparsable parts leave the defaults in
            // place.
            try {
                if (ss[i].toLowerCase().indexOf("hz") != -1)
                    type.setSampleRate(Integer.valueOf(
                            ss[i].trim()
                                    .substring(0, ss[i].trim().indexOf(" "))
                            .trim()));
                else if (ss[i].toLowerCase().indexOf("bits") != -1)
                    type.setSampleSize(Integer.valueOf(
                            ss[i].trim()
                                    .substring(0, ss[i].trim().indexOf(" "))
                            .trim()));
                else if (ss[i].toLowerCase().indexOf("ch") != -1)
                    type.setNumChannels(Integer.valueOf(
                            ss[i].trim()
                                    .substring(0, ss[i].trim().indexOf(" "))
                            .trim()));
                else if (ss[i].toLowerCase().indexOf("bps") != -1)
                    type.setBitRate(Integer.valueOf(
                            ss[i].trim()
                                    .substring(0, ss[i].trim().indexOf(" "))
                            .trim()));
            } catch (Exception ex) {
            }
        }

        return type;
    }

    /**
     * get Major type string.
     *
     * @return String.
     */
    public String getMajorTypeString() {
        return majorTypeString;
    }

    /**
     * get Sub type string.
     *
     * @return String.
     */
    public String getSubTypeString() {
        return subTypeString;
    }

    /**
     * get Major type, one of DSMediaType.MT constants.
     * 
     * @return int.
     */
    public int getMajorType() {
        return majorType;
    }

    /**
     * getSubType.
     * 
     * @return int.
     */
    public int getSubType() {
        return subType;
    }

    /**
     * getFormatType.
     * 
     * @return int.
     */
    public int getFormatType() {
        return formatType;
    }

    /**
     * setMajorType, only one of DSMediaType.MT constants!
     * @param majorType int.
     */
    public void setMajorType(int majorType) {
        // The label is refreshed with the code, since toString and getDisplayString branch on the
        // label, not on majorType.
        this.majorType = majorType;
        majorTypeString = DSEnvironment.getMediaMajorTypeString(majorType);
    }

    /**
     * setSubType, see DSMediaType.AST, DSMediaType.VST, DSMediaType.SST for supported values.
     * 
     * @param subType int.
     */
    public void setSubType(int subType) {
        this.subType = subType;
        subTypeString = DSEnvironment.getMediaSubTypeString(subType);
    }

    /**
     * setFormatType.
     * 
     * @param formatType int.
     */
    public void setFormatType(int formatType) {
        // Only the code changes; formatTypeString keeps the value from construction.
        this.formatType = formatType;
    }

    /**
     * get width (if media type is video).
     * 
     * @return int.
     */
    public int getWidth() {
        return width;
    }

    /**
     * setWidth (if media type is video).
     * 
     * @param width int.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * get height (if media type is video).
     * 
     * @return int.
     */
    public int getHeight() {
        return height;
    }

    /**
     * setHeight (if media type is video).
     * 
     * @param height int.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * get bit depth (of video)
     * 
     * @return int.
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * setBitDepth.
     * 
     * @param bitDepth int.
     */
    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * get sample size (if audio)
     * 
     * @return int.
     */
    public int getSampleSize() {
        // Reads the same field as getBitDepth.
        return bitDepth;
    }

    /**
     * setSampleSize.
     * 
     * @param bitDepth int.
     */
    public void setSampleSize(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * getBitRate.
     *
     * @return int.
     */
    public int getBitRate() {
        return bitRate;
    }

    /**
     * setBitRate.
     *
     * @param bitRate int.
     */
    public void setBitRate(int bitRate) {
    	this.bitRate = bitRate;
    }

    /**
     * getFrameRate.
     * 
     * @return float.
     */
    public float getFrameRate() {
        return frameRate;
    }

    /**
     * setFrameRate; also derives the frame time for non audio types if none is set.
     * 
     * @param frameRate float.
     */
    public void setFrameRate(float frameRate) {
        // Derives frameTime only when it is 0 or below and the type is not audio, e.g. 25 fps
        // gives (int)(1000 / 25) = 40 ms; a frame time already set is kept as it is.
        this.frameRate = frameRate;
        if (getMajorType() != MT_AUDIO && frameTime<=0)
            this.frameTime = (int) (1000F / frameRate);
    }

    /**
     * getFrameTime; defaults to 27 for audio and 40 otherwise if not set.
     * 
     * @return int.
     */
    public int getFrameTime() {
    	// A stored 0 is reported as 27 for audio and 40 for all other types; negative values pass
    	// through unchanged.
    	if(frameTime==0) {
    		return majorType == MT_AUDIO ? 27 : 40;
    	} else return frameTime;
    }

    /**
     * setFrameTime.
     * 
     * @param frameTime int.
     */
    public void setFrameTime(int frameTime) {
        // Fills frameRate only for MT_VIDEO and only while it is 0 or below, e.g. 40 ms gives 25
        // fps; stream and interleaved types never derive it here.
        this.frameTime = frameTime;
        if (getMajorType() == MT_VIDEO && frameRate<=0)
            this.frameRate = 1000F/ (frameTime);
    }

    /**
     * getNumChannels (if media type is audio).
     * 
     * @return int.
     */
    public int getNumChannels() {
        return numChannels;
    }

    /**
     * setNumChannels (if media type is audio).
     * 
     * @param numChannels int.
     */
    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    /**
     * getSampleRate (if media type is audio).
     * 
     * @return int.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * setSampleRate (if media type is audio).
     * 
     * @param sampleRate int.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * set flags.
     * 
     * @param flags int.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * getFlags.
     * 
     * @return int.
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * toString.
     * 
     * @return String.
     */
    public String toString() {
        // Branches on the label text from DSEnvironment, not on majorType; a label other than
        // Video, Audio or unknown yields just the major and sub labels.
        if (majorTypeString.equals("Video"))
            return new String(majorTypeString + ", " + subTypeString + ", width: "
                    + width + ", height: " + height + ", bitDepth: " + bitDepth + ", fps: " + this.frameRate);
        else if (majorTypeString.equals("Audio"))
            return new String(majorTypeString + ", " + subTypeString + ", ch.: "
                    + numChannels + ", hz: " + sampleRate + ", bits: " + bitDepth + ". bps: " + getBitRate());
        else if (!majorTypeString.equals("unknown"))
            return new String(majorTypeString + ", " + subTypeString);
        else
            return "DSMediaType - unknown major type";
    }

    /**
     * getDisplayString. generates a string describing the type suitable for display in GUI.
     * 
     * @return String.
     */
    public String getDisplayString() {
        // For audio with 2 channels at 44100 Hz, 16 bits and bit rate -1 this gives "2ch.,
        // 44.1khz, 16bit, ": depth and bit rate are left out when not above 0.
        if (majorTypeString.equals("Video"))
            return new String(subTypeString + ", " + width + " * " + height
                    + ", " + bitDepth + " bits" + "");
        else if (majorTypeString.equals("Audio"))
            return new String(numChannels + "ch., " + sampleRate / 1000f
                    + "khz, "
                    + (bitDepth > 0 ? bitDepth + "bit, " : "")
                    + (bitRate > 0 ? bitRate + "bps, " : "")
                    + "");
        else if (!majorTypeString.equals("unknown"))
            return new String(majorTypeString + ", " + subTypeString + "");
        else
            return "DSMediaType - unknown major type";
    }

    /**
     * dump.
     * 
     * @return String.
     */
    public String dump() {
        // Builds one line per field; the geometry and rate lines appear for MT_VIDEO, and for
        // MT_STREAM or MT_INTERLEAVED only when the format type code is 1 or higher.
        StringBuffer sb = new StringBuffer();
        sb.append("MajorType: " + majorTypeString + "\n");
        sb.append("SubType: " + subTypeString + "\n");
        sb.append("FormatType: " + formatTypeString + "\n");
        if (majorType == MT_VIDEO) {
            sb.append("Width: " + getWidth() + "\n");
            sb.append("Height: " + getHeight() + "\n");
            if (getBitDepth() > 0) sb.append("BitDepth: " + getBitDepth() + "\n");
            sb.append("FrameRate: " + getFrameRate() + "\n");
            if(getBitRate()>0) sb.append("BitRate: " + getBitRate() + "\n");
        } else if (majorType == MT_AUDIO) {
            sb.append("SampleRate: " + getSampleRate() + "\n");
            sb.append("Channels: " + getNumChannels() + "\n");
            if (getBitDepth() > 0)  sb.append("BitDepth: " + getBitDepth() + "\n");
            if (getBitRate() > 0)  sb.append("BitRate: " + getBitRate() + "\n");
        } else if ((majorType == MT_STREAM || majorType == MT_INTERLEAVED)
                && formatType >= VIDEO_INFO2) {
                sb.append("Width: " + getWidth() + "\n");
                sb.append("Height: " + getHeight() + "\n");
                if (getBitDepth() > 0) sb.append("BitDepth: " + getBitDepth() + "\n");
                sb.append("FrameRate: " + getFrameRate() + "\n");
                if(getBitRate()>0) sb.append("BitRate: " + getBitRate() + "\n");
        }
        // Lists extended fields at indices 8 through 26 whose value is not 0, each under its
        // extendedFieldNames label.
        for(int i=8;i<27;i++)
        	if(getExtendedField(i)!=0) sb.append(extendedFieldNames[i]+": "+getExtendedField(i)+"\n");

        // temporarily redirect the utility output to capture the format block dump
        if (getFormatBlockSize() > 0) try {
	        // DSJUtils.dump writes to a shared print stream, so it is swapped for one backed by
	        // bos to capture the text, and the previous stream is set back after the text is
	        // appended.
	        PrintStream hS = DSJUtils.getPrintStream();
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DSJUtils.setPrintStream(new PrintStream(bos));
	        DSJUtils.dump("format block: ", getFormatBlock());
	        sb.append(new String(bos.toByteArray()));
	        DSJUtils.setPrintStream(hS);
        } catch(Exception ex){}

        return sb.toString();
    }

    /**
     * Configure the basic parameters of a video type
     * @param inWidth
     * @param inHeight
     * @param bitDepth bitDepth, leave < 0 for default (24)
     * @param frameRate FPS, leave <= 0 for default (25)
     * Does nothing if the type is audio.
     */
    public void configureVideoType(int inWidth, int inHeight, int bitDepth, float frameRate) {
		// Audio types are left untouched.
		if(this.majorType==MT_AUDIO) return;

		this.height = inHeight;
    	this.width  = inWidth;

    	// Only a negative bit depth becomes 24, so 0 is stored as given; a frame rate of 0 or
    	// below becomes 25.
    	this.bitDepth = bitDepth < 0 ? 24 : bitDepth;
    	this.frameRate  = frameRate <= 0 ? 25 : frameRate;
    	// frameTime is always recomputed here, replacing any earlier value, e.g. 30 fps gives
    	// (int)(1000 / 30) = 33 ms.
    	this.frameTime = (int)(1000.0f/this.frameRate);
	}

    /**
     * Configure the basic parameters of an audio type
     * @param sampleRate
     * @param bitDepth
     * @param channels
     * @param bitRate
     * Does nothing if the type is not audio.
     */
    public void configureAudioType(int sampleRate, int bitDepth, int channels, int bitRate) {
		// Non-audio types are left untouched; values are stored as given with no defaults, so a
		// bit rate of -1 stays unknown.
		if(this.majorType!=MT_AUDIO) return;

		this.sampleRate	= sampleRate;
		this.bitDepth	= bitDepth;
		this.numChannels	= channels;
		this.bitRate	= bitRate;
	}

    /**
     * setDataSize.
     *
     * @param dataSize int.
     */
    public void setDataSize(int dataSize) {
    	this.dataSize = dataSize;
    }

    /**
     * getDataSize.
     *
     * @return int.
     */
    public int getDataSize() {
        // For MT_VIDEO with a subtype code up to VST_DVH1, negative codes included, the size is
        // computed rather than stored: 640 x 480 x 24 gives 7372800; every other case returns the
        // stored field, -1 until set.
        return (majorType==MT_VIDEO && subType<=VST_DVH1) ? width*height*bitDepth : dataSize;
    }

    /**
     * set the format block, which should match the requested format.
     * 
     * @param formatBlock byte[].
     */
    public void setFormatBlock(byte[] formatBlock) {
        // The argument must not be null: reading its length then throws NullPointerException after
        // the field has already been set to null.
        this.formatBlock = formatBlock;
        this.formatBlockSize = formatBlock.length;
    }

    /**
     * get size of format block in bytes.
     * 
     * @return int.
     */
    public int getFormatBlockSize() {
        return formatBlockSize;
    }

    /**
     * getFormatBlock.
     * 
     * @return byte[].
     */
    public byte[] getFormatBlock() {
        // With no block set, a new zero-filled 22-byte array is returned on each call and not
        // stored, so writing into it does not change this type.
        if (formatBlock != null) return formatBlock;
        else return new byte[22];
    }

    /**
     * this is where the value of fields with no direct accessors is stored.
     * 
     * @param index int.
     * @param value int.
     */
    public void setExtendedField(int index, int value) {
        // No range check here: an index outside 0 to 33 throws ArrayIndexOutOfBoundsException,
        // unlike getExtendedField.
        extendedFields[index] = value;
    }

    /**
     * getExtendedField.
     * 
     * @param index int.
     * 
     * @return int.
     */
    public int getExtendedField(int index) {
        // Out-of-range indices return -1 rather than throwing, which reads the same as a stored
        // -1.
        if (index >= 0 && index < extendedFields.length)
            return extendedFields[index];
        else
            return -1;
    }

    /**
     * Packs the type into 12 ints: codes in slots 0 to 2, branch values in 3 to 9, format block
     * size in 10 and flags in 11; major types other than video, stream and audio leave slots 3 to
     * 9 at 0.
     */
    int[] toIntArray() {
    	int[] rawInfo = new int[12];
    	rawInfo[0] = majorType;
    	rawInfo[1] = subType;
    	rawInfo[2] = getFormatType();
	    switch(majorType) {
	    	case MT_VIDEO:
	    	case MT_STREAM: {
	    	    rawInfo[3] = getWidth();
	    	    rawInfo[4] = getHeight();
	    	    rawInfo[5] = getBitDepth();
	    	    // A stored frame time goes in as it is; when it is 0 the slot gets the frame
	    	    // duration times 100, e.g. 25 fps gives (int)(1000 / 25) * 100 = 4000.
	    	    rawInfo[6] = frameTime == 0 ? (int)(1000.0f/getFrameRate()) * 100 : frameTime;
	    	    rawInfo[7] = getDataSize();
	    	    rawInfo[8] = getBitRate();
	    	    // Frame rate scaled by 100 and truncated to int, e.g. 25 fps gives 2500.
	    	    rawInfo[9] = (int)(getFrameRate() * 100);
	    	    break;
	    	}
	    	case MT_AUDIO: {
	        	rawInfo[3] = getSampleRate();
	    	    rawInfo[4] = getNumChannels();
	    	    // Audio: a negative depth is sent as 16, frame time uses getFrameTime's default of
	    	    // 27 when unset, and a data size of 0 or below is replaced by the sample rate,
	    	    // e.g. 44100.
	    	    rawInfo[5] = getBitDepth() < 0 ? 16 : getBitDepth();
	    	    rawInfo[6] = getFrameTime();
	    	    rawInfo[7] = getDataSize() <= 0 ? getSampleRate() : getDataSize();
	    	    rawInfo[8] = getBitRate();
	    	    break;
	    	}
	    }
		rawInfo[10] = formatBlockSize;
		rawInfo[11] = getFlags();
		return rawInfo;
	}

    /**
     * dumpFormatBlock - dump format block.
     *
     * @param hex boolean.
     */
    public void dumpFormatBlock(boolean hex) {
    	// Prints straight to System.out, not the DSJUtils stream, eight values per line; hex mode
    	// masks with 0xff so a byte of -1 prints as ff, while decimal mode prints the signed
    	// value.
    	if(formatBlock==null) return;
        for(int i=0; i<formatBlock.length; i++) {
            if(hex) System.out.print(Long.toHexString((int)formatBlock[i] & 0xff) + " ");
            else System.out.print(formatBlock[i] + " ");
            if((i+1)%8 == 0) System.out.println();
        }
    }

    /**
     * Fills this type's fields from a raw block laid out according to the format type, so the
     * major and format type must be set first, then replaces the format block with only the bytes
     * after the fixed header. An exception while reading ends parsing silently; fields set and any
     * size and offset computed before it stay in effect.
     */
    final void parseFormatBlock(byte[] formatBlock) {
	    int fbSize = 0;
	    int fb_offset = 0;

	    try {
	        // VIDEOINFOHEADER, VIDEOINFOHEADER_2, VIDEOINFOHEADER_MPEG2
	        if(getMajorType()==MT_VIDEO || getMajorType()==MT_STREAM || getMajorType()==MT_INTERLEAVED) {
	            // 400000 (40 ms) is the fallback if the value at offset 40 can't be read; a value
	            // from 1 to 255 is taken as frames per second and turned into 100-nanosecond
	            // units, e.g. 25 becomes 10000000 / 25 = 400000.
	            long avgTimePerFrame = 400000;
	            try {
	                avgTimePerFrame = DSJUtils.readLong_LE(formatBlock, 40);
	                if(avgTimePerFrame <= 255 && avgTimePerFrame > 0) avgTimePerFrame = (int)(10000000f/avgTimePerFrame);
	            } catch(Exception ex){}
	            switch(getFormatType()) {
		            case VIDEO_INFO:
		            case MPEG_VIDEO_INFO:{
		                // Offsets follow the VIDEOINFOHEADER layout named above: bit rate at 32,
		                // bit error rate at 36, width and height at 52 and 56, bit depth at 62;
		                // anything after the 88-byte header becomes the new format block.
		                setWidth(DSJUtils.readInt_LE(formatBlock, 52));
		                setHeight(DSJUtils.readInt_LE(formatBlock, 56));
		                setBitRate(DSJUtils.readInt_LE(formatBlock, 32));
		                // Frame time before frame rate: 333667 gives 33 ms and 1000 / 33.3667,
		                // about 29.97 fps, and setFrameRate keeps the 33 because frameTime is
		                // already set.
		                setFrameTime((int)(avgTimePerFrame / 10000f));
		                setFrameRate(1000f / (avgTimePerFrame / 10000f));
		                setBitDepth(DSJUtils.readShort_LE(formatBlock, 62));
		                setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatBlock, 36));
		                fbSize = formatBlock.length - 88;
		                fb_offset = 88;
		                break;
		            }
		            case VIDEO_INFO2: {
			            // VIDEOINFOHEADER2 layout: the bitmap header starts 24 bytes later than
			            // above, so width, height and depth are read at 76, 80 and 86, and the
			            // values at 48 to 64 go to extended fields; extra data starts at 112.
			            setWidth(DSJUtils.readInt_LE(formatBlock, 76));
			            setHeight(DSJUtils.readInt_LE(formatBlock, 80));
			            setBitDepth(DSJUtils.readShort_LE(formatBlock, 86));
			            setBitRate(DSJUtils.readInt_LE(formatBlock, 32));
		                setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatBlock, 36));
			            setFrameTime((int)(avgTimePerFrame / 10000f));
			            setFrameRate(1000f / (avgTimePerFrame / 10000f));

			            setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatBlock, 36));
			            setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(formatBlock, 48));
			            setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(formatBlock, 52));
			            setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(formatBlock, 56));
			            setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(formatBlock, 60));
			            setExtendedField(VX_CTRL, DSJUtils.readInt_LE(formatBlock, 64));
			            fbSize = formatBlock.length - 112;
			            fb_offset = 112;
			            break;
		            }
		            case MPEG2_VIDEO_INFO: {
		                // Same fixed part as VIDEO_INFO2, followed by profile, level and flags at
		                // 120 to 128; the extra-data length is the int at 116 rather than the
		                // remaining block length, with the data itself at 132.
		                setWidth(DSJUtils.readInt_LE(formatBlock, 76));
		                setHeight(DSJUtils.readInt_LE(formatBlock, 80));
			            setBitDepth(DSJUtils.readShort_LE(formatBlock, 86));
		                setBitRate(DSJUtils.readInt_LE(formatBlock, 32));
			            setFrameTime((int)(avgTimePerFrame / 10000f));
		                setFrameRate(1000f / (avgTimePerFrame / 10000f));

			            setExtendedField(VX_BIT_ERROR_RATE, DSJUtils.readInt_LE(formatBlock, 36));
			            setExtendedField(VX_INTERLACE, DSJUtils.readInt_LE(formatBlock, 48));
			            setExtendedField(VX_COPY_PROTECT, DSJUtils.readInt_LE(formatBlock, 52));
			            setExtendedField(VX_ASPECT_X, DSJUtils.readInt_LE(formatBlock, 56));
			            setExtendedField(VX_ASPECT_Y, DSJUtils.readInt_LE(formatBlock, 60));
			            setExtendedField(VX_CTRL, DSJUtils.readInt_LE(formatBlock, 64));

			            setExtendedField(VX_PROFILE, DSJUtils.readInt_LE(formatBlock, 120));
			            setExtendedField(VX_LEVEL, DSJUtils.readInt_LE(formatBlock, 124));
			            setExtendedField(VX_FLAGS, DSJUtils.readInt_LE(formatBlock, 128));
			            fbSize = DSJUtils.readInt_LE(formatBlock, 116);
			            fb_offset = 132;

			            if(!DSJUtils.MPEGStart(formatBlock, 132)) DSJUtils.MPEGStart(formatBlock, 133);
			            // no profile given: look for a start code and take profile / level from the header
			            if(getExtendedField(VX_PROFILE) == 0) {
			                // Scans from byte 128 for a position p where DSJUtils.MPEGStart
			                // reports true; the post-increment leaves k at p + 1, so k += 2 points
			                // at p + 3, and if that byte's low four bits equal 7, bytes p + 4 and
			                // p + 6 become profile and level.
			                int k = 128;
			                while(k<formatBlock.length - 4 && !DSJUtils.MPEGStart(formatBlock, k++));
			                if(k < formatBlock.length-4) {
			                    k+=2;
			                    if((formatBlock[k] & 0xF) == 7) {
			                        setExtendedField(VX_PROFILE, formatBlock[k+1]);
					                setExtendedField(VX_LEVEL, formatBlock[k+3]);
			                    }
			                }
			            }
			            break;
		            }
		        }
	        } else if(getMajorType()==MT_AUDIO) {
	            // Audio offsets follow WAVEFORMATEX: format tag 0, channels 2, sample rate 4,
	            // bytes per second 8, block align 12, bits per sample 14; bytes per second is
	            // shifted left by 3 to give bits per second, e.g. 176400 becomes 1411200.
	            setNumChannels(DSJUtils.readShort_LE(formatBlock, 2));
	            setSampleRate(DSJUtils.readInt_LE(formatBlock, 4));
	            setBitRate(DSJUtils.readInt_LE(formatBlock, 8) << 3);
	            setBitDepth(DSJUtils.readShort_LE(formatBlock, 14));
	            setExtendedField(AX_FORMAT_TAG, DSJUtils.readShort_LE(formatBlock, 0));
	            setExtendedField(AX_BLOCK_ALIGN, DSJUtils.readShort_LE(formatBlock, 12));

	            // The 16-bit value at 16 is the extra-data length; those bytes, from offset 18,
	            // become the new format block, and when it is 22 or more the values at 22, 24, 26
	            // and 28 fill the extended audio fields.
	            fbSize = DSJUtils.readShort_LE(formatBlock, 16);
	            fb_offset = 18;

	            if(fbSize >= 22) {
		            setExtendedField(AX_CH_MASK, DSJUtils.readShort_LE(formatBlock, 22));
		            setExtendedField(AX_SUBFORMAT, DSJUtils.readInt_LE(formatBlock, 28));
		            setExtendedField(AX_SPB, DSJUtils.readShort_LE(formatBlock, 24));
		            setExtendedField(AX_VBPS, DSJUtils.readShort_LE(formatBlock, 26));
		        }
		    }
        } catch(Exception ex) {}

	    // Nothing is replaced when the size is 0 or below. Audio keeps the extra bytes alone;
	    // video ones go after 16 zero bytes, e.g. a 100-byte VIDEO_INFO block gives 12 extra bytes
	    // in a 28-byte array. If the block is shorter than offset plus size, arraycopy throws, the
	    // trace is printed and the old block stays.
	    if(fbSize>0) {
	        byte[] fb = new byte[getMajorType() == MT_AUDIO ? fbSize : fbSize + 16];
	        try {
		        System.arraycopy(formatBlock, fb_offset, fb, getMajorType() == MT_AUDIO ? 0 : 16, fbSize);
			    setFormatBlock(fb);
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        }
	    }
	}
}
