/*
 * Builds a Swing side panel that lists saved locations for an open or save pane, with add, remove
 * and edit buttons in a row beneath the list. Entries are read from roaming preferences under a
 * key chosen from the pane's type, falling back to configured defaults and system folders,
 * filtered by the supported location types, and written back after every add, edit or remove.
 * Selecting an entry starts a LoadLocationRunnable, which may ask for a password, connects, and
 * appends the result to the pane's location history. History changes in turn reselect the matching
 * entry, and the adjustingSidebar counter keeps those two syncs from re-entering each other.
 * Session passwords, save listeners and the thread counter are static, so every sidebar in the
 * process shares them.
 */
package com.t4l.io.novel;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.ftp.FTPException;
import com.t4l.io.location.sidebar.AuthenticatingSidebarLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.MediaServerSidebarLocation;
import com.t4l.io.location.sidebar.RecentDocumentSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.plaf.AquaSourceListUI;
import com.t4l.plaf.AquaSpinningProgressBarUI;
import com.t4l.plaf.FilledButtonUI;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.plaf.LocationPaneUI;
import com.t4l.plaf.SourceListLocationRenderer;
import com.t4l.plaf.SquareButtonUI;
import com.t4l.plaf.VistaSourceListUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.QDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.location.LocationPane;
import com.t4l.swing.location.OpenLocationPane;
import com.t4l.swing.location.SaveLocationPane;
import com.t4l.swing.resources.GearIcon;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ButtonUI;

public class NovelSidebar extends JPanel {
	private static final long serialVersionUID = 1L;

	final static Strings strings = Strings.getDefaultStrings();

	/**
	 * Each button glyph is padded into this 20 by 16 box, so the 8 by 8 plus and minus icons and
	 * the 12-pixel gear all give buttons of the same size.
	 */
	private final static Rectangle iconSize = new Rectangle(0, 0, 20, 16);

	/**
	 * The LocationPane that uses this sidebar.
	 */
	protected final LocationPane locationPane;

	/**
	 * The list of sidebar directories.
	 */
	protected final ObservableList<SidebarLocation> sidebarDirectories = new ObservableList<SidebarLocation>();

	/**
	 * a flag to indicate whether the UI is adjusting itself to the underlying
	 * model.
	 */
	private int adjustingSidebar = 0;

	/**
	 * The sidebar list.
	 */
	public final JList list = new JList(sidebarDirectories.getListModelView(true));

	/**
	 * A control row of buttons.
	 */
	protected final JPanel controlRow = new JPanel(new GridBagLayout());

	/**
	 * The button used to add a new sidebar location.
	 */
	protected final LocalizedButton addLocationButton = new LocalizedButton(new PaddedIcon(
			new com.t4l.swing.resources.PlusIcon(8, 8), iconSize));

	/**
	 * The button used to edit an existing sidebar location.
	 */
	protected final LocalizedButton editLocationButton = new LocalizedButton(new PaddedIcon(new com.t4l.swing.resources.GearIcon(12, null),
			iconSize));

	/**
	 * The button used to remove an existing sidebar location.
	 */
	protected final LocalizedButton removeLocationButton = new LocalizedButton(new PaddedIcon(new com.t4l.swing.resources.MinusIcon(8, 8),
			iconSize));

	/**
	 * The scrollpane that holds the sidebar.
	 */
	protected JScrollPane scrollPane = new JScrollPane(list);

	/**
	 * The supported classes that can be added to a particular sidebar. If
	 * empty, then everything is supported.
	 */
	protected ObservableList<Class<?>> supportedSidebarLocationTypes = new ObservableList<Class<?>>();

	/**
	 * Passes loadDirectories as true, so the list is filled from preferences during construction.
	 */
	public NovelSidebar(LocationPane locationPane) {
		this(locationPane, true);
	}

