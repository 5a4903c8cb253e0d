/*
 * Marker with no members, returned by each exporter's getExportSettings.
 */
package com.t4l.export;

public interface ExportSettings {

	
	
}
