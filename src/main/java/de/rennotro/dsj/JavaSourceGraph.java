/*
 * Graph whose source is a JavaSourceFilter. The constructor inserts the filter, then connects it
 * either to a file writer chosen by the target file's format or to default rendering. It throws
 * DSJException on a negative result and then prepares the graph. Drawing and frame submission are
 * passed on to the filter.
 */
package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.beans.PropertyChangeListener;

public class JavaSourceGraph extends DSGraph {
    private JavaSourceFilter sourceFilter;

    JavaSourceGraph(int type, int flags, int w, int h, float freq, String file, DSFilterInfo dsi, boolean adapt, PropertyChangeListener pcl) {
    	super("empty", type, pcl);
    	
    	int dbd = 24;
    	try {
    		dbd = Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth"));
    	} catch (Exception e) {    		
    	}
    	// Only the low 8 bits of flags are passed on; when the bit-depth preference is not 24,
    	// 0x100 is added.
    	int fm = flags & 0xFF;
    	javaSource = true;
    	sourceFilter = insertJavaSourceFilter(w, h, freq, dbd == 24 ? fm : fm | 0x100);
    	int jc = 0;
    	
    	if (file != null) {
    		if (DSJUtils.isDirectTargetFormat(file))
    			jc = setSourceGraphRenderFile(graphHandle, file, dsi, adapt);
    		else if (DSJUtils.isEncodedTargetFormat(file)) {
    			// A filter info whose name contains "none" falls back to the default, but dsi's
    			// preferred format is still copied onto it.
    			DSFilterInfo t = dsi != null && dsi.getName().indexOf("none") == -1  ? resolveFilterInfo(dsi) : getDefaultFilterInfo();
    			if (dsi != null) t.setPreferredFormat(dsi.getPreferredFormat());
    			jc = setSourceGraphRenderFile(graphHandle, file, t, adapt);
    		} else
    			throw new DSJException("JavaSourceGraph, invalid target file format", DSJException.E_INVALID_FILE);
    	} else {	
    		// Success of renderPin becomes 0 and failure becomes -1, which is thrown below.
    		jc = sourceFilter.renderPin(sourceFilter.getPin(0, 0)) ? 0 : -1;
    	}
    	
    	if (jc < 0) throw new DSJException("JavaSourceGraph setup failed: "+jc, jc);
    	
    	
    	noXMLGraph = !initXMLGraph(graphHandle);
    		    	
    	prepareGraph();
    }
    
  
    
	/**
	 * Gets a Graphics2D suitable for drawing into the video stream.
	 */
    public Graphics2D getDrawingSurface() {
		return sourceFilter.getDrawingSurface();
	}
    
    public int submitFrame() {    	
    	return sourceFilter.setJavaImage();
    }
    
    public int submitPartialFrame(int[] area) {
    	return sourceFilter.drawJavaImage(area);
    }
    
 
    /**
     * The argument is not used; sending a null image ends the video stream.
     */
    final void closeSources(boolean f) {
    	sourceFilter.setJavaImage(null);
    }
}
