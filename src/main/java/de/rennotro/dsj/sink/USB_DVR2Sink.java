/*
 * Playout sink that locates a hardware output filter by its display name and describes itself by
 * path and filter names.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

public class USB_DVR2Sink extends PlayoutSink {
	public USB_DVR2Sink() {
		this.subType = 1;
		DSFilterInfo output = DSFilterInfo.filterInfoForName("Cirrus Logic USB-DVR2 Sink");
		// Fails fast with E_FILTER_NOT_FOUND when no filter of that name is installed.
		if(output == null) throw new DSJException("USB_DVR2Sink, Cirrus Logic USB_DVR2 filter not found", DSJException.E_FILTER_NOT_FOUND);
		setHardwareOutputFilter(output);
	}
	
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append("USB_DVR2Sink: ");
		info.append(path);
		info.append("\n");
		
		// Each member is read in its own try, so a null one is skipped together with its newline.
		try {
		info.append(videoEncoder.getName());
		info.append("\n");
		} catch(NullPointerException npe) {};
		try {
		info.append(muxer.getName());
		info.append("\n");
		} catch(NullPointerException npe) {};
		try {
		info.append(writer.getName());
		} catch(NullPointerException npe) {};
		
		return info.toString();
	}
}
