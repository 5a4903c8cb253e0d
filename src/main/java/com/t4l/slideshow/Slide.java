/*
 * Declares what a slide adds to painting, caching and audio: a hash code, an alphabetical ID and a
 * name.
 */
package com.t4l.slideshow;

import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.Cacheable;
import com.t4l.awt.Paintable;

public interface Slide extends Paintable, Cacheable, HasAudioEntry
{
	public long getSlideHashCode();

	public abstract String getAlphabeticalID();

	public abstract String getName();
}
