/*
 * Edits the stroke of the current selection through two views: a compact inspector row (an on/off
 * checkbox or a plain label, a color well, an edit button and a width slider) and a DetailedPanel
 * subpanel with stroke type, width, dash length, wave size, pen angle, join, cap, color and
 * opacity. User changes flow from Swing listeners into setters inherited from StrokeEditor, mostly
 * tagged with eventKey. updateComponents pulls the selection's state into the compact controls and
 * then calls DetailedPanel.load() to refresh the subpanel. The outer class and DetailedPanel each
 * keep their own adjustingControls counter. While a counter is above zero, controls are being set
 * from the model, and that view's listeners ignore the events this causes.
 */
package com.t4l.editor.gui;

import com.t4l.awt.HasInnerStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.ColorWell;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;
import com.t4l.visual.action.ExtractStrokeAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Basic stroke editor for BasicStroke */
public class BasicStrokeEditor extends StrokeEditor
{
	/**
	 * Raised by updateComponents while it pushes model values into the compact controls, so the
	 * outer listeners do not write those values back as edits.
	 */
	int adjustingControls = 0;
	
	protected LocalizedButton editButton;
	protected LocalizedCheckBox checkbox;
	protected LocalizedLabel label, sliderLabel;
	protected LocalizedMenuItem extractStroke;
	protected ColorWell colorWell = new ColorWell(Color.black);
	/**
	 * Covers widths from 0.2 to 20. updateComponents never passes it a value below 0.2.
	 */
	protected FloatSlider slider = new FloatSlider(0.2f, 20.0f);
	
	/**
	 * Supplies the text key for both the checkbox and the label. It is called from the
	 * constructor, so an override must not depend on subclass fields, which are not yet
	 * initialized then.
	 */
	protected String getStrokeLabelKey()
	{	return("STROKE_LABEL");
	}
	
	/**
	 * Handles only the extract-stroke menu item, delegating to the inherited extractStroke().
	 */
	ActionListener menuItemListener = new ActionListener()
	{	public void actionPerformed(ActionEvent e)
		{ Object src = e.getSource();
			if (src == extractStroke)
			{	extractStroke();	
			}
		}
	};
	
	/**
	 * Adds the extract item only when the editor was built with includeExtractMenuItem and the
	 * selection yields at least one stroked shape.
	 */
	@Override
	public void updateObjectMenu(JMenu objectMenu) 
	{	if (includeExtractMenuItem && shouldShowMenuItem())
		{	objectMenu.add(extractStroke);
		}
	}
	
	/** This method is called to ask if the extract stroke menu item should be shown */
	protected boolean shouldShowMenuItem()
	{	return(ExtractStrokeAction.isolateStrokedShapes(getSelection(), false).length > 0);
	}
	
	/**
	 * lastValue drops change events that repeat the slider's current integer value. It starts at
	 * -1 so the first event always passes.
	 */
	ChangeListener changeListener = new ChangeListener()
	{	int lastValue = -1;
	
		public void stateChanged(ChangeEvent e)
		{ Object src = e.getSource();
		
			if (src == slider)
			{ if (slider.getValue() == lastValue)
				{	return;
				}
				// Recorded before the adjustingControls check, so lastValue also follows
				// programmatic changes made during updateComponents.
				lastValue = slider.getValue();
			}
			
			if (adjustingControls > 0) return;
			
			if (src == slider)
			{	setStrokeWidth(slider.getFloatValue(), eventKey);
			}
		}
	};
	
	/**
	 * Routes the compact controls: the checkbox switches the stroke on or off, the color well sets
	 * the paint, and the edit button opens the detailed subpanel.
	 */
	ActionListener actionListener = new ActionListener()
	{	public void actionPerformed(ActionEvent e)
		{	if (adjustingControls > 0) return;
		
			Object src = e.getSource();
			if (src == checkbox)
			{ setStrokeActive(checkbox.isSelected());	
			}
			else if (src == colorWell)
			{	setStrokePaint(colorWell.getColor(), eventKey);
			}
			else if (src == editButton)
			{	detailedPanel.load();	
				showSubpanel(detailedPanel, "STROKE_DISPLAY_NAME");
			}
		}
	};
	
