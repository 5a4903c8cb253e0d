/*
 * Provides hand-run checks of the DSJ library outside the main program. main writes a test AVI of
 * solid-colour frames through a Java source graph. Other static methods record a timed capture
 * from a device, set a Swing look and feel, and show a one-button window that starts that capture.
 * The device table is queried once when the class loads and is shared by the capture code.
 */
package com.t4l.ds;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.JavaSourceGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class DSTest extends JFrame
{

    /**
     * This runs in the static initializer, so devices are queried as soon as DSTest loads, even
     * when only the writing test runs.
     */
    static DSFilterInfo[][] devices = DSCapture.queryDevices();

    private void test()
    {
        JButton record = new JButton ("Record");
        // The click blocks the event thread for the whole five-second recording and then ends the
        // process.
        record.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent e)
            {
                DSTest.testCap (5);
                System.exit (0);
            }
        });
        getContentPane().add (record);
        pack();
        setVisible (true);
    }

    /**
     * @param args the command line arguments
     */
    public static void main (String[] args)
    {
        testWriting();
        System.err.println ("Finished");
        System.exit (0);
    }

    /**
     * Records from the first device of the second device list into a fixed file for about length
     * seconds, printing a counter each second.
     */
    public static void testCap (int length)
    {
        File tempFile = new File ("C:\\temp.wav");
        System.out.println ("Default device=:" + devices[1][0].getName());
        System.out.println ("    " + devices[1][0].getCLSID());
        DSCapture capture = new DSCapture (4, DSFilterInfo.doNotRender(), false,
            devices[1][0], null);

        // The capture file has to be set before record() is called.
        capture.setCaptureFile (tempFile.getAbsolutePath(),
            DSFilterInfo.doNotRender(),
            DSFilterInfo.doNotRender(), false);
        capture.record();
        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                System.out.println ("..." + i);
                try
                {
                    Thread.sleep (1000);
                }
                catch (Exception e)
                {
                    // An interrupted sleep ends early and shortens that second, but the loop still
                    // runs length times. With length zero or negative, recording stops right after
                    // it starts.
                    Thread.yield();
                }
            }
        }
        capture.stop();
        capture.dispose();
    }

    protected static void setLookAndFeel()
    {
        boolean set = false;
        if (OSTricks.usingMac)
        {
            try
            {
                UIManager.setLookAndFeel ("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                set = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // This branch runs when not on a Mac, or when the Quaqua look and feel could not be
        // installed. A failure here is only printed.
        if (! set)
        {
             try
             {
                // Set System L&F
                String lf = UIManager.getSystemLookAndFeelClassName();
                System.out.println ("Setting UIManager look and feel to " + lf);
                UIManager.setLookAndFeel (lf);
            }
            catch (Throwable e)
            {
                System.err.println
                    ("Application: Couldn't use the system look and feel: " + e);
            }
        }

        // This runs whatever look and feel was chosen.
        UIManager.put("OptionPane.okButtonText", Strings.Get ("okButton"));

        // install the tooltip ui to handle preferences - since it's
        // easier than registering one tooltip at a time!
        try
        {
             // Any failure here is logged and does not stop the setup.
             PrefToolTipUI.initialize();
        }
        // Could be any number of errors but we should catch gracefully
        catch (Throwable t)
        {
            ErrorManager.println (t);
        }
    }

    /**
     * Tests writing movie to a file
     */
    public static void testWriting()
    {
        File destFile = new File ("test.avi");
        int ctr = 1;
        // Picks the first unused name: test.avi, then "test 1.avi", "test 2.avi" and so on.
        while (destFile.exists())
            destFile = new File ("test " + (ctr++) + ".avi");
        testWriting (destFile);
    }

    /**
     * Tests writing movie to a file
     */
    public static void testWriting (File destFile)
    {
        // a listener that ignores graph events
        PropertyChangeListener pcl = new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent e) {;}
        };
        DSFilterInfo filterInfo = DSFilterInfo.createFileInfo (destFile.getAbsolutePath());
        JavaSourceGraph sourceGraph = DSGraph.createJavaSourceGraph
            (8, 1, 320, 240, 25, destFile.getAbsolutePath(), filterInfo, true, pcl);

        float frameRate = sourceGraph.getFrameRate();
        System.err.println ("Framerate = " + frameRate);
        // Each pass writes one block of frames for one hue step. For example, i = 180 gives hue
        // 0.5, a cyan frame.
        for (int i = 0; i < 360; i++)
        {
            Color c = Color.getHSBColor (i / 360.0f, 1, 1);
            // The whole drawing surface is repainted before its frames are submitted.
            Graphics2D srcg2 = sourceGraph.getDrawingSurface();
            srcg2.setColor (c);
            srcg2.fillRect (0, 0, 320, 240);
            // The counter is compared with the graph's float frame rate. At 25 fps each colour is
            // submitted 25 times. At 29.97 it is submitted 30 times, for f = 0 to 29.
            for (int f = 0; f < frameRate; f++)
            {
                sourceGraph.submitFrame();
                sourceGraph.step(1);
            }
        }

        // Stopping before disposing ends the graph before its resources are released.
        sourceGraph.stop();
        sourceGraph.dispose();
    }

}
