package com.t4l.image;

import com.t4l.Closet;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

public class WarpImageOp implements java.awt.image.BufferedImageOp  {
	int quality=QUALITY_BEST;
	PerspectiveTransform pt;
	public static final int 
		QUALITY_BEST=0,
		QUALITY_HIGH=1,
		QUALITY_GOOD=2,
		QUALITY_BAD=3,
		QUALITY_DEBUG=4;

    public WarpImageOp(PerspectiveTransform pt) {
		// Cloning means later changes to the caller's transform do not alter this op.
		this.pt=(PerspectiveTransform)pt.clone();
		// The transform must be invertible because getBounds2D uses its inverse.
		if(pt.getDeterminant()==0)
			throw new RuntimeException("This matrix is noninvertible: "+pt);
    }
	public String toString(){
		// Any value not matched below prints as QUALITY_BAD.
		String q="QUALITY_BAD";
		if(quality==QUALITY_BEST) q="QUALITY_BEST";
		if(quality==QUALITY_DEBUG) q="QUALITY_DEBUG";
		if(quality==QUALITY_GOOD) q="QUALITY_GOOD";
		if(quality==QUALITY_HIGH) q="QUALITY_HIGH";

		return "WarpImageOp[ quality="+q+", "+pt+"]";
	}
	/**
	 * Ignores translation terms except through the shear and projective checks. Scale is compared
	 * after dividing by m22, so a uniform multiple of the identity still counts.
	 */
	public boolean isIdentity(){
		double d[][]=pt.getMatrix(new double[3][3]);
		if(Math.abs(d[0][2])>.0001) return false;
		if(Math.abs(d[1][2])>.0001) return false;
		if(Math.abs(d[2][0])>.0001) return false;
		if(Math.abs(d[2][1])>.0001) return false;
		if(Math.abs(d[1][0])>.0001) return false;
		if(Math.abs(d[0][1])>.0001) return false;
		double z=d[2][2];
		if(Math.abs(d[0][0]/z-1)>.0001) return false;
		if(Math.abs(d[1][1]/z-1)>.0001) return false;
		return true;
	}
	/** Returns true if this warp is solely a translation */
	public boolean isOnlyTranslation(){
		double d[][]=pt.getMatrix(new double[3][3]);
		// Diagonal entries are normalised by m22 because a perspective matrix is only defined up
		// to scale.
		if(Math.abs(1-d[0][0]/d[2][2])>.00001) return false;
		if(Math.abs(d[0][1])>.00001) return false;
		if(Math.abs(d[1][0])>.00001) return false;
		if(Math.abs(1-d[1][1]/d[2][2])>.00001) return false;
		if(Math.abs(d[2][0])>.00001) return false;
		if(Math.abs(d[2][1])>.00001) return false;
		return true;
	}
	/** Returns the X component of the translation (or 0 if there's no translation)*/
	public double getDX(){
		double d[][]=pt.getMatrix(new double[3][3]);
		return d[0][2];
	}
	/** Returns the Y component of the translation (or 0 if there's no translation) */
	public double getDY(){
		double d[][]=pt.getMatrix(new double[3][3]);
		return d[1][2];
	}
	/**
	 * Sets the quality of the transform operation used by the filter function.  There are five possible values:
	 * <DL><DT>QUALITY_BEST<DD>Best quality transform.  Uses cubic B-spline interpolation over a 4x4 area of the source image. Slowest transform.
	 * <DT>QUALITY_HIGH<DD> Averages the horizontal and vertical neighbours around the source pixel. Fairly fast, good quality
	 * <DT>QUALITY_GOOD<DD> No interpolation, the nearest source pixel is used. Fast
	 * <DT>QUALITY_BAD<DD> No interpolation, just 2x2 block for each pixel.  Fastest 
	 * <DT>QUALITY_DEBUG<DD> Every pixel is transformed individually and the rounded source pixel is used.
	 * </DL>
	 * @return Returns true if changing the quality caused any change, false otherwise.
	 **/
	public boolean setQuality(int q){
		if(q!=QUALITY_BEST && q!=QUALITY_HIGH &&
			q!=QUALITY_GOOD && q!=QUALITY_BAD 
			&& q!=QUALITY_DEBUG)
			throw new IllegalArgumentException("Illegal quality value.  This should be QUALITY_BEST, QUALITY_HIGH, QUALITY_GOOD, QUALITY_BAD,"+
				" or QUALITY_DEBUG.");
		// Setting the current value again is allowed and reports no change.
		if(q==quality) return false;
		quality=q;
		return true;
	}
	/** Returns the value passed to setQuality */
	public int getQuality(){
		return quality;
	}


