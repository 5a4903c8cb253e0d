package com.t4l.ib;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.image.ImageUtilities;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.io.File;

/**
 * ImageBlenderDocumentParser determines how to parse
 * a particular file or IO location within the context
 * of ImageBlender.
 */
public class ImageBlenderDocumentParser extends DocumentParser {

    /**
     * Parse the given file.
     *
     * @param file File
     * @param td TaskDescription
     * @param revert boolean
     * @param shouldFinishMonitor boolean
     * @return DocumentNode
     * @throws Exception if an I/O error occurs
     */
    public DocumentNode parse(ApplicationFrame parent,File file,TaskDescription td,boolean revert,boolean shouldFinishMonitor) throws Exception {
        // Only files that ImageUtilities accepts are turned into visual members here; a null file
        // or any other type falls through to the generic DocumentParser handling.
        if (file != null && ImageUtilities.accepts(file)) {
            VisualMember[] visualMember = VisualMember.createVisualMember(file,td);

            // The monitor is finished only when the caller asks for it, so a caller that runs more
            // steps under the same task keeps it open.
            if (td != null && shouldFinishMonitor) {
                td.finish();
            }

            // Only the first member of the returned array becomes the document node; any further
            // members are dropped.
            return visualMember[0];
        }
        else {
            return super.parse(parent,file,td,revert,shouldFinishMonitor);
        }
    }

    /**
     * Parse the given ioLocation.
     *
     * @param ioLocation IOLocation
     * @param td TaskDescription
     * @param revert boolean
     * @return DocumentNode
     * @throws Exception if an I/O error occurs
     */
    public DocumentNode parse(ApplicationFrame parent,IOLocation ioLocation,TaskDescription td,boolean revert,boolean shouldFinishMonitor) throws Exception {
        // Acceptance is tested on the location's URL, and the same URL is then read, so both
        // checks see the same resource.
        if (ioLocation != null && ImageUtilities.accepts(ioLocation.getURL())) {
            VisualMember[] visualMember = VisualMember.createVisualMember(ioLocation.getURL(),td);

            if (td != null && shouldFinishMonitor) {
                td.finish();
            }

            return visualMember[0];
        }
        else {
            // Locations that are null or not accepted images are handled by the superclass with
            // all arguments passed unchanged.
            return super.parse(parent,ioLocation,td,revert,shouldFinishMonitor);
        }
    }
}
