package com.t4l.editor.gui;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.TextSelectionPreference;
import com.t4l.text.HasText;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;

/**
 * This class provides controls for applying character and paragraph styling,
 * such as bold, italics, underline, strikethrough, alignment, subscript, and superscript.
 * 
 */

public class BasicTextStyleEditor extends FontEditor {

    private static ImageIcon leftIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/leftalign.png" ) );
    private static ImageIcon centerIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/centeralign.png" ) );
    private static ImageIcon rightIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/rightalign.png" ) );
    private static ImageIcon justifyIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/justifyalign.png" ) );

    private static ImageIcon boldIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_bold.png" ) );
    private static ImageIcon italicIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_italic.png" ) );
    private static ImageIcon underlineIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_underline.png" ) );
    private static ImageIcon strikeThroughIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_strikethrough.png" ) );
    private static ImageIcon subscriptIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_subscript.png" ) );
    private static ImageIcon superscriptIcon = new ImageIcon( BasicTextStyleEditor.class.getResource( "resources/text_superscript.png" ) );

    /**
     * class AlignmentToolBar This class is inner class that contains the graphical controls for changing text justification.
     */
    class AlignmentToolBar extends JToolBar {

        /** The serial version UID */
        private static final long serialVersionUID = 1L;

        LocalizedToggleButton leftButton;

        LocalizedToggleButton rightButton;

        LocalizedToggleButton centerButton;

        LocalizedToggleButton justifyButton;

        // The listener for responding to changes to the justify buttons.
        ActionListener alignmentListener = new ActionListener() {

            // This method is called when the left, center, right, or justify button has been clicked.
            // The matching alignment (0 = left, 1 = center, 2 = right, 3 = justified) is applied and only
            // the clicked button is left selected.
            public void actionPerformed( ActionEvent e ) {
                // The counter is raised while updateComponents pushes the editor's alignment into
                // the buttons. Returning here keeps those programmatic changes from being applied
                // back to the targets as if the user had clicked.
                if ( isAdjusting > 0 ) {
                    return;
                }
                // The four buttons are not in a ButtonGroup, so this listener clears the other
                // three by hand to keep exactly one selected. A fifth alignment would need a line
                // added to every branch here and in updateComponents.
                if ( leftButton == e.getSource() ) {
                    setAlignment( 0 );
                    leftButton.setSelected( true );
                    centerButton.setSelected( false );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( false );
                }
                else if ( centerButton == e.getSource() ) {
                    setAlignment( 1 );
                    leftButton.setSelected( false );
                    centerButton.setSelected( true );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( false );
                }
                else if ( rightButton == e.getSource() ) {
                    setAlignment( 2 );
                    leftButton.setSelected( false );
                    centerButton.setSelected( false );
                    rightButton.setSelected( true );
                    justifyButton.setSelected( false );
                }
                else if ( justifyButton == e.getSource() ) {
                    setAlignment( 3 );
                    leftButton.setSelected( false );
                    centerButton.setSelected( false );
                    rightButton.setSelected( false );
                    justifyButton.setSelected( true );
                }
            }
        };

        public AlignmentToolBar() {
            leftButton = new LocalizedToggleButton( leftIcon );
            centerButton = new LocalizedToggleButton( centerIcon );
            rightButton = new LocalizedToggleButton( rightIcon );
            justifyButton = new LocalizedToggleButton( justifyIcon );

            leftButton.addActionListener( alignmentListener );
            centerButton.addActionListener( alignmentListener );
            rightButton.addActionListener( alignmentListener );
            justifyButton.addActionListener( alignmentListener );

            leftButton.setToolTipText( new LocalizedString.Basic( "TextBoxEditorLeftAlignTip" ) );
            centerButton.setToolTipText( new LocalizedString.Basic( "TextBoxEditorCenterAlignTip" ) );
            rightButton.setToolTipText( new LocalizedString.Basic( "TextBoxEditorRightAlignTip" ) );
            justifyButton.setToolTipText( new LocalizedString.Basic( "TextBoxEditorJustifiedAlignTip" ) );

            setFloatable( false );
            // Turns off focus requests so clicking an alignment button keeps keyboard focus in the
            // text being edited.
            setRequestFocusEnabled( false );
            add( leftButton );
            add( centerButton );
            // The justify button is built, wired and kept in step by updateComponents, but only
            // left, center and right are added to the bar, so the justified state (3) has no
            // visible control here.
            add( rightButton );
        }