	/**
	 * Uniform cubic B-spline kernel built from truncated cubes, so no recursion is needed. Support
	 * is -2 to 2 and the value at 0 is 4/6. Only positive parts of (x+2), (x+1), x and (x-1)
	 * count, which makes the result zero for x <= -2.
	 */
	private static double cubicBSplineWeight(double x){
		//non-recursive!
		double t=0;
		double t2;
		t2=x+2; if(t2<0) t2=0; t2=t2*t2*t2; t+=t2;
		t2=x+1; if(t2<0) t2=0; t2=-4*t2*t2*t2; t+=t2;
		t2=x; if(t2<0) t2=0; t2=6*t2*t2*t2; t+=t2;
		t2=x-1; if(t2<0) t2=0; t2=-4*t2*t2*t2; t+=t2;
		return t/6;
	}
	/**
	 * Kernel sampled at 32 steps per unit over x in [-3, 3), so entry a holds the weight at
	 * a/32-3. For example, entry 88 holds the weight at -0.25.
	 */
	private static double rLUT[]=new double[192];
	static { 
		for(int a=0;a<192;a++){
			rLUT[a]=cubicBSplineWeight(a/32.0-3);
		}
	}
	/**
	* Transforms the image at srcImage[srcOffset] with the transform matrix and puts the result in destImage
	* The resulting image will be the size of the destImage, meaning that you may want to have a larger destImage
	* than source image to get meaningful results.
	* @param pt The transform to use
	* @param quality One of the QUALITY constants
	* @param srcImage The source pixels
	* @param srcW The width of the source image
	* @param srcH The height of the source image
	* <br>Note that any parts of the new image that aren't covered by the old one will be filled with zeros
	*/

