package com.t4l.swing;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A grid of color cells to pick a color from. Pressing or dragging over a
 * cell picks its color; dragging outside the grid picks the color on the
 * screen under the pointer, like an eyedropper. The arrow keys move the
 * selection.
 * <p>
 * Every color the user picks notifies the ActionListeners and the
 * ChangeListeners; setColor notifies them only when asked to.
 */
public class ColorGrid extends JComponent
{
  private static final long serialVersionUID = 1L;

  /** The cursor shown while picking a color from the screen. */
  public static final Cursor eyeDropperCursor = createEyeDropperCursor();

  private static Cursor createEyeDropperCursor()
  {
    // No custom cursor can be made without a display, so the crosshair stands in.
    if (GraphicsEnvironment.isHeadless())
      return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    try
    {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Dimension d = toolkit.getBestCursorSize(16, 16);
      // A best size of zero means custom cursors are not supported.
      if (d.width <= 0 || d.height <= 0)
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
      // The pipette is drawn for 16x16; on a larger cursor it sits in the upper left.
      BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics();
      // a pipette from the lower left (its tip, the hot spot) to the upper right
      g.setColor(Color.white);
      g.setStroke(new BasicStroke(4));
      g.drawLine(1, 14, 11, 4);
      g.setColor(Color.black);
      g.setStroke(new BasicStroke(2));
      g.drawLine(1, 14, 11, 4);
      g.fillOval(9, 0, 7, 7);
      g.dispose();
      // The hot spot is the pipette tip at (1,14), moved up into the image when the cursor is
      // under 15 pixels high.
      return toolkit.createCustomCursor(bi, new Point(1, Math.min(14, d.height - 1)), "eyedropper");
    }
    catch (Exception e)
    {
      return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }
  }

  /**
   * The saturation and brightness of a row at a height from 0 (top) to 1
   * (bottom): pale tints at the top, pure colors in the middle and dark shades
   * at the bottom.
   * 
   * @return {saturation, brightness}
   */
  public static float[] getSBForY(float y)
  {
    // Heights outside 0..1 are clamped to the end rows.
    y = Math.max(0, Math.min(1, y));
    // A height of 0 gives {0.15, 1}, 0.25 gives {0.575, 1}, 0.5 gives {1, 1}, and 1 gives {1,
    // 0.2}.
    if (y < 0.5f)
      return new float[] { 0.15f + 0.85f * (y / 0.5f), 1f };
    return new float[] { 1f, 1f - 0.8f * ((y - 0.5f) / 0.5f) };
  }

  /** colors[column][row]; a null cell is left empty. */
  protected final Color[][] colors;
  protected final int cellWidth, cellHeight;
  protected Color color;
  /** The selected cell, or null when the color is not in the grid. */
  protected Point selectedCell;
  Vector<ActionListener> actionListeners = new Vector<ActionListener>();
  Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
  boolean picking = false;

  /**
   * A grid of grays in its first column and evenly spaced hues in the other
   * columns, from tints at the top to shades at the bottom.
   */
  public ColorGrid(int columns, int rows, int cellWidth, int cellHeight)
  {
    this(createColors(columns, rows), cellWidth, cellHeight);
  }

  private static Color[][] createColors(int columns, int rows)
  {
    // columns must be at least 1 whenever rows is above 0, since column 0 always holds the grays.
    Color[][] colors = new Color[columns][rows];
    for (int row = 0; row < rows; row++)
    {
      // A single row takes the middle row of pure colors; 5 rows give heights 0, 0.25, 0.5, 0.75
      // and 1.
      float y = rows == 1 ? 0.5f : row / (float)(rows - 1);
      // The grays run from white at the top to black at the bottom.
      colors[0][row] = Color.getHSBColor(0, 0, 1 - y);
      float[] sb = getSBForY(y);
      for (int column = 1; column < columns; column++)
      {
        // Hues are spaced evenly and stop short of 1, which would repeat hue 0; 7 columns give
        // hues 0, 1/6 and so on up to 5/6.
        float hue = (column - 1) / (float)(columns - 1);
        colors[column][row] = new Color(Color.HSBtoRGB(hue, sb[0], sb[1]));
      }
    }
    return colors;
  }

