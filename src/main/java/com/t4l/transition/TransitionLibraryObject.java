/*
 * Presents the registered transitions as entries in a resource library, each with a still
 * thumbnail and, while selected, an animated preview. Folder asks TransitionManager for
 * transitions of performance 0 to 2, without the random or "none" entries, and wraps each one in a
 * TransitionObject. That object's label draws two generated sample images through
 * TransitionManager.paintTransition. Default thumbnails are written to temp files and found again
 * through the static cacheTable, keyed by name. Animation comes from one static background thread.
 * It paints frames into the selected label's images, notifies the renderer callback and stops when
 * the label is deselected or no longer renderable.
 */
package com.t4l.transition;

import com.t4l.Cancellable;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.frames.Frames;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.swing.RendererCallback;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.AbstractSingleResourceObject;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * A library object class for transitions.
 */
public class TransitionLibraryObject {

    /**
     * Maps a transition's localized name to the temp file holding its default thumbnail. Because
     * it is static, a thumbnail outlives the object and label that rendered it. Only labels whose
     * object has no TransitionCanvas read or fill it.
     */
    private static Hashtable cacheTable = new Hashtable();

    /**
     * The single animation thread shared by every label; getPreview(callback) retargets it while
     * it is alive and replaces it once its loop has ended.
     */
    private static AnimatorThread animator;

    /**
     * Wraps one Transition as a library entry; getObject() yields the Transition, while its
     * label's getObject() yields this wrapper.
     */
    public static class TransitionObject extends AbstractSingleResourceObject {

        /**
         * With a canvas set, both previews use the canvas's transition and option. The stored
         * thumbnail is returned to the image pool and cleared so the next getPreview() renders it
         * again, and from then on it is neither read from nor written to cacheTable.
         */
        public void setTransitionCanvas(TransitionCanvas tc) {
            transitionCanvas = tc;
            ImageUtilities.checkinImage(label.bi3);
            label.bi3 = null;
        }

        /**
         * While null, previews use the transition's own default option.
         */
        TransitionCanvas transitionCanvas = null;

        Transition transition;

        public TransitionObject(Transition t) {
            transition = t;
        }

        public String getLibraryKey() {
            return null;
        }

        public String getName() {
            return transition.getLocalizedName();
        }

        public Object getObject() {
            return transition;
        }

        /**
         * Created lazily by getResourceLabel() and reused afterwards, so the animator and
         * setTransitionCanvas reach the label that was handed out.
         */
        TransitionObjectResourceLabel label = null;

        public ResourceLabel getResourceLabel() {
            if (label == null)
                label = new TransitionObjectResourceLabel();
            return label;
        }

        class TransitionObjectResourceLabel extends ResourceLabel implements LibraryResourceLabel {

            /**
             * False while selected, when the preview is the buffer the animator keeps rewriting;
             * true otherwise.
             */
            public boolean isUpdated() {
                if (isSelected()) {
                    return false;
                } else {
                    return true;
                }
            }

            /**
             * The frame being painted; transitionImageBuffer gets a full copy of each finished
             * frame and is the image handed out, so callers see finished frames rather than the
             * one in progress.
             */
            BufferedImage transitionImage;

            BufferedImage transitionImageBuffer;

            public TransitionObjectResourceLabel() {
                setText(TransitionObject.this.getName());
                setToolTipText(TransitionObject.this.getName());
            }


            protected boolean _isContainer() {
                return false;
            }

            public Object getObject() {
                return TransitionObject.this;
            }

            public boolean isDraggable() {
                return true;
            }

            /**
             * Size of both animation images, set back to 100 by 100 on every animated getPreview
             * call.
             */
            Dimension targetDimension = new Dimension(100, 100);

            boolean animating = false;


