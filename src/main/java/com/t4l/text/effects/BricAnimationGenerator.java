package com.t4l.text.effects;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.ConcurrentAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.generic.StaticShapeAnimation2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

public class BricAnimationGenerator
{
	public static abstract class BricAnimation2DInstance
	{
		Animation2D animation;
		float duration;
		boolean useFiles;
		
		public BricAnimation2DInstance(Animation2D animation, float duration, boolean useFiles)
		{
			this.animation = animation;
			this.duration = duration;
			this.useFiles = useFiles;
		}
		
		public Animation2D getAnimation2D()
		{
			return animation;
		}
		
		public float getDuration()
		{
			return duration;
		}
		
		public boolean useFiles()
		{
			return false;
		}
		
		public BufferedImage[] getImages()
		{
			return null;
		}
		
		public File[] getFiles()
		{
			return null;
		}
		
		public void dispose()
		{
			// nothing
		}
	}

  /**
   * Builds the list of BRic animation instances for a canvas. Bric transitions, static
   * canvases and canvases whose animated members can all be flash rendered get their own
   * animations; anything else falls back to one static image per frame.
   */
  public static BricAnimation2DInstance[] generateBricAnimation2DList(final VisualCanvas canvas)
  {
		// Special processing for bric transitions:
    if (canvas instanceof TransitionCanvas)
    {
      // defer to the transition canvas handler for .... well, transition canvases:
    	TransitionCanvas transitionCanvas = (TransitionCanvas)canvas;
    	// The TransitionCanvas overload returns null for anything but a BricTransition, so other
    	// transitions fall through to the general paths below.
    	BricAnimation2DInstance[] transitionInstances = generateBricAnimation2DList(transitionCanvas);
    	if (transitionInstances != null)
    	{
    		return transitionInstances;
    	}
    }

    // A canvas that is not animated becomes a single instance holding one full-duration frame.
    if (!canvas.isAnimated())
    {
      // If the canvas is not animated, just use a static image animation:
      return new BricAnimation2DInstance[]
      {
          new BricAnimation2DInstance(new StaticImageAnimation2D(), canvas.getDuration(), false)
          {
        	  BufferedImage image;
        	  // Each call checks out a fresh image and overwrites the field, so only the image
        	  // from the last call is checked in by dispose().
        	  public BufferedImage[] getImages()
        	  {
        		  image = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        		  // Caching is switched off just for this paint and then restored, so the frame
        		  // reflects the current state of the canvas rather than a cached one.
        		  boolean isCached = canvas.isCached();
        		  canvas.uncache();
        		  canvas.paint(VisualComponent.DEFAULT_TICK, image);
        		  if (isCached)
        		  {
        			  canvas.cache();
        		  }
        		  return new BufferedImage[] { image };
        	  }
        	  
        	  public void dispose()
        	  {
        		  ImageUtilities.checkinImage(image);
        		  image = null;
        	  }
          }
      };
    }

    // If the animated members can be flash rendered, build a background layer plus one
    // animation per layer of members.
  	if (BricAnimationGenerator.allMembersFlashAnimated(canvas))
  	{
  		// So, first, list all of the layers:
  		java.util.ArrayList animations = new java.util.ArrayList();
  		// Slot 0 is the background layer; it lines up with the background image that getImages()
  		// adds first.
  		animations.add(new StaticImageAnimation2D());
  		
  		// Each entry is {begin, end} over child indices with end exclusive; for example, children
  		// animated, still, still, animated give {0,1}, {1,3}, {3,4}.
  		int[][] layers = defineAnimatedLayers(canvas);
			System.out.println("layers");
			for (int j = 0; j < layers.length; j++)
			{
				System.out.println(layers[j][0] + "," + layers[j][1]);
			}
  		for (int i = 0; i < layers.length; i++)
  		{
  			// Each animation is added in layer order, one per layer, so the animation list keeps
  			// the same order as the image list built in getImages().
  			animations.add(getAnimationForLayer(canvas, layers[i][0], layers[i][1]));
  		}
  		
  		// now, convert that list into a concurrent animation 2d
  		Animation2D[] finalAnimations = (Animation2D[])animations.toArray(new Animation2D[animations.size()]);
      // Index 0 is the background and each later index is one layer, in painting order from back
      // to front.
      Animation2D composite = new ConcurrentAnimation2D(finalAnimations, false);

  		// ... and if there's a canvas animation, wrap the composite in it.
      if (canvas.isCanvasAnimationActive())
      {
        composite = CanvasAnimationManager.getAnimation2D(
            canvas, composite, canvas.getCanvasAnimation().getName(),
            canvas.getCanvasAnimation().getOption(),
            canvas.getCanvasAnimation().getData());
      }
      
      // When getImages() is called, paint the canvas once to get the background and then
  		// collect the images of each of the layers labelled above.
      return new BricAnimation2DInstance[]
      {
          new BricAnimation2DInstance(composite, canvas.getDuration(), false)
          {
        	  // Built on the first call and reused afterwards; dispose() checks every entry back
        	  // in and clears the list so it can be built again.
        	  ArrayList images = null;
        	  /**
        	   * Note: The images are built lazily and reused on later calls.
        	   */
        	  public BufferedImage[] getImages()
        	  {
        		  if (images == null)
        		  {
        			  images = new ArrayList();
            		  // 1. generate background layer
            		  BufferedImage background = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
              		boolean isCached = canvas.isCached();
              		canvas.uncache();
              		// Only the background is painted here; each member layer is added as its own
              		// images just below.
              		canvas.paint(VisualComponent.DEFAULT_TICK, background, false, false, false, true);
              		images.add(background);
            		  // 2. generate each animated layer
              		for (int i = 0; i < layers.length; i++)
              		{
                		// A layer can contribute several images, and a null result would make
                		// Arrays.asList throw.
                		images.addAll(java.util.Arrays.asList(getImagesForLayer(canvas, layers[i][0], layers[i][1])));
              		}
              		if (isCached)
              		{
              			canvas.cache();
              		}
        		  }
        		  return (BufferedImage[])images.toArray(new BufferedImage[images.size()]);
        	  }
        	  
        	  public void dispose()
        	  {
        		  if (images != null)
        		  {
        			  for (int i = 0; i < images.size(); i++)
        			  {
        				  ImageUtilities.checkinImage((BufferedImage)images.get(i));
        			  }
        			  images = null;
        		  }
        	  }
          }
      };
  	}

    // Otherwise, fall back to one static image per frame.
    ArrayList defaultInstances = new ArrayList();
    // Get the number of frames for this animation:
    int framesPerSecond = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
    // The fractional part is truncated, so a 1.5 s canvas at 24 fps gives 36 frames; anything
    // under one frame's length gives zero frames and an empty result.
    int numberOfFrames = (int)(canvas.getDuration() * framesPerSecond);
    for (int i = 0; i < numberOfFrames; i++)
    {
      float duration = canvas.getDuration() / numberOfFrames;
      if (i == numberOfFrames - 1)   // correct if last
      {
        // The last frame takes whatever time is left, so rounding in the division never makes the
        // frame durations add up to more or less than the canvas duration.
        duration = canvas.getDuration()
            - ((numberOfFrames - 1) * canvas.getDuration() / numberOfFrames);
      }
      // Build a static image animation instance that simply takes the current
      // frame at it's current time.
      final int frameIndex = i;
      defaultInstances.add(new BricAnimation2DInstance(new StaticImageAnimation2D(), duration, false)
          {
            public BufferedImage[] getImages()
            {
              // The ticks spread evenly from 0 to MAX_TICK, with the last frame landing exactly on
              // MAX_TICK; max(1, ...) guards against dividing by zero when there is only one
              // frame.
              int tick = VisualComponent.MAX_TICK * frameIndex
                  / Math.max(1, numberOfFrames - 1);
              return new BufferedImage[]
              {
                canvas.getThumbnail(
                    new Dimension(canvas.getWidth(), canvas.getHeight()), tick)
              };
            }
            public void dispose()
            {
            	// This re-enables caching on the canvas once the frame is no longer needed.
            	canvas.cache();
            }
          });
    }
    return (BricAnimation2DInstance[])defaultInstances.toArray(
    		new BricAnimation2DInstance[defaultInstances.size()]);
  }

