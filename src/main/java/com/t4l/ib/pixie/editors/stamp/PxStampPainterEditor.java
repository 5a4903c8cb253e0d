/*
 * Builds the stamp tool's inspector panel: a combo box of stamp collections with a spinner beside
 * it, a wrapping list of stamp thumbnails in a scroll pane, and a slider that sets the thumbnail
 * size. Choosing a collection calls setStampCollection, which passes it to loadStampCollection.
 * Every selection or list-model change is funneled through handleStampListHooplah, which later, on
 * the event thread, keeps one stamp selected and pushes it to StampPainter for the canvas. The
 * cell renderer also reports each drawn thumbnail size to the canvas as the stamp's screen size.
 * setStampCollections must run on the event dispatch thread.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.ib.pixie.PixiePaintToolsSheet;
import com.t4l.ib.pixie.painttools.StampPainter;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.math.MathG;
import com.t4l.plaf.AquaSpinningProgressBarUI;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ImageThumbnailComponent;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PxStampPainterEditor extends StampPainterEditor {

  protected static final BufferedImage fillIcon = Tech4Learning.getImage("ib/resources/colorwheel.png");
  protected static final BufferedImage onlineIcon = //
      ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource("resources/iconMediaServer18.png"));

  /**
   * Draws every cell with one shared ImageThumbnailComponent. getListCellRendererComponent sets
   * heightMultiplier, showFillIcon and textOpacity, and the thumbnail's paint reads them, so these
   * fields hold the state of the cell configured last.
   */
  class StampRenderer
      implements ListCellRenderer {

    private static final long serialVersionUID = 1L;
    /**
     * Below this cell width, names are hidden and the text band shrinks; at or above it, names
     * fade in over the next 15 pixels.
     */
    private static final int HEIGHT_TEXT_CUT_OFF = 80;
    float heightMultiplier = 1;
    boolean showFillIcon = false;
    float textOpacity = 1;

    ImageThumbnailComponent thumbnail = new ImageThumbnailComponent() {
      private static final long serialVersionUID = 1L;

      @Override
      protected void paint(Graphics2D g, Rectangle frameBounds, BufferedImage[] images, Rectangle imageBounds,
                           String text, Color textColor, Rectangle2D textBounds) {
        Insets insets = getInsets();

        // scale the text area and pin it to the bottom of the cell
        textBounds.setFrame(textBounds.getX(), textBounds.getY(), textBounds.getWidth(), textBounds.getHeight() * heightMultiplier);
        textBounds.setFrame(textBounds.getX(), getHeight() - insets.bottom - textBounds.getHeight(), textBounds.getWidth(), textBounds.getHeight());

        // The frame is the area left above the text band. For example, a 100-pixel cell with
        // 5-pixel insets and a 15-pixel band gets a frame 90 wide and 100 - 15 - 10 - 5 = 70 high.
        frameBounds = new Rectangle(insets.left, insets.top, getWidth() - insets.right - insets.left, getHeight() - MathG.ceilInt(textBounds.getHeight()) - 2 * insets.bottom - insets.top);

        // Sizes the first image into the frame less 3 pixels on each side; a non-positive result
        // means nothing is drawn for this cell.
        Dimension d = MiscAWT.scaleInto(new Dimension(images[0].getWidth(), images[0].getHeight()), new Dimension(frameBounds.width - 6, frameBounds.height - 6));
        if(d.width <= 0 || d.height <= 0) { return; }
        // Painting a cell updates the canvas's stamp screen size to this thumbnail size.
        setStampScreenSize(d.width, d.height);

        imageBounds.setFrame(frameBounds.x + frameBounds.width / 2 - d.width / 2, //
                             frameBounds.y + frameBounds.height / 2 - d.height / 2, //
                             d.width, //
                             d.height);

        textColor = Color.black;
        if(textOpacity != 1) {
          textColor = new Color(0, 0, 0, (int)(textOpacity * 255));
        }

        BufferedImage[] newImages = new BufferedImage[images.length];
        for(int i = 0; i < images.length; i++) {
            // Only images larger than the target in both width and height are rescaled; the rest
            // are passed through unchanged.
            if(imageBounds.width < images[i].getWidth() && imageBounds.height < images[i].getHeight()) {
              newImages[i] = Scaling.scale(images[i], imageBounds.width, imageBounds.height);
            }
            else {
              newImages[i] = images[i];
            }
        }
        
        super.paint(g, frameBounds, newImages, imageBounds, text, textColor, textBounds);

        // The fill badge fades in with frame width: it is hidden at 35 or less, has opacity 7/15
        // at 42, and is opaque from 50 on.
        float badgeOpacity = Math.min(1, (frameBounds.width - 35) / 15.0f);

        if(badgeOpacity > 0) {
          if(badgeOpacity < 1) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, badgeOpacity));
          }

          if(showFillIcon) {
            g.drawImage(//
                        fillIcon, //
                        frameBounds.x - 2, //
                        frameBounds.y + frameBounds.height - fillIcon.getHeight() + 9, //
                        null);
          }
        }
        
      }
    };

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
      Stamp s = (Stamp)value;

      // The thumbnail appears only once the stamp reports LOADED; before that, the cell has no
      // image.
      if(s.getStatus() == LoadableResource.Status.LOADED) {
        thumbnail.setImage(s.getThumbnail());
      }
      else {
        thumbnail.setImage(null);
      }

      thumbnail.setInsets(new Insets(5, 5, 5, 5));
      thumbnail.setSelected(isSelected);
      thumbnail.setFocused(cellHasFocus);

      // For example, a width of 60 gives heightMultiplier 0.75 and a single-space label, and a
      // width of 86 shows the name at opacity 6/15 = 0.4. textOpacity is only updated in the wide
      // case.
      if(list.getFixedCellWidth() < HEIGHT_TEXT_CUT_OFF) {
        heightMultiplier = list.getFixedCellWidth() / (float)HEIGHT_TEXT_CUT_OFF;
        thumbnail.setText(" ");
      }
      else {
        heightMultiplier = 1;
        thumbnail.setText(s.getName());

        textOpacity = Math.min(1, (list.getFixedCellWidth() - HEIGHT_TEXT_CUT_OFF) / 15.0f);
      }

      showFillIcon = s.fill;

      // The tooltip always carries the full name, even when the cell hides it.
      thumbnail.setToolTipText(s.getName());

      return thumbnail;
    }
  }

  LocalizedComboBox comboBox = new LocalizedComboBox("PxSprayPainterEditor.comboBoxTip");
  JList list = new FixedJList(stamps.getListModelEDTMirror()) {

    private static final long serialVersionUID = 1L;

    @Override
    public Point getToolTipLocation(MouseEvent event) {
      // use this to lower the tool tip a bit.

      Font font = UIManager.getFont("ToolTip.font");

      if(font == null) return super.getToolTipLocation(event);

      String string = list.getToolTipText(event);

      if(string == null) return super.getToolTipLocation(event);

      // Centers the tip on the hovered cell's horizontal midpoint and places it the text height
      // plus 4 pixels above the cell's bottom edge.
      int i = list.locationToIndex(event.getPoint());
      Rectangle r = list.getCellBounds(i, i);

      // now use font to center the tool tip horizontally over the cell

      FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
      Rectangle2D stringBounds = font.getStringBounds(string, frc);
      return new Point((int)(r.x + r.width / 2 - stringBounds.getWidth() / 2 - 2), (int)(r.y + r.height - stringBounds.getHeight() - 4));
    }
  };

  JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  LocalizedLabel sizeLabel = new LocalizedLabel("PxSprayPainterEditor.sizeLabel");
  LocalizedSlider sizeSlider = new LocalizedSlider("PxSprayPainterEditor.sizeSliderTip");
  JProgressBar progressBar = new JProgressBar();

  /**
   * A counter rather than a flag, so nested rebuilds keep the action listener muted until the
   * outermost one finishes.
   */
  int adjustingComboBox = 0;

  JPanel comboBoxRow = new JPanel(new GridBagLayout());

  public PxStampPainterEditor(ApplicationFrame appFrame) {
    super(appFrame);

    progressBar.setIndeterminate(true);
    progressBar.setUI(new AquaSpinningProgressBarUI());

    comboBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Ignores selection events fired while setStampCollections rebuilds the items.
        if(adjustingComboBox > 0) return;
        LocalizedStampCollection c = (LocalizedStampCollection)comboBox.getSelectedItem();
        setStampCollection(c);
      }

    });

    sizeSlider.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updateListSize();
      }
    });

    list.setCellRenderer(new StampRenderer());
    list.setBackground(Color.white);
    list.setOpaque(true);

    // With HORIZONTAL_WRAP, -1 lets each row fill the available width before wrapping.
    list.setVisibleRowCount(-1);

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;

    comboBoxRow.add(comboBox, c);

    c.gridx++;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 5, 0, 0);

    comboBoxRow.add(progressBar, c);

    // These starting sizes are replaced once updateListSize runs.
    list.setFixedCellHeight(100);
    list.setFixedCellWidth(100);

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);

    scrollPane.setPreferredSize(new Dimension(250, 200));

    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        handleStampListHooplah();
      }
    });

    // Model changes share the selection path, so a newly loaded collection's contents trigger
    // reselection.
    list.getModel().addListDataListener(new ListDataListener() {

      public void contentsChanged(ListDataEvent e) {
        handleStampListHooplah();
      }

      public void intervalAdded(ListDataEvent e) {
        contentsChanged(e);
      }

      public void intervalRemoved(ListDataEvent e) {
        contentsChanged(e);
      }

    });

    // Cell size depends on the viewport width, so it is recomputed on every resize.
    scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateListSize();
      }
    });

    comboBox.setRenderer(new LabelCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                    boolean cellHasFocus) {
        LocalizedStampCollection sc = (LocalizedStampCollection)value;
        JComponent comp = (JComponent)super.getListCellRendererComponent(list, sc, index, isSelected, cellHasFocus);
        if(sc != null && sc.isAccessedOnline()) {
          setIcon(new ImageIcon(onlineIcon));
        }
        else {
          // A blank icon of the same size keeps names aligned whether or not the online icon is
          // shown.
          setIcon(new EmptyIcon(PxStampPainterEditor.onlineIcon.getWidth(),
                                PxStampPainterEditor.onlineIcon.getHeight()));
        }
        return comp;
      }

    });

    // default size
    updateListSize();
    // Set after the first updateListSize; the change listener recomputes the size again if 38
    // differs from the slider's current value.
    sizeSlider.setValue(38);
  }

  /**
   * Set when the next list update should move the selection to the first stamp, for example after
   * a collection change or when the list empties.
   */
  private boolean resetListSelection = false;

  /**
   * The last stamp pushed to StampPainter; a repeated event for the same stamp does no further
   * work.
   */
  private Stamp previouslySelectedStamp = null;

  private void handleStampListHooplah() {
    // Deferred until after the triggering event, so the model and the selection have settled.
    MiscAWT.invokeLater(new Runnable() {

      public void run() {
        try {
          if(list.getModel().getSize() == 0) {
            resetListSelection = true;
          }
          else if(list.getSelectedIndex() == list.getModel().getSize()) {
            resetListSelection = true;
          }

          if((list.getSelectedIndex() == -1 || resetListSelection) && (list.getModel().getSize() > 0)) {
            list.setSelectedIndex(0);
            resetListSelection = false;
          }

          if(list.getModel().getSize() <= 0) { return; }

          Stamp stamp = (Stamp)list.getSelectedValue();

          if(stamp == null || !stamp.equals(previouslySelectedStamp)) {
            // setSelectedIndex fires another selection event, which queues another pass that then
            // pushes the stamp.
            if(stamp == null && list.getModel().getSize() > 0) {
              list.setSelectedIndex(0);
            }
            else if(stamp != null) {
              previouslySelectedStamp = stamp;
              StampPainter.setStamp(getVisualCanvasPanel(), stamp);
            }

            // Updating the paint tools sheet can take focus away from the list, so focus is
            // restored if the list had it.
            boolean hadFocus = list.hasFocus();

            PixiePaintToolsSheet sheet = (PixiePaintToolsSheet)appFrame.getInspector().getSheet(PixiePaintToolsSheet.class);
            sheet.updateControls();

            if(hadFocus) {
              list.grabFocus();
            }
          }
        }
        finally {
          // Runs even on the early return above, so the list is refreshed after every pass.
          list.updateUI();
          list.repaint();
        }
      }
    });
  }

  @Override
  public JComponent[][] getComponents() {
    return new JComponent[][] { { comboBoxRow }, { scrollPane }, { sizeLabel, sizeSlider } };
  }

  @Override
  public boolean addToInspector(InspectorLayout layout) {
    layout.addRow(comboBoxRow, 2, true);

    if(layout instanceof InspectorGridBagLayout) {
      InspectorGridBagLayout ratl = (InspectorGridBagLayout)layout;
      // A negative gap pulls the list up closer to the combo box row.
      ratl.setRowGap(-2);
    }

    layout.addRow(scrollPane, 2, true);

    layout.addRow(sizeLabel, sizeSlider, true);

    return true;
  }

  @Override
  public void updateComponents() {
    Stamp stamp = StampPainter.getStamp(getVisualCanvasPanel());

    // If the canvas has no stamp, it gets the list's selection; otherwise the first stamp is
    // selected, which pushes it through the selection listener.
    if(stamp == null) {
      Stamp selectedSubject = (Stamp)list.getSelectedValue();

      if(selectedSubject == null && list.getModel().getSize() > 0) {
        list.setSelectedIndex(0);
      }
      else if(selectedSubject != null) {
        StampPainter.setStamp(getVisualCanvasPanel(), selectedSubject);
      }
    }

    updateListSize();
  }

  @Override
  protected void setStampCollections(List<LocalizedStampCollection> newCollections) {
    // Combo box changes are only made on the event thread.
    if(!SwingUtilities.isEventDispatchThread()) { throw new RuntimeException(); }

    LocalizedStampCollection currentMode = (LocalizedStampCollection)comboBox.getSelectedItem();
    adjustingComboBox++;

    try {
      comboBox.removeAllItems();

      int selectedIndex = 0;

      for(int i = 0; i < newCollections.size(); i++) {
        LocalizedStampCollection mode = newCollections.get(i);

        comboBox.addItem(mode);

        // Keeps the same collection by id across the rebuild: current id 5 with new ids 3, 5, 7
        // selects index 1, and no match selects index 0.
        if(currentMode != null && currentMode.id == mode.id) {
          selectedIndex = i;
        }
      }

      // An empty list leaves nothing selected.
      comboBox.setSelectedIndex(newCollections.isEmpty() ? -1 : selectedIndex);
      comboBox.setEnabled(true);
    }
    finally {
      adjustingComboBox--;
      // After the counter drops, selecting index 0 fires the now-unmuted listener, which calls
      // setStampCollection. Otherwise setStampCollection is called directly, with null when the
      // combo box is empty.
      LocalizedStampCollection c = (LocalizedStampCollection)comboBox.getSelectedItem();
      if(c == null && comboBox.getItemCount() > 0) {
        comboBox.setSelectedIndex(0);
      }
      else {
        setStampCollection(c);
      }
    }
  }

  public void setStampCollection(LocalizedStampCollection collection) {
    // Makes the first stamp of the new collection become selected once its contents arrive.
    resetListSelection = true;

    loadStampCollection(collection);
  }

  @Override
  public void updateEditorLocale(Locale l) {
    // Stays disabled until setStampCollections repopulates the combo box and re-enables it.
    comboBox.setEnabled(false);

    super.updateEditorLocale(l);
  }

  @Override
  public void setStatusWorking(boolean b) {
    // Shows the spinner while work is in progress.
    progressBar.setVisible(b);
  }

  private void setStampScreenSize(int width, int height) {
    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
    // With no canvas panel there is nothing to size, so this returns early.
    if(vcp == null) { return; }

    StampPainter.setStampScreenSize(vcp, new Dimension(width, height));
  }

  private void updateListSize() {
    // Cell size runs from 42 at slider value 0 to the viewport width at the slider maximum. For
    // example, a 242-pixel viewport with value 38 of maximum 100 gives 42 + 200 * 0.38 = 118.
    float fraction = (float)sizeSlider.getValue() / sizeSlider.getMaximum();

    int min = 42;
    int scrollPaneWidth = scrollPane.getViewport().getWidth();
    int size = (int)((scrollPaneWidth - min) * fraction) + min;

    list.setFixedCellWidth(size);
    list.setFixedCellHeight(size);

    // Scrolls so the selection stays visible after the resize; with no selection, the bounds are
    // null and this step is skipped.
    Rectangle r = list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex());
    if(r != null) {
      list.scrollRectToVisible(r);
    }

    list.repaint();
  }
}
