/*
 * A touch-oriented color palette panel: a row of swatches plus one shared lightness slider whose
 * gradient comes from the selected swatch. Clicking a swatch or moving the slider calls setColor,
 * which notifies change listeners and then runs updatePanel to pick the nearest swatch and slider
 * position by squared RGB distance. install links the palette to an editor's observable paint in
 * both directions, and counters keep the palette's own updates from feeding back. Subclasses
 * supply createSwatch; each swatch registers itself in allSwatches as it is built, and updatePanel
 * needs at least one registered swatch.
 */
package com.t4l.editor.gui;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.MouseTracker;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.FocusArrowListener;
import com.t4l.plaf.TouchableColorSliderUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.StringTokenizer;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class VariableLightnessPalette extends JPanel implements Localizable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Read when each swatch builds its slider UI in setBaseColor, so a change only affects
	 * swatches built afterwards.
	 */
	protected static int touchableSliderThumbSize = 20;
	
	/**
	 * A selectable color swatch of the palette. Each swatch owns a slider UI
	 * that runs through lighter and darker shades of its base color.
	 */
	abstract static class ColorSwatch extends JComponent implements Localizable
	{
		private static final long serialVersionUID = 1L;
	
		boolean selected = false;

		TouchableColorSliderUI sliderUI;
		
		VariableLightnessPalette palette;
		
		/**
		 * Constructor
		 * @param palette the palette this swatch belongs to
		 * @param foreground the desired color
		 */
		public ColorSwatch(VariableLightnessPalette palette, Color foreground)
		{
			this.palette = palette;
			// Registration happens here rather than in the palette, so every ColorSwatch built
			// with this palette, including black and white, is seen by updatePanel and
			// updateFocus.
			palette.allSwatches = extendArray(palette.allSwatches, this);
			
			setBaseColor(foreground);
			addKeyListener(new FocusArrowListener());
			addMouseListener(new MouseAdapter()
					{
						public void mousePressed(MouseEvent e)
						{
							doClick();
						};
					});
			
			/*
			 * Allow activation of this swatch with the SPACE key if it has
			 * the focus, and with the ENTER key when not inside a dialog.
			 */
			addKeyListener(new KeyAdapter()
					{
						public void keyPressed(KeyEvent e) {
							// SPACE always activates the swatch; ENTER does so only when the
							// enclosing window is not a Dialog, and in a dialog the event is left
							// unconsumed.
							boolean consume = (e.getKeyCode() == KeyEvent.VK_SPACE);
							if ( e.getKeyCode() == KeyEvent.VK_ENTER) {
								Window w = SwingUtilities.getWindowAncestor(ColorSwatch.this);
								if (!(w instanceof Dialog)) consume = true;
							}
							
							if (consume) {
								doClick();
								e.consume();
							}
						};
					});
			
			addFocusListener(new FocusListener()
					{
						public void focusGained(FocusEvent e) { repaint(); };
						public void focusLost(FocusEvent e) { repaint(); };
					});
		}
		
		public void setBaseColor(Color c)
		{
			super.setForeground(c);
			
			float hsb[] = new float[3];
			Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);
			// A saturation under 0.02 counts as gray, so the black and white swatches get a plain
			// two-stop ramp from white to black. Other colors get three stops, with the base color
			// at the middle position .5.
			if (hsb[1] < .02)
			{
				sliderUI = new TouchableColorSliderUI(
						palette.slider,
						new float[] { 0, 1 },
						new Color[] { Color.white, Color.black },
						touchableSliderThumbSize
						);
				
			}
			else
			{
				Color light = MiscAWT.blendColors(Color.white, c, .4f);
				Color dark = MiscAWT.blendColors(Color.black, c, .4f);
				sliderUI = new TouchableColorSliderUI(
						palette.slider,
						new float[] { 0, .5f, 1 },
						new Color[] { light, c, dark },
						touchableSliderThumbSize
						);
			}			  
			
			// The tooltip is recomputed because the color it names has just changed.
			updateLocale(null);
		}
		
		public void doClick()
		{
			palette.setColor(getForeground());
		}
		
		/**
		 * The locale argument is unused. The tooltip is the localized name of whichever of ten
		 * reference colors is nearest by squared RGB distance. For example, 0xC60000 is 16² = 256
		 * from red but 198² = 39204 from black, so it gets "red". The strict comparison keeps the
		 * first match in Hashtable enumeration order when distances tie.
		 */
		public void updateLocale(Locale l) {
			Color c = getForeground();
			Hashtable<Color, String> table = new Hashtable<Color, String>();
			table.put(new Color(0xD60000), "red");
			table.put(new Color(0xFF7A00), "orange");
			table.put(new Color(0xFFF500), "yellow");
			table.put(new Color(0x00FF01), "green");
			table.put(new Color(0x01FFFF), "cyan");
			table.put(new Color(0x0000FE), "blue");
			table.put(new Color(0xFA00FF), "violet");
			table.put(new Color(0xDBAE59), "brown");
			table.put(new Color(0xFFFFFF), "white");
			table.put(new Color(0x000000), "black");
			
			int minError = Integer.MAX_VALUE;
			String name = null;
			Enumeration<Color> keys = table.keys();
			while(keys.hasMoreElements()) {
				Color key = keys.nextElement();
				int error = 
					(key.getRed() - c.getRed()) * (key.getRed() - c.getRed()) +
					(key.getGreen() - c.getGreen()) * (key.getGreen() - c.getGreen()) + 
					(key.getBlue() - c.getBlue()) * (key.getBlue() - c.getBlue());
				if (error < minError) {
					minError = error;
					name = table.get(key);
				}
			}
			setToolTipText(Strings.Get(name));
			
		}
		
		public void setSelected(boolean b)
		{
			// Returning early skips a repaint when the state does not change.
			if (selected == b) return;
			selected = b;
			repaint();
		}

		public boolean isSelected() { return selected; }
	}

	/**
	 * Holds the primaries first, then black, then white, in creation order; it grows by one per
	 * swatch through extendArray.
	 */
	ColorSwatch[] allSwatches = new ColorSwatch[0];
	
	/** The primary colors */
	Color[] primaryColors;
	
	/** The primary color swatches */
	ColorSwatch[] primarySwatches;
	
	/** The black swatch */
	ColorSwatch blackSwatch;

	/** The white swatch */
	ColorSwatch whiteSwatch;
	
	/** The slider used to tune the lightness of the current color */
	JSlider slider = new JSlider();
	
	/**
	 * Reentrancy counters. adjustingSlider makes the slider listener ignore values the palette
	 * sets itself; adjustingColorFromObservable stops a color received from the editor from being
	 * sent back to it.
	 */
	private int adjustingSlider = 0;
	private int adjustingColorFromObservable = 0;

	/**
	 * While the slider is dragged, setPaint gets a new Long equal to this value; otherwise it gets
	 * null.
	 */
	Long DRAG_EVENT_KEY = new Long(-500);

	public void install(final AbstractColorObservableEditor editor) {
		editor.installListeners(slider, EnumSet.of(
				Editor.ComponentListenerType.ACTION_BUFFERING,
				Editor.ComponentListenerType.EVENT_KEY
		));
		editor.getObservable().addObserver(new Observer() {
			public void update(Observable observable, Object newPaint) {
				// Non-Color paints are ignored, so the palette keeps its current color.
				if (!(newPaint instanceof Color)) {
					return;
				}
				synchronized(this) {
					adjustingColorFromObservable++;
					try {
						setColor((Color)newPaint);
					} finally {
						adjustingColorFromObservable--;
					}
				}
			}
		});
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				synchronized(this) {
					if (adjustingColorFromObservable > 0) {
						return;
					}
					Object eventKey = null;
					if ( slider.getValueIsAdjusting() ) {
						eventKey = new Long(DRAG_EVENT_KEY.longValue());
					}
					editor.setPaint(getColor(), eventKey);
				}
			}
		});
		// When a drag ends (adjusting goes from true to false), the final color is sent again with
		// a null key. The listener at 227 only fires if setColor actually changes the color, so
		// without this the last paint could still carry the drag key.
		slider.addChangeListener(new ChangeListener() {
			boolean wasAdjusting = false;
			public void stateChanged(ChangeEvent e) { 
				boolean adjusting = slider.getValueIsAdjusting();
				if (wasAdjusting && !adjusting) {
					editor.setPaint(getColor(), null);
				}
				wasAdjusting = adjusting;
			}
		});
		// Pushes the palette's starting color to the editor right away.
		editor.setPaint(getColor(), null);
	}

	
	Vector<ChangeListener> listeners = new Vector<ChangeListener>();
	
	Color currentColor = Color.black;

	protected final boolean severalColors;

	
	/**
	 * Constructor
	 * @param severalColors whether to use the larger default set of colors
	 */
	public VariableLightnessPalette(boolean severalColors)
	{
		this.severalColors = severalColors;
		primaryColors = parseColors();
		
		primarySwatches = new ColorSwatch[primaryColors.length];
		for(int i=0;i<primarySwatches.length;i++)
			primarySwatches[i] = createSwatch(primaryColors[i]);
		
		blackSwatch = createSwatch(Color.black);
		whiteSwatch = createSwatch(Color.white);
		
		setOpaque(false);
		updatePanel();

		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { 
				if ( adjustingSlider > 0 ) {
					return;
				}
				int value = slider.getValue();
				// With JSlider's default range of 0 to 100, the midpoint is 50. While a mouse
				// button is down, a value of 47 snaps to 50, while 45 stays as it is.
				int midValue = (slider.getMaximum() + slider.getMinimum())/2;
				final int snapThreshold = 5;
				if ( MouseTracker.isButtonPressed() && Math.abs(value - midValue) < snapThreshold ) {
					value = midValue;
					// The nested setValue fires this listener again; the counter makes that call
					// return at once, and the outer call then continues with the snapped value.
					adjustingSlider++;
					try {
						slider.setValue(value);
					} finally {
						adjustingSlider--;
					}
				}
				// The cast depends on the slider always carrying a swatch's UI, which updatePanel
				// installs at 279, before this listener exists.
				TouchableColorSliderUI sliderUI = 
					(TouchableColorSliderUI) slider.getUI();
				Color color = sliderUI.getColor(slider, value); 
				setColor(color); 
			}}
		);
		
		
		
		slider.putClientProperty("standardize", Boolean.FALSE);
		
		slider.setOpaque(false);
		
		blackSwatch.setSelected(true);
		
		/*
		 * When the slider moves inside a dialog, give the focus back to
		 * the selected swatch.
		 */
		slider.addComponentListener(new ComponentListener() {
			public void componentShown(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {
				updateFocus();
			}			
			public void componentHidden(ComponentEvent e) {}
		});
	}
	
	private void updateFocus() {
		// Only inside a Dialog is focus moved back to the selected swatch.
		if ( SwingUtilities.getWindowAncestor(this) instanceof Dialog ) {
			for(ColorSwatch swatch: allSwatches) {
				if ( swatch.isSelected() ) {
					swatch.requestFocusInWindow();
				}
			}
		}
	}
	
	
	/**
	 * Copies into an array one element longer, so each added swatch costs a full copy.
	 */
	protected static ColorSwatch[] extendArray(ColorSwatch[] array, ColorSwatch newElement)
	{
		ColorSwatch[] newArray = new ColorSwatch[array.length+1];
		System.arraycopy(array, 0, newArray, 0, array.length);
		newArray[newArray.length-1] = newElement;
		return newArray;
	}
	
	public Color getColor()
	{
		return currentColor;
	}
	
	public void setColor(Color c)
	{
		// A null color is rejected. An equal color returns before anything else happens, so no
		// event fires and the panel is not rebuilt. Listeners are notified before updatePanel
		// runs.
		if (c == null) throw new NullPointerException();
		if (currentColor.equals(c)) return;
		currentColor = c;
		fireChangeListeners();
		updatePanel();
	}
	
    public void addChangeListener(ChangeListener l)
    {
    	// Adding the same listener twice has no effect.
    	if (listeners.contains(l)) return;
    	listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l)
    {
    	listeners.remove(l);
    }

    protected void fireChangeListeners()
    {
    	// A listener that throws only has its stack trace printed, and the remaining listeners are
    	// still called.
    	for(int i=0;i<listeners.size();i++)
    	{
    		ChangeListener l = listeners.get(i);
    		try
    		{
    			l.stateChanged(new ChangeEvent(this));
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace(); 
    		}
    	}
    }
	
    protected abstract ColorSwatch createSwatch(Color c);
    
	/**
	 * Updates the panel to show the "best" color swatch, tunes it, and marks it
	 * as selected.
	 */
	public void updatePanel()
	{
		// An exhaustive search: every swatch's ramp is sampled at every slider value. With the
		// default range of 0 to 100, that is 101 getColor calls per swatch. Strict comparisons
		// keep the earliest swatch and the lowest slider value when errors tie.
		int selectedSwatchIndex = -1;
		int sliderValue = -1;

		Color currentColor = getColor();
		
		/* find the swatch which has a color the closest to the current selected color */
		int bestSliderValue = -1;
		int minError = Integer.MAX_VALUE;
		for(int i=0;i<allSwatches.length;i++)
		{
			int localMinError = Integer.MAX_VALUE;
			int localBestSwatch = -1;
			int localBestSliderValue = -1;

			for(int sliderIndex = slider.getMinimum(); sliderIndex <= slider.getMaximum(); sliderIndex++)
			{
				Color c2 = allSwatches[i].sliderUI.getColor(slider, sliderIndex);
				int error = 
					(c2.getRed()-currentColor.getRed())*(c2.getRed()-currentColor.getRed()) +
					(c2.getGreen()-currentColor.getGreen())*(c2.getGreen()-currentColor.getGreen()) +
					(c2.getBlue()-currentColor.getBlue())*(c2.getBlue()-currentColor.getBlue());
				if (error<localMinError) { 
					localBestSwatch = i; localBestSliderValue = sliderIndex; localMinError = error;
				}
			}
			
			if (localMinError < minError)
			{
				selectedSwatchIndex = localBestSwatch;
				bestSliderValue = localBestSliderValue;
				minError = localMinError;
				sliderValue = bestSliderValue;
			}			
		}
		
		for(int i=0;i<allSwatches.length;i++)
			allSwatches[i].setSelected(i == selectedSwatchIndex);
		
		// A chromatic swatch takes the exact current shade as its foreground through
		// setForeground, not setBaseColor, so its slider ramp stays unchanged.
		if (allSwatches[selectedSwatchIndex] != blackSwatch && allSwatches[selectedSwatchIndex] != whiteSwatch)
		{
			allSwatches[selectedSwatchIndex].setForeground(this.currentColor);
		}
		else
		{
			// For the gray swatches only the low byte, blue, is checked, and this overrides the
			// selection made above. For example, 0x808080 has blue 128, which is not above 128, so
			// black is selected.
			int rgb = this.currentColor.getRGB() & 0xFF;
			whiteSwatch.setSelected(rgb > 128);
			blackSwatch.setSelected(rgb <= 128);
		}

		// The UI is replaced only when it differs, so the slider is not reinstalled on each
		// update.
		if (slider.getUI() != allSwatches[selectedSwatchIndex].sliderUI)
			slider.setUI(allSwatches[selectedSwatchIndex].sliderUI);
		
		if ( sliderValue != -1 ) {
			// The guard keeps this programmatic move from going back into setColor through the
			// slider listener.
			adjustingSlider++;
			try {
				slider.setValue(sliderValue);
			} finally {
				adjustingSlider--;
			}
		}
	}
	
	/**
	 * 
	 * @return the colors to be used in the default palette
	 */
	protected Color[] parseColors()
	{
		String defaultColors;
		
		// Without severalColors there are eight default colors; with it there are eighteen.
		if ( !severalColors ) {
		
			/* 
			 * red, orange, yellow, green, cyan, blue, violet, brown.
			 */
			defaultColors = ""+
			"0xD60000 0xFF7A00 0xFFF500 0x00FF01 "+
			"0x01FFFF 0x0000FE 0xFA00FF 0xDBAE59";
		
		} else {
			defaultColors = ""+
				"0xC60000 0xF84700 0xE96B00 0xFFB301 "+
				"0xCDA04D 0xF0FF00 0x98FF02 0x3CFF01 "+
				"0x00FE78 0x00FFD1 0x01D1FF 0x0078FF "+
				"0x011EFE 0x3D00FE 0x9600FF 0xF000FF "+
				"0xFF00B4 0xFF015B"; 
		}
		
		// A stored roaming preference takes precedence over the defaults. If it fails to parse,
		// the trace is printed and the defaults are used.
		String colors = PreferenceManager.roaming.getString("touchscreenPalette.colors", defaultColors);
		try
		{
			return parseColors(colors);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return parseColors(defaultColors);
		}
	}

	/**
	 * 
	 * @param hexList a list of hexadecimal RGB colors (non-coded with an opacity)
	 * @return the array of colors described by the hex list
	 */
	protected Color[] parseColors(String hexList)
	{
		StringTokenizer st = new StringTokenizer(hexList);
		Vector<Color> colors = new Vector<Color>(8);
		while(st.hasMoreTokens())
		{
			String s = st.nextToken();
			try
			{
				// The "0x" prefix is optional. new Color(int) uses only the RGB bits, so every
				// color is opaque. An input with no tokens gives an empty array.
				if (s.startsWith("0x")) s = s.substring(2);
				Integer i = Integer.parseInt(s, 16);
				colors.add(new Color(i));
			}
			catch (RuntimeException e)
			{
				// The bad token is printed before the exception is rethrown, so the caller can
				// fall back.
				System.err.println("\""+s+"\"");
				throw e;
			}			
		}
		return colors.toArray(new Color[colors.size()]);
	}
	
	/**
	 * Only the slider tooltip is updated here, and the locale argument is unused; swatch tooltips
	 * are refreshed through their own updateLocale.
	 */
	public void updateLocale(Locale l) {
		slider.setToolTipText(Strings.Get("TouchscreenPalette.sliderTip"));
	}

}
