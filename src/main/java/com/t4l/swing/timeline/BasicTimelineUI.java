/*
 * Paints a timeline of tracks, each holding timed entries, and turns mouse input into scrubbing,
 * time-range selection, entry selection, rubber-band selection, entry dragging and edge resizing.
 * Every pixel position comes from a LinearFunction stored as a client property on the timeline:
 * getXForTime and getTimeForX read it, and notifyTimeChanged, createDefaultFunction and
 * proofFunction rebuild it from zoom, width and the selected time. Each track row and the tick row
 * are drawn into pooled CachedImage buffers and redrawn only when their bounds, mapping or
 * selection change. The constructor wires the track and selection listeners, installUI and
 * uninstallUI add and remove the component listeners, and all drag state lives in shared fields
 * read by paint.
 */
package com.t4l.swing.timeline;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.SimpleTextBoxFactory;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.image.ImageLoader;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.JTimeline;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

public class BasicTimelineUI extends ComponentUI
{
  /**
   * Minimum number of pixels of an entry that must stay inside the component while it is dragged
   * or resized. For example, with a width of 400 a dragged entry can start no further right than
   * x=370.
   */
  public static final int ON_SCREEN_MIN_PIXELS = 30;

  /**
   * The timeline to which this UI was attached.
   */
  JTimeline timeline;

  /**
   * A null timeline is rejected at once, but a null selection model is accepted.
   * stateChanged(null) is called directly so that tracks already present get the list listener now
   * rather than at the next track change.
   */
  public BasicTimelineUI (JTimeline timeline, SelectionModel sm)
  {
    if (timeline == null)
      throw new NullPointerException("Timeline must not be null.");
    this.timeline = timeline;
    TrackListener lis = new TrackListener();
    timeline.addTrackChangeListener(lis);
    setSelectionModel(sm);
    lis.stateChanged(null);
  }

  /**
   * Listens to changes in the tracks of the model.
   */
  ListDataListener trackChildListener = new ListDataListener() {
    public void intervalAdded(ListDataEvent e)
    {
      contentsChanged(e);
    }

    public void intervalRemoved(ListDataEvent e)
    {
      contentsChanged(e);
    }

    /**
     * Repaints the timeline whenever the content of a nested track
     * is changed.
     */
    public void contentsChanged(ListDataEvent e)
    {
      // The source is the track whose child list fired. Only DocumentNode tracks hold a
      // CachedImage, and invalidating it returns the image to the pool so the next renderTrack
      // repaints the row.
      Object src = e.getSource();
      if (src instanceof DocumentNode)
      {
        DocumentNode node = (DocumentNode) src;
        CachedImage cached = (CachedImage) node.getTransientValue(CACHED_IMAGE_KEY);
        if (cached != null)
          cached.invalidate();
      }
      timeline.repaint();
    }
  };

  /**
   * Listens to changes in the tracks of the timeline model,
   * so that the UI can hook in listeners for each track's
   * ListModel as it is added.
   */
  class TrackListener implements ChangeListener
  {
    /**
     * addedList holds the tracks that currently carry trackChildListener and persists across
     * calls. tempList is scratch space that is rebuilt on every call. Both sets rely on the
     * tracks' equals and hashCode.
     */
    HashSet addedList = new HashSet();
    HashSet tempList = new HashSet();

    /**
     * This method keeps a list of the tracks attached to
     * the current timeline.  If a track in the list is detached
     * from the timeline, it is removed from the list and the
     * UI detaches its model listener.  If a track is attached
     * to the timeline, and it is not in the list, it is added
     * to the list and the UI hooks in the model listener is as
     * if it were a newly added track.
     */
    public synchronized void stateChanged(ChangeEvent e)
    {
      // first build a list of the current tracks.
      tempList.clear();
      for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
      {
        TimelineTrack track = timeline.getTimelineTrack(trackIndex);
        tempList.add(track);
      }
      // now, detach from any lists for tracks that
      // are no longer in the timeline.
      Iterator addedIterator = addedList.iterator();
      // Removals are collected first and applied after the loop, because removing from addedList
      // while iterating it would throw ConcurrentModificationException.
      HashSet toRemove = new HashSet();
      while (addedIterator.hasNext())
      {
        TimelineTrack track = (TimelineTrack) addedIterator.next();
        if (!tempList.contains(track))
        {
          if (track instanceof DocumentNode)
            ((DocumentNode) track).getListModelView().removeListDataListener(trackChildListener);
          toRemove.add(track);
        }
      }
      addedList.removeAll(toRemove);
      // now, attach to any tracks that aren't currently
      // being listened to.
      Iterator tempIterator = tempList.iterator();
      while (tempIterator.hasNext())
      {
        TimelineTrack track = (TimelineTrack) tempIterator.next();
        if (!addedList.contains(track))
        {
          if (track instanceof DocumentNode)
            ((DocumentNode) track).getListModelView().addListDataListener(trackChildListener);
          addedList.add(track);
        }
      }
    }
  }

  private final SelectionListener smListener = new SelectionListener() {
    DocumentNode[] oldSelection = new DocumentNode[0];
    public void selectionChanged(SelectionModel sm,
                                 DocumentNode[] oldObjects,
                                 DocumentNode[] newObjects)
    {
      // The area of every currently selected entry and of every entry in oldObjects is repainted,
      // so newly selected and newly deselected entries both redraw with their new colors. The new
      // set is read from the model rather than from newObjects.
      DocumentNode[] selection = sm.getSelection();
      for (int index=0; index<selection.length; index++)
      {
        BasicTimelineUI.this.repaint(selection[index]);
      }
      for (int index=0; oldObjects != null && index<oldObjects.length; index++)
      {
        BasicTimelineUI.this.repaint(oldObjects[index]);
      }
      oldSelection = selection;
    }
  };

  public void repaint(DocumentNode node)
  {
    // The track is the node itself when it is a track, but the node's parent wins when the parent
    // is a TimelineTrack. The y of that row is then the thumb strip plus the heights of all rows
    // shown above it.
    TimelineTrack track = null;
    if (node instanceof TimelineTrack)
    {
      track = (TimelineTrack) node;
    }
    DocumentNodeInterface parent = node.getParent();
    if (parent instanceof TimelineTrack)
    {
      track = (TimelineTrack) parent;
    }
    int index = timeline.getIndexOf(track);
    // This branch runs when no track was found or when the track is on this timeline. Otherwise
    // the else branch retries with the track as the node.
    if (track == null || index != -1)
    {
      int y = getThumbHeight() + insets.top;
      if (timeline.isInverted())
      {
        // In inverted order the last track is drawn at the top, so the rows above index are those
        // with higher indices. For example, with three 20-pixel tracks and index 1, only track 2
        // is summed: 5+14+20 = 39.
        for (int trackIndex=timeline.getTrackCount()-1; trackIndex>index; trackIndex--)
        {
          y += getTrackHeight(timeline.getTimelineTrack(trackIndex));
        }
      }
      else
      {
        for (int trackIndex=0; trackIndex<index; trackIndex++)
        {
          y += getTrackHeight(timeline.getTimelineTrack(trackIndex));
        }
      }
      // For a track node the whole row is repainted. For a child only its horizontal span is
      // repainted, and a child the track no longer contains is skipped. The track cache is marked
      // dirty first so the repaint redraws the row instead of copying the stale image.
      if (node == track)
      {
        int height = getTrackHeight(track);
        makeTrackDirty(track);
        timeline.repaint(0, y, timeline.getWidth(), height);
      }
      else if (parent != null && parent == track)
      {
        int height = getTrackHeight(track);
        int childIndex = track.getIndex(node);
        if (childIndex == -1)
          return;
        double startTime = track.getStartTimeOfChild(childIndex);
        // Adding 0.5 before the int cast rounds non-negative positions to the nearest pixel, so
        // 12.6 becomes 13. Negative positions are truncated toward zero.
        int startX = (int) (getXForTime(startTime) + 0.5f);
        int endX = (int) (getXForTime(startTime+track.getDurationOfChild(childIndex)) + 0.5f);
        makeTrackDirty(track);
        timeline.repaint(new Rectangle(startX, y, endX - startX, height));
      }
    }
    else if (track != node && track instanceof DocumentNode)
    {
      repaint((DocumentNode) track);
    }
  }

  /**
   * The listener is moved from the old model to the new one, so only the current model notifies
   * this UI. Passing null just detaches it.
   */
  protected void setSelectionModel(SelectionModel sm)
  {
    if (selectionModel != null)
      selectionModel.removeChangeListener(smListener);
    selectionModel = sm;
    if (sm != null)
      sm.addChangeListener(smListener);
  }
  private SelectionModel selectionModel;

  /**
   * {@inheritDoc}
   */
  public Dimension getMaximumSize(JComponent c)
  {
    // The maximum size allows twice the preferred width at the preferred height.
    Dimension d = getPreferredSize(c);
    d.width *= 2;
    return d;
  }

  /**
   * {@inheritDoc}
   */
  public Dimension getMinimumSize(JComponent c)
  {
    Dimension d = getPreferredSize(c);
    // The minimum width is fixed at 100 pixels whatever the content. The height matches the
    // preferred height.
    d.width = 100;
    return d;
  }

  /**
   * These margins frame the drawn area. The left and right insets also bound the x range entries
   * are clipped to and set the thumb image width of 2*min+1.
   */
  protected Insets insets = new Insets(5,5,5,5);

  public int getTicksAndLabelsHeight()
  {
    return 18;
  }

