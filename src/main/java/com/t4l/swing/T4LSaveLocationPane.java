package com.t4l.swing;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.plaf.SaveLocationPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.location.SaveLocationPane;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Save pane that can hand browsing to the OS dialog and can show a sidebar share that needs a
 * login.
 */
public class T4LSaveLocationPane extends SaveLocationPane {
    private static final long serialVersionUID = 1L;

    private boolean showsK12Share = false;

    public boolean getShowsK12Share() {
        return showsK12Share;
    }

    @Override
    public IOLocation showDialog(Frame parent, String dialogTitle) {
        // A null key makes the overload below read "saveDialog.type" when the UI supports OS
        // dialogs.
        return this.showDialog(null, parent, dialogTitle);
    }

    /**
     * Use this showDialog() instead if there is a chance the saver dialog
     * could use the OS-native save dialog (i.e., the "os" value is allowed for this preference key).
     * @param prefKey preference key for this save location; defaults to
     *                "saveDialog.type" when null
     * @param parent parent for dialog
     * @param dialogTitle dialog title. This is ignored if OS save dialog is used.
     * @return the chosen location, or null if none was chosen
     */
    public IOLocation showDialog(String prefKey, Frame parent, String dialogTitle) {
        SaveLocationPaneUI ui = getUI();
        if (ui instanceof NovelSavePaneUI) {
            if (prefKey == null) {
                prefKey = "saveDialog.type";
            }
            NovelSavePaneUI novelSaveUI = (NovelSavePaneUI)ui;

            // OS save dialogs are browsed by the UI itself rather than
            // through the swing dialog.
            String type = PreferenceManager.roaming.getString(prefKey, "custom");
            // Any preference value other than "os", including the "custom" default, falls through
            // to the swing dialog below.
            if ("os".equals(type)) {
                File file = novelSaveUI.getBrowsedFile(parent);
                if (file == null) {
                    return null;
                }
                return new FileLocation(file);
            }
        }
        return super.showDialog(parent, dialogTitle);
    }

    public void setShowsK12Share(boolean newShowsK12Share) {
        // Setting the same value again does nothing, so no refresh and no login prompt happen.
        if (showsK12Share != newShowsK12Share) {
            showsK12Share = newShowsK12Share;
            SaveLocationPaneUI ui = this.getUI();
            if (ui instanceof NovelSavePaneUI) {
                NovelSavePaneUI novelSaveUI = (NovelSavePaneUI) ui;
                // The sidebar is refreshed before the login check so the share entry is present,
                // or removed, before the loop looks for it.
                novelSaveUI.getSidebar().refreshSidebarDirectories();

                // prompt user to log in if they are going to turn this section on
                if (showsK12Share) {
                    boolean showingIsValid = false;
                    SidebarLocation[] sideLoc = novelSaveUI.getSidebar().getSidebarLocations();
                    for (SidebarLocation location : sideLoc) {
                        if (location instanceof K12ShareSidebarLocation) {
                            K12ShareSidebarLocation k12Loc = (K12ShareSidebarLocation)location;

                            // only prompt for a login if they aren't logged in yet
                            if (k12Loc.getPassword().isEmpty()) {
                                // The pane's own parent window is preferred; when the pane was
                                // built without one, the window it currently sits in is used as
                                // the login dialog's owner.
                                Window parentWindow = this.parent;
                                if (parentWindow == null) {
                                    parentWindow = SwingUtilities.getWindowAncestor(this);
                                }

                                // The located sidebar entry is replaced by whatever the login
                                // returns, so a null result leaves the share switched off below.
                                k12Loc = IOLocationFactory.authenticateIfNecessary(parentWindow);
                            }

                            // if they're logged in now, we're good!
                            if (k12Loc != null && !k12Loc.getPassword().isEmpty()) {
                                showingIsValid = true;
                            }
                            break;
                        }
                    }

                    // Turning the share on sticks only if a login exists afterwards; with no share
                    // entry in the sidebar, or a failed or cancelled login, the flag falls back to
                    // false.
                    if (!showingIsValid) {
                        showsK12Share = false;
                    }
                }
            }
        }
    }

    public T4LSaveLocationPane(LocationHistory history, IOSelectionModel currSelection,
            GraphicCache cache) {

        super(history, currSelection, cache);
    }

    private Window parent = null;
    /**
     * A null parent is allowed; the login prompt then uses the window the pane sits in.
     */
    public T4LSaveLocationPane(Window parent, String suffix) {
        this(new LocationHistory(), new IOSelectionModel(false), new T4LOpenLocationPane.SandboxSafeGraphicCache());
        this.parent = parent;
        setSuffix(suffix);
    }

    public T4LSaveLocationPane(String suffix) {
        this(null, suffix);
    }
}
