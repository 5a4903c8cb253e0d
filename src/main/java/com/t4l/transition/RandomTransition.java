package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Presents a single "Random" transition that hands each run to a different transition chosen
 * through TransitionManager.
 */
public class RandomTransition  implements TransitionRenderer {

	public static final String RANDOM_NAME = "Random";
	
	public boolean isOpaque(Transition transition, TransitionOption options) {
		// The current choice exists only after prepareTransition or a first paint, so opacity
		// cannot be answered before then.
		if( currentTransition == null) {
			throw new RuntimeException("This method should not be called before prepareTransition()");
		}
		return TransitionManager.isOpaque( currentTransition, currentOptions );
	}
		
	Transition randomTransition = new Transition( RANDOM_NAME, null );
	Transition currentTransition;      // The current transition in use.
	TransitionOption currentOptions;   // The options of the current transition in use
	public static String lastUsedName; // The name of the last picked Transition
	public static String lastUsedOption;
	
	
	public Transition[] getTransitions(boolean getOnlyClientsideTransitions) {
		return new Transition[] {randomTransition};
	}

	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		return 0;
	}

	public String[] getOptions(String transitionNamespace) {
		return new String[]{};
	}

	public Rectangle paintTransition(
			Graphics2D g, BufferedImage img1, BufferedImage img2,
			Transition transition, TransitionOption options, float progress, boolean fillEntireImage) {

		// Ensure that a transition has started
		if( currentTransition == null ) {
			// Painting without preparing first picks a transition here, sized to the first image.
			this.prepareTransition( randomTransition, null,
					new Dimension( img1.getWidth(), img1.getHeight()));
		}
			
		return TransitionManager.paintTransition(
					g, img1, img2, currentTransition, currentOptions,
					progress, fillEntireImage
				);
	}

	public Rectangle paintTransition(
			Graphics2D g, Paintable img1, Paintable img2, 
			Transition transition, TransitionOption options, 
			float progress, boolean fillEntireImage) {

		// Ensure that a transition has started
		if( currentTransition == null ) {
			this.prepareTransition( randomTransition, null,
					new Dimension( img1.getWidth(), img1.getHeight() ));
		}
		return TransitionManager.paintTransition(
				g, img1, img2, currentTransition, currentOptions, 
				progress, fillEntireImage
			);
	}

	public void prepareTransition(Transition transition, 
			TransitionOption options, Dimension dim) {
		// Each prepare picks a new transition, so one transition run must not be prepared twice.
		this.pickNewTransition();
		TransitionManager.prepareTransition(currentTransition, currentOptions, dim);
	}

	/**
	 * This method returns a random transition, other than the random
	 * transition itself and the one that was used last.
	 * 
	 * @return The random transition
	 */
	public static Transition getRandomTransition() {
		// The lookup result is taken as is; with no candidate other than Random or the last used
		// name, the loop below never ends.
		Transition[] names = TransitionManager.getTransitions(
					false, false, false,
					new int[] {0} );
		int i = (int)(names.length*Math.random());
		// Null entries, this Random transition itself, and the previous pick are skipped, ignoring
		// case, so two runs in a row differ.
		while( 
			(names[i] == null) ||
			names[i].getName().equalsIgnoreCase(RANDOM_NAME) ||
			names[i].getName().equalsIgnoreCase(lastUsedName) ) {
			i = (int)(names.length*Math.random());
		}
		return names[i];
	}


	private void pickNewTransition() {
		currentTransition = getRandomTransition();

		// Get a random option
		TransitionOption[] options = currentTransition.getOptions();
		if( options.length > 0 ) {
			// Random index from 0 to length minus 1, because Math.random() is below 1.
			currentOptions = options[ (int)(options.length*Math.random())];
		}
		else currentOptions = null;

		// Remember the name so that the next pick is a different transition
		lastUsedName = currentTransition.getName();
	}

	public void finishedTransition(Transition transition, 
			TransitionOption options, Dimension dim) {
		// Finishes the transition that was picked, not the one passed in.
		TransitionManager.finishedTransition(currentTransition, currentOptions, dim);
	}
}
