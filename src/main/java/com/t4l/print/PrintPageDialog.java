/*
 * Shows a settings dialog where the user picks orientation, margins, margin units, and either a
 * print scale or a multi-page print format, redrawing a small page preview through Print after
 * each change. Settings are read from roaming preferences by load into working fields (margins in
 * points, scale as a fraction), edited by the shared action and item listeners, and written back
 * by save before the original paintables go to Print.printPaintable. The page format must exist
 * before the content pane is built, because building it ends with a call to load. Each preview
 * redraw lays the margins onto the page format's Paper, configures the shared Print object and
 * paints page 0 into a pooled image.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTitledPanel;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Simple dialog for previewing and changing page settings prior to printing.
 */

public class PrintPageDialog extends LocalizedDialog {

    /**
     * Small set of dialog layouts compared by identity. PAGE_SCALE adds the scale panel and forces
     * the NORMAL print format, PAGES_PER_SHEET adds the print-format combo box, and NONE adds
     * neither.
     */
    public static class Mode {
        private Mode() {
        }

        public static Mode PAGE_SCALE = new Mode();

        public static Mode PAGES_PER_SHEET = new Mode();

        public static Mode NONE = new Mode();
    }

    protected final static String MARGINUNITS = "printpagedialog.marginunits";

    protected final static String pageDialogKey = "PrintPageDialog.DialogTitle";

    protected final static String pageOrientationLabelKey = "PrintPageDialog.Orientation";

    protected final static String printSizeLabelKey = "PrintPageDialog.Size";

    protected final static String marginSizeLabelKey = "PrintPageDialog.Margins";

    protected final static String pageOrientaionHorizontalKey = "PrintPageDialog.Landscape";

    protected final static String pageOrientaionVerticalKey = "PrintPageDialog.Portrait";

    protected final static String printSizeScaleKey = "PrintPageDialog.Scale";

    protected final static String printSizeFitToPageKey = "PrintPageDialog.FitToPage";

    protected final static String printSizeHalfPageKey = "PrintPageDialog.HalfPage";

    protected final static String marginTopKey = "PrintPageDialog.Top";

    protected final static String marginBottomKey = "PrintPageDialog.Bottom";

    protected final static String marginLeftKey = "PrintPageDialog.Left";

    protected final static String marginRightKey = "PrintPageDialog.Right";

    protected final static String inchesUnitsKey = "PrintPageDialog.InchUnit";

    protected final static String cmUnitsKey = "PrintPageDialog.CentimeterUnit";

    protected final static String unitsLabelKey = "PrintPageDialog.Units";

    protected final static String printModeKey = "PrintPageDialog.Mode";

    protected final static String printModeColonKey = "PrintPageDialog.ModeColon";

    protected final static String fullPageKey = "PrintPageDialog.FullPageMode";

    protected final static String tableTentKey = "PrintPageDialog.TableTent";

    protected final static String greetingCardKey = "PrintPageDialog.GreetingCardMode";

    protected final static String bookletKey = "PrintPageDialog.BookletMode";

    protected final static String fourUpKey = "PrintPageDialog.ComicBookMode4";

    protected final static String sixUpKey = "PrintPageDialog.ComicBookMode6";

    protected final static String nineUpKey = "PrintPageDialog.TradingcardsMode";

    protected final static String twelveUpKey = "PrintPageDialog.ThumbnailsMode";

    protected final static String collapseSpaceLabelKey = "PrintPageDialog.CollapseSpace";

    /**
     * Suffix appended to each preference key so the dialog keeps its own copy of the settings
     * beside the unsuffixed keys that save also writes.
     */
    public final static String DIALOG_KEY = ".dialog";

    /** Display Cancel Button */
    LocalizedButton cancelButton = new LocalizedButton(Strings.getDefaultStrings(), "PrintPageDialog.CancelButton");

    /** Display 'Print' Button */
    LocalizedButton printButton = new LocalizedButton(Strings.getDefaultStrings(), "PrintPageDialog.PrintButton");

    /** Select pages orientation to 'landscape' */
    LocalizedRadioButton orientationH;

    /** Select pages orientation to 'vertical' */
    LocalizedRadioButton orientationV;

    /**
     * The three size radio buttons share one ButtonGroup: a typed scale, fit to page, or half
     * page.
     */
    LocalizedRadioButton sizeScale;

    LocalizedRadioButton sizePage;

    LocalizedRadioButton sizeHalf;

    LocalizedLabel modeLabel;

    /**
     * Holds the eight LocalizedString labels below; getSelectedPrintMode matches the selected item
     * against them by reference.
     */
    LocalizedComboBox modeBox;

    LocalizedString fullpageLabel;

    LocalizedString tableTentLabel;

    LocalizedString greetingCardLabel;

    LocalizedString bookletLabel;

    LocalizedString comicBook4Label;

    LocalizedString comicBook6Label;

    LocalizedString tradingcardsLabel;

    LocalizedString thumbnailsLabel;

    /** Page format used for the preview and the margins */
    PageFormat pageFormat;

    /**
     * Displays the image of the page. Shows the page size, orientation, print
     * size, margins.
     */

    LocalizedLabel previewLabel;

    /**
     * Percent scale spinner; the typed-scale button enables it, and the fit and half-page choices
     * disable it and fill it with a computed value.
     */
    IntegerPanel intPanel = new IntegerPanel(10, 500, 100, 1);

    /**
     * Margin editors in the chosen display unit; their top, bottom, left and right follow the page
     * as oriented, while the m fields below follow the unrotated Paper.
     */
    FloatTextField topMarginField, bottomMarginField, leftMarginField,
            rightMarginField;

    /**
     * Unit choice; its item listener reformats the margin fields without touching the stored point
     * values.
     */
    LocalizedComboBox unitComboBox;

