/*
 * Builds a Swing panel for choosing a library's default home category, or, in display-only mode, a
 * label that just shows it. The library panel's "lists.updated" event drives `update`, and
 * `status` decides what happens: load the list, re-sync the selection, or refresh the label.
 * Loading runs on a SwingWorker. It builds a tree of local and server categories up to four levels
 * deep, flattens it into a combo box model, and swaps that combo in for the feedback panel. Action
 * listeners hear user selection changes but not the programmatic ones from `updateSelection`, and
 * change listeners fire each time a load completes.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.BetterAquaComboBoxUI;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.RendererCallback;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

public class LibraryCategoryChooser extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returned by getLabel so a caller can place it beside this panel.
	 */
	private LocalizedLabel defaultHomeLabel = new LocalizedLabel("LibraryCategoryChooser.defaultHomeLabel");
	/**
	 * Stays null until a background load finishes in done(). updateLocale tests this null to know
	 * whether the combo exists, and getSelectedCategory needs it set.
	 */
	private LocalizedComboBox defaultHomeCombo = null;
	private LibraryFeedbackPanel libraryFeedbackPanel = new LibraryFeedbackPanel();

	private LibraryPanel libraryPanel;
	
	/**
	 * Lifecycle: NOT_INITIALIZED becomes INITIALIZING while the worker runs, then INITIALIZED once
	 * the combo is shown. A failed load returns to NOT_INITIALIZED. DISPLAY_ONLY is set only in
	 * the constructor.
	 */
	private enum Status {
		NOT_INITIALIZED,
		INITIALIZING,
		INITIALIZED,
		DISPLAY_ONLY,
	}
	
	private Status status = Status.NOT_INITIALIZED;

	/**
	 * Held in a HashSet, so adding the same listener twice registers it once, and notification
	 * order is unspecified.
	 */
	private HashSet<ChangeListener> changeListeners = new HashSet<ChangeListener>();
	private HashSet<ActionListener> actionListeners = new HashSet<ActionListener>();
	
	/**
	 * Cleared by updateSelection around its setSelectedItem call so that syncing from the document
	 * does not reach action listeners.
	 */
	private boolean fireActionListeners = true;

	/**
	 * Has a null resource object and depth 0, so its name is the localized library home header.
	 * compareTo sorts it first, which puts it at index 0 of every loaded model.
	 */
	private final LibraryCategory ROOT = new LibraryCategory(null, 0);

	/**
	 * Added to the panel only in display-only mode.
	 */
	private LocalizedLabel categoryDisplayLabel = new LocalizedLabel();

	public LibraryCategoryChooser(LibraryPanel libraryPanel, boolean displayOnly) {
		this.libraryPanel = libraryPanel;

		// Events arriving while INITIALIZING are ignored, so only one load runs at a time.
		// Display-only panels ignore them too.
		libraryPanel.addPropertyChangeListener("lists.updated", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(status == Status.NOT_INITIALIZED) {
					update(false);
				}
				else if(status == Status.INITIALIZED) {
					update(true);
				}
				//else still initializing or display-only
			}
		});

		setOpaque(false);
		
		// Display-only mode holds just the stretched label. Otherwise the feedback panel shows
		// until the combo replaces it.
		if(displayOnly) {
			setLayout(new GridBagLayout());
			categoryDisplayLabel.setOpaque(false);
			add(categoryDisplayLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			status = Status.DISPLAY_ONLY;
		}
		else {
			add(libraryFeedbackPanel);
		}
	}
	
	public LocalizedLabel getLabel() {
		return defaultHomeLabel;
	}

	public JPanel getPanel() {
		return this;
	}

	/**
	 * With force true, status drops to NOT_INITIALIZED and the combo gives way to the feedback
	 * panel, so the NOT_INITIALIZED branch below starts a full reload.
	 */
	public void update(boolean force) {
		if(force) {
			status = Status.NOT_INITIALIZED;
			
			//Reset and re-add feedback panel...
			remove(defaultHomeCombo);
			add(libraryFeedbackPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		
		if(status == Status.NOT_INITIALIZED) {
			// A fresh TaskDescription resets the feedback panel before the loading message is
			// added.
			libraryFeedbackPanel.setTaskDescription(new TaskDescription());
			libraryFeedbackPanel.addMessage(new LocalizedString.Basic("LibraryCategoryChooser.defaultHomeInitMessage"));

			// Returns at once; the combo appears later in the worker's done().
			updateLibraryComboBoxModel();
		}
		else if(status == Status.INITIALIZED) {
			// The list is already loaded, so only the selection is brought in line with the
			// document's default.
			updateSelection();
		}
		else if(status == Status.DISPLAY_ONLY) {
			updateDisplayOnlyLabel();
		}
	}

	public void addListUpdateListener(ChangeListener listener) { this.changeListeners.add(listener); }
	
	/**
	 * Called from done() after the new combo is in place and status is INITIALIZED.
	 */
	private void fireChangeListeners(){
		ChangeEvent e = new ChangeEvent(this);
		for(ChangeListener l : changeListeners){
			l.stateChanged(e);
		}
	}

	public void addActionListener(ActionListener listener) { this.actionListeners.add(listener); }
	
	private void fireActionListeners(){
		if(fireActionListeners == true) {
			ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selection changed");
			for(ActionListener l : actionListeners){
				l.actionPerformed(e);
			}
		}
	}
	
	/**
	 * Needs a finished load. When nothing is selected, the model answers with ROOT rather than
	 * null.
	 */
	public LibraryCategory getSelectedCategory() {
		return (LibraryCategory) defaultHomeCombo.getSelectedItem();
	}

	public LibraryCategory getRoot() { return ROOT; }
	
	/**
	 * The != is an identity check. It works because getEquivalentLibraryCategory returns the
	 * model's own element, or the new element it just installed.
	 */
	private void updateSelection() {
		ResourceObject defaultHomeObject = ProjectEditor.getDefaultLibraryCategory(libraryPanel.getApplicationFrame().getDocumentNodeRoot(), libraryPanel);
		LibraryCategory selectedCategory = getEquivalentLibraryCategory(defaultHomeObject);
		
		if(selectedCategory != defaultHomeCombo.getSelectedItem()) {
			fireActionListeners = false;
			defaultHomeCombo.setSelectedItem(selectedCategory);
			fireActionListeners = true;
		} //else we're already at the right category
	}

	/**
	 * A document with no default category shows ROOT's trimmed header.
	 */
	private void updateDisplayOnlyLabel() {
		ResourceObject defaultHomeObject = ProjectEditor.getDefaultLibraryCategory(libraryPanel.getApplicationFrame().getDocumentNodeRoot(), libraryPanel);
		String text = "";
		if(defaultHomeObject == null) {
			text = ROOT.getDisplayName(false);
		}
		else {
			text = defaultHomeObject.getName();
		}
		
		categoryDisplayLabel.setText(text);
	}
	
	/**
	 * Matches on the trimmed display name, and the first match wins. For example, an entry "
	 * Animals" at depth 2 matches an object named "Animals". A null object maps to index 0, which
	 * is ROOT.
	 */
	private LibraryCategory getEquivalentLibraryCategory(ResourceObject dummyObject) {
		LibraryComboBoxModel model = (LibraryComboBoxModel) defaultHomeCombo.getModel();

		if(dummyObject != null) {

			for(int i = 0; i < model.getSize(); i++) { //Search existing list
				LibraryCategory category = model.getElementAt(i);
				if(category.getDisplayName(false).equals(dummyObject.getName())) {
					return category;
				}
			}
			
			//Couldn't find it, so add it
			LibraryCategory newCat = new LibraryCategory(dummyObject, 0);
			// The current model's list is copied, the unmatched category is appended at depth 0,
			// and the copy backs a replacement model whose selectedIndex starts at -1.
			ArrayList<LibraryCategory> newList = new ArrayList<LibraryCategory>(model.libraryCategories);
			newList.add(newList.size(), newCat);
			
			defaultHomeCombo.setModel(new LibraryComboBoxModel(newList));
			return newCat;
		}
		else {
			return model.getElementAt(0); //root
		}
	}
	

	/**
	 * The Locale argument is passed on, but ROOT rebuilds its name from Strings. With a combo
	 * present, a forced update reloads every category name.
	 */
	public void updateLocale(Locale l) {
		if(defaultHomeCombo == null) {
			defaultHomeLabel.updateLocale(l);
			ROOT.updateLocale(l);
			updateDisplayOnlyLabel();
		}
		else {
			defaultHomeCombo.updateLocale(l);
			defaultHomeLabel.updateLocale(l);
			ROOT.updateLocale(l);
			update(true); //reload category list
		}
	}
	
	/**
	 * The model is built off the event thread because listing children and server categories may
	 * download data; done() then installs it on the event thread.
	 */
	private void updateLibraryComboBoxModel() {
		SwingWorker<LibraryComboBoxModel, Void> modelMaker = new SwingWorker<LibraryComboBoxModel, Void>() {
			protected LibraryComboBoxModel doInBackground() throws Exception {
				// populateObjects removes entries from this set in place when it filters out
				// Pics4LearningLibraryObject roots.
				HashSet<ResourceObject> rootObjects = libraryPanel.getRootResourceObjects();
				
				//Give the backgrounds category its localized name
				for(ResourceObject rootObject : rootObjects){
					if(rootObject instanceof MediaServerLibraryObject){
						// The rename has to happen before the model is built, because each
						// LibraryCategory fixes its display name when it is constructed.
						if(((MediaServerLibraryObject)rootObject).getURL().getURL().toString().contains("299")){
							((MediaServerLibraryObject)rootObject).getURL().setName(Strings.Get("LibraryPanel.BackgroundsFolder"));
						}
					}
				}
				
				return new LibraryComboBoxModel(rootObjects);
			}
			
			// Runs on the event thread; on failure the error is logged and status returns to
			// NOT_INITIALIZED, so the next list update loads again.
			protected void done() {
				try {
					LibraryComboBoxModel model = get();
					// Each successful load creates a new combo. Its action listener forwards to
					// fireActionListeners, which honours the suppression flag.
					defaultHomeCombo = new LocalizedComboBox("LibraryCategoryChooser.defaultHomeTip");
					defaultHomeCombo.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							fireActionListeners();
						}
					});
					// The model goes in before updateSelection, which reads it through
					// getEquivalentLibraryCategory.
					defaultHomeCombo.setModel(model);
					LibraryComboBoxRenderer renderer = new LibraryComboBoxRenderer();
					defaultHomeCombo.setRenderer(renderer);
					updateSelection();
					
					if(OSTricks.usingMac) { defaultHomeCombo.setUI(new BetterAquaComboBoxUI()); }
					
					libraryFeedbackPanel.setTaskDescription(null);
					// The feedback panel is replaced by the combo only after the combo is fully
					// configured.
					remove(libraryFeedbackPanel);
					add(defaultHomeCombo);

					// Set before notifying, so change listeners see the chooser as initialized.
					status = Status.INITIALIZED;
					fireChangeListeners();
				}
				catch (InterruptedException e) {
					com.t4l.error.ErrorManager.println(e);
					status = Status.NOT_INITIALIZED;
				}
				catch (ExecutionException e) {
					com.t4l.error.ErrorManager.println(e);
					status = Status.NOT_INITIALIZED;
				}
			}
		};
		
		// The worker object is built on every call but runs only from NOT_INITIALIZED, so repeat
		// calls during a load do nothing.
		if(status == Status.NOT_INITIALIZED) {
			status = Status.INITIALIZING;
			modelMaker.execute();
		}
	}
	
	/**
	 * A static list of categories. The ListDataListener methods do nothing, so the combo is never
	 * told of changes; the list is changed by installing a whole new model instead.
	 */
	public class LibraryComboBoxModel implements ComboBoxModel<LibraryCategory> {
		/**
		 * Categories at depths 1 through 4 are kept. A call at depth 5 returns before adding
		 * anything.
		 */
		private final int MAX_DEPTH = 4;

		private int selectedIndex = -1;
		private ArrayList<LibraryCategory> libraryCategories = new ArrayList<LibraryCategory>();
		/**
		 * Filled only when a root object of that type is processed. Its non-root children then
		 * parse this cached text rather than downloading their own.
		 */
		private String p4lRootListCache = null;
		/**
		 * Never set to true here, so populateObjects always drops Pics4LearningLibraryObject
		 * roots.
		 */
		private boolean showPics4Learning = false;

		public LibraryComboBoxModel(HashSet<ResourceObject> rootObjects) {
			update(rootObjects);
		}
		
		/**
		 * Keeps the given list as-is, without copying it.
		 */
		public LibraryComboBoxModel(ArrayList<LibraryCategory> libraryCategories) {
			this.libraryCategories = libraryCategories;
		}
		
		private void update(HashSet<ResourceObject> rootObjects) {
			if(rootObjects != null) {
				populateObjects(rootObjects);
			}
			
			selectedIndex = -1;
		}

		/**
		 * Local and server passes both add into one tree, whose addChild merges equal categories
		 * before the tree is flattened.
		 */
		private void populateObjects(HashSet<ResourceObject> rootObjects) {
			
			//Remove P4L objects from ROOT if we're not supposed to display them
			if(showPics4Learning == false) {
				Iterator<ResourceObject> i = rootObjects.iterator();
				while(i.hasNext()) {
					ResourceObject rootObject = i.next();
					if(rootObject instanceof Pics4LearningLibraryObject) { i.remove(); }
				}
			}

			libraryCategories.clear();
			
			// The null category marks the tree's top, which flattenTree skips.
			TreeNode root = new TreeNode(null); //The root must be null...
			root.addChild(new TreeNode(ROOT));
			
			//Add local categories 
			addLocalObjects(root, rootObjects, 1);

			//Add server categories
			addServerObjects(root, new ArrayList<ResourceObject>(rootObjects), 1);
			
			//Flatten the tree for the selection dialog
			flattenTree(root);
		}
		
		/**
		 * Walks depth-first, parent before children, with siblings in TreeSet order. A tree of
		 * ROOT, then A holding A1, then B, becomes ROOT, A, A1, B.
		 */
		private void flattenTree(TreeNode root) {
			
			if(root.category != null) { libraryCategories.add(root.category); }
			
			for(TreeNode child : root.children) {
				flattenTree(child);
			}
		}
		
		/**
		 * Only containers that isLocal accepts get a branch, and their children are listed at
		 * currentDepth+1 until the depth limit is hit.
		 */
		private void addLocalObjects(TreeNode treePath, Collection<ResourceObject> resourceObjects, int currentDepth) {
			
			if(currentDepth > MAX_DEPTH) { return; } //Limit the recursion depth
			
			for(int i = 0; i < resourceObjects.size(); i++){
				ResourceObject resourceObject = (ResourceObject)resourceObjects.toArray()[i];
				if(resourceObject.isResourceContainer() && isLocal(resourceObject)) {
					LibraryCategory newCategory = new LibraryCategory(resourceObject, currentDepth);
					TreeNode branch = new TreeNode(newCategory);
					
					// The FileLibraryObject flag is saved and switched off so listChildren returns
					// only local children. It is restored after the recursive call.
					boolean shouldROListServerChildren = true;
					if(resourceObject instanceof FileLibraryObject){
						//Temporarily turn off server children so only local children are listed
						shouldROListServerChildren = ((FileLibraryObject)resourceObject).getShouldListServerChildren();
						((FileLibraryObject)resourceObject).setShouldListServerChildren(false);
					}
					
					addLocalObjects(branch, Arrays.asList(resourceObject.listChildren(null, new TaskDescription())), currentDepth+1);
					
					if(resourceObject instanceof FileLibraryObject){
						((FileLibraryObject)resourceObject).setShouldListServerChildren(shouldROListServerChildren);
					}
					
					// addChild merges this branch into an existing equal one rather than adding a
					// duplicate.
					treePath.addChild(branch);
				}
			}
		}
		
		private boolean isLocal(ResourceObject resourceObject) {
			if(resourceObject instanceof MediaServerLibraryObject ||
			   resourceObject instanceof K12ShareLibraryObject ||
			   resourceObject instanceof Pics4LearningLibraryObject) {
				return false;
			}
			else {
				return true;
			}
		}
		
		/**
		 * Every object in the list gets a branch, local ones included. A local branch equal to one
		 * from addLocalObjects merges with it through addChild.
		 */
		private void addServerObjects(TreeNode treePath, ArrayList<ResourceObject> objects, int currentDepth) {
			
			if(currentDepth > MAX_DEPTH) { return; } //Limit the recursion depth
			
			for(ResourceObject resourceObject : objects) {
				TreeNode branch = new TreeNode(new LibraryCategory(resourceObject, currentDepth));
				ArrayList<ResourceObject> children = getOnlineChildrenOf(resourceObject);
				
				//Recurse
				addServerObjects(branch, children, currentDepth+1);
				
				treePath.addChild(branch);
			}
		}
		
		private ArrayList<ResourceObject> getOnlineChildrenOf(ResourceObject resourceObject) {			
			
			// Objects that are not Pics4LearningLibraryObject instances are all treated as
			// media-server categories.
			if(resourceObject instanceof Pics4LearningLibraryObject){
				return getP4LOnlineChildrenOf((Pics4LearningLibraryObject)resourceObject);
			}
			else {
				//assume everything else is from the media servers
				return getMediaServerOnlineChildrenOf(resourceObject);
			}
		}

		/**
		 * Each URL that MediaServer.parseFunctionCategoryList returns becomes a
		 * MediaServerLibraryObject child.
		 */
		private ArrayList<ResourceObject> getMediaServerOnlineChildrenOf(ResourceObject resourceObject) {
			
			//Need to recursively list categories only
			ArrayList<ResourceObject> children = new ArrayList<ResourceObject>();

			Vector<ExtendedURL> childrenURLs = MediaServer.parseFunctionCategoryList(resourceObject);
			for(ExtendedURL childURL : childrenURLs){					
				children.add(new MediaServerLibraryObject(libraryPanel, childURL));
			}
			
			return children;
		}
	
		/**
		 * Failures are logged and whatever children were gathered are returned, so a broken
		 * download leaves a category without children rather than stopping the load.
		 */
		private ArrayList<ResourceObject> getP4LOnlineChildrenOf(Pics4LearningLibraryObject p4lResourceObject) {
			//Need to recursively list categories only
			ArrayList<ResourceObject> children = new ArrayList<ResourceObject>();

			URL url = p4lResourceObject.getURL().getURL();
			
			try {
				if(p4lResourceObject.isRoot) {
					// Only a root object downloads. If the download yields null, the cache stays
					// null and no children are returned.
					p4lRootListCache = MiscIO.download(url);
				}
				
				if(p4lRootListCache != null) {
					BufferedReader reader = new BufferedReader(new StringReader(p4lRootListCache));
					
					Vector<ExtendedURL> childrenURLs = p4lResourceObject.parseURL(url, null, reader);
					for(ExtendedURL childURL : childrenURLs){					
						children.add(new Pics4LearningLibraryObject(libraryPanel, childURL));
					}
				}
			}
			catch (Throwable t){
				com.t4l.error.ErrorManager.println(t);
			}
			
			return children;
		}
		
		//Mandatory ComboBoxModel methods
		public int getSize() {
			return libraryCategories.size();
		}

		public LibraryCategory getElementAt(int index) {
			// Indexes outside 0 to size-1 return null.
			if(index < 0 || index > libraryCategories.size()-1) { return null; }

			return libraryCategories.get(index);
		}

		public void addListDataListener(ListDataListener l) {
		}

		public void removeListDataListener(ListDataListener l) {
		}

		/**
		 * indexOf uses LibraryCategory.equals. An item not in the list gives -1, and
		 * getSelectedItem then answers ROOT.
		 */
		public void setSelectedItem(Object anItem) {
			selectedIndex = libraryCategories.indexOf(anItem);
		}

		public Object getSelectedItem() {
			if(selectedIndex < 0) { return ROOT; }
			// Covers an index left beyond the list's end.
			if(selectedIndex < libraryCategories.size()) {
				return getElementAt(selectedIndex);
			}
			else {
				return null;
			}
		}
	}
	
	public class LibraryCategory implements Comparable<LibraryCategory>, Localizable {
		private ResourceObject resourceObject;
		/**
		 * The resource name prefixed with one space per depth level.
		 */
		private String displayName = "";
		private int depth;
		
		private LibraryCategory(ResourceObject resourceObject, int depth) {
			this.resourceObject = resourceObject;
			this.depth = depth;
			
			updateDisplayName();
		}
		
		/**
		 * For depth 2 and a resource named "Birds", the name becomes "  Birds". A null resource
		 * gives the localized home header, which is how ROOT gets its name.
		 */
		private void updateDisplayName() {
			StringBuilder name = new StringBuilder();
			
			for(int i = 0; i < depth; i++) { name.append(" "); }
			
			if(resourceObject != null) { name.append(resourceObject.getName()); }
			else { name.append(Strings.Get("LibraryPanel.LibraryHome.header")); }
			
			displayName = name.toString();
		}
		
		public ResourceObject getResourceObject() {	return resourceObject; }
		
		/**
		 * trim drops the depth indentation, plus any leading or trailing whitespace in the name
		 * itself.
		 */
		public String getDisplayName(boolean indent) {
			if(indent) { return displayName; }
			else { return displayName.trim(); }
		}
		
		public int getDepth() { return depth; }
		
		public int getWeight(){
			if(this.resourceObject == null){ return 0; }
			
			return this.resourceObject.getWeight();
		}
		
		/**
		 * The first test compares indented names, so the same name at different depths differs.
		 * Otherwise it falls back to file names or the URL's "category_name" value, which ignores
		 * depth, and both sides must yield a non-null name.
		 */
		public boolean equals(Object obj) {
			if(obj == this) { return true; }
			
			if(obj instanceof LibraryCategory) {
				LibraryCategory other = (LibraryCategory)obj;
				boolean equals = other.getDisplayName(true).equals(this.getDisplayName(true)); //Include indentation in the comparison
				
				if(equals == false) {
					String name1 = null;
					if(other.resourceObject instanceof FileLibraryObject){
						name1 = other.resourceObject.getName();
					}
					else if(other.resourceObject instanceof MediaServerLibraryObject){
						//Use the category name from the URL
						name1 = (String)((MediaServerLibraryObject)other.resourceObject).getURL().get("category_name");
					}
					
					String name2 = null;
					if(this.resourceObject instanceof FileLibraryObject){
						name2 = this.resourceObject.getName();
					}
					else if(this.resourceObject instanceof MediaServerLibraryObject){
						//Use the category name from the URL
						name2 = (String)((MediaServerLibraryObject)this.resourceObject).getURL().get("category_name");
					}
					
					equals = (name1 != null) && (name2 != null) && name1.equals(name2);
				}
				
				return equals;
			}
			else {
				return false;
			}
		}
		
		public int hashCode() {
			return this.getDisplayName(true).hashCode(); //Include indentation in the hashCode
		}
		
		public String toString() { return this.getDisplayName(false); }

		/**
		 * ROOT sorts first, and negative weights count as Integer.MAX_VALUE so they sort last.
		 * Equal weights fall back to name order: weights 3 "B", -1 "C", 3 "A" sort as A, B, C.
		 */
		public int compareTo(LibraryCategory other) {
			
			//ROOT needs to be sorted to the top
			if(this == ROOT) { return -1; }
			if(other == ROOT) { return 1; }
			
			ResourceObject o1 = this.resourceObject;
			ResourceObject o2 = other.resourceObject;
			
			if(o1 == null && o2 != null) { return 1; }
			if(o1 != null && o2 == null) { return -1; }
			if(o1 == null && o2 == null) { return 0; }
			
			int w1 = o1.getWeight();
			int w2 = o2.getWeight();
			
			if(w1 < 0) { w1 = Integer.MAX_VALUE; } //Negative weights sort last
			if(w2 < 0) { w2 = Integer.MAX_VALUE; }
			
			int compareValue = (new Integer(w1)).compareTo(new Integer(w2));
			
			if(compareValue == 0) {
				compareValue = (o1.getName()).compareTo(o2.getName());
			}
	
			return compareValue;
		}
		
		/**
		 * Rebuilds the name from the resource's current name or the header string. The Locale
		 * argument is not read.
		 */
		public void updateLocale(Locale l) {
			updateDisplayName();
		}
	}
	
	public class LibraryComboBoxRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		private Icon homeIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png")), new Insets(3,3,3,3));
		private boolean showIcons = false;
		private RendererCallback rendererCallback = null;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			
			// The default renderer is called only for its selection colours, which are copied onto
			// a fresh opaque label.
			JLabel superLabel = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			JLabel label = new JLabel();
			
			label.setBackground(superLabel.getBackground());
			label.setForeground(superLabel.getForeground());
			label.setOpaque(true);

			if(value instanceof LibraryCategory) {
				LibraryCategory category = (LibraryCategory)value;
				
				if(showIcons) {
					//Setup the fields and callback for threaded icon loading
					if(rendererCallback == null) {
						final JList jlist = list;
						final int fIndex = index;
						rendererCallback = new RendererCallback() {
							public void update(Object object) {
								if(jlist != null && object != null) {
									Runnable r = new Runnable() {
										public void run() {
											jlist.repaint();
										}
									};
									MiscAWT.runInEventDispatchThread(true, false, r);
								}
							}
	
							public boolean isRenderable(Object object) {
								return true;
							}
						};
					}
					
					//check to see if the resource was a "home" resource
					Icon icon = null;
					if(category.getResourceObject() == null) {
						icon = homeIcon;
					}
					else {
						BufferedImage image = category.getResourceObject().getResourceLabel().getPreview(rendererCallback);
						BufferedImage scaledImage = ImageUtilities.createScaledImage(image, 32, 32, true, false);
						icon = new ImageIcon(scaledImage);
					}
					
					label.setIcon(icon);
					label.setHorizontalTextPosition(SwingConstants.RIGHT);
				}
				
				// With icons off, the indented name is shown.
				String text = category.getDisplayName(!showIcons);
				FontMetrics fm = label.getFontMetrics(label.getFont());
				int width = fm.stringWidth(text);
				// The limit is the chooser's maximum width less 20 pixels.
				int maxWidth = LibraryCategoryChooser.this.getMaximumSize().width-20; //Give it a little room
				int elipsesWidth = fm.stringWidth("...");
				
				// Three characters are cut per pass until the text plus "..." fits. For example,
				// with a 200-pixel limit, cutting stops once the text measures under 200 minus the
				// ellipsis width.
				if(width > maxWidth) { //Wait, that's too big!
					while(true) {
						if(fm.stringWidth(text) + elipsesWidth < maxWidth) { break; }

						text = text.substring(0, text.length()-3);
					}
					text = text + "...";
				}
				label.setText(text);
				label.setToolTipText(category.getDisplayName(false));
				// Left padding grows 10 pixels per level, so depth 2 gets 23 pixels.
				label.setBorder(BorderFactory.createEmptyBorder(5, 3+10*category.getDepth(), 5, 5));
			}
			else {
				// A value that is not a category gets uniform padding and no text.
				label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			}
			
			return label;
		}
	}
	
	/**
	 * Temporary tree used only while a model is built. Its null-category top node exists only as
	 * the tree's root, never as a child.
	 */
	private class TreeNode implements Comparable<TreeNode> {
		private LibraryCategory category;
		/**
		 * The TreeSet orders children with compareTo and keeps only one of two nodes that compare
		 * as 0.
		 */
		private TreeSet<TreeNode> children = new TreeSet<TreeNode>();
		
		TreeNode(LibraryCategory libraryCategory) {
			this.category = libraryCategory;
		}

		/**
		 * When an equal category already exists, the new branch's children merge into it
		 * recursively. A category found by both the local and server passes therefore appears
		 * once, holding the union of its children.
		 */
		void addChild(TreeNode branch){
			TreeNode existingBranch = getExistingBranch(branch);
			
			if(existingBranch != null){
				existingBranch.addChildren(branch.children);
			}
			else {
				children.add(branch);
			}
		}
		
		void addChildren(TreeSet<TreeNode> children){
			for(TreeNode child : children){
				addChild(child);
			}
		}
		
		/**
		 * A linear scan using LibraryCategory.equals, including its name fallback.
		 */
		TreeNode getExistingBranch(TreeNode branch){
			for(TreeNode child : children){
				if(child.category.equals(branch.category)){
					return child;
				}
			}
			
			return null;
		}
		
		/**
		 * A null category sorts before any other; otherwise the categories' own order decides.
		 */
		public int compareTo(TreeNode other) {
			if(this.category == null && other.category == null){ return 0; }
			if(this.category == null){ return -1; } //other cannot be null at this point, so this is smaller
			if(other.category == null){ return 1; } //this cannot be null at this point, so this is bigger
			
			return this.category.compareTo(other.category);
		}
		
		/**
		 * Two nodes are equal when both categories are null or equal, and their child sets are
		 * equal too.
		 */
		public boolean equals(Object o){
			if(!(o instanceof TreeNode)){ return false; }
			
			TreeNode other = (TreeNode)o;
			if(!(this.category == null && other.category == null) && !(this.category != null && other.category != null && this.category.equals(other.category))){ return false; }
			if(!children.equals(other.children)){ return false; }
			
			return true;
		}
		
		public String toString(){
			if(category != null){
				return category.getDisplayName(false);
			}
			else {
				return "root";
			}
		}
	}
}
