package com.t4l.awt;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.List;

/**
 * An octree of colors: each level splits on one more bit of red, green and
 * blue. The leaves hold the colors that were added, with how often each was
 * added, and {@link #reduceTo(int)} merges the rarest leaves into their
 * parents until few enough are left; a merged node stands for the average of
 * its colors.
 */
public class ColorTree {
	private static final int DEPTH = 8;

	private static class Node {
		final Node[] children = new Node[8];
		final int level;
		long count, redSum, greenSum, blueSum;
		boolean leaf;
		int childCount;

		Node(int level) {
			this.level = level;
			leaf = (level == DEPTH);
		}

		Color getColor() {
			// Integer division averages the color. collect() only calls this for leaves with a
			// count above 0.
			return new Color((int) (redSum / count), (int) (greenSum / count), (int) (blueSum / count));
		}
	}

	private Node root = new Node(0);
	private int leafCount = 0;
	/** The nodes with children at each level, so the deepest ones merge first. */
	@SuppressWarnings("unchecked")
	private final List<Node>[] reducible = new List[DEPTH];

	public ColorTree() {
		for (int i = 0; i < DEPTH; i++) {
			reducible[i] = new ArrayList<Node>();
		}
	}

	public void addColor(int red, int green, int blue) {
		Node node = root;
		while (!node.leaf) {
			int shift = 7 - node.level;
			// Takes bit (7 - level) of each channel, with red as bit 2, green as bit 1 and blue as
			// bit 0. For example, (200,100,50) at level 0 gives 4.
			int index = (((red >> shift) & 1) << 2) | (((green >> shift) & 1) << 1) | ((blue >> shift) & 1);
			Node child = node.children[index];
			if (child == null) {
				child = new Node(node.level + 1);
				node.children[index] = child;
				// A node is listed the first time it gets a child. reduceTo removes it when it
				// merges.
				if (node.childCount++ == 0)
					reducible[node.level].add(node);
				if (child.leaf)
					leafCount++;
			}
			node = child;
		}
		node.count++;
		node.redSum += red;
		node.greenSum += green;
		node.blueSum += blue;
	}

	/** @return the number of colors */
	public int size() {
		return leafCount;
	}

	/** Merges colors until no more than numColors are left. */
	public void reduceTo(int numColors) {
		// At least one color is kept, so reduceTo(0) acts as reduceTo(1).
		numColors = Math.max(1, numColors);
		while (leafCount > numColors) {
			int level = DEPTH - 1;
			// Level 7 is the deepest that can have children. While leafCount > 1, some level is
			// not empty.
			while (reducible[level].isEmpty())
				level--;
			// merge the node at the deepest level that holds the fewest pixels
			List<Node> nodes = reducible[level];
			Node best = null;
			long bestCount = Long.MAX_VALUE;
			for (Node n : nodes) {
				long c = 0;
				// At the deepest listed level, every child is a leaf, so these counts are pixel
				// counts.
				for (Node child : n.children) {
					if (child != null)
						c += child.count;
				}
				if (c < bestCount) {
					bestCount = c;
					best = n;
				}
			}
			nodes.remove(best);
			for (int i = 0; i < 8; i++) {
				Node child = best.children[i];
				if (child != null) {
					best.count += child.count;
					best.redSum += child.redSum;
					best.greenSum += child.greenSum;
					best.blueSum += child.blueSum;
					best.children[i] = null;
					leafCount--;
				}
			}
			best.childCount = 0;
			best.leaf = true;
			// Merging k leaves into one lowers leafCount by k - 1. A node with a single child
			// frees none, and the loop goes on.
			leafCount++;
		}
	}

	/** @return the colors, one a leaf */
	public Color[] getColors() {
		List<Color> colors = new ArrayList<Color>(leafCount);
		collect(root, colors);
		return colors.toArray(new Color[colors.size()]);
	}

	private static void collect(Node node, List<Color> colors) {
		if (node.leaf) {
			if (node.count > 0)
				colors.add(node.getColor());
			return;
		}
		for (Node child : node.children) {
			if (child != null)
				collect(child, colors);
		}
	}

	/**
	 * @param includeTransparentIndex true to add one more, fully transparent,
	 *        entry after the colors.
	 * @return a palette of the colors
	 */
	public IndexColorModel getIndexColorModel(boolean includeTransparentIndex) {
		Color[] colors = getColors();
		int size = colors.length + (includeTransparentIndex ? 1 : 0);
		// IndexColorModel needs at least one entry. An empty tree without the transparent index
		// gives one black entry.
		size = Math.max(1, size);
		byte[] r = new byte[size];
		byte[] g = new byte[size];
		byte[] b = new byte[size];
		for (int i = 0; i < colors.length; i++) {
			r[i] = (byte) colors[i].getRed();
			g[i] = (byte) colors[i].getGreen();
			b[i] = (byte) colors[i].getBlue();
		}
		int bits = 1;
		// The smallest bits with 2^bits >= size. For example, 5 entries need 3 bits.
		while ((1 << bits) < size)
			bits++;
		// The transparent entry is at index colors.length and stays black, because new arrays are
		// zeroed.
		if (includeTransparentIndex)
			return new IndexColorModel(bits, size, r, g, b, colors.length);
		return new IndexColorModel(bits, size, r, g, b);
	}
}
