package com.t4l.export.html;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTMLWriter extends AbstractHTMLWriter {

    FolderWriterDestination destination;

    public HTMLWriter(FolderWriterDestination destination, VisualCanvasSlideShowSettings settings) throws IOException {
        super(settings);
        this.destination = destination;
    }
    protected boolean openAndCloseSession = true;
    protected boolean preexisting = false;

    public void setOpenAndCloseSession(boolean openAndCloseSession) {
        this.openAndCloseSession = openAndCloseSession;
    }

    @Override
    public boolean isWriting() {
        return destination.isInitialized();
    }

    /**
     * takes a VisualScrollPane that contains a VisualTextBox which doesn't
     * export very well to HTML
     * If it finds one, then replace this scrollpane with a VisualImage of the scrollpane
     */
    ExportableFilter htmlFilter;

    {
        htmlFilter = new ExportableFilter() {

            public Exportable filterExportable(Exportable exportable) {
                if (exportable instanceof VisualScrollPane) {
                    VisualScrollPane vsp = (VisualScrollPane) exportable;
                    if (vsp.getChildAt(0) instanceof VisualTextBox) {
                        VisualTextBox vtb = (VisualTextBox) vsp.getChildAt(0);
                        // Only text the HTML exporter can't render gets rasterized; compatible
                        // text boxes pass through unchanged.
                        if (!HTMLExporter.isTextHTMLCompatible(vtb)) {
                            Rectangle rect = vsp.getBounds().getBounds();
                            BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D g = bi.createGraphics();
                            g.setRenderingHints(MiscAWT.getQualityHints());
                            g.translate(-rect.x, -rect.y);
                            vsp.paint(g, false);
                            g.dispose();
                            VisualImage img = new VisualImage(bi);
                            img.setUntransformedBounds(rect);
                            return img;
                        }
                    }
                }
                // Anything that isn't a scroll pane wrapping an incompatible text box is returned
                // unchanged.
                return exportable;
            }

        };
    }

    @Override
    public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception {
        if (taskDescription == null) {
            taskDescription = new TaskDescription();
        }
        this.taskDescription = taskDescription;
        TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
        TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();
        setupSubtask.setMaximum(exportedObjects.length);
        setupSubtask.setIndeterminate(false);
        setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));
        try {
            // This must be sampled before open() and mkdir() create the destination, otherwise
            // every cancel would look like a preexisting folder.
            preexisting = destination.destinationExists();
            if (openAndCloseSession) {
                destination.open();
            }
            // The old map has to be read before anything is written, because it drives both the
            // skip-unchanged check and the stale-file deletion.
            readOldFiles(destination, "resources/site_files.map");

            //create the folders
            destination.mkdir();
            destination.mkdir("resources");
            destination.mkdir("images");
            destination.mkdir("scripts");

            for (int i = 0; i < exportedObjects.length; i++) {
                taskDescription.checkCancellation();
                setupSubtask.setProgress(i);
                String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[i]);
                // The first exported object's page becomes the index when the destination has none
                // yet.
                if (destination.getIndexURL() == null) {
                    destination.setIndexResourceName(filename);
                }
                StringWriter htmlString = new StringWriter();
                BufferedWriter html = new BufferedWriter(htmlString);
                // The style and script managers are shared across pages, so they are cleared
                // before each page to keep one page's rules out of the next.
                style.reset();
                javaScript.reset();

                VisualCanvas currentCanvas = null;
                if (exportedObjects[i] instanceof VisualCanvas) {
                    currentCanvas = (VisualCanvas) exportedObjects[i];
                }
                String baseURL = destination.getBaseURL() == null ? null : destination.getBaseURL().toURI().toString();

                String urlExtension = StringUtils.defaultString(destination.getURLExtension());

                HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(html, "", rm, style, javaScript, baseURL, urlExtension, currentCanvas, background, foreground, settings == null ? null : settings.getDimensions());
                HTMLExporter exporter = new HTMLExporter();
                exporter.setFilter(htmlFilter);
                exporter.export(exportedObjects[i], context);
                addWarnings(exporter.getWarnings());
                exporter.processErrors(this);

                StringWriter finalPage = new StringWriter();
                BufferedWriter finalWriter = new BufferedWriter(finalPage);
                writePage(finalWriter, exportedObjects[i], context, htmlString);
                finalWriter.close();
                byte[] pageBytes = finalPage.toString().getBytes();
                long pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pageBytes));

                boolean needToWrite = true;
                // A page is rewritten unless a positive CRC matches the one recorded for the same
                // filename in the previous map, so unchanged pages are left alone; a CRC of zero
                // or less always forces a write.
                if (pageCRC > 0) {
                    if (previousFiles.get(filename) != null) {
                        long previousCRC = previousFiles.get(filename).longValue();
                        needToWrite = previousCRC != pageCRC;
                    }
                }

                if (needToWrite) {
                    OutputStream fileOut = destination.getOutputStream(filename);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
                    writer.write(finalPage.toString());
                    writer.close();
                }
                finalPage.close();

                // The CRC is recorded even when the write was skipped, so the next map still lists
                // every current page.
                writtenFiles.put(filename, new Long(pageCRC));
                // Whatever remains in previousFiles after the loop is treated as stale and
                // deleted, so each page produced now must be removed from it here.
                if (previousFiles.containsKey(filename)) {
                    previousFiles.remove(filename);
                }

            }
            flushResources();
            taskDescription.checkCancellation();


            tearDownSubtask.setMaximum(exportedObjects.length);
            tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
            tearDownSubtask.setIndeterminate(true);
            // The new map is written before stale entries are deleted, so it lists only files from
            // this run.
            writeWrittenFiles(destination,"resources/site_files.map");
            Enumeration keys = previousFiles.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                destination.delete(key);
            }           
            if(openAndCloseSession){
                destination.close();
            }
            return true;
        } catch (UserCancelledException uce) {
            if (openAndCloseSession && destination != null) {
                // On cancel, a destination that existed before keeps its contents (a share project
                // only has its save session cancelled), while one created by this run is deleted
                // entirely.
                if(preexisting){
                    if(destination instanceof LocationFolderWriterDestination && ((LocationFolderWriterDestination) destination).getRoot() instanceof K12ShareProjectLocation){
                        K12ShareProjectLocation k12ShareLocation = (K12ShareProjectLocation)((LocationFolderWriterDestination) destination).getRoot();
                        k12ShareLocation.getConnection().cancelSaveSession(k12ShareLocation.getProject());
                    }                    
                } else {
                    destination.delete(null);
                }
            }
            return false;
        }
    }

    @Override
    public void flushResources() throws IOException {
        Map<String, ResourceWriter> resourceTable = ((HTMLResourceManager) rm).getResourceTable();
        flushResourcesToFiles(resourceTable, taskDescription, destination, previousFiles, writtenFiles);
    }

    @Override
    protected String getSavedFromString() {
        // Empty so that pages carry no "saved from" marker.
        return "";
    }

    /**
     * @return the URL or null if not found
     */
    @Override
    public URL getIndexURL() {
        return destination.getIndexURL();
    }

    public FolderWriterDestination getDestination() {
        return destination;
    }

    @Override
    public void handleCancellation() throws UserCancelledException {
        try {
            if (destination instanceof LocationFolderWriterDestination) {
                LocationFolderWriterDestination lfwd = (LocationFolderWriterDestination) destination;
                IOLocation root = lfwd.getRoot();
                if (root instanceof K12ShareProjectLocation) {
                    K12ShareProjectLocation projectLocation = (K12ShareProjectLocation) root;
                    K12ShareLocation parent = (K12ShareLocation) projectLocation.getParent();
                    // For a share project the session is committed and closed before the project
                    // is deleted; other roots are closed first and then removed from disk.
                    parent.getConnection().commitSaveSession(projectLocation.getProject());
                    parent.getConnection().closeProject(projectLocation.getProject());
                    parent.getConnection().deleteProject(projectLocation.getProject());
                } else {
                    destination.close();
                    lfwd.getRoot().delete();
                }
            }
        } catch (ClassCastException cce) {
            ErrorManager.println(cce);
            try {
                destination.close();
            } catch (IOException e) {
                ErrorManager.println(e);
            }
        } catch (IOException e) {
            ErrorManager.println(e);
        } finally {
            super.handleCancellation();
        }
    }
}
