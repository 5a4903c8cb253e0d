package com.welvovo.animation2d.handler.swf;

import static org.junit.Assert.assertEquals;

import com.flagstone.transform.FSPlaceObject2;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

import org.junit.Test;

public class FSInstructionContextTest {

    /** A scaled object inside a translated context is scaled first, then moved by the context. */
    @Test
    public void objectTransformActsBeforeContextTransform() {
        FSInstructionContext context = new FSInstructionContext(new Dimension(100, 100));
        context.setCurrentTransform(AffineTransform.getTranslateInstance(10, 0));
        FSPlaceObject2 place = new FSPlaceObject2(1, 1,
                FSUtils.createFSCoordTransform(AffineTransform.getScaleInstance(2, 2)));

        context.applyCurrentTransforms(place);

        assertEquals(10.0, FSUtils.createAffineTransform(place.getTransform()).getTranslateX(), 0.001);
    }
}
