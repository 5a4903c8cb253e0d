/*
 * Builds a layered display list from a sequence of SWF tag objects and paints it into a
 * Graphics2D. The constructor walks the tags in order. Definition tags turn shapes, images, fonts,
 * text, buttons and clips into objects stored by character id in the shared SWFDocument. Place and
 * remove tags add or drop entries in renderableMap, keyed by layer, and a definition has to come
 * before any tag that places it because placement looks ids up in the document. A clip becomes a
 * nested renderer over the same document; place() copies a renderer and repositions every layer,
 * and paint fills the background and then draws layers in ascending order.
 */
package com.t4l.swf;

import com.flagstone.transform.FSButton;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineButton;
import com.flagstone.transform.FSDefineButton2;
import com.flagstone.transform.FSDefineFont;
import com.flagstone.transform.FSDefineFont2;
import com.flagstone.transform.FSDefineImage;
import com.flagstone.transform.FSDefineImage2;
import com.flagstone.transform.FSDefineJPEGImage;
import com.flagstone.transform.FSDefineJPEGImage2;
import com.flagstone.transform.FSDefineJPEGImage3;
import com.flagstone.transform.FSDefineMorphShape;
import com.flagstone.transform.FSDefineMovieClip;
import com.flagstone.transform.FSDefineShape;
import com.flagstone.transform.FSDefineShape2;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineText;
import com.flagstone.transform.FSDefineText2;
import com.flagstone.transform.FSDefineTextField;
import com.flagstone.transform.FSJPEGEncodingTable;
import com.flagstone.transform.FSPlaceObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSSetBackgroundColor;
import com.flagstone.transform.FSShowFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Renders a SWF into a java.awt.Graphics2D.<br>
 * <br>
 * Example of how to use:<br>
 * <code>
 * ArrayList list = new FSMovie(filename).getObjects();<br>
 * Dimension displaySize = new Dimension(800, 600);<br>
 * Graphics2D g = null;<br> // how to fill in g depends on application
 * SWFRenderer.render(list, displaySize, g);
 * </code>
 */
public class SWFRenderer extends SWFRenderable {
  /**
   * When true, the constructor logs each tag it handles or skips and prints any exception a tag
   * raises; when false those exceptions are dropped without output.
   */
  static boolean debug = true;

  /**
   * Builds a renderer with a fresh document, so no character ids are shared between calls, then
   * paints it with the two-argument paint.
   */
  public static void render(List fsObjects, Dimension bounds, Graphics2D g) {
    SWFRenderer renderer = new SWFRenderer(fsObjects, bounds);
    renderer.paint(g, false);
  }

  /**
   * Maps a layer number (Integer) to the placed renderable on that layer; the TreeMap keeps keys
   * sorted, so painting goes from the lowest layer to the highest and higher layers end up on top.
   */
  SortedMap renderableMap = new TreeMap();

  /**
   * Maps a layer number to the character id last placed there, used when a later place tag gives
   * id 0 to modify the object already on that layer.
   */
  SortedMap layerToIdentifier = new TreeMap();

  /**
   * Frame rectangle anchored at the origin, or null for a renderer built without bounds, as every
   * nested clip is.
   */
  Rectangle2D bounds;

  /**
   * Dictionary of defined characters, shared with nested clip renderers and copies, so ids defined
   * inside a clip stay reachable from the outer movie.
   */
  SWFDocument doc;

  public Rectangle2D getBounds2D() {
    if (bounds == null)
      return null;
    // Returns a copy so callers can't change this renderer's bounds through the result.
    return (Rectangle2D) bounds.clone();
  }

  SWFRenderable place(FSCoordTransform coordTransform,
      FSColorTransform colorTransform, float progress) {
    // The copy constructor clones every layer first, so repositioning below leaves this renderer's
    // own objects untouched. Putting a value under an existing key is not a structural change, so
    // the keySet iterator stays valid while the placed results replace the clones.
    SWFRenderer renderer = new SWFRenderer(this);
    Iterator i = renderer.renderableMap.keySet().iterator();
    while (i.hasNext()) {
      Object key = i.next();
      Object value = renderer.renderableMap.get(key);

      // Every layer must hold an SWFRenderable; any other value aborts the whole placement with a
      // RuntimeException.
      if (value instanceof SWFRenderable) {
        value = ((SWFRenderable) value).place(coordTransform, colorTransform,
            progress);
        renderer.renderableMap.put(key, value);
        layerToIdentifier.put(key, renderer.layerToIdentifier.get(key));
      } else
        throw new RuntimeException("unexpected renderable type "
            + value.getClass().getName());
    }
    return renderer;
  }

