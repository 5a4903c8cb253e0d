package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.io.Serializable;

/**
 * A two dimensional pair of doubles with units
 */
public class MeasuredDimension2D extends java.awt.geom.Dimension2D
	implements Serializable
{
	public double width, height;

	/**
	 * Combines three strings into a unit-specified dimension
	 */
	public MeasuredDimension2D(String width, String height, String units)
		throws NumberFormatException
	{
		// Either number failing to parse throws NumberFormatException before units are parsed.
		this(Double.parseDouble(width), Double.parseDouble(height),
			UnitConversion.english.parseUnits(units));
	}

	public MeasuredDimension2D(double width, double height, String units)
	{
		this(width, height, UnitConversion.english.parseUnits(units));
	}

	/**
	 * Returns a carbon-copy of this object
	 */
	public Object clone()
	{
		return(new MeasuredDimension2D(this));
	}

	/**
	 * Returns a string representation of this object.
	 */
	public String toString()
	{
		return(width + " x " + height + " "
			+ UnitConversion.global.getUnitsName(this.units));
	}

	/**
	 * Returns true if obj is of type MeasuredDimension2D, and has
	 * the same width, height and units as this object.
	 */
	public boolean equals(Object obj)
	{
		MeasuredDimension2D self, other;
		if(!(obj instanceof MeasuredDimension2D))
			return(false);
		self = this;
		other = (MeasuredDimension2D) obj;

		// Exact comparison with no tolerance, so 1 inch and 96 pixels are not equal even when they
		// are the same size.
		return((self.width == other.width) && (self.height == other.height)
			&& (self.units == other.units));
	}

	/**
	 * Returns a hash code consistent with equals().
	 */
	public int hashCode()
	{
		long bits = Double.doubleToLongBits(width + 0.0) * 31
			+ Double.doubleToLongBits(height + 0.0);
		return(((int) (bits ^ (bits >>> 32))) * 31 + System.identityHashCode(units));
	}

	/**
	 * sets this Dimension2D's width and height: this has an identical 
	 * effect to using the setWidth() and setHeight() methods. 
	 */
	public void setSize(double width, double height)
	{
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Constructs and initializes a Dimension2D from the
	 * specified Dimension2D. 
	 */
	public MeasuredDimension2D(MeasuredDimension2D d)
	{
		this.width = d.width;
		this.height = d.height;
		this.units = d.units;
	}

	/**
	 * Returns the width.
	 */
	public double getWidth()
	{
		return (width);
	}

	/**
	 * Returns the height.
	 */
	public double getHeight()
	{
		return (height);
	}

	/**
	 * Sets the width.
	 */
	public void setWidth(double w)
	{
		width = w;
	}

	/**
	 * Sets the height.
	 */
	public void setHeight(double h)
	{
		height = h;
	}

	/**
	 * The units that the width and height are in for this object.
	 */
	private UnitConversion.Unit units = UnitConversion.Unit.PIXELS;

	/**
	 * Get the current units.
	 */
	public UnitConversion.Unit getUnits()
	{
		return(units);
	}

	/**
	 * Set the units for width/height, converting if necessary (exchanges
	 * inches for pixels at the given dpi)
	 */
	public void setUnits(UnitConversion.Unit newUnits, double dpi)
	{
		// Both sides are converted from the old units before units is overwritten; updating units
		// first would make the conversion do nothing.
		width = UnitConversion.convert(width, units, newUnits, dpi);
		height = UnitConversion.convert(height, units, newUnits, dpi);
		units = newUnits;
	}

	/**
	 * returns a string representation of the width to
	 * the given decimal place
	 */
	public String getWidth(int decimals)
	{
		return (roundString(width, decimals));
	}

	public static double round(double x, int decimals)
	{
		// 10^decimals in an int overflows past 9 decimals.
		int power = 1;
		for(int k = decimals; k > 0; k--)
			power *= 10;
		// Rounds half away from zero, so with 1 decimal -2.25 gives -2.3 and 2.25 gives 2.3; the
		// int cast limits the scaled value to the int range.
		if(x < 0)
			x = (int) ((x * power) - 0.5);
		else
			x = (int) ((x * power) + 0.5);

		return (x / (double) power);
	}
	/**
	 * Returns a rounded string representation of the number
	 * that has up to the maximum amount of decimals places to consider.
	 * If all the kept decimals are zero, the decimal point and the
	 * decimals are dropped, so 99.999999 rounded to 4 decimals
	 * gives "100".
	 */
	public static String roundString(double x, int decimals)
	{
		String s = Double.toString(round(x, decimals));
		
		StringBuffer sb = new StringBuffer();
		int decimalCounter = 0;
		boolean hitDecimal = false;
		double decimalValue = 0;
		
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(hitDecimal)
			{
				int digit = 0;
				try
				{
					digit = Integer.parseInt("" + c);
				}
				catch(NumberFormatException e)
				{
					// non-digit characters count as zero
				}
				
				decimalValue = (decimalValue * 10) + digit;
				
				// Stops once one digit past the kept decimals has been read; that digit is not
				// appended.
				if(++decimalCounter > decimals)
				{
					// Every kept decimal was zero, so the point is dropped: 100.0 with 2 decimals
					// gives "100".
					if(decimalValue == 0)
					{
						s = sb.toString();
						return(s.substring(0,s.indexOf('.')));
					}
					else
					{
						return(sb.toString());
					}
				}
			}
			
				
			if(c == '.')
				hitDecimal = true;
			sb.append(c);
		}
		
		s = sb.toString();
		// Also covers strings shorter than the decimal limit, such as "3.0" with 4 decimals.
		if(hitDecimal && decimalValue == 0)
		{
			return(s.substring(0,s.indexOf('.')));
		}
		else
		{
			return(s);
		}
	}


	/**
	 * Returns a string representation of the height to
	 * the given decimal place
	 */
	public String getHeight(int decimals)
	{
		return (roundString(height, decimals));
	}

	/**
	 * Constructs and initializes a Dimension2D from the specified
	 * width and height.
	 */
	public MeasuredDimension2D(double w, double h, UnitConversion.Unit units)
	{
		this.width = w;
		this.height = h;
		this.units = units;
	}
	
	/**
	 * Constructs and initializes a Dimension2D from the specified
	 * width and height.
	 */
	public MeasuredDimension2D(float w, float h, UnitConversion.Unit units)
	{
		this((double) w, (double) h, units);
	}
	
	public MeasuredDimension2D(float w, float h)
	{
		this(w, h, UnitConversion.Unit.PIXELS);
	}
	public MeasuredDimension2D(double w, double h)
	{
		this(w, h, UnitConversion.Unit.PIXELS);
	}
}