        // Updates the states of this tool bar's buttons based on the current alignment of the editor,
        // selecting the button that matches it.
        protected void updateComponents() {
            // Only 0 to 3 select a button; any other value leaves all four deselected.
            final int alignment = getAlignment();
            leftButton.setSelected( alignment == 0 );
            centerButton.setSelected( alignment == 1 );
            rightButton.setSelected( alignment == 2 );
            justifyButton.setSelected( alignment == 3 );
        }
    }

    /**
     * Two bars are built so alignment can sit on the style row (upper) or on its own row (lower).
     * updateComponents shows exactly one of them, and getAlignmentToolbar returns the same one.
     */
    AlignmentToolBar alignmentToolbarUpper = new AlignmentToolBar();
    AlignmentToolBar alignmentToolbarLower = new AlignmentToolBar();

    // This is the tool bar containing the text-style buttons (except for justification) such as the bold and italic toggle button and
    // the underline button.
    JToolBar styleToolbar = new JToolBar();

    // The bold style toggle button.
    LocalizedToggleButton boldButton;

    LocalizedToggleButton strikeThroughButton;

    // The italic-style toggle button.
    LocalizedToggleButton italicButton;

    // The underlined-style toggle button.
    LocalizedToggleButton underlineButton;

    LocalizedToggleButton subscriptButton;

    LocalizedToggleButton superscriptButton;

    LocalizedLabel styleLabel = new LocalizedLabel( "fontEditorStyleLabel" );

    LocalizedLabel alignmentLabel = new LocalizedLabel( "TextBoxEditorAlignmentLabel" );

    /**
     * This is a counter rather than a flag so nested updateComponents calls stay guarded until the
     * outermost call finishes. Every increment must be matched by a decrement, or all button
     * clicks will be ignored from then on.
     */
    int isAdjusting = 0;

    // A Runnable that updates the components of this editor.
    Runnable updateRunnable = new Runnable() {
        public void run() {
            updateComponents();
        }
    };

    // This is the ItemListener that responds to changes to the toggle
    // buttons.
    ItemListener itemListener = new ItemListener() {

        // This is the method that is called when a toggle button shown in this style bar has now become selected or deselected. In response,
        // the matching style is applied to the targeted text objects. While this editor is updating its own button states
        // (<code>isAdjusting</code> is positive), this method does nothing.
        public void itemStateChanged( ItemEvent e ) {
            // Setting a button's selection from code also fires itemStateChanged. Without this
            // guard, refreshing the buttons would rewrite the style of every target.
            if ( isAdjusting > 0 ) {
                return;
            }
            else if ( e.getSource() == boldButton ) {
                boolean b = boldButton.isSelected();
                // The targets are fetched again at click time, so the style goes to whatever
                // getHasTexts returns now, not to what it returned at the last refresh.
                setFontBold( getHasTexts(), b );
            }
            else if ( e.getSource() == italicButton ) {
                boolean b = italicButton.isSelected();
                setFontItalic( getHasTexts(), b );
            }
            else if ( e.getSource() == underlineButton ) {
                boolean b = underlineButton.isSelected();
                setFontUnderline( getHasTexts(), b );
            }
            else if ( e.getSource() == strikeThroughButton ) {
                boolean b = strikeThroughButton.isSelected();
                setFontStrikeThrough( getHasTexts(), b );
            }
            else if ( e.getSource() == subscriptButton ) {
                boolean b = subscriptButton.isSelected();
                setFontSubscript( getHasTexts(), b );
            }
            else if ( e.getSource() == superscriptButton ) {
                boolean b = superscriptButton.isSelected();
                setFontSuperscript( getHasTexts(), b );
            }
        }
    };

    /**
     * These are the fallbacks used when the roaming preferences exist but hold no entry for a key.
     * When the roaming preferences are null, the Supported methods return false whatever these
     * say.
     */
    protected static boolean includeStrikethroughDefault = false;

