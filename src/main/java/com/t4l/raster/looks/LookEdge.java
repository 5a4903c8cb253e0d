package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.looks.filters.Bevel;
import com.t4l.raster.looks.filters.SoftEdge;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** configuration for bevel and soft edge effects */
public class LookEdge extends LookElement {
	/** true if this edge filter will be active. this is controlled by the <code>isActive()</code> and <code>setActive(boolean)</code> methods */
	boolean active=false;

	/** the edge type: &quot;bevel&quot;, &quot;softedge&quot;, &quot;&quot; or null */
	private String type;
	/** the angle of the bevel effect */
	private double bevelAngle=Math.PI/4;
	/** the amount of space consumed by a bevel effect */
	private double bevelAmount=0;
	/** the amount of space consumed by a softedge effect */
	private double softedgeAmount=0;

	/** the look notified of property changes; may be null */
	final Look parent;

	/** <code>isDefault</code> returns a boolean indicating if, with respect to default values for this class, this object reflects no active styles. */
	public boolean isDefault() {
		// Null and the empty string both count as "no edge". The angle is compared exactly to
		// Math.PI/4, so any parsed angle that differs even in the last bit is not default.
		boolean b = (type==null || type.equals(""))
				&& !active
				&& bevelAngle == Math.PI/4
				&& bevelAmount==0 
				&& softedgeAmount==0 ;

		return b;
	}

	/** @see LookElement#isUsed(LookRenderingInfo) */
	public boolean isUsed(LookRenderingInfo info) { return isUsed(); }
	/** returns true if this edge is active and has a nonzero amount for its type */
	public boolean isUsed() {
		// An inactive edge, or one with no type, never renders, whatever its amounts.
		if(!active) return false;
		if(type==null) return false;

		// Only the amount that belongs to the current type matters. A nonzero softedgeAmount is
		// ignored while the type is "bevel", and the reverse.
		if(type.equals("bevel")) {
			return bevelAmount != 0; } else 
			if (type.equals("softedge")) {
				return softedgeAmount != 0; } else
				{ return false; }
	}
	/**
	 * parent may be null. Such an edge fires no property change events.
	 */
	protected LookEdge(Look parent) {
		this.parent = parent;
	}
	protected LookEdge(Look parent, Element el) {
		this(parent);
		// DOM getAttribute returns "" for a missing attribute, so only the literal "false" turns
		// the edge off. An absent attribute leaves it active.
		active = !"false".equals(el.getAttribute("edge-active"));

		String attrib=null;

		// check for bevel
		NodeList nl = el.getElementsByTagName("bevel");
		// getElementsByTagName searches all descendants, not just direct children, and only the
		// first match is read.
		if(nl!=null && nl.getLength()>0) {
			Element e = (Element)nl.item(0);
			type = "bevel";
			attrib = e.getAttribute("bevel-angle");
			if(attrib!=null && attrib.length()>0) {
				// A malformed number is logged, and the field keeps its default.
				try { bevelAngle = Double.parseDouble(attrib); } catch (Exception e1) { ErrorManager.println(e1); } }

			attrib = e.getAttribute("bevel-amount");
			if(attrib!=null && attrib.length()>0) {
				try { bevelAmount = Double.parseDouble(attrib); } catch (Exception e1) { ErrorManager.println(e1); } }

			// Bevel takes precedence. When a bevel element exists, any softedge element is never
			// read.
			return;
		}

		// check for softedge
		nl = el.getElementsByTagName("softedge");
		// With neither child present, type stays null and the edge is unused even if it is active.
		if(nl==null || nl.getLength()<=0) return;
		Element e = (Element)nl.item(0);
		type = "softedge";

		attrib = e.getAttribute("softedge-amount");
		if(attrib!=null && attrib.length()>0) {
			try { softedgeAmount = Double.parseDouble(attrib); } catch (Exception e1) { ErrorManager.println(e1); } }
	}

	/** clones this edge */
	public LookEdge cloneEdge() {
		// The clone gets a null parent, so assigning its properties fires no events on the
		// original's look.
		LookEdge e = new LookEdge(null);
		e.assign(this);
		return e;
	}

	/** implements clone */
	public LookElement clone() {
		return cloneEdge();
	}

	/** is this edge active, use(ful) */
	public boolean isActive() { return active; }
	/** sets if this edge is active, use(ful) */
	public void setActive(boolean b) { 
		if(active==b) return;
		active=b;
		// active has already been assigned, so !active is the old value. Switching on fires false
		// -> true.
		if (parent!=null) { parent.firePropertyChangeListeners("edge-active", new Boolean(!active), new Boolean(b)); } 
	}

	/** copies the properties of <code>e</code> into this edge */
	public void assign(LookEdge e) {
		// Each setter fires its own event when parent is non-null. Only setActive skips an
		// unchanged value; the others fire even when old and new are equal.
		setActive(e.isActive());
		setBevelAmount(e.getBevelAmount());
		setBevelAngle(e.getBevelAngle());
		setSoftedgeAmount(e.getSoftedgeAmount());
		setType(e.getType());
	}

	/** tests for virtual equality between two edges */
	public boolean equals(Object obj) {
		// Doubles are compared exactly, with no tolerance.
		if(!(obj instanceof LookEdge)) return false;

		LookEdge other = (LookEdge)obj;
		return 
		active == other.active &&
		bevelAmount == other.bevelAmount &&
		bevelAngle == other.bevelAngle &&
		softedgeAmount == other.softedgeAmount &&
		ObjectUtils.equals(type, other.type);
	}

