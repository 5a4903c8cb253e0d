/*
 * Base for animations that play one transition between two images, which subclasses supply for
 * each frame. Frame count and frame lengths are computed from fps and the transition duration,
 * with an extra held frame at each end when an end delay is set. Each paint turns the frame number
 * into a progress from 0 to 1 and runs the transition through TransitionManager in prepare, paint,
 * finish order. The main method opens a demo window that lists the transitions in a combo box and
 * plays a chosen one in an AnimationPanel.
 */
package com.t4l.transition;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AnimationPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JFrame;

public abstract class TransitionAnimation implements Animation {

	Dimension size;

	Transition transitionName;

	TransitionOption transitionOption;

	float transitionDuration;

	// -----------------------------------------------
	public static void main(String s[]) {
		//	!Do not delete these stuff!
		FileManager.initialize("Test");
		PreferenceManager.initialize("Test.pref", "Test2.pref");
		ImageUtilities.initialize();
		TransitionManager.initialize();
		//	!End!
		final BufferedImage bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi1.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.red, 0, 100, Color.yellow));
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		g = bi2.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.blue, 100, 0, Color.green));
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		final JComboBox transitions = new JComboBox();
		final JComboBox options = new JComboBox();
		final AnimationPanel panel = new AnimationPanel(null, true, true);
		transitions.addActionListener(new ActionListener() {
			// -----------------------------------------------
			public void actionPerformed(ActionEvent e) {
				throw new RuntimeException(
					"Not fully updated when transitions changed from string to Transition object -- jqd");
			}
		});
		options.addActionListener(new ActionListener() {
			// -----------------------------------------------
			public void actionPerformed(ActionEvent e) {
				// Each option choice builds a new animation from the current selections and starts
				// it.
				panel.setAnimation(new BasicTransitionAnimation(bi1, bi2,
					(Transition)transitions.getSelectedItem(),
					(TransitionOption)options.getSelectedItem(), 5, 2));
				panel.start();
			}
		});
		Transition[] t = TransitionManager.getTransitions(false, false);
		for( int a = 0; a < t.length; a++ ) {
			transitions.addItem(t[a]);
		}

		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		frame.getContentPane().add(transitions, c);
		c.gridy++;
		frame.getContentPane().add(options, c);
		c.gridy++;
		c.weighty = 1;
		frame.getContentPane().add(panel, c);
		frame.pack();
		frame.show();
	}

	// -----------------------------------------------
	String name = "Untitled";

	// -----------------------------------------------------------------

	float endDelay;

	// -------------------------------------------------------------------

	int fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);

	// -----------------------------------------------
	/**
	 * Looks up the transition and its option by their names.
	 */
	public TransitionAnimation(Dimension d, String transitionName, String transitionOption,
			float duration, float endDelays) {
		this(d, TransitionManager.Legacy.getTransitionByName(transitionName),
			TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOption),
			duration, endDelays);
	}

	// -----------------------------------------------
	public TransitionAnimation(Dimension d, Transition transitionName,
			TransitionOption transitionOption, float duration, float endDelays) {
		// The size is copied, so later changes to the caller's Dimension do not affect this
		// animation.
		size = (Dimension)d.clone();
		this.transitionName = transitionName;
		this.transitionOption = transitionOption;
		transitionDuration = duration;
		endDelay = endDelays;

		// The name is the localized transition name, then the option's name when there is one,
		// then a localized suffix.
		if( transitionOption != null ) {
			setName(transitionName.getLocalizedName() + " "
				+ transitionOption.getLocalizedName() + " "
				+ Strings.Get("TransitionAnimation.Transition"));
		} else {
			setName(transitionName.getLocalizedName() + " "
				+ Strings.Get("TransitionAnimation.Transition"));
		}
	}

	// -----------------------------------------------
	/**
	 * @see com.t4l.animation.Animation#canAdjustFps()
	 */
	public boolean canAdjustFps() {
		return true;
	}

	// -----------------------------------------------
	/**
	 * Return null by default.
	 * 
	 * @return AudioTrack
	 */
	public AudioTrack getAudioTrack(int timescaleID) {
		return null;
	}

	// -----------------------------------------------
	public int getAudioTrackCount() {
		return 0;
	}

	// -----------------------------------------------
	public abstract BufferedImage getImage1(float frameID);

	// -----------------------------------------------
	public abstract BufferedImage getImage2(float frameID);

	// -----------------------------------------------
	public int getFrameCount() {
		// When an end delay is set, two extra frames hold the first and last images: fps 24,
		// duration 2 and end delay 1 give 2 + 48 = 50 frames, and the product is truncated to an
		// int.
		int i = endDelay > 0 ? 2 : 0;
		return (int)(i + fps * transitionDuration);
	}

	// -----------------------------------------------
	/**
	 * The first and last frames last for the end delay when one is set; every
	 * other frame lasts one frame period, rounded up.
	 */
	public int getFrameLength(int which, int timescale) {
		// Frames 0 and getFrameCount()-1 use the end delay only when it is non-zero; an end delay
		// of 1.5 at timescale 600 gives 900 units, rounded to nearest by adding 0.5 before
		// truncating.
		if( endDelay == 0 || (which != 0 && which != getFrameCount() - 1) ) {
			// not first or last frame, or end delay not enabled
			int i = timescale / fps;
			// Rounds the frame period up: timescale 600 at 24 fps divides exactly into 25, while
			// 1000 at 24 fps gives 41, and 41*24 = 984 falls short, so 42 is returned.
			if( i * fps == timescale ) {
				return i; // if it divided evenly
			} else {
				return i + 1; // if it didn't, return 1 longer.
			}
		} else {
			// first or last frame
			return (int)(endDelay * timescale + 0.5f);
		}
	}

	// -----------------------------------------------
	public int getHeight() {
		return size.height;
	}

	// -----------------------------------------------
	public double getLength() {
		// Counts the end delay at both ends, matching the two held frames in getFrameCount.
		return transitionDuration + 2 * endDelay;
	}

	// -----------------------------------------------
	/**
	 * @return The name to assign to this image/animation
	 */
	public String getName() {
		return name;
	}

	// -------------------------------------------------------------------
	public int getPreferredTimeScale() {
		return fps;
	}

	// -----------------------------------------------
	public int getWidth() {
		return size.width;
	}

	// -----------------------------------------------
	public boolean isFrameAlphaEnabled(int index) {
		return true;
	}

	// -----------------------------------------------
	public boolean isRenameable() {
		return true;
	}

	// -----------------------------------------------
	/**
	 * @see com.t4l.animation.Animation#paint(java.awt.Graphics2D, float)
	 */
	public Rectangle[] paint(Graphics2D g, float frameID) {
		// The last frame maps to exactly 1: with 50 frames, frame 49 gives 49/49.
		float progress = frameID / (getFrameCount() - 1f); // 0 to 1, example:
		// 0, 0.5 (middle)
		BufferedImage bi1 = getImage1(frameID), bi2 = getImage2(frameID);
		g.setRenderingHints(VisualComponent.qualityHints);
		if( bi1 != null && bi2 != null ) {

			// The target is cleared to transparent and then set back to normal blending, so
			// earlier pixels do not show through transparent parts of the transition.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
			g.setComposite(AlphaComposite.SrcOver);

			// Every frame goes through prepare, paint with redrawEntireImage set, and finish in
			// this order, rather than using one prepare for the whole animation.
			TransitionManager.prepareTransition(transitionName, transitionOption, size);
			TransitionManager.paintTransition(g, bi1, bi2, transitionName, transitionOption,
				progress, true);
			TransitionManager.finishedTransition(transitionName, transitionOption, size);

			return new Rectangle[] { new Rectangle(0, 0, size.width, size.height) };
		} else {
			// null images are not allowed
			throw new RuntimeException("At least one image for frame " + frameID + " was null.");
		}

	}

	// -----------------------------------------------
	public void setFps(int i) {
		// This changes the frame count and every frame length, since both are computed from fps on
		// each call.
		fps = i;
	}

	// -----------------------------------------------
	public boolean setName(String s) {
		// Returns whether the name changed; setting the same text again returns false and keeps
		// the old name.
		if( name.equals(s) ) {
			return false;
		} else {
			name = s;
			return true;
		}
	}

	// -----------------------------------------------
}
