/*
 * Draws Swing buttons as rounded gradient pads with a centred, shadowed label, and manages their
 * pressed look itself rather than through the button model's pressed state. installUI attaches
 * static listener objects shared by every button. The mouse and space-key handlers select plain
 * buttons while they are held and call doClick on release, and the other listeners only repaint.
 * paint centres a pad of the preferred size and takes its border from static caches keyed by
 * background colour, using a darker one when selected. One SimpleTextBox per UI instance is reused
 * for both measuring and drawing the label.
 */
package com.t4l.plaf.mac;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.SimpleTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ButtonUI;

public class PadButtonUI extends ButtonUI {
	
	/**
	 * Repaints the source button whenever its model state changes.
	 */
	private static ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			repaint(e.getSource());
		}
	};
	
	/**
	 * For plain buttons, pressing space sets selected so that paint shows the darker pressed pad.
	 * Toggle buttons are left alone here so that their real selection is not disturbed.
	 */
	private static KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SPACE) {
				Object obj = e.getSource();
				if (obj instanceof AbstractButton && !(obj instanceof JToggleButton) && ((AbstractButton)obj).isEnabled()) {
					((AbstractButton)obj).setSelected(true);
				}
			}
		}
		
		// On release, plain buttons drop the pressed look, and every enabled button then clicks
		// once. For a toggle button, doClick is what flips its selection.
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_SPACE) {
				Object obj = e.getSource();
				if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
					if (!(obj instanceof JToggleButton)) {
						((AbstractButton)obj).setSelected(false);
					}
					((AbstractButton)obj).doClick();
				}
			}
		}
	};
	
	private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			repaint(e.getSource());
		}
	};
	
	private static ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			repaint(e.getSource());
		}
	};
	
	/**
	 * A single instance serves every button, so mouseDown and releaseClicked are shared across all
	 * buttons that use this UI.
	 */
	private static MouseInputListener mouseListener = new MouseInputAdapter() {
		boolean mouseDown = false;
		boolean mouseDragged = false;
		long releaseClicked;
		
		public void mousePressed(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
				if (!(obj instanceof JToggleButton)) {
					((AbstractButton)obj).setSelected(true);
				}
				((AbstractButton)obj).grabFocus();
				// mouseDown gates both the click on release and the pressed-look tracking in
				// mouseEntered and mouseExited.
				mouseDown = true;
			}
		}
		
		public void mouseDragged(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
				mouseDragged = true;
			}
		}
		
		// For example, if mouseReleased clicks at t=1000 and mouseClicked arrives at t=1004, then
		// 4 is not more than 300, so no second doClick happens.
		public void mouseClicked(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
				// Little hack to stop multiple clicked() events
				if (System.currentTimeMillis() - releaseClicked > 300) {
					((AbstractButton)obj).doClick();
				}
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
				AbstractButton b = ((AbstractButton)obj);
				if (!(b instanceof JToggleButton)) {
					b.setSelected(false);
				}
				// A click fires only if the press started on an enabled button and the pointer is
				// still inside it, so dragging out before releasing cancels the click.
				if (mouseDown && b.contains(e.getPoint())) {
					b.doClick();
					
					// Little hack to stop multiple clicked() events
					releaseClicked = System.currentTimeMillis();
				}
			}
			
			// Reset even when the source is disabled, so the next press starts clean.
			mouseDragged = false;
			mouseDown = false;
		}
		
		// While the mouse is held, leaving and re-entering the button turns the pressed look off
		// and back on, in step with the inside-only click rule.
		public void mouseEntered(MouseEvent e) {
			if (mouseDown) {
				Object obj = e.getSource();
				if (obj instanceof AbstractButton && !(obj instanceof JToggleButton) && ((AbstractButton)obj).isEnabled()) {
					((AbstractButton)obj).setSelected(true);
				}
			}
		}
		
		public void mouseExited(MouseEvent e) {
			if (mouseDown) {
				Object obj = e.getSource();
				if (obj instanceof AbstractButton && !(obj instanceof JToggleButton) && ((AbstractButton)obj).isEnabled()) {
					((AbstractButton)obj).setSelected(false);
				}
			}
		}
    };
	
    private static FocusListener focusListener = new FocusListener() {
    	public void focusGained(FocusEvent e) {
    	    repaint(e.getSource());
    	}
	
    	public void focusLost(FocusEvent e) {
    	    repaint(e.getSource());
    	}
    };
    
    /**
     * Event sources that are not Components are ignored.
     */
    private static void repaint(Object obj) {
    	if (obj instanceof Component) {
    		((Component)obj).repaint();
    	}
    }
	
	/**
	 * Borders cached by the unmodified background colour. The selected table maps that same key to
	 * the border made for background.darker().
	 */
	private static Hashtable paddedButtonTable = new Hashtable();
	private static Hashtable selectedPaddedButtonTable = new Hashtable();
	
	private FontRenderContext fontRenderContext;
	
	/**
	 * Static but reassigned by every constructor, so all instances paint with the hints set by the
	 * most recently created UI.
	 */
	private static RenderingHints renderingHints;
	
	Font defaultFont = new Font("Sans Serif", Font.PLAIN, 11);
	
	/**
	 * Compared against 1.39 in PaddedBorder to choose a half-pixel outline offset.
	 */
	public static final float version = SystemConfiguration.getJavaVersion();
	
	SimpleTextBox textBox = new SimpleTextBox("Sans Serif", 11, "Untitled", Color.black, true);
	
	/**
	 * The label is vertically centred. On Mac, both the drawing hints and the measuring context
	 * turn on antialiasing and fractional metrics; elsewhere both are off, so measured and drawn
	 * text agree.
	 */
	public PadButtonUI() {
		textBox.setFont(defaultFont);
		textBox.setVerticalAlignment(0.5f);
		
		renderingHints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		if (OSTricks.usingMac) {
			renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			
			fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);
		} else {
			renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			
			fontRenderContext = new FontRenderContext(new AffineTransform(), false, false);
		}
	}

	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	/**
	 * Empty text gives a fixed 20x20. Otherwise the measured text is rounded and padded: 40.3 by
	 * 13.6 becomes 40 by 14, then 66 by 21.
	 */
	public Dimension getPreferredSize(JComponent c) {
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton)c;
			
			// So we can measure text
			textBox.setFont(c.getFont());
			
			String s = b.getText();
			textBox.setText(s);
			
			if (s.length() == 0) {
				return new Dimension(20, 20);
			} else {
				int width = (int)(textBox.getWidth(fontRenderContext) + 0.5f);
				int height = (int)(textBox.getHeight(fontRenderContext) + 0.5f);
				
				Dimension d = new Dimension(width + 26, height + 7);
				
				return d;
			}
		} else {
			// Components that are not buttons report their own preferred size.
			return c.getPreferredSize();
		}
	}

	public void paint(Graphics graphics, JComponent c) {
		Graphics2D g = (Graphics2D)graphics;
		
		// Disabled buttons are drawn at half alpha; the old composite is restored at the end.
		Composite oldComposite = g.getComposite();
		if (!c.isEnabled()) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}
		
		RenderingHints oldHints = g.getRenderingHints();
		
		int w = c.getWidth();
		int h = c.getHeight();
		
		Dimension d = getPreferredSize(c);
		
		// The pad is centred in the component: a width of 100 with a preferred width of 66 gives x
		// = 17. A component narrower than the preferred size gets a negative offset.
		int x = (w - d.width) / 2;
		int y = (h - d.height) / 2;
		
		w = d.width;
		h = d.height;
		
		Color background = c.getBackground();
		if (background == null) {
			background = UIManager.getColor("Panel.background");
		}
		
		if (c.isOpaque()) {
			g.setColor(background);
			g.fillRect(x, y, w, h);
		}
		
		Border myBorder = (Border) paddedButtonTable.get(background);
		if (myBorder == null) {
			myBorder = getPaddedBorder(background);
			
			paddedButtonTable.put(background, myBorder);
		}
		
		if (c instanceof AbstractButton) {
			textBox.setText(((AbstractButton)c).getText());
			
			// Selected buttons, meaning pressed plain buttons or toggles that are on, get the
			// darker pad.
			if (((AbstractButton)c).isSelected()) {
				myBorder = (Border) selectedPaddedButtonTable.get(background);
				if (myBorder == null) {
					myBorder = getPaddedBorder(background.darker());
					
					selectedPaddedButtonTable.put(background, myBorder);
				}
			}
		}
		
		// The UI's hints replace the caller's hints only while the border and text are drawn.
		g.setRenderingHints(renderingHints);
		
		myBorder.paintBorder(c, g, x, y, w, h);
		
		textBox.setFont(c.getFont());
		textBox.setColor(Color.white);
		textBox.setBounds(x, y, w, h);
		
		// The white copy is drawn at y and the black copy one pixel higher, so a white edge shows
		// beneath the text. Empty text skips both passes.
		if (textBox.getTextLength() > 0) {
			// Shadow
			textBox.draw(g, false, false);
			textBox.setColor(Color.black);
			textBox.setBounds(x, y - 1, w, h);
			textBox.draw(g, false, false);
		}
		
		g.setRenderingHints(oldHints);
		
		g.setComposite(oldComposite);
	}

	/**
	 * Removes any border and forces defaultFont. The same shared listener objects are removed in
	 * uninstallUI.
	 */
	public void installUI(JComponent c) {
		c.setBorder(null);
		
		c.setFont(defaultFont);
		
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton)c;
			
			b.addChangeListener(changeListener);
			b.addPropertyChangeListener(propertyChangeListener);
			b.addItemListener(itemListener);
			b.addMouseListener(mouseListener);
			b.addMouseMotionListener(mouseListener);
			b.addKeyListener(keyListener);
		}
		c.addFocusListener(focusListener);
	}
	
	public void uninstallUI(JComponent c) {
		if (c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton)c;
			
			b.removeChangeListener(changeListener);
			b.removePropertyChangeListener(propertyChangeListener);
			b.removeItemListener(itemListener);
			b.removeMouseListener(mouseListener);
			b.removeMouseMotionListener(mouseListener);
			b.removeKeyListener(keyListener);
		}
	 	c.removeFocusListener(focusListener);
	}
	
	private static Hashtable borders = new Hashtable();
	
	/**
	 * Cached per colour; Color compares by RGBA, so equal colours share one border.
	 */
	public static Border getPaddedBorder(Color themeColor) {
		Border b = (Border)borders.get(themeColor);
		
		if (b != null) {
			return b;
		}
		
		b = new PaddedBorder(themeColor);
		
		borders.put(themeColor, b);
		
		return b;
	}
	
}
