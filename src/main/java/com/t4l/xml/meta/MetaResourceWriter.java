/*
 * Serializes a MetaInfo into an indented XML document on the given stream. A "meta" root holds one
 * element per key, named after the key, with "type" and "value" attributes, followed by an "array"
 * element of preview entries. While the DOM is built, each preview image is registered with the
 * resource manager as a separate PNG resource written by PreviewWriter. The preview element stores
 * the name that registration returns, so image resources are added as a side effect of
 * outputResource.
 */
package com.t4l.xml.meta;

import com.t4l.doc.MetaInfo;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.xml.DomFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetaResourceWriter implements ResourceWriter {

  /**
   * Source of keys, values and previews; it is read only when outputResource runs.
   */
  MetaInfo info;
  /**
   * Receives one PNG resource per preview during writeXML.
   */
  ResourceManager resourceManager;

  public MetaResourceWriter(MetaInfo info, ResourceManager resourceManager) {
    this.info = info;
    this.resourceManager = resourceManager;
  }

  /**
   * Builds the whole DOM before serializing it, so an unsupported value type fails before any
   * bytes reach the stream. Parser setup failures and write failures are both rethrown as
   * unchecked RuntimeException with the original as cause, so this method never throws the
   * declared IOException itself.
   */
  public void outputResource(OutputStream out) throws IOException {
    try {
      Document dom = DomFactory.newDocument();
      writeXML(dom);
      OutputFormat format = new OutputFormat(dom);
      format.setIndenting(true);
      XMLSerializer serializer = new XMLSerializer(out, format);
      serializer.serialize(dom);
    } catch (ParserConfigurationException e) {
      RuntimeException re = new RuntimeException();
      re.initCause(e);
      throw re;
    } catch (IOException e) {
      RuntimeException re = new RuntimeException();
      re.initCause(e);
      throw re;
    }
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  private void writeXML(Document dom) {
    // =========== write info ===========

    Element rootEle = dom.createElement("meta");
    dom.appendChild(rootEle);
    // Child elements appear in the iterator's order; the key becomes the element name, so it must
    // be a legal XML name or createElement throws a DOMException.
    Iterator<String> keys = info.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object obj = info.getValue(key);
      // Each branch maps a wrapper class to a type tag and stores toString as the value, so an
      // Integer 42 under key "count" becomes count with type "int" and value "42".
      if (obj instanceof String) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "string");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Character) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "char");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Integer) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "int");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Float) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "float");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Long) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "long");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Byte) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "byte");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Short) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "short");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else if (obj instanceof Boolean) {
        Element child = dom.createElement(key);
        child.setAttribute("type", "boolean");
        child.setAttribute("value", obj.toString());
        rootEle.appendChild(child);
      } else {
        // Any other class, such as Double, aborts the whole write, naming that class in the
        // message.
        throw new RuntimeException("unexpected object type \"%s\"".formatted(obj.getClass().getName()));
      }
    }

    // =========== write previews ===========
    Element previewsNode = dom.createElement("array");
    previewsNode.setAttribute("type", "previews");
    Iterator<MetaInfo.Preview> previews = info.getPreviews();
    while (previews.hasNext()) {
      MetaInfo.Preview preview = previews.next();
      Element child = dom.createElement("preview");
      child.setAttribute("name", preview.getName());
      child.setAttribute("id", Long.toString(preview.getID()));
      child.setAttribute("object-type", preview.getType());
      // write preview image in separate file
      BufferedImage image = preview.getImage();
      child.setAttribute("width", Integer.toString(image.getWidth()));
      child.setAttribute("height", Integer.toString(image.getHeight()));
      // The name returned here, not the "preview.png" base name, goes into the image attribute so
      // a reader can find the separate file.
      String imageName = resourceManager.addUniqueResource("preview.png", new PreviewWriter(image));
      child.setAttribute("image", imageName);
      // add
      previewsNode.appendChild(child);
    }
    rootEle.appendChild(previewsNode);
  }

  /**
   * Holds one preview image and writes it as PNG when its resource is output; unlike the XML
   * writer it reports itself comparable.
   */
  static class PreviewWriter implements ResourceWriter {
    BufferedImage img;

    public PreviewWriter(BufferedImage img) {
      this.img = img;
    }

    public void outputResource(OutputStream out) throws IOException {
      ImageIO.write(img, "png", out);
    }

    public boolean isComparable() {
      return true;
    }
  }
  
}
