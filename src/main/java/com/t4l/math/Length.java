package com.t4l.math;

/**
 * A distance with the unit it is shown in. Changing the unit keeps the distance and converts
 * the number.
 */
public class Length {

	/**
	 * A unit of length.
	 */
	public static class Unit {
		private final String name;
		/** How many of this unit make an inch. */
		private final double perInch;

		Unit(String name, double perInch) {
			this.name = name;
			this.perInch = perInch;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final Unit INCH = new Unit("in", 1);
	public static final Unit CENTIMETER = new Unit("cm", 2.54);

	private double value;
	private Unit unit;

	public Length(double value, Unit unit) {
		this.value = value;
		this.unit = unit;
	}

	public Unit getUnit() {
		return unit;
	}

	/**
	 * Shows the same distance in another unit.
	 */
	public void setUnit(Unit newUnit) {
		// Converted before the unit changes, because getValue reads the current unit.
		value = getValue(newUnit);
		unit = newUnit;
	}

	/**
	 * @return the distance in the unit given.
	 */
	public double getValue(Unit u) {
		// The same unit returns the value untouched, with no rounding from a round trip.
		if (u == unit) return value;
		// Converts through inches: 5.08 cm is 5.08 / 2.54 = 2 in; 2 in is 2 / 1 * 2.54 = 5.08 cm.
		return value / unit.perInch * u.perInch;
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}
}
