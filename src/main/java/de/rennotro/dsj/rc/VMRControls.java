package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Vector;

public class VMRControls extends DSRendererControls {
	
	private long 					nativeId;
	public int						type;
	private float[]					procAmpRanges;
	private boolean					overlayActive;
	private byte[]					overlayBuffer, grabBuffer;
	private int						overlayWidth, overlayHeight;
	private int						inputCount = 4;
	
	public static final int MixerPref9_BiLinearFiltering = 16;
	public static final int MixerPref9_PointFiltering = 32;
	public static final int MixerPref9_AnisotropicFiltering = 64;
	public static final int MixerPref9_PyramidalQuadFiltering = 128;
	public static final int MixerPref9_GaussianQuadFiltering = 256;
	public static final int MixerPref9_RenderTargetRGB = 4096;
	public static final int MixerPref9_RenderTargetYUV = 8192;
	public static final int MixerPref9_DynamicSwitchToBOB = 1048576;
	public static final int MixerPref9_DynamicDecimateBy2 = 2097152;
	/**
	 * Holds the MixerPref9 constants in declaration order.
	 */
	public static final int[] MixerPref9 = {16, 32, 64, 128, 256, 4096, 8192, 1048576, 2097152};
	
	VMRControls(DSFiltergraph graph) {
		super(graph);
		procAmpRanges = new float[16];
		nativeId=graph.getID();
		type = super.type = 32;
		long res;
		// native setup also fills the ProcAmp value ranges
		if((res = setupVMRControls(nativeId, procAmpRanges))<0) {
			throw new DSJException("VMRControls: initialization failed", DSJException.E_NOT_AVAILABLE);
		}
		try {
			inputCount = Integer.valueOf( DSEnvironment.getXMLPreference("VMR_Inputs") ).intValue();
		} catch (Exception e) { inputCount = 4; }
		// At least four inputs are always assumed; an unreadable or non-numeric preference also
		// falls back to four.
		inputCount = inputCount<4 ? 4 : inputCount;
		IMG = inputCount;
	}
	
	public boolean addFileSource(String fName, int index, int depth) {
		if(index>inputCount) return false;
		boolean res;
		if((res = addVMRFileSource(nativeId, fName, index, depth))==false) return false;
		// Only a source on input 0 signals a graph change.
		if(index==0) filtergraph.graphChanged();
		return true;
	}
	
	public boolean addFilterSource(DSFilterInfo info, int index, int depth) {
		if(index>inputCount) return false;
		return addVMRFilterSource(nativeId, info, index, 0);
	}
	
	public boolean addGraphSource(DSFiltergraph graph, int index, int depth) {
		if(index>inputCount) return false;
		return addVMRGraphSource(nativeId, graph.getID(), index, 0);
	}
	
	public boolean removeSource(int index, int depth) {
		if(index>inputCount) return false;
		// A source is removed by connecting the doNotRender filter info to its input.
		return addVMRFilterSource(nativeId, DSFilterInfo.doNotRender(), index, 0);
	}
	
	public void showVMRPropertyPage() {
		// Command -1 opens the renderer's property page.
		controlRenderer(nativeId, -1, outputRect);
	}
	
	public int getNumberOfInputs() {
		return inputCount;
	}
	
	public void setAlpha(int streamIndex, float alpha) {
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		// Alpha is passed as a whole percentage, so 0.5 becomes 50.
		outputRect[1] = (int)(alpha*100f);
		controlRenderer(nativeId, 1, outputRect);		
	}
	
	public void setZOrder(int streamIndex, int zOrder) {
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		outputRect[1] = zOrder;
		controlRenderer(nativeId, 2, outputRect);
	}

	public void setOutputRect(int streamIndex, int left, int top, int right, int bottom) {
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		outputRect[1] = left;
		outputRect[2] = top;
		outputRect[3] = right;
		outputRect[4] = bottom;
		controlRenderer(nativeId, 4, outputRect);
	}
	
	/**
	 * Returns a float[4] array with the value range of one ProcAmp property:
	 * 
	 * arr[0] ... minimum <br>
	 * arr[1] ... maximum <br>
	 * arr[2] ... default <br>
	 * arr[3] ... step <br>
	 * 
	 * @param property 0 contrast, 1 brightness, 2 hue, 3 saturation
	 * @return float[] containing the value range
	 * @see VMRControls#getContrast(int)
	 * @see VMRControls#setContrast(int, float)
	 * @see VMRControls#getBrightness(int)
	 * @see VMRControls#setBrightness(int, float)
	 * @see VMRControls#getHue(int)
	 * @see VMRControls#setHue(int, float)
	 * @see VMRControls#getSaturation(int)
	 * @see VMRControls#setSaturation(int, float)
	 */
	
