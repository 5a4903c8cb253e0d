/*
 * Builds a podcast report panel as a group of two children: a scroll pane at index 0 that wraps
 * the channel holding the episode list, and a one-row, four-column table at index 1 holding the
 * subscribe buttons (podcast icon, podcast text, RSS icon, RSS text). layout() places the scroll
 * pane above a 28-unit button strip and splits the strip into columns, or gives the scroll pane
 * the full height when subscription links are hidden. Font and fill calls go to the channel,
 * background fill to the scroll pane. XML output leaves the button table out, and every
 * constructor that reads a document builds a fresh one.
 */
package com.t4l.visual.netcast;

import com.t4l.Tech4Learning;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.geom.AreaX;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.renderer.OriginalVisualNetcastRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * VisualNetcast is a component that displays an interface for
 * a podcast report.  It contains a rss/podcast items list,
 * as well as subscribe buttons.  It also contains information
 * about the podcast, such as the podcast description, author,
 * copyright, link, etc.
 */
public class VisualNetcast
    extends AbstractVisualGroup
    implements BackgroundFillable, Fillable, HasText
{
	public static final long serialVersionUID = -4683474669121029878L;

    /**
     * Stored through setValue as a Boolean; when absent, isSubscriptionLinksVisible treats the
     * links as shown.
     */
    private static String SHOW_SUBSCRIPTION_KEY = "show.subscription";
    /**
     * Set to TRUE on the podcast and RSS icon members, marking them as the two subscribe buttons.
     */
    private static String SUBSCRIBE_POD_KEY = "Subscribe_Podcast";  
    private static String SUBSCRIBE_RSS_KEY = "Subscribe_RSS";  
    
    public static String LINK = "netcast_link";
    public static String DESCRIPTION = "netcast_description";
    public static String COPYRIGHT = "netcast_copyright";
    public static String AUTHOR = "netcast_author";
    public static String EMAIL = "netcast_email";
    public static String IMAGE = "netcast_image";
    public static String PUBDATE = "netcast_pubdate";
    
    /**
     * Content child of the scroll pane; re-read from the children in the constructors and in
     * assign, so it always follows the current scroll pane.
     */
    VisualNetcastChannel channel;
    /**
     * Measured width of the button label plus padding; layout() turns it into column 3's share of
     * the strip width.
     */
    float preferredTextWidth = 1.0f;
    VisualScrollPane scroll;
    VisualTable subscribeTable;
    /**
     * Created on first use as Arial plain 13 and shared by both button text boxes.
     */
    Font buttonFont;

	/**
	 * The channel is created without a netcast and linked back with setNetcast once the scroll
	 * pane exists; layout(null) then applies the default 200 by 250 frame.
	 */
	public VisualNetcast(){
		super(new Object[]{VisualScrollPane.create(new VisualNetcastChannel((VisualNetcast)null), false, true, null), new VisualTable(1,4)}, null, null, null);
        scroll = (VisualScrollPane)getChildAt(0);
        channel = (VisualNetcastChannel)scroll.getChildAt(0);
        channel.setNetcast(this);
        channel.resizeToScrollingPane(scroll.getBounds(false, false));
        subscribeTable = (VisualTable)getChildAt(1);
        this.installButtons();
        layout(null);
	}
	
    /**
     * Builds the default two-child structure first, then assign replaces it with the source's
     * contents and re-reads the fields from the new children.
     */
    public VisualNetcast(final VisualNetcast x){
        this();
		assign(x);
    }

    /**
     * Loads keys from the reader, applies the group properties, then adopts the given members and
     * appends a newly built subscribe table.
     */
    public VisualNetcast(
        final Object[] obj,
        final StaxDocumentReader docReader,
        final DocumentAttributes groupProperties,
        final DocumentNodeParseContext parseContext)
    {
        if (docReader != null) {
        	loadKeys(docReader, parseContext);
        }
        if(groupProperties!=null){
        	// Each property goes through setValue on its own, so one that throws is skipped and
        	// the remaining keys are still applied.
        	Iterator<String> it = groupProperties.getValues().keySet().iterator();
        	String key;
        	Object value;
        	while(it.hasNext()){
        		try{
            		key = it.next();
            		value = groupProperties.getValues().get(key);
            		setValue(key, value);
        		}catch(Exception e){
        			
        		}
        	}
        }

    	// Bounds are captured before any child is added and passed to layout() at the end.
    	Rectangle2D r = getBounds();
        DocumentNode parent = null;
    	Vector kiddos = new Vector();
    	
        if (obj != null)
        {
        	for (int i = 0; i < obj.length; i++) {
                // Null entries are skipped silently; any other non-member is rejected with its
                // index and class in the message.
                if(!(obj[i] instanceof VisualMember)){
        			if(obj[i]!=null){
        				throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index " + i + " was a " + obj[i].getClass().getName() + ".");
        			}
        		}
                if(obj[i] instanceof VisualMember){
        			try{
        				// Each member is detached from its old parent before regrouping, and all
        				// members that have a parent must share the same one.
        				DocumentNode p = ((VisualMember)obj[i]).getParent();
        				if (p != null){
        					if (parent == null){
        						parent = p;
        					}else if (parent != p){
        						throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
        					}
        					p.remove((VisualMember)obj[i]);
        				}
                                        // A scroll pane among the objects becomes the scroll field
                                        // and its first child the channel; if there are several,
                                        // the last one wins.
                                        if(obj[i] instanceof VisualScrollPane)
                                        {
                                            scroll = (VisualScrollPane)obj[i];
                                            channel = (VisualNetcastChannel)scroll.getChildAt(0);
                                        }
                                        kiddos.add(obj[i]);
        			}
        			catch (Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        }
        // The table is never taken from the objects, because outputXML writes the group without
        // it; it is always rebuilt here and appended last.
        subscribeTable = new VisualTable(1,4);
        this.installButtons();
        kiddos.add(subscribeTable);
    	addAll(-1, kiddos);
        layout(r);
        // clearCachedInfo syncs the table's visibility with the stored flag before the outline is
        // recomputed from the visible children.
        clearCachedInfo();
        this.recalculateOutline();
    }

    /**
     * Same steps as the reader-based constructor, but keys come from an XML tag with its directory
     * entries, and no group properties are applied.
     */
    public VisualNetcast(
        final Object[] obj,
        final XMLTag tag,
        final Map<String, URL> dirEntries)
    {
        if (tag != null) {
        	loadKeys(tag, dirEntries);
        }

    	Rectangle2D r = getBounds();
        DocumentNode parent = null;
    	Vector kiddos = new Vector();
    	
        if (obj != null)
        {
        	for (int i = 0; i < obj.length; i++) {
                if(!(obj[i] instanceof VisualMember)){
        			if(obj[i]!=null){
        				throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index " + i + " was a " + obj[i].getClass().getName() + ".");
        			}
        		}
                if(obj[i] instanceof VisualMember){
        			try{
        				DocumentNode p = ((VisualMember)obj[i]).getParent();
        				if (p != null){
        					if (parent == null){
        						parent = p;
        					}else if (parent != p){
        						throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
        					}
        					p.remove((VisualMember)obj[i]);
        				}
                        if(obj[i] instanceof VisualScrollPane)
                        {
                            scroll = (VisualScrollPane)obj[i];
                            channel = (VisualNetcastChannel)scroll.getChildAt(0);
                        }
                        kiddos.add(obj[i]);
        			}
        			catch (Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        }
        subscribeTable = new VisualTable(1,4);
        this.installButtons();
        kiddos.add(subscribeTable);
    	addAll(-1, kiddos);
        layout(r);
        clearCachedInfo();
        this.recalculateOutline();
    }
    
	/**
	 * Starts at the default locale, so updateLocale rebuilds the buttons only when a different
	 * locale arrives.
	 */
	transient Locale myLocale = Locale.getDefault();
	/**
	 * Warning icon loaded on first paint and cached.
	 */
	transient BufferedImage alertImage;
	
    /**
     * Reapplies localized tooltips, javascript alert links and label text to the four cells of row
     * 0 (columns 0 and 2 are icons, 1 and 3 text boxes). preferredTextWidth is re-measured here
     * with a 2-unit pad, but layout() isn't called, so the new width takes effect at the next
     * layout.
     */
    public void updateLocale(Locale l){
    	super.updateLocale(l);
        if(myLocale == null || !myLocale.equals(l)){
        	if(buttonFont == null){
        		buttonFont = new Font("Arial", Font.PLAIN, 13);
        	}
            VisualMember sPod = subscribeTable.getChildAt(0, 0);
            sPod.setName(Strings.Get("subscribeNetcastTip"));
            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            sPod.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')"));
            sPod.setValue("tableHAlign", new Float(1.0f));

            VisualMember sRSS = subscribeTable.getChildAt(2,0);
            sRSS.setName(Strings.Get("subscribeRSSTip"));
            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')"));
            sRSS.setValue("tableHAlign", new Float(1.0f));
        	String text = Strings.Get("subscribeNetcastButton");

        	VisualTextBox vtb1 = ((VisualTextBox)(subscribeTable.getChildAt(1,0)).getChildAt(0));
        	vtb1.setText(text);
        	vtb1.setFont(buttonFont);
            vtb1.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')",
                    null, 0.0f, false, Color.black, false));
        	VisualTextBox vtb2 = ((VisualTextBox)(subscribeTable.getChildAt(3,0)).getChildAt(0));
        	vtb2.setText(text);
        	vtb2.setFont(buttonFont);
            vtb2.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0.0f, false, Color.black, false));

            // Identity transform with antialiasing and fractional metrics, so the measured width
            // doesn't depend on the current zoom.
            FontRenderContext frc = new FontRenderContext(
    				new AffineTransform(),
    				true,
    				true);

        	// Only the first text box is measured; both buttons carry the same text.
        	preferredTextWidth = (vtb1.getTextBox().getWidth(frc)) + 2f;
        	
        	myLocale = l;
        }
    }

	/**
	 * Loads the two icon snippets, configures the text boxes already in columns 1 and 3, then puts
	 * copies of the icons into columns 0 and 2. The table must already hold a text box as the
	 * first child of cells (1,0) and (3,0). Exceptions are printed, and layout still runs
	 * afterwards.
	 */
	private void installButtons(){

		Rectangle2D r = getBounds();

		try{
			if(buttonFont == null){
				buttonFont = new Font("Arial", Font.PLAIN, 13);
			}

			// createVisualMember returns an array; only its first member is used as the icon.
			VisualMember sPod = VisualMember.createVisualMember(VisualNetcast.class.getResource("resources/pod_icon.snippet"), null)[0];
			sPod.setName(Strings.Get("subscribeNetcastTip"));
			VisualMember sRSS = VisualMember.createVisualMember(VisualNetcast.class.getResource("resources/rss_icon.snippet"), null)[0];
			sRSS.setName(Strings.Get("subscribeRSSTip"));

			Rectangle2D r1 = sPod.getBounds();
			
			FontRenderContext frc = new FontRenderContext(
					new AffineTransform(),
					true,
					true);

			String text = Strings.Get("subscribeNetcastButton");
					
			VisualTextBox vtb1 = ((VisualTextBox)(subscribeTable.getChildAt(1,0)).getChildAt(0));
			vtb1.setText(text);
			vtb1.setInsets(new Insets(0,0,0,0));
			vtb1.setFont(buttonFont);
			vtb1.setVerticalAlignment(SwingConstants.CENTER);
			vtb1.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')",
                    null, 0.0f, false, Color.black, false));

        	VisualTextBox vtb2 = ((VisualTextBox)(subscribeTable.getChildAt(3,0)).getChildAt(0));
			vtb2.setText(text);
        	vtb2.setInsets(new Insets(0,0,0,0));
			vtb2.setFont(buttonFont);
			vtb2.setVerticalAlignment(SwingConstants.CENTER);
            vtb2.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')",
                    null, 0.0f, false, Color.black, false));
			// Padding is 5 here, while updateLocale uses 2.
			preferredTextWidth = (vtb1.getTextBox().getWidth(frc)) + 5f;
			
			float h = (float)r1.getHeight();

            sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
            sPod.setLink(new Hyperlink("javascript:alert('" + Strings.Get("podSubscribePlaybackError") + "')"));
            sPod.setValue("tableHAlign", new Float(1.0f));

            sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
            sRSS.setLink(new Hyperlink("javascript:alert('" + Strings.Get("rssSubscribePlaybackError") + "')"));
            sRSS.setValue("tableHAlign", new Float(1.0f));

            // Clones go into the table, so the loaded originals are not placed in it.
            subscribeTable.add((VisualMember)sPod.cloneNode(), 0, 0);
            subscribeTable.add((VisualMember)sRSS.cloneNode(), 2, 0);
        }
        catch (Exception e){
			e.printStackTrace();
		}
		// Re-lays out at the bounds captured on entry, so the group keeps its frame while the
		// table contents change.
		layout(r);
		setDirty(true);
		this.clearCachedShapes(true);
	}
	
	
    /**
     * Copies through the copy constructor, which rebuilds the default structure and then assigns
     * this group's contents.
     */
    public DocumentNode cloneNode() {
        return new VisualNetcast(this);
    }

    /**
     * After the superclass copy, scroll, channel and table are re-read from indexes 0, 0-of-scroll
     * and 1, and the channel is pointed at this group instead of the source.
     */
    public void assign(Object obj) {
        super.assign(obj);
        scroll = (VisualScrollPane)getChildAt(0);
        channel = (VisualNetcastChannel)scroll.getChildAt(0);
        channel.setNetcast(this);
        subscribeTable = (VisualTable)getChildAt(1);
    }

    /**
     * Alignment is fixed at 0; setAlignment always throws.
     */
    public int getAlignment() {
        return 0;
    }

    public void setAlignment(int i) {
        throw new UnsupportedOperationException();
    }
    
    public VisualNetcastChannel getChannel(){
    	return channel;
    }

	/**
	 * Re-lays out at the current bounds, so hiding the links lets the scroll pane grow into the
	 * 28-unit strip.
	 */
	public void setSubscriptionLinksVisible(boolean b){
		Rectangle2D r = getBounds();
		setValue(SHOW_SUBSCRIPTION_KEY, new Boolean(b));
		layout(r);
	}
	
	/**
	 * An unset value counts as visible.
	 */
	public boolean isSubscriptionLinksVisible(){
		Object o = getValue(SHOW_SUBSCRIPTION_KEY);
		if(o == null){
			return true;
		}
		return ((Boolean)o).booleanValue();
	}
	
	/**
	 * Returns false at the first episode whose file the podcast filter rejects; non-episode
	 * children are ignored, and an empty channel gives true.
	 */
	public boolean isPodcastAvailable(){
		boolean accepts;
		VisualNetcastEpisode m;
		for(int i = 0; i < channel.getChildCount(); i++){
			if(channel.getChildAt(i) instanceof VisualNetcastEpisode){
				m = (VisualNetcastEpisode)channel.getChildAt(i);
				accepts = Tech4Learning.getPodcastFileFilter().accept(m.getFile());
				if(!accepts){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Episodes are added to the channel, not to this group.
	 */
	public void add(VisualNetcastEpisode episode){
		channel.add(episode);
	}

	public boolean scalesProportionally(){
		return false;
	}

	public boolean isUngroupable(){
		return false;
	}

	/**
	 * Only syncs the button table's visibility with the stored flag; it does nothing while the
	 * table is not yet assigned.
	 */
	public synchronized void clearCachedInfo(){
		boolean b = isSubscriptionLinksVisible();
		if(subscribeTable!=null){
			subscribeTable.setVisible(b);	
		}
	}

	/**
	 * The table is removed for the write and then re-added, so saved documents hold only the
	 * scroll pane.
	 */
	public void outputXML(final XMLStreamWriter writer, final ResourceManager rm) throws XMLStreamException{
		remove(subscribeTable);
		super.outputXML(writer, rm);
		add(subscribeTable);
    }	
	
    public String getDefaultRendererName()
    {
        return com.t4l.visual.renderer.OriginalVisualNetcastRenderer.class.getName();
    }	

	/**
	 * Same removal and re-adding as the stream-writer version.
	 */
	public void outputXML(final PrintStream out, final String offset, final ResourceManager rm){
		remove(subscribeTable);
		super.outputXML(out, offset, rm);
		add(subscribeTable);
	}

	public String getXMLObjectType(){
		return "netcast";
	}
	
	/**
	 * Example with r null and links shown: the frame is 0,0,200,250 and the scroll pane gets
	 * 0,0,200,222. The table gets 0,222,200,28, columns 0 and 2 each take 28/200 = 0.14, and with
	 * preferredTextWidth 60 column 3 takes 67/200 = 0.335, leaving column 1 at 0.385.
	 */
	private void layout(Rectangle2D r){

		if(r==null){
			r = new Rectangle2D.Float(0,0,200, 250);
		}
		
		boolean b = isSubscriptionLinksVisible();
		int buttonWidth = b ? 28 : 0;
		int buttonHeight = b ? 28 : 0;
		
		// Width and height are never below 200, whatever the requested frame.
		float w = (float)Math.max(r.getWidth(), 200);
		float h = (float)Math.max(r.getHeight(), 200);
		float x = (float)r.getX();
		float y = (float)r.getY();

		VisualCanvas vc = getCanvas();
		// On a constraining canvas, x and y are pulled back so the right and bottom edges fit; the
		// size itself is kept.
		if(vc!=null && vc.isConstrainingChildren()){
			if(y + h > vc.getHeight()){
				y = vc.getHeight() - h;
			}
			if(x + w > vc.getWidth()){
				x = vc.getWidth() - w;
			}
		}
		
		// When the links are hidden, buttonHeight is 0 and the scroll pane gets the full height.
		Rectangle2D r2 = new Rectangle2D.Float(x,y,w,h-buttonHeight);

		setBounds(scroll, r2);
		subscribeTable.setVisible(b);
		
		if(b){
			r2.setRect(x,y+h-buttonHeight,w,buttonHeight);
			subscribeTable.setUntransformedBounds(r2);
			subscribeTable.setStrokeActive(false);
    	
			float[] colpercents = new float[4];
			colpercents[0] = (float)buttonWidth/(w*1.0f);
			colpercents[2] = (float)buttonWidth/(w*1.0f);
			colpercents[3] = (this.preferredTextWidth + 7f)/(w*1.0f);
			colpercents[1] = 1.0f - colpercents[0] - colpercents[2] - colpercents[3];

			subscribeTable.setColPercents(colpercents);
		}
		clearCachedShapes(true);
	}

    /**
     * Moves a member by applying a transform that maps its current bounds onto r, so the change is
     * expressed as a transform rather than new untransformed bounds.
     */
    private static void setBounds(VisualMember m, Rectangle2D r) {
        Rectangle2D orig = m.getBounds();
        RectangularTransform transform = new RectangularTransform(orig, r);
        m.transform(transform);
    }

    /**
     * Routed through layout(), so both children follow and the 200-unit minimum applies.
     */
    public void setUntransformedBounds(Rectangle2D r) {
        layout(r);
    }

    /**
     * Shifts the untransformed frame and re-lays out, so both children move together.
     */
    public void translateMember(double dx, double dy) {
        Rectangle2D r = getUntransformedBounds();
        r.setFrame(r.getX()+dx, r.getY()+dy, r.getWidth(), r.getHeight());
        setUntransformedBounds(r);
    }

	/**
	 * Fill and font settings are kept on the channel; this group forwards each call.
	 */
	public Paint getFill() {
		return channel.getFill();
	}

	public void setFill(Paint paint) {
		channel.setFill(paint);
	}

    public Font getFont() 
    {
        return channel.getFont();
    }
	
    public String getFontName() 
    {
        return channel.getFontName();
    }

    public float getFontSize() 
    {
        return channel.getFontSize();
    }
    
    public boolean isFontUnderline(boolean includeHyperlink)
    {
        return channel.isFontUnderline(includeHyperlink);
    }
    
    public void setFont(Font font) 
    {
        channel.setFont(font);
    }

    public void setFontBold(boolean b) 
    {
        channel.setFontBold(b);        
    }

	/**
	 * Only false is accepted; true throws, and the matching getters always report false.
	 */
	public void setFontStrikeThrough(boolean b){
		if(b){
			throw new UnsupportedOperationException();
		}
	}

	public void setFontSubscript(boolean b){
		if(b){
			throw new UnsupportedOperationException();
		}
	}

	public void setFontSuperscript(boolean b){
		if(b){
			throw new UnsupportedOperationException();
		}
	}

	public boolean isFontStrikeThrough(){
		return false;
	}

	public boolean isFontSubscript(){
		return false;
	}

	public boolean isFontSuperscript(){
		return false;
	}

    public void setFontItalic(boolean b) 
    {
        channel.setFontItalic(b);
    }

    public void setFontName(String name) 
    {
        channel.setFontName(name);
    }

    public void setFontSize(float size) 
    {
        channel.setFontSize(size);
    }

    public void setFontUnderline(boolean b) 
    {
        channel.setFontUnderline(b);
    }
    
    //BackgroundFillable
    public Color getBackgroundFill() 
    {
        // Background fill is kept on the scroll pane rather than on the channel.
        return scroll.getBackgroundFill();
    }

    public boolean isBackgroundFillActive() 
    {
        return scroll.isBackgroundFillActive();
    }

    /**
     * Stores the union of the bounds of every visible child's outline, each mapped through that
     * child's transform, as a path under the outline key; with no children it stores an empty
     * rectangle.
     */
    public synchronized void recalculateOutline(){
    	if(getChildCount() == 0){
    		setValue("untransformed member outline", new GeneralPath(new Rectangle()));
    		return;
    	}
		VisualMember obj = null;
		AreaX scratch = null;
		Shape newShape = null;
    	Rectangle2D rectBounds = null;
    	AffineTransform t;
		scratch = new AreaX();
		for(int i = 0; i < getChildCount(); i++){
			obj = (VisualMember)getChildAt(i);
			newShape = obj.getUntransformedOutline(false);
			// Hidden children, such as the button table when links are off, don't enlarge the
			// outline.
			if(obj.isVisible()){
				t = obj.getTransform();
				scratch = new AreaX(newShape);
				scratch.transform(t);
				if(rectBounds == null){
					rectBounds = scratch.getBounds2D();
				}else{
					Rectangle2D.union(rectBounds, scratch.getBounds2D(), rectBounds);
				}
			}
		}
		setValue("untransformed member outline", new GeneralPath(rectBounds));
    }	
	
    public void setBackgroundFill(Color paint) 
    {
        scroll.setBackgroundFill(paint); 
    }

    public void setBackgroundFillActive(boolean active) 
    {
        scroll.setBackgroundFillActive(active);
    }

    /**
     * Attribute sets are not supported: the getter returns null and the setter ignores its
     * argument.
     */
    public AttributeSet getAttributes() 
    {
        return null;
    }

    public void setAttributes(AttributeSet set) 
    {
        ;
    }

    /**
     * When the id changes, the channel is re-linked to this group; early in construction the
     * channel is still null and the step is skipped.
     */
    public boolean setValue(String key, Object o){
    	boolean returnVal = super.setValue(key, o);
    	if("id".equals(key) && channel!=null){
    		channel.setNetcast(this);
    	}
    	return returnVal;
    }

    public void paintAlertImage(Graphics2D g)
    {
    	// The warning is drawn only when the rendering hints ask for controls.
    	boolean paintingControls = VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS));
    	if(!paintingControls){
    		return;
    	}
        String link = getChannel().getNetcastLink();
		// Draws the warning only for a WEB publish type whose netcast link is null or empty.
		if(getChannel().getPublishType().equals("WEB") && (link == null || link.length()==0)){
        	if(alertImage == null){
        		alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
        	}
        	if(alertImage!=null){
	            Rectangle2D r = getBounds();
	            AffineTransform originalTransform = g.getTransform();
	            AffineTransform nt = new AffineTransform(originalTransform);
	            nt.translate(r.getX(), r.getY());
	            // Dividing out the current scale keeps the icon at its own pixel size: at a 2.0
	            // scale the factor 0.5 cancels the zoom, and the 5,5 offset from the group's
	            // top-left corner stays in device pixels.
	            nt.scale(1.0/originalTransform.getScaleX(), 1.0/originalTransform.getScaleY());
	           	g.setTransform(nt);
	            g.drawImage(alertImage, 5,5,null);
    	        // The original transform is restored so later painting isn't affected by the
    	        // shifted, rescaled one.
    	        g.setTransform(originalTransform);
        	}
        }
    }
    public VisualTable getSubscribeTable(){
    	return subscribeTable;
    }
    public VisualScrollPane getScroll(){
    	return scroll;
    }
}