  public void paint(Graphics2D g) {
    // The background is filled only when a background colour tag was seen and this renderer has
    // bounds, so nested clips, whose bounds are null, never paint the shared backdrop over the
    // outer movie.
    if (doc.bkgnd != null && bounds != null) {
      Rectangle2D r = getBounds();
      g.setColor(doc.bkgnd);
      g.fill(r);
    }

    Iterator i = renderableMap.keySet().iterator();
    while (i.hasNext()) {
      Object key = i.next();
      SWFRenderable paintable = (SWFRenderable) renderableMap.get(key);
      if (paintable != null) {
        // Each layer paints inside its own try block, so one failing layer is logged and the
        // remaining layers still draw.
        try {

          System.out.println("rendering: " + key);
          paintable.paint(g, false);
        } catch (Exception e) {
          ErrorManager.println(e);
        }
      }
    }
  }

  /**
   * A copy shares the document but gets cloned layer values, its own maps and its own bounds, so
   * changes to a copy's layers don't reach the source.
   */
  public SWFRenderer(SWFRenderer source) {
    doc = source.doc;
    Iterator i = source.renderableMap.keySet().iterator();
    while (i.hasNext()) {
      Object key = i.next();
      Object value = source.renderableMap.get(key);
      renderableMap.put(key, clone(value));
      layerToIdentifier.put(key, source.layerToIdentifier.get(key));
    }
    if (source.bounds != null) {
      bounds = (Rectangle2D) source.bounds.clone();
    }
  }

  public Object clone() {
    return new SWFRenderer(this);
  }

  /**
   * SWFRenderable values use their own clone; any other value needs a public no-argument clone
   * method found by reflection. A failed lookup or call prints the class name and is rethrown as a
   * RuntimeException carrying the cause.
   */
  private static Object clone(Object object) {
    if (object instanceof SWFRenderable) {
      return ((SWFRenderable) object).clone();
    }
    try {
      Class type = object.getClass();
      Method method = type.getMethod("clone");
      return method.invoke(object);
    } catch (Exception e) {
      System.err.println(object.getClass().getName());
      RuntimeException wrapped = new RuntimeException();
      wrapped.initCause(e);
      throw wrapped;
    }
  }

  protected SWFRenderer(List fsObjects, Dimension bounds) {
    // Each top-level renderer built this way starts with a new, empty document.
    this(fsObjects, bounds, new SWFDocument());
  }

