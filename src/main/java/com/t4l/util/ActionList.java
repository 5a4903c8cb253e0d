package com.t4l.util;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.PressupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

/** An ActionList, as its name implies, lets you manage a list of actions.
 <p>
 The class also facilitates the creation of menu items, contextual menu items,
 toolbar buttons and toolbar popups from these actions.
 </p>
 */

public abstract class ActionList {
	
	
	/**
	 * Falls back to 2 when headless, so the class can load without a display; that is the value of
	 * InputEvent.CTRL_MASK.
	 */
	public static int shortcutKeyMask = GraphicsEnvironment.isHeadless() ? 2 : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	/** The key used to set the localization key, Object, for the menu item.*/
	public static final String LOCALIZATION_KEY = "localizationKey";
	
	
	/**
	 * Appended to the text of items that open a dialog; the methods below check for it so it is
	 * added only once where they do check.
	 */
	public final String openDialogSuffix = Strings.Get("openDialogSuffix");


	
	/** This lock guards the creation of actions and AWT components in this
	 ActionList; subclasses may use it as well.
	 */
	protected final Object synchronizationLock = new Object();
	
	
	
	/**
	 * Read by updateMenuIcon; when false every tracked menu item has its icon cleared.
	 */
	boolean useMenuIcons = true;

	
	/** All actions created by makeAction(). */
	private final Vector<AbstractAction> registeredActions = new Vector<AbstractAction>();
	
	
	final ActionListener actionListener;
	public ActionList(ActionListener actionListener){
		
		// registeredActions is always empty at this point, since field initializers run just
		// before this, so the loop below does nothing.
		this.actionListener = actionListener;
		
		/* Get all registered actions to take on this actionListener.
		 */
		for(int i=0; i<registeredActions.size(); i++){
			
			((DefaultAction)registeredActions.get(i)).setActionListener(actionListener);
		}
		
		// The listener is weakly referenced, so this registration does not keep the ActionList
		// alive; updateMenuIcons is found by name through reflection, so renaming it breaks this
		// at construction.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<ActionList>(this, "updateMenuIcons"));		
	}

	

	
	/** This method is called to get a new instance of a reusable action.
	 Menu items and buttons can be created from these actions.
	 */
	public AbstractAction makeAction(String localizationKey, String iconPath){
		
		// Builds a DefaultAction wired to this list's listener and records it in
		// registeredActions. A null iconPath gives an action with no icon; a path that fails to
		// load gives an EmptyIcon instead, so callers still get an icon slot.
		DefaultAction retVal; 
		
		synchronized(synchronizationLock){
			DefaultAction action = null;		
			
			LocalizedImageIcon icon = null;

			if (iconPath != null) {

				// icon is always null here.
				if (icon == null) {
					// A NullPointerException from the lookup is treated the same as a missing
					// icon.
					try{
						icon = Tech4Learning.getIcon(iconPath);
					}catch(NullPointerException e){
					}
				}

				if(icon == null){
					System.err.println("The icon path \""+iconPath+"\" didn't link to a valid URL.");

					icon = new EmptyIcon(32,2);				
				}
			}
			if(icon != null){
				// The icon's description follows the same localization key as the action.
				icon.setDescription(new LocalizedString.Basic(localizationKey));
			}
			action = new DefaultAction(localizationKey, icon);
			action.setActionListener(actionListener);


			registeredActions.add(action);
			// Every other factory method reads this key back; actions made elsewhere without it
			// fail in makeToolbarButton and makeToolbarWidgetButton.
			action.putValue(LOCALIZATION_KEY, localizationKey);
			retVal = action;
		}
		return retVal;
	}

	
	
	
	


	/** Returns the localized string for the given resource key.
	 */