	/**
	 * A single instance, created with the editor and reused each time the edit button is pressed.
	 */
	DetailedPanel detailedPanel = new DetailedPanel();
			
	class DetailedPanel extends JPanel
	{ 
		private static final long serialVersionUID = 1L;
		/**
		 * The combo boxes hold LocalizedLabel instances as items, and the listeners compare the
		 * selected item to these fields by reference.
		 */
		LocalizedComboBox styleComboBox;
		LocalizedLabel plainButton = new LocalizedLabel("STROKE_SIMPLE_BUTTON");
		LocalizedLabel dashedButton = new LocalizedLabel("STROKE_DOTTED_BUTTON");
		LocalizedLabel stylusButton = new LocalizedLabel("STROKE_MODERN_BUTTON");
		LocalizedLabel waveButton = new LocalizedLabel("STROKE_WAVE_BUTTON");
		LocalizedComboBox joinComboBox, capComboBox;
		/**
		 * This width slider is separate from the outer one but has the same 0.2 to 20 range. Both
		 * write through setStrokeWidth.
		 */
		FloatSlider slider = new FloatSlider(0.2f, 20.0f);

		LocalizedLabel roundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");
		LocalizedLabel miterButton = new LocalizedLabel("STROKE_MITER_BUTTON");
		LocalizedLabel bevelButton = new LocalizedLabel("STROKE_BEVEL_BUTTON");
		LocalizedLabel capLabel = new LocalizedLabel("STROKE_CAP_BUTTON");
		LocalizedLabel capButtButton = new LocalizedLabel("STROKE_NONE_BUTTON");
		LocalizedLabel capSquareButton = new LocalizedLabel("STROKE_SQUARE_BUTTON");
		LocalizedLabel capRoundButton = new LocalizedLabel("STROKE_ROUND_BUTTON");

		LocalizedRadioButton onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");
		LocalizedRadioButton offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");
  
		/**
		 * The listener divides by 2.5 to get the wave length, so 10..100 maps to 4..40; for
		 * example, 50 gives 20. load() applies the inverse.
		 */
		LocalizedSlider waveLengthSlider = new LocalizedSlider(10, 100);
		/**
		 * The listener divides by 5, so 1..100 maps to amplitudes 0.2..20; for example, 10 gives
		 * 2.
		 */
		LocalizedSlider waveAmplitudeSlider = new LocalizedSlider(1, 100);

		LocalizedLabel dashLabel = new LocalizedLabel("STROKE_DOT_LENGTH_LABEL");
		/**
		 * The listener divides by 10, so 2..300 maps to dash lengths 0.2..30; for example, 25
		 * gives 2.5.
		 */
		LocalizedSlider dashSlider = new LocalizedSlider(2, 300);

		AnglePanel anglePanel = new AnglePanel(false, true, false);

		LocalizedLabel 
			typeLabel = new LocalizedLabel("STROKE_TYPE_LABEL");
		LocalizedLabel widthLabel = new LocalizedLabel("STROKE_WIDTH_LABEL");
		LocalizedLabel joinLabel = new LocalizedLabel("STROKE_JOIN_LABEL");
		LocalizedLabel penLabel = new LocalizedLabel("STROKE_PEN_ANGLE_LABEL");
		LocalizedLabel lengthLabel = new LocalizedLabel("STROKE_WAVE_LENGTH_LABEL");
		LocalizedLabel amplitudeLabel = new LocalizedLabel("STROKE_WAVE_AMPLITUDE_LABEL");

		LocalizedLabel colorLabel = new LocalizedLabel("STROKE_COLOR_LABEL");
		LocalizedLabel transparencyLabel = new LocalizedLabel("STROKE_OPACITY_LABEL");
		LocalizedLabel onLabel = new LocalizedLabel("STROKE_LABEL");
		ColorWell colorWell = new ColorWell(Color.black);
		/**
		 * Spans 0..255, the same range as Color.getAlpha(), which load() writes into it directly.
		 */
		LocalizedSlider transparencySlider = new LocalizedSlider(0, 255);
	
