/*
 * Lets the user pick a folder and stores it as a bookmark string under the preference key. load
 * resolves the stored bookmark to a path and shows it in a read-only field. It falls back to the
 * sandbox or documents folder when the path is missing or does not exist. The change button opens
 * a folder dialog and the default button resets to that fallback folder; each marks the option
 * dirty only when the shown folder actually changes. save writes the shown folder back as a
 * bookmark string, but only while the dirty flag is set.
 */
package com.t4l.prefs.options;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class FileOption extends PreferenceOption {

  public FileOption(Window parent, String preferenceKey,
                    String changeButtonKey, String defaultButtonKey,
                    String fileFieldTooltipKey,
                    String dialogTitleKey)
  {
    // No label or tooltip keys are passed; the button and field texts come from the separate keys
    // kept in the fields below.
    super(preferenceKey, null, null);

    this.changeButtonKey = changeButtonKey;
    this.defaultButtonKey = defaultButtonKey;
    this.fileFieldTooltipKey = fileFieldTooltipKey;
    this.folderChooserTitleKey = dialogTitleKey;
    this.parent = parent;

    changeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        handleChangeButtonHit();
      }
    });
    defaultButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setToDefault();
      }
    });
  }

  public JComponent getComponent() {
    // The panel is built on the first request and reused afterwards, so every later call returns
    // the same component; initializeText fills the texts at that point.
    if (panel == null) {
      panel = new JPanel(new GridBagLayout());
      fileField.setPreferredSize(new Dimension(250,30));
      initializeText();

      // The file field spans three columns on row 0 and fills both ways. Row 1 holds the change
      // button, the default button and an empty filler panel in column 2.
      panel.add(fileField, new GridBagConstraints
                (0, 0, 3, 1, 1.0, 1.0,
                 GridBagConstraints.WEST, GridBagConstraints.BOTH,
                 new Insets(0,0,0,0), 0, 0));
      panel.add(changeButton, new GridBagConstraints
                (0, 1, 1, 1, 0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE,
                 new Insets(0,0,0,5), 0, 0));
      panel.add(defaultButton, new GridBagConstraints
                (1, 1, 1, 1, 0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.NONE,
                 new Insets(0,0,0,0), 0, 0));
      panel.add(new JPanel(), new GridBagConstraints
                (2, 1, 1, 1, 0, 0,
                 GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                 new Insets(0,0,0,0), 0, 0));
    }

    return panel;
  }

  public boolean isDirty() {
    return isDirty;
  }
  
  public void load() {
    String bookmark = getStoredValue();
    File file = null;
    // Any failure here falls to the catch and picks the default folder. That includes a null path,
    // since new File(null) throws NullPointerException, and a path that does not exist.
    try {
      file = new File(bookmark);
      if(file.exists()) {
        // do nothing
      } else {
        throw(new Exception());
      }
    } catch (Exception e) {
      // The fallback depends on Sandbox.isActive: the sandbox folder when active, otherwise the
      // documents folder, matching the choice setToDefault makes.
      if(Sandbox.isActive()) {
        file = new File(SystemConfiguration.mysandbox);
      } else {
        file = new File(SystemConfiguration.mydocuments);
      }
    }
    fileField.setFile(file);
  }

  /**
   * This method returns true if the file is saved and false if the file is
   * not saved
   */
  public boolean save() {
    // Only a folder changed through one of the buttons is written; otherwise the store is not
    // touched and false is returned.
    if (isDirty())
      return setStoredValue(fileField.getFile());
    return false;
  }

  protected void initializeText() {
    changeButton.setText(strings.get(changeButtonKey));
    // Tooltip keys are built by appending "Tip" to the button keys, so a change key "x" reads its
    // tooltip from "xTip".
    changeButton.setToolTipText(strings.get(changeButtonKey + "Tip"));
    defaultButton.setText(strings.get(defaultButtonKey));
    defaultButton.setToolTipText(strings.get(defaultButtonKey + "Tip"));
    fileField.setToolTipText(strings.get(fileFieldTooltipKey));
  }

  /**
   * @return the stringfied bookmark
   */
  protected String getStoredValue() {
    // The raw stored string goes through SecurityScopedBookmark.resolveBookmarkString, so load
    // receives the resolved result rather than the stored text.
    String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(PreferenceManager.roaming.getString(preferenceKey, null));
    return(bookmarkString);
  }

  protected boolean setStoredValue(File file) {
    // The absolute path is turned into a bookmark string before storing, the reverse of the
    // resolution done in getStoredValue.
    String bookmarkString = SecurityScopedBookmark.getBookmarkString(file.getAbsolutePath());
    return(PreferenceManager.roaming.setString(preferenceKey, bookmarkString));
  }

  private void handleChangeButtonHit() {
    File initialFile = fileField.getFile();
    // The dialog always opens at the documents folder, not at the folder currently shown.
    File file =
      MiscFileDialog.openFolderDialog(new File(SystemConfiguration.mydocuments),
                                      parent,
                                      strings.get(folderChooserTitleKey));
    // A cancelled dialog (null) or the same folder leaves both the field and the dirty flag as
    // they were.
    if (file == null || file.equals(initialFile))
      return;
    isDirty = true;

    // Are we changing the sandboxed folder?
    if(Sandbox.isActive()) {
      // When Sandbox is active, the bookmark for the previously shown folder is released before
      // the field switches to the new one.
      if(initialFile != null) {
        // Yes - release the current bookmark
        SecurityScopedBookmark.releaseBookmarkForFile(initialFile.getAbsolutePath());
      }
    }

    fileField.setFile(file);
  }

  private void setToDefault() {
    File initialFile = fileField.getFile();
    File defaultFile = null;
    if(Sandbox.isActive()) {
      defaultFile = new File(SystemConfiguration.mysandbox);
    } else {
      defaultFile = new File(SystemConfiguration.mydocuments);
    }
    // File.equals compares pathnames, so this checks whether the shown path already equals the
    // default path.
    if (defaultFile.equals(initialFile)) return;

    isDirty = true;
    fileField.setFile(defaultFile);
  }

  class FileTextField extends JTextArea {
    FileTextField() {
      setEditable(false);
      setOpaque(false);
      // Derives a 9-point italic version of the current font.
      setFont(getFont().deriveFont(Font.ITALIC, 9f));
      setLineWrap(true);
    }
    void setFile(File file) {
      this.file = file;
      // Expects a non-null file, because getAbsolutePath is called on it at once.
      setText(file.getAbsolutePath());
    }
    File getFile() {
      return file;
    }
    
    private File file;
  }
  
  private String changeButtonKey;
  private String defaultButtonKey;
  private String fileFieldTooltipKey;
  private String folderChooserTitleKey;

  private JButton changeButton = new JButton();
  private JButton defaultButton = new JButton();
  private FileTextField fileField = new FileTextField();
  /**
   * Set to true by either button when the shown folder changes; no code in this class sets it back
   * to false.
   */
  private boolean isDirty = false;
  private JPanel panel;
  private Window parent;
}
