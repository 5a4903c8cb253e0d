/*
 * Renders a Paintable to an image file in the format of the selected ImageToolkitEditor, and shows
 * it in a modal dialog. Each rendered temp file is cached under a key built from the editor's
 * suffix, the export size and the editor settings. A change to the paintable, the selected index,
 * the size or any editor property leads to updatePreview. That call either reuses a cached file or
 * cancels jobs on the shared JobManager and queues an ExportThread, which runs export and fires
 * PROPERTY_CURRENT_FILE. Saving asks for a destination on the event thread, waits until the cache
 * holds the file for the current key, copies it there and hides the dialog.
 */
package com.t4l.image.export;

import com.t4l.Cancellable;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.image.GifImageToolkit;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageToolkit;
import com.t4l.image.JimiImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.image.SVGImageToolkit;
import com.t4l.image.TiffImageToolkit;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Nameable;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class ExportDialog extends JDialog implements Localizable {

  //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
  //
  // Bound properties
  //
  //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  public static final String PROPERTY_SELECTED_EDITOR_INDEX = "selected editor index";
  /**
   * Fired when file changes: on a cache hit in updatePreview, when file is cleared before a new
   * export, and when an ExportThread finishes.
   */
  public static final String PROPERTY_CURRENT_FILE = "current file";
  public static final String PROPERTY_PAINTABLE = "paintable";
  public static final String PROPERTY_SIZE = "size";

//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  // the key under which this dialog will save its preferences
  String preferenceKey;

  /**
   * -1 means nothing is selected; getSelectedEditor returns null for it and for any index outside
   * editors.
   */
  int selectedIndex = -1;
  /**
   * Holds this class's own listeners: the overrides below replace JDialog's property change
   * support, so only firePropertyChangeListeners reaches these listeners.
   */
  Vector listeners;
  Paintable paintable;
  File file;

  //:::::::::::::::::::::::::::::::::::::::::::::::::::::::
  private final PropertyChangeListener editorListener = new PropertyChangeListener() {
    // Any property change from an editor refreshes the preview, so the cache lookup uses the
    // editor's new settings.
    public void propertyChange(PropertyChangeEvent e) {
      updatePreview();
    }
  };

  /**
   * Static, so every dialog shares this manager, and the cancel call in updatePreview acts on it.
   */
  protected static JobManager manager = new JobManager("Export");

  //:::::::::::::::::::::::::::::::::::::::::::::::::::::::

  public ExportDialog(Frame parent, Paintable paintable) {
    // With this key the selected index is stored as "export.selectedIndex".
    this(parent, "export", paintable);
  }

  /**
   * Though declared after the first constructor, this initializer runs right after super(parent),
   * before the rest of the constructor body.
   */
  protected ObservableList editors = new ObservableList();

  public ExportDialog(Frame parent, String preferenceKey, Paintable paintable) {
    super(parent);

    setModal(true);
    this.manager.setEnabled(true);

    this.preferenceKey = preferenceKey;
    // The last saved index, or -1 if none was saved; once it is not -1, the jpg auto-selection
    // below never happens.
    this.selectedIndex = PreferenceManager.roaming.getInt(preferenceKey + ".selectedIndex", -1);

    // Registered before setPaintable so that the first PROPERTY_PAINTABLE event already calls
    // updatePreview; with no editors yet, that starts the waiting thread.
    addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name != null)
          if (name.equals(PROPERTY_PAINTABLE) || name.equals(PROPERTY_SELECTED_EDITOR_INDEX))
            updatePreview();
      }
    });

    // cachedFiles, declared further down, is already initialized here because field initializers
    // run before this body.
    setPaintable(paintable);

    // On every add, remove or change, each editor restores its saved settings and gets
    // editorListener, and if nothing is selected the first jpg or jpeg editor is chosen; e.g. with
    // editors [png, jpg] and selectedIndex -1, index 1 is selected, after which selectedIndex is
    // no longer -1.
    editors.addSynchronizedListener(new javax.swing.event.ListDataListener() {
      Vector handled = new Vector();

      public void intervalAdded(javax.swing.event.ListDataEvent e) {
        contentsChanged(e);
      }

      public void intervalRemoved(javax.swing.event.ListDataEvent e) {
        contentsChanged(e);
      }

      public void contentsChanged(javax.swing.event.ListDataEvent e) {
        for (int i = 0; i < editors.size(); i++) {
          ImageToolkitEditor e2 = (ImageToolkitEditor) editors.get(i);
          e2.restoreSavedSettings();
          if (!handled.contains(e2)) {
            e2.addPropertyChangeListener(editorListener);
            if ((e2.getFileSuffix().equalsIgnoreCase("jpg") ||
                  e2.getFileSuffix().equalsIgnoreCase("jpeg")) && selectedIndex == -1) {
              setSelectedEditorIndex(i);
            }
          }
        }
      }
    }, false);
  }

