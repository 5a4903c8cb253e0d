/*
 * Base for the export formats offered in the export panel: each instance keeps its settings in a
 * properties table and shows them through a common set of size and option widgets. Widget
 * listeners write user edits into the table and then call the subclass's updateControls, which
 * uses updateBasicControls to push table values back into the widgets. The adjustingControls
 * counter breaks that loop: while it is above zero the listeners ignore the events fired by
 * programmatic setValue and setSelected. Width and height fall back to the document's size until
 * set, and the save helpers pick a system or built-in dialog.
 */
package com.t4l.export;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.AccessoryFactory;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.location.LocationPane;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class Exporter implements AccessoryFactory {
    /**
     * Keys into the properties table; the getters below default to the document size, or to false,
     * when a key is absent.
     */
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_DOCUMENT = "document";
    public static final String KEY_CONSTRAIN = "constrain";
    public static final String KEY_AUTOHIDE_CONTROL_BAR = "autohide-control-bar";
    public static final String KEY_RATIO = "ratio";
    public static final String KEY_CUSTOM_SIZE = "custom-size";
    public static final String KEY_HIDE_STUDENT_NAME = "hide-student-name";
	public static final String KEY_PREFERENCES = "preferences";
	public static final String KEY_DESTINATION = "destination";
	public static final String KEY_TASKDESCRIPTION = "taskDescription";
    
    
    // widgets common to all exporter controls
    protected LocalizedLabel sizeLabel = new LocalizedLabel("PixieExportDialog.sizeLabel");
    protected LocalizedLabel widthLabel = new LocalizedLabel("PixieExportDialog.widthLabel");
    protected LocalizedLabel heightLabel = new LocalizedLabel("PixieExportDialog.heightLabel");

    // hidden in the constructor
    protected LocalizedCheckBox constrainCheckbox = new LocalizedCheckBox("PixieExportDialog.constrainCheckbox");

    /**
     * Upper bound of both spinners, read once from roaming preferences with 2000 as default; the
     * ratio logic below also clamps to it.
     */
    private int spinnerMax = PreferenceManager.roaming.getInt("pixieExportDialog.spinner.max", 2000);
    protected LocalizedSpinner widthSpinner = new LocalizedSpinner(new SpinnerNumberModel(1, 1, spinnerMax, 10),
            "PixieExportDialog.widthTip");
    protected LocalizedSpinner heightSpinner = new LocalizedSpinner(new SpinnerNumberModel(1, 1, spinnerMax, 10),
            "PixieExportDialog.heightTip");
    protected LocalizedCheckBox autohideCheckbox = new LocalizedCheckBox("PixieExportDialog.autohideCheckbox");   
    protected LocalizedCheckBox hideStudentNameCheckbox = new LocalizedCheckBox("ExportSubpanel.hideNameCheckBox");   
    protected LocalizedCheckBox customSizeCheckbox = new LocalizedCheckBox("pixieExportDialog.customSizeCheckBox");

	/**
	 * Chooses between the platform file dialogs and the built-in save pane in both dialog helpers;
	 * false by default.
	 */
	private boolean useSystemSaveDialog = false;
    
    /**
     * A counter rather than a flag, so nested guarded sections stay guarded until the outermost
     * one finishes.
     */
    protected int adjustingControls = 0;

    /**
     * Maps each checkbox to its Boolean property and then refreshes all controls; events raised
     * while controls are being adjusted are ignored, so a refresh cannot feed back into the table.
     */
    private ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (adjustingControls > 0)
                return;

            if (e.getSource() == constrainCheckbox) {
                properties.put(KEY_CONSTRAIN, new Boolean(constrainCheckbox.isSelected()));
            } else if(e.getSource() == hideStudentNameCheckbox) {
                properties.put(KEY_HIDE_STUDENT_NAME, new Boolean(hideStudentNameCheckbox.isSelected()));
                
            } else if(e.getSource() == autohideCheckbox) {
                properties.put(KEY_AUTOHIDE_CONTROL_BAR, new Boolean(autohideCheckbox.isSelected()));
                
            } else if(e.getSource() == customSizeCheckbox) {
                properties.put(KEY_CUSTOM_SIZE, new Boolean(customSizeCheckbox.isSelected()));
                
            }

            updateControls();
        }
    };

    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            if (adjustingControls > 0)
                return;

            
            // The aspect ratio is computed once from the current size and stored, so later edits
            // keep those proportions until setRatio replaces it. Only an explicit FALSE for
            // constrain turns locking off; a missing value counts as constrained, matching the
            // checkbox default in updateBasicControls.
            double ratio = -1;
            if (properties.get(KEY_RATIO) == null) {
                ratio = ((double) getWidth()) / getHeight();
                properties.put(KEY_RATIO, new Double(ratio));
            } else {
                ratio =  ((Number)properties.get(KEY_RATIO)).doubleValue();
            }

            if(Boolean.FALSE.equals(properties.get(KEY_CONSTRAIN)))
            {
                ratio = -1;
            }

                       
            
            
            // With locking on, the other dimension follows and is clamped to spinnerMax, which
            // then pulls this one back. Example: ratio 0.5 and width 1500 give height (int)(3000 +
            // .5) = 3000, clamped to 2000, so width becomes (int)(0.5 * 2000 + .5) = 1000.
            if (e.getSource() == widthSpinner) {
                int width = ((Number)widthSpinner.getValue()).intValue();

                if (ratio != -1) {
                    int newHeight = (int) (width / ratio + .5);
                    if(newHeight > spinnerMax)
                    {
                        newHeight = spinnerMax;
                        //need to shrink width accordingly
                        width = (int)(ratio * newHeight + .5);                        
                    }
                    properties.put(KEY_HEIGHT, new Integer(newHeight));
                }
                properties.put(KEY_WIDTH, width);

            } else if (e.getSource() == heightSpinner) {
                // Same rule in the other direction: at 800 by 600 (ratio 1.333...), a height of
                // 750 gives width (int)(1000.0 + .5) = 1000.
                int height = ((Number)heightSpinner.getValue()).intValue();

                if (ratio != -1) {
                    int newWidth = (int) (ratio * height + .5);
                    if(newWidth > spinnerMax)
                    {
                        newWidth = spinnerMax;
                        //need to shrink height accordingly
                        height = (int)(newWidth / ratio + .5);                        
                    }
                    properties.put(KEY_WIDTH, new Integer(newWidth));
                }
                properties.put(KEY_HEIGHT, height);
            }
            
            updateControls();
        }
    };

    /**
     * Orders localized strings by their own compareTo.
     */
    protected Comparator<LocalizedString.Basic> basicStringComparator = new Comparator<LocalizedString.Basic>() {
        public int compare(LocalizedString.Basic s1, LocalizedString.Basic s2) {
            return s1.compareTo(s2);
        }
    };


    // Maps Strings to various objects
    protected Hashtable<String,Object> properties;

    protected ApplicationFrame appFrame;


    public Exporter(ApplicationFrame appFrame, Hashtable<String,Object> properties) {
        this.properties = properties;
        this.appFrame = appFrame;


        widthSpinner.addChangeListener(changeListener);
        heightSpinner.addChangeListener(changeListener);

        constrainCheckbox.addActionListener(actionListener);
        hideStudentNameCheckbox.addActionListener(actionListener);
        autohideCheckbox.addActionListener(actionListener);
        customSizeCheckbox.addActionListener(actionListener);

        // Hidden here, yet installBasicControls still adds its row, so unless a subclass shows it,
        // locking follows the stored constrain property alone.
        constrainCheckbox.setVisible(false);
    }

    public abstract IOLocation export(Component parent);

    /**
     * The built-in save pane receives this exporter as its accessory factory; subclasses override
     * this method to supply a component for it.
     */
    public JComponent createAccessory(LocationPane savePane) {
        return null;
    }
    
    //opens a save dialog (system or internal), and returns the location to be exported to
    protected IOLocation showSaveFileDialog(JFrame frame, String name, String suffix, File initialDirectory) {
    	String title = Strings.Get("PixieExportDialog.fileDialogTitle");

		IOLocation loc = null; //FileLocation of selected file, or null if cancel was pressed
    	
		// Only an existing directory is registered as the default, so a missing path or a plain
		// file leaves the default unchanged; a cancelled dialog returns null.
		if(useSystemSaveDialog) {
			
	        if(initialDirectory != null && initialDirectory.isDirectory()) {	        	
	        	MiscFileDialog.setDefaultDirectory(title, initialDirectory);
	        }
			File file = MiscFileDialog.saveFileDialog(initialDirectory, frame, title, name, suffix);
			
			if (file == null)
			{
				return null;
			}			
			
			loc = new FileLocation(file);
			
		} else {
			
	        // The built-in pane's result is returned as is.
	        loc = NovelSavePaneUI.showDialog("publishDialog.type", frame,
	        		title,
	        		initialDirectory, name, suffix, this);
	            		
		}
		
		return loc;
	}
    
    //opens a folder dialog (system or internal), and returns the folder to be exported to
    protected IOLocation showSaveFolderDialog(JFrame frame, String name, File initialDirectory) {
    	String title = Strings.Get("PixieExportDialog.fileDialogTitle");

    	IOLocation loc = null;
    	
    	// Same choice as in showSaveFileDialog, but asking for a folder.
    	if(useSystemSaveDialog) {
    		
	        if(initialDirectory != null && initialDirectory.isDirectory()) {	        	
	        	MiscFileDialog.setDefaultDirectory(title, initialDirectory);
	        }
			File file = MiscFileDialog.saveFolderDialog(initialDirectory, frame, title, name);
			
			if (file == null)
			{
				return null;
			}			
	
			loc = new FileLocation(file);
			
		} else {
			
	        loc = NovelSavePaneUI.showFolderDialog("publishDialog.type", frame,
	        		title,
	        		initialDirectory, name, this);
	            		
		}
        
        return loc;
	}

    public abstract String getType();

	public abstract String[] getExportFormats();

    public abstract void install(InspectorLayout cvl);

    public abstract void updateControls();

    protected void updateBasicControls() {
        // Raised for the whole update and lowered in finally, so the spinner and checkbox
        // listeners skip every event fired below, even if an exception escapes.
        adjustingControls++;

        try {
            int width = getWidth();
            int height = getHeight();

            int widthMin = ((Number)((SpinnerNumberModel)(widthSpinner.getModel())).getMinimum()).intValue();
            int widthMax = ((Number)((SpinnerNumberModel)(widthSpinner.getModel())).getMaximum()).intValue();
            int heightMin = ((Number)((SpinnerNumberModel)(heightSpinner.getModel())).getMinimum()).intValue();
            int heightMax = ((Number)((SpinnerNumberModel)(heightSpinner.getModel())).getMaximum()).intValue();
                                    
            // Clamps to the spinner bounds before setValue: for example, a stored width of 5000
            // with maximum 2000 shows 2000, while 0 shows 1. The stored property itself is
            // unchanged.
            int widthValue = Math.min(widthMax, Math.max(width, widthMin));
            int heightValue = Math.min(heightMax, Math.max(height, heightMin));
                       
            boolean customSize = isCustomSizeActive();
            
            // Spinners are editable only in custom-size mode; otherwise they show the document's
            // own size, not any stored width or height.
            if(widthSpinner.isEnabled() != customSize) {
            	widthSpinner.setEnabled(customSize);
            }
            
            if(heightSpinner.isEnabled() != customSize) {
            	heightSpinner.setEnabled(customSize);
            }
            
            if(customSize) {
                widthSpinner.setValue(new Integer(widthValue));
                heightSpinner.setValue(new Integer(heightValue));            	
            } else {
                widthSpinner.setValue(new Integer(getDocument().getWidth()));
                heightSpinner.setValue(new Integer(getDocument().getHeight()));
            }            

            autohideCheckbox.setSelected(isAutohideActive());
            customSizeCheckbox.setSelected(customSize);
            
            // An absent constrain value shows as checked and an absent hide-name value as
            // unchecked, matching how the change listener and isHideStudentName read them.
            Boolean b = (Boolean) properties.get(KEY_CONSTRAIN);
            if (b == null)
                b = Boolean.TRUE;
            constrainCheckbox.setSelected(b.booleanValue());

            b = (Boolean) properties.get(KEY_HIDE_STUDENT_NAME);
            if (b == null)
                b = Boolean.FALSE;
            hideStudentNameCheckbox.setSelected(b.booleanValue());
            
        } finally {
            adjustingControls--;
        }
    }

    public Exportable getDocument() {
        return (Exportable) properties.get(KEY_DOCUMENT);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns the stored width if any, otherwise the document's; the ratio listener relies on this
     * fallback when it first computes the ratio.
     */
    protected int getWidth() {
        Number n = (Number) properties.get(KEY_WIDTH);
        if (n != null) {
            return n.intValue();
        }
        return getDocument().getWidth();
    }

    protected boolean isHideStudentName() {
        Boolean b =  (Boolean) properties.get(KEY_HIDE_STUDENT_NAME);
        if(b != null){
            return b.booleanValue();
        }
        return false;
    }

    protected boolean isAutohideActive() {
        Boolean b =  (Boolean) properties.get(KEY_AUTOHIDE_CONTROL_BAR);
        if(b != null){
            return b.booleanValue();
        }
        return false;
    }

    protected boolean isCustomSizeActive() {
        Boolean b =  (Boolean) properties.get(KEY_CUSTOM_SIZE);
        if(b != null){
            return b.booleanValue();
        }
        return false;
    }

    protected int getHeight() {
        Number n = (Number) properties.get(KEY_HEIGHT);
        if (n != null) {
            return n.intValue();
        }
        return getDocument().getHeight();
    }

    public void setHeight(int height) {
        properties.put(KEY_HEIGHT, height);
    }

    public void setWidth(int width) {
        properties.put(KEY_WIDTH, width);
    }

    public void setRatio(double ratio) {
        properties.put(KEY_RATIO, ratio);
    }
    
    /**
     * Row order fixes the on-screen order; the hide-name row is left out when a subclass returns
     * false below.
     */
    protected void installBasicControls(InspectorLayout layout) {
        layout.addRow(null, customSizeCheckbox, false);
        layout.addRow(widthLabel, widthSpinner, false);
        layout.addRow(heightLabel, heightSpinner, false);
        layout.addRow(null, constrainCheckbox, false);
        layout.addRow(null, autohideCheckbox, false);
        
        if(getShouldShowHideStudentNameCheckbox()) {
            layout.addRow(null, hideStudentNameCheckbox, false);
        }
    }

    protected abstract ExportSettings getExportSettings();

    protected boolean getShouldShowHideStudentNameCheckbox() {
        return true;
    }

	public void setUseSystemSaveDialog(boolean useSystemSaveDialog) {
		this.useSystemSaveDialog = useSystemSaveDialog;
	}
	
	public boolean isUsingSystemSavDialog() {
		return useSystemSaveDialog;
	}
}
