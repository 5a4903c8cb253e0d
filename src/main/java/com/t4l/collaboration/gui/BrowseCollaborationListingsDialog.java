/*
 * Modal dialog that lets the user pick an available collaboration group and then asks the
 * application frame to join it. It registers a weakly held listener with the frame's collaboration
 * network; when a listing is added or removed, the listener refreshes the library panel and calls
 * updateContents on the Swing event thread. updateContents decides between an empty-state message
 * and the list, and repacks only when that choice changes. A single click on an item or the OK
 * button commits the selection, and closing the window unregisters the listener.
 */
package com.t4l.collaboration.gui;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.CollaborationNetworkListener;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.MessageDialogPanel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.IOLocationLibraryObject;
import com.t4l.swing.library.MinimalLibraryPanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class BrowseCollaborationListingsDialog extends JDialog {
    
    /**
     * The weak reference keeps the network's listener list from holding a dialog that has been
     * dropped; if it was collected, refresh simply does nothing.
     */
    private static class RefreshCollabLibraryPanelListener implements CollaborationNetworkListener {

        WeakReference<BrowseCollaborationListingsDialog> ref;
        RefreshCollabLibraryPanelListener(BrowseCollaborationListingsDialog dialog) {
            if (dialog == null) throw new NullPointerException();
            ref = new WeakReference<>(dialog);
        }
        
        private void refresh() {
            // Network callbacks are moved onto the Swing event thread because the panel and the
            // buttons must be updated there.
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    BrowseCollaborationListingsDialog p = ref.get();
                    if (p != null) {
                        p.collaborationJoinLibraryPanel.refresh();
                        p.updateContents();
                    }
                }
            });
        }

        @Override
        public void listingAdded(CollaborationGroupListing listing) {
            refresh();
        }

        @Override
        public void listingRemoved(CollaborationGroupListing listing) {
            refresh();
        }
    }

    /**
     * Which of the two content panels is showing; updateButtons picks the footer layout from it.
     */
    enum Display {
        EMPTY_MESSAGE,
        LIST;
    }
    
    private static final long serialVersionUID = 1L;

    /**
     * Starts null, so the first updateContents always sees a change and packs and centres the
     * dialog.
     */
    Display display = null;

    CollaborationNetwork collaborationNetwork;
    
    MessageDialogPanel noProjectsMessage = new MessageDialogPanel(
            MessageDialog.INFORMATION_ICON, 
            Strings.Get("ApplicationFrame.JoinCollaborationGroupDialog.NoneAvailable"), 
            null, 
            null, 
            null,
            null,
            new String[]{}, 
            false, 
            null, 
            false);

    DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);

    MinimalLibraryPanel collaborationJoinLibraryPanel; 
    JPanel collaborationJoinPanel = new JPanel(new GridBagLayout());
    ApplicationFrame<?> appFrame;
    CollaborationNetworkListener networkListener;
    
    public BrowseCollaborationListingsDialog(ApplicationFrame<?> frame) {
        super(frame);
        // Built before registration so the exact same instance can later be passed to
        // removeCollaborationNetworkListener.
        this.networkListener = new RefreshCollabLibraryPanelListener(this);
        this.appFrame = frame;
        collaborationNetwork = ApplicationFrame.getCollaborationNetwork();
        setModal(true);
        setTitle(Strings.Get("ApplicationFrame.JoinCollaborationGroupDialog.Title")); //$NON-NLS-1$
        noProjectsMessage.setButtonsVisible(false);
        
        // The library lists collaboration-directory entries filtered by the current-version
        // predicate, which is the same filter updateContents applies.
        IOLocationLibraryObject collabLibraryObject = new IOLocationLibraryObject(new CollaborationLocation.Directory(collaborationNetwork, Application.getCurrentVersionPredicate()));
        collaborationJoinLibraryPanel = new MinimalLibraryPanel(
                appFrame, 
                collabLibraryObject, 
                "PixieProjectMenu.joinCollaboration.header", //$NON-NLS-1$
                null,
                false) {

            private static final long serialVersionUID = 1L;

            // Overridden so that clicking an item joins at once, with no need to press OK.
            @Override
            protected void itemSelected(Point2D point) {
                /* a single click commits the selection and closes the dialog */
                commitSelectionAndClose();
            }
        };
        
        
        // This is paired with the removal in windowClosed; dispose in commitSelectionAndClose also
        // leads to that removal.
        collaborationNetwork.addCollaborationNetworkListener(networkListener);
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        
        collaborationJoinPanel.add(collaborationJoinLibraryPanel, gbc);
        
        // Icon mode laid out in three fixed columns, with the add hotspot switched off because
        // items here can only be joined.
        ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.FixedColumnCount(
        		LibraryViewPreference.Mode.icon, 3, collaborationJoinLibraryPanel.getList());
        renderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
        collaborationJoinLibraryPanel.getList().setCellRenderer(renderer);

        collaborationJoinPanel.setPreferredSize(new Dimension(400,400));
        collaborationJoinPanel.setMinimumSize(new Dimension(400,400));

        getContentPane().setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(6,6,6,6);
        
        // Both panels share one grid cell; updateDisplay makes exactly one of them visible at a
        // time.
        getContentPane().add(collaborationJoinPanel, gbc);
        getContentPane().add(noProjectsMessage, gbc);
        
        // The footer takes the next row with weighty 0, so only the content row grows when the
        // dialog is resized.
        gbc.gridy++;
        gbc.weighty = 0;
        getContentPane().add(footer, gbc);

        footer.getButton(DialogFooter.OK_OPTION).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                commitSelectionAndClose();
            }
        });
        
        addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosed(WindowEvent e) {
        		collaborationNetwork.removeCollaborationNetworkListener(networkListener);
        	}
        });
        
        collaborationJoinLibraryPanel.getList().addListSelectionListener(new ListSelectionListener() {
            
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // OK is enabled in list mode only while an item is selected.
                updateButtons();
            }
        });
        // Sets the initial display and buttons; this packs the dialog because display is still
        // null.
        updateContents();
    }
    
    private void commitSelectionAndClose() {
        // The cast relies on the panel listing IOLocationLibraryObject entries that wrap
        // CollaborationLocation, as built in the constructor.
        IOLocationLibraryObject libraryObject = (IOLocationLibraryObject) collaborationJoinLibraryPanel.getList().getSelectedValue();
        // With no selection the dialog stays open and nothing is joined.
        if (libraryObject == null) return;
        // The dialog is hidden and disposed before the join starts, so the modal dialog is gone
        // while the frame handles the join.
        setVisible(false);
        dispose();
        final CollaborationLocation collabLoc = (CollaborationLocation) libraryObject.getIOLocation();
        appFrame.joinCollaborationGroup(collabLoc.getCollaborationGroupListing());
    }
    
    
    protected void updateContents() {
        List<? extends CollaborationGroupListing> listings = null;
        try {
            // Listings are filtered by the same version predicate as the panel. For example, if 3
            // groups are available and 1 fails the predicate, 2 are counted.
            listings = Lists.newArrayList(Iterables.filter(
        			collaborationNetwork.listAvailableGroups(), 
            		Application.getCurrentVersionPredicate()));
        } catch (Exception e) {
            // On failure listings stays null, which updateDisplay treats as empty, so the empty
            // message is shown.
            e.printStackTrace();
        }

        final Display newDisplay = updateDisplay(listings);

        // Packing and re-centring happen only when the mode flips, for example from EMPTY_MESSAGE
        // to LIST, so routine refreshes do not move the window.
        if (!newDisplay.equals(display)) {
            pack();
            /* re-center */
            setLocationRelativeTo(appFrame);
            display = newDisplay;
        }

        updateButtons();
    }

    protected Display updateDisplay(List<? extends CollaborationGroupListing> listings) {
        // Null and zero-size lists are treated alike and produce the empty-state message.
        if (listings == null || listings.size() == 0) {
            noProjectsMessage.setVisible(true);
            collaborationJoinPanel.setVisible(false);
            return Display.EMPTY_MESSAGE;
        } else {
            noProjectsMessage.setVisible(false);
            collaborationJoinPanel.setVisible(true);
            return Display.LIST;
        }
    }
    protected void updateButtons() {
        // In the empty state only OK is shown, and it stays enabled; while display is still null
        // neither branch changes the buttons.
        if (Display.EMPTY_MESSAGE.equals(display)) {
            footer.getButton(DialogFooter.CANCEL_OPTION).setVisible(false);
            footer.getButton(DialogFooter.OK_OPTION).setVisible(true);
            footer.getButton(DialogFooter.OK_OPTION).setEnabled(true);
        } else if (Display.LIST.equals(display)) {
            footer.getButton(DialogFooter.CANCEL_OPTION).setVisible(true);
            footer.getButton(DialogFooter.OK_OPTION).setVisible(true);
            boolean hasSelection = collaborationJoinLibraryPanel.getList().getSelectedValue() != null; 
            footer.getButton(DialogFooter.OK_OPTION).setEnabled(hasSelection);
        }
    }
}
