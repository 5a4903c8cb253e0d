/*
 * FSImageConstructor: reads a JPEG, PNG or BMP image and defines it as an image of a movie.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform.util;

import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.util.image.ImageDecoder;
import com.flagstone.transform.util.image.ImageEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class FSImageConstructor {
    private final ImageDecoder decoder;

    /** Reads the image, telling its format by its first bytes. */
    public FSImageConstructor(byte[] image) throws IOException, DataFormatException {
        ImageEncoding encoding;
        if (image.length > 3 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G')
            encoding = ImageEncoding.PNG;
        else if (image.length > 1 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8)
            encoding = ImageEncoding.JPEG;
        else if (image.length > 1 && image[0] == 'B' && image[1] == 'M')
            encoding = ImageEncoding.BMP;
        else
            throw new DataFormatException("Not a JPEG, PNG or BMP image");
        decoder = encoding.getProvider().newDecoder();
        decoder.read(new ByteArrayInputStream(image));
    }

    public FSDefineObject defineImage(int identifier) {
        return (FSDefineObject) FSMovie.fromTag(decoder.defineImage(identifier));
    }

    public int getWidth() {
        return decoder.getWidth();
    }

    public int getHeight() {
        return decoder.getHeight();
    }
}
