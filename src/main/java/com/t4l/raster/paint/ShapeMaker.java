/*
 * Builds java.awt Shape outlines sized to fit a nominal s by s square, one static factory method
 * per pattern, with no state shared between calls. Many fixed outlines are written as polygon or
 * Bézier paths in unit coordinates and then scaled in place by an AffineTransform of s; the four
 * line patterns instead derive a stroke width from s, and the grid and hash patterns work in a
 * 10-unit space scaled by s / 10. The splatter and hash patterns draw from Math.random, so
 * repeated calls with the same arguments give different shapes. The two text methods turn a string
 * into glyph outlines through the AWT font API and shift them down from the baseline into positive
 * y.
 */
package com.t4l.raster.paint;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Every method is a static factory that allocates a fresh path or shape per call, so a caller can
 * transform or mutate the result without affecting later calls.
 */
public class ShapeMaker {
    /**
     * The rectangle starts at (1, 1) and is s - 1 wide, so it spans 1 to s on each axis; for s =
     * 10 that is 1..10 rather than 0..10.
     */
    public static Shape squareShape(float s) {
        return new Rectangle2D.Float(1, 1, s - 1, s - 1);
    }

    /**
     * Same bounds as squareShape: the ellipse is inscribed in the box from (1, 1) to (s, s).
     */
    public static Shape circleShape(float s) {
        return new Ellipse2D.Float(1, 1, s - 1, s - 1);
    }

    /**
     * Builds a four-cornered band along the diagonal from the top-right to the bottom-left corner.
     */
    public static Shape slant1LineShape(float s) {
        // The cast truncates toward zero, so the band width grows in whole units; s = 40 gives 3.0
        // -> 3, s = 20 gives 1.5 -> 1.
        int lw = (int) (s * 0.075);
        GeneralPath gp = new GeneralPath();
        // For s = 40 the corners are (39, 3), (3, 39), (1, 37) and (37, 1), two parallel edges
        // each offset from the diagonal by lw along one axis.
        gp.moveTo(s-1, lw);
        gp.lineTo(lw, s -1);
        gp.lineTo(1, s - lw);
        gp.lineTo(s - lw, 1);
        gp.closePath();
        
        return gp;
    }

    /**
     * Mirror of slant1LineShape: the band runs from the top-left corner to the bottom-right one,
     * built from the same lw offsets.
     */
    public static Shape slant2LineShape(float s) {
        int lw = (int) (s * 0.075);
        GeneralPath gp = new GeneralPath();
        gp.moveTo(lw, 1);
        gp.lineTo(s - 1, s - lw);
        gp.lineTo(s - lw, s - 1);
        gp.lineTo(1, lw);
        gp.closePath();
        
        return gp;
    }

    /**
     * Builds a thin bar across the top edge whose height is lw - 1, from y = 1 to y = lw; for s =
     * 40, lw = 3 and the bar covers x 1..39, y 1..3.
     */
    public static Shape horizontalLineShape(float s) {
        int lw = (int) (s * 0.075);
        GeneralPath gp = new GeneralPath();

        gp.moveTo(1, 1);
        gp.lineTo(s - 1, 1);
        gp.lineTo(s - 1, lw);
        gp.lineTo(1, lw);
        gp.closePath();
        return gp;
    }

    /**
     * Transposed version of horizontalLineShape: a bar down the left edge covering x 1..lw and y
     * 1..s - 1.
     */
    public static Shape verticalLineShape(float s) {
        int lw = (int) (s * 0.075);
        GeneralPath gp = new GeneralPath();

        gp.moveTo(1, 1);
        gp.lineTo(1, s - 1);
        gp.lineTo(lw, s - 1);
        gp.lineTo(lw, 1);
        gp.closePath();
        return gp;
    }

