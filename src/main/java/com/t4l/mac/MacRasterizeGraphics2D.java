/*
 * Graphics2D that sends drawing to a delegate context, buffering some of it in layers. Outline
 * draws, most fills and copyArea open a layer; the layer's bounds come from the peek pass's
 * recorded list, and each new layer takes the next entry in that list. Text calls and finish
 * commit the open layer to the delegate. Images and plain-color rectangle fills go straight to the
 * delegate when no layer is open. State setters update both this object's graphic context and the
 * delegate. Copies made by create() share the layer slot, the counter and the peek object.
 */
package com.t4l.mac;

import com.t4l.awt.AffineTransformUtils;

import java.awt.Color;
import java.awt.Composite;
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
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * Instead of just passing the graphics drawing methods to the delegate
 * graphics context, this implementation manages layers of buffered 
 * images and only paints the delegate context when it cannot escape
 * the job of drawing the layer.
 * 
 * The MacPeekGraphics2D is used to do a first pass and to anticipate 
 * the number of images that have to be rendered.
 */

public class MacRasterizeGraphics2D extends AbstractGraphics2D {

    /**
     * Supplies layer bounds through peek.layers and the image list peek.images, which prepLayer
     * reads and appends to; copies share the same instance.
     */
    MacPeekGraphics2D peek;
    /**
     * A one-element array, so every copy from create() sees and replaces the same open layer; null
     * means no layer is open.
     */
    Layer[] layer = new Layer[1];
    /**
     * Index of the next peek entry to open; it only grows, so layers must be opened in the order
     * the peek pass recorded them.
     */
    int[] layerCtr = { 0 };
    /**
     * Per instance: once dispose sets it, drawing calls return early without touching the shared
     * layers.
     */
    boolean disposed = false;
    Graphics2D delegate;
    
    /**
     * The delegate's starting clip in device space, used for every layer commit, including those
     * from copies, whatever the clip is later set to.
     */
    final Shape originalClipping;

    protected MacRasterizeGraphics2D( 
        Graphics2D delegate, 
        MacPeekGraphics2D peek
    ) {
        super(false);

        this.gc = new GraphicContext();
        this.delegate = delegate;
        this.peek = peek;
        
        // set default values from the delegate
        setPaint( delegate.getPaint() );
        // Each setter also writes the same value back to the delegate, which leaves the delegate
        // as it was while loading the graphic context.
        setTransform( delegate.getTransform() );
        setComposite( delegate.getComposite() );
        setClip( delegate.getClip() );

        originalClipping = transform( 
            delegate.getTransform(), delegate.getClip()
        );
    }
    
    /**
     * Maps shape through t; a rectangle under a transform with no rotation or shear stays a
     * Rectangle2D rather than becoming a general path.
     */
    public static Shape transform( AffineTransform t, Shape shape ) {
        if ( shape instanceof Rectangle2D ) {
            Rectangle2D r = (Rectangle2D) shape;
            double[] d = new double[6];
            t.getMatrix( d );
            // 0 == m00
            // 1 == m10
            // 2 == m01
            // 3 == m11
            // 4 == m02
            // 5 == m12
            if ( 
                Math.abs( d[1] ) < 0.0001 && Math.abs( d[2] ) < 0.0001
            ) {
                // Off-diagonal terms below 0.0001 count as zero. Example: with m00=m11=2 and
                // m02=m12=10, rect (1,1,3,4) maps its corners to (12,12), (18,12) and (12,20),
                // giving (12,12,6,8).
                Point2D p1 = new Point2D.Double( r.getX(), r.getY() );
                Point2D p2 = new Point2D.Double( r.getX()+r.getWidth(), r.getY() );
                Point2D p3 = new Point2D.Double( r.getX(), r.getY()+r.getHeight() );
                t.transform( p1, p1 );
                t.transform( p2, p2 );
                t.transform( p3, p3 );
                return new Rectangle2D.Double( 
                    p1.getX(), p1.getY(), p2.getX()-p1.getX(), p3.getY()-p1.getY()
                );
            }
        }
        // Non-rectangles, and rotated or sheared rectangles, become a general transformed shape.
        return t.createTransformedShape( shape );
    }

