package com.t4l.export;

import com.google.common.base.CharMatcher;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ImageResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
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
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract  class
  AbstractExporter {
  

  public abstract static class ExportContext {
    
  }

  /**
   * Warnings are kept sorted and free of duplicates, so adding the same warning twice reports it
   * once.
   */
  private final Set<LocalizedString> warnings = new TreeSet<>();

  /**
   * One distinct export failure and how many times it happened; the count starts at 1 for the
   * first instance.
   */
  static class ExportError {

    String singleMessage, multipleMessage;
    int count = 1;

    public ExportError(String singleMsg, String multipleMsg) {
      this.singleMessage = singleMsg;
      this.multipleMessage = multipleMsg;
    }

    public void addInstance() {
      count++;
    }

    @Override
    public String toString() {
      // A count of 2 or more selects the plural wording.
      if (count > 1) {
        return multipleMessage;
      }
      return singleMessage;
    }
  }

  private List errors = new ArrayList();

  /**
   * Each distinct error is reported once, as its single or multiple message depending on how often
   * it occurred. Errors are kept after this, so a second call reports them again.
   */
  public void processErrors(AbstractExportWriter w) {
    for (int i = 0; i < errors.size(); i++) {
      ExportError ee = (ExportError) errors.get(i);
      String errorMessage = ee.toString();
      w.addNonFatalError(errorMessage, null);
    }
  }

  /**
   * Two errors count as the same only when both the single and the multiple message match exactly.
   * Neither message may be null, or the equals call fails.
   */
  public void addError(String singleMessage, String multipleMessage) {
    // The loop and the add run under the list's lock so that concurrent exports cannot both miss a
    // match and add duplicate entries.
    synchronized (errors) {
      for (Iterator i = errors.iterator(); i.hasNext();) {
        ExportError ee = (ExportError) i.next();
        if (ee.singleMessage.equals(singleMessage) && ee.multipleMessage.equals(multipleMessage)) {
          ee.addInstance();
          return;
        }
      }
      errors.add(new ExportError(singleMessage, multipleMessage));
    }
  }

  private ExportableFilter filter = null;

  /**
   * Get the filter used by this exporter
   * @return the ExportableFilter used by this exporter, will
   * be null if no filter is set
   */
  public ExportableFilter getFilter() {
    return filter;
  }

  /**
   * Set the filter this exporter will use.
   * @param filter A filter to use with the exporter
   */
  public void setFilter(ExportableFilter filter) {
    this.filter = filter;
  }

  /**
   * This is the method that should be used to export
   * each visual member to a format that the data
   * supports. Derived classes should export each visual
   * member
   *
   * @param exportComponent the component to export
   * @param context the export context
   */
  public final void export(Exportable exportComponent, ExportContext context) {
    try {
      
      // The filter may replace the component or return null to drop it; everything below works on
      // the filtered result, including the error messages in the catch block.
      if (filter != null) {
        exportComponent = filter.filterExportable(exportComponent);
        if (exportComponent == null) {
          return;
        }   // filtered it out
      }
      // Branch order matters: each subtype test must come before its supertype's, so
      // VisualGIFAnimationMember precedes VisualAnimationMember, VisualScrollPaneTextBox precedes
      // VisualScrollPane, the named web browser kinds precede VisualWebBrowserMember, and
      // VisualMember is the catch-all. A component matching none of these is silently skipped.
      if (exportComponent instanceof VisualCanvas) {
        exportCanvas((VisualCanvas) exportComponent, context);
      } else if (exportComponent instanceof VisualImage) {
        exportImage((VisualImage) exportComponent, context);
      } else if (exportComponent instanceof VisualNetcast) {
        exportNetcast((VisualNetcast) exportComponent, context);
      } else if (exportComponent instanceof VisualNetcastEpisode) {
        exportNetcastEpisode((VisualNetcastEpisode) exportComponent, context);
      } else if (exportComponent instanceof VisualAnimation) {
        exportAnimation((VisualAnimation) exportComponent, context);
      } else if (exportComponent instanceof VisualGIFAnimationMember) {
        exportGIFAnimationMember((VisualGIFAnimationMember) exportComponent, context);
      } else if (exportComponent instanceof VisualAnimationMember) {
        exportAnimationMember((VisualAnimationMember) exportComponent, context);
      } else if (exportComponent instanceof VisualGroup) {
        exportGroup((VisualGroup) exportComponent, context);
      } else if (exportComponent instanceof VisualScrollPaneTextBox) {
        exportScrollPaneTextBox((VisualScrollPaneTextBox) exportComponent, context);
      } else if (exportComponent instanceof VisualScrollPane) {
        exportScrollPane((VisualScrollPane) exportComponent, context);
      } else if (exportComponent instanceof VisualTextBox) {
        exportTextBox((VisualTextBox) exportComponent, context);
      } else if (exportComponent instanceof VisualShape) {
        exportShape((VisualShape) exportComponent, context);
      } else if (exportComponent instanceof VisualSWFMember) {
        exportSWFMember((VisualSWFMember) exportComponent, context);
      } else if (exportComponent instanceof VisualTable) {
        exportTable((VisualTable) exportComponent, context);
      } else if (exportComponent instanceof VisualWebBrowserMember.Wixie) {
        exportWixieProjectMember((VisualWebBrowserMember.Wixie) exportComponent, context);
      } else if (exportComponent instanceof VisualWebBrowserMember.YouTube) {
        exportYouTubeMember((VisualWebBrowserMember.YouTube) exportComponent, context);
      } else if (exportComponent instanceof VisualWebBrowserMember.TeacherTube) {
        exportTeacherTubeMember((VisualWebBrowserMember.TeacherTube) exportComponent, context);
      } else if (exportComponent instanceof VisualWebBrowserMember.T4LConnect) {
        exportT4LConnectMember((VisualWebBrowserMember.T4LConnect) exportComponent, context);
      } else if (exportComponent instanceof VisualWebBrowserMember) {
        exportWebBrowserMember((VisualWebBrowserMember) exportComponent, context);
      } else if (exportComponent instanceof VisualMember) {
        exportMember((VisualMember) exportComponent, context);
      }
    } catch (Exception e) {
      String singleMessage = null, multipleMessage = null;
      if (exportComponent instanceof VisualCanvas) {
        VisualCanvas canvas = (VisualCanvas) exportComponent;
        singleMessage = Strings.Get("AbstractExporter.canvasErrorSingle", canvas.getName());
        multipleMessage = Strings.Get("AbstractExporter.canvasErrorMultiple", canvas.getName());
      } else if (exportComponent instanceof VisualMember) {
        VisualMember member = (VisualMember) exportComponent;
        VisualCanvas canvas = member.getCanvas();
        String canvasName = canvas == null ? "" : canvas.getName();
        if (member instanceof VisualImage) {
          singleMessage = Strings.Get("AbstractExporter.imageErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.imageErrorMultiple", canvasName);
        } else if (member instanceof VisualNetcast || member instanceof VisualNetcastEpisode) {
          singleMessage = Strings.Get("AbstractExporter.netcastErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.netcastErrorMultiple", canvasName);
        } else if (member instanceof VisualGIFAnimationMember) {
          singleMessage = Strings.Get("AbstractExporter.gifErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.gifErrorMultiple", canvasName);
        } else if (member instanceof VisualAnimation || member instanceof VisualAnimationMember) {
          singleMessage = Strings.Get("AbstractExporter.animationErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.animationErrorMultiple", canvasName);
        } else if (member instanceof VisualScrollPaneTextBox || member instanceof VisualScrollPane || member instanceof VisualTextBox) {
          singleMessage = Strings.Get("AbstractExporter.textErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.textErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualShape) {
          singleMessage = Strings.Get("AbstractExporter.shapeErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.shapeErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualSWFMember) {
          singleMessage = Strings.Get("AbstractExporter.swfErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.swfErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualTable) {
          singleMessage = Strings.Get("AbstractExporter.tableErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.tableErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualWebBrowserMember.Wixie) {
          singleMessage = Strings.Get("AbstractExporter.wixieErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.wixieErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualWebBrowserMember.YouTube) {
          singleMessage = Strings.Get("AbstractExporter.youTubeErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.youTubeErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualWebBrowserMember.TeacherTube) {
          singleMessage = Strings.Get("AbstractExporter.teacherTubeErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.teacherTubeErrorMultiple", canvasName);
        } else if (exportComponent instanceof VisualWebBrowserMember.T4LConnect) {
          singleMessage = Strings.Get("AbstractExporter.T4LConnectErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.T4LConnectErrorMultiple", canvasName);
        } else {
          singleMessage = Strings.Get("AbstractExporter.memberErrorSingle", canvasName);
          multipleMessage = Strings.Get("AbstractExporter.memberErrorMultiple", canvasName);
        }
      } else {
        singleMessage = Strings.Get("AbstractExporter.genericErrorSingle");
        multipleMessage = Strings.Get("AbstractExporter.genericErrorMultiple");
      }
      // The console trace is only printed when there is a component to describe, but the error is
      // always recorded below, even for a null component.
      if (exportComponent != null) {
        if (exportComponent instanceof DocumentNode) {
          DocumentNode node = (DocumentNode) exportComponent;
          System.err.println("The following error occurred exporting a " + node.getClass().getName() + "( id=" + node.getID() + ")");
          TreePosition.println(node, System.err);
        } else {
          System.err.println("The following error occurred exporting a " + exportComponent.getClass().getName());
        }
        ErrorManager.println(e);
      }
      // Identical message pairs are merged into one entry with a count, so ten failing images on a
      // canvas give one "multiple" message, not ten.
      addError(singleMessage, multipleMessage);
    }
  }

  protected void exportAnimation(VisualAnimation animation, ExportContext context) throws Exception {
    exportMember(animation, context);
  }

  protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws Exception {
    exportMember(animation, context);
  }

  protected abstract void exportCanvas(VisualCanvas canvas, ExportContext context) throws Exception;

  protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws Exception {
    exportMember(gif, context);
  }

  /**
   * A layout-only group contributes nothing of its own, so its children are exported one by one
   * through export(), which applies the filter and error handling to each. Any other group is
   * exported whole as a member.
   */
  protected void exportGroup(VisualGroup group, ExportContext context) throws Exception {
    if (AbstractVisualGroup.isLayoutOnly(group)) {
      for (int i = 0; i < group.getChildCount(); i++) {
        // The cast assumes every child of a group is a VisualMember; any other child type throws
        // here and is caught by the export() that exported the group.
        final VisualMember m = (VisualMember) group.getChildAt(i);
        export(m, context);
      }
    } else {
      exportMember(group, context);
    }
  }

  protected void exportImage(VisualImage image, ExportContext context) throws Exception {
    exportMember(image, context);
  }

  protected abstract void exportMember(VisualMember member, ExportContext context) throws Exception;

  protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
    exportMember(netcast, context);
  }

  protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context) throws Exception {
    exportMember(episode, context);
  }

  protected void exportScrollPane(VisualScrollPane vsp, ExportContext context) throws Exception {
    exportMember(vsp, context);
  }

  protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws Exception {
    exportMember(vsp, context);
  }

  protected void exportShape(VisualShape shape, ExportContext context) throws Exception {
    exportMember(shape, context);
  }

  protected void exportSWFMember(VisualSWFMember swfMember, ExportContext context) throws Exception {
    exportMember(swfMember, context);
  }

  protected void exportTable(VisualTable table, ExportContext context) throws Exception {
    exportMember(table, context);
  }

  protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws Exception {
    exportMember(vtb, context);
  }

  protected void exportWixieProjectMember(VisualWebBrowserMember.Wixie yt, ExportContext context) throws Exception {
    exportWebBrowserMember(yt, context);
  }

  protected void exportYouTubeMember(VisualWebBrowserMember.YouTube yt, ExportContext context) throws Exception {
    exportWebBrowserMember(yt, context);
  }

  /**
   * Export a TeacherTube member
   *
   * @param yt the member to export
   * @param context the context to export the movie in
   * @throws Exception thrown if an error occurs during export
   */
  protected void exportTeacherTubeMember(VisualWebBrowserMember.TeacherTube yt, ExportContext context) throws Exception {
    exportWebBrowserMember(yt, context);
  }

  /**
   * Export a T4L connect member
   *
   * @param yt the object to export
   * @param context the context to export it to
   * @throws Exception the exception thrown if exporting failed
   */
  protected void exportT4LConnectMember(VisualWebBrowserMember.T4LConnect yt, ExportContext context) throws Exception {
    exportWebBrowserMember(yt, context);
  }

  protected void exportWebBrowserMember(VisualWebBrowserMember wbm, ExportContext context) throws Exception {
    exportMember(wbm, context);
  }

  /**
   * Render the given member for export at full opacity and without image filters
   * @param member
   * @param mode
   * @param scaleX
   * @param scaleY
   * @return 
   */
  protected BufferedImage renderForExport(VisualMember member, VisualMember.MouseState mode, double scaleX, double scaleY) {
    if (mode == null) {
      mode = VisualMember.MouseState.DEFAULT;
    }
    
    final boolean wasCached = member.isCached();
    final float alpha = member.getAlpha();
    final ImageFilter[] filters = member.getImageFilter();
    member.setAlpha(1.0f);
    member.setImageFilter(null);

    
    BufferedImage image = MiscAWT.paint(new Object[]{member}, null, false, false, true);

    // restore the member state 
    member.setDirty(true);
    member.setImageFilter(filters);
    member.setAlpha(alpha);
    // The cache is rebuilt only if it existed before, so rendering for export leaves a member's
    // caching state as it was.
    if (wasCached) {
      member.cache();
    }

    // apply the look of the requested mouse state
    if (mode != VisualMember.MouseState.DEFAULT) {
      image = applyLook(member, mode, image);
    }

    // scale the rendering to the requested size
    if (scaleX != 1d || scaleY != 1d) {
      final int w = Math.max(1, (int) Math.round(image.getWidth() * scaleX));
      final int h = Math.max(1, (int) Math.round(image.getHeight() * scaleY));
      final BufferedImage scaled = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
      final Graphics2D g = scaled.createGraphics();
      g.setComposite(AlphaComposite.Src);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(image, 0, 0, w, h, null);
      g.dispose();
      ImageUtilities.checkinImage(image);
      image = scaled;
    }
    
    return image;
  }

  /**
   * A resource writer that can be used to write member images
   * to a resource manager
   */
  protected final class MemberImageWriter extends EncodedResourceWriter {

    private final VisualMember member;
    private final Rectangle r;
    private final String preferredFileType;
    private final VisualMember.MouseState mode;
    private final BufferedImage renderedImage;

    /**
     * Create a member image writer that will render the given member to the given
     * drawing boundaries.  If a renderedImage is not supplied then a new one is
     * created and drawn.
     * @param member
     * @param renderedImage
     * @param r A rectangle giving the bounds of the image to be drawn, in coordinates that are relative to the upper left of the member
     * @param prefferedFileType the prefered file type
     * @param mode the mouse state used to render the image or null
     */
    public MemberImageWriter(VisualMember member, BufferedImage renderedImage, Rectangle r, String prefferedFileType, VisualMember.MouseState mode) {
      this.member = member;
      this.renderedImage = renderedImage;
      this.r = r;
      this.preferredFileType = prefferedFileType;
      this.mode = mode;
    }

    @Override
    public void encodeResource(OutputStream out) throws IOException {

      final float alpha = member.getAlpha();
      // The scale is the ratio of the target rectangle to the rounded member bounds; for a 200 by
      // 100 target over a member 400 by 200 wide both sx and sy are 0.5.
      Rectangle2D memberBounds = MiscAWT.getBounds(new Object[]{member}); // get the true bounds in canvas space of the member
      memberBounds = MiscAWT.round(memberBounds);
      final double sx = r.getWidth() / memberBounds.getWidth();
      final double sy = r.getHeight() / memberBounds.getHeight();

      BufferedImage resampled = renderedImage; 
      if (resampled == null) {
        resampled = renderForExport(member, mode, sx, sy);
      }
      
      // based on the alpha choose the file type
      final String outputType = alpha < 1.0f ? "png" : preferredFileType;
      encodeImageToStream(resampled, out, outputType);

      // The image is returned to the pool after encoding, including a rendered image passed in by
      // the caller, so that image must not be used again once this writer has run.
      resampled.flush();
      ImageUtilities.checkinImage(resampled);
    }

    public boolean isComparable() {
      return true;
    }
  }

  /**
   * Compute the bounds into which to fit the member
   * @param member
   * @return
   */
  protected Rectangle computeTargetBounds(VisualMember member) {
    // compute the bounds that the member is mapped onto some set of pixel boundaries
    Rectangle2D memberBounds = MiscAWT.getBounds(new Object[]{member}); // get the true bounds in canvas space of the member
    final VisualCanvas canvas = member.getCanvas();
    final Rectangle2D c = canvas.getBounds();
    Rectangle2D b = new Rectangle2D.Double();
    Rectangle2D.intersect(c, memberBounds, b);
    b = MiscAWT.round(b, true);
    return new Rectangle((int) b.getX(), (int) b.getY(), (int) b.getWidth(), (int) b.getHeight());
  }

  /**
   * The names of the resources written for a member to a resource manager.
   */
  public static class ExportedResourceNames {

    public String sourceName;
    public String rolloverName;
    public String pressedName;

    public ExportedResourceNames(String sourceName, String rolloverName, String pressedName) {
      this.sourceName = sourceName;
      this.rolloverName = rolloverName;
      this.pressedName = pressedName;
    }
  }

  private Rectangle computeDrawingBoundsFromTarget(VisualMember member, Rectangle targetBounds) {
    Rectangle2D memberBounds = MiscAWT.getBounds(new Object[]{member}); // get the true bounds in canvas space of the member
    // compute the pixel offsets and take into account the pixel mapping
    final double dx = memberBounds.getX() < 0 ? memberBounds.getX() : memberBounds.getWidth() - targetBounds.getWidth();
    final double dy = memberBounds.getY() < 0 ? memberBounds.getY() : memberBounds.getHeight() - targetBounds.getHeight();

    final int w = (int) targetBounds.getWidth();
    final int h = (int) targetBounds.getHeight();
    final int x = (int) (dx > 0 ? 0 : dx);
    final int y = (int) (dy > 0 ? 0 : dy);

    return new Rectangle(x, y, w, h);
  }

  private Rectangle computeDrawingBoundsFromMember(VisualMember member) {
    Rectangle2D memberBounds = MiscAWT.getBounds(new Object[]{member}); // get the true bounds in canvas space of the member
    memberBounds = MiscAWT.round(memberBounds);
    final int w = (int) memberBounds.getWidth();
    final int h = (int) memberBounds.getHeight();
    final int x = 0;
    final int y = 0;
    return new Rectangle(x, y, w, h);
  }

  /**
   * Write a member described by a visual member to a resource manager, returning the names of the resources stored
   * in the resource manager.  If a pixel bounded rectangle target is given, the drawing bounds and scale are
   * computed from it.  If null boundaries are specified then the drawing bounds are computed from the rounded
   * bounds of the member
   * @param member
   * @param targetBounds
   * @param hasRollOver
   * @param hasPressed
   * @param rm
   * @return
   */
  protected ExportedResourceNames writeResources(VisualMember member, Rectangle targetBounds, boolean hasRollOver, boolean hasPressed, ResourceManager rm) {

    // compute the scale between the drawing bounds and the member bounds
    double sx = 1d;
    double sy = 1d;
    Rectangle drawingBounds = null;

    if (targetBounds != null) // if the boundaries are set
    {
      drawingBounds = computeDrawingBoundsFromTarget(member, targetBounds);
      Rectangle2D memberBounds = MiscAWT.getBounds(new Object[]{member}); // get the true bounds in canvas space of the member
      memberBounds = MiscAWT.round(memberBounds);
      // The scale is the drawing size over the rounded member size, so a member clipped to half
      // its width gets sx of 0.5.
      sx = drawingBounds.getWidth() / memberBounds.getWidth();
      sy = drawingBounds.getHeight() / memberBounds.getHeight();
    } else {
      drawingBounds = computeDrawingBoundsFromMember(member);
    }

    
    // Decide which type of image format to use
    final BufferedImage renderedImage = renderForExport(member, VisualMember.MouseState.DEFAULT, sx, sy);
    final float alpha = member.getAlpha();
    // JPEG is chosen only when the rendered pixels have no partial transparency and the member is
    // fully opaque; anything else becomes PNG so transparency survives.
    final String preferredFileType = !ImageUtilities.isPartiallyTransparent(renderedImage) && !(alpha < 1.0f) ? "jpg" : "png";
    
    
    String sourceName = nameExtension(member, "image", VisualMember.MouseState.DEFAULT, preferredFileType);
    ResourceWriter resourceWriter = null;
    // The already rendered image is preferred; if that writer cannot be built, a writer that
    // renders the member itself is used instead.
    try {
      resourceWriter = new ImageResourceWriter(renderedImage, preferredFileType);
      ((ImageResourceWriter) resourceWriter).setComparable(true);
    } catch (IOException ioe) {

      resourceWriter = new MemberImageWriter(member, renderedImage, drawingBounds, preferredFileType, VisualMember.MouseState.DEFAULT);
    }
    sourceName = rm.addUniqueResource(sourceName, resourceWriter);
    // The rendered image goes back to the pool right after being registered, so a writer still
    // holding it as a fallback relies on encoding having copied what it needs.
    ImageUtilities.checkinImage(renderedImage);
    
    String rollName = null, pressedName = null;
    // Without a rollover image the rollover name points at the default image, so callers always
    // get three usable names.
    if (hasRollOver) {
      final ResourceWriter rollWriter = new MemberImageWriter(member, null, drawingBounds, preferredFileType, VisualMember.MouseState.ROLLOVER);
      rollName = nameExtension(member, "image", VisualMember.MouseState.ROLLOVER, preferredFileType);
      rollName = rm.addUniqueResource(rollName, rollWriter);
    } else {
      rollName = sourceName;
    }
    // A rollover image always comes with a pressed image, even when no pressed state was asked
    // for.
    if (hasPressed || hasRollOver) {
      final ResourceWriter pressedWriter = new MemberImageWriter(member, null, drawingBounds, preferredFileType, VisualMember.MouseState.PRESSED);
      pressedName = nameExtension(member, "image", VisualMember.MouseState.PRESSED, preferredFileType);
      pressedName = rm.addUniqueResource(pressedName, pressedWriter);
    } else {
      pressedName = sourceName;
    }
    return new ExportedResourceNames(sourceName, rollName, pressedName);
  }

  /**
   * Create a file name with extension for a member that does not
   * have a filename associated with it (such as an image object)
   * @param member the member to name
   * @param name the default name used if the member has no name
   * @return the file name with extension
   */
  protected String nameExtension(VisualMember member, String name, VisualMember.MouseState mode, String ext) {

    // If the member has a name, base the file name on it
    if (member.getName() != null) {
      name = member.getName().toLowerCase();
    }
    // strip off any suffix
    name = MiscIO.getFileNameWithoutSuffix(name);

    // limit the name length
    if (name.length() > 32) {
      name = name.substring(0, 32);
    }

    if (mode != VisualMember.MouseState.DEFAULT) {
      if (mode == VisualMember.MouseState.ROLLOVER) {
        name = name + "r";
      } else if (mode == VisualMember.MouseState.PRESSED) {
        name = name + "p";
      } else {
        name = name + "_mode";
      }
    }

    // remove dots and spaces
    name = MiscIO.replaceText(name, ".", "", true);
    name = MiscIO.replaceText(name, " ", "", true);

    // if the member has transparency, make sure it's saved as a png
    if (member.getLook(mode).getImageFilter().getOpacity() != 1.0 || member.getAlpha() != 1f) {
      ext = "png";
    }

    // create the name
    return name + "." + ext;
  }

  protected String nameExtensionAnimation(VisualAnimation animation, String name) {
    // If the animation has a file, base the name on the file name
    if (animation.getFile() != null) {
      name = animation.getFile().getName().toLowerCase();
    }

    // We have the name but may be missing the extension
    String ext = "gif";
    if (name.lastIndexOf('.') >= 0) {
      ext = MiscIO.getSuffix(name);
    }

    // always export as gif
    if (!ext.equalsIgnoreCase("gif")) {
      ext = "gif";
    }
    
    // strip off any suffix
    name = MiscIO.getFileNameWithoutSuffix(name);
    
    name = MiscIO.normalize(name, true);
    name = MiscIO.replaceText(name, ".", "", true); // No dots allowed

    // create the name
    return name + "." + ext;
  }

  protected String nameExtensionAnimationMember(VisualAnimationMember animation, String name, String pext) {
    // base the name on the member name
    name = animation.getName().toLowerCase();

    // We have the name but may be missing the extension
    String ext = pext;
    if (name.lastIndexOf('.') >= 0) {
      ext = MiscIO.getSuffix(name);
    }

    // always use the given extension
    if (!ext.equalsIgnoreCase(pext)) {
      ext = pext;
    }

    // strip off any suffix
    name = MiscIO.getFileNameWithoutSuffix(name);
    
    name = MiscIO.normalize(name, true);
    name = MiscIO.replaceText(name, ".", "", true); // No dots allowed

    // create the name
    return name + "." + ext;
  }

  /**
   * The alt text comes from the member's name if it has one, otherwise from the source name
   * without its extension; whitespace such as tabs and newlines becomes plain spaces.
   */
  protected String computeAltText(VisualMember member, String sourceName) {
    String altTag;
    if (member.getName() != null) {
      altTag = member.getName();
    } else {
      int i = sourceName.lastIndexOf('.');
      if (i != -1) {
        altTag = sourceName.substring(0, i);
      } else {
        altTag = sourceName;
      }
    }
    altTag = CharMatcher.WHITESPACE.replaceFrom(altTag, ' ');

    // If the alt is the same as the source name, drop the last character of the name
    if (altTag.equals(sourceName)) {
      if (sourceName.length() > 1) {
        altTag = sourceName.substring(0, sourceName.length() - 1);
      } else {
        altTag = "Unknown";
      }
    }
    return altTag;
  }

  /**
   * Add a paint to the resource manager, return the name of resource relative to the root
   * @param p the paint to add to the resource manager
   * @param prefFileType the preferred image type extension (gif, jpg, or png) or null to use the suffix of the original paint
   * @param tileLeftTop true to tile the left top region of the paint in the resource
   * @param rm the resource manager
   * @param isUnique true if to enforce unique names
   * @param requestedName the name to use, or null to generate one
   * @return the name of the resource
   */
  protected String addPaint(final Paint p, final String prefFileType, final boolean tileLeftTop, ResourceManager rm, final boolean isUnique, String requestedName) {
    ResourceWriter resourceWriter = new EncodedResourceWriter() {
      @Override
      public void encodeResource(OutputStream out) throws IOException {

        boolean wfile = false;

        // fill the anchor rectangle of a texture paint with the paint
        if (tileLeftTop && p instanceof IsTexturePaint) {
          IsTexturePaint tp = (IsTexturePaint) p;
          Rectangle2D anchorRect = tp.getAnchorRect();

          BufferedImage bi = ImageUtilities.checkoutImage((int) anchorRect.getWidth(), (int) anchorRect.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
          Graphics2D g = bi.createGraphics();
          g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

          g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
          g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
          g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
          g.setColor(Color.WHITE);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g.setPaint(p);
          g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g.dispose();
          encodeImageToStream(bi, out, prefFileType);
          ImageUtilities.checkinImage(bi);

        } else // otherwise just use the underlying image
        {
          // A cached paint whose file path contains a gif, jpg or png extension is copied byte for
          // byte, keeping its original format even if it differs from the preferred type. A failed
          // copy falls back to re-encoding.
          if (p instanceof CachingTexturePaint && encodeImageAsFile()) {
            File f = ((CachingTexturePaint) p).getFile();
            String n = f.getAbsolutePath().toLowerCase();
            if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1 || n.indexOf(".png") != -1) {
              try {
                // assume that if the file name is correct and the extension is valid, 
                // just write the file.
                MiscIO.writeFileToOutputStream(f, out, false, null);
                wfile = true;
              } catch (IOException ioe) {
                // fall back to encoding the image from the paint
              }
            }
          }
          if (!wfile) {
            // extract the image from the paint
            IsTexturePaint tp = (IsTexturePaint) p;
            BufferedImage tb = tp.getImage();

            BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(), tb.getHeight(), BufferedImage.TYPE_INT_ARGB, false);
            Graphics2D g = bi.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            g.drawImage(tb, 0, 0, null);
            g.dispose();
            encodeImageToStream(bi, out, prefFileType);
            ImageUtilities.checkinImage(bi);
          }
        }
      }

      public boolean isComparable() {
        return true;
      }
    };
    String ext = prefFileType;
    // With no preferred type the extension comes from the cached paint's own name; if that is not
    // a known image suffix, or the paint is not cached, the extension stays null.
    if (prefFileType == null && p instanceof CachingTexturePaint) {
      String n = ((CachingTexturePaint) p).getName().toLowerCase();
      if (n.endsWith(".gif") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) {
        ext = MiscIO.getSuffix(n);
      }
    }
    // Generated names use a random number below 10,000,000 and may repeat, so only the unique-name
    // path is guaranteed to avoid collisions. A requested name keeps its base but takes the chosen
    // extension.
    String objName = requestedName == null ? "bkg" + (int) (Math.random() * 10000000) + "." + ext : MiscIO.getFileNameWithoutSuffix(requestedName) + "." + ext;
    return isUnique ? rm.addUniqueResource(objName, resourceWriter) : rm.addResource(objName, resourceWriter);
  }

  /**
   * Override in derived classes to turn off writing a paint's
   * source file directly.
   * @return true
   */
  protected boolean encodeImageAsFile() {
    return true;
  }

  protected void encodeImageToStream(BufferedImage resampled, OutputStream out, String outputType) throws IOException {
    ImageUtilities.writeImage(resampled, out, outputType, null);
  }

  /**
   * The look for a state is applied only when the member uses it. If the look produces a new image
   * the input image goes back to the pool, so callers must use the returned image and not the one
   * they passed in.
   */
  protected static BufferedImage applyLook(VisualMember member, VisualMember.MouseState state, BufferedImage bi) {
    if (member.isLookUsed(state)) {
      Look look = member.getLook(state);

      LookRendering rendering = new LookRendering(bi, true);
      look.apply(rendering);

      BufferedImage filtered = rendering.getImage(false);
      if (filtered != bi) {
        ImageUtilities.checkinImage(bi);
        bi = filtered;
      }

    }
    return bi;
  }

  /**
   * Helper method extracts link from a component
   *
   * @param member the component to get link info from
   * @return the hyperlink associated withe the member or null if none
   */
  protected Hyperlink getLink(VisualComponent member) {
    Hyperlink link = member.getLink();
    if (link == null) {
      Hyperlink links[] = member.getLinks();
      if (links.length == 1) {
        link = links[0];
      } else if (links.length == 2 && links[0].getType() == Hyperlink.TYPE_NONE) {
        link = links[1];
      } else if (links.length == 2 && links[1].getType() == Hyperlink.TYPE_NONE) {
        link = links[0];
      }
    }
    return link;
  }

  public Set<LocalizedString> getWarnings() {
    return warnings;
  }

  protected void addWarning(LocalizedString key) {
    warnings.add(key);
  }

}
