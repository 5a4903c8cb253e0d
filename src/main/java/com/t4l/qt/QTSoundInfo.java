/*
 * Maps a sound description's data format code to a localized label by turning the code into its
 * four characters and matching them against known codes. Matching is case-sensitive, so "MAC3"
 * matches and "mac3" does not. Any unmatched code is printed to standard error and reported with
 * the Unknown label.
 */
package com.t4l.qt;

import com.t4l.util.Strings;

import quicktime.std.movies.media.SoundDescription;

/**
 * Provides human-readable descriptions of QuickTime sound formats
 */
public class QTSoundInfo
{
    /**
     * Only the description's data format is used.
     */
    public static String describe(SoundDescription sd)
    { return describe(sd.getDataFormat()); }
    
    public static String describe(int dataFormat)
    {
        // fromOSType turns the 32-bit code into a four-character string, e.g. the code written as
        // "twos" maps to the Uncompressed label.
        String s = quicktime.util.QTUtils.fromOSType(dataFormat);
        if (s.equals("twos")) return Strings.Get("QTSoundInfo.Uncompressed");
        else if (s.equals("in24")) return Strings.Get("QTSoundInfo.24Integer");
        else if (s.equals("fl32")) return Strings.Get("QTSoundInfo.32Floating");
        else if (s.equals("in32")) return Strings.Get("QTSoundInfo.32Integer");
        else if (s.equals("fl64")) return Strings.Get("QTSoundInfo.64Floating");
        else if (s.equals("alaw")) return Strings.Get("QTSoundInfo.ALaw");
        else if (s.equals("samr")) return Strings.Get("QTSoundInfo.AMRNarrowBand");
        else if (s.equals("alac")) return Strings.Get("QTSoundInfo.AppleLossless");
        else if (s.equals("ima4")) return Strings.Get("QTSoundInfo.IMA41");
        else if (s.equals("MAC3")) return Strings.Get("QTSoundInfo.MACE31");
        else if (s.equals("MAC6")) return Strings.Get("QTSoundInfo.MACE61");
        else if (s.equals("mp4a")) return Strings.Get("QTSoundInfo.MPEG4Audio");
        else if (s.equals("QDM2")) return Strings.Get("QTSoundInfo.QDesignMusic");
        else if (s.equals("Qclp")) return Strings.Get("QTSoundInfo.QualcommPureVoice");
        else if (s.equals("ulaw")) return Strings.Get("QTSoundInfo.uLaw");
        else if (s.equals("vdva")) return Strings.Get("QTSoundInfo.DV");
        else if (s.equals("sowt")) return Strings.Get("QTSoundInfo.UncompressedAVI");
        else if (s.equals("Qclq")) return Strings.Get("QTSoundInfo.QCELP");
        
        // Unrecognized formats still return a label, so callers get the Unknown text rather than
        // an exception.
        System.err.println("Unrecognized data format \"" + s + "\"");
        return Strings.Get("QTSoundInfo.Unknown");
    }
}
