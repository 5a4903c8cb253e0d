package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.swing.library.LibraryFileLabelComparator;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * This panel allows a user to browse a group of files.  However, the display
 * format is different from an ordinary file chooser.  The file panel will not
 * allow a user to create or edit an underlying file.
 *
 */
public class FilePanel extends JPanel {
    JButton homeButton;
    JButton backButton;
    String HOME_KEY = "home";
    RoundedBorder roundedBorder;
    JScrollPane scrollingList;
    JLabel currentLabel = new JLabel(" ");
    JList list;
    File currentDirectory;
    SortedListModel model;
    Vector specialFoldersParents = new Vector();

    int iconSize = 64;

    /**
     * Handles both a double-click or Enter on the list (source is the list) and the two toolbar
     * buttons. Back returns to the home listing when the parent is one of the roots' parents, so
     * the user never climbs above a root folder.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == list) {
                itemSelected(null);
            } else if (e.getSource() == backButton) {
                if (currentDirectory != null) {
                    File parent = currentDirectory.getParentFile();
                    // With one root, its parent is in specialFoldersParents, so Back from the root
                    // re-lists home, which in turn re-opens that single root.
                    if (specialFoldersParents.contains(parent)) {
                        populateList(null);
                    } else {
                        populateList(parent.getAbsolutePath());
                    }
                }
            } else if (e.getSource() == homeButton) {
                populateList(null);
            }
        }
    };

    /**
     * Constructs a new file panel with the specified file.
     *
     * @param file the file to use
     * @param thumbnailsOnly - whether to show icons only
     */
    public FilePanel(File file, boolean thumbnailsOnly) {
        this(file, thumbnailsOnly, new CombinedFilenameFilter("Supported Images", Tech4Learning.getGraphicFileFilter(), new SuffixFileFilter(new String[]{
                    "txt", "rtf"})));
    }

    /**
     * Constructs a new file panel with the specified file and filter.
     *
     * @param file the file to use
     * @param thumbnailsOnly - whether to show icons only
     * @param filter the filename filter to use
     */
    public FilePanel(File file, boolean thumbnailsOnly, FilenameFilter filter) {
        this(new File[]{file}, thumbnailsOnly, filter);
    }

    /**
     * Constructs a new file panel with the specified files and filter.
     *
     * @param files the files to use
     * @param thumbnailsOnly - whether to show icons only
     * @param filter the filename filter to use
     */
    public FilePanel(File[] files, boolean thumbnailsOnly, FilenameFilter filter) {
        this(files, thumbnailsOnly, filter, 64);
    }