  /**
   * {@inheritDoc}
   */
  public Dimension getPreferredSize(JComponent c)
  {
    int height = getThumbHeight();
    for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
    {
      height += getTrackHeight(timeline.getTimelineTrack(trackIndex));
    }
    if (drawTicksAndLabelsBelow)
      height += insets.top + insets.bottom + getTicksAndLabelsHeight();
    else
      height += insets.top + insets.bottom;
    int width = (int) (timeline.getDuration() * timeline.getFPS() * timeline.getTickLength() + insets.left + insets.right);
    return new Dimension(width, height);
  }

  /**
   * Returns the height of a track.
   *
   * @param t
   * @return The number of pixels high the given track should be.
   */
  public int getTrackHeight(TimelineTrack t)
  {
    // The track argument isn't consulted. Rows are 18 pixels on small screens and 20 otherwise.
    if (UIPreference.isSmallScreen())
    {
      return 18;
    }
    return 20;
  }

  /**
   * The total height of all rows, which paintThumb uses as the length of the playhead line.
   */
  public int getTrackHeights()
  {
    int sum = 0;
    for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
    {
      TimelineTrack track = timeline.getTimelineTrack(trackIndex);
      sum += getTrackHeight(track);
    }
    return sum;
  }

  public int getThumbHeight()
  {
    return 14;
  }

  /**
   * {@inheritDoc}
   */
  public void paint(Graphics g, JComponent c)
  {
    Rectangle r = new Rectangle();

    Graphics2D g2 = (Graphics2D) g;
    // The context is wrapped in OptimizedGraphics2D unless it already is one, and quality hints
    // are applied before any drawing.
    if (!(g2 instanceof OptimizedGraphics2D))
    {
      g2 = new OptimizedGraphics2D(g2);
    }
    g2.setRenderingHints(VisualComponent.qualityHints);

    r.x = insets.left;
    r.width = timeline.getWidth() - insets.right - insets.left;

    int thumbHeight = getThumbHeight();
    // Heights are computed once so the focus ring and the row layout agree. ys records each row's
    // top for the dragged-entry pass below.
    int[] heights = new int[timeline.getTrackCount()];
    int[] ys = new int[timeline.getTrackCount()];
    int totalTrackHeight = 0;
    for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
    {
      heights[trackIndex] = getTrackHeight(timeline.getTimelineTrack(trackIndex));
      totalTrackHeight += heights[trackIndex];
    }
    r.y = insets.top + thumbHeight;
    if (timeline.hasFocus())
    {
      r.height = totalTrackHeight;
      MiscAWT.paintFocus(g2, r);
    }
    if (timeline.isInverted())
    {
      for (int trackIndex=timeline.getTrackCount()-1; trackIndex>=0; trackIndex--)
      {
        r.height = heights[trackIndex];
        renderTrack(g2, trackIndex, r);
        ys[trackIndex] = r.y;
        r.y += r.height;
      }
    }
    else
    {
      for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
      {
        r.height = heights[trackIndex];
        renderTrack(g2, trackIndex, r);
        ys[trackIndex] = r.y;
        r.y += r.height;
      }
    }

    int bottom = r.y;

    // With ticks below, the tick row starts right after the last track and the thumb sits at the
    // top inset. With ticks above, the tick row starts at y 0 and the thumb at y 1.
    if (drawTicksAndLabelsBelow)
    {
      r.y = bottom;
    }
    else
    {
      r.y = 0;
    }
    r.height = getTicksAndLabelsHeight();
    renderTicksAndLabels(g2, r);
    if (drawTicksAndLabelsBelow)
    {
      r.y = insets.top;
    }
    else
    {
      r.y = 1;
    }
    r.height = thumbHeight;
    paintThumb(g2, r);
    // While entries are being dragged, each dragged entry is redrawn as selected at its shifted
    // time and vertical offset. paintTrack has already dimmed its original position.
    if (draggedTimeDisplacement != 0.0)
    {
      for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
      {
        TimelineTrack track = timeline.getTimelineTrack(trackIndex);
        for (int childIndex=0; childIndex<track.getChildCount(); childIndex++)
        {
          DocumentNode entry = track.getChildAt(childIndex);
          if (draggedObjects.contains(entry))
          {
            double startTime = track.getStartTimeOfChild(childIndex) + draggedTimeDisplacement;
            double endTime = startTime + track.getDurationOfChild(childIndex);
            int x = (int) (getXForTime(startTime) + 0.5f);
            int x2 = (int) (getXForTime(endTime) + 0.5f);
            // The dragged copy is clamped to the space between the left and right insets, matching
            // how paintTrack clamps entries.
            if (x < insets.left)
              x = insets.left;
            if (x2 > timeline.getWidth()-insets.right)
              x2 = timeline.getWidth()-insets.right;
            int w = x2-x;
            int h = getTrackHeight(track);
            int y = ys[trackIndex];
            Rectangle entryRect = new Rectangle(x,y+draggedYOffset,w,h);
            paintEntry((Graphics2D) g, track, childIndex,
                       entry, entryRect, true);
          }
        }
      }
    }

    // The rubber-band rectangle is filled half-transparent black, and only while the timeline is
    // enabled.
    if (draggedRectangle != null && timeline.isEnabled())
    {
      g.setColor(new Color(0, 0, 0, 128));
      g.fillRect(draggedRectangle.x,
                 draggedRectangle.y,
                 draggedRectangle.width,
                 draggedRectangle.height);
    }
  }

  /**
   * Returns the bounds of a given entry or track.
   *
   * @param obj
   * @return The bounds in pixels of <code>obj</code>.
   */
  public Rectangle getBounds(DocumentNode obj)
  {
    // The node must be a child of a TimelineTrack; otherwise the throw raises a
    // NullPointerException. The row y is summed in display order up to the parent track, and the x
    // span comes from the child's start time and duration.
    DocumentNode parent = obj.getParent();
    TimelineTrack track;
    if (parent instanceof TimelineTrack)
    {
      track = (TimelineTrack) parent;
    }
    else
    {
      throw null;
    }
    int y = insets.top + getThumbHeight();
    if (timeline.isInverted())
    {
      for (int trackIndex=timeline.getTrackCount()-1; trackIndex>=0 && timeline.getTimelineTrack(trackIndex) != track; trackIndex--)
      {
        y += getTrackHeight(timeline.getTimelineTrack(trackIndex));
      }
    }
    else
    {
      for (int trackIndex=0; trackIndex < timeline.getTrackCount() && timeline.getTimelineTrack(trackIndex) != track; trackIndex++)
      {
        y += getTrackHeight(timeline.getTimelineTrack(trackIndex));
      }
    }
    int childIndex = track.getIndex(obj);
    int x1 = (int) (getXForTime(track.getStartTimeOfChild(childIndex)) + 0.5);
    int x2 = (int) (getXForTime(track.getStartTimeOfChild(childIndex) + track.getDurationOfChild(childIndex)) + 0.5);
    return new Rectangle(x1, y, x2-x1, getTrackHeight(track));
  }

  /**
   * Holds an offscreen image of one row together with the bounds, time-to-x function and time
   * selection it was drawn for. It is reused only while all of these still match the current
   * state.
   */
  public class CachedImage
  {
    public BufferedImage img;
    public Rectangle rowBounds;
    LinearFunction timeToX;

    /**
     * A value of -1 means no selection was recorded, as with the tick row, so isValid skips the
     * selection test. invalidate turns any recorded value into -2, so a formerly recorded image
     * can't fall back to that shortcut.
     */
    double selectedStart = -1;
    double selectedEnd = -1;

    /**
     * Clearing rowBounds and timeToX makes isValid fail, and the image goes back to ImageUtilities
     * so its buffer can be reused.
     */
    public void invalidate()
    {
      rowBounds = null;
      ImageUtilities.checkinImage(img);
      img = null;
      timeToX = null;
      if (selectedStart != -1)
        selectedStart = -2;
      if (selectedEnd != -1)
        selectedEnd = -2;
    }

    /**
     * The image is valid only when bounds and mapping are set, the bounds are equal, the stored
     * function equals the current client property, and either no selection was recorded or the
     * timeline's selection start and end match it.
     */
    public boolean isValid(Rectangle rBounds)
    {
      if (rowBounds != null && timeToX != null)
      {
        if (!rowBounds.equals(rBounds))
        {
          return false;
        }
        LinearFunction current = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
        if (!timeToX.equals(current))
          return false;
        if ( (selectedStart==-1 && selectedEnd==-1) ||
            (selectedStart==timeline.getSelectionStartTime() && selectedEnd == timeline.getSelectionEndTime()))
          return true;
        return false;
      }
      return false;
    }
  }

  /**
   * A float copy of the timeline's selected time. It positions the thumb and anchors every
   * time-to-x function this class builds.
   */
  float selectedTime = 0;

  /**
   * The key of the timeline client property that holds the current time-to-x LinearFunction.
   * Changes to it arrive in propertyListener.
   */
  private static final String TIME_TO_X_FUNCTION = "time to x function";

  private transient CachedImage ticksAndLabelsImage;
  /**
   * Draws the time ticks and labels.
   *
   * @param g The graphics context to use for drawing.
   * @param rowBounds The bounds of the area in which to render the
   *        ticks and text labels.
   */
  private void renderTicksAndLabels(Graphics2D g, Rectangle rowBounds)
  {
    if (ticksAndLabelsImage == null ||
        !ticksAndLabelsImage.isValid(rowBounds))
    {
      Graphics2D g2;
      if (ticksAndLabelsImage == null)
      {
        ticksAndLabelsImage = new CachedImage();
      }
      if (ticksAndLabelsImage.rowBounds != null &&
          ticksAndLabelsImage.rowBounds.equals(rowBounds))
      {
        g2 = ticksAndLabelsImage.img.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0,0,ticksAndLabelsImage.img.getWidth(),ticksAndLabelsImage.img.getHeight());
        g2.setComposite(AlphaComposite.SrcOver);
      }
      else
      {
        if (ticksAndLabelsImage.img != null)
          ImageUtilities.checkinImage(ticksAndLabelsImage.img);
        ticksAndLabelsImage.img = ImageUtilities.checkoutImage(rowBounds.width, rowBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        g2 = ticksAndLabelsImage.img.createGraphics();
        ticksAndLabelsImage.rowBounds = (Rectangle) rowBounds.clone();
      }
      ticksAndLabelsImage.timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
      g2.translate(-rowBounds.x, -rowBounds.y);
      paintTicksAndLabels(g2, rowBounds, drawTicksAndLabelsBelow);
      g2.dispose();
    }
    g.drawImage(ticksAndLabelsImage.img, rowBounds.x, rowBounds.y, null);
  }

