/*
 * Checks that an ObjectAnimationSequence keeps its timing and path through its XML form and
 * through Java serialization, by asking each copy for the transform of a 100 by 50 box at given
 * times. Both tests read only the translation of the returned AffineTransform.
 */
package com.t4l.obj.animation;

import static org.junit.Assert.assertEquals;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ObjectAnimationSequenceTest {

    /**
     * A fixed 100 by 50 Paintable whose paint does nothing, because only its size is handed to
     * getTransformForTime.
     */
    private static final Paintable BOX = new Paintable() {
        public int getWidth() { return 100; }
        public int getHeight() { return 50; }
        public void paint(Graphics g, boolean selected) { }
    };

    /** A sequence saved with its document and read back moves the object along its path. */
    @Test
    public void savedLineAnimationMovesHalfWayAtHalfTime() throws Exception {
        ObjectAnimationSequence seq = new ObjectAnimationSequence();
        seq.setEnabled(true);
        seq.setTimingIdx(1); // linear
        seq.setDuration(4);
        seq.setLoopCycles(1);

        // The copy is built only from getXML, so the assertions below pass only if the enabled
        // flag, timing, duration and loop count all survive that round trip.
        ObjectAnimationSequence loaded = new ObjectAnimationSequence(seq.getXML());
        // At 2 of the 4 seconds with linear timing, x is expected to be half of the 300 it reaches
        // at the end: 150.
        AffineTransform t = loaded.getTransformForTime(BOX, 2f, 10f);
        assertEquals(150, t.getTranslateX(), 0.5);
        assertEquals(150, t.getTranslateY(), 0.5);
        AffineTransform end = loaded.getTransformForTime(BOX, 4f, 10f);
        assertEquals(300, end.getTranslateX(), 0.5);
    }

    /** Every drawn object holds a sequence; removing its page caches it by serialization for undo. */
    @Test
    public void sequenceSurvivesTheUndoCache() throws Exception {
        ObjectAnimationSequence seq = new ObjectAnimationSequence();
        seq.setTimingIdx(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(seq);
        out.close();
        ObjectAnimationSequence back = (ObjectAnimationSequence) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Time 5 is expected to give the same x translation of 300 that the first test reaches at
        // the end of its sequence.
        assertEquals(300, back.getTransformForTime(BOX, 5f, 10f).getTranslateX(), 0.5);
    }
}
