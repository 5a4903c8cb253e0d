/*
 * Provides one inspector row, a label plus an edit button, for the effects of the selected items.
 * The button opens a panel wrapping PixieEffectsPanel as a subpanel; that panel is built on the
 * first click. Which selections the editor serves depends on the canvas workspace mode. In marquee
 * mode it needs an active marquee selection. In the default mode every selected node must pass
 * acceptsObject, which turns away text, text bubbles and anything for which a text box is found.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.PixieEffectsPanel;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PixieEffectsEditor extends Editor
{
	LocalizedLabel label =
		new LocalizedLabel(
				new LocalizedString.Basic("PixieEffectsEditor.Effects"));
	LocalizedButton editButton
		= new LocalizedButton(
			Strings.getDefaultStrings(), "PixieEffectsEditor.EffectsEdit");
	DetailedPanel detailed;

	/**
	 * Fills its whole area with one transparent PixieEffectsPanel bound to the frame's document
	 * manager and selection model; the cast requires appFrame to be a PixieFrame.
	 */
	protected class DetailedPanel extends JPanel
	{
		PixieEffectsPanel effectsPanel;
		public DetailedPanel()
		{
			effectsPanel =
				new PixieEffectsPanel((PixieFrame) appFrame,
						appFrame.getDocumentManager(),
						appFrame.getSelectionModel());
			effectsPanel.setBorder(null);
			setLayout(new GridLayout(1,1));
			add(effectsPanel);
			effectsPanel.setOpaque(false);
			setOpaque(false);
		}
	}

	public PixieEffectsEditor(PixieFrame appFrame)
	{
		super(appFrame, appFrame.getInspector(),
				new ScrollablePreview.WorkspaceMode [] {
					PixiePreview.DEFAULT_MODE, PixiePreview.MARQUEE_MODE});
		editButton.setToolTipText("PixieEffectsEditor.EffectsEditTip");
		editButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showDetailedPanel();
				}
			});
	}

	public UpdateModel createUpdateModel()
	{
		return null; //no change actions associated
	}

	private void showDetailedPanel()
	{
		// Built on the first click and reused on later ones, so only one effects panel is created
		// per editor.
		if(detailed == null)
			detailed = new DetailedPanel();

		showSubpanel(detailed, "PixieEffectsEditor.effectsTitle");
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		if(VisualMemberUtils.isTextOrTextBubble(obj))
			return false;

		// A node that is not text itself is still accepted only when findInstance locates no
		// VisualTextBox for it.
		DocumentNode text =
			VisualMember.findInstance(obj, VisualTextBox.class, false);
		return text == null;
	}

	public JComponent[][] getComponents()
	{
		return  new JComponent[][]{
			{label, null, editButton}};
	}

	public void updateComponents()
	{
	}

	public boolean acceptsSelection()
	{
		// Without a canvas panel there is no mode to read, so nothing is accepted.
		if(appFrame.getVisualCanvasPanel() == null)
			return false;

		ScrollablePreview.WorkspaceMode mode =
			appFrame.getVisualCanvasPanel().getMode();

		if(mode == VisualCanvasPanel.MARQUEE_MODE)
		{
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			MarqueeListener ml =
				VisualComponentControls.get(vcp, MarqueeListener.class);
			if(ml.hasSelection())
				return true;
			else
				return false;
		}
		else if(mode == ScrollablePreview.DEFAULT_MODE)
		{
			// In default mode the whole current selection must be accepted, as decided by
			// acceptsAllObjects with its second argument false; any mode other than marquee or
			// default accepts nothing.
			DocumentNode [] sel = appFrame.getSelectionModel().getSelection();
			return acceptsAllObjects(sel, false);
		}
		else
			return false;
	}
}
