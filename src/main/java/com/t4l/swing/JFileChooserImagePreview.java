package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IFileChooser;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * JFileChooserImagePreview - A JComponent that implements the PropertyChangeListener
 * interface so it can listen for events coming from a file chooser. It is in 
 * charge of rendering a preview of an image for the user to see while browsing
 * through the types of images a file chooser knows.
 * 
 */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {


  ImageIcon  thumbnail = null;
  File       file = null;

  public static int width = 150;   // Set the size attributes of this widget
  public static int height = 150;
	
	
	private FilenameFilter PREVIEW_FILENAMEFILE;
	
	/**
	 * Built lazily on first use and then reused.
	 */
	private FilenameFilter getPreviewFileFilter() {
		if (PREVIEW_FILENAMEFILE==null)
			PREVIEW_FILENAMEFILE = 
					new CombinedFilenameFilter("Supported Types",
													Tech4Learning.getGraphicImageFileFilter(),
													Tech4Learning.getWBFileFilter(),
													Tech4Learning.getFRVBDFileFilter(),
													Tech4Learning.getTech4LearningFileFilter());
		return PREVIEW_FILENAMEFILE;
	}
	

  /**
   * Creates the preview and registers it as a listener on the given chooser.
   */
  public JFileChooserImagePreview(IFileChooser fc) {
    setPreferredSize(new Dimension(width, height));
    fc.addPropertyChangeListener(this);
    setBackground(Color.white);
		setBorder(BorderFactory.createTitledBorder(
		Strings.Get("JFileChooserImagePreview.PreviewLabel")));
  }
  
  
  /**
   * Clears the shown thumbnail at once, then loads in the background only when the file passes the
   * preview filter.
   */
  public void loadImage() {
	  thumbnail = null;
	  repaint();
    if (file == null) return;
    
    //Only load a file type that can be previewed
    boolean canRead  = getPreviewFileFilter().accept(
												  file.getParentFile(),file.getName());

    if (!canRead)
    	return;

    Thread t = new Thread( thumbLoader, "Preview_Loader");
    t.start();
  }


  Runnable thumbLoader = new Runnable() {
    public void run() {
      // A snapshot of the selected file; if the selection changes during loading, the equals check
      // below drops the stale result.
      File loadFile = file;

      // first check if we have a fileIconImage
			BufferedImage icon = ImageUtilities.getFileIconImage(loadFile);
			if(icon != null) {
				thumbnail = new ImageIcon(icon);
				repaint();
			}
			try {
          ImageIcon tmpIcon = ImageUtilities.getPreviewIcon(loadFile);
				if(tmpIcon != null) {
					if(loadFile.equals(file)) {
						// Previews wider than the panel less 20 pixels of margin are scaled to
						// that width; -1 keeps the aspect ratio, so at width 150 a 400x300 image
						// becomes 130x97.
						if(tmpIcon.getIconWidth() > width-20) {
						thumbnail = new ImageIcon(tmpIcon.getImage().
												  getScaledInstance(width-20,-1,
																	Image.SCALE_DEFAULT));
						}
						else {
							thumbnail = tmpIcon;
						}
						repaint();
					}
				}
			}
			catch (Exception e) { }
	    	     
	    }
    };


  public void propertyChange(PropertyChangeEvent e) {
    boolean update = false;
    String prop = e.getPropertyName();
    Object obj = e.getNewValue();

    //If the directory changed, don't show an image.
    if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop) ||
    	!(obj instanceof File)) {
      file = null;
      update = true;
    }
    else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
      file = (File) obj;
      update = true;
    }
    else if (JFileChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(prop)) {
        file = (File) obj;
        update = true;
      }
    else
    {
    	System.out.println("Heard prop: " + prop);
    }

    //Update the preview accordingly.
    if (update) {
      thumbnail = null;
      // Loading is skipped while the component is not on screen.
      if (isShowing())
    	  loadImage();
    }
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    Insets i = getBorder().getBorderInsets(this);
    if (thumbnail != null) {
      int x = (getWidth()-i.left-i.right)/2 - thumbnail.getIconWidth()/2 + i.left;
      int y = (getHeight() -i.top-i.bottom)/ 2 - thumbnail.getIconHeight() / 2 + i.top;

      // Clamped so an oversized thumbnail is drawn from the top and at least 5 pixels in from the
      // left.
      if (y < 0) { y = 0; }
      if (x < 5) { x = 5; }

      Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(ImageUtilities.qualityHints);
      thumbnail.paintIcon(this, g, x, y);
    }
  }
}
