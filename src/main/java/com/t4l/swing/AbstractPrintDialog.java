/*
 * Lays a document's pages out as tiles on printed sheets for a print dialog. Settings such as
 * format, border, page index and repetition are stored as properties on the PrintLayout. A weakly
 * held listener re-runs updateLayout when the format or flipped-card property changes, which sets
 * rows, columns, flip pattern, insets and orientation. createPaintables wraps each page in a
 * PagePaintable, repeats pages when asked, and reorderForLayout rearranges them for folded
 * formats. doPrint then hands the tiles either to a PrinterJob or, wrapped in PaintableConverter,
 * to Print.printPaintable. PagePaintable renders a page either directly or on a background thread
 * into a cached image file, and can flatten clip art into images.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.DemoPaintable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.LayoutPaintable;
import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.HiddenNamePaintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * <code>AbstractPrintDialog</code> is a base class for a PrintDialog.
 * 
 */
public class AbstractPrintDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel page index meaning every page of the document is printed; getPrintPageIndex returns
	 * it when no index is stored, and it is the only negative value setPrintPageIndex accepts.
	 */
	public static final int PRINT_ALL_PAGES = -1;

	/**
	 * Keys under which settings are stored as PrintLayout properties; the dialog keeps no copy of
	 * these values, so every getter reads them back from the layout.
	 */
	public static final String PAGE_INDEX = "t4l.pageIndex";

	public static final String HIDE_STUDENT_NAME = "t4l.hideStudentName";

	public static final String REPEAT_PAGES = "t4l.repeatPages";

	public static final String PRINT_BORDER = "t4l.printBorder";

	public static final String PRINT_PAGE_NUMBERS = "t4l.pringPageNumbers";

	/**
	 * FORMAT and PRINT_FLIPPED_CARD are the two property names to which PrintLayoutListener reacts
	 * by recomputing the layout.
	 */
	public static final String FORMAT = "format";

	public static final String PRINT_FLIPPED_CARD = "t4l.printFlippedCard";

	/**
	 * DocumentEditor to be printed
	 */
	protected DocumentEditor docEditor;

	/**
	 * PrintLayout Bric associated with this dialog
	 */
	protected final PrintLayout printLayout;

	/**
	 * ApplicationFrame
	 */
	protected ApplicationFrame<?> appFrame;

	/**
	 * Holds the dialog only through a WeakReference, so registering this listener on the layout
	 * does not keep the dialog reachable; once the dialog is collected, each event is ignored.
	 */
	private static class PrintLayoutListener implements PropertyChangeListener {
		WeakReference<AbstractPrintDialog> reference;

		PrintLayoutListener(AbstractPrintDialog dialog) {
			this.reference = new WeakReference<AbstractPrintDialog>(dialog);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			AbstractPrintDialog dialog = reference.get();
			if (dialog == null)
				return;
			PrintLayout printLayout = dialog.printLayout;
			// A FORMAT change uses the event's new value directly; a flipped-card change reuses
			// the stored format, so the AVERY5315 flip pattern is recomputed.
			if (evt.getPropertyName().equals(FORMAT)) {
				updateLayout(printLayout, (Print.Format) evt.getNewValue(), dialog.docEditor);
			} else if (evt.getPropertyName().equals(PRINT_FLIPPED_CARD)) {
				updateLayout(printLayout, dialog.getPrintFormat(), dialog.docEditor);
			}
		}
	}

	/**
	 * Configures the rows, columns, flip pattern, insets and orientation of the
	 * PrintLayout for the given format.
	 */
	public static void updateLayout(PrintLayout printLayout, Print.Format format, DocumentEditor docEditor) {
		// Orientation starts from the document's page shape: a page taller than wide means
		// portrait, and with no editor portrait is assumed. Many formats below invert it before
		// choosing rows and columns.
		boolean portrait = true;
		if (docEditor != null) {
			portrait = docEditor.getPageHeight() > docEditor.getPageWidth();
		}
		// The current insets and padding are read before any branch changes them, so that a label
		// format can save them for later restoration.
		boolean restoreUserInsets = true;
		Insets userInsets = printLayout.getInsets();
		int userInnerPadding = printLayout.getInnerPadding();
		// Example: for a portrait document, portrait becomes false here, giving a landscape sheet
		// of 3 columns by 2 rows.
		if (Print.Format.COMICBOOK6.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(3);
			} else {
				printLayout.setColumns(3);
				printLayout.setRows(2);
			}
			// Flip patterns are handed to PrintLayout unchanged; a single 0 is used by formats
			// with no flipped tiles, while entries of 1 mark flipped positions.
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.TABLETENT.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(1);
				printLayout.setRows(2);
				// TABLETENT and PROGRAM share this portrait setup; they differ only in landscape,
				// where PROGRAM keeps the {1, 0} pattern.
				printLayout.setFlipPattern(new int[] { 1, 0 });
			} else {
				printLayout.setColumns(2);
				printLayout.setRows(1);
				printLayout.setFlipPattern(new int[] { 0 });
			}
		} else if (Print.Format.PROGRAM.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(1);
				printLayout.setRows(2);
				printLayout.setFlipPattern(new int[] { 1, 0 });
			} else {
				printLayout.setColumns(2);
				printLayout.setRows(1);
				printLayout.setFlipPattern(new int[] { 1, 0 });
			}
		} else if (Print.Format.COMICBOOK4.equals(format)) {
			// COMICBOOK4, TRADINGCARDS, GREETINGCARD, BOOKLET, NORMAL, AVERY5315 and AVERY4780 do
			// not invert the orientation, so the sheet matches the document's page shape.
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.TRADINGCARDS.equals(format)) {
			printLayout.setColumns(3);
			printLayout.setRows(3);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.THUMBNAILS.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(3);
				printLayout.setRows(4);
			} else {
				printLayout.setColumns(4);
				printLayout.setRows(3);
			}
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.GREETINGCARD.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 1, 1, 0, 0 });
		} else if (Print.Format.BOOKLET.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			printLayout.setFlipPattern(new int[] { 1, 1, 0, 0 });
		} else if (Print.Format.NORMAL.equals(format)) {
			printLayout.setFlipPattern(new int[] { 0 });
			printLayout.setColumns(1);
			printLayout.setRows(1);
		} else if (Print.Format.AVERY5315.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			// The flipped-card choice is read from the layout property, which is why a
			// PRINT_FLIPPED_CARD change runs this method again.
			Boolean printFlippedCard = (Boolean) printLayout.getProperty(PRINT_FLIPPED_CARD);
			if (printFlippedCard != null && printFlippedCard) {
				printLayout.setFlipPattern(new int[] { 1, 1, 0, 0 });
			} else {
				printLayout.setFlipPattern(new int[] { 0, 0, 0, 0 });
			}
			// Label formats set fixed insets and padding and clear restoreUserInsets, so the block
			// after the branches stores the user's values instead of restoring them.
			restoreUserInsets = false;
			printLayout.setInsets(new Insets(2, 2, 2, 0));
			printLayout.setInnerPadding(0);
		} else if (Print.Format.AVERY5871.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(5);
				printLayout.setInsets(new Insets(36, 54, 36, 54));
			} else {
				printLayout.setColumns(5);
				printLayout.setRows(2);
				printLayout.setInsets(new Insets(54, 36, 54, 36));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(0);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.AVERY74549.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(4);
				printLayout.setInsets(new Insets(77, 54, 77, 54));
			} else {
				printLayout.setColumns(4);
				printLayout.setRows(2);
				printLayout.setInsets(new Insets(54, 77, 54, 77));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(0);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.AVERY74552.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(5);
				printLayout.setInsets(new Insets(32, 90, 32, 90));
			} else {
				printLayout.setColumns(5);
				printLayout.setRows(2);
				printLayout.setInsets(new Insets(90, 32, 90, 32));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(0);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.AVERY74553.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(2);
				printLayout.setRows(3);
				printLayout.setInsets(new Insets(36, 18, 36, 18));
			} else {
				printLayout.setColumns(3);
				printLayout.setRows(2);
				printLayout.setInsets(new Insets(18, 36, 18, 36));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(0);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.AVERY4780.equals(format)) {
			printLayout.setColumns(2);
			printLayout.setRows(2);
			// Unlike the other label formats, this one keeps the document's orientation and swaps
			// which sides get the 63 inset to match it.
			if (portrait) {
				printLayout.setInsets(new Insets(0, 63, 0, 63));
			} else {
				printLayout.setInsets(new Insets(63, 0, 63, 0));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(63);
			printLayout.setFlipPattern(new int[] { 0 });
		} else if (Print.Format.AVERY8386.equals(format)) {
			portrait = !portrait;
			if (portrait) {
				printLayout.setColumns(1);
				printLayout.setRows(2);
				printLayout.setInsets(new Insets(90, 90, 90, 90));
			} else {
				printLayout.setColumns(2);
				printLayout.setRows(1);
				printLayout.setInsets(new Insets(90, 90, 90, 90));
			}
			restoreUserInsets = false;
			printLayout.setInnerPadding(36);
			printLayout.setFlipPattern(new int[] { 0 });
		} else {
			// Any unlisted format, including null, ends here before orientation is set or insets
			// are saved or restored.
			throw new IllegalArgumentException("unsupported format: " + format);
		}

		if (portrait) {
			printLayout.setOrientation(PageFormat.PORTRAIT);
		} else {
			printLayout.setOrientation(PageFormat.LANDSCAPE);
		}
		// normalInsets doubles as a flag: non-null means a label format has overridden the user's
		// insets. Switching AVERY5871 to NORMAL restores and clears it, while switching AVERY5871
		// to AVERY74549 keeps the first saved values rather than saving the label insets.
		if (restoreUserInsets && normalInsets != null) {
			printLayout.setInsets(normalInsets);
			printLayout.setInnerPadding(normalInnerPadding);
			normalInsets = null;
		} else if (!restoreUserInsets && normalInsets == null) {
			// Each label format keeps the user's insets from before the first label was chosen.
			normalInsets = userInsets;
			normalInnerPadding = userInnerPadding;
		}
	}

	/**
	 * Static, so the saved user insets are shared by every dialog and layout in the process, not
	 * kept per PrintLayout.
	 */
	private static Insets normalInsets;

	/**
	 * Padding saved alongside normalInsets; it is only read while normalInsets is non-null.
	 */
	private static int normalInnerPadding;

	/**
	 * Creates a new instance of AbstractPrintDialog
	 */
	public AbstractPrintDialog(ApplicationFrame<?> parent, DocumentEditor docEditor, PrintLayout printLayout) {
		super(parent, Strings.getDefaultStrings().get("PrintDialog.dialogTitle"));
		this.appFrame = parent;
		this.printLayout = printLayout;
		this.docEditor = docEditor;
		// From here on, the layout reconfigures itself whenever it fires a property change for
		// FORMAT or PRINT_FLIPPED_CARD.
		printLayout.addPropertyChangeListener(new PrintLayoutListener(this));
	}

	/**
	 * Only swaps the editor; the layout is not recomputed, so an orientation derived from the
	 * previous editor's page size stays until the next format event.
	 */
	public void setDocumentEditor(DocumentEditor docEditor) {
		this.docEditor = docEditor;
	}

	/**
	 * NORMAL is reported when no format property has been set.
	 */
	public Print.Format getPrintFormat() {
		Print.Format format = (Print.Format) printLayout.getProperty(FORMAT);
		if (format == null)
			return Print.Format.NORMAL;
		return format;
	}

	/**
	 * Null is refused here; updateLayout would throw for it once the listener received the event.
	 */
	public void setPrintFormat(Print.Format format) {
		if (format == null)
			throw new NullPointerException();
		printLayout.setProperty(FORMAT, format);
	}

	/**
	 * Each boolean getter here treats a missing property as false.
	 */
	public boolean isPrintBorder() {
		Boolean b = (Boolean) printLayout.getProperty(PRINT_BORDER);
		if (b == null)
			return false;
		return b;
	}

	public void setPrintBorder(boolean printBorder) {
		printLayout.setProperty(PRINT_BORDER, new Boolean(printBorder));
	}

	public void setPrintPageNumbers(boolean printPageNumbers) {
		printLayout.setProperty(PRINT_PAGE_NUMBERS, printPageNumbers);
	}

	public boolean isPrintPageNumbers() {
		Boolean b = (Boolean) printLayout.getProperty(PRINT_PAGE_NUMBERS);
		if (b == null)
			b = false;
		return b;
	}

	public boolean isHidingStudentName() {
		Boolean b = (Boolean) printLayout.getProperty(HIDE_STUDENT_NAME);
		if (b == null)
			return false;
		return b;
	}

	public void setHidingStudentName(boolean hideStudentName) {
		printLayout.setProperty(HIDE_STUDENT_NAME, new Boolean(hideStudentName));
	}

	public void setRepeating(boolean isRepeating) {
		printLayout.setProperty(REPEAT_PAGES, isRepeating);
	}

	public boolean isRepeating() {
		Boolean b = (Boolean) printLayout.getProperty(REPEAT_PAGES);
		if (b == null)
			return false;
		return b;
	}

	/** The number of copies this dialog will print */
	private int numCopies = 1;

	/**
	 * Kept on the dialog, not the layout; doPrint uses it only on the preference-based print path.
	 */
	public void setNumberOfCopies(int numCopies) {
		this.numCopies = numCopies;
	}

	public int getNumberOfCopies() {
		return numCopies;
	}

	/**
	 * Any stored Number is accepted and truncated with intValue.
	 */
	public int getPrintPageIndex() {
		Number n = (Number) printLayout.getProperty(PAGE_INDEX);
		if (n == null)
			return PRINT_ALL_PAGES;
		return n.intValue();
	}

	public void setPrintPageIndex(int pageIndex) {
		// Only -1 (PRINT_ALL_PAGES) or a non-negative index passes; for example, -2 throws.
		if (pageIndex != PRINT_ALL_PAGES && pageIndex < 0)
			throw new IllegalArgumentException("pageIndex (" + pageIndex + ") must be non-negative, or "
					+ PRINT_ALL_PAGES);
		printLayout.setProperty(PAGE_INDEX, new Integer(pageIndex));
	}

	/**
	 * Counts distinct document pages per sheet: normally columns times rows, but a greeting card's
	 * 2x2 sheet holds 2 pages and a program's two-tile sheet holds 1, because reorderForLayout
	 * pairs each page with an EmptyTile.
	 */
	protected int getProjectTilesPerPage() {
		int numTiles = printLayout.getColumns() * printLayout.getRows();
		if (getPrintFormat() == Print.Format.GREETINGCARD) {
			numTiles = 2;
		} else if (getPrintFormat() == Print.Format.PROGRAM) {
			numTiles = 1;
		}
		return numTiles;
	}

	/**
	 * Returns null with no editor. tilesPerPage is used only as the repeat count when repeating is
	 * on; callbackPainter goes to every PagePaintable and decides whether it paints in the
	 * background.
	 */
	protected Paintable[] createPaintables(int tilesPerPage, JComponent callbackPainter) {
		if (docEditor == null)
			return null;
		int pageIndex = getPrintPageIndex();
		boolean printBorder = isPrintBorder();
		boolean hideName = isHidingStudentName();
		boolean printPageNumber = isPrintPageNumbers();
		Paintable[] documentPaintables = null;
		if (pageIndex == PRINT_ALL_PAGES) {
			documentPaintables = new Paintable[docEditor.getPageCount()];
			for (int i = 0; i < docEditor.getPageCount(); i++) {
				documentPaintables[i] = new PagePaintable(docEditor, i, printBorder, hideName, printPageNumber,
						callbackPainter);
			}
		} else {
			documentPaintables = new Paintable[1];
			documentPaintables[0] = new PagePaintable(docEditor, pageIndex, printBorder, hideName, printPageNumber,
					callbackPainter);
		}
		Paintable[] paintablesToSet = null;
		int repeatCount = 1;
		if (isRepeating()) {
			repeatCount = tilesPerPage;
		}
		// Each page appears repeatCount times in a row, so with 2 pages and 4 tiles per page the
		// result is A A A A B B B B. The copies share one PagePaintable object, so it builds its
		// components once.
		Paintable[] paintables = new Paintable[repeatCount * documentPaintables.length];
		for (int i = 0; i < documentPaintables.length; i++) {
			for (int j = 0; j < repeatCount; j++) {
				paintables[i * repeatCount + j] = documentPaintables[i];
			}
		}
		paintablesToSet = paintables;
		paintablesToSet = reorderForLayout(paintablesToSet);
		return paintablesToSet;
	}

	/**
	 * Rearranges tiles for the folded or cut formats below; any other format gets the array back
	 * unchanged.
	 */
	protected Paintable[] reorderForLayout(Paintable[] tiles) {
		// Each group of four is emitted in the order 0, 3, 1, 2, so pages A B C D become A D B C,
		// and missing positions at the end are filled by safelyAddTile.
		if (Print.Format.BOOKLET.equals(getPrintFormat())) {
			Vector<Paintable> newTiles = new Vector<Paintable>();
			for (int i = 0; i < tiles.length; i += 4) {
				newTiles.add(tiles[i + 0]);
				safelyAddTile(i + 3, tiles, newTiles);
				safelyAddTile(i + 1, tiles, newTiles);
				safelyAddTile(i + 2, tiles, newTiles);
			}
			tiles = newTiles.toArray(new Paintable[newTiles.size()]);
		} else if (Print.Format.AVERY5315.equals(getPrintFormat()) && printLayout.getOrientation() == PageFormat.LANDSCAPE) {
			Vector<Paintable> newTiles = new Vector<Paintable>();
			for (int i = 0; i < tiles.length; i += 4) {
				newTiles.add(tiles[i + 0]);
				safelyAddTile(i + 2, tiles, newTiles);
				safelyAddTile(i + 1, tiles, newTiles);
				safelyAddTile(i + 3, tiles, newTiles);
			}
			tiles = newTiles.toArray(new Paintable[newTiles.size()]);
		} else if (Print.Format.GREETINGCARD.equals(getPrintFormat())) {
			Vector<Paintable> newTiles = new Vector<Paintable>();
			for (int i = 0; i < tiles.length; i++) {
				if (!(tiles[i] instanceof EmptyTile)) {
					if (i % 2 == 1)
						newTiles.add(new EmptyTile(tiles[i].getWidth(), tiles[i].getHeight()));
					newTiles.add(tiles[i]);
					if (i % 2 == 0)
						newTiles.add(new EmptyTile(tiles[i].getWidth(), tiles[i].getHeight()));
				}
			}
			int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
			while (newTiles.size() % tilesPerPage != 0) {
				newTiles.add(new EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight()));
			}
			tiles = newTiles.toArray(new Paintable[newTiles.size()]);
		} else if (Print.Format.TABLETENT.equals(getPrintFormat())) {
			Vector<Paintable> newTiles = new Vector<Paintable>();
			for (int i = 0; i < tiles.length; i += 2) {
				safelyAddTile(i + 1, tiles, newTiles);
				safelyAddTile(i, tiles, newTiles);
			}
			tiles = newTiles.toArray(new Paintable[newTiles.size()]);
		} else if (Print.Format.PROGRAM == getPrintFormat()) {
			Vector<Paintable> newTiles = new Vector<Paintable>();
			for (int i = 0; i < tiles.length; i++) {
				if (!(tiles[i] instanceof EmptyTile)) {
					if (i % 2 == 0)
						newTiles.add(new EmptyTile(tiles[i].getWidth(), tiles[i].getHeight()));
					newTiles.add(tiles[i]);
					if (i % 2 == 1)
						newTiles.add(new EmptyTile(tiles[i].getWidth(), tiles[i].getHeight()));
				}
			}
			int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
			while (newTiles.size() % tilesPerPage != 0) {
				newTiles.add(new EmptyTile(docEditor.getPageWidth(), docEditor.getPageHeight()));
			}
			tiles = newTiles.toArray(new Paintable[newTiles.size()]);
		}
		return tiles;
	}

	/**
	 * Pads with a blank sized like the first tile when index runs past the end; callers call it
	 * only inside loops where tiles[0] exists.
	 */
	private void safelyAddTile(int index, Paintable[] tiles, Vector<Paintable> newTiles) {
		if (index < tiles.length)
			newTiles.add(tiles[index]);
		else
			newTiles.add(new EmptyTile(tiles[0].getWidth(), tiles[0].getHeight()));
	}

	/**
	 * Tiles are built with the project tiles-per-page as the repeat count, but sheets are counted
	 * with the layout's full grid size.
	 */
	protected void doPrint(boolean showOSDialog) {
		int tilesPerPage = printLayout.getColumns() * printLayout.getRows();
		Paintable[] tiles = createPaintables(getProjectTilesPerPage(), null);
		// Rounds up to whole sheets, for example 5 tiles on a 2x2 grid: ceil(1.25) = 2.0, plus 0.5
		// gives 2.5, and the int cast gives 2.
		int pageCount = (int) (Math.ceil((float) tiles.length / tilesPerPage) + 0.5);

		// The roaming preference print.backupModel, false by default, selects the standard Java
		// PrinterJob instead of Print.printPaintable.
		if (PreferenceManager.roaming.getBoolean("print.backupModel", false))
		{
			PrinterJob job = PrinterJob.getPrinterJob();
			PageFormat pageFormat = printLayout.createPageFormat();

			// Show printing dialog
			job.setPrintable(printLayout.createPrintable(tiles, 0, pageCount), pageFormat);
			// If the OS dialog is shown and cancelled, nothing prints; without the dialog, the job
			// prints to its default printer.
			if (showOSDialog && !job.printDialog())
				return;

			try {
				job.print();
			} catch (PrinterException e) {
				// Print failures are only written to standard error.
				e.printStackTrace();
			}
		} else {
			// The layout groups the tiles into paintables, and each one is wrapped so that caching
			// reaches the tiles inside a LayoutPaintable.
			Paintable[] bricPaintables = printLayout.createPaintables(tiles, 0, pageCount);
			Paintable[] t4lPaintables = new Paintable[bricPaintables.length];
			for (int i = 0; i < t4lPaintables.length; i++) {
				t4lPaintables[i] = new PaintableConverter(bricPaintables[i]);
			}

			// Print preferences are reset, then overwritten with zero margins, the layout's
			// orientation, the copy count and the page index.
			Print.resetPrefs();
			PreferenceManager.roaming.setInt("print.pageformat.orientation", printLayout.getOrientation());
			PreferenceManager.roaming.setFloat("print.pageformat.margin.left", 0);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.top", 0);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.right", 0);
			PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", 0);

			PreferenceManager.roaming.setInt("print.numberofcopies", numCopies);
			// The value may be PRINT_ALL_PAGES (-1) and is stored as is.
			PreferenceManager.roaming.setInt("print.pageNumbers", getPrintPageIndex());

			try {
				// Exceptions from printing are only written to standard error.
				Print.printPaintable(appFrame, t4lPaintables, true, showOSDialog);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds preview placeholders, each showing its 1-based position, or, with one chosen page,
	 * that page's number on every tile (index 2 shows "3"). They are reordered like real tiles;
	 * with no editor, the unfilled array is returned as is.
	 */
	protected Paintable[] createDemoTiles(int size) {
		Paintable[] p = new Paintable[size];
		if (docEditor != null) {
			for (int i = 0; i < p.length; i++) {
				int pageIndex = getPrintPageIndex();
				String text;
				if (pageIndex == PRINT_ALL_PAGES) {
					text = Integer.toString(i + 1);
				} else {
					text = Integer.toString(pageIndex + 1);
				}
				p[i] = new DemoPaintable(docEditor.getPageWidth(), docEditor.getPageHeight(), text);
			}
			p = reorderForLayout(p);
		}
		return p;
	}

	/**
	 * Paints one document page as a tile. With a callback component it renders asynchronously into
	 * a cached image; without one it paints the page's components directly.
	 */
	protected static class PagePaintable implements Paintable, Cacheable {
		DocumentEditor docEditor;

		int pageIndex;

		boolean paintBorder;

		boolean hideStudentName;

		boolean printPageNumbers;

		JComponent component;

		/**
		 * File written by MiscAWT.cache on the painting thread, read when painting later, and
		 * deleted in finalize.
		 */
		File cachedImage;

		public PagePaintable(DocumentEditor docEditor, int pageIndex, boolean paintBorder, boolean hideStudentName,
				boolean printPageNumbers, JComponent callbackRepaint) {
			this.docEditor = docEditor;
			this.pageIndex = pageIndex;
			this.paintBorder = paintBorder;
			this.hideStudentName = hideStudentName;
			this.printPageNumbers = printPageNumbers;
			this.component = callbackRepaint;
		}

		@Override
		protected void finalize() throws Throwable {
			if (cachedImage != null)
				cachedImage.delete();
			super.finalize();
		}

		@Override
		public String toString() {
			// Also used in the background thread's name.
			return '"' + docEditor.getPageName(pageIndex) + '"';
		}

		public int getHeight() {
			return docEditor.getPageHeight(pageIndex);
		}

		public int getWidth() {
			return docEditor.getPageWidth(pageIndex);
		}

		/**
		 * Built by paintWithoutCallback on first use; until then, cache and uncache do nothing.
		 */
		private VisualComponent page[] = null;

		/**
		 * topLeft is ignored; whether a callback component exists chooses background or direct
		 * painting, and direct painting allows flattening by default.
		 */
		public void paint(Graphics g, boolean topLeft) {
			if (component != null) {
				paintWithCallback((Graphics2D) g);
				return;
			}
			paintWithoutCallback((Graphics2D) g, true);
		}

		/**
		 * Started at most once per paintable; later paints only check whether cachedImage has
		 * arrived.
		 */
		private Thread paintingThread;

		/**
		 * Renders the page on a background thread into a cached image and
		 * repaints the callback component when done. Until then a placeholder
		 * is painted.
		 */
		protected void paintWithCallback(Graphics2D g) {
			int width = getWidth();
			int height = getHeight();

			if (paintingThread == null) {
				paintingThread = new Thread("Painting " + this) {
					@Override
					public void run() {
						int width = getWidth();
						int height = getHeight();
						BufferedImage img = ImageUtilities.checkoutImage(width, height);
						Graphics2D g = img.createGraphics();
						// Renders at page size; if page is not built yet, flattening defaults to
						// off unless the print.rasterizeClipArt preference is set.
						paintWithoutCallback(g, false);
						g.dispose();
						try {
							cachedImage = MiscAWT.cache(-1L, img);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The pooled image is returned in finally even when writing the cache
							// fails.
							ImageUtilities.checkinImage(img);
						}

						// Cache all the member components
						for (VisualComponent vc : page)
							vc.cache();

						// Repaint on Swing thread
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								component.repaint();
							}
						});
					}
				};
				paintingThread.start();
			}

			// painted stays false while the background render is pending or if drawing the cached
			// image fails; the DemoPaintable placeholder with the 1-based page number is drawn in
			// that case.
			boolean painted = false;
			if (cachedImage != null) {
				g = (Graphics2D) g.create();
				try {
					/*
					 * Paint cached image to graphics context
					 */
					Point2D p1 = g.getTransform().transform(new Point2D.Double(0, 0), null);
					Point2D p2 = g.getTransform().transform(new Point2D.Double(getWidth(), 0), null);
					int newWidth = (int) p1.distance(p2);

					Point2D p3 = g.getTransform().transform(new Point2D.Double(0, getHeight()), null);
					int newHeight = (int) p1.distance(p3);

					// Retrieve the cached image at the device size
					BufferedImage newImage = ImageUtilities.checkoutImage(newWidth, newHeight);
					MiscAWT.uncache(newImage, cachedImage);

					// Relates the image corners (0,0), (newWidth,0) and (0,newHeight) to the page
					// corners, so the larger image covers exactly the page area.
					AffineTransform tx = AffineTransformUtils.createTransform(new Point2D.Double(0, 0), new Point2D.Double(newWidth, 0), new Point2D.Double(0,
							newHeight), new Point2D.Double(0, 0), new Point2D.Double(getWidth(), 0),
							new Point2D.Double(0, getHeight()));
					g.transform(tx);
					g.drawImage(newImage, 0, 0, null);

					ImageUtilities.checkinImage(newImage);
					painted = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					g.dispose();
				}
			}

			/*
			 * Paint placeholder
			 */
			if (!painted)
				DemoPaintable.paint(g, width, height, null, "" + (pageIndex + 1));
		}

		/**
		 * Draws the page's components in order, clipped to the page, then the optional page number
		 * and border.
		 */
		protected void paintWithoutCallback(Graphics2D g, boolean flattenIfNecessary) {
			int width = getWidth();
			int height = getHeight();

			Shape oldClip = g.getClip();
			g.clipRect(0, 0, width, height);

			// Components are built once, so the flatten choice of the first call also applies to
			// later calls.
			if (page == null)
				page = createPages(flattenIfNecessary);

			g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);

			for (int i = 0; i < page.length; i++) {
				// Each component is uncached for the draw and cached again afterwards if it was
				// cached before, leaving its cache state unchanged.
				boolean wasCached = page[i].isCached();
				page[i].uncache();

				// When names are hidden, canvases are painted through HiddenNamePaintable instead
				// of their own paint.
				if (page[i] instanceof VisualCanvas && hideStudentName) {
					VisualCanvas canvas = (VisualCanvas) page[i];
					HiddenNamePaintable.paintCanvas(g, canvas);
				} else {
					page[i].paint(g, false);
				}

				if (wasCached)
					page[i].cache();
			}

			/*
			 * Paint page number.
			 */
			if (printPageNumbers) {
				// The clip is cleared so the number can fall outside the page clip, then restored.
				// The number starts at the horizontal center, one line height plus padding above
				// the bottom; for example, an 800-high page with 15 px lines on a Mac gives y =
				// 783.
				g.setClip(null);
				g.setStroke(new BasicStroke(1));
				g.setColor(Color.black);

				int lineHeight = g.getFontMetrics().getHeight();
				int padding = (OSTricks.usingMac) ? 2 : 4;
				g.drawString(String.valueOf(pageIndex + 1), width / 2, height
						- lineHeight - padding);

				g.setClip(oldClip);
			}

			/*
			 * Paint border 1px thick, black
			 */
			if (paintBorder) {
				// Draws on a copy of g so that the cleared clip and quality hints don't reach the
				// caller; the width-1 by height-1 rectangle puts the right and bottom edges on the
				// last pixel column and row.
				g = (Graphics2D) g.create();
				try {
					g.setClip(null);
					g.setRenderingHints(MiscAWT.getQualityHints());
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1));
					g.draw(new Rectangle(0, 0, width - 1, height - 1));
				} finally {
					g.dispose();
				}
			}
		}

		/**
		 * Create and filter the page's VisualComponents. Clip art members are
		 * compressed into VisualImages.
		 * 
		 * @param flattenIfNecessary
		 *            the default used when the "print.rasterizeClipArt"
		 *            preference is not set.
		 */
		private VisualComponent[] createPages(boolean flattenIfNecessary) {
			VisualComponent page[] = docEditor.getPage(pageIndex);
			/*
			 * Filter: rasterize components that contain clip art.
			 */
			page = DocumentNodeUtils.filterRootObjects(page);
			for (int i = 0; i < page.length; i++) {
				// Only canvases are checked for a non-Color fill.
				Paint nonstandardFill = (page[i] instanceof VisualCanvas) ? getNonstandardFill((VisualCanvas) page[i])
						: null;

				/*
				 * If we have a so-called "non-standard fill" (i.e., one that is
				 * not a Color), then the fill is rasterized along with the clip
				 * art.
				 */
				if (page[i] instanceof VisualCanvas
						&& (containsClipArt(page[i]) || nonstandardFill != null)
						&& PreferenceManager.roaming.getBoolean("print.rasterizeClipArt", flattenIfNecessary)) {
					// The canvas is rebuilt when clip art lies anywhere below it or it has a
					// non-Color fill, and the preference (defaulting to flattenIfNecessary) allows
					// it. Only direct children that are clip-art groups are flattened; any other
					// child is cloned whole.
					VisualCanvas origCanvas = (VisualCanvas) page[i];
					VisualCanvas newCanvas = new VisualCanvas(Color.white, origCanvas.getWidth(), origCanvas.getHeight());
					newCanvas.setLocked(false);
					newCanvas.assignValues(origCanvas, true, true);

					Vector<VisualMember> clipArtQueue = new Vector<VisualMember>();

					// A non-Color fill becomes a page-sized shape at the front of the queue, and
					// the canvas's own fills are turned off, so the fill is rasterized with the
					// first run of clip art.
					if (nonstandardFill != null) {
						VisualShape shape = new VisualShape();
						shape.setShape(new Rectangle(0, 0, origCanvas.getWidth(),
								origCanvas.getHeight()), false);
						shape.setFill(nonstandardFill);
						shape.setStrokeActive(false);
						newCanvas.setFillActive(false);
						newCanvas.setBackgroundFillActive(false);
						clipArtQueue.add(shape);
					}

					// Consecutive clip-art members collect in the queue, and any other member
					// first flushes the queue into one image, which keeps z-order: clip, clip,
					// text, clip yields image, text, image.
					for (int j = 0; j < origCanvas.getChildCount(); j++) {
						VisualMember member = (VisualMember) origCanvas.getChildAt(j);
						if (isClipArt(member)) {
							clipArtQueue.add(member);
						} else {
							flushClipArtQueueToImage(newCanvas, clipArtQueue);
							newCanvas.add(member.cloneNode());
						}
					}
					// Flushes clip art that follows the last non-clip-art member.
					flushClipArtQueueToImage(newCanvas, clipArtQueue);
					page[i] = newCanvas;
					page[i].uncache();
				}
			}
			return page;
		}

		/**
		 * Paints the queued members into one ARGB image covering their bounds clipped to the
		 * canvas, adds it to destCanvas at that offset, and empties the queue on every path except
		 * an empty queue.
		 */
		private void flushClipArtQueueToImage(VisualCanvas destCanvas, Vector<VisualMember> clipArtList) {
			if (clipArtList.size() == 0) {
				return;
			}

			VisualMember[] members = clipArtList.toArray(new VisualMember[clipArtList.size()]);
			Rectangle2D rect2d = MiscAWT.getBounds(members);
			Rectangle rect = rect2d.getBounds();
			Rectangle pageRect = new Rectangle(0, 0, destCanvas.getWidth(), destCanvas.getHeight());
			// Members lying wholly off the canvas give an empty intersection and are dropped
			// without an image.
			Rectangle imageBounds = rect.createIntersection(pageRect).getBounds();
			if (imageBounds.isEmpty()) {
				clipArtList.clear();
				return;
			}

			BufferedImage img = ImageUtilities.createBufferedImage(imageBounds.width, imageBounds.height,
					BufferedImage.TYPE_INT_ARGB, false);
			Graphics2D g = img.createGraphics();
			// Shifts drawing so canvas point (x, y) lands on image pixel (0, 0); for bounds at
			// (30, 40), the image is moved back by (30, 40) when added.
			g.translate(-imageBounds.x, -imageBounds.y);
			g.setRenderingHints(VisualComponent.qualityHints);
			for (int i = 0; i < members.length; i++) {
				members[i].paint(g, false);
			}
			g.dispose();

			VisualImage image = new VisualImage(img);
			image.translate(imageBounds.x, imageBounds.y);
			destCanvas.add(image);

			clipArtList.clear();
		}

		/**
		 * Only VisualGroups can count as clip art, and only when they report isClipArt.
		 */
		private boolean isClipArt(DocumentNode n) {
			if (n instanceof VisualGroup) {
				VisualGroup group = (VisualGroup) n;
				return group.isClipArt();
			}
			return false;
		}

		/**
		 * Returns any non-standard fill of this canvas. A non-standard fill is
		 * any fill that is not a Color.
		 */
		private Paint getNonstandardFill(VisualCanvas canvas) {
			if (canvas.isFillActive()) {
				Paint paint = canvas.getFill();
				if (isNonstandardFill(paint)) {
					return paint;
				}
			}
			if (canvas.isBackgroundFillActive()) {
				Paint paint = canvas.getBackgroundFill();
				if (isNonstandardFill(paint)) {
					return paint;
				}
			}
			return null;
		}

		private boolean isNonstandardFill(Paint paint) {
			if (paint instanceof Color) {
				return false;
			} else {
				// Anything that is not a Color is non-standard
				return true;
			}
		}

		/**
		 * Searches all descendants depth-first and returns on the first clip-art group; n itself
		 * is not tested.
		 */
		private boolean containsClipArt(DocumentNode n) {
			for (int i = 0; i < n.getChildCount(); i++) {
				DocumentNode child = n.getChildAt(i);
				if (isClipArt(child) || containsClipArt(child)) {
					return true;
				}
			}
			return false;
		}

		/*
		 * Caching requests are delegated to the page's components.
		 */

		public void cache() {
			for (int i = 0; page != null && i < page.length; i++)
				page[i].cache();
		}

		public void uncache() {
			for (int i = 0; page != null && i < page.length; i++)
				page[i].uncache();
		}

		public Cacheable.CacheState getCacheState() {
			return CacheableCommons.getCacheState(page);
		}
	} // class PagePaintable

	/**
	 * Blank placeholder of a given size, used to pad sheets and pair pages in reordered layouts;
	 * its paint draws nothing.
	 */
	public static class EmptyTile implements Paintable {
		final int width, height;

		public EmptyTile(int w, int h) {
			this.width = w;
			this.height = h;
		}

		@Override
		public String toString() {
			return "(Empty)";
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public void paint(Graphics g, boolean topLeft) {
		}
	}

	/**
	 * <code>PaintableConverter</code> wraps a Paintable and delegates caching
	 * to it and to the Paintables of a LayoutPaintable.
	 */
	public static class PaintableConverter implements Paintable, Cacheable {
		Paintable p;

		public PaintableConverter(Paintable paintable) {
			p = paintable;
		}

		// Delegate implementations

		public int getHeight() {
			return p.getHeight();
		}

		public int getWidth() {
			return p.getWidth();
		}

		public void paint(Graphics g, boolean topLeft) {
			p.paint(g, topLeft);
		}

		/**
		 * Returns the Paintable object used to create this PaintableConverter.
		 */
		public Paintable getPaintable() {
			return p;
		}

		// Cacheable implementation

		Cacheable[] getInnerCacheables() {
			// Collects p itself if it is cacheable and, when p is a LayoutPaintable, each
			// cacheable tile it holds, one level deep; the list is rebuilt on every call.
			Vector<Cacheable> cacheables = new Vector<Cacheable>();
			if (p instanceof Cacheable) {
				cacheables.add((Cacheable) p);
			}
			if (p instanceof LayoutPaintable) {
				LayoutPaintable lp = (LayoutPaintable) p;
				Paintable[] array = lp.getPaintables();
				for (int i = 0; i < array.length; i++) {
					if (array[i] instanceof Cacheable) {
						cacheables.add((Cacheable) array[i]);
					}
				}
			}
			return cacheables.toArray(new Cacheable[cacheables.size()]);
		}

		public void cache() {
			Cacheable[] cacheables = getInnerCacheables();
			for (int i = 0; i < cacheables.length; i++) {
				cacheables[i].cache();
			}
		}

		public void uncache() {
			Cacheable[] cacheables = getInnerCacheables();
			for (int i = 0; i < cacheables.length; i++) {
				cacheables[i].uncache();
			}
		}

		public CacheState getCacheState() {
			Cacheable[] cacheables = getInnerCacheables();
			return CacheableCommons.getCacheState(cacheables);
		}
	} // class PaintableConverter
} // class AbstractPrintDialog
