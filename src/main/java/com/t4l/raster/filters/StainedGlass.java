/*
 * Turns an image into stained glass in place. A pooled copy is first coarsened by a cached Mosaic,
 * random seed points are spread over it, and the edges of their Voronoi cells are found by brute
 * force over every pair of seeds. The cells are then flood filled from each seed with the mosaic
 * colour under it, and the edges are drawn as leads in the leading colour. Finally the copy is
 * drawn back onto the source. The point count comes from amount and the lead width from thickness,
 * and new random seeds are chosen each run.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StainedGlassEditor;
import com.t4l.raster.paint.FloodFiller;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ListIterator;
import java.util.Random;
import java.util.Vector;

public class StainedGlass extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5F,
            DEFAULT_THICKNESS = 0.5f;
    public static Color DEFAULT_LCOLOR = new Color(0, 0, 0);

    /**
     * Both are expected in 0..1: amount sets the seed count and, inverted, the Mosaic setting;
     * thickness sets the lead width.
     */
    float amount, thickness;
    Color leadingcolor;
    int pqadd = 0;
    transient StainedGlassEditor editor;
    /**
     * Cached across calls and not serialized; built on the first filterSource call and retuned
     * there each time.
     */
    transient Mosaic lag;

    public StainedGlass() {
        this(DEFAULT_AMOUNT, DEFAULT_THICKNESS, DEFAULT_LCOLOR);
    }

    public StainedGlass(float amount, float thickness, Color leadingColor) {
        this.amount = amount;
        this.thickness = thickness;
        this.leadingcolor = leadingColor;
    }

    @Override
    public Object clone() {
        // Shares the leading Color, which is immutable; the editor and cached Mosaic are left for
        // the copy to rebuild.
        return new StainedGlass(amount, thickness, leadingcolor);
    }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new StainedGlassEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof StainedGlassEditor) {
            this.editor = (StainedGlassEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new StainedGlassEditor(this);
        }
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public String getName() {
        return "fxStainedGlass";
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public Color getLeadingcolor() {
        return leadingcolor;
    }

    public void setLeadingcolor(Color leadingcolor) {
        this.leadingcolor = leadingcolor;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    @Override
    public void filterSource(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();

        // prepare the surface image
        BufferedImage clone =
                ImageUtilities.checkoutImage(width, height,
                                             BufferedImage.TYPE_INT_ARGB);
        // Work happens on a pooled ARGB copy, so bi is only touched by the final drawImage.
        Graphics2D g2 = clone.createGraphics();
        g2.drawImage(bi, 0, 0, null);
        g2.dispose();

        // scale the number of points to user settings
        final int points = (int) (100 * amount) + 20;

        // and the lead width
        final float thick = 10 * thickness + 2;

        // now do a drastic surface mosaic
        // if the object is not already setup here
        if (lag == null) {
            lag = new Mosaic(amount);
        }
        // Mosaic gets 1 - amount on every call, overriding the constructor value, so a later
        // setAmount takes effect. With amount 0.5 and thickness 0.5, a run uses 70 seeds, leads 7
        // pixels wide and a mosaic setting of 0.5.
        lag.setAmount(1.0F - amount);
        lag.filter(clone); // may modify BufferedImage in place
        // Rebuilding from RGB alone drops any alpha, so the leads are drawn opaque.
        Color lcolor =
                new Color(leadingcolor.getRed(), leadingcolor.getGreen(),
                          leadingcolor.getBlue());

        // create the point matrix
        Point[] p = randomMap(points, thick, width, height);
        // vor holds the edge segments as Integer[4] {x1, y1, x2, y2}.
        Vector vor = voronoi(p, width, height);
        WritableRaster raster = clone.getRaster();
        int arraySize = width * height;
        int[] pixels = Closet.getIntArray(arraySize);
        // Snapshot of the mosaic pixels. The fill colours come from this array, so it must be
        // taken before fillRect paints over the surface.
        raster.getDataElements(0, 0, width, height, pixels);
        Graphics2D g;
        g = clone.createGraphics();
        // Paints over the whole surface with the inverse of the lead colour, so only the flood
        // fills and lead lines show.
        g.setColor(new Color(lcolor.getRGB() ^ 0xFFFFFF));
        g.fillRect(0, 0, width, height);
        g.setStroke(new BasicStroke(1));
        g.setColor(lcolor);
        // Thin 1-pixel leads go down before the fills so every cell is outlined in the lead colour
        // while it is filled.
        paintVoronoi(g, vor);
        for (int i = 0; i < p.length; i++) {
            // Row-major index of the seed in the snapshot; for example, seed (3, 2) in a 100-wide
            // image is 203.
            int px = p[i].y * width + p[i].x;
            if (px > 0 && px < pixels.length) {
                int fc = pixels[px];
                FloodFiller.quickFill(clone, p[i].x, p[i].y, fc);
            }
        }
        // The second pass draws the same segments antialiased at the full lead width, over the
        // edges of the fills.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(thick));
        paintVoronoi(g, vor);
        g.dispose();

        // copy the "stained glass" effect to the main image
        g = bi.createGraphics();
        g.drawImage(clone, 0, 0, null);
        g.dispose();
        // Both pooled resources go back only after the copy to bi; clone and pixels must not be
        // used afterwards.
        ImageUtilities.checkinImage(clone);
        Closet.putIntArray(pixels);
    }

    /**
     * Seeds fall in [thick/2, thick/2 + size - thick) on each axis, about half a lead width from
     * the edges; with width 100 and thick 7, x runs from 3 to 96. A new unseeded Random is made
     * each call, so layouts vary between runs.
     */
    private Point[] randomMap(int points, float thick, int width, int height) {
        Random rnd = new Random();
        Point[] p = new Point[points];
        for (int i = 0; i < points; i++) {
            int x = (int) (thick * .5 + rnd.nextFloat() * (width - thick));
            int y = (int) (thick * .5 + rnd.nextFloat() * (height - thick));
            p[i] = new Point(x, y);
        }
        return p;
    }

    /**
     * Draws each stored segment with the graphics' current colour and stroke, so callers set those
     * first.
     */
    public void paintVoronoi(Graphics2D g, Vector v) {
        ListIterator iter = v.listIterator();
        while (iter.hasNext()) {
            Integer[] points = (Integer[]) iter.next();
            g.drawLine(points[0], points[1], points[2], points[3]);
        }
    }

    /**
     * Edges are clipped to x in 0..haba and y in 0..taka.
     */
    public Vector voronoi(Point[] p, int haba, int taka) {
        Vector v = new Vector();
        return voronoi(v, p, haba, taka);
    }

    /**
     * Appends to v one segment for each seed pair whose bisector carries a cell edge, and returns
     * v. For each pair it clips the bisector to the box and splits it where bisectors from seed i
     * to the other seeds cross it. It keeps the first piece whose midpoint has no other seed
     * closer than the pair. Every pair is checked against every other seed, so cost grows with the
     * cube of the seed count.
     */
    public Vector voronoi(Vector v, final Point[] p, int haba, int taka) {
        double xa1 = 0.0, ya1 = 0.0;


        int N = p.length;
        double[] x1 = new double[p.length];
        double[] y1 = new double[p.length];
        int[] x = new int[p.length];
        int[] y = new int[p.length];


        double[] s = new double[p.length];
        double[] kx = new double[p.length];
        double[] ky = new double[p.length];
        double[] kz = new double[p.length];


        //初期化
        for (int k = 0; k < N; k++) {
            // Nudges each seed by an index-dependent offset so seeds rarely share an x or y, which
            // would make the slope divisions below divide by zero.
            x1[k] = p[k].x + Math.cos(k * 1.1) + k * .0001;
            y1[k] = p[k].y + Math.sin(k * 1.1) + k * .001;
            x[k] = (int) x1[k];
            y[k] = (int) y1[k];
            s[k] = jou(x1[k] * x1[k] + y1[k] * y1[k], 0.5);
        }
        if (N > 1) {

            //垂線の設定
            for (int i = 1; i <= N - 1; i++) {
                for (int j = i + 1; j <= N; j++) {
                    int br = 0;
                    // The bisector of seeds i and j is y = di·x + ys: di is the negative
                    // reciprocal of the i–j slope, the line passes through their midpoint, and t
                    // is their squared distance. Example, ignoring the nudge: seeds (20,20) and
                    // (40,40) give di = -1, midpoint (30,30) and ys = 60.
                    double di2 = (y1[i - 1] - y1[j - 1]) / (x1[i - 1] - x1[j - 1]);
                    double di = -1.0 / di2;
                    double cp2 = (y1[i - 1] + y1[j - 1]) / 2.0;
                    double cpx = (x1[i - 1] + x1[j - 1]) / 2.0;
                    double ys = cp2 - cpx * di;
                    double t = jou(x1[i - 1] - x1[j - 1], 2) + jou(y1[i - 1] - y1[j - 1], 2);
                    double x0, y0;

                    // Start point: the left edge if the bisector meets it inside the box,
                    // otherwise where it crosses y = 0 (rising) or y = taka (falling). In the
                    // example it starts at (0,60).
                    if (ys > 0 && ys < taka) {
                        x0 = 0;
                        y0 = ys;
                    } else {
                        if (di > 0) {
                            x0 = -ys / di;
                            y0 = 0;
                        } else {
                            x0 = (taka - ys) / di;
                            y0 = taka;
                        }

                    }


                    // The end point is chosen the same way on the right edge; with haba and taka
                    // 100 the example has yy = -40, so it ends at y = 0, at (60,0).
                    double yy = di * haba + ys;
                    if (yy > 0 && yy < taka) {
                        xa1 = haba;
                        ya1 = yy;
                    } else {
                        if (di > 0) {
                            xa1 = (taka - ys) / di;
                            ya1 = taka;
                        } else {
                            xa1 = -ys / di;
                            ya1 = 0.0;
                        }
                    }

                    int l;
                    l = 1;
                    // kx and ky collect breakpoints along this bisector: the start, one per
                    // crossing, then the end, so at most N entries fit the arrays.
                    kx[l - 1] = x0;
                    ky[l - 1] = y0;

                    //直線AB(i-j)
                    double sa2, sa4;
                    sa2 = x1[j - 1] - x1[i - 1];
                    sa4 = y1[j - 1] - y1[i - 1];

                    for (int k2 = 1; k2 <= N; k2++) {
                        if ((k2 != i) && (k2 != j)) {
                            // Bisector of i and another seed k2, with t2 their squared distance;
                            // sa0YY0 and sa1XXA1 give the side of that line each end of the i–j
                            // segment lies on.
                            double di4 = (y1[i - 1] - y1[k2 - 1]) / (x1[i - 1] - x1[k2 - 1]);
                            double di3 = -1.0 / di4;
                            double cp3 = (y1[i - 1] + y1[k2 - 1]) / 2.0;
                            double cpx3 = (x1[i - 1] + x1[k2 - 1]) / 2.0;
                            double ys3 = cp3 - cpx3 * di3;
                            double t2 = jou(x1[i - 1] - x1[k2 - 1], 2) + jou(y1[i - 1] - y1[k2 - 1], 2);

                            double y20 = di3 * x0 + ys3;
                            double y21 = di3 * xa1 + ys3;
                            double sa0YY0 = y0 - y20;
                            double sa1XXA1 = ya1 - y21;

                            //直線AB(i-k)
                            double sa3, sa5;
                            int sa6;
                            sa3 = x1[k2 - 1] - x1[i - 1];
                            sa5 = y1[k2 - 1] - y1[i - 1];

                            // sa6 is 1 when k2 lies in the same x and y direction from i as j
                            // does.
                            if (((sa2 * sa3) > 0) && ((sa4 * sa5) > 0)) {
                                sa6 = 1;
                            } else {
                                sa6 = 0;
                            }

                            // When the i–k2 bisector misses the clipped segment, k2 is nearer to i
                            // than j is, and k2 lies on j's side, br marks the pair and nothing is
                            // drawn for it.
                            if (((sa0YY0 * sa1XXA1) > 0) && (t > t2) && (sa6 == 1)) {
                                br = 1;
                                break;
                            }//共有点なし
                            // A crossing is recorded in particular whenever the end offsets differ
                            // in sign, that is, when the i–k2 bisector cuts the clipped segment;
                            // kx is where the two lines meet.
                            if ((((sa0YY0 * sa1XXA1) < 0) || (t < t2) || (sa6 != 0))
                                    && (((sa0YY0 * sa1XXA1) < 0) || (t > t2))) {
                                l = l + 1;
                                kx[l - 1] = (ys3 - ys) / (di - di3);
                                ky[l - 1] = di * kx[l - 1] + ys;
                            }//共有点あり

                        }

                    }
                    //共有点のソート&描画
                    if (br == 0) {

                        l = l + 1;

                        kx[l - 1] = xa1;
                        ky[l - 1] = ya1;
                        for (int u = 1; u <= l; u++) {
                            // kz only rides along in the sort, so it is cleared for the used
                            // entries.
                            kz[u - 1] = 0;
                        }
                        // Sorts the breakpoints by x so that consecutive entries bound the pieces
                        // of the bisector.
                        heapv(kx, ky, kz, l);
                        for (int k = 1; k <= l - 1; k++) {
                            //操作する点の線分
                            double xx = (kx[k - 1] + kx[k + 1 - 1]) / 2.0;
                            double yy2 = di * xx + ys;
                            double ds = jou(xx - x1[i - 1], 2) + jou(yy2 - y1[i - 1], 2);
                            int br2 = 0;
                            for (int u = 1; u <= N; u++) {
                                if ((u != i) && (u != j)) {
                                    double us = jou(xx - x1[u - 1], 2) + jou(yy2 - y1[u - 1], 2);
                                    if (us < ds) {
                                        br2 = 1;
                                        break;
                                    }//線分中点が垂線上にない

                                }
                            }
                            //線分中点が垂線上にあるので描画
                            if (br2 == 0) {
                                // Rounds ends to the nearest pixel; the break below keeps only the
                                // first qualifying piece per pair.
                                int xz = (int) (kx[k - 1] + .5);
                                int xz2 = (int) (kx[k + 1 - 1] + .5);
                                int yz = (int) (ky[k - 1] + .5);
                                int yz2 = (int) (ky[k + 1 - 1] + .5);
                                Integer[] points = new Integer[4];
                                points[0] = new Integer(xz);
                                points[1] = new Integer(yz);
                                points[2] = new Integer(xz2);
                                points[3] = new Integer(yz2);
                                v.add(points);
                                break;
                            }

                        }
                    }

                }

            }
        }
        return (v);

    }

    /**
     * Used with exponent 0.5 for square roots and 2 for squares.
     */
    public double jou(double base, double exponent) {
        return (Math.pow(base, exponent));
    }


    // heap sort of the first NN entries by te1, moving te2 and te3 along
    void heapv(double[] te1, double[] te2, double[] te3, int NN) {
        // Uses 1-based heap positions, reading position k at index k - 1. The first loop builds a
        // max-heap from the middle down. The second swaps the top into position mm and sifts down,
        // leaving entries in ascending te1 order. loop and loop2 only cap the sift at N steps;
        // once a node has no children in the heap, the remaining passes do nothing.
        int N = NN, kks, jj, ii, kk, mm, loop, loop2;
        double b1, b2, b3, c1, c2, c3;
        kks = N / 2;

        for (jj = kks; jj >= 1; jj--) {
            kk = jj;
            b1 = te1[kk - 1];
            b2 = te2[kk - 1];
            b3 = te3[kk - 1];
            for (loop = 1; loop <= N; loop++) {
                if (2 * kk <= N) {
                    ii = 2 * kk;
                    if ((ii + 1 <= N) && (te1[ii - 1] < te1[ii])) {
                        ii++;
                    }
                    if (te1[ii - 1] <= b1) {
                        break;
                    }
                    te1[kk - 1] = te1[ii - 1];
                    te2[kk - 1] = te2[ii - 1];
                    te3[kk - 1] = te3[ii - 1];
                    kk = ii;
                }
            }
            te1[kk - 1] = b1;
            te2[kk - 1] = b2;
            te3[kk - 1] = b3;
        }
        for (mm = N - 1; mm >= 1; mm--) {
            c1 = te1[mm];
            c2 = te2[mm];
            c3 = te3[mm];
            te1[mm] = te1[0];
            te2[mm] = te2[0];
            te3[mm] = te3[0];
            kk = 1;
            for (loop2 = 1; loop2 <= N; loop2++) {
                if (2 * kk <= mm) {
                    ii = 2 * kk;
                    // Ties pick the right child here, unlike the build phase's strict comparison;
                    // either way the ascending result holds.
                    if ((ii + 1 <= mm) && (te1[ii - 1] <= te1[ii])) {
                        ii = ii + 1;
                    }
                    if (te1[ii - 1] <= c1) {
                        break;
                    }
                    te1[kk - 1] = te1[ii - 1];
                    te2[kk - 1] = te2[ii - 1];
                    te3[kk - 1] = te3[ii - 1];
                    kk = ii;
                }

            }

            te1[kk - 1] = c1;
            te2[kk - 1] = c2;
            te3[kk - 1] = c3;
        }


    }
}
