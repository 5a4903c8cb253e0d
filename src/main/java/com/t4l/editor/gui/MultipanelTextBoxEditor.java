/*
 * Abstract text-box editor that adds speech-bubble controls: a compact row with a check box or
 * touch-screen switch plus an edit button, and a detailed subpanel with a thumbnail list of preset
 * bubble shapes, a stroke-width slider and border and fill colour wells. User input goes out
 * through the inherited do… methods, and updateComponents pushes the selection's state back into
 * every control. The shared adjusting counter keeps those programmatic updates from firing edits.
 * While the subpanel is showing, execute merges pending actions into one and hooks it so the
 * subpanel reopens afterwards, then blocks until each executed action finishes.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBoxEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.ModalUIControls;
import com.t4l.tree.DocumentNode;
import com.t4l.util.ObservableList;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class MultipanelTextBoxEditor extends TextBoxEditor
{
	/**
	 * List renderer that draws each list value as a scaled thumbnail of the VisualMember returned
	 * by getMember, framed and centred in the cell, and shows it as the label's icon.
	 */
	public static abstract class VisualMemberListCellRenderer extends LabelCellRenderer  
	{
		private static final long serialVersionUID = 1L;

		/**
		 * One ARGB buffer reused for every cell this renderer paints, replaced only when the cell
		 * size changes.
		 */
		BufferedImage image;
		
		Insets insets = new Insets(5, 5, 5, 5);
		
		public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus)
		{
			// Cell bounds come from the list, so with fixed cell sizes every call asks for the
			// same width and height and the buffer is not reallocated.
			final Rectangle bounds = list.getCellBounds(index, index);
			updateLabel(list, bounds.width, bounds.height, value, isSelected, cellHasFocus);
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
		
		protected void updateLabel(final JList list, final int w, final int h, final Object value, final boolean isSelected, final boolean hasFocus)
		{
			// The old buffer goes back through checkinImage before a new one of the required size
			// is checked out, so a size change never leaves two buffers in use.
			if (image == null || image.getWidth() != w || image.getHeight() != h)
			{
				ImageUtilities.checkinImage(image);
				image = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
			}
			final Rectangle cellBounds = new Rectangle(insets.left, insets.right, w - insets.left - insets.right, h - insets.top - insets.bottom);
			final Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.setComposite(AlphaComposite.SrcOver);
			if (isSelected)
			{
				MiscAWT.paintFocusFrame(g, cellBounds);
			}
			else
			{
				MiscAWT.paintLightFrame(g, cellBounds);
			}
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(Color.white);
			g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);

			// The member's bounds must have nonzero width and height, or the ratios below divide
			// by zero.
			final VisualMember member = getMember(value);
			final Rectangle2D r = member.getBounds();
		
			// A 12-pixel margin is kept inside the frame, and the smaller ratio wins so the whole
			// member fits with its aspect kept; e.g. a 108x80 inner area and a 200x100 member give
			// 96/200=0.48 and 68/100=0.68, so 0.48 is used, a 96x48 thumbnail.
			final double widthRatio = (cellBounds.getWidth() - 12) / r.getWidth(); 
			final double heightRatio = (cellBounds.getHeight() - 12) / r.getHeight();
			final double ratio = Math.min(widthRatio, heightRatio);
			
			// Maps the member's bounds onto a rectangle of the scaled size whose centre matches
			// the centre of the cell area.
			final AffineTransform tx = RectangularTransform.create(r, new Rectangle2D.Double(cellBounds.x + cellBounds.width / 2 - r.getWidth() * ratio / 2, cellBounds.y + cellBounds.height / 2 - r.getHeight() * ratio / 2, r.getWidth() * ratio, r.getHeight() * ratio));
			
			g.setRenderingHints(VisualComponent.qualityHints);
			g.setTransform(tx);
			// Asks the member to paint its controls too, so the preview shows the bubble tail
			// along with the box.
			g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
			member.paint(g, false);
			g.dispose();
			// The icon wraps the shared buffer, so it is valid only until the next cell is
			// rendered; the label paints it right after this call returns.
			setIcon(new ImageIcon(image));
		}
		
		protected abstract VisualMember getMember(Object listValue);
	}
	
	static class BubbleRenderer extends VisualMemberListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Lazily built sample bubbles, one per type value, so each preset is constructed once and
		 * reused on every repaint.
		 */
		private Hashtable<Integer, VisualBubble> bubbles = new Hashtable<Integer, VisualBubble>();
		
		protected VisualMember getMember(Object listValue)
		{
			final Integer type = (Integer)listValue;
			VisualBubble b = bubbles.get(type);
			if (b == null)
			{
				// A text box holding a single space, so the preview shows the bubble outline with
				// no visible text.
				final VisualTextBox textBox = new VisualTextBox(" ", false);
				b = VisualBubble.createBubble(textBox);
				b.setBubble(type.intValue());
				b.getBubbleBorder().setFill(Color.white);
				// A 7-unit stroke keeps the border visible after the thumbnail is scaled down.
				final Stroke newStroke = SetStrokeAction.setStrokeWidth(7, b.getBubbleBorder().getStroke());
				b.getBubbleBorder().setStroke(newStroke);
				final Point2D anchor = b.getBubbleAnchor();
				// One preset type moves its anchor by (-10, +10); every other type moves it by
				// (+100, +90), so each preview shows a tail.
				if (3353 == type.intValue())
				{
					anchor.setLocation(anchor.getX() - 10, anchor.getY() + 10);
				}
				else
				{
					anchor.setLocation(anchor.getX() + 100, anchor.getY() + 90);
				}
				b.setBubbleAnchor(anchor);
				bubbles.put(type, b);
			}
			return b;
		}
	}
	
	/**
	 * Nesting counter shared by the outer editor and DetailedPanel. While it is above zero, the
	 * DetailedPanel listeners ignore events, so controls set from the model do not send edits
	 * back. A counter rather than a flag lets the outer updateComponents call the panel's
	 * updateComponents, reaching 2, without the inner finally re-enabling listeners too early.
	 */
	int adjusting = 0;
	
	//
	// class DetailedPanel
	//
	
	/** Subpanel with the full set of bubble controls */
	class DetailedPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Preset bubble type codes in the order they appear in the list; each value is split into
		 * two bytes when chosen.
		 */
		private int[] getPresetBubbleTypes()
		{
			return new int[]{2582, 2839, 3349, 3093, 2581, 3352, 3353, 3604, 3860};
		}
		
		ObservableList bubbles = new ObservableList();
		InspectorGridBagLayout layout;
		ModalUIControls activeRow = new ModalUIControls();
		LocalizedCheckBox checkBox = new LocalizedCheckBox("PixieTextBoxEditor.BubbleCheckBox");
		LocalizedCheckBox switchButton = new LocalizedCheckBox("PixieTextBoxEditor.BubbleCheckBox");
		LocalizedLabel switchLabel = new LocalizedLabel("PixieTextBoxEditor.BubbleCheckBox"); 
		/**
		 * The list shows an event-dispatch-thread mirror of the bubbles model, so the presets
		 * added in the constructor appear as its items.
		 */
		JList list = new JList(bubbles.getListModelEDTMirror());
		JScrollPane scrollPane = new JScrollPane(list);
		LocalizedLabel widthLabel = new LocalizedLabel("PixieTextBoxEditor.widthSliderLabel");
		LocalizedLabel strokeColorLabel = new LocalizedLabel("PixieTextBoxEditor.borderColorLabel");
		LocalizedLabel fillColorLabel = new LocalizedLabel("PixieTextBoxEditor.fillColorLabel");
		
		LocalizedSlider width = new LocalizedSlider("PixieTextBoxEditor.widthSliderTip");
		ColorWell strokeColor = new ColorWell(Color.black);
		ColorWell fillColor = new ColorWell(Color.white);
		
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(final ActionEvent e)
			{
				// Ignore events caused by updateComponents setting these controls.
				if (adjusting > 0) return;
				final Object src = e.getSource();
				try
				{
					if (src == strokeColor)
					{
						// eventKey is passed through with each colour and width edit.
						doStrokeFill(strokeColor.getColor(), eventKey);
					}
					else if (src == fillColor)
					{
						doBackgroundFill(fillColor.getColor(), eventKey);
					}
					else if (src == checkBox)
					{
						setBubbleActive(checkBox.isSelected());
					}
					else if (src == switchButton)
					{
						setBubbleActive(switchButton.isSelected());
					}
				}
				catch (LockedException ex)
				{
					// A locked document only prints the trace; the control keeps its new value
					// until the next updateComponents.
					ex.printStackTrace();
				}
			}
		};
		
		ListSelectionListener listSelectionListener = new ListSelectionListener()
		{
			public void valueChanged(final ListSelectionEvent e)
			{
				if (adjusting > 0) return;
				final Integer newType = (Integer)list.getSelectedValue();

				try
				{
					if (newType != null)
					{
						// The high byte and low byte of the chosen type go as two separate
						// arguments; e.g. 0x0102 gives 1 and 2.
						doBubbleType((newType.intValue() >> 8) & 0xFF, newType.intValue() & 0xFF);
					}
					else
					{
						// Clearing the selection turns the bubble back into a plain text box.
						doPlainTextBox(false);
					}
				}
				catch (LockedException ex)
				{
					ex.printStackTrace();
				}
			}
		};
		
		/**
		 * Maps the slider's range linearly onto stroke widths 0 to 20; for a 0-100 slider, value
		 * 25 gives width 5.
		 */
		private LinearFunction sliderToWidthFunction = new LinearFunction(width.getMinimum(), 0, width.getMaximum(), 20);
		
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(final ChangeEvent e)
			{
				if (adjusting > 0) return;
				final float newWidth = (float)sliderToWidthFunction.evaluate(width.getValue());
				try
				{
					// The last argument is true while the slider carries a componentBuffering
					// client property, so a drag can be handled as a buffered edit.
					doStrokeWidth(newWidth, eventKey, width.getClientProperty("componentBuffering") != null);
				}
				catch (LockedException ex)
				{
					ex.printStackTrace();
				}
			}
		};
			
		//
		// DetailedPanel()
		//
		
		public DetailedPanel()
		{
			// The model is filled before the list is laid out, so the list starts with every
			// preset type.
			final int[] presetTypes = getPresetBubbleTypes();
			for (int i : presetTypes)
			{
				bubbles.add(new Integer(i));
			}
			layout = new InspectorGridBagLayout(this);
			setOpaque(false);
			strokeColor.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.borderColorTip"));
			fillColor.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.fillColorTip"));
			switchButton.setUI(new SwitchButtonUI());
			// Row 0 has two variants: a plain check box, or a label with a switch used in
			// touch-screen mode; only the identifier and left-hand side of row 0 are placed in the
			// grid.
			activeRow.addControls(checkBox, null, false, null, 0);
			activeRow.addControls(switchLabel, switchButton, false, null, UIPreference.Mode.touchScreen, 0);
			layout.addRow(activeRow.getIdentifier(0), activeRow.getLHS(0), false, null); 
			layout.addRow(scrollPane, 2, false);
			layout.addRow(widthLabel, width, true);
			layout.addRow(strokeColorLabel, strokeColor, false);
			layout.addRow(fillColorLabel, fillColor, false);
			strokeColor.addActionListener(actionListener);
			fillColor.addActionListener(actionListener);
			checkBox.addActionListener(actionListener);
			switchButton.addActionListener(actionListener);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(listSelectionListener);
			width.addChangeListener(changeListener);
			installEventKeyListeners(fillColor);
			installEventKeyListeners(strokeColor);
			installEventKeyListeners(width);
			installActionBufferingListeners(width);
			final ListCellRenderer renderer = new BubbleRenderer();
			list.setFixedCellWidth(118);
			list.setFixedCellHeight(90);
			list.setCellRenderer(renderer);
			// A visible row count of -1 with HORIZONTAL_WRAP lets the cells wrap into a grid as
			// wide as the viewport.
			list.setVisibleRowCount(-1);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// Two cells wide plus 20 pixels, and two cells high: 256x180 with the fixed 118x90
			// cells.
			scrollPane.setPreferredSize(new Dimension(list.getFixedCellWidth() * 2 + 20, list.getFixedCellHeight() * 2));
		}
		
		public void updateComponents()
		{
			// The increment must come before any setter below, and finally undoes it even if a
			// getter throws.
			adjusting++;
			try
			{
				checkBox.setSelected(isBubbleActive());
				switchButton.setSelected(isBubbleActive());
				final int[] types = getTextBoxTypes();
				// Only the first text box's type picks the selection; the length check skips the
				// loop when nothing is selected, leaving the list cleared.
				list.getSelectionModel().clearSelection();
				for (int index = 0; types.length > 0 && index < list.getModel().getSize(); ++index)
				{
					final Integer item = (Integer)list.getModel().getElementAt(index);
					if (item.intValue() == types[0])
					{
						list.setSelectedIndex(index);
					}
				}
				// Colour and width are read only when the type matches a preset; otherwise
				// defaults are shown.
				if (list.getSelectedIndex() != -1)
				{
					strokeColor.setColor(getStrokeColor());
					fillColor.setColor(getBackgroundColor());
					// The inverse mapping is truncated to an int; e.g. width 7.5 on a 0-100 slider
					// gives 37.5, shown as 37.
					final int sliderValue = (int)sliderToWidthFunction.evaluateInverse(getStrokeWidth());
					width.setValue(sliderValue);
				}
				else
				{
					strokeColor.setColor(Color.black);
					fillColor.setColor(Color.white);
					width.setValue(0);
				}
				
				// Style controls are enabled only while a preset type is selected.
				strokeColor.setEnabled(list.getSelectedIndex() != -1);
				fillColor.setEnabled(list.getSelectedIndex() != -1);
				width.setEnabled(list.getSelectedIndex() != -1);
			}
			finally
			{
				--adjusting;
			}
		}
	}
