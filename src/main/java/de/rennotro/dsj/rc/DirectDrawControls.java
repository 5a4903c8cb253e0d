package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Vector;

/**
 * This class provides access to additional features of <i>DirectDraw</i> 
 * based rendering.
 * <p>
 * An overlay image with an alpha channel may be displayed on top of the media,
 * optionally with a color key. The output rectangle may be set and the overlay
 * follows display resizes.<br>
 * In YUV mode, the overlay image must match the source's dimensions and resizing
 * is not available.
 */
public class DirectDrawControls extends RendererControls {
	/** Flag: vertical sync */
	public static final int VERTICAL_SYNC = 0x00000001;
	
	private int overlayWidth, overlayHeight, backgroundColor = 0xFFFFFFFF;	
	/**
	 * This field hides the inherited type; the constructor sets both, so code reading type
	 * through a RendererControls reference sees the same value.
	 */
	public	int  type;

	private BufferedImage overlayImage;
	private Color overlayColor;
	/**
	 * -1 means no key set yet, -2323 marks an overlay without a color key, and any other value is
	 * a 24-bit RGB.
	 */
	private long colorKey = -1;
	private boolean yuvMode;
	private long graphId;
	private int mediaWidth, mediaHeight;
	private int[][] rects = new int[2][4];

	
	DirectDrawControls(DSFiltergraph filtergraph) {
		super(filtergraph);
		double[] alpha = {1, 1, 1, 1};
		Vector overlayParams = new Vector();

		graphId = filtergraph.getID();
		type = super.type = RendererControls.DDR;
		try {
			this.rects[0][2] = (int)filtergraph.getMediaDimension().getWidth();
			this.rects[0][3] = (int)filtergraph.getMediaDimension().getHeight();
			// Failures reading the media size or background are ignored, leaving the rectangle at
			// zero and the background at opaque white.
			this.backgroundColor = filtergraph.getBackground().getRGB();
		} catch (Exception e) {}
		// A missing or non-numeric DD7Flags preference leaves flags at 0.
		try { this.flags = Integer.parseInt(DSEnvironment.getXMLPreference("DD7Flags"));
		} catch (Exception e) {}
		// Bit 0x10000 of the graph's output flags selects YUV mode, which fixes the overlay to the
		// media size and disables resizing.
		this.yuvMode = (filtergraph.getOutFlags() & 0x10000) !=0;
		this.mediaWidth = (int)filtergraph.getMediaDimension().getWidth();
		this.mediaHeight = (int)filtergraph.getMediaDimension().getHeight();		
	}	
	
	/**
	 * Sets the target rectangle on the destination component.
	 * @param index 0: Media 1: Overlay
	 * @param x position on destination component.
	 * @param y position on destination component.
	 * @param w Width.
	 * @param h Height.
	 * @throws DSJException if graph is not active or in YUV rendering mode.
	 */
	public void setOutputRect(int index, int x, int y, int w, int h) {
		if(!filtergraph.getActive())
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(yuvMode)
			throw new DSJException("DirectDrawControls - resizing not available in yuv mode", DSJException.E_NOT_AVAILABLE);
				
		// Slot 0 carries the index, so slots 1 to 4 hold x, y, w and h in that order for the
		// native call.
		outputRect[0] = index;
		outputRect[1] = x;
		outputRect[2] = y;
		outputRect[3] = w;
		outputRect[4] = h;
		// control code 4: renderer position
		controlRenderer(graphId, 4, outputRect);	
	}
	
