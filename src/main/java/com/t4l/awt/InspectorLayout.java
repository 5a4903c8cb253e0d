package com.t4l.awt;

import com.t4l.i18n.LocalizedString;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * A GUI layout object, resembling a JPanel with a GridBagLayout, but easier for
 * client code to use. The client simply adds rows to the layout one at a time,
 * it creates the labels and the appropriate constraints for each component.
 */
public interface InspectorLayout
{
	/**
	 * adds a full-row component to the layout.
	 * 
	 * @param component to add
	 * @param alignment e.g. LEFT, RIGHT, CENTER
	 * @param stretchToFill component adjusts horizontal size (otherwise it will
	 *        have its preferred size)
	 */
	void addRow(final JComponent component, final int alignment,
				final boolean stretchToFill);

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
	void addRow(final JComponent component, final int alignment,
				final boolean stretchToFill, final Insets insets);

	/**
	 * adds a component pair to the layout. The identifier is aligned to the
	 * right, and the control is aligned to the left.
	 * 
	 * @param identifier label used to identify the control
	 * @param control to add
	 * @param stretchControlToFill component adjusts horizontal size (otherwise
	 *        it will have its preferred size)
	 */
	void addRow(final JComponent identifier, final JComponent control,
				final boolean stretchControlToFill);

	/**
	 * adds an identifier and two controls to the layout. The identifier is
	 * aligned to the right, and the controls follow it.
	 * 
	 * @param identifier label used to identify the controls
	 * @param leftControl to add
	 * @param stretchToFill left control adjusts horizontal size (otherwise it
	 *        will have its preferred size)
	 * @param rightControl to add
	 */
	void addRow(final JComponent identifier, final JComponent leftControl,
				final boolean stretchToFill, final JComponent rightControl);

	/**
	 * Adds a text label to the layout, useful when creating section headers.
	 * 
	 * @param text of the label
	 */
	void addLabel(final LocalizedString text);

	/**
	 * adds a separator to the inspector.
	 * 
	 * @return the newly-created separator
	 */
	JSeparator addSeparator();

	/**
	 * adds an expanding gap to the layout.
	 */
	void addGap();

	/**
	 * clears the contents of the panel.
	 */
	void clear();
}
