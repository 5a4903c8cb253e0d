/*
 * Writes an XML description of a visual document for a SWF player, and registers with a
 * ResourceManager every file the XML refers to. exportCanvas opens a canvas element and passes
 * each child to the inherited export method, which reaches the type-specific overrides below; each
 * override opens its element, writes attributes, adds child elements such as link or animation,
 * and closes it. SWFExportContext is shared by all these calls: it holds the XMLStreamWriter, the
 * resource manager, the first canvas's frame size, and flags that members set when the output
 * needs local-file or network access. Attributes must be written before any child element or
 * character data, because XMLStreamWriter accepts attributes only right after a start element.
 * Content that cannot be exported adds a localized warning, and unsupported video falls back to
 * the superclass's export.
 */
package com.t4l.export.swf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.animation.export.SWFAudioUtils;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Every override casts the ExportContext it receives to SWFExportContext, so these methods must be
 * driven with that subclass.
 */
public class SWFExporter extends AbstractExporter {

    /**
     * Per-document state passed through every export call: the writer all elements go to, the
     * manager that stores bundled resources under unique names, and facts collected during export
     * that the caller can read afterwards.
     */
    public static class SWFExportContext extends ExportContext {

	public SWFExportContext(XMLStreamWriter writer, ResourceManager rm) {
	    this.writer = writer;
	    this.rm = rm;
	}

	/**
	 * Set to true by links to bundled files, by video members and by netcast episodes that have a
	 * file; nothing here resets it to false.
	 */
	public boolean requiresLocalAccess = false;
	/**
	 * Set to true only when an external SWF web member is exported.
	 */
	public boolean requiresNetAccess = false;
	public XMLStreamWriter writer;
	public ResourceManager rm;
	/**
	 * Null until the first canvas is exported; that canvas's size is kept for all later canvases.
	 */
	public Dimension frameSize;
    }

