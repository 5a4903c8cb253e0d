/*
 * Builds the panel that edits a MergeImage filter. The Browse button opens a file dialog and loads
 * the chosen file into a BufferedImage, using ImageUtilities when it can read the file's type and
 * VisualMemberConverter otherwise. The loaded image is handed to the filter. A slider sets the
 * filter's alpha, but it and its label appear only when showTransparency is true at construction.
 * As in the other editors, the adjustingControls flag stops listener callbacks from re-entering
 * while controls are being set.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.wb.VisualMemberConverter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MergeImageEditor extends ImageFilterEditor {
    
    /**
     * Looked up once, when the editor is created.
     */
    String TRANSPARENCY_LABEL = Strings.Get("MergeImageEditor.TransparencyLabel");
    String BROWSE_BUTTON = Strings.Get("MergeImageEditor.BrowseButton");
    String BROWSE_LABEL = Strings.Get("MergeImageEditor.ChooseFileLabel");
    
    MergeImage filter;
    SimplePanel simplePanel;
    /**
     * Read by the SimplePanel constructor, so it has to be assigned before the panel is built.
     */
    boolean showTransparency = false;
    
    public MergeImageEditor(MergeImage mi) {
        // The one-argument form hides the transparency row.
        this(mi, false);
    }
    
    public MergeImageEditor(MergeImage mi, boolean showTransparency) {
        super(mi);
        filter = mi;
        this.showTransparency = showTransparency;
        simplePanel = new SimplePanel();    
    }
    
    public JPanel getPanel() {
        return simplePanel;
    }
    
    public void updatePanel() {
        simplePanel.updatePanel();
    }
    
    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof MergeImage) {
            this.filter = (MergeImage)filter;
        }
        else {
            throw new IllegalArgumentException(Strings.Get("MergeImageEditor.ImageFilterError") + filter.getName());
        }
    }
    
    
    /**
     * Guard shared by both listeners; it is true while a handler runs or while updatePanel sets
     * the slider.
     */
    boolean adjustingControls = false;
     class SimplePanel extends JPanel {
        FloatSlider slider;
        JButton browseButton;
        /**
         * Handles only the Browse button; other sources fall through and just clear the flag.
         */
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (adjustingControls) {
                    return;
                }
                adjustingControls = true;
                Object obj =  ae.getSource();
                if (obj == browseButton) {
                    FilenameFilter filenamefilter = new CombinedFilenameFilter(Strings.Get("MergeImageEditor.SupportedImages"),
                                                        Tech4Learning.getGraphicFileFilter(),
                                                        ImageUtilities.getFilenameFilter()
                                                        );
                    // Opens the dialog with the combined filter under a single "supported images"
                    // description.
                    File file = MiscFileDialog.openFileDialog(null, browseButton, filenamefilter,
                                           Strings.Get("MergeImageEditor.SupportedImages"));
                    // The flag has to be cleared before this early return; otherwise it would stay
                    // true and every later event would be ignored.
                    if (file == null) {
                        adjustingControls = false;
                        return;
                    }
                    BufferedImage image = null;
                    // The detected file type decides which loader reads the file.
                    String type = MiscIO.getFileType(file, true);
                    if (ImageUtilities.supportsReadingFileType(type)) {
                        image = ImageUtilities.createBufferedImage(file);
                    }
                    else {
                        image = VisualMemberConverter.getBufferedImage(file);
                    }
                    // If loading gives no image, the filter keeps its previous image and nothing
                    // is fired.
                    if (image != null) {
                        filter.setImage(image);
                        // A ChangeEvent is built with the button as source, because listeners
                        // expect change events rather than the ActionEvent.
                        fireChangeListener(new ChangeEvent(obj));
                    }
                }
                adjustingControls = false;
            }
        };
        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                if (adjustingControls) {
                    return;
                }
                adjustingControls = true;
                Object obj = ce.getSource();
                // Unlike the slider listeners in the other editors, this one fires only for its
                // own slider.
                if (obj == slider) {                
                    filter.setAlpha(slider.getFloatValue());
                    fireChangeListener(ce);
                }
                adjustingControls = false;
            }
        };
        
        public void updatePanel() {
            adjustingControls = true;
            // Only alpha is shown in the controls; the loaded image has no control to refresh.
            slider.setFloatValue(filter.getAlpha());
            adjustingControls = false;
        }


        public SimplePanel() {
            super(new GridBagLayout());
            browseButton = new JButton(BROWSE_BUTTON);
            // The slider spans 0 to 1. It is created and kept in sync even when it is not added to
            // the panel.
            slider = new FloatSlider(0f, 1f);
            
            browseButton.setToolTipText(Strings.Get("MergeImageEditor.BrowseButtonTooltip"));
            slider.setToolTipText(Strings.Get("MergeImageEditor.TransparecySliderTooltip"));
            
            browseButton.addActionListener(actionListener);
            slider.addChangeListener(changeListener);
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            // Row 0 holds the label and the button; row 1 holds the transparency label and slider
            // when shown. The button's fill of NONE keeps it at its natural size.
            add(new JLabel(BROWSE_LABEL), c);
            c.gridy++;
            if (showTransparency) {
                add(new JLabel(TRANSPARENCY_LABEL), c);
            }
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = c.NONE;
            c.weightx = 1.0;
            add(browseButton, c);
            
            c.gridy++;
            c.fill = c.BOTH;
            if (showTransparency) {
                add(slider, c);  
            }
            // Filler in row 2, even when row 1 is empty, takes the spare height.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.weighty = 1.0;
            
            add(new JPanel(), c);
        }
    }
   
}
