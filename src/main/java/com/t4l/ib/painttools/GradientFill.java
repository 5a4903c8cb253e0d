/*
 * Implements a gradient fill tool. It fills the clicked region of the target image in place, using
 * a FloodFiller set up from roaming preferences and the frame's colors, and records the change
 * with a ChangeImageAction. setupFiller is static and can configure any filler. It also reports
 * whether any setting differs from the filler's previous values. The PRESET methods build fixed
 * example fillers with their own colors and gradient types.
 */
package com.t4l.ib.painttools;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class GradientFill extends Painter {
    ApplicationFrame frame;
    VisualImage vi;
    private final Object synchronizationLock = new Object();
    FloodFiller filler;
    BufferedImage bi;
    float tolerance = 0.5f;
    public static Object fillFile = null;
    /**
     * Roaming preference keys read by setupFiller.
     */
    public static String gradient_filltype = "gradient_filltype";
    public static String gradient_tolerance = "gradient_tolerance";
    public static String gradient_colorcount = "gradient_colorcount";
    public static String gradient_angle = "gradient_angle";
    public static String gradient_displacement = "gradient_displacement";
    public static String gradient_defaultcolor = "gradient_defaultcolor";
    
    static int fillcycle = 0;


    public GradientFill(ApplicationFrame frame) {
        super(frame);
        this.frame = frame;

    }
    
    @Override
    protected void doMouseEntered(MouseEvent e) {
        // don't call the super
    }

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
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x, y));
            // The fill position is relative to the image's top-left corner.
            final double p1x = p1.getX() - vib.getX();
            final double p1y = p1.getY() - vib.getY();

            if (vib.contains(p1.getX(), p1.getY())) {
                try {
                    // The action is built from vi before doFill changes its pixels and is prepped
                    // afterwards. The order is kept so the action sees both the state before and
                    // after the fill.
                    ChangeImageAction changeImageAction = new ChangeImageAction(frame.getDocumentEditor()
                        .getActionManager().newActionContext(), vi);
                    // doFill fills vi's own image in place. Setting bi back hands the changed
                    // image to vi.
                    bi = vi.getBufferedImage();
                    doFill(p1x, p1y);
                    vi.setBufferedImage(bi);
                    changeImageAction.prep(frame.getActionManager().getActionContext());
                    frame.getDocumentEditor().getActionManager().perform(changeImageAction);
                }
                catch (LockedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }
    }
    
    /**
     * A fresh filler is configured on each call, so every fill uses the current preferences. The
     * returned area is repainted.
     */
    public void doFill(double x, double y) {
        filler = new FloodFiller();
        setupFiller(filler, frame);

        Rectangle area = filler.fill(vi.getBufferedImage(), (int) x, (int) y);

     getVCP().repaint(area, false);
    }

    /**
     * Each setting is read from preferences; a failed read leaves that setting unchanged on the
     * filler. Returns true when the fill type, tolerance, colors, angle or displacement differ
     * from the filler's previous values.
     */
    public static boolean setupFiller(FloodFiller filler, ApplicationFrame frame) {
        boolean needtoupdate = false;

        try {
            int t = PreferenceManager.roaming.getInt(gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
            if (filler.getFillType() != t) {
                needtoupdate = true;
            }
            // The fill is always a gradient; the preference only chooses which gradient type.
            filler.setFillType(FloodFiller.FILL_TYPE_GRADIENT, t);
        }
        catch (Exception e) {
        }
        try {
            float f = PreferenceManager.roaming.getFloat(gradient_tolerance, 0f);
            if (filler.getTolerance() != f) {
                needtoupdate = true;
            }
            filler.setTolerance(f);
        }
        catch (Exception e) {
        }
        Color[] c = ((ImageBlenderFrame) frame).getColors();
        Color[] use;
        // Without frame colors, the fill is a plain black-to-white gradient.
        if (c == null) {
            use = new Color[] {Color.BLACK, Color.WHITE};
        }
        else {
            try {
                // Uses the frame's first cc colors. A count of 1 still allocates two slots so the
                // transparent end can be added below.
                int cc = PreferenceManager.roaming.getInt(gradient_colorcount, 2);
            	if (cc==1) {
            		use = new Color[2];
            	} else
                	use = new Color[cc];
                for (int i = 0; i < cc; i++) {
                    use[i] = MiscAWT.paintToColor(c[i]);
                }
               	if (cc==1) {
                		// A stored default color overrides the frame's first color in the
                		// single-color case. Example: red (255,0,0) gives a second stop of
                		// (255,0,0,0).
                		Paint p =PreferenceManager.roaming.getPaint(gradient_defaultcolor, null);
                		if (p!=null) {
                			use[0] = MiscAWT.paintToColor(p);
                		}
                		// single color: fade from it to its fully transparent version
                		use[1] = new Color(use[0].getRed(), use[0].getGreen(), use[0].getBlue(), 0);
                }
            }
            catch (Exception e) {
                // Any exception while building the colors falls back to black and white.
                use = new Color[] {Color.black, Color.white};
            }
        }
        if (filler.getFillColor() == null || !filler.getFillColor().equals(use)) {
            needtoupdate = true;
        }
        filler.setFillColor(use);
        try {
            float f = PreferenceManager.roaming.getFloat(gradient_angle, 0f);
            if (filler.getAngle() != f) {
                needtoupdate = true;
            }
            // The stored angle is 2π minus the preference. Example: π/2 becomes 3π/2.
            filler.setAngle((Math.PI * 2) - f);
        }
        catch (Exception e) {
        }
        try {
            float f = PreferenceManager.roaming.getFloat(gradient_displacement, 1f);
            if (filler.getDisplacement() != f) {
                needtoupdate = true;
            }
            filler.setDisplacement(f);
        }
        catch (Exception e) {
        }
        
        // For radial gradients, the angle and displacement preferences are replaced by π/4 and
        // 1.0.
        int t = PreferenceManager.roaming.getInt(gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
        if (t==FloodFiller.GRADIENT_TYPE_RADIAL) {
        	filler.setAngle((Math.PI/4));
        	filler.setDisplacement(1.0);
        }
       
        return needtoupdate;
    }
    /**
     * A linear gradient at angle 0 across five colors, from dark blue through purple, red and
     * orange to yellow.
     */
    public static FloodFiller PRESET2() {

       FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(0);
        Color purple = new Color(128,0,128);
        Color darkblue = new Color(0,0,139);
        Color[] c = new Color[] {darkblue,purple,Color.red,Color.orange,Color.yellow};
        f.setFillColor(c);
        return f;
    }

    /**
     * A radial gradient across seven rainbow colors. The angle and displacement are left at the
     * filler's own values.
     */
    public static FloodFiller PRESET3() {

       FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
        Color indigo = new Color(75,0,130);
        Color violet = new Color(238,130,238);
        Color[] c = new Color[] {Color.red,Color.orange,Color.yellow,Color.green,Color.blue, indigo, violet};
        f.setFillColor(c);
        return f;
    }
    
    /**
     * A linear gradient at angle π/2 from dark blue to dark green.
     */
    public static FloodFiller PRESET4() {

       FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(Math.PI/2);
        Color darkgreen = new Color(0,139,0);
        Color darkblue = new Color (0,0,139);
        Color[] c = new Color[] {darkblue,darkgreen};
        f.setFillColor(c);
        return f;
    }

    /**
     * A radial gradient from orange-red to purple.
     */
    public static FloodFiller PRESET5() {

       FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
        Color purple = new Color (128,0,128);
        Color orangered = new Color(255,69,0); 
        Color[] c = new Color[] {orangered,purple};
        f.setFillColor(c);
        return f;
    }
    
    /**
     * A linear gradient at angle π/4 from orange-red to yellow.
     */
    public static FloodFiller PRESET6() {

       FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(Math.PI/4);
        Color orangered = new Color(255,69,0);
        Color[] c = new Color[] {orangered,Color.yellow};
        f.setFillColor(c);
        return f;
    }
}
