/*
 * Builds a preferences page that chooses which built-in library locations are enabled and which
 * extra folders the user has added, and stores both in PreferenceManager.roaming under keys from
 * NovelLibraryPanel.getNovelKey. The constructor decides which location checkboxes exist and lays
 * them out in columns. It also wires the add and delete buttons so that libraryVector and the list
 * model change together. load fills the checkboxes and rebuilds the folder list from the stored
 * "library.directories" family; save writes the checkbox states back and replaces that family.
 * LibraryFileRenderer shows each folder by its last path segment, marked and in italics when the
 * folder no longer exists.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.novel.NovelLibraryPanel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserFilechooserPreference extends Preference {
  
  /**
   * Static, so a locale change made by updatePreferenceLocale applies to every instance of this
   * class.
   */
  static Strings strings = Strings.getDefaultStrings();
 
  LocalizedLabel addLibraryLabel = new LocalizedLabel(strings, "prefsAddLibrariesLabel");
  LocalizedButton addLibraryButton = new LocalizedButton(strings, "prefsAdd");
  LocalizedButton deleteLibraryButton = new LocalizedButton(strings, "prefsDelete");
  JList libraryList = new JList(new DefaultListModel());
  /**
   * Holds the same absolute paths as the list model and is what save writes, so every add or
   * remove must touch both.
   */
  Vector libraryVector = new Vector();
  
  JPanel panel;
  ApplicationFrame frame;

  /**
   * Ordered by LibraryCheckBox.compareTo, that is by label text; a second box whose label equals
   * an existing one is not added, because TreeSet treats a compare result of 0 as a duplicate.
   */
  TreeSet librarySet = new TreeSet();
  
  /**
   * A checkbox labelled with the localized name of a library key, keeping the key so load and save
   * can build its preference name.
   */
  class LibraryCheckBox extends JCheckBox implements Comparable{

    String key;
    
    public LibraryCheckBox(String key) {
      super(getLocalizedName(key));
      this.key = key;
      setToolTipText(getLocalizedTooltip(key));
    }
    
    public String getKey() {
      return key;
    }
    
    /**
     * Plain String.compareTo compares UTF-16 values, so uppercase labels sort before lowercase
     * ones (a label starting with "Z" comes before one starting with "i").
     */
    public int compareTo(Object obj) {
      String s1 = getText();
      String s2 = ((LibraryCheckBox)obj).getText();
      return s1.compareTo(s2);
    }
    
  }

  
  /**
   * Two keys get fixed names and two more get localized strings. The folder keys use the folder's
   * name on disk, replaced by MiscIO.getLocalizedName when that returns non-null. An unknown key,
   * or a folder key whose path is unset or missing, falls through to the key itself.
   */
  public String getLocalizedName(String key) {
    if(key.equals("library.itunes")) return "iTunes";
    if(key.equals("library.iphoto")) return "iPhoto";
    if(key.equals("library.recent")) return strings.get("prefsRecentLabel");
    if(key.equals("library.mydocuments") && SystemConfiguration.mydocuments != null) {
      File f = new BetterFile(SystemConfiguration.mydocuments);
      if(f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if(l != null) name = l;
        return name;
      }
    }
    if(key.equals("library.mydesktop") && SystemConfiguration.desktop != null) {
      File f = new BetterFile(SystemConfiguration.desktop);
      if(f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if(l != null) name = l;
        return name;
      }
    }
    if(key.equals("library.mypictures") && SystemConfiguration.mypictures != null) {
      File f = new BetterFile(SystemConfiguration.mypictures);
      if(f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if(l != null) name = l;
        return name;
      }
    }
    if(key.equals("library.mymusic") && SystemConfiguration.mymusic != null) {
      File f = new BetterFile(SystemConfiguration.mymusic);
      if(f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if(l != null) name = l;
        return name;
      }
    }
    if(key.equals("library.myvideos") && SystemConfiguration.myvideos != null) {
      File f = new BetterFile(SystemConfiguration.myvideos);
      if(f != null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if(l != null) name = l;
        return name;
      }
    }
    if(key.equals("library.camera")) return strings.get("prefsCameraLabel");
    return key;
  }
  
  public String getLocalizedTooltip(String key) {
    // The localized name is passed as the argument to the tooltip template.
    return strings.get("prefsLibraryObjectLabelTooltip", getLocalizedName(key));
  }

  public UserFilechooserPreference(ApplicationFrame frame) {
    
    super(strings.get("Preference.UserMedia"), PreferenceGroup.FILECHOOSER_GROUP);
    this.frame = frame;
    panel = new JPanel(new GridBagLayout());
    
    // Each folder box is added only when its configured path exists. Pictures is skipped on Mac
    // and iPhoto is added only on Mac, while recent and camera are always present.
    if(SystemConfiguration.mydocuments != null && new BetterFile(SystemConfiguration.mydocuments).exists())
      librarySet.add(new LibraryCheckBox("library.mydocuments"));

    if(SystemConfiguration.desktop != null && new BetterFile(SystemConfiguration.desktop).exists())
      librarySet.add(new LibraryCheckBox("library.mydesktop"));
    
    if(SystemConfiguration.mymusic != null && new BetterFile(SystemConfiguration.mymusic).exists())
      librarySet.add(new LibraryCheckBox("library.mymusic"));
    
    if(!OSTricks.usingMac && SystemConfiguration.mypictures != null && new BetterFile(SystemConfiguration.mypictures).exists())
      librarySet.add(new LibraryCheckBox("library.mypictures"));
    
    if(OSTricks.usingMac)
      librarySet.add(new LibraryCheckBox("library.iphoto"));
    
    librarySet.add(new LibraryCheckBox("library.recent"));
    librarySet.add(new LibraryCheckBox("library.camera"));
    
    libraryList.setValueIsAdjusting(true);
    libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    LibraryFileRenderer myListCellRenderer = new LibraryFileRenderer();
    libraryList.setCellRenderer(myListCellRenderer);
    
    addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
    deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
    
    addLibraryButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        
        // A null result means the dialog was dismissed, which is reported by throwing
        // UserCancelledException out of the listener, so nothing is added.
        File file = MiscFileDialog.openFolderDialog(null, addLibraryButton, null);
        
        if(file == null) throw new UserCancelledException();

        // Unlike load, this does not skip a path that is already listed.
        libraryVector.add(file.getAbsolutePath());
        
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.addElement(file.getAbsolutePath());

      }

    });
    
    deleteLibraryButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // The delete button is enabled only while a row is selected, so the selection is one of
        // the path strings; Vector.remove drops its first equal entry.
        Object obj = libraryList.getSelectedValue();
        String k = (String)obj;
        libraryVector.remove(k);
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.removeElement(obj);
      }
    });
    
    libraryList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // getSelectedIndex is -1 with no selection, which disables delete.
        deleteLibraryButton.setEnabled(libraryList.getSelectedIndex() > -1);        
      }
    });
    
    libraryList.setVisibleRowCount(5);
    JScrollPane scrollingList = new JScrollPane(libraryList);
    scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    // A preferred width of 5 keeps long paths from widening the page; the later BOTH fill with
    // weight 1 stretches the list to the available width.
    scrollingList.setPreferredSize(new Dimension(5, scrollingList.getPreferredSize().height));
    
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(3, 6, 3, 6);
    
    // Fills columns top to bottom and wraps when ctr, checked before incrementing, equals
    // (int)(size * 0.33). With 7 boxes the threshold is 2, so the boxes land in columns of 3, 3
    // and 1. With 2 boxes the threshold is 0, so each box gets its own column on row 0.
    int setSize = librarySet.size();
    Iterator iter = librarySet.iterator();
    int ctr = 0;
    // my grows on every non-wrapping step across all columns (6 for 7 boxes), which is more than
    // the rows used. GridBagLayout gives empty rows no height, so the label still sits directly
    // below the checkboxes.
    int my = 1;
    while(iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      panel.add(b, c);
      if(ctr++ == (int)(setSize * 0.33)) {
        c.gridx++;
        c.gridy = 0;
        ctr = 0;
      } else {
        c.gridy++;
        my++;
      }
    }

    c.gridy = my+1;
    c.gridx = 0;
    // Lets the label, list and button row span the checkbox columns.
    c.gridwidth =  3;
    c.insets = new Insets(3, 3, 3, 3);
    panel.add(addLibraryLabel, c);
    c.insets = new Insets(3, 6, 3, 6);
    c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0d;
    c.weighty = 1.0d;
    panel.add(scrollingList, c);
    
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0;
    c.weighty = 0;
    // One row with any number of equal-width cells, with delete left of add.
    JPanel cpanel = new JPanel(new GridLayout(1, 0, 3, 3));
    cpanel.add(deleteLibraryButton);
    cpanel.add(addLibraryButton);
    panel.add(cpanel, c);

  }
  
  public void load() throws Exception{    
    Iterator iter = librarySet.iterator();
    while(iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      // A box with no stored value defaults to selected.
      b.setSelected(PreferenceManager.roaming.getBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), true));
    }
    
    // The model is cleared below, leaving no selection, so delete starts disabled.
    deleteLibraryButton.setEnabled(false);

    libraryVector.clear();
    DefaultListModel model = (DefaultListModel)libraryList.getModel();
    model.removeAllElements();
    // Each stored entry's value is a folder path. It is normalised to an absolute path and skipped
    // if already listed. Properties enumerates in hash order, so the reloaded list need not keep
    // the order in which folders were added.
    Properties props = PreferenceManager.roaming.getFamily(NovelLibraryPanel.getNovelKey("library.directories"));
    Enumeration e = props.keys();
    while(e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = props.getProperty(key);
      key = key.substring(NovelLibraryPanel.getNovelKey("library.directories").length()+1);
      File dir = new BetterFile(value);
      value = dir.getAbsolutePath();
      if(!libraryVector.contains(value)) {
        libraryVector.add(value);
        model.addElement(value);
      }
    }

  }
  
  public boolean save() throws Exception {
    Iterator iter = librarySet.iterator();
    while(iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      PreferenceManager.roaming.setBoolean(NovelLibraryPanel.getNovelKey(b.getKey()), b.isSelected());
    }
    
    // The whole family is deleted first so that folders removed from the list do not remain
    // stored.
    PreferenceManager.roaming.deleteFamily(NovelLibraryPanel.getNovelKey("library.directories"));
    Enumeration elements = libraryVector.elements();
    while(elements.hasMoreElements()) {
      String key = (String)elements.nextElement();
      // Each folder is stored under the family prefix plus "." plus its path, with the path as the
      // value; load reads only the value.
      PreferenceManager.roaming.setString(NovelLibraryPanel.getNovelKey("library.directories")+"."+key, key);
    }
    
    return true;
  }
  
  public boolean isDirty() {
    return false;
  }
  
  public JPanel getPanel() {
    return panel;
  }
  
  public void updatePreferenceLocale(Locale l) {
    strings.setLocale(l);
    // Refreshes the label and button texts and tooltips from the shared strings after the locale
    // change.
    addLibraryLabel.setText(strings.get("prefsAddLibrariesLabel"));
    addLibraryButton.setText(strings.get("prefsAdd"));
    deleteLibraryButton.setText(strings.get("prefsDelete"));
    addLibraryButton.setToolTipText(strings.get("prefsAddTooltip"));
    deleteLibraryButton.setToolTipText(strings.get("prefsDeleteTooltip"));
  }
  
  class LibraryFileRenderer extends DefaultListCellRenderer{
    
    Font defaultFont = null;
    Font italicFont = null;
    
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus)
    {
      String path = (String)value;
      String myString = path;
      
      // Shows the text after the last separator, so "/a/b" displays "b". When the path ends with
      // the separator, as "/" does, the test fails and the whole path is shown.
      int separatorIndex = path.lastIndexOf(File.separator);
      if ((separatorIndex+1) < path.length())
      {
        myString = path.substring(separatorIndex+1);
      }
      
      File file = new BetterFile(value.toString());
      // A folder that no longer exists gets a suffix here and the italic font below.
      if(!file.exists()) {
        myString +=" "+strings.get("prefsMissingLibraryResource"); 
      }
      
      JLabel label = (JLabel)super.getListCellRendererComponent(list, myString,
                                                                index, isSelected, cellHasFocus);

      // Fonts are captured from the first label and cached. The base renderer reuses one label, so
      // each call must set either font explicitly, or a missing row's italics would carry over to
      // later rows.
      if(defaultFont == null) {
        defaultFont = label.getFont();
        italicFont = defaultFont.deriveFont(Font.ITALIC);
      }
      
      if(!file.exists()) {
        label.setFont(italicFont);
      } else {
        label.setFont(defaultFont);
      }
      return label;
    }
    
  }

}
