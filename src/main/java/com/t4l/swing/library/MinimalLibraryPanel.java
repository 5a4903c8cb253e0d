/*
 * Builds a reduced library panel whose layout has an optional title and feedback row, optional
 * home and back buttons, and a scrolling list rooted at a given resource object. Media server is
 * the only source the allow methods switch on. Dragging, searching and browsing are all off.
 * Selecting a folder navigates into it through LibraryPanel. Selecting a file is passed to
 * itemSelected hooks that subclasses override, and when a hook reports it handled the file, a
 * non-frame window holding the panel is hidden. Both buttons listen for "directory change"
 * property events so they can update their enabled state, and whenever the list stops showing it
 * returns to the root.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.novel.LibraryPanelContextMenu;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ToolbarButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This is a minimal basic extension of LibraryPanel.
 */
public class MinimalLibraryPanel extends LibraryPanel {

	private static final long serialVersionUID = 1L;

	protected ToolbarButton homeButton;

	protected ToolbarButton backButton;

	/**
	 * A null filter accepts every file and every suffix.
	 */
	final SuffixFileFilter filter;

	/**
	 * Used by the home button, by the hierarchy listener and by the button enabled-state checks,
	 * so it should be non-null when the panel is shown.
	 */
	ResourceObject rootObject;

	JScrollPane scrollPane;

	public MinimalLibraryPanel(ApplicationFrame appFrame, ResourceObject rootResourceObject,
			String titleKey, SuffixFileFilter filter, boolean includeButtons) {
		super(appFrame);
		setRootResourceObject(rootResourceObject);
		this.filter = filter;
		if (includeButtons) {
			homeButton = createHomeButton();
			backButton = createBackButton();
		} else {
			homeButton = null;
			backButton = null;
		}

		// Clears whatever components are already on the panel, so the grid built below is the
		// complete layout.
		removeAll();

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		// The home button goes in column 2 and the back button in column 3. gridx advances even
		// when the home button is null, so the back button keeps its column.
		if(includeButtons) {
			c.anchor = GridBagConstraints.EAST;
	
	        c.weightx = 0;
	        c.gridx = 2;
	        c.insets = new Insets(0, 0, 0, 0);
	        if (homeButton != null)
	            add(homeButton, c);
	        c.gridx += 1;
	        if (backButton != null)
	            add(backButton, c);
		}
        // The title label fills column 0 of row 0 and takes the extra width, and the feedback
        // panel sits in column 1, stretched only horizontally.
        if(titleKey!=null) {
            c.gridx = 0;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(5, 5, 10, 5);
            add(new LocalizedLabel(titleKey), c);
            c.gridx += 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(getFeedbackPanel(), c);
        }
		
        // The list goes in row 1 and spans every column. It is the only cell with vertical weight,
        // so it takes all remaining height.
        c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy += 1;
		c.insets = new Insets(0, 1, 0, 0);
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		scrollPane = new JScrollPane(getList(),
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scrollPane, c);

		populateList(rootResourceObject);
		// Return to the root whenever the list is hidden.
		scrollPane.addHierarchyListener(new HierarchyListener() {

			// Starts false, so the first hide event only counts once the pane has actually been
			// shown.
			boolean wasShowing = false;

			public void hierarchyChanged(HierarchyEvent e) {
				Component component = e.getComponent();
				boolean isShowing = component.isShowing();
				// Fires only on the change from showing to hidden, not on every hierarchy event.
				if (!isShowing && wasShowing) {
					populateList(rootObject, true);
				}
				wasShowing = isShowing;
			}

		});

		if (homeButton != null) {
			// Clicking home runs its action, so the list is populated from the root a second time
			// with the true flag.
			homeButton.doClick();
		}

		// A tiny preferred size stops the list's contents from dictating the panel size, so the
		// grid weights decide it.
		scrollPane.setPreferredSize(new Dimension(10, 10));

		ResourceLabelListCellRenderer renderer = new ResourceLabelListCellRenderer.FixedColumnWidth(
				LibraryViewPreference.Mode.icon, 100, getList());
		getList().setCellRenderer(renderer);
		// The renderer starts in icon mode with 100-pixel columns, but the view mode stored in
		// preferences is applied right after and overrides it.
		setViewMode(LibraryViewPreference.getExactMode());
	}
	
	@Override
	protected void itemSelected(Point2D p2) {
		LibraryResourceLabel label = (LibraryResourceLabel) getList().getSelectedValue();
		if(label==null) return;
		ResourceObject object = label.getLibraryObject();
		// Folders go to the base class for navigation. Only leaf items reach the type-specific
		// hooks below.
		if (object.isResourceContainer()) {
			super.itemSelected(p2);
			return;
		}
		boolean handled = false;
		if (object instanceof FileLibraryObject) {
			FileLibraryObject fo = (FileLibraryObject)object;
			handled = itemSelected(fo.getFile());
		} else if (object instanceof MediaServerLibraryObject) {
			MediaServerLibraryObject mo = (MediaServerLibraryObject)object;
			handled = itemSelected(mo.getURL());
		} else if (object instanceof Pics4LearningLibraryObject) {
			Pics4LearningLibraryObject po = (Pics4LearningLibraryObject)object;
			handled = itemSelected(po.getURL());
		}
		Window w = SwingUtilities.getWindowAncestor(this);
		// A null ancestor fails the instanceof test. Windows are hidden only when they are not
		// frames, so a dialog closes after a handled pick but a main frame stays open.
		if(handled && w instanceof Window && !(w instanceof Frame)) {
			w.setVisible(false);
		}
	}

