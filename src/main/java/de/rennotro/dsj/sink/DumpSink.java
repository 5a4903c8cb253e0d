package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * DumpSinks dump an audio or a video stream to a file.
 */
public class DumpSink extends Sink {
    /**
     * Stays -1 until the constructor sets it. A type other than 0 or 1 makes both encoder setters
     * throw.
     */
    private int dumpType = -1;
    private int flags;

    /**
     * Creates a DumpSink for either video (type 0) or audio (type 1).
     * 
     * @param path path to the file including file name and extension
     * @param type 0 for a video dump, 1 for an audio dump
     */
    public DumpSink( String path, int type) {
        majorType = 4;
        subType = 4;
        this.path = path;
        // The type is not checked here, only by the encoder setters.
        dumpType = type;
    }

    /**
     * Sets the dump mode, 0 or 1 ({@link #DUMP_ORIGINAL}).
     * Other values throw a DSJException.
     * @param mode the dump mode
     */
    public void setDumpMode(int mode) {
        if (mode<0 || mode >1) throw new DSJException("Undefined dump mode", DSJException.E_UNDEFINED);    
        // Mask 254 clears bit 0 and keeps the other bits. The mode then goes into bit 0, so flags
        // 6 with mode 1 gives 7.
        flags &= 254;
        flags |= mode;
    }


    /**
     * The encoder will be set to doNotRender() if argument is null.
     * Only allowed when the sink was created for video.
     */
    public void setVideoEncoder(DSFilterInfo i) {
        if (dumpType  != 0) throw new DSJException("DumpSink not initialized for video", DSJException.E_INVALID_TYPE);
        videoEncoder = (i == null) ? DSFilterInfo.doNotRender() : i;
    }

    /**
     * The encoder will be set to doNotRender() if argument is null.
     * Only allowed when the sink was created for audio.
     */
    public void setAudioEncoder(DSFilterInfo a) {
        if (dumpType  != 1) throw new DSJException("DumpSink not initialized for audio", DSJException.E_INVALID_TYPE);
        audioEncoder = (a == null) ? DSFilterInfo.doNotRender() : a;
    }

    /**
     * Dump mode value for {@link #setDumpMode(int)}.
     */
    public static int DUMP_ORIGINAL = 1;
}
