/*
 * Wraps an editor's component in an inspector sheet with a localized header, a go-back button and
 * an optional component at the bottom. The sheet removes itself from the inspector when the
 * go-back button is pressed. It also removes itself when the selection changes to a different
 * number of nodes or a different mix of node classes. The layout is built lazily on the first call
 * to getContents.
 */
package com.t4l.editor;

import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

final public class EditorSubpanel implements InspectorSheet {
  Inspector inspector;
  JPanel contents;
  JComponent heart, bottomComponent , middle;
  LocalizedLabel label;
  Editor parent;
  JButton button = new LocalizedButton("EditingPanel.GoBackButton");

  boolean stretchComponentToFillVertically;

  public EditorSubpanel(Inspector inspector, Editor parent,
                        String titleKey, JComponent contents,
                        JComponent bottomComponent,
                        SelectionModel selectionModel,
                        boolean stretchComponentToFillVertically) {
    // These four arguments are required; selectionModel is not checked but is used right away to
    // register the listener.
    if (inspector == null) throw new NullPointerException();
    if (parent == null) throw new NullPointerException();
    if (titleKey == null) throw new NullPointerException();
    if (contents == null) throw new NullPointerException();

    this.heart = contents;

    this.stretchComponentToFillVertically = stretchComponentToFillVertically;
    this.inspector = inspector;
    this.parent = parent;
    this.bottomComponent = bottomComponent;
    label = inspector.getHeaderLabelFactory().createHeader(new LocalizedString
                                                           .Basic(titleKey));
    selectionModel.addChangeListener(new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel,
                                   DocumentNode[] oldSelection,
                                   DocumentNode[] newSelection) {
        boolean similarSelection = true;
        // A null selection counts as having length zero.
        int oldSelectionLength = oldSelection == null ? 0 : oldSelection.length;
        int newSelectionLength = newSelection == null ? 0 : newSelection.length;
        if ((oldSelectionLength) != (newSelectionLength))
          similarSelection = false;
        else {
          // check to see if they have the same types
          ArrayList<String> oldClasses = new ArrayList<String>(oldSelectionLength);
          ArrayList<String> newClasses = new ArrayList<String>(newSelectionLength);

          for (int i = 0; i < oldSelectionLength; i++){
            oldClasses.add(oldSelection[i].getClass().toString());
            newClasses.add(newSelection[i].getClass().toString());
          }
          Collections.sort(oldClasses);
          Collections.sort(newClasses);
          similarSelection = oldClasses.equals(newClasses);
        }
        if (! similarSelection)
          EditorSubpanel.this.inspector.removeSheet(EditorSubpanel.this);
      }
    });
  }

  public JComponent getInnerContents(){
    return heart;
  }

  public JPanel getContents() {
    // Built only once, so the button's listener is attached a single time.
    if (contents == null) {
      contents = new JPanel(new java.awt.GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(0, 0, 0, 0);
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.CENTER;

      contents.add(label, c);

      c.gridy++;
      c.weightx = 1;
      c.insets = new Insets(0, 0, 0, 0);
      c.anchor = GridBagConstraints.NORTH;
      // When stretching, the wrapped component absorbs the extra height. Otherwise a transparent
      // filler below the button takes it, keeping the header, content and button at the top.
      if (stretchComponentToFillVertically){
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
      }

      contents.add(heart, c);
      c.weighty = 0;
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(5, 5, 5, 5);
      contents.add(button, c);
      if (! stretchComponentToFillVertically){
        c.gridy++;
        c.weighty = 1;
        c.insets = new Insets(0, 0, 0, 0);
        JPanel fluff = new JPanel();
        fluff.setOpaque(false);
        contents.add(fluff, c);
      }
      // The optional bottom component goes in the last row, anchored to the south edge.
      if (bottomComponent != null) {
        c.gridy++;
        c.weighty = 0;
        c.anchor = GridBagConstraints.SOUTH;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        contents.add(bottomComponent, c);
      }

      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          inspector.removeSheet(EditorSubpanel.this);
        }
      });
    }
    return contents;
  }

  public Editor getEditor() {
    return parent;
  }

  public String getName() {
    // Returns the title's localization key, not its translated text.
    return label.getTextKey();
  }

  public void populateMenu(JMenu menu) {
    inspector.getEditorInspectorSheet().populateMenu(menu);
  }

  public boolean shouldShow() {
    return parent.shouldShow();
  }

  public void updateLocale(Locale locale) {
    // Updates the panel built by getContents to the new locale.
    Localization.update(contents, locale);
  }
}
