package com.t4l.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.Paintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractPrintDialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class PrintLayoutTest {
	/**
	 * Every tile is 100 by 50, twice as wide as tall, and paints nothing unless overridden.
	 */
	static class Tile implements Paintable {
		public int getWidth() {
			return 100;
		}

		public int getHeight() {
			return 50;
		}

		public void paint(Graphics g, boolean selected) {
		}
	}

	/** A folded card: four cells a page, the top two turned over, tiles run on to a second page. */
	@Test
	public void laysTilesOutInCellsAndPages() {
		PrintLayout layout = new PrintLayout();
		layout.setOrientation(PageFormat.LANDSCAPE);
		layout.setColumns(2);
		layout.setRows(2);
		layout.setInsets(new Insets(0, 0, 0, 0));
		layout.setInnerPadding(0);
		layout.setFlipPattern(new int[] { 1, 1, 0, 0 });
		// Five tiles at four cells a page make two pages; the second holds tile 4 and three empty
		// cells, which are null.
		Paintable[] tiles = new Paintable[5];
		for (int a = 0; a < tiles.length; a++)
			tiles[a] = new Tile();

		Paintable[] pages = layout.createPaintables(tiles, 0, 2);
		assertEquals(2, pages.length);
		assertEquals(layout.getPageWidth(), pages[0].getWidth());
		// Landscape turns the page so it is wider than tall.
		assertTrue(pages[0].getWidth() > pages[0].getHeight());
		LayoutPaintable second = (LayoutPaintable) pages[1];
		assertSame(tiles[4], second.getPaintables()[0]);
		assertNull(second.getPaintables()[1]);

		// The first cell is turned over: the tile's top left corner lands at its cell's bottom right.
		LayoutPaintable first = (LayoutPaintable) pages[0];
		// The leading 1 of the flip pattern turns cell 0 over, so the tile's origin maps to the
		// far corner of the cell.
		Rectangle cell = layout.getCells()[0];
		Point2D corner = first.getTransform(0).transform(new Point2D.Double(0, 0), null);
		assertTrue(corner.getX() > cell.getCenterX() && corner.getY() > cell.getCenterY());
		// The third is not, and keeps the tile's proportions inside its cell.
		Point2D end = first.getTransform(2).transform(new Point2D.Double(100, 50), null);
		Rectangle third = layout.getCells()[2];
		// The point (100, 50) is the tile's bottom right; scaled to the cell's width, it meets the
		// right edge within a pixel and stays above the bottom.
		assertEquals(third.getMaxX(), end.getX(), 1);
		assertTrue(end.getY() <= third.getMaxY());
	}

	@BeforeClass
	public static void preferences() {
		// Print and the print dialog use the roaming preferences, so a throwaway store is made
		// once if no other test has made one.
		if (PreferenceManager.roaming == null)
			PreferenceManager.roaming = new PreferenceManager("test", new Properties());
	}

	/** A rasterized page shows the whole of a tile smaller than the page, at its place. */
	@Test
	public void rasterizedPageKeepsTheWholeTile() throws Exception {
		Print print = new Print(new Paintable[] { new Tile() {
			public void paint(Graphics g, boolean selected) {
				g.setColor(Color.black);
				g.fillRect(0, 0, 100, 50);
			}
		} });
		print.setRasterizing(true);
		PageFormat pageFormat = new PageFormat();
		// 612 by 792 is the letter page in points that a new PageFormat describes, so at scale 1
		// this image covers the page.
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		assertEquals(Printable.PAGE_EXISTS, print.print(g, pageFormat, 0));
		g.dispose();
		// (75, 25) lies inside the 100 by 50 tile, shifted by the imageable origin; it must be
		// opaque black, not the white background.
		assertEquals(0xff000000, page.getRGB((int) pageFormat.getImageableX() + 75, (int) pageFormat.getImageableY() + 25));
	}

	/** Three tiles two to a sheet, rasterized, make two sheets and no blank third. */
	@Test
	public void rasterizedGridEndsWithItsLastTile() throws Exception {
		Print print = new Print(new Paintable[] { new Tile(), new Tile(), new Tile() });
		print.setRasterizing(true);
		// At two tiles a sheet, three tiles fill sheets 0 and 1 only.
		print.setRows(2);
		PageFormat pageFormat = new PageFormat();
		Graphics2D g = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB).createGraphics();
		// Sheet 1 holds only the third tile, and sheet 2 must report NO_SUCH_PAGE rather than come
		// out blank.
		assertEquals(Printable.PAGE_EXISTS, print.print(g, pageFormat, 1));
		assertEquals(Printable.NO_SUCH_PAGE, print.print(g, pageFormat, 2));
		g.dispose();
	}

	/**
	 * The print dialog's label formats: the first one, redrawn as its flipped-card box is ticked,
	 * then another keeps that one's own margins, and the normal format gets the user's back.
	 */
	@Test
	public void labelFormatsKeepTheirMarginsAndGiveTheUsersBack() {
		PrintLayout layout = new PrintLayout();
		layout.setInsets(new Insets(10, 20, 30, 40));
		layout.setInnerPadding(5);
		AbstractPrintDialog.updateLayout(layout, Print.Format.AVERY5315, null);
		// The second call stands for the redraw when the flipped-card box is ticked, and it must
		// not store the label margins as the user's.
		AbstractPrintDialog.updateLayout(layout, Print.Format.AVERY5315, null);
		AbstractPrintDialog.updateLayout(layout, Print.Format.AVERY5871, null);
		// These are AVERY5871's own margins, not those left over from AVERY5315.
		assertEquals(new Insets(54, 36, 54, 36), layout.getInsets());
		assertEquals(0, layout.getInnerPadding());
		AbstractPrintDialog.updateLayout(layout, Print.Format.NORMAL, null);
		assertEquals(new Insets(10, 20, 30, 40), layout.getInsets());
		assertEquals(5, layout.getInnerPadding());
		// Going from another label format straight to NORMAL must still give back the user's
		// insets.
		AbstractPrintDialog.updateLayout(layout, Print.Format.AVERY8386, null);
		AbstractPrintDialog.updateLayout(layout, Print.Format.NORMAL, null);
		assertEquals(new Insets(10, 20, 30, 40), layout.getInsets());
	}
}
