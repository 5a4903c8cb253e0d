/*
 * Wraps an AWT or Swing component together with its owner and classifies it, at construction, into
 * integer codes: one for its concrete control type, one for a broader text or button family, and
 * one that marks a JMenu whose owner also wraps a JMenu. Classification tests the object against
 * Class objects that are looked up by name on first use and cached in static fields. The Swing
 * lookups are skipped when the static check finds no Swing. Callers then read the codes through
 * getters, alongside typed casts of the wrapped object and a dropdown-pending flag that the class
 * only stores.
 */
package com.tellavik;

import java.awt.Component;
import java.awt.Menu;
import java.awt.MenuItem;

import javax.swing.JComboBox;

public class JChantControl {
	/**
	 * Each code is a distinct power of two, from 1 up to 8388608, with 0 meaning no match.
	 */
	public static final int UnknownControl 					= 0;
	public static final int ButtonControl 					= 1;
	public static final int CheckboxControl 				= 2;
	public static final int ChoiceControl 					= 4;
	public static final int FrameComponent 					= 8;
	public static final int ListControl 					= 16;
	public static final int MenuControl 					= 32;
	public static final int MenuItemControl 				= 64;
	public static final int ScrollPaneControl 				= 128;
	public static final int TextAreaControl 				= 256;
	public static final int TextFieldControl 				= 512;
	public static final int TextComponentControl 			= 1024;
	public static final int JButtonControl 					= 2048;
	public static final int JComboBoxControl				= 4096;
	public static final int JEditorPaneControl				= 8192;
	public static final int JFrameComponent 				= 16384;
	public static final int JListControl 					= 32768;
	public static final int JMenuControl 					= 65536;
	public static final int JMenuItemControl 				= 131072;
	public static final int JScrollPaneControl 				= 262144;
	public static final int JTextAreaControl 				= 524288;
	public static final int JTextFieldControl 				= 1048576;
	public static final int JToggleButtonControl 			= 2097152;
	public static final int AbstractButtonControl 			= 4194304;
	public static final int JTextComponentControl 			= 8388608;
	
    // true if the swing packages are loaded
    public static boolean swingLoaded = false;
    
    // detect whether the swing classes are available
     static {
        // If JButton cannot be found, swingLoaded stays false and the constructor skips every
        // Swing test, so a Swing object is left as UnknownControl unless it also matches an AWT
        // class.
        try {
            Class.forName("javax.swing.JButton");
            swingLoaded = true;
        }
        catch (ClassNotFoundException ex) {
            swingLoaded = false;
        }
    }
    
	/**
	 * The control and owner as passed in; the owner is consulted only by the JMenu parent test and
	 * is otherwise just returned.
	 */
	private Object component, componentOwner;
	/**
	 * javaClass keeps the last matching concrete-type code, javaSuperClass the last matching
	 * family code, and javaParentClass becomes JMenuControl only for a JMenu owned by a wrapped
	 * JMenu; all three stay 0 when nothing matches.
	 */
	private int javaClass, 
				javaSuperClass, 
				javaParentClass;
	private boolean dropdownPending;
	
	/**
	 * Each is null until the constructor first needs it and is then assigned inside the test
	 * expression itself, so every later instance reuses the same Class object.
	 */
	static Class awtButtonClass,	
	awtCheckboxClass,		
	awtChoiceClass,		
	awtFrameClass,		
	awtListClass,		
	awtMenuItemClass,		
	awtMenuClass,			
	awtScrollPaneClass,	
	awtTextAreaClass,		
	awtTextFieldClass,		
	awtTextComponentClass,
	swingButtonClass,		
	swingComboBoxClass,	
	swingEditorPaneClass,	
	swingFrameClass,		
	swingListClass,		
	swingMenuItemClass,	
	swingMenuClass,		
	chantControlClass,		
	swingScrollPaneClass,	
	swingTextAreaClass,	
	swingTextFieldClass,	
	swingToggleButtonClass,
	swingAbstractButtonClass,	
	swingTextComponentClass;	

	/**
	 * Leaves the component and owner null and every code 0, so getComponent returns null and
	 * getJavaClass returns UnknownControl.
	 */
	public JChantControl() {
	}
	
