package com.t4l.awt;

import com.t4l.OSTricks;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Provides an implementation of the alignment- and justification-specific
 * methods of the TextBox interface.
 */
public abstract class AlignedTextBox extends CachedTextBox {


    /*****  Fields  *****/

    /** 
     * The horizontal alignment of this text box (the justification value is
     * stored in the justification field, the vertical alignment is stored in
     * the vAlignment field, and the vertical justification is stored in the
     * vJustification field).  The horizontal alignment is a value between 0
     * and 1:
     * 
     * <UL>
     * <LI>0  corresponds to left alignment.</LI>
     * <LI>.5 corresponds to center alignment.</LI>
     * <LI>1  corresponds to right alignment.</LI>
     * </UL>
     * 
     * Intermediate values correspond to alignments intermediate between the
     * listed alignments.
     */
    protected float hAlignment = 0.5f ;


    /**
     * The vertical alignment of this text box (the horizontal alignment is
     * stored in the hAlignment field).  The vertical alignment is a value
     * between 0 and 1:
     * <UL>
     * <LI>0 corresponds to top alignment.</LI>
     * <LI>0.5 corresponds to center alignment.</LI>
     * <LI>1 corresponds to bottom alignment.</LI>
     * </UL>
     */
    protected float vAlignment = 0.0f ;


    /**
     * The vertical justification of this text box (the horizontal justification
     * is stored in the justification field, the horizontal alignment is stored
     * in the hAlignment field, and the vertical alignment is stored in the
     * vAlignment field).  The number is a value between 0 and 1:
     * <UL>
     * <LI> 0 corresponds to no vertical justification.</LI>
     * <LI> 1 corresponds to maximum vertical justification.</LI>
     * </UL>
     */
    protected float vJustification = 0.0f ;


    /**
     * Creates an AlignedTextBox with centered, top-aligned, unjustified text.
     */
    public AlignedTextBox(){
       setHorizontalAlignment(0.5f);
       setHorizontalJustification(0.0f);
       setVerticalAlignment(0.0f);
       setVerticalJustification(0.0f);
    }


    /**
     * Creates an AlignedTextBox with the alignment and justification of t.
     */
    public AlignedTextBox(AlignedTextBox t){
       setHorizontalAlignment(t.getHorizontalAlignment());
       setHorizontalJustification(t.getHorizontalJustification());
       setVerticalAlignment(t.getVerticalAlignment());
       setVerticalJustification(t.getVerticalJustification());
    }


    /**
     * Lays out the text at the current inset bounds and returns one {x, y} pair per line, placed
     * by this box's alignment and vertical justification.
     */
    public float[][] getLayoutPositions(){
       FontRenderContext frc
       = new FontRenderContext(new AffineTransform(), true, true);
       final TextLine[] lines
       = getLayouts(frc,
          (float)insetBounds.getWidth(),
          (float)insetBounds.getHeight(),

          TextBox.SelectionBehavior.IGNORE
       );
       return getLayoutPositions(lines, insetBounds,
                hAlignment, vAlignment, vJustification,
                null
       );
    }


    /**
     * Builds one even-odd outline of every line, so overlapping glyph contours cut holes instead
     * of filling solid.
     */
    public Shape getShape( ){
       final TextLine[] t
       = getLayouts(
          getAttributeSetSource(),
          getFontRenderContext(),
          getAttributedString(),
          (float)insetBounds.getWidth(),
          TextBox.SelectionBehavior.HIDE
       );

       final float[][] f
       = getLayoutPositions(t, insetBounds, getHorizontalAlignment(), getVerticalAlignment(),
             getVerticalJustification(), null);
       AffineTransform shift = new AffineTransform();
       GeneralPath g = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
       // Each line is shifted from its top-left layout position down to its baseline by adding its
       // ascent.
       for (int a = 0; a<t.length; a++){
          float leading = 0;
          // Leading is added for every line but the first, so the first line sits flush with the
          // top of its slot.
          if (a != 0){
             leading = t[a].getLeading();
          }
          shift.setToTranslation( f[a][0], f[a][1]+t[a].getAscent()+leading);
          Shape line = t[a].getOutline(shift);
          g.append(line, false);
       }

       return g;
    }


