/*
 * Builds the color palette panel for a color editor: a color well, the editor's eyedropper and
 * color-dialog buttons, an optional custom component, and a clickable grid of swatches. The well
 * and the grid each register an observer on the editor's observable paint, so every paint change
 * redraws the well and selects the grid cell, as long as the paint is a Color. A swatch chosen in
 * the grid goes back to the editor through setPaint, tagged with the event key that a mouse press
 * sets and the matching release clears. Inner classes read the outer editor field while they are
 * being constructed, so that field must be set before they are created.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorGrid;
import com.t4l.swing.ColorPalette;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * The default color palette for a color editor.  
 *
 */
public class DefaultGridPalette extends JPanel implements Localizable {
	
	private static final long serialVersionUID = 1L;
	/** The EditorColorWell used in this palette. */
	EditorColorWell colorWell;
	/** The EditorColorPalette used in this palette. */
	EditorColorPalette colorPalette;
	/** The editor this palette builds on. */
	AbstractColorObservableEditor editor;
	
	/** The EditorColorWell class in this palette. */
	class EditorColorWell extends JPanel {
		private static final long serialVersionUID = 1L;
		boolean clickable = false;
		
		Paint myColor;
		/** Basic constructor. */
		public EditorColorWell(Paint c) {
			super();
			myColor = c;
			// Non-Color paints are ignored, so the well keeps its last Color until a Color paint
			// arrives.
			editor.getObservable().addObserver(new Observer() {
				public void update(Observable observable, Object obj) {
					Paint c = ((PaintObservable) observable).getPaint();
					// Can't do anthing with the paint if it's not a Color
					if (c instanceof Color) {
						updateColor((Color) c);
					}
				}
			});
		}
		
		private void updateColor(Color c) {
			myColor = c;
			repaint();
		}
		
		/** Returns the color of the color well. */
		public Paint getColor() {
			return myColor;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = this.getWidth();
			int h = this.getHeight();
			// A 1-pixel margin on every side; with a 20x20 well the fill and outline share the
			// rectangle at (1,1) sized 17x17, so the outline ends at pixel 18, inside the
			// component.
			Insets i = new Insets(1, 1, 1, 1);
			Graphics2D g2 = (Graphics2D) g;
			Composite oldComposite = g2.getComposite();
			// fill the well with the color
			g2.setPaint(this.getColor());
			g2.fillRect(i.left, i.top, w - 1 - i.left - i.right, h - 1 - i.top - i.bottom);
			// outline with gray
			g2.setColor(Color.darkGray);
			g2.drawRect(i.left, i.top, w - 1 - i.left - i.right, h - 1 - i.top - i.bottom);
			// restore old stuff
			g2.setComposite(oldComposite);
		}
	}
	
	/** The EditorColorPalette class in this palette. */
	class EditorColorPalette extends JPanel implements ColorPalette {
		private static final long serialVersionUID = 1L;
		ColorGrid grid;
		
		MouseListener mouseListener = new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// don't care
			}
			
			// The press timestamp becomes the event key, so every grid action fired before the
			// release shares one key when it reaches the editor.
			public void mousePressed(MouseEvent e) {
				editor.getObservable().setEventKey(Long.valueOf(e.getWhen()));
			}
			
			public void mouseReleased(MouseEvent e) {
				editor.getObservable().setEventKey(null);
			}
			
			public void mouseEntered(MouseEvent e) {
				// don't care
			}
			
