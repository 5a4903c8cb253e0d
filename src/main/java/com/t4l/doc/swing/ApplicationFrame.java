/*
 * Implements the abstract main window of a document-editing application. It keeps a document
 * manager of open editors and shows the selected editor's canvas panel, or an empty panel that
 * accepts dropped files. It carries out menu-level commands such as open, copy, paste, delete,
 * duplicate, zoom and adding pages; document changes are performed as actions of the selected
 * editor's action manager, often on worker threads. Opening goes through load(), which queues jobs
 * for a background thread; LoadDocumentInvocation then either loads the converted root into this
 * frame or asks the subclass for a new frame. Progress is reported by adding TaskDescriptions to
 * an observable list that the installed feedback manager watches. A static delegating
 * collaboration network, shared by all frames, lets a frame host or join groups, and window bounds
 * and state are saved to roaming preferences keyed by the concrete class name.
 */
package com.t4l.doc.swing;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.collaboration.gui.BrowseCollaborationListingsDialog;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.collaboration.CollaborationIcons;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicGrowEditor;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.geom.RectangularTransform;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.importFiles.ImportFilesDialog;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.LocalePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.RecentDocumentsLimitPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.reflect.Reflection;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.ObservableList;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.ShapeAddingMode;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.TextRules;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * <p>
 * A main application frame that supports document viewing and editing. It
 * provides numerous higher level application services in connection with the
 * document manager.
 * </p>
 * 
 * @param <T> any class that extends a DocumentNode
 */
