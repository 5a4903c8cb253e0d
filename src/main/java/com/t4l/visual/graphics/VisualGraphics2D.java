/*
 * Records Graphics2D drawing calls as members of a VisualCanvas (VisualShape, VisualImage and
 * VisualTextBox objects) instead of rasterizing them. The class holds mutable drawing state:
 * transform, clip, paint, stroke, composite, font and hints. Setters change that state, and each
 * later drawing call reads it. Every drawing call ends in fill, drawShape, drawBufferedImage,
 * drawString or the transform-taking drawImage. Each of these builds a member and passes its paint
 * and stroke through the filter chain. Then add() applies the current transform, clip and alpha,
 * merges a fill and a stroke of the same outline, and grows the canvas. Unsupported composites are
 * reported through the registered error handlers, or thrown when none of them handles the error.
 */
package com.t4l.visual.graphics;

import com.t4l.SystemConfiguration;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextBox;
import com.t4l.awt.TextLine;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A Graphics2D emulator for drawing shapes and images
 * to a VisualCanvas instead of to screen.
 */

public class VisualGraphics2D extends Graphics2D

    {
    /**
     * Prints each throwable once through ErrorManager and returns true, so handleError stops there
     * and does not throw.
     */
    class SuppressingHandler implements ErrorHandler
        {
        public boolean handleThrowable(Object src,Throwable t) { ErrorManager.printOnce(t); return true; }
        }
    /**
     * TexturePaintFilter is always registered first. Because filter() walks the list from the end,
     * filters added later through addFilter run before it.
     */
    public VisualGraphics2D(boolean suppressErrors) { if (suppressErrors) addErrorHandler(new SuppressingHandler()); addFilter(new TexturePaintFilter()); }
    /**
     * Hints are only stored and returned; no drawing method in this class reads them.
     */
    RenderingHints currentHints = new RenderingHints(new Hashtable());
    public void addRenderingHints(Map hints) { currentHints.putAll(hints); }
    Area currentClip = null;
    /**
     * Each call intersects with the existing clip, so the clip can only shrink until setClip
     * replaces or clears it. The shape is used as given; currentTransform is not applied to it.
     */
    public void clip(Shape shape)
        {
        // Only while there is no clip and the canvas is empty, a shape whose integer bounds are
        // exactly 1x1 is ignored. For example, clip(new Rectangle(0,0,1,1)) on a fresh instance
        // leaves currentClip null, but the same call after a fill becomes the clip.
        if (currentClip==null && canvas.getChildCount()==0)
            {
            Rectangle r = MiscAWT.getBounds(shape,null,null).getBounds();
            if (r.width==1 && r.height==1) return; // ignore a 1x1 clip set before anything is drawn
            }

        if (currentClip==null) currentClip = new Area(shape);
        else currentClip.intersect(new Area(shape));
        }
    Paint currentPaint = Color.white;
    /**
     * The canvas starts transparent and 1x1; add() widens and heightens it to fit what is drawn.
     */
    VisualCanvas canvas = new VisualCanvas(new Color(0,0,0,0),1,1);
    AffineTransform currentTransform = new AffineTransform();
    Vector filters;

    /**
     * Rejects shapes that would draw nothing: an empty Area, a Rectangle2D with zero width or
     * height (negative sizes pass), or a path without any line, quad or cubic segment. A
     * moveTo-only path, such as a one-point Polygon, is therefore rejected. Only drawShape checks
     * this; fill does not.
     */
    private boolean isValid(Shape s)
        {
        if (s instanceof Area) { return !((Area)s).isEmpty(); }
        if (s instanceof Rectangle2D)
            { if (((Rectangle2D)s).getWidth()!=0 && ((Rectangle2D)s).getHeight()!=0) return true; else return false; }
        
        PathIterator i = s.getPathIterator(null);
        float[] f = new float[6];
        while (!i.isDone())
            {
            int k = i.currentSegment(f);
            if (k==PathIterator.SEG_LINETO||k==PathIterator.SEG_CUBICTO||k==PathIterator.SEG_QUADTO) return true;
            i.next();
            }
        return false;
        }

    /**
     * Builds a stroke-only member and returns null when isValid rejects the shape, so callers that
     * use the result must check for null. The bounds handed to the filters are taken before add()
     * applies currentTransform. The stroke is always filtered, and the paint only when one is set.
     */
    private VisualShape drawShape(Shape shape)
        {
        if (!isValid(shape)) return null;
        VisualShape newShape = new VisualShape(shape,true);
        newShape.setFillActive(false);
        newShape.setStrokeActive(true);
        Rectangle2D bounds = newShape.getBounds();
        newShape.setStroke((Stroke)filter(currentStroke,bounds));
        if (currentPaint!=null) newShape.setStrokePaint((Paint)filter(currentPaint,bounds));
        add(newShape);
        return newShape;
        }

    public void addFilter(VGFilter filter)
        {
        if (filters==null) filters = new Vector();
        filters.add(filter);
        }

    /**
     * Feeds obj through every filter from the last added to the first, with each output becoming
     * the next input. With no filters, obj is returned unchanged.
     */
    private Object filter(Object obj,Rectangle2D bounds)
        {
        if (filters==null || filters.size()==0) return obj;
        for (int i=filters.size()-1;i>=0;i--)
            {
            VGFilter f = (VGFilter)filters.get(i);
            obj = f.filter(obj,bounds);
            }
        return obj;
        }

    public void draw(Shape shape) { drawShape(shape); }
    public VisualCanvas getCanvas() { return canvas; }
    boolean adjustCanvasToFit = true;
    /**
     * Applies the current transform first, then a copy of the clip. It then tries to merge with
     * the previous child, applies alpha, appends the member and grows the canvas.
     */
    private void add(VisualMember m)
        {
        ((CanTransform)m).transform(currentTransform);
        // The clip is cloned so that later clip() calls, which intersect currentClip in place, do
        // not change members already added.
        if (currentClip!=null) m.setClipping((Area)currentClip.clone());
        // Are there consecutive duplicate outlines that are
        // fill/not-stroked and not-fill/stroked? Then combine
        // them and reduce the number of children in the canvas.

        if (canvas.getChildCount()>0 && m instanceof VisualShape)
            {
            // get prev member, if have.
            VisualMember m2 = (VisualMember)canvas.getChildAt(canvas.getChildCount()-1);
            if (m2 instanceof VisualShape)
                {
                // s2 is the new member and s1 the last child. If s1 is fill-only and s2 is a
                // stroke-only copy of the same outline, the stroke moves onto s1 and s2 is
                // dropped. A fill() followed by draw() of one shape therefore yields a single
                // child. This early return skips the alpha and canvas-growth steps below.
                VisualShape s2 = (VisualShape)m;
                VisualShape s1 = (VisualShape)m2;
                if (VisualShape.shapeEquals(s1,s2) && s1.isFillActive() && !s1.isStrokeActive() && s2.isStrokeActive() && !s2.isFillActive())
                    {
                    s1.setStrokeActive(true);
                    s1.setStroke(s2.getStroke());
                    s1.setStrokePaint(s2.getStrokePaint());
                    return;
                    }
                }
            }
        // Only a SRC_OVER composite passes its alpha to the member; a CLEAR composite, the other
        // rule setComposite accepts, adds the member without setting alpha.
        if (currentComposite instanceof AlphaComposite)
            {
            AlphaComposite ac = (AlphaComposite)currentComposite;
            if (ac.getRule()==AlphaComposite.SRC_OVER)
                m.setAlpha(ac.getAlpha());
            }
        canvas.add(m,false);
        // The canvas only grows, and only at its right and bottom edges, measured from the origin.
        // For example, member bounds x=10, w=50 on a 1-wide canvas set the width to 60. With a
        // clip, the clipped bounds are used; an empty intersection gives zero bounds, so nothing
        // grows.
        if (adjustCanvasToFit)
            {
            // trim the bounds if the clip happens to be inside it.
            Rectangle2D r = m.getBounds();
            if (currentClip!=null)
                {
                Area area = new Area(currentClip);
                area.intersect(new Area(m.getOutline(false)));
                r = area.getBounds2D();
                }
            if (r.getWidth()+r.getX()>canvas.getWidth())
                canvas.setWidth(r.getWidth()+r.getX());
            if (r.getHeight()+r.getY()>canvas.getHeight())
                canvas.setHeight(r.getHeight()+r.getY());
            }
        }
    /**
     * Text drawn through glyphs becomes a filled outline with the current paint, not a text box.
     */
    public void drawGlyphVector(GlyphVector glyphs, float x, float y) { Shape shape = glyphs.getOutline(x,y); fill(shape); }
    /**
     * The op writes into a compatible destination image, which is then placed at x,y through
     * drawImage(Image,int,int,ImageObserver).
     */
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y)
        {
        BufferedImage bi = op.createCompatibleDestImage(img,img.getColorModel());
        op.filter(img,bi);
        drawImage(bi,x,y,null);
        }
    /**
     * Converts a non-buffered image with ImageUtilities and adds it directly, without the
     * duplication step of drawBufferedImage.
     */
    public boolean drawImage(Image img, AffineTransform t, ImageObserver obs)
        {
        BufferedImage bi;
        if ((img instanceof BufferedImage))
            {
            bi = (BufferedImage)img;
	        }
        else
            {
            bi = ImageUtilities.createBufferedImage(img);
	        }
        VisualImage i = new VisualImage(bi);
        add(i);
        return true;
        }
    public void drawRenderableImage(RenderableImage img, AffineTransform t) { drawRenderedImage(img.createDefaultRendering(),t); }
    public void drawBufferedImage(BufferedImage img, AffineTransform t, Rectangle croppingRectangle) { drawBufferedImage(img,t,croppingRectangle,true); }
    /**
     * Image placement is set by t, with a null t meaning identity. The optional cropping rectangle
     * is in image coordinates and becomes the image's clipping.
     */
    private void drawBufferedImage(BufferedImage bi, AffineTransform t, Rectangle croppingRectangle, boolean shouldDuplicateImage)
        {
        // Copy the image so later changes to the caller's image
        // don't affect what was drawn.
        if (shouldDuplicateImage)
            {
            BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(),bi.getHeight(),bi.getType(),true);
            Graphics2D g = bi2.createGraphics();
            g.drawImage(bi,0,0,null);
            g.dispose();
            bi = bi2;
            }

        if (t==null) t = new AffineTransform();
        VisualImage i = new VisualImage(bi);
        i.setTransform(t);
        if (croppingRectangle!=null) i.setClipping(new Rectangle(croppingRectangle));
        add(i);
        }
    /**
     * bi==img is the duplicate flag: when ImageUtilities hands back the caller's own object, it is
     * copied so the caller's later edits don't show; a newly made image is already unshared.
     */
    public void drawRenderedImage(RenderedImage img, AffineTransform t)
        // Need to convert to a bufferedimage
        { 
        BufferedImage bi = ImageUtilities.createBufferedImage(img);
        drawBufferedImage(bi,t,null,bi==img);
        }
    /**
     * Lays out the text in a StyledTextBox sized to its unwrapped width. getLayouts is given
     * maximum width and line counts, so nothing wraps. The fill uses the filtered current paint.
     */
    public void drawString(AttributedCharacterIterator aci, float x, float y)
        {
        StyledTextBox stb = new StyledTextBox();
        AttributedString as = new AttributedString(aci);
        stb.setAttributedString(as);
        FontRenderContext context = getFontRenderContext();
        float width = stb.getWidth(context);
        float height = stb.getHeight(context,width);
        TextLine[] t = stb.getLayouts(stb.getAttributeSetSource(),context,as,Float.MAX_VALUE,Integer.MAX_VALUE,
                                                            Float.MAX_VALUE,TextBox.SelectionBehavior.INCLUDE);
        // y is the baseline; move it up to the top of the first line.
        y -= t[0].getAscent();
        // For example, a baseline at y=100 with a first-line ascent of 12 puts the box top at 88.
        stb.setBounds(new Rectangle2D.Float(x,y,width,height));
        VisualTextBox b = new VisualTextBox(stb);
        Rectangle2D bounds = b.getBounds();
        b.setFill((Paint)filter(currentPaint,bounds));
        add(b);
        }
    public void drawString(AttributedCharacterIterator aci, int x, int y) { drawString(aci,(float)x,(float)y); }
    /**
     * With no font set, no FONT attribute is added, and the text box falls back to its own default
     * font.
     */
    public void drawString(String s, float x, float y)
        {
        Font font = getFont();
        if (font!=null)
            {
            Hashtable<AttributedCharacterIterator.Attribute,Object> map = new Hashtable<>();
            map.put(TextAttribute.FONT,font);
            drawString(new AttributedString(s,map).getIterator(),x,y);
            }
        else
            {
            drawString(new AttributedString(s).getIterator(),x,y);
            }
        }
    /**
     * Passes the ints to drawString(AttributedCharacterIterator,int,int), which widens them to
     * floats.
     */
    public void drawString(String s, int x, int y)
        {
        Font font = getFont();
        if (font!=null)
            {
            Hashtable<AttributedCharacterIterator.Attribute,Object> map = new Hashtable<>();
            map.put(TextAttribute.FONT,font);
            drawString(new AttributedString(s,map).getIterator(),x,y);
            }
        else
            {
            drawString(new AttributedString(s).getIterator(),x,y);
            }
        }
    /**
     * Unlike drawShape, no isValid check is made, so empty shapes are still added. With a null
     * paint, the member gets no fill paint.
     */
    public void fill(Shape shape)
        {
        VisualShape newShape = new VisualShape(shape,true);
        newShape.setStrokeActive(false);
        newShape.setFillActive(true);
        Rectangle2D bounds = newShape.getBounds();
        if (currentPaint!=null) newShape.setFill((Paint)filter(currentPaint,bounds));
        add(newShape);
        }
    public Color getBackground() { return currentBackground; }
    /**
     * Non-Color paints such as gradients are reported as white.
     */
    public static Color getColor(Paint p) { if (p instanceof Color) return (Color)p; return Color.white; }
    Composite currentComposite = AlphaComposite.SrcOver;
    public Composite getComposite() { return currentComposite; }
    public GraphicsConfiguration getDeviceConfiguration() { return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(); }
    /**
     * Uses an identity transform with antialiasing and fractional metrics on. It is shared by the
     * text measurement in drawString and by getFontMetrics.
     */
    private final FontRenderContext frc = new FontRenderContext(new AffineTransform(),true,true);
    public FontRenderContext getFontRenderContext() { return frc; }
    public Paint getPaint() { return currentPaint; }
    public Object getRenderingHint(RenderingHints.Key key) { return currentHints.get(key); }
    public RenderingHints getRenderingHints() { return (RenderingHints)currentHints.clone(); }
    Stroke currentStroke = new BasicStroke(1);
    public Stroke getStroke() { return currentStroke; }
    public AffineTransform getTransform() { return (AffineTransform)currentTransform.clone(); }
    /**
     * Only prints the current stack trace and always reports no hit. clearRect, copyArea and
     * create follow the same pattern.
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke)
        {
        Thread.dumpStack();
        return false;
        }

    /**
     * These change currentTransform in place; getTransform hands out a clone and setTransform
     * copies its argument, so callers never share this object.
     */
    public void rotate(double theta, double x, double y) { currentTransform.rotate(theta,x,y); }
    public void rotate(double theta) { currentTransform.rotate(theta); }
    public void scale(double scaleX, double scaleY) { currentTransform.scale(scaleX,scaleY); }
    Color currentBackground = new Color(0,0,0,0);
    public void setBackground(Color c) { currentBackground = c; }
    /**
     * Non-XOR composites are remembered for setPaintMode before validation, even if they are then
     * rejected. SRC_OVER is accepted at any alpha, while CLEAR is accepted only at alpha 1. Any
     * other rule or any non-AlphaComposite goes to handleError and leaves currentComposite
     * unchanged. For example, SRC_OVER at 0.5 is kept, and add() later sets alpha 0.5; CLEAR at
     * 0.5 raises PARTIAL_CLEAR_COMPOSITE.
     */
    public void setComposite(Composite composite)
        {
        boolean isPaintComposite = true;
        if (composite instanceof AlphaComposite)
            {
            int rule = ((AlphaComposite)composite).getRule();
            if (rule==xorType) { isPaintComposite = false; }
            }

        if (isPaintComposite) { lastPaintComposite = composite; }

        if (composite instanceof AlphaComposite)
            {
            AlphaComposite ac = (AlphaComposite)composite;
            int rule = ac.getRule();
            float alpha = ac.getAlpha();
            switch (rule)
                {
                case AlphaComposite.SRC_OVER:
                    break;
                case AlphaComposite.CLEAR:
                    if (alpha<1) { handleError(VGException.PARTIAL_CLEAR_COMPOSITE); return; }
                    break;
                default:
                    handleError(VGException.ALPHACOMPOSITE_UNSUPPORTED,ac);
                    return;
                }
            currentComposite = composite;
            return;
            }
        handleError(VGException.COMPOSITE_UNSUPPORTED);
        }
    public void setPaint(Paint paint) { currentPaint = paint; }
    public void setRenderingHint(RenderingHints.Key key, Object value) { currentHints.put(key,value); }
    public void setRenderingHints(Map hints) { currentHints.putAll(hints); }
    public void setStroke(Stroke stroke) { currentStroke = stroke; }
    public void setTransform(AffineTransform transform) { currentTransform = new AffineTransform(transform); }
    public void shear(double shx, double shy) { currentTransform.shear(shx,shy); }
    public void transform(AffineTransform transform) { currentTransform.concatenate(transform); }
    public void translate(double dx, double dy) { currentTransform.translate(dx,dy); }
    public void translate(int dx, int dy) { currentTransform.translate(dx,dy); }
    public void clearRect(int x, int y, int w, int h) { Thread.dumpStack(); }
    public void clipRect(int x, int y, int w, int h) { clip(new Rectangle(x,y,w,h)); }
    public void copyArea(int x, int y, int w, int h, int dx, int dy)
                                                            { Thread.dumpStack(); }
    /**
     * Returns this object itself, so state changed on the "copy" changes this instance; dispose()
     * does nothing.
     */
    public Graphics create() { Thread.dumpStack();  return this; }
    public void dispose() { }
    public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle)
                                                            { draw(new Arc2D.Float(x,y,w,h,startAngle,arcAngle,Arc2D.OPEN)); }
    /**
     * Translates by x,y and places the image at its natural size.
     */
    public boolean drawImage(Image img, int x, int y, Color bkgnd, ImageObserver observer)
        {
        AffineTransform t = new AffineTransform();
        t.translate(x,y);
        BufferedImage bi = ImageUtilities.createBufferedImage(img);
        drawBufferedImage(bi,t,null,bi==img);
        return true;
        }
    public boolean drawImage(Image i, int x, int y, ImageObserver obs) { return drawImage(i,x,y,null,obs); }
    /**
     * Maps the image's top-left, top-right and bottom-left corners onto the destination box. For
     * example, a 100x50 image drawn at 10,20 with size 200x100 gives scale 2,2 and translation
     * 10,20.
     */
    public boolean drawImage(Image i, int x, int y, int width, int height, Color color, ImageObserver observer)
        {
        BufferedImage bi = ImageUtilities.createBufferedImage(i);
        Point oldP1 = new Point(0,0);
        Point oldP2 = new Point(bi.getWidth(),0);
        Point oldP3 = new Point(0,bi.getHeight());
        Point newP1 = new Point(x,y);
        Point newP2 = new Point(x+width,y);
        Point newP3 = new Point(x,y+height);

        AffineTransform t = AffineTransformUtils.createTransform(oldP1,oldP2,oldP3,newP1,newP2,newP3);
   		drawBufferedImage(bi,t,null,bi==i);
        return true;
        }
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer)
                                                            { return drawImage(img,x,y,width,height,null,observer); }
    /**
     * The source rectangle's corners are mapped onto the destination corners and the source
     * rectangle also becomes the clipping, given as x, y, width and height.
     */
    public boolean drawImage(Image i, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                                                                Color bkgnd, ImageObserver observer)
        {
        // For example, source 10,10 to 30,30 drawn to 0,0 to 40,40 gives scale 2 and translation
        // -20,-20, with a crop of 10,10,20,20 in image coordinates.
        BufferedImage bi = ImageUtilities.createBufferedImage(i);
        Point oldP1 = new Point(sx1,sy1);
        Point oldP2 = new Point(sx2,sy1);
        Point oldP3 = new Point(sx1,sy2);
        Point newP1 = new Point(dx1,dy1);
        Point newP2 = new Point(dx2,dy1);
        Point newP3 = new Point(dx1,dy2);

        AffineTransform t = AffineTransformUtils.createTransform(oldP1,oldP2,oldP3,newP1,newP2,newP3);
   		drawBufferedImage(bi,t,new Rectangle(sx1,sy1,sx2-sx1,sy2-sy1),bi==i);
        return true;
        }
    public boolean drawImage(Image i, int dx1, int dy1, int dx2, int dy2,  int sx1, int sy1, int sx2, int sy2,
                                                                ImageObserver observer)
                                                            { return drawImage(i,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,null,observer); }
    public void drawLine(int x1, int y1, int x2, int y2) { draw(new Line2D.Float(x1,y1,x2,y2)); }
    public void drawOval(int x, int y, int width, int height) { draw(new Ellipse2D.Float(x,y,width,height)); }
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints)
        {
        drawPolygon(xPoints,yPoints,nPoints,true);
        }
    /**
     * The null check also guards the xPoints[0] and xPoints[nPoints-1] reads, since fewer than two
     * points have no line segment and drawShape returns null. When mustClose is true, path 0 is
     * closed. When it is false and the ends differ, path 0 is opened. When it is false and the
     * ends match, path 0 is left as Polygon built it.
     */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints,boolean mustClose)
        {
        Polygon p = new Polygon(xPoints,yPoints,nPoints);
        VisualShape s = drawShape(p);
        if (s==null) return;
        if ((xPoints[0] == xPoints[nPoints-1] && yPoints[0] == yPoints[nPoints-1]) || mustClose)
            { if (mustClose) s.setPathClosed(0,true); }
        else
            {
            s.setPathClosed(0,false);
            }
        }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { drawPolygon(xPoints,yPoints,nPoints,false); }
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
                                                            { draw(new RoundRectangle2D.Float(x,y,width,height,arcWidth,arcHeight)); }
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
        { fill(new Arc2D.Float(x,y,width,height,startAngle,arcAngle,Arc2D.PIE)); }
    public void fillOval(int x, int y, int width, int height) { fill(new Ellipse2D.Float(x,y,width,height)); }
    /**
     * Fills go through fill(), so no closure handling or isValid check applies.
     */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints){ Polygon p = new Polygon(xPoints,yPoints,nPoints); fill(p); }
    public void fillRect(int x, int y, int width, int height)
        {
        fill(new Rectangle(x,y,width,height));
        }
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
        { fill(new RoundRectangle2D.Float(x,y,width,height,arcWidth,arcHeight)); }
    /**
     * A null clip means unclipped; a non-null clip is returned as a copy, so callers cannot change
     * it.
     */
    public Shape getClip() { if (currentClip==null) return null; return (Area)currentClip.clone(); }
    public Rectangle getClipBounds() { if (currentClip==null) return null; return currentClip.getBounds(); }
    public Color getColor() { return getColor(currentPaint); }
    Font currentFont;
    public Font getFont() { return currentFont; }
    /**
     * Metrics use the shared frc, so they match the measurements drawString makes.
     */
    public FontMetrics getFontMetrics(Font font) { return new VGFontMetrics(font,getFontRenderContext()); }
    public void setClip(int x, int y, int width, int height) { setClip(new Rectangle(x,y,width,height)); }
    /**
     * Replaces the clip instead of intersecting with it; null clears it. The 1x1 rule in clip()
     * does not apply here.
     */
    public void setClip(Shape shape) { if (shape==null) { currentClip=null; return; } currentClip=new Area(shape); }
    public void setColor(Color color) { setPaint(color); }
    public void setFont(Font font) { currentFont = font; }
    Composite lastPaintComposite = AlphaComposite.SrcOver;  // restored by setPaintMode
    /**
     * The stored composite is revalidated through setComposite, which may still reject it.
     */
    public void setPaintMode() { setComposite(lastPaintComposite); }
    /**
     * Looks up AlphaComposite.Xor and XOR by reflection. If the lookup fails, xorComposite stays
     * null and xorType stays 0.
     */
    private static Composite xorComposite = null;
    private static int xorType;
    static { try {  Class cl = AlphaComposite.class;
                    Field f = cl.getField("Xor");
                    xorComposite = (Composite)f.get(null);
                    f = cl.getField("XOR");
                    xorType = f.getInt(null);
                    }
	        catch (Throwable e) { }
			// if these are not available, they will be caught at runtime if set.
            }
    private static final float javaVersion = SystemConfiguration.getJavaVersion();
    public void setXORMode(Color c)
        {
        // The small margin lets a float version of 1.4, stored slightly below 1.4, still pass the
        // check.
        if (javaVersion>=1.4-0.0001)
            {
            if (xorComposite==null) { handleError(VGException.XOR_NOT_FOUND); return; }
            // The XOR rule is neither SRC_OVER nor CLEAR, so setComposite sends it to its
            // unsupported branch, and this call ends in handleError.
            setComposite(xorComposite);
            }
        else
            {
            handleError(VGException.XOR_NOT_AVAILABLE);
            }
        }
    private void handleError(int code) { handleError(code,null); }
    private void handleError(int code,Object obj) { VGException e = new VGException(code,obj); handleError(e); }
    Vector handlers;
    /**
     * Handlers are asked newest first, and the first that returns true ends the search. If none
     * does, the VGException is thrown to the caller of the setter.
     */
    private void handleError(RuntimeException e)
        {
        if (handlers!=null)
            for (int i=handlers.size()-1;i>=0;i--) { ErrorHandler h = (ErrorHandler)handlers.get(i); if (h.handleThrowable(this,e)) return; }
        throw e;
        }
    public void addErrorHandler(ErrorHandler e) { if (handlers==null) handlers = new Vector(); handlers.add(e); }
    }
