package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.MovieExporterViewer;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * This class provides exporting of QuickTime movies.
 */
public class QTAnimationExporter extends AnimationExporter {
    /** All the movie types that we can export */
    String movieTypes[] = createMovieTypes();
    /**
     * Stays null when QuickTime for Java is not working; the methods that call utils assume it was
     * created.
     */
    QTUtils utils;
    
    MovieExporterViewer movieExporterViewer;
    /**
     * Create the types of movies we can save. The list and its order depend
     * on whether we are running on a Macintosh.
     */
    private String[] createMovieTypes() {
        if (OSTricks.usingMac) {
            // The first entry is in first position in the offered formats, so the order sets which
            // format is listed first.
            return new String[] { "mov", "avi", "dv", "mp4", "3gp", "m4v" };
        } else {
            return new String[] {"m4v", "mp4", "mov", "avi", "dv"};
        }
    }

    public QTAnimationExporter() {
    	this(null, new Hashtable<String, Object>());
    }
    
    public QTAnimationExporter(ApplicationFrame doc, Hashtable<String, Object> properties) {
        super(doc, properties);
        
        boolean success = QTMiddleMan.isQTJavaWorking();
        // Without working QuickTime, the exporter offers no formats at all.
        if (!success) {
            movieTypes = new String[] { };
        } else {
            utils = new QTUtils();
        }
        // The viewer is created after movieTypes is final, so it sees the emptied list when
        // QuickTime is unavailable.
        movieExporterViewer = new MovieExporterViewer(this, this);
	// Make the default export type PODCAST
        getExportSettings().setOption(MovieToolkit.ExportType.PODCAST.toString());
    }
    
    /**
     * Get the destination we should save the resulting data.
     */
    protected IOLocation getDestination() {
        return getDestination(movieExporterViewer.getSuffix());
    }
    
    /**
     * Get the atom-data info we should use when saving.
     */
    public String getAtomData(String type, PreferenceManager prefs) {
    	// Suffixes are converted to the type names QTUtils expects: 3GP becomes 3GPP, MP4 becomes
    	// MPG4 and DV becomes DVC. The same mapping appears in editMovieType and
    	// getMovieTypeDescription, so all three must change together.
    	if (type.toUpperCase().equals("3GP"))
    		type = "3GPP";
    	if (type.toUpperCase().equals("MP4"))
    		type = "MPG4";
    	if (type.toUpperCase().equals("DV"))
    		type = "DVC";
        // The settings are always looked up under USER_CHOICE, no matter what the current export
        // type is.
        return utils.getAtomData(type, MovieToolkit.ExportType.USER_CHOICE.toString(), prefs);
    }

    /**
     * @return false for m4v, true for every other movie type.
     */
    public boolean isMovieTypeEditable(String type) {
	// m4v has no settings dialog, so it is the only format that reports as not editable.
	if (type.equalsIgnoreCase("m4v")) return false;
	else return true;
    }

    /**
     * If the settings for a particular movie type have not been set in the past
     * -or- if the user explicitly wishes to set the settings again, then show
     * the movie settings dialog. Usually this dialog accesses the QuickTime
     * movie dialog.
     * 
     * @return true if the movie type settings were created or recreated.
     */
    public boolean editMovieType(String fileSuffix, JFrame host,
        Animation a, PreferenceManager prefs) {
    	if (fileSuffix.toUpperCase().equals("3GP"))
    		fileSuffix = "3GPP";
    	if (fileSuffix.toUpperCase().equals("MP4"))
    		fileSuffix = "MPG4";
    	if (fileSuffix.toUpperCase().equals("DV"))
    		fileSuffix = "DVC";
        return utils.showSettingsDialog(fileSuffix, MovieToolkit.ExportType.USER_CHOICE, 
        		host, a, prefs);
    }

    /**
     * Return the display values (or descriptions) for the specified fileType.
     */
    public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
    	if (fileType.toUpperCase().equals("3GP"))
    		fileType = "3GPP";
    	if (fileType.toUpperCase().equals("MP4"))
    		fileType = "MPG4";
    	if (fileType.toUpperCase().equals("DV"))
    		fileType = "DVC";
        return utils.getDescription(fileType, MovieToolkit.ExportType.USER_CHOICE, prefs);
    }
    
    /**
     * Get all the types of movie types that this exporter can export as. This
     * encompasses things like '.mov' and '.avi'.
     */
    public String[] getExportFormats() {
    	return movieTypes;
    }
    
    protected File exportAsTempFile(Animation a, TaskDescription task, 
        String ext, MovieToolkit.ExportType type,
        PreferenceManager preferences, Component host)
        throws MovieExportException {
	// utils is null when QuickTime is unavailable, but with no formats offered this path is not
	// expected to be reached.
	return utils.exportMovie(a, task, ext, type, preferences, host);	
    }

    /**
     * Return the type of exporter this is.
     */
    public String getType() {
        return Strings.Get("PixieExportDialog.type.movie");
    }
    
    public void install(InspectorLayout panel) {
        movieExporterViewer.install(panel);
    }
    
    public void updateControls() {
        movieExporterViewer.updateControls();
    }
    
    @Override
    protected boolean getShouldShowHideStudentNameCheckbox() {
    	return false;
    }
}
