package com.t4l.export.html;

import com.t4l.UserCancelledException;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FindReplaceResourceWriter;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
* This is the extension of the HTML writer which uses a more 
* flattened format.  It also writes things out differently.
*/
public class HTMLFlattenedSlideshowWriter extends 
																				AbstractHTMLSlideshowWriter {

	/**
	 * This is the HTMLWriter which uses a flattened format.
	 * @param destination 
	 * @param filter the exportable filter, e.g. to exclude the student name
	 * @param vcsss 
	 * @throws IOException
	 */
	public HTMLFlattenedSlideshowWriter(FolderWriterDestination destination, 
															ExportableFilter filter,
															VisualCanvasSlideShowSettings vcsss) throws IOException {
		super(destination, vcsss);
		// The filter is set first because exporters copy it later with getFilter().
		setFilter(filter);
		String projectName = settings.getHtmlTitlePageText();
		
		if (projectName == null) {
			projectName = "Pixie Slideshow";
		}
		
		HashMap<String, String>  keysAndReplacementsMap = new HashMap<String, String>();
		keysAndReplacementsMap.put("[PIXIE_SLIDESHOW]", projectName);
		
		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
				"export/html/resources/slideshow/index-flattened.html", keysAndReplacementsMap);
		
		((HTMLResourceManager) rm).assignDirectoryForResource(null, "index.html");
		rm.addResource("index.html",  resourceWriter);
		
		//These files are expected by the javascript/html, so they are hard 
		//copied onto the box.
		addResource("ctrlnext.png");
		addResource("ctrlpause.png");
		addResource("ctrlplay.png");
		addResource("ctrlprevious.png");
		addResource("loader.gif");
		addResource("scripts/manager.js");
	}
	
	/**
	 * This will write out the exportables so that they conform to the requirements for
	 * a flattened slide show write out.
	 */
	@Override
	public boolean write(VisualCanvas background, VisualCanvas foreground, 
	                     Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception {
		if (taskDescription == null) {
			taskDescription = new TaskDescription();
		}
		
		this.taskDescription = taskDescription;
		TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
		TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();
		
		//Export exportables to the folder:
		setupSubtask.setMaximum(exportedObjects.length);
		setupSubtask.setIndeterminate(false);

		setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));
		
		try {
			//Record whether the destination already exists before writing.
			preexisting = destination.destinationExists();

			if (openAndCloseSession) {
				destination.open();
			}
			//Load up the filesizes of the old export, if any, in the export folder
			readOldFiles(destination, "resources/site_files.map");
			
			destination.mkdir();
			destination.mkdir("resources");
			destination.mkdir("images");
			destination.mkdir("scripts");
			
			//Ensure that there is some index url set.
			if (destination.getIndexURL() == null) {
				destination.setIndexResourceName("index.html");
			}
			
			ArrayList<String> allPages = new ArrayList<String>();
			
			for (int exportedObjectIndex = 0; 
							exportedObjectIndex < exportedObjects.length; exportedObjectIndex++) {
				
				if (taskDescription != null) {
					taskDescription.checkCancellation();
					setupSubtask.setProgress(exportedObjectIndex);
				}
				String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[exportedObjectIndex]);
				
				//Since page names don't need to be mapped, we just make the first one
				//the index page if there is none.
				if (destination.getIndexURL() == null) {
					// The first page's file name becomes the index only when no index URL has been
					// set yet; the check above normally sets index.html first.
					destination.setIndexResourceName(filename);
				}
				
				StringWriter htmlString = new StringWriter();
				BufferedWriter html = new BufferedWriter(htmlString);
				
				
				style.reset();
				javaScript.reset();
				
				VisualCanvas currentCanvas = null;
				if (exportedObjects[exportedObjectIndex] instanceof VisualCanvas) {
					currentCanvas = (VisualCanvas) exportedObjects[exportedObjectIndex];
				}
				
				String baseURL = destination.getBaseURL() == null ? null : destination.getBaseURL().toURI().toString();
				String urlExtension = StringUtils.defaultString(destination.getURLExtension());
				
				// This is needed by the HTML export.
				HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(html, "", rm, style, 
						javaScript, baseURL, urlExtension, currentCanvas, background, foreground, preferredSize);

				HTMLFlattenedSlideshowExporter exporter = new HTMLFlattenedSlideshowExporter();
				exporter.setFilter(getFilter());
				
				//Warn once about page transitions when there is more than one page.
				if (exportedObjectIndex == 1 && !settings.getTransitionName().equals(DefaultTransitions.NoTransition)) {
					addWarning(new LocalizedString.Basic("HTMLExportSlideshow.Warning.PageTransitions"));
				}
				
				exporter.export(exportedObjects[exportedObjectIndex], context);
				
				addWarnings(exporter.getWarnings());
				
				//And process any custom error handling the exporters may need to do.
				exporter.processErrors(this);

				StringBuffer page = new StringBuffer();
				//Add this page and move on.
				html.flush();
				
				String pageName = exporter.getPageName();
				
				//Clean the page name before it is quoted into the script.
				pageName = cleanHTML(pageName);
				page.append("'");
				page.append(pageName.trim());
				page.append("'");
				page.append(",");
				if (exporter.getPageSound() != null) {
					page.append("'");
					page.append(exporter.getPageSound());
					page.append("'");
				}
				page.append(",");
				// Each entry is 'image','sound',delayMillis. The delay is the longer of the
				// auto-advance timing and the sound length, e.g. 3000 against a 4.2 s sound gives
				// 4200. A page without sound has a duration of -1, so it gives -1000 and the
				// timing wins.
				if (autoAdvanceTiming >= 0) {
					long soundMillis = (long) (exporter.getPageSoundDuration() * 1000);
					if (autoAdvanceTiming > soundMillis) {
						page.append((int) autoAdvanceTiming + "");
					}
					else {
						page.append(((int) soundMillis) + "");
					}
				}
				else {
					page.append("null");
				}
				allPages.add(page.toString());
			}
			
			//Now write out the page location data.
			OutputStream fileOut = destination.getOutputStream("scripts/project_content.js");
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
			writer.write("<!--\n");
			writer.write("//Example Software, Inc.\n");
			writer.write("//www.example-software.example\n\n");
			writer.write("var pages = [");
			
			for (int i = 0; i < allPages.size(); i++) {
				if (i > 0) {
					writer.write(",");
				}
				writer.write("[");
					writer.write(allPages.get(i));
				writer.write("]");
			}
			writer.write("];\n");
			
			if (backgroundSound != null) {
				writer.write("var backgroundSound = '" + backgroundSound + "';\n");
			}
			else {
				writer.write("var backgroundSound = null;\n");
			}
				
			writer.write("var looping = " + projectLooping + ";\n");
			writer.write("var autohideControls = " + autohideControls + ";\n");
			// autoadvance is true only when the timing is above zero, while the per-page delay is
			// written when the timing is at least zero, so a timing of 0 gives delays with
			// autoadvance set to false.
			writer.write("var autoadvance = " + (autoAdvanceTiming > 0 ? "true" : "false") + ";\n");
			writer.write("var transition = '" + "Fade" + "';\n\n");
			
			writer.close();
			
			fileOut.close();

			flushResources();
			
			// Cancelling after the flush still reaches the cleanup below, which removes a
			// destination that did not exist before the export.
			taskDescription.checkCancellation();
			
			tearDownSubtask.setMaximum(exportedObjects.length);
			tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
			tearDownSubtask.setIndeterminate(true);
			
			//Record the content of the export directory
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(bStream));

			String key;
			Long value;
			Enumeration<?> writtenFileNames = writtenFiles.keys();
			while (writtenFileNames.hasMoreElements()) {
				key = (String) writtenFileNames.nextElement();
				value = writtenFiles.get(key);
				out.write(key.toString() + "\t" + value.toString());
				out.newLine();
			}
			
			out.close();
			byte[] bytes = bStream.toByteArray();
			// The file map records the names and sizes written this time, and the next export
			// reads it through readOldFiles.
			OutputStream fos = destination.getOutputStream("resources/site_files.map");
			fos.write(bytes);
			fos.close();

			//Delete files left from the previous export that were not written this time.
			Enumeration<String> previousFileNames = previousFiles.keys();
			while (previousFileNames.hasMoreElements()) {
				key = previousFileNames.nextElement();
				IOLocation child = destination.getChildLocation(key);
				
				if (child != null) {
					child.delete();
				}
			}
		
			if (openAndCloseSession) {
				destination.close();
			}
		}
		catch (UserCancelledException uce) {
			if (openAndCloseSession && destination != null) {
				// A destination that existed before is kept. If it is a K12Share project, its save
				// session is cancelled instead of the files being deleted.
				if (preexisting) {
					if (destination instanceof LocationFolderWriterDestination && 
									((LocationFolderWriterDestination) destination).getRoot() instanceof K12ShareProjectLocation) {
						K12ShareProjectLocation k12ShareLocation = (K12ShareProjectLocation) 
																		((LocationFolderWriterDestination) destination).getRoot();
						k12ShareLocation.getConnection().cancelSaveSession(k12ShareLocation.getProject());
					}
				}
				else {
					destination.delete(null);
				}
			}
			//Cancelled, return as false...
			return false;
		}
		
	
		return true;
	}
}
