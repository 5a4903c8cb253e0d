package de.rennotro.dsj.edit;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EffectDescriptionTest {

	/** The alpha effect has two addressable parameters, not one merged name. */
	@Test
	public void alphaEffectNamesTwoParameters() {
		// Both names must come back, in this order; one merged name fails.
		assertArrayEquals(new String[] {"Alpha", "AlphaRamp"},
				EffectDescription.createForType(EffectDescription.ALPHA).getParameterNames());
	}
}
