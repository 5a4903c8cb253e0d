/*
 * Forwards permanent focus changes on AWT components to a JCommandTable, passing along the
 * component that lost or gained focus.
 */
package com.tellavik;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class JChantFocusListener extends FocusAdapter
{
	public JChantFocusListener(JCommandTable oJCommandTable)
	{
		commandTable = oJCommandTable;
	}

	public void focusLost(FocusEvent e)
	{
        // Temporary focus changes, such as a window deactivating, are dropped, so the table hears
        // only about permanent moves.
        if (e.isTemporary())
        {
			return;
		}

		commandTable.onLostFocus(e.getComponent());
	}

	public void focusGained(FocusEvent e)
	{
        if (e.isTemporary())
        {
			return;
        }

		commandTable.onSetFocus(e.getComponent());
	}

	private JCommandTable commandTable;
}
