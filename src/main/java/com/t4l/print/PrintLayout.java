package com.t4l.print;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

/**
 * Lays tiles out on printed pages in a grid of columns and rows, inside the page's insets and
 * with a padding between the cells. Sizes are in points. The flip pattern is repeated over the
 * cells of a page: a 1 turns the tile in that cell by 180 degrees (for folded cards), a 0 leaves
 * it. Other settings are kept as named properties; every change is told to the property change
 * listeners.
 */
public class PrintLayout
{
	public static final String COLUMNS = "columns";
	public static final String ROWS = "rows";
	public static final String FLIP_PATTERN = "flipPattern";
	public static final String INSETS = "insets";
	public static final String INNER_PADDING = "innerPadding";
	public static final String ORIENTATION = "orientation";

	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	/**
	 * Hashtable takes no null values, so setProperty removes the key for a null value instead.
	 */
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

	private int columns = 1;
	private int rows = 1;
	/**
	 * Never empty, so the modulo in createPaintables always has a divisor.
	 */
	private int[] flipPattern = new int[] { 0 };
	/**
	 * 36 points on each side.
	 */
	private Insets insets = new Insets(36, 36, 36, 36);
	private int innerPadding = 0;
	private int orientation = PageFormat.PORTRAIT;
	/** The sheet, in portrait orientation. */
	private final Paper paper = new Paper();

