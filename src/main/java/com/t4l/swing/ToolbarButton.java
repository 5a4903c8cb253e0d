package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.CompositeIcon;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.plaf.AbstractButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarButton extends LocalizedButton {
/** The serialVersionUID is a universal version identifier for a Serializable
 *  class. Deserialization uses this number to ensure that a loaded class
 *  corresponds exactly to a serialized object. If no match is found, then an
 *  InvalidClassException is thrown.
 */
private static final long			serialVersionUID = 1L;
/** The default, unscaled icon image for this buttons ability to conjure up
 *  the various non-scaled attributes of the default image.
 */
private Icon						originalIcon;
/** A boolean value concerning the visibility of the text within the button.
 *  If true, then text will be show. If false, then everything but the text of
 *  the text will be displayed.
 *  Defaults to true.
 */
private boolean						showText = true;
/** A boolean value concerning the possibility that text can show up in a
 *  toolbar button.
 *  Defaults to true.
 */
private boolean						allowText = true;
public float						selectedShadow = 0.5f;
public float						focusedShadow = 0.4f;
public float						indicatedShadow = 0.3f;
/** A boolean value determing whether to display the border around the
 * component.  If true, the border will be displayed all the time otherwise it
 * will never fill in the border.
 *  Defaults to false.
 */
private boolean						borderAlwaysPainted = false;
/** JPopupMenu object gives menu items in a popup context.
 */
private JPopupMenu					popupMenu;
/** The PopupListener that opens the current popup menu, if any.
 */
private ActionListener				popupListener;
/** ComponentIndicator used to tell if and when a component is indicated.
 */
private ComponentIndicator			rollover;
/** A defined inset int value.
 * Defaults to 5 pixels.
 */
public final static int				defaultInset = 5;
/** An original int number that determines the inset due to the original
 *  toolbarButton. 
 */
private int							originalInsets;
/** A boolean value if the minimization will occur in small screen mode,
 *  (besides just icon size).
 */
private boolean						minimizeInSmallScreenMode;

/** Sets the button to "large" or "small" versions.  Or, it takes the original
 * width and sets an iconScale 33% less(small) or the original width(large).
 * if (large == true) {the button is large} else {the button is small}
 * @param large A boolean value that determines the width of the button.
 */
public void setLargeIcon(boolean large){
	if (large){
		setIconScale(1f);
	} else {
		// Small mode scales icons to 0.66; a 24-pixel icon draws at about 16 pixels. Any scale
		// other than 1 also shrinks the margin to 1 pixel.
		setIconScale(.66f);
	}
}

public ToolbarButton(Action a){
	this(a, defaultInset, false, false);
}

/** A constructor with a toAction type of an unscaled button with various
 * variables set to it.
 * @param toAction An Action definition of this button.
 * @param inset An int value of the default inset -- see initialize.
 * @param borderAlwaysPainted A boolean value whether the border will be
 * painted..
 * @param togglable A boolean value whether the button will toggle -- see
 * ToggleButtonModel for details.
 */
public ToolbarButton(
	Action				toAction,
	int					inset,
	boolean				borderAlwaysPainted,
	boolean				togglable
){
	this(toAction, inset, borderAlwaysPainted, togglable, false);
}

/** A constructor with a toAction type of an unscaled button with various
 * variables set to it. This constructor is also different from any others in
 * that, it can minimize the button in small screen mode.
 * @param toAction An Action definition of this button.
 * @param inset An int value of the default inset -- see initialize.
 * @param borderAlwaysPainted A boolean value whether the border will be
 * painted..
 * @param togglable A boolean value whether the button will toggle -- see
 * ToggleButtonModel for details.
 * @param minimizeInSmallScreenMode A boolean value whether to hide the text
 * and the inset in small screen mode.
 */
public ToolbarButton(
	Action				toAction,
	int					inset,
	boolean				borderAlwaysPainted,
	boolean				togglable,
	boolean				minimizeInSmallScreenMode
){
	this(toAction, inset, borderAlwaysPainted, togglable,
		minimizeInSmallScreenMode, true);
}

/** A constructor with a toAction type of an unscaled button with various
 * variables set to it. This constructor also allows the text of the button
 * to be forbidden.
 * @param toAction An Action definition of this button.
 * @param inset An int value of the default inset -- see initialize.
 * @param borderAlwaysPainted A boolean value whether the border will be
 * painted..
 * @param togglable A boolean value whether the button will toggle -- see
 * ToggleButtonModel for details.
 * @param minimizeInSmallScreenMode A boolean value whether to hide the text
 * and the inset in small screen mode.
 * @param allowText A boolean value whether to allow text in this button.
 */
public ToolbarButton(
	Action				toAction,
	int					inset,
	boolean				borderAlwaysPainted,
	boolean				togglable,
	boolean				minimizeInSmallScreenMode,
	boolean				allowText
){
	super(toAction);
	this.allowText = allowText;
	// toAction must not be null, since getValue is called on it. Its "localizationKey" value
	// supplies the text and tooltip keys.
	initialize(
		(String)toAction.getValue("localizationKey"),
		(Icon)toAction.getValue(Action.SMALL_ICON),
		inset,
		borderAlwaysPainted,
		togglable,
		minimizeInSmallScreenMode
	);
}

/** A constructor with a imageFile, textKey, type of an unscaled button with
 * various variables set to it.
 * @param imageFile A String value of the icon image that will go into the
 * button.
 * @param textKey A String value of textKey text.
 */
public ToolbarButton(
	String				imageFile,
	String				textKey
){
	// A reference call is made to the initialize function
	this(imageFile, textKey, defaultInset, false, false);
}

/** A constructor with a iconFile, textKey, inset, type of an unscaled button
 * with various variables set to it.
 * @param imageFile A String value of the icon image that will go into the
 * button.
 * @param textKey A String value of textKey text.
 * @param inset An int value of an inset.
 * @param borderAlwaysPainted A boolean value of whether or not the border is
 * painted.
 * @param togglable A boolean value of whether or not the button can be
 * toggled.
 */
public ToolbarButton(
	String				imageFile,
	String				textKey,
	int					inset,
	boolean				borderAlwaysPainted,
	boolean				togglable
){
	// A null icon is declared
	ImageIcon icon = null;
	// An existing image will create a new icon
	if (
		(imageFile != null) &&
		(imageFile.length() > 0)
	) {
		// The Url is pulled from the imageFile that contains the icon
		URL url = getClass().getResource(imageFile);
		// The url is tested for not being pulled from this directory of icons
		if (url == null){
			// Resources beside this class are tried first, then Tech4Learning.getIcon. Any failure
			// there is reported as a NullPointerException naming the file.
			try {
				// The tech4learning larger directory of icons is searched
				icon = Tech4Learning.getIcon(imageFile);
			} catch (Throwable ex){
				throw new NullPointerException("No resource named \"" +
					imageFile + "\" was found.");
			}
		} else
			// The new icon is define to the imageFile
			icon = new ImageIcon(url);
	}
	// The localized button is then initialized with the information pulled from
	// the given values.  These values will be used to define the default
	// localized button.
	initialize(textKey, icon, inset, borderAlwaysPainted, togglable, false);
}

/** A constructor with an icon type of an unscaled button with various
 * variables set to it.
 * @param icon The Icon of this button.
 * @param textKey A String value of textKey text.
 */
public ToolbarButton(
	Icon				icon,
	String				textKey
){
	this(icon, textKey, defaultInset, false, false);
}

/** A constructor with an Icon type of an unscaled button with various
 * variables set to it.
 * @param icon The Icon of this button.
 * @param textKey A String value of textKey text.
 * @param inset An int value of the default inset -- see initialize.
 * @param borderAlwaysPainted A boolean value whether the border will be
 * painted..
 * @param togglable A boolean value whether the button will toggle -- see
 * ToggleButtonModel for details.
 */
public ToolbarButton(
	Icon				icon,
	String				textKey,
	int					inset,
	boolean				borderAlwaysPainted,
	boolean				togglable
){
	initialize(textKey, icon, inset, borderAlwaysPainted, togglable, false);
}

/** Alters the key for this button by altering its:
 *     "Key"-->LocalizedString
 *     "KeyTip"-->ToolTip
 *         If no values exist, the text key is used.
 * @param textKey A String value of textKey text.
 */
public void setKey(
	String				textKey
){
	// If the key is not null and a "Button" string exists for it
	if ((textKey != null) &&
		(Strings.Get(textKey + "Button") != null)
	){
		// The LocalizedString button attached to it
		super.setText(new LocalizedString.Basic(textKey + "Button"));
		// Else if a "Menu" string exists for the key
	} else if ((textKey != null) &&
		(Strings.Get(textKey + "Menu") != null)
	){
		// The LocalizedString is a menu that is attached to it
		super.setText(new LocalizedString.Basic(textKey + "Menu"));
		// Else if a string exists for the key itself
	} else if ((textKey != null) &&
		(Strings.Get(textKey) != null)
	){
		// The LocalizedString button is attached to the key
		super.setText(new LocalizedString.Basic(textKey));
	} else {
		// The super's text is set to null
		super.setText((LocalizedString)null);
	}
	// The tip Key is appended by the string "Tip"
	String tipKey = textKey + "Tip";
	// The LocalizedString is built from the tipKey text
	LocalizedString tooltip = new LocalizedString.Basic(tipKey);
	// If the  string isn't null & the tip has greater than zero length &
	// doesn't equal the tipKey.
	if ((textKey != null) &&
		(tooltip.getLocalizedText().length() > 0) &&
		(!tooltip.getLocalizedText().equals(tipKey))){
		// The Tool Tip is set to the tool tip string
		super.setToolTipText(tooltip);
		//If, however, a string exists for the key itself
	} else if ((textKey != null)  &&
		(Strings.Get(textKey) != null)
	){
		// The Tool tip is set to the key's string
		super.setToolTipText(new LocalizedString.Basic(textKey));
	} else {
		// The tip tool is set to null
		super.setToolTipText((LocalizedString)null);
	}
	// The local is updated with the most recent string key and the format that
	// is apparent with these the button.
	updateLocale(null);
}

/** Changes the inst* (margin) of the buttons based on the screen size of the
 * current system.
 */
private void updateLayout(
){
	// The inset is made equal to the original inset value of the toolbarButton
	int inset = originalInsets;
	// Small screen mode hides the text and drops the inset to 0. Otherwise text is requested, but
	// setTextVisible still refuses it when allowText is false.
	if (minimizeInSmallScreenMode &&
		UIPreference.isSmallScreen()){
		// Text is set to not be shown in this button
		setTextVisible(false);
		inset = 0;
	} else {
		// Text is allowed to showup in this button
		setTextVisible(true);
	}
	// On Mac only the top margin gets 2 extra pixels; with the default inset 5 the margin is (7,
	// 5, 5, 5).
	int fix = 0;
	if (OSTricks.usingMac){
		fix = 2;
	}
	// The Margin is then determined with the code above
	setMargin(new Insets(
		inset+fix,
		inset,
		inset,
		inset
	));
	
	// The text is refreshed
	updateLocale(null);
}

/** Most of the initialization is done here because many of the constructors
 * overlap.
 * @param key A String value of textKey text.
 * @param icon An Icon icon that will go into the button.
 * @param inset An int value of an inset.
 * @param borderAlwaysPainted A boolean value of whether or not the border is
 * painted.
 * @param togglable A boolean value of whether or not the button can be
 * toggled.
 */
private void initialize(
	String					key,
	Icon					icon,
	int						inset,
	boolean					borderAlwaysPainted,
	boolean					togglable,
	boolean					minimizeInSmallScreenMode
){
	// The boolean value that determines a small screen mode is stored
	this.minimizeInSmallScreenMode = minimizeInSmallScreenMode;
	// The text and tool tip are set from the key
	setKey(key);
	// The listener will update the layout automatically
	UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener
	(
		this,
		"updateLayout"
	));
	// An icon is added to the button
	setIcon(icon);
	// The default inset is determined
	originalInsets = inset;
	// The icon is determined to be the original icon
	originalIcon = icon;
	// The ComponentIndicator tracks the rollover and pressed state of this
	// button.
	rollover = new ComponentIndicator(
		this,
		true,
		true,
		new char[]{
		}
	);
	// Focus request are ignored by the button
	setRequestFocusEnabled(false);
	// Font sizes above 14 become 14, everything else 11; a 12 point font becomes 11 and a 16 point
	// font becomes 14.
	Font f = getFont();
	float prefSize = 11;
	if (f.getSize2D() > 14){
		prefSize = 14;
	}
	// The font is derived at eleven point, or fourteen point if the current
	// font is larger than fourteen point
	setFont(f.deriveFont(prefSize));
	// The size of the icon is set to large
	setLargeIcon(true);
	// The opaque attribute is set to false
	setOpaque(false);
	// The button's text is located at the bottom of the button
	setVerticalTextPosition(SwingConstants.BOTTOM);
	// The text is set to the middle of the button horizontally
	setHorizontalTextPosition(SwingConstants.CENTER);
	// Whether the border is painted is set
	setBorderAlwaysPainted(borderAlwaysPainted);
	// The original icon is stored again
	originalIcon = icon;
	// If there is Mac being used on this system then more space is added
	// to the directly above the toolbarButton
	if (OSTricks.usingMac){
		// Replaces the default border on Mac with a fixed 5, 5, 4, 5 pixel empty border.
		setBorder(BorderFactory.createEmptyBorder(5, 5, 4, 5));
	}
	// An AbstractButtonUI method is invoked
	AbstractButtonUI.installDarkenedIcons(this);
	// The toolbarButton is made non-opaque again
	setOpaque(false);
	// If the button is (toggle) is set toggle
	if (togglable){
		// A toggle button model is added (the ability to toggle on and off)
		setModel(new JToggleButton.ToggleButtonModel());
	}
	// The popup arrow depends on the parent's orientation, so the icon is rebuilt whenever the
	// button moves to another container.
	addHierarchyListener(new HierarchyListener(){
		public void hierarchyChanged(HierarchyEvent e){
			updateIcon();
		}
	});
	
	// Runs last so the final margin and text visibility follow the current screen preference; this
	// overrides the margin set by setLargeIcon above.
	updateLayout();
}

