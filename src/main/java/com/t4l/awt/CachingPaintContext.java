/*
 * Produces pixels for a CachingTexturePaint by mapping each device pixel through the inverse of
 * the paint transform into the paint's anchor rectangle and tiling the paint's source pixel array
 * across it. getRaster keeps one image per requested x, y, w, h rectangle in cachedImageTable and
 * returns it untouched while the anchor matches the one last rendered; otherwise it re-renders
 * into the image. Images come from ImageUtilities.checkoutImage and go back through checkinImage
 * in clean_up, which finalize also calls. Rendering uses a weighted five-sample average when
 * antialiasing is on and the mapping is not one image pixel per device pixel, and a single nearest
 * sample otherwise.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.Enumeration;
import java.util.Hashtable;

/* non-public class */ class CachingPaintContext
        implements PaintContext {

    static private ColorModel model = ColorModel.getRGBdefault();

    CachingTexturePaint paint;
    boolean antialias = true;
    double[] inverseMatrix = new double[6];

    protected CachingPaintContext(CachingTexturePaint texturePaint, AffineTransform transform,
            boolean antialiasing) {
        paint = texturePaint;
        try {
            // The inverse maps device pixels back to user space; getMatrix fills the order m00,
            // m10, m01, m11, m02, m12, which getRaster unpacks into a00 through a12.
            transform.createInverse().getMatrix(inverseMatrix);
        } catch (NoninvertibleTransformException e) {
            // A transform that cannot be inverted aborts construction with an ArithmeticException.
            throw new ArithmeticException("This transform could not be inverted: " + transform);
        }
        antialias = antialiasing;
    }

    /**
     * Flushes every cached image, returns it to ImageUtilities and removes its table entry.
     */
    public void clean_up() {
        Enumeration<String> e = cachedImageTable.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            BufferedImage cachedImage = cachedImageTable.get(key);
            if (cachedImage != null) cachedImage.flush();
            ImageUtilities.checkinImage(cachedImage);
            cachedImage = null;
            cachedImageTable.remove(key);
        }
    }

    protected void finalize() throws Throwable {
        clean_up();
        super.finalize();
    }

    public ColorModel getColorModel() {
        return model;
    }
    static int idCtr = 0;
    int id = idCtr++;
    Hashtable<String, BufferedImage> cachedImageTable = new Hashtable<String, BufferedImage>();
    int lastX;
    int lastY;
    int lastW;
    int lastH;
    Rectangle2D lastAnchor;

    public synchronized Raster getRaster(int x, int y, int w, int h) {
        // Cache key is the exact requested rectangle, so shifted or resized requests get separate
        // entries.
        String key = x + "," + y + "," + w + "," + h;
        BufferedImage cachedImage = cachedImageTable.get(key);
        // Reuse is allowed only while the paint's anchor equals the anchor recorded at the last
        // render.
        if (cachedImage != null && paint.anchor.equals(lastAnchor)) return cachedImage.getRaster();
        else {
            // An existing image is kept for re-rendering if its size still fits; otherwise it is
            // returned and a new ARGB image is checked out.
            if (cachedImage == null ||
                    cachedImage.getWidth() != w ||
                    cachedImage.getHeight() != h) {
                if (cachedImage != null) {
                    ImageUtilities.checkinImage(cachedImage);
                }
                cachedImage = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
            }
            cachedImageTable.put(key, cachedImage);
        }
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;
        lastAnchor = paint.getAnchorRect();
        float a00 = (float)inverseMatrix[0];
        float a10 = (float)inverseMatrix[1];
        float a01 = (float)inverseMatrix[2];
        float a11 = (float)inverseMatrix[3];
        float a02 = (float)inverseMatrix[4];
        float a12 = (float)inverseMatrix[5];
        double anchorW = lastAnchor.getWidth();
        double anchorH = lastAnchor.getHeight();

        int X, Y;
        // One row buffer is borrowed, filled per row, copied into the raster and handed back with
        // putIntArray after the loops.
        int[] array = Closet.getIntArray(w);
        int[] srcArray = paint.getSourceArray();
        // Subtracting the anchor origin makes coordinates relative to the anchor's top-left
        // corner.
        a02 -= lastAnchor.getX();
        a12 -= lastAnchor.getY();

        // no need to anti-alias if transform is exact, ie only a translation
        boolean onlyTranslation = (Math.abs(a00 * paint.imageW / anchorW - 1) < .00001) && (Math.abs(a11 * paint.imageH / anchorH - 1) < .00001) && (Math.abs(a01) < .00001) && (Math.abs(a10) < .00001);

        // normalize
        a00 /= anchorW;
        a01 /= anchorW;
        a02 /= anchorW;
        a10 /= anchorH;
        a11 /= anchorH;
        a12 /= anchorH;

        if (antialias && !onlyTranslation) {

            // Sample offsets are one fifth of a user-space unit, expressed in tile units.
            float dx = (float)((1.0 / 5.0) / anchorW);
            float dy = (float)((1.0 / 5.0) / anchorH);

            for (int y2 = y; y2 < y + h; y2++) {
                // Row-constant parts of the affine mapping are computed once per row.
                float k1 = a01 * y2 + a02;
                float k2 = a11 * y2 + a12;
                for (int x2 = x; x2 < x + w; x2++) {

                    // do a 5 point sample
                    double X2 = (a00 * x2 + k1);
                    double Y2 = (a10 * x2 + k2);

                    int r = 0;
                    int g = 0;
                    int b = 0;
                    int a = 0;
                    // Here X holds the row from the vertical coordinate and Y the column from the
                    // horizontal coordinate; later indexes use X * imageW + Y to match.
                    X = ((int)(Y2 * paint.imageH + .5)) % paint.imageH;
                    Y = ((int)(X2 * paint.imageW + .5)) % paint.imageW;
                    // Java's % keeps the dividend's sign, so negative remainders are shifted up to
                    // wrap the tiling.
                    if (Y < 0) Y += paint.imageW;
                    if (X < 0) X += paint.imageH;
                    // z of -1 and 1 takes one sample on each side horizontally and vertically,
                    // four in all.
                    for (int z = -1; z <= 1; z += 2) {
                        // first point across
                        double x3 = (X2 + z * dx);
                        int k3 = ((int)(x3 * paint.imageW + .5)) % paint.imageW;
                        if (k3 < 0) k3 += paint.imageW;
                        int k4 = X * paint.imageW + k3;
                        a += (srcArray[k4] >> 24) & 0xff;
                        r += (srcArray[k4] >> 16) & 0xff;
                        g += (srcArray[k4] >> 8) & 0xff;
                        b += srcArray[k4] & 0xff;
                        // second point
                        double y3 = (Y2 + z * dy);
                        k3 = ((int)(y3 * paint.imageH + .5)) % paint.imageH;
                        if (k3 < 0) k3 += paint.imageH;
                        k4 = k3 * paint.imageW + Y;
                        a += (srcArray[k4] >> 24) & 0xff;
                        r += (srcArray[k4] >> 16) & 0xff;
                        g += (srcArray[k4] >> 8) & 0xff;
                        b += srcArray[k4] & 0xff;

                    }
                    // This is the last point for a 5-point sample...
                    int k4 = X * paint.imageW + Y;
                    // The center sample counts twice, making the total weight six; e.g. a center
                    // alpha of 255 with four neighbours at 0 yields 510 / 6 = 85.
                    a += 2 * ((srcArray[k4] >> 24) & 0xff);
                    r += 2 * ((srcArray[k4] >> 16) & 0xff);
                    g += 2 * ((srcArray[k4] >> 8) & 0xff);
                    b += 2 * (srcArray[k4] & 0xff);

                    array[x2 - x] = ((a / 6) << 24) + ((r / 6) << 16) + ((g / 6) << 8) + b / 6;

                }
                // Writes the finished row at raster-local coordinates, so the image origin
                // corresponds to device pixel (x, y).
                cachedImage.getRaster().setDataElements(0, y2 - y, w, 1, array);
            }

            // This is the non-antialiased version, which takes one point per pixel
        } else {
            for (int y2 = y; y2 < y + h; y2++) {
                float k1 = a01 * y2 + a02;
                float k2 = a11 * y2 + a12;
                for (int x2 = x; x2 < x + w; x2++) {
                    double X2 = (a00 * x2 + k1);
                    double Y2 = (a10 * x2 + k2);
                    // Nearest-sample path: rounding and wrapping pick one source pixel per device
                    // pixel.
                    X = ((int)(X2 * paint.imageW + .5)) % paint.imageW;
                    Y = ((int)(Y2 * paint.imageH + .5)) % paint.imageH;
                    if (X < 0) X += paint.imageW;
                    if (Y < 0) Y += paint.imageH;
                    array[x2 - x] = srcArray[X + Y * paint.imageW];
                }
                cachedImage.getRaster().setDataElements(0, y2 - y, w, 1, array);
            }
        }
        Closet.putIntArray(array);
        return cachedImage.getRaster();
    }
    
    public void dispose() {
        
    }

}
