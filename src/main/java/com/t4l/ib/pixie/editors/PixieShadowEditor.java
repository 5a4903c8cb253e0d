/*
 * Offers one shadow row in the inspector for a fixed set of node kinds, arranged through
 * ModalUIControls so the controls in that row can differ by interface mode.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicShadowLookEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ModalUIControls;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import javax.swing.JComponent;

/**
	Draws and inspects objects which have shadows
*/
public class PixieShadowEditor extends BasicShadowLookEditor
{
	ModalUIControls modalControls = new ModalUIControls();

	public PixieShadowEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame, appFrame.getInspector(),
				new ScrollablePreview.WorkspaceMode [] {
					PixiePreview.DEFAULT_MODE, PixiePreview.MARQUEE_MODE});
		Editor.SplitCheckBox split =
			new Editor.SplitCheckBox(
				shadow1, null, "PxShadowEditor.Shadow", null);
		// Two control sets share row 0: the split check box with its label, and the shadow switch
		// label and button registered for touch-screen mode.
		modalControls.addControls(split.checkBox, split.label, false,
								  editButton, 0);
		modalControls.addControls(shadowSwitchLabel, switchButton1, false,
								  editButton, UIPreference.Mode.touchScreen, 0);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// The main image is rejected first, even where it would match one of the types checked
		// below.
		if(Pixie.isMainImage(obj))
			return false;

		if(obj instanceof VisualBubble ||
			obj.isDescendantOf(VisualBubble.class))
			return true;

		// A scroll pane counts only when its first child is a text box.
		if(obj instanceof VisualScrollPane &&
			obj.getChildAt(0) instanceof VisualTextBox)
		{
			return true;
		}
		else if(obj instanceof VisualTextBox)
		{
			return true;
		}
		else if(obj instanceof VisualGroup)
		{
			VisualGroup g = (VisualGroup) obj;
			if(g.isButton() ||
				g.isClipArt())
				return true;

			// Any other group is accepted only if every child is, checked recursively; a group
			// with no children is therefore accepted.
			for(int a = 0; a < g.getChildCount(); a++)
				if(!acceptsObject(g.getChildAt(a)))
					return false;
			return true;
		}
		else if(obj instanceof VisualShape ||
			obj instanceof VisualImage)
		{
			return true;
		}

		return false;
	}

	public JComponent[][] getComponents()
	{
		return  new JComponent[][]{
			{modalControls.getIdentifier(0),
			 modalControls.getLHS(0), modalControls.getRHS(0)}};
	}
}
