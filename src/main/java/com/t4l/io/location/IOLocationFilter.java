package com.t4l.io.location;

/**
 * Decides which locations a list or a dialog shows: filter() returns the location to show in the
 * place of the one given (usually that same location), or null to leave it out.
 */
public abstract class IOLocationFilter {

	public abstract IOLocation filter(IOLocation loc);
}
