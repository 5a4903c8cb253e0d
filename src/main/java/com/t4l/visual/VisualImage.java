/*
 * A canvas member that holds one raster image, keeping its pixels either in memory in `image` or
 * only in a temp cache file whose path sits under the transient value "cached image path".
 * getInternalBufferedImage reloads the pixels on demand, and cacheImage writes them out and drops
 * the reference. setInternalBufferedImage is the single entry for new pixels: it clears the cache
 * path and original file, records the size, writes a cache file and marks the member dirty. The
 * geometric transform lives in the corners of each mouse state's LookTransform rather than in a
 * stored matrix; setTransform, transform and translate rewrite those corners. On output,
 * allocateResource copies the unchanged original file when it can and otherwise encodes the
 * pixels.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.BetterFile;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.TempFilePath;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookElement;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.raster.looks.LookTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.visual.renderer.VisualImageRenderer;
import com.t4l.visual.renderer.VisualMemberRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents an image on the canvas.
 */
public class VisualImage extends VisualMember implements HasBufferedImage,CanTransform,HasDropShadow,Serializable {
	public static final long serialVersionUID = -4064959453474137823L;
	/**
     * The key used to extract the URL of this image.
     */
    public static final String IMAGE_KEY="image";

    /**
     * Whether images are resized to fit the selection.
     */
    public static boolean RESIZE_IMAGES_FOR_SELECTION;
    /**
     * When true, the XMLTag constructor loads the "imagewithselection" resource in preference to
     * "image" and rebuilds each "child" tag as a child member.
     */
    public static boolean OPEN_WITH_IMAGE_SELECTIONS = false;

    /**
     * Value key under which setWasClipart stores its flag; wasClipart reads it back.
     */
    public static String IS_RASTERIZED_CLIPART = "is_rasterized_clipart";

    /**
     * Pixel size recorded by setInternalBufferedImage and written by writeObject, so getImageSize
     * answers without reloading pixels from the cache file.
     */
    transient private int imageWidth;
    transient private int imageHeight;
    
    /**
     * Returns the static flag, so every instance gives the same answer.
     */
    public boolean isResizingForSelection() {
        return RESIZE_IMAGES_FOR_SELECTION;
    }


    /**
     * This function merges all these VisualMembers into this VisualImage, forcing this VisualImage to encompass all of these elements.
     *
     * @param ms
     * @param dontChangeOpacityAndShadow
     */
    public void merge(VisualMember[] ms,boolean dontChangeOpacityAndShadow) {
        merge(ms,dontChangeOpacityAndShadow,false);
    }


    /**
     * This function merges all these VisualMembers into this VisualImage, forcing this VisualImage to encompass all of these elements.
     *
     * @param ms
     * @param dontChangeOpacityAndShadow
     * @param cropToImage If this flag is set, we won't adjust the size of the image at all.
     */
    public void merge(VisualMember[] ms,boolean dontChangeOpacityAndShadow,boolean cropToImage) {
        // Remembers the cache state, opacity, visibility and effect so they can be restored after
        // painting. `all` puts this member first so its pixels lie under the others. With
        // dontChangeOpacityAndShadow, the member is painted at full opacity, visible and without
        // its effect, and those settings are put back afterwards.
        boolean wasCached=isCached();
        VisualMember[] all=new VisualMember[ms.length+1];
        System.arraycopy(ms, 0, all, 1, ms.length);
        all[0]=this;
        float originalAlpha=getAlpha();
        LookEffect originalEffect=getLook(MouseState.DEFAULT).getEffect().cloneEffect();
        boolean wasVisible=isVisible();
        if (dontChangeOpacityAndShadow) {
            setAlpha(1);
            setVisible(true);
            getLook(MouseState.DEFAULT).getEffect().assign(new LookEffect(null));
        }
        // r spans this member and every merged member; r2 is this member's own bounds. When their
        // union equals r2, the others already lie inside the image.
        Rectangle2D r = MiscAWT.getBounds(all);
        Rectangle2D r2 = getBounds();
        Rectangle2D union=r2.createUnion(r);
        boolean newImage=false;

        BufferedImage bi;
        // The existing buffer is reused only when the others fit inside (or cropToImage asks for
        // no resize) and the pixels are not scaled or turned. A transformed image cannot be
        // painted over in place because its pixel space no longer matches canvas space, so a fresh
        // buffer the size of r is made. Sizes round to nearest: a width of 100.4 gives 100, and
        // 100.6 gives 101.
        if (cropToImage || union.equals(r2)) {
            if (!getTransform().isIdentity() || isLookTransformed()) {
                newImage=true;
                bi=ImageUtilities.createBufferedImage((int)(r.getWidth()+0.5), (int)(r.getHeight()+0.5), BufferedImage.TYPE_INT_ARGB,true);
                imageOnlyUsedInternally=true;
            } else {
                bi=getInternalBufferedImage();
                // The reused buffer already holds this member's pixels, so only the other members
                // are painted onto it.
                all=ms;//We don't actually need to paint the image itself.
                ImageUtilities.prepImageForTiger(bi, true);
            }
        } else {
            newImage=true;
            bi=ImageUtilities.createBufferedImage((int)(r.getWidth()+0.5), (int)(r.getHeight()+0.5), BufferedImage.TYPE_INT_ARGB,true);
            imageOnlyUsedInternally=true;
        }

        Graphics2D g=bi.createGraphics();

        // The translation maps the covered area's top-left to pixel (0,0): with r at (50,20), a
        // member at (60,30) lands on pixel (10,10).
        if (newImage) {
            g.translate(-r.getX(), -r.getY());
        } else   {
            g.translate(-r2.getX(), -r2.getY());
        }


        for(int i=0; i < all.length;i++) {
            if (all[i]==this && !newImage) {
                all[i].paint(g, false, false);
            } else {
                all[i].paint(g, false);
            }
        }
        g.dispose();


        // A fresh buffer was drawn in canvas space over r, so the bounds move to r and the
        // transform and clipping reset to identity and none.
        if (newImage) {
            setBounds(new Rectangle2D.Double(r.getX(),r.getY(),bi.getWidth(), bi.getHeight()));
            setTransform(new AffineTransform());
            setClipping(null);
        }
        setInternalBufferedImage(bi);
        // Without the flag, the merged image ends fully opaque and visible, since the effect and
        // opacity were baked into the painted pixels.
        if (dontChangeOpacityAndShadow) {
            getLook(MouseState.DEFAULT).getEffect().assign(originalEffect);
            setAlpha(originalAlpha);
            setVisible(wasVisible);
        } else {
            setVisible(true);
            setAlpha(1);
        }
        // The transform is reset in both cases. If the member was cached on entry, it is cached
        // again because getInternalBufferedImage may have loaded the pixels.
        setTransform(new AffineTransform());
        if (wasCached) {
            cache();
        }
    }