    protected static boolean includeSubscriptDefault = true;

    protected static boolean includeSuperscriptDefault = true;

    SelectionModel selectionModel;

    DocumentManager docManager;

    public BasicTextStyleEditor( ApplicationFrame frame ) {
        super( frame );
        docManager = frame.getDocumentManager();
        this.selectionModel = frame.getSelectionModel();

        // Here, we create buttons for the bold, italic, underline, strikethrough, subscript, and superscript settings.
        boldButton = new LocalizedToggleButton( boldIcon );
        subscriptButton = new LocalizedToggleButton( subscriptIcon );
        superscriptButton = new LocalizedToggleButton( superscriptIcon );
        strikeThroughButton = new LocalizedToggleButton( strikeThroughIcon );
        italicButton = new LocalizedToggleButton( italicIcon );
        underlineButton = new LocalizedToggleButton( underlineIcon );
        // All six buttons get the same UI and transparency so they look the same whichever of the
        // optional ones end up shown.
        boldButton.setUI( new EmptyButtonUI( true ) );
        subscriptButton.setUI( new EmptyButtonUI( true ) );
        superscriptButton.setUI( new EmptyButtonUI( true ) );
        strikeThroughButton.setUI( new EmptyButtonUI( true ) );
        italicButton.setUI( new EmptyButtonUI( true ) );
        underlineButton.setUI( new EmptyButtonUI( true ) );

        boldButton.setOpaque( false );
        subscriptButton.setOpaque( false );
        superscriptButton.setOpaque( false );
        strikeThroughButton.setOpaque( false );
        italicButton.setOpaque( false );
        underlineButton.setOpaque( false );

        boldButton.setToolTipText( new LocalizedString.Basic( "fontEditor.BoldTip" ) );
        subscriptButton.setToolTipText( new LocalizedString.Basic( "fontEditor.SubscriptTip" ) );
        superscriptButton.setToolTipText( new LocalizedString.Basic( "fontEditor.SuperscriptTip" ) );
        strikeThroughButton.setToolTipText( new LocalizedString.Basic( "fontEditor.StrikeThroughTip" ) );
        italicButton.setToolTipText( new LocalizedString.Basic( "fontEditor.ItalicTip" ) );
        underlineButton.setToolTipText( new LocalizedString.Basic( "fontEditor.UnderlineTip" ) );

        boldButton.addItemListener( itemListener );
        subscriptButton.addItemListener( itemListener );
        superscriptButton.addItemListener( itemListener );
        strikeThroughButton.addItemListener( itemListener );
        italicButton.addItemListener( itemListener );
        underlineButton.addItemListener( itemListener );

        styleToolbar.setFloatable( false );
        styleToolbar.setRequestFocusEnabled( false );
        styleToolbar.add( boldButton );
        styleToolbar.add( italicButton );
        styleToolbar.add( underlineButton );
        // Whether each optional button is added is decided only once, here. A preference changed
        // after construction does not add or remove it. A button that is left out is still
        // listened to and still updated by updateComponents.
        if ( isStrikeThroughEnabled() ) {
            styleToolbar.add( strikeThroughButton );
        }
        if ( isSubscriptEnabled() ) {
            styleToolbar.add( subscriptButton );
        }
        if ( isSuperscriptEnabled() ) {
            styleToolbar.add( superscriptButton );
        }
    }

    /**
     * Checks if the strikethrough button should be present in this editor. By default this follows {@link #isStrikeThroughSupported()}.
     * 
     * @return <code>true</code> if strikethrough is enabled
     */
    public boolean isStrikeThroughEnabled() {
        return isStrikeThroughSupported();
    }

    /**
     * Checks if the subscript button should be present in this editor. By default this follows {@link #isSubscriptSupported()}.
     * 
     * @return <code>true</code> if subscripts are enabled
     */
    public boolean isSubscriptEnabled() {
        return isSubscriptSupported();
    }

    /**
     * Checks if the superscript button should be present in this editor. By default this follows {@link #isSuperscriptSupported()}.
     * 
     * @return <code>true</code> if superscripts are enabled
     */
    public boolean isSuperscriptEnabled() {
        return isSuperscriptSupported();
    }

