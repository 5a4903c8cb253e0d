/*
 * Keeps slides in its own ArrayList built from the constructor's array, so shuffling or removing
 * never changes that array.
 */
package com.t4l.slideshow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class SlideList implements Iterable<Slide>
{

	private final ArrayList<Slide> slides;

	public SlideList( final Slide[] slides )
	{
		this.slides = Lists.newArrayList( slides );
	}

	public int getNumSlides()
	{
		return this.slides.size();
	}

	@Override
	public Iterator<Slide> iterator()
	{
		return this.slides.iterator();
	}

	/**
	 * Later slides shift down one index, so get(i) afterwards returns the slide that followed.
	 */
	public void remove( final int index )
	{
		this.slides.remove( index );
	}

	public void shuffle()
	{
		Collections.shuffle( this.slides );
	}

	public Slide get( final int i )
	{
		return this.slides.get( i );
	}

}