/**
 * originalIcon holds the plain icon. The superclass receives the version with the popup arrow and
 * scaling applied, so updateIcon always starts from the plain one.
 */
public void setIcon(Icon defaultIcon){
	// The original icon is replaced if it differs
	if (originalIcon != defaultIcon){
		originalIcon = defaultIcon;
	}
	super.setIcon(defaultIcon);
	updateIcon();
}


/** Each icon needs to be intialized in order to add them to each default
 * toolBar button.
 */
public static ImageIcon
	normalPopup = new ImageIcon(
		ToolbarButton.class.getResource("resources/popupArrow.png")
	),
	sidewaysPopup = new ImageIcon(
		ToolbarButton.class.getResource(
		"resources/sidewaysPopupArrow.png")
	),
	
	normalPopupSmall = new ImageIcon(
		ToolbarButton.class.getResource("resources/popupArrowSmall.png")
	),
	sidewaysPopupSmall = new ImageIcon(
		ToolbarButton.class.getResource(
		"resources/sidewaysPopupArrowSmall.png")
	);

/** Returns whether the border is always painted.
 * @return A boolean value of the assumed truth that the border is always
 * painted.
 */
public boolean isBorderAlwaysPainted(){
	return borderAlwaysPainted;
}

/** Sets whether the border is always painted.
 * @param painted A boolean value for the assumption of a painted border.
 */
