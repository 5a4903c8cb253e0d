package com.t4l.visual.swing;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Fillable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JFrame;

/**
   Drag and drop of files from other applications and within the
   application.
 */
public abstract class DroppableVisualCanvasPanel extends VisualCanvasPanel implements DropTargetListener {

	private static final long serialVersionUID = 1L;

	public DroppableVisualCanvasPanel(DocumentEditor documentEditor) {
		super(documentEditor);
		initializeDropTarget();
	}
	
	public DroppableVisualCanvasPanel(DocumentEditor documentEditor, VisualCanvas canvas) {
		super(documentEditor, canvas);
		initializeDropTarget();
	}
	
	/**
	 * Whether or not items can be dropped on this component. Used during dragging
	 * and dropping.
	 * @see #dragEnter(DropTargetDragEvent)
	 * @see #dragOver(DropTargetDragEvent)
	 * @see #drop
	 */
	boolean dropEnabled = true;
	
	/**
	 * Whether or not items can be dropped on this component. Used during dragging
	 * and dropping.
	 * @see #dragEnter(DropTargetDragEvent)
	 * @see #dragOver(DropTargetDragEvent)
	 * @see #drop
	 */
	public boolean isDropEnabled() {
		return dropEnabled;
	}
	
	/**
	 * Whether or not items can be dropped on this component. Used during dragging
	 * and dropping.
	 * 
	 * @see #dragEnter(DropTargetDragEvent)
	 * @see #dragOver(DropTargetDragEvent)
	 * @see #drop
	 */
	public void setDropEnabled(boolean dropEnabled) {
		this.dropEnabled = dropEnabled;
	}
	
