/*
 * Implements Graphics-style drawing into an int-packed BufferedImage by writing colour values
 * straight into its backing pixel array, indexed as y * gw + x. The clip is kept as an inclusive
 * pixel rectangle (cx1, cy1)-(cx2, cy2) that every primitive clips against before writing. Lines
 * are clipped parametrically by clipTest, which shares the u1/u2 fields with drawLine and txline,
 * and are then rasterized by plotLine. Shapes are flattened through a PathIterator into line
 * segments or vertex lists, and fills run a bucketed-edge scanline polygon converter either row by
 * row or column by column. Operations that are not supported throw InternalError.
 */
package ch.randelshofer.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

public class OpaquePipe extends Pipe {
    /**
     * Image returned by getImage; the constructor replaces the caller's image with an RGB view
     * over the same raster.
     */
    protected BufferedImage mis;
    protected WritableRaster ras;
    protected int gw;
    protected int gh;
    /**
     * Value from Color.getRGB, stored unchanged into pixels by every primitive.
     */
    protected int color;
    /**
     * Inclusive clip bounds in pixel coordinates; cx2 and cy2 are the last drawable column and
     * row, not exclusive ends.
     */
    protected int cx1;
    protected int cy1;
    protected int cx2;
    protected int cy2;
    protected boolean isClone;
    protected boolean isVerbose = true;
    /**
     * Backing int array of the raster. The y * gw + x indexing used throughout assumes a row
     * stride equal to the image width.
     */
    protected int[] pixels;
    protected Shape clip;
    protected Graphics2D alternative;
    /**
     * One full image row of the current colour, which fillScanHorizontal copies from with
     * System.arraycopy for each span.
     */
    protected int[] colorBar;
    public OpaquePipe(BufferedImage mis) {
        this(mis, null);
    }
    /**
     * The image must be backed by a DataBufferInt, or the cast when reading the pixels throws
     * ClassCastException. The clip starts as the whole image.
     */
    public OpaquePipe(BufferedImage mis, Graphics2D alternative) {
        this.mis = mis;
        gw = mis.getWidth();
        gh = mis.getHeight();
        cx1 = 0;
        cy1 = 0;
        cx2 = gw-1;
        cy2 = gh-1;
        ras = mis.getRaster();
        pixels = ((DataBufferInt) ras.getDataBuffer()).getData();
        this.colorBar = new int[gw];
        // Wraps the same raster in a 24-bit RGB colour model, so getImage shows the pixel data
        // with any alpha bits ignored while drawing still writes to the shared pixels.
        this.mis = new BufferedImage(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF),ras,false,new Hashtable());
        this.alternative = alternative;
    }
    public void newPixels() {
    }
    public Image getImage() {
        return mis;
    }
    public int getWidth() {return gw;}
    public int getHeight() {return gh;}
    /**
     * Fills with the current drawing colour, not a separate background colour.
     */
    public void clearRect(int x, int y, int width, int height) {
        this.fillRect(x, y, width, height);
    }
    /**
     * Intersects the clip with the given rectangle by clamping each bound into the old one.
     * Example: with clip 0..99 and clipRect(120, 0, 10, 10), cx1 becomes min(120, 99) = 99 and cx2
     * becomes min(max(129, 99), 99) = 99, leaving one column rather than an empty clip.
     */
    public void clipRect(int x, int y, int width, int height) {
        cx1 = Math.min(Math.max(cx1, x), cx2);
        cy1 = Math.min(Math.max(cy1, y), cy2);
        cx2 = Math.min(Math.max(x + width - 1, cx1), cx2);
        cy2 = Math.min(Math.max(y + height - 1, cy1), cy2);
    }
    /**
     * Drawing state is copied through clone, and the copy is flagged with isClone.
     */
    public Graphics create() {return (Graphics) clone();}
    /**
     * After this, getImage returns null.
     */
    public void dispose() {
        mis = null;
    }
    /**
     * Clips the segment against the clip rectangle with the parametric test in clipTest. Each of
     * the four calls narrows u1 (entry) or u2 (exit), or rejects the line. The surviving endpoints
     * are recomputed from those parameters and passed to plotLine, which does no bounds checks.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Calculate parameters
        u1 = 0; u2 = 1;
        // Example: x1 = -10, x2 = 10, cx1 = 0. clipTest(-20, -10) gives r = 0.5 and sets u1 = 0.5,
        // so x1 becomes -10 + 10 = 0.
        int dx = x2 - x1;
        // Check in X-direction

        if (clipTest(-dx, x1 - cx1)) {
            if (clipTest(dx, cx2 - x1)) {
                // Check in Y-direction
                int dy = y2 - y1;
                if (clipTest(-dy, y1 - cy1)) {
                    if (clipTest(dy, cy2 - y1)) {
                        // calculate truncated endpoints
                        if (u2 < 1) {
                            // The recomputed endpoints are clamped to the clip as well, because
                            // truncating u * dx to int can leave them one pixel outside.
                            x2 = Math.min(Math.max(cx1, x1 + (int) (u2 * dx)), cx2);
                            y2 = Math.min(Math.max(cy1, y1 + (int) (u2 * dy)), cy2);
                        }
                        if (u1 > 0) {
                            x1 = Math.min(Math.max(cx1, x1 + (int) (u1 * dx)), cx2);
                            y1 = Math.min(Math.max(cy1, y1 + (int) (u1 * dy)), cy2);
                        }
                        plotLine(x1, y1, x2, y2);
                    }
                }
            }
        }
    }
    /**
     * Runs the same parametric clipping and plotting as drawLine. drawRect and draw(Shape) call it
     * for segments that may leave the clip.
     */
    public void txline(int x1, int y1, int x2, int y2) {
        // Calculate parameters
        u1 = 0; u2 = 1;
        int dx = x2 - x1;
        // Check in X-direction

        if (clipTest(-dx, x1 - cx1)) {
            if (clipTest(dx, cx2 - x1)) {
                // Check in Y-direction
                int dy = y2 - y1;
                if (clipTest(-dy, y1 - cy1)) {
                    if (clipTest(dy, cy2 - y1)) {
                        // line is possibly visible, calculate truncated endpoints
                        if (u2 < 1) {
                            x2 = Math.min(Math.max(cx1, x1 + (int) (u2 * dx)), cx2);
                            y2 = Math.min(Math.max(cy1, y1 + (int) (u2 * dy)), cy2);
                        }
                        if (u1 > 0) {
                            x1 = Math.min(Math.max(cx1, x1 + (int) (u1 * dx)), cx2);
                            y1 = Math.min(Math.max(cy1, y1 + (int) (u1 * dy)), cy2);
                        }
                        plotLine(x1, y1, x2, y2);
                    }
                }
            }
        }
    }
    /**
     * Plots an inclusive segment whose endpoints must already lie inside the image. Vertical and
     * horizontal lines step directly through the array. Other lines use an integer midpoint walk
     * along the major axis.
     */
    protected void plotLine(int x1, int y1, int x2, int y2) {
        if (x2 == x1) {
            int min = (Math.min(y1, y2) * gw) + x1;
            int max = (Math.max(y1, y2) * gw) + x1;
            for(int y = min; y <= max; y += gw) {
              pixels[y] = color;
            }
            return;
        }
        if (y2 == y1) {
            int pre = y1 * gw;
            int min = Math.min(x1, x2) + pre;
            int max = Math.max(x1, x2) + pre;
            for(int x = min; x <= max; x++) {
                pixels[x] = color;
            }
            return;
        }
        // y holds the row offset y * gw rather than the row number, so a step in y adds sy = ±gw.
        int x = x1;
        int y = y1 * gw;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Twice the deltas, so the decision variable stays an integer.
        int ax = Math.abs(dx) << 1;
        int ay = Math.abs(dy) << 1;
        int sx = (dx > 0) ? 1 : -1;
        int sy = (dy > 0) ? gw : -gw;
        int d;
        // x-major case, ending when x reaches x2. Example: (0,0) to (4,2) gives ax = 8, ay = 4, d
        // starts at 0 and plots (0,0), (1,1), (2,1), (3,2), (4,2).
        if (ax > ay) {
            d = ay - (ax >> 1);
            while (true) {
                {
                    pixels[x + y] = color;
                }
                if (x == x2) {
                    return;
                }
                if (d >= 0) {
                    y += sy;
                    d -= ax;
                }
                x += sx;
                d += ay;
            }
        } else {
            // In the y-major case the end row is also converted to an offset, so the loop can
            // compare it against y.
            y2 = y2 * gw;
            d = ax - (ay >> 1);
            while (true) {
                {
                    pixels[x + y] = color;
                }
                if (y == y2) {
                    return;
                }
                if (d >= 0) {
                    x += sx;
                    d -= ay;
                }
                y += sy;
                d += ax;
            }
        }
    }
    /**
     * Draws an inclusive vertical run from y1 to y2 at column x1, with no clipping.
     */
    protected void plotLineVertical(int x1, int y1, int y2) {
        int min = (Math.min(y1, y2) * gw) + x1;
        int max = (Math.max(y1, y2) * gw) + x1;
        for(int y = min; y <= max; y += gw) {
          pixels[y] = color;
        }
    }
    /**
     * Draws an inclusive horizontal run on row y1 through plotScanline, with no clipping.
     */
    protected void plotLineHorizontal(int x1, int y1, int x2) {
        int pre = y1 * gw;
        int min = Math.min(x1, x2) + pre;
        int max = Math.max(x1, x2) + pre;
        plotScanline(min, max);
    }
    /**
     * Approximates the ellipse with four cubic Bézier quarter-arcs, which draw(Shape) then
     * flattens and clips.
     */
    public void drawOval(int x, int y, int width, int height) {
        float x2 = x + width -1;
        float y2 = y + height -1;
        float cx = x + width / 2.0f;
        float cy = y + height / 2.0f;
        // EToBConst, about 0.276, times the full width equals the usual control distance of about
        // 0.552 times the half-width.
        float mw = width * EToBConst;
        float mh = height * EToBConst;
        GeneralPath oval = new GeneralPath();
        oval.moveTo(cx, y);
        oval.curveTo(cx + mw, y, x2, cy - mh, x2, cy);
        oval.curveTo(x2, cy + mh, cx + mw, y2, cx, y2);
        oval.curveTo(cx - mw, y2, x, cy + mh, x, cy);
        oval.curveTo(x, cy - mh, cx - mw, y, cx, y);
        draw(oval);
    }
    /**
     * Joins consecutive points, then closes the outline from the last point back to the first.
     * With one point this plots a single pixel, and with none it draws nothing.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        for(int i = 1; i < nPoints; i++) {
            drawLine(xPoints[i-1], yPoints[i-1], xPoints[i], yPoints[i]);
        }
        if(nPoints > 0)
            drawLine(xPoints[nPoints-1], yPoints[nPoints-1], xPoints[0], yPoints[0]);
    }
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        for(int i = 1; i < nPoints; i++) {
            drawLine(xPoints[i-1], yPoints[i-1], xPoints[i], yPoints[i]);
        }
    }
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        throw new InternalError("not implemented");
    }
    public void drawString(String str, int x, int y) {
        throw new InternalError("not implemented");
    }
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        throw new InternalError("not implemented");
    }
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        throw new InternalError("not implemented");
    }
    /**
     * Delegates to the Graphics2D passed to the two-argument constructor instead of using this
     * class's pixel routines.
     */
    public void fillOval(int x, int y, int width, int height) {
        alternative.fillOval(x,y,width,height);
    }
    /**
     * Copies the points, closing the ring if the last point differs from the first, and tracks the
     * extent. It then scan-fills along whichever axis suits the shape. At least one point is
     * required, since xPoints[0] is read unconditionally.
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        Rectangle b = new Rectangle(xPoints[0],yPoints[0],1,1);
        int maxx = Integer.MIN_VALUE;
        int minx = Integer.MAX_VALUE;
        int maxy = Integer.MIN_VALUE;
        int miny = Integer.MAX_VALUE;
        // One extra slot holds the repeated first point when the input is not already closed.
        int n = (xPoints[nPoints-1] == xPoints[0] && yPoints[nPoints-1] == yPoints[0]) ? nPoints : nPoints+1;
        int[] x = new int[n];
        int[] y = new int[n];
        for(int i = 0; i < nPoints; i++) {
            x[i] = xPoints[i];
            y[i] = yPoints[i];
            b.add(x[i],y[i]);
            if(xPoints[i] > maxx)maxx = x[i];
            if(xPoints[i] < minx)minx = x[i];
            if(yPoints[i] > maxy)maxy = y[i];
            if(yPoints[i] < miny)miny = y[i];
        }
        if(n != nPoints) {
            x[n-1] = x[0];
            y[n-1] = y[0];
        }
        // Wide shapes whose area exceeds one image row are filled row by row. Example: a 200-wide,
        // 50-tall polygon on a 640-wide image covers about 10000 pixels, more than 640, so it
        // takes the horizontal path. Tall or tiny ones are filled column by column.
        if(b.height <= b.width && b.height * b.width > gw) {
            scanFillHorizontal(x,y,n,Math.max(miny,cy1),Math.min(maxy,cy2));
        } else {
            scanFillVertical(x,y,n,Math.max(minx,cx1),Math.min(maxx,cx2));
        }
    }
    /**
     * Clips the rectangle, then picks the cheapest loop for its width.
     */
    public void fillRect(int x, int y, int width, int height) {
        if(width <= 0 || height <= 0)return;
        // Rejects rectangles entirely outside the clip before any adjustment, so the trimmed width
        // and height below stay positive.
        if(x + width <= cx1 || x > cx2 || y + height <= cy1 || y > cy2) {
            return;
        }
        // Example: fillRect(-5, 10, 30, 4) with cx1 = 0 trims to x = 0, width = 25, which then
        // takes the row-copy path.
        if(x < cx1) {
            width -= cx1 - x;
            x = cx1;
        }
        if(y < cy1) {
            height -= cy1 - y;
            y = cy1;
        }
        // x + width is one past the last column, so this only shortens the rectangle when it
        // reaches beyond cx2.
        if(x + width > cx2) {
            width = cx2 - x + 1;
        }
        if(y + height > cy2) {
            height = cy2 - y + 1;
        }
        // A single column steps down one row at a time.
        if(width == 1) {
            int xy = (y * gw) + x;
            int my = (((y+height-1) * gw) + x);
            for(; xy <= my; xy += gw) {
              pixels[xy] = color;
            }
            return;
        }
        // Narrow rectangles are filled pixel by pixel, where per-row arraycopy calls would cost
        // more than they save.
        if(width < 20) {
            int i = x + y * gw;
            int i2 = i + height * gw;
            for(; i < i2; i += gw) {
                int imax = i + width;
                for(int j = i; j < imax; j++) {
                  pixels[j] = color;
                }
            }
            return;
        }
        // Fill the first row, then copy it to the remaining rows
        int i = x + y * gw;
        // Wide rectangles fill the first row once, then copy it into each following row.
        plotScanline(i, i + width - 1);
        for(int j = 1; j < height; j++) {
            System.arraycopy(pixels, i, pixels, i + j * gw, width);
        }
    }
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        throw new InternalError("not implemented");
    }
    /**
     * Always returns the rectangular bounds, not the Shape last passed to setClip.
     */
    public Shape getClip() {
        return getClipBounds();
    }
    public Rectangle getClipBounds() {
        return new Rectangle(cx1, cy1, cx2 - cx1 + 1, cy2 - cy1 + 1);
    }
    /**
     * Color(int) treats the value as opaque RGB, so any alpha stored in color is dropped here.
     */
    public Color getColor() {
        return new Color(color);
    }
    public Font getFont() {return null;}
    public FontMetrics getFontMetrics(Font f) {
        throw new InternalError("not implemented");
    }

    /* (non-Javadoc)
     * @see java.awt.Graphics#setClip(java.awt.Shape)
     */
    public void setClip(Shape clip) {
        // Returns early when the same object is set again.
        if (this.clip == clip)
            return;

        this.clip = clip;
        // Only rectangular clip shapes are supported; the clipping
        // bounds are set to the bounds of the shape.

        Rectangle b;
        // Only rectangles or shapes whose Area is rectangular are accepted. Their bounds become
        // the pixel clip through setClip(int, int, int, int).
        if (clip instanceof Rectangle)
            b = (Rectangle) clip;
        else {
            Area a = new Area(clip);
            if (a.isRectangular())
                b = clip.getBounds();
            else {
                throw new InternalError("not implemented");
            }
        }
        setClip(b.x, b.y, b.width, b.height);
    }

    /* (non-Javadoc)
     * @see java.awt.Graphics#setClip(int, int, int, int)
     */
    public void setClip(int x, int y, int width, int height) {
        // Each bound is clamped into the image, so later pixel writes that stay inside the clip
        // stay inside the array.
        cx1 = Math.min(Math.max(0, x), gw-1);
        cy1 = Math.min(Math.max(0, y), gh-1);
        cx2 = Math.min(Math.max(0, x + width - 1), gw-1);
        cy2 = Math.min(Math.max(0, y + height - 1), gh-1);
        clip = new Rectangle(cx1, cy1, cx2, cy2);
    }

    /**
     * The full ARGB value is kept, and the alpha bits are written into pixels as well.
     */
    public void setColor(Color c) {
        color = c.getRGB();
    }
    public void setFont(Font font) {
        throw new InternalError("not implemented");
    }
    public void setPaintMode() {
        throw new InternalError("not implemented");
    }
    public void setXORMode(Color c1) {
        throw new InternalError("not implemented");
    }
    public void translate(int x, int y) {
        throw new InternalError("not implemented");
    }
    public Object clone() {
        try {
            // The copy comes from super.clone(). If Pipe does not support cloning, the checked
            // exception is rethrown as InternalError.
            OpaquePipe that = (OpaquePipe) super.clone();
            that.isClone = true;
            return that;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
    /**
     * Control-point factor for drawing a quarter ellipse with one cubic Bézier.
     */
    protected static float EToBConst = (float) (2.0/3.0*(Math.sqrt(2.0)-1.0));
    /**
     * Entry and exit parameters of the segment being clipped. They are reset by drawLine and
     * txline and narrowed by clipTest, so those calls share this state.
     */
    float u1, u2;
    /**
     * Tests one clip edge, where p is the signed delta toward that edge and q is the distance to
     * it. Negative p means the line enters the region, so r = q / p may raise u1. Positive p means
     * it leaves, so r may lower u2. The line is rejected once the entry parameter would pass the
     * exit parameter.
     */
    protected boolean clipTest(int p, float q) {
        boolean clipTest = true;
        // p of zero means the line is parallel to this edge, so it survives only if q is not
        // negative, that is, only if it lies on the inside.
        if(p < 0) {
            float r = q/p;
            if (r > u2) clipTest = false;
            else if (r > u1) u1 = r;
        } else if(p > 0) {
            float r = q/p;
            if (r < u1) clipTest = false;
            else if (r < u2) u2 = r;
        } else if (q < 0) clipTest = false;
        return(clipTest);
    }
  /**
   * Draws the outline of the inclusive box from (x, y) to (x + width - 1, y + height - 1),
   * skipping boxes that miss the clip.
   */
  public void drawRect(int x, int y, int width, int height) {
      if(width < 0 || height < 0)return;
      int x2 = x + width - 1;
      int y2 = y + height - 1;
      if ((x <= cx2) && (y <= cy2) &&
          (x2 >= cx1) && (y2 >= cy1)) {
        try {
            // Fully inside: fill the top row, copy it to the bottom row, then set the left and
            // right pixel of each row. Example: drawRect(10, 10, 5, 3) fills row 10 at columns
            // 10..14, copies it to row 12, and sets columns 10 and 14 on rows 10 and 11.
            if (x >= cx1 && x2 <= cx2 && y >= cy1 && y2 <= cy2) {
                int yoffset = (y2-y)*gw;
                int hx = x + y *gw;
                plotScanline(hx,x2 + y *gw);
                if(yoffset != 0) System.arraycopy(pixels,hx,pixels,hx + yoffset,width);
                int xoffset = width -1;
                for(int hy = x + y *gw, my = hy + yoffset; hy < my; hy += gw) {
                  pixels[hy] = pixels[hy+xoffset] = color;
                }
            } else {
                // Partly clipped: a box one pixel thick is a single line. Otherwise four sides are
                // drawn, with the vertical sides shortened by one at each end so no corner pixel
                // is drawn twice.
                if (x2-x == 0 || y2-y == 0) txline(x, y, x2, y2);
                else {
                    txline(x, y, x2, y);
                    txline(x2, y+1, x2, y2-1);
                    txline(x, y2, x2, y2);
                    txline(x, y+1, x, y2-1);
                }
            }
        } catch(ArrayIndexOutOfBoundsException aioob) {
          // Index errors from the unclipped fast path are reported on standard output and do not
          // propagate.
          System.out.println("drawRect index out of bounds " + x + "," + y + " " + width + "," + height);
        }
    }
  }
    public void addRenderingHints(Map hints) {
        throw new InternalError("not implemented");
    }
    public void clip(Shape s) {
        throw new InternalError("not implemented");
    }
    /**
     * Flattens the shape and draws each segment, closing subpaths back to their MOVETO point.
     * Shapes whose bounds fall entirely outside the clip are skipped.
     */
    public void draw(Shape s) {
        Rectangle b = s.getBounds();
        int x1 = b.x;
        int y1 = b.y;
        int x2 = x1 + b.width - 1;
        int y2 = y1 + b.height - 1;
        if ((x1 <= cx2) && (y1 <= cy2) &&
            (x2 >= cx1) && (y2 >= cy1)) {
            // When the bounds lie inside the clip, segments go straight to plotLine. The y test is
            // strict, so shapes touching the top or bottom clip row still use the clipping path.
            if (x1 >= cx1 && x2 <= cx2 && y1 > cy1 && y2 < cy2) {
                // All inside, no need to clip !
                float[] coords = new float[6];
                int x = 0, y = 0, closeX = 0, closeY = 0;
                // A flattening iterator yields only MOVETO, LINETO and CLOSE, so curve segments
                // never reach the switch. Coordinates are truncated to int.
                PathIterator i = s.getPathIterator(null, flatness);
                while (!i.isDone()) {
                    switch (i.currentSegment(coords)) {
                    case PathIterator.SEG_MOVETO:
                    x = closeX = (int) coords[0];
                    y = closeY = (int) coords[1];
                    break;
                    case PathIterator.SEG_LINETO:
                        plotLine(x,y,(int) coords[0],(int) coords[1]);
                        x = (int) coords[0];
                        y = (int) coords[1];
                    break;
                    case PathIterator.SEG_CLOSE:
                        plotLine(x,y,closeX,closeY);
                    break;
                    }
                    i.next();
                }
            } else {
                float[] coords = new float[6];
                int x = 0, y = 0, closeX = 0, closeY = 0;
                PathIterator i = s.getPathIterator(null, flatness);
                while (!i.isDone()) {
                    switch (i.currentSegment(coords)) {
                    case PathIterator.SEG_MOVETO:
                    x = closeX = (int) coords[0];
                    y = closeY = (int) coords[1];
                    break;
                    case PathIterator.SEG_LINETO:
                        txline(x,y,(int) coords[0],(int) coords[1]);
                        x = (int) coords[0];
                        y = (int) coords[1];
                    break;
                    case PathIterator.SEG_CLOSE:
                        txline(x,y,closeX,closeY);
                    break;
                    }
                    i.next();
                }
            }
        }
    }
    /**
     * Gathers all flattened subpaths into one vertex list and scan-fills it. Each subpath is
     * closed by repeating its start point, both before the next MOVETO and at the end if it was
     * left open.
     */
    public void fill(Shape s) {
        Rectangle b = s.getBounds();
        int x1 = b.x;
        int y1 = b.y;
        int x2 = x1 + b.width - 1;
        int y2 = y1 + b.height - 1;
        if ((x1 <= cx2) && (y1 <= cy2) &&
            (x2 >= cx1) && (y2 >= cy1)) {
            float[] coords = new float[6];
            boolean didClose = true;
            // Vertex arrays start at 100 entries and double when full.
            int x[] = new int[100];
            int y[] = new int[100];
            int count = 0;
            int closeX = 0;
            int closeY = 0;
            PathIterator i = s.getPathIterator(null, flatness);
            while (!i.isDone()) {
                switch (i.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                if (!didClose) {
                    x[count] = closeX;
                    y[count] = closeY;
                    count++;
                }
                x[count] = closeX = (int) coords[0];
                y[count] = closeY = (int) coords[1];
                count++;
                didClose = false;
                break;
                case PathIterator.SEG_LINETO:
                    x[count] = (int) coords[0];
                    y[count] = (int) coords[1];
                    count++;
                break;
                case PathIterator.SEG_CLOSE:
                    x[count] = closeX;
                    y[count] = closeY;
                    count++;
                    didClose = true;
                break;
                }
                // Growing as soon as count reaches the length leaves room for the next write,
                // including the closing vertex added after the loop.
                if(count >= x.length ) {
                    int tmp[] = x;
                    x = new int[x.length * 2];
                    System.arraycopy(tmp,0,x,0, tmp.length);
                    tmp = y;
                    y = new int[y.length * 2];
                    System.arraycopy(tmp,0,y,0, tmp.length);
                }
                i.next();
            }
            if(!didClose) {
                    x[count] = closeX;
                    y[count] = closeY;
                    count++;
            }
            // Shapes under 20 pixels wide are filled column by column, and all others row by row,
            // each limited to the clip.
            if (b.width < 20) {
                scanFillVertical(x,y,count,Math.max(b.x,cx1),Math.min(b.x + b.width - 1,cx2));
            } else {
                scanFillHorizontal(x,y,count,Math.max(b.y,cy1),Math.min(b.y + b.height - 1,cy2));
            }
        }
    }

    public void setTransform(AffineTransform Tx) {
    }
    /**
     * Maximum distance between a flattened segment and the true curve, in pixels.
     */
    protected double flatness = 0.33333;
    /**
     * One polygon edge in the scan converter, linked into a bucket list or the active list through
     * next.
     */
    protected class Edge {
        /**
         * Last scanline, inclusive, that this edge still crosses.
         */
        public int upper;
        /**
         * Crossing coordinate on the current scanline: x for row scans, y for column scans.
         */
        public float intersect;
        /**
         * Change of intersect per scanline, which is the edge's inverse slope.
         */
        public float dPerScan;
        public Edge next;
        public String toString() {
            StringBuffer buf = new StringBuffer();
            for(Edge e = this; e != null; e = e.next) {
                if(e != this) buf.append(", ");
                buf.append("xI:");
                buf.append(e.intersect);
                buf.append(" yU:");
                buf.append(e.upper);
            }
            return(buf.toString());
        }
    }
    // -- Polygon scan converter ----------------------------
    protected Edge edges[];
    /**
     * Fills the polygon one row at a time from miny to maxy. For each row it moves edges starting
     * there into the x-sorted active list, fills between pairs of crossings, drops finished edges,
     * advances the rest and re-sorts.
     */
    protected void scanFillHorizontal(int[] x, int[] y, int cnt, int miny, int maxy) {
        // Refills the colour row whenever its first entry no longer matches the current colour.
        if(colorBar[0] != color) {
            arrayfill(colorBar, 0, gw -1, color);
        }
        // Bucket table of dummy heads, indexed by starting scanline. It is sized for the larger
        // image dimension so row and column scans can share it. Created on first use and reused by
        // later fills.
        if(edges == null) {
            int n = Math.max(gh,gw);
            edges = new Edge[n];
            for(int i = 0; i < n; i++) edges[i] = new Edge();
        }
        Edge active = new Edge();
        buildEdgeListHorizontal(x,y,cnt);
        for (int scan = miny; scan <= maxy; scan++) {
            // Filling happens before the update, because intersect values describe the current
            // scanline until updateActiveList advances them.
            buildActiveList(scan,active);
            fillScanHorizontal(scan,active);
            updateActiveList(scan,active);
            resortActiveList(active);
            // Empties this bucket, whose head still points at edges now moved to the active list,
            // so a later fill starts from empty buckets.
            edges[scan].next = null;
        }
    }
    /**
     * Column-wise counterpart of scanFillHorizontal. Here scan is an x column, crossings are y
     * values, and spans are written down the column.
     */
    protected void scanFillVertical(int[] x, int[] y, int cnt, int minx, int maxx) {
        if(edges == null) {
            int n = Math.max(gh,gw);
            edges = new Edge[n];
            for(int i = 0; i < n; i++) edges[i] = new Edge();
        }
        Edge active = new Edge();
        buildEdgeListVertical(x,y,cnt);
        for (int scan = minx; scan <= maxx; scan++) {
            buildActiveList(scan,active);
            fillScanVertical(scan,active);
            updateActiveList(scan,active);
            resortActiveList(active);
            edges[scan].next = null;
        }
    }
    /**
     * Inserts edge after the dummy head list, keeping ascending intersect order. An edge equal to
     * an existing one goes after it.
     */
    protected void insertEdge(Edge list, Edge edge) {
        Edge q = list;
        Edge p = q.next;
        while (p != null) {
            if (edge.intersect < p.intersect) p = null;
            else { q = p; p = p.next; }
        }
        edge.next = q.next;
        q.next = edge;
    }
    /**
     * Turns the closed vertex ring into edges, skipping horizontal edges. Each edge is oriented
     * from smaller to larger y and is given the y of the neighbouring non-horizontal vertex beyond
     * its larger-y end. Needs at least two vertices.
     */
    protected void buildEdgeListHorizontal(int[] x, int[] y, int cnt) {
        int v1, v2, yPrevious=y[cnt-2];
        // Walks back over trailing vertices that share a y, so the first edge examined, from v1 to
        // vertex 0, starts with yPrevious set to a y that differs.
        v1 = cnt-1;
        while(v1 >= 1) {
            yPrevious = y[v1-1];
            if(yPrevious != y[v1]) break;
            v1--;
        }
        for (int i=0; i<cnt; i++) {
            v2 = i;
            if (y[v1] != y[v2]) {
                Edge edge = new Edge();
                // The larger-y end is v2 for an edge going down the array and v1 otherwise. The
                // comparison y is taken from the side that continues past that end.
                if (y[v1] < y[v2])
                    makeEdgeRecHorizontal(v1, v2, yNext(i,x,y,cnt), edge, x, y);
                else
                    makeEdgeRecHorizontal(v2, v1, yPrevious,        edge, x, y);
                // Updated only for non-horizontal edges, so horizontal runs are skipped when
                // finding the previous vertex's y.
                yPrevious = y[v1];
            }
            v1 = v2;
        }
    }
    protected void buildEdgeListVertical(int[] x, int[] y, int cnt) {
        int v1, v2, xPrevious=x[cnt-2];
        v1 = cnt-1;
        while(v1 >= 1) {
            xPrevious = x[v1-1];
            if(xPrevious != x[v1]) break;
            v1--;
        }
        for (int i=0; i<cnt; i++) {
            v2 = i;
            if (x[v1] != x[v2]) {
                Edge edge = new Edge();
                if (x[v1] < x[v2])
                    makeEdgeRecVertical(v1, v2, xNext(i,x,y,cnt), edge, x, y);
                else
                    makeEdgeRecVertical(v2, v1, xPrevious,        edge, x, y);
                xPrevious = x[v1];
            }
            v1 = v2;
        }
    }
    // Return the y-value of the next line segment with a non-horizontal slope
    protected int yNext(int k, int[] x, int[] y, int cnt) {
        // Searches forward cyclically from k for a vertex at a different y. It ends only because
        // it is called for vertices on a non-horizontal edge, so such a vertex exists.
        int j;
        if ((k+1) > (cnt-1))
            j = 0;
        else
            j = (k+1);
        while (y[k] == y[j])
            if ((j+1) > (cnt-1)) j = 0; else j++;
        return(y[j]);
    }
    // Return the x-value of the next line segment with a non-vertical slope
    protected int xNext(int k, int[] x, int[] y, int cnt) {
        // Same cyclic search as yNext, but on x values, for the column-wise edge list.
        int j;
        if ((k+1) > (cnt-1))
            j = 0;
        else
            j = (k+1);
        while (x[k] == x[j])
            if ((j+1) > (cnt-1)) j = 0; else j++;
        return(x[j]);
    }
    /**
     * Sets up one edge and files it in the bucket of its first visible row.
     */
    protected void makeEdgeRecHorizontal(int lower, int upper, int yComp, Edge edge, int[] x, int[] y) {
        edge.dPerScan = (float) (x[upper]-x[lower])/(float) (y[upper]-y[lower]);
        edge.intersect = x[lower];
        // Edges starting above the clip begin at row cy1. Example: from (0, -10) to (20, 10) with
        // cy1 = 0, dPerScan = 1 and intersect becomes 10.
        if(y[lower] < cy1) edge.intersect += edge.dPerScan * (cy1 - y[lower]);
        // Where the polygon keeps going in the same direction past this vertex, the edge stops one
        // row early, so the vertex row is crossed once, by the next edge. Example: y values 0, 10,
        // 20 make the first edge end at 9. At a turning point such as 0, 10, 0, both edges include
        // row 10.
        if(y[upper] < yComp) edge.upper = y[upper] -1;
        else edge.upper = y[upper];
        // Edges lying wholly outside the clip rows are never filed.
        if(y[lower] <= cy2 && edge.upper >= cy1)
            insertEdge(edges[Math.max(cy1,y[lower])],edge);
    }
    /**
     * Column-wise counterpart of makeEdgeRecHorizontal, with the roles of x and y swapped and the
     * clip columns used for trimming.
     */
    protected void makeEdgeRecVertical(int lower, int upper, int xComp, Edge edge, int[] x, int[] y) {
        edge.dPerScan = (float) (y[upper]-y[lower])/(float) (x[upper]-x[lower]);
        edge.intersect = y[lower];
        if(x[lower] < cx1) edge.intersect += edge.dPerScan * (cx1 - x[lower]);
        if(x[upper] < xComp) edge.upper = x[upper] -1;
        else edge.upper = x[upper];
        if(x[lower] <= cx2 && edge.upper >= cx1)
            insertEdge(edges[Math.max(cx1,x[lower])],edge);
    }
    /**
     * Moves every edge filed under scan into the sorted active list.
     */
    protected void buildActiveList(int scan, Edge active) {
        Edge p, q;
        p = edges[scan].next;
        while (p != null) {
            // next is saved first because insertEdge overwrites it.
            q = p.next;
            insertEdge(active, p);
            p = q;
        }
    }
    /**
     * Treats consecutive active edges as enter/exit pairs, relying on an even number of crossings,
     * and copies a colour run between their truncated intersects, clipped to cx1..cx2. Example:
     * crossings 3.7 and 12.2 on row 5 with gw = 100 fill indices 503..512.
     */
    protected void fillScanHorizontal(int scan, Edge active) {
        Edge p1, p2;
        p1 = active.next;
        while (p1 != null) {
            p2 = p1.next;
            int x1 = (int) p1.intersect;
            int x2 = (int) p2.intersect;
            if(x1 <= cx2 && x2 >= cx1) {
                int start = Math.max(cx1,x1) + (scan * gw);
                System.arraycopy(colorBar,0,pixels,start,Math.min(cx2,x2) + (scan * gw) - start + 1);
            }
            p1 = p2.next;
        }
    }
    /**
     * Writes each span between paired y crossings down column scan, clipped to cy1..cy2, stepping
     * one image row at a time.
     */
    protected void fillScanVertical(int scan, Edge active) {
        Edge p1, p2;
        p1 = active.next;
        while (p1 != null) {
            p2 = p1.next;
            int y1 = (int) p1.intersect;
            int y2 = (int) p2.intersect;
            if(y1 <= cy2 && y2 >= cy1) {
              for(int i = scan + (Math.max(cy1,y1) * gw), n = scan + (Math.min(cy2,y2) * gw); i <= n; i += gw) {
                pixels[i] = color;
              }
            }
            p1 = p2.next;
        }
    }
    /**
     * Removes edges whose last scanline is scan and advances the others by dPerScan to the next
     * scanline.
     */
    protected void updateActiveList(int scan, Edge active) {
        Edge q = active; Edge p = active.next;
        while (p != null) {
            if (scan >= p.upper) {
                p = p.next; deleteAfter(q);
            } else {
                p.intersect = p.intersect + p.dPerScan;
                q = p; p = p.next;
            }
        }
    }
    /**
     * Removes from bucket scan the edges whose last scanline is at or before scan.
     */
    protected void prepareEdgeList(int scan) {
        Edge q = edges[scan]; Edge p = q.next;
        while (p != null) {
            if (scan >= p.upper) {
                p = p.next; deleteAfter(q);
            } else { q = p; p = p.next; }
        }
    }
    /**
     * Unlinks the node after q, which must exist.
     */
    protected void deleteAfter(Edge q) {
        Edge p = q.next; q.next = p.next;
    }
    /**
     * Rebuilds the active list by reinsertion, because advancing edges by different slopes can
     * swap their order where edges cross.
     */
    protected void resortActiveList(Edge active) {
        Edge q, p = active.next;
        active.next = null;
        while (p != null) {
            q = p.next;
            insertEdge(active, p);
            p = q;
        }
    }
    // Fills the range by repeatedly doubling the already filled run
    public void plotScanline(int from, int to) {
        // Fills pixels from..to inclusive by setting the first pixel, then copying the filled
        // prefix forward, doubling it each pass. Example: len 10 copies 1, 2, 4 and then the
        // remaining 2. Empty or reversed ranges write nothing.
        int len = (to-from)+1;
        if(len > 0) pixels[from] = color;
        for(int i = 1; i < len; i += i) {
            System.arraycopy(pixels,from,pixels,from+i,((len-i < i) ? len-i : i));
        }
    }
    /**
     * Same doubling fill as plotScanline, applied to any int array over the inclusive range
     * from..to.
     */
    public void arrayfill(int array[], int from, int to, int value) {
        int len = (to-from)+1;
        if(len > 0) array[from] = value;
        for(int i = 1; i < len; i += i) {
            System.arraycopy(array,from,array,from+i,((len-i < i) ? len-i : i));
        }
    }
    public void flush() {
    }
}
