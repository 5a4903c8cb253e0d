/*
 * Keeps a growable grid of rows, each holding three GridBag panels for the identifier, left-hand
 * and right-hand columns, and fills those panels with controls that are either defaults or tied to
 * a UIPreference mode. Every add and every preference change re-runs updateVisibility over all
 * panels. Mode-tagged controls are shown when the current mode matches. Default controls are shown
 * only when no registered control anywhere uses the current mode. addToInspector then hands each
 * row's three panels to an InspectorLayout.
 */
package com.t4l.swing;

import com.t4l.awt.InspectorLayout;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UIPreference.Mode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ModalUIControls 
{
	/**
	 * Indexed [row][column], with column 0 the identifier, 1 the left-hand side and 2 the
	 * right-hand side; each element is a panel created by ensureRow, not a caller's control.
	 */
	JComponent[][] controls = new JComponent[0][0];
	/**
	 * Controls added without a mode; they are shown only while no registered control carries the
	 * current mode.
	 */
	HashSet<JComponent> defaults = new HashSet<JComponent>();
	/**
	 * The mode each mode-specific control belongs to; keys come only from the addControls overload
	 * that takes a mode.
	 */
	Hashtable<JComponent, Mode> modes = new Hashtable<JComponent, Mode>();
	
	public ModalUIControls()
	{
		// Registers a listener built from this instance and the method name updateVisibility, so
		// preference changes re-run visibility for every panel.
		UIPreference.addChangeListener(
			new BasicWeaklyReferencedChangeListener(this, "updateVisibility"));
	}
	
	private void updateVisibility()
	{
		for (int row = 0; row < controls.length; row++)
		{
			for (int x = 0; x < controls[row].length; x++)
			{
				updateVisibility(controls[row][x]);
			}
		}
	}
	
	public JComponent getLHS(int row)
	{
		// Creates the row, and any missing rows before it, on demand, so reading an index past the
		// end grows the grid rather than failing.
		ensureRow(row);
		return controls[row][1];
	}
	
	public JComponent getRHS(int row)
	{
		ensureRow(row);
		return controls[row][2];
	}
	
	public JComponent getIdentifier(int row)
	{
		ensureRow(row);
		return controls[row][0];
	}
	
	private void updateVisibility(JComponent panel)
	{
		Mode mode = UIPreference.getMode();
		boolean isModeDefined = false;
		// Scans every registered mode, not just this panel's, so a control tagged for the current
		// mode in any row suppresses defaults in all rows.
		Iterator<Mode> iter = modes.values().iterator();
		while (iter.hasNext())
		{
			Mode m = iter.next();
			if (m.equals(mode))
			{
				isModeDefined = true;
			}
		}
		boolean somethingIsVisible = false;
		for (int index = 0; index < panel.getComponentCount(); index++)
		{
			JComponent jc = (JComponent)panel.getComponent(index);
			Mode prefMode = modes.get(jc);
			// Example: with mode A current, a row holding default label D and label X tagged A
			// shows X and hides D; after a switch to B with nothing tagged B, D shows and X hides.
			if (prefMode == null)
			{
				// acts as a default...
				jc.setVisible(defaults.contains(jc) && !isModeDefined);
			}
			else
			{
				// A control that is both a default and mode-tagged stays visible in every mode.
				if (defaults.contains(jc))
				{
					jc.setVisible(true);
				}
				else
				{
					jc.setVisible(mode.equals(prefMode));
				}
			}
			if (jc.isVisible())
			{
				somethingIsVisible = true;
			}
		}
		// The column panel is hidden along with its children when none of them is visible,
		// including panels that never received a control.
		panel.setVisible(somethingIsVisible);
	}
	
	/**
	 * Copies the outer and inner arrays so callers cannot rearrange the grid, while the panel
	 * objects themselves are shared.
	 */
	public JComponent[][] getComponents()
	{
		JComponent[][] copy = new JComponent[controls.length][];
		for (int row = 0; row < controls.length; row++)
		{
			copy[row] = new JComponent[controls[row].length];
			for (int x = 0; x < copy[row].length; x++)
			{
				copy[row][x] = controls[row][x];
			}
		}
		return copy;
	}
	
	public void addControls(
		JComponent identifier, JComponent lhs, boolean stretchToFill, 
		JComponent rhs, int row)
	{
		// Visibility is refreshed only after the controls are placed and recorded, so new controls
		// start in the state the current mode requires.
		innerAddControls(identifier, lhs, stretchToFill, rhs, row);
		if (identifier != null)
		{
			defaults.add(identifier);
		}
		if (lhs != null)
		{
			defaults.add(lhs);
		}
		if (rhs != null)
		{
			defaults.add(rhs);
		}
		updateVisibility();
	}
	
	public void addControls(
		JComponent identifier, JComponent lhs, boolean stretchToFill, 
		JComponent rhs, Mode mode, int row)
	{
		innerAddControls(identifier, lhs, stretchToFill, rhs, row);
		if (identifier != null)
		{
			modes.put(identifier, mode);
		}
		if (lhs != null)
		{
			modes.put(lhs, mode);
		}
		if (rhs != null)
		{
			modes.put(rhs, mode);
		}
		updateVisibility();
	}
	
	private void ensureRow(int rowIndex)
	{
		// Example: with two rows, ensureRow(4) allocates five and fills rows 2 to 4 with three
		// fresh panels each; existing rows keep their panels.
		int size = rowIndex+1;
		if (controls.length < size)
		{
			JComponent[][] newControls = new JComponent[size][];
			System.arraycopy(controls, 0, newControls, 0, controls.length);
			for (int row = controls.length; row < newControls.length; row++)
			{
				newControls[row] =
					new JComponent[]
						{
							new JPanel(new GridBagLayout()),
							new JPanel(new GridBagLayout()),
							new JPanel(new GridBagLayout())
						};
			}
			controls = newControls;
		}
	}
	
	private void innerAddControls(
		JComponent identifier, JComponent lhs, boolean stretchToFill, 
		JComponent rhs, int row)
	{
		ensureRow(row);
		
		GridBagConstraints c = new GridBagConstraints();
		// Each of the three constraints uses cell (0,0) of its column panel, so several controls
		// added to the same row and column share one cell and their visibility decides which is
		// seen.
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE; // do not fill
		if (identifier != null)
		{
			controls[row][0].add(identifier, c);
		}
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.weighty = 1;
		// stretchToFill affects only the left-hand control; identifier and right-hand controls
		// keep their preferred size, anchored east.
		if (stretchToFill)
		{
			c.fill = GridBagConstraints.HORIZONTAL;
		}
		else
		{
			c.fill = GridBagConstraints.NONE;
		}
		if (lhs != null)
		{
			controls[row][1].add(lhs, c);
		}
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		if (rhs != null)
		{
			controls[row][2].add(rhs, c);
		}
	}
	
	public boolean addToInspector(InspectorLayout layout)
	{
		for (int row = 0; row < controls.length; row++)
		{
			// Passes true as the stretch argument for every row; whether the left-hand control
			// fills its panel is set by the constraints in innerAddControls.
			layout.addRow(
				controls[row][0], 
				controls[row][1],
				true, 
				controls[row][2]);
		}
		// False when no row was ever created, meaning nothing was added to the layout.
		return (controls.length > 0);
	}
}
