/*
 * Wraps a page's Graphics2D so that, while the current paint or composite is flagged, every draw
 * and fill call becomes a filled shape. That shape is painted by stamping a prebuilt image of the
 * paint through a clip, instead of handing the paint to the wrapped graphics. Outline calls stroke
 * their shape with the current stroke, and text calls take glyph outlines, so the rerouted calls
 * for shapes and plain strings end in fill(Shape). The color, paint and composite setters
 * recompute the flags through prep. The images are kept in the owning MacProxyPrintable's
 * resources table, which every copy made through create shares.
 */
package com.t4l.mac;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.graphics.OptimizedGraphics2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;

class MacPrintGraphics2D extends OptimizedGraphics2D
{
    /**
     * Fixed at construction from the wrapped graphics; when it is false, prep clears both flags
     * and calls go straight to the superclass.
     */
    public final boolean isMac14Printing;
    /**
     * Owner whose resources table caches the fill images; it is handed on to each copy made by
     * create.
     */
    public final MacProxyPrintable printable;
    /**
     * When set, each rerouted call prints a line to standard output naming where it is sent.
     */
    static boolean debugging = false;

    protected MacPrintGraphics2D(Graphics2D g, MacProxyPrintable mpp)
    {
        super(g);
        isMac14Printing = isMac14Printing(g);
        printable = mpp;
    }

    /**
     * Requires both OSTricks flags and a Java version of at least 1.3999. After peeling off every
     * OptimizedGraphics2D layer, the concrete graphics class name, lower-cased, must also contain
     * "apple" or "print". For example, a class name containing "Print" passes, because the
     * comparison is done in lower case.
     */
    public static boolean isMac14Printing(Graphics2D g)
    {
        if (OSTricks.usingMac && OSTricks.usingQuartzRenderer)
        {
            float version = SystemConfiguration.getJavaVersion();

            if (version < 1.3999 && version < 1.5)
                return false;

            // Unwraps nested wrappers so the name test sees the graphics that actually renders,
            // not one of these layers.
            while (g instanceof OptimizedGraphics2D)
                g = ((OptimizedGraphics2D)g).g;

            String s = g.getClass().getName();

            return s.toLowerCase().indexOf("apple")!=-1 ||
                   s.toLowerCase().indexOf("print")!=-1;
        }

        return false;
    }

    /**
     * Builds or reuses an image of the current paint sized to the shape's integer bounds, clips to
     * the shape, draws the image over those bounds, then restores the clip. Example: filling
     * Rectangle(10,20,30,40) with a gradient makes a 30x40 image drawn at (10,20). With a Color
     * the image is 1x1 and is stretched to 30x40, which works because a single color is uniform.
     */
    public void fill(Shape s)
    {
        if (!avoidCurrentSettings)
        {
            super.fill(s);
            return;
        }

        // Paint and clip are read from the wrapped graphics; the clip is put back from this saved
        // value once the image is drawn.
        final Paint fill = g.getPaint();
        final Shape clipping = g.getClip();
        // Bounds come from an Area, so a shape enclosing no area, such as an unstroked line,
        // yields zero width or height and nothing is drawn.
        final Rectangle r = new Area(s).getBounds();

        if (r.width==0 || r.height==0)
            return;

        // The key pairs the paint with these bounds, so the same paint over the same rectangle on
        // a later call reuses the stored image.
        MacProxyImageKey key = new MacProxyImageKey(fill, r);
        BufferedImage bi = (BufferedImage)printable.resources.get(key);

        try {
            if (bi==null)
            {
                int w=r.width,
                    h=r.height;

                if (fill instanceof Color)
                {
                    w=1;
                    h=1;
                }

                // The image's transparency follows the paint's, so a translucent paint keeps its
                // alpha inside the image.
                bi = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(w, h, fill.getTransparency());

                Graphics2D g2 = bi.createGraphics();
                // Shifting by the bounds' origin evaluates the paint in page coordinates, so a
                // gradient lines up with where the image will land. The inverse maps the image
                // rectangle (0,0,w,h) back to (r.x,r.y,w,h) in those coordinates.
                g2.translate(-r.getX(), -r.getY());

                AffineTransform inverse = g2.getTransform().createInverse();

                g2.setPaint(fill);
                g2.fill(inverse.createTransformedShape(new Rectangle(0, 0, bi.getWidth(), bi.getHeight())));
                g2.dispose();

                printable.resources.put(key, bi);
            }

            // Clipping to the shape trims the rectangular image to the shape's outline before it
            // is drawn.
            super.clip(s);
            super.drawImage(bi, r.x, r.y, r.width, r.height, null);
            super.setClip(clipping);
        }
        catch (NoninvertibleTransformException nte)
        {
            // If the transform cannot be inverted, no image is built and the clip is left
            // unchanged.
            return;
        }
        finally {
            // Runs on every exit path, for both newly built and cached images.
            if (bi!=null)
                bi.flush();
        }
    }

