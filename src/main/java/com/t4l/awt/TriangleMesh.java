/*
 * Warps an image by splitting a width-by-height rectangle into a grid of cells, cutting each cell
 * into two triangles, and drawing each source triangle onto its matching destination triangle with
 * its own affine map. The constructor builds two vertex grids indexed [x][y]: source points on an
 * even grid, and destination points that start equal to them and are optionally passed through a
 * perspective transform. Destination vertices can then be moved in place. getMeshBounds,
 * getTransform, applyMeshBounds and meshedImage all read the current destination grid. FixedEdge
 * realigns edge and inner vertices to straight lines between the corners, and DepthWarp derives
 * destination vertices from per-vertex depths.
 */
package com.t4l.awt;

import com.t4l.image.ImageUtilities;
import com.t4l.math.MathG;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

public class TriangleMesh {
	/**
	 * rows and cols count cells, so each vertex array holds cols+1 by rows+1 points; the
	 * constructor replaces these defaults.
	 */
	int rows = 2, cols = 2, width, height;
	/**
	 * Undistorted grid positions, indexed [column][row]; draw() uses them as pixel coordinates in
	 * the source image.
	 */
	Point2D[][] srcVertices;
	/**
	 * Warped positions with the same shape and indexing as srcVertices, moved in place by
	 * moveVertex and the subclasses.
	 */
	Point2D[][] dstVertices;
	boolean drawMesh = false;
	/**
	 * buildMesh reads rows, cols, width and height, so they must be assigned first; a null
	 * transform leaves the destination grid equal to the source grid.
	 */
	public TriangleMesh(int rows, int cols, int width, int height, PerspectiveTransform transform){
		this.rows = rows;
		this.cols = cols;
		this.width = width;
		this.height = height;
		buildMesh(transform);
	}	
	public void setDrawMesh(boolean drawMesh) {
		this.drawMesh = drawMesh;
	}
	private void buildMesh(PerspectiveTransform transform) {
		srcVertices = new Point2D[cols+1][rows+1];
		dstVertices = new Point2D[cols+1][rows+1];
		// Float division keeps fractional spacing: width 100 with cols 3 gives w of about 33.33
		// rather than 33, so the last column still lands on x = 100.
		float w = (float)width/cols;
		float h = (float)height/rows;
		for (int y = 0; y <= rows; y++) {
			for (int x = 0; x <= cols; x++) {
				float cx = x * w;
				float cy = y * h;
				srcVertices[x][y] = new Point2D.Float(cx, cy);
				// The destination grid gets its own Point2D objects, so moving a destination
				// vertex never moves a source vertex.
				dstVertices[x][y] = new Point2D.Float(cx, cy);
				if (transform != null) {
					transform.transform(dstVertices[x][y], dstVertices[x][y]);
				}
			}
		}
	}
	/**
	 * setFrameFromCenter with the same point as center and corner gives a zero-size rectangle at
	 * vertex [0][0], which add() then grows to cover every destination vertex; x and y can be
	 * negative if the mesh reaches left of or above the origin.
	 */
	public Rectangle2D getMeshBounds(){		
		Rectangle2D r = new Rectangle2D.Double();
		r.setFrameFromCenter(dstVertices[0][0], dstVertices[0][0]);
		for (int y = 0; y <= rows; y++) {
			for (int x = 0; x <= cols; x++) {
				r.add(dstVertices[x][y]);
			}
		}

		return r;
	}

