/*
 * Holds a raster look's border: a shape path plus an ordered list of fills, each a paint with a
 * width, which can be read from and written to a DOM element. The Element constructor and
 * createElement map between the two forms. applyBounds and applyInverseBounds grow or shrink a
 * LookRenderingInfo by the summed fill widths. apply redraws a LookRendering's image onto a larger
 * canvas, clears everything outside the path and paints one ring per fill from the outside in.
 * Setters notify the parent Look, when there is one, with old and new values.
 */
package com.t4l.raster.looks;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.error.ErrorManager;
import com.t4l.geom.ShapeStringUtils;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Vector;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class LookBorder extends LookElement {

    /**
     * A single ring of the border. A null paint is replaced with black at construction, so the
     * constructors never leave fill null, although the public fields can be reassigned.
     */
    public static class BorderFill {
	public Paint fill;
	public URL src;
	public double width;

	/**
	 * True only for the state the no-argument constructor produces: black paint, no source link
	 * and zero width.
	 */
	public boolean isDefault(){
	    if (!Color.black.equals(fill)) return false;
	    if (src != null) return false;
	    if (width != 0) return false;
	    
	    return true;
	}
	
	public BorderFill() {
	    this(null, null, 0);
	}

	public BorderFill(Paint fill, double width) {
	    this(fill, null, width);
	}

	public BorderFill(Paint fill, URL src, double width) {
	    this.fill = fill == null ? Color.black : fill;
	    this.src = src;
	    this.width = width;
	}

	/**
	 * Shallow copy: the new fill shares the same Paint and URL objects.
	 */
	public BorderFill cloneBorderFill() {
	    return new BorderFill(fill, src, width);
	}

	/**
	 * Compares paint, width and source link; hashCode below uses the same three fields, so equal
	 * fills hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
	    if ((obj instanceof BorderFill) == false) return false;
	    if (obj == this) return true;
	    BorderFill rhs = (BorderFill) obj;
	    return new EqualsBuilder().append(fill, rhs.fill)
		    .append(width, rhs.width).append(src, rhs.src).isEquals();
	}
	
	@Override
	public int hashCode() {
	    return new HashCodeBuilder().append(fill).append(width).append(src)
		    .toHashCode();
	}

	@Override
	public String toString() {
	    return "BorderFill[ fill=" + fill + ", width=" + width + ", src="
		    + src + "]";
	}
    }

    /**
     * Copies the segments into a fresh path so callers cannot mutate this border's path; null
     * stays null.
     */
    private static GeneralPath clonePath(final GeneralPath p) {
	if (p == null)
	    return null;

	GeneralPath copy = new GeneralPath();
	copy.append(p, false);
	return copy;
    }

    /**
     * Copies each BorderFill, so the returned vector and its entries can be changed without
     * touching the source; null stays null.
     */
    private static Vector<BorderFill> cloneVector(Vector<BorderFill> v) {
	if (v == null) return v;

	Vector<BorderFill> copy = new Vector<BorderFill>();
	for (int i = 0; i < v.size(); i++) {
	    copy.add(v.get(i).cloneBorderFill());
	}

	return copy;
    }

    /**
     * Fills are ordered from the outermost ring inward; apply paints fills.get(0) at the image
     * edge.
     */
    private final Vector<BorderFill> fills = new Vector<BorderFill>();
    final Look parent;
    private GeneralPath path;
    /**
     * An inactive border is skipped by isUsed, both bounds methods and apply.
     */
    private boolean active = false;

    // Unit square used as the default border path
    private static GeneralPath basicRect = ShapeStringUtils.createGeneralPath("m 0 0 l 1 0 l 1 1 l 0 1 z");
    
    /**
     * True for a border just built with LookBorder(parent) and left unchanged: inactive,
     * unit-square path and one default fill.
     */
    @Override
    public boolean isDefault() {

	if (active) return false;

	if (!ShapeUtils.shapesEqual(path, basicRect)) return false;

	if (fills.size() != 1) return false;
	
	BorderFill fill = fills.get(0);
	if(!fill.isDefault()) return false;
	
	return true;
    }
    
    @Override
    public boolean isUsed(LookRenderingInfo info) {
	return isUsed();
    }
    
    /**
     * Needs both the active flag and at least one fill; the rendering info is not consulted.
     */
    public boolean isUsed() {
	if (!active) return false;
	return fills.size() > 0;
    }

    /**
     * Paths are compared by shape and fills element by element through BorderFill.equals, so a
     * border and a copy with copied fills are equal.
     */
    @Override
    public boolean equals(Object obj) {
	if ((obj instanceof LookBorder) == false) return false;
	LookBorder other = (LookBorder) obj;

	return active == other.active
		&& (path == null ? other.path == null : ShapeUtils.shapesEqual(
			path, other.path)) && fills.equals(other.fills);
    }

    /**
     * Appends a new innermost ring without notifying the parent, unlike setFills.
     */
    public void addFill(Paint paint, float width) {
	BorderFill newFill = new BorderFill(paint, width);
	fills.add(newFill);
    }

    public int getFillCount() {
	return fills.size();
    }

    public BorderFill getFill(int index) {
	return fills.get(index);
    }

    /**
     * Copies basicRect because setPath resets this path in place, which would otherwise alter the
     * shared static.
     */
    protected LookBorder(Look parent) {
	this.parent = parent;
	path = new GeneralPath(basicRect);
	fills.add(new BorderFill());
    }

    /**
     * Reads a border element. The default fill added by the other constructor is cleared first, so
     * only fills from the document remain.
     */
    protected LookBorder(Look parent, Element el) {
	this(parent);
	fills.clear();

	// Any value other than the exact string "false", including a missing attribute, leaves the
	// border active.
	active = !"false".equals(el.getAttribute(LookConstants.KEY_BORDER_ACTIVE));

	/***********************************************************************
	 * border-path element
	 */

	NodeList nl = el.getElementsByTagName(LookConstants.NAME_BORDER_PATH);
	if (nl != null && nl.getLength() > 0) {
	    // Only the first border-path element is used, and its text is parsed into the path.
	    Element e = (Element) nl.item(0);
	    String content = e.getTextContent();
	    path = content == null ? null : LookUtils.parsePath(content);
	}

	/***********************************************************************
	 * border-fill element
	 */

	nl = el.getElementsByTagName(LookConstants.NAME_BORDER_FILL);
	if (nl != null && nl.getLength() > 0) {
	    // Only the first border-fill element is read; each element child of it becomes one fill.
	    Element fill = (Element) nl.item(0);
	    nl = fill.getChildNodes();

	    // For each fill
	    if (nl != null && nl.getLength() > 0) {
		for (int i = 0; i < nl.getLength(); i++) {
		    Node node = nl.item(i);
		    if (node instanceof Element) {
			Element e = (Element) node;
			// Common attributes
			String type = e.getAttribute(LookConstants.KEY_FILL_TYPE);
			if(type == null){
			    type = LookConstants.VALUE_FILL_TYPE_SOLID;
			}

			String w = e.getAttribute(LookConstants.KEY_FILL_WIDTH);
			double width = 0;
			Paint paint = null;
			URL url = null;

			if(w == null){
			    w = "0";
			}
			
			// A width that does not parse falls back to 0, and such a fill is then dropped by the
			// width check at the end.
			try{
			    width = Double.parseDouble(w);
			}catch(Throwable t){
			    ErrorManager.println(t);
			    width = 0;
			}

			// Solid type
			if (type.equals(LookConstants.VALUE_FILL_TYPE_SOLID)) {
			    // Solid fills take their paint from the color attribute. An empty or unparsable
			    // color leaves paint null, which the BorderFill constructor turns into black.
			    String c = e.getAttribute(LookConstants.KEY_BORDER_COLOR);

			    if (c != null && c.length() > 0) {
				try {
				    paint = LookUtils.parseColor(c);
				} catch (Throwable t) {
				    ErrorManager.println(t);
				    paint = null;
				}
			    }
			}

			// Texture type
			if (type.equals(LookConstants.VALUE_FILL_TYPE_TEXTURE)) {
			    String c = e.getAttribute(LookConstants.KEY_TEXTURE_IMAGE);

			    if (c != null && c.length() > 0) {
				try {
				    BufferedImage image = LookUtils.parseImage(c);
				    paint = new CachingTexturePaint(image, null);
				} catch (Throwable t) {
				    ErrorManager.println(t);
				    paint = null;
				}
			    }

			    // A link, when present, replaces any inline texture image. url is assigned before
			    // the image is loaded, so it is kept even if loading fails.
			    c = e.getAttribute(LookConstants.KEY_XLINK);
			    if (c != null && c.length() > 0) {
				try {
				    url = new URL(c);
				    BufferedImage image = ImageUtilities
					    .createBufferedImage(url);
				    paint = new CachingTexturePaint(image, null);
				} catch (Throwable t) {
				    ErrorManager.println(t);
				}
			    }
			}

			// Gradient type
			if (type.equals(LookConstants.VALUE_FILL_TYPE_LINEAR_GRADIENT)
				|| type.equals(LookConstants.VALUE_FILL_TYPE_CIRCULAR_GRADIENT)) {

			    NodeList cl = e.getChildNodes();
			    // Each element child is a gradient stop, and its index lines up with the colors
			    // and intervals arrays.
			    Vector<Element> gl = new Vector<Element>();
			    for (int k = 0; k < cl.getLength(); k++) {
				if (cl.item(k) instanceof Element) gl.add((Element) cl.item(k));
			    }
			    Color[] gc = new Color[gl.size()];
			    Point2D[] gp = new Point2D[2];

			    try {
				gp[0] = LookUtils.parsePoint(e
					.getAttribute(LookConstants.KEY_GRADIENT_POINT1));
			    } catch (Exception e1) {
				e1.printStackTrace();
				// Fallback start point when point1 is missing or unparsable; point2 falls back to
				// (10, 10) below.
				gp[0] = new Point2D.Float(0, 0);
			    }

			    try {
				gp[1] = LookUtils.parsePoint(e
					.getAttribute(LookConstants.KEY_GRADIENT_POINT2));
			    } catch (Exception e1) {
				e1.printStackTrace();
				gp[1] = new Point2D.Float(10, 10);
			    }

			    float[] intervals = new float[gc.length];

			    // for each gradient point
			    for (int n = 0; n < gl.size(); n++) {
				Element attrib = gl.get(n);
				String c = attrib.getAttribute(LookConstants.KEY_GRADIENT_COLOR);

				if (c != null && c.length() > 0) {
				    try {
					gc[n] = LookUtils.parseColor(c);
				    } catch (Exception e1) {
					ErrorManager.println(e1);
				    }
				}

				// A stop with no usable color becomes black; a stop with no usable position keeps
				// the array default of 0.
				if (gc[n] == null) {
				    gc[n] = Color.black;
				}

				String s = attrib
					.getAttribute(LookConstants.KEY_GRADIENT_POSITION);

				if (s != null && s.length() > 0) {
				    try {
					intervals[n] = Float.parseFloat(s);
				    } catch (Exception e1) {
					e1.printStackTrace();
				    }
				}
			    }

			    // The two gradient constructors take intervals and colors in opposite order.
			    if (type.equals(LookConstants.VALUE_FILL_TYPE_LINEAR_GRADIENT)) {
				paint = new GradientPaintExt(gp[0], gp[1],
					intervals, gc, true);
			    } else if (type
				    .equals(LookConstants.VALUE_FILL_TYPE_CIRCULAR_GRADIENT)) {
				paint = new CircularGradientPaintExt(gp[0],
					gp[1], gc, intervals);
			    }
			}

			// If the type matched none of the four values, paint is still null here and the fill
			// becomes black. Only fills with positive width are kept.
			BorderFill f = new BorderFill(paint, url, width);
			if (f.width > 0 && f.fill != null) {
			    fills.add(f);
			}
		    }
		}
	    }
	}
    }

    /**
     * The copy has no parent, so assign fires no property-change events. getFills and getPath hand
     * over copies, so the two borders share no path, vector or BorderFill objects.
     */
    public LookBorder cloneBorder() {

	LookBorder b = new LookBorder(null);
	b.assign(this);
	return b;
    }

    /**
     * Copies fills, then path, then the active flag, each through its setter, so a parented border
     * notifies listeners for each part.
     */
    public void assign(LookBorder b) {
	setFills(b.getFills());
	setPath(b.getPath());
	setActive(b.isActive());
    }

    @Override
    public Element createElement(Document dom) {

	Element border = dom.createElement(LookConstants.NAME_BORDER);
	// Written as "true" or "false"; the constructor treats anything but "false" as active.
	border.setAttribute(LookConstants.KEY_BORDER_ACTIVE, new Boolean(active).toString());

	if (path != null) {
	    Element pathElement = dom.createElement(LookConstants.NAME_BORDER_PATH);
	    Text textNode = dom.createTextNode(LookUtils.encodePath(path));
	    pathElement.appendChild(textNode);
	    border.appendChild(pathElement);
	}

	// The border-fill element is added even if every fill is skipped by the width check below.
	if (fills != null && fills.size() > 0) {
	    Element fillElement = dom.createElement(LookConstants.NAME_BORDER_FILL);

	    for (int i = 0; i < fills.size(); i++) {

		Element fe = dom.createElement(LookConstants.NAME_ATTRIBUTE);
		BorderFill bf = fills.get(i);

		// Fills with zero or negative width are not written, which matches the reader dropping
		// them. A paint of none of the four handled classes still yields an attribute element with
		// no attributes.
		if (bf.width > 0) {

		    // Solid type
		    if (bf.fill instanceof Color) {

			fe.setAttribute(LookConstants.KEY_FILL_TYPE,LookConstants.VALUE_FILL_TYPE_SOLID);
			fe.setAttribute(LookConstants.KEY_BORDER_COLOR,LookUtils.encodeColor((Color) bf.fill));
			fe.setAttribute(LookConstants.KEY_FILL_WIDTH, bf.width + "");
		    }// Texture
		    else if (bf.fill instanceof CachingTexturePaint) {

			fe.setAttribute(LookConstants.KEY_FILL_TYPE,LookConstants.VALUE_FILL_TYPE_TEXTURE);
			fe.setAttribute(LookConstants.KEY_FILL_WIDTH, bf.width + "");

			// A fill loaded from a link is written back as the link; otherwise the texture image
			// itself is encoded into the attribute.
			if (bf.src != null) {
			    fe.setAttribute(LookConstants.KEY_XLINK,
				    bf.src.toString());
			} else {
			    BufferedImage bi = ((CachingTexturePaint) bf.fill)
				    .getImage();
			    fe.setAttribute(LookConstants.KEY_TEXTURE_IMAGE, LookUtils
				    .encodeImage(bi));
			}
		    }// Linear gradient
		    else if (bf.fill instanceof GradientPaintExt) {

			fe.setAttribute(LookConstants.KEY_FILL_TYPE,LookConstants.VALUE_FILL_TYPE_LINEAR_GRADIENT);
			fe.setAttribute(LookConstants.KEY_FILL_WIDTH, bf.width + "");

			GradientPaintExt gradient = (GradientPaintExt) bf.fill;

			fe.setAttribute(LookConstants.KEY_GRADIENT_POINT1, LookUtils.encodePoint(gradient.getStart()));
			fe.setAttribute(LookConstants.KEY_GRADIENT_POINT2, LookUtils.encodePoint(gradient.getEnd()));

			// Each color and interval pair becomes a child stop element, in the layout the
			// constructor reads.
			Color[] colors = gradient.getColors();
			float[] intervals = gradient.getIntervals();

			// for each gradient point
			for (int i1 = 0; i1 < colors.length; i1++) {
			    Element gradientStop = dom.createElement(LookConstants.NAME_ATTRIBUTE);
			    gradientStop.setAttribute(LookConstants.KEY_GRADIENT_COLOR, LookUtils
				    .encodeColor(gradient
					    .getColors()[i1]));
			    gradientStop.setAttribute(LookConstants.KEY_GRADIENT_POSITION, Float
				    .toString(intervals[i1]));
			    fe.appendChild(gradientStop);
			}
		    }// Circular gradient
		    else if (bf.fill instanceof CircularGradientPaintExt) {

			fe.setAttribute(LookConstants.KEY_FILL_TYPE, LookConstants.VALUE_FILL_TYPE_CIRCULAR_GRADIENT);
			fe.setAttribute(LookConstants.KEY_FILL_WIDTH, bf.width + "");

			CircularGradientPaintExt gradient = (CircularGradientPaintExt) bf.fill;

			fe.setAttribute(LookConstants.KEY_GRADIENT_POINT1, LookUtils.encodePoint(gradient.getPoint1()));
			fe.setAttribute(LookConstants.KEY_GRADIENT_POINT2, LookUtils.encodePoint(gradient.getPoint2()));

			Color[] colors = gradient.getColors();
			float[] intervals = gradient.getIntervals();

			// for each gradient point
			for (int i1 = 0; i1 < colors.length; i1++) {
			    Element gradientStop = dom.createElement(LookConstants.NAME_ATTRIBUTE);
			    gradientStop.setAttribute(
				    LookConstants.KEY_GRADIENT_COLOR,
				    LookUtils.encodeColor(gradient
					    .getColors()[i1]));

			    gradientStop.setAttribute(LookConstants.KEY_GRADIENT_POSITION,
				    Float.toString(intervals[i1]));
			    fe.appendChild(gradientStop);
			}
		    }

		    fillElement.appendChild(fe);
		}
	    }

	    border.appendChild(fillElement);
	}

	return border;
    }

    /**
     * Returns a deep copy, so edits to it do not affect this border until it is passed to
     * setFills.
     */
    public Vector<BorderFill> getFills() {
	return cloneVector(fills);
    }

    public void setActive(boolean b) {
	// Fires only on an actual change; the old value is the negation of the new one.
	if (active == b)  return;
	active = b;
	if (parent != null) parent.firePropertyChangeListeners(LookConstants.KEY_BORDER_ACTIVE,new Boolean(!active), new Boolean(b));
    }

    public boolean isActive() {
	return active;
    }

    public GeneralPath getPath() {
	return clonePath(path);
    }

    /**
     * Grows the info by the total border width on every side. Example: fills of width 2 and 3 give
     * dw 5, so bounds 100 by 50 at (0, 0) become 110 by 60 at (-5, -5). Bounds with zero width or
     * height throw.
     */
    @Override
    public void applyBounds(LookRenderingInfo info) {
	if (!active) return;

	double dw = 0;
	for (int i = 0; i < fills.size(); i++) {
	    dw += fills.get(i).width;
	}
	Rectangle2D b = info.getImageBounds();
	info.setCorners(dw, dw, b.getWidth(), b.getHeight());

	Rectangle2D bounds = info.getImageBounds();
	if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
	    throw new RuntimeException();
	}

	info.setImageBounds(bounds.getX() - dw, bounds.getY() - dw,
		bounds.getWidth() + 2 * dw, bounds.getHeight() + 2 * dw);

	// Only a plain info gets an explicit pixel size, rounded to the nearest integer; a
	// LookRendering is not resized here, and its image is enlarged in apply.
	if (!(info instanceof LookRendering)) {
	    info.setSize((int) (bounds.getWidth() + 2 * dw + 0.5), (int) (bounds
		    .getHeight() + 2 * dw + 0.5));
	}
    }

    /**
     * Reverses applyBounds by shrinking the info by the total width on each side.
     */
    @Override
    public void applyInverseBounds(LookRenderingInfo info) {
	if (!active) return;

	double dw = 0;
	for (int i = 0; i < fills.size(); i++) {
	    dw += fills.get(i).width;
	}
	// The inset is capped at half the info's width or height minus one; for example, a width of 10
	// caps dw at 4, leaving 2.
	dw = Math.min(dw, (info.getWidth() / 2) - 1);
	dw = Math.min(dw, (info.getHeight() / 2) - 1);
	info.setCorners(0, 0, info.getWidth() - 2 * dw, info.getHeight() - 2
		* dw);

	Rectangle2D bounds = info.getImageBounds();
	info.setImageBounds(bounds.getX() + dw, bounds.getY() + dw, bounds
		.getWidth()
		- 2 * dw, bounds.getHeight() - 2 * dw);

	if (!(info instanceof LookRendering)) {
	    info.setSize((int) (bounds.getWidth() - 2 * dw + 0.5), (int) (bounds
		    .getHeight() - 2 * dw + 0.5));
	}
    }

    /**
     * Replaces the rendering's image with one that is larger by the total width on every side. It
     * then clears everything outside the path fitted to the original content rect and paints each
     * fill as the ring between two nested copies of the path. Example: corner bounds 100 by 50 and
     * fills of width 2 and 3 give a 110 by 60 image. The path is fitted to rects of 110 by 60, 106
     * by 56 and 100 by 50; fill 0 paints the outer 2-pixel ring and fill 1 the 3-pixel ring inside
     * it.
     */
    @Override
    public void apply(final LookRendering rendering) {
	
	if (!active) return;
	if (path == null) return;
	if (fills == null || fills.size() == 0) return;

	// Get the current checked out buffered image
	BufferedImage src = rendering.getImage(true);

	// Compute the minimum size for the final bufferedimage
	double totalWidth = 0;

	for (int i = 0; i < fills.size(); i++) {
	    totalWidth += fills.get(i).width;
	}
	// Doubled because the border is added on both sides; the rects below offset by half of it.
	totalWidth *= 2;

	// Create the rect2D which describes
	// actual content of the rendered image
	Rectangle2D srcBounds = rendering.getCornerBounds2D();
	Rectangle2D srcRelativeToImage = new Rectangle2D.Double(
		srcBounds.getX() - totalWidth / 2,
		srcBounds.getY() - totalWidth / 2,
		srcBounds.getWidth() + totalWidth,
		srcBounds.getHeight() + totalWidth);

	// Compute the neutral rect of the path
	Rectangle2D pathBounds = MiscAWT.getBounds(path, null, null);

	// Border areas
	GeneralPath[] edges = new GeneralPath[fills.size() + 1];

	// Work rect
	Rectangle2D targetRect = new Rectangle2D.Double();

	// Create the dest rendering image
	int newWidth = (int) (srcRelativeToImage.getWidth() + 0.5);
	int newHeight = (int) (srcRelativeToImage.getHeight() + 0.5);

	BufferedImage dst = ImageUtilities.checkoutImage(newWidth, newHeight,
		BufferedImage.TYPE_INT_ARGB, true);
	// The new image becomes the rendering's current image before the old one is copied into it.
	rendering.setImage(dst, true);

	Graphics2D graphics = dst.createGraphics();
	graphics.setRenderingHints(ImageUtilities.qualityHints);
	// Draws the old image so that its corner rect lands at (width sum, width sum) in the new
	// image.
	graphics.drawImage(src, (int) (-srcRelativeToImage.getX() + 0.5),
		(int) (-srcRelativeToImage.getY() + 0.5), null);
	graphics.dispose();

	// Create the rect2D which describes
	// actual content of the rendered image
	// relative to the absolute unrotated image
	Rectangle2D origImageBounds = rendering.getImageBounds();
	
	// The content corners now sit inside the border, and the image bounds shift by the same offset
	// in absolute coordinates.
	rendering.setCorners(
		new Rectangle2D.Double( totalWidth/2,
			 totalWidth/2,
			 srcRelativeToImage.getWidth()-totalWidth,
			 srcRelativeToImage.getHeight()-totalWidth));

	rendering.setImageBounds(new Rectangle2D.Double(
		srcRelativeToImage.getX()+ origImageBounds.getX(),
		srcRelativeToImage.getY() + origImageBounds.getY(),
		dst.getWidth(), dst.getHeight()));

	// move the content rect to the origin of the new image
	srcRelativeToImage.setFrame(0, 0, srcRelativeToImage.getWidth(),
		srcRelativeToImage.getHeight());

	// clear area outside of the content
	Area clearedArea = new Area(new Rectangle(0, 0, dst.getWidth(), dst.getHeight()));
	// Fitting the path to the inner content rect and clearing the rest gives the content the
	// path's shape. The ring area is cleared too and is repainted by the fills below.
	targetRect.setRect(srcRelativeToImage.getX() + totalWidth / 2,
		srcRelativeToImage.getY() + totalWidth / 2,
		srcRelativeToImage.getWidth() - totalWidth,
		srcRelativeToImage.getHeight() - totalWidth);
	AffineTransform at = AffineTransformUtils.createTransform(pathBounds, targetRect);
	clearedArea.subtract(new Area(at.createTransformedShape(path)));

	graphics = dst.createGraphics();
	graphics.setRenderingHints(ImageUtilities.qualityHints);
	graphics.setComposite(AlphaComposite.Clear);
	graphics.fill(clearedArea);
	graphics.dispose();

	// Find and compute border edges size
	totalWidth = 0;
	// edges has one more entry than fills. Edge i is the path fitted to the rect inset by the
	// widths of fills 0 to i-1, so the last edge matches the content rect.
	for (int i = 0; i < edges.length; i++) {

	    targetRect.setRect(srcRelativeToImage.getX() + totalWidth,
		    srcRelativeToImage.getY() + totalWidth,
		    srcRelativeToImage.getWidth() - totalWidth * 2,
		    srcRelativeToImage.getHeight() - totalWidth * 2);

	    at = AffineTransformUtils.createTransform(pathBounds, targetRect);

	    edges[i] = new GeneralPath(at.createTransformedShape(path));

	    double w = i < fills.size() ? (fills.get(i)).width : 0;
	    totalWidth += w;
	}

	// Draw border
	graphics = dst.createGraphics();
	graphics.setRenderingHints(ImageUtilities.qualityHints);
	graphics.setComposite(AlphaComposite.SrcOver);
	targetRect.setFrame(srcRelativeToImage);

	// draw borders edges one by one
	for (int i = 0; i < edges.length - 1; i++) {

	    graphics.setComposite(AlphaComposite.SrcOver);

	    // Select the border fill color
	    Paint fill = (fills.get(i)).fill;
	    graphics.setPaint(fill);

	    // ring between this edge and the next inner one
	    Area frame = new Area();
	    // The outermost fill uses edges[0], fitted to the whole image. For a zero-width fill the
	    // two edges coincide and nothing is painted.
	    frame.add(new Area(edges[i]));
	    frame.subtract(new Area(edges[i + 1]));

	    // Paint the border
	    graphics.fill(frame);
	}

	graphics.dispose();
    }

    /**
     * Stores the given BorderFill objects themselves rather than copies. Listeners receive a deep
     * copy of the old list and the given vector as the new value.
     */
    public void setFills(Vector<BorderFill> v) {
	Object oldValue = cloneVector(fills);
	fills.clear();
	fills.addAll(v);
	if (parent != null)
	    parent.firePropertyChangeListeners(LookConstants.NAME_BORDER_FILL, oldValue,
		    v);
    }

    /**
     * Resets and refills the existing path object, so a null shape leaves an empty path rather
     * than null. The old value is a copy and the new value is the given shape.
     */
    public void setPath(Shape s) {
	Object oldValue = clonePath(path);
	path.reset();
	if (s != null)
	    path.append(s, false);
	if (parent != null)
	    parent.firePropertyChangeListeners(LookConstants.NAME_BORDER_PATH, oldValue,
		    s);
    }

    /**
     * Two inactive borders count as equivalent whatever their path and fills; an active one needs
     * full equality.
     */
    public boolean isEquivalentTo(final LookBorder rhs){
	if(!active){
	    return !rhs.active;
	}else{
	    return this.equals(rhs);
	}
    }
    
    /**
     * Returns an unparented deep copy made by cloneBorder.
     */
    @Override
    public LookElement clone() {
	return this.cloneBorder();
    }

}
