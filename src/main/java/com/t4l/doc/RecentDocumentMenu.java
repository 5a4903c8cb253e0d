/*
 * Builds an "open recent" Swing menu from the default recent-document list, showing up to depth
 * locations followed by a separator and a clear item. populateMenu reuses existing file items,
 * inserts new ones after the last file item and hides the surplus, so it can be rerun after every
 * change. List changes reach updateMenus, which refreshes each registered menu that has a parent.
 * On Mac it swaps the menu for a fresh copy inside its parent menu, and elsewhere it repopulates
 * in place. Choosing a file records it as opened again before handing it to the DocumentOpener.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RecentDocumentMenu extends LocalizedMenu
{
  JFrame frame;

  /**
   * Every menu constructed is added here so updateMenus can reach all of them; updateMenus casts
   * the entries back to RecentDocumentMenu.
   */
  private static List<JMenu> menuList;

  /**
   * One listener shared by every menu made with the tolerance constructor; it refreshes all menus.
   */
  private static ChangeListener sharedChangeListener;
  static
  {
    menuList = new WeakObservableList<JMenu>(); 
  }

  /**
   * Shared handler for file items and the clear item. A file that no longer exists only triggers a
   * warning. Otherwise the file is recorded as opened now, which moves it to the top, and is then
   * opened.
   */
  private final ActionListener menuItemListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      Object src = e.getSource();
      if (src instanceof OpenMenuItem)
      {
        IOLocation file = ((OpenMenuItem) src).getFile();

        if (!file.exists())
        {
          MessageDialog.showWarningDialog(frame, Strings.Get("RecentDocumentMenu.MissingFileError", file.getName()), null);

          return;
        }

        RecentDocumentList.get().documentOpened(file, System.currentTimeMillis());

        opener.open(file);
      }
      else if (src == clearItem)
      {
        RecentDocumentList.get().clearRecentFiles();
      }
    }
  };

  private final LocalizedMenuItem clearItem = new LocalizedMenuItem("RecentDocumentMenu.ClearMenuOption");

  private final JSeparator separator = new JSeparator();

  private final DocumentOpener opener;

  private final int depth;

  private boolean addedClearItem = false;

  private boolean addedSeparator = false;

  private boolean alphabetizeFiles = false;

  /**
   * Age limit passed to getRecentFiles; the first constructor leaves it at -1, which disables age
   * filtering because only positive values filter.
   */
  private long dateTolerance = -1;

  public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth)
  {
    super("RecentDocumentMenu.OpenRecentMenu");
    this.frame = jFrame;

    // Depth must be 1 to 50, matching the 50 slots that RecentDocumentList keeps.
    if (depth < 1)
      throw new IllegalArgumentException("The depth provided (" + depth + ") was too small.  The depth must be between 1 and " + 50 + ".");

    if (depth > 50)
      throw new IllegalArgumentException("The depth provided (" + depth + ") was too large.  The depth must be between 1 and " + 50 + ".");

    this.opener = opener;

    setName(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));

    setText(Strings.Get("RecentDocumentMenu.OpenRecentMenu"));

    this.depth = depth;

    menuList.add(this);

    clearItem.addActionListener(menuItemListener);

    populateMenu();

    // Per-menu listener on the default list; any change to the list refreshes all menus through
    // updateMenus.
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e)
      {
        updateMenus();
      }
    };

    RecentDocumentList.get().addChangeListener(changeListener);

    // When the frame closes, the listener is detached so the list no longer holds this menu's
    // callback, and the adapter then removes itself.
    WindowAdapter windowAdapter = new WindowAdapter() {
      public void windowClosed(WindowEvent e)
      {
        super.windowClosed(e);

        RecentDocumentList.get().removeChangeListener(changeListener);

        frame.removeWindowListener(this);
      }
    };

    frame.addWindowListener(windowAdapter);
  }

  /**
   * Causes the menu to use an alphabetical ordering scheme for the recent
   * files in the menu.
   * 
   * @param alphabetize true to alphabetize the files in the menu
   */
  public void setAlphabetize(boolean alphabetize)
  {
    this.alphabetizeFiles = alphabetize;

    updateMenus();
  }

  /**
   * Creates a menu which retrieves its contents from the history list using a
   * date tolerance.
   * 
   * @param jFrame the parent frame for the menu
   * @param opener the document opener to use when a file is selected
   * @param depth the number of recent files to show
   * @param tolerance all files older than this amount in milliseconds will
   *          not show up in the menu
   */
  public RecentDocumentMenu(JFrame jFrame, DocumentOpener opener, int depth, long tolerance)
  {
    super("RecentDocumentMenu.OpenRecentMenu");
    this.frame = jFrame;

    if (depth < 1)
      throw new IllegalArgumentException("The depth provided (" + depth + ") was too small.  The depth must be between 1 and " + 50 + ".");

    if (depth > 50)
      throw new IllegalArgumentException("The depth provided (" + depth + ") was too large.  The depth must be between 1 and " + 50 + ".");

    this.opener = opener;
    this.depth = depth;

    this.dateTolerance = tolerance;

    menuList.add(this);

    clearItem.addActionListener(menuItemListener);

    populateMenu();

    // Only the first menu built with this constructor registers a listener. It is never removed
    // here and refreshes every menu, so later menus of this kind add none of their own.
    if (sharedChangeListener == null)
    {
      sharedChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e)
        {
          updateMenus();
        }
      };

      RecentDocumentList.get().addChangeListener(sharedChangeListener);
    }
  }

  private void populateMenu()
  {
    // The age and alphabetize settings are read on each call, so setAlphabetize takes effect on
    // the next populate.
    IOLocation[] files = RecentDocumentList.get().getRecentFiles(depth, dateTolerance, alphabetizeFiles);

    int fileCtr = 0;

    // New file items go right after the last existing file item, keeping them above the separator
    // and the clear item.
    int insertionPtr = 0;

    for (int index = 0; index < getItemCount(); index++)
    {
      JMenuItem item = getItem(index);

      if (item instanceof OpenMenuItem)
      {
        insertionPtr = index + 1;
      }
    }

    int itemCount = getItemCount();

    // Walks the existing items, and each file item takes the next location and is shown. When the
    // end of the menu or the clear item is reached while locations remain, a new item is inserted.
    // File items beyond the location count, and other items except the clear item, are hidden.
    // With three file items and one location, the first shows it and the other two are hidden.
    for (int index = 0; index < Math.max(files.length, itemCount); index++)
    {
      if (fileCtr < files.length && (index == getItemCount() || getItem(index) == clearItem))
      {
        OpenMenuItem newItem = new OpenMenuItem(files[fileCtr++]);

        insert(newItem, insertionPtr++);
      }
      else
      {
        JMenuItem item = getItem(index);

        if (fileCtr < files.length && item instanceof OpenMenuItem)
        {
          ((OpenMenuItem) item).setFile(files[fileCtr]);

          item.setVisible(true);

          fileCtr++;
        }
        else if (fileCtr == files.length && item instanceof OpenMenuItem)
        {
          item.setVisible(false);
        }
        else
        {
          if (item != null && item != clearItem)
          {
            item.setVisible(false);
          }
        }
      }
    }

    // Off Mac the separator is appended once and only hidden when the list is empty; on Mac it is
    // inserted only once some file exists.
    if (!OSTricks.usingMac)
    {
      if (!addedSeparator)
      {
        add(separator);

        addedSeparator = true;
      }
    }
    else if (!addedSeparator && files.length > 0)
    {
      if (OSTricks.usingMac)
      {
        insertSeparator(getItemCount());

        addedSeparator = true;
      }
    }

    // The clear item is appended only on the first populate and reused afterwards.
    if (!addedClearItem)
    {
      addedClearItem = true;
      add(clearItem);
    }

    // With no files the separator is hidden and the clear item stays visible but disabled.
    if (files.length == 0)
    {
      separator.setVisible(false);
      clearItem.setEnabled(false);
    }
    else
    {
      separator.setVisible(true);
      clearItem.setEnabled(true);
    }
  }

  /**
   * Internal routine to replace this menu in its parent with a freshly
   * populated copy.
   */
  private void reinsertMenu()
  {
    // Only a menu shown inside a popup can be replaced. The popup's invoker is the JMenu holding
    // this menu, and if this menu is not among its items nothing happens.
    if (getParent() == null)
      return;

    JPopupMenu parent = (JPopupMenu) getParent();

    JMenu invoker = (JMenu) parent.getInvoker();

    int oldIndex = -1;

    for (int index = 0; index < invoker.getItemCount(); index++)
    {
      JMenuItem child = invoker.getItem(index);

      if (child == this)
      {
        oldIndex = index;
      }
    }

    if (oldIndex == -1)
      return;

    invoker.remove(this);

    // The replacement is built with the tolerance constructor, so it adds no per-window change
    // listener, and it takes over this menu's alphabetize setting.
    RecentDocumentMenu newGuy = new RecentDocumentMenu(frame, opener, depth, dateTolerance);

    newGuy.alphabetizeFiles = alphabetizeFiles;

    // Populated again after the alphabetize flag is copied, because the constructor already
    // populated it with date ordering.
    newGuy.populateMenu();

    newGuy.setIcon(getIcon());

    // The copy takes the old position; the removed menu no longer has a parent, so updateMenus
    // skips it from now on.
    invoker.insert(newGuy, oldIndex);
  }

  private void updateMenu()
  {
    if (OSTricks.usingMac)
    {
      reinsertMenu();
    }
    else
    {
      populateMenu();
    }
  }

  public static void updateMenus()
  {
    // The size is read once, while each Mac refresh constructs and registers a new menu during
    // this loop.
    int size = menuList.size();

    for( int index = 0; index < size; index++ )
    {
      RecentDocumentMenu menu = (RecentDocumentMenu)menuList.get(index);
      
      if ( menu != null )
      {
        // Menus not placed in any container are skipped, including ones already replaced by
        // reinsertMenu.
        if ( menu.getParent() != null )
        {
          menu.updateMenu();
        }
      }
    }
  }

  /**
   * Menu item bound to one location; its label and component name follow the location's name and
   * change whenever setFile is called.
   */
  class OpenMenuItem extends JMenuItem
  {
    IOLocation file;

    public OpenMenuItem()
    {
      addActionListener(menuItemListener);
    }

    public OpenMenuItem(IOLocation location)
    {
      setFile(location);

      addActionListener(menuItemListener);
    }

    public void setFile(IOLocation location)
    {
      this.file = location;

      setName(file.getName());

      setText(file.getName());

      if (!OSTricks.usingMac)
      {
      }
    }

    public IOLocation getFile()
    {
      return file;
    }
  }
}
