/*
 * Wraps an output stream as a DataOutputStream and writes images to it as Base64 text. Each image
 * is encoded in memory in the chosen file format, then Base64-encoded, and the UTF-8 bytes of that
 * text are written. The type codes and 29-bit masks are kept as fields.
 */
package com.t4l.export.swf;

import com.t4l.awt.Encrypt;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AS3Serializer
{
    int kUndefinedType = 0;
    int kNullType      = 1;
    int kFalseType     = 2;
    int kTrueType      = 3;
    int kIntegerType   = 4;
    int kDoubleType    = 5;
    int kStringType    = 6;
    int kXMLType       = 7;
    int kDateType      = 8;
    int kArrayType     = 9;
    int kObjectType    = 10;
    int kAvmPlusXmlType= 11;
    int kByteArrayType = 12;

    String EMPTY_STRING = "";

    int UINT29_MASK      = 0x1fffffff;
    int INT28_MAX_VALUE  = 0x0fffffff;
    int INT28_MIN_VALUE  = 0xf0000000;

    protected DataOutputStream out;

    public AS3Serializer(OutputStream out)
        throws IOException
    {
        // A DataOutputStream is used as given rather than wrapped a second time, so writes go
        // straight to the caller's stream.
        if(out instanceof DataOutputStream)
            this.out = (DataOutputStream)out;
        else
          this.out = new DataOutputStream(out);
    }

    public void writeImage(BufferedImage image)
        throws IOException
    {
        // Uses JPEG when no format is given.
        writeImage(image, "jpg");
    }

    /**
     * Writes the image in the given file format as Base64-encoded UTF-8 text.
     */
    public void writeImage(BufferedImage image, String fileType)
        throws IOException
    {
        // The whole encoded image is buffered first because the Base64 encoder takes one complete
        // byte array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageUtilities.writeImage(image, bos, fileType, null);
        bos.close();
        String enc = Encrypt.base64Encode(bos.toByteArray());
        byte[] encoded = enc.getBytes("UTF-8");
        out.write(encoded);
    }
}
