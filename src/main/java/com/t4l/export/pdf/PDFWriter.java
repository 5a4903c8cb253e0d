package com.t4l.export.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FileWriterDestination;
import com.t4l.io.NullResourceManager;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the pages of a document as one PDF file (through PDFExporter), one PDF page per page,
 * each the size of its page.
 */
public class PDFWriter extends AbstractExportWriter {

	/**
	 * Members that are drawn as images (such as buttons) are drawn at twice the page's
	 * resolution, so they stay sharp when the PDF is zoomed or printed.
	 */
	private static final int MAGNIFICATION = 2;

	private final FileWriterDestination destination;
	private final VisualCanvasSlideShowSettings settings;
	private PDFExporter exporter;
	private PDFExporter.PDFExportContext context;

	public PDFWriter(FileWriterDestination destination, ExportableFilter filter, VisualCanvasSlideShowSettings settings) {
		this.destination = destination;
		this.settings = settings;
		setFilter(filter);
	}

	@Override
	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] content, TaskDescription task) throws Exception {
		// A missing task is replaced, so later steps need no null check.
		if (task == null) task = new TaskDescription();
		taskDescription = task;
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		// Only canvases become pages; other content is ignored. With no canvases, false is
		// returned before the destination opens.
		for (Exportable e : content) {
			if (e instanceof VisualCanvas) list.add((VisualCanvas) e);
		}
		VisualCanvas[] canvases = list.toArray(new VisualCanvas[list.size()]);
		if (canvases.length == 0) return false;

		TaskDescription.SubTaskDescription subtask = task.createSubTask();
		subtask.setMaximum(canvases.length);
		subtask.setIndeterminate(false);
		subtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));
		destination.open();
		try {
			// Zero margins. The first page gets its size here because the document is not open
			// yet.
			Document doc = new Document(getPageSize(canvases[0]), 0, 0, 0, 0);
			PdfWriter writer = PdfWriter.getInstance(doc, destination.getOutputStream());
			doc.open();
			exporter = new PDFExporter(settings);
			exporter.setFilter(getFilter());
			context = new PDFExporter.PDFExportContext(doc, writer, MAGNIFICATION, task, background, foreground, canvases);
			for (int i = 0; i < canvases.length; i++) {
				task.checkCancellation();
				subtask.setProgress(i);
				// The size must be set before newPage, which starts a page of the size last set.
				if (i > 0) {
					doc.setPageSize(getPageSize(canvases[i]));
					doc.newPage();
				}
				// a page that draws nothing is still a page
				writer.setPageEmpty(false);
				// The direct content is fetched again for each page and handed to the exporter
				// through the context.
				context.canvas = writer.getDirectContent();
				exporter.export(canvases[i], context);
			}
			// Warnings and errors are collected once, after all pages are drawn.
			addWarnings(exporter.getWarnings());
			exporter.processErrors(this);
			// Finishes the PDF while the destination is still open, before the finally block
			// closes it.
			flushResources();
		} finally {
			// Runs on cancellation and on failure too, so the file is always closed.
			subtask.finish();
			destination.close();
		}
		return true;
	}

	private static Rectangle getPageSize(VisualCanvas canvas) {
		return new Rectangle(canvas.getWidth(), canvas.getHeight());
	}

	/** SitePublisher only writes through a writer whose destination is ready, as for the other writers. */
	@Override
	public boolean isWriting() {
		return destination.isInitialized();
	}

	/** Closes the PDF document, which writes what is left of it. */
	@Override
	protected void flushResources() throws Exception {
		if (context != null) {
			exporter.finish(context);
			// Cleared so that a second call does not finish the document twice.
			context = null;
		}
	}

	@Override
	public URL getIndexURL() {
		return destination.getIndexURL();
	}

	/** Everything (images, sounds, movies) is embedded in the PDF, so no resource files are kept. */
	@Override
	protected ResourceManager createResourceManager() {
		return new NullResourceManager();
	}
}
