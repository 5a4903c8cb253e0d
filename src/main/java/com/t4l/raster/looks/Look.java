/*
 * Holds one rendering style made of six element objects (border, mask, edge, transform, effect,
 * image filter); initialize creates each once with this Look as owner, and afterwards they change
 * only through their assign methods. Styles come in as XML from a URL, string, stream or DOM
 * element: _loadDocument copies the parsed elements into the existing ones, and getXML writes them
 * back out. getXML also drives toString, hashCode and Java serialization. apply, applyBounds and
 * applyInverseBounds walk the elements in the fixed order from getElements, the last in reverse.
 * setProperty and getProperty map string keys onto single element settings.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.xml.DomFactory;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A Look is container with several elements, which look like this:
 * 
 * <look name="Fancy Look 1">
 * <border></border>
 * <mask></mask>
 * <edge></edge>
 * <transform></transform>
 * <effect></effect>
 * <image-filter></image-filter>
 * </look>
 * 
 * ...with each element being nested in a look heading.
 *  
 */

public class Look implements Serializable{
	
	/**
	 * The serialized form is only the XML string written by writeObject, so this value only has to
	 * match across runs that share that stream layout.
	 */
	private static final long serialVersionUID = 1L;

	/** the border; set by constructor. */
	protected LookBorder border;

	/** the mask; set by constructor. */
	protected LookMask mask;

	/** the edge; set by constructor. */
	protected LookEdge edge;

	/** the transform; set by constructor. */
	protected LookTransform transform;

	/** the effect; set by constructor. */
	protected LookEffect effect;

	/** the image filter; set by constructor. */
	protected LookImageFilter imageFilter;

	/** list of PropertyChangeListeners; set by initialize. */
	protected transient Vector<PropertyChangeListener> propertyChangeListeners;

	/** Example usage:
	 *  <look name="Fancy Look 1">
	 * 		<border></border>
	 * 		<mask></mask>
	 * 		<edge></edge>
	 * 		<transform></transform>
	 * 		<effect></effect>
	 *  </look>
	 */

	private String name;


	/**
	 * Every other constructor ends up here through this(), so the elements and the listener list
	 * are in place before any XML is read.
	 */
	public Look() {
		initialize();
	}

