/*
 * Exports a VisualCanvas as SVG text using Batik's SVGGraphics2D. Before painting, preprocess
 * walks the component tree and swaps each fill for an SVG-ready paint from SVGUtils.prepForSVG,
 * saving the old paint as a transient value; text boxes with several fills convert themselves. The
 * canvas is then painted into the generator, whose SubExtensionHandler turns GradientPaintExt and
 * CircularGradientPaintExt into linearGradient and radialGradient definitions and rejects
 * AngularGradientPaint. postprocess runs afterwards in every case to put the saved fills back, so
 * the canvas looks unchanged once write returns.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.svggen.SVGSyntax;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one canvas and writes it as SVG on demand; the preprocess and postprocess tree walks are
 * static and can be used on any DocumentNode on their own.
 */
public class VisualCanvasToSvg {
    /**
     * Set once by the constructor and never null after it, which write relies on when it walks and
     * paints the tree.
     */
    VisualCanvas canvas;
    /**
     * Key of the transient value that stores a component's fill while it is replaced by its
     * SVG-ready form; it is written in preprocessFill and read and cleared in postprocessFill.
     */
    static String ORIGINAL_FILL="orignal fill";

    /**
     * Rejects a null canvas up front with a RuntimeException, so write never has to check.
     */
    public VisualCanvasToSvg(VisualCanvas canvas) {
        if (canvas == null) {
            throw new RuntimeException("There is no image to export.");
        }
        this.canvas = canvas;

    }

    /**
     * The node is cast to VisualComponent, so every node reached must also be a VisualComponent.
     * The node's own fill is prepared before its children, then each child is visited recursively
     * in index order.
     */
    public static void preprocess(DocumentNode vc) {
        preprocessFill((VisualComponent) vc);
        int c;
        if (vc instanceof DocumentNode){
            c = vc.getChildCount();
        }
        else{
            c = vc.getChildCount();
        }
        for (int i = 0; i < c; i++) {
            preprocess(vc.getChildAt(i));
        }
    }

    /**
     * Only non-multi-fill components get a transient value, and only when the prepared paint is
     * not equal to the current one. Unchanged fills leave no saved state, so postprocessFill then
     * has nothing to restore.
     */
    private static void preprocessFill(VisualComponent vc) {
        if (vc instanceof Fillable) {
            if (vc instanceof HasMultipleFills) {
                processMultipleFills(vc);
            }
            else {
                Fillable fillable = (Fillable) vc;
                Paint fill = fillable.getFill();
                Paint newFill = SVGUtils.prepForSVG(fill, vc.getBounds());
                // Equality decides whether anything is swapped; a prepared paint equal to the old
                // one is dropped and the component keeps its own fill object.
                if (newFill.equals(fill) == false) {
                    vc.setTransientValue(ORIGINAL_FILL, fill);
                    fillable.setFill(newFill);
                }
            }
        }
    }

    /**
     * Components with several fills convert themselves; only VisualTextBox has such a conversion,
     * and it must be undone by restoreFromSVG in postprocessFill.
     */
    private static void processMultipleFills(VisualComponent vc) {
        if (vc instanceof VisualTextBox) {
            ((VisualTextBox) vc).prepForSVG();
        }
        else{
            //there is nothing to do
        }
    }

    /**
     * Mirrors preprocess over the same tree and in the same order, so each component prepared
     * there is restored here.
     */
    public static void postprocess(DocumentNode vc) {
        postprocessFill((VisualComponent) vc);

        int c;
        if (vc instanceof DocumentNode){
            c = vc.getChildCount();
        }
        else{
            c = vc.getChildCount();
        }
        for (int i = 0; i < c; i++) {
            postprocess(vc.getChildAt(i));
        }
    }

