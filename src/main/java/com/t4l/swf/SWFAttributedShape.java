/*
 * Builds and paints a Flash vector shape as an ordered instruction list, where fill, alt-fill and
 * line style changes apply to the move, line and quadratic segments after them. The record
 * constructor replays a shape record's style changes and relative, twip-based edges into that
 * list. paint first calls lock, which freezes the path, numbers each segment, records which path
 * it belongs to and the fills on either side, and decides whether one fill and one stroke cover
 * the whole shape. In that simple case Java2D fills and draws the object itself as a Shape through
 * its segment iterator. Otherwise fills are rasterised scanline by scanline from sorted edge
 * crossings, and strokes are drawn segment by segment; path-building calls must come before lock,
 * and place returns a transformed copy.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSCurve;
import com.flagstone.transform.FSFillStyle;
import com.flagstone.transform.FSLine;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.FSMorphSolidFill;
import com.flagstone.transform.FSMorphSolidLine;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShapeStyle;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Acts as a java.awt.Shape whose outline is every Segment in list, ignoring the style instructions
 * mixed between them.
 */
public class SWFAttributedShape extends SWFRenderable implements Shape {
    /**
     * Set once by lock; after that moveTo, lineTo and quadTo throw IllegalStateException and lock
     * returns at once.
     */
    boolean locked = false;

    /**
     * Morph progress that paint(Graphics2D) passes on; set by place and carried over by the copy
     * constructor.
     */
    float defaultProgress = 0f;

    /**
     * Set by lock when the fill or alt fill changes to a different value, or when the two differ;
     * selects the scanline rasteriser in paintFill.
     */
    boolean complexFill = false;

    /**
     * Set by lock when a differing line style appears, or when a line style first appears after
     * segments have started; selects per-segment stroking.
     */
    boolean complexStroke = false;

    /**
     * The single fill used by the simple fill path; lock sets it to the last fill seen, or to the
     * last alt fill when there was no fill.
     */
    FSFillStyle fill;

    /**
     * Counts every segment lock numbers, move-tos included; paintFill sizes its crossing array at
     * two per segment, the most roots a quadratic can give.
     */
    int segmentCount = 0;

    /**
     * Counts move-to segments during lock; each segment's pathID is this count minus one, and it
     * sizes the per-path winding sums.
     */
    int pathCount = 0;

    /**
     * Ordered mix of SetFill, SetAltFill, SetLine and Segment objects; a style instruction affects
     * only the segments that follow it.
     */
    Vector list = new Vector();

    SWFDocument doc;

    public SWFAttributedShape(SWFDocument doc) {
        this.doc = doc;
    }

