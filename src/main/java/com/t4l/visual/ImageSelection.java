/*
 * Holds an image selection as a VisualImage child: an Area outline plus a raster mask that is
 * opaque black where pixels are selected. addShape lifts the pixels under a shape out of the
 * parent VisualImage. It fills the shape into a mask, keeps the parent pixels under it in this
 * image with SrcIn, then erases them from the parent with DstOut. The shape and mask persist
 * through Java serialization (shape as a MiscAWT string, mask as a cache file) and through XML
 * keys that deserialize reads back. commitTransform applies a pending warp or offset held in
 * transient values, and commit merges the result back into the parent.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.WarpImageOp;
import com.t4l.io.ResourceManager;
import com.t4l.raster.looks.Look;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

public class ImageSelection extends VisualImage {
	private static final String MASK_CACHE = "maskcache";
/**
 * Reads fields in the order writeObject writes them: the mask cache file, then the shape string or
 * null; mask itself is never written, so it can only come back from maskCache (see doUncache).
 */
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	maskCache=(File) in.readObject();
	String s=(String) in.readObject();
	if(s!=null) {
		Shape s2=MiscAWT.inputShape(s);
		shape=new Area(s2);
	}
	uncache();
}
/**
 * save() runs first so a non-null mask gets written to a cache file and maskCache is set before it
 * is serialized.
 */
