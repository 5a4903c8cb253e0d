/*
 * Implements a paint-bucket tool. A press over the target image converts the click into
 * image-relative coordinates and schedules the fill with MiscAWT.invokeLater. The scheduled task
 * fills a copy of the image using a filler from the document's FloodFillEditor, then submits the
 * copy through the action manager as a ReplaceImageAction. The copy is checked back into the image
 * pool whether the fill succeeds, changes nothing, or fails.
 */
package com.t4l.ib.painttools;

import com.t4l.action.NoChangeException;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FloodFillEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class FloodFill extends Painter {
    public static final String flood_tolerance = "flood_tolerance";
    
    public FloodFill(ApplicationFrame frame) {
        super(frame);
    }
    
    @Override
    protected void doMouseEntered(MouseEvent e) {
        // don't call the super
    }

    VisualImage vi;
    FloodFiller filler;
    float tolerance = 0.5f;

    @Override
    protected void doMousePressed(MouseEvent e) {
        super.doMousePressed(e);
        VisualMember m = getTargetMember();
        if (m instanceof VisualImage) {
            vi = (VisualImage) m;
            int x = e.getX();
            int y = e.getY();
            Rectangle2D vib = vi.getBounds();
            VisualCanvasPanel vcp = getVCP();
            final Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x, y));
            // The fill position is relative to the image's top-left corner, while the bounds test
            // uses the absolute point.
            final double p1x = p1.getX() - vib.getX();
            final double p1y = p1.getY() - vib.getY();


            if (vib.contains(p1)) {
                Runnable runnable = new Runnable() {
                    public void run() {

                      // Working on a copy means the member changes only through the action.
                      BufferedImage newImage = Painter.copyImage(vi);
                        try {
                            doFill(p1x, p1y, newImage);
                            // now perform the image change action
                            ReplaceImageAction action = new ReplaceImageAction(frame.getDocumentEditor()
                                .getActionManager().newActionContext(), vi, newImage);
                            frame.getDocumentEditor().getActionManager().perform(action);
                            // For these actions the task waits until the action finishes, before
                            // finally checks the copy back into the pool.
                            if (action.isUsingContrast()) {
                                frame.getDocumentEditor().getActionManager().waitForAction(action.
                                    getActionID());

                            }
                        }
                        catch (NoChangeException e) {
                            // nothing was filled
                        }
                        catch (Exception e) {
                        	 e.printStackTrace();
                          }

                          finally {
                              // Runs on every path, so a NoChangeException or other failure never
                              // leaks the pooled copy.
                              ImageUtilities.checkinImage(newImage);
                              newImage = null;
                          }
                    }
                };
                MiscAWT.invokeLater(runnable);
            }
        }
        else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }
    }

    /**
     * A new filler is made on each call from the editor's current settings. fill returns the
     * changed rectangle, which is then repainted.
     */
    public void doFill(double x, double y, BufferedImage bi) {
        DocumentEditor docEditor = frame.getDocumentEditor();
        FloodFillEditor fillEditor = (FloodFillEditor) docEditor.get("FloodFillEditor", null);
        filler = fillEditor.createFiller();
        
        long s = System.currentTimeMillis();
        Rectangle area = filler.fill(bi, (int) x, (int) y);
        if (Debugger.isDebugging()) {
        	System.out.println("FloodFiller.fill: "+(System.currentTimeMillis() - s)+"ms");
        }
        getVCP().repaint(area, false);
    }
}
