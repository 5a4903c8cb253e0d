/*
 * Builds the print dialog where the user picks orientation, pages, layout format, margins,
 * padding, copies and print options, with a live preview of the result. Every control reports to
 * one of two listeners, which write the choice into the shared print layout or the inherited print
 * settings and then call updateControls. updateControls reads that state back into every control,
 * refreshes the preview, and raises the adjustingControls counter so that its own programmatic
 * changes are not handled as user input. The constructor runs initGUI first; getBody builds the
 * visible panel lazily, and getMoreOptionsControl needs getBody to have run first. Printing runs
 * on a new thread after the dialog is hidden.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.Paintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.math.Length;
import com.t4l.plaf.BevelButtonUI;
import com.t4l.plaf.ButtonCluster;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintLayout;
import com.t4l.print.swing.PrintLayoutPreviewPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.print.PageFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Print dialog that keeps its controls and preview in step with printLayout and the print settings
 * kept by AbstractPrintDialog.
 */
public class PrintDialog extends AbstractPrintDialog {
    private static final long	              serialVersionUID	               = 1L;
    
    /**
     * Created in initGUI rather than here, because it needs printLayout, which the superclass
     * constructor supplies; it stays null until initGUI runs.
     */
    protected PrintLayoutPreviewPanel         preview;

    /**
     * Item type for the pages combo box: value 0 stands for "all pages" and value a + 1 stands for
     * document page a, so a value always equals the item's position in the list.
     */
    static class PageIndex {
        final int    value;
        final String name;

