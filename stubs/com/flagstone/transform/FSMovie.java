/*
 * FSMovie: a Flash movie: its frame size and rate and its objects (the FS objects, and the tags of kinds the program does not read, as Transform 3 decoded them).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import com.flagstone.transform.button.DefineButton;
import com.flagstone.transform.button.DefineButton2;
import com.flagstone.transform.font.DefineFont;
import com.flagstone.transform.font.DefineFont2;
import com.flagstone.transform.image.DefineImage;
import com.flagstone.transform.image.DefineImage2;
import com.flagstone.transform.image.DefineJPEGImage;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.DefineJPEGImage3;
import com.flagstone.transform.image.JPEGEncodingTable;
import com.flagstone.transform.movieclip.DefineMovieClip;
import com.flagstone.transform.shape.DefineMorphShape;
import com.flagstone.transform.shape.DefineShape;
import com.flagstone.transform.shape.DefineShape2;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.text.DefineText;
import com.flagstone.transform.text.DefineText2;
import com.flagstone.transform.text.DefineTextField;
import com.t4l.error.ErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public class FSMovie {
    /** The SWF version of movies made here: 6 holds every tag the program writes. */
    private static final int VERSION = 6;

    private final ArrayList objects = new ArrayList();
    private FSBounds frameSize = new FSBounds(0, 0, 0, 0);
    private float frameRate = 12;
    private int version = VERSION;
    private int identifier;

    public FSMovie() {
    }

    public FSMovie(String fileName) throws IOException, DataFormatException {
        this(fileName, null);
    }

    /**
     * @param handler told of each object that cannot be read (which stays in the list as Transform
     *            3 decoded it), or null
     */
    public FSMovie(String fileName, ErrorHandler handler) throws IOException, DataFormatException {
        Movie movie = new Movie();
        movie.decodeFromFile(new File(fileName));
        read(movie, handler);
    }

    public FSMovie(byte[] data) throws IOException, DataFormatException {
        Movie movie = new Movie();
        movie.decodeFromStream(new ByteArrayInputStream(data));
        read(movie, null);
    }

    private void read(Movie movie, ErrorHandler handler) {
        List<MovieTag> tags = new ArrayList<MovieTag>(movie.getObjects());
        if (!tags.isEmpty() && tags.get(0) instanceof MovieHeader) {
            MovieHeader header = (MovieHeader) tags.remove(0);
            frameSize = FSBounds.from(header.getFrameSize());
            frameRate = header.getFrameRate();
            version = header.getVersion();
        }
        objects.addAll(from(tags, handler, this));
        for (Object o : objects)
            if (o instanceof FSDefineObject)
                identifier = Math.max(identifier, ((FSDefineObject) o).getIdentifier());
    }

    static ArrayList from(List<MovieTag> tags, ErrorHandler handler, Object source) {
        ArrayList r = new ArrayList();
        for (MovieTag t : tags) {
            try {
                r.add(from(t, handler));
            } catch (RuntimeException e) {
                if (handler != null)
                    handler.handleThrowable(source, e);
                r.add(t);
            }
        }
        return r;
    }

    /** The FS object for a tag made by Transform 3 (for the util classes). */
    public static Object fromTag(MovieTag t) {
        return from(t, null);
    }

    /** The FS object for a tag, or the tag itself for kinds that have none. */
    static Object from(MovieTag t, ErrorHandler handler) {
        if (t instanceof ShowFrame)
            return new FSShowFrame();
        if (t instanceof Place2)
            return new FSPlaceObject2((Place2) t);
        if (t instanceof Place)
            return new FSPlaceObject((Place) t);
        if (t instanceof Remove)
            return new FSRemoveObject((Remove) t);
        if (t instanceof Remove2) {
            FSRemoveObject2 r = new FSRemoveObject2(((Remove2) t).getLayer());
            r.origin = t;
            return r;
        }
        if (t instanceof Background)
            return new FSSetBackgroundColor((Background) t);
        if (t instanceof DefineShape)
            return FSDefineShape.from((DefineShape) t);
        if (t instanceof DefineShape2)
            return FSDefineShape2.from((DefineShape2) t);
        if (t instanceof DefineShape3)
            return FSDefineShape3.from((DefineShape3) t);
        if (t instanceof DefineMorphShape)
            return new FSDefineMorphShape((DefineMorphShape) t);
        if (t instanceof DefineButton)
            return new FSDefineButton((DefineButton) t);
        if (t instanceof DefineButton2)
            return new FSDefineButton2((DefineButton2) t);
        if (t instanceof JPEGEncodingTable)
            return new FSJPEGEncodingTable((JPEGEncodingTable) t);
        if (t instanceof DefineJPEGImage)
            return new FSDefineJPEGImage((DefineJPEGImage) t);
        if (t instanceof DefineJPEGImage2)
            return new FSDefineJPEGImage2((DefineJPEGImage2) t);
        if (t instanceof DefineJPEGImage3)
            return new FSDefineJPEGImage3((DefineJPEGImage3) t);
        if (t instanceof DefineImage)
            return new FSDefineImage((DefineImage) t);
        if (t instanceof DefineImage2)
            return new FSDefineImage2((DefineImage2) t);
        if (t instanceof DefineFont)
            return new FSDefineFont((DefineFont) t);
        if (t instanceof DefineFont2)
            return new FSDefineFont2((DefineFont2) t);
        if (t instanceof DefineText)
            return new FSDefineText((DefineText) t);
        if (t instanceof DefineText2)
            return new FSDefineText2((DefineText2) t);
        if (t instanceof DefineTextField)
            return new FSDefineTextField((DefineTextField) t);
        if (t instanceof DoAction)
            return new FSDoAction((DoAction) t);
        if (t instanceof DefineMovieClip)
            return new FSDefineMovieClip((DefineMovieClip) t, handler);
        if (t instanceof DefineSound)
            return new FSDefineSound((DefineSound) t);
        if (t instanceof SymbolClass)
            return new FSSymbolClass((SymbolClass) t);
        if (t instanceof DefineData)
            return new FSDefineBinaryData((DefineData) t);
        // Tags of other kinds stay in the list as Transform 3 MovieTag objects, not FS objects;
        // Transform 2 gives an FSUnknownObject for a tag it does not read.
        return t;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    /** The size of the frame, in twips. */
    public FSBounds getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(FSBounds frameSize) {
        this.frameSize = frameSize;
    }

    /** The movie's objects; changes to the list change the movie. */
    public ArrayList getObjects() {
        return objects;
    }

    /** The FS objects of one SWF tag type, such as 87 for DefineBinaryData. */
    public ArrayList getObjectsOfType(int type) {
        ArrayList r = new ArrayList();
        for (Object o : objects)
            if (o instanceof FSMovieObject && ((FSMovieObject) o).getType() == type)
                r.add(o);
        return r;
    }

    public void add(FSMovieObject object) {
        objects.add(object);
    }

    /** An identifier no object of the movie has yet. */
    public int newIdentifier() {
        return ++identifier;
    }

    private Movie toMovie() {
        Movie movie = new Movie();
        MovieHeader header = new MovieHeader();
        header.setVersion(version);
        header.setCompressed(version >= 6);
        header.setFrameSize(frameSize.toBounds());
        header.setFrameRate(frameRate);
        int frames = 0;
        for (Object o : objects)
            if (o instanceof FSShowFrame || o instanceof ShowFrame)
                frames++;
        header.setFrameCount(frames);
        movie.add(header);
        for (Object o : objects)
            movie.add(o instanceof FSMovieObject ? ((FSMovieObject) o).toTag() : (MovieTag) o);
        return movie;
    }

    public void encodeToFile(String fileName) throws IOException, DataFormatException {
        toMovie().encodeToFile(new File(fileName));
    }

    public void encodeToStream(OutputStream out) throws IOException, DataFormatException {
        toMovie().encodeToStream(out);
    }
}
