package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * <p>
 * Title: Color Well for Java
 * </p>
 * <p>
 * Description: Standard color button (not a checkbox).
 * </p>
 */
public class PaintWell extends JToolBar {
    /**
     * The button on this toolbar.
     */
    protected AbstractButton button;
    /**
     * Popup showing the color grid.
     */
    protected JPopupMenu popup;
    /**
     * The paint chosen.
     */
    protected Paint myPaint;
    /**
     * Paint button icon details.
     */
    protected int iconWidth = 25, iconHeight = 15;
    /**
     * Anybody listening?
     */
    protected Vector listeners;
    /**
     * Are this instance clickable?
     */
    protected boolean clickable;
    /**
     * Only read by showDialog when it builds the shared chooser panel; changing it later has no
     * effect on a panel already cached for this window.
     */
    protected boolean supportsPaints=false;
    /**
     * The color palette.
     */
    public ColorGrid palette;

    /**
     * Constructor.
     * @param color - Color
     */
    public PaintWell(Color color) {
        this(color, true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    public void setToolTipText(String text) {
        button.setToolTipText(text);
    }

    /**
     Constructor.
     * @param color Color
     * @param clickable boolean - true, if the user may select a color, false otherwise.
     */
    public PaintWell(Color color, boolean clickable) {
        this(color, clickable, -1, -1);
    }

    /**
     Constructor.
     * @param color Color
     * @param clickable boolean - true, if the user may select a color, false otherwise.
     * @param iWidth The width of the button icon.
     * @param iHeight The height of the button icon.
     */
    public PaintWell(Color color, boolean clickable, int iWidth, int iHeight) {
        this.clickable = clickable;
        // A negative size keeps the default 25x15 icon; the short constructors pass -1 for both
        // sizes.
        if (iHeight > -1)
            iconHeight = iHeight;
        if (iWidth > -1)
            iconWidth = iWidth;
        // Called before button exists. This is safe because setPaint only repaints and fires to
        // listeners, and the listener list is still null at this point.
        setColor(color);
        Icon icon = new Icon() {
            public int getIconWidth() {
                return iconWidth;
            }

            public int getIconHeight() {
                return iconHeight;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                // The margin is subtracted on both sides, and one more pixel is taken off so that
                // drawRect's outline stays inside the icon. For example, 25x15 with 2-pixel
                // margins gives a 20x10 rectangle.
                Insets i = getMargin();

                Graphics2D g2 = (Graphics2D) g;
                Composite oldComposite = g2.getComposite();
                // A disabled component paints its swatch at 30% opacity; the old composite is
                // restored afterwards so the rest of the painting is not dimmed.
                if (c != null && !c.isEnabled())
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                g2.setPaint(getPaint());
                g2.fillRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right,
                        getIconHeight() - 1 - i.top - i.bottom);
                g2.setColor(Color.darkGray);
                g2.drawRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right,
                        getIconHeight() - 1 - i.top - i.bottom);
                g2.setComposite(oldComposite);
            }
        };
        int inset = 2;
        if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.3999)
            inset = 4;
        button = createButton(icon, inset);
        add(button);
        setFloatable(false);
        // Only clickable wells get a popup and palette; popup, palette and showDialog all rely on
        // this, so calling showPopup or showDialog on a non-clickable well throws
        // NullPointerException.
        if (clickable) {
            button.addMouseListener(mouseListener);
            button.addMouseMotionListener(mouseMotionListener);
            popup = new JPopupMenu("Color Wheel");
            palette = new ColorGrid(20, 10, 9, 9);
            palette.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setColor(palette.getColor());
                }
            });
            // Closing the popup when the palette loses focus lets it close itself when the user
            // clicks elsewhere.
            popup.insert(palette, 0);
            popup.insert(new JLabel(" "), 1);
            palette.addMouseListener(mouseListener);
            palette.setRequestFocusEnabled(true);
            palette.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {

                }

                public void focusLost(FocusEvent e) {
                    popup.setVisible(false);
                    if (deselectButton())
                        button.setSelected(false);
                }
            });

            button.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (popup.isVisible()) {
                        if ((e.getKeyChar() == ' ') || (e.getKeyCode() == KeyEvent.VK_ENTER))
                            popup.setVisible(false);
                        else {
                            // The key is re-targeted to the palette so that arrow keys move its
                            // selection while the button keeps focus.
                            palette.processKeyEvent(new KeyEvent(palette, e.getID(), e.getWhen(), e.getModifiers(),
                                    e.getKeyCode(), e.getKeyChar()));
                        }
                    } else if ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN) ||
                            (e.getKeyCode() == KeyEvent.VK_LEFT) || (e.getKeyCode() == KeyEvent.VK_RIGHT)) {
                        showPopup();
                    } else if (e.getKeyChar() == ' ') {
                        showDialog();
                    }
                }
            });
        }
        if (OSTricks.usingWindows)
            setUI(new BasicToolBarUI());
    }

    /**
     * Remove an action listener to be notified when the color changes.
     * @param listener ActionListener
     */
    public void removeActionListener(ActionListener listener) {
        if (listeners == null)
            return;
        // This check comes after the null test, so removing a listener from a non-clickable well
        // that has none returns without an error.
        if (!clickable)
            throw new UnsupportedOperationException(
                    "Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");
        listeners.remove(listener);
    }

    /**
     * Add an action listener to be notified when the color changes.
     * @param listener ActionListener
     */
    public void addActionListener(ActionListener listener) {
        // The list is created before the clickable check, so a rejected add still leaves an empty
        // list behind.
        if (listeners == null)
            listeners = new Vector();
        if (!clickable)
            throw new UnsupportedOperationException(
                    "Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");

        listeners.add(listener);
    }

    /**
     * Fire the ActionPerformed event when our color changes.
     */
    protected void fireActionEvent() {
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.size(); i++) {
            ((ActionListener) listeners.elementAt(i)).actionPerformed(
                    new ActionEvent(this, 0, "Color changed", 0));
        }

    };

    /**
     * Picks up the screen color under the mouse while dragging from the button.
     */
    MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
        Point p = new Point();

        @Override
        public void mouseDragged(MouseEvent e) {
            // Skips the synthetic press that showDialog posts, so closing the dialog does not
            // start a new click or drag.
            if (muteEvents.contains(e))
                return;
            if (e.getSource() == button) {
                // Subclasses can turn off the eyedropper drag by overriding processDrag.
                if (!processDrag())
                    return;
                if (!button.isEnabled())
                    return;
                p.setLocation(e.getPoint());
                SwingUtilities.convertPointToScreen(p, button);
                // A failed screen read is ignored, and the well keeps its previous paint.
                try {
                    Paint c = getScreenPixelColor(p.x, p.y);
                    setPaint(c);
                } catch (Exception ex) {

                }
            }
        }
    };

    protected Paint getScreenPixelColor(int x, int y) {
        return MiscAWT.getScreenPixelColor(x, y);
    }

    /**
     * Override if you must.
     * @return boolean
     */
    protected boolean deselectButton() {
        return true;
    }

    /**
     * Watches for mouse events on the button and the color grid.
     */
    MouseListener mouseListener = new MouseAdapter() {
        Point p = new Point();

        @Override
        public void mouseReleased(MouseEvent e) {
            if (muteEvents.contains(e))
                return;
            if (e.getSource() == palette) {
                popup.setVisible(false);
                if (deselectButton())
                    button.setSelected(false);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (muteEvents.contains(e))
                return;
            if (e.getSource() == button) {
                // Presses outside the button's bounds, such as ones forwarded from listeners added
                // to the toolbar, are ignored.
                if (button.contains(e.getPoint())) {
                    doClick(System.currentTimeMillis());
                }
            }
        }

    };

    public void deactivate() {
        popup.setVisible(false);
    }

    /**
     * The color that's shown in this paintWell.
     * @return Color
     */
    public Color getColor() {
        return MiscAWT.paintToColor(myPaint);
    }

    /**
     * Get the ColorGrid displayed in the popup.
     * @return ColorGrid
     */
    public ColorGrid getColorGrid() {
        return palette;
    }

    /**
     The Paint that's shown in this Paintwell.
     * @return Paint
     */
    public Paint getPaint() {
        if (myPaint == null)
            myPaint = Color.black;
        return myPaint;
    }

    /**
     * Override to wrap your own button.
     * @param icon  Icon  - the icon that is painted in the button.
     * @param inset int - the inset used for the button.
     * @return AbstractButton
     */
    public AbstractButton createButton(Icon icon, int inset) {
        ToolbarButton b = new ToolbarButton(icon, null, inset, true, false);
        b.setSuppressDoubleClickEvents(false);
        b.indicatedShadow = 0f;
        b.selectedShadow = 0f;
        b.focusedShadow = 0f;
        b.setBorder(new EmptyBorder(5, 4, 5, 4));
        return b;
    };

    /**
     * Returns the AbstractButton created in the constructor
     * @return AbstractButton
     */
    public AbstractButton getButton() {
        return button;
    }

    /**
     * Also adds the listener to the button.
     * @param m MouseListener
     */
    @Override
    public void addMouseListener(MouseListener m) {
        super.addMouseListener(m);
        if (button != null)
            button.addMouseListener(m);
    }

    /**
     * Also adds the listener to the button.
     * @param m MouseMotionListener
     */
    @Override
    public void addMouseMotionListener(MouseMotionListener m) {
        super.addMouseMotionListener(m);
        if (button != null)
            button.addMouseMotionListener(m);
    }

    /**
     * Also adds the listener to the button.
     * @param m KeyListener
     */
    @Override
    public void addKeyListener(KeyListener m) {
        super.addKeyListener(m);
        if (button != null)
            button.addKeyListener(m);
    }

    /**
     Set the color.
     * @param color Color - set the Color for this paintwell.
     */
    public void setColor(Color color) {
        setPaint(color);
    }

    /**
     Set the paint.  If the new paint is not the same as the old, fire notification events.

     This means that texture images should use caching and take care of this for you.
     * @param paint Paint
     */
    public void setPaint(Paint paint) {
        if (paint == null)
            return;
        if (paint instanceof Color) {
            Color color = (Color) paint;
            // Alpha is dropped before the comparison, so colors that differ only in alpha count as
            // equal and are not stored. When the colors do differ, the original paint, alpha
            // included, is what gets kept.
            color = new Color(color.getRed(), color.getGreen(), color.getBlue());
            if (!color.equals(getColor())) {
                myPaint = paint;
                repaint();
                fireActionEvent();
            }
        } else if (!paint.equals(myPaint)) {
            myPaint = paint;
            repaint();
            fireActionEvent();
        }
    }

    public Window getWindow() {
        Container container = this;
        // Walks up the parents until it reaches a Window; it returns null if the well has no
        // window ancestor.
        while (!(container instanceof Window) && container != null)
            container = container.getParent();
        return (Window) container;
    }

    /**
     * Clicks the button if it is enabled.
     */
    public void doClick() {
        if (!button.isEnabled())
            return;
        button.doClick();
    }

    private long mousePressedAt = 0;
    private int mouseClickCount = 0;
    private final long DOUBLE_CLICK_DELAY = 350;
    /**
     * Single-click handler. It re-queues itself until 350 ms have passed since the press, then
     * opens the popup only if no second click arrived in that time.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            long t = System.currentTimeMillis();
            if ((t - mousePressedAt) < DOUBLE_CLICK_DELAY) {
                MiscAWT.invokeLater(this);
                Thread.yield();
            } else if (mouseClickCount == 0) {
                showPopup();
            }
        }
    };

    public void showPopup() {
        palette.setColor(getColor());
        Point p = new Point(0, button.getHeight());
        SwingUtilities.convertPointToScreen(p, button);
        Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
        // Throws if the well is not inside a window.
        Rectangle
                windowBounds = window.getBounds();
        Point bottomRight = new Point(windowBounds.width, windowBounds.height);
        SwingUtilities.convertPointToScreen(bottomRight, window);
        // Shifts the popup left so that it does not pass the right edge of the window. Before the
        // first show, the popup's width may be 0.
        p.x = Math.min(p.x, bottomRight.x - popup.getWidth());
        p.x = Math.min(p.x, bottomRight.x - palette.getWidth());
        SwingUtilities.convertPointFromScreen(p, button);
        popup.show(button, p.x, p.y);
    }

    /**
     * Override to do other things when we click.  Default is to return button.isEnabled();
     * @return boolean
     */
    protected boolean processClick() {
        return button.isEnabled();
    }

    protected boolean processDrag() {
        return true;
    }

    /**
     * Process a click with implied timestamp.
     * @param when long
     */
    public void doClick(long when) {

        if (!processClick())
            return;
        // A second press within 350 ms counts as a double-click: it opens the dialog, and the
        // raised mouseClickCount stops the pending popup from opening.
        if ((when - mousePressedAt) < DOUBLE_CLICK_DELAY) {
            mousePressedAt = when;
            mouseClickCount++;
            // it's a double-click: open the full chooser dialog

            if (deselectButton())
                button.setSelected(false);
            showDialog();
        } else {
            mousePressedAt = when;
            mouseClickCount = 0;
            MiscAWT.invokeLater(runnable);
        }
    }

    /**
     Chooser panels, one per ancestor window.
     */
    static Hashtable colorChooserTable = new Hashtable();
    static Object nullKey = new Object();

    private static PaintChooserPanel getPaintChooserPanel(JComponent component, boolean supportsPaints) {
        Window w = SwingUtilities.getWindowAncestor(component);
        Object hashKey = w;
        if (hashKey == null)
            hashKey = nullKey;
        PaintChooserPanel p = (PaintChooserPanel) colorChooserTable.get(hashKey);
        if (p == null) {
            // A panel is cached with the supportsPaints value of the first well that asks for it;
            // wells created later in the same window reuse that panel.
            p = new PaintChooserPanel(Color.black, supportsPaints);
            colorChooserTable.put(hashKey, p);
        }
        p.updateLocale(Strings.GetLocale());
        return p;
    }

    /**
     Convenience ChangeListener for handling changes to the color chooser panel.
     */
    ChangeListener dialogListener = new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
            Object src = e.getSource();
            if (src instanceof PaintChooserPanel) {
                Paint p = ((PaintChooserPanel) src).getPaint();
                if (p != null){
                    setPaint(p);
                }
            }
        }
    };

    /**
     * Events posted by showDialog that the mouse listeners ignore.
     */
    public Vector muteEvents = new Vector();

    public void showDialog() {
        popup.setVisible(false); // just in case it's open
        PaintChooserPanel colorChooserPanel = getPaintChooserPanel(this, supportsPaints);
        Paint oldPaint = getPaint();
        colorChooserPanel.setSavedPaint(oldPaint);
        // Added only while the dialog is open, so live edits preview on this well; it is removed
        // afterwards so the shared panel does not update other wells.
        colorChooserPanel.addChangeListener(dialogListener);
        int i = colorChooserPanel.showDialog(getWindow(), colorChooserPanel.getDialogTitle(), true,false
        );
        // A result of 1 commits the saved paint. Any other result restores the paint from before
        // the dialog, which undoes the preview.
        if (i == 1) {
            setPaint(colorChooserPanel.getSavedPaint());
        } else {
            setPaint(oldPaint);
        }
        colorChooserPanel.removeChangeListener(dialogListener);
        EventQueue e = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // Posts a synthetic press and marks it in muteEvents, so the mouse listeners ignore it;
        // this resets the button's press state after the modal dialog.
        MouseEvent m = new MouseEvent(this, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                0, 0, 0, 1, false);
        muteEvents.clear();
        muteEvents.add(m);
        e.postEvent(m);

    }

    /**
     If supportsPaints returns false, this class exclusively deals with Colors.  If supportsPaints returns
     true, this class may return TexturePaints and other non-color Paints.
     * @return boolean
     */
    public boolean isSupportsPaints() {
        return supportsPaints;
    }

    /**
     If supportsPaints == false, this class exclusively deals with Colors.  If supportsPaints == true,
     this class may return TexturePaints and other non-color Paints.
     * @param supportsPaints boolean
     */
    public void setSupportsPaints(boolean supportsPaints) {
        this.supportsPaints = supportsPaints;
    }

}
