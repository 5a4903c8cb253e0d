package com.t4l.doc.swing;

import com.google.common.collect.Iterables;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationIOException;
import com.t4l.collaboration.CollaborationUserNotApprovedException;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.collaboration.CollaborationIcons;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.importFiles.ImportFilesDialog;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.SwingWorker;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ApplicationFrame<T extends DocumentNode> 
	extends JFrame 
	implements DocumentOpener, Localizable
{
	protected static final DelegatingCollaborationNetwork collaborationNetwork;

	static
	{
		TrivialCollaborationNetwork network; 
		// The initial network is a placeholder that carries the initialization-incomplete cause.
		// isCollaborationInitialized guards the join and publish calls against it.
		network = new TrivialCollaborationNetwork(new TrivialCollaborationNetwork.Causation("Collaboration.initializationIncomplete"));
		collaborationNetwork = new DelegatingCollaborationNetwork( network );
	}

	//////////////////////////////////////////////////////////////////
	//Collaboration Methods
	//////////////////////////////////////////////////////////////////

	public void joinCollaborationGroup(
			final CollaborationGroupListing listing)
	{
		if (!isCollaborationInitialized()) {
			showCollaborationNetworkNotInitialized();
		} 
		else {
			try {
				// If an editor is already open for this group, it is brought to the front instead
				// of joining the group a second time.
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

						public Object construct()
						{
							td = createTaskDescription(
									Strings.Get("ApplicationFrame.JoinCollaborationGroup.RequestingText", 
											listing.getGroupName()),
											Strings.Get("ApplicationFrame.JoinCollaborationGroup.RequestingTitle"));
							td.setIndeterminate(true);
							try {
								CollaborationGroup result = 
									collaborationNetwork.join(listing, td);
								return result;
							} 
							catch (CollaborationException e) {
								ex = e;
								return null;
							}
						}

						public void finished()
						{
							// A cancelled task drops the result completely. A group that was
							// joined after the user cancelled is never loaded.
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
		// getFrames returns every frame in this application, and the filter keeps only
		// ApplicationFrame instances. Local groups are left untouched.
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
					// Before closing, a group this frame does not own is replaced with a local
					// group. That way the close runs against the local group, not the remote one.
					appFrame.setCollaborationGroup(new LocalCollaborationGroup());
					appFrame.doClose(false);
				}
			}
		}
	}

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
			// The controls and the inspector are refreshed even when closing the group fails.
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
		String note = Strings.Get("PixieFrame.WritingFile");
		String title = Strings.Get("PixieFrame.SavingDocument");
		TaskDescription saveTask;
		if( show ) {
			saveTask = createTaskDescription(note, title);
		}
		else {
			saveTask = new TaskDescription(note, title);
		}
		String collaboratorID = getCollaboratorID();
		saveTask.setValue("collaboratorID", collaboratorID);

		String queueID = getActionManager().getQueueStateID();
		saveTask.setValue("queueID", queueID);
		return saveTask;
	}

	public File getDefaultSaveDirectory( File currentFile, String fileExtension )
	{
		return null;
	}

	//Makes sure a local file copy exists before publishing.
	protected void doPublishToCollaborationGroup()
	{
		if (!isCollaborationInitialized()) {
			showCollaborationNetworkNotInitialized();
			return;
		}
		unselectControls();
		// Runs on its own thread, not the event dispatch thread, so the save and publish calls do
		// not block the UI. The dialogs below are still shown from this thread.
		new Thread()
		{
			public void run()
			{
				DocumentEditor docEditor = getDocumentEditor(); 

				DocumentEditor.AbstractSaveModel saveModel = docEditor.getSaveModel();
				File file = null;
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
								570,
								Strings.Get("Pixie.PublishCollaborationGroup.SaveTitle"),
								"Pixie.PublishCollaborationGroup.SaveDialogKey"
						);
						// A response of 0 cancels publishing. Any other response forces a save to
						// a file first, because publishing requires a local copy.
						if( r == 0 ) {
							return; //abort the entire thing
						}
						else {
							docEditor.requestSave(true, null, 
									DocumentEditor.SaveDestination.File,
									null, 
									true
							);
							// The file is read again after the save request. It is still null if
							// the user backed out of the save dialog.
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
				if( file == null ) {
					// Neither save model produced a local file. This covers a K12Share save that
					// failed, and any save model that is neither a file model nor a K12Share
					// model.
					throw new TechnicalException("unexpected condition"); 	
				}

				String publishName = getDocumentEditor().getName();
				DocumentNode root = getDocumentEditor().getDocument().getRoot();
				// All pages are loaded before the icon dialog and publishing, so the published
				// document carries its full content.
				loadCanvasesFully(null);
				String previousIcon = (String)root.getValue("collaboration.icon");
				String icon = CollaborationIcons.showChooseIconDialog(
						ApplicationFrame.this, 
						publishName, 
						previousIcon
				);
				if( icon == null ) {
					// Closing the icon dialog without choosing an icon cancels publishing. The
					// icon from any earlier publish stays as it was on the root.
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
					Throwable t = e;
					// Walks down the cause chain only while the next cause is a
					// UserFriendlyException. It stops at the deepest run of such causes, or at the
					// exception itself if its cause is of another type.
					while( t.getCause() instanceof UserFriendlyException ) {
						t = t.getCause();
					}
					// Publish failures are only printed, not shown to the user. The frame stays
					// with its previous collaboration group, and the finally block still refreshes
					// the controls.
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
			// A new top-level task is made when there is no parent, or when the parent is already
			// a subtask. Subtasks are therefore never nested more than one level deep.
			if( parentTaskDescription == null  || 
					parentTaskDescription instanceof TaskDescription.SubTaskDescription ) {
				// With zero canvases, the task range is 0..0 and the loop does not run. The task
				// is still finished and the method returns true.
				loadTask = createTaskDescription(0, canvases.size(), note, title);
			}
			else {
				loadTask = parentTaskDescription.createSubTask();
				loadTask.setProgress(0, canvases.size());
				loadTask.setTitle(title);
				loadTask.setNote(note);
			}

			// Loading cannot be cancelled while it runs. Cancellable is switched back on only if
			// this call was the one that turned it off, so the caller's earlier setting is kept.
			boolean changeCancellable = loadTask.setCancellable(false);    
			try {
				for( int i=0; i<canvases.size(); i++ ) {
					// checkCancellation runs before each page, so cancellation can still take
					// effect between pages.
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

	public void unselectControls()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if( vcp == null ) {
			return;
		}
		vcp.unselect();
		Object obj = getSelectionModel().getLeadingSelection();

		if( obj instanceof VisualScrollPane ) {
			// A scroll pane is looked through to its first child. This lets a text box inside a
			// scroll pane end its editing too.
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

	protected void doCollaborationBlock()
	{
		CollaborationShowTeamPanel blockPanel = new CollaborationShowTeamPanel(this);
		DialogFooter footer = DialogFooter.createDialogFooter(
				DialogFooter.OK_OPTION, 
				DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT
		);
		String title = Strings.Get("Pixie.showTeam.dialogTitle");
		QDialog dialog = new QDialog(this, title);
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
		// setVisible blocks until the dialog is closed, assuming QDialog is modal. The listener is
		// removed only after that.
		dialog.setVisible(true);
		dialog.removeWindowListener(activationListener);
	}

	public String getCollaboratorID()
	{
		return getCollaborationGroup().getSelf().getCollaboratorID();
	}

	/**
	 * Rejoin the collaboration group to resynchronize the document, unless it is self owned.
	 */

	protected void doResyncCollaborationGroup()
	{
		CollaborationGroup group = getCollaborationGroup();
		if( !group.isSelfOwned() ) {
			try {
				// The group is paused while the rejoin job loads. If the job cannot be created,
				// the group is moved to a null position and resumed, so it does not stay paused.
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
		unselectControls();
		String dialogText = Strings.Get("PixieFrame.Collaboration.SaveLocalCopyMessage");
		int response = MessageDialog.showQuestionDialog(
				this, 
				dialogText,
				568
		);
		// Response 1 disconnects and closes the frame. Response 2 disconnects and then asks where
		// to save a local copy. Any other response leaves the connection as it is.
		if( response == 1 ||
				response == 2 ) 
		{
			// The editor is reset before the group is replaced with a local one, so the save-as
			// that follows starts from the reset editor state.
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
				// Diagnostic only: prints the parent chain of a component that has no canvas. The
				// leading selection then stays hidden.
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
		// hide, show and setVisible run directly only on the event dispatch thread. From any other
		// thread they are re-posted to the event dispatch thread through setVisible.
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
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible(b);
		}
		else {
			final boolean v = b;
			// When debugging, this logs a visibility change made off the event dispatch thread.
			// The change itself still happens later on the event dispatch thread.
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
		// Switching always-on-top on and then off is a way to raise the window on Linux, on Java
		// versions after 1.4.
		if ((com.t4l.SystemConfiguration.getJavaVersion() > 1.4) 
				&& com.t4l.OSTricks.usingLinux) {
			setAlwaysOnTop(true);
			setAlwaysOnTop(false);
		}
	}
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

	public abstract boolean supportsTabbedDocuments();
	/**
	 * @return whether this frame supports the given application frame mode; 
	 * by default only the default mode is supported.
	 */
	public boolean supportsMode( String applicationFrameMode ) {
		return  "DEFAULT_APPLICATION_FRAME_MODE".equals(applicationFrameMode);
	}

	/**
	 * Show/Hide Rulers
	 */
	public void setRulersVisible(boolean b)
	{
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
		return true;
	}

	protected Dimension getApplicationFrameMinSize()
	{
		if( UIPreference.isSmallScreen() ) {
			return new Dimension(600, 500);
		}
		else {
			return new Dimension(730, 600);
		}
	}

	/**
	 * A see-through overlay that fills the frame with a new translucent hue on every paint while
	 * highlight repaints is active. This makes repainted areas visible.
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
			// A weak listener does not keep this panel alive. The panel holds the strong reference
			// in debuggerListener so the listener is not garbage collected.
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
			this.setBounds(0,0,ApplicationFrame.this.getWidth(), ApplicationFrame.this.getHeight());
			// The hue steps by 0.27 on each paint and goes back to 0 after it passes 1.0. For
			// example: 0.27, 0.54, 0.81, then 1.08 becomes 0.
			hue += .27f;
			if( hue > 1.0f ) {
				hue = 0.0f;
			}
			Color c = Color.getHSBColor(hue, 1, 1);
			// An alpha of 60 out of 255 keeps the content under the overlay readable.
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

	public void setShowingStatusBar(boolean showingStatusBar)
	{
		// The frame is packed only when the visibility actually changes. Calls that repeat the
		// current value do nothing.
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

	protected void lockInMinSize()
	{
		// On Mac no resize listener is added, so the minimum size is not enforced there.
		if( OSTricks.usingMac ) {
			return;
		}
		else {
			this.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(java.awt.event.ComponentEvent e)
				{
					Dimension minSize = getApplicationFrameMinSize();
					// After a resize, each side is clamped separately to the minimum. For example,
					// 500x700 on a large screen becomes 730x700.
					ApplicationFrame.this.setSize(
							ApplicationFrame.this.getWidth() < minSize.width ?  minSize.width : ApplicationFrame.this.getWidth(),
									ApplicationFrame.this.getHeight() < minSize.height ?  minSize.height : ApplicationFrame.this.getHeight()
					);
				}
			});
		}
	}

	protected LocalizedMenu objectMenu;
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
			VisualCanvas vc = vcp.getCanvas();
			return vc;
		}
	}

	protected SimpleDocumentManager documentManager;
	public SimpleDocumentManager getDocumentManager()
	{
		return documentManager;
	}
	public enum ImportDocumentSource
	{
		UNKNOWN,
		FILE,
		COLLABORATION,
		K12SHARE,
		ACTIVITIES,
		PICS4LEARNING
	};
	public abstract JMenuItem[][] getRulerContextualMenuItems();
}