        public PageIndex(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Equal PageIndex objects share a value, so hashing on the value alone agrees with equals
         * even when two different pages have the same name.
         */
        public int hashCode() {
            return value;
        }

        public boolean equals(Object obj) {
            if (obj instanceof PageIndex == false) return false;
            PageIndex other = (PageIndex) obj;
            // Compares names in a null-safe way, so two items with null names and the same value
            // count as equal.
            return other.value == value && (other.name == null ? name == null : other.name.equals(name));
        }

        /**
         * The combo box shows this text, so each item's label is the page name given when the list
         * was built.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Combo box that takes its tooltip from the string table; the constructor calls updateLocale
     * once so the tooltip is already set before any locale change.
     */
    static class PagesComboBox extends JComboBox<PageIndex> implements Localizable {
        private static final long	serialVersionUID	= 1L;
	
        public PagesComboBox() {
            super();
            updateLocale(null);
        }

        /**
         * Ignores the Locale argument and reads the current string again, so it shows whatever
         * Strings.Get returns at the time of the call.
         */
        public void updateLocale(Locale l) {
            setToolTipText(Strings.Get("PrintDialog.pagesComboBox"));
        }
    }

    /**
     * Grid of labelled rows that installControls fills through an InspectorGridBagLayout; getBody
     * puts it below the preview.
     */
    protected JPanel                                              controls                   = new JPanel(
                                                                                                     new GridBagLayout());

    /**
     * Given to the footer next to the print button; the listeners in this class do not handle it.
     */
    LocalizedButton                                               cancelButton               = new LocalizedButton(
                                                                                                     "PrintDialog.CancelButton");
    protected LocalizedButton                                     printButton                = new LocalizedButton(
                                                                                                     "PrintDialog.PrintButton");
    protected LocalizedButton                                     moreOptionsButton          = new LocalizedButton(
                                                                                                     "PrintDialog.MoreOptionsButton");

    /**
     * The layout icons are static, so every dialog instance shares them; each is loaded from a
     * resource path relative to the Tech4Learning class.
     */
    protected static final Icon                                   fullPageIcon               = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintPage1.png"));

    protected static final Icon                                   comicBookIcon              = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintComic6.png"));

    protected static final Icon                                   tentIcon                   = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintTent2.png"));

    protected static final Icon                                   bookletIcon                = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintCard2.png"));

    protected static final Icon                                   postcardIcon               = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintComic4.png"));

    protected static final Icon                                   tradingCardIcon            = new ImageIcon(
                                                                                                     Tech4Learning.class
                                                                                                             .getResource("print/resources/small/dialogPrintCards9.png"));

    /**
     * The six layout toggles sit in layoutToolbar and in one ButtonGroup, so at most one of them
     * is selected; updateControls selects the one that matches the current print format.
     */
    protected LocalizedToggleButton                               fullPage                   = new LocalizedToggleButton(
                                                                                                     fullPageIcon);

    protected LocalizedToggleButton                               comic                      = new LocalizedToggleButton(
                                                                                                     comicBookIcon);

    protected LocalizedToggleButton                               tent                       = new LocalizedToggleButton(
                                                                                                     tentIcon);

    protected LocalizedToggleButton                               booklet                    = new LocalizedToggleButton(
                                                                                                     bookletIcon);

    protected LocalizedToggleButton                               postcard                   = new LocalizedToggleButton(
                                                                                                     postcardIcon);

    protected LocalizedToggleButton                               tradingCard                = new LocalizedToggleButton(
                                                                                                     tradingCardIcon);

    /**
     * Built in the constructor because it needs the isStandalone flag; shown only when the dialog
     * is standalone.
     */
    protected DialogFooter                                        footer                     = null;

    protected LocalizedLabel                                      orientationLabel           = new LocalizedLabel(
                                                                                                     "PrintDialog.OrientationLabel");

    protected LocalizedLabel                                      layoutLabel                = new LocalizedLabel(
                                                                                                     "PrintDialog.LayoutLabel");

    protected LocalizedLabel                                      marginsLabel               = new LocalizedLabel(
                                                                                                     "PrintDialog.MarginsLabel");

    protected LocalizedLabel                                      paddingLabel               = new LocalizedLabel(
                                                                                                     "PrintDialog.PaddingLabel");

    protected LocalizedLabel                                      copiesLabel                = new LocalizedLabel(
                                                                                                     "PrintDialog.copiesLabel");

    /**
     * This checkbox and cardFlippedCheckBox share a row; updateControls makes exactly one of them
     * visible, depending on format and orientation.
     */
    protected LocalizedCheckBox                                   pageNumberCheckBox         = new LocalizedCheckBox(
                                                                                                     "PrintDialog.pageNumbers");

    protected LocalizedCheckBox                                   cardFlippedCheckBox        = new LocalizedCheckBox(
                                                                                                     "PrintDialog.cardFlipped");

    /**
     * installControls in this class places none of the repeat, border and hide-names checkboxes,
     * but they are still wired to actionListener and updateControls still sets their selection.
     */
    protected LocalizedCheckBox                                   repeatCheckBox             = new LocalizedCheckBox(
                                                                                                     "PrintDialog.printOptionsRepeat");

    protected LocalizedCheckBox                                   borderCheckBox             = new LocalizedCheckBox(
                                                                                                     "PrintDialog.printOptionsBorder");

    protected LocalizedCheckBox                                   hideNamesCheckBox          = new LocalizedCheckBox(
                                                                                                     "ExportSubpanel.hideNameCheckBox");

    /**
     * Portrait and landscape form their own ButtonGroup; each click writes a PageFormat
     * orientation constant into printLayout.
     */
    protected LocalizedRadioButton                                landscape                  = new LocalizedRadioButton(
                                                                                                     "PrintDialog.LandscapeButton");

    protected LocalizedRadioButton                                portrait                   = new LocalizedRadioButton(
                                                                                                     "PrintDialog.PortraitButton");

    /**
     * Margin spinner starting at 0.5 inch, limited to 0 to 2 inches or 0 to 5 cm, and moving in
     * steps of 0.25 inch or 0.5 cm; changeListener turns its value into equal insets on all four
     * sides.
     */
    protected LengthSpinner                                       margins                    = createLengthSpinner(
                                                                                                     0.5,
                                                                                                     2.0,
                                                                                                     5.0,
                                                                                                     Length.INCH,
                                                                                                     null);

    /**
     * Padding spinner with the same limits and steps as margins; its value becomes printLayout's
     * inner padding in points.
     */
    protected LengthSpinner                                       padding                    = createLengthSpinner(
                                                                                                     0.5,
                                                                                                     2.0,
                                                                                                     5.0,
                                                                                                     Length.INCH,
                                                                                                     null);

    /**
     * Uses a default number model here; initGUI then sets a minimum of 1, a step of 1 and a
     * starting value of 1.
     */
    protected JSpinner                                            copies                     = new JSpinner(
                                                                                                     new SpinnerNumberModel());

    protected JToolBar                                            layoutToolbar              = new JToolBar();

    protected LocalizedLabel                                      pagesLabel                 = new LocalizedLabel(
                                                                                                     "PrintDialog.PagesLabel");

    /**
     * Index 0 means all pages and index k means page k - 1; actionListener and updateControls
     * translate between this index and the print page index.
     */
    protected JComboBox<PageIndex>                                pagesComboBox              = new PagesComboBox();

    /**
     * Built in initGUI from getHeader; it and its separator show only when the dialog is embedded,
     * not standalone.
     */
    protected LocalizedLabel                                      headerLabel;

    protected JSeparator                                          headerLabelSeparator;

    protected LocalizedLabel                                      layoutOptionsLabel         = new LocalizedLabel(
                                                                                                     "PrintDialog.layoutOptions");

    /**
     * Holds every format from getLayoutOptions; actionListener casts the selected item back to
     * Print.Format.
     */
    protected PrintDialogMoreLayoutsComboBox                      layoutOptionsCombo         = new PrintDialogMoreLayoutsComboBox();

    /**
     * Static so that field initializers can call it before the constructor runs. It builds
     * per-unit tables: the minimum is 0 in both units, the maximum is inchMax or cmMax, and the
     * step is fixed at 0.25 inch or 0.5 cm. For margins this gives 0.5 inch at the start, within 0
     * to 2 inches or 0 to 5 cm.
     */
    private static LengthSpinner createLengthSpinner(double value,
            double inchMax, double cmMax, Length.Unit defaultUnit,
            String preferenceKey) {
        Hashtable<Length.Unit, Length> minTable = new Hashtable<Length.Unit, Length>();
        minTable.put(Length.INCH, new Length(0, Length.INCH));
        minTable.put(Length.CENTIMETER, new Length(0, Length.CENTIMETER));

        Hashtable<Length.Unit, Length> maxTable = new Hashtable<Length.Unit, Length>();
        maxTable.put(Length.INCH, new Length(inchMax, Length.INCH));
        maxTable.put(Length.CENTIMETER, new Length(cmMax, Length.CENTIMETER));

        Hashtable<Length.Unit, Length> stepTable = new Hashtable<Length.Unit, Length>();
        stepTable.put(Length.INCH, new Length(0.25, Length.INCH));
        stepTable.put(Length.CENTIMETER, new Length(0.5, Length.CENTIMETER));

        return new LengthSpinner(value, minTable, maxTable, stepTable,
                defaultUnit, null, preferenceKey);
    }

    /**
     * Built only on the first call to getBody; later calls reuse it and only update the visibility
     * of the header and footer.
     */
    private JPanel                                                body;

    /**
     * Counts nested programmatic updates instead of using a boolean, so when updateControls runs
     * inside another adjusting block (for example from setDocumentEditor's preview refresh path),
     * the listeners stay silent until the outermost block decrements it back to 0.
     */
    private int                                                   adjustingControls          = 0;

    /**
     * True when the dialog shows itself with a footer of buttons; false when another container
     * takes its body and shows the header instead.
     */
    protected boolean                                             isStandalone               = true;
    protected Paintable[]                                         previewPaintables          = null;
    private VisualCanvas[]                                        canvasesToPreview          = null;

    /**
     * Single handler for every button, toggle, checkbox and combo box: it finds the source, writes
     * the matching setting, and then always calls updateControls, even for sources it does not
     * match, so every control reflects the new state.
     */
    protected ActionListener                                      actionListener             = new ActionListener() {

                                                                                                 public void actionPerformed(
                                                                                                         ActionEvent e) {
                                                                                                     // A positive counter means updateControls or
                                                                                                     // setDocumentEditor is changing the controls, so the
                                                                                                     // event is not user input and is ignored.
                                                                                                     if (adjustingControls > 0) {
                                                                                                         return;
                                                                                                     }
                                                                                                     if (e
                                                                                                             .getSource() == printButton) {
                                                                                                         // The dialog is hidden before printing starts, and
                                                                                                         // doPrint runs on a new thread so the event thread
                                                                                                         // stays free while the job runs; building the thread
                                                                                                         // name calls docEditor.getName(), so this path needs
                                                                                                         // a document editor.
                                                                                                         setVisible(false);
                                                                                                         Thread printThread = new Thread(
                                                                                                                 "print \""
                                                                                                                         + docEditor
                                                                                                                                 .getName()
                                                                                                                         + "\"") {
                                                                                                             public void run() {
                                                                                                                 doPrint(false);
                                                                                                             }
                                                                                                         };
                                                                                                         printThread
                                                                                                                 .start();
                                                                                                     } else if (e
                                                                                                             .getSource() == moreOptionsButton) {
                                                                                                         // Same path as the print button, except doPrint
                                                                                                         // receives true instead of false.
                                                                                                         setVisible(false);
                                                                                                         Thread printThread = new Thread(
                                                                                                                 "print \""
                                                                                                                         + docEditor
                                                                                                                                 .getName()
                                                                                                                         + "\"") {
                                                                                                             public void run() {
                                                                                                                 doPrint(true);
                                                                                                             }
                                                                                                         };
                                                                                                         printThread
                                                                                                                 .start();
                                                                                                     } else if (e
                                                                                                             .getSource() == portrait) {
                                                                                                                          printLayout
                                                                                                                                  .setOrientation(PageFormat.PORTRAIT);
                                                                                                     } else if (e
                                                                                                             .getSource() == landscape) {
                                                                                                                          printLayout
                                                                                                                                  .setOrientation(PageFormat.LANDSCAPE);
                                                                                                     } else if (e
                                                                                                             .getSource() == pagesComboBox) {
                                                                                                                          // Turns the combo position into a page index:
                                                                                                                          // position 0 gives PRINT_ALL_PAGES and position k
                                                                                                                          // gives k - 1, so picking the third item (position
                                                                                                                          // 2) prints page index 1.
                                                                                                                          int index = pagesComboBox
                                                                                                                                  .getSelectedIndex();
                                                                                                                          if (index == 0) {
                                                                                                                              setPrintPageIndex(PRINT_ALL_PAGES);
                                                                                                                          } else {
                                                                                                                              setPrintPageIndex(index - 1);
                                                                                                                          }
                                                                                                                      } else if (e
                                                                                                             .getSource() == comic) {
                                                                                                                          // Each layout toggle sets one fixed format: comic
                                                                                                                          // gives COMICBOOK6, tent gives TABLETENT, postcard
                                                                                                                          // gives COMICBOOK4, tradingCard gives TRADINGCARDS,
                                                                                                                          // booklet gives BOOKLET and fullPage gives NORMAL.
                                                                                                                          setPrintFormat(Print.Format.COMICBOOK6);
                                                                                                                      } else if (e
                                                                                                             .getSource() == tent) {
                                                                                                                          setPrintFormat(Print.Format.TABLETENT);
                                                                                                                      } else if (e
                                                                                                             .getSource() == postcard) {
                                                                                                                          setPrintFormat(Print.Format.COMICBOOK4);
                                                                                                                      } else if (e
                                                                                                             .getSource() == tradingCard) {
                                                                                                                          setPrintFormat(Print.Format.TRADINGCARDS);
                                                                                                                      } else if (e
                                                                                                             .getSource() == booklet) {
                                                                                                                          setPrintFormat(Print.Format.BOOKLET);
                                                                                                                      } else if (e
                                                                                                             .getSource() == fullPage) {
                                                                                                                          setPrintFormat(Print.Format.NORMAL);
                                                                                                                      } else if (e
                                                                                                             .getSource() == layoutOptionsCombo) {
                                                                                                                          // The combo box can pick any format from
                                                                                                                          // getLayoutOptions, including ones that have no
                                                                                                                          // toolbar toggle; updateControls then deselects
                                                                                                                          // every toggle that does not match.
                                                                                                                          setPrintFormat((Print.Format) layoutOptionsCombo
                                                                                                                                  .getSelectedItem());
                                                                                                                      } else if (e
                                                                                                             .getSource() == pageNumberCheckBox) {
                                                                                                                          // Page numbers, hidden names, border and repeat
                                                                                                                          // change what is drawn, so the preview is refreshed
                                                                                                                          // right after each setting is written.
                                                                                                                          setPrintPageNumbers(pageNumberCheckBox
                                                                                                                                  .isSelected());
                                                                                                                          updatePreview();
                                                                                                                      } else if (e
                                                                                                             .getSource() == cardFlippedCheckBox) {
                                                                                                                          // The flipped-card choice is stored as the layout
                                                                                                                          // property "t4l.printFlippedCard" with the
                                                                                                                          // checkbox's boolean state, not through a dialog
                                                                                                                          // setter.
                                                                                                                          printLayout
                                                                                                                                  .setProperty(
                                                                                                                                          "t4l.printFlippedCard",
                                                                                                                                          cardFlippedCheckBox
                                                                                                                                                  .isSelected());
                                                                                                                      } else if (e
                                                                                                             .getSource() == hideNamesCheckBox) {
                                                                                                                          setHidingStudentName(hideNamesCheckBox
                                                                                                                                  .isSelected());
                                                                                                                          updatePreview();
                                                                                                                      } else if (e
                                                                                                             .getSource() == borderCheckBox) {
                                                                                                                          setPrintBorder(borderCheckBox
                                                                                                                                  .isSelected());
                                                                                                                          updatePreview();
                                                                                                                      } else if (e
                                                                                                             .getSource() == repeatCheckBox) {
                                                                                                                          setRepeating(repeatCheckBox
                                                                                                                                  .isSelected());
                                                                                                                          updatePreview();
                                                                                                                      }
                                                                                                     // Runs for every handled event, so a change such as
                                                                                                     // a new format immediately updates the enabled state
                                                                                                     // of margins and padding and the visibility of the
                                                                                                     // card checkbox.
                                                                                                     updateControls();
                                                                                                 }
                                                                                             };

    /**
     * Handles the margin, padding and copies spinners; like actionListener, it ends with
     * updateControls so the controls and preview follow the new value.
     */
    ChangeListener                                                changeListener             = new ChangeListener() {
                                                                                                 public void stateChanged(
                                                                                                         ChangeEvent e) {
                                                                                                     // updateControls sets the spinner values itself;
                                                                                                     // without this early return, each of those setValue
                                                                                                     // calls would come back here and enter
                                                                                                     // updateControls again.
                                                                                                     if (adjustingControls > 0) {
                                                                                                         return;
                                                                                                     }
                                                                                                     // lengths are converted to points (72 per inch)
                                                                                                     if (e
                                                                                                             .getSource() == margins) {
                                                                                                         // The length is converted to inches, multiplied by
                                                                                                         // 72 and rounded to the nearest whole point: 0.5
                                                                                                         // inch gives 0.5 * 72 + 0.5 = 36.5, which truncates
                                                                                                         // to 36, and 1.27 cm (0.5 inch) gives the same 36.
                                                                                                         Length length = (Length) margins
                                                                                                                 .getValue();
                                                                                                         int pixels = (int) (length
                                                                                                                 .getValue(Length.INCH) * 72 + .5);
                                                                                                         // One value is used for all four sides, which is why
                                                                                                         // updateControls reads back only the top inset.
                                                                                                         Insets marginInsets = new Insets(
                                                                                                                 pixels,
                                                                                                                 pixels,
                                                                                                                 pixels,
                                                                                                                 pixels);
                                                                                                         printLayout
                                                                                                                 .setInsets(marginInsets);
                                                                                                     } else if (e
                                                                                                             .getSource() == padding) {
                                                                                                         Length length = (Length) padding
                                                                                                                 .getValue();
                                                                                                         // Same rounding as for margins; for example 0.25
                                                                                                         // inch gives 18.5, which truncates to 18 points of
                                                                                                         // inner padding.
                                                                                                         int pixels = (int) (length
                                                                                                                 .getValue(Length.INCH) * 72 + .5);
                                                                                                         printLayout
                                                                                                                 .setInnerPadding(pixels);
                                                                                                     } else if (e
                                                                                                             .getSource() == copies) {
                                                                                                         // The model was set up with Integer minimum, step
                                                                                                         // and value, so its value can be cast to Integer;
                                                                                                         // the minimum of 1 keeps the count at one or more.
                                                                                                         Integer numCopies = (Integer) copies
                                                                                                                 .getValue();
                                                                                                         setNumberOfCopies(numCopies);
                                                                                                     }
                                                                                                     updateControls();
                                                                                                 }
                                                                                             };

    /**
     * Creates a standalone dialog that shows its own footer and starts out in portrait, full-page
     * layout.
     */
    public PrintDialog(ApplicationFrame<?> parent, DocumentEditor docEditor,
            PrintLayout printLayout) {
        this(parent, docEditor, printLayout, true);
    }

    public PrintDialog(ApplicationFrame<?> parent, DocumentEditor docEditor,
            PrintLayout printLayout, boolean isStandalone) {
        super(parent, docEditor, printLayout);
        // Stored before the footer and initGUI, because both the footer and getBody depend on it.
        this.isStandalone = isStandalone;

        // The footer receives the more-options button in its first group and the print and cancel
        // buttons in its second, plus the standalone flag and the print button once more.
        footer = new DialogFooter(new JComponent[] { moreOptionsButton },
                new JComponent[] { printButton, cancelButton }, isStandalone,
                printButton);

        // Must run before getBody, because it creates preview and headerLabel, which getBody
        // places.
        initGUI();
        if (isStandalone) {
            getContentPane().add(getBody());
            // doClick goes through actionListener, so these two calls set portrait orientation and
            // the NORMAL format in printLayout and run updateControls; an embedded dialog skips
            // them and keeps whatever state its owner set.
            portrait.doClick();
            fullPage.doClick();
        }
        pack();
        setLocationRelativeTo(null);
        // These run after initGUI because footer and preview are only created by then.
        footer.setOpaque(false);
        preview.setOpaque(false);
    }

    /**
     * Adds a second listener to the print button next to the internal one, so callers can react to
     * a print click without replacing the dialog's own handling.
     */
    public void addPrintButtonListener(ActionListener listener) {
        printButton.addActionListener(listener);
    }

    /**
     * Sets up units, spinners, preview, header, the control grid, the toolbar and button groups,
     * listeners, the pages list and tooltips; the constructor calls it once before getBody.
     */
    protected void initGUI() {
        Length.Unit unit = Length.INCH;
        // Reads the roaming preference "prefPrintUnit", which defaults to "inch"; only the exact
        // value "cm" switches to centimetres, and any other value keeps inches.
        String prefUnits = PreferenceManager.roaming.getString("prefPrintUnit",
                "inch");
        if (prefUnits.equals("cm")) {
            unit = Length.CENTIMETER;
            // In centimetres each spinner is widened by one text column.
            margins.setColumns(margins.getColumns() + 1);
            padding.setColumns(padding.getColumns() + 1);
        }

        // The chosen unit is stored on both spinners; updateControls reads it back from margins to
        // pick the points-per-unit divisor.
        margins.putClientProperty("unit", unit);
        padding.putClientProperty("unit", unit);

        // Only a minimum, step and value are set, so the copies count has no upper limit here.
        SpinnerNumberModel copiesSpinnerModel = (SpinnerNumberModel) copies
                .getModel();
        copiesSpinnerModel.setStepSize(1);
        copiesSpinnerModel.setMinimum(1);
        copiesSpinnerModel.setValue(1);
        ((JSpinner.NumberEditor) copies.getEditor()).getTextField().setColumns(
                4);

        // The preview draws from the same printLayout that the listeners change, so layout edits
        // show in it once updatePreview supplies new paintables.
        preview = new PrintLayoutPreviewPanel(printLayout);
        controls.setOpaque(false);

        headerLabel = new LocalizedLabel(getHeader());
        headerLabelSeparator = new JSeparator();
        headerLabelSeparator.setOpaque(false);

        // installControls is protected and starts by clearing the layout, so a subclass can
        // replace the whole row set by overriding it.
        InspectorGridBagLayout layout = new InspectorGridBagLayout(controls);
        installControls(layout);

        layoutToolbar.add(fullPage);
        layoutToolbar.add(tent);
        layoutToolbar.add(booklet);
        layoutToolbar.add(postcard);
        layoutToolbar.add(comic);
        layoutToolbar.add(tradingCard);
        layoutToolbar.setOpaque(false);
        fullPage.setToolTipText(new LocalizedString.Basic(
                "PrintDialog.fullPageTip"));
        comic.setToolTipText(new LocalizedString.Basic("PrintDialog.comicTip"));
        tent.setToolTipText(new LocalizedString.Basic("PrintDialog.tentTip"));
        postcard.setToolTipText(new LocalizedString.Basic(
                "PrintDialog.postcardTip"));
        tradingCard.setToolTipText(new LocalizedString.Basic(
                "PrintDialog.tradingCardTip"));
        booklet.setToolTipText(new LocalizedString.Basic(
                "PrintDialog.bookletTip"));
        // Gives the toolbar toggles the bevel button look as a single cluster.
        ButtonCluster.install(layoutToolbar, new BevelButtonUI(), true);
        // Groups the six layout toggles so that selecting one deselects the others, both on a
        // click and when updateControls sets a selection.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(fullPage);
        group1.add(comic);
        group1.add(tent);
        group1.add(postcard);
        group1.add(tradingCard);
        group1.add(booklet);
        // A separate group for orientation, so portrait and landscape exclude each other without
        // affecting the layout toggles.
        ButtonGroup group2 = new ButtonGroup();
        group2.add(portrait);
        group2.add(landscape);

        portrait.setOpaque(false);
        landscape.setOpaque(false);

        // Listeners are attached after both button groups are built; every control reports to one
        // of only two handlers.
        portrait.addActionListener(actionListener);
        landscape.addActionListener(actionListener);

        fullPage.addActionListener(actionListener);
        comic.addActionListener(actionListener);
        tent.addActionListener(actionListener);
        postcard.addActionListener(actionListener);
        tradingCard.addActionListener(actionListener);
        booklet.addActionListener(actionListener);

        padding.addChangeListener(changeListener);
        margins.addChangeListener(changeListener);
        copies.addChangeListener(changeListener);
        printButton.addActionListener(actionListener);
        moreOptionsButton.addActionListener(actionListener);
        pagesComboBox.addActionListener(actionListener);
        pageNumberCheckBox.addActionListener(actionListener);
        cardFlippedCheckBox.addActionListener(actionListener);
        layoutOptionsCombo.addActionListener(actionListener);
        repeatCheckBox.addActionListener(actionListener);
        borderCheckBox.addActionListener(actionListener);
        hideNamesCheckBox.addActionListener(actionListener);

        // A fixed toolbar, so the layout buttons cannot be dragged out of the control grid.
        layoutToolbar.setFloatable(false);

        // Builds the list in the order that PageIndex values expect: "all pages" at position 0,
        // then page a at position a + 1; with no document editor, only the "all pages" item
        // exists.
        pagesComboBox.addItem(new PageIndex(0, Strings
                .Get("PrintDialog.allPagesItem")));
        if (docEditor != null) {
            for (int a = 0; a < docEditor.getPageCount(); a++) {
                pagesComboBox.addItem(new PageIndex(a + 1, docEditor
                        .getPageName(a)));
            }
        }

        // Fills the format combo box from the overridable getLayoutOptions, so a subclass can
        // offer a different set of formats.
        Print.Format[] layoutOptions = getLayoutOptions();
        for (Print.Format f : layoutOptions) {
            layoutOptionsCombo.addItem(f);
        }

        // Spinner tooltips come from Strings.getDefaultStrings().get, while the layout toggles use
        // LocalizedString objects.
        margins.setToolTipText(Strings.getDefaultStrings().get(
                "PrintDialog.marginsTip"));
        padding.setToolTipText(Strings.getDefaultStrings().get(
                "PrintDialog.paddingTip"));
        copies.setToolTipText(Strings.getDefaultStrings().get(
                "PrintDialog.copiesTip"));

        // The preview shows no page navigation buttons of its own in this dialog.
        preview.setNavigationControlsVisible(false);
    }

    /**
     * Returns a new array on each call with sixteen formats, in the order the combo box lists
     * them; the seven AVERY entries are the formats for which updateControls disables margins and
     * padding.
     */
    protected Print.Format[] getLayoutOptions() {
        Print.Format[] items = { Print.Format.NORMAL, Print.Format.TABLETENT,
                Print.Format.GREETINGCARD, Print.Format.BOOKLET,
                Print.Format.COMICBOOK4, Print.Format.COMICBOOK6,
                Print.Format.THUMBNAILS, Print.Format.TRADINGCARDS,
                Print.Format.PROGRAM, Print.Format.AVERY74553,
                Print.Format.AVERY74552, Print.Format.AVERY74549,
                Print.Format.AVERY5315, Print.Format.AVERY5871,
                Print.Format.AVERY4780, Print.Format.AVERY8386 };
        return items;
    }

    /**
     * Replaces the document and rebuilds the pages list for its page count, then refreshes the
     * preview for the new document.
     */
    public void setDocumentEditor(DocumentEditor docEditor) {
        super.setDocumentEditor(docEditor);
        // Removing and adding combo items changes the selection, which fires action events;
        // raising the counter keeps those events from reaching actionListener and changing the
        // print page index.
        adjustingControls++;
        pagesComboBox.removeAllItems();
        pagesComboBox.addItem(new PageIndex(0, Strings
                .Get("PrintDialog.allPagesItem")));
        if (docEditor != null) {
            for (int a = 0; a < docEditor.getPageCount(); a++) {
                pagesComboBox.addItem(new PageIndex(a + 1, docEditor
                        .getPageName(a)));
            }
        }
        // Runs before the counter drops, so the preview matches the new document before any
        // listener can react.
        updatePreview();
        adjustingControls--;
    }

    /**
     * On the first call, stacks five full-width rows: header, separator, preview, control grid and
     * footer. On every call, it sets their visibility from isStandalone.
     */
    public JPanel getBody() {
        if (body == null) {
            body = new JPanel(new GridBagLayout());
            body.setOpaque(false);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = GridBagConstraints.REMAINDER;
            // 10-pixel insets around the header, none around the separator so it spans the full
            // width, and 8 pixels around the preview, controls and footer.
            c.insets = new Insets(10, 10, 10, 10);
            body.add(headerLabel, c);
            c.gridy++;
            c.insets = new Insets(0, 0, 0, 0);
            body.add(headerLabelSeparator, c);
            c.gridy++;
            c.insets = new Insets(8, 8, 8, 8);
            body.add(preview, c);
            c.gridy++;
            body.add(controls, c);
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            // The footer only stretches horizontally; every row has weighty 0, so no row takes
            // extra vertical space.
            c.fill = GridBagConstraints.HORIZONTAL;
            body.add(footer, c);
        }
        // Header and separator show only when embedded, and the footer only when standalone, so
        // exactly one of the two forms is visible.
        headerLabel.setVisible(!isStandalone);
        headerLabelSeparator.setVisible(!isStandalone);
        footer.setVisible(isStandalone);
        return body;
    }

    /**
     * Returns the more-options button for the caller to place elsewhere, making it visible only
     * while body is showing. It reads body, so getBody must have run first, and each call adds
     * another hierarchy listener.
     */
    public JComponent getMoreOptionsControl() {
        body.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                moreOptionsButton.setVisible(body.isShowing());
            }

        });
        return moreOptionsButton;
    }

    /**
     * Returns an empty header by default; subclasses can override it to give the embedded header
     * text.
     */
    protected LocalizedString getHeader() {
        return new LocalizedString.Basic("");
    }

    /**
     * Adds rows in this order: orientation, pages, layout, margins, padding and copies, then the
     * page-number checkbox and the card checkbox, which updateControls never shows at the same
     * time.
     */
    protected void installControls(InspectorGridBagLayout layout) {
        layout.clear();
        layout.addRow(orientationLabel, new JComponent[] { landscape, portrait });
        layout.addRow(pagesLabel, pagesComboBox, false);
        layout.addRow(layoutLabel, layoutToolbar, false);
        layout.addRow(marginsLabel, margins, false);
        layout.addRow(paddingLabel, padding, false);
        layout.addRow(copiesLabel, copies, false);
        layout.addRow(pageNumberCheckBox, 2, false);
        layout.addRow(cardFlippedCheckBox, 2, false);
    }

    /**
     * Copies the current orientation, page index, format, options and inset sizes back into the
     * controls and refreshes the preview; try/finally brings the counter back down even if a step
     * throws.
     */
    protected void updateControls() {
        try {
            adjustingControls++;

            portrait.setSelected(printLayout.getOrientation() == PageFormat.PORTRAIT);
            landscape
                    .setSelected(printLayout.getOrientation() == PageFormat.LANDSCAPE);
            // The reverse of the listener's mapping: PRINT_ALL_PAGES selects position 0 and page
            // index 2 selects position 3.
            if (getPrintPageIndex() == PRINT_ALL_PAGES) {
                pagesComboBox.setSelectedIndex(0);
            } else {
                pagesComboBox.setSelectedIndex(getPrintPageIndex() + 1);
            }

            // The flipped-card option applies only to the AVERY5315 format in landscape orientation;
            // in that case it takes the row used by the page-number checkbox, so
            // only one of the two is shown at a time.
            boolean showingFlippableCardFormat = getPrintFormat() == Print.Format.AVERY5315
                    && printLayout.getOrientation() == PageFormat.LANDSCAPE;
            pageNumberCheckBox.setVisible(!showingFlippableCardFormat);
            cardFlippedCheckBox.setVisible(showingFlippableCardFormat);

            // Each toggle is selected only if it matches the format exactly; for a format with no
            // toggle, such as THUMBNAILS, all six end up deselected.
            comic.setSelected(getPrintFormat().equals(
                    Print.Format.COMICBOOK6));
            tent.setSelected(getPrintFormat().equals(Print.Format.TABLETENT));
            postcard.setSelected(getPrintFormat().equals(Print.Format.COMICBOOK4));
            tradingCard.setSelected(getPrintFormat().equals(Print.Format.TRADINGCARDS));
            booklet.setSelected(getPrintFormat().equals(Print.Format.BOOKLET));
            fullPage.setSelected(getPrintFormat().equals(Print.Format.NORMAL));
            layoutOptionsCombo.setSelectedItem(getPrintFormat());
            // Padding is enabled only when a page holds more than one cell and the format allows
            // it: 1 column by 1 row gives 1 and disables it, while 2 by 3 gives 6 and enables it.
            padding
                    .setEnabled((printLayout.getColumns()
                            * printLayout.getRows() > 1)
                            && getPrintFormatSupportsMarginsAndPadding(getPrintFormat()));
            margins.setEnabled(getPrintFormatSupportsMarginsAndPadding(getPrintFormat()));
            borderCheckBox.setSelected(isPrintBorder());
            hideNamesCheckBox.setSelected(isHidingStudentName());
            pageNumberCheckBox.setSelected(isPrintPageNumbers());

            // The preview is refreshed before the spinner values are set again from printLayout's
            // insets below.
            updatePreview();

            // points per display unit
            Length.Unit unit = (Length.Unit) margins.getClientProperty("unit");
            double divisor = 72.0;
            if (unit.equals(Length.CENTIMETER)) {
                divisor = 28.34;
            }
            Insets insets = printLayout.getInsets();
            Length oldMargins = (Length) margins.getValue();
            Length newMargins = new Length(insets.top / divisor, unit);
            // The new length takes the unit the spinner already holds, so it keeps the unit it was
            // showing, not the one from the preference.
            newMargins.setUnit(oldMargins.getUnit());
            margins.setValue(newMargins);
            // The same point-to-unit conversion applies to padding: 18 points of inner padding
            // shows as 0.25 inch.
            int innerPadding = printLayout.getInnerPadding();
            Length oldPadding = (Length) padding.getValue();
            Length newPadding = new Length(innerPadding / divisor, unit);
            newPadding.setUnit(oldPadding.getUnit());
            padding.setValue(newPadding);

        } finally {
            adjustingControls--;
        }
    }

    /**
     * True for every format except seven AVERY label formats.
     */
    private boolean getPrintFormatSupportsMarginsAndPadding(
            com.t4l.print.Print.Format format) {
        return format != Print.Format.AVERY5315 && format != Print.Format.AVERY5871
                && format != Print.Format.AVERY74549 && format != Print.Format.AVERY74552
                && format != Print.Format.AVERY74553 && format != Print.Format.AVERY4780
                && format != Print.Format.AVERY8386;
    }

    /**
     * Gets the paintables from createPaintables with the project's tiles per page; when it returns
     * null, it uses demo tiles, one per layout cell (2 columns by 3 rows gives 6). It then
     * refreshes the navigation label and tooltips and applies the current format to printLayout.
     */
    protected void updatePreview() {
        Paintable[] allPaintables = createPaintables(getProjectTilesPerPage(),
                preview);

        if (allPaintables == null) {
            allPaintables = createDemoTiles(printLayout.getColumns()
                    * printLayout.getRows());
        }
        // The paintables are handed over before the page label is updated, so the label counts the
        // pages of the new set.
        preview.setPaintables(allPaintables);
        preview.getNavigationPanel().updatePageLabelText();
        preview.getNavigationPanel().getNextButton().setToolTipText(
                Strings.Get("PixiePrintDialog.nextPageButtonTip"));
        preview.getNavigationPanel().getPrevButton().setToolTipText(
                Strings.Get("PixiePrintDialog.prevPageButtonTip"));

        // Last step, so the layout is updated for the current format and document after the
        // preview has its paintables.
        updateLayout(printLayout, getPrintFormat(), docEditor);
    }

}
