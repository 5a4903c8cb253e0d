/*
 * Wraps a JPEG marker segment, handing the stream and thumbnail flag unchanged to
 * GenericDataWithThumbnail.
 */
package com.t4l.image.jpeg;

import java.io.IOException;

class APP13Data extends GenericDataWithThumbnail {

    APP13Data(JPEGMarkerInputStream in, boolean storeThumbnail)
        throws IOException {

        super(in, storeThumbnail);
    }

}
