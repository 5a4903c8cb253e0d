/*
 * Plays several animations one after another as one animation. Frame-based calls map a global
 * frame to a child by subtracting each child's frame count until the frame falls inside one, then
 * delegate to that child. Counts and lengths are summed, the size is the largest child size, and
 * the time scale is a multiple of every child's scale.
 */
package com.t4l.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class MergedAnimation extends AbstractAnimation {
	String name;

	Animation[] array;

	public MergedAnimation(Animation[] elts, String newName) {
		super();
		name = newName;
		array = elts;
	}

	@Override
	public boolean setName(String newName) {
		name = newName;
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isFrameAlphaEnabled(int frame) {
		int index = 0;
		// The frame must be below getFrameCount(), or the loop walks past the end of the array.
		// For example, with children of 3 and 5 frames, frame 4 becomes frame 1 of the second
		// child.
		while (frame >= array[index].getFrameCount()) {
			frame -= array[index].getFrameCount();
			index++;
		}
		return array[index].isFrameAlphaEnabled(frame);
	}

	@Override
	public int getFrameCount() {
		int sum = 0;
		for (int i = 0; i < array.length; i++)
			sum += array[i].getFrameCount();
		return sum;
	}

	@Override
	public int getFrameLength(int which, int denominator) {
		int index = 0;
		while (which >= array[index].getFrameCount()) {
			which -= array[index].getFrameCount();
			index++;
		}
		return array[index].getFrameLength(which, denominator);
	}

	@Override
	public int getPreferredTimeScale() {
		// The array must not be empty. The running value is stepped by its own previous value
		// until each next scale divides it, so 30 and 25 give 30, 60, 90, 120, 150.
		int timescale = array[0].getPreferredTimeScale();
		for (int i = 1; i < array.length; i++) {
			int otherScale = array[i].getPreferredTimeScale();
			int candidate = timescale;
			while (timescale % otherScale != 0)
				timescale += candidate;
		}
		return timescale;
	}

	@Override
	public double getLength() {
		double total = 0;
		for (int i = 0; i < array.length; i++)
			total += array[i].getLength();
		return total;
	}

	@Override
	public void setFps(int fps) {
		for (int i = 0; i < array.length; i++)
			array[i].setFps(fps);
	}

	@Override
	public Rectangle[] paint(Graphics2D g, float frame) {
		int index = 0;
		while (frame >= array[index].getFrameCount()) {
			frame -= array[index].getFrameCount();
			index++;
		}
		return array[index].paint(g, frame);
	}

	@Override
	public int getWidth() {
		int max = 0;
		for (int i = 0; i < array.length; i++)
			max = Math.max(max, array[i].getWidth());
		return max;
	}

	@Override
	public int getHeight() {
		int max = 0;
		for (int i = 0; i < array.length; i++)
			max = Math.max(max, array[i].getHeight());
		return max;
	}

	@Override
	public boolean canAdjustFps() {
		// This is true only if every child allows it, and true for an empty array.
		boolean possible = true;
		for (int i = 0; i < array.length; i++)
			possible = possible && array[i].canAdjustFps();
		return possible;
	}
}