		/**
		 * After any handled action, this listener calls load() to re-read the model and show the
		 * rows for the resulting stroke type. load() raises this panel's counter, so the selection
		 * events it fires are ignored here.
		 */
		ActionListener actionListener = new ActionListener()
		{ public void actionPerformed(ActionEvent e)
			{ if (adjustingControls > 0) return;
			
				Object src = e.getSource();
				
				// Both radio buttons report here, and onButton's state decides. This works because
				// the two buttons are in one ButtonGroup.
				if (src == onButton || src == offButton)
				{	setStrokeActive(onButton.isSelected());
				}
				else if (src == styleComboBox)
				{ Object sel = styleComboBox.getSelectedItem();
					// A selection matching none of these items changes nothing, but load() still
					// runs afterwards.
					if (sel == plainButton)
					{	setStrokeType(SetStrokeAction.StrokeType.PLAIN);
					}
					else if (sel == dashedButton)
					{	setStrokeType(SetStrokeAction.StrokeType.DASHED);
					}
					else if (sel == stylusButton)
					{ setStrokeType(SetStrokeAction.StrokeType.MODERN);
					}
					else if (sel == waveButton)
					{ setStrokeType(SetStrokeAction.StrokeType.WAVE);
					}
				}
				else if (src == joinComboBox)
				{ Object sel = joinComboBox.getSelectedItem();
					if (sel == bevelButton)
					{	setJoinType(BasicStroke.JOIN_BEVEL);
					}
					else if (sel == miterButton)
					{	setJoinType(BasicStroke.JOIN_MITER);
					}
					else if (sel == roundButton)
					{	setJoinType(BasicStroke.JOIN_ROUND);
					}
				}
				else if (src == capComboBox)
				{ Object sel = capComboBox.getSelectedItem();
					if (sel == capButtButton)
					{	setCapType(BasicStroke.CAP_BUTT);
					}
					else if (sel == capRoundButton)
					{	setCapType(BasicStroke.CAP_ROUND);
					}
					else if (sel == capSquareButton)
					{	setCapType(BasicStroke.CAP_SQUARE);
					}
				}
				else if (src == colorWell)
				{ setStrokePaint(colorWell.getColor(), eventKey);
				}
				
				load();
			}
		};
		
		/**
		 * lastValues keeps the last integer seen per JSlider source, so repeated events with an
		 * unchanged value are dropped. Sources that are not JSlider instances skip this check.
		 */
		ChangeListener changeListener = new ChangeListener()
		{ Hashtable<Object, Integer> lastValues = new Hashtable<Object, Integer>();
		
			public void stateChanged(ChangeEvent e)
			{ Object src = e.getSource();
				
				if (src instanceof JSlider)
				{ Integer lastValue = lastValues.get(src);
					if (lastValue != null && lastValue.intValue() == ((JSlider) src).getValue())
					{	return;
					}
					lastValues.put(src, Integer.valueOf(((JSlider) src).getValue()));
				}
				
				// This refers to DetailedPanel's own counter, which load() raises, not the outer
				// editor's counter.
				if (adjustingControls > 0) return;
			
				if (src == slider)
				{	setStrokeWidth(slider.getFloatValue(), eventKey);
				}
				else if (src == transparencySlider)
				{	setStrokeOpacity(transparencySlider.getValue(), eventKey);
				}
				else if (src == dashSlider)
				{ setDashSize(dashSlider.getValue() / 10f, eventKey);
				}
				else if (src == anglePanel)
				{	setCalligraphyAngle(anglePanel.getAngle(), eventKey);
				}
				else if (src == waveLengthSlider)
				{	setWaveLength(waveLengthSlider.getValue() / 2.5f, eventKey);
				}
				else if (src == waveAmplitudeSlider)
				{	float amplitude = ((float) waveAmplitudeSlider.getValue()) / 5.0f;
					setWaveAmplitude(amplitude, eventKey);
				}
			}
		};
		
		/**
		 * Shadows the outer adjustingControls. Every listener inside DetailedPanel sees this
		 * counter.
		 */
		int adjustingControls = 0;
		
