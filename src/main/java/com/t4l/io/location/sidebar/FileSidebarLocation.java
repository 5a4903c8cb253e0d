/*
 * Sidebar entry for a local folder, identified by a path stored under filePath whose last
 * component becomes the nickname. createIOLocation wraps the path in a FileLocation. The static
 * matches compares canonical paths, and ActivitiesSidebarLocation also uses it for its folders.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.AbstractLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;

import java.io.File;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class FileSidebarLocation extends SidebarLocation
{
    
    
    
    public FileSidebarLocation()
    {
        super("file");
    }
    
    
    
    /**
     * An entry read from XML has its nickname recomputed from the stored path.
     */
    public FileSidebarLocation(Element xmlElement)
    {
        super(xmlElement);
        defineNicknameFromFilePath();
    }
    
    
    
    protected FileSidebarLocation(FileSidebarLocation loc)
    {
        super(loc);
    }
    
    
    
    public boolean matches(IOLocation loc)
    {
        return matches(loc, (String)getValue("filePath", ""));
    }
    
    
    /**
     * Compares canonical forms with any trailing separator dropped, so "/data/docs/" and
     * "/data/docs" match. Any exception, such as a failed canonicalisation, is logged and gives
     * false.
     */
    public static boolean matches(IOLocation loc, String filePath)
    {
        
        if (! (loc instanceof FileLocation)) {
            return false;
        } else {
            try {
                FileLocation fl = (FileLocation) loc;
                String s1 = fl.getFile().getCanonicalPath();
                String s2 = new File(filePath).getCanonicalPath();
                
                
                if (s1.endsWith(File.separator)) {
                    s1 = s1.substring(0, s1.length() - File.separator.length());
                }
                if (s2.endsWith(File.separator)) {
                    s2 = s2.substring(0, s2.length() - File.separator.length());
                }
                
                
                
                return s1.equals(s2);
            } catch (Exception e) {
                ErrorManager.println(e);
                return false;
            }
        }
    }
    
    
    
    // Clone the Location instance.
    public SidebarLocation cloneLocation() {
        return new FileSidebarLocation(this);
    }
    
    
    
    protected Class<?> getKeyType(String key)
    {
        return super.getKeyType(key);
    }
    
    
    public String getFilePath()
    {
        return (String) getValue("filePath", "");
    }
    
    
    public void setFilePath(String filePath)
    {
        if (filePath == null) {
            filePath = "";
        }
        setValue("filePath", filePath);
        defineNicknameFromFilePath();
    }
    
    
    
    /**
     * Keeps the text after the last separator once a trailing one is removed: "/home/u/Projects/"
     * gives "Projects". A path without a separator is used whole, and an empty path gives an empty
     * nickname.
     */
    private void defineNicknameFromFilePath()
    {
        String filePath = getFilePath();
        String nickname = filePath;
        
        if (nickname.endsWith(File.separator)) {
            nickname = nickname.substring(0, nickname.length() - File.separator.length());
        }
        
        int i = nickname.lastIndexOf(File.separator);
        if (i != -1) {
            nickname = nickname.substring(i + 1);
        }
        
        setNickname(nickname);
    }
    
    
    
    public IOLocation createIOLocation(Cancellable cancellable)
    {
        return new FileLocation(new File(getFilePath()));
    }
    
    
    
    /**
     * Builds a throwaway FileLocation to ask for its icon and falls back to the generic folder
     * icon if that throws.
     */
    public Icon getIcon()
    {
        try {
            return createIOLocation(null).getIcon(null);
        } catch (Exception e) {
            return AbstractLocation.FOLDER_ICON;
        }
    }
    
    
    
}