            /**
             * Only a selected label whose callback reports it renderable is animated; anything
             * else falls back to super.getPreview(callback).
             */
            public BufferedImage getPreview(RendererCallback callback) {
                if (isSelected()) {
                    if (callback != null && callback.isRenderable(this)) {
                        Dimension targetDim = new Dimension(100, 100);
                        targetDimension = targetDim;
                        // If the existing pair differs from targetDimension, both are returned to
                        // the pool and nulled so a matching pair is checked out below.
                        if (transitionImage != null) {
                            if (transitionImage.getWidth() != targetDimension.width || transitionImage.getHeight() != targetDimension.height) {
                                ImageUtilities.checkinImage(transitionImage);
                                ImageUtilities.checkinImage(transitionImageBuffer);
                                transitionImage = null;
                                transitionImageBuffer = null;
                            }
                        }
                        if (transitionImage == null) {
                            transitionImage = ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
                            transitionImageBuffer = ImageUtilities.checkoutImage(targetDimension.width, targetDimension.height, BufferedImage.TYPE_INT_ARGB);
                        }

                        // A live thread only needs its target switched; a thread whose run() has
                        // returned cannot be restarted, so a new one is created.
                        if (animator != null && animator.isAlive()) {
                            // Use the existing animator thread.
                            animator.setTransitionObject(TransitionObject.this, callback);
                        } else {
                            // Create a new animator thread to asynchronously render the transition.
                            animator = new AnimatorThread();
                            animator.setTransitionObject(TransitionObject.this, callback);
                            animator.start();
                        }

                        // Returned at once, possibly still blank; the animator fills it and calls
                        // callback.update on this label after each frame.
                        return transitionImageBuffer;
                    }
                }
                return super.getPreview(callback);
            }

            public void dispatchEvent(MouseEvent me) {
            }

            /**
             * bi3 is the still thumbnail; bi1 and bi2 are the two sample images, made once by
             * initialize() and shared by the thumbnail and the animation.
             */
            BufferedImage bi3, bi1, bi2;

            /**
             * Tries, in order, the thumbnail already held in bi3, then the cached file when no
             * canvas is set. Failing both, it renders afresh at the transition's preview progress
             * with its default option on a white 100 by 100 image.
             */
            public BufferedImage getPreview() {
                if (bi3 != null)
                    return bi3;

                // We only cache transition thumbnails in the internal library.
                if (transitionCanvas != null || cacheTable.get(TransitionObject.this.getName()) == null) {
                    // Do nothing.
                } else {
                    // If reading the file fails, the error is logged and the thumbnail is rendered
                    // below, which also overwrites this table entry.
                    File f = (File) cacheTable.get(TransitionObject.this.getName());
                    try {
                        bi3 = MiscAWT.uncache(null, f);
                        return bi3;
                    } catch (IOException e) {
                        ErrorManager.println(e);
                    }
                }

                initialize();

                Dimension targetDim = new Dimension(100, 100);
                bi3 = ImageUtilities.checkoutImage(targetDim.width, targetDim.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi3.createGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, targetDim.width, targetDim.height);
                // Quality hints for the still image, where animation frames use previewHints.
                g.setRenderingHints(ImageUtilities.qualityHints);

                TransitionManager.paintTransition(g, bi1, bi2, // Images to transition...
                                                  transition, // Transition type...
                                                  transition.getDefaultOption(), // Transition option...
                                                  transition.getPreviewProgress(), // Progress of the transition...
                                                  true // Draw the entire image.
                );

                g.dispose();

                if (transitionCanvas != null) {
                    // Do nothing;
                } else {
                    try {
                        // Only thumbnails drawn with the transition's defaults are stored, because
                        // a canvas may supply another option; a write failure is logged and the
                        // image is still returned.
                        File cacheFile = FileManager.createTempFile(-1, null, "tran", MiscAWT.getTempImageExt(), true);
                        MiscAWT.cache(bi3, cacheFile);
                        cacheTable.put(TransitionObject.this.getName(), cacheFile);
                    } catch (IOException ioe) {
                        ErrorManager.println(ioe);
                    }
                }

                return bi3;
            }

            public ResourceObject getLibraryObject() {
                return TransitionObject.this;
            }

            public boolean updateIcon() {
                return false;
            }


            public LocalizedMenuItem[] getContextualMenuItems() {
                return null;
            }

            /**
             * The bi1 check lets getPreview() and every animator pass call this repeatedly. Image
             * A is a red-to-yellow gradient from top left with the first caption. Image B is green
             * at bottom left to blue at top right, drawn with the same text box after its text is
             * changed.
             */
            private void initialize() {
                if (bi1 != null) return;

                bi1 = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);
                bi2 = ImageUtilities.checkoutImage(100, 100, BufferedImage.TYPE_INT_ARGB);

