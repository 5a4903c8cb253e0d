/*
 * Exports an audio or movie file that QuickTime can read to a WAV file, then checks the WAV size
 * header it wrote. convert runs the inherited conversion and afterwards repairs the header with
 * WavReader if it fails validation. If the header is still bad after the repair, convert throws a
 * RuntimeException. doConvert does the QuickTime work inside one QTSession: it opens the source as
 * a Movie, recreates the destination as an empty file, configures a wave MovieExporter from the
 * settings string and exports the whole movie.
 */
package com.t4l.qt;

import com.t4l.audio.AudioUtilities;
import com.t4l.audio.QTAudioToolkit;
import com.t4l.audio.WavReader;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileConverter;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

/**
 * converts any format to wave  
 */
public class QTWaveConverter extends FileConverter {
    
    public QTWaveConverter() {
        // Clears the inherited useSeparateProcess flag; doConvert still handles both values of its
        // own isSeparateProcess argument.
        useSeparateProcess = false;
    }

    public Set<String> getInputFileTypes() {
        Set<String> set = new HashSet<String>();
        // Lower-cases each QuickTime suffix, so two suffixes that differ only in case end up as
        // one entry.
        for (String suffix : QTAudioToolkit.SUFFIXES) {
            set.add(suffix.toLowerCase());
        }
        return set;
    }
    public Set<String> getOutputFileTypes() {
        Set<String> set = new HashSet<String>();
        set.add("wav");
        return set;
    }

    public void convert(File sourceFile,
                        File destFile, 
                        String settings,
                        TaskDescription taskDescription) {
        super.convert(sourceFile, destFile, settings, taskDescription);
        // Runs only when a destination file exists; a header that fails the size check is
        // rewritten once and then checked again.
        if (destFile.exists() && (! WavReader.isValidSizeHeader(destFile))) {
            try {
                WavReader.fixCorruptSizeFields(destFile);
            }
            catch (IOException exp) {
                // IOException is checked and convert declares none, so it is wrapped with the
                // original kept as its cause.
                RuntimeException r = new RuntimeException();
                r.initCause(exp);
                throw r;
            }
            if (! WavReader.isValidSizeHeader(destFile)) {
                // Prints the path first because the exception message does not include it.
                System.err.println("file: " + destFile);
                throw new RuntimeException("wave header is still corrupt");
            }
        }
    }

    protected void doConvert(File sourceFile, 
                             File destFile, 
                             String settings,
                             TaskDescription taskDescription,
                             boolean isSeparateProcess) {
        try {
            // Everything below needs an open session; the outer finally closes it whatever
            // happens.
            QTSession.open();
            OpenMovieFile omf = OpenMovieFile.asRead(
                MiscQT.getQTFile(sourceFile, true));
            Movie mov = Movie.fromFile(omf);
            // Deletes any earlier output and creates a new empty file, so the QTFile below refers
            // to a fresh, existing file.
            if (destFile.exists()) destFile.delete();
            destFile.createNewFile();
            QTFile dest =MiscQT.getQTFile(destFile, true);
            MovieExporter exporter = new MovieExporter(
                StdQTConstants.kQTFileTypeWave);
            // With the default-quality constant the exporter keeps its own defaults. A null
            // settings string, or one that yields no settings bytes, falls through to the user
            // dialog; otherwise the bytes are wrapped as an AtomContainer and applied.
            if (! AudioUtilities.VALUE_QUALITY_DEFAULT.equals(settings)) {
                byte[] settingsData =
                    settings == null ? null : 
                    MiscQT.getDefaultExportSettings(settings, null, null);
                if (settingsData != null) {            
                    AtomContainer ac = AtomContainer.fromQTHandle(
                        new QTHandle(settingsData));
                    exporter.setExportSettingsFromAtomContainer(ac);
                }
                else {
                    exporter.doUserDialog(mov, null, 0, 0);
                }
            }
            try {
                // Exports only if the exporter accepts the movie, from time 0 to the movie's full
                // duration, reporting progress through taskDescription.
                if (exporter.validate(mov, null)) {
                    exporter.setProgressProc(
                        new MiscQT.MovieProgressTaskDescription(
                            taskDescription));
                    exporter.toFile(dest, mov, null, 0, mov.getDuration());
                }
                // These disposals sit inside the try, so they are skipped when validation or
                // export throws.
                mov.setActive(false);
                mov.disposeQTObject();
                exporter.disposeQTObject();
            }
            finally {
                // Memory is reclaimed later when not in a separate process, and right away when in
                // one.
                if (! isSeparateProcess) 
                    MiscQT.reclaimMemoryLater(true);
                else
                    QTUtils.reclaimMemory();
            }
        }
        catch (Exception exp) {
            // Errors are reported, not rethrown, so convert goes on to its header check even after
            // a failed export.
            ErrorManager.println(exp);
        }
        finally {
            try {
                // Failures while closing the session are ignored.
                QTSession.close();
            }
            catch (Throwable thr) {
            }
        }
    }
}