	/**
	 * Builds fresh default elements, each handed this Look as owner. Both the no-argument
	 * constructor and readObject call it. readObject needs it because the custom stream format
	 * restores no fields, so without it every element would be null.
	 */
	private void initialize(){
		propertyChangeListeners = new Vector<PropertyChangeListener>();

		border = new LookBorder(this);
		edge = new LookEdge(this);
		mask = new LookMask(this);
		transform = new LookTransform(this);
		imageFilter = new LookImageFilter(this);
		effect = new LookEffect(this);
		
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});
	}

	/**
	 * Writes the whole state as one XML string instead of the default field layout. Anything
	 * getXML does not emit, such as the listeners, is not carried over.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		String xml = getXML();
		out.writeObject(xml);
	}

	/**
	 * Must call initialize before load, because _loadDocument assigns into the existing element
	 * objects and would fail on nulls. Parser errors are wrapped as the cause of an IOException,
	 * since readObject may only throw IOException or ClassNotFoundException.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		initialize();
		String xml = (String) in.readObject();
		
		try {
			load(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
		} catch (ParserConfigurationException e) {
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		} catch (SAXException e) {
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Copies the six elements through assign, which leaves the name out, so a clone's getName
	 * returns "Untitled".
	 */
	public Object clone(){
		Look newLook = new Look();
		newLook.assign(this);
		return newLook;
	}
	
	/**
	 * Opens the URL's stream and passes true, so the stream is closed after parsing, whether the
	 * parse succeeds or fails.
	 */
	public Look(URL url) throws ParserConfigurationException,SAXException,IOException{
		this(url.openStream(), true);
	}
	
	/**
	 * The text is encoded as UTF-8 bytes before parsing, so non-ASCII characters reach the parser
	 * as UTF-8.
	 */
	public Look(String xml) throws ParserConfigurationException,SAXException,IOException{
		this(new ByteArrayInputStream(xml.getBytes("UTF-8")), true);
	}
	
	/**
	 * Reads an already parsed DOM element directly, with no parsing step and no stream to close.
	 */
	public Look(Element root){
		this();
		
		this._loadDocument(root);
	}
	
	/**
	 * The flag decides whether this constructor closes the caller's stream once loading ends.
	 */
	public Look(InputStream is, boolean closeStreamWhenComplete) 
			throws ParserConfigurationException,SAXException,IOException 
	{
		this();
		load(is, closeStreamWhenComplete);
	}
	
	/**
	 * Parses the stream into a DOM and hands the root element to _loadDocument. The finally block
	 * closes the stream when asked, even if parsing throws, and any error from close is swallowed
	 * so it cannot hide the parse result.
	 */
	private void load(InputStream is, boolean closeStreamWhenComplete) 
			throws ParserConfigurationException,SAXException,IOException 
	{
		try{
			Document dom = DomFactory.parse(is);
			
			//get the root element
			Element root = dom.getDocumentElement();

			_loadDocument(root);			
		}finally{
			if (closeStreamWhenComplete){
				try{
					is.close();
				}catch(Throwable t){}
			}
		}
	}
	
	private void println(Node e, String indent){
		StringBuffer sb = new StringBuffer();
		
		if (e.getNodeName().equals("#text")){
			sb.append("\""+e.getTextContent().trim() + "\"");
			
			if (sb.toString().equals("\"\"")) return;
		}else{
			sb.append(e.getNodeName());
		}

		System.out.println(indent + sb);

		if (e.getTextContent() != null){
			if (e.getTextContent().trim().length() > 0)
				System.out.println(indent + " \""+e.getTextContent()+"\"");
		}
			
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; map != null && i < map.getLength(); ++i){
			Node node = map.item(i);
			System.out.println(indent + "  ^" + node.getNodeName() + " -> " + node.getNodeValue());
			
			println(node, indent + "  *");
		}
		
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i){
			Node child = children.item(i);
			println(child,indent + "\t");
		}					
	}
	
	private final boolean debug = false;
	
	/**
	 * Recognised child tags are parsed into temporary elements first. Each one found is then
	 * copied into the existing field with assign, so the field objects keep their identity and the
	 * references returned by the getters stay valid. A missing tag leaves that element unchanged.
	 * If a tag repeats, the last one wins, and unknown tags are ignored.
	 */
	private void _loadDocument(Element root){
		// DOM getAttribute returns an empty string when the attribute is absent. getName then
		// reports "Untitled", and getXML leaves the attribute out.
		this.name = root.getAttribute("name");
		
		NodeList nl = root.getChildNodes();
		
		LookBorder tBorder = null;

		LookEdge tEdge = null;

		LookMask tMask = null;

		LookTransform tTransform = null;

		LookEffect tEffect = null;
		
		LookImageFilter tFilter = null;

		if (nl != null && nl.getLength()>0) {
			for ( int i = 0 ; i < nl.getLength();i++) {
				Node n = nl.item(i);
				// getChildNodes also returns text and comment nodes, such as whitespace between
				// tags, so only Element nodes are inspected.
				if ( n instanceof Element) {
					Element el = (Element) nl.item(i);

					if ( "border".equals(el.getTagName()) ){
						tBorder = new LookBorder(this, el);
					}else if ( "edge".equals(el.getTagName()) ){
						tEdge = new LookEdge(this, el);
					}else if ( "mask".equals(el.getTagName()) ){
						tMask = new LookMask(this, el);
					}else if ( "transform".equals(el.getTagName()) ){
						tTransform = new LookTransform(this, el);
					}else if ( "effect".equals(el.getTagName()) ){
						tEffect = new LookEffect(this, el);
					}else if ( "image-filter".equals(el.getTagName()) ){
						tFilter = new LookImageFilter(this, el);
					}
				}				
			}
		}

		if (tBorder != null) border.assign(tBorder);
		
		if (tEdge != null) edge.assign(tEdge);
		
		if (tMask != null) mask.assign(tMask);
		
		if (tTransform != null) transform.assign(tTransform);
		
		if (tEffect != null) effect.assign(tEffect);
		
		if (tFilter != null) imageFilter.assign(tFilter);		
	}
	
	/**
	 * Each setter copies into this Look's own element rather than storing the other Look's object,
	 * so the two Looks do not share element instances afterwards. The name is not copied.
	 */
	public void assign(Look look){
		setBorder(look.getBorder());
		setEdge(look.getEdge());
		setMask(look.getMask());
		setEffect(look.getEffect());
		setTransform(look.getTransform());
		setImageFilter(look.getImageFilter());
	}

	/** return true if at least one element of this Look is used */
	public boolean isUsed(LookRenderingInfo info){
		// Evaluation stops at the first element that reports use, so the later isUsed calls are
		// skipped once one returns true.
		return (border.isUsed(info) ||
				edge.isUsed(info) ||
				effect.isUsed(info) ||
				transform.isUsed(info) ||
				imageFilter.isUsed(info) ||
				mask.isUsed(info)	
		);
	}
	
	/**
	 * A rectangle that LookRenderingInfo treats as trivial counts as unused without asking any
	 * element.
	 */
	public boolean isUsed(Rectangle2D rect){
		if (LookRenderingInfo.isTrivial(rect)) return false;

		return isUsed(new LookRenderingInfo(rect));
	}
	
	/**
	 * True only when all six elements from getElements report their defaults. The first
	 * non-default element ends the check.
	 */
	public boolean isDefault(){
		LookElement including[] = getElements();
		
		for (LookElement element : including){
			if (!element.isDefault()) return false;
		}
		
		return true;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener l){
		// The contains check, which uses equals, keeps a listener from being registered twice.
		// Removing one that was never added does nothing.
		if (!propertyChangeListeners.contains(l)) propertyChangeListeners.add(l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l){
		propertyChangeListeners.remove(l);
	}
	
	public String toString(){
		return getXML();
	}
	
	
	/**
	 * Boxes the primitives so the Object overload does the comparison. For example, old 0.5 and
	 * new 0.5 box to equal Doubles and count as unchanged.
	 */
	protected void firePropertyChangeListeners(String propertyName, double oldValue, double newValue){
		firePropertyChangeListeners(propertyName, new Double(oldValue), new Double(newValue));
	}
	
	protected void firePropertyChangeListeners(String propertyName, boolean oldValue, boolean newValue){
		firePropertyChangeListeners(propertyName, new Boolean(oldValue), new Boolean(newValue));
	}
	
	/**
	 * Works out whether a value changed: two nulls count as unchanged, exactly one null counts as
	 * changed, and otherwise equals decides.
	 */
	protected void firePropertyChangeListeners(String propertyName, Object oldValue, Object newValue){
		boolean changed;
		if (oldValue == null || newValue == null){
			if (oldValue == null && newValue == null){
				changed = false;
			}else{
				changed = true;
			}
		}else{
			changed = (!(oldValue.equals(newValue)));
		}
		
		if (!changed) return;
	}
	
	/**
	 * Elements are applied in getElements order, image filter first and effect last, so each step
	 * sees the rendering as the earlier steps left it.
	 */
	public void apply(LookRendering rendering){
		LookElement including[] = getElements();
		
		for (int i = 0; i < including.length; ++i){
			if (including[i] != null) including[i].apply(rendering);
		}
	}
	
	/**
	 * Returns a new array on each call, in an order shared by apply, applyBounds and getXML, and
	 * reversed by applyInverseBounds. Reordering it changes both the rendering result and the tag
	 * order of the written XML.
	 */
	public LookElement[] getElements(){
		LookElement including[] = {
			imageFilter,
			border,
			mask,
			edge,
			transform,
			effect
		};	


		return including;		
	}

	
	/**
	 * Each element adjusts the shared bounds in forward element order, each working on the result
	 * of the one before.
	 */
	public void applyBounds(LookRenderingInfo renderingInfo){
		LookElement including[] = getElements();
		
		for (int i = 0; i < including.length; ++i){
			if (including[i] != null) including[i].applyBounds(renderingInfo);
		}
	}
	
	/**
	 * Walks the elements from last to first, effect back to image filter, undoing the bounds
	 * changes in the reverse of the order applyBounds used.
	 */
	public void applyInverseBounds(LookRenderingInfo renderingInfo){
		LookElement including[] = getElements();
		
		for (int i = including.length-1; i >= 0; --i){
			if (including[i] != null) including[i].applyInverseBounds(renderingInfo);
		}
	}
	
	/**
	 * Hashes the XML text, which includes the name. If serialization fails, getXML returns an
	 * empty string and every such Look hashes alike.
	 */
	public int hashCode(){
		return toString().hashCode();
	}
	
	/**
	 * Builds a document with a "look" root, adds the name only when it is non-empty, then appends
	 * one child per element as produced by its createElement, in getElements order.
	 */
	public String getXML(){
		try{
			Document dom = DomFactory.newDocument();
			
			Element rootEle = dom.createElement("look");
			if (StringUtils.isNotEmpty(name)){
				rootEle.setAttribute("name", name);
			}
			
			dom.appendChild(rootEle);
			
			LookElement including[] = getElements();
				
			for (int i = 0; i < including.length; ++i){
				if (including[i] != null) 
					rootEle.appendChild(including[i].createElement(dom));
			}
			
			// Serializes with indenting through the Xerces XMLSerializer and decodes the bytes as
			// UTF-8.
			OutputFormat format = new OutputFormat(dom);
			format.setIndenting(true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom);
			
			return new String(bos.toByteArray(), "UTF-8");
		}catch(Exception e){
			ErrorManager.println(e);
			
			return "";
		}
	}
	
	/**
	 * Forwards the filter to the image filter element, the only element this method touches.
	 */
	public void setFilter(MultiFilter mf){
		imageFilter.setFilter(mf);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Both null and the empty string read as "Untitled", so a Look loaded without a name attribute
	 * still has a display name.
	 */
	public String getName(){
		if (StringUtils.isEmpty(name)) return "Untitled";
		
		return name;
	}
	
	public LookBorder getBorder(){
		return border;
	}
	
	public LookMask getMask(){
		return mask;
	}
	
	public LookEdge getEdge(){
		return edge;
	}
	
	/**
	 * Copies the given border's settings into the existing border through assign, and does not
	 * keep the argument object. The other element setters below work the same way.
	 */
	public void setBorder(LookBorder b){
		border.assign(b);
	}

	public void setMask(LookMask m){
		mask.assign(m);
	}
	
	public void setEdge(LookEdge e){
		edge.assign(e);
	}

	public LookTransform getTransform(){
		return transform;
	}

	public LookEffect getEffect(){
		return effect;
	}
	
	public LookImageFilter getImageFilter(){
		return imageFilter;
	}
	
	public void setTransform(LookTransform t){
		transform.assign(t);
	}

	public void setEffect(LookEffect e){
		effect.assign(e);
	}
	
	public void setImageFilter(LookImageFilter f){
		imageFilter.assign(f);
	}
	
	/**
	 * Dispatches a string key to one element setter. Numeric keys take any Number, so an Integer
	 * 30 for "bevel-angle" becomes 30.0 through doubleValue, and "sepia" uses floatValue. A value
	 * of the wrong type throws ClassCastException, a null Number or Boolean for the unboxing keys
	 * throws NullPointerException, and an unknown key throws IllegalArgumentException.
	 */
	public void setProperty(String propertyName, Object value){
		if (propertyName.equals("bevel-amount") ) edge.setBevelAmount(((Number)value).doubleValue());
		else if (propertyName.equals("bevel-angle") ) edge.setBevelAngle(((Number)value).doubleValue());
		else if (propertyName.equals("glow-amount") ) effect.setGlowAmount(((Number)value).doubleValue());
		else if (propertyName.equals("glow-color") ) effect.setGlowColor((Color)value);

		else if (propertyName.equals("perspective-x") ) transform.setPerspectiveX(((Number)value).doubleValue());
		else if (propertyName.equals("perspective-y") ) transform.setPerspectiveY(((Number)value).doubleValue());
		
		else if (propertyName.equals("reflection-amount") ) effect.setReflectionAmount(((Number)value).doubleValue());
		else if (propertyName.equals("reflection-opacity") ) effect.setReflectionOpacity(((Number)value).doubleValue());
		
		else if (propertyName.equals("shadow-amount") ) effect.setShadowAmount(((Number)value).doubleValue());
		else if (propertyName.equals("shadow-angle") ) effect.setShadowAngle(((Number)value).doubleValue());
		else if (propertyName.equals("shadow-offset") ) effect.setShadowOffset(((Number)value).doubleValue());
		else if (propertyName.equals("shadow-opacity") ) effect.setShadowOpacity(((Number)value).doubleValue());
		else if (propertyName.equals("shadow-type") ) effect.setShadowType((String) value);
		
		else if (propertyName.equals("softedge-amount") ) edge.setSoftedgeAmount(((Number)value).doubleValue());
		
		else if (propertyName.equals("edge") ) edge.setType((String) value);
		else if (propertyName.equals("effect") ) effect.setEffectType((String)value);
		
		else if (propertyName.equals("chroma-color") ) imageFilter.setChromaKeyColor((Color)value);
		else if (propertyName.equals("chroma-active") ) imageFilter.setChromaKeyActive((Boolean)value);
		else if (propertyName.equals("chroma-range") ) imageFilter.setChromaKeyRange(((Number)value).doubleValue());
		
		else if (propertyName.equals("replacement-image") ) imageFilter.setReplacementImage((BufferedImage)value);
		else if (propertyName.equals("brightness") ) imageFilter.setBrightness(((Number)value).doubleValue());
		else if (propertyName.equals("contrast") ) imageFilter.setContrast(((Number)value).doubleValue());
		else if (propertyName.equals("hue") ) imageFilter.setHue(((Number)value).doubleValue());
		else if (propertyName.equals("image-file") ) imageFilter.setImageFile((File)value);		
		else if (propertyName.equals("lightness") ) imageFilter.setLightness(((Number)value).doubleValue());
		else if (propertyName.equals("saturate") ) imageFilter.setSaturate(((Number)value).doubleValue());
		else if (propertyName.equals("sharpen") ) imageFilter.setSharpen(((Number)value).doubleValue());		
		else if (propertyName.equals("opacity") ) imageFilter.setOpacity(((Number)value).doubleValue());
		
		else if (propertyName.equals("border-active")) border.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("mask-active")) mask.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("edge-active")) edge.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("effect-active")) effect.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("transform-active")) transform.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("transform-perspective-active")) transform.setPerpsectiveActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("image-filter-active")) imageFilter.setActive(((Boolean)value).booleanValue());
		else if (propertyName.equals("sepia")) imageFilter.setSepia(((Number)value).floatValue());
		
		else throw new IllegalArgumentException("unrecognized property name \""+propertyName+"\"");
	}
	
	/**
	 * Mirrors setProperty's keys. Primitive results are boxed, as Double for most numbers, Float
	 * for "sepia" and Boolean for flags, while colors, strings, images and files come back as the
	 * element returns them. An unknown key throws IllegalArgumentException.
	 */
	public Object getProperty(String propertyName){
		if (propertyName.equals("bevel-amount")) return new Double(edge.getBevelAmount());
		else if (propertyName.equals("bevel-angle") ) return  new Double(edge.getBevelAngle());
		else if (propertyName.equals("glow-amount") ) return  new Double(effect.getGlowAmount());
		else if (propertyName.equals("glow-color") ) return  effect.getGlowColor();
		

		else if (propertyName.equals("perspective-x") ) return  new Double(transform.getPerspectiveX());
		else if (propertyName.equals("perspective-y") ) return  new Double(transform.getPerspectiveY());
		
		else if (propertyName.equals("reflection-amount") ) return new Double(effect.getReflectionAmount());
		else if (propertyName.equals("reflection-opacity") ) return new Double(effect.getReflectionOpacity());

		else if (propertyName.equals("shadow-amount") ) return new Double(effect.getShadowAmount());
		else if (propertyName.equals("shadow-angle") ) return new Double(effect.getShadowAngle());
		else if (propertyName.equals("shadow-offset") ) return new Double(effect.getShadowOffset());
		else if (propertyName.equals("shadow-opacity") ) return new Double(effect.getShadowOpacity());
		else if (propertyName.equals("shadow-type") ) return effect.getShadowType();
		
		else if (propertyName.equals("softedge-amount") ) return new Double(edge.getSoftedgeAmount());
		
		
		else if (propertyName.equals("edge") ) return edge.getType();
		else if (propertyName.equals("effect") ) return effect.getEffectType();	

		
		else if (propertyName.equals("chroma-color") ) return imageFilter.getChromaKeyColor();
		else if (propertyName.equals("chroma-active") ) return new Boolean(imageFilter.isChromaKeyActive());
		else if (propertyName.equals("chroma-range") ) return new Double(imageFilter.getChromaKeyRange());
		
		else if (propertyName.equals("replacement-image") ) return imageFilter.getReplacementImage();
		
		else if (propertyName.equals("brightness") ) return new Double(imageFilter.getBrightness());
		else if (propertyName.equals("contrast") ) return new Double(imageFilter.getContrast());
		else if (propertyName.equals("hue") ) return new Double(imageFilter.getHue());
		else if (propertyName.equals("image-file") ) return imageFilter.getImageFile();
		else if (propertyName.equals("lightness") ) return new Double(imageFilter.getLightness());
		else if (propertyName.equals("saturate") ) return new Double(imageFilter.getSaturate());
		else if (propertyName.equals("sharpen") ) return new Double(imageFilter.getSharpen());
		else if (propertyName.equals("opacity") ) return new Double(imageFilter.getOpacity());
		
		else if (propertyName.equals("border-active")) return new Boolean(border.isActive());
		else if (propertyName.equals("mask-active")) return new Boolean(mask.isActive());
		else if (propertyName.equals("edge-active")) return new Boolean(edge.isActive());
		else if (propertyName.equals("effect-active")) return new Boolean(effect.isActive());
		else if (propertyName.equals("transform-active")) return new Boolean(transform.isActive());
		else if (propertyName.equals("transform-perspective-active")) return new Boolean(transform.isPerspectiveActive());
		else if (propertyName.equals("image-filter-active")) return new Boolean(imageFilter.isActive());
		else if (propertyName.equals("sepia")) return new Float(imageFilter.getSepia());
		else
			throw new IllegalArgumentException("unrecognized property name \""+propertyName+"\"");
	}
	
	/**
	 * Compares only the six elements, each by its own equals. The name is not part of equality, so
	 * two Looks that differ only in name are equal.
	 */
	public boolean equals(Object obj){
		if (!(obj instanceof Look)) return false;
		
		Look other = (Look)obj;
		
		if (!other.getBorder().equals(border)) return false;
		if (!other.getEdge().equals(edge)) return false;
		if (!other.getEffect().equals(effect)) return false;
		if (!other.getImageFilter().equals(imageFilter)) return false;		
		if (!other.getMask().equals(mask)) return false;
		if (!other.getTransform().equals(transform)) return false;
		
		return true;
	}
	
	/**
	 * The same instance is equivalent at once and null never is. Otherwise each pair of elements
	 * must pass its own isEquivalentTo, and evaluation stops at the first pair that fails.
	 */
	public boolean isEquivalentTo(Look rhs){
	    if (rhs == this) return true;
	    if (rhs == null) return false;
	    
	    return (
	    	    border.isEquivalentTo(rhs.border) &&
	    	    edge.isEquivalentTo(rhs.edge) &&
	    	    effect.isEquivalentTo(rhs.effect) &&
	    	    imageFilter.isEquivalentTo(rhs.imageFilter) &&
	    	    mask.isEquivalentTo(rhs.mask) &&
	    	    transform.isEquivalentTo(rhs.transform)
	    	   );
	  }
}
