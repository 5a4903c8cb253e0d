package com.t4l.swing;

import com.t4l.awt.IsTexturePaint;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 A panel that lets the user choose a Paint.  The paint can be a solid color or, if
 paints are supported, a texture pattern chosen on a second tab.
 */
public class PaintChooserPanel extends SaveablePanel {
    private static final long serialVersionUID = 1L;
    SimpleColorChooserPanel colors;
    SimpleTexturePaintChooserPanel patterns;
    JTabbedPane tabs;
    Paint paint;
    /**
     * Compared against the current paint by isDirty; only save() moves it forward, so after save()
     * isDirty is false until the paint changes again.
     */
    Paint originalPaint = Color.white;
    /**
     * The paint that load() restores; the constructor and setSavedPaint overwrite it, while save()
     * leaves it alone.
     */
    Paint cachedPaint = Color.white;
    boolean supportsPaints = false;

    public String getDialogTitle() {
        return Strings.Get("ColorDialog.title");
    }

    /**
     Constructor.  By default, create a white opaque color.
     */
    public PaintChooserPanel() {
        this(Color.white, false);
    }

    /**
     Constructor.  Use this one!
     * @param paint Paint - sets the initial paint for the panel
     * @param supportsPaints boolean - decide whether to support all kinds of Paint or just Color.  The
     * default is false.
     */
    public PaintChooserPanel(Paint paint, boolean supportsPaints) {
        this.supportsPaints = supportsPaints;
        // initialize must run before setPaint, because setPaint fires listeners and the child
        // choosers have to exist first.
        initialize();
        setPaint(paint);
        // Set after setPaint so that load() brings back exactly the paint given to the
        // constructor.
        cachedPaint = paint;
    }
    /**
     Listens to both the internal texture paint chooser and color chooser.
     */
    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            Object src = e.getSource();
            if (src instanceof SimpleTexturePaintChooserPanel)
                setPaint(((SimpleTexturePaintChooserPanel) src).getTexture());
            else if (src instanceof SimpleColorChooserPanel)
                setPaint(((SimpleColorChooserPanel) src).getColor());
        }
    };

    /**
     * Set up this JPanel to support color and/or paint.
     */
    private void initialize() {
        colors = new SimpleColorChooserPanel();
        colors.addChangeListener(changeListener);
        if (supportsPaints) {
            patterns = new SimpleTexturePaintChooserPanel();
            patterns.addChangeListener(changeListener);

            tabs = new JTabbedPane();
            tabs.setTabPlacement(javax.swing.SwingConstants.TOP);
            tabs.add(colors, "");

            tabs.add(patterns, "");
        }

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 3;
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;

        if (supportsPaints)
            this.add(tabs, gbc);
        else
            this.add(colors, gbc);
        // Passing null makes updateLocale use the application locale, so the tab titles are set
        // before the panel is first shown.
        updateLocale(null);
    }

    @Override
    public void updateLocale(Locale l) {
        if (l == null)
            l = Strings.GetLocale();
        super.updateLocale(l);
        // When supportsPaints is false, tabs is null and the loop body never runs.
        for (int i = 0; tabs != null && i < tabs.getComponentCount(); i++) {
            if (tabs.getComponent(i) == colors)
                tabs.setTitleAt(i, Strings.Get("paintTypeColor"));
            if (tabs.getComponent(i) == patterns)
                tabs.setTitleAt(i, Strings.Get("paintTypePattern"));
        }
    }

    /**
     * The paint chosen by the user.
     * @return Paint
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     Sets the paint this panel is showing.
     * @param paint Paint
     */
    public void setPaint(Paint paint) {
        // A null paint throws here. Paints that are equal to the current one are ignored, which
        // keeps feedback between this panel and its listeners from firing events in a loop.
        if (paint.equals(this.paint))
            return;
        this.paint = paint;
        fireChangeListeners();
    }

    /**
     Shows the given paint and selects the matching chooser.
     * @param savedPaint Paint
     */
    public void setSavedPaint(Paint savedPaint) {
        setPaint(savedPaint);
        // Runs after setPaint, so a later load() returns to this paint and not to the
        // constructor's paint.
        cachedPaint = savedPaint;
        if (savedPaint instanceof Color) {
            colors.setSavedColor((java.awt.Color) savedPaint);
            if (tabs != null)
                tabs.setSelectedComponent(colors);
        } else if (supportsPaints) {
            if (savedPaint instanceof IsTexturePaint) {
                patterns.setPattern(((IsTexturePaint) savedPaint).getImage());

                if (tabs != null)
                    tabs.setSelectedComponent(patterns);
            } else {
                // Any paint that is not an IsTexturePaint is cast to TexturePaint, so another
                // Paint type here throws ClassCastException.
                patterns.setPattern(((TexturePaint) savedPaint).getImage());

                if (tabs != null)
                    tabs.setSelectedComponent(patterns);
            }
        }
    }

    /**
     Retrieve the saved paint.
     * @return Paint
     */
    public Paint getSavedPaint() {
        return originalPaint;
    }

    /**
     * Adds a listener that is notified whenever the paint changes.
     * @param listener ChangeListener
     */
    public void addChangeListener(ChangeListener listener) {
        if (changeListeners == null)
            changeListeners = new Vector();
        changeListeners.add(listener);
    }

    /**
     * Removes a listener that was notified whenever the paint changes.
     * @param listener ChangeListener
     */
    public void removeChangeListener(ChangeListener listener) {
        if (changeListeners == null)
            return;
        changeListeners.remove(listener);
    }

    Vector changeListeners;

    /**
     Alert ChangeListeners.
     */
    protected void fireChangeListeners() {
        if (changeListeners == null)
            return;
        // Indexes are used instead of an iterator, and each listener is wrapped on its own, so one
        // that throws neither stops the others nor aborts the paint change.
        for (int i = 0; i < changeListeners.size(); i++) {
            try {
                ((ChangeListener) (changeListeners.get(i))).stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     Load the panel.
     * @throws Exception
     */
    @Override
    public void load() throws Exception {
        setPaint(cachedPaint);
    }

    public boolean save() throws Exception {
        // Commits the current paint; isDirty compares against this value.
        originalPaint = getPaint();
        setPaint(originalPaint);
        return true;
    }

    /**
     Is the panel dirty?  Returns true if the current paint differs from
     the last saved paint.
     * @return boolean
     */
    public boolean isDirty() {
        // Throws if no paint has been set yet.
        return !getPaint().equals(originalPaint);
    }
}
