/*
 * Holds the state of one open document in the editor: the document, its action manager,
 * preferences, selection, canvas panel, a property table and a display name. setDocument stores a
 * weak back-reference on the document, so DocumentEditor.get can find the editor from the document
 * alone. Saving goes through a pluggable save model for a local file, a share project, or a
 * collaboration mirror. setSaveModel deactivates the old model before activating the new one, and
 * activation renames the editor and takes or drops file locks. requestSave runs the save on a
 * worker thread unless asked to block. Shared read locks on open files are kept in one map keyed
 * by File and managed by setFileLocking, createFileLock and destroyFileLock.
 */
package com.t4l.doc;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.collaboration.CollaborationHost;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.OpenFileJob;
import com.t4l.doc.swing.OpenLocationJob;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationBrowserUI;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.io.FileLockException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.util.WatchableProperties;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipSaxWriter;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ChangeListener;

public abstract class DocumentEditor implements Nameable, Saveable {

	/**
	 * Read once when the class loads; it is false when there are no roaming preferences or the
	 * "verbose" key is unset.
	 */
	static boolean verbose = PreferenceManager.roaming != null && 
		PreferenceManager.roaming.getBoolean("verbose", false);
	/**
	 * Document editor that adds no behavior of its own.
	 */
	public static class DummyDocumentEditor extends DocumentEditor {
		public DummyDocumentEditor(Document d, 
								   DocumentManager documentManager, 
								   SelectionModel selectionModel, 
								   ActionManager am, 
								   PreferenceManager pm, 
								   Repaintable r, 
								   File f, 
								   VisualCanvasPanel vc) {
			super(d, documentManager, selectionModel, am, pm, r, f, vc);
		}
	}
	
	/**
	 * Each constant builds a new save model with no file or project chosen yet, so its first save
	 * has to ask for a target. Collaboration cannot be built this way and throws, so a save aimed
	 * at that destination works only while the current model is already a collaboration model.
	 */
	public enum SaveDestination {
		File {
			@Override
			AbstractSaveModel create(DocumentEditor d) {
				// A null file makes the first save open the save dialog, because the file in use
				// is null.
				return new FileSaveModel(d, null);
			}
		},
		K12Share {
			@Override
			AbstractSaveModel create(DocumentEditor d) {
				// A null project with feedback on makes the first save ask the user to pick a
				// project.
				return new K12ShareSaveModel(d, null, true);
			}
		},
		Collaboration {
			@Override
			AbstractSaveModel create(DocumentEditor d) {
				throw new UnsupportedOperationException();
			}
		};
		abstract AbstractSaveModel create(DocumentEditor d);
	}
	/**
	 * Returns the editor that setDocument recorded under "docEditor". The result is null if no
	 * editor was ever attached, or if that editor has since been garbage collected, because the
	 * document holds it only weakly.
	 */
	public static DocumentEditor get(Document d) {
		WeakReference<DocumentEditor> ref = (WeakReference<DocumentEditor>)d.getTransientValue("docEditor");
		if (ref == null) {
			return null;
		}
		return ref.get();
	}
	
	/**
	 * Builds preferences over an empty Properties table and registers the roaming preferences as
	 * their backup.
	 */
	public static PreferenceManager makeEmptyPreferences() {
		PreferenceManager p;
		p = new PreferenceManager("File Preferences", new Properties());
		p.addBackup(PreferenceManager.roaming);
		return p;
		
	}
	
	/**
	 * Knows where and how the document is saved. The active flag is switched by
	 * DocumentEditor.setSaveModel, and only an active model renames the editor.
	 */
	public abstract static class AbstractSaveModel {
		DocumentEditor docEditor;
		boolean active;
		AbstractSaveModel(DocumentEditor docEditor) {
			// Checked here because every subclass calls back into docEditor from its constructor
			// or later methods.
			if (docEditor == null) {
				throw new NullPointerException();
			}
			this.docEditor = docEditor;
		}
		/**
		 * If the document has been saved  because it has been opened or
		 * because it has been saved with a filename, the a save can occur on
		 * that file.
		 * @return
		 */
		public abstract boolean isDefined();
		
		/**
		 * In certain situations, the close editor press or File>Close must be
		 * intercepted. For instance, it may trigger the release of a file lock
		 * while a save is taking place. 
		 * @return
		 */
		public boolean handleCloseRequest() {
			return false;
		}
		
		/**
		 * @return true when the user is the owner of the document and is allowed to save.
		 */
		public abstract boolean isOwner();
		
		/**
		 * Package-private hook called by setSaveModel; subclasses extend it to lock files,
		 * register open projects, or close a collaboration group.
		 */
		void setActive(boolean b) {
			active = b;
		}
	
		public abstract SaveDestination getDestinationType();
		public abstract boolean canRevert();
		public abstract void revertTo(TaskDescription taskDescription) throws IOException;
		public abstract void save(TaskDescription taskDescription, String extension, boolean copy) throws IOException;
	}
	/**
	 * Saves to a local file and holds a shared lock on the current file through the editor's lock
	 * map.
	 */
	public static class FileSaveModel extends AbstractSaveModel {
		private File file;
		/**
		 * setFile runs here, so the given file is locked at once, even before the model is
		 * activated.
		 */
		public FileSaveModel(DocumentEditor docEditor, File file) {
			super(docEditor);
			setFile(file);
		}
		/**
		 * A file that the template file filter accepts is reported as not defined, the same as a
		 * null or missing file.
		 */
		@Override
		public boolean isDefined() {
			if (file != null) {
				boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
				if (isTemplate) {
					return false;
				}
			}
			return file != null && file.exists(); 
		}
		
		@Override
		public boolean isOwner() {
			return true;
		}
		
		/**
		 * On collection, the lock on this model's file is dropped, and its map entry is removed
		 * even if the release fails.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			docEditor.destroyFileLock(file, true);
		}
		@Override
		public SaveDestination getDestinationType() {
			return SaveDestination.File;
		}
		/**
		 * Activation locks the current file and deactivation releases it; the editor is then
		 * renamed from the file if the model is now active.
		 */
		@Override
		void setActive(boolean b) {
			super.setActive(b);
			docEditor.setFileLocking(file, b);
			refreshName();
		}
		public File getFile() {
			return file;
		}
		public void setFile(File f) {
			// True when both are the same reference or both are non-null and equal; returning
			// early keeps the existing lock from being dropped and taken again.
			boolean equals = (f == file || file != null && f != null && file.equals(f));
			if (equals) {
				return;
			}
			// The old file's lock is released before the switch. The new file is then locked, and
			// locking a null file records nothing.
			if (file != null) {
				docEditor.setFileLocking(file, false);
			}
			file = f;
			refreshName();
			docEditor.setFileLocking(file, true);
		}
		
