/*
 * SimpleDateFormat fixed to a day, date, time and GMT pattern with US names in UTC. Its static
 * helper formats the current time when given null.
 */
package com.t4l.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RFCDateFormat extends SimpleDateFormat {

	static public String formatDate(Date date) {
		if (date == null) date = new Date();
		return new com.t4l.util.RFCDateFormat().format(date);
	}
	public RFCDateFormat() {
		super("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		this.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