    /**
     * The copy shares peek, the layer slot, the counter and the original clip with g, but gets its
     * own delegate copy and its own disposed flag.
     */
    private MacRasterizeGraphics2D( MacRasterizeGraphics2D g ) {
        super(g);
        delegate = (Graphics2D) g.delegate.create();
        peek = g.peek;
        layer = g.layer;
        layerCtr = g.layerCtr;
        originalClipping = g.originalClipping;
    }

    /**
     * Does nothing while a layer is open. Otherwise the bounds come from the peek entry at
     * layerCtr; an image already stored at that index is reused, else a new Layer is made and its
     * image appended so a later pass with the same peek finds it.
     */
    private void prepLayer() {
        if ( layer[0] != null ) return;
        
        Rectangle r = (Rectangle) peek.layers.get( layerCtr[0] );
        if ( peek.images.size() > layerCtr[0] ) {
        	layer[0] = new Layer( r, (BufferedImage) peek.images.get( layerCtr[0] ) );
        } else {
        	layer[0] = new Layer( r );
        	peek.images.add( layer[0].bi );
        }

        // Advances only when a layer is opened, so each opened layer consumes exactly one peek
        // entry.
        layerCtr[0]++;
    }

    public void draw( Shape s ) { 
    	if ( disposed ) return;
        prepLayer();
        layer[0].draw( this, s );
    }

	public void drawRenderableImage( RenderableImage i, AffineTransform t ) { 
		if ( disposed ) return;
        // With no open layer the image goes straight to the delegate; with one open it joins the
        // layer, so it stays above the shapes drawn into that layer before it.
        if ( layer[0] == null ) {
        	delegate.drawRenderableImage( i, t );
        } else {
        	layer[0].drawRenderableImage( this, i, t );
        }
    }

    public void drawRenderedImage( RenderedImage i, AffineTransform t ) { 
		if ( disposed ) return;
        if ( layer[0] == null ) {
        	delegate.drawRenderedImage( i, t );
        } else {
        	layer[0].drawRenderedImage( this, i, t );
        }
    }

	/**
	 * Must follow the last drawing call, or a layer still open is never committed to the delegate.
	 */
	public void finish() {
		wrapLayer();
	}

    private void wrapLayer() {
        // Commits clipped to originalClipping, then clears the slot so the next layered draw opens
        // the next peek entry.
        if ( layer[0] != null ) layer[0].commit( delegate, originalClipping );
        layer[0] = null;
    }

	public void drawGlyphVector( GlyphVector g, float x, float y ) { 
		if ( disposed ) return;
    	// Text is never layered: the open layer is committed first, so shapes drawn earlier land
    	// beneath the text on the delegate.
    	wrapLayer();
        delegate.drawGlyphVector( g, x, y );
    }

    public void drawString( AttributedCharacterIterator aci, float x, float y ) { 
		if ( disposed ) return;
        wrapLayer();
        delegate.drawString( aci, x, y );
    }

    public void drawString( String s, float x, float y ) { 
		if ( disposed ) return;
        wrapLayer();
        delegate.drawString( s, x, y );
    }

    /**
     * Static cache of 1x1 images, one per plain color, shared by every instance; Hashtable
     * synchronizes access and entries are never removed.
     */
    static Hashtable<Color,BufferedImage> colors = new Hashtable<Color,BufferedImage>();

    public void fill( Shape s ) { 
    	if ( disposed ) return;
        // getClass().equals excludes subclasses of Color, so only plain Color paints take this
        // path; rectangles filled this way do not open a layer.
        if ( s instanceof Rectangle2D && getPaint().getClass().equals( Color.class ) ) {
            Color c = (Color) getPaint();
            Rectangle2D r = (Rectangle2D) s;
            BufferedImage bi = colors.get(c);
            if ( bi == null ) {
                bi = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
                Graphics2D g2 = bi.createGraphics();
                g2.setColor( c );
                g2.fillRect( 0, 0, 1, 1 );
                g2.dispose();
                colors.put( c, bi );
            }
            // Built from the unit square and r; the cached pixel then goes through
            // drawRenderedImage, which sends it to the delegate or to the open layer.
            AffineTransform t = AffineTransformUtils.createTransform( 
                new Rectangle( 0, 0, 1, 1 ),
                r
            );
            drawRenderedImage( bi, t );
            return;
        }
        // Any other fill is drawn in a layer, opening one if needed.
        prepLayer();
        layer[0].fill( this, s );
    }
    
    public GraphicsConfiguration getDeviceConfiguration() {
        return delegate.getDeviceConfiguration();
    }

