/*
 * Shows a modal dialog where the user picks an image from a list of library folders or browses for
 * one, previews it scaled into a small panel, and on OK turns the file into visual members added
 * to the owning application frame. The folder list comes from buildSpecialFolders, which reads
 * roaming preferences and system folder paths; update() rebuilds the panel from that list.
 * Selection changes in the file panel repaint the preview, and both the preview painter and the OK
 * handler fall back to lastFile when nothing, or only a folder, is selected. Browse sets lastFile
 * and clears the panel selection so that this fallback picks up the browsed file.
 */
package com.t4l.ib;

import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FilePanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualPackageImageToolkit;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImageBlenderLibraryDialog extends JDialog
{
    ApplicationFrame frame;
    FilePanel filePanel;
    LocalizedButton ok = new LocalizedButton(Strings.getDefaultStrings(), "ImageBlenderLibraryDialog.Open");
    LocalizedButton cancel = new LocalizedButton(Strings.getDefaultStrings(), "ImageBlenderLibraryDialog.Cancel");
    LocalizedButton browse = new LocalizedButton(Strings.getDefaultStrings(), "ImageBlenderLibraryDialog.Browse");
    /**
     * Most recently previewed or browsed file; it is written by the preview painter and the browse
     * handler, and read by both the painter and the OK handler.
     */
    File lastFile;
    JPanel preview = new JPanel() {
        VisualPackageImageToolkit vToolkit = new VisualPackageImageToolkit();

        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            // A selected folder counts as no selection, so the preview keeps showing the last file
            // instead of going blank.
            File currentFile = filePanel.getSelectedFile();

            if(currentFile != null && currentFile.isDirectory())
            {
                currentFile = null;
            }

            if(currentFile == null)
            {
                currentFile = lastFile;
            }

            if(currentFile != null)
            {
                BufferedImage bi = null;

                // The image is looked for in order: the "large_preview.png" zip entry, then the
                // visual toolkit, then a plain image decode; each step runs only if the one before
                // gave null.
                if(Tech4Learning.getGraphicFileFilter().accept(currentFile.getParentFile(), currentFile.getName()))
                {
                    try
                    {
                        URL url = currentFile.toURI().toURL();

                        // Any failure here, such as a file that is not a zip, is swallowed so that
                        // the toolkit attempt below still runs.
                        bi = ImageUtilities.getXMLZipEntryAsImage(url, "large_preview.png");
                    }
                    catch(Exception e)                    {}

                    if(bi == null)
                    {
                        try
                        {
                            bi = (BufferedImage)vToolkit.createImage(currentFile, null);
                        }
                        catch(IOException e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                }

                if(bi == null)
                {
                    // This can still return null, in which case nothing is drawn but lastFile is
                    // still updated below.
                    bi = ImageUtilities.createBufferedImage(currentFile);
                }

                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHints(VisualComponent.qualityHints);

                if(bi != null)
                {
                    // Fits the image inside a square of side z, centred in the panel with a 2 px
                    // margin; e.g. panel 200x150 gives zx=196, zy=146, z=146, and a 400x200 image
                    // gets ratio 0.365, size 146x73, offset x=2+(196-146)/2=27,
                    // y=2+(146-73)/2=38.5.
                    int zx = getWidth() - 4;
                    int zy = getHeight() - 4;
                    int x = 2;
                    int y = 2;
                    int z = Math.min(zx, zy);
                    Rectangle r = new Rectangle(x, y, zx, zy);

                    AffineTransform oldT = g2.getTransform();
                    AffineTransform t = new AffineTransform();
                    Rectangle2D r2 = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
                    double ratio = z / Math.max(r2.getWidth(), r2.getHeight());

                    t.translate(r.x - (ratio * r2.getWidth() - r.width) / 2, r.y - (ratio * r2.getHeight() - r.height) / 2);
                    t.scale(ratio, ratio);

                    t.translate(-r2.getX(), -r2.getY());

                    // The fitting transform is concatenated onto the graphics' current transform
                    // so any translation already applied by Swing to this component is kept.
                    AffineTransform t2 = new AffineTransform(oldT);
                    t2.concatenate(t);

                    g2.setTransform(t2);

                    g.drawImage(bi, 0, 0, null);
                }
            }

            // Remembering the painted file is what lets OK open the previewed image after the
            // selection has been cleared.
            if(currentFile != null)
            {
                lastFile = currentFile;
            }
        }
    };

    @Override
    public void show()
    {
        // The preview size is fixed to 200x150 and the dialog re-packed and centred each time it
        // is shown.
        Dimension d = new Dimension(200, 150);

        preview.setPreferredSize(d);
        preview.setSize(d);

        pack();

        WindowManager.centerWindow(this);

        super.show();
    }

    public ApplicationFrame getFrame()
    {
        return frame;
    }

    public ImageBlenderLibraryDialog(ApplicationFrame frame)
    {
        // Third argument true makes the dialog modal, so show() blocks the caller until hide()
        // runs.
        super(frame, Strings.Get("ImageBlenderLibraryDialog.Library"), true);
        this.frame = frame;

        FilenameFilter filter = Tech4Learning.getGraphicImageFileFilter();

        // The panel starts with the folders from buildSpecialFolders and lists only what the
        // graphic image filter accepts.
        filePanel = new FilePanel(buildSpecialFolders(), false, filter, 32);

        setResizable(false);

        preview.setOpaque(false);

        JPanel shell = new JPanel();
        shell.setBorder(new RoundedBorder());
        shell.add(preview);

        filePanel.setPreferredSize(new Dimension(200, 350));

        JPanel buttons = new JPanel(new GridBagLayout());
        JPanel rightPanel = new JPanel(new GridBagLayout());

        // One constraints object is reused for every add, so each field that must differ from the
        // previous component is reset before the add.
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.gridheight = 2;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(5, 5, 5, 5);

        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(filePanel, c);
        c.gridx++;

        // The right column, holding the preview label, the bordered preview and Browse, keeps its
        // preferred size and is centred in its cell.
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.CENTER;

        getContentPane().add(rightPanel, c);
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0;
        getContentPane().add(buttons, c);

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        rightPanel.add(new JLabel(Strings.Get("ImageBlenderLibraryDialog.Preview")), c);
        c.gridy++;
        c.weighty = 1;
        rightPanel.add(shell, c);
        c.gridy++;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        rightPanel.add(browse, c);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 2;
        c.gridy++;
        c.gridwidth = 1;
        buttons.add(cancel, c);

        c.gridx++;
        buttons.add(ok, c);

        pack();

        WindowManager.centerWindow(this);

        // An action event from the file panel is routed through the OK button, so it gets exactly
        // the same handling as clicking OK.
        filePanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                ok.doClick();
            }
        });

        filePanel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                preview.repaint();
            }
        });

        // Making OK the root pane's default button lets Enter trigger it.
        ok.setDefaultCapable(true);
        getRootPane().setDefaultButton(ok);

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                hide();
            }
        });

        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                File file = MiscFileDialog.openFileDialog(null, browse, Tech4Learning.getGraphicImageFileFilter(),
                    Strings.Get("ImageBlenderLibraryDialog.SupportedFiles"));

                // Cancelling the browse leaves lastFile and the selection unchanged and exits by
                // throwing UserCancelledException.
                if(file == null)
                {
                    throw new UserCancelledException();
                }

                lastFile = file;

                // Clearing the selection makes the preview and OK use lastFile, i.e. the browsed
                // file.
                filePanel.selectNone();
                preview.repaint();
            }
        });

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                File file = filePanel.getSelectedFile();

                // OK on a folder navigates into it and leaves the dialog open rather than closing.
                if(file != null && file.isDirectory())
                {
                    filePanel.setDirectory(file);
                    return;
                }

                if(file == null)
                {
                    file = lastFile;
                }

                // The dialog closes before loading; with neither a selection nor a lastFile it
                // closes without adding anything.
                hide();

                if(file != null)
                {
                    try
                    {
                        // The file may yield zero members, in which case nothing is added; load
                        // errors are printed and likewise add nothing.
                        VisualMember[] m = VisualMember.createVisualMember(file, null);

                        if(m.length > 0)
                        {
                            getFrame().add(m, null, AddAction.AddType.NORMAL, false, false, false);
                        }
                    }
                    catch(Exception e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        });
    }

    public void update()
    {
        // Replaces the panel's folder list with one freshly read from the current preferences.
        filePanel.rebuild(buildSpecialFolders());
    }

    /**
     * Collects My Documents, My Pictures, the clip art and photos media folders, then any
     * user-added directories, in that order. Each built-in folder is skipped when its roaming
     * boolean preference (default true) is off, its path is null, or the folder does not exist or
     * cannot be read.
     */
    private File[] buildSpecialFolders()
    {
        Vector files = new Vector();
        File f;

        if(PreferenceManager.roaming.getBoolean("imageblender.library.mydocuments", true) && SystemConfiguration.mydocuments != null)
        {
            f = new File(SystemConfiguration.mydocuments);

            if(f.exists() && f.canRead())
            {
                files.add(f);
            }
        }

        if(PreferenceManager.roaming.getBoolean("imageblender.library.mypictures", true) && SystemConfiguration.mypictures != null)
        {
            f = new File(SystemConfiguration.mypictures);

            if(f.exists() && f.canRead())
            {
                files.add(f);
            }
        }

        if(PreferenceManager.roaming.getBoolean("imageblender.library.clipart", true))
        {
            f = MiscIO.getMediaDirectory(Strings.Get("ImageBlenderLibraryDialog.ClipArt"));

            if(f != null && f.exists() && f.canRead())
            {
                files.add(f);
            }
        }

        if(PreferenceManager.roaming.getBoolean("imageblender.library.photos", true))
        {
            f = MiscIO.getMediaDirectory(Strings.Get("ImageBlenderLibraryDialog.Photos"));

            if(f != null && f.exists() && f.canRead())
            {
                files.add(f);
            }
        }

        String libKey = "imageblender.library.directories";

        // Only the values of this preference family are used, each as a directory path; keys are
        // ignored, their enumeration order is that of the Properties table rather than insertion
        // order, and no duplicate check is made against the built-in folders.
        Properties props = PreferenceManager.roaming.getFamily(libKey);
        Enumeration e = props.keys();

        while(e.hasMoreElements())
        {
            String s = props.getProperty((String)e.nextElement());

            f = new File(s);

            if(f.exists() && f.canRead())
            {
                files.add(f);
            }
        }

        // The array may be empty when every folder is disabled or unreadable.
        return (File[])files.toArray(new File[files.size()]);
    }
}