    /**
     * Takes the four alignment codes (0 left, 1 center, 2 right, 3 justified). Returns false when
     * the box is locked or already has that alignment, true when it changes, and throws for any
     * other code.
     */
    public boolean setAlignment(int newAlignment){
       synchronized(lock){
          if (locked){
             return false;
          }
          if ((justification == 0.0f
                && (newAlignment == 1
                || newAlignment == 0
                || newAlignment == 2 ) )){

          } else {
             clearCache();
          }
          // The cache is cleared on every valid call, whatever the branch above chose.
          clearCache();
          if (newAlignment == 1 ){
             // Compares with a 0.001 tolerance rather than exact equality, so float values set
             // elsewhere still count as already centered.
             if (Math.abs(hAlignment  - 0.5f) < 0.001 && justification < 0.001){
                return false;
             }
             setHorizontalAlignment(0.5f);
             setHorizontalJustification(0.0f);
             return true;
          } else if (newAlignment == 0 ){
             if (hAlignment < 0.001 && justification < 0.001){
                return false;
             }
             setHorizontalAlignment(0.0f);
             setHorizontalJustification(0.0f);
             return true;
          } else if (newAlignment == 2 ){
             if (hAlignment > 0.999 && justification < 0.001){
                return false;
             }
             setHorizontalAlignment(1.0f);
             setHorizontalJustification(0.0f);
             return true;
          } else if (newAlignment == 3 ){
             if (justification > 0.999){
                return false;
             }
             // Full justification also resets the horizontal alignment to 0 (left).
             setHorizontalAlignment(0);
             setHorizontalJustification(1.0f);
             return true;
          } else {
             throw new IllegalArgumentException(
                "Illegal attempt to set the alignment to "+newAlignment+
                   ".  The alignment should be StyleContants.ALIGN_CENTER (" +
                   1 +"), "+
                   "StyleConstants.ALIGN_LEFT (" + 0 +"), "+
                   "StyleConstants.ALIGN_RIGHT (" + 2 +"), or "+
                   "StyleConstants.ALIGN_JUSTIFIED (" + 3 +")."
             );
          }
       }
    }


    /**
     * Maps the stored floats back to one of the four alignment codes. Alignments within 0.1 of 0,
     * 0.5 or 1 are rounded to left, center or right. Partial justification, or an alignment
     * farther than 0.1 from all three, throws instead.
     */
    public int getAlignment()
    throws IllegalStateException{
       synchronized(lock){
          // Justification is tested before alignment, so a fully justified box reports 3 whatever
          // its hAlignment is.
          if(justification == 1.0){
             return 3;
          } else if (justification != 0.0f){
             throw new IllegalStateException(
                "This text box's alignment cannot be expressed in terms of "+
                   "\"center\", \"left\", \"right\" or \"justified\".  It is only "+
                   "partially justified."
             );
          } else if(Math.abs(hAlignment  - 0.0f) < 0.1){
             return 0;
          } else if(Math.abs(hAlignment  - 0.5) < 0.1){
             return 1;
          } else if(Math.abs(hAlignment  - 1.0f) < 0.1){
             return 2;
          } else if(hAlignment < 0.5){
             throw new IllegalStateException(
                "This text box's alignment cannot be expressed in terms of "+
                   "\"center\", \"left\", \"right\" or \"justified\".  It is between "+
                   "a left and center alignment."
             );
          } else  {
             throw new IllegalStateException(
                "This text box's alignment cannot be expressed in terms of "+
                   "\"center\", \"left\", \"right\" or \"justified\".  It is between "+
                   "a center and right alignment."
             );
          }
       }
    }


    public float getHorizontalAlignment( ){
       synchronized(lock){
          return hAlignment;
       }
    }


