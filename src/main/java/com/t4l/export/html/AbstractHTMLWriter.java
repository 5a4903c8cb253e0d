/*
 * Builds the common frame of each exported HTML page and the folder layout for its resources.
 * createResourceManager sends files to subfolders by extension. writePage writes the doctype, an
 * optional hook line, and a head holding the encoded title, the language, an optional transition
 * meta tag, metadata tags from the canvas group, the scaling script and the stylesheet; it then
 * appends the caller's body markup and closes the html element. Subclasses swap in their own
 * script, style and resource managers through the protected factory methods.
 */
package com.t4l.export.html;

import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

/** AbstractHTMLWriter is a general class that handles writing to HTML files. This is a
 * superclass that supports common functionality such as the javascript and CSS manager and
 * resource-managing for files/resources referenced by these HTML files.
 */
public abstract class AbstractHTMLWriter extends AbstractExportWriter {
  public static final String IMAGES_DIR = "images/";
  public static final String SCRIPTS_DIR = "scripts/";
  public static final String RESOURCES_DIR = "resources/";

  private static final String WARNING_PAGE_TRANSITIONS_IE_ONLY = "HTMLExport.Warning.PageTransitionsIEOnly";

  private static final String WARNING_TRANSITION_NOT_SUPPORTED =
      "HTMLExport.Warning.TransitionNotSupported";

  /**
   * These initializers run after the superclass constructor but before this constructor's body, so
   * any override of getJavaScriptManager or getStyleSheetManager sees settings still null and the
   * subclass's own fields not yet initialized.
   */
  protected JavaScriptManager javaScript = getJavaScriptManager();
  protected StyleSheetManager style = getStyleSheetManager();

  protected VisualCanvasSlideShowSettings settings;

  public AbstractHTMLWriter(VisualCanvasSlideShowSettings settings) {
    this.settings = settings;
  }

  protected JavaScriptManager getJavaScriptManager() {
    return new JavaScriptManager(rm);
  }

  protected StyleSheetManager getStyleSheetManager() {
    return new StyleSheetManager();
  }

  @Override
  protected ResourceManager createResourceManager() {

    // Extensions map to subfolders: jpg, jpeg, gif and png go to images/, js goes to scripts/, and
    // a "*" entry maps to resources/.
    HTMLResourceManager resourceManager = new HTMLResourceManager();

    resourceManager.addTypeFilter("jpg", IMAGES_DIR);
    resourceManager.addTypeFilter("jpeg", IMAGES_DIR);
    resourceManager.addTypeFilter("gif", IMAGES_DIR);
    resourceManager.addTypeFilter("png", IMAGES_DIR);
    resourceManager.addTypeFilter("js", SCRIPTS_DIR);
    resourceManager.addTypeFilter("*", RESOURCES_DIR);
    return resourceManager;

  }

  /** Write a single canvas file here, assumes we've already opened a writer
   * 
   * @param writer the writer the page is written to
   * @param object the object the page is written for
   * @param context the export context
   * @param htmlString an (x)html string that contains the body of the entry we are working with
   * @throws Exception if anything goes wrong */
  public void writePage(BufferedWriter writer, Exportable object,
      HTMLExporter.HTMLExportContext context, StringWriter htmlString) throws Exception {
    // Falls back to "Share Site" when the object has no name, then encodes the title so characters
    // such as & or < in a name cannot break the title element.
    String title = "Share Site";
    if (object.getName() != null) {
      title = object.getName();
    }
    title = HTMLUtils.encode(title);

    // Uses the locale's language only when it is a two-letter code, so "fr_CA" gives lang="fr"
    // while a three-letter code such as "haw" keeps "en".
    String lang = "en";
    Locale locale = Strings.GetLocale();
    String llang = locale.getLanguage();
    if (llang != null && llang.length() == 2) {
      lang = llang;
    }

    writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf + "");

    // Hook for a line between the doctype and the html element; the base method returns null, so
    // nothing is written here.
    if (getSavedFromString() != null) {
      writer.write(getSavedFromString() + lf + "");
    }
    writer.write("<html lang=\"" + lang + "\">" + lf + "");
    writer.write("<head>" + lf + "");
    writer.write("<title>" + title + "</title>" + lf + "");
    writer.write("<meta content=\"text/html; charset=iso-8859-1\" http-equiv=\"Content-Type\">"
        + lf + "");

