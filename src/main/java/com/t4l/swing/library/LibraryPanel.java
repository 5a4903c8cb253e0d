/*
 * A Swing panel for browsing a media library. It has a toolbar row, a header label, a card area
 * and an optional search row; the card area shows either a scrolling, sorted list of resource
 * labels or a camera preview. Its root entries come from several sources: local media directories,
 * directories the user added in roaming preferences, and remote library services once their
 * connection tests pass. Those roots are rebuilt on a background thread. Every navigation, search
 * or refresh goes through populateList. It cancels the running UpdateListThread and starts a new
 * one, which holds updateListLock, resets the GUI, lists or searches the source and feeds labels
 * to the model in batches. Activating an item either opens it as the next directory or passes its
 * object to fileSelected, which turns it into VisualMembers on the frame. Dragging an item builds
 * a Transferable for the same object.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.GlowingIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.RoundTextFieldUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FlowLayoutWithMaxWidth;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.TextFieldPrompt;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.Transition;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Panel that displays the media library list.
 */
public abstract class LibraryPanel extends JPanel implements Localizable {
    /**
     * Property fired by update(boolean). Its old value is the start time and its new value the
     * finish time, both from System.currentTimeMillis, so listeners can tell when a full refresh
     * ran and how long it took.
     */
    public static final String PROPERTY_LIST_UPDATED = "lists.updated";
    
    Strings labelstrings ;
    /**
     * Caption for addSticker when the selected entry is a container. It is read once at
     * construction, so updateLocale reloads it after a locale switch.
     */
    String OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
    /**
     * Caption for addSticker when the selected entry can be added rather than opened; reloaded in
     * updateLocale for the same reason as OPEN_DIRECTORY.
     */
    String ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");

    /**
     * Message pairs that the background connection tests in isShouldShowPics and
     * isShouldShowMediaServer push onto feedbackPanel when the service answers as unavailable.
     */
    public static final LocalizedString PICS_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage1");
    public static final LocalizedString PICS_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage2");
    public static final LocalizedString MEDIASERVER_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage1");
    public static final LocalizedString MEDIASERVER_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage2");

    /**
     * Master switch written by setEnabled. updateControlsRunnable and updateSearchOptions AND it
     * into their enable decisions, so false turns the controls off whatever the directory state.
     */
    boolean controlsEnabled = true;

    /**
     * Restricts the browse dialog. createTransferable also uses it to decide whether a
     * media-server URL names a single supported file; a null filter is tolerated there.
     */
    protected abstract FilenameFilter getSupportedFilenameFilter();
    /**
     * Owning frame. It supplies the document manager, the selection model, the media-library key
     * list and defaults, the visual canvas used while dragging, and the target that added members
     * are sent to.
     */
    protected ApplicationFrame frame;
    DocumentManager doc;
    SelectionModel selectionModel;

    /**
     * Sentinel source meaning the root listing. It is compared with ==, so callers must pass this
     * constant itself; run_update treats it the same as null.
     */
    static final String HOME_KEY = "home";

	/**
	 * Switches the shared string table, then refreshes the cached captions and view menu texts. It
	 * clears specialFoldersTable so every cached root object is recreated on the next rebuild. It
	 * then repopulates with the locale-specific variant of the current directory; for anything but
	 * a media-server category that variant is null, so the list returns home.
	 */
	public void updateLocale(Locale l) {
		Strings.getDefaultStrings().setLocale(l);
		OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
		ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
		// The view menu exists only after addViewControls has run, so this block is skipped for
		// panels without view controls.
		if (viewMenu != null) {
			viewMenu.setText(Strings.Get("LibraryPanel.ViewMenu"));
			viewListItem.setText(Strings
					.Get("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem.setText(Strings
					.Get("LibraryPanel.ViewMenuItemIconView"));
			viewDefaultItem.setText(Strings
					.Get("LibraryPanel.ViewMenuItemDefaultView"));
		}

		// Clear the cached entries and re-queue the request
		specialFoldersTable.clear();

		populateList(getLocaleSpecificCategory(currentDirectory));

	}
    
    /**
     * The left toolbar holds home and back; the right toolbar holds the camera and browse buttons.
     * installGUI places the two either side of feedbackPanel.
     */
    JToolBar rightToolbar = new JToolBar();
    JToolBar leftToolbar = new JToolBar();
    
    ToolbarButton homeButton;
    ToolbarButton backButton;
    ToolbarButton browseButton;
    protected ToolbarButton cameraButton;
    
    /**
     * CardLayout with a "list" card (scrollingList) and, when a camera is added, a "camera" card.
     * UpdateGUIRunnable picks the card from the type of the source being shown.
     */
    protected JPanel cardPanel;
    
    protected JScrollPane scrollingList;
    /**
     * Single-selection list. Its elements are ResourceLabels or ResourceObjects whose labels are
     * looked up when needed, and entries can be dragged out of the panel.
     */
    protected DragListSticker list;
    
    /**
     * Shows connection messages and is handed the running worker's TaskDescription by
     * populateList.
     */
    LibraryFeedbackPanel feedbackPanel;
    
    /**
     * Sorted backing model, capped at 200 entries by the constructor. run_update swaps its
     * comparator for each source.
     */
    ImageySortedListModel model;
    /**
     * LibraryFileLabelComparator. It orders the root listing and also sorts the items that
     * createTransferable expands out of a media-server category.
     */
    Comparator<Object> defaultComparator;
    
    /**
     * Renderer shared by every cell; its size and mode are reset whenever the view mode changes.
     */
    protected ResourceLabelListCellRenderer listCellRenderer;
    
    String[] groups;
    
    /**
     * SortedListModel with an optional size cap that calls FileLabel.checkIn on elements as they
     * leave the model.
     */
    class ImageySortedListModel extends SortedListModel {
        /**
         * A value of zero or below means no cap; the constructor passes 200.
         */
        int maxSize = -1;
        public ImageySortedListModel() {}
        public ImageySortedListModel(int maxSize) {
            this.maxSize = maxSize;
        }
        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }
        /**
         * Once size reaches maxSize the element is dropped silently. With a cap of 200, the 201st
         * add is ignored without any error.
         */
        @Override
        public void add(Object element) {
            if(maxSize > 0) {
                if(size() >= maxSize) {
                    return;
                }
            }
            super.add(element);
        }
        /**
         * Cuts the batch down to the remaining room before delegating. Example: maxSize 200, size
         * 195 and 10 elements offered gives r = 5, so only the first five in array order, before
         * sorting, are added.
         */
        @Override
        public void addAll(Object[] elements) {
            if(maxSize > 0) {
                if(size() >= maxSize) {
                    return;
                }
                int r = maxSize - size();
                if(r < elements.length) {
                    Object[] ne = new Object[r];
                    for(int i = 0; i < r; i++) {
                        ne[i] = elements[i];
                    }
                    elements = ne;
                }
            }
            super.addAll(elements);
        }
        /**
         * Elements that are not FileLabels are left alone.
         */
        private void checkIn(Object o) {
            if (o instanceof FileLabel) {
                ((FileLabel) o).checkIn();
            }
        }
        /**
         * Checks in every current element before clearing. It reads through the outer model field,
         * which refers to this same instance once the constructor has assigned it.
         */
        public void removeAllElements() {
            int s = model.getSize();
            for (int i = 0; i < s; i++) {
                checkIn(model.getElementAt(i));
            }
            super.removeAllElements();
        }
        /**
         * Checks the element in even if it turns out not to be in the model.
         */
        public boolean removeElement(Object element) {
            checkIn(element);
            return super.removeElement(element);
        }
    }
    
    /**
     * Source currently displayed: null for home, otherwise a ResourceObject or a LibraryQuery.
     * run_update assigns it from the worker thread before listing, and most navigation decisions
     * compare against it.
     */
    public Object currentDirectory = null;
    /**
     * Previous currentDirectory, recorded by UpdateGUIRunnable whenever a worker shows a different
     * source.
     */
    Object lastDirectory = null;

    protected JTextField searchField;
    protected JButton searchButton;
    protected JButton cancelSearchButton;

    /**
     * Icon for searchButton; loaded in makeSearchPanel, so it stays null when searching is not
     * allowed.
     */
    protected ImageIcon searchIcon;

    protected ImageIcon cancelIcon;

    /**
     * Header above the list. It shows the current directory name, a search caption or the home
     * header, and is blanked while an update prepares the list.
     */
    JLabel scrollHeader;
    /**
     * Root entries shown at home and searched by searchSpecialFolders. _buildFolders rebuilds it
     * on a background thread while event-thread code reads it.
     */
    protected Vector<ResourceObject> specialFolders = new Vector<ResourceObject>();
    /**
     * Parents of the root entries, held as ResourceObjects or Files. getParentObject stops the
     * back button at these, so navigation never climbs above the roots.
     */
    protected Vector<Object> specialFoldersParents = new Vector<Object>();
    /**
     * Objects whose key exists on disk but is turned off by shouldAddKey. They are kept so
     * media-server categories with the same folder name are still not added as roots.
     */
    protected Vector<ResourceObject> ignoredFolders = new Vector<ResourceObject>();
    

    /**
     * Cache of created root objects, keyed by preference key, path or a fixed name. Rebuilds reuse
     * the same instances; updateLocale clears it.
     */
    protected Hashtable<String, ResourceObject> specialFoldersTable = new Hashtable<String, ResourceObject>();

    
    /**
     * Set true when a worker gets the update lock and false by cancelAction.
     */
    boolean continuePopulation = true;
    
    /**
     * Button whose caption, tooltip and enabled state follow the selection. Clicking it activates
     * the selected entry through actionListener.
     */
    JButton addSticker;
    int DEFAULT_ICON_SIZE = 32;
    
    /**
     * Makes run_update passes run one at a time, so only one worker mutates the model. Workers
     * poll tryLock every 25 ms and check for cancellation between attempts.
     */
    private final ReentrantLock updateListLock = new ReentrantLock();

    /**
     * Camera source. It exists only when the constructor was asked for a camera, so callers check
     * it for null.
     */
    protected DVCameraLibraryObject cameraLibraryObject;
    private JPanel cameraPanel;

    /**
     * Reentrancy counter. While updateViewMenuItems sets the check boxes, actionListener ignores
     * the events this fires, so a programmatic tick is not taken as a user choice.
     */
    int adjustingControls = 0;
    /**
     * Single dispatcher for the buttons, view menu items, list activations and label actions,
     * branching on the event source.
     */
    protected ActionListener actionListener = new ActionListener() {
        @SuppressWarnings("deprecation")
        public void actionPerformed(ActionEvent e) {
        	if (adjustingControls > 0) return;
            if (e.getSource() == addSticker) {
                itemSelected(null);
            } else if (e.getSource() == list) {
                itemSelected(null);
            } else if (e.getSource() instanceof LibraryResourceLabel) {
                String command = e.getActionCommand();
                LibraryResourceLabel lfl = (LibraryResourceLabel) e.getSource();
                if (!command.equals("play " + lfl.getText())) {
                    itemSelected(null);
                }
            } else if (e.getSource() == backButton) {
                // getBackButtonObject returns null when no parent qualifies, so back from a
                // top-level folder lands on the home listing.
                populateList(getBackButtonObject());
            } else if (e.getSource() == homeButton) {
                populateList(null);
            } else if (e.getSource() == cancelSearchButton) {
                // Only the worker is cancelled; labels already added stay in the list.
                cancelAction(currentUpdateThread);
            }  else if (e.getSource() == searchButton) {
                String t = searchField.getText();
                if (t != null && t.length() > 0) {
                	// Empty text is ignored. The header is blanked now and updateControls writes
                	// the search caption later. force is true, so repeating the same query runs it
                	// again.
                	scrollHeader.setText(" ");
                	populateList(makeLibraryQuery(t, currentDirectory), true);
                }
            } else if (e.getSource() == browseButton) {
                // browseForFile signals a cancelled dialog by throwing UserCancelledException
                // rather than returning null.
                File f = browseForFile();
                if (f != null) {
                    fileSelected(f.getName(), f, null);
                }
            } else if (e.getSource() == cameraButton) {
                // The toggle state is read after the click. Unselected returns home; selected
                // shows the camera source, whose UpdateGUIRunnable switches to the camera card and
                // starts the preview.
                if (!cameraButton.isSelected()) {
                    populateList(null);
                } else {
                    okToShowCameraPanel();
                    populateList(cameraLibraryObject);
                }
            } else if (e.getSource() == viewListItem) {
            	// Each view item stores its mode, then re-syncs the check boxes so only the chosen
            	// item stays ticked.
            	setViewMode(LibraryViewPreference.Mode.list);
            	updateViewMenuItems();
            } else if (e.getSource() == viewIconsItem) {
            	setViewMode(LibraryViewPreference.Mode.icon);
            	updateViewMenuItems();
            } else if (e.getSource() == viewIconsNoLabelItem) {
            	setViewMode(LibraryViewPreference.Mode.iconNoLabel);
            	updateViewMenuItems();
            } else if (e.getSource() == viewDefaultItem) {
            	setViewMode(LibraryViewPreference.Mode.uiDefault);
            	updateViewMenuItems();
            }
        }
    };
    /**
     * Colour from getBorderColor. It is used for the rounded border and for tinting the panel.
     */
    protected Color bkgnd;
    
    /**
     * Ticks the item that matches the raw view mode, so uiDefault shows as the default item rather
     * than as the mode it resolves to. The counter is raised around the updates and lowered in
     * finally even if a setter throws.
     */
    private void updateViewMenuItems() {
    	adjustingControls++;
    	try {
	    	LibraryViewPreference.Mode vm = getViewMode(false);
	    	if (viewListItem != null) viewListItem.setSelected(LibraryViewPreference.Mode.list.equals(vm));
	    	if (viewIconsItem != null) viewIconsItem.setSelected(LibraryViewPreference.Mode.icon.equals(vm));
	    	if (viewIconsNoLabelItem != null) viewIconsNoLabelItem.setSelected(LibraryViewPreference.Mode.iconNoLabel.equals(vm));
	    	if (viewDefaultItem != null) viewDefaultItem.setSelected(LibraryViewPreference.Mode.uiDefault.equals(vm));
    	} finally {
    		adjustingControls--;
    	}
    }
    
    /**
     * Builds the home listing: a copy of specialFolders plus the locale-specific default category,
     * unless a root with the same name is already present. Example: roots Photos and Sounds with
     * default category Science give three entries; a default named Photos gives two. The result is
     * a HashSet, so no order is kept.
     */
    public HashSet<ResourceObject> getRootResourceObjects() {
		HashSet<ResourceObject> rootResourceObjects = new HashSet<ResourceObject>();

		// Collect the originally configured objects
		synchronized(specialFolders) {
			// The copy is made while holding the vector's monitor, which Vector's own mutators
			// also take, so a concurrent rebuild cannot change it mid-copy.
			for (ResourceObject resourceObject : specialFolders) {
				rootResourceObjects.add(resourceObject);
			}
		}

    	// Null unless a default category was set, it is a media-server object, and its URL could
    	// be rebuilt for the current locale.
    	ResourceObject localeSpecificDefaultCategory = getLocaleSpecificCategory(defaultCategory);
    	if(localeSpecificDefaultCategory != null) {
    		/* If we have a distinct "Home Category" object, make sure
    		 * that we don't already have a root object for this category. */

			Iterator<ResourceObject> i = rootResourceObjects.iterator();
			boolean found = false;
			// Names are compared exactly; the loop stops at the first match.
			while(i.hasNext() && !found) {
				final ResourceObject rootObject = i.next();
	    		if (rootObject.getName().equals(localeSpecificDefaultCategory.getName())) {
					found = true;
				}
			}
			if(!found) {
				rootResourceObjects.add(localeSpecificDefaultCategory);
			}
    	}

		return rootResourceObjects;
	}