    @Override
    public boolean isObjectAnimationSupported() {
        return true;
    }

    /**
     * Grows this image so it covers its current bounds and the union of the given rectangles.  We shift the image accordingly.
     */
    public void merge(Rectangle2D[] rects) {
        // An empty array or a null first rectangle leaves the image unchanged.
        if (rects.length==0 || rects[0]==null) {
            return;
        }
        Rectangle2D merged=(Rectangle2D)rects[0].clone();
        for(int i=1; i < rects.length;i++) {
            merged.add(rects[i]);
        }
        // If the current bounds already contain the union of the rectangles, nothing is redrawn.
        if (getBounds().contains(merged)) {//Already covers them.
            return;
        }

        // The untransformed bounds are added so the new buffer covers the old pixels as well as
        // the requested area.
        Rectangle2D orgBounds=getBounds(false,false);
        merged.add(orgBounds);
        Rectangle rounded=MiscAWT.round(merged, true);
        BufferedImage bi=ImageUtilities.checkoutImage(rounded.width, rounded.height, BufferedImage.TYPE_INT_ARGB,true);

        Graphics2D g=bi.createGraphics();
        BufferedImage bi2=getInternalBufferedImage();
        // The new buffer's origin is the rounded area's top-left. The old pixels are drawn at
        // orgBounds through the current transform: with rounded starting at x=-10 and orgBounds at
        // x=0, the old image lands 10 pixels in from the left edge.
        g.translate(-rounded.getX(),-rounded.getY());
        AffineTransform t=getTransform();
        g.transform(t);
        drawImage(g,bi2,orgBounds,null);
        g.dispose();
        imageOnlyUsedInternally=true;
        setInternalBufferedImage(bi);
        // Both the untransformed bounds and the bounds take the rounded area. setBounds also
        // resets the transform when the default look has no corners.
        setUntransformedBounds(rounded);
        setBounds(rounded);
    }