@SuppressWarnings("serial")
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements DocumentOpener, Localizable {
    /**
     * Base for cards placed in the main panel with addMainPanelComponent; setMode calls updateMode
     * on every registered instance of this class, passing the old mode (null on the first change)
     * and the new one.
     */
    public static class MainPanelComponent extends JPanel {
        public MainPanelComponent() {
            super();
        }

        public MainPanelComponent(boolean isDoubleBuffered) {
            super(isDoubleBuffered);
        }

        public MainPanelComponent(LayoutManager layout, boolean isDoubleBuffered) {
            super(layout, isDoubleBuffered);
        }

        public MainPanelComponent(LayoutManager layout) {
            super(layout);
        }

        /**
         * Empty here; subclasses react to mode switches. setMode calls it before the card for the
         * new mode is shown.
         */
        public void updateMode(String oldMode, String newMode) {}
    }

    private static final long serialVersionUID = 1L;

    /**
     * The key under which the "show rulers" user preference will be saved.
     */
    public static final String KEY_RULER_VISIBILITY = "rulersVisible";

    /**
     * Transient-value key on a document root; a Boolean true stored there marks a default empty
     * document, which LoadDocumentInvocation may replace in this frame instead of opening a new
     * one.
     */
    public static String DEFAULT_EMPTY_DOC = "default empty doc";
    /**
     * Roaming-preference keys flipped by the toggle methods below; each is read as true when
     * unset.
     */
    public static String PREF_KEY_NODE_HANDLES = "node.handles";
    public static String PREF_KEY_FILL_HANDLES = "fill.handles";
    public static String PREF_KEY_TRANSFORM_HANDLES = "transform.handles";
    public static String PREF_KEY_ANIMATION_HANDLES = "animation.handles";

    /**
     * Shared by every frame. It starts with a trivial network whose causation says setup is
     * incomplete; initializeCollaborationNetwork later swaps in a message-based network or, on
     * failure, a trivial one carrying the error.
     */
    protected static final DelegatingCollaborationNetwork collaborationNetwork = new DelegatingCollaborationNetwork(new TrivialCollaborationNetwork(new TrivialCollaborationNetwork.Causation("Collaboration.initializationIncomplete")));

    /**
     * A host service when this user owns the group and a client service otherwise;
     * setCollaborationGroup replaces it whenever the group changes.
     */
    protected CollaborationService collaborationService;

    /**
     * True only once a non-trivial delegate is installed; the browse, join and publish commands
     * check this and show the stored reason instead when it is false.
     */
    public static boolean isCollaborationInitialized() {
        return collaborationNetwork != null && !(collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork);
    }

    /**
     * Chooses how addCanvas performs its AddAction: DEFAULT performs it through the action manager
     * on a worker, TRANSPARENT performs it on the calling thread marked transparent, and INITIAL
     * calls doAction directly on the calling thread without the action manager.
     */
    public enum CanvasAdditionMode {
        MODE_DEFAULT,

        MODE_TRANSPARENT,

        MODE_INITIAL, ;
    }


    /**
     * Where imported pages come from; importPages passes it on to the import dialog.
     */
    public enum ImportDocumentSource {
		UNKNOWN,
		/** indicates a document being opened from a file.*/
		FILE,
		/** indicates a document being opened from a collaborative space.*/
		COLLABORATION,
		K12SHARE,
		ACTIVITIES,
		PICS4LEARNING
	}






	/**
	 * Thrown by SelectionComparator when a compared node has no parent, since its position cannot
	 * then be computed.
	 */
	public static class MissingParentException extends TechnicalException {
    private static final long serialVersionUID = 1L;
    }

	/**
	 * Orders nodes by a position score: the node's index in its parent plus the index of each
	 * ancestor in its own parent, climbing until a canvas group or the root is reached. A node at
	 * index 2 in a member at index 3 of a canvas at index 1 of a group scores 2 + 3 + 1 = 6.
	 */
	class SelectionComparator implements Comparator<DocumentNode> {
		public int compare(DocumentNode node0, DocumentNode node1) {
			DocumentNode parent0 = node0.getParent();
			if (parent0 == null)
				throw new MissingParentException();
			int index0 = parent0.getIndex(node0);
			while (parent0.getParent() != null && !(parent0 instanceof VisualCanvasGroup)) {
				// Each step up adds the index of the child just left in its own parent.
				index0 += parent0.getParent().getIndex(parent0);
				parent0 = parent0.getParent();
			}

			DocumentNode parent1 = node1.getParent();
			if (parent1 == null)
				throw new MissingParentException();
			int index1 = parent1.getIndex(node1);
			while (parent1.getParent() != null && !(parent1 instanceof VisualCanvasGroup)) {
				index1 += parent1.getParent().getIndex(parent1);
				parent1 = parent1.getParent();
			}

			// Negative when node0 scores lower, so it sorts first; equal scores compare as equal.
			return index0 - index1;
		}
	}

	/**
	 * Holds exactly one child that fills it through the GridBag constraints below: the selected
	 * editor's canvas panel or the empty workspace panel. It is built only when the frame does not
	 * use tabbed documents.
	 */
	public class WorkspaceContainer extends MainPanelComponent {
		GridBagConstraints gbc = new GridBagConstraints();
		public WorkspaceContainer() {
			super();
			setLayout(new GridBagLayout());
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			// Manager changes may arrive on any thread, so the swap is run on the event thread.
			documentManager.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					MiscAWT.runInEventDispatchThread(true,false,new Runnable() {
						public void run() {
							updateContents();
						}
					});
				}
			});
			// Filled at once so the container is never empty before the first change event.
			updateContents();
		}

		/** Shows the selected editor's canvas panel, or the empty workspace panel if there is none. */
		protected void updateContents() {
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			JComponent desiredPanel = null;
			if (docEditor != null) {
				desiredPanel = docEditor.getVisualCanvasPanel();
			}

			if (desiredPanel == null) {
				desiredPanel = emptyWorkspacePanel;
			}
			// The child is replaced only when it differs, so manager events that keep the same
			// panel cause no removeAll or validate.
			if (getComponentCount() == 0 || getComponent(0) != desiredPanel) {
				removeAll();
				add(desiredPanel, gbc);
				validate();
			}
		}

	}



	/** Swing panel that represents an empty workspace. */
	class EmptyWorkspacePanel extends JPanel implements DropTargetListener {
		private static final long serialVersionUID = 1L;
		/**
		 * The panel registers itself as its own drop listener, so files and media can be dropped
		 * while no document is open.
		 */
		public EmptyWorkspacePanel() {
			super();
			initializeDropTarget();
			setBackground(Application.workspaceBackground);
		}

		@Override
		public void paint(Graphics g) {
			// While a drag hovers, a translucent gray layer is painted over the normal contents to
			// show that a drop would be accepted.
			super.paint(g);
			if (isDraggingOver) {
				g.setColor(shadow);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}

		/**
		 * Rejects at once when drops are disabled; otherwise the same checks as dragOver decide.
		 */
		public void dragEnter(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}
			dragOver(e);
		}

		/**
		 * Only clears the overlay when drops are enabled; with drops disabled it was never set.
		 */
		public void dragExit(DropTargetEvent e) {
			if (isDropEnabled()) {
				setDraggingOver(false);
			}
		}

		/**
		 * Accepts only data flavors VisualMember reports it can take; otherwise the overlay is
		 * switched off and the drag rejected.
		 */
		public void dragOver(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}
			try {
				DataFlavor[] df = e.getCurrentDataFlavors();
				boolean dataFlavorAccepted = VisualMember.accepts(df);
				if (!dataFlavorAccepted) {
					setDraggingOver(false);
					e.rejectDrag();
					return;
				}
				/* In order to show whether a move or copy will occur, we must query the native system for
				 * the modifiers, and then ask what a resonable result is.
				 */
				int preferredAction = e.getDropAction();
				// A move request is honored as a move; any other requested action is accepted as a
				// copy.
				if (preferredAction == DnDConstants.ACTION_MOVE) {
					e.acceptDrag(DnDConstants.ACTION_MOVE);
				} else {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				}
				setDraggingOver(true);
			} catch (RuntimeException e2) {
				// An unexpected failure still clears the overlay before the exception propagates,
				// so the shading does not linger.
				setDraggingOver(false);
				throw e2;
			}
		}

 		/**
 		 * When false, every drag and drop is rejected and the overlay never appears.
 		 */
 		boolean dropEnabled = true;

		public boolean isDropEnabled() {
			return dropEnabled;
		}

		public void setDropEnabled(boolean dropEnabled) {
			this.dropEnabled = dropEnabled;
		}


		/**
		 * The flavor check is repeated here rather than relying on earlier drag events having
		 * accepted the data.
		 */
		public void drop(DropTargetDropEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrop();
				return;
			}

			DataFlavor[] df = e.getCurrentDataFlavors();
			boolean dataFlavorAccepted = VisualMember.accepts(df);
			if (!dataFlavorAccepted) {
				setDraggingOver(false);
				e.rejectDrop();
				return;
			}

			int preferredAction = e.getDropAction();
			if (preferredAction == DnDConstants.ACTION_MOVE) {
				e.acceptDrop(DnDConstants.ACTION_MOVE);
			} else {
				e.acceptDrop(DnDConstants.ACTION_COPY);
			}
			setDraggingOver(false);

			Transferable t = e.getTransferable();
			// Converts the transfer into a Java object, trying this frame's preferred clipboard
			// types, which are null by default.
			Object obj = ClipboardManager.decodeTransferable(t, getPreferredClipboardTypes());
			@SuppressWarnings("unused")
			Point location = e.getLocation();
			try {
				Vector<VisualCanvas> vc = new Vector<VisualCanvas>();
				if (obj instanceof List<?>) {
					List list = (List) obj;
					// Lists are sorted into natural order before each element is dropped; for
					// files this opens them in path order. Elements that are not mutually
					// comparable make the sort throw, which the catch below prints.
					Collections.sort(list);
					for (int index = 0; index < list.size(); index++) {
						Object element = list.get(index);
						drop(element);
					}
				}
				else {
					drop(obj);
				}

			}catch (Exception e3) {
				// Failures are printed and the drop is still reported complete, so the drag source
				// is not left waiting.
				e3.printStackTrace();
			}
			e.dropComplete(true);
		}

		/**
		 * A File is opened as a document; anything else is handed to the subclass through
		 * dropOverEmptyWorkspace.
		 */
		public void drop(Object obj) throws Exception  {
			if (obj instanceof File) {
				File file = (File)obj;
				openDocument(file);
			} else
				dropOverEmptyWorkspace(obj);
		}

		public void dropActionChanged(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}
			dragOver(e);
		}

		/**
		 * Creating a DropTarget with this panel as both component and listener activates drops on
		 * it.
		 */
		protected void initializeDropTarget() {
			dropTarget = new DropTarget(this, this);
		}

		DropTarget dropTarget;

		/**
		 * Returns the target built in initializeDropTarget; it is null until that call has run in
		 * the constructor.
		 */
		@Override
		public DropTarget getDropTarget() {
			return dropTarget;
		}

		public boolean isDraggingOver() {return isDraggingOver;}
		private boolean isDraggingOver = false;
		/**
		 * Repaints only on an actual change, so the frequent dragOver calls do not flood the panel
		 * with repaints.
		 */
		public void setDraggingOver(boolean b) {
			if (isDraggingOver == b) return;
			isDraggingOver = b;
			repaint();
		}

		/**
		 * Gray at alpha 55 of 255, letting the workspace show through.
		 */
		Color shadow = new Color(100,100,100,55);
	}



	/**
	 * Background job that caches a canvas not on screen; the canvas is fixed at construction and
	 * may not be null.
	 */
	class CacheCanvasJob extends Job {
		VisualCanvas vc;
		public CacheCanvasJob(VisualCanvas vc) {
			if (vc == null) throw new NullPointerException();
			this.vc = vc;
			setPriority(DEFAULT_PRIORITY);
		}

		public void run() {
			VisualCanvas cvs = null;
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			if (docEditor != null)
				cvs = docEditor.getVisualCanvasPanel().getCanvas();

			// The selected editor may have changed since the job was queued, so the canvas shown
			// at run time is left uncached.
			if (cvs == vc) return;

			vc.cache();
		}
	}


	/**
	 * Callback run by LoadDocumentInvocation once a document is placed; it receives the frame that
	 * ended up holding the document, which may be a new frame rather than the one that loaded it.
	 */
	public abstract class LoadDocumentHook {
	public abstract void run(ApplicationFrame<T> appFrame, T rootNode, OpenDocumentJob openDocJob);
	}


	/** Responsible for loading a document and all associated GUI elements.*/
	public class LoadDocumentInvocation extends MiscAWT.Invocation<Boolean> {
		/**
		 * The parsed node to convert, the job that opened it (which may be null), the creator
		 * name, and the task whose cancellation stops the load.
		 */
		DocumentNode documentNode;
		@SuppressWarnings("hiding")
	OpenDocumentJob openDocJob;
		String creatorName;
		TaskDescription taskDescription;

		public LoadDocumentInvocation(DocumentNode documentNode, OpenDocumentJob openDocJob, String creatorName, TaskDescription taskDescription) {
			super();
			this.documentNode = documentNode;
			this.openDocJob = openDocJob;
			this.creatorName = creatorName;
			this.taskDescription = taskDescription;
		}

		/**
		 * Run in insertion order after the document is placed, each with the frame used, the
		 * converted root and the job.
		 */
		List<LoadDocumentHook> hooks = new Vector<LoadDocumentHook>();
		public void addHook(LoadDocumentHook runnable) {
			hooks.add(runnable);
		}

		/* (non-Javadoc)
		 * @see com.t4l.awt.MiscAWT.Invocation#invoke()
		 */
		@Override
		public Boolean invoke() {
			// openDocJob may be null (e.g. a picture from the P4L image library).
			String name = openDocJob == null ? null : openDocJob.getName();
			// The subclass turns the parsed node into its own root type; a null result is treated
			// as a hard failure rather than skipped.
			T newDocument = convertNodeToApplicationFormat(documentNode, name, openDocJob);
			if (newDocument == null)
				throw new TechnicalException("the node " +  documentNode.getClass().getName() + " could not be converted to the appropriate format." );
			// Cancellation is checked after conversion and before any frame is touched, so a
			// cancelled load returns false and leaves the current document alone.
			if (taskDescription != null && taskDescription.isCancelled())
				return false;

			T currentDoc = getDocumentNodeRoot();
			SimpleDocumentManager docManager = getDocumentManager();
			// Becomes true only when the current root carries the DEFAULT_EMPTY_DOC marker set to
			// true; each check below can then clear it, and all must pass for the current document
			// to be replaced in this frame.
			boolean documentUntouched = false;
			if (currentDoc != null) {
				Boolean b = (Boolean)currentDoc.getTransientValue(DEFAULT_EMPTY_DOC);
				if ( b != null) {
					documentUntouched = b.booleanValue();
					DocumentEditor docEditor = getDocumentEditor();
					ActionManager actionManager = docEditor.getActionManager();
					CollaborationGroup collabGroup = getCollaborationGroup();
					boolean isLocal = collabGroup instanceof LocalCollaborationGroup;
					// Unsaved changes or any performed action mean the user has worked on the
					// document.
					if (actionManager.isDirty()) {
						documentUntouched = false;
					}
					if (actionManager.getPerformedActionCount() > 0) {
						documentUntouched = false;
					}
					// Replacement in place also needs exactly one open editor, the default frame
					// mode and a local collaboration group.
					if (docManager.getDocumentEditorCount() != 1) {
						documentUntouched = false;
					}
					if (!"DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()))
						documentUntouched = false;

					if (!isLocal)
						documentUntouched = false;
				}
			}

			ApplicationFrame<T> appFrame = ApplicationFrame.this;


			// A revert or an untouched default document closes the current project and loads into
			// this frame; with no current document the new one simply loads; otherwise the
			// subclass builds another frame, and appFrame points at it for the hooks.
			if ((openDocJob != null && openDocJob.isReverting()) || documentUntouched) {
				closeProject();
				loadDocument(newDocument, openDocJob);
			} else if (currentDoc == null) {
				loadDocument(newDocument, openDocJob);
			} else {
				appFrame = createNewInstance(newDocument, openDocJob);
			}

			// Hooks see appFrame, which is this frame or the one createNewInstance returned.
			for (int index = 0; index < hooks.size(); index++) {
				hooks.get(index).run(appFrame, newDocument, openDocJob);
			}

			return true;
		}
	}


	/**
	 * Built during field initialization, before the constructor body runs, so WorkspaceContainer
	 * can already refer to it.
	 */
	protected EmptyWorkspacePanel emptyWorkspacePanel = new EmptyWorkspacePanel();

	/**
	 * Stays null when the subclass supports tabbed documents, because it is then never created.
	 */
	protected ApplicationFrame<T>.WorkspaceContainer workspaceContainer;

	/** The tasks that this frame displays to the user. */
	protected ObservableList<TaskDescription> taskDescriptions = new ObservableList<TaskDescription>();

	/**
	 * The manager currently attached to taskDescriptions; getFeedbackManager falls back to the
	 * default manager while this is null.
	 */
	protected FeedbackManager feedbackManager ;

	/**
	 * Lazily created dialog-based manager, installed whenever null is passed to
	 * setFeedbackManager.
	 */
	protected ApplicationFrameDialogFeedbackManager
				defaultFeedbackManager;

	/**
	 * Installs m as the watcher of this frame's task list, or the default manager when m is null.
	 * The early return fires only when m is already the installed manager.
	 */
	public void setFeedbackManager(FeedbackManager m) {
		if (feedbackManager != null && m == feedbackManager)
			return;
		if (defaultFeedbackManager == null) {
			defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
		}
		if (m == null)
			m = defaultFeedbackManager;
		// The outgoing manager gets a fresh empty list so it stops showing this frame's tasks; the
		// frame's own list then passes to the new manager.
		if (feedbackManager != null)
			feedbackManager.setTaskDescriptions(new ObservableList<TaskDescription>());
		feedbackManager = m;
		feedbackManager.setTaskDescriptions(taskDescriptions);
	}

	/**
	 * Never returns null: the default manager is created on first use when none has been
	 * installed.
	 */
	public FeedbackManager getFeedbackManager() {
		if (defaultFeedbackManager == null) {
			defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
		}
		if (feedbackManager == null)
			return defaultFeedbackManager;
		else return feedbackManager;
	}
	public ApplicationFrameDialogFeedbackManager getDefaultFeedbackManager() {
		if (defaultFeedbackManager == null) {
			defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
		}
		return defaultFeedbackManager;
	}


	/**
	 * Loads canvases fully on a single worker thread. Requests queue each canvas at most once, in
	 * order, and optional hooks keyed by the canvas unique ID run after that canvas has loaded.
	 * Queue and hook-map access is guarded by this manager's monitor.
	 */
	class LoadCanvasManager {
		ObservableList<VisualCanvas> canvasQueue = new ObservableList<VisualCanvas>();
		/**
		 * Pending hooks per canvas unique ID; the worker takes the whole list out before running
		 * it, so each hook runs once.
		 */
		Map<Long, List<Runnable>> uniqueIDsToHooks = new HashMap<Long, List<Runnable>>();
		Thread thread;
		protected void loadCanvasFully(VisualCanvas canvas, boolean blocking, Runnable ... hooks) {
			synchronized (this) {
				// The worker ends when the queue is empty, so a missing or finished thread is
				// replaced before the canvas is queued.
				if (thread == null || !thread.isAlive()) {
					thread = createThread();
					thread.start();
				}

				// A canvas already waiting is not queued again, but new hooks are still added to
				// its pending list.
				if (!canvasQueue.contains(canvas))
					canvasQueue.add(canvas);

				// An explicit null array skips hook registration, and null entries inside the
				// array are dropped.
				if (hooks != null) {
					Long uniqueID = new Long(canvas.getUniqueID());

					List<Runnable> list = uniqueIDsToHooks.get(uniqueID );
					if ( list == null) {
						list = new ArrayList<Runnable>();
						uniqueIDsToHooks.put(uniqueID, list);
					}
					for (Runnable hook: hooks)
						if (hook != null) list.add(hook);
				}
			}

			// Blocking callers poll every 20 ms until the worker removes the canvas, which happens
			// only after its load and its hooks have finished; interruptions are swallowed and
			// polling goes on.
			if (blocking) {
				while (canvasQueue.contains(canvas)) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * The worker shows one indeterminate, non-cancellable task for its whole run and finishes
		 * it when it stops.
		 */
		private Thread createThread() {
			return new Thread("Load Canvases") {
				public void run() {
					TaskDescription taskDescription = createTaskDescription("", Strings.Get("ApplicationFrame.LoadCanvasTitle"));
					taskDescription.setIndeterminate(true);
					taskDescription.setCancellable(false);
					try {

						while (true) {
							VisualCanvas canvasToLoad = null;
							// Only the head is read here; it stays queued while loading, so
							// blocking callers keep waiting and repeat requests fold into it.
							synchronized(LoadCanvasManager.this) {
								if (canvasQueue.size() == 0)
									return;
								canvasToLoad = canvasQueue.get(0);
							}

							taskDescription.setNote(Strings.Get("ApplicationFrame.LoadCanvasMessage", canvasToLoad.getName()));
							try {
								// A failed load is printed and the canvas still counts as done, so
								// its hooks run and waiting callers are released.
								canvasToLoad.loadFully(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							List<Runnable> hookList = null;

							// Hooks are taken out under the lock but run after it is released, so
							// a hook can call back into this manager while the worker holds no
							// lock.
							synchronized(LoadCanvasManager.this ) {
								Long uniqueID = new Long(canvasToLoad.getUniqueID());
								hookList = uniqueIDsToHooks.get(uniqueID);
								if (hookList != null)  {
									uniqueIDsToHooks.remove(uniqueID);
								}
							}

							if (hookList != null) {
								for (Runnable r : hookList) {
									r.run();
								}
							}
							// Removed last, after the hooks, which is what releases blocking
							// callers.
							synchronized (LoadCanvasManager.this) {
								canvasQueue.remove(canvasToLoad);
							}
						}
					} finally {
						// The progress entry is cleared even when a hook throws and ends the
						// thread.
						taskDescription.finish();
					}
				}
			};
		}
	}

	LoadCanvasManager loadCanvasManager = new LoadCanvasManager();


	/**
	 * With blocking true, the call returns only after the canvas has loaded and its hooks have
	 * run.
	 */
	public void loadCanvasFully(VisualCanvas canvas, boolean blocking, Runnable ... hook) {
		loadCanvasManager.loadCanvasFully(canvas, blocking, hook);
	}



	/**
	 * Create an instance of a task description with a progress range that has already been shown to the user.
	 * @param value
	 * @param maximum
	 * @param text
	 * @param title
	 */
	public TaskDescription createTaskDescription(int value, int maximum, String text, String title) {
		// Null text or title become empty strings. The task is added to taskDescriptions before it
		// is returned, so the installed feedback manager can show it at once.
		if (text == null)
			text = "";
		if (title == null)
			title= "";
		TaskDescription taskDescription = new TaskDescription(value, maximum, text, title);
		showTaskDescription(taskDescription);
		return taskDescription;
	}

	/**
	 * Adding to the observable list is what makes a task visible; the list's add result is
	 * returned.
	 */
	public boolean showTaskDescription(TaskDescription taskDescription) {
		return taskDescriptions.add(taskDescription);
	}

	/**
	 * Returns a new array; later changes to the list do not reach it.
	 */
	public TaskDescription[] getTaskDescriptions() {
		return taskDescriptions.toArray(new TaskDescription[taskDescriptions.size()]);
	}

	/**
	 * create an instance of a task description that has already been shown to the user.
	 * @param text
	 * @param title
	 */
	public TaskDescription createTaskDescription(String text, String title) {
		if (text == null)
			text = "";
		if (title == null)
			title= "";
		TaskDescription taskDescription = new TaskDescription(text, title);
		showTaskDescription(taskDescription);
		return taskDescription;
	}

	/**
	 * Null when useDefaultObjectMenu returns false; otherwise created in the constructor.
	 */
	protected LocalizedMenu objectMenu;

	public static final String WORKSPACE_MODE_PROPERTY = "ApplicationFrame.workspaceMode";
	protected static final String KEY_REPAINTABLE = "Repaintable";
	public static final String SLIDE_MODE = "APPLICATION_FRAME_SLIDE_MODE";



	/** Document manager responsible for tracking all open documents and their editing state. */
	protected SimpleDocumentManager documentManager;

	/**
	 * Read once at class load; without roaming preferences, verbose logging is off.
	 */
	static boolean verbose = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("verbose", false);

	/**
	 * load() treats a job for this file as a list of paths, one per line, queues those files and
	 * deletes the list.
	 */
	public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

	/**
	 * Time of the last event processed by any frame; the static idle check compares against it
	 * before scheduling garbage collection.
	 */
	static long lastEventTime= System.currentTimeMillis();

	@Override
	protected void processEvent(AWTEvent e) {
		// Every event a frame processes counts as activity and postpones the idle work.
		lastEventTime = System.currentTimeMillis();
		super.processEvent(e);
	}

	/**
	 * Set on each window activation; the idle check uses the later of this and lastEventTime.
	 */
	static long lastWindowActivated = 0;

	/**
	 * A dialog result of 1 is treated as acceptance: listeners receive "preferences.updated" and
	 * the subclass applies the changes.
	 */
	public void showPreferences() {
		PreferenceDialog prefDialog = new PreferenceDialog(this, getDefinedPreferences());
		int result = prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));
		if (result == 1) {
			firePropertyChange("preferences.updated", PreferenceManager.roaming, PreferenceManager.roaming);
			handlePreferencesUpdate();
		}
	}

	/**
	 * "preferences.updated" is delivered to all listeners directly, even though its old and
	 * new values are the same object.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// The standard property-change support drops events whose old and new values are equal and
		// non-null, and both are the same preferences object here, so this name is delivered to
		// each listener by hand; the super call still runs for every name.
		if (propertyName.equals("preferences.updated")) {
			PropertyChangeListener[] l = getPropertyChangeListeners();
			PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
			for (int i = 0; i < l.length; i++) {
				PropertyChangeListener pcl = l[i];
				pcl.propertyChange(evt);
			}
		}
		super.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected abstract Collection<Preference> getDefinedPreferences();

	protected abstract void handlePreferencesUpdate();

	/**
	 * Background job shared by all frames that requests a collection and finalization, printing
	 * the time taken when debugging.
	 */
	private static Job gcJob = new Job() {
		public void run() {
			if (Debugger.isDebugging()) {
				System.out.println("ApplicationFrame running gc");
			}
			long start = System.currentTimeMillis();
			System.gc();
            System.runFinalization();

			if (Debugger.isDebugging()) {
				System.out.println("cleanMemory: "+ (System.currentTimeMillis() - start) + "ms");
			}
		}
		public int getPriority() {
			return 0;
		}
	};

	/**
	 * Diagonal step between candidate centers in getCenterForNewTextBox: a blocked spot at
	 * (400,300) moves the next try to (440,340).
	 */
	public static int NEW_TEXT_BOX_OFFSET = 40;

	/**
	 * Contains the delegate for the SelectionModel-related code for this class.
	 */
	SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(
			this);
	
	/**
	 * Listeners added through addVCPPropertyChangeListener; null until the first one is added.
	 */
	Vector<PropertyChangeListener> vcpListeners;

	/**
	 * Forwards every property change from registered canvas panels to vcpListeners, read at each
	 * event so later additions are reached.
	 */
	PropertyChangeListener masterPropertyChangeListener;

	/**
	 * Collection is allowed only when no visible application frame has its canvas panel in
	 * playback mode and each of them agrees through shouldRunGCJob; a single frame can veto.
	 */
	private static boolean readyForGCJob() {
		Frame[] list = WindowManager.getVisibleFrames();
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof ApplicationFrame) {
				ApplicationFrame appFrame = (ApplicationFrame) list[i];
				VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
				if (vcp != null) {
					if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
						return false;
					}
				}
				if (!appFrame.shouldRunGCJob())
					return false;
			}
		}
		return true;
	}

	/**
	 * By default a frame agrees only while it is the active window and isReallyBusy is false.
	 */
	protected boolean shouldRunGCJob() {
		return isActive() && !isReallyBusy();
	}

	/**
	 * Blocks this frame (forms a "busy signal" lock-out).
	 */
	public void block() {
		WindowManager.block(this, null);
	}

	public void block(Cursor cursor) {
		WindowManager.block(this, cursor);
	}

	public void unBlock() {
		WindowManager.unblock(this);
	}

	public boolean isBlocking() {
		return WindowManager.isBlocking(this);
	}

	/**
	 * Action hook that returns keyboard focus to the canvas content panel after an add, except in
	 * full-screen mode.
	 */
	Runnable shiftFocusToContentPanel = new Runnable() {
		public void run() {
			if (!FullScreenWindow.isFullScreen())
				getVisualCanvasPanel().getContentPanel().requestFocus();
		}
	};

	/**
	 * Action hook that, for each changed visual component, uncaches it when it lies on the canvas
	 * being shown and caches it otherwise, so only on-screen components stay uncached.
	 */
	ActionHook cacheAndUncache = new ActionHook() {
		public void run(Action.ActionContext context, Action action) {
			Object[] obj = action.getChangedObjects(context);
			VisualCanvas current = getCanvas();
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) obj[a];
					if (c.getCanvas() == current)
						c.uncache();
					else
						c.cache();
				}
			}
		}
	};

	/**
	 * An undecorated modal dialog that is shown and hidden right away to simulate
	 * the frame losing and regaining activation. The frame's window listener is
	 * detached while it is visible.
	 */
	static class DummyDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		/**
		 * Shared by all frames: after the dialog has shown once it is skipped until a frame closes
		 * and calls makeNecessary, unless the "always" preference is set.
		 */
		static boolean necessary = true;
		ApplicationFrame<?> appFrame;
		WindowAdapter windowListener;

		public DummyDialog(ApplicationFrame<?> owner, WindowAdapter w) {
			super(owner, true);
			setUndecorated(true);
			appFrame = owner;
			windowListener = w;
		}

		/**
		 * Shows the dialog when it is needed or when the roaming preference demands it every time;
		 * without roaming preferences only the one-time need counts.
		 */
		public void showIfNecessary() {
			boolean alwaysNecessary;
			if (PreferenceManager.roaming == null) {
				alwaysNecessary = false;
			} else {
				alwaysNecessary =
						PreferenceManager.roaming.getBoolean("ApplicationFrame.menuDeactivationSimulation.always",
								false);
			}
			if (necessary || alwaysNecessary) {
				necessary = false;
				setVisible(true);
			}
		}

		public static void makeNecessary() {
			necessary = true;
		}

		/**
		 * Showing a modal dialog blocks, so the hide is queued first: it runs inside the dialog's
		 * own event loop, closes it, and a further queued task re-attaches the frame's window
		 * listener, so the activation changes caused by this dialog do not re-enter
		 * windowActivated.
		 */
		public void setVisible(boolean b) {
			if (b) {
				appFrame.removeWindowListener(windowListener);
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						System.out.println("AF: dialog visibility work-around");
						setVisible(false);
						MiscAWT.invokeLater(new Runnable() {
							public void run() {
								appFrame.addWindowListener(windowListener);
							}
						});
					}
				});
			}
			super.setVisible(b);
		}
	}

	/**
	 * Order matters: the document manager must exist before WorkspaceContainer is built, and the
	 * listeners are attached before collaboration setup starts on another thread.
	 */
	public ApplicationFrame(String s) {
		super(s);

		// Registered so that text boxes leaving the selection stop editing.
		selectionModelDelegate.addPreChangeListener(textBoxEditingChangeListener);

		// It reads vcpListeners at each event, so listeners added after panels were registered are
		// still reached.
		masterPropertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (vcpListeners == null)
					return;
				for (PropertyChangeListener l : vcpListeners)
					l.propertyChange(evt);
			}
		};

		// Installs a resize listener that enforces the minimum size, except on macOS.
		lockInMinSize();

		if (useDefaultObjectMenu()) {
			objectMenu = new LocalizedMenu("ApplicationFrame.ObjectMenuName");
		}

		// getOpenDocumentLimit runs here, during the superclass constructor, before any subclass
		// field initializers have run.
		documentManager = new SimpleDocumentManager(this, getOpenDocumentLimit());

		// One listener handles the manager's action events, changes to its editor list and its
		// change events.
		DocumentManagerListener documentManagerListener = new DocumentManagerListener();
		SimpleDocumentManager manager = getDocumentManager();
		manager.addActionListener(documentManagerListener);
		manager.getList().addSynchronizedListener(documentManagerListener, false);
		manager.addChangeListener(documentManagerListener);

		// After every selection change, controls are refreshed and the lead's canvas brought into
		// view, on the event thread.
		getSelectionModelDelegate().addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
					DocumentNode[] newSelection) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (ActionHandler.isBusy()) {
							// retry later while an action is still running
							SwingUtilities.invokeLater(this);
							return;
						}
						updateControls();
						guaranteeLeadingVisible();
					}
				});
			}
		});
		// Deactivation refreshes controls now and again on a later turn of the event thread.
		addWindowListener(new WindowAdapter() {
			public void windowDeactivated(WindowEvent e) {
				updateControls();
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						updateControls();
					}
				});
			}

			DummyDialog myDummyDialog = null;

			// windowListener captures this adapter so DummyDialog can detach and re-attach it
			// while simulating a deactivation.
			public void windowActivated(WindowEvent e) {
				WindowAdapter windowListener = this;
				updateControls();
				MiscAWT.invokeLater(new Runnable() {

					public void run() {
						updateControls();
						boolean simulateMenuDeactivation;
						if (PreferenceManager.roaming == null) {
							simulateMenuDeactivation = OSTricks.usingMac;
						} else {
							simulateMenuDeactivation =
									PreferenceManager.roaming.getBoolean(
											"ApplicationFrame.menuDeactivationSimulation", OSTricks.usingMac);
						}

						// The simulation defaults to on only for macOS, and the roaming preference
						// can override it either way; the dialog is built once per frame and
						// reused.
						if (simulateMenuDeactivation) {
							if (myDummyDialog == null)
								myDummyDialog = new DummyDialog(ApplicationFrame.this, windowListener);
							myDummyDialog.showIfNecessary();
						}
					}
				});
				lastWindowActivated = System.currentTimeMillis();
			}

			// Closing a frame frees action-manager memory and re-arms the one-time dummy dialog.
			public void windowClosed(WindowEvent e) {
				ActionManager.cleanMemory();
				DummyDialog.makeNecessary();
			}
		});
		// A frame wider than 2000 pixels is reported once and re-packed, which applies saved or
		// screen-sized bounds again.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent arg0) {
				int w = getBounds().width;
				if (w > 2000) {
					System.err.println("Window width exceeds 2000 pixels: " + w);
					ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: "
							+ w));

					pack();
				}
			}
		});
		// Debug overlay added to the layered pane at layer 10; it stays hidden unless repaint
		// highlighting is turned on.
		getRootPane().getLayeredPane().add(new RepaintPanel(), Integer.valueOf(10));
		// On each manager change, the selected editor's canvas is uncached when the frame is in
		// the default mode, and every other canvas not yet cached is queued for background
		// caching.
		documentManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int i = documentManager.getSelectedDocumentEditorIndex();
				for (int a = 0; a < documentManager.getDocumentEditorCount(); a++) {
					DocumentEditor docEditor = documentManager.getDocumentEditor(a);
					if (docEditor != null) {
						VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
						if (vcp != null) {
							VisualCanvas vc = vcp.getCanvas();
							if ("DEFAULT_APPLICATION_FRAME_MODE".equals(getMode()) && vc != null && a == i) {
								vc.uncache();
							} else if (vc != null && !vc.isCached()) {
								JobManager.background.addJob(new CacheCanvasJob(vc));
							}
						}
					}
				}
			}
		});
		// Installs the default dialog feedback manager and hands it the task list.
		setFeedbackManager(null);
		// A frame with tabbed documents shows each canvas panel in its tab: a workspace container
		// would take the selected one away from it.
		if (!supportsTabbedDocuments()) {
			workspaceContainer = new WorkspaceContainer();
		}
		// Collaboration setup runs off the event thread.
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {

			public void run() {
				initializeCollaborationNetwork();
			}
		});

		// Debug switch: when the minimum-screen-size mask turns on, the frame is resized to 1024
		// by 768 and the mask is switched off again on a later event-thread turn.
		ChangeListener debugListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				boolean setMinSize = Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.isActive();
				if (setMinSize) {
					setSize(new Dimension(1024, 768));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.setActive(false);
						}
					});
				}
			}
		};
		Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.addWeakChangeListener(debugListener);
		// The mask holds its listener only weakly, so a strong reference is kept in the root
		// pane's client properties for the life of the frame.
		getRootPane().putClientProperty(Debugger.Mask.RESIZE_TO_MINIMUM_SCREEN_SIZE.toString(),
				debugListener);

		block();
		unBlock();

		// macOS full-screen support is reached by reflection, so there is no compile-time
		// dependency on those classes; failures are only logged. The proxy records entering and
		// leaving full screen in roaming preferences under the concrete class name, which pack and
		// saveWindowSize read.
		if (OSTricks.usingMac) {
			try {
				Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities",
						"setWindowCanFullScreen", new Object[] {this, Boolean.TRUE});

				Class<?> fullScreenListenerClass = Class.forName("com.apple.eawt.FullScreenListener");
				Object listener =
						Proxy.newProxyInstance(fullScreenListenerClass.getClassLoader(),
								new Class[] {fullScreenListenerClass}, new InvocationHandler() {

									@Override
									public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
										String method_name = method.getName();
										if (method_name.equals("windowEnteredFullScreen")) {
											PreferenceManager.roaming.setBoolean(ApplicationFrame.this.getClass().getName()
													+ ".frame.state.fullscreen", true);
										} else if (method_name.equals("windowExitedFullScreen")) {
											PreferenceManager.roaming.setBoolean(ApplicationFrame.this.getClass().getName()
													+ ".frame.state.fullscreen", false);
										}

										return null;
									}
								});
				Reflection.invokeStaticMethod("com.apple.eawt.FullScreenUtilities",
						"addFullScreenListenerTo", new Object[] {this, listener});
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Same as the forced variant with force false: nothing happens while a real network is
	 * installed.
	 */
	public synchronized static void initializeCollaborationNetwork() {
		initializeCollaborationNetwork(false);
	}

	/**
	 * Synchronized on the class, so concurrent frames cannot build two networks. A network is
	 * created only when collaboration is enabled and either the current delegate is trivial or
	 * force is true; its name is the lower-cased application name, the major version and
	 * "discovery", e.g. "app3discovery" for "App" version 3.
	 */
	public synchronized static void initializeCollaborationNetwork(boolean force) {
		if (CollaborationPreference.isEnabled()
				&& (collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork || force)) {
			TrivialCollaborationNetwork.ErrorCausation failCausation = null;
			try {
				JMSCollaborationNetwork newNetwork =
						new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork(Application
								.getApplicationName().toLowerCase()
								+ Application.getApplicationMajorVersion() + "discovery", new PrefsInetAddressFactory(
								PreferenceManager.roaming));
				collaborationNetwork.setDelegate(newNetwork);
				collaborationNetwork.start();
			} catch (JMSCollaborationDiscoveryNetworkFactory.FailedConnectionException e) {
				failCausation =
						new TrivialCollaborationNetwork.ErrorCausation(new LocalizedString.Basic(
								"Collaboration.connectionFailure", Application.getApplicationName()), e);
			} catch (Exception e) {
				failCausation = new TrivialCollaborationNetwork.ErrorCausation(e);
			}
			// After any failure, a trivial network carrying the cause replaces the delegate and is
			// started, so later checks can show that cause to the user.
			if (failCausation != null) {
				ErrorManager.println(failCausation.getThrowable());
				collaborationNetwork.setDelegate(new TrivialCollaborationNetwork(failCausation));
				try {
					collaborationNetwork.start();
				} catch (CollaborationException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes or leaves the groups of every frame and stops the network, then installs a trivial
	 * network holding the given causation, even when stopping failed.
	 */
	public synchronized static void shutdownCollaborationNetwork(
			TrivialCollaborationNetwork.Causation causation) {
		if (collaborationNetwork != null) {
			try {
				closeAllCollaborationGroups();
				collaborationNetwork.stop();

			} catch (CollaborationException e) {
				ErrorManager.println(e);
			}
			collaborationNetwork.setDelegate(new TrivialCollaborationNetwork(causation));
		}
	}

	public ApplicationFrame() {
		this(null);
	}

	/**
	 * Counts visible frames that are application frames; doClose treats a count of 1 as the last
	 * window.
	 */
	public static int count() {
		Frame[] f = WindowManager.getVisibleFrames();
		int n = 0;
		for (int i = 0; i < f.length; i++) {
			Frame fr = f[i];
			if (fr instanceof ApplicationFrame)
				n++;
		}
		return (n);
	}

	protected abstract int getOpenDocumentLimit();

	/**
	 * Null when no editor is selected; most commands below check for this before acting.
	 */
	public VisualCanvasPanel getVisualCanvasPanel() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor == null) {
			return null;
		}
		return docEditor.getVisualCanvasPanel();
	}

	/**
	 * Selects the editor whose document holds the canvas; getDocumentEditor throws when none does.
	 */
	public void setSelectedCanvas(VisualCanvas canvas) {
		DocumentEditor docEditor = getDocumentEditor(canvas);
		this.documentManager.setSelectedDocumentEditor(docEditor);
	}

	/**
	 * Matches by identity of document roots, so any canvas of the same document finds its editor;
	 * editors without a panel or canvas are skipped.
	 */
	protected DocumentEditor getDocumentEditor(VisualCanvas canvas) {
		for (int a = 0; a < getDocumentManager().getDocumentEditorCount(); a++) {
			DocumentEditor docEditor = getDocumentManager().getDocumentEditor(a);
			VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
			if (vcp != null)
				if (vcp.getCanvas() != null)
					if (vcp.getCanvas().getDocument().getRoot() == canvas.getDocument().getRoot()) {
						return docEditor;
					}
		}
		throw new RuntimeException("The canvas \"" + canvas
				+ "\" was not found in any of the open documents.");
	}

	/**
	 * On Windows the saved extended state is restored first; on macOS the frame is packed only
	 * while hidden. A frame that is not maximized then takes its saved bounds, and the result is
	 * saved back.
	 */
	public void pack() {
		boolean isMaximized = false;
		if (OSTricks.usingWindows) {
			try {
				// only maximized or normal states are restored; anything else becomes maximized
				int state =
						PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", MAXIMIZED_BOTH);
				if (state != MAXIMIZED_BOTH && state != NORMAL)
					state = MAXIMIZED_BOTH;

				isMaximized = state == MAXIMIZED_BOTH;
				setExtendedState(state);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else if (OSTricks.usingMac && !isVisible()) {
			super.pack();
		}

		if (!isMaximized) {
			Rectangle screenSize = WindowManager.getScreenBounds();
			int centerX = screenSize.width / 2 + screenSize.x;
			int centerY = screenSize.height / 2 + screenSize.y;

			// The default rectangle is the whole screen: for a 1920 by 1080 screen at (0,0), the
			// center is (960,540) and x = 960 - 960 = 0, giving (0,0,1920,1080).
			Dimension d = new Dimension(screenSize.width, screenSize.height);
			int x = centerX - d.width / 2;
			int y = centerY - d.height / 2;

			Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
			Rectangle frameRect =
					PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);
			// Saved bounds are discarded when they are not fully on screen or are smaller than the
			// minimum frame size.
			if (!screenSize.contains(frameRect)
					|| frameRect.getWidth() < getApplicationFrameMinSize().width
					|| frameRect.getHeight() < getApplicationFrameMinSize().height)
				frameRect = defaultRect;

			// Bounds are applied only when at least as large as the current size in both
			// directions; a smaller saved rectangle is ignored.
			if (frameRect.width < getWidth() || frameRect.height < getHeight()) {
			} else {
				setBounds(frameRect);
				setLocation(frameRect.x, frameRect.y);
			}
		}
		// Saving right after restoring writes the normalized state back to preferences.
		saveWindowSize();
		// A macOS frame that last ended in full screen re-enters it through reflection; failures
		// are logged.
		if (OSTricks.usingMac) {
			boolean isFullScreen =
					PreferenceManager.roaming.getBoolean(getClass().getName() + ".frame.state.fullscreen",
							false);
			if (isFullScreen) {
				try {
					Object applicationInstance =
							Reflection.invokeStaticMethod("com.apple.eawt.Application", "getApplication");

					Class<?> applicationClass = Class.forName("com.apple.eawt.Application");

					Class<?>[] params = new Class[] {Window.class};

					Method method = applicationClass.getMethod("requestToggleFullScreen", params);

					method.invoke(applicationInstance, new Object[] {this});
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
	}

	/**
	 * Null when no editor is selected.
	 */
	public CollaborationGroup getCollaborationGroup() {
		if (getDocumentEditor() == null)
			return null;
		else
			return getDocumentEditor().getCollaborationGroup();
	}

	/**
	 * With no editor, the given group is closed at once since there is nothing to attach it to.
	 * Otherwise, on a change, the old group is stopped and closed only when a service is running
	 * for it, the new group is attached, and a host service is created when this user owns it and
	 * a client service otherwise.
	 */
	public void setCollaborationGroup(CollaborationGroup group) {
		if (getDocumentEditor() == null) {
			try {
				group.close();
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
			return;
		}
		CollaborationGroup oldGroup = getDocumentEditor().getCollaborationGroup();

		if (oldGroup != group) {
			if (oldGroup != null) {
				if (collaborationService != null) {
					collaborationService.stop();
					try {
						oldGroup.close();
					} catch (CollaborationException e) {
						ErrorManager.println(e);
					}
				}
			}
			getDocumentEditor().setCollaborationGroup(group);
			updateControls();
			if (group.isSelfOwned()) {
				collaborationService = new CollaborationHost(this, group);
			} else {
				collaborationService = new CollaborationClient(this, group);
			}
		}
	}

	public CollaborationService getCollaborationService() {
		return collaborationService;
	}

	/**
	 * The listing browser opens only once the network is initialized; otherwise the stored reason
	 * is shown.
	 */
	protected void doChooseCollaborationGroup() {
		if (!isCollaborationInitialized()) {
			showCollaborationNetworkNotInitialized();
			return;
		}
		BrowseCollaborationListingsDialog d = new BrowseCollaborationListingsDialog(this);
		d.pack();
		d.setVisible(true);
	}

	/**
	 * The message comes from the trivial network's causation, such as a connection failure
	 * recorded by initializeCollaborationNetwork.
	 */
	private void showCollaborationNetworkNotInitialized() {
		String title = Strings.Get("ApplicationFrame.Collaboration.NotInitializedDialogTitle");
		String message;
		if (collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork) {
			TrivialCollaborationNetwork tcn =
					(TrivialCollaborationNetwork) collaborationNetwork.getDelegate();
			message = tcn.getCausation().getLocalizedMessage();
		} else {
			message = Strings.Get("Collaboration.initializationIncomplete");
		}
		MessageDialog.showMessageDialog(this, message, title);
	}

	//////////////////////////////////////////////////////////////////
	//Collaboration Methods
	//////////////////////////////////////////////////////////////////

	public void joinCollaborationGroup(
			final CollaborationGroupListing listing)
	{
		// If a frame already shows this group it is brought forward instead of joining again;
		// otherwise the join request runs in a SwingWorker under an indeterminate task, and the
		// outcome is handled in finished.
		if (!isCollaborationInitialized()) {
			showCollaborationNetworkNotInitialized();
		} 
		else {
			try {
				DocumentEditor existingEditor = 
					WindowManager.getDocumentEditorByCollaborationGroupID(listing.getGroupID());
				if( existingEditor != null ) {
					bringEditorToFront(existingEditor);
				}
				else {
					SwingWorker worker = new SwingWorker()
					{
						TaskDescription td;
						Exception ex;

						// Returns the joined group, or null with the failure kept in ex for
						// finished to report.
						public Object construct()
						{
							td = createTaskDescription(
									Strings.Get("ApplicationFrame.JoinCollaborationGroup.RequestingText", 
											listing.getGroupName()),
											Strings.Get("ApplicationFrame.JoinCollaborationGroup.RequestingTitle"));
							td.setIndeterminate(true);
							try {
								return collaborationNetwork.join(listing, td);
							} 
							catch (CollaborationException e) {
								ex = e;
								return null;
							}
						}

						public void finished()
						{
							// Nothing is shown when the user cancelled the task. A joined group is
							// loaded through a JoinCollaborationGroupJob; denial, time-out and a
							// refused connection (recognized by message text) each get a message,
							// and other failures are only printed.
							if( !td.isCancelled() ) {
								td.finish();
								CollaborationGroup group = (CollaborationGroup) get();
								if(  group != null ) {
									try {
										JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, false);
										load(job);
									} catch (CollaborationException e) {
										e.printStackTrace();
									}
								}
								else if( ex != null ) {
									if( ex instanceof CollaborationUserNotApprovedException.Denied ) {
										MessageDialog.showMessageDialog(
												ApplicationFrame.this, 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.RequestDeniedText",
														listing.getGroupName()		
												), 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.RequestDeniedTitle"
												)
										);
									}
									else if( ex instanceof CollaborationUserNotApprovedException.TimedOut ) {
										MessageDialog.showMessageDialog(
												ApplicationFrame.this, 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.RequestTimedOutText",
														listing.getGroupName()		
												), 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.RequestTimedOutTitle"
												)
										);
									}
									//Connection refused
									else if( 
											ex instanceof CollaborationIOException && 
											ex.getMessage().contains("javax.jms.JMSException: Connection refused" )
									) 
									{
										MessageDialog.showMessageDialog(
												ApplicationFrame.this, 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.ConnectionRefused",
														listing.getGroupName()		

												), 
												Strings.Get(
														"ApplicationFrame.JoinCollaborationGroup.ConnectionRefusedTitle"
												)
										);
									}
									else {
										ex.printStackTrace();
									}
								}
							}
						}
					};
					worker.start();
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Close all collaboration groups.
	 * If collaborationGroup is self owned it is unpublished, otherwise we disconnect from it. 
	 */

	protected static void closeAllCollaborationGroups()
	{
		// Covers every frame of the application, not only visible ones, and acts on frames with a
		// non-local group: owned groups are unpublished, joined groups are swapped for a local
		// group and the frame closes without asking to save.
		java.util.List<Frame> allFrames = Arrays.asList(ApplicationFrame.getFrames());
		for (ApplicationFrame appFrame: Iterables.filter(allFrames, ApplicationFrame.class)) {
			CollaborationGroup collaborationGroup = appFrame.getCollaborationGroup();
			boolean hasCollabGroup = (
					collaborationGroup != null && 
					! collaborationGroup.isLocal()
			);
			if( hasCollabGroup ) {
				if( collaborationGroup.isSelfOwned() ) {
					appFrame.doUnpublishCollaborationGroup();
				}
				else {
					appFrame.setCollaborationGroup(new LocalCollaborationGroup());
					appFrame.doClose(false);
				}
			}
		}
	}

	/**
	 * Controls are refreshed and the inspector updated in the finally block even when closing the
	 * group fails.
	 */
	protected void doUnpublishCollaborationGroup()
	{
		unselectControls();
		try {
			DocumentEditor docEditor = getDocumentEditor(); 
			docEditor.getCollaborationGroup().close();
			this.setCollaborationGroup(new LocalCollaborationGroup());
		} 
		catch (Exception e) {
			ErrorManager.println(e);
		}
		finally {
			updateControls();
			Inspector i = getInspector();
			if( i != null ) {
				i.updateSheet();
			}
		}
	}

	/**
	 * Import pages from the given source.
	 */
	public void importPages(ImportDocumentSource source, IOLocation ioLocation) {

		// The subclass importer supplies the file filter, the dialog title and the handler for the
		// chosen pages.
		PageImporter importer = getPageImporter();
		ImportFilesDialog.showImportDialog(
				this, source, ioLocation, importer.getImportFilter(), importer, 
				importer.getImportDialogTitle());
	}

	public abstract PageImporter getPageImporter();

	public abstract DocumentFileExtension getDocumentFileExtension();

	/**
	 * @return a task description for saving.
	 */
	public TaskDescription createSaveTask(boolean show)
	{
		// With show true the task is registered and shown; otherwise it is built but not added.
		// Either way it is tagged with the collaborator ID and the action queue state ID.
		String note = Strings.Get("PixieFrame.WritingFile");
		String title = Strings.Get("PixieFrame.SavingDocument");
		TaskDescription saveTask;
		if( show ) {
			saveTask = createTaskDescription(note, title);
		}
		else {
			saveTask = new TaskDescription(note, title);
		}
		// Requires a selected editor with a collaboration group, since the ID is read from its
		// self entry.
		String collaboratorID = getCollaboratorID();
		saveTask.setValue("collaboratorID", collaboratorID);

		String queueID = getActionManager().getQueueStateID();
		saveTask.setValue("queueID", queueID);
		return saveTask;
	}

	/**
	 * Returns null here; subclasses may supply a directory.
	 */
	public File getDefaultSaveDirectory( File currentFile, String fileExtension )
	{
		return null;
	}

	//Makes sure a local file copy exists before publishing.
	protected void doPublishToCollaborationGroup()
	{
		// Publishing needs a local file. The work runs on a new thread: it makes sure a file copy
		// exists, loads every page fully, asks for an icon and publishes under the document name
		// with the application name and version.
		if (!isCollaborationInitialized()) {
			showCollaborationNetworkNotInitialized();
			return;
		}
		unselectControls();
		new Thread()
		{
			public void run()
			{
				DocumentEditor docEditor = getDocumentEditor(); 

				DocumentEditor.AbstractSaveModel saveModel = docEditor.getSaveModel();
				File file = null;
				// A file-backed document without a file, or with one the current application
				// filter rejects, must be saved first; the user may decline, which ends
				// publishing.
				if( saveModel instanceof DocumentEditor.FileSaveModel ) {
					DocumentEditor.FileSaveModel f = 
						(DocumentEditor.FileSaveModel)saveModel;

					file = f.getFile();
					SuffixFileFilter filter = Tech4Learning.getCurrentApplicationFileFilter();
					if( file == null || 
							(filter != null && !filter.accept(file)) ) 
					{
						//No usable file copy exists	
						String msg = Strings.Get("Pixie.PublishCollaborationGroup.Save");
						int r = MessageDialog.showQuestionDialog(
								ApplicationFrame.this, 
								msg,
								MessageDialog.CANCEL_OK_OPTIONS,
								Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"),
								"Pixie.PublishCollaborationGroup.SaveDialogKey"
						);
						// Answer 0 is the cancel choice of the cancel/OK options.
						if( r == 0 ) {
							return; //abort the entire thing
						}
						else {
							try {
								docEditor.requestSave(true, null, 
										DocumentEditor.SaveDestination.File,
										null, 
										true
								);
							} catch (UserCancelledException e) {
								// The file stays null: the check below tells the user.
							}
							// A cancelled save leaves the file null, which is reported just below.
							file = f.getFile();
							if( file == null ) {
								MessageDialog.showErrorDialog(			
										ApplicationFrame.this, 
										Strings.Get("Pixie.PublishCollaborationGroup.SaveRequiredWarning")	
								);
								return;
							}
						}
					}
				}
				//K12Share documents: save a local copy if none exists.	
				else if( saveModel instanceof DocumentEditor.K12ShareSaveModel ){
					// For this other save model, a missing file triggers one silent save attempt;
					// its errors are printed and the check below decides.
					DocumentEditor.K12ShareSaveModel k = 
						(DocumentEditor.K12ShareSaveModel) saveModel;
					file = k.getFile();
					if( file == null ) {
						//try saving it. 
						try{ 
							k.save(null, null, false, true);
						} 
						catch( Exception e){ e.printStackTrace(); }
						file = k.getFile();
					}
				}
				// Any other save model, or a failed attempt, arrives here without a file.
				if( file == null ) {
					throw new TechnicalException("unexpected condition"); 	
				}

				String publishName = getDocumentEditor().getName();
				DocumentNode root = getDocumentEditor().getDocument().getRoot();
				// Every page is loaded fully before the icon is chosen and the document published.
				loadCanvasesFully(null);
				String previousIcon = (String)root.getValue("collaboration.icon");
				String icon = CollaborationIcons.showChooseIconDialog(
						ApplicationFrame.this, 
						publishName, 
						previousIcon
				);
				// Cancelling the icon chooser aborts publishing; the chosen icon is stored on the
				// root and offered as the default next time.
				if( icon == null ) {
					throw new UserCancelledException();
				}
				else {
					root.setValue("collaboration.icon", icon);
				}
				try{
					//publish with the application name and version
					CollaborationGroup group = 
						collaborationNetwork.publish(publishName, icon, Application.getApplicationName(), Float.toString(Application.getApplicationVersion()));
					setCollaborationGroup(group);
				} 
				catch( Exception e) 
				{
					// Failures are printed after walking down through causes that are
					// UserFriendlyExceptions; controls are refreshed either way.
					Throwable t = e;
					while( t.getCause() instanceof UserFriendlyException ) {
						t = t.getCause();
					}
					t.printStackTrace();
					return;
				}
				finally {
					updateControls();
				}
			}
		}.start();
	}

	/**
	 * Force all pages to load all their content.
	 * 
	 * @param parentTaskDescription	the task that is loading the canvases, under which 
	 * the loading is shown as a subtask; may be null.
	 * @return true if the pages were loaded, false if there is no document. 
	 */
	public boolean loadCanvasesFully( TaskDescription parentTaskDescription )
	{
		// Resolves the selected editor's document root and delegates; false when there is no
		// editor, document or root.
		DocumentEditor docEditor = getDocumentEditor();
		Document doc = (docEditor == null ? null : docEditor.getDocument());
		DocumentNode root = (doc == null ? null : doc.getRoot());
		return loadCanvasesFully(root, parentTaskDescription);
	}

	public boolean loadCanvasesFully( DocumentNode root, TaskDescription parentTaskDescription )
	{
		if( root == null ) {
			return false;
		}
		else  {
			List<VisualCanvas> canvases = root.getDescendants(VisualCanvas.class);
			String title = Strings.Get("ApplicationFrame.loadPagesTaskTitle");
			String note = Strings.Get("ApplicationFrame.loadPagesTaskLabel");
			TaskDescription loadTask;
			// A new top-level task is used when there is no parent or the parent is itself a
			// subtask; otherwise a subtask of the parent shows the progress.
			if( parentTaskDescription == null  || 
					parentTaskDescription instanceof TaskDescription.SubTaskDescription ) {
				loadTask = createTaskDescription(0, canvases.size(), note, title);
			}
			else {
				loadTask = parentTaskDescription.createSubTask();
				loadTask.setProgress(0, canvases.size());
				loadTask.setTitle(title);
				loadTask.setNote(note);
			}

			// Cancellation is switched off while loading and switched back on afterwards only when
			// this call returned true.
			boolean changeCancellable = loadTask.setCancellable(false);    
			try {
				// Progress runs from 0 up to the page count; with 5 pages the task shows 0 to 4 as
				// each page starts.
				for( int i=0; i<canvases.size(); i++ ) {
					loadTask.checkCancellation();
					loadTask.setProgress(i);
					VisualCanvas vc = canvases.get(i);
					vc.loadFully(null);
				}
			}
			finally {
				if( changeCancellable ) {
					loadTask.setCancellable(true);
				}
				loadTask.finish();
			}
			return true;    
		}
	}

	public static DelegatingCollaborationNetwork getCollaborationNetwork()
	{
		return collaborationNetwork;
	}

	/**
	 * Clears the panel's own selection state and ends editing in the leading text box, looking
	 * inside a scroll pane for it, then repaints.
	 */
	public void unselectControls()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if( vcp == null ) {
			return;
		}
		vcp.unselect();
		Object obj = getSelectionModel().getLeadingSelection();

		if( obj instanceof VisualScrollPane ) {
			obj = ( (VisualScrollPane)obj ).getChildAt(0) ;
		}
		if( obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing()  ) {
			VisualTextBox t = (VisualTextBox)obj;
			if( t.isEditing() ) {    
				setTextBoxEditing(t, false); 
			}
		}

		vcp.repaint();
	}

	/**
	 * Shows the team panel in a modal dialog whose user list is refreshed each time the dialog is
	 * activated.
	 */
	protected void doCollaborationBlock()
	{
		CollaborationShowTeamPanel blockPanel = new CollaborationShowTeamPanel(this);
		DialogFooter footer = DialogFooter.createDialogFooter(
				DialogFooter.OK_OPTION, 
				DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT
		);
		String title = Strings.Get("Pixie.showTeam.dialogTitle");
		QDialog dialog = new QDialog(this, title);
		dialog.setModal(true);
		dialog.setContent(blockPanel);
		dialog.setFooter(footer);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		//refreshes the user list whenever the dialog is activated
		class ActivationListener 
			extends WindowAdapter
		{
			CollaborationShowTeamPanel panel;

			ActivationListener(CollaborationShowTeamPanel b)
			{
				panel = b;
			}

			public void windowActivated(WindowEvent e)
			{
				panel.refreshUserList();
			}
		}
		ActivationListener activationListener = new ActivationListener(blockPanel);
		dialog.addWindowListener(activationListener);
		// setVisible blocks until the modal dialog is closed. The listener is removed only after that.
		dialog.setVisible(true);
		dialog.removeWindowListener(activationListener);
	}

	/**
	 * Requires a collaboration group on the selected editor; returns this user's ID within it.
	 */
	public String getCollaboratorID()
	{
		return getCollaborationGroup().getSelf().getCollaboratorID();
	}

	/**
	 * Rejoin the collaboration group to resynchronize the document, unless it is self owned.
	 */

	protected void doResyncCollaborationGroup()
	{
		// Owned groups are left alone. A joined group is paused and rejoined with the flag true;
		// if that fails it is advanced with null and resumed.
		CollaborationGroup group = getCollaborationGroup();
		if( !group.isSelfOwned() ) {
			try {
				group.pause();
				JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(group, true);
				load(job);
			} catch (CollaborationException e) {
				group.advanceTo(null);
				group.resume();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disconnect from the collaboration group, optionally saving a local copy.
	 */

	protected void doDisconnectCollaborationGroup()
	{
		// In the three-way question 0 cancels, 1 leaves the group and closes the document, and 2
		// leaves and then asks where to save a copy. Both leaving answers reset the editor and
		// switch to a local group first.
		unselectControls();
		String dialogText = Strings.Get("PixieFrame.Collaboration.SaveLocalCopyMessage");
		int response = MessageDialog.showQuestionDialog(
				this, 
				dialogText,
				MessageDialog.CANCEL_NO_YES_OPTIONS
		);
		if( response == 1 ||
				response == 2 ) 
		{
			getDocumentEditor().reset();
			this.setCollaborationGroup(new LocalCollaborationGroup());
			if( response == 2 ) {
				DocumentEditor docEditor = getDocumentEditor(); 
				docEditor.requestSaveAs(true, DocumentEditor.SaveDestination.File);		
			}
			else {
				doClose(false);
			}
		}
	}

	/**
	 * Show the canvas that holds the leading selection.
	 */

	private void guaranteeLeadingVisible()
	{
		// Switches the panel to the canvas of the leading selection. A lead that is a component
		// without a canvas is reported with its parent chain and a stack trace instead.
		SelectionModel selectionModel = getSelectionModel();
		if( selectionModel == null ) {
			return;
		}
		Object obj = selectionModel.getLeadingSelection();
		if( obj == null ) {
			return; // Nothing is selected.
		}
		if( obj instanceof VisualComponent ) {
			VisualCanvas vc = ((VisualComponent)obj).getCanvas();
			if( vc == null ) {
				for( DocumentNode n = (VisualComponent)obj; n != null; n = n.getParent() ) {
					if( n instanceof DocumentNode ) {
						System.err.println(n + " (" +  n.getClass().getName() + ") "  +((DocumentNode)obj).getUniqueID() );
					}
					else {
						System.err.println(n + " (" +  n.getClass().getName() + ")" );
					}
				}
				System.err.println(Strings.Get("canvasObjectError",  obj.getClass().getName()));
				String s = ErrorManager.getStackTrace();
				ErrorManager.printOnce(s);
			}
			if( vc != null ) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if( vcp != null ) {
					vcp.setCanvas(vc);
				}
			}
		}
	}

	public void hide()
	{
		// hide, show and setVisible act directly on the event thread and otherwise re-dispatch
		// through setVisible, so visibility changes only happen on that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			super.hide();
		}
		else {
			setVisible(false);
		}		
	}

	public void show()
	{
		if (SwingUtilities.isEventDispatchThread()) {
			super.show();
		}
		else {
			setVisible(true);
		}
	}

	public void setVisible(boolean b)
	{
		// Off the event thread the change is queued, and under the debugger a warning is logged as
		// well.
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible(b);
		}
		else {
			final boolean v = b;
			if (Debugger.isDebugging()) {
				ErrorManager.println(
						new java.awt.AWTException(
						"Adjusting visibility from some thread other than the AWTThread." 
						));
			}
			Runnable r = new Runnable() {
				public void run() {
					setVisible(v);
				}
			};
			MiscAWT.invokeLater(r);
		}
	}
	public void toFront()
	{
		super.toFront();
		if ((com.t4l.SystemConfiguration.getJavaVersion() > 1.4) 
				&& com.t4l.OSTricks.usingLinux) {
			setAlwaysOnTop(true);
			setAlwaysOnTop(false);
		}
	}
	/**
	 * False when no canvas panel is shown.
	 */
	public boolean areRulersVisible()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if( vcp != null ) {
			return getVisualCanvasPanel().areRulersVisible();
		}
		else {
			return false;
		}
	}

	/**
	 * True means each canvas panel lives in its own tab, and no WorkspaceContainer is built.
	 */
	public abstract boolean supportsTabbedDocuments();
	/**
	 * @return whether this frame supports the given application frame mode; 
	 * by default only the default mode is supported.
	 */
	public boolean supportsMode( String applicationFrameMode ) {
		// Only the default mode is supported here; subclasses may accept others.
		return  "DEFAULT_APPLICATION_FRAME_MODE".equals(applicationFrameMode);
	}

	/**
	 * Show/Hide Rulers
	 */
	public void setRulersVisible(boolean b)
	{
		// Both the panel and its canvas record the setting; either may be missing.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if( vcp != null ) {
			getVisualCanvasPanel().setRulersVisible(b);
		}
		VisualCanvas vc = getCanvas();
		if( vc != null ) {
			getCanvas().setRulersVisible(b);
		}
	}

	/**
	 * Indicates whether this frame uses the default object menu.
	 */
	public boolean useDefaultObjectMenu()
	{
		// Checked in the constructor to decide whether objectMenu is created.
		return true;
	}

	protected Dimension getApplicationFrameMinSize()
	{
		// Minimum frame size used by lockInMinSize and by pack's check of saved bounds: 600 by 500
		// on small screens, 730 by 600 otherwise.
		if( UIPreference.isSmallScreen() ) {
			return new Dimension(600, 500);
		}
		else {
			return new Dimension(730, 600);
		}
	}

	/**
	 * Debug overlay: while repaint highlighting is on it covers the frame and tints each painted
	 * area with a translucent color that changes on every paint, so repainted regions stand out.
	 */
	class RepaintPanel
		extends JComponent
		{
		private static final long serialVersionUID = 1L;
		boolean testingRepaint;
		private final ChangeListener debuggerListener ;

		RepaintPanel()
		{
			setBounds(0,0,1000, 1000);
			setVisible(false);
			setFocusable(false);
			debuggerListener = new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					testingRepaint = Debugger.Mask.HIGHLIGHT_REPAINTS.isActive();
					setVisible(testingRepaint);
				}
			};
			// Weak registration; the panel's own field keeps the listener alive. The direct call
			// applies the current mask state at once.
			Debugger.Mask.HIGHLIGHT_REPAINTS.addWeakChangeListener(debuggerListener);
			debuggerListener.stateChanged(null);
		}

		public void paint(Graphics g)
		{   
			if(testingRepaint) paintMask(g);    
		}

		float hue = 0.0f;
		private void paintMask(Graphics g)
		{
			// Resized to the frame on each paint so it covers the whole window after resizes.
			this.setBounds(0,0,ApplicationFrame.this.getWidth(), ApplicationFrame.this.getHeight());
			// Hue steps by 0.27 and resets to 0 once past 1, cycling 0.27, 0.54, 0.81, 0; colors
			// use full saturation and brightness at alpha 60.
			hue += .27f;
			if( hue > 1.0f ) {
				hue = 0.0f;
			}
			Color c = Color.getHSBColor(hue, 1, 1);
			c = new Color( c.getRed(), c.getGreen(), c.getBlue(), 60);
			g.setColor(c);
			g.fillRect(0,0,getWidth(), getHeight());    
		}    
	}

	public JStatusBar getStatusBar()
	{
		return statusBar;
	}

	JStatusBar statusBar = new JStatusBar();
	JPanel contentPane = new JPanel();
	boolean showingStatusBar = false;

	/**
	 * A real change toggles the bar, then re-packs the frame, which applies the saved bounds
	 * again.
	 */
	public void setShowingStatusBar(boolean showingStatusBar)
	{
		if( this.showingStatusBar != showingStatusBar ) {
			this.showingStatusBar = showingStatusBar;
			statusBar.setVisible(showingStatusBar);
			pack();
			repaint();
		}
	}

	public boolean isShowingStatusBar()
	{
		return showingStatusBar;
	}

	/**
	 * On platforms other than macOS, a resize below getApplicationFrameMinSize is pushed back up:
	 * a 500 by 700 frame on a normal screen becomes 730 by 700.
	 */
	protected void lockInMinSize()
	{
		if( OSTricks.usingMac ) {
			return;
		}
		else {
			this.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(java.awt.event.ComponentEvent e)
				{
					Dimension minSize = getApplicationFrameMinSize();
					ApplicationFrame.this.setSize(
							ApplicationFrame.this.getWidth() < minSize.width ?  minSize.width : ApplicationFrame.this.getWidth(),
									ApplicationFrame.this.getHeight() < minSize.height ?  minSize.height : ApplicationFrame.this.getHeight()
					);
				}
			});
		}
	}
	public LocalizedMenu getObjectMenu()
	{
		return objectMenu;
	}

	public VisualCanvas getCanvas()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if( vcp == null ) {
			return null;
		}
		else {
			return vcp.getCanvas();
		}
	}
	public SimpleDocumentManager getDocumentManager()
	{
		return documentManager;
	};
	public abstract JMenuItem[][] getRulerContextualMenuItems();


	/**
	 * The canvas panel handles copy first; only when it declines is the selection copied as
	 * objects.
	 */
	public void copy() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if ((vcp!=null) && vcp.copySelection()) return;
		copySelection(false);
	}

	public void selectAll() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if ((vcp!=null) && vcp.selectAll()) return;
		selectAllObjects();
	}

	/**
	 * Selects every top-level child of the current canvas and moves focus to the content panel;
	 * nested members are not selected individually.
	 */
	protected void selectAllObjects() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();
		if ((vcp==null)||(canvas==null)) return;
		DocumentNode list[] = new DocumentNode[canvas.getChildCount()];
		for (int i=0 ; i<canvas.getChildCount() ; i++) list[i] = canvas.getChildAt(i);
		getSelectionModel().setSelection(list);
		vcp.getContentPanel().requestFocus();
	}

	/**
	 * Both return the delegate that the document listener connects to each selected editor's
	 * selection model.
	 */
	public SelectionModel getSelectionModel() { return getSelectionModelDelegate(); }
	public SelectionModelDelegate getSelectionModelDelegate() { return selectionModelDelegate; }

	/**
	 * Dispatches repaint calls.
	 */
	RepaintableDelegate repaintableDelegate = new RepaintableDelegate();
	public RepaintableDelegate getRepaintableDelegate() { return repaintableDelegate; }



	//=============================================
	//=============================================
	//   Textbox Selection Listener -- hide cursor when no selection (at least, not sub-element of a group text box)
	//=============================================
	//=============================================

	SelectionListener textBoxEditingChangeListener = new SelectionListener() {
		// Nodes present in the old selection but missing, by identity, from the new one stop
		// editing; the set keeps each node once.
		public void selectionChanged(SelectionModel selectionModel, DocumentNode oldSelection[], DocumentNode newSelection[]) {
			// Make sure that any textboxes which had been selected but are no longer selected shut off their editing cursor.
			HashSet<DocumentNode> obsoleteNodes = new HashSet<DocumentNode>();
			for (DocumentNode node : oldSelection) {
				boolean contains = false;
				for (DocumentNode newNode : newSelection) {
					if (newNode==node) contains = true;
				}
				if (!contains) {
					obsoleteNodes.add(node);
				}
			}
			DocumentNode[] obsoleteArray = obsoleteNodes.toArray(new DocumentNode[obsoleteNodes.size()]);
			setTextBoxEditing(obsoleteArray, false);
		}
	};



	/** Sets the editing state of every text box among the given nodes and their descendants. */
	public boolean setTextBoxEditing(DocumentNode[] members, boolean editing) {
		// The call sits left of || so it runs for every member; the result is true when any text
		// box ended in the requested state.
		boolean returnValue = false;
		for (int i=0; i<members.length; i++) {
			if (members[i] instanceof VisualTextBox) returnValue = setTextBoxEditing((VisualTextBox) members[i],editing) || returnValue;
			returnValue = setTextBoxEditing(members[i].getChildArray(),editing) || returnValue;
		}
		return returnValue;
	}

	/**
	 * Big hack to use a fake lock and action to keep track of which user is actively editing a text box
	 */
	class EditingTextBoxTransactions {
		/**
		 * Per text box ID, the transaction ID and lock set held while this user edits the box;
		 * Hashtable synchronizes single calls.
		 */
		Map<Long, Long> textIDtoTransactionIDMap = new Hashtable<Long, Long>();
		Map<Long, Collection<? extends DocumentNodeLock.LockProperties>> textIDtoLocksMap = new Hashtable<Long, Collection<? extends DocumentNodeLock.LockProperties>>();

		/**
		 * Returns true without a new lock when the box is already held. Otherwise it asks the
		 * action manager for the box's locks under a fresh action ID and records them only on
		 * success.
		 */
		boolean acquire(VisualTextBox textBox) {
			Long currentTransaction = textIDtoTransactionIDMap.get(textBox.getID());
			if (currentTransaction!=null) {
				if (verbose) System.out.println("AF:: Already locked");
				return true;
			}

			final long newTransaction = Action.ActionIDGenerator.nextLong();
			if (verbose) System.out.println("AF:: Trying new transaction: "+newTransaction);
			final Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(textBox);
			if (getActionManager().acquireLocks(newTransaction, locks)) {
				// we got it
				textIDtoTransactionIDMap.put(textBox.getID(), newTransaction);
				textIDtoLocksMap.put(textBox.getID(), locks);
				if (verbose) System.out.println("AF:: Succeeded new transaction: "+newTransaction);
				return true;
			} else {
				if (verbose) System.out.println("AF:: Failed new transaction: "+newTransaction);
				return false;
			}
		}
		/**
		 * Releasing a box that holds no lock does nothing.
		 */
		void release(VisualTextBox textBox) {
			Long transactionID = textIDtoTransactionIDMap.remove(textBox.getID());
			if (transactionID!=null) {
				Collection<? extends DocumentNodeLock.LockProperties> locks = textIDtoLocksMap.remove(textBox.getID());
				if (verbose) System.out.println("AF:: Releasing transaction: "+transactionID);
				getActionManager().releaseLocks(transactionID, locks);
			}
		}

	}
	ApplicationFrame<T>.EditingTextBoxTransactions editingTextBoxTransactions = new EditingTextBoxTransactions();

	/**
	 * Turning editing on first takes the box lock; if that fails the box is left unchanged and
	 * false returned. Turning it off always releases the lock first.
	 */
	public boolean setTextBoxEditing(VisualTextBox vtb, boolean editing) {
		if (verbose) System.out.println("AF:: Setting textbox editing: "+editing);
		if (editing) {
			if (!editingTextBoxTransactions.acquire(vtb)) {
				return false;
			}

		} else {
			editingTextBoxTransactions.release(vtb);
		}

		// The box counts as focused when it is the lead or lies inside a leading member.
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		boolean focused = false;
		if (leading!=null) {
			if (leading==vtb) {
				focused = true;
			} else if ((leading instanceof VisualMember) && leading.isAncestorOf(vtb)) {
				focused = true;
			}
		}
		vtb.setEditing(editing, focused);

		// True when the box ended in the requested state.
		return (vtb.isEditing()==editing);
	}


	//=============================================
	//=============================================
	//   Document Opening
	//=============================================
	//=============================================

	public void openDocument(File file) {
		openDocument(new File[] { file });
	}

	/**
	 * Files whose names match an entry of DocumentOpener.ignorableNames, ignoring case, are
	 * dropped; nothing happens when none remain.
	 */
	public void openDocument(File files[]) {
		Vector<File> f = new Vector<File>();
		for (int i=0 ; i<files.length ; i++) {
			String n = files[i].getName();
			String ignore[] = DocumentOpener.ignorableNames;
			boolean ignored = false;
			for (int j=0 ; j<ignore.length ; j++) {
				if (ignore[j].equalsIgnoreCase(n)) {
					ignored = true;
				}
			}
			if (!ignored) {
				f.add(files[i]);
			}
		}
		// if there are any remaining files to be opened, then try to open them.
		if (f.size() > 0) {
			open(f.toArray(new File[f.size()]));
		}
	}


	public void open(File file) {
		open(new File[] { file });
	}


	/**
	 * A single file already open is brought forward. With several files, those already open are
	 * skipped silently and the rest are queued as open jobs.
	 */
	public void open(File files[]) {

		if (files.length==1) {
			File file = files[0];
			DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
			if (existingEditor!=null) {
				bringEditorToFront(existingEditor);
				return;
			}
		}

		List<OpenFileJob> jobs = new ArrayList<OpenFileJob>();

		for (File file : files) {
			DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
			if (existingEditor==null) {
				jobs.add(new OpenFileJob(file, false));
			}
		}
		if (jobs.size()==0) return;
		load(jobs);
	}

	/**
	 * File-backed locations open as files; others are checked against open editors and then loaded
	 * on a new thread named after the location.
	 */
	public void open(final IOLocation loc) {
		if (loc instanceof FileLocation) {
			open(((FileLocation) loc).getFile());
		} else if (loc instanceof SharedMediaLocation) {
			open(((SharedMediaLocation) loc).getFile());
		} else {
			DocumentEditor existingEditor = WindowManager.getDocumentEditor(loc);
			if (existingEditor!=null) {
				bringEditorToFront(existingEditor);
				return;
			}

			Thread open = new Thread("opening \""+loc.getName()+"\"") {
				public void run() {
					List<OpenLocationJob> jobs = new ArrayList<OpenLocationJob>(1);
					jobs.add(new OpenLocationJob(loc, false));
					load(jobs);
				};
			};
			open.start();
		}
	}

	/**
	 * Offers only locations matching the suffixes. Directories count as projects only when their
	 * extension contains "native", starts with the lower-cased application name and contains one
	 * of the suffixes; other directories are hidden. Sign-in is attempted once when needed, and
	 * the method returns quietly if it still fails or the user cancels.
	 */
	public void openK12Share(final String[] suffixes, final String failureDialogMessageKey) {
		IOLocationFilter locationFilter = new SuffixIOLocationFilter(suffixes, true, false) {
			public IOLocation filter(IOLocation loc) {
				if (loc instanceof K12ShareProjectLocation) {
					if (loc.isDirectory()) {
						K12ShareProjectLocation loc1 = (K12ShareProjectLocation) loc;
						String ext = loc1.getExtension();
						if (ext.contains("native")) {
							if (ext.startsWith(Application.getApplicationName().toLowerCase())) {
								for (String suffix: suffixes) {
									if (ext.contains(suffix)) return loc;
								}
							}
						}
						return null;
					}
				}
				return super.filter(loc);
			}
		};

		// Passed to the dialog as its failure handler; shows the text for the caller's message key
		// as an error.
		ActionListener failureHandler =  new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = Strings.Get(failureDialogMessageKey);
				String title = Strings.Get("ErrorManager.DialogTitle");
				JOptionPane.showMessageDialog(ApplicationFrame.this, text, title, JOptionPane.ERROR_MESSAGE);
			}
		};


		if (IOLocationFactory.isK12ShareAuthenticated()==false) {
			// authenticate using the default frame or dialog!
			IOLocationFactory.doK12ShareAuthentication(this, null);
		}
		if (IOLocationFactory.isK12ShareAuthenticated()==false) {
			// we were unable to authenticate
			return;
		}

		IOLocation locationToOpen = MyK12ShareLocationPane.showDialog(ApplicationFrame.this, locationFilter, MyK12ShareLocationPane.Mode.OPEN, this, null, null, null, failureHandler);
		if (locationToOpen==null) return; // cancelled

		K12ShareProjectLocation projectLocation = (K12ShareProjectLocation) locationToOpen;
		open(projectLocation);
	}




	/**
	 * Selects the editor here when this frame owns it, then raises the window holding its canvas
	 * panel and restores that frame from iconified.
	 */
	protected void bringEditorToFront(DocumentEditor existingEditor) {
		if (getDocumentManager().containsDocumentEditor(existingEditor)) {
			getDocumentManager().setSelectedDocumentEditor(existingEditor);
		}

		Frame frame = this;
		if (existingEditor != null) {
			VisualCanvasPanel vcp = existingEditor.getVisualCanvasPanel();
			Window w = SwingUtilities.getWindowAncestor(vcp);
			if (w!=this) w.toFront();
			if (w instanceof Frame) {
				frame = (Frame) w;
				frame.setState(JFrame.NORMAL);
			}
		}
	}



	/**
	 * Null when no editor is selected.
	 */
	public String getOpenDocumentName() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			return docEditor.getName();
		}
		return null;
	}

	/**
	 * The preference defaults to true, so the first toggle on a fresh profile turns handles off;
	 * the panel is updated only when shown, but the preference always flips.
	 */
	protected void toggleNodeHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		boolean value = !PreferenceManager.roaming.getBoolean(PREF_KEY_NODE_HANDLES, true);
		if (vcp!=null) vcp.setShowNodeHandles(value);
		PreferenceManager.roaming.setBoolean(PREF_KEY_NODE_HANDLES, value);
	}

	protected void toggleFillHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		boolean value = !PreferenceManager.roaming.getBoolean(PREF_KEY_FILL_HANDLES, true);
		if (vcp!=null) {
			vcp.setShowPaintHandles(value);
			vcp.repaint();
		}
		PreferenceManager.roaming.setBoolean(PREF_KEY_FILL_HANDLES, value);
	}

	protected void toggleTransformHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		boolean value = !PreferenceManager.roaming.getBoolean(PREF_KEY_TRANSFORM_HANDLES, true);
		// All transform controls on the panel are shown or hidden together.
		VisualTransformControls handles[] = VisualTransformControls.getMultiple(vcp, VisualTransformControls.class);
		for (int i=0; i<handles.length; i++) {
			handles[i].setVisible(value);
		}
		PreferenceManager.roaming.setBoolean(PREF_KEY_TRANSFORM_HANDLES, value);
	}


	/**
	 * Builds a mask from words in the text, ignoring case: "shift" adds 1 and "alt" adds 8, so
	 * "Shift+Alt+S" gives 9 and text with neither gives 0.
	 */
	protected static int getAcceleratorMask(String text) {
		int mask = 0;
		if (text.toLowerCase().contains("shift")) mask++;
		if (text.toLowerCase().contains("alt")) mask+=8;
		return mask;
	}

	/**
	 * When the inspector's font editor applies to the selection the font grows; otherwise the
	 * selection itself is enlarged. Nothing happens without an inspector.
	 */
	protected void increaseSelectionSize() {
		Inspector i = getInspector();
		if (i==null) return;
		// Takes the first font editor of the sheet, so the sheet must contain one.
		BasicFontEditor fontEditor = i.getEditorInspectorSheet().getEditors(BasicFontEditor.class)[0];

		if (fontEditor.shouldShow()) {
			fontEditor.increaseFontSize();
			return;
		}
		BasicGrowEditor.increaseSelectionSize(this);
	}


	protected void decreaseSelectionSize() {
		Inspector i = getInspector();
		if (i==null) return;
		BasicFontEditor fontEditor = i.getEditorInspectorSheet().getEditors(BasicFontEditor.class)[0];

		if (fontEditor.shouldShow()) {
			fontEditor.decreaseFontSize();
			return;
		}
		BasicGrowEditor.decreaseSelectionSize(this);
	}



	/**
	 * Applies a fixed color to every fill editor the inspector currently holds.
	 */
	protected class SetColorAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		Color color;

		public SetColorAction(Color c) {
			color = c;
		}
		public void actionPerformed(ActionEvent e) {
			Inspector inspector = getInspector();
			if (inspector==null) return;
			FillableEditor[] editors = inspector.getEditorInspectorSheet().getEditors(FillableEditor.class);
			for (FillableEditor editor: editors) {
				editor.setFill(color, null);
			}
		}
	}

	/**
	 * Shortcut for a tool: does nothing without a canvas; otherwise it runs the optional
	 * preparation and clicks the tool's button. The button may not be null.
	 */
	protected class ToolAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		AbstractButton button;
		Runnable runnable;
		public ToolAction(Runnable runnable, AbstractButton button) {
			if (button==null) throw new NullPointerException();
			this.runnable = runnable;
			this.button = button;
		}
		public void actionPerformed(ActionEvent e) {
			VisualCanvas canvas = getCanvas();
			if (canvas==null) return;
			if (runnable!=null) runnable.run();
			button.doClick();
		}
	}

	/**
	 * Same toggle pattern as the other handles, applied to animation path controls through
	 * setActive.
	 */
	protected void toggleAnimationHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		boolean value = !PreferenceManager.roaming.getBoolean(PREF_KEY_ANIMATION_HANDLES, true);
		VisualPathControls[] handles = VisualPathControls.getMultiple(vcp, VisualPathControls.class);
		for (int i=0; i<handles.length; i++) {
			handles[i].setActive(value);
		}
		PreferenceManager.roaming.setBoolean(PREF_KEY_ANIMATION_HANDLES, value);
	}

	/**
	 * Slide-show state is just the current mode name.
	 */
	public boolean isInSlideShow() {
		return "APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
	}

	/**
	 * Subclasses return true during long work so idle garbage collection stays off.
	 */
	public boolean isReallyBusy() {
		return false;
	}

	/**
	 * Builds "App - Document", adding a sharing note and, for joined groups, the owner's name. The
	 * title is set on the event thread and only when it changed, while the document name is
	 * returned at once.
	 */
	public String updateFrameTitle() {
		String docName = getOpenDocumentName();
		final String fDocName = docName;

		CollaborationGroup collaboration = (getDocumentEditor()==null) ? null : getDocumentEditor().getCollaborationGroup();
		final CollaborationGroup fCollaboration = collaboration;

		Runnable r = new Runnable() {
			public void run() {
				String appName = Application.getApplicationName();
				StringBuilder title = new StringBuilder(appName);
				if (fDocName != null) {
					title.append(" - " + fDocName);
				}
				if ((fCollaboration != null) && (!fCollaboration.isLocal())) {
					// This is a non-local collaboration group.
					title.append(" (");
					if (fCollaboration.isSelfOwned()) {
						title.append(Strings.Get("ApplicationFrame.Collaboration.SharingFrameTitle"));
					} else {
						title.append(Strings.Get("ApplicationFrame.Collaboration.SharedFrameTitle"));
						title.append(" ");
						title.append(fCollaboration.getOwner().getUserName());
					}
					title.append(")");
				}
				String s = title.toString();
				if (!s.equals(getTitle())) setTitle(s);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) r.run();
		else MiscAWT.invokeLater(r);

		return docName;
	}

	public abstract boolean isFileAddedToRecentDocuments(Object exporterOwner, File file);



	/**
	 * Jobs waiting for the open thread; also the lock for starting that thread.
	 */
	Vector<OpenDocumentJob> waitingDocuments = new Vector<OpenDocumentJob>();

	/**
	 * Thread draining waitingDocuments; load starts a new one when it is missing or finished.
	 */
	private Thread openDocumentsThread = null;


	public void load(OpenDocumentJob job) { load(Arrays.asList(new OpenDocumentJob[] { job } ) ); }


	/**
	 * A job whose file is the launch list expands into one open job per existing, readable path in
	 * the list, which is then deleted; the other jobs passed in that call are dropped.
	 */
	public void load(List<? extends OpenDocumentJob> jobs) {
		if (jobs==null) throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));

		// if we have a list of files to open IN the big list, then use that forget the rest of the files! (OSX...)
		synchronized(waitingDocuments) {
			boolean addedFromIB = false;
			File tmpList = new File(OSX_LAUNCH_FILELIST);
			for (OpenDocumentJob job: jobs) {
				if (tmpList.equals(job.getFile())) {
					addedFromIB = true;
					try {
						FileReader fr = new FileReader(tmpList);
						BufferedReader br = new BufferedReader(fr);
						String line =null;
						while ((line = br.readLine()) != null) {
							File f0 = new File(line);
							if (f0.exists() && f0.canRead()) {
								waitingDocuments.add(new OpenFileJob(f0, false));
							}
						}
						br.close();
						fr.close();
						tmpList.delete();
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				}
			}

			// Otherwise every job is queued in order.
			if (!addedFromIB) waitingDocuments.addAll(jobs);


			// A new thread is started only when none is alive.
			if ((openDocumentsThread==null) || (!openDocumentsThread.isAlive())) {
				openDocumentsThread = new OpenDocumentsThread(this);
				openDocumentsThread.start();
			}
		}
	}


	/**
	 * Converts a parsed node into this application's root type, or returns null when it cannot,
	 * which LoadDocumentInvocation treats as a failure.
	 */
	public abstract T convertNodeToApplicationFormat(DocumentNode node, String senderBundle, OpenDocumentJob job);

	/**
	 * Unchecked cast: the document root is assumed to be of type T.
	 */
	public T getDocumentNodeRoot() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor==null) return null;
		Document doc = docEditor.getDocument();
		if (doc==null) return null;
		return (T) doc.getRoot();
	}


	/**
	 * With askToSave, the last visible frame asks in the background and other frames leave the
	 * close to the window manager; without it, the project closes at once.
	 */
	public void doClose(boolean askToSave) {
		WindowManager.preparingDialog();

		if (askToSave) {
			if (count()==1) askToCloseProject();
			else WindowManager.tryToClose(this, true);
		}
		else closeProject();
	}
	protected abstract void closeProject();

	protected void askToCloseProject() {

		Thread askToCloseThread = new Thread("askToCloseProject") {
			public void run() {
				// The question runs off the event thread; closeProject then runs on it while this
				// thread waits, and errors from that wait are ignored.
				boolean canClose =  WindowManager.askToClose(getDocumentEditor(), true, ApplicationFrame.this);

				if (canClose==true) {
					try {
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() { closeProject(); }
						});
					} catch (Exception e) {}
				}
			};
		};
		askToCloseThread.start();
	}




	/**
	 * Loads a converted root into this frame; called when the frame is empty, reverting, or
	 * replacing its untouched default document.
	 */
	public abstract boolean loadDocument(T root, OpenDocumentJob job);


	/**
	 * Callers may add LoadDocumentHooks to the returned invocation before it runs.
	 */
	public ApplicationFrame<T>.LoadDocumentInvocation createLoadDocumentInvocation(DocumentNode documentNode, OpenDocumentJob openDocJob, final String creatorName, TaskDescription taskDescription) {
		return new LoadDocumentInvocation(documentNode, openDocJob, creatorName, taskDescription);
	}

	/**
	 * Creates another frame for a document that cannot replace the current one.
	 */
	public abstract ApplicationFrame<T> createNewInstance(T root, final OpenDocumentJob openDocumentJob);

	/**
	 * Both forms parse with a fresh DocumentParser from getDocumentParser.
	 */
	public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
		return getDocumentParser().parse(this, file, taskDescription, revert, shouldFinishMonitor);
	}

	public DocumentNode parseNewDocument(IOLocation ioLocation, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
		return getDocumentParser().parse(this, ioLocation, taskDescription, revert, shouldFinishMonitor);
	}

	public DocumentParser getDocumentParser() {
		return new DocumentParser();
	}

	protected MagnificationSlider magnificationSlider;

	
	
	/**
	 * Zooms in on the current canvas panel.
	 */
	public void zoomIn() {
		// zoomIn, zoomOut and zoomTo100 throw a user-facing exception without a panel, while the
		// two fit commands throw a plain RuntimeException.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomInError"));
		vcp.zoomIn();
	}
	
	/**
	 * Zooms out of the current canvas panel.
	 */
	public void zoomOut() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomOutError"));
		vcp.zoomOut();
	}
	
	/**
	 * Zooms to fit everything on the current canvas panel.
	 */
	public void zoomToEverything() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO EVERYTHING");
	}

	/**
	 * Zooms to fit the canvas in the window.
	 */
	public void zoomToFit() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new RuntimeException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO FIT");
	}

	/**
	 * Zooms to 100%.
	 */
	public void zoomTo100() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null)
			throw new UserFriendlyException(Strings.Get("ApplicationFrame.ZoomError"));
		vcp.setZoom("ZOOM TO 100");
	}

	/**
	 * Removes from selection.
	 * 
	 * @see #unselectObjects()
	 */
	public void unselect() {
		// The panel gets the first chance; only when it declines is the selection model cleared.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp != null && vcp.unselect())
			return;
		unselectObjects();
	}
	
	/**
	 * Clears the selection of the selection model, if there is one.
	 * 
	 * @see #unselect()
	 */
	protected void unselectObjects() {
		SelectionModel s = getSelectionModel();
		if(s != null)
			s.setSelection(new DocumentNode[0]);
	}
	
	/**
	 * Convenience forms fill in defaults of the full add: no centering unless stated, resizing on,
	 * not transparent.
	 */
	public final void add(VisualMember[] m, Point2D loc, AddAction.AddType type) {
		add(m, loc, type, false, true, false);
	}
	
	public final void add(VisualMember[] m, Point2D loc, AddAction.AddType type, boolean resize) {
		add(m, loc, type, false, resize, false);
	}

	public final void add(VisualMember[] m, AddAction.AddType type, boolean center, boolean resize) {
		add(m, null, type, center, resize, false);
	}

	public final void add(VisualMember m, Point2D loc, AddAction.AddType type) {
		// Single-member forms given a point move the member onto it; a null point asks for
		// centering on the canvas.
		add(new VisualMember[]{m}, loc, type, loc == null, true, false);
	}

	public final void add(VisualMember m, Point2D loc, AddAction.AddType type, boolean resize) {
		add(new VisualMember[]{m}, loc, type, false, resize, false);
	}

	public final void add(VisualMember m, Point2D loc) {
		add(new VisualMember[]{m}, loc, AddAction.AddType.NORMAL, loc == null, true, false);
	}
	
	public final void add(VisualMember m, AddAction.AddType type, boolean center, boolean resize) {
		add(new VisualMember[]{m}, type, center, resize);
	}

	public abstract DefaultTreeModel getTreeModel();

    /**
	 * @param file
	 * @param showErrorDialog - true to show an error dialog upon failure.
	 * @return null upon success, otherwise a description of the error.
	 */
    public final String add(File file, boolean showErrorDialog) {
        // Parses the file under a progress task, tags the result with its source file and adds it
        // to the current canvas. A canvas result is converted into one member; any other result is
        // refused.
        try {
        	Object obj = getDocumentParser().parse(this, file, createTaskDescription(
        			Strings.Get("ApplicationFrame.LoadingFileProgressMessage"),
        			Strings.Get("ApplicationFrame.AddingFileTitle")), false);
        	if(obj instanceof VisualMember) {
        		((VisualMember)obj).setTransientValue("source", file);
        		add((VisualMember)obj, null);
        	} else if(obj instanceof VisualCanvas) {
        		VisualMember m = ((VisualCanvas)obj).convertToVisualMember(true);
        		if(m == null)
            		throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
        		m.setTransientValue("source", file);
        		add(m, null);
        	} else
        		throw new IllegalArgumentException(Strings.Get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
        } catch(Exception e) {
            String error = e.getMessage();
            ErrorManager.println(e);
            // Errors are logged and returned; the dialog shows the exception text only for
            // IllegalArgumentException and a generic message naming the file otherwise.
            if(showErrorDialog) {
            	if(!(e instanceof IllegalArgumentException))
            		error = Strings.Get("ApplicationFrame.FileLoadErrorMessage", file.getName());
            	MessageDialog.showErrorDialog(this, error);
            }
            return error;
        }
        return null;
    }
    
    /**
     * True when some text box on the current canvas, at any depth, is being edited.
     */
    public boolean isTextBoxInEditingMode() {

    	return getTextBoxInEditingMode() != null;
    }
    
    public VisualTextBox getTextBoxInEditingMode() {
		
		VisualCanvas vc = getCanvas();
		if(vc == null) return null;
		
		for(int a = 0; a < vc.getChildCount(); a++) {
			DocumentNode node = vc.getChildAt(a);			
			VisualTextBox b = getTextBoxInEditingMode(node);
			if(b != null)
				return b;
		}		
		return null;
    }
	
	/**
	 * Depth-first in child order; the first editing box found is returned.
	 */
	private VisualTextBox getTextBoxInEditingMode(DocumentNode n) {
				
		if(n instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox)n;
			if(t.isEditing())
				return t;
		}

		for(int a = 0; a < n.getChildCount(); a++) {
			DocumentNode child = n.getChildAt(a);
			VisualTextBox vtb = getTextBoxInEditingMode(child);
			if(vtb != null)
				return vtb;
		}
		
		return null;
	}
	
	/**
	 * One canvas per open editor, in editor order; every editor must have a panel.
	 */
	public VisualCanvas[] getCanvases() {
		DocumentManager docManager = getDocumentManager();
		VisualCanvas[] array = new VisualCanvas[docManager.getDocumentEditorCount()];
		
		for(int a = 0; a < array.length; a++) {
			DocumentEditor docEditor = docManager.getDocumentEditor(a);
			array[a] = docEditor.getVisualCanvasPanel().getCanvas();
		}
		return array;
	}

	protected void formatDefaultTextbox(VisualTextBox m) {

    	// Font and size come from roaming preferences, defaulting to the system default font at
    	// size 24.
    	String font = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
        float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);
        m.setFontName(font);
        m.setFontSize(size);
        
        VisualCanvas vc = getCanvas();
        if(vc != null) {
        	Paint p = vc.getFill();
        	// A canvas whose fill is switched off counts as having no fill.
        	if(!vc.isFillActive())
        		p = null;
        	if(p instanceof Color) {
        		float[] f = new float[3];
        		int r = ((Color)p).getRed();
        		int g = ((Color)p).getGreen();
        		int b = ((Color)p).getBlue();
        	    Color.RGBtoHSB(r, g, b, f);
        	    // A solid color with HSB brightness below 0.5 makes the text fill white: RGB
        	    // (0,0,100) has brightness 100/255, about 0.39. Other paints leave the fill
        	    // unchanged.
        	    if(f[2] < .5)
        	    	m.setFill(Color.white);
        	}
        }
	}
	
	/**
	 * Adds members to the current canvas through an undoable action.
	 * 
	 * @param member the members to add.
	 * @param loc the point to center the members on, or null.
	 * @param type the type of add action to perform
	 * @param center true to center it, false to leave it where it should be added.
	 * @param resize true to resize to fit within the bounds of the current slide.
	 * @param transparent true to make the add action transparent.
	 */
	public final void add(VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent) {
		add(member, loc, type, center, resize, transparent, null);
	}
	
	/**
	 * Adds members to the current canvas through an undoable action.
	 * 
	 * @param member the members to add.
	 * @param loc the point to center the members on, or null.
	 * @param type the type of add action to perform
	 * @param center true to center it, false to leave it where it should be added.
	 * @param resize true to resize to fit within the bounds of the current slide.
	 * @param transparent true to make the add action transparent.
	 * @param taskDescription the progress to report to, or null.
	 */
	public void add(final VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, final TaskDescription taskDescription) {
		// Layout runs on the calling thread and the AddAction is then performed off the event
		// thread; a current canvas is required.
		final VisualCanvas canvas = getCanvas();
		if(canvas == null)
			throw new NullPointerException(Strings.Get("ApplicationFrame.NoFrameError"));
		
		// With a point, each member is moved so its bounds' center lands on it and centering is
		// cancelled; without one, members are centered unless pasted.
		if(loc != null) {
			if(taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for(int a = 0; a < member.length; a++) {
				if(taskDescription != null) {
					taskDescription.checkCancellation();
					taskDescription.setProgress(a);
				}

				VisualMember m = member[a];
				Rectangle2D r = m.getBounds();
				double cx = r.getCenterX();
				double cy = r.getCenterY();
				m.translate(loc.getX() - cx, loc.getY() - cy);
				center = false;
			}			
		} else if(type != AddAction.AddType.PASTED) {
			center = true;
		}
		
		// Resizing fits each member on the canvas; with a point it is then re-centered there and
		// shifted back inside the canvas. On an 800 by 600 canvas, a 200 by 100 member centered at
		// (750,50) starts at x 650, its right edge 850 exceeds 800, so it moves by -50 to x 600.
		if(resize) {

			if(taskDescription != null) {
				taskDescription.setIndeterminate(false);
				taskDescription.setMaximum(member.length);
				taskDescription.setProgress(0);
			}

			for(int a = 0; a < member.length; a++) {
				if(taskDescription != null) {
					if(taskDescription.isCancelled())
						throw new UserCancelledException();
					taskDescription.setProgress(a);
				}
				
				VisualMember m = member[a];
				fitMemberOnCanvas(canvas, m);
				if(loc != null) {
					Rectangle2D r = m.getBounds();
					double cx = r.getCenterX();
					double cy = r.getCenterY();
					m.translate(loc.getX() - cx, loc.getY() - cy);
					center = false;
					
					r = m.getBounds();
					double tx = 0;
					double ty = 0;

					if(r.getX() < 0) tx -= r.getX();
					if(r.getY() < 0) ty -= r.getY();
					
					if(r.getX() + r.getWidth() > canvas.getWidth()) tx += canvas.getWidth() - (r.getX() + r.getWidth());
					if(r.getY() + r.getHeight() > canvas.getHeight()) ty += canvas.getHeight() - (r.getY() + r.getHeight());
					
					if(tx != 0 || ty != 0)
						m.translate(tx, ty);
				}
			}
		}
		
		// A cancellation during layout ends the add before any action is created.
		if(taskDescription != null && taskDescription.isCancelled())
			throw new UserCancelledException();
		
		final boolean fCenter = center;
		
		// A LockedException ends the add silently.
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				try {
					if(taskDescription != null)
						taskDescription.setIndeterminate(true);
					
					DocumentEditor docEditor = getDocumentEditor();
					if (docEditor == null)
						throw new NullPointerException(Strings.Get("ApplicationFrame.NoDocumentError"));
						
					// Members are inserted at addIndex.
					AddAction addAction = new AddAction(
						docEditor.getActionManager().newActionContext(), canvas,
						member, addIndex(), fCenter, type, null);
						
					if (transparent)
						addAction.setTransparent(true);
						
					// After the add, focus returns to the content panel and caching is updated for
					// the changed members.
					addAction.addActionHook(shiftFocusToContentPanel);
					addAction.addActionHook(cacheAndUncache);
					docEditor.getActionManager().perform(addAction);
				} catch(LockedException e) {;}
			}
		});
	}
	
	/**
	 * Adds a fresh default canvas from the subclass.
	 */
	public final void addCanvas(CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(createDefaultCanvas(), mode, selectAfterAdd);
	}
	
	public abstract VisualCanvas createDefaultCanvas();
	
	public final void addCanvas(VisualCanvas canvas, CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] {canvas}, mode, selectAfterAdd);
	}
	
	protected VisualCanvasGroup getNewCanvasDestination() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		// With no canvas shown, new canvases go into the document's own canvas group.
		if (currentCanvas == null)
			return vcp == null ? null : getDocumentEditor().getVisualCanvasGroup();
		return currentCanvas.getCanvasGroup();
	}
	
	public void addCanvas(final VisualCanvas[] canvas, CanvasAdditionMode mode, final boolean selectAfterAdd) {

		if(mode == null)
			mode = CanvasAdditionMode.MODE_DEFAULT;

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas currentCanvas = vcp == null ? null : vcp.getCanvas();
		// The destination is looked up before the null-panel return below; without a panel nothing
		// is added.
		final VisualCanvasGroup group = getNewCanvasDestination();
		if(vcp == null)
			return;

		// Shapes still being drawn are committed before the new page is added.
		ShapeAddingMode[] modes = ShapeAddingMode.getMultiple(vcp, ShapeAddingMode.class);
		for(int a = 0; a < modes.length; a++)
			modes[a].commitShape(true);
		
		// Check if canvas default size is the same as document. If not, convert them:

		float docWidth = group.getWidth();
		float docHeight = group.getHeight();
		
		// When all pages must share the document size, a mismatched canvas has its contents scaled
		// and its size set to the group's: a 400 by 300 canvas in an 800 by 600 document scales
		// its contents by 2 in each direction.
		if(!isMultiplePageSizeSupported()) {
			for(int i = 0; i < canvas.length; i++)
				if(canvas[i].getWidth() != docWidth || canvas[i].getHeight() != docHeight) {
						
					double widthRatio = docWidth / canvas[i].getWidth();
					double heightRatio = docHeight / canvas[i].getHeight();

					RectangularTransform transform = new RectangularTransform(widthRatio, heightRatio, 0, 0);
					canvas[i].moveContents(transform);
					canvas[i].setWidth(docWidth);
					canvas[i].setHeight(docHeight);
				}		
		}
		
		// Add new canvas after selected canvas:
		
		int index = -1;
		// New canvases go in at index + 1. With no canvas shown index is 0; otherwise it is the
		// current canvas's index in the group, raised to the highest index of any selected canvas
		// there, so selections at 1, 4 and 2 put the new one at 5.
		if(vcp != null && vcp.getCanvas() == null) {
			index = 0;
		} else {
			
			if(currentCanvas != null && currentCanvas.getParent() == group)
				index = group.getIndexOfCanvas(currentCanvas);
			else
				index = 0;

			// Or after the last selected canvas rather than the current canvas:
			
			Object[] obj = getSortedSelection();
			for(int i = 0; i < obj.length; i++) {
				if(obj[i] instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas)obj[i];
					if(vc.getParent() == group) {
						int vcindex = group.getIndexOfCanvas(vc);
						if(vcindex > index)
							index = vcindex;
					}
				}
			}					
		}
		
		// The panel mode at the time of the request is passed to the action.
		final ScrollablePreview.WorkspaceMode workspaceModeBefore;
		if(vcp != null)
			workspaceModeBefore = vcp.getMode();
		else
			workspaceModeBefore = null;

		final CanvasAdditionMode fMode = mode;
		final int fIndex = index;

		// The task is created before the work starts, so progress appears while the work is
		// pending.
		final TaskDescription taskDescription = createTaskDescription(
			Strings.Get("ApplicationFrame.addingCanvas.taskLabel"),
			Strings.Get("ApplicationFrame.addingCanvas.taskTitle"));

		Runnable r = new Runnable() {
			public void run() {
				try {
					DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
					// The editor is looked up when the work runs; the last cancellation check
					// comes before cancelling is switched off.
					AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), group, canvas, fIndex + 1, false, AddAction.AddType.NORMAL, taskDescription);
					taskDescription.checkCancellation();
					taskDescription.setCancellable(false);

					addAction.setActionMode(workspaceModeBefore);

					// In initial mode the action is done directly instead of being performed by the action manager:
					
					if(fMode.equals(CanvasAdditionMode.MODE_INITIAL)) {
						// In initial mode the action runs directly in the current context and the
						// new canvases are optionally selected here; there is nothing to wait for.
						addAction.doAction(docEditor.getActionManager().getActionContext(), taskDescription);
						if(selectAfterAdd)
							getSelectionModel().setSelection(canvas);

					} else {					
						// Other modes perform the action through the action manager, optionally
						// transparent; the task is finished before waiting so its dialog can
						// close, and the wait is limited to 1500 per canvas, 3000 for two.
						addAction.setTransparent(fMode.equals(CanvasAdditionMode.MODE_TRANSPARENT));
						docEditor.getActionManager().perform(addAction);
						
						// Allow dialog to close before waiting for the action:
						
						taskDescription.finish();
						docEditor.getActionManager().waitForAction(addAction.getActionID(), canvas.length * 1500);
					}
		
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					taskDescription.finish();
				}
			}
		};

		// Only the default mode runs on a worker; the transparent and initial modes run on the
		// calling thread.
		if(mode.equals(CanvasAdditionMode.MODE_DEFAULT))
			MiscAWT.runOffEventDispatchThread(false, r);
		else
			r.run();
	}	

	
	/**
	 * False forces every page to the document size in addCanvas.
	 */
	protected boolean isMultiplePageSizeSupported() {
		return false;
	}
	
	/**
	 * Shared comparator that orders selections by position.
	 */
	protected ApplicationFrame<T>.SelectionComparator selectionComparator = new SelectionComparator();	

	/**
	 * Returns an empty array when there is no selection model or nothing is selected.
	 * Arrays.asList sorts the array returned by getSelection in place.
	 */
	protected DocumentNode[] getSortedSelection() {
		
		SelectionModel selectionModel = getSelectionModel();
		DocumentNode[] obj = selectionModel == null ? new DocumentNode[0] : selectionModel.getSelection();
		
		if(obj == null || obj.length == 0)
			return new DocumentNode[0];

		List<DocumentNode> selection = Arrays.asList(obj);
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	/**
	 * Insertion index for new members on the current canvas: one before the end when the canvas
	 * has a name text box, so 5 children give 4; otherwise the end.
	 */
	public int addIndex() {
		VisualCanvas canvas = getCanvas();
		
        if(VisualTextBox.getNameTextBox(canvas, false) != null) {
        	return canvas.getChildCount() - 1;
		} else {
		    return canvas.getChildCount();
        }
	}
	
	public abstract void dropOverEmptyWorkspace(Object dropped);
	
	/**
	 * Uses a margin of 20.
	 */
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
		fitMemberOnCanvas(c, m, 20);
	}
	
	public void fitMemberOnCanvas(VisualCanvas c, VisualMember m, int insets) {
		// Text boxes are formatted by the text rules rather than scaled.
		if(m instanceof VisualTextBox && c != null) {
			VisualTextBox vtb = (VisualTextBox)m;
			TextRules.get().doFormatNewTextBox(vtb, c);
		} else {
			Rectangle2D cbounds = c.getBounds();
			Rectangle2D mbounds = m.getBounds();
			double x = insets;
			double y = insets;
			// Margins apply only to canvas sides longer than 80; shorter sides use their full
			// length.
			double width = (cbounds.getWidth() > 80) ? (cbounds.getWidth() - insets * 2) : cbounds.getWidth();
			double height = (cbounds.getHeight() > 80) ? (cbounds.getHeight() - insets * 2) : cbounds.getHeight();

			// The smaller of the two ratios keeps the aspect ratio; below it is capped at 1 so
			// members never grow, and a non-positive ratio counts as 1.
			double xratio = width / mbounds.getWidth();
			double yratio = height / mbounds.getHeight();
			double ratio = Math.min(xratio, yratio);
			
			double tx = 0;
			double ty = 0;
			
			// Shifts come from the old bounds: a 200 by 100 member at (-50,10) on an 800 by 600
			// canvas gets tx 70 and ty 10 and ends at (20,20) with its size unchanged.
			if(mbounds.getX() < x) tx = x - mbounds.getX();
			if(mbounds.getY() < y) ty = y - mbounds.getY();			
			if(mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
			if(mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
			ratio = Math.min(ratio, 1);
			if(ratio <= 0) ratio = 1;

			// setBounds is skipped when neither size nor position changes.
			if(ratio < 1 || tx != 0 || ty != 0) {
				Rectangle2D newBounds = new Rectangle2D.Double(mbounds.getX() + tx, mbounds.getY() + ty, mbounds.getWidth() * ratio, mbounds.getHeight() * ratio);
			
				try {
					m.setBounds(newBounds);
				} catch(RuntimeException e) {
					// The ratios and bounds are printed before the exception is rethrown.
					System.err.println("fitMemberOnCanvas xratio = " + xratio);
					System.err.println("fitMemberOnCanvas yratio = " + yratio);
					System.err.println("fitMemberOnCanvas cbounds = " + cbounds);
					System.err.println("fitMemberOnCanvas mbounds = " + mbounds);
					throw e;
				}
			}
		}
	}
	
	/**
	 * Lets the canvas panel duplicate its selection if it can; otherwise
	 * duplicates the current selection with an offset.
	 */
	public void duplicate() {
		// The panel may duplicate on its own; otherwise copies are made with an offset.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp != null && vcp.duplicateSelection())
			return;
		duplicateSelection(true);		
	}
	
	/**
	 * Null without a selected editor.
	 */
	public ActionManager getActionManager() {
		DocumentEditor docEditor = getDocumentEditor();
		if(docEditor != null)
			return docEditor.getActionManager();
		return null;
	}

	public DocumentEditor getDocumentEditor() {
		return getDocumentManager().getSelectedDocumentEditor();
	}

	protected boolean duplicateSelection(boolean offset) {
		return duplicateSelection(getDocumentEditor(), offset);
	}

    /**
     * False hides the slider; getMagnificationSlider then returns null.
     */
    public abstract boolean usesMagnificationSlider(); // can be null

	public boolean includeZoomToEverything() {
		return true;
	}

	/**
	 * Built on first request and reused.
	 */
	public MagnificationSlider getMagnificationSlider() {
		if (!usesMagnificationSlider()) {
			return null;
		}
		if (magnificationSlider == null) {
			magnificationSlider = new MagnificationSlider(this);
		}
		return magnificationSlider;
	}

	/**
	 * Clones the selected members of each canvas, optionally offsetting the
	 * copies, and adds them to their canvases in one combined action.
	 *
	 * @return false if no selected member belongs to a canvas
	 */
	public boolean duplicateSelection(final DocumentEditor docEditor,
			final boolean offset) {
		// Requires a non-empty selection whose first node is a visual member; otherwise this
		// throws before anything is cloned.
		SelectionModel m = docEditor.getSelectionModel();
		final DocumentNode[] selection = m.getSelection();
		final DocumentNode currentLead = m.getLeadingSelection();
		if (!(selection[0] instanceof VisualMember)) {
			throw new IllegalArgumentException(
					"Cannot duplicate selection of type: "
							+ selection[0].getClass().getName());
		}
		// Distinct canvases holding selected components, in order of first appearance; with none,
		// false is returned and nothing is copied.
		final Vector<VisualCanvas> canvases = new Vector<>();
		for (int i = 0; i < selection.length; i++) {
			final VisualCanvas canvas = ((VisualComponent) selection[i])
					.getCanvas();
			if (canvas != null && !canvases.contains(canvas)) {
				canvases.add(canvas);
			}
		}
		if (canvases.size() == 0) {
			return false;
		}
		// A key unique to this call marks the clone of the leading node so the hook can find it
		// after the add.
		final String leadingKey = "leading" + System.currentTimeMillis();
		final ListMultimap<VisualCanvas, VisualMember> toAdd = LinkedListMultimap
				.create();
		for (int i = 0; i < canvases.size(); i++) {
			final VisualCanvas canvas = canvases.get(i);
			// Only selected nodes that are direct children of the canvas are cloned; every
			// selected node's indicated highlight is cleared first.
			final DocumentNode[] s = canvas.sortChildren(selection);
			for (int idx = 0; idx < s.length; idx++) {
				if (s[idx] instanceof VisualComponent) {
					((VisualComponent) s[idx]).setIndicated(false);
				}
			}
			for (int idx = 0; idx < s.length; idx++) {
				for (int childIdx = 0; childIdx < canvas
						.getChildCount(); childIdx++) {
					if (canvas.getChildAt(childIdx).equals(s[idx])
							&& s[idx] instanceof VisualMember) {
						final VisualMember newSelectedMember = (VisualMember) ((VisualMember) s[idx])
								.cloneNode();
						toAdd.put(canvas, newSelectedMember); // will be added
																// later
						newSelectedMember.setLocked(false);
						// Copies start unlocked, unprotected and with the cloneable flag cleared,
						// whatever the original had.
						newSelectedMember.setCloneable(false);
						newSelectedMember.setProtected(false);
						// The offset is 20 by 20. On a canvas that constrains children it is
						// reduced so the copy's right or bottom edge lands on the border: with
						// width 800 and maxX 790 the shift becomes 10.
						if (offset) {
							int tx = 20;
							int ty = 20;
							if (canvas.isConstrainingChildren()) {
								final Rectangle2D bounds = newSelectedMember
										.getBounds();
								if (bounds.getMaxX()
										+ 20 > canvas.getWidth()) {
									tx = (int) (canvas.getWidth()
											- bounds.getMaxX());
								}
								if (bounds.getMaxY()
										+ 20 > canvas.getHeight()) {
									ty = (int) (canvas.getHeight()
											- bounds.getMaxY());
								}
							}
							newSelectedMember.translate(tx, ty);
						}
						if (s[idx] == currentLead) {
							newSelectedMember.setTransientValue(leadingKey,
									Boolean.TRUE);
						}
					}
				}
			}
		}
		// Adding runs off the event thread under a task that is finished in all cases.
		final TaskDescription td = createTaskDescription(
				Strings.Get("ApplicationFrame.Duplicating"),
				Strings.Get("ApplicationFrame.DuplicatingTitle"));
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				try {
					// One AddAction per canvas, combined into a single action; a canvas whose
					// action hits a lock is skipped.
					List<AddAction> addActions = Lists.newArrayList();
					ArrayList<VisualMember> newSelection = new ArrayList<VisualMember>();
					for (VisualCanvas c : toAdd.keySet()) {
						td.checkCancellation();
						try {
							List<VisualMember> duplicates = toAdd.get(c);
							final AddAction addAction = new AddAction(
									docEditor.getActionManager()
											.newActionContext(),
									c,
									duplicates.toArray(
											new VisualMember[duplicates.size()]),
									addIndex(), false,
									AddAction.AddType.CLONED, td);
							addActions.add(addAction);
							newSelection.addAll(duplicates);
						} catch (final LockedException e) {
						}
					}
					try {
						final CombinedAction action = new CombinedAction(
								docEditor.getActionManager()
										.newActionContext(),
								addActions);
						// restores the leading selection once the copies are added
						final ActionHook runnable = new ActionHook() {
							// Once the combined action finishes, the clone carrying the lead key
							// becomes the leading selection.
							public void run(
									final Action.ActionContext context,
									final Action finishedAction) {
								if (finishedAction
										.getState() == Action.ActionState.STATE_FINISHED) {
									final DocumentNode[] selectionAfter = finishedAction
											.getSelectionAfterAction(
													context);
									for (int i = 0; i < selectionAfter.length; i++) {
										if (selectionAfter[i]
												.getTransientValue(
														leadingKey) != null) {
											docEditor.getSelectionModel()
													.setLeadingSelection(
															selectionAfter[i]);
										}
									}
								}
							}
						};
						action.addActionHook(runnable);
						// The final selection comes from the sub-actions, recalculated where one
						// is undefined.
						action.setUseSubActionPostSelections(
								CombinedAction.PostActionSelection.RECALCULATE_IF_UNDEFINED);
						// Last chance to cancel; afterwards cancelling is switched off.
						td.checkCancellation();
						td.setCancellable(false);
						docEditor.getActionManager()
								.perform(action);
					} catch (final LockedException e) {
					}
				} finally {
					td.finish();
				}
			}
		});
		// Returns before the copies exist; the work continues on the worker.
		return true;
	}

	/**
	 * calls delete( boolean, boolean ) with `canDeleteCanvas' set to false
	 *
	 * @see #delete( boolean, boolean )
	 */
	public String delete(final boolean fromKey) {
		// In this form a selected canvas cannot be deleted by key.
		return delete(fromKey, /* canDeleteCanvas= */false);
	}

	/**
	 * first lets the canvas panel delete its own selection, and, if that does
	 * not occur, calls deleteSelection(boolean, boolean, DocumentNode[]).
	 *
	 * @param fromKey
	 *            true if the call was triggered by the delete key
	 */
	public String delete(final boolean fromKey,
			final boolean canDeleteCanvas) {
		return delete(fromKey, canDeleteCanvas,
				/* selectionAfterAction= */null);
	}

	/**
	 * ID of the last RemoveAction issued, or null; each delete waits for it before issuing
	 * another.
	 */
	protected String lastRemoveActionID = null;

	/**
	 * same as {@link #delete(boolean, boolean)} except that the given nodes,
	 * if not null, are selected once the remove action has finished.
	 */
	public String delete(final boolean fromKey,
			final boolean canDeleteCanvas,
			final DocumentNode[] selectionAfterAction) {
		// The panel may delete on its own, in which case null is returned.
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.deleteSelection()) {
			return null;
		}
		final ActionManager actionManager = getActionManager();

		// wait for the previous remove action to finish first
		if (lastRemoveActionID != null && actionManager != null) {
			try {
				actionManager.waitForAction(lastRemoveActionID);
			} catch (ActionHandler.ActionErrorException e) {
				e.printStackTrace();
			}
		}

		final String actionID = deleteSelection(fromKey, canDeleteCanvas,
				selectionAfterAction);
		// Null IDs are stored too, so after a delete without an action the next call does not
		// wait.
		lastRemoveActionID = actionID;
		return actionID;
	}

	protected void deleteSelection(final boolean fromKey,
			final DocumentNode[] selectionAfterAction) {
		deleteSelection(fromKey, false, selectionAfterAction);
	}

	/**
	 * does the actual work of removing on behalf of
	 * {@link #delete(boolean, boolean)}.
	 */
	protected String deleteSelection(final boolean fromKey,
			final boolean canDeleteCanvas) {
		return deleteSelection(fromKey, canDeleteCanvas,
				/* selectionAfterAction= */null);
	}

	/**
	 * does the actual work of removing on behalf of
	 * {@link #delete(boolean, boolean, DocumentNode[])}
	 */
	protected String deleteSelection(final boolean fromKey,
			final boolean canDeleteCanvas,
			final DocumentNode[] selectionAfterAction) {
		// Null is returned whenever nothing is removed through a RemoveAction.
		final DocumentEditor docEditor = getDocumentManager()
				.getSelectedDocumentEditor();
		if (docEditor == null) {
			return null;
		}
		final Object[] s = docEditor.getSelectionModel().getSelection();
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Nothing happens for an empty selection, or when the delete key is pressed with only a
		// canvas selected, canvas deletion not allowed, and the content panel focused or absent.
		if (s.length == 0
				|| (s.length == 1 && s[0] instanceof VisualCanvas && fromKey
						&& !canDeleteCanvas
						&& (vcp == null || vcp.getContentPanel().hasFocus()))) {
			return null; // do nothing
		}
		try {
			// Each selected node is replaced by its outermost enclosing member, protected
			// components are dropped, and the set merges nodes leading to the same member, so two
			// children of one member become a single entry.
			final Set<DocumentNode> newSelection = new HashSet<>();
			DocumentNode[] selection = docEditor.getSelectionModel()
					.getSelection();
			for (int idx = 0; idx < selection.length; idx++) {
				// remove the outermost member instead of a nested child
				while (selection[idx].getParent() instanceof VisualMember) {
					selection[idx] = selection[idx]
							.getParent();
				}
				if (selection[idx] instanceof VisualComponent) {
					if (!((VisualComponent) selection[idx])
							.isProtected()) {
						newSelection.add(selection[idx]);
					}
				} else {
					newSelection.add(selection[idx]);
				}
			}
			selection = newSelection
					.toArray(new DocumentNode[newSelection.size()]);

			// Pages and canvas groups are removed on a separate path in some applications.
			boolean selectionContainsCanvasesOrVCGs = false;
			for (final DocumentNode t : selection) {
				if (t instanceof VisualCanvas
						|| t instanceof VisualCanvasGroup) {
					selectionContainsCanvasesOrVCGs = true;
				}
			}

			// leave any shape adding mode before removing
			final ShapeAddingMode[] modes = ShapeAddingMode
					.get(docEditor, ShapeAddingMode.class);
			for (final ShapeAddingMode m : modes) {
				m.reset();
			}

			// For an application whose name contains the given word and a selection holding pages
			// or groups, an animation plan performs the removal and no ID is returned.
			if (Application.getApplicationName().contains("Frames")
					&& selectionContainsCanvasesOrVCGs) {
				final Plan plan = AnimationRules.get()
						.createRemovePlan(selection);
				plan.execute(docEditor, null);
				return null;
			} else {
				// Optionally records the nodes to select afterwards; the action ID is returned so
				// the next delete can wait for it.
				final RemoveAction r = new RemoveAction(
						docEditor.getActionManager().newActionContext(), selection);
				if (selectionAfterAction != null) {
					r.setSelectionAfterAction(selectionAfterAction);
				}
				docEditor.getActionManager().perform(r);
				return r.getActionID();
			}
		} catch (final LockedException e) {
			e.printStackTrace();
		} catch (final AnimationRules.PlanException e2) {
			e2.printStackTrace();
		}
		return null;
	}

	/**
	 * When false, saveWindowSize stops storing the rectangle; the extended state is still saved.
	 */
	private boolean savingWindowSize = true;
	public static final String DEFAULT_MODE = "DEFAULT_APPLICATION_FRAME_MODE";

	/**
	 * Switching saving off also clears any stored rectangle, so the next pack falls back to the
	 * screen default.
	 */
	public void setSavingWindowSize(final boolean b) {
		savingWindowSize = b;
		if (!b) {
			PreferenceManager.roaming.setRectangle(
					getClass().getName() + ".frame.rect", null);
		}
	}

	/**
	 * Nothing is saved while a macOS frame is in full screen, which keeps the windowed bounds.
	 */
	public void saveWindowSize() {
		if (OSTricks.usingMac
				&& PreferenceManager.roaming.getBoolean(
						getClass().getName() + ".frame.state.fullscreen",
						false)) {
			return;
		}

		// Bounds are saved when allowed and the extended state in all cases; an iconified frame is
		// stored as normal, and a maximized one clears the saved rectangle.
		final Rectangle r = getBounds();
		if (savingWindowSize) {
			PreferenceManager.roaming
					.setRectangle(getClass().getName() + ".frame.rect", r);
		}
		if (SystemConfiguration.getJavaVersion() > 1.3) {
			try {
				int state = getExtendedState();
				if (state == JFrame.ICONIFIED) {
					state = JFrame.NORMAL;
				}
				PreferenceManager.roaming.setInt(
						getClass().getName() + ".frame.state", state);
				if (state == JFrame.MAXIMIZED_BOTH) {
					// a maximized frame keeps no saved bounds
					PreferenceManager.roaming.setRectangle(
							getClass().getName() + ".frame.rect", null);
				}
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overrides JFrame#dispose( ) to execute the method in the EDT.
	 */
	@Override
	public void dispose() {
		// Saves the window state before disposal on the event thread; other threads re-dispatch
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			saveWindowSize(); // do this before disposal
			super.dispose();
		} else {
			final Runnable r = new Runnable() {
				public void run() {
					dispose();
				}
			};
			MiscAWT.invokeLater(r);
		}
	}

	/**
	 * Card layout of the main panel; each registered component is a card selected by mode.
	 */
	CardLayout mainPanelLayout = new CardLayout();

	JPanel mainPanel = new JPanel(mainPanelLayout);

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Counter for card names across all frames, giving "id0", "id1" and so on.
	 */
	static private int panelIDCtr = 0;

	/**
	 * A card's component, its generated card name, and the mode names that select it.
	 */
	static class MainPanelComponentInfo {
		final JComponent comp;

		final Set<String> keys = new HashSet<String>();

		final String cardLayoutID;

		MainPanelComponentInfo(final JComponent c, final String key) {
			comp = c;
			cardLayoutID = "id" + panelIDCtr++;
			addKey(key);
		}

		void addKey(final String s) {
			keys.add(s);
		}

	}

	/**
	 * All registered cards, found by component identity or by mode name.
	 */
	Set<MainPanelComponentInfo> mainPanelComponents = new HashSet<MainPanelComponentInfo>();

	/**
	 * Installed only when the modal-dialog menu preference is on.
	 */
	private static ChangeListener modalDialogListener;

	/**
	 * adds the component as a card of the main panel for the given mode (or
	 * adds the mode to its existing card) and shows that card.
	 */
	public void addMainPanelComponent(final JComponent c,
			final String mode) {
		// A component already registered gains the mode as an extra key; a new one becomes a card
		// under a fresh name. Either way its card is shown now.
		MainPanelComponentInfo info = getMainPanelComponentInfo(c);
		if (info == null) {
			info = new MainPanelComponentInfo(c, mode);
			mainPanelComponents.add(info);
			mainPanel.add(info.comp, info.cardLayoutID);
		} else {
			info.addKey(mode);
		}
		mainPanelLayout.show(mainPanel, info.cardLayoutID);
	}

	private MainPanelComponentInfo getMainPanelComponentInfo(
			final JComponent c) {
		for (final MainPanelComponentInfo info : mainPanelComponents) {
			if (info.comp == c) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns a card registered for the mode; with several, the choice follows the set's iteration
	 * order.
	 */
	private MainPanelComponentInfo getMainPanelComponentInfo(
			final String modeName) {
		for (final MainPanelComponentInfo info : mainPanelComponents) {
			if (info.keys.contains(modeName)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Null until the first setMode call.
	 */
	public String getMode() {
		return (String) getRootPane()
				.getClientProperty("ApplicationFrame.workspaceMode");
	}

	protected void updateMode(final String oldMode, final String newMode) {
	}

	/**
	 * @return the main panel components, or an empty array if none have been
	 *         set
	 */
	protected MainPanelComponent[] getMainPanelComponents() {
		// Only MainPanelComponents are returned; plain JComponent cards are left out.
		final List<MainPanelComponent> list = new Vector<MainPanelComponent>(
				mainPanelComponents.size());
		for (final MainPanelComponentInfo info : mainPanelComponents) {
			if (info.comp instanceof MainPanelComponent) {
				list.add((MainPanelComponent) info.comp);
			}
		}
		return list
				.toArray(new MainPanelComponent[list.size()]);
	}

	/**
	 * @param newMode
	 *            the name of the new mode...
	 */
	public final void setMode(final String newMode) {
		// Setting the current mode again does nothing. Otherwise the new mode is stored, cards and
		// inspector are told, the mode's card is shown when one is registered, and updateMode runs
		// last.
		final MainPanelComponentInfo info = getMainPanelComponentInfo(newMode);
		final String oldMode = getMode();
		if (oldMode == null || !oldMode.equals(newMode)) {
			getRootPane()
					.putClientProperty("ApplicationFrame.workspaceMode", newMode);
			final MainPanelComponent[] comps = getMainPanelComponents();
			for (final MainPanelComponent c : comps) {
				c.updateMode(oldMode, newMode);
			}

			final Inspector inspector = getInspector();
			if (inspector != null) {
				inspector.updateSheet();
			}
			if (info != null) {
				mainPanelLayout.show(mainPanel, info.cardLayoutID);
			}
			updateMode(oldMode, newMode);
		}
	}

	/**
	 * Both false here; subclasses report their own modes.
	 */
	public boolean isCaptureMode() {
		return false;
	}

	public boolean isRecordAudioMode() {
		return false;
	}

	/**
	 * gets the {@link VisualCanvasPanel gui context} and gets the
	 * {@link VisualTransformControls}. calls
	 * {@link VisualTransformControls#setMode(int)} and, if that changed the
	 * mode, repaints the canvas panel.
	 */
	public void setTransformControlsMode(final int mode) {
		// Repaints only when setMode reports a change; a missing panel or controls leaves
		// everything as is.
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		final VisualTransformControls vtc = VisualComponentControls
				.get(vcp, VisualTransformControls.class);
		if (vtc != null && vtc.setMode(mode)) {
			vcp.repaint();
		}
	}

	/**
	 * -1 when there are no transform controls.
	 */
	public int getTransformControlsMode() {
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		final VisualTransformControls vtc = VisualComponentControls
				.get(vcp, VisualTransformControls.class);
		if (vtc != null) {
			return vtc.getMode();
		}
		return -1;
	}

	/**
	 * @return an interface to the inspector, or null if one doesn't exist
	 */
	public abstract Inspector getInspector();

	/**
	 * @param deleteAfterCopy
	 *            when set to true, the selection is deleted after it has been
	 *            copied; when false, no delete operation takes place.
	 */
	protected void copySelection(final boolean deleteAfterCopy) {
		// Called on the event thread, the copy restarts itself on a new thread and returns at
		// once.
		if (SwingUtilities.isEventDispatchThread()) {
			final Thread copyThread = new Thread(
					"ApplicationFrame:copySelection") {
				@Override
				public void run() {
					copySelection(deleteAfterCopy);
				}
			};
			copyThread.start();
			return;
		}

		// Nothing is copied without a selected editor.
		final DocumentEditor docEditor = getDocumentManager()
				.getSelectedDocumentEditor();
		if (docEditor == null) {
			return;
		}
		final TaskDescription taskDescription = createTaskDescription(
				Strings.Get("ApplicationFrame.copyDialog.message.preparing"),
				Strings.Get("ApplicationFrame.copyDialog.title"));

		try {
			taskDescription.setCancellable(true);
			DocumentNode[] selection = DocumentNodeUtils.sort(
					docEditor.getSelectionModel().getSelection());

			selection = DocumentNodeUtils.filterRootObjects(selection);
			final DocumentNode lead = docEditor.getSelectionModel()
					.getLeadingSelection();
			// The lead starts as the first node and is replaced by the actual lead when that is
			// still in the filtered selection.
			DocumentNode copyableLead = selection.length > 0 ? selection[0]
					: null;
			DocumentNode obj;
			for (int idx = 0; idx < selection.length; idx++) {
				taskDescription.setProgress(idx, selection.length);
				taskDescription.checkCancellation();
				obj = selection[idx];
				if (obj == lead) {
					copyableLead = obj;
				}
				// Each node is cloned and detached, so the clipboard holds copies apart from the
				// document.
				obj = obj.cloneNode();
				obj.removeFromParent();
				selection[idx] = obj;
			}
			Vector<DocumentNode> vector;
			// If building a PaintableVector fails, a plain Vector of the same copies is used.
			try {
				vector = new PaintableVector<>(selection, copyableLead,
						taskDescription);
			} catch (final Exception e) {
				vector = new Vector<>();
				for (int idx = 0; idx < selection.length; idx++) {
					vector.add(selection[idx]);
				}
			}
			// From here on the copy cannot be cancelled.
			taskDescription.setCancellable(false);
			Object contents = vector;
			// This includes a scroll pane whose first child is a text box, in which case the pane
			// is posted.
			if (selection.length == 1) {
				// a single text box is copied by itself
				boolean isTextBox = (selection[0] instanceof VisualTextBox);
				isTextBox = isTextBox
						|| (selection[0] instanceof VisualScrollPane
								&& ((VisualScrollPane) selection[0])
										.getChildAt(0) instanceof VisualTextBox);
				if (isTextBox) {
					contents = selection[0];
				}
			}
			ClipboardManager.postClipboardContents(contents, this, true);
			taskDescription.setIndeterminate(true);
			// Cutting deletes afterwards with canvas deletion allowed.
			if (deleteAfterCopy) {
				delete(/* fromKey= */false, /* canDeleteCanvas= */true);
			}
		} finally {
			taskDescription.finish();
		}
	}

	/**
	 * wrapper method for {@link #pasteClipboard()} that pastes into several
	 * canvases when the selection spans more than the current canvas.
	 *
	 * @see #pasteClipboard()
	 */
	public void paste() {
		// Targets are the canvases holding selected components and any selected canvas groups,
		// each once; a canvas panel is required.
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		final SelectionModel selectionModel = getSelectionModel();
		boolean pasteToMultiple = false;

		final DocumentNode[] s = selectionModel.getSelection();
		final List<DocumentNode> canvasesOrGroups = new ArrayList<DocumentNode>();

		// Each canvas that holds a selected component, and each selected canvas group, is a target
		// once. Paste goes to several canvases when any selected component lies on a canvas other
		// than the panel's current one, or when a canvas group is selected.
		for (int idx = 0; idx < s.length; idx++) {
			if (s[idx] instanceof VisualComponent) {
				final VisualCanvas vc = ((VisualComponent) s[idx]).getCanvas();
				if (vc != null && !canvasesOrGroups.contains(vc)) {
					canvasesOrGroups.add(vc);
					if (vc != vcp.getCanvas()) {
						pasteToMultiple = true;
					}
				}
			} else if (s[idx] instanceof VisualCanvasGroup) {
				if (!canvasesOrGroups.contains(s[idx])) {
					canvasesOrGroups.add(s[idx]);
				}
				pasteToMultiple = true;
			}
		}

		// Otherwise the paste into several targets runs on a new thread, and if it throws, a
		// normal paste is tried.
		if (!pasteToMultiple) {
			doSimplePaste();
		} else {
			// paste into the canvases on a separate thread
			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						pasteMultiple(canvasesOrGroups);
					} catch (final Exception e) {
						System.err.println(
								"The following error occurred while attempting to paste into multiple frames:");
						ErrorManager.println(e);
						System.err.println(
								"... attempting a normal paste operation instead.");
						doSimplePaste();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * asks the active canvas panel to handle the paste operation; if that fails
	 * this call is transferred to {@link #pasteClipboard()}.
	 */
	private void doSimplePaste() {
		// The panel gets the first chance; otherwise the clipboard is pasted as objects.
		final VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.pasteFromClipboard()) {
			return;
		}
		pasteClipboard();
	}

	/**
	 * Pasted members lose lock, cloneable flag and protection, and animation members repaint
	 * through this frame.
	 */
	private void filterIncomingMember(final VisualMember m) {
		m.setLocked(false);
		m.setCloneable(false);
		m.setProtected(false);
		if (m instanceof VisualAnimationMember) {
			((VisualAnimationMember) m).setRepaintable(getRepaintable());
		}
	}

	/**
	 * Pastes the clipboard contents as members into each of the given canvases
	 * or groups.
	 * 
	 * @param canvasesOrGroups the canvases or groups into which the members are
	 *          pasted
	 */
	protected void pasteMultiple(List<DocumentNode> canvasesOrGroups) {
		ActionManager actionManager = getActionManager();
		DocumentEditor docEditor = getDocumentEditor();
		// Prefers the in-process clipboard objects and falls back to the system clipboard.
		Object contents = ClipboardManager.javaObjects;
		if (contents == null)
			contents = ClipboardManager.getClipboardContents(
					getPreferredClipboardTypes());

		Object[] array;
		if (contents instanceof Vector)
			array = ((Vector) contents).toArray();
		else
			array = new Object[] { contents };

		// An iteration to check if any of the objects are frames or groups
		for (int i = 0; i < array.length; i++) {
			// Pages and groups cannot be pasted into several targets; the exception sends the
			// caller to a normal paste.
			if (array[i] instanceof VisualCanvas ||
					array[i] instanceof VisualCanvasGroup)
				throw new RuntimeException(
						"Cannot paste a frame or a group into multiple frames.");
		}

		// An iteration over all the elements to make a clone of each document
		// node.
		for (int i = 0; i < array.length; i++) {
			// Cloned so the clipboard contents stay reusable.
			if (array[i] instanceof DocumentNode) {
				array[i] = ((DocumentNode) array[i]).cloneNode();
			}
		}

		Vector<VisualMember> members = new Vector<VisualMember>();
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualMember) {
				filterIncomingMember((VisualMember) array[i]);
				members.add((VisualMember) array[i]);
			} else
				try {
					// Other objects are converted into members, filtered and laid out on the
					// current canvas; a failed conversion is logged and the object skipped.
					VisualMember[] ms = VisualMember.createVisualMember(array[i], null);
					for (VisualMember m : ms)
						filterIncomingMember(m);
					layoutPastedObjects(ms);

					for (int j = 0; j < ms.length; j++)
						members.add(ms[j]);
				} catch (Exception x) {
					ErrorManager.println(x);
				}
		}

		// With no members or no targets this throws, which also sends the caller to a normal
		// paste.
		if (members.size() == 0)
			throw new RuntimeException(
					Strings.Get("MultiplePasteError1"));

		if (canvasesOrGroups.size() == 0)
			throw new RuntimeException(
					Strings.Get("PasteError1"));

		TaskDescription taskDescription = createTaskDescription(
				Strings.Get("PASTING"), Strings.Get("PASTING"));

		// A 50 ms pause after the task is shown; an interrupted sleep yields instead.
		taskDescription.setIndeterminate(true);
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			Thread.yield();
		}

		try {
			DocumentNode[] parents = canvasesOrGroups.toArray(
					new DocumentNode[canvasesOrGroups.size()]);
			DocumentNode[] children = members.toArray(
					new DocumentNode[members.size()]);

			// Filter the parents against the children
			parents = AddToMultipleAction.filterParents(parents, children);
			// filterParents narrows the targets against the children, and when none remain nothing
			// is added; otherwise one AddToMultipleAction adds the members to the remaining
			// targets.
			if (parents.length > 0) {
				AddToMultipleAction action = new AddToMultipleAction(
						docEditor.getActionManager().newActionContext(),
						parents, children, -1, false, AddAction.AddType.PASTED);
				action.addActionHook(new Runnable() {
					public void run() {
					}
				});
				actionManager.perform(action);
			}
		} catch (UserCancelledException ce) {
		} catch (LockedException le) {
			le.printStackTrace();
		} finally {
			taskDescription.finish();
		}
	}

	/**
	 * Get the repaintable object for this application frame.
	 * 
	 * @return the repaintable object for this application frame
	 */
	public Repaintable getRepaintable() {
		// Null without a panel.
		VisualCanvasPanel preview = getVisualCanvasPanel();
		if (preview == null)
			return null;
		return preview.getRepaintable();
	}

	/**
	 * <p>
	 * Subclasses may override this method to handle the paste of audio entries.
	 * </p>
	 * 
	 * <p>
	 * The default method does nothing.
	 * </p>
	 * 
	 * @see #pasteClipboard
	 */
	protected void pasteAudioEntry(AudioEntry e) {
	}

	/**
	 * <p>
	 * Paste objects into the current visual canvas panel.
	 * </p>
	 * 
	 * @see #pasteClipboard
	 */
	public void pasteObjects(Object[] objects) {
		// Counts pages and members among the objects, converting other objects into members along
		// the way, to decide what can be pasted.
		String appName = Application.getApplicationName();
		int canvasCtr = 0, // count of all VisualCanvas instances on clipboard
											 // array
				memberCtr = 0;

		VisualCanvas vc = getCanvas();
		if (vc == null)
			return;

		// Canvas-sized rectangle at the origin; a member with no overlap is centered on the
		// canvas.
		Rectangle canvasRect = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof VisualComponent) {
				((VisualComponent) objects[i]).setLocked(false);
				((VisualComponent) objects[i]).setCloneable(false);
				((VisualComponent) objects[i]).setProtected(false);
			} else if (objects[i] instanceof AudioEntry) {
				// Audio entries go to pasteAudioEntry and are blanked so the rest of the loop
				// skips them.
				pasteAudioEntry((AudioEntry) objects[i]);
				objects[i] = null;
			}

			if (objects[i] != null) {
				// Canvas groups cannot be pasted; the whole paste stops with an error.
				if (objects[i] instanceof VisualCanvasGroup) {
					MessageDialog.showErrorDialog(this,
							Strings.Get("ApplicationFrame.PasteError", appName));
					return;
				} else if (objects[i] instanceof VisualCanvas) {
					canvasCtr++;
				} else if (objects[i] instanceof VisualMember) {
					memberCtr++;

					VisualMember member = (VisualMember) objects[i];
					Rectangle2D memberBounds = member.getBounds();
					if (!canvasRect.intersects(memberBounds))
						vc.center(member);
				} else if (objects[i] instanceof VisualMember[]) {
					memberCtr += ((VisualMember[]) objects[i]).length;
				} else {
					// The slot is cleared first, so a failed conversion leaves null, which reports
					// an error and stops the paste.
					Object oldObject = objects[i];
					objects[i] = null; // force a reset in the event anything happens

					try {
						VisualMember[] ms = VisualMember.createVisualMember(oldObject, null);
						objects[i] = ms;
						layoutPastedObjects(ms);
						memberCtr += ms.length;
					} catch (Exception x) {
						ErrorManager.println(x);
					}

					// The above try-catch must have failed for some reason
					if (objects[i] == null) {
						System.err.println(
								"Unsupported object class: " + oldObject.getClass().getName());
						MessageDialog.showErrorDialog(this,
								Strings.Get("ApplicationFrame.ClipboardReadError", appName));
						return;
					}
				}
			}
		}

		// Nothing to paste ends quietly, and a mix of pages and members is refused with an error.
		if (memberCtr == 0 && canvasCtr == 0)
			return;
		else if (memberCtr != 0 && canvasCtr != 0) { // both pages and page
																								 // objects are in the list
			System.err.println(
					"Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\n" + //$NON-NLS-1$
							"memberCtr = " + memberCtr + " canvasCtr = " + canvasCtr); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDialog.showErrorDialog(this,
					Strings.Get("ApplicationFrame.ClipboardPasteError", appName));
			return;
		} else if (memberCtr > 0) {
			// Members and member arrays are flattened in order into memberCtr entries and added as
			// pasted, without centering or resizing.
			VisualMember[] m = new VisualMember[memberCtr];
			memberCtr = 0;
			for (int i = 0; i < objects.length; i++) {
				if (objects[i] instanceof VisualMember) {
					m[memberCtr++] = (VisualMember) objects[i];
				} else if (objects[i] instanceof VisualMember[]) {
					VisualMember[] group = (VisualMember[]) objects[i];
					for (int j = 0; j < group.length; j++)
						m[memberCtr++] = group[j];
				}
			}
			add(m, null, AddAction.AddType.PASTED, false, false, false);
		}
	}

	/**
	 * <p>
	 * Fit newly pasted members on the current canvas, both in size and
	 * position.
	 * </p>
	 * 
	 * <p>
	 * Each member is fit to the canvas with
	 * <code>fitMemberOnCanvas(VisualCanvas, VisualMember)</code> and then
	 * centered on it. Text boxes are spell-checked.
	 * </p>
	 * 
	 * @param m the pasted members
	 */
	public void layoutPastedObjects(VisualMember[] m) {
		// Requires a current canvas.
		VisualCanvas c = getCanvas();
		for (int i = 0; i < m.length; i++) {
			fitMemberOnCanvas(c, m[i]);
			c.center(m[i]);
			if (m[i] instanceof VisualTextBox)
				((VisualTextBox) m[i]).checkSpelling();
		}
	}

	/**
	 * Get the content types preferred when the clipboard is queried for content.
	 * The default returns null.
	 * 
	 * @return the preferred clipboard content types, or null.
	 */

	public String[] getPreferredClipboardTypes() {
		return null;
	}

	/**
	 * Retrieve the clipboard contents and paste them. Text goes to a focused
	 * text field or text area when it has a paste action; everything else is
	 * cloned and passed to <code>pasteObjects</code>.
	 */
	protected void pasteClipboard() {
		Object contents;
		// In-process objects take priority over the system clipboard.
		contents = ClipboardManager.javaObjects;
		if (contents == null)
			contents = ClipboardManager.getClipboardContents(
					getPreferredClipboardTypes());

		// Text pasted while a text field or text area has focus goes to its "paste" action and
		// nothing else happens; without such an action it falls through.
		if (contents instanceof String) {
			Component focusOwner = KeyboardFocusManager
					.getCurrentKeyboardFocusManager().getFocusOwner();

			if (focusOwner instanceof JTextArea || focusOwner instanceof JTextField) {
				JComponent jFocusOwner = (JComponent) focusOwner;
				ActionMap actionMap = jFocusOwner.getActionMap();
				javax.swing.Action pasteAction = actionMap.get("paste"); // $NON-NLS-1$
				if (pasteAction != null) {
					pasteAction.actionPerformed(new ActionEvent(
							jFocusOwner,
							ActionEvent.ACTION_PERFORMED,
							"paste"));
					return;
				}
			}
		}

		Object[] array;
		// Lists are spread into their elements; any other content is pasted as a single object.
		if (contents instanceof List)
			array = ((List) contents).toArray();
		else
			array = new Object[] { contents };

		// Document nodes are cloned so repeated pastes give independent copies.
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof DocumentNode) {
				array[i] = ((DocumentNode) array[i]).cloneNode();
			}
		}

		pasteObjects(array);
	}

	/**
	 * <p>
	 * Update controls to reflect the latest state of the frame.
	 * </p>
	 */
	public abstract void updateControls();

	/**
	 * Cuts the selection. The visual canvas panel gets the first chance to
	 * handle it; otherwise the selection is copied and deleted.
	 */
	public void cut() {
		// As with copy, the panel is asked first; otherwise the selection is copied and then
		// deleted.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null && vcp.cutSelection())
			return;

		copySelection(true);
	}

	static {
		// Queue the garbage collection job after 20 seconds without events
		Runnable idleTimeRunnable = new Runnable() {
			// On each run, when more than 20 seconds have passed since the last event or
			// activation, the gc job is queued if every frame allows it and no slide show plays.
			public void run() {
				long lastInterestingTime = Math.max(ApplicationFrame.lastEventTime,
						ApplicationFrame.lastWindowActivated);
				long elapsedTime = System.currentTimeMillis() - lastInterestingTime;
				if (elapsedTime > 20000L) {
					// The reset happens even when collection is vetoed, so the next attempt waits
					// another 20 seconds.
					ApplicationFrame.lastEventTime = System.currentTimeMillis();
					if (ApplicationFrame.readyForGCJob() && !SlideShow.isPlaying()) {
						JobManager.background.addJob(ApplicationFrame.gcJob);
					}
				}
			}
		};
		// Scheduled with 10000 as its timing argument.
		BackgroundRunnableScheduler.scheduleTimedRunnable(idleTimeRunnable, 10000L);
		panelIDCtr = 0;

		// Disables the menu bar of a frame while one of its modal dialogs is
		// showing
		modalDialogListener = new ChangeListener() {
			// The one menu bar disabled by this listener; it is re-enabled when another modal
			// dialog comes to the front or when none is in front.
			private JMenuBar disabledJmenuBar = null;

			public void stateChanged(ChangeEvent e) {
				Window src = WindowManager.getForemostWindow();
				// When the foremost window is a visible modal dialog whose parent is a JFrame,
				// that frame's menu bar is disabled.
				if (src instanceof Dialog && ((Dialog) src).isVisible()
						&& ((Dialog) src).isModal()
						&& ((Dialog) src).getParent() instanceof JFrame) {
					if (disabledJmenuBar != null) {
						disabledJmenuBar.setEnabled(true);
					}
					disabledJmenuBar = ((JFrame) ((Dialog) src).getParent()).getJMenuBar();
					if (disabledJmenuBar != null) {
						disabledJmenuBar.setEnabled(false);
						System.out.println("AF: disabling menu bar");
					}
				} else if (disabledJmenuBar != null) {
					// With no such dialog in front, the menu bar is re-enabled, and an application
					// frame in front refreshes its controls.
					System.out.println("AF: reenabling menu bar");
					disabledJmenuBar.setEnabled(true);
					disabledJmenuBar = null;
					if (src instanceof ApplicationFrame) {
						((ApplicationFrame) src).updateControls();
					}
				}
			}
		};
		// The listener is installed only when the roaming preference asks for it.
		boolean add = PreferenceManager.roaming != null
				&& PreferenceManager.roaming.getBoolean(
						"ApplicationFrame.modalDialogMenuFix", false);
		if (add) {
			WindowManager.addWindowChangeListener(modalDialogListener);
		}
	}

	/**
	 * A class that delegates repaint requests to the app frame.
	 */
	public class RepaintableDelegate implements Repaintable {

		/**
		 * Creates a new instance of RepaintableDelegate
		 */
		RepaintableDelegate() {
		}

		/**
		 * An empty rectangle for no array or no visual components; all components must share one
		 * canvas, whose repaintable computes the bounds.
		 */
		public Rectangle getBounds(Object[] array) {
			if (array == null || array.length == 0)
				return new Rectangle(0, 0, 0, 0);

			// All visual components must share one canvas.
			VisualCanvas c0 = null;
			for (int i = 0; i < array.length; i++) {
				if (array[i] instanceof VisualComponent) {
					VisualComponent vc = (VisualComponent) array[i];
					VisualCanvas c = vc.getCanvas();
					if (c0 == null)
						c0 = c;
					else if (c0 != c)
						throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError")); //$NON-NLS-1$
				}
			}

			if (c0 == null)
				return new Rectangle(0, 0, 0, 0);

			// Each canvas keeps its repaintable as a transient value under this key.
			return ((Repaintable) c0.getTransientValue("Repaintable"))
					.getBounds(array);
		}

		/**
		 * Repaint all the contents of the current canvas.
		 */
		public void repaintAll() {
			if (getVisualCanvasPanel() == null)
				return; // bail silently

			VisualCanvas c0 = getVisualCanvasPanel().getCanvas();
			if (c0 == null)
				return; // bail silently

			((Repaintable) c0.getTransientValue("Repaintable")).repaintAll();
		}

		/**
		 * Repaint a single object.
		 */
		public void repaint(Object obj) {
			if (obj == null)
				return;

			VisualCanvas c0 = null;

			if (obj instanceof VisualComponent) {
				// Walk up the parents to the visual canvas holding the object.
				VisualComponent vc = (VisualComponent) obj;
				while (!(vc instanceof VisualCanvas))
					vc = (VisualComponent) vc.getParent();

				c0 = (VisualCanvas) vc;
				if (c0 == null)
					return;

				((Repaintable) c0.getTransientValue("Repaintable")).repaint(obj);
			} else {
				// Any other object is repainted by the selected document editor's
				// repaintable.
				DocumentEditor docEditor = getDocumentManager()
						.getSelectedDocumentEditor();
				((Repaintable) docEditor.get("Repaintable", null)).repaint(obj);
			}
		}

		/**
		 * Repaint a rectangle.
		 */
		public void repaint(Rectangle r) {
			// Rectangles always go to the selected editor's repaintable.
			DocumentEditor docEditor = getDocumentManager()
					.getSelectedDocumentEditor();
			((Repaintable) docEditor.get("Repaintable", null)).repaint(r);
		}

		/**
		 * Repaint an array of objects. All visual components in the array must
		 * share one visual canvas, whose repaintable does the work.
		 */
		public void repaint(Object[] array) {
			// Empty arrays and arrays without visual components are ignored; components on
			// different canvases throw.
			if (array == null || array.length == 0)
				return;

			// All visual components must share one canvas.
			VisualCanvas c0 = null;
			for (int i = 0; i < array.length; i++) {
				if (array[i] instanceof VisualComponent) {
					VisualComponent vc = (VisualComponent) array[i];
					VisualCanvas c = vc.getCanvas();
					if (c0 == null)
						c0 = c;
					else if (c0 != c)
						throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError")); //$NON-NLS-1$
				}
			}

			if (c0 == null)
				return;

			((Repaintable) c0.getTransientValue("Repaintable")).repaint(array);
		}
	}

	/**
	 * Re-resolves hyperlinks across the document of the current canvas.
	 */
	protected void proofLinks() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
			if (vcp == null)
				return;
			VisualCanvas vc = vcp.getCanvas();
			if (vc == null)
				return;
			DocumentNode root = vc.getDocument().getRoot();
			proofLinks(root);
		}
	}

	/**
	 * Links to nodes are rebound to the node with the same ID in the document, or stored as a Long
	 * ID when none exists; numeric IDs become nodes again once a node with that ID is present.
	 */
	private void proofLinks(DocumentNode node) {
		if (node instanceof VisualComponent) {
			Hyperlink links[] = ((VisualComponent) node).getLinks();
			for (int i = 0; i < links.length; i++) {
				if (links[i].getObject() instanceof DocumentNode) {
					DocumentNode linkedNode = (DocumentNode) links[i].getObject();
					Object child = node.getDocument().getObjectByID(linkedNode.getID());
					if (child == null) {
						links[i].setObject(new Long(linkedNode.getID()));
					} else if (child != linkedNode) {
						links[i].setObject(child);
					}
				} else if (links[i].getObject() instanceof java.lang.Number) {
					long id = ((java.lang.Number) links[i].getObject()).longValue();
					Object child = node.getDocument().getObjectByID(id);
					if (child != null) {
						links[i].setObject(child);
					}
				}
			}
			int childCount = node.getChildCount();
			if (node instanceof DocumentNode) {
				childCount = node.getChildCount();
			}
			for (int i = 0; i < childCount; i++) {
				proofLinks(node.getChildAt(i));
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DocumentNode childNode = node.getChildAt(i);
			proofLinks(childNode);
		}
	}

	public abstract String[] getMediaLibraryKeys();

	/**
	 * Listener class that translates document manager events into app frame events.
	 */
	class DocumentManagerListener implements ListDataListener, ChangeListener,
			ActionManagerListener {
		/**
		 * Set by each action event and cleared by the scheduled update, so a burst of actions
		 * before the update runs leads to one updateControls call.
		 */
		boolean dirty = false;

		Runnable updaterRunnable = new Runnable() {
			public void run() {
				synchronized (this) {
					if (!dirty)
						return;
					dirty = false;
				}

				updateControls();
			}
		};

		/**
		 * Adds and removes can change which link targets exist, so links are re-resolved after
		 * them.
		 */
		public void actionPerformed(ActionManagerEvent e) {
			synchronized (this) {
				dirty = true;
				SwingUtilities.invokeLater(updaterRunnable);

				Action action = e.getSourceAction();
				if (action instanceof AddAction || action instanceof RemoveAction) {
					proofLinks();
				}
			}
		}

		/**
		 * Handle an event from the document manager that the model changed.
		 */
		public void stateChanged(ChangeEvent e) {
			// Connects the selected editor's selection model to the delegate, uncaches its canvas
			// and caches the rest, then updates title, selected canvas, slider and controls, and
			// finally notifies selection listeners.
			DocumentManager documentManager = getDocumentManager();
			String name = "";

			// Assemble the selection model dependencies in the delegate
			// (make sure listeners see this)
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			VisualCanvas newCanvas = null;
			if (docEditor != null) {
				SelectionModel selectionModel = docEditor.getSelectionModel();
				selectionModelDelegate.addSelectionModel(selectionModel);

				newCanvas = docEditor.get("VisualCanvas", null);
				if (newCanvas != null) {
					name = newCanvas.getName();
					name = MiscIO.getFileNameWithoutSuffix(name);
					newCanvas.uncache();
				}
			}

			// Cache every canvas but the selected one
			for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
				// Every editor is expected to store its canvas under "VisualCanvas".
				docEditor = documentManager.getDocumentEditor(i);

				VisualCanvas canvas = docEditor.get("VisualCanvas",
						null);
				if (canvas != newCanvas) {
					canvas.cache();
				}
			}

			updateFrameTitle();

			// Switch to the selected canvas (if it exists)
			VisualCanvas vc = getCanvas();
			// The shown canvas is selected again and the slider follows the current panel.
			if (vc != null) {
				setSelectedCanvas(vc);

				MagnificationSlider ms = getMagnificationSlider();
				if (ms != null)
					ms.setVisualCanvasPanel(getVisualCanvasPanel());
			}

			updateControls();

			// Notify the selection listeners
			selectionModelDelegate.fireListeners(null, null);
		}

		/**
		 * Listener methods for list data events. The controls are updated later on
		 * the event thread.
		 */

		public void contentsChanged(ListDataEvent e) {
			// List changes refresh controls on a later event-thread turn.
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					updateControls();
				}
			});
		}

		public void intervalAdded(ListDataEvent e) {
			contentsChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentsChanged(e);
		}
	}

	/**
	 * Removes unlocked members with no overlap with their canvas, on the current canvas or on
	 * every canvas of its group, as one transparent action, and waits for it to finish.
	 */
	public void removeOutlyingMembers() {

		VisualCanvas currentCanvas = getCanvas();
		DocumentEditor docEditor = getDocumentEditor();

		if (docEditor == null || currentCanvas == null)
			return;

		VisualCanvas[] allCanvases = { currentCanvas };
		if (currentCanvas.getCanvasGroup() != null) {
			allCanvases = currentCanvas.getCanvasGroup().getAllCanvases();
		}

		List<Action> actions = Lists.newArrayList();
		for (VisualCanvas vc : allCanvases) {

			Rectangle canvasBounds = vc.getBounds().getBounds();

			Vector<VisualMember> membersToRemove = new Vector<VisualMember>(
					vc.getChildCount());

			for (int i = 0; i < vc.getChildCount(); i++) {
				VisualMember member = (VisualMember) vc.getChildAt(i);
				Rectangle memberBounds = member.getBounds().getBounds();
				// Any overlap with the canvas keeps a member, and locked members are always kept.
				if (!canvasBounds.intersects(memberBounds) && !member.isLocked())
					membersToRemove.add(member);
			}

			if (membersToRemove.size() > 0) {
				VisualMember[] children = membersToRemove.toArray(
						new VisualMember[membersToRemove.size()]);
				RemoveAction removeAction;
				try {
					removeAction = new RemoveAction(
							docEditor.getActionManager().newActionContext(),
							children);
					actions.add(removeAction);
				} catch (LockedException e) {
					e.printStackTrace();
				}
			}

		}

		if (actions.size() > 0) {
			try {
				CombinedAction removeAllAction = new CombinedAction(
						docEditor.getActionManager().newActionContext(), actions);
				removeAllAction.setTransparent(true);

				docEditor.getActionManager().perform(removeAllAction);
				docEditor.getActionManager().waitForAction(removeAllAction.getActionID());
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
	}
	
	public abstract boolean getMediaLibraryDefaultState(String key);
	
	public void updateLocale(Locale newLocale)
	{
		// Only the strings are switched to the new locale here.
		Strings.updateLocale(newLocale);
	}
	
	/**
	 * Finds a place for a new text box, starting at the canvas center and stepping
	 * diagonally past unused text boxes that are already there.
	 * 
	 * If an untouched, unlocked text box is found, it is selected for reuse instead
	 * and null is returned.
	 * 
	 * @return the desired center, or null if no new text box should be placed
	 */
	protected Point2D getCenterForNewTextBox()
	{
		// Null without a canvas.
		if (getCanvas() == null) return null;
		
		Point2D desiredCenter = getCanvas().getCenter();
		
		// Candidates stay more than 200 units from the right and bottom edges. On an 800 by 600
		// canvas where each spot is blocked, tries run (400,300), (440,340), (480,380); (520,420)
		// fails the bottom check, and the result steps back to (480,380).
		while (getCanvas().getHeight() > desiredCenter.getY() + 200 &&
			   getCanvas().getWidth()  > desiredCenter.getX() + 200
			  )
		{
		
			// isUntouched returns false for null, so it can run before the null check.
			VisualMember m = getUnusedTextBoxNear(desiredCenter, 40);

			boolean untouched = isUntouched(m);
			
			// if there's no text box, we're good to go
			if (m == null) return desiredCenter;
			
			// if the text box is both untouched and unlocked, we reuse it now
			if (untouched && !m.isLocked())
			{
				// select the top-level member that holds the text box
				while (!(m.getParent() instanceof VisualCanvas)) m = (VisualMember)m.getParent();

				// Selection moves to the member directly on the canvas that holds the text box.
				getSelectionModel().setLeadingSelection(m);

				// and we're now the default mode again
				getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
				
				return null;
			}
			// otherwise we refrain from reusing it
			else
			{
				// move the new text box over.
				desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET, desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
			}
				
		}
		
		// step back by one offset once the loop has run off the canvas
		desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET, desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);
		
		// After stepping back, the center may be blocked again; it is returned without another
		// check.
		return desiredCenter;
		
	}
	
	// this also finds the text box when it is inside a bubble or a scroll pane.
	
	protected static boolean isUntouched(VisualMember m)
	{
		// A bubble's text is its child at index 1 and a scroll pane's its child at index 0; the
		// box is untouched when its text will be cleared as editing begins.
		VisualMember text = m instanceof VisualTextBox ? ((VisualTextBox)m) : null;
		if (m instanceof VisualBubble) text = (VisualMember)(m).getChildAt(1);
		if (text instanceof VisualScrollPane) text = (VisualMember)(text).getChildAt(0);
		if (text instanceof VisualTextBox) return ((VisualTextBox)text).isDeleteTextWhenEditingBegins();
		return false;
	
	}

	protected VisualTextBox getUnusedTextBoxNear(Point2D desiredCenter, int fudgeRadius)
	{
	
		// Back to front, so the front-most unused box wins; bubbles and scroll panes are unwrapped
		// to the text box inside.
		DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
		
		// enumerate from front to back, so text boxes near the front are found first.
		
		for (int i=currentElements.length-1;i>=0;i--)

		{
		
			VisualMember m = (VisualMember)currentElements[i];
			if (m instanceof VisualBubble) m = (VisualMember)m.getChildAt(1);
			if (m instanceof VisualScrollPane) m = (VisualMember)m.getChildAt(0);
			
			VisualTextBox textBox = null;
			if (m instanceof VisualTextBox) textBox = ((VisualTextBox)m);
			
			// what we care about is whether the distance between the center of this text box and the
			// requested center point is less than the given radius.
			
			if (textBox != null && textBox.isUnused()) 
			{
				Rectangle2D b = textBox.getBounds();
			
				Point2D center = new Point2D.Double(b.getCenterX(), b.getCenterY());
				
				// Strictly closer than the radius: a box centered at (420,320) is about 28.3 from
				// (400,300), inside a radius of 40.
				if (desiredCenter.distance(center) < fudgeRadius) return textBox;
			
			}
		
		}
		
		return null;

	}

	protected ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationString, final int majorVersion, final float version)
	{
		return new ResourceMenuItem(
								Strings.getDefaultStrings(),
								"Application.menuCheckForUpdates",
								null
		   ){
		   
		   		public URL getURL()
		   		{
		   			// Major version 3 maps to the letter C, appended to the product string; the
		   			// URL template from the strings receives locale, product, version and
		   			// platform. A malformed result falls back to the item's own URL.
		   			char versionLetter = (char)('A' + (majorVersion - 1));
		   			String productName = applicationString + versionLetter;
		   			String versionString = "" + version;
		   			String platform = OSTricks.getOS().type.toString();
		   			String locale = Locale.getDefault().getLanguage();
		   		
		   			String updateURL = Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", locale, productName, versionString, platform);
		   			
		   			try {
		   				return new URL(updateURL);
		   			} catch (MalformedURLException e) {
		   				// fall back to the default URL
		   				return super.getURL();
		   			}
		   		}
		   };
			   
	}

	/**
	 * Optional preferences are included only when supported.
	 */
	public static Vector<Preference> makeGeneralPrefs(ApplicationFrame frame)
	{
		Vector<Preference> v = new Vector<Preference>();
		v.add(new LocalePreference());
		v.add(new ApplicationLibraryPreference(frame));
		v.add(new UserLibraryPreference(frame));
		v.add(new ProxyPreference());
		if (CollaborationPreference.isSupported()) v.add(new CollaborationPreference());
		if (FTPPreference.isSupported()) v.add(new FTPPreference());
		if (K12SharePreference.isSupported()) v.add(new K12SharePreference());
		v.add(new TextBoxPreference());
		v.add(new SpellCheckPreference(true));
		v.add(new UndoLimitPreference());
		v.add(new PrintHandlingPreference());
		v.add(new HandleSizePreference());
		v.add(new LibraryViewPreference());
		v.add(new LargerDialogFontSizePreference());
		v.add(new TooltipsPreference());
		v.add(new RecentDocumentsLimitPreference());

		return v;
	}

	public static VisualImage rasterizeVisualMember(VisualMember member, Rectangle2D preferredBounds)
	{
		
		// Works on an unlocked clone, so the original member stays as it was.
		member = (VisualMember)member.cloneNode();

		member.setLocked(false);
		
		// The clone is transformed into preferredBounds before painting, but the resulting image
		// is placed over the member's original area.
		Rectangle2D bounds = member.getBounds();		
		
		member.transform(new RectangularTransform(member.getBounds(), preferredBounds));
		
		BufferedImage rasterizedImage = MiscAWT.paint
		(
			new Object[]{member}, 
			null,
			false,
			true,
			true
		);
		
		VisualImage rasterizedMember = new VisualImage(rasterizedImage);
		rasterizedMember.setBounds(bounds);
		
		return rasterizedMember;
	}
	
	public static VisualImage rasterizeVisualMembers(VisualMember[] members)
	{

		// Sorts the caller's array in place by each member's index in its own parent; members
		// without a parent compare equal.
		Arrays.sort(members, new Comparator<DocumentNode>() {public int compare(DocumentNode node1, DocumentNode node2)
		{
			DocumentNode parent1 = node1.getParent();
			DocumentNode parent2 = node2.getParent();
			
			if (parent1 == null || parent2 == null) return 0;
			
			Integer index1 = parent1.getIndex(node1);
			Integer index2 = parent2.getIndex(node2);
			return index1.compareTo(index2);
		}});
		
		// The image covers the combined bounds of all members.
		Rectangle2D bounds = MiscAWT.getBounds(members, null, false);
		
		BufferedImage rasterizedImage = MiscAWT.paint
		(
			members, 
			null,
			false,
			false,
			true
		);
		
		VisualImage rasterizedMember = new VisualImage(rasterizedImage);
		rasterizedMember.setBounds(bounds);
		
		return rasterizedMember;
	}
	
	
	/**
	 * Zoom control made of a slider, a percent field and a popup of fit commands, kept in step
	 * with the canvas panel's zoom; the counters mark changes made by the control itself so its
	 * own listeners ignore them.
	 */
	private static class MagnificationSlider extends JPanel
	{
	
		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), "ApplicationFrame.ZoomLabel");
	
		/**
		 * The slider's 0..1 range maps to 10%..100% on its lower half and 100%..1000% on its upper
		 * half.
		 */
		FloatSlider slider = new FloatSlider(0f,1f);
		
		/**
		 * Percent field limited to 10..1000.
		 */
		IntegerPanel intPanel = new IntegerPanel(10,1000,100,5);
	
		Icon moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
		JButton moreButton = new JButton(moreIcon);
		
		JPopupMenu popup = new JPopupMenu();

		/**
		 * Positive while this code sets the slider, so the slider listener ignores that change.
		 */
		private int adjustingSlider = 0;
		
		ChangeListener sliderListener = new ChangeListener() {public void stateChanged(ChangeEvent e)
		{
			if (adjustingSlider > 0) return;
			
			float magnification = getSliderValue();
			setMagnification(magnification);
		}};
		
		private int adjustingIntPanel = 0;
		
		ChangeListener intPanelListener = new ChangeListener() {public void stateChanged(ChangeEvent e)
		{

			if (adjustingIntPanel > 0) return;

			// Percent to factor: 150 becomes 1.5.
			float f = intPanel.getInt()/100f;
			
			setMagnification(f);
		}};
		ApplicationFrame frame;
		public float getMagnification() {return magnification;}
		float magnification = 1f;
		public void setMagnification(float newMagnification)
		{
			setMagnification(newMagnification, false);
		}
		private void setMagnification(float newMagnification, boolean forceUpdate)
		{
			// Forced updates apply even when the value is unchanged, as when switching panels or
			// after a panel's own zoom event.
			if (!forceUpdate && newMagnification == magnification) return;
			
			magnification = newMagnification;
			
			setSliderValue(newMagnification);
			
			adjustingIntPanel++;
			
			// Rounded to a whole percent and clamped: 1.234 gives 123, and 0.05 gives 5, raised to
			// 10.
			int i = (int)(newMagnification * 100 + 0.5f);
			if (i<10) i = 10;
			if (i>1000) i = 1000;

			intPanel.setInt(i);
			
			adjustingIntPanel--;
			
			// Attaches to the frame's current panel when none has been set yet.
			if (currentVCP == null && frame.getVisualCanvasPanel() != null)
			{
				setVisualCanvasPanel(frame.getVisualCanvasPanel());
			}
			
			if (currentVCP != null)
			{
				// The panel is changed only when its zoom differs and the value lies between 0.1
				// and 10.
				float f = (float)currentVCP.getZoom();
				
				// only pass zoom levels within the supported range on to the panel
				if (f != newMagnification && newMagnification >= 0.1 && newMagnification <= 10) 
				{
					adjustingVCP++;
					currentVCP.setZoom(newMagnification);
					adjustingVCP--;
				}
			}
			else
			{
				System.out.println("Can't set magnification, the current VCP is null.");
			}
		}
		
		private int adjustingVCP = 0;
		
		/**
		 * Last known zoom per panel; weak keys let closed panels be collected.
		 */
		WeakHashMap<VisualCanvasPanel, Float> table = new WeakHashMap<VisualCanvasPanel, Float>();
		VisualCanvasPanel currentVCP;
		/**
		 * Zoom changes on a panel are stored and forced into the control.
		 */
		PropertyChangeListener vcpListener = new PropertyChangeListener() {public void propertyChange(PropertyChangeEvent e)
		{
			if (e.getPropertyName().equals("zoom"))
			{
				VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
				
				table.put(vcp, new Float(vcp.getZoom()));
				
				setMagnification((float)vcp.getZoom(), true);
				
			}
		}};
		/**
		 * The control is enabled only with a panel. The first time a panel is seen its zoom is
		 * stored and a listener attached; later switches reuse the stored zoom.
		 */
		public void setVisualCanvasPanel(VisualCanvasPanel vcp)
		{
		
			currentVCP = vcp;

			MiscAWT.setEnabled(this, currentVCP != null);
			
			if (vcp == null) return;
		
			Float f = table.get(vcp);
			
			if (f == null)
			{
				table.put(vcp, new Float(vcp.getZoom()));
				vcp.addPropertyChangeListener(vcpListener);
				
				setMagnification((float)vcp.getZoom(), true);
			}
			else
			{
				setMagnification(f.floatValue(), true);
			}
		
		}
		
		/**
		 * Listeners are notified in order; fireChangeListener prints a failing listener's
		 * exception and goes on.
		 */
		protected Vector<ChangeListener> listeners;
		
		public void addChangeListener(ChangeListener l)
		{
			if (listeners == null) listeners = new Vector<ChangeListener>();
			listeners.add(l);
		}
		
		public void removeChangeListener(ChangeListener l)
		{
			if (listeners == null) return;
			listeners.remove(l);
		}
		
		protected void fireChangeListener()
		{
			if (listeners == null) return;
			
			for (int i=0;i<listeners.size();i++)
			{
				ChangeListener l = listeners.get(i);
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		JMenuItem zoomToEverything;
		JMenuItem zoomToFit;
		JMenuItem zoomToSize;
		
		public void zoomEverything()
		{
			frame.zoomToEverything();
		}
		
		public void zoomToFit()
		{
			frame.zoomToFit();
		}
		
		public void zoom100()
		{
			frame.zoomTo100();
		}
	
		public void zoomIn()
		{
			if (verbose) System.out.println("Magnification Slider: received request to zoom in");
			
			frame.zoomIn();
		}
		
		public void zoomOut()
		{
			if (verbose) System.out.println("Magnification Slider: received request to zoom out");
			
			frame.zoomOut();
		}
		
		/**
		 * Ignored without a panel; each item runs the matching frame zoom command.
		 */
		ActionListener popupListener = new ActionListener() {public void actionPerformed(ActionEvent e)
		{
			if (currentVCP == null) return;
			
			Object src = e.getSource();
			
			if (src == zoomToEverything)
			{
				zoomEverything();
			}
			else if (src == zoomToFit)
			{
				zoomToFit();
			}
			else if (src == zoomToSize)
			{
				zoom100();
			}
		}};
		
		/**
		 * Layout in one row: label, a slider that takes the extra width, the percent field, and a
		 * borderless button that opens the popup.
		 */
		public MagnificationSlider(ApplicationFrame frame)
		{
			super(new GridBagLayout());
			
			this.frame = frame;
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(3,3,3,3);
			add(label, c);
			
			c.gridx++;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(slider, c);
			
			c.gridx++;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(intPanel, c);
			
			c.gridx++;
			add(moreButton, c);
			moreButton.setBorderPainted(false);
			moreButton.setContentAreaFilled(false);
			
			slider.addChangeListener(sliderListener);
			intPanel.addChangeListener(intPanelListener);
			
			zoomToEverything = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToEverthingMenu"));
			zoomToFit = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToFitMenu"));
			zoomToSize = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToSizeMenu"));
			
			// The zoom-to-everything item appears only when the frame includes it.
			if (frame.includeZoomToEverything()) popup.add(zoomToEverything);
			popup.add(zoomToFit);
			popup.add(zoomToSize);
			
			zoomToEverything.addActionListener(popupListener);
			zoomToFit.addActionListener(popupListener);
			zoomToSize.addActionListener(popupListener);
		
			// Slider preferred width fixed at 100.
			Dimension d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);
									
			moreButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e)
			{
				if (popup.isVisible())
				{
					popup.setVisible(false);
				}
				else
				{
					Dimension d = popup.getPreferredSize();
					// Opens the popup above the button by using the negative of its height as y; a
					// second click hides it.
					popup.show(moreButton, 0, 0 - d.height);
				}
			}});
	
		}

		/**
		 * Worked values: slider 0.25 gives 0.25 × 2 × 90 + 10 = 55, i.e. 0.55; slider 0.75 gives
		 * 0.5 × 900 + 100 = 550, i.e. 5.5.
		 */
		public float getSliderValue() 
		{
			float f = slider.getFloatValue();
			
			if (f<0.5)
			{
				f *= 2; // 0 to 1
				f *= 90; // 0 to 90
				f += 10; // 10 to 100
				return f / 100;
			}
			else
			{
				f = (f - 0.5f) * 2; // 0 to 1 
				f *= 900; // 0 to 900
				f += 100; // 100 to 1000
				return f / 100;
			}
		}

		/**
		 * Inverse of getSliderValue after clamping to 0.1..10: 0.55 gives (0.55 - 0.1) / 0.9 / 2 =
		 * 0.25, and 5.5 gives (4.5 / 9) / 2 + 0.5 = 0.75.
		 */
		public void setSliderValue(float magnification) 
		{			
			adjustingSlider++;
			
			if (magnification < 0.1f) magnification = 0.1f;
			if (magnification > 10f) magnification = 10f;
			 
			if (magnification < 1)
			{
				float f = magnification;
				
				// now it's 0 to 0.9
				f -= 0.1f;
				
				// now it's 0 to 1
				f /= 0.9;

				slider.setFloatValue(f/2);
			}
			else
			{
				float f = magnification;
				
				// now it's 0 to 9
				f -= 1;
				
				// now it's 0 to 1
				f /= 9;
				
				slider.setFloatValue(f/2 + 0.50f);
			}
			
			adjustingSlider--;
		}
	}
	
	/**
	 * The first call creates the list and a document-manager listener that registers the master
	 * listener on each newly selected panel; a listener already present is not added twice.
	 */
	public void addVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		synchronized(masterPropertyChangeListener)
		{
			if (vcpListeners == null)
			{
				vcpListeners = new Vector<PropertyChangeListener>();
			
				// register with each canvas panel as documents change
				getDocumentManager().addChangeListener(new ChangeListener()
				{
				
					public void stateChanged(ChangeEvent e) 
					{
						registerVCP();
					}
					
				});
	
				registerVCP();
			}
		}
		
		if (!vcpListeners.contains(propertyChangeListener))
		{
			vcpListeners.add(propertyChangeListener);
		}
	}
		
	private void registerVCP()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		
		if (vcp == null) return;
		
		// The client property marks a panel as registered, so the master listener is added once
		// per panel.
		if (vcp.getClientProperty("ApplicationFrame.VCPListener") == null)
		{
			vcp.putClientProperty("ApplicationFrame.VCPListener", Boolean.TRUE);
			vcp.addPropertyChangeListener(masterPropertyChangeListener);
		}
	
	}
	
	/**
	 * Removal only stops forwarding; the master listener stays on the panels.
	 */
	public void removeVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		synchronized(masterPropertyChangeListener)
		{
			if (vcpListeners != null) vcpListeners.remove(propertyChangeListener);
		}
	}
	
	protected void showMyK12ShareDialog()
	{
		MyK12ShareLocationPane.showDialog(this);
	}
	
	/**
	 * Changes only the current canvas, as one action; nothing happens when it already uses those
	 * units, and a lock failure goes to the error manager.
	 */
	public void setCanvasUnits(UnitConversion.Unit newUnits)
	{
		try {
			
			VisualCanvas currentCanvas = getCanvas();
			
			if (currentCanvas == null) return;
			
			if (currentCanvas.getUnits() == newUnits) return;

		
			SetUnitsAction setUnitsAction = new SetUnitsAction(
				getDocumentEditor().getActionManager().newActionContext(),
				new VisualCanvas[]{currentCanvas},
				newUnits
			);
			
			getDocumentEditor().getActionManager().perform(setUnitsAction);
	
	
		} catch (LockedException e)
		{
			ErrorManager.catchError(this, e);
		}
	}
	
	
	
	public void setGuideAndGridSnap(boolean snap)
	{
		DocumentEditor docEditor = getDocumentEditor();
		
		if (docEditor == null)
		{
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		}
			
		VisualCanvas canvas = getCanvas();
		
		// auto-align counts as on only when both grid snap and guide snap are on.
		boolean autoAlignOn = canvas.getGuides().isGridSnapOn() && canvas.getGuides().isGuideSnapOn();

		if (verbose) System.out.println("requesting to set it to: " + snap + ", it currently is: " + autoAlignOn);
		
		// Requesting true while only one of the two snaps is on still issues the action;
		// requesting the current state does nothing.
		if (autoAlignOn == snap) return;
		
		try {
			// Throws when no editor is selected; a lock failure is ignored.
			ChangeGridAction action = new ChangeGridAction
			(
				docEditor.getActionManager().newActionContext(),
				canvas,
				4,
				snap
			);
		
			docEditor.getActionManager().perform(action);
		} catch (LockedException e)
		{
			// ignored
		}

	}

	/**
	 * False here; subclasses may show tasks in the status bar.
	 */
	public boolean supportsStatusBarTasks()
	{
		return false;
	}
	
	public LocalizedMenu makeMenu(String key)
	{
		// On macOS with a Java version above 1.69, the menus returned ignore setEnabled and keep
		// their state.
		if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.69)
		{
			return new LocalizedMenu(key) {
				public void setEnabled(boolean b) {}
			};
		}
		else
		{
			return new LocalizedMenu(key);
		}
	}}