public void setBorderAlwaysPainted(boolean painted){
	// The borderAlwaysPainted is set to the shown attribute
	borderAlwaysPainted = painted;
	// The super becomes the painted attribute
	super.setBorderPainted(painted);
}

/** Adds the listener to the items of the popup menu if one exists, otherwise
 * to this button.
 * @param listener An actionListener.
 */
public void addActionListener(
	ActionListener			listener
){
	// If a popup menu exists
	if (popupMenu != null){
		// Then for each child in the menu
		for (int i = 0; i < popupMenu.getComponentCount(); i++){
			// The JMenu Item when clicked performs an action
			if (popupMenu.getComponent(i) instanceof JMenuItem)
				((JMenuItem)popupMenu.getComponent(i))
					.addActionListener(listener);
		}
	} else 
		super.addActionListener(listener);
}

/** Sets the popup menu shown by this button.
 * @param pop A JPopUp menu.
 */
public void setPopupMenu(
	JPopupMenu				pop
){
	// The popUp menu is defaulted to the defined JPopupMenu
	popupMenu = pop;
	// The icon is updated at this point in time
	updateIcon();
	repaint();
	
	// Each popup menu that is not a PressupMenu gets a PopupListener, which opens the menu on
	// click.
	if (popupListener != null){
		super.removeActionListener(popupListener);
		popupListener = null;
	}
	if ((pop != null) && !(pop instanceof PressupMenu)){
		popupListener = new PopupListener(pop);
		super.addActionListener(popupListener);
	}
}

