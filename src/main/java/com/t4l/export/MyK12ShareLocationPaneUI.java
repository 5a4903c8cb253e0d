/*
 * Swing UI delegate for a location pane that browses a K12Share cloud account in one of the modes
 * LIST, LIST_PANEL, OPEN, SAVE or SAVEAS. The constructor installs a K12Share browser UI and a
 * NovelSidebar, and hooks the browser history so that every location change reloads the signed-in
 * user's details off the event thread. initializeConnection picks the K12Share entry of the
 * sidebar and selects it. installUI sets the button texts and per-mode commit behaviour and builds
 * the footer that installGUI later lays out. A static sidebar save listener pushes edited K12Share
 * parameters into every registered pane and sidebar, and refreshes each pane.
 */
package com.t4l.export;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscIO;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.cloud.K12ShareRootLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.LocalizedRenderer;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.online.User;
import com.t4l.plaf.BasicSaveLocationPaneUI;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.LocationBrowserUI;
import com.t4l.plaf.LocationPaneUI;
import com.t4l.plaf.TileLocationBrowserUI;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Commit results are read back through getLocationToOpen in OPEN mode and getUserSelection in the
 * save modes.
 */
public class MyK12ShareLocationPaneUI extends LocationPaneUI
{
    /**
     * Both are created in installGUI and stay null until then; the card panel holds the browser
     * under the name "browser".
     */
    protected CardLayout contentLayout;
    protected JPanel contentPanel;

    /**
     * Built in the constructor from the same location pane; its list is where initializeConnection
     * selects the K12Share entry.
     */
    NovelSidebar sidebar;

    // The k12ShareConnection
    K12ShareConnection connection;

    // Panels for user information and saving
    private UserPanel userPanel;
    /**
     * Shows the user's home page and public key; it is added to the layout only in LIST and
     * LIST_PANEL modes, but the user updater writes to it in every mode.
     */
    private InformationPanel informationPanel;
    /**
     * Holds the file name field; it is added to the layout only in SAVE and SAVEAS modes.
     */
    private SaveInformationPanel saveInformationPanel;


    /**
     * The sidebar entry that supplies connection parameters; null until initializeConnection or
     * the static save listener looks it up, and afterwards always a K12ShareSidebarLocation.
     */
    private SidebarLocation k12ShareSidebarLoc;

    /**
     * Created in installUI; installGUI adds it to the panel unless the mode is LIST_PANEL, so
     * installUI must run first.
     */
    DialogFooter footer;

    /**
     * The initializer is only a default; every constructor path overwrites it with the mode
     * argument.
     */
    private MyK12ShareLocationPane.Mode mode = MyK12ShareLocationPane.Mode.LIST;

    private ApplicationFrame<?> appFrame;

    private DocumentEditor docWriter;

    /**
     * Set only by setUserSelection after a save commit, so it stays null when the dialog is
     * cancelled.
     */
    private K12ShareProjectLocation userSelection;
    private String defaultSuffix;

    /**
     * Stays null until an OPEN commit copies the browser's selected project here.
     */
    private IOLocation locationToOpen; // Used only in OPEN mode

    /**
     * Shows the down icon until setExpanded swaps in the up icon; it toggles the browser's
     * visibility and sits in the save panel's row.
     */
    private JButton expandButton = new JButton(BasicSaveLocationPaneUI.DOWN_ICON);

    /**
     * Built from the runtime class name, so a subclass stores its own expanded state under a
     * separate key in the BasicSaveLocationPaneUI preference node.
     */
    private final String expandedKey = getClass().getName() + ".isExpanded";

    /**
     * Every instance adds itself here so the static sidebar save listener can reach all live
     * panes.
     */
    private static WeakObservableList<MyK12ShareLocationPaneUI> allK12ShareUIs = new WeakObservableList<MyK12ShareLocationPaneUI>();

    /**
     * Delegates with LIST mode, no filter, no file name and no suffix, and initializes the
     * connection during construction.
     */
    public MyK12ShareLocationPaneUI(MyK12ShareLocationPane locationPane)
    {
        // Passing null for defaultSuffix means a save without a typed suffix would append the text
        // "null"; this constructor is for LIST mode, where no save happens.
        this(locationPane, null, MyK12ShareLocationPane.Mode.LIST, null, null, null, null);
    }