  /**
   * Generate a series of bric animations based on the transition 2d.
   */
  private static BricAnimation2DInstance[] generateBricAnimation2DList(
  		final TransitionCanvas transitionCanvas)
  {
  	// For bric transitions, read the transition from the transition canvas
  	// and use those animation2d's and metadata.
  	Transition transition = transitionCanvas.getTransition();
  	TransitionOption option = transitionCanvas.getTransitionOption();
  	if (transition instanceof BricTransition)
  	{
  		// Just grab the provider's animation 2d and plug it onto the list of instances:
  		Animation2D bricTransition = ((BricTransition)transition).getTransition2D(option);
  		// If the transition is not opaque and the canvas has an active background fill,
  		// draw the fill beneath the transition.
  		if (!TransitionManager.isOpaque(transition, option)
  				&& transitionCanvas.isBackgroundFillActive()
  				&& transitionCanvas.getBackgroundFill() != null)
  		{
  			// The fill sits first in the concurrent animation, so it is drawn underneath the
  			// transition.
  			Color bg = transitionCanvas.getBackgroundFill();
  			Animation2D fillAnimation = new StaticShapeAnimation2D(
  					new Rectangle2D.Double(0, 0, transitionCanvas.getWidth(), transitionCanvas.getHeight()),
  					bg, /*stroke*/null, 0);
  			bricTransition = new ConcurrentAnimation2D(
  					new Animation2D[] { fillAnimation, bricTransition }, true);
  		}
  		return new BricAnimation2DInstance[]
		  {
		      new BricAnimation2DInstance(bricTransition, transitionCanvas.getDuration(), false)
		      {
		      	BufferedImage generatedLast;
		      	BufferedImage generatedNext;
		      	
		      	public BufferedImage[] getImages()
		      	{
		      		BufferedImage last = null;
		      		BufferedImage next = null;
		      		
		      		// If no last image, then render an image filled with black for the full image
		      		if (transitionCanvas.getPreviousCanvas() != null)
		      		{
		      			// The previous canvas is shown at its final tick and the next canvas at
		      			// its first, since the transition runs between those two moments.
		      			last = transitionCanvas.getPreviousCanvas().getThumbnail(new Dimension(transitionCanvas.getWidth(), transitionCanvas.getHeight()), VisualComponent.MAX_TICK);
		      		}
		      		else
		      		{
		      			if (generatedLast == null)
		      			{
			      			generatedLast = ImageUtilities.checkoutImage(transitionCanvas.getWidth(), transitionCanvas.getHeight());
			      			ImageUtilities.clearImage(generatedLast, Color.black);
		      			}
		      			last = generatedLast;
		      		}
		      		
		      		// If no next image, then render an image filled with black for the full transition period
		      		if (transitionCanvas.getNextCanvas() != null)
		      		{
		      			next = transitionCanvas.getNextCanvas().getThumbnail(new Dimension(transitionCanvas.getWidth(), transitionCanvas.getHeight()), VisualComponent.MIN_TICK);
		      		}
		      		else
		      		{
		      			if (generatedNext == null)
		      			{
			      			generatedNext = ImageUtilities.checkoutImage(transitionCanvas.getWidth(), transitionCanvas.getHeight());
			      			ImageUtilities.clearImage(generatedNext, Color.black);
		      			}
		      			next = generatedNext;
		      		}

		      		return new BufferedImage[] { last, next };
		      	}
      	
		      	public void dispose()
		      	{
		      		if (generatedLast != null)
		      		{
		      			ImageUtilities.checkinImage(generatedLast);
		      			generatedLast = null;
		      		}
		      		if (generatedNext != null)
		      		{
		      			ImageUtilities.checkinImage(generatedNext);
		      			generatedNext = null;
		      		}
		      	}
		      }
		  };
  	}

  	// A null result tells the caller to go on with its usual processing.
  	return null;
  }
  