	/**
	 * Both hooks return false here, so a leaf selection does nothing until a subclass overrides
	 * one and returns true.
	 */
	protected boolean itemSelected(File file) {
		return false;
	}
	protected boolean itemSelected(ExtendedURL url) {
		return false;
	}

	@Override
	protected boolean isActionTrigger(MouseEvent e, Object[] currentSelection) {
		if (e.isPopupTrigger()) {
            return super.isActionTrigger(e, currentSelection);
		}
		return true;
	}
	
	public ResourceObject getRootResouceObject() {
		return rootObject;
	}
	
	public void setRootResourceObject(ResourceObject object) {
		rootObject = object;
	}
	
	/**
	 * Return the FilenameFilter given to this panel, which controls which files
	 * are shown. A null filter means any files are allowed.
	 * 
	 * @return the filter given to this panel, or null
	 */
	@Override
	protected FilenameFilter getSupportedFilenameFilter() {
		return filter;
	}

	@Override
	protected boolean allowDraggingFolders() {
		return false;
	}

	@Override
	protected boolean allowSearching() {
		return false;
	}

	@Override
	protected boolean allowBrowsing() {
		return false;
	}

	@Override
	protected boolean allowBackgrounds() {
		return false;
	}

	@Override
	protected boolean allowCharacters() {
		return false;
	}

	@Override
	protected boolean allowPics4Learning() {
		return false;
	}

	@Override
	protected boolean allowMediaServer() {
		return true;
	}

	@Override
	protected boolean allowIPhoto() {
		return false;
	}

	@Override
	protected boolean allowITunes() {
		return false;
	}

	@Override
	public boolean allowDVCamera() {
		return false;
	}

	@Override
	protected boolean allowDragging() {
		return false;
	}

	@Override
	public boolean isFileSuffixSupported(String suffix) {
		// Checks the suffix against the filter's extensions, and a null filter accepts everything.
		if (filter == null) {
			return true;
		} else {
			return filter.acceptsExtension(suffix);
		}
	}

	@Override
	protected String[] getSpecialKeys() {
		return new String[] { "library.activities" };
	}

	LibraryPanelContextMenu contextMenu;
	
	@Override
	protected void showContextualMenu(Object currentDirectory,
			ResourceLabel selectedLabel, Point loc) {
		// Created on the first request and reused for every later menu.
		if(contextMenu==null) {
			contextMenu = new LibraryPanelContextMenu(this);
		}
		contextMenu.showContextualMenu(currentDirectory, selectedLabel, loc);
	}

    protected ToolbarButton createHomeButton() {
        ImageIcon homeIcon = ImageUtilities
                .getIcon(LibraryPanel.class
                        .getResource("resources/libraryHome.png"));
        final ToolbarButton button = new ToolbarButton(homeIcon, "LibraryPanel.HomeButton");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Goes back to whatever root is current at click time, so a later
                // setRootResourceObject changes where home leads.
                ResourceObject root = getRootResouceObject();
                populateList(root, true);
            }
        });
        
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                // Each directory change re-checks the button, so it is disabled while the root is
                // shown.
                if ("directory change".equals(e.getPropertyName())) {
                    updateHomeButtonEnabledState(button, (ResourceObject)e.getNewValue());
                }
            }
        });
        
        updateHomeButtonEnabledState(button, (ResourceObject)getCurrentDirectory());
        return button;
    }
    
    private void updateHomeButtonEnabledState(
            AbstractButton homeButton,
            ResourceObject currentDirectory) {
        ResourceObject root = getRootResouceObject();
        homeButton.setEnabled(!root.equals(currentDirectory));
        // With no current directory, clicking the button loads the root. Because this also runs
        // during creation, the list starts at the root.
        if (currentDirectory == null && root != null) {
            homeButton.doClick();
        } 
    }

    protected ToolbarButton createBackButton() {
        ImageIcon backIcon = ImageUtilities
                .getIcon(LibraryPanel.class
                        .getResource("resources/libraryBack.png"));
        final ToolbarButton button = new ToolbarButton(backIcon, "LibraryPanel.BackButton");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ResourceObject current = (ResourceObject) getCurrentDirectory();
                // The enabled-state check disables the button at the root and when no directory is
                // set, so a click with no current directory or no parent throws at once instead of
                // populating the list with null.
                if (current == null) {
                    throw new NullPointerException();
                }
                ResourceObject parent = current.getParentObject();
                if (parent == null) {
                    throw new NullPointerException();
                }
                populateList(parent, true);
            }
        });
        
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if ("directory change".equals(e.getPropertyName())) {
                    updateBackButtonEnabledState(button, (ResourceObject)e.getNewValue());
                }
            }
        });
        
        updateBackButtonEnabledState(button, (ResourceObject)getCurrentDirectory());
        return button;
    }
    
    private void updateBackButtonEnabledState(
            AbstractButton backButton,
            ResourceObject currentDirectory) {
        // Disabled when there is no directory and when the root is shown. In every other case it
        // is enabled, even if the current item has no parent.
        if (currentDirectory == null) {
            backButton.setEnabled(false);
        } else {
            ResourceObject root = getRootResouceObject();
            backButton.setEnabled(!root.equals(currentDirectory));
        }
    }

    @Override
    protected boolean supportsDefaultCategory() {
    		return false;
    }
}
