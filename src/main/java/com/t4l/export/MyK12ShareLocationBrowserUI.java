/*
 * Shows the project locations from a LocationBrowser's list model as a scrolling column of rows,
 * each with a type icon, a wrapping title, a public link and buttons to make the project the
 * default, copy its link or delete it. rebuildList turns the filtered model into rows, reusing
 * cached ProjectPanel objects from listedProjects, and builds the Swing tree on the event thread.
 * Directory sync runs on a worker thread that waits until the browser stops loading. Two static
 * weak lists are shared by every instance: the open projects list, whose changes re-enable or
 * disable the delete buttons in every live instance, and the list of instances itself. Default and
 * delete actions call the project's connection and then ask the browser to refresh.
 */
package com.t4l.export;

import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.online.Project;
import com.t4l.online.User;
import com.t4l.plaf.LocationBrowserUI;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.location.LocationBrowser;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class MyK12ShareLocationBrowserUI extends LocationBrowserUI {
	/**
	 * Home button images: the "on" image marks the default project, the "off" image all others;
	 * updateDefault swaps them.
	 */
	private static final ImageIcon homeOffIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOff.png"));
	private static final ImageIcon homeOnIcon = new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/homeButtonOn.png"));
	
	/**
	 * Type icons are loaded from resources next to K12ShareProjectLocation; the MOV icon's size
	 * also sets the size of scaled previews for native projects.
	 */
	private static final ImageIcon htmlIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png"));
	private static final ImageIcon swfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
	private static final ImageIcon pdfIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png"));
	private static final ImageIcon movIcon = new ImageIcon(K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png"));
	
	private final LocationBrowser locationBrowser;
	
	private final IOLocationFilter filter;
	
	/**
	 * Scaled preview images kept per Project so a rebuilt panel for the same project does not
	 * download its preview again.
	 */
	private Map<Project, ImageIcon> projectIconMap = new HashMap<Project, ImageIcon>();

	/**
	 * One row of the list for a single project location; it keeps the project location it was
	 * built for, and the outer class reads that location for selection, delete-button state and
	 * default changes.
	 */
	private class ProjectPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		protected JLink urlLink;
		private JTextArea titleLabel;
		private JLabel iconLabel;
		private JButton homeButton;
		protected JButton copyButton;
		private JButton deleteButton;

		private final K12ShareProjectLocation projectLoc;
		
		/**
		 * Builds and lays out the row; the icon is picked by the project's extension, checked in
		 * order swf, pdf, mov, then any extension containing ".native", else the HTML icon.
		 */
		public ProjectPanel(K12ShareProjectLocation projectLoc) throws IOException {
			super(new GridBagLayout());
			
			this.projectLoc = projectLoc;
			Project project = projectLoc.getProject();
			User user = projectLoc.getConnection().getUser();
			
			boolean showHomeButton = true;
			
			setBackground(Color.white);
			
			iconLabel = new JLabel();
			
			if (project.getExtension().endsWith(".swf")) {
				iconLabel.setIcon(swfIcon);
			} else if (project.getExtension().endsWith(".pdf")) {
				iconLabel.setIcon(pdfIcon);
			} else if (project.getExtension().endsWith(".mov")) {
				iconLabel.setIcon(movIcon);
			} else if (project.getExtension().contains(".native")) {
				showHomeButton = false;
				String urlString = addAuthKey(user, project.getPublicURL() + "/preview.png");
				ImageIcon icon = projectIconMap.get(project);
								
				// On a miss the preview is downloaded with the auth key, scaled with bilinear
				// filtering to the MOV icon's size, framed with a one-pixel black border and
				// cached; if no image comes back, icon stays null and the label shows no icon.
				if(icon == null) {
					try {
						Image urlImage = ImageUtilities.createImage(MiscIO.download(
								new AuthenticatingURL(urlString), null, false), ".png");
						if(urlImage != null) {
							BufferedImage bigImage = ImageUtilities.createBufferedImage(urlImage);
							BufferedImage image = new BufferedImage(
									movIcon.getIconWidth(),
									movIcon.getIconHeight(), bigImage.getType());
							Graphics2D g = image.createGraphics();
							g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g.drawImage(bigImage,
									0, 0, movIcon.getIconWidth(), movIcon.getIconHeight(),
									0, 0, bigImage.getWidth(), bigImage.getHeight(),
									null);
							g.setColor(Color.BLACK);
							g.drawRect(0, 0,
									image.getWidth()-1, image.getHeight()-1);
							g.dispose();
							icon = new ImageIcon(image);
							projectIconMap.put(project, icon);
						}						
					} catch (URISyntaxException ue) {
						ue.printStackTrace();
					}
				}
				iconLabel.setIcon(icon);
			} else {
				iconLabel.setIcon(htmlIcon);
			}
			
			// A disabled, non-editable JTextArea with black disabled text acts as a label that
			// wraps by word, which a JLabel does not.
			titleLabel = new JTextArea();
			titleLabel.setText(project.getTitle());
			titleLabel.setFont(new JLabel().getFont());
			titleLabel.setColumns(30);
		    titleLabel.setLineWrap(true);
		    titleLabel.setWrapStyleWord(true);
		    titleLabel.setEditable(false);
		    titleLabel.setEnabled(false);
		    titleLabel.setDisabledTextColor(Color.black);
		    titleLabel.setCaret(new NonAdjustingCaret());
		    // A small preferred width keeps a long title from widening the row; the text wraps to
		    // the width the layout gives it instead.
		    titleLabel.setPreferredSize(new Dimension(100, titleLabel.getPreferredSize().height));
			
			titleLabel.setOpaque(false);
		    
		    String url = project.getPublicURL();

		    urlLink = new JLink(url);
		    // The link shows the plain public URL, but clicking it opens the URL with the user's
		    // auth key added.
		    urlLink.setLinkLocation(addAuthKey(user, url));
			urlLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			
			if(project.isDefault()) 
				homeButton = new ToolbarButton(homeOnIcon, "MyK12SharePane.HomeButtonIsDefault");
			else
				homeButton = new ToolbarButton(homeOffIcon,"MyK12SharePane.HomeButtonIsNotDefault");
			
			homeButton.setPreferredSize(new Dimension(30,30));
			homeButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					changeDefault(projectLoc);
				}
			});

			copyButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/copyButton.png")), "MyK12SharePane.CopyButton");
			copyButton.setPreferredSize(new Dimension(30,30));
			copyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copyToClipboard(projectLoc);
				}
			});

			deleteButton = new ToolbarButton(new ImageIcon(MyK12ShareLocationBrowserUI.class.getResource("resources/deleteButton.png")), "MyK12SharePane.DeleteButton");
			deleteButton.setPreferredSize(new Dimension(30,30));
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteProject(projectLoc);
				}
			});
			
			// updates the default button on first load
			updateDefault(project.isDefault());
			
			
			GridBagConstraints c;

			c = new GridBagConstraints();
			c.insets = new Insets(0, 5, 0, 5);
			c.gridx = 0; c.gridy = 0; 
			c.gridwidth = 1; c.gridheight = 2;
			c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			add(iconLabel, c);

			c.gridx = 1; c.gridy = 0; 
			c.gridwidth = 1; c.gridheight = 1;
			c.weightx = 1.0; c.weighty = 1.0;
			c.anchor = GridBagConstraints.SOUTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(titleLabel, c);
	
			c.gridx = 1; c.gridy = 1; 
			c.gridwidth = 1; c.gridheight = 1;
			c.weightx = 0.0; c.weighty = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.NONE;
			add(urlLink, c);

			c.insets = new Insets(0, 3, 0, 3);
			c.gridx = 2; c.gridy = 0;
			c.gridwidth = 1; c.gridheight = 2;
			c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			// The empty panel takes the home button's grid cell, so the copy and delete buttons
			// stay in the same columns on every row.
			if(showHomeButton)
				add(homeButton, c);
			else {
				JPanel emptyPanel = new JPanel();
				emptyPanel.setOpaque(false);
				add(emptyPanel, c);
			}

			c.gridx = 3; c.gridy = 0;
			c.gridwidth = 1; c.gridheight = 2;
			c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			add(copyButton, c);

			c.gridx = 4; c.gridy = 0;
			c.gridwidth = 1; c.gridheight = 2;
			c.weightx = 0.0; c.weighty = 0.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.NONE;
			add(deleteButton, c);

			setMinimumSize(new Dimension(getMinimumSize().width, 50));
			
			// selectable is read only here, so setListSelectable affects only panels built after
			// it is called.
			if(selectable) {
				MouseAdapter selectionFaker = new MouseAdapter() {
					@Override
					public void mouseReleased(MouseEvent e) { setSelected(); }
					@Override
					public void mouseClicked(MouseEvent e) { setSelected(); }
				};
				addMouseListener(selectionFaker);
				// The listener is also added to the title area, because clicks over the text area
				// go to it and not to the panel.
				titleLabel.addMouseListener(selectionFaker);
			}
			
			collapseHorizontally(this);
		}
		
		/**
		 * Setting the preferred width to 10 lets the master panel's horizontal fill decide the row
		 * width instead of the row's content.
		 */
		private void collapseHorizontally(JComponent c) {
			Dimension size = c.getPreferredSize();
			size.width = 10;
			c.setPreferredSize(size);
		}

		/**
		 * A default project shows the user's public URL in its link and a bold title; otherwise
		 * the project's own URL and a plain title. The style checks avoid deriving a new font when
		 * it already has that style.
		 */
		public void updateDefault(boolean newDefault) throws IOException {
			User user = projectLoc.getConnection().getUser();
			if(newDefault) {
				if(titleLabel.getFont().getStyle() == Font.PLAIN)
					titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
				urlLink.setText(user.getPublicURL());
				urlLink.setLinkLocation(addAuthKey(user, urlLink.getText()));
				
				homeButton.setIcon(homeOnIcon);
			} else {
				if(titleLabel.getFont().getStyle() == Font.BOLD)
					titleLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
				urlLink.setText(projectLoc.getProject().getPublicURL());
				urlLink.setLinkLocation(addAuthKey(user, urlLink.getText()));

				homeButton.setIcon(homeOffIcon);
			}
			
		}
		/**
		 * Highlights this row, sets it back to white in no other sibling rows, records it as the
		 * selection and fires a "selected" event. The panel must already have a parent, which
		 * holds when this is called from a mouse event.
		 */
		public void setSelected() {
			setBackground(new Color(0.7f,0.9f,1f));
				
			
			selectedProjectPanel = this;
			for(Component c : this.getParent().getComponents()) {
				if(c instanceof ProjectPanel && c != this) {
					c.setBackground(Color.WHITE);
				}
			}
			if(selectionListener != null) {
				selectionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selected"));
			}
			
		}
	};
	/**
	 * The row last chosen by setSelected; deleteProject clears it when its project is deleted.
	 */
	ProjectPanel selectedProjectPanel = null;
	
	ScrollablePanel masterPanel = new ScrollablePanel();
	private JScrollPane scrollPane = new JScrollPane(masterPanel);
	private boolean selectable = false;
	private ActionListener selectionListener;
	
	/**
	 * Shared by all instances and held weakly; a listed project whose name matches any entry here
	 * gets its delete button disabled.
	 */
	private static WeakObservableList<K12ShareProjectLocation> currentlyOpenProjects = new WeakObservableList<K12ShareProjectLocation>();
	private static WeakObservableList<MyK12ShareLocationBrowserUI> instancesOfMe = new WeakObservableList<MyK12ShareLocationBrowserUI>();
	
	public MyK12ShareLocationBrowserUI(LocationBrowser browser, IOLocationFilter filter) {
		super(browser);
		this.locationBrowser = browser;
		this.filter = filter;
		rebuildList();
		instancesOfMe.add(this);
	}

	/**
	 * Adds only if absent, then refreshes delete buttons in every live instance.
	 */
	public static void addCurrentlyOpenProject(K12ShareProjectLocation project) {
		if(!currentlyOpenProjects.contains(project)) {
			currentlyOpenProjects.add(project);
			updateMyselves();
		}
	}

	public static void removeCurrentlyOpenProject(K12ShareProjectLocation project) {
		currentlyOpenProjects.remove(project);
		updateMyselves();
	}
	
	private static void updateMyselves() {
		// Entries that come back null are skipped.
		for(MyK12ShareLocationBrowserUI self : instancesOfMe) {
			if(self != null)
				self.updateDeleteButtons();
		}
	}
	
	/**
	 * Matches listed and open projects by getName(), not by equals. A null open entry yields a
	 * null name, which never matches, so it cannot disable a button.
	 */
	private void updateDeleteButtons() {		
		synchronized (listedProjects) {		
			for(K12ShareProjectLocation projectLocation : listedProjects.keySet()) {
				ProjectPanel pp = listedProjects.get(projectLocation); 
				if(pp != null) {
					Iterator<K12ShareProjectLocation> iterator = 
						currentlyOpenProjects.iterator();

					boolean open = false;
					while(iterator.hasNext()) {
						K12ShareProjectLocation p = iterator.next();

						String listedName = projectLocation.getName();
						String openName = (p == null ? null : p.getName());

						if(listedName.equals(openName)) {
							open = true;
							break;
						}
					}
					pp.deleteButton.setEnabled(!open);
				}
			}
		}
	}

	public K12ShareProjectLocation getSelectedLocation() {
		if(selectedProjectPanel==null)
			return null;
		return selectedProjectPanel.projectLoc;
	}

	/**
	 * The listener receives "selected" events from rows and an "unselected" event when the
	 * selected project is deleted.
	 */
	public void setListSelectable(boolean selectable, ActionListener selectionListener) {
		this.selectable = selectable;
		this.selectionListener = selectionListener;
	}

	@Override
	public int getVisibleLocationSize() {
		return 0;
	}
	
	/**
	 * The semaphore lets only one sync run at a time; a call made while another is still waiting
	 * or rebuilding returns at once without doing anything.
	 */
	Runnable syncDirContentsRunnable = new Runnable() {
		Semaphore semaphore = new Semaphore(1);
		@Override
		public void run() {
			if(!semaphore.tryAcquire())
				return;
			try {
				// Polls every 100 ms until the browser finishes loading, because rebuildList does
				// nothing while it is loading; interruptions are ignored and the wait continues.
				while(browser.isLoading()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {}
				}
				rebuildList();
			} finally {
				semaphore.release();
			}
		}
	};
	
	@Override
	protected void synchronizeDirectoryContents() {
		// Each call starts a new thread, so the sync never blocks the caller.
		Thread t = new Thread(syncDirContentsRunnable, "MyK12ShareLocationBrowserUI.synchronizeDirectoryContents");
		t.start();
	}

	@Override
	protected void repaint(IOLocation loc, boolean thumbnail) {
		// Any repaint request rebuilds the list, whatever the location or thumbnail flag.
		rebuildList();
	}

	@Override
	protected void installGUI(JComponent comp) {		
		comp.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Scroll Pane
		c.gridx = 0; c.gridy = 0; 
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0; c.weighty = 1.0;
		masterPanel.setLayout(new GridBagLayout());
		masterPanel.setBackground(Color.white);
		comp.add(scrollPane, c);
		scrollPane.requestFocusInWindow();
	}
	
	/**
	 * Maps each listed location to its row panel; the updates and reads that lock on this map keep
	 * the background rebuild from racing updateDeleteButtons.
	 */
	private HashMap<K12ShareProjectLocation, ProjectPanel> listedProjects = new HashMap<K12ShareProjectLocation, ProjectPanel>();

	/**
	 * Rebuilds only when the filtered model's set of projects differs from the keys of
	 * listedProjects. The master panel is emptied on the event thread, each row is then added in
	 * model order, and a filler goes last. For example, with three model entries of which the
	 * filter drops one, rows land at gridy 0 and 1 and the filler at gridy 2.
	 */
	private synchronized void rebuildList() {
		if(locationBrowser.isLoading())
			return;
		
		synchronized (listedProjects) {
			if(isModelEqualToSet(locationBrowser.getListModel(), listedProjects.keySet(), filter))
				return;
		}
		
		MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
			@Override
			public void run() {
				scrollPane.setEnabled(false);
				masterPanel.setMinimumSize(masterPanel.getPreferredSize());
				masterPanel.removeAll();
			}
		});

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0; c.weighty = 0.0;
		c.insets = new Insets(5, 5, 5, 5);

		ListModel model = locationBrowser.getListModel();
		
		
		class AddMasterPanelComponent implements Runnable {
			final JComponent jc;
			final GridBagConstraints gbc;
			AddMasterPanelComponent(JComponent jc, GridBagConstraints c) {
				this.jc = jc;
				// The constraints are cloned because the caller keeps changing the same object
				// (gridy++ and the filler settings) after queuing this task.
				this.gbc = (GridBagConstraints) c.clone();
			}
			@Override
			public void run() {
				masterPanel.add(jc, gbc);
				// Delete buttons are refreshed after each add, so new rows get the right state at
				// once.
				updateDeleteButtons();
				scrollPane.revalidate();
			}
		};
		
		ArrayList<K12ShareProjectLocation> projects = new ArrayList<K12ShareProjectLocation>();
		for(int i=0; i<model.getSize(); i++) {
			K12ShareProjectLocation project = null;
			if(filter != null) {
				project = (K12ShareProjectLocation) filter.filter((K12ShareProjectLocation) model.getElementAt(i));
			} else {
				project = (K12ShareProjectLocation) model.getElementAt(i);
			}
			
			if(project == null)
				continue;
			
			try {
				// Cached panels are reused, so a row keeps its preview and its state across
				// rebuilds.
				ProjectPanel panel = listedProjects.get(project); 
				projects.add(project);
				if(panel == null) {
					panel = new ProjectPanel(project);
					synchronized (listedProjects) {
						listedProjects.put(project, panel);
					}
				}
				
				MiscAWT.runInEventDispatchThread(true, false, new AddMasterPanelComponent(panel, c));
				
				c.gridy++;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		synchronized (listedProjects) {
			// Cache entries not seen in this pass are dropped, but only when fewer projects were
			// seen than are cached.
			if(projects.size() < listedProjects.size()) {
				// remove projects that are not currently visible
				ArrayList<K12ShareProjectLocation> projectsToRemove = new ArrayList<K12ShareProjectLocation>();
				for(K12ShareProjectLocation project : listedProjects.keySet())
					if(!projects.contains(project))
						projectsToRemove.add(project);
				
				for(K12ShareProjectLocation project : projectsToRemove)
					listedProjects.remove(project);
			}
		}
		
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		// The filler takes all extra vertical space, so the rows stay packed at the top when they
		// do not fill the view.
		c.weighty = 1.0;
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		filler.setPreferredSize(new Dimension(0,0));
		
		MiscAWT.runInEventDispatchThread(true, false, new AddMasterPanelComponent(filler, c));
	}

	/**
	 * Compares as sets of the filtered, non-null entries, so order and duplicates are ignored and
	 * the result depends on the locations' equals and hashCode.
	 */
	private boolean isModelEqualToSet(ListModel model, Set<K12ShareProjectLocation> set, IOLocationFilter filter) {
		Set<K12ShareProjectLocation> projects = new HashSet<K12ShareProjectLocation>();
		for(int i=0; i<model.getSize(); i++) {
			K12ShareProjectLocation project = null;
			if(filter != null) {
				project = (K12ShareProjectLocation) filter.filter((K12ShareProjectLocation) model.getElementAt(i));
			} else {
				project = (K12ShareProjectLocation) model.getElementAt(i);
			}
			if(project != null)
			projects.add(project);
		}
		
		return projects.equals(set);
	}
	
	protected void deleteProject(K12ShareProjectLocation project) {
		// The confirmation dialog is parented to the window holding the browser.
		Window dialog = SwingUtilities.getWindowAncestor(locationBrowser);
		int response = MessageDialog.showQuestionDialog(
				dialog,
				Strings.Get("MyK12SharePane.DeleteConfirmation",project.getProject().getTitle()),
				MessageDialog.CANCEL_OK_OPTIONS,
				Strings.Get("MyK12SharePane.DeleteConfirmationTitle"));		
		// An answer of 0 leaves the project in place.
		if(response == 0)
			return;

		try {
			project.getConnection().deleteProject(project.getProject());
			// The refresh reloads the model, which in turn leads to a rebuild without the deleted
			// row.
			locationBrowser.refresh(false, true, true);
			
			// The selection is cleared only when a selection listener is set and the deleted
			// project is the selected one.
			if(selectedProjectPanel != null
				&& selectionListener != null
				&& project.equals(selectedProjectPanel.projectLoc)) {
				selectionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "unselected"));
				selectedProjectPanel = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void copyToClipboard(K12ShareProjectLocation project) {
		String url = project.getProject().getPublicURL();
		// The clipboard gets the plain public URL, without the auth key.
		ClipboardManager.setClipboardContents(url);
	}

	/**
	 * The panels change at once on the event thread, and the server call then runs off it. The
	 * server call sets the stored default flag, and the panel update likewise marks the given
	 * project as default.
	 */
	protected void changeDefault(final K12ShareProjectLocation project) {
		try {
			updatePanelWithDefault(project);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {		
			@Override
			public void run() {
				try {
					project.getConnection().makeDefault(project.getProject(), true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				locationBrowser.refresh(false, false, true);
			}
		});
	}
	
	/**
	 * Rows are matched by reference identity to the given location, so only the panel built for
	 * that exact object turns bold; every other row is set to non-default. Filler components are
	 * skipped by the type check.
	 */
	private void updatePanelWithDefault(K12ShareProjectLocation project) throws IOException {
		for(int i=0; i<masterPanel.getComponentCount(); i++) {
			Component c = masterPanel.getComponent(i);
			// might be a filler...
			if(c instanceof ProjectPanel) {
				ProjectPanel pp = (ProjectPanel) c;
				if(pp.projectLoc == project) {
					pp.updateDefault(true);
				} else {
					pp.updateDefault(false);
				}
			}
		}
	}
	
	/**
	 * Ensures a trailing slash, then appends the key as a query; for example "a/b" becomes
	 * "a/b/?authKey=" followed by the user's public key.
	 */
	public static String addAuthKey(User user, String url) {
		if(!url.endsWith("/"))
			url = url + "/";
		return url + "?authKey=" + user.getPublicKey();
	}

	/**
	 * Empty visibility adjustment stops caret moves in the title area from scrolling the
	 * surrounding scroll pane.
	 */
	private static class NonAdjustingCaret extends DefaultCaret {
		@Override
		protected void adjustVisibility(Rectangle nloc) {}
	}

}
