/*
 * Provides the side panel for a blender paint tool while the image canvas is in the blender
 * workspace mode, so the user can pick a blender image, a blender type and a stroke size. The
 * choices are not handed to the tool directly. They are written to roaming preferences, keyed by
 * the selected type: the type itself, the chosen file path, the slider fraction and a computed
 * stroke size. After a file changes, the inspector sheet is asked to refresh. A combo box lists
 * the subfolders of the media "Blenders" folder plus a from-file item, and a card panel switches
 * between a grid of that folder's images and a browse panel with a preview. updateComponents
 * drives updateSettings, which rebuilds every control from the preferences stored for the current
 * type.
 */
package com.t4l.ib.editors;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.widgets.SmallButtonsWidget;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Blender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.NaturalStringComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.RendererCallback;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Editor whose controls live in one lazily created SimplePanel; all members below share the fields
 * declared at the end of the class.
 */
public class IBBlenderEditor
    extends Editor
{

    public IBBlenderEditor(ApplicationFrame appFrame)
    {
            // Offers exactly one workspace mode, the blender preview mode, which acceptsObject and
            // updateComponents compare against before doing anything.
            super(appFrame, null, new ScrollablePreview.WorkspaceMode[]
        {
            ImageBlenderPreview.BLENDER_MODE
        });
    }

    /**
     * Returns no update model; the panel writes its settings straight to preferences and refreshes
     * the inspector sheet itself.
     */
    public Editor.UpdateModel createUpdateModel()
    {
        return null;
    }

    /**
     * Lets the user pick any supported image from disk and makes it the blender file for the
     * current type. The filter accepts both the application's graphic files and the image formats
     * ImageUtilities can read.
     */
    private void browseForFile()
    {
            FilenameFilter filenamefilter = new CombinedFilenameFilter(Strings.Get("IBBlenderEditor.SupportedImages"), Tech4Learning.getGraphicFileFilter(), ImageUtilities.getFilenameFilter());
        File file = MiscFileDialog.openFileDialog(null, browseButton, filenamefilter, Strings.Get("IBBlenderEditor.SupportedImages"));
        // A dismissed dialog ends the action with UserCancelledException, so neither the preview
        // nor the stored path changes.
        if(file == null)
            throw new UserCancelledException();
        // The updated flag is reset before the new file is set, so the preview image is rebuilt
        // for the new file instead of reusing the old one.
        browsedFileLabel.setUpdated(false);
        browsedFileLabel.setFile(file);
        browsedFileLabel.makePreview();
        browsedFileLabel.updateIcon();
        // The type defaults to splatter when none is stored, so the path is written under the same
        // key the other controls read, for example Blender.blender_file + the splatter code.
        int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);

            PreferenceManager.roaming.setString(Blender.blender_file + type, file.getAbsolutePath());
            appFrame.getInspector().updateSheet();
        // Reloads every control from the preferences just written, but only when the canvas is in
        // blender mode.
        updateComponents();
    }

        /**
         * Shared by the three type buttons, the combo box and the browse button; it tells them
         * apart by comparing the event source with each field.
         */
        ActionListener actionListener  = new ActionListener()
        {
                public void actionPerformed(ActionEvent e)
                {
                    // populateComboBox sets this flag while it removes and adds items, so the
                    // combo box events fired during a rebuild are ignored here.
                    if(adjustingControls)
                        return;
                    Object src = e.getSource();
                    // The type buttons only store the new type; nothing in this branch reloads the
                    // slider, list or file for that type.
                    if(src == splatterButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_SPLATTER);
                    }
                    else if(src == rollerButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_ROLLER);
                    }
                    else if(src == stampButton)
                    {
                        PreferenceManager.roaming.setInt(Blender.blender_type, Blender.MODE_STAMP);
                    }
                        else if(src == comboBox)
                        {
                                int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);
                                Object obj = comboBox.getSelectedItem();
                                // Identity check against the current from-file label;
                                // populateComboBox creates a fresh one on every rebuild, so the
                                // comparison always uses the latest instance.
                                if(obj == chooseFileLabel)
                                {
                                    cards.show(cardPanel, "browse");
                                    // The ".browse" marker is stored as the last category for this
                                    // type; updateSettings reads it back to reopen the browse
                                    // card.
                                    PreferenceManager.roaming.setString("blender.lastcat" + type, ".browse");
                                }
                                else
                                {
                                        cards.show(cardPanel, "list");
                                        // Each folder label's name holds the absolute path of its
                                        // folder, set in populateComboBox, so the list is filled
                                        // from that folder.
                                        simplePanel.populateList(new File(((JLabel)obj).getName()));
                                        PreferenceManager.roaming.setString("blender.lastcat" + type, ((JLabel)obj).getName());
                                        // Called after populateList, so the rebuilt combo box and
                                        // the list selection are restored for the folder just
                                        // shown.
                                        simplePanel.updateSettings();
                                }
                        }
                    else if(src == browseButton)
                    {
                        browseForFile();
                    }
                }

                
        };
        
        //
        // Singular panel
        class SimplePanel
            extends JPanel
            implements Localizable
        {

            /**
             * The stored stroke size is divided by the canvas scale, so a zoom change on the
             * canvas must trigger a new size calculation.
             */
            PropertyChangeListener propertyListener = new PropertyChangeListener()
            {

                public void propertyChange(PropertyChangeEvent e)
                {
                    String s = e.getPropertyName();
                    if(s.equals("zoom"))
                        recalculate();
                }

                
            };
            /**
             * Hooks the zoom listener onto whichever canvas panel the document manager currently
             * exposes, and does nothing while there is no canvas.
             */
            ChangeListener docListener = new ChangeListener()
            {

                public void stateChanged(ChangeEvent e)
                {
                    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                    if(vcp == null)
                        return;
                    // The client property marks a canvas panel that already carries the listener,
                    // so repeated document changes never attach a second copy to the same panel.
                    Boolean b = (Boolean)vcp.getClientProperty(getListenerKey());
                    if(b == null)
                    {
                        vcp.addPropertyChangeListener(propertyListener);
                        vcp.putClientProperty(getListenerKey(), Boolean.TRUE);
                    }
                }

                
            };

            /**
             * Client property key used as the "already listening" marker on the canvas panel.
             */
            protected String getListenerKey()
            {
                return "handled_blender_preview";
            }

            /**
             * Orders folder labels by their visible text with a natural string comparison.
             * Non-label values are compared by toString, and null entries count as the empty
             * string, which matters because the label array passed in has null slots for plain
             * files.
             */
            Comparator labelComparator = new Comparator()
            {

                public int compare(Object first, Object second)
                {
                    String text1;
                    if(first instanceof JLabel)
                        text1 = ((JLabel)first).getText();
                    else
                        text1 = first != null ? first.toString() : "";
                    String text2;
                    if(second instanceof JLabel)
                        text2 = ((JLabel)second).getText();
                    else
                        text2 = second != null ? second.toString() : "";
                    return nc.compare(text1, text2);
                }
                NaturalStringComparator nc;


            {
                nc = new NaturalStringComparator(false);
            }
            };

            /**
             * Builds the panel in a fixed order: canvas hooks, type buttons, size slider, image
             * list, combo box, then the card panel and the grid layout. The combo box must exist
             * before the list selection listener can fire, since that listener reads its index.
             */
            public SimplePanel()
            {
                super(new GridBagLayout());
                appFrame.getDocumentManager().addChangeListener(docListener);
                // Called once by hand so a canvas that is already open gets the zoom listener
                // without waiting for a document change.
                docListener.stateChanged(null);
                GridBagConstraints c = new GridBagConstraints();
                ImageIcon splatterIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderSplatter.png"));
                ImageIcon rollerIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderRoller.png"));
                ImageIcon stampIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/blenderStamp.png"));
                blenderLabel = new LocalizedLabel(Strings.getDefaultStrings(),"IBBlenderEditor.Type");
                strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(),"IBBlenderEditor.Size");
                splatterButton = new JToggleButton(splatterIcon);
                rollerButton = new JToggleButton(rollerIcon);
                stampButton = new JToggleButton(stampIcon);
                splatterButton.addActionListener(actionListener);
                rollerButton.addActionListener(actionListener);
                stampButton.addActionListener(actionListener);
                splatterButton.setOpaque(false);
                rollerButton.setOpaque(false);
                stampButton.setOpaque(false);
                splatterButton.setRolloverEnabled(true);
                rollerButton.setRolloverEnabled(true);
                stampButton.setRolloverEnabled(true);
                ButtonGroup g = new ButtonGroup();
                g.add(splatterButton);
                g.add(rollerButton);
                g.add(stampButton);
                JToolBar weeToolbar = new JToolBar();
                weeToolbar.setFloatable(false);
                weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
                weeToolbar.add(splatterButton);
                weeToolbar.add(rollerButton);
                weeToolbar.add(stampButton);
                MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
                // The slider runs from 0.2 to 1.0, the fraction of the list's width that one cell
                // takes in updateSize.
                thicknessSlider = new LocalizedFloatSlider(0.2F, 1.0F,"BlenderEditor.splatterSizeSliderTip");
                // A preferred width of 1 keeps the slider from widening the panel; the grid layout
                // stretches it to the free width through weightx.
                thicknessSlider.setPreferredSize(new Dimension(1, thicknessSlider.getPreferredSize().height));
                thicknessSlider.addChangeListener(new ChangeListener()
                {

                    public void stateChanged(ChangeEvent arg0)
                    {
                        recalculate();
                    }

                
                });
                // The cell size, and so the stroke size, depends on the viewport width, so
                // resizing the window recomputes it.
                appFrame.addComponentListener(new ComponentAdapter()
                {

                    public void componentResized(ComponentEvent e)
                    {
                        recalculate();
                    }

                
                });
                model = new DefaultListModel();
                list = new FixedJList(model);
                list.setBackground(Color.white);
                list.setOpaque(true);
                // Renders each file as a square thumbnail. The decoration hook is overridden to
                // mark blender files whose names contain "fill_".
                resourceLabelListCellRenderer = new ResourceLabelListCellRenderer()
                {

                    // Marks "fill_" blender files with the color wheel icon
                    protected void drawSpecialDecoration(Graphics g, ResourceLabel label, boolean isSelected, Rectangle bounds, boolean listView)
                    {
                        boolean isDirectory = label.isContainer();
                        // Folders and cells 35 pixels or smaller in either direction get no mark.
                        if(isDirectory || bounds.width <= 35 || bounds.height <= 35)
                            return;
                        Object obj = label.getObject();
                        File file = ResourceLabel.getResourceFile(obj);
                        if(file == null)
                            return;
                        String name = file.getName().toLowerCase();
                        // Both checks search anywhere in the lower-cased name, so
                        // "My_Fill_1.blender" qualifies.
                        if(name.indexOf(".blender") < 0 || name.indexOf("fill_") < 0)
                            return;
                        BufferedImage icon = fillIcon;
                        int bw = icon.getWidth();
                        int bh = icon.getHeight();
                        int x = bounds.x;
                        int y = bounds.y;
                        int w = bounds.width;
                        int h = bounds.height;
                        // In list view the icon sits at the bottom right, two icon widths plus 3
                        // pixels from the right edge. For a 100-pixel cell at (0, 0) and a
                        // 16-pixel icon it lands at (65, 84). In the other view it sits at the
                        // bottom left. The same rectangle is recorded as the label's play spot.
                        if(listView)
                        {
                            g.drawImage(icon, x + ((w - bw * 2) - 3), y + (h - bh), null);
                            label.setPlayspot(x + ((w - bw * 2) - 3), y + (h - bh), bw, bh);
                        } else
                        {
                            g.drawImage(icon, x, y + (h - bh), null);
                            label.setPlayspot(x, y + (h - bh), bw, bh);
                        }
                    }

                    

                BufferedImage fillIcon;


                {
                    // The color wheel image is loaded once, when the renderer is created, and
                    // reused for every cell.
                    fillIcon = Tech4Learning.getImage("ib/resources/colorwheel.png");
                }
                };
                resourceLabelListCellRenderer.setPaintDecorations(false);
                resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
                resourceLabelListCellRenderer.setGrowImageToFit(true);
                list.setCellRenderer(resourceLabelListCellRenderer);
                // A visible row count of -1 with horizontal wrapping lays out as many cells per
                // row as fit the width and wraps the rest into further rows.
                list.setVisibleRowCount(-1);
                // Starts the selection model in adjusting mode; the listener below skips adjusting
                // events and acts only on the final one.
                list.setValueIsAdjusting(true);
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
                list.addListSelectionListener(new ListSelectionListener()
                {

                    // Stores the chosen cell index and file for the current type, then refreshes
                    // the inspector sheet.
                    public void valueChanged(ListSelectionEvent e)
                    {
                        if(e.getValueIsAdjusting())
                            return;
                        int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);
                        JList list = (JList)e.getSource();
                        int i = list.getSelectedIndex();
                        // An empty selection stores nothing and keeps the previous file.
                        if(i < 0)
                            return;
                        // The key joins the prefix, the combo index and the type without
                        // separators; for combo index 1 and type 2 it is
                        // "ibBlenderEditor.last.key12". updateSettings rebuilds the same key to
                        // restore the selection.
                        PreferenceManager.roaming.setInt((new StringBuilder()).append(LAST_CAT_SEL_KEY).append(comboBox.getSelectedIndex()).append(type).toString(), i);
                        Object obj = list.getSelectedValue();
                        if(obj instanceof ResourceLabel)
                        {
                            ResourceLabel fl = (ResourceLabel)obj;
                            Object robj = fl.getObject();
                            // Only entries backed by a File change the stored path.
                            if(robj instanceof File)
                            {
                                PreferenceManager.roaming.setString(Blender.blender_file + type, ((File)robj).getAbsolutePath());
                                appFrame.getInspector().updateSheet();
                            }
                        }
                    }

                
                });
                // The list always shows its vertical scroll bar and never scrolls horizontally.
                scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                // Keeps the selected cell scrolled into view.
                Editor.scrollListSelectionToVisible(scrollingList);
                scrollingList.validate();
                // Fixes the list's height now. It is recomputed whenever UI preferences change,
                // through a listener that is given this panel and the method's name.
                updateScrollingListSize();
                UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this,"updateScrollingListSize"));
                scrollingList.setAutoscrolls(true);
                comboBox = new LocalizedComboBox();
                // Filled before the action listener is attached, so this first fill fires nothing
                // into it.
                populateComboBox();
                comboBox.setRenderer(Editor.getLabelCellRenderer());
                comboBox.addActionListener(actionListener);
                cards = new CardLayout();
                cardPanel = new JPanel(cards);
                cardPanel.add(scrollingList, "list");
                cardPanel.add(getBrowsePanel(), "browse");
                // The list card is shown first; the end of the constructor switches to the browse
                // card if there is no folder to list.
                cards.show(cardPanel, "list");
                setOpaque(false);
                // Layout rows: the combo box across both columns, then the card panel, which takes
                // all spare height, then the optional type row, then the size label and slider.
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = Editor.normalInsets;
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1.0D;
                c.weighty = 0.0D;
                c.gridwidth = 2;
                c.anchor = GridBagConstraints.WEST;
                add(comboBox, c);
                c.fill = GridBagConstraints.BOTH;
                c.insets = Editor.normalInsets;
                c.gridy++;
                c.weighty = 1.0D;
                c.anchor = GridBagConstraints.CENTER;
                add(cardPanel, c);
                // When the type buttons are hidden, their row is left out and the size row moves
                // up.
                if(showTypeButtons())
                {
                    c.gridwidth = 1;
                    c.weighty = 0.0D;
                    c.gridy++;
                    c.gridx = 0;
                    c.weightx = 0.0D;
                    c.anchor = GridBagConstraints.EAST;
                    add(blenderLabel, c);
                    c.gridx++;
                    c.fill = GridBagConstraints.NONE;
                    c.anchor = GridBagConstraints.WEST;
                    add(weeToolbar, c);
                }
                c.gridwidth = 1;
                c.anchor = GridBagConstraints.EAST;
                c.gridx = 0;
                c.weightx = 0.0D;
                c.gridy++;
                add(strokeLabel, c);
                c.gridx++;
                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1.0D;
                add(thicknessSlider, c);
                // Only folder labels carry a name, so a null or nameless first item (no combo
                // entries, or only the from-file item) opens the browse card instead.
                JLabel l = (JLabel)comboBox.getItemAt(0);
                if(l != null && l.getName() != null)
                    cards.show(cardPanel, "list");
                else
                    cards.show(cardPanel, "browse");
            }

            /**
             * Fixes the list's height at 170 pixels on small screens and 230 otherwise, keeping
             * its current preferred width; minimum, preferred and maximum are all set so the
             * layout cannot stretch or shrink it.
             */
            private void updateScrollingListSize()
            {
                int RESOURCE_PANEL_HEIGHT = UIPreference.isSmallScreen() ? 170 : 230;
                Dimension d = scrollingList.getPreferredSize();
                scrollingList.setMinimumSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
                scrollingList.setPreferredSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
                scrollingList.setMaximumSize(new Dimension(d.width, RESOURCE_PANEL_HEIGHT));
                scrollingList.validate();
            }

            /**
             * Only the slider and combo box are refreshed for a new locale; the labels and buttons
             * are not touched here.
             */
            public void updateLocale(Locale l)
            {
                thicknessSlider.updateLocale(l);
                comboBox.updateLocale(l);
            }

            /**
             * Builds the browse card: a preview area that scales the chosen file's preview to fit,
             * with the Browse button below it.
             */
            private JPanel getBrowsePanel()
            {
                browseButton = new LocalizedButton(Strings.getDefaultStrings(), "IBBlenderEditor.Browse");
                browseButton.addActionListener(actionListener);
                browsedFileLabel = new FileLabel((File)null, null, false, 100);
                JPanel previewPanel = new JPanel()
                {

                    protected void paintComponent(Graphics g)
                    {
                        super.paintComponent(g);
                        if(browsedFileLabel != null)
                        {
                            // Scales the preview to fit inside a 5-pixel margin on each side,
                            // keeping its aspect ratio, and centers it. For a 160x120 area and a
                            // 300x200 preview, wratio is 0.5 and hratio 0.55, so it draws at
                            // 150x100 from (5, 10).
                            BufferedImage p = browsedFileLabel.getPreview(callback);
                            int w = p.getWidth();
                            int h = p.getHeight();
                            int nw = getWidth() - 10;
                            int nh = getHeight() - 10;
                            double wratio = ((double)nw * 1.0D) / ((double)w * 1.0D);
                            double hratio = ((double)nh * 1.0D) / ((double)h * 1.0D);
                            double ratio = Math.min(wratio, hratio);
                            nw = (int)((double)w * ratio);
                            nh = (int)((double)h * ratio);
                            int nx = (int)((double)(getWidth() - nw) * 0.5D);
                            int ny = (int)((double)(getHeight() - nh) * 0.5D);
                            Graphics2D g2 = (Graphics2D)g;
                            g2.drawImage(p, nx, ny, nw, nh, null);
                        }
                    }

                    

                // Repaints the preview area when the file label reports an updated preview, and
                // accepts every object for rendering.
                RendererCallback callback = new RendererCallback()
                {

                    public void update(Object object)
                    {
                        repaint();
                    }

                    public boolean isRenderable(Object object)
                    {
                        return true;
                    }

                };
                };
                Dimension pd = new Dimension(160, 120);
                previewPanel.setPreferredSize(pd);
                // Unqualified here, so this sets the background of the SimplePanel itself, not of
                // the preview area.
                setBackground(UIManager.getColor("Panel.background"));
                previewPanel.setBorder(new RoundedBorder(ImageBlender.LIGHT_ORANGE));
                MiscAWT.tintPanel(previewPanel, ImageBlender.LIGHT_ORANGE);
                previewPanel.add(browsedFileLabel);
                JPanel browsePanel = new JPanel(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 1.0D;
                c.weighty = 1.0D;
                c.fill = GridBagConstraints.BOTH;
                browsePanel.add(previewPanel, c);
                c.gridy++;
                c.weightx = 0.0D;
                c.fill = GridBagConstraints.NONE;
                browsePanel.add(browseButton, c);
                return browsePanel;
            }

            /**
             * Shared by populateComboBox and populateList so a combo rebuild and a list fill never
             * run at the same time.
             */
            private final Object synchronizationLock = new Object();

            /**
             * Rebuilds the combo box from the subfolders of the default blender folder, each shown
             * with a localized name and an icon, sorted by that name, followed by the from-file
             * item.
             */
            private void populateComboBox()
            {
                synchronized(synchronizationLock)
                {
                    adjustingControls = true;
                    comboBox.removeAllItems();
                    File dir = findDefaultDirectory();
                    // A missing default folder is logged and leaves the combo box empty; a path
                    // that does not exist or is not a folder is skipped without a log.
                    if(dir == null)
                    {
                        Exception e = new Exception("Could not find default directory.");
                        ErrorManager.println(e);
                        adjustingControls = false;
                        return;
                    }
                    if(!dir.exists() || !dir.isDirectory())
                    {
                        adjustingControls = false;
                        return;
                    }
                    Strings comboBoxStrings = null;
                    // An index.properties file in the folder supplies display names keyed by
                    // folder name. A read failure is ignored and the default strings are used
                    // instead.
                    File test = new File(dir, "index.properties");
                    if(test.exists() && test.canRead())
                        try
                        {
                            comboBoxStrings = Strings.loadStrings(test, null);
                        }
                        catch(Exception exception) { }
                    if(comboBoxStrings == null)
                        comboBoxStrings = Strings.getDefaultStrings();
                    try
                    {
                        int i;
                        File dlist[] = dir.listFiles();
                        // The array has one slot per directory entry; plain files leave their slot
                        // null, and those nulls are skipped when items are added.
                        JLabel labelList[] = new JLabel[dlist.length];
                        for(i = 0; i < dlist.length; i++)
                            if(dlist[i].isDirectory())
                            {
                                String text = dlist[i].getName();
                                // The folder name is the lookup key for the display text, and the
                                // label's name keeps the absolute path that the action listener
                                // and updateSettings read back.
                                LocalizedLabel l = new LocalizedLabel(comboBoxStrings, text);
                                l.setName(dlist[i].getAbsolutePath());
                                boolean iconSet = false;
                                File iconFile = new File(dlist[i], FileLabel.INDEX_ICON);
                                if(iconFile.isFile())
                                {
                                    BufferedImage bi = ImageUtilities.createBufferedImage(iconFile);
                                    if(bi != null)
                                    {
                                        // A readable index icon inside the folder is scaled to
                                        // 16x16; otherwise the look and feel's folder icon is
                                        // used.
                                        l.setIcon(new ImageIcon(ImageUtilities.createScaledImage(bi, 16, 16, true, true)));
                                        iconSet = true;
                                    }
                                }
                                if(!iconSet)
                                    l.setIcon(UIManager.getIcon("FileView.directoryIcon"));
                                labelList[i] = l;
                            }

                        Arrays.sort(labelList, labelComparator);
                        for(i = 0; i < labelList.length; i++)
                            if(labelList[i] != null)
                                comboBox.addItem(labelList[i]);

                    }
                    catch(Exception e)
                    {
                        // Any failure while listing or building labels, including a folder that
                        // lists as null, is logged and rethrown as IllegalArgumentException. The
                        // finally block below still runs.
                        ErrorManager.println(e);
                        throw new IllegalArgumentException("Unable to load files from Blenders Media folder.");
                    }
                    finally
                    {
                        // The from-file item is always appended last, even after a failure, so it
                        // stays selectable whenever showChooseFileOption allows it.
                        if(showChooseFileOption())
                        {
                            chooseFileLabel = new JLabel(Strings.Get("IBBlenderEditor.FromFile"));
                            chooseFileLabel.setIcon(UIManager.getIcon("FileView.fileIcon"));
                            comboBox.addItem(chooseFileLabel);
                        }
                        adjustingControls = false;
                    }
                    adjustingControls = false;
                }
            }

            /**
             * Folder whose files the list currently shows; used to skip reloading the same folder.
             */
            File currentDir = null;

            /**
             * Fills the list with one FileLabel per usable file in the folder, in natural name
             * order. It always returns null.
             */
            private String populateList(File dir)
            {
                // Asking again for the folder already shown returns at once, so repeated
                // updateSettings calls do not rebuild the list.
                if(dir == null || dir.equals(currentDir))
                    return null;
                synchronized(synchronizationLock)
                {
                    // currentDir is set before the existence checks, so a missing folder leaves
                    // the list empty and is not retried until another folder is requested.
                    currentDir = dir;
                    model.removeAllElements();
                    int p = 0;
                    File dlist[] = null;
                    if(!dir.exists())
                        return null;
                    if(!dir.isDirectory())
                        return null;
                    dlist = dir.listFiles();
                    if(dlist == null)
                        return null;
                    Arrays.sort(dlist, new NaturalFileComparator(true));
                    for(int i = 0; i < dlist.length; i++)
                    {
                        File file = dlist[i];
                        String name = file.getName();
                        // Skips hidden files, the folder's index icon and subfolders, and keeps a
                        // file if ImageUtilities accepts it or it passes the combined filter for
                        // graphic and .blender files.
                        if(file.isHidden() || name.equals(FileLabel.INDEX_ICON) || file.isDirectory() || !ImageUtilities.accepts(file) && !combinedFilter.accept(file.getParentFile(), file.getName()))
                            continue;
                        FileLabel label = new FileLabel(file, null, false);
                        label.updateIcon();
                        model.add(p++, label);
                    }

                    // Refreshes the list after the model changes, then scrolls back to the top on
                    // a later event so the new contents start at their first row.
                    list.updateUI();
                    MiscAWT.invokeLater(new Runnable()
                    {

                        public void run()
                        {
                            list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
                        }

                    
                    });
                    return null;
                }
            }

            /**
             * Sizes every cell as a square whose side is the fraction p of the viewport width, and
             * returns that side. With a 300-pixel viewport and p = 0.5 each cell is 150x150. It
             * then scrolls so the selected cell stays visible.
             */
            private int updateSize(float p)
            {
                int size = (int)((double)scrollingList.getViewport().getWidth() * (double)p);
                Dimension d = new Dimension(size, size);
                int itemCount = model.getSize();
                for(int i = 0; i < itemCount; i++)
                {
                    // Every model entry is cast to FileLabel, which holds because populateList
                    // adds only FileLabels.
                    FileLabel fl = (FileLabel)model.get(i);
                    fl.setMaximumSize(d);
                    fl.setMinimumSize(d);
                    fl.setPreferredSize(d);
                    fl.setSize(d);
                }

                resourceLabelListCellRenderer.setRenderingSize(d);
                list.setFixedCellWidth(size);
                list.setFixedCellHeight(size);
                list.repaint();
                JViewport v = scrollingList.getViewport();
                Rectangle r = list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex());
                // With no selection the cell bounds are null and no scrolling is done.
                if(r == null)
                    return size;
                Rectangle viewRect = v.getViewRect();
                if(viewRect.contains(r))
                    return size;
                // A cell hanging below the view is scrolled up just enough to show its bottom
                // edge. With the view at y 0 and height 230, a cell at y 200 with height 150 gives
                // offset 120, so the view moves to y 120. A cell above the view is scrolled to its
                // top.
                if(r.y + r.height > viewRect.y + viewRect.height)
                {
                    int offset = ((r.y + r.height) - viewRect.y) - viewRect.height;
                    v.setViewPosition(new Point(r.x, viewRect.y + offset));
                } else
                {
                    v.setViewPosition(new Point(r.x, r.y));
                }
                return size;
            }

            /**
             * Skipped while the panel is hidden; otherwise runs the size update on the event
             * thread, either at once or queued.
             */
            private void recalculate()
            {
                if(!isShowing())
                    return;
                if(SwingUtilities.isEventDispatchThread())
                    recalculateRunnable.run();
                else
                    MiscAWT.invokeLater(recalculateRunnable);
            }

            /**
             * Turns the slider fraction into a stroke size in image units and stores both for the
             * current type.
             */
            Runnable recalculateRunnable  = new Runnable()
            {

                public void run()
                {
                    int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);
                    float v = thicknessSlider.getFloatValue();
                    float size = updateSize(v);
                    // The returned cell side is reduced by 16 pixels; if nothing is left, for
                    // example while the viewport has no width yet, nothing is stored.
                    size -= 16F;
                    if(size <= 0.0F)
                        return;
                    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
                    if(vcp == null)
                        return;
                    AffineTransform transform = vcp.calculateTransform();
                    // Dividing by the canvas scale converts screen pixels to image pixels: a
                    // 150-pixel cell gives 134, and at a zoom of 2.0 the stored size is 67.
                    size = (float)((double)size / transform.getScaleX());
                    // The raw slider fraction is kept so updateSettings can restore the slider for
                    // this type.
                    PreferenceManager.roaming.setFloat(IBBlenderEditor.abstract_blender_size + type, v);
                    PreferenceManager.roaming.setFloat(Blender.blender_size + type, size);
                    repaint();
                }

            
            };

                /**
                 * Restores every control from the preferences stored for the current type. The
                 * steps run in order: combo box, type buttons and tooltip, slider, default file,
                 * category and card, list selection, then a queued size update.
                 */
                public void updateSettings()
                {
                    // Rebuilds the combo box first, because the category lookup below searches its
                    // items.
                    populateComboBox();
                    int type = PreferenceManager.roaming.getInt(Blender.blender_type, Blender.MODE_SPLATTER);
                    splatterButton.setSelected(type == Blender.MODE_SPLATTER);
                    rollerButton.setSelected(type == Blender.MODE_ROLLER);
                    stampButton.setSelected(type == Blender.MODE_STAMP);
                    if(type == Blender.MODE_SPLATTER)
                        thicknessSlider.setTooltipKey("BlenderEditor.splatterSizeSliderTip");
                    else if(type == Blender.MODE_ROLLER)
                        thicknessSlider.setTooltipKey("BlenderEditor.rollerSizeSliderTip");
                    else if(type == Blender.MODE_STAMP)
                        thicknessSlider.setTooltipKey("BlenderEditor.stampSizeSliderTip");
                    // A missing fraction falls back to 0.5, and so does any value above the
                    // slider's 1.0 maximum.
                    float f = PreferenceManager.roaming.getFloat(IBBlenderEditor.abstract_blender_size + type, 0.5F);
                    if(f > 1.0F)
                        f = 0.5F;
                    thicknessSlider.setFloatValue(f);
                    String cb = PreferenceManager.roaming.getString(Blender.blender_file + type, null);
                    // When no file has been stored for this type, the first file of the list that
                    // is showing is stored as the default.
                    if(cb == null && list.getModel().getSize() > 0)
                    {
                        Object obj = list.getModel().getElementAt(0);
                        if(obj instanceof FileLabel)
                        {
                            FileLabel fl = (FileLabel)obj;
                            PreferenceManager.roaming.setString(Blender.blender_file + type, fl.getFile().getAbsolutePath());
                        }
                    }
                    if(comboBox != null && comboBox.getItemAt(0) != null)
                    {
                        String last = PreferenceManager.roaming.getString("blender.lastcat" + type, ((JLabel)comboBox.getItemAt(0)).getName());
                        // The last category defaults to the first combo item's folder path. The
                        // ".browse" marker reopens the browse card only when a file is stored;
                        // otherwise the loop below finds no match and no category is selected.
                        if(last != null)
                            if(last.equals(".browse") && cb != null)
                            {
                                // The browse card shows the stored file if it can still be read,
                                // or an empty preview otherwise. The early return skips the list
                                // selection and the size update.
                                cards.show(cardPanel, "browse");
                                comboBox.setSelectedItem(chooseFileLabel);
                                File cbf = new File(cb);
                                browsedFileLabel.setUpdated(false);
                                if(cbf.exists() && cbf.canRead())
                                    browsedFileLabel.setFile(cbf);
                                else
                                    browsedFileLabel.setFile(null);
                                repaint();
                                return;
                            } else
                            {
                                // Selects the combo item whose stored path matches and loads its
                                // folder; populateList returns at once if that folder is already
                                // shown.
                                for(int i = 0; i < comboBox.getItemCount(); i++)
                                {
                                    JLabel l = (JLabel)comboBox.getItemAt(i);
                                    if(!last.equals(l.getName()))
                                        continue;
                                    comboBox.setSelectedIndex(i);
                                    populateList(new File(l.getName()));
                                }

                            }
                    }
                    // Re-read because the default-file step above may have just stored a path.
                    cb = PreferenceManager.roaming.getString(Blender.blender_file + type, null);
                    // The stored cell index is restored only when more than one file is listed; a
                    // stale or missing index is reset to 0.
                    if(list.getModel().getSize() > 1)
                    {
                        int sel = PreferenceManager.roaming.getInt((new StringBuilder()).append(LAST_CAT_SEL_KEY).append(comboBox.getSelectedIndex()).append(type).toString(), -1);
                        if(sel == -1 || sel >= list.getModel().getSize())
                        {
                            PreferenceManager.roaming.setInt((new StringBuilder()).append(LAST_CAT_SEL_KEY).append(comboBox.getSelectedIndex()).append(type).toString(), 0);
                            sel = 0;
                        }
                        if(sel >= 0 && sel < list.getModel().getSize())
                            list.setSelectedIndex(sel);
                    }
                    Object obj = list.getSelectedValue();
                    // The sheet is updated only when the stored file changes: updating it calls
                    // this method again, which then finds the file already stored and stops.
                    if(obj instanceof FileLabel && !((FileLabel)obj).getFile().getAbsolutePath().equals(cb))
                    {
                        FileLabel fl = (FileLabel)obj;
                        PreferenceManager.roaming.setString(Blender.blender_file + type, fl.getFile().getAbsolutePath());
                        appFrame.getInspector().updateSheet();
                    }
                    // Queued so the size is computed after the layout changes from this method
                    // have been applied.
                    MiscAWT.invokeLater(new Runnable()
                    {

                        public void run()
                        {
                            recalculate();
                        }

                    
                    });
                }

            
        }
        
        
        //
        // Normal routines to work within Editor
        //
        public boolean acceptsSelection()
        {
            // Delegates to the Editor rule for the leading selection.
            return acceptsLeadingSelection();
        }

        public boolean acceptsObject(DocumentNode obj)
        {
                // The only mode that accepts this Editor's workspace object is our BLENDER_MODE
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if(vcp != null) {
                ScrollablePreview.WorkspaceMode mode = vcp.getMode();
                if(mode == ImageBlenderPreview.BLENDER_MODE) {
                    return (obj instanceof VisualImage);
                }
            }
            return false;
        }

        /**
         * Creates the panel on first use and returns it as the only cell of a one-by-one component
         * grid.
         */
        public JComponent[][] getComponents()
        {
            if(simplePanel == null)
                simplePanel = new SimplePanel();
            return (new JComponent[][] {
                {
                    simplePanel
                }
            });
        }

        public void updateComponents()
        {
            VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
            if(vcp == null)
                return;
            // Does nothing unless a canvas exists and is in blender mode, so the panel is never
            // built or reloaded for other modes.
            if(vcp.getMode() != ImageBlenderPreview.BLENDER_MODE)
                return;
            else
            {
                if(simplePanel == null)
                    simplePanel = new SimplePanel();
                simplePanel.updateSettings();
                return;
            }
        }

        /**
         * May build the panel just to update its locale.
         */
        public void updateEditorLocale(Locale l)
        {
            if(simplePanel == null)
                simplePanel = new SimplePanel();
            simplePanel.updateLocale(l);
        }

        /**
         * Returning false leaves the type label and buttons out of the layout.
         */
        protected boolean showTypeButtons()
        {
            return true;
        }

        /**
         * Returning false leaves the from-file item out of the combo box, so the browse card
         * cannot be chosen from it.
         */
        protected boolean showChooseFileOption()
        {
            return true;
        }

        /**
         * Root folder whose subfolders become the combo box categories.
         */
        public File findDefaultDirectory()
        {
            return MiscIO.getMediaDirectory("Blenders");
        }


        /**
         * Prefix of the preference key for the stored slider fraction; the type code is appended,
         * as in the recalculate and updateSettings steps.
         */
        public static String abstract_blender_size = "abstract_blender_size";
        JToggleButton splatterButton;
        JToggleButton rollerButton;
        JToggleButton stampButton;
        JList list;
        JScrollPane scrollingList;
        DefaultListModel model;
        LocalizedComboBox comboBox;
        JLabel chooseFileLabel;
        JButton browseButton;
        FileLabel browsedFileLabel;
        JPanel cardPanel;
        CardLayout cards;
        FilenameFilter combinedFilter;
        int DEFAULT_ICON_SIZE;
        SmallButtonsWidget typeButtons;
        LocalizedFloatSlider thicknessSlider;
        SimplePanel simplePanel;
        ResourceLabelListCellRenderer resourceLabelListCellRenderer;
        LocalizedLabel blenderLabel;
        LocalizedLabel strokeLabel;
        boolean searchedYet;
        /**
         * True only while populateComboBox is rebuilding the combo box.
         */
        private boolean adjustingControls = false;
        /**
         * Prefix of the per-category, per-type key for the selected list index.
         */
        String LAST_CAT_SEL_KEY = "ibBlenderEditor.last.key";

{
        // Filter used by populateList: accepts the application's graphic files and files ending in
        // "blender".
        combinedFilter = new CombinedFilenameFilter(Strings.Get("IBBlenderEditor.SupportedImages"), Tech4Learning.getGraphicFileFilter(), new SuffixFileFilter(new String[] {
            "blender"
        }));
        DEFAULT_ICON_SIZE = 55;
        searchedYet = false;
    }
}
