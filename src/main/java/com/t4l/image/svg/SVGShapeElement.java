/*
 * Converts SVG shape elements (path, rect, circle, ellipse, line, polyline and polygon) into
 * Java2D Shape objects, from either DOM Nodes or XMLTag trees. Each public get first stores the
 * cache tag, the root tag and the bounds in static fields. It then picks a private builder by
 * element name and turns any exception into a null result. Attribute strings come from
 * SVGUtils.getValueFromTag and are scaled by SVGUtils.parseUnit against the stored bounds. Path
 * data is split into command groups and passed to addPathNode, which keeps the current point and
 * control points in static fields shared across the groups of one path.
 */
package com.t4l.image.svg;

import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * This class is a simplification of SVG element support,
 * it only supports basic elements with simple properties
 * 
 *
 **/
public class SVGShapeElement {

	/**
	 * Bounds that parseUnit uses for the simple shapes. Both get methods overwrite this on every
	 * call, so each builder sees the bounds of the most recent get.
	 */
	private static Rectangle2D rect;
	/**
	 * DOM context set by the Node get. cacheTag is passed with the element to getValueFromTag, and
	 * cacheTag with root feeds parseRect to build the unit rectangle for path and polyline
	 * coordinates.
	 */
	private static Node cacheTag;
	private static Node root;
	/**
	 * The same context for the XMLTag get; among the builders, only the XMLTag ones read these two
	 * fields.
	 */
	private static XMLTag cacheTag2;
	private static XMLTag root2;
	
	// holds previous points
	private static double x=0,y=0,x1=0,y1=0,x2=0,y2=0;
	
