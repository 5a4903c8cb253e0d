/*
 * Represents a document as a VisualCanvasGroup whose first child must be a VisualCanvasGroup
 * holding the pages. Each constructor and readObjectData calls init, which adds that group, tagged
 * "pixie.id" = "pages", when there are no children, and stores the first child in the transient
 * pixiePages field. A first child of any other type throws. Page lists and export sizes are read
 * through that field.
 */
package com.t4l.visual;

import com.t4l.export.Exportable;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class Pixie3Document extends VisualCanvasGroup implements Exportable {
private static final long serialVersionUID=1;
	public Pixie3Document() {
		super(true);
		init();
	}
	public Pixie3Document(XMLTag exportInfo,
			Map<String, URL> resources, Dimension thumbnailSize,
			boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		super(exportInfo,resources,thumbnailSize,printErrors,td,tempFilter);
		init();
	}
	public Pixie3Document(StaxDocumentReader docReader, DocumentNodeParseContext context,Dimension thumbnailSize,boolean printErrors,TaskDescription td) {
		super(docReader,context,thumbnailSize,printErrors,td);
		init();
	}
	public Pixie3Document(VisualCanvasGroup cg, boolean cloneChildren) {
		super(cg,cloneChildren);
		init();
	}
	public Pixie3Document(VisualCanvasGroup cg) {
		super(cg);
		init();
	}
	/**
	 * The canvas is added to the page group, not to the document itself.
	 */
	public Pixie3Document(VisualCanvas canvas) {
		super(true);
		init();
		getPixiePageGroup().add(canvas);
	}
	public Pixie3Document(VisualCanvas[] canvases) {
		super(true);
		init();
		ArrayList<VisualCanvas> collection=new ArrayList<VisualCanvas>();
		for(int i=0; i<canvases.length; i++) {
			collection.add(canvases[i]);
		}
		getPixiePageGroup().addAll(0, collection);
	}
	protected void readObjectData(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		super.readObjectData(in);
		init();
	}
	/**
	 * Compares each page's size with the first and stops at the first mismatch; no pages counts as
	 * uniform.
	 */
	public boolean isUniformPageSize() {
		VisualCanvas[] canvases=getPixiePages();
		if(canvases.length==0) return true;
		boolean uniformSize=true;
		Dimension size=new Dimension(canvases[0].getWidth(), canvases[0].getHeight());
		for(int index=1; index<canvases.length && uniformSize; index++) {
			int w=canvases[index].getWidth();
			int h=canvases[index].getHeight();
			if(!(size.width==w && size.height==h)) uniformSize=false;
		}
		return uniformSize;
	}
	/**
	 * An empty document gives 1024x768. Mixed sizes take the largest width and height, then the
	 * height becomes width/4*3 in integer math, e.g. widths 800 and 1000 give 1000x750.
	 */
	public Dimension getPreferredExportSize() {
		VisualCanvas[] canvases=getPixiePages();
		boolean uniformSize=true;
		if(canvases.length==0) return new Dimension(1024,768);
		Dimension size=new Dimension(canvases[0].getWidth(), canvases[0].getHeight());
		for(int index=1; index<canvases.length; index++) {
			int w=canvases[index].getWidth();
			int h=canvases[index].getHeight();
			if(!(size.width==w && size.height==h)) {
				uniformSize=false;
				size.width=Math.max(size.width, canvases[index].getWidth());
				size.height=Math.max(size.height,canvases[index].getHeight());
			}
		}
		if(!uniformSize) {
			size.height=size.width/4*3;
		}
		return size;
	}
	private void init() {
		if(getChildCount()==0) {
			VisualCanvasGroup pixiePages=new VisualCanvasGroup(false);
			pixiePages.setValue("pixie.id","pages");
			add(pixiePages);
		}
		if(getChildAt(0) instanceof VisualCanvasGroup) {
			pixiePages=(VisualCanvasGroup) getChildAt(0);
		} else {
			throw new RuntimeException("Unrecognized format");
		}		
	}
	/**
	 * Not serialized; readObjectData rebuilds it through init.
	 */
	transient VisualCanvasGroup pixiePages;
	public String getXMLObjectType() {
		return "pixie3";
	}
	public VisualCanvasGroup getPixiePageGroup() {
		return pixiePages;
	}
	public VisualCanvas[] getPixiePages() {
		return pixiePages.getAllCanvases();
	}
}
