/*
 * Presents a label and a colour well for a cell background. Picking a colour calls setColor with
 * eventKey. updateComponents copies getColor() into the well while the adjusting counter is
 * raised, so the well's action event is not sent back into setColor.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CellBackgroundEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * A swing version of the cell background editor
 *   for user-friendly interfaces.
 */

public class BasicCellBackgroundEditor extends CellBackgroundEditor
{
	Long eventKey;
	
	LocalizedLabel label=new LocalizedLabel("cellBackgroundColorLabel");
	ColorWell colorWell=new ColorWell(Color.blue);
	int adjusting=0;
	
	public BasicCellBackgroundEditor(ApplicationFrame f)
	{
		super(f);
		colorWell.setToolTipText(new LocalizedString.Basic("cellBackgroundColorToolTip"));
		colorWell.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{ if (adjusting>0) return; setColor(colorWell.getColor(),eventKey); }
		});
		installEventKeyListeners(colorWell);
	}
	
	@Override
	public JComponent[][] getComponents()
	{
		return new JComponent[][] {
			{label,colorWell},
		};
	}
	
	@Override
	public void updateComponents()
	{
		// Suppresses the well's listener while the well is set from the model, so the refresh is
		// not recorded as a user edit.
		adjusting++;
		colorWell.setColor(getColor());
		adjusting--;
	}
}