  protected SWFRenderer(List fsObjects, Dimension bounds, SWFDocument doc) {
    // Only the size is used; the frame is placed at the origin, and a null Dimension leaves bounds
    // null.
    if (bounds != null)
      this.bounds = new Rectangle(0, 0, bounds.width, bounds.height);

    this.doc = doc;
    // Every definition and placement reads or writes the document, so a null one is rejected
    // before any tag is processed.
    if (this.doc == null) {
      throw new NullPointerException();
    }

    // Tags are handled strictly in list order, and any exception from one tag is caught at the
    // bottom of the loop so processing continues with the next tag.
    for (int index = 0; index < fsObjects.size(); index++) {
      Object obj = fsObjects.get(index);
      try {
        boolean processed = true;

        /**
         * PLACE OBJECTS
         */
        if (obj instanceof FSPlaceObject2) {
          FSPlaceObject2 place = (FSPlaceObject2) obj;
          int layer = place.getLayer();
          int identifier = place.getIdentifier();

          // Id 0 means the tag alters whatever already sits on the layer, so the id is recovered
          // from layerToIdentifier; if the layer is empty it stays 0, and the null check below
          // throws unless id 0 was defined.
          if (identifier == 0) {
            Integer idInt = (Integer) layerToIdentifier
                .get(new Integer(layer));
            if (idInt != null)
              identifier = idInt.intValue();
          }

          SWFRenderable renderable = (SWFRenderable) doc.get(identifier);
          if (renderable == null) {
            throw new NullPointerException("No object found for id: "
                + identifier);
          }

          // The 16-bit ratio is scaled to a fraction between 0 and 1; for example, a ratio of
          // 32768 gives 32768 / 65535, about 0.5.
          float progress = place.getRatio() / 65535f;

          // clipping layers are not placed
          if (place.getClippingDepth() == 0) {
            // The stored object is the result of place(), not the definition itself, so one
            // definition can sit on several layers with different transforms.
            renderableMap.put(new Integer(layer), renderable.place(place
                .getTransform(), place.getColorTransform(), progress));
            layerToIdentifier.put(new Integer(layer), new Integer(identifier));
          }

        } else if (obj instanceof FSPlaceObject) {
          FSPlaceObject place = (FSPlaceObject) obj;
          int layer = place.getLayer();
          int identifier = place.getIdentifier();

          if (identifier == 0) {
            Integer idInt = (Integer) layerToIdentifier
                .get(new Integer(layer));
            if (idInt != null)
              identifier = idInt.intValue();
          }

          SWFRenderable renderable = (SWFRenderable) doc.get(identifier);

          // This older place tag carries no ratio, so progress is fixed at 0.
          renderableMap.put(new Integer(layer), renderable.place(place
              .getTransform(), place.getColorTransform(), 0));
          layerToIdentifier.put(new Integer(layer), new Integer(identifier));
        }

        /**
         * REMOVE OBJECTS
         */
        else if (obj instanceof FSRemoveObject) {
          FSRemoveObject remove = (FSRemoveObject) obj;
          int layer = remove.getLayer();
          // Both remove variants drop the layer from both maps together, keeping them in step;
          // removing an empty layer changes nothing.
          renderableMap.remove(new Integer(layer));
          layerToIdentifier.remove(new Integer(layer));
        } else if (obj instanceof FSRemoveObject2) {
          FSRemoveObject2 remove = (FSRemoveObject2) obj;
          int layer = remove.getLayer();
          renderableMap.remove(new Integer(layer));
          layerToIdentifier.remove(new Integer(layer));
        }

        /**
         * DEFINE BUTTONS
         */
        else if (obj instanceof FSDefineButton2) {
          FSDefineButton2 define = (FSDefineButton2) obj;
          ArrayList list = define.getButtonRecords();
          for (int recordIndex = 0; recordIndex < list.size(); recordIndex++) {
            FSButton button = (FSButton) list.get(recordIndex);
            // only the "up" state is rendered
            if ((button.getState() & 1) > 0) {
              // Each up-state record places its character with that record's transforms and stores
              // the result under the button's id, so if several records have the up bit, the last
              // one wins. Values that are not renderable, such as images, are stored unchanged.
              Object value = doc.get(button.getIdentifier());
              if (value != null) {
                if (value instanceof SWFRenderable) {
                  value = ((SWFRenderable) value).place(button.getTransform(),
                      button.getColorTransform(), 0);
                }
                doc.put(define.getIdentifier(), value);
              }
            }
          }
        } else if (obj instanceof FSDefineButton) {
          FSDefineButton define = (FSDefineButton) obj;
          ArrayList list = define.getButtonRecords();
          for (int recordIndex = 0; recordIndex < list.size(); recordIndex++) {
            FSButton button = (FSButton) list.get(recordIndex);
            // only the "up" state is rendered
            if ((button.getState() & 1) > 0) {
              Object value = doc.get(button.getIdentifier());
              if (value != null) {
                if (value instanceof SWFRenderable) {
                  value = ((SWFRenderable) value).place(button.getTransform(),
                      button.getColorTransform(), 0);
                }
                doc.put(define.getIdentifier(), value);
              }
            }
          }
        }

        /**
         * JPEG ENCODING TABLE
         */
        else if (obj instanceof FSJPEGEncodingTable) {
          FSJPEGEncodingTable table = (FSJPEGEncodingTable) obj;
          byte[] array = table.getEncodingTable();
          // The table is kept in the document and applied to every JPEG definition processed after
          // this tag.
          if (array != null)
            doc.jpgTable = new GlobalJPEGEncodingTable(array);
        }

        /**
         * DEFINE JPEG IMAGES
         */
        else if (obj instanceof FSDefineJPEGImage) {
          FSDefineJPEGImage define = (FSDefineJPEGImage) obj;

          byte[] data = define.getImage();
          // When an encoding table was set earlier in the tag list, the image data is adjusted
          // with it before decoding.
          if (doc.jpgTable != null)
            data = doc.jpgTable.adjust(data);


          Image img = Toolkit.getDefaultToolkit().createImage(data);
          // The AWT decoder yields an Image, which ImageLoader converts into the BufferedImage the
          // document stores under this id.
          BufferedImage bi = ImageLoader.createImage(img);
          doc.put(define.getIdentifier(), bi);

        } else if (obj instanceof FSDefineJPEGImage2) {
          FSDefineJPEGImage2 define = (FSDefineJPEGImage2) obj;

          byte[] data = define.getImage();
          if (doc.jpgTable != null) {
            data= doc.jpgTable.adjust(data);
          }
          Image img = Toolkit.getDefaultToolkit().createImage(data);
          BufferedImage bi = ImageLoader.createImage(img);
          doc.put(define.getIdentifier(), bi);

        } else if (obj instanceof FSDefineJPEGImage3) {
          FSDefineJPEGImage3 define = (FSDefineJPEGImage3) obj;

          byte[] data = define.getImage();
          if (doc.jpgTable != null)
            data = doc.jpgTable.adjust(data);
          Image img = Toolkit.getDefaultToolkit().createImage(data);
          BufferedImage bi = ImageLoader.createImage(img);


          byte[] alpha = define.getCompressedAlpha();
          // The alpha plane inflates to one byte per pixel in row order, width times height bytes;
          // for example, 400 bytes for a 20x20 image.
          alpha = inflate(alpha, bi.getWidth() * bi.getHeight());
          addAlpha(bi, alpha);

          doc.put(define.getIdentifier(), bi);

        }

        /**
         * DEFINE MOVIE CLIP
         */
        else if (obj instanceof FSDefineMovieClip) {
          FSDefineMovieClip define = (FSDefineMovieClip) obj;

          ArrayList list = define.getObjects();

          // only the first frame of the clip is kept
          int end = -1;
          int numFrames = 0;
          // The loop stops at the first FSShowFrame, because numFrames is above 0 after its first
          // increment; end is that tag's index.
          for (int objectIndex = 0; objectIndex < list.size() && end == -1; objectIndex++) {
            if (list.get(objectIndex) instanceof FSShowFrame) {
              numFrames++;
              if (numFrames > 0) {
                end = objectIndex;
              }
            }
          }
          if (end != -1) {
            // Trimming removes the show-frame tag and every tag after it, leaving only the first
            // frame's tags; with no show-frame tag the list is used whole.
            while (list.size() > end)
              list.remove(list.size() - 1);
          }

          int identifier = define.getIdentifier();

          // The clip becomes a nested renderer with null bounds over the same document, so its
          // tags look up ids in the outer dictionary and add their definitions to it.
          SWFRenderer movie = new SWFRenderer(list, null, doc);

          doc.put(identifier, movie);

        }

        /**
         * DEFINE IMAGE
         */
        else if (obj instanceof FSDefineImage) {
          FSDefineImage define = (FSDefineImage) obj;

          int w = define.getWidth();
          int h = define.getHeight();

          // Colour table entries are three bytes each here, so alphaColorMap is false; the
          // FSDefineImage2 branch below passes true for four-byte entries.
          BufferedImage bi = createImage(w, h, define.getPixelSize(), define
              .getTableSize(), define.getCompressedData(), false);

          doc.put(define.getIdentifier(), bi);

        } else if (obj instanceof FSDefineImage2) {
          FSDefineImage2 define = (FSDefineImage2) obj;

          int w = define.getWidth();
          int h = define.getHeight();

          BufferedImage bi = createImage(w, h, define.getPixelSize(), define
              .getTableSize(), define.getCompressedData(), true);

          doc.put(define.getIdentifier(), bi);
        }

        else if (obj instanceof FSDefineShape3) {
          FSDefineShape3 define = (FSDefineShape3) obj;

          SWFAttributedShape shape = new SWFAttributedShape(doc, define
              .getFillStyles(), define.getLineStyles(), define.getShape());

          doc.put(define.getIdentifier(), shape);

        } else if (obj instanceof FSDefineShape2) {
          FSDefineShape2 define = (FSDefineShape2) obj;

          SWFAttributedShape shape = new SWFAttributedShape(doc, define
              .getFillStyles(), define.getLineStyles(), define.getShape());

          doc.put(define.getIdentifier(), shape);

        } else if (obj instanceof FSDefineShape) {
          FSDefineShape define = (FSDefineShape) obj;

          SWFAttributedShape shape = new SWFAttributedShape(doc, define
              .getFillStyles(), define.getLineStyles(), define.getShape());

          doc.put(define.getIdentifier(), shape);

        } else if (obj instanceof FSDefineMorphShape) {
          FSDefineMorphShape define = (FSDefineMorphShape) obj;

          // Only the start shape is passed on, so the shape stored for a morph does not depend on
          // its end shape.
          SWFAttributedShape shape = new SWFAttributedShape(doc, define
              .getFillStyles(), define.getLineStyles(), define.getStartShape());

          doc.put(define.getIdentifier(), shape);

        }

        /**
         * DEFINE FONT 1&2
         */
        else if (obj instanceof FSDefineFont) {
          FSDefineFont define = (FSDefineFont) obj;
          // This font version supplies no name or code table, so both are passed as null.
          SWFFont font = new SWFFont(doc, null, define.getShapes(), null);
          doc.put(define.getIdentifier(), font);
        }

        else if (obj instanceof FSDefineFont2) {
          FSDefineFont2 define = (FSDefineFont2) obj;
          SWFFont font = new SWFFont(doc, define.getName(), define.getShapes(),
              define.getCodes());
          doc.put(define.getIdentifier(), font);
        }

        /**
         * DEFINE TEXT
         */
        else if (obj instanceof FSDefineText) {
          FSDefineText define = (FSDefineText) obj;
          SWFText text = new SWFText(doc, define.getObjects());
          // The text block's matrix is applied once, before storing, so every later placement
          // starts from the already transformed text.
          text.transform(define.getTransform());
          doc.put(define.getIdentifier(), text);
        }

        else if (obj instanceof FSDefineText2) {
          FSDefineText2 define = (FSDefineText2) obj;
          SWFText text = new SWFText(doc, define.getObjects());
          text.transform(define.getTransform());
          doc.put(define.getIdentifier(), text);
        }

        /**
         * DEFINE TEXT FIELDS
         */

        else if (obj instanceof FSDefineTextField) {
          FSDefineTextField define = (FSDefineTextField) obj;
          SWFTextField textField = new SWFTextField(doc, define);

          doc.put(define.getIdentifier(), textField);
        }

        /**
         * SET BACKGROUND COLOR
         */
        else if (obj instanceof FSSetBackgroundColor) {
          FSSetBackgroundColor set = (FSSetBackgroundColor) obj;
          // Only the document is updated here; paint reads the colour later.
          doc.bkgnd = SWFDocument.convert(set.getColor());

          /**
           * UNKNOWN
           */

        } else {
          // Unrecognised tags are skipped, leaving both maps and the document unchanged.
          processed = false;
          if (debug)
            System.out.println("didn't process #" + index + ": "
                + obj.getClass().getName());
        }

        if (processed && debug)
          System.out.println("just processed #" + index + ": "
              + obj.getClass().getName());
      } catch (Exception e) {
        if (debug) {
          System.err.println("an error occurred processing #" + index
              + ", a " + obj.getClass().getName());
          ErrorManager.println(e);
        }
      }
    }
  }

