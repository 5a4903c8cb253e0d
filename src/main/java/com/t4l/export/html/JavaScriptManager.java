package com.t4l.export.html;

import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.html.Hyperlink;
import com.t4l.io.ResourceManager;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

/**
 Manages JavaScript involved with Traces4Learning animations.

 Add all the animations you want to track using addAnimation().
 The output of toString() adds calls to layout()
 to insure correct placement of elements and initializes the
 animations.
 */
public class JavaScriptManager {

    /** line feed used in the generated script */
    static String lf = "\r\n";

    /** methods for adding resource files */
    private final ResourceManager resourceManager;

    /** the translation size of the web page in pixels */
    private int pageWidth;
    private int pageHeight;
    /** page scaling passed to the page's initialize() call */
    private int pageScaling;

    /** Animations added with addAnimation() appended to string built by toString() */
    private final Vector animations;

    private Hyperlink delayLink;

    public JavaScriptManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        this.animations = new Vector();

        addDefaultScript();

    }

    /**
     Adds default script.
     */
    protected void addDefaultScript() {
        addResource("javascript.js");
    }

    /**
     Adds a JavaScript Resource.
     */
    private void addResource(final String name) {
        RemoteResourceWriter resourceWriter = new RemoteResourceWriter() {

            public void outputResource(OutputStream out) {
                try {
                    InputStream fis = AbstractHTMLWriter.class.getResourceAsStream("resources/" + name);
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = fis.read(buf)) != -1) {
                        out.write(buf, 0, i);
                    }
                    fis.close();
                } catch (Exception e) {
                }
            }

            // Marked comparable and required so the resource manager always emits these script
            // files and can compare them with existing copies.
            public boolean isComparable() {
                return true;
            }

            @Override
            public boolean isRequiredResource(){
                return true;
            }
        };
        resourceManager.addResource(name, resourceWriter);
    }

    public void reset() {
        // Called for each page so that animations and the delayed link from one page don't carry
        // over to the next.
        animations.clear();
        delayLink = null;
    }

    /**
     Generates a cross-browser implementation for a sound clip that works in IE, Opera, and Netscape.
     @param src the source (and optionally, the path) for the audio clip.
     @param loop if true, the audio clip will be looped.
     @param offset amount of space offset (tabbed) lines will have.
     */
    public static String soundScript(String src, boolean loop, String offset) {
        // The BGSOUND tag uses LOOP=0 to mean loop forever and 1 to mean play once, while the
        // EMBED branch is given the boolean directly.
        int loopint = 1;
        if (loop) {
            loopint = 0;
        }
        String s = "";
        s += (offset + "<SCRIPT LANGUAGE=\"JavaScript\">" + lf);
        s += (offset + "<!--  Begin" + lf);
        s += (offset + "\tvar MSIE=navigator.userAgent.indexOf(\"MSIE\");" + lf);
        s += (offset + "\tvar NETS=navigator.userAgent.indexOf(\"Netscape\");" + lf);
        s += (offset + "\tvar OPER=navigator.userAgent.indexOf(\"Opera\");" + lf);
        s += (offset + "\tif((MSIE>-1) || (OPER>-1)) {" + lf);
        s += (offset + "\t\tdocument.write(\"<BGSOUND SRC='" + src + "' LOOP=" + loopint + ">\");" + lf);
        s += (offset + "\t} else {" + lf);
        s += (offset + "\t\tdocument.write(\"<EMBED SRC='" + src + "' AUTOSTART=true \");" + lf);
        s += (offset + "\t\tdocument.write(\"HIDDEN=true VOLUME=100 LOOP=" + loop + ">\");" + lf);
        s += (offset + "\t}" + lf);
        s += (offset + "//End -->" + lf);
        s += (offset + "</SCRIPT>" + lf);
        return s;
    }

    /** sets size and scaling for animation paths */
    public void setScaling(int width, int height, int scaling) {
        this.pageWidth = width;
        this.pageHeight = height;
        this.pageScaling = scaling;
    }

    /** add an animated visual element */
    public void addAnimation(VisualMember member) {
        if (!member.isObjectAnimationSupported() || member.getObjectAnimationSequence() == null) {
            return;
        }
        if (!member.getObjectAnimationSequence().isEnabled()) {
            return;
        }

        // Script resources are added lazily, only the first time an enabled animation is seen, so
        // pages without animation don't reference them.
        addAnimationResources();

        //save for later
        animations.add(member);
    }

    public void addHyperlink(Hyperlink link) {
        if (!link.isDelayActive()) {
            return;
        }
        // Only the hyperlink with the shortest active delay is kept; for example, delays of 5 and
        // 2 seconds leave the 2-second link to fire.
        if (delayLink == null || link.getDelay() < delayLink.getDelay()) {
            delayLink = link;
        }
    }

    private void addAnimationResources() {
        //check to see if we've already included resources
        if (animationResourcesAdded) {
            return;
        }

        //add resources
        addResource("animation.js");
        addResource("animationmanager.js");
        addResource("animationutils.js");

        animationResourcesAdded = true;
    }
    /**
     JavaScript Animation Resources are only written to html output
     if actual animations are found on the page.
     */
    private boolean animationResourcesAdded = false;

    /**
     Add animations and layout elements to the page (appended at end of string).
     */
    @Override
    public String toString() {
        String s = "";
        //insert resources, if animations exist
        if (animationResourcesAdded) {
            // Only animationmanager.js is referenced here; the other animation scripts are
            // registered as resources but not linked by this string.
            s += "<script type=\"text/javascript\" src=\"scripts/animationmanager.js\"></script>" + lf;
        }
        //add animations
        s += "<script language=\"JavaScript\" type=\"text/javascript\" >" + lf;

        s += "//initialize page variables" + lf;
        s += "initialize(" + pageWidth + "," + pageHeight + "," + pageScaling + ");" + lf + lf;

        String delayLinkJS = null;
        if (delayLink != null) {
            // Seconds become whole milliseconds for setTimeout, truncating the fraction; for
            // example 1.5 seconds gives 1500.
            int ms = (int) (delayLink.getDelay() * 1000.0F);
            delayLinkJS = "window.setTimeout(function() {"
                    + "location.href = document.getElementById('"
                    + delayLink.id() + "').href;"
                    + "}," + ms + ");";
        }

        if (animations.size() > 0) {
            int count = animations.size();
            for (int i = 0; i < count; i++) {
                VisualMember member = (VisualMember) animations.get(i);
                ObjectAnimationSequence sequence = member.getObjectAnimationSequence();
                JavaScriptAnimation jsa = new JavaScriptAnimation();
                //the javascript name is the same as the DOM ID
                jsa.target = "image." + member.getID();
                jsa.setScalingPath(member, sequence.getPath(),
                        pageWidth, pageHeight);
                //seconds to milliseconds
                jsa.duration = "" + sequence.getDuration(member.getCanvas().getDuration()) * 1000.0;
                //trigger
                DomDocument doc = member.getDocument();
                VisualComponent trigger = sequence.getTriggerComponent(doc);
                if (sequence.isTriggeredByClick() && trigger != null) {
                    jsa.trigger = "image." + trigger.getID();
                }
                //delay
                jsa.delay = "" + sequence.getInitialDelay(member.getCanvas().getDuration()) * 1000.0;
                //motion timing
                switch (sequence.getTimingIdx()) {
                    case ObjAnimationPropertiesConstants.TIMING_IDX_EASE_IN_OUT:
                        jsa.motion = "0";
                        break;
                    case ObjAnimationPropertiesConstants.TIMING_IDX_ACCELERATE:
                        jsa.motion = "2";
                        break;
                    case ObjAnimationPropertiesConstants.TIMING_IDX_DECELERATE:
                        jsa.motion = "3";
                        break;
                    case ObjAnimationPropertiesConstants.TIMING_IDX_BOUNCE:
                        jsa.motion = "4";
                        break;
                    default:
                        jsa.motion = "1";
                }
                //number of loops
                jsa.loopCycles = "" + sequence.getLoopCycles();
                //reversed loops
                jsa.reverse = "" + sequence.isOscillating();

                //horizontal scaling  percent
                jsa.scalex = "" + sequence.getScaleX();
                //vertical scaling  percent
                jsa.scaley = "" + sequence.getScaleY();
                //opacity at initialization
                jsa.initialOpacity = "" + sequence.getInitialOpacity();
                //opacity at termination
                jsa.finalOpacity = "" + sequence.getFinalOpacity();

                //output it
                s += jsa.toString();

                s += (lf + lf);
            }//for(each animation)

            //layout
            s += "//layout the page" + lf;
            s += "window.onload = function() {" + lf;
            s += "\tlayout();" + lf;
            s += "\tinitializeAnimations(false);" + lf;
            if (delayLinkJS != null) {
                s += "\t" + delayLinkJS + lf;
            }
            s += "}" + lf;
        } else {//layout the page, even if no animation is performed
            s += "//layout the page" + lf;
            s += "window.onload = function() {" + lf;
            s += "\tlayout();" + lf;
            if (delayLinkJS != null) {
                s += "\t" + delayLinkJS + lf;
            }
            s += "}" + lf;
        }
        //finalize JavaScript
        s += "</script>";
        return s;
    }

    /**
     Java language representation of an instance of a JavaScript animation object.
     (written to the HTML output)
     */
    private class JavaScriptAnimation {

        String target;
        String path;
        String duration;
        String trigger;
        String delay;
        String motion;
        String loopCycles;
        String reverse;
        String scalex;
        String scaley;
        String initialOpacity;
        String finalOpacity;

        public void setPath(VisualMember member, Shape shape) {
            // Negative sizes skip page scaling, so the path stays in pixel coordinates.
            setScalingPath(member, shape, -1, -1);
        }

        /**
         Converts a general path generated for use by the application
         into one that moves independently of where the image
         is on the page - helpfull for animations
         */
        public void setScalingPath(VisualMember member, Shape shape, int width, int height) {
            float shapeX = 0;
            float shapeY = 0;
            PathIterator iter = shape.getPathIterator(null);
            // The path's first MOVETO point is used as the origin, so only the path's shape
            // matters and it starts at the member's top-left corner.
            if (!iter.isDone()) {
                float[] coords = new float[6];
                int type = iter.currentSegment(coords);
                if (type == PathIterator.SEG_MOVETO) {
                    shapeX = coords[0];
                    shapeY = coords[1];
                }
            }
            //apply cannonical coordinates to shape
            //put in terms of parent's coordinates
            Rectangle2D mb = member.getBounds();
            AffineTransform at = AffineTransform.getTranslateInstance(mb.getX() - shapeX, mb.getY() - shapeY);
            Shape tshape = at.createTransformedShape(shape);

            //apply page scaling
            AffineTransform pscale = null;
            // Scaling by 100/size turns coordinates into percentages of the page; on an
            // 800-pixel-wide page, x=400 becomes 50.
            if (width > 0 && height > 0) {
                pscale = AffineTransform.getScaleInstance((double) 100 / width, (double) 100 / height);
            }
            //translate to JavaScript path
            setPath(tshape.getPathIterator(pscale, 1.0));
        }

        /** Helper for similar methods */
        private void setPath(PathIterator pi) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // The decimal separator is forced to '.' so that locales using commas still produce
            // valid JavaScript array literals.
            symbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#.##", symbols);
            //compute the new path
            float[] coords = new float[6];
            int segmentType = -1;
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            while (!pi.isDone()) {
                segmentType = pi.currentSegment(coords);
                sb.append("[");
                // Only the first coordinate pair of each segment is written, so the flattened path
                // must contain only move and line segments; this holds because the iterator is
                // flattened.
                sb.append(df.format((coords[0])));
                sb.append(",");
                sb.append(df.format((coords[1])));
                sb.append("]");
                pi.next();
                if (!pi.isDone()) {
                    sb.append(",");
                }
            }
            sb.append("]");
            path = sb.toString();
        }//setPath()

        /**
         outputs the animation to HTML
         */
        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();

            buffer.append("addAnimation(new animation(");
            // Target and trigger are quoted as strings; every other field is inserted raw, so each
            // must already be a valid JavaScript literal before this is called.
            buffer.append("\"" + target + "\"");
            buffer.append(",");
            buffer.append(path);
            buffer.append(",");
            buffer.append(duration);
            buffer.append(",");
            if (trigger == null) {
                buffer.append("null");
            } else {
                buffer.append("\"" + trigger + "\"");
            }
            buffer.append(",");
            buffer.append(delay);
            buffer.append(",");
            buffer.append(motion);
            buffer.append(",");
            buffer.append(loopCycles);
            buffer.append(",");
            buffer.append(reverse);
            buffer.append(",");
            buffer.append(scalex);
            buffer.append(",");
            buffer.append(scaley);
            buffer.append(",");
            buffer.append(initialOpacity);
            buffer.append(",");
            buffer.append(finalOpacity);
            buffer.append("));");

            return buffer.toString();
        }
    }
}//JavaScriptManager
