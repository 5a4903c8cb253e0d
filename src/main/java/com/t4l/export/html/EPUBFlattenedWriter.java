package com.t4l.export.html;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.doc.writer.StringResourceWriter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FindReplaceResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a special export writer that writes to an ePub document, each page being
 * written as a fixed layout page around a single flattened canvas image.
 */
public class EPUBFlattenedWriter extends AbstractHTMLSlideshowWriter {
  public static final String OEBPS = "OEBPS/";
  public static final String META_INF = "META-INF/";

  public static final String BOOK_IMAGES = OEBPS + "images/";
  public static final String BOOK_SOUNDS = OEBPS + "sounds/";

  // The set of student names in the ePub
  private TreeSet<String> studentNames = new TreeSet<String>();

  public EPUBFlattenedWriter(final FolderWriterDestination destination,
      final ExportableFilter filter, final VisualCanvasSlideShowSettings vcsss) throws IOException {
    super(destination, vcsss);

    setFilter(filter);
  }

  @Override
  protected ResourceManager createResourceManager() {

    EPUBResourceManager resourceManager = new EPUBResourceManager();

    // Book assets
    resourceManager.addTypeFilter("jpg", BOOK_IMAGES);
    resourceManager.addTypeFilter("jpeg", BOOK_IMAGES);
    resourceManager.addTypeFilter("gif", BOOK_IMAGES);
    resourceManager.addTypeFilter("png", BOOK_IMAGES);

    resourceManager.addTypeFilter("wav", BOOK_SOUNDS);
    resourceManager.addTypeFilter("mp3", BOOK_SOUNDS);

    // Book configuration
    resourceManager.addTypeFilter("xml", META_INF);

    // Page files and any other file type
    resourceManager.addTypeFilter("*", OEBPS);

    // JavaScript and/or any other content that should live under OEBPS but not be under the main
    // directory
    resourceManager.setRootDirectoryForContent(OEBPS);

    return resourceManager;
  }

  @Override
  public boolean write(VisualCanvas background, VisualCanvas foreground,
      Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception {
    // Unify the TaskDescription
    if (taskDescription == null) {
      // create anonymous one here
      taskDescription = new TaskDescription();
    } // else: we're in a lower part of the make -- build inside passed in one

    // Need to make sure that the task is available for other methods to reference if need be
    this.taskDescription = taskDescription;

    // Two subtasks, then
    TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
    TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();

    setupSubtask.setMaximum(exportedObjects.length);
    setupSubtask.setIndeterminate(false);
    setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages")); // this is an odd thing to say,
                                                                    // but 'Writing pages' is
                                                                    // vaguely reassuring whereas
                                                                    // 'Stashing
                                                                    // the Pages' is not :^)
    try {
      // save if the file already exists or not
      preexisting = destination.destinationExists();

      // open up session
      if (openAndCloseSession) {
        destination.open();
      }

      // iterate through each of the pages and dump to file
      writePages(background, foreground, exportedObjects, setupSubtask);

      // The CSS needs the page size, and writePages sets that size from each canvas, so this must
      // run after writePages.
      writeCSS();

      writeMetaInfo();

      // The resources are written here, so everything added to the manager must be added before
      // this line.
      flushResources();

      // Throw any cancellations from the rendering process thread
      taskDescription.checkCancellation();

      tearDownSubtask.setMaximum(exportedObjects.length);
      tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
      tearDownSubtask.setIndeterminate(true);

      // finish up session, amalgamate meta-information
      if (openAndCloseSession) {
        destination.close();
      }

      return true;
    } catch (UserCancelledException uce) {
      // A cancellation only cleans up when this writer opened the session itself; otherwise it
      // just returns false.
      if (openAndCloseSession && destination != null) {
        if (preexisting) {
          // cancel the pending save session of a share project location
          if (destination instanceof LocationFolderWriterDestination) {
            if (((LocationFolderWriterDestination) destination)
                .getRoot() instanceof K12ShareProjectLocation) {
              K12ShareProjectLocation k12ShareLocation =
                  (K12ShareProjectLocation) ((LocationFolderWriterDestination) destination)
                      .getRoot();
              k12ShareLocation.getConnection()
                  .cancelSaveSession(k12ShareLocation.getProject());
            }
          }
        } else {
          // delete everything
          destination.delete(null);
        }
        return false;
      }
      return false;
    }
  }

  @Override
  protected String getDefaultResourceSourceFolder() {
    return "resources/epub/";
  }

  private void writePages(VisualCanvas background, VisualCanvas foreground,
      Exportable[] exportedObjects, TaskDescription setupSubtask)
      throws IOException, URISyntaxException {

    for (int exportedObjectIndex =
        0; exportedObjectIndex < exportedObjects.length; exportedObjectIndex++) {

      if (taskDescription != null) {
        // check for cancellation and report progress
        taskDescription.checkCancellation();
        setupSubtask.setProgress(exportedObjectIndex);
      }

      String fileName = HTMLUtils.getPreferredHTMLName(exportedObjects[exportedObjectIndex]);
      // The first page written becomes the index unless an index is already set.
      if (destination.getIndexURL() == null) {
        destination.setIndexResourceName(fileName);
      }

      VisualCanvas currentCanvas = null;
      if (exportedObjects[exportedObjectIndex] instanceof VisualCanvas) {
        currentCanvas = (VisualCanvas) exportedObjects[exportedObjectIndex];
      }

      /** grab the student name of this page so we can add it to the package metadata, unless the export's filter hides it */
      VisualTextBox nameTB = VisualTextBox.getNameTextBox(currentCanvas, false);
      String name = getFilter() == null || getFilter().filterExportable(nameTB) != null ? nameTB.getText() : null;
      if ((name != null) && (!name.isEmpty())) {
        studentNames.add(name);
      }

      String baseURL = destination.getBaseURL() == null ? null
          : destination.getBaseURL().toURI().toString();

      String urlExtension = StringUtils.defaultString(destination.getURLExtension());

      Dimension preferredSize =
          new Dimension(currentCanvas.getWidth(), currentCanvas.getHeight());

      // The settings hold the size of the latest page, which getBookDimensions and writeCSS read
      // later. In the CSS, the last page decides the size.
      settings.setWidth(preferredSize.width);
      settings.setHeight(preferredSize.height);

      // setup the context
      HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(null, "", rm, style,
          javaScript, baseURL, urlExtension, currentCanvas, background, foreground, preferredSize);

      HTMLFlattenedSlideshowExporter exporter = new HTMLFlattenedSlideshowExporter();

      exporter.setFilter(this.getFilter());

      // only warn on the first transition when there are transitions.
      if (exportedObjectIndex == 1
          && !settings.getTransitionName().equals(DefaultTransitions.NoTransition))
        this.addWarning(
            new LocalizedString.Basic("HTMLExportSlideshow.Warning.PageTransitions"));

      // Export the page
      exporter.export(exportedObjects[exportedObjectIndex], context);

      // Propagate warnings
      this.addWarnings(exporter.getWarnings());

      // Process Errors
      exporter.processErrors(this);

      // Get the canvas URL from the exporter
      String canvasURL = exporter.getPageName();
      String pageSound = exporter.getPageSound();

      String soundMime =
          (pageSound != null) ? ((EPUBResourceManager) rm).getMimeTypeForResource(pageSound)
              : null;

      String pageAudioTag = "";
      // A sound with no known MIME type gives a warning and no audio tag instead of a source with
      // no type.
      if (pageSound != null && soundMime == null) {
        this.addWarning(
            new LocalizedString.Trivial("No mime type registered for resource: " + pageSound));
      } else if (pageSound != null) {
        pageAudioTag = new StringBuilder(
            "\t\t<!--Page Audio-->\n" + "\t\t<audio controls=\"controls\">\n" + "\t\t    <source src=\"")
                .append(pageSound).append("\" type=\"").append(soundMime).append("\"/>\n")
                .append("            Audio file for ")
                .append(HTMLUtils.encode(String.valueOf(currentCanvas.getName())))
                .append("\t\t</audio>")
                .toString();
      }

      /* build the dimensions from preferred sizes */
      Dimension bookDimensions = getBookDimensions();

      HashMap<String, String> keysAndReplacementsMap = new HashMap<String, String>();
      keysAndReplacementsMap.put("[T4L_PROJECT_NAME]", HTMLUtils.encode(getTitle()));
      keysAndReplacementsMap.put("[T4L_PAGE_WIDTH]",
          String.valueOf(bookDimensions.width));
      keysAndReplacementsMap.put("[T4L_PAGE_HEIGHT]",
          String.valueOf(bookDimensions.height));
      keysAndReplacementsMap.put("[T4L_CANVAS_IMAGE]", canvasURL);
      keysAndReplacementsMap.put("[T4L_CANVAS_DESCRIPTION]",
          HTMLUtils.encode(String.valueOf(currentCanvas.getName())));
      keysAndReplacementsMap.put("[T4L_PAGE_AUDIO]", pageAudioTag);

      // Each page is built from a fixed template, with every bracketed key replaced by its value
      // from the map.
      FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
          "export/html/resources/epub/index-fixed-layout.html", keysAndReplacementsMap);

      ((EPUBResourceManager) rm).addResource(fileName, resourceWriter,
          currentCanvas.getName());
    }
  }