	public float[] getVProcAmpRanges(int property) {
		float r[] = new float[4];
		// Each property owns four consecutive floats (min, max, default, step), so property 2
		// starts at offset 8 of the 16-float table.
		System.arraycopy(procAmpRanges, property<<2, r, 0, 4);
		return r;
	}
	
	/**
	 * Sets contrast
	 * 
	 * @param streamIndex index of the input stream
	 * @param val new contrast value
	 * @see VMRControls#getVProcAmpRanges(int)
	 * @see VMRControls#getContrast(int)
	 * @exception DSJException if value out if supported range or graph inactive
	 */
	
	public void setContrast(int streamIndex, float val) { 
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Entries 0 and 1 are the contrast minimum and maximum; brightness, hue and saturation use
		// 4/5, 8/9 and 12/13.
		if(val<procAmpRanges[0] || val>procAmpRanges[1]) {
			throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE);
		}
		outputRect[0] = streamIndex;
		outputRect[1] = 0;
		// The value is sent in thousandths and truncated, so 1.2345 is sent as 1234.
		outputRect[2] = (int)(val*1000f);
		controlRenderer(nativeId, 8, outputRect);
	}
	
	public float getContrast(int streamIndex) {
		if(streamIndex>inputCount) return(-1f);
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		// Reads use negative property codes (-4 contrast, -1 brightness, -2 hue, -3 saturation),
		// and the value comes back in outputRect[2] in thousandths.
		outputRect[1] = -4;
		controlRenderer(nativeId, 8, outputRect);
		return (float)outputRect[2]/1000f;
	}
	
	/**
	 * Sets brightness
	 * 
	 * @param streamIndex index of the input stream
	 * @param val new brightness value
	 * @see VMRControls#getVProcAmpRanges(int)
	 * @see VMRControls#getBrightness(int)
	 * @exception DSJException if value out if supported range or graph inactive
	 */
	
	public void setBrightness(int streamIndex, float val) { 
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(val<procAmpRanges[4] || val>procAmpRanges[5]) {
			throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE);
		}
		outputRect[0] = streamIndex;
		outputRect[1] = 1;
		outputRect[2] = (int)(val*1000f);
		controlRenderer(nativeId, 8, outputRect);		
	}
	
	public float getBrightness(int streamIndex) {
		if(streamIndex>inputCount) return(-1f);
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		outputRect[1] = -1;
		controlRenderer(nativeId, 8, outputRect);
		return (float)outputRect[2]/1000f;
	}	
	
	/**
	 * Sets hue
	 * 
	 * @param streamIndex index of the input stream
	 * @param val new hue value
	 * @see VMRControls#getVProcAmpRanges(int)
	 * @see VMRControls#getHue(int)
	 * @exception DSJException if value out if supported range or graph inactive
	 */
	
	public void setHue(int streamIndex, float val) {
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(val<procAmpRanges[8] || val>procAmpRanges[9]) {
			throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE);
		}
		outputRect[0] = streamIndex;
		outputRect[1] = 2;
		outputRect[2] = (int)(val*1000f);
		controlRenderer(nativeId, 8, outputRect);		
	}
	
	public float getHue(int streamIndex) {
		if(streamIndex>inputCount) return(-1f);
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		outputRect[1] = -2;
		controlRenderer(nativeId, 8, outputRect);
		return (float)outputRect[2]/1000f;
	}
	
	/**
	 * Sets saturation
	 * 
	 * @param streamIndex index of the input stream
	 * @param val new saturation value
	 * @see VMRControls#getVProcAmpRanges(int)
	 * @see VMRControls#getSaturation(int)
	 * @exception DSJException if value out if supported range or graph inactive
	 */
	
	public void setSaturation(int streamIndex, float val) { 
		if(streamIndex>inputCount) return;
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(val<procAmpRanges[12] || val>procAmpRanges[13]) {
			throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE);
		}
		outputRect[0] = streamIndex;
		outputRect[1] = 3;
		outputRect[2] = (int)(val*1000f);
		controlRenderer(nativeId, 8, outputRect);		
	}
	
	public float getSaturation(int streamIndex) {
		if(streamIndex>inputCount) return(-1f);
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		outputRect[0] = streamIndex;
		outputRect[1] = -3;
		controlRenderer(nativeId, 8, outputRect);
		return (float)outputRect[2]/1000f;
	}
	
	public byte[] grabBitmap() {
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(grabBuffer==null) {
			try {
				// The first guess is 4 bytes per pixel of the media dimension.
				grabBuffer = new byte[(int)(filtergraph.getMediaDimension().getWidth()*filtergraph.getMediaDimension().getHeight()*4)];
			} catch (Exception e) { }
		}
		int r;
		// -1 is a plain failure; any other negative value asks for a larger buffer.
		if((r = grabBMP(nativeId, grabBuffer, 0, grabBuffer.length)) < 0 && r != -1) {
			// negative result encodes the required frame size: bytes per pixel, width, height
			r = -r;
			// A negative result other than -1 packs the frame size the renderer needs: bits 28 and
			// up hold bytes per pixel, bits 14 to 25 the width, bits 0 to 11 the height. For
			// example, 4 bytes per pixel at 640 by 480 arrives as -(0x40000000 | 640<<14 | 480)
			// and yields a 1,228,800 byte buffer.
			int bpp = r>>28, w = (r>>14) & 0xFFF, h = r & 0xFFF;
			// A width above 4000, or a height above 4000 while the graph is active, is reported as
			// an error rather than allocated.
			if(w>4000 || (h>4000 && filtergraph.getActive())) {
				throw new DSJException("Error while grabbing frame: ", -r);
			}
			grabBuffer = new byte[w*h*bpp];
			// Retries with the resized buffer; this repeats until the native grab accepts the
			// buffer or reports an error.
			return grabBitmap();
		}
		if(r==-1) {
			throw new DSJException("Error while grabbing frame: ", r);
		}
		return grabBuffer;
	}
	
	/**
	 * Sets the renderer's mixing preferences. See the MixerPref9_x constants in the {@link VMRControls} class.
	 * 
	 * @param prefs int value as described in {@link VMRControls}
	 * @exception DSJException thrown if the renderer call fails.
	 * @see VMRControls#MixerPref9_BiLinearFiltering
	 */
	
	public void setMixingPrefs(int prefs) {
		// The low four bits are cleared before the call; every MixerPref9 constant is 16 or more,
		// so none of them is lost.
		outputRect[0] = prefs&0xFFFFFFF0;
		outputRect[1] = -1;
		int r;
		if((r = controlRenderer(nativeId, 32, outputRect))<0) throw new DSJException("setMixingPrefs failed: " + DSJException.hresultToHexString(r), r);
	}
	
	/**
	 * Returns the renderer's mixing preferences. See the MixerPref9_x constants in the {@link VMRControls} class.
	 * 
	 * @return int mixing preferences
	 */
	
	public int getMixingPrefs() {
		int r;
		if((r = controlRenderer(nativeId, 64, outputRect))<0) throw new DSJException("getMixingPrefs failed: " + DSJException.hresultToHexString(r), r);
		// On success the native result is the preference bits themselves; only a negative value
		// means failure.
		return r;
	}
	
	/**
	 * Returns the deinterlacing modes available for the given media flags.
	 *  
	 * @param mediaFlags int interlace flags of the media
	 * @return String[]
	 * @exception DSJException thrown if there is no VideoInfo2 or the mediatype is not flagged as interlaced.
	 * @see VMRControls#setDeinterlacingMode(int, String)
	 * @see VMRControls#getDeinterlacingMode(int)
	 */
	
	public String[] getAvailableDeinterlacers(int mediaFlags) {
		Vector info = new Vector();
		int res;
		if((res = VMRDeinterlace(nativeId, mediaFlags, null, info))==-1) {
			throw new DSJException("No VideoInfo2", DSJException.E_INVALID_ARG);
		}
		if(res==-2) {
			throw new DSJException("Mediatype not flagged as interlaced", DSJException.E_INVALID_ARG);
		}
		String[] s = new String[info.size()];
		info.toArray(s);
		return s;
	}
	
	/**
	 * Sets the deinterlacing mode. The graph is stopped and restarted for this.
	 * 
	 * @param mode media flags
	 * @param scheme deinterlacer as returned by getAvailableDeinterlacers
	 * @see VMRControls#getAvailableDeinterlacers(int)
	 * @see VMRControls#getDeinterlacingMode(int) 
	 * @exception DSJException thrown if the deinterlacer can't be set.
	 */
	
	public void setDeinterlacingMode(int mode, String scheme) {
		filtergraph.stop();
		// Flag 0x100 selects setting a scheme, 0x200 querying the current one, and no flag lists
		// the available ones. The graph is restarted even when setting fails, before the error is
		// thrown.
		int res = VMRDeinterlace(nativeId, mode|0x100, scheme, null);
		filtergraph.play();
		if(res<0) throw new DSJException("Can't set Deinterlacer", res);
	}
	
	/**
	 * Returns the current deinterlacing mode.
	 * 
	 * @param mode media flags
	 * @return String describing the current deinterlacer
	 * @see VMRControls#getAvailableDeinterlacers(int)
	 * @see VMRControls#setDeinterlacingMode(int, String) 
	 */
	
	public String getDeinterlacingMode(int mode) {
		Vector info = new Vector();
		VMRDeinterlace(nativeId, mode|0x200, null, info);
		// The current scheme is the first entry the native call adds.
		return info.get(0).toString();
	}
	
	/**
	 * Sets given BufferedImage as an overlay on the renderer. The image needs an alpha channel and a byte based data buffer;
	 * images not of TYPE_4BYTE_ABGR or TYPE_4BYTE_ABGR_PRE are converted in place. If {@code bi} is null the overlay is removed. 
	 * 
	 * If {@code srcRect} is set, it defines the rectangle in the overlay image to be rendered.
	 * If it is {@code null} the whole overlay image will be rendered.
	 * 
	 * @param bi BufferedImage with alpha channel
	 * @param srcRect source rectangle or null
	 * @param colorKey color key passed to the renderer, -1 if null
	 * @param alphaMultiplier alpha value passed to the renderer
	 * @return boolean return value indicating if the overlay has been set.
	 */
	
	public synchronized boolean setOverlayImage(BufferedImage bi, int[] srcRect, Color colorKey, float alphaMultiplier) {
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if(null==bi) {
			// A null image removes the overlay, with no colour key.
			renderAlphaBitmap(nativeId, null, null, -1, -1f);
			return overlayActive = false;
		}
		if(bi.getColorModel().hasAlpha()==false) {
			throw new DSJException("VMRControls: supplied overlay image has no alpha channel", DSJException.E_FORMAT_MISMATCH);
		}
		// A different size from the last overlay is treated as a new overlay rather than an update
		// of the active one.
		if(overlayActive && (bi.getWidth()!=overlayWidth || bi.getHeight()!=overlayHeight)) overlayActive = false;
		try {
			// getData returns the image's own byte storage, so the conversion below rewrites the
			// caller's image.
			overlayBuffer = ((DataBufferByte)bi.getWritableTile(bi.getWidth(), bi.getHeight()).getDataBuffer()).getData();
		} catch (Exception e) {throw new DSJException("VMRControls: incompatible image buffer", DSJException.E_FORMAT_MISMATCH); }
		if(bi.getType()!=BufferedImage.TYPE_4BYTE_ABGR && bi.getType()!=BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			// rewrite every pixel as A, B, G, R bytes
			int w = bi.getWidth()<<2, y, x;
			byte[] by = new byte[4], nv = new byte[4];
			for(y=x=0; y<bi.getHeight(); y++)	{
				for(x=0; x<w;) {
					// The pixel is copied out first because its converted bytes overwrite the same
					// four positions.
					System.arraycopy(overlayBuffer, (y*w)+x, by, 0, 4);
					try {
						nv[0] = (byte)bi.getColorModel().getAlpha(by);
						nv[1] = (byte)bi.getColorModel().getBlue(by);
						nv[2] = (byte)bi.getColorModel().getGreen(by);
						nv[3] = (byte)bi.getColorModel().getRed(by);
						overlayBuffer[(y*w)+x++] = nv[0];
						overlayBuffer[(y*w)+x++] = nv[1];
						overlayBuffer[(y*w)+x++] = nv[2];
						overlayBuffer[(y*w)+x++] = nv[3];
					} catch (Exception e) {
						throw new DSJException("VMRControls: incompatible image buffer", DSJException.E_FORMAT_MISMATCH);
					}
				}
			}
		}
		overlayWidth = bi.getWidth();
		overlayHeight = bi.getHeight();
		// Entry 0 carries 0x10000 when an overlay of the same size is already active. Entries 1 to
		// 3 hold 0 and the image size, and entries 4 to 7 hold the source rectangle, which
		// defaults to the whole image.
		int[] coords = new int[] {overlayActive ? 0x10000 : 0, 0, bi.getWidth(), bi.getHeight(), srcRect==null ? 0 : srcRect[0], srcRect==null ? 0 : srcRect[1], srcRect==null ? bi.getWidth() : srcRect[2], srcRect==null ? bi.getHeight() : srcRect[3]};
		// The graph must still be active when the bitmap is handed to the renderer.
		if(!filtergraph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return(overlayActive = renderAlphaBitmap(nativeId, overlayBuffer, coords, colorKey == null ? -1 : colorKey.getRGB(), alphaMultiplier));
	}
	
	native long setupVMRControls(long nativeId, float[] procAmpRanges);
	native int controlRenderer(long nativeId, int cmd, int[] args);
	native boolean addVMRFileSource(long nativeId, String fileName, int index, int depth);
	native boolean addVMRFilterSource(long nativeId, DSFilterInfo src, int index, int depth);
	native boolean addVMRGraphSource(long nativeId, long grId2, int index, int depth);
	native boolean renderAlphaBitmap(long nativeId, byte[] image, int[] coords, int colorKey, float alphaMultiplier);
	native int grabBMP(long nativeId, byte[] buf, int start, int end);
	native int VMRDeinterlace(long nativeId, int offs, String deintGUID, Vector info);
}
