package com.t4l.visual;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.GradientTexturePaint;
import com.t4l.awt.Grid;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.MetaInfo;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.EncodingUtils;
import com.t4l.util.ObservableList;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.xml.sax.SAXException;

/**
 * A group of <code>VisualMember</code>s that are painted on a two dimensional coordinate system. 
 * A canvas has a fixed size in pixels and no <code>java.awt.geom.AffineTransform</code> applied to it. 
 * <br>
 * <br>Thus a canvas with a width of 100 and a height 100 will always have a width of 
 * 100 pixels and a height of 100 pixels. Likewise the x coordinate of 10 will usually refer to 10 
 * from the left edge of a canvas and the y coordinate of 10 will usually refer to 10 from the top edge 
 * of a canvas.
 */
public class VisualCanvas extends VisualComponent implements Fillable, HasOptionalFill, Exportable, Grid, Serializable, BackgroundFillable, HasAudioEntry {

    public static final String LAZY_LOAD = "lazyLoad";
	protected static final String VISUAL_CANVAS_THUMBNAIL_MANAGER = "visualCanvasThumbnailManager";
	public static final long serialVersionUID = 6706921341906743295L;

	static class DeserializationInfo {

		final File sourceFile;
		final File xmlFile;
		final URL xmlURL;
		final DocumentNodeParseContext context;
		final String creatorVersion;
		final String creator;
		final boolean printErrors;
		MetaInfo metaInfo;
		Float internalVersion = null;
		
		DeserializationInfo(VisualCanvas canvas, File xmlFile, File sourceFile, 
					DocumentNodeParseContext context, String creator, String creatorVersion,
					boolean printErrors) throws IOException, ParserConfigurationException, SAXException  {
			this.sourceFile = sourceFile;
			this.xmlFile = xmlFile;
			this.xmlURL = null;
			this.context = context;
			this.creatorVersion = creatorVersion;
			this.creator = creator;
			this.printErrors = printErrors;
			initialize(canvas);
		}
		
		DeserializationInfo(VisualCanvas canvas, URL xmlURL, File sourceFile,
				DocumentNodeParseContext context, String creator, String creatorVersion,
				boolean printErrors) throws IOException, ParserConfigurationException, SAXException  {
			this.sourceFile = sourceFile;
			this.xmlURL = xmlURL;
			this.xmlFile = null;
			this.context = context;
			this.creator = creator;
			this.creatorVersion = creatorVersion;
			this.printErrors = printErrors;
			initialize(canvas);	
		}
		
		private void initialize(VisualCanvas canvas) throws IOException, ParserConfigurationException, 
				SAXException {
			if (sourceFile != null) {
				metaInfo = MetaInfo.fromFileArchive(sourceFile, null);
			} else {
				String metaKey = null;
				for(Iterator<String> keys = context.getResources().keySet().iterator(); metaKey == null && keys.hasNext(); ) {
					String key = keys.next();
					if(key.endsWith("meta.xml")) {
						metaKey = key;
					}
				}
				URL xmlURL = context.getResources().get(metaKey);
			
				String path = xmlURL.toString().substring("file:".length());
				path = EncodingUtils.decodeURIComponent(path, EncodingUtils.DecodeOption.AMPERSAND);
				File xmlFile = new File(path);
				
				metaInfo = MetaInfo.fromMetaXML(xmlFile, null);
			}
			BufferedImage bi = extractThumbnail(canvas.getID()); 
			if(bi != null) {
			
				BufferedImage overlay = null;
				if(PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean("unloadedOverlay", false)) {
					overlay = Tech4Learning.getImage("swing/library/resources/libraryFile.png");
				}
				
				if(overlay != null){
					Graphics2D g = bi.createGraphics();
					g.drawImage(overlay, bi.getWidth() - overlay.getWidth() -2, bi.getHeight() - overlay.getHeight() - 2, null);
					g.dispose();
				}
				canvas.getThumbnail().setThumbnail(bi, 0); 
			}
			String name = extractName(canvas.getID());
			if(name != null) {
			    canvas.setName(name);
			}
		}
    
		private BufferedImage extractThumbnail(long id) throws IOException, 
		ParserConfigurationException, SAXException {
			Iterator<MetaInfo.Preview> iter = metaInfo.getPreviews();
			String previewResourceName = null;
			for(;iter.hasNext(); ) {
				MetaInfo.Preview p = iter.next();
				if(p.getID() == id) {
					previewResourceName = p.getImageName();
					break;
				}
			}
			if(previewResourceName != null) {
				URL previewURL = context.getResources().get(previewResourceName);
				if(previewURL != null) {
					return ImageUtilities.createBufferedImage(previewURL);
				} else {
					System.err.println("DeserializationInfo: missing preview resource for " + id + " (" + previewResourceName +
							", " + sourceFile.getAbsolutePath() + ")");
				}
			} else {
				System.err.println("DeserializationInfo: missing preview identifier for " + id + " (" + sourceFile.getAbsolutePath() + ")");
			}
			return null;
		}

		private String extractName(long id) throws IOException, 
	    ParserConfigurationException, SAXException {
			Iterator<MetaInfo.Preview> iter = metaInfo.getPreviews();
			for(;iter.hasNext(); ) {
				MetaInfo.Preview p = iter.next();
				if(p.getID() == id) {
					return p.getName();
				}
			}
			return null;
	    }
		
		public void setDocumentInternalVersion(float f) {
			internalVersion = new Float(f);
		}

		public void run(VisualCanvas canvas, TaskDescription taskDescription) {
			try {
				StaxDocumentReader docReader = null;
				if(xmlFile != null) {
					docReader = new StaxDocumentReader(xmlFile, sourceFile);
				} else {
					docReader = new StaxDocumentReader(xmlURL, sourceFile);
				}
				if(internalVersion != null) {
					docReader.setDocumentInternalVersion(internalVersion);
				}
				if(docReader.getDocumentType().equals("canvas") || 
						docReader.getDocumentType().equals("transitionCanvas")) {
					
				} else {
					throw new IllegalArgumentException("Unable to load a " + docReader.getDocumentType() + 
							" as a canvas.");
				}
				try {
					XMLEvent e = null;
					while(docReader.hasNext()) {
						e = docReader.nextEvent();
						if(e.isStartElement()) {
							StartElement se = e.asStartElement();
							String name = se.getName().getLocalPart();
							if(name.equals("document")) {
								break;
							}
						}
					}
				} catch(Exception e) {
					ErrorManager.println(e);
				}
				canvas.loadKeys(docReader, context);
				canvas.loadChildren(context, printErrors, taskDescription, docReader, VisualMember.class);
				docReader.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				canvas.clearThumbnails();
				canvas.cache();
				DocumentNodeFactory.filterDeprecatedFeatures(canvas, creator, creatorVersion, taskDescription);
			}
		}
		
	}
	
    /**
     * When true every canvas supports a preview; otherwise only the first canvas
     * of its root VisualCanvasGroup does.
     */
    public static boolean ALWAYS_INCLUDE_PREVIEW = true;
    
    /**
     * A "cache" key for last time the document was modified; this is used to track 
	 * document updates.
     */
    public static final String LAST_MODIFIED_KEY = "last modified";
    
    /**
     * The ObjectAnimationMgr holds all the object animations for this canvas.
     */
    public static final String OBJECT_ANIMATION_MANAGER = "obj anim mgr";
    
    /**
     * A (possibly) transient property storing the transition to be performed when transitioning to 
     * this VisualCanvas.
     */
    public static final String PAGE_TRANSITION = "page transition";

    /**
     * A (possibly) transient property storing a boolean indicating whether the page transition
     * is active for this VisualCanvas.
     */
    public static final String PAGE_TRANSITION_ACTIVE = "page transition active";
    