    /**
     * Erases every pixel to fully transparent with the Clear composite. Passing back the same
     * buffer goes through setInternalBufferedImage's same-object path, which treats it as changed
     * pixels and marks the member dirty.
     */
    public void clear() {
        BufferedImage bi=getInternalBufferedImage();
        Graphics2D g=bi.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0,0,bi.getWidth(),bi.getHeight());
        g.dispose();
        setInternalBufferedImage(bi);
    }
    

    /**
     * True when this object made the buffer itself. cacheImage and scaleToFitInside then return it
     * to ImageUtilities' pool through checkinImage. getBufferedImage, setBufferedImage and
     * changeBufferedImage clear the flag because the buffer has been handed out or came from a
     * caller.
     */
    private transient boolean imageOnlyUsedInternally=false;

	/**
	 * Modification time of the original file when it was set. allocateResource copies that file
	 * only if it has not been modified since.
	 */
	long originalFileModificationTime;
    public static final String IMAGE_BOUNDS_KEY = "bounds";
        public static final String IMAGE_ORIGINAL_FILE="originalFile";
        public static final String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";
        public static final String IMAGE_ORIGINAL_FILENAME = "originalFileName";
    /**
     * This is the image.
     */
    BufferedImage image;

    /**
     * Perform the requested transform.
     */
    public void transform(AffineTransform t) {
        // Two paths. When the default look is in use for the untransformed bounds, the matrix is
        // folded into each mouse state's LookTransform corners. Otherwise it is concatenated onto
        // the current transform.
        setDirty(true);
        Look look=getLook(MouseState.DEFAULT);
        if (look.isUsed(getUntransformedBounds())) {
            LookElement[] elements=look.getElements();
            // Every non-effect, non-transform look element sizes a rendering info built from the
            // untransformed bounds. Each state's transform then starts from that shared base.
            LookRenderingInfo info=new LookRenderingInfo(getUntransformedBounds());
            for(int i=0; i < elements.length;i++) {
                if (elements[i] instanceof LookEffect) {//Ignore these, they don't have to be in the correct spot.
                    continue;
                }
                if (elements[i] instanceof LookTransform) {//We'll handle this later.
                    continue;
                }
                elements[i].applyBounds(info);
            }

            for(MouseState currentState : MouseState.values()) {
                Look currentLook=getLook(currentState);
                // Each state's look is cloned and stored back with setLook rather than edited in
                // place; the info is cloned too, so one state's result cannot feed into the next.
                currentLook=(Look)currentLook.clone();
                LookTransform lt=currentLook.getTransform();

                LookRenderingInfo tempInfo=(LookRenderingInfo)info.clone();
                lt.applyBounds(tempInfo,false);
                Rectangle2D r=tempInfo.getImageBounds();

                Point2D topLeft=tempInfo.getTopLeft();
                Point2D topRight=tempInfo.getTopRight();
                Point2D bottomLeft=tempInfo.getBottomLeft();
                Point2D bottomRight=tempInfo.getBottomRight();

                // The corners from tempInfo are relative to the image bounds, so r's origin is
                // added to reach canvas coordinates. A top-left of (0,0) with r at (40,30) becomes
                // (40,30), and a translate of (5,0) then moves it to (45,30).
                topLeft.setLocation(topLeft.getX()+r.getX(),topLeft.getY()+r.getY());
                topRight.setLocation(topRight.getX()+r.getX(),topRight.getY()+r.getY());
                bottomLeft.setLocation(bottomLeft.getX()+r.getX(),bottomLeft.getY()+r.getY());
                bottomRight.setLocation(bottomRight.getX()+r.getX(),bottomRight.getY()+r.getY());
                lt.setCorners(t.transform(topLeft,null),t.transform(topRight,null),t.transform(bottomLeft,null),t.transform(bottomRight,null));
                setLook(currentState, currentLook);
            }
        } else {
            // concatenate applies t to points before the current transform, that is, in the
            // member's own space.
            AffineTransform temp=getTransform();
            temp.concatenate(t);
            // A zero determinant means the combined matrix cannot be inverted, for example when a
            // scale of 0 on one axis is concatenated. The three matrices are printed before the
            // exception.
            if (temp.getDeterminant()==0) {
                System.err.println(getTransform()+"\n"+t+"\n"+temp);
                throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
            }
            setTransform(temp);
        }
    }

    /**
     * Translate the image by the given amount (see VisualMember for documentation).
     * @param dx
     * @param dy
     */
    @Override
    public void translate(double dx, double dy) {
        Look look=getLook(MouseState.DEFAULT);
        // Corners that match the frame (as Crop image leaves them) still move with it.
        if (look.getTransform().hasCorners() || look.isUsed(getUntransformedBounds())) {
            transform(AffineTransform.getTranslateInstance(dx,dy));
            // The untransformed bounds move with the corners.
            super.translate(dx,dy);
            setDirty(true);
        } else  {
            super.translate(dx,dy);
        }
    }

    @Override
    public void transform(RectangularTransform transform) {
        // Converts the rectangular transform to an affine matrix and takes the same path as
        // transform(AffineTransform).
        transform(transform.createAffineTransform());
    }

    public void setTransform(AffineTransform t) {
        // A null transform means identity, which resets each state's corners to the untransformed
        // bounds rectangle.
        if (t==null) {
            t=new AffineTransform();
        }
        Rectangle2D bounds=getUntransformedBounds();

        for(MouseState m : MouseState.values()) {
            Look look=(Look)getLook(m).clone();
            LookTransform lt=look.getTransform();

            Point2D topLeft,topRight,bottomLeft,bottomRight;
            // With identity or no corners yet, the corners start from the bounds rectangle.
            // Otherwise t is applied on top of the existing corners. Example: bounds (0,0,100,50)
            // with no corners and a translate of (10,0) give corners (10,0), (110,0), (10,50) and
            // (110,50).
            if (t.isIdentity() || !lt.hasCorners()) {
                topLeft=new Point2D.Double(bounds.getX(), bounds.getY());
                topRight=new Point2D.Double(bounds.getX()+bounds.getWidth(), bounds.getY());
                bottomLeft=new Point2D.Double(bounds.getX(), bounds.getY()+bounds.getHeight());
                bottomRight=new Point2D.Double(bounds.getX()+bounds.getWidth(), bounds.getY()+bounds.getHeight());
            } else {
                topLeft=lt.getTopLeft();
                topRight=lt.getTopRight();
                bottomLeft=lt.getBottomLeft();
                bottomRight=lt.getBottomRight();
            }

            lt.setCorners(t.transform(topLeft,null),t.transform(topRight,null),t.transform(bottomLeft,null),t.transform(bottomRight,null));
            setLook(m, look);
        }

        // The "transform" value is read once by the constructors to call setTransform. Clearing it
        // leaves the corners as the only record of the transform.
        setValue("transform",null);
    }

    /**
     * Whether the look's corners, which hold this image's transform, scale or turn its pixels.
     */
    public boolean isLookTransformed() {
        // Without corners the pixels are drawn untransformed, so the answer is false.
        LookTransform lt=getLook(MouseState.DEFAULT).getTransform();
        if (!lt.hasCorners()) {
            return false;
        }
        BufferedImage bi=getInternalBufferedImage();
        // The comparison frame has the image's pixel size and is moved to the top-left corner, so
        // corners that were only moved match it. Only a difference from that frame, from scaling
        // or turning, is reported.
        LookRenderingInfo frame=new LookRenderingInfo(0,0,bi.getWidth(),bi.getHeight());
        frame.translateCorners(lt.getTopLeft().getX(),lt.getTopLeft().getY());
        return lt.isUsed(frame,false);
    }

    /**
     * save(true) forces the pixels into the cache file before the path is written. The stream
     * holds only member data, the cache path and the size, never the pixels. readObject must read
     * these back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        save(true);
    	super.writeObjectData(out);
        
        String tempFilePath=(String)getTransientValue("cached image path");
        out.writeObject(new TempFilePath(tempFilePath));
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
    }
    
    public Dimension getImageSize() {
        return new Dimension(imageWidth,imageHeight);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        super.readObjectData(in);
        // The image field stays null after reading, so the pixels are loaded lazily from the cache
        // file by getInternalBufferedImage.
        TempFilePath tempFilePath=(TempFilePath)in.readObject();
        setTransientValue("cached image path", tempFilePath.getFilePath());
        File file=new File((String)getTransientValue("cached image path"));
        // The pixels exist only in that file, so a missing file makes deserialization fail with a
        // RuntimeException naming the file.
        if (!file.exists()) {
            throw new RuntimeException("Cached file is missing."+file.getName());
        }
        imageWidth=in.readInt();
        imageHeight=in.readInt();
    }
    

    @Override
    protected void finalize() {
        if (image!=null) {
            image.flush();
        }
        image=null;
    }


    /**
     * Returns a reference to the original file that was used to create this image, if such a file exists.
     */
    public BetterFile getOriginalFile() {
    	// A transient value: setInternalBufferedImage and changeInternalBufferedImage clear it
    	// whenever the pixels are replaced.
    	File f=(File)getTransientValue(IMAGE_ORIGINAL_FILE);
        return BetterFile.getBetterFile(f);
    }

	/**
	 * The modification time is captured now and compared later by allocateResource. A null file
	 * leaves the old time in place.
	 */
	public void setOriginalFile(File f) {
		setTransientValue(IMAGE_ORIGINAL_FILE,f);
		if (f!=null) {
			originalFileModificationTime=f.lastModified();
		}
	}


	/**
	 * Call setOriginalFileName(f.getName)
	 * @param f
	 */
	public void setOriginalFileName(File f) {
		if (f!=null) {
			setOriginalFileName(f.getName());
		} else {
			setOriginalFileName((String)null);
		}
	}


	/**
	 * Stored as a persistent value, unlike the original file. Its extension drives the JPEG choice
	 * in constuctionMaxDimensionConstraint and the output suffix in allocateResource.
	 */
	public void setOriginalFileName(String s) {
		setValue(IMAGE_ORIGINAL_FILENAME,s);
	}


	public String getOriginalFileName() {
		return (String)getValue(IMAGE_ORIGINAL_FILENAME);
	}


    /**
     * Order matters here: keys and ImageSelection children load first, then the "image" URL, which
     * is required. A missing URL throws NullPointerException with the member's name and id.
     * Cancellation is checked before loading and again before the transform is applied.
     */
    public VisualImage(StaxDocumentReader docReader,DocumentNodeParseContext context, Cancellable cancellable) {
        if (cancellable!=null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        loadKeys(docReader, context);
        loadChildren(context, false,null,docReader,ImageSelection.class);

        URL url=(URL)getValue("image");
        if (url==null) {
            throw new NullPointerException(getName()+" (id="+getID()+") failed to load");
        }
        String s=(String)getTransientValue("shadow image path");//Restored after loadURL().
        loadURL(url);
        // The URL value is dropped once the pixels are loaded; outputXML writes a fresh resource
        // name each time.
        setValue("image",null);      
        if (s!=null) {
            setTransientValue("shadow image path", s);
        }
        // Downscaling runs after loading so the pixels stay within ImageUtilities.maximumSize.
        constuctionMaxDimensionConstraint();

        if (cancellable!=null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }

        //Apply a stored transform, if any.
        if (getValue("transform")!=null) {
            setTransform((AffineTransform)getValue("transform"));
        }
    }

	
	public VisualImage(XMLTag tag,Map<String,URL> resources, Cancellable cancellable) {//Used when we're parsing a document
        if (cancellable!=null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        
        loadKeys(tag, resources);
		URL imageURL=null;
		// When OPEN_WITH_IMAGE_SELECTIONS is set, "imagewithselection" is tried first, with a
		// fallback to "image" if it is absent.
		if (OPEN_WITH_IMAGE_SELECTIONS) {
			imageURL=(URL)getValue("imagewithselection");
		}
		if (imageURL==null) {
			imageURL=(URL)getValue("image");
		}

        String s=(String)getTransientValue("shadow image path");//Restored after loadURL().
		loadURL(imageURL);
        if (s!=null) {
            setTransientValue("shadow image path", s);
        }       
        constuctionMaxDimensionConstraint();

		// Only tags named "child", compared case-insensitively, become members; they are built
		// through DocumentNodeFactory and added together.
		if (OPEN_WITH_IMAGE_SELECTIONS) {
			Vector<VisualMember> v=new Vector<VisualMember>();
			for(int i=0; i < tag.getTagCount();i++) {
				XMLTag child=tag.getTag(i);
				if (child.getName().toLowerCase().equals("child")) {
                                    VisualMember m=DocumentNodeFactory.createVisualMember(child,resources, null);
                                    v.add(m);
                                }
            }
			addAll(-1,v);
		}
        
        if (cancellable!=null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }

        //Apply a stored transform, if any.
        if (getValue("transform")!=null) {
            setTransform((AffineTransform)getValue("transform"));
        }        
	}

    /**
     * Some program prefs set the maximum image size for a document.  If we find that the image is too large, we scale it down.
     */
    private void constuctionMaxDimensionConstraint() {
        // A null maximumSize means no limit. With a canvas, the limit is first scaled
        // proportionally against the canvas size.
        if (ImageUtilities.maximumSize==null) {
            return;
        }
        Dimension max_d=new Dimension(ImageUtilities.maximumSize);
        if (getCanvas()!=null) {
            VisualCanvas c=getCanvas();
            max_d=Scaling.scaleDimensionsProportionally(max_d,new Dimension(c.getWidth(),c.getHeight()));
        }
        BufferedImage bi=getInternalBufferedImage();
        // Nothing happens when both sides already fit within the limit.
        if (bi.getWidth()<=max_d.width && bi.getHeight()<=max_d.height) {
            return;
        }
        bi=ImageUtilities.createScaledImage(bi, max_d.width,max_d.height,true,false);
        boolean encodeAsJPEG=false;
        // The scaled pixels are marked for JPEG encoding only when the original name ends in .jpg
        // or .jpeg, compared in lower case, so "Photo.JPG" counts.
        if (getValue(IMAGE_ORIGINAL_FILENAME)!=null) {
            String ofile=((String)getValue(IMAGE_ORIGINAL_FILENAME)).toLowerCase();
            encodeAsJPEG=(ofile.endsWith(".jpg") || ofile.endsWith(".jpeg"));
        }
        setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, new Boolean(encodeAsJPEG));
    }
    
    
    @Override
    public boolean canAcceptChild(DocumentNode n) {
        // With ALWAYS_ACCEPT_CHILDREN off, only ImageSelection nodes are accepted as children.
        if (ALWAYS_ACCEPT_CHILDREN) {
            return true;
        }
        return (n instanceof ImageSelection);
    }



    @Override
	public boolean getAllowsChildren() {
		return true;
	}


    
    
    public boolean wasClipart() {
        Boolean wasClipart = (Boolean)getValue(IS_RASTERIZED_CLIPART);
        // A missing value or false both give false.
        return (wasClipart != null && wasClipart == true);
    }

    public void setWasClipart(boolean wasClipart) {
        setValue(IS_RASTERIZED_CLIPART, wasClipart);
    }


    /**
     * Shared by every instance: maps an absolute source path to the cache path written for it. A
     * file in the temp directory that is loaded again reuses the existing cache file instead of
     * writing another.
     */
    private static Hashtable<String,Object> originalCacheMap = new Hashtable<String,Object>();
		
	/**
	 * A URL that yields no image throws a RuntimeException after printing the URL.
	 */
	private void loadURL(URL url) {
        BufferedImage bi=ImageUtilities.createBufferedImage(url);
        if (bi==null) {
            System.err.println("URL: "+url.toString());
            throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
        }

        imageOnlyUsedInternally=true;
        setInternalBufferedImage(bi);
        
        File file=MiscFile.getFile(url);

        // Only "file:" URLs are recorded as the original file, so their bytes can later be copied
        // unchanged.
        if (url.toString().startsWith("file:")) {
            setOriginalFile(file);
        }
        
        String path=file.getAbsolutePath();
        // Separators are normalized so the path can be compared against the temp directory path.
        path=MiscIO.replaceText(path,"/",File.separator);
        String tempdir=SystemConfiguration.getTempDirectoryPath();
        // The existing cache is reused only when the path contains the temp directory and is
        // already mapped. The needsToCache and needToSaveImage flags are then cleared so the
        // mapped file stands in for the pixels. Otherwise save() writes a cache file and the map
        // records it.
        if (path.indexOf(tempdir)==-1 || !originalCacheMap.containsKey(path)) {
            save();
            originalCacheMap.put(path, getTransientValue("cached image path"));
        } else {
           setTransientValue("cached image path", originalCacheMap.get(path));
           needsToCache = false;
           needToSaveImage = false;
        }
	}


    @Override
    public String getXMLObjectType() {
        return "image";
    }


	/**
	 * @see VisualMember.clone
	 */
	@Override
	public void assign(Object c) {
		// Copies the member state, then shares the other image's buffer reference and cache path
		// rather than copying pixels.
		assignMember((VisualMember)c,true);

		// Re-stores the bounds through setUntransformedBounds, which keeps its own clone.
		setUntransformedBounds(getUntransformedBounds());
		
		if (c instanceof VisualImage) {
			VisualImage i = (VisualImage)c;
			setTransientValue("cached image path",i.getTransientValue("cached image path"));
			image=i.image;
			needToSaveImage=i.needToSaveImage;
            imageHeight=i.imageHeight;
            imageWidth=i.imageWidth;
			setOriginalFile(i.getOriginalFile());
			originalFileModificationTime=i.originalFileModificationTime;
			// needsToCache is copied only when the source's pixels are not in memory.
			if (image==null) {
				needsToCache=i.needsToCache;
			}
		} else {
			throw new IllegalArgumentException("Was expecting a VisualImage, instead received a "+c.getClass().getName());
		}
	}


	@Override
	public void outputXML(XMLStreamWriter writer,ResourceManager rm) throws XMLStreamException {
		// The "image" resource is encoded with the active selection painted in. When a selection
		// is active, "imagewithselection" holds the pixels without it, and the XMLTag constructor
		// can load it together with the "child" tags.
		String resourceName=allocateResource(rm,true);
		writer.writeStartElement("property");
		writer.writeAttribute("key","image");
	    writer.writeAttribute("type","resource");
		writer.writeCharacters(resourceName);
		writer.writeEndElement();
		if (ImageSelection.getActiveImageSelection(this)!=null) {
			String selectionResourceName=allocateResource(rm,false);
			writer.writeStartElement("property");
			writer.writeAttribute("key","imagewithselection");
		    writer.writeAttribute("type","resource");
			writer.writeCharacters(selectionResourceName);
		    writer.writeEndElement();
		}

		// "cropping bounds" holds the untransformed, unclipped bounds only while super.outputXML
		// writes the values, and is removed right after.
		setValue("cropping bounds",getBounds(false, false));
		super.outputXML(writer,rm);
		setValue("cropping bounds",null);
	}

	@Override
	public void outputXML(PrintStream out,String offset,ResourceManager rm) {
		// Same resources and cropping bounds as the StAX writer, written as key/resource text
		// lines under the given indentation.
		String resourceName=allocateResource(rm,true);
		out.println(offset+"<key>image</key>\n"+offset+"<resource>"+resourceName+"</resource>");
		if (ImageSelection.getActiveImageSelection(this)!=null) {
			String selectionResourceName=allocateResource(rm,false);
			out.println(offset+"<key>imagewithselection</key>\n"+offset+"<resource>"+selectionResourceName+"</resource>");
		}

		setValue("cropping bounds",getBounds(false, false));
		super.outputXML(out,offset,rm);
		setValue("cropping bounds",null);
	}


    /**
     * The original file is copied byte for byte only if it exists, is non-empty, no selection is
     * active and it has not been modified since it was recorded. Example: a recorded time of 1000
     * and a current lastModified of 1200 fall through to encoding the pixels.
     */
    private String allocateResource(ResourceManager rm,boolean resolveImageSelection) {
		String resourceName=null;
		if (getOriginalFile()!=null && getOriginalFile().exists() && getOriginalFile().length()>0 && ImageSelection.getActiveImageSelection(this)==null && getOriginalFile().lastModified() <= originalFileModificationTime) {
			File theFile=getOriginalFile();
			resourceName=rm.addUniqueResource(theFile.getName(), new ResourceWriter() {
                public void outputResource(OutputStream out) throws IOException {
                    // The file's existence is checked again at write time; if it is gone, nothing
                    // is written.
                    if (BetterFile.getBetterFile(theFile).exists(true)) {
                        MiscIO.writeFileToOutputStream(theFile, out,false,null);
                    }
                }

                public boolean isComparable() {
                    return true;
                }
            });
		}
		if (resourceName==null) {
			// Suffix choice: a true ENCODE_AS_JPEG gives "jpg". When the flag is unset and the
			// original name has a dot, that name's extension is used. Otherwise the suffix is
			// "png". Example: an unset flag with "scan.tiff" gives "tiff", while a false flag
			// gives "png" whatever the name.
			String text="png";
			boolean useJPEG=false;
			if (getTransientValue(ENCODE_AS_JPEG)!=null) {
				useJPEG=((Boolean)getTransientValue(ENCODE_AS_JPEG)).booleanValue();
				if (useJPEG) {
					text="jpg";
				}
			}
			if (getOriginalFileName()!=null) {
				if (getTransientValue(ENCODE_AS_JPEG)==null) {
					String name=getOriginalFileName();
					if (name.indexOf(".")>-1) {
						text=name.substring(name.lastIndexOf('.')+1);
					}
				}
			}
			final String ext=text;
			resourceName=rm.addUniqueResource(getName()+"."+text, new EncodedResourceWriter() {
				@Override
				public boolean isCachingActive() {
					return true;
				}
				@Override
				public String getSuffix() {
					return ext;
				}
				@Override
				public String getName() {
					return VisualImage.this.getName();
				}
				@Override
				public void encodeResource(OutputStream out) throws IOException {
					// Reading the pixels may load them from the cache file, so the cache state is
					// noted here and restored at the end.
					boolean wasCached=VisualImage.this.isImageCached();

					// For a suffix ImageUtilities cannot write, the original file's bytes are
					// copied instead, or nothing is written when no original file is known.
					if (ImageUtilities.supportsWritingFileType(ext)) {
						BufferedImage bi=VisualImage.this.getInternalBufferedImage();
						boolean checkin=false;
						if (resolveImageSelection) {
							ImageSelection selection=ImageSelection.getActiveImageSelection(VisualImage.this);
							if (selection!=null) {
								// The selection is painted onto a copy so the member's own pixels
								// stay untouched. The copy is returned to the pool after it is
								// written.
								BufferedImage newBI=ImageUtilities.copy(bi);
								selection.paint(newBI.getGraphics(),false);
								bi = newBI;		
								checkin = true;
							}
						}
						ImageUtilities.writeImage(bi,out, ext, null);
						if (checkin) {
							ImageUtilities.checkinImage(bi);
						}
					} else {
						if (VisualImage.this.getOriginalFile()!=null) {
							MiscIO.writeFileToOutputStream(VisualImage.this.getOriginalFile(),out,false,null);
						}
					}

					if (wasCached) {
						VisualImage.this.cacheImage();
					}
				}

				@Override
				public void fileFinished(File file) {
					if (ImageSelection.getActiveImageSelection(VisualImage.this)==null) {
						VisualImage.this.setOriginalFile(file);
					}
				}

                public boolean isComparable() {
                    return true;
                }
			});
		}
		return resourceName;
	}


    @Override
    public boolean isEquivalentTo(Object object,Set<String> keysToIgnore) {
        // Pixels count as the same when both cache paths are non-null and equal, or when both
        // objects hold the same buffer. Only then are the inherited values compared.
        if (!(object instanceof VisualImage)) {
            return false;
        }
        if (object==this) {
            return true;
        }
        VisualImage vi=(VisualImage)object;
        boolean same = 
                (vi.getTransientValue("cached image path")!=null
                && getTransientValue("cached image path")!=null
                && vi.getTransientValue("cached image path").equals(getTransientValue("cached image path"))) || 
                (image!=null && vi.image!=null
                && vi.image==image) ||
                (image!=null && vi.image!=null
                && vi.image.equals(image));
        if (!same) {
            return false;
        }

        same = super.isEquivalentTo(object, keysToIgnore);
        return same;
    }


	/**
	 * The copy constructor shares the buffer and cache path. When pointToSameImage is false, the
	 * clone is saved and cached, then uncached again if it was not cached before, leaving its
	 * cache state as it was.
	 */
	public VisualImage clone(boolean pointToSameImage) {
		VisualImage vi=new VisualImage(this);
		if (!pointToSameImage) {
			vi.save();
			boolean wasCached=vi.isCached();
			vi.cache();
			if (!wasCached) {
				vi.uncache();
			}
		}
		return vi;
	}
	
	@Override
	public DocumentNode cloneNode() {
        // The pixels are saved to the cache file first. After uncache(), the clone shares the
        // image only if isImageCached() still reports no in-memory pixels. This member's cache
        // state is restored afterwards.
        saveImage();
        boolean wasCached=isCached();
        uncache();
        DocumentNode clone = clone(isImageCached());
        if (wasCached) {
            cache();
        }
        return clone;
	}

	public VisualImage(VisualImage vi) {
		assign(vi);
	}
	/**
	 * Set by the BufferedImage constructor when it downscaled pixels to maximumSize. The file
	 * constructor clears it when the scaled encoding would not be smaller than the file.
	 */
	boolean imageScaledWhenConstructed=false;
	
	public static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";

    /**
     * True only when MiscIO reports the file type as "jpg" or "jpeg".
     */
    private static boolean isJPEG(File file) {
        String s = MiscIO.getFileType(file, true);
        if (!s.equals("jpg") && !s.equals("jpeg")) {
            return false;
        }
        return true;
    }
	
	/**********************Constructor(s)*********************/
	/**
	 * Instantiates an image from a file.
     *
     * @param file
     * @param taskDescription
	 */
	public VisualImage(File file,TaskDescription taskDescription) {
		// Delegates to the BufferedImage constructor, which may downscale. When it did and a limit
		// is set, the scaled pixels are re-encoded in the file's format and the byte count is
		// compared with the file's length. If the result is not smaller, the original full-size
		// pixels are reloaded. Example: a 2,000,000-byte JPEG whose scaled encoding is 2,100,000
		// bytes reverts to the original.
		this(ImageUtilities.createBufferedImage(file,taskDescription),isJPEG(file));
		imageOnlyUsedInternally=true;
		setOriginalFileName(file);

		setName(MiscIO.getHumanReadableFileName(file));
		if (imageScaledWhenConstructed) {
			if (ImageUtilities.maximumSize!=null) {
				String name=file.getName();
				// The extension keeps its dot and is compared case-sensitively, so ".JPG" takes
				// the PNG branch.
				String ext=name.substring(name.lastIndexOf('.'));
				try {
					if (ext.equals(".jpg") || ext.equals(".jpeg")) {
						ByteArrayOutputStream out2= new ByteArrayOutputStream();
						ImageIOToolkit.instance.writeImage(getInternalBufferedImage(),out2,"jpg",null,null);
						out2.close();
						byte[] b2 = out2.toByteArray();
						long originalLength=file.length();
						if (b2.length>=originalLength) {
							imageScaledWhenConstructed=false;
						}
					} else if (ext.equals(".gif")) {
						ByteArrayOutputStream out2= new ByteArrayOutputStream();
						ImageUtilities.writeGIF(getInternalBufferedImage(),out2);
						out2.close();
						byte[] b2 = out2.toByteArray();
						long originalLength=file.length();
						if (b2.length>=originalLength) {
							imageScaledWhenConstructed=false;
						}
					} else {
						ByteArrayOutputStream out2= new ByteArrayOutputStream();
						PngImageToolkit.exportPNG(getInternalBufferedImage(),out2,true);
						out2.close();
						byte[] b2 = out2.toByteArray();
						long originalLength=file.length();
						if (b2.length>=originalLength) {
							imageScaledWhenConstructed=false;
						}
					}

				}catch(Exception e) {}
				//If the resulting file size is going to be larger than the original size, we might as well not scale the image.
				if (!imageScaledWhenConstructed) {
					BufferedImage bi=ImageUtilities.createBufferedImage(file);
					setInternalBufferedImage(bi);
					imageOnlyUsedInternally=true;
					save();
					setBounds(new Rectangle2D.Float(0,0,bi.getWidth(),bi.getHeight()));
				}
			}
		}
		// The file is recorded as original when the pixels match its size unscaled, or when its
		// format cannot be written. In the latter case output falls back to copying its bytes.
		boolean canWrite=ImageUtilities.supportsWritingFileType(MiscIO.getFileType(file, true));
		Dimension currentSize=new Dimension(getInternalBufferedImage().getWidth(),getInternalBufferedImage().getHeight());
		Dimension origSize=ImageUtilities.readImageDimensions(file);
		boolean workingWithOriginal=!imageScaledWhenConstructed && currentSize.equals(origSize);
		if (workingWithOriginal || !canWrite) {
			setOriginalFile(file);
		}
        // Cancellation is checked only after all loading is done.
        if (taskDescription!=null) {
            taskDescription.checkCancellation();
        }
	}
    

	public VisualImage(BufferedImage bi) {
		this(bi,false);
	}

	public VisualImage(BufferedImage bi,boolean encodeAsJPEG) {
		// A null image throws NullPointerException. An image larger than maximumSize on either
		// side is scaled down, and the scaled buffer is marked as internal so it can return to the
		// pool.
		if (bi==null) {
			throw new NullPointerException("The selected image could not be opened.");
		}
        if (ImageUtilities.maximumSize!=null && (bi.getWidth()>ImageUtilities.maximumSize.width || bi.getHeight()>ImageUtilities.maximumSize.height)) {
            imageScaledWhenConstructed=true;
            imageOnlyUsedInternally = true;
            bi=ImageUtilities.createScaledImage(bi, ImageUtilities.maximumSize.width,ImageUtilities.maximumSize.height,true,false);
        }
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG,new Boolean(encodeAsJPEG));
		save();
		// Calls the inherited setBounds directly, which skips this class's transform reset and
		// untransformed-bounds update.
		super.setBounds(new Rectangle2D.Float(0,0,bi.getWidth(), bi.getHeight()));	
		

	}


	/**
	 * One shared 1x1 transparent buffer that every empty instance starts from.
	 */
	private static final BufferedImage EMPTY_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);


    /**
     * Gives a 1x1 placeholder with matching bounds and JPEG encoding off.
     */
    protected VisualImage() {//Use this constructor if you want to clone the outline and set the image later.

		BufferedImage bi=EMPTY_IMAGE;
		setInternalBufferedImage(bi);
		setTransientValue(ENCODE_AS_JPEG,Boolean.FALSE);
		
		setUntransformedBounds(new Rectangle2D.Float(0,0,bi.getWidth(), bi.getHeight()));
        setBounds(new Rectangle2D.Float(0,0,bi.getWidth(), bi.getHeight()));

	}
    

	/**********************</Constructor(s)>**********************/


    @Override
    public Shape getUntransformedOutline(boolean includeStroke) {
        // The outline is the untransformed, clipped bounds rectangle, whatever includeStroke says.
        return getBounds(false, true);
    }

    @Override
    public GeneralPath getUntransformedOutline(boolean includeStroke,GeneralPath dest) {
    	// A reused path is emptied and switched to even-odd winding before the bounds are
    	// appended.
    	if (dest==null) {
    		dest=new GeneralPath();
    	}else {
    		dest.reset();
    		dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
    	}
    	dest.append(getBounds(false,true),true);
    	return dest;
    }

	/**
	 * Translates the member by the desired amount.
	 */
	@Override
	public void translateMember(double dx, double dy) {
		// Moves only the untransformed bounds. Each child is then moved through its own translate.
		Rectangle2D r=getBounds(false,false);
		r=(Rectangle2D)MiscAWT.translate(r, dx, dy);
		setUntransformedBounds(r);

        translateChildrenMembers(dx,dy);
	}



     protected void translateChildrenMembers(double dx, double dy) {
        for(int i=0; i < getChildCount();i++) {
            VisualMember m=(VisualMember)getChildAt(i);
            m.translate(dx, dy);
        }
    }

	/**********************<Caching Code>**********************/

	@Override
	public Cacheable.CacheState getCacheState() {
		// Pixels count as cached when they are not in memory; this is combined with the inherited
		// state.
		Cacheable.CacheState myState = (isImageCached() ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED);
		return (myState.combine(super.getCacheState()));
	}
	
	public boolean isImageCached() { 
		// True whenever the pixels are not in memory, whether or not the cache file exists.
		return image==null;
	}
	

	@Override
	protected void doCache() {
		cacheImage();
		super.doCache();
	}

	
	/**
	 * Forces a save so the cache file holds the pixels, then drops the in-memory reference. A
	 * buffer this object made returns to the pool.
	 */
	public void cacheImage() {
		needToSaveImage=true;
		saveImage();
		if (image!=null) {
			image.flush();
            BufferedImage t = image;
            image=null;
            if (imageOnlyUsedInternally) {
                ImageUtilities.checkinImage(t);
            }
		}
		needToSaveImage=false;
	}

    /**
     * True while the in-memory pixels may differ from the cache file.
     */
    private transient boolean needToSaveImage=true;
	
	/**
	 * This function tells the image to save what it's currently made out of to a cache file.  It does not fire any dirty-related events.
     *
     * Note: The name of this function is a bit misleading.  We only save the cached image, and only if this image is dirty.
	 */	
	public void save() {
		// Also saves the first child when it is a VisualImage, which in turn saves its own first
		// child, down a chain of first children.
		saveImage();
        if (getChildAt(0) instanceof VisualImage) {
            ((VisualImage)getChildAt(0)).save();
        }
	}

	
	/**
	 * Saves the cached image.
     *
     * If forceSaveAll is set, this image and a first child image are marked as needing to be saved first.
	 */
	public void save(boolean forceSaveAll) {
		// forceSaveAll marks this image and a first-child image as needing a save before saving.
		if (forceSaveAll) {
            needToSaveImage=true;
            if (getChildAt(0) instanceof VisualImage) {
                ((VisualImage)getChildAt(0)).needToSaveImage=true;
            }
        }
        save();
	}
	

	
	private void saveImage() {
		// A cache file that still exists is kept. The flag is cleared even then.
		if (image!=null && needToSaveImage) {			
		    if (!cacheExists("cached image path")) {
                cache(image,"cached image path");
		    } 
			needToSaveImage=false;
		}
	}


    
	private boolean cacheExists(String key) {
		// False when no path is stored or the file at that path no longer exists.
		String v=(String)getTransientValue(key);
		if (v==null) {
			return false;
        }
		File file=new File(v);
		return file.exists();
	}
	
	
    /**
     * This function will write <code>bi</code> to the cache directory, and save a reference under
     * the label <code>valueName</code>.
     */
    @Override
    public File cache(BufferedImage bi,String prefix,String valueName) throws IOException {
        // Only the "cached image path" key gets a new temp file with the "vi_ci" prefix and the
        // temp image extension. Other names pass a null file to the inherited cache method.
        File cacheFile=null;
        if (valueName.equals("cached image path")) {
            cacheFile=FileManager.createTempFile(-1,null,"vi_ci",MiscAWT.getTempImageExt(),true);
        }
        return cache(cacheFile,bi,prefix,valueName);
    }


	@Override
	public void paintMember(float frame, Graphics2D g) {
        // Painting goes through the member's renderer with an empty option map.
        VisualMemberRenderer<VisualImage> renderer=(VisualMemberRenderer<VisualImage>)getRenderer();
        Map<VisualComponentRenderer.RenderOption,Object> options=new Hashtable<VisualComponentRenderer.RenderOption, Object>();
        renderer.paint(g,this,options);
	}

	@Override
	public String getDefaultRendererName() {
		return VisualImageRenderer.class.getName();
	}



    public void flipHorizontal(Rectangle2D r) {
    	// getInternalBufferedImage loads the pixels into the field that the flip reads. A member
    	// that was cached before is cached again afterwards.
    	boolean wasCached=isImageCached();
    	getInternalBufferedImage();
    	imageOnlyUsedInternally=true;
    	setInternalBufferedImage(MiscAWT.flipHorizontal(image));
    	if (wasCached) {
			cache();
    	}
    }

	public void flipVertical(Rectangle2D r) {
    	boolean wasCached=isImageCached();
    	getInternalBufferedImage();
    	imageOnlyUsedInternally=true;
    	setInternalBufferedImage(MiscAWT.flipVertical(image));
    	if (wasCached) {
			cache();
    	}
	}	



    /**
     * With no stored bounds, a default is set from the in-memory image size, or a zero rectangle
     * when the pixels are cached.
     */
    public Rectangle2D getBounds(boolean applyTransform,boolean considerClipping) {
		Shape s=(Shape)getValue("bounds");
		if (s==null) {
			if (image!=null) {
				setBounds(new Rectangle2D.Float(0,0,image.getWidth(),image.getHeight()));
			} else {
				setBounds(new Rectangle2D.Float(0,0,0,0));
            }
			//image might be null if we're caching stuff.
            s = (Shape) getValue(IMAGE_BOUNDS_KEY);
		}

		// A non-rectangular stored shape is replaced by its bounding box and written back.
		if (!(s instanceof Rectangle2D)) {
			s=MiscAWT.getBounds(s, null, null);
			setValue("bounds",s);
		}

		Rectangle2D r=(Rectangle2D)s;

		// The transformed bounds are the axis-aligned box of the transformed rectangle: a 100x50
		// image turned 90 degrees gives 50x100. A clone is returned so callers cannot alter the
		// stored value.
		if (applyTransform) {
			r=getTransform().createTransformedShape(r).getBounds2D();
		}
		
		return (Rectangle2D)r.clone();
    }

    @Override
    public void setUntransformedBounds(Rectangle2D newBounds) {
    	// Stores a clone so later changes to the caller's rectangle do not move the image.
    	setValue(IMAGE_BOUNDS_KEY,newBounds.clone());
    }

    /**
     * Reloads the pixels from the cache file when they are not in memory and marks them as needing
     * a save. A failure is logged and null is returned.
     */
    private BufferedImage getInternalBufferedImage() {
    	if (image==null) {
            try {
                image=uncacheImage(null,"cached image path");
                imageOnlyUsedInternally=true;
                needToSaveImage=true;
            }catch(Exception e) {
                ErrorManager.println(e);
            }
        }
		return image;
    }

    /**
     * When the same buffer is passed back, it is treated as changed pixels and routed through
     * changeInternalBufferedImage.
     */
    private void setInternalBufferedImage(BufferedImage bi) {
        if (image==bi) {
            image=null;//changeInternalBufferedImage needs this to be null.
            changeInternalBufferedImage(bi);
            setDirty(true);
            return;
        }
        // New pixels invalidate the old cache path and the original file. The old buffer is
        // flushed, the size is recorded and a new cache file is written before "image" is fired.
        setTransientValue("cached image path", null);
        setTransientValue(IMAGE_ORIGINAL_FILE, null);
        needsToCache=true;
    	if (image!=null) {
    		image.flush();
    	}
    	image=bi;
    	needToSaveImage=true;
    	imageWidth=image.getWidth();
    	imageHeight=image.getHeight();
        cache(image,"cached image path");
        setDirty(true);
    	firePropertyChanged("image",bi,bi);
    }

    @Override
    public void setDirty(boolean b) {
        // Marking the member dirty also invalidates its renderer's output, so the next paint draws
        // again.
        super.setDirty(b);
        if (b) {
            getRenderer().invalidate(this, null, true);
        }
    }

    /**
     * Change the currently used BufferedImage.  The size of this bufferedimage <b>must</b> be identical to prior version, or the image on the canvas will be transformed.
     * This is of course, unless the canvas's transformation matrix is identity.  This is only useful when changing an image filter.
     * @param bi
     */
    public void changeBufferedImage(BufferedImage bi) {
        // The caller keeps this buffer, so it is not pooled, and JPEG encoding is turned off for
        // the new pixels.
        imageOnlyUsedInternally = false;
        changeInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    
    public BufferedImage getBufferedImage() {
        // The caller may hold the returned buffer, so it is no longer returned to the pool.
        imageOnlyUsedInternally = false;
        return getInternalBufferedImage();
    }
    
    public void setBufferedImage(BufferedImage bi) {
        imageOnlyUsedInternally = false;
        setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    public void scaleToFitInside(int w,int h) {
        scaleToFitInside(w,h,true,false);
    }

    public void scaleToFitInside(int w,int h,boolean proportional,boolean allowGrowing) {
        BufferedImage bi = getBufferedImage();
        // Without allowGrowing, an image that already fits is left alone: 150x100 inside 200x200
        // returns at once.
        if (!allowGrowing && bi.getWidth()<=w && bi.getHeight()<=h) {//We only scale down the image.
            return;
        }
        boolean wasCached = isCached();
        BufferedImage bi2=ImageUtilities.createScaledImage(bi, w,h, proportional, false);
        // A different object from createScaledImage means the pixels were actually resized. The
        // old buffer goes back to the pool if it was internal, and the new one is installed and
        // re-cached if the member was cached before.
        if (bi!=bi2) {//Then we've actually resized.
            if (imageOnlyUsedInternally) {
                ImageUtilities.checkinImage(bi);
            }
            bi = null;
            imageOnlyUsedInternally = true;
            setInternalBufferedImage(bi2);
        }
        if (wasCached) {
            cache();
        }
    }

    private void changeInternalBufferedImage(BufferedImage bi) {
        // Null throws. The cache path and original file are cleared; with the pixels not in
        // memory, the buffer is installed through setInternalBufferedImage, otherwise "image
        // changed" is fired.
        if (bi==null) {
            throw new NullPointerException("The buffered image is null.");
        }
        needsToCache=true;
        setTransientValue("cached image path", null);
        setTransientValue("originalFile", null);
        if (isImageCached()) {
            setInternalBufferedImage(bi);
        } else {
            firePropertyChanged("image changed",bi,bi);
        }
    }

	/**
	 * The ImageFilter used on this component.
	 */
	@Override
	public ImageFilter[] getImageFilter() {
        // With no filters of its own, the member uses the root filters. Otherwise
        // Chromakey.replaceChromaValues is applied with the root filters and this member's filters
        // before they are returned.
        ImageFilter[] fs = super.getImageFilter();
        if (fs==null) {
            return getRootImageFilter();
        }
        Chromakey.replaceChromaValues(getRootImageFilter(),fs);
		return fs;
    }

    @Override
    public void setBounds(Rectangle2D rect) {
        Look mainLook=getLook(MouseState.DEFAULT);
        // When the default look has no corners yet, the transform is reset so the new bounds
        // produce fresh corners. The untransformed bounds take the new bounds too, so a later
        // reset of the transform builds the corners from them.
        if (!mainLook.getTransform().hasCorners()) {
            setTransform(null);
        }
        super.setBounds(rect);
        setUntransformedBounds(rect);
    }

	/**
	 * The drop shadow is the default look's effect: on/off, opacity, blur amount, offset and angle.
	 * The effect always draws it black.
	 */
	public boolean isShadowActive() {
		return getLook(MouseState.DEFAULT).getEffect().isShadow();
	}

	public void setShadowActive(boolean b) {
		LookEffect effect = getLook(MouseState.DEFAULT).getEffect();
		// Turning the shadow on sets the effect type to "shadow"; turning it off only deactivates
		// it, leaving the type as it was.
		if (b) effect.setEffectType("shadow");
		effect.setActive(b);
	}

	public Color getShadowColor() {
		return Color.black;
	}

	public void setShadowColor(Color color) {
		
	}

	public float getShadowAlpha() {
		return (float)getLook(MouseState.DEFAULT).getEffect().getShadowOpacity();
	}

	public void setShadowAlpha(float alpha) {
		getLook(MouseState.DEFAULT).getEffect().setShadowOpacity(alpha);
	}

	public float getShadowDiffusion() {
		return (float)getLook(MouseState.DEFAULT).getEffect().getShadowAmount();
	}

	public void setShadowDiffusion(float diffusion) {
		getLook(MouseState.DEFAULT).getEffect().setShadowAmount(diffusion);
	}

	public float getShadowOffset() {
		return (float)getLook(MouseState.DEFAULT).getEffect().getShadowOffset();
	}

	public void setShadowOffset(float offset) {
		getLook(MouseState.DEFAULT).getEffect().setShadowOffset(offset);
	}

	public float getShadowTheta() {
		return (float)getLook(MouseState.DEFAULT).getEffect().getShadowAngle();
	}

	public void setShadowTheta(float theta) {
		getLook(MouseState.DEFAULT).getEffect().setShadowAngle(theta);
	}

	/**
	 * The shadow is redrawn with the member, so marking it dirty invalidates the renderer.
	 */
	public void invalidateShadow() {
		setDirty(true);
	}
}
