/*
 * Stand-in for QuickTime for Java (a native media engine for Windows and Mac that these machines lack).
 * QuickTime is installed but not working here: QTSession.open() fails, and every call that needs the
 * native engine throws the same QTException, so the program keeps to its own non-QuickTime paths.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.LinkedHashSet;
import java.util.Set;

import quicktime.QTException;
import quicktime.QTSession;

/** An AWT image producer over a native drawer; without the engine it has no pixels to give. */
public class QTImageProducer implements ImageProducer {
	private final Set<ImageConsumer> consumers = new LinkedHashSet<ImageConsumer>();

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
		throw QTSession.notWorking();
	}

	public synchronized void addConsumer(ImageConsumer consumer) {
		consumers.add(consumer);
	}

	public synchronized boolean isConsumer(ImageConsumer consumer) {
		return consumers.contains(consumer);
	}

	public synchronized void removeConsumer(ImageConsumer consumer) {
		consumers.remove(consumer);
	}

	public void startProduction(ImageConsumer consumer) {
		addConsumer(consumer);
		consumer.imageComplete(ImageConsumer.IMAGEERROR);
		removeConsumer(consumer);
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		consumer.imageComplete(ImageConsumer.IMAGEERROR);
	}
}