    /**
     * Checks if strikethrough styles are supported, as configured in the roaming preferences.
     * 
     * @return <code>true</code> if strikethrough styles are supported; <code>false</code> if no roaming preferences are available
     */
    public static boolean isStrikeThroughSupported() {
        // Without roaming preferences the optional style buttons are always left out, whatever the
        // default fields say.
        if ( PreferenceManager.roaming == null ) {
            return false;
        }
        return PreferenceManager.roaming.getBoolean( "styleButtons.strikeThrough", includeStrikethroughDefault );
    }

    /**
     * Checks if subscripts are supported, as configured in the roaming preferences.
     * 
     * @return <code>true</code> if subscripts are supported; <code>false</code> if no roaming preferences are available
     */
    public static boolean isSubscriptSupported() {
        if ( PreferenceManager.roaming == null ) {
            return false;
        }
        return PreferenceManager.roaming.getBoolean( "styleButtons.subscript", includeSubscriptDefault );
    }

    /**
     * Checks if superscripts are supported, as configured in the roaming preferences.
     * 
     * @return <code>true</code> if superscripts are supported; <code>false</code> if no roaming preferences are available
     */
    public static boolean isSuperscriptSupported() {
        if ( PreferenceManager.roaming == null ) {
            return false;
        }
        return PreferenceManager.roaming.getBoolean( "styleButtons.superscript", includeSuperscriptDefault );
    }

    /**
     * Gets the label for the tool bar containing the text-style buttons (except for justification) such as the bold and italic toggle button and the underline
     * button.
     * 
     * @return the label for the tool bar containing the text-style controls
     */
    public LocalizedLabel getStyleLabel() {
        return styleLabel;
    }

    /**
     * Gets the label shown with the alignment controls.
     * 
     * @return the alignment label
     */
    public LocalizedLabel getAlignmentLabel() {
        return alignmentLabel;
    }

    /**
     * Gets the justification tool bar.
     * 
     * @return the alignment tool bar
     */
    public JToolBar getAlignmentToolbar() {
        // Must choose the same bar that updateComponents makes visible. Otherwise the caller gets
        // a hidden tool bar.
        if ( isAlignmentOnSeparateRow() ) {
            return alignmentToolbarLower;
        }
        else {
            return alignmentToolbarUpper;
        }
    }

    /**
     * Gets the styling toolbar. This tool bar will contain buttons for bold, italic, underline, and, if enabled, strikethrough,
     * superscript, and subscript.
     * 
     * @return the styling toolbar
     */
    public JToolBar getStyleToolbar() {
        return styleToolbar;
    }

    /**
     * This editor adds no menu items.
     */
    @Override
    public void updateObjectMenu( JMenu menu ) {
    }

