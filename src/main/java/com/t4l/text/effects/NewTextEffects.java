/*
 * Provides two text-box animation effects, tickertape and typewriter, and serves them through the
 * TextAnimationRenderer calls. Each effect is a BricEffect that holds option names and one
 * generator per option. getGenerator resolves an effect name and option string to a generator,
 * which either builds an Animation2D over a set of pre-painted images or paints those images.
 * paintAnimation joins the two for one frame: it gets the animation, asks the same generator for
 * that tick's images, paints, then returns the images to ImageUtilities. The static visibility
 * helpers build a fresh instance to decide whether a name belongs here.
 */
package com.t4l.text.effects;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.generic.PathAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.instructions.ImageInstruction;
import com.welvovo.animation2d.instructions.TransformedInstruction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

public class NewTextEffects implements TextAnimationRenderer, SwingConstants
{

	/**
	 * Runs after the field initializers below, so TICKERTAPE, TYPEWRITER and allEffects already
	 * exist; getNames and getOptions see only the effects added here.
	 */
	public NewTextEffects()
	{
		allEffects.add(TICKERTAPE);
		allEffects.add(TYPEWRITER);
	}

	public static String TICKERTAPE_NAME = "effects.tickertape";
	public static String TYPEWRITER_NAME = "effects.typewriter";

	/**
	 * Slides a single-line copy of the box horizontally across the whole canvas width; the flag
	 * picks the direction.
	 */
	protected class TickertapeGenerator extends NewTextObjectEffects.BricAnimationGenerator
	{
		boolean leftToRight = false;
		public TickertapeGenerator(boolean leftToRight)
		{
			this.leftToRight = leftToRight;
		}
		/**
		 * One image of the single-line copy on a transparent background; members that are not text
		 * boxes give null.
		 */
		public BufferedImage[] getImages(VisualMember member)
		{
			if (!(member instanceof VisualTextBox))
				return null;
			VisualTextBox vtb = getTickertapeTextBox((VisualTextBox)member);
			BufferedImage paint = MiscAWT.paint(new Object[]{vtb},new Color(0,0,0,0),false,false,true);
			return new BufferedImage[]{paint};
		}
		
		private VisualTextBox getTickertapeTextBox(VisualTextBox original)
		{
			// Works on a clone so the member itself keeps its text, wrapping and bounds.
			VisualTextBox ttBox = (VisualTextBox)original.cloneNode();
			ttBox.getTextBox().setSpellCheckEnabled(false);
			String text = ttBox.getText();
			// Each CR and each LF becomes its own space, so a CRLF pair turns into two spaces.
			text = text.replace("\n"," ");
			text = text.replace("\r"," ");
			ttBox.setText(text);
			// We also need to resize the text box, in case they are using
			// TextRules-wrapped text.  Let's keep it all on one line.
			Rectangle2D r = TextRules.getPreferredBounds(ttBox,Double.MAX_VALUE,true,0).getBounds();
			ttBox.setBounds(r);
			return ttBox;
		}
		public Animation2D generate(VisualMember member)
		{
			if (!(member instanceof VisualTextBox))
				return new StaticImageAnimation2D();
			VisualTextBox vtb = getTickertapeTextBox((VisualTextBox)member);
			Rectangle2D canvasBounds = member.getCanvas().getBounds();
			Rectangle2D bounds = vtb.getBounds();
			// Path coordinates are fractions of the canvas: a 200-wide box on an 800-wide canvas
			// gives 0.25, so left is -0.25 (fully off the left edge) and right 1.0 is fully past
			// the right edge.
			double widthPercentage = bounds.getWidth()/canvasBounds.getWidth();
			double yPercentage = bounds.getY()/canvasBounds.getHeight();
			double left = -widthPercentage;
			double right = 1.0;
			// A box that sits above the canvas top is held at 0.
			double top = Math.max(yPercentage,0);
			double start = left;
			double end = right;
			// With the flag false the box runs from 1.0 to left, that is right to left, which
			// matches the first option, effects.rightToLeft.
			if (!leftToRight)
			{
				start = right;
				end = left;
			}
			return new PathAnimation2D(new StaticImageAnimation2D(),
					new Line2D.Double(start,top,end,top),1,1);
		}
	}
	/**
	 * Image i is the box painted with its selection running from i to the end, and the animation
	 * draws image number charactersToShow, so frames step one character at a time.
	 */
	protected static class TypewriterGenerator extends NewTextObjectEffects.BricAnimationGenerator
	{
		static boolean show = true;
		// The text is fully typed at 80% of the progress and then held.
		private float getRealProgress(float progress)
		{
			if (progress < .8F)
				progress /= .8F;
			else
				progress = 1;
			return progress;
		}
		/**
		 * Returns a length+1 array in which only the slot for this tick is filled, so indices line
		 * up with getImages. Example: 5 characters at progress 0.4 give real progress 0.5 and
		 * index (int)(0.5*6)=3; at progress 1 the raw index 6 is clamped to 5.
		 */
		public BufferedImage[] getImagesForTick(VisualMember member, float progress)
		{
			show = false;
			progress = getRealProgress(progress);
			if (!(member instanceof VisualTextBox))
				return null;
			VisualTextBox b = (VisualTextBox)member.cloneNode();
			int length = b.getTextLength();
			int imageIndex = (int)(progress*(length+1));
			imageIndex = Math.min(imageIndex,length);
			BufferedImage[] allImages = new BufferedImage[length+1];
			b.setSelection(imageIndex,length);
			b.setFill(new Color(0,0,0,0));
			
			BufferedImage image = MiscAWT.paint(new Object[]
				{b},new Color(0,0,0,0),false,false,true);
			allImages[imageIndex] = image;
			return
				allImages;
		}

