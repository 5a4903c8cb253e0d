/*
 * Builds one vector shape from 19 dots, either circles or five-pointed stars, set around the point
 * (50,50): one center dot, a ring of 6 at radius 21 and a ring of 12 at radius 41. A Type picks
 * both the dot kind and a size rule; isCircle and getSize split it into the two arguments
 * createDots takes, and createShape merges the dots into one path. The Swing preview frame fills
 * the chosen shape and prints a 400x400 text form of it to standard output.
 */
package com.t4l.ib.pixie.editors.stamp.resources.spray;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Random;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Factory {

	enum Type{
		CIRCLES_DIMINISHING,
		CIRCLES_RANDOM,
		CIRCLES_EQUAL,
		STARS_DIMINISHING,
		STARS_RANDOM,
		STARS_EQUAL
	}
	
	enum Size{
		DIMINISHING,
		RANDOM,
		EQUAL
	}
	
	public static void main(String[] args) {
	    MiscAWT.invokeLater(new Runnable(){
			@Override
			public void run() {
				FactoryApp app = new FactoryApp();
				app.pack();
				app.setVisible(true);
			}	    	
	    });
	}
	
	
	static class FactoryApp extends JFrame{		
		private static final long serialVersionUID = 1L;

		public FactoryApp(){
			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			getContentPane().add(comboBox, c);
			c.gridy ++;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			getContentPane().add(previewPanel, c);
			
			// The combo box lists the values in a different order from their declaration;
			// paintComponent casts whatever is selected straight back to Factory.Type.
			comboBox.addItem(Factory.Type.CIRCLES_DIMINISHING);
			comboBox.addItem(Factory.Type.CIRCLES_EQUAL);
			comboBox.addItem(Factory.Type.CIRCLES_RANDOM);
			comboBox.addItem(Factory.Type.STARS_DIMINISHING);
			comboBox.addItem(Factory.Type.STARS_EQUAL);
			comboBox.addItem(Factory.Type.STARS_RANDOM);
			
			previewPanel.setPreferredSize(new Dimension(300, 300));
			comboBox.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					previewPanel.repaint();
				}				
			});
		}
		/**
		 * Every paint uses the current time as the seed, so random sizes and star rotations change
		 * on each repaint, and each repaint also prints the shape's text again.
		 */
		JPanel previewPanel = new JPanel(){
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics graphics) {
				super.paintComponent(graphics);
				Graphics2D g2d = (Graphics2D)graphics;
				final Factory.Type type = (Factory.Type) comboBox.getSelectedItem();
				long seed = System.currentTimeMillis();
				final Shape shape = createShape(type, seed);				
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
				g2d.setColor(Color.black);
				g2d.fill(shape);	
				
				// print the shape scaled from the reference bounds to a 400x400 box
				Rectangle2D oldBounds = MiscAWT.getBounds(Factory.createShape( Factory.Type.CIRCLES_EQUAL, 0L));
				
				// The source bounds always come from CIRCLES_EQUAL with seed 0, so every type is
				// scaled by the same mapping. With outer centers 41 from (50,50) and radius 10,
				// that layout spans about -1 to 101 on both axes.
				Rectangle2D newBounds = new Rectangle2D.Double(0,0,400,400);
				AffineTransform transform = AffineTransformUtils.createTransform(oldBounds, newBounds);
				String text = MiscAWT.toString(shape, transform);
				System.out.println(text);
			}			
		};
		JComboBox comboBox = new JComboBox();
		
	}
	
	private static boolean isCircle(Type type){
		return type.equals(Type.CIRCLES_DIMINISHING) || type.equals(Type.CIRCLES_EQUAL) || type.equals(Type.CIRCLES_RANDOM);
	}
	
	private static Shape[] createDots(boolean ellipse, Size size, long seed){
		Random random = new Random(seed);
		Vector<Shape> dots = new Vector<Shape>();
		float r;
		final float randomMin = .1F;
		// With randomMin at 0.1 and nextFloat in [0,1), a random radius falls in [1,10). Under
		// DIMINISHING the center dot keeps the full radius of 10.
		if ( size.equals(Size.RANDOM) )
			r = 10 * (randomMin + (1 - randomMin) * random.nextFloat());
		else
			r = 10;
		if( ellipse )
			dots.add(  new Ellipse2D.Double(50 - r, 50 - r, 2 * r, 2 * r) );
		else
			dots.add(  createStar(50, 50, .5F * r , r, seed));
		
		for ( int i = 0; i < 6; ++i){		
			// Bumping seed gives each star its own start angle. The size generator was seeded once
			// above and does not see this change.
			seed += 1357;
			// Neighbouring inner dots lie 60 degrees apart, with a 0.25 radian phase offset. Under
			// DIMINISHING their radius shrinks to 7.
			float theta = (float) (2 * Math.PI * i / 6.0 + 1.0/4); //add a phase offset
			float dx, dy;
			dx = (float) (21 * Math.cos(theta) );
			dy = (float) (21 * Math.sin(theta) );
			if ( size.equals(Size.RANDOM) )
				r = 10 * (randomMin + (1 - randomMin) * random.nextFloat());
			else if( size.equals(Size.DIMINISHING) )			
				r = 7;
			else
				r = 10;
			if( ellipse )
				dots.add(  new Ellipse2D.Double(50 - r + dx, 50 - r + dy, 2 * r, 2 * r) );
			else{
				dots.add(  createStar(50 + dx , 50 + dy, .5F * r , r, seed));
			}
		}
	
		// The outer ring spaces 12 dots 30 degrees apart with no phase offset, and DIMINISHING
		// shrinks them to radius 3.
		for( int i = 0; i < 12; ++i){
			seed += 1357;
			float theta = (float) (2 * Math.PI * i / 12.0);
			float dx, dy;
			dx = (float) (41 * Math.cos(theta) );
			dy = (float) (41 * Math.sin(theta) );
			if ( size.equals(Size.RANDOM) )
				r = 10 * (randomMin + (1 - randomMin) * random.nextFloat());
			else if( size.equals(Size.DIMINISHING) )			
				r = 3;
			else
				r = 10;
			if( ellipse )
				dots.add(  new Ellipse2D.Double(50 - r + dx, 50 - r + dy, 2 * r, 2 * r) );
			else
				dots.add(  createStar(50 + dx , 50 + dy, .5F * r , r, seed));
		}
		
		return dots.toArray(new Shape[dots.size()]);
	}
	
	/**
	 * The star alternates between inner radius r1 and outer radius r2 in steps of PI/5, starting
	 * at a random angle in [0,6) radians. Five loop passes add ten vertices, and the last inner
	 * vertex lands a full turn after the start before closePath.
	 */
	private static Shape createStar(float centerX, float centerY, float r1, float r2, long seed){
		Random random = new Random(seed);
		final GeneralPath star = new GeneralPath();
		double angle = random.nextDouble() * 6;
		double step = Math.PI / 5;
		star.moveTo(centerX + (float) (r1 * Math.cos(angle)), centerY + (float) (r1 * Math.sin(angle)));
		for ( int i = 0; i < 5; ++i){
			star.lineTo(centerX + (float) (r2 * Math.cos(angle + step)), centerY + (float) (r2 * Math.sin(angle + step)));
			angle += 2 * step;
			star.lineTo(centerX + (float) (r1 * Math.cos(angle)), centerY + (float) (r1 * Math.sin(angle)));
		}
		star.closePath();
		return star;
	}
	
	static Size getSize(Type type){
		if(type.equals(Type.STARS_DIMINISHING) || type.equals(Type.CIRCLES_DIMINISHING))
			return Size.DIMINISHING;
		else if( type.equals(Type.STARS_EQUAL) || type.equals(Type.CIRCLES_EQUAL) )
			return Size.EQUAL;
		else if( type.equals(Type.STARS_RANDOM) || type.equals(Type.CIRCLES_RANDOM) )
			return Size.RANDOM;
		else
			throw new IllegalArgumentException(type.toString());
	}
	
	/**
	 * Each dot is appended with connect set to false, so every dot stays its own subpath in a
	 * single GeneralPath.
	 */
	static Shape createShape(Type type, long seed){
		Shape[] shapes = createDots( isCircle(type),	getSize(type), seed);
		GeneralPath path = new GeneralPath();
		for( int i = 0; i < shapes.length; ++i)
			path.append(shapes[i], false);
		return path;
	}
	


}