  /***
   * Marks the ticks image as invalid, causing
   * the rendering process to redraw the tick labels
   * the next time they are drawn.
   */
  protected void makeTicksAndLabelsDirty()
  {
    if (ticksAndLabelsImage != null)
      ticksAndLabelsImage.rowBounds = null;
  }

  /***
   * Marks all of the track images as invalid, causing
   * the rendering process to redraw each track the
   * next time it is drawn.
   */
  public void makeTracksDirty()
  {
    for (int trackIndex=0; trackIndex<timeline.getTrackCount(); trackIndex++)
    {
      TimelineTrack track = timeline.getTimelineTrack(trackIndex);
      if (track instanceof DocumentNode)
      {
        DocumentNode node = (DocumentNode) track;
        CachedImage cached = (CachedImage) node.getTransientValue(CACHED_IMAGE_KEY);
        if (cached != null)
          cached.timeToX = null;
      }
    }
  }

  /**
   * Marks the given track's image as dirty, causing it to be
   * re-rendered next time it is drawn.
   *
   * @param t The track to redraw.
   */
  public void makeTrackDirty(TimelineTrack t)
  {
    if (t instanceof DocumentNode)
    {
      DocumentNode node = (DocumentNode) t;
      CachedImage cached = (CachedImage) node.getTransientValue(CACHED_IMAGE_KEY);
      if (cached != null)
        cached.timeToX = null;
    }
  }

  boolean drawTicksAndLabelsBelow = true;
  /**
   * Paints the ticks and labels for the timeline.
   *
   * @param g
   * @param rowBounds
   * @param below Indicates whether to put the ticks/labels above
   *    or below the actual timeline tracks.
   */
  public void paintTicksAndLabels(Graphics2D g, Rectangle rowBounds, boolean below)
  {
    if (smallFontTextBoxFactory == null)
      smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11, Color.black, true, true);
    float maxTimeToShow = (float) getTimeForX(rowBounds.width+rowBounds.x);
    float MAJOR_TICK_GAP = smallFontTextBoxFactory.get(VisualTreeAnimationComponentUI.formatTime(maxTimeToShow)).getWidth(g) + 20;
    double[] tickPlacement = getTickPlacement();
    double minorTickSpacing = tickPlacement[1];
    double majorTickSpacing = tickPlacement[0];
    for (int index=tickPlacement.length-2; index>=1; index--)
    {
      float x1 = getXForTime(tickPlacement[index]);
      float x2 = getXForTime(2*tickPlacement[index]);
      if (x2-x1 >= MAJOR_TICK_GAP)
      {
        minorTickSpacing = tickPlacement[index+1];
        majorTickSpacing = tickPlacement[index];
        break;
      }
    }

    LinearFunction timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (timeToX == null)
    {
      timeToX = createDefaultFunction();
    }

