package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 *
 * Acts as a container for toolbar buttons and other components, laid out
 * in a single row or column.
 *
 */
public class Toolbar extends JPanel {
	/**
	 * 
	 * The final Orientation of either VERTICAL or HORIZONTAL for this toolbar.
	 * 
	 */
	final public int orientation;

	/**
	 * The Constructor for this component.
	 */
	public Toolbar(
	) {
		// The no-argument form uses orientation 0, which addWithWeight lays out as a single row.
		this(0);
	}
	
	/** 
	 * Extension of constructor that enacts a particular orientation.
	 * @param orientation HORIZONTAL or VERTICAL orientation of this toolbar.
	 */
	public Toolbar(
		int orientation
	) {
		super(new GridBagLayout());
		
		// A validation is performed on the orientation number.
		if ((orientation != 0) &&
			(orientation != 1)){
			throw new IllegalArgumentException(
				"Must be either HORIZONTAL or VERTICAL.");
		}
		this.orientation = orientation;
		// A containerListener is added
		addContainerListener(containerListener);
		setBorder(null);
		setFocusable(false);
		
	}
	
	/**
	 * Next grid cell index. It only ever grows, so removing a component leaves an empty cell
	 * rather than shifting later ones.
	 */
	int ctr = 0;
	
	/** The actionListener for the Toolbar.
	 *  This is tied to each component contained in this toolbar.
	 */
	protected Vector listeners = new Vector();
	/**
	 * One shared instance, so componentRemoved can detach exactly the listener that componentAdded
	 * attached.
	 */
	private final ActionListener actionListener = new ActionListener(){
		public void actionPerformed(
			ActionEvent e
		) {
			// The event is forwarded to every registered listener.
			for (int i = 0; i < listeners.size(); i++) {
				((ActionListener)listeners.elementAt(i)).actionPerformed(e);
			}
		}
	};
	/** The ContainerListener for this toolbar, it associates components added
	 *  to this toolbar with the actionListener. 
	 */
	private final ContainerListener containerListener = 
	new ContainerListener(){

		// The Listener listens to each & every object that is added/removed to
		// this object.
		Vector objectsBeingListenedTo = new Vector();
		
		/** When a component is added to this toolbar, it is then taken care of
		 *  by tying it to the defined(fixed) actionListener.
		 */
		public void componentAdded(ContainerEvent e) {
			Component child = e.getChild();
			if (child instanceof ToolbarButton) {
				// Guards against attaching the listener twice when the same button is added again.
				if (!objectsBeingListenedTo.contains(child)){
					objectsBeingListenedTo.add(child);
					((ToolbarButton)child).addActionListener(
						actionListener);
				}
			}
		}
		/** When a component is removed, the actionListener is then removed from
		 *  that component.
		 */
		public void componentRemoved(ContainerEvent e){
			// i advances only when nothing was removed, because remove(i) shifts the later
			// elements down one place.
			for (int i=0; i < objectsBeingListenedTo.size();){
				Component child = (Component)objectsBeingListenedTo.get(i);
				// that component is inspected for containment the associated
				// toolbar if it isn't contained, then it is set free from the
				// actionListener
				if (!contains(child) && (child instanceof ToolbarButton)){
					((ToolbarButton)child).removeActionListener(
						actionListener);
					objectsBeingListenedTo.remove(i);
				} else
					i++;
			}
		}
	};

	/** Adds an ActionListener to this toolbar, and thereby its components, that
	 *  listen for updates to each component.
	 * @param listener The "updater" being added to this toolbar.
	 */
	public void addActionListener(
		ActionListener listener
	){
		listeners.add(listener);
	}
	/** Removes an ActionListener from this toolbar.
	 * @param listener The "updater" being removed from this toolbar.
	 */
	public void removeActionListener(
		ActionListener listener
	){
		listeners.remove(listener);
	}
	
	/** Returns whether the given component is a direct child of this toolbar.
	 */
	public boolean contains(Component c){
		// Matches by identity and checks direct children only; items inside popup menus do not
		// count.
		for (int i = 0; i < getComponentCount(); i++){
			if (getComponent(i) == c) return true;
		}
		return false;
	}
	
	/**
	 * Direct AbstractButtons are checked first, then the items of each ToolbarButton's popup menu.
	 * The first button whose action equals the given one wins; null if none matches.
	 */
	protected AbstractButton findButton(Action action){
		for (int i = 0; i < getComponentCount(); i++){
			Component c = getComponent(i);
			if (c instanceof AbstractButton){
				AbstractButton ab = (AbstractButton)c;	
				if (ab.getAction() != null && ab.getAction().equals(action)){
					return ab;
				}
			}
			// A ToolbarButton whose own action does not match still has its popup items searched.
			if (c instanceof ToolbarButton){
				
				javax.swing.JPopupMenu pop =((ToolbarButton)c).getPopupMenu();
				if (pop != null){
					for (int j = 0; j < pop.getComponentCount(); j++){
						Component pc = pop.getComponent(j);
						if (pc instanceof AbstractButton){
							AbstractButton pab = (AbstractButton)pc;	
							if (pab.getAction() != null && pab.getAction().equals(action)){
								return pab;
							}
						}
					}
				}
			}
				
		}
		return null;
	}
	
