/*
 * Builds a panel for choosing an image to use as a texture pattern: a wrapped icon list of image
 * files from the media "Patterns" directory, a preview, and a browse button for any image file.
 * Choosing a list entry or browsing loads a BufferedImage and passes it to setPattern, which
 * updates the preview and notifies change listeners. getTexture then wraps the current image in a
 * CachingTexturePaint anchored at the image's own size. loadPatterns fills the list with FileLabel
 * entries and starts a background thread that calls updateIcon on each entry and repaints the
 * list. setPaint lets callers preselect the image from an existing texture paint.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.widgets.PreviewWidget;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SimpleTexturePaintChooserPanel extends JPanel {

    /**
     * Localized button labels, looked up each time a panel is constructed.
     */
    String PREVIEW = Strings.Get("SimpleTexturePaintChooserPanel.PreviewButton");

    String BROWSE = Strings.Get("SimpleTexturePaintChooserPanel.BrowseButton");

    Frame owner;

    /**
     * Each entry is a two-element array, resource name then description; addPattern builds the
     * entries and addPanels reads them.
     */
    Vector/* String[2] in format "filename","description" */patternList;

    JList list;

    DefaultListModel model;

    PreviewWidget preview;

    JPanel previewPanel;

    /**
     * Currently chosen image; null until a selection, a browse or setPaint supplies one.
     */
    BufferedImage pattern;

    JButton browseSticker;

    /**
     * Edge length in pixels of the list icons; each list cell is this size plus 10.
     */
    int iconSize = 75;

    /**
     * Last texture paint given to setPaint, used to skip repeated updates.
     */
    IsTexturePaint curtexture;

    int width, height;

    /**
     * Side length of the square thumbnails that addPanels scales resource images to.
     */
    int patternSize = 50;

    /**
     * Created on the first addChangeListener; while it is null, firing does nothing.
     */
    Vector changeListeners;

    public void addChangeListener(ChangeListener cl) {
        if (changeListeners == null)
            changeListeners = new Vector();
        changeListeners.add(cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        if (changeListeners == null)
            return;
        changeListeners.remove(cl);
    }

    /**
     * A new ChangeEvent is built for each listener, and an exception thrown by one listener is
     * printed without stopping the rest.
     */
    protected void fireChangeListeners() {
        if (changeListeners == null)
            return;
        for (int i = 0; i < changeListeners.size(); i++) {
            try {
                ((ChangeListener) changeListeners.get(i))
                        .stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Index last acted on, so repeated selection events for the same row do not reload its image;
     * -1 means no row yet.
     */
    int currentIndex = -1;

    /**
     * Only FileLabel entries load an image, and a file takes precedence over a URL. Load failures
     * are swallowed, which leaves the current pattern unchanged.
     */
    ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            int sel = list.getSelectedIndex();
            if (sel == currentIndex)
                return;
            currentIndex = sel;
            Object obj = list.getSelectedValue();
            if (obj instanceof FileLabel) {
                FileLabel f = (FileLabel) obj;
                File file = f.getFile();
                URL url = f.getURL();

                try {
                    if (file != null)
                        url = file.toURI().toURL();
                    setPattern(ImageUtilities.createBufferedImage(url));
                } catch (Exception ex) {
                }
            }
        }
    };

    public SimpleTexturePaintChooserPanel() {
        width = 150;
        height = 150;

        // Runs during construction, before the panel is added to any container.
        owner = MiscAWT.getFrameAncestor(this);

        // Setup list widget
        model = new DefaultListModel();
        list = new FixedJList(model);
        list.setCellRenderer(new ListCellRendererUI());
        // A visible row count of -1 with HORIZONTAL_WRAP makes the list fill each row as far as
        // the viewport width allows before wrapping.
        list.setVisibleRowCount(-1);
        list.setValueIsAdjusting(true);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.addListSelectionListener(listSelectionListener);
        // Fixed cell sizes spare the list from measuring every renderer and give the icon a
        // 10-pixel margin.
        list.setFixedCellHeight(iconSize + 10);
        list.setFixedCellWidth(iconSize + 10);

        // Set up preview widget
        preview = new PreviewWidget(PREVIEW, width, height);

        // File browser button
        browseSticker = new JButton(BROWSE);
        // A null file from the dialog is turned into UserCancelledException, so cancelling is
        // silent while real load failures are printed.
        browseSticker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    File file = MiscFileDialog.openFileDialog(null,
                            browseSticker, ImageUtilities.getFilenameFilter(),
                            Strings.Get("SimpleTexturePaintChooserPanel.FileChooserSupported"));
                    if (file == null)
                        throw new UserCancelledException();
                    setPattern(ImageUtilities.createBufferedImage(file));
                } catch (UserCancelledException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Loading happens before layout, so the list is already populated when the scroll pane is
        // built.
        loadPatterns();

        int cellHeight = 18;

        JScrollPane scrollingList = new JScrollPane(list);
        // Width is two icons plus 40 pixels: two 85-pixel cells take 170 of the 190 pixels,
        // leaving room for the vertical scrollbar, which is always shown.
        scrollingList.setPreferredSize(new Dimension(iconSize * 2 + 40, 200));
        scrollingList
                .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollingList
                .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        // The list spans two rows and takes all vertical growth, while the preview and browse
        // button stack unstretched in the second column.
        gbc.gridheight = 2;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;

        add(scrollingList, gbc);

        gbc.gridx++;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0.0;
        add(preview.getPanel(), gbc);

        gbc.gridy++;
        add(browseSticker, gbc);
    }

    /**
     * Scales each resource image into a patternSize square RGB thumbnail and shows it with its
     * description, appending the labels in patternList order.
     */
    private void addPanels() {
        int index = 0;
        for (ListIterator iter = patternList.listIterator(); iter.hasNext();) {
            String[] res = (String[]) iter.next();
            BufferedImage src = Tech4Learning.getImage(res[0]);
            BufferedImage bi = new BufferedImage(patternSize, patternSize,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(src, 0, 0, patternSize, patternSize, null);
            JLabel label = new JLabel(res[1], new ImageIcon(bi),
                    JLabel.TRAILING);
            model.add(index++, label);
        }
    }

    private static boolean searchedYet = false;

    /**
     * Returns without touching the list when there is no media directory. Otherwise it clears the
     * model and the icon queue, adds one FileLabel for each readable non-directory image file, and
     * starts a new icon thread.
     */
    private void loadPatterns() {
        File themesDir = MiscIO.getMediaDirectory("Patterns");
        if (themesDir == null)
            return;

        model.removeAllElements();

        updateIconVector.clear();
        int p = 0;
        if (themesDir.canRead() && themesDir.isDirectory()) {
            // listFiles guarantees no order, so the list follows whatever order the file system
            // returns.
            File list[] = themesDir.listFiles();
            for (int i = 0; i < list.length; i++) {
                File file = list[i];
                FilenameFilter themesFilter = Tech4Learning
                        .getGraphicImageFileFilter();
                if (!file.isDirectory()
                        && themesFilter.accept(
                                file.getParentFile(), file.getName())) {
                    FileLabel label = new FileLabel(file,
                            null, false, iconSize);
                    model.add(p++, label);
                    updateIconVector.add(label);
                }
            }
        }
        // The flag is reset so the new thread runs; the thread clears it itself when it reaches
        // the end of the queue.
        continueToUpdate = true;
        Thread t = new Thread(updateIconRunnable);
        t.start();
    }

    Vector updateIconVector = new Vector();

    boolean continueToUpdate = true;

    /**
     * Walks the queue by index, updating one icon and repainting the list at each step. It stops
     * once the index passes the queue size or continueToUpdate is cleared elsewhere.
     */
    Runnable updateIconRunnable = new Runnable() {
        public void run() {
            int c = 0;
            while (continueToUpdate) {
                if (c < updateIconVector.size()) {
                    FileLabel f = (FileLabel) updateIconVector.get(c);
                    f.updateIcon();
                    list.repaint();
                } else
                    continueToUpdate = false;
                c++;
            }
        }
    };

    /**
     * Appends entries in call order, creating the vector on first use.
     */
    private void addPattern(String resource, String name) {
        if (patternList == null)
            patternList = new Vector();
        String pair[] = new String[2];
        pair[0] = resource;
        pair[1] = name;
        patternList.add(pair);
    }

    public BufferedImage getPattern() {
        return pattern;
    }

    public void setPattern(BufferedImage image) {
        // An equal image is ignored, so listeners hear only real changes; a null image is stored
        // and reported but leaves the preview as it was.
        if (image != null && image.equals(pattern))
            return;
        pattern = image;
        if (pattern != null)
            preview.updatePreview(pattern);
        fireChangeListeners();
    }

    public void setPaint(Paint p) {
        // Only IsTexturePaint values are used; any other paint is ignored and leaves curtexture as
        // it was.
        if (p != null && p.equals(curtexture))
            return;
        if (p instanceof IsTexturePaint) {
            curtexture = (IsTexturePaint) p;
            setPattern(((IsTexturePaint) p).getImage());
        }
    }

    /**
     * The anchor equals the image size, so the pattern tiles at 1:1 scale from the origin; pattern
     * must be non-null here because its size is read.
     */
    public Paint getTexture() {
        Rectangle2D anchor = new Rectangle2D.Double(0, 0, pattern.getWidth(),
                pattern.getHeight());
        return new CachingTexturePaint(pattern, anchor);
    }
}