    /**
     * appFrame and docWriter are accepted here but are not passed on; the chain continues with
     * initOnConstruction set to true.
     */
    public MyK12ShareLocationPaneUI(MyK12ShareLocationPane locationPane, IOLocationFilter filter, MyK12ShareLocationPane.Mode mode, ApplicationFrame<?> appFrame, DocumentEditor docWriter, String previouslySavedFileName, String defaultSuffix)
    {
        this(locationPane, filter, mode, previouslySavedFileName, defaultSuffix, true);
    }

    /**
     * When initOnConstruction is false the caller must call initializeConnection itself, or leave
     * it to the first settings click or createProjectLocation.
     */
    public MyK12ShareLocationPaneUI(MyK12ShareLocationPane locationPane, IOLocationFilter filter, MyK12ShareLocationPane.Mode mode, String previouslySavedFileName, String defaultSuffix, boolean initOnConstruction)
    {
        super(locationPane);
        // Set on the pane before the NovelSidebar below is constructed from that same pane.
        locationPane.putClientProperty("sidebarPreferenceKey", "save");

        browser.setRefreshOnWindowActivation(false);
        MyK12ShareLocationBrowserUI browserUI = new MyK12ShareLocationBrowserUI(browser, filter);
        // Only OPEN mode makes the list selectable; the callback enables commit when the action
        // command is "selected" and disables it for any other command, so commit follows the
        // current selection.
        if (mode == MyK12ShareLocationPane.Mode.OPEN)
        {
            browserUI.setListSelectable(true, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    commitButton.setEnabled(e.getActionCommand().equals("selected"));
                }
            });
        }
        browser.setUI(browserUI);
        sidebar = new NovelSidebar(locationPane, initOnConstruction);
        this.mode = mode;
        this.defaultSuffix = defaultSuffix;
        // Each history change, including the replaceAll done by refresh, starts an
        // UpdateUserThread so the user and information panels follow the shown account.
        browser.getLocationHistory().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                MiscAWT.runOffEventDispatchThread(false, new UpdateUserThread());
            }
        });
        if (initOnConstruction)
        {
            // A failure here is only printed; k12ShareSidebarLoc then stays null and later calls
            // to createProjectLocation or the settings button retry the lookup.
            MiscAWT.runInEventDispatchThread(false, new Runnable()
            {
                public void run()
                {
                    try
                    {
                        initializeConnection();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        allK12ShareUIs.add(this); //Register each instance of K12ShareUI to receive updates.
    }

    /**
     * After a normal return k12ShareSidebarLoc is never null, because the lookup falls back to a
     * new K12ShareSidebarLocation when the sidebar has none.
     */
    public void initializeConnection() throws IOException
    {
        k12ShareSidebarLoc = null;
        SidebarLocation[] locations = sidebar.getSidebarLocations();
        k12ShareSidebarLoc = getK12Location(Arrays.asList(locations));
        // Selecting the entry with scrolling enabled makes the sidebar show the K12Share account;
        // a fallback entry that is not in the list has nothing to select.
        sidebar.list.setSelectedValue(k12ShareSidebarLoc, true);
    }

    /**
     * Recreates the connection from the sidebar location and refreshes the browser and the user information.
     *
     * @throws IOException
     */
    public void refresh() throws IOException
    {
        if (k12ShareSidebarLoc != null)
        {
            // Passing null to createIOLocation yields this sidebar entry's own location; the cast
            // assumes a K12Share sidebar always produces a K12ShareLocation.
            K12ShareLocation location = (K12ShareLocation) k12ShareSidebarLoc.createIOLocation(null);
            if (location != null)
            {
                connection = location.getConnection(); // setting the connection.  Either the location changed, or the connection was logged out and needs to be refreshed.
                // replaceAll rewrites the history with the new location, so the browser and the
                // history listener see the current connection parameters rather than stale ones.
                locationPane.getLocationHistory().replaceAll(location); //update to current connection parameters.
                sidebar.syncSidebarToSelectedDirectory();
                MiscAWT.runOffEventDispatchThread(false, new UpdateUserThread());
            }
        }
    }

    /**
     * Returns null before the sidebar entry has been looked up; the cast always holds because the
     * field is only ever assigned K12ShareSidebarLocation values.
     */
    public K12ShareSidebarLocation getK12Location()
    {
        return (K12ShareSidebarLocation) k12ShareSidebarLoc;
    }

    public void setFailureHandler(ActionListener failureHandler)
    {
        sidebar.setFailureHandler(failureHandler);
    }

    /**
     * Scans in order and returns the first match, so for the list [A, K1, K2] it returns K1; with
     * no match it returns a new location that is not part of the sidebar.
     */
    private static K12ShareSidebarLocation getK12Location(List<? extends SidebarLocation> locations)
    {
        for (int i = 0; i < locations.size(); i++)
        {
            SidebarLocation loc = locations.get(i);
            if (loc instanceof K12ShareSidebarLocation)
            {
                return (K12ShareSidebarLocation) loc;
            }
        }
        return new K12ShareSidebarLocation();
    }

    /**
     * Runs off the event dispatch thread to fetch the user, then hands the Swing updates back to
     * the event thread; the panels are built in installGUI, so they must exist before it reaches
     * the second step.
     */
    private class UpdateUserThread implements Runnable
    {

        public void run()
        {
            // Assigned once on each path that continues, so it is effectively final and can be
            // captured by the inner Runnable.
            User user;
            try
            {
                IOLocation location = MyK12ShareLocationPaneUI.this.browser.getLocationHistory().getLocation();
                // Any location other than a K12ShareLocation, such as the EmptyLocation default,
                // counts as no user and clears the panels.
                if (location instanceof K12ShareLocation)
                {
                    user = ((K12ShareLocation) location).getConnection().getUser();
                } else
                {
                    user = null;
                }
            } catch (Exception e)
            {
                // On failure the panels keep their previous contents rather than being cleared.
                ErrorManager.println(e);
                return;
            }
            MiscAWT.runInEventDispatchThread(true, new Runnable()
            {

                public void run()
                {
                    if (user != null)
                    {
                        userPanel.nameLabel.setText(user.getDisplayName());
                        userPanel.organizationLabel.setText(user.getOrganization().getName());
                        informationPanel.user = user;
                        informationPanel.homePageField.setText(user.getPublicURL());
                        informationPanel.homePageField.setCaretPosition(0);
                        informationPanel.publicKeyField.setText(user.getPublicKey());
                    } else
                    {
                        // A single space rather than empty text keeps each label one line tall,
                        // matching the initial " " values.
                        userPanel.nameLabel.setText(" ");
                        userPanel.organizationLabel.setText(" ");
                        informationPanel.user = null;
                        informationPanel.homePageField.setText("");
                        informationPanel.publicKeyField.setText("");
                    }
                }
            });

        }
    }

    /**
     * Shows the user's display name and organization on one row; UpdateUserThread fills the
     * labels.
     */
    public class UserPanel extends JPanel
    {
        JLabel nameLabel = new JLabel(" ");
        JLabel organizationLabel = new JLabel(" ");

        public UserPanel()
        {
            super(new GridBagLayout());
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(nameLabel, null, false, organizationLabel);
            setOpaque(false);
        }
    }

    /**
     * Read-only view of the current user's home page URL and public key, with a button that opens
     * the home page.
     */
    public class InformationPanel extends DecoratedPanel
    {
        /**
         * Written by UpdateUserThread together with the fields and nulled when there is no user;
         * goToHomePage reads it.
         */
        protected User user; // The current user

        private JLabel homePageLabel = new LocalizedLabel("MyK12SharePane.HomePageLabel");
        private LocalizedTextField homePageField = new LocalizedTextField(30);
        private JButton homePageButton = new LocalizedButton("MyK12SharePane.GoToHomePage");
        private JLabel publicKeyLabel = new LocalizedLabel("MyK12SharePane.PublicKeyLabel");
        private LocalizedTextField publicKeyField = new LocalizedTextField(10);

        public InformationPanel()
        {
            super(new GridBagLayout());
            homePageField.setToolTip(new LocalizedString.Basic("MyK12SharePane.HomePageFieldTip"));
            publicKeyField.setToolTip(new LocalizedString.Basic("MyK12SharePane.PublicKeyFieldTip"));
            setShadowAngle((float) Math.PI / 2);
            setShadowMaxBlend(0.08f);
            setHighlightMaxBlend(0.08f);
            setShadowStrokeCount(2);
            setHighlightStrokeCount(2);
            setCornerSize(4);
            setBorderPaint(new Color(0x33000000, true));
            // LIST_PANEL mode bases the background on white, every other mode on the look-and-feel
            // panel background.
            if (mode == MyK12ShareLocationPane.Mode.LIST_PANEL)
            {
                setBackground(blendColors(Color.WHITE, Color.DARK_GRAY, 0.05f));
            } else
            {
                setBackground(blendColors(UIManager.getColor("Panel.background"), Color.black, 0.05f));
            }
            homePageField.setEditable(false);
            homePageButton.setOpaque(false);
            homePageButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    goToHomePage();
                }
            });
            publicKeyField.setEditable(false);
            // GridBagLayout falls back to minimum sizes when space is short, so a 100-pixel
            // minimum width keeps the key field from collapsing while keeping its normal height.
            publicKeyField.setMinimumSize(new Dimension(100, publicKeyField.getPreferredSize().height));
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(homePageLabel, homePageField, true, homePageButton);
            layout.addRow(publicKeyLabel, publicKeyField, false);
        }

        /**
         * Does nothing when the field is empty; with a known user the URL gets the user's auth key
         * through MyK12ShareLocationBrowserUI.addAuthKey before it is opened.
         */
        private void goToHomePage()
        {
            if (homePageField.getText().length() > 0)
            {
                String url = homePageField.getText();
                if (informationPanel.user != null)
                {
                    url = MyK12ShareLocationBrowserUI.addAuthKey(informationPanel.user, url);
                }
                OSTricks.openURL(url);
            }
        }
    }

    /**
     * File name entry for the save modes; its commit listener is in installUI, and its row also
     * carries the expand button.
     */
    public class SaveInformationPanel extends DecoratedPanel
    {
        private JLabel fileNameLabel = new LocalizedLabel("MyK12SharePane.SaveFileNameLabel");
        private JTextField fileNameField = new JTextField();

        public SaveInformationPanel()
        {
            super(new GridBagLayout());
            setShadowAngle((float) Math.PI / 2);
            setShadowMaxBlend(0.08f);
            setHighlightMaxBlend(0.08f);
            setShadowStrokeCount(2);
            setHighlightStrokeCount(2);
            setCornerSize(4);
            setBorderPaint(new Color(0x33000000, true));
            if (mode == MyK12ShareLocationPane.Mode.LIST_PANEL)
            {
                setBackground(blendColors(Color.WHITE, Color.DARK_GRAY, 0.05f));
            } else
            {
                setBackground(blendColors(UIManager.getColor("Panel.background"), Color.black, 0.05f));
            }
            // Pre-fills the name from an earlier selection if one exists; otherwise in SAVE and
            // SAVEAS modes commit starts disabled until a name is typed.
            if (userSelection != null)
            {
                fileNameField.setText(userSelection.getName());
            } else if (mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS)
            {
                commitButton.setEnabled(false);
            }
            // Re-evaluated on each key release: typing "a" enables commit, deleting back to an
            // empty field disables it again.
            fileNameField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent e)
                {
                    commitButton.setEnabled(!fileNameField.getText().isEmpty());
                }
            });
            // Same minimum-width guard as the public key field, so the name field stays usable in
            // a narrow dialog.
            fileNameField.setMinimumSize(new Dimension(100, fileNameField.getPreferredSize().height));
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(fileNameLabel, fileNameField, true, expandButton);
        }
    }

    private AbstractButton settingsButton = new JButton();

    /**
     * Sets the button texts and adds the mode-specific commit listeners, then builds the footer
     * before super.installUI, because installGUI adds that footer to the panel.
     */
    public void installUI(JComponent c)
    {
        settingsButton.setText(Strings.Get("MyK12SharePane.Settings"));
        if (mode == MyK12ShareLocationPane.Mode.LIST)
        {
            commitButton.setText(Strings.Get("MyK12SharePane.OK"));
        } else if (mode == MyK12ShareLocationPane.Mode.OPEN)
        {
            commitButton.setText(Strings.Get("MyK12SharePane.Open"));
            commitButton.setEnabled(false);
            // On commit it stores the browser's selected project, with prefixing switched on, as
            // locationToOpen; any exception is printed and locationToOpen keeps its previous
            // value.
            addCommitListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        K12ShareProjectLocation selectedLocation = ((MyK12ShareLocationBrowserUI) browser.getUI()).getSelectedLocation();
                        selectedLocation.setUsePrefix(true);
                        locationToOpen = selectedLocation;
                    } catch (Exception ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            });
        } else if (mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS)
        {
            commitButton.setText(Strings.Get("MyK12SharePane.Save"));

            addCommitListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Example: "report" with defaultSuffix "k12" becomes "report.k12", while a
                    // name for which MiscIO.getSuffix finds a suffix is kept as typed.
                    String projectName = saveInformationPanel.fileNameField.getText();
                    if (MiscIO.getSuffix(projectName).isEmpty())
                    {
                        projectName = projectName + "." + defaultSuffix;
                    }

                    try
                    {
                        K12ShareProjectLocation projectLocation =createProjectLocation(projectName);
                        // Only an existing project prompts; a new name is recorded and the window
                        // is hidden at once.
                        if (projectLocation.exists())
                        {
                            String choiceString = Strings.Get("IO.ReplaceFileMessage", projectName);
                            int choice = MessageDialog.showQuestionDialog(contentPanel, choiceString, MessageDialog.CANCEL_NO_YES_OPTIONS, Strings.Get("IO.FilenameErrorTitle"));
                            // Tracing the choice: 1 leaves the dialog open so the name can be
                            // edited, 0 hides the window without recording a selection, and 2 or
                            // more records the selection and hides the window.
                            if (choice != 1)
                            {
                                if (choice > 1)
                                {
                                    // Passes the raw field text; setUserSelection adds the same
                                    // default suffix again, so it resolves to the same project as
                                    // projectName.
                                    setUserSelection(saveInformationPanel.fileNameField.getText());
                                }
                                Runnable closeRunnable = new Runnable()
                                {
                                    public void run()
                                    {
                                        Window w = SwingUtilities.getWindowAncestor(commitButton);
                                        if (w != null)
                                        {
                                            w.setVisible(false);
                                        }
                                    }
                                };
                                // Hiding happens in a later event, after this listener returns,
                                // and the window is only hidden, not disposed.
                                SwingUtilities.invokeLater(closeRunnable);
                            }
                        } else
                        {
                            setUserSelection(saveInformationPanel.fileNameField.getText());
                            Runnable closeRunnable = new Runnable()
                            {
                                public void run()
                                {
                                    Window w = SwingUtilities.getWindowAncestor(commitButton);
                                    if (w != null)
                                    {
                                        w.setVisible(false);
                                    }
                                }
                            };
                            SwingUtilities.invokeLater(closeRunnable);
                        }
                    } catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            });
        }

        cancelButton.setText(Strings.Get("MyK12SharePane.Cancel"));
        settingsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // With no sidebar entry known yet, the first click only looks it up and selects
                // it; later clicks open the entry for editing.
                if (k12ShareSidebarLoc == null)
                {
                    try
                    {
                        initializeConnection();
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                } else
                {
                    sidebar.editLocation(k12ShareSidebarLoc);
                }
            }
        });

        expandButton.setToolTipText(Strings.Get("NovelSavePaneUI.ExpandButtonTip"));
        expandButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setExpanded(!isExpanded());
            }
        });
        // The bevel UI reports a preferred height of 0.
        expandButton.setUI(new BevelButtonUI()
        {
            @Override
            protected int getPreferredHeight()
            {
                return 0;
            }
        });

        // Settings sits in the left group and commit and cancel in the right; commitButton is
        // passed again as the last argument.
        footer = new DialogFooter(new JComponent[]{settingsButton}, new JComponent[]{commitButton, cancelButton}, false, commitButton);
        super.installUI(c);
    }

    public AbstractButton getSettingsButton()
    {
        return settingsButton;
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);
    }

    /**
     * Stacks, in one column at gridx 1, the user panel, the card panel holding the browser, the
     * accessory panel and, except in LIST_PANEL, the footer, which spans from column 0.
     */
    protected void installGUI(JComponent panel)
    {
        contentLayout = new CardLayout();
        contentPanel = new JPanel(contentLayout);

        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(new GridBagLayout());

        if (mode == MyK12ShareLocationPane.Mode.OPEN)
        {
            // Only OPEN mode sets a preferred size for the whole pane; the save modes keep the
            // layout's own size.
            panel.setPreferredSize(new Dimension(640, 450));
        } else if (mode == MyK12ShareLocationPane.Mode.SAVE)
        {
        } else if (mode == MyK12ShareLocationPane.Mode.SAVEAS)
        {
        }

        // userPanel at the top
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 10, 6, 10);
        userPanel = new UserPanel();


        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        // The same constraints object is reused for each add; GridBagLayout keeps its own copy at
        // each add, so later changes do not move components already added.
        panel.add(userPanel, c);

        c.gridwidth = 1;
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 1.0f;
        c.weighty = 1.0f;
        c.gridx = 1;
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 6, 0, 6);
        panel.add(contentPanel, c);

        // information panel at bottom
        informationPanel = new InformationPanel();

        // Both panels are always created, though at most one is added below, because
        // UpdateUserThread and the save commit listener refer to them in every mode.
        saveInformationPanel = new SaveInformationPanel();

        saveInformationPanel.setPreferredSize(new Dimension(550, 70));
        JPanel accessoryPanel = new JPanel(new GridBagLayout());
        accessoryPanel.setBorder(new EmptyBorder(new Insets(5, 20, 5, 20)));
        accessoryPanel.setOpaque(false);

        c.gridx = 1;
        c.gridy++;
        c.weighty = 0;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(accessoryPanel, c);

        // Footer of pane
        if (mode != MyK12ShareLocationPane.Mode.LIST_PANEL)
        {
            c.gridy++;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.gridx = 0;
            c.insets = new Insets(10, 10, 10, 10);
            panel.add(footer, c);
        }

        // The 10-pixel widths leave the column width to the other rows, while the heights give the
        // browser 400 pixels preferred and 200 minimum.
        browser.setPreferredSize(new Dimension(10, 400));

        browser.setMinimumSize(new Dimension(10, 200));
        contentPanel.add(browser, "browser");


        // The cell renderer is wrapped only when the installed browser UI is a
        // TileLocationBrowserUI.
        LocationBrowserUI browserUI = browser.getUI();
        if (browserUI instanceof TileLocationBrowserUI)
        {
            JList list = ((TileLocationBrowserUI) browserUI).getList();
            list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
        }

        // These constraints now place a child inside accessoryPanel's own grid at (0, 0), not in
        // the outer panel.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 0, 10);
        // Save modes show the file name panel and list modes the information panel; OPEN mode
        // leaves the accessory panel empty.
        if (mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS)
        {
            accessoryPanel.add(saveInformationPanel, c);
        } else if (mode == MyK12ShareLocationPane.Mode.LIST || mode == MyK12ShareLocationPane.Mode.LIST_PANEL)
        {
            accessoryPanel.add(informationPanel, c);
        }

        if (mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS)
        {
            // Inside this branch the default argument always evaluates to false, so a first run
            // with no stored preference starts collapsed.
            setExpanded(Preferences.userNodeForPackage(BasicSaveLocationPaneUI.class).getBoolean(expandedKey, mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS ? false : true));
        } else
        {
            setExpanded(true);
        }

    }

    /**
     * Hiding the user panel and the browser leaves just the name row and footer; only the save
     * modes persist the choice, and a dialog is repacked and centred on screen to fit the new
     * size.
     */
    public void setExpanded(boolean expanded)
    {
        userPanel.setVisible(expanded);
        contentPanel.setVisible(expanded);
        expandButton.setIcon(expanded ? BasicSaveLocationPaneUI.UP_ICON : BasicSaveLocationPaneUI.DOWN_ICON);

        if (mode == MyK12ShareLocationPane.Mode.SAVE || mode == MyK12ShareLocationPane.Mode.SAVEAS)
            Preferences.userNodeForPackage(BasicSaveLocationPaneUI.class).putBoolean(expandedKey, expanded);
        // Called from installGUI, possibly before the pane is in a window; with no dialog ancestor
        // nothing is packed.
        Window w = SwingUtilities.getWindowAncestor(locationPane);
        if (w instanceof JDialog)
        {
            ((JDialog) w).pack();
            w.setLocationRelativeTo(null);
        }
    }

    /**
     * The browser card's visibility is the single source of the expanded state, since setExpanded
     * sets it together with the user panel.
     */
    public boolean isExpanded()
    {
        return contentPanel.isVisible();
    }

    protected String getNewFolderName()
    {
        return null;
    }

    /**
     * Starts from an EmptyLocation, which UpdateUserThread treats as having no user.
     */
    public IOLocation getDefaultDirectory()
    {
        return new EmptyLocation();
    }

    /**
     * Null unless an OPEN-mode commit succeeded.
     */
    public IOLocation getLocationToOpen()
    {
        return locationToOpen;
    }

    /**
     * Registered sidebars receive edited K12Share parameters from the static save listener but are
     * not refreshed.
     */
    public static void registerK12ShareSidebar(K12ShareSidebarLocation sidebar)
    {
        registeredSidebars.add(sidebar);
    }

    private static WeakObservableList<SidebarLocation> registeredSidebars = new WeakObservableList<SidebarLocation>();

    /**
     * Runs once when the class loads, after both static lists above are initialized, so the one
     * listener serves every instance.
     */
    static
    {
        NovelSidebar.addSaveListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The event source is taken to be the K12Share sidebar location that was just
                // saved.
                K12ShareSidebarLocation k12ShareSidebar = (K12ShareSidebarLocation) e.getSource();
//Update each of our UIs with the latest parameters from the sidebar.
                for (MyK12ShareLocationPaneUI ui : allK12ShareUIs)
                {
                    // Entries that come back null are skipped.
                    if (ui != null)
                    {
                        SidebarLocation sidebar = ui.k12ShareSidebarLoc;
                        if (sidebar == null) //No K12Share sidebar location known yet; look it up.
                        {
                            SidebarLocation[] locations = ui.sidebar.getSidebarLocations();
                            ui.k12ShareSidebarLoc = getK12Location(Arrays.asList(locations));
                            sidebar = ui.k12ShareSidebarLoc;
                        }

                        // If the current sidebar is same as originator, then do nothing
                        if (!sidebar.equals(k12ShareSidebar))
                        {
                            sidebar.assign(k12ShareSidebar);
                            try
                            {
                                ui.refresh();
                            } catch (IOException e1)
                            {
                                // Credential failures are dropped silently; other I/O errors are
                                // logged and the remaining panes are still updated.
                                if (!(e1 instanceof CredentialsException))
                                {
                                    ErrorManager.println(e1);
                                }
                            }
                        }
                    }
                }
//Update any sidebars that have been registered.
                for (SidebarLocation sidebar : registeredSidebars)
                {
                    if (!sidebar.equals(k12ShareSidebar))
                    {
                        sidebar.assign(k12ShareSidebar);
                    }
                }

            }
        });
    }

    public K12ShareProjectLocation getUserSelection()
    {
        return userSelection;
    }

    /**
     * The default suffix is added when none is present; if the location cannot be created the
     * error is printed and userSelection keeps its previous value.
     */
    private void setUserSelection(String projectName)
    {
        if (MiscIO.getSuffix(projectName).isEmpty())
        {
            projectName = projectName + "." + defaultSuffix;
        }
        try
        {
            userSelection = createProjectLocation(projectName);
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Looks up the sidebar entry first when needed, then resolves the name as a child of the
     * account's root location, for example "report.k12" under the root; the casts assume a
     * K12Share root whose children are projects.
     */
    public K12ShareProjectLocation createProjectLocation(String name) throws IOException
    {
        if (k12ShareSidebarLoc == null)
        {
            initializeConnection();
        }
        // Get the corresponding K12ShareLocation from sidebar location
        K12ShareRootLocation rootLocation = (K12ShareRootLocation) k12ShareSidebarLoc.createIOLocation(null);
        return (K12ShareProjectLocation) rootLocation.getChild(name);
    }

}