	/**
	 * Returns false when no button holds the action, so callers can tell nothing changed.
	 */
	public boolean setEnabled(Action action, boolean enabled){
		AbstractButton b = findButton(action);
		if (b != null){
			b.setEnabled(enabled);
			return true;
		} else
			return false;
	}
	
	/**
	 * Same lookup as setEnabled(Action, boolean); false means no button was found.
	 */
	public boolean setSelected(Action action, boolean selected){
		AbstractButton b = findButton(action);
		if (b != null){
			b.setSelected(selected);
			return true;
		} else
			return false;
	}
	
	private boolean overallEnabled = true;
	private final static String lastEnabledState = "last enabled state";
	/**
	 * The panel's own state is always passed on. Child buttons change only when the overall state
	 * flips, so repeated calls do not overwrite the saved per-button states.
	 */
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		if (overallEnabled == enabled) return;
		overallEnabled = enabled;
		for (int i = 0; i < getComponentCount(); i++){
			Component c = getComponent(i);
			if (c instanceof AbstractButton){
				AbstractButton ab = (AbstractButton)c;
				if (enabled){
					Object obj = ab.getClientProperty(lastEnabledState);
					if (obj instanceof Boolean){
						Boolean savedState = (Boolean)obj;
						ab.setEnabled(savedState.booleanValue());
					} else
						ab.setEnabled(true);
				} else {
					// Each button's enabled state is saved before disabling. On re-enable it is
					// restored; a button with no saved state, such as one added while disabled,
					// becomes enabled.
					Boolean savedState = new Boolean(ab.isEnabled());
					ab.putClientProperty(lastEnabledState, savedState);
					ab.setEnabled(false);
				}
			}
		}
	}
	
	private Component addWithWeight(Component comp, float weight){
		// Default Constraints are applied
		GridBagConstraints constraints = new GridBagConstraints();
		// Various properties are set on this component
		if (orientation == 0){
			// Row layout: each component takes the next column, and weighty 1 lets it fill the
			// row's height.
			constraints.gridx = ctr++;	
			constraints.gridy = 0;
			constraints.weightx = weight;
			constraints.weighty = 1;
		} else {
			// Column layout: each component takes the next row and fills the column's width.
			constraints.gridy = ctr++;	
			constraints.gridx = 0;
			constraints.weighty = weight;
			constraints.weightx = 1;
		}
		
		super.add(comp, constraints);
		
		return comp;
	}

	public Component add(
		Component comp	
	) {
		// Weight 0 keeps plain components at their preferred size along the toolbar; only
		// separators, added with weight 1, take up extra space.
		return addWithWeight(comp, 0);
	}

	public JButton add(Action a){
		JButton button = new ToolbarButton(a);
		add(button);
		return button;
	}
	
	/**
	 * Adds a separator to this toolbar.
	 */
	public JComponent addToolbarSeparator(
	) {
		JComponent sep = new JPanel();
		sep.setOpaque(false);
		// 3 by 3 is only the preferred size; weight 1 lets separators share any spare length
		// evenly.
		sep.setPreferredSize(new Dimension (3, 3));
		return (JComponent) addWithWeight(sep, 1);
	}

	public void addSeparator(
	){
		addToolbarSeparator();	
	}
	
	/** Sets the font size for all the buttons inside of this toolbar.
	 */
	public void setFontSize(
		float size
	){
		// All children are evaluated for instances of a toolbarButton
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			// Buttons are updated to the given font size
			if (c instanceof ToolbarButton){
				ToolbarButton button = (ToolbarButton)c;
				// deriveFont(float) changes only the size and keeps the family and style.
				button.setFont(
					button.getFont().deriveFont(size)
				);
			}
		}
	}
	
	/** Allows/Forbids text from being shown inside all the toolbarButtons in
	 *  this toolbar.
	 */
	public void setTextVisible(
		boolean visible
	) {
		// Each child component is determined to be a toolbarButton
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof ToolbarButton){
				ToolbarButton buttons = (ToolbarButton)c;
				buttons.setTextVisible(visible);
			}
		}
		
	}
	
	/** Sets the icon size for all the buttons inside of this toolbar.
	 */
	public void setLargeIcon(
		boolean large
	) {
		// Each child is determined to be a ToolbarButton
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof ToolbarButton){
				// The button sizes are modified to either large or small icons
				ToolbarButton button = (ToolbarButton)c;
				button.setLargeIcon(large);
			}
		}
	}

}
