/*
 * Turns a visual page into absolutely positioned HTML: each export hook renders one kind of visual
 * member as a div whose top, left, width and height are percentages of the canvas, or, inside a
 * table, integer percentages that exportTable computes and stores as transient values on each cell
 * member before exporting it. exportCanvas writes the body, exports the background master's
 * members, the page's own members and the foreground master's members in that order, then any page
 * audio. Every hook shares one HTMLExportContext: it writes to its writer, registers files with
 * its resource manager and records styles and links with its managers.
 */
package com.t4l.export.html;

import com.t4l.TechnicalException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.awt.StyledTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.URLResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.text.SimpleAttributeSet;

/**
 * HTML implementation of the exporter hooks. Every hook casts the ExportContext it receives to
 * HTMLExportContext, so an instance must only be driven with that context type or the cast throws
 * ClassCastException.
 */
public  class HTMLExporter  extends AbstractExporter {

    /**
     * CRLF break written between most emitted tags; a few plugin and feed lines use a bare "\n"
     * instead, so the output mixes both separators.
     */
    protected static final String LF = "\r\n";
    /**
     * Transient-value key under which exportNetcast stores "./" plus the encoded resource name of
     * each episode's file; exportFeed reads it to build enclosure URLs and exportNetcastEpisode
     * hands it to the episode's text box.
     */
    protected static final String ENCODED_NAME = "encodedName";

    public HTMLExporter() {
    }

    /**
     * Mutable per-page state shared by all hooks. Only offset and the two scale factors can change
     * after construction; offset is the indentation prefix that hooks extend before a nested
     * export and put back afterwards.
     */
    public static class HTMLExportContext extends ExportContext {
        /**
         * Destination of all page markup; hooks only write to it and never flush or close it.
         */
        public final BufferedWriter writer;
        /**
         * Indentation prefix put in front of most written lines; exportTable, exportNetcast and
         * exportCanvas lengthen it with tabs around nested exports and restore the saved value
         * afterwards.
         */
        public String offset;
        /**
         * Resource manager that hands out unique file names; hooks register copied files with it,
         * or pass a null writer just to reserve a unique name for use as an element id.
         */
        public final ResourceManager rm;
        public final StyleSheetManager style;
        public final JavaScriptManager javaScript;
        /**
         * Canvas being exported; it is passed to HTMLUtils.formatLinking as the page against which
         * hyperlinks are resolved.
         */
        public final VisualCanvas current;
        /**
         * Master canvas whose members exportCanvas writes before the page's own members; null when
         * there is none.
         */
        public final VisualCanvas background;
        /**
         * Master canvas whose members exportCanvas writes after the page's own members, and only
         * when the page has its master page active; null when there is none.
         */
        public final VisualCanvas foreground;
        /**
         * Base URL for netcast feed and enclosure links; when null, exportNetcast falls back to
         * the channel's own netcast link.
         */
        public final String baseURL;
        /**
         * Suffix appended to every generated feed and enclosure URL; null is treated as an empty
         * string by exportNetcast.
         */
        public final String urlExtension;
        public final Dimension preferredSize;
	    /**
	     * Scale factors for raster output; while both stay at 1, exportMember requests images at
	     * natural size, and any other value makes it request a scaled size.
	     */
	    public double scaleX = 1;
	    public double scaleY = 1;

        /**
         * Stores every argument exactly as given; the scale factors start at 1 and must be set on
         * the instance afterwards if scaling is wanted.
         */
        public HTMLExportContext(BufferedWriter writer,
                                 String offset,
                                 ResourceManager rm,
                                 StyleSheetManager style,
                                 JavaScriptManager javaScript,
                                 String baseURL,
                                 String urlExtension,
                                 VisualCanvas current,
                                 VisualCanvas background,
                                 VisualCanvas foreground,
                                 Dimension preferredSize) {
            this.writer = writer;
            this.offset = offset;
            this.rm = rm;
            this.style = style;
            this.javaScript = javaScript;
            this.current = current;
            this.background = background;
            this.foreground = foreground;
            this.baseURL = baseURL;
            this.urlExtension = urlExtension;
            this.preferredSize = preferredSize;
        }

    }

    /**
     * Fallback used for any member that has no native HTML form: it obtains image file names from
     * writeResources, then writes an outer div positioned on the canvas or in the table cell and
     * an img placed inside that div. When the member has rollover or pressed looks, the div also
     * gets swapImage mouse handlers that switch between the three image names.
     */
    protected void exportMember(VisualMember member, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;
        // Registers the member with the JavaScript manager before any markup is written, so its
        // animation is known to the page script even if writing fails later.
        htmlContext.javaScript.addAnimation(member);

        DocumentNode root = member.getDocument().getRoot();
        // Searches the whole document tree, not just this canvas, for a member whose object
        // animation is triggered by this member; a trigger gets a hand cursor in the plain div
        // style.
        boolean isTrigger = isShapeAnAnimationTrigger(root, member.getID());
        String cursorStyle = (isTrigger ? " cursor: hand; " : "");

        VisualCanvas c = htmlContext.current;
        Rectangle2D mb = member.getBounds();
        // Floors the origin and rounds the size up. For example, x 10.6, y 4.2, width 20.2, height
        // 9.9 gives 10, 4, 21, 10, so the image is never narrower than the member.
        Rectangle targetBounds = new Rectangle((int) Math.floor(mb.getX()),
                (int) Math.floor(mb.getY()),
                (int) Math.ceil(mb.getWidth()),
                (int) Math.ceil(mb.getHeight()));

        boolean hasRollOver = member.hasMode(VisualMember.MouseState.ROLLOVER);
        boolean hasPressed = member.hasMode(VisualMember.MouseState.PRESSED);
 
	    // Stays null unless a scale factor differs from 1; then only its size is set and its
	    // origin stays at 0,0. For example, width 200 with scaleX 1.5 asks for 300, and the cast
	    // truncates any fractional part.
	    Rectangle scaleBounds = null;
	    if (htmlContext.scaleX != 1 || htmlContext.scaleY != 1) {
		    scaleBounds = new Rectangle();
		    scaleBounds.setSize((int)(mb.getWidth() * htmlContext.scaleX), (int)(mb.getHeight() * htmlContext.scaleY));
	    }

	    // Supplies the resource names for the default, rollover and pressed images; the rollover
	    // and pressed names are used only in the swapImage branch.
	    ExportedResourceNames names = writeResources(member, scaleBounds, hasRollOver, hasPressed, htmlContext.rm);

        String tName = member.getName();
        if (tName == null || tName == "") {
            tName = "visualimage";
        }


        // Alt text comes from computeAltText, given the image resource name, and is then
        // HTML-encoded and trimmed before it goes into the alt attribute.
        String altTag = computeAltText(member, names.sourceName);

        altTag = HTMLUtils.encode(altTag).trim();

        // A member inside a table gets class "table" plus the table ID, which ties it to the rule
        // exportTable registers through style.addTable when the table's stroke is active.
        VisualTable parentTable = member.getParentTable(member);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        // An optional per-cell background stored on the member; when it is present, its hex form
        // leads the outer div's style. Any value other than a Color would fail the cast.
        Color ccolor = (Color)member.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }

        int nwidth = (int) targetBounds.getWidth();
        int nheight = (int) targetBounds.getHeight();
        targetBounds.setFrame(targetBounds.getX(), targetBounds.getY(), nwidth, nheight);

        // Canvas-relative percentages. For example, y 150 on a canvas 600 high gives 25 for top.
        // The table flag is passed to formatDouble; inside a table these four values are replaced
        // below anyway.
        String ptop = HTMLUtils.formatDouble(100.0 * (targetBounds.getY() / c.getHeight()), inTable);
        String pleft = HTMLUtils.formatDouble(100.0 * (targetBounds.getX() / c.getWidth()), inTable);
        String pwidth = HTMLUtils.formatDouble(100.0 * (targetBounds.getWidth() / c.getWidth()), inTable);
        String pheight = HTMLUtils.formatDouble(100.0 * (targetBounds.getHeight() / c.getHeight()), inTable);

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";

