/*
 * Builds a Swing panel with a style combo box and a preserve-color check box that edit a Stipple
 * filter's pattern and color flag. Both controls share one item listener. For the combo box it
 * maps the chosen display string to a Stipple pattern constant, and for the check box it copies
 * the checked state. It then reports the change to the editor's listeners as a ChangeEvent whose
 * source is the control.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Stipple;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class StippleEditor extends ImageFilterEditor {


	/**
	 * The display strings below are also what the listener matches against, so changing an item's
	 * text also requires changing the comparison in itemStateChanged.
	 */
	String PATTERN_LABEL = "Style:";

	String PATTERN_STIPPLE = "Stipple";

	String PATTERN_SCRIBBLE = "Scribble";

	String PATTERN_CROSSHATCH = "Crosshatch";

	String PRESERVECOLOR_LABEL = "Preserve Color";

	Stipple filter;

	SimplePanel simplePanel;

	public StippleEditor(Stipple filter) {
		super( filter );
		this.filter = filter;
		simplePanel = new SimplePanel();
	}

	/**
	 * This flag is set while the item listener runs, and any item event raised during that time is
	 * dropped.
	 */
	boolean adjustingControls = false;

	class SimplePanel extends JPanel {
		JComboBox patternBox;

		JCheckBox colorCheck;

		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if ( adjustingControls )
					return;
				adjustingControls = true;
				// JComboBox reports a selection change as one deselect event and one select event.
				// This branch can therefore run for each of them, setting the pattern and firing
				// listeners every time.
				if ( e.getSource().equals( patternBox ) ) {
					String str = (String) patternBox.getSelectedItem();
					// When nothing is selected the value is null, and it is treated as Stipple,
					// the first item.
					if ( str == null )
						str = PATTERN_STIPPLE;
					// The match is on the display string. A string not listed leaves the pattern
					// unchanged, but listeners are still notified below.
					if ( str.equals( PATTERN_STIPPLE ) )
						filter.setPattern( Stipple.PATTERN_STIPPLE );
					else if ( str.equals( PATTERN_SCRIBBLE ) )
						filter.setPattern( Stipple.PATTERN_SCRIBBLE );
					else if ( str.equals( PATTERN_CROSSHATCH ) )
						filter.setPattern( Stipple.PATTERN_CROSSHATCH );
				}
				else if ( e.getSource().equals( colorCheck ) ) {
					filter.setPreservecolor( colorCheck.isSelected() );
				}
				// fireChangeListener is given a ChangeEvent built from the source of the item
				// event.
				fireChangeListener( new ChangeEvent( e.getSource() ) );
				adjustingControls = false;
			}
		};

		public void updatePanel() {
		}


		public SimplePanel() {
			super( new GridBagLayout() );
			patternBox = new JComboBox();
			// The items are added before the listener is attached, so the combo box's automatic
			// selection of the first item never reaches the filter.
			patternBox.addItem( PATTERN_STIPPLE );
			patternBox.addItem( PATTERN_SCRIBBLE );
			patternBox.addItem( PATTERN_CROSSHATCH );
			patternBox.addItemListener( itemListener );
			colorCheck = new JCheckBox( PRESERVECOLOR_LABEL );
			// The check box gets a listener and is added to the panel below.
			colorCheck.addItemListener( itemListener );
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add( new JLabel( PATTERN_LABEL ), c );
			c.gridy++;
			// This empty placeholder fills column 0 of row 1 so the check box lines up under the
			// combo box in column 1.
			add( new JPanel(), c );
			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add( patternBox, c );
			c.gridy++;
			add( colorCheck, c );
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			// This filler spans the last row with weighty 1 and takes the spare height, keeping
			// both controls at the top.
			add( new JPanel(), c );

		}
	}


	@Override
	public JPanel getPanel() {
		return simplePanel;
	}


	@Override
	public void updatePanel() {
		simplePanel.updatePanel();
	}


	@Override
	public void setImageFilter(ImageFilter filter) {
		// Only the reference is replaced. A null argument fails the instanceof test and throws
		// NullPointerException at filter.getName().
		if ( filter instanceof Stipple )
			this.filter = (Stipple) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: "
							+ filter.getName() );
	}

}
