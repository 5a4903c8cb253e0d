/*
 * Runs document exports (HTML sites, slideshows, EPUB, SWF, PDF and ZIP archives) either on a new
 * thread or on the caller's thread, and can show a completion dialog afterwards. Each public
 * publish method wraps its target, a local IOLocation or a Remote, in an anonymous generator whose
 * getWriter builds the destination and the writer, then passes it to the shared private publish
 * routine. That routine gets the writer, opens the generator, drives write with a progress
 * TaskDescription, and in a finally block finishes the progress and flushes the generator.
 * Afterwards it reports the writer's non-fatal errors. If feedback is on and write returned true,
 * it schedules showPublishComplete with the writer's index URL and warnings.
 */
package com.t4l.export;

import com.t4l.OSTricks;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.html.EPUBFlattenedWriter;
import com.t4l.export.html.HTMLFlattenedSlideshowWriter;
import com.t4l.export.html.HTMLSlideshowWriter;
import com.t4l.export.html.HTMLWriter;
import com.t4l.export.pdf.PDFWriter;
import com.t4l.export.swf.SWFWriter;
import com.t4l.export.swf.SlideshowSWFWriter;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationGroup;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.remote.Remote;
import com.t4l.online.OnlineDiskQuotaException;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.XMLHTMLSaxWriter;
import com.t4l.xml.XMLSaxSerializable;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Holds the host frame, which parents the dialogs and supplies progress tasks, and the project
 * type key that setExtension puts before each format suffix.
 */
public class SitePublisher {

    // //////////////////////////////////////////////////////////////////////
    // 	Protected
    // /////////////////////////////////////////////////////////////////////  

    protected interface ExportWriterGenerator {

        /**
         * Called on the publishing thread after getWriter and before writing; if getWriter throws,
         * open never runs but flush still does, so flush must cope with open having been skipped.
         */
        public void open();

        /**
         * Builds the destination and the writer; the implementations here wrap IOException in
         * RuntimeException, which publish's general Exception handler catches and prints.
         */
        public AbstractExportWriter getWriter();

        /**
         * Runs in publish's finally block whether or not open ran and whether or not writing
         * succeeded.
         */
        public void flush();
    }

    /**
     * Keeps the location's group registered with one consumer for the length of the export: open
     * adds the consumer and flush releases it.
     */
    public static abstract class LocationExportWriterGenerator implements ExportWriterGenerator {

        public final IOLocation location;

        /**
         * Group of the location, read in open; it may be null, and then no consumer is registered.
         */
        IOLocationGroup group;

        /**
         * Key returned by addConsumer; it stays null when open never ran or the location had no
         * group.
         */
        Object groupConsumerKey;

        LocationExportWriterGenerator(IOLocation loc) {
            location = loc;
        }

        public void open() {
            group = location.getGroup();
            if (group != null) {
                groupConsumerKey = group.addConsumer();
            }
        }

        public void flush() {
            // Tests the key rather than the group, because a null key covers both a skipped open
            // and a location without a group, and either way there is nothing to release.
            if (groupConsumerKey != null)
                group.releaseConsumer(groupConsumerKey);
        }
    }

    /**
     * Generator for Remote targets; open and flush do nothing, so getWriter is the only method
     * that does work.
     */
    public static abstract class RemoteExportWriterGenerator implements ExportWriterGenerator {

        Remote remote;

        RemoteExportWriterGenerator(Remote remote) {
            this.remote = remote;
        }

        public void open() {
        }

