/*
 * Runs as a small desktop tool: on the event dispatch thread it asks for an ordering properties
 * file, a value properties file and a save location, then writes key=value lines. Keys come first
 * in the ordering file's order, then any remaining entries of the value file in table order.
 */
package com.t4l.i18n;

import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscFileDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Writes the entries of one properties file in the key order of another;
 * keys not found in the ordering file follow at the end.
 */
public class ReorderKeys {
  public static void main(final String args[]) {
    // Re-enters main on the event dispatch thread, since the dialogs below are Swing UI.
    if(!SwingUtilities.isEventDispatchThread()){
      MiscAWT.invokeLater(new Runnable(){
        public void run() {
          main(args);
        }
      });
      return;
    }
    try {
      JFrame frame = new JFrame();
      frame.setVisible(true);
      
      File keyFile=KeyUtils.openPropertiesFile(frame);
      File valueFile=KeyUtils.openPropertiesFile(frame);

      Vector keys=KeyUtils.getKeys(keyFile, false);
      Hashtable table=KeyUtils.getTable(valueFile);
      
      File saveFile=MiscFileDialog.saveFileDialog(null, frame, keyFile.getName(), "properties");
      
      FileOutputStream out=new FileOutputStream(saveFile);
      try {
        // ISO-8859-1 is the encoding Java properties files are read with.
        PrintStream ps=new PrintStream(out, true, "ISO-8859-1");
        for(int i=0; i<keys.size(); i++){
          String key=(String) keys.get(i);
          // Removing each written key leaves only the unmatched entries for the second loop.
          String value=(String) table.remove(key);
          ps.println(key+"="+value);
          
        }
        Enumeration e=table.keys();
        while(e.hasMoreElements()){
          String key=(String) e.nextElement();
          String value=(String) table.remove(key);
          ps.println(key+"="+value);
        }
      } finally {
        out.close();
      }
      System.out.println("finished writing "+saveFile.getAbsolutePath());
      // Exits explicitly because the visible frame would otherwise keep the application running.
      System.exit(0);
    } catch(Exception e){
      e.printStackTrace();
      System.exit(1);
    }
  }
}
