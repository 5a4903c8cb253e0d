/*
 * Builds a tabbed preferences panel for the image editor and copies settings between its Swing
 * controls and the roaming preference store. The constructor builds four tabs (general, proxy,
 * text and library) and then calls load(), which reads every stored value into the controls.
 * save() writes the controls back, also through ProxySettings and the undo-limit preference, and
 * refreshes control sizes in the open editor. Several settings are stored in a different form than
 * they are shown: spell-check boxes are inverted ignore flags, combo choices become small integer
 * or string codes, and added library folders are kept in a name-to-path table. load() depends on
 * objects that the panel builders create, so the builders must run first.
 */
package com.t4l.ib;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscFileDialog;
import com.t4l.net.ProxySettings;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Overrides load() and save() so the hosting container can fill this panel from preferences and
 * write its state back.
 */
class ImageBlenderPrefs extends SaveablePanel {

   private final ImageBlenderFrame frame;

   @Override
   public String getRevertText() {
      return null;
   }

   boolean resetPrefsClicked = false;

   JButton resetPrefs = new JButton(Strings.Get("ImageBlenderPrefs.ResetToDefaults"));
   JCheckBox largeDialogFont = new JCheckBox(Strings.Get("ImageBlenderPrefs.LargerDialog"));
   /**
    * Handle size slider limited to 0..100; load() rounds and clamps the stored float into this
    * range.
    */
   JSlider controlSize = new BetterSlider(0, 100);

   JLabel spellingLabel = new JLabel(Strings.Get("ImageBlenderPrefs.SpellCheck"));
   JCheckBox checkUpperCase = new JCheckBox(Strings.Get("ImageBlenderPrefs.SpellCheckUppercase"));
   JCheckBox checkInternetAddress = new JCheckBox(Strings.Get("ImageBlenderPrefs.SpellCheckInternet"));
   JCheckBox checkWordsWithNumbers = new JCheckBox(Strings.Get("ImageBlenderPrefs.SpellCheckWithNumbers"));
   JCheckBox checkCapitalization = new JCheckBox(Strings.Get("ImageBlenderPrefs.SpellCheckCapitalization"));


   /**
    * Prefix shared by all stored library folder keys; each folder is stored as libKey + "." +
    * folder name.
    */
   String libKey = "imageblender.library.directories";
   JLabel showLibraryLabel = new JLabel(Strings.Get("ImageBlenderPrefs.ShowLibraries"));
   /**
    * These two boxes stay null when their folder does not exist, so load() and save() check for
    * null before using them.
    */
   JCheckBox showMyDocuments;
   JCheckBox showMyPictures;
   JCheckBox showClipArt;
   JCheckBox showPhotos;


   JLabel addLibraryLabel = new JLabel(Strings.Get("ImageBlenderPrefs.AddedLibraries"));
   JButton addLibraryButton = new JButton(Strings.Get("ImageBlenderPrefs.Add"));
   JButton deleteLibraryButton = new JButton(Strings.Get("ImageBlenderPrefs.Delete"));
   /**
    * The list model holds the folder names that are the keys of libraryTable; the add, delete and
    * load code changes both together.
    */
   JList libraryList = new JList(new DefaultListModel());
   /**
    * Maps a folder's display name to its absolute path; save() writes one preference per entry.
    */
   Hashtable libraryTable = new Hashtable();

   Preference undoLimitPanel;

   JCheckBox showScalingControls = new JCheckBox(Strings.Get("ImageBlenderPrefs.ShowScalingHandles"));

   JLabel dropLabel = new JLabel(Strings.Get("ImageBlenderPrefs.WhenDroppingFiles"));
   JComboBox dropComboBox = new JComboBox();

   String dropAdd = Strings.Get("ImageBlenderPrefs.AddToCurrentImage");
   String dropNew = Strings.Get("ImageBlenderPrefs.OpenAsNewImage");

   JLabel shareLaunchingLabel = new JLabel(Strings.Get("ImageBlenderPrefs.ShareUses"));
   JComboBox shareComboBox = new JComboBox();