    /**
     * Emits one canvas element with its size, master-page flag, transition, background and sound,
     * then the elements of all its children nested inside it.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void exportCanvas(final VisualCanvas canvas, ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	// Only the first exported canvas sets the frame size; later canvases keep it even if their
	// sizes differ.
	if (swfContext.frameSize == null) {
	    swfContext.frameSize = new Dimension(canvas
		    .getWidth(), canvas.getHeight());
	}

	swfContext.writer.writeStartElement("canvas");

	writeIDAttribute(swfContext, canvas);
	swfContext.writer.writeAttribute("width", Integer.toString(canvas
		.getWidth()));
	swfContext.writer.writeAttribute("height", Integer.toString(canvas
		.getHeight()));
	swfContext.writer.writeAttribute("usesMasterPage", Boolean
		.toString(canvas.isMasterPageActive()));
	// Transition attributes are written only when a transition is both set and active, and the
	// option only together with them.
	if (canvas.getPageTransition() != null && canvas.isPageTransitionActive()) {
	    swfContext.writer.writeAttribute("pageTransition", canvas
		    .getPageTransition().getKey());
	    swfContext.writer.writeAttribute("pageTransitionDuration",
		    Integer.toString(canvas.getPageTransitionDuration()));
	    if (canvas.getPageTransitionOption() != null) {
		swfContext.writer.writeAttribute("pageTransitionOption",
			canvas.getPageTransitionOption().getKey());
	    }
	}

	// A Color fill becomes a "0x"-prefixed hex string, a texture fill is rendered into a bundled
	// image and referenced by its resource name, and a gradient is written through its toString;
	// any other paint writes no background attribute.
	if (canvas.isFillActive()) {
	    Paint p = canvas.getFill();
	    if (p instanceof Color) {
		String bgColor = "0x" + MiscAWT.RGBtoHex((Color) p);
		swfContext.writer.writeAttribute("backgroundColor", bgColor);
	    } else if (p instanceof IsTexturePaint) {
		String resourceName = addCanvasPaint((IsTexturePaint) p, "jpg", true, swfContext.rm);
		swfContext.writer.writeAttribute("backgroundImage", resourceName);
	    } else if (p instanceof GradientPaintExt) {
		GradientPaintExt g = (GradientPaintExt)p;
		swfContext.writer.writeAttribute("backgroundGradient", g.toString());
	    }
	}

	// Text-to-speech entries only produce a warning; any other entry is cloned and handed to
	// resampleAudio, whose false result also leads to a warning and no backgroundSound attribute.
	final AudioEntry originalAudio = canvas.getAudioEntry();
	if (originalAudio != null && !(originalAudio instanceof TTSEntry)) {

	    /*
	     * Long audio file names are shortened to a 7 character stem plus
	     * the original extension.
	     */
	    AudioEntry audio = (AudioEntry) originalAudio.cloneNode();
	    if (SWFAudioUtils.resampleAudio(audio)) {
		ResourceWriter resourceWriter = new FileResourceWriter(audio
			.getFile());
		String fname = audio.getFile().getName();
		// Names longer than 12 characters keep only the first 7 characters of the stem; for
		// example "background-music.wav" (20 characters) becomes "backgro" + "." + "wav" =
		// "backgro.wav". Names of 12 characters or fewer are kept as they are.
		if (fname.length() > 12) {
		    String trim = MiscIO.getFileNameWithoutSuffix(fname);
		    trim = trim.substring(0, 7);
		    String ext = MiscIO.getSuffix(fname);
		    fname = trim + "." + ext;
		}
		// The name returned by addUniqueResource is the one written to the XML, since the manager
		// may change the requested name to keep it unique.
		String sourceName = swfContext.rm.addUniqueResource(fname,
			resourceWriter);
		swfContext.writer.writeAttribute("backgroundSound",
			sourceName);
	    } else {
		addWarning(new LocalizedString.Basic(
			"SWFExporter.Warning.AudioNotSupported",
			originalAudio.getName()));
	    }

	} else if (originalAudio != null && originalAudio instanceof TTSEntry) {
	    /*
	     * TODO: we could convert text-to-speech to a WAV, and reference the
	     * WAV instead of TTS.
	     */

	    addWarning(new LocalizedString.Basic(
		    "Exporter.Warning.TTSNotSupported"));
	}

	// Children are exported in their child order, so their elements appear inside the canvas
	// element in that order.
	for (int i = 0; i < canvas.getChildCount(); i++) {
	    VisualMember m = (VisualMember) canvas.getChildAt(i);
	    export(m, swfContext);
	}

	swfContext.writer.writeEndElement();

    }

    /**
     * Turns a generic member into an image element: writeResources renders the member at its
     * target bounds into a source image, plus rollover and pressed images when the member has
     * those mouse modes, and the element refers to the returned resource names.
     */
    @Override
    protected void exportMember(VisualMember member, ExportContext context)
	    throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	Rectangle targetBounds = computeTargetBounds(member);

	boolean hasRollOver = member.hasMode(VisualMember.MouseState.ROLLOVER);
	boolean hasPressed = member.hasMode(VisualMember.MouseState.PRESSED);

	ExportedResourceNames names = writeResources(member, targetBounds,
		hasRollOver, hasPressed, swfContext.rm);

	MiscAWT.getBounds(new Object[] { member });

	swfContext.writer.writeStartElement("image");

	writeIDAttribute(swfContext, member);

	writeBoundsAttributes(swfContext, targetBounds);
	swfContext.writer.writeAttribute("source", names.sourceName);
	// Each state attribute is written under the same flag that asked writeResources to render that
	// state, so a name is only referenced when it was produced.
	if (hasRollOver) {
	    swfContext.writer.writeAttribute("rollover", names.rolloverName);
	}
	if (hasPressed) {
	    swfContext.writer.writeAttribute("pressed", names.pressedName);
	}
	swfContext.writer.writeAttribute("alt", computeAltText(member,
		names.sourceName));

	// The link and animation children come after all attributes of the image element.
	writeLinkTag(getLink(member), member.getCanvas(), swfContext);
	writeAnimationTag(member, swfContext);
	swfContext.writer.writeEndElement();

    }

    private void writeIDAttribute(SWFExportContext swfContext,
	    DocumentNode member) throws XMLStreamException {
	swfContext.writer.writeAttribute("id", Long.toString(member.getID()));
    }

    private void writeBoundsAttributes(SWFExportContext swfContext,
	    Rectangle2D bounds) throws XMLStreamException {
	swfContext.writer.writeAttribute("x", Double.toString(bounds.getX()));
	swfContext.writer.writeAttribute("y", Double.toString(bounds.getY()));
	swfContext.writer.writeAttribute("width", Double.toString(bounds
		.getWidth()));
	swfContext.writer.writeAttribute("height", Double.toString(bounds
		.getHeight()));
    }

    /**
     * Writes nothing for a null link or a link of type 0; otherwise writes a link element whose
     * attributes depend on the link type and the object it resolves to on the given canvas. Types
     * not matched by any branch still produce a link element carrying only delay and target.
     */
    private void writeLinkTag(Hyperlink link, VisualCanvas relativeToCanvas,
	    SWFExportContext swfContext) throws XMLStreamException {
	// The fallbacks let these reads run before the null check without dereferencing a null link.
	int type = link != null ? link.getType() : 0;
	float delay = link != null ? link.getDelay() : 0;
	String target = link != null ? link.getTarget() : null;
	if (link == null || type == 0) {
	    return;
	}

	swfContext.writer.writeStartElement("link");
	if (link.isDelayActive()) {
	    swfContext.writer.writeAttribute("delay", Float.toString(delay));
	}
	if (target != null) {
	    swfContext.writer.writeAttribute("target", target);
	}
	Object obj = link.getResolvedObject(relativeToCanvas);

	// Types 1 to 4 are checked before the resolved object, so they produce a "relative" link even
	// when the link resolves to a canvas.
	if (type == 3 || type == 4
		|| type == 1 || type == 2) {
	    swfContext.writer.writeAttribute("type", "relative");
	    swfContext.writer.writeAttribute("dest", Hyperlink
		    .getTypeName(type));
	} else if (obj instanceof VisualCanvas) {
	    final VisualCanvas c = (VisualCanvas) obj;
	    swfContext.writer.writeAttribute("type", "page");
	    swfContext.writer.writeAttribute("index", Integer.toString(c
		    .getCanvasGroup().getIndexOfCanvas(c)));
	} else if (type == 11) {
	    swfContext.writer.writeAttribute("type", "url");
	    final String formattedURL = Links.formatHyperlink(obj.toString());
	    swfContext.writer.writeAttribute("url", formattedURL);
	    /*
	     * Also bundle a redirect page that forwards to the link target.
	     */
	    String fsOnlyName = swfContext.rm.addUniqueResource("fsonly/redirect.html", new ResourceWriter() {
		public void outputResource(OutputStream out) throws IOException {
		    String redirHTML = new String(MiscIO.readInputStream(SWFExporter.class.getResourceAsStream("resources/redirect.html"), null, 100), "ISO-8859-1");
		    String redirURL = formattedURL;
		    if(redirURL.startsWith("./")) {
			redirURL = "."+redirURL;
		    }
		    redirHTML = redirHTML.replace("T4L_LINK_TARGET", redirURL);
		    out.write(redirHTML.getBytes("ISO-8859-1"));
		}
		
		public boolean isComparable() {
		    return true;
		}
	    });
	    swfContext.writer.writeAttribute("fsonly", fsOnlyName);
	    
	} else if (type == 7 && obj instanceof File) {
	    File f = (File) obj;
	    ResourceWriter resourceWriter = new FileResourceWriter(f,
		    Strings.Get("HTMLUtils.LinkedFileMissingError"));
	    String resourceName = swfContext.rm.addUniqueResource("resources/"
		    + f.getName(), resourceWriter);
	    swfContext.writer.writeAttribute("type", "url");
	    swfContext.writer.writeAttribute("url", resourceName);

	    // Links to bundled local files need local access.
	    swfContext.requiresLocalAccess = true;
	} else if (type == 9) {
	    // The "mailto:" prefix is added only when it is not already present, so an address stored
	    // either way gives the same URL.
	    String mailto = obj.toString();
	    if (!mailto.startsWith("mailto:")) {
		mailto = "mailto:" + mailto;
	    }
	    swfContext.writer.writeAttribute("type", "url");
	    swfContext.writer.writeAttribute("url", mailto);
	}
	swfContext.writer.writeEndElement();
    }

    /**
     * Writes an animation element only when the member supports object animation and has an
     * enabled sequence; duration and initial delay are computed against the duration of the
     * member's canvas.
     */
    private void writeAnimationTag(VisualMember member,
	    SWFExportContext swfContext) throws XMLStreamException {

	if (!member.isObjectAnimationSupported()) {
	    return;
	}

	ObjectAnimationSequence animation = member
		.getObjectAnimationSequence();
	if (animation == null || !animation.isEnabled()) {
	    return;
	}

	swfContext.writer.writeStartElement("animation");
	swfContext.writer.writeAttribute("duration", Double.toString(animation
		.getDuration(member.getCanvas().getDuration())));
	swfContext.writer.writeAttribute("delay", Double.toString(animation
		.getInitialDelay(member.getCanvas().getDuration())));
	swfContext.writer.writeAttribute("timingFunction", Integer
		.toString(animation.getTimingIdx()));
	swfContext.writer.writeAttribute("loopCycles", Integer
		.toString(animation.getLoopCycles()));
	swfContext.writer.writeAttribute("oscillating", Boolean
		.toString(animation.isOscillating()));
	swfContext.writer.writeAttribute("scaleX", Double.toString(animation
		.getScaleX()));
	swfContext.writer.writeAttribute("scaleY", Double.toString(animation
		.getScaleY()));
	swfContext.writer.writeAttribute("rotation", Double.toString(animation
		.getRotation()));
	if (animation.isFading()) {
	    swfContext.writer.writeAttribute("initialOpacity", Double
		    .toString(animation.getInitialOpacity()));
	    swfContext.writer.writeAttribute("finalOpacity", Double
		    .toString(animation.getFinalOpacity()));
	}
	// A component trigger whose ID cannot be found in the member's document writes no triggerType
	// attribute at all.
	if (animation.getTriggerType() == ObjAnimationPropertiesConstants.TRIGGER_TYPE_PAGE) {
	    swfContext.writer.writeAttribute("triggerType", "page");
	} else if (animation.getTriggerType() == ObjAnimationPropertiesConstants.TRIGGER_TYPE_COMPONENT) {
	    DomDocument doc = member.getDocument();
	    if (animation.getTriggerID(doc) != null) {
		swfContext.writer.writeAttribute("triggerType", "component");
		swfContext.writer.writeAttribute("triggerID", animation
			.getTriggerID(doc).toString());
	    }
	}

	// A path child is always written: a missing path, a null path type or the
	// "objAnimProps.path.none" type gives the zero-length path "m 0 0 l 0 0 z" at the origin.
	if (animation.getPathType() != null
		&& !"objAnimProps.path.none".equals(animation.getPathType())
		&& animation.getPath() != null) {
	    swfContext.writer.writeStartElement("path");
	    swfContext.writer.writeCharacters(MiscAWT.toString(animation
		    .getPath()));
	    swfContext.writer.writeEndElement();
	} else { // a path element is always written
	    swfContext.writer.writeStartElement("path");
	    swfContext.writer.writeCharacters("m 0 0 l 0 0 z");
	    swfContext.writer.writeEndElement();
	}

	swfContext.writer.writeEndElement();

    }

    /**
     * Writes a text element for a scroll pane whose first child is a VisualTextBox; a box that
     * deletes its text when editing begins produces no element at all.
     */
    @Override
    protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp,
	    ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	VisualTextBox box = (VisualTextBox) vsp.getChildAt(0);
	if (box.isDeleteTextWhenEditingBegins()) {
	    return;
	}

	String objName = vsp.getName();
	if (objName == null || objName == "") {
	    objName = "visualtextbox";
	}

	VisualTable parentTable = vsp.getParentTable(vsp);
	boolean inTable = (parentTable != null);

	VisualCanvas canvas = vsp.getCanvas();
	canvas.getBounds();
	Rectangle targetBounds = computeTargetBounds(vsp);

	swfContext.writer.writeStartElement("text");
	writeIDAttribute(swfContext, vsp);

	// The pane's active background fill is used, but a "cell background" value on the pane
	// replaces it; alpha is 1 whenever a color is written and "0" otherwise.
	Color backgroundColor = null;
	float backgroundAlpha = 1.0f;
	if (vsp.isBackgroundFillActive()) {
	    Paint p = vsp.getBackgroundFill();
	    backgroundColor = (Color) p;
	}
	final Color cellColor = (Color) vsp.getValue("cell background");
	if (cellColor != null) {
	    backgroundColor = cellColor;
	}
	if (backgroundColor != null) {
	    swfContext.writer.writeAttribute("backgroundColor", "0x"
		    + MiscAWT.RGBtoHex(backgroundColor));
	    swfContext.writer.writeAttribute("backgroundAlpha", Float
		    .toString(backgroundAlpha));
	} else {
	    swfContext.writer.writeAttribute("backgroundAlpha", "0");
	}

	// A border is written only for an active BasicStroke painted with a Color; other strokes or
	// paints leave the text without border attributes.
	if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke
		&& vsp.getStrokePaint() instanceof Color) {

	    swfContext.writer.writeAttribute("borderWidth", Float
		    .toString(((BasicStroke) vsp.getStroke()).getLineWidth()));
	    swfContext.writer.writeAttribute("borderColor", "0x"
		    + MiscAWT.RGBtoHex((Color) vsp.getStrokePaint()));

	}

	String verticalScrolling = "false";
	if (vsp.isVerticalScrollBarVisible()) {
	    verticalScrolling = "true";
	}
	swfContext.writer.writeAttribute("verticalScrolling",
		verticalScrolling);

	// Shift short text down according to its vertical alignment.
	FontRenderContext dummyContext = new FontRenderContext(
		new AffineTransform(), true, true);
	// The text height is measured at the box's width with an identity transform. When the text is
	// shorter than the pane, alignment 0 centers it and alignment 3 moves it to the bottom; for
	// example, a 100-high pane with 40-high text gives offset 30 with alignment 0, so y grows by
	// 30 and height shrinks to 70, and offset 60 with alignment 3, leaving height 40. Other
	// alignments keep the bounds.
	float innerHeight = box.getTextBox()
		.getHeight(dummyContext, box.getWidth());
	if (innerHeight < vsp.getHeight()) {
	    double offset = 0.0;
	    int alignment = box.getVerticalAlignment();
	    if (alignment == 0) {
		offset = (vsp.getHeight() - innerHeight) / 2.0f;
	    } else if (alignment == 3) {
		offset = vsp.getHeight() - innerHeight;
	    }
	    targetBounds.setRect(targetBounds.getX(), targetBounds.getY()
		    + offset, targetBounds.getWidth(), targetBounds.getHeight()
		    - offset);
	}

	writeBoundsAttributes(swfContext, targetBounds);

	// Link rollover and pressed colors are on unless the canvas group stores a value for
	// HYPERLINK_COLOR_STATES, which then decides.
	VisualCanvasGroup vcg = vsp.getCanvas().getCanvasGroup();
	Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
	if (o == null) {
	    o = Boolean.TRUE;
	}
	boolean useHyperlinkColorStates = ((Boolean) o).booleanValue();

	// exportStyledTextBox collapses the paragraph structure and switches spellcheck on the text
	// box it is handed, so it receives this clone instead of the box's own text box.
	StyledTextBox newCopy = (StyledTextBox) box.getTextBox().clone();
	// The link of the whole box is written before the styledText child.
	writeLinkTag(box.getLink(), vsp.getCanvas(), swfContext);
	exportStyledTextBox(newCopy, box.getCanvas(), swfContext,
		useHyperlinkColorStates);
	swfContext.writer.writeEndElement();

    }

    /**
     * Writes a styledText element with one span per paragraph element; each span carries the style
     * attributes, its text as CDATA and, when present, its own link element.
     */
    private void exportStyledTextBox(StyledTextBox stb,
	    VisualCanvas relativeToCanvas, SWFExportContext swfContext,
	    boolean useHyperlinkColorStates) throws Exception {

	swfContext.writer.writeStartElement("styledText");

	// Spellcheck is switched off while the text is read, then back on.
	stb.shouldRunSpellcheck(false);
	stb.getParagraph().collapseDataStructure();
	ParagraphElement elements = (ParagraphElement) stb.getParagraph()
		.getElement();
	String text = stb.getText();
	int alignment = stb.getAlignment();

	int count = elements.getElementCount();
	for (int i = 0; i < count; i++) {
	    BasicElement e = (BasicElement) elements.getElement(i);
	    SimpleAttributeSet attributes = (SimpleAttributeSet) e
		    .getAttributes();

	    int startOffset = e.getStartOffset();
	    int endOffset = e.getEndOffset();

	    // Elements that start at or past the end of the text are skipped, and end offsets past it
	    // are clamped; with a 10-character text, an element from 8 to 11 writes characters 8 to
	    // 10, and one from 10 to 11 writes nothing.
	    if (startOffset < text.length()) {

		if (endOffset > text.length()) {
		    endOffset = text.length();
		}

		swfContext.writer.writeStartElement("span");
		writeTextAttributes(swfContext, attributes,
			useHyperlinkColorStates, alignment);

		String writeThis = null;
		try {
		    writeThis = text.substring(startOffset, endOffset);
		} catch (IndexOutOfBoundsException e1) {
		    e1.printStackTrace();
		}

		swfContext.writer.writeStartElement("text");
		swfContext.writer.writeCData(writeThis);
		swfContext.writer.writeEndElement();

		// The span's own hyperlink is written after its text, inside the span element.
		Hyperlink link = (Hyperlink) attributes
			.getAttribute(BasicElement.Hyperlink);
		writeLinkTag(link, relativeToCanvas, swfContext);

		swfContext.writer.writeEndElement();
	    }

	}
	stb.shouldRunSpellcheck(true);
	swfContext.writer.writeEndElement();

    }

    /**
     * Writes the CSS-style attributes of one span from its attribute set, using fixed defaults for
     * any attribute that is missing.
     */
    private void writeTextAttributes(SWFExportContext context,
	    SimpleAttributeSet attributes, boolean useHyperlinkColorStates,
	    int alignment) throws XMLStreamException {

	// An alignment set on the span overrides the given alignment.
	Object obj = attributes.getAttribute(StyleConstants.Alignment);
	// Only center, justified and right alignment have their own value; every other alignment,
	// including left, writes "left".
	if (obj != null) {
	    alignment = ((Integer) obj).intValue();
	}
	String textAlign = "left";
	if (alignment == StyleConstants.ALIGN_CENTER) {
	    textAlign = "center";
	} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
	    textAlign = "justify";
	} else if (alignment == StyleConstants.ALIGN_RIGHT) {
	    textAlign = "right";
	}
	context.writer.writeAttribute("text-align", textAlign);

	String fontFamily = BasicElement.DEFAULT_FONT_FAMILY;
	if (attributes.isDefined(BasicElement.FontFamily)) {
	    fontFamily = (String) attributes
		    .getAttribute(BasicElement.FontFamily);
	}
	context.writer.writeAttribute("font-family", fontFamily);

	// Subscript and superscript only change the size multiplier and write font-vertical-align;
	// other spans keep a multiplier of 1.
	float sizeMultiplier = 1.0f;
	obj = attributes.getAttribute(BasicElement.Subscript);
	if (Boolean.TRUE.equals(obj)) {
	    sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
	    context.writer.writeAttribute("font-vertical-align", "subscript");
	}
	obj = attributes.getAttribute(BasicElement.Superscript);
	if (Boolean.TRUE.equals(obj)) {
	    sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
	    context.writer.writeAttribute("font-vertical-align", "super");
	}

	// Without a size attribute the size is 12 and no multiplier is applied; otherwise size times
	// multiplier is rounded to the nearest integer by adding 0.5 and truncating, so 12.6 becomes
	// 13 and 12.4 becomes 12.
	int fontSize = 12;
	obj = attributes.getAttribute(BasicElement.FontSize);
	if (obj != null) {
	    fontSize = (int) (((Number) obj).floatValue() * sizeMultiplier + 0.5f);
	}
	context.writer.writeAttribute("font-size", Integer.toString(fontSize));

	String fontWeight = "normal";
	obj = attributes.getAttribute(BasicElement.Bold);
	if (obj != null && ((Boolean) obj).booleanValue()) {
	    fontWeight = "bold";
	}
	context.writer.writeAttribute("font-weight", fontWeight);

	String fontStyle = "normal";
	obj = attributes.getAttribute(BasicElement.Italic);
	if (obj != null && ((Boolean) obj).booleanValue()) {
	    fontStyle = "italic";
	}
	context.writer.writeAttribute("font-style", fontStyle);

	// A missing foreground, or one that is not a Color, is written as black.
	obj = attributes.getAttribute(BasicElement.Foreground);
	if (obj == null || !(obj instanceof Color)) {
	    obj = Color.black;
	}
	String color = MiscAWT.RGBtoHex((Color) obj);
	context.writer.writeAttribute("color", "0x" + color);

	String textDecoration = "none";
	obj = attributes.getAttribute(BasicElement.Underline);
	if (obj != null && ((Boolean) obj).booleanValue()) {
	    textDecoration = "underline";
	}
	context.writer.writeAttribute("text-decoration", textDecoration);

	String bulletType = "none";
	obj = attributes.getAttribute(BasicElement.BulletType);
	if (BasicElement.BULLET_TYPE_NUMBER.equals(obj)) {
	    bulletType = "number";
	} else if (BasicElement.BULLET_TYPE_PLAIN.equals(obj)) {
	    bulletType = "plain";
	}
	context.writer.writeAttribute("bulletType", bulletType);

	// hyperlink-text-decoration is written on every span, as "none" when the span has no link or
	// the link is not underlined.
	String hyperlinkTextDecoration = "none";
	Hyperlink link = (Hyperlink) attributes
		.getAttribute(BasicElement.Hyperlink);
	if (link != null && link.isUnderline()) {
	    hyperlinkTextDecoration = "underline";
	}
	context.writer.writeAttribute("hyperlink-text-decoration",
		hyperlinkTextDecoration);

	// Link colors are written only for links whose type is not TYPE_NONE; a link without its own
	// color uses blue, and rollover and pressed shades are derived from it with autoColorLink only
	// when color states are enabled.
	if (link != null && link.getType() != Hyperlink.TYPE_NONE) {
	    Color linkColor = link.getColor();
	    if (linkColor == null) {
		linkColor = Color.blue;
	    }
	    String linkColorHex = MiscAWT.RGBtoHex(linkColor);
	    context.writer.writeAttribute("hyperlink-color", "0x"
		    + linkColorHex);

	    if (useHyperlinkColorStates) {

		String rolloverHex = MiscAWT
			.RGBtoHex(HTMLUtils.autoColorLink(linkColor, 2));
		String pressedHex = MiscAWT
			.RGBtoHex(HTMLUtils.autoColorLink(linkColor, 0));

		context.writer.writeAttribute("hyperlink-rollover", "0x"
			+ rolloverHex);
		context.writer.writeAttribute("hyperlink-pressed", "0x"
			+ pressedHex);
	    }
	}

    }

    /**
     * Writes a table as three layers in order: a tableBackground element with the table fill and
     * every cell's rectangle and background color, then the cell members themselves, then a
     * tableForeground element with the grid border and the same cell rectangles.
     */
    @Override
    protected void exportTable(VisualTable table, ExportContext context)
	    throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	Rectangle targetBounds = computeTargetBounds(table);

	// First, output the background cells
	swfContext.writer.writeStartElement("tableBackground");
	writeIDAttribute(swfContext, table);
	writeBoundsAttributes(swfContext, targetBounds);
	Paint p = null;
	// The table color is written only while its fill is active.
	if (table.isFillActive()) {
	    p = table.getFill();
	    swfContext.writer.writeAttribute("color", "0x"
		    + MiscAWT.RGBtoHex((Color) p));
	}

	for (int i = 0; i < table.getChildCount(); i++) {
	    VisualMember cellMember = (VisualMember) table.getChildAt(i);
	    Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
	    swfContext.writer.writeStartElement("cell");
	    writeBoundsAttributes(swfContext, cellBounds);

	    final Color cellColor = (Color) cellMember.getValue("cell background");
	    if (cellColor != null) {
		swfContext.writer.writeAttribute("backgroundColor", "0x"
		    + MiscAWT.RGBtoHex(cellColor));
	    }
	    swfContext.writer.writeEndElement();
	}
	// end output.
	swfContext.writer.writeEndElement();

	// Cell contents are exported between the two layers, so in the XML they come after the
	// backgrounds and before the grid borders.
	for (int i = 0; i < table.getChildCount(); i++) {
	    export((VisualMember) table.getChildAt(i), context);
	}

	// Then the foreground with the grid borders, drawn over the cells.
	swfContext.writer.writeStartElement("tableForeground");
	writeIDAttribute(swfContext, table);
	writeBoundsAttributes(swfContext, targetBounds);

	if (table.isStrokeActive()) {
	    swfContext.writer.writeAttribute("borderColor", "0x"
		    + MiscAWT.RGBtoHex(table.getGridColor()));
	    swfContext.writer.writeAttribute("borderWidth", Float
		    .toString(table.getStrokeWidth(table.getStroke())));
	}

	for (int i = 0; i < table.getChildCount(); i++) {
	    VisualMember cellMember = (VisualMember) table.getChildAt(i);
	    Rectangle2D cellBounds = table.getMemberCellBounds(cellMember, true);
	    swfContext.writer.writeStartElement("cell");
	    writeBoundsAttributes(swfContext, cellBounds);
	    swfContext.writer.writeEndElement();
	}
	// end output.
	swfContext.writer.writeEndElement();
    }

    /**
     * Bundles the member's source SWF file and writes a swf element that refers to it with bounds,
     * alt text and loop flag.
     */
    @Override
    protected void exportSWFMember(final VisualSWFMember swfMember, ExportContext context) throws Exception {

	final SWFExportContext swfContext = (SWFExportContext) context;

	// The file is copied only when the resource manager calls outputResource, not while this
	// method runs; if the member was cached before the copy, it is cached again afterwards.
	ResourceWriter resourceWriter = new ResourceWriter() {
	    public void outputResource(OutputStream out) throws IOException {
	        boolean wasCached = swfMember.isCached();
	        File f = (File)swfMember.getValue("src_file");
	        MiscIO.writeFileToOutputStream(f, out, false, null);
	        if(wasCached) {
	            swfMember.cache();
	        }
	    }
	    public boolean isComparable() {
		return true;
	    }
	};

	Rectangle2D r = swfMember.getBounds();
	// The resource name is the source file's stem, normalized and with every dot removed, plus
	// ".swf"; "intro.v2.swf" gives the stem "intro.v2", then "introv2" and "introv2.swf", provided
	// normalize keeps those characters.
	File file = (File)swfMember.getValue("src_file");
	String name = file.getName();
	name = MiscIO.getFileNameWithoutSuffix(name);
	name = MiscIO.normalize(name, true);
	name = MiscIO.replaceText(name, ".", "", true);
	name = name+".swf";
	
	String sourceName = swfContext.rm.addUniqueResource(name, resourceWriter);
	String altTag = computeAltText(swfMember, sourceName);
	swfContext.writer.writeStartElement("swf");

	writeIDAttribute(swfContext, swfMember);

	writeBoundsAttributes(swfContext, r);
	swfContext.writer.writeAttribute("source", sourceName);
	swfContext.writer.writeAttribute("alt", altTag);
	swfContext.writer.writeAttribute("loop", Boolean.toString(swfMember.isLooping()));
	swfContext.writer.writeEndElement();

    }

    /**
     * Only external SWF content members get a web element, with the player SWF URL and the video
     * URL as CDATA children, and set the network flag; every other web browser member is exported
     * as a rendered image through exportMember.
     */
    @Override
    protected void exportWebBrowserMember(VisualWebBrowserMember wb,
	    ExportContext context) throws Exception {

	if (!(wb instanceof VisualWebBrowserMember.ExternalSWFContentMember)) {
	    exportMember(wb, context);
	    return;
	}

	final VisualWebBrowserMember.ExternalSWFContentMember yt = (VisualWebBrowserMember.ExternalSWFContentMember) wb;
	SWFExportContext swfContext = (SWFExportContext) context;
	
	swfContext.requiresNetAccess=true;

	Rectangle2D r = yt.getBounds();
	swfContext.writer.writeStartElement("web");

	writeIDAttribute(swfContext, yt);

	writeBoundsAttributes(swfContext, r);
	swfContext.writer.writeAttribute("type", yt.getExternalType());
	
	String swf = yt.getSWFURL();
	
	swfContext.writer.writeStartElement("swf");
	swfContext.writer.writeCData(swf);
	swfContext.writer.writeEndElement();

	String flv = yt.getFLVFromExternal();
	swfContext.writer.writeStartElement("flv");
	swfContext.writer.writeCData(flv);
	swfContext.writer.writeEndElement();
	swfContext.writer.writeEndElement();

    }

    /**
     * Writes a netcast element placed at the rounded bounds of its scroll area, with one episode
     * element for each channel child that is a VisualNetcastEpisode; other children are skipped,
     * and a warning about the missing RSS feed is added on every export.
     */
    @Override
    protected void exportNetcast(final VisualNetcast netcast,
	    ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	swfContext.writer.writeStartElement("netcast");
	writeIDAttribute(swfContext, netcast);

	Rectangle2D r = netcast.getScroll().getBounds();
	r = MiscAWT.round(r);

	writeBoundsAttributes(swfContext, r);

	// The background is written only when the fill is active and not null.
	if (netcast.isBackgroundFillActive()
		&& netcast.getBackgroundFill() != null) {
	    Paint p = netcast.getBackgroundFill();
	    swfContext.writer.writeAttribute("backgroundColor", "0x"
		    + MiscAWT.RGBtoHex((java.awt.Color) p));
	}
	for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
	    if (netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode) {
		VisualNetcastEpisode m = (VisualNetcastEpisode) netcast
			.getChannel().getChildAt(i);
		exportNetcastEpisode(m, swfContext);
	    }

	}

	swfContext.writer.writeEndElement();
	addWarning(new LocalizedString.Basic("Exporter.Warning.PodcastNoRSS"));

    }

    /**
     * Writes an episode element whose bounds are given relative to the netcast, followed by its
     * styled text with link color states switched off.
     */
    @Override
    protected void exportNetcastEpisode(VisualNetcastEpisode episode,
	    ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	swfContext.writer.writeStartElement("episode");
	writeIDAttribute(swfContext, episode);

	episode.getName();
	// An episode with a file has its text box set from that file and marks the export as needing
	// local access.
	if (episode.getFile() != null) {
	    File f = episode.getFile();

	    episode.setTextBox(f);
	    swfContext.requiresLocalAccess=true;

	}

	Rectangle2D parentBounds = episode.getNetcast().getBounds();
	StyledTextBox textBox = episode.getTextBox();
	// Text bounds are written relative to the netcast.
	Rectangle2D bounds = episode.getBounds();
	// The text bounds are stored on the text box before being offset; a netcast at (100, 50) and
	// text bounds at (120, 80, 200, 30) give relative bounds (20, 30, 200, 30).
	Rectangle2D textBounds = episode.getTextBounds(bounds);
	textBox.setBounds(textBounds);
	Rectangle2D relativeBounds = new Rectangle2D.Double(textBounds.getX()
		- parentBounds.getX(), textBounds.getY() - parentBounds.getY(),
		textBounds.getWidth(), textBounds.getHeight());

	writeBoundsAttributes(swfContext, relativeBounds);

	exportStyledTextBox(textBox, episode.getCanvas(), swfContext, false);

	swfContext.writer.writeEndElement();

    }

    /**
     * Writes a video element only for a file source that the current QuickTime file filter
     * accepts; any other source adds a warning and is exported by the superclass instead.
     */
    @Override
    protected void exportAnimationMember(final VisualAnimationMember animation,
	    ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	if (animation.getSource() instanceof VisualAnimationMember.SourceFile) {

	    final File originalFile = ((VisualAnimationMember.SourceFile) animation
		    .getSource()).getFile();

	    if (VisualAnimationMember.CURRENT_QT_FILE_FILTER != null
		    && VisualAnimationMember.CURRENT_QT_FILE_FILTER
			    .accept(originalFile)) {

		// The conversion through QTUtils runs inside encodeResource, that is when the resource
		// manager writes the resource, and the converted file's bytes become the resource.
		ResourceWriter resourceWriter = new EncodedResourceWriter() {
		    public void encodeResource(OutputStream out)
			    throws IOException {
			File converted = QTUtils.convertVideo(originalFile,
				"mov", "swfexport", null,
				PreferenceManager.roaming);
			MiscIO.writeFileToOutputStream(converted, out, false,
				null);
		    }
		    public boolean isComparable() {
			return true;
		    }
		};

		swfContext.writer.writeStartElement("video");
		writeIDAttribute(swfContext, animation);

		writeBoundsAttributes(swfContext, computeTargetBounds(animation));

		String rootName = MiscIO.getFileNameWithoutSuffix(originalFile
			.getName());
		// The bundled name always ends in ".mp4", whatever the source extension: "clip.avi" is
		// requested as "resources/clip.mp4", and the manager may still change it to keep it
		// unique.
		String resourceName = "resources/" + rootName + ".mp4";
		resourceName = swfContext.rm.addUniqueResource(resourceName,
			resourceWriter);
		swfContext.writer.writeAttribute("source", resourceName);
		swfContext.requiresLocalAccess = true;

		// A still image of the member, rendered without rollover or pressed states, becomes the
		// video's preview; only its resource name is added to the element.
		ExportedResourceNames names = writeResources(animation,
			computeTargetBounds(animation), false, false,
			swfContext.rm);
		swfContext.writer.writeAttribute("preview", names.sourceName);
		swfContext.writer.writeAttribute("loop", Boolean
			.toString(animation.isLooping()));
		swfContext.writer.writeAttribute("showControls", Boolean
			.toString(animation.isShowingControls()));
		swfContext.writer.writeAttribute("autoPlay", Boolean
			.toString(animation.isAutoplay()));

		swfContext.writer.writeEndElement();
	    } else {
		addWarning(new LocalizedString.Basic(
			"SWFExporter.Warning.VideoNotSupported", animation
				.getName()));
		super.exportAnimationMember(animation, context);
	    }

	} else {
	    addWarning(new LocalizedString.Basic(
		    "SWFExporter.Warning.VideoNotSupported", animation
			    .getName()));
	    super.exportAnimationMember(animation, context);
	}
    }

    /**
     * Bundles the GIF file byte for byte and writes an animatedGIF element with its source,
     * rounded bounds, alt text and optional link. The source must be a SourceFile, because it is
     * cast without a check.
     */
    @Override
    protected void exportGIFAnimationMember(VisualGIFAnimationMember gif,
	    ExportContext context) throws Exception {

	SWFExportContext swfContext = (SWFExportContext) context;

	// The animated GIF file is bundled as it is.
	File file = ((VisualAnimationMember.SourceFile) gif.getSource())
		.getFile();

	ResourceWriter resourceWriter = new FileResourceWriter(file);
	String objName = nameExtensionAnimationMember(gif, "anim", "gif");
	String sourceName = swfContext.rm.addUniqueResource(objName,
		resourceWriter);

	swfContext.writer.writeStartElement("animatedGIF");
	writeIDAttribute(swfContext, gif);

	swfContext.writer.writeAttribute("source", sourceName);

	Rectangle2D r = gif.getBounds();
	r = MiscAWT.round(r);
	writeBoundsAttributes(swfContext, r);
	String altTag = computeAltText(gif, sourceName);

	swfContext.writer.writeAttribute("alt", altTag);

	Hyperlink link = gif.getLink();
	if (link != null) {
	    writeLinkTag(link, gif.getCanvas(), swfContext);
	}
	swfContext.writer.writeEndElement();
    }

    protected boolean encodeImageAsFile() {
	return false;
    }

    /**
     * JPEG output is encoded by the superclass; every other output type is written through
     * MiscAWT.cache.
     */
    protected void encodeImageToStream(BufferedImage resampled, OutputStream out,
	    String outputType) throws IOException {
	if ("jpg".equals(outputType)) {
	    super.encodeImageToStream(resampled, out, outputType);
	} else {
	    MiscAWT.cache(resampled, out);
	}
    }

    /**
     * Registers a resource that renders the texture paint into an image the size of its anchor
     * rectangle and encodes that image as JPEG; the returned name is "bkg" plus a random number of
     * up to seven digits plus an extension.
     */
    private String addCanvasPaint(final IsTexturePaint p, String format,
	    boolean flag, ResourceManager rm) {

	p.getAnchorRect();

	ResourceWriter resourceWriter = new EncodedResourceWriter() {
	    @Override
	    public void encodeResource(OutputStream out) throws IOException {
		// Anchor sizes are truncated to whole pixels, so 100.7 by 50.2 gives a 100 by 50 image.
		Rectangle2D anchorRect = p.getAnchorRect();
		int w = (int) anchorRect.getWidth();
		int h = (int) anchorRect.getHeight();

		BufferedImage bi = ImageUtilities.checkoutImage(w, h,
			BufferedImage.TYPE_INT_ARGB, false);
		Graphics2D g = bi.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_DITHERING,
			RenderingHints.VALUE_DITHER_ENABLE);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		// The image is filled white before the paint is applied, so areas the texture leaves
		// transparent come out white in the JPEG, which has no alpha channel.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setPaint(p);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();

		SWFExporter.this.encodeImageToStream(bi, out, "jpg");
		// The pooled image is checked back in only after encoding has finished reading it.
		ImageUtilities.checkinImage(bi);
	    }

	    public boolean isComparable() {
		return true;
	    }
	};

	String ext = "jpg";
	// The extension is taken from the name of a CachingTexturePaint when that name contains
	// ".gif", ".jpg" or ".png"; otherwise it stays "jpg".
	if (p instanceof CachingTexturePaint) {
	    String n = ((CachingTexturePaint) p).getName().toLowerCase();
	    if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1
		    || n.indexOf(".png") != -1) {
		ext = MiscIO.getSuffix(n);
	    }
	}

	String objName = "bkg" + (int) (Math.random() * 10000000) + "." + ext;
	return rm.addResource(objName, resourceWriter);

    }

}
