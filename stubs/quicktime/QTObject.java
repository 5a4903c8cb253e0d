/*
 * Stand-in for QuickTime for Java's QTObject, the base of the objects that wrap native QuickTime
 * data. Without the native engine no such object is ever made, so disposing one frees nothing.
 */
package quicktime;

public class QTObject {
	private boolean disposed;

	protected QTObject() throws QTException {
		throw QTSession.notWorking();
	}

	public void disposeQTObject() throws QTException {
		disposed = true;
	}
}
