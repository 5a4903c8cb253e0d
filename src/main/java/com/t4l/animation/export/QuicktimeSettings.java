/*
 * Flattens a QuickTime export-settings AtomContainer into a Hashtable that maps each atom's
 * four-character type to its raw data bytes, then decodes those bytes into readable text or a
 * frame size. The static getVideoString, getAudioString and getSize methods each read fresh
 * settings from the MovieExporter, build a new instance and pick a private decoder by format name;
 * an unrecognized name yields null. Several video formats share the sptl-based 3GP decoder, and
 * several audio formats share the AVI decoder, which reads the retained container through a
 * SoundCompressionDialog rather than the table. Keys are atom types only, so a type met again at
 * any depth replaces the earlier bytes.
 */
package com.t4l.animation.export;

import com.t4l.qt.QTSoundInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.SoundCompressionDialog;
import quicktime.util.QTUtils;

/*
 * QuicktimeSettings handles converting the AtomContainer acquired from the
 * MovieExporter to more useable data forms.
 */

public class QuicktimeSettings {
    Hashtable   ht = new Hashtable();
    /**
     * Used only by the SoundCompressionDialog audio path; it stays null if building the table
     * threw.
     */
    AtomContainer   ac = null;
    
    QuicktimeSettings(AtomContainer ac) {
        // QTException and IOException are swallowed, so a failed walk leaves a partly filled
        // table; ac is assigned after the walk and so is set only when the walk finished.
        try {
            addManyElementsToTable(ac, null);
            this.ac = ac;
        } catch(QTException e) {
        } catch(IOException e) {
        }
    }
    
    /**
     * Returns the atom's data bytes, or an empty array when either QuickTime call throws
     * StdQTException, so the atom's type still gets a table entry.
     */
    private byte[] tryToGetAtomData(AtomContainer ac, Atom a) {
        byte[] b;
        try {
            ac.getAtomDataSize(a);
            AtomData ad = ac.getAtomData(a);
            b = ad.getBytes();
        } catch(StdQTException e) {
            b = new byte[0];
        }
        return b;
    }
    
    /**
     * fromOSType turns the int type into its four-character string, which becomes the key; put
     * replaces any earlier entry with that key.
     */
    private void addSingleElementToTable(AtomContainer ac, Atom a) throws QTException, IOException {
        int atomType = ac.getAtomType(a);
        String s = QTUtils.fromOSType(atomType);
        byte b[] = tryToGetAtomData(ac, a);
        ht.put(s, b);
    }
    
    /**
     * Depth-first, pre-order walk: each child of parent is recorded, then its whole subtree, then
     * the next sibling, found by passing the previous child back to nextChildAnyType. A null
     * parent starts at the top level, and recursion depth follows the container's nesting depth.
     */
    private void addManyElementsToTable(AtomContainer ac, Atom parent) throws QTException, IOException {
        Atom a = ac.nextChildAnyType(parent, null);
        if (a == null) {
            return;
        }
        addSingleElementToTable(ac, a);
        addManyElementsToTable(ac, a);
        for(;;) {
            a = ac.nextChildAnyType(parent, a);
            if (a == null) {
                return;
            }
            addSingleElementToTable(ac, a);
            addManyElementsToTable(ac, a);
        }
    }
    
    public byte[] getValue(String setting) {
        return (byte[])ht.get(setting);
    }
    
    public static String getVideoString(MovieExporter me, String format) throws QTException {
        // Uppercasing lets "mp4" or "Mov" match, and 3GPP and MPG4 are accepted as aliases.
        format = format.toUpperCase();
        
        AtomContainer ac = me.getExportSettingsFromAtomContainer();
        QuicktimeSettings qs = new QuicktimeSettings(ac);
        
        if (format.equals("3GP") || format.equals("3GPP")) {
            return qs.get_3GP_VideoString();
        } else if (format.equals("DV")) {
            return qs.get_DV_VideoString();
        } else if (format.equals("MP4") || format.equals("MPG4")) {
            return qs.get_MP4_VideoString();
        } else if (format.equals("M4V")) {
            return qs.get_M4V_VideoString();
        } else if (format.equals("AVI")) {
            return qs.get_AVI_VideoString();
        } else if (format.equals("MOV")) {
            return qs.get_MOV_VideoString();
        } else {
            return null;
        }
    }

