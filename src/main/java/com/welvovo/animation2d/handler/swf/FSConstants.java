package com.welvovo.animation2d.handler.swf;

/**
 * A repository for SWF size limits.
 */
public class FSConstants
{
    /**
     * The number of frames allowed in the movie.
     */
    public static final int FRAME_LIMIT = 16000;

    /**
     * The number of objects of each type, e.g. morphs, sprites, defined shapes
     * allowed in the movie.
     */
    public static final int OBJECT_LIMIT = 32000;

    /**
     * The number of layers allowed in the movie.
     */
    public static final int LAYER_LIMIT = 16000;

    /**
     * The maximum dimension allowed in a movie.
     */
    public static final int DIMENSION_LIMIT = 2880;
}
