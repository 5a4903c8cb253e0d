package de.rennotro.dsj.util;

/**
 * A source of an MPEG-2 transport or program stream (a file, a network stream, a tuner, an HDV
 * tape) that tells the program map and the streams of its programs.
 */
public interface MPEGSource {
	/** The PID of the program map table. */
	int getPMT_PID();

	/** The PIDs of the first program's video and audio streams. */
	int[] getProgramPIDs();

	/** The stream types of the first program's video and audio streams. */
	int[] getStreamTypes();

	/** All programs found. */
	MPEGProgram[] getPrograms();
}