    public static String getAudioString(MovieExporter me, String format) throws QTException {
        format = format.toUpperCase();
        
        AtomContainer ac = me.getExportSettingsFromAtomContainer();
        QuicktimeSettings qs = new QuicktimeSettings(ac);
        
        if (format.equals("3GP") || format.equals("3GPP")) {
            return qs.get_3GP_AudioString();
        } else if (format.equals("DV")) {
            return qs.get_DV_AudioString();
        } else if (format.equals("MP4") || format.equals("MPG4")) {
            return qs.get_MP4_AudioString();
        } else if (format.equals("M4V")) {
            return qs.get_M4V_AudioString();
        } else if (format.equals("AVI")) {
            return qs.get_AVI_AudioString();
        } else if (format.equals("MOV")) {
            return qs.get_MOV_AudioString();
        } else {
            return null;
        }
    }
    
    public static Dimension getSize(MovieExporter me, String format) throws StdQTException {
        AtomContainer ac = me.getExportSettingsFromAtomContainer();
        QuicktimeSettings qs = new QuicktimeSettings(ac);
        
        // Unlike the video and audio lookups, format is not uppercased and has no 3GPP or MPG4
        // alias, so only these exact strings match.
        if (format.equals("3GP")) {
            return qs.get_3GP_Size();
        } else if (format.equals("DV")) {
            return qs.get_DV_Size();
        } else if (format.equals("MP4")) {
            return qs.get_MP4_Size();
        } else if (format.equals("M4V")) {
            return qs.get_M4V_Size();
        } else if (format.equals("AVI")) {
            return qs.get_AVI_Size();
        } else if (format.equals("MOV")) {
            return qs.get_MOV_Size();
        } else {
            return null;
        }
    }
    
    /**
     * Joins two bytes as an unsigned big-endian 16-bit value, lifting each byte into 0..255 first;
     * for example 0x01 and 0xE0 give 256 + 224 = 480.
     */
    private int getInt(byte hi, byte lo) {
        int hii = hi; if (hii < 0) hii += 256;
        int loo = lo; if (loo < 0) loo += 256;
        return (hii << 8) | loo;
    }
    
    private String get_3GP_VideoString() throws QTException {
        // The first four bytes of sptl are read as a codec type: no sptl or fewer than four bytes
        // gives Unknown Format, and four zero bytes give None.
        byte[] sptl = getValue("sptl");
        if (sptl == null || sptl.length < 4) {
            return "Unknown Format";
        }
        if (sptl[0] == 0 && sptl[1] == 0 && sptl[2] == 0 && sptl[3] == 0) {
            return "None";
        }
        byte[] firstFour = new byte[] {sptl[0], sptl[1], sptl[2], sptl[3]};
        String formatString = new String(firstFour);
        if (formatString.equals("raw ")) {
            return "Uncompressed";
        }
        // Scans the installed codec names for one whose type string equals those four bytes and
        // returns its display name; no match falls through to Unknown Format.
        CodecNameList types = new CodecNameList(0);
        for(int i = 0; i < types.getCount(); i++) {
            CodecName name = types.getNth(i);
            int atomType = name.getCType();
            String codecFormat = QTUtils.fromOSType(atomType);
            if (formatString.equals(codecFormat)) {
                return name.getTypeName();
            }
        }
        return "Unknown Format";
    }

    private String get_DV_VideoString() {
        // The whole dvcf value must equal "dv  " or "dvp ", and dvcv must be exactly one byte, 0
        // or 1; for example "dvp " with {1} gives "DVCPRO - NTSC", and any other value makes that
        // half Unknown.
        byte[] dvcf = getValue("dvcf");
        String formatString = dvcf == null ? "" : new String(dvcf);
        String DVFormat;
        if (formatString.equals("dv  ")) {
            DVFormat = "DV";
        } else if (formatString.equals("dvp ")) {
            DVFormat = "DVCPRO";
        } else {
            DVFormat = "Unknown";
        }
        byte[] dvcv = getValue("dvcv");
        String VideoFormat;
        if (dvcv != null && dvcv.length == 1 && dvcv[0] == 0) {
            VideoFormat = "PAL";
        } else if (dvcv != null && dvcv.length == 1 && dvcv[0] == 1) {
            VideoFormat = "NTSC";
        } else {
            VideoFormat = "Unknown";
        }
        return DVFormat + " - " + VideoFormat;
    }
    
    private String get_MP4_VideoString() throws QTException {
        return get_3GP_VideoString();
    }
    
    private String get_MOV_VideoString() throws QTException {
        return get_3GP_VideoString();
    }
    
    private String get_M4V_VideoString() throws QTException {
        return get_3GP_VideoString();
    }
    