    /** Format for the margin fields in inches */
    DecimalFormat formatter = new DecimalFormat("#.##",
            new DecimalFormatSymbols(Locale.ENGLISH));

    /**
     * Format for the margin fields in centimetres, one decimal place; a 72-point margin shows as
     * 72 / 28 = 2.57, formatted as 2.6.
     */
    DecimalFormat cmformatter = new DecimalFormat("#.#",
            new DecimalFormatSymbols(Locale.ENGLISH));

    /** Last manually chosen scale, in percent */
    int scaleCache = 100;

    /**
     * Shared renderer used only for the preview; the real print goes through the static
     * Print.printPaintable.
     */
    Print print;

    /**
     * Icon shown in previewLabel; it is null until contentPane runs, and updatePreview does
     * nothing while it is null.
     */
    ImageIcon preview;

    /**
     * Size of the drawn preview page in pixels; the longer side is 200 and the shorter keeps the
     * page proportion.
     */
    int ppWidth;

    int ppHeight;

    /**
     * Current unit string; setupFields and the action handler treat it as centimetres only when it
     * equals the localized centimetre string, and as inches otherwise.
     */
    String mUnits;

    /**
     * Margins in points (1/72 inch) as passed to Paper.setImageableArea, so they refer to the
     * unrotated paper; setOrientation rotates them, and setupFields and the field handlers map
     * them to the page sides.
     */
    float mleft;

    float mtop;

    float mright;

    float mbottom;

    /**
     * Ratio of the short page side to the long one, set by updatePreview.
     */
    double ppScale = 1;

    /**
     * Scale handed to Print as a fraction, 1 being 100 percent; in half-page mode and after a
     * fit-to-page recalculation it holds the ratio from calculateScale(float) instead of a typed
     * value.
     */
    float cacheScale;

    /**
     * Orientation chosen in the dialog, a PageFormat constant; pageFormat is brought in line with
     * it before each layout calculation.
     */
    int cacheOrientation;

    /**
     * Print format read from preferences; setupFields uses it only to preselect modeBox, while the
     * value saved comes from getSelectedPrintMode.
     */
    Print.Format printMode;

    /**
     * The action handler keeps at most one of these true, and with both false the typed scale
     * applies; load gives scalePage precedence if the preferences set both.
     */
    boolean scalePage, scaleHalfPage;

    /**
     * Padding for the radio-button panels, raised to 3 pixels on Mac.
     */
    Insets insets = new Insets(0, 0, 0, 0);

    ApplicationFrame owner;

    /**
     * Decides which panel contentPane adds and whether getSelectedPrintMode consults modeBox.
     */
    Mode mode = Mode.PAGE_SCALE;

    /**
     * Content that is printed; previewPaintable holds reduced copies of it for the preview.
     */
    Paintable[] paintable;

    /**
     * Thumbnails that stand in for paintable during preview; their images come from the
     * ImageUtilities pool and clearPreviewPaintable returns them.
     */
    ScaledImagePaintable[] previewPaintable;

    /**
     * The mode is set before initialize because initialize builds the content pane, and
     * contentPane picks the size or format panel from it. With a null paintable no preview content
     * exists until setPaintable is called.
     */
    public PrintPageDialog(ApplicationFrame owner, Paintable[] paintable, Mode modeScale) {
        super(owner, Strings.getDefaultStrings(), pageDialogKey, true);
        this.owner = owner;
        this.mode = modeScale;
        initialize();
        if (paintable != null)
            setPaintable(paintable);
    }

    /**
     * Uses PAGE_SCALE and no paintables; initialize then runs a second time, building a new Print,
     * page format and content pane that replace those made by the delegated constructor.
     */
    public PrintPageDialog(ApplicationFrame owner) {
        this(owner, null, Mode.PAGE_SCALE);
        initialize();
    }

    /**
     * Order matters: print and pageFormat are set before contentPane, whose final load call reads
     * the default Paper to seed the margins.
     */
    private void initialize() {
        setResizable(false);
        if (OSTricks.usingMac)
            insets = new Insets(3, 3, 3, 3);
        print = new Print(null);
        PrinterJob printerJob = PrinterJob.getPrinterJob();

        // defaultPage can fail, for example when no printer is installed; every failure is
        // rethrown as a NonReportedException.
        try {
            pageFormat = printerJob.defaultPage();
        } catch (Throwable t) {
            // A non-Mac failure whose message mentions getDefaultPrinterName gets the localized
            // no-printer message; any other failure is wrapped as it is.
            if (t.getMessage() != null
                    && t.getMessage().indexOf("getDefaultPrinterName") != -1
                    && !OSTricks.usingMac) {
                throw new NonReportedException(Strings.getDefaultStrings().get(
                        "Print.WindowsNoPrinterError"));
            } else {
                throw new NonReportedException(t);
            }
        }
        setContentPane(contentPane());
        pack();
        pack();
        setLocationRelativeTo(null);
    }

    public void setPaintable(Paintable paintable) {
        setPaintable(new Paintable[] { paintable });
    }

    /**
     * Rebuilds the thumbnails first, then reloads preferences and redraws, so the preview uses the
     * new content. The array must not be null, since updatePreviewPaintable reads its length.
     */
    public void setPaintable(Paintable[] paintable) {
        this.paintable = paintable;
        updatePreviewPaintable();
        load();
        updatePreview();
    }

    /**
     * Longest side, in pixels, of each thumbnail made by updatePreviewPaintable.
     */
    int MAX_PREVIEW_SIZE = 200;

    /**
     * Paintable that reports the full size of the content it stands for but draws a smaller cached
     * image stretched to that size, so Print lays it out like the original while painting only the
     * thumbnail.
     */
    public static class ScaledImagePaintable implements Paintable {
        BufferedImage image;