	/**
	 * Rewrites the locale= value of a media-server category URL to Locale.getDefault() and
	 * resolves the category again. Example: ...?locale=fr&category=5 with default locale en_US
	 * becomes ...?locale=en_US&category=5. The value must be followed by '&'. Without locale= or a
	 * trailing '&', substring throws, the error is logged and null is returned. Any other input
	 * type also returns null.
	 */
	private ResourceObject getLocaleSpecificCategory(
			Object currentCategory) {
		ResourceObject localeSpecificDefaultCategory = null;
		if(currentCategory != null && currentCategory instanceof MediaServerLibraryObject){
			try {
				MediaServerLibraryObject lo = (MediaServerLibraryObject)currentCategory;
				ExtendedURL eu = lo.getURL();
				String urlString = eu.getURL().toString();
				
				String localeString = urlString.substring(urlString.indexOf("locale="));
				localeString = localeString.substring(localeString.indexOf("=") + 1, localeString.indexOf("&"));
				urlString = urlString.replaceAll(localeString, Locale.getDefault().toString());
				eu = MediaServer.parseCategoryFromFunctionCategoryList(new URL(urlString));
				if(eu != null){
					localeSpecificDefaultCategory = new MediaServerLibraryObject(this, eu);
				}
			} catch ( Throwable t) {
				ErrorManager.println(t);
			}
		}
		return localeSpecificDefaultCategory;
	}
    
    /**
     * Hook run before camera mode is entered; this version has nothing to check and returns true.
     */
    protected boolean okToShowCameraPanel() {
        return true;
    }
    
    /**
     * The dialog is limited by getSupportedFilenameFilter; a cancelled dialog throws
     * UserCancelledException.
     */
    protected File browseForFile() {
        File file = MiscFileDialog.openFileDialog(null, this, getSupportedFilenameFilter() , Strings.Get("LibraryPanel.FileChooser"));
        if (file == null) {
            throw new UserCancelledException();
        }
        return file;
    }

    private Object getBackButtonObject() {
        return getParentObject(currentDirectory);
    }

