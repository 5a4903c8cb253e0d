/*
 * Fills the FontCellRenderer cache on the event thread, one font per run, and reports progress
 * through a shared TaskDescription. The first start call records the start time and hands the
 * Initializer to MiscAWT. Each run renders the next font with a forced update, hands itself back
 * again and advances index. This continues until index reaches the font count, and then the task
 * is finished. Later start calls return at once.
 */
package com.t4l.plaf;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.swing.TaskDescription;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class FontInitialization {
      static Initializer initializer = new Initializer();

      static class Initializer implements Runnable {
            Long startTime;
            String[] allFonts;
            FontCellRenderer renderer;
            int index = 0;
            long actualTime = 0;
            
            public Initializer()
            {
                startTime = null;
            }

            public void start() {
                  synchronized (this) {
                        // The synchronized check on startTime means only the first caller
                        // schedules work. The FontCellRenderer built in run calls start again
                        // through its static block and returns here.
                        if (startTime != null)
                              return;
                        startTime = new Long(System.currentTimeMillis());
                        MiscAWT.runInEventDispatchThread(false, this);
                  }

            }

            public void run() {
                  if (allFonts == null) {
                        setProgress(null, 0, 1);
                        allFonts = FontUtilities.getAllFonts();
                        // Built on a fresh combo box that is never shown, so every lookup in run
                        // has to pass forceFontUpdate.
                        renderer = new FontCellRenderer(new JComboBox<String>());
                  }

                  long start = System.currentTimeMillis();
                  if (index < allFonts.length) {
                        JLabel label = renderer.getListCellLabel(null,
                                    allFonts[index], index, false, false, true);
                        label.getPreferredSize(); // Get the initialization to
                        // finish before executing
                        // the next event

                        MiscAWT.runInEventDispatchThread(false, this);

                        long elapsedTime = System.currentTimeMillis() - start;
                        setProgress(allFonts[index], index, allFonts.length);
                        index++;
                        // actualTime adds up only the time spent inside steps, while the final
                        // elapsedTime is wall time since start. With no fonts the first run goes
                        // straight to the else branch and finishes.
                        actualTime = actualTime + elapsedTime;
                  } else {
                        long elapsedTime = System.currentTimeMillis()
                                    - startTime;
                        System.out.println("FontCellRenderer: setup time "
                                    + actualTime + " / " + elapsedTime + " ms");
                        setProgress(null, allFonts.length, allFonts.length);
                  }
            }
      };

      private static TaskDescription taskDescription = new TaskDescription(0, 1, "", "");
      static {
            taskDescription.setCancellable(false);
      }

      private static void setProgress(String fontName, int index, int length) {
            if (fontName == null)
                  fontName = "";
            taskDescription.setProgress(index, length);
            taskDescription.setNote(fontName);
            if (index == length)
                  taskDescription.finish();
      }

      public static TaskDescription getTaskDescription() {
            start();
            return taskDescription;
      }

      public static void start() {
            initializer.start();
      }
}
