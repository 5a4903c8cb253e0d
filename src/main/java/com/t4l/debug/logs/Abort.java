package com.t4l.debug.logs;

/**
 * Thrown to abort work on a report.
 */
class Abort extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * The report whose work was aborted, so the catcher knows which one it was.
	 */
	final LogReport report;

	Abort(LogReport report) {
		this.report = report;
	}
}
