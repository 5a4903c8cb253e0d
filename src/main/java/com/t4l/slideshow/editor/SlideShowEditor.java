/*
 * Serves as the base for slide show inspector editors, supplying the settings they edit and
 * refreshing the editors when those settings change. Settings passed to the constructor are used
 * as they are ("predefined"); otherwise they are read from the current document's root under
 * "slideshowSettings" and created there when absent. A listener on the document manager moves a
 * property change listener onto the current settings each time the manager fires, so any settings
 * change calls the subclass's updateComponents.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SlideShowChangeTransitionAction;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public abstract class SlideShowEditor extends Editor {
  private VisualCanvasSlideShowSettings settings;
  
  public SlideShowEditor(ApplicationFrame<?> appFrame) {
    this(appFrame,null,null);
  }

  public SlideShowEditor(ApplicationFrame<?> appFrame,Inspector inspector,VisualCanvasSlideShowSettings settings) {
    super(appFrame, inspector,null);
    this.settings = settings;
    appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
      VisualCanvasSlideShowSettings currentSettings = null;
      public void stateChanged(ChangeEvent e) {
        VisualCanvasSlideShowSettings settings = getSlideShowSettings();
        // The old settings are always detached first, so the listener is re-added even when the
        // settings are unchanged and is never registered twice.
        if (currentSettings != null) {
          currentSettings.removePropertyChangeListener(slideShowChangeListener);
          currentSettings = null;
        }
        if (settings != null && settings != currentSettings) {
          currentSettings = settings;
          currentSettings.addPropertyChangeListener(slideShowChangeListener);
        } 
      }
    });
  }
  
  public Editor.UpdateModel createUpdateModel() {
    return new Editor.DefaultUpdateModel(this,new Class[]{SlideShowChangeTransitionAction.class});
  }
  
  /**
   * Skips labels and null grid cells; every other component takes the flag.
   */
  protected void setEnabled(boolean b) {
    JComponent[][] jc = getComponents();
    for(int y = 0; y < jc.length; y++) {
      for(int x = 0; x < jc[y].length; x++) {
        if (jc[y][x] != null && !(jc[y][x] instanceof JLabel)) {
          jc[y][x].setEnabled(b);
        }
      }
    }
  }
  
  private PropertyChangeListener slideShowChangeListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      updateComponents();
    }
  };
  
  /**
   * Returns null when no settings were given and the frame has no document editor.
   */
  public VisualCanvasSlideShowSettings getSlideShowSettings() {
    if (settings != null)
      return settings;
    DocumentEditor docEditor = appFrame.getDocumentEditor();
    if (docEditor == null) return null;
    return getSlideShowSettings(docEditor);
  }
  
  public boolean isSlideShowSettingsPredefined() {
    return settings != null;
  }
  
  public static VisualCanvasSlideShowSettings getSlideShowSettings(DocumentEditor docEditor) {
    Document doc = docEditor.getDocument();
    return getSlideShowSettings(doc,docEditor.getName());
  }
  
  /**
   * Each call, even on existing settings, turns on waiting for sound and stores the given text as
   * the title page text. The one-argument form takes that text from the editor's name.
   */
  public static VisualCanvasSlideShowSettings getSlideShowSettings(Document doc,String htmlTitlePageText) {
    DocumentNode root = doc.getRoot();
    VisualCanvasSlideShowSettings s = (VisualCanvasSlideShowSettings)root.getValue("slideshowSettings");
    if (s == null) {
      s = new VisualCanvasSlideShowSettings((Element)null,null);
      root.setValue("slideshowSettings",s);
    }
    s.setWaitingForSound(true);
    s.setHtmlTitlePageText(htmlTitlePageText); 
    return s;
  }
}
