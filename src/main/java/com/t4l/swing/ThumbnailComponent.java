/*
 * Draws one thumbnail image with a caption below it, both centered in the component. Subclasses
 * supply the images and the text. paintComponent takes the size of the first image and builds a
 * ThumbnailLayout. That layout shortens the caption with "..." until it fits, then scales the
 * image into the inset area with room left for the text. paint then draws a frame, stretches every
 * image into the same bounds and draws the caption. A single static SimpleTextBox measures and
 * draws text for all instances, and each use locks it because setText changes its state.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.math.MathG;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 *	A component that displays a single thumbnail with a caption
 */
public abstract class ThumbnailComponent extends JComponent
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance and both nested and outer code; each use sets its text first and
	 * locks on it.
	 */
	private static SimpleTextBox simpleTextBox = new SimpleTextBox("Default", 11, "Text", Color.black, true);
	
	//////////////////////////////////////////////////////////////////
	//
	//   Layout
	//
	//////////////////////////////////////////////////////////////////
	
	
	/**
	 *	The layout of a thumbnail element.
	 *	This class computes the bounds of a given text string and image with
	 *	the given cell width and height and the given insets.
	 */
	public static class ThumbnailLayout
	{
		final public Rectangle2D textBounds;
		final public Rectangle imageBounds;
		final public String text;
		
		public ThumbnailLayout(
				int cellWidth,
				int cellHeight,
				String incomingText,
				Insets insets,
				FontRenderContext frc,
				int imageWidth,
				int imageHeight)
		{
			// Adjust bounds to allow for the insets
			Rectangle cellBounds = new Rectangle(
					0,
					0,
					cellWidth,
					cellHeight);
			
			// The usable area is the cell minus the insets; insets larger than the cell give a
			// negative width.
			Rectangle insetBounds = new Rectangle(
					cellBounds.x + insets.left,
					cellBounds.y + insets.top,
					cellBounds.width - insets.left - insets.right,
					cellBounds.height - insets.top - insets.bottom);
			
			// Set text, shortening it with "..." until it fits the width
			Rectangle2D workingTextBounds = null;
			float textHeight = 0;
			// Empty text leaves textBounds null and text "", so no caption is drawn.
			if(incomingText.length() > 0)
			{
				String s = incomingText;
				synchronized(simpleTextBox)
				{
					simpleTextBox.setText(s);
					textHeight = simpleTextBox.getHeight(frc, insetBounds.width);
					float width = simpleTextBox.getWidth(frc);
					// Each pass drops the last word, or cuts four characters when there is no
					// space, or falls back to "...". For example, "Summer trip" becomes
					// "Summer...", then "Summ..." and "Sum...", and stops at "..." even if that is
					// still too wide.
					while((width >= insetBounds.width) && !s.equals("..."))
					{
						if(s.indexOf(' ') != -1)
							s = s.substring(0, s.lastIndexOf(' ')) + "...";
						else if(s.length() > 5)
							s = s.substring(0, s.length() - 4) + "...";
						else
							s = "...";
						simpleTextBox.setText(s);
						width = simpleTextBox.getWidth(frc);
					}
					// The height is measured again because shortening may change how the text
					// wraps.
					textHeight = simpleTextBox.getHeight(frc, insetBounds.width);
					
					// The caption starts centered in the inset area and is moved below the image
					// further down when there is an image.
					workingTextBounds = new Rectangle2D.Float(
							((float) insetBounds.getCenterX()) - (width / 2),
							((float) insetBounds.getCenterY()) - (textHeight / 2),
							width,
							textHeight);
					text = simpleTextBox.getText();
				}
			}
			else
				text = "";
			
			// Set image bounds; the bottom inset also separates the image from the text
			if((imageWidth > 0) && (imageHeight > 0))
			{
				// The image box loses the rounded-up text height and the bottom inset, which
				// doubles as the gap between image and caption.
				Dimension scaled = MiscAWT.scaleInto(
						new Dimension(imageWidth, imageHeight),
						new Dimension(insetBounds.width, insetBounds.height - MathG.ceilInt(textHeight) - insets.bottom));
				
				// For example, with a scaled height of 46, a bottom inset of 4 and a text height
				// of 12, the total is 62. In a 100-tall cell the image top is 50 - 31 = 19 and the
				// caption top is 19 + 46 + 4 = 69.
				float totalHeight = scaled.height + insets.bottom + textHeight;
				imageBounds = new Rectangle(
						(int) (cellBounds.getCenterX() - (scaled.width / 2)),
						(int) (cellBounds.getCenterY() - (totalHeight / 2)),
						scaled.width,
						scaled.height);
				
				if(workingTextBounds != null)
				{
					workingTextBounds.setFrame(
							workingTextBounds.getX(),
							cellBounds.getCenterY() - (totalHeight / 2) + scaled.height + insets.bottom,
							workingTextBounds.getWidth(),
							textHeight);
				}
				
			}
			else
				imageBounds = null;
			
			// Without an image, textBounds keeps its centered position from the measuring step.
			textBounds = workingTextBounds;
		}
	}
	
	
	//////////////////////////////////////////////////////////////////
	//
	//   Main
	//
	//////////////////////////////////////////////////////////////////
	
	private boolean selected = false;
	@SuppressWarnings("unused")
	private boolean focused = false;
	private Insets insets = new Insets(0, 0, 0, 0);
	
	
	/**
	 *	Must return an array of images.
	 */
	public abstract BufferedImage[] getImages();
	
	/**
	 *	Must return some text
	 */
	public abstract String getText();
	
	/**
	 *	Sets the selected state of the image
	 */
	public void setSelected(boolean selectedValue)
	{
		selected = selectedValue;
		repaint();
	}
	
	
	/**
	 *	Sets the focused state of the image
	 */
	public void setFocused(boolean focusedValue)
	{
		focused = focusedValue;
		repaint();
	}
	
	
	/**
	 *	Sets the insets of the component
	 */
	public void setInsets(Insets newInsets)
	{
		if(newInsets == null)
			newInsets = new Insets(0, 0, 0, 0);
		// Insets are cloned both when stored and when returned, so callers can't change the stored
		// insets.
		insets = (Insets) newInsets.clone();
	}
	
	
	/**
	 *	Returns the insets of the component
	 */
	public Insets getInsets()
	{
		return (Insets) insets.clone();
	}
	
	
	/**
	 *	Returns a thumbnail layout for this component
	 */
	public ThumbnailLayout getThumbnailLayout(
			int cellWidth,
			int cellHeight,
			int imageWidth,
			int imageHeight)
	{
		// An identity transform with antialiasing and fractional metrics measures text the same
		// way regardless of the device being painted to.
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		return new ThumbnailLayout(
				cellWidth,
				cellHeight,
				getText(),
				getInsets(),
				frc,
				imageWidth,
				imageHeight);
	}
	
	
	/*
	 *	Paint this thumbnail
	 */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		BufferedImage[] images = getImages();
		// With no images nothing is painted, not even the background.
		if(images.length == 0)
			return;
		
		Graphics2D g2 = (Graphics2D) g;
		
		// Find image width/height
		int imageWidth = 0;
		int imageHeight = 0;
		if(images.length > 0)
		{
			imageWidth = images[0].getWidth();
			imageHeight = images[0].getHeight();
		}
		
		ThumbnailLayout layout = getThumbnailLayout(
				getWidth(),
				getHeight(),
				imageWidth,
				imageHeight);
		
		Rectangle frameBounds = new Rectangle(
				layout.imageBounds.x,
				layout.imageBounds.y,
				layout.imageBounds.width,
				layout.imageBounds.height);
		
		paint(g2, frameBounds, images, layout.imageBounds, layout.text, null, layout.textBounds);
	}
		
	/**
	*	Drawing utility method.
	*/
	protected void paint(
			Graphics2D g,
			Rectangle frameBounds,
			BufferedImage[] images,
			Rectangle imageBounds,
			String text,
			Color textColor,
			Rectangle2D textBounds)
	{
		Color bkgnd = getBackground();
		if(bkgnd == null)
			bkgnd = Color.white;
		
		if(isOpaque())
		{
			g.setColor(bkgnd);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		
		// Draw the images
		if(images.length > 0)
		{
			// Drawing uses a copy so that the color and hint changes don't reach the caller's
			// Graphics; the copy is disposed after the caption.
			g = (Graphics2D) g.create();
			if(!selected)
				MiscAWT.paintLightFrame(g, frameBounds);
			else
				MiscAWT.paintFocusFrame(g, frameBounds);
			
			// A white fill under the images makes their transparent areas show white.
			g.setColor(Color.white);
			g.fillRect(frameBounds.x, frameBounds.y, frameBounds.width, frameBounds.height);
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			for(int i = 0; i < images.length; i++)
			{
				// Every image is stretched to the same bounds and drawn in array order, so later
				// images cover earlier ones.
				g.drawImage(
						images[i],
						imageBounds.x,
						imageBounds.y,
						imageBounds.x + imageBounds.width,
						imageBounds.y + imageBounds.height,
						0,
						0,
						images[i].getWidth(),
						images[i].getHeight(),
						null);
			}
			// Draw the text
			if(textBounds != null)
			{
				synchronized(simpleTextBox)
				{
				simpleTextBox.setText(text);
				// The box is widened by 5 pixels on each side of the measured width, and the text
				// is centered horizontally within it.
				simpleTextBox.setBounds(new Rectangle2D.Double(
						textBounds.getX() - 5,
						textBounds.getY(),
						textBounds.getWidth() + 10,
						textBounds.getHeight()));
				simpleTextBox.setHorizontalAlignment(0.5f);
				simpleTextBox.setVerticalAlignment(0f);
				// A null color leaves whatever color the shared box last had, which starts as
				// black.
				if(textColor != null)
					simpleTextBox.setColor(textColor);
				simpleTextBox.draw(g, false, false);
				}
			}
			g.dispose();
		}
	}
}