			public void mouseExited(MouseEvent e) {
				// don't care
			}
			
		};
		
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ColorGrid cg = (ColorGrid) e.getSource();
				Color newColor = cg.getColor();
				// The color goes to the editor with whatever key is current: the press timestamp
				// during a mouse gesture, or null once the release has cleared it.
				editor.setPaint(newColor, editor.getObservable().getEventKey());
			}
		};
		
		public EditorColorPalette() {
			super(new GridBagLayout());
			// One hue per row for the first seven rows of the grid.
			float[] hues = new float[]{ 0.0f, 0.08f, 0.16f, 0.3333f, 0.5f, 0.666f, 0.83f };
			Color colors[][] = new Color[][]{
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ null, null, null, null, null, null, null },
					{ new Color(255, 242, 213), new Color(255, 228, 166), new Color(248, 212, 131), new Color(219, 175, 89), new Color(180, 137, 62), new Color(141, 100, 39), new Color(102, 66, 22) },
					{ new Color(255, 255, 255), new Color(218, 218, 218), new Color(182, 182, 182), new Color(145, 145, 145), new Color(109, 109, 109), new Color(72, 72, 72), new Color(0, 0, 0) }
			};
			// Seven evenly spaced positions from 0 to 1 in steps of 1/6, each giving a
			// saturation/brightness pair; column n of every hue row uses the nth pair.
			float[] sb1 = ColorGrid.getSBForY(0.0f);
			float[] sb2 = ColorGrid.getSBForY(1.0f / 6.0f);
			float[] sb3 = ColorGrid.getSBForY(2.0f / 6.0f);
			float[] sb4 = ColorGrid.getSBForY(3.0f / 6.0f);
			float[] sb5 = ColorGrid.getSBForY(4.0f / 6.0f);
			float[] sb6 = ColorGrid.getSBForY(5.0f / 6.0f);
			float[] sb7 = ColorGrid.getSBForY(6.0f / 6.0f);
			// Only the seven hue rows are computed; the last two rows keep their fixed browns and
			// grays, so the grid has nine rows of seven swatches.
			for (int row = 0; row < hues.length; row++) {
				colors[row][0] = new Color(Color.HSBtoRGB(hues[row], sb1[0], sb1[1]));
				colors[row][1] = new Color(Color.HSBtoRGB(hues[row], sb2[0], sb2[1]));
				colors[row][2] = new Color(Color.HSBtoRGB(hues[row], sb3[0], sb3[1]));
				colors[row][3] = new Color(Color.HSBtoRGB(hues[row], sb4[0], sb4[1]));
				colors[row][4] = new Color(Color.HSBtoRGB(hues[row], sb5[0], sb5[1]));
				colors[row][5] = new Color(Color.HSBtoRGB(hues[row], sb6[0], sb6[1]));
				colors[row][6] = new Color(Color.HSBtoRGB(hues[row], sb7[0], sb7[1]));
			}
			grid = new ColorGrid(colors, 10, 10) {
				private static final long serialVersionUID = 1L;
				// Refuses focus while the enclosing application frame has a text box in editing
				// mode, so the grid cannot pull focus from that text box.
				@Override
				public boolean isFocusable() {
					// not focusable while a text box is being edited
					Window w = SwingUtilities.getWindowAncestor(this);
					if (w instanceof ApplicationFrame && ((ApplicationFrame) w).isTextBoxInEditingMode()) {
						return false;
					}
					return super.isFocusable();
				}
				/** Nothing to block here. */
				@Override
				public void blockingFrame(boolean block) {
					

				}
				
			};
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = hues.length;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			this.add(grid, c);
			this.updatePreferredSize();
			grid.addMouseListener(this.mouseListener);
			// Keeps the selected swatch in step with the editor's current paint; as in the well,
			// non-Color paints are skipped.
			editor.getObservable().addObserver(new Observer() {
				public void update(Observable observable, Object obj) {
					Paint c = ((PaintObservable) observable).getPaint();
					// Can't do anthing with the paint if it's not a Color
					if (c instanceof Color) {
						updateColor((Color) c);
					}
				}
			});
			grid.addActionListener(this.actionListener);
			// The listener calls updatePreferredSize by its name string, so renaming that method
			// means changing this string too.
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<EditorColorPalette>(this, "updatePreferredSize"));
		}
		
		private void updatePreferredSize() {
			int _defaultWidth = 180;
			// The size is fixed at 180 pixels wide and 133 tall, or 120 tall when the UI
			// preference reports a small screen.
			int _defaultHeight = UIPreference.isSmallScreen() ? 120 : 133;
			Dimension d = new Dimension(_defaultWidth, _defaultHeight);
			setPreferredSize(d);
			setMinimumSize(d);
			// The constructor calls this method before the panel has a parent, so re-layout only
			// happens on later preference changes.
			if (getParent() != null) {
				getParent().invalidate();
				getParent().validate();
			}
		}
		
		public void addChangeListener(ChangeListener l) {
			grid.addChangeListener(l);
		}
		
		@Override
		public Color getColor() {
			return grid.getColor();
		}
		
		public void removeChangeListener(ChangeListener l) {
			grid.removeChangeListener(l);
		}
		
		/**
		 * The grid is not set directly; the observable is updated, and its observers then update
		 * both the grid and the well.
		 */
		@Override
		public void setColor(Color c) {
			editor.getObservable().setPaint(c);
		}
		
		private void updateColor(Color c){
			grid.setColor(c, false);
		}
	}
	
	/** Basic constructor.  Wires the actions to the UI. */
	public DefaultGridPalette(AbstractColorObservableEditor editor) {
		this.editor = editor;
		this.setLayout(new GridBagLayout());
		
		colorWell = new EditorColorWell(null);
		colorWell.setOpaque(false);
		
		colorPalette = new EditorColorPalette();
		colorPalette.setOpaque(false);
		
		this.setOpaque(false);
		
		this.installUI();
		// install the listeners in the editor
		editor.installListeners(colorPalette.grid,
		        EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY));
	}
	
	/** Creates the UI for the colorwell and the colorpalette. */
	protected void installUI() {
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = AbstractColorObservableEditor.normalInsets;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		innerPanel.add(colorWell, c);
		colorWell.setPreferredSize(new Dimension(20, 20));
		colorWell.setMinimumSize(new Dimension(20, 20));
		
		// The buttons sit at their preferred size, pinned to the top of their cells.
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTH;
		JComponent[] upper = new JComponent[2];
		upper[0] = editor.eyedropperButton;
		upper[1] = editor.colorDialogButton;
		for(JComponent jc : upper){
			innerPanel.add(jc, c);
			c.gridy++;
		}
		
		// The filler takes no vertical weight and no insets; it only occupies a row between the
		// buttons and the lower component.
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		fluff.setPreferredSize(new Dimension(1, 1));
		innerPanel.add(fluff, c);
		c.gridy++;
		
		c.insets = AbstractColorObservableEditor.normalInsets;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.SOUTH;
		JComponent lower = editor.getCustomComponent();
		// Without a custom component the last row of column 0 stays empty.
		if (lower != null) {
			innerPanel.add(lower, c);
		}
		
		c.gridx++;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		// REMAINDER makes the palette span every row of column 0, whatever the number of rows.
		c.gridheight = GridBagConstraints.REMAINDER;
		innerPanel.add(colorPalette, c);
		
		// The constraints object is reused, so each field changed earlier is reset here; the
		// insets remain the editor's normal insets set above. The inner panel stretches
		// horizontally but not vertically and sits at the bottom of its cell.
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.SOUTH;
		this.add(innerPanel, c);
	}
	
	/**
	 * Nothing in this panel is localized text, so a locale change needs no update.
	 */
	public void updateLocale(Locale l) {
		// nothing to do here
	}
}