  /**
   * @param colors colors[column][row]; a null cell is left empty.
   * @param cellWidth the least width of a cell.
   * @param cellHeight the least height of a cell.
   */
  public ColorGrid(Color[][] colors, int cellWidth, int cellHeight)
  {
    this.colors = colors;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    setFocusable(true);
    setOpaque(true);
    setBackground(Color.white);
    enableEvents(MouseEvent.MOUSE_EVENT_MASK | MouseEvent.MOUSE_MOTION_EVENT_MASK
        | KeyEvent.KEY_EVENT_MASK);
    // The extra pixel holds the right and bottom edges of the last cells, because drawRect covers
    // width + 1 pixels.
    Dimension d = new Dimension(getColumnCount() * cellWidth + 1, getRowCount() * cellHeight + 1);
    setPreferredSize(d);
    setMinimumSize(d);
  }

  int getColumnCount()
  {
    return colors.length;
  }

  int getRowCount()
  {
    // Columns may differ in length, and the tallest one sets the row count.
    int rows = 0;
    for (int a = 0; a < colors.length; a++)
      rows = Math.max(rows, colors[a].length);
    return rows;
  }

  Color getCell(int column, int row)
  {
    // A cell past the end of a shorter column counts as empty.
    if (column < 0 || column >= colors.length || row < 0 || row >= colors[column].length)
      return null;
    return colors[column][row];
  }