    /**
     * Copies are wrapped again so drawing through them keeps the rerouting and shares the owner's
     * image cache; the new wrapper's flags start at their field defaults instead of being copied.
     */
    public Graphics create()
    {
        Graphics g = super.create();

        if (g instanceof Graphics2D)
        {
            return new MacPrintGraphics2D((Graphics2D)g, printable);
        }
        else
            return g;
    }

    public String toString() {
        return "MacPrintGraphics2D["+super.toString()+"]";
    }

    /**
     * Same wrapping as create(), for a copy limited to the given area.
     */
    public Graphics create(int x, int y, int width, int height)
    {
        Graphics g = super.create(x, y, width, height);

        if (g instanceof Graphics2D)
        {
            return new MacPrintGraphics2D((Graphics2D)g, printable);
        }
        else
            return g;
    }

    /**
     * Field initializers run in the order written, so avoidCurrentSettings starts true and stays
     * so until a color, paint or composite setter runs prep.
     */
    private boolean avoidCurrentPaint = true; // default to true unless setPaint(Color) with opaque Color
    private boolean avoidCurrentComposite = false;
    /**
     * Cached OR of the two flags, tested by the draw and fill methods; prep keeps it in step.
     */
    private boolean avoidCurrentSettings = avoidCurrentPaint || avoidCurrentComposite;

    /**
     * Strokes the outline with the current stroke and fills the result, so stroke width, caps and
     * dashes become part of the filled shape.
     */
    public void draw(Shape s)
    {
        if (avoidCurrentSettings)
        {
            Stroke str = getStroke();

            if (debugging)
                System.out.println("... delegating draw(java.awt.Shape) to fill(java.awt.Shape) ....");

            fill(str.createStrokedShape(s));
        }
        else
            super.draw(s);
    }

    /**
     * The arc is OPEN, so the stroke follows only the curve, with no lines to the centre.
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        if (avoidCurrentSettings)
        {
            Stroke str = getStroke();
            Shape s = new Arc2D.Float(x,y,width,height,startAngle,arcAngle,Arc2D.OPEN);

            if (debugging)
                System.out.println("... delegating drawArc("+x+","+y+","+width+","+height+","+startAngle+","+arcAngle+") to fill(java.awt.Shape) ....");

            fill(str.createStrokedShape(s));
        }
        else
            super.drawArc(x,y,width,height,startAngle,arcAngle);
    }

    /**
     * The bytes are decoded with the platform's default charset before being turned into glyphs
     * and sent to drawGlyphVector.
     */
    public void drawBytes(byte[] data, int offset, int length, int x, int y)
    {
        if (avoidCurrentSettings)
        {
            String s = new String(data, offset, length);
            Font f = getFont();
            GlyphVector gv = f.createGlyphVector(getFontRenderContext(), s);

            if (debugging)
                System.out.println("... delegating drawBytes(\""+s+"\","+x+","+y+") to fill(java.awt.Shape) ....");

            drawGlyphVector(gv, x, y);
        }
        else
            super.drawBytes(data, offset, length, x, y);
    }

    /**
     * Offset and length pick the characters to draw; their glyphs go through drawGlyphVector,
     * which fills the outline.
     */
    public void drawChars(char[] data, int offset, int length, int x, int y)
    {
        if (avoidCurrentSettings)
        {
            String s = new String(data, offset, length);
            Font f = getFont();
            GlyphVector gv = f.createGlyphVector(getFontRenderContext(), s);

            if (debugging)
                System.out.println("... delegating drawChars(\""+s+"\","+x+","+y+") to drawGlyphVector(...) ....");

            drawGlyphVector(gv, x, y);
        }
        else
            super.drawChars(data, offset, length, x, y);
    }

