package com.t4l.math;

/** A type of <tt>ScatterPlot</tt> excusive to plotting distributions of data, such as
 *  a histogram.  There are methods inherited from ScatterPlot that you cannot use
 *  with a DistributionPlot.  See {@link #add(double,double)} for details.
 *  <br><br>
 *  Here is sample code using a DistributionPlot...
 *  <pre>
 *   DistributionPlot plot = new DistributionPlot();
 *
 *   plot.add(1.1);
 *  </pre>
 */
public class DistributionPlot extends ScatterPlot {

    /** This is used to decide if a value added should be counted as a new entry in the
     *  distribution graph or if it goes into the same bin (bars touch) as some other
     *  entry in the distribution.
     */
	public double tolerance = 0.00001;

    /** Create a new DistributionPlot. */
	public DistributionPlot() { super(); }

    /** Create a new DistributionPlot. 
     *  @param tolerance Distributions are placed into bins based on an algorithm of
     *  Math.abs(added_entry - bin_entry) < tolerance.
     */
	public DistributionPlot(double tolerance) { this(); this.tolerance = tolerance; }

    /** Add an <tt>x</tt> value to this distribution plot.  The y-value counts how many
     *  values fell into the same bin.  You cannot add data to this type of plot with two values.
     *  @see #add(double,double)
     */	
	public void add(double x) {
		ScatterEntry entry = new ScatterEntry(x, 1);
		for (int i=0; i<data.size(); i++) {
			ScatterEntry existing = (ScatterEntry)data.get(i);
			// First bin within tolerance wins; the bins do not merge, so each bin keeps the x of
			// its first value.
			if (Math.abs(existing.x-x) < tolerance) {
				((ScatterEntry)data.get(i)).y++;
				entry=null;
				// Forces the loop to end after the first matching bin.
				i=data.size();	
			}
		}
		if (entry!=null) data.add(entry);
		// Listeners are notified whether a bin was incremented or a new one added.
		fireChangeListeners();
	}

    /** Because this type of plot just counts the number of times you put something in this
     *  plot over a range of values (a range determined by a parameter to this class) the
     *  y-value of each new entry is <tt>1.0</tt>.  This also implies that
     *  you <b>cannot</b> add data to this type of plot by putting an x and y coordinate.
     *  @throws RuntimeException if you attempt to use this method, no matter what the input is.
     */
	public void add(double x, double y) {
		throw new RuntimeException("The method \"add(double,double)\" cannot be used "
			+ "with a DistributionPlot.  Instead use \"add(double)\".");
	}
}
