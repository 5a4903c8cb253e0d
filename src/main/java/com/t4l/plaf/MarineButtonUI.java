/*
 * Paints buttons with a blue gradient background whose opacity, and the text color, fade toward a
 * target look that follows the button's enabled, selected, pressed and focus state. Model changes
 * and focus changes add the button to one static set and start one shared 15 ms Swing timer. Each
 * tick moves every queued button's current state, kept in a client property, one step toward its
 * desired state, repaints it, and drops buttons that have arrived. The timer stops when the set
 * empties. paint draws the faded background first, then lets BasicButtonUI lay out and call the
 * text and icon painters.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

public class MarineButtonUI extends BasicButtonUI {
	
	/**
	 * The outer color is used at both ends of the vertical gradient and the inner color in the
	 * middle.
	 */
	private static final Color outerColor = new Color(0x8CA8CD), innerColor = new Color(0x7A8AAC);

	  static final String desiredKey = "PixieToolbarButtonUI.desired";
	  static final String currentKey = "PixieToolbarButtonUI.current";

	  /**
	   * Data structure which defines the desired state of a button.
	   */
	  static class ButtonState {
	    float backgroundOpacity;

	    Color textColor;

	    ButtonState(float backgroundOpacity, Color textColor) {
	      this.backgroundOpacity = backgroundOpacity;
	      this.textColor = textColor;
	    }

	    /**
	     * Opacity is compared with a small tolerance and the text color exactly; because increment
	     * clamps at the goal, both reach the goal value exactly and this test then ends the
	     * animation.
	     */
	    public boolean equals(Object obj) {
	      ButtonState bs = (ButtonState) obj;
	      return bs.textColor.equals(textColor)
	          && Math.abs(bs.backgroundOpacity - backgroundOpacity) < 0.0001;
	    }

	    /**
	     * Steps by at most 0.05 and never overshoots, so 0 to 1 takes 20 steps, about 300 ms at
	     * the 15 ms timer interval.
	     */
	    private static float increment(float currentValue, float goalValue) {
	      final float delta = 0.05f;
	      if (goalValue > currentValue)
	        return Math.min(currentValue + delta, goalValue);
	      else
	        return Math.max(currentValue - delta, goalValue);
	    }

	    /**
	     * Each color channel is scaled to 0..1, stepped like opacity, then rounded back to 0..255;
	     * one step is about 13 levels, so black to white also takes 20 ticks.
	     */
	    public void increment(ButtonState goal) {
	      backgroundOpacity = increment(backgroundOpacity,
	          goal.backgroundOpacity);

	      float myA = ((float) textColor.getAlpha()) / 255;
	      float myR = ((float) textColor.getRed()) / 255;
	      float myG = ((float) textColor.getGreen()) / 255;
	      float myB = ((float) textColor.getBlue()) / 255;

	      float goalA = ((float) goal.textColor.getAlpha()) / 255;
	      float goalR = ((float) goal.textColor.getRed()) / 255;
	      float goalG = ((float) goal.textColor.getGreen()) / 255;
	      float goalB = ((float) goal.textColor.getBlue()) / 255;

	      myA = increment(myA, goalA);
	      myR = increment(myR, goalR);
	      myG = increment(myG, goalG);
	      myB = increment(myB, goalB);

	      textColor = new Color((int) (255 * myR + 0.5),
	          (int) (255 * myG + 0.5), (int) (255 * myB + 0.5), (int) (255 * myA + 0.5));
	    }

	    public String toString() {
	      return "ButtonState[ " + "backgroundOpacity = " + backgroundOpacity
	          + ", textColor = " + textColor + " ]";
	    }
	  }

	  public void paint(Graphics graphics, JComponent c) {
	    Graphics2D g = (Graphics2D) graphics;
	    AbstractButton button = (AbstractButton) c;
	    paintDarkBackground(g, button);
	    super.paint(g, c);
	  }

	  /**
	   * Draws nothing while opacity is 0; below 1 it blends with an alpha composite, and the
	   * previous composite is put back so later painting is not faded.
	   */
	  protected void paintDarkBackground(Graphics2D g, final AbstractButton button) {
	    ButtonState currentState = getCurrentState(button);
	    if (currentState.backgroundOpacity > 0) {
	    	
	      int w = button.getWidth();
	      int h = button.getHeight();
	      GradientPaintExt gradient = new GradientPaintExt(new Point(0, 0), new Point(0, h), new float[]{0.5f, 0.5f}, new Color[]{outerColor, innerColor, outerColor});
	      Composite oldComposite = null;
	      if (currentState.backgroundOpacity < 1) {
	        oldComposite = g.getComposite();
	        g.setComposite(AlphaComposite.getInstance(
	            AlphaComposite.SRC_OVER, currentState.backgroundOpacity));
	      }
	      g.setPaint(gradient);
	      g.fillRect(0, 0, w, h);
	      if (oldComposite != null) {
	        g.setComposite(oldComposite);
	      }
	    }
	  }


	  // The focus is not painted separately.
	  protected void paintFocus(Graphics graphics, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect){
	  }

	    
	  /**
	   * Read once when the class loads; if the key is unset, installUI leaves the component's font
	   * alone.
	   */
	  static Font defaultFont = UIManager.getFont("IconButton.font");

	  /**
	   * The disabled icons come from the icon present at install time. Every install also adds a
	   * new model listener, so the button queues itself for animation on any model change.
	   */
	  public void installUI(JComponent c) {
	    super.installUI(c);
	    if (defaultFont != null)
	      c.setFont(defaultFont);
	    AbstractButton b = (AbstractButton) c;
	    b.setIconTextGap(6);
	    Icon disabledIcon = createDisabledIcon(b.getIcon());
	    b.setDisabledIcon(disabledIcon);
	    b.setDisabledSelectedIcon(disabledIcon);
	    b.setFocusable(true);
	    b.addFocusListener(focusListener);
	    b.getModel().addChangeListener(new ModelChangeListener(b));
	  }

	  /**
	   * Only queues its button and starts the timer; the state step itself is done by the timer
	   * tick.
	   */
	  static class ModelChangeListener implements ChangeListener {

	    AbstractButton button;

	    ModelChangeListener(AbstractButton button) {
	      this.button = button;
	    }

	    public void stateChanged(ChangeEvent e) {
	      synchronized (animatedButtons) {
	        animatedButtons.add(button);
	        if (!animationTimer.isRunning())
	          animationTimer.start();
	      }
	    }
	  }

	  /**
	   * Shared by every button using this UI and guarded by synchronizing on itself, both by the
	   * listeners that add buttons and by the timer that removes them.
	   */
	  static HashSet<AbstractButton> animatedButtons = new HashSet<AbstractButton>();

	  static Timer animationTimer = new Timer(
	      15, new ActionListener() {
	        // Buttons that have reached their goal are removed through the iterator, so removal is
	        // safe inside the loop. A button still queued is stepped and repainted again on the
	        // next tick.
	        public void actionPerformed(ActionEvent e) {
	          synchronized (animatedButtons) {
	            Iterator<AbstractButton> i = animatedButtons.iterator();
	            AbstractButton b = i.next();
	            while (b != null) {
	              ButtonState current = getCurrentState(b);
	              ButtonState goal = getDesiredState(b);
	              if (current.equals(goal))
	                i.remove();
	              else {
	                current.increment(goal);
	                b.repaint();
	              }
	              b = (i.hasNext()) ? i.next() : null;
	            }
	            if (animatedButtons.size() == 0)
	              animationTimer.stop();
	          }
	        }
	      });

	  /**
	   * Shared static listener: gaining or losing focus changes the desired state, so both just
	   * queue the source button for animation.
	   */
	  static FocusListener focusListener = new FocusListener() {
	    public void focusGained(FocusEvent e) {
	      synchronized (animatedButtons) {
	        animatedButtons.add((AbstractButton) e.getSource());
	        if (!animationTimer.isRunning())
	          animationTimer.start();
	      }
	    }

	    public void focusLost(FocusEvent e) {
	      focusGained(e);
	    }
	  };

	  /**
	   * Paints the icon into an ARGB image, then fills with DST_IN at 0.25, which keeps each
	   * pixel's color and scales its alpha to a quarter, so an opaque pixel ends at alpha 64.
	   */
	  protected static ImageIcon createDisabledIcon(Icon icon) {
	    if (icon == null)
	      return null;
	    BufferedImage image = ImageUtilities.createBufferedImage(icon.getIconWidth(),
	        icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB, true);
	    Graphics2D g = image.createGraphics();
	    icon.paintIcon(null, g, 0, 0);
	    g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN,
	        0.25F));
	    g.fillRect(0, 0, image.getWidth(), image.getHeight());
	    g.dispose();
	    return new ImageIcon(image);
	  }

	  private static Color disabledTextColor = new Color(0, 0, 0, 130);

	  /**
	   * Checks run in order, so a disabled button shows no background even when selected, and
	   * selection or a press wins over focus (full background with white text, against half
	   * background for focus alone).
	   */
	  protected static ButtonState getDesiredState(AbstractButton b) {
	    if (!b.isEnabled())
	      return new ButtonState(0, disabledTextColor);
	    else if (b.isSelected() || b.getModel().isPressed())
	      // Selected- pressed
	      return new ButtonState(1.0f, Color.white);
	    else if (b.hasFocus())
	      // Unselected- w/ Keyboard Focus
	      return new ButtonState(0.5f, Color.black);
	    else
	      return new ButtonState(0.0f, Color.black);
	  }

	  /**
	   * Created lazily from the desired state, so a button's first paint shows its proper look at
	   * once instead of fading in from a default.
	   */
	  protected static ButtonState getCurrentState(AbstractButton b) {
	    ButtonState state = (ButtonState) b.getClientProperty(currentKey);
	    if (state == null) {
	      state = getDesiredState(b);
	      b.putClientProperty(currentKey, state);
	    }
	    return state;
	  }

	  /**
	   * Text is drawn in the animated color; the baseline is the rectangle top plus the font
	   * ascent, both shifted by the pressed-text offset.
	   */
	  protected void paintText(Graphics graphics, AbstractButton b,
	      Rectangle textRect, String text) {
	    Graphics2D g = (Graphics2D) graphics;

	    ButtonState currentState = getCurrentState(b);

	    g.setColor(currentState.textColor);
	    FontMetrics fm = b.getFontMetrics(b.getFont());
	    
	    int mnemonicIndex = b.getDisplayedMnemonicIndex();
	    drawStringUnderlineCharAt(b,g,text,mnemonicIndex,textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());

	  }
	  	  
	  /**
	   * Draws antialiased text and, for a valid mnemonic index, a 1 px underline 1 px below the
	   * baseline.
	   */
	  public static void drawStringUnderlineCharAt(JComponent c, Graphics2D g,String text, int underlinedIndex, int x, int y) {
		        if( text == null || text.length() <= 0 ) {
                    return;
                }
		        if( text == null || text.length() <= 0 ) {
                    return;
                }
		        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		        g.drawString(text,x,y);
		        int textLength = text.length();
		        if( underlinedIndex >= 0 && underlinedIndex < textLength) {
		            int underlineRectY = y;
		            int underlineRectHeight = 1;
		            int underlineRectX = 0;
		            int underlineRectWidth = 0;
		            
		            boolean needsTextLayout = false;
		            
		            if (!needsTextLayout)
		            {
	                    FontMetrics fm = g.getFontMetrics();
	                    // The underline starts after the width of the preceding characters and
	                    // spans one character; for "Open" with index 1 it starts at x plus the
	                    // width of "O" and is as wide as 'p'.
	                    underlineRectX = x + fm.stringWidth(text.substring(0,underlinedIndex));
	                    underlineRectWidth = fm.charWidth(text.charAt(underlinedIndex));
	                    
		            }
		            else
		            {
		                TextLayout layout = new TextLayout(text,g.getFont(),g.getFontRenderContext());

		                TextHitInfo leading = TextHitInfo.leading(underlinedIndex);
		                TextHitInfo trailing = TextHitInfo.trailing(underlinedIndex);
		                
		                Shape shape = layout.getVisualHighlightShape(leading, trailing);
		                
		                Rectangle rect = shape.getBounds();
		                
		                underlineRectX = x + rect.x;
		                underlineRectWidth = rect.width;
		                
		                
		            }
	
	                g.fillRect(underlineRectX, underlineRectY + 1, underlineRectWidth, underlineRectHeight);
		        }
	  }

	  

}
