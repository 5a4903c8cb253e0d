/*
 * Supplies the marquee selection tool's option panel and its three selection commands. The lazily
 * built SimplePanel holds four grouped mode buttons and a tolerance slider. Button clicks and
 * slider moves write Selection.TYPE_KEY and Selection.WAND_TOLERANCE to roaming preferences, and
 * updateComponents reads them back into the controls. The invert, erase-outside and
 * convert-to-sticker menu items each look up the MarqueeListener attached to the canvas panel and
 * delegate to it; updateComponents enables them only while that listener reports a selection.
 * SimplePanel's constructor assigns the outer button fields, so they stay null until getComponents
 * first runs.
 */
package com.t4l.ib.editors;

import com.t4l.action.AddAction;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.SelectionEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.Selection;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBSelectionEditor extends SelectionEditor {
	
	
	/**
	 * Option panel with two rows: row 0 holds the selection label and the mode toolbar, row 1 the
	 * tolerance label and slider.
	 */
	class SimplePanel extends JPanel implements Localizable{
		
		
		ActionListener actionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Each branch stores the chosen mode. updateComponents then runs updateSettings,
				// so the toggles and the tolerance enabling follow the new mode at once.
				if (e.getSource().equals(rectButton))
					PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_RECT);
				else if (e.getSource().equals(ovalButton))
					PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_OVAL);
				else if (e.getSource().equals(lassoButton))
					PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_LASSO);
				else if (e.getSource().equals(wandButton))
					PreferenceManager.roaming.setInt(Selection.TYPE_KEY, Selection.MODE_WAND);
				updateComponents();
			}
		};
		
		
		ChangeListener changeListener = new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// Maps the slider position to a fraction of its range. tolerance is a float, so
				// the division is not integer division. For a range of 0 to 100 at position 25,
				// the stored value is 0.25.
				float tolerance = toleranceSlider.getValue() - toleranceSlider.getMinimum();
				tolerance /= (toleranceSlider.getMaximum() - toleranceSlider.getMinimum());
				PreferenceManager.roaming.setFloat(Selection.WAND_TOLERANCE, tolerance);
			}
		};
		
		
		JSlider toleranceSlider;

		
		JLabel toleranceLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBSelectionEditor.Tolerance");
		
		
		JLabel selectionLabel = new LocalizedLabel(Strings.getDefaultStrings(), "IBSelectionEditor.Selection");
		


		public SimplePanel(){
			super(new GridBagLayout());
			
			toleranceSlider = new FloatSlider(0f, 1f);
			// Narrows the default preferred width by 100 pixels and fixes the height at 30.
			toleranceSlider.setPreferredSize(new Dimension(toleranceSlider.getPreferredSize().width - 100, 30));
			toleranceSlider.addChangeListener(changeListener);
			
			ImageIcon rectButtonIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/selectionRect.png"));
			ImageIcon ovalButtonIcon  = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/selectionOval.png"));
			ImageIcon lassoButtonIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/selectionLasso.png"));
			ImageIcon wandButtonIcon  = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/selectionWand.png"));

			rectButton  = new ToolbarButton(rectButtonIcon, "IBSelectionEditor.RectangleSelection", 2, false, true);
			ovalButton  = new ToolbarButton(ovalButtonIcon, "IBSelectionEditor.OvalSelection", 2, false, true);
			lassoButton = new ToolbarButton(lassoButtonIcon, "IBSelectionEditor.LassoSelection", 2, false, true);
			wandButton  = new ToolbarButton(wandButtonIcon, "IBSelectionEditor.WandSelection", 2, false, true);

			rectButton.addActionListener(actionListener);
			ovalButton.addActionListener(actionListener);
			lassoButton.addActionListener(actionListener);
			wandButton.addActionListener(actionListener);

			rectButton.setOpaque(false);
			ovalButton.setOpaque(false);
			lassoButton.setOpaque(false);
			wandButton.setOpaque(false);

			rectButton.setRolloverEnabled(true);
			ovalButton.setRolloverEnabled(true);
			lassoButton.setRolloverEnabled(true);
			wandButton.setRolloverEnabled(true);

			EmptyBorder emptyBorder = new EmptyBorder(2, 2, 2, 2);
			rectButton.setBorder(emptyBorder);
			ovalButton.setBorder(emptyBorder);
			lassoButton.setBorder(emptyBorder);
			wandButton.setBorder(emptyBorder);

			// The group keeps at most one of the four mode buttons selected.
			ButtonGroup group = new ButtonGroup();
			group.add(rectButton);
			group.add(ovalButton);
			group.add(lassoButton);
			group.add(wandButton);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(rectButton);
			weeToolbar.add(ovalButton);
			weeToolbar.add(lassoButton);
			weeToolbar.add(wandButton);
			
			
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			
			// The panel paints no background of its own.
			setOpaque(false);
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = 1;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.EAST;
			add(selectionLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			add(weeToolbar, c);
			
			c.gridx = 0;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			add(toleranceLabel, c);
			c.gridx++;
			// Only the slider gets horizontal weight and fill, so it absorbs any extra width in
			// the second row.
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(toleranceSlider, c);
			
			// Sets the slider tooltip once at construction; updateLocale ignores its locale
			// argument.
			updateLocale(null);
		}
		
		
		public void updateLocale(Locale l){
			toleranceSlider.setToolTipText(Strings.Get("SelectionEditor.toleranceSliderTip"));
		}

		

		public void updateSettings(){
			try{
				// A missing preference falls back to MODE_RECT. Any exception here is swallowed,
				// and the buttons keep their previous states.
				int type = PreferenceManager.roaming.getInt(Selection.TYPE_KEY, Selection.MODE_RECT);
				rectButton.setSelected(type == Selection.MODE_RECT);
				ovalButton.setSelected(type == Selection.MODE_OVAL);
				lassoButton.setSelected(type == Selection.MODE_LASSO);
				wandButton.setSelected(type == Selection.MODE_WAND);
			}catch(Exception e){}
			
			float f = PreferenceManager.roaming.getFloat(Selection.WAND_TOLERANCE, 0.1f);
			// Inverse of changeListener: the fraction times the range, plus the minimum, truncated
			// to int. If this moves the slider, changeListener writes the truncated fraction back
			// to the preference.
			toleranceSlider.setValue((int)(toleranceSlider.getMinimum() + f * (toleranceSlider.getMaximum() - toleranceSlider.getMinimum())));
			
			// Tolerance is offered only in wand and lasso modes; otherwise the label and slider
			// are disabled.
			boolean toleranceEnabled = wandButton.isSelected() || lassoButton.isSelected();
				
			toleranceLabel.setEnabled(toleranceEnabled);
			toleranceSlider.setEnabled(toleranceEnabled);
		}
	}

	
	SimplePanel simplePanel;
	
	
	private final boolean adjustingControls = false;
	
	
	ApplicationFrame appFrame;

	
	public IBSelectionEditor(ApplicationFrame<?>appFrame) {
		// Passes MARQUEE_MODE as the only workspace mode handed to SelectionEditor.
		super(appFrame, new ScrollablePreview.WorkspaceMode[]{VisualCanvasPanel.MARQUEE_MODE});
		this.appFrame = appFrame;
		invertItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Each click looks up the MarqueeListener afresh from the current canvas panel
				// instead of caching it.
				VisualCanvasPanel vcp = IBSelectionEditor.this.appFrame.getVisualCanvasPanel();
				MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
				marqueeListener.invertSelection();
			}
		});
		
		
		eraseItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				VisualCanvasPanel vcp = IBSelectionEditor.this.appFrame.getVisualCanvasPanel();
				MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
				marqueeListener.eraseOutside();
			}
		});
		
		
		convertToStickerItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				VisualCanvasPanel vcp = IBSelectionEditor.this.appFrame.getVisualCanvasPanel();
				MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
				// The sticker is added back as a PASTED member, placed at the centre point of its
				// own bounds.
				VisualMember sticker = marqueeListener.convertSelectionToSticker();
				Rectangle2D stickerBounds = sticker.getBounds();
				System.out.println("s2:" + stickerBounds);
				Point2D stickerLocation = new Point2D.Double(stickerBounds.getCenterX(), stickerBounds.getCenterY());
				IBSelectionEditor.this.appFrame.add(new VisualMember[]{sticker}, stickerLocation, AddAction.AddType.PASTED, false, false, true);
			}
		});
	}


	
	public UpdateModel createUpdateModel(){
		return null;
	}
	
	
	public boolean acceptsSelection(){
		return true;
	}
	
	
	public boolean acceptsObject(DocumentNode obj){
		// Only VisualImage instances count as editable objects, while acceptsSelection accepts any
		// selection.
		return (obj instanceof VisualImage);
	}
	
	
	public JComponent[][] getComponents(){
		// The panel is built on first request and reused afterwards; it is returned as one row
		// with one component.
		if (simplePanel == null)
			simplePanel = new SimplePanel();
		return new JComponent[][]{{simplePanel}};
	}
	
	
	/** Adds the three selection menu items to the menu.
	 * @param menu The menu to which the menu items are installed. */
	public void updateObjectMenu(JMenu menu){
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		menu.add(invertItem);
		menu.add(eraseItem);
		menu.add(convertToStickerItem);
	}
	
	
	/** Updates the toolbar buttons and dropdown menu items to
	 * reflect the current state of the editor. */
	public void updateComponents(){
		// Nothing to refresh until getComponents has built the panel.
		if (simplePanel == null)
			return;
		simplePanel.updateSettings();
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Stays false when there is no canvas panel or no MarqueeListener on it, which disables
		// all three menu items.
		boolean hasSelection = false;
		if (vcp != null){
			MarqueeListener ml = VisualComponentControls.get(vcp, MarqueeListener.class);
			if (ml != null)
				hasSelection = ml.hasSelection();;
		}
		eraseItem.setEnabled(hasSelection);
		invertItem.setEnabled(hasSelection);
		convertToStickerItem.setEnabled(hasSelection);
	}
	
	
	/** Causes the editor to use the new locale. */
	public void updateEditorLocale(Locale l){
		super.updateEditorLocale(l);
		
		// Button tooltips are set only once the panel exists, because the buttons are created in
		// its constructor. The menu items come from field initializers, so they are always
		// updated.
		if (simplePanel != null){
			rectButton.setToolTipText(Strings.Get("IBSelectionEditor.RectangleSelectionTip"));
			ovalButton.setToolTipText(Strings.Get("IBSelectionEditor.OvalSelectionTip"));
			lassoButton.setToolTipText(Strings.Get("IBSelectionEditor.LassoSelectionTip"));
			wandButton.setToolTipText(Strings.Get("IBSelectionEditor.WandSelectionTip"));
		}
		
		eraseItem.updateLocale(l);
		invertItem.updateLocale(l);
		convertToStickerItem.updateLocale(l);
	}


	/** Used to invert the current selection mask.	 */
	LocalizedMenuItem invertItem = new LocalizedMenuItem("IBSelectionEditor.InvertSelection");
	
	/** Used to delete everything outside the current selection boundary. */
	LocalizedMenuItem eraseItem = new LocalizedMenuItem("IBSelectionEditor.EraseOutside");
	
	/** Used to convert the current selection into a sticker. */
	LocalizedMenuItem convertToStickerItem = new LocalizedMenuItem("IBSelectionEditor.ConvertToSticker");
	
	
	/** Rectangular marquee type selection mode. */
	ToolbarButton rectButton;

	/** Oval marquee type selection mode. */
	ToolbarButton ovalButton;

	/** Freeform, hand-drawn-style selection mode. */
	ToolbarButton lassoButton;

	/** Magic wand selection mode. */
	ToolbarButton wandButton;

}