  /**
   * Checks the text animations of the animated members: returns false as soon as one cannot
   * be flash rendered, and true once every member has been checked.
   */
  static boolean allMembersFlashAnimated(VisualCanvas canvas)
  {
  	for (int i = 0; i < canvas.getChildCount(); i++)
  	{
  		VisualMember member = (VisualMember)canvas.getChildAt(i);
  		if (member.isAnimated())
  		{
  			ManagedTextAnimation textAnimation = member.getTextEffectAnimation();
  			if (textAnimation == null)
  			{
  				// An animated member without a text animation is skipped, and the later members
  				// are still checked.
  				continue;
  			}
  			if (false == TextAnimationManager.canFlashRender(member,
  					textAnimation.getName(), textAnimation.getOption()))
  			{
  				return false;
  			}
  		}
  	}
  	return true;
  }
  
  /**
   * Splits the children into layers of {begin, end}: each animated member gets its own
   * layer, and runs of non-animated members share one.
   */
  static int[][] defineAnimatedLayers(VisualCanvas canvas)
  {
  	ArrayList layers = new ArrayList();
  	boolean inNonAnimatedLayer = false;
  	int firstIndexOfNonAnimatedLayer = -1;
  	for (int i = 0; i < canvas.getChildCount(); i++)
  	{
  		VisualMember member = (VisualMember)canvas.getChildAt(i);
  		if (member.isAnimated())
  		{
  			if (inNonAnimatedLayer)
  			{
  				layers.add(new int[] { firstIndexOfNonAnimatedLayer, i });
  				inNonAnimatedLayer = false;
  			}
  			// Each animated member gets a layer of its own with a width of exactly one.
  			layers.add(new int[] { i, i + 1 });
  		}
  		else
  		{
  			if (!inNonAnimatedLayer)
  			{
  				inNonAnimatedLayer = true;
  				firstIndexOfNonAnimatedLayer = i;
  			}
  		}
  	}
  	if (inNonAnimatedLayer)
  	{
  		// A run of still members at the end of the list is closed off at the child count.
  		layers.add(new int[] { firstIndexOfNonAnimatedLayer, canvas.getChildCount() });
  	}
  	
  	return (int[][])layers.toArray(new int[layers.size()][]);
  }
  