    /**
     * Text boxes undo their own conversion. Other fillables get their saved fill back only when a
     * transient value exists, and the key is then cleared, so a second postprocess over the same
     * tree changes nothing.
     */
    private static void postprocessFill(VisualComponent vc) {
                if (vc instanceof Fillable) {
                    if (vc instanceof HasMultipleFills) {
                        if (vc instanceof VisualTextBox) {
                            ((VisualTextBox) vc).restoreFromSVG();
                        }
                        else{
                            //do nothing
                        }
                    }
                    else {
                        Fillable fillable = (Fillable) vc;
                        Paint currFill = fillable.getFill();
                        Object origFill = vc.getTransientValue(ORIGINAL_FILL);
                        if (origFill != null) {
                            fillable.setFill((Paint) origFill);
                            vc.setTransientValue(ORIGINAL_FILL, null);
                        }
                    }
                }
    }

    /**
     * Per-instance lock, so two write calls on the same exporter cannot interleave the fill
     * swapping and restoring on the shared canvas.
     */
    Object synchLock = new Object();
    /**
     * Order matters: fills are prepared, the canvas is painted into a fresh Batik document, the
     * result is streamed, and fills are restored even on failure. A null writer sends UTF-8 output
     * to standard output. Any exception is printed, then rethrown as an IOException with the
     * original as its cause.
     */
    public void write(Writer out) throws IOException {
        synchronized (synchLock) {
            // Must run before paint so the generator sees the SVG-ready fills rather than the
            // originals.
            preprocess(canvas);

            // Get a DOMImplementation.
            DOMImplementation domImpl = GenericDOMImplementation.
                getDOMImplementation();

            // Create an instance of org.w3c.dom.Document.
            Document document = domImpl.createDocument(null, "svg", null);

            // Create an instance of the SVG Generator.
            SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(document);
            ctx.setComment("Generated by Sample Studio SVG Exporter");
            ctx.setEmbeddedFontsOn(false);

            // Without this handler, gradient paints of the extension types would not reach the
            // custom conversion below.
            ctx.setExtensionHandler(new SubExtensionHandler());
            try {
                // The false argument keeps text as SVG text elements instead of converting glyphs
                // to outlines.
                SVGGraphics2D svgGenerator = new SVGGraphics2D(ctx, false);
                // The resolution hint is passed to components as they paint; its effect is decided
                // by their code.
                svgGenerator.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
                canvas.paint(svgGenerator, true);

                boolean useCSS = false;

                // Only a null writer is replaced; a caller-supplied writer is written to but never
                // closed here.
                if (out == null) {
                    out = new OutputStreamWriter(System.out, "UTF-8");
                }
                // With useCSS false, Batik writes styling as separate presentation attributes
                // instead of a combined style attribute.
                svgGenerator.stream(out, useCSS);
            }
            catch (Exception e) {
                e.printStackTrace();
                System.err.println("Error exporting SVG: "+e.getLocalizedMessage());
                // Wrapping keeps the method's IOException-only signature even for runtime failures
                // such as the AngularGradientPaint rejection.
                IOException ioe = new IOException("Error exporting SVG: "+e.getLocalizedMessage());
                ioe.initCause(e);
                throw ioe;
            }
            finally {
                // Runs in finally, so it is reached even when painting or streaming failed.
                postprocess(canvas);
            }
        }
    }

    /**
     * Inner class, so each instance belongs to one exporter, though it uses no exporter state.
     */
    class SubExtensionHandler extends DefaultExtensionHandler {

