package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSJException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FileSinks set up encoders, multiplexer and file writer for encoding and saving media.
 */
public class FileSink extends Sink {

    public static final int MP4 = 0;
    public static final int OGG = 1;
    public static final int MKV = 2;

    /**
     * Creates a FileSink writing to the given path. Missing parent directories are created.
     *
     * @param path path to the file including the applied file extension
     */
    public FileSink(String path) {
        this.path = path;

        try {
            // getAbsoluteFile gives a bare name like "out.avi" the working directory as parent, so
            // getParent is not null.
            if (!new File(new File(this.path).getAbsoluteFile().getParent()).exists())
                new File(new File(this.path).getAbsoluteFile().getParent()).mkdirs(); 

        } catch( Exception e) {
			// Any failure while checking or creating the directory is reported as code -40.
			throw new DSJException("failed to create parent directory", DSJException.E_INVALID_FILE);
		}

        majorType = 2;
        subType = 2;
    }



    /**
     * Generates a FileSink from the contents of the DSJ XML configuration, based on an entry in 
     * the <tt>&lt;sinkmodules&gt;</tt> section. <br>
     * Each filter is looked up by clsid first and by name if that gives no usable filter.
     *
     * @param name name of the module as in the XML
     * @param path path to the file including the file extension
     * @return the FileSink, or null if no module of that name is found
     */
    public static FileSink fromXML(String name, String path) {
        // The setup must contain a modules element with a sinkmodules child. Otherwise item(0) is
        // null and the next calls throw NullPointerException.
        Document xmldoc = DSEnvironment.getXMLSetup();

        NodeList nl = xmldoc.getDocumentElement().getElementsByTagName("modules");

        nl = ((Element)nl.item(0)).getElementsByTagName("sinkmodules");
        nl = ((Element)(nl.item(0))).getElementsByTagName("module");

        Node n = null;
        // The name match ignores case, and the first matching module wins.
        for (int i = 0; i< nl.getLength(); i++) {
            if (((Element)nl.item(i)).getAttribute("name").equalsIgnoreCase(name)) {
                n = nl.item(i);
                break;
            }
        }
        if (n == null) return null;

        // The sink, and any parent directories, are only created once a module has matched.
        FileSink newSink = new FileSink(path);

        Node n2;

        n2 = ((Element)n).getElementsByTagName("audioencoder").item(0);
        if (n2 != null) newSink.setAudioEncoder(DSFilterInfo.filterInfoForCLSID(((Element)n2).getAttribute("clsid")));

        // A CLSID result named "none" or "ACM Wrapper" is replaced by a lookup on the name
        // attribute. The encoder info must not be null here.
        if (n2 != null
                &&(newSink.getAudioEncoderInfo().getName().equalsIgnoreCase("none")
                        || newSink.getAudioEncoderInfo().getName().equalsIgnoreCase("ACM Wrapper"))) newSink.setAudioEncoder(DSFilterInfo.filterInfoForName(((Element)n2).getAttribute("name")));

        n2 = ((Element)n).getElementsByTagName("videoencoder").item(0);
        if (n2 != null) newSink.setVideoEncoder(DSFilterInfo.filterInfoForCLSID(((Element)n2).getAttribute("clsid")));

        // The same rule for video, with "ICM Wrapper" as the generic name.
        if ((n2 != null)
                &&(newSink.getVideoEncoderInfo().getName().equalsIgnoreCase("none")
                        || newSink.getVideoEncoderInfo().getName().equalsIgnoreCase("ICM Wrapper"))) newSink.setVideoEncoder(DSFilterInfo.filterInfoForName(((Element)n2).getAttribute("name")));

        n2 = ((Element)n).getElementsByTagName("muxer").item(0);
        if (n2 != null)	newSink.setMultiplexer(DSFilterInfo.filterInfoForCLSID(((Element)n2).getAttribute("clsid")));

        // The muxer and the file writer fall back to the name only when the CLSID result is named
        // "none".
        if ((n2 != null) && newSink.getMultiplexerInfo().getName().equalsIgnoreCase("none")) newSink.setMultiplexer(DSFilterInfo.filterInfoForName(((Element)n2).getAttribute("name")));

        n2 = ((Element)n).getElementsByTagName("filewriter").item(0);
        if (n2 != null) newSink.setFileWriter(DSFilterInfo.filterInfoForCLSID(((Element)n2).getAttribute("clsid")));

        if ((n2 != null) && newSink.getWriterInfo().getName().equalsIgnoreCase("none")) newSink.setFileWriter(DSFilterInfo.filterInfoForName(((Element)n2).getAttribute("name")));

        return newSink;
    }

