/*
 * Exports a whiteboard project as an SWF player. write runs SWFExporter over the background, the
 * foreground and each content page, builds project.xml from the result, adds it as a zip resource,
 * and calls flushResources. The flush passes the zip back to writePayloadToSWF. That method picks
 * a player template by the access flags the export set on exportContext, then fills the template's
 * payload and preview blobs. exportContext is created in write, and both overrides read it, so
 * they work only after write has reached the flush.
 */
package com.t4l.export.swf;

import com.google.common.collect.Maps;
import com.t4l.doc.writer.StringResourceWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.swf.SWFBlobReplacer;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.StaxFactory;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.xml.stream.XMLStreamWriter;

public class SWFWriter extends AbstractSWFWriter
{
    /**
     * Created in write. The export fills its access flags and frame size, which later choose the
     * template, decide whether conditional files are written, and set the SWF frame.
     */
    SWFExporter.SWFExportContext exportContext;

    public SWFWriter(FolderWriterDestination dest, ExportableFilter filter)
    {
        super(dest);
        setFilter(filter);
    }

    @Override
    public boolean write(VisualCanvas background, VisualCanvas foreground,
        Exportable[] exportedObjects, TaskDescription taskDescription)
        throws Exception
    {
        this.taskDescription = taskDescription;

        // The first exported object must be a VisualCanvas. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        firstCanvas = (VisualCanvas)exportedObjects[0];

        projectHeight = firstCanvas.getHeight();
        projectWidth = firstCanvas.getWidth();

        htmlProjectHeight = Integer.toString(projectHeight);
        htmlProjectWidth = Integer.toString(projectWidth);

        if(taskDescription != null)
        {
            // Steps run 0 for the background, 1 for the foreground, then 2 to length+1 for the
            // pages. For example, 3 pages give steps 0 to 4 against a maximum of 5.
            taskDescription.setMaximum(exportedObjects.length + 2);
            taskDescription.setIndeterminate(false);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step1"));
        }
        destination.open();

        StringWriter inner = new StringWriter();
        XMLStreamWriter writer = StaxFactory.getStreamWriter(inner, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");

        SWFExporter exporterImpl = new SWFExporter();
        exporterImpl.setFilter(getFilter());
        exportContext = new SWFExporter.SWFExportContext(writer, rm);
        writer.writeStartElement("wbproject");

        writer.writeStartElement("masterPages");
        // Besides reporting progress, this throws if the user has cancelled.
        updateFeedback(taskDescription, 0);
        exporterImpl.export(background, exportContext);
        updateFeedback(taskDescription, 1);
        exporterImpl.export(foreground, exportContext);
        writer.writeEndElement();

        writer.writeStartElement("contentPages");
        for(int a=0;a<exportedObjects.length;a++)
        {
            updateFeedback(taskDescription, a+2);
            exporterImpl.export(exportedObjects[a], exportContext);
        }
        writer.writeEndElement();

        // Closes wbproject, the only element still open.
        writer.writeEndElement();
        writer.flush();

        // The name has no "resources/" prefix, so the DualResourceManager puts project.xml into
        // the zip payload.
        rm.addResource("project.xml", new StringResourceWriter(inner.toString()));


        // create a folder
        destination.mkdir();
        // HTML-side resources are filed under this folder by the "resources/" type filter.
        destination.mkdir("resources");

        flushResources();

        addWarnings(exporterImpl.getWarnings());
        // process errors after adding warnings to the log
        exporterImpl.processErrors(this);

        if(taskDescription != null)
        {
            taskDescription.setMaximum(exportedObjects.length);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step3"));
            taskDescription.setIndeterminate(true);
        }
        destination.close();
        return true;
    }

    @Override
    protected void writePayloadToSWF(byte[] zippedPayload, final String filteredName)
        throws IOException, DataFormatException
    {
        OutputStream os = destination.getOutputStream(filteredName + ".swf");
        InputStream templateStream;
        // Local access selects the fsonly template. If net access is needed as well, a warning is
        // added, but the fsonly template is still used.
        if(exportContext.requiresLocalAccess)
        {
            if(exportContext.requiresNetAccess)
                addWarning(new LocalizedString.Basic("SWFExporter.Warning.LocalAndNetAccess"));
            templateStream = SWFWriter.class.getResourceAsStream("resources/wbplayer_template_fsonly.swf");
        }
        else
        {
            templateStream = SWFWriter.class.getResourceAsStream("resources/wbplayer_template_net.swf");
        }

        // The preview is the first canvas drawn at its full size and encoded as PNG.
        BufferedImage preview = firstCanvas.createPreviewImage(new Dimension(firstCanvas.getWidth(),
            firstCanvas.getHeight()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageUtilities.writePNG(preview, baos);
        byte[] previewBytes = baos.toByteArray();

        Map<String, byte[]> replacementBlobs = Maps.newHashMap();
        replacementBlobs.put("WBPlayer_Payload", zippedPayload);
        replacementBlobs.put("WBPlayer_Preview", previewBytes);
        // The map keys name the blobs in the template that get replaced. The frame size comes from
        // the export context.
        SWFBlobReplacer.replaceBlobs(templateStream, os, exportContext.frameSize, replacementBlobs);

        templateStream.close();
        os.close();
    }

    @Override
    protected boolean isUsingConditionalHTML()
    {
        // The conditional "fsonly/" files are written only with the local-access template.
        return exportContext.requiresLocalAccess;
    }

}
