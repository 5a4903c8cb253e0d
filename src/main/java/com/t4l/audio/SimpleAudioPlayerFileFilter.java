/*
 * Adapts SimpleAudioPlayer.supportsFile to both file filter interfaces, resolving a name against
 * its parent directory first.
 */
package com.t4l.audio;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

class SimpleAudioPlayerFileFilter implements FilenameFilter, FileFilter
{
    @Override public boolean accept(File parent, String filename)
    {
        File file = new File(parent, filename);
        return accept(file);
    }    
    
    @Override public boolean accept(File file)
    {
        return SimpleAudioPlayer.supportsFile(file);
    }
}
