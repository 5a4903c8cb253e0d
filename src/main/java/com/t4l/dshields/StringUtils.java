package com.t4l.dshields;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** 
 * Many ancillary methods for processing strings and arrays of data.
 */
public class StringUtils {
	
	private final static int MAX_LINE_LENGTH = 60;
	
	/** Return the starting pointer into an array
	 * at which to begin looking for a line break.
	 * @param intInputFactor the zero-based line index
	 */
	private static int getScanStartPtr(int intInputFactor) {
		// With MAX_LINE_LENGTH 60 the window opens at round(51.0) = 51 past the line start, so
		// line 0 scans from 51 and line 1 from 111.
		return Math.round(0.85F * (MAX_LINE_LENGTH)) + (intInputFactor * MAX_LINE_LENGTH);
	}
	
	/** Return the pointer into an array
	 * at which to cease looking for a line break.
	 * @param intInputFactor the zero-based line index
	 */
	private static int getScanEndPtr(int intInputFactor) {
		// The window end is round(66.0) = 66 past the line start, but the inner loop stops at the
		// next multiple of 60, so only 51..59 of each line is ever scanned.
		return Math.round(1.1F * (MAX_LINE_LENGTH)) + (intInputFactor * MAX_LINE_LENGTH);
	}
	
	/** Break source text into lines of about MAX_LINE_LENGTH characters,
	 * preferring to break on whitespace or a symbol near the end of each line.
	 * @param source the text to break
	 */
	public static String breakIntoLines(String source) {
		
		int lineCnt, iMaxScanLength, scanStartPtr, maxScanPtr;
		
		scanStartPtr = MAX_LINE_LENGTH;
		// One extra pass covers the remainder; for a 130-char source this gives 3 passes over
		// 0..59, 60..119 and 120..129.
		lineCnt = (source.length() / MAX_LINE_LENGTH) + 1;
		// Index of the last character; for an empty source this is -1, so no character is ever
		// read and an empty string is returned.
		iMaxScanLength = source.length() - 1;
		char[] arChars = source.toCharArray();
		StringBuffer strBuff = new StringBuffer("");
		
		//(1) Go through the line however many times
		//    you need to preserve each MAX_LINE_LENGTH number
		//    of characters
		for(int i = 0, j; i < lineCnt; i++) {
			//(2) If the scan end pointer is outside the bounds
			//    of the input array then scan only to the end of the
			//    input array:
			scanStartPtr = getScanStartPtr(i);
			int scanEndPtr = getScanEndPtr(i);
			// Clamp to the last valid index so the window check never passes a position beyond the
			// input.
			maxScanPtr = (iMaxScanLength < scanEndPtr ? iMaxScanLength : scanEndPtr);
			boolean lineBreakFound = false;
			//(3) Scan the input array sequentially:
			for(j = (i * MAX_LINE_LENGTH); 
					(j < ((MAX_LINE_LENGTH * (i+1)))) && (  iMaxScanLength >= j ); 
					j++) {

				//(4) Within the scan window, look for whitespace or a
				//    symbol to break the line on:
				if((scanStartPtr <= j) && (maxScanPtr >= j) && !lineBreakFound) {
					if(Character.isWhitespace(arChars[j])) {
						//If this character is whitespace, then we end the
						//line and start a new line:
						strBuff.append("\n".charAt(0));
						// Once set, the rest of this 60-char slice is copied unchanged, so each
						// slice gets at most one break.
						lineBreakFound = true;
					} else if(!Character.isLetterOrDigit(arChars[j])) {
						//Don't want to start on a new line with this
						//because it is a non-whitespace character,
						//such as a hyphen:
						strBuff.append(arChars[j]);
						// The symbol stays at the end of the current line and the break follows
						// it.
						strBuff.append("\n".charAt(0));
						lineBreakFound = true;
					} else {
						//If this character isn't whitespace & not a symbol, 
						//then we simply print it to the output stream:
						strBuff.append(arChars[j]);
					}
				} else {
					// Outside the window every character is copied as-is, so a slice with no
					// whitespace or symbol in 51..59 gets no break.
					strBuff.append(arChars[j]);
					
				}
			}
		}
		
		return strBuff.toString();
		
	}
	
	/** Print a textual representation of LinkedHashMap or otherwise
	 * that is composed of String objects as its key and value.
	 * @param lHashMap
	 */
	public static void printStringHashMapToConsole(LinkedHashMap lHashMap) {
		
		if(null == lHashMap) {
			System.out.println("In StringUtils.printStringHashMapToConsole()...");
			System.out.println("------Null lHashMap argument-----");
		} else {
			
			//Get the entry set of the LinkedHashMap:
			Set set = lHashMap.entrySet();
			//Obtain an iterator for this set:
			Iterator i = set.iterator();
			while (i.hasNext()) {
				//Get the next element from the set:
				Map.Entry entry = (Map.Entry) i.next();
				//Display the Map entry in some way:
				Object[] args = new Object[] {(entry.getKey()), entry.getValue()};
				
				// Only String values are printed as key/value pairs; nested maps and other types
				// get a one-line marker.
				if(entry.getValue() instanceof String) {
					//Report a null key:
					if(null == entry.getKey()) { 
						System.out.println("------Null Key String-----");
					} else {
						// Keys made only of whitespace are reported as blank and their value is
						// not printed.
						if(1 > entry.getKey().toString().trim().length()) {
							System.out.println("------Blank Key String-----");
						} else {
							if(1 > entry.getValue().toString().trim().length()) {
								// Replacing the value in the argument array lets the same printf
								// format show a placeholder without quotes.
								args[1] = "[empty]";
								System.out.printf("key => \"%s\", value => %s\n", args);
							} else {
								System.out.printf("key => \"%s\", value => \"%s\"\n", args);
							}
						}
					}
				} else if(entry.getValue() instanceof LinkedHashMap) {
					System.out.println("-----LinkedHashMap node-----");
				} else {
					// A null value fails both instanceof checks and lands here, where getClass()
					// is called on it.
					System.out.println("-----Value is type " + entry.getValue().getClass() + "-----");
				}
			}
		}
	}
	
	/** 
	 * Convenience method to build class/method/line prefix 
	 * for messages going to the output stream.
	 */
	public static String getClassMethodLine(Object objInstance, StackTraceElement trElem) {
		
		// Both arguments are dereferenced in the returned string, so nulls are rejected up front
		// with a message naming the argument.
		if(null == objInstance) {
			throw new IllegalArgumentException(
					"In com.t4l.dshields.StringUtils.getClassMethodLine(), " +
					"the objInstance argument is null");
		}
		if(null == trElem) {
			throw new IllegalArgumentException(
					"In com.t4l.dshields.StringUtils.getClassMethodLine(), " +
					"the StackTraceElement \"trElem\" argument is null");
		}
		return "In the " + objInstance.getClass().getSimpleName()  + "." + trElem.getMethodName() +
				"() method, at line " + trElem.getLineNumber() + "...";
		
	}
	
	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

	}

}
