/*
 * Builds the frame's toolbar buttons from the frame's action set, lays them out in groups
 * separated by gaps, and refreshes their visibility and enabled state in updateControls. Both a
 * plain save button and a save popup (local or K12Share) are created; updateControls shows exactly
 * one of them, depending on isSavePopupAvailable. Import becomes a popup of five sources when the
 * sandbox is active, and a plain button otherwise. While the project menu is visible, every
 * control except the project and save buttons is disabled.
 */
package com.t4l.ib.pixie;

import com.t4l.Application;
import com.t4l.awt.CompositeIcon;
import com.t4l.doc.swing.ApplicationFrameToolbar;
import com.t4l.io.Sandbox;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.QDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ActionList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class PixieToolbar extends ApplicationFrameToolbar
{
	private static final long	serialVersionUID	= 1L;
	ToolbarButton				projectButton, saveButton, saveWithChoiceButton,
								restartButton, addPageButton, addTextButton, importButton, shareButton, cloneButton,
								glueButton, copyButton, pasteButton, undoButton, redoButton,
								errorButton;

	PixieFrame					frame;

	public PixieToolbar(PixieFrame frame)
	{
		super(frame, true);
		this.frame = frame;
		// The looping-error button gets the standard error dialog icon; updateControls hides it
		// unless error simulation is turned on.
		errorButton = frame.actions
			.makeToolbarButton(frame.actions.loopingError, false, true);
		errorButton.setIcon(QDialog.getIcon(QDialog.ERROR_MESSAGE));

		this.projectButton = frame.actions
			.makeToolbarButton(frame.actions.project, false, true);
		this.saveButton = frame.actions
			.makeToolbarButton(frame.actions.saveImage, false, false);
		this.saveWithChoiceButton = frame.actions
			.makeToolbarPopup(frame.actions.saveImage, new AbstractAction[] { frame.actions.saveLocal, frame.actions.saveK12Share }, new boolean[]{false,false},
				false, false, false, false, true);

		if (Sandbox.isActive())
		{
			AbstractAction[] importActions = { frame.actions.importLocal,
				frame.actions.importCollaboration,
				frame.actions.importActivities,
				frame.actions.importPics4Learning,
				frame.actions.importK12Share };
			// One flag per import action, in the same order as importActions. All five are set to
			// true here.
			boolean[] actionsOpenDialogArray = new boolean[importActions.length];
			
			// Show the dialog for all of the above import actions.
			for (int i=0; i < actionsOpenDialogArray.length; i++)
				actionsOpenDialogArray[i] = true;

			this.importButton = frame.actions.makeToolbarPopup(
				frame.actions.importPages, importActions, actionsOpenDialogArray, false,
				false, false, false, true);
		}
		else
		{
			this.importButton = frame.actions.makeToolbarButton(
				frame.actions.importPages, false, false);
		}
		this.shareButton = frame.actions
			.makeToolbarButton(frame.actions.publishCollaborationGroup, false,
				false);
		this.restartButton = frame.actions
			.makeToolbarButton(frame.actions.startOver, false, false);
		this.addPageButton = frame.actions
			.makeToolbarButton(frame.actions.addPage, false, false);
		this.addTextButton = frame.actions
			.makeToolbarButton(frame.actions.addText, false, false);
		this.cloneButton = frame.actions
			.makeToolbarButton(frame.actions.duplicateSelection, false, false);
		this.glueButton = frame.actions
			.makeToolbarButton(frame.actions.glue, false, false);
		this.copyButton = frame.actions.makeToolbarButton(
			frame.actions.copy, false, false);
		this.pasteButton = frame.actions.makeToolbarButton(
			frame.actions.paste, false, false);
		this.undoButton = frame.actions.makeToolbarButton(
			frame.actions.undo, false, false);
		this.redoButton = frame.actions.makeToolbarButton(
			frame.actions.redo, false, false);

		// set the project button icon
		Icon projectIcon = this.projectButton.getIcon();
		// The project button's own icon is combined with ToolbarButton.normalPopup and the tooltip
		// text, and the result replaces the original icon.
		projectIcon = new CompositeIcon(projectIcon,
			ToolbarButton.normalPopup,
			this.projectButton.getToolTipText());
		this.projectButton.setIcon(projectIcon);

		// installUI runs last, because it adds buttons that are only created above.
		installUI();
	}

	protected void installUI()
	{
		add(this.projectButton, 3, 0, false);
		// Both save buttons are added; updateControls makes only one of them visible at a time.
		add(this.saveWithChoiceButton, 0, 0, false);
		add(this.saveButton, 0, 0, false);
		add(this.shareButton, 0, 0, false);
		add(this.restartButton, 0, 0, false);
		
		// Groups are separated by addGap(90): file actions, page adding, text, editing, and the
		// error button.
		addGap(90);
		add(this.addPageButton, 0, 0, false);
		add(this.importButton, 0, 0, false);

		addGap(90);
		add(this.addTextButton, 0, 0, false);

		addGap(90);
		add(this.cloneButton, 0, 0, false);
		add(this.glueButton, 0, 0, false);
		add(this.copyButton, 0, 0, false);
		add(this.pasteButton, 0, 0, false);
		add(this.undoButton, 0, 0, false);
		add(this.redoButton, 0, 20, false);

		addGap(90);

		add(errorButton, 0, 0, false);	// loopingerror button (handled in updatecontrols())
		addGap(90);

		addSeparator();
	}

	public void updateControls()
	{
		// The error button is visible only when roaming preferences exist and
		// "ErrorManager.simulateErrors" is true.
		boolean errorsVisible = (PreferenceManager.roaming != null && PreferenceManager.roaming
			.getBoolean("ErrorManager.simulateErrors", false));
		errorButton.setVisible(errorsVisible);

		boolean showSavePopup = isSavePopupAvailable();
		saveButton.setVisible(!showSavePopup);
		saveWithChoiceButton.setVisible(showSavePopup);

		// Should disable everything (except for the project button) when
		// project menu is visible.
		// Without this everything "grays out" except for the item
		// currently being hovered over.
		for (int i = 0; i < getComponentCount() && frame.projectMenu != null; i++)
		{
			// Buttons other than the project and save buttons are enabled only when their action
			// is enabled and the project menu is hidden. Other components are enabled only when
			// the menu is hidden. The loop runs only when projectMenu is non-null, and every
			// non-button component is cast to JComponent.
			if (getComponent(i) instanceof AbstractButton)
			{
				AbstractButton b = (AbstractButton) getComponent(i);
				if (b !=  projectButton
					&& b != saveButton
					&& b != saveWithChoiceButton)
				{
					Action action = b.getAction();
					b.setEnabled(action.isEnabled()
						&& !frame.projectMenu.isVisible());
				}
			}
			else
				((JComponent) getComponent(i)).setEnabled(!frame.projectMenu.isVisible());
		}

		// do this after the very loop above.
		shareButton.setVisible(CollaborationPreference.isSupported());
		
		// Make the import K12Share option visible if enabled by user.
		ActionList.setMenuItemVisible(importButton, frame.actions.importK12Share,
			K12SharePreference.isEnabled());
		// Each optional import source is shown in the import control only when its preference or
		// application flag allows it.
		ActionList.setMenuItemVisible(importButton, frame.actions.importCollaboration,
			CollaborationPreference.isEnabled());
		ActionList.setMenuItemVisible(importButton, frame.actions.importPics4Learning,
			Application.isPics4LearningAllowed);
	}

}