	/**
	 * Displays an overlay taken from a BufferedImage with alpha channel on top of the media.
	 * Passing null removes the overlay.
	 * @param image image.
	 * @param widthRect position and size of the overlay rect, or null to use the image's size.
	 * @param colorKey RGB color to be excluded, or null.
	 * @param defaultAlpha alpha value passed to the renderer.
	 * @throws DSJException if graph is inactive, the image has no alpha channel or, in YUV mode, doesn't match the media size.
	 * @return Success.
	 */
	public synchronized boolean setOverlayImage(BufferedImage image, int[] widthRect, Color colorKey, float defaultAlpha) {
		if(!filtergraph.getActive())
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		// The overlay is stored only after validation, so an image rejected below keeps the
		// previous overlay.
		BufferedImage imgObj = image;
		
		if(imgObj == null) {
			this.overlayImage = null;
			// Removal is sent only when the graph has a parent; the flag 0x100 marks full-screen
			// mode.
			if(filtergraph.getParent() != null) 
				nativeSetOverlay(graphId, filtergraph, null, 
					null, 0, 0f, backgroundColor, (filtergraph.isFullScreen() ? 0x100 : 0x0));
			return true;
		} else if(imgObj.getColorModel().hasAlpha() == false) { 
			throw new DSJException("DirectDrawControls: supplied overlay image has no alpha channel", DSJException.E_FORMAT_MISMATCH);
		} else if(yuvMode) {
			if((imgObj.getWidth() != mediaWidth) || (imgObj.getHeight() != mediaHeight))
			throw new DSJException("DirectDrawControls - overlay must be of equal dimensions in yuv mode", DSJException.E_INVALID_ARG);
		}
		this.overlayImage = imgObj;
		
		// In YUV mode the stored rectangle always covers the whole image at the origin, whatever
		// widthRect says.
		rects[1][0] = (widthRect == null || yuvMode) ? 0 : widthRect[0];
		rects[1][1] = (widthRect == null || yuvMode) ? 0 : widthRect[1];
		rects[1][2] = (widthRect == null || yuvMode) ? imgObj.getWidth() : widthRect[2];
		rects[1][3] = (widthRect == null || yuvMode) ? imgObj.getHeight() : widthRect[3];
		
		if(colorKey != null) {
			this.overlayColor = colorKey;
			// The alpha byte is dropped; only the 24 RGB bits are compared, for example 0x80FF0000
			// becomes 0xFF0000.
			this.colorKey = (colorKey.getRGB() & 0xFFFFFF);
		} else this.colorKey = -2323L;
				
		// The cast assumes a byte-backed raster, so an int-packed ARGB image throws
		// ClassCastException here.
		DataBufferByte dBuff = (DataBufferByte)		
			imgObj.getWritableTile(imgObj.getWidth(), imgObj.getHeight()).getDataBuffer();
		
		// Bit 0 is aspect lock, bit 1 comes from output flag 0x40000 shifted down by 17, and bit 2
		// is full screen.
		int flags = (filtergraph.getAspectLocked() ? 0x01 : 0x00) |
			 ((filtergraph.getOutFlags() & 0x40000) >> 17) |
				(filtergraph.isFullScreen() ? 0x04 : 0);
		
		// The native rectangle takes widthRect even in YUV mode, unlike the stored rects above.
		if(filtergraph.getParent() != null) 
		nativeSetOverlay(graphId, filtergraph, dBuff.getData(), 
			new int[] {0, 0, imgObj.getWidth(), imgObj.getHeight(),
			widthRect == null ? 0 : widthRect[0], widthRect == null ? 0 : widthRect[1], 
			widthRect == null ? imgObj.getWidth() : widthRect[2], widthRect == null ? imgObj.getHeight() : widthRect[3]}, 
			this.colorKey, defaultAlpha, backgroundColor, flags);		

		return true;
	}	
	
	public void displayResized(int x, int y, int w, int h) {
		if(overlayImage != null) {			
			if(yuvMode)
				throw new DSJException("DirectDrawControls - resizing not available in yuv mode", DSJException.E_NOT_AVAILABLE);
			// Only a change of size re-sends the overlay; moving at the same size does nothing.
			if(w != overlayWidth || h != overlayHeight) {			
				overlayWidth = w;
				overlayHeight = h; 
				if(!filtergraph.isFullScreen()) {
					setOverlayImage(overlayImage, new int[] {x, y, w, h}, overlayColor, 0f);
				} else if(x>>16 != 0) {
					setOverlayImage(overlayImage, new int[] {x&0xFFFF, y, w, h}, overlayColor, 0f);
				}
			}
		}
	}
	
	/**
	 * Sets renderer flags. They are stored only if the renderer accepted them.
	 * @param flags renderer flags, e.g. VERTICAL_SYNC.
	 */
	public void setFlags(int flags) {
		// control code 256: renderer flags
		if(controlRenderer(graphId, 256, new int[] {0, flags, 0, 0, 0})) 
			this.flags = flags;
	}
	
	native boolean nativeSetOverlay(long fgPointer, DSFiltergraph graph, byte[] image, 
		int[] tarRect, long colorKey, float defaultAlpha, int bgColor, int overlayFlags);
	
	native boolean controlRenderer(long fgPointer, int control, int[] params);
}
