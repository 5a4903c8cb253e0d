/*
 * Builds a dialog for changing a canvas's width and height, with a keep-proportions box, a
 * resize-canvas-only box and a three-by-three grid of anchor toggle buttons. The outer editor owns
 * the two size fields and both check boxes. The inner panel lays them out, keeps width and height
 * in step through a shared reentrancy counter, fills them from the canvas in load(), and in save()
 * hands the typed size, resize type, anchor and resolution to setDimensions. The editor stores
 * itself in the current DocumentEditor under a fixed key, and stores itself again whenever the
 * document manager reports a change, so get() can find it.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.math.UnitConversion;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicCanvasDimensionEditor extends CanvasDimensionsEditor
{
	/**
	 * Key under which the editor stores itself in a DocumentEditor; get() reads it back with the
	 * same key.
	 */
	private static final String CANVAS_DIMENSION_EDITOR_KEY="canvas.dimension.editor";
	
	/**
	 * Dialog body. Its constructor reads the outer fields, so those fields must already be built
	 * when it runs.
	 */
	class DetailedPanel extends SaveablePanel
	{
		/**
		 * A counter rather than a flag so that suppression can nest. While it is above zero, both
		 * change listeners return at once, so setFloat calls made by load() or by the proportion
		 * logic do not trigger further rewrites.
		 */
		int adjustingControls=0;
		
		LocalizedToggleButton ANCHOR_BUTTON1=null;
		LocalizedToggleButton ANCHOR_BUTTON2=null;
		LocalizedToggleButton ANCHOR_BUTTON3=null;
		private final LocalizedString ANCHOR_BUTTON1_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPLEFT");
		private final LocalizedString ANCHOR_BUTTON2_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOP");
		private final LocalizedString ANCHOR_BUTTON3_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_TOPRIGHT");
		LocalizedToggleButton ANCHOR_BUTTON4=null;
		LocalizedToggleButton ANCHOR_BUTTON5=null;
		LocalizedToggleButton ANCHOR_BUTTON6=null;
		private final LocalizedString ANCHOR_BUTTON4_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERLEFT");
		private final LocalizedString ANCHOR_BUTTON5_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTER");
		private final LocalizedString ANCHOR_BUTTON6_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_CENTERRIGHT");
		LocalizedToggleButton ANCHOR_BUTTON7=null;
		LocalizedToggleButton ANCHOR_BUTTON8=null;
		LocalizedToggleButton ANCHOR_BUTTON9=null;
		private final LocalizedString ANCHOR_BUTTON7_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTLEFT");
		private final LocalizedString ANCHOR_BUTTON8_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOT");
		private final LocalizedString ANCHOR_BUTTON9_TIP=new LocalizedString.Basic("DIMENSIONS_ANCHOR_BOTRIGHT");
		LocalizedLabel anchorLabel=new LocalizedLabel(getAnchorLabelKey());
		
		/**
		 * Holds a "blank" card and a "controls" card. Because CardLayout sizes itself to its
		 * largest card, hiding the anchor grid this way keeps the layout from shifting.
		 */
		JPanel cardPanel;
		ChangeListener changeListener=new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if (adjustingControls>0) return;
				Object src=e.getSource();
				// Ticking the resize-only box shows the anchor grid, and unticking it hides the
				// grid.
				if (src==scale) {
					detailedPanel.setAnchorControlsVisible(scale.isSelected());
				}
			}
		};
		
		ChangeListener constrainListener=new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if (adjustingControls>0) return;
				Object src=e.getSource();
				if (proportional.isSelected()) { // Keep proportion
					if (src==widthField) {
						// Set the height
						adjustingControls++;
						// The edited field drives the other one. With proportion 1.5, typing a
						// width of 900 sets the height to 600. Typing 2400 gives 1600, which is
						// capped at 1280, so the width is rewritten to 1920.
						float newHeight=widthField.getFloat()/proportion;
						if (newHeight>1280) {
							newHeight=1280;
							widthField.setFloat(newHeight*proportion);
						}
						heightField.setFloat(newHeight);
						adjustingControls--;
					} else if (src==heightField) {
						// Set the width
						adjustingControls++;
						// With proportion 2, a height of 800 gives a width of 1600. That is capped
						// at 1280, and the height is rewritten to 640.
						float newWidth=heightField.getFloat()*proportion;
						if (newWidth>1280) {
							newWidth=1280;
							heightField.setFloat(newWidth/proportion);
						}
						widthField.setFloat(newWidth);
						adjustingControls--;
					}
				}
			}
		};
		
		LocalizedLabel heightLabel=new LocalizedLabel(getHeightLabelKey());
		/**
		 * Width-to-height ratio used while proportions are constrained. The constructor sets it
		 * from the canvas, and each load() recomputes it from the displayed values.
		 */
		float proportion;
		
		ItemListener proportionalListener=new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getSource()==proportional && proportional.isSelected()) {}
			}
		};
		
		LocalizedLabel widthLabel=new LocalizedLabel(getWidthLabelKey());
		
		public DetailedPanel()
		{
			// Set up the default proportion
			VisualCanvas vc=getVisualCanvas();
			// Falls back to 1:1 when no canvas is open.
			if (vc==null) proportion=1;
			else proportion=(float) vc.getWidth()/(float) vc.getHeight();
			
			// Both fields share one listener, which uses the event source to tell which field was
			// edited.
			widthField.addChangeListener(constrainListener);
			heightField.addChangeListener(constrainListener);
			
			this.setLayout(new GridBagLayout());
			
			// The box is ticked before its item listener is attached, so the listener does not see
			// this initial selection.
			proportional.setSelected(true);
			proportional.addItemListener(proportionalListener);
			
			scale.addChangeListener(changeListener);
			cardPanel=new JPanel(new CardLayout(0,0));
			cardPanel.add("blank",new JPanel());
			cardPanel.add("controls",anchorControls());
			
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=0;
			c.weighty=1;
			c.insets=Editor.normalInsets;
			c.anchor=GridBagConstraints.EAST;
			this.add(widthLabel,c);
			c.gridy++;
			this.add(heightLabel,c);
			c.gridy++;
			c.gridx++;
			// Moving to column 1 and resetting to row 0 places the fields beside their labels.
			c.gridy=0;
			this.add(widthField,c);
			c.gridy++;
			this.add(heightField,c);
			// Add more room at the bottom
			c.gridy++;
			c.gridwidth=1;
			
			// Add the constrain and scale checkboxes
			c.gridy++;
			// The check boxes take rows 3 and 4, the separator row 5, and the anchor label and
			// grid row 6. Row 2 stays empty.
			c.gridx=0;
			c.gridwidth=3;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.anchor=GridBagConstraints.EAST;
			this.add(proportional,c);
			c.gridy++;
			this.add(scale,c);
			
			c.gridy++;
			// The extra horizontal weight applies only to the separator and is reset straight
			// after.
			c.weightx=2;
			this.add(new JSeparator(SwingConstants.HORIZONTAL),c);
			c.weightx=0;
			
			c.gridy++;
			c.gridwidth=1;
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.NORTHEAST;
			this.add(anchorLabel,c);
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			
			c.gridwidth=2;
			this.add(cardPanel,c);
			
			// Step constraining and the three-decimal limit are applied only when the field's
			// inner component is a FloatTextField.
			JComponent jc=widthField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			jc=heightField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			
			// Fills the fields from the current canvas so that the dialog starts with its real
			// size.
			load();
		}
		
		/**
		 * Creates the nine anchor buttons and arranges them in reading order, left to right and
		 * top to bottom. The constructor must call this before getAnchorConstant or save runs,
		 * because those methods read the button fields, which stay null until now.
		 */
		private JComponent anchorControls()
		{
			ANCHOR_BUTTON1=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor1.png")));
			ANCHOR_BUTTON2=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor2.png")));
			ANCHOR_BUTTON3=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor3.png")));
			ANCHOR_BUTTON4=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor4.png")));
			ANCHOR_BUTTON5=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor5.png")));
			ANCHOR_BUTTON6=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor6.png")));
			ANCHOR_BUTTON7=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor7.png")));
			ANCHOR_BUTTON8=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor8.png")));
			ANCHOR_BUTTON9=new LocalizedToggleButton(ImageUtilities.getIcon(BasicCanvasDimensionEditor.class.getResource("resources/canvas/anchor9.png")));
			
			ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
			ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
			ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
			ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
			ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
			ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
			ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
			ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
			ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);
			
			ANCHOR_BUTTON1.setOpaque(false);
			ANCHOR_BUTTON2.setOpaque(false);
			ANCHOR_BUTTON3.setOpaque(false);
			ANCHOR_BUTTON4.setOpaque(false);
			ANCHOR_BUTTON5.setOpaque(false);
			ANCHOR_BUTTON6.setOpaque(false);
			ANCHOR_BUTTON7.setOpaque(false);
			ANCHOR_BUTTON8.setOpaque(false);
			ANCHOR_BUTTON9.setOpaque(false);
			
			// Set default position for anchor
			ANCHOR_BUTTON5.setSelected(true);
			
			// Grouping the buttons keeps at most one selected, and selecting one deselects the
			// previous choice.
			ButtonGroup group=new ButtonGroup();
			group.add(ANCHOR_BUTTON1);
			group.add(ANCHOR_BUTTON2);
			group.add(ANCHOR_BUTTON3);
			group.add(ANCHOR_BUTTON4);
			group.add(ANCHOR_BUTTON5);
			group.add(ANCHOR_BUTTON6);
			group.add(ANCHOR_BUTTON7);
			group.add(ANCHOR_BUTTON8);
			group.add(ANCHOR_BUTTON9);
			
			JToolBar toolBar=new JToolBar();
			toolBar.setFloatable(false);
			// Replaces the toolbar's default layout so the buttons form a 3x3 grid instead of a
			// single row.
			toolBar.setLayout(new GridBagLayout());
			
			// Set up the button grid panel
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.anchor=GridBagConstraints.CENTER;
			gbc.insets=Editor.normalInsets;
			gbc.gridwidth=1;
			gbc.gridy=0;
			gbc.gridx=0;
			toolBar.add(ANCHOR_BUTTON1,gbc);
			gbc.gridx=1;
			toolBar.add(ANCHOR_BUTTON2,gbc);
			gbc.gridx=2;
			toolBar.add(ANCHOR_BUTTON3,gbc);
			gbc.gridy++;
			gbc.gridx=0;
			toolBar.add(ANCHOR_BUTTON4,gbc);
			gbc.gridx=1;
			toolBar.add(ANCHOR_BUTTON5,gbc);
			gbc.gridx=2;
			toolBar.add(ANCHOR_BUTTON6,gbc);
			gbc.gridy++;
			gbc.gridx=0;
			toolBar.add(ANCHOR_BUTTON7,gbc);
			gbc.gridx=1;
			toolBar.add(ANCHOR_BUTTON8,gbc);
			gbc.gridx=2;
			toolBar.add(ANCHOR_BUTTON9,gbc);
			
			return toolBar;
		}
		
		/** Get an anchor constant for the selected anchor
		 * @return the constant for the selected anchor button, or -1 if none is selected
		 */
		public int getAnchorConstant()
		{
			// Centre maps to 0. The edge and corner positions are numbered clockwise from the top:
			// top 1, top-right 2, right 3, bottom-right 4, bottom 5, bottom-left 6, left 7,
			// top-left 8.
			if (ANCHOR_BUTTON1.isSelected()) return 8;
			else if (ANCHOR_BUTTON2.isSelected()) return 1;
			else if (ANCHOR_BUTTON3.isSelected()) return 2;
			else if (ANCHOR_BUTTON4.isSelected()) return 7;
			else if (ANCHOR_BUTTON5.isSelected()) return 0;
			else if (ANCHOR_BUTTON6.isSelected()) return 3;
			else if (ANCHOR_BUTTON7.isSelected()) return 6;
			else if (ANCHOR_BUTTON8.isSelected()) return 5;
			else if (ANCHOR_BUTTON9.isSelected()) return 4;
			return -1;
		}
		
		/**
		 * Always reports clean.
		 */
		public boolean isDirty() { return false; }
		
		@Override
		public void load()
		{
			// Raised for the whole load so that setting the fields does not let the proportion
			// listener rewrite one field from the other.
			adjustingControls++;
			setAnchorControlsVisible(scale.isSelected());
				
			// Initialize the width and height fields
			UnitConversion.Unit unit=getUnits();
			VisualCanvas vc=getVisualCanvas();
			if (vc==null) {
				// Lowered before the early return. Otherwise the counter would stay above zero and
				// every later field event would be ignored.
				adjustingControls--;
				return;
			}
			// Inches step by an eighth and the other three units step by 1. Any other unit keeps
			// whatever step the fields already had.
			if (unit==UnitConversion.Unit.INCHES) {
				widthField.setStepSize(0.125f);
				heightField.setStepSize(0.125f);
			} else if (unit==UnitConversion.Unit.CENTIMETERS) {
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			} else if (unit==UnitConversion.Unit.PIXELS) {
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			} else if (unit==UnitConversion.Unit.POINTS) {
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			}
			MeasuredDimension2D dimension=vc.getDimension2D();
			// Converts the canvas size into the editor's current unit at the canvas's own
			// resolution.
			dimension.setUnits(getUnits(),vc.getResolution());
			widthField.setFloat((float) dimension.getWidth());
			heightField.setFloat((float) dimension.getHeight());
			// Taken from the displayed values, so the ratio is in the same unit the user edits. A
			// zero height gives an infinite or NaN ratio under float division.
			proportion=widthField.getFloat()/heightField.getFloat();
			// Round the resolution when it is close to a whole number
			float resolution=(float) vc.getResolution();
			// Adding 0.5 before the cast rounds positive values: 71.9996 becomes 72, which lies
			// within 0.001 and so replaces it. A value of 72.4 also casts to 72, but differs by
			// 0.4 and is kept.
			int rounded=(int) (resolution+0.5);
			if (Math.abs(rounded-resolution)<0.001) resolution=rounded;
			adjustingControls--;
		}
		
		public boolean save() throws Exception
		{
			// Anchors are numbered 1 to 9 by grid position in reading order, with 5 (centre) as
			// the default. The button group leaves at most one selection, so at most one
			// assignment applies.
			int anchor=5;
			if (ANCHOR_BUTTON1.isSelected()) anchor=1;
			if (ANCHOR_BUTTON2.isSelected()) anchor=2;
			if (ANCHOR_BUTTON3.isSelected()) anchor=3;
			if (ANCHOR_BUTTON4.isSelected()) anchor=4;
			if (ANCHOR_BUTTON5.isSelected()) anchor=5;
			if (ANCHOR_BUTTON6.isSelected()) anchor=6;
			if (ANCHOR_BUTTON7.isSelected()) anchor=7;
			if (ANCHOR_BUTTON8.isSelected()) anchor=8;
			if (ANCHOR_BUTTON9.isSelected()) anchor=9;
			// The field values are passed in the unit load() displayed, at the canvas's
			// resolution.
			VisualCanvas vc=getVisualCanvas();
			// Uses 72 when no canvas is open.
			float resolution=(vc==null)?72:(float) vc.getResolution();
			MeasuredDimension2D dimension=new MeasuredDimension2D(widthField.getFloat(),heightField.getFloat(),getUnits());
			// When the resize-canvas-only box is ticked the canvas is resized around the chosen
			// anchor, otherwise the content is scaled.
			ResizeCanvasAction.Type resizeType=scale.isSelected()?ResizeCanvasAction.Type.ANCHOR:ResizeCanvasAction.Type.SCALE;
			// Any exception from setDimensions propagates to the caller of save(). Otherwise
			// save() reports success.
			setDimensions(dimension,resizeType,anchor,resolution,null);
			return true;
		}
		
		/**
		 * Toggles the label's visibility and swaps the grid card for the blank one.
		 */
		public void setAnchorControlsVisible(boolean visible)
		{
			anchorLabel.setVisible(visible);
			if (visible) {
				((CardLayout) cardPanel.getLayout()).show(cardPanel,"controls");
			} else {
				((CardLayout) cardPanel.getLayout()).show(cardPanel,"blank");
			}
		}
	}
	
	/**
	 * Depth-first walk in child order. A canvas group contributes all of its canvases and is not
	 * searched further. A canvas is added and not descended into. Any other node is searched
	 * recursively.
	 */
	private static void findCanvases(DocumentNode node, Vector<VisualCanvas> dest)
	{
		for (int index=0;index<node.getChildCount();index++) {
			DocumentNode child=node.getChildAt(index);
			if (child instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg=(VisualCanvasGroup) child;
				VisualCanvas[] canvases=vcg.getAllCanvases();
				for (int a=0;a<canvases.length;a++) dest.add(canvases[a]);
			} else if (child instanceof VisualCanvas) {
				dest.add((VisualCanvas) child);
			} else {
				findCanvases(child,dest);
			}
		}
	}
	
	/**
	 * Returns whatever object was stored under the key, cast to this editor type, or the null
	 * default when nothing was stored.
	 */
	public static BasicCanvasDimensionEditor get(DocumentEditor docEditor)
	{ return (BasicCanvasDimensionEditor) docEditor.get(CANVAS_DIMENSION_EDITOR_KEY,null); }
	
	FloatPanel heightField=new FloatPanel(8,16,1280);
	LocalizedCheckBox proportional=new LocalizedCheckBox(getConstrainProportionsKey());
	LocalizedCheckBox scale=new LocalizedCheckBox(getResizeOnlyKey());
	FloatPanel widthField=new FloatPanel(8,16,1280);
	
	/**
	 * Field initializers run in textual order, so the size fields and check boxes declared above
	 * already exist when this panel's constructor uses them.
	 */
	DetailedPanel detailedPanel=new DetailedPanel();
	
	private final ChangeListener docEditorListener=new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Stores this editor in whichever document editor is current after a change, so get()
			// still finds it when the user switches documents.
			DocumentEditor docEditor=appFrame.getDocumentEditor();
			if (docEditor!=null) docEditor.set(CANVAS_DIMENSION_EDITOR_KEY,BasicCanvasDimensionEditor.this);
		}
	};
	
	public BasicCanvasDimensionEditor(ApplicationFrame appFrame)
	{
		super(appFrame);
		appFrame.getDocumentManager().addChangeListener(docEditorListener);
		DocumentEditor docEditor=appFrame.getDocumentEditor();
		// Covers a document that is already open when the editor is created, before any change
		// event fires.
		if (docEditor!=null) docEditor.set(CANVAS_DIMENSION_EDITOR_KEY,this);
	}

	protected String getAnchorLabelKey() { return "DIMENSIONS_ANCHOR_LABEL"; }
	
	public VisualCanvas[] getCanvases()
	{
		VisualCanvasPanel vcp=getVisualCanvasPanel();
		// Returns an empty array rather than null when there is no canvas panel or no canvas.
		if (vcp==null) return new VisualCanvas[0];
		VisualCanvas canvas=vcp.getCanvas();
		if (canvas==null) return new VisualCanvas[0];
		DocumentNode root=canvas.getDocument().getRoot();
		// A document whose root is itself a canvas yields just that canvas, with no tree walk.
		if (root instanceof VisualCanvas) return new VisualCanvas[] {(VisualCanvas) root};
		Vector<VisualCanvas> canvases=new Vector<VisualCanvas>();
		findCanvases(root,canvases);
		return canvases.toArray(new VisualCanvas[canvases.size()]);
	}
	
	@Override
	public JComponent[][] getComponents()
	{
		// Supplies a single empty row, so the editor adds no inline controls and is used only
		// through its dialog.
		return new JComponent[][] {
			new JComponent[0],
		};
	}

	protected String getConstrainProportionsKey() { return "DIMENSIONS_CONSTRAIN_PROPORTIONS"; }
	
	protected String getDialogTitleKey() { return "DIMENSIONS_SIZE_LABEL"; }
	
	protected String getHeightLabelKey() { return "DIMENSIONS_HEIGHT_LABEL"; }

	protected String getResizeOnlyKey() { return "DIMENSIONS_RESIZE_CANVAS_ONLY"; }
	
	protected String getWidthLabelKey() { return "DIMENSIONS_WIDTH_LABEL"; }
	
	@Override
	public boolean isPreservingSelection()
	{ return true; }
	
	public void showDialog()
	{
		// Reloads first so the dialog shows the canvas's current size and unit.
		detailedPanel.load();
		detailedPanel.showDialog(appFrame,Strings.Get(getDialogTitleKey()),true,false);
	}
	
	@Override
	public void updateComponents()
	{
		// Keeps the dialog fields in step with the canvas whenever the editor is refreshed.
		detailedPanel.load();
	}
}
