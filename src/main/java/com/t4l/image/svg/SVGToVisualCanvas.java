/*
 * Converts an SVG tree into a VisualCanvas holding shapes, images and text boxes. loadSVG parses
 * the URL into a DOM, sizes the canvas from the svg root and takes the background from its fill,
 * then calls addMembers, which walks the tree depth first. Group elements become cacheTag for
 * their subtree; shapes, images and text become canvas members, with their paint, stroke width and
 * transform resolved through svgTagPaint and svgTagDouble against the element and its enclosing
 * group or the document. currentRect, the bounds of the latest shape, is the reference box for
 * unit parsing and gradients. A parallel set of XMLTag overloads does the same walk, using
 * canvasRoot2 and cacheTag2, which must be set with setCanvasRoot(XMLTag) first.
 */
package com.t4l.image.svg;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.text.StyledDocument;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SVGToVisualCanvas
{
	/**
	 * Owning Document of the loaded SVG; svgTagPaint searches it for gradient ids and shape
	 * building receives it.
	 */
	Document canvasRoot;
	/**
	 * XMLTag root for the XMLTag overloads; only setCanvasRoot(XMLTag) assigns it, loadSVG never
	 * does.
	 */
	XMLTag canvasRoot2;
	/**
	 * Document element of canvasRoot; loadSVG reads the canvas background fill from it.
	 */
	Element canvasElement;
	// Default brush
	Paint currentColor;
	/**
	 * canvasDimensions comes from the svg rectangle. currentRect is overwritten with each new
	 * shape's bounds and is the reference for parseUnit and gradients; before the first shape of a
	 * load it still holds what the last load left, or null on a fresh instance.
	 */
	Rectangle2D canvasDimensions,currentRect;
	/**
	 * Innermost enclosing group during the DOM walk, null outside any group; addMembers saves and
	 * restores it around each subtree.
	 */
	Node cacheTag;
	/**
	 * Same role as cacheTag, for the XMLTag walk.
	 */
	XMLTag cacheTag2;
	/**
	 * No setup here; state is filled by loadSVG or the setters.
	 */
	public SVGToVisualCanvas()
	{
	}


	/**
	 * A MalformedURLException is only printed, leaving url null, so the URL overload then throws
	 * NullPointerException.
	 */
	public VisualCanvas loadSVG(File file)
	{
		URL url=null;
		try
		{
			url = file.toURI().toURL();
		} catch (MalformedURLException e1)
		{
			e1.printStackTrace();
		}
		return loadSVG(url);
	}
	/**
	 * Resets canvasRoot, canvasElement and canvasDimensions on every call, so one instance
	 * converts one document at a time.
	 */
	public VisualCanvas loadSVG(URL url)
	{
		if(url==null)
			throw new NullPointerException();

		Document svgDoc=null;
		try
		{
			InputStream is = url.openStream();
        	// A parse failure is printed and svgDoc stays null.
        	svgDoc=DomFactory.parse(is);
        	is.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		} catch (SAXException e)
		{
			e.printStackTrace();
		}

    	// Grab main node
    	Node svg = getFirstElement(SVGUtils.SVG,svgDoc);

    	// Super safe
		if(svg.getNodeType()==Node.DOCUMENT_NODE)
			canvasRoot=(Document) svg;
		else
			canvasRoot=svg.getOwnerDocument();
        // Whether getFirstElement returned the document or an element, canvasRoot ends up as the
        // whole Document, so id lookups for gradients search the full tree.
        canvasElement = canvasRoot.getDocumentElement();

    	// Grab dimensions
        Rectangle2D defaultSize = new Rectangle2D.Double(0,0,800,600);
   		// Falls back to an 800 by 600 rectangle at the origin when the root gives no size.
   		canvasDimensions = SVGUtils.parseRect(canvasRoot,canvasRoot,defaultSize);
   		

   		// Near the canvasElement vectors
    	String fillOpacity = canvasElement.getAttribute(SVGUtils.SVG_ATTRIB_FILL_OPACITY);

    	// Grab default fill
    	Paint fill = svgTagPaint(canvasElement,canvasElement,SVGUtils.SVG_ATTRIB_FILL,Color.white);

    	// Background is the root's fill, white when absent; sizes are truncated to int, e.g. a
    	// width of 640.7 gives 640.
    	VisualCanvas canvas = new VisualCanvas(fill,(int)canvasDimensions.getWidth(),(int)canvasDimensions.getHeight());
       	// Get all shapes
		addMembers(canvas,canvasRoot);

		// Eventually we might be able to have a scaling factor
		currentRect = canvas.getBounds();

        return canvas;
	}

	/**
	 * Visits the node, then its children in document order. A group only sets cacheTag; the outer
	 * value saved in outerCacheTag is put back after the children, so siblings of a group never
	 * inherit it.
	 */
	public void addMembers(VisualCanvas canvas, Node tag)
	{
		String name = tag.getNodeName();
		Node outerCacheTag = cacheTag;

		// Cache tag is a possibility.
		if(name.equals(SVGUtils.SVG_GROUP))
		{
			// The group is remembered while its subtree is converted, and the enclosing group is
			// restored once the subtree has ended.
			cacheTag = tag;
		}
		// Does the shape support?
		else if (SVGShapeElement.supports(name))
		{
			// Create our new shape
			Shape shape = SVGShapeElement.get(tag, cacheTag,canvasRoot,canvasDimensions);
			// Returning here skips this element's children; restoring cacheTag is not needed
			// because this branch never changes it.
			if(shape==null)
			{
				System.out.println("Shape is null, and Im not sure what to do..");
				return;
			}

			VisualShape vshape = new VisualShape(shape);
			// Set before paint resolution, so a gradient or relative unit for this shape is
			// measured against the shape's own bounds.
			currentRect = vshape.getBounds();

			 // Is there one?
			Node cacheTag = getCacheTag();
			// These locals shadow the fields; cacheTag holds the same value as the field,
			// canvasRoot is the Document typed as Node.
			Node canvasRoot = getCanvasRoot();

			// Inherits from cacheTag
			Paint fill;
			// Fill comes from the fill attribute, then from stroke, then white; a shape with
			// stroke red and no fill is filled red.
			if(cacheTag!=null)
			{
	        	fill = svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_FILL,null);
	        	if(fill==null)
	        		fill = svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE,Color.white);
			}
			else
			{
	        	fill = svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_FILL,null);
	        	if(fill==null)
	        		fill = svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE,Color.white);
			}
			// Reference comparison: only the shared SVGUtils.transparent instance turns the fill
			// off.
			if(fill == SVGUtils.transparent){
				vshape.setFillActive(false);
			}
			else{
				vshape.setFill(fill);
			}

			Paint strokePaint=null;
			if(cacheTag!=null)
			{
				strokePaint=svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE,null);
			}
			else
			{
				strokePaint=svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE,null);
			}
			// Stroke is kept only when a stroke paint resolves and its width is at least 0.2.
			if(strokePaint!=null)
			{
				vshape.setStrokeActive(true);
				vshape.setStrokePaint(strokePaint);
				double strokeWidth=0.0;
				if(cacheTag!=null)
				{
					// Width is parsed against the shape's integer bounds with no axis; a missing
					// or unparseable value gives 0.0, which the 0.2 check then rejects.
					strokeWidth=svgTagDouble(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE_WIDTH, shape.getBounds(), null, 0.0);
				}
				else
				{
					strokeWidth=svgTagDouble(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE_WIDTH,shape.getBounds(),null, 0.0);
				}
				// E.g. stroke-width 1.5 gives BasicStroke(1.5f); 0.1 or a missing width turns the
				// stroke off.
				if(strokeWidth>=0.2)
				{
					vshape.setStroke(new BasicStroke((float) strokeWidth));
				}
				else
				{
					vshape.setStrokeActive(false);
				}
			}
			else
			{
				vshape.setStrokeActive(false);
			}
			// The transform is looked up on the element and the enclosing group.
			String trans = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_TRANSFORM);
			if(trans!=null)
			{
				// Basic example for translate
				// translate(-218.5, -802.639)
				String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
				// parseUnit returns Double.MIN_VALUE when it cannot read a component, which is
				// replaced by 0 here, so translate(-218.5, abc) moves only along x.
				if(translate!=null)
				{
					double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
					double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
					if(transx==Double.MIN_VALUE)
						transx=0;
					if(transy==Double.MIN_VALUE)
						transy=0;
					vshape.translate(transx,transy);
				}
				// Unreadable scale components become 1; the scale is set as the shape's transform
				// after the translation above.
				String[] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
				if(scale!=null){
					double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
					double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
					
					// Check for excluded values
					if(scalew==Double.MIN_VALUE)
						scalew=1;
					if(scaleh==Double.MIN_VALUE)
						scaleh=1;
					AffineTransform at = AffineTransform.getScaleInstance(scalew, scaleh);
					vshape.setTransform(at);
				}
			}



			canvas.add(vshape,false);
		}
		// Possible image
		else if(name.equals(SVGUtils.SVG_ELEMENT_IMAGE))
		{
			// Position and size are parsed against currentRect, the bounds of the last shape
			// converted before this image.
			BufferedImage bi = SVGImageElement.get(tag);
			if(bi!=null)
			{
				VisualImage vi = new VisualImage(bi);
				String tx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X);
				String ty = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y);
				String tw = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_WIDTH);
				String th = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_HEIGHT);

				double x = SVGUtils.parseUnit(tx,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double y = SVGUtils.parseUnit(ty,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				double w = SVGUtils.parseUnit(tw,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double h = SVGUtils.parseUnit(th,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				
				
				

				String trans = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_TRANSFORM);
				if(trans!=null)
				{
					// Basic example for translate
					// translate(-218.5, -802.639)
					String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
					if(translate!=null)
					{
						// Here an unreadable translate component is replaced by 1 before being
						// added.
						double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						if(transx==Double.MIN_VALUE)
							transx=1;
						if(transy==Double.MIN_VALUE)
							transy=1;
						x+=transx;
						y+=transy;
					}
					String[] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
					if(scale!=null){
						double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						
						// Check for excluded values
						if(scalew==Double.MIN_VALUE)
							scalew=1;
						if(scaleh==Double.MIN_VALUE)
							scaleh=1;
						// Scale changes only the size, not the position: width 100, height 50 with
						// scale(2,3) gives 200 by 150.
						w*=scalew;
						h*=scaleh;
					}
				}

				Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
				vi.setBounds(newRect);
				canvas.add(vi,false);
			}
		}
		// Possible textBox
		else if(name.equals(SVGUtils.SVG_ELEMENT_TEXT))
		{
			// The text document is built from the element and its enclosing group.
			StyledDocument doc = SVGTextElement.get(tag, cacheTag);
			if(doc!=null)
			{
				VisualTextBox vtb = new VisualTextBox(doc);
				String tx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X);
				String ty = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y);
				String tw = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_WIDTH);
				String th = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_HEIGHT);
				double x = SVGUtils.parseUnit(tx,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double y = SVGUtils.parseUnit(ty,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				double w = SVGUtils.parseUnit(tw,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double h = SVGUtils.parseUnit(th,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				
				
				String trans = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_TRANSFORM);
				if(trans!=null)
				{
					// Basic example for translate
					// translate(-218.5, -802.639)
					String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
					if(translate!=null)
					{
						// Translation is added to x and y; scale is not read for text.
						double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						if(transx==Double.MIN_VALUE)
							transx=1;
						if(transy==Double.MIN_VALUE)
							transy=1;
						x+=transx;
						y+=transy;
					}
				}


				// Basic check for x
				if(x!=Double.MIN_VALUE&&y!=Double.MIN_VALUE)
				{
					if(w!=Double.MIN_VALUE&&h!=Double.MIN_VALUE){
						Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
						vtb.setBounds(newRect);
					}
					else
						vtb.translateMember(x,y);
				}

				canvas.add(vtb,false);
			}
			else
				System.out.println("Received a text element but couldn't make the document");
		}


		// Children are handled after the element, so a group set above applies to every
		// descendant, including nested groups until they replace it.
		NodeList children = tag.getChildNodes();
		int l = children.getLength();
		for(int a = 0; a<l; a++)
		{
			addMembers(canvas, children.item(a));
		}
		cacheTag = outerCacheTag;
	}

	/**
	 * True only for input Integer.parseInt accepts: "12" gives true, "1.5" or null gives false.
	 */
	private boolean isNumeric(String str)
	{
		try
		{
			@SuppressWarnings("unused")
			int d = Integer.parseInt(str);
		} catch (NumberFormatException ne)
		{
			return false;
		}
		return true;
	}

	/**
	 * Resolution order: missing value gives defaultPaint; the currentColor keyword gives
	 * currentColor if set; a parsable color gives that Color; a url reference gives a gradient;
	 * anything else gives defaultPaint.
	 */
	public Paint svgTagPaint(Node t, Node root, String attrib, Paint defaultPaint) 
	{
		String fill = SVGUtils.getValueFromTag(t, root, attrib);

		if (fill == null)
			return defaultPaint;
		
		if (fill == SVGUtils.SVG_PROPERTY_CURRENTCOLOR && this.currentColor != null)
			return this.currentColor;

		Color c = SVGUtils.parseColor(fill, null);
		if (c != null)
			return c;

		// It could be a gradient value
		if (fill.startsWith("url"))
		{
			// Takes the id between '#' and ')': "url(#grad1)" gives "grad1".
			String def = fill.substring(fill.indexOf('#') + 1, fill.indexOf(')'));
			Node tag = findElementByAttribute(def,SVGUtils.SVG_ATTRIB_ID,canvasRoot);
			if (tag != null)
			{
				if(tag.getNodeName().equals(SVGUtils.SVG_LINEAR_GRADIENT)||
					tag.getNodeName().equals(SVGUtils.SVG_RADIAL_GRADIENT))
				{
				}
				// The gradient is built against currentRect, so it depends on which shape was
				// converted last.
				Paint g = SVGGradientElement.get(tag, currentRect);
				if (g != null)
					return g;
			}
		}
		return defaultPaint;
	}
	
	/**
	 * Returns defaultDouble when the key is absent, or logs the tag and returns it when parseUnit
	 * yields its Double.MIN_VALUE marker.
	 */
	double svgTagDouble(Node t, Node root, String key, Rectangle2D bounds, String axis, double defaultDouble)
	{
		String d = SVGUtils.getValueFromTag(t, root, key);

		if (d == null)
			return defaultDouble;

		double ret = SVGUtils.parseUnit(d, bounds, axis);
		if (ret != Double.MIN_VALUE)
			return ret;

		unknownObject("Trying to find a double value", t);
		return defaultDouble;
	}

	private void unknownObject(String msg, Node tag){
		unknownObject(msg,tag,true);
	}
	/**
	 * Prints the message and, when displayAttributes is set, the tag through XMLUtils.
	 */
	void unknownObject(String msg, Node tag, boolean displayAttributes)
	{
		System.out.println("SVG Unknown Object:" + msg);
		if (displayAttributes)
			XMLUtils.println(System.out, tag, "");
	}
	
	/**
	 * Prints the tag wrapped around its text content, then one tab-indented name=value line per
	 * attribute.
	 */
	public static void printAttributes(PrintStream out, Node tag)
	{
		out.println("TAG: <" + tag.getNodeName() + ">" + tag.getTextContent() + "</" + tag.getNodeName() + ">");
		if(tag.hasAttributes()){
			NamedNodeMap attr = tag.getAttributes();
			for (int i = 0; i < attr.getLength(); i++)
			{
				Node n = attr.item(i);
				out.println("\tATTR: " + n.getNodeName() + "=" + n.getTextContent());
			}
		}
	}

	/**
	 * Checks the node and its direct children first, then recurses into each child in order; the
	 * first match wins, and null means none in the subtree.
	 */
	public Node getFirstElement(String element, Node node)
	{
		Node ret = getMatchingElement(element,node);
		if(ret!=null)
			return ret;

		NodeList children = node.getChildNodes();
		int l = children.getLength();
		for(int a = 0; a<l; a++)
		{
			ret = getFirstElement(element, children.item(a));
			if(ret!=null)
				break;
		}
		return ret;
	}
	/**
	 * Looks at the node itself and one level of children only; deeper matches are left to
	 * getFirstElement.
	 */
	public Node getMatchingElement(String element, Node node)
	{
		if (node.getNodeName().equals(element))
			return node;
		
		Node ret = null;
		NodeList children = node.getChildNodes();
		int l = children.getLength();
		for(int a = 0; a<l; a++)
		{
			Node b = children.item(a);
			if(b.getNodeName().equals(element)){
					ret = b;
					break;
			}
		}

		return ret;
	}
	/**
	 * Depth-first preorder search that only compares element nodes; the first node in document
	 * order whose attribute equals needle is returned, or null.
	 */
	public Node findElementByAttribute(String needle, String attribute, Node tag)
	{
		if (tag.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) tag;
			if (e.getAttribute(attribute).equals(needle))
				return tag;
		}

		Node result = null;
		NodeList children = tag.getChildNodes();
		int l = children.getLength();
		for(int a = 0; a<l; a++)
		{
			result = findElementByAttribute(needle, attribute, children.item(a));
			if(result!=null)
				break;
		}
		return result;
	}





	public Node getCacheTag()
	{
		return cacheTag;
	}
	public void setCacheTag(Node cacheTag)
	{
		this.cacheTag = cacheTag;
	}
	public Rectangle2D getCanvasDimensions()
	{
		return canvasDimensions;
	}
	public void setCanvasDimensions(Rectangle2D canvasDimensions)
	{
		this.canvasDimensions = canvasDimensions;
	}
	public Node getCanvasRoot()
	{
		return canvasRoot;
	}

	/**
	 * Accepts the document or any node in it and stores the owning Document, as loadSVG does, then
	 * refreshes canvasElement.
	 */
	public void setCanvasRoot(Node canvasRoot)
	{
		if(canvasRoot.getNodeType()==Node.DOCUMENT_NODE)
			this.canvasRoot =(Document) canvasRoot;
		else
			this.canvasRoot = canvasRoot.getOwnerDocument();
		canvasElement=this.canvasRoot.getDocumentElement();
	}


	public Paint getCurrentColor() {
		return currentColor;
	}


	public void setCurrentColor(Paint currentColor) {
		this.currentColor = currentColor;
	}
	
	
	
	
	
	
	/**
	 *   Same conversion as above, working on XMLTag trees.
	 */
	public void addMembers(VisualCanvas canvas, XMLTag tag) {
		String name = tag.getName();
		// Saved so the enclosing group can be restored once this subtree is done.
		XMLTag outerCacheTag = cacheTag2;

		// Cache tag is a possibility.
		if(name.equals(SVGUtils.SVG_GROUP))
		{
			// The group is remembered while its subtree is converted, and the enclosing group is
			// restored once the subtree has ended.
			cacheTag2 = tag;
		}
		// Does the shape support?
		else if (SVGShapeElement.supports(name))
		{
			// Create our new shape
			
			Shape shape = com.t4l.image.svg.SVGShapeElement.get(tag, cacheTag2 ,canvasRoot2,canvasDimensions);
			if(shape==null)
				System.out.println("Shape is null, and Im not sure what to do..");

			VisualShape vshape = new VisualShape(shape);
			currentRect = vshape.getBounds();

			 // Is there one?
			XMLTag cacheTag = getCacheTag2();
			// Local copies shadow the fields, so the lookups below use cacheTag2 and canvasRoot2.
			XMLTag canvasRoot = getCanvasRoot2();
			
			// Inherits from cacheTag
			Paint fill;
			if(cacheTag!=null)
			{
	        	fill = svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_FILL,null);
	        	if(fill==null)
	        		fill = svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE,Color.white);
			}
			else
			{
	        	fill = svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_FILL,null);
	        	if(fill==null)
	        		fill = svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE,Color.white);
			}
			if(fill == SVGUtils.transparent){
				vshape.setFillActive(false);
			}
			else{
				vshape.setFill(fill);
			}

			Paint strokePaint=null;
			if(cacheTag!=null)
			{
				strokePaint=svgTagPaint(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE,null);
			}
			else
			{
				strokePaint=svgTagPaint(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE,null);
			}
			if(strokePaint!=null)
			{
				vshape.setStrokeActive(true);
				vshape.setStrokePaint(strokePaint);
				double strokeWidth=0.0;
				if(cacheTag!=null)
				{
					strokeWidth=svgTagDouble(tag,cacheTag,SVGUtils.SVG_ATTRIB_STROKE_WIDTH, shape.getBounds(), null, 0.0);
				}
				else
				{
					strokeWidth=svgTagDouble(tag,canvasRoot,SVGUtils.SVG_ATTRIB_STROKE_WIDTH,shape.getBounds(),null, 0.0);
				}
				if(strokeWidth>=0.2)
				{
					vshape.setStroke(new BasicStroke((float) strokeWidth));
				}
				else
				{
					vshape.setStrokeActive(false);
				}
			}
			else
			{
				vshape.setStrokeActive(false);
			}
			// Transform handling matches the DOM version: unreadable translate parts become 0 and
			// unreadable scale parts 1.
			String trans = SVGUtils.getValueFromTag(tag,cacheTag,SVGUtils.SVG_ATTRIB_TRANSFORM);
			if(trans!=null)
			{
				// Basic example for translate
				// translate(-218.5, -802.639)
				String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
				if(translate!=null)
				{
					double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
					double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
					if(transx==Double.MIN_VALUE)
						transx=0;
					if(transy==Double.MIN_VALUE)
						transy=0;
					vshape.translate(transx,transy);
				}
				String[] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
				if(scale!=null){
					double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
					double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
					
					// Check for excluded values
					if(scalew==Double.MIN_VALUE)
						scalew=1;
					if(scaleh==Double.MIN_VALUE)
						scaleh=1;
					AffineTransform at = AffineTransform.getScaleInstance(scalew, scaleh);
					vshape.setTransform(at);
				}
			}



			canvas.add(vshape,false);
		}
		// Possible image
		else if(name.equals(SVGUtils.SVG_ELEMENT_IMAGE))
		{
			BufferedImage bi = SVGImageElement.get(tag);
			if(bi!=null)
			{
				VisualImage vi = new VisualImage(bi);
				String tx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_X);
				String ty = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_Y);
				String tw = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_WIDTH);
				String th = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_HEIGHT);

				double x = SVGUtils.parseUnit(tx,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double y = SVGUtils.parseUnit(ty,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				double w = SVGUtils.parseUnit(tw,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double h = SVGUtils.parseUnit(th,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);

				// As in the DOM version, unreadable translate parts add 1 and scale multiplies
				// only width and height.
				String trans = SVGUtils.getValueFromTag(tag,cacheTag2,SVGUtils.SVG_ATTRIB_TRANSFORM);
				if(trans!=null)
				{
					// Basic example for translate
					// translate(-218.5, -802.639)
					String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
					if(translate!=null)
					{
						double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						if(transx==Double.MIN_VALUE)
							transx=1;
						if(transy==Double.MIN_VALUE)
							transy=1;
						x+=transx;
						y+=transy;
					}
					String[] scale = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_SCALE);
					if(scale!=null){
						double scalew = SVGUtils.parseUnit(scale[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double scaleh = SVGUtils.parseUnit(scale[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						
						// Check for excluded values
						if(scalew==Double.MIN_VALUE)
							scalew=1;
						if(scaleh==Double.MIN_VALUE)
							scaleh=1;
						w*=scalew;
						h*=scaleh;
					}
				}

				Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
				vi.setBounds(newRect);
				canvas.add(vi,false);
			}
		}
		// Possible textBox
		else if(name.equals(SVGUtils.SVG_ELEMENT_TEXT))
		{
			StyledDocument doc = SVGTextElement.get(tag, cacheTag2);
			if(doc!=null)
			{
				VisualTextBox vtb = new VisualTextBox(doc);
				String tx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_X);
				String ty = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_Y);
				String tw = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_WIDTH);
				String th = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_HEIGHT);
				double x = SVGUtils.parseUnit(tx,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double y = SVGUtils.parseUnit(ty,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				double w = SVGUtils.parseUnit(tw,currentRect,SVGUtils.SVG_ATTRIB_WIDTH);
				double h = SVGUtils.parseUnit(th,currentRect,SVGUtils.SVG_ATTRIB_HEIGHT);
				
				
				String trans = SVGUtils.getValueFromTag(tag,cacheTag2,SVGUtils.SVG_ATTRIB_TRANSFORM);
				if(trans!=null)
				{
					// Basic example for translate
					// translate(-218.5, -802.639)
					String[] translate = SVGUtils.getValueFromTransform(trans, SVGUtils.SVG_ATTRIB_TRANSLATE);
					if(translate!=null)
					{
						double transx = SVGUtils.parseUnit(translate[0], currentRect, SVGUtils.SVG_ATTRIB_WIDTH);
						double transy = SVGUtils.parseUnit(translate[1], currentRect, SVGUtils.SVG_ATTRIB_HEIGHT);
						if(transx==Double.MIN_VALUE)
							transx=1;
						if(transy==Double.MIN_VALUE)
							transy=1;
						x+=transx;
						y+=transy;
					}
				}


				// Basic check for x
				if(x!=Double.MIN_VALUE&&y!=Double.MIN_VALUE)
				{
					if(w!=Double.MIN_VALUE&&h!=Double.MIN_VALUE){
						Rectangle2D newRect = new Rectangle2D.Double(x,y,w,h);
						vtb.setBounds(newRect);
					}
					else
						vtb.translateMember(x,y);
				}

				canvas.add(vtb,false);
			}
			else
				System.out.println("Received a text element but couldn't make the document");
		}


		// Child tags are walked in index order after the element itself.
		for(int a = 0; a<tag.getTagCount(); a++)
		{
			XMLTag b = tag.getTag(a);
			addMembers(canvas, b);
		}
		cacheTag2 = outerCacheTag;
	}

	
	/**
	 * Same resolution order as the Node version, but gradient ids are searched under canvasRoot2.
	 */
	public Paint svgTagPaint(XMLTag t, XMLTag root, String attrib, Paint defaultPaint) 
	{
		String fill = SVGUtils.getValueFromTag(t, root, attrib);

		if (fill == null)
			return defaultPaint;
		
		if (fill == SVGUtils.SVG_PROPERTY_CURRENTCOLOR && this.currentColor != null)
			return this.currentColor;

		Color c = SVGUtils.parseColor(fill, null);
		if (c != null)
			return c;

		// It could be a gradient value
		if (fill.startsWith("url"))
		{
			String def = fill.substring(fill.indexOf('#') + 1, fill.indexOf(')'));
			XMLTag tag = findElementByAttribute(def,SVGUtils.SVG_ATTRIB_ID,canvasRoot2);
			if (tag != null)
			{
				if(tag.getName().equals(SVGUtils.SVG_LINEAR_GRADIENT)||
					tag.getName().equals(SVGUtils.SVG_RADIAL_GRADIENT))
				{
				}
				Paint g = SVGGradientElement.get(tag, currentRect);
				if (g != null)
					return g;
			}
		}
		return defaultPaint;
	}
	
	/**
	 * Same contract as the Node version: absent or unparseable values yield defaultDouble, the
	 * latter logged.
	 */
	double svgTagDouble(XMLTag t, XMLTag root, String key, Rectangle2D bounds, String axis, double defaultDouble)
	{
		String d = SVGUtils.getValueFromTag(t, root, key);

		if (d == null)
			return defaultDouble;

		double ret = SVGUtils.parseUnit(d, bounds, axis);
		if (ret != Double.MIN_VALUE)
			return ret;

		unknownObject("Trying to find a double value", t);
		return defaultDouble;
	}

	private void unknownObject(String msg, XMLTag tag){
		unknownObject(msg,tag,true);
	}
	void unknownObject(String msg, XMLTag tag, boolean displayAttributes)
	{
		System.out.println("SVG Unknown Object:" + msg);
		if (displayAttributes)
			XMLUtils.println(System.out, tag, "");
	}
	
	/**
	 * Prints the tag around its value, then each attribute's toString on a tab-indented line.
	 */
	public static void printAttributes(PrintStream out, XMLTag tag)
	{
		out.println("TAG: <" + tag.getName() + ">" + tag.getValue() + "</" + tag.getName() + ">");
		
			for (int a = 0; a < tag.getAttributeCount(); a++)
			{
				XMLAttribute b = tag.getAttribute(a);
				out.println("\tATTR: " + b.toString());
			}
		
	}

	/**
	 * Same search order as the Node version: the tag, its direct children, then each child subtree
	 * in turn.
	 */
	public XMLTag getFirstElement(String element, XMLTag tag)
	{
		XMLTag ret = getMatchingElement(element,tag);
		if(ret!=null)
			return ret;

		for(int a = 0; a<tag.getTagCount(); a++)
		{
			ret = getFirstElement(element, tag.getTag(a));
			if(ret!=null)
				break;
		}
		return ret;
	}
	public XMLTag getMatchingElement(String element, XMLTag tag) {
		if (tag.getName().equals(element))
			return tag;
		
		XMLTag ret = null;
		for(int a = 0; a<tag.getTagCount(); a++)
		{
			XMLTag b = tag.getTag(a);
			if(b.getName().equals(element)){
					ret = b;
					break;
			}
		}

		return ret;
	}

	/**
	 * A tag matches when it has the attribute and its value equals needle; tags without it are
	 * skipped by the null check.
	 */
	public XMLTag findElementByAttribute(String needle, String attribute, XMLTag tag)
	{
		XMLAttribute ret = tag.getAttribute(attribute);
		if (ret!=null && needle.equals(ret.getAttribute()))
			return tag;

		XMLTag result = null;

		for(int a = 0; a<tag.getTagCount(); a++)
		{
			result = findElementByAttribute(needle, attribute, tag.getTag(a));
			if(result!=null)
				break;
		}
		return result;
	}
	

	
	


	
	public XMLTag getCacheTag2() {
		return cacheTag2;
	}

	public void setCacheTag2(XMLTag cacheTag) {
		this.cacheTag2 = cacheTag;
	}
	
	public XMLTag getCanvasRoot2(){
		return canvasRoot2;
		
	}

	/**
	 * Only sets canvasRoot2; the DOM fields stay as they were.
	 */
	public void setCanvasRoot(XMLTag canvasRoot)
	{
		canvasRoot2 =canvasRoot;
}
}