    public void drawGlyphVector(GlyphVector v, float x, float y)
    {
        if (avoidCurrentSettings)
        {
            if (debugging)
                System.out.println("... delegating drawGlyphVector( GlyphVector,"+x+","+y+") to fill(java.awt.Shape) ....");

            // The outline is placed with its baseline at (x, y), so text is filled as shapes
            // through the image path.
            fill(v.getOutline(x, y));
        }
        else
            super.drawGlyphVector(v, x, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        if (avoidCurrentSettings)
        {
            Stroke s = getStroke();
            Shape l = new Line2D.Float(x1,y1,x2,y2);

            if (debugging)
                System.out.println("... delegating drawLine("+x1+","+y1+","+x2+","+y2+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(l));
        }
        else super.drawLine(x1,y1,x2,y2);
    }

    public void drawOval(int x, int y, int width, int height) {
        if (avoidCurrentSettings)
        {
            Stroke s = getStroke();
            Shape oval = new Ellipse2D.Float(x,y,width,height);

            if (debugging)
                System.out.println("... delegating drawOval("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(oval));
        }
        else super.drawOval(x,y,width,height);
    }

    /**
     * The Polygon is closed, so its stroked outline includes the edge from the last point back to
     * the first.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (avoidCurrentSettings)
        {
            Stroke str = getStroke();
            Shape p = new Polygon(xPoints,yPoints,nPoints);

            if (debugging)
                System.out.println("... delegating drawPolygon( int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");

            fill(str.createStrokedShape(p));
        }
        else
            super.drawPolygon(xPoints,yPoints,nPoints);
    }

    public void drawPolygon(Polygon p)
    {
        if (avoidCurrentSettings)
        {
            Stroke s = getStroke();

            if (debugging)
                System.out.println("... delegating drawPolygon("+p+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(p));
        }
        else
            super.drawPolygon(p);
    }

    /**
     * The path is left open, so no segment joins the last point back to the first. Zero points
     * draws nothing, and one point is rejected.
     */
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints)
    {
        if (avoidCurrentSettings)
        {
            // The array checks follow the point-count checks, so a short array raises
            // IllegalArgumentException with both counts rather than an index error.
            if (nPoints==0)
                return;
            else if (nPoints==1)
                throw new IllegalArgumentException("Illegal attempt to render a 1-point polygonal shape.");
            else if (nPoints>xPoints.length)
                throw new IllegalArgumentException("Request to render "+nPoints+" points when there were only "+xPoints.length+" x values provided.");
            else if (nPoints>yPoints.length)
                throw new IllegalArgumentException("Request to render "+nPoints+" points when there were only "+yPoints.length+" y values provided.");

            Stroke s = getStroke();
            GeneralPath p = new GeneralPath();

            // The first point starts the path and each later point adds one segment, so n points
            // give n-1 segments.
            p.moveTo(xPoints[0], yPoints[0]);

            for (int i=1; i<nPoints; i++)
                p.lineTo(xPoints[i], yPoints[i]);

            if (debugging)
                System.out.println("... delegating drawPolyline(int[], int[], "+nPoints+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(p));
        }
        else
            super.drawPolyline(xPoints,yPoints,nPoints);
    }

    /**
     * When not rerouting, the rectangle goes to draw(Shape), which in that state passes it to the
     * superclass.
     */
    public void drawRect(int x, int y, int width, int height) {
        if (avoidCurrentSettings)
        {
            Stroke s = getStroke();
            Shape rectangle = new Rectangle(x,y,width,height);

            if (debugging)
                System.out.println("... delegating drawRect("+x+","+y+","+width+","+height+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(rectangle));
        } else
            draw(new Rectangle(x,y,width,height));
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcw, int arch)
    {
        if (avoidCurrentSettings)
        {
            Stroke s = getStroke();
            Shape rrect = new RoundRectangle2D.Float(x, y, w, h, arcw, arch);

            if (debugging)
                System.out.println("... delegating drawRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");

            fill(s.createStrokedShape(rrect));
        }
        else
            super.drawRoundRect(x, y, w, h, arcw, arch);
    }

    /**
     * The glyph vector is built from the current font and font render context, then routed through
     * drawGlyphVector; the int overload below does the same.
     */
    public void drawString(String s, float x, float y) {
        if (avoidCurrentSettings)
        {
            Font f = getFont();
            GlyphVector gv = f.createGlyphVector(getFontRenderContext(), s);

            if (debugging)
                System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");

            drawGlyphVector(gv, x, y);
        } else super.drawString(s,x,y);
    }

    public void drawString(String s, int x, int y) {
        if (avoidCurrentSettings)
        {
            Font f = getFont();
            GlyphVector gv = f.createGlyphVector(getFontRenderContext(), s);

            if (debugging)
                System.out.println("... delegating drawString(\""+s+"\","+x+","+y+") to drawGlyphVector( GlyphVector,"+x+","+y+") ....");

            drawGlyphVector(gv, x, y);
        } else super.drawString(s,x,y);
    }