/** Returns the current JPopupMenu.
 * @return The JPopupMenu for this toolbarButton.
 */
public JPopupMenu getPopupMenu(){
	return popupMenu;
}


/** Returns a boolean describing the orientation of this toolbarButton. */
public boolean isHorizontal(){
	// Any parent that is neither a JToolBar nor a Toolbar counts as horizontal, including no
	// parent at all.
	boolean horizontal = true;
	
	Container container = getParent();
	if ((container instanceof JToolBar)){
		if (((JToolBar)container).getOrientation() == SwingConstants.VERTICAL){
			horizontal = false;
		}
	} else 
	if ((container instanceof Toolbar)){
		return (((Toolbar)container).orientation == SwingConstants.HORIZONTAL);
	}
	return horizontal;
}

long lastPressed = -1;
boolean ignoringEvents = false;

protected void processMouseEvent(
	java.awt.event.MouseEvent e	
) {
	// A press within 500 ms of the last accepted press is dropped, together with the release,
	// click and drag that follow it, so a double click acts once. The interval is measured from
	// the last accepted press.
	if (suppressDoubleClickEvents){
		if (e.getID() == e.MOUSE_PRESSED){
			// double click check!
			long now = System.currentTimeMillis();
			if (now - lastPressed <= 500){
				ignoringEvents = true;
				return;
			} else {
				lastPressed = System.currentTimeMillis();	
				ignoringEvents = false;
			}
		} else
		if ((
				(e.getID() == e.MOUSE_RELEASED) ||
				(e.getID() == e.MOUSE_CLICKED) ||
				(e.getID() == e.MOUSE_DRAGGED)
			) &&
			ignoringEvents
		){
			return;
		}
	}
	super.processMouseEvent(e);
}

