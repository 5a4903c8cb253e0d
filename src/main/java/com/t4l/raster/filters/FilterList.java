package com.t4l.raster.filters;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * FilterList List of filters to apply to Images.
 */
public class FilterList {
	
	private static final ImageFilter[] EMPTY_FILTER_ARRAY = new ImageFilter[0];
	private static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0]; 

	/** List of Filters to apply to image */
	ImageFilter[] filters = EMPTY_FILTER_ARRAY;
	/** Parallel list of active state */
	boolean[] active = EMPTY_BOOLEAN_ARRAY;

	/** Create filter list with one filter */
	public FilterList(ImageFilter filter) {
		setFilters(new ImageFilter[] { filter }, null, false);
	}

	/** Create filterlist with given filters */
	public FilterList(ImageFilter[] filters) {
		this(filters, false);
	}

	/** Create filterlist with given filters */
	public FilterList(ImageFilter[] filters, boolean cloneElements) {
		setFilters(filters, null, cloneElements);
	}

	/**
	 * Create a filter list with a deep clone of the state passed in
	 * @param list List to copy
	 */
	public FilterList(FilterList list) {
		// The copy gets its own filter clones and its own active array.
		setFilters(list.filters, list.active, true);
	}

	/**
	 * Apply filter list to image
	 * @param bi Image to process
	 * @return Filtered image
	 */
	public BufferedImage filter(BufferedImage bi) {
		// Only active filters run here, matching getFilteredBounds.
		for (int i = 0; i < filters.length; i++) {
			if (!active[i])
				continue;
			bi = filters[i].filter(bi);
		}
		return bi;
	}

	/** True if filter list is empty */
	public boolean isEmpty() {
		return getFilterCount() == 0;
	}

	/** True if one filter in list is active */
	public boolean isActive() {
		for (int i = 0; i < active.length; i++) {
			if (active[i])
				return true;
		}
		return false;
	}

	/**
	 * get a filter in list by its index
	 * @param index Filter index
	 */
	public ImageFilter getFilter(int index) {
		return filters[index];
	}

	/**
	 * Test if given filter is active by its index
	 * @param index Filter index to test
	 */
	public boolean isActive(int index) {
		return active[index];
	}

	/**
	 * Add a filter to the list
	 * @param filter Filter to add
	 */
	public void addFilter(ImageFilter filter) {
		addFilter(filter, true);
	}

	/**
	 * Set the active state of all filters 
	 * @param value Value to set
	 * @return True if any state changed
	 */
	public boolean setActive(boolean value) {
		boolean changed = false;
		for (int i = 0; i < active.length; i++) {
			if (active[i] != value) {
				active[i] = value;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Set active state of a given filter
	 * @param index Filter index
	 * @param value Value to set
	 * @return True if the state changed
	 */
	public boolean setActive(int index, boolean value) {
		// Returns false without writing when the flag already holds the value.
		if (active[index] == value)
			return false;
		active[index] = value;
		return true;
	}
	
	/**
	 * Get the number of filter in the list
	 */
	public int getFilterCount() {
		return filters.length;
	}

	/**
	 * Add a filter with active state
	 * @param filter Filter to add
	 * @param active Active state
	 */
	public void addFilter(ImageFilter filter, boolean active) {
		// Arrays grow by one on each add, so adding n filters copies O(n squared) elements in all.
		ImageFilter[] newFilterArray = new ImageFilter[filters.length + 1];
		boolean[] newActiveArray = new boolean[this.active.length + 1];
		System.arraycopy(filters, 0, newFilterArray, 0, filters.length);
		System.arraycopy(this.active, 0, newActiveArray, 0, this.active.length);
		newFilterArray[newFilterArray.length - 1] = filter;
		newActiveArray[newActiveArray.length - 1] = active;
		// The equality test in setFilters always fails here because the lengths differ, so this
		// always returns true.
		setFilters(newFilterArray, newActiveArray, false);
	}

	/**
	 * Test and set the state of the filter list. A null active array
	 * means all filters are active.
	 * @return False if the state was already the same
	 */
	public boolean setFilters(ImageFilter[] filters, boolean[] active,
			boolean cloneElements) {
		// When the lengths match and every active flag agrees (a null array counts as all true),
		// filters are compared with equals and nothing is replaced if all are equal.
		if (filters.length == this.filters.length) {
			int i = 0;
			for (; i < this.active.length; i++) {
				if (active == null && !this.active[i])
					break;
				if (active != null && active[i] != this.active[i])
					break;
			}
			if (i == this.active.length) {
				boolean same = true;
				for (int j = 0; j < filters.length; j++) {
					if (!filters[j].equals(this.filters[j])) {
						same = false;
						break;
					}
				}
				if (same)
					return false;
			}
		}
		// Cloning copies each filter and the active array so later changes to the caller's arrays
		// or filters do not reach this list.
		if (cloneElements) {
			ImageFilter[] newFilterArray = new ImageFilter[filters.length];
			for (int i = 0; i < newFilterArray.length; i++) {
				newFilterArray[i] = (ImageFilter) filters[i].clone();
			}
			filters = newFilterArray;
			if (active == null) {
				active = new boolean[filters.length];
				for (int i = 0; i < active.length; i++) {
					active[i] = true;
				}
			} else {
				boolean[] newActiveArray = new boolean[filters.length];
				for (int i = 0; i < newFilterArray.length; i++) {
					newActiveArray[i] = active[i];
				}
				active = newActiveArray;
			}
		}
		// A null active array becomes all true, keeping active the same length as filters.
		if (active == null) {
			active = new boolean[filters.length];
			for (int i = 0; i < active.length; i++) {
				active[i] = true;
			}
		}
		// Without cloning, both arrays are kept by reference, so the caller must not change them
		// afterwards.
		this.filters = filters;
		this.active = active;
		return true;
	}

	/** Clone a FilterList */
	public Object clone() {
		return new FilterList(this);
	}

	/** Get the transformed bounds resulting from the filter list */
	public Rectangle getFilteredBounds(Rectangle sourceRectangle) {
		Rectangle currentRectangle = sourceRectangle;
		// Each active filter maps the rectangle left by the one before, so order matters.
		for (int i = 0; i < filters.length; i++) {
			if (!active[i])
				continue;
			currentRectangle = filters[i]
					.getFilteredBounds(currentRectangle);
		}
		return currentRectangle;
	}
}