	public static void transformImage( PerspectiveTransform pt, int quality, int srcImage[], int srcOffset, int srcW, int srcH,
					int destImage[], int destOffset, int dstW,int dstH){
		double matrix[][]=pt.getMatrix(new double[3][3]);
		double m00, m01, m02,
   				m10, m11, m12,
   				m20, m21, m22;

		 m00 = matrix[0][0];
   		 m01 = matrix[0][1];
   		 m02 = matrix[0][2];

   		 m10 = matrix[1][0];
   		 m11 = matrix[1][1];
   		 m12 = matrix[1][2];

   		 m20 = matrix[2][0];
  		 m21 = matrix[2][1];
   		 m22 = matrix[2][2];
		// The per-pixel path is used for QUALITY_DEBUG and also whenever the warp debug mask is
		// active, whatever quality was requested. It rounds to the nearest source pixel instead of
		// truncating.
		if(quality==QUALITY_DEBUG || Debugger.Mask.WARP_IMAGE.isActive() ){
			Point2D p=new Point2D.Double();
			Point2D p2=new Point2D.Double();
			for(int y=0;y<dstH;y++) for(int x=0;x<dstW;x++){
				p.setLocation(x,y);
				pt.transform(p,p2);
				int x2=(int)(p2.getX()+.5);
				int y2=(int)(p2.getY()+.5);
				// Pixels that map outside the source are written as fully transparent zero.
				if(x2>=0 && x2<srcW && y2>=0 && y2<srcH){
					destImage[destOffset+y*dstW+x]=srcImage[srcOffset+y2*srcW+x2];
				}else{
					destImage[destOffset+y*dstW+x]=0x00000000;
				}
			}
		}else if(quality==QUALITY_BEST){
			//This could _really_ be optimized, as this doesn't use the symmetry of the kernel
			//The 3.0 constants shift the kernel positions into the lookup table's range
			for(int y=0;y<dstH;y++){
				// pt maps destination pixels to source pixels. These terms hold the parts that
				// depend only on y, so the inner loop adds only the x terms before the perspective
				// divide by j.
				double k1=m21*y+m22;
				double k2=m01*y+m02;
				double k3=m11*y+m12;
				int offset1=y*dstW+destOffset;
				//Determine which values are offset by the translation
				int initX=0;
				int lastX=dstW;
				if( initX<0 || initX>dstW) initX=0;
				if( lastX>dstW || lastX<0) lastX=dstW;
				if(initX+offset1<destImage.length) 
					for(int x=0;x<initX;x++)
						destImage[offset1+x]=0;
				else initX=0;
				for(int x=initX;x<lastX;x++){
					// Source position = ((m00*x+m01*y+m02)/j, (m10*x+m11*y+m12)/j), with j =
					// m20*x+m21*y+m22.
					double j=m20*x+k1;
					double x2=(m00*x+k2)/j;
					double y2=(m10*x+k3)/j;
					int x3=(int)(x2);
					int y3=(int)(y2);
					double dx=x2-x3;
					double dy=y2-y3;
					double sr=0.0,sg=0.0,sb=0.0, sa=0;
					double weightTotal=0;
					for(int dsx=-1;dsx<=2;dsx++){
						for(int dsy=-1;dsy<=2;dsy++){
							int sx=x3+dsx;
							int sy=y3+dsy;
							// -1 means "read alpha from the pixel". A clamped coordinate forces
							// alpha 0, so edge pixels supply colour but no coverage.
							int sourceA=-1;// 0/0xff for outside of image
							if(sx<0){ sx=0; sourceA=0; }
							else if(sx>=srcW){ sx=srcW-1; sourceA=0; }
							if(sy<0){ sy=0; sourceA=0; }
							else if(sy>=srcH){ sy=srcH-1; sourceA=0; }
							int xy=sy*srcW+sx+srcOffset;
							if(sourceA==-1) sourceA=(srcImage[xy]>>24) & 0xff;
							int sourceR=(srcImage[xy]>>16) & 0xff;
							int sourceG=(srcImage[xy]>>8)  & 0xff;
							int sourceB=(srcImage[xy]>>0)  & 0xff;
							// The +3.0 moves the kernel offset into the table's range. With dsx=0
							// and dx=0.25, the index is (0-0.25+3)*32 = 88, the weight at -0.25.
							// Since dsx runs from -1 to 2 and dx is in [0,1), indices stay between
							// 32 and 160.
							double w=rLUT[(int)((dsx-dx+3.0)*32)]*rLUT[(int)((dy-dsy+3.0)*32)];

							double sFactor=sourceA/255.0;
							//Colors are weighted by their alpha so transparent samples don't contribute
							sa+=w*sourceA;
							// Colour is premultiplied by alpha here and divided by the
							// alpha-weighted total below, so fully transparent neighbours add no
							// colour.
							sr+=w*sourceR*sFactor;
							sg+=w*sourceG*sFactor;
							sb+=w*sourceB*sFactor;
							weightTotal+=w*sFactor;
						}
					}
					sr/=weightTotal;
					sg/=weightTotal;
					sb/=weightTotal;
					if(sa<0) sa=0; //Cubic splines can go negative
					// Multiplying by 16777216, 65536 and 256 packs alpha, red, green and blue into
					// ARGB. This is the same as shifts of 24, 16 and 8.
					destImage[x+offset1]= ((int)sa)*16777216 + ((int)sr)*65536 + ((int)sg)*256 + ((int)sb);
				}
				for(int x=lastX;x<dstW;x++) destImage[x+offset1]=0;
			}
		} else if(quality==QUALITY_HIGH){
			for(int y=0;y<dstH;y++){
				double k1=m21*y+m22;
				double k2=m01*y+m02;
				double k3=m11*y+m12;
				int offset1=y*dstW+destOffset;
				//Determine which values are offset by the translation
				int initX=0;
				int lastX=dstW;
				if( initX<0 || initX>dstW) initX=0;
				if( lastX>dstW || lastX<0) lastX=dstW;
				if(initX+offset1<destImage.length) 
					for(int x=0;x<initX;x++)
						destImage[offset1+x]=0;
				else initX=0;
				for(int x=initX;x<lastX;x++){
					double j=m20*x+k1;
					double x2=(m00*x+k2)/j;
					double y2=(m10*x+k3)/j;
					int x3=(int)(x2);
					int y3=(int)(y2);
					double sr=0.0,sg=0.0,sb=0.0, sa=0;
					// Samples a plus-shaped set. Horizontal and vertical neighbours each weigh
					// 1/6. When dsx is 0, both samples land on the centre pixel, so the centre
					// weighs 2/6 and the six weights sum to 1.
					for(int dsx=-1;dsx<=1;dsx++){
						//Two point samples
						int sx=x3+dsx;
						int sy=y3;
						int sourceA=-1;// 0/0xff for outside of image
						if(sx<0){ sx=0; sourceA=0; }
						else if(sx>=srcW){ sx=srcW-1; sourceA=0; }
						if(sy<0){ sy=0; sourceA=0; }
						else if(sy>=srcH){ sy=srcH-1; sourceA=0; }
						int xy=sy*srcW+sx+srcOffset;
						if(sourceA==-1) sourceA=(srcImage[xy]>>24) & 0xff;
						int sourceR=(srcImage[xy]>>16) & 0xff; 
						int sourceG=(srcImage[xy]>>8)  & 0xff; 
						int sourceB=(srcImage[xy]>>0)  & 0xff; 
						// Clamped samples add alpha 0 but still add their edge colour.
						sa+=sourceA/6.0;
						sr+=sourceR/6.0;
						sg+=sourceG/6.0;
						sb+=sourceB/6.0;
						sx=x3;
						sy=y3+dsx;
						sourceA=-1;// 0/0xff for outside of image
						if(sx<0){ sx=0; sourceA=0; }
						else if(sx>=srcW){ sx=srcW-1; sourceA=0; }
						if(sy<0){ sy=0; sourceA=0; }
						else if(sy>=srcH){ sy=srcH-1; sourceA=0; }
						xy=sy*srcW+sx+srcOffset;
						if(sourceA==-1) sourceA=(srcImage[xy]>>24) & 0xff;
						sourceR=(srcImage[xy]>>16) & 0xff; 
						sourceG=(srcImage[xy]>>8)  & 0xff; 
						sourceB=(srcImage[xy]>>0)  & 0xff; 
						sa+=sourceA/6.0;
						sr+=sourceR/6.0;
						sg+=sourceG/6.0;
						sb+=sourceB/6.0;
					}
					if(sa<0) sa=0;
					destImage[x+offset1]= ((int)sa)*16777216 + ((int)sr)*65536 + ((int)sg)*256 + ((int)sb);
				}
				for(int x=lastX;x<dstW;x++) destImage[x+offset1]=0;
			}
		} else if(quality==QUALITY_GOOD){
			for(int y=0;y<dstH;y++){
				double k1=m21*y+m22;
				double k2=m01*y+m02;
				double k3=m11*y+m12;
				int offset1=y*dstW+destOffset;
				//Determine which values are offset by the translation
				int initX=0;
				int lastX=dstW;
				if( initX<0 || initX>dstW) initX=0;
				if( lastX>dstW || lastX<0) lastX=dstW;
				if(initX+offset1<destImage.length) 
					for(int x=0;x<initX;x++)
						destImage[offset1+x]=0;
				else initX=0;
				for(int x=initX;x<lastX;x++){
					double j=m20*x+k1;
					// The cast truncates toward zero, so source coordinates between -1 and 0 map
					// to column or row 0 instead of falling outside.
					int x2=(int)((m00*x+k2)/j);
					int y2=(int)((m10*x+k3)/j);
					if(x2<0 || y2<0 || y2>=srcH || x2>=srcW )
						destImage[offset1+x]=0x00 << 24;
					else
						destImage[offset1+x]=srcImage[srcOffset+y2*srcW+x2];
				}
				for(int x=lastX;x<dstW;x++) destImage[offset1+x]=0;
			}
		} else if(quality==QUALITY_BAD){
			// Steps two rows at a time. One source lookup fills a 2x2 block of the destination.
			for(int y=0;y<dstH;y+=2){
				double k1=m21*y+m22;
				double k2=m01*y+m02;
				double k3=m11*y+m12;
				int offset1=y*dstW+destOffset;
				//Determine which values are offset by the translation
				int initX=0;
				int lastX=dstW;
				if( initX<0 || initX>dstW) initX=0;
				if( lastX>dstW || lastX<0) lastX=dstW;
				if(initX+offset1<destImage.length) 
					for(int x=0;x<initX;x++)
						destImage[offset1+x]=0;
				else initX=0;
				// Even bounds keep the block origins on even columns.
				initX=initX/2*2;
				lastX=(lastX+1)/2*2;
				for(int x=initX;x<lastX;x+=2){
					double j=m20*x+k1;
					int x2=(int)((m00*x+k2)/j);
					int y2=(int)((m10*x+k3)/j);
					if(x2<0 || y2<0 || y2>=srcH || x2>=srcW )
						destImage[offset1+x]=0x00 << 24;
					else
						destImage[offset1+x]=srcImage[srcOffset+y2*srcW+x2];
					// The right and lower copies are written only while the block fits inside the
					// row and the image, so no write runs past a row or past the last line.
					if(x<dstW-1){
						//The corner case where we can't fit two pixels onto each line
						destImage[offset1+x+1]=destImage[offset1+x];
						if(y<dstH-1){ //The case where we can't put it down more than one line
							destImage[offset1+x+dstW]=destImage[offset1+x];
							destImage[offset1+x+dstW+1]=destImage[offset1+x];
						}
					}else{
						if(y<dstH-1){
							destImage[offset1+x+dstW]=destImage[offset1+x];
						}
					}
				}
				for(int x=lastX;x<dstW;x++) destImage[offset1+x]=0x00<<24;
			}
		} else throw new IllegalArgumentException("Unrecognized quality constant: "+quality);
	}