		/**
		 * Only an active model that has a file renames the editor; otherwise the current name
		 * stays.
		 */
		private void refreshName() {
			if (active && file != null) {
				docEditor.setName(MiscIO.getHumanReadableFileName(file));
			}
		}
		/**
		 * If any task of the frame carries a queueID, a save is in progress. The first such task
		 * is shown in the save dialog and true is returned, so the close is held back.
		 */
		@Override
		public boolean handleCloseRequest() {
			ApplicationFrame<?> appFrame = docEditor.getRootFrame();
			TaskDescription[] tasks = appFrame.getTaskDescriptions();
			for (int i=0; i<tasks.length; i++) {
				if (tasks[i].getValue("queueID") != null) {
					appFrame.getDefaultFeedbackManager().showSaveTaskInDialog(tasks[i]);
					return true;
				}
			}
			return false;					
		}
		/**
		 * Releases the lock on the current file so the writer can replace it, and throws
		 * FileLockException if that release fails. It then picks a target, asking with a dialog
		 * when needed, writes the document as zipped XML, and adopts the new file when the
		 * extension is the primary one. Cancellation and lock failures restore the original file.
		 * A "Permission denied" error offers a retry. Every other error is shown, logged and
		 * rethrown. The finally block finishes the task and locks the file again.
		 */
		@Override
		public void save(TaskDescription taskDescription, final String fileExtension, boolean copy) throws IOException {
			boolean wasLocked = false;
			File originalFile = getFile();
			// getFileLock returns null when locking is disabled or the file is null or not
			// writable, so wasLocked stays false in those cases.
			FileLock fileLock = docEditor.getFileLock(file);
			if (fileLock != null) {
				wasLocked = true;
				if (!docEditor.setFileLocking(file, false)) {
					throw new FileLockException(file);
				}
			}
			// Only the document's own extension counts as primary. A save with the template
			// extension, or with "tmp" from K12ShareSaveModel, writes the file but leaves this
			// model's file unchanged.
			boolean isPrimaryDocType = fileExtension.equals(docEditor.getRootFrame().getDocumentFileExtension().getDocumentExtension());
			final ApplicationFrame<?> appFrame = docEditor.getRootFrame(); 
			// A copy always starts without a file in use, which forces the save dialog below.
			File inUseFile = (copy) ? null : getFile();
			try {
				String inUseExt = (inUseFile == null) ? null : MiscIO.getSuffix(inUseFile);
				// The dialog opens when there is no file in use, the file is not writable, or its
				// suffix differs from the requested extension. For example, a template save of a
				// document whose file has the document extension always asks for a new name.
				if (inUseFile == null || !inUseFile.canWrite() || (inUseExt != null && !inUseExt.equals(fileExtension))) {
					String name = MiscIO.getFileNameWithoutSuffix(docEditor.getDocument().getRoot().getName());
					
					// If no directory has been remembered for the save-as dialog title, it is
					// seeded from the directory of the general save dialog.
					if (MiscFileDialog.getDefaultDirectory(Strings.Get("saveSiteAs")) == null) {
						MiscFileDialog.setDefaultDirectory(Strings.Get("saveSiteAs"), MiscFileDialog.getDefaultDirectory(Strings.Get("IO.DefaultSaveFileDialogTitle")));
					}
						File destination = null;
						final String forName = name;
						// The dialog runs on the event thread through invokeAndWait, because this
						// method is normally reached from requestSave's worker thread. It opens in
						// the frame's default save directory for this extension and keeps the
						// current file's name.
						destination = MiscAWT.invokeAndWait(new MiscAWT.Invocation<File>() {
							@Override
							public File invoke() {
								ApplicationFrame<?> appFrame = docEditor.getRootFrame();
								File currentFile = getFile();
								File dir = appFrame.getDefaultSaveDirectory(currentFile, fileExtension);
								if (dir != null && currentFile != null) {
									currentFile = new File(dir, currentFile.getName());
								}
								return MiscFileDialog.saveFileDialog(currentFile, appFrame, Strings.Get("saveSiteAs"), forName, fileExtension, false);
							}
						});
					
					System.out.println("Saving: MiscIO return " + destination);
					// A null result means the user closed the dialog; the UserCancelledException
					// is caught below, which restores the original file.
					if (destination == null) {
						throw new UserCancelledException();
					}
					inUseFile = destination;
				}
				System.out.println("Saving to " + inUseFile.getAbsolutePath());
				// Any lock this editor holds on the target is released before writing, since the
				// target may be the file it already has locked.
				docEditor.setFileLocking(inUseFile, false);
				
				// A caller's task is shown again and reused; otherwise a new progress task is
				// created here.
				if (taskDescription == null) {
					taskDescription = appFrame.createTaskDescription(Strings.Get("savingSiteProgressMessage"), Strings.Get("savingSiteProgressTitle"));
				} else {
					appFrame.showTaskDescription(taskDescription);
				}
				taskDescription.addPropertyChangeListener(new CollaborationHost.CollaborationSaveTaskListener(appFrame));	

				taskDescription.setIndeterminate(false);
				// Frame state such as ruler visibility is stored on the root before serializing,
				// so it is written with the document.
				docEditor.formatForSave(docEditor.getDocument().getRoot(), taskDescription);
				
				XMLSaxDocumentWrapper wrapper = new XMLSaxDocumentWrapper(docEditor.getDocument().getRoot(), inUseFile.getName(), inUseFile.getPath());
				// The whole root tree is written to the chosen file, with previews of all canvases
				// embedded, and progress is reported to the task.
				XMLZipSaxWriter writer = new XMLZipSaxWriter(inUseFile, 
															 wrapper, 
															 MetaInfo.EmbeddedPreviews.ALL_CANVASES
					);
				writer.setTaskDescription(taskDescription);
				writer.run();
				// setFile moves the lock from the old file to the new one and renames the editor
				// when the model is active.
				if (isPrimaryDocType) {
					setFile(inUseFile);
				}
				RecentDocumentList.get().documentOpened(inUseFile, System.currentTimeMillis());
				taskDescription.finish();
			} catch (UserCancelledException e) {
				// setFile ignores an equal file, so this does nothing if the file never changed;
				// otherwise it unlocks the new file and locks the original again.
				setFile(originalFile);
				throw e;
			} catch (FileLockException e) {
				setFile(originalFile);
				throw e;				
			} catch (Exception e) {
				// is permission error?
				boolean showError = true;
				// The error is matched on its exact message text. Clearing taskDescription lets
				// the retry create its own task and keeps the finally block from finishing it.
				// Choosing OK repeats the whole save, and Cancel falls through to the rethrow
				// below.
				if (e instanceof IOException && "Permission denied".equals(e.getMessage())) {
					taskDescription = null;
					int option = QDialog.showDialog(appFrame, Strings.Get("ErrorManager.DialogTitle"), QDialog.ERROR_MESSAGE, QDialog.createContentPanel(null, Strings.Get("XMLZipWriter.CopyTempFileError", inUseFile.getName()), null, false), null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
					// The dialog has already told the user about the failure, so the generic error
					// dialog is skipped, but the error is still logged and rethrown.
					showError = false; 
					if (option == DialogFooter.OK_OPTION) {
						save(taskDescription, fileExtension, copy);
						return;
					}
				}
				// For every other failure the original file is restored, and the error is reported,
				// logged and rethrown so callers do not treat the save as done.
				setFile(originalFile);
				if (showError) {
					ErrorDialog.show(Strings.Get("saveError") + " " + e.getLocalizedMessage());
				}
				ErrorManager.println(e);
				// Other exception types are wrapped so that the method keeps its IOException
				// signature.
				if (e instanceof IOException) {
					throw (IOException)e;
				}
				throw new IOException(e);
			} finally {
				if (taskDescription != null) {
					taskDescription.finish();
				}
				// The lock released at the start is usually no longer valid, so getFile() is
				// locked again. After a primary save that is the newly written file.
				if (wasLocked) {
					if (fileLock != null && fileLock.isValid()) {
						// lock is still valid
					} else {
						docEditor.setFileLocking(getFile(), true);						
					}
				}
			}
		}
		
		/**
		 * Reverting needs a file and a local collaboration group.
		 */
		@Override
		public boolean canRevert() {
			return getFile() != null && docEditor.getCollaborationGroup().isLocal();
		}

		/**
		 * The lock is released so the loader can read the file. The file is reloaded through the
		 * frame as an OpenFileJob, and the lock is taken again even if loading fails.
		 */
		@Override
		public void revertTo(TaskDescription taskDescription) throws IOException {
			File file = getFile();
			ApplicationFrame<?> appFrame = docEditor.getRootFrame();
			docEditor.setFileLocking(file, false);
			
			try {
				appFrame.load(new OpenFileJob(file, true));
			} finally {
				docEditor.setFileLocking(file, true);
			}
		}
	}
	/**
	 * Always has K12Share as a destination, but may also write a local
	 * temporary file when one is required.
	 */
	public static class K12ShareSaveModel extends AbstractSaveModel {
		/**
		 * file is a local copy written only when requireFile is set. showFeedback is cleared after
		 * the first successful save, so later saves to the same project stay silent.
		 */
		private File file;
		private boolean showFeedback = true;
		/**
		 * Once set, by requireFile() or by save, this flag is never cleared, so every later save
		 * also writes the local copy.
		 */
		private boolean requireFile = false;
		protected K12ShareProjectLocation currentK12ShareProject = null;
		
