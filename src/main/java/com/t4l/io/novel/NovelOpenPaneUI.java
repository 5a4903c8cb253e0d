/*
 * Builds the "open" variant of a file-chooser pane: a navigation row (up button and path combo
 * box), a sidebar, a card panel holding a tile browser, and a footer with browse, new-folder, open
 * and cancel buttons. The tile browser orders entries with locComparator and labels them without
 * suffixes. Navigation is policed by a shared change listener that steps the history back whenever
 * it lands on a restricted location; the same restriction test disables the up button. A
 * successful commit records the current directory in a static field, and getDefaultDirectory reads
 * it first, falling back through preferences, the documents folder, sidebar entries and finally
 * the home directory. The combo box is filled off the event thread by LoadPathThread and refreshed
 * on the event thread only while the location it was loaded for is still current.
 */
package com.t4l.io.novel;

import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.CombinedLocation;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.plaf.AquaTileLocationBrowserUI;
import com.t4l.plaf.IOLabelCellRenderer;
import com.t4l.plaf.LocationBrowserUI;
import com.t4l.plaf.OpenLocationPaneUI;
import com.t4l.plaf.TileLocationBrowserUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.location.IOLocationTileList;
import com.t4l.swing.location.LocationPane;
import com.t4l.util.GroupPolicy;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class NovelOpenPaneUI extends OpenLocationPaneUI {
    private static final Strings strings = Strings.getDefaultStrings();
    /**
     * Static, so the directory from the last successful open is shared by every instance and is
     * what getDefaultDirectory tries first.
     */
    protected static File lastDirectoryShown;
    protected CardLayout contentLayout;
    protected JPanel contentPanel;
    NovelSidebar sidebar;
    /**
     * Gates the up button and combo box; each one is shown only when this is true and its own
     * roaming preference also allows it.
     */
    boolean displayNavigationRow = true;
    DialogFooter footer;
    boolean browseButtonVisible = true;
    LocalizedButton browseButton = new LocalizedButton("NovelFileChooser.Browse");

    /**
     * Orders browser entries: two CombinedLocations first by sorting weight, then by lower-cased
     * name; otherwise folders come before non-folders, then lower-cased name decides. For example,
     * a folder "zeta" sorts before a file "alpha", while "Notes" and "notes" compare equal (0).
     */
    Comparator<IOLocation> locComparator = new Comparator<IOLocation>() {
        public int compare(IOLocation loc1, IOLocation loc2) {
            int comparison = 0;
            if (loc1 instanceof CombinedLocation && loc2 instanceof CombinedLocation) {
                float w1 = ((CombinedLocation) loc1).getSortingWeight(loc1);
                float w2 = ((CombinedLocation) loc2).getSortingWeight(loc2);
                comparison = Float.compare(w1, w2);

                if (comparison == 0) {
                    // sort by file name
                    String n1 = loc1.getName().toLowerCase();
                    String n2 = loc2.getName().toLowerCase();
                    comparison = n1.compareTo(n2);
                }
            }

            // Also reached when both are CombinedLocations with equal weight and equal lower-cased
            // names, so the folder rule and the name rule still get a chance to break the tie.
            if (comparison == 0) {
                // sort folders first
                if (loc1.isDirectory() && !loc2.isDirectory()) {
                    comparison = -1;
                } else if (!loc1.isDirectory() && loc2.isDirectory()) {
                    comparison = 1;
                }
            }

            if (comparison == 0) {
                // sort by file name
                String n1 = loc1.getName().toLowerCase();
                String n2 = loc2.getName().toLowerCase();
                comparison = n1.compareTo(n2);
            }

            return comparison;
        }
    };

    public NovelOpenPaneUI(LocationPane locationPane) {
        super(locationPane);

        sidebar = new NovelSidebar(locationPane);

        // Replaces the browser's UI so the tile view uses locComparator for ordering and a
        // renderer whose label text comes from MiscIO.getFileNameWithoutSuffix instead of the full
        // location name.
        browser.setUI(new AquaTileLocationBrowserUI(browser) {
            @Override
            protected Comparator<IOLocation> getLocationComparator() {
                return locComparator;
            }

            @Override
            protected ListCellRenderer getListCellRenderer() {
                return new IOLocationTileList.BasicTileCellRenderer(browser.getGraphicCache(), thumbnail) {
                    @Override
                    protected void format(IOLocation loc, JLabel label) {
                        String name = MiscIO.getFileNameWithoutSuffix(loc.getName());
                        label.setText(name);
                    }
                };
            }
        });

        upButton.setIcon(NovelSavePaneUI.backArrowIcon);
        upButton.setBorderPainted(false);
        upButton.setContentAreaFilled(false);

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browseForFile();
            }
        });

        // Attaches the shared static listener to this pane's history, so moving into a restricted
        // location is undone right after it happens.
        locationPane.getLocationHistory().addChangeListener(restrictedChangeListener);
    }

    public void addSidebarLocation(SidebarLocation loc) {
        getSidebar().addSidebarLocation(loc);
    }

    public NovelSidebar getSidebar() {
        return sidebar;
    }

    /**
     * Supplies unique card names ("panel0", "panel1", ...) so each panel added through showPanel
     * gets its own key in the CardLayout.
     */
    private int panelCtr = 0;

    /**
     * Null returns to the "browser" card; any other panel is added as a new card and shown.
     * contentLayout and contentPanel are created in installGUI, so this must not be called before
     * that has run.
     */
    public void showPanel(JPanel panel) {
        if (panel == null) {
            contentLayout.show(contentPanel, "browser");
        } else {
            String key = "panel" + (panelCtr++);
            contentPanel.add(panel, key);
            contentLayout.show(contentPanel, key);
        }
    }

    /**
     * A cancelled dialog (null file) leaves the pane untouched; otherwise the chosen file becomes
     * the selection and the commit button is clicked programmatically, so the usual commit
     * handling, including commitButtonPressed, runs.
     */
    public void browseForFile() {
        Window parent = SwingUtilities.getWindowAncestor(locationPane);
        File file = getBrowsedFile(parent);

        if (file == null) {
            return;
        }

        locationPane.getSelectionModel().setSelection(new FileLocation(file));
        commitButton.doClick();
    }

    public void setBrowseButtonVisible(boolean visible) {
        browseButtonVisible = visible;
        updateBrowseButtonVisibility();
    }

    public void setNavigationRowVisible(boolean visible) {
        displayNavigationRow = visible;
        updateDirectoryControls();
    }

    private void updateBrowseButtonVisibility() {
        browseButton.setVisible(browseButtonVisible);
    }

    /**
     * Filter suffixes come from the pane's "suffixes" client property, which the caller must set
     * beforehand.
     */
    public File getBrowsedFile(Window owner) {
        String[] suffixes = (String[]) locationPane.getClientProperty("suffixes");
        String description = Strings.Get("Tech4Learning.SupportedFiles");
        SuffixFileFilter filter = new SuffixFileFilter(suffixes, description);

        return MiscFileDialog.openFileDialog(null, owner, filter, description);
    }

    protected JComponent[] getLeftFooterControls() {
        return new JComponent[] { newFolderButton, browseButton };
    }

    @Override
    protected boolean commitButtonPressed() {
        // Only when the superclass accepts the commit is the directory remembered; a rejected
        // commit leaves lastDirectoryShown unchanged.
        boolean returnValue = super.commitButtonPressed();

        if (returnValue) {
            // Remember the directory the user opened the file from
            IOLocation currentLoc = locationPane.getLocationHistory().getLocation();
            if (currentLoc instanceof FileLocation) {
                FileLocation fl = (FileLocation) currentLoc;
                lastDirectoryShown = fl.getFile();
            }
        }

        return returnValue;
    }

    protected void updateCommitButton() {
        commitButton.setText(strings.get("NovelSavePaneUI.OpenButton"));
    }

    @Override
    public void installUI(JComponent c) {
        comboBox.setPreferredSize(new Dimension(180, comboBox.getPreferredSize().height));
        comboBox.setMinimumSize(comboBox.getPreferredSize());
        comboBox.setToolTipText(strings.get("NovelSavePaneUI.ComboBoxTip"));
        // Keeps combo-box icons small: a missing icon, or one taller than 16 pixels (a 32-pixel
        // thumbnail, say), is replaced with the generic folder icon.
        comboBox.setRenderer(new IOLabelCellRenderer(comboBox, browser.getGraphicCache()) {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                Icon icon = label.getIcon();
                if (icon == null || icon.getIconHeight() > 16) {
                    icon = AbstractLocation.FOLDER_ICON;
                }

                label.setIcon(icon);
                return label;
            }
        });
        newFolderButton.setToolTipText(strings.get("NovelSavePaneUI.NewFolderTip"));
        upButton.setToolTipText(strings.get("NovelSavePaneUI.UpButtonTip"));
        newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
        updateCommitButton();
        cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));

        // The footer must exist before installGUI runs, because installGUI adds it to the panel;
        // commitButton is also passed as the footer's default button.
        footer = new DialogFooter(getLeftFooterControls(), new JComponent[] { commitButton, cancelButton }, false,
                commitButton);

        super.installUI(c);
        // Runs after super.installUI so that the sidebar syncs against the directory the
        // superclass has just set up.
        sidebar.syncSidebarToSelectedDirectory();

        locationPane.getGraphicCache().addExceptionHandler(NovelSavePaneUI.exceptionListener);
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
    }

    /**
     * Whenever a history change lands on a restricted location and there is an earlier entry, the
     * history is moved back one step; with no back entry the restricted location stays.
     */
    protected static ChangeListener restrictedChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            LocationHistory history = (LocationHistory) e.getSource();
            IOLocation loc = history.getLocation();
            if (isRestricted(loc) && history.hasBack()) {
                history.back();
            }
        }
    };

    public static boolean isRestricted(File file) {
        return isRestricted(new FileLocation(file));
    }

    /**
     * Only an existing directory can return false through the checks below: it is restricted if it
     * equals one of the group-policy restricted drives or if its path exactly matches one of the
     * roaming preferences "restrictedFilechooserLocation1", "…2", and so on. Any other location
     * that reaches the end returns true.
     */
    public static boolean isRestricted(IOLocation loc) {
        // Check to see if the loc name is illegal
        if (!loc.isDirectory()) {
            String name = loc.getName();

            if (!MiscIO.isValidFileName(name)) {
                return false;
            }
        }

        if (loc.isDirectory() && loc.exists()) {
            if (loc instanceof FileLocation) {
                File f = ((FileLocation) loc).getFile();
                File[] restrictedFiles = GroupPolicy.getRestrictedDrives();
                for (int i = 0; i < restrictedFiles.length; i++) {
                    if (restrictedFiles[i].equals(f)) {
                        return true;
                    }
                }
            }

            if (loc != null) {
                String path = loc.getPath();
                if (path != null) {
                    // Preference keys are read in order starting at 1, and the scan ends at the
                    // first missing key, so a gap (keys 1, 2 and 4 set) leaves key 4 unchecked.
                    int ctr = 1;
                    String s = PreferenceManager.roaming.getString("restrictedFilechooserLocation" + ctr, null);
                    while (s != null) {
                        if (path.equals(s)) {
                            return true;
                        }

                        s = PreferenceManager.roaming.getString("restrictedFilechooserLocation" + (++ctr), null);
                    }
                }

            }

            return false;
        }

        return true;
    }

    @Override
    protected void updateUpButton() {
        // Visibility depends on both the roaming preference and displayNavigationRow;
        // super.updateUpButton then sets the enabled state.
        upButton.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayUpButton", true)
                && displayNavigationRow);
        super.updateUpButton();
        // An enabled button is disabled again if the parent of the current location is restricted,
        // so the up button can never lead into a restricted directory.
        if (upButton.isEnabled()) {
            IOLocation loc = locationPane.getLocationHistory().getLocation();
            boolean isRestricted = false;

            isRestricted = isRestricted(loc.getParent());

            upButton.setEnabled(!isRestricted);
        }
    }

    @Override
    protected void updateComboBox() {
        comboBox.setVisible(PreferenceManager.roaming.getBoolean("filechooser.open.displayComboBox", true)
                && displayNavigationRow);

        // The counter is raised for the span of these programmatic edits and lowered in finally,
        // so it returns to its earlier value even if an edit throws.
        adjustingComboBox++;
        try {
            comboBox.removeAllItems();
            // The combo stays empty and disabled until the background load reports items.
            comboBox.setEnabled(false);
            final IOLocation current = locationPane.getLocationHistory().getLocation();

            final ObservableList<IOLocation> comboBoxItems = new ObservableList<>();

            // The listener may fire off the event thread, so every change is handed to
            // MiscAWT.invokeLater, which rebuilds the whole combo from comboBoxItems.
            comboBoxItems.addSynchronizedListener(new ListDataListener() {
                public void contentsChanged(ListDataEvent e) {
                    MiscAWT.invokeLater(new Runnable() {
                        public void run() {
                            // Identity comparison with the location captured when the load
                            // started; results from an earlier location are dropped.
                            if (locationPane.getLocationHistory().getLocation() != current) {
                                // The location changed while loading, so
                                // these items are stale.
                                return;
                            }

                            adjustingComboBox++;
                            try {
                                comboBox.removeAllItems();
                                for (int i = 0; i < comboBoxItems.size(); i++) {
                                    IOLocation l = comboBoxItems.get(i);
                                    comboBox.addItem(l);
                                }

                                // Enabled only when at least one item arrived, so an empty path
                                // leaves the combo disabled.
                                comboBox.setEnabled(comboBox.getItemCount() > 0);
                            } finally {
                                adjustingComboBox--;
                            }

                        }
                    });
                }

                public void intervalAdded(ListDataEvent e) {
                    contentsChanged(e);
                }

                public void intervalRemoved(ListDataEvent e) {
                    contentsChanged(e);
                }
            }, false);

            // Loads the path for the captured location on a new thread so the event thread is not
            // blocked; each call starts its own thread.
            Thread thread = new LoadPathThread(current, comboBoxItems);
            thread.start();
        } finally {
            adjustingComboBox--;
        }

    }

    @Override
    protected void installGUI(JComponent panel) {
        // Layout: row 0 holds the up button and combo box across the full width; row 1 holds the
        // sidebar (vertical fill, no horizontal weight) beside the card panel (fills both ways and
        // takes the extra width); row 2 holds the footer across the full width.
        contentLayout = new CardLayout();
        contentPanel = new JPanel(contentLayout);

        JPanel upperControlRow = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        upperControlRow.add(upButton, c);
        c.gridx++;
        upperControlRow.add(comboBox, c);

        panel.setLayout(new GridBagLayout());

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(5, 5, 5, 5);
        panel.add(upperControlRow, c);

        c.weightx = 0;
        c.weighty = 1;
        c.gridy = c.gridy + 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.VERTICAL;
        panel.add(sidebar, c);
        c.weightx = 1;
        c.gridx = c.gridx + 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(contentPanel, c);

        c.gridy = c.gridy + 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridx = 0;
        c.insets = new Insets(10, 10, 10, 10);
        c.weighty = 0;
        panel.add(footer, c);

        browser.setPreferredSize(new Dimension(320, 240));
        browser.setMinimumSize(new Dimension(300, 200));

        // The "browser" key must match the one showPanel(null) uses to return to this card.
        contentPanel.add(browser, "browser");

        Inspector.standardize(comboBox);

        // Wraps whatever renderer is current at this point, and the tile list's renderer below, in
        // LocalizedRenderer, delegating to the existing renderer.
        comboBox.setRenderer(new LocalizedRenderer(comboBox.getRenderer()));

        LocationBrowserUI browserUI = browser.getUI();
        if (browserUI instanceof TileLocationBrowserUI) {
            JList list = ((TileLocationBrowserUI) browserUI).getList();
            list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
        }
    }

    @Override
    protected String getNewFolderName() {
        return NovelSavePaneUI.getNewFolderName(locationPane);
    }

    @Override
    public IOLocation getDefaultDirectory() {
        // Fallback order: a hidden sidebar or one with no locations gives an EmptyLocation;
        // otherwise lastDirectoryShown, then the "filechooser.open.directory" preference, then the
        // documents folder, then the first existing file sidebar location, and finally the home
        // directory.
        SidebarLocation[] locs = sidebar.getSidebarLocations();

        if (!sidebar.isVisible() || locs.length == 0) {
            return new EmptyLocation();
        } else {
            // The preference is consulted only when nothing has been opened yet in this process;
            // in either case the file must exist to be used.
            File file = lastDirectoryShown;
            if (file == null) {
                file = PreferenceManager.roaming.getFile("filechooser.open.directory", null);
            }
            if (file != null && file.exists()) {
                return new FileLocation(file);
            }

            if (SystemConfiguration.mydocuments != null) {
                File docs = new File(SystemConfiguration.mydocuments);
                if (docs.exists()) {
                    return new FileLocation(docs);
                }
            }

            // there is no preferenced directory, so we resort to the first
            // existing file sidebar location
            for (int i = 0; i < locs.length; i++) {
                if (locs[i] instanceof FileSidebarLocation) {
                    try {
                        // A sidebar location that throws IOException or points to a missing
                        // directory is skipped, and the loop moves on to the next one.
                        FileLocation loc = (FileLocation) locs[i].createIOLocation(null);
                        if (!loc.exists()) {
                            continue;
                        }

                        return loc;
                    } catch (IOException e) {
                        // ignore and try the next location
                    }
                }
            }

            // no default location, use "home" directory
            System.err.println("no default directory was identified");
            return new FileLocation(new File(SystemConfiguration.home));
        }
    }
}
