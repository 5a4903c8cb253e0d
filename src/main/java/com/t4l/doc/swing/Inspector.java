/*
 * Keeps a priority-ordered list of sheets, each with its contents as a card in a CardLayout, and
 * shows the first sheet whose shouldShow() returns true. Document-manager changes, selection
 * changes, locking messages from other collaborators and canvas mode changes all lead to
 * updateSheet. updateSheet marks a dirty flag and queues one runnable, which scans the sheets,
 * calls setSheet and then returns focus to the canvas. For the primary inspector, setSheet also
 * rebuilds the frame's Object menu and notifies change listeners. The static standardize methods
 * restyle whole component trees and keep weak references to them, so a UI preference change can
 * apply the styling again. updateSheet does nothing until setupSheets sets constructionFinished,
 * so all sheets are in place before the first scan.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CloneableEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.EditorSubpanel;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.FontEditor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.ProtectedEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.FontInitialization;
import com.t4l.plaf.SquareButtonUI;
import com.t4l.plaf.TouchableSliderUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.plaf.windows.VistaSliderUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.SliderUI;
import javax.swing.text.JTextComponent;

/** An abstract panel which, given an ApplicationFrame, shows the first of its
	sheets that wants to be visible for the current document selection.
*/

public abstract class Inspector extends LocalizedPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Base for the sheets shown when the selection is locked or cloneable. Its menu holds the
	 * sheet's own entries plus the object-menu entries of every export, lock, cloneable or
	 * protected editor that currently wants to show.
	 */
	private abstract class SelectionLockedInspectorSheet extends SimpleInspectorSheet {
		public SelectionLockedInspectorSheet(String inspectorSheetTextKey, String inspectorMenuTextKey) {
			super(inspectorSheetTextKey, inspectorMenuTextKey);
		}

		private SelectionLockedInspectorSheet(String inspectorSheetTextKey, String inspectorMenuTextKey, String inspectorButtonTextKey, String inspectorButtonTooltipKey, ActionListener actionListener, boolean buttonTopAligned) {
			super(inspectorSheetTextKey, inspectorMenuTextKey, inspectorButtonTextKey, inspectorButtonTooltipKey, actionListener, buttonTopAligned);
		}

		@Override
		public void populateMenu(JMenu menu) {
			// Clearing first matters because setSheet calls populateMenu again on an unchanged
			// sheet without clearing, which would otherwise duplicate the entries.
			menu.removeAll();
			super.populateMenu(menu);
			Editor[] editors = editorSheet.getEditors();
			for (int i = 0; i < editors.length; i++) {
				if ((editors[i] instanceof ExportVisualMemberEditor || editors[i] instanceof LockEditor || editors[i] instanceof CloneableEditor || editors[i] instanceof ProtectedEditor) && editors[i].shouldShow()) {
					editors[i].updateObjectMenu(menu);
					// setSheet later recomputes the enabled state from the item count, so this
					// only matters in between.
					menu.setEnabled(true);
				}
			}		
		}
	}

	/** A (very!) simple layout manager that can lay out JToolBars. */
	static class FixedToolbarLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}
		/**
		 * Places visible components in one row or column at their preferred sizes, centred on the
		 * cross axis, with no wrapping or shrinking. Any container that is not a JToolBar throws
		 * an Error.
		 */
		public void layoutContainer(Container c) {
			if (!(c instanceof JToolBar)) 
				throw new Error("DefaultToolBarLayout can only be used on JToolBars.");
			JToolBar tb = (JToolBar)c;
			Insets insets = tb.getInsets();
			Insets margin=tb.getMargin();
			if (margin != null) {
				// The margin is added to the insets so that the first component starts after both
				// the border and the margin.
				insets.left += margin.left;
				insets.top += margin.top;
				insets.bottom += margin.bottom;
				insets.right += margin.right;
			}
			Component components[] = c.getComponents();
			Dimension tdims = c.getSize();
			// Running offset along the main axis, advanced by each placed component's preferred
			// length.
			int start=0;
			if (tb.getOrientation() == SwingConstants.HORIZONTAL) {
				start += insets.left;
				for (int i=0; i<components.length; i++) {
					if (components[i]!=null && components[i].isVisible()) {
						Dimension pref = components[i].getPreferredSize();
						if (pref != null) {
							// Centres on the cross axis, e.g. toolbar height 30 and preferred
							// height 20 give y = (30-20)/2 = 5. A component taller than the
							// toolbar gets a negative offset.
							int middle = (tdims.height-pref.height)/2;
							components[i].setBounds(start,middle,pref.width,pref.height);
							start+=pref.width;
						}
					}
				}
			}
			else {
				start += insets.top;
				for (int i=0; i<components.length; i++) {
					if (components[i]!=null && components[i].isVisible()) {
						Dimension pref = components[i].getPreferredSize();
						if (pref != null) {
							int middle = (tdims.width-pref.width)/2;
							components[i].setBounds(middle,start,pref.width,pref.height);
							start+=pref.height;
						}
					}
				}
			}
		}
		/**
		 * Minimum equals preferred, so the layout never asks for less room than its components
		 * need at preferred size.
		 */
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}
		/**
		 * Sums the main-axis preferred lengths, takes the largest cross-axis size, then adds
		 * insets and margin. Example: horizontal buttons 24x20 and 30x22, zero insets, margin 2 on
		 * each side give (24+30+4) x (22+4) = 58x26.
		 */
		public Dimension preferredLayoutSize(Container parent) {
			JToolBar tb = (JToolBar)parent;
			int orientation = tb.getOrientation();
			Component components[] = tb.getComponents();
			int limit = 0;
			int total = 0;
			int w=0,h=0;
			if (orientation==SwingConstants.HORIZONTAL) {
				for (int i=0; i<components.length; i++) {
					if (components[i].isVisible()) {
						Dimension dims = components[i].getPreferredSize();
						if (dims != null) {
							if (dims.height > limit)
								limit = dims.height;
							total+=dims.width;
						}
					}
				}
				w=total; h=limit;
			}
			else {
				for (int i=0; i<components.length; i++) {
					if (components[i].isVisible()) {
						Dimension dims = components[i].getPreferredSize();
						if (dims != null) {
							if (dims.width > limit)
								limit = dims.width;
							total+=dims.height;
						}
					}
				}
				w=limit; h=total;
			}
			Insets insets=tb.getInsets();
			w+=insets.left+insets.right;
			h+=insets.top+insets.bottom;
			Insets margin=tb.getMargin();
			if (margin!=null) {
				w+=margin.left+margin.right;
				h+=margin.top+margin.bottom;
			}
			return new Dimension(w,h);
		}
		public void removeLayoutComponent(Component comp) {
		}
	}

	/**
	 * Priority order: updateSheet walks from index 0 and shows the first sheet that wants to show.
	 */
	protected Vector<InspectorSheet> sheets = new Vector<InspectorSheet>();
	protected CardLayout	 				cardLayout = new CardLayout();
	/**
	 * Each sheet's contents is a card keyed by the sheet's getName(); cardLayout.show in setSheet
	 * picks the card by that key.
	 */
	protected JPanel						cards = new JPanel(cardLayout);
	protected ApplicationFrame				appFrame;
	/**
	 * Created lazily by the first addChangeListener call; firing and removal do nothing while it
	 * is null.
	 */
	protected Vector<ChangeListener>		changeListeners = null;
	protected JScrollPane   				scrollPane;
	/**
	 * Set at the end of setupSheets; until then updateSheet returns at once, so no scan runs over
	 * a half-built list.
	 */
	private boolean           				constructionFinished = false;
	/**
	 * Null until the first scan finds a sheet.
	 */
	protected InspectorSheet 				currentSheet = null;
	protected SimpleInspectorSheet			noSelectionSheet;
	protected SimpleInspectorSheet			noDocumentsSheet;
	protected InspectorSheet				fontLoadingSheet;
	protected SimpleInspectorSheet			lockedSelectionSheet;
	protected SimpleInspectorSheet			cloneableSelectionSheet;
	protected LockEditor                    lockEditor;
	protected EditorInspectorSheet			editorSheet;
	protected SimpleInspectorSheet			previewModeSheet;
	/**
	 * Used by the font-loading sheet to build its header; subclasses can swap it via
	 * setHeaderLabelFactory.
	 */
	protected HeaderLabelFactory 			headerLabelFactory = standardizedHeaders;

	/**
	 * Button action of the preview-mode sheet. Returning the canvas to its default mode fires a
	 * "mode" property change, which leads back to updateSheet.
	 */
	private final ActionListener setEditingModeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp != null) vcp.setMode(ScrollablePreview.DEFAULT_MODE);
		}
	};
	/**
	 * Button action of the locked-selection sheet; it unlocks the frame's current document editor.
	 */
	private final ActionListener unlockListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			LockEditor.setLocked(appFrame.getDocumentEditor(), false);
		}
	};
	/**
	 * Returns null when no sheet matches.
	 */
	public InspectorSheet getSheet(Class<? extends InspectorSheet> c) {
		for (InspectorSheet s : sheets) {
			// The test is whether the stored sheet's class is the same as, or a subtype of, the
			// requested class, and the first such sheet in priority order is returned.
			if (c.isAssignableFrom(s.getClass())) return s;
		}
		return null;
	}
	public InspectorSheet getSheet() {
		return currentSheet;
	}
	/**
	 * Only the inspector the frame reports as its own drives the frame's Object menu. Other
	 * inspectors switch cards without touching that menu.
	 */
	public boolean isPrimaryInspector() {
		return appFrame.getInspector() == this;
	}
	/**
	 * On a real change of sheet, it rebuilds the primary inspector's menu, flips the card,
	 * recomputes sizes and notifies listeners. Calls for the sheet already shown still refresh its
	 * editors or menu below, because the selection behind it may have changed.
	 */
	protected void setSheet(InspectorSheet s) {
		JMenu menu = appFrame.getObjectMenu();
		if (currentSheet != s) {
			currentSheet=s;
			if (isPrimaryInspector()) {
				menu.removeAll();
				menu.setEnabled(true);
				currentSheet.populateMenu(menu);
			}
			cardLayout.show(cards,s.getName());
			revalidate();
			fireChangeListeners();
		}
		// Runs even when the sheet is unchanged, so a selection change inside the editor sheet
		// refreshes its editors.
		if (currentSheet instanceof EditorInspectorSheet) {
			((EditorInspectorSheet) currentSheet).updateEditors(true);
		}
		else if (isPrimaryInspector()) {
			// Refreshes menu entries for a sheet that stayed current, so they follow the new
			// selection.
			currentSheet.populateMenu(menu);
		}
		// The refresh pass is queued with invokeLater so it runs after the menu changes made in
		// this call.
		if (OSTricks.usingMac) {
			final JMenu menuCopy = menu;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Toggle each item's enabled state twice so that the menu
					// refreshes its enabled states
					for (int i = 0; i < menuCopy.getItemCount(); i++) {
						if (menuCopy.getItem(i) != null) {
							JMenuItem item = menuCopy.getItem(i);
							item.setEnabled(!item.isEnabled());
							item.setEnabled(!item.isEnabled());
						}
					}
				}
			});
		}
		// Overrides the setEnabled(true) above: an empty menu always ends up disabled.
		menu.setEnabled(menu.getItemCount() != 0);
	}
	public void addChangeListener(ChangeListener c) {
		// Duplicate registrations are ignored, so a listener fires once per change.
		if (changeListeners == null) 
			changeListeners = new Vector<ChangeListener>();
		if (!changeListeners.contains(c)) 
			changeListeners.add(c);
	}
	public void removeChangeListener(ChangeListener c) {
		if (changeListeners == null) 
			return;
		changeListeners.remove(c);
	}
	/**
	 * Each listener gets its own ChangeEvent. An exception from one listener is swallowed, so the
	 * listeners after it still run.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null) 
			return;
		for (int i=0; i<changeListeners.size(); i++)
			try {
			changeListeners.get(i).stateChanged(new ChangeEvent(this)); 
		}
		catch (Exception e) {}
	}
	
	/**
	 * Selection changes and document-manager changes both only request a new scan.
	 */
	private final SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateSheet();	
		}
	};
	private final ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateSheet();	
		}
	};
	
	/**
	 * Ignores messages from this client. Otherwise it computes the locks covering the current
	 * selection and its descendants and rescans only when the incoming locks conflict with them. A
	 * message with an empty lock array always causes a rescan.
	 */
	private final CollaborationGroup.LockingListener lockingListener = new CollaborationGroup.LockingListener() {
		public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
			if (lockingMessage.isSelf()) return;
			DocumentNode[] currentSelection = appFrame.getSelectionModel().getSelection();
			Collection<? extends Lock> locks = DocumentNodeLock.lockDescendants(currentSelection);
			
			if (lockingMessage.getLocks().length != 0 && !Lock.conflicts(locks, Arrays.asList(lockingMessage.getLocks()))) {
				// These locks don't affect us, leave the inspector alone.
			}
			else {
				updateSheet();
			}
		}
	};
	
	/**
	 * Coalesces requests: several updateSheet calls before the runnable runs lead to one scan. The
	 * first run clears the flag, and later queued runs return at once.
	 */
	private boolean dirty = true;
	private final Runnable updateSheetRunnable = new Runnable() {
		public void run() {
			try {
				int index;
				{
					// Guarded by the runnable's monitor because updateSheet sets the flag under
					// the same lock and may be called from other threads.
					synchronized (updateSheetRunnable) {
						if (!dirty) return;
						dirty = false;
					}
					
					// Show the first sheet that wants to be visible
					for (index = 0; index < sheets.size(); index++) {
						InspectorSheet sheet = sheets.get(index);
						if (sheet.shouldShow()) {
							setSheet(sheet);
							return;
						}
					}
				}
				
				// Error-handling
				System.err.println("No sheet wanted to be visible:");
				for (int i = 0; i < sheets.size(); i++) {
					System.err.println("\t" + i + "/" + sheets.size() + ": " + sheets.get(i).getClass().getName());
				}
				// Reached only when every sheet, the editor sheet included, declines to show; the
				// list printed above is the only detail given.
				throw new RuntimeException();
			}
			finally {
				// Runs on every exit, including the early return when nothing was dirty and the
				// exception path.
				resetFocus();
			}
		}
	};
	/**
	 * Returns at once while the application is quitting or before construction finishes; otherwise
	 * it marks the flag and queues the scan through MiscAWT.invokeLater.
	 */
	public void updateSheet() {
		if (WindowManager.isTryingToQuit()) return;
		if (!constructionFinished) return;
		
		synchronized (updateSheetRunnable) {
			dirty = true;
		}
		MiscAWT.invokeLater(updateSheetRunnable);
	}
	/**
	 * Message key for the no-documents sheet; subclasses may return another key.
	 */
	protected String getNoDocumentsKey() {
		return "EditingPanel.NoOpenDocumentsMessage";
	}
	
	///////////////
	class WorkspaceModeListener implements PropertyChangeListener, ChangeListener {
		/**
		 * Canvas panels that already carry this listener, so each panel is registered only once
		 * even though stateChanged runs on every document-manager change.
		 */
		WeakObservableList vcpsWithModeListener = new WeakObservableList();		
		
		public WorkspaceModeListener() {
			// Called directly so a canvas panel that already exists at construction gets the
			// listener at once.
			stateChanged(null);
		}
		
		public void propertyChange(PropertyChangeEvent e) {
			doVisualCanvasPanelPropertyChange(e);
		}

		public void stateChanged(ChangeEvent e) {
			VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
			if (vcp == null) return;
			if (!vcpsWithModeListener.contains(vcp)) {
				vcpsWithModeListener.add(vcp);
				vcp.addPropertyChangeListener(this);
			}
		}
	}
	//////////
	/**
	 Creates the Inspector panel for the given frame.
	 */
	public Inspector(ApplicationFrame appFrame) {
		this.appFrame=appFrame;

		// These listeners are registered before any sheet exists. Any updateSheet they trigger is
		// ignored until setupSheets sets constructionFinished.
		WorkspaceModeListener workspaceModeListener = new WorkspaceModeListener();
		appFrame.getDocumentManager().addChangeListener(workspaceModeListener);
		appFrame.getDocumentManager().addChangeListener(changeListener);
		appFrame.getSelectionModelDelegate().addChangeListener(selectionListener);
		appFrame.getDocumentManager().addLockingListener(lockingListener);
		
		scrollPane = new InspectorScrollPane(cards);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);
		// The vertical scrollbar stays hidden unless the roaming preference "inspector.scrollbar"
		// is true, in which case it is always shown.
		int vBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
		if (PreferenceManager.roaming.getBoolean("inspector.scrollbar", false)) {
			vBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		}
		scrollPane.setVerticalScrollBarPolicy(vBarPolicy);
		
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("EditingPanel.InitializingEditors"));
		setupSheets(appFrame);
		
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1; 
		c.fill = GridBagConstraints.BOTH;
		// Preferred width comes from getMaximumWidth; the height of 50 is only a starting value,
		// since the fill BOTH with weights of 1 stretches the pane.
		scrollPane.setPreferredSize(new Dimension(getMaximumWidth(), 50));
		add(scrollPane, c);
		setOpaque(true);
		// Marks the panel dirty again. Because of the dirty flag, this and the update queued by
		// setupSheets lead to one scan.
		updateSheet();
	}

	/**
	 * Last mode value seen. Repeated events carrying the same new mode cause no work.
	 */
	private Object oldMode;
	/**
	 * On a real "mode" change it requests a rescan and forces the editor sheet to refresh its
	 * editors, since the preview-mode sheet and editors depend on the canvas mode.
	 */
	protected void doVisualCanvasPanelPropertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("mode") && !e.getNewValue().equals(oldMode)) {
			oldMode = e.getNewValue();
			Runnable runnable = new Runnable() {
				public void run() {
					updateSheet();
					getEditorInspectorSheet().updateEditors(true);
				}
			};
			// Run later on the event dispatch thread
			MiscAWT.runInEventDispatchThread(true,true,runnable);
		}
	}

	/** Factory method for the main editor sheet. Subclasses may override to supply
	    a more specific EditorInspectorSheet.
	 */
	protected EditorInspectorSheet createEditorSheet() {
		return new EditorInspectorSheet(this);
	}

	/** Sets up all of the sheets this Inspector will show. 
	 */
	protected void setupSheets(ApplicationFrame appFrame) {
		// Timing is measured and printed only when the debugger is active.
		boolean debuggingTime = Debugger.isDebugging();
		long start = System.currentTimeMillis();

		noDocumentsSheet = new SimpleInspectorSheet (getNoDocumentsKey(), "EditingPanel.NoDocumentsMenu") {
			public boolean shouldShow() {
				return areNoDocuments();
			}
		};
		// Shown while font initialization runs and some FontEditor wants to show. Once the task
		// reports finished, the sheet hides itself for good, detaches its listener and empties its
		// panel.
		fontLoadingSheet = new InspectorSheet() {
			TaskDescription taskDescription = FontInitialization.getTaskDescription();
			boolean shouldShow = true;
			JPanel panel;
			FeedbackPanel monitor = new FeedbackPanel(taskDescription);
			LocalizedString headerText = new LocalizedString.Basic("FontInitialization.header");
			LocalizedLabel headerLabel;
			LocalizedTextArea description;
			PropertyChangeListener propertyListener = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("finished".equals(evt.getPropertyName())) {
						updateFinishedState();
					}
				}
			};
			
			{
		    // The listener is attached before the final updateFinishedState call, which also
		    // covers a task that had already finished before the listener was attached.
		    taskDescription.addPropertyChangeListener(propertyListener);
		    panel = new JPanel(new GridBagLayout());
				headerLabel = getHeaderLabelFactory().createHeader(headerText);
				
				description = new LocalizedTextArea("FontInitialization.description");
				JPanel fluff = new JPanel();
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 1;
				c.weighty = 0;
				c.fill = GridBagConstraints.BOTH;
				panel.add(headerLabel, c);
				c.gridy++;
				panel.add(description, c);
				c.gridy++;
				panel.add(monitor, c);
				c.gridy++;
				// The filler row takes all spare height, keeping header, text and progress at the
				// top.
				c.weighty = 1;
				panel.add(fluff, c);
				
				fluff.setOpaque(false);
				panel.setOpaque(false);
				monitor.setOpaque(false);
		    description.setOpaque(false);
				description.setLineWrap(true);
				description.setWrapStyleWord(true);
				description.setEditable(false);
				description.setBorder(new EmptyBorder(10, 5, 15, 5));
				description.setFont(UIManager.getFont("Panel.font"));
				// Opts this text area out of standardize, so insertSheet's restyling keeps the
				// font set just above.
				description.putClientProperty("standardize", Boolean.FALSE);
		    
		    updateFinishedState();
			}

      // Acts at most once: after the first success, shouldShow is false and taskDescription is
      // null, so later calls do nothing. The flag flips before updateSheet, so the rescan skips
      // this sheet.
      private void updateFinishedState() {
        if (shouldShow && taskDescription != null && taskDescription.isFinished()) {
					shouldShow = !taskDescription.isFinished();
					updateSheet();
					taskDescription.removePropertyChangeListener(propertyListener);
          taskDescription = null;
          monitor = null;
          panel.removeAll();
        }
      }

			public void updateLocale(Locale l) {
		    if (headerLabel != null) {
		      headerLabel.updateLocale(l);
		      description.updateLocale(l);
		    }
		  }
		  // The empty string is this sheet's card key in the card panel.
		  public String getName() {
		    return "";
		  }
		  public JPanel getContents() {
		    return panel;
		  }

			// editorSheet is assigned later in setupSheets. That is only sound because shouldShow
			// is reached through the scan, which waits for constructionFinished.
			public boolean shouldShow() {
				if (!shouldShow) return false;
				FontEditor[] editors = editorSheet.getEditors(FontEditor.class);
				for (FontEditor e : editors) {
					if (e.shouldShow()) return true;
				}
				return false;
			}
			public void populateMenu(JMenu menu) {
			}
		};
		// Shown while the canvas is playing. Its button, placed at the top, switches the canvas
		// back to editing mode.
		previewModeSheet = new SimpleInspectorSheet("EditingPanel.PreviewModeMessage",
				"EditingPanel.ChangeModeMenu",
				"EditingPanel.ChangeModeMenu",
				"EditingPanel.ChangeModeButtonTooltip",
				setEditingModeListener,
				true) {
			public boolean shouldShow() {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				return vcp != null && vcp.isPlaying();
			}
		};
		noSelectionSheet = new SimpleInspectorSheet ("EditingPanel.NoSelectionMessage", "EditingPanel.EmptySelectionMenu") {
			public boolean shouldShow() {
				return appFrame.getSelectionModel().getSelectionSize() == 0;
			}
		};
		// Shown when the selection is locked; it offers an unlock button. The cloneable sheet
		// below also counts cloneable nodes but has no button, and sits later in priority.
		lockedSelectionSheet = new SelectionLockedInspectorSheet ("UNLOCK_TEXT", null, "UNLOCK_BUTTON", "LOCK_UNLOCK_BUTTON_TIP",
				unlockListener, true) {
			@Override
			public boolean shouldShow() {
				return shouldDisplayLockedControls(false, DisplayType.INSPECTOR);
			}
			@Override
			public boolean shouldPopulateMenu() {
				return shouldDisplayLockedControls(false, DisplayType.MENU);
			}
		};
		cloneableSelectionSheet = new SelectionLockedInspectorSheet ("UNCLONE_TEXT", null) {
			@Override
			public boolean shouldShow() {
				return shouldDisplayLockedControls(true, DisplayType.INSPECTOR);
			}
			@Override
			public boolean shouldPopulateMenu() {
				return shouldDisplayLockedControls(true, DisplayType.MENU);
			}
		};

		lockEditor = new LockEditor(appFrame);
		editorSheet = createEditorSheet();
		editorSheet.setEditors(createEditors());		
		// The order of insertion is the priority order. For example, with no documents open and a
		// canvas playing, the no-documents sheet wins over the preview-mode sheet. The editor
		// sheet is last and acts as the fallback.
		insertSheet (fontLoadingSheet,			sheets.size());
		insertSheet (noDocumentsSheet,			sheets.size());
		insertSheet (previewModeSheet,			sheets.size());
		insertSheet (noSelectionSheet,			sheets.size());
		insertSheet (lockedSelectionSheet,		sheets.size());
		insertSheet (cloneableSelectionSheet,	sheets.size());
		insertSheet (editorSheet,				sheets.size());

		if (debuggingTime) System.out.println("Inspector.setupSheets() : " + (System.currentTimeMillis()-start) + " ms");
		if (debuggingTime) start = System.currentTimeMillis();

		// Set only after every sheet is inserted; the queued update then performs the first real
		// scan.
		constructionFinished=true;
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				updateSheet();
			}
		});
	}
	
	/**
	 * Lets overrides tell the inspector-card check apart from the menu check.
	 */
	public static enum DisplayType { INSPECTOR, MENU };
	/** Returns whether the inspector should display its locking control */
	protected boolean shouldDisplayLockedControls(boolean includeCloneable, DisplayType displayType) {		
		// The base version ignores displayType, so the inspector card and the menu agree unless a
		// subclass overrides this.
		return LockEditor.isSelectionLocked(appFrame.getDocumentManager(), includeCloneable);
	}
	/** Inserts the sheet at the given index, adding its contents as a card under the sheet's name. */
	public void insertSheet (InspectorSheet sheet, int index) {
		// A null sheet is rejected before any card or list change is made.
		if (sheet == null) throw new NullPointerException();
		sheet.updateLocale(Strings.GetLocale());
		// The card must exist under the sheet's name before setSheet can show it with
		// cardLayout.show.
		cards.add(sheet.getContents(),sheet.getName());
		standardize(sheet.getContents());
		sheets.insertElementAt(sheet, index);
		updateSheet();
		// Contents take the inspector's panel UI and a null background, so they inherit the
		// background from their parent.
		sheet.getContents().setUI(this.getUI());
		sheet.getContents().setBackground(null);
	}
	@Override
	public void setUI(PanelUI ui) {
		super.setUI(ui);
		for (int i=0; sheets != null && i<sheets.size(); i++) {
			sheets.get(i).getContents().setUI(ui);
			sheets.get(i).getContents().setBackground(null);
		}
	}
	/**
	 * New sheets go before the first sheet for which isSubpanelInsertedBefore is true (by default
	 * the editor sheet). They then outrank the editor sheet but stay below the status sheets.
	 */
	public void addSheet(InspectorSheet sheet) {
		int i = -1;
		for (int j = 0; j < sheets.size() && i == -1; j++) {
			if (isSubpanelInsertedBefore(sheets.get(j))) {
				i = j;
			}
		}
		insertSheet(sheet, i);
	}
	
        /** Returns whether addSheet inserts new sheets before the given sheet. May be overridden by subclasses */
	protected boolean isSubpanelInsertedBefore(InspectorSheet sheet) {
		return (sheet instanceof EditorInspectorSheet);
	}
	
	/**
	 * Removes the sheet from the list the scan walks, then rescans so another sheet is chosen if
	 * this one was showing.
	 */
	public void removeSheet(InspectorSheet sheet) {
		this.sheets.remove(sheet);
		updateSheet();
	}
	
	/** Subclasses override to provide editors. */
	protected abstract Editor[] createEditors();
	
	/** Returns the sheet that holds the editors for the document's contents. */ 
	public EditorInspectorSheet getEditorInspectorSheet() {
		return editorSheet;
	}
	
	/** True if appFrame's DocumentManager has no document editors. */
	protected boolean areNoDocuments() {
		return appFrame.getDocumentManager().getDocumentEditorCount() == 0;
	}

	/** Returns keyboard focus to the visual canvas when no showing component owns it.
	 */
	private void resetFocus() {
		boolean needToResetFocus = true;

		// Check whether there's a focus owner that is showing:
		if (needToResetFocus) {
			KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			if (focusManager != null && focusManager.getFocusOwner() != null) {
				// Focus counts as present only if the permanent focus owner is still showing;
				// otherwise focus moves to the canvas content below.
				Component focusOwner = focusManager.getPermanentFocusOwner();
				if (focusOwner != null && focusOwner.isShowing()) {
					needToResetFocus = false;
				}
			}
		}

		// Each link in the chain to the canvas content panel is checked, because the frame may
		// have no canvas open.
		if (needToResetFocus && appFrame != null && appFrame.getVisualCanvasPanel() != null && appFrame.getVisualCanvasPanel().getContentPanel() != null) {
			appFrame.getVisualCanvasPanel().getContentPanel().requestFocusInWindow(); // Reset focus on the visual canvas
		}
	}

	/**
	 * Weak references to every standardized component, so a UI preference change can restyle them
	 * again without keeping them alive.
	 */
	private static Vector<WeakReference<JComponent>> componentList = new Vector<WeakReference<JComponent>>();
	/**
	 * Nonzero while the preference listener restyles components; standardize then skips
	 * re-registering, which would otherwise grow the list being walked.
	 */
	private static int insideUIModeChange = 0;

	static {
		// Restyles each live component with a null background, leaving backgrounds as they are,
		// and drops cleared references. The index advances only past kept entries, so no entry is
		// skipped after a removal.
		UIPreference.addChangeListener(new WeaklyReferencedChangeListener<Vector<WeakReference<JComponent>>>(componentList) {
			@Override
			public void stateChanged(Vector<WeakReference<JComponent>> object, ChangeEvent e) {
				synchronized (componentList) {
					insideUIModeChange++;
					int index = 0;
					try {
						while (index < componentList.size()) {
							WeakReference<JComponent> ref = componentList.get(index);
							JComponent jc = ref.get();
							if (jc != null) {
								standardize(jc, null);
								index++;
							} else {
								componentList.remove(index);
							}
						}
					}
					finally { 
						insideUIModeChange--; 
					}
				}
			}
		});
	}

	/**
	 * Standardizes with the application's inspector background.
	 */
	public static void standardize(JComponent jc) {
		standardize(jc, Application.inspectorBackground);
	}
	
	/**
	 * Headers opt out of standardize and tinting, keeping their own background, border and small
	 * size variant.
	 */
	public static final HeaderLabelFactory standardizedHeaders = new HeaderLabelFactory() {
		public LocalizedLabel createHeader(LocalizedString text) {
			LocalizedLabel label = new LocalizedLabel(text);
			label.setBorder(new EmptyBorder(3, 5, 3, 5));
			label.setBackground(Application.inspectorLabelBackground);
			label.setOpaque(true);
			label.putClientProperty("standardize", Boolean.FALSE);
			label.putClientProperty("tintable", Boolean.FALSE);
			label.putClientProperty("JComponent.sizeVariant", "small");
			return label;
		}
	};

	/**
	 * Restyles a component and, recursively, its descendants. A component whose "standardize"
	 * client property is FALSE is left alone, and so are its children.
	 */
	public static void standardize(JComponent jc, Color backgroundColor) {
		if (Boolean.FALSE.equals(jc.getClientProperty("standardize"))) return;
		// Editable text components keep focus-on-click and their own background.
		final boolean isEditableTextComponent = ((jc instanceof JTextComponent) && ((JTextComponent)jc).isEditable());
		if (!isEditableTextComponent) jc.setRequestFocusEnabled(false);
		if (!(jc instanceof JComboBox) && !(jc instanceof JPanel)) {
			// Uses the editor default font while keeping the component's bold or italic style.
			Font f = Editor.defaultFont;
			if (jc.getFont() != null && jc.getFont().isBold()) f = f.deriveFont(Font.BOLD);
			if (jc.getFont() != null && jc.getFont().isItalic()) f = f.deriveFont(Font.ITALIC);
			jc.setFont(f);
		}
		if (backgroundColor != null && !isEditableTextComponent) jc.setBackground(backgroundColor);
		if (jc instanceof JToolBar) {
			JToolBar toolbar = (JToolBar) jc;
			toolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
			toolbar.setFloatable(false);
			toolbar.setOpaque(false);
			toolbar.setLayout(new FixedToolbarLayout());
			// Colour and paint wells get the toolbar layout but keep their own button UIs.
			if (jc instanceof ColorWell || jc instanceof PaintWell) return;
			ButtonCluster.install(toolbar, new SquareButtonUI(), false);
		}
		if (jc instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) jc;
			boolean isInToolBar = button.getParent() instanceof JToolBar;
			boolean isCheckBox = jc instanceof JCheckBox;
			boolean isRadioButton = jc instanceof JRadioButton;
			// Plain push and toggle buttons only. On Mac outside toolbars, text-only buttons get a
			// pad UI before Java 1.5 and the roundRect style after. Icon-only buttons have their
			// preferred size grown to their minimum. Example on a touch screen: preferred 24x24
			// against a 40x40 minimum gives 40x40.
			if (!isCheckBox && !isRadioButton && (jc instanceof JButton || jc instanceof JToggleButton)) {
				boolean hasText = button.getText() != null && button.getText().length() > 0;
				if (button.getIcon() == null && hasText) {
					if (OSTricks.usingMac && !isInToolBar) {
						if (SystemConfiguration.getJavaVersion() < 1.5) {
							if (button.getText().length() > 0) {
								button.setUI(new PadButtonUI());
							}
						}
						else {
							jc.putClientProperty("JButton.buttonType", "roundRect");
						}
					}
				}
				else if (button.getIcon() != null && !hasText) { 
					// The content area is hidden only when the button still uses the look-and-feel
					// default UI and is not inside a toolbar.
					if (UIManager.getUI(button).getClass() == button.getUI().getClass() && !isInToolBar) {
						button.setContentAreaFilled(false);
					}
					button.setPreferredSize(null);
					if (UIPreference.isTouchScreen()) {
						button.setMinimumSize(new Dimension(40, 40));
					}
					else {
						button.setMinimumSize(null);
					}
					Dimension minSize = button.getMinimumSize();
					Dimension prefSize = button.getPreferredSize();
					if (prefSize.width < minSize.width || prefSize.height < minSize.height) {
						Dimension newSize = new Dimension(Math.max(prefSize.width, minSize.width), Math.max(prefSize.height, minSize.height));
						button.setPreferredSize(newSize);
					}
				}
			}
		}
		// An existing size variant, such as the headers' "small", is kept.
		if (jc.getClientProperty("JComponent.sizeVariant") == null) {
			String size = "small";
			jc.putClientProperty("JComponent.sizeVariant", size);
		}
		synchronized (componentList) {
			// Components seen again during a UI preference pass are already in the list and are
			// not added twice.
			if (insideUIModeChange == 0) {
				componentList.add(new WeakReference<JComponent>(jc));
			}
		}
		if (jc instanceof JComboBox) {
			JComboBox comboBox = (JComboBox) jc;
			jc.putClientProperty("JComboBox.isSquare", Boolean.TRUE);
			// The existing renderer is wrapped rather than replaced.
			comboBox.setRenderer(new StandardizedComboBoxRenderer(comboBox, comboBox.getRenderer()));
			comboBox.setBorder(new EmptyBorder(3, 0, 3, 0));
		}
		// Combo boxes, spinners and scroll panes are treated as single units; their inner parts
		// are not restyled.
		if (!(jc instanceof JComboBox) && !(jc instanceof JSpinner) && !(jc instanceof JScrollPane)) {
			for (int i = 0; i < jc.getComponentCount(); i++) {
				if (jc.getComponent(i) instanceof JComponent) {
					JComponent child = (JComponent)jc.getComponent(i);
					standardize(child, backgroundColor);
				}
			}
		}
		// Only the exact JPanel class is made transparent; JPanel subclasses keep their opacity.
		if (jc instanceof AbstractButton || jc instanceof JSlider || jc instanceof JLabel || jc instanceof JComboBox || (jc instanceof JTextComponent && !isEditableTextComponent) || jc.getClass().equals(JPanel.class)) {
			jc.setOpaque(false);
		}
		// On touch screens a touch slider UI is installed once. Otherwise the Vista or
		// look-and-feel default UI is used, replaced only when its class differs, so repeated
		// passes do not reinstall it.
		if (jc instanceof JSlider) {
			JSlider slider = (JSlider) jc;
			if (UIPreference.isTouchScreen()) {
				if (!(slider.getUI() instanceof TouchableSliderUI)) {
					slider.setUI(new TouchableSliderUI(slider, 30, 15));
				}
			}
			else {
				SliderUI ui = null;
				if (OSTricks.usingVistaOrLater) {
					ui = new VistaSliderUI(slider);
				}
				else {
					ui = (SliderUI)UIManager.getUI(slider);
				}
				if (!(slider.getUI().getClass().equals(ui.getClass()))) slider.setUI(ui); 
			}
		}
	}

	/**
	 * Context menu entries come from the editor sheet's editors for the clicked node and point.
	 */
	public void updateContextMenu(JPopupMenu contextMenu, DocumentNode targetObject, Point targetPoint) {
		Editor[] editors = editorSheet.getEditors();
		Editor.updateContextualMenuFromEditors(editors, contextMenu, targetObject, targetPoint);
	}

	/**
	 * The last locale applied is stored as a client property, so repeating the same locale does no
	 * work.
	 */
	public void updateLocale(Locale l) {
		Locale currentLocale = (Locale) getClientProperty("locale");
		if (currentLocale != null && currentLocale.equals(l)) return;
		putClientProperty("locale", l);
		Localization.update(this, l);
		for (int i = 0; i < sheets.size(); i++) {
			InspectorSheet sheet = sheets.get(i);
			sheet.updateLocale(l);
		}
	}

	@Override
	public void revalidate() {
		if (cards != null) {
			for (int i = 0; i < cards.getComponentCount(); i++) {
				Component child = cards.getComponent(i);
				if (child.isVisible()) {
					cards.setPreferredSize(child.getPreferredSize());
				}
			}
		}
		super.revalidate();
	}

	public void showSubpanel(Editor e, JComponent panel, String titleKey) {
		showSubpanel(e, panel, titleKey, null, false);
	}

	public HeaderLabelFactory getHeaderLabelFactory() {
		return headerLabelFactory;
	}

	public void setHeaderLabelFactory(HeaderLabelFactory headerLabelFactory) {
		this.headerLabelFactory = headerLabelFactory;
	}

	/**
	 * Returns a copy, so later inserts or removals do not change an array already returned.
	 */
	public InspectorSheet[] getSheets() {
		return sheets.toArray(new InspectorSheet[sheets.size()]);
	}

	/**
	 * If an EditorSubpanel already wraps this very panel (same instance), it only rescans.
	 * Otherwise it adds a new subpanel sheet at the addSheet position.
	 */
	public void showSubpanel(Editor e, JComponent panel, String titleKey, JComponent bottomComponent, boolean stretchComponentToFillVertically) {
		InspectorSheet[] sheets = getSheets();
		for (int i = 0; i < sheets.length; i++) {
			if (sheets[i] instanceof EditorSubpanel) {
				EditorSubpanel es = (EditorSubpanel) sheets[i];
				// This panel is already shown
				if (es.getInnerContents() == panel) {
					updateSheet();
					return;
				}
			}
		}
		addSheet(new EditorSubpanel(this, e, titleKey, panel, bottomComponent, appFrame.getSelectionModel(), stretchComponentToFillVertically));
	}

	/**
	 * Default width in pixels when no preference overrides it.
	 */
	protected int getDefaultMaximumWidth() {
		return 275;
	}
	
	public final int getMaximumWidth() {
		// Allow overriding the inspector width through preferences
		int defaultWidth = getDefaultMaximumWidth();
		// The key is the application family followed by ".inspector.width"; a stored value
		// replaces the default of 275.
		String key = Application.getApplicationFamily() + ".inspector.width";
		return PreferenceManager.roaming.getInt(key, defaultWidth);
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.width = getMaximumWidth();
		return d;
	}

	public abstract LibraryPanel getLibrary();
	
}