    public void setHorizontalAlignment(float newAlignment){
       // A locked box ignores the call silently; it neither throws nor reports that nothing
       // changed.
       if (locked){ 
    	   return;
       }
       // The range is checked before the lock is taken, so an invalid value throws even if another
       // thread holds the lock.
       if (newAlignment < 0.0f || newAlignment > 1.0f){
          throw new IllegalArgumentException(
             "The horizontal alignment of a TextBox must be between 0 (left-aligned) and " +
                "1 (right-aligned).  Illegal call to setHorizontalAlignment(" +
                newAlignment + ")"
          );
       }
       synchronized(lock){
          hAlignment = newAlignment;
       }
    }


    public float getHorizontalJustification( ){
       synchronized(lock){
          return getJustification();
       }
    }


    /**
     * Horizontal justification lives in the inherited justification field, not in a field of this
     * class.
     */
    public void setHorizontalJustification(float newJustification){
       if (locked){
    	   return;
       }
       if (newJustification < 0.0f || newJustification > 1.0f){
          throw new IllegalArgumentException(
             "The horizontal justification of a TextBox must be between 0 " +
                "(not-justified) and 1 (fully-justified).  Illegal call to " +
                "setHorizontalJustification(" + newJustification + ")"
          );
       }
       synchronized(lock){
          setJustification(newJustification);
       }
    }


    public float getVerticalJustification( ){
       synchronized(lock){
          return vJustification;
       }
    }


    public void setVerticalJustification(float newJustification){
       if (locked){ 
    	   return;
    	   
       }
       if (newJustification < 0.0f || newJustification > 1.0f){
          throw new IllegalArgumentException(
             "The vertical justification of a TextBox must be between 0 " +
                "(no spacing) and 1 (maximum spacing).  Illegal call to " +
                "setVerticalJustification(" + newJustification + ")"
          );
       }
       synchronized(lock){
          vJustification = newJustification;
       }
    }


    public float getVerticalAlignment( ){
       synchronized(lock){
          return vAlignment;
       }
    }


    public void setVerticalAlignment(float newAlignment){
       if (locked){
    	   return;
       }
       if (newAlignment < 0.0f || newAlignment > 1.0f){
          throw new IllegalArgumentException(
             "The vertical alignment of a TextBox must be between 0 (top) and " +
                "1 (bottom).  Illegal call to setVerticalAlignment(" +
                newAlignment + ")"
          );
       }
       synchronized(lock){
          vAlignment = newAlignment;
       }
    }


    /**
     * Alignment fields are compared only after super.equals succeeds, and floats are compared
     * exactly, so 0.5f and 0.5000001f are unequal.
     */
    @Override
    public boolean equals(Object obj){
       synchronized(lock){
          if (!super.equals(obj)){
             return false;
          }
          if (obj == this){
             return true;
          }
          if (!(obj instanceof AlignedTextBox)){
             return false;
          }

          AlignedTextBox b = (AlignedTextBox) obj;
          if (b.hAlignment != hAlignment ){
             return false;
          }
          if (b.vAlignment != vAlignment) {
             return false;
          }
          if (b.vJustification != vJustification){
             return false;
          }
          return true;
       }
    }



    public float getWidth(Graphics2D g){
       return getWidth(g.getFontRenderContext());
    }

    // Extra width added to the measured width when running on Tiger or later.
    float widthAdjustment = OSTricks.usingTigerOrLater?1:0;
    /**
     * Measures with unlimited available width, so lines wrap only at explicit breaks.
     */
    public float getWidth(FontRenderContext frc){
       return getWidth(frc, Float.MAX_VALUE) +widthAdjustment;
    }


    public float getWidth(Graphics2D g, float availableWidth){
       synchronized(lock){
          return getWidth(g.getFontRenderContext(), availableWidth);
       }
    }


    public float getWidth(FontRenderContext frc, float availableWidth){
       synchronized(lock){
          Insets insets = getInsets();
          // The available width passed in is the outer width; the insets are removed before lines
          // are laid out.
          final TextLine[] lines
          = getLayouts( frc, availableWidth-insets.left-insets.right,
                Float.MAX_VALUE, TextBox.SelectionBehavior.IGNORE );
          return getWidth(lines);
       }
    }

