/*
 * Builds a Swing form that edits the font family and point size of the selected text objects and
 * keeps it in step with the selection. The constructor draws the larger and smaller button icons
 * into images and lays out the slider between those buttons. It then wires the combo box, slider,
 * spinner and buttons to listeners. User edits go through those listeners into the inherited
 * setFontSize and setFontFamily calls, while updateComponents pushes the selected objects' size
 * and shared family back into the controls. The counter adjustingValues is shared by all of them:
 * while it is above zero the listeners return early, so values set by code are not applied back to
 * the document.
 */
package com.t4l.editor.gui;

import com.t4l.action.ActionHandler;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.FontEditor;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor to alter the text attributes (font and size) of HasText
 * objects (VisualTextBoxes).
 * 
 */
public class BasicFontEditor extends FontEditor {

    
    /**
     * Background job that goes through every name in the combo box, resolves the font and asks a
     * label for its preferred size, so font metrics are computed ahead of use. A font that throws
     * is printed and skipped, and the total time is printed at the end.
     */
    class InitFonts extends Job {
        
        public InitFonts() {
            setPriority(0);
        }
        
        public void run() {
            JLabel label = new JLabel("text");
            long time = System.currentTimeMillis();
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                
                try {
                    String string = (String) comboBox.getItemAt(i);
                    Font font = FontUtilities.findFont(string, false);
                    label.setFont(font);
                    // Computing the preferred size loads the font metrics
                    label.getPreferredSize();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
            time = System.currentTimeMillis() - time;
            System.out.println("Initializing font metrics: " + time + " ms");
        }
    }
    
    /**
     * Created with each editor, but its run method reads comboBox, so it may only run after the
     * constructor has assigned comboBox.
     */
    Job initFontsJob = new InitFonts();
    
    //////////////////////
    // Instance Variables
    //////////////////////
    
    /** Show a spinner for the size. */
    final boolean useSpinner;
    
    /** Show a slider for the size.  */
    final boolean useSlider;
    
    //////////////////////
    // Constructor and Initialization
    //////////////////////
    
    public BasicFontEditor(ApplicationFrame frame, boolean useSlider, boolean useSpinner) {
        super(frame);
        this.useSpinner = useSpinner;
        this.useSlider = useSlider;
        // Clearing lastSelected on every selection change lets fontChangeListener apply a font
        // name to the new objects even when it equals the name picked for the old ones.
        selectionModel.addChangeListener(new SelectionListener() {
            
            public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
                lastSelected = null;
            }
        });
        Font font = UIManager.getFont("Button.font");
        int sizeSize = getSmallButtonSize();
        BufferedImage ebImage = ImageUtilities.checkoutImage(sizeSize, sizeSize, BufferedImage.TYPE_INT_ARGB, true);
        // makeFontButton sizes the glyph to the image height minus 2, so this 18-pixel image (the
        // default small size) gets a 16-point bold "A".
        makeFontButton(ebImage, "A", font, true, false, false, false, -1);
        
