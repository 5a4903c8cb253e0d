/*
 * Builds a Swing panel that browses a remote image catalog: a category tree on the left, a
 * wrapping grid of thumbnail buttons on the right, a search row above, and a status row below with
 * a spinner and optional insert and close buttons. The constructor starts a background read of the
 * category list. Selecting a tree node or running a search starts another background read, which
 * parses the server's line-per-field XML and hands each image record to addThumbnail through
 * MiscAWT.invokeLater. Each loadPage call, and each tree click once the categories have loaded,
 * stamps lastLoadCalled. Every LoadingCancellable compares its own time against that stamp, so a
 * newer load makes older ones stop adding results. An activity monitor thread watches the
 * BrowserThread workers in p4lThreads and shows a connection error when nothing appears in time,
 * while prepare and show wrap the panel in one cached dialog per frame.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WrapAroundFlowLayout;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <p>Used to include Pics4Learning browsing within a GUI.</p>
 * */
 
public class P4LBrowser extends JPanel {

	//different base URL at which resources are located; the "P4LBrowser.serverURL" setting points
	//the browser and the library's Pics4Learning entry at another server (e.g. a local one).
	public static final String urlBase = PreferenceManager.roaming == null ? "http://www.pics4learning.com/"
			: PreferenceManager.roaming.getString("P4LBrowser.serverURL", "http://www.pics4learning.com/");
	/**
	 * The other bases are cut out of this string. With a base of "X/", categoryBase is
	 * "X/query.xml?category=root", queryBase is "X/query.xml?query=", imageBase is "X/catalog/"
	 * and categoryQueryBase is "X/query.xml?category=". loadPage(URL, Cancellable) treats only an
	 * exact match of categoryBase as a tree load.
	 */
	public static final String categoryBase = urlBase+"query.xml?category=root";
	public static final String queryBase = categoryBase.substring(0, categoryBase.indexOf("category")) + "query=";
	public static final String imageBase = urlBase+"catalog/";
	public static final String categoryQueryBase = categoryBase.substring(0, categoryBase.indexOf("root"));
	public static final String subcategoryQuery = "&subcategory=";
	
	//time without any results after which a connection error is shown.
	public static final long thresholdErrorWait = 2500;
	
	/**
	 * Shared label for the insert button. It is read by each browser's constructor, so a new value
	 * affects only browsers built after it is set.
	 */
	static LocalizedString insertButtonText = null;
	static{
		insertButtonText = new LocalizedString.Basic("P4LBrowser.InsertImageLabel");
	}
	
	/**
	 * Set once loading of the main categories has finished.
	 * */
	private boolean mainCategoriesLoaded = false;
	
	//dialogs already prepared, keyed by their host frame.
	private static Hashtable windows = new Hashtable();
	/**
	 * Same as the three-argument form but keeps the current insert button label.
	 */
	public static LocalizedDialog prepare(JFrame parent, ActionListener actionListener){
		return prepare(parent, actionListener, null);
	}
	/**
	 * Returns the dialog cached for this parent, if there is one, without touching the listener or
	 * label. Otherwise it builds a browser with close and insert buttons, wraps it in a dialog and
	 * caches that dialog under the parent frame.
	 */
	public static LocalizedDialog prepare(JFrame parent, ActionListener actionListener, LocalizedString insertText){
		if (windows.get(parent)!= null) return (LocalizedDialog)windows.get(parent);
		final P4LBrowser browser = new P4LBrowser(true, true);
		LocalizedDialog window = new LocalizedDialog(parent, Strings.getDefaultStrings(),
				"P4LBrowser.Pics4Learning", true){
			// The proportional divider setting at 0.5 only takes effect once the split pane has a
			// size. Applying it here, after pack in show(JFrame, ActionListener), keeps a zero or
			// negative divider from collapsing the tree side on first display.
			public void show(){			
				if (browser.splitPane.getDividerLocation()<=0) browser.splitPane.setDividerLocation(0.5);			
				super.show();
			}
		};
		// The entry is cached before the content is added, so any later prepare call for the same
		// frame returns this dialog.
		windows.put(parent, window);
		
		// The browser above was already built with the old label, so this assignment applies to
		// browsers constructed later.
		if (insertText!=null)		
			insertButtonText = insertText;		
		
		if (actionListener != null) browser.addActionListener(actionListener);
		
		JPanel contentPane = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.weighty = 1;
		contentPane.add(browser, constraints);
		
		window.getContentPane().add(contentPane);
		return window;
	}
	
	/**
	 * Reuses or creates the frame's dialog, then packs, centres and shows it. The listener is used
	 * only when the dialog has to be created.
	 */
	public static void show(JFrame parent, ActionListener actionListener){
		JDialog window = (JDialog)windows.get(parent);
		if (window ==null) window = prepare(parent, actionListener);
		window.pack();
		WindowManager.centerWindow(window);
		window.show();        
	}
	