    /**
     * Returns what back should open, or null for home. A parent is returned if it is itself a root
     * entry, or if it wraps a non-null object and neither it nor its object is a recorded root
     * parent. Example: from Clip Art/Animals, parent Clip Art is a root, so back opens it. From
     * Clip Art, the parent is the folder holding the roots, so null is returned.
     * Non-ResourceObject input gives null, as does a getParentObject that throws.
     */
    public Object getParentObject(Object obj) {
        if (obj != null) {
            ResourceObject parent = null;
            if (obj instanceof ResourceObject) {
                try {
                    parent = ((ResourceObject) obj).getParentObject();
                } catch (Exception e) {
                    e.printStackTrace();
                    parent = null;
                }
            }

            boolean parentIsSpecialFolder = parent != null
                && (specialFolders.contains(parent) || specialFolders
                		.contains(parent.getObject()));

            if (parentIsSpecialFolder) {
                return parent;
            } else if (parent != null && parent.getObject() != null
                && !specialFoldersParents.contains(parent)
                && !specialFoldersParents.contains(parent.getObject())) {
                return parent;
            } else {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Recomputes the enabled, visible and selected state of every toolbar and search control. It
     * works from controlsEnabled, currentDirectory, specialFolders and whether a worker is active,
     * and sets the header text. It returns early until the constructor has built the buttons.
     */
    private Runnable updateControlsRunnable = new Runnable() {
        public void run() {
        	// The controls may not have been created yet.
        	if(cameraButton == null) {
        		return;
        	}
        	if(homeButton == null) {
        		return;
        	}
            try {
            	// Home and back are off at home. With a single root and no back target they are
            	// also off, because that lone root stands in for home.
            	boolean directoryButtonsEnabled = controlsEnabled
                        && currentDirectory != null;

            	if (directoryButtonsEnabled 
            			&& specialFolders.size() == 1
                        && !(currentDirectory instanceof LibraryQuery) 
                        && getBackButtonObject() == null) {
                    directoryButtonsEnabled = false;
                }

            	boolean searchFieldEnable = controlsEnabled
                        && specialFolders != null && !specialFolders.isEmpty();

            	boolean searchButtonEnable = controlsEnabled
                        && specialFolders != null && !specialFolders.isEmpty();

            	boolean browseButtonEnable = controlsEnabled;

            	boolean cameraButtonEnable = controlsEnabled;

            	boolean homeButtonEnable = directoryButtonsEnabled
                        || isCameraMode();

            	boolean backButtonEnable = directoryButtonsEnabled
                        || isCameraMode();
            	// While search results are shown, navigation, camera and browse are all off; only
            	// the search controls respond.
            	if (currentDirectory instanceof LibraryQuery) {
                    cameraButtonEnable = false;
                    homeButtonEnable = false;
                    backButtonEnable = false;
                    browseButtonEnable = false;
                }

                // move the focus away from controls that are about to be disabled
                boolean badness = true;
                // If the focused control is about to be disabled, focus is moved away first and
                // the whole update is retried later. A control is therefore never disabled while
                // it still owns focus.
                KeyboardFocusManager km = KeyboardFocusManager
                        .getCurrentKeyboardFocusManager();
                Component f = km.getFocusOwner();

                badness = true;
                if (f == searchField && !searchFieldEnable) {
                    km.downFocusCycle();
                } else if (f == searchField && !searchFieldEnable) {
                    km.focusPreviousComponent(f);
                } else if (f == browseButton && !browseButtonEnable) {
                    km.focusPreviousComponent(f);
                } else if (f == cameraButton && !cameraButtonEnable) {
                    km.focusPreviousComponent(f);
                } else if (f == homeButton && !homeButtonEnable) {
                    km.focusPreviousComponent(f);
                } else if (f == backButton && !backButtonEnable) {
                    km.focusPreviousComponent(f);
                } else {
                    badness = false;
                }

                // The retry is scheduled through MiscAWT.invokeLater, so the focus change can
                // settle before the controls are set.
                if (badness) {
                    MiscAWT.invokeLater(new Runnable() {
                        public void run() {
                            updateControls();
                        }
                    });
                } else {
                    // searchField is null when allowSearching() returned false. Outside an update
                    // the search button is shown and cancel hidden; UpdateGUIRunnable does the
                    // reverse when a worker starts.
                    if (searchField != null) {
                        searchField.setEnabled(searchFieldEnable);
                        searchButton.setEnabled(searchButtonEnable);
                        cancelSearchButton.setEnabled(searchButton
                                .isEnabled());
                        searchButton.setVisible(true);
                        cancelSearchButton.setVisible(false);
                    }
                    // Visibility is touched only after the camera availability test has run. An
                    // untested camera keeps whatever the constructor's background job set.
                    if (cameraLibraryObject != null
                            && cameraLibraryObject.isTested()) {
                        cameraButton.setVisible(allowDVCamera()
                                && !cameraLibraryObject.isMissing());
                    }

                    cameraButton.setSelected(isCameraMode());

                    // A worker counts as active while its TaskDescription is neither cancelled nor
                    // finished. run() finishes it in finally, so the buttons come back after each
                    // pass.
                    boolean active = currentUpdateThread != null
                            && !currentUpdateThread.cancellable
                            .isCancelled()
                            && !currentUpdateThread.cancellable
                            .isFinished();
                    if (active) {
                        cameraButton.setEnabled(false);
                        homeButton.setEnabled(false);
                        backButton.setEnabled(false);
                        browseButton.setEnabled(false);
                    } else {
                        homeButton.setEnabled(directoryButtonsEnabled
                                || isCameraMode());
                        backButton.setEnabled(directoryButtonsEnabled
                                || isCameraMode());
                        cameraButton.setEnabled(controlsEnabled);
                        browseButton.setEnabled(controlsEnabled);

                    }

                    // Names over 40 characters are replaced by a blank rather than cut short.
                    // Example: a 45-character folder name leaves the header blank, while a
                    // 20-character one is shown in full.
                    if (directoryButtonsEnabled) {
                        String cdir = "";
                        if (currentDirectory instanceof ResourceObject) {
                            cdir = ((ResourceObject) currentDirectory)
                                    .getName();
                        } else if (currentDirectory instanceof LibraryQuery) {
                        	cdir = Strings.Get("LibraryPanel.SearchResultLabel") + " " + ((LibraryQuery)currentDirectory).getRawQuery(true);
                        }

                        if (cdir != null && cdir.length() > 40) {
                            cdir = " ";
                        }
                        scrollHeader.setText(cdir);
                    } else {
                        scrollHeader.setText(Strings
                                .Get("LibraryPanel.LibraryHome.header"));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    /**
     * Called from worker threads and the event thread alike; the runnable is handed to
     * MiscAWT.runInEventDispatchThread.
     */
    public void updateControls() {
    	MiscAWT.runInEventDispatchThread(true, true, updateControlsRunnable);
    }

    /**
     * Makes the first doLayout with a visible viewport width run update(). createLabel sizes
     * icon-mode labels from that width, so listing earlier would size them wrongly.
     */
    boolean layedout = false;
    @Override
    public void doLayout() {
        if (!layedout && scrollingList.getViewport().getVisibleRect().getWidth() > 0) {
            update();
            layedout = true;
        }

        try {
            super.doLayout();
        } catch (Exception e) {

        }
    }

    /**
     * Non-forced refresh: populateList then skips repopulating a directory that is already
     * current.
     */
    public void update() {
        update(false);
    }

    /**
	 * Whether the specified <code>dir</code> is part of the special
	 * directory whose key is <code>directoryType</code>.
	 * A directory is considered "part of" the special
	 * directory if it is equal to the special directory, or any of its
	 * ancestors is.
	 * <p>
	 * As a special case, the user's own activities directory and the
	 * directories within it are not considered to be part of any special directory.
	 * @param directoryType the key of the special directory type
	 * @param dir the directory to be checked.
	 * @return whether <code>dir</code> is part of the special directory.
	 */
    public boolean isSpecialDirectory(String directoryType, Object dir){
    	Object actRoot = specialFoldersTable.get(directoryType);
    	File myAct = LibraryUtils.getMyActivities();
    	// Only ResourceObjects can match. A plain File or URL returns false even if it lies inside
    	// the special folder.
    	if ( actRoot == null || !(dir instanceof ResourceObject) ) return false;
    	if ( dir.equals(actRoot) ) return true;
    	Object dirObject = ((ResourceObject)dir).getObject();	
    	if (dirObject!=null && dirObject.equals(myAct)) return false;
    	ResourceObject ro = ((ResourceObject)dir).getParentObject();
    	// Walks up the parents until null. Example: Activities/Science/Plants with actRoot
    	// Activities returns true on the second step.
    	while ( ro != null ) {
    		if (myAct!=null && myAct == ro.getObject()) return false;
    		if ( ro.equals(actRoot) ) return true;
    		ro = ro.getParentObject();
    	}
    	return false;
    }
    
    /**
     * Full refresh. It drops the cached view mode so the preference is read again, and rebuilds
     * the roots through MiscAWT.runOffEventDispatchThread. It then reapplies the renderer,
     * repopulates the current directory and refreshes the controls. PROPERTY_LIST_UPDATED is fired
     * last, with the start and end times.
     */
    public void update(boolean force) {
        long start = System.currentTimeMillis();
        // Null makes getViewMode fetch LibraryViewPreference again on its next call.
        viewMode = null;
        MiscAWT.runOffEventDispatchThread(true, foldersRunnable);
        updateListCellRenderer();
        populateList( currentDirectory, force);
        updateControls();
        
        firePropertyChange(PROPERTY_LIST_UPDATED, start, System.currentTimeMillis());
    }

	/**
	 * Updates the cell renderer of the list this object maintains. It is
	 * called often because it is tied to the view mode (see
	 * {@link #getViewMode}) of this panel, which can change at any time
	 * (i.e. if the user changes the library view mode preference).
	 */
	protected void updateListCellRenderer() {
		// Only the icon modes set a size, 32 by 32. List mode keeps whatever size the renderer
		// had.
		if (getViewMode(true).equals(LibraryViewPreference.Mode.icon) || getViewMode(true).equals(LibraryViewPreference.Mode.iconNoLabel)) {
			listCellRenderer.setRenderingSize(new Dimension(32, 32));
		}
	}

/**
 * Applies the view mode to the list. Icon modes wrap cells across rows, while list mode stacks
 * them. The renderer gets the raw mode, possibly uiDefault, whereas orientation uses the resolved
 * one. Runs from UpdateGUIRunnable and from the preference listeners the constructor registers by
 * this method's name.
 */
private void updateListMode() {
        
        LibraryViewPreference.Mode originalMode = getViewMode(false);
        LibraryViewPreference.Mode effectiveMode = getViewMode(true);
        if (effectiveMode.equals(LibraryViewPreference.Mode.icon) || effectiveMode.equals(LibraryViewPreference.Mode.iconNoLabel)) {
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        } else {
            list.setLayoutOrientation(JList.VERTICAL);
        }
        
        updateListCellRenderer();
        
        
        listCellRenderer.setMode(originalMode);
        // -1 lets each cell report its own height, so switching between list and icon labels
        // resizes the rows.
        list.setFixedCellHeight(-1);

        // Puts the bare list back as the viewport view, replacing the message panel that
        // ShowFewResultsRunnable may have installed around it.
        if(scrollingList.getViewport().getView() != null){
			scrollingList.setViewportView(list);
			scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);        		        	        	
        }
		
        list.updateUI();
        
        updateViewMenuItems();
    }

    /**
     * Starts _buildFolders on a thread named "Building Library" unless buildingFolders shows a
     * rebuild running. Rebuilds that overlap anyway still run one after another because
     * _buildFolders is synchronized.
     */
    private void buildFolders() {
        if (buildingFolders > 0) return;
        Thread t = new Thread(foldersRunnable, "Building Library");
        t.start();
    }    
    
    int buildingFolders = 0;
    /**
     * The counter is lowered in finally, so a failed rebuild does not block later ones.
     */
    Runnable foldersRunnable = new Runnable() {
        public void run() {
            buildingFolders++;
            try {
                _buildFolders();
            } finally {
                buildingFolders--;
            }
        }
    };
    
    /**
     * Clears and refills the three root vectors. Configured keys and directories go in first, then
     * folders added through addSpecialFolder with permanent=true, so those survive every rebuild.
     * An exception from buildSpecialFolders is logged and the re-adds are skipped.
     * updateSearchOptions touches Swing components, so off the event thread it is handed to
     * MiscAWT.invokeLater.
     */
    private synchronized void _buildFolders() {
    	specialFolders.clear();
    	specialFoldersParents.clear();
    	ignoredFolders.clear();
        try {
            buildSpecialFolders();
            
            for(int i = 0; i < addedSpecialFolders.size(); i++){
            	addSpecialFolder(addedSpecialFolders.get(i), true);
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        if (SwingUtilities.isEventDispatchThread()) {
            updateSearchOptions();
        } else {
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    updateSearchOptions();
                }
            });
        }
    }

    /**
     * Search is usable only with at least one root to search. searchField is null when
     * allowSearching() is false, and then none of the three controls exist.
     */
    private void updateSearchOptions() {
        boolean enabled = controlsEnabled && !specialFolders.isEmpty();
        if (searchField != null) {
            searchField.setEnabled(enabled);
            searchButton.setEnabled(enabled);
            cancelSearchButton.setEnabled(enabled);
        }
    }
    
    boolean allowSearching = true;
    
    boolean shouldShowPics = true;
    boolean launchedPicsConnectionUpdateThread = false;
    
    boolean shouldShowMediaServer = true;
    boolean launchedMediaServerConnectionUpdateThread = false;
    /**
     * Set by getMediaFile(KEY_ACTIVITIES) to the shared media Activities folder when it exists,
     * otherwise null. mediaRootTest uses it to label objects as activities.
     */
    private File activitiesRoot;
    
    /**
     * These keys serve as preference names for shouldAddKey, entries in the frame's media library
     * list, and specialFoldersTable keys.
     */
    public static final String KEY_MYDOCUMENTS = "library.mydocuments";
    public static final String KEY_DESKTOP = "library.mydesktop";
    public static final String KEY_MYPICTURES = "library.mypictures";
    public static final String KEY_MYVIDEOS = "library.myvideos";
    public static final String KEY_MYMUSIC = "library.mymusic";
    public static final String KEY_ANIMATIONS = "library.animations";
    public static final String KEY_BUTTONS = "library.buttons";
    public static final String KEY_CLIPART = "library.clipart";
    public static final String KEY_PHOTOS = "library.photo";
    public static final String KEY_SOUNDS = "library.sounds";
    public static final String KEY_MUSIC = "library.music";
    public static final String KEY_IPHOTO = "library.iphoto";
    public static final String KEY_ITUNES = "library.itunes";
    public static final String KEY_PICS4LEARNING = "library.pics4learning";
    public static final String KEY_MEDIASERVER = "library.mediaserver";
    public static final String KEY_DIRECTORIES = "library.directories";
	public static final String KEY_TUTORIALS = "library.tutorials";
    public static final String KEY_RECENT = "library.recent";
    public static final String KEY_ACTIVITIES = "library.activities";
    public static final String KEY_SHARE_SPECIAL_OBJECTS = "library.shareSpecialObjects";
    public static final String KEY_K12SHARE_PROJECTS = "library.k12shareProjects";
    public static final String KEY_TEMPLATES = "library.templates";
    public static final String KEY_DVCAMERA = "library.dvcamera";
    public static final String KEY_CAMERA = "library.camera";
    public static final String KEY_BACKGROUNDS = "library.backgrounds";
    public static final String KEY_TRANSITIONS = "library.transitions";
    public static final String KEY_CHARACTERS = "library.characters";

	/**
	 * Created in buildSpecialFolders once the media server tests available. Its children can
	 * become roots, and searchSpecialFolders also searches it directly.
	 */
	protected ResourceObject mediaServerRoot;

	Strings tutorialStrings;

	
    
    /**
     * Runs update() first, then reports whether any root exists or the camera key is on; a panel
     * with neither has nothing to show.
     */
    public boolean isAvailable() {
        update();
        return specialFolders.size() > 0 || allowDVCamera();
    }
    
    /**
     * Until the service has been tested, starts a test thread and returns false, so this rebuild
     * leaves the service out. On success the thread waits for the running worker to end. Away from
     * home it appends the cached Pics4LearningLibraryObject to the roots directly; at home it
     * schedules update(true). Once tested, the service's availability is returned.
     */
    private final boolean isShouldShowPics() {
        if (Application.isPics4LearningAllowed && !Pics4Learning.isTested()) {
            if (!launchedPicsConnectionUpdateThread) {
                launchedPicsConnectionUpdateThread = true;
                Thread test = new Thread("Pics4Learning") {
                    public void run() {
                        if (!Pics4Learning.isAvailable()) {
                            feedbackPanel.addMessage(PICS_CONNECTION_ERROR1);
                            feedbackPanel.addMessage(PICS_CONNECTION_ERROR2);
                        } else {
                            // Polls every 50 ms so the roots are not changed while a worker is
                            // reading them.
                            while(currentUpdateThread!=null&& currentUpdateThread.isAlive()) {
                                try {
                                    Thread.sleep(50);
                                }
                                catch (InterruptedException e) {
                                    Thread.yield();
                                }
                            }
                            
                            if(currentDirectory!=null&&currentDirectory!=HOME_KEY) {
                                ResourceObject lo = null;
                                if (specialFoldersTable.get("pics.library.object") != null) {
                                    lo = specialFoldersTable.get("pics.library.object");
                                } else {
                                    lo = new Pics4LearningLibraryObject(LibraryPanel.this);
                                    specialFoldersTable.put("pics.library.object", lo);
                                }
                                specialFolders.add(lo);
                                Object p = lo.getParentObject();
                                if(!specialFoldersParents.contains(p)){
                                    specialFoldersParents.add(p);
                                }
                            } else {
                                Runnable u = new Runnable() {
                                    public void run() {
                                        update(true);
                                    }
                                };
                                Thread.yield();
                                MiscAWT.invokeLater(u);
                            }
                        }
                    }
                };
                test.start();
                launchedPicsConnectionUpdateThread = false;
            }
            return false;
        } else {
            return Pics4Learning.isAvailable();
        }
    }
    
    /**
     * Same pattern as isShouldShowPics. A successful test always schedules update(true), so the
     * next rebuild includes the server's categories.
     */
    private final boolean isShouldShowMediaServer() {
        if (!MediaServer.isTested()) {
            if (!launchedMediaServerConnectionUpdateThread) {
                launchedMediaServerConnectionUpdateThread = true;
                Thread test = new Thread("Tech4Learning Media Server") {
                    public void run() {
                        if (!MediaServer.isAvailable()) {
                            feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR1);
                            feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR2);
                        } else {
                            while(currentUpdateThread!=null && currentUpdateThread.isAlive()) {
                                try {
                                    Thread.sleep(50);
                                }
                                catch (InterruptedException e) {
                                    Thread.yield();
                                }
                            }
                            Runnable u = new Runnable() {
                                public void run() {
                                    update(true);
                                }
                            };
                            Thread.yield();
                            MiscAWT.invokeLater(u);
                        }
                    }
                };
                test.start();
                launchedMediaServerConnectionUpdateThread = false;
            }
            return false;
        } else {
            return MediaServer.isAvailable();
        }
    }
    
    /**
     * Hook; when false, installGUI leaves out the search row and searchField stays null.
     */
    protected boolean allowSearching() {
    	return true;
    }
    
    /**
     * Hook; when false, the browse button is not added to the right toolbar.
     */
    protected boolean allowBrowsing() {
        return true;
    }

    /**
     * The key must pass shouldAddKey before any connection test is started.
     */
    protected boolean allowPics4Learning() {
        if (shouldAddKey(KEY_PICS4LEARNING)) {
            return isShouldShowPics();
        } else {        
            return false;
        }
    }
    
    /**
     * Like allowPics4Learning: a disabled key never starts the server test.
     */
    protected boolean allowMediaServer() {
        if (shouldAddKey(KEY_MEDIASERVER)) {
            return isShouldShowMediaServer();
        } else {        
            return false;
        }
    }

    /**
     * Hook; when true, the server's top-level categories become roots in buildSpecialFolders.
     */
    protected boolean addMediaServerToRoot() {
        return true;
    }
    
    /**
     * Names the scope for an object: "activities" or "tutorials" when mediaRootTest finds one,
     * otherwise "library". A null object also gets "library".
     */
    protected String getMediaServerRoot(ResourceObject resourceObject) {
    	String specialObject = mediaRootTest(resourceObject);
    	if(specialObject != null) {
    		return specialObject;
    	}
    	return "library";
    }
    
    /**
     * Checks the object, then recurses through getParentObject until a match or a null parent. The
     * activities test requires the object to equal activitiesRoot. The tutorials test accepts any
     * directory named tutorials in any case. Example: an object for Tutorials/Intro returns
     * "tutorials" one level up.
     */
    private String mediaRootTest(ResourceObject resourceObject){
    	if(resourceObject == null) {
    		return null;
    	}
    	Object object = resourceObject.getObject();
    	if(object instanceof File && activitiesRoot != null && activitiesRoot.equals(object)) {
        	return "activities";
        }
    	if(object instanceof File) {
    		File f = ((File) object);
    		if (f.isDirectory()) {
    			if (f.getName().equalsIgnoreCase("tutorials")) {
    				return "tutorials";
    			}
    		}
    	}
    	return mediaRootTest(resourceObject.getParentObject());
    }
    
    /**
	 * Returns whether the specified object refers to the background directory.
	 * 
	 * @param potentialBackground
	 *            The object to check to see if it refers to the background
	 *            directory.
	 * @return Whether the specified object refers to the background directory.
	 */
    public boolean isBackgroundDirectory(Object potentialBackground) {
    	ResourceObject backgrounds = specialFoldersTable.get(KEY_BACKGROUNDS);
        
        if (backgrounds == null) {
            return false;
        }
        
        // An ExtendedURL that carries a "parent" entry is judged by that parent instead.
        if(potentialBackground instanceof ExtendedURL){
        	ExtendedURL eu = (ExtendedURL)potentialBackground;
        	if(eu.get("parent") != null){
        		potentialBackground = eu.get("parent");
        	}
        }

        // ResourceObjects match by identity with the cached backgrounds object, then recursively
        // through their parents.
        if (potentialBackground instanceof ResourceObject) {
        	if (potentialBackground == backgrounds) {
        		return true;
        	}
        	ResourceObject parent = ((ResourceObject)potentialBackground).getParentObject();
        	if (parent != null && isBackgroundDirectory(parent)) {
        		return true;
        	}
        }
        
        // Plain Files match by absolute-path prefix, and only when the backgrounds root is file
        // based.
        if (backgrounds instanceof FileLibraryObject && potentialBackground instanceof File) { 
            FileLibraryObject f = (FileLibraryObject)backgrounds;
            File rootDir = f.getFile();
            if (((File)potentialBackground).getAbsolutePath().startsWith(rootDir.getAbsolutePath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The key must be on and IPhotoUtilities must report the library present; the ITunes check
     * below follows the same rule.
     */
    protected boolean allowIPhoto() {
        if (shouldAddKey(KEY_IPHOTO)) {
            return IPhotoUtilities.isIPhotoAvailable();
        } else {        
            return false;
        }
    }

    protected boolean allowITunes() {
        if (shouldAddKey(KEY_ITUNES)) {
            return ITunesUtilities.isITunesAvailable();
        } else {        
            return false;
        }
    }
    
    /**
     * Depends only on the key; whether a camera is actually attached is tested separately through
     * cameraLibraryObject.
     */
    public boolean allowDVCamera() {
        return shouldAddKey(KEY_DVCAMERA);
    }
    
    /**
     * Indicates whether the LibraryPanel should show the backgrounds folder.
     * @return whether the LibraryPanel should show the backgrounds folder.
     */
    protected boolean allowBackgrounds()  {
    	return shouldAddKey(KEY_BACKGROUNDS);
    }
    
    /**
     * Indicates whether the LibraryPanel should show the characters folder.
     * @return whether the LibraryPanel should show the characters folder.
     */
    protected boolean allowCharacters()  {
    	return shouldAddKey(KEY_CHARACTERS);
    }
    
    /**
     * Created on first use with a 160 by 120 preview size; the boolean arguments are passed as
     * they stand.
     */
    protected DVCameraLibraryObject getCameraLibraryObject() {
        if (cameraLibraryObject == null) {
            cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160, 120), true, false);
        }
        
        return cameraLibraryObject;
    }
    
    /**
     * Any '?' counts. Example: .../a.png is treated as a file, while .../list?cat=3 is a query.
     */
    public boolean urlIsQuery(URL url) {
        String s = url.toString();
        return s.indexOf("?") != -1;
    }
    
    /**
     * Local roots added first, in this order. Subclasses override this to change the set.
     * KEY_DESKTOP, KEY_MUSIC and others can be resolved by getMediaFile but are not listed here.
     */
    protected String[] getSpecialKeys() {
        return new String[] {
                KEY_MYDOCUMENTS,
                KEY_MYPICTURES,
                KEY_MYMUSIC,
                KEY_MYVIDEOS,
                KEY_ANIMATIONS,
                KEY_BUTTONS,
                KEY_CLIPART,
                KEY_PHOTOS,
                KEY_SOUNDS
        };
    }
    
    /**
     * Fills specialFolders in a fixed order: local keys first, then user directories from roaming
     * preferences and media-server top-level categories. Next come the Pics4Learning, backgrounds,
     * characters, IPhotoLibraryObject and ITunesLibraryObject entries. Last, each root's parent is
     * recorded in specialFoldersParents. Cached objects in specialFoldersTable are reused. An
     * exception ends the pass at that point, and _buildFolders logs it.
     */
    public void buildSpecialFolders() throws Exception {

    	String[] keys = getSpecialKeys();
    	for(int i = 0; i < keys.length; i++){
    		addKey(specialFolders, keys[i]);
    	}

        // Each entry in the library.directories preference family is a bookmark string resolved to
        // a path. Duplicate absolute paths are skipped, as are missing or unreadable directories.
        // The path itself is the cache key.
        String libKey = "library.directories";
        Properties props = PreferenceManager.roaming.getFamily(libKey);
        Enumeration<Object> e = props.keys();
        Vector<String> addedPaths = new Vector<String>();
        while(e.hasMoreElements()){
            String bookmarkString = props.getProperty((String)e.nextElement()) ;
            bookmarkString = SecurityScopedBookmark.resolveBookmarkString(bookmarkString);
            File f2  = new BetterFile(bookmarkString);
            String path = f2.getAbsolutePath();
            if(!addedPaths.contains(path)) {
	            addedPaths.add(path);
		        if (f2.exists()  && f2.canRead()) {
		            ResourceObject lo = null;
		            if (specialFoldersTable.get(path) != null) {
		                lo = specialFoldersTable.get(path);
		            } else {
		                lo = createLibraryObject(path, f2);
		                specialFoldersTable.put(path, lo);
		            }
		            specialFolders.add(lo);
		        }
            }
        }

        // Needs a finished, successful server test, so an untested server adds nothing here. The
        // later allowMediaServer calls start that test.
        if (MediaServer.isTested()&&MediaServer.isAvailable()&&allowMediaServer()) {
            if (mediaServerRoot == null) {
                mediaServerRoot = new MediaServerLibraryObject(this);
            }
            
            if (addMediaServerToRoot()) {
            	// Skip the top-level media server categories whose names match
            	// a special folder or an ignored folder that was already added.
            	ResourceObject[] children = mediaServerRoot.listChildren(null, null);
            	// Category names are compared, ignoring case, with the file names of root and
            	// ignored FileLibraryObjects. Example: a local Clip Art folder suppresses a server
            	// category named clip art. A category with no category_name is always added.
            	for (int i = 0; i < children.length; i++) {
            		MediaServerLibraryObject c = (MediaServerLibraryObject)children[i];
            		ExtendedURL eu = c.getURL();
            		boolean add = true;
            		if (eu.get("category_name") != null) {
            			String cname = (String)eu.get("category_name");
            			Iterator<ResourceObject> iter = specialFolders.iterator();
            			while (iter.hasNext()) {
            				ResourceObject lo = iter.next();
            				if (!(lo instanceof FileLibraryObject))
            					continue;
            				FileLibraryObject flo = (FileLibraryObject)lo;
            				if (flo.getFile().getName().equalsIgnoreCase(cname)) {
            					add = false;
            					break;
            				}
            			}
            			if (add) {
	            			Iterator<ResourceObject> iter2 = ignoredFolders.iterator();
	            			while (iter2.hasNext()) {
	            				ResourceObject lo = iter2.next();
	            				if (lo instanceof FileLibraryObject) {
		            				FileLibraryObject flo = (FileLibraryObject)lo;
		            				if (flo.getFile().getName().equalsIgnoreCase(cname)) {
		            					add = false;
		            					break;
		            				}
	            				}
	            			}
            			}
            		}
            		if (add)
            			specialFolders.add(c);
            	}
            }
        }
        
        if ( allowPics4Learning() ) {
            ResourceObject lo = null;
            if (specialFoldersTable.get("pics.library.object") != null) {
                lo = specialFoldersTable.get("pics.library.object");
            } else {
                lo = new Pics4LearningLibraryObject(this);
                specialFoldersTable.put("pics.library.object", lo);
            }
            specialFolders.add(lo);
        }

        if ( allowMediaServer() ) {

        }
        
        
        // Needs both the backgrounds key and a usable media server.
        if ( allowBackgrounds() && allowMediaServer()) {
        	// The backgrounds folder is a remote media server category.
        	ResourceObject lo = specialFoldersTable.get(KEY_BACKGROUNDS);

        	// Built only once: the first parsed URL of the category query is renamed, given weight
        	// 5 and cached under KEY_BACKGROUNDS.
        	if(lo == null){
        		URL url = new URL(MediaServer.getQueryBase("library") + "&category=299");
        		Vector<ExtendedURL> extendedURLs = MediaServer.parseURL(url, null, null, true);
        		ExtendedURL extendedURL = extendedURLs.get(0);
        		extendedURL.setName(Strings.Get("LibraryPanel.BackgroundsFolder"));
        		extendedURL.put("weight", "5");
        		lo = new MediaServerLibraryObject(this, extendedURL);
                specialFoldersTable.put(KEY_BACKGROUNDS, lo);
                specialFolders.add(lo);            
            }
        }
        
        // Built like the backgrounds entry but cached under "characters.library.object", and
        // appended to the roots on every rebuild.
        if ( allowCharacters() && allowMediaServer()) {
            // The characters folder is a remote media server category.
            MediaServerLibraryObject lo = null;
            if (specialFoldersTable.get("characters.library.object") != null) {
                lo = (MediaServerLibraryObject) specialFoldersTable.get("characters.library.object");
            } else {
                URL url = new URL(MediaServer.getQueryBase("library") + "&category=723");
        		Vector<ExtendedURL> extendedURLs = MediaServer.parseURL(url, null, null, true);
        		ExtendedURL extendedURL = extendedURLs.get(0);
        		extendedURL.setName(Strings.Get("LibraryPanel.CharactersFolder"));
        		extendedURL.put("weight", "5");
                lo = new MediaServerLibraryObject(this, extendedURL);
                specialFoldersTable.put("characters.library.object", lo);
            }
            specialFolders.add(lo);
        }
        
        if ( allowIPhoto() ) {
            ResourceObject lo = null;
            if (specialFoldersTable.get("iphoto.library.object") != null) {
                lo = specialFoldersTable.get("iphoto.library.object");
            } else {
                lo = new IPhotoLibraryObject(this, "iPhoto");
                specialFoldersTable.put("iphoto.library.object", lo);
            }
            specialFolders.add(lo);
        }

        if ( allowITunes() ) {
            ResourceObject lo = null;
            if (specialFoldersTable.get("itunes.library.object") != null) {
                lo = specialFoldersTable.get("itunes.library.object");
            } else {
                lo = new ITunesLibraryObject(this, "iTunes");
                specialFoldersTable.put("itunes.library.object", lo);
            }
            specialFolders.add(lo);
        }
        
        // getParentObject and updateControlsRunnable test against the parents recorded here; a
        // null parent may be stored too.
        for(int i = 0; i < specialFolders.size(); i++){
            Object p = specialFolders.get(i).getParentObject();
            if(!specialFoldersParents.contains(p)){
                specialFoldersParents.add(p);
            }
        }
    }
    
    /**
     * Resolves a key to a root object. It is created, weighted with getSpecialFolderWeight and
     * cached only if its directory exists. Keys turned off by shouldAddKey go to ignoredFolders
     * instead of v. Failures are logged, so one bad key does not stop the rest.
     */
    protected void addKey(Vector<ResourceObject> v, String key) {
        try {
            ResourceObject lo = null;
            
            if (specialFoldersTable.get(key) != null) {
                lo = specialFoldersTable.get(key);
            } else {
                File f = getMediaFile(key);
                if (f != null) {
                    lo = createLibraryObject(key, f);
                }
                if(lo != null) {
                    lo.setWeight(getSpecialFolderWeight(key));
                    specialFoldersTable.put(key, lo);
                }
            }
            // Caching happens whether or not the key is enabled, so turning a key back on reuses
            // the same object.
            if (lo != null && shouldAddKey(key)) {
                v.add(lo);
            } else if(lo != null) {
            	ignoredFolders.add(lo);
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    /**
     * Maps a key to an existing directory or null. User-folder keys read SystemConfiguration
     * paths, and media keys ask MiscIO.getMediaDirectory for a fixed folder name; music is the
     * Music folder inside Sounds. Every candidate must pass MiscIO.isDirectory. Unknown keys,
     * including the remote ones, return null.
     */
    public File getMediaFile(String key) {
        if (key.equals(KEY_MYDOCUMENTS)) {
            if (SystemConfiguration.mydocuments != null) {
                File f = new File(SystemConfiguration.mydocuments);
                if (MiscIO.isDirectory(f, true)) {
                    return f;
                }
            }
        }
        if (key.equals(KEY_DESKTOP)) {
            if (SystemConfiguration.desktop != null) {
                File f = new File(SystemConfiguration.desktop);
                if (MiscIO.isDirectory(f, true)) {
                    return f;
                }
            }
        }
        if (key.equals(KEY_MYPICTURES)) {
            if (SystemConfiguration.mypictures != null) {
                File f = new File(SystemConfiguration.mypictures);
                if (MiscIO.isDirectory(f, true)) {
                    return f;
                }
            }
        }
        if (key.equals(KEY_MYMUSIC)) {
            if (SystemConfiguration.mymusic != null) {
                File f = new File(SystemConfiguration.mymusic);
                if (MiscIO.isDirectory(f, true)) {
                    return f;
                }
            }
        }
        if (key.equals(KEY_MYVIDEOS)) {
            if (SystemConfiguration.myvideos != null) {
                File f = new File(SystemConfiguration.myvideos);
                if (MiscIO.isDirectory(f, true)) {
                    return f;
                }
            }
        }
        if (key.equals(KEY_ANIMATIONS)) {
            File f = MiscIO.getMediaDirectory("Animations");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        if (key.equals(KEY_BUTTONS)) {
            File f = MiscIO.getMediaDirectory("Buttons");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        if (key.equals(KEY_CLIPART)) {
            File f = MiscIO.getMediaDirectory("Clip Art");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        if (key.equals(KEY_PHOTOS)) {
            File f = MiscIO.getMediaDirectory("Photos");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        if (key.equals(KEY_SOUNDS)) {
            File f = MiscIO.getMediaDirectory("Sounds");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        if (key.equals(KEY_MUSIC)) {
            File f = MiscIO.getMediaDirectory("Sounds"+File.separator+"Music");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
        // Prefers the shared media Activities folder and records it as activitiesRoot. Otherwise
        // it clears activitiesRoot and falls back to the user's own activities folder.
        if (key.equals(KEY_ACTIVITIES)) {
            activitiesRoot = MiscIO.getMediaDirectory("Activities");
            if ( MiscIO.isDirectory(activitiesRoot, true) ) { 
                return activitiesRoot;
            }
            activitiesRoot = null;
            File f = LibraryUtils.getMyActivities();
            if ( MiscIO.isDirectory(f, true) ) {
                return f;
            }
        }
        if (key.equals(KEY_BACKGROUNDS)) {
        	File f = MiscIO.getMediaDirectory("Backgrounds");
            if (MiscIO.isDirectory(f, true)) {
                return f;
            }
        }
		// Tries a folder named after the application plus its whole major version, then one
		// without the version. Example: an application named Draw at major version 3.2 tries
		// Tutorials/Draw 3, then Tutorials/Draw.
		if (key.equals(KEY_TUTORIALS)) {
			File f = null;
			f = MiscIO.getMediaDirectory("Tutorials" + File.separator
					+ Application.getApplicationName() + " "
					+ (int) Application.getApplicationMajorVersion());
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
			f = MiscIO.getMediaDirectory("Tutorials" + File.separator
					+ Application.getApplicationName());
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}
		if (key.equals(KEY_TEMPLATES)) {
			File f = MiscIO.getMediaDirectory("Templates");
			if (MiscIO.isDirectory(f, true)) {
				return f;
			}
		}
		return null;
    }
    
    /**
     * Allows children to override the weight of special folders specified in (getSpecialKeys)
     * @param key the key of the special folder
     * @return the requested weight of the folder
     */
    public int getSpecialFolderWeight(String key) {
    	return -1;
    }
    
    boolean tutorialStringsLoaded = false;

    /**
     * Folders registered with permanent=true. _buildFolders re-adds them after each rebuild clears
     * specialFolders.
     */
    private final Vector<ResourceObject> addedSpecialFolders = new Vector<ResourceObject>();

    /**
     * Adds a root without duplicating it. For a FileLibraryObject the parent is recorded as a
     * File, whereas buildSpecialFolders records parent ResourceObjects; getParentObject checks
     * both forms.
     */
    public void addSpecialFolder(ResourceObject o, boolean permanent){
    	if(permanent && !addedSpecialFolders.contains(o)){
    		addedSpecialFolders.add(o);
    	}
    	if(specialFolders.contains(o)) return;
    	specialFolders.add(o);
    	if(o instanceof FileLibraryObject){
    		File f = ((FileLibraryObject)o).getFile();
    		File p = f.getParentFile();
    		if(!specialFoldersParents.contains(p)){
    			specialFoldersParents.add(p);
    		}
    	}    	
    }
    
    /**
     * The permanent registration is dropped first, so the folder does not return on the next
     * rebuild even if it was not currently listed.
     */
    public void removeSpecialFolder(ResourceObject o){
    	addedSpecialFolders.remove(o);
    	if(!specialFolders.contains(o)) return;
    	specialFolders.remove(o);
    	if(o instanceof FileLibraryObject){
    		File f = ((FileLibraryObject)o).getFile();
    		File p = f.getParentFile();
    		if(specialFoldersParents.contains(p)){
    			specialFoldersParents.remove(p);
    		}
    	}    	
    }
    
    
    
    
    /**
     * DragList that starts drags with a translucent preview image. It switches the canvas to
     * accept drops for the length of the drag and restores the canvas's previous setting at the
     * end.
     */
    public class DragListSticker extends DragList {
        /**
         * One 128 by 128 ARGB buffer, cleared and redrawn for every drag.
         */
        BufferedImage dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        
 
        Cursor cursor;
        Point clickLoc;


        public DragListSticker(ListModel model) {
            super(model);
        }

        /**
         * Disabled labels, which mark unsupported formats, cannot be dragged; other element types
         * give null.
         */
        @Override
        protected Transferable getTransferable() {
            Object selected = getSelectedValue();
            if (selected == null) {
                return null;
            }
            if (selected instanceof LibraryResourceLabel) {
                LibraryResourceLabel label = (LibraryResourceLabel) selected;
                if (!label.isEnabled()) return null;
                ResourceObject lo = label.getLibraryObject();
                return createTransferable(lo);
            } 
            return null;
        }
        
        /**
         * Canvas drop setting saved at drag start and put back by dragDropEnd.
         */
        boolean vcpDropEnabled = true;
        
        /**
         * Resolves the selected label, either directly or through a ResourceObject, and builds its
         * Transferable. It then stops all preview playback and records the name and a
         * library-member flag in VisualMember.DRAG_HASHTABLE. Finally it starts the drag, with an
         * image if the platform supports one.
         */
        public void dragGestureRecognized(DragGestureEvent e) {
        	if (!getDragEnabled()) return;
            try {
                Object selected = getSelectedValue();
                if (selected == null) {
                    return;
                }

                LibraryResourceLabel label = null;
                if (selected instanceof LibraryResourceLabel) {
                    label = (LibraryResourceLabel) selected;
                } else if (selected instanceof ResourceObject) {
                    ResourceObject resObj = (ResourceObject) selected;
                    if (resObj.getResourceLabel() instanceof LibraryResourceLabel) {
                        label = (LibraryResourceLabel) resObj.getResourceLabel();
                    }
                }
                if (label == null) {
                    return; 
                }
                if(!label.isEnabled()) return;
                ResourceObject lo = label.getLibraryObject();
                Transferable transferable = createTransferable(lo);
                if (transferable != null) {
                    ResourceLabel.stopAllPlayback();
                    VCGList.AudioButton.stopAllPlayback();
                    
                    String name = lo.getName();
                    VisualMember.DRAG_HASHTABLE.put("name", name);
                    VisualMember.DRAG_HASHTABLE.put("library member", "true");
                    if (isDragImageSupported()) {
                        BufferedImage buff = label.getPreview();
                        Graphics2D g = dragImage.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        // Clears the buffer to transparent, then switches to SRC at half alpha, so
                        // the preview is drawn semi-transparent.
                        g.fillRect(0, 0, 128, 128);
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
                        int w = buff.getWidth();
                        int h = buff.getHeight();
                        // Scales down to fit 128 while keeping the aspect ratio, never up, then
                        // centres the result. Example: a 256 by 64 preview gives ratio min(0.5,
                        // 2.0) = 0.5 and is drawn 128 by 32 at (0, 48). A 64 by 64 preview is
                        // drawn unscaled at (32, 32).
                        if(w > 128 || h > 128) {
                            double wratio = 128/(w * 1.0);
                            double hratio = 128/(h * 1.0);
                            double ratio = Math.min(wratio, hratio);
                            w = (int)(w * ratio);
                            h = (int)(h * ratio);
                        }
                        int x = (int)((128-w)* 0.5);
                        int y = (int)((128-h)* 0.5);
                        g.drawImage(buff, x, y,w, h , null);
                        g.dispose();
                        // The hotspot is the image size times the platform multipliers from
                        // MiscAWT.
                        Point point = new Point( (int)(dragImage.getWidth() * MiscAWT.getDNDHorizontalMultiplier()),
                                (int)(dragImage.getHeight() * MiscAWT.getDNDVerticalMultiplier()));
                        
                        dragSource.startDrag( e, null, dragImage, point, transferable, new WeaklyReferencedListener(this));
                    } else {
                        dragSource.startDrag(e, null, transferable, new WeaklyReferencedListener(this));
                    }
                    
                    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
                    
                    // Drops are switched on for the drag. For a canvas that cannot take drops,
                    // false is recorded, and dragDropEnd restores nothing for it.
                    if(vcp instanceof DroppableVisualCanvasPanel){
                        vcpDropEnabled = ((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).isDropEnabled();
                        ((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).setDropEnabled(true);
                    } else {
                        vcpDropEnabled = false;
                    }
                }
            } catch (InvalidDnDOperationException e1) {
                // The exception message is printed and the gesture is ignored.
                System.err.println(e1.getLocalizedMessage());
            }

        }
        
        /**
         * Puts back the drop setting recorded at drag start.
         */
        public void dragDropEnd(DragSourceDropEvent e) {
        	if (!getDragEnabled()) return;
            VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
            
            if(vcp instanceof DroppableVisualCanvasPanel){
                ((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
            }
        } 
        
        /**
         * Reads the toolkit's DnD.isDragImageSupported desktop property; a missing or non-Boolean
         * value counts as false.
         */
        private boolean isDragImageSupported() {
           Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
           if ( supported != null && supported instanceof Boolean) {
               return ((Boolean)supported);
           }
           return false;
        }

   }

    /**
     * Hook so subclasses can supply their own query type. parent is the directory or the earlier
     * query being refined.
     */
    protected LibraryQuery makeLibraryQuery(String query, Object parent) {
    	return new LibraryQuery(query, parent);
    }
	
    public ApplicationFrame getApplicationFrame() {
        return frame;
    }
    
    public JList getList() {
        return list;
    }
    
    /**
     * Chooses the Transferable by the type of the resource's object. ExtendedURLs become
     * URLTransferables, but a query URL is skipped unless marked draggable. A media-server query
     * that names no supported file is expanded into its items, sorted by defaultComparator. Files
     * become FileTransferables when they are regular files or folder dragging is allowed.
     * Transitions are wrapped in a TransitionCanvas sized to the frame's canvas.
     */
    protected Transferable createTransferable(ResourceObject resource) {
        if (resource == null) {
            return null;
        }
        Object obj = resource.getObject();
        String name = resource.getName();
       
        if (obj instanceof ExtendedURL) {
            ExtendedURL url = (ExtendedURL) obj;
            boolean draggable = false;
            if(url.get("draggable")!=null) {
                draggable = url.get("draggable").equals("true");
            }
            if (urlIsQuery(url.getURL()) && !draggable) {
            	//Do nothing
            } else {
            	ExtendedURL[] array = null;
            	//isMediaServerCategory is false if the URL names a supported file; otherwise a media server query URL is treated as a category.
            	boolean isMediaServerCategory = urlIsQuery(url.getURL()) && url.toString().indexOf("media.tech4learning") != -1;
            	FilenameFilter filter = getSupportedFilenameFilter();
            	if(filter != null){
            		String file = url.getFile();
            		if(filter.accept(null, file)){
            			isMediaServerCategory = false;
            		}            		
            	}
        		
            	if(isMediaServerCategory){
            		Vector<ExtendedURL> c = MediaServer.parseURL(url.getURL(), null, null);
            		array = c.toArray(new ExtendedURL[c.size()]);
            		Arrays.sort(array, defaultComparator);
            	} else{
            		array = new ExtendedURL[] { url };
            	}
	            
                if (array != null && array.length > 0 && array[0] != null) {
                    return new URLTransferable(array, null);
                }
            }
        }
        if (obj instanceof File ) {
            File file = (File)obj;
	        // Folders pass only when allowDraggingFolders() is true; regular files always pass.
	        if(allowDraggingFolders() || file.isFile()){
	            return new FileTransferable(new LibraryFile(file,name), MimeTypes.getMimeType(file), false);
	        }
        }
        if (obj instanceof Transition) {
        	if (frame.getCanvas() != null) {
	            obj = new TransitionCanvas((Transition) obj, ((Transition) obj).getDefaultOption(), frame.getCanvas().getWidth(), frame.getCanvas().getHeight());
                return new JavaObjectTransferable(obj);
        	}
        } else if (obj instanceof Object) {
            // Anything that no earlier branch returned for falls through to here, such as an
            // undraggable query URL or a folder with folder dragging off. Only a Transition with
            // no canvas, or a null object, yields null.
            return new JavaObjectTransferable(obj);
        }
        return null;
    }

	/**
	 * Whether items can be dragged out of the list. Subclasses may override this.
	 */
	protected boolean allowDragging() {
		return true;
	}
	
	/**
	 * Whether folders can be dragged out of the list. Subclasses may override this.
	 */
	protected boolean allowDraggingFolders() {
		return allowDragging();
	}

	protected Color getBackgroundColor(){
		return UIManager.getColor("Panel.background");
	}

	protected Color getBorderColor(){
		return Application.lightPanel;
	}
	
	/**
	 * Built once from bkgnd and reused, so bkgnd must be set first; the constructor assigns it
	 * just before calling this.
	 */
	protected Border createBorder(){
		if(roundedBorder == null){
			roundedBorder = new RoundedBorder(bkgnd);
		}
		return roundedBorder;
	}

	Border roundedBorder;
	
	/**
	 * Created by addViewControls and null until then, which updateLocale and updateViewMenuItems
	 * check for.
	 */
	LocalizedMenu viewMenu;
	JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;
	JCheckBoxMenuItem viewIconsNoLabelItem;
	JCheckBoxMenuItem viewDefaultItem;
	
    /**
     * Optional extra home entry, set from the document's defaultLibraryCategory;
     * getRootResourceObjects adds its locale-specific form.
     */
    private ResourceObject defaultCategory = null;
    
    public void addDefaultCategoryToRoot(ResourceObject defaultCategory) {
    	this.defaultCategory = defaultCategory;
	}
    
    /**
     * 
     * @return whether or not the LibraryPanel should support a root default category.
     */
    protected boolean supportsDefaultCategory() {
    	// Hook; when false, the document listener ignores changes to defaultLibraryCategory.
    	return true;
    }
    
    public Object getCurrentDirectory() {
    	return currentDirectory;
    }
    
	/**
	 * @param e
	 *            the mouse event.
	 * @return whether the mouse event is a click-like action.
	 */
	protected boolean isActionTrigger(MouseEvent e, Object[] currentSelection) {
		// On touch screens a single click activates any entry, containers included; elsewhere a
		// double click is needed.
		boolean trigger = e.getClickCount() == 2 || UIPreference.isTouchScreen();
		if (currentSelection.length > 0
				&& currentSelection[0] instanceof ResourceLabel
				&& ((ResourceLabel) currentSelection[0]).isContainer()) {
			if (UIPreference.isTouchScreen()) {
				trigger = true;
			}

		}
		return trigger;
	}

	/**
	 * A key passes only if its roaming preference is on, defaulting to the frame's default for
	 * that key. If the frame supplies a key list, the key must also appear in it; a null list
	 * admits every enabled key. Example: preference unset, frame default true, list
	 * {library.clipart}: library.clipart passes, while library.photo fails.
	 */
	protected boolean shouldAddKey(String key) {
    	if(!PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key))) {
    		return false;
    	}
		String[] mediaLibraryKeys = frame.getMediaLibraryKeys();
		if(mediaLibraryKeys != null) {
			for(int i = 0; i < mediaLibraryKeys.length; i++) {
				if(mediaLibraryKeys[i].equals(key)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Delegates with media server, picture service and camera all enabled.
	 */
	public LibraryPanel(ApplicationFrame frame) {
		this(frame, true, true);
	}
	
	/**
	 * Delegates with the standard header factory and the camera enabled.
	 */
	public LibraryPanel(ApplicationFrame frame, boolean initializeMediaServer, boolean initializePics) {
		this(frame, null, true, true, true);
	}
    
    /**
     * Builds the whole panel. It registers with the media monitor and listens for document changes
     * to the default category. It creates the toolbar buttons, the capped model and the list with
     * its selection, mouse, key and scroll listeners, plus the card panel and optional camera.
     * installGUI lays these out, the first root rebuild starts, and the panel subscribes to view
     * and UI preference changes. The list is first filled by doLayout.
     */
    public LibraryPanel(ApplicationFrame frame, HeaderLabelFactory headerFactory, boolean initializeMediaServer, boolean initializePics, boolean addCamera) {
    	if (LibraryUtils.mediaMonitor != null)
    		LibraryUtils.mediaMonitor.addLibraryPanel(this);
    	
        this.frame = frame;
        this.doc = frame.getDocumentManager();
        this.selectionModel = frame.getSelectionModel();
        feedbackPanel = new LibraryFeedbackPanel();

		// When a SetValueAction touches defaultLibraryCategory, the category is read again from
		// the document root. It becomes a home entry and is shown at once, with the panel falling
		// back to home if it lists nothing.
		doc.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				Action action = event.getSourceAction();
				if (action instanceof SetValueAction) {
					SetValueAction sva = (SetValueAction)action;
					if (supportsDefaultCategory() && sva.containsKey("defaultLibraryCategory")) {
						ResourceObject resourceObject = ProjectEditor.getDefaultLibraryCategory(event.getContext().getDocument().getRoot(), LibraryPanel.this);
						addDefaultCategoryToRoot(resourceObject);
						populateList(resourceObject, false, true);
					}
				}
			}
		});
        this.bkgnd = getBorderColor();
        this.setBorder(createBorder());
    	MiscAWT.tintPanel(this, bkgnd);
    	setBackground(getBackgroundColor());
        
    	// Only the preferred width is fixed, at 200; the height keeps the computed value.
    	Dimension d = getPreferredSize();
    	d.width = 200;
    	setPreferredSize(d);
    	
        Icon homeIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class
                .getResource("resources/libraryHome.png")), new Insets(3, 3, 3, 3));
        Icon backIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class
                .getResource("resources/libraryBack.png")), new Insets(3, 3, 3, 3));
        Icon browseIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class
                .getResource("resources/libraryFile.png")), new Insets(3, 3, 3, 3));
        Icon cameraIcon = new GlowingIcon(ImageUtilities.getIcon(LibraryPanel.class
                .getResource("resources/libraryCamera.png")));
        
        backButton = new ToolbarButton(backIcon, "LibraryPanel.BackButton");
        homeButton = new ToolbarButton(homeIcon, "LibraryPanel.HomeButton");
        browseButton = new ToolbarButton(browseIcon, "LibraryPanel.BrowseButton");
        cameraButton = new ToolbarButton(cameraIcon, "LibraryPanel.CameraButton",
                5, false, true);
        
        backButton.addActionListener(actionListener);
        homeButton.addActionListener(actionListener);
        browseButton.addActionListener(actionListener);
        cameraButton.addActionListener(actionListener);
               
        // Caps the list at 200 entries; further adds are dropped silently.
        model = new ImageySortedListModel(200);
        defaultComparator = new LibraryFileLabelComparator();
        model.setComparator(defaultComparator);
        list = new DragListSticker(model);
        listCellRenderer = getListCellRenderer();
        list.setCellRenderer(listCellRenderer);
        
        // With -1 and HORIZONTAL_WRAP, JList fits as many cells per row as the width allows
        // instead of a fixed row count.
        list.setVisibleRowCount(-1);
        list.setValueIsAdjusting(true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setDragEnabled(allowDragging());
        // Keeps addSticker's caption, tooltip and enabled state, and the list's drag flag, in step
        // with the selection. A container can be dragged only if its label allows it and folder
        // dragging is on.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int ind = list.getSelectedIndex();
                if (ind < 0) {
                    addSticker.setEnabled(false);
                    addSticker.setToolTipText(null);
                } else {
                    addSticker.setEnabled(true);
                    Object sel = list.getSelectedValue();
                    if(sel instanceof LibraryResourceLabel) {
	                    ResourceObject o = ((LibraryResourceLabel) sel).getLibraryObject();
	                    ((ResourceLabel)sel).setSelected(true);
	                    if (o.isResourceContainer()) {
	                        addSticker.setText(OPEN_DIRECTORY);
	                        addSticker.setToolTipText(Strings.Get("LibraryPanel.OpenDirectoryButtonTooltip"));
	                        list.setDragEnabled(((LibraryResourceLabel)sel).isDraggable() && allowDraggingFolders());
	                    } else {
	                        addSticker.setText(ADD_TO_PAGE);
	                        addSticker.setToolTipText(Strings.Get("LibraryPanel.AddButtonTooltip"));
	                        list.setDragEnabled(allowDragging());
	                    }
                    }
                }
            }
        });
        /*
         * The JList doesn't dispatch mouse events to the cell renderer, so single
         * clicks are delegated to the selected LibraryResourceLabel here.
         */
        list.addMouseListener(new MouseAdapter() {
        	// Shifts the event into the cell's coordinates before dispatching it to the label. It
        	// then shifts it back so later listeners see list coordinates, and repaints the cell
        	// to show any change of state.
        	private void delegateMouseEvent(MouseEvent me) {
    			Object[] ob = list.getSelectedValues();
    			if (ob.length != 1)
    				return;
    			
    			if(me.getClickCount() <= 1 && ob[0] instanceof LibraryResourceLabel) {
        			int s = list.getSelectedIndex();
        			Rectangle r = list.getCellBounds(s, s);
        			LibraryResourceLabel l = (LibraryResourceLabel)ob[0];
        			me.translatePoint(-r.x, -r.y);
        			l.dispatchEvent(me);
        			me.translatePoint(r.x, r.y);
        			list.repaint(r);
    			}
        	}
        	
        	private long lastActionTrigger = 0;
        	// A click outside the selected cell clears the selection, and popup triggers are
        	// handled first. A second activation within doubleClickMillis of the last, 500 ms by
        	// default, is ignored, so one double click does not fire twice. Clicks that do not
        	// activate are passed to the label.
        	public void mouseClicked(MouseEvent me) {
            	int index = list.getSelectedIndex();
    			Rectangle bounds = list.getCellBounds(index, index);
    			// getCellBounds returns null when nothing is selected, since the index is then -1.
    			if (bounds == null) return;
    			if (!bounds.contains(me.getPoint())) {
    				list.clearSelection();
    				return;
    			}
            		
                maybeShowPopup(me);
                if (me.isConsumed()) return;
                
                super.mouseClicked(me);
                
                Object[] listSelection = list.getSelectedValues();
                if(listSelection.length != 1){
                    return;
                }
                long DOUBLE_CLICK_MILLIS = PreferenceManager.roaming.getLong("doubleClickMillis", 500);
                if (lastActionTrigger + DOUBLE_CLICK_MILLIS > System.currentTimeMillis()) return;
                boolean fireAction = isActionTrigger(me, listSelection);
                if (fireAction) {
                	lastActionTrigger = System.currentTimeMillis();
                	actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, listSelection[0].toString()));
                    me.consume();
            	} else {
            		delegateMouseEvent(me);
            	}
            }

            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (LibraryUtils.isPopupTrigger(e)) {
                    showContextualMenu(currentDirectory, getCellAt(e.getPoint()), e.getPoint());
                    e.consume();
                }
                // Control-click on a Mac is consumed so that it is not also treated as an ordinary
                // click.
                if(OSTricks.usingMac && e.isControlDown() && e.getID() == MouseEvent.MOUSE_CLICKED){
                    e.consume();
                }
            }
        });
        
        list.addMouseMotionListener(new MouseMotionAdapter() {
            // Copies the hovered cell's tooltip onto the list, because the renderer's labels never
            // receive mouse events themselves.
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                int i = list.locationToIndex(e.getPoint());
                Object t = model.getElementAt(i);
                if(!(t instanceof JLabel) && t instanceof ResourceObject){
                    t = ((ResourceObject)t).getResourceLabel();
                }
                if (i >= 0) {
                    JLabel obj = (JLabel) t;
                    list.setToolTipText(obj.getToolTipText());
                } else {
                    list.setToolTipText(null);
                }
            }

        });
        
        list.addKeyListener(new KeyAdapter() {
        	// Enter activates the selection when at most one entry is selected, just as a double
        	// click does.
        	public void keyReleased(KeyEvent ke) {
    			Object[] ob = list.getSelectedValues();
    			if (ob.length > 1)
    				return;

            	if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            		actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ke.toString()));
            		ke.consume();
            	}
            }
        });
        
        
        scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        // On every scroll, uncached labels outside the visible index range are told to cache.
        // Example: with 50 entries and 10 to 19 visible, cache() runs on the uncached labels among
        // 0 to 9 and 20 to 49.
        scrollingList.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
        	public void adjustmentValueChanged(AdjustmentEvent e) {
        		int idx0 = list.getFirstVisibleIndex();
        		int idx1 = list.getLastVisibleIndex();
        		int s = model.size();
        		for (int i = 0; i < s; i++) {
        			Object t = model.getElementAt(i);
        			if (!(t instanceof ResourceLabel) && t instanceof ResourceObject)
        				t = ((ResourceObject)t).getResourceLabel();
                    ResourceLabel r = (ResourceLabel)t;
                    boolean c = r.isCached();
        			if (!c && (i < idx0 || i > idx1)) {
        				r.cache();
        			}
        		}
        	}
        });

        list.setBackground(Color.white);
        list.setOpaque(true);
        // Falls back to the inspector's standard header factory when none is given.
        if (headerFactory == null) {
        	headerFactory = Inspector.standardizedHeaders;
        }
        scrollHeader = headerFactory.createHeader(new LocalizedString.Basic(" "));
        scrollHeader.setHorizontalAlignment(SwingConstants.CENTER);
        scrollHeader.setFont(scrollHeader.getFont().deriveFont(11f));
        cardPanel = new JPanel(new CardLayout());
        cardPanel.add(scrollingList, "list");
        if(addCamera) {
            cameraLibraryObject = getCameraLibraryObject();
            
            cameraPanel = cameraLibraryObject.getPanel();
            cardPanel.add(cameraPanel,"camera");
        }
        addSticker = new JButton(OPEN_DIRECTORY);
        addSticker.setEnabled(false);
        addSticker.addActionListener(actionListener);
        addSticker.setToolTipText(null);
        
        leftToolbar.setFloatable(false);
        leftToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
        leftToolbar.setBackground(getBackgroundColor());
        homeButton.setOpaque(false);
        backButton.setOpaque(false);
        leftToolbar.add(homeButton);
        leftToolbar.add(backButton);
        leftToolbar.setOpaque(false);
        
        rightToolbar.setFloatable(false);
        rightToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
        rightToolbar.setBackground(getBackgroundColor());
        browseButton.setOpaque(false);
        browseButton.setOpaque(false);

        // If the camera has not been tested yet, the button starts hidden and a background job
        // calls isMissing. The job then sets the button's visibility through MiscAWT.invokeLater.
        if (addCamera) {
            if (cameraLibraryObject.isTested()) {
            	cameraButton.setVisible(!cameraLibraryObject.isMissing());
            } else {
            	cameraButton.setVisible(false);
            	JobManager.background.addJob(new Runnable() {
            		public void run() {
            			final boolean dvCamMissing = cameraLibraryObject.isMissing();
            			MiscAWT.invokeLater(new Runnable() {
            				public void run() {
            					cameraButton.setVisible(!dvCamMissing);
            				}
            			});
            		}
            	});
            }
            rightToolbar.add(cameraButton);
        }
        if (allowBrowsing()) {
            rightToolbar.add(browseButton);
        }
        rightToolbar.setOpaque(false);
        // Layout comes before buildFolders, so the search controls already exist when the
        // rebuild's updateSearchOptions runs.
        installGUI(this);
        buildFolders();
        // The listener is bound to updateListMode by name, so changes to view or UI preferences
        // re-apply the list orientation and renderer.
        WeaklyReferencedChangeListener<LibraryPanel> updateListModeListener = new BasicWeaklyReferencedChangeListener<LibraryPanel>(this, "updateListMode");
        LibraryViewPreference.addChangeListener(updateListModeListener);
        UIPreference.addChangeListener(updateListModeListener);
    }

    
    /**
     * GridBag layout. Row 0 holds the left toolbar, feedbackPanel taking the spare width, and the
     * right toolbar. Row 1 holds the header across all three columns. Row 2 holds the card panel,
     * which takes all spare height, and row 3 the search panel when searching is allowed.
     */
    private void installGUI( JPanel panel)
    {
        GridBagLayout gbl = new GridBagLayout();
        panel.setBackground(bkgnd);
        panel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        Insets ins = new Insets(5,5,3,5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = ins;
        gbc.weightx = 0;
        panel.add(leftToolbar, gbc);
        gbc.gridx++;
        
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5,5,3,0);
        panel.add(feedbackPanel,gbc);
        
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0.0;
        gbc.insets = ins;
        panel.add(rightToolbar, gbc);
        
        gbc.insets = new Insets(0,5,0,5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(scrollHeader,gbc);
        
        gbc.gridy++;
        gbc.insets = new Insets(0,5,3,5);
        
        gbc.weighty = 1;
        gbc.weightx = 1;
        
        MiscAWT.tintPanel(panel, bkgnd);
        MiscAWT.tintPanel(this, bkgnd);
        
        panel.add(cardPanel, gbc);

        
        if(allowSearching()) {
	        JPanel searchPanel = makeSearchPanel();
	        gbc.insets = ins;
	        gbc.gridy++;
	        gbc.weighty = 0;
	        gbc.weightx = 0;
	        gbc.gridwidth = GridBagConstraints.REMAINDER;
	        gbc.weightx = 1;
	        searchPanel.setOpaque(false);
	
	        panel.add(searchPanel, gbc);
        }
        
        Inspector.standardize(panel, null);
    }
    
    /**
     * Returns the label under the point, or the selected label when the point falls outside every
     * cell.
     */
    private ResourceLabel getCellAt(Point loc) {
        int s = list.getModel().getSize();
        for (int i = 0; i < s; i++) {
            Rectangle r = list.getCellBounds(i, i);
            if (r.contains(loc)) {
                return getResourceLabel(list.getModel().getElementAt(i));
            }
        }
        return getResourceLabel(list.getSelectedValue());
    }
    
    /**
     * Accepts a ResourceLabel or a ResourceObject; anything else gives null.
     */
    private static ResourceLabel getResourceLabel(Object listElement) {
        ResourceLabel label = null;
        if (listElement instanceof ResourceLabel) {
            label = (ResourceLabel) listElement;
        } else if (listElement instanceof ResourceObject) {
            label = ((ResourceObject) listElement).getResourceLabel();
        }
        if (label != null) {
            return label;
        }
        return null;
    }
    
    /**
     * Hook for subclasses; here a popup trigger is consumed without showing anything.
     */
    protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {

    }
    
    
    
    /**
     * Created on first use as a two-column fixed renderer bound to list. The constructor calls it
     * after list exists, so the real list is passed.
     */
    protected ResourceLabelListCellRenderer getListCellRenderer(){
    	if ( listCellRenderer == null ) {
    		listCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(null, 2, list);
    	}
        return listCellRenderer;
    }
    
    public void setPlaybackVolume(float volume) {
        getListCellRenderer().setPlaybackVolume(volume);
    }
    
    public float getPlaybackVolume() {
        return getListCellRenderer().getPlaybackVolume();
    }

	/**
	 * Builds the UI class named by the searchTextFieldUI preference, RoundTextFieldUI by default,
	 * through reflection. Any of the three reflection errors is printed and a BasicTextFieldUI is
	 * used instead.
	 */
	public static TextUI getSearchTextFieldUI() {
		String className = PreferenceManager.roaming.getString("searchTextFieldUI", RoundTextFieldUI.class.getName());
		try {
			return (TextUI)Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new BasicTextFieldUI();
	}

	/**
	 * Search field with the configured UI, a search-icon client property and a localized prompt.
	 */
	static class SearchTextField extends LocalizedTextField {
		private static final long serialVersionUID = 1L;
		private TextFieldPrompt searchPrompt;
		SearchTextField() {
			setUI(LibraryPanel.getSearchTextFieldUI());
			putClientProperty("useSearchIcon",Boolean.TRUE);
			searchPrompt = new TextFieldPrompt(this, Strings.Get("LibraryPanel.searchPrompt"));
		}

		/**
		 * Only the prompt text is refreshed on a locale change.
		 */
		public void updateLocale(Locale l) {
			String text = Strings.Get("LibraryPanel.searchPrompt");
			searchPrompt.setText(text);
		}
	}
    
	/**
	 * Builds the search row. Enter in the field runs the query like the search button does, but
	 * without blanking the header. The search and cancel buttons are swapped by visibility: cancel
	 * starts hidden and UpdateGUIRunnable shows it while a worker runs.
	 */
	public JPanel makeSearchPanel() {
    	JPanel panel = new JPanel(new GridBagLayout());
    	
    	searchField = new SearchTextField();

    	searchField.addKeyListener(new KeyAdapter() {
    		public void keyReleased(KeyEvent e) {
    			if(e.getKeyCode() == KeyEvent.VK_ENTER){
    				String t = searchField.getText();
    				if (t != null && t.length() > 0) {
    					populateList(makeLibraryQuery(t, currentDirectory), true);
    				}
    			}
    		}
    	});
    	
    	searchIcon = Tech4Learning.getIcon("swing/library/resources/searchStart.png");
        cancelIcon = Tech4Learning.getIcon("swing/library/resources/searchStop.png");

        searchButton = new ToolbarButton(searchIcon, "LibraryPanel.SearchButton", SwingConstants.LEFT, false, false);
        searchButton.addActionListener(actionListener);
        searchButton.setOpaque(false);
        
        cancelSearchButton = new ToolbarButton(cancelIcon, "LibraryPanel.CancelSearchButton", SwingConstants.LEFT, false, false);
        cancelSearchButton.addActionListener(actionListener);
        cancelSearchButton.setOpaque(false);
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0,0,0,3);
        panel.add(searchButton, c);
        panel.add(cancelSearchButton, c);
        c.insets = new Insets(0,0,0,0);
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(searchField, c);
        
        searchButton.setUI(new BasicButtonUI());
        cancelSearchButton.setUI(new BasicButtonUI());
        panel.putClientProperty("standardize", Boolean.FALSE);
        cancelSearchButton.setVisible(false);
        
        panel.setOpaque(false);
        return panel;
    }

	/**
	 * Enabling the user to configure a view mode is optional. If you want the
	 * user to have this property, configure it once using this method.
	 * 
	 * @param menu
	 */
	public LocalizedMenu addViewControls(JMenu menu, boolean seperate) {
		// The menu and items are created only once. Later calls add the same menu to the given
		// menu, and Swing then removes it from any earlier parent.
		if (viewMenu == null) {
			viewMenu = new LocalizedMenu("LibraryPanel.ViewMenu");
			viewListItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemListView");
			viewIconsItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemIconView");
			viewIconsNoLabelItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemIconView");
			viewDefaultItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemDefaultView");

			viewMenu.add(viewDefaultItem);
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			viewMenu.add(viewIconsNoLabelItem);

			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
			viewIconsNoLabelItem.addActionListener(actionListener);
			viewDefaultItem.addActionListener(actionListener);
			updateViewMenuItems();
		}
        if(seperate)
            menu.addSeparator();
        
		menu.add(viewMenu);
		return viewMenu;
	}
	
	public abstract boolean isFileSuffixSupported(String filename);

	/**
	 * Forced, so the current directory is listed again even though it is unchanged.
	 */
	public void refresh() {
		populateList(currentDirectory,true);
	}

	public void populateList(Object d) {
		populateList(d, false);
	}
	
	public void populateList(Object source, boolean force) {
		populateList(source, force, false);
	}
	
    /**
     * Entry point for every listing change. Requests for the pending or current source are ignored
     * unless forced, while leaving camera mode always forces a reload so the camera card is
     * replaced. Otherwise the running worker is cancelled and a new UpdateListThread started under
     * the panel's monitor. Example: opening the same folder twice quickly drops the second call,
     * because it matches the first worker's source.
     */
    public void populateList(Object source, boolean force, boolean fallBackToHome) {
        Object lastSource = null;
        if (currentUpdateThread != null) {
            lastSource = currentUpdateThread.source;
        }
        if (!force && lastSource instanceof DVCameraLibraryObject && !(source instanceof DVCameraLibraryObject)) {
            force = true;
        }
        // Only non-null sources are compared, so home requests are not filtered out here.
        if (source != null && (lastSource != null) && (source == lastSource) && !force) {
            return;
        }
        
        if (!force && source!=null && source!=HOME_KEY && source == currentDirectory) {
            return;
        }
        if (!force && ((source != null || lastSource != null)) && source == lastSource) {
            return;
        }
        
        synchronized (this) {
            cancelAction(currentUpdateThread);
            // A query refreshes the controls at once, so navigation is off before the search
            // starts.
            if( source instanceof LibraryQuery){
            	updateControls();
            }
            currentUpdateThread = new UpdateListThread(source, this, fallBackToHome);
            if(feedbackPanel != null) {
                feedbackPanel.setTaskDescription(currentUpdateThread.cancellable);
            }
            currentUpdateThread.start();
        }
    }

    /**
     * Written only by UpdateGUIRunnable, to match the type of the source being shown.
     */
    boolean cameraMode = false;
    
    public boolean isCameraMode() {
        return cameraMode;
    }
    
    public LibraryFeedbackPanel getFeedbackPanel() {
        return feedbackPanel;
    }

    /**
     * On a new thread, copies a File or downloads an ExtendedURL into the user's activities folder
     * as name.pxt, with the suffix stripped from the resource name first. Example: Volcano.pxt
     * becomes Volcano.pxt in that folder. Other object types throw inside the thread, where the
     * error is logged.
     */
    public void doAddToMyActivities(ResourceObject resourceObject) {
	    String name = MiscIO.getFileNameWithoutSuffix(resourceObject.getName());
	    Object obj = resourceObject.getObject();

	    Runnable r = new Runnable() {
	            public void run() {
	                File dst = new File(LibraryUtils.getMyActivities(), name + ".pxt");
	                // An existing file is never overwritten; the user sees an error naming it
	                // instead.
	                if (dst.exists()) {
	                	ErrorDialog.show(Strings.Get("LibraryPanel.AddToMyActivitiesExists", name));
	                    return;
	                }
	                TaskDescription td = null;
	                try {
	                    if (obj instanceof File) {
	                        File src = (File)obj;
	                    	MiscIO.copyFile(src, dst, td, Strings.Get("LibraryPanel.AddToMyActivitiesCopying"));
	                    } else if (obj instanceof ExtendedURL) {
	                        td  = frame.createTaskDescription(Strings.Get("LibraryPanel.AddToMyActivities"), Strings.Get("LibraryPanel.AddToMyActivities"));
	                        ExtendedURL url = (ExtendedURL)obj;
	                        MiscIO.downloadURL(url.getURL(), dst, td);
	                    } else {
	                        throw new TechnicalException("unrecognized object type: "+obj.getClass().getName());
	                    }
	                } catch (Exception e) {
	                    ErrorManager.println(e);
	                    return;
	                } finally {
	                    if(td != null){
	                        td.finish();
	                    }
	                }
	            }
	        };
	        Thread t = new Thread(r, "add-activities: " + name);
	        t.start();
	}
    
    /**
     * Latest worker. checkCancellation compares against it, so a worker that has been replaced
     * cancels itself.
     */
    UpdateListThread currentUpdateThread = null;
    /**
     * Static counter that numbers workers for their ids, shown by toString.
     */
    static int updateThreadIDCtr = 0;
    /**
     * Background worker that fills the list for one source. Cancellation is cooperative:
     * checkCancellation throws UserCancelledException once the task is cancelled or another worker
     * has taken its place.
     */
    static class UpdateListThread extends Thread {
        final TaskDescription cancellable = new TaskDescription();
        int id = updateThreadIDCtr++;
        Object source;
        String construction;
        LibraryPanel libraryPanel;
        boolean fallBackToHome = false;
        public UpdateListThread(Object source, LibraryPanel libraryPanel, boolean fallBackToHome) {
            super("Update Library (" + libraryPanel.getClass().getName() + ") id="+(updateThreadIDCtr - 1));
            this.source = source;
            // The stack trace is captured at creation, so an error during the update can be traced
            // back to the call that started it.
            construction = ErrorManager.getStackTrace();
            this.libraryPanel = libraryPanel;
            this.fallBackToHome = fallBackToHome;
        }
        public String toString() {
            return "UpdateListThread[ id = " + id + ", source = " + source + " ]";
        }
        public void cancel() {
            cancellable.cancel();
        }
        
        /**
         * Shows a message (and, where available, suggested search terms)
         * when a query yields few or no results.
         */
        private class ShowFewResultsRunnable implements Runnable {
        	UpdateListThread updateListThread;
        	LibraryQuery query;
        	boolean autoSearched;
            ShowFewResultsRunnable(UpdateListThread updateListThread, LibraryQuery query, boolean autoSearched) {
            	this.updateListThread = updateListThread;
            	this.query = query;
            	this.autoSearched = autoSearched;
            }
            public void run() {
            	// Drop out if I've been cancelled...
            	updateListThread.checkCancellation();

            	// Counts what the model holds now, after all retries.
            	int hits = libraryPanel.list.getModel().getSize();
            	final JComponent mainText;
            	ArrayList<JLink> detailLabels = null;
                boolean suggestionsAvailable = true;
                // No hits shows a not-found message. An auto-searched query shows the original and
                // replacement queries. One to four hits shows up to five suggestion links, with
                // the query that uses every best replacement first. Five or more leaves mainText
                // null.
                if(hits == 0){
                    LocalizedLabel l = new LocalizedLabel(new LocalizedString.Basic("LibraryPanel.NoResults", query.getRawQuery(true)));
                    l.setBorder(new EmptyBorder(2, 2, 2, 2));
                    l.setFont(Editor.defaultFont);
            		l.setVerticalAlignment(SwingConstants.TOP);
            		mainText = l;
                } else if (autoSearched) {
            		String originalQuery = query.getRawQuery(false);
            		String autoSearchedQuery = query.getQuery();

            		String[] details = {originalQuery, autoSearchedQuery};
            		LocalizedTextArea ta = new LocalizedTextArea(new LocalizedString.Basic("LibraryPanel.AutoSearchedResults", details));
            		ta.setWrapStyleWord(true);
            		ta.setLineWrap(true);
            		ta.setFont(Editor.defaultFont);
            		mainText = ta;
            	} else if (hits < 5) {
            		// Compose a message explaining that this might be all there is
					LocalizedLabel l = new LocalizedLabel("LibraryPanel.Suggest");
            		l.setBorder(new EmptyBorder(2, 2, 2, 2));
            		l.setFont(Editor.defaultFont);
            		l.setVerticalAlignment(SwingConstants.TOP);
            		mainText = l;
            		detailLabels = new ArrayList<JLink>();
            			
                    // Asks the query for up to five suggestions before reading the list.
                    query.getSuggestions(5, false);
            		List<String> suggestions = query.getSuggestionList(false);
                    suggestionsAvailable = !suggestions.isEmpty();
                    
                    if ( suggestionsAvailable ) {
                    	String upgradedQuery = query.getQueryWithAllBestSuggestedReplacements();
                    	if ( !suggestions.contains(upgradedQuery)) {
                            suggestions.add(0, upgradedQuery);
                    	}
                    }
                    
                    // Clicking a suggestion runs the query with that replacement
                	ActionListener linkListener = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							String replacement = e.getActionCommand();
							String newSearchText = query.getQueryWithSuggestedReplacement(replacement);
							LibraryQuery newQuery = libraryPanel.makeLibraryQuery(newSearchText,query);
							libraryPanel.populateList(newQuery);
						} 
                	};
                    
        			for (String word: suggestions) {
        				detailLabels.add(new JLink(word, word, linkListener));
        			}
            	} else {
            		// nothing to show.
            		mainText = null;
            	}
               
            	// If the few-hits case finds no suggestions, the list is left as it is. Otherwise
            	// the message and list are wrapped in a new viewport view, which updateListMode
            	// later replaces. With no hits the list is left out of the panel.
            	if (suggestionsAvailable) {
	            	JPanel labelPanel = new JPanel(new BorderLayout());
	            	labelPanel.setOpaque(false);
	            	if (detailLabels == null ){
	            		labelPanel.add(mainText, BorderLayout.CENTER);
	            	} else {
	            		labelPanel.add(mainText, BorderLayout.NORTH);
	            		// Suggestion links wrap at the visible viewport width minus 10 pixels.
	            		JPanel detailsPanel = new JPanel(new FlowLayoutWithMaxWidth(libraryPanel.scrollingList.getViewport().getVisibleRect().width - 10));
	                	detailsPanel.setOpaque(false);
	                	for (JLink link: detailLabels) {
	                		detailsPanel.add(link);
	                	}
	                	labelPanel.add(detailsPanel,BorderLayout.CENTER);
	            	}
	            	
	            	JPanel panel = new JPanel(new BorderLayout());
	        		panel.setOpaque(false);
	        		panel.add(labelPanel, BorderLayout.NORTH);
	        		if (hits > 0) {
	        			panel.add(libraryPanel.list, BorderLayout.CENTER);
	        		}
	            	        		
	        		updateListThread.libraryPanel.scrollingList.setViewportView(panel);
				}
                
            }
        }
        
        /**
         * Set around the nested run calls so they do not validate again; validateQueryResults
         * resets it after its retries.
         */
        private boolean isValidatingResults = false;
        
        // If a query yields few results, retries it with singular/plural
        // combinations and then with term suggestions.
        private void validateQueryResults() {
            // For queries with five or fewer results, it reruns the query with singular and plural
            // combinations, clearing the list. If that finds nothing, it runs once more with term
            // suggestions, this time without clearing. Any result under five is then reported
            // through ShowFewResultsRunnable. Example: volcanos finds 0 and the plural retry finds
            // 2, so two results are shown with suggestion links.
            if ( source instanceof LibraryQuery && !isValidatingResults ) {
            	int loaded = libraryPanel.list.getModel().getSize();

            	if ( loaded <=5 ) {
            		LibraryQuery lq = (LibraryQuery)source;
            		lq.setUsePlurizationCombinations(true);
            		cancellable.clearStatus();
            		isValidatingResults = true;
            		run(true);
            		
            		loaded = libraryPanel.list.getModel().getSize();
            		if ( loaded < 5 ) {
            			boolean autoSearched = false;
            			// Nothing was loaded: search again using term suggestions.
            			if ( loaded == 0 ) {
            				lq.setUseTermSuggestions(true, 5, loaded == 0);
                    		cancellable.clearStatus();
                    		isValidatingResults = true;
                    		autoSearched = true;
                    		run(false);
            			}
            			// Few results: show them along with suggestions.
            			MiscAWT.invokeLater(new ShowFewResultsRunnable(this, lq, autoSearched));
            		}
            	}
        		isValidatingResults = false;
            }
        }
        
        /**
         * Prepares the GUI before a worker lists anything. It clears the list if asked, applies
         * the view mode, switches the search row to cancel mode and disables browse. It also
         * records the previous directory and shows the camera or list card, starting or stopping
         * the camera preview to match.
         */
        static class UpdateGUIRunnable implements Runnable {
            boolean clearList;
            UpdateListThread updateListThread;
            UpdateGUIRunnable(boolean clearList, UpdateListThread updateListThread) {
                this.clearList = clearList;
                this.updateListThread = updateListThread;
            }
            public void run() {
            	LibraryPanel libraryPanel = updateListThread.libraryPanel;
                if(clearList){
                    libraryPanel.list.setSelectedIndex(-1);
                    libraryPanel.list.clearSelection();
                    libraryPanel.model.removeAllElements();
                }
				libraryPanel. updateListMode();
                libraryPanel.list.updateUI();
                
                libraryPanel.list.setDragEnabled(libraryPanel.allowDragging());
                
                if (libraryPanel.searchField != null) {
                    libraryPanel.searchField.setEnabled(false);
                }
                if (libraryPanel.searchButton != null) {
                    libraryPanel.searchButton.setVisible(false);
                }
                if (libraryPanel.cancelSearchButton != null) {
                    libraryPanel.cancelSearchButton.setVisible(true);
                }
                libraryPanel.browseButton.setEnabled(false);
                updateListThread.cancellable.clearStatus();
                
                if (updateListThread.source != libraryPanel.currentDirectory) {
                	libraryPanel.lastDirectory = libraryPanel.currentDirectory;
                }

                libraryPanel.scrollHeader.setText( " ");
                
                CardLayout cl = (CardLayout)libraryPanel.cardPanel.getLayout();
                if(updateListThread.source instanceof DVCameraLibraryObject) {
                    libraryPanel.cameraMode = true;
                    cl.show(libraryPanel.cardPanel, "camera");
                    if ( libraryPanel.cameraLibraryObject != null) { 
                        libraryPanel.cameraLibraryObject.startPreviewing();
                    }
                } else {
                    libraryPanel.cameraMode = false;
                    cl.show(libraryPanel.cardPanel, "list");
                    if(libraryPanel.cameraLibraryObject != null) {
                        libraryPanel.cameraLibraryObject.stopPreviewing();
                    }
                }
            }
        }
        
        /**
         * Rebuilds the list, reporting the construction stack trace if an
         * error other than a cancellation occurs.
         */
        public void run(){
            boolean reportError = true;
            try {
            	run(true);
            	reportError = false;
            } catch (UserCancelledException e) {
                reportError = false;
                return;
            }  finally {
                if(reportError) {
                    System.err.println( "LibraryPanel: an error occurred updating this LibraryPanel. The stack trace to the update call is below.");
                    System.err.println(construction);
                }
                // Finished only when not cancelled, so a replaced worker's task stays marked
                // cancelled; updateControlsRunnable treats either state as idle.
                if (!cancellable.isCancelled()) {
                	cancellable.finish();
                }
                libraryPanel.updateControls();
            }
        }
        
        /**
         * Builds the library for the current source and then validates
         * query results.
         * @throws UserCancelledException
         */
        public void run(boolean clearList){
        	// Drop out if I've been cancelled...
        	if (cancellable.isCancelled()) return;
        	
            run_update(clearList);
            validateQueryResults();
        }

		protected void checkCancellation() throws UserCancelledException {
			// Example: worker A is still running when populateList starts worker B. A's next check
			// sees that currentUpdateThread is B, cancels its own task and throws.
			if (this != libraryPanel.currentUpdateThread) {
				cancellable.cancel();
			}
			if (cancellable.isCancelled()) {
				throw new UserCancelledException();
			}
		}

		/**
		 * Core listing pass. It waits for the update lock, resets the GUI and then lists by source
		 * type. A LibraryQuery searches the roots; a container ResourceObject lists its children.
		 * Null or HOME_KEY lists the roots, expanding a lone container root. Each result is
		 * wrapped and queued by addToList. The lock is released and the controls refreshed in
		 * finally, even after a cancellation.
		 */
		public void run_update(boolean clearList) {
			try {

				boolean acquiredLock = false;
				while(!acquiredLock){
					try {
						// A worker cancelled while it waits leaves through checkCancellation's
						// exception without ever holding the lock.
						acquiredLock = libraryPanel.updateListLock.tryLock(25, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					checkCancellation();
				}
				
				libraryPanel.continuePopulation = true;

                try {
                    // The GUI reset must finish before listing starts, so cleared rows do not mix
                    // with new ones.
                    MiscAWT.invokeAndWait(new UpdateGUIRunnable(clearList, this));
                }
                catch (Exception e) {
                   e.printStackTrace();
                }
                
                checkCancellation();
                
                // Fired with the old currentDirectory and the new source, before currentDirectory
                // is reassigned below.
                libraryPanel.firePropertyChange("directory change", libraryPanel.currentDirectory,source);

                checkCancellation();
                
                
                Object[] dlist = null;
                Strings directoryStrings = null;
                boolean addedElementsToLibraryModel = false;
                
                if (source != null && source != HOME_KEY) {
                	// Sizes before and after catch results that searchChildren or listChildren
                	// posted straight into the model instead of returning them.
                	int libraryModelInitialSize = getLibraryModelSize();
                    if(source instanceof LibraryQuery) {
                    	// This follows from a search request...
                        LibraryQuery query = (LibraryQuery)source;
                        // currentDirectory is set before searching because
                        // searches can take a while to run.
                        try {
                            libraryPanel.currentDirectory = source;
                            libraryPanel.model.setComparator(query.getPreferredComparator());
                            Vector<ResourceObject> v = new Vector<ResourceObject>(); 
                            ResourceObject[] res = libraryPanel.searchSpecialFolders(query, libraryPanel.model, true, cancellable);
                            if (res!=null && res.length > 0) v.addAll(Arrays.asList(res));
                            if (v.size()>0) dlist = v.toArray();
                        }
                        catch (Exception e) {
                        	e.printStackTrace();
                        }
                    } else if(source instanceof ResourceObject) {
                        ResourceObject resource = (ResourceObject) source; 
                        // A non-container source returns after the GUI reset, leaving the cleared
                        // list and currentDirectory unchanged.
                        if (!resource.isResourceContainer()) return;
                        libraryPanel.currentDirectory = source;
                        libraryPanel.model.setComparator(resource.getSortOrderForChildren());
                        dlist = resource.listChildren(libraryPanel.model, cancellable);

                    } else {
                        if (source instanceof ExtendedURL) {
                            ExtendedURL eu = (ExtendedURL)source;
                            System.err.println(eu.getName()+" "+eu.getURL().toString() );
                        }
                        System.err.println("Unable to build library from object type " + source.getClass());
                    }
                    int libraryModelFinalSize = getLibraryModelSize();
                    addedElementsToLibraryModel = (( libraryModelFinalSize - libraryModelInitialSize ) > 0);
                } else { // home: list the root objects
                    libraryPanel.model.setComparator(libraryPanel.defaultComparator);
                    HashSet<ResourceObject> rootResourceObjects = libraryPanel.getRootResourceObjects();
                    dlist = rootResourceObjects.toArray();
                    
                    // Home is recorded as null, not HOME_KEY.
                    libraryPanel.currentDirectory = null;
                    
                    /* If there is only one root object that is a container,
                     * list its contents instead. */
                    if (dlist.length == 1) {
                    	if (!(dlist[0] instanceof ResourceObject))
                    		dlist[0] = libraryPanel.createLibraryObject(null,dlist[0]);
                    	if (dlist[0] instanceof ResourceObject) {
                    		ResourceObject resource = (ResourceObject)dlist[0];
                    		if (resource.isResourceContainer()) {
                    			// source becomes the lone root, so the fallBackToHome check sees a
                    			// non-null source. currentDirectory stays null, so the header
                    			// shows the home caption.
                    			source = dlist[0];
                    			libraryPanel.model.setComparator(resource.getSortOrderForChildren());
                    			dlist = resource.listChildren(libraryPanel.model,cancellable);                        	
                    		}
                    	}
                    }
                }

                checkCancellation();
                if (source != null) {
                	// If nothing was found and fallBackToHome is set, show the home list instead.
                	boolean resultsEmpty = ((dlist == null || dlist.length == 0) && !addedElementsToLibraryModel);
                	// An empty needToAddVector means no batch is still waiting to be added. The
                	// nested pass lists home, and because the lock is reentrant, it can take the
                	// lock again and releases its own hold. Example: a default category that lists
                	// nothing, shown with fallBackToHome, brings up the roots instead.
                	if(resultsEmpty && libraryPanel.needToAddVector.size()==0
                			&& fallBackToHome) {
                		source = null;
                		run_update(clearList);
                		return;
                	}
                }
                
                boolean update = true;
                if(dlist == null && libraryPanel.model.getSize() <= 0){
                    update = false;
                }
                if ( update && dlist != null && dlist.length > 0 ) {
                	for ( int i = 0; i < dlist.length; i++ ) {
                		if(dlist[i] != null) {
        					// Each entry goes through createLibraryObject, where existing
        					// ResourceObjects pass unchanged. Cancellation is checked after every
        					// item, so a replaced worker stops part-way through the list.
        					libraryPanel.addToList(libraryPanel.model, libraryPanel.createLibraryObject(null, dlist[i]), directoryStrings, cancellable);
                		}
            			checkCancellation();
                	}
                }
            } finally {
                try {
                	libraryPanel.updateListLock.unlock();
                } catch (IllegalMonitorStateException e) {
                	ErrorManager.println(e);
                }
                libraryPanel.updateControls();
            }
        }

		/**
		 * Reads the size through MiscAWT.invokeAndWait, because the model is changed on the event
		 * thread by needToAddRunnable.
		 */
		private int getLibraryModelSize() {
			return MiscAWT.invokeAndWait(new MiscAWT.Invocation<Integer>(){public Integer invoke() {
				return libraryPanel.model.getSize();
			}}).intValue();
		}
    }
    
    public boolean isSearchable(ResourceObject res) {
    	//The media server backgrounds category should not be searched.
    	if (res instanceof MediaServerLibraryObject) {
    		MediaServerLibraryObject mslo = (MediaServerLibraryObject)res;
    		// Matches the backgrounds category query that buildSpecialFolders builds. Any
    		// media-server object whose URL text contains that parameter is excluded.
    		if (mslo.url.getURL().toString().contains("category=299")) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Searches the special folders and the media server library objects using the supplied query
     * if the search has not been cancelled. 
     * @param query the query to use when searching the special folders and media server.
     * @param lm the list model to which results are posted.
     * @param recursive indicates whether or not nested folders should also be searched.
     * @param cancellable used to cancel the search.
     * @return the search results.
     */
    protected ResourceObject[] searchSpecialFolders(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
    	
    	/* put all of the searchable special folders in a HashSet */
    	HashSet<ResourceObject> searchableResources = new HashSet<ResourceObject>();
    	// The HashSet drops duplicate roots, so each is searched once, in no fixed order.
    	Iterator<ResourceObject> iter = specialFolders.iterator();
    	while (iter.hasNext()) {
    		ResourceObject resObject = iter.next();
    		if (isSearchable(resObject)) {
    			searchableResources.add(resObject);
    		}
    	}
    	
        Vector<ResourceObject> v = new Vector<ResourceObject>();
        
        // size tracks model growth, so sources that post straight into the model still get a
        // result count in the log.
        int size = list.getModel().getSize();
        Vector<String> searchMessages = new Vector<String>();
        searchMessages.add("Searching: \"" +query.getQuery() + "\" Exact Matches: "+query.getExactMatchesOnly() );
        Iterator<ResourceObject> i = searchableResources.iterator();
        while (i.hasNext()) {
        	long s = System.currentTimeMillis();
        	ResourceObject lo = i.next();
        	if (lo == null) continue;
        	ResourceObject[] result = lo.searchChildren(query, lm, recursive, cancellable);
        	
            // Results from a search that ended cancelled are discarded, and the loop stops after
            // logging it.
            if (result != null && result.length>0 && !cancellable.isCancelled()) v.addAll(Arrays.asList(result));
            s = System.currentTimeMillis() - s;
            
            if (cancellable.isCancelled()) {
            	searchMessages.add("\t "+lo.getName()+" CANCELLED Time:"+s+"ms");
            	break;
            } 
            int newSize = list.getModel().getSize();
            if ( result != null && result.length > 0 ) {
            	searchMessages.add("\t "+lo.getName()+" Results: "+result.length+" Time: "+s+"ms");
            } else {
            	searchMessages.add("\t "+lo.getName()+" Results: "+(newSize - size)+" Time: "+s+"ms");
            }
            size = newSize;
        }
        // The media server root is searched last unless cancelled, even when it is not among the
        // roots. It posts into the panel's own model rather than into lm.
        if (!cancellable.isCancelled() && mediaServerRoot != null) {
        	long s = System.currentTimeMillis();
        	ResourceObject[] result = mediaServerRoot.searchChildren(query, model, true, cancellable);
            if(result != null && result.length > 0){
                v.addAll(Arrays.asList(result));
            }
            s = System.currentTimeMillis() - s;
            
            if (cancellable.isCancelled()) {
            	searchMessages.add("\t "+mediaServerRoot.getName()+" CANCELLED Time:"+s+"ms");
            } else {
	            int newSize = list.getModel().getSize();
	            if ( result != null && result.length > 0 ) {
	            	searchMessages.add("\t "+mediaServerRoot.getName()+" Results: "+result.length+" Time: "+s+"ms");
	            } else {
	            	searchMessages.add("\t "+mediaServerRoot.getName()+" Results: "+(newSize - size)+" Time: "+s+"ms");
	            }
	            size = newSize;
            }
        }
        for (int k=0;k<searchMessages.size();k++) {
        	System.out.println(searchMessages.get(k));
        }
        return v.toArray(new ResourceObject[v.size()]);
    }
 
    /**
     * Labels waiting to be added, kept in insertion order and guarded by the set's own monitor.
     * needToAddRunnable drains it in one batch, so many addToList calls cost one model.addAll.
     */
    LinkedHashSet<ResourceLabel> needToAddVector = new LinkedHashSet<ResourceLabel>();
    
    /**
     * Takes a snapshot and clears the set under the lock, then adds outside it. Extra scheduled
     * runs after a drain find the set empty and do nothing.
     */
    Runnable needToAddRunnable = new Runnable() {
    	public void run() {
    		Object[] add = null;
    		
    		synchronized (needToAddVector) {
    			// Reset the vector and finalize the values to add.
    			if (needToAddVector.size()>0) {
    				add = needToAddVector.toArray();
    				needToAddVector.clear();
    			}
			}
    		if(add!=null) {
    			model.addAll(add);
    		}
    	}
    };

    /**
     * Adds a ResourceObject to the list model. If cancellable is non-null and
     * cancellation has been requested, a UserCancelledException is thrown. Otherwise,
     * it creates a ResourceLabel for the ResourceObject and queues it to be added.
     */
    public void addToList(SortedListModel lm, ResourceObject lo, Strings strings, Cancellable cancellable) {
        if (lm != model) {
            throw new IllegalArgumentException("Cannot add item to this list.");
        }
        if (cancellable != null && cancellable.isCancelled()) {
            throw new UserCancelledException();
        }
        try {
             ResourceLabel label = createLabel(lo, strings);
             synchronized(needToAddVector){
            	 if (!needToAddVector.contains(label)&&needToAddContains(lo)) {
            		 needToAddVector.add(label);
            	 }
	             // Only a label whose library object is not yet queued schedules a drain; any
	             // other case prints the label and a stack dump to stderr.
	             if( !needToAddVector.contains(label) &&!needToAddContains(lo)) {
	            	needToAddVector.add(label);
	            	MiscAWT.invokeLater(needToAddRunnable);
	            } else {
	            	System.err.println(label+" "+needToAddVector.contains(label)+" "+needToAddContains(lo));
	            	Thread.dumpStack();
	            }
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }
    
    // Checks whether a queued LibraryResourceLabel refers to the same ResourceObject.
	private boolean needToAddContains(ResourceObject lo) {
		if (needToAddVector.size()==0) return false;
		// Iterate through the vector
		Iterator<ResourceLabel> i = needToAddVector.iterator(); 
		while (i.hasNext()) {
			// see if this would refer to the same lo
			LibraryResourceLabel l = (LibraryResourceLabel) i.next();
			if (l.getLibraryObject().equals(lo))
				return true;
		}
		return false;
	}
    
    /**
     * Cancels the worker's task, so its next checkCancellation throws. It also clears
     * continuePopulation and returns the search controls to idle, with search shown and cancel
     * hidden. A null thread just resets the controls.
     */
    private void cancelAction(UpdateListThread thread){
        if (thread != null) {
            thread.cancel();
            thread = null;
        }
        continuePopulation = false;
        updateControls();
        updateSearchOptions();
        if (searchButton != null) {
            searchButton.setVisible(true);
        }
        if (cancelSearchButton != null) {
            cancelSearchButton.setVisible(false);
        }
    }
    
    /**
     * Wraps a raw object by type. ResourceObjects pass through and Files become
     * FileLibraryObjects. URLs and ExtendedURLs become Pics4LearningLibraryObjects when the host
     * contains pics4learning, and MediaServerLibraryObjects otherwise. Other types and
     * construction errors give null, with errors logged. key is passed on only to
     * FileLibraryObject.
     */
    public ResourceObject createLibraryObject(String key, Object o) {
        if (o == null) return null;
        ResourceObject ro = null;
        try {
            if (o instanceof ResourceObject) {
                ro = (ResourceObject) o;
            } 
            if (o instanceof File) {
                ro = new FileLibraryObject(this, (File) o, key);
            }
            if (o instanceof URL) {
                URL url = (URL) o;
                if (url.getHost().toLowerCase().indexOf("pics4learning") != -1){
                	ro = new Pics4LearningLibraryObject(this, (URL)o);
                }else{
                	ro = new MediaServerLibraryObject(this, (URL)o);
                }
            }
            if (o instanceof ExtendedURL) {
                URL url = ((ExtendedURL)o).getURL();
                if (url.getHost().toLowerCase().indexOf("pics4learning") != -1){
                	ro = new Pics4LearningLibraryObject(this, (ExtendedURL)o);
                }else{
                	ro = new MediaServerLibraryObject(this, (ExtendedURL)o);
                }
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        
        /*
         * If the library object key is for the activities folder, add the user's own
         * activities folder explicitly as a child of it.
         */
        if ( "library.activities".equals(key) && ro instanceof FileLibraryObject) {
        	File f = LibraryUtils.getMyActivities();
        		// Skipped when the root already is the user's own folder, which happens when
        		// getMediaFile fell back to it.
        		if ( f != null && !f.equals(((FileLibraryObject)ro).getFile())) {
        			ResourceObject lo = new FileLibraryObject(this,f,null,ro,"library.activities");
        			lo.setWeight(0);
        			((FileLibraryObject)ro).addChildResource(lo);
        		}
        	}
        return ro;
    }
    
    /**
     * Cached raw mode; null means the preference is read again by the next getViewMode call.
     */
    protected LibraryViewPreference.Mode viewMode = null;
    
    /**
     * With interpretDefault, LibraryViewPreference.getMode turns the stored mode, such as
     * uiDefault, into the concrete mode used for layout; without it, the stored choice is
     * returned.
     */
    public LibraryViewPreference.Mode getViewMode(boolean interpretDefault) {
        if (viewMode == null) {
        	viewMode = LibraryViewPreference.getExactMode();
        }
        
        if (interpretDefault) {
        	return LibraryViewPreference.getMode(viewMode);
        } else {
        	return viewMode;
        }
    }
    
    /**
     * The preference is written only when it differs, and the list is rebuilt only when this
     * panel's own mode changed.
     */
    public void setViewMode(LibraryViewPreference.Mode i) {
        boolean rebuild = !getViewMode(false).equals(i);
        viewMode = i;
        if (!i.equals(LibraryViewPreference.getExactMode()))
        	LibraryViewPreference.setMode(i);
        
        updateViewMenuItems();
        
        if (rebuild) {
        	updateListCellRenderer();
            populateList(currentDirectory, true);
        }
    }
    
    /**
     * Sets the shared LibraryFileLabel statics for the current mode, then gets the object's label
     * on the event thread, waiting when called from a worker. The label is wired to actionListener
     * before it is returned.
     */
    public ResourceLabel createLabel(ResourceObject obj, Strings strings) {
    	LibraryViewPreference.Mode mode = getViewMode(true);
        ResourceLabel l = null;
        
        if(mode.equals(LibraryViewPreference.Mode.icon) || mode.equals(LibraryViewPreference.Mode.iconNoLabel)) {
            // In icon modes the shared icon width becomes half the viewport width minus 16 once
            // the viewport is over 50 px. Example: a 300 px viewport gives 134, which fits two
            // columns.
            Dimension o = LibraryFileLabel.iconModeDimension;
            Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
            if(vbounds.getWidth() > 50){
                o.setSize(vbounds.getWidth()/2.0 - 16, o.getHeight());
            }
            
            LibraryFileLabel.fillColor = Color.white;
        }else{
        	LibraryFileLabel.fillColor = null;
        }
        // One-element holder so the invokeAndWait runnable can hand the label back.
        final ResourceLabel[] fl = new ResourceLabel[1];
        if(!SwingUtilities.isEventDispatchThread()){
            try {
                SwingUtilities.invokeAndWait(new Runnable(){
                    public void run(){
                        fl[0] = obj.getResourceLabel();
                    }
                });
            } catch (Throwable t){
                ErrorManager.println(t);
            }
        }else{
            fl[0] = obj.getResourceLabel();
        }
        
        l = fl[0];
        l.addActionListener(actionListener);
        return l;
    }
    
    public void setListFontSize(float s) {
    	list.setFont(list.getFont().deriveFont(s));
    }

    /**
     * Applies the flag to the list and controls through MiscAWT.runInEventDispatchThread.
     * Disabling clears the selection and turns off navigation. Enabling leaves the navigation
     * buttons to updateControls, which applies the directory rules again.
     */
    public void setEnabled(boolean b) {
    	final boolean controlsEnabled = b;
    	Runnable runnable = new Runnable() {
    		public void run() {
		        LibraryPanel.this.controlsEnabled = controlsEnabled;
		        
		        scrollingList.setEnabled(LibraryPanel.this.controlsEnabled);
		        list.setEnabled(LibraryPanel.this.controlsEnabled);
		        
		        browseButton.setEnabled(LibraryPanel.this.controlsEnabled);
		        
		        searchField.setEnabled(LibraryPanel.this.controlsEnabled);
		        searchButton.setEnabled(LibraryPanel.this.controlsEnabled);
		        cancelSearchButton.setEnabled(searchButton.isEnabled());
		        
		        if (!controlsEnabled) {
		            list.clearSelection();
		            addSticker.setEnabled(LibraryPanel.this.controlsEnabled);
		        }
		        
		        if(LibraryPanel.this.controlsEnabled) {
		            updateControls();
		        } else{
		            homeButton.setEnabled(LibraryPanel.this.controlsEnabled);
		            backButton.setEnabled(LibraryPanel.this.controlsEnabled);
		            cameraButton.setEnabled(LibraryPanel.this.controlsEnabled);
		        }
		        // A disabled panel leaves camera mode by listing home, which stops the preview.
		        if (!controlsEnabled && isCameraMode()) {
		            populateList(HOME_KEY, true);
		        }
		    }
    	};
    	MiscAWT.runInEventDispatchThread(true, true, runnable);
    }
    

	/**
	 * Activates the selected entry on a later pass through MiscAWT.invokeLater. It stops previews
	 * and refuses disabled, unsupported labels with an error dialog. Missing resources are
	 * reported, containers open through populateList, and anything else goes to fileSelected with
	 * the drop location, null from buttons and keys. FileLabels use a directory test or a
	 * query-URL test; any other element type throws.
	 */
	protected void itemSelected(final Point2D location ) {
		Runnable r = new Runnable(){
			public void run(){
				ResourceLabel.stopAllPlayback();
				VCGList.AudioButton.stopAllPlayback();
		        if (list.getSelectedIndex() < 0) {
		            return;
		        }
		        Object sel = list.getSelectedValue();
		        if(!(sel instanceof JLabel) && sel instanceof ResourceObject){
		            sel = ((ResourceObject)sel).getResourceLabel();
		        }
		        //disable unsupported formats...
		        if(!((JLabel)sel).isEnabled()){		            
		            String fileName = ((ResourceLabel)sel).getText();
		            MessageDialog.showErrorDialog(frame, Strings.DEFAULT.get("LibraryPanel.Unsupported", fileName));
		            return;
		        }

		        if (sel instanceof LibraryResourceLabel) {
		            ResourceObject lo = ((LibraryResourceLabel)sel).getLibraryObject();
		            if( lo.isMissing()) {
		            	MessageDialog.showErrorDialog(frame, Strings.Get("MissingResource", lo.getName()));
		            } else {
			            if (lo.isResourceContainer()) {
			                populateList(lo);
			            } else {
			                fileSelected(((LibraryResourceLabel)sel).getText(), lo.getObject(), location);
			            }
		            }
		        } else if (sel instanceof FileLabel) {
		            FileLabel label = (FileLabel) sel;
	                File file = label.getFile();
	                ExtendedURL url = label.getExtendedURL();
	                if (file != null) {
	                    if (file.isDirectory()) {
	                        populateList(file);
	                    } else {
	                        fileSelected(label.getText(), file, location);
	                    }
	                } else if (url != null) {   
	                    if (urlIsQuery(url.getURL())) {
	                        populateList(url);
	                    } else {
	                        fileSelected (label.getText(), url, location);
	                    }
	                }
		        } else {
		        	throw new RuntimeException("unsupported "+sel.getClass().getName());
		        }
			}
		};
		MiscAWT.invokeLater(r);
    }
    
    /**
     * Label whose preview is currently playing; written and read only through the two private
     * accessors below.
     */
    LibraryResourceLabel previewLabel = null;
    
    /**
     * Stores the label currently being previewed (i.e. playing sound,
     * moving image, video, etc).
     * @param preview the LibraryResourceLabel currently being previewed
     */
    private void setPreviewLabel(LibraryResourceLabel preview){
    	previewLabel = preview;
    }
    
    /**
     * Retrieves the label currently being previewed. See setPreviewLabel.
     * @return the label currently being previewed.
     */
    private LibraryResourceLabel getPreviewLabel(){
    	return previewLabel;
    }
    
    /**
     * On a new thread, turns the object into VisualMembers and adds them to the frame at location.
     * VisualMembers pass through, while Files and ExtendedURLs are loaded by
     * VisualMember.createVisualMember; other types add nothing. Each member gets the given name
     * and a "library member" flag, the same flag drags record. Errors finish the task and are
     * printed.
     */
    public void fileSelected(final String name, final Object obj, final Point2D location) {
        Thread t = new Thread() {
            public void run() {
                TaskDescription td = null;
                try {
                    VisualMember[] m = null;
                        if (obj instanceof VisualMember) {
                            m = new VisualMember[] {
                                (VisualMember) obj
                            };
                        } else if (obj instanceof File) {
                            File f = (File) obj;
                            m = VisualMember.createVisualMember(f, null, frame);
                        } else if (obj instanceof ExtendedURL) {
                            URL url = ((ExtendedURL)obj).getURL();
                            // This local name titles the download task with the URL's file name;
                            // the members below still receive the name passed in.
                            String name = MiscIO.getFileName(url);
                            td = frame.createTaskDescription(name, Strings.Get("LibraryDownloadingFileDialogTitle"));
    
                            td.setProgress(0);
                            m = VisualMember.createVisualMember(url, td, frame);
                            // Checked after loading, so a download cancelled by the user adds
                            // nothing to the frame.
                            td.checkCancellation();
                            td.setProgress(0);
                            td.finish();
                        }
                        if (m != null && m.length > 0) {
                            // With a null name, the members keep their own names and are not
                            // flagged as library members.
                            if(name != null){
                                for (int i = 0; i < m.length; i++) {
                                    m[i].setName(name);
                                    m[i].setValue("library member", "true");
                                }
                            }
    
                            frame.add(m, location, AddAction.AddType.NORMAL);
                        }
                } catch (Exception e) {
                    if(td != null){
                        td.finish();
                    }
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }
	
}
