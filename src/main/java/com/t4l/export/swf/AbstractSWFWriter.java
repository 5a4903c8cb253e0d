/*
 * Base for exports that package a project as an SWF plus an HTML player page in a destination
 * folder. Resources added while writing go through DualResourceManager, which sorts them by name
 * prefix into HTML-side files, conditional files, or a zip. flushResources zips the zip-bound set
 * and hands those bytes to the subclass's writePayloadToSWF. It then builds index.html from a
 * template and writes the HTML-side files, plus the conditional ones when the subclass asks for
 * them. A subclass's write must set firstCanvas and the four size fields before calling
 * flushResources.
 */
package com.t4l.export.swf;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.debug.Debugger;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.html.HTMLResourceManager;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.ZipResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.DataFormatException;
import java.util.zip.ZipOutputStream;

public abstract class AbstractSWFWriter extends AbstractExportWriter
{
    protected final FolderWriterDestination destination;
    /**
     * Set by the subclass's write to the first exported object. It is used for the project size
     * and the preview image.
     */
    protected VisualCanvas firstCanvas;

    /**
     * Pixel size of the project as the subclass measures it. SlideshowSWFWriter passes it as the
     * SWF frame size.
     */
    int projectHeight;
    int projectWidth;
    /**
     * Text put into the player page as its size. It may be a number or a percentage such as
     * "100%".
     */
    String htmlProjectHeight;
    String htmlProjectWidth;

    protected AbstractSWFWriter(final FolderWriterDestination dest)
    {
        this.destination = dest;
    }

    @Override
    protected final ResourceManager createResourceManager()
    {
        return new DualResourceManager();
    }

    @Override
    public final boolean isWriting()
    {
        return destination.isInitialized();
    }

    @Override
    public final void flushResources() throws Exception
    {
        // The cast relies on rm having been built by createResourceManager, which is final here
        // and returns a DualResourceManager.
        DualResourceManager drm = (DualResourceManager)rm;
        ByteArrayOutputStream byteos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(byteos);
        drm.zipFiles.flush(zos);
        // Closing the zip stream writes the archive's central directory, so the byte array is a
        // complete zip only after this line.
        zos.close();

        byte[] zippedPayload = byteos.toByteArray();
        byteos.close();
        // In debug mode the raw zip is also saved as payload.zip in the destination so it can be
        // inspected.
        if(Debugger.isDebugging())
        {
            OutputStream os = destination.getOutputStream("payload.zip");
            os.write(zippedPayload);
            os.close();
        }

        final String filteredName = HTMLResourceManager.stripResourceName(destination.getName(), false);

        // The SWF is written before the page is generated. The page refers to the SWF through
        // filteredName.
        writePayloadToSWF(zippedPayload, filteredName);

        // The constructor mapped every type to the "resources/" prefix. Setting an empty prefix
        // before index.html is added lets that page be filed at the folder root.
        drm.htmlFiles.addTypeFilter("*", "");

        destination.setIndexResourceName("index.html");

        drm.htmlFiles.addUniqueResource("index.html", new EncodedResourceWriter()
        {
            @Override
            public void encodeResource(OutputStream out) throws IOException
            {
                // The page is built only when the resource is encoded. The SWFPlayer.html template
                // stored beside this class is read, and its placeholder tokens are filled in.
                byte[] playerHTMLBytes =
                    MiscIO.readInputStream(AbstractSWFWriter.class.getResourceAsStream("resources/SWFPlayer.html"), null, 2000);
                String playerHTML = new String(playerHTMLBytes, "UTF-8");
                // replace copies each replacement literally, so a '$' or '\' in a project name or
                // localized text is kept as is.
                playerHTML = playerHTML.replace("T4L_SWF_FILE_COMMENT", Strings.Get("SWFWriter.FileComment", Application.getApplicationName()));
                playerHTML = playerHTML.replace("T4L_PROJECT_TITLE", destination.getName());
                playerHTML = playerHTML.replace("T4L_PROJECT_NAME", filteredName);

                // Both size strings are set by the subclass's write() before flushResources. A
                // null here makes replace throw NullPointerException.
                playerHTML = playerHTML.replace("T4L_PROJECT_HEIGHT", htmlProjectHeight);
                playerHTML = playerHTML.replace("T4L_PROJECT_WIDTH", htmlProjectWidth);

                playerHTML = playerHTML.replace("T4L_COPY_SWF_BEGIN", Strings.Get("SWFWriter.CopyHTMLCode.Begin"));
                playerHTML = playerHTML.replace("T4L_COPY_SWF_END", Strings.Get("SWFWriter.CopyHTMLCode.End"));
                out.write(playerHTML.getBytes("UTF-8"));
            }

            // Returns false, so the generated page is never treated as comparable with another
            // resource.
            public boolean isComparable()
            {
                return false;
            }
        });
        // The HTML-side files are written straight to the destination. The zip-bound ones are
        // already inside the SWF.
        flushResourcesToFiles(drm.htmlFiles.getResourceTable(), taskDescription, destination, new Hashtable(), new Hashtable());
        // Conditional files are written only when the subclass asks. Otherwise the "fsonly/" names
        // exist only as null-writer entries in htmlFiles.
        if(isUsingConditionalHTML())
        {
            flushResourcesToFiles(drm.conditionalHTMLFiles.getResourceTable(), taskDescription, destination,
                new Hashtable(), new Hashtable());
        }
    }