  private String getTitle() {
    String projectTitle = settings.getHtmlTitlePageText();
    if (projectTitle == null) {
      projectTitle = Application.getApplicationName() + " ePub";
    }
    return projectTitle;
  }

  private Dimension getBookDimensions() {
    /*
     * The book page is the canvas size plus 18 pixels in each direction to leave room for the
     * surrounding layout.
     */
    return new Dimension(settings.getWidth() + 18, settings.getHeight() + 18);
  }

  private void writeCSS() {
    Dimension bookDimensions = getBookDimensions();

    /* Body must be the same size as the book */
    final String bodyString =
        "body { width: " + bookDimensions.width + "px; height: " + bookDimensions.height + "px; }";

    /* The audio tag should only take up a quarter of the page, so create a box and center it on the page */
    final int audioWidth = bookDimensions.width / 4;
    final int audioLeft = (bookDimensions.width / 2) - (audioWidth / 2);
    final int audioTop = bookDimensions.height - 50;
    final String audioString =
        "audio {width: " + audioWidth + "px; position: absolute; margin-top: " + audioTop + "px; margin-left: "
            + audioLeft + "px;}";

    // Reset first so only these two rules end up in style.css.
    this.style.reset();
    this.style.addStyleEntry(bodyString);
    this.style.addStyleEntry(audioString);

    String styleString = this.style.getStyleSheetString();
    String styleSheetName = "style.css";

    this.rm.addResource(styleSheetName, new StringResourceWriter(styleString));
  }

  private void writeMetaInfo() {
    // Add the mimetype file outside of any directory
    final String mime = "application/epub+zip";
    final String mimeFileName = "mimetype";

    ((EPUBResourceManager) rm).assignDirectoryForResource(null, mimeFileName);

    ((EPUBResourceManager) rm).addResource(mimeFileName, new StringResourceWriter(mime));

    // Aux files
    addResource("com.apple.ibooks.display-options.xml");
    addResource("container.xml");

    // NavDocument
    ((EPUBResourceManager) rm).addNavDocument();

    // Package Document
    ((EPUBResourceManager) rm).addPackageDocument(getTitle(), studentNames);
  }
}
