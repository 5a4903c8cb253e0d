/*
 * Exports a slide show as an SWF. Each exported canvas is rendered to an image and added as a zip
 * resource, with the student name box left out when the settings say so. project.xml lists the
 * settings and each image key, plus the audio key of any slide whose audio can be resampled.
 * flushResources then embeds the zip in a single player template through writePayloadToSWF, sized
 * to the canvas group. A failed audio resample or any transition other than blend only adds a
 * warning.
 */
package com.t4l.export.swf;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.t4l.animation.export.SWFAudioUtils;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.writer.StringResourceWriter;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ImageResourceWriter;
import com.t4l.io.location.IOLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swf.SWFBlobReplacer;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.StaxFactory;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SlideshowSWFWriter extends AbstractSWFWriter
{
    VisualCanvasSlideShowSettings settings;

    public SlideshowSWFWriter(IOLocation dest, VisualCanvasSlideShowSettings settings)
    {
        super(new LocationFolderWriterDestination(dest));
        this.settings = settings;
    }

    @Override
    public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] exportedObjects,
            TaskDescription taskDescription) throws Exception
    {
        this.taskDescription = taskDescription;

        firstCanvas = (VisualCanvas)exportedObjects[0];

        // The SWF frame takes the canvas group size. The HTML page takes the size from the
        // settings, or "100%" for both sides when none is set.
        projectWidth  = firstCanvas.getCanvasGroup().getWidth();
        projectHeight = firstCanvas.getCanvasGroup().getHeight();


        if(settings.getDimensions() == null)
        {
          htmlProjectWidth = "100%";
          htmlProjectHeight = "100%";
        }
        else
        {
          htmlProjectWidth = Integer.toString(settings.getDimensions().width);
          htmlProjectHeight = Integer.toString(settings.getDimensions().height);
        }

        if(taskDescription != null)
        {
            // One progress step per slide, numbered 0 to length-1.
            taskDescription.setMaximum(exportedObjects.length);
            taskDescription.setIndeterminate(false);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step1"));
        }
        destination.open();

        StringWriter inner = new StringWriter();
        XMLStreamWriter writer = StaxFactory.getStreamWriter(inner, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");

        writer.writeStartElement("slideshow");
        addSettings(writer, firstCanvas.getDocument().getRoot());
        writer.writeStartElement("images");
        for(int a=0;a<exportedObjects.length;a++)
        {
            updateFeedback(taskDescription, a);
            VisualCanvas c = (VisualCanvas)exportedObjects[a];
            BufferedImage image = createImage(c, settings);
            ImageResourceWriter imageResource = new ImageResourceWriter(image);
            imageResource.setComparable(true);
            // The manager may return a key other than "image"+a, so the XML records the returned
            // key.
            String key = rm.addUniqueResource("image" + a, imageResource);
            ImageUtilities.checkinImage(image);
            image = null;

            writer.writeStartElement("image");
            AudioEntry audio = c.getAudioEntry();
            if(audio != null)
            {
                // clone the audio so the original isn't permanently modified.
                audio = (AudioEntry)audio.cloneNode();
                if(SWFAudioUtils.resampleAudio(audio))
                {
                    String audioKey = rm.addUniqueResource(audio.getFile().getName(), new FileResourceWriter(audio.getFile()));
                    writer.writeAttribute("audio", audioKey);
                }
                else
                {
                    addWarning(new LocalizedString.Basic("SWFExporter.Warning.AudioNotSupported", audio.getName()));
                }
            }
            // The key becomes the element's text. It is written after the audio attribute because
            // StAX accepts attributes only before content.
            writer.writeCharacters(key);
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // writeEndDocument also closes the slideshow element, which is still open.
        writer.writeEndDocument();
        writer.flush();
        String xml = inner.toString();


        // No "resources/" prefix, so project.xml goes into the zip payload.
        rm.addResource("project.xml", new StringResourceWriter(xml, "UTF-8"));

        // create a folder
        destination.mkdir();

        flushResources();

        // The player handles only blend. Any other name, including null, adds a warning, but only
        // when at least one slide was exported.
        if(exportedObjects.length > 0 && !Objects.equal(settings.getTransitionName(), BricTransitionRenderer.BLEND))
        {
            addWarning(new LocalizedString.Basic("SWFExporter.Warning.TransitionsUnsupported"));
        }

        if(taskDescription != null)
        {
            taskDescription.setMaximum(exportedObjects.length);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step3"));
            taskDescription.setIndeterminate(true);
        }
        destination.close();
        return true;
    }

    /**
     * Renders one canvas into a pooled ARGB image of the canvas size, with quality rendering
     * hints, locked scroll panes and no controls. The canvas paints itself first, then each
     * remaining child paints on top in list order.
     */
    private static BufferedImage createImage(VisualCanvas canvas, VisualCanvasSlideShowSettings settings)
    {
        BufferedImage bi = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();

        // Clear makes every pixel of the checked-out buffer transparent. SrcOver is then restored
        // for normal painting.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        RenderingHints qualityHints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        qualityHints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        qualityHints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        qualityHints.put(VisualScrollPane.KEY_LOCKED_CONTROLS, VisualScrollPane.VALUE_LOCKED_CONTROLS_ON);
        qualityHints.put(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
        qualityHints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

        g.setRenderingHints(qualityHints);

        canvas.paint(0.0F, g, false, false);

        // Paint the canvas children individually, skipping any that were removed below.
        DocumentNode[] children = canvas.getChildArray();
        for(int a=0;a<children.length;a++)
        {
        	// Name boxes are only set to null in the local array. The paint loop below skips the
        	// null entries.
        	if(settings.isHideStudentName() && VisualTextBox.isNameTextBox(children[a]))
        	{
        		// leave the student name box out entirely when it should be hidden.
        		children[a] = null;
        	}
        }
        for(int a=0;a<children.length;a++)
        {
            if(children[a] != null)
            {
                VisualMember m = (VisualMember)children[a];
                // Each child paints through its own Graphics copy, so a transform or clip it sets
                // does not carry over to the next child. The finally block disposes the copy even
                // if paint throws.
                Graphics2D g2 = (Graphics2D)g.create();
                try
                {
                    m.paint(g2.create(), false);
                }
                finally
                {
                    g2.dispose();
                }
            }
        }

        g.dispose();

        return bi;
    }

    /**
     * Writes the settings element with one child per option. Each child gets its attributes before
     * any text, as StAX requires.
     */
    private void addSettings(XMLStreamWriter writer, DocumentNode rootNode) throws XMLStreamException
    {
        writer.writeStartElement("settings");
        writer.writeStartElement("autoAdvance");
        writer.writeAttribute("active", settings.isChangingAutomatically() ? "true" : "false");
        writer.writeCharacters(Float.toString(settings.getDefaultSlideDurationInSecs()));
        writer.writeEndElement();

        writer.writeStartElement("loop");
        writer.writeAttribute("active", settings.isLooping() ? "true" : "false");
        writer.writeEndElement();

        writer.writeStartElement("hideControlBar");
        writer.writeAttribute("active", settings.isAutohideControlBar() ? "true" : "false");
        writer.writeEndElement();

        writer.writeStartElement("transition");
        // The transition is always marked inactive. Its name and option keys are written only when
        // set.
        writer.writeAttribute("active", "false");
        if(settings.getTransitionName() != null)
            writer.writeAttribute("name", settings.getTransitionName().getKey());
        if(settings.getTransitionOption() != null)
            writer.writeAttribute("option", settings.getTransitionOption().getKey());
        writer.writeEndElement();

        writer.writeStartElement("backgroundSound");
        // active stays false if background sound is off or resampling fails. It also stays false
        // if anything throws, and then the exception is only logged so the export goes on.
        boolean active = false;
        if(settings.isUsingBackgroundSound())
        {
            try
            {
                AudioEntry entry = new AudioEntry(settings.getBackgroundSoundFile());
                if(SWFAudioUtils.resampleAudio(entry))
                {
                    active = true;
                    String key = rm.addUniqueResource(entry.getFile().getName(), new FileResourceWriter(entry.getFile()));
                    writer.writeAttribute("file", key);
                }
                else
                {
                    addWarning(new LocalizedString.Basic("SWFExporter.Warning.AudioNotSupported", settings.getBackgroundSoundFileName()));
                }
            }
            catch(Exception e)
            {
                ErrorManager.println(e);
            }
        }
        // These attributes can still follow the optional file attribute because backgroundSound
        // has no content yet.
        writer.writeAttribute("active", active ? "true" : "false");
        writer.writeAttribute("volume", Float.toString(settings.getBackgroundSoundVolume()));
        writer.writeEndElement();

        writer.writeEndElement();
    }

    @Override
    protected void writePayloadToSWF(byte[] zippedPayload, final String filteredName)
        throws IOException, DataFormatException
    {
        OutputStream os = destination.getOutputStream(filteredName + ".swf");
        InputStream templateStream = SlideshowSWFWriter.class.getResourceAsStream("resources/pixieplayer_template.swf");

        Map<String, byte[]> replacementBlobs = Maps.newHashMap();
        replacementBlobs.put("PixiePlayer_ImageData", zippedPayload);
        // The zip replaces the PixiePlayer_ImageData blob, and the frame is the canvas group size
        // set in write.
        SWFBlobReplacer.replaceBlobs(templateStream, os, new Dimension(projectWidth, projectHeight), replacementBlobs);

        templateStream.close();
        os.close();
    }

    @Override
    protected boolean isUsingConditionalHTML()
    {
        // Slide shows never write the conditional set.
        return false;
    }

}
