package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.net.URL;
import java.util.Map;

/**<p>VisualBox objects are the same as VisualShape objects, except that they
 * only support rectangular outlines and solid color fills.</p>
 * <p>Any non-rectangular shape given to a VisualBox is replaced by its
 * bounding box.</p>
 * @see VisualShape
 */
@Deprecated
@SuppressWarnings("serial")
public class VisualBox extends VisualShape {

	public VisualBox(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
		super(docReader, context, cancellable);
		
	}

	public VisualBox(XMLTag tag, Map<String,URL> resources, Cancellable cancellable) {
		super(tag, resources, cancellable);
	}



	/**
	 * Creates a VisualBox from the given vectorizer.
	 * @param vectorizer the vectorizer to use
	 */
	public VisualBox(Vectorizer vectorizer){
		super(vectorizer);
	}

	/**
	 * Creates a VisualBox with the outline of the specified shape, or its bounding box
	 * if the shape is not a rectangle.
	 * @param shape the shape whose outline should be in the VisualBox
	 * @param shouldCollapse whether the shape should be collapsed
	 */
	public VisualBox(Shape shape,boolean shouldCollapse){
		super();
		// Any non-rectangular shape is replaced by its bounding rectangle before being stored.
		if (!MiscAWT.isRectangle(shape)) shape = shape.getBounds2D();
		setShape(shape,shouldCollapse);
	}
	/**
	 * Creates an empty VisualBox.
	 */
	public VisualBox(){
		super();
	}
	/**
	 * Creates a VisualBox with the outline of the specified shape.
	 * @param shape the shape whose outline should be in the VisualBox
	 */
	public VisualBox(Shape shape){
		this(shape,false);
	}

	/**
	 * Creates a deep copy of the VisualBox
	 * @param v the VisualBox to copy
	 */
	public VisualBox(VisualBox v) {
		super(v);
	}
	
	public synchronized Object clone(){
		return new VisualBox(this);
	}
	/**
	 * Override needed for saving/loading.
	 */
	public String getXMLObjectType(){ return "box"; }
	
	public synchronized void setFill(Paint p){
		// Only Color fills are accepted; gradients and textures are rejected, and so is null,
		// since null is not an instance of Color.
		if (!(p instanceof Color))
			throw new IllegalArgumentException("Boxes only support solid color fills");
		super.setFill(p);
	}
	
}
