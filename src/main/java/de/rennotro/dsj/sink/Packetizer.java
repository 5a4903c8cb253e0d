package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;

/**
 * Cuts the samples of a stream into the units a sink sends (such as whole MPEG audio frames) and
 * hands them to the sink's acceptSample.
 */
abstract class Packetizer {
	/** The sink that receives the cut samples. */
	JSink sink;
	/** The media type of the stream. */
	DSMediaType mediaType;

	/**
	 * The packetizer for a stream type; 3 (MPEG audio) is the one there is.
	 * 
	 * @throws DSJException for another type.
	 */
	static Packetizer create(int type, DSMediaType mediaType, JSink sink) {
		// Type 3 is the only type with a packetizer; every other type fails with E_UNKNOWN.
		if (type == 3) {
			return new MpaFramer(mediaType, sink);
		}
		throw new DSJException("no packetizer for stream type " + type, DSJException.E_UNKNOWN);
	}

	/** Takes the next sample of the stream. */
	abstract void feed(SampleBuffer s);

	/** Takes a sample that a sink received from its graph. */
	final void process(SampleBuffer s) {
		// Received samples and written samples are cut the same way. Both entry points only
		// forward to feed.
		feed(s);
	}

	/** Takes a sample a sink is about to write. */
	final void write(SampleBuffer s) {
		feed(s);
	}
}