		/**
		 * Paints every frame up front: text of length n gives n+1 images, indices 0 through n,
		 * each from a fresh clone so selections never carry over; empty text gives one image.
		 */
		public BufferedImage[] getImages(VisualMember member)
		{
			if (!(member instanceof VisualTextBox))
				return null;
			VisualTextBox vtb = (VisualTextBox)member.cloneNode();
			BufferedImage[] images = new BufferedImage[vtb.getTextLength()+1];
			for (int i = 0;i<images.length;i++)
			{
				VisualTextBox smallerBox = (VisualTextBox)vtb.cloneNode();
				smallerBox.setSelection(i,smallerBox.getTextLength());
				smallerBox.setFill(new Color(0,0,0,0));
				
				BufferedImage image = MiscAWT.paint(new Object[]
					{smallerBox},new Color(0,0,0,0),false,false,true);
				images[i] = image;
			}
			return images;
		}	
		/**
		 * The anonymous animation keeps only length and the two bounds, and computes
		 * charactersToShow with the same formula as getImagesForTick so both agree on the current
		 * frame.
		 */
		public Animation2D generate(VisualMember member)
		{
			if (!(member instanceof VisualTextBox))
				return new StaticImageAnimation2D();
			VisualTextBox vtb = (VisualTextBox)member.cloneNode();
			final int length = vtb.getTextLength();
			
			final Rectangle2D bounds = vtb.getBounds();
			final Rectangle2D canvasBounds = member.getCanvas().getBounds();
			
			return
				new Animation2D()
				{
					public Instruction2D[] getInstructions(float progress, Dimension size)
					{
						progress = getRealProgress(progress);
						int charactersToShow = (int)((length+1)*progress);
						charactersToShow = Math.min(charactersToShow,length);
						
						// Moves the image by the box offset scaled from canvas to output size: x
						// 100 on an 800-wide canvas drawn 400 wide shifts by 50.
						return
							new Instruction2D[]
							 {
								 new TransformedInstruction(
												new ImageInstruction(charactersToShow),
												AffineTransform.getTranslateInstance(
														size.getWidth()*bounds.getX(
														)/canvasBounds.getWidth(),
														size.getHeight()*bounds.getY(
														)/canvasBounds.getHeight()
												)
											)
									  };
					}
					// Must match the size of the getImages array, n+1.
					public int getInputImageCount()
					{
						return length+1;
					}
					
				};
		}
	}

	NewTextObjectEffects.BricAnimationGenerator typewriterGenerator = new TypewriterGenerator();
	/**
	 * Option order matters: getGenerator maps option index to generator index, so rightToLeft uses
	 * TickertapeGenerator(false), and an unknown option falls back to it.
	 */
	NewTextObjectEffects.BricEffect TICKERTAPE = new NewTextObjectEffects.BricEffect(
			TICKERTAPE_NAME,
			new String[]{"effects.rightToLeft","effects.leftToRight",},
			new NewTextObjectEffects.BricAnimationGenerator[]{new TickertapeGenerator(false),new TickertapeGenerator(true)});
	/**
	 * No options, so any option string resolves to generator 0.
	 */
	NewTextObjectEffects.BricEffect TYPEWRITER = 
		new NewTextObjectEffects.BricEffect(
				TYPEWRITER_NAME,
				null,
				new NewTextObjectEffects.BricAnimationGenerator[]{typewriterGenerator});