        // The temporary image is 6 pixels smaller (12 by default), so its glyph comes out at 10
        // points and the button reads as smaller.
        BufferedImage esImageTemp = ImageUtilities.checkoutImage(sizeSize-6, sizeSize-6, BufferedImage.TYPE_INT_ARGB, true);
        float oldSize = font.getSize2D();
        float newSize = oldSize * 0.75f;
        font = font.deriveFont(newSize);
        makeFontButton(esImageTemp, "A", font, true, false, false, false, -1);
        // Center the smaller glyph on a full-size button image
        BufferedImage esImage = ImageUtilities.checkoutImage(sizeSize, sizeSize, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D graphics = esImage.createGraphics();
        // Centers the small image on the full one: with 18 and 12 pixels, x = 9 - 6 = 3, and y is
        // 3 as well.
        int x = (int)(esImage.getWidth() * 0.5 - esImageTemp.getWidth() * 0.5);
        int y = (int)(esImage.getHeight() * 0.5 - esImageTemp.getHeight() * 0.5);
        graphics.drawImage(esImageTemp, x, y, null);
        graphics.dispose();
        
        embiggenButton = new ToolbarButton(new ImageIcon(ebImage), "fontEditor.Larger", 3, false, false);
        emsmallenButton = new ToolbarButton(new ImageIcon(esImage), "fontEditor.Smaller", 3, false, false);
        
        JToolBar emsmallenToolbar = new JToolBar();
        emsmallenToolbar.setFloatable(false);
        emsmallenToolbar.add(emsmallenButton);
        JToolBar embiggenToolbar = new JToolBar();
        embiggenToolbar.setFloatable(false);
        embiggenToolbar.add(embiggenButton);
        
        comboBox = createFontComboBox();
        
        comboBox.setToolTipText(new LocalizedString.Basic("fontEditor.SelectFontTip"));
        slider.setToolTipText(new LocalizedString.Basic("fontEditor.AdjustFontTip"));
        embiggenButton.setToolTipText(new LocalizedString.Basic("fontEditor.LargerTip"));
        emsmallenButton.setToolTipText(new LocalizedString.Basic("fontEditor.SmallerTip"));
        
        // The slider row has three columns: the smaller button in column 1 (gridx is incremented
        // before the first add), the slider in column 2, and the larger button in column 3. Only
        // the slider has weightx 1 and fills horizontally, so it takes all extra width, and the
        // insets leave a 4-pixel gap on each side of it.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.NORTHEAST;        
        constraints.insets = new Insets(0, 0, 0, 4);
        sliderPanel.add(emsmallenToolbar, constraints);
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx++;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.weightx = 1.0;
        sliderPanel.add(slider, constraints);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.gridx++;
        constraints.insets = new Insets(0, 4, 0, 0);
        sliderPanel.add(embiggenToolbar, constraints);
        
        setComboBoxFont(comboBox);
        
        // Install listeners
        comboBox.addChangeListener(fontChangeListener);
        // The size is read from the inner slider's "value" property change rather than a
        // ChangeListener, so the listener gets the old value as well as the new one.
        slider.getSlider().addPropertyChangeListener(propertyChangeListener);
        sizeSpinner.addChangeListener(spinnerListener);
        embiggenButton.addActionListener(actionListener);
        emsmallenButton.addActionListener(actionListener);
        
        installEventKeyListeners(slider);
        installEventKeyListeners(slider.getSlider());
        installEventKeyListeners(sizeSpinner);
        installEventKeyListeners(comboBox);
        
        installActionBufferingListeners(slider.getSlider());
        
        slider.setSuffix(new LocalizedString.Basic("fontEditorSliderSuffixPointsize"));
        
        comboBox.setToolTipText(new LocalizedString.Basic("fontEditor.SelectFontTip"));
        slider.setToolTipText(new LocalizedString.Basic("fontEditor.AdjustFontTip"));
        embiggenButton.setToolTipText(new LocalizedString.Basic("fontEditor.LargerTip"));
        emsmallenButton.setToolTipText(new LocalizedString.Basic("fontEditor.SmallerTip"));
        
        // Forcing the preferred and maximum widths to 16 keeps each control's height but stops a
        // long font name or slider label from setting the form's width.
        if (isStretchToFill()) {
            Inspector.standardize(sliderPanel);
            Inspector.standardize(comboBox);
            
            Dimension d = comboBox.getPreferredSize();
            // unflex it
            d.width = 16;
            comboBox.setMaximumSize(d);
            comboBox.setPreferredSize(d);    
            Dimension dd = slider.getPreferredSize();
            // unflex it
            dd.width = 16;
            slider.setMaximumSize(dd);
            slider.setPreferredSize(dd);
        }
        slider.setOpaque(false);
        
        // The hook method is given by its name as a string, so renaming updateSliderText must be
        // matched here.
        UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener<BasicFontEditor>(this, "updateSliderText"));
    }
    
    protected boolean isStretchToFill() {
        return true;
    }
    
    protected ListCellRenderer getFontCellRenderer(JComboBox comboBox) {
        return new FontCellRenderer(comboBox);
    }

    /**
     * Builds a font named after the selected entry with the combo box's current style and size. It
     * is installed only when canDisplayUpTo returns -1, meaning every character of the name can be
     * drawn in that font. With nothing selected the method returns without changes.
     */
    protected void setComboBoxFont(JComboBox comboBox) {
        // Show the selected name in its own font when that font can display it
        if (comboBox == null || comboBox.getSelectedItem() == null) {
            return;
        }
        String name = comboBox.getSelectedItem().toString();
        Font oldFont = comboBox.getFont();
        Font newFont = new Font(name, oldFont.getStyle(), oldFont.getSize());
        if (newFont != null && newFont.canDisplayUpTo(name) == -1) {
            comboBox.setFont(newFont);
        }
    }
    
