package com.t4l.visual.text;

import com.t4l.Application;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.geom.RectangularTransform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.bubble.BubbleBodyFactory;
import com.t4l.visual.bubble.BubbleBorder;
import com.t4l.visual.controls.VisualTransformHandles;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.EnumSet;
import java.util.List;

/**
 * This is an abstract class that dictates how text-containing visuals must 
 * respond to changes in those visual's appearance that require an update of the contained text.  For example, when you
 * resize a text box, it is important that the text stay inside the box's evolving boundary.
 * <br>
 * When font sizes and text box dimensions are resized, the resultant size must be within
 * certain minimum and maximum values.
 */
public abstract class TextRules 
  {
    /*------------------------------------*/
    static protected class Response
      {
    	/** Whether any change ended up being applied.  e.g. we may have tried changing a text box's
    	 *  size but couldn't because it was already at its maximum size, thus making this variable 'false'.
    	 */
        final boolean appliedChange;
        
        /**
         * Whether more change is necessary if we are to satisfy this function's constraints.  e.g., 
         * we may not be able to find a size for the text box that allows it to fit entirely within the canvas.
         */
        final boolean moreChangeNecessary;
      
        /**
         * Both flags are fixed at construction, so a response cannot be altered after it is
         * returned.
         */
        Response(boolean appliedChange, boolean moreChangeNecessary)
          {
            this.appliedChange       = appliedChange;        
            this.moreChangeNecessary = moreChangeNecessary;        
          }
      }
    /*------------------------------------*/
    
    private static TextRules globalRules = null;
    
    
    /**
     * get() falls back to this instance when no class name is configured or when creating the
     * configured class fails.
     */
    private static TextRules defaultRules = new BasicRules();

    /**
     * These built-in values stay in effect unless a positive preference below overrides them, or a
     * setter is called.
     */
    private static float globalFontMin     = 12.0f;
    private static float globalFontDefault = 32.0f;
    private static float globalFontMax     = 300.0f;
    
    private static float globalWidthMin = 32;
    private static float globalHeightMin = 32;
    
    static
      {
    	// With no roaming preferences loaded, every limit keeps its built-in value.
    	if (PreferenceManager.roaming!=null)
    	  {
            // Each limit is looked up under the family-prefixed key first, such as
            // "<family>.font.size.minimum", then under the same key without the prefix.
            String family= Application.getApplicationFamily().toLowerCase(); 
    		// Minimum font
            float value= PreferenceManager.roaming.getFloat(family + ".font.size.minimum",-1);
    		// -1 is the "absent" default for the lookup. Zero and negative stored values are
    		// ignored as well, so only a positive value replaces the built-in one.
    		if (value>0.0f)
    		  globalFontMin= value;
    		else
    		  {
    			value= PreferenceManager.roaming.getFloat("font.size.minimum",-1);
    			if (value>0.0f)
    			  globalFontMin= value;
    		  }
    		// Maximum font
            value= PreferenceManager.roaming.getFloat(family + ".font.size.maximum",-1);
    		if (value>0.0f)
    			globalFontMax= value;
    		else
    	      {
    	    	value= PreferenceManager.roaming.getFloat("font.size.maximum",-1);
    	    	if (value>0.0f)
    			  globalFontMax= value;
    	 	  }
            // Default font
            value= PreferenceManager.roaming.getFloat(family + ".font.size.default",-1);
    		if (value>0.0f)
    			globalFontDefault= value;
    		else
    	      {
    	    	value= PreferenceManager.roaming.getFloat("font.size.default",-1);
    	    	if (value>0.0f)
    			  globalFontDefault= value;
    	 	  }
    		// Minimum width
            value= PreferenceManager.roaming.getFloat(family + ".text.width.minimum",-1);
    		if (value>0.0f)
    			globalWidthMin= value;
    		else
    	      {
    	    	value= PreferenceManager.roaming.getFloat("text.width.minimum",-1);
    	    	if (value>0.0f)
    			  globalWidthMin= value;
    	 	  }
    		// Minimum height
            value= PreferenceManager.roaming.getFloat(family + ".text.height.minimum",-1);
    		if (value>0.0f)
    			globalHeightMin= value;
    		else
    	       {
    	    	value= PreferenceManager.roaming.getFloat("text.height.minimum",-1);
    	    	if (value>0.0f)
    	    		globalHeightMin= value;
    	 	   }
    	  }
      }
    
    /**
     * Reset the default rules
     */
    public static void setDefault(TextRules rules)
      {
    	// A null here would make get() return null, so it is rejected at once.
    	if (rules==null)
          throw new NullPointerException();
    	// This only matters before the first call to get(). After that, get() returns its cached
    	// instance and never reads defaultRules again.
    	defaultRules= rules;
      }
    
    /**
     * Get the text rules used by this application, whose class name is
     * defined in the roaming preferences (falling back to the default rules).
     */
    public static TextRules get()
      {
    	// The rules are resolved once and cached. Later changes to the preference or to
    	// defaultRules do not change what this returns.
    	if (globalRules==null)
    	  {
    		// This reads PreferenceManager.roaming without the null check that the static
    		// initializer makes.
    		final String className= PreferenceManager.roaming.getString("textRules.className",null);
    		if (className==null)
    		  globalRules= defaultRules;
    		else
    		  {
				// The finally block runs whether creation returns null or throws. Either way
				// globalRules ends up as defaultRules. An exception still propagates to this
				// caller, but later calls get the default.
				try { globalRules= (TextRules)Reflection.create(className,true); } finally { if (globalRules==null) globalRules= defaultRules; };
    		  }
    	  }
    	return globalRules;
      }
    
    /**
     * Enact a new rule governing the smallest font allowable.  It is not clear
     * what should happen to existing visuals with brittle text that fails to meet this new minimum.
     * The default is 12 pixels.
     */
    public static void setFontMin(float min)
      {
        // No range check is made, and nothing ties this value to the default or maximum font
        // sizes.
        globalFontMin= min;
      }
    
    /**
     * Enact a new rule governing the default font size.  It is not clear what should
     * happen to existing visuals with brittle text that fails to meet this new default.
     * The default default is 32 pixels.
     */
    public static void setFontDefault(float default_)
      {
        globalFontDefault= default_;
      }
    
    /**
     * Enact a new rule governing the largest font allowable.  It is not clear what should happen to existing
     * visuals with brittle text that fails to meet this new maximum.
     * The default is 300 pixels.
     */
    public static void setFontMax(float max)
      {
        globalFontMax= max;
      }
    
    /**
     * Enact a new rule governing the minimum width for text boxes
     * 
     * @param min	the smallest acceptable width
     */
    public static void setWidthMin(float min)
      {
        globalWidthMin= min;
      }
    
    /**
     * Enact a new rule governing the minimum height for text boxes
     * 
     * @param min	the smallest acceptable height
     */
    public static void setHeightMin(float min)
      {
        globalHeightMin= min;
      }
    
    /**
     * Accessor for minimum width for text boxes
     * 
     * @return the currently enforced smallest acceptable width
     */
    public static float getWidthMin()
      {
        return globalWidthMin;
      }
    
    /**
     * Accessor for minimum height for text boxes
     * 
     * @return the currently enforced smallest acceptable height
     */
    public static float getHeightMin()
      {
        return globalHeightMin;
      }
    
    /**
     * Get the global smallest font permissible in a text box.
     * 
     * @return	the global smallest font permissible in a text box.
     */
    public static float getFontMin()
      {
        return globalFontMin;
      }
    
    /**
     * Get the default text size
     * 
     * @return	the global default size of fonts in text boxes
     */
    public static float getFontDefault()
      {
        return globalFontDefault;
      }
    
    /**
     * Get the global largest font permissible in a text box.
     * @return	the global largest font permissible in a text box.
     */
    public static float getFontMax()
      {
        return globalFontMax;
      }
    
    /** 
     * Handle a request to change a text-containing visual's size.  The challenge
     * is twofold.  In the case of reduction: if the text does not fit into the resized visual, then
     * the text size may need to be shrunk as well.  In the case of enlargement, the text size may need
     * to be grown, but not more than a certain amount.
     * <br>
     * If no change is made to the text, then the visual is resized to encompass the now-scaled textbox.
     * 
     * @param textBox		text box (required)
     * @param canvas		the VisualCanvas consisting the world that contains the textBox and any resizable
     * 						nodes
     * @param delta			the scale by which to change the font size
     * @param absScale		the absolute font size requested
     * 
     * @return <code>true</code> indicates that either the text size is changed by the px requested or the changed by the maximum amount permitted, 
     * 		   <code>false</code> indicates that no change was permitted, perhaps the text was already at max size, or couldn't be made any smaller.
     */
    public abstract boolean doTextSizeChange(VisualTextBox textBox, VisualCanvas canvas, float delta, float absScale);

    /** 
     * Handle a request to change a netcast's size.  
     * 
     * @param netcast		netcast (required)
     * @param canvas		the VisualCanvas consisting the world that contains the netcast and any resizable
     * 						nodes
     * @param deltaF		the change in length
     * @param requestedPixelSize	the requested size in pixels
     * 
     * @return <code>true</code> value indicates that either the text size is changed by the px requested or the changed by the maximum amount permitted, 
     * 		   <code>false</code> indicates that no change was permitted, perhaps the text was already at max size, or couldn't be made any smaller.
     */
    public abstract boolean doTextSizeChange(VisualNetcast netcast, VisualCanvas canvas, float deltaF, float requestedPixelSize);

    /**
     * Handle the appearance of a change in an attribute in a text-containing visual, <code>textBox</code>.  This could be a
     * font change, an alignment change, etc.
     * 
     * @param  textBox		the visual
     * @param  canvas 	the environment to which the text must remain inside
     * @return 				whether any change was applied
     */
    public abstract boolean textAttributeChanged(VisualTextBox textBox, VisualCanvas canvas);
    
    /**
     * Handle the appearance of text inserted into a text box
     * 
     * @param textBox			the text box
     * @param canvas			the canvas
     * @param characterCount	the number of characters inserted
     * @param insertPoint		the starting index of the newly inserted text
     */
    public abstract boolean textInserted(VisualTextBox textBox, VisualCanvas canvas, int characterCount, int insertPoint);
        
    /**
     * Special rules for resizing are required for textboxes that can be full of rowdy text...
     * 
     * @param textBox			the text-containing visual
     * @param canvas			the canvas
     * @param transform 		the new location of <code>textBox</code>
     * @param direction			the direction so that shear handles can be handled properly
     */
    public abstract void doResize(VisualTextBox textBox, VisualCanvas canvas, RectangularTransform transform, VisualTransformHandles.Handle direction);

    /**
     * Special rules for resizing are required for textboxes that can be full of rowdy text...
     * 
     * @param textBubble		the text-containing visual
     * @param canvas			the canvas
     * @param transform 		the new location of <code>textBubble</code>
     * @param direction			the direction so that shear handles can be handled properly
     */
    public abstract void doResize(VisualTextBubble textBubble, VisualCanvas canvas, RectangularTransform transform, VisualTransformHandles.Handle direction);


    /** 
     * A new text box has been formatted.  There might be text associated with it in the file.
     * 
     * @param textBox			the new text box (required)
     * @param canvas			the canvas
     */
    public abstract void doFormatNewTextBox(VisualTextBox textBox, VisualCanvas canvas);
    
    /**
     * Called by the action manager whenever a visual text box is taken out of editing mode, so any extra whitespace can be removed.
     * 
     * @param mgr		the action manager (which the text operations must be part of)
     * @param textBox	the text box
     * @param newText	whether new text was instated in <code>textBox</code>
     */
    public abstract void deactivateTextBox(ActionManager mgr, VisualTextBox textBox, boolean newText);
        
    /*--- Static member */
    static class BubbleBounds
      {
      	/**
      	 * Both rectangles are copies, so later changes to the caller's rectangles do not affect
      	 * this object.
      	 */
      	Rectangle2D outer; // dimensions of the visual bubble shape
      	Rectangle2D inner; // dimensions of the interior-contained text box

      	BubbleBounds(Rectangle2D outer, Rectangle2D inner)
      	  { 
      		this.outer= (Rectangle2D)outer.clone();
      		this.inner= (Rectangle2D)inner.clone();
      	  }
      }
      
    /**
     * Keeps the current untransformed width and only recomputes the height.
     */
    public static void resizeHeight(VisualTextBox textBox)
      {
        final Rectangle2D r= textBox.getUntransformedBounds();
        
        final double width= r.getWidth();

        resizeHeight(textBox,width);
      }
        
    public static void resizeHeight(VisualTextBox textBox, double width)
      {
        // The width is never reduced and no padding is added.
        resizeHeight(textBox,width, false, 0);
      }
    
    /**
     * Resize the height of a VisualTextBox
     * 
     * @param textBox							the visual node, required
     * @param width								destination width
     * @param reduceWidthIfPossible				whether the text should be reduced in width, if the text fits 
     * @param extraHorizontalPadding			padding added to the reduced width
     */
    public static void resizeHeight(VisualTextBox textBox, double width, boolean reduceWidthIfPossible, int extraHorizontalPadding)
      {
        // The bounds are computed first and then applied in one install step.
        TextBounds newBounds= getPreferredBounds(textBox,width,reduceWidthIfPossible,extraHorizontalPadding);

        newBounds.install(textBox);
      }
    
    public static BubbleBounds getPreferredBodyBounds(VisualTextBubble textBubble, double width)
      {
      	// A zero, infinite or NaN width would make the text layout meaningless. A negative width
      	// is not rejected here.
      	if (width==0.0 || Double.isInfinite(width) || Double.isNaN(width))
      	  throw new IllegalArgumentException("width = " + width);
      				
        // The text box is assumed to be child index 1 of the bubble, and the cast fails if it is
        // not.
        VisualTextBox textBox= (VisualTextBox)textBubble.getChildAt(1); // the text box
                                  
        final FontRenderContext frc= new FontRenderContext(new AffineTransform(),true,true);
                   
        StyledTextBox rt2d= textBox.getTextBox();
          
        // Empty text is measured as a single space on a clone, so the body is sized to one line of
        // text. The bubble's own text is left unchanged.
        if (textBox.getTextLength()==0)
          {
            rt2d= (StyledTextBox)rt2d.clone();
            
            rt2d.setText(" ");
          }
      
        final Rectangle2D bounds= textBox.getUntransformedBounds();
        
        final BubbleBorder bubble= textBubble.getBubbleBorder();

        // The trial text width starts at the requested width and only shrinks.
        float w= (float)width;
        
        // narrow the text until the bubble body fits within the requested width
        while (true)
          {
            // The height is recomputed at each trial width, because narrower text wraps onto more
            // lines.
            final double newHeight= rt2d.getHeight(frc,w);
            
            final Rectangle2D newBounds= new Rectangle2D.Double(bounds.getX(),
                                                                bounds.getY(),
                                                                w,
                                                                newHeight);  
            
            Shape bubbleBodyShapes[]= BubbleBodyFactory.plotBody(bubble.getBodyType(),
                                                                 newBounds,
                                                                 bubble.getStroke());
            
            Rectangle2D bubbleBody= null;
            
            // The body may be plotted as several shapes. Their union is what must fit. If plotBody
            // returns no shapes, bubbleBody stays null.
            for (int i=0;i<bubbleBodyShapes.length;i++)
              {
                Rectangle2D r= MiscAWT.getBounds(bubbleBodyShapes[i],null,null);
                
                if (bubbleBody==null) bubbleBody= r; else bubbleBody.add(r);
              }
            
            // The comparison is against the whole body width, including stroke and shape overhang,
            // not the text width. For example, if the body adds 12 px to the text width and width
            // is 200, the loop stops at w = 188. Narrowing also stops once the text width reaches
            // 1 px, and the narrowest body tried is returned.
            if (bubbleBody.getWidth()<=width || w<=1.0f)
              {
                return new BubbleBounds(bubbleBody,newBounds);
              }
                          
          // The step is a whole pixel, so the result can be up to 1 px narrower than the tightest
          // fit.
          w-= 1.0f;
          }
      }
          
    /**
     * Given a particular width and a text-containing visual, return the dimensions that satisfy this width.   This function is used by the various
     * <code>resizeHeight</code> methods to adjust the vertical edge of a visual node towards the down direction.
     * Add the <code>extraHorizontalPadding</code> if there is 
     * something else in this visual besides the wrappable text.
     * 
     * @param textBox							the visual node, required
     * @param width								destination width
     * @param reduceWidthIfPossible				whether the text should be reduced in width, if the text fits 
     * @param extraHorizontalPadding			padding added to the reduced width

     * @return a new TextBounds instance
     *
     */
    public static TextBounds getPreferredBounds(VisualTextBox textBox, double width, boolean reduceWidthIfPossible, int extraHorizontalPadding)
      {
        // The same width checks as for bubbles. Zero, infinite and NaN widths are rejected.
        if (width==0.0 || Double.isInfinite(width) || Double.isNaN(width))
          throw new IllegalArgumentException("width = " + width);
      				
      	final FontRenderContext   frc= new FontRenderContext(new AffineTransform(),true,true);
      
      	final StyledTextBox styledBox= textBox.getTextBox();
      
      	final double newHeight;
      	
        // Empty text would measure zero height. A space is set temporarily on the real box so one
        // line is measured, and it must be reset to "" before leaving this branch.
        if (textBox.getTextLength()==0)
          {
        	styledBox.setText(" ");
            
            newHeight= styledBox.getHeight(frc,(float)width);
                 
            // With padding 0, an empty box shrinks to the width of one space.
            if (reduceWidthIfPossible)
              width= Math.min(width, styledBox.getWidth(frc,(float)width)+extraHorizontalPadding);
        
            // This restores the empty text. Moving this line or returning before it would leave a
            // stray space in the document.
            styledBox.setText("");
          }
        else
          {
            newHeight= styledBox.getHeight(frc,(float)width);
            
            // Non-empty text always keeps at least 0.5 px beyond its measured width. For example,
            // text measuring 90 px with padding 0 becomes a width of 90.5, capped at the requested
            // width.
            if (reduceWidthIfPossible)
              width= Math.min(width, styledBox.getWidth(frc,(float)width)+Math.max(0.5,extraHorizontalPadding));
          }
        
        final TextBounds bounds= new TextBounds(textBox);
        
        // A zero measured height leaves the box's current bounds untouched rather than collapsing
        // it.
        if (newHeight==0.0)
          return bounds;

        // The alignment is passed on so that setSize can decide which edge stays fixed when the
        // width changes.
        bounds.setSize(width,newHeight,styledBox.getAlignment());
        
        return bounds;
      }

    /**
     * Shrinks a text-containing node into a more manageable size.
     * <br>
     * If the text is taller than the preferred height at the preferred width, then scale the size of
     * the fonts within the node to fit.  The resulting bounds are then moved to fit inside the canvas.
     * 
     * @param textBox		the containing node that will be charged with shrinking its level size.
     * @param canvas		the canvas the text box should stay inside (can be NULL)
     * @param preferredWidth		the maximum width into which <code>textBox</code> is permitted to occupy
     * @param preferredTextHeight	the maximum height that should be occupied by <code>textBox</code>'s text.
     * @param reduceWidth	whether the width of the text box should be reduced to best-fit the text
     * 
     * @return whether a change was applied and whether the result still exceeds the canvas
     */
    static public Response shrinkFontSize(VisualTextBox textBox, VisualCanvas canvas, double preferredWidth, double preferredTextHeight, boolean reduceWidth)
      {
    	// The width and height must both be finite and non-zero, because they bound the search and
    	// the fallback canvas.
    	if (preferredWidth==0.0 || Double.isInfinite(preferredWidth) || Double.isNaN(preferredWidth))
    	  throw new IllegalArgumentException("preferredWidth = " + preferredWidth);
    
    	if (preferredTextHeight==0.0 || Double.isInfinite(preferredTextHeight) || Double.isNaN(preferredTextHeight))
      	  throw new IllegalArgumentException("maxHeight = " + preferredTextHeight);
        
      	final FontRenderContext   frc= new FontRenderContext(new AffineTransform(),true,true);
      	
      	final double min= getFontMin();
      	final double max= getFontMax();
        
      	final StyledTextBox realText= textBox.getTextBox();
      	// Trial scalings are done on this clone. The real text is scaled only once, at the end,
      	// with the chosen factor.
      	final StyledTextBox copy= (StyledTextBox)realText.clone();
          
      	double newTextHeight= copy.getHeight(frc,(float)preferredWidth);

      	// The 0.0001 tolerance stops text that already fits, apart from rounding, from being
      	// rescaled.
      	if (newTextHeight>(preferredTextHeight+0.0001))
      	  {
      	    // upperScale is the largest scale known to fit, starting at 0. lowerScale is the
      	    // smallest known not to fit, starting at 1, because at scale 1 the text is already too
      	    // tall.
      	    float upperScale=0, lowerScale=1;
      	    int   ctr=0;
          	
      	    // binary search for the largest font scale whose text fits the preferred height
      	    while (lowerScale>1.0E-6 && (lowerScale-upperScale)>1.0E-5)
      	      {
      	    	float scale= (upperScale+lowerScale)/2.0f;
              		
      	    	// scaleFonts changes the copy, so every trial after the first starts again from
      	    	// the real text. The first trial uses the fresh clone.
      	    	if (ctr!=0)
      	          copy.assign(realText);
              		
      	    	EnumSet<Paragraph.ScaleResponse> scaleResult= copy.scaleFonts(scale,(float)min,(float)max);

      	    	// A result that is only MINIMIZE means every font was clamped at the minimum. The
      	    	// text cannot get smaller, so this scale is treated as acceptable and the search
      	    	// moves up.
      	    	if (scaleResult.contains(Paragraph.ScaleResponse.MINIMIZE) && !scaleResult.contains(Paragraph.ScaleResponse.MAXIMIZE) && !scaleResult.contains(Paragraph.ScaleResponse.SCALE))
          		  upperScale= scale;
          		else
          		  {
          		    newTextHeight= copy.getHeight(frc, (float)preferredWidth);
          			  
          			// A height exactly equal to the target counts as too tall here.
          			if (newTextHeight<preferredTextHeight)
          		  	  upperScale= scale;
          			else
          			  lowerScale= scale;
          		  }
          		ctr++;
          	  }
          	
      	    // The real text gets the last known fitting scale. This is 0 if no trial fit, and in
      	    // that case the fonts are left to the min/max clamp in scaleFonts.
      	    realText.scaleFonts(upperScale,(float)min,(float)max);
          	
      	    newTextHeight= realText.getHeight(frc,(float)preferredWidth);
          	
      	  }
          
        final TextBounds bounds= new TextBounds(textBox);
        
        double newWidth= preferredWidth;
        
        // The extra 1 px keeps the measured text width from wrapping its last word.
        if (reduceWidth)
          newWidth= realText.getWidth(frc,(float)newWidth)+1;

        bounds.setSize(newWidth,newTextHeight,textBox.getAlignment());
        
        // With no canvas, the preferred area at the origin serves as the container.
        final Rectangle2D canvasBounds= (canvas==null) ? new Rectangle2D.Double(0,0,preferredWidth,preferredTextHeight) : canvas.getBounds();
      	
        bounds.translateToFitInside(canvasBounds); 
        
        // This must be evaluated before install. Afterwards the box already has the new size, and
        // there would be no difference to detect.
        final boolean appliedChange= bounds.isDimensionChange(textBox);
        
        bounds.install(textBox);
        
        // moreChangeNecessary is true when the box still does not fit even after translation, for
        // example when it is wider than the canvas.
        return new Response(appliedChange, bounds.exceeds(canvasBounds));
      }
    
    /**
     * Given a VisualTextBox or subclass thereof, return what the maximum font size should be.  The max font size
     * may be dictated by the size of the visual, within the containing canvas.
     * 
     * @param srcNodes		the original text boxes (cannot be null)
     * @param canvas		the canvas to which the text boxes' visual should remain within
     * 
     * @return the smallest preferred font size among the visuals examined
     * 
     * @throws NullPointerException	either of argument is <code>null</code>
     */
    public float getMaxFontSize(DocumentNode srcNodes[], VisualCanvas canvas)
      {
        // The result starts at the global maximum and can only go down.
        float max= getFontMax();
        
        for (int i=0;i<srcNodes.length;i++)
          {
            VisualTextBox array[]= null;
            
            // A node that is not itself a text box contributes every text box beneath it.
            if (srcNodes[i] instanceof VisualTextBox)
              array= new VisualTextBox[] {(VisualTextBox)srcNodes[i]};
            else
              {
            	final List<VisualTextBox> boxes= srcNodes[i].getDescendants(VisualTextBox.class);
            	
              	array= boxes.toArray(new VisualTextBox[boxes.size()]);
              }
                            
            for (VisualTextBox vtb: array)
              {
                // Text boxes inside netcasts are left out of this limit.
                if (vtb.isDescendantOf(VisualNetcast.class))
                  continue;
                // The running minimum is passed as the ceiling, so later boxes search a range no
                // larger than the earlier ones did.
                max= Math.min(max,getMaxFontSize(vtb, canvas, max));              	
              }
          }
        
        return max;
      }

    /**
     * Given a VisualTextBox or subclass thereof, return what the maximum font size should be.  The max font size
     * may be dictated by the size of the visual, within the containing canvas.
     * 
     * @param textBox				text-containing visual (cannot be null)
     * @param canvas				the canvas to which the text boxes' visual should remain within
     * @param recommendedMax		recommended max permitted (can be Float.MAX_VALUE)
     * 
     * @return the preferred font size or <code>recommendedMax</code> if <code>textBox</code> is inside a table or scroll pane
     */
    public float getMaxFontSize(VisualTextBox textBox, VisualCanvas canvas, float recommendedMax)
      {
      	// Tables and scroll panes are exempt from the fit test and keep the ceiling unchanged.
      	if (textBox.isDescendantOf(VisualTable.class) || textBox.isDescendantOf(VisualScrollPane.class))
      	  return recommendedMax;
      	
      	float min= getFontMin();
      	
      	float max= recommendedMax;
      	
      	// This is a bisection between the global minimum and the ceiling, continued until the two
      	// are within 0.1. If the ceiling is below the minimum, the result is the ceiling.
      	while (Math.abs(max-min)>0.1)
      	  {  
            float mid= (max+min)/2.0f;
            
        	// Every trial works on clones, so neither the real box nor the real canvas is resized.
        	VisualTextBox copy= (VisualTextBox)textBox.cloneNode();
      		
        	// The ratio of the transformed to the untransformed size is folded to at most 1. For
        	// example, 150/100 becomes 0.667, so the trial canvas is never larger than the real
        	// one.
        	double pctWidth= copy.getBounds().getWidth()/copy.getBounds(false,false).getWidth();
        	
            if (pctWidth>1.0) pctWidth= 1.0/pctWidth;
        	
        	double pctHeight= copy.getBounds().getHeight()/copy.getBounds(false,false).getHeight();

            if (pctHeight>1.0) pctHeight= 1.0/pctHeight;
        	
        	VisualCanvas canvasCopy= (VisualCanvas)canvas.cloneNode();
        
        	// The trial canvas is scaled down to allow for the box's transform.
        	canvasCopy.setWidth(canvas.getWidth()*pctWidth);
        	canvasCopy.setHeight(canvas.getHeight()*pctHeight);
        	
        	get().doTextSizeChange(copy,canvasCopy, 0.0f, mid);

            final TextBounds bigBounds= getPreferredBounds(copy, canvasCopy.getWidth(), false, 0);

            bigBounds.translateToFitInside(canvas.getBounds());
            
            if (bigBounds.exceeds(canvas.getBounds()))
              {            
            	// A size that overflows the real canvas becomes the new upper bound, and one that
            	// fits raises the lower bound.
            	max= mid;
              }
            else
              min= mid;
      	  }
        
      	// This returns the lower of the two bounds, which is the last size known to fit, within
      	// 0.1.
      	return Math.min(min,max);
      }
  }