	/**
	 * @param locationPane The LocationPane that uses this sidebar
	 * @param loadDirectories true to load the sidebar directories contents, or
	 *        false to leave the sidebar empty
	 */
	public NovelSidebar(LocationPane locationPane, boolean loadDirectories) {
		super(new GridBagLayout());
		this.locationPane = locationPane;

		// Only when the pane has no key yet is one assigned: "open" for open panes and "save" for
		// save panes. Any other pane keeps null, and loading, saving and the additions check then
		// fall back to "sidebar.loc".
		String prefKey = (String) locationPane.getClientProperty("sidebarPreferenceKey");
		if (prefKey == null) {
			// Base this on the type of panel we have.
			if (locationPane instanceof OpenLocationPane) {
				locationPane.putClientProperty("sidebarPreferenceKey", "open");
			}
			if (locationPane instanceof SaveLocationPane) {
				locationPane.putClientProperty("sidebarPreferenceKey", "save");
			}
		}

		if (loadDirectories) {
			// Loading runs before the buttons are configured, so the updateVisibility call it
			// triggers sees the add button still enabled.
			loadSidebarDirectories();
		}

		if (OSTricks.usingMac) {
			list.setUI(new AquaSourceListUI());
		} else {
			list.setUI(new VistaSourceListUI());
			// The fixed 22-pixel row height is set only for the non-Mac source list UI.
			list.setFixedCellHeight(22);
		}
		// The superclass receives the nickname string in place of the location object, so the row
		// text is the nickname; the location's own icon is then set on the returned label.
		// isCategory returns false, so no row is drawn as a category.
		list.setCellRenderer(new SourceListLocationRenderer(locationPane.getGraphicCache(), list) {
			@Override
			protected boolean isCategory(Object o) {
				return false;
			}
			@Override
			protected JLabel getRenderer(Object o, boolean isSelected) {
				Object o2 = o;
				if (o instanceof SidebarLocation) {
					o2 = ((SidebarLocation) o).getNickname();
				}
				JLabel label = super.getRenderer(o2,isSelected);
				if (o instanceof SidebarLocation) {
					Icon i = ((SidebarLocation) o).getIcon();
					label.setIcon(i);
				}
				return label;
			}
		});

		// Each selection change tries to load the chosen entry. syncSelectedDirectoryToSidebar
		// returns early while adjustingSidebar is raised, so selections made by the code itself do
		// not start a load.
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				syncSelectedDirectoryToSidebar();
			}
		});
		removeLocationButton.addActionListener(buttonListener);
		addLocationButton.addActionListener(buttonListener);
		editLocationButton.addActionListener(buttonListener);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The scroll pane is rebuilt around the configured list, replacing the one made by the
		// field initializer; all later layout uses this instance.
		scrollPane = new JScrollPane(list);

		setPreferredSize(new Dimension(150, 240));
		setMinimumSize(new Dimension(120, 200));

		GridBagConstraints c = new GridBagConstraints();
		// In the control row the three buttons sit at gridx 0, 1 and 2 with weightx 0, so they
		// keep their natural width. The filler added at gridx 3 gets weightx 1 and takes all the
		// remaining width.
		c.gridx =
			c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;

		// Setup the control row.
		controlRow.add(addLocationButton, c);
		++c.gridx;
		controlRow.add(removeLocationButton, c);
		++c.gridx;
		controlRow.add(editLocationButton, c);
		++c.gridx;
		c.weightx = 1;
		c.fill = GridBagConstraints.BOTH;

		// Disabled filler button that is given the same UI as the real buttons, so the row draws
		// as one continuous strip.
		JButton fluff = new JButton();
		fluff.setEnabled(false);

		// Mac uses the gradient UI and other platforms the square UI; both variants paint focus
		// inside the button and draw with SrcOver compositing.
		ButtonUI ui;
		if (OSTricks.usingMac) {
			ui = new GradientButtonUI() {
				public PaintFocus getFocusPainting(AbstractButton b) {
					return PaintFocus.INSIDE;
				}
				protected Composite getComposite(AbstractButton b) {
					return AlphaComposite.SrcOver;
				}
			};
		} else {
			ui = new SquareButtonUI() {
				public PaintFocus getFocusPainting(AbstractButton b) {
					return PaintFocus.INSIDE;
				}
				protected Composite getComposite(AbstractButton b) {
					return AlphaComposite.SrcOver;
				}
			};
		}
		// All four buttons, including the filler, get identical segment position properties, so
		// the shared UI treats them alike.
		addLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		editLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		removeLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		fluff.putClientProperty("JButton.segmentVerticalPosition", "middle");

		addLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		editLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		removeLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		fluff.putClientProperty("JButton.segmentHorizontalPosition", "middle");

		// One ButtonUI instance is shared by all four buttons.
		addLocationButton.setUI(ui);
		editLocationButton.setUI(ui);
		removeLocationButton.setUI(ui);
		fluff.setUI(ui);

		controlRow.add(fluff, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// The viewport and the vertical scroll bar are added as separate cells rather than the
		// scroll pane itself. Viewport at (0,0) fills and stretches; the scroll bar goes to (1,0);
		// the control row goes to gridy 2 with REMAINDER width, so it spans beneath both the list
		// and its scroll bar.
		add(scrollPane.getViewport(), c);
		c.gridy++;
		c.weighty = 0;

		// gridy is incremented twice, so the control row lands on row 2 and row 1 stays empty. The
		// gridwidth of 2 is overwritten by REMAINDER on the next line.
		c.gridy++;
		c.gridwidth = 2;

		c.gridwidth = GridBagConstraints.REMAINDER;
		add(controlRow, c);

		c.gridy = 0;
		c.gridx++;
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0;
		add(scrollPane.getVerticalScrollBar(), c);
		// The panel takes over the scroll pane's border, since the scroll pane itself is never
		// added.
		setBorder(scrollPane.getBorder());

		// Whenever the pane navigates, the entry that matches the new location is highlighted; the
		// direct call below applies the same match once for the current location.
		locationPane.getLocationHistory().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				syncSidebarToSelectedDirectory();
			}
		});
		syncSidebarToSelectedDirectory();

		String key = (String) locationPane.getClientProperty("sidebarPreferenceKey");
		if (key == null) {
			key = "sidebar.loc";
		}

		// Additions are turned off either for all sidebars or only for this key, for example
		// "open.disableAdditions". Because updateVisibility requires the add button to be enabled,
		// turning additions off also hides the whole sidebar.
		if (PreferenceManager.roaming.getBoolean("sidebar.disableAllAdditions", false) ||
				PreferenceManager.roaming.getBoolean(key + ".disableAdditions", false)) {
			setAddLocationEnabled(false);
		}
		addLocationButton.setToolTipText(strings.get("NovelSidebar.AddLocationTip"));
		editLocationButton.setToolTipText(strings.get("NovelSidebar.EditLocationTip"));
		removeLocationButton.setToolTipText(strings.get("NovelSidebar.RemoveLocationTip"));
	}
	/**
	 * Visibility is recomputed here because it depends on whether the add button is enabled.
	 */
	public void setAddLocationEnabled(boolean b) {
		addLocationButton.setEnabled(b);
		updateVisibility();
	}
	/**
	 * Before copying the list into a new array, this getter writes back into sidebarDirectories:
	 * each entry is compared with every session-password key by exact runtime class and by name,
	 * so the list model itself ends up holding the credentialed instances.
	 */
	public SidebarLocation[] getSidebarLocations() {
		for (int i = 0; i < sidebarDirectories.size(); i++) {
			SidebarLocation location = sidebarDirectories.get(i);
			Class<? extends SidebarLocation> locationClass = location.getClass();
			// Any location of the same class and name that has a session password replaces the
			// stored entry, so callers see the instance carrying the entered credentials; if several
			// such keys share a class and name, the last one iterated wins.
			for (AuthenticatingSidebarLocation authenticatedLocation : sessionPasswords.keySet()) {
				if (locationClass.equals(authenticatedLocation.getClass())
						&& Objects.equals(authenticatedLocation.getName(), ((AuthenticatingSidebarLocation) location).getName())) {
					sidebarDirectories.set(i, (SidebarLocation) authenticatedLocation);
				}
			}
		}
		return sidebarDirectories.toArray(new SidebarLocation[sidebarDirectories.size()]);
	}
	/**
	 * An empty supported-type list accepts every location; otherwise a location passes when any
	 * listed type isInstance of it, so subclasses pass too. For example, with types
	 * {FileSidebarLocation}, file entries are kept and FTP entries are dropped. setAll then
	 * replaces the whole contents in one call.
	 */
	public void setSidebarLocations(SidebarLocation[] locs) {
		List<SidebarLocation> filteredList = new ObservableList<SidebarLocation>();
		for (SidebarLocation l : locs) {
			boolean pass = false;
			if (supportedSidebarLocationTypes.size() == 0) {
				pass = true;
			} else {
				for (Class<?> type : supportedSidebarLocationTypes) {
					if (type.isInstance(l)) {
						pass = true;
					}
				}
			}
			if (pass) {
				filteredList.add(l);
			}
		}
		sidebarDirectories.setAll(filteredList);
		updateVisibility();
	}

	/**
	 * The sidebar is shown only when it holds a number of entries other than 1 and additions are
	 * enabled. With one entry it is hidden, and with zero entries and additions enabled it stays
	 * visible so a location can be added. Whenever it is hidden, a background thread waits for the
	 * window to appear and then selects row 0, which loads that entry through the selection
	 * listener.
	 */
	private void updateVisibility() {
		boolean b = sidebarDirectories.size() != 1 && addLocationButton.isEnabled();
		setVisible(b);
		if (!b) {
			// Wait until the window is visible, then select the first location.
			Thread t = new Thread() {
				public void run() {
					while (true) {
						MiscAWT.Invocation<Boolean> i = new MiscAWT.Invocation<Boolean>() {
							public Boolean invoke() {
								Window w = SwingUtilities.getWindowAncestor(NovelSidebar.this);
								if (w != null && w.isVisible()) {
									list.setSelectedIndex(0);
									return true;
								} else {
									return false;
								}
							}
						};
						// The window check and the selection are wrapped in an Invocation handed
						// to MiscAWT.invokeAndWait, and its Boolean result decides whether to keep
						// polling.
						boolean b = MiscAWT.invokeAndWait(i);
						if (b) {
							break;
						} else {
							try {
								Thread.sleep(250);
							} catch (Exception ex) {
								Thread.yield();
							}
						}
					}
				}
			};
			t.start();
		}
	}

	/**
	 * Existing entries are refiltered through a get and set round trip. Entries dropped here are
	 * gone from the list, so widening the types later does not bring them back unless the
	 * directories are reloaded.
	 */
	public void setSidebarLocationTypes(Class<?>[] types) {
		this.supportedSidebarLocationTypes.setAll(types);
		// This will filter out any locations that may have been added that
		// aren't supported.
		setSidebarLocations(getSidebarLocations());
	}
	/**
	 * Returns a new array, so changes to it do not affect the supported types.
	 */
	public Class<?>[] getSidebarLocationTypes() {
		return supportedSidebarLocationTypes.toArray(new Class[supportedSidebarLocationTypes.size()]);
	}
	private ActionListener failureHandler;

	/**
	 * When a handler is set, load failures reach it as an ActionEvent whose source is the
	 * exception and whose command is "failure", in place of the error dialog. FTPException always
	 * goes to the handler, while CredentialsException never does.
	 */
	public void setFailureHandler(ActionListener failureHandler) {
		this.failureHandler = failureHandler;
	}

	/**
	 * Refreshes the set of sidebar directories from the app settings.
	 */
	public void refreshSidebarDirectories() {
		// Reloading replaces every entry, so any location added through addSidebarLocation without
		// a save is dropped.
		loadSidebarDirectories();
	}

	/**
	 * Loads the sidebar directories from a configuration setting.
	 */
	protected void loadSidebarDirectories() {
		// Entries are gathered into a fresh list and applied in the finally block, so whatever was
		// collected before an exception is still filtered and shown.
		List<SidebarLocation> newSidebarDirectories = new ObservableList<SidebarLocation>();
		boolean addAppDefaults = false;
		// Image save panes never get the K12 share entry. For other panes the flag is cleared as
		// soon as a stored K12 entry is read, so at most one such entry is taken from preferences
		// and the default one appended later is skipped.
		boolean addK12Share = !(locationPane instanceof ImageSaveLocationPane);

		try {
			int ctr = 0;
			String s;
			String key = (String) locationPane.getClientProperty("sidebarPreferenceKey");
			if (key == null) {
				key = "sidebar.loc";
			}

			// Entries are stored under the key followed by a counter. For example, with key
			// "open", open0 and open1 set and open2 absent, two entries are read. Reading also
			// stops at an empty string.
			s = PreferenceManager.roaming.getString(key + ctr, null);

			// If the user list has no first entry, the "default.sidebar.loc" series is read
			// instead, and only then can sidebar.includeAppDefaults (true unless set) request the
			// app defaults. When user entries exist, defaults are added only if none of them
			// parse.
			if (s == null) {
				key = "default.sidebar.loc";
				s = PreferenceManager.roaming.getString(key + ctr, null);
				addAppDefaults = PreferenceManager.roaming.getBoolean("sidebar.includeAppDefaults", true);
			}

			while (s != null && s.length() > 0) {
				try {
					SidebarLocation loc = SidebarLocation.parseXML(s);
					if (loc instanceof K12ShareSidebarLocation) {
						if (addK12Share) {
							newSidebarDirectories.add(loc);
						}
						addK12Share = false;
					} else {
						newSidebarDirectories.add(loc);
					}
				} catch (Exception e) {
					String msg = e.getMessage();
					if (msg == null) {
						msg = "";
					}
					if (!msg.contains("unrecognized type")) {
						e.printStackTrace();
					}
				}
				ctr++;
				s = PreferenceManager.roaming.getString(key + ctr, null);
			}

			// If there are no sidebar locations found, or the app defaults are
			// requested, then add the defaults.
			if ((addAppDefaults) || newSidebarDirectories.size() == 0) {
				// The default block comes from the "defaultLocations.open" client property, or
				// else from paths in "defaultLocations.paths.open", or else from the system
				// folders; the Mac list also includes the home folder.
				SidebarLocation[] appDefaultLocations = (SidebarLocation[]) locationPane
						.getClientProperty("defaultLocations.open");

				if (appDefaultLocations == null) {
					String[] paths = (String[]) locationPane.getClientProperty("defaultLocations.paths.open");

					if (paths == null) {
						if (OSTricks.usingMac) {
							paths = new String[] { SystemConfiguration.mydocuments, SystemConfiguration.desktop,
									SystemConfiguration.home, SystemConfiguration.mymusic, SystemConfiguration.mypictures,
									SystemConfiguration.myvideos };
						} else {
							paths = new String[] { SystemConfiguration.mydocuments, SystemConfiguration.desktop,
									SystemConfiguration.mymusic, SystemConfiguration.mypictures, SystemConfiguration.myvideos };
						}
					}

					Vector<SidebarLocation> vector = new Vector<SidebarLocation>();
					// Null paths and paths that do not exist are skipped. Documents and desktop
					// can be neither deleted nor edited; music, videos and pictures can still be
					// deleted but not edited. A path already matched by a stored entry is not
					// added a second time.
					for (int a = 0; a < paths.length; a++) {
						if (paths[a] != null) {
							try {
								File f = new File(paths[a]);
								if (f.exists()) {
									FileSidebarLocation loc = new FileSidebarLocation();
									loc.setFilePath(paths[a]);
									if (paths[a].equals(SystemConfiguration.mydocuments) || paths[a].equals(SystemConfiguration.desktop)) {
										loc.setDeletable(false);
										loc.setEditable(false);
									} else if (paths[a].equals(SystemConfiguration.mymusic) || paths[a].equals(SystemConfiguration.myvideos)
											|| paths[a].equals(SystemConfiguration.mypictures)) {
										loc.setEditable(false);
									}
									boolean matchFound = false;
									for (SidebarLocation l : newSidebarDirectories) {
										if (l.matches(new FileLocation(new File(paths[a])))) {
											matchFound = true;
										}
									}
									if (matchFound) {
										continue;
									}
									vector.add(loc);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					try {
						// Open panes get a recent-documents entry after the folders; save panes
						// get nothing extra.
						if (locationPane instanceof OpenLocationPane) {
							try {
								RecentDocumentListLocation l = new RecentDocumentListLocation();
								vector.add(new RecentDocumentSidebarLocation(l));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (locationPane instanceof SaveLocationPane) {
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					SidebarLocation[] array = vector.toArray(new SidebarLocation[vector.size()]);
					appDefaultLocations = array;
				}

				// Extras are appended after the defaults, and the combined block is inserted at
				// index 0, ahead of the stored entries. For example, defaults [Documents,
				// Desktop], extras [X] and stored [A] give [Documents, Desktop, X, A].
				SidebarLocation[] extras = (SidebarLocation[]) locationPane
						.getClientProperty("defaultLocations.extra");
				if (extras != null) {
					SidebarLocation[] array = new SidebarLocation[extras.length + appDefaultLocations.length];
					System.arraycopy(appDefaultLocations, 0, array, 0, appDefaultLocations.length);
					System.arraycopy(extras, 0, array, appDefaultLocations.length, extras.length);
					appDefaultLocations = array;
				}
				newSidebarDirectories.addAll(0, Arrays.asList(appDefaultLocations));
			}
			// The K12 share entry is appended last only when no stored one was seen, the
			// preference is enabled, and the pane either is not a T4LSaveLocationPane or reports
			// getShowsK12Share. The factory result is used when it is non-null, otherwise a new
			// blank location; either way it is made non-deletable.
			if (addK12Share && K12SharePreference.isEnabled()) {
				if (!(locationPane instanceof T4LSaveLocationPane) ||
						((locationPane instanceof T4LSaveLocationPane) && ((T4LSaveLocationPane) locationPane).getShowsK12Share())) {
					try {
						K12ShareSidebarLocation k12ShareLoc = IOLocationFactory.getK12ShareSidebarLocation(false, SwingUtilities
								.getWindowAncestor(locationPane));
						if (k12ShareLoc == null) {
							k12ShareLoc = new K12ShareSidebarLocation();
						}
						if (k12ShareLoc != null) {
							k12ShareLoc.setDeletable(false);
							newSidebarDirectories.add(k12ShareLoc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			// The index advances only when nothing was removed, so two matching entries in a row
			// are both removed. Open panes drop FTP entries, and image save panes drop K12 share
			// entries.
			if (locationPane instanceof OpenLocationPane) {
				for (int a = 0; a < newSidebarDirectories.size();) {
					SidebarLocation loc = newSidebarDirectories.get(a);
					if (loc instanceof FTPSidebarLocation) {
						newSidebarDirectories.remove(a);
					} else {
						a++;
					}
				}
			}
			if (locationPane instanceof ImageSaveLocationPane) {
				for (int a = 0; a < newSidebarDirectories.size();) {
					SidebarLocation loc = newSidebarDirectories.get(a);
					if (loc instanceof K12ShareSidebarLocation) {
						newSidebarDirectories.remove(a);
					} else {
						a++;
					}
				}
			}
			// File entries are renamed to the localized name of their folder whenever MiscIO
			// returns one; an IOException leaves the nickname unchanged.
			for (int b = 0; b < newSidebarDirectories.size(); b++) {
				SidebarLocation loc = newSidebarDirectories.get(b);
				if (loc instanceof FileSidebarLocation) {
					try {
						File file = ((FileLocation) loc.createIOLocation(null)).getFile();
						String localizedName = MiscIO.getLocalizedName(file.getName());
						if (localizedName != null) {
							loc.setNickname(localizedName);
						}
					} catch (IOException e) {
					}
				}
			}
			// Applying the list through setSidebarLocations also applies the type filter and
			// recomputes visibility.
			setSidebarLocations(newSidebarDirectories.toArray(new SidebarLocation[newSidebarDirectories.size()]));
		}
	}

	/**
	 * Saves the current set of sidebar directories to the app settings.
	 */
	protected void saveSidebarDirectories() {
		// Serializable entries are written under consecutive keys, and non-serializable ones are
		// skipped without leaving a gap. Setting key+ctr to null afterwards ends the series for
		// the loader. For example, [A, B not serializable, C] gives key0=A, key1=C, key2=null.
		int ctr = 0;
		String key = (String) locationPane.getClientProperty("sidebarPreferenceKey");
		K12ShareSidebarLocation k12ShareSidebar = null;
		if (key == null) {
			key = "sidebar.loc";
		}

		for (int a = 0; a < sidebarDirectories.size(); a++) {
			SidebarLocation loc = sidebarDirectories.get(a);
			if (loc.isSerializable()) {
				PreferenceManager.roaming.setString(key + ctr, loc.toString(false));
				// A K12 share entry is also stored as "k12share.credentials"; if there are
				// several, the last one wins and is the one passed to the save listeners.
				if (loc instanceof K12ShareSidebarLocation) {
					k12ShareSidebar = (K12ShareSidebarLocation) loc;
					PreferenceManager.roaming.setString("k12share.credentials", k12ShareSidebar.toString(false));
				}
				ctr++;
			}
		}
		PreferenceManager.roaming.setString(key + ctr, null);
		if (k12ShareSidebar != null) {
			notifySaveListeners(k12ShareSidebar);
		}
	}
	private static ArrayList<ActionListener> saveListeners = new ArrayList<ActionListener>();

	/**
	 * Listeners are static and shared by all sidebars; a null listener is ignored.
	 */
	public static void addSaveListener(ActionListener saveListener) {
		if (saveListener != null) {
			saveListeners.add(saveListener);
		}
	}

	// Only notifies listeners if the k12ShareSidebar is different than last
	// time.
	private static K12ShareSidebarLocation lastNotifiedLocation = null;

	/**
	 * Listeners run only when the location differs by equals from the last one notified. A clone
	 * is stored, so later changes to the passed object cannot alter the comparison base.
	 */
	public static void notifySaveListeners(K12ShareSidebarLocation k12ShareSidebar) {
		if (k12ShareSidebar != null && !k12ShareSidebar.equals(lastNotifiedLocation)) {
			ActionEvent e = new ActionEvent(k12ShareSidebar, ActionEvent.ACTION_PERFORMED, "save");
			for (ActionListener l : saveListeners) {
				l.actionPerformed(e);
			}
			lastNotifiedLocation = (K12ShareSidebarLocation) k12ShareSidebar.cloneLocation();
		}
	}

	protected void removeLocation() {
		SidebarLocation s = (SidebarLocation) list.getSelectedValue();
		removeLocation(s);
	}

	/**
	 * After removal, the selection stays at the same index, which now holds the next entry, or
	 * moves back one when the last entry was removed. For example, removing index 2 of 3 leaves
	 * size 2, so index 1 is selected; an emptied list selects nothing. The selection listener may
	 * start loading the newly selected entry, and the list is then saved.
	 */
	protected void removeLocation(SidebarLocation s) {
		int index = sidebarDirectories.indexOf(s);
		if (index == -1) {
			System.err.println(s);
		}
		sidebarDirectories.remove(index);
		int size = sidebarDirectories.size();
		if (index < size) {
			list.setSelectedIndex(index);
		} else if (index == size && size != 0) {
			list.setSelectedIndex(index - 1);
		}
		syncSidebarToSelectedDirectory();

		saveSidebarDirectories();
	}

	public void editLocation() {
		SidebarLocation originalLoc = (SidebarLocation) list.getSelectedValue();
		editLocation(originalLoc);
	}

	public void editLocation(SidebarLocation originalLoc) {
		editLocation(originalLoc, null);
	}

	/**
	 * A null location throws a RuntimeException. An accepted edit is copied into the existing
	 * object with assign, so the list keeps the same instance, which is reselected and loaded
	 * again. The list is saved even when the edit is cancelled.
	 */
	public void editLocation(SidebarLocation originalLoc, Exception retryException) {
		if (originalLoc == null) {
			throw new RuntimeException("no directory selected");
		}
		SidebarLocation location = showLocationEditor(originalLoc, retryException, true);
		if (location != null) {
			originalLoc.assign(location);
			list.setSelectedValue(originalLoc, true);
			syncSelectedDirectoryToSidebar();
		}
		saveSidebarDirectories();
	}

	/**
	 * The editor dialog is parented to the window that holds the location pane.
	 */
	public SidebarLocation showLocationEditor(SidebarLocation dialogLocation, Exception retryException, boolean advanced) {
		Window w = SwingUtilities.getWindowAncestor(locationPane);
		return showLocationEditor(w, this, dialogLocation, retryException, advanced);
	}
	/**
	 * K12 share locations get their own editor, and File and FTP locations share one; any other
	 * type throws a TechnicalException. After the dialog returns, only OK yields a location. An
	 * authenticating location is then test-connected, and only a successful connection records its
	 * password for the session; an IOException is logged and the location is still returned.
	 */
	public static SidebarLocation showLocationEditor(Window w, NovelSidebar sidebar, SidebarLocation dialogLocation,
			Exception retryException, boolean advanced) {
		String dialogTitle = dialogLocation.getNickname();
		JButton okButton = DialogFooter.createOKButton();
		JButton cancelButton = DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));
		DialogFooter footer = new DialogFooter(new JComponent[0], new JComponent[] { okButton, cancelButton }, true, okButton);

		SidebarLocationEditor content;
		if (dialogLocation instanceof K12ShareSidebarLocation) {
			content = new K12ShareLocationEditor(okButton, (K12ShareSidebarLocation) dialogLocation, retryException);
		} else if (dialogLocation instanceof FTPSidebarLocation || dialogLocation instanceof FileSidebarLocation) {
			FileFTPSidebarLocationEditor sidebarLocationEditor = new FileFTPSidebarLocationEditor(sidebar, okButton);
			if (dialogLocation instanceof FTPSidebarLocation) {
				sidebarLocationEditor.assignLocation((FTPSidebarLocation) dialogLocation);
			} else {
				sidebarLocationEditor.assignLocation((FileSidebarLocation) dialogLocation);
			}
			sidebarLocationEditor.updateContents();
			sidebarLocationEditor.setAdvanced(advanced);
			content = sidebarLocationEditor;
		} else {
			throw new TechnicalException("unsupported SidebarLocation: " + dialogLocation);
		}

		QDialog qd;
		if (w instanceof Frame) {
			qd = new QDialog(((Frame) w), dialogTitle, null, content, footer, true);
		} else {
			qd = new QDialog(((Dialog) w), dialogTitle, null, content, footer, true);
		}

		qd.pack();
		qd.setLocationRelativeTo(null);
		qd.setVisible(true);
		if (footer.getLastSelectedComponent() == okButton) {
			SidebarLocation loc = content.getSidebarLocation();
			if (loc instanceof AuthenticatingSidebarLocation) {
				AuthenticatingSidebarLocation auth = (AuthenticatingSidebarLocation) loc;
				try {
					auth.createIOLocation(null);
					saveSessionPassword(auth);
				} catch (IOException ioe) {
					ErrorManager.println(ioe);
				}
			}
			return loc;
		}
		return null;
	}

	/**
	 * Any earlier entry for the same name (and, for K12 share, domain) is removed before the new
	 * one is added, so each account keeps a single session entry keyed by the latest location.
	 */
	public static void saveSessionPassword(AuthenticatingSidebarLocation sidebarLocation) {
		AuthenticatingSidebarLocation equivalentLocation = getEquivalentLocationSansPassword(sidebarLocation);
		if (equivalentLocation != null) {
			// replace any earlier entry for the same account
			sessionPasswords.remove(equivalentLocation);
		}

		sessionPasswords.put(sidebarLocation, sidebarLocation.getPassword());
	}

	// Passwords entered during this session, keyed by location.
	private static Map<AuthenticatingSidebarLocation, String> sessionPasswords = new HashMap<>();

	/**
	 * The exact key is tried first. Otherwise the password comes from the equivalent key's
	 * getPassword, not from the map value.
	 */
	public static String getSessionPassword(AuthenticatingSidebarLocation sidebarLocation) {
		String password = sessionPasswords.get(sidebarLocation);
		if (password == null) {
			AuthenticatingSidebarLocation equivalentLocation = getEquivalentLocationSansPassword(sidebarLocation);
			if (equivalentLocation != null) {
				password = equivalentLocation.getPassword();
			}
		}
		return password;
	}

	// Finds a saved location with the same name (and, for K12Share locations,
	// the same domain).
	private static AuthenticatingSidebarLocation getEquivalentLocationSansPassword(AuthenticatingSidebarLocation sidebarLocation) {
		// The first match in map iteration order is returned. A name match is enough unless both
		// sides are K12 share locations, in which case the domain must match as well.
		for (AuthenticatingSidebarLocation s : sessionPasswords.keySet()) {
			if (Objects.equals(s.getName(), sidebarLocation.getName())) {
				if (sidebarLocation instanceof K12ShareSidebarLocation && s instanceof K12ShareSidebarLocation) {
					K12ShareSidebarLocation located = (K12ShareSidebarLocation) s;
					K12ShareSidebarLocation source = (K12ShareSidebarLocation) sidebarLocation;
					if (Objects.equals(located.getDomain(), source.getDomain())) {
						return located;
					}
				} else {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * The dialog needs a Frame or Dialog ancestor; any other window type throws. Because it is
	 * modal, setVisible blocks until it closes. On OK the new location is appended and then
	 * selected, which starts its load; the list is saved on both OK and cancel.
	 */
	protected void addLocation() {
		final Window w = SwingUtilities.getWindowAncestor(locationPane);
		JDialog d;
		if (w instanceof Frame) {
			d = new JDialog((Frame) w);
		} else if (w instanceof Dialog) {
			d = new JDialog((Dialog) w);
		} else {
			throw new RuntimeException("unexpected ancestor type: " + w.getClass().getName());
		}
		d.setResizable(false);
		d.setModal(true);
		JButton okButton = DialogFooter.createOKButton();
		JButton cancelButton = DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));

		DialogFooter footer = new DialogFooter(new JComponent[0], new JComponent[] { okButton, cancelButton }, true, okButton);

		FileFTPSidebarLocationEditor editor = new FileFTPSidebarLocationEditor(this, okButton);
		d.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 10, 10, 10);
		d.getContentPane().add(editor, c);
		c.gridy++;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 10, 10);
		d.getContentPane().add(footer, c);
		d.pack();
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		if (footer.getLastSelectedComponent() == okButton) {
			try {
				sidebarDirectories.add(editor.getSidebarLocation());
				// The selection is queued for later; changing it triggers the selection listener,
				// which loads the added entry.
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						list.setSelectedIndex(sidebarDirectories.size() - 1);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		saveSidebarDirectories();
	}
	/**
	 * Routes each button's action by comparing the event source with the three buttons.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == removeLocationButton) {
				removeLocation();
			} else if (e.getSource() == addLocationButton) {
				addLocation();
			} else if (e.getSource() == editLocationButton) {
				editLocation();
			}
		}
	};

	public SidebarLocation getSidebarLocation(int i) {
		return sidebarDirectories.get(i);
	}

	public int getSidebarLocationCount() {
		return sidebarDirectories.size();
	}

	/**
	 * Appends without type filtering, saving or a visibility update; refreshSidebarDirectories
	 * discards it unless a save runs first.
	 */
	public void addSidebarLocation(SidebarLocation loc) {
		sidebarDirectories.add(loc);
	}

	public void addSidebarLocation(SidebarLocation loc, int index) {
		sidebarDirectories.add(index, loc);
	}

	/**
	 * The counter is raised before any selection change, so the selection listener returns early
	 * and the location that was just navigated to is not loaded again. The first matching entry is
	 * selected, and the remove and edit buttons follow its deletable and editable flags; with no
	 * match both buttons are disabled and the selection is cleared.
	 */
	public void syncSidebarToSelectedDirectory() {
		if (adjustingSidebar > 0) { return; }

		IOLocation loc = locationPane.getLocationHistory().getLocation();
		adjustingSidebar++;
		try {
			for (int a = 0; a < list.getModel().getSize(); a++) {
				SidebarLocation e = (SidebarLocation) list.getModel().getElementAt(a);
				if (e.matches(loc)) {
					list.setSelectedIndex(a);
					removeLocationButton.setEnabled(e.isDeletable());
					editLocationButton.setEnabled(e.isEditable());
					return;
				}
			}
			removeLocationButton.setEnabled(false);
			editLocationButton.setEnabled(false);

			// The chosen directory is not in the sidebar, so don't select
			// anything.
			list.getSelectionModel().clearSelection();
		} finally {
			adjustingSidebar--;
		}
	}
	String[] defaultFiles = new String[] { SystemConfiguration.mydocuments, SystemConfiguration.desktop };

	/**
	 * Reads SavePaneUI.defaultPath0, 1 and so on until one is missing; with none set it returns an
	 * empty array.
	 */
	protected String[] getPreferenceBasedDefaults() {
		int ctr = 0;
		Vector v = new Vector();
		String s;
		while ((s = PreferenceManager.roaming.getString("SavePaneUI.defaultPath" + ctr, null)) != null) {
			v.add(s);
			ctr++;
		}
		if (v.size() == 0) {
			return new String[0];
		} else {
			return (String[]) v.toArray(new String[v.size()]);
		}
	}
	/**
	 * Static counter that makes load thread names unique across all sidebars.
	 */
	private static int threadCtr = 0;

	/**
	 * Ignored while the code itself adjusts the list or while a selection gesture is still in
	 * progress. File locations load later on the event thread; others load on a new thread named
	 * like load "Server" (3).
	 */
	public void syncSelectedDirectoryToSidebar() {
		if (adjustingSidebar > 0 || list.getSelectionModel().getValueIsAdjusting()) { return; }
		adjustingSidebar++;
		try {
			SidebarLocation loc = (SidebarLocation) list.getSelectedValue();
			if (loc != null) {
				boolean runInEDT = (loc instanceof FileSidebarLocation);

				Runnable runnable = new LoadLocationRunnable(loc);
				if (runInEDT) {
					MiscAWT.invokeLater(runnable);
				} else {
					Thread loadThread = new Thread(runnable, "load \"" + loc.getNickname() + "\" (" + (threadCtr++) + ")");
					loadThread.start();
				}
			}
		} finally {
			adjustingSidebar--;
		}
	}

	/**
	 * Carries out one load attempt for one selected entry, doubling as the Cancellable passed to
	 * createIOLocation. While it runs, a spinner panel with a Cancel button is shown in the pane.
	 * The cancelled and finished flags each go from false to true once and never back.
	 */
	class LoadLocationRunnable implements Runnable, Cancellable {
		final SidebarLocation loc;
		private boolean cancelled = false;
		private boolean finished = false;
		private JPanel panel;
		/**
		 * Raised while setPanelVisible shows or hides the panel, so the hierarchy listener can
		 * tell those changes from the panel being removed by something else.
		 */
		private int adjustingVisibility = 0;
		/**
		 * Starts as the selected location itself; this is the object that gets connected.
		 */
		SidebarLocation workingLoc;
		Vector cancelListeners = new Vector();

		public LoadLocationRunnable(SidebarLocation loc) {
			this.loc = loc;
			workingLoc = loc;
		}
		/**
		 * Builds a 60 by 60 spinner above a Cancel button; Cancel first marks the load cancelled
		 * and then hides the panel.
		 */
		private JPanel createPanel() {
			JPanel panel = new JPanel();
			JProgressBar idler = new JProgressBar();
			idler.setUI(new AquaSpinningProgressBarUI());
			idler.setPreferredSize(new Dimension(60, 60));
			JButton cancelButton = new JButton(Strings.Get("Cancel"));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancel();
					setPanelVisible(false);
				}
			});
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.SOUTH;
			panel.add(idler, c);
			c.gridy++;
			c.anchor = GridBagConstraints.NORTH;
			panel.add(cancelButton, c);
			cancelButton.putClientProperty("JButton.buttonType", "roundRect");
			// Once the panel has been showing, losing visibility outside setPanelVisible clicks
			// Cancel unless the load is already cancelled, so leaving the panel stops the load.
			panel.addHierarchyListener(new HierarchyListener() {
				private boolean wasShowing = false;
				public void hierarchyChanged(HierarchyEvent e) {
					if (LoadLocationRunnable.this.panel.isShowing()) {
						wasShowing = true;
					} else {
						if (adjustingVisibility == 0) {
							if (wasShowing) {
								if (!isCancelled()) {
									cancelButton.doClick();
								}
							}
						}
					}
				}
			});
			return panel;
		}
		/**
		 * The same listener is never added twice.
		 */
		public void addCancelListener(ChangeListener l) {
			if (!cancelListeners.contains(l)) {
				cancelListeners.add(l);
			}
		}
		public void removeCancelListener(ChangeListener l) {
			cancelListeners.remove(l);
		}
		/**
		 * Each listener gets its own ChangeEvent; an exception is printed and the remaining
		 * listeners still run.
		 */
		protected void fireCancelListeners() {
			for (int a = 0; a < cancelListeners.size(); a++) {
				ChangeListener l = (ChangeListener) cancelListeners.get(a);
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		protected boolean getPassword() {
			if (SwingUtilities.isEventDispatchThread()) {
				final Boolean[] finished = new Boolean[1];
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						finished[0] = new Boolean(getPassword());
					}
				});
				while (finished[0] == null) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
				return finished[0].booleanValue();
			}

			// A stored session password for this exact location is copied onto it and counts as
			// success. Otherwise the editor opens in non-advanced mode: OK copies the result into
			// loc and saves the list, while cancel returns false.
			String storedPassword = null;
			storedPassword = sessionPasswords.get(loc);
			if (storedPassword != null) {
				if (loc instanceof AuthenticatingSidebarLocation) {
					AuthenticatingSidebarLocation auth = (AuthenticatingSidebarLocation) loc;
					auth.setPassword(storedPassword);
				}
				return true;
			}

			SidebarLocation location = showLocationEditor(loc, null, false);
			if (location != null) {
				loc.assign(location);
				saveSidebarDirectories();
				return true;
			} else {
				// the edit was cancelled
				return false;
			}
		}

		/**
		 * The panel is shown first and hidden in finally on every path. An authenticating location
		 * whose password is empty needs getPassword to succeed, or a UserCancelledException is
		 * thrown; it is outside the inner catch, so it leaves run after the panel is hidden.
		 */
		public void run() {
			setPanelVisible(true);
			try {
				String password = "";
				AuthenticatingSidebarLocation authLoc = (AuthenticatingSidebarLocation) (loc instanceof AuthenticatingSidebarLocation ? loc : null);

				// check our session password cache
				if (!isCancelled() && authLoc != null) {
					if (authLoc.getPassword().equals("")) {
						if (!getPassword()) { throw new UserCancelledException(); }
					}
				}
				try {
					// try to connect to the FTP or other network server
					IOLocation ioLoc = workingLoc.createIOLocation(this);
					if (!isCancelled()) {
						// A location that does not exist becomes an IOException and takes the
						// general error path. Appending to the history makes the sidebar reselect
						// the matching entry.
						if (!ioLoc.exists()) { throw new IOException("this location was not found"); }
						LocationHistory hist = locationPane.getLocationHistory();
						hist.append(ioLoc);
					}
				} catch (FTPException e2) {
					if (failureHandler != null) {
						ActionEvent event = new ActionEvent(e2, ActionEvent.ACTION_PERFORMED, "failure");
						failureHandler.actionPerformed(event);
					} else {
						System.err.println("loc: " + loc);
						System.err.println("workingLoc: " + workingLoc);
						ErrorManager.println(e2);
						String name = loc.getNickname();
						if (!isCancelled()) {
							showNotFoundDialog(loc, strings.get("NovelSavePaneUI.FTPConnectionErrorDialogTitle"), strings.get(
									"NovelSavePaneUI.FTPConnectionError", name), e2.getMessage(), e2);
						}
					}
				} catch (Exception e2) {
					// A CredentialsException always takes the logging and dialog branch, even with
					// a handler set; for a K12 share location that dialog is the editor, reopened
					// with the exception.
					if (failureHandler != null && !(e2 instanceof CredentialsException)) {
						ActionEvent event = new ActionEvent(e2, ActionEvent.ACTION_PERFORMED, "failure");
						failureHandler.actionPerformed(event);
					} else {
						System.err.println("loc: " + loc);
						System.err.println("workingLoc: " + workingLoc);
						ErrorManager.println(e2);
						if (!isCancelled()) {

							showNotFoundDialog(loc, null, null, null, e2);
						}
					}
				}
			} finally {
				setPanelVisible(false);
			}
		}
		/**
		 * Both branches run on the event thread. Hiding clears the pane's panel only while this
		 * panel is showing, then resyncs the sidebar so the selection returns to the current
		 * history location after a failure or cancel. Showing builds a fresh panel unless the load
		 * is already cancelled. Only NovelSavePaneUI and NovelOpenPaneUI are acted on.
		 */
		private void setPanelVisible(boolean b) {
			if (!b) {
				MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
					public void run() {
						adjustingVisibility++;
						try {
							LocationPaneUI ui = locationPane.getLocationPaneUI();
							if (ui instanceof NovelSavePaneUI) {
								if (panel.isShowing()) {
									((NovelSavePaneUI) ui).showPanel(null);
								}
								((NovelSavePaneUI) ui).getSidebar().syncSidebarToSelectedDirectory();
							} else if (ui instanceof NovelOpenPaneUI) {
								if (panel.isShowing()) {
									((NovelOpenPaneUI) ui).showPanel(null);
								}
								((NovelOpenPaneUI) ui).getSidebar().syncSidebarToSelectedDirectory();
							}
						} finally {
							adjustingVisibility--;
						}
					}
				});
			} else {
				MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
					public void run() {
						adjustingVisibility++;
						try {
							if (!isCancelled()) {
								panel = createPanel();
								LocationPaneUI ui = locationPane.getLocationPaneUI();
								if (ui instanceof NovelSavePaneUI) {
									((NovelSavePaneUI) ui).showPanel(panel);
								} else if (ui instanceof NovelOpenPaneUI) {
									((NovelOpenPaneUI) ui).showPanel(panel);
								}
							}
						} finally {
							adjustingVisibility--;
						}
					}
				});
			}
		}
		/**
		 * K12 share locations skip this dialog and reopen the editor with the exception. Otherwise
		 * a null title or message gets a default, with the detail text chosen by location type,
		 * and the Remove and Edit buttons appear only when the location is deletable or editable.
		 */
		private void showNotFoundDialog(final SidebarLocation loc, String dialogTitle, String boldTextMessage, String plainTextMessage,
				Exception notFoundException) {
			if (loc instanceof K12ShareSidebarLocation) {
				editLocation(loc, notFoundException);
				return;
			}

			Window parent = SwingUtilities.getWindowAncestor(locationPane);
			if (dialogTitle == null) {
				dialogTitle = strings.get("MessageDialog.ErrorTitle");
			}
			if (boldTextMessage == null) {
				String name = loc.getNickname();
				boldTextMessage = strings.get("NovelSavePaneUI.NotFound", name);
			}
			if (plainTextMessage == null) {
				if (loc instanceof FileSidebarLocation) {
					plainTextMessage = strings.get("NovelSavePaneUI.NotFoundFile");
				} else if (loc instanceof MediaServerSidebarLocation) {
					plainTextMessage = strings.get("NovelSavePaneUI.NotFoundMedia");
				} else if (loc instanceof FTPSidebarLocation) {
					plainTextMessage = strings.get("NovelSavePaneUI.NotFoundRemote");
				} else {
					plainTextMessage = "";
				}
			}
			LocalizedButton removeButton = new LocalizedButton("NovelSavePaneUI.RemoveButton");
			LocalizedButton editButton = new LocalizedButton("NovelSavePaneUI.EditButton");
			LocalizedButton okButton = new LocalizedButton("MessageDialog.OK");
			DialogFooter footer = new DialogFooter(new JComponent[0], new JComponent[] { okButton, editButton, removeButton }, true,
					okButton);

			removeButton.setVisible(loc.isDeletable());
			editButton.setVisible(loc.isEditable());

			QDialog qd;
			if (parent instanceof Frame) {
				qd = new QDialog(((Frame) parent), dialogTitle, QDialog.getIcon(QDialog.ERROR_MESSAGE), QDialog
						.createContentPanel(boldTextMessage, plainTextMessage, null, false), footer, true);
			} else {
				qd = new QDialog(((Dialog) parent), dialogTitle, QDialog.getIcon(QDialog.ERROR_MESSAGE), QDialog.createContentPanel(
						boldTextMessage, plainTextMessage, null, false), footer, true);
			}
			qd.pack();
			qd.setLocationRelativeTo(parent);
			qd.setVisible(true);
			// After the dialog closes, a resync is queued so the sidebar highlights the current
			// location again; an edit or removal then runs on the event thread.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					syncSidebarToSelectedDirectory();
				}
			});
			if (footer.getLastSelectedComponent() == editButton) {
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						editLocation(loc);
					}
				});
			} else if (footer.getLastSelectedComponent() == removeButton) {
				MiscAWT.runInEventDispatchThread(false, new Runnable() {
					public void run() {
						removeLocation(loc);
					}
				});
			}
		}
		/**
		 * Only the first call returns true and notifies the cancel listeners; later calls return
		 * false.
		 */
		public boolean cancel() {
			if (cancelled) { return false; }
			cancelled = true;
			fireCancelListeners();
			return true;
		}
		public boolean isCancelled() {
			return cancelled;
		}
		/**
		 * Same one-shot rule as cancel, without listeners.
		 */
		public boolean finish() {
			if (finished) { return false; }
			finished = true;
			return true;
		}
		public boolean isFinished() {
			return finished;
		}
	}
}
