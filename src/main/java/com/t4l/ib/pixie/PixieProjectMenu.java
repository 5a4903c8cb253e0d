/*
 * Builds the project power menu for a PixieFrame: a column of menu items, each paired with a
 * subpanel for the current project, opening, new documents, joining a collaboration group, export,
 * print and K12Share. The constructor works in a set order. It first creates the new-document
 * option panels. It then fills the Open subpanel with open windows, recent documents, My Documents
 * and the desktop outside a sandbox, up to fifty saved custom folders, and a K12Share section when
 * supported. Finally it registers each item with its subpanel, along with the footer controls.
 * Picking an entry in any location list goes through commitListener, which either raises an open
 * window or opens files through the frame, and then hides the menu. updateControls re-syncs item
 * visibility with preferences, actions and the current editor.
 */
package com.t4l.ib.pixie;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.export.MyK12ShareLocationPaneUI;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.editors.PixieProjectEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.OpenWindowListLocation;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.ActivitiesSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.math.UnitConversion;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.print.PrintLayout;
import com.t4l.swing.JLink;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.CollaborationRefreshListener;
import com.t4l.swing.pm.LocationSubpanel;
import com.t4l.swing.pm.PowerMenu;
import com.t4l.swing.pm.PowerMenuPanel;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class PixieProjectMenu extends PowerMenuPanel implements Localizable {
    /**
     * Accepts the Pixie document and template suffixes. Inside the constructor, a local variable
     * with the same name shadows this field and holds a wider suffix set.
     */
    public static final SuffixFileFilter pixieFilter = new SuffixFileFilter(new String[] {
            Tech4Learning.PIXIE_2_FILE, Tech4Learning.PIXIE_2_TEMPLATE, Tech4Learning.PIXIE_3_FILE, Tech4Learning.PIXIE_3_TEMPLATE,
            Tech4Learning.PIXIE_4_TEMPLATE, Tech4Learning.PIXIE_4_TEMPLATE });
    /**
     * Each merge widens the previous filter: first by the graphic file suffixes, then by the image
     * suffixes ImageUtilities accepts.
     */
    public static final SuffixFileFilter graphicFilter = pixieFilter.merge(Tech4Learning.getGraphicFileFilter());
    public static final SuffixFileFilter graphicImageFilter = graphicFilter.merge(ImageUtilities
            .getFilenameFilter());
    /**
     * Used as the filter for the Activities and Pics4Learning sections of the New subpanel.
     */
    public static final SuffixIOLocationFilter graphicImageLocFilter = createFilter(
            graphicImageFilter.getSuffixes(), true);
    public static final LocalizedString NEW_BLANK_SPECIALTY_DOCS = new LocalizedString.Basic(
            "PowerMenu.newBlankSpecialtyDocuments");
    /**
     * Shared by the footer's exit button. For the exit button it asks WindowManager to quit, and
     * in every case it hides the menu afterwards.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == exitButton)
                WindowManager.tryToQuit(true, false);
            setVisible(false);
        }
    };
    /**
     * Its exportSubpanel is the page shown for the export item, and it may also supply a footer
     * accessory.
     */
    PixieExportOptions exportOptions;
    LocalizedButton exitButton = new LocalizedButton(
            "PixieProjectMenu.exitPixie"); //$NON-NLS-1$
    LocalizedButton browseButton;
    LocalizedButton k12AuthenticateButton;
    LocalizedButton k12ShareSettingsButton;
    /**
     * Each item is made from one of the frame's actions and then paired with a subpanel through
     * addMenuItem near the end of the constructor.
     */
    LocalizedMenuItem currentItem;
    LocalizedMenuItem newItem;
    LocalizedMenuItem openItem;
    LocalizedMenuItem imageItem;
    LocalizedMenuItem exportItem;
    LocalizedMenuItem printItem;
    LocalizedMenuItem k12ShareItem;
    LocalizedMenuItem collaborationJoinItem;
    LocalizedMenuItem collaborationDisconnectItem;
    LocalizedMenuItem collaborationUnpublishItem;
    /**
     * Kept from addMenuSeparator so updateControls can hide it whenever there is no K12Share open
     * section or the preference is off.
     */
    JSeparator k12ShareSeparator;

    LocationSubpanel openSubpanel;
    LocationSubpanel k12ShareSubpanel;
    JPanel currentSubpanel;

    /**
     * Makes two passes over the chosen locations and never reads the selection type. If any
     * location is an open window, the first pass raises that window and returns true at once,
     * ignoring the other locations. Otherwise each non-directory is opened by the frame. Example:
     * [folder, a.pxl] opens a.pxl and returns true.
     */
    final IOLocationListListener commitListener = new IOLocationListListener() {
        @Override
        public boolean locationChosen(IOLocation[] locations, IOLocationListListener.ListSelectionType type) {
            for (int i = 0; i < locations.length; ++i) {
                if (locations[i] instanceof OpenWindowListLocation.WindowLocation) {
                    setVisible(false);
                    OpenWindowListLocation.WindowLocation w = (OpenWindowListLocation.WindowLocation) locations[i];
                    w.getFrame().toFront();
                    return true;
                }
            }

            // The result is true only when at least one plain file was opened, so choosing only a
            // K12Share project returns false even though it was opened.
            boolean returnValue = false;
            for (int i = 0; i < locations.length; ++i) {
                if (!locations[i].isDirectory()) {
                    returnValue = true;
                    setVisible(false);
                    ((PixieFrame) appFrame).open(locations[i]);
                } else if (locations[i] instanceof K12ShareProjectLocation) {
                    // A K12Share project is a directory location but is opened as a project, with
                    // its prefix enabled first. Any throwable is printed and the loop moves on to
                    // the next location.
                    try {
                        K12ShareProjectLocation k12Loc = (K12ShareProjectLocation) locations[i];
                        k12Loc.setUsePrefix(true);
                        setVisible(false);
                        ((PixieFrame) appFrame).open(k12Loc);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnValue;
        }
    };

    /**
     * Holds, in order: blank documents, specialty documents, Activities and, if allowed,
     * Pics4Learning.
     */
    LocationSubpanel newSubpanel;

    /**
     * getNewDocumentWidth, getNewDocumentHeight and getNewDocumentPageCount read only this panel,
     * never the specialty panel.
     */
    PixieNewDocumentSubpanel blankDocOptions;
    PixieNewDocumentSubpanel blankSpecialtyDocOptions;
    IOLocation activitiesLocation;
    /**
     * Given to setDefaultPanel before openSubpanel is.
     */
    JPanel recentPanel = new JPanel(new GridBagLayout());

    /**
     * Stays empty until the deferred runnable near the end of the constructor adds the
     * collaboration library panel to it.
     */
    JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());

    /**
     * Its body is the page for the print item. A listener on its print button hides the menu once
     * printing is chosen.
     */
    PixiePrintDialog printDialog;

    /**
     * The same frame handed to the superclass as appFrame, kept here with its concrete type so its
     * actions and doNewDocument can be reached.
     */
    PixieFrame pixieFrame;

    public PixieProjectMenu(PixieFrame frame, AbstractButton trigger) {
        super(frame, trigger);
        pixieFrame = frame;
        exportOptions = new PixieExportOptions(frame);

        blankDocOptions = new PixieNewDocumentSubpanel();
        // Limited to the six preset page buttons listed and hides the custom size fields, so a
        // specialty document always starts from one of those presets.
        blankSpecialtyDocOptions = new PixieNewDocumentSubpanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected JComponent[] getPageButtons() {
                return new JComponent[] { createAvery74552Button,
                        createAvery74549Button, createAvery5315Button,
                        createAvery5871Button, createFlashcardButton,
                        createPostcardButton };
            }

            @Override
            protected boolean getShowCustomSize() {
                return false;
            }
        };
        // One instance is bound to each options panel. When the panel fires, the listener reads
        // that panel's current size and page count, asks the frame for a new document and hides
        // the menu.
        class BlankDocActionListener implements ActionListener {
            PixieNewDocumentSubpanel s;

            public BlankDocActionListener(PixieNewDocumentSubpanel s) {
                this.s = s;
            }

            public void actionPerformed(ActionEvent e) {
                MeasuredDimension2D d = new MeasuredDimension2D(s
                        .getDocumentWidth(), s.getDocumentHeight(), UnitConversion.Unit.PIXELS);
                // The panel reports its size in pixels whatever unit it shows (its presets and
                // its Create button both give pixels), so no unit conversion is made here.
                // Rounds to the nearest whole pixel and never goes below one. A size of 0.3
                // pixels is raised to 1 first, so a document is never zero wide or tall.
                int width = (int) (Math.max(1, d.getWidth()) + 0.5);
                int height = (int) (Math.max(1, d.getHeight()) + 0.5);
                // The page count is passed through unchanged. Only the width and height are
                // rounded and clamped.
                pixieFrame.doNewDocument(width, height, s.getPageCount());
                setVisible(false);
            }
        }
        // Each options panel gets its own listener instance, so the blank and specialty panels
        // never read each other's size.
        blankDocOptions.addActionListener(new BlankDocActionListener(
                blankDocOptions));
        blankSpecialtyDocOptions.addActionListener(new BlankDocActionListener(
                blankSpecialtyDocOptions));

        ////////////////////////
        // 'CURRENT' SUBPANEL //
        ////////////////////////
        setDefaultPanel(recentPanel);
        // The editor receives both the frame and this menu.
        currentSubpanel = new CurrentProjectOptions(new PixieProjectEditor(
                frame, this));

        // updateControls later reads the enabled state of the collaboration actions behind these
        // items to decide whether they are visible.
        currentItem = frame.actions.makeMenuItem(
                frame.actions.currentProject, false, -1,
                LocalizedMenuItem.class, false);
        newItem = frame.actions.makeMenuItem(
                frame.actions.newDoc, false, -1, LocalizedMenuItem.class, false);
        newItem.setIcon(Tech4Learning.getIcon("resources/projectsNew.png"));
        openItem = frame.actions.makeMenuItem(
                frame.actions.openImage, false, -1, LocalizedMenuItem.class, false);
        imageItem = frame.actions.makeMenuItem(
                frame.actions.exportImage, true, -1, LocalizedMenuItem.class, false);
        exportItem = frame.actions.makeMenuItem(
                frame.actions.exportDocument, true, -1, LocalizedMenuItem.class, false);
        collaborationJoinItem = frame.actions.makeMenuItem(frame.actions.chooseCollaborationGroup, true, -1, LocalizedMenuItem.class, false);
        collaborationDisconnectItem = frame.actions.makeMenuItem(frame.actions.disconnectCollaborationGroup, true, -1, LocalizedMenuItem.class, true);
        printItem = frame.actions.makeMenuItem(frame.actions.print, true, -1, LocalizedMenuItem.class, false);
        k12ShareItem = frame.actions.makeMenuItem(frame.actions.myK12ShareItem, false, -1, LocalizedMenuItem.class, false);

        // Shared by the Activities section. updateLocale refreshes ActivitiesSidebarLocation when
        // the language changes.
        activitiesLocation = ActivitiesSidebarLocation.createIOLocation();

        // The layout is formatted before the dialog is built from it, so the dialog starts with
        // Pixie's print settings.
        PrintLayout printLayout = new PrintLayout();
        PixiePrintDialog.formatLayout(printLayout);
        printDialog = new PixiePrintDialog((PixieFrame)appFrame, appFrame.getDocumentEditor(), printLayout, false);
        printDialog.addPrintButtonListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        /////////////////////////
        // 'NEW' DOCUMENT MENU //
        /////////////////////////
        newSubpanel = new LocationSubpanel();
        // The empty LocalizedString passed last fills the empty-text slot, so these sections show
        // no message when they have nothing in them.
        newSubpanel.addSection(new LocationSubpanel.Header(
                PowerMenu.NEW_BLANK_DOCS, false, false, null, null),
                blankDocOptions, new LocalizedString.Basic(""));

        newSubpanel.addSection(
                new LocationSubpanel.Header(NEW_BLANK_SPECIALTY_DOCS, true,
                        false, null, null), blankSpecialtyDocOptions,
                new LocalizedString.Basic(""));

        // Activity thumbnails are 110 by 110 and filtered by graphicImageLocFilter. A pick goes
        // through commitListener, so choosing an activity file opens it directly.
        newSubpanel.addSection(ACTIVITIES, true, activitiesLocation,
                new Dimension(110, 110), new LocalizedString.Basic(""),
                graphicImageLocFilter, commitListener);

        if (Application.isPics4LearningAllowed) {
            newSubpanel.addSection(new LocalizedString.Basic(
                    "PixieProjectMenu.pics4Learning.header"), true,
                    new Pics4LearningLocation(), new Dimension(110, 110),
                    new LocalizedString.Basic(""), graphicImageLocFilter,
                    commitListener);
        }

        browseButton = new LocalizedButton("PixieProjectMenu.browse"); //$NON-NLS-1$
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // defer the file chooser until the current AWT event
                // has been cleared
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PixieFrame w = (PixieFrame) appFrame;
                        try {
                            // The menu hides only after openLocal returns or fails with a general
                            // exception. A cancel leaves the menu open, and other exceptions are
                            // logged before it hides.
                            w.openLocal();
                            setVisible(false);
                        } catch (UserCancelledException ce) {
                            // do nothing -- say nothing if user
                            // just cancelled
                        } catch (Exception e) {
                            ErrorManager.println(e);
                            setVisible(false);
                        }
                    }
                });
            }
        });
        
        // The TreeSet merges the suffixes of five filters, dropping duplicates and sorting them.
        // The array built from it feeds both the open-list filter and the custom-folder filter.
        Set<String> suffixes = new TreeSet<String>();
        for (String suffix : Tech4Learning.getGraphicImageFileFilter().getSuffixes())
            suffixes.add(suffix);
        for (String suffix : Tech4Learning.getPixie3FileFilter().getSuffixes())
            suffixes.add(suffix);
        for (String suffix : Tech4Learning.getPixieMobileFileFilter().getSuffixes())
            suffixes.add(suffix);
        for (String suffix : Tech4Learning.getWixieFileFilter().getSuffixes())
            suffixes.add(suffix);
        for (String suffix : Tech4Learning.getPixie4FileFilter().getSuffixes())
            suffixes.add(suffix);
        
        String[] suffixArray = suffixes.toArray(new String[suffixes.size()]);
        IOLocationFilter pixieFilter = createFilter(suffixArray, true);
        // Declared final because the save listener below flushes it after the K12Share section
        // changes.
        final RecentDocumentListLocation recentDocs = new RecentDocumentListLocation();
        
        //////////////////////////
        // 'OPEN' DOCUMENT MENU //
        //////////////////////////
        openSubpanel = new LocationSubpanel();
        setDefaultPanel(openSubpanel);

        // Open sections end up in this order: open windows, recent documents, My Documents,
        // desktop, custom folders, K12Share, then the Add Location row.
        openSubpanel.addSection(CURRENTLY_OPENED_DOCUMENTS, true,
                new OpenWindowListLocation(), new Dimension(110, 110),
                CURRENTLY_OPENED_DOCUMENTS_EMPTY, null, commitListener);
        
        openSubpanel.addSection(RECENTLY_OPENED_DOCUMENTS, true,
                recentDocs, new Dimension(110, 110),
                RECENTLY_OPENED_DOCUMENTS_EMPTY, pixieFilter, commitListener);

        // In a sandbox the My Documents and desktop sections are skipped. Each of them is also
        // skipped when SystemConfiguration has no path for it.
        if (!Sandbox.isActive()) {
            if (SystemConfiguration.mydocuments != null) {
                openSubpanel.addSection(MY_DOCUMENTS, true, new FileLocation(
                        new File(SystemConfiguration.mydocuments)),
                        new Dimension(110, 110), MY_DOCUMENTS_EMPTY,
                        pixieFilter, commitListener);
            }
            if (SystemConfiguration.desktop != null) {
                openSubpanel.addSection(DESKTOP, true, new FileLocation(
                        new File(SystemConfiguration.desktop)), new Dimension(
                        110, 110), DESKTOP_EMPTY, pixieFilter, commitListener);
            }
        }

        // Run before the preference keys are scanned below.
        cleanCustomDirectories();
        
        IOLocationFilter pixieFilter2 = new SuffixIOLocationFilter(suffixArray, true, false);
        // Scans keys projectMenu.customDoc0 to projectMenu.customDoc49 and appends a removable
        // section for each bookmark that resolves to an existing directory; the RemoveListener is
        // bound to that key's index. customDocIndex ends on the highest valid index and is then
        // incremented, so the next added folder takes the following key. Example: valid keys 0 and
        // 3 leave customDocIndex at 4.
        for (int i = 0; i < 50; ++i) {

            String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(PreferenceManager.roaming.getString(
                    "projectMenu.customDoc" + i, null));
            if (bookmarkString != null) {
                File customDirectory = new File(bookmarkString);
                // Entries that no longer resolve to a directory are skipped, but their keys are
                // left in place.
                if (customDirectory.isDirectory()) {
                    LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(
                            customDirectory.getName()), true, true, openSubpanel, new RemoveListener(i));
                    openSubpanel.insertSection(header, new FileLocation(customDirectory), new Dimension(110, 110),
                                               CUSTOM_DIR_EMPTY, pixieFilter2, commitListener, openSubpanel.getSectionCount());
                    customDocIndex = i;
                }
            }
        }
        customDocIndex++;

        // If no sidebar location is available, a plain K12ShareSidebarLocation is kept instead, so
        // the authenticate and settings buttons still have a location. Either way the location is
        // registered with the location pane UI.
        if (!Pixie.isHE() && K12SharePreference.isSupported()) {
            k12ShareLoc = IOLocationFactory.getK12ShareSidebarLocation(false, null);
            if (k12ShareLoc != null)
                k12ShareOpenSection = addK12ShareSection(appFrame, openSubpanel, pixieFilter, k12ShareLoc, commitListener, -1, new Dimension(110, 110));
            else{
                k12ShareLoc = new K12ShareSidebarLocation();
            }
            MyK12ShareLocationPaneUI.registerK12ShareSidebar(k12ShareLoc);
            
        }
 
        // When the novel sidebar saves, the K12Share section is added if it is missing. Otherwise
        // it is pointed at a location created from the event's source. Credential failures stay
        // silent. Recent documents are flushed in both cases.
        NovelSidebar.addSaveListener(new ActionListener(){
            
            @Override
            public void actionPerformed(ActionEvent e){
                K12ShareSidebarLocation newK12ShareLoc = (K12ShareSidebarLocation) e.getSource();

                if (k12ShareOpenSection == null) {
                    // Inserting at count minus one places the new section just before the Add
                    // Location row, which is always the last section once construction is done.
                    k12ShareOpenSection = addK12ShareSection(appFrame, openSubpanel, pixieFilter, k12ShareLoc, commitListener, openSubpanel.getSectionCount() - 1, new Dimension(110, 110));
                } else {
                    try {
                        k12ShareOpenSection.setLocation(newK12ShareLoc.createIOLocation(null));
                    } catch (IOException e1) {
                        // credential failures are not reported
                        if (!(e1 instanceof CredentialsException))
                            ErrorManager.println(e1);
                    }                
                }
                recentDocs.flush();                
            }
        });
        
        k12AuthenticateButton = new LocalizedButton(
                "WebBlenderProjectMenu.k12Authenticate");
        k12AuthenticateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IOLocationFactory.doK12ShareAuthentication(appFrame, k12ShareLoc);
            }
        });

        // Opens a folder dialog, where null means the user cancelled; a path that does not exist
        // is replaced by its parent. The bookmark is stored under the next key, and the section is
        // inserted before the K12Share section, if there is one, and before the Add Location row.
        // Example: [windows, recent, custom, K12Share, add] has a count of 5, so the new folder
        // goes at index 3.
        ActionListener addLocationListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                File chosenFile = MiscFileDialog.openFolderDialog(null,
                        appFrame, "Choose custom location"); //$NON-NLS-1$
                if (chosenFile != null) {
                    if (!chosenFile.exists())
                        chosenFile = chosenFile.getParentFile();
                    
                    String bookmarkString = SecurityScopedBookmark.getBookmarkString(chosenFile.getAbsolutePath());
                    PreferenceManager.roaming.setString("projectMenu.customDoc" + customDocIndex, bookmarkString);
                    
                    LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(
                            chosenFile.getName()), true, true, openSubpanel,
                            new RemoveListener(customDocIndex));
                    int index = (k12ShareOpenSection != null) ? openSubpanel
                            .getSectionCount() - 2 : openSubpanel
                            .getSectionCount() - 1;
                    openSubpanel.insertSection(header, new FileLocation(
                            chosenFile), new Dimension(110, 110),
                            CUSTOM_DIR_EMPTY, pixieFilter2, commitListener,
                            index);
                    // After the increment, once the counter exceeds 50 the Add Location link that
                    // sent the event is disabled.
                    ++customDocIndex;

                    if (customDocIndex > 50) {
                        ((JLink) e.getSource()).setEnabled(false);
                    }
                }
            }
        };

        // Holds a single section: the K12Share management pane, under a header that paints
        // nothing.
        k12ShareSubpanel = new LocationSubpanel(true);
        final MyK12ShareLocationPane pane = new MyK12ShareLocationPane(false);
        MyK12ShareLocationPaneUI k12ShareManagementPaneUI = new MyK12ShareLocationPaneUI(
                pane, null, MyK12ShareLocationPane.Mode.LIST_PANEL, null,
                null, false);
        pane.setUI(k12ShareManagementPaneUI);
        LocationSubpanel.Header invisibleHeader = new LocationSubpanel.Header("", false) {
            protected void paintComponent(Graphics g) {
                // do nothing
            }
        };
        k12ShareSubpanel.addSection(invisibleHeader, pane,
                new LocalizedString.Basic(""));

        k12ShareSettingsButton = new LocalizedButton(
                "SimpleK12SharePane.Settings");
        k12ShareSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IOLocationFactory.doK12ShareAuthentication(appFrame, k12ShareLoc);
            }
        });

        // Authenticates only on the change from hidden to showing. wasShowing remembers the last
        // state, so repeated hierarchy events while the panel is visible do not authenticate
        // again.
        k12ShareSubpanel.addHierarchyListener(new HierarchyListener() {
            boolean wasShowing = false;

            public void hierarchyChanged(HierarchyEvent e) {
                boolean isShowing = k12ShareSubpanel.isShowing();
                if (!wasShowing && isShowing) {
                    IOLocationFactory.authenticateIfNecessary(appFrame);
                }
                wasShowing = isShowing;
            }
        });

        // The Add Location row has an empty, transparent body; its header carries the link that
        // runs addLocationListener.
        JPanel emptyPanel = new JPanel();
        emptyPanel.setOpaque(false);
        openSubpanel.addSection(new LocationSubpanel.Header(
                "WebBlenderProjectMenu.addLocation",
                "WebBlenderProjectMenu.addLocationTip", addLocationListener),
                emptyPanel, new LocalizedString.Basic(""));

        /////////////////////
        // SUBPANEL LAYOUT //
        /////////////////////
        addMenuItem(currentItem, currentSubpanel);
        // The order of these calls sets the order of the menu items. The disconnect item is added
        // without a subpanel.
        addMenuItem(openItem, openSubpanel);
        addMenuItem(newItem, newSubpanel);
        addMenuItem(collaborationJoinItem, collaborationJoinPanel);
        addMenuItem(collaborationDisconnectItem);

        addMenuSeparator();

        addMenuItem(exportItem, exportOptions.exportSubpanel);
        addMenuItem(printItem, printDialog.getBody());
        k12ShareSeparator = addMenuSeparator();
        addMenuItem(k12ShareItem, k12ShareSubpanel);

        
        ////////////////////////
        // FOOTER CONSTRUCTOR //
        ////////////////////////
        addFooterControl(browseButton, FlowLayout.TRAILING, openSubpanel);
        // The K12Share buttons are added only where K12Share is supported. Each is tied to its own
        // subpanel, and all are passed a condition that reads K12SharePreference.isEnabled.
        if (!Pixie.isHE() && K12SharePreference.isSupported()) {
            MiscAWT.Invocation<Boolean> condition = new MiscAWT.Invocation<Boolean>() {
                @Override
                public Boolean invoke() {
                    return K12SharePreference.isEnabled();
                }
            };
            addFooterControl(k12AuthenticateButton, FlowLayout.TRAILING, openSubpanel, condition);
            addFooterControl(k12ShareSettingsButton, FlowLayout.TRAILING, k12ShareSubpanel, condition);
        }
        
        addFooterControl(printDialog.getMoreOptionsControl(), FlowLayout.TRAILING);
        // The export accessory is added only when the export subpanel supplies one, and it is tied
        // to that subpanel.
        if (exportOptions.exportSubpanel.getGlobalAccessory() != null)
            addFooterControl(exportOptions.exportSubpanel.getGlobalAccessory(), FlowLayout.TRAILING, exportOptions.exportSubpanel);
        addFooterControl(exitButton, FlowLayout.RIGHT);

        exitButton.addActionListener(actionListener);
        exitButton.setOpaque(false);

        // Makes the collaboration library panel fill its cell and take all of the extra space in
        // both directions.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // The library panel is created in a later event. A CollaborationRefreshListener is created
        // for the join panel and the library panel.
        MiscAWT.invokeLater(new Runnable() {
            public void run() {
                CollaborationLibraryPanel collaborationJoinLibraryPanel = new CollaborationLibraryPanel(pixieFrame, Application.getCurrentVersionPredicate(),
                                                                                                        "PixieProjectMenu.joinCollaboration.header");
                collaborationJoinPanel.add(collaborationJoinLibraryPanel, gbc);
                new CollaborationRefreshListener(collaborationJoinPanel, collaborationJoinLibraryPanel);
            }
        });

        ////////////
        // FINALE //
        ////////////
        updateLocale(null);
        updateControls();
        frame.statusBar.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                updateFooterSize();
            }
        });
        updateFooterSize();
        setRolloverTriggersSelection(false);
        setInvisibleOnLostFocus = false;
    }
    
    /**
     * Only the height matters here: it follows the frame's status bar so the footer lines up with
     * it. The width of 20 is a nominal value.
     */
    protected void updateFooterSize(){
        int height = ((PixieFrame)appFrame).statusBar.getHeight();
        footer.setPreferredSize(new Dimension(20, height));
    }
    
    public int getNewDocumentHeight() {
        return blankDocOptions.getDocumentHeight();
    }

    public int getNewDocumentWidth() {
        return blankDocOptions.getDocumentWidth();
    }

    public int getNewDocumentPageCount() {
        return blankDocOptions.getPageCount();
    }
    
    /**
     * Collaboration items are visible only when the preference is on and their action is enabled.
     * Printing is enabled only when there is an editor. When no editor exists the print dialog
     * keeps its previous editor, because it is updated only with a non-null one.
     */
    public void updateControls() {
        boolean allowsCollab = CollaborationPreference.isEnabled();
        collaborationDisconnectItem.setVisible(allowsCollab && pixieFrame.actions.disconnectCollaborationGroup.isEnabled());
        collaborationJoinItem.setVisible(allowsCollab && pixieFrame.actions.chooseCollaborationGroup.isEnabled());
        exportOptions.exportSubpanel.updateControls();
        printItem.setEnabled(appFrame.getDocumentEditor() != null);
        k12ShareItem.setVisible(K12SharePreference.isEnabled());
        // The K12Share separator and open section follow the preference only when the section
        // exists; otherwise the separator stays hidden.
        if (k12ShareOpenSection != null) {
            k12ShareSeparator.setVisible(K12SharePreference.isEnabled());
            k12ShareOpenSection.setVisible(K12SharePreference.isEnabled());
        } else {
            k12ShareSeparator.setVisible(false);
        }
        
        if (appFrame.getDocumentEditor() != null)
            printDialog.setDocumentEditor(appFrame.getDocumentEditor());
        
    }

    /**
     * Passes the locale only to ActivitiesSidebarLocation; nothing else in this menu is changed
     * here.
     */
    public void updateLocale(Locale l) {
        ActivitiesSidebarLocation.updateLocale(l);
    }
}
