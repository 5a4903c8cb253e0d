/*
 * Shows a modal dialog that lets the user tune an ImageFilter's settings while a background thread
 * redraws a filtered preview of an image. showDialog reuses one shared dialog per owner frame and
 * loads the image into two pooled working buffers. It then puts the filter's editor panel into a
 * card panel, starts a first filter pass and blocks until OK or Cancel hides the dialog. Editor
 * change events start a pass or, while one is running, set filterAgain so the running loop does
 * one more pass. After the modal call returns, the last thread is joined and the buffers go back
 * to the pool.
 */
package com.t4l.raster.filters.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FilterDialog extends JDialog {
    /**
     * Holds the hand and magnify tool actions, handing the listener passed in to the ActionList
     * base class.
     */
    class FilterDialogActions extends ActionList {
        public final AbstractAction handTool = makeAction("Export.handTool", "image/export/resources/hand.png");

        public final AbstractAction magnifyTool = makeAction("Export.arrowTool", "image/export/resources/toolMagnify.png");

        public FilterDialogActions(ActionListener l) {
            super(l);
        }

        public String getResourceFilePath() {
            return "com/t4l/image/export/resources/actionlist";
        }
    }



    /**
     * Preview canvas that paints the plain image, the base class paintable, or a separate preview
     * image stretched over a checkerboard when paintPreview is on and a preview is set.
     */
    class FilterPreviewBufferedImagePanel extends BufferedImagePanel {
        boolean paintPreview = false;
        BufferedImage preview;

        /**
         * Ignoring system repaints leaves the filter thread's explicit repaint calls to refresh
         * the view after each pass.
         */
        public FilterPreviewBufferedImagePanel(BufferedImage image) {
            super(image);
            paintPreview = false;
            setContentInsets(new Insets(5, 5, 5, 5));
            setIgnoreRepaint(true);
            setZoomRange(.1, 2);
            setZoomMultiplier(1.25);
        }

        @Override
        protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
                Rectangle2D bounds) throws NoninvertibleTransformException {
            // When the graphics carries the screenshot hint, the bounds are first cleared to
            // transparent pixels, blending is set back to SrcOver and only selected objects are
            // marked for rendering.
            if (g.getRenderingHint(KEY_SCREENSHOT) != null
                    && g.getRenderingHint(KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE)) {
                g.setComposite(AlphaComposite.Clear);
                g.fill(bounds);
                g.setComposite(AlphaComposite.SrcOver);
                g.setRenderingHint(VisualComponent.KEY_RENDER_OBJECTS, VisualComponent.VALUE_RENDER_SELECTED_OBJECTS);
            }
            if (image != null) {
                // Spans pixel 0 through width-1 and height-1, e.g. a 100x50 image gives a 99x49
                // rectangle, which is then mapped to screen coordinates.
                Rectangle rectBounds = new Rectangle(image.getWidth() - 1, image.getHeight() - 1);

                // The texture is built once and cached, with a tile two squares wide: a square
                // size of 8 gives a 16x16 light gray tile with white 8x8 squares at top left and
                // bottom right, repeating as a checkerboard.
                if (checkerFill == null) {
                    BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
                    Graphics2D g3 = bi.createGraphics();
                    g3.setColor(Color.lightGray);
                    g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                    g3.setColor(Color.white);
                    g3.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
                    g3.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
                    g3.dispose();
                    checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
                }
                g.setTransform(screenTransform);
                Rectangle2D b = transformToScreen(rectBounds);
                // The checkerboard and a one-pixel dark gray outline go under the image when the
                // base class asks for them or when a preview is about to be drawn.
                if (drawCheckerboard() || ((paintPreview) && (preview != null))) {
                    g.setPaint(checkerFill);
                    g.fill(b);
                    g.setColor(Color.darkGray);
                    g.setStroke(new BasicStroke(1));
                    g.draw(b);
                }
                g.setTransform(abstractTransform);

                // The preview is drawn in screen space at the mapped size; a negative corner is
                // clamped to 0 while the mapped width and height are kept.
                if ((paintPreview) && (preview != null)) {
                    g.setTransform(screenTransform);
                    int x = (int) b.getX();
                    int y = (int) b.getY();
                    if (x < 0)
                        x = 0;
                    if (y < 0)
                        y = 0;
                    g.drawImage(preview, x, y, (int) b.getWidth(), (int) b.getHeight(), null);

                } else if (paintPaintable)
                    paintable.paint(g, true);
                else
                    g.drawImage(image, 0, 0, null);
            }
        }

        public void paintPreview(boolean b) {
            paintPreview = b;
        }

        public void repaint(BufferedImage preview, boolean paintPreview) {
            this.preview = preview;
            this.paintPreview = paintPreview;
            repaint();
        }
    }


    /**
     * Side panel that stacks editor panels as cards keyed by name, tinting each one with the
     * darkened background when it is first added.
     */
    class SimpleEditingPanel extends JPanel {
        RoundedBorder roundedBorder;
        Color bkgnd;

        Vector addedCards = new Vector();
        CardLayout cardLayout = new CardLayout();
        JPanel cards = new JPanel(cardLayout);
        JPanel current;

        JPanel def = new JPanel();

        SimpleEditingPanel() {

            setBorder(roundedBorder);
            bkgnd = MiscAWT.getDarkenedBackgroundColor();
            roundedBorder = new RoundedBorder(bkgnd);
            MiscAWT.tintPanel(this, bkgnd);

            setBackground(UIManager.getColor("Panel.background"));
            setBorder(roundedBorder);
            // Only the width is forced to 200; the height is the preferred height measured before
            // the cards panel is added.
            Dimension d = getPreferredSize();
            d.width = 200;

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTH;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;

            add(cards, c);

            setPreferredSize(d);

        }

        /**
         * A null panel is replaced by the shared empty panel def. A name already registered is not
         * added again, so the card shown under that name stays the first panel given for it.
         */
        public void hidePanel(JPanel p, String t) {
            if (p == null)
                p = def;
            if (!addedCards.contains(t)) {
                addedCards.add(t);
                cards.add(p, t);
                MiscAWT.tintPanel(p, bkgnd);
            }
            p.setVisible(false);
        }

        public void hidePanels() {
            Component[] c = cards.getComponents();
            for (int i = 0; i < c.length; i++)
                ((JPanel) c[i]).setVisible(false);
        }

        /**
         * Registers p once under t like hidePanel, then hides the previously shown panel, shows p
         * and flips the layout to t; current remembers p for the next call.
         */
        public void setPanel(JPanel p, String t) {
            if (p == null)
                p = def;
            if (!addedCards.contains(t)) {
                addedCards.add(t);
                cards.add(p, t);
                MiscAWT.tintPanel(p, bkgnd);
            }
            if (current != null)
                current.setVisible(false);

            p.setVisible(true);
            cardLayout.show(cards, t);
            current = p;
        }

    }



    /**
     * Fills the dialog's handButton and magnifyButton fields, so the toolbar has to be built
     * before anything reads them.
     */
    class VerticalToolbar extends Toolbar {
        public VerticalToolbar() {
            super(1);
            handButton = actions.makeToolbarButton(actions.handTool, true, true);
            magnifyButton = actions.makeToolbarButton(actions.magnifyTool, true, true);

            add(handButton);
            add(magnifyButton);

            magnifyButton.setSelected(true);
            handButton.setSelected(true);
        }
    }
    public static final int CANCEL = 0;
    public static final int OK = 1;

    /**
     * Reused across calls while the owner frame stays the same; a different parent gets a new
     * dialog.
     */
    static FilterDialog dialog;

    public static int showDialog(Frame parent, BufferedImage image, ImageFilter filter) {
        return showDialog(parent, image, filter, true);
    }

    /**
     * The image is set before update because update can start a pass that reads scratch and
     * hiddenBuffer. The slider snapshot is taken after the editor panel is updated, so the first
     * slider event compares against the values shown. setVisible(true) blocks because the dialog
     * is modal.
     */
    public static int showDialog(Frame parent, BufferedImage image, ImageFilter filter, boolean showToolbar) {
        if ((dialog == null) || (dialog.getOwner() != parent))
            dialog = new FilterDialog(parent);
        filter.reset();
        filter.loadDefaults();
        dialog.setVisible(false);
        dialog.preview.paintPreview(false);
        // -1 means neither button was pressed; the caller gets it if the dialog closes any other
        // way.
        dialog.setResult(-1);
        dialog.setImage(image);
        dialog.setZoom("ZOOM TO FIT");
        dialog.toolbar.setVisible(showToolbar);
        dialog.setFilter(filter);
        dialog.setTitle(ImageFilterUtilities.getLocalizedName(filter.getName()));
        dialog.update();
        dialog.pack();

        // Without preview support the dialog is shrunk to 200x200 before being centered.
        if (filter.supportsPreview() == false)
            dialog.setBounds(0, 0, 200, 200);
        WindowManager.centerWindow(dialog);
        dialog.initializeSliderVector();
        dialog.setVisible(true);

        // The working images go back to the pool once the modal call returns and any running filter
        // pass has finished. The preview must not be drawn after this point.
        dialog.freeImages();
        return dialog.getResult();
    }

    /**
     * Toolbar buttons are mapped to their Action so the tool actions can be matched, while OK and
     * Cancel are matched on the raw event source. Hiding the dialog ends the blocking call in
     * showDialog.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source instanceof AbstractButton)
                source = ((AbstractButton) source).getAction();

            if (source == actions.magnifyTool) {
                handButton.setSelected(false);
                magnifyButton.setSelected(true);
                preview.setMode(ScrollablePreview.ZOOM_IN_MODE);
            } else if (source == actions.handTool) {
                handButton.setSelected(true);
                magnifyButton.setSelected(false);
                preview.setMode(ScrollablePreview.MOVE_MODE);
            } else if (e.getSource() == okButton) {
                setResult(OK);
                setVisible(false);
            } else if (e.getSource() == cancelButton) {
                setResult(CANCEL);
                setVisible(false);
            } else {
                System.out.println(e);
            }

        }
    };

    FilterDialogActions actions = new FilterDialogActions(actionListener);

    String CANCEL_STRING = "Cancel";

    JButton cancelButton;
    /**
     * A slider event starts a pass only when the whole list of slider values differs from the last
     * snapshot, e.g. [30, 70] after [30, 70] is ignored; other sources always go on. During a pass
     * the request is folded into filterAgain instead of starting another thread.
     */
    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            Object sourceObj = e.getSource();
            if (sourceObj instanceof JSlider) {
                Vector currentSliderValues = getSliderValuesVector();
                if (currentSliderValues.equals(previousSliderValues))
                    return;
                previousSliderValues = currentSliderValues;
            }
            if (filterRunning) {
                filterAgain = true;
                return;
            }
            filterRunning = true;
            filterImage();
        }
    };
    SimpleEditingPanel editingPanel;
    ImageFilter filter;
    boolean filterAgain = false;

    /**
     * Filters hiddenBuffer in place, copies the result over scratch with Src so alpha is replaced
     * too, and repaints. It then restores hiddenBuffer from source so each pass starts from the
     * unfiltered image. OK is disabled meanwhile; a RuntimeException from the filter ends the
     * loop, and the button and flag are reset as after a normal pass.
     */
    Runnable filterRunnable = new Runnable() {
        public void run() {
            if (scratch == null)
                return;
            okButton.setEnabled(false);
            try {
                do {
                    // Cleared before filtering, so a change arriving during this pass causes one
                    // more loop.
                    filterAgain = false;
                    filter.filter(hiddenBuffer);
                    Graphics2D g2 = scratch.createGraphics();
                    g2.setComposite(AlphaComposite.Src);
                    g2.drawImage(hiddenBuffer, 0, 0, null);
                    g2.dispose();
                    preview.repaint();

                    copySourceImageToHiddenBuffer();
                } while (filterAgain == true);
            } catch (RuntimeException e) {

            }

            okButton.setEnabled(true);
            filterRunning = false;
        }
    };

    boolean filterRunning = false;

    Thread filterThread;

    ToolbarButton handButton;
    BufferedImage hiddenBuffer;
    ToolbarButton magnifyButton;

    String OK_STRING = "OK";

    JButton okButton;
    JPanel panel;

    FilterPreviewBufferedImagePanel preview;
    Dimension previewDim = new Dimension(200, 200);

    Vector previousSliderValues = new Vector();

    int result = -1;

    BufferedImage scratch;

    BufferedImage source;

    VerticalToolbar toolbar;

    public FilterDialog(Frame parent) {
        super(parent);
        setModal(true);

        this.setResizable(false);

        panel = new JPanel();
        toolbar = new VerticalToolbar();
        preview = new FilterPreviewBufferedImagePanel(null);
        preview.setScrollbarVisible(false);
        preview.setContentInsets(new Insets(3, 3, 3, 3));
        preview.setPreferredSize(previewDim);

        editingPanel = new SimpleEditingPanel();

        okButton = new LocalizedButton(Strings.getDefaultStrings(), OK_STRING);
        okButton.setFont(Editor.defaultFont);
        okButton.setDefaultCapable(true);
        getRootPane().setDefaultButton(okButton);

        cancelButton = new LocalizedButton(Strings.getDefaultStrings(), CANCEL_STRING);
        cancelButton.setFont(Editor.defaultFont);

        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);

        // The toolbar sits in column 0 spanning two rows, the preview in column 1 takes spare
        // width, the editing panel is in column 2, and the Cancel/OK pair is in row 1 aligned
        // right.
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridheight = 2;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 5, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;

        gbc.weightx = 0;
        gbc.weighty = 1;
        panel.add(toolbar, gbc);

        gbc.insets = new Insets(10, 10, 5, 10);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx++;

        gbc.weightx = 1;
        panel.add(preview, gbc);

        gbc.insets = new Insets(10, 0, 10, 10);
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx++;
        panel.add(editingPanel, gbc);

        gbc.fill = GridBagConstraints.NONE;
        JPanel p2 = new JPanel();
        p2.setLayout(new GridLayout(0, 2, 6, 6));
        p2.add(cancelButton);
        p2.add(okButton);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(p2, gbc);

        getContentPane().add(panel);

        pack();

        magnifyButton.setSelected(false);
    }

    /**
     * Src replaces every pixel including alpha, so hiddenBuffer becomes a copy of source rather
     * than source blended over the previous output.
     */
    private void copySourceImageToHiddenBuffer() {
        Graphics2D g = hiddenBuffer.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, null);
        g.dispose();
    }

    /**
     * Each call starts a new thread. The callers guard against overlap through filterRunning.
     */
    public void filterImage() {
        if (filter == null)
            return;
        if (!filter.supportsPreview())
            return;

        Thread t = new Thread(filterRunnable);
        filterThread = t;
        t.start();

    }

    /**
     * Waits for the last started thread so no pass draws into buffers already back in the pool; an
     * interrupt during the wait is kept by restoring the thread's interrupt flag.
     */
    private void freeImages() {
        Thread t = filterThread;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ImageUtilities.checkinImage(scratch);
        ImageUtilities.checkinImage(hiddenBuffer);
    }

    public int getResult() {
        return result;
    }

    /**
     * Reads only direct children of the editor panel that are JSliders, in component order;
     * sliders nested in sub-panels are not seen.
     */
    private Vector getSliderValuesVector() {
        JPanel editingpanel = filter.getEditor().getPanel();
        int numComponents = editingpanel.getComponentCount();
        Vector currentSliderValues = new Vector();
        for (int ctr = 0; ctr < numComponents; ctr++) {
            Component c = editingpanel.getComponent(ctr);
            JSlider js;
            if (c instanceof JSlider) {
                js = (JSlider) c;
                currentSliderValues.add(new Integer(js.getValue()));
            }
        }
        return currentSliderValues;
    }

    private void initializeSliderVector() {
        previousSliderValues = getSliderValuesVector();
    }

    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    /**
     * scratch is cleared to transparent, gets source drawn on it and is what the preview shows;
     * hiddenBuffer is the input the filter thread works on.
     */
    public void setImage(BufferedImage image) {
        source = image;
        scratch = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), 2);
        Graphics2D g = scratch.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(source, 0, 0, null);
        g.dispose();

        hiddenBuffer = ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), 2);

        copySourceImageToHiddenBuffer();

        preview.setImage(scratch);
    }

    private void setZoom(String mag) {
        preview.setZoom(mag);
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * filterRunning is set to supportsPreview because filterImage returns at once for filters
     * without preview, and the flag would otherwise stay true with no thread to clear it.
     */
    public void update() {
        if (filter == null)
            return;
        ImageFilterEditor editor = filter.getEditor();
        if (editor == null)
            return;
        editingPanel.hidePanels();
        editingPanel.setPanel(editor.getPanel(), filter.getName());
        editor.addChangeListener(changeListener);
        editor.updatePanel();
        preview.setVisible(filter.supportsPreview());
        handButton.setVisible(filter.supportsPreview());
        magnifyButton.setVisible(filter.supportsPreview());
        if (filterRunning) {
            filterAgain = true;
            return;
        }
        filterRunning = filter.supportsPreview();
        filterImage();
    }



}
/*
 * END FILE: FilterDialog.java
 */

// [eof]
