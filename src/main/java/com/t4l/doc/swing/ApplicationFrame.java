package com.t4l.doc.swing;
import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.TechnicalException;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.job.Job;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements DocumentOpener, Localizable {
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

        public void updateMode(String oldMode, String newMode) {}
    }

    private static final long serialVersionUID = 1L;

    /**
     * The key under which the "show rulers" user preference will be saved.
     */
    public static final String KEY_RULER_VISIBILITY = "rulersVisible";

    public static String DEFAULT_EMPTY_DOC = "default empty doc";
    public static String PREF_KEY_NODE_HANDLES = "node.handles";
    public static String PREF_KEY_FILL_HANDLES = "fill.handles";
    public static String PREF_KEY_TRANSFORM_HANDLES = "transform.handles";
    public static String PREF_KEY_ANIMATION_HANDLES = "animation.handles";

    protected static final DelegatingCollaborationNetwork collaborationNetwork = new DelegatingCollaborationNetwork(new TrivialCollaborationNetwork(new TrivialCollaborationNetwork.Causation("Collaboration.initializationIncomplete")));

    protected CollaborationService collaborationService;

    /**
     * Collaboration counts as initialized only once the shared network delegates to something
     * other than the trivial placeholder it starts with.
     */
    public static boolean isCollaborationInitialized() {
        return collaborationNetwork != null && !(collaborationNetwork.getDelegate() instanceof TrivialCollaborationNetwork);
    }

    public enum CanvasAdditionMode {
        MODE_DEFAULT,

        MODE_TRANSPARENT,

        MODE_INITIAL, ;
    }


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






	public static class MissingParentException extends TechnicalException {
    private static final long serialVersionUID = 1L;
    }

	/**
	 * Orders two nodes by summing each node's index lookups from its parent up to the nearest
	 * VisualCanvasGroup or root. Throws MissingParentException when either node has no parent, so
	 * callers must pass only attached nodes.
	 */
	class SelectionComparator implements Comparator<DocumentNode> {
		public int compare(DocumentNode node0, DocumentNode node1) {
			DocumentNode parent0 = node0.getParent();
			if (parent0 == null)
				throw new MissingParentException();
			int index0 = parent0.getIndex(node0);
			while (parent0.getParent() != null && !(parent0 instanceof VisualCanvasGroup)) {
				parent0 = parent0.getParent();
				// Each step up calls getIndex with the original node, not with the child just
				// left, so the sum depends on what getIndex returns for a node that is not a
				// direct child.
				index0 += parent0.getIndex(node0);
			}

			DocumentNode parent1 = node1.getParent();
			if (parent1 == null)
				throw new MissingParentException();
			int index1 = parent1.getIndex(node1);
			while (parent1.getParent() != null && !(parent1 instanceof VisualCanvasGroup)) {
				parent1 = parent1.getParent();
				index1 += parent1.getIndex(node1);
			}

			// The result is the plain difference of the two sums, so equal sums report the nodes
			// as equal.
			return index0 - index1;
		}
	}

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
			documentManager.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Manager changes may arrive off the event thread, so the layout update is
					// sent to the event dispatch thread.
					MiscAWT.runInEventDispatchThread(true,false,new Runnable() {
						public void run() {
							updateContents();
						}
					});
				}
			});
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
			// The layout is rebuilt only when the shown panel changes, which avoids churn on
			// repeated change events.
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
		public EmptyWorkspacePanel() {
			super();
			initializeDropTarget();
			setBackground(Application.workspaceBackground);
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (isDraggingOver) {
				g.setColor(shadow);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}

		public void dragEnter(DropTargetDragEvent e) {
			if (!isDropEnabled()) {
				e.rejectDrag();
				return;
			}
			dragOver(e);
		}

		public void dragExit(DropTargetEvent e) {
			if (isDropEnabled()) {
				setDraggingOver(false);
			}
		}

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
				// A move is accepted only when the native drop action is a move. Every other
				// action is accepted as a copy.
				if (preferredAction == DnDConstants.ACTION_MOVE) {
					e.acceptDrag(DnDConstants.ACTION_MOVE);
				} else {
					e.acceptDrag(DnDConstants.ACTION_COPY);
				}
				setDraggingOver(true);
			} catch (RuntimeException e2) {
				setDraggingOver(false);
				throw e2;
			}
		}

 		boolean dropEnabled = true;

		public boolean isDropEnabled() {
			return dropEnabled;
		}

		public void setDropEnabled(boolean dropEnabled) {
			this.dropEnabled = dropEnabled;
		}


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
			Object obj = ClipboardManager.decodeTransferable(t);
			@SuppressWarnings("unused")
			Point location = e.getLocation();
			try {
				Vector<VisualCanvas> vc = new Vector<VisualCanvas>();
				if (obj instanceof List<?>) {
					List list = (List) obj;
					// The list is sorted to its natural order before each element is dropped.
					// Files open as documents, and anything else goes to dropOverEmptyWorkspace.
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
				e3.printStackTrace();
			}
			e.dropComplete(true);
		}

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

		protected void initializeDropTarget() {
			dropTarget = new DropTarget(this, this);
		}

		DropTarget dropTarget;

		@Override
		public DropTarget getDropTarget() {
			return dropTarget;
		}

		public boolean isDraggingOver() {return isDraggingOver;}
		private boolean isDraggingOver = false;
		public void setDraggingOver(boolean b) {
			// Repaints only when the state actually changes, so repeated dragOver events cost
			// nothing.
			if (isDraggingOver == b) return;
			isDraggingOver = b;
			repaint();
		}

		/**
		 * A translucent grey (alpha 55 of 255) painted over the panel while an acceptable drag is
		 * over it.
		 */
		Color shadow = new Color(100,100,100,55);
	}



	/**
	 * Caches a canvas in the background at priority 50, except when it is the canvas shown by the
	 * selected editor at run time.
	 */
	class CacheCanvasJob extends Job {
		VisualCanvas vc;
		public CacheCanvasJob(VisualCanvas vc) {
			if (vc == null) throw new NullPointerException();
			this.vc = vc;
			setPriority(50);
		}

		public void run() {
			VisualCanvas cvs = null;
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
			if (docEditor != null)
				cvs = docEditor.getVisualCanvasPanel().getCanvas();

			if (cvs == vc) return;

			vc.cache();
		}
	}


	public abstract class LoadDocumentHook {
	public abstract void run(ApplicationFrame<T> appFrame, T rootNode, OpenDocumentJob openDocJob);
	}


	/** Responsible for loading a document and all associated GUI elements.*/
	public class LoadDocumentInvocation extends MiscAWT.Invocation<Boolean> {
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

		List<LoadDocumentHook> hooks = new Vector<LoadDocumentHook>();
		public void addHook(LoadDocumentHook runnable) {
			hooks.add(runnable);
		}

		/* (non-Javadoc)
		 * @see com.t4l.awt.MiscAWT.Invocation#invoke()
		 */
		@Override
		public Boolean invoke() {
			// openDocJob may be null when the name is read here, but it is dereferenced
			// unconditionally further down.
			String name = openDocJob == null ? null : openDocJob.getName();
			T newDocument = convertNodeToApplicationFormat(documentNode, name, openDocJob);
			if (newDocument == null)
				throw new TechnicalException("the node " +  documentNode.getClass().getName() + " could not be converted to the appropriate format." );
			// The cancellation check comes after conversion, so a cancelled task still pays for
			// conversion but changes no frame.
			if (taskDescription != null && taskDescription.isCancelled())
				return false;

			T currentDoc = getDocumentNodeRoot();
			SimpleDocumentManager docManager = getDocumentManager();
			boolean documentUntouched = false;
			if (currentDoc != null) {
				// Only a document marked with DEFAULT_EMPTY_DOC can be replaced in place. Any
				// edit, performed action, second open editor, mode other than the default, or
				// non-local collaboration group clears the flag.
				Boolean b = (Boolean)currentDoc.getTransientValue(DEFAULT_EMPTY_DOC);
				if ( b != null) {
					documentUntouched = b.booleanValue();
					DocumentEditor docEditor = getDocumentEditor();
					ActionManager actionManager = docEditor.getActionManager();
					CollaborationGroup collabGroup = getCollaborationGroup();
					boolean isLocal = collabGroup instanceof LocalCollaborationGroup;
					if (actionManager.isDirty()) {
						documentUntouched = false;
					}
					if (actionManager.getPerformedActionCount() > 0) {
						documentUntouched = false;
					}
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


			// Reverting, or an untouched default document, replaces the current project in this
			// frame. With no current document, the new one loads here. Otherwise a new frame is
			// created, and the hooks below receive that frame instead of this one.
			if (openDocJob.isReverting() || documentUntouched) {
				closeProject();
				loadDocument(newDocument, openDocJob);
			} else if (currentDoc == null) {
				loadDocument(newDocument, openDocJob);
			} else {
				appFrame = createNewInstance(newDocument, openDocJob);
			}

			for (int index = 0; index < hooks.size(); index++) {
				hooks.get(index).run(appFrame, newDocument, openDocJob);
			}

			return true;
		}
	}


	protected EmptyWorkspacePanel emptyWorkspacePanel = new EmptyWorkspacePanel();

	protected ApplicationFrame<T>.WorkspaceContainer workspaceContainer;

	/** The tasks that this frame displays to the user. */
	protected ObservableList<TaskDescription> taskDescriptions = new ObservableList<TaskDescription>();

	protected FeedbackManager feedbackManager ;

	protected ApplicationFrameDialogFeedbackManager
				defaultFeedbackManager;

	/**
	 * A null manager falls back to the default dialog manager. The outgoing manager is given an
	 * empty task list so it stops showing this frame's tasks. Setting the current manager again
	 * does nothing.
	 */
	public void setFeedbackManager(FeedbackManager m) {
		if (feedbackManager != null && m == feedbackManager)
			return;
		if (defaultFeedbackManager == null) {
			defaultFeedbackManager = new ApplicationFrameDialogFeedbackManager(this);
		}
		if (m == null)
			m = defaultFeedbackManager;
		if (feedbackManager != null)
			feedbackManager.setTaskDescriptions(new ObservableList<TaskDescription>());
		feedbackManager = m;
		feedbackManager.setTaskDescriptions(taskDescriptions);
	}

	/**
	 * Returns the default manager until one has been set, creating it lazily.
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


	class LoadCanvasManager {
		ObservableList<VisualCanvas> canvasQueue = new ObservableList<VisualCanvas>();
		Map<Long, List<Runnable>> uniqueIDsToHooks = new HashMap<Long, List<Runnable>>();
		Thread thread;
		/**
		 * Queues a canvas for full loading on a single background thread. A new thread starts
		 * whenever none is alive. A canvas already in the queue is not queued twice, but its hooks
		 * are still appended. Hooks are kept per canvas unique ID and run once, after that canvas
		 * loads, and then removed.
		 */
		protected void loadCanvasFully(VisualCanvas canvas, boolean blocking, Runnable ... hooks) {
			synchronized (this) {
				if (thread == null || !thread.isAlive()) {
					thread = createThread();
					thread.start();
				}

				if (!canvasQueue.contains(canvas))
					canvasQueue.add(canvas);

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

			// Blocking callers poll every 20 ms until the worker removes the canvas. Calling this
			// with blocking on the thread that a hook needs would wait forever.
			if (blocking) {
				while (canvasQueue.contains(canvas)) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
				}
			}
		}

		private Thread createThread() {
			return new Thread("Load Canvases") {
				public void run() {
					TaskDescription taskDescription = createTaskDescription("", Strings.Get("ApplicationFrame.LoadCanvasTitle"));
					taskDescription.setIndeterminate(true);
					taskDescription.setCancellable(false);
					try {

						while (true) {
							VisualCanvas canvasToLoad = null;
							synchronized(LoadCanvasManager.this) {
								// The worker exits once the queue is empty. The next
								// loadCanvasFully call sees a dead thread and starts a fresh one.
								if (canvasQueue.size() == 0)
									return;
								canvasToLoad = canvasQueue.get(0);
							}

							taskDescription.setNote(Strings.Get("ApplicationFrame.LoadCanvasMessage", canvasToLoad.getName()));
							try {
								// A failed load is only printed. Hooks still run, and the canvas
								// is still dequeued, so blocking callers are released.
								canvasToLoad.loadFully(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							List<Runnable> hookList = null;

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
							synchronized (LoadCanvasManager.this) {
								// The canvas stays at the head of the queue until its hooks have
								// run, which keeps blocking callers waiting through the hooks as
								// well.
								canvasQueue.remove(canvasToLoad);
							}
						}
					} finally {
						// The progress entry is finished on every exit path, including the
						// empty-queue return.
						taskDescription.finish();
					}
				}
			};
		}
	}

	LoadCanvasManager loadCanvasManager = new LoadCanvasManager();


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
		if (text == null)
			text = "";
		if (title == null)
			title= "";
		TaskDescription taskDescription = new TaskDescription(value, maximum, text, title);
		showTaskDescription(taskDescription);
		return taskDescription;
	}

	public boolean showTaskDescription(TaskDescription taskDescription) {
		return taskDescriptions.add(taskDescription);
	}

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

	protected LocalizedMenu objectMenu;

	public static final String WORKSPACE_MODE_PROPERTY = "ApplicationFrame.workspaceMode";
	protected static final String KEY_REPAINTABLE = "Repaintable";
	public static final String SLIDE_MODE = "APPLICATION_FRAME_SLIDE_MODE";



	/** Document manager responsible for tracking all open documents and their editing state. */
	protected SimpleDocumentManager documentManager;

	static boolean verbose = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("verbose", false);

	public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";

	static long lastEventTime= System.currentTimeMillis();

	@Override
	protected void processEvent(AWTEvent e) {
		// Records the time of every event this frame processes, shared across all frames through a
		// static field.
		lastEventTime = System.currentTimeMillis();
		super.processEvent(e);
	}

	static long lastWindowActivated = 0;

	public void showPreferences() {
		PreferenceDialog prefDialog = new PreferenceDialog(this, getDefinedPreferences());
		int result = prefDialog.showDialog(this, Strings.Get("dialogPreferencesTitle"));
		// A result of 1 from the dialog triggers the update notice and handlePreferencesUpdate.
		// Any other result leaves preferences unapplied.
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
		// Listeners registered for "preferences.updated" are called twice: once directly here, and
		// once more by super if it delivers the event.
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
	 * A priority-0 job that requests garbage collection and finalization, and logs its duration
	 * only while debugging.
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

	public static int NEW_TEXT_BOX_OFFSET = 40;
}
