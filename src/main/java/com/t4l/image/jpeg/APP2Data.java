/*
 * Adds no behaviour of its own; the constructor only forwards the marker stream and thumbnail flag
 * to GenericDataWithThumbnail.
 */
package com.t4l.image.jpeg;

import java.io.IOException;

class APP2Data extends GenericDataWithThumbnail {

    APP2Data(JPEGMarkerInputStream in, boolean storeThumbnail)
                                                       throws IOException {

        super(in, storeThumbnail);

    }

}