  static Animation2D getAnimationForLayer(VisualCanvas canvas, int begin, int end)
  {
  	// A layer spanning more than one child can only hold still members, so it is given a static
  	// image.
  	if (begin + 1 != end)
  	{
  		return new StaticImageAnimation2D();
  	}
  	
  	VisualMember member = (VisualMember)canvas.getChildAt(begin);
  	if (!member.isAnimated())
  	{
  		return new StaticImageAnimation2D();
  	}
  	
  	ManagedTextAnimation textAnimation = member.getTextEffectAnimation();
  	if (textAnimation == null)
  	{
  		return new StaticImageAnimation2D();
  	}
  	return TextAnimationManager.getFlashAnimation(member,
  			textAnimation.getName(), textAnimation.getOption());
  }
  
  /**
   * Returns the images for the children from begin (inclusive) to end (exclusive).
   */
  static BufferedImage[] getImagesForLayer(VisualCanvas canvas, int begin, int end)
  {
  	if (begin + 1 == end)
  	{
  		VisualMember member = (VisualMember)canvas.getChildAt(begin);
  		// First try to get images for the animation:
  		if (member.isAnimated() && member.getTextEffectAnimation() != null)
  		{
  			BufferedImage[] managedImages = TextAnimationManager.getFlashAnimationImages(member,
  					member.getTextEffectAnimation().getName(), member.getTextEffectAnimation().getOption());
  			if (managedImages != null)
  			{
  				return managedImages;
  			}
  		}
  	}
  	
  	// Otherwise, use the brute force approach:
		BufferedImage image = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = image.createGraphics();
  	for (int i = begin; i < end; i++)
  	{
  		VisualMember member = (VisualMember)canvas.getChildAt(i);
  		// Members are painted one after another from begin, so members later in the list are drawn
  		// over earlier ones.
  		member.paint(g, false, true);
  	}
  	g.dispose();
  	return new BufferedImage[] { image };
  }
}
