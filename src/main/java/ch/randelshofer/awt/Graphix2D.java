package ch.randelshofer.awt;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link Graphics2D} on a {@link BufferedImage} that delegates its
 * rendering operations to specialized pipes.
 */

public class Graphix2D extends Graphics2D {
    private boolean drawValid = false;
    private boolean textValid = false;
    private boolean imageValid = false;
    private boolean fillValid = false;

    private RenderingHints hints = new RenderingHints(new HashMap());
    private Color color;
    private boolean isOpaque = true;
    private Color background;
    private Paint paint;
    private Stroke stroke;
    private Color xor;
    private Area clip;
    private AffineTransform transform;
    private AffineTransform identityTransform = new AffineTransform();
    private BufferedImage image;
    private int gw;
    private int gh;
    private Composite composite;
    private CompositeContext compositeContext;

    private Graphics2D opaqueDrawPipe;
    private Graphics2D opaqueTransformingDrawPipe;
    private Graphics2D opaqueTransformingFillPipe;
    private Graphics2D genericDrawPipe;
    private Graphics2D genericTextPipe;
    private Graphics2D opaqueFillPipe;
    private Graphics2D genericFillPipe;
    private Graphics2D genericImagePipe;
    private Graphics2D antialiasingDrawPipe;
    private Graphics2D translucentDrawPipe;
    private Graphics2D antialiasingFillPipe;
    private Graphics2D translucentFillPipe;

    private Graphics2D drawTarget;
    private Graphics2D fillTarget;
    private Graphics2D textTarget;
    private Graphics2D imageTarget;

    private Font font;

    /**
     * Constructs a new Graphix2D on the supplied image. The Graphics2D
     * of the image is used as the generic backend.
     */
    public Graphix2D(BufferedImage image) {
        // The image's own Graphics2D becomes the backend used for text, images and queries.
        this(image, image.createGraphics());
    }

    /**
     * Constructs a new Graphix2D on the supplied image that uses
     * a generic backend to perform everything that is not handled
     * in the pipelined way.
     */
    public Graphix2D(BufferedImage image, Graphics2D genericPipe) {
        // A null image fails earlier, in getWidth.
        if (genericPipe == null) throw new IllegalArgumentException("genericPipe must not be null");

        this.image = image;
        // The image size is read once. setClip bounds every clip by this size.
        gw = image.getWidth();
        gh = image.getHeight();
        // The pipes must exist before the validate calls below. The state fields set in between
        // are what validate copies into them.
        initPipes(genericPipe);

        // The clip is kept in image space and starts as the whole image, for example 0,0,640,480
        // for a 640x480 image.
        clip = new Area(new Rectangle(0, 0, gw, gh));
        transform = null;
        composite = AlphaComposite.getInstance(AlphaComposite.SRC);
        color = Color.black;
        stroke = new BasicStroke();

        // This fills all four targets, so later fast paths such as the else branch of setColor
        // find non-null targets.
        validateDraw();
        validateFill();
        validateImage();
        validateText();
    }

    /**
     * Adds a set of rendering hints to the existing hints in this
     * <code>Graphix2D</code> object.
     */

    @Override
    public void addRenderingHints(Map hints) {
        // The map is merged into the existing hints. All targets are invalidated because the
        // antialiasing hint affects pipe choice.
        this.hints.putAll(hints);
        invalidate();
    }

    /**
     * Clears the specified rectangle by filling it with the background color
     * of the current drawing surface. This operation does not use the current
     * paint mode.
     */
    @Override
    public void clearRect(int x, int y, int width, int height) {
        validateFill();
        fillTarget.clearRect(x, y, width, height);
    }

    /**
     * Intersects the current clip of the <code>Graphix2D</code> with
     * the specified shape.
     */
    @Override
    public void clip(Shape s) {
        Area a = new Area(s);
        // The shape is mapped through the current transform before intersecting, so the stored
        // clip stays in image space.
        if (transform != null) {
            a.transform(transform);
        }
        clip.intersect(a);
        invalidate();
    }

