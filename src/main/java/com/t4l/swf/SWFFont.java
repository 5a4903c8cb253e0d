/*
 * Builds one renderable shape per glyph of a font, tracks the tallest glyph's height and copies
 * the character codes into an int array.
 */
package com.t4l.swf;

import com.flagstone.transform.FSShape;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class SWFFont{
    SWFAttributedShape[] shapes;
    int[] codes;
    float height = 0;
    String name;
    public SWFFont(SWFDocument outer, String name, ArrayList glyphs, ArrayList codetable){
        this.name = name;

        // One empty list serves as both the fill and the line style list of every glyph.
        ArrayList emptyList = new ArrayList();

        shapes = new SWFAttributedShape[glyphs.size()];
        for(int index=0;index<glyphs.size();index++){
            FSShape g = (FSShape)glyphs.get(index);
            SWFAttributedShape s = new SWFAttributedShape(outer, emptyList, emptyList, g);
            Rectangle2D bounds = s.getBounds();
            if( bounds != null ){
                // height ends as the tallest glyph bound, or 0 if no glyph reports bounds.
                height = (float)Math.max(height, bounds.getHeight());
            }
            shapes[index] = s;
        }

        // Without a code table, codes stays null.
        if(codetable != null){
            codes = new int[codetable.size()];
            for(int index=0;index<codetable.size();index++){
                codes[index] = ((Number)codetable.get(index)).intValue();
            }
        }
    }

    public String getName(){
        return name;
    }

    public float getHeight(){
        return height;
    }
}
