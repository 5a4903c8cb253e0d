package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.math.MiscMath;
import com.t4l.raster.looks.filters.Glow;
import com.t4l.raster.looks.filters.Reflection;
import com.t4l.raster.looks.filters.Shadow;

import java.awt.Color;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** configuration for glows, shadows, reflections, and other soft effects */
public class LookEffect extends LookElement {
	/** true if this effect will be active, use(ful). this is controlled by the <code>isActive()</code> and <code>setActive(boolean)</code> methods */
	boolean active=false;
	/** shadowType indicates what type of shadow is being defined */
	private String shadowType = "drop";

	/** shadowType indicates what type of shadow is being defined: &quot;drop&quot;, &quot;perspective&quot;, or &quot;&quot; (null is stored as &quot;&quot;) */
	public void setShadowType(String shadowType)
	{
		// Null is stored as "", so getShadowType never returns null after this setter.
		if (shadowType==null) { shadowType=""; }
		if (!"".equals(shadowType) && !shadowType.equals("drop") && !shadowType.equals("perspective"))
		{
			// The rejected value goes to stderr before the exception, so it is visible even if the
			// exception is swallowed.
			System.err.println("shadowType = \"" + shadowType + "\"");
			throw new IllegalArgumentException("shadowType must be VALUE_SHADOW_TYPE_DROP, VALUE_SHADOW_TYPE_OUTER, VALUE_SHADOW_TYPE_PERSPECTIVE, or \"\".");
		}

		String oldValue = this.shadowType;
		this.shadowType=shadowType;

		// This fires even when the value is unchanged.
		if (parent!=null) { parent.firePropertyChangeListeners("shadow-type", oldValue, shadowType); } 
	}

	/** shadowType indicates what type of shadow is being defined */
	public String getShadowType() { return shadowType; }

	/** shadowAngle indicates the angle of the shadow. the default value is Math.PI/4 */
	private double shadowAngle = Math.PI/4;
	/** glowAmount indicates the size of the glow effect */
	private double glowAmount = 0.2;
	/** glowColor indicates the color this glow */
	private Color glowColor = Color.white;

	/** reflectionAmount indicates the size of the reflection */
	private double reflectionAmount = 0.5;

	/** reflectionOpacity indicates how opaque the reflection effect is */
	private double reflectionOpacity = 1.0;

	/** shadowOpacity indicates how opaque the shadow is */
	private double shadowOpacity = 0.5;
	/** shadowAmount indicates the size of the shadow effect */
	private double shadowAmount = 10.0;

	/** type indicates what type of effect is going to be applied */
	private String effectType = "shadow";

	/** the look notified of property changes; may be null */
	final Look parent;


	/** <code>isDefault</code> returns a boolean indicating if every property of this effect has its default value */
	public boolean isDefault() {
		// Either of two values counts as default for shadowOffset and for shadowAmount, so an
		// effect with offset 0.5 still counts as default.
		if (!"drop".equals(shadowType)) { return false; }
		if (active) { return false; }
		if (shadowAngle != Math.PI/4) { return false; }
		if (shadowOffset != 20.0 && shadowOffset != 0.5) { return false; }
		if (shadowAmount != 10.0 && shadowAmount != 0.5) { return false; }
		if (shadowOpacity != 0.5) { return false; }
		if (reflectionOpacity != 1.0) { return false; }
		if (reflectionAmount != 0.5) { return false; }
		if (!Color.white.equals(glowColor)) { return false; }
		if (glowAmount != 0.2) { return false; }
		if (!"shadow".equals(effectType)) { return false; }
		return true;
	}

	/** <code>getEffectType</code> is an accessor to the effectType field */
	public String getEffectType() { return effectType; }

	/** <code>isShadow</code> returns a boolean indicating if this style will produce a shadow effect when rendered */
	public boolean isShadow() { return active && "shadow".equals(effectType); }

	/** <code>isReflection</code> returns a boolean indicating if this style will produce a reflection effect when rendered */
	public boolean isReflection() { return  "reflection".equals(effectType); }

