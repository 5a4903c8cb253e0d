/*
 * Holds one program-guide entry: its title, description, program and channel names, start and end
 * times as text, and start and end timestamps in milliseconds. One constructor builds an entry
 * from a title whose first character is dropped and a start string from which an hour-and-minute
 * time is cut. The other takes numeric ids and an "H:M:S" start time, which it turns into a
 * timestamp on the current day. Setters then fill the rest, and toString joins the names, time,
 * title and description into one line.
 */
package de.rennotro.dsj;

import java.util.Calendar;

public class EPGData {
	
	public String title = "?", description = "", program = "", programName = "", descID = "";
	public String start = "", end = "", startTime = "";
	public long gpsStart, gpsEnd;
	private int eventId, tableId, version;   
	
	EPGData() {}
	
	/**
	 * Every parse step catches its own exception, so bad input leaves the defaults in place; for
	 * example, a null or empty title keeps "?".
	 */
	EPGData(String t, String s) {
		try {
			title = t.substring(1, t.length());
		} catch (Exception e) {}
		start = s;
		try {
			int idx = start.indexOf(":");
			startTime = start.substring(idx-2, start.indexOf(" ", idx));
		} catch (Exception e) {}		
		try {	   							
			startTime = startTime.substring(0, startTime.length()-3);
		} catch (Exception e) {}   	
	}
	
	EPGData(int eventId, int tableId, int version, String startTime, String duration, String event, String description) {
		   this.eventId = eventId;
		   this.tableId = tableId;
		   this.version = version;
		   this.title = event;
		   this.startTime = startTime;
		   try {
			   // The time is placed on today's date in the default time zone; the milliseconds of
			   // the current time are not reset. Input that is not "H:M:S" leaves gpsStart at 0.
			   Calendar c = Calendar.getInstance();
			   c.setTimeInMillis(System.currentTimeMillis());
			   String[] v = this.startTime.split(":");
			   c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(v[0]));
			   c.set(Calendar.MINUTE, Integer.valueOf(v[1]));
			   c.set(Calendar.SECOND, Integer.valueOf(v[2]));
			   gpsStart = c.getTimeInMillis();
		   } catch (Exception e) {}
		   
		   this.description = description;	   
		}
	
	void setEndTime(String end) {
		// The last three characters are dropped, so "21:45:00" becomes "21:45"; a string shorter
		// than three characters makes substring throw and is kept whole.
		this.end = end;
		try {	   							
			this.end = this.end.substring(0, this.end.length()-3);
		} catch (Exception e) {}
	}
	
	void setDescription(String di) {
		try {
			// Like the title, the first character is skipped; a null argument leaves the old
			// description in place.
			description = di.substring(1, di.length());
		} catch (Exception e) {}
	}
	
	void setProgram(String p) {
		program = p;
	}
	
	void setDescID(String s) {
		descID = s;
	}
	
	void setProgramName(String s) {
		programName = s;
	}
	
	void setGPSTimes(long gpsStart, long gpsEnd) {
		this.gpsStart = gpsStart;
		this.gpsEnd = gpsEnd;
	}
	
	public String getProgramName() {
		return programName;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getStartTimeString() {
		return startTime;
	}
	
	public long getStartTime() {
		return gpsStart;
	}
	
	public long getEndTime() {
		return gpsEnd;
	}
	
	final int getVersion() {
		return version;
	}
	
	final int getEventId() {
		return eventId;
	}
	
	final int getTableId() {
		return tableId;
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(programName);
		b.append(", ");
		b.append(startTime);
		b.append(", ");
		b.append(title);
		// The description is printed only when it differs from the title, ignoring case, so an
		// entry whose description repeats its title shows the text once.
		if (!title.equalsIgnoreCase(description)) {
			b.append(" - ");
			b.append(description);
		}
		return b.toString();
	}
}
