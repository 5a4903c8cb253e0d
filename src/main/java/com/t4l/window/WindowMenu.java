/*
 * Builds a Window menu for each frame and keeps every such menu in step with the application's
 * open frames and tabbed documents. createJMenu assembles the fixed items (minimize, and
 * optionally slide mode, next/previous tab and a talk checkbox), registers the frame with a shared
 * window listener and adds the menu to the tracked list. Window events, document-manager change
 * events and list-data events all go to updateMenus, which runs updateMenu on every tracked menu
 * through MiscAWT. updateMenu refreshes the fixed items, then rebuilds the trailing summon items,
 * one per document editor or per visible titled plain frame. All shared static state is guarded by
 * one lock, and the shared listeners are created lazily by initialize, which createJMenu and
 * updateMenu call first.
 */
package com.t4l.window;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.util.WeakObservableList;
import com.t4l.util.WeakReferenceKey;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * All members are static, so every Window menu in the process shares one set of listeners, one
 * lock and one foremost-frame record.
 */
public class WindowMenu
{
    /**
     * Every menu returned by createJMenu is added here; the update loop skips null entries it
     * returns.
     */
    private static List menus = new WeakObservableList();
    public static String windowMenuTitle = Strings.Get("WindowMenu.Menu");
    public static String minimizeString = Strings.Get("WindowMenu.MinimizeMenuOption");
    public static String nextTabString = Strings.Get("WindowMenu.NextTab");
    public static String prevTabString = Strings.Get("WindowMenu.PrevTab");
    /**
     * createJMenu uses only the first character as the key, and a non-empty string adds Shift to
     * the menu-shortcut mask, so next tab becomes menu mask plus Shift plus '.'.
     */
    public static String nextTabShortcut = ".-" + "shift";
    public static String prevTabShortcut = ",-" + "shift";
    public static String cycleThroughWindowsString = Strings.Get("WindowMenu.CycleString");
    /**
     * A value of 0 makes createJMenu skip both the accelerator and the mnemonic of the minimize
     * item.
     */
    public static char minimizeShortcutChar = 'M';
    public static char cycleThroughWindowsChar = 0;
    public static String noWindowsString = Strings.Get("WindowMenu.NoWindows");
    public static String noDocumentsString = Strings.Get("WindowMenu.NoDocuments");
    /**
     * Single monitor held by the item actions, the summon-item action and every menu rebuild, so
     * reads and writes of adjusting and of the menu contents happen under one lock.
     */
    private static Object synchronizationLock = new Object();
    /**
     * The platform's menu shortcut modifier, combined into every accelerator this class builds.
     */
    public final static int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    /**
     * Client-property markers that let updateMenu pick out tab-navigation and slide-mode items
     * among a menu's items.
     */
    private static String TAB_ITEM_KEY = "tab item";
    private static String SLIDE_ITEM_KEY = "slide item";

    private static ActionListener minimizeListener, cycleListener, slideModeListener, nextTabListener, prevTabListener;
    /**
     * While true, actionListener returns at once, so events raised during programmatic rebuilds
     * and selection changes do not trigger a summon.
     */
    private static boolean adjusting = false;
    private static ActionListener actionListener;
    private static boolean initialized = false;
    private static WindowListener windowListener;
    /**
     * Set only in windowActivated and never cleared on deactivation or close, so it can still
     * refer to a frame that has since been closed.
     */
    private static Frame foremost;

