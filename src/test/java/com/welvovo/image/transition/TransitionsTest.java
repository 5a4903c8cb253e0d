package com.welvovo.image.transition;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvovo.image.transition.spunk.*;
import com.welvovo.image.transition.vanilla.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class TransitionsTest {

    private static BufferedImage image(Color a, Color b) {
        BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, 64, 48, b));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        return bi;
    }

    private static BufferedImage frame(Transition2D t, BufferedImage[] images, float progress) {
        BufferedImage f = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = f.createGraphics();
        t.paint(g, images, new Dimension(64, 48), progress);
        g.dispose();
        return f;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        return Arrays.equals(a.getRGB(0, 0, 64, 48, null, 0, 64), b.getRGB(0, 0, 64, 48, null, 0, 64));
    }

    /** The slideshow shows the old page at the start, the new one at the end, a mix between. */
    @Test
    public void framesRunFromOldImageToNewImage() {
        BufferedImage[] images = {image(Color.red, Color.yellow), image(Color.blue, Color.green)};
        Transition2D[] transitions = {new BarsTransition2D(9, true), new BatTransition2D(8),
                new BlendTransition2D(), new BlindsTransition2D(2), new BoxTransition2D(7),
                new CheckerboardTransition2D(4), new CircleTransition2D(8), new CurtainTransition2D(),
                new DiamondsTransition2D(90), new DropTransition2D(), new MotionBlendTransition2D(),
                new PivotTransition2D(17, true), new PushTransition2D(3), new RadialWipeTransition2D(5),
                new RevealTransition2D(1), new RotateTransition2D(7), new ScaleTransition2D(8),
                new SlideTransition2D(4), new SplitTransition2D(10, true), new StarTransition2D(7),
                new WipeTransition2D(2), new CollapseTransition2D(), new CubeTransition2D(1),
                new DotsTransition2D(), new FlipTransition2D(3), new FlurryTransition2D(7),
                new GooTransition2D(), new HalftoneTransition2D(8), new KaleidoscopeTransition2D(),
                new LevitateTransition2D(), new ScribbleTransition2D(true), new SpiralTransition2D(true),
                new SquareRainTransition2D(), new SquaresTransition2D(), new StarsTransition2D(2),
                new SwivelTransition2D(5), new TossTransition2D(1), new WaveTransition2D(4),
                new WeaveTransition2D(), new ZoomTransition2D(1)};
        for (Transition2D t : transitions) {
            assertTrue(t + " at 0", same(frame(t, images, 0f), images[0]));
            assertTrue(t + " at 1", same(frame(t, images, 1f), images[1]));
            BufferedImage middle = frame(t, images, 0.4f);
            assertFalse(t + " at 0.4", same(middle, images[0]) || same(middle, images[1]));
        }
    }
}
