package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * @exclude
 * This class provides access to additional features of Java2D rendering.
 * Media frames and an optional overlay image are composited in an off-screen
 * buffer and painted to a supplied Graphics via composite().
 */
public class J2DControls extends RendererControls {
	private Graphics2D graphics;
	public	int orgWidth, orgHeight, type;
	private BufferedImage overlayImage, sourceImage, buffer;
	private int[][] rects = new int[2][4];
	private boolean useComponentBuffer;
	
	J2DControls(DSFiltergraph filtergraph) {
		super(filtergraph);
		double[] alpha = {1, 1, 1, 1};
		Vector overlayParams = new Vector();
		
		long graphId = filtergraph.getID();
		type = super.type = RendererControls.J2D;
		// Without media of type 0 there is no frame source, so only the overlay is composited into
		// a buffer sized to the component.
		useComponentBuffer = filtergraph.hasMediaOfType(0) == false;
		
		try {
			if(useComponentBuffer == false) {
				sourceImage = filtergraph.getImage();			
				buffer = new BufferedImage((int)filtergraph.getMediaDimension().getWidth(), 
					(int)filtergraph.getMediaDimension().getHeight(), BufferedImage.TYPE_INT_ARGB);
				graphics = buffer.createGraphics();
				AffineTransform tt = new AffineTransform(graphics.getTransform());
				rects[0][2] = (int)filtergraph.getMediaDimension().getWidth();
				rects[0][3] = (int)filtergraph.getMediaDimension().getHeight();
			} else {
				// The 320 by 240 buffer is a starting size; composite replaces it once the
				// component width differs.
				buffer = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
				graphics = buffer.createGraphics();
				AffineTransform tt = new AffineTransform(graphics.getTransform());
				rects[0][2] = (int)filtergraph.asComponent().getBounds().getWidth();
				rects[0][3] = (int)filtergraph.asComponent().getBounds().getHeight();
			}
			// A fully transparent background makes clearRect leave uncovered areas transparent
			// rather than filled.
			graphics.setBackground(new Color(0, 0, 0, 0));
			orgWidth = rects[0][2];
			orgHeight = rects[0][3];
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void composite(Graphics gr) {
		if(useComponentBuffer == false) {
			if(overlayImage != null) {
					// With an overlay, frame and overlay are drawn into the media-sized buffer,
					// which is then scaled to the component bounds.
					graphics.drawImage(sourceImage, 
					rects[0][0], rects[0][1], rects[0][2], rects[0][3], null);
					
				graphics.drawImage(overlayImage, 
					rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
					
				gr.drawImage(buffer, 0, 0, 
					(int)filtergraph.asComponent().getBounds().getWidth(), 
					(int)filtergraph.asComponent().getBounds().getHeight(), null);
			} else {
				// Without an overlay the frame is drawn straight to the target, offset by the
				// media rectangle origin.
				gr.drawImage(sourceImage, 
				rects[0][0], rects[0][1],
				(int)filtergraph.asComponent().getBounds().getWidth(), 
				(int)filtergraph.asComponent().getBounds().getHeight(),
				null);
			}
			return;
		} else {
			// Only a width change reallocates the buffer; a height-only change keeps the old
			// buffer.
			if(buffer == null || buffer.getWidth() != filtergraph.asComponent().getSize().getWidth()) {
					buffer = new BufferedImage(
						(int)filtergraph.asComponent().getSize().getWidth(), 
						(int)filtergraph.asComponent().getSize().getHeight(), 
						BufferedImage.TYPE_INT_ARGB);
					Graphics2D oldGraphics = graphics;
					graphics = buffer.createGraphics();
					graphics.setBackground(new Color(0, 0, 0, 0));
					if(oldGraphics != null)
						graphics.setRenderingHints(oldGraphics.getRenderingHints());
			}
			// Clears only the overlay rectangle, so a moved overlay can leave its old pixels
			// behind elsewhere in the buffer.
			graphics.clearRect(rects[1][0], rects[1][1], rects[1][2], rects[1][3]);
			
			if(overlayImage != null) 
				graphics.drawImage(overlayImage, 
					rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
			
			gr.drawImage(buffer, 0, 0, 
					(int)filtergraph.asComponent().getBounds().getWidth(), 
					(int)filtergraph.asComponent().getBounds().getHeight(), 
				null);
		}
	}
	
	public void setRenderingHint(RenderingHints.Key key, Object hint) {
		graphics.setRenderingHint(key, hint);
	}
		
	/**
	 * Sets the target rectangle of the media or the overlay in the compositing buffer.
	 * Indices above 1 are ignored.
	 * @param index 0: Media 1: Overlay
	 * @param x position.
	 * @param y position.
	 * @param w Width.
	 * @param h Height.
	 * @throws DSJException if graph is inactive.
	 */
	public void setOutputRect(int index, int x, int y, int w, int h) {
		// The index range check happens before the active check, so out-of-range indices return
		// silently even on an inactive graph; negative indices throw
		// ArrayIndexOutOfBoundsException.
		if(index > 1)
			return;
		if(!filtergraph.getActive())
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		rects[index][0] = x;
		rects[index][1] = y;
		rects[index][2] = w;
		rects[index][3] = h;		
	}	
	
	/**
	 * Overlays supplied image over the currently live graph. 
	 * @param image image, or null to remove the overlay.
	 * @param widthRect position and size of the overlay rect, or null to use the image's size.
	 * @param colorKey not used in Java2D mode.
	 * @param defaultAlpha not used in Java2D mode.
	 * @throws DSJException if graph is inactive.
	 * @return Success.
	 */
	public boolean setOverlayImage(BufferedImage image, int[] widthRect, Color colorKey, float defaultAlpha) {
		if(!filtergraph.getActive())
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		BufferedImage bImg = this.overlayImage = image;
		
		// A null image clears the overlay while keeping the last rectangle.
		if(bImg == null) return true;
		
		rects[1][0] = widthRect == null ? 0 : widthRect[0];
		rects[1][1] = widthRect == null ? 0 : widthRect[1];
		rects[1][2] = widthRect == null ? bImg.getWidth() : widthRect[2];
		rects[1][3] = widthRect == null ? bImg.getHeight() : widthRect[3];
		
		return true;
	}	
	
}
