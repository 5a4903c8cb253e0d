package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

/**
 * DV PlayoutSinks set up the DV video encoder, the DV multiplexer and the DV hardware output
 * filter (MSDV / AV/C tape device).
 */
public class DVPlayoutSink extends PlayoutSink {

    /**
     * Creates a DV PlayoutSink with the Microsoft DV filters.
     * Throws a DSJException if no DV hardware output filter is found.
     */
    public DVPlayoutSink() {
        subType = 0;
        DSFilterInfo dvmux = null;
        DSFilterInfo dvVEnc = null;
        DSFilterInfo hwOut = null;

        // Each CLSID lookup runs only if the name lookup throws. A null from the name lookup
        // leaves that filter unset.
        try {
            dvmux = DSFilterInfo.filterInfoForName("DV Muxer");
        } catch (Exception e) {
            dvmux = DSFilterInfo.filterInfoForCLSID("{129D7E40-C10D-11D0-AFB9-00AA00B67A42}");
        }
        // The muxer and the video encoder are optional. Only a missing hardware output makes the
        // constructor throw.
        if (dvmux != null) setMultiplexer(dvmux);

        try {
            dvVEnc = DSFilterInfo.filterInfoForName("DV Video Encoder");
        } catch (Exception e) {
            dvVEnc = DSFilterInfo.filterInfoForCLSID("{13AA3650-BB6F-11D0-AFB9-00AA00B67A42}");
        }
        if (dvVEnc != null) setVideoEncoder(dvVEnc);

        // each fallback is only tried when the previous lookup threw
        try {
            hwOut = DSFilterInfo.filterInfoForName("Microsoft DV Camera and VCR");
        } catch (Exception e) {
            try {
                hwOut = DSFilterInfo.filterInfoForName("AV/C Tape Recorder/Player");
            } catch (Exception e1) {
                // A failure here is swallowed, so hwOut stays null and the check below throws the
                // DSJException.
                try {
                    hwOut = DSFilterInfo.filterInfoForCLSID("{17CCA71B-ECD7-11D0-B908-00A0C9223196}");
                } catch (Exception e2) {
                }
            }
        }
        if (hwOut != null) setHardwareOutputFilter(hwOut);
        else throw new DSJException("DVPlayoutSink, MSDV", DSJException.E_FILTER_NOT_FOUND);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DVPlayoutSink: ");
        sb.append(path);
        sb.append("\n");
        // Unset filters are skipped by catching NullPointerException, so partial setups still
        // print.
        try {
            sb.append(videoEncoder.getName());
            sb.append("\n");
        } catch (NullPointerException e) {
        }
        try {
            sb.append(muxer.getName());
            sb.append("\n");
        } catch (NullPointerException e) {
        }
        try {
            sb.append(writer.getName());
        } catch (NullPointerException e) {
        }
        return sb.toString();
    }
}
