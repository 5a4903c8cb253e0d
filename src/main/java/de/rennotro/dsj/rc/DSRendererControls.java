/*
 * Reads video renderer statistics. The constructor keeps the filter returned by findRenderer(0),
 * and getRendererStatistics passes the graph and filter IDs to native code, turning a null result
 * into a DSJException.
 */
package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

/**
 * Controls for DirectShow video renderer filters, giving access to renderer statistics.
 */

public class DSRendererControls extends RendererControls {
	private DSFilter videoRenderer;
	
	DSRendererControls(DSFiltergraph filtergraph) {
		super(filtergraph); 
		filtergraph.getID();
		type = RendererControls.NVR;
		// Construction fails instead of leaving videoRenderer null, so getRendererStatistics can
		// call videoRenderer.getID() without a check.
		if((videoRenderer = filtergraph.findRenderer(0)) == null) 
			throw new DSJException("Video renderer filter not found", DSJException.E_FILTER_NOT_FOUND);
		
	}
	
	public int[] getRendererStatistics() {
		int[] result = nativeGetRendererStats(filtergraph.getID(), videoRenderer.getID());
		if(result == null) throw new DSJException("IQualProp interface not available", DSJException.E_NOT_AVAILABLE);
		return result;
	}
	
	native int[] nativeGetRendererStats(long fgraph, long filterID);

}
