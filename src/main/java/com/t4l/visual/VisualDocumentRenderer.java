/*
 * Reads a saved document from a stream through XMLZipSaxReader. It keeps either the first parsed
 * VisualComponent or a chapter or pixie3 document, plus the URL of a resource named like a
 * preview. The constructor works out the type, can skip ahead to the first non-chapter child so
 * only one page is read, then tries component parsing before the fallbacks. Drawing goes through
 * getVisualComponent, which uses the first canvas of a canvas group. createImage and
 * VisualJComponent scale from the preferred size to the target size.
 */
package com.t4l.visual;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/** Builds a preview of a document
 */
public class VisualDocumentRenderer {

    /**
     * Set once by the constructor; getVisualComponent and paint depend on it.
     */
    DocumentNode doc;
    /**
     * First resource whose name starts with "preview", ignoring case, and whose value is a URL; it
     * stays null when there is none.
     */
    URL preview;

    /**
     * Constructs a VisualDocumentRenderer from document data.
     */
    public VisualDocumentRenderer(InputStream in, TaskDescription td)
  throws IOException
    { this (in, false, td); }

    /**
     * When loadMultiplePages is false and the document is a chapter or a pixie3 document, the reader
     * is moved ahead to the first child element whose type is not chapter, so only that page is loaded.
     */
    public VisualDocumentRenderer(InputStream in, boolean loadMultiplePages, TaskDescription td)
  throws IOException
    {
  XMLZipSaxReader reader =
      new XMLZipSaxReader(in, -1, null, new String[]{}, null);
  reader.read();

  StaxDocumentReader docReader = reader.getDocumentReader();
  String type = docReader.getDocumentType();
  // If the reader is not yet positioned on an event, the type comes from the "type" attribute of
  // the first start element. A stream error leaves the earlier type in place.
  if (docReader.currentEvent() == null) {
      try {
    while(docReader.hasNext()) {
        XMLEvent event = docReader.nextEvent();
        if (event.isStartElement()) {
      type = XMLUtils.getAttribute(event, "type");
      break;
        }
    }
      }
      catch(XMLStreamException e) {}
  }

  if (! loadMultiplePages) {
      // The loop passes through nested chapters and stops at a "child" element whose type is not
      // chapter. With no such element the reader runs to the end. Any exception ends the search
      // where it stands.
      if (type.equals("chapter") || type.equals("pixie3")) {
    try {
        while (docReader.hasNext()) {
      XMLEvent e = docReader.nextEvent();
      if (e.isStartElement()) {
          StartElement se = e.asStartElement();
          type = XMLUtils.getAttribute(e, "type");
          if (se.getName().getLocalPart().equals("child") &&
        !type.equals("chapter")) {
        break;
          }
      }
        }
    } catch (Exception e) { }
      }
  }

  DocumentNodeParseContext loadContext = new DocumentNodeParseContext(null, reader.getResourceMap());
  // Parsing starts at the reader's current position, so the skipping above decides which element
  // is parsed.
  DocumentNode[] nodes=VisualComponent.createVisualComponent(docReader, loadContext, false, true, td);
  // A null result means the data was not read as components; a chapter or the main application's
  // pixie3 document is accepted as the fallback, and any other type throws.
  if (nodes == null) {
      //We were unable to interpret this data as components
      //Perhaps it should be interpreted as a chapter
      type = XMLUtils.getAttribute(docReader.currentEvent(), "type");
      // The type is re-read from the reader's current event after the failed parse, not taken from
      // the earlier value.
      if (type.equals("chapter")) {
    doc = new VisualCanvasGroup(docReader, loadContext, null, false, td);
      }
      else if (type.equals("pixie3")) {
    doc = new Pixie3Document(docReader, loadContext, null, false, td);
      }
      else {
    throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + type + "\".");
      }
  } else {
      // When several nodes are returned, only the first is kept.
      doc=nodes[0];
  }
  // A page read lazily knows its size only once it is loaded.
  if (getVisualComponent() instanceof VisualCanvas) ((VisualCanvas) getVisualComponent()).loadFully(td);
  // With several matching entries, the one chosen follows the map's key iteration order.
  for (String s: reader.getResourceMap().keySet()) {
      if (s.toLowerCase().startsWith("preview") &&
    reader.getResourceMap().get(s) instanceof URL) {
    preview = reader.getResourceMap().get(s);
    break;
      }
  }
    }

    /**
     * Decodes the stored preview image rather than rendering the document.
     */
    public BufferedImage createThumbnail() {
  return ImageUtilities.createBufferedImage(preview);
    }

    /**
     * Integer size of the component, used as the unscaled reference by createImage and
     * VisualJComponent.
     */
    public Dimension getPreferredSize() {
  VisualComponent c = getVisualComponent();
  return new Dimension(c.getWidth(), c.getHeight());
    }

    /**
     * Uses the component bounds, so fractional sizes are kept.
     */
    public Dimension2D getPreferredSize2D() {
  VisualComponent c = getVisualComponent();
  Rectangle2D r = c.getBounds();
  return new MeasuredDimension2D(r.getWidth(), r.getHeight());
    }

    public JComponent createJComponent(boolean includeThumbnail) {
  return new VisualJComponent(includeThumbnail);
    }

    /**
     * Each axis is scaled on its own: with a preferred size of 200x100, a request of 100x100 gives
     * scales of 0.5 and 1.0, so the aspect ratio is not preserved.
     */
    public BufferedImage createImage(int width, int height) {
  BufferedImage bi = new BufferedImage(width, height,
               BufferedImage.TYPE_INT_ARGB);
  Graphics2D g = bi.createGraphics();
  Dimension preferredSize = getPreferredSize();
  float widthRatio = (float)width/preferredSize.width;
  float heightRatio = (float)height/preferredSize.height;
  g.scale(widthRatio, heightRatio);
  paint(g);
  g.dispose();
  return(bi);
    }

    /**
     * The document is uncached before painting and cached after it; an exception from paint skips
     * the cache call.
     */
    public void paint(Graphics2D g) {
  doc.uncache();
  VisualComponent c = getVisualComponent();
  c.paint(g, true);
  doc.cache();
    }

    /**
     * For a canvas group this returns canvas 0; any other document type throws RuntimeException
     * naming its class.
     */
    public VisualComponent getVisualComponent() {
  if (doc instanceof VisualComponent) {
      return((VisualComponent)doc);
  } else if (doc instanceof VisualCanvasGroup) {
      return(((VisualCanvasGroup)doc).getCanvas(0));
  } else {
      throw new RuntimeException("Unrecognized document type: "+
               doc.getClass().getName());
  }
    }

    public DocumentNode getDocument() {
  return(doc);
    }

    /**
     * Manual viewer that asks for a file and shows it in a frame with the preview drawn on top. If
     * the dialog is cancelled or the file cannot be read, the open fails with an IOException and
     * the program exits with code 1.
     */
    public static void main(String[] args) {
  PreferenceManager.initialize("VisualDocumentRenderer.prefs", null);
  JFrame frame = new JFrame("Test");
  FileDialog fd = new FileDialog(frame);
  fd.show();
  String s = fd.getFile();

  File f;
  f = new File(fd.getDirectory()+s);
  VisualDocumentRenderer t=null;
  try {
      FileInputStream in = new FileInputStream(f);
      t = new VisualDocumentRenderer(in, null);
      in.close();
  } catch (IOException e) {
      e.printStackTrace();
  }
  if (t == null) System.exit(1);

  frame.getContentPane().add(t.createJComponent(true));
  frame.pack();
  frame.show();
  frame.addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }
      });
    }

    /**
     * Stretches the rendering to the component's current size, using the preferred size captured
     * when it was built.
     */
    class VisualJComponent extends JComponent {
  Dimension preferredSize;
  boolean includeThumbnail=true;

  public VisualJComponent(boolean includeThumbnail) {
      super();
      this.includeThumbnail= includeThumbnail;
      preferredSize = VisualDocumentRenderer.this.getPreferredSize();
      setPreferredSize(preferredSize);
  }

  public VisualJComponent() {
      this(false);
  }

  protected void paintComponent(Graphics g) {
      float widthRatio = (float)getWidth()/preferredSize.width;
      float heightRatio = (float)getHeight()/preferredSize.height;
      Graphics2D g2 = (Graphics2D)g;
      AffineTransform oldTransform = g2.getTransform();

      g2.scale(widthRatio, heightRatio);

      VisualDocumentRenderer.this.paint(g2);

      if (includeThumbnail) {
    BufferedImage bi = VisualDocumentRenderer.this.createThumbnail();
    // The saved transform is restored first, so the preview is drawn unscaled at the top-left over
    // the rendering.
    g2.setTransform(oldTransform);
    g.drawImage(bi, 0, 0, null);
    bi.flush();
      }
  }
    }
}
