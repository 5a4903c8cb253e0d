package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Collects the points of a freehand line, each with the time it was made,
 * and turns them into a shape. Subclasses decide how the shape is fitted to
 * the points.
 * <p>
 * As text, the points are written one a line as <code>x, y, when</code>.
 */
public abstract class Vectorizer implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The points joined by straight lines, kept by subclasses as points are
	 * added.
	 */
	protected GeneralPath cachedPath = new GeneralPath();

	/** The number of coordinates (two a point) that cachedPath holds. */
	protected int cachedPathSize = 0;

	/**
	 * Not serialized, so it is null after reading; the first listener added creates it.
	 */
	private transient List<ChangeListener> changeListeners;

	public Vectorizer() {
	}

	/** Reads the points from text written by {@link #output(OutputStream, String)}. */
	public Vectorizer(InputStream in) throws IOException, NumberFormatException {
		// UTF-8, the same encoding output writes.
		clear(new InputStreamReader(in, "UTF-8"));
	}

	/** Copies the points of another vectorizer. */
	public Vectorizer(Vectorizer v) {
		float[] points = v.getPoints(null, 0);
		long[] times = v.getTimes(null, 0);
		for (int i = 0; i < v.size(); i++) {
			addPoint(points[2 * i], points[2 * i + 1], times[i]);
		}
	}

	/**
	 * Adds a point at the end.
	 * 
	 * @return the number of points
	 */
	public abstract int addPoint(float x, float y, long when);

	/** Adds a point at the end, made now. */
	public int addPoint(float x, float y) {
		return addPoint(x, y, System.currentTimeMillis());
	}

	public abstract void setPoint(int index, float x, float y, long when);

	/** Removes the last point. */
	public abstract void removePoint();

	public abstract Point2D getPoint(int index);

	/** @return the number of points */
	public abstract int size();

	/**
	 * Stores the points as x, y pairs in array from offset, or in a new array
	 * if it is too small.
	 * 
	 * @return the array that holds the points
	 */
	public abstract float[] getPoints(float[] array, int offset);

	/** @return the points as x, y pairs in a new array */
	public float[] getPoints() {
		return getPoints(null, 0);
	}

	/**
	 * Stores the time of each point in dest from offset, or in a new array if
	 * it is too small.
	 * 
	 * @return the array that holds the times
	 */
	public abstract long[] getTimes(long[] dest, int offset);

	/** @return the shape fitted to the points */
	public abstract Shape getShape();

	/** Moves every point. */
	public abstract void translate(float dx, float dy, boolean notifyChangeListeners);

	/** Removes every point. */
	public abstract void clear();

	/** @return the points joined by straight lines, as they were drawn. */
	public GeneralPath getUnvectorizedPath() {
		// A count mismatch is the only signal to rebuild.
		if (cachedPathSize != size() * 2) {
			float[] points = getPoints(null, 0);
			cachedPath.reset();
			for (int i = 0; i < size(); i++) {
				if (i == 0)
					cachedPath.moveTo(points[0], points[1]);
				else
					cachedPath.lineTo(points[2 * i], points[2 * i + 1]);
			}
			cachedPathSize = size() * 2;
		}
		// A copy, so callers cannot change the cache.
		return new GeneralPath(cachedPath);
	}

	/** Replaces the points with those of the text, one <code>x, y, when</code> a line. */
	public void clear(String s) throws IOException, NumberFormatException {
		clear(new StringReader(s));
	}

	/** Replaces the points with those of the text, one <code>x, y, when</code> a line. */
	public void clear(Reader reader) throws IOException, NumberFormatException {
		// The old points are gone before parsing starts; if a line fails, the points read before
		// it stay.
		clear();
		BufferedReader lines = new BufferedReader(reader);
		for (String s = lines.readLine(); s != null; s = lines.readLine()) {
			// Brackets and tabs also split tokens, so "(1.5, 2, 100)" reads. Blank lines are
			// skipped, tokens past the third are ignored, and a missing one throws.
			StringTokenizer t = new StringTokenizer(s, ", (){}[]\t");
			if (!t.hasMoreTokens())
				continue;
			float x = Float.parseFloat(t.nextToken());
			float y = Float.parseFloat(t.nextToken());
			long when = Long.parseLong(t.nextToken());
			addPoint(x, y, when);
		}
	}

	/**
	 * Writes the points, one <code>x, y, when</code> a line.
	 * 
	 * @param indent written at the start of each line
	 */
	public void output(OutputStream out, String indent) throws IOException {
		// Only flushed, never closed, so out stays open for the caller.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		float[] points = getPoints(null, 0);
		long[] times = getTimes(null, 0);
		for (int i = 0; i < size(); i++) {
			// Float's text form reads back to the same value with Float.parseFloat.
			writer.println(indent + points[2 * i] + ", " + points[2 * i + 1] + ", " + times[i]);
		}
		writer.flush();
	}

	public synchronized void addChangeListener(ChangeListener l) {
		if (changeListeners == null)
			changeListeners = new ArrayList<ChangeListener>();
		// Adding a listener twice does nothing.
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (changeListeners != null)
			changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		List<ChangeListener> listeners;
		synchronized (this) {
			if (changeListeners == null || changeListeners.isEmpty())
				return;
			// Listeners are called on a copy, outside the lock, so they may add or remove
			// listeners while being notified.
			listeners = new ArrayList<ChangeListener>(changeListeners);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}
}
