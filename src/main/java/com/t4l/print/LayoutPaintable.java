package com.t4l.print;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * One printed page of a PrintLayout: the tiles of that page, each scaled into its cell and
 * turned over where the layout's flip pattern says so.
 */
public class LayoutPaintable implements Paintable
{
	/**
	 * The arrays are kept as given and indexed together, so cells and flipped must be at least as
	 * long as paintables.
	 */
	protected final int width, height;
	protected final Paintable[] paintables;
	protected final Rectangle[] cells;
	protected final boolean[] flipped;

	/**
	 * @param width the width of the page.
	 * @param height the height of the page.
	 * @param paintables the tiles of the page; null entries leave their cell empty.
	 * @param cells the cell of each tile on the page.
	 * @param flipped which tiles are turned by 180 degrees.
	 */
	public LayoutPaintable(int width, int height, Paintable[] paintables, Rectangle[] cells, boolean[] flipped)
	{
		this.width = width;
		this.height = height;
		this.paintables = paintables;
		this.cells = cells;
		this.flipped = flipped;
	}

	/**
	 * The tiles on this page.
	 */
	public Paintable[] getPaintables()
	{
		return paintables;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void paint(Graphics g, boolean selected)
	{
		for (int a = 0; a < paintables.length; a++)
		{
			Paintable p = paintables[a];
			// Tiles that are null or have no area are skipped, since getTransform would divide by
			// their size.
			if (p == null || p.getWidth() <= 0 || p.getHeight() <= 0) continue;
			// A fresh copy for each tile keeps one tile's transform from adding to the next.
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				g2.transform(getTransform(a));
				p.paint(g2, selected);
			}
			finally
			{
				g2.dispose();
			}
		}
	}

	/**
	 * The transform from the tile's own coordinates to the page: the tile keeps its aspect
	 * ratio, is centered in its cell and is turned about the cell's center if it is flipped.
	 */
	public AffineTransform getTransform(int index)
	{
		Paintable p = paintables[index];
		Rectangle cell = cells[index];
		// A 200 by 100 tile in a 100 by 100 cell scales by 0.5 to 100 by 50 and is moved down 25
		// to be centered.
		double scale = Math.min(((double) cell.width) / p.getWidth(), ((double) cell.height) / p.getHeight());
		double w = p.getWidth() * scale;
		double h = p.getHeight() * scale;
		AffineTransform tx = new AffineTransform();
		// The rotation is the outermost part of the transform. The tile is turned about the cell's
		// center after it is scaled and placed, so it stays inside the cell.
		if (flipped[index])
			tx.rotate(Math.PI, cell.getCenterX(), cell.getCenterY());
		tx.translate(cell.x + (cell.width - w) / 2, cell.y + (cell.height - h) / 2);
		tx.scale(scale, scale);
		return tx;
	}
}
