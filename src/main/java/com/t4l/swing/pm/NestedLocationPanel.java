/*
 * Shows the children of one location at a time, with a header naming it, a back button and an
 * optional home button. A LocationHistory drives everything: whenever it changes, its listener
 * clears directoryContents and refills it from the current location, so navigation only needs to
 * change the history. show(...) sets the starting location, an optional filter and the listener
 * that receives chosen items, replacing any earlier listener. Choosing a directory in the list
 * appends it to the history instead.
 */
package com.t4l.swing.pm;

import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.LocationHistory;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.location.IOLocationTileList;
import com.t4l.util.ObservableList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A hierarchical navigation pane for nested IOLocations. e.g. File system
 * navigation with back and home buttons.
 */
public class NestedLocationPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Both toolbar icons get 3 pixels of padding on every side, so a 16 by 16 image takes up 22 by
     * 22.
     */
    static Icon HOME_ICON = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png")),
            new Insets(3, 3, 3, 3));
    static Icon BACK_ICON = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryBack.png")),
            new Insets(3, 3, 3, 3));
    JLabel headerLabel = new JLabel();
    LocalizedButton backButton = new ToolbarButton(BACK_ICON, "PowerMenu.BackButton");
    LocalizedButton homeButton = new ToolbarButton(HOME_ICON, "PowerMenu.HomeButton");
    LocationHistory history = new LocationHistory();
    /**
     * Holds the unfiltered children of the current history location; the history listener is the
     * only code here that refills it.
     */
    ObservableList<IOLocation> directoryContents = new ObservableList<IOLocation>();
    ObservableList<IOLocation> filteredContents = new ObservableList<IOLocation>();
    /**
     * Until show is called, the list mirrors directoryContents through a model kept for the event
     * thread.
     */
    IOLocationTileList list = new IOLocationTileList(directoryContents.getListModelEDTMirror());
    JScrollPane listScrollPane = new JScrollPane(list);
    /**
     * Remembered so the next show call can remove it; without this, each call would add one more
     * listener and every choice would reach all of them.
     */
    private IOLocationListListener oldCommitListener;

    /**
     * @param homeAction An action to perform when the home button is clicked, null to omit the button.
     */
    public NestedLocationPanel(AbstractAction homeAction) {

        history.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Runs after any history change, including the replaceAll in show, so the list
                // always reflects the history's current location.
                IOLocation loc = history.getLocation();
                directoryContents.clear();
                loc.listChildren(directoryContents, null);
                backButton.setEnabled(true);
                headerLabel.setText(loc.getName());
            }
        });

        homeButton.setVisible(homeAction != null);
        if (homeAction != null) {
            homeButton.addActionListener(homeAction);
        }

        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (history.hasBack()) {
                    history.back();
                } else {
                    // With nothing to go back to, the back button acts as home; the click reaches
                    // homeAction only when one was given to the constructor.
                    homeButton.doClick();
                }
            }
        });

        // LAYOUT
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The header takes all extra width in row 0 (weightx 1), while the two buttons in columns
        // 1 and 2 keep their preferred widths.
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        add(headerLabel, gbc);

        gbc.weightx = 0;
        gbc.gridx++;
        gbc.insets = new Insets(2, 2, 2, 2);
        add(backButton, gbc);

        gbc.gridx++;
        add(homeButton, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        // The scroll pane spans the rest of the row and fills the rest of the panel below the
        // header row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(listScrollPane, gbc);

        // LISTEN FOR DIRS TO CHANGE CONTENTS, NOT ACCEPT COMMIT.
        list.addIOLocationListListener(new IOLocationListListener() {
            @Override
            public boolean locationChosen(IOLocation[] l, ListSelectionType type) {
                // Only the first directory among the chosen items is opened, and true is returned
                // at once; false comes back when none is a directory, leaving the history
                // unchanged.
                for (IOLocation z : l) {
                    if (z.isDirectory()) {
                        history.append(z);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    void show(IOLocation loc, IOLocationFilter filter, IOLocationListListener commitListener) {
        if (oldCommitListener != null) {
            list.removeIOLocationListListener(oldCommitListener);
        }

        // With no filter the list shows directoryContents itself, so later reloads from the
        // history listener appear directly; a filter's result follows directoryContents, so they
        // appear there too.
        filteredContents = (filter == null) ? directoryContents : filter.filter(directoryContents);
        // The list is repointed at the new model before replaceAll below, so the reload triggered
        // there shows through the new model.
        list.setModel(filteredContents.getListModelEDTMirror());

        list.setFilter(filter);
        list.addIOLocationListListener(commitListener);
        oldCommitListener = commitListener;

        // Sets contents via change listener
        history.replaceAll(loc);
    }

}
