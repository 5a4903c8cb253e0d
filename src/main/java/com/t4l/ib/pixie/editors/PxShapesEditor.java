/*
 * Adjusts the generic shape creation editor for the shapes workspace mode. It resizes the shape
 * list and the stroke controls and swaps in icon toggle buttons for the filled, spin and dashed
 * options. It supplies the shapes media folder and a fixed list of premade snippet files.
 * addToInspector lays these parts out as rows with custom spacing and restores the layout's row
 * gap when it is done.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.io.MiscIO;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.swing.ScrollablePreview;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class PxShapesEditor extends BasicShapeCreationEditor {

    public PxShapesEditor(ApplicationFrame<?> appFrame) {
        super(appFrame,
                new ScrollablePreview.WorkspaceMode[]{ImageBlenderPreview.SHAPES_MODE});
        // The label is hidden here, but addToInspector still adds it as a row, so it keeps its
        // place in the layout without being shown.
        shapeLabel.setVisible(false);
        // Fixed 60 by 60 cells let the list lay out without measuring each shape entry.
        list.setFixedCellHeight(60);
        list.setFixedCellWidth(60);
        scrollingList.setPreferredSize(new Dimension(100, 180));
        // Only the 30-pixel heights are meant to matter here; the widths are left to the inspector
        // row.
        strokeWidth.setPreferredSize(new Dimension(1, 30));
        strokePreview.setPreferredSize(new Dimension(30, 30));
    }

    @Override
    protected JToggleButton createFilledButton() {
        // Each of the three button factories follows the same pattern: a localized label, an icon
        // from the pixie resources and a GradientButtonUI, so the buttons look alike.
        LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Filled");
        Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeFilled.png");
        LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
        button.setUI(new GradientButtonUI());
        return button;
    }

    @Override
    protected JToggleButton createAngledButton() {
        LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Spin");
        Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeSpin.png");
        LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
        button.setUI(new GradientButtonUI());
        return button;
    }

    @Override
    protected JToggleButton createDashedButton() {
        LocalizedString text = new LocalizedString.Basic("PixieShapesEditor.Dash");
        Icon icon = Tech4Learning.getIcon("ib/pixie/resources/panelShapeDashed.png");
        LocalizedToggleButton button = new LocalizedToggleButton(text, icon);
        button.setUI(new GradientButtonUI());
        return button;
    }

    @Override
    protected File getShapesDirectory() {
        // Shapes are looked up in the media folder named Shapes, next to the built-in snippets
        // listed below.
        return MiscIO.getMediaDirectory("Shapes");
    }

    @Override
    protected String[] getPremadeSnippets() {
        // The file names are returned in this order, which is the order the premade shapes are
        // listed in.
        return new String[]{"plain_line.snippet", "plain_arrow.snippet",
                    "plain_arrow_2tip.snippet", "plain_wavy_line.snippet",
                    "circle.snippet", "square.snippet", "triangle.snippet",
                    "diamond.snippet", "star.snippet"};
    }

    @Override
    public boolean addToInspector(InspectorLayout layout) {
        //add the shape label
        int previousRowGap = 0;
        layout.addRow(shapeLabel, 2,
                false);
        // The gap changes only apply to InspectorGridBagLayout; other layouts get the same rows
        // with their own spacing.
        if (layout instanceof InspectorGridBagLayout) {
            previousRowGap = ((InspectorGridBagLayout) layout).getRowGap();
            ((InspectorGridBagLayout) layout).setRowGap(8);
        }
        // add the panel
        layout.addRow(scrollingList,
                0, true,
                new Insets(4, 10, 4, 10));
        // The gap is set between rows, so the checkbox row sits close to the list while the list
        // itself gets the wider gap of 8.
        if (layout instanceof InspectorGridBagLayout) {
            ((InspectorGridBagLayout) layout).setRowGap(0);
        }
        // add the checkboxes
        layout.addRow(checkboxRow,
                2,
                false,
                new Insets(0, 10, 0, 10));
        if (layout instanceof InspectorGridBagLayout) {
            ((InspectorGridBagLayout) layout).setRowGap(6);
        }
        // add the slider and preview
        layout.addRow(strokeLabel,
                strokeWidth,
                true,
                strokePreview);
        if (layout instanceof InspectorGridBagLayout) {
            ((InspectorGridBagLayout) layout).setRowGap(previousRowGap);
        }
        // Returning true tells the caller this editor has placed its own rows.
        return true;
    }
}