	/**
	 * Groups the worker threads so the activity monitor in startThread can enumerate them. Only
	 * BrowserThread instances in it count as pending loads.
	 */
	ThreadGroup p4lThreads = new ThreadGroup("Pics4Learning Threads");
	JTextField searchField = new LocalizedTextField();
	JIdler spinner = new JIdler();
	JLabel indicatorLabel = new JLabel(" ");
	DefaultTreeModel treeModel;
	JTree tree = new JTree();
	JScrollPane leftPanel = new JScrollPane(tree);
	JPanel mainPanel = new JPanel(new GridBagLayout());
	WrapAroundFlowLayout wrapFlowLayout = new WrapAroundFlowLayout();
	JPanel thumbPanel = new JPanel(wrapFlowLayout);
	DefaultMutableTreeNode rootNode;
	LocalizedButton searchButton = new LocalizedButton(
			Strings.getDefaultStrings(),"P4LBrowser.SearchLabel");
	/**
	 * Both size overrides pass the new width to wrapFlowLayout before laying out, so thumbnails
	 * wrap at the scroll pane's width. The horizontal scrollbar is disabled, so the layout must
	 * wrap rather than grow sideways.
	 */
	JScrollPane rightPanel = new JScrollPane(thumbPanel,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER){
		public void reshape(int x, int y, int w, int h){
			wrapFlowLayout.setMaximumWidth(w);
			super.reshape(x, y, w, h);
		}
		public void setBounds(int x, int y, int w, int h){
			wrapFlowLayout.setMaximumWidth(w);
			super.setBounds(x, y, w, h);
		}		
	};
	/**
	 * Listeners that receive the insert events, called in registration order by
	 * fireActionListeners(ActionEvent).
	 */
	Vector actionListeners = new Vector();
	JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			leftPanel, rightPanel);
	JPanel messagePanel = new JPanel(new GridBagLayout());
	JTextArea messageText = new JTextArea(3, 10);
	LocalizedTextArea infoText =
		new LocalizedTextArea("P4LBrowser.WelcomeMessage",3, 10);
	/**
	 * Copied from the constraints at 286-291. showMessage and showPanels reuse it each time they
	 * swap the content of mainPanel.
	 */
	GridBagConstraints mainPanelConstraints;
	
	/**
	 * Shared by the insert button and by the Enter key binding on each thumbnail. It fires one
	 * event per selected thumbnail.
	 */
	Action addAction = new AbstractAction(){
		public void actionPerformed(ActionEvent evt){
			fireActionListeners();
		}						
	};
	
	/**
	 * Set at the end of the constructor. The activity monitor waits for it before it starts
	 * watching.
	 */
	boolean initialized = false;
	
	/**
	 * Lays out three rows: search controls with the info text, mainPanel with the largest weight,
	 * and the status row. It then kicks off the category download and wires search and tree
	 * selection to background loads. The flags decide whether the insert and close buttons are
	 * added.
	 */
	public P4LBrowser(boolean showCloseButton, boolean showInsertButton) {
		super(new GridBagLayout());
		tree.setPreferredSize(new Dimension(220, 400));
		
		JPanel searchPanel = new JPanel(new GridBagLayout());
		GridBagConstraints searchConstraints = new GridBagConstraints();
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchConstraints.anchor = searchConstraints.WEST;
		searchConstraints.fill = searchConstraints.NONE;
		searchConstraints.weightx = 0.0;
		searchConstraints.weighty = 1.0;
		searchConstraints.insets = new Insets(10, 10, 10, 10);
		searchPanel.add(new LocalizedLabel(
				Strings.getDefaultStrings(), "P4LBrowser.SearchFieldLabel"), searchConstraints);
		searchConstraints.gridx++;
		searchConstraints.fill = searchConstraints.HORIZONTAL;
		searchConstraints.weightx = 1.0;
		searchPanel.add(searchField, searchConstraints);
		searchConstraints.gridx++;
		searchConstraints.fill = searchConstraints.NONE;
		searchConstraints.weightx = 0.0;
		searchConstraints.anchor = searchConstraints.CENTER;
		searchPanel.add(searchButton, searchConstraints);
		searchConstraints.gridy++;
		searchConstraints.gridx = 0;
		searchConstraints.gridwidth = searchConstraints.REMAINDER;
		searchConstraints.fill = GridBagConstraints.HORIZONTAL;  
		searchPanel.add(infoText, searchConstraints);
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchConstraints.fill = searchConstraints.HORIZONTAL;
		searchConstraints.weightx = 0;
		searchConstraints.weighty = 0;
		searchConstraints.gridwidth = searchConstraints.REMAINDER;
		
		// The search row gets zero weight so it keeps its preferred height, while mainPanel below,
		// with weight 10, takes the extra space.
		add(searchPanel, searchConstraints);
		
		searchConstraints.gridy++;
		searchConstraints.fill = searchConstraints.BOTH;
		searchConstraints.weightx = 10;
		searchConstraints.weighty = 10;
		add(mainPanel, searchConstraints);
		
		searchConstraints.gridy++;
		searchConstraints.fill = searchConstraints.HORIZONTAL;
		searchConstraints.weighty = 0;
		searchConstraints.weightx = 1.0;
		searchConstraints.anchor = searchConstraints.WEST;
		searchConstraints.gridwidth = searchConstraints.REMAINDER;
		searchConstraints.insets = new Insets(2, 2, 2, 2);

		
		JPanel lowerPanel = new JPanel(new GridBagLayout());
		add(lowerPanel, searchConstraints);
		
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchConstraints.weightx = 1;
		searchConstraints.weighty = 1;
		searchConstraints.anchor = searchConstraints.WEST;
		searchConstraints.fill = searchConstraints.BOTH;
		searchConstraints.gridwidth = 1;
		searchConstraints.insets = new Insets(5, 5, 5, 5);
		
		lowerPanel.add(spinner, searchConstraints);
		searchConstraints.gridx++;
		searchConstraints.weightx = 1;
		searchConstraints.fill = GridBagConstraints.HORIZONTAL;
		lowerPanel.add(indicatorLabel, searchConstraints);
		
		if (showInsertButton){
			searchConstraints.gridx++;
			searchConstraints.anchor = GridBagConstraints.EAST;
			searchConstraints.weightx = 0.0;
			searchConstraints.fill = GridBagConstraints.NONE;
			// Built from the static insertButtonText, so it carries whatever label prepare set
			// before this browser was constructed.
			LocalizedButton selectButton = new LocalizedButton(insertButtonText);
			lowerPanel.add(selectButton, searchConstraints);
			selectButton.addActionListener(addAction);
		}			
		if (showCloseButton){
			searchConstraints.gridx++;
			searchConstraints.anchor = GridBagConstraints.EAST;
			searchConstraints.weightx = 0.0;
			searchConstraints.fill = GridBagConstraints.NONE;
			LocalizedButton closeButton = new LocalizedButton(
					Strings.getDefaultStrings(), "P4LBrowser.CloseBrowser");	
			lowerPanel.add(closeButton, searchConstraints);
			closeButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					// Hides the window that contains the button rather than disposing it, so a
					// cached dialog from prepare can be shown again.
					Component comp = (Component)evt.getSource();
					Window w = SwingUtilities.getWindowAncestor(comp);
					w.setVisible(false);
				}
			});
		
		}
		
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchConstraints.fill = GridBagConstraints.BOTH;
		searchConstraints.weightx = 10;
		searchConstraints.weighty = 10;
		searchConstraints.insets = new Insets(10, 10, 10, 10);
		mainPanelConstraints = (GridBagConstraints)searchConstraints.clone();
		
		// Returning null from all three icon getters draws categories and subcategories as plain
		// text with no folder or leaf icons.
		tree.setCellRenderer(new DefaultTreeCellRenderer(){
			public Icon getLeafIcon(){
				return null;
			}
			public Icon getClosedIcon(){
				return null;
			}
			public Icon getOpenIcon(){
				return null;
			}
			public Component getTreeCellRendererComponent(JTree tree, Object value,
					boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}
		});
		
		splitPane.setOneTouchExpandable(true);
		splitPane.setContinuousLayout(true);
		splitPane.setDividerLocation(0.2);
		
		searchConstraints.gridx = 0;
		searchConstraints.gridy = 0;
		searchConstraints.fill = searchConstraints.HORIZONTAL;
		searchConstraints.weightx = 1;
		messagePanel.add(messageText, searchConstraints);
		messageText.setEditable(false);
		messageText.setOpaque(false);
		messageText.setLineWrap(true);
		messageText.setWrapStyleWord(true);
		messageText.setFont(new Font("Default", Font.PLAIN, 12));
		
		infoText.setEditable(false);
		infoText.setOpaque(false);
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setTabSize(3);
		infoText.setFont(new Font("Default", Font.PLAIN, 12));
		
		Dimension size = new Dimension(440, 300);
		splitPane.setPreferredSize(size);
		splitPane.setMinimumSize(size);
		
		// The tree itself is filled asynchronously. loadTree only queues node insertions via
		// MiscAWT.invokeLater, and these use treeModel and rootNode, which are assigned further
		// down in this constructor.
		loadPage(categoryBase);
		
		ActionListener searchActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A plain Thread, not a BrowserThread, so the activity monitor does not count a
				// search as a pending load.
				Thread loadThumbs = new Thread(p4lThreads, "Searching Pics4Learning") {
					public void run() {
						searchFor(searchField.getText());
					}
				};
				startThread(loadThumbs);
			}
		};
		searchField.addActionListener(searchActionListener);
		searchButton.addActionListener(searchActionListener);
		
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			public void treeCollapsed(TreeExpansionEvent evt) {
				resetTreeSize();
			}
			public void treeExpanded(TreeExpansionEvent evt) {
				resetTreeSize();
			}
		});
		
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent evt) {
				// Clearing the selection, as searchFor does, also raises this event. The early
				// return keeps that from starting a load.
				if (tree.getSelectionCount()==0) return;
				final long loadTime = System.currentTimeMillis();
				// Not stamped while the main categories load, so a click does not cut the tree short.
				if (mainCategoriesLoaded) lastLoadCalled = loadTime;
				Thread changeThumbs = new P4LBrowser.BrowserThread(p4lThreads, "Loading Thumbnails") {
					public void run() {
						String urlString = null;
						try {
							DefaultMutableTreeNode node =
								(DefaultMutableTreeNode)tree.getSelectionPath().getLastPathComponent();
							// A node whose parent is not the root is a subcategory. For category
							// "Citrus Fruits" and subcategory "Oranges" the URL becomes
							// categoryQueryBase + "Citrus Fruits&subcategory=Oranges", and
							// loadThumbnails then turns the spaces into %20.
							if (node.getParent() != rootNode) {
								DefaultMutableTreeNode categoryNode =
									(DefaultMutableTreeNode)node.getParent();
								String category = categoryNode.toString();
								String subcategory = node.toString();
								urlString = categoryQueryBase + category + subcategoryQuery + subcategory;
							} else {
								String category = node.toString();
								urlString = categoryQueryBase + category;
							}
							// The cancellable carries this click's time, so a later click or
							// search cancels it through lastLoadCalled.
							loadThumbnails(urlString, new LoadingCancellable(loadTime));
							showPanels();
						} catch (Exception err) {
							showErrorPanel(urlString, err, true);
						}
					}
				};
				startThread(changeThumbs);	
			}//end fcn valueChanged()
		});
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		
		rootNode = new DefaultMutableTreeNode("Categories");
		// treeModel is never assigned earlier, so this always creates the model and attaches it to
		// the tree before the root is set.
		if (treeModel == null){
			treeModel = new DefaultTreeModel(rootNode);
			tree.setModel(treeModel);
		}
		treeModel.setRoot(rootNode);        
		initialized = true;
	}//end cons()
	
	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}
	
	public void removeActionListener(ActionListener listener) {
		actionListeners.remove(listener);
	}
	
	/**
	 * Walks the thumbnail panel, casting each child to ImageButton, and fires one event per
	 * selected button with its text as the command.
	 */
	protected void fireActionListeners() {	
		for (int i = 0; i < thumbPanel.getComponentCount(); i++) {
			ImageButton button = ((ImageButton)thumbPanel.getComponent(i));
			if (button.isSelected()) {
				fireActionListeners(new ActionEvent(
						button, 0, button.getText()));
			}
		}
	}
	
	/**
	 * Calls the listeners on the calling thread, in the order they were added.
	 */
	protected void fireActionListeners(ActionEvent evt) {
		for (int i = 0; i < actionListeners.size(); i++) {
			((ActionListener)actionListeners.elementAt(i)).actionPerformed(evt);
		}
	}
	
	/**
	 * Clears the tree selection so no category appears active while the search results load. The
	 * query is appended as given and is encoded later in loadThumbnails(String).
	 */
	protected void searchFor(String query){
		MiscAWT.invokeLater(new Runnable(){
			public void run(){
				tree.setSelectionRows(new int[0]);
			}
		});
		loadPage(queryBase + query);
	}
	
	/**
	 * Time of the latest load request. Each LoadingCancellable with an older time reports itself
	 * cancelled.
	 */
	long lastLoadCalled = 0;
	
	/**
	 * Stamps a new load time, then runs the load. On failure, a failed category load replaces the
	 * whole main panel, while a failed search replaces only the thumbnail area, following the
	 * startsWith(categoryBase) test.
	 */
	protected boolean loadPage(String url) {
		try{
			long time = System.currentTimeMillis();
			lastLoadCalled = time;
			loadPage(new URL(url), new LoadingCancellable(lastLoadCalled));
			showPanels();
			return true;
		} catch (Exception err){
			showErrorPanel(url, err, !url.startsWith(categoryBase));
			return false;
		}
	}
	
	/**
	 * Dispatches on the exact category URL: that one builds the tree on its own thread, and
	 * anything else loads thumbnails on the calling thread. It returns true even when the load
	 * failed in a way it handled itself.
	 */
	protected boolean loadPage(URL url, Cancellable cancellable) {
		if (url.toString().equals(categoryBase)){
			loadTree(url, cancellable);
		} else{ 
			try{
				// Goes through the String overload so spaces and quotes are escaped. It falls back
				// to the raw URL only if the escaped string will not parse.
				loadThumbnails(url.toString(), cancellable);
			} catch (MalformedURLException err){
				loadThumbnails(url, cancellable);
			}
		}
		return true;
	}
	
	/**
	 * Logs the exception and shows a generic localized error. The url argument is not part of the
	 * message.
	 */
	protected void showErrorPanel(String url, Exception err, boolean thumbnailsOnly){
		ErrorManager.println(err);
		showMessage(Strings.Get("P4LBrowser.ErrorLoadingPageMessage"),
				thumbnailsOnly);		
	}
	
	/**
	 * Re-posts itself when called off the event dispatch thread, so callers on worker threads can
	 * use it directly.
	 */
	protected void showMessage(final String message, final boolean rightSideOnly) {
		if (!SwingUtilities.isEventDispatchThread()){
			MiscAWT.invokeLater(new Runnable(){
				public void run(){
					showMessage(message, rightSideOnly);
				}
			});
			return;
		}
		// The leading newline keeps the text from starting flush against the top edge of its area.
		messageText.setText("\n"+message);
		// Unless rightSideOnly is set, it replaces the whole main panel. Otherwise the
		// split pane is restored and the message goes into the thumbnail area.
		if (!rightSideOnly) {
			mainPanel.removeAll();
			mainPanel.add(messageText, mainPanelConstraints);
			mainPanel.repaint();
		} else {
			showPanels();
			thumbPanel.removeAll();
			thumbPanel.add(messageText);
		}
	}
	
	/**
	 * Puts the split pane back into mainPanel if a message replaced it. Otherwise it does nothing,
	 * so repeated calls from the tree loop cost only the ancestor check.
	 */
	protected void showPanels() {
		if (!SwingUtilities.isEventDispatchThread()){
			MiscAWT.invokeLater(new Runnable(){
				public void run(){
					showPanels();
				}
			});
			return;
		}
		if (!mainPanel.isAncestorOf(splitPane)) {
			mainPanel.removeAll();
			mainPanel.add(splitPane, mainPanelConstraints);
			mainPanel.repaint();
			splitPane.revalidate();
			resetTreeSize();
		}
	}
	
	/**
	 * Sizes the tree to its visible rows so the scroll pane's scrollbar matches expansions and
	 * collapses.
	 */
	protected void resetTreeSize() {
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					resetTreeSize();
				}
			});
			return;
		}
		Dimension dim = tree.getPreferredSize();
		// getRowHeight can be zero or less when the renderer decides row heights. The height then
		// falls back to 15 pixels per row, so 12 rows give 180.
		dim.height = tree.getRowCount()*tree.getRowHeight();
		if (dim.height == 0)
			dim.height = 15*tree.getRowCount();
		tree.setPreferredSize(dim);
		// Scrolls a tenth of the visible height per unit, but never less than 5 pixels. A
		// 300-pixel view gives 30 and a 40-pixel view gives 5.
		leftPanel.getVerticalScrollBar().setUnitIncrement(Math.max(5, leftPanel.getHeight() / 10));
		leftPanel.revalidate();
	}
	
	/**
	 * Starts the spinner and status text, then reads the category list on a BrowserThread. It
	 * returns at once, and the nodes appear as the deferred insertions run.
	 */
	protected void loadTree(final URL url, final Cancellable cancellable) {
		try {
			/*
			 *    <categories>
			 *    <category name="Citrus Fruits">
			 *    <subcategory name="Grapefruits" />
			 *    <subcategory name="Oranges" />
			 *    
			 **/
			Thread loadTree =
				new P4LBrowser.BrowserThread(p4lThreads, "Loading Main Categories") {
				public void run() {
					BufferedReader br = null;
					try{
						br = new BufferedReader(
								new InputStreamReader(url.openStream()));
						DefaultMutableTreeNode category = null; 
						// catCtr is the insert position of the next category under the root, and
						// subCtr the position of the next subcategory under the current category.
						// subCtr restarts at zero for each new category.
						int catCtr = 0, subCtr = 0;
						String line = br.readLine();
						while (line != null) {//for each line until EOF
							line = line.trim();
							// Checked once per line, so a newer load stops the tree from growing
							// partway through.
							if (cancellable != null && cancellable.isCancelled()){
								return;
							}
							if (line.startsWith("<category")) {
								/*
								 *         <category name="Citrus Fruits">
								 *         01234567890...
								 **/
								category = new DefaultMutableTreeNode(parseTag(line), true);
								// Final copies are needed because the Runnable runs later, after
								// category and the counters have moved on.
								final DefaultMutableTreeNode newCategory = category;
								final int catIndex = catCtr++;
								MiscAWT.invokeLater(new Runnable(){
									public void run(){
										treeModel.insertNodeInto(newCategory, rootNode, catIndex);
										TreePath categoryPath = new TreePath(newCategory.getPath());
										tree.scrollPathToVisible(categoryPath);
									}
								});
								subCtr = 0;
							} else if (line.startsWith("<subcategory")) {
								/*      <subcategory name="Oranges" />
								 *      0123456789012...
								 */
								final DefaultMutableTreeNode subcategory = 
									new DefaultMutableTreeNode(parseTag(line), true);
								final DefaultMutableTreeNode parentCategory = category;
								final int subIndex = subCtr++;
								MiscAWT.invokeLater(new Runnable(){
									public void run(){
										treeModel.insertNodeInto(subcategory, parentCategory, subIndex);
									}
								});
							}
							// Runs after each line, so the split pane replaces any message as soon
							// as the first lines arrive.
							showPanels();
							line = br.readLine();
						}//end while
					} catch (Exception connectErr){
						ErrorManager.println(connectErr);
						// Passing false shows the error across the whole main panel, since there
						// is no tree to keep.
						showConnectionError(false);
					} finally {
						if (br != null) try { br.close(); } catch (Exception closeErr){}
						resetTreeSize();
						// Set even after an error or a cancel. From then on, tree clicks stamp
						// lastLoadCalled and so can cancel earlier thumbnail loads.
						mainCategoriesLoaded = true;
						stopSpinner();
					}
				}//end run()
			};//end thread
			
			spinner.start();
			MiscAWT.invokeLater(new Runnable(){
				public void run(){
					indicatorLabel.setText(Strings.Get("P4LBrowser.LoadingMainCategoriesMessage"));
				}
			});
			startThread(loadTree);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	
	// NOTE: loadThumbnails will not load URLs containing a space, so replace spaces is to be anticipated
	protected void loadThumbnails(String urlString, Cancellable cancellable) throws MalformedURLException {
		// For example "a b's" becomes "a%20b\'s" before being parsed as a URL.
		urlString = MiscIO.replaceText(urlString, " ", "%20");
		urlString = MiscIO.replaceText(urlString, "\'", "\\\'");
		loadThumbnails(new URL(urlString), cancellable);
	}
	
	/**
	 * Reads one image record at a time. Each record is the block of lines between an "<image>"
	 * line and a "</image>" line, joined with newlines. Each record is queued as a
	 * ThumbnailCreator, so parsing and adding happen later, away from the network read.
	 */
	protected void loadThumbnails(URL url, final Cancellable cancellable) {
		BufferedReader br = null;
		try {
			// The stream is opened before the spinner starts, so a connection failure goes
			// straight to the catch blocks.
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			spinner.start();
			indicatorLabel.setText(Strings.Get("P4LBrowser.LoadingThumbnailsMessage"));
			
			String line = br.readLine();
			// The panel is cleared through the same deferred queue as the thumbnails. Because it
			// is queued first, old thumbnails are removed before new ones are added.
			MiscAWT.invokeLater(new Runnable(){
				public void run(){
					thumbPanel.removeAll();
					rightPanel.getVerticalScrollBar().setValue(0);
				}
			});
			while (line != null) {//for each line until EOF
				line = line.trim();
				/*
				 *    <images>
				 *    <image>
				 *    <photographer>Procurement</photographer>
				 *    <date>June 2003</date>
				 *    <caption>FPO:</caption>
				 *    <src>http://www.pics4learning.com/catalog/ciaimages/arc_inorg.jpg</src>
				 *    <src1>http://www.pics4learning.com/catalog/ciaimages/si22larg.jpg</src1>
				 *    <src2>http://www.pics4learning.com/catalog/thumb2/ciaimages/arc_inorg.jpg</src2>
				 *    </image>
				 *    ...
				 *    </images>
				 *    (one field per line)
				 */
				if (line.startsWith("<image>")) {
					String info = "";
					line = br.readLine().trim();
					while (line != null && !line.startsWith("</image>")) {
						info += line + "\n";
						line = br.readLine();
						if (line != null)
							line = line.trim();
					}
					// Checked per record, so once a newer load starts, this one stops reading and
					// queues nothing more.
					if (cancellable != null && cancellable.isCancelled()){
						return;
					}
					ThumbnailCreator creator = new ThumbnailCreator(info);
					creator.cancellable = cancellable;
					MiscAWT.invokeLater(creator);
				}
				line = br.readLine();
			}//end while
		} catch (ConnectException e){
			showMessage(Strings.Get("P4LBrowser.Pics4LearningAccessError1") +
					"\n" + e.getLocalizedMessage() +
					"\n\n\n" + Strings.Get("P4LBrowser.Pics4LearningAccessError2"),
					true);
			
		} catch (Exception e) {
			ErrorManager.println(e);
			// Other failures are rethrown. The tree-selection thread and loadPage(String) catch
			// them and show the error panel.
			throw new RuntimeException(e);
		} finally {
			if (br != null) try { br.close(); } catch (Exception e2){}
			stopSpinner();
		}
	}//end fcn loadThumbnails
	
	/**
	 * Rechecks the cancellable when it finally runs, because queued records from an older load may
	 * run after a newer load has started.
	 */
	class ThumbnailCreator implements Runnable{
		final String thumbnailInfo;
		Cancellable cancellable = null;
		public ThumbnailCreator(String thumbnailInfo){
			this.thumbnailInfo = thumbnailInfo;
		}
		public void run(){
			if (cancellable != null && cancellable.isCancelled()) return;
			addThumbnail(thumbnailInfo);
		}
	}
	
	/**
	 * The single activity monitor, replaced only when the previous one has ended.
	 */
	Thread idleWatcher = null;
	
	/**
	 * Starts the worker, then makes sure a monitor is running. The monitor exits on the first pass
	 * that finds no live BrowserThread in p4lThreads.
	 */
	private void startThread(Thread thread){
		thread.start();
		if (idleWatcher==null || !idleWatcher.isAlive()) {
			idleWatcher = new Thread(p4lThreads, "Activity Monitor"){
				public void run(){
					//allow the tree and the thumbnail panel to be created.
					boolean created = false;
					// Polls every 100 ms until the constructor has finished and both components
					// exist.
					while (!initialized || !created){
						try{
							Thread.sleep(100);
						} catch (InterruptedException exc){
							Thread.yield();
						}
						try{
							if (thumbPanel != null && tree!=null){
								created = true;
							}
						} catch (Exception err){
							ErrorManager.println(err);
							created = false;
						}
					}
					long lastUpdated = System.currentTimeMillis();
					// Resized whenever the group grows, so enumerate can report every active
					// thread.
					Thread[] all = new Thread[p4lThreads.activeCount()];
					// Starting at 1 makes the loop run at least once.
					int numThreads = 1;
					while (numThreads > 0) {
						if (p4lThreads.activeCount()>all.length)
							all = new Thread[p4lThreads.activeCount()];
						int count = p4lThreads.enumerate(all);
						numThreads = 0;
						for (int i = 0; i < count; i++) {
							if (all[i] instanceof P4LBrowser.BrowserThread)
								numThreads++;
						}
						try{
							// Any thumbnail or any top-level category counts as a result. Once the
							// tree has categories, every pass refreshes lastUpdated, so the error
							// can only fire while both the tree and the thumbnail panel are empty.
							if (thumbPanel !=null && tree!=null && 
									(thumbPanel.getComponentCount()>0 ||
											tree.getModel().getChildCount(tree.getModel().getRoot())>0)){
								lastUpdated = System.currentTimeMillis();//have some results
							}
						} catch (NullPointerException e){
							//ignored; checked again on the next pass.
						}
						// With a 2500 ms threshold and a poll every 1250 ms, the error first shows
						// on a pass more than 2500 ms after the last result. The check runs on
						// every such pass, so the message can be set again and again.
						if (numThreads>0 && (System.currentTimeMillis()-lastUpdated)>thresholdErrorWait){
							showConnectionError(true);
						}
						try {
							Thread.sleep(thresholdErrorWait/2);
						}catch (InterruptedException exc) {
							Thread.yield();	
						}					
					}
				}//end run
			};//end idleWatcher
			idleWatcher.start();
		}
	}
	
	/**
	 * Also replaces the welcome text with a short error. onlyRightSide decides whether the long
	 * message fills the thumbnail area or the whole main panel.
	 */
	protected void showConnectionError(final boolean onlyRightSide){
		MiscAWT.invokeLater(new Runnable(){
			public void run(){
				infoText.setText(Strings.Get("P4LBrowser.Pics4LearningConnectionErrorMessage"));
				showMessage(
						Strings.Get("P4LBrowser.Pics4LearningConnectionError1a")+
						"\n\n" + Strings.Get("P4LBrowser.Pics4LearningConnectionError1b") +
						"\n\n" + Strings.Get("P4LBrowser.Pics4LearningConnectionError2") +
						"\n\n" + Strings.Get("P4LBrowser.Pics4LearningConnectionError3"),
						onlyRightSide);
			}
		});
	}
	
	/**
	 * Clears the status text only if the spinner reports that it is no longer running after this
	 * stop.
	 */
	protected void stopSpinner(){
		if (!SwingUtilities.isEventDispatchThread()){
			MiscAWT.invokeLater(new Runnable(){
				public void run(){
					stopSpinner();
				}
			});
			return;
		}
		spinner.stop();
		if (!spinner.isRunning())
			indicatorLabel.setText(" ");
	}
	
	/**
	 * Returns the text between the first two double quotes, so `<category name="Citrus Fruits">`
	 * gives "Citrus Fruits". It returns null when no closing quote follows.
	 */
	protected static String parseTag(String tag) {
		try {
			String result = tag.substring(tag.indexOf("\"") + 1);
			result = result.substring(0, result.indexOf("\""));
			return result;
		} catch (Exception err) {
			return null;
		}
	}
	
	/**
	 * Keeps letters, digits and the characters / : . ? & _ = as they are, drops carriage returns,
	 * and writes every other character as % plus unpadded hex. A space becomes %20, '-' becomes
	 * %2d and a newline becomes %a.
	 */
	public static String encodeURL(String address) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < address.length(); i++) {
			char currChar = address.charAt(i);
			if (Character.isLetterOrDigit(currChar) || currChar == '/' ||
					currChar == ':' || currChar == '.' || currChar == '?' ||
					currChar == '&' || currChar=='_' || currChar == '=') {
				buffer.append(currChar);
			} else if (currChar != '\r') {
				buffer.append("%" + Integer.toHexString(currChar));
			}			
		}//next i
		return buffer.toString();
	}
	
	/**
	 * Turns a category or search URL into a display title by dropping the base and capitalising
	 * the first character and every character after a space. "…query=citrus fruits" gives the
	 * search label followed by "Citrus Fruits". Any other URL gives null.
	 */
	public static String translateURL(URL url, boolean includeCategory) {
		String result = url.toString();
		if (result.startsWith(categoryBase)) {
			result = result.substring(categoryBase.length());
			byte[] data = result.getBytes();
			for (int i = 0; i < data.length; i++) {
				// Works on the platform-default bytes, and 32 is the space character.
				if (i == 0 || data[i - 1] == 32) {
					data[i] = (byte)Character.toUpperCase((char)data[i]);
				}
			}//next i
			result = new String(data);
			return result;
		} else if (result.startsWith(queryBase)) {
			result = result.substring(queryBase.length());
			byte[] data = result.getBytes();
			for (int i = 0; i < data.length; i++) {
				if (i == 0 || data[i - 1] == 32) {
					data[i] = (byte)Character.toUpperCase((char)data[i]);
				}
			}//next i
			result = new String(data);
			return new String(Strings.Get("P4LBrowser.SearchForMessage") + result);
		} else
			return null;
	}
	
	/**
	 * Parses one record into an ImageButton, then queues the step that adds it to the panel.
	 * Locking on thumbPanel keeps concurrent callers from interleaving these steps.
	 */
	public void addThumbnail(String info) {
		synchronized(thumbPanel){
			// A one-element array lets the inner Runnable and the catch block both see the button
			// assigned inside the try.
			final JComponent[] holder = new JComponent[1];
			try {
				holder[0] = parseKeys(info);
				MiscAWT.invokeLater(new Runnable(){
					public void run(){
						thumbPanel.add(holder[0]);
						thumbPanel.validate();
						int index = thumbPanel.getComponentCount()-1;
						// Scans back from the end to find the new button. The previous child is
						// then linked to it, so focus traversal follows the thumbnails in display
						// order.
						while (thumbPanel.getComponent(index)!=holder[0]){
							index--;
						}
						if (index>0){
							((JComponent)thumbPanel.getComponent(index-1)).
							setNextFocusableComponent(thumbPanel.getComponent(index));
						}
						rightPanel.getVerticalScrollBar().setUnitIncrement(
								Math.max(5, rightPanel.getHeight() / 10));						
					}
				});
			} catch (Exception err) {
				// A null holder means parsing failed, so the raw record is printed. Otherwise the
				// button was built and its image source is reported.
				if (holder[0]==null)
					System.err.println("Error parsing the following information:\n************\n"+info+"\n");
				else
					System.err.println("Error loading the image \"" +
						holder[0].getClientProperty("src")+"\":");
				ErrorManager.println(err);
			}
		}
	}
	
	/**
	 * Returns the default when the client property is missing or only whitespace.
	 */
	public static String parseProperty(ImageButton button, String property, String defaultAnswer){
		String data = (String)button.getClientProperty(property);
		if (data == null || data.trim().length() == 0) {
			data = defaultAnswer;
		}
		return data;
	}
	
	protected IBListener imageButtonListener = new IBListener();
	class IBListener extends MouseAdapter implements FocusListener{
		
		/**
		 * Scrolls the thumbnail viewport to a newly focused button when its top-left corner is
		 * outside the visible area, so keyboard traversal keeps the focused thumbnail in view.
		 */
		public void focusGained(FocusEvent e){
			JViewport view = rightPanel.getViewport();
			Point p = e.getComponent().getLocation();
			if (!view.getViewRect().contains(p.x, p.y)) view.setViewPosition(p);
		}
		
		public void focusLost(FocusEvent e){}
		
		/**
		 * Any press shows the button's details in the info text. A press with a click count above
		 * one also sends an event, using the button label as the command.
		 */
		public void mousePressed(MouseEvent e){
			ImageButton i = (ImageButton)e.getSource();
			String newText = "";
			newText += "\n" + Strings.Get("P4LBrowser.ImageNameLabel" ,
			parseProperty(i, "name", "untitled")) +
			" ("+parseProperty(i, "width", " ?")+" x "+
			parseProperty(i, "height", " ?")+" pixels).";
			newText += "\n" + Strings.Get("P4LBrowser.PhotographerLabel",
			parseProperty(i, "photographer", "unknown"))+
			". \t" + Strings.Get("P4LBrowser.DateLabel",
			parseProperty(i, "date","unknown")) + ".";
			newText += "\n" + Strings.Get("P4LBrowser.LocationLabel",			
			parseProperty(i, "location", "unknown")) + ".";
			newText += "\n" + Strings.Get("P4LBrowser.DescriptionLabel" ,
			parseProperty(i, "caption", ""));
			infoText.setText(newText);
			if (e.getClickCount()>1) fireActionListeners(
					new ActionEvent(i, 0, i.getLabel()));			
		}
	}//end class IBListener
	
	/**
	 * Each "<key>value</key>" in the record becomes a client property on the new button. A value
	 * may span several lines, which are joined without separators until the closing tag appears.
	 * For example "<caption>FPO:</caption>" stores "FPO:" under "caption".
	 */
	protected ImageButton parseKeys(String info) {
		try {
			Hashtable itemInfo = new Hashtable();
			BufferedReader br = new BufferedReader(new StringReader(info));
			String line = br.readLine();
			String key = null;
			String value = null;
			String lineSoFar = "";
			while (line != null) {
				lineSoFar += line;
				lineSoFar = lineSoFar.trim();
				if (key == null && lineSoFar.charAt(0) == '<') {
					lineSoFar = lineSoFar.substring(1);
					key = lineSoFar.substring(0, lineSoFar.indexOf(">"));
					lineSoFar = lineSoFar.substring(key.length() + 1);
				}
				if (lineSoFar.indexOf("</" + key + ">") != -1) {
					value = lineSoFar.substring(0, lineSoFar.indexOf("</" + key + ">"));
					// Web addresses have their spaces replaced with %20 before being stored.
					if (value.startsWith("http:/"))
						value = MiscIO.replaceText(value, " ", "%20");
					itemInfo.put(key, value);
					lineSoFar = "";
					key = null;
				}
				line = br.readLine();
			}//end while
			// thumbwidth, thumbheight, thumbsrc and name are the fields the button needs. A
			// missing or non-numeric size makes parseInt throw, and addThumbnail catches that.
			int width =
				Integer.parseInt((String)itemInfo.get("thumbwidth"));
			int height =
				Integer.parseInt((String)itemInfo.get("thumbheight"));
			ImageButton button = new ImageButton(
					(String)itemInfo.get("thumbsrc"),
					(String)itemInfo.get("name"),
					width, height,
					p4lThreads);
			button.addMouseListener(imageButtonListener);
			
			InputMap inputMap = button.getInputMap();
			// Enter on a focused thumbnail runs addAction. The action object also serves as its
			// own ActionMap key.
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
					addAction);
			
			ActionMap actionMap = button.getActionMap();
			actionMap.put(addAction, addAction);
			
			Enumeration keys = itemInfo.keys();
			while (keys.hasMoreElements()) {
				key = (String)keys.nextElement();
				button.putClientProperty(key, itemInfo.get(key));
			}
			button.setToolTipText(parseProperty(button, "caption", ""));
			button.addFocusListener(imageButtonListener);
			return button;
		} catch (IOException err) {
			ErrorManager.println(err);
			throw new RuntimeException(Strings.Get("P4LBrowser.ImageInformationError"));
		}
	}//end fcn parseKeys		
	
	/**
	 * Marks loader threads so the activity monitor can tell pending loads apart from other threads
	 * in the group.
	 */
	class BrowserThread extends Thread {
		public BrowserThread(ThreadGroup group, String name){
			super(group, name);
		}
		public String toString(){
			String origToString = super.toString();
			return "Browser " + origToString;		
		}
	}//end inner class BrowserThread
	
	class LoadingCancellable implements Cancellable{
		
		/**
		 * The lastLoadCalled value current when this load began.
		 */
		long t;
		
		boolean cancelled = false;
		boolean finished = false;
		Vector cancelListeners = new Vector();
		
		public LoadingCancellable(long t){
			this.t = t;
		}
		public void removeCancelListener(ChangeListener listener){
			cancelListeners.remove(listener);
		}
		/**
		 * Returns true only on the first call. No code shown here calls it.
		 */
		public boolean finish(){
			if (finished) return false;
			finished = true;
			return true;
		}
		public boolean isFinished(){
			return finished;
		}
		/**
		 * Returns true only on the first call. That call notifies the cancel listeners once, and
		 * later calls do nothing.
		 */
		public boolean cancel(){
			if (cancelled) return false;
			cancelled = true;
			fireCancelListeners();
			return true;
		}
		public boolean isCancelled(){
			// A load counts as cancelled once a later loadPage call or category click has stamped
			// lastLoadCalled with a newer time. Older loads then stop adding results on their own,
			// with no explicit cancel call.
			return lastLoadCalled>t || cancelled;
		}
		public void addCancelListener(ChangeListener listener){
			// The same listener is never added twice.
			if (!cancelListeners.contains(listener)) cancelListeners.add(listener);
		}
		/**
		 * An exception from one listener is printed, and the remaining listeners are still called.
		 */
		protected void fireCancelListeners(){
			ChangeListener currListener;
			for (int i=0; i<cancelListeners.size(); i++){
				currListener= (ChangeListener)cancelListeners.get(i);
				try{
					currListener.stateChanged(new ChangeEvent(this));
				} catch (Exception err2){
					err2.printStackTrace();
				}
			}
		}
	}
	
	
}//end class P4LBrowser
