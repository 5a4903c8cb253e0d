/*
 * Builds and runs a save dialog, for a file or a folder, on top of BasicSaveLocationPaneUI. The
 * static showDialog and showFolderDialog methods set up a T4LSaveLocationPane, install this UI,
 * show the dialog and return the chosen location. When the Save button is pressed,
 * commitButtonPressed checks the target and asks before overwriting, using a validation mode set
 * by the "validateNewFile" client property and by whether the name field is visible. When browsing
 * an FTP location in folder mode, the name field is hidden and a current-directory label is shown
 * instead. The folder the user saved into is kept in a static field that getDefaultDirectory
 * prefers next time. The expanded state is kept in roaming preferences.
 */
package com.t4l.io.novel;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.AccessoryFactory;
import com.t4l.io.location.EmptyLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.plaf.BasicSaveLocationPaneUI;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.LocationBrowserUI;
import com.t4l.plaf.TileLocationBrowserUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.TextContextualMenu;
import com.t4l.swing.location.LocationBrowser;
import com.t4l.swing.location.LocationPane;
import com.t4l.swing.location.SaveLocationPane;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class NovelSavePaneUI extends BasicSaveLocationPaneUI {
  /**
   * Opens the dialog in file mode. A null initialDirectory leaves the start folder to
   * getDefaultDirectory. A null factory, or a factory that returns null, adds no accessory. The
   * "defaultDirectory" property is set before setUI, so it is already there when the new UI is
   * installed.
   */
  public static IOLocation showDialog(
      String preferenceKey,
      JFrame host,
      String title,
      File initialDirectory,
      String filename,
      String suffix,
      AccessoryFactory accessoryFactory) {
    T4LSaveLocationPane savePane = new T4LSaveLocationPane("");

    if (initialDirectory != null) {
      savePane.putClientProperty("defaultDirectory", new FileLocation(initialDirectory));
    }
    savePane.setUI(new NovelSavePaneUI(savePane));
    savePane.setDirectory(false);
    savePane.setSaveName(filename);
    savePane.setSuffix(suffix);
    if (accessoryFactory != null) {
      JComponent accessory = accessoryFactory.createAccessory(savePane);
      if (accessory != null) {
        savePane.setAccessory(accessory);
      }
    }
    IOLocation loc = savePane.showDialog(preferenceKey, host, title);

    return loc;
  }

  /**
   * Same as the overload below, with null for the pane, so a new pane is created.
   */
  public static IOLocation showFolderDialog(
      String preferenceKey,
      JFrame host,
      String title,
      File initialDirectory,
      String filename,
      AccessoryFactory accessoryFactory) {
    return showFolderDialog(
        preferenceKey, host, title, initialDirectory, filename, accessoryFactory, null);
  }

  /**
   * Opens the dialog in folder mode. If the caller passes a pane, that pane is reused and its UI
   * is replaced. No suffix is set, because the result is a folder.
   */
  public static IOLocation showFolderDialog(
      String preferenceKey,
      JFrame host,
      String title,
      File initialDirectory,
      String filename,
      AccessoryFactory accessoryFactory,
      T4LSaveLocationPane savePane) {
    if (savePane == null) savePane = new T4LSaveLocationPane("");

    if (initialDirectory != null) {
      savePane.putClientProperty("defaultDirectory", new FileLocation(initialDirectory));
    }
    savePane.setUI(new NovelSavePaneUI(savePane));
    savePane.setDirectory(true);
    savePane.setSaveName(filename);
    if (accessoryFactory != null) {
      JComponent accessory = accessoryFactory.createAccessory(savePane);
      if (accessory != null) {
        savePane.setAccessory(accessory);
      }
    }
    IOLocation loc = savePane.showDialog(preferenceKey, host, title);

    return loc;
  }

  /**
   * The graphic cache reports failures as an ActionEvent whose source is the Throwable itself, so
   * the cast here relies on that. This one static listener is shared by all instances. installUI
   * registers it and uninstallUI removes it.
   */
  static ActionListener exceptionListener =
      new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          Throwable throwable = (Throwable) e.getSource();
          ErrorManager.println(throwable);
        }
      };

  public NovelSavePaneUI(LocationPane locationPane) {
    super(locationPane);
    // Installing this tile browser UI is what lets the cast in setAcceptedExtension succeed,
    // unless some other code replaces the browser UI later.
    browser.setUI(new ExtensionAwareAquaTileLocationBrowserUI(browser));
    upButton.setIcon(backArrowIcon);
    upButton.setBorderPainted(false);
    upButton.setContentAreaFilled(false);
    // A preferred height of 0 means the expand button takes its height from the layout, not from
    // the bevel UI's own minimum.
    expandButton.setUI(
        new BevelButtonUI() {
          @Override
          protected int getPreferredHeight() {
            return 0;
          }
        });
    TextContextualMenu.install(saveField);
    // A history change can move to or from an FTP location, so the choice between the name field
    // and the label is redone each time.
    locationPane
        .getLocationHistory()
        .addChangeListener(
            new ChangeListener() {
              @Override
              public void stateChanged(ChangeEvent e) {
                updateNameField();
              }
            });

    // A switch between file and folder mode also changes whether the name field should be hidden.
    locationPane.addPropertyChangeListener(
        "directory",
        new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            updateNameField();
          }
        });

    // Sets the visibility once now, because no event has fired yet when the UI is built.
    updateNameField();
    // Shares the same history listener that NovelOpenPaneUI uses to limit navigation, so save and
    // open dialogs follow the same restriction.
    locationPane.getLocationHistory().addChangeListener(NovelOpenPaneUI.restrictedChangeListener);

    // Restores the last expanded state, with true as the default. setExpanded also writes the
    // value back to preferences.
    setExpanded(PreferenceManager.roaming.getBoolean(expandedKey, true));
  }

  /**
   * If the browser UI is no longer the extension-aware tile UI, the ClassCastException is logged
   * and the extension is not changed.
   */
  public void setAcceptedExtension(String extension) {
    try {
      ExtensionAwareAquaTileLocationBrowserUI ui =
          (ExtensionAwareAquaTileLocationBrowserUI) browser.getUI();
      ui.setAcceptedExtension(extension);
    } catch (ClassCastException cce) {
      ErrorManager.println(cce);
    }
  }

  /**
   * Limits the name to 255 characters but keeps the suffix at the end. For example, if the text is
   * 300 characters and the suffix found is "html", then ".html" is 5 characters, so the first 250
   * characters are kept and ".html" is added, for 255 in total. The shortened text is put back in
   * the field, with a beep, before the superclass builds the name.
   */
  @Override
  public String getNewFileName() {
    String text = saveField.getText();
    int max = 255;
    if (text.length() > max) {
      String suffix = "." + MiscIO.getSuffix(text);
      String name = text.substring(0, max - suffix.length());
      text = name + suffix;
      Toolkit.getDefaultToolkit().beep();
      saveField.setText(text);
    }
    return super.getNewFileName();
  }

  /**
   * Adds a delete menu only when the browser uses a tile UI; other UIs get nothing. The popup
   * trigger is checked on press, release and click, because platforms differ on which mouse event
   * counts as the trigger.
   */
  protected static void installDeleteContextualMenu(LocationBrowser browser) {
    LocationBrowserUI ui = browser.getUI();
    if (ui instanceof TileLocationBrowserUI) {
      TileLocationBrowserUI tile = (TileLocationBrowserUI) ui;
      tile.getList()
          .addMouseListener(
              new MouseAdapter() {
                JPopupMenu menu;

                @Override
                public void mouseClicked(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                    showContextualMenu(e);
                  }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                    showContextualMenu(e);
                  }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                  if (e.isPopupTrigger()) {
                    showContextualMenu(e);
                  }
                }

                JMenuItem deleteItem = new LocalizedMenuItem("FTP.DeleteSiteLabel");

                private void showContextualMenu(MouseEvent e) {
                  // The menu and its single action listener are built once, on the first trigger,
                  // so repeat right-clicks don't add more listeners.
                  if (menu == null) {
                    menu = new JPopupMenu();
                    menu.add(deleteItem);
                    deleteItem.addActionListener(
                        new ActionListener() {
                          @Override
                          public void actionPerformed(ActionEvent e) {
                            // Reads the location stored on the item when the menu was shown. After
                            // a delete, the browser is refreshed; an IOException is only printed.
                            IOLocation loc =
                                (IOLocation) deleteItem.getClientProperty("novel.popup.clicked");
                            if (loc != null) {
                              try {
                                loc.delete();
                                browser.refresh(true, true, false);
                              } catch (IOException e2) {
                                e2.printStackTrace();
                              }
                            }
                          }
                        });
                  }

                  // JList returns -1 only when it has no cell to pick; otherwise it returns the
                  // nearest cell.
                  int index = tile.getList().locationToIndex(e.getPoint());
                  if (index != -1) {
                    deleteItem.putClientProperty(
                        "novel.popup.clicked", tile.getList().getModel().getElementAt(index));
                    menu.show(e.getComponent(), e.getX(), e.getY());
                  }
                }
              });
    }
  }

  /**
   * The card layout switches between the "browser" card, added in populateLowerPanel, and panels
   * passed to showPanel.
   */
  protected CardLayout contentLayout;
  protected JPanel contentPanel;
  protected boolean customComponentShowing = false;
  /**
   * Each panel passed to showPanel gets a unique card key: "panel0", "panel1" and so on. Panels
   * are not removed here.
   */
  private int panelCtr = 0;

  /**
   * A null panel goes back to the browser card. Any other panel becomes a new card. The flag is
   * updated before updateCommitButton, so Save is disabled while a custom panel is showing.
   */
  public void showPanel(JPanel panel) {
    if (panel == null) {
      contentLayout.show(contentPanel, "browser");
    } else {
      String key = "panel" + panelCtr++;
      contentPanel.add(panel, key);
      contentLayout.show(contentPanel, key);
    }
    customComponentShowing = panel != null;
    updateCommitButton();
  }

  private static final Strings strings = Strings.getDefaultStrings();
  private final LocalizedLabel currentDirectoryLabel =
      new LocalizedLabel("NovelSavePaneUI.CurrentDirectory");

  /**
   * Hides the name field only for an FTP location in folder mode; in that case the current folder
   * itself is the target. getSaveLocation and commitButtonPressed both check the field's
   * visibility to choose their path.
   */
  private void updateNameField() {
    IOLocation loc = locationPane.getLocationHistory().getLocation();
    if (loc instanceof FTPLocation && locationPane.isDirectory()) {
      saveField.setVisible(false);
      this.currentDirectoryLabel.setVisible(true);
    } else {
      saveField.setVisible(true);
      this.currentDirectoryLabel.setVisible(false);
    }
  }

  /**
   * The superclass result is kept, but Save is also disabled whenever a custom panel covers the
   * browser.
   */
  @Override
  protected void updateCommitButton() {
    super.updateCommitButton();
    commitButton.setEnabled(commitButton.isEnabled() && !customComponentShowing);
  }

  /**
   * When the name field is hidden, the current folder is returned as the save location.
   */
  @Override
  public IOLocation getSaveLocation() throws IOException {
    if (!saveField.isVisible()) {
      return locationPane.getLocationHistory().getLocation();
    } else {
      return super.getSaveLocation();
    }
  }

  /**
   * The validation modes for commitButtonPressed. UNDEFINED is only used until the mode is decided
   * by whether the name field is visible.
   */
  private static final int VALIDATE_UNDEFINED = -1;
  private static final int VALIDATE_LOCATION = 0;
  private static final int VALIDATE_NONE = 1;
  private static final int VALIDATE_INDEX_HTML = 2;

  @Override
  protected boolean commitButtonPressed() {
    // The superclass checks run first; if they reject the commit, no overwrite prompts are shown.
    boolean b = super.commitButtonPressed();
    if (!b) {
      return false;
    }
    try {
      IOLocation newFile;
      String fileName;
      IOLocation currentLoc = null;
      Boolean v = (Boolean) locationPane.getClientProperty("validateNewFile");

      int validate;
      // Only an explicit Boolean FALSE turns validation off; a null or TRUE value lets the mode be
      // chosen below.
      if (v != null && v == false) {
        validate = VALIDATE_NONE;
      } else {
        validate = VALIDATE_UNDEFINED;
      }
      // With the name field visible, the target is a child of the current folder, named by the
      // possibly shortened name. currentLoc is set only on this path, so the recent-folder record
      // at the end happens only here.
      if (saveField.isVisible()) {
        if (validate == VALIDATE_UNDEFINED) {
          validate = VALIDATE_LOCATION;
        }
        fileName = getNewFileName();
        currentLoc = locationPane.getLocationHistory().getLocation();
        newFile = currentLoc.getChild(fileName);
      } else {
        // With the name field hidden, the folder itself is the target, so validation looks for an
        // index.html inside it.
        if (validate == VALIDATE_UNDEFINED) {
          validate = VALIDATE_INDEX_HTML;
        }
        // We are using a directory location
        newFile = locationPane.getLocationHistory().getLocation();
        fileName = newFile.getName();
      }

      Dialog dialog = (Dialog) SwingUtilities.getWindowAncestor(locationPane);
      if (validate == VALIDATE_INDEX_HTML) {
        // newFile is the target directory; check whether it
        // already contains an index.html file.
        boolean cancel = false;
        boolean tryAgain = false;
        // contains returns -1 when there is no such entry. Only a result of 1 on a writable entry
        // gets the replace prompt; any other value, or an entry that can't be written, gets the
        // error prompt.
        int c = newFile.contains("index.html");
        if (c != -1) {
          // The index.html file already exists;
          // determine whether we can overwrite
          // it.
          IOLocation indexLocation = newFile.getChild("index.html");
          boolean canWrite = indexLocation.canWrite();
          if (c == 1 && canWrite) {
            String errorMessage = strings.get("IO.ReplaceFileMessage", indexLocation.getName());
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.CANCEL_NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            // With CANCEL_NO_YES, any value of 0 or less cancels, 1 asks for a new name, and any
            // higher value goes on to save over the file.
            if (i <= 0) {
              cancel = true;
            } else if (i == 1) {
              tryAgain = true;
            }
          } else {
            // The file already exists as a directory
            // or it is a file but we cannot write to
            // it.
            String errorMessage =
                strings.get("IO.ReplaceFileErrorMessage", indexLocation.getName());
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            // With NO_YES, a negative result cancels and any other choice asks for a new name, so
            // this prompt never leads to a save.
            if (i < 0) {
              cancel = true;
            } else {
              tryAgain = true;
            }
          }
        }
        // The cancel click is queued for later so this commit handler returns before the dialog is
        // cancelled. Returning false stops this commit either way.
        if (cancel) {
          MiscAWT.invokeLater(
              new Runnable() {
                @Override
                public void run() {
                  cancelButton.doClick();
                }
              });
          return false;
        } else if (tryAgain) {
          selectName(true);
          return false;
        }
      } else if (newFile.exists() && validate == VALIDATE_LOCATION) {
        boolean cancel = false;
        boolean tryAgain = false;
        if (!treatAsDirectory(newFile) && !locationPane.isDirectory()) {
          if (newFile.canWrite()) {
            String errorMessage = strings.get("IO.ReplaceFileMessage", fileName);
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.CANCEL_NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            if (i <= 0) {
              cancel = true;
            } else if (i == 1) {
              tryAgain = true;
            }
          } else {
            String errorMessage = strings.get("IO.ReplaceFileErrorMessage", fileName);
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            if (i < 0) {
              cancel = true;
            } else {
              tryAgain = true;
            }
          }
        } else if (treatAsDirectory(newFile) && locationPane.isDirectory()) {
          if (newFile.canWrite()) {
            String errorMessage = strings.get("IO.ReplaceDirectoryMessage", fileName);
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.CANCEL_NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            if (i <= 0) {
              cancel = true;
            } else if (i == 1) {
              tryAgain = true;
            }
          } else {
            String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage", fileName);
            int i =
                MessageDialog.showQuestionDialog(
                    dialog,
                    errorMessage,
                    MessageDialog.NO_YES_OPTIONS,
                    strings.get("IO.FilenameErrorTitle"));
            if (i < 0) {
              cancel = true;
            } else {
              tryAgain = true;
            }
          }
        } else if (treatAsDirectory(newFile) && !locationPane.isDirectory()) {
          String errorMessage = strings.get("IO.ReplaceDirectoryErrorMessage", fileName);
          int i =
              MessageDialog.showQuestionDialog(
                  dialog,
                  errorMessage,
                  MessageDialog.NO_YES_OPTIONS,
                  strings.get("IO.FilenameErrorTitle"));
          if (i < 0) {
            cancel = true;
          } else {
            tryAgain = true;
          }
        } else if (!treatAsDirectory(newFile) && locationPane.isDirectory()) {
          String errorMessage = strings.get("IO.ReplaceFileErrorMessage", fileName);
          int i =
              MessageDialog.showQuestionDialog(
                  dialog,
                  errorMessage,
                  MessageDialog.NO_YES_OPTIONS,
                  strings.get("IO.FilenameErrorTitle"));
          if (i < 0) {
            cancel = true;
          } else {
            tryAgain = true;
          }
        }
        if (cancel) {
          MiscAWT.invokeLater(
              new Runnable() {
                @Override
                public void run() {
                  cancelButton.doClick();
                }
              });
          return false;
        } else if (tryAgain) {
          selectName(true);
          return false;
        }
      }
      // Reached only after every prompt allowed the save, so sidebar folders are stored only for
      // commits that go ahead.
      sidebar.saveSidebarDirectories();

      // after the save button is hit, we want to preserve the
      // selected directory
      if (currentLoc instanceof FileLocation) {
        FileLocation fl = (FileLocation) currentLoc;
        RecentDocumentList.get("savedFolders").documentOpened(fl.getFile());
        lastDirectoryShown = fl.getFile();
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * K12Share project locations whose extension ends in ".pdf" or ".mov" count as files even if
   * isDirectory reports true. All other locations use isDirectory.
   */
  private boolean treatAsDirectory(IOLocation newFile) {
    if (newFile instanceof K12ShareProjectLocation) {
      K12ShareProjectLocation k12l = (K12ShareProjectLocation) newFile;
      String extension = k12l.getExtension();
      if (extension.endsWith(".pdf") || extension.endsWith(".mov")) {
        return false;
      }
    }
    return newFile.isDirectory();
  }

  LocalizedButton browseButton;

  /**
   * The browse button is created only once, on the first call, so later calls return the same
   * instance next to the new-folder button.
   */
  @Override
  protected JComponent[] getLeftFooterControls() {
    if (browseButton == null) {
      browseButton = new LocalizedButton("NovelFileChooser.Browse");
      browseButton.addActionListener(
          new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              browseForFile();
            }
          });
    }
    return new JComponent[] {newFolderButton, browseButton};
  }

  /**
   * Combined with the expanded state in updateBrowseButtonVisibility.
   */
  protected boolean browseButtonVisible = true;

  public boolean isBrowseButtonVisible() {
    return browseButtonVisible;
  }

  public void setBrowseButtonVisible(boolean visible) {
    browseButtonVisible = visible;
    updateBrowseButtonVisibility();
  }

  /**
   * Combined with the roaming preferences in updateUpButton and updateComboBox to hide the up
   * button and the combo box.
   */
  boolean displayNavigationRow = true;

  public void setNavigationRowVisible(boolean visible) {
    displayNavigationRow = visible;
    updateDirectoryControls();
  }

  /**
   * Needs getLeftFooterControls to have created browseButton already. The button shows only when
   * it is allowed and the pane is expanded.
   */
  private void updateBrowseButtonVisibility() {
    browseButton.setVisible(browseButtonVisible && isExpanded());
  }

  /**
   * Uses the platform file dialog. A null result (cancelled) changes nothing. Otherwise it moves
   * to the chosen file's folder, puts the file name in the field and clicks Save, so the chosen
   * file goes through the same checks in commitButtonPressed.
   */
  public void browseForFile() {
    Window parent = SwingUtilities.getWindowAncestor(locationPane);
    File file = getBrowsedFile(parent);
    if (file == null) {
      return;
    }

    locationPane.getLocationHistory().append(new FileLocation(file.getParentFile()));
    saveField.setText(file.getName());
    commitButton.doClick();
  }

  public File getBrowsedFile(Window owner) {
    return getBrowsedFile(owner, Strings.Get("IO.DefaultSaveFileDialogTitle"));
  }

  /**
   * In folder mode the folder dialog is used and the suffix is ignored. In file mode the suffix is
   * passed on. Either way, the current field text is the starting name.
   */
  public File getBrowsedFile(Window owner, String title) {
    SaveLocationPane savePane = (SaveLocationPane) locationPane;
    String suffix = savePane.getSuffix();
    File file;
    if (savePane.isDirectory()) {
      file = MiscFileDialog.saveFolderDialog(null, owner, title, saveField.getText());
    } else {
      file = MiscFileDialog.saveFileDialog(null, owner, title, saveField.getText(), suffix);
    }
    return file;
  }

  /**
   * Roaming preference key read in the constructor and written by setExpanded.
   */
  protected static final String expandedKey = "NovelSavePaneUI.expandedState";

  /**
   * Each change is stored right away, so the next dialog opens in the same state.
   */
  @Override
  public void setExpanded(boolean expanded) {
    super.setExpanded(expanded);
    PreferenceManager.roaming.setBoolean(expandedKey, expanded);
    updateBrowseButtonVisibility();
  }

  @Override
  protected String getNewFolderName() {
    return getNewFolderName(locationPane);
  }

  /**
   * Walks up the owner chain to the first Frame, because QDialog is given a Frame parent.
   * setVisible blocks until the modal dialog closes, and only then is the text read. A null return
   * means the dialog was closed without pressing Create.
   */
  public static String getNewFolderName(LocationPane locationPane) {
    Frame frame = null;
    for (Window parent = SwingUtilities.getWindowAncestor(locationPane);
        frame == null && parent != null;
        parent = parent.getOwner()) {
      if (parent instanceof Frame) {
        frame = (Frame) parent;
      }
    }
    JButton create = DialogFooter.createOKButton();
    create.setText(Strings.Get("NovelSavePaneUI.create"));
    JButton cancel = DialogFooter.createCancelButton(true);
    cancel.setText(Strings.Get("Cancel"));
    String name;
    if (OSTricks.usingMac) {
      name = Strings.Get("NovelSavePaneUI.macNewFolderName");
    } else {
      name = Strings.Get("NovelSavePaneUI.newFolderName");
    }
    JTextField textField = new LocalizedTextField(name);

    // The prompt label sits above the text field, and both stretch horizontally with 3-pixel
    // insets.
    JPanel content = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(3, 3, 3, 3);
    content.add(new LocalizedLabel("NovelSavePaneUI.newFolderPrompt"), c);
    c.gridy++;
    content.add(textField, c);

    // An empty 50x5 transparent panel fills the left side of the footer so the buttons stay on the
    // right.
    JPanel fluff = new JPanel();
    fluff.setPreferredSize(new Dimension(50, 5));
    fluff.setOpaque(false);
    DialogFooter footer =
        new DialogFooter(
            new JComponent[] {fluff}, new JComponent[] {create, cancel}, true, create);
    QDialog dialog =
        new QDialog(
            frame,
            Strings.Get("NovelSavePaneUI.newFolderDialogTitle"),
            null,
            content,
            footer,
            true);
    dialog.pack();
    dialog.setModal(true);
    Window parentWindow = SwingUtilities.getWindowAncestor(locationPane);
    if (parentWindow != null) {
      dialog.setLocationRelativeTo(parentWindow);
    }
    dialog.setVisible(true);
    name = textField.getText();
    if (dialog.getSelectedButton() == create) {
      // Check to see that the name doesn't already
      // exist.
      IOLocation directory = locationPane.getLocationHistory().getLocation();
      // If the name already exists, the user can cancel (result 0 throws UserCancelledException)
      // or go on. Going on calls this method again, which opens a new dialog with the default
      // name, not the rejected one.
      if (directory.contains(name) != -1) {
        String msg = strings.get("NovelLocationUI.ExistingDirectoryMessage", name);
        String title = strings.get("NovelLocationUI.ExistingDirectoryTitle");
        int v;
        if (parentWindow instanceof Frame) {
          v = MessageDialog.showQuestionDialog((Frame) parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);
        } else {
          v =
              MessageDialog.showQuestionDialog(
                  (Dialog) parentWindow, msg, MessageDialog.CANCEL_OK_OPTIONS, title);
        }
        if (v == 0) {
          throw new UserCancelledException();
        }
        return getNewFolderName(locationPane);
      }
      return name;
    } else {
      return null;
    }
  }

  static final ImageIcon backArrowIcon =
      Tech4Learning.getIcon("io/novel/resources/dialogBackArrow.png");

  /**
   * Runs after super.installUI, so the sidebar, combo box and buttons already exist. The combo box
   * is fixed at 180 pixels wide with its natural height, and its minimum equals its preferred size
   * so the layout can't shrink it.
   */
  @Override
  public void installUI(JComponent c) {
    super.installUI(c);
    sidebar.syncSidebarToSelectedDirectory();
    locationPane.getGraphicCache().addExceptionHandler(exceptionListener);
    comboBox.setPreferredSize(new Dimension(180, comboBox.getPreferredSize().height));
    comboBox.setMinimumSize(comboBox.getPreferredSize());
    comboBox.setToolTipText(strings.get("NovelSavePaneUI.ComboBoxTip"));
    expandButton.setToolTipText(strings.get("NovelSavePaneUI.ExpandButtonTip"));
    newFolderButton.setToolTipText(strings.get("NovelSavePaneUI.NewFolderTip"));
    saveField.setToolTipText(strings.get("NovelSavePaneUI.SaveFieldTip"));
    upButton.setToolTipText(strings.get("NovelSavePaneUI.UpButtonTip"));

    saveLabel.setText(strings.get("NovelSavePaneUI.SaveAsLabel"));
    newFolderButton.setText(strings.get("NovelSavePaneUI.NewFolder"));
    commitButton.setText(strings.get("NovelSavePaneUI.SaveButton"));
    cancelButton.setText(strings.get("NovelSavePaneUI.CancelButton"));

    // Preferred sizes are cleared first, so normalizeButtons works from each button's natural size
    // rather than any size set earlier.
    commitButton.setPreferredSize(null);
    cancelButton.setPreferredSize(null);
    DialogFooter.normalizeButtons(new JButton[] {commitButton, cancelButton});

    Inspector.standardize(comboBox);

    // The existing renderers are passed to LocalizedRenderer, for the combo box and, when the
    // browser uses a tile UI, for its list.
    comboBox.setRenderer(new LocalizedRenderer(comboBox.getRenderer()));
    LocationBrowserUI browserUI = browser.getUI();

    if (browserUI instanceof TileLocationBrowserUI) {
      TileLocationBrowserUI tui = (TileLocationBrowserUI) browserUI;
      JList list = tui.getList();

      list.setCellRenderer(new LocalizedRenderer(list.getCellRenderer()));
    }
  }

  /**
   * Removes the shared static handler that installUI added, so the graphic cache no longer reports
   * to it.
   */
  @Override
  public void uninstallUI(JComponent c) {
    super.uninstallUI(c);
    locationPane.getGraphicCache().removeExceptionHandler(exceptionListener);
  }

  /**
   * Visibility depends on a roaming preference (default true) and the navigation-row flag. After
   * the superclass sets the enabled state, the button is also disabled when the parent of the
   * current location is restricted under NovelOpenPaneUI's rules.
   */
  @Override
  protected void updateUpButton() {
    upButton.setVisible(
        PreferenceManager.roaming.getBoolean("filechooser.open.displayUpButton", true)
            && displayNavigationRow);
    super.updateUpButton();
    if (upButton.isEnabled()) {
      IOLocation loc = locationPane.getLocationHistory().getLocation();
      boolean isRestricted = false;
      isRestricted = NovelOpenPaneUI.isRestricted(loc.getParent());
      upButton.setEnabled(!isRestricted);
    }
  }

  @Override
  protected void updateComboBox() {
    comboBox.setVisible(
        PreferenceManager.roaming.getBoolean("filechooser.open.displayComboBox", true)
            && displayNavigationRow);
    // The adjusting counter is raised for all programmatic combo box changes, and lowered in
    // finally so an exception can't leave it raised.
    adjustingComboBox++;
    try {
      comboBox.removeAllItems();
      comboBox.setEnabled(false);
      // The combo box starts empty and disabled. LoadPathThread fills comboBoxItems in the
      // background, and each list event schedules a rebuild on the event thread.
      final IOLocation current = locationPane.getLocationHistory().getLocation();
      final ObservableList<IOLocation> comboBoxItems = new ObservableList<>();

      comboBoxItems.addSynchronizedListener(
          new ListDataListener() {
            @Override
            public void contentsChanged(ListDataEvent e) {
              MiscAWT.invokeLater(
                  new Runnable() {
                    @Override
                    public void run() {
                      // ignore results for a location that is no longer current
                      if (locationPane.getLocationHistory().getLocation() != current) {
                        return;
                      }
                      adjustingComboBox++;
                      try {
                        comboBox.removeAllItems();
                        for (int I = 0; I < comboBoxItems.size(); I++) {
                          IOLocation item = comboBoxItems.get(I);
                          comboBox.addItem(item);
                        }

                        // Enabled only once at least one path item has arrived.
                        comboBox.setEnabled(comboBox.getItemCount() > 0);
                      } finally {
                        adjustingComboBox--;
                      }
                    }
                  });
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
              contentsChanged(e);
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
              contentsChanged(e);
            }
          },
          false);
      Thread thread = new LoadPathThread(current, comboBoxItems);
      thread.start();
    } finally {
      adjustingComboBox--;
    }
  }

  /**
   * Created in populateLowerPanel; it is null before the superclass calls that method.
   */
  NovelSidebar sidebar;

  public NovelSidebar getSidebar() {
    return sidebar;
  }

  /**
   * The top row holds the up button and combo box across the full width. Below it, the sidebar
   * takes only vertical space and the card panel takes all remaining width and height.
   */
  @Override
  protected void populateLowerPanel(JPanel lower) {
    contentLayout = new CardLayout();
    contentPanel = new JPanel(contentLayout);
    sidebar = new NovelSidebar(locationPane);

    JPanel upperControlRow = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 1;
    upperControlRow.add(upButton, c);
    c.gridx++;
    upperControlRow.add(comboBox, c);

    lower.setLayout(new GridBagLayout());
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 0;
    c.weightx = 1;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(5, 5, 5, 5);
    lower.add(upperControlRow, c);

    c.weightx = 0;
    c.weighty = 1;
    c.gridy++;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.VERTICAL;
    lower.add(sidebar, c);
    c.weightx = 1;
    c.gridx++;
    c.fill = GridBagConstraints.BOTH;
    lower.add(contentPanel, c);

    browser.setPreferredSize(new Dimension(320, 240));
    browser.setMinimumSize(new Dimension(300, 200));
    // Added under the name "browser", which showPanel(null) uses to switch back to it.
    contentPanel.add(browser, "browser");
  }

  @Override
  protected void populateUpperPanel(JPanel upper) {
    upper.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(3, 3, 3, 3);

    // The name field and the current-directory label share the same cell, because updateNameField
    // shows only one of them at a time.
    upper.add(saveLabel, c);
    c.gridx++;
    c.anchor = GridBagConstraints.WEST;
    upper.add(saveField, c);
    upper.add(currentDirectoryLabel, c);
    c.gridx++;
    c.fill = GridBagConstraints.NONE;
    upper.add(expandButton, c);
    saveField.setMinimumSize(saveField.getPreferredSize());
  }

  @Override
  protected boolean isNewFolderOpened() {
    return true;
  }

  /**
   * Static, so it is shared by all instances of this UI. commitButtonPressed sets it after a save
   * into a local folder.
   */
  protected static File lastDirectoryShown;

  /**
   * Checked in this order: a hidden sidebar, or one with no locations, gives an EmptyLocation.
   * Next comes an IOLocation in "defaultDirectory", returned as is; a value of any other
   * unsupported type throws. Then lastDirectoryShown or the "filechooser.publish.directory"
   * preference, if it exists. Then My Documents if it exists. Then the first file sidebar location
   * that exists.
   */
  @Override
  public IOLocation getDefaultDirectory() {
    SidebarLocation[] locs = sidebar.getSidebarLocations();
    File file = null;
    if (!sidebar.isVisible() || locs.length == 0) {
      return new EmptyLocation();
    }

    if (file == null) {
      Object obj = locationPane.getClientProperty("defaultDirectory");
      if (obj instanceof File) {
        file = (File) obj;
      } else if (obj instanceof IOLocation) {
        return (IOLocation) obj;
      } else if (obj != null) {
        throw new RuntimeException("unrecognized class " + obj.getClass().getName());
      }
    }
    file = lastDirectoryShown;
    if (file == null) {
      file = PreferenceManager.roaming.getFile("filechooser.publish.directory", null);
    }
    if (file != null && file.exists()) {
      return new FileLocation(file);
    }

    File docs = new File(SystemConfiguration.mydocuments);
    if (docs.exists()) {
      return new FileLocation(docs);
    }
    // An IOException from a sidebar entry skips that entry and the loop moves to the next one.
    for (int I = 0; I < locs.length; I++) {
      if (locs[I] instanceof FileSidebarLocation) {
        try {
          FileLocation loc = (FileLocation) locs[I].createIOLocation(null);
          if (loc.exists()) {
            return loc;
          }
        } catch (IOException e) {
        }
      }
    }
    // Last fallback: the My Documents location is returned even though the check above found that
    // it does not exist.
    System.err.println("no default directory was identified");
    return new FileLocation(new File(SystemConfiguration.mydocuments));
  }
}
