/*
 * Pairs a label with a Swing slider and relays every slider change to the registered
 * ChangeListeners. The slider is a FloatSlider when type is FLOAT_SLIDER and a plain JSlider
 * otherwise. The events passed on carry the widget itself as their source, not the slider.
 */
package com.t4l.editor.widgets;

import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderWidget implements Widgets {

	public static int INT_SLIDER = 0;
	public static int FLOAT_SLIDER = 1;

	Vector listeners = new Vector();
	int type;
	String label;
	JLabel jlabel;
	JSlider slider;

	public SliderWidget(String label, int min, int max, int val, int type) {
		this.label = label;
		this.type = type;
		jlabel = new JLabel(label);
		if (type == FLOAT_SLIDER) {
			slider = new FloatSlider(min, max);
		}
		else {
			slider = new JSlider(min, max);
		}
		// The value is set before the change listener is attached, so the initial value notifies
		// nobody.
		setValue(val);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireListener(slider);
			}
		});
	}
	
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
		
		// The label goes in the current cell and the slider in the next column, with a 6-pixel
		// left inset and all spare width. Fill, span, weights, insets and anchor are then restored
		// from this copy, while gridx and gridy stay advanced.
		GridBagConstraints cln = (GridBagConstraints)c.clone();
		
		if (orientation == HORIZONTAL) {
			c.gridx++;
			c.gridy = 0;
		}
		else {
			c.gridx = 0;
			c.gridy++;
		}
		
		// Label
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		panel.add(jlabel, c);
		
		// Slider
		
		c.insets.left = 6;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1;
		c.gridx++;
		panel.add(slider, c);
		
		// Restore constrains
		
		c.insets = cln.insets;
		c.fill = cln.fill;
		c.gridwidth = cln.gridwidth;
		c.gridheight = cln.gridheight;
		c.weightx = cln.weightx;
		c.weighty = cln.weighty;
		c.anchor = cln.anchor;
		cln = null;
	}
	
	public JPanel getPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		addToPanel(panel, c, VERTICAL);
		return panel;
	}

	public void setValue(int val) {
		slider.setValue(val);
	}
	
	/**
	 * Only valid for FLOAT_SLIDER widgets; on an INT_SLIDER the cast throws ClassCastException.
	 */
	public void setFloatValue(float val) {
		((FloatSlider)slider).setFloatValue(val);
	}
	
	/**
	 * Returns the slider's integer position widened to float, whichever slider type is in use.
	 */
	public float getValue() {
		return slider.getValue();
	}
	
	public float getFloatValue() {
		return ((FloatSlider)slider).getFloatValue();
	}
	
	public void addListener(Object l) {
		listeners.add(l);
	}
	
	public void removeListener(Object l) {
		if (listeners == null)
			{ return; }
		listeners.remove(l);
	}
	
	public void fireListener(Object l) {
		if (listeners == null) {
			return;
		}
		// The argument is ignored; each ChangeListener gets a new event whose source is this
		// widget.
		for (int a = 0; a < listeners.size(); a++)
			((ChangeListener)listeners.elementAt(a)).stateChanged(new ChangeEvent(this));
	}
	
	public void setVisible(boolean b) {
		jlabel.setVisible(b);
		slider.setVisible(b);
	}
	
}
