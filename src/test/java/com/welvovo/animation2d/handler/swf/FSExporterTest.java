package com.welvovo.animation2d.handler.swf;

import static org.junit.Assert.assertEquals;

import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSShowFrame;
import com.welvovo.image.transition.vanilla.PushTransition2D;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class FSExporterTest {

    /** A one-second transition at 12 frames a second gives 12 frames; finishing adds the last one. */
    @Test
    public void exportsTransitionFrameByFrame() throws Exception {
        File file = File.createTempFile("transition", ".swf");
        file.deleteOnExit();
        FSExporter exporter = new FSExporter(file, 12, 80, 60);
        exporter.setImages(new BufferedImage[] {
                new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB),
                new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB)});
        exporter.addAnimation(new PushTransition2D(2), 1.0);
        exporter.finish();

        int frames = 0;
        for (Object o : new FSMovie(file.getPath()).getObjects()) {
            if (o instanceof FSShowFrame) {
                frames++;
            }
        }
        assertEquals(13, frames);
    }
}
