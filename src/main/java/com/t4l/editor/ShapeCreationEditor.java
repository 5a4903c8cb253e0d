/*
 * Base for shape-creation editors. It keeps drawing settings (shape file, type, fill, width, width
 * ratio, angled, dashed) as key-value entries in the current document editor. The editor records
 * itself under SHAPES_EDITOR_KEY in the current document editor, both at construction and on each
 * document-manager change. The typed getters and setters come in pairs: the instance form fetches
 * the current document editor, and the static form does the work. Other code can therefore read
 * settings given only a DocumentEditor. A missing editor or missing key yields the default, and
 * setters do nothing without an editor.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base functionality for basic shape creation editor.
 */
public abstract class ShapeCreationEditor extends Editor {
  /**
   * The key under which this editor is stored in the document editor's data.
   */
  public static final String SHAPES_EDITOR_KEY = "BasicShapeCreationEditor";

  /**
   * Keys for the shape settings, read by the static getters and written through the protected
   * setters.
   */
  public static String
    SETTING_SHAPE_FILE = "shapes_file",
    SETTING_SHAPE = "shapes_type",
    SETTING_FILLED = "shapes_fill",
    SETTING_WIDTH = "shapes_width",
    SETTING_WIDTH_RATIO = "shapes_widthratio",
    SETTING_ANGLED = "shapes_angled",
    SETTING_DASHED = "shapes_dashed";
  
  public ShapeCreationEditor(ApplicationFrame<?> appFrame, ScrollablePreview.WorkspaceMode[] modes) {
    super(appFrame,null,modes);

    // On each document-manager change, the editor is re-recorded in whatever document editor is
    // current at that moment.
    appFrame.getDocumentManager().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        recordThisEditor();
      }
    });
    // Initial record, because no change event may arrive before first use. It does nothing while
    // no document is open.
    recordThisEditor();
  }

  /*
   * Static getters
   */
  
  public static boolean isAngled(DocumentEditor docEditor) {
    // Settings never written read as false.
    return getBoolean(docEditor, SETTING_ANGLED, false);
  }
  public static boolean isFilled(DocumentEditor docEditor) {
    return getBoolean(docEditor, SETTING_FILLED, false);
  }
  public static boolean isDashed(DocumentEditor docEditor) {
    return getBoolean(docEditor, SETTING_DASHED, false);
  }
  public static String getShapeFile(DocumentEditor docEditor) {
    return getString(docEditor, SETTING_SHAPE_FILE, null);
  }
  /**
   * An unset width reads as 2.0.
   */
  public static float getWidth(DocumentEditor docEditor) {
    return getFloat(docEditor, SETTING_WIDTH, 2.0f);
  }

  /** Record this editor as the current BasicShapeCreationEditor */
  private void recordThisEditor() {
    // Uses the frame's current document editor and skips recording when none exists.
    DocumentEditor docEditor = appFrame.getDocumentEditor();
    if (docEditor != null) {
      docEditor.set(SHAPES_EDITOR_KEY, this);
    }
  }
  protected float getFloat(String key, float defaultValue) {
    DocumentEditor docEditor = getDocumentEditor();
    return getFloat(docEditor, key, defaultValue);
  }

  public UpdateModel createUpdateModel() {
    return new DefaultUpdateModel(this, new Class[] { AddAction.class } );
  }

  /**
   * Any stored Number is accepted; an Integer 3 under the key reads as 3.0f.
   */
  protected static float getFloat(DocumentEditor docEditor, String key, float defaultValue) {
    if (docEditor == null) return defaultValue;
    Number number = docEditor.get(key, null);
    if (number == null) return defaultValue;
    return number.floatValue();
  }
  protected int getInt(String key, int defaultValue) {
    DocumentEditor docEditor = getDocumentEditor();
    return getInt(docEditor, key, defaultValue);
  }
  protected static int getInt(DocumentEditor docEditor, String key, int defaultValue) {
    if (docEditor == null) return defaultValue;
    Number number = docEditor.get(key, null);
    if (number == null) return defaultValue;
    // intValue truncates, so a stored Float 2.7 reads as 2.
    return number.intValue();
  }
  protected boolean getBoolean(String key, boolean defaultValue) {
    DocumentEditor docEditor = getDocumentEditor();
    return getBoolean(docEditor, key, defaultValue);
  }
  protected static boolean getBoolean(DocumentEditor docEditor, String key, boolean defaultValue) {
    if (docEditor == null) return defaultValue;
    // An absent or null entry gives the default instead of failing on unboxing.
    Boolean flag = docEditor.get(key, null);
    if (flag == null) return defaultValue;
    return flag.booleanValue();
  }
  protected String getString(String key, String defaultValue) {
    DocumentEditor docEditor = getDocumentEditor();
    return getString(docEditor, key, defaultValue);
  }
  protected static String getString(DocumentEditor docEditor, String key, String defaultValue) {
    if (docEditor == null) return defaultValue;
    String s = docEditor.get(key, null);
    // A key stored as null reads back as the default, not as null.
    if (s == null) return defaultValue;
    return s;
  }
  protected void setFloat(String key, float value) {
    DocumentEditor docEditor = getDocumentEditor();
    setFloat(docEditor, key, value);
  }
  protected static void setFloat(DocumentEditor docEditor, String key, float value) {
    if (docEditor == null) return;
    // Boxed as Float so getFloat, or a truncating getInt, can read it back.
    docEditor.set(key, new Float(value));
  }
  protected void setInt(String key, int value) {
    DocumentEditor docEditor = getDocumentEditor();
    setInt(docEditor, key, value);
  }
  protected static void setInt(DocumentEditor docEditor, String key, int value) {
    if (docEditor == null) return;
    docEditor.set(key, new Integer(value));
  }
  protected void setString(String key, String value) {
    DocumentEditor docEditor = getDocumentEditor();
    setString(docEditor, key, value);
  }
  protected static void setString(DocumentEditor docEditor, String key, String value) {
    if (docEditor == null) return;
    docEditor.set(key, value);
  }
  protected void setBoolean(String key, boolean value) {
    DocumentEditor docEditor = getDocumentEditor();
    setBoolean(docEditor, key, value);
  }
  protected static void setBoolean(DocumentEditor docEditor, String key, boolean value) {
    if (docEditor == null) return;
    // Stored as a Boolean, which is the form getBoolean expects.
    docEditor.set(key, new Boolean(value));
  }
}
