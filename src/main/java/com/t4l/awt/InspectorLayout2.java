package com.t4l.awt;

import com.t4l.awt.RowLayout.Cell;
import com.t4l.awt.RowLayout.ComponentCluster;
import com.t4l.awt.RowLayout.ComponentConstraints;
import com.t4l.awt.RowLayout.ComponentConstraints.HorizontalAlignment;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.StyledTextBoxComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class InspectorLayout2 implements InspectorLayout
{
	public static String TWO_COLUMN_INSPECTOR = "twoColumnInspector";
	public static String SINGLE_COLUMN_NO_INSETS = "singleColumn";
	/**
	 * Overrides only the size queries. Sliders, combo boxes and scroll panes that are allowed to
	 * stretch get a small 50-pixel floor, so their large preferred size does not force the panel
	 * wider or taller.
	 */
	RowLayout	rowLayout		 = new RowLayout()
											  {
												private static final long serialVersionUID = 1L;
						
				 @Override protected Dimension getPreferredSize(final Component c)
                {
                  Dimension d = super.getPreferredSize(c);

                  if(c instanceof JSlider || c instanceof JComboBox)
                  {
                    RowLayout.ComponentConstraints constraints = getConstraints(c);
                    // Only when the cluster gives this component horizontal weight. A fixed-width
                    // slider or combo box keeps its full preferred width.
                    if(constraints.getHorizontalWeight() > 0f) d.width = 50;  // allow horizontal resize
                  }

                  if(c instanceof JScrollPane)
                  {
                    RowLayout.ComponentConstraints constraints = getConstraints(c);
                    // Vertical priority comes from getVerticalPriority, so fixed-row text areas
                    // (priority 0) keep their natural height.
                    if(constraints.getVerticalPriority() > 0) d.height = 50;  // allow vertical resize
                  }

                  return d;
                }																		
						
                 @Override  protected Dimension getMaximumSize(final JComponent jc, final int columnWidth)
                {
                  if(jc instanceof JScrollPane)
                  {
                    final JScrollPane scrollPane = (JScrollPane)jc;
                    // Assumes the viewport already holds a view. getComponent(0) throws if the
                    // scroll pane is empty.
                    Component         child      = scrollPane.getViewport().getComponent(0);
                    if(child instanceof StyledTextBoxComponent)
                    {

                      // A styled text box is capped at its own preferred size plus the scroll pane
                      // border, so it never grows past its content.
                      final Dimension  d = child.getPreferredSize();           // get preferred size of viewport component
                      final Border     b = scrollPane.getBorder();
                      Insets           borderInsets = (b == null) ? null : b.getBorderInsets(scrollPane);

                      if(borderInsets != null)
                      {
                        d.width += (borderInsets.left + borderInsets.right);   // account for the scroll pane's border
                        d.height += (borderInsets.top + borderInsets.bottom);  // account for the scroll pane's border
                      }
                      // Eight extra pixels of height on top of content and border. Without them
                      // the view would fill the pane exactly.
                      d.height += 8;

                      return d;
                    }
                  }
                  return super.getMaximumSize(jc, columnWidth);
                }

                 // the minimum size is the preferred size, except for resizable sliders, combo boxes and scroll panes
                 @Override  protected Dimension getMinimumSize(final Component c)
                {
                  // Starts from the preferred size, so a component without resize permission can
                  // never shrink below it.
                  Dimension d = super.getPreferredSize(c);
                  if(c instanceof JSlider || c instanceof JComboBox)
                  {
                    RowLayout.ComponentConstraints constraints = getConstraints(c);
                    if(constraints.getHorizontalWeight() > 0f) d.width = 50;  // allow horizontal resize
                  }

                  if(c instanceof JScrollPane)
                  {
                    RowLayout.ComponentConstraints constraints = getConstraints(c);
                    if(constraints.getVerticalPriority() > 0) d.height = 50;  // allow vertical resize
                  }

                  return d;
                }

											};
	HeaderLabelFactory headerFactory;


	public InspectorLayout2()
	{
		// A single full-width cell with zero insets, used for rows that span both columns
		// (headers, separators, gaps).
		rowLayout.addRowType(SINGLE_COLUMN_NO_INSETS, new Cell[]{new RowLayout.Cell(1f, 0.5f, new Insets(0, 0, 0, 0))});
		// Must run after the single-column type is set up. It also registers the two-column type,
		// which none of the addRow pair methods can work without.
		setRowGap(6);
		rowLayout.setAnimationEnabled(false);
		rowLayout.setDefaultAutoAlign(false);
	}

	public void setHeaderFactory(final HeaderLabelFactory headerFactory) { this.headerFactory = headerFactory; }
	/** @return the layout's root panel */
	public JPanel getPanel() { return rowLayout.getPanel(); }

	/**
	 * sets the height of the gaps between rows. To avoid rounding issues, odd
	 * values will result in extra space for the lower gap. i.e. a gap of 7
	 * pixels will be (3,4).
	 */
	public void setRowGap(final int pixels)
	{
		// Each gap is split between the bottom inset of one row and the top inset of the next. For
		// 7 pixels the left cell gets top 3 and bottom 4. The right cell's top inset is the full 7
		// rather than 3, so it sits lower than its label. Calling this again re-registers
		// TWO_COLUMN_INSPECTOR with new insets.
		rowLayout.addRowType(TWO_COLUMN_INSPECTOR, new Cell[]{new RowLayout.Cell(0f, 0.5f, new Insets(pixels / 2, 2, pixels - pixels / 2, 3)), new RowLayout.Cell(1f, 0.5f, new Insets(pixels, 3, pixels - pixels / 2, 2))});
	}

	/**
	 * Returns 2 for scroll panes so they take extra vertical space, 0 for everything else. A text
	 * area with a positive row count is the exception and returns 0.
	 */
	private int getVerticalPriority(final JComponent jc)
	{
		if(jc instanceof JScrollPane)
		{
			final JScrollPane scrollPane = (JScrollPane)jc;
			final Component component = scrollPane.getViewport().getComponent(0);

			// a text area with a fixed row count keeps its height
			if(component instanceof JTextArea)
			{
				final JTextArea textArea = (JTextArea)component;
				if(textArea.getRows() > 0) return 0;
			}
			return 2;
		}
		return 0;
	}
					
	/**
	 * adds a full-row component to the layout.
	 * 
	 * @param component to add
	 * @param alignment e.g. LEFT, RIGHT, CENTER
	 * @param stretchToFill component adjusts horizontal size (otherwise it will
	 *        have its preferred size)
	 */
	@Override
	public void addRow(final JComponent component, final int alignment,
																		final boolean stretchToFill)
	{
		addRow(component, alignment, stretchToFill, null);
	}

	/**
	 * adds a full-row component to the layout.
	 * 
	 * @param component to add
	 * @param alignment e.g. LEFT, RIGHT, CENTER
	 * @param stretchToFill component adjusts horizontal size (otherwise it will
	 *        have its preferred size)
	 * @param insets margin that surrounds the component (null means use default
	 *        value)
	 */
	@Override
	public void addRow(final JComponent component, final int alignment,
																		final boolean stretchToFill, final Insets insets)
	{
		final int verticalPriority = getVerticalPriority(component);
		final ComponentCluster cluster;
		if(stretchToFill)
		{
			// A stretched component fills the row by itself, so the alignment argument is ignored.
			cluster = new ComponentCluster(new JComponent[]{component}, new ComponentConstraints[]{new ComponentConstraints(1f, HorizontalAlignment.LEFT, insets, verticalPriority)});
		}
		else if(alignment == SwingConstants.LEFT)
		{
			// A null entry with weight 1 is an empty spacer that absorbs the slack, pushing the
			// component to the left. The right and center cases use the same trick on the other
			// side or on both sides.
			cluster = new ComponentCluster(new JComponent[]{component, null}, new ComponentConstraints[]{new ComponentConstraints(0f, HorizontalAlignment.LEFT, insets, verticalPriority), new ComponentConstraints(1f, null, null, 0)});
		}
		else if(alignment == SwingConstants.RIGHT)
		{
			cluster = new ComponentCluster(new JComponent[]{null, component}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 0), new ComponentConstraints(0f, HorizontalAlignment.RIGHT, insets, verticalPriority)});
		}
		else if(alignment == SwingConstants.CENTER)
		{
			cluster = new ComponentCluster(new JComponent[]{null, component, null}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 0), new ComponentConstraints(0f, null, insets, verticalPriority), new ComponentConstraints(1f, null, null, 0)});
		}
		else throw new IllegalArgumentException("unsupported alignment argument (" + alignment + ")");

		rowLayout.addRow(cluster, SINGLE_COLUMN_NO_INSETS);
	}

	/**
	 * adds a component pair to the layout. The identifier is aligned to the
	 * right, and the control is aligned to the left.
	 */
	@Override
	public void addRow(final JComponent identifier, final JComponent control,
																		final boolean stretchControlToFill)
	{						
		final int verticalPriority = getVerticalPriority(control);
		// A checkbox labelling a scroll pane gets 10 pixels of vertical margin, keeping it away
		// from the pane's top and bottom edges.
		final Insets margins = ((control instanceof JScrollPane) && (identifier instanceof JCheckBox)) ? new Insets(10, 0, 10, 0) : null;

		// The leading weighted spacer right-aligns the identifier within the label column.
		final ComponentCluster leftColumn = new ComponentCluster(new JComponent[]{null, identifier}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 0), new ComponentConstraints(0f, HorizontalAlignment.RIGHT, margins, 0)});
						
		final ComponentCluster rightColumn;
		if(stretchControlToFill)
		{
			rightColumn = new ComponentCluster(new JComponent[]{control}, new ComponentConstraints[]{new ComponentConstraints(1f, HorizontalAlignment.LEFT, null, verticalPriority)});
		}
		else
		{
			rightColumn = new ComponentCluster(new JComponent[]{control, null}, new ComponentConstraints[]{new ComponentConstraints(0f, HorizontalAlignment.LEFT, null, verticalPriority), new ComponentConstraints(1f, null, null, 0)});
		}

		rowLayout.addRow(leftColumn, rightColumn, TWO_COLUMN_INSPECTOR);
	}

	/**
	 * Adds a text label to the layout, useful when creating section headers.
	 */
	@Override
	public void addLabel(final LocalizedString text)
	{
		final LocalizedLabel label;
		// Falls back to the shared standard header factory when none has been set.
		if(headerFactory != null) label = headerFactory.createHeader(text);
		else label = Inspector.standardizedHeaders.createHeader(text);
		final ComponentCluster cluster = new ComponentCluster(new JComponent[]{label}, new ComponentConstraints[]{new ComponentConstraints(1f, HorizontalAlignment.LEFT, null, 0)});
		rowLayout.addRow(cluster, SINGLE_COLUMN_NO_INSETS);
	}

	/**
	 * adds an identifier and two controls to the layout. The identifier is
	 * aligned to the right, and the controls follow it.
	 */
	@Override
	public void addRow(final JComponent identifier, final JComponent leftControl,
																		final boolean stretchToFill, final JComponent rightControl)
	{
		final ComponentCluster leftColumn = new ComponentCluster(new JComponent[]{null, identifier}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 0), new ComponentConstraints(0f, HorizontalAlignment.RIGHT, null, 0)});
		final ComponentCluster rightColumn;
		if(stretchToFill)
		{
			// When stretched, the left control takes all spare width and the right control stays
			// at its preferred size on the far right. Neither control gets vertical priority in
			// this variant.
			rightColumn = new ComponentCluster(new JComponent[]{leftControl, rightControl}, new ComponentConstraints[]{new ComponentConstraints(1f, HorizontalAlignment.LEFT, null, 0), new ComponentConstraints(0f, HorizontalAlignment.RIGHT, null, 0)});
		}
		else
		{
			rightColumn = new ComponentCluster(new JComponent[]{leftControl, null, rightControl}, new ComponentConstraints[]{new ComponentConstraints(0f, HorizontalAlignment.LEFT, null, 0), new ComponentConstraints(1f, null, null, 0), new ComponentConstraints(0f, HorizontalAlignment.RIGHT, null, 0)});
		}

		rowLayout.addRow(leftColumn, rightColumn, TWO_COLUMN_INSPECTOR);
	}

	/** adds a separator to the inspector. */
	@Override
	public JSeparator addSeparator()
	{
		final JSeparator separator = new JSeparator();
		final ComponentCluster cluster = new ComponentCluster(new JComponent[]{separator}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 0)});
		rowLayout.addRow(cluster, SINGLE_COLUMN_NO_INSETS);
		return separator;
	}

	/** adds an expanding gap to the layout. */
	@Override
	public void addGap()
	{
		final JPanel gap = new JPanel();
		// Not opaque, so the container's background shows through the gap.
		gap.setOpaque(false);
		// Vertical priority 1 lets the gap take spare height. A scroll pane (priority 2) outranks
		// it.
		final ComponentCluster cluster = new ComponentCluster(new JComponent[]{gap}, new ComponentConstraints[]{new ComponentConstraints(1f, null, null, 1)});
		rowLayout.addRow(cluster, SINGLE_COLUMN_NO_INSETS);
	}

	/** clears the contents of the panel. */
	@Override
	public void clear()
	{
		rowLayout.clear();
	}

}