boolean				suppressDoubleClickEvents = true;
public void setSuppressDoubleClickEvents(boolean suppress){
	suppressDoubleClickEvents = suppress;
}

protected void processKeyEvent(
	java.awt.event.KeyEvent e
) {
	// The arrow keys pointing across the toolbar open the popup: up and down for a horizontal
	// toolbar, left and right for a vertical one.
	boolean popupTrigger = (e.getKeyCode() == e.VK_LEFT) || 
		(e.getKeyCode() == e.VK_RIGHT);
	
	boolean isHorizontal = isHorizontal();
	
	if (isHorizontal){
		popupTrigger = (e.getKeyCode() == e.VK_UP) || 
		(e.getKeyCode() == e.VK_DOWN);
	}
	
	if (popupTrigger){
		if ((popupMenu != null)){
			if (!popupMenu.isShowing()){
				// Only KEY_PRESSED opens the menu, but the trigger key's other events are consumed
				// too.
				if (e.getID() == e.KEY_PRESSED)
					showPopupMenu();
				return;
			} else {
				// On Mac runtimes whose mrj.version starts with "3." the
				// selection in the popup is moved by hand.
				if ((OSTricks.usingMac) &&
					(System.getProperty("mrj.version") != null) &&
					(System.getProperty("mrj.version").startsWith("3."))){
					if (e.getID() == e.KEY_PRESSED){
						// which is selected?
						for (int i = 0; i < popupMenu.getComponentCount(); i++){
							Component c = popupMenu.getComponent(i);
							if (c instanceof JMenuItem){
								JMenuItem item = (JMenuItem)c;
								if (item.isSelected()){
									if (e.getKeyCode() == e.VK_UP){
										// Selection wraps around: up from the first item goes to
										// the last, down from the last goes to the first. The
										// casts assume every popup component is a JMenuItem.
										if (--i <= -1){	
											i = popupMenu.getComponentCount()-1;	
										}
										item = 
										(JMenuItem)popupMenu.getComponent(i);
										popupMenu.setSelected(item);
										return;
									} else {
										if (++i >=
										popupMenu.getComponentCount()){
											i = 0;	
										}
										item = 
										(JMenuItem)popupMenu.getComponent(i);
										popupMenu.setSelected(item);
										return;
									}
								}
							}
						}
					}
					// On these runtimes every trigger-key event is consumed while the popup is
					// showing, even when no item is selected.
					return;
				}
			}
		}
	}
	super.processKeyEvent(e);
}




