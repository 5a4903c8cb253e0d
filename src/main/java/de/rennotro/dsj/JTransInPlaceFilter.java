package de.rennotro.dsj;

/**
 * Changes samples in place as they pass through a graph: DSFiltergraph.insertTransInPlaceFilter
 * puts it between two filters, and each sample buffer is handed to transform.
 */
public interface JTransInPlaceFilter {
	/**
	 * Works on the sample in the buffer. Returns null when the sample stays as it is, else the start
	 * and end offsets of the changed data.
	 */
	int[] transform(DSSampleBuffer buffer);
}
