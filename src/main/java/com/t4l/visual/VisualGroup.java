package com.t4l.visual;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.t4l.Application;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRenderingInfo;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A group of VisualMembers which are treated as a unit.
 */
public class VisualGroup extends AbstractVisualGroup implements Serializable
{
	/**
	 * Serial UID
	 */
	static final long serialVersionUID = -1818860572616907886l;
	
	/**
	 * VisualGroupFactory for this class
	 */
	public static VisualGroupFactory factory = new VisualGroupFactory();
	
	/**
	 * Checks if this node represents a button or a group of buttons.  This
	 * is capable of taking VisualCanvasGroups and checking the contents of
	 * them for whether they are buttons as well.  VisualCanvasGroups are used
	 * when clipart (or buttons) are grouped together.  When a clipart (or button)
	 * is grouped together, it should still be treated as clipart (not as a group
	 * of shapes or other dragables.)  This is used to check that a group is 
	 * clipart when it is selected.  Under all other circumstances, please use
	 * isButton()
	 * 
	 * <p> This call may require time as it might need to expand the group.  If you
	 * are not literally checking the contents of a clipart grouping, you should
	 * use "isButton()" instead.
	 * 
	 * @param m	the node to test
	 * @return	if its a button, or a group of buttons (as in the case of a clipart grouping)
	 */
	public static boolean isButtonOrGroupOfButtons(DocumentNode m) 
	{
		boolean isButton = isButton(m);
		if (isButton == true) return true;
		
		//check final case
		if (m instanceof VisualGroup)
		{
			// Looks one level deeper than isButton, for a clipart grouping whose children are
			// themselves buttons. An empty group expands to no children, so the loop never runs
			// and the result stays true.
			DocumentNode[] children = VisualGroup.expandNonClipArt(m, true);
			isButton = true;
			// Stops at the first child that is not a button.
			for (int i=0; i<children.length && isButton==true; i++)
			{
				isButton = isButton(children[i]);
			}
		}
		
		return isButton;
	}
	
	/**
	 * Checks if the specified node is either a button or a clipart visual 
	 * group.  Unlike isButtonOrGroupOfButtons, this will not check the contents
	 * of the clipart for a button.
	 * 
	 * @param m	the node to test
	 * @return	true if the specified VisualMember is a button or a clipart
	 */
	public static boolean isButtonOrClipArt(DocumentNode m) 
	{
		if (m instanceof VisualGroup == false) return false;
		
		VisualGroup g = (VisualGroup) m;
		return g.isButton() || g.isClipArt();
	}
	
	
	
	/**
	 * Checks if the specified document node is a button.
	 * 
	 * @param node	the node to test
	 */
	public static boolean isButton(DocumentNode node)
	{
		if (node instanceof VisualGroup == false) 
			return false;
		
		VisualGroup g = (VisualGroup) node;
		return g.isButton();
	}
	
	/**
	 * Checks if the specified document node is clip art.
	 * 
	 * @param node	the node to test
	 */
	public static boolean isClipArt(DocumentNode node)
	{
		if (node instanceof VisualGroup == false) 
			return false;
		
		VisualGroup g = (VisualGroup) node;
		return g.isClipArt();
	}
	
	
	/** returns whether the rendering of this object is constant over time.
	 * @return if this object only renders the same way throughout the timeline.
	 */
	public boolean isRenderingConstant()
	{
		// A button is never treated as rendering the same way throughout the timeline.
		if (isButton()) return false;
		return super.isRenderingConstant();
	}
	
	
	/**
	 * Recalculates the outline if this group is a button.
	 */
	protected void proofButton()
	{
		if (isButton()) recalculateOutline();
	}
	
	
	
