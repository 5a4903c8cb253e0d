/*
 * FSSymbolClass: names defined objects for ActionScript 3.
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

import java.util.HashMap;
import java.util.Map;

public class FSSymbolClass extends FSMovieObject {
    /** Each name with the identifier of the object it names. */
    public final Map<String, Integer> nameToID = new HashMap<String, Integer>();

    FSSymbolClass(SymbolClass t) {
        super(76);
        for (Map.Entry<Integer, String> e : t.getObjects().entrySet())
            nameToID.put(e.getValue(), e.getKey());
        origin = t;
    }
}
