/*
 * Paints the splash image and, when the owning splash screen has status text, draws that text near
 * the bottom of the image using the desktop's font hints. The text box is built lazily on a
 * background thread the first time text needs painting. Until it exists, no text is drawn. The
 * thread then asks the panel to repaint so the text appears.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.UIManager;

class SplashImagePanel extends ImagePanel
{
	/**
	 * Stays null until the background thread finishes building it; that thread writes it and
	 * paintComponent reads it.
	 */
	SimpleTextBox simpleTextBox;
	/**
	 * Set before the build thread starts, so paints that arrive while it is still running do not
	 * start a second thread.
	 */
	boolean loadingTextBox = false;

    Map desktopHints;
	final SplashScreen splashScreen;
	
	SplashImagePanel (SplashScreen screen, BufferedImage image)
	{
		super(image);
		splashScreen = screen;
	}
	
	public Cursor getCursor()
	{
		return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	}

	public void paintComponent (Graphics g)
	{
		super.paintComponent(g);
		
		if (splashScreen.currentText!=null)
		{
			// The desktop font hints are looked up once and cached; if the property is absent they
			// stay null and are looked up again on the next paint.
			if (desktopHints == null)
			{
				Toolkit tk = Toolkit.getDefaultToolkit();
	            desktopHints = (Map) tk.getDesktopProperty("awt.font.desktophints");
			}
			if (desktopHints!=null)
			{
				 ((Graphics2D)g).addRenderingHints(desktopHints);

			}

			if (simpleTextBox!=null)
			{
				simpleTextBox.setText(splashScreen.currentText);
				simpleTextBox.draw((Graphics2D)g,false,false);
			} else if (!loadingTextBox)
			{
				loadingTextBox = true;
				Runnable r = new Runnable()
				{
					public void run()
					{
						long s = System.currentTimeMillis();
						Font f = UIManager.getFont("Panel.font");
						simpleTextBox = new SimpleTextBox(f,"Loading...",Application.SPLASH_SCREEN_TEXT_COLOR,true);
						// The left inset is at least 10. Below 20, the same margin is also taken
						// off the right; from 20 up, only the left inset is subtracted. For
						// example, inset 10 on a 400-wide image gives width 380, and inset 25
						// gives width 375. The box top sits 20 pixels above the image bottom.
						int i = 10;
						i = Math.max(i,Application.SPLASH_SCREEN_TEXT_LEFT_INSET);
						if (i<20)
						{
							simpleTextBox.setBounds(i,image.getHeight(null)-20,image.getWidth(null)-2*i,image.getHeight(null));
						} else
						{
							simpleTextBox.setBounds(i,image.getHeight(null)-20,image.getWidth(null)-i,image.getHeight(null));
						}
						if (Application.SPLASH_SCREEN_CENTER_TEXT)
						{
							simpleTextBox.setHorizontalAlignment(0.5F); // center align
						} else
						{
							simpleTextBox.setHorizontalAlignment(0.0F); // left align
						}
						// Repaints so the text shows now that the box exists.
						splashScreen.imagePanel.repaint();
						if (Debugger.isDebugging())
						{
							System.out.println("Splash Text Box: "+(System.currentTimeMillis()-s)+"ms");
						}
					}
				};
				Thread t = new Thread(r,"Splash Screen Text Box Creation");
				t.start();
			}
		}
	}
}
