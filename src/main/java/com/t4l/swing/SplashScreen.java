/*
 * Shows a borderless window centered on screen with a splash image and a status line, and holds
 * back queued work until it closes. The factory methods build and show the window through the
 * event dispatch thread and return the instance. Each new instance becomes the one that
 * setDisplayText updates. While the window is shown, background jobs are disabled; hiding
 * re-enables them and hands runnables queued through invokeLater to the event queue. Runnables
 * queued while no splash is visible are handed on at once.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Stack;

import javax.swing.JFrame;
import javax.swing.JWindow;

/** 
 Shows a splashscreen window centered on screen
 **/
public class SplashScreen extends JWindow
{
	/**
	 * The content pane, a SplashImagePanel that reads currentText each time it paints.
	 */
	ImagePanel imagePanel;
	
	/**
	 * Does nothing if no splash screen has been created yet.
	 */
	public static void setDisplayText(String t)
	{
		if (runtimeInstance!=null)
		{
			runtimeInstance.setText(t);
		}
	}
	
	String currentText=null;
	JIdler idler;
	long startTime = System.currentTimeMillis();
	JFrame frame;
	private static SplashScreen runtimeInstance = null;
	URL imagesrc;
	Color background = Color.white;
	
	boolean imageloaded = true;

	
	/**
	 * Builds a blank ARGB image of the given size first, so the window packs to that size. It then
	 * draws the loaded image into that blank image synchronously on the calling thread.
	 */
	private SplashScreen (URL imagesrc, int width, int height, Color background)
	{
		this( new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB) );
		this.imagesrc = imagesrc; 
		this.background = background;
		loadImageRunnable.run();
	}
	
	/**
	 * Paths containing ".png" go through Utilities.loadImage, and all others are read from a
	 * stream. The target is filled with the background color and the image is scaled to cover it,
	 * so transparent areas show that color. With a null source, nothing is drawn and imageloaded
	 * stays false.
	 */
	Runnable loadImageRunnable = new Runnable()
	{
		public void run()
		{
			imageloaded = false;
			BufferedImage image = null;
			if (imagesrc!=null && imagesrc.getFile()!=null) {
				if (imagesrc.getFile().indexOf(".png")!=-1)
				{
					image = Utilities.loadImage(imagesrc);	
				} else
				{
					try {
					InputStream in = imagesrc.openStream();
					image = MiscAWT.uncache(null,in);
					} catch (Exception e)
					{
						// A failed stream leaves image null before the target is filled and drawn.
						e.printStackTrace();
					}
				}
				BufferedImage target = (BufferedImage)imagePanel.getImage();
		        Graphics2D g2 = target.createGraphics();
		        g2.setPaint(background);
		        g2.fillRect(0, 0, target.getWidth(), target.getHeight());
				g2.drawImage(image,0,0,target.getWidth(),target.getHeight(),null);
				g2.dispose();
				imagePanel.repaint();
				imageloaded = true;
			}
		}
	};
	

	/** Create a splash screen using the given BufferedImage.  The image
	 * must not be null. **/

	 private SplashScreen(BufferedImage image)
	 {
		super(new JFrame());
		// The newest instance replaces any earlier one as the target of setDisplayText and of the
		// visibility check in processRunnables.
		runtimeInstance = this; 

		frame = (JFrame)getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		// Create the image panel.
		imagePanel = new SplashImagePanel(this,image);
		setContentPane(imagePanel);
		if (OSTricks.usingWindows)
		{
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
		}

		// Show the splash screen window in the center of the screen.
		pack();
		Dimension d = toolkit.getScreenSize();
		// Centers the window; for example, a 400x300 window on a 1920x1080 screen lands at (760,
		// 390).
		setLocation((int)(d.getWidth() / 2.0 - getWidth() / 2),
				(int)(d.getHeight() / 2.0 - getHeight() / 2));
	 }
	 
	 /**
	  * A stack, so draining pops entries in reverse order of queueing and the last one queued
	  * reaches the event queue first.
	  */
	 static private Stack<Runnable> runnables = new Stack<Runnable>(); 
	 synchronized static public void invokeLater(Runnable r)
	 {
		 synchronized (runnables)
		 {
			 runnables.add(r);
		 }
		 // While a splash is visible, this leaves the runnable queued until hide drains it.
		 processRunnables();
	 }
	 
	 static public SplashScreen createAndShowSplashScreen (final BufferedImage image)
	 {
		 // Only prints a warning in debug mode; the call goes ahead either way.
		 if (Debugger.isDebugging() && !(Thread.currentThread().getName().indexOf("main")!=-1) && !EventQueue.isDispatchThread())
			{
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		// The one-element array lets the anonymous runnable hand back the instance; it stays null
		// unless the runnable has run before the method returns.
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true,new Runnable()
		{
			public void run()
			{
				returnValue[0] = new SplashScreen(image);
				returnValue[0].show();
			}
		});
		return returnValue[0];
	 }
	 

	static public SplashScreen createAndShowSplashScreen (final URL imageSource,final int width,final int height,final Color backgroundColor)
	 {
		 if (Debugger.isDebugging() && !(Thread.currentThread().getName().indexOf("main")!=-1) && !EventQueue.isDispatchThread())
			{
				System.out.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
				Thread.dumpStack();
			}
		 final SplashScreen[] returnValue = new SplashScreen[1];
		 MiscAWT.runInEventDispatchThread(true,new Runnable()
		 {
			 public void run()
			 {
				 returnValue[0] = new SplashScreen(imageSource,width,height,backgroundColor);
				 returnValue[0].show();
			 }
		 });
			 return returnValue[0];
	 }
	 
	 long shownTime;
	 synchronized public void show()
	 {
		 // Background jobs stay disabled for as long as the splash is showing.
		 JobManager.background.setEnabled(false);
		 shownTime = System.currentTimeMillis();
		 super.show();
	 }
	
	 static private void processRunnables()
	 {
		 // The size and visibility check runs outside the lock; draining happens only when there
		 // is no splash or it is hidden.
		 if (runnables.size()>0 && (runtimeInstance==null || !runtimeInstance.isVisible()))
		 {
			 synchronized (runnables)
			 {
				 while (runnables.size()>0)
				 {
					 Runnable r = runnables.pop();
					 MiscAWT.invokeLater(r);
				 }
			 }
		 }
	 }
	 
	 public void setText(String s)
	 {
		 // Null or empty text becomes a single space, so currentText stays non-null and the panel
		 // keeps drawing the text line.
		 if (s==null || s.length()==0)
		 {
			 s = " ";
		 }
		 currentText =s ;
		 imagePanel.repaint();
	 }
	 
	 synchronized public void hide()
	 {
		 super.hide();
		 // Elapsed time in seconds, for example 2500 ms gives 2.5.
		 float s = ((System.currentTimeMillis() - shownTime)/1000F);
		 System.out.println("Splash Screen displayed for "+s +" seconds");
		 JobManager.background.setEnabled(true);
		 processRunnables();
	 }
	 
	 /**
	  * Routed through show and hide so that job toggling and queue draining happen for both
	  * directions.
	  */
	 public void setVisible(boolean b)
	 {
		 if (b)
		 {
			 show();
		 } else
		 {
			 hide();
		 }
	 }

}
