/*
 * Single-method hook that takes an Exportable and returns one in its place.
 */
package com.t4l.export;

public interface ExportableFilter 
{
	public Exportable filterExportable(Exportable theExportable);
}
