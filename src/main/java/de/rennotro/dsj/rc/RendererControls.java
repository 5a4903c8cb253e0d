package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Base class for video renderer controls. This class is extended by 
 * classes that provide access to additional features of specific
 * renderers, as well as the rendering component for Java2D.
 * <p>Renderer specific properties and methods can be accessed by downcasting 
 * the object returned by {@link #getControls(DSFiltergraph)}.
 */

public class RendererControls {
	DSFiltergraph filtergraph;
	/**
	 * IMG is a mutable static, not a constant.
	 */
	public static int IMG = 0x01;
	/** Renderer types */
	public static final int DDR = 0x0000, J2D = 0x0002, VMR = 0x0020, NVR = 0x0040;
	public	int type;

	int 
	flags;
	
	/**
	 * Eight slots, of which subclasses shown fill only the first five.
	 */
	int[] outputRect = new int[8];
	
	RendererControls() {}
	
	RendererControls(DSFiltergraph filtergraph) {
		this.filtergraph = filtergraph;
	}
	
	/**
	 * Creates the controls matching the graph's renderer. Graphs without media of type 0
	 * always get Java2D controls.
	 * @throws DSJException if the renderer has no controls.
	 */
	public static RendererControls getControls(DSFiltergraph filtergraph) {
		// The lower seven bits of the output flags select the renderer.
		int rendererMode = filtergraph.getOutFlags() & 0x7f;
		RendererControls controls;
		// Graphs without media of type 0 always get Java2D controls, whatever the renderer mode.
		if(!filtergraph.hasMediaOfType(0)) {
			controls = new J2DControls(filtergraph);
		} else {
			switch(rendererMode) {
			case DDR: controls = new DirectDrawControls(filtergraph);
			break;
			case J2D: controls = new J2DControls(filtergraph);
			break;
			// Mode 16 shares the DirectShow renderer controls with NVR.
			case 16:
			case NVR: controls = new DSRendererControls(filtergraph);
			break;
			case VMR: controls = new VMRControls(filtergraph);
			break;
			// Any other mode, including combinations of the listed bits, has no controls.
			default: throw new DSJException("Renderer has no controls", DSJException.E_CTRL_NOT_SUPPORTED);
			}
		}
		return controls;
	}
	
	public void setFlags(int flags) {}
	public int getFlags() { return flags; }
	
	/**
	 * Displays an overlay image on top of the media. Not supported by this base class.
	 * @param image image.
	 * @param widthRect position and size of the overlay rect, or null.
	 * @param colorKey RGB color to be excluded.
	 * @param defaultAlpha alpha value.
	 * @return Success.
	 */	
	public synchronized boolean setOverlayImage(BufferedImage image, int[] widthRect, Color colorKey, float defaultAlpha) {
		return false;
	}
	
	/**
	 * Sets the target rectangle on the destination component.
	 * @param index 0: Main display position  1: Overlay.
	 * @param x position on destination component.
	 * @param y position on destination component.
	 * @param w Width.
	 * @param h Height.
	 */
	public void setOutputRect(int index, int x, int y, int w, int h) {}
	
	/**
	 * Method to be called on component resize.
	 * @param x position on destination component.
	 * @param y position on destination component.
	 * @param w Width.
	 * @param h Height.
	 */
	public void displayResized(int x, int y, int w, int h) {}
	
	
	/**
	 * Returns basic statistics of renderer filter operation.
	 * @return integer vector with operation statistics, null if not available.
	 */
	public int[] getRendererStatistics() { return null; }
}
