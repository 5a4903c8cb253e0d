package com.t4l.svg;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SVGRasterizer
	{
	GraphicsNode mpGvtTree;

	/**
	 * Exposes the protected root node that SVGAbstractTranscoder builds, so the tree can be
	 * painted directly.
	 */
	public class SvgConcreteTranscoder extends SVGAbstractTranscoder
		{
		public SvgConcreteTranscoder()
			{
			}

		public GraphicsNode getGraphicsNode()
			{
			return root;
			}
		}

	public SVGRasterizer(URL url) throws Exception
		{
		// Read the InputStream once and build the GVT tree from it.
		//
		InputStream is;

		is = url.openStream();
		initializeGvtTree(is);
		is.close();
		}

	/**
	 * Files are read through their URL so that the stream gets closed after parsing.
	 */
	public SVGRasterizer(File file) throws Exception
		{
		this(file.toURI().toURL());
		}

	/**
	 * The caller keeps ownership of this stream; it is not closed here.
	 */
	public SVGRasterizer(InputStream is) throws Exception
		{
		initializeGvtTree(is);
		}

	private void initializeGvtTree(InputStream stream) throws Exception
		{
		//
		// Get Batik to read the InputStream as a document.
		// A private subclass of SAXSVGDocumentFactory pads one-digit
		// version attributes (e.g. "1" becomes "1.0").
		//
	   	String            vsParser    = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory
    					vpFactory  = new SAXSVGDocumentFactory(vsParser) {
			public void startElement(
				String uri, String localName, String rawName, Attributes attributes) throws SAXException {
				AttributesImpl	attr	= new AttributesImpl(attributes);
				int				len		= attr.getLength();
				
				for (int i = 0; i < len; i++) {
					String aname = attr.getQName(i);
					int	   slen	 = aname.length();

					// The length test is redundant with the equals check, since "version" already
					// has seven characters.
					if (slen >= 5	&&
						aname.equals("version")) {
							String ver	= attr.getValue(i);
							// Only one-character values are padded; a null value or a longer value
							// such as "1.1" is left as it is.
							if (ver != null && ver.length() == 1) {
								ver += ".0";
								attr.setValue(i, ver);
							}
						}
					}
				super.startElement(uri, localName, rawName, attr);
				}
			};
				
		SVGDocument vpDocument	= vpFactory.createSVGDocument(null, stream);

		//
		// Transcoder to build the graphics tree from the document.
		//
		SvgConcreteTranscoder vpTranscoder		= new SvgConcreteTranscoder();
		TranscoderInput       vpInput			= new TranscoderInput(vpDocument);

		// A null output is enough because only the graphics tree built during transcoding is used.
		vpTranscoder.transcode(vpInput, null);

		mpGvtTree = vpTranscoder.getGraphicsNode();
		}

	public BufferedImage getImage()
		{
		return getImage(800, 800);
		}

	/**
	 * Renders the SVG into a new image.
	 *
	 * <p>If the SVG is smaller than the preferred size, it is scaled up so
	 * its longer side is 800 pixels, preserving the aspect ratio. Otherwise
	 * it is drawn at its own size.
	 *
	 * @param prefWidth
	 * @param prefHeight
	 */
	public BufferedImage getImage(int prefWidth, int prefHeight)
		{
		// The cast truncates, so a 10.7-wide drawing counts as 10 pixels.
		Rectangle2D bounds = mpGvtTree.getBounds();
		int w = (int)bounds.getWidth();
		int h = (int)bounds.getHeight();

		// Scaling up applies only when both sides are below the preferred size, and the target is
		// always 800 pixels whatever size was asked for.
		if(prefWidth > 0 && prefHeight > 0 && w < prefWidth && h < prefHeight)
			{
			/*
			 * Scale up, preserving the aspect ratio
			 */
			double sv = Math.max(w, h);
			// For example, bounds of 400 by 200 give a scale of 2 and an 800 by 400 image.
			double scale = 800.0 / sv;
			Rectangle2D target = new Rectangle2D.Double(0, 0, w * scale, h
					* scale);
			AffineTransform at = AffineTransformUtils.createTransform(bounds,
					target);
			// setTransform replaces any earlier transform on the root, so repeated calls do not
			// pile up.
			mpGvtTree.setTransform(at);

			bounds = target;
			}
		else
			{
			/*
			 * Adjust for bounds x,y,
			 */
			AffineTransform at = AffineTransform.getTranslateInstance(
					-bounds.getX(), -bounds.getY());
			mpGvtTree.setTransform(at);
			}

		// An empty or sub-pixel drawing gives a zero width or height here.
		BufferedImage bi = ImageUtilities.checkoutImage((int)bounds.getWidth(),
				(int)bounds.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();

		g.setRenderingHint(RenderingHintsKeyExt.KEY_TRANSCODING,
				RenderingHintsKeyExt.VALUE_TRANSCODING_PRINTING);
		g.addRenderingHints(ImageUtilities.qualityHints);

		mpGvtTree.paint(g);

		g.dispose();

		return bi;
		}
	}
