package com.t4l.doc.swing;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicGrowEditor;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.i18n.Localizable;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.SharedMediaLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements DocumentOpener, Localizable {

	public static String PREF_KEY_NODE_HANDLES = "node.handles";
	public static String PREF_KEY_FILL_HANDLES = "fill.handles";
	public static String PREF_KEY_TRANSFORM_HANDLES = "transform.handles";
	public static String PREF_KEY_ANIMATION_HANDLES = "animation.handles";

	static boolean verbose = (PreferenceManager.roaming==null) ? false : PreferenceManager.roaming.getBoolean("verbose", false);

	/** A temporary file listing the files to open at launch on OS X. */
	public static String OSX_LAUNCH_FILELIST = SystemConfiguration.getUserHomePath() + ".webblender_list.list";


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

	protected void selectAllObjects() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas();
		if ((vcp==null)||(canvas==null)) return;
		DocumentNode list[] = new DocumentNode[canvas.getChildCount()];
		for (int i=0 ; i<canvas.getChildCount() ; i++) list[i] = canvas.getChildAt(i);
		getSelectionModel().setSelection(list);
		vcp.getContentPanel().requestFocus();
	}


	//=============================================
	//=============================================
	//   Selection-listening components
	//=============================================
	//=============================================

	SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);

	public SelectionModel getSelectionModel() { return getSelectionModelDelegate(); }
	public SelectionModelDelegate getSelectionModelDelegate() { return selectionModelDelegate; }

	RepaintableDelegate repaintableDelegate = new RepaintableDelegate();
	public RepaintableDelegate getRepaintableDelegate() { return repaintableDelegate; }



	//=============================================
	//=============================================
	//   Textbox Selection Listener -- hide cursor when no selection (at least, not sub-element of a group text box)
	//=============================================
	//=============================================

	SelectionListener textBoxEditingChangeListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode oldSelection[], DocumentNode newSelection[]) {
			// Make sure that any textboxes which had been selected but are no longer selected shut off their editing cursor.
			HashSet<DocumentNode> obsoleteNodes = new HashSet<DocumentNode>();
			// Identity comparison is used, so a node counts as still selected only if the very
			// same instance appears in the new selection.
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
		boolean returnValue = false;
		for (int i=0; i<members.length; i++) {
			// Recursion covers text boxes nested at any depth; the result is true if any one box
			// reached the requested state.
			if (members[i] instanceof VisualTextBox) returnValue = setTextBoxEditing((VisualTextBox) members[i],editing) || returnValue;
			returnValue = setTextBoxEditing(members[i].getChildArray(),editing) || returnValue;
		}
		return returnValue;
	}

	/**
	 * Big hack to use a fake lock and action to keep track of which user is actively editing a text box
	 */
	class EditingTextBoxTransactions {
		Map<Long, Long> textIDtoTransactionIDMap = new Hashtable<Long, Long>();
		Map<Long, Collection<? extends DocumentNodeLock.LockProperties>> textIDtoLocksMap = new Hashtable<Long, Collection<? extends DocumentNodeLock.LockProperties>>();

		boolean acquire(VisualTextBox textBox) {
			// A text box that already holds a transaction counts as acquired, so repeated calls do
			// not take a second set of locks.
			Long currentTransaction = textIDtoTransactionIDMap.get(textBox.getID());
			if (currentTransaction!=null) {
				if (verbose) System.out.println("AF:: Already locked");
				return true;
			}

			// Each text box gets its own transaction ID, so its locks can be released later
			// without touching locks held by other transactions.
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
		void release(VisualTextBox textBox) {
			// Removing the transaction ID first makes a second release a no-op, so releaseLocks
			// runs at most once per acquire.
			Long transactionID = textIDtoTransactionIDMap.remove(textBox.getID());
			if (transactionID!=null) {
				Collection<? extends DocumentNodeLock.LockProperties> locks = textIDtoLocksMap.remove(textBox.getID());
				if (verbose) System.out.println("AF:: Releasing transaction: "+transactionID);
				getActionManager().releaseLocks(transactionID, locks);
			}
		}

	}
	ApplicationFrame<T>.EditingTextBoxTransactions editingTextBoxTransactions = new EditingTextBoxTransactions();

	public boolean setTextBoxEditing(VisualTextBox vtb, boolean editing) {
		if (verbose) System.out.println("AF:: Setting textbox editing: "+editing);
		if (editing) {
			// When the lock cannot be taken the box's editing state is left untouched and false is
			// returned.
			if (!editingTextBoxTransactions.acquire(vtb)) {
				return false;
			}

		} else {
			editingTextBoxTransactions.release(vtb);
		}

		// The cursor shows focus when the box itself leads the selection, or when it lies inside a
		// leading visual member such as a grouped text box.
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

		// Reports whether the box ended in the requested state, which can differ from the request
		// even after the lock succeeded.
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


	public void open(File files[]) {

		// A single file that is already open only brings its editor forward; in a batch, already
		// open files are skipped without being raised.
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
		// If every file is already open nothing is queued and no worker thread is started.
		if (jobs.size()==0) return;
		load(jobs);
	}

	public void open(final IOLocation loc) {
		// File-backed locations go through the File path so the already-open checks match by file;
		// other locations are loaded on their own thread to keep the caller from blocking.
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

	public void openK12Share(final String[] suffixes, final String failureDialogMessageKey) {
		IOLocationFilter locationFilter = new SuffixIOLocationFilter(suffixes, true, false) {
			public IOLocation filter(IOLocation loc) {
				if (loc instanceof K12ShareProjectLocation) {
					if (loc.isDirectory()) {
						K12ShareProjectLocation loc1 = (K12ShareProjectLocation) loc;
						String ext = loc1.getExtension();
						// Project folders are shown as openable only when their extension contains
						// "native", starts with the lowercased application name and contains one
						// of the requested suffixes; every other project folder is hidden.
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

		ActionListener failureHandler =  new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = Strings.Get(failureDialogMessageKey);
				String title = Strings.Get("ErrorManager.DialogTitle");
				JOptionPane.showMessageDialog(ApplicationFrame.this, text, title, JOptionPane.ERROR_MESSAGE);
			}
		};


		// Authentication is checked again after the prompt, because the user may cancel or fail
		// it, and in that case no dialog is shown.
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

		// The filter lets through only project locations and entries accepted by the suffix
		// filter, and this cast assumes the chosen entry is a project location.
		K12ShareProjectLocation projectLocation = (K12ShareProjectLocation) locationToOpen;
		open(projectLocation);
	}




	protected void bringEditorToFront(DocumentEditor existingEditor) {
		if (getDocumentManager().containsDocumentEditor(existingEditor)) {
			getDocumentManager().setSelectedDocumentEditor(existingEditor);
		}

		Frame frame = this;
		if (existingEditor != null) {
			VisualCanvasPanel vcp = existingEditor.getVisualCanvasPanel();
			// The editor may live in another window, which is raised and restored from its
			// minimized state. This frame itself is not raised here.
			Window w = SwingUtilities.getWindowAncestor(vcp);
			if (w!=this) w.toFront();
			if (w instanceof Frame) {
				frame = (Frame) w;
				frame.setState(JFrame.NORMAL);
			}
		}
	}



	public String getOpenDocumentName() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			return docEditor.getName();
		}
		return null;
	}

	protected void toggleNodeHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// Every handle preference defaults to true, so the first toggle turns the handles off. The
		// new value is saved even when no canvas panel is open.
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
		VisualTransformControls handles[] = VisualTransformControls.getMultiple(vcp, VisualTransformControls.class);
		for (int i=0; i<handles.length; i++) {
			handles[i].setVisible(value);
		}
		PreferenceManager.roaming.setBoolean(PREF_KEY_TRANSFORM_HANDLES, value);
	}


	/**
	 * Adds 1 for "shift" and 8 for "alt", matched without regard to case and anywhere in the text;
	 * for example, "Shift+Alt+X" gives 9.
	 */
	protected static int getAcceleratorMask(String text) {
		int mask = 0;
		if (text.toLowerCase().contains("shift")) mask++;
		if (text.toLowerCase().contains("alt")) mask+=8;
		return mask;
	}

	protected void increaseSelectionSize() {
		Inspector i = getInspector();
		if (i==null) return;
		// The font editor takes precedence: when it is showing, the font size changes and the
		// selection itself is not grown. The code expects at least one BasicFontEditor on the
		// sheet.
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
			// The optional runnable runs before the button is clicked, and nothing happens at all
			// while there is no canvas.
			if (runnable!=null) runnable.run();
			button.doClick();
		}
	}

	protected void toggleAnimationHandles() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		boolean value = !PreferenceManager.roaming.getBoolean(PREF_KEY_ANIMATION_HANDLES, true);
		VisualPathControls[] handles = VisualPathControls.getMultiple(vcp, VisualPathControls.class);
		for (int i=0; i<handles.length; i++) {
			handles[i].setActive(value);
		}
		PreferenceManager.roaming.setBoolean(PREF_KEY_ANIMATION_HANDLES, value);
	}

	public boolean isInSlideShow() {
		return "APPLICATION_FRAME_SLIDE_MODE".equals(getMode());
	}

	public boolean isReallyBusy() {
		return false;
	}

	public String updateFrameTitle() {
		String docName = getOpenDocumentName();
		final String fDocName = docName;

		CollaborationGroup collaboration = (getDocumentEditor()==null) ? null : getDocumentEditor().getCollaborationGroup();
		final CollaborationGroup fCollaboration = collaboration;

		// The title is built and set on the event thread; setTitle is skipped when the title is
		// unchanged. The name is returned at once, even if the title is set later.
		Runnable r = new Runnable() {
			public void run() {
				String appName = Application.getApplicationName();
				StringBuilder title = new StringBuilder(appName);
				if (fDocName != null) {
					title.append(" - " + fDocName);
				}
				// A suffix is added only for non-local groups: the sharing text when this user
				// owns the group, otherwise the shared text followed by the owner's name.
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



	Vector<OpenDocumentJob> waitingDocuments = new Vector<OpenDocumentJob>();

	private Thread openDocumentsThread = null;


	public void load(OpenDocumentJob job) { load(Arrays.asList(new OpenDocumentJob[] { job } ) ); }


	public void load(List<? extends OpenDocumentJob> jobs) {
		if (jobs==null) throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));

		// if we have a list of files to open IN the big list, then use that forget the rest of the files! (OSX...)
		synchronized(waitingDocuments) {
			boolean addedFromIB = false;
			File tmpList = new File(OSX_LAUNCH_FILELIST);
			for (OpenDocumentJob job: jobs) {
				// If any job names the launch list file, each readable path listed in it is queued
				// instead, the list is deleted afterwards, and none of the passed jobs are queued,
				// not even the other files in the same call.
				if (tmpList.equals(job.getFile())) {
					addedFromIB = true;
					try {
						FileReader fr = new FileReader(tmpList);
						BufferedReader br = new BufferedReader(fr);
						String line =null;
						while ((line = br.readLine()) != null) {
							File f0 = new File(line);
							// Lines naming missing or unreadable files are dropped silently; a
							// read failure is only logged, and the entries queued before it stay
							// queued.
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

			// The jobs are queued only when no launch list was found among them, so the listed
			// files replace the batch rather than joining it.
			if (!addedFromIB) waitingDocuments.addAll(jobs);


			// A new worker starts only when none exists or the previous one has finished;
			// otherwise the running worker is left to pick up the newly queued jobs.
			if ((openDocumentsThread==null) || (!openDocumentsThread.isAlive())) {
				openDocumentsThread = new OpenDocumentsThread(this);
				openDocumentsThread.start();
			}
		}
	}


	public abstract T convertNodeToApplicationFormat(DocumentNode node, String senderBundle, OpenDocumentJob job);

	public T getDocumentNodeRoot() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor==null) return null;
		Document doc = docEditor.getDocument();
		if (doc==null) return null;
		// This cast is unchecked; the root is assumed to already be of the application's node
		// type.
		return (T) doc.getRoot();
	}


	public void doClose(boolean askToSave) {
		WindowManager.preparingDialog();

		if (askToSave) {
			// With only one open, the close prompt runs on a background thread, and the project is
			// closed on the event thread only after the user agrees. Any failure in that handoff
			// is ignored.
			if (count()==1) askToCloseProject();
			else WindowManager.tryToClose(this, true);
		}
		else closeProject();
	}
	protected abstract void closeProject();

	protected void askToCloseProject() {

		Thread askToCloseThread = new Thread("askToCloseProject") {
			public void run() {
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




	public abstract boolean loadDocument(T root, OpenDocumentJob job);


	public ApplicationFrame<T>.LoadDocumentInvocation createLoadDocumentInvocation(DocumentNode documentNode, OpenDocumentJob openDocJob, final String creatorName, TaskDescription taskDescription) {
		return new LoadDocumentInvocation(documentNode, openDocJob, creatorName, taskDescription);
	}

	public abstract ApplicationFrame<T> createNewInstance(T root, final OpenDocumentJob openDocumentJob);

	public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
		return getDocumentParser().parse(this, file, taskDescription, revert, shouldFinishMonitor);
	}

	public DocumentNode parseNewDocument(IOLocation ioLocation, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor) throws Exception {
		return getDocumentParser().parse(this, ioLocation, taskDescription, revert, shouldFinishMonitor);
	}

	public DocumentParser getDocumentParser() {
		return new DocumentParser();
	}


}