    /**
     * Walks the shape's records in order, keeping the current style tables, the pen position and
     * the start of the current move. Coordinates are divided by 20 because Flash stores twips, 20
     * to the pixel.
     */
    public SWFAttributedShape(SWFDocument doc, ArrayList fillStyles, ArrayList lineStyles, FSShape shape) {
        this(doc);
        ArrayList objects = shape.getObjects();

        float moveX = 0f, moveY = 0f;
        float x = 0f, y = 0f;
        int lineStyle = Integer.MIN_VALUE, fillStyle = Integer.MIN_VALUE, altFillStyle = Integer.MIN_VALUE;

        // The passed tables are the starting ones; a style record with a non-empty list replaces
        // the matching table for the indices that follow.
        ArrayList currentFillStyles = fillStyles;
        ArrayList currentLineStyles = lineStyles;

        for (int i = 0; i < objects.size(); i++) {
            Object item = objects.get(i);

            if (item instanceof FSShapeStyle) {
                FSShapeStyle style = (FSShapeStyle) item;
                if (style.getLineStyles() != null && style.getLineStyles().size() > 0) {
                    currentLineStyles = style.getLineStyles();
                }
                if (style.getFillStyles() != null && style.getFillStyles().size() > 0) {
                    currentFillStyles = style.getFillStyles();
                }

                // Style indices are one-based: an index of 3 selects entry 2. Zero,
                // Integer.MIN_VALUE and anything past the table end are skipped, which leaves the
                // current style in force.
                if ((style.getAltFillStyle() != Integer.MIN_VALUE) && (style.getAltFillStyle() > 0)
                        && (style.getAltFillStyle() <= currentFillStyles.size())) {
                    altFillStyle = style.getAltFillStyle() - 1;

                    FSFillStyle altFillObj = (FSFillStyle) currentFillStyles.get(altFillStyle);
                    if (altFillObj instanceof FSBitmapFill) {
                        FSBitmapFill bitmap = (FSBitmapFill) altFillObj;

                        // A bitmap fill whose identifier is 65535 is rewritten in place to the
                        // document's lastImageID; the style object itself is changed, not a copy.
                        if (bitmap.getIdentifier() == 65535) {
                            bitmap.setIdentifier(doc.lastImageID);
                        }
                    }

                    setAltFill(altFillObj);
                }

                if ((style.getFillStyle() != Integer.MIN_VALUE) && (style.getFillStyle() > 0)
                        && (style.getFillStyle() <= currentFillStyles.size())) {
                    fillStyle = style.getFillStyle() - 1;

                    FSFillStyle fillObj = (FSFillStyle) currentFillStyles.get(fillStyle);
                    if (fillObj instanceof FSBitmapFill) {
                        FSBitmapFill bitmap = (FSBitmapFill) fillObj;

                        if (bitmap.getIdentifier() == 65535) {
                            bitmap.setIdentifier(doc.lastImageID);
                        }
                    }
                    setFill(fillObj);
                }

                if ((style.getLineStyle() != Integer.MIN_VALUE) && (style.getLineStyle() > 0)
                        && (style.getLineStyle() <= currentLineStyles.size())) {
                    lineStyle = style.getLineStyle() - 1;
                    setLine((FSLineStyle) currentLineStyles.get(lineStyle));
                }

                // Moves are absolute: moveX 200 and moveY 40 give (10, 2), which also becomes the
                // current point for the relative edges after it.
                if ((style.getMoveX() != Integer.MIN_VALUE) && (style.getMoveY() != Integer.MIN_VALUE)) {
                    moveX = style.getMoveX() / 20f;
                    moveY = style.getMoveY() / 20f;
                    x = moveX;
                    y = moveY;
                    moveTo(moveX, moveY);
                }

            } else if (item instanceof FSLine) {
                FSLine line = (FSLine) item;
                // Line records hold deltas from the current point: from (10, 2), deltas 40 and -20
                // move to (12, 1).
                x = x + line.getX() / 20f;
                y = y + line.getY() / 20f;
                // Every path needs a leading move-to, so edges that arrive before any segment
                // start from the origin.
                if (isEmpty()) {
                    moveTo(0, 0);
                }
                lineTo(x, y);
            } else if (item instanceof FSCurve) {
                FSCurve curve = (FSCurve) item;
                // The control point is relative to the current point and the anchor is relative to
                // the control point: from (0, 0), control (20, 40) and anchor (20, 0) give control
                // (1, 2) and end (2, 2).
                float x1 = x + curve.getControlX() / 20f;
                float y1 = y + curve.getControlY() / 20f;

                float x2 = x1 + curve.getAnchorX() / 20f;
                float y2 = y1 + curve.getAnchorY() / 20f;
                if (isEmpty()) {
                    moveTo(0, 0);
                }
                quadTo(x1, y1, x2, y2);
                x = x2;
                y = y2;
            }
        }
    }

    /**
     * Puts the fill and alt fill at the very front, so they apply to every segment unless a later
     * SetFill or SetAltFill replaces them. The list is read by lock, so this must be called before
     * painting.
     */
    public void setStartingFill(FSColor c) {
        list.insertElementAt(new SetFill(new FSSolidFill(c)), 0);
        list.insertElementAt(new SetAltFill(new FSSolidFill(c)), 1);
    }

    /**
     * Copies by appending clones of each instruction and carries over defaultProgress. locked and
     * the lock results are not copied, so the copy computes them again when it is painted.
     */
    public SWFAttributedShape(SWFAttributedShape other) {
        this(other.doc);
        append(other);
        this.defaultProgress = other.defaultProgress;
    }

    /**
     * Appends a clone of each of s's instructions after this shape's own, so any styles in force
     * at the end of this list apply to s's leading segments until s sets its own.
     */
    public void append(SWFAttributedShape s) {
        for (int i = 0; i < s.list.size(); i++) {
            Object item = s.list.get(i);
            list.add(((Instruction) item).clone());
        }
    }

    /**
     * lock must run first because both passes rely on the complex flags, fill, segment ids and
     * path ids it computes. The fill comes before the stroke so outlines are drawn over filled
     * areas.
     */
    public void paint(Graphics2D graphics, float progress) {
        lock();

        paintFill(graphics, progress);
        paintStroke(graphics, progress);
    }