        // Table members take the integer edge percentages that exportTable stored on them, so
        // exportTable must have assigned these transient values before this member is exported;
        // the inner img is then sized and aligned relative to the cell.
        if (inTable) {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(member, true);

            ptop = ((Integer) member.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) member.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) member.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) member.getTransientValue("table.cell.height")).toString();

            // Image size as a share of its cell: a member 60 wide in a cell 120 wide gives width
            // 50%.
            styleWidth = HTMLUtils.formatDouble(100.0 * (targetBounds.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100.0 * (targetBounds.getHeight() / cellBounds.getHeight()), inTable);

            // Alignment fractions default to 0.5, which centers; 0 puts the image at the top or
            // left edge and 1 at the bottom or right edge of the spare space.
            float hAlign = 0.5f;
            float vAlign = 0.5f;
            if (member.getValue("tableVAlign") != null) {
                vAlign = ((Number) member.getValue("tableVAlign")).floatValue();
            }
            if (member.getValue("tableHAlign") != null) {
                hAlign = ((Number) member.getValue("tableHAlign")).floatValue();
            }

            // The height ratio is capped at 1, so a member taller than its cell gets top 0 instead
            // of a negative offset. For example, vAlign 0.5, height 30 and cell height 60 give 0.5
            // × (100 − 50) = 25%. The width is not capped: width 150 in a cell of 100 with hAlign
            // 0.5 gives left −25%.
            double ratio = (targetBounds.getHeight() > cellBounds.getHeight() ? 1.0 : targetBounds.getHeight() / cellBounds.getHeight());
            styleTop = HTMLUtils.formatDouble(vAlign * (100.0 - 100.0 * ratio), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (targetBounds.getWidth() / cellBounds.getWidth())), true);
        }

        // Plain case with no mouse modes: the outer div carries only position, the cell background
        // and the trigger cursor.
        if (!hasRollOver && !hasPressed) {
            htmlContext.writer.write(LF);
            htmlContext.writer.write(
                    htmlContext.offset
                            + "<div id=\"image." + member.getID() + "\" "
                            + tableClass
                            + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;" + cursorStyle + "\">");
            htmlContext.writer.write(LF);
            htmlContext.writer.write(htmlContext.offset + "\t");

            // A linked member is wrapped in the anchor markup that formatLinking returns, and the
            // link is also registered with the JavaScript manager; a null anchor means no anchor
            // tag is written.
            Hyperlink link = getLink(member);
            if (link != null) {
                String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
                if (anchor != null) {
                    htmlContext.writer.write(anchor);
                    htmlContext.javaScript.addHyperlink(link);
                }
            }

            // The img uses the member ID as its id, which is what swapImage calls refer to, and
            // the default resource name for both name and src.
            htmlContext.writer.write("<img id=\"" + member.getID() + "\" name=\"" + names.sourceName + "\" " +
                    "src=\"" + names.sourceName + "\"" +
                    " alt=\"" + altTag + "\"" +
                    " style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:" + styleTop + "%;left:" + styleLeft + "%;\" " +
                    " border=\"0\">"
            );

            if (link != null) {
                htmlContext.writer.write("</a>");
            }
            htmlContext.writer.write(LF);
            htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");

        } else {
            htmlContext.writer.write(LF);

            htmlContext.writer.write(htmlContext.offset +
                    "<div id=\"image." + member.getID() + "\" " +
                    tableClass + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\" "
                    + "onmouseout=swapImage('onmouseout','" + member.getID() + "','" + names.sourceName + "') "
                    + "onmouseover=swapImage('onmouseover','" + member.getID() + "','" + names.rolloverName + "') "
                    + "onmousedown=swapImage('onmousedown','" + member.getID() + "','" + names.pressedName + "') "
                    + "onmouseup=swapImage('onmouseup','" + member.getID() + "','" + names.rolloverName + "') "
                    + ">"
            );

            htmlContext.writer.write(LF);
            htmlContext.writer.write(htmlContext.offset + "\t");

            Hyperlink link = getLink(member);
            if (link != null) {
                String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
                if (anchor != null) {
                    htmlContext.writer.write(anchor);
                    htmlContext.javaScript.addHyperlink(link);
                }
            }

            htmlContext.writer.write("<img id=\"" + member.getID() + "\" name=\"" + names.sourceName + "\" " +
                    "src=\"" + names.sourceName + "\"" +
                    " alt=\"" + altTag + "\"" +
                    " style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:" + styleTop + "%;left:" + styleLeft + "%;\"" +
                    " border=\"0\">"
            );

            if (link != null) {
                htmlContext.writer.write("</a>");
            }

            htmlContext.writer.write(LF);
            htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
        }
    }

    /**
     * Writes a solid-colour rectangle directly as a coloured div without any image; any shape that
     * does not qualify is handed to exportMember and rendered as an image.
     */
    protected void exportShape(VisualShape shape, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        Shape shape2 = shape.getOutline(false);
        Paint p = shape.getFill();

        // All conditions must hold for the div form: fill on, stroke hidden, a rectangular
        // outline, a plain Color fill, no parent table, no link and no mouse modes. Because table
        // members are excluded, the canvas percentages below never need the table flag.
        if (shape.isFillActive() &&
                (!shape.isStrokeVisible()) &&
                MiscAWT.isRectangle(shape2) &&
                (p instanceof Color) &&
                shape.getParentTable(shape) == null &&
                shape.getLink() == null &&
                !shape.hasModes()) {
            htmlContext.javaScript.addAnimation(shape);

            DocumentNode root = shape.getDocument().getRoot();
            boolean isTrigger = isShapeAnAnimationTrigger(root, shape.getID());
            String cursorStyle = (isTrigger ? " cursor: hand; " : "");

            String bgcolor = MiscAWT.RGBtoHex((Color) p);
            Rectangle2D r = shape.getBounds();
            r = MiscAWT.round(r);

            String objName = shape.getName();
            if (objName == null || objName == "") {
                objName = "box";
            }
            // A null resource writer only reserves a unique name from the resource manager; the
            // name is used as the div id and no file is written.
            String sourceName = htmlContext.rm.addUniqueResource(objName, null);
            VisualCanvas canvas = shape.getCanvas();
            Rectangle2D c = canvas.getBounds();
            String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight())) + "%";
            String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth())) + "%";


            String pwidth;
            // Widths above 8 become canvas percentages; smaller ones stay absolute pixels in raw
            // double form. For example, width 5 gives "5.0px", while width 9 on a canvas 900 wide
            // gives 1%. Height is handled the same way.
            if (r.getWidth() > 8.0) {
                pwidth = "" + HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth())) + "%";
            } else {
                pwidth = "" + r.getWidth() + "px";
            }

            String pheight;
            if (r.getHeight() > 8.0) {
                pheight = "" + HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight())) + "%";
            } else {
                pheight = "" + r.getHeight() + "px";
            }

            htmlContext.writer.write(LF);
            // The div is written empty: the opening tag and the closing tag are separated only by
            // line breaks, and the background colour is the visible content.
            htmlContext.writer.write(
                    htmlContext.offset
                            + "<div id=\"" + sourceName + "\""
                            + " style=\"background-color:#" + bgcolor + "; position:absolute; top:" + ptop + "; left:" + pleft + "; width:" + pwidth + "; height:" + pheight + ";" + cursorStyle + "\">"
                            + LF

            );
            htmlContext.writer.write(LF);
            htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
            htmlContext.writer.write(LF);
        } else {
            exportMember(shape, htmlContext);
        }
    }

    /**
     * Depth-first search from the given node through every descendant; it returns true at the
     * first member that supports object animation, has a sequence, and whose trigger component
     * resolves in its document to the given ID. Each call walks the tree again, so cost grows with
     * document size.
     */
    private boolean isShapeAnAnimationTrigger(DocumentNode nodeToCheck, long idOfPotentialTrigger) {
        if (nodeToCheck instanceof VisualMember) {
            VisualMember member = (VisualMember) nodeToCheck;
            if (member.isObjectAnimationSupported()) {
                ObjectAnimationSequence animation = member.getObjectAnimationSequence();
                DomDocument doc = member.getDocument();
                // The trigger lookup runs only when a sequence exists, so members without one are
                // skipped instead of dereferencing null.
                VisualComponent trigger = animation == null ? null : animation.getTriggerComponent(doc);

                if (animation != null && trigger != null && trigger.getID() == idOfPotentialTrigger) {
                    return true;
                }
            }
        }

        for (DocumentNode child : nodeToCheck.getChildArray()) {
            boolean isTrigger = isShapeAnAnimationTrigger(child, idOfPotentialTrigger);
            if (isTrigger) return true;
        }

        return false;
    }

    /**
     * Copies the member's source SWF file into the export under a cleaned-up unique name and
     * writes a canvas- or cell-positioned div pair holding an object element with an embed inside,
     * both sized to fill the inner div.
     */
    protected void exportSWFMember(final VisualSWFMember swfMember, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        // The file is copied only when the resource manager asks for the resource. If the member
        // was cached before the copy, cache() is called again afterwards.
        ResourceWriter resourceWriter = new ResourceWriter() {
            public void outputResource(OutputStream out) throws IOException {
                boolean wasCached = swfMember.isCached();

                File file = (File) swfMember.getValue("src_file");
                MiscIO.writeFileToOutputStream(file, out, false, null);

                if (wasCached) {
                    swfMember.cache();
                }
            }

            public boolean isComparable() {
                return true;
            }
        };

        // Builds the requested name from the source file's name. The suffix is dropped, the rest
        // is normalized, every dot is removed and ".swf" is appended; for example "intro.v2.swf"
        // becomes "intro.v2" and then "introv2.swf", provided normalize keeps those characters.
        File file = (File) swfMember.getValue("src_file");
        String name = file.getName();

        name = MiscIO.getFileNameWithoutSuffix(name);
        name = MiscIO.normalize(name, true);
        name = MiscIO.replaceText(name, ".", "", true);
        name = name + ".swf";

        // The name returned by the resource manager, which may differ from the one requested, is
        // used for the div id, the object ID and both movie references.
        String sourceName = htmlContext.rm.addUniqueResource(name, resourceWriter);

        // Alt and name default to the resource name minus its first six characters and are
        // replaced by the member name when one is set; unlike exportMember, the value is not
        // HTML-encoded here.
        String altTag = sourceName.substring(6);
        if (swfMember.getName() != null) {
            altTag = swfMember.getName();
        }

        Rectangle2D r = swfMember.getBounds();
        r = MiscAWT.round(r);
        VisualCanvas canvas = swfMember.getCanvas();
        Rectangle2D c = canvas.getBounds();
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";

        // Same table placement as exportMember, except that neither the height ratio nor the width
        // ratio is capped. A member larger than its cell therefore gets a negative top or left
        // offset.
        VisualTable parentTable = swfMember.getParentTable(swfMember);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        Color ccolor = (Color)swfMember.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }
        if (inTable) {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(swfMember, true);

            ptop = ((Integer) swfMember.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) swfMember.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) swfMember.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) swfMember.getTransientValue("table.cell.height")).toString();

            styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

            float hAlign = 0.5f;
            float vAlign = 0.5f;
            if (swfMember.getValue("tableVAlign") != null) {
                vAlign = ((Number) swfMember.getValue("tableVAlign")).floatValue();
            }
            if (swfMember.getValue("tableHAlign") != null) {
                hAlign = ((Number) swfMember.getValue("tableHAlign")).floatValue();
            }

            styleTop = HTMLUtils.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())), true);
        }

        htmlContext.writer.write(LF);
        // The outer div takes the canvas or cell position and the inner div offsets the movie
        // within it; outside a table the inner div simply fills the outer one at 0/0/100/100.
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:" + styleLeft + "%; width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "\t");
        htmlContext.writer.write(htmlContext.offset + "<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\"" +
                sourceName + "\" WIDTH=\"100%\" HEIGHT=\"100%\">\n");

        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"movie\" value=\"" + sourceName + "\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"name\" value=\"" + altTag + "\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
        // The member's looping flag is printed as the Java boolean text "true" or "false" in both
        // the param and the embed attribute.
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"loop\" value=\"" + swfMember.isLooping() + "\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"quality\" value=\"best\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"scale\" value=\"tofit\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t<param name=\"wmode\" value=\"transparent\">\n");

        htmlContext.writer.write(htmlContext.offset + "\t<embed NAME=\"" + altTag + "\" SRC=\"" + sourceName + "\" WIDTH=\"100%\" HEIGHT=\"100%\" LOOP=\"" + swfMember.isLooping() + "\" SWLIVECONNECT=\"true\" QUALITY=\"best\" WMODE=\"transparent\"></embed>\n");
        htmlContext.writer.write(htmlContext.offset + "</object>\n");

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
    }

    /**
     * Returns true only when none of these holds: the "export.rasterizeText" roaming preference is
     * on (default false), the box has fancy fills, the default look of the box or of its
     * scroll-pane parent has an active effect, or the box is not web-safe. The preference is read
     * again on every call.
     */
    public static boolean isTextHTMLCompatible(VisualTextBox vtb) {
        // Specifically:
        //  * Gradients or fancy fills?
        //  * Does it have a font which is not web-safe?
        //  * Does have a drop shadow effect?

        boolean hasShadow = vtb.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive();

        // A shadow on an enclosing scroll pane counts as well, since it would be lost if the text
        // were written as HTML.
        if (vtb.getParent() instanceof VisualScrollPane) {
            VisualScrollPane vsp = (VisualScrollPane) vtb.getParent();
            if (vsp.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive())
                hasShadow = true;
        }
        boolean isWebsafe = vtb.isWebSafe();

        boolean rasterizeText = PreferenceManager.roaming.getBoolean("export.rasterizeText", false);

        boolean needsConversion = rasterizeText || vtb.hasFancyFills() || hasShadow || !isWebsafe;

        return !needsConversion;
    }

    /**
     * Writes a text box as real HTML text inside a positioned div, or hands it to exportMember for
     * an image when isTextHTMLCompatible rejects it. A box flagged to delete its text when editing
     * begins produces no output at all.
     */
    protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        // don't write it out
        if (vtb.getTextBox().isDeleteTextWhenEditingBegins())
            return;

        // Specifically:
        //  * Gradients or fancy fills?
        //  * Does it have a font which is not web-safe?
        //  * Does have a drop shadow effect?
        if (!isTextHTMLCompatible(vtb)) {
            // Incompatible text is rendered as an image through exportMember, so its look is kept
            // at the cost of selectable text.
            exportMember(vtb, htmlContext);
            return;
        }

        Rectangle2D r = vtb.getBounds();
        Insets insets = vtb.getInsets();
        // Shrinks the bounds by the insets so the HTML text sits where the drawn text does. For
        // example, x 100, width 200 and left and right insets of 10 give x 110 and width 180.
        r.setFrame(r.getMinX() + insets.left, r.getMinY() + insets.top, r.getWidth() - insets.left - insets.right, r.getHeight() - insets.top - insets.bottom);

        String objName = vtb.getName();
        if (objName == null || objName == "") {
            objName = "visualtextbox";
        }

        // Reserves a unique name for use as the div id; no file is attached.
        String sourceName = htmlContext.rm.addUniqueResource(objName, null);
        VisualCanvas canvas = vtb.getCanvas();
        Rectangle2D c = canvas.getBounds();

        VisualTable parentTable = vtb.getParentTable(vtb);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        Color ccolor = (Color)vtb.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }

        // Outside a table the span is bare and the div carries text-align; inside a table the span
        // carries the alignment and an id that names the vertical alignment.
        String span = "<span>";
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        if (inTable) {
            ptop = ((Integer) vtb.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) vtb.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) vtb.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) vtb.getTransientValue("table.cell.height")).toString();

            String align = "left";
            String valign = "valign_top";

            // Alignment codes map as 1 to center, 2 to right and 3 to justify, with any other
            // value meaning left. Vertical code 0 maps to middle and 3 to bottom, with any other
            // value meaning top.
            int alignment = vtb.getAlignment();
            if (alignment == 1) {
                align = "center";
            } else if (alignment == 3) {
                align = "justify";
            } else if (alignment == 2) {
                align = "right";
            }

            int v = vtb.getVerticalAlignment();
            if (v == 0) {
                valign = "valign_middle";
            } else if (v == 3) {
                valign = "valign_bottom";
            }

            span = "<span id=\"" + valign + "\" style=\"text-align: " + align + ";width: 100%;\">";
        }

        String textAlign = "left";
        if (!inTable) {
            int alignment = vtb.getAlignment();
            if (alignment == 1) {
                textAlign = "center";
            } else if (alignment == 3) {
                textAlign = "justify";
            } else if (alignment == 2) {
                textAlign = "right";
            }
        }

        htmlContext.writer.write(LF);
        // Overflow is hidden and long words wrap, so text that does not fit the box is clipped
        // rather than spilling over other members.
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\"" + bgcss + "word-wrap: break-word; overflow: hidden;text-align: " + textAlign + " ; position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + LF);

        // exportStyledTextBox collapses the paragraph structure and toggles spell-checking on the
        // box it is given, so it receives the clone instead of the member's own text box.
        StyledTextBox newCopy = (StyledTextBox)vtb.getTextBox().clone();

        VisualCanvasGroup group = null;
        if (canvas.getParent() instanceof VisualCanvasGroup) {
            group = (VisualCanvasGroup) canvas.getParent();
        }

        htmlContext.writer.write(htmlContext.offset + span + LF);

        // The canvas group's hyperlink colour-state flag is passed to the style sheet before the
        // text is written; a missing value counts as false here, whereas exportScrollPaneTextBox
        // treats a missing value as true.
        VisualCanvasGroup vcg = vtb.getCanvas().getCanvasGroup();
        Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
        htmlContext.style.setHyperlinkColorStates(o != null && ((Boolean) o).booleanValue());
        exportStyledTextBox(newCopy, vtb.getCanvas(), htmlContext);

        htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
        htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
    }

    /**
     * Writes a table as a positioned div and exports each distinct cell member inside it. For
     * every member it first computes integer top, left, width and height percentages of the table,
     * stores them as transient values, and only then exports the member, whose own hook reads them
     * back.
     */
    protected void exportTable(VisualTable table, ExportContext context) throws Exception {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        // The fill is used only when it is active and must be a Color, because it is cast to Color
        // for the CSS and for the table style rule.
        Paint p = null;
        if (table.isFillActive()) {
            p = table.getFill();
        }

        String bgcss = "";
        if (p != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex((Color) p) + ";";
        }

        Rectangle2D tableBounds = table.getBounds();
        tableBounds = MiscAWT.round(tableBounds);

        String tableName = "table" + table.getID();

        // The border rule named "table" plus ID is registered only for a stroked table; cell
        // members reference the class either way.
        if (table.isStrokeActive()) {
            htmlContext.style.addTable(tableName, (Color) p, table.getGridColor(), new Float(table.getStrokeWidth(table.getStroke())));
        }

        VisualCanvas canvas = table.getCanvas();
        Rectangle2D canvasBounds = canvas.getBounds();

        // Width and height percentages get an extra 0.5 before formatting; for example, width 300
        // on a canvas 800 wide gives 37.5 + 0.5 = 38. Sizes of 8 or less are written as raw
        // pixels, as in exportShape.
        String ptop = HTMLUtils.formatDouble(100.0d * (tableBounds.getY() / canvasBounds.getHeight()), true) + "%";
        String pleft = HTMLUtils.formatDouble(100.0d * (tableBounds.getX() / canvasBounds.getWidth()), true) + "%";
        String pwidth;
        if (tableBounds.getWidth() > 8.0) {
            pwidth = "" + HTMLUtils.formatDouble(100.0 * (tableBounds.getWidth() / canvasBounds.getWidth()) + 0.5d, true) + "%";
        } else {
            pwidth = "" + tableBounds.getWidth() + "px";
        }
        String pheight;
        if (tableBounds.getHeight() > 8.0) {
            pheight = "" + HTMLUtils.formatDouble(100.0 * (tableBounds.getHeight() / canvasBounds.getHeight()) + 0.5d, true) + "%";
        } else {
            pheight = "" + tableBounds.getHeight() + "px";
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset +
                "<div id=\"" + tableName + ".div\" class=\"" + tableName + "\""
                + " style=\"" + bgcss + "position:absolute; top:" + ptop + "; left:" + pleft + "; width:" + pwidth + "; height:" + pheight + ";\">"
                + LF);

        int cTop = 0;
        int cLeft = 0;
        int cWidth = 0;
        int cHeight = 0;

        // The grid is indexed cells[column][row], as the loops and getColRow show; a member
        // spanning several positions appears in each of them.
        VisualMember[][] cells = table.getChildLocations(false);

        // The current time serves as a mark for this export pass; a member already carrying it was
        // exported earlier in the loop through another grid position and is skipped.
        Long pubKey = new Long(System.currentTimeMillis());

        // export the cells in the table
        int cumulativeCLeft = 0;
        // The running column and row percentage sums give a cell's edge when its left or upper
        // neighbour has no stored edge value.
        for (int c = 0; c < cells.length; c++) {
            int cumulativeCTop = 0;

            for (int r = 0; r < cells[c].length; r++) {
                VisualMember m = cells[c][r];

                // cells spanning several positions are exported only once
                if (m.getValue("table.pubkey") == null || !((Long) m.getValue("table.pubkey")).equals(pubKey)) {
                    int[] colRow = table.getColRow(m);
                    int col = colRow[0];
                    int row = colRow[1];

                    Rectangle2D cellBounds = table.getMemberCellBounds(m, true);

                    // A cell's left edge is 0 in the first column; otherwise it is the right edge
                    // stored on its left neighbour, or the summed column percentages if that
                    // neighbour has none. The top edge is found the same way from the cell above.
                    if (col == 0) {
                        cLeft = 0;
                    } else {
                        VisualMember neighbour = cells[col - 1][row];
                        if (neighbour.getTransientValue("table.cell.right") == null) {
                            cLeft = cumulativeCLeft;
                        } else {
                            cLeft = ((Integer) neighbour.getTransientValue("table.cell.right")).intValue();
                        }
                    }

                    if (row == 0) {
                        cTop = 0;
                    } else {
                        VisualMember neighbour = cells[col][row - 1];
                        if (neighbour.getTransientValue("table.cell.bottom") == null) {
                            cTop = cumulativeCTop;
                        } else {
                            cTop = ((Integer) neighbour.getTransientValue("table.cell.bottom")).intValue();
                        }
                    }

                    // The last column takes all remaining space so each row ends at exactly 100;
                    // other cells round their right edge. For example, table x 100 and width 400
                    // with cell maxX 250 gives rp 0.375, which rounds to 38, so with left 0 the
                    // width is 38 and the next cell starts at 38.
                    if (col == table.getCols() - 1) {
                        cWidth = 100 - cLeft;
                    } else {
                        double rp = (cellBounds.getMaxX() - table.getBounds().getMinX()) / table.getWidth();
                        cWidth = (int) Math.round(100.0 * rp) - cLeft;
                    }

                    if (row == table.getRows() - 1) {
                        cHeight = 100 - cTop;
                    } else {
                        double rp = (cellBounds.getMaxY() - table.getBounds().getMinY()) / table.getHeight();
                        cHeight = (int) Math.round(100.0 * rp) - cTop;
                    }

                    // Top, left, width and height are read by the member hooks' table branches;
                    // bottom and right are read here by the next cell's neighbour lookups.
                    m.setTransientValue("table.cell.top", new Integer(cTop));
                    m.setTransientValue("table.cell.left", new Integer(cLeft));
                    m.setTransientValue("table.cell.bottom", new Integer(cTop + cHeight));
                    m.setTransientValue("table.cell.right", new Integer(cLeft + cWidth));
                    m.setTransientValue("table.cell.width", new Integer(cWidth));
                    m.setTransientValue("table.cell.height", new Integer(cHeight));

                    // Marks the member as exported in this pass, so spanning positions met later
                    // in the loop skip it.
                    m.setTransientValue("table.pubkey", pubKey);

                    // Visible members are exported one level deeper, indented by three extra tabs;
                    // an invisible member yields a non-breaking space line instead.
                    if (m != null && m.isVisible()) {
                        String oldOffset = htmlContext.offset;

                        htmlContext.offset = oldOffset + "\t\t\t";
                        export(m, htmlContext);
                        htmlContext.offset = oldOffset;
                    } else {
                        htmlContext.writer.write(htmlContext.offset + "\t\t\t&nbsp;" + LF);
                    }
                }
                // Row and column percentages are added for every grid position, including skipped
                // spans, so the running sums always match the grid position.
                cumulativeCTop += table.getRowPercents()[r];
            }
            cumulativeCLeft += table.getColPercents()[c];
        }

        htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
        htmlContext.writer.write(LF);
    }

    /**
     * Writes a web-browser member as a positioned div pair around the object/embed markup that the
     * member generates, using the same canvas or cell placement as the movie hooks; the outer div
     * id is the member's name.
     */
    protected void exportWebBrowserMember(VisualWebBrowserMember yt, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        Rectangle2D r = yt.getBounds();
        r = MiscAWT.round(r);
        VisualCanvas canvas = yt.getCanvas();
        Rectangle2D c = canvas.getBounds();
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";

        VisualTable parentTable = yt.getParentTable(yt);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        Color ccolor = (Color)yt.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }
        if (inTable) {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(yt, true);

            ptop = ((Integer) yt.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) yt.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) yt.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) yt.getTransientValue("table.cell.height")).toString();

            styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

            float hAlign = 0.5f;
            float vAlign = 0.5f;
            if (yt.getValue("tableVAlign") != null) {
                vAlign = ((Number) yt.getValue("tableVAlign")).floatValue();
            }
            if (yt.getValue("tableHAlign") != null) {
                hAlign = ((Number) yt.getValue("tableHAlign")).floatValue();
            }

            styleTop = HTMLUtils.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())), true);
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + yt.getName() + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:" + styleLeft + "%; width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "\t");
        // The size "100%" is URL-encoded to "100%25" before it is passed to generateObjectEmbed.
        // Any failure there is logged and rethrown as an IOException that carries only the
        // message.
        try {
            String embedWidth = URLEncoder.encode("100%", "UTF-8");
            String embedHeight = URLEncoder.encode("100%", "UTF-8");
            htmlContext.writer.write(htmlContext.offset + yt.generateObjectEmbed(embedWidth, embedHeight, true) + "\n");
        } catch (Exception e) {
            ErrorManager.println(e);
            throw new IOException(e.getMessage());
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
    }

    /**
     * Writes a scroll pane with a text box as one div whose overflow follows the scroll-bar
     * setting and that carries the pane's fill and border, with the text written as HTML spans.
     * Its first child must be a VisualTextBox, or the cast fails.
     */
    protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        VisualTextBox box = (VisualTextBox) vsp.getChildAt(0);
        Rectangle2D r = vsp.getBounds();
        int fullHeight = vsp.getHeight();
        // Measures the laid-out text height at the box width using an identity transform with
        // antialiasing and fractional metrics on.
        FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(), true, true);
        float innerHeight = box.getTextBox().getHeight(dummyContext, box.getWidth());

        // The scroll bar counts as showing only when it is enabled and the text is taller than the
        // pane. For example, text 350 high in a pane 200 high shows it; text 150 high does not.
        boolean showingScrollbar = vsp.isVerticalScrollBarVisible();
        if (showingScrollbar) {
            showingScrollbar = innerHeight > fullHeight;
        }

        // Insets shrink the div only when no scroll bar is showing; with a scroll bar the div
        // keeps the pane's full bounds.
        if (!showingScrollbar) {
            Insets insets = box.getInsets();
            r.setFrame(r.getMinX() + insets.left, r.getMinY() + insets.top, r.getWidth() - insets.left - insets.right, r.getHeight() - insets.top - insets.bottom);
        }


        // don't write it out
        if (box.isDeleteTextWhenEditingBegins())
            return;

        String objName = vsp.getName();
        if (objName == null || objName == "") {
            objName = "visualtextbox";
        }

        String sourceName = htmlContext.rm.addUniqueResource(objName, null);
        VisualCanvas canvas = vsp.getCanvas();
        Rectangle2D c = canvas.getBounds();

        VisualTable parentTable = vsp.getParentTable(vsp);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String span = "<span>";
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        if (inTable) {
            ptop = ((Integer) vsp.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) vsp.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) vsp.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) vsp.getTransientValue("table.cell.height")).toString();

            String align = "left";
            String valign = "valign_top";

            int alignment = box.getAlignment();
            if (alignment == 1) {
                align = "center";
            } else if (alignment == 3) {
                align = "justify";
            } else if (alignment == 2) {
                align = "right";
            }

            int v = box.getVerticalAlignment();
            if (v == 0) {
                valign = "valign_middle";
            } else if (v == 3) {
                valign = "valign_bottom";
            }

            span = "<span id=\"" + valign + "\" style=\"text-align: " + align + ";width: 100%;\">";
        }

        // The pane's background fill is used first, and a cell background replaces it; both must
        // be Color values.
        String bgcss = "";
        if (vsp.isBackgroundFillActive()) {
            Paint p = vsp.getBackgroundFill();
            String bgcolor = MiscAWT.RGBtoHex((Color) p);
            bgcss = " background-color:#" + bgcolor + ";";
        }
        Color ccolor = (Color)vsp.getValue("cell background");
        if (ccolor != null) {
            bgcss =" background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }
        String strokecss = "";
        // A border is written only for a BasicStroke painted with a plain Color, using the
        // stroke's line width in pixels.
        if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke && vsp.getStrokePaint() instanceof Color) {

            strokecss = "border-color: #" + MiscAWT.RGBtoHex((Color) vsp.getStrokePaint()) + "; border-style: solid; " +
                    "border-width: " + HTMLUtils.formatDouble(((BasicStroke) vsp.getStroke()).getLineWidth()) + "px;";
        }

        String overflow = " overflow: hidden;";


        // Scrolling is enabled whenever the pane's vertical scroll bar is on, even when the text
        // fits and no bar was counted as showing above.
        if (vsp.isVerticalScrollBarVisible()) {
            overflow = " overflow: auto;";
        }

        String textAlign = "left";
        if (!inTable) {
            int alignment = box.getAlignment();
            if (alignment == 1) {
                textAlign = "center";
            } else if (alignment == 3) {
                textAlign = "justify";
            } else if (alignment == 2) {
                textAlign = "right";
            }
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + vsp.getID() + "\" " + tableClass + " style=\"word-wrap: break-word;" + overflow + bgcss + strokecss + " text-align: " + textAlign + " ; position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + LF);
	
        VisualCanvasGroup vcg = vsp.getCanvas().getCanvasGroup();
        Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
        // A missing hyperlink colour-state value defaults to true for scroll panes.
        if (o == null) {
	        o = Boolean.TRUE;
	    }

        htmlContext.style.setHyperlinkColorStates(((Boolean)o).booleanValue());

        StyledTextBox newCopy = (StyledTextBox)box.getTextBox().clone();

        htmlContext.writer.write(htmlContext.offset + span + LF);

        exportStyledTextBox(newCopy, vsp.getCanvas(), htmlContext);

        htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
        htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
    }

    /**
     * Copies an animation file into the export and writes it as an img filling a positioned div,
     * wrapped in the member's link when there is one. Its bounds are used unrounded and no table
     * placement is applied.
     */
    protected void exportAnimation(final VisualAnimation animation, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        // The animation file is copied only when the resource manager asks for it, and cache() is
        // called again afterwards if the member was cached before the copy.
        ResourceWriter resourceWriter = new ResourceWriter() {
            public void outputResource(OutputStream out) throws IOException {
                boolean wasCached = animation.isCached();
                MiscIO.writeFileToOutputStream(animation.getFile(), out, false, null);
                if (wasCached) {
                    animation.cache();
                }
            }

            public boolean isComparable() {
                return true;
            }
        };

        Rectangle2D r = animation.getBounds();

        String objName = nameExtensionAnimation(animation, "anim");
        String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

        // Alt defaults to the resource name minus its first six characters and is replaced by the
        // member name when set; it is not HTML-encoded.
        String altTag = sourceName.substring(6);
        if (animation.getName() != null) {
            altTag = animation.getName();
        }

        VisualCanvas canvas = animation.getCanvas();
        Rectangle2D c = canvas.getBounds();
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" style=\"position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">\n");
        htmlContext.writer.write(htmlContext.offset + "\t");
        Hyperlink link = animation.getLink();
        if (link != null) {
            String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
            if (anchor != null) {
                htmlContext.writer.write(anchor);
                htmlContext.javaScript.addHyperlink(link);
            }
        }

        htmlContext.writer.write("<img src=\"" + sourceName + "\" alt=\"" + altTag + "\" width=\"100%\" height=\"100%\"  border=\"0\">");

        if (link != null) {
            htmlContext.writer.write("</a>");
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(LF);
    }

    /**
     * Writes a netcast as a scrolling bordered list of episode text boxes and, when the subscribe
     * table is visible and a base URL is known, the subscribe table with links to two generated
     * feed files. Episode files must be registered first so their encoded names exist for both the
     * feeds and the episode boxes.
     */
    protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;
        Rectangle2D r;

        // must set the ResourceManager stuff first to make sure all the file names get encoded
        for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
            if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode) {
                VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);

                String name = m.getName();
                // Only episodes with a file get a resource; the resource is added under the
                // episode's original file name with the plain addResource call, not the unique
                // one.
                if (m.getFile() != null) {
                    name = m.getOriginalFileName();

                    String encodedName = htmlContext.rm.addResource(name, new FileResourceWriter(m.getFile()));
                    m.setTransientValue(ENCODED_NAME, "./" + encodedName);
                }
            }
        }

        // The context's base URL wins; otherwise the channel's netcast link is used, and the
        // result may still be null.
        String baseURL = (htmlContext.baseURL == null ? netcast.getChannel().getNetcastLink() : htmlContext.baseURL);
        String urlExtension = (htmlContext.urlExtension == null ? "" : htmlContext.urlExtension);

        // exportFeed writes identical XML both times; the flag only selects whether the file is
        // requested as index.rss or index.xml.
        String rssFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, false);
        String itunesFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, true);

        r = netcast.getScroll().getBounds();
        r = MiscAWT.round(r);

        String objName = netcast.getName();
        if (objName == null || objName == "") {
            objName = "visualtextbox";
        }
        String sourceName = htmlContext.rm.addUniqueResource(objName, null);
        VisualCanvas canvas = netcast.getCanvas();
        Rectangle2D c = canvas.getBounds();

        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        // The height loses 2 units before it is converted, while the div's style adds a 2px border
        // on every side.
        String pheight = HTMLUtils.formatDouble(100.0 * ((r.getHeight() - 2.0d) / c.getHeight()));

        String bgcss = "";

        if (netcast.isBackgroundFillActive() && netcast.getBackgroundFill() != null) {
            Paint p = netcast.getBackgroundFill();
            String bgcolor = MiscAWT.RGBtoHex((Color) p);
            bgcss = " background-color:#" + bgcolor + ";";
        }

        String textAlign = "left";

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" style=\"overflow: auto;border: black 2px solid;" + bgcss + " text-align: " + textAlign + " ; position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div style=\"padding:2px\">");
        htmlContext.writer.write(LF);

        // Episodes are separated by an hr, with none before the first; each episode is exported
        // one tab deeper.
        boolean first = true;
        for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
            if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode) {
                if (!first) {
                    htmlContext.writer.write(htmlContext.offset + "<hr>" + LF);
                }
                VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);
                String oldOffset = htmlContext.offset;

                htmlContext.offset = oldOffset + "\t";
                exportNetcastEpisode(m, htmlContext);
                htmlContext.offset = oldOffset;
                first = false;
            }
        }

        htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
        htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
        htmlContext.writer.write(LF);

        // The subscribe table holds, at positions (0,0) to (3,0), the podcast image, a cell whose
        // first child is the podcast text box, the feed image, and a cell whose first child is the
        // feed text box.
        if (netcast.getSubscribeTable().isVisible()) {
            boolean podcastable = netcast.isPodcastAvailable();
            VisualMember podImage = netcast.getSubscribeTable().getChildAt(0, 0);
            VisualTextBox podText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(1, 0).getChildAt(0);
            VisualMember rssImage = netcast.getSubscribeTable().getChildAt(2, 0);
            VisualTextBox rssText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(3, 0).getChildAt(0);

            // The podcast image and text cell stay hidden or shown after the export; their
            // visibility is not put back.
            podImage.setVisible(podcastable);
            netcast.getSubscribeTable().getChildAt(1, 0).setVisible(podcastable);
            Hyperlink oldPodLink = podImage.getLink();
            Hyperlink oldRSSLink = rssImage.getLink();

            // Without a base URL the subscribe table is not exported at all.
            if (baseURL != null) {
                String plink = baseURL;
                String rlink = baseURL;

                if (plink.indexOf("://") != -1) {
                    plink = plink.substring(plink.indexOf("://") + 3);
                }

                if (!plink.endsWith("/")) {
                    plink = plink + "/";
                    rlink = rlink + "/";
                }

                String podLink = "itpc://" + plink + itunesFeed + urlExtension;
                String rssLink = rlink + rssFeed + urlExtension;

                // The feed link is registered with the style-sheet manager under the netcast's
                // name.
                htmlContext.style.addRSSFeed(netcast.getName(), rssLink);

                // The subscribe links are swapped in only for the duration of exportTable and then
                // replaced: both images get their previous links back, and both text boxes receive
                // the podcast image's previous link.
                podImage.setLink(new Hyperlink(podLink, null, 0, false, Color.black, false));
                podText.setLink(new Hyperlink(podLink, null, 0, false, Color.black, false));
                rssImage.setLink(new Hyperlink(rssLink, null, 0, false, Color.black, false));
                rssText.setLink(new Hyperlink(rssLink, null, 0, false, Color.black, false));

                exportTable(netcast.getSubscribeTable(), htmlContext);

                podImage.setLink(oldPodLink);
                podText.setLink(oldPodLink);
                rssImage.setLink(oldRSSLink);
                rssText.setLink(oldRSSLink);
            }
        }
    }

    /**
     * Writes an RSS 2.0 document for the channel into a UTF-8 temp file, with optional channel
     * fields and one item per episode child, then registers the file with the resource manager
     * under a unique name and returns that name. The rm argument must be an HTMLResourceManager or
     * the cast fails.
     */
    private String exportFeed(VisualNetcast netcast, ResourceManager rm, String baseURL, String urlExtension, boolean iTunes) throws IOException {
        VisualNetcastChannel channel = netcast.getChannel();
        HTMLResourceManager htmlrm = (HTMLResourceManager) rm;

        File tempRSS = FileManager.createTempFile();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempRSS), "UTF-8"));

        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n");
        out.write("<channel>\n");

        String tab = "\t";
        if (channel.getName() != null)       out.write(tab + "<title>" + channel.getName() + "</title>\n");
        if (channel.getNetcastLink() != null)	out.write(tab + "<link>" + channel.getNetcastLink() + "</link>\n");
        // When both the channel link and a base URL exist, two link elements are written.
        if (baseURL != null)	out.write(tab + "<link>" + baseURL + urlExtension + "</link>\n");

        if (channel.getCopyright() != null)  out.write(tab + "<copyright>" + channel.getCopyright() + "</copyright>\n");
        if (channel.getDescription() != null) {
            out.write(tab + "<itunes:summary>" + channel.getDescription() + "</itunes:summary>\n");
            out.write(tab + "<description>" + channel.getDescription() +  "</description>\n");
        }

        if (channel.getEmail() != null) {
            out.write(tab + "<itunes:owner>\n");
            out.write(tab + tab + "<itunes:email>" + channel.getEmail() + "</itunes:email>\n");
            out.write(tab + "</itunes:owner>\n");
        }

        if (channel.getPubDate() != null)  out.write(tab + "<pubDate>" + channel.getPubDate() + "</pubDate>\n");

        for (int i =0; i < channel.getChildCount(); i++) {
            if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
                VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
                out.write(tab + "<item>\n");

                if (m.getName() != null)      out.write(tab + tab + "<title>" + m.getName() + "</title>\n");
                if (m.getAuthor() != null)      out.write(tab + tab + "<itunes:author>" + m.getAuthor() + "</itunes:author>\n");
                if (m.getDescription() != null) out.write(tab + tab + "<itunes:summary>" + m.getDescription() + "</itunes:summary>\n");

                if (baseURL != null && m.getTransientValue(ENCODED_NAME) != null) {
                    String link = baseURL;

                    if (link.indexOf("://") == -1){
                        link = "http://" + link;
                    }
                    if (!link.endsWith("/")) {
                        link = link + "/" + m.getTransientValue(ENCODED_NAME);
                    } else {
                        link = link + m.getTransientValue(ENCODED_NAME);
                    }

                    link = link + urlExtension;
                    String length = m.getFileSize();
                    String type = m.getFileType();

                    out.write(tab + tab + "<enclosure url=\"" + link + "\" length=\"" + length + "\" type=\"" + type + "\" />\n");
                    // The guid is the enclosure URL in lower case.
                    out.write(tab + tab + "<guid>" + link.toLowerCase() + "</guid>\n");
                }

                if (m.getPubDate() != null) out.write(tab + tab + "<pubDate>" + m.getPubDate() + "</pubDate>\n");

                out.write(tab + "</item>\n");
            }
        }

        out.write("</channel>\n");
        out.write("</rss>\n");
        // The writer is closed before the temp file is registered, so its whole content is on disk
        // when the resource is later copied.
        out.close();

        String sourceName = "";
        if (iTunes) {
            // The temp file is wrapped in a FileResourceWriter whose isComparable returns false,
            // with a different requested name for each flag value.
            sourceName = htmlrm.addUniqueResource("index.rss", new FileResourceWriter(tempRSS) {
                public boolean isComparable() {
                    return false;
                }

            });
        } else {
            sourceName = htmlrm.addUniqueResource("index.xml", new FileResourceWriter(tempRSS) {
                public boolean isComparable() {
                    return false;
                }

            });
        }

        return sourceName;
    }

    /**
     * Places the episode's text box at the episode's text bounds, hands it the encoded file name
     * (null when the episode has no file) and writes it as styled HTML; unlike the text-box hooks,
     * this passes the episode's own box rather than a clone.
     */
    protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;
        StyledTextBox textBox = episode.getTextBox();
        Rectangle2D bounds = episode.getBounds();
        Rectangle2D textBounds = episode.getTextBounds(bounds);

        textBox.setBounds((Rectangle2D) textBounds.clone());
        episode.setTextBox(episode.getTransientValue(ENCODED_NAME));

        exportStyledTextBox(textBox, episode.getCanvas(), htmlContext);
    }

    /**
     * Walks the paragraph's elements, each a run of text with one attribute set, and writes each
     * run as a span whose CSS class comes from the style-sheet manager, adding anchors for
     * hyperlinks. Changes of bullet type open and close ol or ul lists, and list items get li
     * tags. Spell-checking is switched off during the walk and switched on at the end, whatever
     * its earlier state.
     */
    private void exportStyledTextBox(StyledTextBox stb, VisualCanvas relativeToCanvas, HTMLExportContext htmlContext) throws IOException {
        stb.shouldRunSpellcheck(false);
        // The paragraph structure is collapsed before the elements are read, so the element list
        // reflects the collapsed structure.
        stb.getParagraph().collapseDataStructure();
        ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
        String text = stb.getText();
        Integer alignment = new Integer(stb.getAlignment());
        String align = "left";

        // The box alignment becomes the text-align of each li, using the same code mapping as the
        // text-box hooks.
        if (stb.getAlignment() == 1) {
            align = "center";
        } else if (stb.getAlignment() == 3) {
            align = "justify";
        } else if (stb.getAlignment() == 2) {
            align = "right";
        }
        htmlContext.writer.write(htmlContext.offset + "\t");
        int count = elements.getElementCount();
        boolean inList = false;
        boolean beginningOfList = false;
        boolean nextBeginningOfList = false;
        // List state: inList tells whether runs become list items, and beginningOfList and
        // nextBeginningOfList decide when an li is written. The previous bullet type starts as
        // none, so a leading list opens on the first element.
        Object prevBulletType = BasicElement.BULLET_TYPE_NONE;

        for (int i = 0; i < count; i++) {
            BasicElement e = (BasicElement) elements.getElement(i);
            SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();

            boolean justEndedList = false;

            Object bulletType = attributes.getAttribute(BasicElement.BulletType);
            if (bulletType == null) {
                bulletType = BasicElement.BULLET_TYPE_NONE;
            }

            // When the bullet type changes, any open list is closed first. A new list opens only
            // if the element starts inside the text; an element starting at or after the end
            // resets the previous type to none. For example, with text of length 10, an element
            // starting at 10 opens nothing.
            if (!bulletType.equals(prevBulletType)) {
                if (prevBulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
                    justEndedList = true;
                    htmlContext.writer.write("</ol>");
                } else if (prevBulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
                    justEndedList = true;
                    htmlContext.writer.write("</ul>");
                }
                if (e.getStartOffset() < text.length()) {
                    if (bulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
                        htmlContext.writer.write("<ol>");
                        inList = true;
                        beginningOfList = true;
                    } else if (bulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
                        htmlContext.writer.write("<ul>");
                        inList = true;
                        beginningOfList = true;
                    } else if (bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
                        inList = false;
                    }
                    prevBulletType = bulletType;
                } else {
                    prevBulletType = BasicElement.BULLET_TYPE_NONE;
                }
            }
            int startOffset = e.getStartOffset();
            int endOffset = e.getEndOffset();

            // Elements starting past the text are skipped, and an end offset past the text is
            // clamped to its length.
            if (startOffset < text.length()) {
                if (endOffset > text.length()) {
                    endOffset = text.length();
                }

                // Returns the CSS class name that the style-sheet manager assigns to this
                // attribute set, used by both the span and the li.
                String name = htmlContext.style.add(attributes);
                String writeThis = null;
                try {
                    if ((text.charAt(startOffset)=='\n') && justEndedList) {
                        // a list that just ended already supplies its own line break
                        writeThis = text.substring(startOffset+1, endOffset);
                    } else {
                        writeThis = text.substring(startOffset, endOffset);
                    }
                    writeThis = FontUtilities.shiftString(BasicElement.getFont(e.getAttributes()), writeThis);
                }catch (java.lang.IndexOutOfBoundsException e1){
                    e1.printStackTrace();
                }

                // localLineTag is never null, so the check below only tests beginningOfList.
                String localLineTag = "";
                if (inList) {
                    localLineTag = "<li class=\"" + name + "\" style=\"text-align:" + align + "\">";
                }

                String spanBegin = "<span class=\"" + name + "\">";

                Hyperlink link = (Hyperlink) attributes.getAttribute(BasicElement.Hyperlink);
                String linkTag = null;

                // A hyperlink run gets the anchor markup from formatLinking, and the link is
                // registered with the JavaScript manager.
                if (link != null && !link.equals("")) {
                    linkTag = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
                    htmlContext.javaScript.addHyperlink(link);
                }

                // When the run does not start a list item, the li tag handed to the encoder is
                // wrapped so the open span, and the anchor if any, are closed before it and
                // reopened after it.
                if (localLineTag != null && !beginningOfList) {
                    // close the current span (and link) before the list item and reopen them after it,
                    // so the tags don't end up nested inside each other

                    localLineTag = "</span>" + localLineTag + spanBegin;
                    if (linkTag != null) {
                        localLineTag = "</a>" + localLineTag + linkTag;
                    }
                }

                // Inside a list a trailing newline is dropped and marks the next run as the start
                // of a new item. For example, runs "a\n" and "b" give an li with "a" and then a
                // second li with "b".
                if (inList && writeThis.endsWith( "\n")) {
                    writeThis = writeThis.substring(0, writeThis.length() - 1);
                    nextBeginningOfList = true;
                }

                if (inList && beginningOfList && writeThis.indexOf('\n') == 0) {
                    // no list item should start with a newline
                    beginningOfList = false;
                }

                // The text is encoded together with the li tag; the last argument is true only
                // outside a list.
                String html = HTMLUtils.encode(writeThis, localLineTag, !inList);

                // The li is written only at the start of an item; the start flag then moves to
                // whatever the trailing-newline check decided for the next run.
                if (html != null) {
                    if (inList) {
                        if (beginningOfList) {
                            htmlContext.writer.write(localLineTag);
                        }
                        beginningOfList = nextBeginningOfList;
                        nextBeginningOfList = false;
                    }
                    htmlContext.writer.write(spanBegin);

                    if (linkTag != null) {
                        htmlContext.writer.write(linkTag);
                    }

                    // The anchor is closed inside the span, so each run's span fully contains its
                    // link.
                    if (linkTag != null) {
                        htmlContext.writer.write(html + "</a>");
                    } else {
                        htmlContext.writer.write(html);
                    }

                    htmlContext.writer.write("</span>");
                }
            }
        }

        // A list still open after the last element is closed here.
        if (prevBulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
            htmlContext.writer.write("</ol>");
        } else if (prevBulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
            htmlContext.writer.write("</ul>");
        }

        stb.shouldRunSpellcheck(true);
    }

    /**
     * Counter for movie div ids movie1, movie2 and so on; it is incremented on each
     * exportAnimationMember call and kept for the life of the exporter.
     */
    private int animationCtr = 0;

    /**
     * Extensions that may use the HTML5 video element are mp4, ogg, webm and ogv; audio accepts
     * mp3, ogg and wav.
     */
    SuffixFileFilter html5videoFilter = new SuffixFileFilter(new String[]{"mp4", "ogg", "webm", "ogv"});
    SuffixFileFilter html5audioFilter = new SuffixFileFilter(new String[]{"mp3", "ogg", "wav"});

    /**
     * Writes a movie member as a canvas- or cell-positioned div pair holding either an HTML5 video
     * element or a plugin object tag, wrapped in the member's link when there is one. A local file
     * is copied into the export, while a URL source is referenced as it is.
     */
    protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        String id = "movie" + (++animationCtr);

        // The source of the animation needs to be exported.
        // We have two possibilities, given that a MovieSource can be a movie file or a network URL.
        // This also affects the type of exporting that is done.
        // Where a file is concerned, it will be added to the export file list
        // and a src="..." will be put into the HTML body.
        String movieSource;

        // A file source is registered as a resource under a name built from the member and the
        // file suffix; a URL source is used as its string; any other source type throws a
        // TechnicalException.
        if (animation.getSource() instanceof VisualAnimationMember.SourceFile) {
            File file = ((VisualAnimationMember.SourceFile) animation.getSource()).getFile();
            ResourceWriter resourceWriter = new FileResourceWriter(file);
            String objName = nameExtensionAnimationMember(animation, "movie", MiscIO.getSuffix(file));
            movieSource = htmlContext.rm.addUniqueResource(objName, resourceWriter);
        } else if (animation.getSource() instanceof VisualAnimationMember.SourceURL) {
            URL url = ((VisualAnimationMember.SourceURL) animation.getSource()).url;
            movieSource = url.toString();
        } else {
            throw new TechnicalException("unrecognized animation source: " + animation.getSource() +
                    " (" + animation.getSource().getClass().getName() + ")");
        }

        Rectangle2D r = animation.getBounds();
        r = MiscAWT.round(r);

        // Alt text is the member name, HTML-encoded.
        String altTag = animation.getName();
        altTag = HTMLUtils.encode(altTag);

        VisualCanvas canvas = animation.getCanvas();
        Rectangle2D c = canvas.getBounds();
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";

        VisualTable parentTable = animation.getParentTable(animation);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        Color ccolor = (Color)animation.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }
        if (inTable) {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(animation, true);

            ptop = ((Integer) animation.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) animation.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) animation.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) animation.getTransientValue("table.cell.height")).toString();

            styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

            float hAlign = 0.5f;
            float vAlign = 0.5f;
            if (animation.getValue("tableVAlign") != null) {
                vAlign = ((Number) animation.getValue("tableVAlign")).floatValue();
            }
            if (animation.getValue("tableHAlign") != null) {
                hAlign = ((Number) animation.getValue("tableHAlign")).floatValue();
            }

            styleTop = HTMLUtils.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())), true);
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div id=\"" + id + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute; top:" + styleTop + "%; left:" + styleLeft + "%; width:" + styleWidth + "%; height:" + styleHeight + "%;\">");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "\t");

        Hyperlink link = animation.getLink();
        if (link != null) {
            String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
            if (anchor != null) {
                htmlContext.writer.write(anchor);
                htmlContext.javaScript.addHyperlink(link);
            }
        }

        // The suffix of the source, whether file or URL, chooses the markup: video when the HTML5
        // filter accepts it and the "export.html5.video" preference is on (default true),
        // otherwise a plugin object tag. A null tag aborts the export with a TechnicalException.
        String ext = MiscIO.getSuffix(movieSource);
        boolean html5video = html5videoFilter.acceptsExtension(ext);
        if (html5video && PreferenceManager.roaming.getBoolean("export.html5.video", true)) {
            String videoTag = createVideoTag(animation, movieSource, null, altTag, htmlContext.offset + "\t");
            if (videoTag == null)
                throw new TechnicalException("the movie \"" + animation.getName() + "\" (id " + animation.getID()  + ") could not be exported");
            htmlContext.writer.write("\n" +  videoTag);
        } else {
            String objectTag = createObjectTagForMoviePlugin(animation, movieSource, altTag, htmlContext.offset + "\t");
            if (objectTag == null)
                throw new TechnicalException("the movie \"" + animation.getName() + "\" (id " + animation.getID()  + ") could not be exported");
            htmlContext.writer.write("\n" +  objectTag);
        }

        if (link != null) {
            htmlContext.writer.write("</a>");
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
        htmlContext.writer.write(htmlContext.offset + "</div>");
        htmlContext.writer.write(LF);
    }

    /**
     * Builds a video element sized 100% with autoplay, controls, loop and poster set from the
     * member and the argument, and a single source whose type is "video/" plus the suffix; for
     * example "clip.webm" gives "video/webm" and "movie.ogv" gives "video/ogv". A plugin object
     * tag is nested inside when one can be made.
     */
    protected static String createVideoTag(VisualAnimationMember animation, String sourceName, String posterURL, String altTag, String offset) throws IOException {
        StringBuffer buffer = new StringBuffer();

        buffer.append(offset + "<video width=\"100%\" height=\"100%\"");
        if (animation.isAutoplay())
            buffer.append(" autoplay=\"autoplay\"");
        if (animation.isShowingControls())
            buffer.append(" controls=\"controls\"");
        if (animation.isLooping())
            buffer.append(" loop=\"loop\"");
        if (posterURL != null)
            buffer.append(" poster=\"" + posterURL + "\"");
        buffer.append(">\n");

        String type = "video/" + MiscIO.getSuffix(sourceName);
        buffer.append(offset + "\t<source src=\"" + sourceName + "\" type=\"" + type + "\">\n");

        String objectTag = createObjectTagForMoviePlugin(animation, sourceName, altTag, offset + "\t");
        if (objectTag != null)
            buffer.append(objectTag);

        buffer.append(offset + "</video>\n");

        return buffer.toString();
    }

    /**
     * Chooses the QT tag when the QT filter accepts the extension or QTKitFileConverter supports
     * it, otherwise the WMP tag when the DS filter accepts the path; otherwise it returns null.
     * Either filter may be null, which skips its test.
     */
    protected static String createObjectTagForMoviePlugin(VisualAnimationMember animation, String sourceName, String altTag, String offset) throws IOException {
        String objectTag = null;

        String ext = MiscIO.getSuffix(sourceName, true);
        if ((VisualAnimationMember.ABSTRACT_QT_FILE_FILTER != null && VisualAnimationMember.ABSTRACT_QT_FILE_FILTER.acceptsExtension(ext)) ||  QTKitFileConverter.isSupported(ext))
            objectTag = createObjectTagForQT(animation, sourceName, altTag, offset);
        else if (VisualAnimationMember.ABSTRACT_DS_FILE_FILTER != null && VisualAnimationMember.ABSTRACT_DS_FILE_FILTER.acceptsPath(sourceName))
            objectTag = createObjectTagForWMP(animation, sourceName, altTag, offset);

        return objectTag;
    }

    /**
     * Builds a plugin object element with an embed fallback that carries the same source, alt and
     * member flags, all sized to fill the parent.
     */
    protected static String createObjectTagForQT(VisualAnimationMember animation, String sourceName, String altTag, String offset) throws IOException {
         StringBuffer buffer = new StringBuffer();

         buffer.append(offset + "<object CLASSID=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" width=\"100%\" height=\"100%\" CODEBASE=\"http://www.apple.com/qtactivex/qtplugin.cab\">\n");
         buffer.append(offset + "\t<param name=\"src\" value=\"" + sourceName + "\">\n");
         buffer.append(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
         buffer.append(offset + "\t<param name=\"autoplay\" value=\"" + animation.isAutoplay() + "\">\n");
         buffer.append(offset + "\t<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
         buffer.append(offset + "\t<param name=\"controller\" value=\"" + animation.isShowingControls() + "\">\n");
         buffer.append(offset + "\t<param name=\"scale\" value=\"tofit\">\n");
         buffer.append(offset + "\t<embed src=\"" + sourceName + "\" alt=\"" + altTag + "\" width=\"100%\" height=\"100%\" autoplay=\"" + animation.isAutoplay() + "\" loop=\"" + animation.isLooping() + "\" controller=\"" + animation.isShowingControls() + "\" scale=\"tofit\" pluginspage=\"http://www.apple.com/quicktime/\"></embed>\n");
         buffer.append(offset + "</object>\n");

         return buffer.toString();
    }

    /**
     * Same layout as the QT tag, with the source in a FileName param and autoplay written as
     * autoStart.
     */
    protected static String createObjectTagForWMP(VisualAnimationMember animation, String sourceName, String altTag, String offset) throws IOException {
        StringBuffer buffer = new StringBuffer();

        buffer.append(offset + "<object CLASSID=\"clsid:22d6f312-b0f6-11d0-94ab-0080c74c7e95\" width=\"100%\" height=\"100%\" CODEBASE=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsm p2inf.cab#Version=5,1,52,701\">\n");
        buffer.append(offset + "\t<param name=\"FileName\" value=\"" + sourceName + "\">\n");
        buffer.append(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
        buffer.append(offset + "\t<param name=\"autoStart\" value=\"" + animation.isAutoplay() + "\">\n");
        buffer.append(offset + "\t<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
        buffer.append(offset + "\t<param name=\"showControls\" value=\"" + animation.isShowingControls() + "\">\n");
        buffer.append(offset + "\t<embed src=\"" + sourceName + "\" alt=\"" + altTag + "\" width=\"100%\" height=\"100%\" autostart=\"" + animation.isAutoplay() + "\" loop=\"" + animation.isLooping() + "\" showControls=\"" + animation.isShowingControls() + "\"></embed>\n");
        buffer.append(offset + "</object>\n");

        return buffer.toString();
   }

    /**
     * Copies a GIF animation file into the export and writes it as an img inside a positioned div,
     * using the same cell placement as the other members. The member's source must be a SourceFile
     * or the cast fails.
     */
    protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws IOException {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        File file = ((VisualAnimationMember.SourceFile) gif.getSource()).getFile();
        ResourceWriter resourceWriter = new FileResourceWriter(file);

        Rectangle2D r = gif.getBounds();
        r = MiscAWT.round(r);

        String objName = nameExtensionAnimationMember(gif, "anim", "gif");
        String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

        // Alt is the member name, or the resource name minus its first six characters when there
        // is no name or the name equals the resource name; it is then HTML-encoded.
        String altTag = sourceName.substring(6);
        if (gif.getName() != null) {
            altTag = gif.getName();
        }
        if (altTag.equals(sourceName)) {
            altTag = sourceName.substring(6);
        }

        altTag = HTMLUtils.encode(altTag);

        VisualCanvas canvas = gif.getCanvas();
        Rectangle2D c = canvas.getBounds();
        String ptop = HTMLUtils.formatDouble(100.0 * (r.getY() / c.getHeight()));
        String pleft = HTMLUtils.formatDouble(100.0 * (r.getX() / c.getWidth()));
        String pwidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / c.getWidth()));
        String pheight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / c.getHeight()));

        VisualTable parentTable = gif.getParentTable(gif);
        boolean inTable = parentTable != null;
        String tableClass = "";
        if (inTable) {
            tableClass = "class=\"table" + parentTable.getID() + "\"";
        }

        String bgcss = "";
        Color ccolor = (Color)gif.getValue("cell background");
        if (ccolor != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
        }

        String styleTop = "0";
        String styleLeft = "0";
        String styleWidth = "100";
        String styleHeight = "100";
        if (inTable) {
            Rectangle2D cellBounds = parentTable.getMemberCellBounds(gif, true);

            ptop = ((Integer) gif.getTransientValue("table.cell.top")).toString();
            pleft = ((Integer) gif.getTransientValue("table.cell.left")).toString();
            pwidth = ((Integer) gif.getTransientValue("table.cell.width")).toString();
            pheight = ((Integer) gif.getTransientValue("table.cell.height")).toString();

            styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
            styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

            float hAlign = 0.5f;
            float vAlign = 0.5f;
            if (gif.getValue("tableVAlign") != null) {
                vAlign = ((Number) gif.getValue("tableVAlign")).floatValue();
            }
            if (gif.getValue("tableHAlign") != null) {
                hAlign = ((Number) gif.getValue("tableHAlign")).floatValue();
            }

            styleTop = HTMLUtils.formatDouble(vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight())), true);
            styleLeft = HTMLUtils.formatDouble(hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth())), true);
        }

        htmlContext.writer.write(LF);
        // The div id "image." plus ID and the img id match the naming used by exportMember.
        htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + gif.getID() + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
        htmlContext.writer.write(LF);

        Hyperlink link = gif.getLink();
        if (link != null) {
            String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
            if (anchor != null) {
                htmlContext.writer.write(anchor);
                htmlContext.javaScript.addHyperlink(link);
            }
        }

        htmlContext.writer.write("<img id=\"" + gif.getID() + "\" name=\"" + sourceName + "\" " +
                "src=\"" + sourceName + "\"" +
                " alt=\"" + altTag + "\"" +
                " style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight + "%;top:" + styleTop + "%;left:" + styleLeft + "%;\" " +
                " border=\"0\">");

        if (link != null) {
            htmlContext.writer.write("</a>");
        }

        htmlContext.writer.write(LF);
        htmlContext.writer.write("</div>");
        htmlContext.writer.write(LF);
    }

    /**
     * Writes the page body. It sets the page background in the style sheet, opens a canvas div
     * laid out according to the group's scale setting and hidden at once by script, exports the
     * master and page members into it, closes it, and then adds page audio. The canvas's cached
     * state is restored at the end.
     */
    protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception {
        final HTMLExportContext htmlContext = (HTMLExportContext) context;

        boolean wasCached = c.isCached();

        // Background master members are shown whenever a background canvas exists; foreground
        // members need the master page active as well.
        boolean showBackground = htmlContext.background != null;
        boolean showForeground = c.isMasterPageActive() && htmlContext.foreground != null;


        Paint pageFill = c.getFill();
        // The page's own fill wins and suppresses the background master's members. Otherwise, when
        // the master has a fill, an active master page uses the master's fill and an inactive one
        // gets fully transparent black, though the master's members are still exported.
        if (c.isFillActive() && pageFill != null) {
            // Page fill is on, and also use master page?  Just use page fill.
            showBackground = false;
        } else {
            // Page fill is off?  Try to use master page fill if you aren't itself a master page
            if (showBackground && htmlContext.background.isFillActive()) {
                if (c.isMasterPageActive()) {
                    pageFill = htmlContext.background.getFill();
                } else {
                    pageFill = new Color(0, 0, 0, 0);
                }
            }
        }

        // A texture fill becomes a background image file over white, with a repeat mode from
        // getRepeat; only an active master page with a caching texture asks for the texture's own
        // file name.
        if (pageFill instanceof IsTexturePaint) {
            StyleSheetManager.Repeat repeat = getRepeat((IsTexturePaint) pageFill, c.getBounds());

            String requestedName = c.isMasterPageActive() && (pageFill instanceof CachingTexturePaint) ? ((CachingTexturePaint) pageFill).getFile().getName() : null;
            String sourceName = addPaint(pageFill, "jpg", true, htmlContext.rm, !c.isMasterPageActive(), requestedName);
            htmlContext.style.setBackground(Color.white, sourceName, c.getBounds(), repeat);
        } else {
            // A non-texture fill, possibly null when there is none, is passed to the style sheet
            // directly.
            htmlContext.style.setBackground(pageFill, null, c.getBounds());
        }

        htmlContext.writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" >\r\n");

        VisualCanvasGroup vcg = c.getCanvasGroup();
        // The canvas group's "html.canvas.scale" value picks the layout, defaulting to
        // "scale.none": "scale.to.fit" centers a full-size relative div in a table cell,
        // "scale.to.width" uses an absolute div covering the window, and anything else uses the
        // canvas width and height as they are.
        String scaleType = vcg == null ? null : (String)vcg.getValue("html.canvas.scale");
        if (scaleType == null) {
          scaleType = "scale.none";
        }

        if (scaleType.equals("scale.to.fit")) {
            htmlContext.writer.write(""
                    + "\t<table border=0 width=\"100%\" height=\"100%\" summary=\""
                    + c.getName() + "\">" + LF
                    + "");
            htmlContext.writer.write("\t<tr>\r\n");
            htmlContext.writer.write("\t<td align=\"center\" valign=\"middle\">\r\n");
            htmlContext.writer.write("\t<div id=\"canvas\" style=\"position:relative; width:100%; height:100%;visibility: visible;overflow: hidden;\">\r\n");
	    } else if (scaleType.equals("scale.to.width")) {
		    htmlContext.writer.write("\t<div id=\"canvas\" style=\"position:absolute; top:0%; left:0%; width:100%; height:100%;visibility: visible;overflow: hidden;\">\r\n");
        } else {
            htmlContext.writer.write(""
                    + "\t<div id=\"canvas\" style=\"position:relative; width:"
                    + c.getWidth() + "; height:" + c.getHeight() + ";visibility: visible;overflow: hidden;\">" + LF
                    + "");
        }

        htmlContext.writer.write("\t <script language=\"JavaScript\" type=\"text/javascript\">\r\n");
        htmlContext.writer.write("\t\t <!--\r\n");
        htmlContext.writer.write("\t\t document.getElementById('canvas').style.visibility = 'hidden';\r\n");
        htmlContext.writer.write("\t\t //-->\r\n");
        htmlContext.writer.write("\t </script>\r\n");

        // Members are written two tabs deeper than the body, and the offset is restored once all
        // three groups are done.
        String oldOffset = htmlContext.offset;
        htmlContext.offset = oldOffset + "\t\t";

        // Export master
        if (showBackground) {
            for (int i = 0; i < htmlContext.background.getChildCount(); i++) {
                VisualMember m = (VisualMember) htmlContext.background.getChildAt(i);
                export(m, context);
            }
        }

        // Export primary canvas
        for (int i = 0; i < c.getChildCount(); i++) {
            VisualMember m = (VisualMember) c.getChildAt(i);
            export(m, htmlContext);
        }

        // Export master
        if (showForeground) {
            for (int i = 0; i < htmlContext.foreground.getChildCount(); i++) {
                VisualMember m = (VisualMember) htmlContext.foreground.getChildAt(i);
                export(m, context);
            }
        }

        htmlContext.offset = oldOffset;

        htmlContext.writer.write("\t</div>\r\n");

        if (scaleType.equals("scale.to.fit")) {
            htmlContext.writer.write("\t</td>\r\n");
            htmlContext.writer.write("\t</tr>\r\n");
            htmlContext.writer.write("\t</table>\r\n");
        }

        // Page audio comes from the canvas's audio value. A text-to-speech entry needs its text
        // box in the document and non-empty text, and it embeds the bundled tts.dcr resource; any
        // other entry copies its file.
        AudioEntry audio = (AudioEntry) c.getValue(AudioUtilities.KEY_AUDIO);
        if (audio != null) {
            if (audio instanceof TTSEntry) {
                TTSEntry tts = (TTSEntry) audio;
                VisualMember ttsMember = tts.getTextBox(c.getDocument());
                if (ttsMember != null) {
                    URL url = AbstractHTMLWriter.class.getResource("resources/tts.dcr");
                    ResourceWriter resourceWriter = new URLResourceWriter(url);
                    String sourceName = htmlContext.rm.addResource("tts.dcr", resourceWriter);
                    String text = tts.getTTS();
                    if (text != null && text.length() > 0) {
                        htmlContext.writer.write(HTMLUtils.getTTSObject(sourceName, text, false));
                    }
                }
            } else {
                File audioFile = audio.getFile();
                ResourceWriter resourceWriter = new FileResourceWriter(audioFile);

                String fname = audioFile.getName();
                // Names longer than 12 characters are shortened to the first seven characters of
                // the base name plus the suffix; for example "background-music.mp3" becomes
                // "backgro.mp3".
                if (fname.length() > 12) {
                    String trim = MiscIO.getFileNameWithoutSuffix(fname);
                    trim = trim.substring(0, 7);
                    String ext = MiscIO.getSuffix(fname);
                    fname = trim + "." + ext;
                }

                String sourceName = htmlContext.rm.addUniqueResource(fname, resourceWriter);

                // When the file's extension is accepted and the "export.html5.audio" preference is
                // on (default true), an autoplaying audio element is written. The mp3 type becomes
                // audio/mpeg, and the sound script is placed inside the element one tab deeper;
                // otherwise only the script is written.
                boolean html5audio = html5audioFilter.accept(audioFile);
                if (html5audio && PreferenceManager.roaming.getBoolean("export.html5.audio", true)) {
                    String soundScript = JavaScriptManager.soundScript(sourceName, audio.isLooping(), htmlContext.offset + "\t");

                    // let's try the HTML5 audio tag to begin with
                    htmlContext.writer.write(htmlContext.offset + "<audio autoplay=\"autoplay\"");
                    if (audio.isLooping())
                        htmlContext.writer.write(" loop=\"loop\"");
                    htmlContext.writer.write(">\n");

                    String type = MiscIO.getSuffix(audioFile).toLowerCase();
                    if (type.equals("mp3"))
                        type = "mpeg";

                    htmlContext.writer.write(htmlContext.offset + "\t<source src=\"" + sourceName + "\" type=\"audio/" + type + "\">\n");
                    htmlContext.writer.write(soundScript);
                    htmlContext.writer.write(htmlContext.offset + "</audio>\n");
                } else {
                    String soundScript = JavaScriptManager.soundScript(sourceName, audio.isLooping(), htmlContext.offset);
                    htmlContext.writer.write(soundScript);
                }
            }
        }

        htmlContext.writer.write("</body>\r\n");

        if (wasCached) {
            c.cache();
        }
    }

    /**
     * Chooses how a texture repeats relative to the canvas, with 20 units of tolerance. An anchor
     * that ShapeUtils.shapesEqual judges equal to the canvas does not repeat. With a matching
     * origin, a matching width repeats vertically and a matching height horizontally; anything
     * else repeats both ways. For example, anchor 0,0,800×100 on canvas 0,0,800×600 gives
     * REPEAT_Y.
     */
    private StyleSheetManager.Repeat getRepeat(IsTexturePaint paint, Rectangle2D canvasBounds) {
        int threshold = 20;

        Rectangle2D anchor = paint.getAnchorRect();
        if (ShapeUtils.shapesEqual(anchor, canvasBounds, threshold)) {
            return StyleSheetManager.Repeat.NO_REPEAT;
        } else {
            if (Math.abs(anchor.getX() - canvasBounds.getX()) < threshold &&
                    Math.abs(anchor.getY() - canvasBounds.getY()) < threshold) {
                if (Math.abs(anchor.getWidth() - canvasBounds.getWidth()) < threshold) {
                    return StyleSheetManager.Repeat.REPEAT_Y;
                } else if (Math.abs(anchor.getHeight() - canvasBounds.getHeight()) < threshold) {
                    return StyleSheetManager.Repeat.REPEAT_X;
                }
            }
        }
        return StyleSheetManager.Repeat.REPEAT;
    }
}