        int width, height;

        public ScaledImagePaintable(BufferedImage image, int width, int height) {
            this.image = image;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * The topleft flag is ignored; a null image draws nothing.
         */
        public void paint(Graphics g, boolean topleft) {
            if (image == null)
                return;
            g.drawImage(image, 0, 0, width, height, 0, 0, image.getWidth(),
                    image.getHeight(), null);
        }
    }

    /**
     * For each paintable, scales so the longer side fits MAX_PREVIEW_SIZE and paints it once into
     * a pooled ARGB image. An 800 by 400 paintable gives ratio min(200/800, 200/400) = 0.25 and a
     * 200 by 100 image, wrapped as a ScaledImagePaintable that still reports 800 by 400.
     */
    private void updatePreviewPaintable() {
        clearPreviewPaintable();
        previewPaintable = new ScaledImagePaintable[paintable.length];
        for (int i = 0; i < previewPaintable.length; i++) {
            Paintable p = paintable[i];
            double wratio = MAX_PREVIEW_SIZE * 1d / (p.getWidth() * 1d);
            double hratio = MAX_PREVIEW_SIZE * 1d / (p.getHeight() * 1d);
            double ratio = Math.min(wratio, hratio);
            int w = (int) (p.getWidth() * ratio);
            int h = (int) (p.getHeight() * ratio);
            // clearPreviewPaintable above has already returned the earlier images, so each rebuild
            // gives back the old thumbnails before taking new ones.
            BufferedImage b = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB,
                    true);
            Graphics2D g = b.createGraphics();
            g.setRenderingHints(ImageUtilities.qualityHints);
            // Painting through the scale transform lets the paintable draw in its own coordinates.
            g.setTransform(AffineTransform.getScaleInstance(ratio, ratio));
            p.paint(g, true);
            g.dispose();
            previewPaintable[i] = new ScaledImagePaintable(b, p.getWidth(), p.getHeight());
        }
    }

    /**
     * Returns every thumbnail image to the ImageUtilities pool and drops the array; calling it
     * again does nothing.
     */
    private void clearPreviewPaintable() {
        if (previewPaintable != null) {
            for (int i = 0; i < previewPaintable.length; i++) {
                ImageUtilities.checkinImage(previewPaintable[i].image);
            }
            previewPaintable = null;
        }
    }

    /** Load existing preference settings */
    private void load() {
        // Raised so the selection and value changes below are ignored by the action listener
        // instead of being handled as user edits.
        actionHappening = true;
        // Every setting is read from the DIALOG_KEY copies; a missing orientation defaults to
        // landscape.
        int torientation = PreferenceManager.roaming.getInt(
                "print.pageformat.orientation" + DIALOG_KEY,
                PageFormat.LANDSCAPE);

        orientationH.setSelected(torientation == PageFormat.LANDSCAPE);
        orientationV.setSelected(torientation == PageFormat.PORTRAIT);

        scalePage = PreferenceManager.roaming.getBoolean(
                "print.pageformat.scaletofitpage" + DIALOG_KEY, true);

        scaleHalfPage = PreferenceManager.roaming.getBoolean(
                "print.pageformat.scaletohalfpage" + DIALOG_KEY, false);
        // Fit to page shows 100 in the disabled spinner; cacheScale is set to 100 here, and with
        // scalePage set updatePreview turns Print scaling off.
        if (scalePage) {
            cacheScale = 100;
            intPanel.setEnabled(false);
            intPanel.setInt(100);
            sizePage.setSelected(true);
        } else if (scaleHalfPage) {
            // Half page computes its scale from the current layout, and the spinner shows it as a
            // truncated percent, so a ratio of 0.456 shows 45.
            cacheScale = calculateScale(0.5f);
            intPanel.setEnabled(false);
            intPanel.setInt((int) (cacheScale * 100));
            sizeHalf.setSelected(true);
        } else {
            // Typed scale falls back to scaleCache, 100 percent, stored as the fraction 1.0.
            cacheScale = PreferenceManager.roaming.getFloat(
                    "print.pageformat.scale" + DIALOG_KEY, scaleCache * 0.01f);
            intPanel.setInt((int) (cacheScale * 100));
            sizeScale.setSelected(true);
        }

        // The unit is read from the prefPrintUnit key, defaulting to the localized inch string.
        mUnits = PreferenceManager.roaming.getString("prefPrintUnit",
                Strings.getDefaultStrings().get(inchesUnitsKey));
        unitComboBox.setSelectedItem(mUnits);

        // Margins missing from preferences come from the printer's default Paper; a 612-point-wide
        // sheet with imageable x 72 and width 468 gives left and right margins of 72 points each.
        Paper paper = pageFormat.getPaper();

        mleft = PreferenceManager.roaming.getFloat("print.pageformat.margin.left"
                + DIALOG_KEY, (float) paper.getImageableX());

        mtop = PreferenceManager.roaming.getFloat("print.pageformat.margin.top"
                + DIALOG_KEY, (float) paper.getImageableY());

        mright = PreferenceManager.roaming.getFloat(
                "print.pageformat.margin.right" + DIALOG_KEY,
                (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));

        mbottom = PreferenceManager.roaming.getFloat(
                "print.pageformat.margin.bottom" + DIALOG_KEY,
                (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));

        cacheOrientation = torientation;
        // A missing stored format defaults to the string form of NORMAL.
        printMode = Print.parseFormat(PreferenceManager.roaming.getString("print.pageformat.mode"
                + DIALOG_KEY, Print.Format.NORMAL.toString()));
        // Fills the controls from the values just loaded; actionHappening stays true until this
        // returns, so any events it triggers are ignored.
        setupFields();
        actionHappening = false;
    }

