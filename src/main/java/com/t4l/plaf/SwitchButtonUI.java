/*
 * Draws an AbstractButton as a sliding on/off switch: a rounded body with an "on" label on the
 * left, an "off" label on the right, and a thumb that covers one of them. Mouse presses and drags
 * set the selection from which half of the button the pointer is over, space toggles it, and the
 * left and right arrows turn it off or on. Each paint compares a per-button progress fraction,
 * kept as a client property, with the selected state; when they differ the button joins a static
 * set, and one shared Swing timer steps every fraction in it toward 0 or 1 and repaints until the
 * set is empty. The shape objects are static and shared by all instances, so their use is guarded
 * by a lock, and gradient paints are cached by fraction and height.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ButtonUI;

public class SwitchButtonUI extends ButtonUI {
    /**
     * Client property key for a Float in [0, 1], where 0 puts the thumb at the left (off) and 1 at
     * the right (on); null means no paint has run yet, or the value was cleared.
     */
    private static final String ANIMATION_PROGRESS = "SwitchButtonUI.animationProgress";

    /**
     * Clears the progress when the selection changes while the button is not showing, so the next
     * paint adopts the new state directly instead of animating toward it.
     */
    ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            AbstractButton b = (AbstractButton) e.getSource();

            if (!b.isShowing()) {
                // Clear the animation progress
                b.putClientProperty(ANIMATION_PROGRESS, null);
            }
        }
    };

    MouseInputAdapter mouseListener = new MouseInputAdapter() {
        // Client property key whose value is TRUE between a left press handled here and its
        // release, so drags and releases that began somewhere else are ignored.
        String consumingKey = SwitchButtonUI.class.getName();

        @Override
        public void mousePressed(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            // Skips presses that another listener has already consumed.
            if (!e.isConsumed()) {
                // Act like a button
                AbstractButton b = (AbstractButton) e.getSource();
                ButtonModel model = b.getModel();
                model.setPressed(true);
                model.setArmed(true);

                if (b.isRequestFocusEnabled()) {
                    b.requestFocus();
                }

                mouseDragged(e); // might've dragged past on the mouse-down

                // Consume and tag it so we don't have to deal with events initiated at
                // different places (e.g., button press in button on top of us, drag
                // release on us)
                e.consume();
                // Sets the flag that mouseDragged and mouseReleased check before acting.
                b.putClientProperty(consumingKey, Boolean.TRUE);
            }
        }

        // A button that has never been pressed has no property yet, and that null counts as not
        // consuming.
        private boolean isConsuming(JComponent jc) {
            Boolean b = (Boolean) jc.getClientProperty(consumingKey);

            if (b == null) {
                return false;
            }

            return b.booleanValue();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            AbstractButton b = (AbstractButton) e.getSource();

            if (!isConsuming(b)) {
                return;
            }

            // Based on position switch
            boolean select = (e.getX() > (b.getWidth() / 2));

            // Picks a side by strict comparison with the integer half width; with width 100, x =
            // 51 selects and x = 50 deselects.
            b.setSelected(select);
            e.consume();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            // Act like a button
            AbstractButton b = (AbstractButton) e.getSource();

            if (!isConsuming(b)) {
                return;
            }

            // Drag-release...
            mouseDragged(e);
            // Runs after the drag update above, because mouseDragged acts only while the flag is
            // still TRUE.
            b.putClientProperty(consumingKey, Boolean.FALSE);

            ButtonModel model = b.getModel();
            model.setPressed(false);
            model.setArmed(false);
        }
    };

    KeyAdapter keyListener = new KeyAdapter() {
        @Override
        public void keyTyped(KeyEvent e) {
            // Space flips the selection itself and then calls doClick, a programmatic click that
            // notifies the button's listeners.
            if (e.getKeyChar() == ' ') {
                AbstractButton b = (AbstractButton) e.getSource();

                b.setSelected(!b.isSelected());
                b.doClick();
            }
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // TODO:
            // - Check orientation - for back it should be to left
            AbstractButton b = (AbstractButton) e.getSource();

            // Left only acts when the switch is on and right only when it is off, so pressing
            // toward the side the switch is already on fires no click.
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                if (b.isSelected()) {
                    b.setSelected(false);
                    b.doClick();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                if (!b.isSelected()) {
                    b.setSelected(true);
                    b.doClick();
                }
            }
        }
    };

    /**
     * Repaints on both focus changes because paint draws the focus ring only while the button has
     * focus.
     */
    FocusListener focusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            ((JComponent) e.getSource()).repaint();
        }

        public void focusLost(FocusEvent e) {
            ((JComponent) e.getSource()).repaint();
        }
    };

    @Override
    public Dimension getMaximumSize(JComponent c) {
        Dimension d = getPreferredSize(c);
        // Allows up to six times the preferred height, so the fixed 30 px height gives a maximum
        // of 180 x 30.
        d.width = d.height * 6;
        return d;
    }

    @Override
    public Dimension getMinimumSize(JComponent c) {
        Dimension d = getPreferredSize(c);
        // Twice the preferred height, so the minimum is 60 x 30.
        d.width = d.height * 2;
        return d;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // Fixed size that does not depend on the font or on the label text.
        return new Dimension(100, 30);
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);

        AbstractButton b = (AbstractButton) c;
        // Each install gives the button a fresh DefaultButtonModel, so any selection held by the
        // previous model is not carried over.
        b.setModel(new DefaultButtonModel());
        b.addItemListener(itemListener);
        b.addMouseListener(mouseListener);
        b.addMouseMotionListener(mouseListener);
        b.addFocusListener(focusListener);
        b.addKeyListener(keyListener);
    }

    /**
     * Lazily created and shared by all instances; the locale is updated on every call, so the
     * labels follow later changes to Locale.getDefault().
     */
    private static LocalizedString on, off;

    protected String getOnText() {
        if (on == null) {
            on = new LocalizedString.Basic("SwitchButtonUI.On");
        }
        on.updateLocale(Locale.getDefault());
        return on.getLocalizedText();

    }

    protected String getOffText() {
        if (off == null) {
            off = new LocalizedString.Basic("SwitchButtonUI.Off");
        }
        off.updateLocale(Locale.getDefault());
        return off.getLocalizedText();
    }

    /**
     * Guards the static body and thumb shapes, which every paint call overwrites before drawing
     * them.
     */
    private static final Object cachedObjectsLock = new Object();
    private static final RoundRectangle2D body = new RoundRectangle2D.Double();
    private static final RoundRectangle2D thumb = new RoundRectangle2D.Double();
    private static final Color frameColor = new Color(0x534E52);
    private static final int arcCurve = 8;
    /**
     * A 3 px margin around the body, also used by getThumb and the gradient paints; because it is
     * static, any change affects every switch.
     */
    protected static final Insets insets = new Insets(3, 3, 3, 3);

    @Override
    public void paint(Graphics graphics, JComponent c) {
        Graphics2D g = (Graphics2D) graphics;

        int w = c.getWidth();
        int h = c.getHeight();

        if (c.isOpaque()) {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, w, h);
        }

        AbstractButton b = (AbstractButton) c;

        Float fractionObject = (Float) b.getClientProperty(ANIMATION_PROGRESS);
        Float desiredState = b.isSelected() ? new Float(1.0f) : new Float(0.0f);
        // On the first paint the progress is set to the selected state, so a newly shown switch
        // appears settled, without animation.
        if (fractionObject == null) {
            fractionObject = desiredState;
            b.putClientProperty(ANIMATION_PROGRESS, fractionObject);
        }

        // A progress that differs from the target enrols the button; the timer is started only
        // when add returns true, meaning the button was not already in the set.
        if (!fractionObject.equals(desiredState)) {
            synchronized (animatedButtons) {
                if (animatedButtons.add(b)) {
                    animationTimer.start();
                }
            }
        }

        float fraction = fractionObject.floatValue();

        /* Paint Background */
        Paint bodyPaint = getBodyPaint(fraction, h);
        Paint thumbPaint = getThumbPaint(fraction, h);

        synchronized (cachedObjectsLock) {
            // With a 100 x 30 button the body is the rounded rectangle at (3, 3) with size 94 x
            // 24.
            body.setRoundRect(insets.left, insets.top, w - insets.left - insets.right, h - insets.top - insets.bottom,
                    arcCurve, arcCurve);

            // Writes the thumb geometry into the shared thumb shape for the current fraction.
            getThumb(fraction, thumb, w, h);

            if (c.hasFocus()) {
                MiscAWT.paintFocus(g, body);
            }

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g.setPaint(bodyPaint);
            g.fill(body);

            // Paint the text
            g.setColor(Color.white);
            g.setFont(b.getFont());
            // Both labels are centred on the strip left uncovered by the thumb; with body width 94
            // and thumb width 43, the "on" centre is 28.5 and the "off" centre is 71.5, so the
            // thumb hides "on" at fraction 0 and "off" at fraction 1.
            float onCenterX = (float) (((body.getWidth() - thumb.getWidth()) / 2) + insets.left);
            float offCenterX = (float) (((body.getWidth() - thumb.getWidth()) / 2 + thumb.getWidth()) + insets.left);

            String onString = getOnText();
            LineMetrics metrics = g.getFont().getLineMetrics(onString, g.getFontRenderContext());
            Rectangle2D onBounds = g.getFont().getStringBounds(onString, g.getFontRenderContext());
            // Centres the string bounds vertically around h / 2 and adds the ascent to reach the
            // baseline; the "off" label below reuses these same metrics.
            g.drawString(onString, (float) (onCenterX - onBounds.getWidth() / 2),
                    (float) ((h / 2) - onBounds.getHeight() / 2 + metrics.getAscent()));

            g.setColor(Color.black);
            String offString = getOffText();
            Rectangle2D offBounds = g.getFont().getStringBounds(offString, g.getFontRenderContext());
            g.drawString(offString, (float) (offCenterX - offBounds.getWidth() / 2),
                    (float) ((h / 2) - offBounds.getHeight() / 2 + metrics.getAscent()));

            Graphics2D g2 = (Graphics2D) g.create();
            // The shadow is drawn on a copy clipped 5 px inside the body's left and right edges,
            // keeping the wide strokes off the body's rounded ends; the copy is disposed
            // afterwards.
            g2.clipRect(insets.left + 5, insets.top, w - insets.left - insets.right - 10,
                    h - insets.top - insets.bottom);

            // Shadow around thumb
            g2.setColor(new Color(0, 0, 0, 25));
            // Two translucent strokes, 3 px and then 5 px wide, overlap so the shadow is darker
            // close to the thumb's outline.
            g2.setStroke(new BasicStroke(3.0f));
            g2.draw(thumb);

            g2.setStroke(new BasicStroke(5.0f));
            g2.draw(thumb);

            g2.dispose();

            // Paint the actual thumb
            g.setPaint(thumbPaint);
            // The thumb is filled after the text so that it covers the label beneath it, and the
            // body outline is drawn last, on top.
            g.fill(thumb);
            g.setColor(frameColor);
            g.draw(thumb);
            g.setColor(frameColor);
            g.draw(body);
        }
    }

    /**
     * Writes into dest instead of returning a new shape, which lets paint reuse the shared thumb.
     * The thumb is 11/24 of the body width, truncated, and slides by fraction times the remaining
     * gap; for w = 100 the body is 94, the thumb 43 and the gap 51, so fraction 0.5 gives x = 3 +
     * 25.5 = 28.5.
     */
    protected void getThumb(float fraction, RoundRectangle2D dest, int w, int h) {
        // The thumb slides across the gap beside it in proportion to 'fraction'
        int bodyWidth = w - insets.left - insets.right; // not including padding
        int bodyHeight = h - insets.top - insets.bottom; // not including padding

        int thumbWidth = (int) (bodyWidth * 11f / 24f);
        int gapWidth = bodyWidth - thumbWidth;
        float dx = fraction * gapWidth;
        dest.setRoundRect(insets.left + dx, insets.top, thumbWidth, bodyHeight, arcCurve, arcCurve);
    }

    private static final Color darkBlue = new Color(0x3071D5);
    private static final Color lightBlue = new Color(0x73A1EE);
    private static final Color bodyGray = new Color(0x0F0F0F0);
    private static Hashtable<String, Paint> bodyPaints = new Hashtable<String, Paint>();

    /**
     * Blends the colors from gray toward the blues as the fraction grows, and caches each result
     * under the string "fraction h", so every distinct fraction seen during an animation adds a
     * new entry. With h = 30 the gradient runs from y = 3 to y = 24; the first two of its three
     * colors are equal.
     */
    protected Paint getBodyPaint(float fraction, int h) {
        // TODO: try to variate the box so there aren't just three colors

        String key = fraction + " " + h;
        Paint bodyPaint = bodyPaints.get(key);
        if (bodyPaint == null) {
            Point start = new Point(0, insets.top);
            Point end = new Point(0, h - insets.top - insets.bottom);
            float[] intervals = new float[] { 0.1f, 0.9f };
            Color[] colors = new Color[] { MiscAWT.blendColors(bodyGray, darkBlue, fraction),
                    MiscAWT.blendColors(bodyGray, darkBlue, fraction), MiscAWT.blendColors(bodyGray, lightBlue, fraction) };
            bodyPaint = new GradientPaintExt(start, end, intervals, colors);
            bodyPaints.put(key, bodyPaint);
        }
        return bodyPaint;
    }

    private static final Color bodyDarkGray = new Color(0xD1CDCE);
    private static Hashtable<String, Paint> thumbPaints = new Hashtable<String, Paint>();

    /**
     * The colors do not depend on the fraction, but the fraction is still part of the cache key,
     * so each value gets its own entry.
     */
    protected Paint getThumbPaint(float fraction, int h) {
        String key = fraction + " " + h;
        Paint thumbPaint = thumbPaints.get(key);
        if (thumbPaint == null) {
            Point start = new Point(0, insets.top);
            Point end = new Point(0, h - insets.top - insets.bottom);
            float[] intervals = new float[] { 0.5f, 0.5f };
            Color[] colors = new Color[] { bodyDarkGray, bodyGray, bodyGray };
            thumbPaint = new GradientPaintExt(start, end, intervals, colors);
            thumbPaints.put(key, thumbPaint);
        }
        return thumbPaint;
    }

    @Override
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);

        AbstractButton b = (AbstractButton) c;
        // Removes the same listener instances that installUI added.
        b.removeItemListener(itemListener);
        b.removeMouseListener(mouseListener);
        b.removeMouseMotionListener(mouseListener);
        b.removeFocusListener(focusListener);
        b.removeKeyListener(keyListener);
    }

    /**
     * Shared by all instances; both paint and the timer synchronize on this set before reading or
     * changing it.
     */
    static HashSet<AbstractButton> animatedButtons = new HashSet<AbstractButton>();
    /**
     * A single static timer that ticks every 10 ms. The step is scaled by the elapsed time
     * (elapsed / 100), so a full 0-to-1 slide takes about 100 ms however late the ticks arrive; a
     * 12 ms gap gives a step of 0.12.
     */
    static Timer animationTimer = new Timer(10, new ActionListener() {
        // -1 marks the first tick of a run, which uses a fixed step of 0.05; it is reset whenever
        // the timer stops.
        long lastCalled = -1;

        public void actionPerformed(ActionEvent e) {
            float incr;
            if (lastCalled == -1) {
                incr = 0.05f;

            } else {
                long elapsed = System.currentTimeMillis() - lastCalled;
                incr = (float) elapsed / 100f;
            }

            // Get moving
            synchronized (animatedButtons) {
                for (Iterator<AbstractButton> i = animatedButtons.iterator(); i.hasNext();) {
                    AbstractButton b = i.next();
                    Float fraction = (Float) b.getClientProperty(ANIMATION_PROGRESS);
                    float desiredState = b.isSelected() ? 1f : 0f;
                    // A cleared progress counts as already at its target, so the equality branch
                    // below removes the button.
                    if (fraction == null) {
                        fraction = new Float(desiredState);
                    }

                    if (desiredState > fraction.floatValue()) {
                        float newFraction = fraction.floatValue() + incr;

                        // Clamps any overshoot and ends this button's animation; for example 0.95
                        // + 0.12 = 1.07 is stored as 1.
                        if (newFraction > 1) {
                            b.putClientProperty(ANIMATION_PROGRESS, new Float(1f));
                            i.remove();
                        } else
                            b.putClientProperty(ANIMATION_PROGRESS, new Float(newFraction));
                    } else if (desiredState == fraction.floatValue()) {
                        i.remove();
                    } else {
                        float newFraction = fraction.floatValue() - incr;

                        if (newFraction < 0) {
                            b.putClientProperty(ANIMATION_PROGRESS, new Float(0f));
                            i.remove();
                        } else
                            b.putClientProperty(ANIMATION_PROGRESS, new Float(newFraction));
                    }
                    // Buttons removed on this tick are repainted too, so their final clamped
                    // position is drawn.
                    b.repaint();
                }

                // Stops once no button is moving, and paint restarts the timer when it enrols a
                // new button.
                if (animatedButtons.size() == 0) {
                    animationTimer.stop();
                    lastCalled = -1;
                } else {
                    lastCalled = System.currentTimeMillis();
                }
            }
        }
    });
}
