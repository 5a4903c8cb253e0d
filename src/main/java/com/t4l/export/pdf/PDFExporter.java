/*
 * Turns a slide show's pages into PDF pages: each member is drawn as an image, a push button with
 * three looks, vector text, a form field, or a media annotation, and links become PDF actions or
 * attachments. The base exporter walks the pages and members and calls the export hooks here. Each
 * hook gets a PDFExportContext, which holds the PDF document, writer and content stream, the page
 * list used to resolve page links, and caches that keep identical images and embedded files from
 * being written twice. Positions are mapped from canvas coordinates (y down) to page coordinates
 * (y up) by computeBounds, using one uniform scale. Anything the PDF cannot represent is reported
 * through addWarning instead of stopping the export.
 */
package com.t4l.export.pdf;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfFileSpecification;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfTransition;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;
import com.lowagie.text.pdf.TextField;
import com.t4l.Application;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.DetailedTextLayout;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.TextBox;
import com.t4l.awt.TextLine;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.text.ParagraphElement;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualIFrameMember;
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
import com.t4l.visual.text.TextRules;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.ZipResourceManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PDFExporter extends AbstractExporter {

	private static final String NS_DEFAULT = "http://www.w3.org/1999/xhtml";
	private static final String NS_XFA_PREFIX = "xfa";
	private static final String NS_XFA = "http://www.xfa.org/schema/xfa-data/1.0";

	final static int NORMAL=0;
	final static int ROLLOVER=1;
	final static int PUSHED=2;
	
	public final static String PDF_PAGE_XTION_KEY = "pdf.pageTransition";
	
	/**
	 * Fonts are registered once when the class loads, before any export asks FontFactory for a
	 * font by family name.
	 */
	static
	{
		registerFonts();
	}
	
	/**
	 * Font folders listed in the roaming preferences' fontLocations family take over completely:
	 * each entry's value is registered as a directory and its key is ignored. Only when that
	 * family is absent or empty are the library's default system directories scanned.
	 */
	private static void registerFonts() 
	{
		boolean foundInPreferences = false;
		if (PreferenceManager.roaming!=null) {
			Properties p = PreferenceManager.roaming.getFamily("fontLocations");
			if (p!=null && p.size()>0) {
				foundInPreferences=true;
				Iterator iter = p.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry e = (Map.Entry)iter.next();
					FontFactory.registerDirectory((String)e.getValue());
				}
			}
		}
		if (!foundInPreferences) {		
			FontFactory.registerDirectories();
		}
	}
	
	/**
	 * Carries the state for one PDF export. The base exporter passes it to each hook, and hooks
	 * set current before exporting a page's members, because link resolution and overlap checks
	 * read it. memberCount drives the progress bar, embeddedFiles maps an absolute file path to
	 * its file specification, and the two protected fields cache converted images.
	 */
	public static class PDFExportContext extends AbstractExporter.ExportContext {
		public Document doc;
		public PdfWriter writer;
		public PdfContentByte canvas;
		public VisualCanvas[] canvases;
		public int magnification = 1;
		public TaskDescription taskDescription;
		public VisualCanvas current,background,foreground;
		public int memberCount = 0;
		
		public Map embeddedFiles = new HashMap();
		
		//cache for optimal image usage
		protected ZipResourceManager uniqueImageRM = new ZipResourceManager();
		protected Map uniqueImages = new HashMap();
		
		public PDFExportContext(Document doc,PdfWriter writer,int magnification,TaskDescription taskDescription,VisualCanvas background,VisualCanvas foreground,VisualCanvas[] canvases) {
			super();
			this.doc=doc;
			this.writer=writer;
			this.magnification=magnification;
			this.taskDescription=taskDescription;
			this.canvases=canvases;
			this.background=background;
			this.foreground=foreground;
		}
		/**
		 * Finds the zero-based position of a canvas in the exported page list by identity, not
		 * equality. A canvas that is not in the list, for example one that is not exported, makes
		 * this throw IllegalArgumentException, so a link to it fails the export.
		 */
		public int getPageIndex(VisualCanvas canvas) {
			for (int index=0;index<canvases.length;index++) {
				if (canvases[index]==canvas) {
					return index;
				}
			}
			throw new IllegalArgumentException("the page \""+canvas.getName()+"\" was not found");
		}
	}
	
	VisualCanvasSlideShowSettings settings;
	
	public PDFExporter(VisualCanvasSlideShowSettings settings) {
		super();
		this.settings=settings;
	}
	
	/**
	 * Closing the document writes the remaining PDF structures, and the writer is flushed after
	 * that so all bytes reach the output stream.
	 */
	public void finish(PDFExportContext pdfContext) {
		pdfContext.doc.close();
		pdfContext.writer.flush();
	}

	/**
	 * Members with mouse modes become interactive push buttons, and all others become a flat
	 * image. Each call counts one member toward the progress total and gives the task a chance to
	 * be cancelled.
	 */
	protected void exportMember(VisualMember member,ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		if (member.hasModes()) {
			exportMemberAsButton(member,pdfContext);
		}
		else {
			exportMemberAsImage(member,pdfContext);
		}
		if (member.isObjectAnimationSupported() && member.getObjectAnimationSequence()!=null && member.getObjectAnimationSequence().isEnabled()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.AnimationNotSupported"));
		}
		if (member instanceof VisualGIFAnimationMember) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.AnimatedGIFNotSupported"));
		}
		
		pdfContext.memberCount++;
		pdfContext.taskDescription.checkCancellation();
		pdfContext.taskDescription.setProgress(pdfContext.memberCount);
	}
	/**
	 * Rasterizes the member in its default state and places the bitmap scaled to the member's page
	 * rectangle. The horizontal scale is applied to both axes: an image 400 pixels wide
	 * (magnification 2) in a 200-point-wide rectangle gets scale 0.5, so its height is halved too.
	 * A file link adds an attachment annotation, and any page or web link adds a clickable area
	 * over the same rectangle.
	 */
	private void exportMemberAsImage(VisualMember member,final PDFExportContext pdfContext) throws DocumentException, IOException {
		BufferedImage rawImage = renderButton(member,pdfContext,VisualMember.MouseState.DEFAULT); 
		Image pdfImage = getITextImage(rawImage, pdfContext);

		Rectangle bounds = computeBounds(member.getBounds(),member.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		float scale = bounds.getWidth()/pdfImage.getWidth();
		
		PdfAnnotation annotation = getAnnotation(pdfContext,getLink(member),bounds);
		if (annotation!=null) {
			//make appearance invisible to avoid showing image twice
			BufferedImage invisibleImage = ImageUtilities.checkoutImage(rawImage.getWidth(),rawImage.getHeight(),BufferedImage.TYPE_INT_ARGB,true);
			Image invisiblePDFImage = getITextImage(invisibleImage, pdfContext);
			PdfAppearance appearance = createAppearance(invisiblePDFImage,member.getAlpha(),pdfContext);
			annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,appearance);
			pdfContext.writer.addAnnotation(annotation);
			ImageUtilities.checkinImage(invisibleImage);
		}
		pdfContext.canvas.addImage(pdfImage,
				scale*pdfImage.getWidth(),
				0,
				0,
				scale*pdfImage.getHeight(),
				bounds.getLeft(),
				bounds.getBottom());
		PdfAction action = getAction(pdfContext,member);
		if (action!=null) {
			pdfContext.canvas.setAction(action,bounds.getLeft(),bounds.getBottom(),bounds.getRight(),bounds.getTop());
		}
		// The raster came from the ImageUtilities pool and goes back to it only after the PDF
		// image has been placed.
		ImageUtilities.checkinImage(rawImage);
	}

	/**
	 * Builds a push-button form field whose normal, rollover and down appearances are the member
	 * drawn in its default, rollover and pressed mouse states. PDF viewers put form fields above
	 * page content, so a button that lies under other members is reported as a z-order warning.
	 */
	private void exportMemberAsButton(VisualMember member,final PDFExportContext pdfContext) throws DocumentException, IOException {
		//report overlapping buttons
		boolean overlaps = isOverlapped(member,pdfContext);
		if (overlaps) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.ModesAndZOrder"));
		}

		BufferedImage rawDefaultImage = renderButton(member,pdfContext,VisualMember.MouseState.DEFAULT); 
		BufferedImage rawOverImage = renderButton(member,pdfContext,VisualMember.MouseState.ROLLOVER); 
		BufferedImage rawDownImage = renderButton(member,pdfContext,VisualMember.MouseState.PRESSED); 
		Image pdfDefaultImage = getITextImage(rawDefaultImage, pdfContext);
		Image pdfOverImage = getITextImage(rawOverImage, pdfContext);
		Image pdfDownImage = getITextImage(rawDownImage, pdfContext);
		float alpha = member.getAlpha();

		Rectangle r = computeBounds(member.getBounds(),member.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		// The random suffix keeps field names apart when the same member is exported on several
		// pages, as happens with master-page members.
		PushbuttonField button = new PushbuttonField(pdfContext.writer,r,"button"+member.getID()+Math.random());
		button.setBorderColor(null);
		
		PdfAnnotation buttonAnnotation = button.getField();
		PdfAppearance appearance = createAppearance(pdfDefaultImage,alpha,pdfContext);
		buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,appearance);
		appearance = createAppearance(pdfOverImage,alpha,pdfContext);
		buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_ROLLOVER,appearance);
		appearance = createAppearance(pdfDownImage,alpha,pdfContext);
		buttonAnnotation.setAppearance(PdfAnnotation.APPEARANCE_DOWN,appearance);
		buttonAnnotation.setHighlighting(PdfAnnotation.HIGHLIGHT_PUSH);

		if (getAction(pdfContext,member)!=null) {
			buttonAnnotation.setAction(getAction(pdfContext,member));
		}
		pdfContext.canvas.getPdfWriter().addAnnotation(buttonAnnotation);
		
		ImageUtilities.checkinImage(rawDefaultImage);
		ImageUtilities.checkinImage(rawOverImage);
		ImageUtilities.checkinImage(rawDownImage);
	}
	
	/**
	 * Checks the member against everything drawn above it on the current page and, when the
	 * current page is not itself the foreground master, against every member of the foreground
	 * master, which is drawn after the page.
	 */
	private boolean isOverlapped(VisualMember member,PDFExportContext pdfContext) {
		boolean overlaps = isOverlapped(member,pdfContext.current);
		if (pdfContext.current!=pdfContext.foreground) {
			overlaps = overlaps || isOverlapped(member,pdfContext.foreground);
		}
		return overlaps;
	}
	/**
	 * Returns true as soon as any child from index onward intersects the member's bounds; children
	 * at later indices are painted later, so they lie on top.
	 */
	private boolean isOverlapped(VisualMember member,VisualCanvas canvas,int index) {
		Rectangle2D memberBounds = member.getBounds();
		for (int i=index;i<canvas.getChildCount();i++) {
			VisualMember memberAbove = (VisualMember)canvas.getChildAt(i);
			if (memberBounds.intersects(memberAbove.getBounds())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * On the member's own canvas only siblings after it count, so the search starts one past its
	 * index; on any other canvas every child is a candidate.
	 */
	private boolean isOverlapped(VisualMember member,VisualCanvas canvas) {
		if (canvas==member.getParent()) {
			return isOverlapped(member,canvas,canvas.getIndex(member)+1);
		}
		return isOverlapped(member,canvas,0);		
	}
	
	/**
	 * Turns a raster into a PDF image and reuses earlier conversions. The image is registered with
	 * the context's resource manager as a comparable resource, and the key it returns is used to
	 * look up an Image already built in this export, so equal rasters can share one PDF image.
	 */
	private Image getITextImage(final BufferedImage bi, final PDFExportContext context) throws BadElementException, IOException {
		String imageKey = context.uniqueImageRM.addUniqueResource("image",new EncodedResourceWriter() {
			public boolean isComparable() {
				return true;
			}

			public void encodeResource(OutputStream os) throws IOException {
				MiscAWT.cache(bi,os);
			}
		});
		if (context.uniqueImages.containsKey(imageKey)) {
			return (Image)context.uniqueImages.get(imageKey);
		}
		else {
			// Opaque images are re-encoded as JPEG at quality 0.95 through a temp file to keep the
			// PDF small. Images with any transparency are handed to the library directly so their
			// alpha is kept.
			boolean encodeAsJPG = !ImageUtilities.isPartiallyTransparent(bi);
			Image itextImage;
			if (encodeAsJPG) {
				File dest = FileManager.createTempFile(-1,null,"pdfimage","jpg",true);
				Map settings = new HashMap();
				settings.put("JPEG Quality",new Float(0.95f));
				ImageUtilities.writeJPEG(bi,dest,settings);
				itextImage = Image.getInstance(dest.getAbsolutePath());
			}
			else {
				itextImage = Image.getInstance(bi,null);				
			}
			context.uniqueImages.put(imageKey,itextImage);
			return itextImage;
		}
	}
	
	/**
	 * Drawing order sets the stacking on the page: the background master's fill and members first,
	 * then this page's fill, transition and members, then the foreground master on top. The
	 * masters are added only when the page has its master page active and that master exists.
	 * current is set first because link resolution and overlap checks read it.
	 */
	protected void exportCanvas(VisualCanvas c,ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		pdfContext.current=c;
		if (c.isMasterPageActive()&&pdfContext.background!=null) {
			exportCanvasProperties(pdfContext.background,pdfContext);
			addCanvasChildren(pdfContext.background,pdfContext);
		}
		exportCanvasProperties(c,pdfContext);
		exportCanvasPageTransition(c, pdfContext);
		addCanvasChildren(c,pdfContext);
		if (c.isMasterPageActive()&&pdfContext.foreground!=null) {
			exportCanvasProperties(pdfContext.foreground,pdfContext);
			addCanvasChildren(pdfContext.foreground,pdfContext);
		}
	}

	private void addCanvasChildren(VisualCanvas c, PDFExportContext pdfContext) throws Exception {
		for (int i=0; i < c.getChildCount(); i++){
			VisualMember m = (VisualMember)c.getChildAt(i);
			export(m,pdfContext);
		}
	}

	/**
	 * Paints the canvas itself without its children, which draws its fill onto the page.
	 */
	private void exportCanvasProperties(VisualCanvas c,PDFExportContext pdfContext) throws IOException, Exception {
		
		paint(c, pdfContext, false, "name");
		
		//export speaker icon if audio entry is present
		AudioEntry audio = c.getAudioEntry();
		if (audio!=null) {
			if (audio instanceof TTSEntry) {
				//TTS - not exported
				addWarning(new LocalizedString.Basic("Exporter.Warning.TTSNotSupported"));
			}
			else{
				// A non-speech audio entry becomes a screen annotation in the page's top-right
				// corner, sized by the speaker icon's pixel size in points. On a 612 x 792 page a
				// 32 x 32 icon gives the rectangle (580, 760) to (612, 792). The audio file is
				// embedded once per path through getEmbeddedFileSpecification.
				BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssMusicOn.png"));
				Image pdfOverlay = getITextImage(overlay, pdfContext);
				
				Rectangle pageBounds = pdfContext.doc.getPageSize();
				Rectangle musicBounds=new Rectangle(pageBounds.getRight()-overlay.getWidth(),
													pageBounds.getTop()-overlay.getHeight(),
													pageBounds.getRight(),
													pageBounds.getTop());
				PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext,audio.getFile(),audio.getName());
				PdfAnnotation annot = PdfAnnotation.createScreen(pdfContext.writer,musicBounds,audio.getName(),fs,MimeTypes.getMimeType(audio.getFile()),true);
		        PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer,pdfOverlay.getWidth(),pdfOverlay.getHeight());
		        pdfOverlay.setAbsolutePosition(0,0);
		        appearance.addImage(pdfOverlay);
		        annot.setAppearance(PdfName.N,appearance);
		        pdfContext.writer.addAnnotation(annot);
			}
		}
	}
	
	/**
	 * Writes the page transition resolved from the page, the background master and the show
	 * settings. setTransition on the writer applies to the page being built, so this must run
	 * while that page is current.
	 */
	private void exportCanvasPageTransition(VisualCanvas c,PDFExportContext pdfContext)
	{
		PageTransitionObj pto = PageTransition.resolvePageTransition(c, pdfContext.background, settings);
		if(pto != null)
		{
			// A zero duration means no transition is written. When the transition is unsupported,
			// a fallback PdfTransition of the same duration in whole seconds is used instead, and the
			// user is warned.
			if(pto.d > 0) {
				Object trObj = null;
				try {
					trObj = PageTransition.get(5, pto.t, pto.o, pto.d);
				} catch(PageTransition.UnsupportedTransitionException e) {
					addWarning(new LocalizedString.Basic("PDFExporter.Warning.UnsupportedTransitionWarning", pto.t.getLocalizedName()));
					// With a duration of 1500, the fallback gets Math.round(1.5), which is 2
					// seconds.
					trObj = new PdfTransition(17, Math.round(pto.d / 1000.0f));
				}
				if(null != trObj) {
					addWarning(new LocalizedString.Basic("PDFExporter.Warning.PageTransitionFullScreenOnly"));
					pdfContext.writer.setTransition((PdfTransition)trObj);
				}
			}
		}
	}
	
	/**
	 * File-based animations become embedded screen annotations. When a QuickTime file filter is
	 * present and accepts the file, the file is first converted to a mov unless the
	 * PDFExporter.reencodeVideo preference (default true) is off. Movies given by URL are not
	 * embedded, and only a warning is added.
	 */
	protected void exportAnimationMember(VisualAnimationMember animation,ExportContext context) throws Exception {
		VisualAnimationMember.Source source = animation.getSource();
		if (source instanceof VisualAnimationMember.SourceFile) {
			File file = ((VisualAnimationMember.SourceFile)source).getFile();
			if (VisualAnimationMember.CURRENT_QT_FILE_FILTER!=null&&VisualAnimationMember.CURRENT_QT_FILE_FILTER.accept(file)&&PreferenceManager.roaming.getBoolean("PDFExporter.reencodeVideo",true)) {
				file = QTUtils.convertVideo(file,"mov","pdfexport",null,PreferenceManager.roaming); 
			}
			exportScreenMember(animation,file,animation.isAutoplay(),context);
		}
		else if (source instanceof VisualAnimationMember.SourceURL) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.RemoteMovieNotSupported"));
		}
	}

	/**
	 * Embeds the file on every call, without the path cache, and takes the MIME type from the file
	 * before building the annotation.
	 */
	protected final void exportScreenMember(VisualMember animation,File f,boolean autoPlay,ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer,f.getAbsolutePath(),animation.getName(),null);
		String mimeType = MimeTypes.getMimeType(f);
		exportScreenMember(animation,fs,mimeType,autoPlay,context);
	}
	
	/**
	 * Numbers the Flash assets of this exporter instance in order, so their names within
	 * rich-media annotations are movie1.swf, movie2.swf and so on.
	 */
	int movieCtr = 1;
	
	/**
	 * Places a still of the member, centres a play icon over it, then adds a media annotation on
	 * the same rectangle. Flash content becomes a rich-media annotation with one asset, one
	 * configuration and one instance, and every other type becomes a screen annotation that plays
	 * fs. Media annotations are shown above page content, so an overlapped member gets a z-order
	 * warning.
	 */
	protected void exportScreenMember(VisualMember animation,PdfFileSpecification fs,String mimeType,boolean autoPlay,ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		exportMemberAsImage(animation,pdfContext);

		Rectangle bounds = computeBounds(animation.getBounds(),animation.getCanvas().getBounds(),pdfContext.doc.getPageSize());

		//draw a play icon centered over the member if it fits
		BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssPlay.png"));
		Image pdfOverlay = getITextImage(overlay, pdfContext);
		// The icon is drawn at its pixel size in points, and only when the rectangle is strictly
		// larger than it on both axes. For a 200 x 100 rectangle and a 32 x 32 icon, its
		// lower-left corner is at left + 84 and bottom + 34.
		if (bounds.getWidth()>overlay.getWidth()&&bounds.getHeight()>overlay.getHeight()) {
			pdfContext.canvas.addImage(pdfOverlay,
												pdfOverlay.getWidth(),
												0,
												0,
												pdfOverlay.getHeight(),
												bounds.getLeft()+bounds.getWidth()/2f-overlay.getWidth()/2,
												bounds.getBottom()+bounds.getHeight()/2f-overlay.getHeight()/2);
		}
		
		if ("application/x-shockwave-flash".equals(mimeType)) {
			RichMediaAnnotation richMedia = new RichMediaAnnotation(pdfContext.writer,bounds);
			PdfIndirectReference asset = richMedia.addAsset("movie"+(movieCtr++)+".swf",fs);
			RichMediaConfiguration configuration = new RichMediaConfiguration(RichMediaAnnotation.FLASH);
			RichMediaInstance instance = new RichMediaInstance(RichMediaAnnotation.FLASH);
			instance.setAsset(asset);
			configuration.addInstance(instance);
			PdfIndirectReference configurationRef = richMedia.addConfiguration(configuration);
			RichMediaActivation activation = new RichMediaActivation();
			activation.setConfiguration(configurationRef);
			richMedia.setActivation(activation);
			PdfAnnotation richMediaAnnotation = richMedia.createAnnotation();
			richMediaAnnotation.setFlags(4);
			pdfContext.writer.addAnnotation(richMediaAnnotation);
		}
		else {
			PdfAnnotation screen=PdfAnnotation.createScreen(pdfContext.writer,
					bounds,
					animation.getName(),
					fs,
					mimeType,
					autoPlay);
			screen.put(PdfName.RC,new PdfNumber(0));
			pdfContext.writer.addAnnotation(screen);
		}

		if (isOverlapped(animation,pdfContext)) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.MoviesAndZOrder"));
		}
	}

	/**
	 * Used when the content cannot be played inside the PDF: the member shows as a still with a
	 * play icon, and the whole rectangle triggers the given action, such as opening a URL.
	 */
	protected void exportScreenMember(VisualMember animation,PdfAction action,ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		exportMemberAsImage(animation,pdfContext);

		Rectangle bounds = computeBounds(animation.getBounds(),animation.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		BufferedImage overlay = ImageUtilities.createBufferedImage(PDFExporter.class.getResource("resources/ssPlay.png"));
		Image pdfOverlay = getITextImage(overlay, pdfContext);
		if (bounds.getWidth()>overlay.getWidth()&&bounds.getHeight()>overlay.getHeight()) {
			pdfContext.canvas.addImage(pdfOverlay,
												pdfOverlay.getWidth(),
												0,
												0,
												pdfOverlay.getHeight(),
												bounds.getLeft()+bounds.getWidth()/2f-overlay.getWidth()/2,
												bounds.getBottom()+bounds.getHeight()/2f-overlay.getHeight()/2);
		}

		if (action!=null) {
			pdfContext.canvas.setAction(action,bounds.getLeft(),bounds.getBottom(),bounds.getRight(),bounds.getTop());
		}
	}

	protected PdfAction getAction(PDFExportContext pdfContext, VisualComponent c) {
		return getAction(pdfContext, getLink(c));
	}
	
	/**
	 * Links to a canvas go to that page, with the page number one more than its index (the third
	 * canvas, index 2, is page 3) and a destination that fits the page. Web and e-mail links
	 * become URI actions. Any other type, including file links, yields null here, because files
	 * are handled by getAnnotation.
	 */
	protected PdfAction getAction(PDFExportContext pdfContext, Hyperlink link) {
		if (link==null) {
			return null;
		}
		
		if (link.isDelayActive()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
		}
		
		int type = link.getType();
		Object obj = link.getResolvedObject(pdfContext.current);
		if (obj instanceof VisualCanvas) {
			VisualCanvas linkedCanvas = (VisualCanvas)obj;
			int index = pdfContext.getPageIndex(linkedCanvas)+1;
			return PdfAction.gotoLocalPage(index,new PdfDestination(PdfDestination.FIT),pdfContext.writer);
		}
		else if (type==11) { //web link
			return new PdfAction(Links.formatHyperlink(obj.toString()));
		}
		else if (type==9) { //e-mail link
			return new PdfAction("mailto:"+obj.toString());
		}
		return null;
	}
	
	/**
	 * File links to a file that exists become file-attachment annotations, and the file is
	 * embedded through the path cache. rect may be null, as when text chunks ask for one, in which
	 * case the chunk's own area places it. Every other link type, and a missing file, gives null.
	 */
	protected PdfAnnotation getAnnotation(PDFExportContext pdfContext, Hyperlink link, Rectangle rect) throws IOException {
		if (link==null) {
			return null;
		}
		
		if (link.isDelayActive()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
		}

		int type = link.getType();
		if (type==7) { //file link
			File f = (File)link.getObject();
			if (f.exists()) {
				PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext,f,f.getName());
				return PdfAnnotation.createFileAttachment(pdfContext.writer,
						rect,
						MiscIO.getHumanReadableFileName(f),
						fs);
			}
		}
		return null;
	}

	/**
	 * Keyed by absolute path, so a file linked from several members or pages is embedded once. The
	 * name from the first request is kept for later requests.
	 */
	private PdfFileSpecification getEmbeddedFileSpecification(PDFExportContext pdfContext, File f, String name) throws IOException {
		String key = f.getAbsolutePath();
		if (pdfContext.embeddedFiles.containsKey(key)) {
			return (PdfFileSpecification)pdfContext.embeddedFiles.get(key);
		}
		PdfFileSpecification fs = PdfFileSpecification.fileEmbedded(pdfContext.writer,
				f.getAbsolutePath(),
				name,
				null);
		pdfContext.embeddedFiles.put(key,fs);
		return fs;
	}

	/**
	 * Draws the member into a transparent ARGB raster taken from ImageUtilities' pool; the caller
	 * must check it back in. The raster is the member's integer pixel bounds times the
	 * magnification, so a 100 x 50 member at magnification 2 gives a 200 x 100 image. The
	 * transform maps the member's bounds to the origin, and the mouse-mode hint selects which
	 * state is painted.
	 */
	protected BufferedImage renderButton(VisualMember member,PDFExportContext pdfContext, VisualMember.MouseState state) {
		Rectangle2D abstractR = member.getBounds();
		java.awt.Rectangle r = abstractR.getBounds();
		BufferedImage bi = ImageUtilities.checkoutImage(pdfContext.magnification*r.width,pdfContext.magnification*r.height,BufferedImage.TYPE_INT_ARGB,true);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(ImageUtilities.qualityHints);
		g.scale(pdfContext.magnification,pdfContext.magnification);
		g.transform(AffineTransformUtils.createTransform(new Rectangle2D.Double(abstractR.getX(),abstractR.getY(),abstractR.getWidth(),abstractR.getHeight()),
										new Rectangle2D.Double(0,0,r.width,r.height)));
		
		g.setRenderingHint(VisualComponent.KEY_MOUSE_MODE,state);
		member.paint(0,g,false,true,false);
		g.dispose();
		return bi;
	}

	/**
	 * Draws a component as vector graphics on the page. The transforms of enclosing members are
	 * applied first, so a nested component lands where it appears on screen.
	 */
	protected void paint(VisualComponent c,PDFExportContext pdfContext, boolean includeChildren, String name) {
		VisualCanvas page = c.getCanvas();
		Graphics2D g = getPdfGraphics2D(page,pdfContext);
		VisualComponent ancestor = c;
		while (ancestor.getParent() instanceof VisualMember) {
			ancestor = (VisualMember)ancestor.getParent();
			g.transform(((VisualMember)ancestor).getTransform());
		}
		c.paint(g,false,includeChildren);
		Hyperlink link = c.getLink();
		if (link!=null) {
			g.setRenderingHint(PdfGraphics2D.HyperLinkKey.KEY_INSTANCE, link);
			// the link covers the outline's bounds on the page (whose y axis points up)
			Rectangle2D r = g.getTransform().createTransformedShape(c.getOutline(true)).getBounds2D();
			float h = pdfContext.writer.getPageSize().getHeight();
			PdfAction action = getAction(pdfContext, link);
			if (action!=null) {
				// The graphics origin is the page's top-left corner with y down, while actions use
				// y up from the bottom. On a 600-point page, outline bounds from y 100 to 150
				// become an active area from 450 to 500.
				pdfContext.canvas.setAction(action,(float)r.getMinX(),h-(float)r.getMaxY(),(float)r.getMaxX(),h-(float)r.getMinY());
			}
		}
		g.dispose();
	}

	/**
	 * The graphics span the whole page. With the library's JPEG option on and quality 0.95, raster
	 * images drawn through it are stored as JPEG. The hints ask components to paint at full
	 * quality and to leave out editing controls.
	 */
	protected Graphics2D getPdfGraphics2D(VisualCanvas page,PDFExportContext pdfContext) {
		float canvasWidth = page.getWidth();
		float canvasHeight = page.getHeight();
		
		PdfContentByte cb = pdfContext.canvas;
		
		Rectangle pageSize = pdfContext.writer.getPageSize();
		Graphics2D g = cb.createGraphics(pageSize.getWidth(),pageSize.getHeight(),true,0.95f);
		
		g.setRenderingHints(ImageUtilities.qualityHints);
		
		g.setRenderingHint(VisualComponent.KEY_RESOLUTION,VisualComponent.VALUE_RESOLUTION_QUALITY);
		g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

		return g;
	}
	
	/**
	 * A scroll pane holds its text box as its first child. The pane supplies the frame, fill,
	 * border and scroll state, and the child supplies the text.
	 */
	@Override
	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws Exception {
		VisualTextBox vtb = (VisualTextBox)vsp.getChildAt(0);
		exportText(vtb,vsp,context);
	}
	
	@Override
	protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws Exception {
		Rectangle2D objectBounds = vtb.getBounds();
		Rectangle2D preferredBounds = TextRules.getPreferredBounds(vtb,objectBounds.getWidth(),false,0).getBounds();
		boolean rasterizeText = PreferenceManager.roaming.getBoolean("export.rasterizeText",false);
		boolean withinHeight = preferredBounds.getHeight() <= objectBounds.getHeight()+0.01; 
		boolean isSimpleFill = vtb.getFill() instanceof Color;
		boolean hasShadow = vtb.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive();
		if (rasterizeText || !withinHeight || !isSimpleFill || hasShadow) {
			exportMemberAsImage(vtb,(PDFExportContext)context);
		}
		else {
			exportText(vtb,null,context);
		}
	}
	
	/**
	 * Chooses among three renderings. Precise per-line placement is used when the
	 * PDFExporter.text.preciseLinePositioning preference is on (default true) and no scroll bar is
	 * needed. A scrollable rich-text form field is used when a scroll bar is needed. Otherwise one
	 * flowing column is used. A scroll bar counts as needed only when the pane shows a vertical
	 * scroll bar and the laid-out text is taller than the pane.
	 */
	private void exportText(VisualTextBox vtb,VisualScrollPaneTextBox scrollPane,ExportContext context) throws Exception {
		if (vtb.isUnused()) {
			return;
		}
		PDFExportContext pdfContext = (PDFExportContext)context;
		boolean useHyperlinkColorStates = true;
		
		Rectangle2D vtbR = vtb.getBounds();
		// Page rectangle of the text box alone. The precise path rebuilds it from these bounds.
		Rectangle rect = computeBounds(vtbR,vtb.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		
		boolean usePreciseLinePositioning = PreferenceManager.roaming.getBoolean("PDFExporter.text.preciseLinePositioning",true);

		FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(), 
																true, 
																true);
		float innerHeight = vtb.getTextBox().getHeight(dummyContext,vtb.getWidth());
		
		int fullHeight = scrollPane==null?vtb.getHeight():scrollPane.getHeight();
		boolean showingScrollbar = scrollPane==null?false:scrollPane.isVerticalScrollBarVisible();
		if (showingScrollbar) {
			showingScrollbar = innerHeight > fullHeight;
		}
		
		Rectangle2D memberBounds = scrollPane==null?vtb.getBounds():scrollPane.getBounds();
		Rectangle bounds = computeBounds(memberBounds,vtb.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		
		BackgroundFillable background = (BackgroundFillable)(scrollPane==null?vtb:scrollPane);
		if (background.isBackgroundFillActive() && background.getBackgroundFill()!=null) {
			// The fill and border are drawn onto the page before the text, so the text ends up on
			// top of them.
			Rectangle fillRect = new Rectangle(bounds);
			fillRect.setBackgroundColor(background.getBackgroundFill());
			pdfContext.canvas.rectangle(fillRect);
		}
		
		if (scrollPane!=null&&scrollPane.isStrokeActive()&&scrollPane.getStroke() instanceof BasicStroke&&scrollPane.getStrokePaint() instanceof Color) {
			float borderWidth = ((BasicStroke)scrollPane.getStroke()).getLineWidth();
			// The border rectangle grows by half the stroke width on each side, so that its
			// outline lies around the pane instead of over its content. A 4-point stroke moves
			// each edge 2 points out.
			Rectangle borderRect = new Rectangle(bounds.getLeft()-borderWidth/2f,
												bounds.getBottom()-borderWidth/2f,
												bounds.getRight()+borderWidth/2f,
												bounds.getTop()+borderWidth/2f);
			borderRect.setBorder(Rectangle.BOX);
			borderRect.setBorderColor((Color)scrollPane.getStrokePaint());
			borderRect.setBorderWidth(borderWidth);
			pdfContext.canvas.rectangle(borderRect);
		}
		
		if (usePreciseLinePositioning&&!showingScrollbar) {
			exportTextUsingPreciseLinePositioning(pdfContext,pdfContext.canvas,vtb,rect,innerHeight);
			return;
		}
		
		StyledTextBox stb = vtb.getTextBox();
		StyledTextAccumulator styledText = exportStyledTextBox(stb,pdfContext,useHyperlinkColorStates);
		if (styledText.phrase.getChunks().size()==0) {
			return;
		}
		
		// Links inside a scrolling field cannot be kept, so a warning is added for each link that
		// has a real type.
		if (showingScrollbar) {				
			Hyperlink[] links = stb.getLinks();
			for (int i=0;links!=null&&i<links.length;i++) {
				if (links[i].getType()!=Hyperlink.TYPE_NONE) {
					addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinksInScrollingText"));
				}
			}
			// The field's default size and colour come from the first chunk. Its rich value is the
			// XHTML built for the text, with line breaks removed and spaces before these tags
			// stripped, while setText gets the plain text.
			TextField text = new TextField(pdfContext.writer,bounds,"text"+vtb.getID());
			Chunk chunk = (Chunk)styledText.phrase.getChunks().get(0);
			text.setFontSize(chunk.getFont().getSize());
			text.setTextColor(chunk.getFont().getColor());
			text.setBackgroundColor(null);
			text.setOptions(37752833);
			String s = styledText.inner.toString();
			s = s.replaceAll("\n","");
			s = s.replaceAll("\r","");
			s = s.replaceAll(" +<body","<body");
			s = s.replaceAll(" +<p","<p");
			s = s.replaceAll(" +<span","<span");
			s = s.replaceAll(" +</p","</p");
			s = s.replaceAll(" +</body","</body");
			text.setText(styledText.xmlstr.toString());
			PdfFormField field = text.getTextField();
			field.put(PdfName.RV,new PdfString(s,PdfObject.TEXT_UNICODE));
			field.setHighlighting(PdfAnnotation.HIGHLIGHT_NONE);
			// The appearance is drawn by hand: clipped to the field, with a 2-point left padding
			// and a bottom far below the field, so the column never stops early and overflow is
			// clipped instead.
			PdfAppearance app = PdfAppearance.createAppearance(pdfContext.writer,bounds.getWidth(),bounds.getHeight());
			app.beginVariableText();
			app.saveState();
			app.rectangle(0,0,bounds.getWidth(),bounds.getHeight());
			app.clip();
			app.newPath();
			int padding = 2;
			exportTextUsingImpreciseLinePositioning(app,vtb,styledText.phrase,new Rectangle((float)padding,-20000f,bounds.getWidth(),bounds.getHeight()-padding),innerHeight);
			app.restoreState();
			app.endVariableText();
			field.setAppearance(PdfName.N,app);
			pdfContext.writer.addAnnotation(field);
		} else {
			// Without a scroll pane, the column is the box shrunk by its insets on each side.
			Insets insets = vtb.getInsets();
			memberBounds.setFrame(memberBounds.getMinX()+insets.left,
											memberBounds.getMinY()+insets.top,
											memberBounds.getWidth()-insets.left-insets.right,
											memberBounds.getHeight()-insets.top-insets.bottom);
			bounds = computeBounds(memberBounds,vtb.getCanvas().getBounds(),pdfContext.doc.getPageSize());
			exportTextUsingImpreciseLinePositioning(pdfContext.canvas,vtb,styledText.phrase,bounds,innerHeight);
			return;
		}
	}
	
	/**
	 * Flows the whole phrase into one column, so line breaks are chosen by the PDF library and can
	 * differ from the editor's. Left, centre and right are mapped to the library's values 0, 1 and
	 * 2, and any other alignment value falls back to 0, which is left.
	 */
	private void exportTextUsingImpreciseLinePositioning(PdfContentByte canvas,VisualTextBox vtb, Phrase phrase, Rectangle bounds, float innerHeight) throws DocumentException {
		float offset = 0;
		// An offset is applied only when the box is taller than its text. Bottom alignment pushes
		// the text down by the full slack and center alignment by half the slack; any other value
		// keeps it at the top.
		if (vtb.getHeight()>innerHeight) {
			if (vtb.getVerticalAlignment()==SwingConstants.BOTTOM) { //bottom
				// With a box 100 high and text 60 high, bottom alignment moves the text down 40
				// and centre alignment moves it down 20.
				offset = (vtb.getHeight()-innerHeight);					
			}
			else if (vtb.getVerticalAlignment()==SwingConstants.CENTER) { //centered
				offset = (vtb.getHeight()-innerHeight)/2f;					
			}
		}
		
		//this is an estimate
		float leadingMultiplier = 1.39354f;
		float leadingConstant = -1.56723f;
		
		//raise the top based on the font size of the first character
		AttributeSet attr = vtb.getAttributes(0);
		// Only the first character's size is read. At size 20 the top is raised by 20 × 1.39354 /
		// 5, about 5.57 points.
		Number fontSize = (Number)attr.getAttribute(BasicElement.FontSize);
		if (fontSize!=null) {
			float topAdjustment = (fontSize.floatValue()*leadingMultiplier)/5f;
			bounds.setTop(bounds.getTop()+topAdjustment);
		}

		ColumnText column = new ColumnText(canvas);
		int alignment=0;
		if (vtb.getAlignment() == 1) { //center
			alignment = 1;
		}
		else if (vtb.getAlignment() == 2) { //right
			alignment = 2;
		}

		column.setSimpleColumn(phrase,
				bounds.getLeft(),
				bounds.getBottom(),
				bounds.getRight(),
				bounds.getTop()-offset,
				18,
				alignment);
		// The library computes leading as the fixed part plus the multiplier times the largest
		// font size in the line. At size 20 that gives about -1.57 + 27.87 = 26.30 points.
		column.setLeading(leadingConstant,leadingMultiplier); //negative value - we don't want automatic leading
		column.go();
	}
	
	/**
	 * Places every line of the editor's own layout separately, at the x and y the Java layout gave
	 * it, so the PDF matches the screen's line breaks. The text bounds are clipped to an enclosing
	 * member's bounds, such as a scroll pane, before they are mapped to the page.
	 */
	private void exportTextUsingPreciseLinePositioning(PDFExportContext pdfContext,PdfContentByte canvas, VisualTextBox vtb, Rectangle bounds, float innerHeight) throws Exception {
		VisualMember parent = vtb.getParent() instanceof VisualMember?(VisualMember)vtb.getParent():null;
		Rectangle2D textBounds = vtb.getBounds();
		Rectangle2D parentBounds = parent==null?null:parent.getBounds();
		if (parentBounds!=null) {
			textBounds = textBounds.createIntersection(parentBounds);
		}
		bounds = computeBounds(textBounds,vtb.getCanvas().getBounds(),pdfContext.doc.getPageSize());
		
		float offset = 0;
		if (vtb.getHeight()>innerHeight) {
			if (vtb.getVerticalAlignment()==SwingConstants.BOTTOM) { //bottom
				offset = (vtb.getHeight()-innerHeight);					
			}
			else if (vtb.getVerticalAlignment()==SwingConstants.CENTER) { //centered
				offset = (vtb.getHeight()-innerHeight)/2f;					
			}
		}
		
		ColumnText column = new ColumnText(canvas);
		TextLine[] lines = vtb.getTextBox().getLayouts(TextBox.SelectionBehavior.IGNORE);
		float[][] pos = vtb.getTextBox().getLayoutPositions();
		column.setSimpleColumn(bounds.getLeft(),
								bounds.getBottom(),
								bounds.getRight(),
								bounds.getTop()-offset);
		column.setUseAscender(true);
		float textBoxTop = (float)vtb.getBounds().getMinY();
		float textBoxLeft = (float)vtb.getBounds().getMinX();
		FontRenderContext frc = new FontRenderContext(new AffineTransform(),true,true);
		// Each line is rebuilt as its own paragraph: any bullet or number prefix is followed by
		// the line's content, and every content character gets its attributes from the source
		// paragraph, shifted by the prefix length. Bullet attributes are removed so that
		// exportStyledTextBox does not add a second prefix.
		for (int line=0;line<lines.length;line++) {
			AttributedString prefix = lines[line].getPrefix() == null?null:lines[line].getPrefix().getAttributedString();
			AttributedString content = lines[line].getContent().getAttributedString();
			
			int prefixLength = prefix == null?0:lines[line].getPrefix().getLength();
			AttributedString entireText = prefix == null? 
											content: 
											MiscAWT.concatenate(prefix, content);
			Paragraph paragraph = new Paragraph(entireText);
			paragraph.addAttribute(BasicElement.BulletType, BasicElement.BULLET_TYPE_NONE,0,MiscAWT.getString(entireText).length());
			int startIndex = lines[line].getContent().getStartIndex();
			int length = lines[line].getContent().getCharacterCount();
			for (int i = 0; i < length; i ++) {
				SimpleAttributeSet attributes = new SimpleAttributeSet(vtb.getTextBox().getParagraph().getAttributes(i+startIndex));
				attributes.removeAttribute(BasicElement.BulletType);
				paragraph.setAttributes(attributes,i+prefixLength,i+prefixLength+1);
			}
			StyledTextAccumulator styledText = exportStyledTextBox(paragraph,pdfContext,true,0);
			Phrase phrase = styledText.phrase;
			
			//Last adjustment.  The java layout is off by a "gap" between the
			//ascent and the top of the caps.
	        if(PreferenceManager.roaming == null || PreferenceManager.roaming.getBoolean("PdfExporter.textGapOffset", true)) {
				// Measures how far the ascent line sits above the top of capital letters by laying
				// out a run of X's with the line's attributes. With an ascent of 18 and the X
				// outline's top at -14, the gap is 4, and the line moves 4 units down. When there
				// is no outline, or the result is not positive, nothing changes.
				float javaToPDFoffset = 0;
				Paragraph copy = new Paragraph(paragraph);
				String xs = new String();
				for(int k=0;k<paragraph.getLength();k++) {
					xs = "X"+xs;
				}
				copy.setText(xs);
				DetailedTextLayout dtl = new DetailedTextLayout(copy.createAttributedString(),frc,0,false);
				try {
					Rectangle2D r = MiscAWT.getBounds(dtl.getOutline(new AffineTransform()));
					javaToPDFoffset += dtl.getAscent()+r.getY();
				}catch(EmptyShapeException e) {}
				if(javaToPDFoffset > 0) {
					pos[line][1] += javaToPDFoffset;
				}
	        }
			
			// The line's distance below the box top is scaled and measured down from the mapped
			// top. A line at y 130 in a box whose top is at 100, at scale 0.5, gets its baseline
			// 15 points below the top. Its indent is scaled the same way from the box's left edge.
			float offsetFromTop = pos[line][1]-textBoxTop;
			// The same uniform scale as computeBounds is used here, the smaller of both ratios.
			float yscale = Math.min(pdfContext.doc.getPageSize().getWidth() / vtb.getCanvas().getWidth(),
									pdfContext.doc.getPageSize().getHeight() / vtb.getCanvas().getHeight());
			offsetFromTop*=yscale;
			float yline = bounds.getTop()-offsetFromTop;
			column.setYLine(yline);
			float indent = (pos[line][0]-textBoxLeft)*yscale;
			column.setIndent(indent);
			column.addText(phrase);
			column.go();
		}
	}
	
	private static PdfAppearance getTextAppearance(PdfWriter writer, TextField tf, Phrase phrase) throws IOException, DocumentException {
		Rectangle box = tf.getBox();
		PdfAppearance app = PdfAppearance.createAppearance(writer,box.getWidth(),box.getHeight());
        app.beginVariableText();
        app.saveState();
        app.rectangle(0,0,box.getWidth(),box.getHeight());
        app.clip();
        app.newPath();
        ColumnText ct=new ColumnText(null);
        ct.setCanvas(app);
        ct.setSimpleColumn(2, -20000, box.getWidth(), box.getHeight());
        ct.setLeading(phrase.getLeading());
        ct.setAlignment(tf.getAlignment());
        ct.setText(phrase);
        ct.go();
        app.restoreState();
        app.endVariableText();
		return app;
	}
	
	/**
	 * Collects three parallel results: the PDF phrase of styled chunks, an XHTML rich-text body
	 * written into inner through the stream writer, and xmlstr, the plain text that went into the
	 * spans.
	 */
	private static class StyledTextAccumulator {
		Phrase phrase = new Phrase();
		StringWriter inner = new StringWriter();
		XMLStreamWriter xml = StaxFactory.getStreamWriter(inner,"UTF-8");
		StringBuilder xmlstr = new StringBuilder();
		public StyledTextAccumulator() throws XMLStreamException {
		}
	}
	
	/**
	 * Spell checking is turned off and the paragraph's element structure collapsed before the
	 * elements are read, and spell checking is turned back on after export.
	 */
	private StyledTextAccumulator exportStyledTextBox(StyledTextBox stb,PDFExportContext pdfContext, boolean useHyperlinkColorStates) throws Exception {
		stb.shouldRunSpellcheck(false);
		stb.getParagraph().collapseDataStructure();
		StyledTextAccumulator returnValue =  exportStyledTextBox(stb.getParagraph(),pdfContext,useHyperlinkColorStates,stb.getAlignment());
		stb.shouldRunSpellcheck(true);
		return returnValue;
	}
	
	/**
	 * Walks the paragraph's elements and, for each one, appends a span per line to the XHTML and
	 * one styled chunk to the phrase. Line breaks close the current p and open a new one. Bullets
	 * and numbers are written into the text itself as prefixes, and numbering starts at 1 again
	 * whenever the bullet type changes between elements.
	 */
	private StyledTextAccumulator exportStyledTextBox(Paragraph paragraph,PDFExportContext pdfContext, boolean useHyperlinkColorStates, int alignment) throws Exception {
		
		ParagraphElement elements = (ParagraphElement)paragraph.getElement();  
		String text = paragraph.getText();
		int count = elements.getElementCount(); 
		
		StyledTextAccumulator acc = new StyledTextAccumulator();
		
		acc.xml.writeStartDocument("1.0");
		acc.xml.writeStartElement("body");
		acc.xml.writeDefaultNamespace(NS_DEFAULT);
		acc.xml.writeNamespace(NS_XFA_PREFIX,NS_XFA);
		acc.xml.writeAttribute(NS_XFA,"contentType","text/html");
		acc.xml.writeAttribute(NS_XFA,"APIVersion",Application.getApplicationName()+":"+Application.getApplicationVersion());
		acc.xml.writeAttribute(NS_XFA,"spec","2.0");
		acc.xml.writeStartElement("p");

		boolean isBulletChange = false;
		boolean isBeginningOfLine = true;
		Object currentBulletType = null;
		int currentBulletIndex = 1;
		
		for (int i=0;i<count;i++) {
			BasicElement e = (BasicElement)elements.getElement(i);
			SimpleAttributeSet attributes = (SimpleAttributeSet)e.getAttributes();			
			int startOffset = e.getStartOffset();
			int endOffset = e.getEndOffset();
			// Elements that start at or past the end of the text are skipped, and one that runs
			// past the end is cut at the end.
			if (startOffset<text.length()) {
				if (endOffset>text.length()) {
					endOffset=text.length();
				}

				Object bulletType = attributes.getAttribute(BasicElement.BulletType);
				if (bulletType==null) {
					bulletType = BasicElement.BULLET_TYPE_NONE;
				}
				if (bulletType!=currentBulletType) {
					currentBulletType=bulletType;
					isBulletChange=true;
					currentBulletIndex=1;
				}
				else {
					isBulletChange=false;
				}
				
				String originalChunkText = text.substring(startOffset,endOffset);
				StringBuilder realChunkText = new StringBuilder();
				// "a\nb\n" splits into "a", "b" and "", where the last piece marks that the
				// element ends a line.
				String[] chunkLines = originalChunkText.split("\r?\n",-1); //-1 means keep trailing empty strings

				//handle empty paragraphs
				if (chunkLines.length==0) {
					acc.xml.writeEndElement();
					acc.xml.writeStartElement("p");
				}
				
				for (int j=0;j<chunkLines.length;j++) {
					String chunkLine = chunkLines[j];
					String prefix = "";
					boolean addBullet=true;
					boolean endOfLine=false;
					
					// A bullet goes on a piece only at the start of a line. A non-empty first
					// piece that begins a new bullet type in the middle of a line is first pushed
					// onto its own line with a newline.
					if (j==0) { //first
						if (isBulletChange && !isBeginningOfLine && chunkLine.length()>0) {
							prefix = "\n";
							isBeginningOfLine=true;
						}
						addBullet = isBeginningOfLine;
					}
					if (j+1<chunkLines.length) { //not last
						endOfLine=true;
					}
					else if (chunkLine.length()==0) { //last but an exception
						addBullet=false;
						isBeginningOfLine=true;
					}
					else { //last
						addBullet=true;
						isBeginningOfLine=false;
					}
					
					if (addBullet) {
						if (BasicElement.BULLET_TYPE_PLAIN.equals(currentBulletType)) {
							prefix = prefix+"\u2022 "; //&bull;
						}
						else if (BasicElement.BULLET_TYPE_NUMBER.equals(currentBulletType)) {
							prefix = prefix+currentBulletIndex+". ";
							currentBulletIndex++;
						}
					}

					chunkLine = prefix+chunkLine;
					
					acc.xml.writeStartElement("span");
					// The first call writes only the CSS style onto the span; the second, after
					// the loop, styles the chunk and writes no XML.
					addChunkAttributes(pdfContext,acc,null,attributes,useHyperlinkColorStates,true,alignment); //adds css
					
					acc.xml.writeCharacters(chunkLine);
					acc.xmlstr.append(chunkLine);
					
					realChunkText.append(chunkLine);
					if (endOfLine) {
						realChunkText.append("\n");
					}
					acc.xml.writeEndElement();
					
					if (endOfLine) {
						acc.xml.writeEndElement();
						acc.xml.writeStartElement("p");
					}
				}
				
				Chunk c = new Chunk(realChunkText.toString());
				addChunkAttributes(pdfContext,acc,c,attributes,useHyperlinkColorStates,false,alignment);
				
				Hyperlink link = (Hyperlink)e.getAttribute(BasicElement.Hyperlink);
				PdfAnnotation annotation = getAnnotation(pdfContext,link,null);
				if (annotation!=null) {
					// A file-link annotation is given a 1 x 1 empty appearance and attached to the
					// chunk, so it takes the chunk's area and adds nothing visible.
					PdfTemplate appearance = PdfTemplate.createTemplate(pdfContext.writer,1,1);
					annotation.setAppearance(PdfName.N,appearance);
					c.setAnnotation(annotation);
				}

				acc.phrase.add(c);
			}
		}
		acc.xml.writeEndElement();
		
		acc.xml.writeEndElement();
		acc.xml.writeEndDocument();
		acc.xml.close();
		return acc;
	}
	
	/**
	 * Turns one attribute set into a PDF font, colour, underline, text rise and action on the
	 * chunk (when one is given), and into CSS on the open span (when addStyle is set). Superscript
	 * is checked after subscript, so it wins when both are set.
	 */
	private void addChunkAttributes(PDFExportContext pdfContext, StyledTextAccumulator acc, Chunk chunk, SimpleAttributeSet e, boolean useHyperlinkColorStates, boolean addStyle, int alignment) throws IOException, Exception {
		Font javaFont = BasicElement.getFont(e);
		float sizeMultiplier =.975f;
		float dyFraction = 0;
		Object obj = e.getAttribute(BasicElement.Subscript);
		if (Boolean.TRUE.equals(obj)) {
			sizeMultiplier = BasicElement.SUBSCRIPT_SIZE_MULTIPLIER;
			dyFraction = -BasicElement.SUBSCRIPT_DY_FRACTION;
		}
		obj = e.getAttribute(BasicElement.Superscript);
		if (Boolean.TRUE.equals(obj)) {
			sizeMultiplier = BasicElement.SUPERSCRIPT_SIZE_MULTIPLIER;
			dyFraction = -BasicElement.SUPERSCRIPT_DY_FRACTION;
		}
		int fontSize = 12;
		obj = e.getAttribute(BasicElement.FontSize);
		if (obj!=null) {
			// Sizes are scaled by the multiplier and rounded to whole points: 13 becomes 12.675 +
			// 0.5, giving 13, and 40 becomes 39.5, giving 39. With no size attribute the default
			// of 12 is used unscaled.
			fontSize = (int)(((Number)obj).floatValue()*sizeMultiplier+0.5f);
		}
		if (chunk!=null&&dyFraction!=0) {
			chunk.setTextRise(fontSize*dyFraction);
		}
		
		boolean bold = false;
		obj = e.getAttribute(BasicElement.Bold);
		if (obj!=null&&(Boolean)obj) {
			bold = true;
		}
		boolean italic = false;
		obj = e.getAttribute(BasicElement.Italic);
		if (obj!=null&&(Boolean)obj) {
			italic = true;
		}
		Color foregroundColor = Color.black;
		obj = e.getAttribute(BasicElement.Foreground);
		if (obj instanceof Color) {
			foregroundColor =(Color) obj;
		}
		boolean underline = false;
		obj = e.getAttribute(BasicElement.Underline);
		if (obj!=null&&(Boolean)obj) {
			underline = true;
		}
		
		com.lowagie.text.Font pdfFont = null;
		try {
			// Fonts are first looked up embedded with the Identity-H encoding, so any character
			// can be shown. If that fails, the same family is looked up unembedded with Cp1252,
			// and after that the library's default base font is used.
			pdfFont = FontFactory.getFont(javaFont.getFamily(),BaseFont.IDENTITY_H,true);
		}
		catch (Exception ex) {
			ErrorManager.println(ex);
			pdfFont=null;
		}
		
		//fall back to a non-embedded Cp1252 font
		if (pdfFont == null) {
			try {
				pdfFont = FontFactory.getFont(javaFont.getFamily(),BaseFont.CP1252,false);
			}
			catch (Exception ex) {
				ErrorManager.println(ex);
				pdfFont=null;
			}
		}
		
		if (pdfFont==null) {
			pdfFont = new com.lowagie.text.Font(BaseFont.createFont());
		}
			
		float pdfFontSize = fontSize;

		int pdfStyle=0;
		if(bold) {
			pdfStyle |= com.lowagie.text.Font.BOLD;
		}
		if(italic) {
			pdfStyle |= com.lowagie.text.Font.ITALIC;
		}
		
		Color pdfColor = foregroundColor;
		
		Hyperlink link = (Hyperlink)e.getAttribute(BasicElement.Hyperlink);
		if (link!=null&&link.isDelayActive()) {
			addWarning(new LocalizedString.Basic("PDFExporter.Warning.LinkDelays"));
		}
		
		// Text with a real link is drawn in the link's colour, or in blue when the link has none,
		// and is underlined when the link asks for it.
		if (useHyperlinkColorStates&&link!=null&&link.getType()!=Hyperlink.TYPE_NONE) {
			if (link.isUnderline()) {
				underline=true;
			}
			if (link.getColor()!=null) {
				pdfColor = link.getColor();
			}
			else {
				pdfColor = Color.blue;
			}
		}
		
		PdfAction action = getAction(pdfContext, link);
		if (chunk!=null&&action!=null) {
			chunk.setAction(action);
		}
			
		pdfFont.setColor(pdfColor);
		pdfFont.setSize(pdfFontSize);
		pdfFont.setStyle(pdfStyle);
				
		if (chunk!=null) {
			chunk.setFont(pdfFont);
	
			if (underline) {
				// Thickness and offset are multiples of the font size: at 24 points the line is 1
				// point thick and 2.4 points below the baseline.
				chunk.setUnderline(pdfColor,0,0.04166667f,0,-0.1f,PdfContentByte.LINE_CAP_BUTT);
			}
		}
		String style = "";
		style+="font-size:"+pdfFontSize+"pt;";
		if (bold) {
			style+="font-weight:bold;";
		}
		if (italic) {
			style+="font-style:italic;";
		}
		style+="font-family:"+(pdfFont.getFamilyname())+";";
		style+="color:#"+MiscAWT.RGBtoHex(foregroundColor)+";";
		if (underline) {
			style+="text-decoration:underline;";
		}
		if (alignment==1) { //center
			style+="text-align:center;";
		}
		else if (alignment==2) { //right
			style+="text-align:right;";
		}
		
		if (style.endsWith(" ")) {
			style = style.substring(0,style.length()-1);
		}
		if (addStyle) {
			acc.xml.writeAttribute("style",style);
		}
	}

	/**
	 * Maps canvas coordinates to page coordinates with one uniform scale, the smaller of the width
	 * and height ratios, and flips y so the result is measured up from the page bottom. For an 800
	 * x 600 canvas on a 400 x 400 page the scale is 0.5, and a member at (100, 100) of size 200 x
	 * 100 maps to (50, 300) to (150, 350).
	 */
	private Rectangle computeBounds(Rectangle2D objectBounds, Rectangle2D canvasBounds, com.lowagie.text.Rectangle pageBounds) {
		double xscale = pageBounds.getWidth()/canvasBounds.getWidth();
		double yscale = pageBounds.getHeight()/canvasBounds.getHeight();
		double scale = Math.min(xscale,yscale);
		double llx = objectBounds.getMinX()*scale;
		double lly = pageBounds.getHeight()-objectBounds.getMaxY()*scale;
		double urx = objectBounds.getMaxX()*scale;
		double ury = pageBounds.getHeight()-objectBounds.getY()*scale;
		return new Rectangle((float)llx,(float)lly,(float)urx,(float)ury);
	}
	
	/**
	 * Returns null for a null image. The opacity is rounded down to a multiple of 1/255: an alpha
	 * of 0.5 gives 127/255, about 0.498. The image is drawn at its own size from the appearance's
	 * origin.
	 */
	private PdfAppearance createAppearance(Image bi, float alpha, PDFExportContext pdfContext) throws IOException, DocumentException {
		if (bi==null) {
			return null;
		}
		PdfAppearance appearance = pdfContext.canvas.createAppearance(bi.getWidth(), bi.getHeight());
		int x=0;
		int y=0;
        PdfGState gState = new PdfGState();
        gState.setFillOpacity((int)(255f*alpha)/255f);
        appearance.setGState(gState);
        appearance.addImage(bi, bi.getWidth(), 0, 0, bi.getHeight(), x, y);
		return appearance;
	}
	
	@Override
	protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
		PDFExportContext pdfContext = (PDFExportContext)context;
		Rectangle bounds = computeBounds(netcast.getBounds(),netcast.getCanvas().getBounds(),pdfContext.doc.getPageSize());

		if (netcast.isBackgroundFillActive()) {
			bounds.setBackgroundColor(netcast.getBackgroundFill());
		}
		bounds.setBorderColor(Color.BLACK);
		bounds.setBorderWidth(1f);
		bounds.setBorder(Rectangle.BOX);

		pdfContext.canvas.rectangle(bounds);

		//single text box listing all episodes
		DocumentNode[] episodes = netcast.getChannel().getChildArray();
		Phrase p = new Phrase();
		for (int i=0;i<episodes.length;i++) {
			VisualNetcastEpisode episode = (VisualNetcastEpisode)episodes[i];
			PdfFileSpecification fs = getEmbeddedFileSpecification(pdfContext,episode.getFile(),episode.getOriginalFileName());
			pdfContext.writer.addFileAttachment(fs);
			
			StyledTextBox stb = episode.getTextBox();
			// Episode texts are joined into one phrase, with two newlines in the episode's font
			// after each, which leaves a blank line between episodes.
			StyledTextAccumulator acc = exportStyledTextBox(stb,pdfContext,false);
			p.add(acc.phrase);
			p.add(new Chunk("\n",acc.phrase.getFont())); //add a newline with same attributes
			p.add(new Chunk("\n",acc.phrase.getFont())); //one more above and below
		}
		
		if (p.getChunks().size()>0) {
	        TextField text = new TextField(pdfContext.writer,bounds,"netcast"+netcast.getID());
	        Chunk chunk=(Chunk)p.getChunks().get(0);
	        text.setFont(chunk.getFont().getBaseFont());
	        text.setFontSize(chunk.getFont().getSize());
	        text.setTextColor(chunk.getFont().getColor());
	        text.setBackgroundColor(null);
	        text.setOptions(37752833);
	        text.setText(p.getContent());
	        PdfFormField field = text.getTextField();
	        // The field takes its font, size and colour from the first chunk. Clicking it runs a
	        // viewer script that shows or hides the attachments panel, where the episode files are
	        // listed.
	        field.setAction(PdfAction.javaScript("app.execMenuItem('ShowHideFileAttachment');",pdfContext.writer));
			field.setHighlighting(PdfAnnotation.HIGHLIGHT_NONE);
	        pdfContext.writer.addAnnotation(field);	        
	        
	        addWarning(new LocalizedString.Basic("Exporter.Warning.PodcastNoRSS"));
		}
	}
	
	@Override
	protected void exportTable(VisualTable table,ExportContext context) throws Exception {
		// Drawn from the bottom up: table fill and outer border, then cell backgrounds, then cell
		// borders, then each cell's content through the normal export path, so content sits on
		// top.
		PDFExportContext pdfContext = (PDFExportContext)context;
		Rectangle2D canvasBounds = table.getCanvas().getBounds();
		com.lowagie.text.Rectangle pageBounds = pdfContext.doc.getPageSize();
		Rectangle tableBounds = computeBounds(table.getBounds(),canvasBounds,pageBounds);

		//first do fill and stroke
		if (table.isFillActive()) {
			tableBounds.setBackgroundColor((Color)table.getFill());
		}
		if (table.isStrokeActive()) {
			tableBounds.setBorderColor((Color)table.getStrokePaint());
			tableBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
			tableBounds.setBorder(Rectangle.BOX);
		}
		pdfContext.canvas.rectangle(tableBounds);

		//then do cell fill
		for (int i=0;i<table.getChildCount();i++) {
			VisualMember cellMember = (VisualMember)table.getChildAt(i);
			Color cellColor = (Color)cellMember.getValue("cell background");
			if (cellColor!=null) {
				Rectangle2D cellBounds = table.getMemberCellBounds(cellMember,true);
				Rectangle pdfCellBounds = computeBounds(cellBounds,canvasBounds,pageBounds);
				pdfCellBounds.setBackgroundColor(cellColor);
				pdfContext.canvas.rectangle(pdfCellBounds);
			}
		}
		//then do cell stroke
		if (table.isStrokeActive()) {
			for (int i=0;i<table.getChildCount();i++) {
				VisualMember cellMember = (VisualMember)table.getChildAt(i);
				Rectangle2D cellBounds = table.getMemberCellBounds(cellMember,true);
				Rectangle pdfCellBounds = computeBounds(cellBounds,canvasBounds,pageBounds);
				pdfCellBounds.setBorderColor((Color)table.getStrokePaint());
				pdfCellBounds.setBorderWidth(table.getStrokeWidth(table.getStroke()));
				pdfCellBounds.setBorder(Rectangle.BOX);
				pdfContext.canvas.rectangle(pdfCellBounds);				
			}
		}
		
		//then do contents
		for (int i=0;i<table.getChildCount();i++) {
			export((VisualMember)table.getChildAt(i),context);			
		}
	}
	
	@Override
	protected void exportSWFMember(VisualSWFMember swfMember,ExportContext context) throws Exception {
		// SWF members are embedded from their source file and set to play automatically.
		exportScreenMember(swfMember,swfMember.getSourceFile(),true,context);
	}
	
	@Override
	protected void exportWebBrowserMember(VisualWebBrowserMember wbm,ExportContext context) throws Exception {
		// An iframe whose content type is QuickTime, MPEG or Flash plays its URL in a media
		// annotation. Failing that, the alternative URL is tried with its own type, and otherwise
		// the member becomes a still image that opens the URL. Types are matched exactly against
		// the three listed.
		PDFExportContext pdfContext = (PDFExportContext)context;
		if (wbm instanceof VisualIFrameMember) {
			VisualIFrameMember vif = (VisualIFrameMember)wbm;
			String url = vif.getURL(); 
			String mimeType = vif.getMimeType(); 
			String alternativeURL = vif.getAlternativeURL();
			String alternativeMimeType = null;
			if (alternativeURL!=null) {
				// Query parameters are removed before the type is guessed from the name, so
				// "clip.mov?t=1" is looked up as "clip.mov".
				String t = alternativeURL.contains("?") ?
							alternativeURL.substring(0,alternativeURL.indexOf("?")):
							alternativeURL; //strip URL params
				alternativeMimeType = alternativeURL==null?null:MimeTypes.getMimeType(t); 
			}
			Set<String> supportedScreenAnnotations = new HashSet<String>();
			supportedScreenAnnotations.add("video/quicktime");
			supportedScreenAnnotations.add("video/mpeg");
			supportedScreenAnnotations.add("application/x-shockwave-flash");
			boolean useScreenAnnotation = supportedScreenAnnotations.contains(mimeType); 
			boolean useAltScreenAnnotation = supportedScreenAnnotations.contains(alternativeMimeType); 
			if (useScreenAnnotation) {
				PdfFileSpecification fs = PdfFileSpecification.url(pdfContext.writer,url);
				exportScreenMember(wbm,fs,mimeType,true,context);
			}
			else if (useAltScreenAnnotation) {
				PdfFileSpecification fs = PdfFileSpecification.url(pdfContext.writer,alternativeURL);
				exportScreenMember(wbm,fs,alternativeMimeType,true,context);
			}
			else {
				PdfAction linkAction = new PdfAction(url);
				exportScreenMember(wbm,linkAction,context);
			}
			return;
		}
		else if (wbm instanceof VisualWebBrowserMember.ExternalSWFContentMember) {
			// External SWF content is referenced by URL, not embedded, and is set to autoplay.
			VisualWebBrowserMember.ExternalSWFContentMember e = (VisualWebBrowserMember.ExternalSWFContentMember)wbm;
			String url = e.getSWFURL(); 
			PdfFileSpecification fs = PdfFileSpecification.url(pdfContext.writer,url);
			exportScreenMember(wbm,fs,MimeTypes.getMimeTypeForFileType("swf"),true,context);
			return;
		}
		// Every other browser member is handled by the base exporter.
		super.exportWebBrowserMember(wbm,context);
	}
	
}