	public JChantControl(Object oControl, Object oComponentOwner) {
		component = oControl;
		javaClass = UnknownControl;
		javaSuperClass = UnknownControl;
		javaParentClass = UnknownControl;
		dropdownPending = false;
		
		// The tests are not exclusive: each match overwrites javaClass, so the order of the tests
		// decides the final code.
		if ((awtButtonClass == null ? 
				awtButtonClass = classForName("java.awt.Button")
				: awtButtonClass).isInstance(oControl))
			javaClass = ButtonControl;
		if ((awtCheckboxClass == null ? 
				awtCheckboxClass = classForName("java.awt.Checkbox")
				: awtCheckboxClass).isInstance(oControl))
			javaClass = CheckboxControl;
		if ((awtChoiceClass == null ? 
				awtChoiceClass = classForName("java.awt.Choice")
				: awtChoiceClass).isInstance(oControl))
			javaClass = ChoiceControl;
		if ((awtFrameClass == null ? 
				awtFrameClass = classForName("java.awt.Frame")
				: awtFrameClass).isInstance(oControl))
			javaClass = FrameComponent;
		if ((awtListClass == null ? 
				awtListClass = classForName("java.awt.List")
				: awtListClass).isInstance(oControl))
			javaClass = ListControl;
		if ((awtMenuItemClass == null ? 
				awtMenuItemClass = classForName("java.awt.MenuItem")
				: awtMenuItemClass).isInstance(oControl))
			javaClass = MenuItemControl;
		// java.awt.Menu extends MenuItem, so a Menu first gets MenuItemControl (64) and is then
		// overwritten here with MenuControl (32).
		if ((awtMenuClass == null ? 
				awtMenuClass = classForName("java.awt.Menu")
				: awtMenuClass).isInstance(oControl))
			javaClass = MenuControl;
		if ((awtScrollPaneClass == null ? 
				awtScrollPaneClass = classForName("java.awt.ScrollPane")
				: awtScrollPaneClass).isInstance(oControl))
			javaClass = ScrollPaneControl;
		if ((awtTextAreaClass == null ? 
				awtTextAreaClass = classForName("java.awt.TextArea")
				: awtTextAreaClass).isInstance(oControl))
			javaClass = TextAreaControl;
		if ((awtTextFieldClass == null ? 
				awtTextFieldClass = classForName("java.awt.TextField")
				: awtTextFieldClass).isInstance(oControl))
			javaClass = TextFieldControl;
		// Sets only the family code, so a TextField ends with javaClass 512 and javaSuperClass
		// 1024.
		if ((awtTextComponentClass == null ? 
				awtTextComponentClass = classForName("java.awt.TextComponent")
				: awtTextComponentClass).isInstance(oControl))
			javaSuperClass = TextComponentControl;

		// The Swing tests run after the AWT ones and can overwrite them: a JFrame first matches
		// Frame (8) and then ends as JFrameComponent (16384).
		if(swingLoaded) {
			if ((swingButtonClass == null ? 
					swingButtonClass = classForName("javax.swing.JButton")
					: swingButtonClass).isInstance(oControl))
				javaClass = JButtonControl;
			if ((swingComboBoxClass == null ? 
					swingComboBoxClass = classForName("javax.swing.JComboBox")
					: swingComboBoxClass).isInstance(oControl))
				javaClass = JComboBoxControl;
			if ((swingEditorPaneClass == null ? 
					swingEditorPaneClass = classForName("javax.swing.JEditorPane")
					: swingEditorPaneClass).isInstance(oControl))
				javaClass = JEditorPaneControl;
			if ((swingFrameClass == null ? 
					swingFrameClass = classForName("javax.swing.JFrame")
					: swingFrameClass).isInstance(oControl))
				javaClass = JFrameComponent;
			if ((swingListClass == null ? 
					swingListClass = classForName("javax.swing.JList")
					: swingListClass).isInstance(oControl))
				javaClass = JListControl;
			if ((swingMenuItemClass == null ? 
					swingMenuItemClass = classForName("javax.swing.JMenuItem")
					: swingMenuItemClass).isInstance(oControl))
				javaClass = JMenuItemControl;
			// JMenu extends JMenuItem, so this test must follow the JMenuItem test for a JMenu to
			// end as JMenuControl rather than JMenuItemControl.
			if ((swingMenuClass == null ? 
					swingMenuClass = classForName("javax.swing.JMenu")
					: swingMenuClass).isInstance(oControl)) {
				javaClass = JMenuControl;
				// The && short-circuits, so the cast to JChantControl runs only when the owner is
				// one; a JMenu whose owner wraps another JMenu gets javaParentClass JMenuControl.
				if ((chantControlClass == null ? 
						chantControlClass = classForName("com.tellavik.JChantControl")
						: chantControlClass).isInstance(oComponentOwner) 
						&& (swingMenuClass == null ? 
						swingMenuClass = classForName("javax.swing.JMenu")
						: swingMenuClass).isInstance(((JChantControl)(oComponentOwner)).getComponent()))
					javaParentClass = JMenuControl;
			}
			if ((swingScrollPaneClass == null ? 
					swingScrollPaneClass = classForName("javax.swing.JScrollPane")
					: swingScrollPaneClass).isInstance(oControl))
				javaClass = JScrollPaneControl;
			if ((swingTextAreaClass == null ? 
					swingTextAreaClass = classForName("javax.swing.JTextArea")
					: swingTextAreaClass).isInstance(oControl))
				javaClass = JTextAreaControl;
			if ((swingTextFieldClass == null ? 
					swingTextFieldClass = classForName("javax.swing.JTextField")
					: swingTextFieldClass).isInstance(oControl))
				javaClass = JTextFieldControl;
			// JCheckBox and JRadioButton extend JToggleButton, so they also end as
			// JToggleButtonControl.
			if ((swingToggleButtonClass == null ? 
					swingToggleButtonClass = classForName("javax.swing.JToggleButton")
					: swingToggleButtonClass).isInstance(oControl))
				javaClass = JToggleButtonControl;
			// AbstractButton is a superclass of JButton, JToggleButton, JMenuItem and JMenu, so
			// all of those also get family code 4194304.
			if ((swingAbstractButtonClass == null ? 
					swingAbstractButtonClass = classForName("javax.swing.AbstractButton")
					: swingAbstractButtonClass).isInstance(oControl))
				javaSuperClass = AbstractButtonControl;
			// JTextArea, JTextField and JEditorPane all extend JTextComponent and so get family
			// code 8388608.
			if ((swingTextComponentClass == null ? 
					swingTextComponentClass = classForName("javax.swing.text.JTextComponent")
					: swingTextComponentClass).isInstance(oControl))
				javaSuperClass = JTextComponentControl;
		}
		
		componentOwner = oComponentOwner;
	}