//::::::::::::::::::::::::::::::::::::::::::::::

  public Paintable getPaintable() {
    return paintable;
  }

  /**
   * Deletes every cached temp file and empties the cache, since those images were rendered from
   * the old paintable, then fires PROPERTY_PAINTABLE, which reaches updatePreview through the
   * constructor's listener; for null, updatePreview returns at once.
   */
  public void setPaintable(Paintable np) {
    synchronized (cachedFiles) {
      for (Iterator keys = cachedFiles.keySet().iterator();
           keys.hasNext();) {

        Object key = keys.next();
        File file = (File) cachedFiles.get(key);
        file.delete();

      }
      cachedFiles.clear();
    }

    Paintable lastValue = paintable;
    paintable = np;
    firePropertyChangeListeners(PROPERTY_PAINTABLE, lastValue, paintable);
  }

//::::::::::::::::::::::::::::::::::::::::::::::

  Dimension exportDimension = null;

  // polls until an editor is selected, then refreshes the preview
  private Thread waitingThread;

  /**
   * The argument is cloned, so later changes by the caller don't reach the cache key; a null size
   * throws NullPointerException. PROPERTY_SIZE is always fired, but the preview is redone only
   * when an earlier size existed and differs, so the first call never triggers one.
   */
  public void setExportSize(Dimension size) {
    Dimension lastValue = exportDimension;
    size = (Dimension) size.clone();

    exportDimension = size;
    firePropertyChangeListeners(PROPERTY_SIZE, lastValue, size);
    if (lastValue != null && !lastValue.equals(size))
      updatePreview();
  }

  /**
   * Without an explicit size the paintable's own width and height are used; callers always get a
   * copy.
   */
  public Dimension getExportSize() {
    if (exportDimension == null) {
      return new Dimension(paintable.getWidth(), paintable.getHeight());
    } else {
      return (Dimension) exportDimension.clone();
    }
  }

  public ImageToolkitEditor getSelectedEditor() {
    int index = getSelectedEditorIndex();
    if (index == -1) {
      return null;
    }
    if (index >= editors.size() || index < 0) {
      return null;
    }

    return (ImageToolkitEditor) editors.get(index);
  }

  public int getSelectedEditorIndex() {
    return selectedIndex;
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener l) {
    // A listener added twice still gets one event per change.
    if (listeners == null)
      listeners = new Vector();
    if (listeners.contains(l))
      return; // already there.

    listeners.add(l);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener l) {
    if (listeners == null)
      return; // nothing to remove
    listeners.remove(l);
  }

  protected void firePropertyChangeListeners(String property, Object old, Object newValue) {
    // shouldn't be a problem calling this function with old == newValue

    if (listeners == null)
      return; // no one's listening, no need to fire event

    // Listeners run in order on the caller's thread; one listener's exception is printed and the
    // rest are still notified.
    for (int i = 0; i < listeners.size(); i++) {
      PropertyChangeListener l = (PropertyChangeListener) listeners.get(i);
      try {
        l.propertyChange(new PropertyChangeEvent(this, property, old, newValue));
      } catch (Exception e) {
        e.printStackTrace(); // print any exceptions, but keep firing them
      }
    }
  }