	/**
	 * Returns true only for the seven names that get can route to a builder; any other name makes
	 * get return null.
	 */
	public static boolean supports(String name) {
		if(name.equals(SVGUtils.SVG_ELEMENT_PATH)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_RECT)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_CIRCLE)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_ELLIPSE)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_LINE)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_POLYLINE)) {
			return true;
		}
		else if(name.equals(SVGUtils.SVG_ELEMENT_POLYGON)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The context is stored in static fields first because the private builders read it from there
	 * rather than taking parameters. Any exception thrown while building, such as a failed cast or
	 * a bad index, is swallowed and returned as null, and an unsupported name also gives null.
	 */
	public static Shape get(Node tag, Node cache, Node rootTag, Rectangle2D bounds) {
		cacheTag = cache;
		root = rootTag;
		rect = bounds;
		try {
			String name = tag.getNodeName();
			if(name.equals(SVGUtils.SVG_ELEMENT_PATH)) {
				return getShapeFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_RECT)) {
				return getRectFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_CIRCLE)) {
				return getCircleFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_ELLIPSE)) {
				return getEllipseFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_LINE)) {
				return getLineFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_POLYLINE)) {
				return getPolyLineFromSVG(tag, false);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_POLYGON)) {
				return getPolyLineFromSVG(tag, true);
			}
		} catch(Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * The radius is parsed with a null dimension name, unlike the center. Example: cx=10, cy=20,
	 * r=5 gives an Ellipse2D framed at (5,15) with size 10 by 10.
	 */
	private static Shape getCircleFromSVG(Node tag) {
		String cx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_CY);
		String r = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_R);
		double x = SVGUtils.parseUnit(cx,rect, SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect, SVGUtils.SVG_ATTRIB_HEIGHT);
		double radius = SVGUtils.parseUnit(r,rect,null);
		return new Ellipse2D.Double(x-radius,y-radius,radius*2,radius*2);
	}
	
	/**
	 * Subtracting the radii from the center gives the frame corner. For example, cx=50, cy=30,
	 * rx=20, ry=10 frames (30,20) with size 40 by 20.
	 */
	private static Shape getEllipseFromSVG(Node tag) {
		String cx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_CY);
		String rx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_RX);
		String ry = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_RY);
		
		double x = SVGUtils.parseUnit(cx,rect, SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect, SVGUtils.SVG_ATTRIB_HEIGHT);
		double w = SVGUtils.parseUnit(rx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double h = SVGUtils.parseUnit(ry,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		return new Ellipse2D.Double(x-w,y-h,w*2,h*2);
	}
	
	/**
	 * Each x is parsed against the width and each y against the height of rect before the two end
	 * points are joined.
	 */
	private static Shape getLineFromSVG(Node tag) {
		String cx1 = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X1);
		String cy1 = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y1);
		String cx2 = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X2);
		String cy2 = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y2);
		double x1 = SVGUtils.parseUnit(cx1,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y1 = SVGUtils.parseUnit(cy1,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double x2 = SVGUtils.parseUnit(cx2,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y2 = SVGUtils.parseUnit(cy2,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		return new Line2D.Double(x1,y1,x2,y2);
	}
	
	private static Shape getPolyLineFromSVG(Node tag, boolean close) {
		// A non-element node is only reported here; the cast below then throws, and get returns
		// null.
		if(tag.getNodeType() != Node.ELEMENT_NODE) {
			SVGShapeElement.unknownObject("Unimplemented shape node type: " + tag.getNodeName(), tag, false);
		}

		Element e = (Element)tag;
		String pathString = e.getAttribute(SVGUtils.SVG_ATTRIB_POINTS);
		if(pathString==null) SVGShapeElement.unknownObject("Unimplemented shape: " + tag.getNodeName(), tag, false);
		GeneralPath gp = new GeneralPath();
		
		String[] coords = SVGUtils.parsePath(pathString);
		Vector coordBuffer = new Vector();
		// Point coordinates are scaled against a rectangle derived from the cached and root tags,
		// not against the bounds passed to get.
		Rectangle2D relative = SVGUtils.parseRect(cacheTag, root, new Rectangle2D.Double(0,0,0,0));
		
		// Resetting the shared cursor stops values from an earlier shape from leaking into this
		// one.
		x2 = y2 = x1 = y1 = y = x = 0;
		// Numbers are taken in pairs. For example, tokens 0 0 10 0 10 10 give moveTo(0,0),
		// lineTo(10,0) and lineTo(10,10), plus closePath for a polygon. An odd count makes
		// coords[i+1] throw, so get returns null.
		for(int i=0; i<coords.length; i=i+2) {
			x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
			y = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
			if(i == 0) {
				gp.moveTo((float)x, (float)y);
			} else {
				gp.lineTo((float)x, (float)y);
			}
		}
		if(close) {
			gp.closePath();
		}
		return gp;
	}
	
	private static Shape getRectFromSVG(Node tag) {
		String tx = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_X);
		String ty = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_Y);
		String twidth = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_WIDTH);
		String theight = SVGUtils.getValueFromTag(tag, cacheTag , SVGUtils.SVG_ATTRIB_HEIGHT);
		String arc_width = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_RX);
		String arc_height = SVGUtils.getValueFromTag(tag, cacheTag, SVGUtils.SVG_ATTRIB_RY);
		
		double x = SVGUtils.parseUnit(tx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(ty,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double w = SVGUtils.parseUnit(twidth,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double h = SVGUtils.parseUnit(theight,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		
		double arcw = SVGUtils.parseUnit(arc_width,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double arch = SVGUtils.parseUnit(arc_height,rect,SVGUtils.SVG_ATTRIB_HEIGHT);

		// RoundRectangle2D takes arc diameters, so the radii are doubled, and both parsed radii
		// must exceed -1 to get rounded corners. For example, rx=3 and ry=2 give arcs of 6 by 4;
		// otherwise a plain Rectangle2D is returned.
		if(arcw>-1 && arch>-1) {
			return new RoundRectangle2D.Double(x,y,w,h,arcw*2,arch*2);
		}
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	private static Shape getShapeFromSVG(Node tag) {
		if(tag.getNodeType() != Node.ELEMENT_NODE) {
			SVGShapeElement.unknownObject("Unimplemented shape node type: " + tag.getNodeName(), tag, false);
		}

		Element e = (Element)tag;
		String pathString = e.getAttribute(SVGUtils.SVG_ATTRIB_PATH_DATA);
		if(pathString==null) SVGShapeElement.unknownObject("Unimplemented shape: " + tag.getNodeName(), tag, false);
		GeneralPath gp = new GeneralPath();
		
		// parsePath splits d into tokens, and the loop below groups them by command letter.
		String[] coords = SVGUtils.parsePath(pathString);
		Vector coordBuffer = new Vector();
		
		// type stays empty until the first command token. Numbers that come before any command
		// reach addPathNode with an empty type, where substring(0,1) throws, so get returns null.
		String type = "";
		// reset previous positions
		x2 = y2 = x1 = y1 = y = x = 0;
		
		// Tokens are grouped by command. A token whose first character is neither a digit nor '-',
		// '.' or '+' starts a new command, and the rest of that token, if any, is kept as its first
		// argument. A token that starts with '.' or '+' is read as a number.
		for(int i=0; i<coords.length; i++) {
			String current = coords[i];
			// Only the first character decides whether a token starts a command; an empty token
			// would throw here.
			String ctest = current.substring(0,1);
			if(!SVGShapeElement.isNumeric(ctest) && !ctest.equals("-") && !ctest.equals(".") && !ctest.equals("+")) {
				// The previous command's numbers are flushed before the next command starts. A
				// command letter with no numbers leaves the buffer empty and is never passed to
				// addPathNode.
				if(coordBuffer.size()>0) {
					addPathNode(gp, type, coordBuffer);
				}
				type = ctest;
				coordBuffer.clear();
				
				// Z closes the path at once with an empty buffer. Numbers that follow a Z are
				// buffered under Z and only trigger another closePath when they are flushed.
				if(type.equals("Z") || type.equals("z")) {
					addPathNode(gp, type, coordBuffer);
				} else {
					String d = current.substring(1,current.length());
					// For example, "M10" gives type M with "10" buffered, while "M" alone buffers
					// nothing.
					if(d.length()>0 && !type.equals(d)) coordBuffer.add(d);
				}
			} else {
				coordBuffer.add(current);
			}
		}
		// close off last item
		if(coordBuffer.size()>0) {
			// The last group has no following command to trigger its flush, so it is sent here.
			addPathNode(gp, type, coordBuffer);
		}
		return gp;
	}

	/**
	 * Appends one command group to p, reading and updating the static cursor x,y so that relative
	 * commands and H/V continue from where the previous group ended. The unit rectangle is rebuilt
	 * from cacheTag and root on every call.
	 */
	private static void addPathNode(GeneralPath p, String t, Vector v) {
		Rectangle2D relative = SVGUtils.parseRect(cacheTag, root, new Rectangle2D.Double(0,0,0,0));
		
		String type = t.substring(0,1);
		// The buffer holds only Strings added by the path builders, so this typed array copy
		// succeeds.
		String[] coords = (String[])v.toArray(new String[v.size()]);
		
		if(type.equals("Z") || type.equals("z")) {
			p.closePath();
		}
		// move to absolute 
		else if (type.equals("M")) {
			// The first pair moves and later pairs draw lines. For example, "M 10 20 30 40" gives
			// moveTo(10,20) then lineTo(30,40). A trailing lone x keeps the previous y.
			for(int i=0; i<coords.length; i=i+2) {
				x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				if(i == 0) p.moveTo((float)x, (float)y);
				else p.lineTo((float)x, (float)y);
			}
		} 
		// relative move
		else if (type.equals("m")) {
			// Relative moves add each pair to the cursor. Example: cursor (5,5), "m 10 0 0 10"
			// moves to (15,5) then draws a line to (15,15).
			for(int i=0; i<coords.length; i=i+2) {
				x += SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y += SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				if(i == 0) p.moveTo((float)x, (float)y);
				else p.lineTo((float)x, (float)y);
			}
		}
		// absolute line to
		else if (type.equals("L")) {
			// Every pair becomes a lineTo. For example, from (0,0), "L 5 5 10 0" draws to (5,5)
			// and then to (10,0).
			for(int i=0; i<coords.length; i=i+2) {
				x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x, (float)y);
			}
		} 
		// relative line to
		else if (type.equals("l")) {
			// Each pair is added to the cursor. For example, from (10,10), "l 5 0 0 5" draws to
			// (15,10) and then to (15,15).
			for(int i=0; i<coords.length; i=i+2) {
				x += SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y += SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x, (float)y);
			}
		}
		// line to horizontal
		else if (type.equals("H")) {
			// H changes only x and keeps the current y; each number draws its own segment.
			for(int i=0; i<coords.length; i++) {
				x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				p.lineTo((float)x, (float)y);
			}
		}
		// relative line to horizontal
		else if (type.equals("h")) {
			// Each number shifts x from the last point. For example, from (2,3), "h 4 1" draws to
			// (6,3) and then to (7,3).
			for(int i=0; i<coords.length; i++) {
				x += SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				p.lineTo((float)x, (float)y);
			}
		}
		// line to vertical
		else if (type.equals("V")) {
			// V mirrors H, changing only y and keeping the current x.
			for(int i=0; i<coords.length; i++) {
				y = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x, (float)y);
			}
		}
		// relative line to vertical
		else if (type.equals("v")) {
			// Each number shifts y from the last point, so x stays fixed.
			for(int i=0; i<coords.length; i++) {
				y += SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x, (float)y);
			}
		}
		// curve to
		else if (type.equals("C")) {
			// Six numbers make one curve: two control points, then the end point. A missing
			// control coordinate falls back to the current point. For example, from (0,0), "C 1 2
			// 3 4 5 6" calls curveTo(1,2,3,4,5,6) and leaves the cursor at (5,6).
			for(int i=0; i<coords.length; i=i+6) {
				x1 = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x2 = SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				else x2 = x;
				if((i+3)<coords.length) y2 = SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y2 = y;
				if((i+4)<coords.length) x = SVGUtils.parseUnit(coords[i+4],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+5)<coords.length) y = SVGUtils.parseUnit(coords[i+5],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1, (float)y1, (float)x2, (float)y2, (float)x, (float)y);
			}
		}
		// relative curve to
		else if (type.equals("c")) {
			for(int i=0; i<coords.length; i=i+6) {
				// Both control points are offset from the start point, so x and y must change only
				// after x1 to y2 are computed. For example, from (10,10), "c 1 1 2 2 3 3" gives
				// curveTo(11,11,12,12,13,13).
				x1 = x + SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = y + SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x2 = x + SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				else x2 = x;
				if((i+3)<coords.length) y2 = y + SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y2 = y;
				if((i+4)<coords.length) x += SVGUtils.parseUnit(coords[i+4],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+5)<coords.length) y += SVGUtils.parseUnit(coords[i+5],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1, (float)y1, (float)x2, (float)y2, (float)x, (float)y);
			}
		}
		// smooth curve to
		else if (type.equals("S")) {
			// Four numbers make one segment, and the single control point given is used as both
			// cubic control points. For example, from (0,0), "S 2 4 6 0" gives
			// curveTo(2,4,2,4,6,0).
			for(int i=0; i<coords.length; i=i+4) {
				x1 = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x = SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3)<coords.length) y = SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1, (float)y1, (float)x1, (float)y1, (float)x, (float)y);
			}
		}
		// relative smooth curve to
		else if (type.equals("s")) {
			for(int i=0; i<coords.length; i=i+4) {
				// As with c, the control point is offset from the start point before the cursor
				// moves.
				x1 = x + SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = y + SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x += SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3)<coords.length) y += SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.curveTo((float)x1, (float)y1, (float)x1, (float)y1, (float)x, (float)y);
			}
		}
		// quadratic curve
		else if (type.equals("Q")) {
			// Four numbers make one segment: a control point and the end point, both passed to
			// quadTo.
			for(int i=0; i<coords.length; i=i+4) {
				x1 = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x = SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3)<coords.length) y = SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.quadTo((float)x1, (float)y1, (float)x, (float)y);
			}
		}
		// relative quadratic curve
		else if (type.equals("q")) {
			for(int i=0; i<coords.length; i=i+4) {
				// Offsets are taken from the start point. For example, from (5,5), "q 1 2 3 4"
				// gives quadTo(6,7,8,9).
				x1 = x + SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y1 = y + SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				else y1 = y;
				if((i+2)<coords.length) x += SVGUtils.parseUnit(coords[i+2],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+3)<coords.length) y += SVGUtils.parseUnit(coords[i+3],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.quadTo((float)x1, (float)y1, (float)x, (float)y);
			}
		}
		// unknown draw command, just draw normal lines
		else {
			// Any other command letter, such as A, is printed, and its numbers are drawn as
			// straight lines through successive pairs, with no moveTo.
			System.out.println("Unknown node type: " + type);
			for(int i=0; i<coords.length; i=i+2) {
				x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
				if((i+1)<coords.length) y = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
				p.lineTo((float)x, (float)y);
			}
		}
		
	}
	
	private void addQuadraticCurve(GeneralPath p, float x1, float y1, float x2, float y2, float x, float y) {
		
	}
	
	/**
	 * Callers pass one character, so this is true for a digit. Integer.parseInt rejects "-", ".",
	 * and "+" on their own, which is why the caller checks those three separately.
	 */
	private static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch(NumberFormatException ne) {
			return false; }
		return true;
	}
	
	private void unknownObject(String msg,Node tag) {
		unknownObject(msg,tag,true);
	}
	
	/**
	 * Prints the message, and also prints the node itself when displayAttributes is true; the
	 * builders all pass false.
	 */
	private static void unknownObject(String msg,Node tag, boolean displayAttributes) {
		System.out.println("SVG Unknown SVGShape:"+msg);
		if(displayAttributes) {
			XMLUtils.println(System.out, tag, "");
		}
	}
	
	// here on out is alternative methods supporting xml tags instead of dom
	
	public static Shape get(XMLTag tag, XMLTag cache, XMLTag rootTag, Rectangle2D bounds) {
		// Works like the Node get, but stores the context in cacheTag2 and root2; rect is shared
		// with the Node version.
		cacheTag2 = cache;
		root2 = rootTag;
		rect = bounds;
		try {
			String name = tag.getName();
			if(name.equals(SVGUtils.SVG_ELEMENT_PATH)) {
				return getShapeFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_RECT)) {
				return getRectFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_CIRCLE)) {
				return getCircleFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_ELLIPSE)) {
				return getEllipseFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_LINE)) {
				return getLineFromSVG(tag);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_POLYLINE)) {
				return getPolyLineFromSVG(tag, false);
			}
			else if(name.equals(SVGUtils.SVG_ELEMENT_POLYGON)) {
				return getPolyLineFromSVG(tag, true);
			}
		} catch(Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * The XMLTag builders match the Node ones step for step and read attribute values through
	 * cacheTag2.
	 */
	private static Shape getCircleFromSVG(XMLTag tag) {
		String cx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_CY);
		String r = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_R);
		double x = SVGUtils.parseUnit(cx,rect, SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect, SVGUtils.SVG_ATTRIB_HEIGHT);
		double radius = SVGUtils.parseUnit(r,rect,null);
		return new Ellipse2D.Double(x-radius,y-radius,radius*2,radius*2);
	}
	
	private static Shape getEllipseFromSVG(XMLTag tag) {
		String cx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_CX);
		String cy = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_CY);
		String rx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_RX);
		String ry = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_RY);
		
		double x = SVGUtils.parseUnit(cx,rect, SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(cy,rect, SVGUtils.SVG_ATTRIB_HEIGHT);
		double w = SVGUtils.parseUnit(rx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double h = SVGUtils.parseUnit(ry,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		return new Ellipse2D.Double(x-w,y-h,w*2,h*2);
	}
	
	private static Shape getLineFromSVG(XMLTag tag) {
		String cx1 = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_X1);
		String cy1 = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_Y1);
		String cx2 = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_X2);
		String cy2 = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_Y2);
		double x1 = SVGUtils.parseUnit(cx1,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y1 = SVGUtils.parseUnit(cy1,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double x2 = SVGUtils.parseUnit(cx2,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y2 = SVGUtils.parseUnit(cy2,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		return new Line2D.Double(x1,y1,x2,y2);
	}
	
	private static Shape getPolyLineFromSVG(XMLTag tag, boolean close) {
		XMLAttribute path = tag.getAttribute(SVGUtils.SVG_ATTRIB_POINTS);
		// When the points attribute is missing, the message is printed and the path.getAttribute()
		// call below throws, so get returns null.
		if(path==null) SVGShapeElement.unknownObject("Unimplemented shape: " + tag.getName(),tag, false);
		GeneralPath gp = new GeneralPath();
		
		String pathString = path.getAttribute();
		String[] coords = SVGUtils.parsePath(pathString);
		Vector coordBuffer = new Vector();
		// Point coordinates are scaled against the rectangle that parseRect derives from cacheTag2
		// and root2.
		Rectangle2D relative = SVGUtils.parseRect(cacheTag2, root2, new Rectangle2D.Double(0,0,0,0));
		
		x2 = y2 = x1 = y1 = y = x = 0;
		for(int i=0; i<coords.length; i=i+2) {
			x = SVGUtils.parseUnit(coords[i],relative,SVGUtils.SVG_ATTRIB_WIDTH);
			y = SVGUtils.parseUnit(coords[i+1],relative,SVGUtils.SVG_ATTRIB_HEIGHT);
			if(i == 0) {
				gp.moveTo((float)x, (float)y);
			} else {
				gp.lineTo((float)x, (float)y);
			}
		}
		if(close) {
			gp.closePath();
		}
		return gp;
	}
	
	private static Shape getRectFromSVG(XMLTag tag) {
		String tx = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_X);
		String ty = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_Y);
		String twidth = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_WIDTH);
		String theight = SVGUtils.getValueFromTag(tag, cacheTag2 , SVGUtils.SVG_ATTRIB_HEIGHT);
		String arc_width = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_RX);
		String arc_height = SVGUtils.getValueFromTag(tag, cacheTag2, SVGUtils.SVG_ATTRIB_RY);
		
		double x = SVGUtils.parseUnit(tx,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double y = SVGUtils.parseUnit(ty,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		double w = SVGUtils.parseUnit(twidth,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double h = SVGUtils.parseUnit(theight,rect,SVGUtils.SVG_ATTRIB_HEIGHT);
		
		double arcw = SVGUtils.parseUnit(arc_width,rect,SVGUtils.SVG_ATTRIB_WIDTH);
		double arch = SVGUtils.parseUnit(arc_height,rect,SVGUtils.SVG_ATTRIB_HEIGHT);

		if(arcw>-1 && arch>-1) {
			return new RoundRectangle2D.Double(x,y,w,h,arcw*2,arch*2);
		}
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	private static Shape getShapeFromSVG(XMLTag tag) {
		XMLAttribute path = tag.getAttribute(SVGUtils.SVG_ATTRIB_PATH_DATA);
		// A missing d attribute is reported, and the dereference below then throws, so get returns
		// null.
		if(path==null) SVGShapeElement.unknownObject("Unimplemented shape: " + tag.getName(),tag, false);
		GeneralPath gp = new GeneralPath();
		
		String pathString = path.getAttribute();
		String[] coords = SVGUtils.parsePath(pathString);
		Vector coordBuffer = new Vector();
		
		String type = "";
		// reset previous positions
		x2 = y2 = x1 = y1 = y = x = 0;
		
		// Tokens are grouped by the same rules as the Node version, and each finished group goes
		// to addPathNode.
		for(int i=0; i<coords.length; i++) {
			String current = coords[i];
			String ctest = current.substring(0,1);
			if(!SVGShapeElement.isNumeric(ctest) && !ctest.equals("-") && !ctest.equals(".") && !ctest.equals("+")) {
				if(coordBuffer.size()>0) {
					addPathNode(gp, type, coordBuffer);
				}
				type = ctest;
				coordBuffer.clear();
				
				if(type.equals("Z") || type.equals("z")) {
					addPathNode(gp, type, coordBuffer);
				} else {
					String d = current.substring(1,current.length());
					if(d.length()>0 && !type.equals(d)) coordBuffer.add(d);
				}
			} else {
				coordBuffer.add(current);
			}
		}
		// close off last item
		if(coordBuffer.size()>0) {
			addPathNode(gp, type, coordBuffer);
		}
		return gp;
	}
	
	private void unknownObject(String msg,XMLTag tag) {
		unknownObject(msg,tag,true);
	}
	
	/**
	 * The XMLTag version of the reporting method. It prints the message and prints the tag only
	 * when displayAttributes is true.
	 */
	private static void unknownObject(String msg,XMLTag tag, boolean displayAttributes) {
		System.out.println("SVG Unknown SVGShape:"+msg);
		if(displayAttributes) {
			XMLUtils.println(System.out, tag, "");
		}
	}
	
}