    public void copyArea( int x, int y, int w, int h, int dx, int dy ) {
    	if ( disposed ) return;
        prepLayer();
        layer[0].copyArea( this, x, y, w, h, dx, dy );
    }

    public Graphics create() {
        return new MacRasterizeGraphics2D( this );
    }

    public void dispose() {
    	// Only sets the flag; shared layer state is left for finish to commit.
    	disposed = true;
    }

    public boolean drawImage( Image i, int x, int y, ImageObserver obs ) {
		// After dispose the image is reported as fully drawn.
		if ( disposed ) return true;
        if ( layer[0] == null ) {
        	return delegate.drawImage( i, x, y, obs );
        } else {
        	return layer[0].drawImage( this, i, x, y, obs );
        }
    }

    public boolean drawImage( Image i, int x, int y, int w, int h, ImageObserver obs ) {
		if ( disposed ) return true;
		if ( layer[0] == null ) {
        	return delegate.drawImage( i, x, y, w, h, obs );
        } else {
        	return layer[0].drawImage( this, i, x, y, w, h, obs );
        }
    }

    public FontMetrics getFontMetrics( Font f ) {
        return delegate.getFontMetrics( f );
    }

    public void setXORMode( Color c ) {
        // Every call fails, so callers cannot use XOR mode with this context.
        throw new RuntimeException( "XORMode is not supported." );
    }
    
    public void clearRect( int x, int y, int width, int height ) {
        // From here on each change goes both to the inherited graphic context and to the delegate,
        // because drawing may go into a layer through this object or straight to the delegate.
        super.clearRect( x, y, width, height );
        delegate.clearRect( x, y, width, height );
    }
    
    public void clip( Shape s ) {
        super.clip( s );
        delegate.clip( s );
    }
    
    public void clipRect( int x, int y, int width, int height) {
        super.clipRect( x, y, width, height );
        delegate.clipRect( x, y, width, height );
    }
    
    public void rotate( double theta, double x, double y) {
        super.rotate( theta, x, y );
        delegate.rotate( theta, x, y );
    }
    
    public void rotate( double theta ) {
        super.rotate( theta );
        delegate.rotate( theta );
    }
    
    public void scale( double sx, double sy ) {
        super.scale( sx, sy );
        delegate.scale( sx, sy );
    }
    
    public void setBackground( Color color ) {
        super.setBackground( color );
        delegate.setBackground( color );
    }
    
    public void setClip( int x, int y, int width, int height ) {
        super.setClip( x, y, width, height );
        delegate.setClip( x, y, width, height );
    }
    
    public void setClip( Shape clip ) {
        super.setClip( clip );
        delegate.setClip( clip );
    }
    
    public void setColor( Color c ) {
        super.setColor( c );
        delegate.setColor( c );
    }
    
    public void setComposite( Composite comp ) {
        super.setComposite( comp );
        delegate.setComposite( comp );
    }
    
    public void setFont( Font font ) {
        super.setFont( font );
        delegate.setFont( font );
    }

    public void setPaint( Paint paint ) {
        super.setPaint( paint );
        delegate.setPaint( paint );
    }
    
    public void setPaintMode() {
        super.setPaintMode();
        delegate.setPaintMode();
    }
    
    public void setRenderingHint( RenderingHints.Key hintKey, Object hintValue ) {
        super.setRenderingHint( hintKey, hintValue );
        delegate.setRenderingHint( hintKey, hintValue );
    }
    
    public void setRenderingHints( Map hints ) {
        super.setRenderingHints( hints );
        delegate.setRenderingHints( hints );
    }
    
    public void setStroke( Stroke s ) {
        super.setStroke( s );
        delegate.setStroke( s );
    }

    public void setTransform( AffineTransform Tx ) {
        super.setTransform( Tx );
        delegate.setTransform( Tx );
    }
    
    public void shear( double shx, double shy ) {
        super.shear( shx, shy );
        delegate.shear( shx, shy );
    }
    
    public void transform( AffineTransform Tx ) {
        super.transform( Tx );
        delegate.transform( Tx );
    }
    
    public void translate( double tx, double ty ) {
        super.translate( tx, ty );
        delegate.translate( tx, ty );
    }
    
    public void translate( int x, int y) {
        super.translate( x, y );
        delegate.translate( x, y );
    }

}
