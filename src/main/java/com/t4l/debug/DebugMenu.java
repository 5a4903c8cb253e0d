/*
 * Builds a menu of check boxes, one per debugger mask, that turn masks on and off and follow their
 * changes. getMenuItems sorts groups and masks by name, ignoring case. It files each mask under a
 * submenu for every group it belongs to, or at the top level if it has none, and lists top-level
 * items before the group submenus. The same item list can fill this menu or a popup.
 */
package com.t4l.debug;

import com.google.common.collect.Maps;
import com.t4l.debug.Debugger.Mask;
import com.t4l.debug.Debugger.MaskGroup;
import com.t4l.io.MiscIO;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.util.BasicWeaklyReferencedChangeListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeListener;

public class DebugMenu extends JMenu {
	
	private static final long serialVersionUID = 1L;
	
	public static JPopupMenu createPopup () {
		JPopupMenu popup = new JPopupMenu();
		
		for (JMenuItem i : getMenuItems()) {
			popup.add(i);
		}
		return popup;
	}
	
	public DebugMenu () {
		super("...");
		 
		for (JMenuItem i : getMenuItems()) {
			add(i);
		}
		
		setText("   ");
	}
	
	private static List<JMenuItem> getMenuItems () {
		List<JMenuItem> returnValue = new ArrayList<JMenuItem>();
		
		Map<MaskGroup, JMenu> submenus = Maps.newLinkedHashMap();
		MaskGroup[] groups = MaskGroup.values();
		Arrays.sort(groups, new Comparator<MaskGroup>() {
			@Override
			public int compare(MaskGroup g1, MaskGroup g2) {
				return g1.name().toLowerCase().compareTo(g2.name().toLowerCase());
				
			}
		});
		// Every group gets a submenu even if no mask names it, so empty submenus can appear.
		for (MaskGroup g : groups) {
			JMenu submenu = new JMenu(formatName(g.name()));
			submenus.put(g, submenu);
		}
		
		Debugger.Mask[] masks = Debugger.Mask.values();
		Arrays.sort(masks, new Comparator<Debugger.Mask>() {
			@Override
			public int compare(Mask m1, Mask m2) {
				return m1.name().toLowerCase().compareTo(m2.name().toLowerCase());
			}
		});
		
		for (Mask m : masks) {
			MaskGroup[] maskGroups = m.getMaskGroups();
			if (maskGroups.length == 0) {
				returnValue.add(new DebugMenuItem(m));
			}
			// A mask in several groups gets a separate item in each, and each item tracks the same
			// mask.
			for (MaskGroup g : maskGroups) {
				submenus.get(g).add(new DebugMenuItem(m));
			}
		}
		
		for (JMenu submenu : submenus.values()) {
			if (submenu != null) {
				returnValue.add(submenu);
			}
		}
		
		return returnValue;
	}
	
	static class DebugMenuItem extends BetterCheckBoxMenuItem {

		private static final long serialVersionUID = 1L;
		/**
		 * The listener names the method syncWithDebugger by string, so renaming that method means
		 * changing this string too.
		 */
		private ChangeListener debuggerListener = new BasicWeaklyReferencedChangeListener<DebugMenuItem>(this, "syncWithDebugger"); 
		Mask myMask;
		
		public DebugMenuItem (final Mask mask) {
			super(formatName(mask.name()));
			
			myMask = mask;
			addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Ticking the box switches the mask; changes made elsewhere come back through
					// syncWithDebugger.
					myMask.setActive(getState());
				}
			});
			
			String desc = mask.getDescription();
			if (desc != null) {
				setToolTipText(desc);
			}
			
			myMask.addWeakChangeListener(debuggerListener);
			
			// Sets the initial tick from the mask's current state.
			syncWithDebugger();
		}
		
		@SuppressWarnings("unused")
		private void syncWithDebugger() {
			setState(myMask.isActive());
		}
	}
	
	private static String formatName(String s) {
		// Underscores become spaces, then each word keeps a capital first letter with the rest
		// lowered; for example LOG_CLIPBOARD_ACTIVITY becomes Log Clipboard Activity.
		s = MiscIO.replaceText(s, "_", " ");
		boolean begin = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ') {
				begin = true;
			}
			else {
				if (begin) {
					c = Character.toUpperCase(c);
				} else {
					c = Character.toLowerCase(c);
				}

				s = s.substring(0, i) + c + s.substring(i + 1);
				
				begin = false;
			}
		}
		return s;
	}
}