	/**
	 * Only the four outer corners are matched: source corners shifted by (srcDX, srcDY) map to the
	 * destination corners, so inner vertex moves do not affect the result.
	 */
	public PerspectiveTransform getTransform(double srcDX, double srcDY, boolean anchorAtTopLeft ){
		Point2D s1 = srcVertices[0][0];
		Point2D s2 = srcVertices[dstVertices.length - 1][0];
		Point2D s3 = srcVertices[0][dstVertices[0].length - 1];
		Point2D s4 = srcVertices[dstVertices.length - 1][dstVertices[0].length - 1];
		
		Point2D d1 = dstVertices[0][0];
		Point2D d2 = dstVertices[dstVertices.length - 1][0];
		Point2D d3 = dstVertices[0][dstVertices[0].length - 1];
		Point2D d4 = dstVertices[dstVertices.length - 1][dstVertices[0].length - 1];
		
		PerspectiveTransform transform = PerspectiveTransform.getQuadToQuad(		
				s1.getX() + srcDX, s1.getY()+srcDY, 
				s2.getX()+ srcDX, s2.getY()+ srcDY, 
				s3.getX()+ srcDX, s3.getY()+ srcDY, 
				s4.getX()+ srcDX, s4.getY()+ srcDY,
				
				d1.getX(), d1.getY(),
				d2.getX(), d2.getY(),
				d3.getX(), d3.getY(),
				d4.getX(), d4.getY()
		);
		// Concatenating the translation applies it after the perspective map, so output points are
		// given relative to the mesh bounds' top-left corner.
		if(anchorAtTopLeft){
			Rectangle2D meshBounds = getMeshBounds();			
			AffineTransform at = AffineTransform.getTranslateInstance(-meshBounds.getX(), -meshBounds.getY());
			transform.concatenate(at);
		}
		return transform;
	}
	public void applyMeshBounds(LookRenderingInfo info){	
		// First pass: the info's corner points are mapped into coordinates relative to the mesh
		// bounds' top-left.
		PerspectiveTransform transform = getTransform(0, 0, true);
		info.setTopLeft(transform.transform(info.getTopLeft(), null));
		info.setTopRight(transform.transform(info.getTopRight(), null));
		info.setBottomLeft(transform.transform(info.getBottomLeft(), null));
		info.setBottomRight(transform.transform(info.getBottomRight(), null));

		Rectangle2D imageBounds = info.getImageBounds();		
		// Second pass: shifting the source corners by the image bounds origin makes that origin
		// map to destination vertex [0][0], so the image rectangle is warped as if laid over the
		// mesh; no anchoring is applied here.
		transform = getTransform(imageBounds.getX(), imageBounds.getY(), false);
		
		// The new bounds start at the first mapped corner with zero size and grow through add() to
		// enclose all four mapped corners.
		Rectangle2D newImageBounds = new Rectangle2D.Double();
		Point2D p = new Point2D.Double(imageBounds.getX(), imageBounds.getY());
		transform.transform(p, p);
		newImageBounds.setFrame(p.getX(), p.getY(), 0, 0);
		
		p.setLocation(imageBounds.getX() + imageBounds.getWidth(), imageBounds.getY());
		transform.transform(p, p);
		newImageBounds.add(p);
		
		p.setLocation(imageBounds.getX(), imageBounds.getY() + imageBounds.getHeight());
		transform.transform(p, p);
		newImageBounds.add(p);
		
		p.setLocation(imageBounds.getX() + imageBounds.getWidth(), imageBounds.getY() + imageBounds.getHeight());
		transform.transform(p, p);
		newImageBounds.add(p);
		
		info.setImageBounds(newImageBounds);
		// Only infos that are not LookRendering have their pixel size replaced, rounded up from
		// the new bounds.
		if(!(info instanceof LookRendering)){
			info.setHeight(MathG.ceilInt(newImageBounds.getHeight()));
			info.setWidth(MathG.ceilInt(newImageBounds.getWidth()));
		}
	}
	/**
	 * Every destination vertex within 1.0 unit of oldPoint moves, so coincident vertices move
	 * together. If oldPoint is itself one of the vertices, its location changes once it is moved,
	 * so vertices scanned after it are compared against the new location.
	 */
	public void moveVertex(Point2D oldPoint, Point2D newPoint) {		
	
		for (int y = 0; y <= rows; y++) {
			for (int x = 0; x <= cols; x++) {
				if (dstVertices[x][y].distance(oldPoint) <= 1.0) {
					dstVertices[x][y].setLocation(newPoint);
				}
			}
		}
	}
	public BufferedImage meshedImage(BufferedImage srcImage, BufferedImage dstImage){
		Rectangle2D meshBounds = getMeshBounds();
		// A new image is sized from the mesh bounds, truncated and at least 1 by 1, and uses the
		// source image's type.
		if(dstImage == null ){
			int width = Math.max((int)meshBounds.getWidth(), 1);
			int height = Math.max((int)meshBounds.getHeight(), 1);
			dstImage = new BufferedImage(width, height, srcImage.getType());
		}
		Graphics2D g = dstImage.createGraphics();
		// Clear compositing makes every pixel fully transparent, so areas no triangle covers stay
		// empty even in a reused dstImage.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, dstImage.getWidth(), dstImage.getHeight());
		g.dispose();
		
		// Shifts destination points so the mesh bounds' top-left lands at (0,0), matching the size
		// of an image created above.
		AffineTransform at = AffineTransform.getTranslateInstance(-meshBounds.getX(), -meshBounds.getY());
        // Each cell is split along the diagonal from (x+1,y) to (x,y+1): first the top-left
        // triangle, then the bottom-right one, so the two triangles share that edge.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
            	Point2D s1 = srcVertices[x][y];
            	Point2D s2 = srcVertices[(x + 1)][y];
            	Point2D s0 = srcVertices[x][(y + 1)];

            	Point2D d1 = dstVertices[x][y];
            	Point2D d2 = dstVertices[(x + 1)][y];
            	Point2D d0 = dstVertices[x][(y + 1)];

            	// transform(.., null) returns new points, leaving dstVertices unchanged.
            	d1 = at.transform(d1, null);
            	d2 = at.transform(d2, null);
            	d0 = at.transform(d0, null);

            	draw(srcImage, dstImage, s0, s1, s2, d0, d1, d2);


            	s1 = srcVertices[(x + 1)][(y + 1)];
            	s0 = srcVertices[x][(y + 1)];
            	s2 = srcVertices[(x + 1)][y];

            	d1 = dstVertices[(x + 1)][(y + 1)];
            	d0 = dstVertices[x][(y + 1)];
            	d2 = dstVertices[(x + 1)][y];

            	d1 = at.transform(d1, null);
            	d0 = at.transform(d0, null);
            	d2 = at.transform(d2, null);

            	draw(srcImage, dstImage, s0, s1, s2, d0, d1, d2);
            }
        }
		
		return dstImage;
	}
	private void draw(BufferedImage srcImage, BufferedImage dstImage,
			Point2D s0, Point2D s1, Point2D s2, Point2D d0, Point2D d1,
			Point2D d2) {
		// The clip is the destination triangle, so only pixels inside it are written.
		GeneralPath clip = new GeneralPath();
		
		clip.moveTo((float)d0.getX(), (float)d0.getY());
		clip.lineTo((float)d1.getX(), (float)d1.getY());
		clip.lineTo((float)d2.getX(), (float)d2.getY());
		clip.closePath();

		AffineTransform at = AffineTransformUtils.createTransform(s0, s1, s2, 
				       d0, d1, d2);

		// Integer bounding box of the source triangle, with its coordinates truncated.
		Rectangle srcRect = new Rectangle((int)s0.getX(), (int)s0.getY(), 0, 0);
		srcRect.add((int)s1.getX(), (int)s1.getY());
		srcRect.add((int)s2.getX(), (int)s2.getY());
	
		// Adds one pixel to cover the edge pixels lost to truncation unless the box already spans
		// the whole image: a triangle from x 0 to 50 gets width 51, so columns 0 through 50 are
		// drawn.
		if(srcRect.width < srcImage.getWidth() - 1)
			srcRect.width += 1;
		if(srcRect.height < srcImage.getHeight()-1)
			srcRect.height += 1;
			
		Graphics2D g2 = dstImage.createGraphics();

		g2.setRenderingHints(ImageUtilities.qualityHints);
		// setClip is given in user space, and the graphics still has its identity transform here,
		// so the clip lies in destination pixel coordinates; it must be set before the triangle
		// transform.
		g2.setClip(clip);
		g2.setTransform(at);
		
		
		// Identical source and destination rectangles draw that part of the image at its own
		// coordinates, and the transform set above then carries it onto the destination triangle.
		g2.drawImage(srcImage, 
        		srcRect.x, srcRect.y, 
        		srcRect.x + srcRect.width, srcRect.y + srcRect.height, 
        		srcRect.x, srcRect.y, 
        		srcRect.x + srcRect.width, srcRect.y + srcRect.height, 
        		null);
		if(this.drawMesh){
			// Back to identity so the outline is drawn where the clip path lies in destination
			// coordinates; the clip still applies, so only the inner half of the 2-pixel stroke
			// shows.
			at.setToIdentity();
			g2.setTransform(at);
			
			g2.setColor(Color.white);
			g2.setStroke(new BasicStroke(2.f));
			g2.draw(clip);
		}
		g2.dispose();
	}
	/**
	 * Mesh whose edge and inner vertices are kept on straight lines between the corners.
	 */
	public static class FixedEdge extends TriangleMesh{
		public FixedEdge(int width, int height) {
			this(2, 2, width, height);
	    }
	    public FixedEdge(int rows, int cols, int width, int height){
	    	super(rows, cols, width, height, null);

	    }

	    /**
	     * Returns a code matching getVertex: 8, 2, 6 and 4 for the corners, and 1, 7, 0, 3 and 5
	     * for vertices [1][0], [0][1], [1][1], [2][1] and [1][2]. The strict comparison means an
	     * earlier candidate wins ties. A distance of -1 disables the limit; otherwise -1 is
	     * returned when the nearest vertex is farther than distance.
	     */
	    public int getVertexNear(Point2D loc, float distance, boolean cornersOnly) {
	    	int ret = -1;
	    	double d = Double.MAX_VALUE;	    	

	    	int lx = dstVertices.length-1;
	    	int ly = dstVertices[0].length-1;
	    	double vd = loc.distance(dstVertices[0][0]);
    		if(vd < d){
    			d = vd;
    			ret =  8;
    		}
    		vd = loc.distance(dstVertices[lx][0]);
    		if(vd < d){
    			d = vd;
    			ret =  2;
    		}
    		vd = loc.distance(dstVertices[0][ly]);
    		if(vd < d){
    			d = vd;
    			ret =  6;
    		}
    		vd = loc.distance(dstVertices[lx][ly]);
    		if(vd < d){
    			d = vd;
    			ret =  4;
    		}
	        if(!cornersOnly){
    		vd = loc.distance(dstVertices[1][0]);
    		if(vd < d){
    			d = vd;
    			ret =  1;
    		}
    		vd = loc.distance(dstVertices[0][1]);
    		if(vd < d){
    			d = vd;
    			ret =  7;
    		}
    		vd = loc.distance(dstVertices[1][1]);
    		if(vd < d){
    			d = vd;
    			ret =  0;
    		}
    		vd = loc.distance(dstVertices[2][1]);
    		if(vd < d){
    			d = vd;
    			ret =  3;
    		}
    		vd = loc.distance(dstVertices[1][2]);
    		if(vd < d){
    			d = vd;
    			ret =  5;
    		}
	        }
	    	if(distance != -1 && !(d <= distance)){
	    		return -1;
	    	} else return ret;
	    }
		
	    /**
	     * After the move, adjustVertices repositions every edge and inner vertex from the corners,
	     * so a moved non-corner vertex is pulled back onto those lines.
	     */
	    public void moveVertex(int corner, Point2D newPoint) {
	    	moveVertex(getDestVertex(corner), newPoint);

	    	adjustVertices();
	    }
		
	    public Point2D getSourceVertex(int corner) {
	   		return getVertex(corner, srcVertices);		
		}
	    public Point2D getDestVertex(int corner) {
	   		return getVertex(corner, dstVertices);		
		}
	    /**
	     * Middle indices are half the length, truncated: a length of 3 gives 1. An unknown code
	     * leaves both indices at 0 and returns the top-left vertex.
	     */
	    private Point2D getVertex(int corner, Point2D[][] vertices){
	    	int mx=0, my=0;
			switch (corner) {
			case 0: // middle
				mx = (int)(vertices.length* .5);
				my = (int)(vertices[mx].length* .5);
				break;
			case 1: // north
				mx = (int)(vertices.length* .5);
				my = 0;
				break;
			case 2: // top right
				mx = vertices.length-1;
				my = 0;
				break;
			case 3: // east
				mx = vertices.length-1;
				my = (int)(vertices[mx].length* .5);
				break;
			case 4: // bottom right
				mx = vertices.length-1;
				my = vertices[mx].length-1;
				break;
			case 5: // south
				mx = (int)(vertices.length* .5);
				my = vertices[mx].length-1;
				break;
			case 6: // bottom left
				mx = 0;
				my = vertices[mx].length-1;
				break;
			case 7: // west
				mx = 0;
				my = (int)(vertices[mx].length* .5);
				break;
			case 8: // top left
				mx = 0;
				my = 0;
				break;				
			}		
			return vertices[mx][my];
	    }
			/**
			 * Edges are placed first because the inner loop reads edge vertices. Vertex x of n
			 * along the top edge goes to fraction x/n between the corners: with 2 columns, x = 1
			 * gives r0 = 0.5, the midpoint.
			 */
			private void adjustVertices() {
				Point2D c8 = getSourceVertex( 8);
				Point2D c2 = getSourceVertex( 2);
				Point2D c6 = getSourceVertex( 6);
				Point2D c4 = getSourceVertex( 4);
				
				Point2D d8 = getDestVertex( 8);
				Point2D d2 = getDestVertex( 2);
				Point2D d6 = getDestVertex( 6);
				Point2D d4 = getDestVertex( 4);
				
				Point2D c0 = dstVertices[0][0];
				Point2D c1 = dstVertices[dstVertices.length-1][0];
				for (int x = 1; x < srcVertices.length-1; x++) {
					double r0 = (double)x / (double)(srcVertices.length-1);
					moveVertex(dstVertices[x][0], point(c0, c1, r0, r0));
				}
			
				c0 = dstVertices[0][dstVertices[0].length-1];
				c1 = dstVertices[dstVertices.length-1][dstVertices[dstVertices.length-1].length-1];
				for (int x = 1; x < srcVertices.length-1; x++) {
					double r0 = (double)x / (double)(srcVertices.length-1);
					moveVertex(dstVertices[x][dstVertices[x].length-1], point(c0, c1, r0, r0));
				}
				
				c0 = dstVertices[0][0];
				c1 = dstVertices[0][dstVertices[0].length-1];	
				for (int y = 1; y < srcVertices[0].length-1; y++) {
					double r0 = (double)y / (double)(srcVertices[0].length-1);
					moveVertex(dstVertices[0][y], point(c0, c1, r0, r0));
				}
				
				c0 = dstVertices[dstVertices.length-1][0];
				c1 = dstVertices[dstVertices.length-1][dstVertices[dstVertices.length-1].length-1];	
				for (int y = 1; y < srcVertices[dstVertices.length-1].length-1; y++) {
					double r0 = (double)y / (double)(srcVertices[dstVertices.length-1].length-1);
					moveVertex(dstVertices[dstVertices.length-1][y], point(c0, c1, r0, r0));
				}

				// Each inner point takes its x from row y's left and right edge vertices at
				// fraction r0 and its y from column x's top and bottom edge vertices at fraction
				// r1.
				for (int x = 1; x < srcVertices.length-1; x++) {
					double r0 = (double)x / (double)(srcVertices.length-1);
					c0 = dstVertices[x][0];
					c1 = dstVertices[x][dstVertices[x].length-1];
					for (int y = 1; y < srcVertices[x].length-1; y++) { 
						Point2D c2x = dstVertices[0][y];
						Point2D c3x = dstVertices[dstVertices.length-1][y];
						double r1 = (double)y / (double)(srcVertices[x].length-1);	
						
						Point2D mid= new Point2D.Double();
				    	double nx = c2x.getX() + ((c3x.getX() - c2x.getX())*r0); 
				    	double ny = c0.getY() + ((c1.getY() - c0.getY())*r1);
						mid.setLocation(nx, ny);
						moveVertex(dstVertices[x][y], mid);
					}
				}
			}

			/**
			 * dist reduces to the source distance from s0 to s. Math.atan of the slope lies
			 * between -π/2 and π/2, so the offset from d0 always has a non-negative x.
			 */
			private void adjust(int x, int y, int dir){
 				Point2D s = srcVertices[x][y];				
				Point2D d = dstVertices[x][y];
				Point2D s0 = srcVertices[0][y];
				Point2D s1 = srcVertices[srcVertices[x].length-1][y];

				Point2D d0 = dstVertices[0][y];
				Point2D d1= dstVertices[dstVertices[x].length-1][y];

				if(dir == 0){
					s0 = srcVertices[0][y];
					s1 = srcVertices[srcVertices.length-1][y];

					d0 = dstVertices[0][y];
					d1= dstVertices[dstVertices.length-1][y];
				} else {
					s0 = srcVertices[x][0];
					s1 = srcVertices[x][srcVertices[x].length-1];
	
					d0 = dstVertices[x][0];
					d1= dstVertices[x][dstVertices[x].length-1];
				}
				double dist = s0.distance(s1) * ( s0.distance(s) / s0.distance(s1) );
				
				double m = (d1.getY() -d0.getY())/(d1.getX() -d0.getX());
				double theta = Math.atan(m);
				d.setLocation(d0.getX() + (dist * Math.cos(theta)), d0.getY() + (dist * Math.sin(theta)));
			}
			/**
			 * Reads fixed indices 0 to 2, which needs a 3-by-3 vertex grid. Edge midpoints are set
			 * first, because the center takes its x from the left and right midpoints and its y
			 * from the top and bottom midpoints.
			 */
			private void adjustCenters() {
				Point2D v0 = dstVertices[0][0]; // top left
				Point2D v1 = dstVertices[1][0]; // top center
				Point2D v2 = dstVertices[2][0]; // top right
				Point2D v3 = dstVertices[0][1]; // middle left
				Point2D v4 = dstVertices[1][1]; // center
				Point2D v5 = dstVertices[2][1]; // middle right
				Point2D v6 = dstVertices[0][2]; // bottom left
				Point2D v7 = dstVertices[1][2]; // bottom center
				Point2D v8 = dstVertices[2][2]; // bottom right

				moveVertex(v1, midPoint(v0, v2));
				moveVertex(v3, midPoint(v0, v6));
				moveVertex(v5, midPoint(v2, v8));
				moveVertex(v7, midPoint(v6, v8));
				
				Point2D ch = midPoint(v3, v5);
				Point2D cv = midPoint(v1, v7);
				moveVertex(v4, new Point2D.Double(ch.getX(), cv.getY()));
			}

			private Point2D midPoint(Point2D p0, Point2D p1) {
				return point(p0, p1, .5, .5);
			}
			/**
			 * Interpolates each axis with its own fraction; equal wr and hr give a point on the
			 * segment from p0 to p1.
			 */
			private Point2D point(Point2D p0, Point2D p1, double wr, double hr) {
				Point2D mid= new Point2D.Double();
		    	double nx = p0.getX() + ((p1.getX() - p0.getX())*wr); 
		    	double ny = p0.getY() + ((p1.getY() - p0.getY())*hr);
				mid.setLocation(nx, ny);
				return mid;
			}
	}
	public static class DepthWarp extends TriangleMesh{
	    /**
	     * Depth per vertex, indexed [x][y]; all zeros at first, which leaves destination equal to
	     * source.
	     */
	    double [][] vecticesZ;
	    int cx, cy;
	    double OZ;
		public DepthWarp(int rows, int cols, int width, int height){
			super(rows, cols, width, height, null);
			vecticesZ = new double[cols + 1][rows + 1];
			// The observer sits over the center vertex: cols 4 gives cx 2.
			cx = cols/2; cy =rows/2;
		    OZ = -Math.PI;
		}
		/**
		 * Only stores the depth; the destination grid is recomputed only when setVecticesZ is
		 * called.
		 */
		public void setDepth(int ix, int iy, double depth){			
			vecticesZ[ix][iy] = depth;			
		}
	    public double[][] getVecticesZ() {
			return vecticesZ;
		}
		/**
		 * The array must be at least [cols+1][rows+1], because adjustVertices indexes it over the
		 * whole source grid.
		 */
		public void setVecticesZ(double[][] vecticesZ) {
			this.vecticesZ = vecticesZ;
			adjustVertices();
		}
	    private void adjustVertices(){
	    	
			Point2D observer = this.srcVertices[cx][cy];
		    double DP = -OZ;
			for (int x = 0; x < this.srcVertices.length; x++) {
				for (int y = 0; y < this.srcVertices[x].length; y++) {
					Point2D src = this.srcVertices[x][y];

				    double z = vecticesZ[x][y];
			        // Each point's offset from the observer is scaled by DP/(z+DP): z = 0 leaves
			        // it unchanged, and z = π halves it, so a source x of 100 with observer x 50
			        // becomes 75.
			        double nx = ( ( DP * ( src.getX() - observer.getX())) / ( z + DP)) + observer.getX();
			        double ny = ( ( DP * ( src.getY() - observer.getY())) / ( z + DP)) + observer.getY();
			        this.dstVertices[x][y].setLocation(nx, ny);
				}
			}
	    }
	}
}