private void writeObject(ObjectOutputStream out) throws IOException {
	save();
	out.writeObject(maskCache);
	if(shape==null) {
		out.writeObject(null);
	} else {
		String s=MiscAWT.toString(shape,null);
		out.writeObject(s);
	}
}
	public ImageSelection() {
	}
	/**
	 * Starts with a selection covering the whole image, e.g. a 200x100 image gives
	 * Rectangle(0,0,200,100); setShape sizes the mask from this image, so bi must be set first.
	 */
	public ImageSelection(BufferedImage bi) {
		super(bi);
		setShape(new Rectangle(0,0,bi.getWidth(),bi.getHeight()));
	}
	/**
	 * The outline is moved by the same offsets before the base class moves the member; the change
	 * event fires only when a shape exists.
	 */
	public void translateMember(double newX,double newY) {
		if(shape!=null) {
			shape.transform(AffineTransform.getTranslateInstance(newX,newY));
			firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
		}
		super.translateMember(newX,newY);
	}
	
	public ImageSelection(ImageSelection source) {
		assign(source);
	}
	public ImageSelection(XMLTag exportInfo, Map<String, URL> resources, TaskDescription td) {
		super(exportInfo,resources,td);
		deserialize();
	}
	public ImageSelection(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
		super(docReader, context, cancellable);
		deserialize();
	}

	/**
	 * Restores what outputXML wrote; a shape goes through setShape, which also rebuilds the mask,
	 * and a cache file is stored before uncache() is called.
	 */
	private void deserialize() {
		Shape shapeValue=(Shape) getValue(IMAGE_SELECTION_SHAPE);
		if(shapeValue!=null) {
			setShape(shapeValue);
		}
		File maskCacheFile=(File) getValue(MASK_CACHE);
		if(maskCacheFile!=null) {
			maskCache=maskCacheFile;
			uncache();
		}
	}
	public String getXMLObjectType() {
		return XML_TYPE;
	}
	private static final String IMAGE_SELECTION_SHAPE="imageselectionshape";
	/**
	 * Keys written here match the ones deserialize reads; both entries precede the base class
	 * output.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		GeneralPath shape=getShape();
		if(shape!=null) {
			out.println(offset+"<key>"+IMAGE_SELECTION_SHAPE+"</key>");
			out.println(offset+XMLUtils.encode(shape,rm));
		}
		if(maskCache!=null) {
			out.println(offset+"<key>"+MASK_CACHE+"</key>");
			out.println(offset+XMLUtils.encode(maskCache,rm));
		}
		super.outputXML(out,offset,rm);
	}
	public static final String XML_TYPE="imageselection";
	/**
	 * Returns a new GeneralPath so callers cannot alter the stored Area; getShapeArea does the
	 * same with an Area copy.
	 */
	public GeneralPath getShape() {
		if(shape==null) return null;
		return new GeneralPath(shape);
	}
	public boolean hasShape() {
		return shape!=null;
	}
	public Area getShapeArea() {
		if(shape==null) return null;
		return new Area(shape);
	}
	/**
	 * The shape is cleared first (firing only if one existed); with no image the method stops
	 * there, otherwise Looks, base content and mask are reset and the mask cache is dropped.
	 */
	public void clear() {
		BufferedImage bi=getBufferedImage();
		setShape((Area)null);
		if(bi==null) return;
		for(MouseState s:MouseState.values()) {
			setLook(s,new Look());
		}
		super.clear();
		if(mask!=null) {
			Graphics2D g=mask.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0,0,bi.getWidth(),bi.getHeight());
			g.dispose();
		}
		clearCache();
	}
	/**
	 * Requires the parent to be a VisualImage whose parent is a VisualCanvas, or the casts throw;
	 * the new selection is the whole canvas bounds, which addShape moves into parent image space.
	 */
	public void selectAll() {
		VisualImage vi=(VisualImage) getParent();
		VisualCanvas vc=(VisualCanvas) vi.getParent();
		clear();
		addShape(vc.getBounds());
		clearCache();
		clearCachedShapes();
	}
	/**
	 * The image is replaced by its own copy so two selections never share pixels; the shape is
	 * copied only from another ImageSelection, otherwise left as it was.
	 */
	public void assign(Object obj) {
		VisualImage source=(VisualImage) obj;
		super.assign(obj);
		if(image!=null) image=ImageUtilities.copy(image);
		if(obj instanceof ImageSelection) {
			ImageSelection is=(ImageSelection) obj;
			if(is.shape!=null) {
				shape=new Area(is.shape);
			} else {
				shape=null;
			}
		}
		firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
	}
	public Object clone() {
		return new ImageSelection(this);
	}
	public DocumentNode cloneNode() {
		return (DocumentNode) clone();
	}
	public VisualImage clone(boolean pointToSameImage) {
		return super.clone(pointToSameImage);
	}
	public void clearCachedShapes() {
	}
	/**
	 * Non-Area shapes are wrapped in a new Area; null stays null and clears the selection.
	 */
	public void setShape(Shape s) {
		Area a=null;
		if(s instanceof Area) {
			a=(Area) s;
		} else if(s!=null) {
			a=new Area(s);
		}
		setShape(a);
	}
	/**
	 * The old mask goes back to the ImageUtilities pool and a new one of this image's size and
	 * type is cleared, then the shape is filled without antialiasing, shifted by minus the bounds
	 * origin. Example: bounds at (50,20) put shape point (60,30) on mask pixel (10,10).
	 */
	public void setShape(Area s) {
		if(s==null) {
			boolean changed=shape!=null;
			shape=null;
			if(changed) firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
			return;
		}
		shape=(Area)s.clone();
		ImageUtilities.checkinImage(mask);
		BufferedImage bi=getBufferedImage();
		mask=ImageUtilities.checkoutImage(bi.getWidth(),bi.getHeight(),bi.getType());
		Graphics2D g=mask.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0,0,mask.getWidth(),mask.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setColor(Color.black);
		g.translate(-getBounds().getX(),-getBounds().getY());
		g.fill(shape);
		g.dispose();
		firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
	}
	/**
	 * Returns the pooled mask when the object is collected.
	 */
	protected void finalize() {
		ImageUtilities.checkinImage(mask);
		super.finalize();
	}
	BufferedImage mask;
	Area shape;
	public static final String SELECTION_AREA_PROPERTY="selection area";
	/**
	 * Remembers whether this was cached so caching can be restored at the end; the shape is moved
	 * by minus the parent's origin into parent pixel space, skipping offsets below 0.00001.
	 */
	public void addShape(Shape shape0) {
		boolean wasCached=isImageCached();
		if(mask!=null) {
			uncache();
		}
		Area shape=new Area(shape0);
		VisualImage vi=(VisualImage) getParent();
		double dx=-vi.getBounds().getX();
		double dy=-vi.getBounds().getY();
		if(Math.abs(dx)>0.00001 ||
			Math.abs(dy)>0.00001) {
			shape.transform(AffineTransform.getTranslateInstance(dx,dy));
		}
		// The cut happens only when no shape exists yet and the shape is non-empty. Example:
		// parent at (100,50), shape (120,60,30,20) becomes (20,10,30,20), so mask and bi are
		// 30x20.
		if((this.shape==null) && !(shape.getBounds().isEmpty())) {
			Rectangle r		=shape.getBounds();
			mask			=ImageUtilities.createBufferedImage(r.width, r.height,BufferedImage.TYPE_INT_ARGB,true);
			BufferedImage bi=ImageUtilities.createBufferedImage(r.width, r.height,BufferedImage.TYPE_INT_ARGB,true);
			ImageUtilities.prepImageForTiger(mask, false);
			Graphics2D g=mask.createGraphics();
			g.setColor(Color.black);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			g.translate(-r.x,-r.y);
			// A GeneralPath is filled as given with the same dx,dy offset instead of through its
			// Area form.
			if(shape0 instanceof GeneralPath) {
				g.translate(dx,dy);
				g.fill(shape0);
				g.translate(-dx,-dy);
			} else {
				g.fill(shape);
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g.dispose();

			boolean wasVICached=vi.isImageCached();
			BufferedImage parentImage=vi.getBufferedImage();
			ImageUtilities.prepImageForTiger(parentImage, false);
			ImageUtilities.prepImageForTiger(bi, false);
			g=bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			g.translate(-r.x,-r.y);
			if(shape0 instanceof GeneralPath) {
				g.translate(dx,dy);
				g.fill(shape0);
				g.translate(-dx,-dy);
			} else {
				g.fill(shape);
			}
			// SrcIn keeps parent pixels only where the shape was filled; after the -r.x,-r.y
			// translate, parent pixel (r.x,r.y) lands on bi pixel (0,0).
			g.setComposite(AlphaComposite.SrcIn);
			g.drawImage(parentImage,0,0,null);
			g.dispose();
			ImageUtilities.prepImageForTiger(parentImage, true);
			g=parentImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			// DstOut erases parent pixels wherever the mask, placed at r.x,r.y, is opaque.
			g.setComposite(AlphaComposite.DstOut);
			g.drawImage(mask,r.x,r.y,null);
			g.dispose();
			// the selected area is now cut out of the parent image

			vi.setBufferedImage(parentImage);
			// Puts the parent back in its former state: recached if it was cached, otherwise
			// saved.
			if(wasVICached) {
				vi.cacheImage();
			} else {
				vi.save(true);
			}
			// Adds the parent origin back, so the example shape returns to (120,60,30,20), which
			// becomes this member's bounds.
			shape.transform(AffineTransform.getTranslateInstance(vi.getBounds().getX(),vi.getBounds().getY()));
			Rectangle r2=shape.getBounds();
			setBufferedImage(bi);
			setUntransformedBounds(r2);
			setBounds(r2);

			this.shape=shape;
			firePropertyChanged(SELECTION_AREA_PROPERTY, "na", "na");
		}
		// Runs whether or not a cut happened: the parent's transform is copied and the cache
		// rebuilt only if it existed before.
		setTransform(vi.getTransform());
		clearCache();
		if(wasCached) {
			cache();
		}
	}
	/**
	 * Dropping maskCache makes the next save() write a fresh mask file.
	 */
	private void clearCache() {
		maskCache=null;
		setDirty(true);
	}
	/**
	 * Does nothing without a parent; the pending transform is applied and opacity forced to 1
	 * before merging into the parent.
	 */
	public void commit() {
		VisualImage vi=(VisualImage) getParent();
		if(vi==null) return;
		commitTransform();
		setAlpha(1f);
		vi.merge(new VisualMember[] {this},true,true);
		
	}
	/**
	 * Acts only when the pending transform is a WarpImageOp, and clears both transient values
	 * afterwards so a repeat call does nothing.
	 */
	public void commitTransform() {
		BufferedImage bi2=null;
		Object oThisObj=getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM);
		if(oThisObj instanceof WarpImageOp) {
			WarpImageOp op=(WarpImageOp) oThisObj;
			// A real warp replaces the image with a warped copy sized to the op's bounds, shifted
			// by any stored offset, and resets the transform to identity.
			if(!(op.isIdentity() || op.isOnlyTranslation())) {
				BufferedImage bi=getBufferedImage();
				Rectangle r=op.getBounds(bi);
				bi2=ImageUtilities.checkoutImage(r.width,r.height,BufferedImage.TYPE_INT_ARGB,true);
				op.filter(bi,bi2); // this is what warps the underlying image
				setBufferedImage(bi2);
				ImageUtilities.checkinImage(bi);
				Rectangle2D r2=r;
				Point2D p=(Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
				if(p!=null) {
					r2=new Rectangle2D.Double(r.getX() + p.getX(),r.getY() + p.getY(),r.getWidth(),r.getHeight());
				}
				setBounds(r2);
				setTransform(new AffineTransform());
			} else {
				Point2D p=(Point2D) getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
				Rectangle2D r=getBounds();
				// Moves the origin onto the stored offset, e.g. bounds at (10,10) and offset
				// (25,40) give translate(15,30).
				double dx=-r.getX() + p.getX();
				double dy=-r.getY() + p.getY();
				translate(dx,dy);
			}
			setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM, null);
			setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET,null);
		}
		
	}
	/**
	 * Writes the mask to a cache file only once; failures are logged, then rethrown unchecked.
	 */
	public void save() {
		if(maskCache==null&&mask!=null) {
			try {
				maskCache=MiscAWT.cache(-1,mask);
			} catch (Exception e) {
				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}
		}
		super.save();
	}
	/**
	 * Reloads the mask from its cache file only when it is absent and a file exists.
	 */
	public void doUncache() {
		if(mask==null) {
			try {
				if(maskCache!=null) {
					mask=MiscAWT.uncache(null, maskCache);
				}
			} catch (Exception e) {
				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}
		}
		super.doUncache();
	}
	File maskCache;
	/**
	 * A selection is found only as the parent's sole child; with several children this returns
	 * null.
	 */
	public static ImageSelection getImageSelection(VisualImage parentImage) {
		if(parentImage==null) return null;
		Object[] children=parentImage.getChildArray();
		if(children.length==1 && children[0] instanceof ImageSelection) {
			return (ImageSelection) children[0];
		} else {
			return null;
		}
	}
	public static ImageSelection getActiveImageSelection(VisualImage parentImage) {
		ImageSelection is=getImageSelection(parentImage);
		if(is!=null && is.hasShape()) {
			return is;
		} else {
			return null;
		}
	}
	/**
	 * A selection without a shape paints nothing.
	 */
	public void paint(float tick,Graphics g, boolean topleft,boolean includeChildren, boolean previewMode) {
		if(hasShape()) {
			super.paint(tick, g, topleft, includeChildren, previewMode);
		}
	}

}
