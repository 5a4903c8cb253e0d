/*
 * Swing applet that previews PerlinPaint through a zoom slider, a threshold checkbox and two
 * threshold sliders. Every change redraws a 500 by 500 image in full. Each listener calls
 * updateImage, which clears the image and builds a new PerlinPaint from the current control values
 * with a fixed seed. It then fills the whole image with that paint and hands the result back to
 * the label. main builds the applet inside a frame through MiscAWT.invokeLater.
 */
package com.t4l.awt;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PerlinPaintDemo extends JApplet {
    
    /**
     * Slider values 1 to 100 become zooms of 0.1 to 10.0 in updateImage.
     */
    JSlider zoomSlider = new JSlider(1, 100);
    /**
     * Default JSlider range is 0 to 100, read as a percentage of 255 when thresholding is on.
     */
    JSlider lowThresholdSlider = new JSlider();
    JSlider highThresholdSlider = new JSlider();
    JCheckBox thresholdCheckbox = new JCheckBox("Threshold:");
    
    /**
     * Drawn into directly; the label shows it through an ImageIcon that is replaced after each
     * redraw.
     */
    BufferedImage bi = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);
    JLabel graphic = new JLabel(new ImageIcon(bi));
    
    public static void main(String args[]) {
        MiscAWT.invokeLater(
            new Runnable() {
                public void run() {
                    PerlinPaintDemo demo = new PerlinPaintDemo();
                    JFrame f = new JFrame();
                    f.getContentPane().add(demo);
                    f.pack();
                    f.setVisible(true);
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                }
            }
        );
    }
    
    public PerlinPaintDemo() {
        getContentPane().setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.EAST;
        getContentPane().add(new JLabel("Zoom:"), c);
        
        c.gridy++;
        getContentPane().add(thresholdCheckbox, c);
        
        c.gridy++;
        getContentPane().add(new JLabel("Low Threshold:"), c);
        
        c.gridy++;
        getContentPane().add(new JLabel("High Threshold:"), c);

        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        c.gridx++;
        getContentPane().add(zoomSlider, c);

        // Skips the checkbox row, which has no slider in the second column.
        c.gridy += 2;

        getContentPane().add(lowThresholdSlider, c);
        
        c.gridy++;
        getContentPane().add(highThresholdSlider, c);
        
        c.gridy++;
        c.gridx = 0;
        // The image spans the rest of the row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        add(graphic, c);
        
        // Renders once before the listeners are attached, so the image shows the starting settings
        // before any control changes.
        updateImage();

        ChangeListener changeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateImage();
            }
        };
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateImage();
            }
        };

        zoomSlider.addChangeListener(changeListener);
        lowThresholdSlider.addChangeListener(changeListener);
        highThresholdSlider.addChangeListener(changeListener);
        thresholdCheckbox.addActionListener(actionListener);
    }
    
    private void updateImage() {
        Graphics2D g = bi.createGraphics();
        StringBuffer text = new StringBuffer();
        
        AffineTransform transform = new AffineTransform();
        // With the slider's 1..100 range, a value of 50 gives a zoom of 5.0.
        double zoom = ((double)zoomSlider.getValue())/10;
        text.append("zoom = " + zoom + ";");
        transform.scale(zoom, zoom);
        
        // Clear wipes every pixel to transparent, then SrcOver is restored for the paint fill.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        
        int lowThreshold = -1;
        int highThreshold = -1;
        
        if (thresholdCheckbox.isSelected()) {
            // Converts percent to 0..255 with integer division: a slider at 40 gives 40 * 255 /
            // 100 = 102.
            lowThreshold  = lowThresholdSlider.getValue() * 255 / 100;
            highThreshold = highThresholdSlider.getValue() * 255 / 100;
            // Keeps low at or below high so the PerlinPaint constructor does not throw: low 80%
            // (204) with high 50% (127) becomes 127 and 127.
            lowThreshold = Math.min(lowThreshold, highThreshold);
        }
        text.append(" lowThreshold = " + lowThreshold + "; "
                + "highThreshold = " + highThreshold);
                
        // Seed 0 is fixed, so redraws show the same noise and only zoom and thresholds vary.
        g.setPaint(new PerlinPaint(transform, 3, lowThreshold, highThreshold, 0));
        
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        
        g.dispose();
        // The icon is reset to a new ImageIcon and the label repainted so the redrawn pixels
        // appear.
        graphic.setIcon(new ImageIcon(bi));
        graphic.repaint();

        System.out.println(text);
    }
}
