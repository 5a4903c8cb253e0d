/*
 * Builds a two-pane popup menu: a left column of menu items and a right card panel that shows the
 * subpanel tied to the highlighted item. A trigger toggle button and the menu's visibility are
 * kept in step by an item listener on the button and a component listener on the menu. Hovering an
 * item for a short delay, or pressing it, makes it the indicated item and flips the card panel to
 * that item's card. Moving focus to another window hides the menu. Subclasses supply the
 * component, visibility and controls, call install to lay out the header, middle and three-slot
 * footer, and can use the helpers for custom-directory preferences and the shared-projects
 * section.
 */
package com.t4l.swing.pm;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.online.CredentialsException;
import com.t4l.online.IncompleteK12ShareDomainException;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.plaf.FocusArrowListener;
import com.t4l.plaf.RoundRectButtonUI;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.resources.TriangleIcon;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public abstract class PowerMenu {

	/**
	 * Creates a suffix filter that also accepts K12Share project directories
	 * and media server locations whose URL matches one of the suffixes.
	 *
	 * @param suffixes suffixes that the filter will match against
	 * @param includeDirectories passed on to the SuffixIOLocationFilter
	 */
	public static SuffixIOLocationFilter createFilter(String suffixes[], boolean includeDirectories)
	{
		return new SuffixIOLocationFilter(suffixes, includeDirectories, false)
		{
			public IOLocation filter(IOLocation loc)
			{
				// Project directories are decided here and never reach the superclass filter: one
				// is kept only if its extension contains a suffix followed by ".native", so suffix
				// "abc" keeps an extension containing "abc.native" and anything else returns null.
				if (loc instanceof K12ShareProjectLocation && loc.isDirectory())
				{
					K12ShareProjectLocation projectLoc = (K12ShareProjectLocation) loc;

					for (String suffix : suffixes)
					{
						if (projectLoc.getExtension().contains(suffix + ".native"))
							return loc;
					}

					return null;
				}

				// Media server locations are kept when their URL string passes suffixMatches; a
				// non-matching one falls through to the superclass filter.
				if (loc instanceof MediaServerLocation)
				{
					MediaServerLocation m = (MediaServerLocation) loc;
					String url = m.getURL().toString();
					if (suffixMatches(url))
						return loc;
				}

				return super.filter(loc);
			}
		};
	}

	public static final LocalizedString CURRENTLY_OPENED_DOCUMENTS       = new LocalizedString.Basic("PowerMenu.currentlyOpenDocumentsLabel");

	public static final LocalizedString CURRENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.currentlyOpenDocumentsEmptyLabel");

	public static final LocalizedString RECENTLY_OPENED_DOCUMENTS       = new LocalizedString.Basic("PowerMenu.recentlyOpenDocumentsLabel");

	public static final LocalizedString RECENTLY_OPENED_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.recentlyOpenDocumentsEmptyLabel");

	public static final LocalizedString MY_DOCUMENTS       = new LocalizedString.Basic("PowerMenu.myDocuments");

	public static final LocalizedString MY_DOCUMENTS_EMPTY = new LocalizedString.Basic("PowerMenu.myDocumentsEmpty");

	public static final LocalizedString MY_PROJECTS        = new LocalizedString.Basic("PowerMenu.myProjects");

	public static final LocalizedString MY_PROJECTS_EMPTY  = new LocalizedString.Basic("PowerMenu.myProjectsEmpty");

	public static final LocalizedString DESKTOP            = new LocalizedString.Basic("PowerMenu.desktop");

	public static final LocalizedString DESKTOP_EMPTY      = new LocalizedString.Basic("PowerMenu.desktopEmpty");

	public static final LocalizedString K12SHARE           = new LocalizedString.Basic("PowerMenu.k12share");

	public static final LocalizedString K12SHARE_EMPTY     = new LocalizedString.Basic("PowerMenu.k12shareEmpty");

	public static final LocalizedString CUSTOM_DIR_EMPTY   = new LocalizedString.Basic("PowerMenu.customDirEmpty");

	public static final LocalizedString TEMPLATES                       = new LocalizedString.Basic("PowerMenu.templates");

	public static final LocalizedString ACTIVITIES                      = new LocalizedString.Basic("PowerMenu.activities");
	
	public static final LocalizedString NEW_BLANK_DOCS       = new LocalizedString.Basic("PowerMenu.newBlankDocuments");

	/**
	 * Prefix for numbered preference slots; the slot index is appended, so slot 3 is read and
	 * written under "projectMenu.customDoc3".
	 */
	protected static final String CUSTOM_DOC_KEY = "projectMenu.customDoc";

	protected int customDocIndex = -1;

	protected K12ShareSidebarLocation k12ShareLoc;

	protected LocationSubpanel.LocationSection k12ShareOpenSection;

	protected JPanel header = new JPanel();

	private JPanel middle = new JPanel(new GridBagLayout());

	protected JPanel footer = new JPanel(new GridBagLayout());

	private JPanel footerLeft = new JPanel(new GridBagLayout());

	private JPanel footerCenter = new JPanel(new GridBagLayout());

	private JPanel footerRight = new JPanel(new GridBagLayout());

	/**
	 * When false, mouse movement no longer starts the delayed selection, but a mouse press still
	 * selects an item at once.
	 */
	boolean rolloverTriggersSelection = true;

	protected final AbstractButton triggerButton;

	private JPanel menuPanel = new JPanel(new GridBagLayout());

	private Color rightBackground = new Color(15330029);

	protected CardLayout cardLayout = new CardLayout();

	/**
	 * Card names are "empty" for items without a subpanel, "default" for the default panel, or the
	 * card count at the moment a subpanel was added.
	 */
	protected JPanel cardPanel = new JPanel(cardLayout);

	/**
	 * Client property on each menu item holding the name of its card in cardPanel.
	 */
	protected static final String SUBPANEL_KEY = "menu.subpanel.cardLayout.id";

	private static Icon normalArrow = new TriangleIcon(SwingConstants.EAST, 8, 8);

	private static Icon highlightedArrow = new TriangleIcon(SwingConstants.EAST, 8, 8, UIManager.getColor("Menu.selectionForeground"));

	private JPanel emptyPanel = null;

	/**
	 * The currently highlighted item; it is re-applied each time the menu component is shown.
	 */
	protected AbstractButton indicatedButton;

	protected JComponent defaultPanel;

	protected boolean setInvisibleOnLostFocus = true;

	/**
	 * Shared by the header, every menu item and any same-window component that takes focus from
	 * them, so the menu can hide once focus leaves its window.
	 */
	FocusListener focusListener = new FocusListener()
	{
		JMenuItem pendingMenuItem;
		long pendingMenuItemTriggered;
		Timer timer = new Timer(25, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The delay is read from preferences on every 25 ms tick, so the record is cleared
				// at the first tick after more than 250 ms (by default) has passed.
				long delay = PreferenceManager.roaming.getLong("projectMenu.focusGained.delay", 250);
				long elapsed = System.currentTimeMillis() - pendingMenuItemTriggered;
				if (elapsed > delay)
				{
					pendingMenuItem = null;
					timer.stop();
				}
			}
		});

		public void focusGained(FocusEvent e)
		{
			Component c = (Component) e.getSource();
			if (c instanceof JMenuItem && c.hasFocus())
			{
				JMenuItem m = (JMenuItem) c;
				pendingMenuItem = m;
				pendingMenuItemTriggered = System.currentTimeMillis();
				timer.start();
			}
		}

		HashSet<Component> otherComponents = new HashSet<Component>();

		// A null opposite component gives a null window, which differs from the menu's window
		// whenever the menu has one, so losing focus to nothing also hides the menu.
		public void focusLost(FocusEvent e)
		{
			Component other = e.getOppositeComponent();
			Window w = other == null ? null : SwingUtilities.getWindowAncestor(other);

			if (w != SwingUtilities.getWindowAncestor(getComponent()))
			{
				if (setInvisibleOnLostFocus)
				{
					// Hiding is queued rather than done inside the focus event, letting the
					// current event finish before setVisible runs.
					MiscAWT.invokeLater(new Runnable()
					{
						public void run()
						{
							setVisible(false);
						}
					});
				}
			}
			else if (!otherComponents.contains(other))
			{
				// Components in the same window gain this listener the first time they take focus,
				// so focus later leaving them for another window also hides the menu; the set
				// stops a component being registered twice.
				otherComponents.add(other);
				other.addFocusListener(this);
			}
		}
	};

	MouseInputAdapter mouseListener = new MouseInputAdapter()
	{
		JMenuItem pendingMenuItem;
		long pendingMenuItemTriggered;
		Timer timer = new Timer(25, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// With the default 50 ms delay and 25 ms ticks, a hover starting at 0 ms is
				// checked at about 25 and 50 ms (not yet more than 50) and selected at about 75
				// ms.
				long delay = PreferenceManager.roaming.getLong("projectMenu.mouseOver.delay", 50);
				long elapsed = System.currentTimeMillis() - pendingMenuItemTriggered;
				if (elapsed > delay)
				{
					// If the mouse left the pending item before the delay passed, pendingMenuItem
					// is null here and this call clears the current highlight.
					setIndicatedMenuItem(pendingMenuItem);
					pendingMenuItem = null;
					timer.stop();
				}
			}
		});

		public void mouseExited(MouseEvent e)
		{
			JComponent jc = (JComponent) e.getSource();
			if (jc == pendingMenuItem)
				pendingMenuItem = null;
		}

		public void mouseMoved(MouseEvent e)
		{
			if (rolloverTriggersSelection)
			{
				JComponent jc = (JComponent) e.getSource();

				// The timestamp is reset only when the timer is idle or the mouse is over a
				// different item, so moving within the same pending item does not postpone its
				// selection.
				if (jc instanceof JMenuItem && (!timer.isRunning() || pendingMenuItem != jc))
				{
					pendingMenuItem = (JMenuItem) jc;
					pendingMenuItemTriggered = System.currentTimeMillis();
					if (!timer.isRunning())
						timer.start();
				}
			}
		}

		// A press selects immediately, bypassing the hover delay.
		public void mousePressed(MouseEvent e)
		{
			JComponent jc = (JComponent) e.getSource();

			if (jc instanceof JMenuItem)
				setIndicatedMenuItem((JMenuItem) jc);
		}
	};

	private ItemListener triggerItemListener = new ItemListener()
	{
		// Maps the trigger's selected state onto menu visibility; the isVisible checks avoid
		// redundant setVisible calls, since showing or hiding the menu sets the trigger's
		// selection back through the component listener.
		public void itemStateChanged(ItemEvent e)
		{
			AbstractButton button = (AbstractButton) e.getSource();
			ButtonModel model = button.getModel();
			if (model.isSelected() && !isVisible())
				setVisible(true);
			else if (!model.isSelected() && isVisible())
				setVisible(false);
		}
	};

	protected PowerMenu(AbstractButton trigger)
	{
		this.triggerButton = trigger;
		trigger.addItemListener(triggerItemListener);

		// getComponent is abstract and a subclass's fields are not yet initialized while this
		// constructor runs, so the component listener is attached on a later event-dispatch pass.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				getComponent().addComponentListener(new ComponentAdapter()
				{
					public void componentHidden(ComponentEvent e)
					{
						if (triggerButton != null)
							triggerButton.setSelected(false);
					}

					public void componentShown(ComponentEvent e)
					{
						if (triggerButton != null)
							triggerButton.setSelected(true);

						// The highlight is restored only after pending events run, once the shown
						// component can take focus.
						MiscAWT.invokeLater(new Runnable()
						{
							public void run()
							{
								setIndicatedMenuItem(indicatedButton);
							}
						});
					}
				});
			}
		});

		header.addFocusListener(focusListener);
		// A small fixed preferred size keeps the card panel from sizing itself to its largest
		// card; it gets its width from the layout weight in install instead.
		cardPanel.setPreferredSize(new Dimension(20, 20));
	}

	/**
	 * Gets the component of this PowerMenu.
	 */
	public abstract Component getComponent();

	/**
	 * Sets whether the component should be visible or not
	 *
	 * @param visible
	 */
	public abstract void setVisible(boolean visible);

	/**
	 * Gets the visibility status of the PowerMenu
	 */
	public boolean isVisible()
	{
		return getComponent().isVisible();
	}

	/**
	 * Inset in pixels applied on both the left and right of the bordered centre area inside the
	 * middle panel.
	 */
	protected int getHorizontalPadding()
	{
		return 2;
	}

	/**
	 * Overridable. By default installs in a container with gridbag.
	 *
	 * @param container
	 */
	protected void install(Container container)
	{
		// Header, middle and footer are stacked in one column; only the middle row has vertical
		// weight, so it takes any extra height.
		container.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		container.add(header, c);
		c.gridy++;
		c.weighty = 1.0;
		container.add(middle, c);
		c.gridy++;
		c.weighty = 0.0;
		container.add(footer, c);

		// The centre row holds the item column (no horizontal weight, anchored north so items stay
		// at the top), a 1-pixel vertical separator, and the card panel, which takes all spare
		// width.
		JPanel heart = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTH;
		heart.add(menuPanel, c);
		c.gridx++;
		c.fill = GridBagConstraints.BOTH;
		JSeparator vSep = new JSeparator(SwingConstants.VERTICAL);
		vSep.setPreferredSize(new Dimension(1, 1));
		vSep.setUI(new ColorableSeparatorUI(UIManager.getColor("Separator.foreground"), null));
		heart.add(vSep, c);
		c.weightx = 1.0;
		c.gridx++;
		c.fill = GridBagConstraints.BOTH;
		heart.add(cardPanel, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		int padding = getHorizontalPadding();
		c.insets = new Insets(0, padding, 0, padding);
		middle.add(heart, c);
		heart.setBorder(new CompoundBorder(new LineBorder(new Color(10137546)), new LineBorder(Color.white)));

		// Each footer slot gets equal weight, with the left slot anchored west, the centre one
		// centred and the right one east.
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;
		footer.add(footerLeft, c);
		c.gridx++;
		c.anchor = GridBagConstraints.CENTER;
		footer.add(footerCenter, c);
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		footer.add(footerRight, c);

		// Header height is fixed at 13 pixels; the width of 2 is left to the layout to stretch.
		header.setPreferredSize(new Dimension(2, 13));
		header.setUI(new VerticalGradientPanelUI(new Color[]
		{ new Color(14084087), new Color(13688818), new Color(13096942), new Color(12110057) }, new float[]
		{ 0.49f, 0.1f, 0.5f }));

		middle.setUI(new VerticalGradientPanelUI(new Color[]
		{ new Color(12110057), new Color(12244466) }, new float[]
		{ 1f }));

		footer.setUI(new VerticalGradientPanelUI(new Color[]
		{ new Color(12244466), new Color(12375280), new Color(11651304), new Color(13623286) }, new float[]
		{ 0.49f, 0.1f, 0.5f }));

		// The footer and its slot panels are made non-opaque so they don't paint their own
		// backgrounds.
		footer.setOpaque(false);
		footerLeft.setOpaque(false);
		footerCenter.setOpaque(false);
		footerRight.setOpaque(false);
	}

	/**
	 * Makes a component visible only while a trigger component is showing and an optional extra
	 * condition (treated as true when null) holds, recomputing on each hierarchy change of the
	 * trigger.
	 */
	protected static class VisibilityTrigger implements HierarchyListener
	{
		final JComponent trigger;
		final JComponent componentToToggle;
		final MiscAWT.Invocation<Boolean> secondaryCondition;

		Runnable updateVisibilityRunnable = new Runnable()
		{
			public void run()
			{
				boolean secondCondition = secondaryCondition == null ? true : secondaryCondition.invoke();
				componentToToggle.setVisible(trigger.isShowing() && secondCondition);
			}
		};

		VisibilityTrigger(JComponent trigger, JComponent componentToToggle, MiscAWT.Invocation<Boolean> secondaryCondition)
		{
			this.trigger = trigger;
			this.secondaryCondition = secondaryCondition;
			this.componentToToggle = componentToToggle;

			// The first evaluation is queued on the event thread rather than run during
			// construction.
			SwingUtilities.invokeLater(updateVisibilityRunnable);
		}

		public void hierarchyChanged(HierarchyEvent e)
		{
			SwingUtilities.invokeLater(updateVisibilityRunnable);
		}

		/**
		 * Recomputes at once when called on the event thread, otherwise queues the same update.
		 */
		public void refresh() {

			if (SwingUtilities.isEventDispatchThread()) {
				updateVisibilityRunnable.run();
			}
			else
				SwingUtilities.invokeLater(updateVisibilityRunnable);

		}
	}

	/**
	 * Adds a control to the footer
	 */
	public void addFooterControl(JComponent jc, int position)
	{
		addFooterControl(jc, position, null);
	}

	public void addFooterControl(JComponent jc, int position, JComponent visibilityTrigger)
	{
		addFooterControl(jc, position, visibilityTrigger, null);
	}

	/**
	 * Adds a control to the footer tied to the visibility of another component
	 */
	public void addFooterControl(JComponent jc, int position, JComponent visibilityTrigger, MiscAWT.Invocation<Boolean> secondaryVisibilityCondition)
	{
		// An extra visibility condition is accepted only together with a trigger component; the
		// hierarchy listener is what re-evaluates it.
		if (visibilityTrigger != null)
			visibilityTrigger.addHierarchyListener(new VisibilityTrigger(visibilityTrigger, jc, secondaryVisibilityCondition));
		else if (secondaryVisibilityCondition != null)
			throw new IllegalArgumentException("the condition currently is only supported with a visibility trigger");

		// Position must be SwingConstants.LEFT, CENTER or RIGHT; any other value throws after the
		// visibility trigger has been registered.
		if (position == SwingConstants.LEFT)
			addControl(footerLeft, jc);
		else if (position == SwingConstants.CENTER)
			addControl(footerCenter, jc);
		else if (position == SwingConstants.RIGHT)
			addControl(footerRight, jc);
		else
			throw new IllegalArgumentException("unrecognized position: " + position);
	}

	private void addControl(JComponent parent, JComponent newChild)
	{
		GridBagConstraints c = new GridBagConstraints();
		// Controls fill a slot left to right: the column is the current child count, so the third
		// control in a slot gets gridx 2.
		c.gridx = parent.getComponentCount();
		c.gridy = 0;
		c.weightx = 1.0;
		c.weightx = 1.0;
		c.insets = new Insets(3, 3, 3, 3);
		parent.add(newChild, c);

		// Buttons get the round-rect look except on Windows, where they are only made non-opaque.
		if (newChild instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton) newChild;
			if (!OSTricks.usingWindows)
				button.setUI(new RoundRectButtonUI());
			else
				button.setOpaque(false);
		}
	}

	public final void addFooterControls(JComponent jc[], int position)
	{
		for (int i = 0; i < jc.length; i++)
			addFooterControl(jc[i], position);
	}

	public final void addMenuItem(JMenuItem menuItem)
	{
		addMenuItem(menuItem, null);
	}

	/**
	 * Un-highlights the previous item, focuses and arms the new one, and shows its card; a null
	 * argument just clears the highlight and leaves the card panel as it was.
	 */
	protected void setIndicatedMenuItem(AbstractButton b)
	{
		if (indicatedButton != null)
		{
			indicatedButton.getModel().setRollover(false);
			indicatedButton.getModel().setArmed(false);
		}

		indicatedButton = b;

		if (indicatedButton != null)
		{
			indicatedButton.grabFocus();
			indicatedButton.getModel().setRollover(true);
			indicatedButton.getModel().setArmed(true);

			Object key = indicatedButton.getClientProperty(SUBPANEL_KEY);
			// Items with no card name, and disabled items, show the "empty" card; CardLayout
			// ignores a name it doesn't have, so this does nothing until some item was added
			// without a subpanel.
			if (key == null || !indicatedButton.isEnabled())
				key = "empty";

			cardLayout.show(cardPanel, key.toString());

			// keep re-applying the highlight for a short while after the switch
			SwingUtilities.invokeLater(new Runnable()
			{
				long startTime = System.currentTimeMillis();
				public void run()
				{
					if (indicatedButton != null)
					{
						indicatedButton.getModel().setRollover(true);
						indicatedButton.getModel().setArmed(true);
					}
					if (System.currentTimeMillis() - startTime < 500)
						SwingUtilities.invokeLater(this);
				}
			});
		}
	}

	public void setRolloverTriggersSelection(boolean triggersSelection)
	{
		this.rolloverTriggersSelection = triggersSelection;
	}

	public void addMenuItem(JMenuItem menuItem, JComponent rightPanel)
	{
		// The shared "empty" card is created lazily, on the first item added without a subpanel.
		if (rightPanel == null && emptyPanel == null)
		{
			emptyPanel = new JPanel();
			emptyPanel.setBackground(rightBackground);
			cardPanel.add(emptyPanel, "empty");
		}

		if (menuItem instanceof LocalizedMenuItem)
		{
			LocalizedMenuItem lmi = (LocalizedMenuItem) menuItem;
			lmi.setSuffix(lmi.getSuffix() + "    ");
		}
		menuItem.setFocusable(true);
		menuItem.setFocusPainted(true);

		JLabel overlay = null;

		// Items with a subpanel get a right-pointing arrow laid over their east edge, placed by a
		// GridBagLayout installed on the menu item itself.
		if (rightPanel != null)
		{
			final JLabel label = new JLabel(normalArrow);
			overlay = label;
			overlay.setBorder(new EmptyBorder(0, 0, 0, 5));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			menuItem.setLayout(new GridBagLayout());
			menuItem.add(overlay, c);

			// On Mac the arrow switches to the selection-colour icon while the item is armed.
			if (OSTricks.usingMac)
			{
				menuItem.getModel().addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						ButtonModel model = (ButtonModel) e.getSource();
						Icon icon = model.isArmed() ? highlightedArrow : normalArrow;
						label.setIcon(icon);
					}
				});
			}

			// The default panel's item gets the "default" card and becomes the initial indicated
			// item; other subpanels are named by the card count before adding, so with "empty" and
			// "default" present the next card is "2".
			String key;
			if (rightPanel == defaultPanel)
			{
				key = "default";
				indicatedButton = menuItem;
			}
			else
			{
				key = cardPanel.getComponentCount() + "";
			}

			menuItem.putClientProperty(SUBPANEL_KEY, key);
			cardPanel.add(rightPanel, key);
			rightPanel.setOpaque(true);
			rightPanel.setBackground(rightBackground);

			// The default panel is shown straight away so the right pane isn't blank before any
			// selection.
			if (rightPanel == defaultPanel && defaultPanel != null)
			{
				cardLayout.show(cardPanel, key);
			}
		}

		addMenuItem2(menuItem);
	}

	/**
	 * Shared wiring for items and separators: focus, mouse and key listeners, plus placement in
	 * the next row of the item column.
	 */
	private void addMenuItem2(JComponent jc)
	{
		jc.setOpaque(false);
		jc.addFocusListener(focusListener);
		jc.addMouseListener(mouseListener);
		jc.addMouseMotionListener(mouseListener);
		jc.addKeyListener(new FocusArrowListener()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Space and Enter click the focused button and consume the key; other keys go to
				// FocusArrowListener.
				if ((e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) && e.getSource() instanceof AbstractButton)
				{
					AbstractButton b = (AbstractButton) e.getSource();
					b.doClick();
					e.consume();
				}
				else
					super.keyPressed(e);
			}
		});

		if (jc instanceof AbstractButton)
		{
			final AbstractButton button = (AbstractButton) jc;

			// Item backgrounds paint only while armed, which draws the highlight behind the
			// selected item.
			button.getModel().addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent evt)
				{
					ButtonModel model = (ButtonModel) evt.getSource();
					button.setOpaque(model.isArmed());
				}
			});
		}

		GridBagConstraints c = new GridBagConstraints();
		// Rows follow the current child count, so items and separators stack in the order added.
		c.gridy = menuPanel.getComponentCount();
		c.gridx = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		menuPanel.add(jc, c);

		// Accelerators are ignored or removed for items placed in this panel.
		if (jc instanceof LocalizedMenuItem)
			((LocalizedMenuItem) jc).setIgnoreAccelerator(true);
		else if (jc instanceof JMenuItem)
			((JMenuItem) jc).setAccelerator(null);
	}

	/**
	 * Separators pass through the same wiring as items, so they take a row and receive the
	 * listeners too.
	 */
	public JSeparator addMenuSeparator()
	{
		JSeparator s = new JSeparator();
		addMenuItem2(s);
		return s;
	}

	/**
	 * Must run before addMenuItem is given the same panel, since addMenuItem compares against
	 * defaultPanel to pick the "default" card name.
	 */
	protected final void setDefaultPanel(JComponent jc)
	{
		jc.setBackground(rightBackground);
		defaultPanel = jc;
		cardPanel.add(jc, "default");
	}

	protected abstract void updateControls();

	/**
	 * Compacts the custom-directory slots 0 to 49 into consecutive slots from 0, keeping their
	 * order: values in slots 2 and 7 end up in slots 0 and 1 and every other slot in that range is
	 * cleared. Slots from 50 up are not touched.
	 */
	protected void cleanCustomDirectories()
	{
		ArrayList<String> storedCustomDirectories = new ArrayList<String>();

		for (int i = 0; i < 50; i++)
		{
			String storedCustomDirectory = PreferenceManager.roaming.getString(CUSTOM_DOC_KEY + i, null);
			if ( storedCustomDirectory != null)
			{
				storedCustomDirectories.add( storedCustomDirectory);
				PreferenceManager.roaming.setString(CUSTOM_DOC_KEY + i, null);
			}
		}

		for (int i = 0; i < storedCustomDirectories.size(); i++)
		{
			PreferenceManager.roaming.setString(CUSTOM_DOC_KEY + i, storedCustomDirectories.get(i));
		}
	}

	protected LocationSubpanel.LocationSection addK12ShareSection(
		final ApplicationFrame<?> appFrame,
		final LocationSubpanel openSubpanel,
		final IOLocationFilter docFilter,
		K12ShareSidebarLocation k12ShareLoc,
		final IOLocationListListener commitListener,
		int index,
		Dimension iconDimension)
	{
		// The section can be added only once per menu; a second call throws IllegalStateException.
		if (k12ShareOpenSection != null)
			throw new IllegalStateException();

		try
		{
			// The location built with a null argument must be a K12ShareRootLocation; any other
			// type throws ClassCastException, which the catches below don't handle. The
			// k12ShareLoc parameter shadows the field of the same name, which this method does not
			// assign.
			final K12ShareRootLocation k12ShareRootLocation = (K12ShareRootLocation) k12ShareLoc.createIOLocation(null);
			LocationSubpanel.Header k12HeaderOpenHeader =
				new LocationSubpanel.Header(K12SHARE, true, false, openSubpanel, null);
			// A negative index appends the section after the existing ones.
			if (index < 0)
				index = openSubpanel.getSectionCount();
			k12ShareOpenSection = openSubpanel.insertSection(
										k12HeaderOpenHeader,
										k12ShareRootLocation,
										iconDimension,
										K12SHARE_EMPTY,
										docFilter,
										commitListener,
										index);

			return k12ShareOpenSection;

		}
		catch (CredentialsException e)
		{
			ErrorManager.println(e);
		}
		catch (IOException ioe)
		{
			// Other I/O failures show an error dialog later, except
			// IncompleteK12ShareDomainException, which, like every I/O failure here, is logged and
			// yields null.
			if (!(ioe instanceof IncompleteK12ShareDomainException))
			{
				DialogManager.showLater(appFrame, new Runnable()
					{
						public void run()
						{
							String message = Strings.Get("WebBlenderProjectMenu.K12ShareError");
							MessageDialog.showMessageDialog(appFrame, message);
						}
					});
			}
			ErrorManager.println(ioe);
		}

		return null;
	}

	/**
	 * Removes one custom-directory entry: releases the security-scoped bookmark for the stored
	 * path, then clears that preference slot, leaving a gap that cleanCustomDirectories can later
	 * compact.
	 */
	public class RemoveListener implements ActionListener
	{
		int prefKeyIndex = -1;

		public RemoveListener(int prefKeyIndex)
		{
			this.prefKeyIndex = prefKeyIndex;
		}

		public void actionPerformed(ActionEvent e)
		{
			String filePath = PreferenceManager.roaming.getString( CUSTOM_DOC_KEY + prefKeyIndex, null);
			SecurityScopedBookmark.releaseBookmarkForFile(filePath);
			PreferenceManager.roaming.setString( CUSTOM_DOC_KEY + prefKeyIndex, null);
		}
	}
}
