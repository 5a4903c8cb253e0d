/*
 * Merges several TransitionRenderer instances into one. The constructor indexes every transition
 * each renderer offers by its key, and each per-transition call then looks up the owning renderer
 * and forwards the arguments to it unchanged. getTransitions instead concatenates the lists of all
 * renderers in array order.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

public class CombinedTransition implements TransitionRenderer {

	TransitionRenderer[] renderers;
	// Maps each transition key to the renderer that provides it
	Hashtable table = new Hashtable();


	public CombinedTransition(TransitionRenderer r1, TransitionRenderer r2) {
		this(new TransitionRenderer[] {r1, r2});
	}

	public CombinedTransition( TransitionRenderer[] t) {
		this.renderers = t;
		// Indexing always asks for raster-based transitions too (true), so keys of both kinds are
		// registered even if getTransitions is later called with false. When two renderers offer
		// the same key, the later renderer in the array replaces the earlier one in the table.
		for (int i = 0; i < t.length; i++) {
			Transition[] tt = t[i].getTransitions(true);
			for (int j = 0; j < tt.length; j++) {
				table.put(tt[j].getKey(), t[i]);
			}
		}

	}

	/**
	 * Looks up by key only, so a Transition passed in must have a key registered by the
	 * constructor; for any other key the table yields null.
	 */
	private TransitionRenderer getRenderer(Transition t) {
		return (TransitionRenderer) table.get(t.getKey());
	}
	
	public void finishedTransition(Transition transition, 
			TransitionOption option, Dimension d) {
		TransitionRenderer r = getRenderer(transition);
		r.finishedTransition(transition, option, d);
	}

	public int getEstimatedPerformance(Transition transition, 
			TransitionOption option) {
		TransitionRenderer r = getRenderer(transition);
		return r.getEstimatedPerformance(transition, option);
	}

	public Transition[] getTransitions(boolean getRasterBased) {
		// Duplicates are kept: a key offered by two renderers appears twice here, though lookups
		// reach only one of them.
		Vector l = new Vector();
		for (int i = 0; i < renderers.length; i++) {
			Transition[] a = renderers[i].getTransitions(getRasterBased);
			for (int j = 0; j < a.length; j++) {
				l.add(a[j]);
			}
		}
		return (Transition[]) l.toArray(new Transition[l.size()]);
	}

	public boolean isOpaque(Transition transition, TransitionOption option) {
		TransitionRenderer r = getRenderer(transition);
		return r.isOpaque(transition, option);
	}

	public Rectangle paintTransition(
			Graphics2D g, BufferedImage img1, BufferedImage img2, 
			Transition transition, TransitionOption option, float progress,
			boolean fillEntireImage) {
		TransitionRenderer r = getRenderer(transition);
		return r.paintTransition(
				g, img1, img2, transition, option, progress, fillEntireImage);
	}

	public Rectangle paintTransition(
			Graphics2D g, Paintable img1, Paintable img2, Transition transition, 
			TransitionOption option, float progress, boolean fillEntireImage) {
		TransitionRenderer r = getRenderer(transition);
		return r.paintTransition(
				g, img1, img2, transition, option, progress, fillEntireImage);
	}

	public void prepareTransition(
			Transition transition, TransitionOption option, Dimension d) {
		TransitionRenderer r = getRenderer(transition);
		r.prepareTransition(transition, option, d);
	}
}
