package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;

public class TransferableUtils {
    /**
     * A "null safe" form of <code> ((flv1 == flv2) || (flv1.equals(flv2)))</code>
     */
    public static boolean dataFlavorsEqual(DataFlavor flv1, DataFlavor flv2) {

        if (flv1 == flv2 || (flv1 != null && flv1.equals(flv2))) {
            return true;
        }

        // Only one of the two can be null here, since both null is caught by the identity check
        // above.
        if (flv1 == null || flv2 == null) {
            //If one of our flavors is null and the previous "if" was not true,
            //then they can't be the same.  Return false.
            return false;
        }

        Class c1 = flv1.getRepresentationClass();
        Class c2 = flv2.getRepresentationClass();
        String m1 = flv1.getMimeType();
        String m2 = flv2.getMimeType();
        boolean ret = (c1.equals(c2) && m1.equals(m2));
        if (ret) {
            // Prints only when the fallback finds a match that neither identity nor equals found.
            System.err.println(c1 + " " + c2 + " " + m1 + " " + m2);
        }

        return ret;
    }
}
