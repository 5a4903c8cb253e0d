/*
 * Adds project-wide options to the inspector: a library category chooser and two check boxes, all
 * stored on the document root. Check box clicks become SetValueAction changes to showLibraryOnOpen
 * or openFullscreen, performed by the frame's action manager. Choosing a category stores it as the
 * default library category. updateComponents reads these values back into the controls. The
 * isAdjusting counter keeps the chooser's listener and nested refreshes from acting on changes the
 * editor makes itself.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.ProjectEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.ib.pixie.PixieLibraryPanel;
import com.t4l.swing.library.LibraryCategoryChooser;
import com.t4l.swing.library.ResourceObject;
import com.t4l.swing.pm.PowerMenuPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetValueAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieProjectEditor extends ProjectEditor
{
	/**
	 * Raised while updateComponents runs; the chooser listener and updateComponents itself return
	 * early while it is above zero.
	 */
	private int isAdjusting = 0;
	private LibraryCategoryChooser libraryCategoryChooser;
	private PowerMenuPanel powerMenuPanel;

	LocalizedCheckBox showLibraryCheckbox =
		new LocalizedCheckBox("PixieProjectEditor.showLibraryButton");
	LocalizedCheckBox openToFullScreenCheckbox =
		new LocalizedCheckBox("PixieProjectEditor.openToFullScreenButton");

	/**
	 * Shared by both check boxes; the event source decides which root value is written, and any
	 * other source leaves action null so nothing is performed.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				SetValueAction action = null;
				DocumentNode root = appFrame.getDocumentNodeRoot();
				ActionManager actionManager = appFrame.getActionManager();

				if(e.getSource() == showLibraryCheckbox)
				{
					action =
						new SetValueAction
							(actionManager.newActionContext(), root,
							 "showLibraryOnOpen",
							 new Boolean(showLibraryCheckbox.isSelected()),
							 null);
				}
				else if(e.getSource() == openToFullScreenCheckbox)
				{
					action =
						new SetValueAction
							(actionManager.newActionContext(), root,
							 "openFullscreen",
							 new Boolean(
								 openToFullScreenCheckbox.isSelected()),
							 null);
				}
				if(action != null)
				{
					// The current selection is stored on the action so it is set again afterwards.
					action.setSelectionAfterAction(
						actionManager.
							getDocumentEditor().
							getSelectionModel().
							getSelection());
					actionManager.perform(action);
				}
			}
			catch(LockedException e2)
			{
				// A locked document refuses the change; the stack trace is printed and the box
				// keeps the state the click gave it.
				e2.printStackTrace();
			}
		}
	};

	public PixieProjectEditor(ApplicationFrame<?> appFrame,
			PowerMenuPanel pp)
	{
		super(appFrame);

		powerMenuPanel = pp;

		showLibraryCheckbox.addActionListener(actionListener);
		openToFullScreenCheckbox.addActionListener(actionListener);

		PixieLibraryPanel libraryPanel =
			((PixieFrame) appFrame).getLibraryPanel();

		// Built over the frame's library panel, which requires appFrame to be a PixieFrame.
		libraryCategoryChooser =
			new LibraryCategoryChooser(libraryPanel, Pixie.isHE());

		libraryCategoryChooser.setMaximumSize(new Dimension(200, 50));

		libraryCategoryChooser.addListUpdateListener(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					// Whenever the chooser's list changes, the power menu panel's glasspane is
					// resized.
					powerMenuPanel.resizeGlasspane();
				}
			});

		libraryCategoryChooser.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(isAdjusting > 0)
						return;

					LibraryCategoryChooser.LibraryCategory selectedCategory =
						libraryCategoryChooser.getSelectedCategory();
					ResourceObject rs = null;
					//null resource object means root category
					if(selectedCategory !=
						libraryCategoryChooser.getRoot())
					{
						rs = selectedCategory.getResourceObject();
					}
					setDefaultLibraryCategory(rs);
				}
			});

		// Locale text is set before the components are collected, then every non-null cell of the
		// grid is passed to Inspector.standardize.
		updateLocale(null);

		JComponent [][] jc = getComponents();

		for(int row = 0; row < jc.length; row++)
		{
			for(int column = 0; column < jc[row].length; column++)
			{
				JComponent t = jc[row][column];
				if(t != null)
					Inspector.standardize(t);
			}
		}
	}

	public void setDefaultLibraryCategory(ResourceObject resourceObject)
	{
		setDefaultLibraryCategory(appFrame.getActionManager(),
							 appFrame.getDocumentNodeRoot(),
							 resourceObject);
	}

	public void addOptionsToInspector(InspectorLayout layout)
	{
		// A blank label row separates these options from the rows above them.
		layout.addRow(new JLabel(" "), 0, false);
		layout.addRow(
			libraryCategoryChooser.getLabel(),
			libraryCategoryChooser,
			true);
		layout.addRow(showLibraryCheckbox, 2, false);
		layout.addRow(openToFullScreenCheckbox,
			2, false);
		layout.addGap();
	}

	public JComponent [][] getOptionsComponents()
	{
		return new JComponent [][]
			{
				{libraryCategoryChooser.getLabel(), libraryCategoryChooser},
				{showLibraryCheckbox},
				{openToFullScreenCheckbox}
			};
	}

	public void updateComponents()
	{
		if(isAdjusting > 0)
			return;

		isAdjusting++;
		try
		{
			// The chooser is refreshed only while the power menu panel is visible.
			if(powerMenuPanel.isVisible())
			{
				libraryCategoryChooser.update(false);
			}
			DocumentNode node = appFrame.getDocumentNodeRoot();

			// With no document root both check boxes are disabled and cleared.
			openToFullScreenCheckbox.setEnabled(node != null);
			showLibraryCheckbox.setEnabled(node != null);

			openToFullScreenCheckbox.setSelected(
				node == null ? false : ProjectEditor.isOpenFullscreen(node));
			showLibraryCheckbox.setSelected(
				node == null ? false : ProjectEditor.isShowLibrary(node));

			updateOverviewComponents();
		}
		finally
		{
			isAdjusting--;
		}
	}

	protected ActionListener getThumbnailActionListener()
	{
		// Clicking a thumbnail hides the frame's project menu.
		return
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					((PixieFrame)
						appFrame).getProjectMenu().setVisible(false);
				}
			};
	}
}
