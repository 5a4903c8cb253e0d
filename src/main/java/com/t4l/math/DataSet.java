package com.t4l.math;

import java.util.Vector;

/** A container used for classes that can plot multiple dimensions of data, for example
 *  6-dimensional data for a ScatterPlot can be stored in a <tt>DataSet</tt>.
 */
public class DataSet {

	/**
	 * -1 means no fixed dimension; any positive value makes add() enforce that exact length.
	 */
	int dimension = -1;
	String[] labels;

    /** Construct an infinite-dimensional, unlabeled, empty DataSet. */
	public DataSet() { }

    /** Construct an fixed dimensional, unlabeled, empty DataSet. */
	public DataSet(int dimension) {
		if (dimension <= 0) throw new IllegalArgumentException("A data set must have a dimension that is greater than zero.");
		this.dimension = dimension;
	}

    /** Construct an labeled fixed dimensional DataSet. */
	public DataSet(String[] labels) {
		// A null labels array throws NullPointerException here, and an empty one fails the
		// greater-than-zero check.
		this(labels.length);
		// make a copy of these labels (pass all as String)
		this.labels = new String[labels.length];
		// The labels are copied so later changes to the caller's array do not reach this set.
		System.arraycopy(labels, 0, this.labels, 0, labels.length);
		// if there is a null label, make it blank
		for (int i=0; i<this.labels.length; i++) {
			if (this.labels[i]==null) this.labels[i]="";
		}
	}

    /** Used to keep track of one piece of data. */
	class DataEntry {
		double[] data;
		public DataEntry(double[] entry) {
			// Copied on the way in, and again in getData, so no caller shares the stored array.
			data = new double[entry.length];
			System.arraycopy(entry, 0, data, 0, entry.length);
		}
		/** Return a copy of {@link #data}. */
		public double[] getData() {
            double[] copy = new double[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
			return copy;
		}
    }

    /** List of all the DataEntry pieces that has been added by {@link #add}. */
	Vector list = new Vector();

    /** Add one element of <tt>data</tt> to this DataSet. */
	public void add(double[] data) {
		// With an unfixed dimension, entries of any length, mixed lengths included, are accepted.
		if (dimension!=-1 && data.length != dimension) throw new IllegalArgumentException(
			"The data passed to DataSet.add() should have "+dimension+" elements; it has "+data.length+" instead."
		);
		list.add(new DataEntry(data));
	}

    /** Returns the number of dimensions in this DataSet.  If this is an infinite dimensional
     *  DataSet, a value of -1 is returned.
     */
	public int getDimension() { return dimension; }

    /** Get the label of element <tt>i</tt> of this data set.
     *  @throws UnsupportedOperationException if this DataSet is infinite dimensional, and therefore
     *  labels should not exist for it.
     */
	public String getLabel(int i) {
		if (dimension==-1) throw new UnsupportedOperationException("This DataSet has no labels or fixed dimension.");
		// The valid range is 0 to dimension-1; the message's closing bound is inclusive text only.
		if (i>=dimension || i<0) throw new IllegalArgumentException(
			"There is no label for element "+i+" of this DataSet; you must use an index between [0,"+dimension+"]."
		);
		if (labels==null) return "";
		return labels[i];
	}

    /** Set the label of element <tt>i</tt> of this data set to be <tt>labelName</tt>.
     *  @throws UnsupportedOperationException if this DataSet is infinite dimensional, and therefore
     *  labels should not exist for it.
     */
	public void setLabel(int i, String labelName) {
		if (dimension==-1) throw new UnsupportedOperationException("This DataSet has no labels or fixed dimension.");
		if (i>=dimension || i<0) throw new IllegalArgumentException(
			"There is no label for element "+i+" of this DataSet; you must use an index between [0,"+dimension+"]."
		);
		if (labels==null) labels = new String[dimension];
		labels[i] = labelName;
		if (labels[i]==null) labels[i]="";
    }

    /** Returns the size of this DataSet. */
	public int size() { return list.size(); }

    /** Return an array of the <tt>i<sup>th</sup></tt> element of data in this DataSet.
     *  This is a <i>duplicate</i> so you won't modify the data in your DataSet if you
     *  modify the array that is returned from this method.
     */
	public double[] getData(int i) {
		DataEntry entry = ((DataEntry)list.get(i));
		return entry.getData();
	}

    /** Set the scatter plot to be labels <tt>x</tt> and <tt>y</tt>. */
	public void setScatterPlot(String x, String y) {
		int x1 = -1;
		int y1 = -1;
		// labels is only set by the String[] constructor or setLabel; otherwise this throws
		// NullPointerException.
		for (int i=0; i<labels.length; i++) {
			if (x1==-1 && labels[i]!=null && labels[i].equals(x)) x1=i;
			if (y1==-1 && labels[i]!=null && labels[i].equals(y)) y1=i;
		}
		// Exact matches take priority; the case-insensitive pass only fills indexes still at -1,
		// and a label not found is passed on as -1.
		if (x1==-1 || y1==-1) for (int i=0; i<labels.length; i++) {
			if (x1==-1 && labels[i]!=null && labels[i].equalsIgnoreCase(x)) x1=i;
			if (y1==-1 && labels[i]!=null && labels[i].equalsIgnoreCase(y)) y1=i;
		}
		setScatterPlot(x1,y1);
	}

    /** Set the scatter plot to be <tt>dimension x</tt> and <tt>y</tt>. */
	public void setScatterPlot(int x, int y) { }

}