	public BufferedImage createCompatibleDestImage(BufferedImage bi,java.awt.image.ColorModel cm){
		// Pixel data is copied through int[] data elements, which holds one packed ARGB or RGB int
		// per pixel only for these two types.
		if(bi.getType()!=BufferedImage.TYPE_INT_ARGB && 
			bi.getType()!=BufferedImage.TYPE_INT_RGB)
			throw new IllegalArgumentException("The warping operation can only be performed on images of type INT_ARGB or INT_RGB. ("+bi.getType()+")");
		java.awt.Rectangle r=getBounds2D(bi).getBounds();
		return ImageUtilities.createBufferedImage(r.width,r.height,bi.getType(),true);
	}
    public BufferedImage filter(BufferedImage src,BufferedImage dst) {
		int w=src.getWidth();
		int h=src.getHeight();
		if(dst==null)
			dst=createCompatibleDestImage(src,src.getColorModel());
		//This if is to check that the src image will fit in the dst image without rudely chopping off edges
		java.awt.Rectangle r=getBounds2D(src).getBounds();
		if(dst.getWidth()<r.getWidth()) throw new IllegalArgumentException("The destination image provided had a width of "+dst.getWidth()+
				", but I needed at least "+r.width);
		if(dst.getHeight()<r.getHeight()) throw new IllegalArgumentException("The destination image provided had a height of "+dst.getHeight()+
				", but I needed at least "+r.height);
		// Both buffers come from a shared pool and are returned after the result is written back
		// to dst. They must not be used after putIntArray.
		int array1[]=Closet.getIntArray(w*h);
		src.getRaster().getDataElements(0,0,w,h,array1);
		int w2=dst.getWidth();
		int h2=dst.getHeight();
		int array2[]=Closet.getIntArray(w2*h2);
		// The destination is read first so it can be written back as a whole. Every destination
		// pixel is then overwritten by transformImage.
		dst.getRaster().getDataElements(0,0,w2,h2,array2);
        transformImage(pt,quality,array1,0,w,h,array2,0,w2,h2);
        dst.getRaster().setDataElements(0,0,w2,h2,array2);
		Closet.putIntArray(array2);
		Closet.putIntArray(array1);
		return dst;
    }
	public java.awt.Rectangle getBounds(BufferedImage src){
		return getBounds2D(src).getBounds();
	}

