/*
 * Swing panel that converts each readable image in a chosen source folder into a chosen format in
 * a destination folder, resizing each image through the options panel. The two folder panels
 * notify folderListener, which enables the convert button only when both folders are set, and
 * pressing that button runs convert() on a new thread. convert() scans the folder, asks once
 * whether to overwrite existing output files, then converts file by file through
 * convert(File,File,boolean), updating a progress card shown in place of the size options. The
 * cancelled and running flags are shared between that worker thread and the button handler: while
 * running, cancel() stops the loop at the next file, and while idle it hides the window.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleBatchConverter extends JPanel implements Localizable {
	
	// 	constants for returning from showWarningDialog()
	int CANCEL = 0;
	/**
	 * convert() compares the dialog result only with CANCEL; any other value, REPLACE here, lets
	 * it go on and overwrite the conflicting files.
	 */
	int REPLACE = 2;
	
	// the components that appear in this panel
	ProgressPanel progressPanel = new ProgressPanel();
	JLabel welcomeLabel = new MinimumWidthLabel();
	
	FolderPanel sourcePanel = new FolderPanel("source", true);
	FolderPanel destPanel = new FolderPanel("dest", false);

	JButton convertButton = new JButton();
	JButton cancelButton = new JButton();
	JButton closeButton = new JButton();
	
    // the image toolkit editors used for saving gif's and jpg's
	JpegImageToolkitEditor jpegToolkitEditor = new JpegImageToolkitEditor(true,true);
	GifImageToolkitEditor gifToolkitEditor = new GifImageToolkitEditor(true,false,true);

    // the panel that contains miscellaneous options
	OptionsPanel optionsPanel = new OptionsPanel(jpegToolkitEditor,gifToolkitEditor);

    /**
     * Detecting when the dest or source folder is changed in the panels.
     * The convert button is only enabled when both folders are set.
     */
    ChangeListener folderListener = new ChangeListener() {
        public void stateChanged ( ChangeEvent e ) {
            // The event is never read, so the constructor can call this with null to set the
            // button's initial state.
            boolean canRun = sourcePanel.getFolder() != null && destPanel.getFolder() != null;
            convertButton.setEnabled(canRun);
        }
    };

    /**
     * Cancel and close call cancel(); convert starts the conversion
     * on a new thread.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed ( ActionEvent e ) {
        	Object src = e.getSource();
        	if(src == cancelButton || src == closeButton)
        		cancel();
        	else if(src == convertButton) {
        		// The conversion runs off the event thread so the window keeps responding and the
        		// cancel button can set the cancelled flag while files are being written.
        		Thread thread = new Thread(){
						public void run () {
							convert();
						}
					};
        		thread.start();
        	}
        }
    };
	
    /**
     * Optional welcome text; when null, updateLocale uses the "welcome" string instead.
     */
    LocalizedString welcomeString;
	
	public SimpleBatchConverter() {
	    this(null);
	}
	
	public SimpleBatchConverter(LocalizedString welcomeString) {
		super(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
        this.welcomeString = welcomeString;
	    jpegToolkitEditor.setDescriptionVisible(false);
	    gifToolkitEditor.setDescriptionVisible(false);

		GridBagConstraints c = new GridBagConstraints();
		sourcePanel.addChangeListener(folderListener);
		destPanel.addChangeListener(folderListener);
				
        // welcome label:
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1f;
		c.weighty = 0f;
		c.insets = new Insets(15,5,5,5);
		add(welcomeLabel,c);

        // separator:
		c.gridy ++;
		c.insets = new Insets(5,5,5,5);
		add(new JSeparator(JSeparator.HORIZONTAL),c);
			
        // source panel:
		c.gridy ++;
		add(sourcePanel,c);
		
        // separator:
		c.gridy ++;

		add(new JSeparator(JSeparator.HORIZONTAL),c);
		
        // dest panel:
		c.gridy ++;
		add(destPanel,c);

        // separator:
		c.gridy ++;

		add(new JSeparator(JSeparator.HORIZONTAL),c);

        // options panel:
		c.gridy ++;
		add(optionsPanel,c);
        
        // The progress panel becomes one more card in the options panel's card layout under the
        // name "progress", which convert() shows by that name while it works.
        optionsPanel.sizeOptionsPanel.add(progressPanel,"progress");
        optionsPanel.cardLayout.addLayoutComponent(progressPanel,"progress");

		c.gridy ++;
        JPanel buttonRow = new JPanel(new GridBagLayout());
		add(buttonRow,c);
		{
			c.gridx = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			// This empty panel takes all spare width (weightx 1) and pushes the buttons to the
			// right; the earlier weightx and fill values are overwritten before this add.
			buttonRow.add(new JPanel(),c);
			c.gridx ++;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(0,0,0,0);
			// Cancel and close share one grid cell, and setControlsEnabled keeps only one of them
			// visible at a time.
			buttonRow.add(cancelButton,c);
			buttonRow.add(closeButton,c);
			c.gridx ++;
			buttonRow.add(convertButton,c);
		}
		
		// Sets the convert button's starting state from whatever folders the panels already hold.
		folderListener.stateChanged(null);
		optionsPanel.updateCurrentOptions();
		
		convertButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		closeButton.addActionListener(actionListener);
		// Close shows while idle, and cancel appears only during a conversion.
		cancelButton.setVisible(false);
		updateLocale(null);
	}
	
	private boolean cancelled = false;
	/**
	 * Both the cancel and close buttons come here. While running, only the flag is set and the
	 * worker stops before its next file; while idle, the window holding this panel is hidden.
	 */
	public void cancel() {
		cancelled = true;
		if(!running) {
		    Window window = SwingUtilities.getWindowAncestor(this);
		    window.setVisible(false);
		}
	}

	/**
	 * The scanning text is resolved once when the panel is built, while the converting text is
	 * looked up per file with the file name as its argument.
	 */
	private final String scanningLabel = Strings.Get("scanningLabel");
	private final String convertingKey = "convertingLabel";
	private boolean running = false;
	/**
	 * Makes three passes over the folder listing: it marks the convertible files, collects
	 * existing targets that would be overwritten, then converts. A UserCancelledException, thrown
	 * from the warning dialog or the cancel check, ends the work with no message, and the controls
	 * are then enabled again.
	 */
	public void convert() {
		cancelled = false;
		running = true;
		setControlsEnabled(false);
	  	try {
	    	progressPanel.setText(scanningLabel);
	    	progressPanel.setIndeterminate(true);
			optionsPanel.cardLayout.show(optionsPanel.sizeOptionsPanel,"progress");
	    	File sourceFolder = sourcePanel.getFolder();
	    	File[] files = sourceFolder.listFiles();
	    	File dest = destPanel.getFolder();
	    	// The output suffix is the chosen type in lower case, with "pict" shortened to "pct";
	    	// for example, a type of "JPG" gives target names ending in ".jpg".
	    	String suffix = optionsPanel.getFileType();
	    	if(suffix != null) {
	    		suffix = suffix.toLowerCase();
	    	}
	    	if(suffix.equalsIgnoreCase("pict")) {
	    		suffix = "pct";
	    	}
	    	Vector conflictingFiles = new Vector();
	    	boolean[] convertible = new boolean[files.length];
	    	int visiblefiles_count = 0;
	    	for(int index = 0; index < files.length; index++) {
	    		String type = MiscIO.getFileType(files[index],true);

	    		// A file counts only if it is neither hidden nor a directory and either
	    		// ImageUtilities can read its type or the visual package toolkit accepts it. The
	    		// flags are stored so that both later passes reuse them.
	    		convertible[index] = !files[index].isHidden() &&
					!files[index].isDirectory() &&
					(ImageUtilities.supportsReadingFileType(type) ||
					VisualPackageImageToolkit.accepts(files[index]));
	    		if(convertible[index]) {
	    			visiblefiles_count ++;
	    		}
	    	}
	    	// An empty result only shows an error; the passes below then find no file to convert.
	    	if(visiblefiles_count == 0) {
	    	    MessageDialog.showErrorDialog(this,Strings.Get("batchconverter_folderempty"));
	    	}
	    
	    	for(int index = 0; index < files.length; index++) {
	    		if(convertible[index]) {
	    			String filename = MiscIO.getFileNameWithoutSuffix(files[index]);
	    			// The target is the source name without its suffix plus the new suffix, so
	    			// scan.png becomes scan.jpg in the destination, and sources that differ only
	    			// by suffix share one target.
	    			File newFile = new File(dest,filename + "." + suffix);
	    			if(newFile.exists()) {
	    				conflictingFiles.add(newFile);
	    			}
	    		}
	    	}
	    	// One dialog covers every conflict: cancelling stops before any file is written, and
	    	// confirming lets each listed file be overwritten.
	    	if(conflictingFiles.size() > 0) {
	    		int choice = showWarningDialog();
	    		if(choice == CANCEL) {
	    			throw new UserCancelledException();
	    		}
	    	}
	
	    	progressPanel.setIndeterminate(false);
	    	// The maximum is the full listing count and the value is the listing index, so skipped
	    	// files still move the bar.
	    	progressPanel.setMaximum(files.length);
	    	for(int index = 0; index < files.length; index++) {
	    		// Checked once per file, so a cancel takes effect only after the current file is
	    		// finished.
	    		if(cancelled) {
	    			throw new UserCancelledException();
	    		}
	    		MiscIO.getFileType(files[index],false);
	    		if(convertible[index]) {
	    			String filename = MiscIO.getFileNameWithoutSuffix(files[index]);
	    			progressPanel.setText(Strings.Get(convertingKey,filename));
	    			progressPanel.setValue(index);
	    			try {
	    				File newFile = new File(dest,filename + "." + suffix);
	    				if(newFile.exists()) {
	    					// remove() both tests membership and uses up the entry, so only a file
	    					// that existed during the scan and was approved is overwritten; a
	    					// target not in the list gets a numbered name instead.
	    					boolean replaceExisting = conflictingFiles.remove(newFile);
	    					if(replaceExisting) {
	    						convert(files[index],newFile,true);
	    					} else {
	    						convert(files[index],newFile,false);
	    					}
	    				} else {
	    					convert(files[index],newFile,false);
	    				}
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}
		} catch(UserCancelledException e) {
		} finally {
			// running is cleared even after a cancel, so a later cancel() hides the window again.
			running = false;
		}
		optionsPanel.updateCurrentOptions();
		setControlsEnabled(true);
	}

	/**
	 * Fallback reader for files that ImageUtilities cannot decode.
	 */
	VisualPackageImageToolkit extraToolkit = new VisualPackageImageToolkit();
    
    /**
     * Copy and convert the image at <code>original</code> to the <code>newFile</code>,
     * overwriting <code>newFile</code> if <code>replace</code> is true. If
     * <code>replace</code> is false and <code>newFile</code> already exists, it
     * adds a number to <code>newFile</code>'s name until the name is unused.
     * Then proceeds to convert <code>original</code> to the new file.
     * - the image will be resized based on the options panel
     */
    public void convert(File original, File newFile, boolean replace) throws Exception {
	   	// The suffix chooses the writer and the jpeg or gif settings; for any other suffix the
	   	// settings stay null.
	   	String suffix = MiscIO.getSuffix(newFile).toLowerCase();
	
		// Numbering starts at 2 and keeps the suffix: if photo.jpg is taken, it tries "photo
		// 2.jpg", then "photo 3.jpg", and so on until a name is free.
		if(newFile.exists() && !replace) {
			String name = MiscIO.getFileNameWithoutSuffix(newFile.getName());
			int ctr = 2;
	        while(newFile.exists()) {
	        	newFile = new File(newFile.getParentFile(),name + " " + ctr + "." + suffix);
	        	ctr++;
	        }
	    }
        BufferedImage image = null;
        BufferedImage resized = null;
        try {
	    	// If ImageUtilities returns null, the visual package toolkit is tried; if that is null
	    	// too, the file is skipped and nothing is written.
	    	image = ImageUtilities.createBufferedImage(original);
	    	if(image == null) {
	    		image = (BufferedImage) extraToolkit.createImage(original,null);
	    		if(image == null)
	    			return;
	    	}  		
	        // A null result from resize writes nothing.
	        resized = optionsPanel.resize(image);
	        if(resized != null) {
                Map settings = null;
                if(suffix.equalsIgnoreCase("jpg")) {
                	settings = jpegToolkitEditor.getSettings();
                } else if(suffix.equalsIgnoreCase("gif")) {
                	settings = gifToolkitEditor.getSettings();
                }
	            ImageUtilities.writeImage(resized,newFile,suffix,settings);
	        }
        } finally {
        	// The identity test keeps one buffer from being checked in twice when resize returned
        	// its input. Both buffers go back to ImageUtilities even when reading or writing
        	// throws.
        	if(image != resized && resized != null) {
        		ImageUtilities.checkinImage(resized);
        	}
        	if(image != null) {
        		ImageUtilities.checkinImage(image);
        	}
        	System.out.println("SimpleBatchConverter running gc");
        	long start = System.currentTimeMillis();
        	// A full garbage collection runs after every file, and its time is logged to standard
        	// output.
        	System.gc();
        	System.out.println("cleanMemory: " + (System.currentTimeMillis()-start) + "ms");
        }
	}

    /**
     * Enable or disable the folder panels, the options panel, the convert button
     * and the welcome label, and swap the cancel and close buttons.
     */
    protected void setControlsEnabled(boolean value) {
    	convertButton.setEnabled(value);
    	destPanel.setEnabled(value);
    	sourcePanel.setEnabled(value);
        optionsPanel.setEnabled(value);
    	welcomeLabel.setEnabled(value);
    	optionsPanel.setEnabled(value);
    	if(value == true) {
    		cancelButton.setVisible(false);
    		closeButton.setVisible(true);
    	} else {
    		cancelButton.setVisible(true);
        	closeButton.setVisible(false);
    	}
    }
	
	/**
	 * Sets up the session, image utilities, look and feel and preferences before it builds the
	 * panel, then shows the panel in a fixed-size frame.
	 */
	public static void main(String[] args) {
		SessionManager.initialize("Blue Armadillo",1.0f,true);
		ImageUtilities.initialize();
		setLookAndFeel();	
		PreferenceManager.initialize("Blue Armadillo.pref","sysclock.cfg");
		
        JFrame frame = new JFrame() {
			// The close button and cancel() hide the window, and through this override hiding the
			// frame ends the program.
			public void hide() { System.exit(0); }
        };
        frame.getContentPane().add(new SimpleBatchConverter());
        frame.pack();
        frame.setTitle(Strings.Get("windowName"));
        frame.setResizable(false);
        show(frame);
	}
    
    /**
     * Centers by rounding half the spare space: a 400x300 window on a 1280x800 screen goes to
     * (440, 250). The size is read before pack(), so callers pack first.
     */
    public static void show(Window w) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = w.getSize();
		Point p = new Point((int) ((screenSize.width - windowSize.width) * .5f + .5f),
			(int) ((screenSize.height - windowSize.height) * .5f + .5f));
		w.setLocation(p.x, p.y);
		w.pack();
		w.setVisible(true);
    }
	
    /**
     * The dialog is modal, so show() blocks and this returns only after the dialog is hidden. Each
     * time the dialog is activated, any folder that no longer exists on disk is cleared from its
     * panel.
     */
    public static JDialog makeDialog(Frame owner, String titleName, LocalizedString welcomeText) {
        JDialog dialog = new JDialog(owner,titleName,true);
        SimpleBatchConverter sbc = new SimpleBatchConverter(welcomeText);
        dialog.getContentPane().add(sbc);
        dialog.addWindowListener(new WindowListener() {
            public void windowDeactivated(WindowEvent e) {}
            public void windowClosed(WindowEvent e) {}
            public void windowClosing(WindowEvent e) {}
            public void windowOpened(WindowEvent e) {}
            public void windowActivated(WindowEvent e) {
                if(sbc.sourcePanel.getFolder() != null && !sbc.sourcePanel.getFolder().exists()) {
                    sbc.sourcePanel.setFolder(null);
                }
                if(sbc.destPanel.getFolder() != null && !sbc.destPanel.getFolder().exists()) {
                    sbc.destPanel.setFolder(null);
                }

            }
            public void windowDeiconified(WindowEvent e) {}
            public void windowIconified(WindowEvent e) {}
        });
        dialog.pack();
        dialog.setResizable(false);
        show(dialog);
        return dialog;
    }
    
    /**
     * Attempt to use the systems look and feel instead of the java one.
     */
	private static void setLookAndFeel() {
		// Any failure, even a missing class, is only logged, and Swing keeps its default look.
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e) {
			System.err.println("SimpleBatchConverter: Couldn't use the system look and feel: " + e);
		}
	}
    
    /**
     * @return either this SimpleBatchConverter's parent,
     * or its parent's parent, or... frame, or null.
     */
    private Frame getFrame() {
        // Starts at the nearest window and follows the owners, so for a dialog from makeDialog it
        // returns the owner frame; it returns null when no Frame is found.
        for(Window w = SwingUtilities.getWindowAncestor(this) ; w != null ; w = w.getOwner()) {
            if(w instanceof Frame) {
                return (Frame) w;
            }
        }
        return null;
    }

    
	private final String warningDialogName = Strings.Get("warningDialogName");
	

	private final String question = Strings.Get("conflictingDialog");
	
	public int showWarningDialog () {
	    // Option index 1 maps to REPLACE and every other result maps to CANCEL.
	    int choice = MessageDialog.showWarningDialog(getFrame(),question,warningDialogName,MessageDialog.CANCEL_OK_OPTIONS);
		if(choice == 1) {
			return REPLACE;
		} else {
			return CANCEL;
		}
	}

    /**
     * Texts are looked up again on each call; the locale is not used here and is only passed on to
     * the sub-panels.
     */
    public void updateLocale ( Locale l ) {
        String welcomeText = Strings.Get("welcome");
        if ( welcomeString != null )
            welcomeText = welcomeString.getLocalizedText();
        String convertText = Strings.Get("convertButton");
        String cancelText = Strings.Get("cancelButton");
        String closeText = Strings.Get("closeButton");
        String originalLabel = Strings.Get("originalLabel");
        String destLabel = Strings.Get("destLabel");
        String originalButtonTip = Strings.Get("originalChooseButtonTip");
        String destButtonTip = Strings.Get("destChooseButtonTip");

        welcomeLabel.setText(welcomeText);
        convertButton.setText(convertText);
        cancelButton.setText(cancelText);
        closeButton.setText(closeText);
        sourcePanel.instructionLabel.setText(originalLabel);
        sourcePanel.changeButton.setToolTipText(originalButtonTip);
        destPanel.instructionLabel.setText(destLabel);
        destPanel.changeButton.setToolTipText(destButtonTip);
        
        optionsPanel.updateLocale(l);
        destPanel.updateLocale(l);
        sourcePanel.updateLocale(l);
    }
}
