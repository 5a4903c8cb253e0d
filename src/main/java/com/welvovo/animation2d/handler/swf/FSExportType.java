package com.welvovo.animation2d.handler.swf;

/**
 * The constants for Flagstone SWF export.
 */
public class FSExportType
{
    /**
     * Registry key under which all Flagstone SWF handlers are looked up.
     */
    public static String KEY = "SWF-FS";
}