		public K12ShareSaveModel(DocumentEditor docEditor, K12ShareProjectLocation loc, boolean showSaveFeedback) {
			super(docEditor);
			this.showFeedback = showSaveFeedback;
			setK12ShareProject(loc);
		}
		
		/**
		 * Defined only when a project has been chosen and that project location still exists.
		 */
		@Override
		public boolean isDefined() {
			return currentK12ShareProject != null && currentK12ShareProject.exists();
		}
		
		@Override 
		public boolean isOwner() {
			return true;
		}
		
		@Override
		public SaveDestination getDestinationType() {
			return SaveDestination.K12Share;
		}
		public void requireFile() {
			requireFile = true;
		}
		/**
		 * Reverting needs a chosen project and a local collaboration group.
		 */
		@Override
		public boolean canRevert() {
			return getK12ShareProject() != null && docEditor.getCollaborationGroup().isLocal();
		}

		/**
		 * Reloads the chosen project through the frame as an OpenLocationJob.
		 */
		@Override
		public void revertTo(TaskDescription taskDescription) throws IOException {
			K12ShareProjectLocation loc = getK12ShareProject();
			ApplicationFrame<?> appFrame = docEditor.getRootFrame();
			
			appFrame.load(new OpenLocationJob(loc, true));
		}

		/**
		 * On collection, any lock held on the local copy is dropped.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			docEditor.destroyFileLock(file, true);
		}
		public K12ShareProjectLocation getK12ShareProject() {
			return currentK12ShareProject;
		}
		/**
		 * Returns false when both the old and the new project are null or they are equal, and true
		 * when the project changed; the editor is renamed only if the model is active.
		 */
		public boolean setK12ShareProject(K12ShareProjectLocation loc) {
			if (currentK12ShareProject == null && loc == null) {
				return false;
			}

			if (currentK12ShareProject != null && loc != null && currentK12ShareProject.equals(loc)) {
				return false;
			}
			currentK12ShareProject = loc;
			refreshName();
			return true;
		}

		public File getFile() {
			return file;
		}
		
		/**
		 * Registers the project as open with the share location browser on activation and
		 * unregisters it on deactivation, then refreshes the editor name.
		 */
		@Override
		public void setActive(boolean b) {
			super.setActive(b);
			if (currentK12ShareProject != null) {
				if (b) {
					MyK12ShareLocationBrowserUI.addCurrentlyOpenProject(currentK12ShareProject);
				} else {
					MyK12ShareLocationBrowserUI.removeCurrentlyOpenProject(currentK12ShareProject);
				}
			}
			refreshName();
		}
		
		/**
		 * The editor name is the project's name with its suffix removed.
		 */
		private void refreshName() {
			if (currentK12ShareProject != null && active) {
				String name = currentK12ShareProject.getName();
				name = MiscIO.getFileNameWithoutSuffix(name);
				docEditor.setName(name);
			}
		}
		
		/**
		 * Saves without requesting a local copy, although save still writes one for a group this
		 * user does not own.
		 */
		@Override
		public void save(TaskDescription taskDescription, String fileExtension, boolean asCopy) throws IOException {
			save(taskDescription, fileExtension, asCopy, false);
		}
		/**
		 * Chooses a project if needed, writes the document there with its extension changed, and
		 * optionally writes a local temporary copy. It then marks the actions saved and records
		 * the project as open. A primary save also adopts the project as this model's target.
		 */
		public void save(TaskDescription taskDescription, String fileExtension, boolean asCopy, boolean includeLocalFile) throws IOException {
			// A local copy is always written when asked for, and also when the collaboration group
			// is not owned by this user.
			if (includeLocalFile || !docEditor.getCollaborationGroup().isSelfOwned()) {
				requireFile = true;
			}

			ApplicationFrame<?> appFrame = docEditor.getRootFrame();
			DocumentFileExtension ext = appFrame.getDocumentFileExtension();
			String[] suffixes = ext.getSupportedExtensions(true);

			// Directories pass only when their own names match a supported suffix, so document
			// folders show up as choices; plain files go through the normal suffix filter.
			IOLocationFilter shareFilter = new SuffixIOLocationFilter(suffixes, true, false) {
				@Override
				public IOLocation filter(IOLocation a) {
					if (a.isDirectory()) {
						String name = a.getName();
						if (suffixMatches(name)) {
							return a;
						} else {
							return null;
						}
					} else {
						return super.filter(a);
					}
				};
			};
			// Runs when the share save fails and offers to save to a local file instead; answering
			// yes (0) starts a non-blocking save-as to a file.
			ActionListener failureHandler = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ApplicationFrame<?> appFrame = docEditor.getRootFrame();
					String text = Strings.Get("WebBlender.SaveToK12Share.FailureMessage");
					String title = Strings.Get("ErrorManager.DialogTitle");
					int i = MessageDialog.showQuestionDialog(appFrame, text, MessageDialog.YES_NO_OPTIONS, title);
					if (i == 0) {
						docEditor.requestSaveAs(false, SaveDestination.File); // saveAs call.
					}
				}
			};

			K12ShareProjectLocation inUseLocation = getK12ShareProject();
			// A copy, or a first save, asks for a project. Authentication is attempted first, and
			// the save is treated as cancelled if the user is still not authenticated or closes
			// the chooser.
			if (asCopy || inUseLocation == null) {
				if (!IOLocationFactory.isK12ShareAuthenticated()) {
					IOLocationFactory.doK12ShareAuthentication(appFrame, null);
				}
				if (!IOLocationFactory.isK12ShareAuthenticated()) {
					throw new UserCancelledException();
				}
				IOLocation projectLocation = MyK12ShareLocationPane.showDialog(appFrame, shareFilter, MyK12ShareLocationPane.Mode.SAVEAS, appFrame, docEditor, docEditor.getName(), fileExtension, failureHandler);
				if (projectLocation == null) {
					throw new UserCancelledException();
				}	
				inUseLocation = (K12ShareProjectLocation)projectLocation; 
			} 
			// A null extension counts as the primary document type.
			boolean isPrimaryDocType = fileExtension == null || fileExtension.equals(ext.getDocumentExtension());
			