  /** The bounds of a cell: the cells share the component's size evenly. */
  Rectangle getCellBounds(int column, int row)
  {
    // Taking off 1 matches the extra pixel in the preferred size, so the last edge line stays
    // inside.
    int w = getWidth() - 1, h = getHeight() - 1;
    int columns = getColumnCount(), rows = getRowCount();
    // Integer division spreads the spare pixels across the cells; a width of 100 over 3 columns
    // gives edges 0, 33, 66 and 100.
    int x0 = column * w / columns, x1 = (column + 1) * w / columns;
    int y0 = row * h / rows, y1 = (row + 1) * h / rows;
    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  /** The cell under a point, or null. */
  Point getCellAt(int x, int y)
  {
    int w = getWidth() - 1, h = getHeight() - 1;
    // The checks on w and h keep the division below from dividing by zero.
    if (x < 0 || y < 0 || x >= w || y >= h || w <= 0 || h <= 0)
      return null;
    // This is the inverse of getCellBounds; x = 34 with w = 100 and 3 columns is column 1.
    Point p = new Point(x * getColumnCount() / w, y * getRowCount() / h);
    // An empty cell counts as outside the grid, so a press there picks from the screen.
    return getCell(p.x, p.y) == null ? null : p;
  }

  public Color getColor()
  {
    return color;
  }

  /** Sets the color and notifies the listeners. */
  public void setColor(Color c)
  {
    setColor(c, true);
  }

  /**
   * Sets the color, and selects its cell if the grid holds it.
   * 
   * @param fireEvents whether the listeners are notified.
   */
  public void setColor(Color c, boolean fireEvents)
  {
    Point cell = null;
    // When a color appears twice, the first cell found, in column order, is selected; null selects
    // no cell.
    for (int column = 0; c != null && cell == null && column < colors.length; column++)
    {
      for (int row = 0; row < colors[column].length; row++)
      {
        if (c.equals(colors[column][row]))
        {
          cell = new Point(column, row);
          break;
        }
      }
    }
    // Listeners fire only on a real change, so setting the same color again, or null over null, is
    // silent.
    boolean changed = c == null ? color != null : !c.equals(color);
    color = c;
    // A color that is not in the grid, such as one read from the screen, clears the selection.
    selectedCell = cell;
    repaint();
    if (changed && fireEvents)
    {
      fireChangeListeners();
      fireActionListeners();
    }
  }

  /**
   * Called with true when the user starts picking a color from the screen,
   * and with false when that ends. This shows the eyedropper cursor over the
   * window.
   */
  public void blockingFrame(boolean block)
  {
    Window w = SwingUtilities.getWindowAncestor(this);
    if (w != null)
      w.setCursor(block ? eyeDropperCursor : null);
  }

  public void addActionListener(ActionListener l)
  {
    // A listener added twice is still notified only once.
    if (!actionListeners.contains(l))
      actionListeners.add(l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListeners.remove(l);
  }

  public void addChangeListener(ChangeListener l)
  {
    if (!changeListeners.contains(l))
      changeListeners.add(l);
  }

  public void removeChangeListener(ChangeListener l)
  {
    changeListeners.remove(l);
  }

  protected void fireActionListeners()
  {
    ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
    // Listeners are called on a copy, so they may add or remove listeners while being notified.
    for (ActionListener l : new Vector<ActionListener>(actionListeners))
      l.actionPerformed(e);
  }

  protected void fireChangeListeners()
  {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : new Vector<ChangeListener>(changeListeners))
      l.stateChanged(e);
  }

  /** Picks the color under a point of this component: a cell, or the screen outside the grid. */
  void pick(MouseEvent e)
  {
    Point cell = getCellAt(e.getX(), e.getY());
    if (cell != null)
    {
      // Moving back onto a cell ends screen picking and restores the cursor.
      if (picking)
      {
        picking = false;
        blockingFrame(false);
      }
      setColor(getCell(cell.x, cell.y), true);
      return;
    }
    // The cursor changes only when picking starts, not on every drag.
    if (!picking)
    {
      picking = true;
      blockingFrame(true);
    }
    Point p = e.getPoint();
    // The Robot reads pixels in screen coordinates.
    SwingUtilities.convertPointToScreen(p, this);
    try
    {
      Robot robot = new Robot();
      setColor(robot.getPixelColor(p.x, p.y), true);
    }
    catch (AWTException x)
    {
      // the screen can't be read here: keep the current color
    }
    catch (SecurityException x)
    {
      // reading the screen is not allowed: keep the current color
    }
  }

  /** Public so that a color well can hand on the mouse events of its popup. */
  public void processMouseEvent(MouseEvent e)
  {
    if (isEnabled())
    {
      if (e.getID() == MouseEvent.MOUSE_PRESSED)
      {
        // The grid takes the focus so the arrow keys act on it next.
        if (isRequestFocusEnabled())
          requestFocus();
        pick(e);
      }
      else if (e.getID() == MouseEvent.MOUSE_RELEASED && picking)
      {
        // Releasing the button ends screen picking and restores the cursor.
        picking = false;
        blockingFrame(false);
      }
    }
    // The event is still passed on, so registered mouse listeners receive it.
    super.processMouseEvent(e);
  }

  /** Public so that a color well can hand on the drags over its popup. */
  public void processMouseMotionEvent(MouseEvent e)
  {
    if (isEnabled() && e.getID() == MouseEvent.MOUSE_DRAGGED)
      pick(e);
    super.processMouseMotionEvent(e);
  }

  /** Public so that a color well can hand on its key strokes; the arrow keys move the selection. */
  public void processKeyEvent(KeyEvent e)
  {
    if (isEnabled() && e.getID() == KeyEvent.KEY_PRESSED)
    {
      int dx = 0, dy = 0;
      switch (e.getKeyCode())
      {
        case KeyEvent.VK_LEFT:
          dx = -1;
          break;
        case KeyEvent.VK_RIGHT:
          dx = 1;
          break;
        case KeyEvent.VK_UP:
          dy = -1;
          break;
        case KeyEvent.VK_DOWN:
          dy = 1;
          break;
      }
      if (dx != 0 || dy != 0)
      {
        // With no selection, any arrow key selects the upper-left cell; a move onto an empty cell
        // or past the edge changes nothing.
        Point p = selectedCell == null ? new Point(0, 0) : new Point(selectedCell.x + dx,
            selectedCell.y + dy);
        if (getCell(p.x, p.y) != null)
          setColor(getCell(p.x, p.y), true);
        // The key is consumed even when the selection does not move, so arrows never reach other
        // handlers.
        e.consume();
      }
    }
    super.processKeyEvent(e);
  }

  protected void paintComponent(Graphics g)
  {
    // The component is opaque, so it fills its whole area, and empty cells show the background.
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    for (int column = 0; column < colors.length; column++)
    {
      for (int row = 0; row < colors[column].length; row++)
      {
        Color c = colors[column][row];
        if (c == null)
          continue;
        Rectangle r = getCellBounds(column, row);
        g.setColor(c);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(Color.gray);
        g.drawRect(r.x, r.y, r.width, r.height);
      }
    }
    if (selectedCell != null)
    {
      // The selection is painted after all the cells so that neighbouring cells can't cover its
      // black outer line.
      Rectangle r = getCellBounds(selectedCell.x, selectedCell.y);
      g.setColor(Color.black);
      g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
      g.setColor(Color.white);
      g.drawRect(r.x, r.y, r.width, r.height);
    }
  }
}