    /**
     * In web-safe mode a name with a WebSafeFont entry is swapped for that entry's name. strip is
     * applied in both modes. updateComponents passes false.
     */
    protected String translateFontName(String name, boolean webSafeMode) {
        if (webSafeMode) {
            WebSafeFont wsf = WebSafeFont.getWebSafeFont(name);
            if (wsf != null) {
                name = wsf.getName();
            }    
        }
        return FontUtilities.strip(name);
    }

    //////////////////////
    // Instance Methods
    //////////////////////
    
    /**
     * Accepts text boxes and text bubbles, and groups whose children are all accepted.
     */
    public boolean acceptsObject(DocumentNode obj) {
        // Groups are checked recursively, so nested groups must hold only accepted objects. An
        // empty group is accepted because the loop never runs.
        if (obj instanceof VisualGroup) {
            for (int i = 0; i < obj.getChildCount(); i++) {
                if (!acceptsObject(obj.getChildAt(i))) {
                    return false;
                }
            }
            return true;
        } else return VisualMemberUtils.isTextOrTextBubble(obj);
    }
    
    
    /**
     * Rejects selections inside a netcast; otherwise all leaf objects in the
     * selection must be accepted.
     */
    public boolean acceptsSelection() {
        // A single leaf inside a netcast rejects the whole selection, even when every other leaf
        // would be accepted.
        DocumentNode[] selectionLeafNodes = getSelectionModel().getLeafObjects();
        for (int i = 0; i < selectionLeafNodes.length; i++) {
            if (selectionLeafNodes[i].isDescendantOf(VisualNetcast.class)) {
                return false;
            }
        }
        return acceptsLeafNodesInSelection(false);
    }
    
    /**
     * Reentrancy counter rather than a flag, so nested guarded sections unwind correctly. Every
     * listener returns early while it is above zero.
     */
    int adjustingValues = 0;
    
    protected FontComboBox comboBox;

    /**
     * Return a list of components to be laid out as rows of form components.
     */
    public JComponent[][] getComponents() {
        // With both controls the size row gets the bare slider and the spinner. With the spinner
        // alone it gets only the spinner. Every other combination, including neither, falls back
        // to sliderPanel with its buttons.
        if (useSpinner && useSlider) {
                return new JComponent[][] { { fontLabel, comboBox }, { sizeLabel, slider.getSlider(), sizeSpinner } };
        } else if (useSpinner) {
            return new JComponent[][] { { fontLabel, comboBox }, { sizeLabel, sizeSpinner } };
        } else {
            return new JComponent[][] { { fontLabel, comboBox }, { sizeLabel, sliderPanel } };
        }
    }
    
    protected int getSmallButtonSize() {
        return 18;
    }
    
    protected int getBigButtonSize() {
        return 22;
    }
    
    protected LabeledSlider slider = new LabeledSlider(TextRules.getFontMin(), TextRules.getFontMax(), false);
    ToolbarButton embiggenButton;
    ToolbarButton emsmallenButton;
    LocalizedLabel fontLabel = new LocalizedLabel("fontEditorFontLabel");
    LocalizedLabel sizeLabel = new LocalizedLabel("fontEditorSizeLabel");
    /**
     * Starts at the default font size. Min and max are rounded to whole numbers by adding 0.5 and
     * truncating (7.6 becomes 8), and the step is 1.
     */
    LocalizedSpinner sizeSpinner = new LocalizedSpinner(new SpinnerNumberModel(TextRules.getFontDefault(), (int)(TextRules.getFontMin() + .5), (int)(TextRules.getFontMax() +.5), 1.0), "fontEditor.AdjustFontTip");
    JPanel sliderPanel = new JPanel(new GridBagLayout());
    
    /**
     * Clamps the slider value to getMaxFontSize for the current event key and writes the clamped
     * value back under the counter, so that write is not handled again. Drag events are filtered
     * next. The first event of a drag is ignored. Later events while dragging are ignored when
     * within 0.2 of the last applied size. Everything else is applied. Trace: a drag starts
     * (ignored), moves from 24.0 to 24.1 (ignored), moves to 24.5 (applied), then is released
     * (applied because adjusting is false).
     */
    PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        
        boolean valueWasAdjusting = false;
        float lastSize = -1;
        
