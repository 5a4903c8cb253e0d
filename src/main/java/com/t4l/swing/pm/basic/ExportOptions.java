/*
 * Shared constants for the export choices: icons loaded through Tech4Learning.getIcon, short
 * identifier strings for each export destination and export type, and key strings for export
 * settings.
 */
package com.t4l.swing.pm.basic;

import com.t4l.Tech4Learning;

import javax.swing.Icon;

public interface ExportOptions {

    /**
     * Every icon is loaded once, when the interface is first initialized, and is shared by every
     * class that reads it.
     */
    public static final Icon EXPORT_COMPUTER_ICON = Tech4Learning.getIcon("resources/saveLocal.png");
    public static final Icon EXPORT_K12SHARE_ICON = Tech4Learning.getIcon("resources/saveK12Share.png");
    public static final Icon EXPORT_FTP_ICON = Tech4Learning.getIcon("resources/projectMenuExport.png");
    public static final Icon EXPORT_HTML_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportHTML_80.png");
    public static final Icon EXPORT_EPUB_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportEPub_80.png");
    public static final Icon EXPORT_PDF_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportPDF_80.png");
    public static final Icon EXPORT_IMAGES_ICON = Tech4Learning.getIcon("swing/pm/basic/resources/exportImage2_80.png");

    /**
     * The movie icon comes from the animation export resources rather than the basic export
     * resources.
     */
    public static final Icon EXPORT_MOVIE_ICON = Tech4Learning.getIcon("animation/export/presentation_button.png");
    
    /**
     * These three destination identifiers are plain strings, so renaming the constant is harmless
     * but changing its text changes the identifier.
     */
    public static final String DEST_LOCAL_OPTION = "local";
    public static final String DEST_K12SHARE_OPTION = "k12share";
    public static final String DEST_FTP_OPTION = "ftp";

    /**
     * Each of these five type identifiers is distinct.
     */
    public static final String TYPE_PDF_OPTION = "pdf";
    public static final String TYPE_HTML_OPTION = "html";
    public static final String TYPE_EPUB_OPTION = "epub";
    public static final String TYPE_MOVIE_OPTION = "movie";
    public static final String TYPE_IMAGE_OPTION = "image";
    
        
    /**
     * These key strings mix dotted and camel-case spellings, so each must be used exactly as
     * written.
     */
    public static final String TYPE = "type";
    public static final String DEST = "dest";
    public static final String DIALOG_TITLE = "dialog.title";
    public static final String FILE_EXTENSION = "file.extension";
    public static final String IS_DIRECTORY = "is.directory";
    public static final String SIZE = "size";
    public static final String HIDE_STUDENT_NAME = "hideStudentName";
    
    
}
