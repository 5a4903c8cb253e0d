/*
 * Paints animated text effects for a VisualMember at a given progress value. paintAnimation
 * compares the effect name with the localized name strings and then takes one of two paths. Wipe,
 * starburst, spotlight and galaxy go to their own methods. These paint the member into scratch
 * images checked out from ImageUtilities, rewrite pixel alpha with gradientAlpha or
 * radialGradientAlpha, draw the result and check the images back in. Fade, zoom and scroll change
 * the composite or transform of g, paint the member directly and then restore g. getLayouts wraps
 * attributed text into lines, and the static highQuality flag, shared by all instances, picks the
 * hints that setQuality applies.
 */
package com.t4l.text.effects;

import com.t4l.Closet;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.welvovo.animation2d.Animation2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Vector;

import javax.swing.SwingConstants;

public class BasicTextEffects
	implements TextAnimationRenderer, SwingConstants
	{
	/**
	 * Shared by every instance; setQuality reads it on each call, so changing it affects all later
	 * PaintTrapezoid draws.
	 */
	public static boolean
		highQuality			= true;

	/**
	 * Names come from Strings.Get, so paintAnimation and getOptions compare against whatever text
	 * that lookup returns, not against the keys.
	 */
	String
		FADE		= Strings.Get("TextEffects.Fade"),
		GALAXY		= Strings.Get("TextEffects.Galaxy"),
		SCROLL		= Strings.Get("TextEffects.Scroll"),
		ZOOM		= Strings.Get("TextEffects.Zoom"),
		STARBURST	= Strings.Get("TextEffects.StarBurst"),
		SPOTLIGHT	= Strings.Get("TextEffects.Spotlight"),
		WIPE		= Strings.Get("TextEffects.Wipe");
									
	/**
	 * Order returned by getNames; the same shared array is handed out on every call.
	 */
	String[]
		names	=
			{
				FADE, GALAXY, STARBURST, SPOTLIGHT, WIPE, SCROLL, ZOOM
			};

	/**
	 * Scroll directions; paintAnimation treats any scroll option other than RIGHT, LEFT or DOWN
	 * like UP.
	 */
	String
		UP		= Strings.Get("TextEffects.Up"),
		DOWN	= Strings.Get("TextEffects.Down"),
		LEFT	= Strings.Get("TextEffects.Left"),
		RIGHT	= Strings.Get("TextEffects.Right");

	String[]
		directions	=
			{
				 UP, DOWN, LEFT, RIGHT
			};

	/**
	 * IN and OUT appear in both the zoom and the fade option lists, so the same strings select
	 * behaviour in both effects.
	 */
	String
		FADE_IN     = Strings.Get("TextEffects.FadeIn"),
		FADE_OUT    = Strings.Get("TextEffects.FadeOut"),
		IN		    = Strings.Get("TextEffects.In"),
		OUT		    = Strings.Get("TextEffects.Out"),
		IN_AND_OUT	= Strings.Get("TextEffects.InAndOut"),
		LEFTIN		= Strings.Get("TextEffects.LeftIn"),
		RIGHTIN		= Strings.Get("TextEffects.RightIn"),
		LEFTOUT		= Strings.Get("TextEffects.LeftOut"),
		RIGHTOUT	= Strings.Get("TextEffects.RightOut");

	/**
	 * Option arrays returned as-is by getOptions, so a caller that edits one changes what later
	 * callers receive.
	 */
	String[]
		zoomOptions	=
			{
				FADE_IN, FADE_OUT, IN, OUT
			},
		fadeOptions =
			{
		                IN, OUT, IN_AND_OUT
			},
		wipeOptions =
			{
				LEFTIN, RIGHTIN, LEFTOUT, RIGHTOUT
			};


	public String[] getNames()
		{
		return names;
		}
	
	/**
	 * Galaxy, starburst, spotlight and unknown names get a fresh empty array; a null name throws
	 * NullPointerException at the first equals.
	 */
	public String[] getOptions(String name)
		{
		if(name.equals(SCROLL))
			{
			return directions;
			}
		else if(name.equals(ZOOM))
			{
			return zoomOptions;
			}
		else if(name.equals(FADE))
			{
			return fadeOptions;
			}
		else if(name.equals(WIPE))
			{
			return wipeOptions;
			}

		return new String[0];
		}
	
	public boolean canRender(VisualMember m)
		{
		return true;
		}
	
	/**
	 * The drawing area is the canvas size when the member has a canvas, else the member's own
	 * size; bounds is the member's bounds widened to an integer rectangle.
	 */
	public void paintAnimation(Graphics2D g, 
		VisualMember animatedMember, String name, 
		String options, float progress)
		{
		Dimension
			size;

		if(animatedMember.getCanvas() != null)
			{
			size		=
				new Dimension
					(
						animatedMember.getCanvas().getWidth(),
						animatedMember.getCanvas().getHeight()
					);
			}
		else
			{
			size		=
				new Dimension
					(
						animatedMember.getWidth(),
						animatedMember.getHeight()
					);
			}

		Rectangle
			bounds		=
				animatedMember.getBounds().getBounds();

		if(name.equals(GALAXY))
			{
			GalaxyEffect(g, animatedMember, size, progress);
			}
		else if(name.equals(STARBURST))
			{
			StarBurstEffect(g, animatedMember, bounds, progress);
			}
		else if(name.equals(SPOTLIGHT))
			{
			SpotlightEffect(g, animatedMember, size, bounds, progress);
			}
		else if(name.equals(WIPE))
			{
			WipeEffect(g, animatedMember, size, bounds, options, progress);
			}
		else
			{
			// Fade, zoom and scroll paint straight onto g, so its composite and transform are
			// saved here and restored after painting.
			Composite
				oldComposite	=
					g.getComposite();

			AffineTransform
				oldTransform	=
					g.getTransform();

			if((name == null) || (name.equals(FADE)))
				{
				// A fade with no option behaves as a fade-out.
				if(options == null)
					options			= OUT;

				if(options.equals(OUT))
					{
					// Inverting progress makes alpha fall as progress rises: progress 0.25 gives
					// alpha 0.75. AlphaComposite.getInstance throws IllegalArgumentException for
					// alpha outside 0 to 1, so progress must stay in that range.
					progress		= 1.0f - progress;
					g.setComposite
						(
							AlphaComposite.getInstance
								(
									AlphaComposite.SRC_OVER, progress
								)
						);
					}
				else if(options.equals(IN_AND_OUT))
					{
					// The sine rises to full opacity at progress 0.5 and falls back to zero at 1;
					// progress 0.25 gives about 0.71.
					g.setComposite
						(
							AlphaComposite.getInstance
								(
									AlphaComposite.SRC_OVER,
									(float)Math.sin(progress*Math.PI)
								)
						);
					}
				else
					{
					// IN, and any unrecognised fade option, use progress directly as alpha.
					g.setComposite
						(
							AlphaComposite.getInstance
								(
									AlphaComposite.SRC_OVER, progress
								)
						);
					}
				}
			else if
				(
					(name.equals(ZOOM)) 
						&&
					(
						(options.equals(FADE_IN)) 
							|| 
						(options.equals(FADE_OUT))
					)
				)
				{
				// FADE_IN and FADE_OUT both use alpha equal to progress; only the zoom ratio below
				// tells them apart.
				g.setComposite
					(
						AlphaComposite.getInstance
							(
								AlphaComposite.SRC_OVER, progress
							)
					);
				}
			else if(name.equals(SCROLL))
				{
				// The offset shrinks to zero at progress 1, so the member ends at its own
				// position. RIGHT starts just past the left edge: bounds x 20, width 100 and
				// progress 0.5 give a shift of -60. LEFT starts past the right edge of the drawing
				// area.
				AffineTransform
					transform		=
						new AffineTransform();

				if(options.equals(RIGHT))
					{
					transform.translate
						(
							-(1.0f - progress)*(bounds.x + bounds.width), 0
						);
					}
				else if(options.equals(LEFT))
					{
					transform.translate
						(
							(1.0f - progress)*(size.width - bounds.x), 0
						);
					}
				else if(options.equals(DOWN))
					{
					transform.translate
						(
							0, -(1.0f - progress)*(bounds.y + bounds.height)
						);
					}
				else
					{
					transform.translate
						(
							0, (1.0f - progress)*(size.height - bounds.y)
						);
					}

				AffineTransform
					t			=
						new AffineTransform(oldTransform);
				// preConcatenate applies the slide after the existing transform, so the offset is
				// in the destination's coordinate space.
				t.preConcatenate(transform);
				g.setTransform(t);
				}
		
			// Scales about the centre of bounds by translating there, scaling and translating
			// back. IN and FADE_IN grow from 0.1 to 1.0, and the other options shrink from 1.5 to
			// 1.0. At progress 0.5 the ratios are 0.55 and 1.25.
			if(name.equals(ZOOM))
				{
				AffineTransform
					transform		=
						new AffineTransform();
				transform.translate
					(
						bounds.x + (bounds.width / 2),
						bounds.y + (bounds.height / 2)
					);
				float
					ratio;
				if((options.equals(FADE_IN)) || (options.equals(IN)))
					{
					ratio	= (float)(0.1 + (progress * 0.9));
					}
				else
					{
					ratio	= (float)(1.5 - (progress * 0.5));
					}
				transform.scale(ratio, ratio);
				transform.translate
					(
						-(bounds.x + (bounds.width / 2)),
						-(bounds.y + (bounds.height / 2))
					);
				AffineTransform
					t			=
						new AffineTransform(oldTransform);
				t.preConcatenate(transform);
				g.setTransform(t);
				}

			// The direct path passes false here, while the image-based effects pass true.
			animatedMember.paint(g, false);

			g.setComposite(oldComposite);
			g.setTransform(oldTransform);
			}
		}
	

	/**
	 * Splits the text at every '\n' or '\r' into paragraphs that keep their attributes, then wraps
	 * each paragraph to width, returning all lines in order. Empty text gives an empty array, and
	 * a "\r\n" pair counts as two breaks.
	 */
	public TextLayout[] getLayouts
			(
			Graphics2D g, AttributedString attrString,
			float width
			)
		{
		FontRenderContext
			frc				=
				g.getFontRenderContext();

		AttributedCharacterIterator
			aci				=
				attrString.getIterator();

		if (aci.getEndIndex() == 0)
			{
			return new TextLayout[0];
			}

		StringBuffer
			sb					= new StringBuffer();

		Vector<AttributedString>
			paragraphs			= new Vector<AttributedString>();

		int
			startIndex			= 0;
		while (aci.getIndex() < aci.getEndIndex()) 
			{
			char
				c				= aci.current();
			if((c == '\n') || (c == '\r')) 
				{
				int
					i				= aci.getIndex();
				// An empty paragraph becomes one space carrying the attributes at that position,
				// so it still yields a line with height.
				if (i == startIndex) 
					{
					paragraphs.add
						(
							new AttributedString
								(
									" ", aci.getAttributes()
								)
						);
					} 
				else 
					{
					paragraphs.add
						(
							new AttributedString
								(
									aci, startIndex, aci.getIndex()
								)
						);
					}
				// Puts the iterator back on the break character; the next paragraph begins one
				// past it.
				aci.setIndex(i);
				startIndex		= aci.getIndex() + 1;
				}
			sb.append(c);
			aci.next();
			}

		// Text after the last break, or the whole text if there was no break, becomes the final
		// paragraph.
		if (startIndex != aci.getIndex()) 
			{
			paragraphs.add
				(
					new AttributedString
						(
							aci, startIndex, aci.getIndex()
				
						)
				);
			}
		Vector<TextLayout>
			v				= new Vector<TextLayout>();

		for(int p			= 0;
			(p < paragraphs.size());
			p++) 
			{
			AttributedString
				s				= paragraphs.get(p);

			LineBreakMeasurer
				lbm				= new LineBreakMeasurer(s.getIterator(), frc);

			boolean
				done			= false;
			while(!done) 
				{
				// requireNextWord false lets a word wider than width be split rather than skipped;
				// null marks the end of the paragraph.
				TextLayout
					tl 				= 
						lbm.nextLayout(width, Integer.MAX_VALUE, false);
				if(tl == null)
					{
					done	= true;
					}
				else
					{
					v.add(tl);
					}
				}
			}

		return v.toArray(new TextLayout[v.size()]);
		}

	/**
	 * Concatenates the characters between double quotes and drops the attributes, so the text ab
	 * yields "ab" with quotes.
	 */
	public static String toString(AttributedString s) 
		{
		StringBuffer
			b				= new StringBuffer();
		AttributedCharacterIterator
			i				= s.getIterator();
		char
			c				= i.first();

		while(c != CharacterIterator.DONE) 
			{
			b.append(c);
			c				= i.next();
			}

		return "\"" + b.toString() + "\"";
		}


	/**
	 * Paints the member into a transparent image the size of bounds, then draws only the revealed
	 * part. At the moving edge it adds a band one tenth of the width whose alpha is ramped by
	 * gradientAlpha. An option outside the four wipe options draws nothing.
	 */
	public void WipeEffect
			(
			Graphics2D g, VisualMember animatedMember, Dimension size,
			Rectangle bounds, String options, float progress
			)
		{
		System.out.println("wipe progress:" + progress);

		BufferedImage
			bi					=
				ImageUtilities.checkoutImage
					(
						bounds.width, bounds.height
					);

		Graphics2D
			g2					= bi.createGraphics();
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0,0,bounds.width,bounds.height);
		g2.setComposite(AlphaComposite.SrcOver);
		animatedMember.paint(g2, true);
		g2.dispose();

		// Gives subImage a value so the checkin call at the end always has an image to return.
		BufferedImage
			subImage			= bi.getSubimage(0,0,1,1);

		if(bi != null)
			{
			// RIGHTIN grows the revealed left part with progress, and LEFTOUT shrinks it. For
			// width 200 at progress 0.5, nx is 100 and the band is 20, so columns 0 to 79 draw
			// solid and 80 to 99 draw as the ramped band.
			if((options.equals(RIGHTIN)) || (options.equals(LEFTOUT)))
				{
				int
					nx;
				if(options.equals(RIGHTIN))
					nx				= (int)(bi.getWidth() * progress);
				else
					nx				= (int)(bi.getWidth() * (1.0f - progress));
				int
					ny				= 0;
				int
					nh				= bi.getHeight();
				int
					gwidth			= bi.getWidth()/10;
				if(nx > gwidth)
					{
					nx				-= gwidth;
					subImage		=
						bi.getSubimage
							(
								0,
								0,
								nx,
								nh
							);
					g.drawImage(subImage, bounds.x, bounds.y, null);
					// When the band would run past the right edge, it is cut to the remaining
					// columns instead.
					if(nx + gwidth < bi.getWidth())
						{
						subImage		=
							bi.getSubimage
								(
									nx,
									0,
									gwidth,
									nh
								);
						gradientAlpha
							(
								subImage, "Horizontal", 255, 0
							);
						g.drawImage
							(
								subImage, bounds.x + nx,
								bounds.y + ny, null
							);
						}
					else if(nx < bi.getWidth())
						{
						subImage		=
							bi.getSubimage
								(
									nx,
									0,
									bi.getWidth() - nx,
									nh
								);
						gradientAlpha(subImage,"Horizontal", 255, 0);
						g.drawImage
							(
								subImage, bounds.x + nx, 
								bounds.y + ny, null
							);
						}
					}
				else if(nx > 0)
					{
					subImage		=
						bi.getSubimage
							(
								0,
								0,
								nx,
								nh
							);
					gradientAlpha
						(
							subImage, "Horizontal", 255, 0
						);
					g.drawImage(subImage, bounds.x, bounds.y, null);
					}
				}
			else if((options.equals(LEFTIN)) || (options.equals(RIGHTOUT)))
				{
				// Mirror case: the revealed part is to the right of nx. For width 200, LEFTIN at
				// progress 0.25 gives nx 150. Then 50 > 20, so nx becomes 130, columns 130 to 199
				// draw solid and the band covers 110 to 129.
				int
					nx;
				if(options.equals(LEFTIN))
					{
					nx				= (int)(bi.getWidth() - (bi.getWidth() * progress));
					}
				else
					{
					nx				= (int)(bi.getWidth() - (bi.getWidth() * (1.0f - progress)));
					}
				int
					ny				= 0;
				int
					nh				= bi.getHeight();
				int
					gwidth			= bi.getWidth()/10;
				if(bi.getWidth() - nx > gwidth)
					{
					System.out.println
						(
							bi.getWidth() + "," + nx + "," + gwidth
						);

					nx				-= gwidth;
					// Clamping keeps the x argument of getSubimage inside the image.
					if(nx < 0)
						{
						nx				= 0;
						}
	
					subImage		=
						bi.getSubimage
							(
								nx,
								0,
								bi.getWidth() - nx,
								nh
							);

					g.drawImage
						(
							subImage, bounds.x + nx, bounds.y, null
						);

					if(nx >= gwidth)
						{
						subImage		=
							bi.getSubimage
								(
									(nx - gwidth),
									0,
									gwidth,
									nh
								);
						gradientAlpha
							(
								subImage, "Horizontal", 0, 255
							);
						g.drawImage
							(
								subImage, bounds.x + (nx - gwidth),
								bounds.y + ny, null
							);
						}
					else
						{
						subImage		=
							bi.getSubimage
								(
									0,
									0,
									gwidth,
									nh
								);
						gradientAlpha
							(
								subImage, "Horizontal", 0, 255
						
							);
						g.drawImage
							(
								subImage, bounds.x, bounds.y + ny, null
							);
						}
					}
				else if(nx < bi.getWidth())
					{
					subImage		=
						bi.getSubimage
							(
								nx,
								0,
								bi.getWidth() - nx,
								nh
							);
					gradientAlpha
						(
							subImage, "Horizontal", 0, 255
						);
					g.drawImage(subImage, bounds.x + nx, bounds.y, null);
					}
				}
			}
		ImageUtilities.checkinImage(subImage);
		ImageUtilities.checkinImage(bi);
		}

	/**
	 * Paints the member one screen down in an image three screens tall. A one-screen window then
	 * slides down it by 2 × height × progress, so progress 0 and 1 show blank screens and 0.5
	 * shows the member. The window is faded near the top and drawn at the origin of g as a
	 * trapezoid: half width at the top, full width at the bottom.
	 */
	public void GalaxyEffect
			(
			Graphics2D g, VisualMember animatedMember,
			Dimension size, float progress
			)
		{
		Rectangle
			bounds			=
				new Rectangle
					(
						0, 0, size.width, size.height
					);

		// one empty screen above and below so the text can scroll fully through
		BufferedImage
			bufferedImage	=
				ImageUtilities.checkoutImage
					(
						bounds.width, bounds.height + (size.height * 2)
					);

		Graphics2D
			g3				=
				bufferedImage.createGraphics();

		g3.setComposite(AlphaComposite.Clear);
		g3.fillRect(0,0,bufferedImage.getWidth(),bufferedImage.getHeight());
		g3.setComposite(AlphaComposite.SrcOver);

		g3.translate(0, size.height);
		animatedMember.paint(g3, false);
		g3.dispose();
		
		int
			ty				=
				(int)
					(
				(bufferedImage.getHeight() - size.height) * progress
					);

		BufferedImage
			subImage		=
			ImageUtilities.checkoutImage
				(
					bufferedImage.getWidth(),
					size.height
				);

		g3				= subImage.createGraphics();
		g3.setComposite(AlphaComposite.Clear);
		g3.fillRect(0,0,subImage.getWidth(),subImage.getHeight());
		g3.setComposite(AlphaComposite.SrcOver);
		g3.drawImage
			(
				bufferedImage,
				0,
				0,
				subImage.getWidth(),
				subImage.getHeight(),
				0,
				ty,
				subImage.getWidth(),
				ty + subImage.getHeight(),
				null
			);
		g3.dispose();
		
		// With the ramp running from 0 to 255, only rows whose adjustment is under 100 are dimmed.
		// At one fifth of the height the adjustment is 51, so alpha 255 becomes 130.
		gradientAlpha(subImage,"Vertical", 0, 255);
		PaintTrapezoid
			(
				g, subImage, 
				0,
				0,
				bufferedImage.getWidth(),
				bufferedImage.getWidth()/2,
				subImage.getHeight(),
				subImage.getHeight()
			);
		
		ImageUtilities.checkinImage(bufferedImage);
		ImageUtilities.checkinImage(subImage);
		}

	/**
	 * The light's radius is half the larger canvas side, and its centre moves diagonally from (-r,
	 * -r) to (w + r, h + r) in the member image's coordinates. For a 400×300 canvas, r is 200, and
	 * progress 0.5 puts the centre at (200, 150).
	 */
	public void SpotlightEffect
			(
			Graphics2D g, VisualMember animatedMember, 
			Dimension size, Rectangle bounds, float progress
			)
		{
		BufferedImage
			bi				=
				ImageUtilities.checkoutImage
					(
						bounds.width, bounds.height
					);

		Graphics2D
			g2				= bi.createGraphics();
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0,0,bounds.width,bounds.height);
		g2.setComposite(AlphaComposite.SrcOver);
		animatedMember.paint(g2, true);
		g2.dispose();

		int maxr			= Math.max(size.width, size.height)/2;
		int
			radius			= maxr;
		int
			maxw			= size.width + radius * 2,
			maxh			= size.height + radius * 2;
		
		if(bi != null)
			{
			radialGradientAlpha
				(
					bi,
					(int)((maxw * progress) - radius),
					(int)((maxh * progress) - radius),
					radius
				);
			g.drawImage(bi, bounds.x, bounds.y, null);
			ImageUtilities.checkinImage(bi);
			}
		}

	public void StarBurstEffect
			(
				Graphics2D g,
				VisualMember animatedMember,
				Rectangle bounds,
				float progress
			)
		{
		BufferedImage
			bi				=
			ImageUtilities.checkoutImage
					(
						bounds.width, bounds.height
					);

		Graphics2D
			g2				= bi.createGraphics();
		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0,0,bounds.width,bounds.height);
		g2.setComposite(AlphaComposite.SrcOver);
		animatedMember.paint(g2, true);
		g2.dispose();

		// The radius grows to maxr at progress 0.5 and shrinks back to zero. For a 100×50 image,
		// maxr is 200 and progress 0.25 gives radius 50 about the centre (50, 25).
		int maxr			= 2 * Math.max(bi.getWidth(), bi.getHeight());
		int radius;
		if(progress < 0.5)
			{
			radius				= (int)(maxr * progress);
			}
		else
			{
			radius				= (int)(maxr * (1.0f - progress));
			}

		if(bi != null)
			{
			radialGradientAlpha
					(
							bi,
							bi.getWidth()/2,
							bi.getHeight()/2,
							radius
					);
			g.drawImage(bi, bounds.x, bounds.y, null);
			ImageUtilities.checkinImage(bi);
			}
		}

    /**
     * Applies a linear alpha ramp from lval at the first row or column toward rval at the last.
     * Each pixel's alpha is multiplied by the ramp value and divided by 100, and kept only if
     * lower, so ramp values of 100 or more leave pixels unchanged. Writing the packed ints back
     * with setDataElements needs a raster that stores one int per pixel.
     */
    private void gradientAlpha
            (
            BufferedImage bi,
            String direction,
            int lval, int rval
            )
        {
        int width = bi.getWidth();
        int height = bi.getHeight();
        int size = width * height;
        int[] pixels = Closet.getIntArray(size);
        MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);
        int py;
        int px;
        int alpha_adjust = 0;
        boolean vertical = direction.equals("Vertical");

        for (py = 0; py < height; py++)
			{
            for (px = 0; px < width; px++)
				{
                int pixel = pixels[(py * width) + px];
                if (vertical)
					{
                    alpha_adjust = (int) ((lval + ((float)py / height) * (rval - lval)));
                	}
				else
					{
                    alpha_adjust = (int) ((lval + ((float)px / width) * (rval - lval)));
                	}

                int alpha = ((pixel >> 24) & 0xff);
                int r = ((pixel >> 16) & 0xff);
                int g = ((pixel >> 8) & 0xff);
                int b = ((pixel >> 0) & 0xff);
                // Fully transparent pixels are skipped and stay transparent.
                if (alpha > 0)
					{
                    int newalpha = ((alpha_adjust * (alpha)) / 100);
                    if (newalpha < alpha)
						{
                        alpha = Math.min(Math.max(0, newalpha), 255);
                    	}
                	}
                pixel = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
                pixels[(py * width) + px] = pixel;
            	}
        	}

        bi.getRaster().setDataElements(0, 0, width, height, pixels);
        // The pixel array came from Closet and goes back to it only after the raster has been
        // written.
        Closet.putIntArray(pixels);
    	}
	
	/**
	 * Scales each pixel's alpha by 1 minus its distance from (x, y) over radius and clamps it to
	 * 0–255, so pixels at or beyond the radius become transparent. With radius 50, a pixel 25 away
	 * with alpha 200 ends at 100.
	 */
	private void radialGradientAlpha(BufferedImage bi, int x, int y, int radius)
		{
		int width = bi.getWidth();
		int height = bi.getHeight();
		int size = width * height;
		int[] pixels	= Closet.getIntArray(size);
		MiscAWT.grabPixels(bi, 0, 0, width, height, pixels);

		for (int py = 0; py < height; py++)
			{
			for (int px = 0; px < width; px++)
				{
				Point2D
					mPoint			= new Point2D.Double(px, py);
				float
					distance		= (float)mPoint.distance(x, y);
				int
					pixel			= pixels[(py * width) + px];
				int
					alpha			= ((pixel >> 24) & 0xff);
				int r				= ((pixel >> 16) & 0xff);
				int g				= ((pixel >> 8) & 0xff);
				int b				= ((pixel >> 0) & 0xff);

				if ((alpha > 0) || (distance < radius))
					{
					alpha = (int)((1.0f - (distance / radius)) * alpha);
					alpha = Math.min(Math.max(0, alpha), 255);
					}
				else   
					{	
					alpha = 0; 
					}	

				pixel = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
				pixels[(py * width) + px] = pixel;
				}
			}

		bi.getRaster().setDataElements
				(
					0, 0, width, height, pixels
				);

		Closet.putIntArray(pixels);
		}

	/**
	 * Stretches img1 to tw×th and draws it one row at a time when the widths differ, or one column
	 * at a time when the heights differ. Each row or column is centred and its size is
	 * interpolated from w2 or h2 at the start to w1 or h1 at the end. When both pairs match,
	 * neither branch runs and nothing reaches g.
	 */
	public static void PaintTrapezoid
			(
			Graphics2D g, BufferedImage img1,
			int x, int y,
			int w1, int w2, int h1, int h2
			)
		{
		int tw	= Math.max(w1, w2);
		int th	= Math.max(h1, h2);

		// Sizes of zero or less become 1, so a scratch image can always be checked out.
		if(tw <= 0)
			tw	= 1;
		if(th <= 0)
			th 	= 1;

		BufferedImage
			tempimg	=
				ImageUtilities.checkoutImage
					(
						tw, th
					);

		Graphics2D
			g2		=
				tempimg.createGraphics();

		g2.setComposite(AlphaComposite.Clear);
		g2.fillRect(0,0,tw,th);
		g2.setComposite(AlphaComposite.SrcOver);
		setQuality(g2);

		g2.drawImage
			(
				img1,
				0,
				0,
				tw,
				th,
				0,0,
				img1.getWidth(),
				img1.getHeight(), 
				null
			);

		g2.dispose();

		// These hints stay set on the caller's Graphics2D after return.
		setQuality(g);

		int
			py, px;
		if (w1 != w2)
			{
			float
				b	= (w1 - w2) / ((float)th);
			int
				rm	= tw/2;
			int dw	= w2;

			int
				rw, rw1, rw2;

			for(py = 0; py < th; py++)
				{
				// With w1 400, w2 200 and th 300, b is about 0.667, so row 150 gets a half-width
				// of 150 and spans columns 50 to 350 about rm 200.
				rw		= (int)((dw + (py * b )) / 2.0f);
				rw1		= rm - rw;
				rw2		= rm + rw;

				// Edge positions at or below zero are pinned to 1.
				if(rw1 <= 0)
					rw1		= 1;
				if(rw2 <= 0)
					rw2		= 1;

				if(tempimg.getWidth() > 0)
					{
					g.drawImage
						(
							tempimg, (x + rw1), (y + py),
							(x + rw2), (y + py + 1),
							0,py,
							tempimg.getWidth(), py + 1,
							null
						);
					}
				}
			}
		else if (h1 != h2)
			{
			float
				b	= (h1 - h2) / ((float)tw);
			int
				rm	= th/2;
			int dh	= h2;

			int
				rh, rh1, rh2;

			for(px = 0; px < tw; px++) 
				{
				rh	= (int)((dh + (px * b)) / 2.0f);
				rh1	= rm - rh;
				rh2	= rm + rh;

				if(rh1 <= 0)
					rh1		= 1;
				if(rh2 <= 0)
					rh2		= 1;

				if(tempimg.getHeight() > 0)
					{
					g.drawImage
						(
							tempimg, (x + px), (y + rh1),
							(x + px + 1), (y + rh2),
							px,0,
							px + 1, tempimg.getHeight(),
							null
						);
					}
				}
			}

		ImageUtilities.checkinImage(tempimg);
		}

	/**
	 * Sets antialiasing, rendering and dithering together, choosing quality or speed from
	 * highQuality.
	 */
	public static void setQuality(Graphics2D g)
		{
		if(highQuality)
			{
			g.setRenderingHint
				(
					RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON
				);
			g.setRenderingHint
				(
					RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY
				);
			g.setRenderingHint
				(
					RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_ENABLE
				);
			}
		else
			{
			g.setRenderingHint
				(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF
				);
			g.setRenderingHint
				(
					RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED
				);
			g.setRenderingHint
				(
					RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_DISABLE
				);
			}
		}
	
	/**
	 * No Flash rendering is offered; every Flash query returns false or null.
	 */
	public boolean canFlashRender
			(
			VisualMember target,
			String effectName,
			String optionName
			)
		{
		return false;
		}	

	public Animation2D getFlashAnimation
			(
			VisualMember animatedMember,
			String effectName,
			String optionName
			)
		{
		return null;	
		}

	public final BufferedImage getFlashAnimationImage
			(
			VisualMember animatedMember, 
			String effectName,
			String optionName
			)
		{
		return null;
		}

	public BufferedImage[] getFlashAnimationImages
			(
			VisualMember animatedMember, 
			String effectName,
			String optionName
			)
		{
		return null;
		}
	}