	public PrintLayout()
	{
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		changeSupport.addPropertyChangeListener(l);
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	/**
	 * Stores a value under the key, or removes the key for a null value.
	 */
	public void setProperty(String key, Object value)
	{
		Object oldValue = getProperty(key);
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
		changeSupport.firePropertyChange(key, oldValue, value);
	}

	public int getColumns()
	{
		return columns;
	}

	public void setColumns(int columns)
	{
		// At least 1, so getCells never divides by zero.
		if (columns < 1) throw new IllegalArgumentException("columns (" + columns + ") must be at least 1");
		int oldValue = this.columns;
		this.columns = columns;
		changeSupport.firePropertyChange(COLUMNS, oldValue, columns);
	}

	public int getRows()
	{
		return rows;
	}

	public void setRows(int rows)
	{
		if (rows < 1) throw new IllegalArgumentException("rows (" + rows + ") must be at least 1");
		int oldValue = this.rows;
		this.rows = rows;
		changeSupport.firePropertyChange(ROWS, oldValue, rows);
	}

	public void setFlipPattern(int[] flipPattern)
	{
		// Null or empty means that no tile is flipped.
		if (flipPattern == null || flipPattern.length == 0) flipPattern = new int[] { 0 };
		int[] oldValue = this.flipPattern;
		// Copied, so the caller's array cannot change the layout later.
		this.flipPattern = flipPattern.clone();
		changeSupport.firePropertyChange(FLIP_PATTERN, oldValue, this.flipPattern);
	}

	public Insets getInsets()
	{
		// Insets are copied in both directions. setInsets needs a non-null value.
		return (Insets) insets.clone();
	}

	public void setInsets(Insets insets)
	{
		Insets oldValue = this.insets;
		this.insets = (Insets) insets.clone();
		changeSupport.firePropertyChange(INSETS, oldValue, this.insets);
	}

	public int getInnerPadding()
	{
		return innerPadding;
	}

	public void setInnerPadding(int innerPadding)
	{
		int oldValue = this.innerPadding;
		this.innerPadding = innerPadding;
		changeSupport.firePropertyChange(INNER_PADDING, oldValue, innerPadding);
	}

	/**
	 * @return PageFormat.PORTRAIT or PageFormat.LANDSCAPE.
	 */
	public int getOrientation()
	{
		return orientation;
	}

	public void setOrientation(int orientation)
	{
		int oldValue = this.orientation;
		// Unchecked. getPageWidth and getPageHeight measure any value other than PORTRAIT as
		// landscape.
		this.orientation = orientation;
		changeSupport.firePropertyChange(ORIENTATION, oldValue, orientation);
	}

	/** The width of a page in its orientation. */
	public int getPageWidth()
	{
		return (int) Math.round(orientation == PageFormat.PORTRAIT ? paper.getWidth() : paper.getHeight());
	}

	/** The height of a page in its orientation. */
	public int getPageHeight()
	{
		return (int) Math.round(orientation == PageFormat.PORTRAIT ? paper.getHeight() : paper.getWidth());
	}

	/**
	 * A page format of this layout's orientation whose printable area is the whole sheet, since
	 * the insets are applied by the layout itself.
	 */
	public PageFormat createPageFormat()
	{
		PageFormat pageFormat = new PageFormat();
		Paper p = (Paper) paper.clone();
		// The whole sheet is printable because the layout applies its insets itself.
		p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
		pageFormat.setPaper(p);
		// The paper itself stays portrait, and the PageFormat turns it.
		pageFormat.setOrientation(orientation);
		return pageFormat;
	}

	/**
	 * @return the cells of one page, row by row, in page coordinates.
	 */
	public Rectangle[] getCells()
	{
		int w = getPageWidth() - insets.left - insets.right;
		int h = getPageHeight() - insets.top - insets.bottom;
		// Both sizes are clamped at 0 when the padding exceeds the space. A 612-point width with
		// 36-point insets leaves 540. Two columns with 12 points of padding then give cells 264
		// wide.
		double cellWidth = Math.max(0, (w - innerPadding * (columns - 1)) / (double) columns);
		double cellHeight = Math.max(0, (h - innerPadding * (rows - 1)) / (double) rows);
		Rectangle[] cells = new Rectangle[columns * rows];
		for (int row = 0; row < rows; row++)
		{
			for (int column = 0; column < columns; column++)
			{
				// Positions are rounded but sizes truncated, so gaps can differ by a point. Column
				// 1 in the example starts at 36 + 276 = 312.
				int x = (int) Math.round(insets.left + column * (cellWidth + innerPadding));
				int y = (int) Math.round(insets.top + row * (cellHeight + innerPadding));
				// Cells are stored row by row.
				cells[row * columns + column] = new Rectangle(x, y, (int) cellWidth, (int) cellHeight);
			}
		}
		return cells;
	}

	/**
	 * Lays out the tiles on pages.
	 * @param tiles all the tiles, columns*rows of them on each page.
	 * @param firstPage the index of the first page to create.
	 * @param pageCount how many pages to create.
	 * @return one LayoutPaintable for each page.
	 */
	public Paintable[] createPaintables(Paintable[] tiles, int firstPage, int pageCount)
	{
		Rectangle[] cells = getCells();
		int tilesPerPage = cells.length;
		// A negative count gives no pages.
		Paintable[] pages = new Paintable[Math.max(0, pageCount)];
		for (int page = 0; page < pages.length; page++)
		{
			Paintable[] pageTiles = new Paintable[tilesPerPage];
			boolean[] flipped = new boolean[tilesPerPage];
			for (int a = 0; a < tilesPerPage; a++)
			{
				// In a 2 by 2 layout with firstPage 1, cell 3 of the first page created takes tile
				// 7. Past the end of tiles the cell stays null and is left empty.
				int index = (firstPage + page) * tilesPerPage + a;
				if (index < tiles.length)
					pageTiles[a] = tiles[index];
				// The pattern starts over on every page, in cell order. With 2 columns, the
				// pattern {0, 1} flips the whole second column.
				flipped[a] = flipPattern[a % flipPattern.length] != 0;
			}
			// All pages share the same cells array.
			pages[page] = new LayoutPaintable(getPageWidth(), getPageHeight(), pageTiles, cells, flipped);
		}
		return pages;
	}

	/**
	 * A Printable for a PrinterJob that prints the pages of createPaintables().
	 */
	public Printable createPrintable(Paintable[] tiles, int firstPage, int pageCount)
	{
		// Pages are built once, so later changes to the layout do not change this Printable.
		final Paintable[] pages = createPaintables(tiles, firstPage, pageCount);
		return new Printable()
		{
			public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
			{
				// A PrinterJob asks for pages until it gets NO_SUCH_PAGE.
				if (pageIndex < 0 || pageIndex >= pages.length)
					return Printable.NO_SUCH_PAGE;
				Graphics2D g2 = (Graphics2D) g.create();
				try
				{
					g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
					double scale = Math.min(pageFormat.getImageableWidth() / pages[pageIndex].getWidth(),
							pageFormat.getImageableHeight() / pages[pageIndex].getHeight());
					// Pages are only ever shrunk to fit. A page smaller than the printable area
					// prints at full size from its top-left corner.
					if (scale < 1)
						g2.scale(scale, scale);
					pages[pageIndex].paint(g2, false);
				}
				finally
				{
					g2.dispose();
				}
				return Printable.PAGE_EXISTS;
			}
		};
	}
}