    /**
     * Widths are twips turned to pixels. A morph line blends linearly: start 40 and end 80 twips
     * at progress 0.5 give 2 × 0.5 + 4 × 0.5 = 3 pixels. Any other line style type throws
     * RuntimeException.
     */
    private static void format(Graphics2D graphics, FSLineStyle o, float progress) {
        if (o instanceof FSSolidLine) {
            FSSolidLine solid = (FSSolidLine) o;
            graphics.setColor(SWFDocument.convert(solid.getColor()));
            graphics.setStroke(new BasicStroke(solid.getWidth() / 20f));
        } else if (o instanceof FSMorphSolidLine) {
            FSMorphSolidLine morph = (FSMorphSolidLine) o;
            FSColor c1 = morph.getStartColor();
            FSColor c2 = morph.getEndColor();
            graphics.setColor(SWFDocument.convert(c1, c2, progress));

            float w1 = morph.getStartWidth() / 20f;
            float w2 = morph.getEndWidth() / 20f;

            graphics.setStroke(new BasicStroke(w1 * (1f - progress) + w2 * progress));

        } else {
            throw new RuntimeException("Unsupported line style: " + o.getClass().getName());
        }
    }

    /**
     * In the simple case the first SetLine style strokes the whole outline at once, and a shape
     * with no SetLine has no stroke. In the complex case each SetLine restyles the graphics, and
     * each later line or quad is drawn on its own, starting from the previous segment's end point.
     */
    protected void paintStroke(Graphics2D graphics, float progress) {
        if (!complexStroke) {
            FSLineStyle lineStyle = null;
            for (int i = 0; i < list.size() && lineStyle == null; i++) {
                if (list.get(i) instanceof SetLine) {
                    lineStyle = ((SetLine) list.get(i)).line;
                }
            }
            if (lineStyle == null)
                return;

            format(graphics, lineStyle, progress);

            graphics.draw(this);
            return;
        }

        Line2D line = new Line2D.Float();
        QuadCurve2D curve = new QuadCurve2D.Float();

        FSLineStyle style;
        float lastX = 0, lastY = 0;
        boolean ready = false;
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof SetLine) {
                style = ((SetLine) item).line;
                format(graphics, style, progress);
                ready = true;
            } else if (item instanceof Segment) {
                Segment segment = (Segment) item;
                // Segments before the first SetLine are not drawn, but they still update the end
                // point that the next segment starts from.
                if (ready) {
                    if (segment.type == PathIterator.SEG_LINETO) {
                        line.setLine(lastX, lastY, segment.data[0], segment.data[1]);
                        graphics.draw(line);
                    } else if (segment.type == PathIterator.SEG_QUADTO) {
                        curve.setCurve(lastX, lastY, segment.data[0], segment.data[1], segment.data[2],
                                segment.data[3]);
                        graphics.draw(curve);
                    }
                }
                // The last two values are the end point for every segment type: x, y for a move or
                // line and x2, y2 for a quad.
                lastX = segment.data[segment.data.length - 2];
                lastY = segment.data[segment.data.length - 1];
            }
        }
    }

    /**
     * The simple case fills the outline in one call under the iterator's non-zero rule. The
     * complex case collects the distinct paints that need a mask pass. That means every fill that
     * is not an FSSolidFill, plus every FSMorphSolidFill, matched with equals through
     * Vector.contains.
     */
    protected void paintFill(Graphics2D graphics, float progress) {
        if (!complexFill) {
            if (fill == null)
                return;
            Paint paint = doc.getPaint(fill, progress);
            graphics.setPaint(paint);
            graphics.fill(this);
            return;
        }
        Vector paints = new Vector();

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Segment) {
                Segment segment = ((Segment) list.get(i));
                if (segment.fill != null && !paints.contains(segment.fill)) {
                    if (!(segment.fill instanceof FSSolidFill) || segment.fill instanceof FSMorphSolidFill)
                        paints.add(segment.fill);
                }

                if (segment.altFill != null && !paints.contains(segment.altFill)) {
                    if (!(segment.altFill instanceof FSSolidFill) || segment.altFill instanceof FSMorphSolidFill)
                        paints.add(segment.altFill);
                }
            }
        }

        try {
            // A null bounds box means the shape has no area; a zero width or height returns as
            // well, before an image is created.
            Rectangle r = getBounds();
            if (r == null || r.width == 0 || r.height == 0)
                return;
            BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
            int[] row = new int[r.width];

            // Every crossing slot is reused across rows and passes; getCrossings fills them in
            // place and returns how many are valid.
            Crossing[] crossings = new Crossing[2 * segmentCount];
            int crossingsCount = 0,crossingsPtr=0;
            int[] crossingsSum = new int[pathCount];

            // One pass per collected paint plus a final pass; every pass rewrites each row of the
            // same image, so no earlier pass can show through in a later one.
            for (int paintIndex = 0; paintIndex < paints.size() + 1; paintIndex++) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof Segment) {
                        Segment segment = (Segment) list.get(i);

                        // The last pass colours each segment's sides with their solid colour and
                        // makes every non-solid side transparent, so only solid regions reach the
                        // output.
                        if (paintIndex == paints.size()) {
                            // Solid fills are rendered in the final pass.
                            if ((segment.fill instanceof FSSolidFill) || (segment.fill instanceof FSMorphSolidFill)) {
                                Color color = (Color) doc.getPaint(segment.fill, progress);
                                segment.fillARGB = color.getRGB();
                            } else {
                                segment.fillARGB = 0x0;
                            }
                            if ((segment.altFill instanceof FSSolidFill) || (segment.altFill instanceof FSMorphSolidFill)) {
                                Color color = (Color) doc.getPaint(segment.altFill, progress);
                                segment.altFillARGB = color.getRGB();
                            } else {
                                segment.altFillARGB = 0x0;
                            }
                        } else {
                            // Mask passes make a side opaque black only where it uses this pass's
                            // paint, and transparent everywhere else.
                            if (segment.fill != null && segment.fill.equals(paints.get(paintIndex))) {
                                segment.fillARGB = 0xFF000000;
                            } else {
                                segment.fillARGB = 0x0;
                            }
                            if (segment.altFill != null && segment.altFill.equals(paints.get(paintIndex))) {
                                segment.altFillARGB = 0xFF000000;
                            } else {
                                segment.altFillARGB = 0x0;
                            }
                        }
                    }
                }

                crossingsCount = 0;
                crossingsPtr = 0;
                // Each image row is scanned at device y plus r.y, and crossings arrive sorted by
                // x.
                for (int y = 0; y < r.height; y++) {
                    crossingsCount = getCrossings(crossings, y + r.y);
                    crossingsPtr = 0;

                    for (int i = 0; i < crossingsSum.length; i++)
                        crossingsSum[i] = 0;

                    boolean hasCrossings = false;
                    
                    for (int x = 0; x < r.width; x++) {
                        float x2 = x + r.x;

                        // crossingsPtr only ever moves right, past crossings left of this pixel.
                        // The per-path winding sums are rebuilt only when it moves; otherwise the
                        // previous pixel's result is kept.
                        int oldPtr = crossingsPtr;

                        while (crossingsPtr < crossingsCount) {
                            if (crossings[crossingsPtr].x < x2) {
                                crossingsPtr++;
                            } else
                                break;
                        }

                        if (oldPtr != crossingsPtr) {
                            hasCrossings = false;
                            for (int i = 0; i < crossingsSum.length; i++) {
                                crossingsSum[i] = 0;
                            }
                            // A crossing where y is rising adds one to its path and a falling one
                            // subtracts one. For example, a path crossed once going down and once
                            // going up to the left sums to 0, so the pixel is outside it.
                            for (int i = 0; i < crossingsPtr; i++) {
                                int segID = crossings[i].segment.pathID;
                                if (crossings[i].deriv < 0) {
                                    crossingsSum[segID]--;
                                } else
                                    crossingsSum[segID]++;
                            }
                            for (int i = 0; i < crossingsSum.length && ! hasCrossings; i++) {
                                if (crossingsSum[i] != 0) {
                                    hasCrossings = true;
                                }
                            }
                        }

                        // Inside some path, with crossings still to the right: the code walks back
                        // from the nearest crossing on the left until it reaches one whose path
                        // has a nonzero sum, and never goes below index 0. The pixel then takes
                        // that segment's fill when its y rises there, and its alt fill otherwise.
                        if (crossingsPtr < crossingsCount && hasCrossings) {
                            int k = crossingsPtr - 1;
                            Crossing fillable = crossings[k];
                            while (k > 0 && crossingsSum[fillable.segment.pathID] == 0) {
                                k--;
                                fillable = crossings[k];
                            }
                            if (fillable.deriv > 0) {
                                row[x] = fillable.segment.fillARGB;
                            } else
                                row[x] = fillable.segment.altFillARGB;
                        } else
                            row[x] = 0x0;

                    }
                    // TYPE_INT_ARGB stores one packed int per pixel, so the whole row goes in as
                    // int data elements.
                    bi.getRaster().setDataElements(0, y, row.length, 1, row);
                }

                // SrcIn keeps each pixel's mask alpha but takes its colour from the paint, so the
                // paint shows only where the mask was opaque. The translate maps the user-space
                // bounds onto the image origin.
                if (paintIndex < paints.size()) { //That's not the last pass, and we aren't rendering any actual solids.

                    FSFillStyle style = (FSFillStyle) paints.get(paintIndex);
                    Paint paint = doc.getPaint(style, progress);

                    Graphics2D g2 = bi.createGraphics();
                    g2.setComposite(AlphaComposite.SrcIn);

                    g2.setPaint(paint);
                    g2.translate(-r.x, -r.y);
                    g2.fill(r);
                    g2.dispose();
                }
                // The image is drawn back at the shape's bounds after every pass, mask passes
                // included.
                graphics.drawImage(bi, r.x, r.y, r.x + r.width, r.y + r.height, 0, 0, r.width, r.height, null);
            }
        } catch (EmptyShapeException e) {
            return;
        }
    }

    /**
     * Formats an int array with a space before each value: {1, 2} gives "[ 1, 2]".
     */
    public final static String toString(int[] array) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        for (int i = 0; i < array.length; i++) {
            if (i != 0)
                sb.append(",");
            sb.append(" " + array[i]);
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Counts only segments, so a list holding nothing but style instructions is still empty; the
     * record constructor uses this to decide when to insert a move to the origin.
     */
    public boolean isEmpty() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Segment) {
                return false;
            }
        }
        return true;
    }

    /**
     * One point where a scanline meets a segment: t is the curve parameter there, deriv is dy/dt
     * (its sign gives the edge direction), and x is where it crosses.
     */
    class Crossing {
        Segment segment;

        float t; // p(t)

        float deriv; // p'(t)

        float x; // p(t).x

        boolean closing = false;

        public String toString() {
            String d;
            if (deriv > 0) {
                d = "+";
            } else if (deriv < 0) {
                d = "-";
            } else
                d = "0";
            return "Crossings[ x = " + x + ", deriv = " + d + ", path = " + segment.pathID + "]";
        }
    }

    /**
     * Gathers zero to two crossings per line or quad at the scanline y. Move-tos only update the
     * running end point, which is the start of the next segment. The crossings are then sorted by
     * x, and duplicates at shared vertices are removed.
     */
    private int getCrossings(final Crossing[] crossings,final float y) {
        int ctr = 0;

        final Crossing[] list = crossings;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0;i < this.list.size();i++) {
            final Object item = this.list.get(i);

            if (item instanceof Segment) {
                final Segment segment = (Segment) item;

                if (segment.type == PathIterator.SEG_LINETO) {
                    // A line is written as x = bx + ax·t and y = by + ay·t, where b is the start
                    // point and a is the vector to the end point.
                    float by = lastY;
                    final float by2 = by;
                    final float ay = segment.data[1] - by2;

                    float bx = lastX;
                    final float bx2 = bx;
                    final float ax = segment.data[0] - bx;

                    ctr = crossLine(y, ax, bx2, ay, by2, list, ctr, segment);
                } else if (segment.type == PathIterator.SEG_QUADTO) {
                    // The quadratic Bézier in power form: p(t) = (p0 − 2p1 + p2)t² + (2p1 − 2p0)t
                    // + p0. cy subtracts the scanline, so the roots in t are where the curve
                    // crosses it.
                    final float ay = lastY - 2 * segment.data[1] + segment.data[3];
                    final float by = -2 * lastY + 2 * segment.data[1];
                    final float cy = lastY - y;
                    final float ax = lastX - 2 * segment.data[0] + segment.data[2];
                    final float bx = -2 * lastX + 2 * segment.data[0];
                    final float cx = lastX;

                    ctr = crossQuad(y, ax, bx, cx, ay, by, cy, list, ctr, segment);
                }
                lastX = segment.data[segment.data.length - 2];
                lastY = segment.data[segment.data.length - 1];
            }
        }

        Arrays.sort(crossings, 0, ctr, crossingsComparator);

        // A crossing at the end of one segment (t near 1) and the start of the next segment (id
        // one higher, t near 0) at the same x within 0.01 is the same vertex. The first of the
        // pair is moved to x 1e9 so the second sort pushes it past the count that remains. For
        // example, a vertex shared by segments 4 and 5 then counts once.
        int removed = 0;
        for (int i = 0; i < ctr - 1; i++) {
            if (Math.abs((list[i].x)- (list[i + 1].x)) < 0.01) {
                final int id1 = list[i].segment.id;
                final int id2 = list[i + 1].segment.id;
                if (id1 == (id2 - 1)) {
                    if (list[i].t > 0.999 && list[i + 1].t < 0.001) {
                        list[i].x = 1e9f;
                        removed++;
                    }
                } else if (id2 == (id1 - 1)) {
                    if (list[i].t < 0.001 && list[i + 1].t > 0.999) {
                        list[i].x = 1e9f;
                        removed++;
                    }
                }

            }
        }

        if (removed > 0) {
            Arrays.sort(crossings, 0, ctr, crossingsComparator);
        }
        ctr -= removed;

        return ctr;
    }

    private int crossQuad(float y, float ax, float bx, float cx, float ay, float by, float cy, Crossing[] list, int ctr,
            Segment seg) {

        boolean abort = false;

        float t;

        // Solves ay*t^2 + by*t + cy = 0 for the parameter where the curve's y equals the scanline
        // y, since cy already holds the start y minus the scanline y. For example, from y 0
        // through control y 10 to end y 0, ay = -20 and by = 20; at scanline 5, cy = -5, det = 400
        // - 400 = 0, so the tangent apex is skipped. A zero or negative determinant adds no
        // crossing, and a zero ay leaves y linear in t with a single root.
        float det = by * by - 4 * ay * cy;
        if (det <= 0)
            return ctr;

        det = (float) Math.sqrt(det);

        // For the first root: when ay is 0, det is by², which is positive here, so by is nonzero
        // and the linear root −cy/by is defined.
        t = (ay == 0) ? -cy / by : (-by + det) / (2 * ay);
        if (t >= 0 && t <= 1) {
            if (list[ctr] == null)
                list[ctr] = new Crossing();
            list[ctr].segment = seg;
            list[ctr].t = t;
            // The derivative is y′(t) = 2·ay·t + by, and x is evaluated in Horner form.
            list[ctr].deriv = 2 * ay * t + by;
            list[ctr].x = (ax * t + bx) * t + cx;
            list[ctr].closing = false;

            // A root at the very start of the segment is dropped when scanning back shows that the
            // segment of the last stored crossing already crossed near its own end. abort is not
            // reset afterwards, so it also applies to the second root.
            if (t < 0.0001 && ctr > 0) {
                final Segment prev = list[ctr - 1].segment;
                int i = ctr - 1;
                while (i > 0 && list[i].segment == prev) {
                    if (list[i].t > 0.999)
                        abort = true;

                    i--;
                }
            }

            if (!abort)
                ctr++;
        }

        // With ay at 0, y is linear in t and the single root has already been handled.
        if (ay == 0)
            return ctr;

        t = (-by - det) / (2 * ay);
        if (t >= 0 && t <= 1) {
            if (list[ctr] == null)
                list[ctr] = new Crossing();
            list[ctr].segment = seg;
            list[ctr].t = t;
            list[ctr].deriv = 2 * ay * t + by;
            list[ctr].x = (ax * t + bx) * t + cx;
            list[ctr].closing = false;

            if (t < 0.0001 && ctr > 0) {
                final Segment prev = list[ctr - 1].segment;
                int i = ctr - 1;
                while (i > 0 && list[i].segment == prev) {
                    if (list[i].t > 0.999)
                        abort = true;

                    i--;
                }
            }

            if (!abort)
                ctr++;
        }

        return ctr;
    }

    /**
     * A horizontal line (ay 0) never yields a crossing, so flat edges add nothing to the winding
     * sums. Otherwise, for example, a line from y 0 to y 10 at scanline 4 gives t = 0.4 and deriv
     * 10, which is rising.
     */
    private int crossLine(float y, float ax, float bx, float ay, float by, Crossing[] list, int ctr, Segment seg) {
        boolean abort = false;

        float t;

        if (ay == 0)
            return ctr;

        t = (y - by) / ay;

        if (t >= 0 && t <= 1) {
            if (list[ctr] == null)
                list[ctr] = new Crossing();
            list[ctr].segment = seg;
            list[ctr].t = t;
            list[ctr].deriv = ay;
            list[ctr].x = ax * t + bx;

            // Same start-of-segment check as in crossQuad, so a vertex already counted at the end
            // of a segment is not counted again.
            if (t < 0.0001 && ctr > 0) {
                final Segment prev = list[ctr - 1].segment;
                int i = ctr - 1;
                while (i > 0 && list[i].segment == prev) {
                    if (list[i].t > 0.999)
                        abort = true;

                    i--;
                }
            }

            if (!abort)
                ctr++;
        }
        return ctr;
    }

    /**
     * Sorts crossings by ascending x; the raw Comparator works on ranges of the Crossing array
     * through Arrays.sort.
     */
    private final static Comparator crossingsComparator = new Comparator() {

        @Override
        public int compare(Object obj1, Object obj2) {
            final Crossing c1 = (Crossing) obj1;
            final Crossing c2 = (Crossing) obj2;

            return Float.compare(c1.x, c2.x);
        }

    };

    /**
     * A single pass over list that tracks the current line, fill and alt fill, sets the complex
     * flags, and numbers segments from 1 in list order.
     */
    private void lock() {
        if (locked)
            return;
        locked = true;

        FSLineStyle line = null;
        FSFillStyle fill = null;
        FSFillStyle altFill = null;

        int ctr = 0;
        boolean startedYet = false;

        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof SetLine) {
                FSLineStyle line2 = ((SetLine) item).line;
                // The first line style before any segment is accepted without marking anything.
                // Once segments have begun, a line style that differs from it, or any line style
                // when none was set before, makes the stroke complex.
                if (line == null && !startedYet) {
                    line = line2;
                } else {
                    if (line == null || !line.equals(line2)) {
                        complexStroke = true;
                    }
                }
            } else if (item instanceof SetFill) {
                FSFillStyle newFill = ((SetFill) item).fill;
                // Comparisons use equals, so equal fill objects in separate SetFill instructions
                // do not make the fill complex.
                if (fill != null && !fill.equals(newFill))
                    complexFill = true;
                fill = newFill;
                if (altFill != null && !altFill.equals(fill))
                    complexFill = true;
            } else if (item instanceof SetAltFill) {
                FSFillStyle newAltFill = ((SetAltFill) item).fill;
                if (altFill != null && !altFill.equals(newAltFill))
                    complexFill = true;
                altFill = newAltFill;
                if (fill != null && !altFill.equals(fill))
                    complexFill = true;
            } else if (item instanceof Segment) {
                startedYet = true;

                final Segment segment = (Segment) item;

                ctr++;

                // A move-to starts a new path, so the segments after it share its pathID, which
                // indexes crossingsSum.
                if (segment.type == PathIterator.SEG_MOVETO)
                    pathCount++;
                segment.id = ctr;
                segment.pathID = pathCount - 1;

                // Each segment always gets a non-null fill and alt fill. A missing side takes a
                // fixed solid colour that depends on whether the other side is set; for example,
                // an alt fill with no fill gives solid red as the fill.
                if (fill != null)
                    segment.fill = fill;
                else if (altFill != null)
                    segment.fill = new FSSolidFill(new FSColor(0xFF, 0, 0));
                else
                    segment.fill = new FSSolidFill(new FSColor(0, 0xFF, 0));

                if (altFill != null)
                    segment.altFill = altFill;
                else if (fill != null)
                    segment.altFill = new FSSolidFill(new FSColor(0, 0, 0xFF));
                else
                    segment.altFill = new FSSolidFill(new FSColor(0xFF, 0, 0xFF));

                segmentCount++;
            }
        }

        // The simple fill path uses the last fill, or the last alt fill when there was none; if
        // both are null, paintFill draws nothing.
        if (fill != null)
            this.fill = fill;
        else
            this.fill = altFill;
    }

    public void setFill(FSFillStyle c) {
        list.add(new SetFill(c));
    }

    /**
     * Line styles cannot be null, because paintStroke passes each one to format.
     */
    public void setLine(FSLineStyle c) {
        if (c == null)
            throw new NullPointerException();
        list.add(new SetLine(c));
    }

    public void setAltFill(FSFillStyle c) {
        list.add(new SetAltFill(c));
    }

    /**
     * Builds the copy with the copy constructor, applies the geometry transform before the colour
     * transform, and records progress as the copy's default for paint(Graphics2D).
     */
    public SWFRenderable place(FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress) {
        SWFAttributedShape copy = new SWFAttributedShape(this);
        copy.transform(coordTransform);
        copy.transform(colorTransform);
        copy.defaultProgress = progress;

        return copy;
    }

    /**
     * A new move-to replaces any move-tos directly before it, skipping over style instructions
     * without removing them. For example, moveTo(1, 1), then setFill, then moveTo(2, 2) leaves
     * only the (2, 2) move, with the SetFill still in place.
     */
    public void moveTo(float x, float y) {
        if (locked)
            throw new IllegalStateException();

        list.add(new Segment(PathIterator.SEG_MOVETO, new float[] { x, y }));
        // Drop earlier move-to segments that directly precede this one.
        for (int i = list.size() - 2; i >= 0; i--) {
            Object item = list.get(i);
            if (item instanceof Segment) {
                Segment segment = (Segment) item;
                if (segment.type == PathIterator.SEG_MOVETO) {
                    list.remove(i);
                } else {
                    break;
                }
            }
        }
    }

    public void lineTo(float x, float y) {
        if (locked)
            throw new IllegalStateException();

        list.add(new Segment(PathIterator.SEG_LINETO, new float[] { x, y }));
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        if (locked)
            throw new IllegalStateException();

        list.add(new Segment(PathIterator.SEG_QUADTO, new float[] { x1, y1, x2, y2 }));
    }

    /**
     * The unflattened iterator does not lock the shape, unlike the flattening overload.
     */
    public PathIterator getPathIterator(AffineTransform t) {
        return new ReducedPathIterator(t);
    }

    public Object clone() {
        return new SWFAttributedShape(this);
    }

    /**
     * Walks the live list, stepping over every non-Segment instruction. ctr starts at −1 so that
     * the constructor's call to next lands on the first segment.
     */
    class ReducedPathIterator implements PathIterator {
        int ctr = -1;

        AffineTransform transform;

        public ReducedPathIterator(AffineTransform t) {
            transform = t;

            next();
        }

        float[] scratch = null;

        @Override
        public int currentSegment(double[] coords) {
            if (scratch == null)
                scratch = new float[6];
            // Only four values are copied back, which is enough for quads, the longest segment
            // this shape stores.
            int returnValue = currentSegment(scratch);
            coords[0] = scratch[0];
            coords[1] = scratch[1];
            coords[2] = scratch[2];
            coords[3] = scratch[3];
            return returnValue;
        }

        @Override
        public int currentSegment(float[] coords) {
            Segment segment = (Segment) list.get(ctr);

            if (transform == null) {
                System.arraycopy(segment.data, 0, coords, 0, segment.data.length);
            } else {
                // Transforms data.length / 2 points: one for a move or line, two for a quad.
                transform.transform(segment.data, 0, coords, 0, segment.data.length / 2);
            }
            return segment.type;
        }

        @Override
        public int getWindingRule() {
            // The simple fill relies on this non-zero rule, as do the GeneralPath copies made by
            // contains and intersects.
            return PathIterator.WIND_NON_ZERO;
        }

        @Override
        public boolean isDone() {
            return ctr == list.size();
        }

        @Override
        public void next() {
            ctr++;
            while (ctr < list.size() && !(list.get(ctr) instanceof Segment)) {
                ctr++;
            }
        }
    }

    public void paint(Graphics2D graphics) {
        paint(graphics, defaultProgress);
    }

    /**
     * Changes both the style instructions and the fills lock already assigned to segments, so it
     * works whether or not the shape is locked; line styles are left unchanged.
     */
    public void transform(FSColorTransform transform) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Segment) {
                Segment segment = ((Segment) list.get(i));

                segment.altFill = SWFDocument.transform(transform, segment.altFill);
                segment.fill = SWFDocument.transform(transform, segment.fill);
            } else if (list.get(i) instanceof SetFill) {
                SetFill setFill = ((SetFill) list.get(i));
                setFill.fill = SWFDocument.transform(transform, setFill.fill);
            } else if (list.get(i) instanceof SetAltFill) {
                SetAltFill setAltFill = ((SetAltFill) list.get(i));
                setAltFill.fill = SWFDocument.transform(transform, setAltFill.fill);
            }
        }
    }

    public void transform(FSCoordTransform coordTransform) {
        if (coordTransform == null)
            return;

        AffineTransform t = SWFDocument.convert(coordTransform);
        transform(t);
    }

    /**
     * Writes transformed coordinates to a new array for each segment instead of changing the old
     * one, and passes every fill through SWFDocument.transform with the same matrix.
     */
    public void transform(AffineTransform t) {
        if (t == null)
            return;

        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof Segment) {
                Segment segment = ((Segment) item);

                float[] copy = new float[segment.data.length];
                t.transform(segment.data, 0, copy, 0, segment.data.length / 2);
                segment.data = copy;

                segment.fill = SWFDocument.transform(segment.fill,t);
                segment.altFill = SWFDocument.transform(segment.altFill,t);
            } else if (item instanceof SetFill) {
                SetFill setFill = ((SetFill) item);
                setFill.fill = SWFDocument.transform(setFill.fill,t);
            } else if (item instanceof SetAltFill) {
                SetAltFill setAltFill = ((SetAltFill) item);
                setAltFill.fill = SWFDocument.transform(setAltFill.fill,t);
            }
        }
    }

    /**
     * Hit tests build a GeneralPath from this shape's unflattened iterator, so they do not lock
     * the shape.
     */
    public boolean contains(double x, double y, double w, double h) {
        GeneralPath p = new GeneralPath(this);
        return p.contains(x, y, w, h);
    }

    public boolean contains(double x, double y) {
        GeneralPath p = new GeneralPath(this);
        return p.contains(x, y);
    }

    public boolean intersects(double x, double y, double w, double h) {
        GeneralPath p = new GeneralPath(this);
        return p.intersects(x, y, w, h);
    }

    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public PathIterator getPathIterator(AffineTransform t, double flatness) {
        lock();
        return new FlatteningPathIterator(getPathIterator(t), flatness);
    }

    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }

    public boolean contains(Rectangle2D r) {
        return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Returns null for an empty shape; otherwise returns the smallest integer Rectangle enclosing
     * the floating-point bounds.
     */
    public Rectangle getBounds() {
        Rectangle2D r = getBounds2D();
        if (r == null)
            return null;
        return r.getBounds();
    }

    /**
     * MiscAWT reports an empty outline with EmptyShapeException, which becomes null here;
     * paintFill checks for that null.
     */
    public Rectangle2D getBounds2D() {
        try {
            return MiscAWT.getBounds(this, null, null);
        } catch (EmptyShapeException e) {
            return null;
        }
    }

}