    /**
     * Constructs a new file panel with the specified files and icon size for the
     * files.
     *
     * @param files the files to use
     * @param thumbnailsOnly - whether to show icons only
     * @param filter the filename filter to use
     * @param iconSize the size of the icons
     */
    public FilePanel(File[] files, boolean thumbnailsOnly, FilenameFilter filter, int iconSize) {
        // The filter must be set before populateList runs below, because populateList calls
        // filter.accept for every non-directory, non-image entry; a null filter would throw there.
        this.filter = filter;
        this.iconSize = iconSize;

        // Each root and its parent are recorded together; the back button relies on
        // specialFoldersParents to know where the roots begin.
        for (int i = 0; i < files.length; i++) {
            System.out.println("Adding " + files[i].getAbsolutePath());
            specialFolders.add(files[i]);
            specialFoldersParents.add(files[i].getParentFile());
        }
        // Only a single root gets a home directory; with several roots the home view is the list
        // of roots itself.
        if (files.length == 1) {
            homeDirectory = files[0].getAbsolutePath();
        }

        Dimension d = getPreferredSize();
        d.width = 200;
        d.height = 250;
        setPreferredSize(d);

        ImageIcon homeIcon = ImageUtilities.getIcon(FilePanel.class.getResource("resources/buttonHome.png"));
        ImageIcon backIcon = ImageUtilities.getIcon(FilePanel.class.getResource("resources/buttonBackArrow.png"));

        backButton = new JButton(backIcon);
        homeButton = new JButton(homeIcon);

        backButton.addActionListener(actionListener);
        homeButton.addActionListener(actionListener);

        model = new SortedListModel();
        model.setComparator(new LibraryFileLabelComparator());
        list = new FixedJList(model);
        list.setCellRenderer(new ListCellRendererUI(!thumbnailsOnly, 2));
        list.setVisibleRowCount(4);
        list.setValueIsAdjusting(true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (thumbnailsOnly) {
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        }

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Only a double-click with exactly one selected item opens it; single clicks just
                // change the selection.
                Object[] selected = list.getSelectedValues();
                if (selected.length != 1) {
                    return;
                }

                if (me.getClickCount() == 2) {
                    // Routed through the shared actionListener with the list as source, so it ends
                    // in itemSelected.
                    actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, selected[0].toString()));
                    me.consume();
                }
            }
        });

        list.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent ke) {
                Object[] selected = list.getSelectedValues();
                // Enter acts like a double-click, again only when exactly one item is selected.
                if (selected.length > 1 || selected.length == 0) {
                    return;
                }

                if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                    actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, selected[0].toString()));
                    ke.consume();
                }
            }
        });

        scrollingList = new JScrollPane(list);
        scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JToolBar weeToolbar = new JToolBar();
        weeToolbar.setFloatable(false);
        homeButton.setOpaque(false);
        backButton.setOpaque(false);
        weeToolbar.add(homeButton);
        weeToolbar.add(backButton);

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 3, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        add(weeToolbar, gbc);

        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        add(currentLabel, gbc);

        gbc.insets = new Insets(3, 5, 3, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 2;
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weighty = 1.0;
        add(scrollingList, gbc);

        gbc.gridy = 2;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;

        // fill the list with the home folders
        try {
            populateList(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rows are 8 pixels taller than the icon; with the default 64 that gives 72-pixel rows.
        list.setFixedCellHeight(iconSize + 8);
    }

    /**
     * Adds a list selection listener to the panel.  The results of the
     * <code>valueChanged()</code> event will be the object when a user selects
     * a particular image.
     *
     * @param l - the listener to add
     */
    public void addListSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }

    /**
     * Removes the specified list selection listener for events.
     *
     * @param l - the listener to remove
     * @see #addListSelectionListener(javax.swing.event.ListSelectionListener)
     */
    public void removeListSelectionListener(ListSelectionListener l) {
        list.removeListSelectionListener(l);
    }

    Vector actionListeners;

    /**
     * Adds the specified action listener.  This listener will receive an event
     * when a file is selected.
     *
     * @param l the listener to use for events
     */
    public void addActionListener(ActionListener l) {
        if (actionListeners == null) {
            actionListeners = new Vector();
        }

        actionListeners.add(l);
    }

    /**
     * Removes the specified action listener.
     *
     * @param l the listener to remove
     */
    public void removeActionListener(ActionListener l) {
        if (actionListeners == null) {
            return;
        }

        actionListeners.remove(l);
    }

    /**
     * Clears any selections from the file panel.
     */
    public void selectNone() {
        list.clearSelection();
        list.setSelectedIndex(-1);
    }

    /**
     * A directory is opened in place; a plain file is reported to the action listeners. The point
     * argument is not read.
     */
    private void itemSelected(Point2D point) {
        if (list.getSelectedIndex() < 0) {
            return;
        }

        Object sel = list.getSelectedValue();
        if (sel instanceof FileLabel) {
            File file = ((FileLabel) sel).getFile();
            if (file.isDirectory()) {
                populateList(file.getAbsolutePath());
            } else {
                select(file);
            }

        }
    }

    /**
     * Selects the specified file.  This is being done by the user selection
     * a file within the file panel.
     *
     * @param file the file to select
     */
    protected void select(File file) {
        // The file is not passed on; listeners read it back through getSelectedFile().
        fireActionListeners();
    }

    /**
     * Gets the currently selected file (if there is a file).
     *
     * @return the file currently selected
     */
    public File getSelectedFile() {
        int i = list.getSelectedIndex();
        if (i == -1) {
            return null;
        }

        Object sel = list.getSelectedValue();
        if (sel instanceof FileLabel) {
            return ((FileLabel) sel).getFile();
        }

        return null;
    }

    /**
     * Fires action events telling anyone who is listening that a file has been
     * selected.
     */
    protected void fireActionListeners() {
        if (actionListeners == null) {
            return;
        }

        // A listener that throws is printed and skipped, so the listeners after it are still
        // notified.
        for (int i = 0; i < actionListeners.size(); i++) {
            ActionListener l = (ActionListener) actionListeners.get(i);

            try {
                l.actionPerformed(new ActionEvent(this, 0, "select"));
            } catch (Exception e) {
                e.printStackTrace();
            }	// try-catch
        }	// for i
    }	// method: fireActionListeners

    /**
     * Serialises populateList calls. The icon thread does not take this lock; it is steered only
     * through continueToUpdate and updateIconVector.
     */
    private final Object synchronizationLock = new Object();
    boolean continueToUpdate = true;
    volatile Vector updateIconVector = new Vector();

    int DEFAULT_ICON_SIZE = 32;

    Vector specialFolders = new Vector();
    String homeDirectory;

    Strings strings;

    FilenameFilter filter;

    /**
     * Sets the currently selected directory to the specified directory.
     *
     * @param file the directory to use
     */
    public void setDirectory(File file) {
        if (!file.isDirectory()) {
            throw new IllegalArgumentException("The file \"" + file + "\" is not a directory.");
        }

        populateList(file.getAbsolutePath());
    }

    /**
     * Rebuilds the model for directory d, or for the roots when d is null or the same instance as
     * HOME_KEY. Returns null on every path.
     */
    private String populateList(String d) {
        synchronized (synchronizationLock) {
            // Lowered first so any icon thread still running from an earlier listing exits its
            // loop before the vector is replaced and refilled.
            continueToUpdate = false;
            list.clearSelection();

            model.removeAllElements();

            int p = 0;

            File[] dlist = null;
            Strings directoryStrings = null;

            // HOME_KEY is compared by reference, so only the same String instance matches; an
            // equal but separate string is treated as a path.
            if (d == null || d == HOME_KEY) {
                dlist = (File[]) specialFolders.toArray(new File[specialFolders.size()]);

                currentDirectory = null;
                homeDirectory = null;
                // A single root is never shown as a one-item list; the method recurses straight
                // into that root.
                if (dlist.length == 1) {
                    homeDirectory = dlist[0].getAbsolutePath();
                    return populateList(homeDirectory);
                }
            } else {
                File dir = new BetterFile(d);
                if (!dir.exists()) {
                    return null;
                }
                if (!dir.isDirectory()) {
                    return null;
                }
                dlist = dir.listFiles();
                currentDirectory = dir;

                // An index.properties file in the directory supplies the labels for its entries.
                // The first one found is also kept in strings, which is never reloaded afterwards.
                File sfile = new BetterFile(currentDirectory + File.separator + "index.properties");
                if (sfile.exists() && sfile.canRead()) {
                    if (strings == null) {
                        strings = Strings.loadStrings(sfile, null);
                    }
                    directoryStrings = Strings.loadStrings(sfile, null);
                }
            }

            updateControls();

            // listFiles returns null when the directory cannot be read; the list is then left
            // empty.
            if (dlist == null) {
                return null;
            }

            Vector tempFileList = new Vector();
            updateIconVector = new Vector();
            for (int i = 0; i < dlist.length; i++) {
                File file = dlist[i];

                String name = file.getName();
                // Hidden files and the folder's own index icon are not listed.
                if (file.isHidden() || name.equals(FileLabel.INDEX_ICON)) {
                    continue;
                }

                // Directories and images are always listed; any other file must pass the filter.
                if (file.isDirectory() || ImageUtilities.accepts(file)) {
                    tempFileList.add(file);
                    FileLabel label = new FileLabel(file, directoryStrings, true, iconSize);
                    model.add(label);
                } else if (filter.accept(file.getParentFile(), file.getName())) {
                    tempFileList.add(file);
                    FileLabel label = new FileLabel(file, directoryStrings, true, iconSize);
                    model.add(label);
                }
            }

            // Rescales every icon just added to the current default size (32 unless changed)
            // before the background icon updates begin.
            setListIconSize(DEFAULT_ICON_SIZE);

            // queue all the icons for updating
            for (int i = 0; i < model.getSize(); i++) {
                updateIconVector.add(model.getElementAt(i));
            }

            // update the user interface and scroll back to the top
            list.updateUI();
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
                }

            });

            // Raised again only after the queue is filled, so the new thread walks the whole
            // queue.
            continueToUpdate = true;

            // start the thread to update the icons
            Thread t = new Thread(updateIconRunnable);
            t.start();

            return null;
        }
    }
    /**
     * Updates one queued label per loop pass and repaints the list after each, stopping when the
     * queue runs out, continueToUpdate is lowered or a newer listing replaces its queue.
     */
    Runnable updateIconRunnable = new Runnable() {
        public void run() {
            int index = 0;
            Vector queue = updateIconVector;

            while (continueToUpdate && queue == updateIconVector) {
                if (index < queue.size()) {
                    FileLabel f = (FileLabel) queue.get(index);
                    f.updateIcon();

                    list.repaint();
                } else {
                    break;
                }

                index++;
            }
        }
    };

    Strings labelstrings;

    /**
     * Set the standard image size for all the file icons.  The number that is
     * passed in is the standard size for the height and width of images.
     *
     * @param s the standard image icon size (rows and columns)
     */
    public void setListIconSize(int s) {
        // Stored even when zero or negative; in that case the existing icons are left unscaled.
        DEFAULT_ICON_SIZE = s;

        if (DEFAULT_ICON_SIZE > 0) {
            int size = list.getModel().getSize();
            for (int i = 0; i < size; i++) {
                FileLabel item = (FileLabel) list.getModel().getElementAt(i);
                // Assumes every model element is a FileLabel whose icon is an ImageIcon; any other
                // type would throw ClassCastException.
                Image image = ((ImageIcon) item.getIcon()).getImage();

                ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
                item.setIcon(icon);
            }
        }
    }

    /**
     * Home and Back are enabled only inside a folder other than the single home root. The label
     * shows the folder name, or its localized name when one is found.
     */
    private void updateControls() {
        boolean test = currentDirectory != null && !currentDirectory.getAbsolutePath().equals(homeDirectory);
        homeButton.setEnabled(test);
        backButton.setEnabled(test);

        if (test) {
            String cdir = currentDirectory.getName();

            // The parent's index.properties is loaded only once and then reused for every later
            // folder, even one with a different parent.
            if (labelstrings == null) {
                try {
                    labelstrings = Strings.loadStrings(new File(currentDirectory.getParentFile() + File.separator + "index.properties"), null);
                } catch (Exception e) {
                    ErrorManager.printOnce(e);
                    labelstrings = null;
                }
            }

            if (labelstrings != null) {
                String localized = labelstrings.get(cdir);
                if (localized != null) {
                    cdir = localized;
                }
            }

            currentLabel.setText(cdir);
        } else {
            currentLabel.setText("");
        }

    }

    /**
     * Rebuilds the file panel with the new directories that should be included
     * for the panel.  This could include new directories for home directories,
     * etc.
     *
     * @param files the list of files to use within this file panel
     */
    public void rebuild(File[] files) {
        // Clears the previous home directory so that a multi-root rebuild does not keep the old
        // one.
        homeDirectory = null;

        specialFolders.clear();
        specialFoldersParents.clear();

        // go through all the special files
        for (int i = 0; i < files.length; i++) {
            System.out.println("Adding " + files[i].getAbsolutePath());
            specialFolders.add(files[i]);
            specialFoldersParents.add(files[i].getParentFile());
        }

        // if there's only one special file, then we have the root directory
        // and the user will want to be able to go home
        if (files.length == 1) {
            homeDirectory = files[0].getAbsolutePath();
        }

        populateList(null);
    }
}	// class: FilePanel
