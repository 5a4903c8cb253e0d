/*
 * Base editor that changes the look of selected visual members. It loads a fixed list of premade
 * looks at construction and reads border, filter and property values from a leading member. It
 * writes changes by building ChangeLookAction or SetLookAction objects over the expanded selection
 * and handing them to the document's action manager. Every setter first calls getMembers(true),
 * which ends text editing on selected text boxes and expands layout-only groups into their
 * children, skipping anything inside a bubble. LookRenderer and the static render and
 * getLookThumbnail helpers draw list thumbnails by applying a look to a bundled sample image and
 * caching each result in a temporary file.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeLookAction;
import com.t4l.visual.action.SetLookAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class LookEditor extends Editor
{
  /**
   * Both constructors call init after super, so the looks list, whose field initializer has
   * already run by then, is filled before the constructor returns.
   */
  public LookEditor (ApplicationFrame<?> appFrame) 
  {
    super (appFrame);
    init ();
  }
  
  public LookEditor (ApplicationFrame<?> appFrame, Inspector inspector, ScrollablePreview.WorkspaceMode[] modes)
  {
    super (appFrame, inspector, modes);
    init ();
  }

  
  public static final MultiFilter NORMAL_FILTER;
  
  public static final MultiFilter SEPIA_FILTER;

  public static final MultiFilter GRAY_FILTER;

  static
  {
      // Static presets in the argument order of the comments below. NORMAL_FILTER keeps every
      // adjustment at zero with opacity 1, SEPIA_FILTER sets only sepia to 1, and GRAY_FILTER sets
      // only saturate to -2.
      NORMAL_FILTER = new MultiFilter
      (
              // Sharpen, brightness, contrast, hue, saturate, sepia, lightness, chroma keying, keying color, range, opacity.
              0, 0, 0, 0, 0, 0, 0, false, null, 0, 1
      );
      
      SEPIA_FILTER = new MultiFilter
      (
              // Sharpen, brightness, contrast, hue, saturate, sepia, lightness, chroma keying, keying color, range, opacity.
              0, 0, 0, 0, 0, 1, 0, false, null, 0, 1
      );

      GRAY_FILTER = new MultiFilter
      (
              // Sharpen, brightness, contrast, hue, saturate, sepia, lightness, chroma keying, keying color, range, opacity.
              0, 0, 0, 0, -2, 0, 0, false, null, 0, 1
      );
  }

  /**
   * Loads each premade look URL in order. Any Throwable from one URL is printed and skipped, so
   * getPremadeLook indexes count only the looks that loaded. Because this runs from the
   * constructor, a subclass override of populatePremadeLooks executes before that subclass's own
   * field initializers.
   */
  private void init ()
  {
    Vector<URL> lookURLs = new Vector<URL> ();
    populatePremadeLooks (lookURLs);
    for (int i = 0; i < lookURLs.size(); i++)
    {
      URL url = lookURLs.get (i);
      try
      {
        Look look = new Look (url);
        looks.add (look);
      }
      catch (Throwable t)
      {
        t.printStackTrace ();
        // on failure, just continue.  A bad premade look should not prevent a valid one from being loaded.
      }
    }
  }
  
  @Override
  public UpdateModel createUpdateModel ()
  {
    return new DefaultUpdateModel (this, new Class[] { ChangeLookAction.class, SetLookAction.class });
  }

  /**
   * Adds the bundled look_01 to look_18 resources, resolved relative to the Look class;
   * getResource adds null for a resource it cannot find.
   */
  protected void populatePremadeLooks (Vector<URL> v)
  {
    v.add (Look.class.getResource("resources/look_01.xml"));
    v.add (Look.class.getResource("resources/look_02.xml"));
    v.add (Look.class.getResource("resources/look_03.xml"));
    v.add (Look.class.getResource("resources/look_04.xml"));
    v.add (Look.class.getResource("resources/look_05.xml"));
    v.add (Look.class.getResource("resources/look_06.xml"));
    v.add (Look.class.getResource("resources/look_07.xml"));
    v.add (Look.class.getResource("resources/look_08.xml"));
    v.add (Look.class.getResource("resources/look_09.xml"));
    v.add (Look.class.getResource("resources/look_10.xml"));
    v.add (Look.class.getResource("resources/look_11.xml"));
    v.add (Look.class.getResource("resources/look_12.xml"));
    v.add (Look.class.getResource("resources/look_13.xml"));
    v.add (Look.class.getResource("resources/look_14.xml"));
    v.add (Look.class.getResource("resources/look_15.xml"));
    v.add (Look.class.getResource("resources/look_16.xml"));
    v.add (Look.class.getResource("resources/look_17.xml"));
    v.add (Look.class.getResource("resources/look_18.xml"));
  }
  
  protected Vector<Look> looks = new Vector<Look> ();
  
  /**
   * The index is into the successfully loaded looks, from 0 to getPremadeLookCount() - 1;
   * Vector.get throws ArrayIndexOutOfBoundsException outside that range.
   */
  public Look getPremadeLook (int index)
  {
    return looks.get (index);
  }

  public int getPremadeLookCount ()
  {
    return looks.size ();
  }
  
	@Override
	public boolean acceptsObject (DocumentNode obj)
	{
	  return obj instanceof VisualMember;
	}
	
	@Override
	public boolean acceptsSelection ()
	{
		return acceptsAllInSelection (true);
	}

	/**
	 * Takes element 0 of the HashSet-backed array from getMembers, so it is the first in hash
	 * iteration order, not necessarily the first selected. Returns null when nothing qualifies.
	 * Passing false leaves text box editing alone.
	 */
	protected VisualMember getLeadingMember ()
	{
	  VisualMember[] members = getMembers (false);
	  return (members.length > 0) ? members[0] : null;
	}
	
	/**
	 * Returns the member's parent group, or the member itself when it is a group with no parent.
	 * Returns null for non-members or when acceptsObject rejects the node.
	 */
	protected VisualGroup getGroup (DocumentNode node)
	{
	  if (! (node instanceof VisualMember)) return null;
	  VisualMember m = (VisualMember) node;
		if (acceptsObject (m))
		{
			VisualGroup group = m.getParentGroup (m);
			if (group == null && m instanceof VisualGroup) group = (VisualGroup) m;
			return group;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * With forEditing true, each selected text box is taken out of text editing before the targets
	 * are gathered. The HashSet drops duplicates, so a member that is selected directly and also
	 * reached through a layout-only group appears once.
	 */
	protected VisualMember[] getMembers (boolean forEditing)
	{ 
	  VisualMember[] list = getSelectionModel ().<VisualMember>getSelection (VisualMember.class);
    if (forEditing)
    {
      for (VisualMember m : list)
        if (m instanceof VisualTextBox)
          appFrame.setTextBoxEditing ((VisualTextBox) m, false);
    }
    Set<VisualMember> members = new HashSet<VisualMember> ();
    collectLookTargets (list, members);
    return members.toArray (new VisualMember [members.size ()]);
	}

  
  /** 
   * Layout-only groups are expanded into their children, so the look is applied to the
   * member objects rather than to the group itself.
   */
  protected void collectLookTargets (DocumentNode[] potential, Set<VisualMember> accumulator)
  {
    // Synchronized on the editor; the recursive call re-enters the same monitor, which Java
    // allows. Nested layout-only groups are expanded recursively. A node that is outside any
    // bubble and is not a layout-only group must be a VisualMember, or the cast below throws
    // ClassCastException.
    synchronized (this)
    {
      for (int i = 0; i < potential.length; i++)
      {
        if (! potential[i].isDescendantOf (VisualBubble.class)) // members inside bubbles are skipped
        {
          if (potential[i] instanceof VisualGroup && AbstractVisualGroup.isLayoutOnly ((VisualGroup)potential[i]))
          {
            collectLookTargets (potential[i].getChildArray (), accumulator);
          }
          else
          {
            accumulator.add ((VisualMember) potential[i]);
          }
        }
      }
    }
  }
  
  /**
   * All mouse states, used as the default target set so that a setter changes the look for every
   * state at once.
   */
  EnumSet<VisualMember.MouseState> allModes = EnumSet.allOf (VisualMember.MouseState.class);

  /**
   * Reads the DEFAULT-state look of the leading member. Returns null with no member, the first
   * border fill's paint when it is a Color, and black when there are no fills or the paint is some
   * other Paint.
   */
  public Color getBorderColor ()
  {
    VisualMember m = getLeadingMember ();
    if (m == null) return null;
    Look look = m.getLook (VisualMember.MouseState.DEFAULT);
    LookBorder border = look.getBorder ();
    if (border.getFillCount() == 0)
    {
      return Color.black;
    }
    else
    {
      Paint p = border.getFill (0).fill;
      if (p instanceof Color)
        return (Color) p;
      else
        return Color.black;
    }
  }
  
  /**
   * Returns the width of the first border fill as a float, or 10 when the border has no fills.
   * Expects a selected member, since the leading member is used directly.
   */
  public float getBorderSize ()
  {
    Look look = getLeadingMember ().getLook (VisualMember.MouseState.DEFAULT);
    LookBorder border = look.getBorder ();
    if (border.getFillCount() == 0)
    {
      return 10;
    }
    else
    {
      return (float) border.getFill (0).width;
    }
  }
    
  /**
   * Sets borderColor for all mouse states in one ChangeLookAction keyed by the editor's eventKey;
   * the action is given the current selection to restore afterwards. A LockedException is printed
   * and nothing else happens.
   */
  public void setBorderColor (java.awt.Color color)
  {
    DocumentEditor docEditor = getDocumentEditor();
    VisualMember[] members = getMembers (true);
    try
    {
      ChangeLookAction action = new ChangeLookAction (docEditor.getActionManager ().newActionContext (), members, "borderColor", color, allModes, eventKey);
      action.setSelectionAfterAction (docEditor.getSelectionModel ().getSelection ());
      docEditor.getActionManager ().perform (action);
    }
    catch (LockedException e)
    {
      e.printStackTrace ();
    }
  }
  
  /**
   * Follows the same flow as setBorderColor for the borderSize property, with the float boxed as a
   * Float.
   */
  public void setBorderSize (float size)
  {
    DocumentEditor docEditor = getDocumentEditor();
    VisualMember[] members = getMembers (true);
    try
    {
      ChangeLookAction action = new ChangeLookAction (docEditor.getActionManager ().newActionContext (), members, "borderSize", new Float (size), allModes, eventKey);
      action.setSelectionAfterAction (docEditor.getSelectionModel ().getSelection ());
      docEditor.getActionManager ().perform (action);
    }
    catch (LockedException e)
    {
      e.printStackTrace ();
    }
  }
  
  /**
   Looks up a property from the default look of the leading member.
   */
  public Object getProperty (String propertyName)
  {
    // Returns null when there is no leading member.
    VisualMember m = getLeadingMember ();
    if (m == null) return null;
    Look look = m.getLook (VisualMember.MouseState.DEFAULT);
    return look.getProperty (propertyName);
  }
  
  /**
   * Rebuilds a MultiFilter from the image filter of the leading member's look for the given state,
   * casting each value to float. Returns null without a leading member. The argument order matches
   * the preset constructors above.
   */
  public MultiFilter getMultiFilter (VisualMember.MouseState state)
  {
    VisualMember member = getLeadingMember();
    if (getLeadingMember()==null) return null;
    Look look = member.getLook (state);
    float sharpen = (float) look.getImageFilter().getSharpen();
    float brightness = (float) look.getImageFilter().getBrightness();
    float contrast = (float) look.getImageFilter().getContrast();
    float hue = (float) look.getImageFilter().getHue();
    float saturate = (float) look.getImageFilter().getSaturate();
    float sepia = (float) look.getImageFilter().getSepia();
    float lightness = (float) look.getImageFilter().getLightness();
    boolean chromaActive = look.getImageFilter().isChromaKeyActive();
    Color chromaColor = look.getImageFilter().getChromaKeyColor();
    float chromaRange = (float) look.getImageFilter().getChromaKeyRange();
    float opacity = (float) look.getImageFilter().getOpacity();

    return new MultiFilter
    (
            sharpen, brightness, contrast, hue, saturate, sepia, lightness, chromaActive, chromaColor, chromaRange, opacity
    );
  }
  
  /**
   * A null eventKey becomes a string of the current milliseconds and a random double, such as "123
   * 0.42". A Hashtable rejects null values, so the file is added only when present and a null
   * chroma key color is replaced by ChangeLookAction.VALUE_NO_FILE. The values are written for all
   * mouse states without local buffering.
   */
  public void setMultiFilter (MultiFilter mf, Object eventKey)
  {
    if (eventKey==null) eventKey = System.currentTimeMillis()+" "+Math.random();
    Map<String, Object> properties = new Hashtable<String, Object> ();
    properties.put ("sharpen", mf.getSharpen());
    properties.put ("brightness", mf.getBrightness());
    properties.put ("contrast", mf.getContrast());
    properties.put ("hue", mf.getHue());
    properties.put ("lightness", mf.getLightness());
    properties.put ("opacity", mf.getOpacity());
    if (mf.getFile()!=null) properties.put("image-file",mf.getFile());
    properties.put ("saturate", mf.getSaturate());
    properties.put("sepia", mf.getSepia());
    properties.put("chroma-active", mf.isChromaKeying());
    Object chromaColor = mf.getChromaKeyColor();
    if (chromaColor == null) chromaColor = ChangeLookAction.VALUE_NO_FILE;
    properties.put("chroma-color", chromaColor);
    properties.put("chroma-range", mf.getChromaRange());
    setProperties (properties, eventKey, false);
  }

  /**
   * The boolean and float overloads box the value and forward to the Object overload, which
   * targets all mouse states.
   */
  public void setProperty (String propertyName, boolean value, Object eventKey)
  {
    setProperty (propertyName, new Boolean (value), eventKey);
  }

  public void setProperty (String propertyName, float value, Object eventKey)
  {
    setProperty (propertyName, new Float (value), eventKey);
  }
  
  public void setProperty (String propertyName, Object value, Object eventKey)
  {
    setProperty (propertyName, value, eventKey, allModes);
  }
  
  /**
   * Restricts the change to a single mouse state.
   */
  public void setProperty (String propertyName, Object value, Object eventKey, VisualMember.MouseState mode)
  {
    setProperty (propertyName, value, eventKey, EnumSet.of (mode));
  }

  public void setProperty (String propertyName, float value, Object eventKey, int[] modes)
  {
    setProperty (propertyName, new Float (value).floatValue (), eventKey, modes);
  }

  /**
   * Builds one ChangeLookAction for a single property over the editing targets, marks it as
   * buffered locally, and performs it; a LockedException is printed and ignored.
   */
  public void setProperty (String propertyName, Object value, Object eventKey, EnumSet<VisualMember.MouseState> modes)
  {
    DocumentEditor docEditor = getDocumentEditor();
    VisualMember[] members = getMembers (true);
    try
    {
      ChangeLookAction action = new ChangeLookAction (docEditor.getActionManager ().newActionContext (), members, propertyName, value, modes, eventKey);
      action.setSelectionAfterAction (docEditor.getSelectionModel ().getSelection ());
      action.setBufferedLocally (true);
      docEditor.getActionManager ().perform (action);
    }
    catch (LockedException e)
    {
      e.printStackTrace ();
    }
  }

  /**
   * The setProperties overloads supply all mouse states and no hook as defaults before reaching
   * the full version.
   */
  public void setProperties (Map<String, Object> properties, Object eventKey, boolean bufferLocally)
  {
    setProperties (properties, eventKey, bufferLocally, null);
  }

  public void setProperties (Map<String, Object> properties, Object eventKey, boolean bufferLocally, Runnable actionHook)
  {
    setProperties (properties, eventKey, allModes, bufferLocally, actionHook);
  }
  
  public void setProperties (Map<String, Object> properties, Object eventKey, EnumSet<VisualMember.MouseState> modes, boolean bufferLocally)
  {
    setProperties (properties, eventKey, modes, bufferLocally, null);
  }

  public void setProperties (Map<String, Object> properties, Object eventKey, EnumSet<VisualMember.MouseState> modes, boolean bufferLocally, Runnable actionHook)
  {
    DocumentEditor docEditor = getDocumentEditor();
    VisualMember[] members = getMembers (true);
    try
    {
      // Copies the properties into a fresh Hashtable, so later changes to the caller's map do not
      // reach the action. A null key or value in the input makes this constructor throw
      // NullPointerException.
      Hashtable<String, Object> newProperties = new Hashtable<String, Object> (properties);
      ChangeLookAction action = new ChangeLookAction (docEditor.getActionManager ().newActionContext (), members, newProperties, modes, eventKey);
      action.setSelectionAfterAction (docEditor.getSelectionModel ().getSelection ());
      action.setBufferedLocally (bufferLocally);
      if (actionHook != null) action.addActionHook (actionHook);
      docEditor.getActionManager ().perform (action);
    }
    catch (LockedException e)
    {
      e.printStackTrace ();
    }
  }
  
	/**
	 * The cast selects the String[] overload, which passes the null elements on to SetLookAction.
	 */
	public void setLook (Look newLook, Object eventKey)
	{
		setLook (newLook, (String[])null, eventKey);
	}
	
	public Look getLook (VisualMember.MouseState mode)
	{
	  VisualMember m = getLeadingMember ();
	  if (m == null) return null;
	  return m.getLook (mode);
	}

	/**
	 * Performs one SetLookAction with the new look and elements over the editing targets for every
	 * mouse state. The current selection is restored afterwards, and a LockedException is printed.
	 */
	public void setLook (Look newLook, String[] elements, Object eventKey)
	{
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getMembers (true);
		try
		{
			SetLookAction action = new SetLookAction (docEditor.getActionManager ().newActionContext (), members, newLook, elements, allModes, eventKey);
			action.setSelectionAfterAction (docEditor.getSelectionModel ().getSelection ());
			docEditor.getActionManager ().perform (action);
		}
		catch (LockedException e)
		{
			e.printStackTrace ();
		}
	}
	
	/**
	 * One label, image and icon are reused for every cell. Each call redraws the shared square
	 * ARGB image in place, so only the cell being painted at that moment has a correct picture,
	 * which matches how Swing paints a renderer component straight after requesting it.
	 */
	public static class LookRenderer implements ListCellRenderer
	{
	  JLabel label = new JLabel ();
	  BufferedImage image;
	  ImageIcon icon;
	  public LookRenderer (int dimension)
	  {
      image = new BufferedImage (dimension, dimension, BufferedImage.TYPE_INT_ARGB);
      icon = new ImageIcon (image);

      label.setIcon (icon);
	  }
	  
		@Override
		public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The value must be a Look, and a 3-pixel inset is kept around the thumbnail. The
			// tooltip uses a 1-based index, so cell 0 shows look number 1.
			render ((Look)value, image, isSelected, cellHasFocus, 3);

	    label.setToolTipText (Strings.Get("lookEditor.lookName", index+1));
      return label;
		}
	}

  /**
   * Clears the target to the highlight color or white, then centers a thumbnail fitted within the
   * target minus the insets on each side. For a 64x64 target with insets 3, the thumbnail fits in
   * 58x58; a 58x40 result is drawn at (32-29, 32-20) = (3, 12).
   */
  protected static void render (Look look, BufferedImage target, boolean isSelected, boolean hasFocus, int insets)
  {   
    int w = target.getWidth();
    int h = target.getHeight();
    Graphics2D g = target.createGraphics();
    if (isSelected)
      g.setColor (SystemColor.textHighlight);
    else
      g.setColor (Color.white);
    g.fillRect (0, 0, w, h);

    BufferedImage thumbnail = getLookThumbnail (look, w - insets*2, h - insets*2);
    g.drawImage (thumbnail, w / 2 - thumbnail.getWidth () / 2, h / 2 - thumbnail.getHeight () / 2, null);
    ImageUtilities.checkinImage (thumbnail);
    
    g.dispose ();
  }
  
  /**
   * Static cache from each look to a temp file holding its thumbnail, shared by every editor; the
   * sample image is loaded lazily, once.
   */
  private static Hashtable<Look, File> lookThumbnailTable = new Hashtable<Look, File> ();
  private static BufferedImage sampleImage;
   
  /**
   * The cache is keyed only by look, so width and height take effect only on the first call for a
   * given look, and later calls return the stored image at that first size. On a miss, the look is
   * applied to a rendering of the sample image and the result is scaled proportionally.
   */
  protected static BufferedImage getLookThumbnail (Look look, int width, int height)
  {
    File cachedThumbnail = lookThumbnailTable.get (look);
    try
    {
      if (cachedThumbnail == null)
      {
        if (sampleImage == null)
        {
          sampleImage = ImageUtilities.createBufferedImage (LookEditor.class.getResource ("resources/sampleImage.jpg"));
        }

        LookRendering rendering = new LookRendering (sampleImage, false);
        look.apply (rendering);
        BufferedImage renderedImage = rendering.getImage (false);
      
        BufferedImage thumbnail = Scaling.scaleProportionally (renderedImage, width, height);
        // The rendering can hand back the shared sample image itself; that image is kept, and only
        // a separate rendered image is checked in.
        if (renderedImage != sampleImage)
        {
          ImageUtilities.checkinImage (renderedImage);
          renderedImage = null;
        }
        
        try
        {
          cachedThumbnail = FileManager.createTempFile ();
          MiscAWT.cache (thumbnail, cachedThumbnail);
          lookThumbnailTable.put (look, cachedThumbnail);
          return thumbnail;
        }
        catch (Throwable t)
        {
          // If writing the cache fails, the thumbnail is still returned but nothing is cached, so
          // the next call renders it again.
          t.printStackTrace ();
          return thumbnail;
        }
      }
      else // (cachedThumbnail != null)
      {
        return MiscAWT.uncache (null, cachedThumbnail);
      }
    }
    catch (Throwable t)
    {
      // Runtime exceptions pass through unchanged; any other Throwable, Errors included, is
      // wrapped with itself as the cause.
      if (t instanceof RuntimeException) throw (RuntimeException)t;
      RuntimeException e = new RuntimeException (); // Wrap checked exceptions in an unchecked one.
      e.initCause (t);
      throw e;
    }
  }
}
