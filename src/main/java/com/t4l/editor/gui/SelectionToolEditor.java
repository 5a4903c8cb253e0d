/*
 * Shows three mutually exclusive toggle buttons that set the frame's transform controls to
 * scaling, shearing or adding points, with a keyboard shortcut that steps through them. Every
 * button click goes through the shared actionListener to appFrame.setTransformControlsMode.
 * updateComponents reads the mode back from the frame to set the buttons' selection, and shows the
 * add-node button only when every selected node is a VisualShape. Once a canvas panel with
 * transform controls exists, a change listener is attached so that later changes to the controls
 * refresh the buttons.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectionToolEditor extends Editor {
	
	public static final Icon SCALE_ICON = 
						new ImageIcon(SelectionToolEditor.class.getResource("resources/panelSelectScale.png"));
	public static final Icon SHEAR_ICON = 
						new ImageIcon(SelectionToolEditor.class.getResource("resources/panelSelectSkew.png"));
	public static final Icon ADD_NODE_ICON = 
						new ImageIcon(SelectionToolEditor.class.getResource("resources/panelSelectAddNode.png"));

	LocalizedLabel toolLabel;
	
	JToolBar toolbar;
	
	LocalizedToggleButton scaleButton, shearButton, addNodeButton;

	public SelectionToolEditor(final ApplicationFrame appFrame) {
		super(appFrame);
		
		this.toolLabel = new LocalizedLabel("SelectionToolEditor.Tool");
		
		toolbar = new JToolBar();
		scaleButton = new LocalizedToggleButton(SCALE_ICON);
		shearButton = new LocalizedToggleButton(SHEAR_ICON);
		addNodeButton = new LocalizedToggleButton(ADD_NODE_ICON);
		toolbar.add(scaleButton);
		toolbar.add(shearButton);
		toolbar.add(addNodeButton);
		
		// The ButtonGroup lets at most one of the three buttons be selected, so selecting one
		// clears the others.
		ButtonGroup group = new ButtonGroup();
		group.add(scaleButton);
		group.add(shearButton);
		group.add(addNodeButton);
		
        // actionListener is a field initializer, so it is already assigned once the super
        // constructor returns and is not null here.
        scaleButton.addActionListener(actionListener);
        shearButton.addActionListener(actionListener);
        addNodeButton.addActionListener(actionListener);
        scaleButton.setToolTipText(new LocalizedString.Basic("SelectionToolEditor.ScaleTip"));
        shearButton.setToolTipText(new LocalizedString.Basic("SelectionToolEditor.ShearTip"));
        addNodeButton.setToolTipText(new LocalizedString.Basic("SelectionToolEditor.AddNodeTip"));
        

		String actionMapKey = "SelectionToolEditor.toggleMode";
	    // Only the first character of the localized shortcut string is used, and both its upper-
	    // and lower-case forms are bound, so the shortcut works with or without Caps Lock.
	    char c = Strings.Get("SelectionToolEditor.toggleModeShortcut").charAt(0);
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the key fire whenever focus is anywhere inside
		// the frame's root pane, not only on this editor.
		appFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(Character.toUpperCase(c)), actionMapKey);
		appFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(Character.toLowerCase(c)), actionMapKey);
		appFrame.getRootPane().getActionMap().put(actionMapKey, new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				toggleMode();
			}
		});
	}
	
	/**
	 * One listener serves all three buttons and tells them apart by event source; a source that is
	 * none of them changes nothing.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == scaleButton)
				appFrame.setTransformControlsMode(VisualTransformControls.MODE_SCALING);
			else if (src == shearButton)
				appFrame.setTransformControlsMode(VisualTransformControls.MODE_SHEARING);
			else if (src == addNodeButton)
				appFrame.setTransformControlsMode(VisualTransformControls.MODE_ADD_POINT);
		}
	};
	
	public UpdateModel createUpdateModel() {
		return null;
	}
	
	/** Cycles between the scale, shear and add-node modes, skipping hidden buttons. */
	public void toggleMode() {
		// The order is scale, then shear, then add node, then back to scale, passing over hidden
		// buttons; for example, with shear selected and add node hidden, scale is clicked. doClick
		// fires actionListener, so the frame's mode changes as it would for a mouse click. If no
		// visible button is selected, nothing happens.
		if (scaleButton.isVisible() && scaleButton.isSelected()) {
			if (shearButton.isVisible())
				shearButton.doClick();
			else if (addNodeButton.isVisible())
				addNodeButton.doClick();
		} else if (shearButton.isVisible() && shearButton.isSelected()) {
			if (addNodeButton.isVisible())
				addNodeButton.doClick();
			else if (scaleButton.isVisible())
				scaleButton.doClick();
		} else if (addNodeButton.isVisible() && addNodeButton.isSelected()) {
			if (scaleButton.isVisible())
				scaleButton.doClick();
			else if (shearButton.isVisible())
				shearButton.doClick();
		}
	}

	/**
	 * Stays false until both the canvas panel and its transform controls exist, so each
	 * updateComponents call tries the install again until it succeeds; after that it blocks a
	 * second listener.
	 */
	boolean vtcListenerInstalled = false;
	
	private synchronized void installVTCListeners() {
		if (vtcListenerInstalled)
			return;
		
		if (appFrame.getVisualCanvasPanel() != null) {
			VisualTransformControls vtc = VisualTransformControls.get(appFrame.getVisualCanvasPanel(), VisualTransformControls.class);
			if (vtc != null) {
				vtc.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						updateComponents();
					}
				});
				vtcListenerInstalled = true;
			}
		}
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * A group is accepted only if every member returned by expandNonClipArt is a VisualMember
	 * other than a text box, scroll pane or bubble, so a single such member rejects the whole
	 * group; a group with no members is accepted.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualGroup) {
			DocumentNode[] groupMembers = VisualGroup.expandNonClipArt(obj, true);
			for (DocumentNode groupMember : groupMembers) {
				if (!(groupMember instanceof VisualMember) ||
					groupMember instanceof VisualTextBox ||
					groupMember instanceof VisualScrollPane ||
					groupMember instanceof VisualBubble
					) {
					return false;
				}
			}
			return true;
		}
		return obj instanceof VisualMember &&
			!(obj instanceof VisualTextBox) &&
			!(obj instanceof VisualScrollPane) &&
			!(obj instanceof VisualBubble);
	}

	public void updateComponents() {
		installVTCListeners();
		
		// The add-node button is hidden unless shouldShowPoints holds for the current selection;
		// toggleMode then passes over it.
		if (shouldShowPoints(getSelection()))
			addNodeButton.setVisible(true);
		else
			addNodeButton.setVisible(false);
		
		// Selection follows the frame's mode rather than the buttons' own state, so mode changes
		// reported by the change listener show up here.
		int transformMode = appFrame.getTransformControlsMode();
		scaleButton.setSelected(transformMode == VisualTransformControls.MODE_SCALING);
		shearButton.setSelected(transformMode == VisualTransformControls.MODE_SHEARING);
        addNodeButton.setSelected(transformMode == VisualTransformControls.MODE_ADD_POINT);
	}
	
    private boolean shouldShowPoints(DocumentNode[] selection)
    {
        // Returns false at the first node that is not a VisualShape; an empty selection returns
        // true.
        for (DocumentNode node : selection)
        {
            if (!(node instanceof VisualShape))
                return false;
        }
        
        return true;
    }

	/**
	 * A single row holding the "Tool" label followed by the toolbar.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][] {
			{ toolLabel, toolbar }
		};
	}
}
