package com.t4l.geom;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An area made of whole rectangles: cheaper to build and test than an
 * <code>Area</code>, at the cost of covering a little more than needed.
 */
public class RectangularBlockArea implements Serializable, Iterable<Rectangle> {
	private static final long serialVersionUID = 1L;

	/**
	 * Blocks may overlap; they are neither merged nor split when added.
	 */
	private final List<Rectangle> blocks = new ArrayList<Rectangle>();

	public RectangularBlockArea() {
	}

	public RectangularBlockArea(Rectangle r) {
		add(r);
	}

	public RectangularBlockArea(Collection<Rectangle> rects) {
		for (Rectangle r : rects) {
			add(r);
		}
	}

	/** The blocks of this area. */
	public Iterator<Rectangle> iterator() {
		return blocks.iterator();
	}

	/** Adds a copy of r; an empty rectangle adds nothing. */
	public void add(Rectangle r) {
		// Rectangle.intersection gives a negative size when there is no overlap, so a missed
		// intersection adds nothing here.
		if (r.width > 0 && r.height > 0)
			blocks.add(new Rectangle(r));
	}

	/** @return a new area: the parts of this area inside r. */
	public RectangularBlockArea createIntersection(Rectangle r) {
		RectangularBlockArea result = new RectangularBlockArea();
		for (Rectangle b : blocks) {
			result.add(b.intersection(r));
		}
		return result;
	}

	/** @return the smallest rectangle that holds every block. */
	public Rectangle getBounds() {
		if (blocks.isEmpty())
			return new Rectangle();
		// Starting from the first block, not an empty rectangle at 0, 0, keeps the origin out of
		// the bounds.
		Rectangle bounds = new Rectangle(blocks.get(0));
		for (Rectangle b : blocks) {
			bounds.add(b);
		}
		return bounds;
	}

	/** @return true if a block of this area overlaps a block of the other. */
	public boolean intersects(RectangularBlockArea other) {
		for (Rectangle a : blocks) {
			for (Rectangle b : other.blocks) {
				if (a.intersects(b))
					return true;
			}
		}
		return false;
	}

	public Area asArea() {
		Area area = new Area();
		for (Rectangle b : blocks) {
			area.add(new Area(b));
		}
		return area;
	}

	/**
	 * Merges neighbouring blocks (in the order they were added) until there
	 * are no more than maxBlocks, each time the pair whose merged block adds
	 * the least extra area.
	 * 
	 * @return this area
	 */
	public RectangularBlockArea compactToSize(int maxBlocks) {
		// Math.max keeps at least one block even when maxBlocks is 0 or less; an empty area skips
		// the loop.
		while (blocks.size() > Math.max(1, maxBlocks)) {
			int best = 0;
			long bestCost = Long.MAX_VALUE;
			// Only neighbours in list order are tried; on a tie the earlier pair wins.
			for (int i = 0; i + 1 < blocks.size(); i++) {
				Rectangle a = blocks.get(i);
				Rectangle b = blocks.get(i + 1);
				Rectangle u = a.union(b);
				// The cost is the area the union adds beyond both blocks, computed in long so that
				// large sides can't overflow int. (0, 0, 10, 10) and (10, 0, 10, 10) give 200 -
				// 100 - 100 = 0; overlapping blocks can cost less than 0.
				long cost = (long) u.width * u.height - (long) a.width * a.height - (long) b.width
						* b.height;
				if (cost < bestCost) {
					bestCost = cost;
					best = i;
				}
			}
			// remove takes block best + 1 out first, and its union with block best replaces block
			// best.
			blocks.set(best, blocks.get(best).union(blocks.remove(best + 1)));
		}
		return this;
	}
}