/** The PopupLister allows the addition of a PopupMenuListener to a JPopUp menu.
 */
class PopupListener implements ActionListener{
	JPopupMenu		popup;
	
	/** Determines when either the menu becomes visible or invisible or is about
	 * to be canceled all together.
	 * @param popupMenu PopupMenu which consists of a special menu that is to 
	 * listen to a initialization of actionEvents.
	 */
	PopupListener(
		JPopupMenu popupMenu
	) {
		popup = popupMenu;	
		popup.addPopupMenuListener(
			new PopupMenuListener(){
				// If the menu becomes visible, then our ToolbarButton will
				// become Selected and its rollover effect is turned off
				public void popupMenuWillBecomeVisible(PopupMenuEvent e){
					// The button stays selected and shows no rollover effect while its menu is
					// open.
					setSelected(true);
					setRolloverEnabled(false);
				}
				// If the popupmenu becomes invisible, the rollover effect is
				// turned back on, and the button is deselected and enabled.
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
					setRolloverEnabled(true);
					setSelected(false);
					// Closing or cancelling the menu always re-enables the button, whatever its
					// earlier state was.
					setEnabled(true);
				}
				// Same as when the popupMenu becomes invisible.
				public void popupMenuCanceled(PopupMenuEvent e){
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}
			}
		);
	}

	public void actionPerformed(ActionEvent e){
		// If the popup menu is not showing, then the selection is the 
		// ToolbarButton and it is told to show the popup menu.
		if (!popup.isShowing()){
			// A click with the menu closed opens it; a click while it is open activates the
			// selected item, or just closes the menu.
			setSelected(true);
			showPopupMenu();
		} else { // Otherwise the selected item is clicked, or the popup menu
			     // is simply hidden.
			boolean consumed = false;
			for (int i = 0; i < popup.getComponentCount(); i++){
				Component c = popup.getComponent(i);
				if (c instanceof JMenuItem){
					JMenuItem item = (JMenuItem)c;
					if (item.isSelected()){
						// The menu is hidden before doClick so the item's action runs with the
						// menu closed.
						popup.setVisible(false);
						item.doClick();
						consumed = true;
					}
				}
			}
			if (!consumed){
				popup.setVisible(false);
			}
		}
	}
}

/** Shows the popup menu in the given location.
 */
public void showPopupMenu(
){
	if (isHorizontal()){
		// Horizontal toolbars open the menu below the button; vertical ones open it to the right.
		popupMenu.show(this, 0, getHeight());
	} else {
		popupMenu.show(this, getWidth(), 0);
	}
}

/** Sets the original Icon to be the new icon, if a Popup Menu exists, then the
 * original icon is found to have a popup arrow icon shown beside the ToolbarButton.
 * However, if no popup menu exists, then the normal icon is used and it is set
 * to the default super.
 */
protected void updateIcon(){
	Icon currentIcon = originalIcon;
	if (popupMenu != null){
		String description = this.getToolTipText();
		if (currentIcon instanceof ImageIcon){
			description = ((ImageIcon)currentIcon).getDescription();
		}
		boolean isSmall = false;
		// An icon smaller than the normal arrow in either dimension gets the small arrow.
		if (
			(currentIcon != null) &&
			((currentIcon.getIconHeight() < normalPopup.getIconHeight()) ||
			(currentIcon.getIconWidth() < normalPopup.getIconWidth()))
		){
			isSmall = true;	
		}
		
		ImageIcon popupIcon = null;
		if (isHorizontal()){
			popupIcon = isSmall ? normalPopupSmall : normalPopup;	
		} else {
			popupIcon = isSmall ? sidewaysPopupSmall : sidewaysPopup;
		}
		// With no ImageIcon description, the tooltip text is used as the composite icon's
		// description.
		currentIcon = 
			new CompositeIcon(currentIcon, popupIcon, description);
	}
	// Scaling is applied after compositing, so the popup arrow is scaled along with the icon.
	if (iconScale != 1){
		currentIcon = new ScaledIcon(currentIcon, iconScale);	
	}
	super.setIcon(currentIcon);
}