    // find the next location for a hash mark
    int finalX = rowBounds.x + rowBounds.width;
    // The first major tick is the time at the left inset rounded to the nearest multiple of the
    // major spacing. For example, 7.4 s with a 5 s spacing gives round(1.48) = 1, so 5 s.
    double time = (long) (timeToX.evaluateInverse(insets.left) / majorTickSpacing + 0.5) * majorTickSpacing;
    int x = (int) (getXForTime(time) + 0.5f);
    g.setColor(Color.gray);
    Rectangle2D r = new Rectangle2D.Float();
    // The loop also runs when the start tick lies left of the component; ticks outside the row are not drawn.
    while (x < finalX)
    {
      // Minor ticks between this major tick and the next are 2 pixels long and major ticks 5
      // pixels. Both sit on the top edge when the row is below the tracks and on the bottom edge
      // when it is above. Ticks outside the row are skipped.
      double minorTime = time;
      time += majorTickSpacing;
      int x2 = x;
      int majorX = (int) (getXForTime(time)+0.5f);
      while (x2 < majorX)
      {
        minorTime += minorTickSpacing;
        x2 = (int) (getXForTime(minorTime)+0.5f);
        if (x2 < rowBounds.x || x2 > rowBounds.x+rowBounds.width)
          continue;
        if (below)
          g.drawLine(x2, rowBounds.y+1, x2, rowBounds.y+2);
        else
          g.drawLine(x2, rowBounds.y+rowBounds.height-2, x2, rowBounds.y+rowBounds.height-1);
      }
      if (majorX >= rowBounds.x && majorX <= rowBounds.x+rowBounds.width)
      {
        if (below)
          g.drawLine(majorX, rowBounds.y+1, majorX, rowBounds.y+5);
        else
          g.drawLine(majorX, rowBounds.y+rowBounds.height-5, majorX, rowBounds.y+rowBounds.height-1);
      }
      x = majorX;
      // The label shows the time of the major tick just reached. It is drawn only if its padded
      // box lies entirely inside the row, so labels at the edges are dropped rather than clipped.
      SimpleTextBox textBox = smallFontTextBoxFactory.get(VisualTreeAnimationComponentUI.formatTime(time));
      float width = textBox.getWidth(g) + 5;
      if (below)
        r.setFrame(majorX - width/2,
                   rowBounds.y+6,
                   width,
                   rowBounds.height-6);
      else
        r.setFrame(majorX - width/2,
                   rowBounds.y,
                   width,
                   rowBounds.height-6);
      if (rowBounds.contains(r))
      {
        textBox.setBounds(r);
        textBox.draw(g, false, false);
      }
    }
  }

  public double getTimeForX(int x)
  {
    // When no function is stored yet, createDefaultFunction builds one and stores it as a client
    // property, which fires a property change. The result is narrowed to float precision even
    // though the return type is double.
    LinearFunction timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (timeToX == null)
      timeToX = createDefaultFunction();

    return (float) timeToX.evaluateInverse(x);
  }

  public float getXForTime(double time)
  {
    LinearFunction timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
    if (timeToX == null)
      timeToX = createDefaultFunction();

    return (float) timeToX.evaluate(time);
  }

  public int getTrackForY(int y)
  {
    // The thumb strip and top inset are subtracted, then rows are walked in display order,
    // subtracting each height. For example, with y=45 and 20-pixel rows not inverted: 45-19 = 26,
    // which is not under 20, leaving 6 for track 1. Points above the first row or below the last
    // return -1.
    y -= getThumbHeight() + insets.top;
    if (y < 0)
      return -1;
    if (timeline.isInverted())
    {
      for (int trackIndex=timeline.getTrackCount()-1; trackIndex >= 0; trackIndex--)
      {
        int h = getTrackHeight(timeline.getTimelineTrack(trackIndex));
        if (y < h)
          return trackIndex;
        y -= h;
      }
    }
    else
    {
      for (int trackIndex=0; trackIndex < timeline.getTrackCount(); trackIndex++)
      {
        int h = getTrackHeight(timeline.getTimelineTrack(trackIndex));
        if (y < h)
          return trackIndex;
        y -= h;
      }
    }
    return -1;
  }

  /**
   * Both thumb images are cached for a single height, cachedThumbHeight. A new height returns both
   * to the pool so they are redrawn.
   */
  private transient int cachedThumbHeight = -1;
  private transient BufferedImage thumbImg;
  private transient BufferedImage pressedThumbImg;
  private transient SimpleTextBoxFactory smallFontTextBoxFactory;


  /**
   * Each image is drawn lazily the first time it is needed: a pointer 2*minInset+1 pixels wide
   * that is rectangular from y=1 down to height-minInset and then narrows to a point at the bottom
   * centre. The pressed variant swaps the fill and outline greys.
   */
  protected BufferedImage getThumbImage(int height, boolean isPressed)
  {
    if (cachedThumbHeight != height)
    {
      if (thumbImg != null)
        ImageUtilities.checkinImage(thumbImg);
      if (pressedThumbImg != null)
        ImageUtilities.checkinImage(pressedThumbImg);
      pressedThumbImg = null;
      thumbImg = null;
      cachedThumbHeight = height;
    }
    int minInset = Math.min(insets.left, insets.right);
    Graphics2D g;
    BufferedImage bi;
    if (isPressed)
    {
      if (pressedThumbImg != null)
        return pressedThumbImg;
      pressedThumbImg = ImageUtilities.checkoutImage(minInset*2+1, height, BufferedImage.TYPE_INT_ARGB, true);
      g = pressedThumbImg.createGraphics();
      bi = pressedThumbImg;
    }
    else
    {
      if (thumbImg != null)
        return thumbImg;
      thumbImg = ImageUtilities.checkoutImage(minInset*2+1, height, BufferedImage.TYPE_INT_ARGB, true);
      g = thumbImg.createGraphics();
      bi = thumbImg;
    }
    GeneralPath p = new GeneralPath();
    p.moveTo(0, height - minInset);
    p.lineTo(0, 1);
    p.lineTo(2*minInset, 1);
    p.lineTo(2*minInset, height - minInset);
    p.lineTo(minInset, height);
    p.lineTo(0, height - minInset);

    g.setRenderingHints(VisualComponent.qualityHints);
    if (isPressed)
    {
      g.setColor(Color.darkGray);
      g.fill(p);
      g.setColor(Color.gray);
      g.draw(p);
    }
    else
    {
      g.setColor(Color.gray);
      g.fill(p);
      g.setColor(Color.darkGray);
      g.draw(p);
    }
    g.dispose();
    return bi;
  }

  public float getThumbImageCenter(int height, boolean isPressed)
  {
    // The pointer's tip lies at half its width; subtracting 1 gives the offset used to centre it
    // on the selected time. With insets of 5 the width is 11, so the offset is 4.5.
    return getThumbImage(height, isPressed).getWidth()/2.0f - 1;
  }

  /***
   * Paints the thumb control in screen coordinates.
   *
   * @param g The Graphics2D object used for rendering.
   * @param rowBounds The screen area in which to render the thumb.
   */
  public void paintThumb(Graphics2D g, Rectangle rowBounds)
  {
    // The pointer image is shifted so its tip sits over the selected time. A line is then drawn
    // from under the thumb down through every track row plus two pixels, clamped to the row's last
    // pixel.
    BufferedImage img = getThumbImage(rowBounds.height, thumbIsSelected);
    float dx = getXForTime(selectedTime) - getThumbImageCenter(rowBounds.height, thumbIsSelected);
    g.translate(dx, 0);
    g.drawImage(img, 0, rowBounds.y, null);
    g.translate(-dx, 0);

    int x = (int) (getXForTime(selectedTime)+0.5f);
    if (x > rowBounds.x + rowBounds.width-1)
      x = rowBounds.x + rowBounds.width-1;
    g.drawLine(x, rowBounds.y + rowBounds.height, x, rowBounds.y + rowBounds.height+getTrackHeights()+2);
    // The time label is shown only while the thumb is pressed and the timeline asks for it. It is
    // placed right of the line and flipped to the left when either end leaves the row, tested at
    // the row's vertical middle. For example, with x=390, minInset 5, width 40 and the row ending
    // at 395, the box moves to start at 390-5-3-43 = 339.
    if (thumbIsSelected && timeline.isPaintingThumbTime())
    {
      if (smallFontTextBoxFactory == null)
        smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11, Color.black, true, true);
      SimpleTextBox textBox = smallFontTextBoxFactory.get(
        VisualTreeAnimationComponentUI.formatTime(selectedTime));
      if (textBox == null)
      {
        textBox = new SimpleTextBox("Default", getTicksAndLabelsHeight() -3, "0", Color.black, true);
      }
      float width = textBox.getWidth(g);
      int minInset = Math.min(insets.left, insets.right);
      Rectangle2D textBounds = new Rectangle2D.Float(x+minInset+3, rowBounds.y-1,
                                                 width + 3, rowBounds.height);
      if (!rowBounds.contains(textBounds.getX(), rowBounds.y+rowBounds.height/2)
        || !rowBounds.contains(textBounds.getX()+textBounds.getWidth(), rowBounds.y+rowBounds.height/2))
      {
        float rectWidth = width+3;
        textBounds.setFrame(x - minInset - 3 - rectWidth,
                            rowBounds.y-1,
                            rectWidth,
                            rowBounds.height);
      }
      textBox.setBounds(textBounds);
      g.setColor(defaultEntryColor[2]);
      g.fill(textBounds);
      g.setColor(Color.black);
      g.draw(textBounds);
      textBox.draw(g, false, false);
    }
  }

  PropertyChangeListener propertyListener = new PropertyChangeListener() {
    public void propertyChange(final PropertyChangeEvent e)
    {
      // Events fired off the event dispatch thread are re-posted to it, so every state change
      // below happens on the EDT.
      if (!SwingUtilities.isEventDispatchThread())
      {
        MiscAWT.invokeLater(new Runnable()
        {
          public void run()
          {
            propertyChange(e);
          }
        });
        return;
      }
      String name = e.getPropertyName();
      if (name.equals("paint thumb time"))
      {
        repaintThumb(selectedTime);
      }
      else if (name.equals("timeline zoom") || name.equals("waveform"))
      {
        notifyTimeChanged();
      }
      else if (name.equals("fps property"))
      {
        timeline.repaint();
      }
      else if (name.equals("track count property"))
      {
        timeline.revalidate();
      }
      else if (name.equals("selected time"))
      {
        // The selected time is copied, then the function is adjusted so the thumb stays near the
        // view. inNotification is raised so the TIME_TO_X_FUNCTION event fired by proofFunction's
        // putClientProperty returns early instead of rebuilding the mapping through
        // notifyTimeChanged.
        selectedTime = (float) timeline.getSelectedTime();
        LinearFunction timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
        inNotification ++;
        if (timeToX != null)
        {
          timeToX = proofFunction(timeToX);
        }
        inNotification--;
        repaintThumb(((Number)e.getOldValue()).floatValue());
        repaintThumb(((Number)e.getNewValue()).floatValue());
      }
      else if (name.equals(TIME_TO_X_FUNCTION))
      {
        if (inNotification > 0)
        {
          return;
        }
        LinearFunction oldF = (LinearFunction) e.getOldValue();
        LinearFunction newF = (LinearFunction) e.getNewValue();
        // The mapping is rebuilt only when the function actually changed or one side is null, so
        // storing an equal function doesn't repaint everything again.
        if (oldF == null || newF == null || !oldF.equals(newF))
        {
          notifyTimeChanged();
        }
      }
    }

  };
  private int inNotification = 0;

  /**
   * All caches are marked dirty, then the function is rebuilt so the selected time keeps its
   * current x, or the component centre if there is no function yet. The try/finally restores
   * inNotification even when something throws, so later mapping events are not ignored from then
   * on.
   */
  public void notifyTimeChanged()
  {
    inNotification++;
    try
    {
      makeTracksDirty();
      makeTicksAndLabelsDirty();

      float newZoom = timeline.getZoom();
        double duration = timeline.getDuration();
        LinearFunction timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
        int oldX;
        if (timeToX == null) {
          oldX = timeline.getWidth() / 2;
        }
        else {
          oldX = (int) (timeToX.evaluate(selectedTime) + 0.5);
        }
        // Zoom 0 fits the visible width and zoom 1 gives every frame tickLength pixels, and the
        // result never drops below the visible width. For example, a width of 410 gives a minimum
        // of 400; 10 s at 24 fps with a tick length of 2 gives 480; zoom 0.5 gives 440 pixels, a
        // slope of 44 px/s.
        float minWidth = timeline.getWidth() - insets.left - insets.right;
        float maxWidth = (float) (duration * timeline.getFPS() * timeline.getTickLength());
        float realWidth = (1 - newZoom) * minWidth + newZoom * maxWidth;
        if (realWidth < minWidth)
          realWidth = minWidth;
        float slope = (float) (realWidth / duration);

        timeToX = new LinearFunction(selectedTime, oldX, selectedTime+5, oldX + slope * 5);
        timeToX = proofFunction(timeToX);
        timeline.putClientProperty(TIME_TO_X_FUNCTION, timeToX);
        timeline.repaint();
    }
    finally
    {
      inNotification--;
    }
  }

  /**
   * The whole component is repainted, so the time argument doesn't narrow the area.
   */
  public void repaintThumb(float time)
  {
    timeline.repaint();
  }

  /**
   * Builds the same zoom-based slope as notifyTimeChanged, anchored with the selected time at the
   * component centre. A zero duration is treated as 1 to avoid dividing by zero. The result is
   * proofed and stored as the client property.
   */
  private LinearFunction createDefaultFunction()
  {
    float duration = (float) timeline.getDuration();
    if (duration == 0.0)
      duration = 1.0f;

    float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - insets.left - insets.right;
    float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
    float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
    if (realWidth < minWidth)
      realWidth = minWidth;
    float slope = realWidth / duration;

    LinearFunction timeToX = new LinearFunction(selectedTime, timeline.getWidth()/2, selectedTime+5, timeline.getWidth()/2 + slope*5);
    timeToX = proofFunction(timeToX);
    timeline.putClientProperty(TIME_TO_X_FUNCTION, timeToX);
    return timeToX;
  }

  /**
   * There are two passes. The first keeps the selected time at least 50 pixels inside both insets
   * by re-anchoring it at left+50 or right-50. The second keeps the view within 0..duration by
   * pinning time 0 to the left inset or the duration to the right inset. The second pass wins, so
   * near either end the thumb can sit closer than 50 pixels.
   */
  private LinearFunction proofFunction(LinearFunction timeToX)
  {
    int right = timeline.getWidth() - insets.right;
    float duration = (float) timeline.getDuration();
    if (duration == 0.0)
      duration = 1.0f;
    int x = (int) (timeToX.evaluate(selectedTime) + 0.5);
    if (x < insets.left + 50)
    {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - insets.left - insets.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
      if (realWidth < minWidth)
        realWidth = minWidth;
      float slope = realWidth / duration;
      timeToX = new LinearFunction(selectedTime,
                                   insets.left+50,
                                   selectedTime+2,
                                   insets.left+50+slope*2);
    }
    else if (x > right-50)
    {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - insets.left - insets.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
      if (realWidth < minWidth)
        realWidth = minWidth;
      float slope = realWidth / duration;
      timeToX = new LinearFunction(selectedTime,
                                   right-50,
                                   selectedTime+2,
                                   right-50+slope*2);
    }
    // Example with right = 405, slope 44 and selected time 1 s: x = 380 is past 355, so 1 s is
    // moved to 355. The left inset then maps to about -6.95 s, so time 0 is pinned to x=5, leaving
    // the thumb at 49.
    if (timeToX.evaluateInverse(insets.left) < 0)
    {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - insets.left - insets.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
      if (realWidth < minWidth)
        realWidth = minWidth;
      float slope = realWidth / duration;
      timeToX = new LinearFunction(0, insets.left, 5, insets.left+5*slope);
    }
    else if (timeToX.evaluateInverse(right) > duration)
    {
      float zoom = timeline.getZoom();
      float minWidth = timeline.getWidth() - insets.left - insets.right;
      float maxWidth = duration * timeline.getFPS() * timeline.getTickLength();
      float realWidth = (1 - zoom) * minWidth + zoom * maxWidth;
      if (realWidth < minWidth)
        realWidth = minWidth;
      float slope = realWidth / duration;
      timeToX = new LinearFunction(duration, right, duration + 5, right + 5*slope);
    }
    // Storing the function fires a TIME_TO_X_FUNCTION property change, which callers suppress by
    // raising inNotification beforehand.
    timeline.putClientProperty(TIME_TO_X_FUNCTION, timeToX);
    return timeToX;
  }

  /**
   * draggedRectangle is the rubber band in component coordinates and is null when none is active.
   * thumbIsSelected is true while the mouse holds the thumb, which selects the pressed image and
   * the time label.
   */
  Rectangle draggedRectangle = null;
  boolean thumbIsSelected = false;
  MouseInputAdapter mouseListener = new MouseInputAdapter()
  {
    // Once a press starts on the thumb or on the track area, draggingThumb or draggingOther locks
    // later drags to that role until release, even if the pointer crosses into the other area.
    boolean draggingThumb = false;
    Rectangle[] selectedBounds;
    boolean draggingOther = false;
    boolean restrictDraggingVertically = false;
    double clickedTime = -1;

    // Drag and drop support.

    public void mouseDragged(MouseEvent e)
    {
      // Drags reuse mousePressed, which tells presses and drags apart by event ID.
      mousePressed(e);
    }

    public void mouseExited(MouseEvent e)
    {
      lastEdge = NO_EDGE;
      timeline.setCursor(NORMAL_CURSOR);
    }
    // lastEdge starts at -1, which matches no edge constant, so the first mouseMoved sets the
    // cursor.
    int lastEdge = -1;
    int NO_EDGE = 0;
    int LEFT_EDGE = 1;
    int RIGHT_EDGE = 2;
    Cursor RIGHT_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    Cursor LEFT_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    Cursor NORMAL_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    /**
     * Returns the edge at the given location together with
     * the track and child index it belongs to.
     *
     * @param e The mouse event
     * @return <code>NO_EDGE</code>, <code>LEFT_EDGE</code> or
     *    <code>RIGHT_EDGE</code>, followed by the track index and the
     *    child index (both -1 if there is no edge).
     */
    private int[] getDraggableEdge(MouseEvent e)
    {
      // Only mutable tracks are checked. An entry edge within 4 pixels either side of the pointer
      // counts. Start edges are tested before end edges, and the first child in index order wins.
      int trackIndex = getTrackForY(e.getPoint().y);
      if (trackIndex != -1 && timeline.isTrackMutable(trackIndex)) {
        TimelineTrack track = timeline.getTimelineTrack(trackIndex);
        int x = e.getPoint().x;
        double minT = getTimeForX(x - 4);
        double maxT = getTimeForX(x + 4);
        for (int childIndex = 0; childIndex < track.getChildCount(); childIndex++) {
          double edgeTime = track.getStartTimeOfChild(childIndex);
          if (minT < edgeTime && edgeTime < maxT) {
            return new int[] {LEFT_EDGE, trackIndex, childIndex};
          }
          edgeTime += track.getDurationOfChild(childIndex);
          if (minT < edgeTime && edgeTime < maxT) {
            return new int[] {RIGHT_EDGE, trackIndex, childIndex};
          }
        }
        return new int[] {NO_EDGE, -1, -1};
      }
      return new int[] {NO_EDGE, -1, -1};
    }

    public void mouseMoved(MouseEvent e) {
      // See if the cursor should be a different cursor.
      int edge = getDraggableEdge(e)[0];
      if (edge != lastEdge) {

        if (edge == LEFT_EDGE) {
          timeline.setCursor(LEFT_CURSOR);
        }
        else if (edge == RIGHT_EDGE) {
          timeline.setCursor(RIGHT_CURSOR);
        }
        else {
          timeline.setCursor(NORMAL_CURSOR);
        }

        lastEdge = edge;
      }

      DocumentNode entry = getEntryAtPoint(e.getX(), e.getY());
      if (entry instanceof Nameable)
      {
        TimelineTrack parentTrack = (TimelineTrack) entry.getParent();
        double d = parentTrack.getDurationOfChild(parentTrack.getIndex(entry));
        // The tooltip shows the escaped entry name and its duration truncated, not rounded, to
        // hundredths, so 3.14159 becomes 3.14.
        d = (int) (d * 100)/100.0;
        String duration = Strings.Get("DURATION", d);
        String text = "<html>" + escapeHtml(entry.getName()) + "<BR>" + duration + "</html>";
        timeline.setToolTipText(text);
      }
      else
      {
        timeline.setToolTipText(null);
      }
    }

    public void mouseReleased(MouseEvent e)
    {
      thumbIsSelected = false;
      draggingInsideSelection = false;

      boolean didWork = false;
      selectedBounds = null;
      // A pending entry drag is committed with its time shift and, unless the selection spans
      // tracks, a track shift of dragOverTrack minus clickedTrack. All drag state is then reset.
      if (draggedTimeDisplacement != 0.0 && draggedObjects.size() > 0)
      {
        Vector list = new Vector();
        list.addAll(draggedObjects);
        int trackDisplacement = 0;
        if (!restrictDraggingVertically)
        {
          trackDisplacement = dragOverTrack-clickedTrack;
        }
        makeTracksDirty();
        timeline.translateEntries(list, draggedTimeDisplacement, trackDisplacement, null);
        timeline.repaint();
        didWork = true;
      }

      if (draggedRectangle != null)
      {
        draggedRectangle = null;
        timeline.repaint();
      }

      draggingThumb = false;
      draggingOther = false;
      clickedEntry = -1;
      clickedTrack = -1;
      dragOverTrack = -1;
      draggedObjects.clear();
      draggedTimeDisplacement = 0.0;
      draggedObjects.clear();
      repaintThumb(selectedTime);

      // The context menu opens on release only when the release is a popup trigger and no drag was
      // committed.
      if (!didWork && ScrollablePreview.isPopupTrigger(e))
      {
        draggedTimeDisplacement = 0;
        timeline.showContextualMenu(e);
      }
    }

    /**
     * Stores as no edge, -1, -1 or as
     * LEFT_EDGE/RIGHT_EDGE, <track index>, <child index>
     */
    int[] draggingEdge = new int[] {NO_EDGE, -1, -1};
    // clickLoc is the press point; vertical offsets and rubber-band corners are measured from it.
    Point clickLoc;

    private boolean draggingInsideSelection = false;
    // These hold the resized entry's span at press time. During the drag the untouched edge stays
    // fixed, and min/max let the dragged edge cross it: for an entry at 2-5 s, dragging the left
    // edge to 6 s gives 5-6 s.
    float originalStartTime;
    float originalEndTime;
    // The method handles presses and drags in order: popup trigger, press location and vertical
    // offset, edge resizing, time-selection update, then either the entry area (moving entries,
    // rubber band or click selection) or the thumb area.
    public void mousePressed(MouseEvent e)
    {
      if (ScrollablePreview.isPopupTrigger(e))
      {
        timeline.showContextualMenu(e);
        return;
      }

      timeline.requestFocus();
      if (e.getID() == MouseEvent.MOUSE_PRESSED)
      {
        clickLoc = e.getPoint();
      }
      else if (e.getID() == MouseEvent.MOUSE_DRAGGED)
      {
        if (clickLoc == null)
        {
          clickLoc = e.getPoint();
        }
        if (restrictDraggingVertically)
          draggedYOffset = 0;
        else
        {
          draggedYOffset = e.getPoint().y - clickLoc.y;
        }
      }
      if (e.getID() == MouseEvent.MOUSE_PRESSED)
      {
        draggingEdge = getDraggableEdge(e);
        if (draggingEdge[0] != NO_EDGE)
        {
          TimelineTrack edgeTrack = timeline.getTimelineTrack(draggingEdge[1]);
          originalStartTime = (float) edgeTrack.getStartTimeOfChild(draggingEdge[2]);
          originalEndTime = (float) (originalStartTime + edgeTrack.getDurationOfChild(draggingEdge[2]));
          return;
        }
      }
      else if (draggingEdge[0] != NO_EDGE && e.getID() == MouseEvent.MOUSE_DRAGGED)
      {
        MutableTimelineTrack mutableTrack = (MutableTimelineTrack) timeline.getTimelineTrack(draggingEdge[1]);
        makeTrackDirty(mutableTrack);
        double time = getTimeForX(e.getPoint().x);
        if (time < 0)
        {
          time = 0;
        }
        float newStart, newEnd;
        if (draggingEdge[0] == LEFT_EDGE)
        {
          newStart = (float) Math.min(time, originalEndTime);
          newEnd = (float) Math.max(time, originalEndTime);
        }
        else
        {
          newStart = (float) Math.min(time, originalStartTime);
          newEnd = (float) Math.max(time, originalStartTime);
        }
        float startX = getXForTime(newStart);
        float endX = getXForTime(newEnd);
        if (endX < ON_SCREEN_MIN_PIXELS && startX < 0) // the entry is about to go off screen on the left or right.
        {
          // For example, when the end maps to x=12 and the start is off-screen, the end is pinned
          // to x=30 and converted back to a time, so 30 pixels of the entry stay visible.
          endX = ON_SCREEN_MIN_PIXELS;
          newEnd = (float) getTimeForX((int) (endX+0.5f));
        }
        else if (startX > timeline.getWidth()-ON_SCREEN_MIN_PIXELS && endX > timeline.getWidth())
        {
          startX = timeline.getWidth()-ON_SCREEN_MIN_PIXELS;
          newStart = (float) getTimeForX((int) (startX+0.5f));
        }
        timeline.resizeEntry(mutableTrack, draggingEdge[2], newStart, newEnd);
        timeline.repaint();
        return;
      }

      int x = e.getPoint().x;
      int y = e.getPoint().y;
      y -= insets.top;

      int thumbHeight = getThumbHeight();
      double time = getTimeForX(x);
      if (time < 0)
      {
        time = 0;
      }
      // Pressing inside a non-empty time selection keeps it so the thumb can scrub within it.
      // Pressing elsewhere, or when the span is within 0.00001, collapses the selection to the
      // clicked time, and the thumb branch later extends its end.
      if (e.getID() == MouseEvent.MOUSE_PRESSED && timeline.isTimeSelectionEnabled())
      {
        double min = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
        double max = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
        if (max-min > 0.00001)
        {
          if (min < time && time < max)
          {
            draggingInsideSelection = true;
          }
          else
          {
            timeline.setSelectionStartTime(time);
            timeline.setSelectionEndTime(time);
            draggingInsideSelection = false;
          }
        }
        else
        {
          timeline.setSelectionStartTime(time);
          timeline.setSelectionEndTime(time);
        }
      }
      // The entry area is used when the press is below the thumb strip, the thumb isn't already
      // being dragged and the timeline has a selection model. After that, draggingOther keeps
      // every later drag here.
      if ( (y >= thumbHeight && !draggingThumb
            && timeline.getSelectionModel() != null) || draggingOther)
      {
        draggingOther = true;
        y -= thumbHeight;
        if (clickedTrack != -1 && clickedEntry != -1)
        {
          // The shift is the current time minus the time at the press, limited so the clicked
          // entry doesn't start before 0.
          draggedTimeDisplacement = getTimeForX(x) - clickedTime;
          AudioEntry entry = ((AudioTrack) timeline.getTimelineTrack(clickedTrack)).getAudioEntry(clickedEntry);
          if (draggedTimeDisplacement + entry.getStartTime() < 0.0)
            draggedTimeDisplacement = -entry.getStartTime();
          // prevent the box from being moved too far to the right or left.
          if (selectedBounds == null)
          {
            // The selection's bounds are captured once per gesture, from the entries' positions
            // before the drag, and cleared on release.
            Vector v = new Vector();
            DocumentNode[] selected = selectionModel.getSelection();
            for (int index=0; index < selected.length; index++)
            {
              Rectangle bounds = getBounds(selected[index]);
              if (bounds != null)
                v.add(bounds);
            }
            selectedBounds = (Rectangle[]) v.toArray(new Rectangle[v.size()]);
          }
          // If the same pixel shift would leave fewer than ON_SCREEN_MIN_PIXELS of an entry on
          // screen, the shift is limited to the allowed pixel amount converted to time. For
          // example, an entry at x=50 that is 40 pixels wide, dragged 100 pixels left, stops at
          // x=-10, so dx = -60.
          for (int index=0; index < selectedBounds.length; index++)
          {
            Rectangle shifted = new Rectangle(selectedBounds[index]);
            // if the mouse moves, then offset the selection by exactly
            // the number of pixels the mouse moves, even if the selection
            // is entirely offscreen.
            shifted.x += e.getX() - clickLoc.x;
            // if the entry is about to go off screen on the left or right, adjust
            if (shifted.x + shifted.width < ON_SCREEN_MIN_PIXELS)
            {
              shifted.x = ON_SCREEN_MIN_PIXELS - shifted.width;
              if (shifted.x < 0)
              {
                int dx = shifted.x - selectedBounds[index].x;
                draggedTimeDisplacement = Math.max(draggedTimeDisplacement,
                                                   getTimeForX(dx+clickLoc.x) - getTimeForX(clickLoc.x));
              }
            }
            else if (shifted.x > timeline.getWidth()-ON_SCREEN_MIN_PIXELS)
            {
              shifted.x = timeline.getWidth()-ON_SCREEN_MIN_PIXELS;
              if (shifted.x + shifted.width > timeline.getWidth())
              {
                int dx = shifted.x - selectedBounds[index].x;
                draggedTimeDisplacement = Math.min(draggedTimeDisplacement,
                                                   getTimeForX(dx+clickLoc.x) - getTimeForX(clickLoc.x));
              }
            }
          }

          // The row under the pointer is found in display order, with y already reduced by the
          // inset and thumb strip; moving the loop index past its end ends the loop. When y is
          // outside every row, dragOverTrack keeps its previous value.
          if (timeline.isInverted())
          {
            for (int trackIndex=timeline.getTrackCount()-1; trackIndex>=0; trackIndex--)
            {
              TimelineTrack track = timeline.getTimelineTrack(trackIndex);
              int trackHeight = getTrackHeight(track);
              if (y < trackHeight)
              {
                dragOverTrack = trackIndex;
                trackIndex = -1; // break
              }
              y -= trackHeight;
            }
          }
          else
          {
            for (int trackIndex=0; trackIndex < timeline.getTrackCount(); trackIndex++)
            {
              TimelineTrack track = timeline.getTimelineTrack(trackIndex);
              int trackHeight = getTrackHeight(track);
              if (y < trackHeight)
              {
                dragOverTrack = trackIndex;
                trackIndex = timeline.getTrackCount(); // break
              }
              y -= trackHeight;
            }
          }
          timeline.repaint();
          return;
        }
        else if (e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
          if (draggedRectangle == null)
          {
            draggedRectangle = new Rectangle();
          }
          // Rectangle.add normalises the box from the press point to the current point for drags
          // in any direction. The selection is replaced by every entry whose bounds intersect it.
          draggedRectangle.setFrame(clickLoc.x, clickLoc.y, 0, 0);
          draggedRectangle.add(e.getPoint());
          Vector list = new Vector();
          for (int trackIndex=0; trackIndex<timeline.getTrackCount();trackIndex++)
          {
            TimelineTrack track = timeline.getTimelineTrack(trackIndex);
            for (int childIndex=0; childIndex<track.getChildCount(); childIndex++)
            {
              Rectangle bounds = getBounds(track.getChildAt(childIndex));
              if (draggedRectangle.intersects(bounds))
              {
                list.add(track.getChildAt(childIndex));
              }
            }
          }
          selectionModel.setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
          timeline.repaint();
          return;
        }
        // A plain press or drag walks rows in display order to the row under y. Each entry whose
        // closed time interval contains the time is selected in turn, and on a press a selected,
        // draggable entry becomes the drag candidate.
        int a=0;
        if (timeline.isInverted())
        {
          a = timeline.getTrackCount() - 1;
        }
        for (; a>=0 && a < timeline.getTrackCount(); )
        {
          TimelineTrack track = timeline.getTimelineTrack(a);
          int trackHeight = getTrackHeight(track);
          if (y < trackHeight)
          {
            for (int childIndex=0; childIndex<track.getChildCount(); childIndex++)
            {
              double start = track.getStartTimeOfChild(childIndex);
              double length = track.getDurationOfChild(childIndex);
              if (time >= start && time <= (start+length))
              {
                selectTrackEntry(track, childIndex,
                                 e.isShiftDown(),
                                 (OSTricks.usingMac ? e.isMetaDown() : e.isControlDown()));
                if (e.getID() == MouseEvent.MOUSE_PRESSED && timeline.isDraggingSupported(a, childIndex))
                {
                  DocumentNode entry = timeline.getTimelineTrack(a).getChildAt(childIndex);
                  if (selectionModel.contains(entry))
                  {
                    clickedTrack = a;
                    clickedEntry = childIndex;
                  }
                }
              }
            }
            if (clickedEntry != -1 && clickedTrack != -1)
            {
              draggedObjects.clear();
              draggedTimeDisplacement = 0;
              clickedTime = getTimeForX(x);
              // Every selected and draggable entry on any track joins draggedObjects, so the whole
              // selection moves with the clicked entry.
              for (int otherTrackIndex=0; otherTrackIndex<timeline.getTrackCount(); otherTrackIndex++)
              {
                TimelineTrack otherTrack = timeline.getTimelineTrack(otherTrackIndex);
                for (int childIndex=0; childIndex<otherTrack.getChildCount(); childIndex++)
                {
                  DocumentNode entry = otherTrack.getChildAt(childIndex);
                  if (selectionModel.contains(entry) && timeline.isDraggingSupported(otherTrackIndex, childIndex))
                  {
                    draggedObjects.add(entry);
                  }
                }
              }
            }
            // When the selection spans tracks, vertical movement is disabled and a drag only
            // shifts time.
            restrictDraggingVertically = doesSelectionSpanAcrossTracks();
            return;
          }
          y -= trackHeight;
          if (timeline.isInverted())
          {
            a--;
          }
          else
          {
            a++;
          }
        }
      }
      else
      {
        // In the thumb area the time is clamped to 0..duration. Inside a selection it is kept
        // within that selection; otherwise it becomes the selection end, so dragging from a press
        // marks out a range.
        thumbIsSelected = true;
        double duration = timeline.getDuration();
        if (time > duration)
          time = duration;
        if (timeline.isTimeSelectionEnabled())
        {
          double min = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
          double max = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
          if (draggingInsideSelection)
          {
            // keep the time within the existing selection
            time = Math.max(time, min);
            time = Math.min(time, max);
          }
          else
            timeline.setSelectionEndTime(time);
        }
        timeline.setSelectedTime(time);
        draggingThumb = true;
      }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

  };

  protected boolean doesSelectionSpanAcrossTracks()
  {
    // Each selected entry whose track is on this timeline is paired with selected entries from
    // position index+index onward. The method returns true at the first pair whose tracks are both
    // on this timeline and differ.
    DocumentNode[] selected = selectionModel.getSelection();
    for (int index=0; index < selected.length; index++)
    {
      DocumentNode parent = selected[index].getParent();
      if (parent instanceof TimelineTrack)
      {
        for (int trackIndex=0; trackIndex < timeline.getTrackCount(); trackIndex++)
        {
          if (timeline.getTimelineTrack(trackIndex) == parent)
          {
            for (int j=index+index; j<selected.length; j++)
            {
              DocumentNode o2parent = selected[j].getParent();
              if (o2parent instanceof TimelineTrack)
              {
                for (int i=0; i < timeline.getTrackCount(); i++)
                {
                  if (timeline.getTimelineTrack(i) == o2parent && parent != o2parent)
                  {
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * The multi-select key (Meta on Mac, Ctrl elsewhere, chosen by the caller) toggles the entry.
   * Shift selects every entry of this track between the earlier-starting and the later-ending of
   * the leading and clicked entries; for example, leading 2-4 s and clicked 8-9 s give the entries
   * between 2 and 9 s. A leading entry on another track gives a single selection. A plain click
   * replaces the selection.
   */
  protected void selectTrackEntry(TimelineTrack track, int indexOfTrack,
                                  boolean isShiftDown, boolean isMultiSelectDown)
  {
    if (selectionModel == null)
      return;

    DocumentNode trackToSelect = track.getChildAt(indexOfTrack);
    DocumentNode[] array = new DocumentNode[] {trackToSelect};
    if (isMultiSelectDown)
    {
      if (selectionModel.contains(array))
        selectionModel.removeObjects(array);
      else
        selectionModel.addObjects(array);
    }
    else if (isShiftDown)
    {
      DocumentNode leading = selectionModel.getLeadingSelection();
      if (leading == trackToSelect)
      {
        selectionModel.setSingleSelection(trackToSelect);
      }
      else
      {
        int indexOfLeading = track.getIndex(leading);
        if (indexOfLeading == -1)
        {
          selectionModel.setSingleSelection(trackToSelect);
        }
        else
        {
          int indexOfFirst = indexOfTrack;
          int indexOfSecond = indexOfLeading;
          if (track.getStartTimeOfChild(indexOfFirst) > track.getStartTimeOfChild(indexOfSecond))
          {
            indexOfFirst = indexOfLeading;
            indexOfSecond = indexOfTrack;
          }
          double startTime = track.getStartTimeOfChild(indexOfFirst);
          double endTime = track.getStartTimeOfChild(indexOfSecond)+track.getDurationOfChild(indexOfSecond);
          DocumentNode[] newSelection = JTimeline.getEntriesBetween(track, startTime, endTime);
          selectionModel.setSelection(newSelection);
        }
      }
    }
    else
    {
      selectionModel.setSelection(array);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void installUI(JComponent c)
  {
    // The same adapter serves both mouse and motion events. uninstallUI removes exactly the
    // listeners added here.
    c.addPropertyChangeListener(propertyListener);
    c.addMouseListener(mouseListener);
    c.addMouseMotionListener(mouseListener);
    c.addFocusListener(focusListener);
    c.addComponentListener(componentListener);
    super.installUI(c);
  }

  /**
   * The component's width enters both the slope and the anchor positions, so moves and resizes
   * rebuild the mapping.
   */
  ComponentListener componentListener = new ComponentListener()
  {
    public void componentHidden(ComponentEvent e)
    {
      //  ignore
    }

    public void componentMoved(ComponentEvent e)
    {
      notifyTimeChanged();
    }

    public void componentResized(ComponentEvent e)
    {
      notifyTimeChanged();
    }

    public void componentShown(ComponentEvent e)
    {
    }
  };

  /**
   * Focus changes repaint the component so the focus ring drawn in paint appears or disappears.
   */
  FocusListener focusListener = new FocusListener()
  {
    public void focusGained(FocusEvent e)
    {
      timeline.repaint();
    }

    public void focusLost(FocusEvent e)
    {
      timeline.repaint();
    }
  };

  /**
   * {@inheritDoc}
   */
  public void uninstallUI(JComponent c)
  {
    c.removePropertyChangeListener(propertyListener);
    c.removeMouseListener(mouseListener);
    c.removeMouseMotionListener(mouseListener);
    c.removeFocusListener(focusListener);
    c.removeComponentListener(componentListener);
    super.uninstallUI(c);
  }


  /**
   * Returns the candidate spacings, in seconds, between tick marks,
   * ordered from largest to smallest.  The last entry is the length
   * of one frame.
   *
   * @return The tick spacings.
   */
  public double[] getTickPlacement()
  {
    // The array is freshly allocated on every call; at 25 fps the last entry is 0.04 s.
    return new double[]{86400,43200,21600,3600,1800,600,300,60,30,10,5,1,1.0/timeline.getFPS()};
  }

  /**
   * Returns the object at the given location,
   * returning <code>null</code> if no such
   * object was found.
   *
   * @param x The x screen coordinate at which to get the object.
   * @param y The y screen coordinate at which to get the object.
   * @return The object under the given point.
   */
  public DocumentNode getEntryAtPoint(int x, int y)
  {
    int trackIndex = getTrackForY(y);
    if (trackIndex == -1)
    {
      return null;
    }
    TimelineTrack track = timeline.getTimelineTrack(trackIndex);
    if (track == null)
    {
      return null;
    }
    double time = getTimeForX(x);
    // Intervals are closed, so touching or overlapping entries resolve to the lowest child index.
    for (int childIndex=0; childIndex<track.getChildCount(); childIndex++)
    {
      double startTime = track.getStartTimeOfChild(childIndex);
      double endTime = startTime+track.getDurationOfChild(childIndex);
      if (startTime <= time && time <= endTime)
      {
        return track.getChildAt(childIndex);
      }
    }
    return null;
  }

  /**
   * Escapes markup characters so a name can be shown inside an HTML tooltip.
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
      return null;
    // Ampersands are replaced first so the entities added by the later replacements aren't escaped
    // again. A null name passes through as null.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * These fields hold the shared drag state: the entries being moved, their time shift (0 means
   * nothing is shown as moved), the vertical pixel offset, and the row indices under the pointer
   * and at the press (-1 when there is none). paint and paintTrack read them.
   */
  Vector draggedObjects = new Vector();

  double draggedTimeDisplacement = 0.0;

  int draggedYOffset = 0;
  
  int dragOverTrack = -1;

  int clickedTrack = -1;

  int clickedEntry = -1;

  /**
   * A half-alpha wash that dims the original positions of dragged entries.
   */
  private final AlphaComposite translucent = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

  /**
   * The key under which each track node keeps its CachedImage as a transient value.
   */
  private static final String CACHED_IMAGE_KEY = "timeline ui cached image key";

  protected void renderTrack(Graphics2D g, int trackNumber, Rectangle rowBounds)
  {
    // Only DocumentNode tracks are cached; other tracks are painted directly on every paint.
    TimelineTrack track = timeline.getTimelineTrack(trackNumber);
    CachedImage cached = null;
    if (track instanceof DocumentNode)
    {
      DocumentNode node = (DocumentNode) track;
      cached = (CachedImage) node.getTransientValue(CACHED_IMAGE_KEY);
      if (cachedImageInvalid(cached, rowBounds))
      {
        if (cached == null)
          cached = new CachedImage();
        if (cached.img != null)
          ImageUtilities.checkinImage(cached.img);
        // Painting uses bounds one pixel narrower, and one pixel shorter for the bottom row in
        // display order, because a drawn rectangle outline covers width+1 by height+1 pixels; this
        // keeps those edges inside the image. The full bounds are stored afterwards so isValid
        // compares against the real row.
        cached.rowBounds = (Rectangle) rowBounds.clone();
        cached.rowBounds.width--;

        if ((trackNumber == 0 && timeline.isInverted()) ||
          (trackNumber == timeline.getTrackCount()-1 && !timeline.isInverted()))
          cached.rowBounds.height--;

        cached.img = ImageUtilities.checkoutImage(rowBounds.width, rowBounds.height, BufferedImage.TYPE_INT_ARGB, true);
        cached.timeToX = (LinearFunction) timeline.getClientProperty(TIME_TO_X_FUNCTION);
        cached.selectedStart = timeline.getSelectionStartTime();
        cached.selectedEnd = timeline.getSelectionEndTime();
        Graphics2D g2 = cached.img.createGraphics();
        g2.translate(-rowBounds.x, -rowBounds.y);
        if (cached.rowBounds != null)
        {
          paintTrack(g2, trackNumber, cached.rowBounds);
        }
        g2.dispose();

        cached.rowBounds = (Rectangle) rowBounds.clone();

        node.setTransientValue(CACHED_IMAGE_KEY, cached);
      }
      if (cached.img != null)
      {
        // The image is passed to ImageLoader.loadImage before it is drawn.
        ImageLoader.loadImage(cached.img);
        g.drawImage(cached.img, rowBounds.x, rowBounds.y, null);
        return;
      }
    }

    paintTrack(g, trackNumber, rowBounds);
  }

  protected boolean cachedImageInvalid(CachedImage c, Rectangle rowBounds)
  {
    // A missing cache, a released image or a failed isValid each force a redraw.
    return (c == null || c.img == null || !c.isValid(rowBounds));
  }

  private final Color trackBackgroundColor = new Color(191, 220, 218);
  private final Color audioBackgroundColor = new Color(204, 207, 218);

  /**
   * Audio tracks get their own background color so they stand out from the other tracks.
   */
  public Color getTrackBackgroundColor(int trackNumber)
  {
    if (timeline.getTimelineTrack(trackNumber) instanceof AudioTrack)
      return audioBackgroundColor;
    return trackBackgroundColor;
  }

  public boolean entryIsSelected(DocumentNode entry)
  {
    if (selectionModel != null && selectionModel.contains(entry))
      return true;
    return false;
  }

  /**
   * The row is filled and outlined, then clipped just inside its left border. Zero-duration
   * entries are skipped, and spans are clamped to the insets; entries entirely out of view end up
   * with no width and aren't drawn.
   */
  public void paintTrack(Graphics2D g, int trackNumber, Rectangle rowBounds)
  {
    TimelineTrack track = timeline.getTimelineTrack(trackNumber);
    g.setColor(getTrackBackgroundColor(trackNumber));
    g.fill(rowBounds);
    g.setColor(Color.darkGray);
    g.draw(rowBounds);
    Shape oldClip = g.getClip();
    g.clipRect(rowBounds.x+1, rowBounds.y, rowBounds.width-1, rowBounds.height);
    DocumentNode entry = null;
    for (int childIndex = 0; childIndex < track.getChildCount(); childIndex++)
    {
      double start = track.getStartTimeOfChild(childIndex);
      double duration = track.getDurationOfChild(childIndex);
      if (duration == 0)
        continue;
      entry = track.getChildAt(childIndex);
      boolean selected = entryIsSelected(entry);
      double end = track.getDurationOfChild(childIndex) + start;
      float x = getXForTime(start);
      float x2 = getXForTime(end);
      if (x < insets.left)
        x = insets.left;
      if (x2 > timeline.getWidth()-insets.right)
        x2 = timeline.getWidth()-insets.right;
      float w = x2 - x;
      Rectangle r = new Rectangle((int)(x+0.5f), rowBounds.y, (int) (w+0.5f), rowBounds.height);
      if (w > 0)
      {
        paintEntry(g, track, childIndex, entry, r, selected);
        // The original position of an entry that is being dragged is washed with the row color so
        // it looks faded under the moving copy.
        if (entry != null && draggedObjects.contains(entry) && draggedTimeDisplacement != 0.0)
        {
          g.setColor(getTrackBackgroundColor(trackNumber));
          Composite oldComposite = g.getComposite();
          g.setComposite(translucent);
          g.fillRect(r.x,r.y+1,r.width,r.height-1);
          g.setComposite(oldComposite);
        }
      }
    }

    // The time selection is shaded across the row. The ends are sorted so a selection made right
    // to left still gives a positive width.
    if (timeline.isTimeSelectionEnabled())
    {
      Color selectionColor = new Color(0,0,0,100);
      int x1 = (int) (getXForTime(timeline.getSelectionStartTime()) + 0.5f);
      int x2 = (int) (getXForTime(timeline.getSelectionEndTime()) + 0.5f);
      int swap = x1;
      x1 = Math.min(x1, x2);
      x2 = Math.max(swap, x2);
      Rectangle selectionRect = new Rectangle(x1, rowBounds.y, x2-x1, rowBounds.height);
      g.setColor(selectionColor);
      g.fillRect(selectionRect.x,
                 selectionRect.y,
                 selectionRect.width,
                 selectionRect.height);
    }

    g.setClip(oldClip);
  }

  /**
   * Indices 0-4 are used for unselected entries and 5-9 for selected ones. paintEntry fills with
   * index 2 and draws the bezel with 3, 4, 1 and 0, in the shadow, dark shadow, highlight and
   * light highlight order that drawBezel expects.
   */
  private final Color[] audioEntryColor = new Color[] {
    new Color(191, 203, 251),
    new Color(171, 185, 234),
    new Color(159, 172, 217),
    new Color(147, 160, 202),
    new Color(141, 147, 171),
    new Color(47, 48, 60),
    new Color(56, 60, 76),
    new Color(68, 70, 92),
    new Color(74, 78, 106),
    new Color(94, 98, 130),
  };

  private final Color[] defaultEntryColor = new Color[] {
    new Color(190, 255, 247),
    new Color(172, 240, 241),
    new Color(159, 217, 218),
    new Color(153, 199, 199),
    new Color(139, 182, 184),
    new Color(47, 60, 60),
    new Color(56, 76, 74),
    new Color(68, 92, 92),
    new Color(74, 106, 105),
    new Color(92, 127, 127)
  };

  /**
   * Returns an array of colors to use for rendering the
   * given entry when it is drawn in the timeline.  The
   * first five colors are used for unselected entries and
   * the last five for selected entries.
   *
   * @param entry The entry whose colors should be rendered.
   * @return A 10 entry array of color swatches with which to render the entry.
   */
  public Color[] getEntryColors(DocumentNode entry)
  {
    // Entries whose class name contains "Audio" get the audio palette.
    if (entry != null && entry.getClass().getName().indexOf("Audio") != -1)
      return audioEntryColor;
    return defaultEntryColor;
  }

  protected void paintEntry(Graphics2D g, TimelineTrack track, int child, DocumentNode entry, Rectangle r, boolean selected)
  {
    Color[] colors = getEntryColors(entry);
    int offset = 0;
    if (selected)
    {
      offset = 5;
    }
    // The fill starts one pixel down so the row's top border line stays visible.
    g.setColor(colors[2+offset]);
    g.fillRect(r.x,r.y+1,r.width,r.height-1);
    BasicGraphicsUtils.drawBezel(g, r.x+1, r.y+1, r.width-1, r.height-1, false, false,
          colors[3+offset], colors[4+offset], colors[1+offset], colors[0+offset]);

    // draw the waveform if any
    Shape waveform = entry == null ? null : (Shape) entry.getTransientValue("waveform");
    // The waveform shape stored on the entry is scaled from its own bounds to fill the entry
    // rectangle and drawn translucent on a copy of the graphics, leaving g's transform untouched.
    if (waveform != null)
    {
      Color waveformColor = new Color(0,0,0,100);
      Rectangle2D wBounds = MiscAWT.getBounds(waveform, null, null);
      Graphics2D g2 = (Graphics2D) g.create();
      AffineTransform transform = AffineTransformUtils.createTransform(
        wBounds, r);
      g2.transform(transform);
      g2.setColor(waveformColor);
      g2.fill(waveform);
      g2.dispose();
    }

    // Labels are drawn only on entries at least 55 pixels wide that are Nameable and have an icon.
    // Name and icon need text width + 10 + icon width + 9 to fit; when they don't, the icon alone
    // is centred if it fits.
    if (r.width >= 55 && entry instanceof Nameable)
    {
      if (smallFontTextBoxFactory == null)
        smallFontTextBoxFactory = new SimpleTextBoxFactory("Default", 11, Color.black, true, true);
      SimpleTextBox textBox = smallFontTextBoxFactory.get(entry.getName());
      float textWidth = textBox.getWidth(g);
      int totalIconWidth = 0;
      Icon icon = timeline.getIconForEntry(entry);

      // check for null icon as a sign to break out of painting
      if (icon == null) {
        return;
      }

      totalIconWidth = icon.getIconWidth() + 9;

      if (textWidth + 10 + totalIconWidth < r.width)
      {
        if (selected)
        {
          textBox.setColor(Color.white);
        }
        else
        {
          textBox.setColor(Color.black);
        }
        textBox.setVerticalAlignment(0.5f);
        if (icon == null)
        {
          textBox.setBounds(r);
        }
        else
        {
          // The icon-plus-text block is centred in the entry: at a width of 200, text 60 and an
          // icon giving 25, farLeft = 100-30-12.5 = 57.5 and the icon sits at r.x+62.
          float farLeft = (float)(r.getWidth() / 2 - textWidth / 2.0f - ((float) totalIconWidth) / 2);
          int iconX = (int)(r.getX() + farLeft + 4.5);
          int iconY = (int) (r.getY() + r.getHeight()/2 - icon.getIconHeight()/2 + 0.5);

          icon.paintIcon(timeline, g, iconX, iconY);
          textBox.setBounds(new Rectangle2D.Float(farLeft + (float) r.getX(),
                                                 (float) r.getY(),
                                                 totalIconWidth*2 + textWidth, (float) r.getHeight()));

        }
        textBox.draw(g, false, false);
        // The color and alignment are reset to black and 0 after drawing, so these settings don't
        // carry into later draws if the factory hands out the same box again.
        textBox.setColor(Color.black);
        textBox.setVerticalAlignment(0);
      }

      else if (totalIconWidth < r.width)
      {
        int iconX = (int) (r.getX() + r.getWidth() / 2 - icon.getIconWidth()/2 + 0.5);
        int iconY = (int) (r.getY() + r.getHeight()/2 - icon.getIconHeight()/2 + 0.5);
        icon.paintIcon(timeline, g, iconX, iconY);
      }
    }
  }

  public boolean isDrawTicksAndLabelsBelow()
  {
    return drawTicksAndLabelsBelow;
  }

  /**
   * The setter neither revalidates nor marks the tick image dirty; preferred size and paint read
   * the flag on their next call.
   */
  public void setDrawTicksAndLabelsBelow(boolean drawTicksAndLabelsBelow)
  {
    this.drawTicksAndLabelsBelow = drawTicksAndLabelsBelow;
  }
}
