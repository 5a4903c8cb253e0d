/*
 * Collects the pixels an ImageProducer pushes into an int ARGB array and turns them into a
 * BufferedImage. loadImage registers this consumer with startProduction and then blocks until
 * finish sets done. finish runs from imageComplete, or from a cancellation or interrupt, and sets
 * the failed flag under this object's monitor before detaching the consumer. setDimensions must
 * arrive before any pixels are kept, and a load that never gets dimensions counts as failed. The
 * static helpers wait for a toolkit Image to load or copy its first frame.
 */
package com.t4l.image;

import com.t4l.Cancellable;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Loads the pixels an image producer delivers into a TYPE_INT_ARGB BufferedImage.
 */
public class ImageLoader implements ImageConsumer {

    private final ImageProducer producer;
    private final ChangeListener listener;
    private final Cancellable cancellable;
    /** how many frames to take before the producer is left, for animated images */
    private final int frameLimit;

    /**
     * These stay -1 until setDimensions runs, and pixels stays null until then, so setPixels
     * ignores any data that arrives earlier.
     */
    private int width = -1, height = -1;
    private int[] pixels;
    private BufferedImage image;
    private int framesDone = 0;
    /**
     * started lets only the first loadImage call start production. finish sets done once, and
     * failed is then true on an error, an abort, a cancellation, an interrupt, or when no
     * dimensions arrived.
     */
    private boolean done = false, failed = false, started = false;

    /**
     * @param producer the source of the pixels.
     * @param listener told each time more pixels have arrived, or null.
     * @param cancellable loading stops when it reports cancellation, or null.
     * @param frameLimit how many frames of an animated image are read; the image holds the last
     * of them.
     */
    public ImageLoader(ImageProducer producer, ChangeListener listener, Cancellable cancellable,
            int frameLimit) {
        this.producer = producer;
        this.listener = listener;
        this.cancellable = cancellable;
        // A limit of 0 or less is raised to 1, so at the latest the first completed frame ends the
        // load.
        this.frameLimit = Math.max(1, frameLimit);
    }

    /**
     * Has the producer deliver the pixels, and waits until they have arrived.
     *
     * @throws RuntimeException if the producer reports an error.
     */
    public void loadImage() {
        synchronized (this) {
            // A later caller doesn't restart the producer. It waits for the first load and gets
            // the same failure, if any.
            if (started) {
                waitUntilDone();
                return;
            }
            started = true;
        }
        // This runs outside the lock, so producer callbacks on other threads can take the monitor
        // while production starts.
        producer.startProduction(this);
        synchronized (this) {
            waitUntilDone();
        }
    }

    private void waitUntilDone() {
        while (!done) {
            if (cancellable != null && cancellable.isCancelled()) {
                finish(true);
                break;
            }
            try {
                // wait releases the monitor so the callbacks can run. The 100 ms timeout lets a
                // cancellation be noticed even when no callback arrives.
                wait(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the load ends as failed, so the caller gets
                // the RuntimeException.
                Thread.currentThread().interrupt();
                finish(true);
                break;
            }
        }
        if (failed) {
            throw new RuntimeException("The image could not be loaded");
        }
    }

    /**
     * The loaded image, loading it first if needed.
     */
    public BufferedImage getImage() {
        loadImage();
        synchronized (this) {
            if (image == null) {
                // Both sizes are raised to at least 1 because BufferedImage rejects zero sizes.
                // The image is built once, and later calls return the same instance.
                image = new BufferedImage(Math.max(1, width), Math.max(1, height),
                        BufferedImage.TYPE_INT_ARGB);
                image.getRaster().setDataElements(0, 0, width, height, pixels);
            }
            return image;
        }
    }

    public synchronized void setDimensions(int w, int h) {
        width = w;
        height = h;
        // The array has at least one element, so a 0 by 0 image still gets a non-null array and
        // doesn't count as failed.
        pixels = new int[Math.max(1, w * h)];
    }

    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel model) {
    }

    public void setHints(int hintflags) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] data, int off,
            int scansize) {
        synchronized (this) {
            if (pixels == null) {
                return;
            }
            for (int row = 0; row < h; row++) {
                // Source rows are scansize apart and target rows are width apart. For width 10, x
                // 2 and y 3, the first row lands at index 32.
                int src = off + row * scansize, dst = (y + row) * width + x;
                for (int col = 0; col < w; col++) {
                    // Masking each byte to 0-255 keeps indices above 127 from turning negative.
                    pixels[dst + col] = model.getRGB(data[src + col] & 0xff);
                }
            }
        }
        changed();
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] data, int off,
            int scansize) {
        synchronized (this) {
            if (pixels == null) {
                return;
            }
            // Pixels already in the default ARGB layout are copied row by row. Any other model
            // converts each value through getRGB.
            boolean plain = model == null || model.equals(ColorModel.getRGBdefault());
            for (int row = 0; row < h; row++) {
                int src = off + row * scansize, dst = (y + row) * width + x;
                if (plain) {
                    System.arraycopy(data, src, pixels, dst, w);
                } else {
                    for (int col = 0; col < w; col++) {
                        pixels[dst + col] = model.getRGB(data[src + col]);
                    }
                }
            }
        }
        // The listener is told outside the lock, so it runs without this loader's monitor held.
        changed();
    }

    private void changed() {
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public void imageComplete(int status) {
        if (status == IMAGEERROR || status == IMAGEABORTED) {
            finish(true);
        } else if (status == STATICIMAGEDONE) {
            finish(false);
        } else if (status == SINGLEFRAMEDONE) {
            synchronized (this) {
                framesDone++;
            }
            // With frameLimit 3, the third SINGLEFRAMEDONE finishes the load, and the array keeps
            // that frame's pixels.
            if (framesDone >= frameLimit) {
                finish(false);
            }
        }
    }

    private void finish(boolean error) {
        synchronized (this) {
            // Only the first call counts, so a cancellation followed by the producer's own
            // completion report leaves the outcome unchanged.
            if (done) {
                return;
            }
            done = true;
            failed = error || pixels == null;
            notifyAll();
        }
        // Detaching stops further callbacks, such as an animated image's later frames.
        producer.removeConsumer(this);
    }

    /**
     * Waits until the image has been fully loaded.
     */
    public static void loadImage(Image image) {
        final Object lock = new Object();
        final boolean[] ready = new boolean[1];
        ImageObserver observer = new ImageObserver() {
            public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
                // Returning false after any final flag tells the toolkit no more updates are
                // wanted.
                if ((flags & (ALLBITS | FRAMEBITS | ERROR | ABORT)) != 0) {
                    synchronized (lock) {
                        ready[0] = true;
                        lock.notifyAll();
                    }
                    return false;
                }
                return true;
            }
        };
        // prepareImage returns true when the image is already fully loaded, so there is nothing to
        // wait for.
        if (Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, observer)) {
            return;
        }
        synchronized (lock) {
            while (!ready[0]) {
                // The status is also polled on each 100 ms wake-up, so the loop ends even if the
                // final state was reached without the observer signalling.
                int status = Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null);
                if ((status & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS
                        | ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    break;
                }
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored and the method returns without waiting
                    // further.
                    return;
                }
            }
        }
    }

    /**
     * A TYPE_INT_ARGB copy of the image's (first frame's) pixels.
     */
    public static BufferedImage createImage(Image image) {
        // A frame limit of 1 keeps only the first frame, and a failed load surfaces as a
        // RuntimeException from getImage.
        return new ImageLoader(image.getSource(), null, null, 1).getImage();
    }
}
