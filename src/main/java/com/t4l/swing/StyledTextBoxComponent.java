/*
 * Displays a StyledTextBox as a Swing component whose preferred size follows its text, wrapped to
 * a maximum width. Changing the max width, font or border recomputes the preferred and minimum
 * size from the box's measured width and height, the border insets and a small padding. Painting
 * copies the box's font render context settings into rendering hints and lays the box out inside
 * the insets. A mouse listener shows a hand cursor over hyperlinks; a press opens a String or URL
 * target on a new thread or runs a Runnable target.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.util.Locale;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class StyledTextBoxComponent extends JComponent
{

	private static final long serialVersionUID = 1L;
	/**
	 * Handed out by getStyledTextBox; changes made directly on it do not trigger a size
	 * recalculation here.
	 */
	StyledTextBox textBox;
	float maxWidth;
	
    public FontRenderContext getFontRenderContext() {
		return textBox.getFontRenderContext();
	}

	/**
	 * A single adapter, registered as both mouse and motion listener in the constructor.
	 */
	MouseInputAdapter mouseListener = new MouseInputAdapter()
    {
    	public void mouseMoved(MouseEvent e)
    	{
        	Hyperlink l = textBox.getLink(e.getPoint());
        	// A link with no target object counts as no link and keeps the default cursor.
        	if (l!=null && l.getObject()==null)
        	{
        		l=null;
        	}
        	if (l!=null)
        	{
        		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        	} else
        	{
        		setCursor(Cursor.getDefaultCursor());
        	}
        	
    	}
    	public void mousePressed(MouseEvent e)
    	{
        	Hyperlink l = textBox.getLink(e.getPoint());	
        	String urlText = null;
        	// String or URL targets are opened through OSTricks.openURL on a separate thread, so
        	// the press handler returns at once; Runnable targets run directly on the calling
        	// thread.
        	if (l!=null && (l.getObject() instanceof String || l.getObject() instanceof URL))
        	{
        		urlText = l.getObject().toString();
        	}
        	if (urlText!=null)
        	{
        		final String finalURL = urlText;
            			Thread thread = new Thread("Open URL: "+finalURL) {
        						public void run() {
        							OSTricks.openURL(finalURL);
        						}	
        				}
           			;
        		thread.start();
        	} else if (l!=null && l.getObject() instanceof Runnable)
        	{
        		Runnable r = (Runnable)l.getObject();
        		r.run();
        	}
    		
    	}
    };
    
    public StyledTextBox getStyledTextBox()
    {
    	return textBox;
    }


	public StyledTextBoxComponent(StyledTextBox s, float maxWidth)
	{
		this.textBox = s;
		setMaxWidth(maxWidth);
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}
	
	public StyledTextBoxComponent(String text)
	{
		this(new StyledTextBox(),200f);
	}
	
	public StyledTextBoxComponent(String text, float size)
	{
		this(new StyledTextBox(),200f);
	}
	
	public void setText(String s)
	{
		textBox.setText(s);
		repaint();
	}
	
	public void setMaxWidth(float maxWidth)
	{
		// An unchanged width returns early and skips relayout; because the field starts at 0,
		// passing 0 to the constructor skips the first calculation.
		if (maxWidth == this.maxWidth)
		{
			return;
		}
		this.maxWidth = maxWidth;
		recalculatePreferredSize();
		//if the max width has changed, we need to let the parent know about the new preferred size.
	}
	
	public void setFont(Font font)
	{
		super.setFont(font);
		// Sets the font attribute over the whole current text range, from 0 to getTextLength.
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(TextAttribute.FONT,font);
		setAttributes(0,getTextLength(),set);
		recalculatePreferredSize();
		//if the font size has changed we need to relay out the text
		//and let the parent know about the new preferred size.
	}
	
	public int getTextLength()
	{
		return textBox.getTextLength();
	}
	
	public void setAttributes(int startOffset, int endOffset, AttributeSet set)
	{
		textBox.setAttributes(startOffset,endOffset,set);
	}
	
	public void setAttributes(int startOffset, int endOffset, Paint background, Paint foreground, String fontFamily, float fontSize, Boolean bold, Boolean italic, Boolean subscript, Boolean superscript, Boolean strikeThrough, Boolean underline, AffineTransform transform, Hyperlink link, Object misspellings)
	{
		textBox.setAttributes(startOffset,endOffset,background,foreground,fontFamily,fontSize,bold,italic,subscript,superscript,strikeThrough,underline,transform,link,misspellings);
	}
	

	
	public StyledTextBoxComponent(StyledTextBox s)
	{
		this(s,200f);
	}
	
	
	/**
	 * 
	 * @param b a Border instance
	 * @see #getBorder
	 */
	public void setBorder(Border b)
	{
		super.setBorder(b);
		recalculatePreferredSize();
	}
	
	/**
	 * Stores the result as both the preferred and the minimum size and returns it.
	 */
	public Dimension recalculatePreferredSize()
	{
		Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if (b!=null)
		{
			i = b.getBorderInsets(this);
		}
		// Pads one pixel on the top and right and two on the left; nothing is added to the bottom
		// here.
		i.top++;
		i.left++;
		i.left++;
		i.right++;
		float width,height;
		// Empty text measures as 0 by 0. With no border, the result is 4 wide (1 + 2 + 1) and 3
		// high (2 + 1).
		if (textBox.getTextLength() == 0)
		{
			width = 0;
			height = 0;
		} else
		{
			// Wraps the text to the max width minus the horizontal insets, then measures the
			// height at the width actually used; with no border and maxWidth 200, the text wraps
			// at 197.
			width = textBox.getWidth(getFontRenderContext(),maxWidth-i.left-i.right );
			height = textBox.getHeight(getFontRenderContext(),width);
		}
		// Adding 1 then truncating rounds the width up, so 120.3 becomes 121.
		int w = (int)(width+1f);
		int h = (int)(height+2f); // add 2 to the height to account for decenders possibly crossing the bounds, i.e. lowercase j y p q
		

		Dimension d = new Dimension( 
				w+i.left+i.right,
				h+i.top+i.bottom);
		setPreferredSize(d);
		setMinimumSize(d);
		return d;
	}
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Paint the background, if opaque
		if (isOpaque() && getBackground()!=null) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		
		Graphics2D g2 = (Graphics2D)g;
		FontRenderContext frc = getFontRenderContext();
	    // Mirrors the box's anti-aliasing and fractional-metrics settings so the drawn glyphs
	    // match the widths used when measuring.
	    if (frc.isAntiAliased()){
	      g2.setRenderingHint(
									 RenderingHints.KEY_ANTIALIASING,
									 RenderingHints.VALUE_ANTIALIAS_ON);
	    }else{
	      g2.setRenderingHint(
	                                 RenderingHints.KEY_ANTIALIASING,
	                                 RenderingHints.VALUE_ANTIALIAS_OFF);
	    }
	
	    if (frc.usesFractionalMetrics()){
	      g2.setRenderingHint(
	                                 RenderingHints.KEY_FRACTIONALMETRICS,
	                                 RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	    }else{
	      g2.setRenderingHint(
	                                 RenderingHints.KEY_FRACTIONALMETRICS,
	                                 RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	    }

	    Border b = getBorder();
		Insets i = new Insets(0,0,0,0);
		if (b!=null)
		{
			i = b.getBorderInsets(this);
		}
		// One pixel of padding on every side; the box gets the component size minus these insets.
		i.left++;
		i.top++;
		i.right++;
		i.bottom++;
	    
	    textBox.setBounds(i.left,i.top,getWidth()-i.left-i.right,getHeight()-i.top-i.bottom);
		textBox.draw((Graphics2D)g,false,false);
	}
	
	public AccessibleContext getAccessibleContext()
	{
		// If the superclass returns null, a minimal context with no children, no role and no state
		// set is installed. The description is refreshed from the current text on every call.
		AccessibleContext ac = super.getAccessibleContext();
		if (ac==null)
		{
			accessibleContext = new AccessibleContext()
			{
			
			public Accessible getAccessibleChild( int i )
			{ return null; };
			public int getAccessibleChildrenCount()
			{ return 0; };
			public int getAccessibleIndexInParent() 
			{ return 0; };
			public AccessibleRole getAccessibleRole() 
			{ return null; };
			public AccessibleStateSet getAccessibleStateSet()
			{ return null; };
			public Locale getLocale()
			{ return Locale.getDefault(); };
			
			};
			ac = accessibleContext;
		}
		ac.setAccessibleDescription(textBox.getText());
		return ac;
	}
}