    /**
     * Returns hit information for the given point, using this box's
     * alignment and vertical justification.
     */
    @Override
    public TextBox.LayoutHitInfo getLayoutHit(Point2D location){
       return getLayoutHit(location, hAlignment, vAlignment, vJustification);
    }



    /**
     * Gets layout info for all text lines in the text box (returns a TextLine[]
     * where each text line element corresponds to a layout for a single line of
     * text).
     */
    protected TextLine[] getLayouts(
       FontRenderContext frc,
       float availableWidth,
       float availableHeight,
       TextBox.SelectionBehavior includeSelection
    ){
       return getLayouts(getAttributeSetSource(),
          frc, getAttributedString(), availableWidth,
          Integer.MAX_VALUE,
          availableHeight,
          includeSelection
       );
    }


    public float getHeight( FontRenderContext frc ){
       return getHeight(frc, Float.MAX_VALUE);
    }


    public float getHeight( Graphics2D g){
       return getHeight(g.getFontRenderContext());
    }


    public float getHeight( Graphics2D g, float availableWidth){
       return getHeight(g.getFontRenderContext(), availableWidth);
    }


    /**
     * Lines are laid out at the given width with no height limit, so the result is the full text
     * height.
     */
    public synchronized float getHeight(FontRenderContext frc, float availableWidth){
       synchronized(lock){
          //subtract the text insets
          availableWidth = availableWidth - textInsets.left - textInsets.right;
          // A width of zero or less, for example when the insets are wider than the box, is raised
          // to 1 so layout still gets a positive width.
          if (availableWidth <= 0){
             availableWidth = 1;
          }
          final TextLine[] lines
          = getLayouts( frc, availableWidth, Float.MAX_VALUE, TextBox.SelectionBehavior.IGNORE);
          return getHeight(lines);
       }
    }


    /**
     * The default cursor size of this TextBox (-1 unless it has been set).
     */
    float defaultCursorSize = -1;


    /**
     * Sets the default cursor size to the specified value.
     */
    public void setDefaultCursorSize(float newDefaultCursorSize){
       defaultCursorSize = newDefaultCursorSize;
    }


    /**
     * Returns the default cursor size (-1 unless it has been set).
     */
    public float getDefaultCursorSize(){
       return(defaultCursorSize);
    }


    public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection){
       synchronized(lock){
          TextBox.SelectionBehavior i = TextBox.SelectionBehavior.INCLUDE;
          if (!includeSelection){
             i = TextBox.SelectionBehavior.HIDE;
          }
          return super.draw(g, getAttributedString(),
                hAlignment, vJustification, vAlignment,
                drawCursor, defaultCursorSize, i);

       }
    }


    @Override
    public Shape getCaretShape(int position){
       int length = getTextLength();
       // A position at or past the end is moved to the last character; an empty text keeps its
       // position unchanged.
       if (position >= length && length > 0){
        position = length -1;//position shouldn't technically exceed end
       }
       return TextBox.getCaretShape(
          getLayouts(TextBox.SelectionBehavior.IGNORE),
          (float)insetBounds.getX(), (float)insetBounds.getY(),
          (float)insetBounds.getWidth(), (float)insetBounds.getHeight(),
          hAlignment, vJustification, vAlignment,
          position, getAttributedString(), defaultCursorSize
       );
    }


    /**
     * Returns the caret shape at the secondary selection point (or at the
     * primary one if there is no secondary), or null if there is no selection.
     */
    @Override
    public Shape getCaretShape(){
       // selection1 of -1 means there is no selection. The caret otherwise follows selection2 when
       // it is set, and falls back to selection1.
       int ss2 = selection1;
       if (selection1 == -1){
          return null;
       }
       if (selection2 != -1){
          ss2 = selection2;
       }
       return getCaretShape(ss2);
    }


}