    /**
     * Sets number format and step per unit, then shows each margin converted from points. In
     * centimetres the divisor is 28 points per unit with one decimal and a step of 1; in inches it
     * is 72 with two decimals and a step of 0.1.
     */
    private void setupFields() {
        if (mUnits.equals(Strings.getDefaultStrings().get(cmUnitsKey))) {
            topMarginField.setNumberFormat(cmformatter);
            bottomMarginField.setNumberFormat(cmformatter);
            leftMarginField.setNumberFormat(cmformatter);
            rightMarginField.setNumberFormat(cmformatter);
            topMarginField.setStepSize(1);
            bottomMarginField.setStepSize(1);
            leftMarginField.setStepSize(1);
            rightMarginField.setStepSize(1);
        } else {
            topMarginField.setNumberFormat(formatter);
            bottomMarginField.setNumberFormat(formatter);
            leftMarginField.setNumberFormat(formatter);
            rightMarginField.setNumberFormat(formatter);
            topMarginField.setStepSize(0.1f);
            bottomMarginField.setStepSize(0.1f);
            leftMarginField.setStepSize(0.1f);
            rightMarginField.setStepSize(0.1f);
        }

        float d = 72;
        if (mUnits.equals(Strings.getDefaultStrings().get(cmUnitsKey))) {
            d = 28;
        }

        // In portrait each field shows the margin of the same name; mtop = 36 points shows 0.5 in
        // the top field with inch units.
        if (cacheOrientation == PageFormat.PORTRAIT) {
            topMarginField.setFloat(mtop / d);
            bottomMarginField.setFloat(mbottom / d);
            leftMarginField.setFloat(mleft / d);
            rightMarginField.setFloat(mright / d);
        } else {
            // in landscape the stored margins are rotated relative to the fields
            topMarginField.setFloat(mleft / d);
            bottomMarginField.setFloat(mright / d);
            leftMarginField.setFloat(mbottom / d);
            rightMarginField.setFloat(mtop / d);
        }

        // Preselects the combo entry for the stored format; a format not listed leaves the current
        // selection.
        if (printMode == Print.Format.NORMAL) {
            modeBox.setSelectedItem(fullpageLabel);
        } else if (printMode == Print.Format.GREETINGCARD) {
            modeBox.setSelectedItem(greetingCardLabel);
        } else if (printMode == Print.Format.BOOKLET) {
            modeBox.setSelectedItem(bookletLabel);
        } else if (printMode == Print.Format.TABLETENT) {
            modeBox.setSelectedItem(tableTentLabel);
        } else if (printMode == Print.Format.COMICBOOK4) {
            modeBox.setSelectedItem(comicBook4Label);
        } else if (printMode == Print.Format.COMICBOOK6) {
            modeBox.setSelectedItem(comicBook6Label);
        } else if (printMode == Print.Format.TRADINGCARDS) {
            modeBox.setSelectedItem(tradingcardsLabel);
        } else if (printMode == Print.Format.THUMBNAILS) {
            modeBox.setSelectedItem(thumbnailsLabel);
        }
    }

