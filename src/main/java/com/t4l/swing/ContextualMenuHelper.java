/*
 * Attaches right-click popup menus to Swing components. `add` stores a `PopupItem` in a
 * per-component list kept as a client property and installs one shared mouse listener. On a
 * popup-trigger event that listener calls `createPopup`, which copies the list and builds a fresh
 * `JPopupMenu`. Each item of that menu runs its task on the action thread, on a new thread, or
 * both.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ContextualMenuHelper {

  /**
   * Shared by every component passed to `add`; it holds no per-component state and finds the items
   * through the event's source component. The trigger is checked on press, release and click
   * because platforms differ in which of these reports it.
   */
  static MouseListener popupMouseListener = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    // The cast holds because only `add` installs this listener, and `add` takes a `JComponent`.
    // The event is consumed only when a menu was shown, so a component without items passes it on.
    private void showPopup(MouseEvent e) {
      JComponent src = (JComponent) e.getComponent();
      JPopupMenu menu = createPopup(src);
      if (menu != null) {
        menu.show(src, e.getX(), e.getY());
        e.consume();
      }
    }
  };

  /**
   * Serves both as the client-property key and as the lock guarding each component's item list.
   */
  private static final String POPUP_ITEM_KEY = "ContextualMenuHelper.popupList";

  static class PopupItem {
    LocalizedString name;

    Runnable edtRunnable;

    Runnable nonEDTRunnable;

    /**
     * The name is required, and so is at least one runnable; either runnable alone is accepted,
     * but both null throws.
     */
    PopupItem(LocalizedString name, Runnable edtRunnable,
        Runnable nonEDTRunnable) {
      if (name == null)
        throw new NullPointerException();
      if (edtRunnable == null && nonEDTRunnable == null)
        throw new NullPointerException();
      this.name = name;
      this.edtRunnable = edtRunnable;
      this.nonEDTRunnable = nonEDTRunnable;
    }

    /**
     * A new item is built for each popup. `edtRunnable` runs inline on the thread delivering the
     * action. `nonEDTRunnable` gets its own thread named after the localized text. When both are
     * set, the first finishes before the thread starts.
     */
    protected JMenuItem createMenuItem() {
      JMenuItem i = new JMenuItem(name.getLocalizedText());
      i.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (edtRunnable != null)
            edtRunnable.run();
          if (nonEDTRunnable != null) {
            Thread thread = new Thread(nonEDTRunnable, "ContextualMenuHelper: "
                + name.getLocalizedText());
            thread.start();
          }
        }

      });
      return i;
    }
  }

  public static void add(JComponent target, LocalizedString menuItemName,
      Runnable edtRunnable, Runnable nonEDTRunnable) {
    target.addMouseListener(popupMouseListener);
    List<PopupItem> list;
    // Lookup and creation happen under one lock, so two callers cannot each create a separate list
    // for the same component.
    synchronized (POPUP_ITEM_KEY) {
      list = (List<PopupItem>) target.getClientProperty(POPUP_ITEM_KEY);
      if (list == null) {
        list = new ArrayList<PopupItem>();
        target.putClientProperty(POPUP_ITEM_KEY, list);
      }
    }
    PopupItem i = new ContextualMenuHelper.PopupItem(menuItemName, edtRunnable,
        nonEDTRunnable);
    list.add(i);
  }

  protected static JPopupMenu createPopup(JComponent jc) {
    PopupItem[] items;
    synchronized (POPUP_ITEM_KEY) {
      List<PopupItem> list = (List<PopupItem>) jc
          .getClientProperty(POPUP_ITEM_KEY);
      // The list is copied under the lock, so items added while the menu is being built do not
      // affect it.
      items = list == null ? null : list.toArray(new PopupItem[list.size()]);
    }
    // Returning `null` tells `showPopup` to show nothing and leave the event unconsumed.
    if (items == null || items.length == 0)
      return null;
    JPopupMenu menu = new JPopupMenu();
    for (PopupItem i : items) {
      menu.add(i.createMenuItem());
    }
    return menu;
  }
}