	public String getShortDescription(String resourceKey){
		return Strings.Get(resourceKey);
		}


	

	
	/**
	 * Sets whether or not the menu items should use icons.
	 * @param b true if using icons, false if not.
	 */
	public void setUsingMenuIcons(boolean b){
		useMenuIcons = b;
		updateMenuIcons();
		}

	
	/**
	 * Maps each menu item to its full icon, so icons can be hidden and restored later without
	 * going back to the action. Items are never removed, so every item built through
	 * updateJMenuItem stays reachable from here.
	 */
	private Hashtable<JMenuItem, ImageIcon> menuItemTable = new Hashtable<JMenuItem, ImageIcon>();
	/**
	 * Called when the icon-on-state is modified. This method will update
	 * all JMenuItems; this call is wasteful if the menuitems are not visible.
	 */
	protected void updateMenuIcons(){
		// Locks the table so that no item is added while the enumeration runs.
		synchronized (menuItemTable) {
			for(Enumeration<JMenuItem> e = menuItemTable.keys(); e.hasMoreElements();){
				JMenuItem item = e.nextElement();
				updateMenuIcon(item);
			}
			
		}
	}
	private void updateMenuIcon(JMenuItem item){
		ImageIcon icon = menuItemTable.get(item);
		
		
		// In small-screen mode or with menu icons off, the icon is cleared but kept in the table
		// for when the setting changes back.
		if(UIPreference.isSmallScreen() || !useMenuIcons){
			icon = null;
		}
		
		item.setIcon(icon);

		
	}

	
	public final ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] subList, boolean[] opensDialog, boolean smallButton){
		return makeToolbarPopup(button,subList, opensDialog, smallButton, false, false,false, false);
	}

	private static final String POPUP_MENU_KEY = ActionList.class.getName();
	
	/**
	 * Marks a menu item as being either visible or hidden. 
	 * @param b the parent button which created the item
	 * @param dummy an action that should correspond to the menu item that is to be altered
	 * @param visible whether the action needs to be visible
	 * @return true if the action was found and modified, false otherwise 
	 */
	public static boolean setMenuItemVisible(AbstractButton b, AbstractAction dummy, boolean visible) {
		// Finds the popup that makeToolbarPopup stored under POPUP_MENU_KEY; buttons made some
		// other way have none and yield false.
		JPopupMenu m = (JPopupMenu)b.getClientProperty(POPUP_MENU_KEY);
		
		for(int i=0; m!=null && i<m.getComponentCount(); i++) {
			Component c = m.getComponent(i);
			if (c instanceof JMenuItem) {
				JMenuItem i2 = (JMenuItem)c;
				// Matches by identity, so the same AbstractAction instance given in subList must
				// be passed here.
				if (i2.getAction() == dummy) {
					i2.setVisible(visible);
					return true; 
				}
			}
		}
		
		return false;
	}
	public ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] subList, boolean[] opensDialog, boolean smallButton, boolean togggle, boolean isPressup, boolean pressupHasDefault, boolean minimizeInSmallScreenMode){
		ToolbarButton returnComponent;
		synchronized(synchronizationLock){
			returnComponent = makeToolbarButton(button,smallButton, togggle, minimizeInSmallScreenMode);
			
			JPopupMenu popupMenu;
			
			// A PressupMenu is used whenever isPressup is set or the Java version is 1.5 or later,
			// so FixedPopupMenu is only used on older runtimes.
			if (isPressup || SystemConfiguration.getJavaVersion() >= 1.5) {
				popupMenu = new PressupMenu(returnComponent.getName(), returnComponent, pressupHasDefault);
			}
			else{
				popupMenu = new FixedPopupMenu(returnComponent.getName());
			}
			// Stored so that setMenuItemVisible can find the items later.
			returnComponent.putClientProperty(POPUP_MENU_KEY, popupMenu);
			// opensDialog must be at least as long as subList, or the loop throws
			// ArrayIndexOutOfBoundsException.
			JMenuItem[] i = new JMenuItem[subList.length];
			for(int j = 0; j<i.length; j++){
				String resourceKey = (String)subList[j].getValue(LOCALIZATION_KEY);
				i[j] = new LocalizedMenuItem(subList[j], resourceKey);
				
				final JMenuItem fix = i[j];
				// On Windows, paint the menu text without text anti-aliasing
				// and without fractional metrics.
				if (OSTricks.usingWindows) {
					fix.setUI(new BasicMenuItemUI() {
							protected void paintText(Graphics g, JMenuItem i, Rectangle r, String s) {
								((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
								((Graphics2D)g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
								super.paintText(g,i,r,s);
							}
						});
					i[j].setFont(UIManager.getFont("Menu.font"));
				}
				
				
				if(resourceKey != null){
					// A "<key>Popup" string, if present, replaces the default item text.
					String s = Strings.Get(resourceKey+"Popup");
					if(s != null){
						i[j].setText(s);
					}
				}
				
				// With a null resourceKey this looks up "nullTip", and then null.
				String toolTipText = Strings.Get(resourceKey+"Tip");

				
				if(toolTipText == null){
					toolTipText = Strings.Get(resourceKey);
				}
				i[j].setToolTipText(toolTipText);
				if(opensDialog[j]){
					String s = i[j].getText();
					// Guards against adding the suffix twice when the text already has it.
					if (!s.endsWith(openDialogSuffix)) {
						s += openDialogSuffix + "";
					}
					i[j].setText(s);
				}
				popupMenu.add(i[j]);
			}
			// The popup is attached only when there is at least one item; an empty subList gives a
			// plain button.
			if (i.length > 0) {
				returnComponent.setPopupMenu(popupMenu);
			}
		}
		return returnComponent;
	}
	public final ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle){
		return makeToolbarButton(action, smallButton, toggle, true);
	}
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton, boolean toggle, boolean minimizeInSmallScreenMode){
		
		int gap = 5;
		// Small buttons use a gap of 2 instead of 5.
		if(smallButton) gap = 2;
		
		return makeToolbarButton(action, toggle, gap, minimizeInSmallScreenMode);
	}


	public ToolbarButton makeToolbarButton(AbstractAction action, boolean toggle, int gap, boolean minimizeInSmallScreenMode){
		
		ToolbarButton retval;

		synchronized(synchronizationLock){
			// The button is built before the key check, so a missing key still throws only after
			// construction.
			retval = new ToolbarButton(action, gap, false, toggle, minimizeInSmallScreenMode);
			String key = (String)action.getValue(LOCALIZATION_KEY);
			if(key == null)
				throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no localization key provided.");
		}
		return retval;
	}

	public ToolbarWidget makeToolbarWidgetPopup(AbstractAction button, AbstractAction[] subList, boolean[] opensDialog){
		ToolbarWidget component;

		synchronized(synchronizationLock){
			component = makeToolbarWidgetButton(button, false);
			JPopupMenu popupMenu = new FixedPopupMenu(component.getName());
			JMenuItem[] i = new JMenuItem[subList.length];
			for(int j = 0; j<i.length; j++){
				// Unlike makeToolbarPopup, these items use a plain JMenuItem, add no tooltip, and
				// always append the suffix even if it is already there. The popup is attached even
				// when subList is empty.
				i[j] = new JMenuItem(subList[j]);
				String localizationKey = (String)subList[j].getValue(LOCALIZATION_KEY);
				if(localizationKey != null)
				{
					String s = Strings.Get(localizationKey+"Popup");
					if(s != null){
						i[j].setText(s);
					}
				}
				if(opensDialog[j]){
					String s = i[j].getText();
					s = s + openDialogSuffix;
					i[j].setText(s);
				}
				popupMenu.add(i[j]);
			}
			component.setPopupMenu(popupMenu);
		}
		return component;
	}

	
	public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean smallButton){
	
		ToolbarWidget retval;

		synchronized(synchronizationLock){
			String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
			retval = new ToolbarWidget(action, 15, 15);
			if(localizationKey == null)
				throw new IllegalArgumentException("Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");

			// The label falls back from "<key>Button" to "<key>Menu" to the plain key.
			String name = Strings.Get(localizationKey+"Button");
			if(name == null)
				name = Strings.Get(localizationKey+"Menu");
			if(name == null)
				name = Strings.Get(localizationKey);
			
			retval.setText(name);
			
			String toolTip = Strings.Get(localizationKey+"Tip");
			if (toolTip == null) toolTip = Strings.Get(localizationKey);
			if (toolTip != null) retval.setToolTipText(toolTip);
		}
		return retval;
	}


	public String getContextualMenuItemName(Action action, boolean opensDialog){
		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
		String name;
		String contextualName = Strings.Get(localizationKey+"Contextual");
		if(contextualName != null)
			name = contextualName;
		else
			name = Strings.Get(localizationKey);
		
		if(opensDialog){
			// If no string is found for the key, name is null and this produces "null" followed by
			// the suffix.
			name = name + openDialogSuffix;
		}
		return name;
	}


	public JMenuItem makeContextualMenuItem(Action action, boolean opensDialog){
		JMenuItem retval;
		synchronized(synchronizationLock){
			// Uses the instance's suffix; the static overload lets callers without an ActionList
			// give their own.
			retval = makeContextualMenuItem(action, opensDialog, openDialogSuffix);
		}
		return retval;
	}


	public static JMenuItem makeContextualMenuItem(Action action, boolean opensDialog, String openDialogSuffix){
		JMenuItem menuItem = new LocalizedMenuItem(action, (String)action.getValue(ActionList.LOCALIZATION_KEY));

		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
		if(menuItem.getText() == null)
			menuItem.setText("Untitled");

		if(menuItem.getName() == null)
			menuItem.setName("Untitled");

		// Contextual items carry no tooltip or icon, whatever the action holds.
		menuItem.setToolTipText(null);
		menuItem.setIcon(null);

		String contextualName = Strings.Get(localizationKey+"Contextual");
		if (contextualName != null){
			menuItem.setText(contextualName);
		}

		if(opensDialog){
			String s = menuItem.getText();
			s = s + openDialogSuffix;
			menuItem.setText(s);
		}
		return menuItem;
	}
	

	/**
	 * Creates a LocalizedMenuItem based on the given action. 
	 */
	public LocalizedMenuItem makeMenuItem(Action action, boolean opensDialog){
		return makeMenuItem(action,opensDialog, -1, LocalizedMenuItem.class, true);
	}



	public <T> T makeMenuItem(Action action, boolean opensDialog, int size, Class<T> type) {
		return makeMenuItem(action, opensDialog, size, type,true);
	}
	
	/** Creates a menu item of the given type based on the given action.
	 * The type needs a constructor taking an Action and a localization key.
	 * If size is not -1, the icon is scaled to size x size. If bindActionEvent
	 * is false, the item only mirrors the action's state and does not send
	 * its events to the action.
	 */
	public <T> T makeMenuItem(Action action, boolean opensDialog, int size, Class<T> type, boolean bindActionEvent) {
		JMenuItem item;
		synchronized(synchronizationLock){
			try {
				if(type==null) throw new NullPointerException();
				Constructor<?> ct = type.getConstructor(new Class[]{Action.class, String.class});
				// The type must have a public (Action, String) constructor and must be a
				// JMenuItem; otherwise the failure is rethrown as an Error with the cause
				// attached.
				item = (JMenuItem)ct.newInstance(new Object[]{action, (String)action.getValue(LOCALIZATION_KEY)});
			} catch (Exception e) {
				Error error = new Error();
				error.initCause(e);
				throw error;
			}

			// Stored on the shared action, so every later updateJMenuItem for it, including one
			// from the Binder, applies this latest setting.
			action.putValue("opensDialog",new Boolean(opensDialog));
			updateJMenuItem(item,action);

			// For example, size 16 rescales the icon to 16 x 16. This casts to BufferedImage, so
			// it relies on the icon's image being one.
			if (item.getIcon() != null && size != -1) {
				ImageIcon icon = (ImageIcon)item.getIcon();
				BufferedImage i = (BufferedImage)icon.getImage();
				BufferedImage i2 = ImageUtilities.createScaledImage(i, size, size, false, false);
				ImageIcon icon2 = new ImageIcon(i2);				
				item.setIcon(icon2);
			}
	
			if (!bindActionEvent) {
				// Detaching the action first stops the item from forwarding its events; bind then
				// copies only the displayed state.
				item.setAction(null);
				bind(item, action);
			}
		}
			
		return (T)item;
	}
	
	/**
	 * Configures a JMenuItem to get its Strings and Icons from an Action, but not to 
	 * give an ActionEvent to that Action. In other words, the Strings are synced up but not the handlers. 
	 * @param item
	 * @param action
	 */
	private void bind(final JMenuItem item, Action action) {
		// Holds the item and action so that each property change on the action refreshes the item.
		// The action's listener keeps the item reachable for as long as the action lives.
		class Binder {
			JMenuItem item;
			Action a;
			Binder(JMenuItem item, Action a) {
				this.a = a;
				this.item = item;
				a.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent e) {
						refreshItem();
					}
				});
				refreshItem();
			}
			
			void refreshItem() {
				// Sync up the enabled status
				item.setEnabled(a.isEnabled()); 
				
				// Sync up the text.
				item.setText(Strings.Get((String)a.getValue(LOCALIZATION_KEY)));
	
				// Sync up the icon.
				item.setIcon((Icon)a.getValue(Action.SMALL_ICON));
				
				// Set the mnemonic, and clear the accelerator.
				if (a.getValue(Action.MNEMONIC_KEY) instanceof Character)
					item.setMnemonic(((Character)a.getValue(Action.MNEMONIC_KEY)).charValue());
				else if (a.getValue(Action.MNEMONIC_KEY) != null)
					item.setMnemonic(((Number)a.getValue(Action.MNEMONIC_KEY)).intValue());
				else
					item.setMnemonic(0);
				
				// This runs after the text is set, so the "<key>Menu" string and dialog suffix
				// take precedence; the accelerator is cleared afterwards because
				// updateMenuShortcut may set one.
				updateJMenuItem(item, a);
				item.setAccelerator(null);
			}
		}
		new Binder(item, action);
		
	}
	



	public void updateJMenuItem(JMenuItem item, Action action) {
		item.setToolTipText(null);

		String localizationKey = (String)action.getValue(LOCALIZATION_KEY);
		if(item.getText() == null)
			item.setText("Untitled");

		if(item.getName() == null)
			item.setName("Untitled");

		
			// Only actions with a small icon are tracked, and the cast requires that icon to be an
			// ImageIcon.
			if(action.getValue(Action.SMALL_ICON) != null){
				menuItemTable.put(item, (ImageIcon)action.getValue(Action.SMALL_ICON));
			}
			// Applies the current small-screen and menu-icon settings right away.
			updateMenuIcon(item);
		
		
		LocalizedMenuItem.updateMenuShortcut(item,localizationKey);

		String nameString = Strings.Get(localizationKey+"Menu");

		if(nameString == null )
			nameString = Strings.Get(localizationKey);

		if(nameString != null)
			item.setText(nameString);


		// Uses the flag that makeMenuItem stored on the action; the endsWith check keeps repeated
		// updates from stacking suffixes.
		if(action.getValue("opensDialog") != null && (Boolean)action.getValue("opensDialog")){
			String s = item.getText();
			if (!s.endsWith(openDialogSuffix)) {
				s += openDialogSuffix;
				item.setText(s);
			}
		}
	}
	
}
