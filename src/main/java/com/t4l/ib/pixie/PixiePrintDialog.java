/*
 * Builds the print dialog's own layout on top of PrintDialog: a row with the layout-options combo,
 * a decorated two-column panel of print options, a large print button and a page preview with
 * navigation controls. getButtonGrid and getControls build their panels on first use and cache
 * them, so later calls to installControls and getBody re-add the same instances rather than new
 * ones. In standalone mode the preview is hidden and the superclass body is returned as is. The
 * static formatLayout sets fixed margins and padding on a PrintLayout.
 */
package com.t4l.ib.pixie;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.print.PrintLayout;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.PrintDialog;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class PixiePrintDialog extends PrintDialog
{
	private static final long serialVersionUID = 1L;

	PixieFrame pixieFrame;
	ActionListener buttonListener;

	public PixiePrintDialog(PixieFrame parent, DocumentEditor docEditor, PrintLayout printLayout, boolean isStandAlone)
	{
		super(parent, docEditor, printLayout, isStandAlone);
		super.setModal(true);
		// Reads the inherited appFrame, so this must come after the super call that sets up the
		// dialog.
		pixieFrame = (PixieFrame)appFrame;
		preview.setNavigationControlsVisible(true);
		// The label is computed each time the callable runs, so it follows page navigation; the
		// zero-based index is shown one-based, e.g. index 0 of 3 pages passes "1" and "3" to the
		// localized pattern.
		preview.getNavigationPanel().setPageLabelCallable(new Callable<String>()
				{public String call() {return Strings.Get("PixiePrintDialog.pageLabel",
						new String[] {"" + (preview.getNavigationPanel().getPageIndex()+1), "" + preview.getNavigationPanel().getPageCount()});}
				});
		preview.getNavigationPanel().getNextButton().setUI(new BevelButtonUI());
		preview.getNavigationPanel().getPrevButton().setUI(new BevelButtonUI());
		updateControls();
	}

	@Override
	protected void installControls(InspectorGridBagLayout layout)
	{
		// Clearing first keeps a repeated install from stacking duplicate rows, since both getters
		// return the same cached panels each time.
		layout.clear();
  layout.addRow(getButtonGrid(), 0, true);
 layout.addRow(getControls(), 0, true);
	}
	@Override
	public JPanel getBody()
	{
		// Standalone mode keeps the superclass body untouched and only hides the preview.
		if (isStandalone)
		{
			preview.setVisible(false);
			return super.getBody();
		}
		preview.setVisible(true);
		JPanel body = super.getBody();
		// Reuses the superclass panel when there is one; otherwise a fresh GridBagLayout panel is
		// made.
		if (body == null)
		{
			body = new JPanel(new GridBagLayout());
		}

		else
		{
			body.removeAll();	// bounce the contents
		}
		{
			// Controls sit in column 0, row 0 with no weight, so they keep their preferred height
			// and only stretch sideways.
			body.add(controls, new GridBagConstraints(
					0, 0, 1, 1,
					0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets(10, 10, 10, 10), 0, 0));
			// Grid height REMAINDER and weighty 1 let the print button take the remaining height
			// below the controls, with NORTH anchoring it at the top.
			body.add(printButton, new GridBagConstraints(
					0, 1, 1, GridBagConstraints.REMAINDER,
					0.0, 1.0,
					GridBagConstraints.NORTH, GridBagConstraints.NONE,
					new Insets(10, 10, 10, 10), 0, 0));
			// The icon comes from the frame's print action, so the button matches that action's
			// small icon.
			printButton.setIcon((Icon)((PixieFrame)appFrame).actions.print.getValue(Action.SMALL_ICON));
			printButton.setHorizontalTextPosition(JButton.CENTER);
			printButton.setVerticalTextPosition(JButton.BOTTOM);
			// A fixed 70 by 70 size leaves room for the icon with the text centred beneath it.
			printButton.setPreferredSize(new Dimension(70, 70));
		}
		// Column 1 spans every row, and weight 1 on both axes gives the preview all the spare
		// space.
		body.add(preview, new GridBagConstraints(
				1, 0, 1, GridBagConstraints.REMAINDER,
				1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(10, 10, 10, 10), 0, 0));
		return body;
	}
	private JComponent buttonGrid;
	/**
	 * Built once on first call and cached in buttonGrid; later calls return the same panel.
	 */
	private JComponent getButtonGrid()
	{
		if (buttonGrid == null)
		{
			buttonGrid = new JPanel(new GridBagLayout());
			buttonGrid.setOpaque(false);

			GridBagConstraints c = new GridBagConstraints();
			c.weightx = c.weighty = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.gridx = 0;
			// gridy starts as GridBagConstraints.RELATIVE (-1), so the increment puts the row at
			// 0.
			c.gridy++;
			
			buttonGrid.add(layoutOptionsLabel, c);
			c.gridx++;
			// REMAINDER makes the combo the last cell of its row, after the label in column 0.
			c.gridwidth = GridBagConstraints.REMAINDER;
			buttonGrid.add(layoutOptionsCombo, c);
		}
		return buttonGrid;
	}
	JPanel swappingCBPanel = new JPanel();
	DecoratedPanel accessoryControls;
	/**
	 * Built once and cached in accessoryControls, so the check boxes are restyled and placed only
	 * on the first call.
	 */
	private JComponent getControls()
	{
		if (accessoryControls == null)
		{
			// The check boxes take the label's font so all option text matches.
			Font font = layoutOptionsLabel.getFont();
			repeatCheckBox.setFont(font);
			borderCheckBox.setFont(font);
			hideNamesCheckBox.setFont(font);
			pageNumberCheckBox.setFont(font);
			cardFlippedCheckBox.setFont(font);
			
			repeatCheckBox.setOpaque(false);
			borderCheckBox.setOpaque(false);
			hideNamesCheckBox.setOpaque(false);
			pageNumberCheckBox.setOpaque(false);
			cardFlippedCheckBox.setOpaque(false);
		
			accessoryControls = new DecoratedPanel(new GridBagLayout());

			// PI times 0.5 is a quarter turn, i.e. 90 degrees, for the shadow direction.
			accessoryControls.setShadowAngle((float)Math.PI * 0.5f);
			accessoryControls.setShadowMaxBlend(0.08f);
			accessoryControls.setHighlightMaxBlend(0.08f);
			accessoryControls.setShadowStrokeCount(2);
			accessoryControls.setHighlightStrokeCount(2);
			accessoryControls.setCornerSize(4);
			accessoryControls.setBorderPaint(new Color(0x33000000, true));
			accessoryControls.setBackground(
				DecoratedPanel.blendColors(UIManager.getColor("Panel.background"), Color.black, 0.05f));
			
			// both check boxes share the same spot; only one is shown at a time
			swappingCBPanel = new JPanel();
			swappingCBPanel.setOpaque(false);
			swappingCBPanel.setLayout(null);
			swappingCBPanel.setPreferredSize(new Dimension(200, 20));
			// Each box is 40 tall starting at -10 inside a 20-tall panel, so its centre lands at y
			// 10, the panel's middle; both get identical bounds and overlap.
			pageNumberCheckBox.setBounds(0, -10, 200, 40);
			cardFlippedCheckBox.setBounds(0, -10, 200, 40);
			swappingCBPanel.add(pageNumberCheckBox);
			swappingCBPanel.add(cardFlippedCheckBox);
	
			JPanel leftColumn = new JPanel(new GridBagLayout());
			JPanel rightColumn = new JPanel(new GridBagLayout());
			leftColumn.setOpaque(false);
			rightColumn.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;
			accessoryControls.add(leftColumn, c);
			// Only the right column gets the 10-pixel right inset; the left column was added
			// before it was set.
			c.insets = new Insets(0, 0, 0, 10);
			c.gridx++;
			accessoryControls.add(rightColumn, c);
			
			InspectorGridBagLayout leftLayout = new InspectorGridBagLayout(leftColumn);
			InspectorGridBagLayout rightLayout = new InspectorGridBagLayout(rightColumn);
			
			leftLayout.addRow(marginsLabel, margins, false);
			leftLayout.addRow(pagesLabel, pagesComboBox, false);
			leftLayout.addGap();
			leftLayout.addRow(repeatCheckBox, 2, true);
			// The hide-names option is left out when Pixie.isHE() is true.
			if (!Pixie.isHE())
			{
				leftLayout.addRow(hideNamesCheckBox, 2, true);
			}
			
			rightLayout.addRow(paddingLabel, padding, false);
			rightLayout.addRow(copiesLabel, copies, false);
			rightLayout.addGap();
			rightLayout.addRow(borderCheckBox, 2, true);
			rightLayout.addRow(swappingCBPanel, 2, true);
		}
		return accessoryControls;
	}
	/**
	 * Puts a 36-unit margin on each side and inner padding of 18, half the margin.
	 */
	public static void formatLayout(PrintLayout printLayout)
	{
		int margin = 36;
		printLayout.setInsets(new Insets(margin, margin, margin, margin));
		printLayout.setInnerPadding(18);
	}
}