        public void flush() {
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // 	Variables
    // /////////////////////////////////////////////////////////////////////

    private final ApplicationFrame hostFrame;

    /**
     * Joined with a format suffix by setExtension to build the extension set on the location.
     */
    private final String projectTypeKey;
    
    // //////////////////////////////////////////////////////////////////////
    // 	Constructors
    // /////////////////////////////////////////////////////////////////////

    public SitePublisher(ApplicationFrame frame, String projectTypeKey) {
        // Parent for quota and completion dialogs and the source of new TaskDescriptions when the
        // caller supplies none.
        hostFrame = frame;
        this.projectTypeKey = projectTypeKey;
    }

    // //////////////////////////////////////////////////////////////////////
    // 	Methods
    // /////////////////////////////////////////////////////////////////////

    public void checkProjectValidity(ExportWriterGenerator generator) {
        // TODO: add project validity checking code
    }

    // non-blocking variant without an incoming task description
    private void publish(ExportWriterGenerator writerGenerator, VisualCanvas background,
            VisualCanvas foreground, Exportable[] pagesToExport,
            boolean showFeedback) {
        // Delegates with blocking false, so the export runs on a new thread and this method
        // returns at once, and passes no caller-supplied progress task.
        this.publish(false, writerGenerator, background, foreground, pagesToExport, showFeedback, null);
    }

    /**
     * Wraps the whole export in one Thread object; when blocking is true, calling run directly
     * executes the same body synchronously on the caller's thread and starts no new thread.
     * Exceptions are caught inside run, so none reach the caller.
     */
    private void publish(boolean blocking, ExportWriterGenerator writerGenerator, VisualCanvas background,
            VisualCanvas foreground, Exportable[] pagesToExport,
            boolean showFeedback, TaskDescription incomingTaskDescription) {

        // Named after the generator's runtime class so each export thread can be told apart.
        Thread t = new Thread("publishing " + writerGenerator.getClass().getName()) {
            public void run() {

                // Copied into a local because the body may replace a null incoming task with one
                // created by the host frame.
                TaskDescription taskDescription = incomingTaskDescription;
                checkProjectValidity(writerGenerator);
       
                // Stays false unless write returns true, and either catch forces it back to false,
                // so the completion dialog follows only a successful write.
                boolean showComplete = false;
                AbstractExportWriter ex = null;
                try {
                    // getWriter runs before open; if it throws, open is skipped, ex stays null and
                    // the finally block still flushes the generator.
                    ex = writerGenerator.getWriter();
                    
                    writerGenerator.open();

                    // When the writer reports that it is not writing, no progress is shown and
                    // showComplete stays false.
                    if (ex.isWriting()) {
                        // With no caller task, a new one spans 0 to the page count; a caller's
                        // task is reset to the same range instead, so 12 pages give progress 0 of
                        // 12, an empty note and the publishing title.
                        if (taskDescription == null) {
                            taskDescription = hostFrame.createTaskDescription(0, pagesToExport.length,
                                    "", Strings.Get("publishingSiteDialogTitle"));
                        }
                        else {
                            taskDescription.setNote("");
                            taskDescription.setTitle(Strings.Get("publishingSiteDialogTitle"));
                            taskDescription.setProgress(0, pagesToExport.length);
                        }
                        // The writer's boolean result decides whether the completion dialog is
                        // offered.
                        showComplete = ex.write(background, foreground, pagesToExport,
                                taskDescription);

                        taskDescription.finish();
                    }
                    
                    boolean failed = false;	

                    if(showComplete)
                    	showComplete = !failed;
                }
                catch (OnlineDiskQuotaException odqe) {
                    showComplete = false;
                    MessageDialog.showErrorDialog(hostFrame, Strings.Get("K12Share.DiskQuotaExceeded"));
                }
                catch (Exception e) {
                    showComplete = false;
                    // TODO Find a good way to report exception here
                    e.printStackTrace();
                }
                finally {
                    // Finishes progress even when writing threw; the null check covers a throw
                    // before a task existed, for example getWriter failing with no caller task.
                    if (taskDescription != null) {
                        taskDescription.finish();
                    }
                    // Runs on every path, so a location group's consumer is released even when the
                    // export fails.
                    writerGenerator.flush();
                }

                // the writer may not have been created if its construction failed
                if (ex == null)
                    return;
				
                // Report any non-fatal errors that may have occurred during export
                ex.reportNonFatalErrors();				
                
                // The dialog needs both the caller's feedback flag and a true result from write.
                if (showFeedback && showComplete) {

                    // URL and warnings are read here on the publishing thread into finals so the
                    // anonymous Runnable can capture them.
                    final java.net.URL url = ex.getIndexURL();
                    final Set<LocalizedString> warnings = ex.getWarnings();
                    Runnable dialogRunnable = new Runnable() {
                        public void run() {
                            showPublishComplete(hostFrame, url,warnings);
                        }
                    };
                    // Hands the dialog to DialogManager.showLater rather than opening it directly
                    // from the publishing thread.
                    DialogManager.showLater(hostFrame, dialogRunnable);

                }
            }
        };        
        // In blocking mode, publish returns only after writing, cleanup and error reporting are
        // done; the completion dialog is still deferred through showLater.
        if (blocking) {
            t.run();
        }
        else {
            t.start();
        }
    }

    /**
     * Writes an HTML site into a directory without blocking; showFeedback decides whether the
     * completion dialog appears. No extension is set for this target.
     */
    public void publishHTML(final VisualCanvas background,final VisualCanvas foreground,
            final Exportable[] pagesToExport, final IOLocation directory,final VisualCanvasSlideShowSettings settings,
            boolean showFeedback) {
        publish(new LocationExportWriterGenerator(directory) {

            public AbstractExportWriter getWriter() {

                try {
                    // The destination is built inside getWriter, so it is created on the
                    // publishing thread and its IOException is handled by publish.
                    LocationFolderWriterDestination destination = new LocationFolderWriterDestination(
                            directory);

                    return new HTMLWriter(destination, settings);
                }
                catch (IOException e) {
                    // IOException is checked and getWriter declares none, so it becomes the cause
                    // of a message-less RuntimeException, which publish catches and prints.
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, showFeedback);
    }

    // -----------------------------------

    public void publishHTML(final VisualCanvas background,final VisualCanvas foreground,
            final Exportable[] pagesToExport,final Remote remote,final VisualCanvasSlideShowSettings settings,
            boolean showFeedback) {
        // Writes the same HTML output to a remote folder; the remote generator's open and flush do
        // nothing.
        publish(new RemoteExportWriterGenerator(remote) {

            public AbstractExportWriter getWriter() {
                try {
                    RemoteFolderWriterDestination destination = new RemoteFolderWriterDestination(
                            remote);
                    return new HTMLWriter(destination, settings);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, showFeedback);
    }

    // -----------------------------------

    public void publishHTMLSlideshow(
            final VisualCanvas background,
            final VisualCanvas foreground,

            final Exportable[] pagesToExport, final IOLocation directory,
            final VisualCanvasSlideShowSettings settings) {

        // The extension is applied on the calling thread before publishing starts, so the location
        // is tagged even if writing later fails.
        setExtension(directory, "html");
        
        // Slideshow exports always pass true for feedback, so a successful write always offers the
        // completion dialog.
        publish(new LocationExportWriterGenerator(directory) {

            public AbstractExportWriter getWriter() {

                try {
                    LocationFolderWriterDestination destination = new LocationFolderWriterDestination(
                            directory);

                    return new HTMLSlideshowWriter(destination, settings);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

  
    // -----------------------------------

    public void publishHTMLAndXML(final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport,
            final XMLSaxSerializable xmlSerializable,
            final MetaInfo.EmbeddedPreviews embeddedPreview,
            final IOLocation directory,
            final VisualCanvasSlideShowSettings settings,
            final Class<? extends HTMLWriter> writerClass,
            final ExportableFilter filter,
            boolean showFeedback, boolean blocking, final TaskDescription taskDescription) { 

        // The only public variant that exposes blocking mode and a caller's progress task; the XML
        // writer receives the HTMLWriter subclass to use together with the content, previews and
        // filter.
        publish(blocking, new LocationExportWriterGenerator(directory) {

            public AbstractExportWriter getWriter() {

                try {
                    LocationFolderWriterDestination dest = new LocationFolderWriterDestination(directory);
                
                    return new XMLHTMLSaxWriter(writerClass, dest, xmlSerializable, settings,
                            embeddedPreview, filter);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, showFeedback, taskDescription);
    }

   // -----------------------------------

    public void publishHTMLFlattenedSlideshow(
        final VisualCanvas background,
        final VisualCanvas foreground,

        final Exportable[] pagesToExport,
        final IOLocation directory,

        final ExportableFilter filter, 
        final VisualCanvasSlideShowSettings settings) {

        setExtension(directory, "html");

        publish(new LocationExportWriterGenerator(directory) {

            public AbstractExportWriter getWriter() {

                try {
                    LocationFolderWriterDestination destination 
                    	= new LocationFolderWriterDestination(directory);
                    // The filter passed by the caller goes to the writer along with the settings.
                    return new HTMLFlattenedSlideshowWriter(destination, filter, settings);
                    
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

    public void publishEPUB(
        final VisualCanvas background,
        final VisualCanvas foreground,

        final Exportable[] pagesToExport,
        final IOLocation epubFile,
        final ExportableFilter filter, 
        final VisualCanvasSlideShowSettings settings) {

        // EPUB output is tagged with the html suffix, the same suffix the HTML slideshow and ZIP
        // exports use.
        setExtension(epubFile, "html");
        
        publish(new LocationExportWriterGenerator(epubFile) {

            public AbstractExportWriter getWriter() {
                try {
                    // The single output file is wrapped in a ZipWriterDestination so the writer
                    // sees a folder whose paths become archive entries; that destination writes
                    // the mimetype entry stored rather than compressed.
                    FileWriterDestination fileDestination 
                    	= new LocationFileWriterDestination(epubFile);
                    FolderWriterDestination folderDestination 
                    	= new ZipWriterDestination(fileDestination);
                    return new EPUBFlattenedWriter(folderDestination, filter, settings);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException();
                    e2.initCause(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

 
    // convenience method for handling k12share requirement that a publishing extension be present

    private void setExtension(IOLocation directory, String extension) {
        // Has an effect only for the one location subtype tested here; for any other location the
        // call does nothing. With key "proj" and "swf", the extension set is "proj.swf".
        if (directory instanceof K12ShareProjectLocation)
            ((K12ShareProjectLocation) directory).setExtension(projectTypeKey + "." + extension);
    }
   
   // -----------------------------------

    public void publishSWF(final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport, final IOLocation dest, final ExportableFilter filter) {

        setExtension(dest, "swf");

        publish(new LocationExportWriterGenerator(dest) {

            public AbstractExportWriter getWriter() {
                return new SWFWriter(
                        new LocationFolderWriterDestination(dest), filter);
            }

        }, background, foreground, pagesToExport, true);
    }
 
    public void publishSlideshowSWF(final VisualCanvas background,
        final VisualCanvas foreground,
        final Exportable[] pagesToExport,
        final IOLocation dest,
        final VisualCanvasSlideShowSettings
        settings) {

        setExtension(dest, "swf");
        
        publish(new LocationExportWriterGenerator(dest) {

                public AbstractExportWriter getWriter() {

                    // This writer receives the location itself rather than a destination object.
                    return new SlideshowSWFWriter(dest, settings);
                }

            }, background, foreground, pagesToExport, true);
    }

   // -----------------------------------
    
    public void publishPDF(
            final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport, final IOLocation loc,
            final ExportableFilter filter,
            final VisualCanvasSlideShowSettings settings) {

        setExtension(loc, "pdf");
                
        publish(new LocationExportWriterGenerator(loc) {

            public AbstractExportWriter getWriter() {
                // PDF output goes to a single-file destination, not a folder.
                return new PDFWriter(new LocationFileWriterDestination(loc), filter, settings);
            }

        }, background, foreground, pagesToExport, true);
    }
    

    public void publishPDF(final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport, final Remote remote,
            final String fileName, final ExportableFilter filter,
            final VisualCanvasSlideShowSettings settings) {

        // The remote PDF takes an explicit file name and sets no extension.
        publish(new RemoteExportWriterGenerator(remote) {

            public AbstractExportWriter getWriter() {
                return new PDFWriter(new RemoteFileWriterDestination(remote, fileName), filter,
                        settings);
            }

        }, background, foreground, pagesToExport, true);
    }

    // -----------------------------------
    
    public void publishZIP(
            final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport, final IOLocation zipFile,
            final VisualCanvasSlideShowSettings settings) {

        setExtension(zipFile, "html");
        
        publish(new LocationExportWriterGenerator(zipFile) {

            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination = new LocationFileWriterDestination(
                            zipFile);
                    FolderWriterDestination folderDestination = new ZipWriterDestination(
                            fileDestination);
                    return new HTMLWriter(folderDestination, settings);
                }
                catch (IOException e) {
                    // The cause constructor also copies the IOException's text into the message,
                    // which the initCause form used above does not do.
                    RuntimeException e2 = new RuntimeException(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

    public void publishZIP(final VisualCanvas background,
            final VisualCanvas foreground,
            final Exportable[] pagesToExport, final Remote remote,
            final String fileName, final VisualCanvasSlideShowSettings settings) {

        // Zips HTML output into a named remote file; no extension is set, because the target is
        // not a location.
        publish(new RemoteExportWriterGenerator(remote) {

            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination = new RemoteFileWriterDestination(remote,
                            fileName);
                    FolderWriterDestination folderDestination = new ZipWriterDestination(
                            fileDestination);
                    return new HTMLWriter(folderDestination, settings);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

    // -----------------------------------
    public void publishSWFZIP(final VisualCanvas background,
            final VisualCanvas foreground,

            final Exportable[] pagesToExport,
            final IOLocation zipFile,
            final ExportableFilter filter) {


        // SWF content packed into a zip still gets the swf suffix.
        setExtension(zipFile, "swf");
        
        publish(new LocationExportWriterGenerator(zipFile) {

            public AbstractExportWriter getWriter() {
                try {
                    FileWriterDestination fileDestination = new LocationFileWriterDestination(
                            zipFile);
                    FolderWriterDestination folderDestination = new ZipWriterDestination(
                            fileDestination);
                    return new SWFWriter(folderDestination, filter);
                }
                catch (IOException e) {
                    RuntimeException e2 = new RuntimeException(e);
                    throw e2;
                }
            }

        }, background, foreground, pagesToExport, true);
    }

    //-----------------------------------

    // /// feedback dialog stuff

    public static void showPublishComplete(JFrame parent, java.net.URL url, Collection<LocalizedString> warnings) {

        // On the OS version flagged in OSTricks, waits 250 ms before building the dialog; any
        // exception from the sleep is ignored.
        if (OSTricks.usingOSX103) {
            try {
                Thread.sleep(250);
            }
            catch (Exception e) {
            }
        }

        String[] options;
         
        String text;
        // A null URL, such as the one ZipWriterDestination.getIndexURL returns, removes the View
        // button and selects the message without a view option.
        boolean launch = (url != null);
        if (launch) {
            // View is listed first, so choice 0 means View; with a single option, 0 means OK,
            // which is why launch is checked again below.
            options = new String[] {
                    Strings.Get("publishedFinishedView"), Strings.Get("publishedFinishedOK") };

            text = Strings.Get("publishedFinishedMessage");
        }
        else {
            options = new String[] { Strings.Get("publishedFinishedOK") };

            text = Strings.Get("publishedFinishedMessageNoView");
        }
        
        // Each warning becomes its own bullet line after a blank line and a header; two warnings,
        // for example, add the header and then two lines that each start with a bullet.
        if(warnings != null && warnings.size() > 0) {
        	text += "\n\n" + Strings.Get("SitePublisher.ExportHasWarnings");
        	Iterator<LocalizedString> iter = warnings.iterator();
        	while(iter.hasNext()) {
        		LocalizedString w = iter.next();
        		text += "\n\u2022 " + w.getLocalizedText();
        	}
        }

        int c = MessageDialog.showDialog(parent, Strings.Get("publishedFinishedDialogTitle"),
                MessageDialog.INFORMATION_ICON, text, null, options, null, null, null, true);

        // The URL is opened only when View was chosen; if opening fails, the failure is written to
        // stderr and no dialog is shown.
        if (c == 0 && launch) {
            if (!OSTricks.openURL(url))
                System.err.println("Couldn't open URL: " + url);
        }
    }

}
