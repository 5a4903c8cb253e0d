/*
 * Builds and switches a panel of editing controls for the current selection. It uses a CardLayout
 * of keyed cards inside a scroll pane, and the scroll pane's size tracks the cards' preferred
 * size. Subclasses supply the editors through initEditors. The constructor registers the fixed
 * message cards, builds the preview-mode controls, hooks document-manager, canvas-mode, selection
 * and lock-action events, and then calls updateEverything once. Every refresh runs through
 * updateMainContents: it fills the main card once with each editor's rows, then picks the
 * playback, no-selection, no-documents or normal card, and finally restores keyboard focus.
 * showPanel keeps the card table, lastShown, currentKey and the change listeners in step, and
 * evens out card widths through considerPanel.
 */
package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.LockEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SplashScreen;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Subclasses must implement initEditors and may override the protected hooks, such as
 * getNoDocumentsKey, the shouldUpdate and update methods and getObjectMenu, to change which card
 * is shown and how.
 */
@Deprecated
public abstract class EditingPanel extends LocalizedPanel{
	
	
	/**
	 * UI for the separators displayed in the panel.
	 */
	protected static ColorableSeparatorUI separatorUI=new ColorableSeparatorUI();

	/**
	 * A subclass of JPanel which indicates that it should be notified
	 * when it is shown or hidden, so as to perform certain display-related
	 * functions.
	 *
	 */
	public class RegisteredPanelWrapper extends JPanel implements RegisteredPanel {
		/**
		 * The inner component that receives show and hide notifications; when built by
		 * registerPanel, the wrapper also holds a title, a separator and a go-back button around
		 * it.
		 */
		JComponent wrappedComponent;
		public RegisteredPanelWrapper(JComponent panel) {
			this.wrappedComponent=panel;
		}

		public RegisteredPanelWrapper(JComponent panel,LayoutManager layout) {
			super(layout);
			this.wrappedComponent=panel;
		};

		/**
		 * Does nothing when the wrapped component is not a RegisteredPanel, so any JComponent can
		 * be wrapped.
		 */
		public void hidePanel() {
			if (wrappedComponent instanceof RegisteredPanel) ((RegisteredPanel)wrappedComponent).hidePanel();
		}

		public void showPanel() {
			if (wrappedComponent instanceof RegisteredPanel) ((RegisteredPanel) wrappedComponent).showPanel();
		};
	}

	/**
	 * A panel which is notified when it is shown or hidden, to perform
	 * certain display-related functions.
	 *
	 */
	public interface RegisteredPanel {

		public void showPanel();

		public void hidePanel();
	}

	/**
	 * The object editors displayed in the top portion of the editing panel,
	 * which refer to the top-level object represented on screen.
	 */
	protected Vector objectEditors = new Vector();

	/**
	 * Card layout used for storing the various types of panels
	 */
	CardLayout cardLayout=new CardLayout();
	/**
	 * Panel registered by the card layout
	 */
	JPanel cards=new JPanel(cardLayout);
	/**
	 * The application object to which the _editing panel belongs.
	 */
	protected ApplicationFrame appFrame;
	/**
	 * The text area which describes what to do when no selection is made - shown when there are no current editors.
	 */
	protected LocalizedTextArea noSelectionText;

	/**
	 * The text area which describes what to do when no documents are open - shown when there are no current editors.
	 */
	protected LocalizedTextArea emptyText;

	protected LocalizedTextArea noDocumentsText;

	LocalizedMenuItem noDocumentsMenuItem;

	LocalizedTextArea previewModeText;

	protected LocalizedMenuItem previewModeMenuItem;

	protected JPanel previewModePanel;

	LocalizedButton previewModeButton;
	/**
	 * Flag which determines if separators should be used.
	 */
	private boolean useSeparators = true;
	
	/**
	 * When true, updateForNoDocuments does not lay out the main card until addEditors has set
	 * lockEditor.
	 */
	private final boolean requireLockEditor;

	/**
	 * Sets whether separators should be used.
	 * @param separators Whether separators should be used.
	 */
	public void setUseSeparators(boolean separators)
	{
		// Skipping an unchanged value avoids a full refresh, which also requests focus on the
		// application frame.
		if (separators == this.useSeparators)
		{
			return;
		}

		this.useSeparators = separators;

		EditingPanel.this.updateEverything();
	}

	/**
	 * Selection change listener for when the main selection changes.
	 */
	SelectionListener changeListener=new SelectionListener() {
		public void selectionChanged(final SelectionModel selectionModel, final DocumentNode[] oldSelection, final DocumentNode[] newSelection) {
			// Selection events may arrive on other threads, and Swing components may only be
			// changed on the event dispatch thread. The call is therefore re-posted there with the
			// same arguments, and that second pass falls through to updateMainContents.
			if(!SwingUtilities.isEventDispatchThread()) {
				Runnable r=new Runnable() {
					public void run() {
						selectionChanged(selectionModel, oldSelection, newSelection);
					}};
				MiscAWT.invokeLater(r);
				return;
			}
			updateMainContents();
		}
	};

	ChangeListener docEditorChangeListener=new ChangeListener() {
		// Fired when the document manager changes. After the full refresh, the transform handles
		// of the selected document editor are reset; with no selected editor, only the refresh
		// happens.
		public void stateChanged(ChangeEvent e) {
			EditingPanel.this.updateEverything();

			DocumentEditor docEditor=docManager.getSelectedDocumentEditor();

			if(docEditor!=null) {
				VisualTransformControls[] vtc=VisualComponentControls.get(docEditor, VisualTransformControls.class);
				for(VisualTransformControls v:vtc)v.resetHandles();
			}
		}
	};

	/**
	 * Wraps cards with both scroll bars disabled; updateScrollPaneSize keeps its preferred and
	 * minimum size equal to the cards' preferred size.
	 */
	JScrollPane scrollPane;

	/**
	 * Full refresh: picks and fills the visible card through updateMainContents, then lets every
	 * object editor refresh its own components. When debugging, each step is timed on standard
	 * output.
	 */
	public void updateEverything() {

		appFrame.requestFocus();

		long s = System.currentTimeMillis();
		this.updateMainContents();
		if (Debugger.isDebugging()) System.out.println("EditingPanel updateMainContents(): " + (System.currentTimeMillis() -s) + "ms");

		s = System.currentTimeMillis();
		this.updateEditors();
		if (Debugger.isDebugging()) System.out.println("EditingPanel updateEditors(): " + (System.currentTimeMillis() -s) + "ms");
	}

	/**
	 * Calls updateComponents on each object editor in objectEditors order. In debug mode, a line
	 * is printed only when an editor's step took at least one millisecond (endTime > startTime).
	 */
	public void updateEditors() {
		for (int index = 0; index < this.objectEditors.size(); index++) {
			long startTime = System.currentTimeMillis();
			Editor editor = (Editor) this.objectEditors.get(index);
			long midTime = System.currentTimeMillis();
			editor.updateComponents();
			long endTime = System.currentTimeMillis();
			if (Debugger.isDebugging() && endTime > startTime)
				System.out.println("- editor updated " + editor.getClass().getName() + ":" + (midTime - startTime) + "/" + (endTime - midTime)+ "ms");
		}
	}