    /** Save the current settings to the preferences */
    private void save() {
        // Writes the unsuffixed keys first; load reads only the DIALOG_KEY copies written further
        // down.
        PreferenceManager.roaming.setInt("print.pageformat.orientation",
                cacheOrientation);
        PreferenceManager.roaming.setFloat("print.pageformat.scale", cacheScale);
        PreferenceManager.roaming.setBoolean("print.pageformat.scaling",
                mode == Mode.PAGE_SCALE);
        PreferenceManager.roaming.setBoolean("print.pageformat.scaletofitpage",
                scalePage);
        PreferenceManager.roaming.setBoolean("print.pageformat.scaletohalfpage",
                scaleHalfPage);
        PreferenceManager.roaming.setString("printpagedialog.marginunits", mUnits);

        // The unsuffixed margins are stored unchanged except on Mac in landscape, where left takes
        // mbottom, top takes mleft, right takes mtop and bottom takes mright.
        if (cacheOrientation == PageFormat.PORTRAIT
                || !OSTricks.usingMac) {
            PreferenceManager.roaming.setFloat("print.pageformat.margin.left", mleft);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top", mtop);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right",
                    mright);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom",
                    mbottom);
        } else {
            PreferenceManager.roaming.setFloat("print.pageformat.margin.left",
                    mbottom);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top", mleft);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right",
                    mtop);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom",
                    mright);
        }
        PreferenceManager.roaming.setString("print.pageformat.mode",
                getSelectedPrintMode().toString());
        // Collapse space has no control in this dialog and is always stored as false.
        PreferenceManager.roaming.setBoolean("print.pageformat.collapsespace",
                false);

        /* The dialog's own copies of the settings */
        PreferenceManager.roaming.setInt("print.pageformat.orientation" + DIALOG_KEY,
                cacheOrientation);
        PreferenceManager.roaming.setFloat("print.pageformat.scale" + DIALOG_KEY,
                cacheScale);

        PreferenceManager.roaming.setBoolean("print.pageformat.scaling" + DIALOG_KEY,
                mode == Mode.PAGE_SCALE);
        PreferenceManager.roaming.setBoolean("print.pageformat.scaletofitpage"
                + DIALOG_KEY, scalePage);
        PreferenceManager.roaming.setBoolean("print.pageformat.scaletohalfpage"
                + DIALOG_KEY, scaleHalfPage);
        PreferenceManager.roaming.setString("printpagedialog.marginunits" + DIALOG_KEY,
                mUnits);

        PreferenceManager.roaming.setFloat("print.pageformat.margin.left" + DIALOG_KEY,
                mleft);
        PreferenceManager.roaming.setFloat("print.pageformat.margin.top" + DIALOG_KEY,
                mtop);
        PreferenceManager.roaming.setFloat("print.pageformat.margin.right"
                + DIALOG_KEY, mright);
        PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom"
                + DIALOG_KEY, mbottom);

        PreferenceManager.roaming.setString("print.pageformat.mode" + DIALOG_KEY,
                getSelectedPrintMode().toString());
        PreferenceManager.roaming.setBoolean("print.pageformat.collapsespace"
                + DIALOG_KEY, false);

    }

    /**
     * Maps the combo selection to a Print.Format by reference. PAGE_SCALE mode always means
     * NORMAL, and a null or unmatched selection also falls back to NORMAL. In NONE mode the combo
     * is not shown, but its preselected value still counts.
     */
    private Print.Format getSelectedPrintMode() {
        if (mode == Mode.PAGE_SCALE)
            return Print.Format.NORMAL;
        Object sel = modeBox.getSelectedItem();
        if (sel == fullpageLabel)
            return Print.Format.NORMAL;
        if (sel == tableTentLabel)
            return Print.Format.TABLETENT;
        if (sel == greetingCardLabel)
            return Print.Format.GREETINGCARD;
        if (sel == bookletLabel)
            return Print.Format.BOOKLET;
        if (sel == comicBook4Label)
            return Print.Format.COMICBOOK4;
        if (sel == comicBook6Label)
            return Print.Format.COMICBOOK6;
        if (sel == tradingcardsLabel)
            return Print.Format.TRADINGCARDS;
        if (sel == thumbnailsLabel)
            return Print.Format.THUMBNAILS;
        return Print.Format.NORMAL;
    }

    /** Updates the preview label we use to display the page layout */
    private void updatePreview() {

        // Nothing can be drawn before contentPane has created the icon and label.
        if (preview == null) {
            return;
        }
        // An invalid orientation is only logged, and layout then proceeds with the format's
        // current orientation.
        if (pageFormat.getOrientation() != cacheOrientation) {
            try {
                pageFormat.setOrientation(cacheOrientation);
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown Page Orientation "
                        + cacheOrientation + " passed to Print.");
            }
        }

        // Applies the margins to the Paper, truncating the imageable size to whole points. For
        // Letter paper, 612 by 792 points, with 72-point margins all round, the imageable area is
        // 468 by 648 at (72, 72).
        Paper paper = pageFormat.getPaper();
        int imageableWidth = (int) (paper.getWidth() - mright - mleft);
        int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
        paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
        pageFormat.setPaper(paper);
        double pWidth = pageFormat.getWidth();
        double pHeight = pageFormat.getHeight();
        double piWidth = pageFormat.getImageableWidth();
        double piHeight = pageFormat.getImageableHeight();
        double px = pageFormat.getImageableX();
        double py = pageFormat.getImageableY();

        // For portrait Letter, ppScale = 612 / 792 = 0.773, so the preview page is 154 by 200
        // pixels.
        if (pWidth > pHeight) {
            // landscape
            ppScale = pHeight / pWidth;
            ppWidth = 200;
            ppHeight = (int) (ppScale * 200);
        } else {
            ppScale = pWidth / pHeight;
            ppHeight = 200;
            ppWidth = (int) (ppScale * 200);
        }

        // Five extra pixels in width and height make room for the shadow drawn offset by 5.
        BufferedImage b = ImageUtilities.checkoutImage(ppWidth + 5, ppHeight + 5,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = b.createGraphics();
        // The print.highestRes preference can only raise the resolution hint; without it the
        // default hint is kept.
        if (PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
            g.setRenderingHint(VisualComponent.KEY_RESOLUTION,
                    VisualComponent.VALUE_RESOLUTION_QUALITY);
        }

        g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS,
                VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);

        // draw page shadow and background
        g.setColor(Color.lightGray);
        g.fillRect(5, 5, ppWidth, ppHeight);
        g.setColor(Color.white);
        g.fillRect(0, 0, ppWidth, ppHeight);

        // Clipping to the page keeps Print from drawing into the shadow.
        g.setClip(0, 0, ppWidth, ppHeight);

        // Maps page points to preview pixels; in the Letter example ratiox = 154 / 612 = 0.252 and
        // ratioy = 200 / 792 = 0.253, so the axes differ slightly after rounding.
        double ratiox = ppWidth / pWidth;
        double ratioy = ppHeight / pHeight;

        AffineTransform t = AffineTransform.getScaleInstance(ratiox, ratioy);
        g.setTransform(t);

        // Print gets the thumbnails rather than the originals, along with the dialog's current
        // scale, orientation and format.
        print.setPaintable(previewPaintable);
        print.setScale(cacheScale);
        // Scaling is on only in PAGE_SCALE mode with fit to page off; half page therefore counts
        // as scaling with its computed ratio.
        print.setScaling(mode == Mode.PAGE_SCALE && !scalePage);
        print.setOrientation(cacheOrientation);
        print.setPrintMode(getSelectedPrintMode(), cacheOrientation);
        print.setTrustingMargins(true);
        try {
            print.print(g, pageFormat, 0);
        } catch (PrinterException p) {
            ErrorManager.println(p);
        }

        // The cyan outline marks the imageable area, drawn in page coordinates over what Print
        // painted.
        g.setColor(Color.cyan);
        g.drawRect((int) px, (int) py, (int) piWidth, (int) piHeight);

        g.dispose();
        preview.setImage(b);
        previewLabel.setIcon(preview);
        previewLabel.revalidate();
        ImageUtilities.checkinImage(b);

        repaint();
    }

    /** Guards against reentrant ActionEvent processing */
    boolean actionHappening = false;

    /**
     * Handles every button, radio button, spinner, combo box and margin field of the dialog. Each
     * call converts field values with the current unit, applies the change, recomputes the fitted
     * scale where the layout changed, and redraws the preview unless the dialog is closing.
     */
    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            // Calls from widgets updated inside this handler or inside load return here, so
            // changes made by the code are not taken as new edits.
            if (actionHappening)
                return;
            actionHappening = true;
            float d = 72;
            if (mUnits.equals(Strings.getDefaultStrings().get(cmUnitsKey))) {
                d = 28;
            }

            Object obj = e.getSource();
            boolean updatePreview = true;
            // Switching orientation rotates the stored margins, then recomputes any fitted scale
            // because the usable width and height have swapped.
            if (obj == orientationH) {
                setOrientation(PageFormat.LANDSCAPE);
                calculateScale();
            } else if (obj == orientationV) {
                setOrientation(PageFormat.PORTRAIT);
                calculateScale();
            } else if (obj == sizeScale) {
                intPanel.setEnabled(true);
                intPanel.setInt(scaleCache);
                cacheScale = scaleCache * 0.01f;
                scalePage = false;
                scaleHalfPage = false;
            } else if (obj == sizePage) {
                scalePage = true;
                scaleHalfPage = false;
                calculateScale();
            } else if (obj == sizeHalf) {
                scalePage = false;
                scaleHalfPage = true;
                calculateScale();
            } else if (obj == intPanel) {
                // scaleCache remembers the typed percent so it survives a switch to fit or half
                // page and back.
                scaleCache = intPanel.getInt();
                cacheScale = scaleCache * 0.01f;
            } else if (obj == topMarginField) {
                if (cacheOrientation == PageFormat.PORTRAIT) {
                    mtop = topMarginField.getFloat() * d;
                } else {
                    mleft = topMarginField.getFloat() * d;
                }
                calculateScale();
            } else if (obj == bottomMarginField) {
                if (cacheOrientation == PageFormat.PORTRAIT) {
                    mbottom = bottomMarginField.getFloat() * d;
                } else {
                    mright = bottomMarginField.getFloat() * d;
                }
                calculateScale();
            } else if (obj == leftMarginField) {
                if (cacheOrientation == PageFormat.PORTRAIT) {
                    mleft = leftMarginField.getFloat() * d;
                } else {
                    mbottom = leftMarginField.getFloat() * d;
                }
                calculateScale();
            } else if (obj == rightMarginField) {
                if (cacheOrientation == PageFormat.PORTRAIT) {
                    mright = rightMarginField.getFloat() * d;
                } else {
                    mtop = rightMarginField.getFloat() * d;
                }
                calculateScale();
            }

            else if (obj == cancelButton) {
                // Cancel hides without saving; setVisible(false) also frees the thumbnails.
                setVisible(false);
                updatePreview = false;
            } else if (obj == printButton) {
                // Saves before hiding; hiding frees the thumbnails, but printing uses the original
                // paintables.
                save();
                setVisible(false);
                // On Mac the calling thread is held for about 750 milliseconds in 100-millisecond
                // sleeps before printing; an interrupt is only logged and the wait goes on.
                if (OSTricks.usingMac) {
                    long t = System.currentTimeMillis();
                    // on Mac, wait a moment after hiding the dialog before printing
                    while (System.currentTimeMillis() - t < 750)
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                }

                try {
                    // Print failures are only printed to standard error, and the dialog stays
                    // hidden.
                    Print.printPaintable(owner, paintable, false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                updatePreview = false;
            }

            // A change in modeBox matches none of the branches above and only triggers this
            // redraw.
            if (updatePreview) {
                updatePreview();
            }

            actionHappening = false;
        }
    };

    ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            String tunits = (String) unitComboBox.getSelectedItem();

            // Ignores a null selection, and returns early when the unit is unchanged, which covers
            // the second event of a deselect and select pair.
            if (mUnits.equals(tunits) || tunits == null)
                return;

            mUnits = tunits;
            setupFields();
        }
    };

    /**
     * Rotates the four Paper margins one side so each page side keeps its margin. From portrait to
     * landscape the new mleft takes the old mtop, and setupFields shows mleft in the top field, so
     * the top value stays the same. Returning when the orientation is unchanged keeps repeated
     * clicks from rotating again.
     */
    private void setOrientation(int orientation) {
        if (cacheOrientation == orientation)
            return; // already is set
        cacheOrientation = orientation;
        pageFormat.setOrientation(cacheOrientation);
        if (cacheOrientation == PageFormat.PORTRAIT) {
            float t = mleft;
            mleft = mbottom;
            mbottom = mright;
            mright = mtop;
            mtop = t;
        } else {
            float t = mtop;
            mtop = mright;
            mright = mbottom;
            mbottom = mleft;
            mleft = t;
        }
    }

    /**
     * Recomputes the scale only in fit-to-page and half-page modes and leaves a typed scale alone.
     * In fit-to-page the disabled spinner shows 100 while cacheScale holds the computed ratio.
     */
    private void calculateScale() {
        if (scalePage) {
            float s = calculateScale(1);
            cacheScale = s;
            intPanel.setEnabled(false);
            intPanel.setInt(100);
        } else if (scaleHalfPage) {
            float s = calculateScale(0.5f);
            cacheScale = s;
            intPanel.setEnabled(false);
            intPanel.setInt((int) (s * 100));
        }
    }

    /**
     * Returns the ratio that fits the first paintable inside the given fraction of the imageable
     * area's longer side. An imageable 468 by 648 portrait area with scale 0.5 gives 468 by 324;
     * an 800 by 600 paintable then has ratiox 0.585 and ratioy 0.54, so the result is 0.54.
     */
    private float calculateScale(float scale) {
        // Without a Print or paintables held by it there is nothing to fit, so 1 is returned.
        if (print == null)
            return 1;
        Paintable[] paintable = print.getPaintable();
        if (paintable == null)
            return 1;

        if (pageFormat.getOrientation() != cacheOrientation) {
            try {
                pageFormat.setOrientation(cacheOrientation);
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown Page Orientation "
                        + cacheOrientation + " passed to Print.");
            }
        }

        // Applies the margins to pageFormat's Paper the same way updatePreview does, so both work
        // from the same imageable area.
        Paper paper = pageFormat.getPaper();
        int imageableWidth = (int) (paper.getWidth() - mright - mleft);
        int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
        paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
        pageFormat.setPaper(paper);

        double pwidth = pageFormat.getImageableWidth();
        double pheight = pageFormat.getImageableHeight();

        if (pwidth > pheight) {
            // landscape, shrink the width
            pwidth *= scale;
        } else {
            pheight *= scale;
        }

        // Only the first paintable's size is measured.
        double ratiox = pwidth / paintable[0].getWidth();
        double ratioy = pheight / paintable[0].getHeight();

        double ratio = Math.min(ratiox, ratioy);

        // For a VisualCanvas the ratio is multiplied by resolution / 72; with a resolution of 144
        // the 0.54 above becomes 1.08.
        if (paintable[0] instanceof VisualCanvas) {
            VisualCanvas vc = (VisualCanvas) paintable[0];
            double res = vc.getResolution();
            ratio = ratio / (72d / res);
        }

        return (float) ratio;
    }

    /**
     * Creates every control, wires each to the shared listeners, lays them out and finishes with
     * load, which needs all of them built. The grid has the preview across two columns, then
     * orientation beside the margins panel, which spans two rows, then the size or format panel
     * below orientation, and finally the buttons across the bottom.
     */
    private javax.swing.JPanel contentPane() {
        preview = new ImageIcon();
        // A blank 100 by 100 image gives the label a size until the first preview.
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        preview.setImage(bi);
        orientationH = new LocalizedRadioButton(Strings.getDefaultStrings(),
                pageOrientaionHorizontalKey);
        orientationV = new LocalizedRadioButton(Strings.getDefaultStrings(),
                pageOrientaionVerticalKey);
        // Grouping makes the two orientation buttons exclusive.
        ButtonGroup g = new ButtonGroup();
        g.add(orientationH);
        g.add(orientationV);
        orientationH.addActionListener(actionListener);
        orientationV.addActionListener(actionListener);

        // size panel
        sizeScale = new LocalizedRadioButton(Strings.getDefaultStrings(),
                printSizeScaleKey);
        sizePage = new LocalizedRadioButton(Strings.getDefaultStrings(),
                printSizeFitToPageKey);
        sizeHalf = new LocalizedRadioButton(Strings.getDefaultStrings(),
                printSizeHalfPageKey);
        ButtonGroup sg = new ButtonGroup();
        sg.add(sizeScale);
        sg.add(sizePage);
        sg.add(sizeHalf);

        sizeScale.addActionListener(actionListener);
        sizePage.addActionListener(actionListener);
        sizeHalf.addActionListener(actionListener);
        intPanel.addActionListener(actionListener);

        modeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                printModeColonKey);
        modeBox = new LocalizedComboBox();
        // The labels are kept in fields because the selection is matched by reference, not by
        // text.
        fullpageLabel = new LocalizedString.Basic(fullPageKey);
        tableTentLabel = new LocalizedString.Basic(tableTentKey);
        greetingCardLabel = new LocalizedString.Basic(greetingCardKey);
        bookletLabel = new LocalizedString.Basic(bookletKey);
        comicBook4Label = new LocalizedString.Basic(fourUpKey);
        comicBook6Label = new LocalizedString.Basic(sixUpKey);
        tradingcardsLabel = new LocalizedString.Basic(nineUpKey);
        thumbnailsLabel = new LocalizedString.Basic(twelveUpKey);

        modeBox.addItem(fullpageLabel);
        modeBox.addItem(tableTentLabel);
        modeBox.addItem(greetingCardLabel);
        modeBox.addItem(bookletLabel);
        modeBox.addItem(comicBook4Label);
        modeBox.addItem(comicBook6Label);
        modeBox.addItem(tradingcardsLabel);
        modeBox.addItem(thumbnailsLabel);
        modeBox.addActionListener(actionListener);

        unitComboBox = new LocalizedComboBox(Strings.getDefaultStrings(),
                "PrintPageDialog.UnitComboBox");
        unitComboBox.addItem(inchesUnitsKey);
        unitComboBox.addItem(cmUnitsKey);
        unitComboBox.addItemListener(itemListener);

        topMarginField = new FloatTextField(4, 0, 10);
        bottomMarginField = new FloatTextField(4, 0, 10);
        leftMarginField = new FloatTextField(4, 0, 10);
        rightMarginField = new FloatTextField(4, 0, 10);

        topMarginField.setNumberFormat(formatter);
        bottomMarginField.setNumberFormat(formatter);
        leftMarginField.setNumberFormat(formatter);
        rightMarginField.setNumberFormat(formatter);
        topMarginField.setStepSize(0.1f);
        bottomMarginField.setStepSize(0.1f);
        leftMarginField.setStepSize(0.1f);
        rightMarginField.setStepSize(0.1f);

        topMarginField.addActionListener(actionListener);
        bottomMarginField.addActionListener(actionListener);
        leftMarginField.addActionListener(actionListener);
        rightMarginField.addActionListener(actionListener);

        // Print is the root pane's default button, so pressing Enter in the dialog prints.
        getRootPane().setDefaultButton(printButton);
        cancelButton.addActionListener(actionListener);
        printButton.addActionListener(actionListener);

        GridBagConstraints gbc = new GridBagConstraints();

        JPanel p = new JPanel(new GridBagLayout());
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        p.add(previewPanel(), gbc);
        gbc.gridwidth = 1;
        gbc.gridy++;
        gbc.weighty = 0;
        p.add(orientationPanel(), gbc);
        gbc.gridx++;
        gbc.gridheight = 2;
        // A height of two rows lets the margins panel sit beside both the orientation panel and
        // the size panel.
        p.add(marginsPanel(), gbc);
        gbc.gridx = 0;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.gridy++;
        // In NONE mode this row stays empty.
        if (mode == Mode.PAGE_SCALE)
            p.add(sizePanel(), gbc);
        else if (mode == Mode.PAGES_PER_SHEET)
            p.add(pagesPerSheetPanel(), gbc);
        gbc.weightx = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy++;
        p.add(buttonsPanel(), gbc);

        // load fills the controls now that they exist; setPaintable and setVisible(true) call it
        // again later.
        load();
        return p;
    }

    /**
     * Right-aligns Cancel and Print: Cancel has weight 1 and anchor EAST while Print's weight
     * drops to 0, so Cancel's cell takes the spare width.
     */
    private javax.swing.JPanel buttonsPanel() {

        javax.swing.JPanel p = new javax.swing.JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        p.add(cancelButton, gbc);
        gbc.gridx++;
        gbc.weightx -= 1;
        p.add(printButton, gbc);
        MiscAWT.equalizeButtons(new JComponent[] { cancelButton, printButton });

        return p;

    }

    private javax.swing.JPanel previewPanel() {
        JPanel p = new JPanel(new GridBagLayout());
        // The fixed size leaves room around the 200-pixel preview and its 5-pixel shadow.
        p.setPreferredSize(new Dimension(350, 250));
        Color bkgnd = MiscAWT.getDarkenedBackgroundColor();
        RoundedBorder roundedBorder = new RoundedBorder(bkgnd);
        p.setBorder(roundedBorder);
        MiscAWT.tintPanel(p, bkgnd);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;

        previewLabel = new LocalizedLabel(preview);

        p.add(previewLabel);

        return p;
    }

    /**
     * The empty panel with weight 1 takes the spare width so the two radio buttons stay at the
     * left.
     */
    private javax.swing.JPanel orientationPanel() {

        LocalizedPanel p = new LocalizedTitledPanel(new GridBagLayout(),
                Strings.getDefaultStrings(), pageOrientationLabelKey);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = insets;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;

        p.add(orientationH, gbc);
        gbc.gridx++;
        p.add(orientationV, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        p.add(new JPanel(), gbc);
        return p;
    }

    /**
     * The label sits on the left, the combo box stretches across the remaining width, and an empty
     * panel with vertical weight below pushes both to the top.
     */
    private javax.swing.JPanel pagesPerSheetPanel() {
        LocalizedPanel p = new LocalizedTitledPanel(new GridBagLayout(),
                Strings.getDefaultStrings(), printModeKey);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = insets;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.EAST;
        p.add(modeLabel, gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(modeBox, gbc);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy++;
        gbc.weighty = 1;
        p.add(new JPanel(), gbc);

        return p;
    }

    /**
     * The typed-scale button and its spinner share the first row, fit and half page span both
     * columns below, and a vertical filler comes last.
     */
    private javax.swing.JPanel sizePanel() {
        LocalizedPanel p = new LocalizedTitledPanel(new GridBagLayout(),
                Strings.getDefaultStrings(), printSizeLabelKey);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = insets;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.gridy = 0;
        p.add(sizeScale, gbc);
        gbc.gridx++;
        p.add(intPanel, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        p.add(sizePage, gbc);
        gbc.gridy++;
        p.add(sizeHalf, gbc);
        gbc.gridy++;
        gbc.weighty = 1;
        p.add(new JPanel(), gbc);

        return p;

    }

    /**
     * Rows run units, left, top, right, bottom, with labels right-aligned in column 0 and editors
     * left-aligned in column 1; the last empty panel takes the spare height.
     */
    private LocalizedPanel marginsPanel() {
        LocalizedPanel p = new LocalizedTitledPanel(new GridBagLayout(),
                Strings.getDefaultStrings(), marginSizeLabelKey);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        p.add(new LocalizedLabel(Strings.getDefaultStrings(), unitsLabelKey), gbc);
        gbc.gridy++;
        p.add(new LocalizedLabel(Strings.getDefaultStrings(), marginLeftKey), gbc);
        gbc.gridy++;
        p.add(new LocalizedLabel(Strings.getDefaultStrings(), marginTopKey), gbc);
        gbc.gridy++;
        p.add(new LocalizedLabel(Strings.getDefaultStrings(), marginRightKey), gbc);
        gbc.gridy++;
        p.add(new LocalizedLabel(Strings.getDefaultStrings(), marginBottomKey), gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.gridx++;
        p.add(unitComboBox, gbc);
        gbc.gridy++;
        p.add(leftMarginField, gbc);
        gbc.gridy++;
        p.add(topMarginField, gbc);
        gbc.gridy++;
        p.add(rightMarginField, gbc);
        gbc.gridy++;
        p.add(bottomMarginField, gbc);
        gbc.gridy++;

        gbc.weighty = 1;
        p.add(new JPanel(), gbc);
        return p;
    }

    /**
     * Hiding returns the thumbnail images to the pool. Showing reloads the saved settings and
     * redraws, so edits left unsaved by Cancel are dropped on the next show.
     */
    @Override
    public void setVisible(boolean b) {
        if (b == false) {
            clearPreviewPaintable();
        } else {
            load();
            updatePreview();
        }
        super.setVisible(b);
    }

}