		/**
		 * Installs the same two inherited listener kinds that the outer constructor installs for
		 * its own color well and slider, here on every continuously adjusted control.
		 */
		public DetailedPanel()
		{	installListeners(waveAmplitudeSlider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(slider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(waveLengthSlider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(dashSlider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(anglePanel, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(colorWell, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
			installListeners(transparencySlider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
		
			ButtonGroup group = new ButtonGroup();
			
			styleComboBox = new LocalizedComboBox();
			styleComboBox.setRenderer(Editor.getLabelCellRenderer());
			styleComboBox.addItem(plainButton);
			styleComboBox.addItem(dashedButton);
			styleComboBox.addItem(stylusButton);
			styleComboBox.addItem(waveButton);
			
			joinComboBox = new LocalizedComboBox();
			joinComboBox.setRenderer(Editor.getLabelCellRenderer());
			joinComboBox.addItem(roundButton);
			joinComboBox.addItem(miterButton);
			joinComboBox.addItem(bevelButton);
			
			capComboBox = new LocalizedComboBox();
			capComboBox.setRenderer(Editor.getLabelCellRenderer());
			capComboBox.addItem(capRoundButton);
			capComboBox.addItem(capButtButton);
			capComboBox.addItem(capSquareButton);
			
			// Makes the on and off buttons mutually exclusive.
			group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
						
			// The order of addRow calls sets the top-to-bottom order of rows in the panel.
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);

			layout.addRow(onLabel, new JComponent[] { onButton, offButton } );
			
			layout.addRow(typeLabel, styleComboBox, true);

			layout.addRow(widthLabel, slider, true);
			layout.addRow(dashLabel, dashSlider, true);

			layout.addRow(lengthLabel, waveLengthSlider, true);
			layout.addRow(amplitudeLabel, waveAmplitudeSlider, true);
			layout.addRow(getJSeparator(0), 0, true);

			layout.addRow(joinLabel, joinComboBox, false, 
				InspectorGridBagLayout.bundle(capLabel, capComboBox));
			layout.addRow(penLabel, anglePanel, false);
			layout.addRow(getJSeparator(0), 0, true);

			layout.addRow(colorLabel, colorWell, false);
			layout.addRow(transparencyLabel, transparencySlider, true);
			
			// Rows that only apply to some stroke types start hidden. load() reveals the ones that
			// match the current stroke.
			setDashedControlsVisible(false);
			setWaveControlsVisible(false);
			setCalligraphyControlsVisible(false);
			setCapAndJoinControlsVisible(false);
			
			// Listeners are attached only after items are added. Adding the first item to an empty
			// JComboBox selects it and fires an action, and this order keeps that from calling the
			// setters during construction.
			styleComboBox.addActionListener(actionListener);
			joinComboBox.addActionListener(actionListener);
			capComboBox.addActionListener(actionListener);
			
			slider.addChangeListener(changeListener);
			dashSlider.addChangeListener(changeListener);
			
			anglePanel.addChangeListener(changeListener);
			
			waveAmplitudeSlider.addChangeListener(changeListener);
			waveLengthSlider.addChangeListener(changeListener);
			
			onButton.addActionListener(actionListener);
			offButton.addActionListener(actionListener);

			transparencySlider.addChangeListener(changeListener);
			
			colorWell.addActionListener(actionListener);
			
			setOpaque(false);
		}
	
		/**
		 * Hides or shows the color and opacity rows. load() hides them when the paint is not a
		 * plain Color.
		 */
		private void setPaintControlsVisible(boolean visible)
		{	colorLabel.setVisible(visible);
			colorWell.setVisible(visible);
			
			transparencyLabel.setVisible(visible);
			transparencySlider.setVisible(visible);
		}
		
		private void setCapAndJoinControlsVisible(boolean visible)
		{	joinLabel.setVisible(visible);
			joinComboBox.setVisible(visible);
			
			capLabel.setVisible(visible);
			capComboBox.setVisible(visible);
		}
		
		private void setCalligraphyControlsVisible(boolean visible)
		{	penLabel.setVisible(visible);
			anglePanel.setVisible(visible);
		}
	
		private void setWaveControlsVisible(boolean visible)
		{	lengthLabel.setVisible(visible);
			waveLengthSlider.setVisible(visible);
			amplitudeLabel.setVisible(visible);
			waveAmplitudeSlider.setVisible(visible);
		}
	
		private void setDashedControlsVisible(boolean visible)
		{	dashLabel.setVisible(visible);
			dashSlider.setVisible(visible);
		}
	
		/**
		 * Copies the model into the subpanel: on/off state, paint, stroke type and its parameters,
		 * join, cap and width. It also toggles row visibility by stroke type.
		 */
		public void load()
		{ adjustingControls ++;
		
			final boolean on = isStrokeActive();
			onButton.setSelected(on);
			offButton.setSelected(!on);
			// The enabled state is applied through a Runnable handed to MiscAWT.invokeLater. on is
			// final so the Runnable can capture it.
			MiscAWT.invokeLater(new Runnable()
			{ public void run()
				{ MiscAWT.setEnabled(DetailedPanel.this, on,
						new Component[] { onButton, offButton, onLabel });
				}
			});

			Paint paint = getStrokePaint();
			// Only a Color can be shown in the well and slider, so other Paint types hide those
			// rows instead.
			if (paint instanceof Color)
			{ Color color = (Color) paint;
			int a = color.getAlpha();
				transparencySlider.setValue(a);
				colorWell.setColor((Color) paint);
				
				setPaintControlsVisible(true);
			}
			else
			{	setPaintControlsVisible(false);			
			}
						
			// Wrapper strokes are unwrapped once, so the controls describe the inner stroke.
			Stroke stroke = getStroke();
			if (stroke instanceof HasInnerStroke)
			{	stroke = ((HasInnerStroke) stroke).getInnerStroke();
			}
			
			// These defaults are used when the stroke is none of the handled types. Join and cap
			// also keep them for a ModernStroke.
			float width = 2.0f;
			int join = BasicStroke.JOIN_BEVEL;
			int cap = BasicStroke.CAP_BUTT;

			if (stroke instanceof BasicStroke)
			{	setCapAndJoinControlsVisible(true);
				setCalligraphyControlsVisible(false);
				setWaveControlsVisible(false);
			
				BasicStroke basicStroke = (BasicStroke) stroke;
				
				width = basicStroke.getLineWidth();
				join = basicStroke.getLineJoin();
				cap = basicStroke.getEndCap();
				
				float[] dashArray = basicStroke.getDashArray();
				// A null dash array means a solid line, shown as the plain type.
				if (dashArray == null)
				{	styleComboBox.setSelectedItem(plainButton);
					setDashedControlsVisible(false);
				}
				else
				{	setDashedControlsVisible(true);
					styleComboBox.setSelectedItem(dashedButton);
					// Only the first dash entry is shown, scaled by 10, rounded and clamped to
					// 2..300. For example, 4.0 becomes 40, and 50.0 would become 500, clamped to
					// 300.
					dashSlider.setValue(Math.max(dashSlider.getMinimum(), Math.min(dashSlider.getMaximum(),
						(int) (dashArray[0] * 10 + 0.5f) )));
				}
			}
			else if (stroke instanceof ModernStroke)
			{	setDashedControlsVisible(false);
				setCapAndJoinControlsVisible(false);
				setCalligraphyControlsVisible(true);
				setWaveControlsVisible(false);
				styleComboBox.setSelectedItem(stylusButton);
				
				ModernStroke modernStroke = (ModernStroke) stroke;
				width = modernStroke.width;
				
				anglePanel.setAngle(modernStroke.angle);
			}			
			else if (stroke instanceof WaveStroke)
			{	setDashedControlsVisible(false);
				setCapAndJoinControlsVisible(true);
				setCalligraphyControlsVisible(false);
				setWaveControlsVisible(true);
				styleComboBox.setSelectedItem(waveButton);
				
				join = ((WaveStroke) stroke).getLineJoin();
				cap = ((WaveStroke) stroke).getEndCap();				
				
				WaveStroke waveStroke = (WaveStroke) stroke;
				// The inverse of the listener's division by 2.5, rounded. For example, a length of
				// 20 gives 50.5, truncated to 50.
				waveLengthSlider.setValue((int) (waveStroke.getWaveLength() * 2.5 + 0.5));
				waveAmplitudeSlider.setValue((int) (waveStroke.getWaveAmplitude() * 5 + 0.5f));		
				
				width = waveStroke.getLineWidth();
			}
			
			// A join value outside these three constants leaves the combo box selection unchanged.
			// The cap selection below works the same way.
			if (join == BasicStroke.JOIN_BEVEL)
			{ joinComboBox.setSelectedItem(bevelButton);
			}
			else if (join == BasicStroke.JOIN_MITER)
			{ joinComboBox.setSelectedItem(miterButton);
			}
			else if (join == BasicStroke.JOIN_ROUND)
			{ joinComboBox.setSelectedItem(roundButton);
			}
			
			
			if (cap == BasicStroke.CAP_BUTT)
			{ capComboBox.setSelectedItem(capButtButton);
			}
			else if (cap == BasicStroke.CAP_ROUND)
			{ capComboBox.setSelectedItem(capRoundButton);
			}
			else if (cap == BasicStroke.CAP_SQUARE)
			{ capComboBox.setSelectedItem(capSquareButton);
			}
			
			// Widths below the slider minimum are raised to it. For example, 0.0 is shown as 0.2.
			if (width < slider.getFloatMinimum())
			{	slider.setFloatValue(slider.getFloatMinimum());
			}
			else
			{	slider.setFloatValueSafely(width);
			}
			
			adjustingControls --;
		}
	}
		
	/**
	 * Set once by the constructor. includeExtractMenuItem is read in updateObjectMenu, and the
	 * other two in addToInspector.
	 */
	boolean includeWidth, includeEditButton, includeExtractMenuItem;
	
	/** Creates a simple stroke editor with {@link VisualCanvasPanel#MOVE_MODE}*/
	public BasicStrokeEditor(ApplicationFrame frame)
	{	this(frame, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.MOVE_MODE});
	}
	
	/** Creates a simple stroke editor for shapes. If showForNewShapes is true than 
	 * stroke options for new shapes are also shown. */
	public BasicStrokeEditor(ApplicationFrame frame, boolean showForNewShapes) 
	{	this(frame, showForNewShapes ? new ScrollablePreview.WorkspaceMode[] 
	  { ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.SHAPE_MODE,
		VisualCanvasPanel.FREEHAND_MODE, VisualCanvasPanel.POLYGON_MODE}
			: new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE });
	}
	
	/** Creates a simple stroke editor with only given workspace modes */
	public BasicStrokeEditor(ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] workspaceModes)
	{	this(frame, workspaceModes, true, true, true);
	}
	
	/** Creates a simple stroke editor */
	public BasicStrokeEditor(ApplicationFrame frame, boolean includeEditButton, 
			boolean includeWidth, boolean includeExtractMenuItem)
	{	this(frame, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.MOVE_MODE},
			includeEditButton, includeWidth, includeExtractMenuItem);
	}
	
	/** Creates a simple stroke editor with only given workspace modes */
	public BasicStrokeEditor(ApplicationFrame frame, ScrollablePreview.WorkspaceMode[] workspaceModes, 
			boolean includeEditButton, boolean includeWidth, boolean includeExtractMenuItem)
	{ super(frame, workspaceModes);
	
		// All other constructors end up here. The two-argument and four-argument forms pass true
		// for all three flags or use the move-mode defaults.
		this.includeWidth = includeWidth;
		this.includeEditButton = includeEditButton;
		this.includeExtractMenuItem = includeExtractMenuItem;
	
		editButton = new LocalizedButton("STROKE_EDIT_BUTTON");
		// The checkbox and label share one key. updateComponents shows exactly one of them.
		checkbox = new LocalizedCheckBox(getStrokeLabelKey());
		label = new LocalizedLabel(getStrokeLabelKey());
		checkbox.setToolTipText(new LocalizedString.Basic(getCheckboxToolTipKey()));
		
		sliderLabel = new LocalizedLabel(getWidthSliderLabelKey());
		extractStroke = new LocalizedMenuItem(getExtractStrokeMenuItemKey());
		
		colorWell.setToolTipText(new LocalizedString.Basic("STROKE_COLOR_CHOICE_TIP"));
		editButton.setToolTipText(new LocalizedString.Basic("STROKE_EDIT_TIP"));
		
		// The color well and slider get the inherited event-key and action-buffering listeners
		// before their own listeners are added.
		installEventKeyListeners(colorWell);
		installEventKeyListeners(slider);

		installActionBufferingListeners(colorWell);
		installActionBufferingListeners(slider);

		// The checkbox, color well and edit button share actionListener, which tells them apart by
		// event source.
		editButton.addActionListener(actionListener);
		extractStroke.addActionListener(menuItemListener);
      slider.addChangeListener(changeListener);
		colorWell.addActionListener(actionListener);
		checkbox.addActionListener(actionListener);
	}
	
	/**
	 * Subclasses can override this and the next two methods to change the width label, menu item
	 * and tooltip keys.
	 */
	protected String getWidthSliderLabelKey()
	{	return("STROKE_WIDTH_LABEL");
	}
	
	protected String getExtractStrokeMenuItemKey() 
	{	return("STROKE_EXTRACT_MENU");
	}

	protected String getCheckboxToolTipKey()
	{	return("STROKE_COLOR_CHECKBOX_TIP");
	}
	
	/**
	 * Re-reads the width slider tooltip from Strings.DEFAULT each time the locale changes.
	 */
	@Override
	public void updateEditorLocale(Locale locale) 
	{	super.updateEditorLocale(locale);
		slider.setToolTipText(Strings.DEFAULT.get("StrokeEditor.WidthSliderTip"));
	}
	
	/**
	 * Refreshes the compact row from the selection. The counter is released in finally, so an
	 * exception cannot leave the outer listeners muted.
	 */
	@Override
	public void updateComponents() 
	{	adjustingControls++;
	
		try
		{	if (canStrokeBeDisabled())
			{	checkbox.setVisible(true);
				label.setVisible(false);
			}
			else
			{	checkbox.setVisible(false);
				label.setVisible(true);
			}
			
			boolean active = isStrokeActive();
			checkbox.setSelected(active);
			
			// The color well stays enabled even when the stroke is off, but the width slider is
			// enabled only while the stroke is active.
			colorWell.setEnabled(true);
			slider.setEnabled(active);
			
			Paint paint = getStrokePaint();
			// Keeps the slider's preferred height but fixes its preferred width at 50.
			Dimension d = slider.getPreferredSize();
			d.width  = 50;
			slider.setPreferredSize(d);
			
			if (paint instanceof Color)
			{	colorWell.setColor((Color) paint);
				colorWell.setVisible(true);
			}
			else
			{	colorWell.setVisible(false);			
			}
		
			float width = getStrokeWidth();
			// Widths below 0.2 are shown at 0.2. For example, a width of 0 appears as 0.2.
			slider.setFloatValueSafely(Math.max(0.2f, width));		
		}
		finally
		{	adjustingControls--;	
		}
		
		// Called after the outer counter is released. DetailedPanel guards its own updates with
		// its own counter.
		detailedPanel.load();
		
		// Extraction is disabled when the stroke is off or the leading selection carries multiple
		// strokes.
		boolean isGroup = getSelectionModel().getLeadingSelection() instanceof HasMultipleStrokes;
		
		extractStroke.setEnabled(isStrokeActive() && !isGroup); 
	}
	
	/**
	 * Returns the compact controls as two rows: the identity, color and edit controls, then the
	 * width label and slider.
	 */
	@Override
	public JComponent[][] getComponents() 
	{	return new JComponent[][]  
			{	{	checkbox, label,  colorWell, editButton },			
				{	sliderLabel, slider }
			};
	}
	
	/**
	 * Uses the checkbox or the label, whichever updateComponents left visible, as the row's
	 * identifier. The edit button and width row are added only when their flags are set.
	 */
	@Override
	public boolean addToInspector(InspectorLayout layout)
	{	JComponent id;
		if (checkbox.isVisible())
		{	id = checkbox;
		}
		else
		{	id = label;
		}
		
		if (includeEditButton)
		{	layout.addRow(id, colorWell, false, editButton);
		}
		else
		{	layout.addRow(id, colorWell, false);
		}
		
		if (includeWidth)
		{	layout.addRow(sliderLabel, slider, true);
		}
		return(true);
	}

	/**
	 * Returning false shows a plain label instead of the on/off checkbox.
	 */
	protected boolean canStrokeBeDisabled() 
	{	return(true);
	}
}