//::::::::::::::::::::::::::::::::::::::::::::::

  public boolean setSelectedEditorIndex(int index) {
    // An unchanged index fires nothing and returns false; there is no range check, and an
    // out-of-range index makes getSelectedEditor return null.
    if (index == selectedIndex) {
      return false;
    }

    int oldValue = selectedIndex;
    selectedIndex = index;

    firePropertyChangeListeners(PROPERTY_SELECTED_EDITOR_INDEX, new Integer(oldValue), new Integer(selectedIndex));

    return true;
  }

  public File getFile() {
    return file;
  }

  protected synchronized void updatePreview() {
    // The paintable is cleared once an export is done: there is nothing left to preview.
    if (paintable == null)
      return;
    File lastFileValue = file;

    ImageToolkitEditor editor = getSelectedEditor();

    // Without an editor, one polling thread is started; it checks every 50 ms and calls
    // updatePreview again once an editor is selected.
    if (editor == null) {
      if (waitingThread == null) {
        waitingThread = new Thread() {
          @Override
          public void run() {
            while (getSelectedEditor() == null)
              try {
                Thread.sleep(50);
              } catch (Exception ex) {
              }

            ;
            updatePreview();
          }
        };
        waitingThread.start();
      }
      return;
    }

    if (editor != null) {
      Map settings = editor.getSettings();

      // The same key format is built in _save and export and must stay identical there; e.g.
      // suffix "png" and size 640x480 give "png java.awt.Dimension[width=640,height=480] "
      // followed by the settings map, and a null size puts "null" in the middle.
      String key = editor.getFileSuffix() + " " + exportDimension + " " + settings.toString();

      synchronized (cachedFiles) {
        this.file = (File) cachedFiles.get(key);

        if (this.file != null) {
          if (this.file != lastFileValue) {
            firePropertyChangeListeners(PROPERTY_CURRENT_FILE, lastFileValue, this.file);
          }
          return;
        }
      }
    }
    // Clear and announce the missing file before rendering, so listeners stop showing the previous
    // image.
    this.file = null;
    if (lastFileValue != null)
      firePropertyChangeListeners(PROPERTY_CURRENT_FILE, lastFileValue, this.file);

    Thread exportThread = new ExportThread();

    // Pending jobs are cancelled before the new one is added, so the new job is not among them.
    manager.cancel();

    manager.addJob(exportThread);
  }

  /**
   * A job run by the manager: it builds a TaskDescription and FeedbackPanel on the event thread,
   * renders through export, and publishes the result as file; cancelled is checked only when run
   * starts.
   */
  class ExportThread extends Thread implements Cancellable {
    boolean cancelled, finished;
    TaskDescription td;
    FeedbackPanel panel;

    Vector<ChangeListener> cancelListeners = new Vector<ChangeListener>();

    public ExportThread() {

    }

    @Override
    public void run() {
      if (cancelled) {
        throw new UserCancelledException();
      }

      Runnable createPanel = new Runnable() {
        public void run() {
          td = new TaskDescription();
          panel = new FeedbackPanel(td);
        }
      };
      // td is assigned on the event thread, and the loop below polls until it appears.
      MiscAWT.invokeLater(createPanel);

      long start = System.currentTimeMillis();

      // Waits for the event thread to create td with the panel, and gives up with a
      // NullPointerException after 10 seconds.
      while (td == null) {
        try {
          sleep(50);
        } catch (InterruptedException ex) {
          Thread.yield();
        }
        if ((System.currentTimeMillis() - start) > (10 * 1000))
          throw new NullPointerException();
      }
      // A null result from export, for no editor or a failed temp file or write, is still stored
      // and fired as the current file.
      File exported = export(td);

      File oldFile = file;
      file = exported;
      firePropertyChangeListeners(PROPERTY_CURRENT_FILE, oldFile, file);
    }

    public void addCancelListener(ChangeListener listener) {
      if (!cancelListeners.contains(listener))
        cancelListeners.add(listener);
    }

    public void removeCancelListener(ChangeListener listener) {
      cancelListeners.remove(listener);
    }

    protected void fireCancelListeners() {
      for (int i = 0; i < cancelListeners.size(); i++) {
        ChangeListener listener = cancelListeners.get(i);
        try {
          listener.stateChanged(new ChangeEvent(this));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }


    /**
     * Only the first call sets the flag and notifies the cancel listeners; later calls return
     * false.
     */
    public boolean cancel() {
      if (cancelled)
        return false;
      cancelled = true;
      fireCancelListeners();
      return true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isFinished() {
      return finished;
    }

    /**
     * Like cancel, only the first call returns true.
     */
    public boolean finish() {
      if (finished)
        return false;
      finished = true;
      return true;
    }
  }

  //:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  public void saveSettings() {
    // Requires a selected editor; with none, editor is null and this throws.
    ImageToolkitEditor editor = getSelectedEditor();
    editor.saveSettings();
    PreferenceManager.roaming.setInt(preferenceKey + ".selectedIndex", selectedIndex);
  }

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::

  public void save() {
    // _save waits for a dialog on the event thread and polls for the export, so it gets its own
    // thread when called from the event thread and otherwise runs in the caller's thread.
    Runnable r = new Runnable() {
      public void run() {
        _save();
      }
    };

    if (SwingUtilities.isEventDispatchThread()) {
      Thread t = new Thread(r, "Exporting");
      t.start();
    } else {
      r.run();
    }
  }

  // Used to store the selected export file within the event-dispatch thread
  // when choosing the filename & settings are done.
  File dialog_file;

  public void _save() {
    ImageToolkitEditor editor = getSelectedEditor();
    final String suffix = editor.getFileSuffix();

    // The owner must be a JFrame, or this cast fails.
    JFrame frame = (JFrame) getOwner();

    String default_name = Strings.Get("ExportDialog.DefaultExportImageName");
    if (paintable instanceof Nameable) {
      default_name = ((Nameable) paintable).getName();
    }

    // Reset so that a failed invokeAndWait leaves null, which is treated as a cancel below.
    dialog_file = null;
    final String name = default_name;

    Runnable dialogRunnable = new Runnable() {
      public void run() {
        dialog_file = MiscFileDialog.saveFileDialog(null, ExportDialog.this, name, suffix.toLowerCase());
      }
    };

    try {
      MiscAWT.invokeAndWait(dialogRunnable);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    final File file = dialog_file;

    if (file == null) {
      throw new UserCancelledException();
    }
    final Map settings = editor.getSettings();

    String key = editor.getFileSuffix() + " " + exportDimension + " " + settings.toString();

    TaskDescription saveTaskDescription = null;

    // On a cache miss, a new job is queued and progress is shown, either through the
    // ApplicationFrame or a modal feedback dialog. The loop polls every 50 ms until the key
    // appears, letting a cancel on either task description stop the wait.
    if (!cachedFiles.containsKey(key)) {
      final ExportThread job = new ExportThread();
      manager.addJob(job);

      String initialText = Strings.Get("ExportDialog.SavingProgressTitle");
      String dialogTitle = Strings.Get("ExportDialog.ExportTitle");
      if (frame instanceof ApplicationFrame) {
        ApplicationFrame af = (ApplicationFrame) frame;
        saveTaskDescription = af.createTaskDescription(initialText, dialogTitle);
      } else {
        saveTaskDescription = new TaskDescription(0, 100, initialText, dialogTitle);
        new ModalDialogFeedbackManager(frame, saveTaskDescription);
      }

      while (!cachedFiles.containsKey(key)) {
        try {
          Thread.sleep(50);
        } catch (Exception e) {
        }

        // Cancel the export task if the user pressed cancel
        if (job.td != null)
          job.td.checkCancellation();
        saveTaskDescription.checkCancellation();
      }

    }

    final File dataFile = (File) cachedFiles.get(key);

    // The temp file stays in the cache; the user's file is a copy of it.
    MiscIO.copyFile(dataFile, file);

    editor.saveSettings();

    if (saveTaskDescription != null) {
      saveTaskDescription.finish();
    }

    PreferenceManager.roaming.setInt(preferenceKey + ".selectedIndex", selectedIndex);

    // setPaintable(null) deletes every cached temp file, and later updatePreview calls return
    // without work.
    setVisible(false);
    setPaintable(null);
  }

  /**
   * Maps a key string to its rendered temp File; the synchronized blocks lock on it, and
   * setPaintable deletes and empties it.
   */
  Hashtable cachedFiles = new Hashtable();


  /**
   * Chooses the toolkit by the lower-cased suffix: e.g. "BMP" becomes "bmp", which uses ImageIO on
   * Java 1.5 or later and Jimi before. An unknown suffix throws a RuntimeException with a
   * localized message, and a pending cancel is checked before writing.
   */
  protected static void export(final Paintable paintable,
                               TaskDescription taskDescription,
                               File dest,
                               ImageToolkitEditor editor) throws IOException {

    Map settings = editor.getSettings();
    String suffix = editor.getFileSuffix().toLowerCase();
    ImageToolkit imageToolkit = null;

    if (suffix.equals("jpeg") || suffix.equals("jpg"))
      imageToolkit = ImageIOToolkit.instance;
    else if (suffix.equals("png"))
      imageToolkit = PngImageToolkit.instance;
    else if (suffix.equals("gif"))
      imageToolkit = GifImageToolkit.instance;
    else if (suffix.equals("bmp")) {
      if (SystemConfiguration.getJavaVersion() >= 1.5f)
        imageToolkit = ImageIOToolkit.instance;
      else
        imageToolkit = JimiImageToolkit.instance;
    } else if (suffix.equals("svg")) {
      imageToolkit = SVGImageToolkit.instance;
    } else if (suffix.equals("tif") || suffix.equals("tiff")) {
      imageToolkit = TiffImageToolkit.instance;
    } else if (suffix.equals("pict") || suffix.equals("pct")) {
      imageToolkit = JimiImageToolkit.instance;
    } else {
      throw new RuntimeException(Strings.Get("UNSUPPORTED_SUFFIX_ERROR", suffix));
    }

    if (taskDescription != null)
      taskDescription.checkCancellation();
    imageToolkit.writeImage(paintable, dest, suffix, settings, taskDescription);
  }

  ;

  /**
   * On a cache hit the existing file is returned; otherwise a temp file is created. When an export
   * size is set, the paintable is wrapped in a ScalablePaintable of that size, then written and
   * cached under the key. Any failure gives null instead of an exception.
   */
  public File export(TaskDescription taskDescription) {
    ImageToolkitEditor editor = getSelectedEditor();
    if (editor == null) {
      return null;
    }
    Map settings = editor.getSettings();
    String suffix = editor.getFileSuffix();

    String key = suffix + " " + exportDimension + " " + settings.toString();
    File file = (File) cachedFiles.get(key);
    if (file != null)
      return file;

    try {
      file = FileManager.createTempFile((file != null) ? file.hashCode() : -1L, null, "image", suffix, false);
    } catch (Exception ex) {
      return null;
    }

    if (this.exportDimension != null) {
      ScalablePaintable scaled = new ScalablePaintable(this.paintable, this.exportDimension);
      this.paintable = scaled;
    }

    try {
      export(this.paintable, taskDescription, file, editor);
      synchronized (cachedFiles) {
        cachedFiles.put(key, file);
        return file;
      }
    } catch (Exception e) {
      return null;
    }
  }
}