	/** get XML object-type.
	 * @return the XML object type.
	 */
	public String getXMLObjectType()
	{
		return "group";
	}
	
	
	/**
	 * Groups the specified document nodes
	 *
	 * @param docEditor	the story-board context to perform the action in
	 * @param obj 	the document nodes to group
	 * @param asButton	if the nodes form a button
	 */
	public static void group(DocumentEditor docEditor, Object[] obj, boolean asButton)
	{
		try
		{
			GroupAction action = new GroupAction(docEditor.getActionManager().newActionContext(), obj, asButton);
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Ungroups the specified group
	 *
	 * @return the ungrouped members
	 */
	public VisualMember[] ungroup()
	{
		DocumentNode context = getParent();
		VisualMember[] m = new VisualMember[getChildCount()];
		// An index of -1 means the group has no parent or the parent does not hold it. In either
		// case context is cleared below, and the children are only collected, not reinserted.
		int index = -1;
		
		if (context != null) {
			index = context.getIndex(this);
			// The group is removed before its children are inserted, so index+a counts positions
			// as if the group's own slot were empty. For example, with the group at index 2 and
			// three children, they land at 2, 3 and 4.
			context.remove(this);
		}
		
		if (index == -1) {
			context = null;
		}
		
		Look myLook = this.getLook(VisualMember.MouseState.DEFAULT);
		LookRenderingInfo info = new LookRenderingInfo(getUntransformedBounds());
	
		for (int a=0; a<getChildCount(); a++)
		{
			if (context != null)
				((VisualCanvas) context).insert(getChildAt(a), index+a, false);
			m[a] = (VisualMember) getChildAt(a);
			
			/* Apply group look to all member looks */
			for (VisualMember.MouseState state : VisualMember.MouseState.values()) {
				// The group's look is pushed onto children only when its effect actually applies
				// to the group's untransformed bounds. Each child's look is cloned first, so the
				// group's own look is not changed by the assign calls.
				if (myLook.getEffect().isUsed(info)) {
					Look memberLook = (Look) m[a].getLook(state).clone();
					memberLook.getEffect().assign(myLook.getEffect());
					memberLook.getImageFilter().assign(myLook.getImageFilter());

					m[a].setLook(state, memberLook);
				}
			}
			
			// Either hands the group's text animation down to the child, or turns the child's
			// animation off.
			if (this.isTextEffectAnimationActive())
				m[a].setTextEffectAnimation(getTextEffectAnimation());
			else
				m[a].setTextEffectAnimationActive(false);	// Prevent animation assignation
		}
		
		while (getChildCount()>0) remove(0);
		
		return m;
	}
	
	/**
	 * Checks if this VisualGroup is capable of having object animation.  Buttons
	 * never are; otherwise the group must be clip-art or contain only images and shapes.
	 * 
	 * @return if this group supports object animation.
	 */
	public boolean isObjectAnimationSupported()
	{
		if (this.isButton()) return false;
		return containsOnlyImagesAndShapes(this) || 
			   this.isClipArt(); 
	}
	
	
	/**
	 * Helper method to determine if a group contains only shapes and images
	 */
	private static boolean containsOnlyImagesAndShapes(VisualGroup group)
	{
		for (int a=0; a<group.getChildCount(); a++)
		{
			VisualMember child = (VisualMember) group.getChildAt(a);
			if (child instanceof VisualGroup)
			{
				boolean ok = containsOnlyImagesAndShapes((VisualGroup) child);
				if (!ok) return false;
			}
			else
			{
				boolean isImage = child instanceof VisualImage;
				boolean isShape = child instanceof VisualShape;
				if (!isImage && !isShape) return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Validates the clip-art value for the object
	 */
	private void validateClipArt()
	{
		//clip-art validation
		Object ungroupable = getValue(UNGROUPABLE);
		if (ungroupable != null)	//if ungroupable exists, set clip-art to opposite
		{
			// The older "ungroupable" flag wins when present and is stored inverted: "true" means
			// not clip art, any other value means clip art.
			setClipArt(!ungroupable.toString().equals("true"));
		}
		else		//if absent, make default clip-art if not created by this application
		{
			Object creator = getValue("creator");
			String appName = Application.getApplicationName();
			// Content whose creator does not name this application becomes clip art by default.
			// With no creator value, clip art is left unset, and isClipArt then reports false.
			if (creator != null && 
				creator.toString().indexOf(appName) == -1)
				setClipArt(true);
		}		
	}
	
	/**
	 * Creates a group from a parsed document.
	 */
	protected VisualGroup(
		Object[] obj,
		StaxDocumentReader docReader,
		DocumentAttributes groupProperties,
		DocumentNodeParseContext context)
	{
		super(obj, docReader, groupProperties, context);
		
		// Drops any cached rendering before the clip-art flag is derived from the parsed values.
		getRenderer().invalidate(this, null, false);
	
		validateClipArt();
	}
	
	
	/**
	 * @return   boolean true if empty TextLink objects should be included in the XML
	 */
	protected boolean includeEmptyLinks()
	{
		return !isClipArt() && !isButton();
	}

   
	/**
	 * Locks/unlocks the specified node and all of it's children.
	 */
	public void setLocked(boolean b)
	{
		super.setLocked(b);
		setLocked(this, b);
	}
	
	/**
	 * Helper function to lock/unlock a child and all of its children.
	 */
	private void setLocked(VisualComponent n, boolean b)
	{
		// The root is skipped because the public setLocked has already passed it to super. Calling
		// n.setLocked on a child that is a VisualGroup re-enters its own override, so deeper
		// levels can be visited more than once.
		if (n != this) n.setLocked(b);
			
		for (int a=0; a<n.getChildCount(); a++)
		{
			VisualComponent t = (VisualComponent) n.getChildAt(a);
			setLocked(t, b);
		}
	}


	/**
	 * A group-wide text animation replaces any on the children, so each child's own animation is
	 * turned off.
	 */
	@Override
	public void setTextEffectAnimation (ManagedTextAnimation e) {
		super.setTextEffectAnimation(e);
		
		VisualMember t;
		
		for (int i=0; i<getChildCount(); i++) {
			t = (VisualMember) getChildAt(i);
			
			t.setTextEffectAnimationActive(false);
		}
	}
	
	
	/**
	 * Children are always turned off, even when active is false. Only the group itself follows the
	 * argument.
	 */
	public void setTextEffectAnimationActive (boolean active) {
		super.setTextEffectAnimationActive(active);
		
		VisualMember t;
		
		for (int i=0; i<getChildCount(); i++) {
			t = (VisualMember) getChildAt(i);
			
			t.setTextEffectAnimationActive(false);
		}
	}
	
	
   /**
    * @param c the group to copy.
    */
   protected VisualGroup(VisualGroup c)
   {
   	assign(c);
   }

   protected VisualGroup()
   {
   }

   protected VisualGroup(Object[] obj, XMLTag tag, Map<String, URL> resources)
   {
      super(obj, tag, resources);

      getRenderer().invalidate(this, null, false);
	
		validateClipArt();
   }


	/**
	 * retreive name of this Object
	 * if this is a text bubble, the name of the text box is returned instead so the 
	 * efforts to assign names will be made to the text box
	 */
	public String getName()
	{
		// For a text bubble, the name belongs to its text box. If no text box is found, the
		// group's own name is used.
		if (VisualMemberUtils.isTextBubble(this))
		{
			VisualMember m = VisualMemberUtils.getTextBox(this);
			if (m != null) return m.getName();
		}
		return super.getName();
	
	}
	
	/**
	   set name of this object
		*/
		public boolean setName(String s) {
			if (VisualMemberUtils.isTextBubble(this)) {
				VisualMember m = VisualMemberUtils.getTextBox(this);
				if (m != null) return m.setName(s);
			}

			return super.setName(s);
		}

	/** Does nothing; the fill of a group is not translated.
	 * @param dx the change in the X position
	 * @param dy the change in the Y position
	 */
	protected void translateFill(double dx, double dy)
	{
		
	}


	/**
    * translate stroke; does nothing for a group.
    * @param dx in x-direction.
    * @param dy in y-direction.
    */
   protected void translateStroke(double dx, double dy)
   {
   }

   	/**
   	 * Assigns the properties of the specified object to this group.
   	 * 
   	 * @param c	the object to assign from.
   	 */
	public void assign(Object c)
	{
		super.assign(c);
		getRenderer().invalidate(this, null, false);
	}
	
	
	/** can accept child of specifed type.
    * @return if we can have a child of this type.
    */
   public boolean canAcceptChild(DocumentNode node)
   {
   	return node instanceof VisualMember;
   }
	
	
	
	public boolean isCached()
	{
		return super.isCached();
	}
		
	
	
	public boolean isButton()
	{
		Boolean b = (Boolean) getValue(IS_BUTTON);
		if (b == null) return false;
		return b.booleanValue();
	}
	
	public void setButton(boolean newValue)
	{
		setValue(IS_BUTTON, newValue);
	}
	
	
	/**
	 * This translate the member by the specified offsets.
	 * 
	 * @param dx	the change in x by which to translate
	 * @param dy 	the change in y by which to translate
	 */
	public synchronized void translateMember(double dx, double dy)
	{
		super.translateMember(dx, dy);
		
		//inform the group cache to move
		Rectangle2D r = (Rectangle2D) getTransientValue("cached untransformed clipping");
		if (r != null) 
			r.setFrame(r.getX() + dx, 
						  r.getY() + dy,
						  r.getWidth(), r.getHeight());
		
		Double d = (Double) getTransientValue("cached image dx");
		// Adds up the offsets since the cache was built. For example, moves of 3 and then 4 store
		// 7.
		if (d != null) d = new Double(d.doubleValue() + dx);
				else   d = new Double(dx);
		setTransientValue("cached image dx", d);
		
		d = (Double) getTransientValue("cached image dy");
		if (d != null) d = new Double(d.doubleValue() + dy);
				else   d = new Double(dy);
		setTransientValue("cached image dy", d);
	}
	
	
	
	public void paintMember(float frame, Graphics2D g)
	{
	}
	
	
	
	public boolean getAllowsChildren()
	{
		// Clip art is shown as a leaf, so its children stay hidden from the tree.
		if (isClipArt()) return false;
		return true;
	}
	
	public boolean isLeaf()
	{
		if (isClipArt()) return true;
		return super.isLeaf();
	}
	
	
	
	/** sets a value for the specified property.  returns true if
	 * a change actually occured.
	 */
	@Override
	public boolean setValue(String key, Object v)
	{ 
		boolean b = super.setValue(key, v);
		// The outline is recalculated only when the button flag actually changed, and only if the
		// group is now a button.
		if (b && key.equals(VisualGroup.IS_BUTTON)) proofButton();
		return b;
	}
	
	@Override
	protected Set<String> getDoNotMasterProperties() {
		// This adds the "was shadow active" marker to the properties that are not mastered.
		return Sets.union(super.getDoNotMasterProperties(), ImmutableSet.of(WAS_SHADOW_ACTIVE));
	}
	
	public static final String IS_BUTTON = "button";
	private static final String WAS_SHADOW_ACTIVE = "was shadow active";
	
	transient BufferedImage groupCache;
   
	/**
	 * @see com.t4l.visual.VisualMember#trimProperties()
	 */
	public void trimProperties()
	{
		super.trimProperties();
		//also removes the false shadow active property of its children		
		
		for (int a=0; a<getChildCount(); a++)
		{
			VisualMember m = (VisualMember) getChildAt(a);
			// Only an explicit FALSE marker is removed. A TRUE marker is kept.
			if (m.getValue(WAS_SHADOW_ACTIVE) != null)
			{
				Boolean b = (Boolean) 
					m.getValue(WAS_SHADOW_ACTIVE);
				if (b.equals(Boolean.FALSE)) 
					m.setValue(WAS_SHADOW_ACTIVE, null);
			}
		}
	}
	
	
	/**
	 * Tells wether the object is ungroupable or not.  Clip-art is not ungroupable
	 */
	@Deprecated
	private static String UNGROUPABLE = "ungroupable";
	
	/**
	 * Tells wether the object is clip art or not.
	 */
	private static String CLIP_ART = "clip_art";
	
	
	/**
	 * Sets if this group is clip art or not.
	 * 
	 * @param b	if this group is clip art
	 */
	public void setClipArt(boolean b)
	{
		setValue(CLIP_ART, new Boolean(b));
	}
	
	/**
	 * Checks if this group is clip art.
	 * 
	 * @return if this group is clip art
	 */
	public boolean isClipArt()
	{
		Object v = getValue(CLIP_ART);
		// An unset flag means the group is not clip art.
		if (v == null) return false;
		
		return ((Boolean) v).booleanValue();
	}
	
	
	/**
	 * Expands a selection of document nodes such that VisualGroups which are
	 * not clip art, and VisualCanvasGroups, are replaced by their contents.
	 * 
	 * @param nodes	the selection to expand
	 * @param recursive	if expansion repeats until nothing more is expanded
	 * @return	the expanded nodes as a document node array.
	 */
	public static DocumentNode[] expandNonClipArt(DocumentNode[] nodes, boolean recursive)
	{
		// Arrays.asList gives a fixed-size view of the caller's array; it is never modified here,
		// because each pass builds a new list.
		List<DocumentNode> expandedNodes = Arrays.asList(nodes);
		List<DocumentNode> beforeNodes = null;
		do {
			beforeNodes = expandedNodes;
			expandedNodes = expandNonClipArtOnce(expandedNodes);
		} while (recursive && !expandedNodes.equals(beforeNodes));
		return DocumentNodeUtils.toDocumentNodeArray(expandedNodes);
	}
	
	/**
	 * Expands a single document node such that VisualGroups which are
	 * not clip art, and VisualCanvasGroups, are replaced by their contents.
	 * 
	 * @param node	the node to expand
	 * @param recursive	if expansion repeats until nothing more is expanded
	 * @return	the expanded nodes as a document node array.
	 */
	public static DocumentNode[] expandNonClipArt(DocumentNode node, boolean recursive)
	{
		return expandNonClipArt(new DocumentNode[] { node }, recursive);
	}
	
	private static ArrayList<DocumentNode> expandNonClipArtOnce(List<DocumentNode> nodes) {
		ArrayList<DocumentNode> expandedNodes = new ArrayList<DocumentNode>();
		Iterator<DocumentNode> nodeIter = nodes.iterator();
		while (nodeIter.hasNext()) {
			DocumentNode o = nodeIter.next();
			// Clip-art groups stay whole because they act as a single object. VisualCanvasGroups
			// are always opened, whether or not they are clip art.
			if ((o instanceof VisualGroup && ((VisualGroup) o).isClipArt() == false) || 
			     o instanceof VisualCanvasGroup) {
				expandedNodes.addAll(Arrays.asList(o.getChildArray()));
			}
			else
			{
				expandedNodes.add(o);
			}
		}
		
		return expandedNodes;
	}
	
	@Override
	public ImageFilter[] getRootImageFilter() {
		// Root filters are returned only for clip art that is not a text bubble. In every other
		// case the result is null.
		if (VisualMemberUtils.isTextBubble(this) == true || 
			isClipArt() == false)
			return null;
		else	//get all filters for root
			return super.getRootImageFilter();
	}
	
	@Override
	public void setUntransformedBounds(Rectangle2D rect)
	{
		Rectangle2D oldRect = this.getUntransformedBounds();
		// Maps the old bounds onto the new ones, then applies the same mapping to each child's
		// bounds without effects. For example, doubling the width doubles each child's x offset
		// from the left edge and doubles its width.
		RectangularTransform rt = new RectangularTransform(oldRect, rect);
		
		
		for (int a=0; a<getChildCount(); a++)
		{
			VisualMember m = (VisualMember) getChildAt(a);
			Rectangle2D oldMemberBounds = m.getBoundsWithoutEffects();
			Rectangle2D newMemberBounds = rt.transform(oldMemberBounds);
			m.setBounds(newMemberBounds);
		}
		
		
		// Runs after the children are moved, so the cached shapes are rebuilt from their new
		// bounds.
		super.clearCachedShapes(true);
	}
}