    /**
     * The triangle occupies the middle half of the unit square; after scaling by s = 40 its
     * corners are (20, 10), (30, 30) and (10, 30).
     */
    public static Shape triangleShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.5f, 0.25f);
        gp.lineTo(0.75f, 0.75f);
        gp.lineTo(0.25f, 0.75f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        // GeneralPath.transform rewrites the path's own coordinates, so the returned path already
        // holds pixel-scale points and needs no further transform.
        gp.transform(at);
        return gp;
    }

    /**
     * Ten vertices alternate between outer tips and inner notches, giving five tips that touch all
     * four unit-square edges before scaling by s.
     */
    public static Shape starShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.8077f, 1.0000f);
        gp.lineTo(0.5000f, 0.8296f);
        gp.lineTo(0.1880f, 1.0000f);
        gp.lineTo(0.2479f, 0.6368f);
        gp.lineTo(0.0000f, 0.3812f);
        gp.lineTo(0.3462f, 0.3274f);
        gp.lineTo(0.5000f, 0.0000f);
        gp.lineTo(0.6538f, 0.3274f);
        gp.lineTo(1.0000f, 0.3812f);
        gp.lineTo(0.7479f, 0.6368f);
        // This lineTo returns to the start point before closePath, so the final closing segment
        // has zero length.
        gp.lineTo(0.8077f, 1.0000f);
        gp.closePath();
        
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Twenty vertices alternate between ten outer tips on the unit-square edges and ten inner
     * notches about 0.26 from the centre, then are scaled by s.
     */
    public static Shape star10Shape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.5000f, 0.0000f);
        gp.lineTo(0.5871f, 0.2453f);
        gp.lineTo(0.8090f, 0.0960f);
        gp.lineTo(0.7275f, 0.3440f);
        gp.lineTo(1.0000f, 0.3440f);
        gp.lineTo(0.7809f, 0.4987f);
        gp.lineTo(1.0000f, 0.6533f);
        gp.lineTo(0.7275f, 0.6560f);
        gp.lineTo(0.8090f, 0.9040f);
        gp.lineTo(0.5871f, 0.7520f);
        gp.lineTo(0.5000f, 1.0000f);
        gp.lineTo(0.4129f, 0.7520f);
        gp.lineTo(0.1910f, 0.9040f);
        gp.lineTo(0.2725f, 0.6560f);
        gp.lineTo(0.0000f, 0.6533f);
        gp.lineTo(0.2191f, 0.4987f);
        gp.lineTo(0.0000f, 0.3440f);
        gp.lineTo(0.2725f, 0.3440f);
        gp.lineTo(0.1910f, 0.0960f);
        gp.lineTo(0.4129f, 0.2453f);
        gp.closePath();
        
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Closed polygon of 22 straight edges in unit coordinates, scaled by s; its extreme points
     * touch x = 0, x = 1, y = 0 and y = 1, so the result fills the s by s box.
     */
    public static Shape scottyShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.2707f, 0.8585f);
        gp.lineTo(0.2707f, 0.5912f);
        gp.lineTo(0.0912f, 0.7044f);
        gp.lineTo(0.0513f, 0.7107f);
        gp.lineTo(0.0000f, 0.4623f);
        gp.lineTo(0.0057f, 0.3742f);
        gp.lineTo(0.2536f, 0.2925f);
        gp.lineTo(0.2536f, 0.2296f);
        gp.lineTo(0.3248f, 0.2987f);
        gp.lineTo(0.3561f, 0.0000f);
        gp.lineTo(0.4558f, 0.4654f);
        gp.lineTo(0.6496f, 0.4528f);
        gp.lineTo(0.8832f, 0.4340f);
        gp.lineTo(0.9601f, 0.1981f);
        gp.lineTo(1.0000f, 0.9717f);
        gp.lineTo(0.8205f, 0.9748f);
        gp.lineTo(0.8547f, 0.8962f);
        gp.lineTo(0.8575f, 0.8648f);
        gp.lineTo(0.4330f, 0.9057f);
        gp.lineTo(0.4160f, 0.9780f);
        gp.lineTo(0.1937f, 1.0000f);
        gp.lineTo(0.2678f, 0.9025f);
        gp.lineTo(0.2707f, 0.8585f);
        gp.closePath();
        
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Closed polygon of straight edges in unit coordinates, scaled by s; many edges double back
     * close to earlier ones, so nearly all of its area lies in narrow strips.
     */
    public static Shape spiderShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.4973f, 0.7857f);
        gp.lineTo(0.3644f, 0.6126f);
        gp.lineTo(0.3271f, 0.6044f);
        gp.lineTo(0.2606f, 1.0000f);
        gp.lineTo(0.2420f, 0.9011f);
        gp.lineTo(0.3324f, 0.5852f);
        gp.lineTo(0.3670f, 0.5934f);
        gp.lineTo(0.3936f, 0.4588f);
        gp.lineTo(0.3511f, 0.3764f);
        gp.lineTo(0.2527f, 0.4753f);
        gp.lineTo(0.1569f, 0.8516f);
        gp.lineTo(0.1489f, 0.7198f);
        gp.lineTo(0.1782f, 0.6154f);
        gp.lineTo(0.3564f, 0.3654f);
        gp.lineTo(0.3963f, 0.4313f);
        gp.lineTo(0.3989f, 0.3819f);
        gp.lineTo(0.3298f, 0.2637f);
        gp.lineTo(0.2181f, 0.3516f);
        gp.lineTo(0.0266f, 0.7555f);
        gp.lineTo(0.0160f, 0.7527f);
        gp.lineTo(0.1809f, 0.3874f);
        gp.lineTo(0.2979f, 0.2637f);
        gp.lineTo(0.3697f, 0.2720f);
        gp.lineTo(0.4069f, 0.3599f);
        gp.lineTo(0.4069f, 0.4396f);
        gp.lineTo(0.4149f, 0.4863f);
        gp.lineTo(0.4362f, 0.4643f);
        gp.lineTo(0.4601f, 0.1401f);
        gp.lineTo(0.4016f, 0.0110f);
        gp.lineTo(0.3005f, 0.0495f);
        gp.lineTo(0.1011f, 0.2527f);
        gp.lineTo(0.0053f, 0.3489f);
        gp.lineTo(0.0000f, 0.3379f);
        gp.lineTo(0.3324f, 0.0110f);
        gp.lineTo(0.3989f, 0.0000f);
        gp.lineTo(0.4654f, 0.1264f);
        gp.lineTo(0.4574f, 0.3736f);
        gp.lineTo(0.4521f, 0.4533f);
        gp.lineTo(0.6303f, 0.4038f);
        gp.lineTo(0.7766f, 0.0467f);
        gp.lineTo(0.9016f, 0.0027f);
        gp.lineTo(0.9362f, 0.0467f);
        gp.lineTo(0.9814f, 0.2637f);
        gp.lineTo(0.9707f, 0.2665f);
        gp.lineTo(0.9441f, 0.1071f);
        gp.lineTo(0.8936f, 0.0110f);
        gp.lineTo(0.8457f, 0.0082f);
        gp.lineTo(0.7686f, 0.0659f);
        gp.lineTo(0.6383f, 0.4011f);
        gp.lineTo(0.6862f, 0.4203f);
        gp.lineTo(0.7234f, 0.4560f);
        gp.lineTo(0.8750f, 0.2253f);
        gp.lineTo(0.9229f, 0.2225f);
        gp.lineTo(0.9415f, 0.2418f);
        gp.lineTo(0.9574f, 0.2940f);
        gp.lineTo(0.9707f, 0.4038f);
        gp.lineTo(0.9734f, 0.5357f);
        gp.lineTo(0.9654f, 0.5385f);
        gp.lineTo(0.9521f, 0.3132f);
        gp.lineTo(0.9176f, 0.2363f);
        gp.lineTo(0.7979f, 0.3242f);
        gp.lineTo(0.7633f, 0.3956f);
        gp.lineTo(0.7394f, 0.4698f);
        gp.lineTo(0.7606f, 0.5275f);
        gp.lineTo(0.8856f, 0.3984f);
        gp.lineTo(0.9601f, 0.5495f);
        gp.lineTo(0.9734f, 0.7967f);
        gp.lineTo(1.0000f, 0.9066f);
        gp.lineTo(0.9920f, 0.9148f);
        gp.lineTo(0.9574f, 0.6401f);
        gp.lineTo(0.8803f, 0.4093f);
        gp.lineTo(0.8298f, 0.4560f);
        gp.lineTo(0.7660f, 0.5440f);
        gp.lineTo(0.7660f, 0.6071f);
        gp.lineTo(0.8165f, 0.5879f);
        gp.lineTo(0.8564f, 0.5852f);
        gp.lineTo(0.9016f, 0.7060f);
        gp.lineTo(0.9149f, 0.9313f);
        gp.lineTo(0.9043f, 0.9890f);
        gp.lineTo(0.8856f, 0.6566f);
        gp.lineTo(0.8537f, 0.5907f);
        gp.lineTo(0.7660f, 0.6264f);
        gp.lineTo(0.6223f, 0.7885f);
        gp.lineTo(0.4973f, 0.7857f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Outline made of cubic Bézier segments; a few control points lie slightly outside 0..1 (for
     * example -0.0294 and 1.0547), so parts of the curve can reach a little past the s by s box.
     */
    public static Shape handShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.1765f, 0.6990f);
        // This first segment starts and ends at the moveTo point, so it draws a zero-length loop
        // before the outline proper begins.
        gp.curveTo(0.1765f, 0.6990f, 0.2086f, 0.8085f, 0.1765f, 0.6990f);
        gp.curveTo(0.2219f, 0.9378f, 0.4439f, 1.0547f, 0.3369f, 1.0000f);
        gp.curveTo(0.5856f, 1.0323f, 0.7487f, 0.7960f, 0.6524f, 0.9353f);
        gp.curveTo(0.8075f, 0.6318f, 1.0214f, 0.5846f, 1.0000f, 0.5896f);
        gp.curveTo(1.0000f, 0.5473f, 0.8904f, 0.5124f, 0.9786f, 0.5398f);
        gp.curveTo(0.7995f, 0.5522f, 0.7326f, 0.4577f, 0.7219f, 0.5871f);
        gp.curveTo(0.7754f, 0.3358f, 0.8021f, 0.1741f, 0.7968f, 0.2065f);
        gp.curveTo(0.8048f, 0.1418f, 0.7513f, 0.0846f, 0.7834f, 0.1169f);
        gp.curveTo(0.7005f, 0.1070f, 0.6444f, 0.2637f, 0.6872f, 0.1393f);
        gp.curveTo(0.6471f, 0.3980f, 0.5642f, 0.3632f, 0.5909f, 0.5174f);
        gp.curveTo(0.5455f, 0.2090f, 0.5267f, 0.0224f, 0.5294f, 0.0498f);
        gp.curveTo(0.5000f, -0.0100f, 0.4385f, 0.0075f, 0.4679f, 0.0000f);
        gp.curveTo(0.4251f, 0.0348f, 0.4225f, 0.2015f, 0.4251f, 0.0597f);
        gp.curveTo(0.4332f, 0.3458f, 0.3690f, 0.3781f, 0.4305f, 0.4876f);
        gp.curveTo(0.3369f, 0.2612f, 0.2888f, 0.1045f, 0.2995f, 0.1418f);
        gp.curveTo(0.2513f, 0.0498f, 0.1791f, 0.0871f, 0.2059f, 0.0746f);
        gp.curveTo(0.1845f, 0.1194f, 0.2112f, 0.2736f, 0.1898f, 0.1443f);
        gp.curveTo(0.2353f, 0.3955f, 0.1898f, 0.4378f, 0.2620f, 0.5199f);
        gp.curveTo(0.1578f, 0.3333f, 0.0508f, 0.2463f, 0.0722f, 0.2637f);
        gp.curveTo(0.0187f, 0.2363f, -0.0294f, 0.3060f, 0.0000f, 0.2612f);
        gp.curveTo(0.0267f, 0.3433f, 0.0909f, 0.4876f, 0.0428f, 0.3806f);
        // The last segment ends exactly on the starting point (0.1765, 0.6990), so closePath adds
        // no visible edge.
        gp.curveTo(0.1444f, 0.5871f, 0.1765f, 0.6990f, 0.1765f, 0.6990f);
        gp.closePath();
        
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Outline of cubic Bézier segments in unit coordinates; endpoints reach x = 0, x = 1, y = 0
     * and y = 1, and the result is scaled to s.
     */
    public static Shape antShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.6133f, 0.8163f);
        gp.curveTo(0.5663f, 0.8894f, 0.4530f, 0.8894f, 0.5166f, 0.8894f);
        gp.curveTo(0.4033f, 0.8392f, 0.3867f, 0.7307f, 0.3867f, 0.7912f);
        gp.curveTo(0.3536f, 0.6347f, 0.4033f, 0.5240f, 0.4669f, 0.6096f);
        gp.curveTo(0.2597f, 0.5971f, 0.0801f, 0.7307f, 0.2099f, 0.6451f);
        gp.curveTo(0.1133f, 0.8894f, 0.0801f, 0.8789f, 0.0000f, 1.0000f);
        gp.curveTo(0.0801f, 0.7077f, 0.2901f, 0.5720f, 0.2265f, 0.6096f);
        gp.curveTo(0.4033f, 0.5866f, 0.4834f, 0.5240f, 0.4669f, 0.5491f);
        gp.curveTo(0.4530f, 0.4990f, 0.2901f, 0.5344f, 0.4365f, 0.4739f);
        gp.curveTo(0.1630f, 0.4885f, 0.0497f, 0.4635f, 0.0166f, 0.4635f);
        gp.curveTo(0.0801f, 0.4635f, 0.2265f, 0.5115f, 0.0967f, 0.4635f);
        gp.curveTo(0.4337f, 0.5240f, 0.4669f, 0.3883f, 0.4669f, 0.4259f);
        gp.curveTo(0.3536f, 0.3904f, 0.1768f, 0.2797f, 0.2901f, 0.3528f);
        gp.curveTo(0.1436f, 0.1712f, 0.1602f, 0.1587f, 0.0801f, 0.0731f);
        gp.curveTo(0.1934f, 0.2672f, 0.3398f, 0.3779f, 0.2901f, 0.3403f);
        gp.curveTo(0.4337f, 0.4008f, 0.4171f, 0.3152f, 0.4669f, 0.3278f);
        gp.curveTo(0.4033f, 0.2797f, 0.3702f, 0.2067f, 0.3867f, 0.2547f);
        gp.curveTo(0.4530f, 0.1587f, 0.4199f, 0.0835f, 0.4365f, 0.1211f);
        gp.curveTo(0.4199f, 0.0376f, 0.4199f, 0.0480f, 0.3867f, 0.0000f);
        gp.curveTo(0.4171f, 0.1086f, 0.5635f, 0.1691f, 0.4669f, 0.1211f);
        gp.curveTo(0.6133f, 0.0835f, 0.6464f, 0.0104f, 0.6464f, 0.0230f);
        gp.curveTo(0.6464f, 0.0000f, 0.6298f, 0.0000f, 0.6133f, 0.0000f);
        gp.curveTo(0.6630f, 0.0000f, 0.6630f, 0.0501f, 0.6630f, 0.0125f);
        gp.curveTo(0.5967f, 0.0710f, 0.6464f, 0.1942f, 0.6133f, 0.1086f);
        gp.curveTo(0.6768f, 0.2923f, 0.5801f, 0.3653f, 0.5635f, 0.3528f);
        gp.curveTo(0.5801f, 0.3779f, 0.7983f, 0.4175f, 0.5801f, 0.3779f);
        gp.curveTo(0.8702f, 0.1942f, 0.8867f, 0.2067f, 0.9669f, 0.0731f);
        gp.curveTo(0.8232f, 0.4008f, 0.5635f, 0.4008f, 0.5801f, 0.4008f);
        gp.curveTo(0.5470f, 0.4384f, 0.6436f, 0.4885f, 0.5635f, 0.4509f);
        gp.curveTo(0.7099f, 0.5491f, 0.8867f, 0.5240f, 0.8066f, 0.5365f);
        gp.curveTo(0.9365f, 0.4635f, 0.9365f, 0.4739f, 1.0000f, 0.4259f);
        gp.curveTo(0.8702f, 0.5491f, 0.6934f, 0.5491f, 0.7735f, 0.5491f);
        gp.curveTo(0.6436f, 0.4489f, 0.5470f, 0.4990f, 0.5635f, 0.4864f);
        gp.curveTo(0.5470f, 0.5365f, 0.6436f, 0.6221f, 0.5635f, 0.5491f);
        gp.curveTo(0.8066f, 0.5720f, 0.9199f, 0.7683f, 0.8564f, 0.6576f);
        gp.curveTo(0.9033f, 0.8894f, 0.9199f, 0.9269f, 0.9834f, 1.0000f);
        gp.curveTo(0.8867f, 0.8288f, 0.8702f, 0.6221f, 0.8867f, 0.7432f);
        gp.curveTo(0.7099f, 0.6138f, 0.5801f, 0.6013f, 0.5801f, 0.6013f);
        gp.curveTo(0.5470f, 0.5971f, 0.6436f, 0.6701f, 0.5635f, 0.6096f);
        gp.curveTo(0.6630f, 0.7432f, 0.6133f, 0.8163f, 0.6133f, 0.8163f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Path built from straight and cubic segments on integer coordinates, running from (0, 2) over
     * the top edge to (7, 2) and back along a scalloped lower edge.
     */
    public static Shape batShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.0f, 2.0f);
        gp.lineTo(2.0f, 0.0f);
        gp.curveTo(2.0f, 1.0f, 2.0f, 1.0f, 3.0f, 1.0f);
        gp.lineTo(3.0f, 0.0f);
        gp.curveTo(3.5f, 1.0f, 3.5f, 1.0f, 4.0f, 0.0f);
        gp.lineTo(4.0f, 1.0f);
        gp.curveTo(5.0f, 1.0f, 5.0f, 1.0f, 5.0f, 0.0f);
        gp.lineTo(7.0f, 2.0f);
        gp.curveTo(6.5f, 1.5f, 6.5f, 1.5f, 6.0f, 2.0f);
        gp.curveTo(5.5f, 1.5f, 5.5f, 1.5f, 5.0f, 2.0f);
        gp.curveTo(4.5f, 1.5f, 4.5f, 1.5f, 4.0f, 2.0f);
        // Both control points sit at y = 3, so this cubic bulges down only to y = 2.75 at its
        // midpoint (0.125*2 + 0.375*3 + 0.375*3 + 0.125*2).
        gp.curveTo(3.5f, 3.0f, 3.5f, 3.0f, 3.0f, 2.0f);
        gp.curveTo(2.5f, 1.5f, 2.5f, 1.5f, 2.0f, 2.0f);
        gp.curveTo(1.5f, 1.5f, 1.5f, 1.5f, 1.0f, 2.0f);
        gp.curveTo(0.5f, 1.5f, 0.5f, 1.5f, 0, 2.0f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        // the path spans 7 x 3 units
        at.scale(s / 7, s / 3);
        // The scale is uneven, so the path is stretched to fill s by s; for s = 21 the point (7,
        // 2) maps to (21, 14).
        gp.transform(at);
        return gp;
    }

    /**
     * Scatters 4 by 4 dots at random distances along evenly spaced rays from the centre (s / 2, s
     * / 2); density is the number of dots per unit of s.
     */
    public static Shape splatterShape(float s, float density) {
        GeneralPath gp = new GeneralPath();
        // The loop runs while i < spots, so a fractional count rounds up: s = 20 and density = 0.5
        // give 10 dots, s = 20 and density = 0.55 give 11, and density 0 gives an empty path.
        float spots = s * density;
        for (int i = 0; i < spots; i++) {
            // Angles are evenly spaced around the circle; with 10 dots they are 36 degrees apart.
            double theta = (2.0 * Math.PI / spots) * i;
            // The radius is uniform in [0, s / 2), so dots are denser near the centre, and each
            // dot's top-left corner stays within s / 2 of the centre.
            double r = Math.random() * (s * 0.5);
            // x uses sin and y uses cos, so the first ray (theta = 0) points straight down in
            // screen coordinates.
            int x = (int) (s * 0.5 + Math.round(r * Math.sin(theta)));
            int y = (int) (s * 0.5 + Math.round(r * Math.cos(theta)));
            // Because (x, y) is the dot's top-left corner, a dot can reach up to 4 units past the
            // circle of radius s / 2.
            gp.append(new Ellipse2D.Float(x, y, 4, 4), false);
        }
        return gp;
    }

    /**
     * Even-odd winding makes the inner ellipse cut a hole through the outer one, leaving a ring
     * 0.1 * s thick; for s = 50 the outer circle spans 0..50 and the hole 5..45.
     */
    public static Shape hollowCircleShape(float s) {
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        gp.append(new Ellipse2D.Float(0, 0, 1, 1), false);
        gp.append(new Ellipse2D.Float(0.1f, 0.1f, 0.8f, 0.8f), false);
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }

    /**
     * Lays out 100 unit circles on a 10 by 10 grid, then scales by s / 10 so each dot is s / 10
     * across and touches its neighbours; for s = 50, dots are 5 wide and start at 0, 5, ..., 45.
     */
    public static Shape gridShape(float s) {
        GeneralPath gp = new GeneralPath();
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                gp.append(new Ellipse2D.Float(x, y, 1, 1), false);
            }
        }
        AffineTransform at = new AffineTransform();
        at.scale(s * 0.1f, s * 0.1f);
        gp.transform(at);
        return gp;
    }

    /**
     * Draws irregular hatch strokes in a 10 by 10 unit space, then fits that space to s by s and
     * rotates it by r radians.
     */
    public static Shape hashShape(float s, float r) {
        GeneralPath gp = new GeneralPath();
        // y steps by 0.5 from 0 to 9.5, giving 20 strokes, each 0.25 high, with 0.25 of empty
        // space between them.
        for (float y = 0; y < 10; y += 0.5) {
            // Each stroke end is pulled inward by a random 0 to 3 units; the top edge uses x1 on
            // the left and x2 on the right while the bottom edge swaps them, so both short ends
            // slant.
            float x1 = (float) Math.random() * 3;
            float x2 = (float) Math.random() * 3;
            gp.moveTo(x1, y);
            gp.lineTo(10 - x2, y);
            gp.lineTo(10 - x1, y + 0.25f);
            gp.lineTo(x2, y + 0.25f);
            gp.closePath();
        }
        AffineTransform at = new AffineTransform();
        // AffineTransform applies later-concatenated operations first, so points are scaled by s /
        // 10 before being rotated about (s / 2, s / 2), the centre of the scaled square; at
        // non-axis angles the corners fall outside the s by s box.
        at.rotate(r, s * 0.5f, s * 0.5f);
        at.scale(s * 0.1f, s * 0.1f);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Returns the outline of the whole string as laid out by TextLayout with the given font.
     */
    public static Shape textShape(float s, String text, Font font) {
        // A null transform means identity; the two flags turn on antialiasing and fractional
        // metrics, which affect glyph positions and so the outline.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        LineMetrics metrics = font.getLineMetrics(text, frc);
        TextLayout tl = new TextLayout(text, font, frc);
        // TextLayout places the baseline at y = 0, so ascending glyph parts come out at negative
        // y.
        GeneralPath gp = new GeneralPath(tl.getOutline(null));
        System.out.println(gp.getBounds());
        System.out.println(metrics.getAscent());
        AffineTransform at = new AffineTransform();
        // Shifting down by the integer bounds height moves the text into positive y; the top lands
        // exactly at y = 0 only when nothing extends below the baseline, otherwise it lands at the
        // descent depth.
        at.translate(0, gp.getBounds().height);
        gp.transform(at);
        return gp;
    }

    /**
     * Returns one outline per glyph, each shifted so its tallest neighbour would sit just below y
     * = 0; an empty string yields an empty array.
     */
    public static Shape[] textShape2(float s, String text, Font font) {
        FontRenderContext frc = new FontRenderContext(null, true, true);
        GlyphVector glyphVector = font.createGlyphVector(frc, text);
        // The glyph count can differ from text.length(), since the font may map several characters
        // to one glyph or one to several.
        int n = glyphVector.getNumGlyphs();

        // The tallest visual glyph height across the string becomes the common downward shift, so
        // all glyphs share one baseline at y = maxHeight.
        double maxHeight = 0;
        for (int i = 0; i < n; i++) {
            Shape gBounds = glyphVector.getGlyphVisualBounds(i);
            Rectangle2D bounds = gBounds.getBounds2D();
            maxHeight = Math.max(maxHeight, bounds.getHeight());
        }

        for (int i = 0; i < n; i++) {
            Point2D pos = glyphVector.getGlyphPosition(i);
            // Setting x to 0 stacks every glyph at the left edge instead of side by side, so
            // callers receive outlines ready to be positioned one by one.
            pos.setLocation(0, pos.getY() + maxHeight);
            glyphVector.setGlyphPosition(i, pos);
        }
        
        Shape[] ret = new Shape[n];
        for (int i = 0; i < n; i++) {
            ret[i] = glyphVector.getGlyphOutline(i);
        }
        return ret;
    }
    
    /**
     * Arrow with heads at both ends: the shaft spans x 0.2..0.8 at y 0.4..0.6, and each head is
     * 0.2 long and 0.4 tall, all scaled by s.
     */
    public static Shape twoSidedArrowShape(float s) {
        // Every y coordinate below subtracts off, so changing it shifts the whole arrow vertically
        // within the unit box.
        float off = -0.0000f;
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.0f, 0.5f - off);
        gp.lineTo(0.2f, 0.3f - off);
        gp.lineTo(0.2f, 0.4f - off);
        gp.lineTo(0.8f, 0.4f - off);
        gp.lineTo(0.8f, 0.3f - off);
        gp.lineTo(1.0f, 0.5f - off);
        gp.lineTo(0.8f, 0.7f - off);
        gp.lineTo(0.8f, 0.6f - off);
        gp.lineTo(0.2f, 0.6f - off);
        gp.lineTo(0.2f, 0.7f - off);
        gp.lineTo(0.0f, 0.5f - off);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Single-headed arrow pointing left: the head occupies x 0..0.2 and the shaft runs from 0.2 to
     * the right edge at x = 1.
     */
    public static Shape beginSidedArrowShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.0f, 0.5f);
        gp.lineTo(0.2f, 0.3f);
        gp.lineTo(0.2f, 0.4f);
        gp.lineTo(1.0f, 0.4f);
        gp.lineTo(1.0f, 0.6f);
        gp.lineTo(0.2f, 0.6f);
        gp.lineTo(0.2f, 0.7f);
        gp.lineTo(0.0f, 0.5f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Single-headed arrow pointing right: the shaft starts at x = 0 and the head occupies x
     * 0.8..1.
     */
    public static Shape endSidedArrowShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.0f, 0.4f);
        gp.lineTo(0.8f, 0.4f);
        gp.lineTo(0.8f, 0.3f);
        gp.lineTo(1.0f, 0.5f);
        gp.lineTo(0.8f, 0.7f);
        gp.lineTo(0.8f, 0.6f);
        gp.lineTo(0.0f, 0.6f);
        gp.lineTo(0.0f, 0.4f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Triangle pointing right with its tip at (0.8, 0) and base at x = -0.2 from y -0.5 to 0.5, so
     * it is placed around the origin rather than inside 0..s; for s = 10 it spans x -2..8, y
     * -5..5.
     */
    public static Shape simpleArrowShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(-0.2f, -0.5f);
        gp.lineTo(0.8f, 0.0f);
        gp.lineTo(-0.2f, 0.5f);
        gp.lineTo(-0.2f, -0.5f);
        gp.lineTo(0.8f, 0.0f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Triangle pointing left with tip at (-0.4, 0) and base at x = 0.6, again placed around the
     * origin; for s = 10 it spans x -4..6, y -5..5.
     */
    public static Shape simpleArrowLeftShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.6f, -0.5f);
        gp.lineTo(-0.4f, 0.0f);
        gp.lineTo(0.6f, 0.5f);
        gp.lineTo(0.6f, -0.5f);
        gp.lineTo(-0.4f, 0.0f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
    
    /**
     * Horizontal bar 0.2 * s thick centred on y = s / 2 across the full width; for s = 30 it
     * covers y 12..18.
     */
    public static Shape lineShape(float s) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.0f, 0.4f);
        gp.lineTo(1.0f, 0.4f);
        gp.lineTo(1.0f, 0.6f);
        gp.lineTo(0.0f, 0.6f);
        gp.lineTo(0.0f, 0.4f);
        gp.closePath();
        AffineTransform at = new AffineTransform();
        
        at.scale(s, s);
        gp.transform(at);
        return gp;
    }
}
