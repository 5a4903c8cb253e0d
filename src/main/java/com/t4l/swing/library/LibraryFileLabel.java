/*
 * A file label for one library resource. When the resource is not a container, the constructor
 * disables the label and sets an "unavailable" tool tip in these cases: a File is missing or
 * unreadable, a non-directory File is rejected by the panel's suffix or filename filter, or a
 * URL's file name is rejected by them. The setToolTipText override records the text and registers
 * with the shared ToolTipManager only while the text is non-null, and getToolTipText returns that
 * text lazily. Icon size follows the global library view mode, and the icon fill color is a static
 * value shared by every instance.
 */
package com.t4l.swing.library;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.FileLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;

import javax.swing.ToolTipManager;

public class LibraryFileLabel extends FileLabel implements LibraryResourceLabel {
    /**
     * 11-point plain font used for the label's name text.
     */
    Font nameFieldFont = new Font("Default", Font.PLAIN, 11);

    ResourceObject libraryObject;
    
    String tooltip;

    int child_count=Integer.MIN_VALUE;
    
    public LibraryFileLabel(ResourceObject libraryObject, LibraryPanel panel) {
        this.libraryObject = libraryObject;
        
        setFont(nameFieldFont);
        
        // Containers return here, so they stay enabled and carry no tool tip.
        if(libraryObject.isResourceContainer()) return;
        
        Object obj=libraryObject.getObject();
        
        if(obj instanceof File) {
            File f=(File)obj;
            f=BetterFile.getBetterFile(f);
            
            // The path is lowercased before the suffix is taken and before it is passed to the
            // filename filter.
            String fileName=f.getAbsolutePath().toLowerCase();
            String suffix=MiscIO.getSuffix(fileName);
            
            // Directories are never forbidden, and with a null panel neither filter check applies.
            boolean forbidden=!f.isDirectory() &&
                    (
                    (panel!=null && !panel.isFileSuffixSupported(suffix))
                    ||
                    (panel!=null && ! panel.getSupportedFilenameFilter().accept(f.getParentFile(),fileName))
                    );
            
            // A missing or unreadable file disables the label even when no panel is given.
            if ((!f.exists() ||!f.canRead()) || 
                        forbidden ) {
                String tip="Resource is unavailable.";
                
                // Could use HTML here, but setToolTipText() also controls showing the tool tip
                super.setToolTipText(tip);
                setEnabled(false);
            }
        } else if(obj instanceof ExtendedURL || obj instanceof URL) {
            ExtendedURL url=null;
            
            // A plain URL is wrapped so both URL kinds yield a file name the same way.
            if(obj instanceof URL) url=new ExtendedURL((URL)obj);
            else url=(ExtendedURL)obj;
            
            String fileName=url.getFileName().toLowerCase();
            String suffix=MiscIO.getSuffix(fileName);
            
            
            // URLs get no existence check; only the suffix and the filter are tested, the filter
            // with a null parent directory.
            boolean forbidden=
                    (
                    (panel!=null && !panel.isFileSuffixSupported(suffix))
                    ||
                    (panel!=null && panel.getSupportedFilenameFilter()!=null && !panel.getSupportedFilenameFilter().accept(null,fileName))
                    );
             
            if (forbidden) {
                String tip="Resource is unavailable.";
                
                // Could use HTML here, but setToolTipText() also controls showing the tool tip
                super.setToolTipText(tip);
                setEnabled(false);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    
    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
    }
    
    private String orgTipText=null;
    private String setTipText=null;
    @Override
    public void setToolTipText(String text) {
        if(orgTipText==null) {
            orgTipText=text;
        }
        
        if(setTipText!=null && !setTipText.equals(text)) tooltip=null;
        
        setTipText=text;
        
        ToolTipManager ttManager = ToolTipManager.sharedInstance();
        if(text!=null) ttManager.registerComponent(this);
        else ttManager.unregisterComponent(this);
    }
    
    @Override
    public String getToolTipText() {
        // Fills the cached tooltip from the last text set on first request; it returns null while
        // no text has been set through this override.
        if(tooltip==null && setTipText!=null) {
            String tt=setTipText;
            
            tooltip=tt;
        }
        
        return tooltip;
    }
    
    public ResourceObject getLibraryObject() {
        return libraryObject;
    }
    
    @Override
    public BetterFile getThumbnailFile() {
        return super.getThumbnailFile();
    }
    
    @Override
    public URL getThumbnailURL() {
        return super.getThumbnailURL();
    }

    static public final Dimension iconModeDimension=new Dimension(64,64);
    static public final Dimension listModeDimension=new Dimension(32,32);
    
    /**
     * Returns a clone so callers may change it without altering the shared constants. The icon and
     * iconNoLabel modes give 64x64, and every other mode gives 32x32.
     */
    @Override
    public Dimension getIconSize() {
        LibraryViewPreference.Mode viewMode=LibraryViewPreference.getMode();
        
        if(viewMode.equals(LibraryViewPreference.Mode.icon) ||
                viewMode.equals(LibraryViewPreference.Mode.iconNoLabel)) 
            return (Dimension)iconModeDimension.clone();

        return (Dimension)listModeDimension.clone();
    }
    
    /**
     * Static, so setFillIconColor on any one label changes the fill color used by all labels.
     */
    public static Color fillColor=Color.white;
    
    @Override
    protected Color fillIconColor() {
        return fillColor;
    }
    
    @Override
    protected void setFillIconColor(Color c) {
        fillColor=c;
    }

    public void dispatchEvent(MouseEvent me) {
        super.dispatchEvent(me);
    }
    
    public LocalizedMenuItem[] getContextualMenuItems() {
        // Null means the label adds no items of its own; the contextual menu checks for null
        // before adding them.
        return null;
    }
    
    public boolean isDraggable() {
        URL u=null;

        if(getObject() instanceof ExtendedURL) { 
            if((((ExtendedURL)getObject()).get("draggable"))!=null) {
                return (((ExtendedURL)getObject()).get("draggable")).equals("true");
            }
            u=((ExtendedURL)getObject()).getURL();
        }
        if(getObject() instanceof URL) u=(URL)getObject();

        
        return (u==null || !urlIsQuery(u));
    }
    
    /**
     * Determine whether the given URL contains a query string.
     */
    @Override
    protected boolean urlIsQuery(URL u) {
        // Any '?' anywhere in the full URL string counts as a query.
        String s = u.toString();
        return (s.indexOf("?") != -1);
    }
    
}
