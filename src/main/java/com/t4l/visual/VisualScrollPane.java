/*
 * Wraps a single child member in a scrollable pane that keeps its scroll position, insets, scroll
 * bar visibility, background and stroke as keyed attributes. updateScrollBars builds a viewport
 * from the pane bounds minus the visible scroll bar strips and the insets, resizes the child to
 * fit it, and offsets the child by the scroll position. Two Swing scroll bars, parked in a shared
 * off-screen window so they get real sizes, follow that position in both directions. setPosition
 * moves the bars while raising adjustingControls, and the adjustment listener turns bar moves back
 * into a position but ignores events while that counter is raised. Mouse events over the drawn bar
 * strips are mapped into bar coordinates and forwarded, which lets the drawn bars be dragged. Off
 * the event dispatch thread, setPosition and updateScrollBars leave the bar widgets alone and only
 * store the position or lay out the viewport and child.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.DebuggerException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.renderer.VisualComponentRenderer;
import com.t4l.visual.renderer.VisualMemberRenderer;
import com.t4l.visual.renderer.VisualScrollPaneRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.xml.stream.events.XMLEvent;

/**
 * Background and stroke come from attribute keys, and each getter returns a default when its key
 * is unset.
 */
public class VisualScrollPane extends VisualMember implements Serializable, BackgroundFillable, HasStroke {
	
	public static final long serialVersionUID = -5420418738625936369L;
	
	
	
	/**
	 * While true, setPosition returns without doing anything for every pane, on any thread, so no
	 * scroll position can change.
	 */
	public static boolean SCROLL_LOCK = false;
	
	/**
	 * Stroke paint returned by getStrokePaint when no stroke paint attribute is set.
	 */
	private static final Color defaultStrokePaint = SystemColor.controlShadow;

	
	
	/** Translates the point into the coordinate system of the child, taking the
	 * scroll position into account, and asks the child for its cursor.
	 */
	
	public Cursor getCursor(Point2D p) {
		
		// The point is cloned so the caller's object is not moved. It is shifted from pane space
		// into child space: add the scroll position, remove the pane origin, add the child origin.
		// Example: pane at (10, 20), position (0, 50), child at (0, 0) turns (15, 25) into (5,
		// 55).
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		Rectangle2D b = getBounds();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D c = m.getBounds();
		
		p.setLocation(p.getX() + v.getX() - b.getX() + c.getX(), p.getY() + v.getY() - b.getY() + c.getY());
		
		return m.getCursor(p);
		
		
		
	}
	public Hyperlink getLinkX(Point2D p) {
		
		// Same mapping as getCursor, but it asks the child for the hyperlink under the point.
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		Rectangle2D b = getBounds();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D c = m.getBounds();
		
		p.setLocation(p.getX() + v.getX() - b.getX() + c.getX(), p.getY() + v.getY() - b.getY() + c.getY());
		
		return m.getLink(p); 
		
	}
	public void setLinkX(Hyperlink obj) {
		
		
		// The link belongs to the child, not to the pane, so getLinkX reads back what is set here.
		VisualMember m = (VisualMember)getChildAt(0);
		
		
		m.setLink(obj);
	}
	public void setLocked(boolean locked) {
		// Lock the child, too.
	    VisualMember m = (VisualMember)getChildAt(0);
	    // Without a child only the pane's own flag is set. isLocked checks the same child first,
	    // so the two methods agree.
	    if (m != null) m.setLocked(locked);
		super.setLocked(locked);
	}
	public boolean isLocked() {
		// When a child exists, its lock state wins over the pane's own flag. assign checks this
		// and does nothing while the child is locked.
		VisualMember m = (VisualMember)getChildAt(0);
		if (m != null) return m.isLocked();
		return super.isLocked();
	}
	
	
    
    public static final RenderingHints.Key KEY_LOCKED_CONTROLS = CustomRenderingHintsKey.getKey("lock controls");
    public static final Boolean VALUE_LOCKED_CONTROLS_ON = Boolean.TRUE;
    public static final Boolean VALUE_LOCKED_CONTROLS_OFF = Boolean.FALSE;

    /** The getValue property manager key for the color of the intersection of the horizontal
     * and vertical scroll bars. */
	  public static final String CORNER_COLOR_KEY = "corner_color";

	  /** The getValue property manager key for the shadow color of the corner between the horizontal and
	   * vertical scrollbars. */
	  public static final String CORNER_SHADOW_COLOR_KEY = "corner_shadow_color";

	  /** The getValue property manager key for whether the horizontal scroll bar is visible. */
	  public static final String HORIZONTAL_SCROLLBAR_VISIBLE_KEY = "horizontal_scrollbar_visible";
	  
	  /** The getValue property manager key for whether the vertical scroll bar is visible. */
	  public static final String VERTICAL_SCROLLBAR_VISIBLE_KEY = "vertical_scrollbar_visible";

	  /** The getValue property manager key for whether the scrollbar scales. */
	  public static final String SCROLLBAR_SCALING_KEY = "scrollbar_scaling";

	  /** The getValue property manager key for the scroll position. */
	  public static final String SCROLL_POSITION_KEY = "scroll_position";
	  
   /**
    * Attribute keys for the untransformed bounds, insets, background and stroke values. A missing
    * key falls back to the default in the matching getter.
    */
   public static final String BOUNDS_KEY = "bounds";

   public static final String INSETS_KEY = "insets";

  public static final String BACKGROUND_KEY = "background";
  
  public static final String BACKGROUND_ACTIVE_KEY = "background_active";

  public static final String STROKE_KEY = "stroke";

  public static final String STROKE_ACTIVE_KEY = "stroke-active";

  public static final String STROKE_PAINT_KEY = "stroke-paint";

