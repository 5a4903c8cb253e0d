/*
 * Rewrites an SWF so its binary data tags carry new bytes, chosen by the symbol class names linked
 * to their IDs. replaceBlobs parses the whole movie and optionally resets its frame size. It then
 * maps names to IDs from SymbolClass tags, converts the requested names to IDs, and overwrites the
 * data of each matching DefineBinaryData tag before encoding the movie. main is a manual driver
 * that picks files through dialogs.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineBinaryData;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSSymbolClass;
import com.google.common.collect.Maps;
import com.t4l.io.MiscIO;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.swing.JFileChooser;

/**
 * Utility to replace the binary blobs embedded in SWFs, looked up by their
 * symbol class names.
 */

public class SWFBlobReplacer
{

   /**
    * SWF sizes are in twips; 100 pixels become 2000 twips.
    */
   private static final int SWF_TWIPS_PER_PIXEL = 20;

   public static void main(String[] args) throws Exception
   {
      JFileChooser chooser = new JFileChooser();
      chooser.showOpenDialog(null);
      File open = chooser.getSelectedFile();
      InputStream is = new FileInputStream(open);
      // The same chooser is reused, so getSelectedFile now returns the save target.
      chooser.showSaveDialog(null);
      File save = chooser.getSelectedFile();
      OutputStream os = new FileOutputStream(save);
      byte[] replacement = "Hello from BlobReplacer".getBytes("UTF-8");

      Map<String, byte[]> replacementBlobs = Maps.newHashMap();
      replacementBlobs.put("Zoober_Z1", replacement);
      replaceBlobs(is, os, new Dimension(100, 100), replacementBlobs);
      is.close();
      os.close();

      is = new FileInputStream(save);
      os = new ByteArrayOutputStream();
      replaceBlobs(is, os, new Dimension(100, 100), replacementBlobs);
      is.close();
      os.close();

      System.exit(0);
   }

   public static void replaceBlobs(InputStream is, OutputStream os,
         Dimension frameSize, Map<String, byte[]> replacementBlobs)
         throws IOException, DataFormatException
   {
      // The whole input is held in memory, because FSMovie parses from a byte array.
      byte[] input = MiscIO.readInputStream(is, null, 100000);
      FSMovie movie = new FSMovie(input);

      if (frameSize != null)
      {
         // For example, a 100 by 100 frame gives bounds (0, 0, 2000, 2000).
         FSBounds swfFrameSize = new FSBounds(0, 0,
               frameSize.width * SWF_TWIPS_PER_PIXEL, frameSize.height
                     * SWF_TWIPS_PER_PIXEL);
         movie.setFrameSize(swfFrameSize);
      }

      // 76 = SymbolClass tag
      Map<String, Integer> namesToIDsMap = Maps.newHashMap();
      ArrayList symbols = movie.getObjectsOfType(76);
      for (int j = 0; j < symbols.size(); j++)
      {
         FSSymbolClass fsc = (FSSymbolClass) symbols.get(j);
         // If several SymbolClass tags list the same name, the last one read decides its ID.
         namesToIDsMap.putAll(fsc.nameToID);
      }

      Map<Integer, byte[]> idsToReplacementBlobs = Maps.newHashMap();
      for (String key : replacementBlobs.keySet())
      {
         // Requested names with no symbol class entry are skipped silently.
         if (namesToIDsMap.containsKey(key))
         {
            idsToReplacementBlobs.put(namesToIDsMap.get(key), replacementBlobs
                  .get(key));
         }
      }

      // Replace the matching binary blobs (87 = DefineBinaryData tag)
      ArrayList blobs = movie.getObjectsOfType(87);
      for (int i = 0; i < blobs.size(); i++)
      {
         FSDefineBinaryData blob = (FSDefineBinaryData) blobs.get(i);
         int id = blob.getIdentifier();
         // Tags whose ID was not requested keep their original data.
         if (idsToReplacementBlobs.containsKey(id))
         {
            blob.setData(idsToReplacementBlobs.get(id));
         }
      }

      // The output stream is not closed here; the caller owns and closes it.
      movie.encodeToStream(os);
   }
}
