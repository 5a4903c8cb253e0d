/*
 * Swing panel that draws a ScatterPlot as dots scaled to the data's x and y range, optionally
 * joined in entry order, with a red horizontal line at the plot's threshold. It registers as a
 * change listener on the plot. Each change recomputes the min and max of x, y, z and occurrence
 * count, and the panel repaints only when one of them moved. Dot colour encodes each entry: green
 * scales with occurrence count and blue with z, both relative to the current bounds. A label at
 * the top left shows the data coordinates under the mouse.
 */
package com.t4l.math;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

class ScatterPlotPanel extends JPanel {
	Dimension defaultSize = new Dimension(500, 400); 
	ScatterPlot sp; 
	/**
	 * The plot fires on each add, clear and threshold set, so every such call recomputes the
	 * bounds here.
	 */
	ChangeListener changeListener = new ChangeListener(){
		public void stateChanged(ChangeEvent e){
			calculateBounds(); 
		}
	}; 
	/**
	 * Guards the bounds fields so paintComponent never reads a partly updated set while
	 * calculateBounds rewrites them.
	 */
	Object synchronizeLock = new Object(); 
	double minX = 0, maxX = 1, minZ = 0, maxZ = 1, minY = 0, maxY = 1; 
	int minOccurance = 1, maxOccurance = 1; 
	
	MouseInputAdapter mouseAdapter = new MouseInputAdapter(){
		public void mouseMoved(MouseEvent e){
			Point p = e.getPoint(); 
			// Maps the pointer back into data space; e.g. with width 505 and p.x 250, x = 0.5,
			// which gives the midpoint of minX..maxX. y is flipped because screen y grows
			// downward.
			double x = p.x / (getWidth()-5.0); 
			double y = (getHeight()-p.y) / (double )getHeight(); 
			x = x*(maxX - minX) + minX; 
			y = y*(maxY - minY) + minY; 
			setIndicatorText("(" + round(x, 3) + ", " + round(y, 3) + ")"); 
		}
	}; 
	
	/**
	 * Truncates toward zero rather than rounding: 1.23456 with 3 digits becomes 1234 and then
	 * 1.234 as a float.
	 */
	public float round(double d, int decimalDigits){
		for (int i=0; i < decimalDigits; i++){ 
			d *= 10; 
		}
		int truncated = (int )d; 
		float f = (float )truncated; 
		for (int i=0; i < decimalDigits; i++){ 
			f /= 10f; 
		}
		return f; 
	}
	
	JLabel indicatorText = new JLabel(); 
	boolean connectPoints; 
	protected void setIndicatorText(String s){
		indicatorText.setText(s); 
	}
	
	public ScatterPlotPanel(ScatterPlot sp, boolean connectPoints){
		this.connectPoints = connectPoints; 
		this.setLayout(new GridBagLayout()); 
		GridBagConstraints c = new GridBagConstraints(); 
		c.gridx = 0; 	c.gridy = 0; 
		c.weightx = 1; 	c.weighty = 1; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST; 
		this.add(indicatorText, c); 
		
		this.sp = sp; 
		this.setPreferredSize(defaultSize); 
		sp.addChangeListener(changeListener); 
		calculateBounds(); 
		addMouseMotionListener(mouseAdapter); 
	}
	