    private String get_AVI_VideoString() throws QTException {
        return get_3GP_VideoString();
    }
    
    private String get_3GP_AudioString() throws QTException {
        return get_AVI_AudioString();
    }
    
    private String get_DV_AudioString() throws QTException {
        // The first two bytes of ssrt are an unsigned big-endian rate in Hz; for example 0xBB 0x80
        // is 48000, giving "DV, Stereo, 48.0 kHz".
        byte[] ssrt = getValue("ssrt");
        if (ssrt == null || ssrt.length < 2) {
            return "None";
        }
        int hi = ssrt[0]; if (hi < 0) hi += 256;
        int lo = ssrt[1]; if (lo < 0) lo += 256;
        int sampleRate = (hi << 8) | lo;
        float sampleRateF = ((float) sampleRate) / 1000;
        return "DV, Stereo, " + sampleRateF + " kHz";
    }
    
    private String get_MP4_AudioString() throws QTException {
        String formatDesc = "MPEG-4 Audio";
        String channelDesc = "";
        byte[] b = getValue("chan");
        // Channel count is byte 3 of chan; a missing or short value gives 0, leaving a blank
        // middle field such as "MPEG-4 Audio, , 44.1 kHz".
        int channelCount = (b != null && b.length >= 4) ? b[3] : 0;
        if (channelCount == 1) {
            channelDesc = "Mono";
        } else if (channelCount == 2) {
            channelDesc = "Stereo";
        }
        // Without asrt the whole description is None; otherwise its first two bytes are the rate,
        // e.g. 0xAC 0x44 is 44100, shown as 44.1 kHz.
        b = getValue("asrt");
        if (b == null) {
            return "None";
        }
        int sampleRate = getInt(b[0],b[1]);
        float sampleRateF = ((float) sampleRate) / 1000;
        String rateDesc = "" + sampleRateF + " kHz";
        return formatDesc + ", " + channelDesc + ", " + rateDesc;
    }
    
    private String get_MOV_AudioString() throws QTException {
        return get_AVI_AudioString();
    }
    
    private String get_M4V_AudioString() throws QTException {
        return get_AVI_AudioString();
    }
    
    private String get_AVI_AudioString() throws QTException {
        
        // Compression, channel count and rate are read back from the dialog loaded with the
        // constructor's container, not from the table.
        SoundCompressionDialog scd = new SoundCompressionDialog();
        scd.setSettings(ac);
        
        int comp = scd.getInfoCompression();
        // "raw " is named Uncompressed; any other type goes to QTSoundInfo.describe as its int
        // OSType.
        String formatString = QTUtils.fromOSType(comp);
        String formatDesc;
        if (formatString.equals("raw ")) {
            formatDesc = "Uncompressed";
        } else {
            formatDesc = QTSoundInfo.describe(comp);
        }
        
        String channelDesc;
        int channelCount = scd.getInfoChannelCount();
        if (channelCount == 1) {
            channelDesc = "Mono";
        } else if (channelCount == 2) {
            channelDesc = "Stereo";
        } else {
            channelDesc = "?";
        }
        
        float sampRate = scd.getInfoSampleRate();
        // shift negative rates back into the unsigned 16-bit range
        if (sampRate < 0.0f) sampRate += 65536.0f;
        
        String rateDesc;
        // For example a rate of -21436 becomes 44100 after the shift and prints as "44.1 kHz".
        rateDesc = sampRate / 1000f + " kHz";
        
        return formatDesc + ", " + channelDesc + ", " + rateDesc;
    }
    
    private Dimension get_3GP_Size() {
        Dimension d = new Dimension();
        // Width and height are bytes 2 and 3 of iwdt and ihgt, the low 16 bits of each value,
        // big-endian; for example iwdt bytes 00 00 01 40 give width 320. If either atom is missing
        // the size is 0 by 0.
        byte[] h = getValue("ihgt");
        byte[] w = getValue("iwdt");
        if (h == null || w == null) {
            return new Dimension(0,0);
        }
        d.width = getInt(w[2],w[3]);
        d.height = getInt(h[2],h[3]);
        return d;
    }
    
    private Dimension get_DV_Size() {
        // Fixed at 720 by 480 without looking at the PAL or NTSC setting.
        return new Dimension(720, 480);
    }
    
    private Dimension get_MP4_Size() {
        return get_3GP_Size();
    }
    
    private Dimension get_MOV_Size() {
        return null;
    }
    
    private Dimension get_M4V_Size() {
        return null;
    }
    
    private Dimension get_AVI_Size() {
        return null;
    }
}