  /**
   * Passing null removes the stored colour, so getBackgroundFill returns white again.
   */
  public void setBackgroundFill(Color c) {
    setValue(BACKGROUND_KEY, c);
  }
  public Color getBackgroundFill() {
    Color c = (Color)getValue(BACKGROUND_KEY);
    if (c == null) {
        return Color.white;
    }
    return c;
  }
  /**
   * Drops each attribute whose value equals the getter's default, so reading it back gives the
   * same result and nothing extra is stored. Example: a vertical bar flag of true is removed and
   * still reads as visible. Zero insets, which setInsets stores for null, differ from the 3-pixel
   * default and are kept.
   */
  public void trimProperties() {
	super.trimProperties();
    if (getBackgroundFill().equals(Color.white)) {
        setValue(BACKGROUND_KEY, null);
    }
    if (!isBackgroundFillActive()) {
        setValue(BACKGROUND_ACTIVE_KEY, null);
    }
    if (isVerticalScrollBarVisible()) {
        setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, null);
    }
    if (isHorizontalScrollBarVisible()) {
        setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, null);
    }
    if (getInsets().equals(defaultInsets)) {
        setValue(INSETS_KEY, null);
    }
  }
  
  
  public boolean isBackgroundFillActive() {
    Boolean b = (Boolean)getValue(BACKGROUND_ACTIVE_KEY);
    if (b == null) return false;
    return b.booleanValue();
  }
  public void setBackgroundFillActive(boolean b) {
    setValue(BACKGROUND_ACTIVE_KEY, new Boolean(b));
  }
  
  
   public void setInsets(Insets i) {
       // A null argument stores zero insets, not the 3-pixel default that getInsets gives when
       // nothing is stored.
       if (i == null) i = new Insets(0, 0, 0, 0);
       setValue(INSETS_KEY, i);
    }
    
    /**
     * Returned as-is by getInsets when no insets are stored, so callers must not change it.
     */
    private static final Insets defaultInsets = new Insets(3, 3, 3, 3);
    /**
     * Shared by every pane and created lazily by getWindow. It stays null in a headless
     * environment.
     */
    private static JWindow _window;

    
    /**
     * Transient, so initialize creates new bars in every constructor and in readObject before
     * anything uses them.
     */
    transient UnprotectedScrollBar hScroll;
    transient UnprotectedScrollBar vScroll;

    /**
     * One listener serves both bars and tells them apart by the event source.
     */
    transient AdjustmentListener adjustmentListener;

  

    /**
     * Pane bounds less the visible bar strips on the right and bottom. The listener and
     * setPosition read it, so it must be set by updateScrollBars before either runs.
     */
    private Rectangle2D viewport;
    /**
     * The viewport shrunk by the insets. The child is placed at its origin and resized to its
     * size.
     */
    private Rectangle2D viewportInsets;
    
    /** Returns a copy of the insets, or the shared default insets if none are set. */
    public Insets getInsets() {
        Insets i = (Insets)getValue(INSETS_KEY);
        if (i == null) return defaultInsets;
        return (Insets)i.clone();
    }
    
    public String getDefaultRendererName() {
        return VisualScrollPaneRenderer.class.getName();
    }
    
    
    /** Paints this pane through its renderer, passing the tick as the tick option. */
    public void paintMember(float tick, Graphics2D g) {
        
        // The renderer is whatever getRenderer returns. If none is configured,
        // getDefaultRendererName points to the scroll pane renderer.
        VisualMemberRenderer renderer = getRenderer();
      
      
        // A new options map is built on every paint. A Hashtable rejects null values, which is
        // fine here because the tick is boxed.
        Map<VisualComponentRenderer.RenderOption, Object> options = new Hashtable<VisualComponentRenderer.RenderOption, Object>();
        options.put(VisualMemberRenderer.TICK_OPTION, new Float(tick));
      
        renderer.paint(g, this, options);
    }
    
     
    public static JWindow getWindow() {
        
        // Creation is handed to MiscAWT to run on the event thread. A headless environment gets
        // null, which initScrollbars handles by not adding the bars to any window.
        if (_window == null && !GraphicsEnvironment.isHeadless()) {
            MiscAWT.runInEventDispatchThread(true, new Runnable() {
                public void run() {
                    _window = new JWindow();
                }
            });
        }
        return _window;
    }
    
    

    /**
     * Turns a bar's value into a scroll position: fraction = (value - minimum) / (maximum -
     * minimum - extent), scaled by how far the child (plus insets) is larger than the viewport.
     */
    private static final class ScrollbarAdjustmentListener implements AdjustmentListener {
        // Holds the pane weakly so the scroll bars don't keep it alive.
        WeakReference vspReference = null;
        public ScrollbarAdjustmentListener(VisualScrollPane vsp) {
            vspReference = new WeakReference(vsp);
        }
        public void adjustmentValueChanged(AdjustmentEvent e) {
            // A pane that has been collected leaves the listener with nothing to update.
            if (vspReference.get() == null) return;
            
            VisualScrollPane vsp = (VisualScrollPane)vspReference.get();
      
            // A raised counter means setPosition is moving the bars itself, so the event is an
            // echo of a position that is already stored.
            if (vsp.adjustingControls > 0) return;
      
            Object src = e.getSource();
      
            VisualMember m = (VisualMember)vsp.getChildAt(0);
      
            if (m != null) {
                Rectangle2D childBounds = m.getBounds();
                Point2D p = vsp.getPosition();
                
                Insets i = vsp.getInsets();
                // Insets are added to the child size so the scroll range reaches the inset margin
                // on both ends.
                childBounds.setFrame(childBounds.getX(), childBounds.getY(),
                    childBounds.getWidth() + i.left + i.right,
                    childBounds.getHeight() + i.top + i.bottom);
                    
                if (src == vsp.hScroll) {
                    // Example: range 0 to 100, extent 50, value 25 gives f = 0.5. A child 306 wide
                    // with insets and a viewport 150 wide gives x = 0.5 × 156 = 78.
                    float f = (((float)vsp.hScroll.getValue()) - vsp.hScroll.getMinimum()) /
                        (vsp.hScroll.getMaximum() - vsp.hScroll.getMinimum() - vsp.hScroll.getVisibleAmount());
                    p.setLocation(f * (childBounds.getWidth() - vsp.viewport.getWidth()), p.getY());
                }
                if (src == vsp.vScroll) {
                    float f = ((float)(vsp.vScroll.getValue() - vsp.vScroll.getMinimum())) /
                        (vsp.vScroll.getMaximum() - vsp.vScroll.getMinimum() - vsp.vScroll.getVisibleAmount());
                    p.setLocation(p.getX(), f * (childBounds.getHeight() - vsp.viewport.getHeight()));
                }
                // false stops setPosition from moving the bars again, which would feed back into
                // this listener.
                vsp.setPosition(p, false);
            }
        }
    }


    
    /**
     * Starts with value 0, extent 5 and range 0 to 100. All position math in this class works in
     * fractions of that range, not in pixels.
     */
    static class UnprotectedScrollBar extends JScrollBar {
        public UnprotectedScrollBar(int orientation) {
            super(orientation, 0, 5, 0, 100);
        }
        // Widens access so the pane can forward mouse events to the scroll bar.
        protected void processEvent(AWTEvent e) {
            super.processEvent(e);
        }
    }
    
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	// The bars are transient, so they must exist and be registered before the data is read.
    	// Then updateScrollBars rebuilds the viewport, because writeObject does not write it.
    	initialize();
        initScrollbars();
        super.readObjectData(in);
        updateScrollBars(null, true, false);
    }
      
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the member data is written, not this class's fields. The viewport, the bars and the
        // listener are rebuilt on read.
        super.writeObjectData(out);
    }


    /** Copy constructor */
    public VisualScrollPane(VisualScrollPane t) {
        // Same order as the other constructor: bars first, because assign and setPosition read
        // them and the viewport.
        initialize();
        initScrollbars();
        assign(t);
        // Pushes the copied position into the new bars, which still sit at their starting value.
        setPosition(getPosition());
        if (AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS) setHidingChildrenInTreeNodeView(true);
    }



  /**
   * Needs the current element to carry a numeric id attribute. parseLong throws
   * NumberFormatException when it is missing.
   */
  public static VisualScrollPane read(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
    VisualMember m = null;
    XMLEvent event = docReader.currentEvent();
    String id = XMLUtils.getAttribute(event, "id", null);
    DocumentAttributes attrs = new DocumentAttributes();
    attrs.loadKeys(docReader, context);

    List<VisualMember> children = DocumentNode.readChildren(docReader, context, td, false, VisualMember.class);
    // Every child element is fully read before the count is checked, so an invalid file fails only
    // after that work is done.
    if (children.size() != 1) throw new RuntimeException("A scroll pane must have 1 child.  This one appeared to have " + children.size() + " children.");
    m = children.get(0);
    // The pane starts with the horizontal bar hidden and the vertical bar shown. The attributes
    // read from the document are then put in place on the next line.
    VisualScrollPane vsp = create(m, false, true, td);
    vsp.attributes = attrs;

    // Running the stored position and bounds back through their setters lines the bars and the
    // viewport up with the loaded attributes.
    vsp.setPosition(vsp.getPosition());
    vsp.setBounds(vsp.getBounds(false, false));
    // Uses the document's id instead of the one the constructor obtained.
    vsp.requestID(Long.parseLong(id));

    // Folds any transform into the bounds.
    Rectangle2D bounds = vsp.getBounds();
    vsp.setValue("transform", null);
    vsp.setBounds(bounds);

    // Checked after the whole pane is built, so cancelling here throws away a finished pane.
    if (td != null) td.checkCancellation();
    return vsp;
  }

  /**
   * Child tags are matched without regard to case. Only the last one is kept, and the count check
   * after the loop rejects anything other than exactly one.
   */
  public static VisualScrollPane read(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
      VisualMember m = null;
      int ctr = 0;
      for (int i = 0; i < tag.getTagCount(); i++) {
        XMLTag t = tag.getTag(i);
        if (t.getName().toLowerCase().equals("child")) {
            ctr++;
            m = DocumentNodeFactory.createVisualMember(t, resources, td);
        }
      }
      if (ctr != 1) throw new RuntimeException("A scroll pane must have 1 child.  This one appeared to have " + ctr + " children.");
      VisualScrollPane vsp = create(m, false, true, td);
      // Attribute keys are loaded after create, over the visibility values it set.
      vsp.loadKeys(tag, resources);

      vsp.setPosition(vsp.getPosition());
      vsp.setBounds(vsp.getBounds(false, false));

      // Folds any transform into the bounds.
      Rectangle2D bounds = vsp.getBounds();
      vsp.setValue("transform", null);
      vsp.setBounds(bounds);

      if (td != null) td.checkCancellation();
      return vsp;
    }

    public boolean scalesProportionally() {
        // Proportional scaling follows the child, so resizing the pane keeps the child's rule.
        VisualMember child = (VisualMember)getChildAt(0);
        if (child != null) {
            return child.scalesProportionally();
        }
        return super.scalesProportionally();
    }

    
    private void initScrollbars() {

        // Each bar gets its preferred size here, and that size is what
        // getVisibleVerticalScrollBarWidth and getVisibleHorizontalScrollBarHeight report.
        hScroll.setVisible(true);
        vScroll.setVisible(true);

        hScroll.setSize(hScroll.getPreferredSize());
        vScroll.setSize(vScroll.getPreferredSize());
        
        // In a real display the bars live in the shared off-screen window, so pack lays them out.
        // Headless, they keep only the size set above.
        if (!GraphicsEnvironment.isHeadless()) {
			getWindow().getContentPane().add(hScroll);
			getWindow().getContentPane().add(vScroll);
	        getWindow().pack();
        }

        
        // The listener is created once per pane, and after deserialization the transient field is
        // null again, so a new one is made then.
        if (adjustmentListener == null) adjustmentListener = new ScrollbarAdjustmentListener(this);

        hScroll.addAdjustmentListener(adjustmentListener);
        vScroll.addAdjustmentListener(adjustmentListener);

    }

    public static VisualScrollPane create(VisualMember child, boolean showHorizontal,
    boolean showVertical, Cancellable cancellable) {
        // Text boxes get the VisualScrollPaneTextBox subclass; every other child gets a plain
        // pane.
        if (child instanceof VisualTextBox) {
            return new VisualScrollPaneTextBox((VisualTextBox)child, showHorizontal, showVertical, cancellable);
        } else {
            return new VisualScrollPane(child, showHorizontal, showVertical, cancellable);
        }
    }
    
    private void initialize() {
        hScroll = new UnprotectedScrollBar(JScrollBar.HORIZONTAL);
        vScroll = new UnprotectedScrollBar(JScrollBar.VERTICAL);
    }
    
    
    protected VisualScrollPane(VisualMember child, boolean showHorizontal,
        boolean showVertical, Cancellable cancellable) {
        
        // Order matters: bars must exist before add and setBounds, and the viewport must be set
        // before the visibility setters call setPosition.
        initialize();
        initScrollbars();
        
        add(child);
        
        // Default size is 200 × 200 at the origin until the caller sets bounds.
        setBounds(new Rectangle(0, 0, 200, 200));
        updateScrollBars(null, true, false); // sets this variable viewport
        // Each visibility setter resets the position to (0, 0) when hiding a bar and then runs
        // updateScrollBars again.
        setVerticalScrollBarVisible(showVertical);
        setHorizontalScrollBarVisible(showHorizontal);
        
        setPosition(getPosition());

        if (AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS) setHidingChildrenInTreeNodeView(true);
    }
    /**
     * @param r The untransformed bounds of the pane.
     * <p/>
     * The scroll bars are updated in the event dispatch thread.
     */
     public void setUntransformedBounds(Rectangle2D r) {
        // Storing the bounds alone would leave a stale viewport, so the bars and the child layout
        // are rebuilt at once. invokeAndWait blocks the caller until that is done.
        setValue(BOUNDS_KEY, r);
        if (SwingUtilities.isEventDispatchThread()) {
			updateScrollBars(null, true, true);
        } else {
            MiscAWT.invokeAndWait(new Runnable() {
                public void run() {
                    updateScrollBars(null, true, true);
                }
            });
        }
    }
    public Rectangle2D getViewport() {
        // Null until updateScrollBars has run for the first time. Otherwise a copy is returned, so
        // callers cannot change the stored viewport.
        if (viewport == null) return null;
        return (Rectangle2D)viewport.clone();
    }
    /**
     * Used as the transform when none is passed. It is only read, so one instance is shared.
     */
    private static AffineTransform identity_transform = new AffineTransform();
    
    /**
     * Recomputes the viewport, fits the child into it and updates the scroll bars.
     * @param at The transform used to scale the scroll bar sizes. May be null.
     * @param visible Whether the scroll bars take up room in the viewport.
     * @param changePosition Whether the position may be moved back to fit the child.
     */
    
    public void updateScrollBars(AffineTransform at, boolean visible, boolean changePosition) {
        
        boolean updateScrollbars = true;
        // Off the event thread, with a bar showing, the viewport and child are still laid out, but
        // the bar widgets are left unchanged.
        if (!SwingUtilities.isEventDispatchThread() && (isVerticalScrollBarVisible() || isHorizontalScrollBarVisible())) {
            updateScrollbars = false;
            if (Debugger.isDebugging()) ErrorManager.println(new DebuggerException("ScrollPane scrollbars cannot be updated outside the event thread."
                + " If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
        }

        
        // Untransformed pane bounds, so the viewport is in the same space as the child.
        Rectangle2D r = getBounds(false, /*considerClipping*/ true);
        AffineTransform t;
        
        if (at != null) {
            t = (AffineTransform)at.clone();
            // Removing the rotation makes getScaleX and getScaleY return the true scale. Example:
            // scale 2 rotated 90 degrees has getScaleX 0, and after un-rotating it is 2.
            t.preConcatenate(AffineTransform.getRotateInstance(-AffineTransformUtils.getRotationAngle(at)));
        } else {
            t = identity_transform;
        }
        float scrollW = getVisibleVerticalScrollBarWidth();
        // Without scroll bar scaling, the bar size is divided by the scale so the bar keeps its
        // on-screen width. Example: 16 pixels at scale 2 takes 8 units of the pane.
        if (!this.isScrollBarScaling() && t.getScaleX() > 0.0) scrollW = (float)(scrollW / t.getScaleX());
        float scrollH = getVisibleHorizontalScrollBarHeight();
        if (!this.isScrollBarScaling() && t.getScaleY() > 0.0) scrollH = (float)(scrollH / t.getScaleY());

        // false makes the viewport cover the whole pane, as if no bars were drawn.
        if (!visible) {
            scrollW = 0f;
            scrollH = 0f;
        }
        Insets i = getInsets();
        viewport = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() - scrollW, r.getHeight() - scrollH);
        viewportInsets = new Rectangle2D.Double(viewport.getX() + i.left, viewport.getY() + i.top,
            viewport.getWidth() - i.left - i.right, viewport.getHeight() - i.top - i.bottom);
        if (getChildCount() > 0) {
            VisualMember m = (VisualMember)getChildAt(0);
            Rectangle2D oldChildBounds = m.getBounds();
            Point2D p = getPosition();
            // The child's origin is the inset viewport's origin moved back by the scroll position.
            // Example: viewport insets at (3, 3) with position (0, 40) put the child at (3, -37).
            oldChildBounds.setFrame(viewportInsets.getX() - p.getX(), viewportInsets.getY() - p.getY(),
                oldChildBounds.getWidth(), oldChildBounds.getHeight());
            
            // The child gets the inset viewport size as its target. What it does with that size is
            // up to the child.
            m.resizeToScrollingPane(new Rectangle2D.Double(oldChildBounds.getX(), oldChildBounds.getY(),
                viewportInsets.getWidth(), viewportInsets.getHeight()));
                
            Rectangle2D newChildBounds = m.getBounds();
            // Resizing may move the child, so it is translated back to the origin worked out
            // above.
            m.translate(oldChildBounds.getX() - newChildBounds.getX(), oldChildBounds.getY() - newChildBounds.getY());
            
            if (updateScrollbars && isVerticalScrollBarVisible()) {
                // The vertical bar is enabled only when the child is taller than the viewport.
                boolean b = viewport.getHeight() < m.getHeight();
                vScroll.setEnabled(b);
                
                if (b) {
                    // The extent is the visible fraction of the child over the bar range. Example:
                    // range 0 to 100, child 300 high, viewport 150 gives an extent of 50.
                    int extent = (int)((vScroll.getMaximum() - vScroll.getMinimum()) * viewport.getHeight() / m.getHeight());
                    vScroll.setVisibleAmount(extent);
                } else {
                    // An extent equal to the maximum makes the thumb fill the whole track when
                    // there is nothing to scroll.
                    vScroll.setVisibleAmount(vScroll.getMaximum());
                }
            }

            p = getPosition();
            if (changePosition) {
                // Only the vertical position is pulled back, and it is checked against the full
                // pane height. Example: child 300 high, pane 200, position y 150 becomes 100.
                if (p.getY() + getHeight() > newChildBounds.getHeight()) {
                    p.setLocation(p.getX(), newChildBounds.getHeight() - getHeight());
                    setPosition(p, /* positionScrollbars */ false);
                }
            }
            
            if (updateScrollbars && isHorizontalScrollBarVisible()) {
                // Same rule as the vertical bar, using widths.
                boolean b = viewport.getWidth() < m.getWidth();
                hScroll.setEnabled(b);
                
                if (b) {
                    int extent = (int)((hScroll.getMaximum() - hScroll.getMinimum()) * viewport.getWidth() / m.getWidth());
                    hScroll.setVisibleAmount(extent);
                } else {
                    hScroll.setVisibleAmount(hScroll.getMaximum());
                }
            }

        }

        
        
        
        // validate lets the bars lay out again after the extent and enabled changes above.
        if (updateScrollbars && isHorizontalScrollBarVisible()) hScroll.validate();
        if (updateScrollbars && isVerticalScrollBarVisible()) vScroll.validate();
    }
    
    /**
     * @return A copy of the scroll position, or (0, 0) if it is unset or negative.
     */
     public Point2D getPosition() {
        // A negative coordinate resets both coordinates to 0, not just the negative one. Example:
        // (5, -1) gives (0, 0).
        Point2D p = (Point2D)getValue(SCROLL_POSITION_KEY);
        if (p == null) return new Point2D.Double(0f, 0f);
        if (p.getX() >= 0f && p.getY() >= 0f) return (Point2D)p.clone();
        return new Point2D.Double(0f, 0f);
    }
    /**
     * Raised by setPosition while it moves the bars, so the adjustment listener ignores the events
     * that causes.
     */
    private int adjustingControls = 0;
    /**
     * The bar that received the last press. mouseEvent keeps sending events to it until release,
     * even when the pointer leaves its strip.
     */
    private JScrollBar lastPressedScrollBar;
    /**
     * @param p The new scroll position.
     */
     public void setPosition(Point2D p) {
        // Also moves the bars, which differs from what the adjustment listener does.
        setPosition(p, true);
    }
    /**
     * @param p The new scroll position.
     * @param updateScrollbars Whether the scroll bars are moved to match the position.
     */
     protected void setPosition(Point2D p, boolean updateScrollbars) {
        
        // Off the event thread the bars are not touched. Only x is limited to the child width plus
        // insets minus the viewport width, and that limit can be negative here. Nothing is stored
        // when both bars are hidden.
        if (!SwingUtilities.isEventDispatchThread()) {
            if (isVerticalScrollBarVisible() || isHorizontalScrollBarVisible()) {
                if (SCROLL_LOCK) return;
                if (updateScrollbars) {
                    VisualMember m = (VisualMember)getChildAt(0);
                    Rectangle2D r = m.getBounds();
                    adjustingControls++;
                    Insets i = getInsets();
                    r.setFrame(r.getX(), r.getY(), r.getWidth() + i.left + i.right,
                        r.getHeight() + i.top + i.bottom);
                    
                    // Reads the viewport, so updateScrollBars must have run once before this.
                    float w = (float)(r.getWidth() - viewport.getWidth());
                    if (p.getX() > w) p.setLocation(w, p.getY());
                    adjustingControls--;
                }
                setValue(SCROLL_POSITION_KEY, p);
                if (Debugger.isDebugging()) ErrorManager.println(new DebuggerException("ScrollPane scrollbars cannot be setPositioned outside the event thread."
                    + " If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
            }
            return;
        }
        if (SCROLL_LOCK) return;
        // With both bars hidden, the position is never stored on the event thread.
        if (!isVerticalScrollBarVisible() && !isHorizontalScrollBarVisible()) return; 
        
        if (updateScrollbars) {
            VisualMember m = (VisualMember)getChildAt(0);
            Rectangle2D r = m.getBounds();
            adjustingControls++;
            Insets i = getInsets();
            r.setFrame(r.getX(), r.getY(), r.getWidth() + i.left + i.right,
                r.getHeight() + i.top + i.bottom);
			// Scrollable height is the child height plus insets, minus the viewport height. Zero
			// or less means there is nothing to scroll, so the bar is disabled.
			float h = (float)(r.getHeight() - viewport.getHeight());

            if (h <= 0f) {
                vScroll.setEnabled(false);
            } else {
                vScroll.setEnabled(true);
                float percent = (float)(p.getY() / h);
                // Only the fraction is capped; the stored y is kept as given.
                if (percent > 1f) percent = 1f;
                // Maps the fraction onto the bar range less the extent and rounds it. Example: y 75
                // of 150 with range 0 to 100 and extent 40 gives 30.
                int v = vScroll.getMinimum() + (int)((vScroll.getMaximum() - vScroll.getMinimum() - vScroll.getVisibleAmount()) * percent + 0.5);
                if (v > vScroll.getMaximum()) v = vScroll.getMaximum();
                vScroll.setValue(v);
            }

            float w = (float)(r.getWidth() - viewport.getWidth());
            // x is limited to the scrollable width but never below 0. Example: child 100 plus
            // insets 6, viewport 150, x 20 becomes 0.
            if (p.getX() > w) p.setLocation(Math.max(w, 0f), p.getY());
            
            if (w <= 0f) {
                hScroll.setEnabled(false);
            } else {
                hScroll.setEnabled(true);
                float percent = (float)(p.getX() / w);
                int v = hScroll.getMinimum() + (int)((hScroll.getMaximum() - hScroll.getMinimum() - hScroll.getVisibleAmount()) * percent + 0.5);
                if (v > hScroll.getMaximum()) v = hScroll.getMaximum();
                hScroll.setValue(v);
            }

            adjustingControls--;
        }
        // The position is stored whether or not the bars were moved.
        setValue(SCROLL_POSITION_KEY, p);
    }
    
    public double getPositionX() {
        return getPosition().getX();
    }
    public double getPositionY() {
        return getPosition().getY();
    }

    /** Returns zero if the scrollbar isn't visible.
     */
    public int getVisibleVerticalScrollBarWidth() {
        // Reports the component width, which initScrollbars set to the bar's preferred size.
        if (!isVerticalScrollBarVisible()) return 0;
        return vScroll.getWidth();
    }
    
    /**
     * An unset flag counts as visible. trimProperties relies on this when it removes true values.
     */
    public boolean isHorizontalScrollBarVisible() {
        Boolean b = (Boolean)getValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY);
        if (b != null) return b.booleanValue();
        return true;
    }
    public boolean isVerticalScrollBarVisible() {
        Boolean b = (Boolean)getValue(VERTICAL_SCROLLBAR_VISIBLE_KEY);
        if (b != null) return b.booleanValue();
        return true;
    }
    public void setHorizontalScrollBarVisible(boolean b) {
        // The reset runs before the flag is stored, while this bar still counts as visible.
        // Otherwise, with the other bar hidden, setPosition would return without storing anything.
        if (!b) setPosition(new Point2D.Double(0f, 0f));
        setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
        // Rebuilds the viewport so the room freed or taken by the bar is applied.
        updateScrollBars(null, true, false);
    }
    public void setVerticalScrollBarVisible(boolean b) {

        if (!b) setPosition(new Point2D.Double(0f, 0f));

        setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
        updateScrollBars(null, true, false);

    }

    public JScrollBar getVerticalScrollBar() {
        // Returns the live bar, so changes made by the caller affect the pane directly.
        return vScroll;
    }
    public JScrollBar getHorizontalScrollBar() {
        return hScroll;
    }
  
    

    public int getVisibleHorizontalScrollBarHeight() {
        if (!isHorizontalScrollBarVisible()) return 0;
        return hScroll.getHeight();
    }
    public boolean getAllowsChildren() {
        return true;
    }
    public boolean canAcceptChild(DocumentNode obj) {
        // Allows exactly one child: only an empty pane accepts one.
        return getChildCount() == 0;
    }
    
    public void assign(Object obj) {
        // Nothing is copied while the pane is locked; isLocked reports the child's state when
        // there is a child.
        if (isLocked()) return;
        if (!(obj instanceof VisualScrollPane)) {
            if (obj == null) throw new NullPointerException("No object was provided.");
            throw new IllegalArgumentException("Illegal attempt to assign a " + getClass().getName() + " from a " + obj.getClass().getName());
        }
        VisualScrollPane vsp = (VisualScrollPane)obj;
        
        
        // The pane and its child keep their own ids while taking the source's content.
        long savedId = getID();
        assignMember(vsp, /* assign children */ true);
        // The source's viewport must have been set by updateScrollBars, because it is cloned here.
        viewport = (Rectangle2D)vsp.viewport.clone();
        viewportInsets = (Rectangle2D)vsp.viewportInsets.clone();
        
        requestID(savedId);        
        
        
        // The child is assigned again from the source's child after assignMember, and its id is
        // put back afterwards.
        VisualMember oldChild = (VisualMember)this.getChildAt(0);
        savedId = oldChild.getID();
        oldChild.assign(vsp.getChildAt(0));
        oldChild.requestID(savedId);
        
    }
    
    
    public Shape getUntransformedOutline(boolean includeStroke) { 
        // Bounds may be stored as any Shape. They are turned into their bounding rectangle once
        // and stored back, so later calls take the rectangle directly.
        Object obj = getValue(BOUNDS_KEY);
        if (obj instanceof Rectangle2D == false) {
            obj = MiscAWT.getBounds((Shape)obj, null, null);
            setValue(BOUNDS_KEY, obj);
        }

      return (Rectangle2D)((Rectangle2D)obj).clone();
    }
    public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
        // A passed path is cleared and reused, so callers can avoid allocating one on each call.
        if (dest == null) {
            dest = new GeneralPath();
        } else {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        
        Object obj = getValue(BOUNDS_KEY);
        if (obj instanceof Rectangle2D == false) {
            obj = MiscAWT.getBounds((Shape)obj, null, null);
            setValue(BOUNDS_KEY, obj);
        }

        dest.append((Rectangle2D)obj, true);
      
        return dest;
    }
    public void scrollLeft() {
        // Moves one block increment, kept within the bar range. The bar's change event then passes
        // through the adjustment listener, which moves the scroll position.
        hScroll.setValue(Math.max(hScroll.getMinimum(), hScroll.getValue() - hScroll.getBlockIncrement()));
    }
    public void scrollRight() {
        hScroll.setValue(Math.min(hScroll.getMaximum(), hScroll.getValue() + hScroll.getBlockIncrement()));
    }
    public void scrollUp() {
        vScroll.setValue(Math.max(vScroll.getMinimum(), vScroll.getValue() - vScroll.getBlockIncrement()));
    }
    /*
     * This only scrolls vertically, by the amount needed to bring the shape into view.
     */
    
    
    public void scrollTo(Shape shape) {
      
        // Needs a child and a viewport set by updateScrollBars. The shape is compared with the
        // viewport in untransformed pane space.
        Insets i = getInsets();
        i = new Insets(0, 0, 0, 0);
      
        Rectangle2D childBounds = ((VisualMember)getChildAt(0)).getBounds();
        Rectangle2D bounds = getBounds();
      
        Rectangle2D r = shape.getBounds();
        Rectangle2D v = (Rectangle2D)viewport.clone();
        
        // Give the shape a width of at least one.
        r.setFrame(r.getX(), r.getY(), Math.max(1, r.getWidth()), r.getHeight());

        // Already visible
        if (v.contains(r)) return;
      
        double dy = 0;
      
        // A shape below the viewport scrolls so their bottoms meet, and one above scrolls so their
        // tops meet. Example: viewport from 0 to 150, shape from 140 to 160 gives dy 10.
        if (r.getY() + r.getHeight() > v.getY() + v.getHeight()) {
            dy = (r.getY() + r.getHeight()) - (v.getY() + v.getHeight());
        } else if (r.getY() < v.getY()) {
            dy = r.getY() - (v.getY());
        }

        // Runs even when dy is 0, for example when the shape is vertically in view but
        // horizontally outside.
        Point2D p = getPosition();
        p.setLocation(p.getX(), p.getY() + dy);
        setPosition(p);
    }
    
    
    public void scrollDown() {
        vScroll.setValue(Math.min(vScroll.getMaximum(), vScroll.getValue() + vScroll.getBlockIncrement()));
    }
    
    
    /**
     * Without the transform the result is a copy of the untransformed outline. With it, the result
     * is the bounding box of the transformed outline.
     */
    public Rectangle2D getBounds(boolean transform, boolean considerClipping) {
        Rectangle2D r = (Rectangle2D)(getUntransformedOutline(false));

        if (!transform) {
            return (Rectangle2D)r.clone();
        } else {
          return MiscAWT.getBounds(r, getTransform(), null);
        }

    }
    /**
     * Returns the untransformed area of the horizontal scroll bar, with the scroll bar sizes divided by the scale.
     */
    
    public Rectangle2D getHorizontalScrollBarBounds(double scaleX, double scaleY) {
        // Uses the same scale division as updateScrollBars, so the hit area matches the drawn bar.
        Rectangle2D r = (Rectangle2D)(getUntransformedOutline(false));
        float h = (float)(getVisibleHorizontalScrollBarHeight() / scaleY);
        float w = (float)(getVisibleVerticalScrollBarWidth() / scaleX);
        // The bottom strip stops short of the bottom-right corner. Example: bounds (0, 0, 200,
        // 200), 16-pixel bars, scale 2 gives (0, 192, 192, 8).
        r.setFrame(r.getX(), r.getY() + r.getHeight() - h, r.getWidth() - w, h);
        return r;
    }
    /**
     * Returns the untransformed area of the vertical scroll bar, with the scroll bar sizes divided by the scale.
     */
    
    public Rectangle2D getVerticalScrollBarBounds(double scaleX, double scaleY) {
        // Right strip, also stopping short of the corner. With the same numbers it is (192, 0, 8,
        // 192), so the two strips never overlap.
        Rectangle2D r = (Rectangle2D)(getUntransformedOutline(false));
        float h = (float)(getVisibleHorizontalScrollBarHeight() / scaleY);
        float w = (float)(getVisibleVerticalScrollBarWidth() / scaleX);
        r.setFrame(r.getX() + r.getWidth() - w, r.getY(), w, r.getHeight() - h);
        return r;
    }
    
     /**
      * Each node is replaced by the highest scroll pane in an unbroken chain of scroll pane
      * parents. Example: a text box inside a pane inside a pane gives the outer pane. The input
      * array is left as it is, and its entries must not be null.
      */
     public static DocumentNode[] adjustSelection(DocumentNode[] n) {
        DocumentNode[] n2 = new DocumentNode[n.length];
        
        for (int i = 0; i < n.length; i++) {
            n2[i] = n[i];
            while (n2[i].getParent() instanceof VisualScrollPane) {
                n2[i] = n2[i].getParent();
            }
        }
        return n2;
    }


    
    /**
     * Forwards the mouse event to the scroll bar under the point, or to the one last pressed.
     * @param p The point, in the coordinate system of this pane's parent.
     * @return true if a scroll bar handled the event.
     */
    public boolean mouseEvent(MouseEvent e, Point2D p, double  scaleX, double  scaleY) { 
        
        // The point is copied, then moved into untransformed pane space. A transform that cannot
        // be inverted leaves the point as it is.
        p = (Point2D)p.clone();
        try {
            AffineTransform inverse = getTransform().createInverse();
            inverse.transform(p, p);
        } catch (NoninvertibleTransformException ex){}
        
        
        Rectangle2D r = this.getHorizontalScrollBarBounds(scaleX, scaleY);
        // The horizontal bar is tried first. While a drag it started is in progress, it gets the
        // event even outside its strip.
        if (r.contains(p) || lastPressedScrollBar == hScroll) {

            // A disabled bar still reports the event as handled, so nothing under the strip sees
            // it.
            if (hScroll.isEnabled() == false) {
                return true;
            }
            
            // The point's share of the strip is mapped onto the bar component's size. Example:
            // halfway across a 192-unit strip gives half the bar's pixel width.
            double percent = (p.getX() - r.getX()) / r.getWidth();
            int scrollX = (int)(hScroll.getWidth() * percent);

            percent = (p.getY() - r.getY()) / r.getHeight();
            int scrollY = (int)(hScroll.getHeight() * percent);
            
            e = new MouseEvent(hScroll, e.getID(), e.getWhen(), e.getModifiers(),
                scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());
           
           
            // processEvent is reached through UnprotectedScrollBar, which makes it available here.
            hScroll.processEvent(e);
            // The event's ID is the same as the original event's, so press and release decide
            // which bar keeps receiving the drag.
            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                lastPressedScrollBar = null;
            } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                lastPressedScrollBar = hScroll;
            }


            return true;
        }

        // The same mapping for the vertical bar, reached only when the horizontal bar did not take
        // the event.
        r = getVerticalScrollBarBounds(scaleX, scaleY);
        if (r.contains(p) || lastPressedScrollBar == vScroll) {
                if (vScroll.isEnabled() == false) {
                    return true;
                }

            
            double percent = (p.getX() - r.getX()) / r.getWidth();
            int scrollX = (int)(vScroll.getWidth() * percent);

            percent = (p.getY() - r.getY()) / r.getHeight();
            int scrollY = (int)(vScroll.getHeight() * percent);

            e = new MouseEvent(vScroll, e.getID(), e.getWhen(), e.getModifiers(),
                scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());

            vScroll.processEvent(e);
            
            if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                lastPressedScrollBar = null;
            } else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                lastPressedScrollBar = vScroll;
            }


            
            
            return true;
        }

        
        
        return false;
    }
    
    private static int scratchMaxWidth = -1;
    private static int scratchMaxHeight = -1;




    /**
     * Checks out an image from the ImageUtilities class that is at least as large as
     * any size requested so far.
     * @param maxWidth The maximum width it will be used; 0 is ok.
     */
    
    public static BufferedImage getScratchImage(int maxWidth, int maxHeight) {
        // Zero becomes 1 so a zero-size request still gets a valid image.
        if (maxWidth == 0) maxWidth = 1;
        if (maxHeight == 0) maxHeight = 1;
        // The recorded sizes only grow, so each checkout is at least as large as every earlier
        // request.
        if (maxWidth > scratchMaxWidth) {
            scratchMaxWidth = maxWidth;
        }
        if (maxHeight > scratchMaxHeight) {
            scratchMaxHeight = maxHeight;
        }
        // The image comes from ImageUtilities with clearing requested. Returning it is left to the
        // caller.
        return ImageUtilities.checkoutImage(scratchMaxWidth, scratchMaxHeight,
            BufferedImage.TYPE_INT_ARGB, /* clear */ true);
    }
    
    public boolean isRenderingConstant() {
        return false;
    }
    

    
    /**
     * Returns true if the child is taller than this pane.
     */
    public boolean isVerticalScrollBarCapable() {
        // Compares against the whole pane height; bars and insets are not subtracted.
        Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
        Rectangle2D b = this.getBounds();
        return (r.getHeight() > b.getHeight());
    }
    
    /**
     * Returns true if the child is wider than this pane.
     */
    public boolean isHorizontalScrollBarCapable() {
        Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
        Rectangle2D b = this.getBounds();
        return r.getWidth() > b.getWidth();
    }
    
    

    /**
     * Unset means false. In that case updateScrollBars divides bar sizes by the transform scale.
     */
    public boolean isScrollBarScaling() {
        Boolean b = (Boolean)getValue(SCROLLBAR_SCALING_KEY);
        if (b == null) return false;
        return b.booleanValue();
    }
    
    
    public void setScrollBarScaling(boolean b) {
        setValue(SCROLLBAR_SCALING_KEY, new Boolean(b));
    }
    
    /**
     * Always the system control colour; no attribute is read.
     */
    public Color getCornerColor() {
        return SystemColor.control;
    }
    
    
    /**
     * The nearest matching ancestor decides, starting with the pane itself. Example: a pane in a
     * group on a canvas gives true, because the group is found before the canvas.
     */
    private boolean isInGroup() {
        DocumentNode n = this;

		while (n != null) {
			if (n instanceof VisualCanvas) {
				return false;
			}
            if (n instanceof VisualNetcast) return false;
            if (n instanceof VisualGroup) return true;
			if (n instanceof VisualTable) return true;
            
			n = n.getParent();
        }
		return false;
    }
    
    /** Only true inside buttons and clip art. */
    public boolean isFlippingEnabled() {
        // The search walks every ancestor and stops at the first group that is a button or clip
        // art.
        if (!isInGroup()) return false;
        DocumentNode parent = getParent();
        while (parent != null) {
            if (parent instanceof VisualGroup) {
                VisualGroup g = (VisualGroup)parent;
                if (g.isButton() || g.isClipArt()) return true;
            }
            parent = parent.getParent();
        }
        return false;
    }


    /** Only true in clip art and buttons. */
    protected boolean shouldTransformChildren() {
        // Same test as isFlippingEnabled.
        if (!isInGroup()) return false;
        DocumentNode parent = getParent();
        while (parent != null) {
            if (parent instanceof VisualGroup) {
                VisualGroup g = (VisualGroup)parent;
                if (g.isButton() || g.isClipArt()) return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
    
    
    
    
    
    
    
	protected void translateFill(double dx, double dy) {
	}
	
	
	
	
	protected void translateStroke(double dx, double dy) {
	}

  /**
   * Moves the untransformed bounds, which also updates the scroll bars.
   */
  public void translateMember(double dx, double dy) {
    // Example: dx 5 moves x from 10 to 15 and keeps the size. setUntransformedBounds then lays out
    // the viewport and bars again.
    Rectangle2D bounds = getUntransformedBounds();
    bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
    setUntransformedBounds(bounds);
  }

  
  public DocumentNode cloneNode() {
    // Uses the copy constructor, so the clone gets its own bars and listener.
    return new VisualScrollPane(this);
  }

  public String getXMLObjectType() {
    return "scroll";
  }
  
  
  
  
  public Stroke getStroke() {
    // Without a stored stroke, each call returns a new one-unit BasicStroke.
    Stroke stroke = (Stroke)getValue(STROKE_KEY);
    if (stroke == null) return new BasicStroke(1f);
    return stroke;
  }
  public Paint getStrokePaint() {
    // Without a stored paint, the system control shadow colour is used.
    Paint paint = (Paint)getValue(STROKE_PAINT_KEY);
    if (paint == null) return defaultStrokePaint;
    return paint;
  }
  public Shape getStrokedShape() {
    // Strokes the outline that getOutline(false) returns, using getStroke, so a stroke that is not
    // stored still has a width of one unit.
    return getStroke().createStrokedShape(getOutline(false));
  }
  /** Returns whether the stroke is active. */
  public boolean isStrokeActive() {
    // Unset means the stroke is not active.
    Boolean active = (Boolean)getValue(STROKE_ACTIVE_KEY);
    if (active == null) return false;
    return active.booleanValue();
  }
    public void setStroke(Stroke stroke) {
    setValue(STROKE_KEY, stroke);
  }
  public void setStrokeActive(boolean b) {
    // Stores the shared Boolean constants, not new objects.
    setValue(STROKE_ACTIVE_KEY, (b) ? Boolean.TRUE : Boolean.FALSE);
  }
  public void setStrokePaint(Paint paint) {
    setValue(STROKE_PAINT_KEY, paint);
  }

  
  
  
	  
}