  /**
   * Overwrites the alpha byte of each pixel with the matching byte of alphaChannel, one row at a
   * time. Shifting the signed byte left by 24 discards its sign-extension bits, so a byte of 0x80
   * yields alpha 128. The array must hold at least width times height bytes.
   */
  private static void addAlpha(BufferedImage argbImage, byte[] alphaChannel) {
    int w = argbImage.getWidth();
    int h = argbImage.getHeight();
    int[] row = new int[w];

    for (int y = 0; y < h; y++) {
      argbImage.getRaster().getDataElements(0, y, w, 1, row);
      for (int x = 0; x < w; x++) {
        int rgb = row[x] & 0x00FFFFFF;
        int alpha = alphaChannel[x + y * w];
        row[x] = rgb + (alpha << 24);
      }
      argbImage.getRaster().setDataElements(0, y, w, 1, row);
    }
  }

  /**
   * Decompresses zlib data into a buffer of exactly size bytes. A single inflate call fills what
   * it can, any bytes the stream doesn't reach stay zero, and end() releases the inflater's native
   * resources.
   */
  private static byte[] inflate(byte[] array, int size)
      throws DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(array);
    byte[] newArray = new byte[size];
    inflater.inflate(newArray);
    inflater.end();
    return newArray;
  }

  private BufferedImage createImage(int w, int h, int pixelSize, int tableSize,
      byte[] compressedData, boolean alphaColorMap)
      throws DataFormatException {

    // Negative sizes are rejected before any size arithmetic.
    if (w < 0 || h < 0 || pixelSize < 0 || tableSize < 0)
      throw new DataFormatException("Invalid image definition: " + w + "x"
          + h + ", pixel size " + pixelSize + ", table size " + tableSize);

    // rows are padded to a multiple of 4 bytes
    long rowBytes = ((long) w * (pixelSize == 24 ? 32 : pixelSize)) / 8;

    // The row length in bytes, with each 24-bit pixel stored in 4 bytes, is rounded up to a
    // multiple of 4. A 3-pixel 8-bit row is 3 bytes and becomes 4; a 3-pixel 24-bit row is already
    // 12.
    while ((rowBytes % 4) != 0)
      rowBytes++;

    int colorMapBytes = alphaColorMap ? 4 : 3;

    // The inflated buffer holds the colour table followed by the padded rows; a 3x2 8-bit image
    // with 256 three-byte entries needs 768 + 2 * 4 = 776 bytes. Long arithmetic lets an oversized
    // image be caught here instead of wrapping around int.
    long totalSize = (rowBytes * h) + ((long) tableSize * colorMapBytes);
    if (totalSize > Integer.MAX_VALUE)
      throw new DataFormatException("Image too large: " + w + "x" + h
          + ", pixel size " + pixelSize);

    int paddedWidth = (int) rowBytes;
    int arraySize = (int) totalSize;

    byte[] newArray = inflate(compressedData, arraySize);

    int[] colorTable = createImageColorTable(tableSize, newArray,
        alphaColorMap);

    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

    // Pixel rows begin right after the colour table.
    int offset = colorMapBytes * tableSize;
    int[] row = new int[w];

    if (pixelSize == 32) {
      for (int y = 0; y < h; y++) {
        int rowStart = offset + (y * paddedWidth);
        for (int x = 0; x < w; x++) {

          // A 32-bit pixel is four bytes in alpha, red, green, blue order, which matches the int
          // ARGB layout.
          row[x] = ((newArray[rowStart + x * 4 + 0] & 0xFF) << 24)
              + ((newArray[rowStart + x * 4 + 1] & 0xFF) << 16)
              + ((newArray[rowStart + x * 4 + 2] & 0xFF) << 8)
              + ((newArray[rowStart + x * 4 + 3] & 0xFF) << 0);

        }
        bi.getRaster().setDataElements(0, y, w, 1, row);
      }
    } else if (pixelSize == 24) {
      for (int y = 0; y < h; y++) {
        int rowStart = offset + (y * paddedWidth);
        for (int x = 0; x < w; x++) {
          // A 24-bit pixel also takes four bytes; the first byte is skipped and alpha is forced to
          // opaque.
          row[x] = +0xFF000000 + ((newArray[rowStart + x * 4 + 1] & 0xFF) << 16)
              + ((newArray[rowStart + x * 4 + 2] & 0xFF) << 8)
              + ((newArray[rowStart + x * 4 + 3] & 0xFF) << 0);
        }
        bi.getRaster().setDataElements(0, y, w, 1, row);
      }
    } else if (pixelSize == 8) {
      for (int y = 0; y < h; y++) {
        int rowStart = offset + (y * paddedWidth);
        for (int x = 0; x < w; x++) {
          // The index byte is masked to 0 through 255 before the table lookup.
          row[x] = colorTable[newArray[rowStart + x] & 0xFF];
        }
        bi.getRaster().setDataElements(0, y, w, 1, row);
      }
    } else System.err.println("Unsupported pixel size: " + pixelSize);

    // For an unsupported pixel size the image is returned with its initial all-zero pixels, which
    // are fully transparent.
    return bi;
  }

  /**
   * Builds ARGB ints from the first tableSize entries of the inflated buffer: four bytes each
   * (red, green, blue, alpha) when alphaColorMap is set, otherwise three bytes with full opacity.
   */
  private int[] createImageColorTable(int tableSize, byte[] newArray,
      boolean alphaColorMap) {
    int[] colorTable = new int[tableSize];

    for (int index = 0; index < colorTable.length; index++) {
      if (alphaColorMap) {
        colorTable[index] = new Color(newArray[4 * index] & 0xff,
            newArray[4 * index + 1] & 0xff, newArray[4 * index + 2] & 0xff,
            newArray[4 * index + 3] & 0xff).getRGB();
      } else {

        colorTable[index] = new Color(newArray[3 * index] & 0xff,
            newArray[3 * index + 1] & 0xff, newArray[3 * index + 2] & 0xff)
            .getRGB();
      }
    }
    return colorTable;
  }
}