    /**
     * Always handed to the superclass, whatever the flags.
     */
    public void drawString(AttributedCharacterIterator iterator, float x, float y)
    {
        super.drawString(iterator,x,y);
    }

    /**
     * Converting to float reaches the float overload, which draws through the superclass, so
     * attributed text skips the image path in both branches.
     */
    public void drawString(AttributedCharacterIterator iterator, int x, int y)
    {
        if (avoidCurrentSettings)
        {
            float fx = x, fy = y;

            if (debugging)
                System.out.println("... delegating drawString( AttributedCharacterIterator,"+x+","+y+") to drawString( AttributedCharacterIterator,"+fx+","+fy+") ....");

            drawString(iterator, fx, fy);
        }
        else
            super.drawString(iterator, x, y);
    }

    /**
     * The arc is a PIE, so the filled region is the wedge from the arc to the centre.
     */
    public void fillArc(int x, int y, int w, int h, int angleStart, int angleSize)
    {
        if (avoidCurrentSettings)
        {
            Shape arc = new Arc2D.Float(x, y, w, h, angleStart, angleSize, Arc2D.PIE);

            if (debugging)
                System.out.println("... delegating fillArc("+x+","+y+","+w+","+h+","+angleStart+","+angleSize+") to fill(java.awt.Shape) ....");

            fill(arc);
        }
        else
            super.fillArc(x, y, w, h, angleStart, angleSize);
    }

    public void fillOval(int x, int y, int w, int h) {
        if (avoidCurrentSettings)
        {
            Shape oval = new Ellipse2D.Float(x,y,w,h);

            if (debugging)
                System.out.println("... delegating fillOval("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");

            fill(oval);
        } else super.fillOval(x,y,w,h);
    }

    public void fillPolygon(int[] x, int[] y, int n)
    {
        if (avoidCurrentSettings)
        {
            Shape polygon = new Polygon(x,y,n);

            if (debugging)
                System.out.println("... delegating fillPolygon( int[], int[], "+n+") to fill(java.awt.Shape) ....");

            fill(polygon);
        }
        else
            super.fillPolygon(x,y,n);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (avoidCurrentSettings)
        {
            Shape rectangle = new Rectangle(x,y,w,h);

            if (debugging)
                System.out.println("... delegating fillRect("+x+","+y+","+w+","+h+") to fill(java.awt.Shape) ....");

            fill(rectangle);
        }
        else
            super.fillRect(x,y,w,h);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcw, int arch)
    {
        if (avoidCurrentSettings)
        {
            Shape rrect = new RoundRectangle2D.Float(x, y, w, h, arcw, arch);

            if (debugging)
                System.out.println("... delegating fillRoundRect("+x+","+y+","+w+","+h+","+arcw+","+arch+") to fill(java.awt.Shape) ....");

            fill(rrect);
        }
        else
            super.fillRoundRect(x, y, w, h, arcw, arch);
    }

    /**
     * Each of the three setters updates the wrapped state first, since prep reads the paint and
     * composite back through the getters.
     */
    public void setColor(Color c)
    {
        super.setColor(c);
        prep();
    }

    public void setComposite(Composite c)
    {
        super.setComposite(c);
        prep();
    }

    public void setPaint(Paint p)
    {
        super.setPaint(p);
        prep();
    }

    /**
     * When isMac14Printing holds, the paint is avoided unless it is a Color with alpha 255, and
     * the composite is avoided unless it is an AlphaComposite using SRC_OVER at alpha 1. Otherwise
     * both flags are cleared. Example: setColor(new Color(255,0,0,128)) has alpha 128, so fills
     * use the image path, while setColor(Color.red) under an SRC_OVER composite at alpha 1 lets
     * them go straight through.
     */
    private void prep()
    {
        if (isMac14Printing)
        {
            Paint p = getPaint();

            avoidCurrentPaint = true;

            if (p instanceof Color)
            {
                Color c = (Color)p;

                if (c.getAlpha() == 255)
                    avoidCurrentPaint = false;
            }

            avoidCurrentComposite = true;

            Composite c = getComposite();

            if (c instanceof AlphaComposite)
            {
                AlphaComposite ac = (AlphaComposite)c;

                if (ac.getRule() == AlphaComposite.SRC_OVER && ac.getAlpha()==1f)
                    avoidCurrentComposite = false;
            }
        }
        else
        {
            avoidCurrentComposite = false;
            avoidCurrentPaint = false;
        }

        avoidCurrentSettings = avoidCurrentComposite || avoidCurrentPaint;
    }

    public void setXORMode(Color c)
    {
        super.setXORMode(c);
    }
}