	/** @see LookElement#isUsed(LookRenderingInfo) */
	public boolean isUsed(LookRenderingInfo info) { return isUsed(); }
	/** returns true if this effect is active and would have a visible result */
	public boolean isUsed() {
		// A null effectType never renders. The setter allows null, and so does assign from such an
		// effect.
		if(!active) return false;
		if(effectType==null) return false;

		if(effectType.equals("glow")) {
			return glowAmount != 0; } else
				if (effectType.equals("reflection")) {
					// A reflection is used if either its size or its opacity is nonzero.
					return (reflectionAmount != 0) || (reflectionOpacity != 0); } else
						if (effectType.equals("shadow")) {
							// Whether a shadow is used depends only on its opacity, not on its
							// amount or offset.
							return shadowOpacity != 0; } else
								{ return false; }
	}

	/** <code>getGlowAmount</code> returns a double indicating how wide the glow effect will be */
	public double getGlowAmount() { return glowAmount; }

	/** <code>getGlowColor</code> is an accessor to the <code>glowColor</code> field */
	public Color getGlowColor() { return glowColor; }

	/** <code>getReflectionAmount</code> the size of the reflection */
	public double getReflectionAmount() { return reflectionAmount; }

	/** <code>getReflectionOpacity</code> is an accessor to the reflectionOpacity field */
	public double getReflectionOpacity() { return reflectionOpacity; }

	/** <code>getShadowOpacity</code> retrieves the opacity of the shadow to be rendered */
	public double getShadowOpacity() { return shadowOpacity; }

