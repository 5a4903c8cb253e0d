package com.t4l.swing;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class TimeFormat extends Format
{
	// A field position whose value is ignored
	static class DontCareFieldPosition extends FieldPosition
	{
		private DontCareFieldPosition()
		{
			super(0);
		}
		/**
		 * A single shared position is enough because format never reads or updates it.
		 */
		final static FieldPosition INSTANCE = new DontCareFieldPosition();
	}

	DecimalFormat secondsFormat = new DecimalFormat(":00");

	
    public String format(Double timeInSeconds)
    {
    	return format(timeInSeconds, new StringBuffer(), DontCareFieldPosition.INSTANCE).toString();
    }

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		// Validate input.
		if (!(obj instanceof Number))
		{
			throw new RuntimeException("Invalid object to format");
		}
		// Hours, minutes and seconds are taken by truncation, so fractional seconds are dropped;
		// 1000 seconds gives 0.2777 hours, 16 minutes and 40 seconds, formatted "16:40".
		Double d = ((Number) obj).doubleValue();

		// Do the work.
		double hours = d / 3600.0;
		int numHours = getIntegralPart(hours);
		double minutes = getFractionalPart(hours) * 60;
		int numMinutes = getIntegralPart(minutes);
		double seconds = (getFractionalPart(minutes) * 60);
		int numSeconds = getIntegralPart(seconds);
		// Hours are shown only when non-zero, and minutes are then zero-padded; below a minute the
		// result is only ":SS".
		if (numHours>0)
		{
			toAppendTo.append(String.valueOf(numHours)+":");
			toAppendTo.append(new DecimalFormat("00").format(numMinutes));
		}
		else if (numMinutes>0)
		{
			toAppendTo.append(String.valueOf(numMinutes));
		}
		
		toAppendTo.append(secondsFormat.format(numSeconds));


		// Return our result.
		return toAppendTo;
	}

	private int getIntegralPart(double decimal)
	{
		return (int) decimal;
	}

	private double getFractionalPart(double decimal)
	{
		int decimalPart = (int) decimal;
		double fractionalPart = decimal - decimalPart;

		return fractionalPart;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
	
		// Parsing splits on colons and weights parts from the right by powers of 60, so "16:40" is
		// 1000 and "1:00:00" is 3600; the parse position is moved to the end of the source.
		String stringWeCareAbout = pos==null? source : source.substring(pos.getIndex());
		String[] parts = stringWeCareAbout.split(":");
		// More than three parts would mean a day field, which is not supported.
		if (parts.length>3)
		{
			throw new RuntimeException("Can't parse days");
		}
		
		int seconds=0;
		for (int i=0;i<parts.length;i++)
		{
			// first part highest power, last part lowest
			int power = (parts.length-1)-i;
			seconds+= Integer.parseInt(parts[i]) * (Math.pow(60, power));
		}
		if (pos!=null)
		{
			pos.setIndex(source.length());
		}
		return seconds;
	}
	
	public static void main(String[] args)
	{
		TimeFormat format = new TimeFormat();
		System.out.println(format.format(1000));
		System.out.println(format.parseObject("16:40", null));
		
	}
}