			// htmlLocation is the same object as inUseLocation, so the default flag and extension
			// set here also apply to the location that is saved and later adopted. For an
			// application named "App" and extension "x", the extension becomes
			// "app.x.native.html".
			K12ShareProjectLocation htmlLocation = inUseLocation;
			htmlLocation.setDefault(false);
			String nativeExtension = Application.getApplicationName().toLowerCase() + "."+fileExtension+".native.html";
			htmlLocation.setExtension(nativeExtension);
			Document doc = docEditor.getDocument();
			// This runs before the task is created, so taskDescription may still be null here.
			docEditor.formatForSave(doc.getRoot(), taskDescription);

			XMLSaxDocumentWrapper xmlSerializable = new XMLSaxDocumentWrapper(doc.getRoot(), htmlLocation.getName(), htmlLocation.getPath());
			if (taskDescription == null) {
				taskDescription = appFrame.createTaskDescription(Strings.Get("savingSiteProgressMessage"), Strings.Get("savingSiteProgressTitle"));
			} else {
				appFrame.showTaskDescription(taskDescription);
			}
			taskDescription.addPropertyChangeListener(new CollaborationHost.CollaborationSaveTaskListener(appFrame));	

			try {
				System.out.println("K12ShareSaveModel saving to: " + inUseLocation);
				// The nested step gets an unfinishable mirror of the task, so it cannot finish the
				// outer task early; the base saveToK12Share throws, so a subclass has to provide
				// it.
				docEditor.saveToK12Share(xmlSerializable,
										 inUseLocation, 
										 showFeedback,
										 taskDescription.createUnfinishableMirror());
				
				taskDescription.checkCancellation();
				
				if (requireFile) {
					// Each save deletes the previous local copy and writes a new temp file through
					// a separate FileSaveModel. That model is never activated, so it does not
					// rename the editor.
					if (file != null) {
						file.delete();
					}
					file = FileManager.createTempFile(-1, null, "saved", "tmp", true);
					if (verbose) {
						System.out.println("K12ShareSaveModel saving supplemental copy to: " + file);
					}
					FileSaveModel fsm = new FileSaveModel(docEditor, file);
					fsm.save(taskDescription.createUnfinishableMirror(), "tmp", false);
				} else {
					if (verbose) {
						System.out.println("K12ShareSaveModel not saving a supplemental file");
					}
				}
				taskDescription.checkCancellation();
				showFeedback = false; // updates are silent.
				
				docEditor.getActionManager().savePerformed();

				// Only a primary save moves the open-project registration from the old project to
				// the new one and adopts it; the saved location is registered as open either way.
				if (isPrimaryDocType) {
					MyK12ShareLocationBrowserUI.removeCurrentlyOpenProject(currentK12ShareProject);
					setK12ShareProject(inUseLocation);
				}
				MyK12ShareLocationBrowserUI.addCurrentlyOpenProject(inUseLocation);
			} finally {
				// A cancelled task is left unfinished.
				if (!taskDescription.isCancelled()) {
					taskDescription.finish();
				}
			}
		}

		
	}
	
	/**
	 * Base implementation; K12ShareSaveModel.save calls this, so editors that support the share
	 * destination must override it.
	 */
	public void saveToK12Share(XMLSaxDocumentWrapper xmlSerializable, 
							   K12ShareProjectLocation htmlLocation, 
							   boolean showFeedback, 
							   TaskDescription taskDescription) {
		throw new UnsupportedOperationException();
	}
	/**
	 * Used by participants other than the owner of the collaborative
	 * document; saving asks the owner to perform the save.
	 */
	public static class CollaborationMirrorSaveModel extends AbstractSaveModel {
		/**
		 * Name shown for the editor while this model is active.
		 */
		String name;
		public CollaborationMirrorSaveModel(DocumentEditor docEditor, String name) {
			super(docEditor);
			this.name = name;
			refreshName();
		}
		private void refreshName() {
			if (active) {
				docEditor.setName(name);
			}
		}
		@Override
		public SaveDestination getDestinationType() {
			return SaveDestination.Collaboration;
		}
		@Override
		public boolean isDefined() {
			return true;
		}
		@Override
		public boolean isOwner() {
			return false;
		}
		/**
		 * Asks the document owner to save. The request's queueID is registered with the client, a
		 * "DO_SAVE" message carrying the task is sent, and the method then polls every 150 ms
		 * until the client reports a matching save task and that task finishes. taskDescription
		 * must be non-null because its queueID is read first. The queueID is unregistered in the
		 * finally block even when the wait is cancelled.
		 */
		@Override
		public void save(TaskDescription taskDescription, String fileExtension, boolean asCopy) {
			final ApplicationFrame<?> appFrame = docEditor.getRootFrame(); 
			CollaborationService  collaborationService = docEditor.getRootFrame().getCollaborationService();
			final CollaborationClient client = (CollaborationClient)collaborationService;
			final CollaborationGroup collaborationGroup = docEditor.getCollaborationGroup();
			
			client.addSaveQueueID(taskDescription.getValue("queueID"));
			try {
				CollaborationMessage.CollaborationSaveMessage saveMsg = null;
				try {
					// A failure to send is only printed; the loop below still waits for a save
					// task.
					saveMsg = new CollaborationMessage.CollaborationSaveMessage(appFrame.getCollaborationGroup().getSelf(), null, "DO_SAVE", null,taskDescription);
					appFrame.getCollaborationGroup().sendMessage(saveMsg);
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
				TaskDescription activeTask = null;
				while (activeTask == null || !activeTask.isFinished()) {
					// Cancellation is checked on every pass, which gives the user a way out if no
					// save task ever arrives.
					taskDescription.checkCancellation();
					try {
						Thread.sleep(150);
					} catch (Exception e) {
						// ignore interrupts.
					}
					if (activeTask == null) {
						activeTask = client.getSaveTask(taskDescription);
						if (activeTask != null) {
							// forward a cancellation of the save task to the group
							activeTask.addPropertyChangeListener(new PropertyChangeListener() {
								// Forwards a local cancel to the group as a "SAVE_UPDATE" message.
								// Nothing is sent when the client has no matching task or that
								// task is already cancelled, so the same cancel is not sent twice.
								public void propertyChange(PropertyChangeEvent e) {
									if ("cancelled".equals(e.getPropertyName())) {
										TaskDescription task = (TaskDescription)e.getSource();
										TaskDescription abstractTask = client.getSaveTask(task);
										if (abstractTask == null || abstractTask.isCancelled()) {
											return;
										}
										if (task.isCancelled()) {
											CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(collaborationGroup.getSelf(), null, "SAVE_UPDATE", null,task);
											try {
												collaborationGroup.sendMessage(cancelMsg);
											} catch (CollaborationException e2) {
												e2.printStackTrace();
											}
										}
									}
								}
							});
							// The first time the task appears, it is shown in the save dialog and
							// in the frame's task list.
							appFrame.getDefaultFeedbackManager().showSaveTaskInDialog(activeTask);
							appFrame.showTaskDescription(activeTask);
						}
					}
				}
			} finally {
				client.removeSaveQueueID(taskDescription.getValue("queueID"));
			}
		}
		
		@Override
		public boolean canRevert() {
			return false;
		}
		
		@Override
		public void revertTo(TaskDescription taskDescription) throws IOException {
			throw new TechnicalException();
		}
		
		/**
		 * Deactivating this model closes the collaboration group, unless it is null or a local
		 * group.
		 */
		@Override
		void setActive(boolean b) {
			super.setActive(b);
			if (!b) {
				try {
					CollaborationGroup cg = docEditor.getCollaborationGroup();
					if (cg != null && !((cg instanceof LocalCollaborationGroup))) {
						cg.close();
					}
				} catch (CollaborationException e) {
					e.printStackTrace();
				}
			}
			refreshName();
		}

	}
	
	/**
	 * Lock tracing defaults to on when there are no roaming preferences or the key is unset.
	 */
	protected static final boolean debugLocking = 
		PreferenceManager.roaming == null ? 
			true : 
			PreferenceManager.roaming.getBoolean("fileLockingOutput", true);

	/**
	 * Read only by getFileLock; when false, getFileLock reports no lock for any file.
	 */
	protected static final boolean lockingEnabled = 
		PreferenceManager.roaming == null ? 
			true : 
			PreferenceManager.roaming.getBoolean("fileLockingEnabled", true);
	
	/**
	 * Shared by all editors; getName uses it to number untitled documents.
	 */
	static int untitledCtr = 1;
	
	private ActionManager actionManager;
	private Document document;
	private DocumentManager manager;
	private PreferenceManager preferences;
	private List<PropertyChangeListener> propertyListeners;
	private Repaintable repaintable;
	private SelectionModel selectionModel;
	private WatchableProperties table;
	private String name;
	private VisualCanvasPanel vcp;
	AbstractSaveModel saveModel;
	
	/**
	 * setDocument attaches the back-reference to the document. The initial FileSaveModel with no
	 * file is installed last, because activating it calls back into this editor.
	 */
	public DocumentEditor(Document d, 
						  DocumentManager documentManager, 
						  SelectionModel selectionModel, 
						  ActionManager am, 
						  PreferenceManager pm, 
						  Repaintable r, 
						  File f, 
						  VisualCanvasPanel vc) {
		this.selectionModel = selectionModel;
		this.manager = documentManager;
		this.actionManager = am;
		this.preferences = pm;
		setRepaintable(r);
		setDocument(d);
		setVisualCanvasPanel(vc);
		setSaveModel(new FileSaveModel(this, null));
	}
	/**
	 * @return true if the save model was changed, false otherwise.
	 */
	public boolean setSaveModel(AbstractSaveModel other) {
		// The same instance returns false without reactivating it. Otherwise the old model is
		// deactivated before the new one is activated, so a file lock or open-project registration
		// is handed over in that order; null is allowed and leaves no model.
		if (other == saveModel) {
			return false;
		}
		if (saveModel != null) {
			saveModel.setActive(false);
		}
		saveModel = other;
		if (saveModel != null) {
			saveModel.setActive(true);
		}
		return true;
	}
	public AbstractSaveModel getSaveModel() {
		return saveModel;
	}
	/**
	 * Adds a Listener that will be notified when client code changes the map.
	 * 
	 * @param listener
	 */
	public void addChangeListener(ChangeListener listener) {
		// The property table is created on first use, by this method or by set.
		if (table == null) {
			table = new WatchableProperties();
		}
		table.addChangeListener(listener);
	}
	/**
	 * Saves the document.
	 * 
	 * This will save as a native document. For more control, use 
	 * {@link DocumentEditor#requestSave(boolean, SaveDestination)} instead.
	 */
	public boolean save() throws Exception {
		// Blocking save to the current model's destination with the document extension. It returns
		// true when no unsaved changes remain, and returns false if an exception was printed.
		try {
			requestSave(true);
			return !isDirty();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @return true if the close request was intercepted by the save model.
	 */
	public boolean handleCloseRequest() {
		if (saveModel != null) {
			return saveModel.handleCloseRequest();
		}
		return false;
	}
	
	/**
	 * Backed by a Vector and synchronized; a listener that is already registered is not added
	 * twice.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (propertyListeners == null) {
			propertyListeners = new Vector<PropertyChangeListener>();
		}
		if (propertyListeners.contains(l)) {
			return;
		}
		propertyListeners.add(l);
	}
	/**
	 * Returns defaultValue when the key is missing or maps to null, but returns null before the
	 * table exists. The unchecked cast means a wrong T only fails in the caller, with a
	 * ClassCastException.
	 */
	public <T> T get(Object key, T defaultValue) {
		if (table == null) {
			return null;
		}
		Object obj = table.get(key);
		if (obj == null) {
			return defaultValue;
		} else {
			return (T)obj;
		}
	}
	public ActionManager getActionManager() {
		return actionManager;
	}
	public VisualCanvas getCanvas() {
		if (vcp !=  null) {
			return vcp.getCanvas();
		}
		return null;
	}
	/**
	 * The canvases of the document.
	 */
	public VisualCanvas[] getAllCanvases() {
		// With no canvas group the result is an empty array, not null.
		VisualCanvasGroup group = getVisualCanvasGroup();
		if (group != null) {
			return group.getAllCanvases();
		} 
		return new VisualCanvas[]{};
	}

	public CollaborationGroup getCollaborationGroup() {
		if (actionManager == null) {
			return null;
		} else {
			return actionManager.getCollaborationGroup();
		}
	}
	public Document getDocument() {
		return document;
	}
	public DocumentManager getDocumentManager() {
		return manager;
	}
	/**
	 * Returns the editor's name
	 * @return the  name of the document
	 */
	public String getName() {
		// Names an untitled document lazily. While the counter is 1 it gets the plain untitled
		// label; at a higher counter the number is appended and the counter goes up by one.
		if (name == null) {
			if (untitledCtr == 1) {
				setName(Strings.Get("FileDocumentEditor.UntitledDocument"));
			} else {
				setName(Strings.Get("FileDocumentEditor.UntitledDocument") + " " + untitledCtr++);
			}
		}
		return name;
	}

	/**
	 * Gets the page given by index (0-based).
	 */
	public VisualComponent[] getPage(int index) {
		// The root, or the first child of an animation root, decides the layout. A single canvas
		// ignores the index, a group looks the index up, and any other node type throws.
		Document doc = getDocument();
		if (doc == null) {
			return null;
		}
		
		DocumentNode node = doc.getRoot();
		if (node instanceof VisualTreeAnimation) {
			VisualTreeAnimation tree = (VisualTreeAnimation)node;
			node = tree.getChildAt(0);
		}
		// setup target
		VisualCanvas canvas;
		if (node instanceof VisualCanvas) {
			canvas = (VisualCanvas)node;
		} else if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			canvas = vcg.getCanvas(index);
		} else {
			throw new RuntimeException("unrecognize document type (" + node.getClass().getName() + ")");
		}
		return getPage(canvas);
	}

	/**
	 * The canvas sits at index 0 and its children follow; a canvas with 3 children gives an array
	 * of length 4.
	 */
	protected VisualComponent[] getPage(VisualCanvas canvas) {
		int childCount = canvas.getChildCount();
		VisualComponent contents[] = new VisualComponent[childCount + 1];
		contents[0] = canvas;
		for (int i=0; i<childCount; i++) {
			contents[i + 1] = (VisualComponent)canvas.getChildAt(i);
		}
		return contents;
	}

	/**
	 * Zero with no document, 1 for a single canvas, otherwise the group's canvas count; unknown
	 * root types throw.
	 */
	public int getPageCount() {
		Document doc = getDocument();
		if (doc == null) {
			return 0;
		}
		
		DocumentNode node = doc.getRoot();
		if (node instanceof VisualTreeAnimation) {
			VisualTreeAnimation tree = (VisualTreeAnimation)node;
			node = tree.getChildAt(0);
		}
		if (node instanceof VisualCanvas) {
			return 1;
		} else if (node instanceof VisualCanvasGroup) {
			VisualCanvasGroup vcg = (VisualCanvasGroup)node;
			return vcg.getCanvasCount();
		} else {
			throw new RuntimeException("unrecognize document type (" + node.getClass().getName() + ")");
		}
	}
	
	/**
	 * The tallest page wins; with no pages the result is 0.
	 */
	public int getPageHeight() {
		int height = 0;
		for (int i=0; i<getPageCount(); i++) {
			height = Math.max(getPageHeight(i), height);
		}
		return height;
	}

	/**
	 * Filters the page to its root objects and takes the largest height of the canvases they
	 * belong to.
	 */
	public int getPageHeight(int pageIndex) {
		VisualComponent page[] = getPage(pageIndex);
		page = DocumentNodeUtils.filterRootObjects(page);
		int height = 0;
		for (int i=0; i<page.length; i++) {
			height = Math.max(page[i].getCanvas().getHeight(), height);
		}
		return height;
	}
	/**
	 * Lists each page where vc is a page member or a descendant of one, once per page because of
	 * the break. A component on pages 0 and 2 gives [0, 2].
	 */
	public int[] getPageIndexForComponent(VisualComponent vc) {
		Vector<Integer> pages = new Vector<Integer>();
		for (int i=0; i<getPageCount(); i++) {
			VisualComponent page[] = getPage(i);
			for (int j=0; j<page.length; j++) {
				if (page[j] == vc || page[j].isAncestorOf(vc)) {
					pages.add(new Integer(i));
					break;
				}
			}
		}
		int a[] = new int[pages.size()];
		for (int i=0; i<pages.size(); i++) {
			a[i] = pages.get(i);
		}
		return a;
	}
	/**
	 * Returns the name of the first canvas in the page array, which is normally the page canvas at
	 * index 0.
	 */
	public String getPageName(int index) {
		VisualComponent components[] = getPage(index);
		for (int i=0; i<components.length; i++) {
			if (components[i] instanceof VisualCanvas) {
				return components[i].getName();
			}
		}
		return null;
	}
	/**
	 * Dropping the save model deactivates it, which releases a file model's lock.
	 */
	public void reset() {
		actionManager.reset();
		setSaveModel(null);
	}

	/**
	 * The widest page wins; with no pages the result is 0.
	 */
	public int getPageWidth() {
		int width = 0;
		for (int i=0; i<getPageCount(); i++) {
			width = Math.max(getPageWidth(i), width);
		}
		return width;
	}

	/**
	 * Filters the page to its root objects and takes the largest width of the canvases they belong
	 * to.
	 */
	public int getPageWidth(int pageIndex) {
		VisualComponent page[] = getPage(pageIndex);
		page = DocumentNodeUtils.filterRootObjects(page);
		int width = 0;
		for (int i=0; i<page.length; i++) {
			width = Math.max(page[i].getCanvas().getWidth(), width);
		}
		return width;
	}

	public PreferenceManager getPreferenceManager() {
		return preferences;
	}
	public Repaintable getRepaintable() {
		return repaintable;
	}
	public ApplicationFrame<?> getRootFrame() {
		if (manager == null) {
			return null;
		}
		return (ApplicationFrame<?>)manager.getRootFrame();
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Assumes the first child of an animation root is a canvas group; any other root gives null. A
	 * document must be set.
	 */
	public VisualCanvasGroup getVisualCanvasGroup() {
		DocumentNode root = getDocument().getRoot();
		if (root instanceof VisualTreeAnimation) {
			return (VisualCanvasGroup)root.getChildAt(0);	
		} else if (root instanceof VisualCanvasGroup) {
			return (VisualCanvasGroup)root;	
		} else {
			return null;
		}
	}
	
	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}
	public boolean isDirty() {
		if (actionManager == null) {
			return false;
		}
		return actionManager.isDirty();
	}
	
	public void release() {
		// The canvas panel lets go of the canvas first, as a closed project's does, so the panel
		// no longer caches or draws a disposed document.
		if (vcp != null) {
			// After release the editor cannot be used: the document, manager and action manager
			// are gone.
			vcp.setCanvas(null);
		}
		document.dispose();
		document = null;
		manager = null;
		if (actionManager != null) {
			actionManager.release();
			actionManager = null;
		}
		preferences = null;
		repaintable = null;
		table = null;
		// Deactivates the save model last, which for a file model releases the file lock through
		// setFileLocking.
		setSaveModel(null);
	}
	
	/**
	 * Removes the given Listener from the Map.
	 * 
	 * @param listener
	 */
	public void removeChangeListener(ChangeListener listener) {
		table.removeChangeListener(listener);
	}
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (propertyListeners == null) {
			return;
		}
		propertyListeners.remove(l);
	}
	/**
	 * Stores the given value under the key, or removes the key when the value
	 * is null. Property listeners are notified when the value changes.
	 * 
	 * @param key
	 * @param newValue
	 * @return true if the stored value changed.
	 */
	public boolean set(Object key, Object newValue) {
		// set("a", 1) on a new key returns true, set("a", 1) again returns false because equals
		// matches, and set("a", null) removes the key and returns true. Listeners hear only
		// changes, named by key.toString(). A listener that throws is printed, and the remaining
		// listeners still run.
		if (table == null) {
			table = new WatchableProperties();
		}
		
		Object oldValue = null;
		boolean returnValue = false;
		if (newValue == null) {
			if (table.containsKey(key)) {
				oldValue = table.remove(key);
				returnValue = true;
			}
		} else if (table.containsKey(key)) {
			oldValue = table.get(key);
			table.put(key, newValue);
			returnValue = !oldValue.equals(newValue);
		} else {
			table.put(key, newValue);
			returnValue = true;
		}
		
		if (returnValue && propertyListeners != null) {
			for (PropertyChangeListener l : propertyListeners) {
				try {
					l.propertyChange(new PropertyChangeEvent(this, key.toString(), oldValue, newValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return returnValue;	
	}
	public void setCollaborationGroup(CollaborationGroup group) {
		actionManager.setCollaborationGroup(group);
	}
	
	/**
	 * The same document returns false. The editor is stored through a WeakReference, so the
	 * document does not keep the editor alive; a null document fails at setTransientValue.
	 */
	public boolean setDocument(Document d) {
		if (d == document) {
			return false;
		}
		document = d;
		WeakReference<DocumentEditor> ref = new WeakReference<DocumentEditor>(this);
		document.setTransientValue("docEditor", ref);
		return true;
	}
	
	/**
	 * At most one lock per file, each a shared lock over the whole file.
	 */
	private Map<File, FileLock> fileLocks = new HashMap<File, FileLock>();
	
	/**
	 * On collection, the editor's references are released first, then every recorded file lock is
	 * dropped.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
		for (Iterator<File> i=fileLocks.keySet().iterator(); i.hasNext();) {
			File f = i.next();
			destroyFileLock(f, true);
			i.remove();
		}
	}
	
	/**
	 * Returns the recorded lock, or null when locking is disabled, the file is null or not
	 * writable, or no lock is recorded.
	 */
	protected synchronized FileLock getFileLock(File file) {
		if (!lockingEnabled) {
			return null;
		}
		if (file == null) {
			return null;
		}
		if (!file.canWrite()) {
			return null;
		}
		return fileLocks.get(file);
	}
	
	/**
	 * Locking first discards any lock already held on the file and then creates a new one,
	 * returning whether that worked. Unlocking returns destroyFileLock's result, which is true
	 * when no lock was held.
	 */
	protected synchronized boolean setFileLocking(File file, boolean lock) { 
		if (debugLocking) {
			String filePath = file == null ? null : file.getAbsolutePath();
			System.out.println("setFileLocking( "+filePath+", "+lock+"), and fileLocks.contains(file): " + fileLocks.containsKey(file));	
		}
		if (lock) {
			destroyFileLock(file, true); 				
			return createFileLock(file) != null; 
		} else { 
			return destroyFileLock(file, false); 
		} 
	}

	/**
	 * Stores whether the frame's rulers are visible on the document root; subclasses may add more
	 * state before a save.
	 */
	protected void formatForSave(DocumentNode node, TaskDescription taskDescription) {
		ApplicationFrame<?> appFrame = getRootFrame();
		getDocument().getRoot().setValue("rulersVisible", new Boolean(appFrame.areRulersVisible()));
	}
	
	/**
	 * Opens template files read-only and others read-write, because a shared lock needs only a
	 * readable channel. On success the lock is recorded in the map by the finally block. On
	 * failure the file is closed, any recorded lock is dropped, and null is returned.
	 */
	private FileLock createFileLock(File file) {
		if (file == null) {
			return null;
		}
		if (debugLocking) {
			System.out.println("createFileLock():");
		}
		RandomAccessFile raf = null;
		FileLock fileLock = null;
		try {
			boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
			if (isTemplate) {
				raf = new RandomAccessFile(file, "r");
			} else {
			 	raf = new RandomAccessFile(file, "rw");
			}
			if (debugLocking) {
				System.out.println("\tconstructed raf for \"" + file.getAbsolutePath() + "\"");
			}
			// tryLock does not wait; a null result means another process holds an overlapping
			// lock, and it is turned into an IOException below.
			fileLock = raf.getChannel().tryLock(0, Long.MAX_VALUE, true);
			if (debugLocking) {
				System.out.println("\tfileLock constructed: " + (fileLock != null));	
			}
			if (fileLock == null) {
				throw new IOException("failed to lock " + file.getAbsolutePath());
			}
			return fileLock;
		} catch (IOException e) {
			ErrorManager.println(e);
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e2) {}
			}
			destroyFileLock(file, true);
			fileLock = null;
			return null;
		} finally {
			if (fileLock != null) {
				fileLocks.put(file, fileLock);	
			}
		}
	}
	
	/**
	 * Returns true when no lock is recorded. Otherwise it releases the lock and closes its
	 * channel, then opens the file again and briefly takes and releases a blocking shared lock.
	 * With alwaysNullifyLock the map entry is removed even if this fails; without it the entry is
	 * removed only on success. Returns false after any exception.
	 */
	private boolean destroyFileLock(File file, boolean alwaysNullifyLock) {
		FileLock fileLock = fileLocks.get(file);
		if (fileLock == null) {
			return true;
		}
		if (debugLocking) {	
			System.out.println("destroyFileLock(" + alwaysNullifyLock + "):");
		}

		FileChannel channel = (fileLock == null) ? null : fileLock.channel();
		try {
			fileLock.release();
			if (debugLocking) {
				System.out.println("\tfileLock.release called");
			}
	
			channel.close();
			if (debugLocking) {
				System.out.println("\tchannel.close called");
			}

			
			if (file != null) {
				RandomAccessFile raf;
				boolean isTemplate = Tech4Learning.getTech4LearningTemplateFileFilter().accept(file.getParentFile(), file.getName());
				if (isTemplate) {
					raf = new RandomAccessFile(file, "r");
				} else {
				 	raf = new RandomAccessFile(file, "rw");
				}
				channel = raf.getChannel();
				// lock() blocks until a shared lock on the whole file can be taken.
				fileLock = channel.lock(0, Long.MAX_VALUE, true);
				if (debugLocking) {
					System.out.println("\tcreated fileLock");
				}
				fileLock.release();
				if (debugLocking) {
					System.out.println("\treleased fileLock");
				}
			}
			
			if (!alwaysNullifyLock) {
				fileLock = null;	
				fileLocks.remove(file);
			}
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			// Closes the most recently opened channel, which is the reopened one when the file is
			// non-null.
			if (channel != null) {
				try {
					channel.close();
					if (debugLocking) {
						System.out.println("\tchannel.close() called");
					}
				} catch (IOException e) {
					ErrorManager.println(e);
				}
			}
			if (alwaysNullifyLock) {
				fileLock = null;	
				fileLocks.remove(file);
			}
		}
		return false;
	}
	
	/**
	 * Sets the name and copies a non-null name onto the document root. Returns false when both the
	 * old and the new name are null. When both are non-null it returns whether they are equal, so
	 * "A" to "A" gives true and "A" to "B" gives false; all other cases give true.
	 */
	public boolean setName(String s) {
		if (s == null && name == null) {
			return false;
		}
		String oldName = name;
		name = s;
		if (name != null && getDocument() != null) {
			getDocument().getRoot().setName(name);
		}
		if (s != null && oldName != null) {
			return oldName.equals(s);
		}
		return true;
	}
	public boolean isRenameable() {
		return true;
	}
	
	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}
	
	public void setVisualCanvasPanel(VisualCanvasPanel vc) {
		vcp = vc;
	}
	
	/**
	 * A non-blocking call restarts itself on a new thread in blocking mode. The blocking path
	 * checks that the model can revert, asks the user, refreshes the controls and reverts; errors
	 * are only printed.
	 */
	public void requestRevert(boolean blockingCall) {
		if (!blockingCall) { 
			WindowManager.preparingDialog();
			final Thread t = new Thread("Revert-Thread") {
				@Override
			    public void run() {
			        requestRevert(true);
			    } 
			};
            t.start();
			return;
		}

		ApplicationFrame<?> appFrame = getRootFrame();
		AbstractSaveModel m = getSaveModel();
		if (!m.canRevert()) {
			MessageDialog.showErrorDialog(appFrame, Strings.Get("Document.revertError"));
			return;
		}
		boolean canRevert = askToRevert(appFrame);
		if (!canRevert) {
			return;
		}
		appFrame.unselectControls();
		// The controls are brought up to date before the reload starts: the reload replaces the
		// editor on the event thread and updates the controls itself when it is done.
		appFrame.updateControls();
		try {
			// The model reloads the document; the action manager is told about the revert only if
			// that reload does not throw.
			m.revertTo(null);
			actionManager.revertPerformed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the user to confirm reverting the document.
	 */
	public static boolean askToRevert(Frame frame) {
		return MessageDialog.showWarningDialog(frame, Strings.Get("revertWarning"), true);
	}
	
	/**
	 * Saves a copy to a file with the template extension. Because the extension is not the primary
	 * one, the model keeps its current file. Throws TechnicalException when the product has no
	 * template extension.
	 */
	public void requestSaveAsTemplate(boolean blockingCall) {
		if (!blockingCall) {				
			final Thread t = new Thread("Save-Template-Thread") {
				@Override
			    public void run() {
			        requestSaveAsTemplate(true);
			    } 
			};
            t.start();
			return;
		}
		ApplicationFrame<?> appFrame = getRootFrame();
		DocumentFileExtension d = appFrame.getDocumentFileExtension();
		String s = d.getTemplateExtension();
		if (s == null) {
			System.err.println(d);
			throw new TechnicalException("This product does not appear to support templates.");
		}
		requestSave(blockingCall, null, SaveDestination.File, s, true);
	}
	
	public void requestSave(boolean blockingCall) {
		requestSave(blockingCall, null);
	}
	
	/**
	 * Saves with the document extension, not as a copy; a null destination means the current
	 * model's destination.
	 */
	public void requestSave(boolean blockingCall, SaveDestination destination) { 
		ApplicationFrame<?> appFrame = getRootFrame();
		DocumentFileExtension d = appFrame.getDocumentFileExtension();
		String s = d.getDocumentExtension();
		if (s == null) {
			System.err.println(d);
			throw new TechnicalException("unexpected condition");
		}
		requestSave(blockingCall, null, destination, s, false);
	}
	
	/**
	 * Does nothing unless this is a copy, the document is dirty, or the destination changes;
	 * otherwise it only gives feedback. It picks or builds a model, leaves full screen, loads
	 * canvases fully, saves, and on success installs the model and marks the document saved. A
	 * lock failure offers save-as later on the event thread. Cancellation is rethrown and other
	 * errors are printed. Controls, title and full screen are restored in finally.
	 */
	public void requestSave(
		final boolean blockingCall, 
		final TaskDescription taskDescription, 
		final SaveDestination destination, 
		final String fileExtension,
		final boolean asCopy) {

		if (verbose) {
			System.out.println("requestSave( " + blockingCall+ ", " + (taskDescription == null ? "null" : "taskDescription") + ", " + destination+ ", " + fileExtension+ ", " + asCopy + " )");
		}
		
		if (!blockingCall) {
			WindowManager.preparingDialog();
			final Thread t = new Thread("Save-Thread") {
				@Override
			    public void run() {
			        requestSave(true, taskDescription, destination, fileExtension, asCopy);
			    } 
			};
            t.start();
			return;
		}
		
		
		final ApplicationFrame<?> appFrame = getRootFrame();
		DocumentFileExtension ext = appFrame.getDocumentFileExtension();
		final String usedFileExtension = (fileExtension == null) ? ext.getDocumentExtension() : fileExtension;
		AbstractSaveModel saveModel = getSaveModel();
		
		TaskDescription usedTaskDescription = taskDescription;
		SaveDestination usedDestination = destination;
		
		// With no destination given, the current model's type is used, or File when there is no
		// model.
		if (usedDestination == null) {
			usedDestination = saveModel == null ? SaveDestination.File: saveModel.getDestinationType();
		}

		// Audio playback and selected controls are stopped before the document is saved.
		AudioEntryEditor.stopAll();
		appFrame.unselectControls();

		SaveDestination currentDestination = saveModel == null ? null : saveModel.getDestinationType();
		// A clean document asked to save to its current destination, and not as a copy, skips to
		// the feedback branch below.
		if (asCopy || isDirty() || !usedDestination.equals(currentDestination)) {
			// create a save task for feedback about the ongoing save.
			if (usedTaskDescription == null) {
				usedTaskDescription = appFrame.createSaveTask(false);
			}
		
			final boolean isFullscreen = FullScreenWindow.isFullScreen();
			final String myQueueID = usedTaskDescription.getValue("queueID");

			// A task with the same queueID means this save is already running; it is shown in the
			// dialog instead of starting a second save.
			TaskDescription[] tasks = appFrame.getTaskDescriptions();
			for (int i=0; i<tasks.length; i++) {
				// is this save already in progress?
				if (myQueueID.equals(tasks[i].getValue("queueID"))) {
					appFrame.getDefaultFeedbackManager().showSaveTaskInDialog(tasks[i]);
					return; // then display it.
				}
			}

			try {
				System.gc();
				AbstractSaveModel usedSaveModel = saveModel;
				// The current model is reused when its destination matches. Otherwise a fresh one
				// is built, and for Collaboration that throws an exception, which the generic
				// catch prints.
				if (saveModel == null || !saveModel.getDestinationType().equals(usedDestination)) {
					usedSaveModel = usedDestination.create(this);
				}
				// Full screen is dismissed on the event thread, waiting for it to finish; the
				// finally block enters full screen again.
				if (isFullscreen) {
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							FullScreenWindow.dismissFullScreen();
							}
						});
				}
				getDocument().setValue("fullscreen", null);
				// All canvases are fully loaded into the task before the save reads them.
				appFrame.loadCanvasesFully(usedTaskDescription);
				usedSaveModel.save(usedTaskDescription, usedFileExtension, asCopy);
				usedTaskDescription.checkCancellation();

				// A copy made while mirroring a collaboration keeps the mirror model. Every other
				// save installs the used model, which does nothing when it is the same instance,
				// and marks the actions saved.
				if (!(getSaveModel() instanceof CollaborationMirrorSaveModel) || !asCopy) {
					setSaveModel(usedSaveModel);
					getActionManager().savePerformed();
				}
				ActionManager.cleanMemory();
			} catch (FileLockException e) {
				ErrorManager.println(e);
				// Runs later on the event thread; choice index 1 (OK with cancel-first options)
				// starts a non-blocking save-as to a file.
				Runnable askToSaveAsRunnable = new Runnable() {
					public void run() {
						ApplicationFrame<?> frame = getRootFrame();
						String documentName = getName();
						String text = Strings.Get("FileDocumentEditor.fileLockErrorMessage", documentName);
						String title = Strings.Get("ErrorManager.DialogTitle");
						int i = MessageDialog.showQuestionDialog(frame, text, MessageDialog.CANCEL_OK_OPTIONS, title);
						if (i == 1) {
							requestSaveAs(false, SaveDestination.File);
						}
					}
				};
				MiscAWT.invokeLater(askToSaveAsRunnable);
				return;
			} catch (Exception e) {
				// Only cancellation reaches the caller; other errors are printed, and the finally
				// block still runs.
				if (e instanceof UserCancelledException) {
					throw (UserCancelledException)e;
				} else {
					e.printStackTrace();
				}
				return;
			} finally {
				// The task is always finished and the controls and frame title refreshed on the
				// event thread. Full screen is entered again through a method looked up by
				// reflection on the root frame, and a failure there is only logged.
				usedTaskDescription.finish();
				MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
					public void run() {
						appFrame.updateControls();
						appFrame.updateFrameTitle();
					}
				});
				if (isFullscreen) {
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							try {
								Method m = Reflection.getMethod("com.t4l.ib.pixie.PixieFrame", "enterFullscreen", new Class[0]);
								m.invoke(manager.getRootFrame());
							} catch (Exception e) {
								ErrorManager.println(e);
							}
						}
					});						
				}
			}
		} else {
			// nothing to save: give brief feedback or report the finished task
			if (usedTaskDescription == null) {
				// With no task, the frame shows a wait cursor for about 400 ms as brief feedback,
				// then unblocks on the event thread.
				Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
				appFrame.block(waitCursor);
				Thread unblock = new Thread("unblock") {
					@Override
					public void run() {
						try {
							sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MiscAWT.invokeLater(new Runnable() {
							public void run() {
								appFrame.unBlock();
							}
						});
					}
				};
				unblock.start();
			} else {
				// A task given by the caller is finished and reported to the collaboration group
				// as a "SAVE_UPDATE" message, so the requester learns the save is done.
				usedTaskDescription.finish();
				CollaborationMessage.CollaborationSaveMessage cancelMsg = new CollaborationMessage.CollaborationSaveMessage(getCollaborationGroup().getSelf(), null, "SAVE_UPDATE", null, usedTaskDescription);
				try {
					getCollaborationGroup().sendMessage(cancelMsg);
				} catch (CollaborationException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * A save-as is a copy with the default document extension, so a file model always asks for a
	 * new file and then adopts it.
	 */
	public void requestSaveAs(boolean blockingCall, SaveDestination destination) {
		requestSave(blockingCall, null, destination, null, true);	
	}
}
