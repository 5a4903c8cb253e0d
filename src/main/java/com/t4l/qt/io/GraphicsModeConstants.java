package com.t4l.qt.io;

/**
 * Constants for Graphics Modes used in video.
 */
class GraphicsModeConstants {

    ///copy                                                   srcCopy
    public static final        int COPY                                  = 0;

    ///dither-copy (fast and bad)                             srcDitherCopy
    public static final        int DITHER_COPY                           = 64;

    ///"blend" Blends from select RGB the source color to the destination color.  
    public static final        int BLEND                                 = 32;
    /**
     * Has no description of its own, unlike the other modes.
     */
    public static final int TRANSPARENT = 36;

    ///composites each pixel over a destination RGB color based on the pixel's alpha channel.
    public static final int STRAIGHT_ALPHA = 256;

    ///composites each pixel over a white background image based on the pixel's alpha channel 
    public static final int PREMUL_WHITE_ALPHA = 257;

    ///composites each pixel over a black background image based on the pixel's alpha channel.
    public static final int PREMUL_BLACK_ALPHA = 258;

    ///alpha compositing combined with blending
    public static final int STRAIGHT_ALPHA_BLEND = 260;

    ///composition mode
    public static final int COMPOSITION = 259;

}
