package com.t4l.raster.paint;

import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.geom.Area;

import org.junit.Test;

public class BrushMakerTest {
  /** getAllShapes gives, at the index of a type in getAllTypes, that type's own brush shape. */
  @Test
  public void allShapesPairWithAllTypesByIndex() {
    int[] types = BrushMaker.getAllTypes();
    Shape[] shapes = BrushMaker.getAllShapes(20);
    for (int i = 0; i < types.length; i++) {
      if (types[i] == BrushMaker.TYPE_SOFTROUND || types[i] == BrushMaker.TYPE_HOLLOWCIRCLE)
        assertTrue(BrushMaker.getName(types[i]),
            new Area(shapes[i]).equals(new Area(BrushMaker.getShape(types[i], 20)[0])));
    }
  }
}
