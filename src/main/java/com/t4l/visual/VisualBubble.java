/*
 * Builds and maintains a speech bubble: child 0 is the bubble outline (a BubbleBorder) and every
 * later child is content, and the outline is reshaped around the union of the content bounds. The
 * factory and reader methods return a VisualTextBubble instead when every content child is text.
 * init() attaches one property listener to the bubble and to each child. A change to the bubble
 * type, tail type, anchor or a child's "rectangle" property reruns updateBubbleForContentArea(),
 * which pushes body type, tail type, content area and tail point into the border. Fill and stroke
 * calls are forwarded to the border.
 */
package com.t4l.visual;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasStroke;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.bubble.BubbleBorder;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class VisualBubble extends AbstractVisualGroup implements BackgroundFillable, HasStroke, Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Value keys whose changes trigger a border update; the type keys hold Numbers and the anchor
   * key holds a Point2D.
   */
  static final String BUBBLE_TYPE_KEY = "bubble.type";
  static final String BUBBLE_ANCHOR_TYPE_KEY = "bubble.anchor.type";
  static final String BUBBLE_ANCHOR_KEY = "bubble.anchor";
  public static final int BODY_ELLIPSE = 10;
  public static final int BODY_BUBBLE = 11;
  public static final int BODY_SPIKE = 12;
  public static final int BODY_RECTANGLE = 13;
  public static final int BODY_BANNER0 = 14;
  public static final int BODY_BANNER1 = 15;
  public static final int BODY_ORNATE0 = 16;
  public static final int BODY_ORNATE1 = 17;
  public static final int TAIL_NULL = 20;
  public static final int TAIL_STRAIGHT = 21;
  public static final int TAIL_CURVED = 22;
  public static final int TAIL_BUBBLED = 23;
  public static final int TAIL_ARROW = 24;
  public static final int TAIL_LABEL = 25;

  /**
   * Each combined TYPE packs the body in bits 8 to 15 and the tail in bits 0 to 7, for example (10
   * << 8) | 22 = 2582, which setBubble(int) splits back into 10 and 22.
   */
  public static final int TYPE_ELLIPSE_CURVE = (BODY_ELLIPSE << 8) | TAIL_CURVED;
  public static final int TYPE_BUBBLE_BUBBLE = (BODY_BUBBLE << 8) | TAIL_BUBBLED;
  public static final int TYPE_RECT_STRAIGHT = (BODY_RECTANGLE << 8) | TAIL_STRAIGHT;
  public static final int TYPE_SPIKE_STRAIGHT = (BODY_SPIKE << 8) | TAIL_STRAIGHT;
  public static final int TYPE_ELLIPSE_STRAIGHT = (BODY_ELLIPSE << 8) | TAIL_STRAIGHT;
  public static final int TYPE_RECT_ARROW = (BODY_RECTANGLE << 8) | TAIL_ARROW;
  public static final int TYPE_BANNER0_NULL = (BODY_BANNER0 << 8) | TAIL_NULL;
  public static final int TYPE_BANNER1_NULL = (BODY_BANNER1 << 8) | TAIL_NULL;
  public static final int TYPE_ORNATE0_NULL = (BODY_ORNATE0 << 8) | TAIL_NULL;
  public static final int TYPE_ORNATE1_NULL = (BODY_ORNATE1 << 8) | TAIL_NULL;
  public static final int TYPE_RECT_LABEL = (BODY_RECTANGLE << 8) | TAIL_LABEL;
  
  public static VisualBubble readBubble(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
    VisualBubble bubble = new VisualBubble(docReader, context, td);
    DocumentNode[] contents = bubble.getChildArray();
    // Children from index 1 on are the contents; with only the outline present, isAllText gets
    // length 0 and returns false, so a plain VisualBubble is kept.
    if (isAllText(contents, 1, contents.length-1)) {
      VisualTextBubble textBubble = new VisualTextBubble(bubble);
      bubble = textBubble;
    }
    return bubble;
  }
    
  
  //This method for XML
  public static VisualBubble readBubble(XMLTag tag, Map<String, URL> resources, TaskDescription td) {
    /*
     * Get the child ellipse first
     */
    Vector v = new Vector();
    // Cancellation is checked before each tag; only tags named "child" (any letter case) become
    // members, and the first of them is taken as the outline shape.
    for (int i = 0; i < tag.getTagCount(); i++) {
      if (td!=null) {
        td.checkCancellation();
        if (td.isFinished())
          throw new UserCancelledException();
      }
      XMLTag t = tag.getTag(i);
      if (t.getName().toLowerCase().equals("child")) {
        VisualMember m = DocumentNodeFactory.createVisualMember(t, resources, td);
        v.add(m);
      }
    }
    /*
     * Add all other children
     */
    VisualShape bubbleShape = (VisualShape) v.remove(0);
    Hashtable table = new Hashtable();
    DocumentNode.loadKeys(tag, resources, table);
    // The array holds only the content members, because the outline was removed from the vector
    // just before.
    VisualMember[] children = (VisualMember[])v.toArray(new VisualMember[v.size()]);
    // createBubble throws when there are no contents, so a tag with only the outline child fails
    // here.
    VisualBubble bubble = createBubble(children);
    bubble.setID((Long)table.get("id"));
    ((VisualShape)bubble.getChildAt(0)).assign(bubbleShape);
    //apply the values
    for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
      // Each stored key is applied through setValue, so type and anchor keys fire the listener and
      // rebuild the border as they are set.
      String key = (String) e.nextElement();
      bubble.setValue(key, table.get(key));
    }
    if (td!=null) {
      td.checkCancellation();
      if (td.isFinished())
        throw new UserCancelledException();
    }
    return bubble;
  }
  
  
  public static VisualBubble createBubble(VisualMember contents) {
    return createBubble(new VisualMember[]{contents});
  }
  
  /**
   * Returns true only for a non-empty range where every element is a VisualTextBox, or a
   * VisualScrollPane whose child 0 is one; the loop continues after a failure but the result stays
   * false.
   */
  protected static boolean isAllText(DocumentNode[] array, int offset, int length) {
    boolean allText = length > 0;
    for (int i = offset; i < offset+length; i++) {
      DocumentNode m = array[i];
      if (m instanceof VisualScrollPane) //a scroll pane wraps its text box
        m = (VisualMember)((VisualScrollPane)m).getChildAt(0);
      if (!(m instanceof VisualTextBox))
        allText = false;
    }
    return allText;
  }
  
  /**
   * Null contents throw NullPointerException and an empty array throws RuntimeException; otherwise
   * the text boxes are unwrapped from scroll panes and the result is a VisualTextBubble, or a
   * plain VisualBubble when any member is not text.
   */
  public static VisualBubble createBubble(VisualMember[] contents) {
    if (contents == null) throw new NullPointerException();
    if (contents.length == 0) throw new RuntimeException();
    boolean allText = isAllText(contents, 0, contents.length);
    if (allText) {
      VisualTextBox[] textBoxes = new VisualTextBox[contents.length];
      for (int i = 0; i < textBoxes.length; i++)
        if (contents[i] instanceof VisualScrollPane)
          textBoxes[i] = (VisualTextBox) ((VisualScrollPane) contents[i]).getChildAt(0);
        else if (contents[i] instanceof VisualTextBox)
          textBoxes[i] = (VisualTextBox) contents[i];
        else if (contents[i] instanceof VisualTextBubble)
          textBoxes[i] = (VisualTextBox) ((VisualTextBubble) contents[i]).getChildAt(1);
        else {
          // The class name is printed to standard error before the exception so the unexpected
          // member type can be identified.
          System.err.println("contents[" + i + "] = " + contents[i].getClass().getName());
          throw new IllegalArgumentException();
        }
      return new VisualTextBubble(DocumentNodeUtils.convertArrayTo(textBoxes, VisualTextBox.class));
    } else {
      return new VisualBubble(contents);
    }
  }
  
  /**
   * Keys and children are loaded first, then the parsed shape at index 0 is wrapped in a
   * BubbleBorder in its place. init() runs last so listeners attach to the final children.
   */
  public VisualBubble(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
    if (td!=null)
      td.checkCancellation();
    loadKeys(docReader, context);
    loadChildren(context, true, td, docReader, VisualMember.class);
    BubbleBorder border = new BubbleBorder((VisualShape) getChildAt(0));
    remove(0);
    insert(border, 0);
    init();
  }
  
  public VisualBubble(VisualBubble bubble) {
    assignMember(bubble, true);
    assignValues(bubble, true);
    init();
  }

  protected VisualBubble(VisualMember contents) {
    this(new VisualMember[]{contents});
  }
  
  /**
   * init() runs before any child is added, so the list listener registers the property listener on
   * each child as it arrives. The border update runs once, after all contents are present.
   */
  protected VisualBubble(VisualMember[] contents) {
    init();
    //create bubble
    VisualShape bubble = createDefaultBubble();
    add(bubble);
    //create bubble contents
    for (int i = 0; i < contents.length; i++)
      add(contents[i]);
    updateBubbleForContentArea();
  }

  /**
   * The same listener instance is shared by the bubble and all children, which lets the per-child
   * marker stop it from being added twice.
   */
  private void init() {
    final PropertyChangeListener propertyListener =
      new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          if (BUBBLE_TYPE_KEY.equals(evt.getPropertyName()) 
              || BUBBLE_ANCHOR_KEY.equals(evt.getPropertyName())
              || BUBBLE_ANCHOR_TYPE_KEY.equals(evt.getPropertyName())
              || "rectangle".equals(evt.getPropertyName()))
            updateBubbleForContentArea();
        }};
    addPropertyChangeListener(propertyListener);
    addListDataListener(new ListDataListener() {
      public void contentsChanged(ListDataEvent e) {
        registerPropertyListenersForChildren(propertyListener);
      }
      public void intervalAdded(ListDataEvent e) {
        contentsChanged(e);
      }
      public void intervalRemoved(ListDataEvent e) {
        contentsChanged(e);
      }});
    registerPropertyListenersForChildren(propertyListener);
  }
  
  /**
   * A transient marker value on each child records that the listener is attached; children that
   * already carry it are skipped on later list changes.
   */
  private void registerPropertyListenersForChildren(final PropertyChangeListener propertyListener) {
    for (int i = 0; i < getChildCount(); i++) {
      Boolean addedYet = (Boolean)getChildAt(i).getTransientValue("VisualBubble.propertyListenerAdded");
      if (addedYet==null) {
        getChildAt(i).setTransientValue("VisualBubble.propertyListenerAdded", Boolean.TRUE);
        getChildAt(i).addPropertyChangeListener(propertyListener);
      }
    }
  }

  public String getXMLObjectType() {
    return "bubble";
  }
  
  /**
   * The border starts with no area; updateBubbleForContentArea sets the real one.
   */
  protected VisualShape createDefaultBubble() {
    return new BubbleBorder((Rectangle2D)null);
  }
  
  /**
   * Only the content children are cloned. A subclass instance is built by reflection: first a
   * one-VisualMember constructor, tried only when there is exactly one content child, then a
   * VisualMember[] constructor. Reflection errors are logged, and if neither constructor is found
   * a TechnicalException is thrown. Values and the border state are copied onto the new instance
   * afterwards.
   */
  public DocumentNode cloneNode() {
    VisualBubble returnValue = null;
    VisualMember[] contents = new VisualMember[getChildCount()-1];
    for (int i = 0; i < contents.length; i++)
      contents[i] = (VisualMember)getChildAt(i+1).cloneNode();
    try {
      Constructor[] constructors = getClass().getDeclaredConstructors();
      for (int i = 0; returnValue == null && i < constructors.length; i++) {
        Class[] parameters = constructors[i].getParameterTypes();
        if (contents.length == 1 && parameters.length == 1 && parameters[0] == VisualMember.class) {
          constructors[i].setAccessible(true);
          returnValue = (VisualBubble) (constructors[i]).newInstance(contents);
        }
      }
      for (int i = 0; returnValue == null && i < constructors.length; i++) {
        Class[] parameters = constructors[i].getParameterTypes();
        if (parameters.length == 1 && parameters[0] == contents.getClass()) {
          constructors[i].setAccessible(true);
          returnValue = (VisualBubble) (constructors[i]).newInstance(new Object[]{contents});
        }
      }
    } catch (Throwable t) {
      ErrorManager.println(t);
    }
    if (returnValue == null)
      throw new TechnicalException("this class (" + getClass().getName() 
          + ") does not override cloneNode(), or use the super constructors.");
    returnValue.assignValues(this, true);
    ((BubbleBorder)returnValue.getChildAt(0)).assign(getChildAt(0));
    return returnValue;
  }
  
  public int getBubbleType() {
    Number n = (Number)getValue(BUBBLE_TYPE_KEY);
    // With no stored type the body defaults to BODY_ELLIPSE, and getAnchorType below defaults to
    // TAIL_CURVED.
    if (n == null) return BODY_ELLIPSE;
    else return n.intValue();
  }
  
  public int getAnchorType() {
    Number n = (Number)getValue(BUBBLE_ANCHOR_TYPE_KEY);
    if (n == null) return TAIL_CURVED;
    else return n.intValue();
  }
  
  /**
   * 
   * @param type see TYPE constants
   */
  public void setBubble(int type) {
    setBubble((type >> 8) & 0xFF, type & 0xFF);
  }
  

  public boolean scalesProportionally() {
    // Proportional scaling follows the first content child at index 1.
    VisualMember m = (VisualMember) getChildAt(1);
    return m.scalesProportionally();
  }
  
  public void setBubble(int body, int anchor) {
    setValue(BUBBLE_TYPE_KEY, new Integer(body));
    setValue(BUBBLE_ANCHOR_TYPE_KEY, new Integer(anchor));
  }
  
  public BubbleBorder getBubbleBorder() {
    return (BubbleBorder)getChildAt(0);
  }
  
  protected boolean includeEmptyLinks() {
    return false;
  }

  /**
   * Returns the union of the bounds of children 1 and up, or null when there is no content.
   */
  private Rectangle2D getContentArea() {
    Rectangle2D contentArea = null;
    for (int i = 1; i < getChildCount(); i++) {
      VisualMember member = (VisualMember) getChildAt(i);
      Rectangle2D memberBounds = member.getBounds();
      if (contentArea == null)
        contentArea = memberBounds;
      else
        contentArea.add(memberBounds);
    }
    return contentArea;
  }
  
  /**
   * The border receives body type, tail type, area and tail point before updateBorder() rebuilds
   * its shape; cached shapes and the outline are then cleared and recalculated so the new shape is
   * drawn.
   */
  public synchronized void updateBubbleForContentArea() {
    BubbleBorder bubble = getBubbleBorder();
    Rectangle2D contentArea = getContentArea();
    bubble.setBodyType(getBubbleType());
    bubble.setTailType(getAnchorType());
    bubble.setArea(contentArea);
    bubble.setTailPoint(getBubbleAnchor());
    bubble.updateBorder();
    setDirty(true);
    clearCachedShapes(true);
    recalculateOutline();
  }
  
  public Rectangle2D getBubbleBodyBounds() {
    return getBubbleBorder().getBodyBounds();
  }
  
  /**
   * With no stored anchor a default is placed at 90% of the width and 110% of the height, just
   * below the bounds. For example, bounds (0, 0, 100, 50) give (90, 55). The default is stored so
   * later calls return the same point, and callers always get a copy.
   */
  public Point2D getBubbleAnchor() {
    Point2D p = (Point2D)getValue(BUBBLE_ANCHOR_KEY);
    if (p!=null)
      return (Point2D) p.clone();
    Rectangle2D r = getUntransformedBounds();
    p = new Point2D.Double(r.getX()+r.getWidth()*0.9, r.getY()+r.getHeight()*1.1);
    setBubbleAnchor(p);
    return (Point2D)p.clone();
  }
  
  /**
   * The anchor is moved by the same offset so the tail keeps pointing at the same place relative
   * to the bubble.
   */
  public synchronized void translateMember(double dx, double dy) {
    super.translateMember(dx, dy);
    Point2D p = getBubbleAnchor();
    p.setLocation(p.getX()+dx, p.getY()+dy);
    setBubbleAnchor(p);
  }
  
  
  /**
   * A copy is stored so later changes to the caller's point do not alter the anchor.
   */
  public void setBubbleAnchor(Point2D p) {
    setValue(BUBBLE_ANCHOR_KEY, p.clone());
  }
  
  /**
   * Fill calls go to the border; with no border the getters report white and inactive and the
   * setters do nothing.
   */
  public Color getBackgroundFill() {
    VisualShape shape = getBubbleBorder();
    if (shape != null)
      return (Color)shape.getFill();
    else
      return Color.white;
  }

  public boolean isBackgroundFillActive() {
    VisualShape shape = getBubbleBorder();
    if (shape != null)
      return shape.isFillActive();
    else
      return false;
  }
  
  public void setBackgroundFill(Color paint) {
    VisualShape shape = getBubbleBorder();
    if (shape != null)
     shape.setFill(paint);
  }

  public void setBackgroundFillActive(boolean active) {
    VisualShape shape = getBubbleBorder();
    if (shape != null) 
      shape.setFillActive(active);
  }


  /**
   * A transform from the old bounds to the new bounds is applied to the anchor and to each content
   * child. The border itself is not transformed; it is rebuilt from the moved contents.
   */
  public void setUntransformedBounds(Rectangle2D rect) {
    Rectangle2D orig = getUntransformedBounds();
    RectangularTransform transform = new RectangularTransform(orig, rect);
    setBubbleAnchor(transform.transform(getBubbleAnchor()));
    for (int i = 1; i < getChildCount(); i++) {
      VisualMember m = (VisualMember) getChildAt(i);
      m.setBounds(transform.transform(m.getBounds()));
    }
    clearCachedShapes(true);
    updateBubbleForContentArea();
  }
  
  
  /**
   * All stroke getters and setters delegate to the border.
   */
  public java.awt.Stroke getStroke() {
    BubbleBorder border = getBubbleBorder();
    return border.getStroke();
  }
  
  public Paint getStrokePaint() {
    BubbleBorder border = getBubbleBorder();
    return border.getStrokePaint();
  }
  
  public Shape getStrokedShape() {
    BubbleBorder border = getBubbleBorder();
    return border.getStrokedShape();
  }
  
  public boolean isStrokeActive() {
    BubbleBorder border = getBubbleBorder();
    return border.isStrokeActive();
  }
  
  public void setStroke(Stroke stroke) {
    BubbleBorder border = getBubbleBorder();
    border.setStroke(stroke);
  }
  
  public void setStrokeActive(boolean b) {
    BubbleBorder border = getBubbleBorder();
    border.setStrokeActive(b);
  }
  
  public void setStrokePaint(Paint paint) {
    BubbleBorder border = getBubbleBorder();
    border.setStrokePaint(paint);
  }
  
  //--------------------------------------------------------
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    //nothing is written here
  }
  
  /**
   * Listeners are rebuilt after deserialization by calling init() again.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    //restore the listeners, which are not serialized
    init();
  }
  
}
