/*
 * Adds Duplicate and Remove items to the context menu when a VisualCanvas is clicked, and only in
 * slide mode; it shows no inspector controls and has no update model. The two menu items are built
 * once and reused. Their text keys switch between single and multiple forms by selection size, and
 * one listener sends them to the frame's delete or duplicate commands.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class SlideShowSlideEditor extends Editor {
  protected static final String DUPLICATE_KEY = "SlideShow.Duplicate";
  protected static final String DUPLICATE_MULTIPLE_KEY = "SlideShow.DuplicateMultiple";
  protected static final String REMOVE_KEY = "SlideShow.Remove";
  protected static final String REMOVE_MULTIPLE_KEY = "SlideShow.RemoveMultiple";
  
  /**
   * Tells the items apart by event source. The item fields are assigned after this listener, but
   * both exist before any event can arrive.
   */
  ActionListener listener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == removeContextItem) 
        appFrame.delete(false);
      else if (e.getSource() == duplicateContextItem)
        appFrame.duplicate();
    }
  };
  LocalizedMenuItem removeContextItem = makeMenuItem(REMOVE_KEY,null,REMOVE_KEY);
  LocalizedMenuItem duplicateContextItem = makeMenuItem(DUPLICATE_KEY,null,DUPLICATE_KEY);
  
  public SlideShowSlideEditor(ApplicationFrame<?> frame) {
    super(frame);
    duplicateContextItem.addActionListener(listener);
    removeContextItem.addActionListener(listener);
  }
  
  public JComponent[][] getComponents() {
    return new JComponent[][]{
        new JComponent[0]
    };
  }
  
  public Editor.UpdateModel createUpdateModel() {
    return null;
  }
  
  public void updateComponents() {
    
  }
  
  public boolean acceptsSelection() {
    // Checks for a null mode first, so a frame with no mode is rejected.
    return appFrame.getMode() != null && appFrame.getMode().equals("APPLICATION_FRAME_SLIDE_MODE");
  }
  
  public boolean acceptsObject(DocumentNode obj) {
    return true;
  }
  
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject,Point2D p) {
    if (clickedObject instanceof VisualCanvas) {
      // Adds a separator only when the menu already has items, so it never starts with one.
      if (menu.getComponentCount() > 0)
        menu.addSeparator();
      boolean multipleSelected = appFrame.getSelectionModel().getSelectionSize() > 1;
      // With more than one node selected, such as three slides, the multiple keys are used;
      // otherwise the single keys are.
      if (multipleSelected) {
        duplicateContextItem.setKey(DUPLICATE_MULTIPLE_KEY);
        removeContextItem.setKey(REMOVE_MULTIPLE_KEY);
      } else {
        duplicateContextItem.setKey(DUPLICATE_KEY);
        removeContextItem.setKey(REMOVE_KEY);
      }
      duplicateContextItem.setEnabled(true);
      removeContextItem.setEnabled(true);
      menu.add(duplicateContextItem);
      menu.add(removeContextItem);
    }
  }
}