    /**
     * Creates the shared listeners once; the initialized flag makes repeated calls return early,
     * and both callers already hold synchronizationLock.
     */
    private static void initialize()
    {
        if (initialized)
            return;

        initialized = true;
        // Added to each frame passed to createJMenu; each open, close, activate or deactivate
        // rebuilds all menus, and activation records the frame first so the rebuild can mark it
        // selected.
        windowListener = new WindowAdapter()
        {
            public void windowActivated(WindowEvent e)
            {
                if (e.getSource() instanceof Frame)
                    foremost = (Frame) e.getSource();
                updateMenus();
            }

            public void windowOpened(WindowEvent e)
            {
                updateMenus();
            }

            public void windowClosed(WindowEvent e)
            {
                updateMenus();
            }

            public void windowDeactivated(WindowEvent e)
            {
                updateMenus();
            }
        };

        // Resolves the frame through the menu item's FRAME_KEY property with getFrame, then
        // iconifies it.
        minimizeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (synchronizationLock)
                {
                    Frame frame = getFrame(e.getSource());
                    if (frame != null)
                    {
                        frame.setState(Frame.ICONIFIED);
                    }
                }
            }
        };

        // Resolves the frame the same way and sends it behind other windows.
        cycleListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (synchronizationLock)
                {
                    Frame frame = getFrame(e.getSource());
                    if (frame != null)
                    {
                        frame.toBack();
                    }
                }
            }
        };

        // Toggles the frame between slide mode and the default mode; updateMenu later relabels the
        // slide item to name the mode it would switch to.
        slideModeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (synchronizationLock)
                {
                    ApplicationFrame frame = (ApplicationFrame) getFrame(e.getSource());
                    if ("APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                    {
                        frame.setMode("DEFAULT_APPLICATION_FRAME_MODE");
                    }
                    else
                    {
                        frame.setMode("APPLICATION_FRAME_SLIDE_MODE");
                    }
                }
            }
        };

        nextTabListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (synchronizationLock)
                {
                    Frame frame = getFrame(e.getSource());
                    DocumentManager docManager = ((ApplicationFrame) frame).getDocumentManager();
                    int index = docManager.getSelectedDocumentEditorIndex();
                    // Wraps past the last editor: with 3 editors and index 2, (2 + 1) % 3 gives 0.
                    // updateMenu enables this item only when there are at least 2 editors.
                    index = (index + 1) % docManager.getDocumentEditorCount();
                    docManager.setSelectedDocumentEditor(index);
                }
            }
        };

        prevTabListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                synchronized (synchronizationLock)
                {
                    Frame frame = getFrame(e.getSource());
                    DocumentManager docManager = ((ApplicationFrame) frame).getDocumentManager();
                    int index = docManager.getSelectedDocumentEditorIndex();
                    // Adding the count before the modulo keeps the result non-negative: with 3
                    // editors and index 0, (0 - 1 + 3) % 3 gives 2.
                    index = (index - 1 + docManager.getDocumentEditorCount()) % docManager.getDocumentEditorCount();
                    docManager.setSelectedDocumentEditor(index);
                }
            }
        };

        // Shared action listener of every summon item; it defers the work with
        // MiscAWT.invokeLater, keeps the clicked item as the only checked summon item in its menu,
        // then raises the item's frame.
        actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Checked before deferring, so events fired while the menu is being rebuilt are
                // dropped here.
                if (adjusting)
                    return;
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        synchronized (synchronizationLock)
                        {
                            adjusting = true;
                            SummonJMenuItem item = (SummonJMenuItem) e.getSource();
                            // An item that reports not selected is checked again so it stays
                            // checked; a selected one instead unchecks every other summon item in
                            // the same JMenu or JPopupMenu.
                            if (!item.isSelected())
                                item.setSelected(true);
                            else if (item.getParent() instanceof JMenu)
                            {
                                JMenu menu = (JMenu) item.getParent();
                                for (int i = 0; i < menu.getItemCount(); i++)
                                {
                                    Object obj = menu.getItem(i);
                                    if (obj instanceof SummonJMenuItem && obj != item)
                                        ((SummonJMenuItem) obj).setSelected(false);
                                }
                            }
                            else if (item.getParent() instanceof JPopupMenu)
                            {
                                JPopupMenu menu = (JPopupMenu) item.getParent();
                                for (int i = 0; i < menu.getComponentCount(); i++)
                                {
                                    Object obj = menu.getComponent(i);
                                    if (obj instanceof SummonJMenuItem && obj != item)
                                        ((SummonJMenuItem) obj).setSelected(false);
                                }
                            }
                            final Frame frame = item.getFrame();
                            final DocumentEditor docEditor = item.getDocumentEditor();
                            if (frame != null)
                            {
                                // Waits at least 250 ms, then under the lock restores an iconified
                                // frame, brings it to the front and, for an editor item, selects
                                // that editor and puts the frame back in the default mode.
                                Thread thread = new Thread()
                                {
                                    public void run()
                                    {
                                        long startTime = System.currentTimeMillis();
                                        while (System.currentTimeMillis() - startTime < 250)
                                        {
                                            try
                                            {
                                                // Each sleep is at least 100 ms, so the wait can run
                                                // past 250 ms: if an interrupted sleep leaves 200 ms
                                                // elapsed, the next sleep is 100 ms and the wait
                                                // ends near 300 ms.
                                                sleep(Math.max(100, 250 - (System.currentTimeMillis() - startTime)));
                                            }
                                            catch (Exception ex)
                                            {
                                                Thread.yield();
                                            }
                                        }
                                        synchronized (synchronizationLock)
                                        {
                                            if (frame.getExtendedState() == Frame.ICONIFIED)
                                            {
                                                frame.setExtendedState(Frame.NORMAL);
                                            }
                                            frame.toFront();
                                            if (docEditor != null)
                                            {
                                                ((ApplicationFrame) frame).getDocumentManager().setSelectedDocumentEditor(docEditor);
                                                ((ApplicationFrame) frame).setMode("DEFAULT_APPLICATION_FRAME_MODE");
                                            }
                                        }
                                    }
                                };
                                MiscAWT.runInEventDispatchThread(true, thread);
                            }
                            // Cleared in the same locked block that set it, after the raise has
                            // been scheduled.
                            adjusting = false;
                        }
                    }
                };

                try
                {
                    // A failure while scheduling is printed and not propagated to the menu's event
                    // dispatch.
                    MiscAWT.invokeLater(runnable);
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            }
        };

    }

    /** *************************************************************************************************************** */
    /* Returns the most recently activated Frame. */
    /* @return a java.awt.Frame or null */
    /** *************************************************************************************************************** */
    public static Frame getForemost()
    {
        // Null until a frame that carries windowListener is activated.
        return foremost;
    }

    /**
     * Client-property key that ties a menu item to the frame its menu was created for.
     */
    private static String FRAME_KEY = "com.t4l.window.menu.key";

    /** *************************************************************************************************************** */
    /* Returns the java.awt.Frame from which some object derives. */
    /* @param obj The component from which one wants to retrieve the enclosing Frame. */
    /* @return a java.awt.Frame or a TechnicalException is thrown */
    /** *************************************************************************************************************** */
    public static Frame getFrame(Object obj)
    {
        // Resolution order is the object itself if it is a Frame, then its FRAME_KEY client
        // property, then its parent chain, so a menu item resolves to the frame stored by
        // createJMenu. A null argument fails every instanceof test and throws NullPointerException
        // at getClass.
        if (obj instanceof Frame)
            return (Frame) obj;
        if (obj instanceof JComponent)
        {
            JComponent component = (JComponent) obj;
            // The stored property takes priority over the parent chain.
            if (component.getClientProperty(FRAME_KEY) != null)
                return getFrame(component.getClientProperty(FRAME_KEY));
        }
        if (obj instanceof Component)
        {
            // A parentless component that is not a Frame, such as a Dialog at the root, ends the
            // search with a TechnicalException.
            if (((Component) obj).getParent() == null)
                throw new TechnicalException("Tabs: Cannot trace a " + obj.getClass().getName() + " back to a java.awt.Frame");
            return getFrame(((Component) obj).getParent());
        }
        throw new TechnicalException("Cannot trace a " + obj.getClass().getName() + " back to a java.awt.Frame");
    }

    /** *************************************************************************************************************** */
    /* Creates a Window menu which is tracked so that all such menus are kept up to date. */
    /* @param destination The Frame the generated menu belongs to. */
    /* @return the newly generated LocalizedMenu */
    /** *************************************************************************************************************** */
    public static LocalizedMenu createJMenu(Frame destination)
    {
        // Initializes the shared listeners, builds the fixed items, fills the summon items with
        // updateMenu and only then tracks the menu, all under the lock.
        synchronized (synchronizationLock)
        {
            initialize();
            destination.addWindowListener(windowListener);
            LocalizedMenu menu = new LocalizedMenu("WindowMenu.Menu");
            LocalizedMenuItem item = new LocalizedMenuItem("WindowMenu.MinimizeMenuOption");
            // The mnemonic is skipped when OSTricks.usingMac is set, so only the accelerator is
            // added there.
            if (minimizeShortcutChar != 0)
            {
                // The char widens to the int key-code overload of getKeyStroke, so it is used as a
                // virtual key code; 'M' matches VK_M.
                item.setAccelerator(KeyStroke.getKeyStroke(minimizeShortcutChar, menuShortcutMask));
                if (!OSTricks.usingMac)
                    item.setMnemonic(minimizeShortcutChar);
            }
            item.addActionListener(minimizeListener);
            // Lets minimizeListener and getFrame find the destination frame from the item alone.
            item.putClientProperty(FRAME_KEY, destination);
            menu.add(item);

            // The tab section is added only for ApplicationFrames that support tabbed documents.
            if (destination instanceof ApplicationFrame && ((ApplicationFrame) destination).supportsTabbedDocuments())
            {
                menu.addSeparator();
                if (((ApplicationFrame) destination).supportsMode("APPLICATION_FRAME_SLIDE_MODE"))
                {
                    item = new LocalizedMenuItem("WindowMenu.SlideMode");
                    item.addActionListener(slideModeListener);
                    item.putClientProperty(SLIDE_ITEM_KEY, "true");
                    item.putClientProperty(FRAME_KEY, destination);
                    menu.add(item);
                }
                item = new LocalizedMenuItem("WindowMenu.NextTab");
                // charAt(0) requires a non-empty shortcut string; an empty one throws
                // StringIndexOutOfBoundsException.
                char nextTabChar = nextTabShortcut.charAt(0);
                if (nextTabChar != 0)
                {
                    int extraModifier = 0;
                    if (nextTabShortcut.length() > 0)
                        extraModifier = InputEvent.SHIFT_MASK;
                    // As with minimize, the char is used as a key code; '.' and ',' match
                    // VK_PERIOD and VK_COMMA.
                    item.setAccelerator(KeyStroke.getKeyStroke(nextTabChar, menuShortcutMask + extraModifier));
                }
                // Marks the item so updateMenu enables it only when tabs can be switched.
                item.putClientProperty(TAB_ITEM_KEY, "true");
                item.putClientProperty(FRAME_KEY, destination);
                item.addActionListener(nextTabListener);
                menu.add(item);

                item = new LocalizedMenuItem("WindowMenu.PrevTab");
                char prevTabChar = prevTabShortcut.charAt(0);
                if (prevTabChar != 0)
                {
                    int extraModifier = 0;
                    if (nextTabShortcut.length() > 0)
                        extraModifier = InputEvent.SHIFT_MASK;
                    item.setAccelerator(KeyStroke.getKeyStroke(prevTabChar, menuShortcutMask + extraModifier));
                }
                item.putClientProperty(TAB_ITEM_KEY, "true");
                item.putClientProperty(FRAME_KEY, destination);
                item.addActionListener(prevTabListener);
                menu.add(item);
            }

            // Separates the fixed items from the summon items that updateMenu appends at the end.
            menu.addSeparator();

            // The talk checkbox and its separator are added only for one application family.
            if (Application.getApplicationFamily().equals("Pixie"))
            {
                final LocalizedCheckBoxMenuItem talkItem = new LocalizedCheckBoxMenuItem("WindowMenu.talkItem");
                // Writes the checkbox state to the roaming "application.talking" preference on
                // every change event.
                talkItem.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e)
                    {
                        PreferenceManager.roaming.setBoolean("application.talking", talkItem.isSelected());
                    }
                });
                JSeparator talkSeparator = new JSeparator();
                menu.add(talkItem);
                menu.add(talkSeparator);
                // Registered on the roaming preferences and called once with null so both
                // visibility and check state start from the stored values.
                PropertyChangeListener listener = new TalkListener(talkItem, talkSeparator);
                PreferenceManager.roaming.addPropertyChangeListener(listener);
                listener.propertyChange(null);
            }

            // Filled before it is tracked, so the returned menu already lists the current windows.
            updateMenu(menu);
            menus.add(menu);
            return menu;
        }
    }

    /**
     * Keeps the talk checkbox and its separator in step with roaming preferences; it holds them
     * through WeakReferenceKey and does nothing once either get() returns null.
     */
    static class TalkListener implements PropertyChangeListener
    {
        WeakReferenceKey menuItem, separator;

        public TalkListener(JCheckBoxMenuItem checkBox, JSeparator separatorItem)
        {
            menuItem = new WeakReferenceKey(checkBox);
            separator = new WeakReferenceKey(separatorItem);
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            if (menuItem.get() == null || separator.get() == null)
                return;

            // A null event applies both preferences; the toolbar preference, default true, shows
            // or hides the checkbox and separator together.
            if (e == null || e.getPropertyName().equals("application.talk.toolbar"))
            {
                boolean visible = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
                ((JCheckBoxMenuItem) menuItem.get()).setVisible(visible);
                ((JSeparator) separator.get()).setVisible(visible);
            }

            if (e == null || e.getPropertyName().equals("application.talking"))
            {
                // Absent preference reads as false, leaving the checkbox unchecked.
                boolean currentState = PreferenceManager.roaming.getBoolean("application.talking", false);
                ((JCheckBoxMenuItem) menuItem.get()).setSelected(currentState);
            }
        }
    }

    /** *************************************************************************************************************** */
    /* Runnable which updates every tracked menu. */
    /** *************************************************************************************************************** */
    private static Runnable updateMenusRunnable = new Runnable()
    {
        // Refreshes each tracked menu in turn under the lock, skipping null entries.
        public void run()
        {
            synchronized (synchronizationLock)
            {
                for (int i = 0; i < menus.size(); i++)
                {
                    JMenu menu = (JMenu) menus.get(i);
                    if (menu != null)
                        updateMenu(menu);
                }
            }
        }
    };

    /** *************************************************************************************************************** */
    /* causes all menus to be made consistent with the backing data */
    /** *************************************************************************************************************** */
    public static void updateMenus()
    {
        // Every listener in this class routes through here, so each event rebuilds all tracked
        // menus.
        MiscAWT.runInEventDispatchThread(true, false, updateMenusRunnable);
    }

    /**
     * Added to each document manager found by updateMenu, so changes such as a new selected editor
     * rebuild the menus.
     */
    private static ChangeListener docManagerChangeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            updateMenus();
        }
    };

    /**
     * Added only to MutableDocumentManagers; additions and removals are handled like content
     * changes and all lead to updateMenus.
     */
    private static ListDataListener listDataListener = new ListDataListener()
    {
        public void contentsChanged(ListDataEvent e)
        {
            updateMenus();
        }

        public void intervalAdded(ListDataEvent e)
        {
            contentsChanged(e);
        }

        public void intervalRemoved(ListDataEvent e)
        {
            contentsChanged(e);
        }
    };

    /**
     * Holds WeakReferenceKey wrappers of managers that already have the listeners; contains
     * compares new wrappers with stored ones through equals, so the once-per-manager rule depends
     * on WeakReferenceKey equality.
     */
    private static Vector managersListenersHaveBeenAddedTo = new Vector();

    /**
     * Works in two passes: it updates the marked fixed items from each frame's mode and editor
     * count, then replaces the trailing summon items with one per listed editor or plain frame.
     */
    private static void updateMenu(JMenu menu)
    {
        synchronized (synchronizationLock)
        {
            initialize();
            for (int i = 0; i < menu.getItemCount(); i++)
            {
                Object obj = menu.getItem(i);
                if (obj instanceof JMenuItem)
                {
                    // Tab items are disabled in slide mode and otherwise enabled only above one
                    // editor: 1 editor disables them, 2 enables them.
                    if (((JMenuItem) obj).getClientProperty(TAB_ITEM_KEY) != null)
                    {
                        ApplicationFrame frame = (ApplicationFrame) getFrame(obj);
                        if ("APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                        {
                            ((JMenuItem) obj).setEnabled(false);
                        }
                        else
                        {
                            DocumentManager docManager = frame.getDocumentManager();
                            boolean enabled = docManager.getDocumentEditorCount() > 1;
                            ((JMenuItem) obj).setEnabled(enabled);
                        }
                    }
                    // The slide item's label names the mode it switches to, so in slide mode it
                    // reads as the default-mode option.
                    if (((JMenuItem) obj).getClientProperty(SLIDE_ITEM_KEY) != null)
                    {
                        ApplicationFrame frame = (ApplicationFrame) getFrame(obj);
                        if ("APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()))
                        {
                            ((LocalizedMenuItem) obj).setKey("WindowMenu.DefaultMode");
                        }
                        else
                        {
                            ((LocalizedMenuItem) obj).setKey("WindowMenu.SlideMode");
                        }
                    }
                }
            }

            // get the current list of Frames
            Frame[] frames = Frame.getFrames();
            // A copy rewritten in place: ApplicationFrames become their document managers,
            // unlisted plain frames become null, and an ApplicationFrame without a manager stays
            // as a Frame without adding to the count.
            Object[] elements = new Object[frames.length];
            System.arraycopy(frames, 0, elements, 0, frames.length);

            // Count up the components and augment with doc managers
            int elementCtr = 0;
            // Counts the entries to show; one ApplicationFrame with 3 editors plus one visible
            // titled plain frame gives 4.
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof ApplicationFrame)
                {
                    DocumentManager docManager = ((ApplicationFrame) elements[i]).getDocumentManager();
                    if (docManager == null)
                        continue;
                    else
                    {
                        // Listeners are attached once per manager, guarded by the wrapper list.
                        if (!managersListenersHaveBeenAddedTo.contains(new WeakReferenceKey(docManager)))
                        {
                            docManager.addChangeListener(docManagerChangeListener);
                            managersListenersHaveBeenAddedTo.add(new WeakReferenceKey(docManager));
                            if (docManager instanceof MutableDocumentManager)
                                ((MutableDocumentManager) docManager).addListDataListener(listDataListener);
                        }
                        elements[i] = docManager;
                        elementCtr += docManager.getDocumentEditorCount();
                    }
                }
                else if (((Frame) elements[i]).isVisible() && ((Frame) elements[i]).getTitle() != null && ((Frame) elements[i]).getTitle().trim().length() != 0)
                    elementCtr++;
                else
                    elements[i] = null;
            }

            // if nothing to show, keep a single empty placeholder item
            if (elementCtr == 0)
            {
                // With nothing to show, exactly one summon item is kept as an empty placeholder;
                // later ones are removed without advancing i, since removal shifts the next item
                // into slot i.
                boolean hit = false;
                for (int i = 0; i < menu.getItemCount(); )
                {
                    Object obj = menu.getItem(i);
                    if (obj instanceof SummonJMenuItem)
                    {
                        if (hit)
                            menu.remove(i);
                        else
                        {
                            hit = true;
                            ((SummonJMenuItem) obj).setFrame(null);
                            ((SummonJMenuItem) obj).setSelected(false);
                            i++;
                        }
                    }
                    else
                        i++;
                }
                // Adds a placeholder with no frame if the menu had no summon item at all.
                if (!hit)
                {
                    SummonJMenuItem newItem = new SummonJMenuItem(null);
                    newItem.addActionListener(actionListener);
                    menu.add(newItem);
                }
            }
            else
            {
                // what is the current foreground frame?
                Object foremost = getForemost();
                // For an ApplicationFrame the comparison target becomes its selected editor, so
                // editor items rather than the frame are checked.
                if (foremost instanceof ApplicationFrame)
                {
                    DocumentManager docManager = ((ApplicationFrame) foremost).getDocumentManager();
                    if (docManager != null)
                        foremost = docManager.getSelectedDocumentEditor();
                }
                // Set for the whole rebuild so selection changes below do not reach
                // actionListener.
                adjusting = true;

                // collect all SummonJMenuItem entries and remove them from the menu
                int ctr = 0;
                elementCtr = 0;
                Vector menuItems = new Vector();
                // Pulls every summon item out of the menu for reuse; ctr advances only past other
                // items because remove shifts the rest down.
                for (; ; )
                {
                    if (ctr >= menu.getItemCount())
                        break;
                    Object obj = menu.getItem(ctr);
                    if (obj instanceof SummonJMenuItem)
                    {
                        menuItems.add(obj);
                        menu.remove(ctr);
                    }
                    else
                        ctr++;
                }

                // Appends items in Frame.getFrames order; the inner loop skips runs of null
                // entries before each one is handled.
                for (ctr = 0; ctr < elements.length; ctr++)
                {
                    for (; ctr < elements.length && elements[ctr] == null; ctr++)
                        ;
                    if (ctr < elements.length)
                    {
                        Object current = elements[ctr];
                        if (current instanceof DocumentManager)
                        {
                            DocumentManager docManager = (DocumentManager) current;
                            for (int j = 0; j < docManager.getDocumentEditorCount(); j++)
                            {
                                DocumentEditor editor = docManager.getDocumentEditor(j);
                                SummonJMenuItem item;
                                // Removed items are reused in order before new ones are made, and
                                // new ones get actionListener; items left over are dropped from
                                // the menu.
                                if (menuItems.size() > 0)
                                    item = (SummonJMenuItem) menuItems.remove(0);
                                else
                                {
                                    item = new SummonJMenuItem();
                                    item.addActionListener(actionListener);
                                }
                                item.setDocumentEditor(editor);
                                // Checked only for the selected editor of the last activated
                                // frame.
                                item.setSelected(editor == foremost);
                                menu.add(item);
                            }
                        }
                        else if (current instanceof Frame)
                        {
                            SummonJMenuItem item;
                            if (menuItems.size() > 0)
                                item = (SummonJMenuItem) menuItems.remove(0);
                            else
                            {
                                item = new SummonJMenuItem();
                                item.addActionListener(actionListener);
                            }
                            item.setFrame((Frame) current);
                            // A plain frame is checked only when it is the last activated frame.
                            item.setSelected(current == foremost);
                            menu.add(item);
                        }
                    }
                }
                // Cleared once the new summon items are in place, so later user clicks are handled
                // again.
                adjusting = false;
            }
        }
    }
}