	protected void calculateBounds(){
		synchronized(synchronizeLock){
			double oldMinX = minX, oldMinY = minY, oldMinZ = minZ; 
			double oldMaxX = maxX, oldMaxY = maxY, oldMaxZ = maxZ; 
			int oldminOccurance = minOccurance, oldmaxOccurance = maxOccurance; 
		
			// With no entries the bounds fall back to 0..1 so the axes keep a non-zero span.
			if (sp.getEntryCount()==0){
				minX = 0; 
				minY = 0; 
				minZ = 0; 
				maxX = 1; 
				maxY = 1; 
				maxZ = 1; 
				minOccurance = 1; 
			}else{
				ScatterEntry entry = sp.getEntry(0); 
				minX = entry.x; 
				minY = entry.y; 
				maxX = entry.x; 
				maxY = entry.y; 
				minZ = entry.z; 
				maxZ = entry.z; 
				minOccurance = entry.occurance; 
				maxOccurance = entry.occurance; 
				for (int i =1; i < sp.getEntryCount(); i++){
					entry = sp.getEntry(i); 
					minX = Math.min(minX, entry.x); 
					minY = Math.min(minY, entry.y); 
					minZ = Math.min(minZ, entry.z); 
					maxX = Math.max(maxX, entry.x); 
					maxY = Math.max(maxY, entry.y); 
					maxZ = Math.max(maxZ, entry.z); 
					minOccurance = Math.min(minOccurance, entry.occurance); 
					maxOccurance = Math.max(maxOccurance, entry.occurance); 
				}
			}
			// A repaint is requested only when some bound differs from before. A change that
			// leaves every bound the same triggers no repaint here.
			if (minX != oldMinX || maxX != oldMaxX || minY != oldMinY || 
				maxY != oldMaxY || minZ != oldMinZ || maxZ != oldMaxZ || 
				minOccurance != oldminOccurance || maxOccurance != oldmaxOccurance){
				repaint(); 
			}
		}
	}
	double dotWidth = 3; 
	public void paintComponent(Graphics graphics){
		synchronized(synchronizeLock){
			Graphics2D g = (Graphics2D )graphics; 
			super.paintComponent(g); 
			Ellipse2D.Double oval = new Ellipse2D.Double(0, 0, dotWidth, dotWidth); 
			
			// Leaves dotWidth + 1 pixels of margin so a dot at the maximum still fits inside the
			// panel.
			int w = (int )(getWidth() - (dotWidth+1.0)); 
			int h = (int )(getHeight() - (dotWidth+1.0)); 
			ScatterEntry lastEntry = null; 
			double lastX = 0, lastY = 0; 
			for (int i = 0 ; i < sp.getEntryCount(); i++){
				ScatterEntry s = sp.getEntry(i); 
				// Example: minX 0, maxX 10, w 496 and s.x 5 put the dot at 248. A zero-width range
				// centres every dot. y is inverted so that larger values sit higher.
				oval.x = (maxX == minX) ? w / 2.0 : (s.x - minX) / (maxX - minX) * w; 
				oval.y = (maxY == minY) ? h / 2.0 : h - (s.y - minY) / (maxY - minY) * h; 
				// Each line joins this dot's centre to the previous dot's centre, so the order of
				// entries in the plot decides the path.
				if (lastEntry!=null && connectPoints){
					g.draw(new Line2D.Double(oval.x + dotWidth/2, oval.y + dotWidth/2, 
					lastX + dotWidth/2, lastY + dotWidth/2)); 
				}
				
				// If all occurrence counts are equal, the float division is 0/0, which gives NaN,
				// and NaN casts to 0, so green is 0. The clamps keep green inside Color's 0..255
				// range.
				float f = ((float )s.occurance-minOccurance)/(maxOccurance-minOccurance)*255; 
				int green = (int )f; 
				green = Math.max(0, green); 
				green = Math.min(255, green); 
				// For the same reason, blue is 0 when every z is equal.
				int blue = (int )(255.0*(s.z - minZ) / (maxZ - minZ)); 
				try{ 
					g.setColor(new Color(0, green,blue));
				}catch(Exception e){ 
					System.out.println("blue: " + blue + " " + s.z + " " 
						+ minZ + " " + maxZ); 
				}
				g.fill(oval); 
				lastEntry = s; 
				lastX = oval.x; 
				lastY = oval.y; 
			}
			
			double threshold = sp.getThreshold(); 
			if (!Double.isNaN(threshold)){
				g.setColor(Color.red); 
				// Uses the same y mapping as the dots, so the line sits at the threshold's height
				// among them.
				double y = h - (threshold - minY) / (maxY - minY) * h; 
				g.draw(new Line2D.Double(0, y, w, y)); 
			}
		}
	}
}
