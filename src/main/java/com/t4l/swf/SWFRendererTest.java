/*
 * Small Swing window for trying the renderer on a file. It asks for a SWF, prints its frame rate,
 * frame size and every tag, keeps only the tags up to a cut-off frame, renders them once into an
 * image and shows that image. The Open menu item repeats the process in a new window.
 */
package com.t4l.swf;

import com.flagstone.transform.FSAction;
import com.flagstone.transform.FSDoAction;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSShowFrame;
import com.t4l.io.SessionManager;
import com.t4l.swing.ImagePanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SWFRendererTest extends JFrame {

  public static void main(String[] args) {
    try {

      SessionManager.initialize("SWFRenderer Test", 1.f, true);

      SWFRendererTest test = new SWFRendererTest();
      // Passing null makes open show a file dialog; if the dialog is cancelled, the frame is never
      // made visible.
      test.open(null);
    }

    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public SWFRendererTest() {
    super("SWFRenderer Test");
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JMenuBar mb = new JMenuBar();
    JMenu file = new JMenu("File");
    JMenuItem open = new JMenuItem("Open");

    file.add(open);

    mb.add(file);

    this.setJMenuBar(mb);

    open.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each Open creates a separate window instead of replacing this window's content.
        SWFRendererTest t = new SWFRendererTest();
        t.open(null);
      }
    });

  }

  /**
   * True when the tag is an action block holding any action of type 7, wherever it appears in the
   * block.
   */
  boolean isStop(Object tag) {
    if (tag instanceof FSDoAction) {
      ArrayList actions = ((FSDoAction) tag).getActions();
      for (int i = 0; i < actions.size(); i++) {
        Object action = actions.get(i);
        if (action instanceof FSAction) {
          // action type 7 is "stop"
          if(((FSAction)actions.get(i)).getType()==7) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void open(File file) {

    try {
      if (file == null) {
        FileDialog fd = new FileDialog(this);
        fd.setVisible(true);
        if (fd.getFile() == null)
          return;
        file = new File(fd.getDirectory() + fd.getFile());
      }

      FSMovie movie = new FSMovie(file.getAbsolutePath());
      ArrayList list = movie.getObjects();
      int end = -1;
      int ctr = 0;
      
      System.out.println(movie.getFrameRate());
      System.out.println(movie.getFrameSize());
      
      for(int index = 0; index < list.size(); index++)
    	  System.out.println(index + ": " + list.get(index));
      

      boolean hitStop = false;
      
      // cut the movie after a few frames or at the first stop action
      int numFrames = 0;
      // Counts show-frame tags and cuts at the sixth one, or at the first show-frame tag at or
      // after a stop action, since hitStop stays set once seen; end is that tag's index.
      while (end == -1 && ctr < list.size()) {
        if(isStop(list.get(ctr)))
          hitStop = true;

        
        if(list.get(ctr) instanceof FSShowFrame) {
          numFrames ++;
          if(numFrames > 5 || hitStop)
            end = ctr;
        }
        ctr++;
      }

      if (end > -1) {
        // The cut-off show-frame tag and every later tag are removed, so with end at 40 the list
        // keeps indices 0 to 39.
        while (list.size() > end) {
          list.remove(list.size() - 1);
        }
      }
      
      SWFRenderer renderer = new SWFRenderer(list, new Dimension(movie.getFrameSize().getWidth(), movie.getFrameSize().getHeight()));

      // The renderer's size comes from the frame size, which SWF gives in twips (twenty per
      // pixel), so dividing by 20 gives pixels; for example, an 11000 by 8000 frame becomes 550 by
      // 400.
      BufferedImage bi = new BufferedImage(renderer.getWidth() / 20,
          renderer.getHeight() / 20, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = bi.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      renderer.paint(g);
      g.dispose();
      this.getContentPane().add(new ImagePanel(bi));
      this.pack();
      this.setVisible(true);

    }

    catch (Exception e) {
      e.printStackTrace();
    }

  }

}
