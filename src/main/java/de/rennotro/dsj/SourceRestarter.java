package de.rennotro.dsj;

/**
 * Restarts the delivery of a Java source filter when the native side asks for it (event 813),
 * on a thread of its own so that the event is not held up.
 */
class SourceRestarter implements Runnable {
	private final CompressedJavaSource source;

	SourceRestarter(CompressedJavaSource source) {
		this.source = source;
	}

	public void run() {
		try {
			source.start();
		} catch (DSJException e) {
			DSJUtils.logln(2, "restart failed: " + e.getMessage());
		}
	}
}
