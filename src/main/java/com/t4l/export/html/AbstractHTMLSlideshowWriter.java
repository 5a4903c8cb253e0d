package com.t4l.export.html;

import com.t4l.error.ErrorManager;
import com.t4l.export.FolderWriterDestination;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parent writer class that handles some of the common functionality between HTML slideshows and
 * ePub fixed layout slideshows.
 */
public abstract class AbstractHTMLSlideshowWriter extends HTMLWriter {

  /**
   * Stays null when the sound option is off or no file is set, so callers must check it before
   * writing a sound reference.
   */
  protected String backgroundSound = null;
  protected boolean autohideControls = false;
  /**
   * A value of -1 marks manual advancing; any other value is the per-slide delay in milliseconds.
   */
  protected double autoAdvanceTiming = -1;
  protected Dimension preferredSize = null;
  protected boolean projectLooping = true;


  public AbstractHTMLSlideshowWriter(final FolderWriterDestination destination,
      final VisualCanvasSlideShowSettings settings) throws IOException {
    super(destination, settings);

    // Both checks are needed: the option can be enabled while no file has been chosen.
    if (settings.isUsingBackgroundSound() && settings.getBackgroundSoundFile() != null) {
      ResourceWriter soundWriter = new ResourceWriter() {

        public void outputResource(OutputStream out) throws IOException {
          MiscIO.writeFileToOutputStream(settings.getBackgroundSoundFile(), out, true, null);
        }

        public boolean isComparable() {
          return true;
        }

      };

      // The resource manager returns the name it stored the sound under, which can differ from the
      // file name when that name is already taken.
      backgroundSound =
          rm.addUniqueResource(settings.getBackgroundSoundFile().getName(), soundWriter);
    }

    this.autohideControls = settings.isAutohideControlBar();
    if (settings.isChangingAutomatically()) {
      autoAdvanceTiming = settings.getDefaultSlideDurationInMillis();
    } else {
      autoAdvanceTiming = -1;
    }

    projectLooping = settings.isLooping();

    this.preferredSize = settings.getDimensions();


  }

  /**
   * Replaces the parent's default manager so no default script is added for slideshows.
   */
  @Override
  protected JavaScriptManager getJavaScriptManager() {
    return new SlideshowJavaScriptManager(rm);
  }

  protected String cleanHTML(String html) {
    String cleaner = html;
    // Done before the regex pass because appendReplacement treats "$" in the replacement as a
    // group reference; an unescaped "$" in text would throw or insert the wrong group.
    cleaner = cleaner.replace("$", "\\$");

    // Regex for finding text in HTML, surely you've seen this one before
    String patternStr = "(?<=^|>)[^><]+?(?=<|$)";
    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(cleaner);
    StringBuffer buf = new StringBuffer();
    while (matcher.find()) {
      String replaceStr = matcher.group();
      // Strip out any carriage returns or line breaks
      replaceStr = replaceStr.replace("\r", "");
      replaceStr = replaceStr.replace("\n", "");
      // Undo the "$" escaping above and pass the text on literally, with each backslash
      // doubled so the quoted script string keeps it
      replaceStr = replaceStr.replace("\\$", "$").replace("\\", "\\\\");
      matcher.appendReplacement(buf, Matcher.quoteReplacement(replaceStr));
    }
    matcher.appendTail(buf);
    cleaner = buf.toString();

    // escape double and single quotes
    cleaner = MiscIO.replaceText(cleaner, "\"", "\\\"");
    cleaner = MiscIO.replaceText(cleaner, "'", "\\'");

    return cleaner;
  }

  /**Get the source folder for resources.
   * @return the source folder for resources
   */
  protected String getDefaultResourceSourceFolder() {
    return "resources/slideshow/";
  }

  /**Add a resource to the resource manager
   * @param name the name of the resource to copy
   */
  protected void addResource(String name) {
    /*
     * Copy the file from resources directory, to export directory
     */
    RemoteResourceWriter resourceWriter = new RemoteResourceWriter() {

      public void outputResource(OutputStream out) {
        InputStream fis;
        try {
          // The path is resolved against the class, so a folder without a leading slash is looked
          // up relative to this package. Subclasses change the folder by overriding
          // getDefaultResourceSourceFolder.
          fis = AbstractHTMLWriter.class
              .getResourceAsStream(AbstractHTMLSlideshowWriter.this.getDefaultResourceSourceFolder() + name);
          byte[] buf = new byte[1024];
          int length = 0;
          while ((length = fis.read(buf)) != -1) {
            out.write(buf, 0, length);
          }

          fis.close();
        } catch (Throwable e) {
          ErrorManager.println(e);
          AbstractHTMLSlideshowWriter.this.addWarning(new LocalizedString.Trivial(e.getMessage()));
        }

      }

      public boolean isComparable() {
        return true;
      }

      @Override
      public boolean isRequiredResource() {
        return true;
      }

    };

    rm.addResource(name, resourceWriter);
  }

  class SlideshowJavaScriptManager extends JavaScriptManager {
    public SlideshowJavaScriptManager(ResourceManager resourceManager) {
      super(resourceManager);
    }

    @Override
    protected void addDefaultScript() {
      // not needed
    }
  };

}