//	 end class DetailedPanel
	
	LocalizedCheckBox checkBox = new LocalizedCheckBox("");
	LocalizedCheckBox switchButton = new LocalizedCheckBox("");
	LocalizedLabel bubbleLabel = new LocalizedLabel("PixieTextBoxEditor.BubbleCheckBox");
	LocalizedButton editButton = new LocalizedButton("PixieTextBoxEditor.EditButton");
	DetailedPanel detailedPanel;
	ModalUIControls modalControls = new ModalUIControls();
	
	//
	// MultipanelTextBoxEditor()
	//
	
	public MultipanelTextBoxEditor(final ApplicationFrame<?> frame, final boolean useScrollPanes, final boolean supportOpaqueTextBackground)
	{
		super(frame, useScrollPanes, supportOpaqueTextBackground);
		// The inner panel is created after super returns, as it needs this editor instance.
		detailedPanel = new DetailedPanel();
		checkBox.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.BubbleCheckBoxTip"));
		switchButton.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.BubbleCheckBoxTip"));
		editButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent e)
				{
					showSubpanel();
				}
			});
		// Shared by the compact check box and switch; setBubbleActive gets the state of whichever
		// one fired.
		final ActionListener buttonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				final JCheckBox src = (JCheckBox)e.getSource();
				try
				{
					setBubbleActive(src.isSelected());
				}
				catch (LockedException ex)
				{
					ex.printStackTrace();
				}
			}
		};
		checkBox.addActionListener(buttonListener);
		switchButton.addActionListener(buttonListener);
		switchButton.setUI(new SwitchButtonUI());
		// The check box and a separate label form row 0; the second variant, a label with a
		// switch, is used in touch-screen mode. Both variants have the edit button, which opens
		// the detailed panel.
		final Editor.SplitCheckBox split = new Editor.SplitCheckBox(checkBox, null, "PixieTextBoxEditor.BubbleCheckBox", null);
		modalControls.addControls(split.checkBox, split.label, false, editButton, 0);
		modalControls.addControls(bubbleLabel, switchButton, false, editButton, UIPreference.Mode.touchScreen, 0);
	}
	
	private void showSubpanel()
	{
		showSubpanel(detailedPanel, "PixieTextBoxEditor.SubpanelTitle");
	}
	
	/**
	 * Only while the detailed panel is visible are actions merged and hooked; in every case the
	 * call then waits for each executed action before returning.
	 */
	protected Action[] execute(final Vector<Action> actions, final DocumentNode[] postSelection) throws LockedException
	{
		if (actions.size() > 0 && detailedPanel.isShowing())
		{
			// merge several actions into one so the hook below covers them all
			if (actions.size() > 1)
			{
				final DocumentEditor docEditor = getDocumentEditor();
				final Action[] array = actions.toArray(new Action[actions.size()]);
				// The combined action gets a fresh context from the action manager, then replaces
				// the originals in the caller's vector.
				final CombinedAction unifiedAction = new CombinedAction(docEditor.getActionManager().newActionContext(), array);
				actions.removeAllElements();
				actions.add(unifiedAction);
			}

			// create a post-completion hook to return to the panel.
			final Action action = actions.get(0);
			final DocumentEditor docEditor = getDocumentEditor();
			// The hook is registered on the single remaining action, so the subpanel reopens once
			// after the whole edit completes.
			docEditor.getActionManager().addActionHook(action, new ActionHook()
			{
				public void run(final Action.ActionContext context, final Action action)
				{
					showSubpanel();
				}
			});
		}
		final Action[] executedActions = super.execute(actions, postSelection);
		for (Action action : executedActions)
		{
			try
			{
				// Blocks until each action finishes; an error is printed and the loop goes on to
				// the next action.
				getDocumentEditor().getActionManager().waitForAction(action.getActionID());
			}
			catch (ActionHandler.ActionErrorException e)
			{
				e.printStackTrace();
			}
		}
		return executedActions;
	}
	
	public void updateObjectMenu(final JMenu objectMenu)
	{
		final DocumentNode[] selected = getSelectionModel().getLeafObjects();
		for (int i = 0; i < selected.length; ++i)
		{
			if (!VisualMemberUtils.isTextBubble(selected[i]))
				return;
		}
	}
	
	public JComponent[][] getComponents()
	{
		return modalControls.getComponents();
	}
	
	/**
	 * True when any selected text box has a type other than plain or scroll pane; an empty
	 * selection gives false.
	 */
	protected boolean isBubbleActive()
	{
		final int[] types = getTextBoxTypes();
		boolean bubblesPresent = false;
		for (int index = 0; index < types.length; ++index)
		{
			if (types[index] != TYPE_PLAIN && types[index] != TYPE_SCROLL_PANE)
			{
				bubblesPresent = true;
			}
		}
		return bubblesPresent;
	}
	
	public void updateComponents()
	{
		adjusting++;
		try
		{
			// The compact controls are set inside the adjusting block; the panel's own update
			// nests inside it.
			checkBox.setSelected(isBubbleActive());
			switchButton.setSelected(isBubbleActive());
			detailedPanel.updateComponents();
		}
		finally
		{
			adjusting--;
		}
	}
}