    /**
     * A (possibly) transient property storing the option of the transition to be performed when
     * transitioning to this VisualCanvas.
     */
    public static final String PAGE_TRANSITION_OPTION = "page transition option";
    /**
     * A (possibly) transient property storing the duration to be spent in the transition (when transitioning to
     * this VisualCanvas).
     */
    public static final String PAGE_TRANSITION_DURATION = "page transition duration";
    
	public static final String KEY_CANVAS = "VisualCanvas";
	
	/**
	 * The key used to store the units of the document; access mappings for these values
	 * through {@link #getUnits()} and {@link #setUnits(com.t4l.math.UnitConversion.Unit)}.
	 */
	public static final String UNITS_KEY = "units";
	
	/**
	 * The key to store the cadence for this canvas
	 */
	public static final String CADENCE_KEY = "cadence";
	
	public static final String TIMESCALE_KEY = "timescale";
	
	public static final String WIDTH_KEY = "width";
	
	//transient
	public static final String CONSTRAINING_CHILDREN_KEY = "constraining children";
	
	public static final String HEIGHT_KEY = "height";
	
	public static final String INSTRUCTIONS_KEY = "instructions";
	
	public static final String FILL_KEY = "fill";
	
	public static final String FILL_ACTIVE_KEY = "fill active";
	
	/**
	 * The key used to store the resolution of this canvas in dpi.
	 * 
	 * Meaningful values are number values.
	 */
	public static final String RESOLUTION_KEY = "resolution";

	public static final String RULER_VISIBLE_KEY = "ruler visible";
	
	/**
	 * The guides property. Setting it on a canvas also stores it in the document;
	 * canvases that are not the document root read their guides from the document.
	 */
	public static final String GUIDES_KEY = "guides";
	
	public static final String BACKGROUND_FILL_KEY = "background";
	public static final String BACKGROUND_FILL_ACTIVE_KEY = "background_active";
	
	public void setGridSize(MeasuredDimension2D d) {	
		getDocument().setValue("grid-size", d);
	}
	
	boolean isAnimated = false;
	@Override
	public boolean isAnimated() {
		if(isCanvasAnimationActive()){
			return true;
		}
		
		return super.isAnimated();
	}
	
	public void transformContents(RectangularTransform t) {
		for(int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember)getChildAt(i);
			m.transform(t);
		}
		
