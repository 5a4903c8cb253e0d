package com.t4l.ib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.t4l.ProgramStart;
import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.editor.RotatableEditor;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.ib.editors.IBBrushPainterEditor;
import com.t4l.ib.editors.IBCanvasDimensionEditor;
import com.t4l.ib.editors.IBFlipEditor;
import com.t4l.ib.painttools.BrushPainter;
import com.t4l.ib.painttools.Clone;
import com.t4l.ib.painttools.Effects;
import com.t4l.ib.painttools.FloodFill;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.image.export.BasicExportDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.tabs.JTab;
import com.t4l.util.ObservableList;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.action.MarqueeCreateSelectionAction;
import com.t4l.visual.action.MarqueeCropCanvasAction;
import com.t4l.visual.action.RectangularTransformAction;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageBlenderFrameTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  static ImageBlenderFrame frame;

  @BeforeClass
  public static void start() throws Exception {
    frame = ProgramStart.start(() -> ImageBlender.main(new String[0]), "ImageBlender Prefs.pref",
        ImageBlenderFrame.class, 240000);
  }

  static File image(String name, int w, int h) throws Exception {
    File f = tmp.newFile(name);
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
    return f;
  }

  /** Chooses a tool or menu action as its button does; on the event thread. */
  static void choose(AbstractAction action) {
    action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, null));
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  /** Opened images become tabs of the one frame, and the flip editor can judge the selection. */
  @Test
  public void openedImagesBecomeTabsOfTheFrame() throws Exception {
    int open = frame.getDocumentManager().getDocumentEditorCount();
    frame.open(image("first.png", 120, 80));
    waitFor(() -> frame.getDocumentManager().getDocumentEditorCount() == open + 1
        && frame.getCanvas().getWidth() == 120);
    frame.open(image("second.png", 64, 48));
    waitFor(() -> frame.getDocumentManager().getDocumentEditorCount() == open + 2
        && frame.getCanvas().getWidth() == 64);
    assertEquals(48, frame.getCanvas().getHeight());
    boolean[] flipShows = new boolean[1];
    SwingUtilities.invokeAndWait(() -> flipShows[0] = new IBFlipEditor(frame).shouldShow());
    assertTrue(flipShows[0]);
  }

  /** The export dialog's preview job writes the canvas as an image of the export size. */
  @Test
  public void exportPreviewWritesTheCanvasAtTheExportSize() throws Exception {
    frame.open(image("export.png", 90, 30));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 90);
    BasicExportDialog[] dialog = new BasicExportDialog[1];
    SwingUtilities.invokeAndWait(() -> dialog[0] = new BasicExportDialog(frame, frame.getCanvas()));
    waitFor(() -> dialog[0].getFile() != null);
    BufferedImage exported = ImageIO.read(dialog[0].getFile());
    assertNotNull(exported);
    assertEquals(90, exported.getWidth());
    assertEquals(30, exported.getHeight());
  }

  /** Cropping to a selection moves the image with the canvas: the selected part lands at (0,0). */
  @Test
  public void cropToASelectionPutsTheSelectedPartAtTheOrigin() throws Exception {
    frame.open(image("crop.png", 200, 100));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 200);
    VisualImage vi = (VisualImage) frame.getCanvas().getChildAt(0);
    ActionManager am = frame.getDocumentEditor().getActionManager();
    Action select = new MarqueeCreateSelectionAction(am.newActionContext(), vi, new Rectangle(50, 20, 30, 40));
    am.perform(select);
    am.waitForAction(select.getActionID(), 10000);
    Action crop = new MarqueeCropCanvasAction(am.newActionContext(), ImageSelection.getImageSelection(vi));
    am.perform(crop);
    am.waitForAction(crop.getActionID(), 10000);
    assertEquals(30, frame.getCanvas().getWidth());
    assertEquals(new Rectangle2D.Double(0, 0, 30, 40), vi.getBounds());
  }

  /** A crop of three pages, cancelled while the second is cropped, leaves every page as it was and nothing to undo. */
  @Test
  public void cancelledCropLeavesEveryPageAsItWas() throws Exception {
    VisualCanvas[] pages = new VisualCanvas[3];
    for (int i = 0; i < 3; i++) {
      pages[i] = new VisualCanvas(Color.white, 40, 30);
      pages[i].add(new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)));
    }
    Pixie3Document doc = new Pixie3Document(pages);
    ActionManager am = new ActionManager(new LocalCollaborationGroup());
    am.setDocumentEditor(new DocumentEditor.DummyDocumentEditor(doc.getDocument(), frame.getDocumentManager(),
        new SimpleSelectionModel(), am, PreferenceManager.roaming, null, null, null));
    Field f = ApplicationFrame.class.getDeclaredField("taskDescriptions");
    f.setAccessible(true);
    ObservableList<?> tasks = (ObservableList<?>) f.get(frame);
    ListDataListener pressCancel = new ListDataListener() {
      public void intervalAdded(ListDataEvent e) {
        TaskDescription td = (TaskDescription) tasks.get(e.getIndex0());
        if ("Cropping".equals(td.getTitle()))
          td.addPropertyChangeListener(p -> {
            if (TaskDescription.PROPERTY_PROGRESS.equals(p.getPropertyName()) && p.getNewValue().equals(1))
              td.cancel();
          });
      }
      public void intervalRemoved(ListDataEvent e) {}
      public void contentsChanged(ListDataEvent e) {}
    };
    tasks.addSynchronizedListener(pressCancel, false);
    try {
      Action crop = new CropCanvasAction(am.newActionContext(), pages, new Rectangle(10, 10, 20, 15));
      am.perform(crop);
      assertThrows(ActionHandler.ActionErrorException.class, () -> am.waitForAction(crop.getActionID(), 10000));
      am.waitForActionsToFinish();
    } finally {
      tasks.removeSynchronizedListener(pressCancel);
    }
    for (VisualCanvas page : pages) {
      assertEquals(40, page.getWidth());
      assertEquals(new Rectangle2D.Double(0, 0, 40, 30), ((VisualMember) page.getChildAt(0)).getBounds());
    }
    assertFalse(am.canUndo());
  }

  /** Crop image keeps the size of a turned layer: its kept pixels already carry the turn and are not turned again. */
  @Test
  public void cropImageKeepsTheSizeOfATurnedLayer() throws Exception {
    VisualImage vi = redLayer("turnedcrop.png");
    RotatableEditor rotate = ((EditorInspectorSheet) frame.inspector.getSheet(EditorInspectorSheet.class))
        .getEditors(RotatableEditor.class)[0];
    SwingUtilities.invokeAndWait(() -> {
      choose(frame.actions.handTool);
      rotate.rotate(Math.PI / 6);
    });
    waitFor(() -> ProgramStart.call(vi::isLookTransformed));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    am.waitForActionsToFinish();
    Callable<Integer> red = () -> ProgramStart.call(() -> {
      BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();
      vi.paint(g, false);
      g.dispose();
      int n = 0;
      for (int x = 0; x < 400; x++)
        for (int y = 0; y < 300; y++)
          n += (bi.getRGB(x, y) >> 16 & 255) > 127 ? 1 : 0;
      return n;
    });
    int before = red.call();
    VisualImage page = (VisualImage) frame.getCanvas().getChildAt(frame.getCanvas().getChildAt(0) == vi ? 1 : 0);
    Action select = new MarqueeCreateSelectionAction(am.newActionContext(), page, new Rectangle(20, 20, 360, 260));
    am.perform(select);
    am.waitForAction(select.getActionID(), 10000);
    Action crop = new MarqueeCropCanvasAction(am.newActionContext(), ImageSelection.getImageSelection(page));
    am.perform(crop);
    am.waitForAction(crop.getActionID(), 10000);
    assertEquals(before, red.call(), before / 50);
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** A layer resized by its handle keeps its new size when the Brush tool bakes it into a layer the size of the page. */
  @Test
  public void brushToolKeepsAResizedLayersSize() throws Exception {
    frame.open(image("resized.png", 200, 100));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 200);
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    VisualImage vi = (VisualImage) frame.getCanvas().getChildAt(0);
    ActionManager am = frame.getDocumentEditor().getActionManager();
    resize(am, vi, new Rectangle2D.Double(0, 0, 100, 50));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.brushTool));
    am.waitForActionsToFinish();
    assertEquals(Color.black.getRGB(), vi.getBufferedImage().getRGB(90, 40));
    assertEquals(0, vi.getBufferedImage().getRGB(150, 75) >>> 24);
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** The Fill tool fills a closed area with the program's colour through the application's fill editor. */
  @Test
  public void fillFillsAClosedAreaWithTheColour() throws Exception {
    frame.open(image("fill.png", 60, 40));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 60);
    PaintObservable.get(frame).setPaint(Color.red);
    BufferedImage bi = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 60, 40);
    g.setColor(Color.black);
    g.drawRect(10, 10, 20, 20);
    g.dispose();
    SwingUtilities.invokeAndWait(() -> new FloodFill(frame).doFill(15, 15, bi));
    assertEquals(Color.red.getRGB(), bi.getRGB(20, 20));
    assertEquals(Color.black.getRGB(), bi.getRGB(10, 20));
    assertEquals(Color.white.getRGB(), bi.getRGB(40, 5));
  }

  /** Image Size with Resize Canvas Only ticked widens the canvas and leaves the layer at its size. */
  @Test
  public void imageSizeWithResizeCanvasOnlyKeepsTheLayersSize() throws Exception {
    VisualImage vi = redLayer("canvasonly.png");
    ProgramStart.call(() -> {
      IBCanvasDimensionEditor editor = new IBCanvasDimensionEditor(frame);
      editor.updateComponents();
      ((AbstractButton) field(editor, "proportional")).setSelected(false);
      ((AbstractButton) field(editor, "scale")).setSelected(true);
      ((FloatPanel) field(editor, "widthField")).setFloat(600);
      Object panel = field(editor, "detailedPanel");
      Method save = panel.getClass().getMethod("save");
      save.setAccessible(true);
      return save.invoke(panel);
    });
    waitFor(() -> frame.getCanvas().getWidth() == 600);
    frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    assertEquals(200, vi.getBounds().getWidth(), 0);
    ProgramStart.call(() -> {
      frame.doClose(false);
      return null;
    });
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The Layers panel's Shadow box turns the selected layer's drop shadow on and, unticked, off again. */
  @Test
  public void shadowBoxTurnsALayersShadowOnAndOff() throws Exception {
    frame.open(image("shadow.png", 40, 30));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 40);
    VisualImage vi = (VisualImage) frame.getCanvas().getChildAt(0);
    SwingUtilities.invokeAndWait(() -> {
      choose(frame.actions.arrowTool);
      frame.getSelectionModel().setSingleSelection(vi);
    });
    // the default shadow falls 14 px right and down: (45, 35) is past the 40x30 image, inside its shadow
    Callable<Integer> shadowAlpha = () -> ProgramStart.call(() -> {
      BufferedImage bi = new BufferedImage(80, 70, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics();
      vi.paint(g, false);
      g.dispose();
      return bi.getRGB(45, 35) >>> 24;
    });
    for (boolean on : new boolean[] { true, false }) {
      SwingUtilities.invokeAndWait(frame.layersPanel.shadow::doClick);
      waitFor(() -> vi.isShadowActive() == on);
      frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
      assertEquals(on, ProgramStart.call(frame.layersPanel.shadow::isSelected));
      assertEquals(on, shadowAlpha.call() > 0);
    }
  }

  /** Pressing a document's tab shows that document's own canvas panel, on every switch. */
  @Test
  public void eachTabShowsItsOwnCanvasPanel() throws Exception {
    DocumentEditor[] docs = new DocumentEditor[2];
    for (int i = 0; i < 2; i++) {
      frame.open(image("tab" + i + ".png", 70 + i, 50));
      int width = 70 + i;
      waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == width
          && frame.getTabbedDocumentPanel().getTab(frame.getDocumentEditor()) != null);
      docs[i] = frame.getDocumentEditor();
    }
    for (DocumentEditor doc : new DocumentEditor[] { docs[0], docs[1], docs[0] }) {
      SwingUtilities.invokeAndWait(() -> {
        JTab tab = frame.getTabbedDocumentPanel().getTab(doc);
        tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
      });
      waitFor(() -> frame.getDocumentEditor() == doc && doc.getVisualCanvasPanel().isShowing());
    }
  }

  /** With the Brush tool chosen, the Options inspector shows the brush's own controls. */
  @Test
  public void brushToolShowsItsOptions() throws Exception {
    frame.open(image("brush.png", 40, 30));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 40);
    IBBrushPainterEditor brush = ((EditorInspectorSheet) frame.inspector.getSheet(EditorInspectorSheet.class))
        .getEditors(IBBrushPainterEditor.class)[0];
    JComponent options = ProgramStart.call(() -> {
      choose(frame.actions.brushTool);
      return brush.getComponents()[0][0];
    });
    waitFor(() -> ProgramStart.call(options::isShowing));
  }

  /** The Clone and Effects tools hide the pointer, so their brush outline shows at the first move over the canvas. */
  @Test
  public void cloneAndEffectsShowTheirBrushOutlineBeforeAStroke() throws Exception {
    frame.open(image("outline.png", 80, 60));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 80);
    for (AbstractAction tool : new AbstractAction[] { frame.actions.cloneTool, frame.actions.effectsTool }) {
      BrushShapePaintControl outline = ProgramStart.call(() -> {
        choose(tool);
        JComponent content = frame.getVisualCanvasPanel().getContentPanel();
        BrushShapePaintControl c = (BrushShapePaintControl) frame.getVisualCanvasPanel()
            .getClientProperty(BrushShapePaintControl.BRUSH_SHAPE_CLIENT_KEY);
        c.setCursor((Cursor) null);
        content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
            content.getWidth() / 2, content.getHeight() / 2, 0, false));
        return c;
      });
      waitFor(() -> outline.getShape() != null);
    }
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** The Effects and Clone tools paint a stroke as wide as their own Size option: 40 reaches 12 px off the stroke, not 30. */
  @Test
  public void effectsAndCloneStrokesAreAsWideAsTheirSize() throws Exception {
    BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 200, 200);
    g.setColor(Color.blue);
    g.fillRect(0, 100, 100, 100);
    g.dispose();
    File f = tmp.newFile("sized.png");
    ImageIO.write(bi, "png", f);
    frame.open(f);
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 200);
    VisualImage vi = (VisualImage) frame.getCanvas().getChildAt(0);
    PaintObservable.get(frame).setPaint(Color.green);
    PreferenceManager.roaming.setInt(Effects.effects_type, Effects.TYPE_GRAYSCALE);
    PreferenceManager.roaming.setFloat(Effects.effects_size, 40);
    PreferenceManager.roaming.setFloat(Effects.effects_softness, 0.01f);
    PreferenceManager.roaming.setFloat(Clone.clone_size, 40);
    PreferenceManager.roaming.setFloat(Clone.clone_softness, 0.01f);
    JPanel panel = frame.getVisualCanvasPanel().getContentPanel();
    int press = MouseEvent.MOUSE_PRESSED, drag = MouseEvent.MOUSE_DRAGGED, release = MouseEvent.MOUSE_RELEASED;
    int[][] stroke = { { press, 120 }, { drag, 150 }, { drag, 180 }, { release, 180 } };
    // Effects: a stroke along y 50; Clone: a shift-click on the blue at (50, 150), then a stroke along y 150
    for (AbstractAction tool : new AbstractAction[] { frame.actions.effectsTool, frame.actions.cloneTool }) {
      int y = tool == frame.actions.effectsTool ? 50 : 150;
      SwingUtilities.invokeAndWait(() -> {
        choose(tool);
        for (int[] e : tool == frame.actions.cloneTool ? new int[][] { { press, 50, 1 }, { release, 50, 1 } } : new int[0][])
          mouse(panel, e, y);
        for (int[] e : stroke)
          mouse(panel, e, y);
      });
      frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    }
    Color gray = new Color(vi.getBufferedImage().getRGB(150, 62));
    assertTrue(gray.getRed() == gray.getGreen() && gray.getGreen() == gray.getBlue());
    assertEquals(Color.red.getRGB(), vi.getBufferedImage().getRGB(150, 80));
    assertEquals(Color.blue.getRGB(), vi.getBufferedImage().getRGB(150, 162));
    assertEquals(Color.red.getRGB(), vi.getBufferedImage().getRGB(150, 180));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** Sends the canvas a mouse event { id, x[, shift] } at image point (x, y). */
  static void mouse(JPanel panel, int[] e, int y) {
    Point2D p = frame.getVisualCanvasPanel().transformToScreen(new Point2D.Double(e[1], y));
    int shift = e.length > 2 ? MouseEvent.SHIFT_DOWN_MASK : 0;
    panel.dispatchEvent(new MouseEvent(panel, e[0], System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK | shift,
        (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
  }

  /** Closing a document unhooks it from the shared Crop menu item, which then crops only the open ones. */
  @Test
  public void closingADocumentUnhooksItFromTheCropItem() throws Exception {
    JMenuItem crop = MiscAWT.find(frame.imageMenu, frame.actions.cropImage);
    int hooked = crop.getActionListeners().length;
    frame.open(image("closed.png", 50, 30));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 50);
    assertTrue(crop.getActionListeners().length > hooked);
    ProgramStart.call(() -> {
      frame.doClose(true);
      return null;
    });
    waitFor(() -> crop.getActionListeners().length == hooked);
  }

  /** On an image made with File > New, a brush stroke shows on the canvas, and keeps its place after the Arrow tool. */
  @Test
  public void brushStrokeShowsOnANewImage() throws Exception {
    int open = frame.getDocumentManager().getDocumentEditorCount();
    SwingUtilities.invokeLater(() -> choose(frame.actions.newImage));
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        AbstractButton ok = w.isShowing() ? ProgramStart.find(w, Strings.Get("OK")) : null;
        if (ok != null) {
          SwingUtilities.invokeLater(ok::doClick);
          return true;
        }
      }
      return false;
    });
    waitFor(() -> frame.getDocumentManager().getDocumentEditorCount() == open + 1 && frame.getCanvas() != null);
    PaintObservable.get(frame).setPaint(Color.red);
    PreferenceManager.roaming.setFloat(BrushPainter.brush_size, 20);
    JPanel panel = frame.getVisualCanvasPanel().getContentPanel();
    Point2D[] p = ProgramStart.call(() -> {
      choose(frame.actions.brushTool);
      return new Point2D[] { frame.getVisualCanvasPanel().transformToScreen(new Point2D.Double(100, 100)),
          frame.getVisualCanvasPanel().transformToScreen(new Point2D.Double(300, 100)) };
    });
    int y = (int) p[0].getY();
    SwingUtilities.invokeAndWait(() -> {
      int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED };
      for (int i = 0; i < ids.length; i++) {
        int x = (int) (p[0].getX() + (p[1].getX() - p[0].getX()) * Math.min(i, 2) / 2);
        panel.dispatchEvent(new MouseEvent(panel, ids[i], System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
            x, y, 1, false, MouseEvent.BUTTON1));
      }
    });
    frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    int mid = (int) (p[0].getX() + p[1].getX()) / 2;
    Callable<BufferedImage> shot = () -> ProgramStart.call(() -> {
      BufferedImage bi = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics();
      panel.paint(g);
      g.dispose();
      return bi;
    });
    assertEquals(Color.red.getRGB(), shot.call().getRGB(mid, y));
    // the Arrow tool trims the layer to the stroke, the Brush tool grows it to the page again
    for (AbstractAction tool : new AbstractAction[] { frame.actions.arrowTool, frame.actions.brushTool })
      SwingUtilities.invokeAndWait(() -> choose(tool));
    BufferedImage after = shot.call();
    assertEquals(Color.red.getRGB(), after.getRGB(mid, y));
    assertEquals(Color.white.getRGB(), after.getRGB(mid, y + (int) (p[1].getX() - p[0].getX()) / 2));
  }

  /** Opens a 400x300 black page and adds a red 200x100 layer on it, at (100, 100). */
  static VisualImage redLayer(String name) throws Exception {
    int open = frame.getDocumentManager().getDocumentEditorCount();
    frame.open(image(name, 400, 300));
    waitFor(() -> frame.getDocumentManager().getDocumentEditorCount() == open + 1 && frame.getCanvas() != null
        && frame.getCanvas().getWidth() == 400);
    Object page = frame.getCanvas().getChildAt(0);
    BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 200, 100);
    g.dispose();
    SwingUtilities.invokeAndWait(() -> frame.add(new VisualMember[] { new VisualImage(red) }, null,
        AddAction.AddType.NORMAL, true, false, false));
    waitFor(() -> frame.getCanvas().getChildCount() == 2);
    frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    VisualImage layer = (VisualImage) frame.getCanvas().getChildAt(frame.getCanvas().getChildAt(0) == page ? 1 : 0);
    SwingUtilities.invokeAndWait(() -> frame.getDocumentEditor().getSelectionModel().setSelection(new VisualImage[] { layer }));
    return layer;
  }

  /** Resizes the layer to the given bounds as its Arrow-tool handle does. */
  static void resize(ActionManager am, VisualImage vi, Rectangle2D to) throws Exception {
    Rectangle2D b = vi.getBounds();
    Action resize = new RectangularTransformAction(am.newActionContext(), new VisualMember[] { vi }, b,
        new RectangularTransform(b, to), null, null, null);
    am.perform(resize);
    am.waitForAction(resize.getActionID(), 10000);
  }

  /** Drags on the canvas from page point (x0, y0) to (x1, y1), and waits until the action it makes is done. */
  static void drag(ActionManager am, int x0, int y0, int x1, int y1) throws Exception {
    JPanel panel = frame.getVisualCanvasPanel().getContentPanel();
    int done = am.getPerformedActionCount();
    SwingUtilities.invokeAndWait(() -> {
      mouse(panel, new int[] { MouseEvent.MOUSE_PRESSED, x0 }, y0);
      mouse(panel, new int[] { MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2 }, (y0 + y1) / 2);
      mouse(panel, new int[] { MouseEvent.MOUSE_DRAGGED, x1 }, y1);
      mouse(panel, new int[] { MouseEvent.MOUSE_RELEASED, x1 }, y1);
    });
    waitFor(() -> am.getPerformedActionCount() > done); // the action reaches the queue after the release
    am.waitForActionsToFinish();
  }

  /** Runs an Undo or Redo on the event thread, and waits until it is done. */
  static void undoOrRedo(ActionManager am, Runnable step) throws Exception {
    int before = am.getUndoneActionCount();
    SwingUtilities.invokeAndWait(step);
    waitFor(() -> am.getUndoneActionCount() != before);
    am.waitForActionsToFinish();
  }

  /** A green brush stroke along y from x0 to x1, then what the canvas shows at page point (x, y). */
  static int strokeAndLook(int y, int x0, int x1, int x) throws Exception {
    PaintObservable.get(frame).setPaint(Color.green);
    PreferenceManager.roaming.setFloat(BrushPainter.brush_size, 10);
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.brushTool));
    drag(frame.getDocumentEditor().getActionManager(), x0, y, x1, y);
    return look(x, y);
  }

  /** What the canvas shows at page point (x, y). */
  static int look(int x, int y) throws Exception {
    return ProgramStart.call(() -> {
      JPanel panel = frame.getVisualCanvasPanel().getContentPanel();
      BufferedImage bi = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics();
      panel.paint(g);
      g.dispose();
      Point2D p = frame.getVisualCanvasPanel().transformToScreen(new Point2D.Double(x, y));
      return bi.getRGB((int) p.getX(), (int) p.getY());
    });
  }

  /** A layer resized, baked by the Brush tool and painted on comes back in place, with the stroke, on Undo and Redo twice. */
  @Test
  public void undoAndRedoKeepABakedResizeAndTheStrokeOnIt() throws Exception {
    VisualImage vi = redLayer("redo.png");
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    resize(am, vi, new Rectangle2D.Double(10, 10, 100, 50));
    assertEquals(Color.green.getRGB(), strokeAndLook(250, 150, 250, 200));
    for (Runnable step : new Runnable[] { am::undo, am::undo, am::redo, am::redo })
      undoOrRedo(am, step);
    assertEquals(Color.red.getRGB(), look(60, 30));
    assertEquals(Color.black.getRGB(), look(150, 150));
    assertEquals(Color.green.getRGB(), look(200, 250));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** A layer turned by the Hand tool's Rotate button is painted under the pointer by the Brush tool, and the Arrow tool keeps it turned. */
  @Test
  public void aLayerTurnedInTheHandToolIsPaintedUnderThePointer() throws Exception {
    VisualImage vi = redLayer("turned.png");
    RotatableEditor rotate = ((EditorInspectorSheet) frame.inspector.getSheet(EditorInspectorSheet.class))
        .getEditors(RotatableEditor.class)[0];
    SwingUtilities.invokeAndWait(() -> {
      choose(frame.actions.handTool);
      rotate.rotateClockwise();
    });
    waitFor(() -> ProgramStart.call(vi::isLookTransformed)); // the turn can be applied after the actions queued before it
    frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    strokeAndLook(100, 160, 190, 175);
    waitFor(() -> look(175, 100) == Color.green.getRGB());
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    SwingUtilities.invokeAndWait(() -> {}); // the Arrow tool's trim is applied later on the event thread
    frame.getDocumentEditor().getActionManager().waitForActionsToFinish();
    assertEquals(Color.red.getRGB(), look(200, 240));
    assertEquals(Color.black.getRGB(), look(120, 150));
  }

  /** Undo of a stroke after the Arrow tool has trimmed the layer takes the stroke back and leaves the layer whole, in place. */
  @Test
  public void undoAfterTheArrowToolTakesTheStrokeBackInPlace() throws Exception {
    redLayer("trimmed.png");
    assertEquals(Color.green.getRGB(), strokeAndLook(150, 150, 250, 200));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    SwingUtilities.invokeAndWait(() -> {}); // the Arrow tool's trim is applied later on the event thread
    ActionManager am = frame.getDocumentEditor().getActionManager();
    SwingUtilities.invokeAndWait(am::undo);
    waitFor(() -> am.getUndoneActionCount() == 1);
    am.waitForActionsToFinish();
    for (int[] p : new int[][] { { 200, 150 }, { 110, 110 }, { 290, 190 } })
      assertEquals(Color.red.getRGB(), look(p[0], p[1]));
    assertEquals(Color.black.getRGB(), look(200, 250));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** Redo of an Arrow move after the Brush tool is chosen again puts the layer at the moved place. */
  @Test
  public void redoOfAMoveAfterChoosingTheBrushAgainMovesTheLayer() throws Exception {
    redLayer("moved.png");
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    drag(am, 200, 150, 250, 200);
    for (Runnable step : new Runnable[] { am::undo, am::redo }) {
      SwingUtilities.invokeAndWait(() -> choose(frame.actions.brushTool));
      undoOrRedo(am, step);
    }
    assertEquals(Color.red.getRGB(), look(330, 230));
    assertEquals(Color.black.getRGB(), look(120, 120));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** Redo of an Arrow move of a resized layer after the Brush tool is chosen again puts it at the moved place, with no error. */
  @Test
  public void redoOfAMoveOfAResizedLayerAfterChoosingTheBrushAgainMovesIt() throws Exception {
    VisualImage vi = redLayer("resizedmoved.png");
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    resize(am, vi, new Rectangle2D.Double(100, 100, 100, 50));
    drag(am, 150, 125, 250, 175);
    Throwable[] error = new Throwable[1];
    ErrorHandler keep = (source, t) -> (error[0] = t) != null;
    ErrorManager.addErrorHandler(keep);
    for (Runnable step : new Runnable[] { am::undo, am::redo }) {
      SwingUtilities.invokeAndWait(() -> choose(frame.actions.brushTool));
      undoOrRedo(am, step);
    }
    ErrorManager.removeErrorHandler(keep);
    assertNull(error[0]);
    assertEquals(Color.red.getRGB(), look(250, 175));
    assertEquals(Color.black.getRGB(), look(150, 125));
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
  }

  /** A red layer as redLayer makes it, with the Selection tool chosen and the layer leading, as a click on its row in Layers makes it. */
  static void redLayerInTheSelectionTool(String name) throws Exception {
    VisualImage vi = redLayer(name);
    SwingUtilities.invokeAndWait(() -> {
      choose(frame.actions.selectionTool);
      frame.getDocumentEditor().getSelectionModel().setLeadingSelection(vi);
    });
  }

  /** Chooses the Arrow tool, which commits a marquee selection, and waits until the commit is done. */
  static void commitWithTheArrowTool(ActionManager am) throws Exception {
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    am.waitForActionsToFinish();
  }

  /** A drag inside a marquee selection on a layer moves its pixels, and once the selection is committed the layer is drawn. */
  @Test
  public void aDragInsideASelectionMovesItsPixelsAndTheCommittedLayerIsDrawn() throws Exception {
    redLayerInTheSelectionTool("marqueemoved.png");
    ActionManager am = frame.getDocumentEditor().getActionManager();
    drag(am, 110, 105, 190, 155);
    drag(am, 150, 130, 190, 160);
    commitWithTheArrowTool(am);
    assertEquals(Color.black.getRGB(), look(120, 110)); // the hole the pixels left
    assertEquals(Color.red.getRGB(), look(170, 150)); // the moved pixels
    assertEquals(Color.red.getRGB(), look(270, 190)); // the rest of the layer
  }

  /** After a marquee is committed by a click on a layer's row, a marquee drawn after a click on another row is on that layer. */
  @Test
  public void aMarqueeAfterACommitByARowClickGoesOnTheLayerOfTheClickedRow() throws Exception {
    VisualImage red = redLayer("marqueerows.png");
    SwingUtilities.invokeAndWait(() -> frame.add(new VisualMember[] { new VisualImage(new BufferedImage(100, 100,
        BufferedImage.TYPE_INT_RGB)) }, null, AddAction.AddType.NORMAL, true, false, false));
    waitFor(() -> frame.getCanvas().getChildCount() == 3);
    ActionManager am = frame.getDocumentEditor().getActionManager();
    am.waitForActionsToFinish();
    VisualImage other = (VisualImage) frame.getCanvas().getChildAt(frame.getCanvas().getChildAt(2) == red ? 1 : 2);
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.selectionTool));
    drag(am, 160, 110, 240, 190);
    for (VisualImage row : new VisualImage[] { red, other }) { // the first click commits the marquee
      SwingUtilities.invokeAndWait(() -> frame.getDocumentEditor().getSelectionModel().setSelection(new VisualImage[] { row }));
      am.waitForActionsToFinish();
    }
    drag(am, 160, 110, 240, 190);
    assertNotNull(ImageSelection.getActiveImageSelection(other));
  }

  /** With all of a layer selected, choosing the Arrow tool commits the selection, and the layer keeps its pixels. */
  @Test
  public void theArrowToolAfterSelectAllKeepsTheLayersPixels() throws Exception {
    redLayerInTheSelectionTool("selectall.png");
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.selectAll));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    am.waitForActionsToFinish();
    commitWithTheArrowTool(am);
    assertEquals(Color.red.getRGB(), look(200, 150));
  }

  /** A drag inside a marquee far across the page moves the pixels as far as the pointer, each step counted once. */
  @Test
  public void aLongDragInsideASelectionEndsUnderThePointer() throws Exception {
    redLayerInTheSelectionTool("marqueefar.png");
    ActionManager am = frame.getDocumentEditor().getActionManager();
    drag(am, 110, 105, 190, 155);
    drag(am, 150, 130, 350, 130); // counted twice, the page's limit would stop it at +144
    commitWithTheArrowTool(am);
    assertEquals(Color.red.getRGB(), look(380, 130));
  }

  /** After Crop image to a selection and an Arrow move of the layer, a resize keeps the top-left corner where the move put it. */
  @Test
  public void aResizeAfterACropAndAMoveKeepsTheLayersTopLeft() throws Exception {
    redLayerInTheSelectionTool("cropmoved.png");
    ActionManager am = frame.getDocumentEditor().getActionManager();
    drag(am, 110, 105, 190, 155);
    SwingUtilities.invokeAndWait(() -> MiscAWT.find(frame.imageMenu, frame.actions.cropImage).doClick());
    waitFor(() -> frame.getCanvas().getWidth() < 100);
    am.waitForActionsToFinish();
    SwingUtilities.invokeAndWait(() -> choose(frame.actions.arrowTool));
    drag(am, 40, 25, 20, 15);
    VisualImage vi = (VisualImage) frame.getDocumentEditor().getSelectionModel().getLeadingSelection();
    Callable<Point2D> topLeft = () -> ProgramStart.call(() -> new Point2D.Double(vi.getBounds().getX(), vi.getBounds().getY()));
    Point2D moved = topLeft.call();
    resize(am, vi, new Rectangle2D.Double(moved.getX(), moved.getY(), 100, 60));
    assertEquals(moved, topLeft.call());
  }

  /** Copy and Paste of a marquee over part of a layer gives a layer that shows the piece at its own size. */
  @Test
  public void aPastedMarqueeShowsThePieceAtItsOwnSize() throws Exception {
    redLayerInTheSelectionTool("copied.png");
    ActionManager am = frame.getDocumentEditor().getActionManager();
    drag(am, 150, 120, 250, 170);
    for (AbstractAction step : new AbstractAction[] { frame.actions.copy, frame.actions.paste }) {
      SwingUtilities.invokeAndWait(() -> choose(step));
      am.waitForActionsToFinish();
    }
    waitFor(() -> frame.getCanvas().getChildCount() == 3);
    am.waitForActionsToFinish();
    assertEquals(Color.black.getRGB(), look(50, 50));
    assertEquals(Color.black.getRGB(), look(350, 250));
  }

  /** A name typed in Layers and cancelled with Escape is not applied when the field loses focus; one typed and left is. */
  @Test
  public void aCancelledLayerRenameIsNotAppliedOnFocusLoss() throws Exception {
    frame.open(image("rename.png", 40, 30));
    waitFor(() -> frame.getCanvas() != null && frame.getCanvas().getWidth() == 40);
    VisualMember layer = (VisualMember) frame.getCanvas().getChildAt(0);
    String name = layer.getName();
    JTable table = frame.layersPanel.table.table;
    waitFor(() -> ProgramStart.call(table::getRowCount) == 1);
    for (String typed : new String[] { "Cancelled", "Renamed" }) {
      SwingUtilities.invokeAndWait(() -> {
        table.editCellAt(0, 1);
        JTextField field = (JTextField) table.getEditorComponent();
        field.setText(typed);
        if (typed.equals("Cancelled")) table.getActionMap().get("cancel").actionPerformed(new ActionEvent(table, 0, null));
        for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
      });
    }
    waitFor(() -> ProgramStart.call(layer::getName).equals("Renamed"));
    ActionManager am = frame.getDocumentEditor().getActionManager();
    am.waitForActionsToFinish();
    undoOrRedo(am, am::undo); // the one rename made goes, back to the name the layer had
    assertEquals(name, ProgramStart.call(layer::getName));
    ProgramStart.call(() -> { // the frame holds 25 tabs at most; this test's is not kept
      frame.doClose(false);
      return null;
    });
  }
}
