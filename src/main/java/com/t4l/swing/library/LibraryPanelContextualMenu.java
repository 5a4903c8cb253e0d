/*
 * Popup menu for the library list. It offers the selected label's own items, a set-fill item that
 * turns the selected image resource into a texture fill, and a set-as-default-category item for
 * containers. show rebuilds the items on each call, selects the label, and defers display to the
 * event dispatch thread. Set-fill work runs on a separate thread: a URL is first downloaded to a
 * file under a task description, then the file is read as an image or rendered graphic document.
 * The image is fitted to the page and applied to the fillables through a SetFillAction performed
 * by the document editor's action manager. Subclasses change behavior by overriding
 * updateMenuItems, the can/do methods, addImageMargins, getBackgroundFillColor and getFillables.
 */
package com.t4l.swing.library;

import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProjectEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualDocumentRenderer;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class LibraryPanelContextualMenu extends JPopupMenu {
    private static final long serialVersionUID = 1L;

    protected final ApplicationFrame appFrame;

    protected final LibraryPanel libraryPanel;

    protected final LocalizedMenuItem setFillMenu;

    protected final LocalizedMenuItem setDefaultCategoryMenu;

    /**
     * When true, the image is stretched to the full page size, ignoring its aspect ratio; when
     * false it is scaled proportionally.
     */
    private boolean stretchImageToPage = false;

    /**
     * Shared by both items. It acts on the list's selection at click time, which show set to the
     * label the menu was opened for.
     */
    ActionListener menuActionListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            ResourceLabel label = (ResourceLabel) libraryPanel.getList()
                    .getSelectedValue();

            if (src == setFillMenu) {
                doSetFill(label);
            } else if (src == setDefaultCategoryMenu) {
                doSetAsDefaultCategory(label);
            }
        }
    };

    /**
     * Shows the menu later at the stored point on the list. The isShowing check keeps a second
     * queued run from re-showing a menu already open.
     */
    class ShowContextualMenuRunnable implements Runnable {
        Point mouseLoc = null;

        public ShowContextualMenuRunnable(Point p) {
            mouseLoc = p;
        }

        public void run() {
            if (!isShowing()) {
                show(libraryPanel.getList(), mouseLoc.x, mouseLoc.y);
            }
        }
    }

    public LibraryPanelContextualMenu(ApplicationFrame appFrame,
            LibraryPanel libraryPanel) {
        // Uses the "LibraryPanel.SetPageFill" item key and proportional scaling.
        this(appFrame, libraryPanel, "LibraryPanel.SetPageFill", false);
    }

    public LibraryPanelContextualMenu(ApplicationFrame appFrame,
            LibraryPanel libraryPanel, String fillMenuKey, boolean stretchImageToPage) {
        super();
        this.appFrame = appFrame;
        this.libraryPanel = libraryPanel;
        this.stretchImageToPage = stretchImageToPage;

        setFillMenu = new LocalizedMenuItem(fillMenuKey);
        setFillMenu.addActionListener(menuActionListener);

        setDefaultCategoryMenu = new LocalizedMenuItem(
                "LibraryPanel.SetDefaultCategoryMenu");
        setDefaultCategoryMenu.addActionListener(menuActionListener);
    }

    /*
     * Rebuilds the menu for the given label and shows it at the given
     * location on the library list.
     */
    public void show(Object currentDirectory, ResourceLabel selectedLabel,
            Point loc) {
        // The two fixed items are reused across calls, so everything from the previous show is
        // cleared before items are added for this label.
        removeAll();

        if (selectedLabel instanceof LibraryResourceLabel
                && ((LibraryResourceLabel) selectedLabel)
                        .getContextualMenuItems() != null) {
            JMenuItem[] items = ((LibraryResourceLabel) selectedLabel)
                    .getContextualMenuItems();

            for (int i = 0; i < items.length; i++)
                add(items[i]);
        }

        // Runs before the checks below so a subclass can hide the fill item through its
        // visibility; the base version shows the fill item and hides the default-category item.
        updateMenuItems();

        if (canSetFill(selectedLabel) && setFillMenu.isVisible()) {
            // A separator is added only when label-supplied items come before the fill item.
            if (getComponentCount() > 0)
                addSeparator();
            add(setFillMenu);
        }

        if (canSetAsDefaultCategory(selectedLabel)) {
            add(setDefaultCategoryMenu);
        }

        // A menu with no items is never shown, and in that case the list selection is left
        // unchanged.
        if (getComponentCount() > 0) {
            // FIRST we set the size of this menu
            setSize(getPreferredSize());

            // Select the label the menu is shown for.
            libraryPanel.getList().setSelectedValue(selectedLabel, false);

            // NOW we create the runnable object that will show the menu
            Runnable runnable = new ShowContextualMenuRunnable(loc);

            // FINALLY the menu is shown later on the event dispatch thread.
            MiscAWT.invokeLater(runnable);
        }
    }

    protected void updateMenuItems() {
        setFillMenu.setVisible(true);
        setDefaultCategoryMenu.setVisible(false);
    }

    /**
     * Only library labels that are containers qualify.
     */
    protected boolean canSetAsDefaultCategory(ResourceLabel selectedLabel) {
        return (selectedLabel instanceof LibraryResourceLabel && selectedLabel
                .isContainer());
    }

    protected void doSetAsDefaultCategory(ResourceLabel selectedLabel) {
        if (selectedLabel instanceof LibraryResourceLabel) {
            ProjectEditor.setDefaultLibraryCategory(libraryPanel
                    .getApplicationFrame().getActionManager(), libraryPanel
                    .getApplicationFrame().getDocumentNodeRoot(),
                    ((LibraryResourceLabel) selectedLabel).getLibraryObject());
        }
    }

    /**
     * Only File, ExtendedURL and URL objects whose image type ImageUtilities accepts qualify. Any
     * other object is logged to standard error and rejected; null labels and containers return
     * false first.
     */
    protected boolean canSetFill(ResourceLabel selectedLabel) {
        if (selectedLabel == null || selectedLabel.isContainer())
            return false;

        Object selObject = selectedLabel.getObject();
        if (selObject instanceof File) {
            return ImageUtilities.accepts((File) selObject);
        }
        if (selObject instanceof ExtendedURL) {
            return ImageUtilities
                    .accepts(((ExtendedURL) selObject).getURL());
        }
        if (selObject instanceof URL) {
            return ImageUtilities.accepts((URL) selObject);
        }
        
        System.err.println("Can't set fill with label: "+selectedLabel.getName());
        System.err.println("    "+selObject);
        
        return false;
    }

    protected void doSetFill(final ResourceLabel clickedLabel) {
        // On the event dispatch thread, the same method is re-run on a new "Setting Fill" thread
        // so downloading and decoding don't block the UI. The second run passes this check and
        // does the work.
        if (SwingUtilities.isEventDispatchThread()) {
            Thread thread = new Thread("Setting Fill") {
                @Override
                public void run() {
                    doSetFill(clickedLabel);
                }
            };
            thread.start();
            return;
        }

        File fillFile = null;

        if (clickedLabel == null || clickedLabel.isContainer())
            return;

        Object selObject = clickedLabel.getObject();
        
        // A File goes straight to the file path below. An ExtendedURL is unwrapped first so it
        // takes the same download path as a plain URL.
        if (selObject instanceof File) fillFile = (File) selObject;

        if(selObject instanceof ExtendedURL) {
            selObject=((ExtendedURL)selObject).getURL();
        }
        
        if (selObject instanceof URL) {
            URL url = (URL) selObject;
            doSetFill(url, clickedLabel.getName());
        }
        
        if(fillFile!=null) doSetFill(fillFile);
    }

    public void doSetFill(URL url, String name) {
        File fillFile = null;

        // A null name becomes empty so the download messages still have text.
        if (name == null)
            name = "";

        TaskDescription td = appFrame.createTaskDescription(Strings.Get(
                "IO.DownloadingFileMessageColon", name), Strings
                .Get("IO.DownloadingFileMessage"));
        try {
            // An exception here is printed and leaves fillFile null, so no fill is applied.
            fillFile = MiscIO.downloadURL(url, null, td);
        } catch (Exception e) {
            e.printStackTrace();
        }

        td.checkCancellation();
        td.finish();

        if (fillFile != null)
            doSetFill(fillFile);
    }

    protected void doSetFill(File file) {
        // All fillables get the fill, but the page size is taken from the first one only, through
        // its canvas. An empty fillables array throws.
        DocumentNode[] fillables = getFillables();
        if (fillables.length == 0)
            throw new RuntimeException();

        Dimension pageSize = null;

        if (fillables[0] instanceof HasBounds) {
            VisualCanvas canvas = null;
            if (fillables[0] instanceof VisualMember) {
                VisualMember member = (VisualMember) fillables[0];
                canvas = member.getCanvas();
            } else if (fillables[0] instanceof VisualCanvas) {
                canvas = (VisualCanvas) fillables[0];
            }

            if (canvas != null) {
                pageSize = new Dimension(canvas.getWidth(), canvas.getHeight());
            }
        }

        // A file that can't be read as an image or graphic ends the call with no fill and no
        // message.
        BufferedImage pageImage = getPageImage(file, pageSize);
        if (pageImage == null)
            return;

        doSetFill(pageImage, file, pageSize);
    }

    protected void doSetFill(BufferedImage image, File imageFile,
            Dimension pageSize) {
        // The texture rectangle starts at the origin and spans the page size, so one copy of the
        // page image covers the page.
        CachingTexturePaint newPaint = new CachingTexturePaint(image,
                new Rectangle(0, 0, pageSize.width, pageSize.height));

        try {
            // Fillables are fetched again, so the action targets whatever getFillables returns at
            // this point.
            DocumentNode[] fillables = getFillables();
            final DocumentEditor docEditor = appFrame.getDocumentEditor();

            SetFillAction action = new SetFillAction(docEditor
                    .getActionManager().newActionContext(), fillables,
                    newPaint, true, new Long(System.currentTimeMillis()));
            docEditor.getActionManager().perform(action);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Renders a graphic document at its own width and height. It returns null after printing an
     * IOException, and the stream is closed in every case.
     */
    protected BufferedImage readGraphic(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            VisualDocumentRenderer vdr = new VisualDocumentRenderer(in, false, null);
            VisualComponent vc = vdr.getVisualComponent();
            Dimension imageSize = new Dimension(vc.getWidth(), vc.getHeight());
            return vdr.createImage(imageSize.width, imageSize.height);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    protected BufferedImage getPageImage(File file, Dimension pageSize) {
        // A normal image decode is tried first. Rendering as a graphic document is the fallback,
        // used only when decoding returns null and the file passes the graphic file filter.
        BufferedImage fileImage = ImageUtilities.createBufferedImage(file);
        if (fileImage == null
                && Tech4Learning.getGraphicFileFilter().accept(file)) {
            fileImage = readGraphic(file);
        }
        if (fileImage == null)
            return null;

        Dimension imageSize = new Dimension(fileImage.getWidth(), fileImage
                .getHeight());
        // Example: a 300x400 image on an 800x600 page has portrait against landscape orientation,
        // so a page-sized image is built. If proportional scaling yields 450x600, the image is
        // drawn at x = 400 - 225 = 175, y = 0, and white fills the sides.
        Dimension scaledImageSize = stretchImageToPage ? new Dimension(
                pageSize) : Scaling.scaleDimensionsProportionally(imageSize,
                pageSize);

        // Margins are only needed when stretching or when the image and page
        // orientations differ
        if ((stretchImageToPage || (getOrientation(imageSize.width,
                imageSize.height) != getOrientation(pageSize.width, pageSize.height)))
                && addImageMargins()) {
            BufferedImage pageImage = ImageUtilities.createBufferedImage(
                    pageSize.width, pageSize.height,
                    BufferedImage.TYPE_INT_ARGB, false);

            Graphics2D g = pageImage.createGraphics();

            g.setColor(getBackgroundFillColor());
            g.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());

            // Maps the whole source image onto the scaled rectangle centered on the page.
            AffineTransform transform = AffineTransformUtils
                    .createTransform(new Rectangle(0, 0, fileImage.getWidth(),
                            fileImage.getHeight()), new Rectangle(pageSize.width
                            / 2 - scaledImageSize.width / 2, pageSize.height
                            / 2 - scaledImageSize.height / 2,
                            scaledImageSize.width, scaledImageSize.height));

            g.setTransform(transform);
            g.drawImage(fileImage, 0, 0, null);

            g.dispose();

            return pageImage;
        } else {
            return fileImage;
        }
    }

    protected boolean addImageMargins() {
        return true;
    }

    protected Color getBackgroundFillColor() {
        return Color.white;
    }

    /**
     * Returns 0 for square, 1 for landscape and -1 for portrait, so a square image on a landscape
     * page counts as a different orientation.
     */
    private int getOrientation(int w, int h) {
        if (w == h)
            return 0;

        return (w > h) ? 1 : -1;
    }

    /**
     * The base version fills only the current canvas and throws NullPointerException when there is
     * none.
     */
    protected DocumentNode[] getFillables() {
        VisualCanvas canvas = appFrame.getCanvas();
        if (canvas == null)
            throw new NullPointerException();

        DocumentNode[] fillables = { canvas };

        return fillables;
    }
}
