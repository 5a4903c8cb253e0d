package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Lays out rows of components on its own panel. Each row has a type, which
 * names the cells (columns) it is split into; the columns of all rows of one
 * type line up. Each cell holds a cluster of components side by side.
 * <p>
 * Columns with no weight are as wide as their widest cluster, and the others
 * share the rest of the width by weight. In a cluster, the spare width goes
 * to the components by their horizontal weight; a null component is an empty
 * space. Spare height goes to the rows that hold the components of the
 * highest vertical priority, and those components fill their row's height.
 */
public class RowLayout implements LayoutManager2, Serializable {
	private static final long serialVersionUID = 1L;

	/** A column of a row type. */
	public static class Cell implements Serializable {
		private static final long serialVersionUID = 1L;
		final float weight;
		final float verticalAlignment;
		final Insets insets;

		/**
		 * @param weight the column's share of the spare width; 0 keeps it as
		 *        wide as its widest cluster
		 * @param verticalAlignment where a component lower than its row sits: 0
		 *        at the top, 1 at the bottom
		 * @param insets the margin around the column's clusters
		 */
		public Cell(float weight, float verticalAlignment, Insets insets) {
			this.weight = weight;
			this.verticalAlignment = verticalAlignment;
			// The insets are cloned, so later changes to the caller's object do not move the
			// layout.
			this.insets = (insets == null) ? new Insets(0, 0, 0, 0) : (Insets) insets.clone();
		}
	}

	/** How one component of a cluster is sized and placed. */
	public static class ComponentConstraints implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Where a component sits in a slot wider than the component. */
		public enum HorizontalAlignment {
			LEFT, RIGHT
		}

		final float horizontalWeight;
		final HorizontalAlignment alignment;
		final Insets insets;
		final int verticalPriority;

		/**
		 * @param horizontalWeight the component's share of the cluster's spare
		 *        width; above 0 the component stretches
		 * @param alignment where the component sits in its slot; null for the
		 *        left
		 * @param insets the margin around the component; may be null
		 * @param verticalPriority the rows holding the components of the
		 *        highest priority above 0 take the spare height
		 */
		public ComponentConstraints(float horizontalWeight, HorizontalAlignment alignment,
				Insets insets, int verticalPriority) {
			this.horizontalWeight = horizontalWeight;
			this.alignment = alignment;
			this.insets = (insets == null) ? new Insets(0, 0, 0, 0) : (Insets) insets.clone();
			this.verticalPriority = verticalPriority;
		}

		public float getHorizontalWeight() {
			return horizontalWeight;
		}

