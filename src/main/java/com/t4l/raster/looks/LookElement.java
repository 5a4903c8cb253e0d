package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayOutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** abstract template for sublooks */
public abstract class LookElement implements LookConstants {

	/**
	 * Subclasses return a detached copy. Both shown implementations give the copy a null parent.
	 */
	public abstract LookElement clone();
	public abstract boolean isUsed(LookRenderingInfo info);
	public abstract boolean isDefault();

	/** applies the bounds of this element */
	public abstract void applyBounds(LookRenderingInfo info);

	/** applies the inverse bounds of this element */
	public abstract void applyInverseBounds(LookRenderingInfo info);

	/** applies this element to a rendering */
	public abstract void apply(LookRendering rendering);

	/** creates an Element corresponding to this look element */
	public abstract Element createElement(Document dom);
	/**
	 * Serializes createElement's output as indented XML, which makes this the readable form used
	 * for debugging and logging.
	 */
	public String toString() {
		try {
			Document dom = DomFactory.newDocument();
			dom.appendChild(createElement(dom));
			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos,format);
			serializer.serialize(dom);
			// The serializer writes bytes, which are decoded as UTF-8 to match its default output
			// encoding.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Any failure is logged and a short marker is returned. toString never throws.
			ErrorManager.println(e);
			String name = getClass().getName();
			// This strips the package. "com.t4l.raster.looks.LookEdge" yields "LookEdge[ error ]".
			name = name.substring(name.lastIndexOf('.')+1);
			return name+"[ error ]";
		}
	}
}