    /**
     * Creates a FileSink with hard wired filters for one of the predefined file types.
     * Throws a DSJException if a needed filter is not found; returns null for an unknown type.
     * 
     * @param type
     *            constant indicating the file type. One of
     *            FileSink#MP4, FileSink#MKV, FileSink#OGG
     * @param filePath
     *            path to the file; for MKV the extension is replaced by .mkv if the path
     *            does not contain ".mkv"
     * @return the FileSink, or null
     */
    public static FileSink forType(int type, String filePath) {
        FileSink newSink = null;
        DSFilterInfo ai = null;
        DSFilterInfo vi = null;
        DSFilterInfo muxer = null;

        switch (type) {

            case MP4 :
                newSink = new FileSink(filePath);

                // Filters are set in the order muxer, audio, video. The first missing one throws,
                // and the partly set sink is never returned.
                muxer = DSFilterInfo.filterInfoForName("3ivx D4 Media Muxer");
                if (muxer != null) newSink.setMultiplexer(muxer);
                else throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
                ai = DSFilterInfo.filterInfoForName("3ivx D4 Audio Encoder");
                if (ai != null) newSink.setAudioEncoder(ai);
                else throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
                vi = DSFilterInfo.filterInfoForName("3ivx D4 Video Encoder");
                if (vi != null) newSink.setVideoEncoder(vi);
                else throw new DSJException("MP4Sink, 3ivX filters not found", DSJException.E_FILTER_NOT_FOUND);
                break;

            case OGG :
                newSink = new FileSink(filePath);

               	muxer = DSFilterInfo.filterInfoForCLSID("{1F3EFFE4-0E70-47C7-9C48-05EB99E20011}");
                if (muxer != null) newSink.setMultiplexer(muxer);
                else throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
                ai = DSFilterInfo.filterInfoForCLSID("{5C94FE86-B93B-467F-BFC3-BD6C91416F9B}");
                if (ai != null) newSink.setAudioEncoder(ai);
                else throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);
                vi = DSFilterInfo.filterInfoForCLSID("{5C769985-C3E1-4F95-BEE7-1101C465F5FC}");
                if (vi != null) newSink.setVideoEncoder(vi);
                else throw new DSJException("OggSink, filters not found", DSJException.E_FILTER_NOT_FOUND);

                // Null sets the writer to doNotRender().
                newSink.setFileWriter(null);
                break;

            case MKV :
                // Without ".mkv" the path is cut at its last dot, so "C:\video\clip.avi" becomes
                // "C:\video\clip.mkv". A path without any dot makes substring throw.
                newSink = new FileSink((filePath.indexOf(".mkv") < 0) ? filePath.substring(0, filePath.lastIndexOf(".")) + ".mkv" : filePath);

                muxer = DSFilterInfo.filterInfoForCLSID("{1E1299A2-9D42-4F12-8791-D79E376F4143}");
                if (muxer != null) newSink.setMultiplexer(muxer);
                else throw new DSJException("MKVSink, filters not found", DSJException.E_FILTER_NOT_FOUND);

                // MKV sets only the muxer. Value 8 is ORed into the inherited flags, keeping the
                // other bits.
                newSink.flags |= 8;
                break;
        }

        // An unknown type returns null without creating a sink or any directories.
        return newSink;
    }

    /**
     * Sets the file writer filter. Null sets it to doNotRender().
     *
     * @param i the FilterInfo encapsulating the respective DirectShow filter
     */
    public void setFileWriter(DSFilterInfo i) {
        // After this call the writer is never null.
        writer = (i == null) ? DSFilterInfo.doNotRender() : i;
    }

    /**
     * Returns a textual representation for debugging purposes.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("FileSink: ");
        sb.append(path);
        sb.append("\n");
        // Unset filters are skipped by catching NullPointerException, so the text lists only what
        // is set.
        try {
            sb.append(audioEncoder.getName());
            sb.append("\n");
        } catch (NullPointerException e) {
        }
        try {
            sb.append(videoEncoder.getName());
            sb.append("\n");
        } catch (NullPointerException e) {
        }
        try {
            sb.append(muxer.getName());
            sb.append("\n");
        } catch (NullPointerException e) {
        }
        try {
            sb.append(writer.getName());
        } catch (NullPointerException e) {
        }
        return sb.toString();
    }

}
