/*
 * Renders a table cell as a small thumbnail of a visual component. The thumbnail is drawn into one
 * reused 35×35 ARGB image, which the label shows as its icon. For each cell,
 * getTableCellRendererComponent hands the value to updatePreview, which clears the image and fits
 * the component's canvas bounds into the preview area. It then draws one of three things: a white
 * square with a text-layer icon for text boxes and scroll panes, a scaled canvas thumbnail for a
 * canvas, or the member itself painted through a transform. Cell colours follow the component's
 * own selection state and its "indicated" value, not the table's selection.
 */
package com.t4l.plaf.table;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class IconFormatCellRenderer extends JLabel
implements TableCellRenderer {
    /**
     * One image serves every cell. Each call redraws it in place, and the ImageIcon set in the
     * constructor keeps pointing at it, so the icon shows the most recent drawing.
     */
    BufferedImage preview;
    /**
     * Text-layer icon, loaded on first need and then reused for every later text cell.
     */
    BufferedImage ticon;
    boolean textLayerAdded = false;
    int previewWidth = 35;
    int previewHeight = 35;
    Color shadow = new Color(200,200,200);
    Color selshadow = new Color(150,150,150);

    protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public IconFormatCellRenderer() {
        super();
        setOpaque(true);
        setBorder(UIManager.getBorder(
                (Object)noFocusBorder));

        // create the image the preview is drawn into
        preview = new BufferedImage(previewWidth, previewHeight,
                BufferedImage.TYPE_INT_ARGB);

        // show the preview image as the label's icon
        setIcon(new ImageIcon(preview));
    }

    public static final Color MID_BLUE = new Color(152,184,254);
    public static int WIDTH = 41;

    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        VisualComponent vc = (VisualComponent)value;

        // The table's selection flag is replaced by the component's own state, so a row is
        // highlighted when the component or one of its children is selected.
        isSelected = vc.isSelected() || vc.isParentOfSelected();
        updatePreview(vc);
        if (isSelected) {
            setBackground(MID_BLUE);
            setForeground(Color.WHITE);
        } else {

            // Unselected rows take the Color stored under "indicated" as their background, or
            // white when nothing is stored.
            if (vc.getValue("indicated") == null)
                setBackground(Color.WHITE);
            else
                setBackground((Color)vc.getValue("indicated"));

            setForeground(Color.BLACK);
        }

        return this;

    }

    /**
     * Synchronized because every call draws into the same preview image.
     */
    private synchronized void updatePreview(VisualComponent vc) {
        boolean isText = (vc instanceof VisualTextBox || vc instanceof VisualScrollPane);
        if (vc == null)
            return;

        Graphics2D g = preview.createGraphics();
        Composite c = g.getComposite();

        // clear image
        g.setComposite(AlphaComposite.DstOut);
        // Under DstOut, filling with an opaque colour erases the destination, so every pixel
        // becomes fully transparent and nothing from the previous cell remains.
        g.fillRect(0,0,preview.getWidth(),preview.getHeight());
        g.setComposite(c);

        // paint without controls
        g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,
                VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

        // The drawing area is 29 wide by 35 high, starting at x = 4; z = 29 is the length the
        // larger side of the bounds is scaled to.
        int zx = previewWidth - 6;
        int zy = previewHeight;
        
        int x = 4;
        int y = 0;
        int z = Math.min(zx,zy);
        Rectangle r = new Rectangle(x,y,zx,zy);

        try {
            AffineTransform oldT = g.getTransform();
            // compute transform
            AffineTransform t = new AffineTransform();

            Rectangle2D r2 = vc.getCanvas().getBounds();
            
            // for text, use square bounds based on the larger side
            if (isText) {
            	double b = Math.max(r2.getWidth(), r2.getHeight());
            	// Text bounds become a near-square on the larger side, so the text icon keeps a
            	// square-ish shape; for example, 100×50 becomes 100×99, with x shifted by 1.
            	r2 = new Rectangle2D.Double(r2.getX()+1, r2.getY(), b, b-1);
            }
            
            // Worked example: canvas bounds of 100×50 give ratio 29/100 = 0.29, a 29×14.5 image.
            // The translate below places it at x = 4 − (29−29)/2 = 4 and y = 0 − (14.5−35)/2 =
            // 10.25, so it is centred vertically.
            double ratio = z /  Math.max(r2.getWidth(), r2.getHeight());

            // center the scaled bounds in the preview area
            t.translate(r.x-(ratio*r2.getWidth()-r.width)/2,
                    r.y-(ratio*r2.getHeight()-r.height)/2);

            // Each AffineTransform call is appended, so the bounds are first shifted so their
            // corner sits at the origin, then scaled, then moved to the centred position.
            t.scale(ratio, ratio);

            // Move the origin back.
            t.translate(-r2.getX(), -r2.getY());


            // t2 applies t inside the graphics' existing transform; only the plain-member branch
            // paints through it.
            AffineTransform t2 = new AffineTransform(oldT);
            t2.concatenate(t);

            // undo the current transformation.
            g.setTransform(oldT);

            // outline of the bounds in the graphics' coordinates
            Shape shape = t2.createTransformedShape(r2);
            // Mapping back through the inverse of oldT leaves the outline in the coordinates g
            // uses once its transform is reset to oldT. A non-invertible oldT jumps to the catch
            // and drawing stops there.
            shape = oldT.createInverse().createTransformedShape(shape);

            if (isText) {
                if (ticon == null)
                    ticon = ImageUtilities.createBufferedImage(LinkedCellRenderer.class.getResource(
                            "resources/textLayerIcon.png"));
                g.setColor(Color.white);
                g.fill(shape);
                Rectangle2D r3 = shape.getBounds2D();
                // The text icon is stretched over the integer bounds of the white square.
                g.drawImage(ticon, (int)r3.getX(), (int)r3.getY(), 
                		(int)r3.getWidth(), (int)r3.getHeight(), null);
            } else if (vc instanceof VisualCanvas) {
            	// draw the canvas thumbnail instead of painting it
            	g.setTransform(oldT);
            	VisualCanvas canvas = (VisualCanvas)vc;
            	// The canvas size is multiplied by the ratio and rounded to the nearest pixel; for
            	// example, a 100×50 canvas at 0.29 asks for a 29×15 thumbnail.
            	Dimension d = new Dimension((int)(canvas.getWidth()*ratio+0.5), (int)(canvas.getHeight()*ratio+0.5));
            	
            	// get thumbnail for canvas
            	BufferedImage bi = canvas.getThumbnail(d);
            	try {
	
	                Point2D p = new Point2D.Float(0,0);
	                // Mapping the origin through t gives the point in the preview where canvas
	                // coordinate (0,0) lands.
	                t.transform(p,p);
	            	
	                // transform the image
	            	g.translate(p.getX(), p.getY());
	            	
	                // The returned thumbnail may not match d in size, so it is scaled to cover
	                // exactly d.
	                float scaleX = (float)d.getWidth() / bi.getWidth();
	                float scaleY = (float)d.getHeight() / bi.getHeight();
	                g.scale(scaleX, scaleY);
	            	
	            	g.drawImage(bi, 0, 0, null);
	            	g.setTransform(oldT);
            	} finally {
            		// checkinImage runs in finally, so the thumbnail is passed back even when
            		// drawing throws.
            		ImageUtilities.checkinImage(bi);
            	}
            } else {
	            VisualMember m = (VisualMember)vc;
	            
	            // reset transform
	            g.setTransform(oldT);
	            
	            // set the background of the region we are going to paint
	            g.setColor(Color.white);
	            // The white fill gives the member an opaque backdrop inside the otherwise
	            // transparent preview.
	            g.fill(shape);
	
	            // now set the new transform
	            g.setTransform(t2);
	
	            // set the clip to the desired region.
	            g.setClip(r2);
	
	            // paint
	            m.paint(g,
	                    false,
	                    true,
	                    true);
	
	            // restore
	            g.setTransform(oldT);
            }
            // clear clip
            g.setClip(null);
            // A black outline is drawn around what was rendered. On Mac it is the integer bounding
            // rectangle rather than the exact shape.
            g.setColor(Color.black);
            if (OSTricks.usingMac) {
                Rectangle sr = shape.getBounds();
                g.drawRect(sr.x,sr.y,sr.width,sr.height);
            } else {
                g.draw(shape);
            }
            g.dispose();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty overrides: the label only stamps cells, so the per-cell setIcon and colour calls
     * trigger no revalidation or property-change events.
     */
    public void validate() {}

    public void revalidate() {}

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}


}