/** float value originally determined by the iconScale, assumes its original
 * size is preserved.
 */
private float			iconScale = 1;

/** Sets the icon scale. A scale other than 1 uses a minimal margin; the icons
 * of the popup menu items are scaled as well.
 * @param scale A float value of the new size.
 */
public void setIconScale(float scale){
	iconScale = scale;
	// Each variation of value for the scale is set into the margin of
	// the button that determines its size
	if (scale == 1){
		setMargin(new Insets(
			originalInsets,
			originalInsets,
			originalInsets,
			originalInsets
		));
	} else {
		setMargin(new Insets(1, 1, 1, 1));
	}
	updateIcon();
	
	if (popupMenu != null){
		for (int i =0; i < popupMenu.getComponentCount(); i++){
			Object obj = popupMenu.getComponent(i);
			if (obj instanceof JMenuItem){
				JMenuItem item = (JMenuItem)obj;
				Icon icon = item.getIcon();
				if (icon != null){
					ScaledIcon scaledIcon = null;
					if (!(icon instanceof ScaledIcon)){
						// Each item icon is wrapped once; later calls reuse the existing
						// ScaledIcon and only change its scale.
						scaledIcon = new ScaledIcon(icon);
						item.setIcon(scaledIcon);
					} else
						scaledIcon = (ScaledIcon)icon;
					scaledIcon.setScale(scale);	
				}
			}
		}
	}
}


/** Allows/Forbids text from being shown inside each toolbarButton item. Calls
 * and updateLocale() to set the new text visibility.
 */
public void setTextVisible(
	boolean				visible
) {
	// The given boolean visible parameter is set but not until the allowText
	//boolean has been calculated
	showText = visible && allowText;
	// The text is refreshed
	updateLocale(null);
}

/** A simple tester for showText.
 */
public boolean isTextVisible(
){
	return showText;	
}

/** When the language changes the text also changes. They go hand and hand, this
 * method does just that and sets the text to be consumed by the appropriate
 * text and then updates it. This updateLocale works for more than one string.
 */
public void updateLocale(
	Locale					l
) {
	super.updateLocale(l);
	// If our formally set boolean, showText is false, then a new ""
	// string(empty) is being set as the text. Basically it makes the text
	// disappear!
	if (!showText){
		// Runs after super.updateLocale, which sets the localized text, so hidden text stays blank
		// after every locale refresh.
		super.setText("");
	}
	
	// The popup menu is localized as well
	if (getPopupMenu() != null){
		Localization.update(getPopupMenu(), l);
	}
}

public boolean isSelected(){
	boolean selectedByModel = super.isSelected();
	if (selectedByModel) return true;
	// rollover is null until initialize assigns it, so earlier calls fall back to the model state
	// alone. Afterwards, holding the mouse down on the button also reports it as selected.
	if (rollover == null) return false;
	return rollover.isMousePressed();
}

public void setSelected(
	boolean selected
){
	// Compares with the model state, not the overridden isSelected, so a mouse press alone does
	// not block the change.
	if (selected == super.isSelected()){
		return;
	}
	super.setSelected(selected);
}

boolean everPainted = false;

public void paint(Graphics g){
	super.paint(g);
	everPainted = true;
}

/** Repaints the button. Until it has been painted once, the top-level
 * ancestor is repainted instead, unless a component on the way up is hidden.
 **/
public void repaint(){
	// Nothing is repainted before the button has been added to a container.
	if (getParent() == null) return;
	
	if (everPainted){
		super.repaint();	
	} else {
		Component ancestor = this;
		// Before the first paint the topmost ancestor is repainted, but nothing is repainted if
		// the button or any container on the way up, other than the top one, is hidden.
		while ((ancestor.getParent() != null)){
			if (!ancestor.isVisible()){
				return;
			}
			ancestor = ancestor.getParent();
		}
		
		if (ancestor == this){
			return;
		}
		ancestor.repaint();
	}
	
}

}