	/**
	 * Invoked when the drag operation has entered the
	 * <code>DropTarget</code>.
	 * <p>
	 * If drop is not enabled, rejects the drag.
	 * <p>
	 * Otherwise invokes {@link #dragOver(java.awt.dnd.DropTargetDragEvent)
	 * dragOver} to perform same functionality.
	 * 
	 * @see #isDropEnabled() isDropEnabled
	 * @see DropTargetDragEvent#getDropAction() getDropAction
	 * @see #dragOver(DropTargetDragEvent)
	 */
	@Override
	public void dragEnter(DropTargetDragEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrag();
			return;
		}
		dragOver(e);
	}
	
	/**
	 * If drop is enabled, stops indicating the drag.
	 * 
	 * @see #setDraggingOver(boolean)
	 */
	public void dragExit(DropTargetEvent e) {
		if (isDropEnabled()) {
			setDraggingOver(false);
		}
	}
	
	Point dragLoc = null;
	DataFlavor[] df;
	Transferable tf;
	int currentDragDropAction = DnDConstants.ACTION_MOVE;

	/**
	 * Examines the drag event. If the data flavors are accepted, accepts the
	 * drag and sets the flag for an indication to occur.
	 */
	public void dragOver(DropTargetDragEvent e) {
		// Reset first so that a rejected or failed drag leaves MOVE as the action seen by
		// paintContents.
		currentDragDropAction = DnDConstants.ACTION_MOVE;
		if (!isDropEnabled()) {
			e.rejectDrag();
			df = null;
			tf = null;
			return;
		}
		try {
			df = e.getCurrentDataFlavors();
			boolean dataFlavorAccepted = VisualMember.accepts(df);
			if (dataFlavorAccepted != true) {
				setDraggingOver(false);
				e.rejectDrag();
				return;
			}
			
			// what does the user prefer?
			int preferredAction = e.getDropAction();
			if (preferredAction == DnDConstants.ACTION_MOVE) {
				e.acceptDrag(DnDConstants.ACTION_MOVE);
			} else {
				e.acceptDrag(DnDConstants.ACTION_COPY);
			}
			// Stores the action the user asked for, not the one accepted, so a link or other
			// action is handed on to isDropFillable as is even though COPY was accepted.
			currentDragDropAction = preferredAction;
	
			dragLoc = e.getLocation();
			setDraggingOver(true);
		}
		catch (RuntimeException ex) {
			setDraggingOver(false);
			df = null;
			tf = null;
			throw ex;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrop();
			return;
		}
		// This tests the flavors saved by the last dragOver, not the ones on this event; if no
		// dragOver ran, or it reset df to null, the result depends on how accepts treats null.
		boolean dataFlavorAccepted = VisualMember.accepts(df);
		if (dataFlavorAccepted != true) {
			setDraggingOver(false);
			e.rejectDrop();
			return;
		}
	
		// what does the user prefer?
		int preferredAction = e.getDropAction();
		if (preferredAction == DnDConstants.ACTION_MOVE) {
			e.acceptDrop(DnDConstants.ACTION_MOVE);
		} else {
			e.acceptDrop(DnDConstants.ACTION_COPY);
		}
		setDraggingOver(false);
			
		// get the transferable
		Transferable t = e.getTransferable();
	
		// Get preferred clip type
		String[] preferredTypes = {};
		ApplicationFrame af = getApplicationFrame();
		if (af != null) {
			preferredTypes = af.getPreferredClipboardTypes();
		}
				
		// get our object
		Object obj = ClipboardManager.decodeTransferable(t, preferredTypes);
		
		final Point p = e.getLocation();
		
		// drop to panel
		if (obj == null) {
			e.dropComplete(false);
			return;
		}
		
		// mark as final for anonymous thread
		final int dropAction = e.getDropAction(); 
		
		// The import runs on a new thread so that file reading, downloading and member creation do
		// not block the drag-and-drop callback; dropComplete(true) below is therefore reported
		// before the import finishes, and any failure inside is only printed.
		Thread newThread = new Thread() {
			@Override
			public void run() {
				Comparator comparator = new NaturalStringComparator(false);
				try {
					
					// Nested lists are flattened and sorted with a natural string comparator, so
					// files named "img2" and "img10" are added in that order.
					if (obj instanceof List) {
						List list = flattenList((List<Object>) obj);
						Collections.sort(list, comparator);
						dropAtPoint(list.toArray(), p, dropAction, null);
					}
					else if (obj instanceof Object[]) {
						Object[] array = (Object[]) obj;
						Arrays.sort(array, comparator);
						dropAtPoint(array, p, dropAction, null);
					}
					else {
						dropAtPoint(new Object[] {obj}, p, dropAction, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		newThread.start();
		
		e.dropComplete(true);
	}

	/**
	 * Flattens a list of objects, replacing each nested list with its
	 * entries.
	 */
	private List<Object> flattenList(List<Object> list) {
		int s = list.size();
		Vector<Object> v = new Vector<Object>();
		for (int i = 0; i < s; i++) {
			Object o = list.get(i);

			if (o instanceof List) {
				List<Object> newList = flattenList(((List) o));
				v.addAll(newList);
			}
			else {
				v.add(o);
			}
		}
		return v; 
	}
	
	/**
	 * Response code for what to do with a particular drop item,
	 * based on file type and content.
	 * @see DroppableVisualCanvasPanel#getDropResponse
	 */
	public enum DropResponse { OPEN_AS_NEW_DOCUMENT, ADD_TO_DOCUMENT, IGNORE };
	
	/**
	 * Gets the drop response given a file name and the canvas member the
	 * item may be dropped on top of.
	 * 
	 * @param url The file name or URL to determine what to do with
	 * @param dropObject The object underneath the drop
	 */
	protected DropResponse getDropResponse(ExtendedURL url, VisualComponent dropObject) {
		String fileName = url.getFileName();
		if (Tech4Learning.getGraphicImageFileFilter().accept(null, fileName) ||
				Tech4Learning.getTextFileFilter().accept(null, fileName))
		{
			return DropResponse.ADD_TO_DOCUMENT;
		}
		return DropResponse.IGNORE;
	}
	
	/**
	 * Opens a list of files using the application frame.
	 */
	protected void openFiles(ExtendedURL[] urls) throws Exception {
		Vector<File> files = new Vector<File>();
		Vector<ExtendedURL>	unusedURLs = new Vector<ExtendedURL>();
		for (int i = 0; i < urls.length; i++) {
			if (urls[i].isFile() == true) {
				File f = urls[i].createFile();
				files.add(f);
			} else {
				unusedURLs.add(urls[i]);
			}
		}
		ApplicationFrame frame = getApplicationFrame();
		frame.openDocument(files.toArray(new File[files.size()]));
		if (unusedURLs.size() != 0) {
			throw new IllegalArgumentException("these URLs could not be opened: " + unusedURLs);
		}
	} 
	
	/**
	 * Adds files to the canvas at the given point and uses the relevant property handler.
	 * 
	 * @param dropObject The object to be dropped on, null if none
	 */
	protected void addFiles(ExtendedURL[] urls, Point p, int dropAction, 
			TaskDescription td, VisualComponent dropObject) throws Exception
	{
		int ctr = 0;
		ExtendedURL audioFile = null;
		// Each entry is either taken by the netcast under the cursor, taken as the audio file, or
		// kept; taken entries are set to null and ctr counts what is left.
		for (int i = 0; i < urls.length; i++) {
			if (dropObject instanceof VisualNetcast) {
				try {
					File file = urls[i].createFile();
					if (file == null) {
						file = downloadToTemp(urls[i], td);
					}
					
					VisualNetcastEpisode episode = new VisualNetcastEpisode(file);
					AddAction action = new AddAction(getDocumentEditor().getActionManager().newActionContext(),
							((VisualNetcast) dropObject).getChannel(),
							episode, 0, false, AddAction.AddType.NORMAL);
					getDocumentEditor().getActionManager().perform(action);
					// Marks the entry as used; if creating the episode fails it stays in the array
					// and is handled as an ordinary file.
					urls[i] = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if (urls[i] != null) {
				String suffix;
				if (urls[i].getName() != null) {
					suffix = MiscIO.getSuffix(urls[i].getName());
				}
				else {
					suffix = MiscIO.getSuffix(urls[i].getURL().toString());
				}
				
				if (AudioUtilities.supportsReadingFileType(suffix)) {
					// Only the last audio file in the list is kept; earlier ones are set to null
					// and dropped without being used.
					audioFile = urls[i];
					urls[i] = null;
				}
			}
			
			if (urls[i] != null) {
				ctr++;
			}
		}
		
		// Packs the remaining entries, e.g. 5 urls with 1 episode and 1 audio file give a new
		// array of 3.
		if (ctr != urls.length) {
			ExtendedURL[] newArray = new ExtendedURL[ctr];
			ctr = 0;
			for (int i = 0; i < urls.length; i++) {
				if (urls[i] != null) {
					newArray[ctr++] = urls[i];
				}
			}
			urls = newArray;
		}
		
		// handle audio separately
		if (audioFile != null) {
			try {
				File file = audioFile.createFile();
				if (file == null) {
					file = downloadToTemp(audioFile, td);
				}
				AudioEntry entry;
				// The four-argument form is used only when QuickTime for Java is not working.
				if (QTMiddleMan.isQTJavaWorking()) {
					entry = new AudioEntry(0.0, file, file.getName());
				} else {
					entry = new AudioEntry(0.0, file, file.getName(), 0.0);
				}
				entry.setLooping(false);
				
				// set as the new background sound
				
				ApplicationFrame appFrame = getApplicationFrame();
				// The sound is set on the selected document's editor, which may differ from this
				// panel's editor.
				DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
				SetAudio action = new SetAudio(docEditor.getActionManager().newActionContext(),
						new Object[] {getCanvas()}, entry, null);
				docEditor.getActionManager().perform(action);
			}
			catch (LockedException e) {
				e.printStackTrace();
			}
		}
		
		VisualMember[] newMembers =
				VisualMember.createVisualMember(urls, td, getApplicationFrame());
		addVisualMembers(urls, newMembers, p, dropAction, td);
	}
	
	/**
	 * Downloads a file to a temporary disk location if it is a remote
	 * URL.
	 * 
	 * @param td If null, creates a new task description
	 */
	protected File downloadToTemp(ExtendedURL url,
			TaskDescription td) throws IOException,
			Exception
	{
		// create a task description - may not be needed
		TaskDescription newTaskDescription = null;
		// A task description created here is owned by this call and finished in the finally block;
		// one passed in is left for the caller to finish.
		if (td == null) {
			newTaskDescription =
				getApplicationFrame().createTaskDescription(
					Strings.Get("IO.DownloadingFileMessageColon", url.getName()),
					Strings.Get("LibraryDownloadingFileDialogTitle")
				);
			td = newTaskDescription;
		}
		
		try {
			return MiscIO.downloadURLToTempFile(url.getURL(), td);
		}
		
		// release task if acquired
		finally {
			if (newTaskDescription != null) {
				newTaskDescription.finish();
			}
		}
	}
	
	/**
	 * Adds visual members to the canvas at the given point and uses the relevant property handler.
	 */
	protected void addVisualMembers(ExtendedURL[] urls, VisualMember[] members, Point p,
			int dropAction, TaskDescription td) throws Exception
	{
		// determine if we need to notify a special property handler
		VisualComponentControls[] controls = getVisualComponentControls();
		// Controls are asked from last to first, and the first that reports it handled the drop
		// stops the search, so later controls take priority.
		for (int i = controls.length - 1; i >= 0; i--) {
			if (controls[i].drop(urls, members, p, dropAction)) {
				// the controls handled the drop
				return;
			}
		}

		// go to main frame
		JFrame frame = docEditor.getRootFrame();
		if (members.length > 0) {
			if (frame instanceof ApplicationFrame) {
				Point2D abstractPoint = null;
				if (p != null) {
					// Converts the screen drop point into canvas coordinates by inverting the
					// current view transform; with no point the frame chooses the location.
					abstractPoint = calculateTransform().createInverse().transform(p,abstractPoint);
				}
				((ApplicationFrame) frame).add(members, abstractPoint,
						AddAction.AddType.DRAGGED, false, true, false);
			}
			else {
				AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(),
						getCanvas(), members, 0, true, AddAction.AddType.DRAGGED, null);
				docEditor.getActionManager().perform(addAction);
			}
		}
	}
	
	/**
	 * Makes the drop here.
	 * 
	 * @param obj Should not be <code>null</code>.
	 */
	public void dropAtPoint(Object[] obj, Point p, int dropAction, TaskDescription td) throws Exception {
		// Every exception is caught here, so callers never see the declared Exception.
		try
		{
			// Abort if full screen mode
			if (FullScreenWindow.isFullScreen()) {
				return;
			}
			
			if (PreferenceManager.roaming != null &&
					PreferenceManager.roaming.getBoolean("verbose", false))
			{
				System.out.println("drop " + obj.length + " elements");
				for (int i = 0; i < obj.length; i++) {
					System.out.println(i + " (" + obj[i].getClass().getName() + "): " + obj[i]);
				}
			}
			
			// load the progress indicator
			if (td == null) {
				td = getApplicationFrame().createTaskDescription(
					Strings.Get("DroppablePanel.DropMessage"),
					Strings.Get("DroppablePanel.DropTitle")
				);
			}
			
			// get the object at the point first because it may be a visual table
			// or netcast
			Point2D p2 = null;
			if (p != null) {
				p2 = transformToAbstract(p);
			}
			VisualComponent dropObject =
					getComponentAtPoint(p2, true, 0.0f, false, false, true, false);
			
			Vector<ExtendedURL> urlsToOpen = new Vector<ExtendedURL>();
			Vector<ExtendedURL> urlsToAdd = new Vector<ExtendedURL>();
			Vector<VisualMember> membersToAdd = new Vector<VisualMember>();
			// handle the URLs
			int ctr = 0;
			for (int i = 0; i < obj.length; i++) {
				// convert the file to a URL
				if (obj[i] instanceof File) {
					File file = (File) obj[i];
					// Files become URLs first so that the ExtendedURL branch below handles them.
					obj[i] = new ExtendedURL(file.toURI().toURL());
				}
				
				if (obj[i] instanceof AuthenticatingURL) {
					obj[i] = new ExtendedURL(((AuthenticatingURL) obj[i]).getURI().toString());
				}
				// handle strings that might actually be URLs
				else if (obj[i] instanceof String) {
					String text = obj[i].toString();
					// Only single-line text starting with "http" that parses as a URL is treated
					// as a link; other text is left as is and reported unsupported.
					if (text.toLowerCase().startsWith("http") && !text.contains("\n") &&
							!text.contains("\r"))
					{
						try {
							new URL(text);
							obj[i] = new ExtendedURL(text);
						}
						catch (MalformedURLException e) {}
					}
				}
				
				// convert URL to library data
				if (obj[i] instanceof ExtendedURL ) {
					ExtendedURL url = (ExtendedURL) obj[i];
					DropResponse response = getDropResponse(url, dropObject);
					// Every handled entry is set to null, so after the loop obj holds only
					// unsupported items.
					if (DropResponse.IGNORE.equals(response)) {
						obj[i] = null;
					}
					else if (DropResponse.OPEN_AS_NEW_DOCUMENT.equals(response)) {
						urlsToOpen.add(url);
						obj[i] = null;
					}
					else if (DropResponse.ADD_TO_DOCUMENT.equals(response)) {
						urlsToAdd.add(url);
						obj[i] = null;
					}
				}
				// nothing to do, just use the node and add the entry - as is
				else if (obj[i] instanceof VisualMember) {
					VisualMember member = (VisualMember) obj[i];
					
					// adjust some sizes
					rescaleVisualMember(member);
				
					membersToAdd.add(member);
					obj[i] = null;
				}
				else {
					// Unsupported items are printed but do not abort the rest of the drop.
					System.err.println(obj[i]);
					RuntimeException e = new IllegalArgumentException("unsupported object type " + obj[i].getClass().getName());
					e.printStackTrace();
				}
				
				if (obj[i] != null) {
					ctr++;
				}
			}
			
			// compress the array
			if (obj.length != ctr) {
				Object[] newArray = new Object[ctr];
				ctr = 0;
				for (int i = 0; i < obj.length; i++) {
					if (obj[i] != null) {
						newArray[ctr++] = obj[i];
					}
				}
				obj = newArray;
			}

			// do the work
			if (urlsToAdd.size() > 0) {
				addFiles(urlsToAdd.toArray(new ExtendedURL[urlsToAdd.size()]), p,
						dropAction, td, dropObject);
			}

			if (urlsToOpen.size() > 0)
			{
				openFiles(urlsToOpen.toArray(new ExtendedURL[urlsToOpen.size()]));
			}
						
			if (membersToAdd.size() > 0) {
				addVisualMembers(new ExtendedURL[0],
						membersToAdd.toArray(new VisualMember[membersToAdd.size()]), p, dropAction, td);
			}
						
			// Members taken directly as VisualMember count here, so a drop made only of
			// members is added rather than reported unsupported.
			if (urlsToAdd.size() == 0 && urlsToOpen.size() == 0 && membersToAdd.size() == 0) {
				throw new UnsupportedFileException();
			}
		}
		catch (UnsupportedFileException ufe) {
			// td is finished here and again in finally.
			td.finish();
			MessageDialog.showWarningDialog(getApplicationFrame(),
					Strings.Get("DroppableVisualCanvasPanel.UnsupportedFiles"));
		}
		catch(Exception e) {
			ErrorManager.println(e);
		}
		finally {
			if ( td != null )
				td.finish();
		}
	}
	
	/**
	 * Given a visual member to be set to a new location, allows the
	 * member to scale itself relative to the zoom level.
	 * 
	 * @param member Not <code>null</code>.
	 */
	protected void rescaleVisualMember(VisualMember member) {
		// Only a member whose transient "Rescale" value is "RescaleToMagnify" changes; at zoom 2 a
		// 100 by 50 member becomes 50 by 25, keeping its on-screen size, and its position is kept.
		Object scaleType = member.getTransientValue("Rescale");
		if ("RescaleToMagnify".equals(scaleType)) {
			Rectangle2D oldBounds = member.getBounds();
			Rectangle2D newBounds =
					new Rectangle2D.Double(oldBounds.getX(), oldBounds.getY(),
							oldBounds.getWidth() / getZoom(),
							oldBounds.getHeight() / getZoom());
			member.setBounds(newBounds);
		}
	}
	
	/**
	 * Invoked if the user has changed the desired drag action.
	 * <p>
	 * If drop is not enabled, rejects the drag and returns.
	 * <p>
	 * Otherwise invokes {@link #dragOver(java.awt.dnd.DropTargetDragEvent)
	 * dragOver} to perform same functionality.
	 */
	@Override
	public void dropActionChanged(DropTargetDragEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrag();
			return;
		}
		dragOver(e);
	}

	/**
	 * Causes the drop target to include this panel and listen for anything
	 * that is dragged over it.
	 */
	protected void initializeDropTarget() {
		dropTarget = new DropTarget(getContentPanel(), this);
		addHierarchyListener(
			new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent e) {
					// Removed first so that the listener is never added twice;
					// addDropTargetListener allows only one listener.
					dropTarget.removeDropTargetListener(DroppableVisualCanvasPanel.this);
					if (isShowing()) {
						// Rebinds the drop target each time the panel is shown (setComponent below
						// attaches it to the shown component) and detaches it when hidden.
						dropTarget.setActive(true);
						try {
							dropTarget.addDropTargetListener(DroppableVisualCanvasPanel.this);
						} catch (TooManyListenersException ex) {
							ex.printStackTrace();
						}
						dropTarget.setComponent(getContentPanel());
					} else {
						dropTarget.removeNotify();
						dropTarget.setActive(false);
						dropTarget.setComponent(null);
					}
				}
			});
	}
	
	DropTarget dropTarget;

	/**
	 * Override to get a drop target for this component.
	 */
	@Override
	public DropTarget getDropTarget() {
		return dropTarget;
	}

	/**
	 * If true, implies that a file is being dragged over the component and
	 * can be dropped.
	 */
	public boolean isDraggingOver() {
		return isDraggingOver;
	}
	
	/**
	 * If true, implies that a file is being dragged over the component and
	 * can be dropped.
	 * @see #isDraggingOver()
	 */
	private boolean isDraggingOver = false;
	
	/**
	 * Causes a visually distinct indication that something is
	 * being dragged over the canvas.
	 * <p>
	 * Repaints the content panel.
	 * 
	 * @param b Whether or not the user is dragging something over the panel
	 * and it can be dropped.
	 * @see #isDraggingOver()
	 */
	public void setDraggingOver(boolean b) {
		isDraggingOver = b;
		getContentPanel().repaint();
	}

	Color shadow = new Color(100, 100, 100, 55);
	VisualComponent lastComponent;
	boolean lastIndication = false;

	@Override
	protected void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D overlayBounds)
	{
		VisualComponent currentComponent = null;
		// Restores the indicated state saved on the previous paint before choosing a new target,
		// so only one component is marked at a time.
		if (lastComponent != null) {
			lastComponent.setIndicated(lastIndication);
			lastComponent = null;
		}
		
		if (isDraggingOver() && dragLoc != null) {
			Point2D p = transformToAbstract(dragLoc);
			currentComponent = getComponentAtPoint(p, true, 0.0f, false, false, true, false);
			if (currentComponent == null ||
					!isDropFillable(currentComponent, tf, df, currentDragDropAction)) {
				currentComponent = null;
				lastComponent = null;
			}
			else {
				lastIndication = currentComponent.isIndicated();
				lastComponent = currentComponent;
				currentComponent.setIndicated(true);
			}
		}
		super.paintContents(g, screenTransform, abstractTransform, overlayBounds);
		
		if (currentComponent != null) {
			// draw the area with a slight shadow to indicate where it goes
			try {
				Shape outline = currentComponent.getOutline(false);
				
				// if a table, show the individual table cell
				if (currentComponent instanceof VisualTable) {
					Point2D p = transformToAbstract(dragLoc);
					VisualTable table = (VisualTable) currentComponent;
					outline = table.getMemberCellBounds(
							table.getChildAt(p), true);
				}
				
				// Maps the outline from canvas coordinates to the screen, then back through the
				// inverse screen transform, because the graphics transform is then set to
				// screenTransform before filling.
				outline = screenTransform.createInverse()
						.createTransformedShape(
						abstractTransform.createTransformedShape(outline));
				g.setColor(shadow);
				g.setTransform(screenTransform);
				g.fill(outline);
			} catch (Exception nse) {}
		}
	}

	/**
	 * Indicates if the component is fillable or not. Used in dragging and dropping.
	 */
	public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) {
		// Only unlocked members that can be filled or are images, and are not bubbles, accept a
		// drop; the data flavors and action are not used.
		return (!c.isLocked() &&
				(c instanceof Fillable || c instanceof VisualImage) &&
				c instanceof VisualMember &&
				!(c instanceof VisualBubble));
	}
}