	/**
	 * Switches the default string table to the new locale and re-reads every fixed message, menu
	 * item, button text and tooltip from it. The locale is then passed to each object editor that
	 * implements Localizable; other editors keep their text.
	 */
	public void updateLocale(Locale l) {
		Strings.getDefaultStrings().setLocale(l);
		this.noSelectionText.setText(Strings.getDefaultStrings().getString("EditingPanel.NoSelectionMessage"));
		this.emptyText.setText(Strings.getDefaultStrings().getString("EditingPanel.EmptyMessage"));
		this.previewModeText.setText(Strings.getDefaultStrings().getString("EditingPanel.PreviewModeMessage"));
		this.previewModeMenuItem.setText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));
		this.previewModeButton.setText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeMenu"));
		this.previewModeButton.setToolTipText(Strings.getDefaultStrings().getString("EditingPanel.ChangeModeButtonTooltip"));
		this.noDocumentsText.setText(Strings.getDefaultStrings().getString(this.getNoDocumentsKey()));
		for (int index = 0; index < this.objectEditors.size(); index++) {
			if (this.objectEditors.get(index) instanceof Localizable) {
				((Localizable) this.objectEditors.get(index)).updateLocale(l);
			}
		}
	}

	/**
	 * Also read in the base constructor, so an override runs before subclass fields are
	 * initialized and must not depend on them.
	 */
	protected String getNoDocumentsKey() {
		return "EditingPanel.NoOpenDocumentsMessage";
	}

	/**
	 * Reacts only to the "mode" property of a canvas panel, so a mode change re-runs the card
	 * choice between the preview card and the others; other property changes are ignored.
	 */
	PropertyChangeListener modeChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("mode"))
				EditingPanel.this.updateEverything();
		}
	};

	/**
	 * Canvas panels that already carry modeChangeListener. It is checked before adding, so the
	 * constructor and the document-manager listener never attach the listener twice to the same
	 * panel.
	 */
	WeakObservableList vcpsWithModeListener = new WeakObservableList();

	/**
	 * The visual editor with which the editing panel is associated.
	 */
	DocumentManager docManager;

	/**
	 * Simple constructor for the editor panel.
	 */
	public EditingPanel(final ApplicationFrame appFrame) {
		// Requires a lock editor, so the main card waits for one before it is laid out.
		this(appFrame, true);
	}

	/**
	 * Constructor for subclasses of the editing panel, to determine whether a lock editor should be required.
	 * @param appFrame The application frame.
	 * @param requireLockEditor Indication of whether a lock editor should be required or not.
	 */
	public EditingPanel(final ApplicationFrame appFrame, boolean requireLockEditor)
	{
		// The steps run in a fixed order. First the fixed cards are registered and the preview
		// card and scroll pane are built. Then the editors are created and the selection listener
		// attached, the layout is set, and updateEverything fills the panel. initEditors and
		// getNoDocumentsKey are called here, before any subclass constructor body has run.
		boolean debuggingTime = Debugger.isDebugging();
		long start = System.currentTimeMillis();

		this.appFrame = appFrame;
		this.requireLockEditor = requireLockEditor;
		// consideredPanels has no initializer at its declaration, so it must exist before the
		// first registerPanel and considerPanel calls below.
		this.consideredPanels = new WeakObservableList();
		this.maxWidth = 0;

		// registerPanel compares main and the four message panels by identity, so they go into the
		// cards unwrapped, without a title or go-back button. Each of those fields is assigned
		// before its own registerPanel call for that reason.
		this.registerPanel(this.main, "main", null);

		this.noSelectionText = new LocalizedTextArea("EditingPanel.NoSelectionMessage", 2, 2);
		this.noSelectionText.setEditable(false);
		this.noSelectionText.setOpaque(false);
		this.noSelectionText.setLineWrap(true);
		this.noSelectionText.setWrapStyleWord(true);
		this.noSelectionText.setTabSize(3);
		this.noSelectionText.setFont(Editor.defaultFont);
		this.noSelectionText.setMinimumSize(new Dimension(200, 400));
		this.registerPanel(this.noSelectionText,
				"no selection", "EditingPanel.NoSelectionLabel");

		this.noSelectionMenuItem = new LocalizedMenuItem("EditingPanel.EmptySelectionMenu");
		this.noSelectionMenuItem.setEnabled(false);

		this.emptyText = new LocalizedTextArea("EditingPanel.EmptyMessage", 2, 2);
		this.emptyText.setEditable(false);
		this.emptyText.setOpaque(false);
		this.emptyText.setLineWrap(true);
		this.emptyText.setWrapStyleWord(true);
		this.emptyText.setTabSize(3);
		this.emptyText.setFont(Editor.defaultFont);
		this.emptyText.setMinimumSize(new Dimension(200, 400));
		this.registerPanel(this.emptyText, "empty", null);

		this.noDocumentsText = new LocalizedTextArea(this.getNoDocumentsKey(), 2, 2);
		this.noDocumentsText.setEditable(false);
		this.noDocumentsText.setOpaque(false);
		this.noDocumentsText.setLineWrap(true);
		this.noDocumentsText.setWrapStyleWord(true);
		this.noDocumentsText.setTabSize(3);
		this.noDocumentsText.setFont(Editor.defaultFont);
		this.noDocumentsText.setMinimumSize(new Dimension(200, 400));
		this.registerPanel(this.noDocumentsText, "no documents", "No Documents");

		this.noDocumentsMenuItem = new LocalizedMenuItem("EditingPanel.NoDocumentsMenu");
		this.noDocumentsMenuItem.setEnabled(false);


		this.previewModeText = new LocalizedTextArea("EditingPanel.PreviewModeMessage", 2, 2);
		this.previewModeText.setEditable(false);
		this.previewModeText.setOpaque(false);
		this.previewModeText.setLineWrap(true);
		this.previewModeText.setWrapStyleWord(true);
		this.previewModeText.setTabSize(3);
		this.previewModeText.setFont(Editor.defaultFont);
		this.previewModeText.setMinimumSize(new Dimension(200, 400));
		this.previewModeMenuItem = new LocalizedMenuItem("EditingPanel.ChangeModeMenu");

		this.previewModeButton = new LocalizedButton(new LocalizedString.Basic("EditingPanel.ChangeModeMenu"));
		this.previewModeButton.setFont(Editor.defaultFont);
		this.previewModeButton.setToolTipText(Strings.getDefaultStrings(), "EditingPanel.ChangeModeButtonTooltip");

		// Shared by the menu item and the button: puts the canvas back into its default mode.
		// Nothing happens when the frame has no canvas panel.
		ActionListener previewListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp != null) {
					vcp.setMode(ScrollablePreview.DEFAULT_MODE);
				}
			}
		};

		// Besides refreshing, attaches modeChangeListener to a canvas panel that appears after
		// construction; the contains check limits this to one attachment per panel.
		appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				EditingPanel.this.updateEverything();
				if (vcp == null) return;
				if (EditingPanel.this.vcpsWithModeListener.contains(vcp)) return;
				EditingPanel.this.vcpsWithModeListener.add(vcp);
				vcp.addPropertyChangeListener(EditingPanel.this.modeChangeListener);
			}
		});

		// Covers a canvas panel that already exists when this panel is built.
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp != null) {
			this.vcpsWithModeListener.add(vcp);
			vcp.addPropertyChangeListener(this.modeChangeListener);
		}

		this.previewModeMenuItem.addActionListener(previewListener);
		this.previewModeButton.addActionListener(previewListener);
		// Preview card layout: the message on top, the button below it at its natural size, and an
		// empty panel with weighty 1 that takes all spare height so the first two stay at the top.
		this.previewModePanel = new JPanel(new GridBagLayout());
		this.registerPanel(this.previewModePanel,
				"playback mode", Strings.Get("EditingPanel.PlaybackModeLabel"));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(6, 6, 6, 6);
		c.weightx = 1d;
		c.weighty = 0d;
		c.fill = GridBagConstraints.HORIZONTAL;
		this.previewModePanel.add(this.previewModeText, c);
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		this.previewModePanel.add(this.previewModeButton, c);
		c.gridy++;
		c.weighty = 1d;
		this.previewModePanel.add(new JPanel(), c);

		// The overridden paint draws a marker over everything below y = 340, but only while the
		// SHOW_INSPECTOR_OVERHANG_ZONE debug mask is active.
		this.scrollPane= new JScrollPane(cards) {
			private void tint(Graphics g) {
				if (Debugger.Mask.SHOW_INSPECTOR_OVERHANG_ZONE.isActive() == false) return;

				int w = this.getWidth();
				int h = this.getHeight();

				// For a pane 500 pixels tall, the red band covers y 340 to 500 (160 pixels) and is
				// crossed by two white diagonals; since 160 > 30, the label is drawn at y = 490. A
				// pane 340 pixels tall or shorter gets no tint.
				if (h - 340 > 0) {
					Color c = new Color(0xff, 0x00, 0x00, 0x7d);
					g.setColor(c);
					g.fillRect(0, 340, w, h - 340);

					g.setColor(Color.white);
					g.drawLine(0, 340, w, h);
					g.drawLine(0, h, w, 340);

					if (h - 340 > 30) {
						g.setColor(Color.black);
						g.drawString("** EDITOR OVERHANG ZONE **", 10, h - 10);
					}
				}
			}

			public void paint(Graphics g) {
				super.paint(g);
				this.tint(g);
			}
		};
		// No scroll bars: the scroll pane only frames the cards, whose preferred size it copies.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);

		// Seeds width tracking, so both message cards are widened when a wider card is considered
		// later.
		this.considerPanel(this.noSelectionText);
		this.considerPanel(this.previewModePanel);
		this.docManager = appFrame.getDocumentManager();
		// docEditorChangeListener reads docManager, which is only assigned on the line above.
		this.docManager.addChangeListener(this.docEditorChangeListener);
		MiscAWT.tintPanel(this, Application.lightPanel);

		if (debuggingTime) System.out.println("EditingPanel ui : " + (System.currentTimeMillis() - start));


		if (debuggingTime) start = System.currentTimeMillis();
		SplashScreen.setDisplayText(Strings.getDefaultStrings().getString("EditingPanel.InitializingEditors"));

		// Editors exist only after this call, which also picks lockEditor, orderEditor and
		// alignmentEditor out of the returned array.
		this.addEditors(this.initEditors(appFrame));
		if (debuggingTime) System.out.println("EditingPanel editors : " + (System.currentTimeMillis() - start));

		if (debuggingTime) start = System.currentTimeMillis();
		//as soon as editors and stuff are all updated, will track main selection:
		this.appFrame.getSelectionModelDelegate().addChangeListener(this.changeListener);

		// Any resize, move or show of the cards recomputes the scroll pane size from the cards'
		// preferred size.
		cards.addComponentListener(new ComponentListener() {
			public void componentResized(ComponentEvent e) {
				updateScrollPaneSize();
			}

			public void componentShown(ComponentEvent e) {
				componentResized(e);
			}

			public void componentHidden(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
				componentResized(e);
			}
		});

		this.setLayout(new GridBagLayout());

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1d;
		c.weighty = 1d;
		c.fill = GridBagConstraints.BOTH;
		this.add(scrollPane, c);

		if (debuggingTime) System.out.println("EditingPanel ui2 : " + (System.currentTimeMillis() - start));

		if (debuggingTime) start = System.currentTimeMillis();
		// First fill: main is still empty, so updateMainContents lays out all editor rows through
		// updateForNoDocuments before choosing a card.
		this.updateEverything();
		if (debuggingTime) System.out.println("EditingPanel update : " + (System.currentTimeMillis() - start));


		// A SetLockAction changes whether editors are hidden and whether unlockPanel shows in
		// updateNormal, so it triggers a full refresh; other actions do not.
		appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Action src=e.getSourceAction();
				if (src instanceof SetLockAction) EditingPanel.this.updateEverything();
			}
		});
	}

	/**
	 * Pins both the preferred and the minimum size of the scroll pane to the cards' preferred
	 * size, so the enclosing GridBagLayout cannot shrink it below that.
	 */
	private void updateScrollPaneSize() {
		Dimension d = cards.getPreferredSize();
		scrollPane.setPreferredSize(d);
		scrollPane.setMinimumSize(d);
		scrollPane.repaint();
	}

	/**
	 * Created lazily by the first addChangeListener; null means no listeners yet.
	 */
	Vector changeListeners=null;

	protected LockEditor lockEditor;	//which editor handles the per-object lock/unlock...
	OrderEditor orderEditor;
	AlignmentEditor alignmentEditor;

	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null) changeListeners = new Vector();
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners == null) return;
		changeListeners.remove(listener);
	}

	/**
	 * Runs on every showPanel call. Each listener gets its own ChangeEvent with this panel as
	 * source, and an exception from one listener is caught and dropped, so the remaining listeners
	 * are still called.
	 */
	protected void fireChangeListeners() {
		if (changeListeners == null) return;
		for (int index = 0; index < changeListeners.size(); index++)
			try {
				((ChangeListener) changeListeners.get(index)).stateChanged(new ChangeEvent(this));
			} catch(Exception e) {
			}
	}

	/**
	 * Returns a new array in objectEditors order.
	 */
	public Editor[] getObjectEditors() {
		return (Editor []) objectEditors.toArray(new Editor[objectEditors.size()]);
	}

	/**
	 * An abstract method for the initialization of all the editors that will be displayed in the editing panel.
	 */
	protected abstract Editor[] initEditors(ApplicationFrame appFrame);

	/**
	 * Adds the editors passed to the panel and initializes them.
	 * @param editors The array of editors to add.
	 */
	private void addEditors(Editor[] editors) {
		// Editors keep the order of the array. For each of the three special types, the field
		// holds the last such editor seen. An editor matching more than one type is stored only in
		// the first matching field, checked in the order lock, order, alignment.
		for (int index = 0; index < editors.length; index++) {
			if (editors[index] instanceof LockEditor) {
				lockEditor = (LockEditor) editors[index];
			} else if (editors[index] instanceof OrderEditor) {
				orderEditor = (OrderEditor) editors[index];
			} else if (editors[index] instanceof AlignmentEditor) {
				alignmentEditor = (AlignmentEditor) editors[index];
			}

			objectEditors.add(editors[index]);
		}
	}

	/**
	 * Listener added to the go-back button of each registered panel,
	 * returning to the main panel.
	 */
	ActionListener returnToMain = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			EditingPanel.this.updateMainContents();
		}
	};

	/**
	 * Registers a panel to be shown.
	 */
	public void registerPanel(JComponent component, String panelKey, String localizedTitleKey) {
		this.registerPanel(component, panelKey, localizedTitleKey, false);
	}
	/**
	 * Registers a panel to be shown.
	 */
	public void registerPanel(JComponent component, String panelKey, String localizedTitleKey, boolean fillVertical) {
		// A null component prints the current stack trace to show the caller.
		if(component==null) {
			Thread.dumpStack();
		}
		// Fonts, size variants and button looks are normalized on the bare component before any
		// wrapping.
		standardize(component);
		// A key that is already registered is ignored, so the first component given for a key
		// stays in both the table and the cards.
		if (this.table.get(panelKey) == null) {
			// Any other component is placed in a RegisteredPanelWrapper with a title, a separator
			// and a go-back button that triggers returnToMain; the wrapper, not the component,
			// becomes the card.
			if (component!=this.main && component != this.emptyText && component != this.noSelectionText
					&& component != this.noDocumentsText && component != previewModePanel) {

				RegisteredPanelWrapper realPanel = new RegisteredPanelWrapper(component, new GridBagLayout());
				JButton button = new LocalizedButton(Strings.getDefaultStrings(), "EditingPanel.GoBackButton");
				GridBagConstraints c = new GridBagConstraints();

				c.insets = separatorInsets;
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.CENTER;

				// On small screens, the title label and separator are left out, so the component
				// starts at row 0.
				if (!UIPreference.isSmallScreen()) {
					JLabel textLabel = new LocalizedLabel(localizedTitleKey, JLabel.CENTER);
					Font f = Editor.defaultFont;
					textLabel.setFont(f.deriveFont(f.getSize2D() + 4));
					realPanel.add(textLabel, c);

					c.gridy++;
					c.fill = GridBagConstraints.HORIZONTAL;
					c.weightx = 1d;
					c.weighty = 0;
					c.anchor = GridBagConstraints.NORTH;

					JSeparator s = new JSeparator();
					s.setUI(separatorUI);
					s.setBackground(Application.lightPanel);
					realPanel.add(s, c);
					c.gridy++;
				}

				c.weightx = 1d;
				// With fillVertical, the component gets weighty 1 and fills the spare height.
				// Otherwise the button's row takes weighty 1 and, anchored north, stays directly
				// under the component.
				if (fillVertical) {
					c.fill = GridBagConstraints.BOTH;
					c.weighty = 1d;
				} else {
					c.fill = GridBagConstraints.HORIZONTAL;
					c.weighty = 0;
				}
				c.insets = new Insets(0, 0, 0, 0);
				c.anchor = GridBagConstraints.NORTH;
				realPanel.add(component, c);

				c.gridy++;
				c.fill = GridBagConstraints.NONE;
				if (fillVertical) {
					c.weighty = 0;
				} else {
					c.weighty = 1d;
				}
				c.insets = separatorInsets;
				realPanel.add(button, c);
				button.addActionListener(this.returnToMain);

				// Background and opacity are set on the inner component; the wrapper is tinted
				// later, when showPanel displays it.
				component.setBackground(Application.lightPanel);
				component.setOpaque(true);

				component = realPanel;
			}

			// The same key names the table entry and the CardLayout card, which showPanel relies
			// on.
			this.table.put(panelKey, component);
			this.cards.add(component, panelKey);
		}
	}

	/**
	 * Maps each key to its card component; for wrapped panels, the value is the
	 * RegisteredPanelWrapper.
	 */
	protected Hashtable table = new Hashtable();

	/**
	 * Set together with lastShown in showPanel; getCurrentPanel reports "none" until the first
	 * card is shown.
	 */
	protected String currentKey = null;

	String lastShown;

	public String getCurrentPanel() {
		if (currentKey != null)
			return currentKey;
		else
			return "none";
	}

	/**
	 * True only while this panel is on screen and key matches, ignoring case, the key last passed
	 * to showPanel.
	 */
	public boolean isShowing(String key) {
		if (!this.isShowing()) return false;
		if (lastShown == null) return false;
		if (lastShown.equalsIgnoreCase(key)) return true;
		return false;
	}

	/**
	 * Maximum width of components known so far
	 */
	int maxWidth = 0;
	/**
	 * Components passed to considerPanel, each listed once; their minimum width is raised whenever
	 * a wider one is found.
	 */
	WeakObservableList consideredPanels;

	/**
	 * Shows the table entry for key, which must already be registered. The previous card is told
	 * it is hidden; then the new card is measured, tinted and recorded. Listeners fire before the
	 * CardLayout flips, so they see the new currentKey while the old card is still displayed.
	 */
	public void showPanel(JComponent component, String key) {


		if (lastShown != null) {
			JComponent lastPanel=(JComponent)this.table.get(lastShown);
			if (lastPanel instanceof RegisteredPanel) ((RegisteredPanel)lastPanel).hidePanel();
		}

		lastShown = key;

		JComponent t = (JComponent) this.table.get(key);

		this.considerPanel(t);
		MiscAWT.tintPanel(t, Application.lightPanel);


		currentKey = key;

		this.fireChangeListeners();

		if (t instanceof RegisteredPanel) ((RegisteredPanel) t).showPanel();

		cardLayout.show(cards, key);
	}

	/**
	 * Keeps every considered panel at least as wide as the widest preferred width seen. Example:
	 * with maxWidth 250, a panel preferring 300 raises maxWidth to 300, and each earlier panel
	 * gets a minimum size 300 wide with its own preferred height. The new panel itself is only
	 * listed, not resized. A narrower panel added later gets no minimum until a wider one arrives.
	 */
	protected void considerPanel(JComponent p) {
		int w = p.getPreferredSize().width;
		if (w > this.maxWidth) {
			this.maxWidth = w;
			for (int index = 0; index < this.consideredPanels.size(); index++) {
				JComponent j = (JComponent) this.consideredPanels.get(index);
				Dimension d =j.getPreferredSize();
				d.width = this.maxWidth;
				if (OSTricks.usingMac) {
				}
				j.setMinimumSize(d);
			}
		}
		// The contains check keeps each component listed once, even though showPanel calls this
		// method on every switch.
		if (!this.consideredPanels.contains(p))
			this.consideredPanels.add(p);

		this.updateScrollPaneSize();
	}

	/**
	 * The first of the top-level panels, the "selection" panel containing one or more top-level objects.
	 */
	protected JPanel main = new JPanel(new GridBagLayout());

	/**
	 * Vector containing all editors that actively participate for summary and display purposes.
	 */
	protected Vector generalEditors = new Vector();

	/**
	 * Vector containing all specific editors that apply to a specific
	 * FPointList.
	 */
	protected Vector specificEditors = new Vector();

	Editor[] currentShownEditors = null;

	/**
	 * Menu item for when nothing is selected
	 */
	protected JMenuItem noSelectionMenuItem;

	/**
	 * Used when no general tools (available for all selections) could be created.
	 */
	protected JMenuItem noToolsItem;

	/**
	 * Flag indicating whether the no selection message is shown.
	 */
	protected boolean showingNoSelectionMessage = false;

	/**
	 * Panel shown to suggest that the object is locked.
	 */
	protected JPanel unlockPanel;

	public boolean areNoDocuments() {
		return this.appFrame.getDocumentManager().getDocumentEditorCount() == 0;
	}

	/**
	 * Function for updating the main panel contents.
	 * Calls a number of other functions which update the panel based on different conditions.
	 * @see #shouldUpdateForNoSelection()
	 * @see #updateForNoSelection()
	 * @see #shouldUpdateForNoDocuments()
	 * @see #updateForNoDocuments()
	 * @see #shouldUpdateForPlayback()
	 * @see #updateForPlayback()
	 * @see #updateNormal()
	 */
	public void updateMainContents() {
		if (WindowManager.isTryingToQuit()) return; // quitting... don't act on ghost selections

		// True only while main has no children, so the editor rows are built once and later
		// refreshes only change their visibility. This step also creates noToolsItem, which
		// updateNormal needs.
		if (this.shouldUpdateForNoDocuments()) this.updateForNoDocuments();

		// Playback takes precedence: while the canvas is playing, the preview card shows even when
		// nothing is selected. Next come the no-selection and no-documents cards, and only then
		// the normal editors.
		if (shouldUpdateForPlayback()) {
			updateForPlayback();
		} else if (this.shouldUpdateForNoSelection()) {
			this.updateForNoSelection();
		} else {
			this.updateNormal();
		}


		// Switching cards can hide the focused control, so focus is restored last.
		this.resetFocus();
	}

	/**
	 * Leaves focus alone when a permanent focus owner exists and is showing. Otherwise, for
	 * example when the focused field sat in a card that was just hidden, moves focus to the canvas
	 * content panel if the frame has one.
	 */
	private void resetFocus() {
		boolean needToResetFocus = true;
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		if (focusManager != null && focusManager.getFocusOwner() != null) {
			Component focusOwner = focusManager.getPermanentFocusOwner();
			if (focusOwner != null && focusOwner.isShowing()) {
				needToResetFocus = false;
			}
		}

		if (needToResetFocus &&
				this.appFrame != null &&
				this.appFrame.getVisualCanvasPanel() != null &&
				this.appFrame.getVisualCanvasPanel().getContentPanel() != null) {
			this.appFrame.getVisualCanvasPanel().getContentPanel().requestFocusInWindow();
		}
	}


	/**
	 * updateForNoDocuments always adds at least a separator and a filler panel to main, so this
	 * returns false from then on.
	 */
	protected boolean shouldUpdateForNoDocuments() {
		return this.main.getComponentCount() == 0;
	}

	/**
	 * Also true when a leading selection remains but no documents are open.
	 */
	protected boolean shouldUpdateForNoSelection() {
		Object leading = this.appFrame.getSelectionModel().getLeadingSelection();
		return leading == null || this.areNoDocuments();
	}

	protected boolean shouldUpdateForPlayback() {
		VisualCanvasPanel vcp = this.appFrame.getVisualCanvasPanel();
		return vcp != null && vcp.isPlaying();
	}

	/**
	 * Returns whether any component actually changed, which updateNormal uses to decide on a
	 * repaint. Components already in the requested state are not touched.
	 */
	private static boolean setVisible(JComponent[][] components, boolean visible) {
		boolean returnValue = false;
		for (int row = 0; row < components.length; row++) {
			for (int comp = 0; comp < components[row].length; comp++) {
				if (components[row][comp].isVisible() != visible) {
					returnValue = true;
					components[row][comp].setVisible(visible);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Measures a grid of rows. Each row is as tall as its tallest cell and as wide as the sum of
	 * its cells, both including each cell's GridBagLayout insets; the total height is the sum of
	 * row heights and the total width is the widest row. Example: a 50-pixel label with leftSide
	 * insets (7 + 5) and a 100-pixel field with rightSide insets (4) give a row width of 166.
	 * Every component must already have a parent.
	 */
	private static Dimension getPreferredSize(JComponent[][] components) {
		Dimension size = new Dimension(0, 0);
		for (int row = 0; row < components.length; row++) {
			int height = 0;
			int width = 0;
			for (int comp = 0; comp < components[row].length; comp++) {
				Dimension d = components[row][comp].getPreferredSize();

				LayoutManager m = components[row][comp].getParent().getLayout();
				if (m instanceof GridBagLayout) { // usually yes
					GridBagConstraints constr = ((GridBagLayout) m).getConstraints(components[row][comp]);
					d.height += constr.insets.top + constr.insets.bottom;
					d.width += constr.insets.left + constr.insets.right;
				}

				height = Math.max(height, d.height);
				width += d.width;
			}
			size.height += height;
			size.width = Math.max(size.width, width);
		}
		return size;
	}

	/**
	 * Reuses the rows laid out by updateForNoDocuments and only toggles their visibility. It
	 * rebuilds the object menu from scratch, fixes the separators, and then shows main, or the
	 * empty message when no editor has components.
	 */
	protected void updateNormal() {
		boolean majorChanges = false;

		// A locked selection hides every editor's components and shows unlockPanel instead; with
		// no lock editor, the selection never counts as locked.
		boolean isSelectionLocked = this.lockEditor != null && this.lockEditor.isSelectionLocked();

		this.showingNoSelectionMessage = false;

		JMenu objectMenu = this.getObjectMenu();
		objectMenu.removeAll();
		// Cleared here because isPanelEmpty refills generalEditors as a side effect, and myEditors
		// below is that same vector, so this order matters.
		this.generalEditors.clear();

		boolean completelyEmpty = this.isPanelEmpty();
		Vector myEditors = this.generalEditors;

		if (!completelyEmpty) {
			for (int index = 0; index < this.objectEditors.size(); index++) {
				Editor e = (Editor) this.objectEditors.get(index);
				JComponent[][] components = e.getComponents();

				// An editor is visible on the panel only when it is shown and the selection is
				// unlocked. It is listed in the menu when shouldShow holds, and while locked only
				// if it is an export editor.
				boolean shouldBeVisible = myEditors.contains(e) && !isSelectionLocked;
				boolean existsInMenu = e.shouldShow() && (!isSelectionLocked || (e instanceof ExportVisualMemberEditor));
				// Compound editors set their own components' visibility in showForObject, and a
				// true result counts as a major change. While the selection is locked, all their
				// components are hidden directly.
				if (e instanceof CompoundObjectEditor) {
					if (!isSelectionLocked) {
						if (((CompoundObjectEditor) e).showForObject()) {
							majorChanges = true;
						}
					} else {
						setVisible(components, false);
					}
				} else if (setVisible(components, shouldBeVisible)) {
					majorChanges = true;
				}

				// The lock editor contributes menu items even when it is neither visible nor
				// listed. A compound editor contributes the items of those sub-editors that report
				// shouldShow, instead of its own.
				if (shouldBeVisible || e == this.lockEditor || existsInMenu) {
					if (e instanceof CompoundObjectEditor) {
						Editor[] t = ((CompoundObjectEditor) e).getEditors();
						for (int i = 0; i < t.length; i++) {
							if (t[i].shouldShow()) {
								t[i].updateObjectMenu(objectMenu);
							}
						}
					} else {
						e.updateObjectMenu(objectMenu);
					}
				}
			}

			// Flips unlockPanel only when its visibility disagrees with the lock state, so it ends
			// up visible exactly while the selection is locked.
			if (this.unlockPanel != null && this.unlockPanel.isVisible() == !isSelectionLocked) {
				this.unlockPanel.setVisible(isSelectionLocked);
				majorChanges = true;
			}

			if (objectMenu.getItemCount() == 0) {
				// if we don't have any tools listed, we inform the
				// user about this.
				objectMenu.add(this.noToolsItem);
			}

			// show a separator only when the component before it is visible;
			// the last visible separator is hidden again.
			boolean prevObjectNeedsSeparator = false;
			JSeparator lastSeparatorAdded = null;
			// Example: children A (visible), sep1, B (hidden), sep2, C (visible), sep3. sep1 is
			// shown; sep2 is hidden because B is hidden; sep3 is recorded last and then hidden
			// below, so no separator trails the last visible row. With useSeparators off, every
			// separator is hidden.
			for (int index = 0; index < this.main.getComponentCount(); index++) {
				Component child = this.main.getComponent(index);
				if (child instanceof JSeparator) {
					((JSeparator) child).setUI(separatorUI);
					child.setVisible(prevObjectNeedsSeparator && this.useSeparators);
					if (prevObjectNeedsSeparator) {
						lastSeparatorAdded = (JSeparator) child;
					}

					prevObjectNeedsSeparator = false;
				} else {
					prevObjectNeedsSeparator = child.isVisible();
				}
			}
			if (lastSeparatorAdded != null) {
				lastSeparatorAdded.setVisible(false);
			}
			this.showPanel(this.main, "main");
		} else {
			// No editor has components, so the menu gets only the disabled no-tools item and the
			// empty message card is shown.
			objectMenu.add(this.noToolsItem);
			this.showPanel(this.emptyText, "empty");
		}

		if (majorChanges) this.main.repaint();

		// Re-localizes the newly added menu items using the default locale.
		if (objectMenu instanceof LocalizedMenu) {
			((LocalizedMenu) objectMenu).updateLocale(Locale.getDefault());
		}
	}

	/**
	 * Menu rebuilt by updateNormal; updateForNoSelection and updateForPlayback use the frame's
	 * menu directly instead of this hook.
	 */
	protected JMenu getObjectMenu() {
		return this.appFrame.getObjectMenu();
	}

	/**
	 * Sees if all of the object editors encountered are empty, i.e., have no visible components.
	 * @return Whether the panel is completely empty (all object editors display no components).
	 */
	protected boolean isPanelEmpty() {
		// The loop never stops early, so isEditorEmpty adds every shown editor to generalEditors,
		// even after a non-empty one is found.
		boolean completelyEmpty = true;
		for (int index = 0; index < this.objectEditors.size(); index++) {
			Editor e = (Editor) this.objectEditors.get(index);

			if (!this.isEditorEmpty(e)) {
				completelyEmpty = false;
			}
		}
		return completelyEmpty;
	}

	/**
	 * Sees if the editor encountered is empty.
	 * An editor that should be shown is added to the general editors; a compound editor
	 * is not empty if one of its shown editors has components, any other editor is not
	 * empty if its components array is not null.
	 * @param e The editor to check.
	 * @return Whether the panel is empty (according to the logic described above).
	 */
	protected boolean isEditorEmpty(Editor e) {
		// A compound editor whose sub-editors are all hidden or have null components is still
		// added to generalEditors but counts as empty.
		if (e.shouldShow()) {
			this.generalEditors.add(e);
			if (e instanceof CompoundObjectEditor) {
				Editor[] t = ((CompoundObjectEditor) e).getEditors();
				for (int j = 0; j < t.length; j++) {
					if (t[j].getComponents() != null) {
						if (t[j].shouldShow()) {
							return false;
						}
					}
				}
			} else {
				if (e.getComponents() != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Puts the disabled no-selection item into the menu. The no-documents message shows when
	 * nothing is open, the no-selection message otherwise.
	 */
	protected void updateForNoSelection() {
		this.appFrame.getObjectMenu().removeAll();
		if (this.areNoDocuments()) {
			this.appFrame.getObjectMenu().add(this.noSelectionMenuItem);
			this.showPanel(this.noDocumentsText, "no documents");
		} else {
			this.appFrame.getObjectMenu().add(this.noSelectionMenuItem);
			this.showPanel(this.noSelectionText, "no selection");
		}

		if (this.appFrame.getObjectMenu() instanceof LocalizedMenu) {
			this.appFrame.getObjectMenu().updateLocale(Locale.getDefault());
		}
	}

	/**
	 * Shows the preview card and replaces the object menu with the single item that switches the
	 * canvas back to its default mode.
	 */
	protected void updateForPlayback() {
		this.appFrame.getObjectMenu().removeAll();
		this.appFrame.getObjectMenu().add(this.previewModeMenuItem);
		this.showPanel(this.previewModePanel, "playback mode");

		if (this.appFrame.getObjectMenu() instanceof LocalizedMenu) {
			this.appFrame.getObjectMenu().updateLocale(Locale.getDefault());
		}
	}

	/**
	 * Fills the main panel while it is still empty.
	 * This creates all of the rows of editing components that are needed,
	 * and copies them into the main panel.
	 */
	protected void updateForNoDocuments() {
		long complaint = 0;
		long start = System.currentTimeMillis();
		// When a lock editor is required, spins on Thread.yield until lockEditor is set. After
		// 2000 ms it prints a notice to standard error, at most once per 1000 ms. With
		// requireLockEditor false, the loop is skipped.
		while (this.requireLockEditor && this.lockEditor == null) { // just to be sure...
			Thread.yield();
			if (System.currentTimeMillis() - start > 2000 && System.currentTimeMillis() - complaint > 1000) {
				System.err.println("Waiting for the lock editor to initialize.");
				complaint = System.currentTimeMillis();
			}
		}

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1d;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = regularInsets;
		// Layout of main from the top: unlockPanel if present, a separator, the rows of editors
		// with alignment 1, a filler panel with weighty 1, then the rows of editors with alignment
		// 3. The filler takes the spare height, so the alignment 3 rows sit at the bottom.
		if (this.unlockPanel != null) {
			this.main.add(this.unlockPanel, c);
			this.considerPanel(this.unlockPanel);
			c.gridy++;
		}

		c.insets = separatorInsets;
		JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
		s.setUI(separatorUI);
		this.main.add(s, c);
		c.gridy++;

		for (int index = 0; index < this.objectEditors.size(); index++) {
			Editor e = (Editor) this.objectEditors.get(index);
			if (e.getEditingPanelAlignment() == 1) {
				addEditors(this.main, c, e);
			}
		}

		// c carries the gridy left by the last addEditors call, so the filler takes the next free
		// row.
		c.weighty = 1;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(0, 0, 0, 0);
		this.main.add(new JPanel(), c);

		c.weighty = 0;
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;

		for (int index = 0; index < this.objectEditors.size(); index++) {
			Editor e = (Editor) this.objectEditors.get(index);
			if (e.getEditingPanelAlignment() == 3) {
				addEditors(this.main, c, e);
			}
		}

		if (Debugger.isDebugging()) {
			this.logSizes();
		}

		// All editor components are laid out visible; later updateNormal calls hide what does not
		// apply. This call also undoes the visibility changes made by logSizes.
		setVisible(this.main, true);
		// Keeps the preferred width but forces the height to 10, so 260 x 900 becomes 260 x 10.
		// The full height of main therefore does not set the preferred height of cards, which
		// CardLayout takes from its largest child.
		Dimension d = this.main.getPreferredSize();
		d.height = 10;
		this.main.setPreferredSize(d);

		// Created during the first refresh and used by every later updateNormal call.
		this.noToolsItem = new JMenuItem(Strings.getDefaultStrings().getString("EditingPanel.NoToolsMenu"));
		this.noToolsItem.setEnabled(false);
	}

	/**
	 * Debug aid: for each editor name, prints the preferred size main would have if only that
	 * editor's components were visible. Components are grouped by DEBUG_EDITOR_NAME. For names
	 * with more than one component, those in column 0 stay visible in every pass; unnamed
	 * components are hidden in each pass.
	 */
	private void logSizes() {
		Hashtable table = new Hashtable();
		for (int index = 0; index < this.main.getComponentCount(); index++) {
			JComponent jc = (JComponent) this.main.getComponent(index);
			String id = (String) jc.getClientProperty(DEBUG_EDITOR_NAME);
			if (id == null) continue;
			Vector v = (Vector) table.get(id);
			if (v == null) {
				v = new Vector();
				table.put(id, v);
			}
			v.add(jc);
		}

		Vector identifiers = new Vector();
		GridBagLayout layout = (GridBagLayout) this.main.getLayout();
		Enumeration e = table.keys();
		while (e.hasMoreElements()) {
			String id = (String) e.nextElement();
			Vector v = (Vector) table.get(id);
			if (v.size() > 1) {
				for (int index = 0; index < v.size(); index++) {
					JComponent jc = (JComponent) v.get(index);
					GridBagConstraints c = layout.getConstraints(jc);
					if (c.gridx == 0) {
						identifiers.add(jc);
						jc.setVisible(true);
					}
				}
			}
		}
		e = table.keys();
		while (e.hasMoreElements()) {
			String id = (String) e.nextElement();
			for (int index = 0; index < this.main.getComponentCount(); index++) {
				JComponent jc = (JComponent) this.main.getComponent(index);
				String id2 = (String) jc.getClientProperty(DEBUG_EDITOR_NAME);
				if (!identifiers.contains(jc) && (id2 == null || !id2.equals(id))) {
					jc.setVisible(false);
				} else {
					jc.setVisible(true);
				}
			}
			System.out.println(id + " -> " + this.main.getPreferredSize());
		}
	}

	/**
	 * Recursive: applies the same visibility to c and every descendant.
	 */
	private static void setVisible(Component c, boolean visible) {
		c.setVisible(visible);
		if (c instanceof Container) {
			Container container = (Container) c;
			for (int index = 0; index < container.getComponentCount(); index++) {
				setVisible(container.getComponent(index), visible);
			}
		}
	}

	/**
	 * Insets for the first and last cells of a multi-cell row in addEditors: 7 left and 5 right of
	 * the first cell, 4 right of the last.
	 */
	private static Insets leftSide = new Insets(0, 7, 0, 5);
	private static Insets rightSide = new Insets(0, 0, 0, 4);

	private static void standardize(JComponent[][] components) {
		for (int row = 0; row < components.length; row++) {
			for (int comp = 0; comp < components[row].length; comp++) {
				standardize(components[row][comp]);
			}
		}
	}

	/**
	 * Normalizes one component and, except inside combo boxes, its JComponent descendants. A
	 * toolbar gets an empty border and ends the descent, so its children are left as they are.
	 */
	private static void standardize(JComponent jc) {
		// Combo boxes and panels keep their own font. Other components take Editor.defaultFont,
		// derived with bold or italic style when their old font had that style.
		if (!(jc instanceof JComboBox) && !(jc instanceof JPanel)) {
			Font f = Editor.defaultFont;
			if (jc.getFont() != null && jc.getFont().isBold()) f = f.deriveFont(Font.BOLD);
			if (jc.getFont() != null && jc.getFont().isItalic()) f = f.deriveFont(Font.ITALIC);
			jc.setFont(f);
		}
		if (jc instanceof JToolBar) {
			jc.setBorder(new EmptyBorder(0, 0, 0, 0));
			return;
		} else if (jc instanceof JButton) {
			JButton button = (JButton) jc;
			// On the Mac, Java versions below 1.5 get PadButtonUI for buttons with text; later
			// versions use the roundRect button type client property instead.
			if (OSTricks.usingMac) {
				if (SystemConfiguration.getJavaVersion() < 1.5) {
					if (button.getText().length() > 0) button.setUI(new PadButtonUI());
				} else {
					jc.putClientProperty("JButton.buttonType", "roundRect");
				}
			}
		}
		// A slider or combo box stretched horizontally by every enclosing GridBag cell gets a
		// preferred width of only 20 and keeps its preferred height, so its width comes from the
		// layout. A component with no parent yet also qualifies, because isFilledHorizontally then
		// has nothing to check.
		if ((jc instanceof JSlider || jc instanceof JComboBox) && isFilledHorizontally(jc)) {
			Dimension d = jc.getPreferredSize();
			d.width = 20;
			jc.setPreferredSize(d);
		}
		// Client properties that request the small size variant and, for combo boxes, the square
		// style.
		jc.putClientProperty("JComponent.sizeVariant", "small");
		if (jc instanceof JComboBox) {
			jc.putClientProperty("JComboBox.isSquare", Boolean.TRUE);
		}

		if(!(jc instanceof JComboBox)) {
			for (int index = 0; index < jc.getComponentCount(); index++) {
				if (jc.getComponent(index) instanceof JComponent) {
					standardize((JComponent) jc.getComponent(index));
				}
			}
		}

	}

	/**
	 * Walks from jc up to the enclosing EditingPanel or the top of the hierarchy. Every level must
	 * be a GridBagLayout cell with fill HORIZONTAL or BOTH; any other layout makes the result
	 * false. With no parent, the loop never runs and the result is true.
	 */
	private static boolean isFilledHorizontally(JComponent jc) {
		Container parent = jc.getParent();
		Component child = jc;
		boolean filling = true;
		while (parent != null && !(parent instanceof EditingPanel)) {
			LayoutManager m = parent.getLayout();
			if (m instanceof GridBagLayout) {
				GridBagLayout layout = (GridBagLayout) m;
				GridBagConstraints c = layout.getConstraints(child);
				if (c.fill != GridBagConstraints.HORIZONTAL && c.fill != GridBagConstraints.BOTH) {
					filling = false;
				}
			} else {
				filling = false;
			}
			child = parent;
			parent = child.getParent();
		}
		return filling;
	}

	/**
	 * Client property keys set by the static addEditors: a colored LineBorder kept in reserve, and
	 * the editor's class name or names, read by the debug border toggle and by logSizes.
	 */
	protected static final String DEBUG_BORDER = "debug.border";
	protected static final String DEBUG_EDITOR_NAME = "debug.editor.name";

	static {
		// Whenever the SHOW_INSPECTOR_BORDERS debug mask changes, every frame is walked on the
		// event dispatch thread and the stored debug borders are put on or taken off.
		com.t4l.debug.Debugger.Mask.SHOW_INSPECTOR_BORDERS.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						boolean active = com.t4l.debug.Debugger.Mask.SHOW_INSPECTOR_BORDERS.isActive();
						Frame[] frames = Frame.getFrames();
						for (int index = 0; index < frames.length; index++) {
							showDebugBorders(frames[index], active);
						}
					}

					// Only components carrying a DEBUG_BORDER are changed. While the mask is
					// active they get that border and their editor name as tooltip; while inactive
					// their border is set to null. Children and root pane content panes are
					// visited recursively.
					private void showDebugBorders(Component c, boolean visible) {
						if (c instanceof JComponent) {
							JComponent jc = (JComponent) c;
							Border border = (Border) jc.getClientProperty(DEBUG_BORDER);
							if (border != null) {
								if (visible) {
									jc.setBorder(border);
									String name = (String) jc.getClientProperty(DEBUG_EDITOR_NAME);
									if (name != null) {
										jc.setToolTipText(name);
									}
								} else {
									jc.setBorder(null);
								}
							}
						}
						if (c instanceof Container) {
							Container container = (Container) c;
							for (int index = 0; index < container.getComponentCount(); index++) {
								showDebugBorders(container.getComponent(index), visible);
							}
						}

						if (c instanceof RootPaneContainer) {
							RootPaneContainer container = (RootPaneContainer) c;
							showDebugBorders(container.getContentPane(), visible);
						}
					}
				});
			}
		});
	}

	/**
	 * Adds the rows of components of the given editor to the panel, followed by a separator,
	 * and records the widest row in the panel's preferred width property.
	 * @param panel The panel to add the components to.
	 * @param c The constraints used and advanced while adding.
	 * @param editor The editor whose components are added.
	 */
	public static void addEditors(JPanel panel, GridBagConstraints c, Editor editor)
	{
		// Debug name: the editor's class name or, for a compound editor, an HTML list of its
		// sub-editors' class names, one per line, so it can serve as a tooltip.
		String name="";
		if (editor instanceof CompoundObjectEditor) {
			CompoundObjectEditor e=(CompoundObjectEditor)editor;
			Editor[] editors = e.getEditors();
			for (int index = 0; index < editors.length; index++) {
				if (index == 0) {
					name = "<html>" + editors[0].getClass().getName();
				} else {
					name += ",<br>" + editors[index].getClass().getName();
				}
			}
			name += "</html>";
		} else {
			name = editor.getClass().getName();
		}
		// Each row of the editor's grid becomes one GridBag row of panel, starting at c.gridy. c
		// is changed in place and left at the row after the last one added, where callers
		// continue.
		JComponent[][] components = editor.getComponents();
		EditingPanel.standardize(components);
		c.gridx = 0;
		for (int row = 0; row < components.length; row++) {
			c.gridx = 0;
			c.insets = regularInsets;
			// A single-component row spans the remaining width. Panels stretch horizontally,
			// buttons are centered, and anything else keeps its natural size, aligned left.
			if (components[row].length == 1) {
				c.gridwidth = GridBagConstraints.REMAINDER;

				if (components[row][0] instanceof JPanel) {
					c.fill = GridBagConstraints.HORIZONTAL;
				} else {
					c.fill = GridBagConstraints.NONE;
					if (components[row][0] instanceof JButton) {
						c.anchor = GridBagConstraints.CENTER;
					} else {
						c.anchor = GridBagConstraints.WEST;
					}
				}
				c.weightx = 1;
				panel.add(components[row][0], c);
				components[row][0].setVisible(true);
				components[row][0].putClientProperty(DEBUG_BORDER, new LineBorder(Color.yellow));
				components[row][0].putClientProperty(DEBUG_EDITOR_NAME, name);
			} else {
				c.gridwidth = 1;
				for (int comp = 0; comp < components[row].length; comp++) {
					// The first cell is right-aligned at its natural size and spans width / 80 + 1
					// columns: a 130-pixel label spans 2 columns, a 79-pixel one spans 1.
					if (comp == 0) {
						c.anchor = GridBagConstraints.EAST;
						c.weightx = 0;
						c.fill = GridBagConstraints.NONE;
						c.insets = leftSide;
						Dimension size = components[row][comp].getPreferredSize();
						c.gridwidth = size.width / 80 + 1;
					} else {
						// Later cells share the spare width; spinners keep their natural size.
						c.anchor = GridBagConstraints.WEST;
						c.weightx = 1;
						if (components[row][comp] instanceof JSpinner) {
							c.fill = GridBagConstraints.NONE;
						} else {
							c.fill = GridBagConstraints.HORIZONTAL;
						}
						c.insets = regularInsets;

						c.gridwidth = 1;
					}
					// In a two-cell row, the second cell spans the rest of the row.
					if (comp == 1 && components[row].length == 2) c.gridwidth = GridBagConstraints.REMAINDER;
					// The last cell always gets rightSide insets, replacing whatever insets were
					// set above.
					if (comp == components[row].length - 1) {
						c.insets = rightSide;
					}

					panel.add(components[row][comp], c);
					components[row][comp].setVisible(true);
					// Columns advance by the cell's gridwidth.
					c.gridx += c.gridwidth;

					// Debug borders alternate by position: red for even cells, blue for odd ones;
					// single-cell rows use yellow.
					if (comp % 2 == 0) {
						components[row][comp].putClientProperty(DEBUG_BORDER, new LineBorder(Color.red));
					} else {
						components[row][comp].putClientProperty(DEBUG_BORDER, new LineBorder(Color.blue));
					}
					components[row][comp].putClientProperty(DEBUG_EDITOR_NAME, name);
				}
			}
			c.gridy++;
		}

		// A separator follows every editor that has at least one row; updateNormal later hides the
		// ones not needed.
		if (components.length > 0) {
			c.insets = separatorInsets;
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			JSeparator s = new JSeparator(JSeparator.HORIZONTAL);
			s.setUI(separatorUI);
			panel.add(s, c);
			c.gridy++;
		}

		// Keeps the widest row seen across all calls for this panel in its PREFERRED_WIDTH client
		// property; rows of 166 and then 210 leave 210.
		Dimension d = getPreferredSize(components);
		Integer preferredWidth = (Integer) panel.getClientProperty("PREFERRED_WIDTH");
		if (preferredWidth == null) {
			preferredWidth = new Integer(d.width);
		} else {
			preferredWidth = new Integer(Math.max(d.width, preferredWidth.intValue()));
		}
		panel.putClientProperty("PREFERRED_WIDTH", preferredWidth);

	}

	/**
	 * Inset for regular space.
	 */
	protected static Insets regularInsets = new Insets(0, 0, 0, 0);

	/**
	 * Insets for separators.
	 */
	protected static Insets separatorInsets = new Insets(5, 0, 5, 0);

	protected static final String PREFERRED_WIDTH_KEY = "PREFERRED_WIDTH";

	/**
	 * Returns the contents panel that this editing panel uses.
	 * @return The contents panel that this edting panel uses.
	 */
	public JPanel getContentsPanel() {
		// The CardLayout panel that holds all registered cards, not the scroll pane around it.
		return this.cards;
	}

	/**
	 * All object editors are passed, whether or not they are visible on the panel; the static
	 * Editor helper decides what to add.
	 */
	public void updateContextMenu(JPopupMenu contextMenu, DocumentNode targetObject, Point targetPoint) {
		Editor.updateContextualMenuFromEditors(this.getObjectEditors(), contextMenu, targetObject, targetPoint);
	}
}
