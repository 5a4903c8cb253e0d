/*
 * Wraps one Swing JFileChooser behind IFileChooser, forwarding nearly every component and chooser
 * call to the instance in myFileChooser and recording in hadError any RuntimeException the wrapped
 * call throws before rethrowing it. Each constructor builds the chooser and then calls initialize.
 * initialize enables the new-folder action only where preferences and write access allow it and
 * registers a container watcher across the chooser's component tree. On Windows it also adds a
 * property listener that repeats the new-folder check and refreshes the file name field on every
 * property event. The watcher cancels in-place file name edits that the enableEditFileName
 * preference forbids, reaching the sun.swing.FilePane inside the UI by reflection. A static block
 * runs once when the class is initialized and rewrites the Windows places bar from the shortcut
 * folders that are not restricted, plus extra paths taken from preferences.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.novel.NovelOpenPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.reflect.Reflection;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.ImageCapabilities;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MenuComponent;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyListener;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.VolatileImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Among the public methods, only isFullScreenSupported, protectsReplacedFiles and hasHadError lack
 * the catch-and-flag wrapper; every other one, including equals, hashCode and toString, sets
 * hadError on a RuntimeException and rethrows the same exception unchanged.
 */
public class JavaFileChooser implements IFileChooser
{
  /**
   * Returns the index of the Windows shell folder that matches the given file,
   * or the file's absolute path if no such folder is found.
   */
  private static Object getShellID(File file)
  {
    try
    {
      // Win32ShellFolder2 is loaded by name, so where the class does not exist Class.forName
      // throws and the outer catch falls back to the plain absolute path.
      Class t = Class.forName("sun.awt.shell.Win32ShellFolder2");

      // Only a file that is already a Win32ShellFolder2 instance is probed; any other File skips
      // the loop and goes straight to the path return at the end.
      if (t.isInstance(file))
      {
        // The int constructor is looked up among declared constructors, and setAccessible lets
        // newInstance call it even when it is not public.
        Constructor constructor = t.getDeclaredConstructor(new Class[] { Integer.TYPE });
        constructor.setAccessible(true);

        // Tries indices 0 through 29 in order and returns the first whose folder has the same
        // absolute path; if index 5 yields a matching path, for example, the result is Integer 5,
        // which the static block stores as a places-bar entry in place of the path string.
        for (int i = 0; i < 30; i++)
        {
          try
          {
            // The Integer array is passed as the varargs array itself, so its one element becomes
            // the constructor's int argument after unboxing.
            File newFile = (File)constructor.newInstance(new Integer[] { new Integer(i) });
            // Paths are compared as exact strings, so any difference in letter case or separators
            // counts as a mismatch and the loop moves on.
            if (newFile.getAbsolutePath().equals(file.getAbsolutePath())) return new Integer(i);
          }
          catch (InvocationTargetException ex)
          {
            // no shell folder for this index
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Any reflection failure is printed and execution continues to the path return, so the
      // caller still receives an entry it can store.
      t.printStackTrace();
    }
    return file.getAbsolutePath();
  }

  /**
   * The single wrapped chooser; it is assigned once in a constructor before initialize runs, and
   * the forwarding methods, the reflection helpers and the listeners all act on it.
   */
  JFileChooser myFileChooser;
  /**
   * Set to true whenever a call on the wrapped chooser throws a RuntimeException; nothing resets
   * it, so hasHadError reports whether any failure happened over the wrapper's whole lifetime.
   */
  boolean hadError = false;

  /**
   * If the JFileChooser constructor throws, the flag is set and the exception propagates, so
   * initialize never runs and no wrapper reaches the caller.
   */
  public JavaFileChooser()
  {
    try {
      myFileChooser = new JFileChooser();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }

    // Runs only after the chooser exists because initialize reads its UI and component tree; the
    // editTextFieldWatcher field it registers is already assigned, since field initializers run
    // before a constructor body.
    initialize();
  }

  /**
   * Same pattern as the no-argument constructor; the starting directory is passed unchanged to
   * JFileChooser.
   */
  public JavaFileChooser(File dir) {
    try {
      myFileChooser = new JFileChooser(dir);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
    initialize();
  }

  /**
   * Both the starting directory and the FileSystemView are passed unchanged; the view decides
   * which File objects getCurrentDirectory later returns to the preference checks.
   */
  public JavaFileChooser(File currentDirectory, FileSystemView fsv) {
    try {
      myFileChooser = new JFileChooser(currentDirectory, fsv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
    initialize();
  }

  /**
   * Passes only the FileSystemView, leaving the starting directory to JFileChooser.
   */
  public JavaFileChooser(FileSystemView fsv) {
    try {
      myFileChooser = new JFileChooser(fsv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
    initialize();
  }

  /**
   * Takes the starting directory as a path string, which JFileChooser resolves itself.
   */
  public JavaFileChooser(String currentDirectoryPath) {
    try {
      myFileChooser = new JFileChooser(currentDirectoryPath);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
    initialize();
  }

  /**
   * Path-string variant with a custom FileSystemView; the error handling and the initialize call
   * are the same as in the other constructors.
   */
  public JavaFileChooser(String currentDirectoryPath, FileSystemView fsv) {
    try {
      myFileChooser = new JFileChooser(currentDirectoryPath, fsv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
    initialize();
  }

  /**
   * Wires the runtime hooks in a fixed order: the Windows property listener first, then one
   * immediate new-folder check for the starting directory, then the edit watcher over the whole
   * current component tree.
   */
  private void initialize() {
    // The listener is added through this wrapper's addPropertyChangeListener without a property
    // name, so it lands on the wrapped chooser and is called for every property, not only
    // directory changes.
    if (OSTricks.usingWindows)
      addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // The name update is queued with invokeLater, so it runs on a later event-queue turn,
          // after every listener for the current event, the UI's included, has returned.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // The anonymous code reaches myFileChooser directly rather than through the wrapper,
              // so failures here never set hadError.
              Class t = myFileChooser.getUI().getClass();
              // show the selected file's name in the UI's file name field
              try {
                // getDeclaredMethod searches only methods declared by this exact UI class, not
                // inherited ones, so a UI class that does not itself declare setFileName(String)
                // lands in the NoSuchMethodException branch and the field keeps its text.
                Method m = t.getDeclaredMethod("setFileName", new Class[] { String.class });
                File selectedFile = myFileChooser.getSelectedFile();
                // With no selected file nothing is written, so the name field keeps whatever text
                // it had.
                if (selectedFile != null) {
                  String name = selectedFile.getName();
                  // Only the file's name, not its full path, is passed, the same value
                  // setSelectedFile writes for Basic UIs.
                  m.invoke(myFileChooser.getUI(), new Object[] { name });
                }
              } catch (NoSuchMethodException e) {
                // Each reflection failure is only printed; the dialog keeps working, just without
                // this name refresh.
                e.printStackTrace();
              } catch (SecurityException e) {
                e.printStackTrace();
              } catch (IllegalAccessException e) {
                e.printStackTrace();
              } catch (IllegalArgumentException e) {
                e.printStackTrace();
              } catch (InvocationTargetException e) {
                e.printStackTrace();
              }
            }
          });
          // also be sure to change the create folder button if the new current directory
          // does not permit folder creation.
          updateNewFolderAction();
        }
      });
    // Sets the new-folder state for the starting directory; on other platforms no listener is
    // installed, so this is the only time the state is computed.
    updateNewFolderAction();
    // Registers the watcher on the chooser itself and on every JComponent below it, so text fields
    // added later at any depth are seen.
    addEditingNameContainerListener(myFileChooser);
  }

  /**
   * Turns a semicolon-separated preference value into File objects without checking that they
   * exist; "C:\Work;D:\Shared" gives two Files.
   */
  private File[] parseFiles(String text)
  {
    // String.split drops trailing empty pieces, so "C:\Work;" still gives one entry, and a value
    // made only of semicolons, such as ";", gives an empty array.
    String[] list = text.split(";");
    File[] returnValue = new File[list.length];
    for (int i = 0; i < list.length; i++)
    {
      returnValue[i] = new File(list[i]);
    }
    return returnValue;
  }

  /**
   * Decides the new-folder state from write access and the JavaFileChooser.enableNewFolder
   * preference: "false" in any letter case disables it, exactly "true" allows it wherever the
   * folder is writable, and any other value is read as a folder list that allows it only inside a
   * listed folder that is also writable.
   */
  protected boolean isFolderCreationAllowed()
  {
    // Rebuilds a plain java.io.File from the path string, so canWrite and getAbsolutePath below
    // act on that File rather than on the object the FileSystemView returned.
    String currentDir = getCurrentDirectory().getPath();
    File currentDirFile = new File(currentDir);
    // When PreferenceManager.roaming is null the value falls back to "true", the same result as
    // when the key is absent.
    String prefValue = PreferenceManager.roaming != null
            ? PreferenceManager.roaming.getString("JavaFileChooser.enableNewFolder", "true") : "true";
    // well-known user folders are treated as writable even if canWrite() says otherwise
    boolean canWrite = currentDirFile.canWrite();
    // The override applies only when the current path string equals one of the five
    // SystemConfiguration folders exactly; a subfolder of the desktop, for example, keeps its real
    // canWrite result.
    if (!canWrite && (currentDir.equals(SystemConfiguration.desktop) ||
            currentDir.equals(SystemConfiguration.mydocuments) ||
            currentDir.equals(SystemConfiguration.myrecentdocuments) ||
            currentDir.equals(SystemConfiguration.mypictures) ||
            currentDir.equals(SystemConfiguration.mymusic)))
    {
      // The message only notes the override; the decision itself comes from the canWrite value set
      // on the next line and the preference checks after it.
      SessionManager.printOnce("MiscIO: The path \"" + currentDir + "\" did not have write access.");
      canWrite = true;
    }

    // now do specific preference checks
    if ("false".equalsIgnoreCase(prefValue))
    {
      // A "false" value disables creation before write access or any folder list is looked at, so
      // it wins even for a writable folder.
      return false;
    }
    // Only the exact lower-case "true" skips list parsing; "True" or "TRUE" reaches parseFiles and
    // is read as a single folder name resolved against the working directory.
    if (!"true".equals(prefValue))
    {
      // Each entry's absolute path is the prefix that the current directory's absolute path is
      // tested against below.
      File[] prefFiles = parseFiles(prefValue);
      if (prefFiles.length > 0)
      {
        // restrict to containing folder
        for (int i = 0; i < prefFiles.length; i++)
        {
          // A plain prefix test on absolute path strings: with the value "C:\Work", a current
          // directory "C:\Work\Reports" matches and the result is its canWrite value, while
          // "D:\Other" matches no entry and gets false after the loop.
          if (currentDirFile.getAbsolutePath().startsWith(prefFiles[i].getAbsolutePath()))
          {
            // Inside a listed folder the result still depends on write access, including the
            // well-known-folder override applied above.
            return canWrite;
          }
        }
        // The directory lies outside every listed folder, so creation is refused even when the
        // folder is writable.
        return false;
      }
      else
      {
        // Reached when the value splits into no entries; the note is printed and the method falls
        // through to plain write access, as if the value were "true".
        SessionManager.printOnce("JavaFileChooser: Unrecognized preference \"" + prefValue + "\"");
      }
    }
    // Covers both the exact "true" value and the unrecognized-value fall-through.
    return canWrite;
  }

  /**
   * Applies the JavaFileChooser.enableEditFileName preference with the same value rules as
   * isFolderCreationAllowed, but with no well-known-folder override, and write access is tested
   * only when the value is a folder list.
   */
  protected boolean isEditFileNameAllowed()
  {
    String currentDir = getCurrentDirectory().getPath();
    File currentDirFile = new File(currentDir);
    // A missing roaming store again means "true", which here allows editing without any
    // write-access check.
    String prefValue = PreferenceManager.roaming != null
            ? PreferenceManager.roaming.getString("JavaFileChooser.enableEditFileName", "true") : "true";
    // now do specific preference checks
    if ("false".equalsIgnoreCase(prefValue))
    {
      // "false" in any letter case forbids name editing in every folder.
      return false;
    }
    // As in the folder-creation check, only the exact lower-case "true" avoids being parsed as a
    // folder list.
    if (!"true".equals(prefValue))
    {
      File[] prefFiles = parseFiles(prefValue);
      if (prefFiles.length > 0)
      {
        // restrict to containing folder
        for (int i = 0; i < prefFiles.length; i++)
        {
          // The same prefix test on absolute paths; "C:\Work" as the value matches a current
          // directory "C:\Work\Drafts".
          if (currentDirFile.getAbsolutePath().startsWith(prefFiles[i].getAbsolutePath()))
          {
            // Inside a listed folder the decision is the live canWrite result, so a desktop or
            // documents folder that canWrite rejects stays non-editable here, unlike in the
            // folder-creation check.
            return currentDirFile.canWrite();
          }
        }
        // Outside every listed folder, editing is refused regardless of write access.
        return false;
      }
      else
      {
        // A value that splits into no entries is reported and then treated like "true" by the
        // return below.
        SessionManager.printOnce("JavaFileChooser: Unrecognized preference \"" + prefValue + "\"");
      }
    }
    // Write access is not consulted on this path, so "true" or an unrecognized value allows
    // editing even in a read-only folder.
    return true;
  }

  /**
   * Pushes the current isFolderCreationAllowed result into up to two actions: the look-and-feel's
   * new-folder action when the UI extends BasicFileChooserUI, and the action held by the
   * sun.swing.FilePane inside the chooser, reached by reflection.
   */
  private void updateNewFolderAction() {
    // Computed once and reused for both actions, so they always receive the same value within one
    // call.
    boolean enableCreateNewFolder = isFolderCreationAllowed();

    // getUI goes through the wrapper, so a failure here sets hadError and, outside the try block
    // below, propagates to the caller.
    FileChooserUI fcUI = getUI();
    // Look-and-feels whose UI does not extend BasicFileChooserUI skip this step and rely only on
    // the FilePane branch below.
    if(fcUI instanceof BasicFileChooserUI) {
      BasicFileChooserUI fileChooserUI = ((BasicFileChooserUI) fcUI);
      fileChooserUI.getNewFolderAction().setEnabled(enableCreateNewFolder);
    }

    try {
      // FilePane is looked up by name; if the class is missing, the Throwable handler reports it
      // and the state set on the Basic UI above stays in effect.
      Class filePaneClass2 = Class.forName("sun.swing.FilePane");
      // A depth-first search from the chooser; it yields null when the current UI has no FilePane
      // in its tree, and then nothing more is done.
      JComponent filePaneComponent = getComponent(myFileChooser, filePaneClass2);
      if(filePaneComponent != null) {
        // sun.swing.FilePane.getNewFolderAction().setEnabled, not directly fetchable

        Method m = Reflection.getMethod(filePaneClass2.getName(), "getNewFolderAction", new Class[] {  });
        // getNewFolderAction is called by reflection with no arguments on the pane that was found.
        Action action = (Action)m.invoke(filePaneComponent);
        Runnable runnable = new SetActionEnabled(action, enableCreateNewFolder);
        // Applies the value at once and again on a later event-queue turn, so any change made to
        // the action by events already queued is overwritten by the preferred state.
        runnable.run();
        SwingUtilities.invokeLater(runnable);
      }
    }
    catch (Throwable t)
    {
      // Reported through ErrorManager.printOnce; the dialog stays usable and only the FilePane
      // action keeps its previous state.
      ErrorManager.printOnce(t);
    }
  }

  /**
   * Carries an action and a fixed enabled value so that the same setting can be run directly and
   * also queued with invokeLater; it is static because it needs no wrapper state.
   */
  protected static class SetActionEnabled implements Runnable {
    Action action;
    boolean enabled;
    SetActionEnabled(Action action, boolean enabled) {
      this.action = action;
      this.enabled = enabled;
    }
    public void run()
    {
      // The value was fixed when the runnable was built, so the deferred run applies the state
      // computed at that time, not a newly computed one.
      action.setEnabled(enabled);
    }
  }

  /**
   * Fires an action as if the user had invoked it and then clears the FilePane's edit index; it is
   * an inner class because it needs myFileChooser to find the pane.
   */
  protected class TriggerActionRunnable implements Runnable {
    Action action;
    TriggerActionRunnable(Action action) {
      this.action = action;
    }
    public void run()
    {
      // The event's source is the action itself, with id 0 and the command string taken from the
      // action's ACTION_COMMAND_KEY value, which may be null.
      action.actionPerformed(new ActionEvent(action, 0, (String)action.getValue(Action.ACTION_COMMAND_KEY)));

      try
      {
        // The pane is searched for again at run time because this runs on a later event-queue turn
        // than the one that queued it.
        Class filePaneClass2 = Class.forName("sun.swing.FilePane");
        JComponent filePaneComponent = getComponent(myFileChooser, filePaneClass2);
        Method m = Reflection.getMethod(filePaneClass2.getName(), "resetEditIndex", new Class[] {  });
        // When no pane was found, invoke gets a null target and throws, which the empty handler
        // below absorbs; the action above has already run by then.
        m.invoke(filePaneComponent);
      }
      catch (Throwable t)
      {
        // ignored
      }
    }
  }
  /**
   * One shared listener object registered on many components; the identity check in
   * addEditingNameContainerListener depends on it being this same object every time.
   */
  private ContainerListener editTextFieldWatcher = new ContainerListener() {
    public void componentAdded(ContainerEvent e)
    {
      // JTextField is tested first, so a text field never receives the watcher itself; every other
      // JComponent child goes to the else branch.
      if (e.getChild() instanceof JTextField)
      {
        // a file name is being edited: cancel it if editing is not allowed here
        if (!isEditFileNameAllowed())
        {
          // The preference is read at the moment the field appears, so it applies to the directory
          // current at that time.
          try
          {
            // The FilePane is looked up on each event rather than cached in a field.
            Class filePaneClass2 = Class.forName("sun.swing.FilePane");
            JComponent filePaneComponent = getComponent(myFileChooser, filePaneClass2);

            // getActions returns the pane's action array; only actions whose command string is
            // "cancelSelection" are fired.
            Method m = Reflection.getMethod(filePaneClass2.getName(), "getActions", new Class[] {  });
            Action[] actions = (Action[])m.invoke(filePaneComponent);
            // Every action with that command is queued, so if the pane held two, both would run.
            for (int i = 0; i < actions.length; i++)
            {
              String cmd = (String)actions[i].getValue(Action.ACTION_COMMAND_KEY);
              if ("cancelSelection".equals(cmd))
              {
                // Queued rather than run inside componentAdded, so the cancel happens after the
                // add event has finished and the text field is in place.
                SwingUtilities.invokeLater(new TriggerActionRunnable(actions[i]));

              }
            }
          }
          catch (Throwable t)
          {
            // A reflection failure is reported and the edit is left running, since nothing was
            // queued.
            ErrorManager.printOnce(t);
          }
        }
      }
      else if (e.getChild() instanceof JComponent)
      {
        // A newly added container gets the watcher on its whole subtree at once, which also covers
        // children it already holds.
        addEditingNameContainerListener((JComponent)e.getChild());
      }
    }
    // Removal does nothing, so components taken out of the tree keep the watcher registered.
    public void componentRemoved(ContainerEvent e)
    {
    }
  };

  /**
   * On Windows, rebuilds the places bar of the file dialogs from the
   * shortcut folders that are not restricted, plus any extra shortcuts.
   */
  static {
    // Runs once, when the class is initialized, before any wrapper exists; on other platforms the
    // block does nothing.
    if (OSTricks.usingWindows) {
      try {
        // Entries are Integer shell indices from getShellID or plain path strings, in the order
        // they will take in the places bar.
        Vector<Object> shortcutPlaces = new Vector<Object>();
        // ShellFolder.get is static, so the next line invokes it with a null target.
        Method shellFolderMethod = Reflection.getMethod("sun.awt.shell.ShellFolder", "get", new Class[] { String.class });
        File[] files = (File[])shellFolderMethod.invoke(null, new Object[] { "fileChooserShortcutPanelFolders" });
        // Becomes true only when the list differs from the shell's own: a folder was dropped or an
        // extra path was added; while it stays false no desktop property is written.
        boolean dirty = false;
        for (int i = 0; i < files.length; i++)
        {
          // detect restricted here
          boolean restrict = NovelOpenPaneUI.isRestricted(files[i]);
          // Preference overrides can only add restrictions; when roaming preferences are missing,
          // NovelOpenPaneUI.isRestricted alone decides.
          if (PreferenceManager.roaming != null)
          {
            // The else-if chain stops at the first rule whose preference is off and whose folder
            // matches; with enableShortcut.desktop set to false, for example, a file whose
            // absolute path equals SystemConfiguration.desktop is dropped.
            if (!PreferenceManager.roaming.getBoolean("JavaFileChooser.enableShortcut.recent", true) &&
                    files[i].getAbsolutePath().equals(SystemConfiguration.myrecentdocuments))
            {
              // Each of these branches only sets restrict; it never clears a restriction that
              // isRestricted already reported.
              restrict = true;
            }
            else if (!PreferenceManager.roaming.getBoolean("JavaFileChooser.enableShortcut.desktop", true) &&
                    files[i].getAbsolutePath().equals(SystemConfiguration.desktop))
            {
              restrict = true;
            }
            else if (!PreferenceManager.roaming.getBoolean("JavaFileChooser.enableShortcut.myDocuments", true) &&
                    files[i].getAbsolutePath().equals(SystemConfiguration.mydocuments))
            {
              restrict = true;
            }
            else if (!PreferenceManager.roaming.getBoolean("JavaFileChooser.enableShortcut.myComputer", true) &&
                    files[i].getAbsolutePath().contains("ShellFolder: 0x11"))
            {
              // The last two rules match a substring of the folder's path text rather than a whole
              // path, so they apply to any shortcut whose path contains that text.
              restrict = true;
            }
            else if (!PreferenceManager.roaming.getBoolean("JavaFileChooser.enableShortcut.myNetwork", true) &&
                    files[i].getAbsolutePath().contains("ShellFolder: 0x12"))
            {
              restrict = true;
            }
          }
          if (!restrict)
          {
            // Kept folders go in through getShellID, which stores a shell index when one matches
            // and the absolute path otherwise.
            shortcutPlaces.add(getShellID(files[i]));
          }
          else
          {
            // A dropped folder leaves no gap: later entries simply move up one place.
            dirty = true;
          }
        }
        // also allow extra shortcuts to be added
        String extraPaths = PreferenceManager.roaming == null ? null
                            : PreferenceManager.roaming.getString("JavaFileChooser.extraShortcuts", "");
        // extraPaths is null only when roaming preferences are missing; otherwise each
        // semicolon-separated piece, such as the two in "C:\Projects;D:\Shared", is considered in
        // turn.
        if (extraPaths != null)
        {
          String[] paths = extraPaths.split(";");
          for (int i = 0; i < paths.length; i++)
          {
            // Pieces with nothing in them, from doubled or leading semicolons, are skipped and do
            // not mark the list dirty.
            if (paths[i].length() > 0)
            {
              // Extra paths go in as plain strings after all kept folders, so they always follow
              // the shell's own shortcuts.
              shortcutPlaces.add(paths[i]);
              dirty = true;
            }
          }
        }

        // With nothing restricted and no extra paths, the places bar keeps the toolkit's own
        // values.
        if (dirty)
        {
          String prefix = "win.comdlg.placesBarPlace";
          // setDesktopProperty is a protected Toolkit method, so it is fetched with
          // getDeclaredMethod and made accessible before the call.
          Method m = Toolkit.class.getDeclaredMethod("setDesktopProperty", new Class[] { String.class, Object.class });
          m.setAccessible(true);
          // Writes win.comdlg.placesBarPlace0 up to placesBarPlace(n-1); five shell folders with
          // the desktop restricted plus one extra path give five entries, placesBarPlace0 to
          // placesBarPlace4, the last being the extra path string.
          for (int i = 0; i < shortcutPlaces.size(); i++)
          {
            // Each value is exactly what the list holds, an Integer index or a path string, set on
            // the default toolkit.
            m.invoke(Toolkit.getDefaultToolkit(), new Object[] { prefix + i, shortcutPlaces.get(i) });
          }
        }
      }
      catch (Throwable t)
      {
        // Any failure, from a missing shell class to a failed invoke, is reported and class
        // initialization still completes.
        ErrorManager.println(t);
      }
    }
  }

  /**
   * Identity test, not equals, so an entry counts as present only if it is this exact object; it
   * keeps the watcher from being registered twice on one component.
   */
  private boolean contains(Object[] array, Object target) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == target) return true;
    }
    return false;
  }

  private void addEditingNameContainerListener(JComponent component) {
    // getContainerListeners reflects the current registrations, so walking the same tree again, as
    // componentAdded does, adds nothing twice.
    if (!contains(component.getContainerListeners(), editTextFieldWatcher)) {
      component.addContainerListener(editTextFieldWatcher);
    }
    // just in case the text field comes up several levels deeper in the component tree
    for (int i = 0; i < component.getComponentCount(); i++) {
      // Non-JComponent children, such as plain AWT components, are neither watched nor descended
      // into.
      if (component.getComponent(i) instanceof JComponent) {
        addEditingNameContainerListener((JComponent)component.getComponent(i));
      }
    }
  }

  /**
   * Depth-first, pre-order search that checks the component itself first and returns the first
   * match, so an outer match wins over any nested one; it returns null when nothing matches.
   */
  private static JComponent getComponent(JComponent component, Class type) {
    if (type.isInstance(component)) {
      return component;
    }
    for (int i = 0; i < component.getComponentCount(); i++) {
      // Only JComponent children are searched, so a match inside a plain AWT container is never
      // found.
      if (component.getComponent(i) instanceof JComponent) {
        JComponent child = (JComponent)component.getComponent(i);
        JComponent returnValue = getComponent(child, type);
        if (returnValue != null) {
          return returnValue;
        }
      }
    }
    return null;
  }
  /**
   * The flag is never cleared, so once it turns true it stays true; only RuntimeExceptions set it.
   */
  public boolean hasHadError() {
    return hadError;
  }
  /**
   * Decides through the wrapped chooser, so it uses that chooser's current file filter.
   */
  public boolean accept(File f) {
    try {
      return myFileChooser.accept(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Deprecated AWT event hooks such as this one are forwarded unchanged and carry their
   * deprecation onto the wrapper.
   */
  @Deprecated
  public boolean action(Event evt, Object what) {
    try {
      return myFileChooser.action(evt, what);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Components added this way become children of the wrapped chooser, so its container watcher
   * sees them: a JTextField triggers the edit check and any other JComponent gets the watcher on
   * its subtree.
   */
  public Component add(Component comp, int index) {
    try {
      return myFileChooser.add(comp, index);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void add(Component comp, Object constraints, int index) {
    try {
      myFileChooser.add(comp, constraints, index);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void add(Component comp, Object constraints) {
    try {
      myFileChooser.add(comp, constraints);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component add(Component comp) {
    try {
      return myFileChooser.add(comp);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * A PopupMenu is not a child component, so no container event reaches the watcher for it.
   */
  public void add(PopupMenu popup) {
    try {
      myFileChooser.add(popup);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component add(String name, Component comp) {
    try {
      return myFileChooser.add(name, comp);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Listeners go on the wrapped chooser, so the events they receive name the JFileChooser, not
   * this wrapper, as their source.
   */
  public void addActionListener(ActionListener l) {
    try {
      myFileChooser.addActionListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addAncestorListener(
    AncestorListener listener) {
    try {
      myFileChooser.addAncestorListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addChoosableFileFilter(FileFilter filter) {
    try {
      myFileChooser.addChoosableFileFilter(filter);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addComponentListener(ComponentListener l) {
    try {
      myFileChooser.addComponentListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Registered alongside the internal watcher, which addEditingNameContainerListener adds directly
   * on the chooser without going through this method.
   */
  public void addContainerListener(ContainerListener l) {
    try {
      myFileChooser.addContainerListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addFocusListener(FocusListener l) {
    try {
      myFileChooser.addFocusListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addHierarchyBoundsListener(HierarchyBoundsListener l) {
    try {
      myFileChooser.addHierarchyBoundsListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addHierarchyListener(HierarchyListener l) {
    try {
      myFileChooser.addHierarchyListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * A constant false; the wrapped chooser is not consulted, so this call can never set hadError.
   */
  public boolean isFullScreenSupported() {
    return false;
  }

  public void addInputMethodListener(InputMethodListener l) {
    try {
      myFileChooser.addInputMethodListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addKeyListener(KeyListener l) {
    try {
      myFileChooser.addKeyListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addMouseListener(MouseListener l) {
    try {
      myFileChooser.addMouseListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addMouseMotionListener(MouseMotionListener l) {
    try {
      myFileChooser.addMouseMotionListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addMouseWheelListener(
      MouseWheelListener l) {
    try {
      myFileChooser.addMouseWheelListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addNotify() {
    try {
      myFileChooser.addNotify();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * initialize installs its Windows listener through this method, so listeners added here sit on
   * the same chooser and receive the same events.
   */
  public void addPropertyChangeListener(
      PropertyChangeListener listener) {
    try {
      myFileChooser.addPropertyChangeListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addPropertyChangeListener(
    String propertyName,
    PropertyChangeListener listener) {
    try {
      myFileChooser.addPropertyChangeListener(propertyName, listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void addVetoableChangeListener(VetoableChangeListener listener) {
    try {
      myFileChooser.addVetoableChangeListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void applyComponentOrientation(ComponentOrientation o) {
    try {
      myFileChooser.applyComponentOrientation(o);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Forwards the approval to the wrapped chooser, so action listeners added through
   * addActionListener are the ones notified.
   */
  public void approveSelection() {
    try {
      myFileChooser.approveSelection();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean areFocusTraversalKeysSet(int id) {
    try {
      return myFileChooser.areFocusTraversalKeysSet(id);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Rectangle bounds() {
    try {
      return myFileChooser.bounds();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void cancelSelection() {
    try {
      myFileChooser.cancelSelection();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Changes the directory; on Windows the resulting property event reaches the initialize
   * listener, which repeats the new-folder check for the parent folder.
   */
  public void changeToParentDirectory() {
    try {
      myFileChooser.changeToParentDirectory();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int checkImage(Image image, ImageObserver observer) {
    try {
      return myFileChooser.checkImage(image, observer);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int checkImage(
      Image image,
      int width,
      int height,
      ImageObserver observer) {
    try {
      return myFileChooser.checkImage(image, width, height, observer);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void computeVisibleRect(Rectangle visibleRect) {
    try {
      myFileChooser.computeVisibleRect(visibleRect);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Public geometry test; the private contains(Object[], Object) overload is the identity search
   * used for listener registration.
   */
  public boolean contains(int x, int y) {
    try {
      return myFileChooser.contains(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean contains(Point p) {
    try {
      return myFileChooser.contains(p);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public int countComponents() {
    try {
      return myFileChooser.countComponents();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Image createImage(ImageProducer producer) {
    try {
      return myFileChooser.createImage(producer);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Image createImage(int width, int height) {
    try {
      return myFileChooser.createImage(width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public JToolTip createToolTip() {
    try {
      return myFileChooser.createToolTip();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * AWTException is a checked exception and is not caught, so it reaches the caller without
   * setting hadError.
   */
  public VolatileImage createVolatileImage(
      int width,
      int height,
      ImageCapabilities caps) throws AWTException {
    try {
      return myFileChooser.createVolatileImage(width, height, caps);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public VolatileImage createVolatileImage(
      int width,
      int height) {
    try {
      return myFileChooser.createVolatileImage(width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void deliverEvent(Event e) {
    try {
      myFileChooser.deliverEvent(e);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void disable() {
    try {
      myFileChooser.disable();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void doLayout() {
    try {
      myFileChooser.doLayout();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void enable() {
    try {
      myFileChooser.enable();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void enable(boolean b) {
    try {
      myFileChooser.enable(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void enableInputMethods(boolean enable) {
    try {
      myFileChooser.enableInputMethods(enable);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void ensureFileIsVisible(File f) {
    try {
      myFileChooser.ensureFileIsVisible(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Equality and hashCode both come from the wrapped chooser rather than from this wrapper, which
   * keeps the two consistent with each other.
   */
  @Override
  public boolean equals(Object obj) {
    try {
      return myFileChooser.equals(obj);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component findComponentAt(int x, int y) {
    try {
      return myFileChooser.findComponentAt(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component findComponentAt(Point p) {
    try {
      return myFileChooser.findComponentAt(p);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Property events fired here go to listeners on the wrapped chooser, the Windows listener
   * included, so on Windows each delivered event also queues a name-field refresh and repeats the
   * new-folder check.
   */
  public void firePropertyChange(
      String propertyName,
      boolean oldValue,
      boolean newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * A constant false, answered without the wrapped chooser, so it never sets hadError.
   */
  public boolean protectsReplacedFiles() {
    return false;
  }

  public void firePropertyChange(
      String propertyName,
      char oldValue,
      char newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(
      String propertyName,
      double oldValue,
      double newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(
      String propertyName,
      float oldValue,
      float newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(
      String propertyName,
      int oldValue,
      int newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(
      String propertyName,
      long oldValue,
      long newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void firePropertyChange(
      String propertyName,
      short oldValue,
      short newValue) {
    try {
      myFileChooser.firePropertyChange(propertyName, oldValue, newValue);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FileFilter getAcceptAllFileFilter() {
    try {
      return myFileChooser.getAcceptAllFileFilter();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public AccessibleContext getAccessibleContext() {
    try {
      return myFileChooser.getAccessibleContext();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public JComponent getAccessory() {
    try {
      return myFileChooser.getAccessory();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ActionListener getActionForKeyStroke(KeyStroke aKeyStroke) {
    try {
      return myFileChooser.getActionForKeyStroke(aKeyStroke);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ActionListener[] getActionListeners() {
    try {
      return myFileChooser.getActionListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public float getAlignmentX() {
    try {
      return myFileChooser.getAlignmentX();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public float getAlignmentY() {
    try {
      return myFileChooser.getAlignmentY();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public AncestorListener[] getAncestorListeners() {
    try {
      return myFileChooser.getAncestorListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getApproveButtonMnemonic() {
    try {
      return myFileChooser.getApproveButtonMnemonic();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getApproveButtonText() {
    try {
      return myFileChooser.getApproveButtonText();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getApproveButtonToolTipText() {
    try {
      return myFileChooser.getApproveButtonToolTipText();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getAutoscrolls() {
    try {
      return myFileChooser.getAutoscrolls();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Color getBackground() {
    try {
      return myFileChooser.getBackground();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Border getBorder() {
    try {
      return myFileChooser.getBorder();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Rectangle getBounds() {
    try {
      return myFileChooser.getBounds();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Rectangle getBounds(Rectangle rv) {
    try {
      return myFileChooser.getBounds(rv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FileFilter[] getChoosableFileFilters() {
    try {
      return myFileChooser.getChoosableFileFilters();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ColorModel getColorModel() {
    try {
      return myFileChooser.getColorModel();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Index-based child access; the private static getComponent(JComponent, Class) overload is the
   * type search used to find the FilePane.
   */
  public Component getComponent(int n) {
    try {
      return myFileChooser.getComponent(n);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component getComponentAt(int x, int y) {
    try {
      return myFileChooser.getComponentAt(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component getComponentAt(Point p) {
    try {
      return myFileChooser.getComponentAt(p);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getComponentCount() {
    try {
      return myFileChooser.getComponentCount();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ComponentListener[] getComponentListeners() {
    try {
      return myFileChooser.getComponentListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ComponentOrientation getComponentOrientation() {
    try {
      return myFileChooser.getComponentOrientation();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Component[] getComponents() {
    try {
      return myFileChooser.getComponents();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getConditionForKeyStroke(KeyStroke aKeyStroke) {
    try {
      return myFileChooser.getConditionForKeyStroke(aKeyStroke);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public ContainerListener[] getContainerListeners() {
    try {
      return myFileChooser.getContainerListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getControlButtonsAreShown() {
    try {
      return myFileChooser.getControlButtonsAreShown();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Both preference checks read the directory through this method, so a failure here sets hadError
   * and propagates out of them and out of updateNewFolderAction.
   */
  public File getCurrentDirectory() {
    try {
      return myFileChooser.getCurrentDirectory();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Cursor getCursor() {
    try {
      return myFileChooser.getCursor();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getDebugGraphicsOptions() {
    try {
      return myFileChooser.getDebugGraphicsOptions();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getDescription(File f) {
    try {
      return myFileChooser.getDescription(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getDialogTitle() {
    try {
      return myFileChooser.getDialogTitle();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getDialogType() {
    try {
      return myFileChooser.getDialogType();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getDragEnabled() {
    try {
      return myFileChooser.getDragEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public DropTarget getDropTarget() {
    try {
      return myFileChooser.getDropTarget();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FileFilter getFileFilter() {
    try {
      return myFileChooser.getFileFilter();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getFileSelectionMode() {
    try {
      return myFileChooser.getFileSelectionMode();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FileSystemView getFileSystemView() {
    try {
      return myFileChooser.getFileSystemView();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FileView getFileView() {
    try {
      return myFileChooser.getFileView();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Container getFocusCycleRootAncestor() {
    try {
      return myFileChooser.getFocusCycleRootAncestor();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FocusListener[] getFocusListeners() {
    try {
      return myFileChooser.getFocusListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Set getFocusTraversalKeys(int id) {
    try {
      return myFileChooser.getFocusTraversalKeys(id);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getFocusTraversalKeysEnabled() {
    try {
      return myFileChooser.getFocusTraversalKeysEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FocusTraversalPolicy getFocusTraversalPolicy() {
    try {
      return myFileChooser.getFocusTraversalPolicy();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Font getFont() {
    try {
      return myFileChooser.getFont();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public FontMetrics getFontMetrics(Font font) {
    try {
      return myFileChooser.getFontMetrics(font);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Color getForeground() {
    try {
      return myFileChooser.getForeground();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Graphics getGraphics() {
    try {
      return myFileChooser.getGraphics();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public GraphicsConfiguration getGraphicsConfiguration() {
    try {
      return myFileChooser.getGraphicsConfiguration();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getHeight() {
    try {
      return myFileChooser.getHeight();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public HierarchyBoundsListener[] getHierarchyBoundsListeners() {
    try {
      return myFileChooser.getHierarchyBoundsListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public HierarchyListener[] getHierarchyListeners() {
    try {
      return myFileChooser.getHierarchyListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Icon getIcon(File f) {
    try {
      return myFileChooser.getIcon(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getIgnoreRepaint() {
    try {
      return myFileChooser.getIgnoreRepaint();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public InputContext getInputContext() {
    try {
      return myFileChooser.getInputContext();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public InputMethodListener[] getInputMethodListeners() {
    try {
      return myFileChooser.getInputMethodListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public InputMethodRequests getInputMethodRequests() {
    try {
      return myFileChooser.getInputMethodRequests();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public InputVerifier getInputVerifier() {
    try {
      return myFileChooser.getInputVerifier();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Insets getInsets() {
    try {
      return myFileChooser.getInsets();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Insets getInsets(Insets insets) {
    try {
      return myFileChooser.getInsets(insets);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public KeyListener[] getKeyListeners() {
    try {
      return myFileChooser.getKeyListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public LayoutManager getLayout() {
    try {
      return myFileChooser.getLayout();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public EventListener[] getListeners(Class listenerType) {
    try {
      return myFileChooser.getListeners(listenerType);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Locale getLocale() {
    try {
      return myFileChooser.getLocale();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Point getLocation() {
    try {
      return myFileChooser.getLocation();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Point getLocation(Point rv) {
    try {
      return myFileChooser.getLocation(rv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Point getLocationOnScreen() {
    try {
      return myFileChooser.getLocationOnScreen();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Dimension getMaximumSize() {
    try {
      return myFileChooser.getMaximumSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Dimension getMinimumSize() {
    try {
      return myFileChooser.getMinimumSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public MouseListener[] getMouseListeners() {
    try {
      return myFileChooser.getMouseListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public MouseMotionListener[] getMouseMotionListeners() {
    try {
      return myFileChooser.getMouseMotionListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public MouseWheelListener[] getMouseWheelListeners() {
    try {
      return myFileChooser.getMouseWheelListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getName() {
    try {
      return myFileChooser.getName();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getName(File f) {
    try {
      return myFileChooser.getName(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Component getNextFocusableComponent() {
    try {
      return myFileChooser.getNextFocusableComponent();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Container getParent() {
    try {
      return myFileChooser.getParent();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Dimension getPreferredSize() {
    try {
      return myFileChooser.getPreferredSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public PropertyChangeListener[] getPropertyChangeListeners() {
    try {
      return myFileChooser.getPropertyChangeListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public PropertyChangeListener[] getPropertyChangeListeners(
    String propertyName) {
    try {
      return myFileChooser.getPropertyChangeListeners(propertyName);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public KeyStroke[] getRegisteredKeyStrokes() {
    try {
      return myFileChooser.getRegisteredKeyStrokes();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public JRootPane getRootPane() {
    try {
      return myFileChooser.getRootPane();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * getSelectedFiles calls this through the wrapper as its fallback when its filtered array comes
   * out empty.
   */
  public File getSelectedFile() {
    try {
      return myFileChooser.getSelectedFile();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Returns the wrapped chooser's multi-selection with nulls and empty-named files removed, or a
   * one-element array from getSelectedFile when that leaves nothing.
   */
  public File[] getSelectedFiles() {
    try {
      File[] selectedFiles = myFileChooser.getSelectedFiles();

      // shrink array: drop null entries and files without a name
      int ctr = 0;
      // The first pass nulls out empty-named entries and counts the rest; for {a.txt, null,
      // File("/"), b.txt} the root's name is empty, so it is nulled and ctr ends at 2.
      for (int i = 0; i < selectedFiles.length; i++)
      {
        if (selectedFiles[i] != null)
        {
          if (selectedFiles[i].getName().equals(""))
          {
            selectedFiles[i] = null;
          }
          else
          {
            ctr++;
          }
        }
      }
      // A new array is built only when something was dropped; otherwise the array from the wrapped
      // chooser is returned as it came.
      if (ctr != selectedFiles.length)
      {
        File[] array = new File[ctr];
        ctr = 0;
        // Copies the survivors in their original order, so the example above yields {a.txt,
        // b.txt}.
        for (int i = 0; i < selectedFiles.length; i++)
        {
          if (selectedFiles[i] != null) array[ctr++] = selectedFiles[i];
        }
        selectedFiles = array;
      }

      // fall back to the single selected file
      if (selectedFiles.length == 0)
      {
        // Goes through the wrapper, so a failure here also sets hadError; a null or empty-named
        // selection leaves the empty array as the result.
        File file = getSelectedFile();
        if (file != null && file.getName().length() > 0) return new File[]{file};
      }

      return selectedFiles;
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Dimension getSize() {
    try {
      return myFileChooser.getSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Dimension getSize(Dimension rv) {
    try {
      return myFileChooser.getSize(rv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Toolkit getToolkit() {
    try {
      return myFileChooser.getToolkit();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Point getToolTipLocation(MouseEvent event) {
    try {
      return myFileChooser.getToolTipLocation(event);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getToolTipText() {
    try {
      return myFileChooser.getToolTipText();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getToolTipText(MouseEvent event) {
    try {
      return myFileChooser.getToolTipText(event);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Container getTopLevelAncestor() {
    try {
      return myFileChooser.getTopLevelAncestor();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public TransferHandler getTransferHandler() {
    try {
      return myFileChooser.getTransferHandler();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getTypeDescription(File f) {
    try {
      return myFileChooser.getTypeDescription(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * updateNewFolderAction reads the UI through this method, while the listener in initialize calls
   * myFileChooser.getUI directly, outside the error flag.
   */
  public FileChooserUI getUI() {
    try {
      return myFileChooser.getUI();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public String getUIClassID() {
    try {
      return myFileChooser.getUIClassID();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean getVerifyInputWhenFocusTarget() {
    try {
      return myFileChooser.getVerifyInputWhenFocusTarget();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public VetoableChangeListener[] getVetoableChangeListeners() {
    try {
      return myFileChooser.getVetoableChangeListeners();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public Rectangle getVisibleRect() {
    try {
      return myFileChooser.getVisibleRect();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getWidth() {
    try {
      return myFileChooser.getWidth();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getX() {
    try {
      return myFileChooser.getX();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public int getY() {
    try {
      return myFileChooser.getY();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean gotFocus(Event evt, Object what) {
    try {
      return myFileChooser.gotFocus(evt, what);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void grabFocus() {
    try {
      myFileChooser.grabFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean handleEvent(Event evt) {
    try {
      return myFileChooser.handleEvent(evt);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean hasFocus() {
    try {
      return myFileChooser.hasFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Override
  public int hashCode() {
    try {
      return myFileChooser.hashCode();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void hide() {
    try {
      myFileChooser.hide();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean imageUpdate(
      Image img,
      int infoflags,
      int x,
      int y,
      int w,
      int h) {
    try {
      return myFileChooser.imageUpdate(img, infoflags, x, y, w, h);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Insets insets() {
    try {
      return myFileChooser.insets();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean inside(int x, int y) {
    try {
      return myFileChooser.inside(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void invalidate() {
    try {
      myFileChooser.invalidate();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isAcceptAllFileFilterUsed() {
    try {
      return myFileChooser.isAcceptAllFileFilterUsed();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isAncestorOf(Component c) {
    try {
      return myFileChooser.isAncestorOf(c);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isBackgroundSet() {
    try {
      return myFileChooser.isBackgroundSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isCursorSet() {
    try {
      return myFileChooser.isCursorSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isDirectorySelectionEnabled() {
    try {
      return myFileChooser.isDirectorySelectionEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isDisplayable() {
    try {
      return myFileChooser.isDisplayable();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isDoubleBuffered() {
    try {
      return myFileChooser.isDoubleBuffered();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isEnabled() {
    try {
      return myFileChooser.isEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFileHidingEnabled() {
    try {
      return myFileChooser.isFileHidingEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFileSelectionEnabled() {
    try {
      return myFileChooser.isFileSelectionEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFocusable() {
    try {
      return myFileChooser.isFocusable();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFocusCycleRoot() {
    try {
      return myFileChooser.isFocusCycleRoot();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFocusCycleRoot(Container container) {
    try {
      return myFileChooser.isFocusCycleRoot(container);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFocusOwner() {
    try {
      return myFileChooser.isFocusOwner();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean isFocusTraversable() {
    try {
      return myFileChooser.isFocusTraversable();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFocusTraversalPolicySet() {
    try {
      return myFileChooser.isFocusTraversalPolicySet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isFontSet() {
    try {
      return myFileChooser.isFontSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isForegroundSet() {
    try {
      return myFileChooser.isForegroundSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isLightweight() {
    try {
      return myFileChooser.isLightweight();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean isManagingFocus() {
    try {
      return myFileChooser.isManagingFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isMaximumSizeSet() {
    try {
      return myFileChooser.isMaximumSizeSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isMinimumSizeSet() {
    try {
      return myFileChooser.isMinimumSizeSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isMultiSelectionEnabled() {
    try {
      return myFileChooser.isMultiSelectionEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isOpaque() {
    try {
      return myFileChooser.isOpaque();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isOptimizedDrawingEnabled() {
    try {
      return myFileChooser.isOptimizedDrawingEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isPaintingTile() {
    try {
      return myFileChooser.isPaintingTile();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isPreferredSizeSet() {
    try {
      return myFileChooser.isPreferredSizeSet();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isRequestFocusEnabled() {
    try {
      return myFileChooser.isRequestFocusEnabled();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isShowing() {
    try {
      return myFileChooser.isShowing();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isTraversable(File f) {
    try {
      return myFileChooser.isTraversable(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isValid() {
    try {
      return myFileChooser.isValid();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isValidateRoot() {
    try {
      return myFileChooser.isValidateRoot();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean isVisible() {
    try {
      return myFileChooser.isVisible();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean keyDown(Event evt, int key) {
    try {
      return myFileChooser.keyDown(evt, key);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean keyUp(Event evt, int key) {
    try {
      return myFileChooser.keyUp(evt, key);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void layout() {
    try {
      myFileChooser.layout();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void list() {
    try {
      myFileChooser.list();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void list(PrintStream out, int indent) {
    try {
      myFileChooser.list(out, indent);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void list(PrintStream out) {
    try {
      myFileChooser.list(out);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void list(PrintWriter out, int indent) {
    try {
      myFileChooser.list(out, indent);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void list(PrintWriter out) {
    try {
      myFileChooser.list(out);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Component locate(int x, int y) {
    try {
      return myFileChooser.locate(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Point location() {
    try {
      return myFileChooser.location();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean lostFocus(Event evt, Object what) {
    try {
      return myFileChooser.lostFocus(evt, what);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Dimension minimumSize() {
    try {
      return myFileChooser.minimumSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseDown(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseDown(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseDrag(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseDrag(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseEnter(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseEnter(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseExit(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseExit(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseMove(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseMove(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean mouseUp(Event evt, int x, int y) {
    try {
      return myFileChooser.mouseUp(evt, x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void move(int x, int y) {
    try {
      myFileChooser.move(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void nextFocus() {
    try {
      myFileChooser.nextFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void paint(Graphics g) {
    try {
      myFileChooser.paint(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void paintAll(Graphics g) {
    try {
      myFileChooser.paintAll(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void paintComponents(Graphics g) {
    try {
      myFileChooser.paintComponents(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void paintImmediately(int x, int y, int w, int h) {
    try {
      myFileChooser.paintImmediately(x, y, w, h);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void paintImmediately(Rectangle r) {
    try {
      myFileChooser.paintImmediately(r);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean postEvent(Event e) {
    try {
      return myFileChooser.postEvent(e);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public Dimension preferredSize() {
    try {
      return myFileChooser.preferredSize();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean prepareImage(Image image, ImageObserver observer) {
    try {
      return myFileChooser.prepareImage(image, observer);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean prepareImage(
      Image image,
      int width,
      int height,
      ImageObserver observer) {
    try {
      return myFileChooser.prepareImage(image, width, height, observer);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void print(Graphics g) {
    try {
      myFileChooser.print(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void printAll(Graphics g) {
    try {
      myFileChooser.printAll(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void printComponents(Graphics g) {
    try {
      myFileChooser.printComponents(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void registerKeyboardAction(
      ActionListener anAction,
      KeyStroke aKeyStroke,
      int aCondition) {
    try {
      myFileChooser.registerKeyboardAction(anAction, aKeyStroke, aCondition);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void registerKeyboardAction(
    ActionListener anAction,
    String aCommand,
    KeyStroke aKeyStroke,
    int aCondition) {
    try {
      myFileChooser.registerKeyboardAction(anAction, aCommand, aKeyStroke, aCondition);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Removal triggers no action from the watcher, so a removed component stays registered with it.
   */
  public void remove(Component comp) {
    try {
      myFileChooser.remove(comp);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void remove(int index) {
    try {
      myFileChooser.remove(index);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void remove(MenuComponent popup) {
    try {
      myFileChooser.remove(popup);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeActionListener(ActionListener l) {
    try {
      myFileChooser.removeActionListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Removes every child of the wrapped chooser; as with single removals, those components keep the
   * watcher.
   */
  public void removeAll() {
    try {
      myFileChooser.removeAll();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeAncestorListener(
      AncestorListener listener) {
    try {
      myFileChooser.removeAncestorListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean removeChoosableFileFilter(FileFilter f) {
    try {
      return myFileChooser.removeChoosableFileFilter(f);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeComponentListener(ComponentListener l) {
    try {
      myFileChooser.removeComponentListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeContainerListener(ContainerListener l) {
    try {
      myFileChooser.removeContainerListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeFocusListener(FocusListener l) {
    try {
      myFileChooser.removeFocusListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeHierarchyBoundsListener(HierarchyBoundsListener l) {
    try {
      myFileChooser.removeHierarchyBoundsListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeHierarchyListener(HierarchyListener l) {
    try {
      myFileChooser.removeHierarchyListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeInputMethodListener(InputMethodListener l) {
    try {
      myFileChooser.removeInputMethodListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeKeyListener(KeyListener l) {
    try {
      myFileChooser.removeKeyListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeMouseListener(MouseListener l) {
    try {
      myFileChooser.removeMouseListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeMouseMotionListener(
      MouseMotionListener l) {
    try {
      myFileChooser.removeMouseMotionListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeMouseWheelListener(
      MouseWheelListener l) {
    try {
      myFileChooser.removeMouseWheelListener(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeNotify() {
    try {
      myFileChooser.removeNotify();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removePropertyChangeListener(
      PropertyChangeListener listener) {
    try {
      myFileChooser.removePropertyChangeListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removePropertyChangeListener(
      String propertyName,
      PropertyChangeListener listener) {
    try {
      myFileChooser.removePropertyChangeListener(propertyName, listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void removeVetoableChangeListener(
      VetoableChangeListener listener) {
    try {
      myFileChooser.removeVetoableChangeListener(listener);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void repaint() {
    try {
      myFileChooser.repaint();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void repaint(int x, int y, int width, int height) {
    try {
      myFileChooser.repaint(x, y, width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void repaint(long tm, int x, int y, int width, int height) {
    try {
      myFileChooser.repaint(tm, x, y, width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void repaint(long tm) {
    try {
      myFileChooser.repaint(tm);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void repaint(Rectangle r) {
    try {
      myFileChooser.repaint(r);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public boolean requestDefaultFocus() {
    try {
      return myFileChooser.requestDefaultFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void requestFocus() {
    try {
      myFileChooser.requestFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean requestFocus(boolean temporary) {
    try {
      return myFileChooser.requestFocus(temporary);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public boolean requestFocusInWindow() {
    try {
      return myFileChooser.requestFocusInWindow();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Re-reads the current folder without changing it, so the enabled state of the new-folder
   * actions is not recomputed by this call alone.
   */
  public void rescanCurrentDirectory() {
    try {
      myFileChooser.rescanCurrentDirectory();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void resetChoosableFileFilters() {
    try {
      myFileChooser.resetChoosableFileFilters();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void resetKeyboardActions() {
    try {
      myFileChooser.resetKeyboardActions();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void reshape(int x, int y, int w, int h) {
    try {
      myFileChooser.reshape(x, y, w, h);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void resize(Dimension d) {
    try {
      myFileChooser.resize(d);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void resize(int width, int height) {
    try {
      myFileChooser.resize(width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void revalidate() {
    try {
      myFileChooser.revalidate();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void scrollRectToVisible(Rectangle aRect) {
    try {
      myFileChooser.scrollRectToVisible(aRect);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setAcceptAllFileFilterUsed(boolean b) {
    try {
      myFileChooser.setAcceptAllFileFilterUsed(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setAccessory(JComponent newAccessory) {
    try {
      myFileChooser.setAccessory(newAccessory);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setAlignmentX(float alignmentX) {
    try {
      myFileChooser.setAlignmentX(alignmentX);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setAlignmentY(float alignmentY) {
    try {
      myFileChooser.setAlignmentY(alignmentY);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setApproveButtonMnemonic(char mnemonic) {
    try {
      myFileChooser.setApproveButtonMnemonic(mnemonic);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setApproveButtonMnemonic(int mnemonic) {
    try {
      myFileChooser.setApproveButtonMnemonic(mnemonic);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setApproveButtonText(String approveButtonText) {
    try {
      myFileChooser.setApproveButtonText(approveButtonText);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setApproveButtonToolTipText(String toolTipText) {
    try {
      myFileChooser.setApproveButtonToolTipText(toolTipText);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setAutoscrolls(boolean autoscrolls) {
    try {
      myFileChooser.setAutoscrolls(autoscrolls);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setBackground(Color bg) {
    try {
      myFileChooser.setBackground(bg);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setBorder(Border border) {
    try {
      myFileChooser.setBorder(border);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    try {
      myFileChooser.setBounds(x, y, width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setBounds(Rectangle r) {
    try {
      myFileChooser.setBounds(r);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setComponentOrientation(ComponentOrientation o) {
    try {
      myFileChooser.setComponentOrientation(o);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setControlButtonsAreShown(boolean b) {
    try {
      myFileChooser.setControlButtonsAreShown(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * On Windows the directory-change event reaches the initialize listener, which repeats the
   * new-folder check for the new folder; elsewhere the state computed at construction stays as it
   * was.
   */
  public void setCurrentDirectory(File dir) {
    try {
      myFileChooser.setCurrentDirectory(dir);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setCursor(Cursor cursor) {
    try {
      myFileChooser.setCursor(cursor);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDebugGraphicsOptions(int debugOptions) {
    try {
      myFileChooser.setDebugGraphicsOptions(debugOptions);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDialogTitle(String dialogTitle) {
    try {
      myFileChooser.setDialogTitle(dialogTitle);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDialogType(int dialogType) {
    try {
      myFileChooser.setDialogType(dialogType);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDoubleBuffered(boolean aFlag) {
    try {
      myFileChooser.setDoubleBuffered(aFlag);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDragEnabled(boolean b) {
    try {
      myFileChooser.setDragEnabled(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setDropTarget(DropTarget dt) {
    try {
      myFileChooser.setDropTarget(dt);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setEnabled(boolean enabled) {
    try {
      myFileChooser.setEnabled(enabled);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFileFilter(final FileFilter filter) {
    try {
      myFileChooser.setFileFilter(filter);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFileHidingEnabled(boolean b) {
    try {
      myFileChooser.setFileHidingEnabled(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFileSelectionMode(int mode) {
    try {
      myFileChooser.setFileSelectionMode(mode);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFileSystemView(FileSystemView fsv) {
    try {
      myFileChooser.setFileSystemView(fsv);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFileView(FileView fileView) {
    try {
      myFileChooser.setFileView(fileView);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFocusable(boolean focusable) {
    try {
      myFileChooser.setFocusable(focusable);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFocusCycleRoot(boolean focusCycleRoot) {
    try {
      myFileChooser.setFocusCycleRoot(focusCycleRoot);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFocusTraversalKeys(int id, Set keystrokes) {
    try {
      myFileChooser.setFocusTraversalKeys(id, keystrokes);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFocusTraversalKeysEnabled(boolean focusTraversalKeysEnabled) {
    try {
      myFileChooser.setFocusTraversalKeysEnabled(focusTraversalKeysEnabled);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFocusTraversalPolicy(FocusTraversalPolicy policy) {
    try {
      myFileChooser.setFocusTraversalPolicy(policy);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setFont(Font font) {
    try {
      myFileChooser.setFont(font);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setForeground(Color fg) {
    try {
      myFileChooser.setForeground(fg);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setIgnoreRepaint(boolean ignoreRepaint) {
    try {
      myFileChooser.setIgnoreRepaint(ignoreRepaint);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setInputVerifier(InputVerifier inputVerifier) {
    try {
      myFileChooser.setInputVerifier(inputVerifier);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setLayout(LayoutManager mgr) {
    try {
      myFileChooser.setLayout(mgr);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setLocale(Locale l) {
    try {
      myFileChooser.setLocale(l);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setLocation(int x, int y) {
    try {
      myFileChooser.setLocation(x, y);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setLocation(Point p) {
    try {
      myFileChooser.setLocation(p);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setMaximumSize(Dimension maximumSize) {
    try {
      myFileChooser.setMaximumSize(maximumSize);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setMinimumSize(Dimension minimumSize) {
    try {
      myFileChooser.setMinimumSize(minimumSize);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Whatever this is set to, getSelectedFiles falls back to the single selected file when the
   * wrapped multi-selection has no usable entry.
   */
  public void setMultiSelectionEnabled(boolean b) {
    try {
      myFileChooser.setMultiSelectionEnabled(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setName(String name) {
    try {
      myFileChooser.setName(name);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void setNextFocusableComponent(Component aComponent) {
    try {
      myFileChooser.setNextFocusableComponent(aComponent);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setOpaque(boolean isOpaque) {
    try {
      myFileChooser.setOpaque(isOpaque);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setPreferredSize(Dimension preferredSize) {
    try {
      myFileChooser.setPreferredSize(preferredSize);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setRequestFocusEnabled(boolean requestFocusEnabled) {
    try {
      myFileChooser.setRequestFocusEnabled(requestFocusEnabled);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Besides forwarding, writes the file's name into the name field when the UI extends
   * BasicFileChooserUI; a null file skips that step and the field keeps its previous text.
   */
  public void setSelectedFile(File file) {
    try {
      myFileChooser.setSelectedFile(file);

      // also show the name in the UI's file name field
      FileChooserUI ui = myFileChooser.getUI();
      // The name is written after setSelectedFile has run, so it is what the field shows once this
      // call returns.
      if (ui instanceof BasicFileChooserUI && file != null) {
        ((BasicFileChooserUI) ui).setFileName(file.getName());
      }
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Plain forwarding, without the name-field step that setSelectedFile adds.
   */
  public void setSelectedFiles(File[] selectedFiles) {
    try {
      myFileChooser.setSelectedFiles(selectedFiles);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setSize(Dimension d) {
    try {
      myFileChooser.setSize(d);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setSize(int width, int height) {
    try {
      myFileChooser.setSize(width, height);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setToolTipText(String text) {
    try {
      myFileChooser.setToolTipText(text);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setTransferHandler(TransferHandler newHandler) {
    try {
      myFileChooser.setTransferHandler(newHandler);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setVerifyInputWhenFocusTarget(boolean verifyInputWhenFocusTarget) {
    try {
      myFileChooser.setVerifyInputWhenFocusTarget(verifyInputWhenFocusTarget);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void setVisible(boolean aFlag) {
    try {
      myFileChooser.setVisible(aFlag);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void show() {
    try {
      myFileChooser.show();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  @Deprecated
  public void show(boolean b) {
    try {
      myFileChooser.show(b);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Blocks until the dialog closes and returns the wrapped chooser's result code; in a headless
   * environment HeadlessException, being a RuntimeException, sets hadError before it propagates.
   */
  public int showDialog(
      Component parent,
      String approveButtonText)
        throws HeadlessException {
    try {
      return myFileChooser.showDialog(parent, approveButtonText);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Same blocking behaviour and error handling as showDialog, using the chooser's open-dialog
   * type.
   */
  public int showOpenDialog(Component parent) throws HeadlessException {
    try {
      return myFileChooser.showOpenDialog(parent);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Same as showOpenDialog but with the save-dialog type; the preference checks still govern
   * folder creation and name editing while it is open.
   */
  public int showSaveDialog(Component parent) throws HeadlessException {
    try {
      return myFileChooser.showSaveDialog(parent);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }


  @Deprecated
  public Dimension size() {
    try {
      return myFileChooser.size();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Describes the wrapped JFileChooser, not this wrapper.
   */
  @Override
  public String toString() {
    try {
      return myFileChooser.toString();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void transferFocus() {
    try {
      myFileChooser.transferFocus();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void transferFocusBackward() {
    try {
      myFileChooser.transferFocusBackward();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void transferFocusDownCycle() {
    try {
      myFileChooser.transferFocusDownCycle();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void transferFocusUpCycle() {
    try {
      myFileChooser.transferFocusUpCycle();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void unregisterKeyboardAction(KeyStroke aKeyStroke) {
    try {
      myFileChooser.unregisterKeyboardAction(aKeyStroke);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void update(Graphics g) {
    try {
      myFileChooser.update(g);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Replaces the wrapped chooser's UI; components the new UI adds to the chooser reach the watcher
   * on the chooser itself, which then registers on their subtrees, and on Windows the resulting
   * property event repeats the new-folder check.
   */
  public void updateUI() {
    try {
      myFileChooser.updateUI();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  public void validate() {
    try {
      myFileChooser.validate();
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }

  /**
   * Accepts only Boolean values, so client properties of any other type cannot be set through this
   * wrapper.
   */
  public void putClientProperty(String key, Boolean value) {
    try {
      myFileChooser.putClientProperty(key, value);
    }
    catch(RuntimeException runtimeEx) {
      hadError = true;
      throw runtimeEx;
    }
  }
}