    protected abstract boolean isUsingConditionalHTML();

    protected abstract void writePayloadToSWF(byte[] zippedPayload, String filteredName) throws IOException, DataFormatException;

    /**
     * Called before each progress step. A finished task is taken as a cancel and aborts the export
     * with UserCancelledException. A null task is ignored.
     */
    protected final void updateFeedback(TaskDescription taskDescription, int progress)
    {
        if(taskDescription != null)
        {
            if(taskDescription.isFinished())
                throw new UserCancelledException();

            taskDescription.setProgress(progress);
        }
    }


    public final URL getIndexURL()
    {
        return destination.getIndexURL();
    }

    /**
     * Sends each added resource to one of three managers by its name prefix, and strips the prefix
     * before handing it on.
     */
    protected static class DualResourceManager implements ResourceManager
    {
        private static final String PREFIX = "resources/";
        private static final String CONDITIONAL_PREFIX = "fsonly/";

        ZipResourceManager zipFiles = new ZipResourceManager();
        HTMLResourceManager htmlFiles;
        HTMLResourceManager conditionalHTMLFiles;

        public DualResourceManager()
        {
            htmlFiles = new HTMLResourceManager();
            htmlFiles.addTypeFilter("*", PREFIX);
            conditionalHTMLFiles = new HTMLResourceManager();
            conditionalHTMLFiles.addTypeFilter("*", PREFIX);
        }

        /**
         * For example, "resources/a.png" goes to htmlFiles as "a.png" and "c.xml" goes into the
         * zip. "fsonly/b.js" is first registered in htmlFiles as "b.js" with a null writer, and
         * the name htmlFiles returns is the one the conditional set uses, so both sets agree on
         * that name.
         */
        public String addResource(String resourceName, ResourceWriter writer)
        {
            if(resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addResource(resourceName, writer);
            }
            else if(resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addResource(resourceName, null);
                return conditionalHTMLFiles.addResource(resourceName, writer);
            }

            return zipFiles.addResource(resourceName, writer);
        }

        public String addUniqueResource(String resourceName, ResourceWriter writer)
        {
            if(resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addUniqueResource(resourceName, writer);
            }
            else if(resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addUniqueResource(resourceName, null);
                return conditionalHTMLFiles.addUniqueResource(resourceName, writer);
            }

            return zipFiles.addUniqueResource(resourceName, writer);
        }

        /**
         * Routes like the other overloads. For "fsonly/" names, the reservation in htmlFiles uses
         * the two-argument form, without the priority.
         */
        public String addUniqueResource(String resourceName, ResourceWriter writer, int priority)
        {
            if(resourceName.startsWith(PREFIX))
            {
                resourceName = resourceName.substring(PREFIX.length());
                return htmlFiles.addUniqueResource(resourceName, writer, priority);
            }
            else if(resourceName.startsWith(CONDITIONAL_PREFIX))
            {
                resourceName = resourceName.substring(CONDITIONAL_PREFIX.length());
                resourceName = htmlFiles.addUniqueResource(resourceName, null);
                return conditionalHTMLFiles.addUniqueResource(resourceName, writer, priority);
            }

            return zipFiles.addUniqueResource(resourceName, writer, priority);
        }

        /**
         * The ID comes from the zip manager alone.
         */
        public long getID()
        {
            return zipFiles.getID();
        }
    }
}