        /**
         * Returns a descriptor whose value is a url(#id) reference and whose definition is the
         * gradient element. The opacity is always "1" because each stop carries its own
         * stop-opacity. Any other paint returns null, leaving it to the generator's own handling.
         */
        @Override
        public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext generatorContext) {

            // Start and end points are written in user space, so the gradient lines up with the
            // shapes' drawing coordinates rather than their bounding boxes.
            if (paint instanceof GradientPaintExt) {
                GradientPaintExt gradient = (GradientPaintExt) paint;

                Document domFactory = generatorContext.getDOMFactory();
                Element gradientDef =
                domFactory.createElementNS(SVGSyntax.SVG_NAMESPACE_URI,
                                           SVGSyntax.SVG_LINEAR_GRADIENT_TAG);
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_GRADIENT_UNITS_ATTRIBUTE,
                                           SVGSyntax.SVG_USER_SPACE_ON_USE_VALUE);

                Point2D p1 = gradient.getStart();
                Point2D p2 = gradient.getEnd();

                gradientDef.setAttributeNS(null, SVGSyntax.SVG_X1_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p1.getX()));
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_Y1_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p1.getY()));
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_X2_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p2.getX()));
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_Y2_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p2.getY()));

                // Cyclic gradients mirror back and forth past their end points; non-cyclic ones
                // extend their end colors.
                String spreadMethod = "pad";
                if (gradient.isCyclic()) {
                    spreadMethod = "reflect";
                }

                gradientDef.setAttributeNS(null, SVGSyntax.SVG_SPREAD_METHOD_ATTRIBUTE,
                                           spreadMethod);

                Color[] col = gradient.getColors();
                float[] ints = gradient.getIntervals();

                // A leading zero is put before the intervals so the first color sits at offset 0.
                // For example, ints {0.5, 0.5} become {0, 0.5, 0.5}.
                float[] intervals = new float[ints.length + 1];
                intervals[0] = 0;
                for (int j = 1; j < intervals.length; j++) {
                    intervals[j] = ints[j - 1];
                }

                Element gradientStop;
                String per;
                int intcount = 0;
                // The loop reads intervals[i] for every color, so there must be no more colors
                // than intervals plus one.
                for (int i = 0; i < col.length; i++) {
                    // Offsets accumulate, and the compound assignment truncates the float product
                    // to an int each step. With intervals {0, 0.5, 0.5} the stops are 0%, 50% and
                    // 100%; an interval of 0.333 adds 33.
                    intcount += intervals[i] * 100;
                    per = intcount + "%";
                    // Create the stop definition.
                    gradientStop =
                    domFactory.createElementNS(SVGSyntax.SVG_NAMESPACE_URI,
                                               SVGSyntax.SVG_STOP_TAG);
                    gradientStop.setAttributeNS(null, SVGSyntax.SVG_OFFSET_ATTRIBUTE,
                                                per);

                    // SVGColor splits the Color into an RGB value and a separate alpha, which go
                    // into stop-color and stop-opacity.
                    SVGPaintDescriptor colorDesc = SVGColor.toSVG(col[i],
                        generatorContext);
                    gradientStop.setAttributeNS(null, SVGSyntax.SVG_STOP_COLOR_ATTRIBUTE,
                                                colorDesc.getPaintValue());
                    gradientStop.setAttributeNS(null,
                                                SVGSyntax.SVG_STOP_OPACITY_ATTRIBUTE,
                                                colorDesc.getOpacityValue());
                    gradientDef.appendChild(gradientStop);
                }

                // Def <-> reF link.
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_ID_ATTRIBUTE,
                                           generatorContext.getIDGenerator().generateID(
                    SVGSyntax.SVG_LINEAR_GRADIENT_TAG));

                // URL reference to the above gradient definition.
                StringBuffer paintAttrBuf = new StringBuffer(SVGSyntax.URL_PREFIX);
                paintAttrBuf.append(SVGSyntax.SIGN_POUND);
                paintAttrBuf.append(gradientDef.getAttributeNS(null,
                    SVGSyntax.SVG_ID_ATTRIBUTE));
                paintAttrBuf.append(SVGSyntax.CLOSE_PARENTHESIS);

                // The definition element travels in the descriptor so Batik can place it in the
                // output's defs, while the url string is used as the fill.
                return new SVGPaintDescriptor(paintAttrBuf.toString(),
                                              "1",
                                              gradientDef);
            }
            else if (paint instanceof CircularGradientPaintExt) {
                // Built like the linear case, but as a radialGradient and with no cyclic check.
                CircularGradientPaintExt gradient = (CircularGradientPaintExt) paint;

                Document domFactory = generatorContext.getDOMFactory();
                Element gradientDef =
                domFactory.createElementNS(SVGSyntax.SVG_NAMESPACE_URI,
                                           SVGSyntax.SVG_RADIAL_GRADIENT_TAG);
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_GRADIENT_UNITS_ATTRIBUTE,
                                           SVGSyntax.SVG_USER_SPACE_ON_USE_VALUE);

                Point2D p1 = gradient.getPoint1();
                Point2D p2 = gradient.getPoint2();

                // Point2 is the center and the radius is its distance from point1. For example,
                // point1 (0,0) and point2 (3,4) give cx 3, cy 4 and r 5.
                double radius = p1.distance(p2);

                gradientDef.setAttributeNS(null, SVGSyntax.SVG_CX_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p2.getX()));
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_CY_ATTRIBUTE,
                                           "" + generatorContext.doubleString(p2.getY()));
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_R_ATTRIBUTE,
                                           "" + generatorContext.doubleString(radius));

                // Always pad, so colors beyond the radius repeat the last stop.
                String spreadMethod = "pad";

                gradientDef.setAttributeNS(null, SVGSyntax.SVG_SPREAD_METHOD_ATTRIBUTE,
                                           spreadMethod);

                Color[] col = gradient.getColors();
                float[] ints = gradient.getIntervals();

                // Same leading-zero and cumulative-percent scheme as the linear branch, with the
                // same limit on the number of colors.
                float[] intervals = new float[ints.length + 1];
                intervals[0] = 0;
                for (int j = 1; j < intervals.length; j++) {
                    intervals[j] = ints[j - 1];
                }

                Element gradientStop;
                String per;
                int intcount = 0;
                for (int i = 0; i < col.length; i++) {
                    intcount += intervals[i] * 100;
                    per = intcount + "%";
                    // Create the stop definition.
                    gradientStop =
                    domFactory.createElementNS(SVGSyntax.SVG_NAMESPACE_URI,
                                               SVGSyntax.SVG_STOP_TAG);
                    gradientStop.setAttributeNS(null, SVGSyntax.SVG_OFFSET_ATTRIBUTE,
                                                per);

                    SVGPaintDescriptor colorDesc = SVGColor.toSVG(col[i],
                        generatorContext);
                    gradientStop.setAttributeNS(null, SVGSyntax.SVG_STOP_COLOR_ATTRIBUTE,
                                                colorDesc.getPaintValue());
                    gradientStop.setAttributeNS(null,
                                                SVGSyntax.SVG_STOP_OPACITY_ATTRIBUTE,
                                                colorDesc.getOpacityValue());
                    gradientDef.appendChild(gradientStop);
                }

                // Def <-> reF link.
                gradientDef.setAttributeNS(null, SVGSyntax.SVG_ID_ATTRIBUTE,
                                           generatorContext.getIDGenerator().generateID(
                    SVGSyntax.SVG_RADIAL_GRADIENT_TAG));

                // URL reference to the above gradient definition.
                StringBuffer paintAttrBuf = new StringBuffer(SVGSyntax.URL_PREFIX);
                paintAttrBuf.append(SVGSyntax.SIGN_POUND);
                paintAttrBuf.append(gradientDef.getAttributeNS(null,
                    SVGSyntax.SVG_ID_ATTRIBUTE));
                paintAttrBuf.append(SVGSyntax.CLOSE_PARENTHESIS);

                return new SVGPaintDescriptor(paintAttrBuf.toString(),
                                              "1",
                                              gradientDef);

            } else if (paint instanceof AngularGradientPaint) {
                // The exception escapes through painting and is rethrown by write as an
                // IOException, after the fills have been restored.
                throw(new RuntimeException("AngularGradientPaint is not supported in SVG output."));
            }
            // Null from this handler means the paint was not converted here.
            return null;
        }

    }

}
