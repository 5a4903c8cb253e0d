package com.t4l.awt;

import com.t4l.geom.SerializablePoint2D;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

/**
 * Fills an area with a paint whose colors change with the angle around a
 * center Point2D, starting at an initial angle.
 */

public class AngularGradientPaint implements Paint, Serializable{
    private static final long serialVersionUID = 1L;
    AffineTransform transform;
    private final Rectangle2D.Float gradientBounds;

    /**
     * The point on the gradient circle where the initial angle starts at, or null
     * if not applicable
     * treat this as read only
     * */

    SerializablePoint2D point2 ;
    int transparency ;
    Color[] colors ;
    float[] intervals ;
    float initialAngle ;

    /**
     * Returns a copy, so callers cannot change this paint's transform.
     */
    public AffineTransform getTransform(){
        return new AffineTransform(this.transform);
    }
    public Point2D getCenter(){
        Point2D p = new Point2D.Float();
        p.setLocation(this.gradientBounds.getCenterX(), this.gradientBounds.getCenterY());
        return p;
    }

    public Rectangle2D getBounds(){
        return (Rectangle2D) this.gradientBounds.clone() ;
    }
    
    /**
     * When no second point was stored, one is made 100 units from the center along the initial
     * angle.
     */
    public Point2D getPoint2() {
        Point2D p = new Point2D.Float();
        if(this.point2 != null){
        	p.setLocation(this.point2);
        }else{
        	Point2D c = getCenter();
        	p.setLocation(c.getX()+100*Math.cos(initialAngle), c.getY()+100*Math.sin(initialAngle));
        }
        return p;
    }

    public AngularGradientPaint deriveAngularGradientPaint(Point2D newCenter, Point2D newPoint2){
        return new AngularGradientPaint(newCenter, newPoint2,  
                this.colors, this.intervals, this.transform);
    }
    public AngularGradientPaint deriveAngularGradientPaint(Color[] newColors){
    	return new AngularGradientPaint(this.getCenter(), this.getPoint2(),  
    			newColors, this.intervals, this.transform);
    }

    @Override public String toString() {
        return "AngularGradientPaint[ center=" + this.getCenter() + " point2=" +this.getPoint2()+" transform="+getTransform()+ "]";
    }

	/**
	 * The offset is given in device space. When the paint has a non-identity transform, the offset
	 * is mapped through the inverse of its linear part (translation is ignored) so that the center
	 * moves by (dx, dy) on screen. A non-invertible transform throws a RuntimeException.
	 */
	public AngularGradientPaint  translate( double dx, double dy){
		if(!transform.isIdentity()){
			double oldDX = dx;
			double oldDY = dy;
			double d[] = new double[6];
			AffineTransform t = transform;
			try{
				t = t.createInverse();
			}catch(java.awt.geom.NoninvertibleTransformException e){
				throw new RuntimeException(e.getLocalizedMessage());
			}
			t.getMatrix(d);
			dx = oldDX*d[0]+oldDY*d[2];
			dy = oldDX*d[1]+oldDY*d[3];
		}
        Point2D center = getCenter();
        Point2D p2 = getPoint2();
        center.setLocation(center.getX()+dx, center.getY()+dy);
        p2.setLocation(p2.getX()+dx, p2.getY()+dy);
		return this.deriveAngularGradientPaint(center, p2);
	}
  public Color[] getColors() {
       Color[] colors = new Color[this.colors.length];
       System.arraycopy(this.colors, 0, colors, 0, this.colors.length);
       return colors;
   }
  public float[] getIntervals() {
       float[] intervals = new float[this.intervals.length];
       System.arraycopy(this.intervals, 0, intervals, 0, this.intervals.length);
       return intervals;
   }

	public AngularGradientPaint(Point2D center, Point2D p2, Color colors[], float I[]) {
		this(center, p2, colors, I, null);
	}
	/**
	 * Constructs an AngularGradientPaint
	 * @param center the center from where the color starts from
	 * @param p2 a point that the gradient passes through at the initial angle
	 * @param colors array of colors to use in the gradient
	 * @param I array of intervals where to place transition between colors; it should have size colors.length-1
	 * @throws IllegalArgumentException if colors.length!=I.length+1, or if you use intervals <= 0.
	 */
	public AngularGradientPaint(Point2D center, Point2D p2,
			Color colors[], float I[], AffineTransform transform) {
		// The atan2 angle is negated, and the constructor below then lifts it into [0, 2π).
		// Example: p2 straight above the center (dy < 0, dx = 0) gives atan2 = -π/2, which becomes
		// +π/2.
		this(center, colors, I, -(float)Math.atan2((p2.getY() - center.getY()), (p2.getX() - center.getX())), transform);
        this.point2 = new SerializablePoint2D(new Point2D.Float());
        this.point2.setLocation(p2);
	}


