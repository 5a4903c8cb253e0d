/*
 * Builds the contents of the K12Share location dialog: a user line, a card panel holding the
 * location browser, and a footer with a settings button plus OK and Cancel. The constructor sets
 * up three flows. Each change of location history starts an off-thread lookup of the connection's
 * user, and the result is written to the user labels on the event thread. A queued event-thread
 * task selects the K12Share entry in the sidebar, and selection changes enable or disable OK.
 * Cancel empties the selection so the pane reports nothing chosen.
 */
package com.t4l.io.location.cloud.swing;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareConnection;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.User;
import com.t4l.plaf.AquaTileLocationBrowserUI;
import com.t4l.plaf.LocationPaneUI;
import com.t4l.swing.DialogFooter;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleK12ShareLocationPaneUI extends LocationPaneUI {
  
  protected CardLayout contentLayout;
  protected JPanel contentPanel;
  DialogFooter footer;
 
  public class UserPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    JLabel nameLabel = new JLabel(" ");
    JLabel organizationLabel = new JLabel(" ");
    
    public UserPanel() {
      super(new GridBagLayout());
      final InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
      layout.addRow(nameLabel, null, false, organizationLabel);
    }
  }
        
  /**
   * Reads the current location on the calling thread, which is off the event thread when the
   * history listener starts it, then posts the label updates to the event thread.
   */
  private class UpdateUserThread implements Runnable {
    
    public void run() {
      User user;
      try {
        final IOLocation loc = browser.getLocationHistory().getLocation();
        if (loc instanceof K12ShareLocation) {
          user = ((K12ShareLocation) loc).getConnection().getUser();
        } else {
          user = null;
        }
      } catch (final Exception e) {
        ErrorManager.println(e);
        return;
      }
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          if (user != null) {
            userPanel.nameLabel.setText(user.getDisplayName());
            userPanel.organizationLabel.setText(user.getOrganization().getName());
          } else {
            // A single space, as in the labels' initial text, rather than empty text, so the
            // labels keep a line of height when no K12Share user is known.
            userPanel.nameLabel.setText(" ");
            userPanel.organizationLabel.setText(" ");
          }
        }
      });
    }
  }
  
  private AbstractButton settingsButton = new JButton();
  NovelSidebar sidebar;
  K12ShareConnection connection;
  private UserPanel userPanel;
  
  /**
   * Set by initializeConnection and null until that queued task has run; the settings button edits
   * this entry.
   */
  private SidebarLocation k12ShareSidebarLoc;
  
  public SimpleK12ShareLocationPaneUI(final SimpleK12ShareLocationPane locationPane) {
    super(locationPane);
    locationPane.putClientProperty("sidebarPreferenceKey", "save");
    sidebar = new NovelSidebar(locationPane);
    browser.getLocationHistory().addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        MiscAWT.runOffEventDispatchThread(false, new UpdateUserThread());
      }
    });
    // Queued onto the event thread, not run inline; an IOException is only printed, which leaves
    // k12ShareSidebarLoc null.
    MiscAWT.runInEventDispatchThread(false, new Runnable() {
      public void run() {
        try {
          initializeConnection();
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    });
    
    browser.getSelectionModel().addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        updateCommitButton();
      }
    });
    // Called once here so OK starts disabled on an empty selection, before any change event
    // arrives.
    updateCommitButton();
  }
  
  private void updateCommitButton() {
    final IOLocation[] selection = browser.getSelectionModel().getSelection();
    commitButton.setEnabled(selection.length > 0);
  }
  
  public void initializeConnection() throws IOException {
    k12ShareSidebarLoc = null;
    final SidebarLocation[] locations = sidebar.getSidebarLocations();
    k12ShareSidebarLoc = getK12Location(Arrays.asList(locations));
    sidebar.list.setSelectedValue(k12ShareSidebarLoc, true);
  }

  /**
   * Returns the first K12ShareSidebarLocation in the list, e.g. the second element of [other, k12,
   * k12b]. When none is present a new one is created, so the result is never null, though it may
   * not be in the sidebar list.
   */
  private static K12ShareSidebarLocation getK12Location(final List locations) {
    for (int i = 0; i < locations.size(); i++) {
      SidebarLocation loc = (SidebarLocation) locations.get(i);
      if (loc instanceof K12ShareSidebarLocation) return (K12ShareSidebarLocation) loc;
    }
    return new K12ShareSidebarLocation();
  }

  public void installUI(final JComponent c) {
    settingsButton.setText(Strings.Get("SimpleK12SharePane.Settings"));
    commitButton.setText(Strings.Get("OK"));
    cancelButton.setText(Strings.Get("Cancel"));
    settingsButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        sidebar.editLocation(k12ShareSidebarLoc);
      }
    });
     // The footer must exist before installGUI adds it to the panel. settingsButton is in the
     // first group, OK and Cancel in the second, and commitButton is also passed as the final
     // argument.
     footer = new DialogFooter(
                              new JComponent[]{settingsButton},
                              new JComponent[]{commitButton, cancelButton},
                              false,
                              commitButton
          );
    super.installUI(c);
  }
  
  public void uninstallUI(final JComponent c) {
    super.uninstallUI(c);
  }
 
  protected void installGUI(final JComponent panel) {
     contentLayout = new CardLayout();
     contentPanel = new JPanel(contentLayout);
    
    GridBagConstraints c = new GridBagConstraints();
    
    panel.setLayout(new GridBagLayout());
    panel.setPreferredSize(new Dimension(540, 450));
    
    // Row 0: userPanel goes in column 1 after gridx++, stretching across without taking extra
    // height.
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 0;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    
    c.insets = new Insets(6, 10, 6, 10);

    userPanel = new UserPanel();
    
    c.weightx = 1.0;
    c.weighty = 0.00;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx++;

    panel.add(userPanel, c);
    c.gridwidth = 1;
    c.fill = GridBagConstraints.VERTICAL;
    c.weightx = 1.0;
    // Row 1: the card panel takes all extra height (weighty 1) and fills in both directions.
    c.weighty = 1.0;
    c.gridx = 1;
    c.gridy++;
    c.fill =  GridBagConstraints.BOTH;
    
    c.insets = new Insets(0, 6, 0, 6);
    panel.add(contentPanel, c);
    
    // Row 2: an empty accessory panel with 20-pixel side padding and no vertical weight.
    final JPanel accessoryPanel = new JPanel(new GridBagLayout());
    accessoryPanel.setBorder(new EmptyBorder(new Insets(5, 20, 5, 20)));
    c.gridx = 1;
    c.gridy++;
    c.weighty = 0.0;
    c.insets = new Insets(0, 0, 0, 0);
    
    panel.add(accessoryPanel, c);
    

    c.gridy++;
    // Row 3: the footer starts at column 0 and spans every column, so it runs under the whole
    // content.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridx = 0;
    c.insets = new Insets(10,10,10,10);
    panel.add(footer, c);
    
    browser.setPreferredSize(new Dimension(320, 240));
    browser.setMinimumSize(new Dimension(300, 200));
    // The browser is the only card, named browser, so the CardLayout shows it.
    contentPanel.add(browser, "browser");
    // --- create & install UI delegate for browser ---
    browser.setUI(new AquaTileLocationBrowserUI(browser)); 
  }

  protected boolean cancelButtonPressed() {
    // clear the selection so the dialog reports no choice
    browser.getSelectionModel().setSelection(new IOLocation[]{});
    // showDialog then finds an empty selection and returns null.
    return super.cancelButtonPressed();
  }

  protected String getNewFolderName() {
    return null;
  }

  /**
   * Returns a new EmptyLocation on each call.
   */
  public IOLocation getDefaultDirectory() {
    return new EmptyLocation();
  }
  
}
