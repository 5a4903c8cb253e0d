/*
 * Orders library entries for display, using the parent's natural string comparison set to ignore
 * case. Pairs of library labels compare by resource weight, then by label text. Pairs of
 * ExtendedURLs compare by an optional "weight" parameter, then by name. Any other pair is compared
 * by label text, resource name or toString. On Windows, containers (or query URLs) sort ahead of
 * non-containers before weights are looked at.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.io.NaturalStringComparator;
import com.t4l.net.ExtendedURL;

import javax.swing.JLabel;

public class LibraryFileLabelComparator extends NaturalStringComparator {
    public LibraryFileLabelComparator() {
        setCaseSensitive(false);
    }

    @Override
    public int compare(Object obj1, Object obj2) {        
        boolean obj1Container=false;
        boolean obj2Container=false;
        
        if(obj1 instanceof LibraryResourceLabel && obj2 instanceof LibraryResourceLabel) {
        
            ResourceObject o1 = ((LibraryResourceLabel) obj1).getLibraryObject();
            ResourceObject o2 = ((LibraryResourceLabel) obj2).getLibraryObject();
            
            int w1 = o1.getWeight();
            int w2 = o2.getWeight();
            // A weight of -1 means unweighted and sorts last: weights 3 and -1 become 3 and
            // MAX_VALUE, so the weight-3 entry comes first.
            if(w1==-1) w1=Integer.MAX_VALUE;
            if(w2==-1) w2=Integer.MAX_VALUE;
            
            obj1Container = o1.isResourceContainer();
            obj2Container = o2.isResourceContainer();
            
            if (OSTricks.usingWindows) {
                if (obj1Container && (!obj2Container)) return -1;
                if (obj2Container && (!obj1Container)) return 1;
            }
            
            // Equal weights, including two unweighted entries, fall back to natural ordering of
            // the visible label text.
            if (w1==w2) return super.compare(((LibraryResourceLabel) obj1).getText(), ((LibraryResourceLabel) obj2).getText());
            
            // The lower weight sorts first; for example, weights 2 and 5 give -3.
            return  w1-w2;
        }
        
        if(obj1 instanceof ExtendedURL && obj2 instanceof ExtendedURL) {
            ExtendedURL u1 = (ExtendedURL) obj1;
            ExtendedURL u2 = (ExtendedURL) obj2;
            
            obj1Container = u1.isQuery();
            obj2Container = u2.isQuery();
            
            if (OSTricks.usingWindows) {
                if (obj1Container && (!obj2Container)) return -1;
                if (obj2Container && (!obj1Container)) return 1;
            }
            
            // Weights are used only when both URLs carry one. A value that doesn't parse is
            // swallowed, and equal weights fall through; both cases end up comparing names.
            if(u1.get("weight")!=null && u2.get("weight")!=null) {
                try {
                    int w1 = Integer.parseInt((String)u1.get("weight"));
                    int w2 = Integer.parseInt((String)u2.get("weight"));
                    
                    if(w1==-1) w1=Integer.MAX_VALUE;
                    if(w2==-1) w2=Integer.MAX_VALUE;
                    
                    if (w1!=w2) return  w1-w2;
                } catch(Exception x) {}
            }
            
            return super.compare(u1.getName(), u2.getName());
        }
        
        // For other pairs, labels are reduced to their text. Only a ResourceObject sets the
        // container flag, so only resource objects get container-first ordering on Windows.
        if(obj1 instanceof JLabel) obj1=((JLabel)obj1).getText();
        if(obj2 instanceof JLabel) obj2=((JLabel)obj2).getText();
        
        if (obj1 instanceof ResourceObject) {
            obj1Container = ((ResourceObject) obj1).isResourceContainer();
            obj1 = ((ResourceObject) obj1).getName();
        }
        if (obj2 instanceof ResourceObject) {
            obj2Container = ((ResourceObject) obj2).isResourceContainer();
            obj2 = ((ResourceObject) obj2).getName();
        }
        
        if (OSTricks.usingWindows) {
            if (obj1Container && (!obj2Container)) return -1;
            if (obj2Container && (!obj1Container)) return 1;
        }
        
        return super.compare(obj1.toString(), obj2.toString());
    }

}
