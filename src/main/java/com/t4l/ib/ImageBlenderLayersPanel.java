/*
 * Shows the top-level layers of the current canvas in a table, with visibility, shadow and opacity
 * controls for the selected layer. Document actions, selection changes and document switches come
 * in through listeners and update the table's selection, its repaints and the state of the
 * controls. User edits to the controls become actions run through the frame's action manager, or
 * shadow editor calls. A shared counter, adjustingControls, is raised while the panel sets its own
 * widgets so that the callbacks this triggers return early.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicShadowEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.VectorTable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetTransparencyAction;
import com.t4l.visual.action.SetVisibilityAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class ImageBlenderLayersPanel extends JPanel {
	/**
	 * Nesting counter rather than a flag: updateControls(Object) calls enableControls(true), which
	 * raises and lowers it again, and the count only drops to zero once the outermost update ends.
	 */
	private int		adjustingControls	= 0;
	
	/**
	 * Holds the boxed timestamp of the latest mouse or key press on the opacity slider; each
	 * SetTransparencyAction built from the change events that follow that press is given this same
	 * key.
	 */
	Object			eventKey;
	ImageBlenderFrame ib;
	SelectionModel selectionModel;
	VisualCanvas	canvas;
	RoundedBorder	roundedBorder;
	Color			bkgnd;
	BasicShadowEditor shadowEditor;
	ToolbarButton	newLayer, copyLayer, deleteLayer;
	VectorTablePanel table;
	ImageBlenderActions actions;
	LocalizedCheckBox shadow;
	LocalizedButton	editShadow;
	LocalizedCheckBox visibility;
	BetterSlider	opacity;
	LocalizedLabel	opacityLabel;
	
	int previewWidth = 35, previewHeight = 35;
	
	DocumentManager	doc;
	
	public ImageBlenderLayersPanel(ImageBlenderFrame tib) {
		super(new GridBagLayout());
		this.ib = tib;
		this.doc = ib.getDocumentManager();
		// Rename and remove actions repaint the whole table, other actions only the selected rows;
		// only transparency, shadow, visibility and remove actions reload the controls, while a
		// translate just repaints the table.
		doc.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Action source = e.getSourceAction();
				boolean repaintAll = false;
				if (source instanceof SetNameAction || source instanceof RemoveAction)
					repaintAll = true;
				updateLayerList(repaintAll);
				
				if (source instanceof SetTransparencyAction || 
					source instanceof SetShadowAction ||
					source instanceof SetVisibilityAction ||
					source instanceof RemoveAction) {
					updateControls();
				} else if (source instanceof TranslateAction)
					table.repaint();
			}
		});
		
		this.selectionModel = ib.getSelectionModelDelegate();
		selectionModel.addChangeListener(selectionModelListener);
		
		shadowEditor = new BasicShadowEditor(ib);
		
		// The tint goes on realContents and this panel's own background is cleared, so only the
		// rounded border's fill shows around the inner panel.
		this.bkgnd = ImageBlender.LIGHT_ORANGE;
		this.roundedBorder = new RoundedBorder(this.bkgnd, null, null, 5);
		JPanel realContents = new JPanel(new GridBagLayout());
		MiscAWT.tintPanel(realContents, bkgnd);
		setBackground(null);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = c.gridy = 0;  c.fill = GridBagConstraints.BOTH;   
		c.weightx = c.weighty = 1.0; 
		add(realContents, c);

		this.setBorder(roundedBorder);
		this.setPreferredSize(new Dimension(200,200));
		
		JLabel layersLabel =  new JLabel(LAYERS);
		
		this.actions = ib.actions;
		newLayer = actions.makeToolbarButton(actions.lpNew, true, false);
		copyLayer = actions.makeToolbarButton(actions.lpDuplicate, true, false);
		deleteLayer = actions.makeToolbarButton(actions.lpDelete, true, false);
		// Fixing preferred, minimum and maximum size keeps the toolbar from stretching the three
		// buttons.
		Dimension bd = new Dimension(19,19);
		newLayer.setPreferredSize(bd);
		newLayer.setMaximumSize(bd);
		newLayer.setMinimumSize(bd);
		newLayer.setBackground(bkgnd);
		
		copyLayer.setPreferredSize(bd);
		copyLayer.setMaximumSize(bd);
		copyLayer.setMinimumSize(bd);
		copyLayer.setBackground(bkgnd);

		deleteLayer.setPreferredSize(bd);
		deleteLayer.setMaximumSize(bd);
		deleteLayer.setMinimumSize(bd);
		deleteLayer.setBackground(bkgnd);
		
		// With no canvas yet the table gets an empty list; the document change listener below
		// swaps in the real child list later.
		ObservableList<DocumentNode> layersList = null;
		if (ib.getCanvas() != null)
			layersList = ib.getCanvas().getChildList();
		else
			layersList = new ObservableList<DocumentNode>();
		table = new VectorTablePanel<DocumentNode>(ib, layersList);
		table.setBackground(Color.white); 
		table.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Returns early while the panel sets the row itself (updateLayerList raises the
				// counter), so programmatic selection does not reload the controls.
				if (adjustingControls > 0) return;
				try {
					Object selected[] = table.getSelectedValues();
					// An empty selection array makes selected[0] throw, which the catch absorbs
					// and leaves the controls as they were; the preview is repainted in every
					// case.
					if (selected == null || selected[0] == null)
						updateControls(null);
					else updateControls(selected[0]);
				} catch (ArrayIndexOutOfBoundsException ex) { /* nothing selected */ }	
				VisualCanvasPanel vcp = ib.getVisualCanvasPanel();
				if (vcp != null)
					vcp.repaint();
			}
		});
		
		shadow = new LocalizedCheckBox(SHADOW);
		shadow.setBackground(bkgnd);
		
		editShadow = new LocalizedButton(Strings.getDefaultStrings(), EDITSHADOW);
		editShadow.setFont(Editor.defaultFont);
		if (OSTricks.usingMac) {
			editShadow.setBackground(this.bkgnd);
			editShadow.setUI(new PadButtonUI());
			editShadow.setBorder(null);
		}
		editShadow.setText(EDITSHADOW);
		editShadow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				shadowEditor.showDetailedPanel();
			}
		});
		
		opacityLabel = new LocalizedLabel(Strings.getDefaultStrings(), OPACITY);
		
		// One listener serves both check boxes and tells them apart by event source.
		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (adjustingControls > 0) return;
				if (e.getSource() == visibility) {
					try {
						// A LockedException skips the action, but the frame controls and table UI
						// are still refreshed.
						SetVisibilityAction action = new SetVisibilityAction(ib.getDocumentEditor().getActionManager().newActionContext(), visibility.isSelected());
						ib.getActionManager().perform(action);
					} catch (LockedException e1) { /* ignore */ }
					ib.updateControls();
					table.updateUI();
				} else if (e.getSource() == shadow) {
					// Shadow changes go to the shadow editor rather than through an action built
					// here.
					shadowEditor.setShadowActive(shadow.isSelected(), null);
				}
			}
		};
		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				// Locks on the anonymous listener object, not on the panel.
				synchronized(this) {
				if (adjustingControls > 0) return;
				if (e.getSource() == opacity) {
					// Slider value divided by 100, for example 75 becomes alpha 0.75.
					float alpha = ((float)opacity.getValue())/100.0f;
					try {
					DocumentEditor docEditor = ib.getDocumentEditor();
					// Applies to the editor's whole current selection, not only the row
					// highlighted in the table.
					SetTransparencyAction action = new SetTransparencyAction(docEditor.getActionManager().newActionContext(), docEditor.getSelectionModel().getSelection(), alpha, eventKey);
					ib.getActionManager().perform(action);
					} catch (LockedException e1) { /* ignore */ }
				}
				}
			}
		};
		
		visibility = new LocalizedCheckBox(VISIBLITY);
		visibility.setBackground(bkgnd);
		visibility.addItemListener(itemListener);

		// The mouse and key listeners set eventKey on the press, before the change events that
		// carry it are handled.
		opacity = new BetterSlider();         opacity.setBackground(bkgnd);
		opacity.addMouseListener(eventKeyMouseListener);
		opacity.addKeyListener(eventKeyKeyListener);
		opacity.addChangeListener(changeListener);
		shadow.addItemListener(itemListener);
		
		opacityLabel.setBackground(bkgnd);

		if (OSTricks.usingMac) putClientProperty("JButton.buttonType", "toolbar");

		// Grid rows: 0 holds the title and the toolbar (columns 1 to 3), 1 the table across four
		// columns with weighty 1 so it takes any extra height, 2 the visibility box, 3 shadow and
		// its edit button, 4 the opacity row.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(2, 5, 2, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		realContents.add(layersLabel, gbc);

		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setBorderPainted(false);
		tb.setBackground(bkgnd);
		tb.add(newLayer);
		tb.add(copyLayer);
		tb.add(deleteLayer);

		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 1;
		gbc.weightx = 0;
		gbc.gridwidth = 3;
		realContents.add(tb, gbc);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 4;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		realContents.add(table, gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0.0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 4;
		gbc.gridx = 0;
		gbc.gridy = 2;
		realContents.add(visibility, gbc);
		
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		realContents.add(shadow, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 3;
		gbc.gridx = 1;
		realContents.add(editShadow, gbc);
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(bkgnd);
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.gridx = c.gridy = 0;
		c.weightx = 0;  c.weighty = 1;
		panel.add(opacityLabel, c);
		c.insets = new Insets(0,5,0,0);
		c.gridx++;
		c.fill = GridBagConstraints.BOTH;
		// Shrinking the slider's preferred width to 40 stops it from forcing the panel wider;
		// weightx 1 lets it grow into any spare width.
		Dimension sliderSize = opacity.getPreferredSize();
		sliderSize.width = 40;
		opacity.setPreferredSize(sliderSize);
		c.weightx = 1;
		panel.add(opacity, c);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 4;
		gbc.gridx = 0;
		gbc.gridy = 4;
		realContents.add(panel, gbc);

		// Starts with the first row selected when the list is not empty.
		if (table.getRowCount() > 0)
			table.getSelectionModel().setSelectionInterval(0, 0);
		
		// On a document change the table is rebound to the current canvas's child list, or to an
		// empty list with controls disabled, and the preview is told which layers panel to use or
		// given null.
		doc.addChangeListener(new ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				Runnable updateTableRunnable = new Runnable() { public void run() {
				VisualCanvas vc = ib.getCanvas();
				if (vc != null) {
					enableControls();
					ObservableList<DocumentNode> vector = vc.getChildList();
					table.setVector(vector);
					if (ib != null && ib.getVisualCanvasPanel() != null)
						((ImageBlenderPreview)ib.getVisualCanvasPanel()).setImageBlenderLayersPanel(ImageBlenderLayersPanel.this);
				} else {
					enableControls(false);
					table.setVector(new ObservableList<DocumentNode>());
					if (ib != null && ib.getVisualCanvasPanel() != null)
						((ImageBlenderPreview)ib.getVisualCanvasPanel()).setImageBlenderLayersPanel(null);
				}
				table.updateTable();
				}};
				
				// Runs at once on the event dispatch thread, otherwise it is queued;
				// updateControls below runs right away on the calling thread, so off that thread
				// it runs before the queued rebinding.
				if (SwingUtilities.isEventDispatchThread()) {
					updateTableRunnable.run();
				} else {
					if (Debugger.isDebugging())
						System.out.println("Calling ImageBlenderLayersPanel update from non AWT");
					MiscAWT.invokeLater(updateTableRunnable);
				}
				updateControls();
			} 
		});
		enableControls();
	}
	
	/**
	 * Field initializers run before the constructor body, so these listeners, the label strings
	 * and selectionModelListener already exist when the constructor uses them.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			eventKey = new Long(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			eventKey = new Long(e.getWhen());
		}
	};
	
	/**
	 * Controls are enabled exactly when the frame has a canvas.
	 */
	private void enableControls() {
		boolean enable = false;
		VisualCanvas vc = ib.getCanvas();
		if (vc != null) enable = true;
		
		enableControls(enable);
	}
	/**
	 * The counter is raised so that events set off by enabling or disabling widgets are ignored by
	 * the listeners.
	 */
	private void enableControls(boolean enable) {
		++adjustingControls;
		
		newLayer.setEnabled(enable);
		copyLayer.setEnabled(enable);
		deleteLayer.setEnabled(enable);
		table.setEnabled(enable);
		shadow.setEnabled(enable);
		editShadow.setEnabled(enable);
		visibility.setEnabled(enable);
		opacity.setEnabled(enable);
		opacityLabel.setEnabled(enable);
		
		--adjustingControls;
	}
	
	/**
	 * Reads the leading selection of the current document editor; with no editor or no selection
	 * model the controls are left unchanged.
	 */
	private void updateControls() {
		DocumentEditor editor = doc.getSelectedDocumentEditor();
		if (editor == null)
			return;
		
		SelectionModel sm = editor.getSelectionModel();
		if (sm == null)
			return;
		
		Object obj = sm.getLeadingSelection();
		updateControls(obj);
	}
	
	/**
	 * An ImageSelection disables the layer controls, null disables everything except the new-layer
	 * button, and any other value enables them.
	 */
	private void updateControls(Object value) {
		++adjustingControls;
		if (value != null) {	
			if (value instanceof ImageSelection) {
					visibility.setEnabled(false);
					opacity.setEnabled(false);
					opacityLabel.setEnabled(false);
					shadow.setEnabled(false);
					editShadow.setEnabled(false);
			} else {
				visibility.setEnabled(true);
				opacity.setEnabled(true);
				opacityLabel.setEnabled(true);
				shadow.setEnabled(true);
				editShadow.setEnabled(true);
				if (value instanceof HasTransparency) {
					float alpha = ((HasTransparency) value).getAlpha();
					// Rounds to the nearest percent, for example alpha 0.456 gives 45.6 + 0.5 =
					// 46.1, truncated to 46.
					opacity.setValue((int) ((alpha*100)+0.5));
					visibility.setSelected(((VisualMember)value).isVisible());
					shadow.setSelected(((VisualMember)value).getLook(VisualMember.MouseState.DEFAULT).getEffect().isShadow());
					// Re-enables every control, toolbar and table included, before the
					// hidden-layer case below turns shadow and opacity off again.
					this.enableControls(true);
					if (!((VisualMember) value).isVisible()) {
						shadow.setEnabled(false);
						editShadow.setEnabled(false);
						opacity.setEnabled(false);
						opacityLabel.setEnabled(false);
					}
				}
			}
		} else {
			enableControls(false);
			this.newLayer.setEnabled(true);
		}
		
		--adjustingControls;
	}
	
	String LAYERS = Strings.Get("ImageBlenderLayersPanel.Layers");
	String SHADOW = Strings.Get("ImageBlenderLayersPanel.Shadow");
	String EDITSHADOW = Strings.Get("ImageBlenderLayersPanel.Edit");
	String OPACITY = Strings.Get("ImageBlenderLayersPanel.Opacity");
	String VISIBLITY = Strings.Get("ImageBlenderLayersPanel.Visible");
	
	/**
	 * Any selection change fully repaints the layer table and reloads the controls from the new
	 * leading selection.
	 */
	SelectionListener selectionModelListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			updateLayerList(true);
			
			updateControls();
		}
	};

	
	
	
	/**
	 * Walks the leading selection up to the direct child of its canvas and selects that child's
	 * row, then repaints either the whole table or just the selected rows.
	 */
	public void updateLayerList(boolean repaintAll) {
		Runnable updater = new Runnable() { 
			public void run() {
		JTable t = table.getTable();
		DocumentNode selection[] = selectionModel.getSelection();
		
		DocumentNode leading = selectionModel.getLeadingSelection(); 
		VisualCanvas canvas = null;
		// Assumes the leading selection is a VisualComponent; with no leading selection, canvas
		// stays null and the walk is skipped.
		if (leading != null) canvas = ((VisualComponent) leading).getCanvas();
		
		while (leading != null && leading.getParent() != canvas)
			leading = leading.getParent();
		
		if (leading != null && leading.getParent() != null) {
			// Rows are listed in reverse child order: with 3 children, child index 0 is row 2 and
			// index 2 is row 0.
			int i = leading.getParent().getChildCount()-1 - leading.getParent().getIndex(leading);  // the lists appear backwards
			// Both the counter and the table's adjusting flag are raised so the list selection
			// listener ignores this programmatic change.
			++adjustingControls;
			table.setAdjustingGUI(true);
			t.getSelectionModel().setSelectionInterval(i, i); // select proper list component
			table.setAdjustingGUI(false);
			--adjustingControls;
		}
		if (repaintAll) {
			// repaint whole panel
			t.updateUI();
			t.repaint();
		} else {
			for (int i=0; i<selection.length; ++i) {
				DocumentNode node = selection[i];
				if (node != null && node.getParent() != null) {
					// Uses the index within the node's own parent, and cPos turns that child index
					// into the row whose cell is repainted.
					int index = node.getParent().getIndex(node);
					Rectangle r = t.getCellRect(((VectorTable)t).cPos(index), 0, true);
					t.repaint(r);
				}
			}
		}
			}
		};
		// Runs directly on the event dispatch thread, otherwise queued, since it changes and
		// repaints the JTable.
		if (SwingUtilities.isEventDispatchThread())
			updater.run();
		else MiscAWT.invokeLater(updater);
	}
	
	/**
	 * Reports whether the layer table is currently in a drag.
	 */
	public boolean isDragging() {
		return table.isDragging();
	}
}
