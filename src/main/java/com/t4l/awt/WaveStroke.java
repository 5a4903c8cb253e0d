package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.Serializable;

/**
 * Strokes the outline of a shape as a wave (a sine curve) that runs along
 * it. The wavy line itself is drawn like a <code>BasicStroke</code> with the
 * given width, end cap, line join and dash.
 */
public class WaveStroke implements Stroke, Serializable {
	private static final long serialVersionUID = 1L;

	/** How far the flattened outline may stray from the real outline. */
	static final float FLATNESS = 0.25f;

	float width, waveLength, waveAmplitude;
	int endCap, lineJoin;
	float[] dash;
	float dashPhase;
	/** Where the wave starts in its cycle, in radians. */
	double phase = 0;

	/** A wave six times as long as the line is wide, and twice the width high. */
	public WaveStroke(float width) {
		// For example, a width of 2 gives a wave length of 12 and an amplitude of 4.
		this(width, 6 * width, 2 * width);
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude) {
		this(width, waveLength, waveAmplitude, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude, int endCap, int lineJoin) {
		this(width, waveLength, waveAmplitude, endCap, lineJoin, null, 0);
	}

	public WaveStroke(float width, float waveLength, float waveAmplitude, int endCap, int lineJoin,
			float[] dash, float dashPhase) {
		this.width = width;
		this.waveLength = waveLength;
		this.waveAmplitude = waveAmplitude;
		this.endCap = endCap;
		this.lineJoin = lineJoin;
		this.dash = (dash == null) ? null : dash.clone();
		this.dashPhase = dashPhase;
	}

	public float getLineWidth() {
		return width;
	}

	public float getWaveLength() {
		return waveLength;
	}

	public float getWaveAmplitude() {
		return waveAmplitude;
	}

	public int getEndCap() {
		return endCap;
	}

	public int getLineJoin() {
		return lineJoin;
	}

	/** @return a copy of the dash array, or null if the line is solid. */
	public float[] getDashArray() {
		return (dash == null) ? null : dash.clone();
	}

	public float getDashPhase() {
		return dashPhase;
	}

	/** Moves the wave half a cycle, so crests become troughs. */
	public void flipPhase() {
		phase += Math.PI;
	}

	public Shape createStrokedShape(Shape s) {
		GeneralPath wave = new GeneralPath();
		// Flattened, so only MOVETO, LINETO and CLOSE arrive, each with its end point in coords[0]
		// and coords[1].
		PathIterator i = s.getPathIterator(null, FLATNESS);
		float[] coords = new float[6];
		float startX = 0, startY = 0, lastX = 0, lastY = 0;
		// distance along the current subpath
		double distance = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(coords);
			if (type == PathIterator.SEG_MOVETO) {
				startX = lastX = coords[0];
				startY = lastY = coords[1];
				// Each subpath starts its wave at phase again.
				distance = 0;
			} else {
				// CLOSE draws the wave back to the subpath's start.
				float x = (type == PathIterator.SEG_CLOSE) ? startX : coords[0];
				float y = (type == PathIterator.SEG_CLOSE) ? startY : coords[1];
				// Distance carries across segments, so the wave keeps its cycle around corners.
				distance = addWave(wave, lastX, lastY, x, y, distance);
				lastX = x;
				lastY = y;
			}
			i.next();
		}
		// A miter limit of 10 matches BasicStroke's other constructors.
		BasicStroke stroke = (dash == null) ? new BasicStroke(width, endCap, lineJoin)
				: new BasicStroke(width, endCap, lineJoin, 10, dash, dashPhase);
		return stroke.createStrokedShape(wave);
	}

	/**
	 * Adds the wave along the line (x1,y1)-(x2,y2) to the path, in steps of
	 * an eighth of the wave length.
	 * 
	 * @return the distance along the subpath at the line's end.
	 */
	private double addWave(GeneralPath wave, float x1, float y1, float x2, float y2, double distance) {
		double length = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		// A zero-length line adds nothing and leaves the distance as it was.
		if (length == 0)
			return distance;
		// unit normal of the line
		double nx = -(y2 - y1) / length;
		double ny = (x2 - x1) / length;
		double step = Math.max(waveLength / 8, 0.1);
		int steps = Math.max(1, (int) Math.ceil(length / step));
		// After the first line of a subpath, the previous line already ended at this point, so k
		// starts at 1; at distance 0 the point opens the path with moveTo.
		for (int k = (distance == 0) ? 0 : 1; k <= steps; k++) {
			double f = (double) k / steps;
			double d = distance + f * length;
			// The offset swings by half the amplitude each way, so waveAmplitude is the height
			// from trough to crest.
			double offset = waveAmplitude / 2 * Math.sin(2 * Math.PI * d / waveLength + phase);
			float x = (float) (x1 + f * (x2 - x1) + offset * nx);
			float y = (float) (y1 + f * (y2 - y1) + offset * ny);
			if (k == 0)
				wave.moveTo(x, y);
			else
				wave.lineTo(x, y);
		}
		return distance + length;
	}
}
