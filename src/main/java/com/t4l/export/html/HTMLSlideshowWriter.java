/*
 * Writes an HTML slideshow into a destination folder: the constructor registers an index page
 * built from a bundled template plus control images and scripts, and write turns each exported
 * object into a JavaScript page entry. The entries collected in allPages become the pages array of
 * scripts/project_content.js, alongside page size, scale style, looping, background sound and
 * control settings. After the resources are flushed, the list of written files is saved to
 * resources/site_files.map and each key left in previousFiles is deleted from the destination.
 * Progress and cancellation go through the optional TaskDescription.
 */
package com.t4l.export.html;

import com.t4l.UserCancelledException;
import com.t4l.export.Exportable;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.html.HTMLExporter.HTMLExportContext;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.io.location.IOLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class HTMLSlideshowWriter extends AbstractHTMLSlideshowWriter {

	/**
	 * These hold the size of the most recently exported canvas after scaling; pageScaleStyle stays
	 * -1 until the first canvas sets it.
	 */
	int pageWidth = -1;
	int pageHeight = -1;
	int pageScaleStyle = -1;
	Dimension customSize;

	Vector<String> allPages = new Vector<String>();

	public HTMLSlideshowWriter(FolderWriterDestination destination,
			VisualCanvasSlideShowSettings vcsss) throws IOException {
		super(destination, vcsss);

		ResourceWriter resourceWriter = new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				try {
					InputStream fis = AbstractHTMLWriter.class
							.getResourceAsStream("resources/slideshow/index.html");
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					OutputStreamWriter writer = new OutputStreamWriter(out);

					String projectName = settings.getHtmlTitlePageText();
					if (projectName == null)
						projectName = "Pixie Slideshow";

					// Without preferred dimensions the page fills the window; with them, e.g.
					// 800x600, the placeholders become "800px" and "600px".
					String projectWidth = "100%";
					String projectHeight = "100%";
					// use the preferred dimensions/size for the HTML slideshow when set
					if (settings.getDimensions() != null) {
						Dimension d = settings.getDimensions();
						projectWidth = d.width + "px";
						projectHeight = d.height + "px";
					}

					String str;
					// Any template line may hold any of the three placeholders and is written back
					// with a CRLF ending.
					while ((str = reader.readLine()) != null) {
						if (str.indexOf("[PIXIE_SLIDESHOW]") != -1) {
							str = MiscIO.replaceText(str, "[PIXIE_SLIDESHOW]", projectName);
						}

						if (str.indexOf("[PROJECT_WIDTH]") != -1) {
							str = MiscIO.replaceText(str, "[PROJECT_WIDTH]", projectWidth);
						}

						if (str.indexOf("[PROJECT_HEIGHT]") != -1) {
							str = MiscIO.replaceText(str, "[PROJECT_HEIGHT]", projectHeight);
						}

						writer.write(str);
						writer.write("\r\n");
					}

					writer.flush();
					writer.close();
					reader.close();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public boolean isComparable() {
				return true;
			}
		};
		// The index goes through rm.addResource, so its name is filtered like any other resource.
		rm.addResource("index.html", resourceWriter);

		this.addResource("ctrlnext.png");
		this.addResource("ctrlpause.png");
		this.addResource("ctrlplay.png");
		this.addResource("ctrlprevious.png");
		this.addResource("scripts/javascript.js");
		this.addResource("scripts/page_control.js");
		customSize = settings.getDimensions();
	}

	public boolean write(VisualCanvas background, VisualCanvas foreground,
			Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception {
		this.taskDescription = taskDescription;
		if (taskDescription != null) {
			taskDescription.setMaximum(exportedObjects.length);
			taskDescription.setIndeterminate(false);
			taskDescription.setNote(Strings.Get("HTMLWriter.Step1"));
		}

		destination.open();
		readOldFiles(destination, "resources/site_files.map");

		// make directories
		destination.mkdir();
		destination.mkdir("resources");
		destination.mkdir("images");
		destination.mkdir("scripts");

		if (destination.getIndexURL() == null) {
			destination.setIndexResourceName("index.html");
		}

		// Cancellation is checked once per object, before its export starts.
		for (int index = 0; index < exportedObjects.length; index++) {
			if (taskDescription != null) {
				if (taskDescription.isFinished()) {
					throw new UserCancelledException();
				}

				taskDescription.setProgress(index);
			}

			String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[index]);

			if (destination.getIndexURL() == null)
				destination.setIndexResourceName(filename);

			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);

			// The style and script collectors are shared across pages and reset so each entry
			// holds only its own rules.
			style.reset();
			javaScript.reset();

			VisualCanvas currentCanvas = null;

			if (exportedObjects[index] instanceof VisualCanvas) {
				currentCanvas = ((VisualCanvas) exportedObjects[index]);
				pageWidth = currentCanvas.getWidth();
				pageHeight = currentCanvas.getHeight();

				// Scale style is taken once, from the first canvas: "scale.to.fit" (also the
				// default) gives 2, "scale.to.width" gives 1, anything else 0.
				if (pageScaleStyle == -1) {
					VisualCanvasGroup vcg = currentCanvas.getCanvasGroup();
					String scaleType = vcg == null ? null : (String) vcg
							.getValue("html.canvas.scale");

					if (scaleType == null) {
						scaleType = "scale.to.fit";
					}

					if (scaleType.equals("scale.to.fit"))
						pageScaleStyle = 2;
					else if (scaleType.equals("scale.to.width"))
						pageScaleStyle = 1;
					else
						pageScaleStyle = 0;
				}
			}

			String baseURL = destination.getBaseURL() == null ? null : destination
					.getBaseURL().toURI().toString();
			String urlExtension = StringUtils.defaultString(destination.getURLExtension());

			HTMLExportContext context = new HTMLExportContext(html, "", rm, style,
					javaScript, baseURL, urlExtension, currentCanvas, background,
					foreground, customSize);
			Dimension exportSize = settings.getDimensions();
			// One uniform scale fits the page inside the export size, e.g. 1024x768 into 800x600
			// gives min(0.78125, 0.78125) = 0.78125; the int fields below then hold the truncated
			// scaled size.
			if (exportSize != null) {
				double scale = Math.min(exportSize.getWidth() / pageWidth,
						exportSize.getHeight() / pageHeight);
				context.scaleX = scale;
				context.scaleY = scale;
			}

			pageWidth *= context.scaleX;
			pageHeight *= context.scaleY;

			HTMLSlideshowExporter exporter = new HTMLSlideshowExporter();
			if (settings.isHideStudentName())
				exporter.setFilter(new HideStudentNameFilter());

			// if we find more than one page and page transitions are enabled, let the user
			// know they won't work
			if (index == 1 && !settings.getTransitionName().equals(DefaultTransitions.NoTransition))
				this.addWarning(new LocalizedString.Basic(
						"HTMLExportSlideshow.Warning.PageTransitions"));

			exporter.export(exportedObjects[index], context);
			this.addWarnings(exporter.getWarnings());
			exporter.processErrors(this);

			// Each entry reads width,height,'html',styles,'sound',timing, with the sound slot left
			// empty when the page has none.
			StringBuffer page = new StringBuffer();

			html.flush();

			String h = htmlString.toString().trim();

			h = cleanHTML(h);

			page.append(pageWidth);
			page.append(",");
			page.append(pageHeight);
			page.append(",");
			page.append("'");
			page.append(h.trim());
			page.append("'");
			page.append(",");
			style.setScale(Math.min(context.scaleX, context.scaleY));
			page.append(StyleSheetManager.convertToJSArray(style.toString()));
			page.append(",");

			if (exporter.pageSound != null) {
				page.append("'");
				page.append(exporter.pageSound);
				page.append("'");
			}

			page.append(",");

			// Timing is the longer of autoAdvanceTiming and the sound length in milliseconds; a
			// fresh exporter per page means no sound leaves soundDuration at -1, giving -1000, so
			// the timing wins. Example: 3000 against a 4.5 s sound gives 4500.
			if (autoAdvanceTiming >= 0) {
				// use the longer of the auto advance timing and the sound duration
				long sdMillis = (long) (exporter.soundDuration * 1000);
				if (autoAdvanceTiming > sdMillis) {
					page.append(((int) autoAdvanceTiming) + "");
				} else {
					page.append(((int) sdMillis) + "");
				}
			} else {
				// no auto advancing
				page.append("null");
			}

			allPages.add(page.toString());
		}

		OutputStream fileOut = destination.getOutputStream("scripts/project_content.js");
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));

		writer.write("<!--\n");
		writer.write("//Example Software, Inc.\n");
		writer.write("//www.vendor.example\n\n");
		// These globals take pageWidth and pageHeight from the last exported page.
		writer.write("var pageWidth = " + pageWidth + ";\n");
		writer.write("var pageHeight = " + pageHeight + ";\n");
		writer.write("var pageScaleStyle = " + pageScaleStyle + ";\n");
		writer.write("var projectLooping = " + projectLooping + ";\n");
		writer.write("var pages = [");

		for (int i = 0; i < allPages.size(); i++) {
			if (i > 0)
				writer.write(",");

			writer.write("[");
			writer.write(allPages.get(i));
			writer.write("]");
		}

		writer.write("];\n");

		if (backgroundSound != null)
			writer.write("var backgroundSound = '" + backgroundSound + "';\n");
		else
			writer.write("var backgroundSound = null;\n");

		writer.write("var autohideControls = " + autohideControls + ";\n\n");

		writer.close();
		fileOut.close();

		// Resources are flushed only after the page script has been written.
		flushResources();

		if (taskDescription != null) {
			taskDescription.setMaximum(exportedObjects.length);
			taskDescription.setNote(Strings.Get("HTMLWriter.Step3"));
			taskDescription.setIndeterminate(true);
		}

		writeWrittenFiles(destination, "resources/site_files.map");

		// write the list of written files
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// Each written file becomes one key, tab, value line, and these bytes are written to
		// resources/site_files.map after writeWrittenFiles has run.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(byteStream));

		Enumeration e = writtenFiles.keys();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = writtenFiles.get(key);

			out.write(key.toString() + "\t" + value.toString());
			out.newLine();
		}

		out.close();

		byte[] bytes = byteStream.toByteArray();

		OutputStream fos = destination.getOutputStream("resources/site_files.map");
		fos.write(bytes);
		fos.close();

		// Each key still in previousFiles is resolved against the destination and deleted when a
		// location exists.
		Enumeration pe = previousFiles.keys();

		while (pe.hasMoreElements()) {
			Object key = pe.nextElement();
			IOLocation child = destination.getChildLocation((String) key);

			if (child != null)
				child.delete();
		}

		destination.close();

		return true;
	}
}
