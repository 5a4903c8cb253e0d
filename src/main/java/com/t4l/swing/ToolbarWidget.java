/*
 * A button that shows a fixed icon without its content area, border or rollover, and acts as a
 * trigger for a popup menu. setPopupMenu registers an action listener. The first press opens the
 * menu at the button's right edge, and the button stays selected until the menu closes or is
 * cancelled. A press while the menu is open clicks the selected menu item.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarWidget extends JButton {

	/**
	 * Loaded from a path relative to this class's package; each instance builds its own ImageIcon.
	 */
	Icon moreIcon = new ImageIcon ( ToolbarWidget.class.getResource("resources/small_round_button.png") );
	
	public ToolbarWidget(Action action, int w, int h) {
		// The action supplies text, enablement and the action listener; the setIcon call that
		// follows replaces any icon the action set.
		super(action);
		setIcon(moreIcon);
		setContentAreaFilled(false);
		setRolloverEnabled(false);
		setBorderPainted(false);
	}
	private JPopupMenu popupMenu;
	public void setPopupMenu(JPopupMenu pop) {
		popupMenu = pop;
		// actionPerformed shows the stored field but checks isShowing on the menu passed here, so
		// both should be the same menu.
		super.addActionListener(new WidgetPopupListener(pop));
	}
	class WidgetPopupListener implements ActionListener {
		JPopupMenu popup;
		WidgetPopupListener(JPopupMenu popup) {
			this.popup = popup;
			/* keep this button highlighted while the popup is displayed */
			popup.addPopupMenuListener(new PopupMenuListener(){
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Rollover is switched off while the menu is open, and both close paths switch
					// it back on and clear the selection.
					setSelected(true);					
					setRolloverEnabled(false);
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					setRolloverEnabled(true);					
					setSelected(false);
					setEnabled(true);
				}
				public void popupMenuCanceled(PopupMenuEvent e) {
					setRolloverEnabled(true);					
					setSelected(false);
					setEnabled(true);
				}
			});
		};
		public void actionPerformed(ActionEvent e) {
			if (!popup.isShowing()) {
				setSelected(true);
				// The coordinates are relative to the pressed button, so x = button width opens
				// the menu beside its right edge, aligned with its top.
				popupMenu.show((JButton) e.getSource(), ((JButton) e.getSource())
						.getWidth(), 0);
			} else {
				// A second press while the popup is open fires whichever item is selected, after
				// hiding the popup; children that are not JMenuItems are skipped.
				for (int index = 0; index < popup.getComponentCount(); index++) {
					if (!(popup.getComponent(index) instanceof JMenuItem)) {
						continue;
					}
					JMenuItem i = (JMenuItem) (popup.getComponent(index));
					if (i.isSelected()) {
						popup.setVisible(false);
						i.doClick();
					}
				}
			}
		}
	}
}