                Color exampleTextColor = Color.black;

                SimpleTextBox t = new SimpleTextBox("Default", 72, Strings.Get("VisualCanvasSlideShow.ExampleA"), exampleTextColor, true);
                t.setVerticalAlignment(0.5f);
                Graphics2D g = bi1.createGraphics();
                g.setPaint(new GradientPaint(0, 0, Color.red, bi1.getWidth(), bi1.getHeight(), Color.yellow));
                g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());

                t.setBounds(new Rectangle(0, 0, bi1.getWidth(), bi1.getHeight()));
                t.draw(g, false, false);
                g.dispose();

                g = bi2.createGraphics();

                g.setPaint(new GradientPaint(0, bi1.getHeight(), Color.green, bi1.getWidth(), 0, Color.blue));
                g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());

                t.setText(Strings.Get("VisualCanvasSlideShow.ExampleB"));
                t.draw(g, false, false);
                g.dispose();
            }
        }
    }

    // Renders the animated preview of the selected transition in the background.
    private static class AnimatorThread extends Thread {

        /**
         * Read at the start of each pass; setting it to null ends the loop and with it the thread.
         */
        TransitionObject transitionObject;

        RendererCallback callback;

        AnimatorThread() {
            super("TransitionsPreviewAnimator");
        }

        /**
         * Called by getPreview(callback) to point the running loop at another label; the loop
         * reads both fields on its following pass.
         */
        public void setTransitionObject(TransitionObject transitionObject, RendererCallback callback) {
            this.transitionObject = transitionObject;
            this.callback = callback;
        }

        /**
         * Does nothing; it only gives the loop something to pass through the event dispatch thread
         * after each frame.
         */
        Runnable breather = new Runnable() {
            public void run() {
            }
        };


        /**
         * Each pass paints one frame, copies it to the buffer, notifies the callback, advances the
         * progress, pauses about 100 ms and then checks whether to continue.
         */
        public void run() {
            float amount = 0;

            while (transitionObject != null) {

                // Ensures the sample images exist even if the still thumbnail was never requested.
                transitionObject.label.initialize();

                // Both branches clear to white first, so areas a transition leaves unpainted show
                // white rather than the previous frame; they differ only in whose transition and
                // option are used.
                if (transitionObject.transitionCanvas != null) {
                    // Use customized transition from the node.
                    Graphics2D g = transitionObject.label.transitionImage.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
                    g.setRenderingHints(ImageUtilities.previewHints);
                    TransitionManager.paintTransition(g, transitionObject.label.bi1, transitionObject.label.bi2, // Images to transition...
                                                      transitionObject.transitionCanvas.getTransition(), // Transition type...
                                                      transitionObject.transitionCanvas.getTransitionOption(), // Transition option...
                                                      amount, // Progress of the transition...
                                                      true // Draw the entire image.
                    );
                    g.dispose();
                } else {
                    // Use default transition.
                    Graphics2D g = transitionObject.label.transitionImage.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, transitionObject.label.targetDimension.width, transitionObject.label.targetDimension.height);
                    g.setRenderingHints(ImageUtilities.previewHints);
                    TransitionManager.paintTransition(g, transitionObject.label.bi1, transitionObject.label.bi2, // Images to transition...
                                                      transitionObject.transition, // Transition type...
                                                      transitionObject.transition.getDefaultOption(), // Transition option...
                                                      amount, // Progress of the transition...
                                                      true // Draw the entire image.
                    );

                    g.dispose();
                }

                // Copying the finished frame is what publishes it, since the buffer is the image
                // getPreview(callback) returned.
                Graphics2D g2 = transitionObject.label.transitionImageBuffer.createGraphics();
                g2.drawImage(transitionObject.label.transitionImage, 0, 0, null);
                g2.dispose();

                if (callback != null)
                    callback.update(transitionObject.label);

                // Example: progress runs 0, 0.1, 0.2 and so on, and once it rises past 1 it
                // restarts at 0, so at about 100 ms per frame one cycle takes roughly a second.
                amount += 0.10;

                if (amount > 1)
                    amount = 0;

                // On a 1.5 runtime the pause is a busy-wait; elsewhere it sleeps, and an
                // interruption is logged without ending the loop.
                String javaVersion = System.getProperty("java.version");
                if (javaVersion.startsWith("1.5")) {
                    // Busy-wait on Java 1.5 instead of sleeping.
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 100) ;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException iex) {
                        ErrorManager.println(iex);
                    }
                }

                // Deselection, or a callback that no longer renders the label, clears
                // transitionObject and ends the thread; the next animated getPreview then starts a
                // new one. The callback reached here came from getPreview(callback), which had
                // checked it was not null.
                if (transitionObject.label.isSelected()) {
                    if (!callback.isRenderable(transitionObject.label)) {
                        transitionObject = null;
                        break;
                    }
                } else {
                    transitionObject = null;
                    break;
                }

                // Just give a moment to catch up with events from the GUI.
                MiscAWT.runInEventDispatchThread(true, breather);
            }
        }
    }

    /**
     * Library folder whose children are the transitions, shown with a fixed icon.
     */
    public static class Folder implements ResourceObject {

        public static final BufferedImage icon = ImageUtilities
                .createBufferedImage(Frames.class.getResource("resources/blend.png"));

        /**
         * Value reported by getWeight(); 5 until setWeight replaces it.
         */
        int weight = 5;

        /**
         * Estimated performance values accepted by both getChildCount() and listChildren(); a
         * transition whose renderer estimates another value is left out.
         */
        int[] speeds = {0, 1, 2};

        /**
         * Runs the same query as listChildren, but does not skip entries keyed "none" as
         * listChildren does.
         */
        public int getChildCount() {
            return TransitionManager.getTransitions(false, false, true, speeds).length;
        }

        public String getLibraryKey() {
            return "library.transitions";
        }

        public String getName() {
            return Strings.Get("FramesTransitionLibraryObject.FolderName");
        }

        public Object getObject() {
            return null;
        }

        public ResourceObject getParentObject() {
            return null;
        }

        /**
         * A new label on each call, whereas TransitionObject keeps one.
         */
        public ResourceLabel getResourceLabel() {
            return new FolderResourceLabel();
        }

        public Comparator getSortOrderForChildren() {
            return null;
        }

        public int getWeight() {
            return weight;
        }

        public boolean isMissing() {
            return false;
        }

        public boolean isResourceContainer() {
            return true;
        }

        /**
         * Ignores lm and cancelable. Each call builds fresh TransitionObjects whose labels start
         * with no images, so thumbnails are drawn again unless cacheTable already holds a file for
         * the name.
         */
        public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancelable) {
            List toReturn = new ArrayList();
            Transition[] allTransitions = TransitionManager.getTransitions(false, false, true, speeds);
            for (int i = 0; i < allTransitions.length; i++) {
                Transition t = allTransitions[i];
                // Don't show the "none" transition as a choice.
                if (t.getKey().equals("none")) continue;
                toReturn.add(new TransitionObject(t));
            }
            // Returns an empty array, not null, when nothing qualifies.
            return (ResourceObject[]) toReturn.toArray(new ResourceObject[toReturn.size()]);
        }

        public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable) {
            return null;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        /**
         * Label for the folder: a container with the static icon, not draggable, always reporting
         * itself updated and offering no context menu.
         */
        public class FolderResourceLabel extends ResourceLabel implements LibraryResourceLabel {


            protected boolean _isContainer() {
                return true;
            }

            public FolderResourceLabel() {
                setText(Folder.this.getName());
                setToolTipText(Folder.this.getName());
            }

            public Object getObject() {
                return Folder.this;
            }

            public void dispatchEvent(MouseEvent me) {
            }

            /**
             * Returns the shared static icon, loaded once when Folder is initialized.
             */
            public BufferedImage getPreview() {
                return Folder.icon;
            }

            public boolean isDraggable() {
                return false;
            }

            public ResourceObject getLibraryObject() {
                return Folder.this;
            }

            public boolean isUpdated() {
                return true;
            }

            public boolean updateIcon() {
                return false;
            }

            public LocalizedMenuItem[] getContextualMenuItems() {
                return null;
            }
        }
    }


}
