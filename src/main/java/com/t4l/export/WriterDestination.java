package com.t4l.export;

import java.io.IOException;

/*  the interface between the writers and the underlying storage */


public interface WriterDestination {

    public boolean isInitialized();
    
    public String getName();
    
    public java.net.URL getIndexURL();

    public void open() throws IOException;

    public void close() throws IOException;
  
}