		public int getVerticalPriority() {
			return verticalPriority;
		}
	}

	/** The components of one cell, side by side; a null component is an empty space. */
	public static class ComponentCluster implements Serializable {
		private static final long serialVersionUID = 1L;
		final JComponent[] components;
		final ComponentConstraints[] constraints;

		public ComponentCluster(JComponent[] components, ComponentConstraints[] constraints) {
			if (components.length != constraints.length)
				throw new IllegalArgumentException("components (" + components.length
						+ ") and constraints (" + constraints.length + ") differ in number");
			// The arrays are cloned, but the components and constraints they hold are shared.
			this.components = components.clone();
			this.constraints = constraints.clone();
		}
	}

	private static class Row implements Serializable {
		private static final long serialVersionUID = 1L;
		final String type;
		final ComponentCluster[] clusters;

		Row(String type, ComponentCluster[] clusters) {
			this.type = type;
			this.clusters = clusters;
		}
	}

	private final Map<String, Cell[]> rowTypes = new HashMap<String, Cell[]>();
	private final List<Row> rows = new ArrayList<Row>();
	/**
	 * Keyed on identity, so components with their own equals never share an entry.
	 */
	private final Map<Component, ComponentConstraints> constraints = new IdentityHashMap<Component, ComponentConstraints>();
	/**
	 * The panel uses this layout itself, and its add calls reach addLayoutComponent, which records
	 * nothing. Constraints live in this map instead.
	 */
	private final JPanel panel = new JPanel(this);
	private boolean animationEnabled = true;
	private boolean defaultAutoAlign = true;
	/**
	 * Not serialized: after reading, animation is null and is built again by the next animated
	 * layout.
	 */
	private transient Map<Component, Rectangle> targets;
	private transient Timer animation;

	/** @return the panel that holds the rows */
	public JPanel getPanel() {
		return panel;
	}

	/** Defines, or replaces, a row type: the cells its rows are split into. */
	public void addRowType(String type, Cell[] cells) {
		// Rows added before a replacement keep their clusters; layout reads cells from the current
		// type.
		rowTypes.put(type, cells.clone());
		panel.revalidate();
	}

	/** Adds a row of one cell. */
	public void addRow(ComponentCluster cluster, String type) {
		addRow(new ComponentCluster[] { cluster }, type);
	}

	/** Adds a row of two cells. */
	public void addRow(ComponentCluster left, ComponentCluster right, String type) {
		addRow(new ComponentCluster[] { left, right }, type);
	}

	private void addRow(ComponentCluster[] clusters, String type) {
		Cell[] cells = rowTypes.get(type);
		// Layout looks up each row's type and indexes row.clusters by that type's cells, so both
		// must match here.
		if (cells == null)
			throw new IllegalArgumentException("unknown row type \"" + type + "\"");
		if (cells.length != clusters.length)
			throw new IllegalArgumentException("the row type \"" + type + "\" has " + cells.length
					+ " cells, not " + clusters.length);
		for (ComponentCluster cluster : clusters) {
			for (int i = 0; i < cluster.components.length; i++) {
				JComponent c = cluster.components[i];
				if (c != null) {
					// A component added again keeps the constraints of its latest row.
					constraints.put(c, cluster.constraints[i]);
					panel.add(c);
				}
			}
		}
		rows.add(new Row(type, clusters));
		panel.revalidate();
		panel.repaint();
	}

	/** Removes every row. */
	public void clear() {
		// Row types stay defined.
		rows.clear();
		constraints.clear();
		panel.removeAll();
		panel.revalidate();
		panel.repaint();
	}

	/** Sets whether components slide to their new places when the layout changes. */
	public void setAnimationEnabled(boolean b) {
		animationEnabled = b;
	}

	/**
	 * Sets whether the components of a row line up on their text baselines;
	 * otherwise, and for components without a baseline, each cell's vertical
	 * alignment is used.
	 */
	public void setDefaultAutoAlign(boolean b) {
		defaultAutoAlign = b;
		panel.revalidate();
	}

	/** @return the constraints a component was added with */
	protected ComponentConstraints getConstraints(Component c) {
		return constraints.get(c);
	}

	protected Dimension getPreferredSize(Component c) {
		return c.getPreferredSize();
	}

	protected Dimension getMinimumSize(Component c) {
		return c.getMinimumSize();
	}

	/** @return the largest size a component may stretch to in a column this wide */
	protected Dimension getMaximumSize(JComponent jc, int columnWidth) {
		return new Dimension(columnWidth, jc.getMaximumSize().height);
	}

	private Dimension size(Component c, boolean preferred) {
		return preferred ? getPreferredSize(c) : getMinimumSize(c);
	}

	private int clusterWidth(ComponentCluster cluster, boolean preferred) {
		int w = 0;
		for (int i = 0; i < cluster.components.length; i++) {
			// Insets count even for a null component, so a null with insets is a fixed gap.
			Insets in = cluster.constraints[i].insets;
			w += in.left + in.right;
			if (cluster.components[i] != null)
				w += size(cluster.components[i], preferred).width;
		}
		return w;
	}

	private int rowHeight(Row row, Cell[] cells, boolean preferred) {
		int h = 0;
		for (int k = 0; k < cells.length; k++) {
			ComponentCluster cluster = row.clusters[k];
			for (int i = 0; i < cluster.components.length; i++) {
				// Nulls add no height; a row of only nulls is 0 high, cell insets included.
				if (cluster.components[i] == null)
					continue;
				Insets in = cluster.constraints[i].insets;
				h = Math.max(h, size(cluster.components[i], preferred).height + in.top + in.bottom
						+ cells[k].insets.top + cells[k].insets.bottom);
			}
		}
		return h;
	}

	private static int priority(Row row) {
		// Starts at 0, so negative priorities count the same as 0.
		int p = 0;
		for (ComponentCluster cluster : row.clusters) {
			for (int i = 0; i < cluster.components.length; i++) {
				if (cluster.components[i] != null)
					p = Math.max(p, cluster.constraints[i].verticalPriority);
			}
		}
		return p;
	}

	/** @return the widest cluster (with the cell's insets) of each column of a type */
	private int[] columnWidths(String type, Cell[] cells, boolean preferred) {
		int[] widths = new int[cells.length];
		// A type with no rows gets all-zero widths.
		for (Row row : rows) {
			if (!row.type.equals(type))
				continue;
			for (int k = 0; k < cells.length; k++) {
				widths[k] = Math.max(widths[k], clusterWidth(row.clusters[k], preferred)
						+ cells[k].insets.left + cells[k].insets.right);
			}
		}
		return widths;
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		int width = 0, height = 0;
		for (Map.Entry<String, Cell[]> e : rowTypes.entrySet()) {
			int w = 0;
			for (int c : columnWidths(e.getKey(), e.getValue(), preferred)) {
				w += c;
			}
			width = Math.max(width, w);
		}
		for (Row row : rows) {
			height += rowHeight(row, rowTypes.get(row.type), preferred);
		}
		Insets insets = parent.getInsets();
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			return layoutSize(parent, true);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			return layoutSize(parent, false);
		}
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - insets.left - insets.right;
			int height = parent.getHeight() - insets.top - insets.bottom;

			// the columns of each row type
			Map<String, int[]> columns = new HashMap<String, int[]>();
			for (Map.Entry<String, Cell[]> e : rowTypes.entrySet()) {
				Cell[] cells = e.getValue();
				// Weighted columns get a share of what the fixed columns leave. For example, width
				// 500, fixed 100 and weights 1 and 3 give 100 and 300. If width is below fixed,
				// the shares go negative.
				int[] widths = columnWidths(e.getKey(), cells, true);
				int fixed = 0;
				float totalWeight = 0;
				for (int k = 0; k < cells.length; k++) {
					// A weight of 0 or below makes a fixed column.
					if (cells[k].weight > 0)
						totalWeight += cells[k].weight;
					else
						fixed += widths[k];
				}
				for (int k = 0; k < cells.length; k++) {
					if (cells[k].weight > 0)
						widths[k] = (int) ((width - fixed) * cells[k].weight / totalWeight);
				}
				columns.put(e.getKey(), widths);
			}

			// the rows' heights, with the spare height for the rows of highest priority
			int[] heights = new int[rows.size()];
			int total = 0, maxPriority = 0, prioritized = 0;
			for (int r = 0; r < rows.size(); r++) {
				Row row = rows.get(r);
				heights[r] = rowHeight(row, rowTypes.get(row.type), true);
				total += heights[r];
				int p = priority(row);
				// A higher priority restarts the count, so prioritized counts only the rows at the
				// final maximum.
				if (p > maxPriority) {
					maxPriority = p;
					prioritized = 0;
				}
				if (p == maxPriority)
					prioritized++;
			}
			// Rows only grow; when the panel is lower than the rows, nothing shrinks and the last
			// rows run past the bottom.
			if (maxPriority > 0 && height > total) {
				int spare = height - total;
				for (int r = 0; r < rows.size(); r++) {
					if (priority(rows.get(r)) == maxPriority) {
						// Dividing what is left by the rows left hands rounding leftovers to later
						// rows and uses the spare exactly. For example, a spare of 10 over 3 rows
						// gives 3, 3 and 4.
						int share = spare / prioritized--;
						heights[r] += share;
						spare -= share;
					}
				}
			}

			// Bounds are collected first, so place can set them at once or animate toward them.
			Map<Component, Rectangle> bounds = new IdentityHashMap<Component, Rectangle>();
			int y = insets.top;
			for (int r = 0; r < rows.size(); r++) {
				Row row = rows.get(r);
				Cell[] cells = rowTypes.get(row.type);
				int[] widths = columns.get(row.type);
				int x = insets.left;
				// Measured from the row's top; -1 turns baseline alignment off for the row.
				int baseline = defaultAutoAlign ? rowBaseline(row, cells) : -1;
				for (int k = 0; k < cells.length; k++) {
					Insets in = cells[k].insets;
					// The cell excludes its insets and can be negative if the column is narrower
					// than them.
					Rectangle cell = new Rectangle(x + in.left, y + in.top, widths[k] - in.left - in.right,
							heights[r] - in.top - in.bottom);
					layoutCluster(row.clusters[k], cells[k], cell, widths[k],
							baseline < 0 ? -1 : y + baseline, bounds);
					x += widths[k];
				}
				y += heights[r];
			}
			place(bounds);
		}
	}

	/** @return the lowest baseline in a row, from the row's top; -1 if none has a baseline */
	private int rowBaseline(Row row, Cell[] cells) {
		int baseline = -1;
		for (int k = 0; k < cells.length; k++) {
			ComponentCluster cluster = row.clusters[k];
			for (int i = 0; i < cluster.components.length; i++) {
				JComponent c = cluster.components[i];
				if (c == null)
					continue;
				Dimension d = getPreferredSize(c);
				int b = c.getBaseline(d.width, d.height);
				if (b >= 0)
					baseline = Math.max(baseline, b + cells[k].insets.top + cluster.constraints[i].insets.top);
			}
		}
		return baseline;
	}

	private void layoutCluster(ComponentCluster cluster, Cell cell, Rectangle r, int columnWidth,
			int baseline, Map<Component, Rectangle> bounds) {
		int n = cluster.components.length;
		int[] slots = new int[n];
		int used = 0;
		float totalWeight = 0;
		for (int i = 0; i < n; i++) {
			Insets in = cluster.constraints[i].insets;
			JComponent c = cluster.components[i];
			// A slot includes the component's insets; a null takes only its insets.
			slots[i] = in.left + in.right + (c == null ? 0 : getPreferredSize(c).width);
			used += slots[i];
			totalWeight += cluster.constraints[i].horizontalWeight;
		}
		// Spare can be negative, which shrinks weighted slots, but never below 0. Unweighted slots
		// keep their preferred width and may run past the cell.
		int spare = r.width - used;
		for (int i = 0; i < n; i++) {
			float weight = cluster.constraints[i].horizontalWeight;
			if (totalWeight > 0 && weight > 0) {
				// For example, a width of 300, 200 used and two weights of 1 give each slot 50
				// more.
				int share = (int) (spare * weight / totalWeight);
				slots[i] = Math.max(0, slots[i] + share);
			}
		}
		int x = r.x;
		for (int i = 0; i < n; i++) {
			JComponent c = cluster.components[i];
			ComponentConstraints cc = cluster.constraints[i];
			if (c != null) {
				Insets in = cc.insets;
				int slotWidth = slots[i] - in.left - in.right;
				int slotHeight = r.height - in.top - in.bottom;
				Dimension pref = getPreferredSize(c);
				Dimension max = getMaximumSize(c, columnWidth);
				// A weighted component grows toward its maximum width, which by default is the
				// column width, but never past its slot. Unweighted ones keep at most their
				// preferred width.
				int w = (cc.horizontalWeight > 0) ? Math.min(slotWidth, Math.max(pref.width, max.width))
						: Math.min(slotWidth, pref.width);
				int h = (cc.verticalPriority > 0) ? Math.min(slotHeight, Math.max(pref.height, max.height))
						: Math.min(slotHeight, pref.height);
				int cx = x + in.left;
				if (cc.alignment == ComponentConstraints.HorizontalAlignment.RIGHT)
					cx += slotWidth - w;
				// The baseline is taken at the size actually given, which can differ from the
				// preferred one.
				int b = (baseline < 0) ? -1 : c.getBaseline(w, h);
				// Components without a baseline sit by the cell's vertical alignment inside their
				// slot.
				int cy = (b >= 0) ? baseline - b : r.y + in.top + (int) ((slotHeight - h) * cell.verticalAlignment);
				bounds.put(c, new Rectangle(cx, cy, w, h));
			}
			x += slots[i];
		}
	}

	/** Moves the components, at once or, with animation, step by step. */
	private void place(Map<Component, Rectangle> bounds) {
		// Bounds are set at once when animation is off or the panel is not on screen.
		if (!animationEnabled || !panel.isShowing()) {
			for (Map.Entry<Component, Rectangle> e : bounds.entrySet()) {
				e.getKey().setBounds(e.getValue());
			}
			return;
		}
		// A running timer picks up the new targets on its next tick.
		targets = bounds;
		for (Map.Entry<Component, Rectangle> e : bounds.entrySet()) {
			// new components start in place
			if (e.getKey().getWidth() == 0 && e.getKey().getHeight() == 0)
				e.getKey().setBounds(e.getValue());
		}
		if (animation == null) {
			// A Swing timer ticks every 20 ms on the event thread and stops once a tick moves
			// nothing.
			animation = new Timer(20, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					boolean moving = false;
					for (Map.Entry<Component, Rectangle> e : targets.entrySet()) {
						Rectangle now = e.getKey().getBounds();
						Rectangle goal = e.getValue();
						if (!now.equals(goal)) {
							moving = true;
							e.getKey().setBounds(step(now.x, goal.x), step(now.y, goal.y),
									step(now.width, goal.width), step(now.height, goal.height));
						}
					}
					if (!moving)
						animation.stop();
				}
			});
		}
		// Starts a stopped timer or restarts the delay of a running one.
		animation.restart();
	}

	/** @return a third of the way from a to b, at least one pixel */
	private static int step(int a, int b) {
		// For example, 0 to 10 steps to 3; 9 to 10 steps by the minimum 1. |d| never exceeds |b -
		// a|, so it never overshoots.
		int d = (b - a) / 3;
		if (d == 0)
			d = Integer.signum(b - a);
		return a + d;
	}

	/**
	 * Components come in through addRow; panel.add calls these with nothing to record.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void addLayoutComponent(Component comp, Object constraints) {
	}

	/** Rows keep their components, and constraints, until {@link #clear()}. */
	public void removeLayoutComponent(Component comp) {
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	/**
	 * Nothing is cached; every size is measured afresh.
	 */
	public void invalidateLayout(Container target) {
	}
}