	/** @see LookElement#applyBounds(LookRenderingInfo) */
	public void applyBounds(LookRenderingInfo info)
	{
		if (!active) { return; }

		if ("reflection".equals(effectType))
		{
			Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
			r.applyBounds(info);
		}
		else if ("shadow".equals(effectType))
		{
			// Bounds are computed with a fixed opacity of 0.8, while apply passes shadowOpacity.
			// Only shadowAmount is truncated to int here.
			Shadow s = new Shadow(shadowType, ((int)shadowAmount), shadowAngle, shadowOffset, 0.8, Color.black);
			s.applyBounds(info);
		}
		else if ("glow".equals(effectType))
		{
			// The glow amount is truncated to int. The default of 0.2 becomes 0.
			Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);
			g.applyBounds(info);
		}
	}


	/** @see LookElement#applyInverseBounds(LookRenderingInfo) */
	public void applyInverseBounds(LookRenderingInfo info)
	{
		if (!active) { return; }

		if ("reflection".equals(effectType))
		{
			Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
			r.applyInverseBounds(info);
		}
		else if ("shadow".equals(effectType))
		{
			Shadow s = new Shadow(shadowType, ((int)shadowAmount), shadowAngle, shadowOffset, 0.8, Color.black);
			s.applyInverseBounds(info);
		}
		else if ("glow".equals(effectType))
		{
			Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);
			g.applyInverseBounds(info);
		}
	}


	/** <code>getShadowAmount</code> returns a double indicating how &quot;puffy&quot; the shadow effect will be */
	public double getShadowAmount() { return shadowAmount; }

	/** <code>getShadowAngle</code> returns a double indicating the angle this shadow will appear to be at. */
	public double getShadowAngle() { return shadowAngle; }
	/** the distance away from the graphic this shadow will be rendered */
	private double shadowOffset = 20;

	/** <code>getShadowOffset</code> returns a double indicating the distance away this shadow will be. the default value is 20. */
	public double getShadowOffset() { return shadowOffset; }


	/**
	 * parent may be null. Such an effect fires no property change events.
	 */
	public LookEffect(Look parent) {
		this.parent = parent;
	}

	protected LookEffect(Look parent, Element el) {
		this(parent);
		// Only the literal "false" disables the effect. A missing attribute reads as "" and leaves
		// it active.
		active = !"false".equals(el.getAttribute("effect-active"));

		String type = null;
		String amount = null;
		String color = null;

		boolean somethingFound = false;

		// Only direct children are scanned. If several effect children appear, the last recognized
		// one sets effectType, and fields parsed from earlier children stay set.
		NodeList nl = el.getChildNodes();
		if(nl!=null && nl.getLength()>0) {
			for(int i=0; i<nl.getLength(); i++) {
				Node n = nl.item(i);
				if(!(n instanceof Element)) continue;
				Element e = (Element)n;

				if("reflection".equals(e.getTagName())) {
					effectType="reflection";
					amount = e.getAttribute("reflection-amount");
					if(amount!=null && amount.length()>0) {
						try { reflectionAmount = Double.parseDouble(amount); } catch (Exception e1) { ErrorManager.println(e1); } }

					String opacity = e.getAttribute("reflection-opacity");
					if(opacity!=null && opacity.length()>0) {
						try { reflectionOpacity = Double.parseDouble(opacity); } catch (Exception e1) { ErrorManager.println(e1); } }

					somethingFound=true;
				} else if("shadow".equals(e.getTagName())) {
					effectType="shadow";
					type = e.getAttribute("shadow-type");
					// getAttribute returns "" rather than null for a missing attribute, so a
					// shadow without shadow-type gets "" instead of "drop". This path skips
					// setShadowType's validation.
					if(type!=null) { shadowType = type; }

					amount = e.getAttribute("shadow-amount");
					if(amount!=null && amount.length()>0) {
						try { shadowAmount = Double.parseDouble(amount); } catch (Exception e1) { ErrorManager.println(e1); } }

					String angle = e.getAttribute("shadow-angle");
					if(angle!=null && angle.length()>0) {
						try { shadowAngle = Double.parseDouble(angle); } catch (Exception e1) { ErrorManager.println(e1); } }

					String offset = e.getAttribute("shadow-offset");
					if(offset!=null && offset.length()>0) {
						try { shadowOffset = Double.parseDouble(offset); } catch (Exception e1) { ErrorManager.println(e1); } }

					String opacity = e.getAttribute("shadow-opacity");
					if(opacity!=null && opacity.length()>0) {
						try { shadowOpacity = Double.parseDouble(opacity); } catch (Exception e1) { ErrorManager.println(e1); } }

					somethingFound=true;
				} else if("glow".equals(e.getTagName())) {
					effectType="glow";
					amount = e.getAttribute("glow-amount");
					if(amount!=null && amount.length()>0) {
						try { glowAmount = Double.parseDouble(amount); } catch (Exception e1) { ErrorManager.println(e1); } }

					color = e.getAttribute("glow-color");
					if(color!=null && color.length()>0) {
						// Throwable is caught here, not just Exception, so any failure in color
						// parsing keeps the white default.
						try { glowColor = LookUtils.parseColor(color); } catch (Throwable t) { ErrorManager.println(t); } }

					somethingFound=true;
				}
			}
		}
		// With no reflection, shadow or glow child, the effect is forced off even when
		// effect-active said true.
		if(!somethingFound) {
			active=false;
		}
	}

	
	/** <code>isActive</code> indicates if this effect is active, used, and should be rendered */
	public boolean isActive() { return active; }
	/** <code>setActive</code> sets if this effect is active, used, and should be rendered */
	public void setActive(boolean b) { 
		if(active==b) return;
		active=b;
		if (parent!=null) { parent.firePropertyChangeListeners("effect-active", new Boolean(!active), new Boolean(b)); }
	}


	/** <code>assign</code> copies every property of effect into this effect */
	public void assign(LookEffect e) {
		// Each setter fires its own event when parent is non-null. setEffectType and setShadowType
		// throw on values outside their allowed sets.
		setActive(e.isActive());
		setEffectType(e.getEffectType());
		setGlowAmount(e.getGlowAmount());
		setGlowColor(e.getGlowColor());
		setReflectionAmount(e.getReflectionAmount());
		setReflectionOpacity(e.getReflectionOpacity());
		setShadowOpacity(e.getShadowOpacity());
		setShadowAmount(e.getShadowAmount());
		setShadowAngle(e.getShadowAngle());
		setShadowOffset(e.getShadowOffset());
		setShadowType(e.getShadowType());
	}

	/** <code>cloneEffect</code> creates a clone of this effect without a parent. */
	public LookEffect cloneEffect() {
		// With no parent, building the copy fires no events.
		LookEffect e = new LookEffect(null);
		e.assign(this);
		return e;
	}

	public Element createElement(Document dom) {
		Element effect = dom.createElement("effect");

		// effect-active is always written, so false survives a round trip.
		effect.setAttribute("effect-active", new Boolean(active).toString());
		if("reflection".equals(effectType)) {
			Element ref = dom.createElement("reflection");
			ref.setAttribute("reflection-amount", reflectionAmount+"");
			ref.setAttribute("reflection-opacity", reflectionOpacity+"");
			effect.appendChild(ref);
		} else if("shadow".equals(effectType)) {
			Element shad = dom.createElement("shadow");
			// shadowType is written as stored. It may be "", which reads back as "".
			shad.setAttribute("shadow-type", shadowType);
			shad.setAttribute("shadow-amount", shadowAmount+"");
			shad.setAttribute("shadow-angle", shadowAngle+"");
			shad.setAttribute("shadow-offset", shadowOffset+"");
			shad.setAttribute("shadow-opacity", shadowOpacity+"");

			effect.appendChild(shad);
		} else if("glow".equals(effectType)) {
			Element glow = dom.createElement("glow");
			glow.setAttribute("glow-amount", glowAmount+"");
			// The color goes through LookUtils.encodeColor, the counterpart of the parseColor call
			// in the constructor.
			glow.setAttribute("glow-color", LookUtils.encodeColor(glowColor));
			effect.appendChild(glow);
		}
		return effect;
	}

	/** applies this effect to a rendering, overlaying the original graphic */
	public void apply(LookRendering rendering) {
		// Overlaying the original graphic is the default.
		apply(rendering, true);
	}


	/** applies this effect to a rendering, optionally overlaying the original graphic */
	public void apply(LookRendering rendering, boolean overlayOriginalGraphic)
	{
		// An inactive effect leaves the rendering untouched. An unrecognized or null effectType
		// does the same.
		if (!active) { return; }

		if ("reflection".equals(effectType))
		{
			Reflection r = new Reflection(reflectionAmount, reflectionOpacity);
			r.apply(rendering, overlayOriginalGraphic);
		}
		else if ("shadow".equals(effectType))
		{
			Shadow s = new Shadow(shadowType, ((int)shadowAmount), shadowAngle, shadowOffset, shadowOpacity, Color.black);
			s.apply(rendering, overlayOriginalGraphic);
		}
		else if ("glow".equals(effectType))
		{
			Glow g = new Glow((int)glowAmount, (int)glowAmount, glowColor);
			g.apply(rendering, overlayOriginalGraphic);
		}
	}


	/** <code>setEffectType</code> sets the type of effect being applied */
	public void setEffectType(String effectType)
	{
		// "" is accepted as well as null, although the message lists only null.
		if (effectType!=null && !effectType.equals("shadow") && !effectType.equals("glow") &&
				!effectType.equals("reflection") && !effectType.equals(""))
		{ throw new IllegalArgumentException("effectType (\"" + effectType + "\") must be NAME_SHADOW, NAME_GLOW, NAME_REFLECTION, or null"); }
		String oldValue = this.effectType;
		this.effectType=effectType;
		if (parent!=null) { parent.firePropertyChangeListeners("effect", oldValue, effectType); } 
	}

	/** <code>setGlowAmount</code> sets how wide the glow effect will be */
	public void setGlowAmount(double glowAmount)
	{
		double oldValue = this.glowAmount;
		this.glowAmount=glowAmount;
		if (parent!=null) { parent.firePropertyChangeListeners("glow-amount", oldValue, glowAmount); }
	}

	/** <code>setGlowColor</code> sets the color used for a glow effect */
	public void setGlowColor(Color glowColor)
	{
		Color oldValue = this.glowColor;
		this.glowColor=glowColor;
		if (parent!=null) { parent.firePropertyChangeListeners("glow-color", oldValue, glowColor); }
	}

	/** <code>setReflectionAmount</code> the size of the reflection */
	public void setReflectionAmount(double reflectionAmount) {
		double oldValue = this.reflectionAmount;
		this.reflectionAmount=reflectionAmount;
		if (parent!=null) { parent.firePropertyChangeListeners("reflection-amount", oldValue, reflectionAmount); }
	}

	/** <code>setReflectionOpacity</code> sets how opaque the reflection appears */
	public void setReflectionOpacity(double reflectionOpacity) {
		double oldValue = this.reflectionOpacity;
		this.reflectionOpacity=reflectionOpacity;
		if (parent!=null) { parent.firePropertyChangeListeners("reflection-opacity", oldValue, reflectionOpacity); }
	}

	/** <code>setShadowOpacity</code> sets the opacity of the shadow */
	public void setShadowOpacity(double shadowOpacity)
	{
		double oldValue = this.shadowOpacity;
		this.shadowOpacity=shadowOpacity;
		if (parent!=null) { parent.firePropertyChangeListeners("shadow-opacity", oldValue, shadowOpacity); }
	}

	/** <code>setShadowAmount</code> sets how wide the shadow effect will be */
	public void setShadowAmount(double shadowAmount) {
		double oldValue = this.shadowAmount;
		this.shadowAmount=shadowAmount;
		if (parent!=null) { parent.firePropertyChangeListeners("shadow-amount", oldValue, shadowAmount); }
	}

	/** <code>setShadowAngle</code> sets the angle of the shadow. the default value is Math.PI/4 */
	public void setShadowAngle(double shadowAngle) {
		double oldValue = this.shadowAngle;
		this.shadowAngle=shadowAngle;
		if (parent!=null) { parent.firePropertyChangeListeners("shadow-angle", oldValue, shadowAngle); }
	}

	/** <code>setShadowOffset</code> sets the distance away from the graphic that this shadow will be positioned */
	public void setShadowOffset(double shadowOffset) {
		double oldValue = this.shadowOffset;
		this.shadowOffset=shadowOffset;
		if (parent!=null) { parent.firePropertyChangeListeners("shadow-offset", oldValue, shadowOffset); }
	}

	/** <code>equals</code> returns a boolean indicating if another LookEffect is virtually equivalent to this one: the active flag, effect type, glow color and shadow type must match, and the numeric properties must match within a small tolerance */
	public boolean equals(Object obj)
	{
		// Numeric fields match within 1e-10, so values that differ only by rounding still compare
		// equal.
		if (!(obj instanceof LookEffect)) { return false; }
		LookEffect e = ((LookEffect)obj);
		return
		active==e.active &&
		ObjectUtils.equals(effectType, e.effectType) &&

		MiscMath.equals(glowAmount, e.glowAmount,1.000000013351432e-10) &&
		ObjectUtils.equals(glowColor, e.glowColor) &&

		MiscMath.equals(reflectionAmount, e.reflectionAmount,1.000000013351432e-10) &&
		MiscMath.equals(reflectionOpacity, e.reflectionOpacity,1.000000013351432e-10) &&

		MiscMath.equals(shadowAmount,e.shadowAmount,1.000000013351432e-10) &&
		MiscMath.equals(shadowAngle,e.shadowAngle,1.000000013351432e-10) &&
		MiscMath.equals(shadowOffset,e.shadowOffset,1.000000013351432e-10) &&
		MiscMath.equals(shadowOpacity,e.shadowOpacity,1.000000013351432e-10) &&
		ObjectUtils.equals(shadowType, e.shadowType);
	}


	/** hashes the active flag, effect type and shadow type */
	public int hashCode() {
		// Numeric fields are left out of the hash. Values equal within the tolerance could
		// otherwise hash differently.
		int code = active ? 10000 : 0;
		if(effectType!=null) { code += effectType.hashCode();}
		if(shadowType != null) { code += shadowType.hashCode(); }
		return code;
	}

	/** <code>isEquivalentTo</code> indicates if this effect is functionally equivalent to another effect, <code>rhs</code>. if this effect is inactive, only whether <code>rhs</code> is also inactive matters; otherwise this is the same as <code>equals</code> */
	public boolean isEquivalentTo(LookEffect rhs) {
		// Two inactive effects are equivalent no matter how their other fields differ.
		if(!active) return !rhs.isActive();
		return equals(rhs);
	}
	/** @see Object#clone() */
	public LookElement clone() { return cloneEffect(); }
}