    /**
     * Intersects the current clip with the specified rectangle.
     */
    @Override
    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
        invalidate();
    }

    /**
     * Copies a rectangular area of the current display to the specified area.
     */
    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        validateFill();
        fillTarget.copyArea(x, y, width, height, dx, dy);
    }

    /**
     * Creates a new <code>Graphics</code> object on the image of
     * this <code>Graphix2D</code> object.
     */
    @Override
    public Graphics create() {
        // The new object gets a fresh backend on the same image and a copy of this object's state.
        Graphix2D g = new Graphix2D(image);
        g.hints.putAll(hints);
        g.color = color;
        g.isOpaque = isOpaque;
        g.background = background;
        g.paint = paint;
        g.stroke = stroke;
        g.xor = xor;
        g.clip = (Area) clip.clone();
        g.transform = (transform == null) ? null : (AffineTransform) transform.clone();
        g.composite = composite;
        g.compositeContext = compositeContext;
        g.font = font;
        g.invalidate();
        return g;
    }

    /**
     * Disposes the <tt>Graphix2D</tt> object. Use {@link #flush} to
     * ensure that all operations are performed on the image.
     * Use of this object after a call to this
     * method will have undeterminate results.
     */
    @Override
    public void dispose() {
        // Pending pipe output is written before the image reference is dropped.
        flush();
        image = null;
    }

    /**
     * Strokes the outline of a <code>Shape</code> using the
     * settings of the current <code>Graphix2D</code> state.
     */

    @Override
    public void draw(Shape s) {
        validateDraw();
        drawTarget.draw(s);
    }

    /**
     * Draws the outline of a circular or elliptical arc covering the specified
     * rectangle.
     */
    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        validateDraw();
        drawTarget.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Renders the text of the
     * specified {@link GlyphVector} using the 
     * current <code>Graphix2D</code> context's rendering mode and paint.
     */
    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        validateDraw();
        drawTarget.drawGlyphVector(g, x, y);
    }

    /**
     * Renders an image,
     * applying a transform from image space into user space before drawing.
     */
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        validateImage();
        return imageTarget.drawImage(img, xform, obs);
    }

    /**
     * Renders a <code>BufferedImage</code> that is
     * filtered with a
     * {@link BufferedImageOp}.
     * This is equivalent to:
     * <pre>
     * img1 = op.filter(bImg, null);
     * drawImage(img1, new AffineTransform(1f,0f,0f,1f,x,y), null);
     * </pre>
     */
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        validateImage();
        imageTarget.drawImage(img, op, x, y);
    }

    /**
     * Renders an image at the specified coordinates.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, x, y, observer);
    }

    /**
     * Renders an image at the specified coordinates and fills a solid
     * background behind transparent or semi-transparent pixels.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, x, y, bgcolor, observer);
    }

    /**
     * Renders a scaled image.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, x, y, width, height, observer);
    }

    /**
     * Renders a scaled image and fills a solid
     * background behind transparent or semi-transparent pixels.
     */
    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    /**
     * Renders an image.
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    /**
     * Renders an image
     * and fills a solid background behind transparent or 
     * semi-transparent pixels.
     */
    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        validateImage();
        return imageTarget.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    /**
     * Draws a line between the coordinates (x1,&nbsp;y1)
     * and (x2,&nbsp;y2).
     */
    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        // This skips the method call when the draw state is already valid. validateDraw makes the
        // same check itself.
        if (!drawValid) validateDraw();
        drawTarget.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws the outline of an oval.
     */
    @Override
    public void drawOval(int x, int y, int width, int height) {
        validateDraw();
        drawTarget.drawOval(x, y, width, height);
    }

    /**
     * Draws the outline of a polygon.
     */
    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        validateDraw();
        drawTarget.drawPolygon(xPoints, yPoints, nPoints);
    }

    /**
     * Draws a sequence of connected lines.
     */
    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        validateDraw();
        drawTarget.drawPolyline(xPoints, yPoints, nPoints);
    }

    /**
     * Renders a
     * {@link RenderableImage},
     * applying a transform from image
     * space into user space before drawing.
     */
    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        validateImage();
        imageTarget.drawRenderableImage(img, xform);
    }

    /**
     * Renders a rendered image, applying a transform from image
     * space into user space before drawing.
     */
    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        validateImage();
        imageTarget.drawRenderedImage(img, xform);
    }

    /**
     * Draws the outline of the specified rectangle.
     */
    @Override
    public void drawRect(int x, int y, int width, int height) {
        validateDraw();
        drawTarget.drawRect(x, y, width, height);
    }

    /**
     * Draws an outlined round-cornered rectangle
     * using this <code>Graphix2D</code> context's current color.
     */
    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        validateDraw();
        drawTarget.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Renders the text specified by the specified <code>AttributedCharacterIterator</code>, 
     * using the <code>Graphix2D</code> context's current paint and font.
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        validateText();
        textTarget.drawString(iterator, x, y);
    }

    /**
     * Renders the text specified by the specified <code>AttributedCharacterIterator</code>, 
     * using the <code>Graphix2D</code> context's current paint and font.
     */
    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        validateText();
        textTarget.drawString(iterator, x, y);
    }

    /**
     * Renders the text specified by the specified <code>String</code>, 
     * using the <code>Graphix2D</code> context's current paint and font.
     */
    @Override
    public void drawString(String s, float x, float y) {
        validateText();
        textTarget.drawString(s, x, y);
    }

    /**
     * Renders the text specified by the specified <code>String</code>, 
     * using the <code>Graphix2D</code> context's current paint and font.
     */
    @Override
    public void drawString(String str, int x, int y) {
        validateText();
        textTarget.drawString(str, x, y);
    }

    /**
     * Fills the interior of a <code>Shape</code> using the settings of the
     * <code>Graphix2D</code> context.
     */
    @Override
    public void fill(Shape s) {
        validateFill();
        fillTarget.fill(s);
    }

    /**
     * Fills the specified arc.
     */
    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        validateFill();
        fillTarget.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Fills the specified oval.
     */
    @Override
    public void fillOval(int x, int y, int width, int height) {
        validateFill();
        fillTarget.fillOval(x, y, width, height);
    }

    /**
     * Fills the polygon defined by the specified point arrays.
     */
    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        validateFill();
        fillTarget.fillPolygon(xPoints, yPoints, nPoints);
    }

    /**
     * Fills the specified rectangle with the current color.
     */
    @Override
    public void fillRect(int x, int y, int width, int height) {
        validateFill();
        fillTarget.fillRect(x, y, width, height);
    }

    /**
     * Fills a round cornered rectangle.
     */
    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        validateFill();
        fillTarget.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Gets the background color used for clearing a region.
     */
    @Override
    public Color getBackground() {
        return background;
    }

    /**
     * Returns the current clip.
     * The returned object is a clone of the current clip object.
     */
    @Override
    public Shape getClip() {
        // A clone is returned so that callers cannot change the stored clip.
        return (Shape) clip.clone();

    }

    /**
     * Returns the bounding rectangle of the current clip.
     */
    @Override
    public Rectangle getClipBounds() {
        return clip.getBounds();
    }

    /**
     * Gets this <code>Graphix2D</code> context's current color.
     */
    @Override
    public Color getColor() {
        return color;
    }

    /**
     * Gets the current <i>Composite</i> in this
     * <code>Graphix2D</code> context.
     */
    @Override
    public Composite getComposite() {
        return composite;
    }

    /**
     * Returns the device configuration associated with this <code>Graphix2D</code>.
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // The text target is always the generic backend, so device queries go to it.
        return textTarget.getDeviceConfiguration();
    }

    /**
     * Gets the current font.
     */
    @Override
    public Font getFont() {
        return font;
    }

    /**
     * Gets the font metrics of the specified font.
     */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        // The text target is always the generic backend, so font metrics come from it.
        return textTarget.getFontMetrics(f);
    }

    /**
     * Gets the <code>FontRenderContext</code> for this 
     * <code>Graphix2D</code> context.
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        return textTarget.getFontRenderContext();
    }

    /**
     * Returns this <code>Graphix2D</code>'s current <code>Paint</code>.
     */
    @Override
    public Paint getPaint() {
        return paint;
    }

    /**
     * Returns the value of a single preference for the rendering algorithms.
     * Hint categories include controls for rendering quality and overall
     * time/quality trade-off in the rendering process.
     * Refer to the <code>RenderingHints</code> class for definitions of 
     * some common keys and values.
     */
    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return hints.get(hintKey);
    }

    /**
     * Gets the preferences for the rendering algorithms.
     * Hint categories include controls for rendering quality and overall
     * time/quality trade-off in the rendering process.
     * Refer to the <code>RenderingHints</code> class for definitions of 
     * some common keys and values.
     */
    @Override
    public RenderingHints getRenderingHints() {
        // A clone is returned so that callers cannot change the stored hints.
        return (RenderingHints) hints.clone();
    }

    /**
     * Returns this <code>Graphix2D</code>'s current <code>Stroke</code>
     */
    @Override
    public Stroke getStroke() {
        return stroke;
    }

    /**
     * Gets the current transform.
     * This method returns a copy of the transform object,
     * thus modifying this transform will have no impact on this <code>Graphix2D</code>.
     */
    @Override
    public AffineTransform getTransform() {
        // A null transform means identity, so a new identity transform is returned rather than
        // null.
        if (transform == null) {
            return new AffineTransform();
        }
        return (AffineTransform) transform.clone();
    }

    /**
     * Returns true if the rectangle interesects any part of the shape.
     */
    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // Hit testing is delegated to the generic backend through the text target.
        return textTarget.hit(rect, s, onStroke);
    }

    /**
     * Composes an <code>AffineTransform</code> object with the transform
     * in this <code>Graphix2D</code> with a pre-concatenation of the
     * specified rotation transform.
     */
    @Override
    public void rotate(double theta) {
        // A zero angle leaves the state untouched. A null transform stays null, and no invalidate
        // happens.
        if (theta != 0.0) {
            if (transform == null) {
                transform = new AffineTransform();
            }
            transform.rotate(theta);
            invalidate();
        }
    }

    /**
     * Composes this <code>Graphix2D</code>'s <code>AffineTransform</code> 
     * with a rotation by theta.
     */
    @Override
    public void rotate(double theta, double x, double y) {
        if (theta != 0.0) {
            if (transform == null) {
                transform = new AffineTransform();
            }
            transform.rotate(theta, x, y);
            invalidate();
        }
    }

    /**
     * Composes this <code>Graphix2D</code>'s <code>AffineTransform</code> 
     * with a scaling transformation.
     */
    @Override
    public void scale(double sx, double sy) {
        // Unlike rotate, translate and shear, scale always creates a transform and invalidates,
        // even for 1,1.
        if (transform == null) {
            transform = new AffineTransform();
        }
        transform.scale(sx, sy);
        invalidate();
    }

    /**
     * Sets the background color of the drawing surface, used by clearRect().
     */
    @Override
    public void setBackground(Color color) {
        background = color;
        invalidate();
    }

    /**
     * Sets the current clip to the desired shape.
     * The clipping shape of this <code>Graphix2D</code> is assigned.
     */
    @Override
    public void setClip(Shape clip) {
        // Restarting from the image bounds keeps the clip inside the image. For example, on a
        // 100x50 image, a clip of 80,40,50,50 becomes 80,40,20,10.
        this.clip = new Area(new Rectangle(0, 0, gw, gh));
        if (clip != null) this.clip.intersect(new Area(clip));
        invalidate();
    }

    /**
     * Sets the current clip to the rectangle specified by the given coordinates.
     */
    @Override
    public void setClip(int x, int y, int width, int height) {
        // Same bounding as setClip(Shape): the result never extends past gw by gh.
        clip = new Area(new Rectangle(0, 0, gw, gh));
        clip.intersect(new Area(new Rectangle(x, y, width, height)));
        invalidate();
    }

    /**
     * Sets this <code>Graphix2D</code> context's current color.
     */
    @Override
    public void setColor(Color c) {
        color = c;

        boolean newIsOpaque = c.getAlpha() == 255;
        // A change in opacity or leaving paint mode can change which pipe validateDraw and
        // validateFill choose, so every target is invalidated. Otherwise the chosen pipes stay
        // valid, and only the new color is pushed into them. The text target is invalidated so
        // that it picks up the new color. The image target is not updated here and keeps its old
        // color until the next invalidate.
        if (newIsOpaque != isOpaque || paint != null) {
            isOpaque = newIsOpaque;
            paint = null;
            invalidate();
        } else {
            drawTarget.setColor(c);
            fillTarget.setColor(c);
            invalidateText();
        }

    }

    /**
     * Sets the Composite for this <code>Graphix2D</code> context.
     */
    @Override
    public void setComposite(Composite comp) {
        composite = comp;
        // The context is built from the default ARGB color model and the hints present at this
        // call. Later changes to the hints do not recreate it.
        compositeContext = composite.createContext(DirectColorModel.getRGBdefault(), DirectColorModel.getRGBdefault(), hints);
        invalidate();
    }

    /**
     * Sets this <code>Graphix2D</code>'s current font.
     */
    @Override
    public void setFont(Font font) {
        this.font = font;
        // Only the text target is re-validated for a font change. Draw, fill and image targets get
        // the font at their next full validation.
        invalidateText();
    }

    /**
     * Sets the Paint attribute for this <code>Graphix2D</code>.
     */
    @Override
    public void setPaint(Paint paint) {
        this.paint = paint;
        // Clearing color makes validate push the paint instead.
        color = null;
        invalidate();
    }

    /**
     * Sets the paint mode of this <code>Graphix2D</code> context 
     * to overwrite the destination with this <code>Graphix2D</code> 
     * context's current color.
     */
    @Override
    public void setPaintMode() {
        xor = null;
        invalidate();
    }

    /** 
     * Sets the value of a single preference for the rendering algorithms.
     * Hint categories include controls for rendering quality and overall
     * time/quality trade-off in the rendering process.
     * Refer to the <code>RenderingHints</code> class for definitions of 
     * some common keys and values.
     */
    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        hints.put(hintKey, hintValue);
        invalidate();
    }

    /**
     * Sets the rendering hints. Hint categories include controls for rendering 
     * quality and overall time/quality trade-off in the rendering process.
     */
    @Override
    public void setRenderingHints(Map hints) {
        // The map is merged into the existing hints, so keys it does not contain keep their
        // values.
        this.hints.putAll(hints);
        invalidate();
    }

    /**
     * Sets this <code>Graphix2D</code>'s current <code>Stroke</code>
     */
    @Override
    public void setStroke(Stroke s) {
        stroke = s;
        invalidate();
    }

    /**
     * Overwrites this <code>Graphix2D</code>'s <code>AffineTransform</code>
     * with the specified transform.
     */
    @Override
    public void setTransform(AffineTransform Tx) {
        // An identity transform is stored as null, which lets validateDraw and validateFill choose
        // the non-transforming pipes. Other transforms are cloned, so later changes by the caller
        // have no effect here.
        if (Tx.isIdentity()) {
            transform = null;
        } else {
            transform = (AffineTransform) Tx.clone();
        }
        invalidate();
    }

    /**
     * Sets the paint mode of this <code>Graphix2D</code> context to 
     * alternate between this <code>Graphix2D</code> context's current 
     * color and the new specified color.
     */
    @Override
    public void setXORMode(Color c1) {
        xor = c1;
        invalidate();
    }

    /**
     * Composes an <code>AffineTransform</code> object with the transform
     * in this <code>Graphix2D</code> with a pre-concatenation of the
     * specified shearing transform.
     */
    @Override
    public void shear(double shx, double shy) {
        // A zero shear neither creates a transform nor invalidates.
        if (shx != 0.0 || shy != 0.0) {
            if (transform == null) {
                transform = new AffineTransform();
            }
            transform.shear(shx, shy);
            invalidate();
        }
    }

    /**
     * Composes this <code>Graphix2D</code>'s <code>AffineTransform</code> 
     * with a transform.
     * This is equivalent to the following:
     * <pre>
     * g.setTransform(g.getTransform()*Tx);
     * </pre>
     */
    @Override
    public void transform(AffineTransform Tx) {
        // With no current transform, the argument is cloned unless it is identity. Otherwise it is
        // concatenated, and the result is reset to null when it comes back to identity. For
        // example, translate(5,0) followed by transform(translate(-5,0)) gives null.
        if (transform == null) {
            if (!Tx.isIdentity()) {
                transform = (AffineTransform) Tx.clone();
            }
        } else {
            transform.concatenate(Tx);
            if (transform.isIdentity()) {
                transform = null;
            }
        }
        invalidate();
    }

    /**
     * Composes an AffineTransform with the
     * current transform in this <code>Graphix2D</code> with a 
     * pre-concatenation of a translation transform.
     */
    @Override
    public void translate(double tx, double ty) {
        // A zero offset neither creates a transform nor invalidates.
        if (tx != 0.0 || ty != 0.0) {
            if (transform == null) {
                transform = new AffineTransform();
            }
            transform.translate(tx, ty);
            invalidate();
        }
    }

    /**
     * Translates the origin of the graphics content to the
     * point (tx,&nbsp;ty).
     */
    @Override
    public void translate(int tx, int ty) {
        // A zero offset neither creates a transform nor invalidates.
        if (tx != 0 || ty != 0) {
            if (transform == null) {
                transform = new AffineTransform();
            }
            transform.translate(tx, ty);
            invalidate();
        }
    }

    /**
     * Every change to shared state clears all four flags, so the next operation of each kind
     * copies the complete state into its pipe again.
     */
    private void invalidate() {
        imageValid = false;
        textValid = false;
        fillValid = false;
        drawValid = false;
    }

    private void invalidateDraw() {
        drawValid = false;
    }

    private void invalidateFill() {
        fillValid = false;
    }

    private void invalidateText() {
        textValid = false;
    }

    private void invalidateImage() {
        imageValid = false;
    }

    /**
     * Picks the draw pipe in this order: any non-null transform selects the transforming pipe,
     * whatever the antialiasing or alpha. Without a transform, antialiasing on selects the
     * antialiasing pipe. Otherwise a paint without a color, or XOR mode, selects the generic pipe,
     * and else the color's alpha decides, with 255 selecting the opaque pipe and anything lower
     * the translucent one. The chosen pipe then receives the full state.
     */
    private void validateDraw() {
        if (!drawValid) {
            if (transform == null) {
                // The comparison uses ==, which works because the RenderingHints values are shared
                // constants.
                if (hints.get(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON) {
                    drawTarget = antialiasingDrawPipe;
                } else {
                    drawTarget = (color == null || xor != null) ? genericDrawPipe : (color.getAlpha() == 255) ? opaqueDrawPipe : translucentDrawPipe;
                }
            } else {
                drawTarget = opaqueTransformingDrawPipe;
            }

            validate(drawTarget);
            drawValid = true;
        }
    }

    /**
     * Picks the fill pipe like validateDraw, but antialiasing is not consulted.
     */
    private void validateFill() {
        if (!fillValid) {
            if (transform == null) {
                fillTarget = (color == null || xor != null) ? genericFillPipe : (color.getAlpha() == 255) ? opaqueFillPipe : translucentFillPipe;
            } else {
                fillTarget = opaqueTransformingFillPipe;
            }
            validate(fillTarget);
            fillValid = true;
        }
    }

    private void validateImage() {
        if (!imageValid) {
            imageTarget = genericImagePipe;

            validate(imageTarget);
            imageValid = true;
        }
    }

    private void validateText() {
        if (!textValid) {
            textTarget = genericTextPipe;

            validate(textTarget);
            textValid = true;
        }
    }

    /**
     * Copies the current graphics state to the specified target.
     */
    private void validate(Graphics2D target) {
        // Color and paint are copied only when non-null. setColor clears paint and setPaint clears
        // color, so usually only one of them is pushed.
        if (color != null) {
            target.setColor(color);
        }
        target.setTransform(identityTransform);
        target.setClip(clip);
        if (paint != null) {
            target.setPaint(paint);
        }
        if (font != null) {
            target.setFont(font);
        }
        // A null transform stands for identity here. The shared identityTransform is passed in its
        // place.
        target.setTransform((transform == null) ? identityTransform : transform);
        target.setComposite(composite);
        if (xor != null) {
            target.setXORMode(xor);
        }
        target.setBackground(background);
        target.setStroke(stroke);
    }

    /**
     * Draw and fill share one instance per pipe kind. Validating the draw target therefore also
     * updates the fill target's state when both pick the same kind. All generic pipes are the
     * single backend passed in.
     */
    private void initPipes(Graphics2D genericPipe) {
        opaqueDrawPipe
                = opaqueFillPipe
                = new OpaquePipe(image, genericPipe);
        translucentDrawPipe
                = translucentFillPipe
                = new TranslucentPipe(image, genericPipe);
        antialiasingDrawPipe
                = antialiasingFillPipe
                = new AntialiasingPipe(image, genericPipe);

        opaqueTransformingDrawPipe
                = opaqueTransformingFillPipe
                = new OpaqueTransformingPipe(image);

        genericImagePipe = genericPipe;
        genericFillPipe = genericPipe;
        genericTextPipe = genericPipe;
        genericDrawPipe = genericPipe;
    }

    /**
     * Flushes all pending operations of the current targets to the image.
     */
    public void flush() {
        // Only targets that are Pipe instances are flushed, and the others are skipped. Draw and
        // fill often share one instance, which is then flushed twice.
        if (drawTarget instanceof Pipe) {
            ((Pipe) drawTarget).flush();
        }
        if (fillTarget instanceof Pipe) {
            ((Pipe) fillTarget).flush();
        }
        if (imageTarget instanceof Pipe) {
            ((Pipe) imageTarget).flush();
        }
        if (textTarget instanceof Pipe) {
            ((Pipe) textTarget).flush();
        }
    }
}
