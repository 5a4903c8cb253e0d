package com.t4l.xml;

import com.t4l.io.ReadableResourceManager;
import com.t4l.io.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * XMLShell implements a simple way to convert an XML resource to the form of
 * simple text.  XMLShells can be serialized.
 */
public class XMLShell implements Serializable {
    String xml;
    transient ResourceManager srm;
    
    /**
     * Stores the XML text now, so later changes to value are not reflected.
     */
    public XMLShell( Object value, ResourceManager rm  ) {
        xml = XMLUtils.getEncodedString( value, rm );
        srm = rm;
    }
    
    public String toString() {
        return "XMLShell[ xml=\""+xml+"\" ]";
    }
    
    public ResourceManager getResourceMananger() {
        return srm;
    }
    
    /**
     * Will return null if the resource manager that was instantiated 
     * with this XMLShell is not a ReadableResourceManager
     */
    public Map<String, File> getTable() throws IOException {
        if (srm instanceof ReadableResourceManager)
            return ((ReadableResourceManager)srm).getTable();

        return null;
    }
    
    public String getXML() { return xml; }
    
    /**
     * The resource manager is written only if it is a ReadableResourceManager; any other kind is
     * lost on serialization.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.writeObject( xml );
        boolean writeRM = srm instanceof ReadableResourceManager;
        out.writeBoolean( writeRM );
        if (writeRM)
            out.writeObject(  srm );
    }
    
    /**
     * Must read fields in the same order writeObject writes them.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        xml = (String) in.readObject();
        
        boolean readRM = in.readBoolean();
        if (readRM)
            srm =  (ReadableResourceManager) in.readObject();
        else
            srm = null;
    }
}