   String shareWebBlender = Strings.Get("ImageBlenderPrefs.WebBlender");
   String shareShare = Strings.Get("ImageBlenderPrefs.Share");


   JLabel fontDefaultLabel = new JLabel(Strings.Get("ImageBlenderPrefs.DefaultTextOptions"));
   JLabel fontLabel = new JLabel(Strings.Get("ImageBlenderPrefs.Font"));
   JLabel fontSizeLabel = new JLabel(Strings.Get("ImageBlenderPrefs.Size"));
   JComboBox fontComboBox = new JComboBox();
   LabeledSlider fontSizeSlider = new LabeledSlider(8.0f, 150.0f, false);

   JCheckBox coolWordsOption = new JCheckBox(Strings.Get("ImageBlenderPrefs.EraseImageAfterCoolWord"));


   JLabel brushCursorLabel = new JLabel(Strings.Get("ImageBlenderPrefs.PaintingCursors"));
   JComboBox brushCursorComboBox = new JComboBox();

   String brushCursorStandard = Strings.Get("ImageBlenderPrefs.Standard");
   String brushCursorPrecise = Strings.Get("ImageBlenderPrefs.Precise");
   String brushCursorBrush = Strings.Get("ImageBlenderPrefs.Brush");

   /**
    * Reports unsaved changes unconditionally, so the container treats the panel as always needing
    * a save.
    */
   public boolean isDirty() {
      return true;
   }

   /**
    * Read once from the look-and-feel when the panel is created; it is the baseline for the
    * larger-dialog-font setting in load() and save().
    */
   private final float defaultFontSize = UIManager.getFont("Panel.font").getSize2D();

   /**
    * The tabs must be built before load() runs, because load() uses the combo items, the font
    * list, undoLimitPanel and the proxy actionListener created by the panel builders; without them
    * load() would dereference null fields.
    */
   public ImageBlenderPrefs( ImageBlenderFrame frame ) {

      this.frame = frame;
      setLayout( new GridBagLayout() );
      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets( 3, 3, 3, 3 );
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = GridBagConstraints.BOTH;

      JTabbedPane tabs = new JTabbedPane();
      tabs.add( Strings.Get("ImageBlenderPrefs.General"), generalPanel() );
      tabs.add( Strings.Get("ImageBlenderPrefs.Proxy"), proxyPanel() );
      tabs.add( Strings.Get("ImageBlenderPrefs.Text"), textOptionsPanel() );
      tabs.add( Strings.Get("ImageBlenderPrefs.Library"), libraryPanel() );


      add( tabs, c );
      MiscAWT.tintTabs( tabs );
      load();

      // The large-font box can only be changed when the roaming store reports that it is writable.
      largeDialogFont.setEnabled( PreferenceManager.roaming.canWrite() );
   }