	/** @see Object#hashCode() */
	public int hashCode() {
		// Equal fields give equal sums, so this agrees with equals. Example: active, bevelAmount
		// 2, softedgeAmount 0, angle PI/4 (about 0.785) gives 1000 + (int)(278.5) = 1278, plus the
		// type hash.
		int i = (isActive() ? 1000:0) ;
		i += (int) (100 * (getBevelAmount() + getSoftedgeAmount() + getBevelAngle()));
		if(type != null) { i += type.hashCode(); }
		return i;
	}

	public Element createElement(Document dom) {
		Element edge = dom.createElement("edge");

		// edge-active is always written, so a false value survives a round trip through the
		// element constructor.
		edge.setAttribute("edge-active", new Boolean(active).toString());

		// A null type writes no child. "" also falls through both branches and writes none.
		if(type==null) { return edge; }

		if(type.equals("bevel")) {
			Element b = dom.createElement("bevel");

			// Concatenation uses Double.toString, which Double.parseDouble reads back in the
			// constructor.
			b.setAttribute("bevel-angle", bevelAngle+"");
			b.setAttribute("bevel-amount", bevelAmount+"");
			edge.appendChild(b);
		} else if(type.equals("softedge")) {
			Element b = dom.createElement("softedge");
			b.setAttribute("softedge-amount", softedgeAmount+"");
			edge.appendChild(b);
		}
		return edge;
	}

	/** <code>getBevelAmount</code> returns the distance of the bevel effect. */
	public double getBevelAmount() {
		return bevelAmount;
	}

	/** <code>getBevelAngle</code> the angle this bevel is facing. the default is Math.PI/4. */
	public double getBevelAngle() {
		return bevelAngle;
	}

	/** @see LookElement#applyBounds(LookRenderingInfo) */
	public void applyBounds(LookRenderingInfo info) {
		// Inactive or untyped edges contribute no bounds.
		if(!active) return;
		if(type==null) return;

		if(type.equals("bevel")) {
			Bevel bf = new Bevel(); 
			bf.angle = bevelAngle;
			bf.distance = bevelAmount;
			bf.applyBounds(info);
		} else if(type.equals("softedge")) {
			// The amount is truncated toward zero, so 2.9 becomes a 2-pixel soft edge.
			SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
			se.applyBounds(info);
		}
	}

	/** @see LookElement#applyInverseBounds(LookRenderingInfo) */
	public void applyInverseBounds(LookRenderingInfo info) {
		if(!active) return;
		if(type==null) return;

		if(type.equals("bevel")) {
			Bevel bf = new Bevel(); 
			bf.angle = bevelAngle;
			bf.distance = bevelAmount;
			bf.applyInverseBounds(info);
		} else if(type.equals("softedge")) {
			SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
			se.applyInverseBounds(info);
		}
	}

	/** the softness of this edge */
	public double getSoftedgeAmount() { return softedgeAmount; }
	/** the type of this edge: &quot;bevel&quot;, &quot;softedge&quot;, &quot;&quot; or null for no edge effect */
	public String getType() { return type; }

	/** applies the bevel or soft edge filter to a rendering */
	public void apply(LookRendering rendering) {
		if(!active) return;
		if(type==null) return;

		if(type.equals("bevel")) {
			Bevel bf = new Bevel(); 
			bf.angle = bevelAngle;
			bf.distance = bevelAmount;
			bf.apply(rendering);
		} else if(type.equals("softedge")) {
			SoftEdge se = new SoftEdge((int)softedgeAmount, (int)softedgeAmount);
			se.apply(rendering);
		}
	}

	/** sets the distance of the bevel effect */
	public void setBevelAmount(double bevelAmount) {
		double oldValue = this.bevelAmount;
		this.bevelAmount = bevelAmount;
		if (parent!=null) { parent.firePropertyChangeListeners("bevel-amount", oldValue, bevelAmount); } 
	}
	/** sets the angle this bevel is facing. the default is Math.PI/4. */
	public void setBevelAngle(double bevelAngle) {
		double oldValue = this.bevelAngle;
		this.bevelAngle = bevelAngle;
		if (parent!=null) { parent.firePropertyChangeListeners("bevel-angle", oldValue, bevelAngle); } 
	}

	/** sets the size of the soft edge effect */
	public void setSoftedgeAmount(double softedgeAmount) {
		double oldValue = this.softedgeAmount;
		this.softedgeAmount = softedgeAmount;
		if (parent!=null) { parent.firePropertyChangeListeners("softedge-amount", oldValue, softedgeAmount); } 
	}
	/** sets the type of this edge. this must be &quot;bevel&quot;, &quot;softedge&quot;, &quot;&quot; or null */
	public void setType(String type) {
		// "" is accepted alongside null as "no edge". Any other value throws before the field or
		// listeners are touched.
		if (type!=null && !type.equals("bevel") && !type.equals("softedge") && !type.equals(""))
		{ throw new IllegalArgumentException("type (\"" + type + "\") must be NAME_BEVEL or NAME_SOFTEDGE, \"\" or null"); }
		String oldValue = this.type;
		this.type=type;
		// The event is named "edge", not "type".
		if (parent!=null) { parent.firePropertyChangeListeners("edge", oldValue, type); } 
	}

	/** <code>isEquivalentTo</code> indicates if this edge is functionally equivalent to another edge, <code>rhs</code>. if this edge is inactive, only whether <code>rhs</code> is also inactive matters; otherwise this is the same as <code>equals</code> */
	public boolean isEquivalentTo(LookEdge rhs) {
		// Two inactive edges are equivalent no matter how their other fields differ.
		if(!active) return !rhs.active;
		return equals(rhs);
	}
}