		Paint p = getFill();
		setFill(MiscAWT.transform(p, t.createAffineTransform()));
	}
	
	public void moveContents(RectangularTransform t) {
		double scaleFactor = Math.sqrt(t.getDeterminant());
		for(int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember)getChildAt(i);
			java.awt.geom.Rectangle2D oldBounds = m.getBoundsWithoutEffects();
			Point2D p = new Point2D.Double(oldBounds.getCenterX(), oldBounds.getCenterY());  
			p = t.transform(p);
			
			java.awt.geom.Rectangle2D newBounds = new java.awt.geom.Rectangle2D.Double(p.getX() - (scaleFactor*oldBounds.getWidth())/2,
					p.getY() - (scaleFactor*oldBounds.getHeight())/2, scaleFactor*oldBounds.getWidth(), 
					scaleFactor*oldBounds.getHeight());
			RectangularTransform memberTransform = new RectangularTransform(oldBounds,newBounds);
			m.transform(memberTransform);
		}
		Paint p = getFill();
		setFill(MiscAWT.transform(p, t.createAffineTransform()));
	}
	
	public VisualMember[] getMembers() {
		VisualMember[] m = new VisualMember[getChildCount()];
		for(int i = 0; i < m.length; i++) {
			m[i] = (VisualMember)getChildAt(i);
		}
		return m;
	}
	
	public void clearThumbnails() {
		clearThumbnails(Long.MAX_VALUE);
	}
	
	public void clearThumbnails(long lastValidTime) {
		getThumbnail().invalidate(lastValidTime);
		needsToCache = true;
		setFillCacheDirty();
	}
	
	@Override
	public boolean isDirty() {
		return super.isDirty();
	}
	
	@Override
	protected Set<String> getDoNotMasterProperties() {
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of("grid-color", TIMESCALE_KEY, CADENCE_KEY));
	}
	
	@Override
	public void trimProperties() {
		super.trimProperties();
		
		if (getBackgroundFill().equals(Color.white)) {
			setValue(BACKGROUND_FILL_KEY, null);
		}
		if (!isBackgroundFillActive()) {
			setValue(BACKGROUND_FILL_ACTIVE_KEY, null);
		}
		if (getFill().equals(Color.gray)){
			setValue(FILL_KEY, null);
		}
		if (getGridColor().equals(Color.gray)) {
			setValue("grid-color", null);
		}
		if(getTimeScale() == 1) {
			setValue(TIMESCALE_KEY, null);
		}
		if(getCadence() == 1) {
			setValue(CADENCE_KEY, null);
		}
	}
	
	public int getTimeScale() {
		Number i = (Number)getValue(TIMESCALE_KEY);
		if(i == null) {
			return 1;
		}
		return i.intValue();
	}
	
	transient private float cachedDuration = -1;
	private static final String GRID_SNAP_WAS_ON = "grid snap was on";
	
	public float getDuration() {
		if(cachedDuration < 0) {
			cachedDuration = ((float)getCadence()) / ((float)getTimeScale());
		}
		return cachedDuration;
	}
	
	public AudioEntry getAudioEntry() {
	    return (AudioEntry)getValue(AudioUtilities.KEY_AUDIO);
	} 
	
	public int getCadence() {
		Number i = (Number)getValue(CADENCE_KEY);
		if(i == null) {
			return 1;
		}
		return i.intValue();
	}
	
	public boolean setCadence(int i) {
	    cachedDuration = -1;
	    for(DocumentNode n = getParent(); n instanceof VisualCanvasGroup; n = n.getParent()) {
	        VisualCanvasGroup g = (VisualCanvasGroup)n;
	        g.cachedDuration = -1;
	    }
		return setValue(CADENCE_KEY, new Integer(i));
	}

	public boolean setTimeScale(int i) {
	    cachedDuration = -1;
        for(DocumentNode n = getParent(); n instanceof VisualCanvasGroup; n = n.getParent()) {
            VisualCanvasGroup g = (VisualCanvasGroup)n;
            g.cachedDuration = -1;
        }
		return setValue(TIMESCALE_KEY, new Integer(i));
	}
	
	public Color getBackgroundFill() {
		Color c = (Color)getValue(BACKGROUND_FILL_KEY);
		if (c == null) {
			return Color.white;
		}
		return c;
	}
	
	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean)getValue(BACKGROUND_FILL_ACTIVE_KEY);
		if(b == null) {
			return false;
		}
		return b.booleanValue();
	}
	
	public void setBackgroundFill(Color paint) {
		setValue(BACKGROUND_FILL_KEY, paint);
	}
	
	public void setBackgroundFillActive(boolean active) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, new Boolean(active));
	}
	
	public Guides getGuides() {
		Guides g = null;
		if(getDocument().getRoot() != this) {
			Document s = getDocument();
			g = (Guides)s.getValue(VisualCanvas.GUIDES_KEY);
		} else {
			g = (Guides)getValue(VisualCanvas.GUIDES_KEY);
		}
		if(g == null) {
			g = new Guides();
			g.setGrid(getGridSize(), getResolution());
			setValue(VisualCanvas.GUIDES_KEY, g);
		}
		return g;
	}
	
	public VisualCanvas getNextCanvas() {
		VisualCanvas ret = null;
		VisualCanvasGroup g = (VisualCanvasGroup)getParent();
		while(g != null && g.getParent() instanceof VisualCanvasGroup) {
			g = (VisualCanvasGroup)g.getParent();
		}
		if(g != null) {
			int i = g.getIndexOfCanvas(this);
			ret = g.getCanvas(i+1);
		}
		if(ret == null) {
		    setTransientValue("next.canvas.id", null);
		} else {
		    setTransientValue("next.canvas.id", new Long(ret.getID()));
		}
		return ret;
	}
	
	public VisualCanvas getPreviousCanvas() {
		VisualCanvas ret = null;
		VisualCanvasGroup g = (VisualCanvasGroup)getParent();
		while(g != null && g.getParent() instanceof VisualCanvasGroup) {
			g = (VisualCanvasGroup)g.getParent();
		}
		if(g != null) {
			int i = g.getIndexOfCanvas(this);
			if(i != 0) {
				ret = g.getCanvas(i - 1);
			}
		}
		if(ret == null) {
		    setTransientValue("prev.canvas.id", null);
		} else {
		    setTransientValue("prev.canvas.id", new Long(ret.getID()));
		}
		return ret;
	}
	
	public UnitConversion.Unit getUnits() {
		String s = (String)getDocument().getValue(VisualCanvas.UNITS_KEY);
		if(s == null) {
			return UnitConversion.Unit.PIXELS;
		} else {
			return UnitConversion.english.parseUnits(s);
		}
	}
	
	public void setUnits(UnitConversion.Unit units) {
		getDocument().setValue(VisualCanvas.UNITS_KEY, UnitConversion.english.getUnitsName(units));
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    cachedDuration = -1;
	    deserializationSemaphore = new Semaphore(1);
	    deserializationThreads = new HashSet<Thread>();
		super.readObjectData(in);
	}
	
	@Override
	public VisualCanvas getCanvas() {
		return this;
	}
	
	public MeasuredDimension2D getGridSize() {
        Object obj = getDocument().getValue("grid-size");
        if(obj instanceof Dimension) {
            obj = new MeasuredDimension2D(((Dimension)obj).getWidth(), ((Dimension)obj).getHeight(), UnitConversion.Unit.PIXELS);
        }
		MeasuredDimension2D s = (MeasuredDimension2D)obj;
		if(s == null) {
			MeasuredDimension2D defaultSize = getDimension2D();
			if(defaultSize.getUnits() == UnitConversion.Unit.INCHES) {
				return new MeasuredDimension2D(0.5, 0.5, UnitConversion.Unit.INCHES);
			} else if(defaultSize.getUnits() == UnitConversion.Unit.CENTIMETERS) {
				return new MeasuredDimension2D(1.0f, 1.0f, UnitConversion.Unit.CENTIMETERS);
			} else if(defaultSize.getUnits() == UnitConversion.Unit.PIXELS) {
				return new MeasuredDimension2D(30.0f, 30.0f, UnitConversion.Unit.PIXELS);
			} else if(defaultSize.getUnits() == UnitConversion.Unit.POINTS) {
				return new MeasuredDimension2D(30.0f, 30.0f, UnitConversion.Unit.POINTS);
			}
		}
		return s;
	}

	public void setGridPermanent(boolean b) {
		getDocument().setValue("grid-permanent", new Boolean(b));
	}
	
	public boolean isGridPermanent() {
		Boolean b = (Boolean)getDocument().getValue("grid-permanent");
		if(b == null) {
			return false;
		} else {
			return b.booleanValue();
		}
	}
	
	public void setGridVisible(boolean b) {
		Boolean gridSnapState = (Boolean)getDocument().getValue("grid-visible");
	
		if(b && gridSnapState == null) {
			getGuides().setGridSnapOn(true);
		}
		
		getDocument().setValue("grid-visible", new Boolean(b));
		getGuides().setGridVisible(b);
		
		if(!b) {
			setTransientValue(GRID_SNAP_WAS_ON, new Boolean(getGuides().isGridSnapOn()));
			getGuides().setGridSnapOn(false);
		} else {
			gridSnapState = (Boolean)getTransientValue(GRID_SNAP_WAS_ON);
			if(gridSnapState != null) {
				getGuides().setGridSnapOn(gridSnapState);
			}
		}
	}
	
	public boolean isGridVisible() {
		Boolean b = (Boolean)getDocument().getValue("grid-visible");
		if(b == null) {
			return false;
		} else {
			return b.booleanValue();
		}
	}
	
	public void setGridColor(Color c) {
		getDocument().setValue("grid-color", c);
	}
	
	public Color getGridColor() {
		Color c = (Color)getDocument().getValue("grid-color");
		if(c == null) {
			return Color.gray;
		} 
		return c;
	}
	
	@Override
	public String getXMLObjectType() {
		return "canvas";
	}
	
	@Override
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		outputXML(out, offset, rm, false);
	}
	
	private void outputXML(PrintStream out, String offset, ResourceManager rm, boolean fromWrapper) {
	    super.outputXML(out, offset, rm);
	}
	
	@Override
	public String outputXMLasResource(ResourceManager rm) throws XMLStreamException {
		boolean recache = loadFully(null);
		try { //try-finally block so that we always re-cache it
			File tempFile = com.t4l.io.FileManager.createTempFile();
			
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(tempFile), Charsets.UTF_8.name());

			CanvasXMLDocumentWrapper canvasDoc = new CanvasXMLDocumentWrapper(this);
	        XMLStreamWriter writer = StaxFactory.getStreamWriter(fw, Charsets.UTF_8.name());
			canvasDoc.outputXML(writer, rm);	
			writer.flush();
			fw.flush();
			fw.close();

			String resourceName = rm.addUniqueResource("canvas.xml", new ResourceWriter() {		
				public boolean isComparable() {
					return false;
				}	
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(tempFile, out, false, null);
				}
			});
			return resourceName;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(recache) {
				cache();
			}
		}
		return null;
	}
	
	public void assign(Object obj) {
		assign(obj, false);
	}
	
	public void getThumbnail(BufferedImage image) {
		getThumbnail(image, DEFAULT_TICK);
	}
	
	public BufferedImage getThumbnail(Dimension maxSize) {
		return getThumbnail(maxSize, DEFAULT_TICK);
	}
	
	public void guaranteeThumbnail(Dimension maxSize) {
		guaranteeThumbnail(maxSize, DEFAULT_TICK);
	}
	
	public void guaranteeThumbnail(Dimension maxSize, float tick) {
		if(maxSize == null) {
			maxSize = new Dimension(VisualCanvasThumbnail.MAX_THUMBNAIL_DIMENSION, VisualCanvasThumbnail.MAX_THUMBNAIL_DIMENSION);
		}
		BufferedImage img = getThumbnail(maxSize, tick);
		ImageUtilities.checkinImage(img);
	}
	
	public BufferedImage getThumbnail(Dimension maxSize, float tick) {
		if(maxSize == null) {
			throw new NullPointerException();
		}
		Dimension canvasSize = new Dimension(getWidth(), getHeight());
		Dimension realSize = Scaling.scaleDimensionsProportionally(canvasSize, maxSize); 
		BufferedImage img = ImageUtilities.checkoutImage(realSize.width, realSize.height, BufferedImage.TYPE_INT_ARGB, true);
		getThumbnail(img, tick);
		return img;
	}
	
	public void getThumbnail(BufferedImage image, float tick) {
		getThumbnail().getThumbnail(image, tick);
	}
	
	public void assign(Object c, boolean cloneChildren) {
		if(!(c instanceof VisualCanvas)) {
			throw new IllegalArgumentException("Call to assign() was expecting a VisualCanvas, instead it received a " +
					c.getClass().getName() + ".");
		}
		VisualCanvas vc = (VisualCanvas)c;
		deserializationInfo = vc.deserializationInfo;
		assignComponent(vc, cloneChildren);
		setThumbnail(vc.getThumbnail().cloneThumbnails(this));
		if(vc.isCached()) {
		    cache();
		}
	}
	
	public boolean isConstrainingChildren() {
		Boolean b = (Boolean)getTransientValue(CONSTRAINING_CHILDREN_KEY);
		if(b == null) {
			return false;
		}
		return b.booleanValue();
	}
	
	public boolean areRulersVisible() {
		Boolean b = (Boolean)getTransientValue(RULER_VISIBLE_KEY);
		if(b == null) {
			return false;
		}
		return b.booleanValue();
	}

	public boolean setRulersVisible(boolean b) {
		boolean old = areRulersVisible();
		setValue(RULER_VISIBLE_KEY, new Boolean(b));
		return (b == old);
	}

		
	public boolean setConstrainingChildren(boolean b) {
		return setTransientValue(CONSTRAINING_CHILDREN_KEY, new Boolean(b));
	}
	
	public VisualCanvas(StaxDocumentReader orgDocReader, String resourceName, 
	        DocumentNodeParseContext context, boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		loadKeys(orgDocReader, context);
		File sourceFile = null;
		if(orgDocReader != null) {
			sourceFile = orgDocReader.getSourceFile();
		}
		if(resourceName != null && context.getResources().containsKey(resourceName)) {
			Object value = context.getResources().get(resourceName);
			try {
				if(value instanceof File) {
					if(sourceFile == null) {
						sourceFile = (File)value;
					}
					deserializationInfo = new DeserializationInfo(this, (File)value, sourceFile, context, 
							orgDocReader.getCreator(), orgDocReader.getCreatorVersion(), printErrors);
				} else if(value instanceof URL) {
					deserializationInfo = new DeserializationInfo(this, (URL)value, sourceFile, context, 
							orgDocReader.getCreator(), orgDocReader.getCreatorVersion(), printErrors);
				} else {
					throw new IllegalArgumentException("Cannot load from resource name:" 
							+ resourceName + " type:" +  value.getClass());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		if(deserializationInfo == null) {
			URL url = (URL)getValue("canvas_xml");
			if(url != null) {
				try {
					float internalVersion = orgDocReader.getDocumentInternalVersion();
					deserializationInfo = new DeserializationInfo(this, url, sourceFile, context, 
							orgDocReader.getCreator(), orgDocReader.getCreatorVersion(), printErrors);
					deserializationInfo.setDocumentInternalVersion(internalVersion);
				} catch(Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		
		if(deserializationInfo != null) {
			try {
				orgDocReader.nextEvent();
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		} else {
			loadChildren(context, printErrors, td, orgDocReader, VisualMember.class);
			clearThumbnails();
			cache();
		}
		
		if(PreferenceManager.roaming != null && ! PreferenceManager.roaming.getBoolean(LAZY_LOAD, true)) {
			loadFully(null);
		}
	}

	@SuppressWarnings("unchecked")
	public VisualCanvas(XMLTag doctag, Map<String, URL> resources,
	        boolean printErrors, TaskDescription td, ImageFilter tempFilter) {
		loadKeys(doctag, resources);
		XMLTag tag = doctag;
		URL url = (URL)getValue("canvas_xml");
		if(url != null) {
			try {
				InputStream is = url.openStream();
				XMLParser parser = new XMLParser(is);
				tag = parser.getTags();
				is.close();
				loadKeys(tag, resources);
				XMLTag internal_version = new XMLTag("internal_version", tag);
				internal_version.addValue("" + XMLDocumentWrapper.getInternalVersion(doctag));
				tag.addTag(internal_version);
			} catch(Exception e) {
				ErrorManager.println(e);
			}
		}
		
		Vector kiddos = new Vector();
		if(td != null && !td.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if(k < td.getMaximum()) {
				td.setProgress(k);
			}
		}
		for(int i = 0; i < tag.getTagCount(); i++) {
			if(td != null) {
				td.checkCancellation();
			}
			XMLTag t = tag.getTag(i);
			if(t.getName().toLowerCase().equals("child")) {
				try {
					VisualMember m = DocumentNodeFactory.createVisualMember(t, resources, td);
					kiddos.add(m);
				} catch (Exception e) {
					if (printErrors) {
						e.printStackTrace();
					} else {
						System.err.println("The following error occurred while trying to construct a child for a VisualCanvas.\n" +
							"It was not shown directly to the user:");
						ErrorManager.println(e);
					}
				} 
			}
			t.dispose();
		}
		addAll(-1, kiddos);
		if(td != null) {
			td.checkCancellation();
		}
		clearThumbnails();
		
		if(getTimeScale() > 600) {
			int ts = getTimeScale();
			int c = getCadence();
			Fraction f = new Fraction(c, ts);
			f.reduce();
			if(f.denominator > 600) {
				f.numerator = f.numerator * 600 / f.denominator;
				if(f.numerator == 0) {
					f.numerator = 1;
				}
				f.denominator = 600;
			}
			setTimeScale((int)f.denominator);
			setCadence((int)f.numerator);
		}
	}

	public VisualCanvas(Paint fill, int width, int height) {
		this(fill, width, height, false);
	}
	
	public VisualCanvas(Paint fill, int width, int height, boolean backgroundActive) {
		setFill(fill);
		setBackgroundFillActive(backgroundActive);
		if(width == 0) {
			width = PreferenceManager.roaming.getInt("defaultCanvasWidth", 800);
		}
		if(height == 0) {
			height = PreferenceManager.roaming.getInt("defaultCanvasHeight", 600);
		}
		setSize(width, height);
	}
	
	public void setLastModifiedTime(long t) {
		setValue(VisualCanvas.LAST_MODIFIED_KEY, new Long(t));
	}
	
	public long getLastModifiedTime() {
		Number n = (Number)getValue(VisualCanvas.LAST_MODIFIED_KEY);
		if(n == null) {
			return 0;
		} else {
			return n.longValue();
		}	
	}
	
	public VisualMember convertToVisualMember(boolean includeChildren) {
		Vector<DocumentNode> objects = new Vector<DocumentNode>();
		VisualShape background = null;
		String creator = (String)getValue("creator");
		boolean fromPixie = (creator == null)?false:creator.toLowerCase().indexOf("pixie") != -1;
		boolean makeSolid = false;
		if(fromPixie) {
			makeSolid = isFillActive();
		} else {
			makeSolid = (isFillActive() && (!includeChildren || !getFill().equals(Color.white)));
		}				
		if(makeSolid) {
			background = new VisualShape(getBounds(), true);
			background.setFill(getFill());
			background.setStrokeActive(false);
			objects.add(background);
		}	
		VisualShape grids = null;
		if(isGridVisible()) {
			grids = new VisualShape();
			grids.setStrokePaint(getGridColor());
			grids.setFillActive(false);
			grids.setStroke(new BasicStroke(1));
			MeasuredDimension2D d = getGridSize();
			d.setUnits(UnitConversion.Unit.PIXELS, getResolution());
			float y = 0;
			int pathIndex = 0;
			while(y < getHeight()) {
				y += d.getWidth();
				grids.addPath();
				grids.addPoint(pathIndex, 0, y);
				grids.addPoint(pathIndex, getWidth(), y);
				pathIndex++;
			}
			float x = 0;
			while(x < getWidth()) { 
				x += d.getWidth();
				grids.addPath();
				grids.addPoint(pathIndex, x, 0);
				grids.addPoint(pathIndex, x, getHeight());
				pathIndex++;
			}
			objects.add(grids);
		}
		for(int i = 0; i < getChildCount(); i++) {
			objects.add(getChildAt(i));
		}
		VisualMember ret = null; 
		if(objects.size() == 0) {
			ret = null;
		} else if(objects.size() == 1) { 
			ret = (VisualMember)objects.get(0);
		} else {
			Object[] nodes = objects.toArray();
			for(int i = 0; i < nodes.length; i++) {
				VisualMember member = (VisualMember)nodes[i];
				if(member.getParent() != null) {
					nodes[i] = member.cloneNode();
				}
			}
			AbstractVisualGroup group = VisualGroup.factory.group(nodes);
			if(group instanceof VisualGroup) {
				((VisualGroup)group).setClipArt(true);
			}
			ret = group;
		}
		if(ret != null && !ret.getBounds().equals(getBounds())) {
			ret.setClipping(getBounds(), true);
		}
		if(ret != null) {
			ret.setValue(AudioUtilities.KEY_AUDIO, getValue(AudioUtilities.KEY_AUDIO));
		}
		return ret;
	}
	
	public VisualCanvas(VisualCanvas vc) {
		assign(vc, true);
	}
	
	public void scale(Rectangle2D originalRect, Rectangle2D newRect) {
		setWidth((int)(getWidth() * newRect.getWidth() / originalRect.getWidth() + 0.5));
		setHeight((int)(getHeight() * newRect.getHeight() / originalRect.getHeight() + 0.5));
	}
	
	public void insert(DocumentNode node, int index, boolean center) {
		if(node instanceof VisualComponent) {
			((VisualComponent)node).uncache();
		}

		super.insert(node, index);
		if(center) {
			VisualMember m = (VisualMember)node;
			center(m);
		}
	}
	
	@Override
	protected void initializeChildren(ObservableList<DocumentNode> children) {
		super.initializeChildren(children);
		
		children.addSynchronizedChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				clearThumbnails();
			}
		});
	}
	
	public void center(VisualMember m) {
		java.awt.geom.Rectangle2D r = m.getBounds();
		float desiredX = (float)(((float)getWidth() / 2.0f) - (r.getWidth() / 2.0));
		float desiredY = (float)(((float)getHeight() / 2.0f) - (r.getHeight() / 2.0));
		m.translate(desiredX - r.getX(), desiredY - r.getY());
	}

	@Override
	public void insert(DocumentNode node, int index) {
		insert(node, index, false);
	}

	public void add(VisualMember vm) {
		insert(vm, getChildCount(), false);
	}
	
	public void add(VisualMember vm, boolean center) {
		insert(vm, getChildCount(), center);
	}
	
	public Rectangle getRectangle() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}
	
	@Override 
	public java.awt.geom.Rectangle2D getBounds() {
		return getRectangle();
	}

	@Override 
	public Shape getOutline(boolean includeStroke) {
		return getBounds();
	}

	@Override
	public DocumentNode cloneNode() {
		return new VisualCanvas(this);
	}
	
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	public void setFill(Paint paint) {
		setValue(FILL_KEY, paint);
		setFillCacheDirty();
	}
	
	private void setFillCacheDirty() {
		synchronized(getCacheLock()) {
			fillCacheDirty = true;
			if(fillCache != null) {
				ImageUtilities.checkinImage(fillCache);
				fillCache = null;
			}
			setTransientValue(FILL_CACHE_KEY, null);
		}
	}
	
	public Paint getFill() {
		Paint p = (Paint)getValue(FILL_KEY);
		if(p == null) {
			return Color.gray;
		} else {
			return p;
		}
	}
	
	public double getResolution() {
		Number d = (Number)getValue(RESOLUTION_KEY);
		if(d == null) {
			return 72;
		} else {
			return d.doubleValue();
		}
	}
	
	public void setResolution(double d) {
		setValue(RESOLUTION_KEY, new Double(d));
	}
	
	@Override
	public boolean canAcceptChild(DocumentNode node) {
		if(isLocked()) {
			return false;
		}
		if(node instanceof VisualMember) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean getAllowsChildren() {
		if(isLocked()) {
			return false;
		} 
		return true;
	}
	
	public boolean hasThumbnail() {
		return hasThumbnail(-1); 
	}
	
	protected VisualCanvasThumbnail getThumbnail() {
		VisualCanvasThumbnail t = (VisualCanvasThumbnail)getTransientValue(VISUAL_CANVAS_THUMBNAIL_MANAGER);
		if(t == null) {
			t = new VisualCanvasThumbnail(this);
			setThumbnail(t);
		}
		return t;
	}
	
	protected void setThumbnail(VisualCanvasThumbnail t) {
		setTransientValue(VISUAL_CANVAS_THUMBNAIL_MANAGER, t);
	}
	
	public Object getThumbnailState() {
		return getThumbnail().cloneThumbnails(null);
	}
	
	public void setThumbnailState(Object obj) {
		VisualCanvasThumbnail t = (VisualCanvasThumbnail)obj;
		setThumbnail(t.cloneThumbnails(this));
	}
	
	public boolean hasThumbnail(float tick) {
		return getThumbnail().hasThumbnail(tick);
	}
	
	public int getWidth() {
		Number i = (Number)getValue(WIDTH_KEY);
		if(i != null) {
			return (int)i.doubleValue();
		}
		return 300;
	}
	
	@Override
	public boolean supportsPreview() {
	    if(ALWAYS_INCLUDE_PREVIEW) {
	        return true;
	    }
	    if(getParent() instanceof VisualCanvasGroup) {
	        VisualCanvasGroup vcg = (VisualCanvasGroup)getParent(); 
	        while(vcg.getParent() instanceof VisualCanvasGroup) {
	            vcg = (VisualCanvasGroup)vcg.getParent();
	        }
	        if(vcg.getCanvas(0) == this) {
	            return true;
	        } else {
	            return false;
	        }
	    } else {
	        return true;
	    }
	}
	
	@Override
	public boolean supportsLargePreview() {
		return getTransientValue("export.large.preview") != null;
	}
	
	public int getHeight() {
		Number i = (Number)getValue(HEIGHT_KEY);
		if(i != null) {
			return (int)i.doubleValue();
		}
		return 200;
	}
	
	public String getInstructions(Locale l, boolean alsoCheckEnglish) {
		if(l == null) {
			l = Locale.getDefault();
		}
		String s = (String)getValue(INSTRUCTIONS_KEY + "." + l.getLanguage());
		if(s == null && alsoCheckEnglish) {
			s =  (String)getValue(INSTRUCTIONS_KEY + ".en");
			if(s != null) {
				return s;
			} else { 
				return null;
			}
		}
		return s;
	}
	
	public boolean setInstructions(Locale l, String text) {
		if(l == null) {
			l = Locale.getDefault();
		}
		if(text != null && text.length() == 0) {
			text = null;
		}
		return setValue(INSTRUCTIONS_KEY + "." + l.getLanguage(), text);
	}
	
	public void setWidth(double width) {
		if(setValue(WIDTH_KEY, new Double(width))) {
			clearThumbnails();
			resetVCGParentCachedValues();
		}
	}
	
	@Override
	public boolean setValue(String key, Object value) {
		if(key.equals(GUIDES_KEY)) {
			getDocument().setValue(key, value);
		}
		return super.setValue(key, value);
	}
	
	public MeasuredDimension2D getDimension2D() {
		Number w = (Number)getValue(WIDTH_KEY);
		Number h = (Number)getValue(HEIGHT_KEY);
		
		return new MeasuredDimension2D(w.floatValue(), h.floatValue());
	}
	
	public void setDimensions2D(MeasuredDimension2D d) {
		d = (MeasuredDimension2D)d.clone();
		d.setUnits(UnitConversion.Unit.PIXELS, getResolution());
		setWidth(d.getWidth());
		setHeight(d.getHeight());
	}
	
	private void resetVCGParentCachedValues() {
		DocumentNode n = getParent();
		while(n instanceof VisualCanvasGroup) {
			((VisualCanvasGroup)n).resetCachedValues();
			n = n.getParent();
		}
	}
	
	public void setHeight(double height) {
		if(setValue(HEIGHT_KEY, new Double(height))) {
			clearThumbnails();
			resetVCGParentCachedValues();
		}
	}
	
	public boolean isFillActive() {
		Boolean b = (Boolean)getValue(FILL_ACTIVE_KEY);
		if(b == null) {
			return true;
		}
		return b.booleanValue();
	}
	
	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
	}
	
	private static Stroke gridStroke = new BasicStroke(1);

	protected void paintBackgroundFill(Graphics2D g2d) {
		if (isBackgroundFillActive()) {
			Color bkgnd = getBackgroundFill();
			if (bkgnd != null) {
				g2d.setPaint(bkgnd);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
	
	transient BufferedImage fillCache = null;
	transient boolean fillCacheDirty = true;
	protected void paintFill(Graphics2D g2d) {
		
		Paint fill = getFill();
		if(fill != null && isFillActive()) {
			if(fill instanceof Color || g2d.getRenderingHint(KEY_PLAYBACK_MODE) != VALUE_PLAYBACK_MODE_TRUE) {
				if(fill instanceof CachingTexturePaint) {
					CachingTexturePaint p = (CachingTexturePaint)fill;
					java.awt.geom.Rectangle2D r = p.getAnchorRect();
					if(Math.abs(r.getX()) < 0.001 && Math.abs(r.getY()) < 0.001 && 
							((r.getX() + r.getWidth()) - getWidth() > -0.001) && ((r.getY() + r.getHeight()) - getHeight() > -0.001)) {
						try {
							BufferedImage img = p.getImage();
							drawImage(g2d, img, getBounds(), null);
							return;
						} catch(Exception e) {
							//do nothing - we'll just catch it below
						}
					}
				}
				if(fill instanceof GradientPaintExt) {
					GradientPaintExt p = (GradientPaintExt)fill;
					Point2D start = p.getStart();
					Point2D end = p.getEnd();
					int canvasHeight = getHeight();
					int canvasWidth = getWidth();
					boolean edges = (Math.abs(start.getY()) < 0.001 || 
							Math.abs(start.getY() - canvasHeight) < 0.001 ||
							Math.abs(start.getX()) < 0.001 ||
							Math.abs(start.getX() - canvasWidth) < 0.001) 
							&& 
							(Math.abs(end.getY()) < 0.001 || 
									Math.abs(end.getY() - canvasHeight) < 0.001 ||
									Math.abs(end.getX()) < 0.001 ||
									Math.abs(end.getX() - canvasWidth) < 0.001);
					
					if(edges) {	
						Color[] colors = p.getColors();
						float[] intervals = p.getIntervals();
						float[] fractions = new float[intervals.length + 1];
						
						float sum = 0;
						for(float k : intervals) {
							sum += k;
						}
				
						float pos = 0;
						fractions[0] = pos;
						for(int i = 0; i < intervals.length; i++) {
							pos += intervals[i] / sum; 
							fractions[i + 1] = pos;
						}
						
						GradientTexturePaint gtp = new GradientTexturePaint(colors, fractions, start, end, 0);
						g2d.setPaint(gtp);
					} else {
						g2d.setPaint(fill);
					}
				}
				else { 
					g2d.setPaint(fill);
				}
				g2d.fillRect(0, 0, getWidth(), getHeight());
				return;
			} else {
				createFillCache();
				if(fillCache != null) {
					try {
						drawImage(g2d, fillCache, getBounds(), null);
						return;
					} catch(Exception e) {
						//we'll catch it below too
					}
				}
				g2d.setPaint(fill);
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
	
	private static String FILL_CACHE_KEY = "fill.cache";
	
	public static final String CANVAS_ANIMATION_KEY = "VisualCanvas.CanvasAnimation";
    public static final String CANVAS_ANIMATION_OPTION_KEY = "VisualCanvas.CanvasAnimationOption";
    public static final String CANVAS_ANIMATION_DATA_KEY = "VisualCanvas.CanvasAnimationData";
	public static final String CANVAS_ANIMATION_ACTIVE_KEY = "VisualCanvas.CanvasAnimationActive";
    public static final String PAINTING_CANVAS_ANIMATION = "PaintingCanvasAnimation";
	
	private void createFillCache() {
		if(!isFillActive() || !fillCacheDirty && fillCache != null){
			return;
		}
		Paint fill = getFill();
		if(!(fill instanceof Color) && fill != null){
			synchronized(getCacheLock()) {
				Rectangle b = getRectangle();
				if(b.width <= 0 || b.height <= 0) {
					b.width = 1;
					b.height = 1;
				}
				if(!fillCacheDirty) {
					if(fillCache != null) {
						ImageUtilities.checkinImage(fillCache);
					}
					try {
						fillCache = uncacheImage(ImageUtilities.checkoutImage(b.width, b.height), FILL_CACHE_KEY);
						if(fillCache != null) {
							return;
						}
					} catch(Exception e) {
						//could not cache that image
					}
				}
				if(fillCache == null) {
					fillCache = ImageUtilities.checkoutImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
				} else { 
					if(b.width != fillCache.getWidth() || b.height != fillCache.getHeight()) {
						ImageUtilities.checkinImage(fillCache);
						fillCache = ImageUtilities.checkoutImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB);
					}
				}
				Graphics2D g2 = new OptimizedGraphics2D(fillCache.createGraphics());
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, b.width, b.height);
				g2.setComposite(AlphaComposite.SrcOver);
				boolean painted = false;
				if(fill instanceof CachingTexturePaint) {
					CachingTexturePaint p = (CachingTexturePaint)fill;
					java.awt.geom.Rectangle2D r = p.getAnchorRect();
					if(Math.abs(r.getX()) < 0.001 && Math.abs(r.getY()) < 0.001 && 
							((r.getX() + r.getWidth()) - b.width > -0.001) && ((r.getY() + r.getHeight()) - b.height > -0.001)) {
						try {
							BufferedImage img = p.getImage();
							drawImage(g2, img, b, null);
							painted = true;
						} catch(Exception e) {
							//do nothing - we'll just catch it below
						}
					}
				}
				if(!painted) {
					g2.setPaint(fill);
					g2.fillRect(0, 0, b.width, b.height);
				}
				g2.dispose();
				fillCacheDirty = false;
			}
		}
	}
	
	private void paintGrid(Graphics2D g2d, boolean paintChildren) {
		if(isGridVisible()) {
			if(!paintChildren || isGridPermanent()) {
				g2d.setStroke(gridStroke);
				g2d.setColor(getGridColor());
				MeasuredDimension2D d = (MeasuredDimension2D)getDimension2D().clone();
				MeasuredDimension2D s = (MeasuredDimension2D)getGridSize().clone();
				if(s.getUnits() == UnitConversion.Unit.PERCENTAGE) {
					s.height = s.width / 100.0 * d.height;
					s.width = s.width / 100.0 * d.width;
				} else {
					s.setUnits(UnitConversion.Unit.PIXELS, getResolution());
				}
				if(s.width < 0) {
					s.width *= -1;
				}
				if(s.height < 0) {
					s.height *= -1;
				}
				if(s.width < 1) {
					s.width = 1;
				}
				if(s.height < 1) {
					s.height = 1;
				}
				Line2D l = new Line2D.Float();
				double t = 0;
				while(t <= d.width) {
					l.setLine(t, 0, t, d.height);
					g2d.draw(l);
					t += s.width;
				}
				t = 0;
				while(t <= d.height) {
					l.setLine(0, t, d.width, t);
					g2d.draw(l);
					t += s.height;
				}
				
			}
		}
	}
	
	/**
	 * Very simply can a canvas animation be painted?
	 */
    public boolean isCanvasAnimationActive() {
        Boolean b = (Boolean)getValue(CANVAS_ANIMATION_ACTIVE_KEY);
        return (b != null && b.booleanValue() && hasCanvasAnimation());
    }
    
    public void setCanvasAnimationActive(boolean active) {
		setValue(CANVAS_ANIMATION_ACTIVE_KEY, active);
    }

    
    public ManagedCanvasAnimation getCanvasAnimation() {
        String animation = (String)getValue(CANVAS_ANIMATION_KEY);
        String option = (String)getValue(CANVAS_ANIMATION_OPTION_KEY);
        Serializable data = (Serializable)getValue(CANVAS_ANIMATION_DATA_KEY);
        if(animation != null) {
            return new ManagedCanvasAnimation(getWidth(), getHeight(), animation, option, data);
        }
        return null;
    }
    
    public boolean hasCanvasAnimation() {
        return getCanvasAnimation() != null;
    }
    
    public void setCanvasAnimation(ManagedCanvasAnimation animation) {
        if(animation == null) {
            setValue(CANVAS_ANIMATION_KEY, null);
            setValue(CANVAS_ANIMATION_OPTION_KEY, null);
            setValue(CANVAS_ANIMATION_DATA_KEY, null);
        } else {
            setValue(CANVAS_ANIMATION_KEY, animation.getName());
            setValue(CANVAS_ANIMATION_OPTION_KEY, animation.getOption());
            setValue(CANVAS_ANIMATION_DATA_KEY, animation.getData());
        }
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.t4l.visual.VisualComponent#paint(float, java.awt.Graphics, boolean, boolean)
	 */
	@Override
	public final void paint(float tick, Graphics g, boolean topleft, boolean paintChildren) {
		paint(tick, g, topleft, paintChildren, true);
	}

	/*
	 * Determines if this visual canvas's parent VisualCanvasPanel (if one exists) is a playback mode viewer
	 */
	public boolean vcpPlaybackMode() {
	    VisualCanvasPanel vcp = getVisualCanvasPanel();
	    return vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
	}
	
	public void paint(float tick, Graphics g, boolean topleft, boolean paintChildren, boolean includeCanvasAnimation) { 
		g = g.create(0, 0, getWidth(), getHeight());
		if(includeCanvasAnimation && tick >= 0 && isCanvasAnimationActive() && getTransientValue(PAINTING_CANVAS_ANIMATION) == null) {
		    setTransientValue(PAINTING_CANVAS_ANIMATION, Boolean.TRUE);
		    try { 
		        ((Graphics2D)g).setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_TRUE);
		        getCanvasAnimation().paint(this, tick, g, topleft, paintChildren);
		    } finally {
		        setTransientValue(PAINTING_CANVAS_ANIMATION, null);
		    }
		} else {
		    paintCanvas(tick, g, paintChildren);
		}
	}

	public void paintCanvas(float tick, Graphics g, boolean paintChildren) {
	    Graphics2D g2d = (Graphics2D)g;
        RenderingHints hints = g2d.getRenderingHints();
        hints.putAll(qualityHints);
        g2d.setRenderingHints(hints);
        if(hints.get(KEY_RENDER_OBJECTS) != null && 
                hints.get(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS) &&
                !isSelected()) {
            return;
        }
		paintBackgroundFill(g2d);
		paintFill(g2d);
		paintGrid(g2d, paintChildren);
		if(paintChildren) {
			for(int i = 0; i < getChildCount(); i++) {
				VisualMember m = (VisualMember)getChildAt(i);
				m.paint(tick, g, false);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.t4l.visual.VisualComponent#paint(float, java.awt.Graphics, boolean)
	 */
	@Override
	public final void paint(float tick, Graphics g, boolean topleft) {
		paint(tick, g, topleft, true);
	}
	
	public VisualCanvasGroup getCanvasGroup() {
		return (VisualCanvasGroup)getParent();
	}
	
	public VisualCanvasGroup getVisualRoot() {
		DocumentNode root = getDocument().getRoot();
		if(root instanceof VisualCanvasGroup) {
			return (VisualCanvasGroup)root;
		}
		for(int i = 0; i < root.getChildCount(); i++) {
			if(root.getChildAt(i) instanceof VisualCanvasGroup) {
				return (VisualCanvasGroup)root.getChildAt(i);
			}
		}
		return getCanvasGroup();
	}
	
	@Override
	public void doCache() {
		if(Debugger.isDebugging()) {
			System.out.println("caching canvas: " + this + " playback=" + vcpPlaybackMode());
		}
		synchronized(getCacheLock()) {
			if(!vcpPlaybackMode() && ! (getTransientValue(FILL_CACHE_KEY) != null)) {
				createFillCache();
			}
			if(fillCache != null) {
			    if(isDirty() && !vcpPlaybackMode()) {
			        long id = Long.parseLong(getUniqueID() + "002");
				
			        try {
			            File cacheFile = com.t4l.io.FileManager.createTempFile(id, null, 
			                    "vc", "bkg", true);
			            cache(cacheFile, fillCache, null, FILL_CACHE_KEY);
			        } catch(IOException e) {
			            //just move on; its ok
			        }
			    }
				ImageUtilities.checkinImage(fillCache);
				fillCache = null;
			}
		}
		if(getFill() instanceof CachingTexturePaint && !vcpPlaybackMode()) {
			((CachingTexturePaint)getFill()).cache();
		}
		super.doCache();
	}

	@Override
	public void doUncache() {
		loadFully(null);
		if(getFill() instanceof CachingTexturePaint) {
			((CachingTexturePaint)getFill()).uncache();
		}
		fillCacheDirty = false;
		super.doUncache();
	}
	
	public Cacheable.CacheState getChildrenCacheState() {
		if(deserializationThreads.size() > 0) {
			return Cacheable.CacheState.FLUX;
		} else {
			return deserializationInfo != null ? Cacheable.CacheState.CACHED : Cacheable.CacheState.NOT_APPLICABLE;
		}
	}
	
	@Override
	public Cacheable.CacheState getCacheState() {
		Cacheable.CacheState unloadedInfoState = getChildrenCacheState();
		
		Cacheable.CacheState fillCacheState, fillCacheState2;
		if(getFill() instanceof CachingTexturePaint) {
			fillCacheState = ((CachingTexturePaint)getFill()).isCached() ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED;
		} else {
			fillCacheState = Cacheable.CacheState.NOT_APPLICABLE;
		}
		fillCacheState2 = fillCache == null ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED;
		
		return super.getCacheState().combine(fillCacheState2).combine(fillCacheState).combine(unloadedInfoState);
	}	
	
	private class CanvasXMLDocumentWrapper extends XMLSaxDocumentWrapper {  
		
		VisualCanvas canvas;   
		
		public CanvasXMLDocumentWrapper(VisualCanvas wrappedCanvas) {
			super(wrappedCanvas);
			canvas = wrappedCanvas;
		}
		
		@Override
		public void outputXML(XMLStreamWriter writer, ResourceManager rm) {
			try {
				writer.writeStartDocument();
				addSystemProperty(writer, "java.vm.version");
				addSystemProperty(writer, "java.vm.vendor");
				addSystemProperty(writer, "os.name");
				addSystemProperty(writer, "os.version");
				addSystemProperty(writer, "user.name");
				addSystemProperty(writer, "user.country");
				addSystemProperty(writer, "user.language");
				writer.writeStartElement("document");
				writer.writeAttribute("type", canvas.getXMLObjectType());
				writer.writeAttribute("creator", Application.getApplicationName());
				writer.writeAttribute("creator_version", "" + Application.getApplicationMinorVersion());
				writer.writeAttribute("internal_version", "0.2");
				writer.writeAttribute("date", this.getDateTime());
				writer.writeAttribute("id", "" + canvas.getID());
			
				canvas.outputXML(writer, rm);
				
				writer.writeEndElement();
				writer.writeEndDocument();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public void outputXML(PrintStream out, String offset, ResourceManager rm) {
			out.println(offset + "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			out.println(offset+"<!DOCTYPE document PUBLIC \"-//Example Vendor, Inc//DTD DOC 1.0//EN\" \"http://www.vendor.example/aboutus/docDTD.dtd\">");
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			addSystemProperty("java.vm.version", properties);
			addSystemProperty("java.vm.vendor", properties);
			addSystemProperty("os.name", properties);
			addSystemProperty("os.version", properties);
			addSystemProperty("user.name", properties);
			addSystemProperty("user.country", properties);
			addSystemProperty("user.language", properties);
			outputXML(properties, out, offset);
			out.println(offset+"<document>");
			canvas.outputXML(out, offset + "\t", rm, true); 
			out.println(offset+"</document>");
		}
		
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.t4l.visual.VisualComponent#isRecursiveCacheChange()
	 */
	@Override
	public boolean isRecursiveCacheChange() {
		Thread t = Thread.currentThread();
		if(deserializationThreads.contains(t)) {
			return true;
		} else {
			return super.isRecursiveCacheChange(); 
		}
	}
	
	private transient Semaphore deserializationSemaphore = new Semaphore(1);
	private transient Set<Thread> deserializationThreads = new HashSet<Thread>();
	
	public synchronized boolean loadFully(TaskDescription taskDescription) {
		
		deserializationSemaphore.acquireUninterruptibly();
		try {
			if(deserializationInfo == null) {
				return false;
			}
			Thread t = Thread.currentThread();
			boolean added = deserializationThreads.add(t); 
			try {
				deserializationInfo.run(this, taskDescription);
			} finally {
				if(added) {
					deserializationThreads.remove(t);
				}
			}
			return true;
		} finally {
			deserializationInfo = null;
			deserializationSemaphore.release();
		}
	}
	
	private DeserializationInfo deserializationInfo;
	
	public static final String USE_MASTER_PAGES_KEY = "masterPagesActive";

	public boolean isMasterPageActive() {
		Boolean b = (Boolean)getValue(USE_MASTER_PAGES_KEY);
		if(b == null) {
			return true;
		} else {
			return b.booleanValue();
		}
	}
	public void setMasterPageActive(boolean b) {
		setValue(USE_MASTER_PAGES_KEY, new Boolean(b));
	}
	/**
	 * Paints this canvas at the default tick to the buffered image "bi".
	 * @param bi
	 */
	public final synchronized void paint(BufferedImage bi) {
		paint(DEFAULT_TICK, bi);
	}
	
	public final synchronized void paint(float percent, BufferedImage bi) {
		paint(percent, bi, true, false, false);
	}
	
	public final synchronized void paint(float percent, BufferedImage bi, boolean includeChildren, boolean isThumbnail) {
		paint(percent, bi, includeChildren, isThumbnail, false);
	}
		
	public final synchronized void paint(float percent, BufferedImage bi, boolean includeChildren, boolean isThumbnail, boolean isPlayback) {
		paint(percent, bi, includeChildren, isThumbnail, isPlayback, false);
	}
		
	/**
	 * Paints this canvas at frame "percent" to the buffered image "bi", scaled to fit the image.
	 * When exporting, the grid is hidden while painting.
	 * @param percent
	 * @param bi
	 */
	public final synchronized void paint(float percent, BufferedImage bi, boolean includeChildren, 
	        boolean isThumbnail, boolean isPlayback, boolean isExport) {
		boolean gridVisible = isGridVisible();
		if(isExport) {
			setGridVisible(false);
		}
		Graphics2D g = bi.createGraphics();
		if(isThumbnail) {
			g.setRenderingHint(KEY_THUMBNAIL_RENDER, VALUE_THUMBNAIL_RENDER_TRUE);
		}
		if(isPlayback){
			g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_TRUE);
		}
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		float scaleX = ((float)bi.getWidth()) / getWidth();
		float scaleY = ((float)bi.getHeight()) / getHeight();		
		g.scale(scaleX, scaleY);
		paint(percent, g, true, includeChildren);
		g.dispose();
		if(isExport) {
			setGridVisible(gridVisible);
		}
	}
	
    public long getSlideHashCode() { 
        return getUniqueID() + getLastModifiedTime();
    }
    
    public float getPercentForTime(double time) {
        double percentFraction = time / getDuration();
       
        float percent = (float)(percentFraction * 100);
        if(percent < 0) {
            percent = 0;
        } else if (percent >= 100) {
            percent = 99;
        }
        
        return percent;
    }
    
	public ObjectAnimationMgr getObjectAnimationMgr() {
		ObjectAnimationMgr mgr = (ObjectAnimationMgr)getTransientValue(OBJECT_ANIMATION_MANAGER);
		if(mgr == null) {
            mgr = new ObjectAnimationMgr();
		}
        setTransientValue(OBJECT_ANIMATION_MANAGER, mgr);
        return mgr;
    }
    

	/**
	 * Store a transition in this canvas. This transition will be used to transition to this canvas in 
	 * a VisualCanvasGroup.
	 */
	public void setPageTransition(Transition t) {
	    setValue(PAGE_TRANSITION, t == null ? null : t.getKey());
	}
	
	public void setPageTransitionOption(TransitionOption to) {
	    setValue(PAGE_TRANSITION_OPTION, to == null ? null : to.getKey());
	}

	/**
	 * Retrieve a transition which will be used to transition to this canvas in a VisualCanvasGroup.
	 * Returns null if no transition is set.
	 */
	public Transition getPageTransition() {
	    String transitionName = (String) getValue(PAGE_TRANSITION);
	    if(transitionName == null) {
	        return null;
	    }
		return TransitionManager.Legacy.getTransitionByName(transitionName);
	}

	public boolean isPageTransitionActive() {
		Boolean active = (Boolean) getValue(PAGE_TRANSITION_ACTIVE);
		if(active == null) {
			return false;
		} 
		return active.booleanValue();
	}

	public void setPageTransitionActive(boolean b) {
		setValue(PAGE_TRANSITION_ACTIVE, b);
	}
	
	/**
	 * Retrieve the transitionOption to be used on this canvas' page transition. The transtionOption will
	 * apply to getPageTransition().
	 */
	public TransitionOption getPageTransitionOption() {
	    Object option = getValue(PAGE_TRANSITION_OPTION);
	    if(option instanceof TransitionOption) {
	    	return (TransitionOption) option;
	    }
	    String transitionName = (String)getValue(PAGE_TRANSITION);
	    String transitionOptionName = (String)getValue(PAGE_TRANSITION_OPTION);
	    if(transitionName == null) {
	        return null;
	    }
	    return TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOptionName);
	}
	
	public void setPageTransitionDuration(int duration) {
	    setValue(PAGE_TRANSITION_DURATION, new Integer(duration));
	}
	
	public int getPageTransitionDuration() {
	    Number duration = (Number)getValue(PAGE_TRANSITION_DURATION);
	    if(duration == null) {
	        return PageTransition.getDefaultDuration();
	    }
	    return duration.intValue();
	}
	    
    
   /**
    * Attaches the given ObjectAnimationMgr to this canvas, replacing any current one.
    * Use detachObjectAnimationMgr() to remove it again.
    */
    public void attachObjectAnimationMgr(ObjectAnimationMgr in_animMgr) {
        if(null == in_animMgr) {
            throw new IllegalArgumentException("Can't attach an ObjectAnimationMgr with a null argument reference");
        } 
		
		setTransientValue(OBJECT_ANIMATION_MANAGER, in_animMgr);
    }
    
    public void detachObjectAnimationMgr() {
		setTransientValue(OBJECT_ANIMATION_MANAGER, null);
    }	
}