    /**
     * pt maps destination to source, so the destination area is found by mapping the four source
     * corners through the inverse transform and taking their bounding box.
     */
    public java.awt.geom.Rectangle2D getBounds2D(BufferedImage src) {
		try{
			Point2D p1=new Point2D.Double(0,0);
			getInversePoint2D(p1,p1);
			Rectangle2D r=new Rectangle2D.Double(p1.getX(),p1.getY(),0,0);
			p1.setLocation(src.getWidth(),0);
			getInversePoint2D(p1,p1);
			r.add(p1.getX(),p1.getY());
			p1.setLocation(0,src.getHeight());
			getInversePoint2D(p1,p1);
			r.add(p1.getX(),p1.getY());
			p1.setLocation(src.getWidth(),src.getHeight());
			getInversePoint2D(p1,p1);
			r.add(p1.getX(),p1.getY());
			return r;
		}catch(NoninvertibleTransformException e){
			ErrorManager.println(e);
			// The constructor already rejects a zero determinant, so this is reached only if
			// inversion fails for other reasons. The failure is logged and rethrown as unchecked.
			throw new RuntimeException(e.getMessage());
		}
    }

    public java.awt.geom.Point2D getPoint2D(java.awt.geom.Point2D srcPt, java.awt.geom.Point2D dstPt) {
		// Maps from destination space to source space, the same direction transformImage uses.
		return pt.transform(srcPt,dstPt);
    }
	public PerspectiveTransform getTransform(){
		// A copy is returned so callers cannot change this op's transform.
		return (PerspectiveTransform)pt.clone();
	}
	public Point2D getInversePoint2D(Point2D srcPt,Point2D dstPt) throws NoninvertibleTransformException {
		return pt.inverseTransform(srcPt,dstPt);
    }
    public java.awt.RenderingHints getRenderingHints() {
		// No rendering hints are used.
		return null;
    }
}