	public boolean canRender(VisualMember target)
	{
		return (target instanceof VisualTextBox);
	}
	NewTextObjectEffects.EffectsMap allEffects = new NewTextObjectEffects.EffectsMap();
	
	public String[] getNames()
	{
		Set<String> effectsKeys = allEffects.keySet();
		return effectsKeys.toArray(new String[effectsKeys.size()]);
	}

	public String[] getOptions(String name)
	{
		NewTextObjectEffects.BricEffect effect = allEffects.get(name);
		if (effect != null)
			return effect.options;
		return null;
	}

	/**
	 * Returns without painting when the effect name is unknown. When the generator gives no images
	 * for the tick, the member is painted into a checked-out, canvas-sized ARGB image instead.
	 * Every array entry is checked back in after animation.paint.
	 */
	public void paintAnimation(Graphics2D g, VisualMember animatedMember, String effectName, String options, float progress)
	{
		Animation2D animation = getFlashAnimation(animatedMember,effectName,options);
		if (animation == null)
			return;
		BufferedImage[] images = getGenerator(effectName,options).getImagesForTick(animatedMember,progress);
		if (images == null)
		{
			BufferedImage image = ImageUtilities.checkoutImage(animatedMember.getCanvas().getWidth(),animatedMember.getCanvas().getHeight(),
					BufferedImage.TYPE_INT_ARGB,true);
			
			Graphics g2 = image.createGraphics();
			animatedMember.paint(g2,false);
			g2.dispose();
			images = new BufferedImage[]{image};
		}
		animation.paint(g,images,new Dimension(animatedMember.getCanvas().getWidth(),animatedMember.getCanvas().getHeight()),progress);
		for (int i = 0;i<images.length;i++)
			ImageUtilities.checkinImage(images[i]);
	}

	public Animation2D getFlashAnimation(VisualMember animatedMember, String effectName, String options)
	{
		NewTextObjectEffects.BricAnimationGenerator generator = getGenerator(effectName, options);
		if (generator == null)
			return null;
		return generator.generate(animatedMember);
	}

	/**
	 * Any unmatched option selects generator 0. This includes null, and an effect with a null
	 * options array, since commons-lang indexOf returns -1 for a null array.
	 */
	private NewTextObjectEffects.BricAnimationGenerator getGenerator(String effectName, String options)
	{
		NewTextObjectEffects.BricEffect effect = allEffects.get(effectName);
		if (effect == null)
			return null;
		int optionNum = ArrayUtils.indexOf(effect.options,options,0);
		if (optionNum == -1)
			optionNum = 0;
		return effect.animationGenerators[optionNum];
	}
	
	public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String effectName, String optionName)
	{
		NewTextObjectEffects.BricAnimationGenerator generator = getGenerator(effectName, optionName);
		if (generator == null)
			return null;
		return generator.getImages(animatedMember);
	}
	
	public boolean canFlashRender(VisualMember target, String effectName, String optionName)
	{
		return
			true;
	}

	/**
	 * True only for names owned here other than the tickertape and typewriter names.
	 */
	public static boolean isEffectVisibleFromStart(String effect)
	{
		if (NewTextEffects.doIOwnThis(effect))
			if (!(effect.equals(NewTextEffects.TICKERTAPE_NAME) || effect.equals(NewTextEffects.TYPEWRITER_NAME)))
				return true;
		return false;
	}
	/**
	 * Same check, but only the tickertape name is excluded.
	 */
	public static boolean isEffectVisibleFromEnd(String effect)
	{
		if (NewTextEffects.doIOwnThis(effect))
			if (!(effect.equals(NewTextEffects.TICKERTAPE_NAME)))
				return true;
		return false;
	}
	/**
	 * Builds a new instance and reflects over every declared field, static or not, returning true
	 * as soon as a field's value equals the name; an access failure is printed and counts as not
	 * owned.
	 */
	private static boolean doIOwnThis(String effect)
	{
		NewTextEffects effects = new NewTextEffects();
		try
		{
			for (Field f : NewTextEffects.class.getDeclaredFields())
			{
				if (f.get(effects).equals(effect))
					return true;
			}
			return false;
		}
		catch (IllegalAccessException iae)
		{
			System.err.println(iae);
			return false;
		}
	}
}