        public void propertyChange(PropertyChangeEvent e) {
            if (adjustingValues > 0) {
                return;
            }
            if ((e.getSource() == slider.getSlider()) && e.getPropertyName().equals("value")) {
                HasText[] textList = getHasTexts();
                float value = slider.getFloatValue();
                Float  max = getMaxFontSize(eventKey);
                if (max != null && value > max) {
                    value = max;
                    adjustingValues++;
                    try {
                        slider.setFloatValueSafely(value);
                    } finally {
                        adjustingValues--;
                    }
                }
                
                if ((Math.abs(value - lastSize) < 0.2f) && valueWasAdjusting == true && slider.getSlider().getValueIsAdjusting()) {
                    // ignore tiny changes while dragging
                } else if (!valueWasAdjusting && slider.getSlider().getValueIsAdjusting()) {
                    // ignore the start of a drag
                } else {
                    
                    // When no key is set, one is made from the current time and passed with each
                    // size change.
                    if (eventKey == null) {
                        eventKey = new Long(System.currentTimeMillis());
                    }
                    // The event's old value is an integer slider position, so it is converted back
                    // to a float size before being passed as the original size.
                    int originalIntValue = ((Number)e.getOldValue()).intValue();
                    float originalSize = slider.getSlider().getFloatForInt(originalIntValue);
                    setFontSize(textList, originalSize, value, eventKey, true);
                    lastSize = value;
                }    
                valueWasAdjusting = slider.getSlider().getValueIsAdjusting();
            }
        }
    };
    
    /**
     * The listener removes itself while it works, so spinner changes caused by applying the size
     * do not re-enter it. The finally block re-adds it even on the early return, and records the
     * spinner's value as the original size for the next change. The clamped value is not written
     * back to the spinner. A returned action ID is waited on before the method returns.
     */
    ChangeListener spinnerListener = new ChangeListener() {
        
        // Reads sizeSpinner while fields are initialized, which works only because sizeSpinner is
        // declared above; field initializers run in textual order.
        float lastValue = ((Number)sizeSpinner.getValue()).floatValue();
        
        public void stateChanged(ChangeEvent e) {
            try {
                sizeSpinner.removeChangeListener(this);
                if (adjustingValues > 0) {
                    return;
                }
                float value = ((Number)sizeSpinner.getValue()).floatValue();
                Float  max = getMaxFontSize(eventKey);
                if (max != null && value > max) {
                    value = max;
                }
                HasText[] textList = getHasTexts();
                String actionID = setFontSize(textList, lastValue, value, eventKey, false);
                if (actionID != null) {
                    getDocumentEditor().getActionManager().waitForAction(actionID);
                }
            } catch (ActionHandler.ActionErrorException ex) {
                ex.printStackTrace();
            } finally {
                sizeSpinner.addChangeListener(this);
                lastValue = ((Number)sizeSpinner.getValue()).floatValue();
            }
        }
    };
    
    public FontComboBox getFontComboBox() {
        return comboBox;
    }
    
    /**
     * Name of the last font applied from the combo box, used to skip repeated change events for
     * the same entry.
     */
    String lastSelected = null;
    
    /**
     * A null selection raises NullPointerException here. updateComponents clears the selection
     * only while adjustingValues is raised, so its change returns before reaching this check.
     */
    ChangeListener fontChangeListener = new ChangeListener() {
        
        // ChangeListener interface
        public void stateChanged(ChangeEvent e) {
            if (adjustingValues > 0) {
                return;
            }
            if (e.getSource() == comboBox) {
                Object value = comboBox.getSelectedItem();
                final String s = (value == null) ? null : value.toString();
                if (s == null)
                    throw new NullPointerException();
                if (s != null && s.equals(lastSelected)) {
                    return;
                }
                lastSelected = s;
                setComboBoxFont(comboBox);
                // Applying the family is deferred to a later event-loop pass. getHasTexts is
                // called when the runnable runs, so it uses the selection at that time.
                MiscAWT.invokeLater(new Runnable() {
                    
                    public void run() {
                        HasText[] array = getHasTexts();
                        setFontFamily(array, s, null, false);
                    }
                });
            }
        }
    };
    
    /**
     * Raising the counter makes the listeners ignore any slider or spinner events fired while the
     * size changes.
     */
    ActionListener actionListener = new ActionListener() {
        
        // Action Listener
        public void actionPerformed(ActionEvent e) {
            adjustingValues++;
            if (e.getSource() == embiggenButton) {
                increaseFontSize();
            } else if (e.getSource() == emsmallenButton)
                decreaseFontSize();
            adjustingValues--;
        }
    };
    
    /**
     * Adds 10 points to the slider's current value, capped at the slider maximum. With a maximum
     * of 72, 50 becomes 60 and 65 becomes 72. Because it starts from the slider, the result
     * depends on the controls being up to date.
     */
    public void increaseFontSize() {
        HasText[] textList = getHasTexts();
        float origSize = slider.getFloatValue();
        float newSize = origSize + 10.0f;
        if (newSize < slider.getFloatMaximum()) {
            setFontSize(textList, origSize, newSize, eventKey, false);
        } else {
            setFontSize(textList, origSize, slider.getFloatMaximum(), eventKey, false);
        }
    }
    
    /**
     * Mirror of increaseFontSize: subtracts 10, with the slider minimum as the floor.
     */
    public void decreaseFontSize() {
        HasText[] textList = getHasTexts();
        float origSize = slider.getFloatValue();
        float newSize = origSize - 10.0f;
        if (newSize > slider.getFloatMinimum()) {
            setFontSize(textList, origSize, newSize, eventKey, false);
        } else {
            setFontSize(textList, origSize, slider.getFloatMinimum(), eventKey, false);
        }
    }
    
    public LocalizedLabel getFontLabel() {
        return fontLabel;
    }
    
    public LocalizedLabel getSizeLabel() {
        return sizeLabel;
    }
    
    public LabeledSlider getSizeSlider() {
        return slider;
    }
    
    public LocalizedSpinner getSizeSpinner() {
        return sizeSpinner;
    }
    
    /**
     * Uses the first object's size. On touch screens the spinner is hidden and the rounded size is
     * put on the slider as text, so 11.6 shows as "12" plus the localized suffix. Otherwise the
     * spinner's visibility follows useSpinner and the text is cleared. With nothing selected
     * nothing changes.
     */
    private void updateSliderText() {
    	HasText[] textList = getHasTexts();
        if (textList == null || textList.length == 0) {
            return;
        }
        float size = textList[0].getFont().getSize2D();
        
        if (UIPreference.isTouchScreen()) {
            // Touch screens show the size as slider text instead of a spinner
            sizeSpinner.setVisible(false);
            String text = (int)(size + 0.5f) + " " + Strings.Get("fontEditorSliderSuffixPointsize");
            slider.getSlider().putClientProperty("TouchableSliderUI.displayedText", text);
        } else {
            sizeSpinner.setVisible(useSpinner);
            slider.getSlider().putClientProperty("TouchableSliderUI.displayedText", null);
        }
    }
    
    public void updateComponents() {
        // Update InfoText
        updateSettings();
        
        // Values set below must not be applied back to the document. The finally block lowers the
        // counter again on both early returns.
        adjustingValues++;
        try {
            HasText[] textList = getHasTexts();
            if (textList == null || textList.length == 0) {
                return;
            }
            
            float size = textList[0].getFont().getSize2D();
            
            // The spinner only holds integer sizes
            sizeSpinner.setValue(new Double((int)(size + 0.5)));
            slider.setFloatValueSafely(size);
            updateSliderText();
            
            // Update current font name
            String selectedFont = null;

            // Only family names the combo box contains are counted, and unknown ones are skipped.
            // Two different known names, such as Serif and Courier, clear the selection to show a
            // mixed choice. If no name is known the selection is cleared as well.
            for (int i = 0; i < textList.length; i++) {
                HasText hasText = textList[i];
                String name = translateFontName(hasText.getFont().getFamily(), false);
                if (comboBox.containsFont(name)) {
                    if (selectedFont == null) {
                        selectedFont = name;
                    } else if (!name.equals(selectedFont)) {
                        // No selection indicates different fonts
                        comboBox.setSelectedIndex(-1);
                        return;
                    }
                }
            }
            
            if (selectedFont != null) {
                comboBox.setSelectedFont(selectedFont);
            } else {
                comboBox.setSelectedIndex(-1);
            }
        } finally {
            adjustingValues--;
        }
    }
    
    /**
     * Rewrites the caller's array in place: a scroll pane whose first child is a HasText becomes
     * that child, and a bubble becomes its text box. Returns true at the first group, the first
     * text box not being edited, or the first edited box whose second selection element is not -1.
     * Returns false if no element meets any of these.
     */
    protected boolean postEvent(HasText[] array) {
        for (int i = 0; i < array.length; i++) {
            // Some objects have a layer between them and their textObject
            // so pass that on to the textObject
            if (array[i] instanceof VisualScrollPane && ((VisualScrollPane)array[i]).getChildAt(0) instanceof HasText) {
                array[i] = ((HasText)((VisualScrollPane)array[i]).getChildAt(0));
            }
            
            // If a bubble is selected
            if (VisualMemberUtils.isTextBubble(array[i])) {
                array[i] = VisualMemberUtils.getTextBox((VisualMember)array[i]);
            }
            
            if (array[i] instanceof VisualGroup) {
                return true;
            } else if (array[i] instanceof VisualTextBox) {
                // Post in the following 2 cases;
                // 1. An object is highlighted but not in edit mode
                // 2. An object is highlighted AND in edit mode and
                // a range of text is selected
                VisualTextBox textBox = (VisualTextBox)array[i];
                if (textBox.isEditing() == false) {
                    return true;
                } else if (textBox.isEditing() == true && (textBox.getSelection()[1] != -1)) {
                        return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Draws the given text in dark gray, centered in the image, optionally framed and with a small
     * triangle. The font size is the image height minus 2, and 2 less again when underlined.
     * Italic text gets 2 extra pixels of measured width. The baseline is placed by centering the
     * line height and then adding the ascent, and the underline runs 1 pixel below it.
     */
    protected void makeFontButton(final BufferedImage image, String name, Font font, boolean bold, boolean italic, boolean underline, boolean border,
            int arrow) {
        if (font == null) {
            font = UIManager.getFont("Button.font");
        }
        if (bold) {
            font = font.deriveFont(Font.BOLD);
        }
        if (italic) {
            font = font.deriveFont(Font.ITALIC);
        }
        final Graphics2D g = image.createGraphics();
        g.setRenderingHints(ImageUtilities.qualityHints);
        g.setPaint(Color.darkGray);
        if (border) {
            g.drawRect(0, 0, image.getWidth()-1, image.getHeight()-1);
        }
        int iw = image.getWidth();
        if (arrow != -1) {
            // The triangle sits 2 to 6 pixels in from the right edge. For NORTH its tip is at y=2
            // over a base at y=6, so it points up. SOUTH swaps these so it points down, and any
            // other value draws nothing.
            if (arrow == SwingConstants.NORTH) {
                g.fillPolygon(new int[] { iw - 2, iw - 4, iw - 6 }, new int[] { 6, 2, 6 }, 3);
            } else if (arrow == SwingConstants.SOUTH) {
                g.fillPolygon(new int[] { iw - 2, iw - 4, iw - 6 }, new int[] { 2, 6, 2 }, 3);
            }
        }
        // Font size scales with the image height
        font = font.deriveFont((float)(image.getHeight() - 2));
        if (underline)
            font = font.deriveFont(font.getSize2D() - 2f);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.stringWidth(name);
        if (italic)
            width += 2;
        int height = metrics.getHeight();
        int x = 0;
        x = (int)((image.getWidth() - width) * 0.5);
        int y = 0;
        y = (int)((image.getHeight() - height) * 0.5) + metrics.getAscent();
        g.drawString(name, x, y);
        if (underline) {
            g.drawLine(x, y + 1, x + width, y + 1);
        }
        g.dispose();
    }
    
    public void setShowFont(boolean showFont) {
        fontLabel.setVisible(showFont);
        comboBox.setVisible(showFont);
    }
    
    /**
     * The spinner is not affected here; its visibility is set by updateSliderText.
     */
    public void setShowSize(boolean showSize) {
        sizeLabel.setVisible(showSize);
        slider.setVisible(showSize);
        setShowSizeButtons(showSize);
    }
    
    protected FontComboBox createFontComboBox() {
        FontComboBox fontCB = new FontComboBox("fontEditor.SelectFontTip");
        // The 14-point size set here is kept by setComboBoxFont, which copies size and style when
        // it swaps the face.
        fontCB.setFont(fontCB.getFont().deriveFont(14f));
        return fontCB;
    }
    
    public boolean isShowingSizeButtons() {
        // True only when both buttons are visible.
        return embiggenButton.isVisible() && emsmallenButton.isVisible();
    }
    
    public void setShowSizeButtons(boolean showSizeButtons) {
        embiggenButton.setVisible(showSizeButtons);
        emsmallenButton.setVisible(showSizeButtons);
    }

}