    // This method is responsible for ensuring that all components shown in
    // this
    // editor agree with whatever they are supposed to be showing.
    @Override
    public void updateComponents() {
        // Settings are refreshed first so that getAlignment and getHasTexts below read current
        // values.
        updateSettings();

        // Here, we ensure that the alignment buttons show the same text justification setting as those GUI objects being targeted by this editor.
        isAdjusting += 1;
        alignmentToolbarUpper.updateComponents();
        alignmentToolbarLower.updateComponents();

        // Now, we already know what HasText objects are being targeted, so in response this code
        // obtains the font styles from each one. Using this information, the style buttons
        // are updated to reflect the state of the targets.
        // If any type of character styling is consistent across all the GUI targets, then the appropriate
        // button will be set to selected. Otherwise, the button will be deselected.
        HasText[] textList = getHasTexts();
        // Each flag starts true and is cleared by the first target that lacks the style. With an
        // empty target list every style button therefore ends up selected. Example: for two
        // targets where only the first is bold, allBold ends false.
        boolean allBold = true;
        boolean allItalic = true;
        boolean allUnderline = true;
        boolean allStrikeThrough = true;
        boolean allSubscript = true;
        boolean allSuperscript = true;
        for ( int i = 0; i < textList.length; i++ ) {

            // If the loop hasn't eliminated a given style yet, we'll check that style to see if it should still be considered "on."
            final HasText font = textList[i];
            // Once a style is ruled out, later targets are not asked about it.
            if ( allBold ) {
                allBold = font.getFont().isBold();
            }
            if ( allItalic ) {
                allItalic = font.getFont().isItalic();
            }
            if ( allUnderline ) {
                // The true argument is passed through as is; what it changes is decided by
                // HasText.
                allUnderline = font.isFontUnderline( true );
            }
            if ( allStrikeThrough ) {
                allStrikeThrough = font.isFontStrikeThrough();
            }
            if ( allSubscript ) {
                allSubscript = font.isFontSubscript();
            }
            if ( allSuperscript ) {
                allSuperscript = font.isFontSuperscript();
            }
        }

        // All styles are updated by now. We can select the buttons for those styles, if so indicated.
        boldButton.setSelected( allBold );
        italicButton.setSelected( allItalic );
        underlineButton.setSelected( allUnderline );
        strikeThroughButton.setSelected( allStrikeThrough );
        subscriptButton.setSelected( allSubscript );
        superscriptButton.setSelected( allSuperscript );

        // Now we show or hide the alignment toolbars based on whether or not we want everything on one row,
        final boolean useTwoRows = isAlignmentOnSeparateRow();
        // Exactly one alignment bar is visible. The alignment label shows only in the two-row
        // layout, because in one row the bar sits next to the style label.
        alignmentToolbarUpper.setVisible( !useTwoRows );
        alignmentToolbarLower.setVisible( useTwoRows );
        alignmentLabel.setVisible( useTwoRows );
        isAdjusting -= 1;
    }

    /**
     * Always true here, so the lower bar is the one in use. A subclass can return false to put
     * alignment on the style row.
     */
    protected boolean isAlignmentOnSeparateRow() {
        return true;
    }

    /**
     * Gets the components used for manipulating text. This method gets both a label and the tool bar containing the controls for setting bold, italic,
     * underline, etc.
     * 
     * @return the label and tool bar
     */
    @Override
    public JComponent[][] getComponents() {
        // Both alignment bars are always returned. Visibility, set in updateComponents, decides
        // which one is seen.
        return new JComponent[][] { { styleLabel, styleToolbar, alignmentToolbarUpper },
                { alignmentLabel, alignmentToolbarLower } };
    }

    /**
     * Determines whether this editor applies to the given objects. Scroll panes and text bubbles in the array are replaced by the text
     * objects they contain.
     * 
     * @param array
     *            the objects to manipulate
     */
    @Override
    protected boolean postEvent( HasText[] array ) {
        boolean containsText = false;
        for ( int i = 0; i < array.length; i++ ) {
            // A scroll pane whose first child is text is swapped for that child, in the caller's
            // array. The caller therefore sees the replaced elements after this returns.
            if ( array[i] instanceof VisualScrollPane && ( (VisualScrollPane) array[i] ).getChildAt( 0 ) instanceof HasText ) {
                array[i] = (HasText) ( (VisualScrollPane) array[i] ).getChildAt( 0 );
            }
            if ( VisualMemberUtils.isTextBubble( array[i] ) ) {
                array[i] = VisualMemberUtils.getTextBox( (VisualMember) array[i] );
            }

            // A group makes the editor apply at once, before any later elements are looked at or
            // swapped.
            if ( array[i] instanceof VisualGroup ) {
                return true;
            }
            if ( array[i] instanceof VisualTextBox ) {
                containsText = true;
                final VisualTextBox t = (VisualTextBox) array[i];
                // A text box that is not being edited counts as a target on its own. One being
                // edited counts only when its selection end is not -1.
                if ( !t.isEditing() ) {
                    return true;
                }
                // If a selection range exists, this code returns true.
                if ( t.isEditing() && ( t.getSelection()[1] != -1 ) ) {
                    return true;
                }
            }
        }
        // Text boxes being edited with no selection defer to the user preference. Arrays with no
        // text box and no group give false, and so does an empty array.
        if ( containsText ) {
            return TextSelectionPreference.get();
        }
        else {
            return false;
        }
    }
}
