/*
 * Modal dialog that wraps an ExportDocPanel with an OK/Cancel footer. The buttons are relabelled
 * Export and Cancel, and their clicks go to action listeners supplied by the panel, so the dialog
 * itself holds no export logic.
 */
package com.t4l.export;

import com.t4l.swing.DialogFooter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class ExportDocDialog extends JDialog {

	/**
     * Serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Escape is set to trigger the cancel option.
     */
    DialogFooter footer = DialogFooter.createDialogFooter(
    	DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL );
	    
	ExportDocPanel panel;
	
	public ExportDocDialog( ExportDocPanel panel ) {
		// Owned by the panel's application frame and modal, so while it is shown, input to the
		// frame is blocked.
		super( panel.appFrame, Strings.Get("PixieExportDialog.dialogTitle"), true ); // modal
		this.panel = panel;
		getContentPane().setLayout( new GridBagLayout() );
		
        
        GridBagConstraints c = new GridBagConstraints();
		
	    c.gridx = 0; c.gridy = 0;
	    c.weightx = 1; c.weighty = 1;
	    c.fill = GridBagConstraints.BOTH;
	    // The panel fills the only content-pane cell with an 8-pixel margin and takes all extra
	    // space.
	    c.insets = new Insets( 8, 8, 8, 8 );
	    getContentPane().add( panel, c );
	    
	    c.weighty = 1;
	    
	    // The filler and the footer are added to the panel itself, one column right of and below
	    // the origin, with no bottom or right inset.
	    c.insets.bottom = 0; c.insets.right = 0; // make it easy to glue together
	    
	    c.gridx++; c.gridy++;
	    JPanel fluff = new JPanel();
	    fluff.setOpaque(false);
	    panel.add(fluff,c);
	    
	    c.gridy++; c.weighty=0;
	    
	    c.gridy++;
	    
        c.anchor = GridBagConstraints.SOUTHEAST;
        
        panel.add( footer, c );
	
		footer.getButton(DialogFooter.CANCEL_OPTION).setText( Strings.Get("Cancel") );	
		footer.getButton(DialogFooter.OK_OPTION).setText( Strings.Get("Export") );
		// Export and Cancel delegate to listeners obtained from the panel.
		footer.getButton(DialogFooter.OK_OPTION).addActionListener(panel.getSaveActionListener());
		footer.getButton(DialogFooter.CANCEL_OPTION).addActionListener(panel.getCancelActionListener());
	}
}
