/*
 * Breaks the image into a square grid of equal blocks and either nudges each block by a random
 * amount (offset mode) or swaps the blocks among the grid cells (shuffle mode). filterSource turns
 * amount into the grid size, stores it in filterValue, then hands off to filter_offset or
 * filter_shuffle. Those two read filterValue, so they should only run after filterSource has set
 * it. Both draw into a pooled ARGB image that holds a whole number of blocks, then stretch it back
 * over the source and return it to the ImageUtilities pool.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.JumbleEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

public class Jumble extends SourceFilter
{
	public static int MODE_OFFSET = 0;
	public static int MODE_SHUFFLE = 1;

	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_OFFSET = 0.5f;
	
	private transient float amount = DEFAULT_AMOUNT;		
	private transient float offset = DEFAULT_OFFSET;
	private transient int mode = MODE_OFFSET;
	/**
	 * Upper limit on blocks per side: amount 1.0 gives a 10x10 grid, and 0.5 gives 5x5.
	 */
	private transient final int max = 10;
	
	/**
	 * Blocks per side for the current run; filterSource recomputes it on every call.
	 */
	private transient int filterValue;
	
	transient JumbleEditor editor;
	
	public Jumble()
	{
		this(MODE_OFFSET, DEFAULT_AMOUNT, DEFAULT_OFFSET);
	}
	
	public Jumble(int mode, float amount, float offset)
	{ 
		this.mode = mode;
		this.amount = amount;
		this.offset = offset;
	}
	
	public float getAmount()
	{ 
		return amount;
	}
	
	public void setAmount(float amount)
	{ 
		this.amount = amount;
	}
	
	public int getMode()
	{ 
		return mode;
	}
	
	public void setMode(int mode)
	{ 
		this.mode = mode;
	}
	
	public float getOffset()
	{ 
		return offset;
	}
	
	public void setOffset(float offset)
	{ 
		this.offset = offset;
	}
	
	public void filterSource(BufferedImage bi)
	{
		// map the visual value into filter value
		filterValue = (int)(amount * max);

		// On images smaller than max in either dimension, the grid uses the smaller dimension
		// instead, so a 6x20 image gets 6 blocks per side whatever amount is.
		if((bi.getWidth() < max) || (bi.getHeight() < max))
			filterValue = Math.min(bi.getWidth(), bi.getHeight());
		// At least 2 blocks per side, so amount 0.1 (which maps to 1) still splits the image.
		if(filterValue < 2)
			filterValue = 2;

		if(mode == MODE_OFFSET)
			filter_offset(bi);
		else
			filter_shuffle(bi);
	}

	public void filter_offset(BufferedImage bi)
	{

		// variables
		int x, y;
		int rx, ry;
		int ox, oy;
		int dx, dy;
		int fw, fh;
		int rw, rh;
		BufferedImage result;
		Graphics2D g;

		// get params
		int w = bi.getWidth();
		int h = bi.getHeight();
	
		// setup bounds
		fw = w / filterValue;
		fh = h / filterValue;

		// get a temp image
		rw = fw * filterValue;
		rh = fh * filterValue;
		result = ImageUtilities.checkoutImage(rw, rh, BufferedImage.TYPE_INT_ARGB, true);
		g = result.createGraphics();
		// Clearing makes every pixel transparent, so any area no block lands on stays see-through.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
	
		// for each block
		for(y = 0; y < filterValue; y++)
		{
			for(x = 0; x < filterValue; x++)
			{
				// how much to distort it (-offset to offset)		
				dx = (int) ((Math.random() - 0.5) * fw * offset * 2);
				dy = (int) ((Math.random() - 0.5) * fh * offset * 2);
	
				// where to translate from
				rx = ox = x * fw;
				ry = oy = y * fh;

				// Each block's source is its own cell and its target is that cell moved by (dx,
				// dy); blocks are drawn in row order with SrcOver, so later blocks cover earlier
				// ones where they overlap.
				g.drawImage(bi, ox + dx, oy + dy, ox + dx + fw, oy + dy + fh,
								rx, ry, rx + fw, ry + fh, null);
			}
		}

		g.dispose();
		g = bi.createGraphics();
		// The source is cleared before the copy back, so gaps the shifted blocks left transparent
		// stay empty instead of showing the original pixels.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(result, 0, 0, w, h, 0, 0, rw, rh, null);
		g.dispose();
		// The temp image goes back to the pool and must not be touched after this.
		ImageUtilities.checkinImage(result);
	}


	public void filter_shuffle(BufferedImage bi)
	{
		// variables
		int x, y;
		int nx, ny;
		int ox, oy;
		int fw, fh;
		int rw, rh;
		BufferedImage result;
		Graphics2D g;

		// get params
		int w = bi.getWidth();
		int h = bi.getHeight();
	
		// setup bounds
		fw = w / filterValue;
		fh = h / filterValue;

		// get a temp image
		rw = fw * filterValue;
		rh = fh * filterValue;
		result = ImageUtilities.checkoutImage(rw, rh, BufferedImage.TYPE_INT_ARGB, true);
		g = result.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
	
		// create a list of points
		Point []op = new Point[filterValue * filterValue];
		Point []np = new Point[filterValue * filterValue];
		for(y = 0; y < filterValue; y++)
		{
			for(x = 0; x < filterValue; x++)
			{
				op[y * filterValue + x] = new Point(x * fw, y * fh);
				np[y * filterValue + x] = new Point(x * fw, y * fh);
			}
		}

		// shuffle them
		Collections.shuffle(Arrays.asList(np));

		// for each block
		for(int i = 0; i < op.length; i++)
		{
			// where to translate from
			ox = op[i].x;
			oy = op[i].y;

			// where to move to
			nx = np[i].x;
			ny = np[i].y;

			g.drawImage(bi, nx, ny, nx + fw, ny + fh,
							ox, oy, ox + fw, oy + fh, null);
		}
	
		// copy temp image back into original
		g.dispose();
		g = bi.createGraphics();
		// The source isn't cleared here; the result is laid over it with SrcOver, so any
		// translucent block pixels let the original show through.
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(result, 0, 0, w, h, 0, 0, rw, rh, null);
		g.dispose();
		ImageUtilities.checkinImage(result);
	}

	public String getName()
	{
		return "fxJumble";
	}
	
	/**
	 * Only mode, amount and offset are copied; the editor and filterValue are not.
	 */
	public Object clone()
	{
		return new Jumble(mode, amount, offset);
	}
	
	public ImageFilterEditor getEditor()
	{
		if(editor == null)
			editor = new JumbleEditor(this);
		return editor;
	}

	/**
	 * A JumbleEditor is adopted and bound to this filter; any other editor type is replaced with a
	 * new JumbleEditor.
	 */
	public void setEditor(ImageFilterEditor editor)
	{
		if(editor instanceof JumbleEditor)
		{
			this.editor = (JumbleEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new JumbleEditor(this);
	}
}
