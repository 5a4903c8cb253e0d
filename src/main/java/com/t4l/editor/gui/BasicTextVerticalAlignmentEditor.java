package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextVerticalAlignmentEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * This editor provides a label and a tool bar with the vertical text alignment buttons (top, center, bottom, and optionally justified).
 * 
 */
public class BasicTextVerticalAlignmentEditor extends TextVerticalAlignmentEditor {
    private static ImageIcon topIcon = new ImageIcon( BasicTextVerticalAlignmentEditor.class.getResource( "resources/valign_top.png" ) );
    private static ImageIcon bottomIcon = new ImageIcon( BasicTextVerticalAlignmentEditor.class.getResource( "resources/valign_bottom.png" ) );
    private static ImageIcon centerIcon = new ImageIcon( BasicTextVerticalAlignmentEditor.class.getResource( "resources/valign_center.png" ) );
    private static ImageIcon justifiedIcon = new ImageIcon( BasicTextVerticalAlignmentEditor.class.getResource( "resources/valign_full.png" ) );

    // The label shown next to the vertical alignment tool bar.
    LocalizedLabel label = new LocalizedLabel( "verticalAlignmentLabel" );

    // The button for changing the vertical alignment to top justify.
    LocalizedToggleButton topButton;

    // The button for changing the vertical alignment to center justify.
    LocalizedToggleButton centerButton;

    // The button for changing the vertical alignment to bottom
    // justify.
    LocalizedToggleButton bottomButton;

    // The button for changing the vertical alignment to justify.
    LocalizedToggleButton justifiedButton;

    /**
     * This counter is raised and lowered in updateComponents, but the action listener does not
     * check it. Programmatic setSelected calls do not fire ActionEvents, so no check is needed.
     */
    int adjusting = 0;

    // This is the ActionListener that responds to clicks on the tool bar buttons.
    ActionListener actionListener = new ActionListener() {
        // This method is called when the top, center, bottom, or justified button has been clicked,
        // and applies the matching vertical alignment.
        public void actionPerformed( ActionEvent e ) {
            final Object src = e.getSource();
            // The user has selected the top vertical justification button, so we will change the vertical justification of the targeted text box to top
            // justified.
            if ( src == topButton ) {
                setVerticalTextAlignment( SwingConstants.TOP );
            }
            else if ( src == centerButton ) {
                setVerticalTextAlignment( SwingConstants.CENTER );
            }
            // The user has selected the bottom vertical justification button, so we will change the vertical justification of targeted text box to bottom
            // justified.
            else if ( src == bottomButton ) {
                setVerticalTextAlignment( SwingConstants.BOTTOM );
            }
            // The user has selected the justify button, so the vertical justification of the targeted text box will be changed to justified.
            else if ( src == justifiedButton ) {
                setVerticalTextAlignment( VisualTextBox.ALIGN_VERTICAL_JUSTIFIED );
            }
        }
    };

    // The tool bar that contains the top, center, and bottom vertical justification buttons and, if requested, the justified button.
    JToolBar toolbar;

    // Creates the editor; the justified button is only added to the tool bar if includeJustifyButton is true.
    public BasicTextVerticalAlignmentEditor( ApplicationFrame frame, boolean includeJustifyButton ) {
        super( frame );

        // Here, we create the toolbar controls, one for each vertical alignment mode.
        topButton = new LocalizedToggleButton( topIcon );
        bottomButton = new LocalizedToggleButton( bottomIcon );
        centerButton = new LocalizedToggleButton( centerIcon );
        justifiedButton = new LocalizedToggleButton( justifiedIcon );

        topButton.setToolTipText( new LocalizedString.Basic( "verticalAlignmentTopTip" ) );
        bottomButton.setToolTipText( new LocalizedString.Basic( "verticalAlignmentBottomTip" ) );
        centerButton.setToolTipText( new LocalizedString.Basic( "verticalAlignmentCenterTip" ) );
        justifiedButton.setToolTipText( new LocalizedString.Basic( "verticalAlignmentJustifiedTip" ) );

        // We now create the vertical justification tool bar.
        toolbar = new JToolBar();
        toolbar.setFloatable( false );
        toolbar.add( topButton );
        toolbar.add( centerButton );
        toolbar.add( bottomButton );
        // The justified button is always built, grouped and listened to. When it is left out of
        // the bar it can still show as the selected state in code without appearing.
        if ( includeJustifyButton ) {
            toolbar.add( justifiedButton );
        }
        // The group keeps at most one of the four buttons selected, so selecting one from code
        // clears the others.
        final ButtonGroup bg = new ButtonGroup();
        bg.add( topButton );
        bg.add( centerButton );
        bg.add( justifiedButton );
        bg.add( bottomButton );

        topButton.addActionListener( actionListener );
        bottomButton.addActionListener( actionListener );
        justifiedButton.addActionListener( actionListener );
        centerButton.addActionListener( actionListener );
    }

    /**
     * Gets the components used for manipulating text.
     * 
     * @return the label and tool bar
     */
    @Override
    public JComponent[][] getComponents() {
        return new JComponent[][] { { label, toolbar } };
    }

    /**
     * Gets the placement label.
     * 
     * @return the placement label
     */
    public LocalizedLabel getPlacementLabel() {
        return label;
    }

    /**
     * Gets the placement toolbar.
     * 
     * @return the placement toolbar
     */
    public JToolBar getPlacementToolbar() {
        return toolbar;
    }

    /**
     * User interface update method.
     */
    @Override
    public void updateComponents() {
        adjusting += 1;
        final int alignment = getVerticalTextAlignment();
        // A value other than top, center, bottom or the justified constant leaves the buttons as they were.
        if ( alignment == SwingConstants.CENTER ) {
            centerButton.setSelected( true );
            topButton.setSelected( false );
            bottomButton.setSelected( false );
            justifiedButton.setSelected( false );
        }
        else if ( alignment == VisualTextBox.ALIGN_VERTICAL_JUSTIFIED ) {
            justifiedButton.setSelected( true );
            topButton.setSelected( false );
            bottomButton.setSelected( false );
            centerButton.setSelected( false );
        }
        else if ( alignment == SwingConstants.TOP ) {
            topButton.setSelected( true );
            bottomButton.setSelected( false );
            justifiedButton.setSelected( false );
            centerButton.setSelected( false );
        }
        else if ( alignment == SwingConstants.BOTTOM ) {
            bottomButton.setSelected( true );
            topButton.setSelected( false );
            justifiedButton.setSelected( false );
            centerButton.setSelected( false );
        }
        adjusting -= 1;
    }

}
