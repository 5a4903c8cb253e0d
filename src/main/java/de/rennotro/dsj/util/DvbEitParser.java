/*
 * Recognises DVB EIT sections by their first byte and decodes the fixed section header plus the
 * first event entry. getHeader returns the buffer itself when its first byte lies in the range the
 * kind asks for, and null otherwise. parseInt decodes only kind 14000, walking the bits in order
 * and returning a field as soon as its code is met; negative codes log every field.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

// ---------- DVB EIT ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------- 
final class DvbEitParser extends BitstreamParser {
	
	DvbEitParser() {
		super();
		type = 48;
	}

	public final byte[] getHeader(int hKind, byte[] data) {
		switch (hKind) {
		case 14000:
			if(data[0] == 0x4E) return data;
			break;
		case 14001:
			if(data[0] == 0x4F) return data;
			break;
		case 14002:
			if(data[0] >= 0x50 && data[0] <= 0x5F) return data;
			break;
		case 14003:
			if(data[0] >= 0x60 && data[0] <= 0x6F) return data;
			break;
		}
		return null;
	}

	public final int parseInt(int hKind, byte[] data, int off, int len, int fKind) {
		// pos is a bit position starting at byte off, and codes that match no field fall through
		// to return t, which is -1.
		int pos = off << 3, t = -1;
		int tableID, sectionSyntaxIndicator, sectionLength, serviceID, versionNumber, currentNextIndicator;
		int sectionNumber, lastSectionNumber, transportStreamID, originalNetworkID, segLastSectionNumber; 
		int lastTableID;

		switch (hKind) {
		case 14000:

		tableID = getBits(data, pos, 8);
		pos += 8;
		sectionSyntaxIndicator = getBits(data, pos, 1);
		pos++;
		pos += 3; //reserved bits
		sectionLength = getBits(data, pos, 12);
		// section_length occupies bits 12..23, after table_id, the indicator and three reserved
		// bits.
		if(fKind == 14100) return sectionLength; 
			
		pos += 12;
		serviceID = getBits(data, pos, 16);
		if(fKind == 14101) return serviceID;
			
		pos += 16;
		pos += 2; //reserved bits
		versionNumber = getBits(data, pos, 5);
		if(fKind == 14102) return versionNumber;
			
		pos += 5;
		currentNextIndicator = getBits(data, pos, 1);
		if(fKind == 14103) return currentNextIndicator;
			
		pos++;
		// section_number and last_section_number have no field code of their own; they only appear
		// in the log.
		sectionNumber = getBits(data, pos, 8);
		pos += 8;
		lastSectionNumber = getBits(data, pos, 8);
		pos += 8;

		transportStreamID = getBits(data, pos, 16);
		if(fKind == 14105) return transportStreamID;
			
		pos += 16;
		originalNetworkID = getBits(data, pos, 16);
		if(fKind == 14106) return originalNetworkID;
			
		pos += 16;
		segLastSectionNumber = getBits(data, pos, 8);
		pos += 8;
		lastTableID = getBits(data, pos, 8);
		
		
			if(fKind < 0) {
				DSJUtils.logln("table_id: " + tableID);
				DSJUtils.logln("section_syntax_indicator: " + sectionSyntaxIndicator);
				DSJUtils.logln("section_length: " + sectionLength);
				DSJUtils.logln("service_id: " + serviceID);
				DSJUtils.logln("version_number: " + versionNumber);
				DSJUtils.logln("current_next_indicator: " + currentNextIndicator);
				DSJUtils.logln("section_number: " + sectionNumber);
				DSJUtils.logln("last_section_number: " + lastSectionNumber);
				DSJUtils.logln("transport_stream_id: " + transportStreamID);
				DSJUtils.logln("original_network_id: " + originalNetworkID);
				DSJUtils.logln("segment_last_section_number: " + segLastSectionNumber);
				DSJUtils.logln("last_table_id: " + lastTableID);
				DSJUtils.logln("bit " + pos + " " + (pos/8));
				
			}
		
		int eventID, startTime, duration, runningStatus, freeCAMode, descriptorsLength;
		// Moves past the 8-bit last_table_id, so the event loop starts at bit 112, which is byte
		// 14.
		pos += 8;
		// The loop runs once, so only the first event is decoded and only event_id can be returned
		// from it.
		for(int i = 0; i < 1; i++) {
			// Each event header is 96 bits, or 12 bytes: a 16-bit id, 40-bit start_time and 24-bit
			// duration, then fields of 3, 1 and 12 bits.
			eventID = getBits(data, pos, 16);
			if(fKind == 14110) return eventID;
			pos += 16;
			
			startTime = getBits(data, pos, 32+8);
			pos += 40;
			
			duration = getBits(data, pos, 24);
			pos += 24;
			
			runningStatus = getBits(data, pos, 3);
			pos += 3;
			freeCAMode = getBits(data, pos, 1);
			pos++;
			descriptorsLength = getBits(data, pos, 12);
			pos += 12;
			
			if(fKind < 0) {
				DSJUtils.logln("event_id: " + eventID);
				DSJUtils.logln("start_time: " + startTime);
				DSJUtils.logln("duration: " + duration);
				DSJUtils.logln("running_status: " + runningStatus);
				DSJUtils.logln("free_CA_mode: " + freeCAMode);
				DSJUtils.logln("descriptors_loop_length: " + descriptorsLength);
				DSJUtils.logln("bit " + pos + " " + (pos/8));
				
				
			}
		}
		
		
		
		return t;
	
		}
		// Any kind other than 14000 returns -1 without reading.
		return -1;
	}

	public final String parseString(int hKind, byte[] bsAux, int off, int size, int fKind) {
		return null;
	}
}