	/**
	 * Casts the wrapped object to Component; AWT MenuItem and Menu are MenuComponents rather than
	 * Components, and getMenuItem and getMenu give typed access to those.
	 */
	public Component getComponent() {
		return (Component) component;
	}

	/**
	 * A combo box is returned only if it can take focus, tested with isFocusable when JavaVersion
	 * compares at or above JavaVersion14 and with isFocusTraversable otherwise; if it cannot, the
	 * result is null. Any other control is returned with the same cast as getComponent.
	 */
	public Component getFocusComponent() {
		if (javaClass == JComboBoxControl) {
			if (JChantThread.JavaVersion.compareTo(JChantThread.JavaVersion14) >= 0) {
				if (((JComboBox)(component)).isFocusable())
					return (Component) (JComboBox)(component);
			} else {
				if (((JComboBox)(component)).isFocusTraversable())
					return (Component) (JComboBox)(component);
			}
			return null;
		} else
			return (Component) component;
	}

	public Object getComponentOwner() {
		return componentOwner;
	}
	
	public boolean getDropdownPending() {
		return dropdownPending;
	}
	
	/**
	 * A plain cast, so a wrapped object of another type throws ClassCastException; getMenu below
	 * behaves the same way.
	 */
	public MenuItem getMenuItem() {
		return (MenuItem) component;
	}
	
	public Menu getMenu() {
		return (Menu) component;
	}
	
	public int getJavaClass() {
		return javaClass;
	}
	
	public int getJavaParentClass() {
		return javaParentClass;
	}

	public int getJavaSuperClass() {
		return javaSuperClass;
	}

	/**
	 * The flag starts false and is only stored and returned here; nothing else in this class reads
	 * or changes it.
	 */
	public void setDropdownPending(boolean b) {
		dropdownPending = b;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * lookup can sit inside the constructor's test expressions; a missing class aborts
	 * construction.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