   /**
    * Adds the drop, share and cursor choices to their combos on each call, then lays out the rows
    * top to bottom by advancing gridy.
    */
   public JPanel generalPanel() {

      dropComboBox.addItem( dropAdd );
      dropComboBox.addItem( dropNew );


      shareComboBox.addItem( shareWebBlender );
      shareComboBox.addItem( shareShare );
      brushCursorComboBox.addItem( brushCursorStandard);
      brushCursorComboBox.addItem( brushCursorPrecise);
      brushCursorComboBox.addItem( brushCursorBrush);



      JPanel p = new JPanel( new GridBagLayout() );
      Insets normalInset = new Insets( 3, 3, 3, 3 );
      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.WEST;
      c.insets = normalInset;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.gridwidth = 2;

      c.gridy++;
      p.add( new JLabel( Strings.Get("ImageBlenderPrefs.HandleSize") ), c );
      c.gridy++;
      c.fill = GridBagConstraints.HORIZONTAL;
      p.add( controlSize, c );
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      c.gridy++;
      p.add( largeDialogFont, c );


      c.gridwidth = 2;
      c.gridx = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy++;
      c.insets = new Insets( 12, 6, 12, 6 );
      p.add( new JSeparator( SwingConstants.HORIZONTAL ), c );


      c.gridy++;
      c.gridwidth = 1;
      p.add( dropLabel, c );
      c.gridx++;
      c.insets = new Insets( 3, 3, 3, 3 );
      p.add( dropComboBox, c );

      // The share row is added only when a share application path is found; if the lookup throws,
      // the exception is dropped and the row is left out, while the combo still holds its items
      // for load() and save().
      try {
         if (ShareLauncher.getShareApplicationPath( true ) != null) {
            c.gridy++;
            c.gridx = 0;
            c.insets = new Insets( 12, 6, 12, 6 );

            p.add( shareLaunchingLabel, c );
            c.gridx++;
            c.insets = new Insets( 3, 3, 3, 3 );
            p.add( shareComboBox, c );
         }

      }
      catch (Exception e) {
      }
      c.gridwidth = 2;
      c.gridx = 0;
      JSeparator separator = new JSeparator( SwingConstants.HORIZONTAL );
      c.gridy++;
      c.insets = new Insets( 12, 6, 12, 6 );
      p.add( separator, c );

      c.gridy++;
      c.gridwidth = 1;
      p.add( brushCursorLabel, c );
      c.gridx++;
      c.insets = new Insets( 3, 3, 3, 3 );
      p.add( brushCursorComboBox, c );

      c.gridwidth = 2;
      c.gridx = 0;
      c.gridy++;
      c.insets = new Insets( 3, 3, 3, 3 );
      p.add( coolWordsOption, c );

      JSeparator separator2 = new JSeparator( SwingConstants.HORIZONTAL );
      c.gridy++;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets( 12, 6, 12, 6 );
      p.add( separator2, c );


      c.gridy++;
      c.insets = new Insets( 3, 3, 3, 3 );
      undoLimitPanel = new UndoLimitPreference();
      p.add( undoLimitPanel.getPanel(), c );

      // The reset button keeps its preferred size, while the empty panel below it takes the extra
      // weight so the rows stay packed at the top.
      c.fill = GridBagConstraints.NONE;
      c.gridy++;
      c.insets = new Insets( 3, 3, 3, 3 );
      p.add( resetPrefs, c );

      c.gridy++;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      p.add( new JPanel(), c );

      // Asks for confirmation first; on confirm it clears the whole roaming store and reloads, so
      // every control falls back to the defaults given in load().
      resetPrefs.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            boolean b = MessageDialog.showWarningDialog( frame, Strings.Get("ImageBlenderPrefs.ActionNotUndoable"), true );
            if (b) {
               PreferenceManager.roaming.clear();
               load();
            }
         }
      } );

      return p;
   }

   JCheckBox useProxySettings = new JCheckBox( Strings.Get("ImageBlenderPrefs.UseProxyServer") );
   JLabel proxyLabel = new JLabel( Strings.Get("ImageBlenderPrefs.ProxyServer") );
   JLabel portLabel = new JLabel( Strings.Get("ImageBlenderPrefs.PortNumber") );
   JTextField proxyField = new LocalizedTextField( 15 );
   JTextField portField = new LocalizedTextField( 5 );
   JCheckBox useUserSettings = new JCheckBox( Strings.Get("ImageBlenderPrefs.UseUserSettings") );
   JLabel nameLabel = new JLabel( Strings.Get("ImageBlenderPrefs.UserID") );
   JLabel passwordLabel = new JLabel( Strings.Get("ImageBlenderPrefs.Password") );
   JTextField nameField = new LocalizedTextField( 15 );
   JPasswordField passwordField = new JPasswordField( 15 );
   JLabel extraLabel = new JLabel( Strings.Get("ImageBlenderPrefs.LeavePortNumberBlank") );
   /**
    * Shared by both proxy checkboxes and also called directly by load() to bring enabled states
    * and label colours in line with the loaded values.
    */
   ActionListener actionListener;

   public JPanel proxyPanel() {
      JPanel p = new JPanel( new GridBagLayout() );
      GridBagConstraints c = new GridBagConstraints();

      Insets indent = new Insets( 3, 16, 3, 3 );
      Insets norm = new Insets( 3, 3, 3, 3 );

      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1;
      c.weighty = 0;
      c.insets = norm;
      c.gridwidth = 2;
      p.add( useProxySettings, c );

      c.gridy++;
      c.insets = indent;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      p.add( proxyLabel, c );
      c.gridy++;
      p.add( portLabel, c );
      c.gridy--;
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.insets = norm;
      p.add( proxyField, c );
      c.gridy++;
      p.add( portField, c );
      c.gridy++;
      c.gridx = 0;
      c.gridwidth = 2;
      c.insets = indent;
      p.add( extraLabel, c );

      c.gridy++;
      c.gridwidth = 2;
      c.insets = norm;
      p.add( useUserSettings, c );
      c.gridy++;
      c.insets = indent;
      c.anchor = GridBagConstraints.EAST;
      c.gridwidth = 1;
      p.add( nameLabel, c );
      c.gridy++;
      p.add( passwordLabel, c );
      c.gridy--;
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.insets = norm;
      p.add( nameField, c );
      c.gridy++;
      p.add( passwordField, c );


      c.weighty = 1;
      c.gridy++;
      // Gives the password field the same font as the name field so the two rows line up.
      passwordField.setFont( nameField.getFont() );

      p.add( new JPanel(), c );

      // Ignores its event argument, which is why load() can call it with null.
      actionListener = new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            proxyField.setEnabled( useProxySettings.isSelected() );
            portField.setEnabled( useProxySettings.isSelected() );
            useUserSettings.setEnabled( useProxySettings.isSelected() );
            // useUserSettings is enabled exactly when the proxy box is checked, so the name and
            // password fields enable whenever a proxy is used.
            nameField.setEnabled( useProxySettings.isSelected() && useUserSettings.isEnabled() );
            passwordField.setEnabled( useProxySettings.isSelected() && useUserSettings.isEnabled() );

            // The name and password labels turn black only when the user box is both checked and
            // enabled; otherwise they are grey.
            if (useUserSettings.isSelected() && useUserSettings.isEnabled()) {
               nameLabel.setForeground( java.awt.Color.black );
               passwordLabel.setForeground( java.awt.Color.black );
            }
            else {
               nameLabel.setForeground( java.awt.Color.gray );
               passwordLabel.setForeground( java.awt.Color.gray );
            }

            if (useProxySettings.isSelected()) {
               proxyLabel.setForeground( java.awt.Color.black );
               portLabel.setForeground( java.awt.Color.black );
               extraLabel.setForeground( java.awt.Color.black );
            }
            else {
               proxyLabel.setForeground( java.awt.Color.gray );
               portLabel.setForeground( java.awt.Color.gray );
               extraLabel.setForeground( java.awt.Color.gray );
            }
         }
      };
      // Both boxes share one listener, so toggling either one recomputes the whole proxy tab.
      useProxySettings.addActionListener( actionListener );
      useUserSettings.addActionListener( actionListener );

      return p;
   }

   /**
    * load() later searches this combo's items by name to select the stored default font.
    */
   public JPanel textOptionsPanel() {

      FontUtilities.initFonts( fontComboBox, null, null );
      fontComboBox.setRenderer( new FontCellRenderer( fontComboBox ) );


      // An empty prefix and a "pt" suffix make the slider show values such as 24pt.
      fontSizeSlider.setPrefix( "" );
      fontSizeSlider.setSuffix( "pt" );

      JPanel p = new JPanel( new GridBagLayout() );
      Insets normalInset = new Insets( 3, 3, 3, 3 );
      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.WEST;
      c.insets = normalInset;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;


      c.gridy++;
      c.gridwidth = 2;
      c.insets = normalInset;
      p.add( fontDefaultLabel, c );
      c.gridwidth = 1;


      c.gridy++;
      c.gridwidth = 1;
      c.insets = new Insets(3, 10, 3, 3 );

      p.add( fontLabel , c);
      c.gridx++;
      c.insets = normalInset;


      p.add( fontComboBox, c );

      c.gridy++;
      c.gridx = 0;
      c.gridwidth = 1;
      c.insets = new Insets(3, 10, 3, 3 );
      p.add( fontSizeLabel , c);
      c.gridx++;
      c.insets = normalInset;
      p.add( fontSizeSlider, c );


      JSeparator s = new JSeparator( SwingConstants.HORIZONTAL );
      c.gridwidth = 2;
      c.gridx = 0;

      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridy++;
      c.insets = new Insets( 12, 6, 12, 6 );
      p.add( s, c );

      c.gridy++;
      c.insets = normalInset;
      c.fill = GridBagConstraints.NONE;
      p.add( spellingLabel, c );
      c.gridy++;
      c.insets = new Insets( 3, 10, 3, 3 );
      p.add( checkUpperCase, c );
      c.gridy++;
      p.add( checkInternetAddress, c );
      c.gridy++;
      p.add( checkWordsWithNumbers, c );
      c.gridy++;
      p.add( checkCapitalization, c );

      c.gridy++;
      c.weighty = 1;
      c.weightx = 1;
      p.add( new JPanel(), c );

      return p;
   }

   /**
    * The My Documents and My Pictures boxes are created only for folders that exist; clip art and
    * photos boxes are always created.
    */
   public JPanel libraryPanel() {


      File f = new File(SystemConfiguration.mydocuments);
      if (f != null && f.exists()) {
         showMyDocuments = new JCheckBox(f.getName());
      }

      f = new File(SystemConfiguration.mypictures);
      if (f != null && f.exists()) {
         showMyPictures = new JCheckBox(f.getName());

      }
      showClipArt = new JCheckBox(Strings.Get("ImageBlenderPrefs.ClipArt"));
      showPhotos = new JCheckBox(Strings.Get("ImageBlenderPrefs.Photos"));



      libraryList.setValueIsAdjusting( true );
      libraryList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

      // Lets the user pick a folder and records it under its name; a second folder with the same
      // name replaces the stored path for that name.
      addLibraryButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {

            java.io.File file = MiscFileDialog.openFolderDialog( null, addLibraryButton, null );
            // Cancelling the dialog throws, so neither the table nor the list is changed.
            if (file == null)
               throw new UserCancelledException();
            libraryTable.put( file.getName(), file.getAbsolutePath() );
            DefaultListModel model = (DefaultListModel) libraryList.getModel();
            model.addElement( file.getName() );
         }
      } );
      // Removes the selected name from both the table and the list model so the two stay in step.
      deleteLibraryButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent event ) {

            Object obj = libraryList.getSelectedValue();
            String key = (String) obj;
            libraryTable.remove( key );
            DefaultListModel model = (DefaultListModel) libraryList.getModel();

            model.removeElement( obj );

         }
      } );
      // The delete button is enabled only while a row is selected; getSelectedIndex returns -1
      // when nothing is selected.
      libraryList.addListSelectionListener( new ListSelectionListener() {
         public void valueChanged( ListSelectionEvent e ) {

            deleteLibraryButton.setEnabled( libraryList.getSelectedIndex() > -1 );

         }
      } );
      JScrollPane scrollingList = new JScrollPane( libraryList );
      scrollingList.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      scrollingList.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );

      JPanel p = new JPanel( new GridBagLayout() );
      GridBagConstraints c = new GridBagConstraints();

      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets( 3, 3, 3, 3 );
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 0;
      c.fill = GridBagConstraints.NONE;
      c.gridwidth = 2;
      p.add( showLibraryLabel, c );

      c.gridwidth = 1;
      c.gridy++;
      c.insets = new Insets( 3, 6, 3, 6 );
      // When My Documents exists it takes column 0 and My Pictures moves to column 1; otherwise My
      // Pictures takes column 0.
      if (showMyDocuments != null) {
         p.add( showMyDocuments, c );
         c.gridx++;

      }
      if (showMyPictures != null) {
         p.add( showMyPictures, c );
      }
      c.gridy++;
      c.gridx = 0;
      p.add( showPhotos, c );
      c.gridx++;
      p.add( showClipArt, c );

      c.gridy++;
      c.gridx = 0;
      c.gridwidth = 2;
      c.insets = new Insets( 3, 3, 3, 3 );

      p.add( addLibraryLabel, c );
      c.insets = new Insets( 3, 6, 3, 6 );
      c.gridy++;
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      p.add( scrollingList, c );

      c.anchor = GridBagConstraints.CENTER;
      c.insets = new Insets( 3, 3, 3, 3 );
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      c.weighty = 0;
      JPanel cpanel = new JPanel( new GridLayout( 1, 0 ) );
      cpanel.add( deleteLibraryButton );
      cpanel.add( addLibraryButton );
      p.add( cpanel, c );

      return p;
   }
   /**
    * Fills every control from the roaming store, using the defaults passed to each getter when a
    * key is missing, and finally syncs the enabled states that depend on the checkboxes.
    */
   @Override
   public void load() {

      // The box is checked when the stored size is larger than the look-and-feel size; for
      // example, with a default of 12 and a stored 16 (as save() writes), it is checked.
      largeDialogFont.setSelected( PreferenceManager.roaming.getFloat( "dialog.font.size", defaultFontSize ) > defaultFontSize );
      // Adding 0.5 before the int cast rounds to the nearest whole number: 10.6 becomes 11, and a
      // stored 250 is then clamped to the slider maximum of 100.
      int i = (int) (PreferenceManager.roaming.getFloat( "controlSize", 10f ) + 0.5f);
      controlSize.setValue( Math.max( controlSize.getMinimum(), Math.min( controlSize.getMaximum(), i ) ) );

      coolWordsOption.setSelected( PreferenceManager.roaming.getBoolean( "imageblender.clearImageAfterMakingCoolWord", true ) );

         // Errors while loading the undo limit are dropped so the rest of the panel still loads.
         try {
            undoLimitPanel.load();
         }catch (Exception e) {
         }
      // the check boxes show the inverse of the stored "ignore" flags
      boolean sel = true;
      // With the defaults used here, the uppercase and internet-address boxes start unchecked and
      // the digit-word and capitalization boxes start checked.
      sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREUPPERCASE, true );
      checkUpperCase.setSelected( !sel );
      sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREINTERNETADDRESSES, true );
      checkInternetAddress.setSelected( !sel );
      sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNOREDIGITWORDS, false );
      checkWordsWithNumbers.setSelected( !sel );
      sel = PreferenceManager.roaming.getBoolean( SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, false );
      checkCapitalization.setSelected( !sel );

      String[] proxySettings = ProxySettings.getHttpProxy();
      String[] userInfo = ProxySettings.getUserInfo();
      // An empty host string counts as no proxy, and the stored host and port fields are then left
      // as they were.
      if (proxySettings == null || proxySettings[0].length() == 0) {
         useProxySettings.setSelected( false );
      }
      else {
         useProxySettings.setSelected( true );
         proxyField.setText( proxySettings[0] );
         portField.setText( proxySettings[1] );
      }
      // Any user info that is present checks the user box and fills name and password.
      if (userInfo == null) {
         useUserSettings.setSelected( false );
      }
      else {
         useUserSettings.setSelected( true );
         nameField.setText( userInfo[0] );
         passwordField.setText( userInfo[1] );
      }
      // setSelected does not fire action events, so the listener is called by hand to update
      // fields and label colours.
      actionListener.actionPerformed( null );

      // These preferences are read only for folders whose checkbox was created.
      if (showMyDocuments != null) {
         showMyDocuments.setSelected( PreferenceManager.roaming.getBoolean( "imageblender.library.mydocuments", true ) );
      }
      if (showMyPictures != null) {
         showMyPictures.setSelected( PreferenceManager.roaming.getBoolean( "imageblender.library.mypictures", true ) );
      }

      showClipArt.setSelected(PreferenceManager.roaming.getBoolean( "imageblender.library.clipart", true ));
      showPhotos.setSelected(PreferenceManager.roaming.getBoolean( "imageblender.library.photos", true ));


      // The list is cleared below and nothing will be selected, so delete starts disabled.
      deleteLibraryButton.setEnabled( false );
      DefaultListModel model = (DefaultListModel) libraryList.getModel();
      model.removeAllElements();
      libraryTable.clear();
      // The name-to-path table is rebuilt from the stored family so that it matches what save()
      // last wrote.
      Properties props = PreferenceManager.roaming.getFamily( libKey );
      Enumeration e = props.keys();
      while (e.hasMoreElements()) {
         String key = (String) e.nextElement();
         String value = props.getProperty( key );
         // Removes the prefix and its one separator character:
         // "imageblender.library.directories.Scans" becomes "Scans".
         key = key.substring( libKey.length()+1 );
         libraryTable.put( key, value );
         model.addElement( key );
      }
      // Code 1 selects open-as-new, and any other value selects add-to-current; with no stored
      // value the default is 1.
      int dropKey = PreferenceManager.roaming.getInt( "drop.key", 1 );

      if (dropKey == 1) {
         dropComboBox.setSelectedItem( dropNew );
      }
      else {
         dropComboBox.setSelectedItem( dropAdd );
      }



      // Only the exact string "share.application.share" selects the share choice; null or any
      // other value selects the web option.
      String shareValue = PreferenceManager.roaming.getString( "share.application", null);
      boolean b = shareValue != null && shareValue.equals( "share.application.share" );

      if (b) {
         shareComboBox.setSelectedItem( shareShare );
      }
      else {
         shareComboBox.setSelectedItem( shareWebBlender );
      }

      // Looks for the stored font first by a case-insensitive full match and then by prefix; if
      // neither matches, the combo keeps its current selection.
      String name = PreferenceManager.roaming.getString( "textbox.font.default", "Arial" );
      boolean hit = false;
      int item = 0;
      for (item = 0; item < fontComboBox.getItemCount(); item++) {
         String s =  fontComboBox.getItemAt(item).toString();
         if (s.equalsIgnoreCase( name ) ) {
            hit = true;
            fontComboBox.setSelectedIndex(item);
            // Setting the index to the item count ends the loop after the first match.
            item = fontComboBox.getItemCount();
         }
      }

      // The prefix pass is case-sensitive: a stored "Times" would select an item such as "Times
      // New Roman".
      if (!hit) {
         for (item = 0; item < fontComboBox.getItemCount(); item++) {
            String s =  fontComboBox.getItemAt(item).toString();
            if (s.startsWith(name)) {
               hit = true;
               fontComboBox.setSelectedIndex(item);
               item = fontComboBox.getItemCount();
            }
         }
      }
      fontSizeSlider.setFloatValue( PreferenceManager.roaming.getFloat( "textbox.fontsize.default", 24f ));



      // Code 2 selects the brush cursor, 1 selects precise, and any other value selects standard;
      // with no stored value the default is 2.
      int cursorKey = PreferenceManager.roaming.getInt( "cursors.key", 2 );

      if (cursorKey == 2) {
         brushCursorComboBox.setSelectedItem( brushCursorBrush );
      }
      else if (cursorKey == 1) {
         brushCursorComboBox.setSelectedItem( brushCursorPrecise );
      }
      else {
         brushCursorComboBox.setSelectedItem( brushCursorStandard );
      }
   }

   /**
    * Writes each control back in the encodings that load() reads, updates ProxySettings and the
    * open editor, and always returns true.
    */
   public boolean save() {


         // Errors while saving the undo limit are dropped so the remaining settings are still
         // written.
         try {
            undoLimitPanel.save();
         }
         catch (Exception e) {
         }


      // The larger font is stored as 4 points above the look-and-feel size, for example 12 becomes
      // 16, which load() detects with its greater-than test.
      if (largeDialogFont.isSelected()) {
         PreferenceManager.roaming.setFloat( "dialog.font.size", defaultFontSize + 4.0f );
      }
      else {
         PreferenceManager.roaming.setFloat( "dialog.font.size", defaultFontSize );
      }

      float controlValue = controlSize.getValue();
      PreferenceManager.roaming.setFloat( "controlSize", controlValue );



      PreferenceManager.roaming.setBoolean( "imageblender.clearImageAfterMakingCoolWord", coolWordsOption.isSelected() );

      PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREUPPERCASE, !checkUpperCase.isSelected() );
      PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREINTERNETADDRESSES, !checkInternetAddress.isSelected() );
      PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNOREDIGITWORDS, !checkWordsWithNumbers.isSelected() );
      PreferenceManager.roaming.setBoolean( SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, !checkCapitalization.isSelected() );

      // Shape controls are refreshed globally, and paint controls are refreshed only when an
      // editor is selected and holds an object under the paint-controls key.
      VisualShapeControls.updateControlSize();
      DocumentEditor docEditor = frame.getDocumentManager().getSelectedDocumentEditor();

      if (docEditor != null) {
           VisualPaintControls vpc = (VisualPaintControls) docEditor.get("visual paint controls", null);
          if (vpc != null) {
              vpc.updateSize();
          }
      }


      // A blank port or one that cannot be parsed is passed as -1: "8080" gives 8080, while "" or
      // "abc" gives -1.
      if (useProxySettings.isSelected()) {
         int i = -1;
         try {
            if (portField.getText().length() > 0) {
               i = Integer.parseInt( portField.getText() );
            }
         }
         catch (Exception e) {
         }
         // User credentials are set only when a proxy is in use; turning the proxy off clears both
         // host and user info.
         ProxySettings.setHttpProxy( proxyField.getText(), i );
         if (useUserSettings.isSelected()) {
            ProxySettings.setUserInfo( nameField.getText(), new String( passwordField.getPassword() ) );
         }
         else {
            ProxySettings.setUserInfo( null, null );
         }
      }
      else {
         ProxySettings.setHttpProxy( null, -1 );
         ProxySettings.setUserInfo( null, null );
      }

      PreferenceManager.roaming.save();


      if (showMyDocuments != null) {
         PreferenceManager.roaming.setBoolean( "imageblender.library.mydocuments", showMyDocuments.isSelected() );
      }
      if (showMyPictures != null) {
         PreferenceManager.roaming.setBoolean( "imageblender.library.mypictures", showMyPictures.isSelected() );
      }

      PreferenceManager.roaming.setBoolean("imageblender.library.clipart", showClipArt.isSelected());
      PreferenceManager.roaming.setBoolean("imageblender.library.photos", showPhotos.isSelected());

      // The whole family is deleted before the table is written back, so folders removed in the
      // list do not stay in the store.
      PreferenceManager.roaming.deleteFamily( libKey );
      Enumeration libraryKeys = libraryTable.keys();
      while (libraryKeys.hasMoreElements()) {
         String key = (String) libraryKeys.nextElement();
         String value = (String) libraryTable.get( key );
         PreferenceManager.roaming.setString( libKey + "." + key, value );
      }

      // Stores 1 for open-as-new and 0 otherwise, matching the way load() decodes drop.key.
      if (dropComboBox.getSelectedItem().equals( dropNew )) {
         PreferenceManager.roaming.setInt( "drop.key", 1 );
      }
      else {

         PreferenceManager.roaming.setInt( "drop.key", 0 );
      }



      // Stores the web or share code string that load() compares against.
      if (shareComboBox.getSelectedItem().equals( shareWebBlender )) {
         PreferenceManager.roaming.setString( "share.application", "share.application.webblender" );
      }
      else {

         PreferenceManager.roaming.setString( "share.application", "share.application.share" );
      }
      PreferenceManager.roaming.getString( "share.application", null);

      // Stores the selected font item's string form, which load() later matches against item
      // strings.
      Object osel = fontComboBox.getSelectedItem();
      String font = osel.toString();

      PreferenceManager.roaming.setString( "textbox.font.default", font);
      PreferenceManager.roaming.setFloat( "textbox.fontsize.default", fontSizeSlider.getFloatValue());


      // Maps brush, precise and standard to 2, 1 and 0; c stays -1 only if the selection is none
      // of the three items.
      Object csel = brushCursorComboBox.getSelectedItem();
      int c = -1;
      if (csel.equals(brushCursorBrush)) {
         c = 2;
      }
      else if (csel.equals(brushCursorPrecise)) {
         c = 1;
      }
      else if (csel.equals(brushCursorStandard)) {
         c = 0;
      }

      PreferenceManager.roaming.setInt( "cursors.key", c);



      return true;
   }

}