	public AngularGradientPaint(Point2D center, Color colors[], float I[], float initialParam ) {
		this(center, colors, I, initialParam, null);
	}
	/**
	 * Constructs an AngularGradientPaint
	 * @param center the center from where the color starts from
	 * @param initialParam the angle where the gradient starts
	 * @param colors array of colors to use in the gradient
	 * @param I array of intervals where to place transition between colors; it should have size colors.length-1
	 * @throws IllegalArgumentException if colors.length!=I.length+1, or if you use intervals <= 0.
	 */
	public AngularGradientPaint(Point2D center,
			Color colors[], float I[], float initialParam, AffineTransform transform) {
		if (transform == null)
			this.transform = new AffineTransform();
		else
			this.transform = new AffineTransform(transform);
		if (center == null)
			throw new IllegalArgumentException("center==null");
		if (colors == null)
			throw new IllegalArgumentException("colors==null");
		if (I == null)
			throw new IllegalArgumentException("I==null");
		if (colors.length < 2)
			throw new IllegalArgumentException("colors.length<2");
		if (colors.length != I.length + 1)
			throw new IllegalArgumentException("colors.length!=I.length+1");

		// The gradient bounds are a fixed 40x40 box around the center; only the center of that box
		// is used elsewhere in this class.
		Rectangle2D rect = new Rectangle2D.Double(center.getX()-20, center.getY()-20, 40, 40);
		gradientBounds = new Rectangle2D.Float();
        gradientBounds.setRect((float)rect.getX(), (float)rect.getY(), (float)rect.getWidth(), (float)rect.getHeight());
		
		// make local copies of arrays
		this.colors = new Color[colors.length];
		System.arraycopy(colors, 0, this.colors, 0, colors.length);
		float[] Iloc = new float[I.length];
		System.arraycopy(I, 0, Iloc, 0, I.length);
		I = Iloc;
		// normalize I
		float sum = 0; // sum of I
		for (int i = 0; i < I.length; i++) {
			if (I[i] <= 0)
				throw new IllegalArgumentException(
						"Cannot use negative or null interval: " + I[i]);
			sum += I[i];
		}
		// Intervals are scaled to sum to 1. Example: {1, 3} becomes {0.25, 0.75}.
		for (int i = 0; i < I.length; i++)
			I[i] /= sum;
		this.intervals = I;
		// compute the transparency
		boolean opaque = true;
		// The paint counts as OPAQUE only when every color has alpha 255; a single translucent
		// color makes it TRANSLUCENT.
		for (int i = 0; i < this.colors.length; i++) {
			opaque = opaque && (this.colors[i].getAlpha() == 255);
		}
		if (opaque) {
			this.transparency = OPAQUE;
		} else {
			this.transparency = TRANSLUCENT;
		}
		  //normalize angle to be positive
        while (initialParam < 0){
            initialParam += (float) (Math.PI*2);
        }
        this.initialAngle = initialParam ;
	}

	public float getInitialAngle(){
		return this.initialAngle ;
	}

	/**
	 * These cache the last context built. They are not synchronized, and the same context object
	 * is returned to every caller while the transform and antialias setting stay unchanged.
	 */
	transient AngularGradientPaintContext lastContext = null ;
	transient AffineTransform lastTransform = null ;
    boolean lastAntialias = false ;
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
			Rectangle2D userBounds, AffineTransform transform, RenderingHints hints) {
		AffineTransform t;
		if (transform == null)
			t = new AffineTransform();
		else
			t = new AffineTransform(transform);
		// This paint's own transform is applied after the device transform, so gradient space maps
		// through both.
		t.concatenate(this.transform); 
		boolean antialias;
        // Antialiasing defaults to on. Only the first hint found in the order antialiasing, color
        // rendering, rendering decides it, and a DEFAULT value also counts as on.
        if (hints != null ){
    		if (hints.containsKey(RenderingHints.KEY_ANTIALIASING)){
    			antialias = hints.get(RenderingHints.KEY_ANTIALIASING).equals(
    					RenderingHints.VALUE_ANTIALIAS_ON) || hints.get(RenderingHints.KEY_ANTIALIASING).equals(
						RenderingHints.VALUE_ANTIALIAS_DEFAULT);
    		}else if (hints.containsKey(RenderingHints.KEY_COLOR_RENDERING)){
    			antialias = hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(
    					RenderingHints.VALUE_COLOR_RENDER_QUALITY) || hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(
						RenderingHints.VALUE_COLOR_RENDER_DEFAULT);            
    		}else if (hints.containsKey(RenderingHints.KEY_RENDERING)){
    			antialias = hints.get(RenderingHints.KEY_RENDERING).equals(
    					RenderingHints.VALUE_RENDER_QUALITY) || hints.get(RenderingHints.KEY_RENDERING).equals(
						RenderingHints.VALUE_RENDER_DEFAULT) ;                
    		}else{
    			antialias = true;
    		}
        }else{
        	antialias = true;
        }

		try {
			//we try to cache the context if the last context was the same referring
			// to the same angular paint and transform
			
			if(this.lastContext == null || this.lastTransform == null 
					|| !this.lastTransform.equals(t) || this.lastAntialias != antialias){
				this.lastTransform = new AffineTransform(t);
				this.lastAntialias = antialias ;
				this.lastContext = new AngularGradientPaintContext(this.gradientBounds, this.colors,
					this.intervals, t, this.initialAngle, antialias);
			}
			return this.lastContext ;
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("transform should be invertible: "
					+ transform.toString());
		}
	}
	public int getTransparency() {
		return this.transparency;
	}

}
