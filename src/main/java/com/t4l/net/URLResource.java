package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.URL;

/**
 * A wrapper for URLs so that they can be displayed by name.
 */
public class URLResource
{
    URL url;
    String name = "resource";
    
    public URLResource(URL url)
    {
        this(url, null);   
    }
    
    public URLResource(URL url, String name)
    {
        this.url = url;
        // A null name takes the file name from the URL; a name given later through setName is kept
        // as given.
        if(name == null)
            this.name = MiscIO.getFileName(url); //in case the name is not specified, use a file name by default
        else
            this.name = name;
    }
    
    public URL getURL()
    {
        return url;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
}
