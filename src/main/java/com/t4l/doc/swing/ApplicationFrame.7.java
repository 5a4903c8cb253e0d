package com.t4l.doc.swing;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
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
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.SlideShow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * <p>
 * A main application frame that supports document viewing and editing. It
 * provides numerous higher level application services in connection with the
 * document manager.
 * </p>
 * 
 * @param <T> any class that extends a DocumentNode
 */
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements DocumentOpener, Localizable {

  protected SimpleDocumentManager documentManager;

  static long lastEventTime = System.currentTimeMillis();
  static long lastWindowActivated;
  private static int panelIDCtr;
  private static ChangeListener modalDialogListener;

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
      // Members are pasted into every target, so whole frames or groups are refused before
      // anything is cloned or added.
      if (array[i] instanceof VisualCanvas ||
          array[i] instanceof VisualCanvasGroup)
        throw new RuntimeException(
            "Cannot paste a frame or a group into multiple frames.");
    }

    // An iteration over all the elements to make a clone of each document
    // node.
    for (int i = 0; i < array.length; i++) {
      if (array[i] instanceof DocumentNode) {
        // Each node is cloned so the clipboard copy stays untouched and later pastes start from
        // the same source.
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
          // Non-member clipboard objects are converted into members; a failed conversion is logged
          // and skipped, so one bad object does not abort the whole paste.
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

    // This is checked before the target count, so an empty clipboard reports the multiple-paste
    // error even when no targets were given.
    if (members.size() == 0)
      throw new RuntimeException(
          Strings.Get("MultiplePasteError1"));

    if (canvasesOrGroups.size() == 0)
      throw new RuntimeException(
          Strings.Get("PasteError1"));

    TaskDescription taskDescription = createTaskDescription(
        Strings.Get("PASTING"), Strings.Get("PASTING"));

    // The short sleep gives the indeterminate progress display a chance to appear before the add
    // action begins; an interrupted sleep falls back to a yield.
    taskDescription.setIndeterminate(true);
    try {
      Thread.sleep(50);
    } catch (Exception e) {
      Thread.yield();
    }

    try {
      DocumentNode[] parents = (DocumentNode[]) canvasesOrGroups.toArray(
          new DocumentNode[canvasesOrGroups.size()]);
      DocumentNode[] children = (DocumentNode[]) members.toArray(
          new DocumentNode[members.size()]);

      // Filter the parents against the children
      parents = AddToMultipleAction.filterParents(parents, children);
      if (parents.length > 0) {
        // The index of -1 and the PASTED add type are passed through to AddToMultipleAction
        // unchanged, and every filtered parent receives the same children array.
        AddToMultipleAction action = new AddToMultipleAction(
            docEditor.getActionManager().newActionContext(),
            parents, children, -1, false, AddAction.AddType.PASTED);
        action.addActionHook(new Runnable() {
          public void run() {
          }
        });
        // A user cancel is swallowed silently, while a locked document only prints a stack trace;
        // neither case reaches the caller.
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
    String appName = Application.getApplicationName();
    int canvasCtr = 0, // count of all VisualCanvas instances on clipboard
                       // array
        memberCtr = 0;

    VisualCanvas vc = getCanvas();
    if (vc == null)
      return;

    Rectangle canvasRect = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
    for (int i = 0; i < objects.length; i++) {
      // Pasted components lose their locked, cloneable and protected flags, so the copies can be
      // edited freely after the paste.
      if (objects[i] instanceof VisualComponent) {
        ((VisualComponent) objects[i]).setLocked(false);
        ((VisualComponent) objects[i]).setCloneable(false);
        ((VisualComponent) objects[i]).setProtected(false);
      } else if (objects[i] instanceof AudioEntry) {
        pasteAudioEntry((AudioEntry) objects[i]);
        // Audio entries are handed to pasteAudioEntry and then cleared from the array, so the
        // counting and adding below skip them.
        objects[i] = null;
      }

      if (objects[i] != null) {
        if (objects[i] instanceof VisualCanvasGroup) {
          // A canvas group cannot be pasted here; the whole paste stops with an error dialog, even
          // if earlier objects were already processed.
          MessageDialog.showErrorDialog(this,
              Strings.Get("ApplicationFrame.PasteError", appName));
          return;
        } else if (objects[i] instanceof VisualCanvas) {
          canvasCtr++;
        } else if (objects[i] instanceof VisualMember) {
          memberCtr++;

          VisualMember member = (VisualMember) objects[i];
          Rectangle2D memberBounds = member.getBounds();
          // A member lying entirely outside the canvas is centered so it stays visible, while one
          // that overlaps the canvas keeps its position.
          if (!canvasRect.intersects(memberBounds))
            vc.center(member);
        } else if (objects[i] instanceof VisualMember[]) {
          memberCtr += ((VisualMember[]) objects[i]).length;
        } else {
          Object oldObject = objects[i];
          // The slot is cleared first, so if the conversion throws, the null check below treats it
          // as unsupported.
          objects[i] = null; // force a reset in the event anything happens

          try {
            VisualMember[] ms = VisualMember.createVisualMember(oldObject, null);
            // The array element is replaced by the converted member array, which the gathering
            // loop below then flattens.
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

    // Nothing usable leaves the method without action; pages only, with no members, also fall
    // through without being added.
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
      // memberCtr is reused as the write index, so m is filled exactly to the length counted
      // above, with single members and member arrays flattened in order.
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
    VisualCanvas c = getCanvas();
    for (int i = 0; i < m.length; i++) {
      // The member is fitted to the canvas before it is centered, so centering uses the fitted
      // size.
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
    contents = ClipboardManager.javaObjects;
    if (contents == null)
      contents = ClipboardManager.getClipboardContents(
          getPreferredClipboardTypes());

    // Plain text goes to a focused text area or field through its own "paste" action, so typing
    // fields keep normal text pasting.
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
    // This checks for List, where pasteMultiple checks for Vector; a Vector matches both checks.
    if (contents instanceof List)
      array = ((List) contents).toArray();
    else
      array = new Object[] { contents };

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
    VisualCanvasPanel vcp = getVisualCanvasPanel();
    // The canvas panel may handle the cut itself; only when it declines is the selection copied
    // and deleted through copySelection(true).
    if (vcp != null && vcp.cutSelection())
      return;

    copySelection(true);
  }

  /**
   * Contains the delegate for the SelectionModel-related code for this class.
   */
  SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(
      this);

  /**
   * Dispatches repaint calls.
   */
  RepaintableDelegate repaintableDelegate = new RepaintableDelegate();

  Vector<PropertyChangeListener> vcpListeners;

  PropertyChangeListener masterPropertyChangeListener;

  static {
    // Queue the garbage collection job after 20 seconds without events
    Runnable idleTimeRunnable = new Runnable() {
      public void run() {
        // Idle time is measured from the later of the last event and the last window activation.
        long lastInterestingTime = Math.max(ApplicationFrame.lastEventTime,
            ApplicationFrame.lastWindowActivated);
        long elapsedTime = System.currentTimeMillis() - lastInterestingTime;
        if (elapsedTime > 20000L) {
          // The timestamp is reset on each idle trigger, so the job is considered at most once per
          // 20 seconds of idleness.
          ApplicationFrame.lastEventTime = System.currentTimeMillis();
          // The garbage collection job is not queued while a slide show is playing.
          if (ApplicationFrame.readyForGCJob() && !SlideShow.isPlaying()) {
            JobManager.background.addJob(ApplicationFrame.gcJob);
          }
        }
      }
    };
    // The idle check runs every 10 seconds against a 20 second threshold, so the job is queued
    // between 20 and about 30 seconds after activity stops.
    BackgroundRunnableScheduler.scheduleTimedRunnable(idleTimeRunnable, 10000L);
    panelIDCtr = 0;

    // Disables the menu bar of a frame while one of its modal dialogs is
    // showing
    modalDialogListener = new ChangeListener() {
      private JMenuBar disabledJmenuBar = null;

      public void stateChanged(ChangeEvent e) {
        Window src = WindowManager.getForemostWindow();
        if (src instanceof Dialog && ((Dialog) src).isVisible()
            && ((Dialog) src).isModal()
            && ((Dialog) src).getParent() instanceof JFrame) {
          // The previously disabled menu bar is re-enabled before the next one is disabled, so at
          // most one menu bar is disabled at a time.
          if (disabledJmenuBar != null) {
            disabledJmenuBar.setEnabled(true);
          }
          disabledJmenuBar = ((JFrame) ((Dialog) src).getParent()).getJMenuBar();
          if (disabledJmenuBar != null) {
            disabledJmenuBar.setEnabled(false);
            System.out.println("AF: disabling menu bar");
          }
        } else if (disabledJmenuBar != null) {
          System.out.println("AF: reenabling menu bar");
          disabledJmenuBar.setEnabled(true);
          disabledJmenuBar = null;
          // After a modal dialog closes, controls are refreshed, since updates may have been
          // skipped while the menu bar was disabled.
          if (src instanceof ApplicationFrame) {
            ((ApplicationFrame) src).updateControls();
          }
        }
      }
    };
    // The listener is only registered when the roaming preference enables it, and it defaults to
    // off.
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

    public Rectangle getBounds(Object[] array) {
      if (array == null || array.length == 0)
        return new Rectangle(0, 0, 0, 0);

      // All visual components must share one canvas.
      VisualCanvas c0 = null;
      for (int i = 0; i < array.length; i++) {
        if (array[i] instanceof VisualComponent) {
          VisualComponent vc = (VisualComponent) array[i];
          VisualCanvas c = vc.getCanvas();
          // Every visual component in the array must share one canvas, otherwise an exception is
          // thrown; objects that are not components are ignored.
          if (c0 == null)
            c0 = c;
          else if (c0 != c)
            throw new RuntimeException(Strings.Get("ApplicationFrame.IllegalPaintError")); //$NON-NLS-1$
        }
      }

      // An array with no visual components gives an empty rectangle at the origin.
      if (c0 == null)
        return new Rectangle(0, 0, 0, 0);

      // The canvas must hold a Repaintable under the transient key "Repaintable", which does the
      // actual bounds computation.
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
        // The walk climbs parents until it reaches a VisualCanvas, so the object has to be
        // attached under a canvas.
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
      // This uses the selected document editor, which must exist at this point.
      DocumentEditor docEditor = getDocumentManager()
          .getSelectedDocumentEditor();
      ((Repaintable) docEditor.get("Repaintable", null)).repaint(r);
    }

    /**
     * Repaint an array of objects. All visual components in the array must
     * share one visual canvas, whose repaintable does the work.
     */
    public void repaint(Object[] array) {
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

  private void proofLinks(DocumentNode node) {
    if (node instanceof VisualComponent) {
      Hyperlink links[] = ((VisualComponent) node).getLinks();
      for (int i = 0; i < links.length; i++) {
        // Links to nodes are re-resolved by ID in the current document; when the node is gone, the
        // link falls back to the numeric ID so it can be resolved again later.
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
    // Children are visited here for every node, so the children of a visual component are proofed
    // twice.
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
    boolean dirty = false;

    Runnable updaterRunnable = new Runnable() {
      public void run() {
        // This locks the runnable, while actionPerformed locks the listener; the dirty flag still
        // collapses several queued updates into one updateControls call.
        synchronized (this) {
          if (!dirty)
            return;
          dirty = false;
        }

        updateControls();
      }
    };

    public void actionPerformed(ActionManagerEvent e) {
      synchronized (this) {
        dirty = true;
        // Each action marks the state dirty and queues an update, but only the first queued run
        // after a change calls updateControls.
        SwingUtilities.invokeLater(updaterRunnable);

        Action action = e.getSourceAction();
        // Adding or removing nodes can invalidate link targets, so links are proofed again after
        // those actions.
        if (action instanceof AddAction || action instanceof RemoveAction) {
          proofLinks();
        }
      }
    }

    /**
     * Handle an event from the document manager that the model changed.
     */
    public void stateChanged(ChangeEvent e) {
      DocumentManager documentManager = getDocumentManager();
      String name = "";

      // Assemble the selection model dependencies in the delegate
      // (make sure listeners see this)
      DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
      VisualCanvas newCanvas = null;
      if (docEditor != null) {
        SelectionModel selectionModel = docEditor.getSelectionModel();
        // The selection model is registered with the delegate before listeners are fired at the
        // end of this method.
        selectionModelDelegate.addSelectionModel(selectionModel);

        newCanvas = docEditor.get("VisualCanvas", null);
        if (newCanvas != null) {
          name = newCanvas.getName();
          name = MiscIO.getFileNameWithoutSuffix(name);
          // The selected canvas is uncached, while every other editor's canvas is cached below;
          // each editor is expected to hold a canvas.
          newCanvas.uncache();
        }
      }

      // Cache every canvas but the selected one
      for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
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
      if (vc != null) {
        // The frame is switched to the selected canvas, and the magnification slider is bound to
        // the panel.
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
      // Controls are updated later on the event thread, whatever thread delivered the list event.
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
        // Locked members are kept even when they lie completely outside the canvas.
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
        // All per-canvas removals go into one transparent combined action, and the call waits
        // until it completes.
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

}