    if (object instanceof VisualCanvas) {
      VisualCanvas vc = (VisualCanvas) object;
      if (vc != null) {
        PageTransitionObj pto =
            PageTransition.resolvePageTransition(vc, context.background, settings);

        // If IE and we support an MS transitions -- write them out
        if (pto != null && pto.d > 0) {
          try {
            Object ieCode = PageTransition.get(2, pto.t,
                pto.o, pto.d);
            if (null != ieCode) {
              this.addWarning(new LocalizedString.Basic(WARNING_PAGE_TRANSITIONS_IE_ONLY));
              writer.write("<meta http-equiv=\"Page-Enter\" content=\"" + ieCode + "\">" + lf + "");
            }
          } catch (PageTransition.UnsupportedTransitionException ute) {
            this.addWarning(new LocalizedString.Basic(WARNING_TRANSITION_NOT_SUPPORTED,
                pto.t.getLocalizedName()));
          }
        }

        VisualCanvasGroup vcg = vc.getCanvasGroup();
        if (vcg != null) {

          // Each standard metadata value is written only when present, turned into text with
          // String.valueOf and HTML-encoded.
          if (vcg.getValue(HTMLUtils.METATAG_TITLE_KEY) != null) {
            writer.write("<meta name=\"name\" content=\""
                + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_TITLE_KEY)))
                + "\">" + lf + "");
          }

          if (vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY) != null) {
            writer.write("<meta name=\"creator\" content=\""
                + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY)))
                + "\">" + lf + "");
          }

          if (vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY) != null) {
            writer.write("<meta name=\"description\" content=\""
                + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY)))
                + "\">" + lf + "");
          }

          if (vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY) != null) {
            writer.write("<meta name=\"keywords\" content=\""
                + HTMLUtils.encode(String.valueOf(vcg.getValue(HTMLUtils.METATAG_KEYWORDS_KEY)))
                + "\">" + lf + "");
          }

          // Write out the Custom attributes
          Map<String, Object> customTags = vcg.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
          if (customTags != null) {
            for (String key : customTags.keySet()) {
              // Every value in the custom family must be a String, or the cast throws.
              String value = (String) customTags.get(key);
              // Keys arrive with the family prefix plus one separator character, so each key must
              // be longer than the prefix; the prefix and separator are cut off to form the meta
              // name.
              key = key.substring(HTMLUtils.METATAG_CUSTOM_KEY.length() + 1);
              writer.write("<meta name=\"" + HTMLUtils.encode(key) + "\" content=\""
                  + HTMLUtils.encode(String.valueOf(value)) + "\">" + lf + "");
            }
          }

        }
      }
    }

    writer.write(lf + "");

    // Objects that are not canvases keep 800x600 and scale mode 0.
    int width = 800, height = 600;
    int scaleMode = 0;

    if (object instanceof VisualCanvas) {
      VisualCanvas vc = (VisualCanvas) object;
      VisualCanvasGroup vcg = vc.getCanvasGroup();

      // grab the width and height from the VisualCanvas
      width = vc.getWidth();
      height = vc.getHeight();

      // grab the type of scaling from the VisualCanvasGroup
      String scaleType =
          vcg == null ? null : (String) vcg.getValue("html.canvas.scale");
      // A missing value or "scale.none" gives mode 0, "scale.to.width" gives 1 and "scale.to.fit"
      // gives 2; any other string also leaves mode 0 from the initializer.
      if (scaleType == null) {
        scaleMode = 0;
      } else if (scaleType.equals("scale.to.fit")) {
        scaleMode = 2;
      } else if (scaleType.equals("scale.to.width")) {
        scaleMode = 1;
      } else if (scaleType.equals("scale.none")) {
        scaleMode = 0;
      }
    }

    writer.write(
        "<script src=\"scripts/javascript.js\" language=\"JavaScript\" type=\"text/javascript\"></script>"
            + lf + "");

    // The scaling must be set before toString so the emitted script carries this page's size; the
    // shared manager keeps the values of the last page written.
    javaScript.setScaling(width, height, scaleMode);
    writer.write(javaScript.toString());
    writer.write(style.toString() + lf + lf + "");

    // Write any rss meta tags
    writer.write(style.getRSSHeaderString());

    writer.write("</head>" + lf + "");
    // Flushes the context's writer, not the writer parameter, before the body is appended.
    context.writer.flush();
    // The body is copied verbatim without encoding, so the caller must supply well-formed markup,
    // including the body element.
    writer.write(htmlString.toString());
    writer.write("</html>" + lf + "");
  }

  protected String getSavedFromString() {
    return null;
  }
}
