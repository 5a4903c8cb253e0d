/*
 * Reads an MPEG transport stream from a file, or from the clips listed in an MPLS playlist, and
 * feeds its packets into a DSGraph through a compressed source filter. The constructor resolves
 * the path and starts ReaderThread, which detects the 188- or 192-byte packet size, parses PAT and
 * PMT, stores PIDs and stream types in pidTable and collects codec headers. Meanwhile the
 * constructor polls the shared flags in 100 ms steps until each stage is done or timeoutMillis
 * runs out. createGraph must be called afterwards; it packs pidTable and the collected header into
 * the media format block. Packets reach the graph either pushed by the reader thread or pulled
 * through read(), which also advances playlist clips, loops and signals end of stream;
 * setSourceTime seeks by proportion using the scanned timestamp range.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Implements MPEGSource so callers can list the programs and PIDs found during the prescan.
 */
public class TSFileSource extends Source implements MPEGSource {

	/**
	 * Handle on the current clip, shared by the reader thread, read(), setSourceTime and
	 * scanDuration, and replaced by openPlaylistItem when the next clip opens.
	 */
	private RandomAccessFile dataFile;

	private String sourcePath;
	private DSGraph g;

	/**
	 * Flags written by the reader thread and polled by resolveLocalHost; pesFound and streamsReady
	 * come from the PMT, and resetDone marks the end of the prescan.
	 */
	private boolean pal=true, running=true, pesFound, streamsReady, resetDone;
	private boolean patFound, pmtFound, mpeg2Video, mpeg4Video, aacAudio, ac3Audio;
	private boolean sequenceHeaderFound, spsFound, mpeg4HeaderFound, aacHeaderFound, mpaHeaderFound;
	/**
	 * fixedProgram and additionalPrograms come from mode bits 0x800 and 0x10; seekPending asks the
	 * reader thread to rewind to dataStartPos before its next read.
	 */
	private boolean fixedProgram, additionalPrograms, seekPending;

	/**
	 * elapsedMillis is a shared poll counter: each wait loop adds 100 per sleep and stops at
	 * timeoutMillis, so with the default 8000 a wait lasts at most 80 sleeps. Other code raises it
	 * to end a wait or makes it negative to extend one. lastTimestampPos is the file offset after
	 * the last video timestamp and is used for seeking.
	 */
	private long timeoutMillis =8000, elapsedMillis, lastTimestampPos;
	/**
	 * syncWidth is 0 until detected, then 188 or 192, or -1 once the file is rejected;
	 * extraDataLength is -1 until a codec header is stored; extensionIndex counts attempts to find
	 * the MPEG2 sequence extension.
	 */
	private int syncWidth=0, extraDataLength=-1, extensionIndex, bytesRead;
	private int firstTimestamp=-1, lastTimestamp=-1, sampleIndex;
	/**
	 * dataStartPos is the file offset every rewind returns to; playlistIndex stays -1 unless a
	 * playlist was opened.
	 */
	private int debugLevel2=DSEnvironment.getDebugLevel(), pmtPid=-1, resolvedPrograms, dataStartPos=0, playlistIndex=-1;

	/**
	 * pidTable slots: 0 PMT PID, 2 video PID, 3 video stream type, 4 audio PID, 5 audio stream
	 * type, 6 and 7 two 16-bit audio header words; every slot starts at -1. videoSize holds the
	 * width and height derived from an H.264 SPS.
	 */
	private int[] pidTable, programPmtPids, programNumbers, videoSize;
	private Vector programs = new Vector();

    /**
     * packetBuffer holds 14 packets per read, 2632 bytes for 188-byte packets or 2688 for 192; the
     * other arrays are codec headers later copied into the format block.
     */
    private byte[] packetBuffer, sequenceHeader, sequenceExtension, mpeg4Config, aacConfig;
    private PlaylistItem[] playlistItems;
	
	private TSNetworkSink netSink;
	private BitstreamParser avcParser;
	
	/**
	 * Uses the first program whose PMT is found. Blocks inside resolveLocalHost until the prescan
	 * finishes or times out, and throws DSJException on failure.
	 */
	public TSFileSource(String file, PropertyChangeListener l) throws IOException {
		this.sourceType = 3;
		this.transport = 2;
		this.path = file;
		this.pcl = l;		
		pidTable = new int[8];
		for(int i=0;i<pidTable.length; i++)
			pidTable[i]=-1;
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		resolveLocalHost(file);		
	}
	
	/**
	 * When pg is not null its PMT PID is pinned, so the reader accepts only that program's PMT.
	 */
	public TSFileSource(String file, MPEGProgram pg, int mode, PropertyChangeListener l) throws IOException {
		this.sourceType = 3;
		this.transport = 2;
		this.path = file;
		this.pcl = l;
		fixedProgram = (mode & 0x800) != 0;
		additionalPrograms = (mode & 0x10) != 0;
		pidTable = new int[8];
		for(int i=0;i<pidTable.length; i++)
			pidTable[i]=-1;
		streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		if(pg != null) {
			pmtPid = pg.getPMT_PID();
			pidTable[0] = pmtPid;
		}
		resolveLocalHost(file);		
	}
	
	public DSGraph createGraph(int mode) {
		return createGraph(mode, null, null);
	}
	
	/**
	 * Returns null while no PMT PID is known. Builds a graph, adds up to two optional filters (a
	 * name of "none" skips one) and inserts the compressed source filter with a media type whose
	 * format block carries the PID table followed by any codec header.
	 */
	public DSGraph createGraph(int mode, DSFilterInfo f1, DSFilterInfo f2) {
		if(pidTable[0] < 0) return null;

		g = DSGraph.createFilterGraph(mode, pcl);
		
		if(f1 != null && !f1.getName().equalsIgnoreCase("none")) {
			if(g.addFilterToGraph(f1) == null) postEvent(-12, 12);
		}
		if(f2 != null && !f2.getName().equalsIgnoreCase("none")) {
			if(g.addFilterToGraph(f2) == null) postEvent(-12,12);
		}

		DSMediaType mt = new DSMediaType(2, 125, 3);
		// 720x576 at 25 fps when pal is set, otherwise 720x480 at 29.97 fps.
		mt.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25 : 29.97f);

		// 1316 bytes is seven 188-byte packets.
		mt.setDataSize(1316);

		// Without a header the block is the 16 PID bytes plus 6 zero bytes; with one it is 16 plus
		// the header length, so a 32-byte sequence header gives 48 bytes.
		byte[] format = new byte[extraDataLength < 0 ? 22 : 16+extraDataLength];

		// pids
		for(int n=0, i=0; n<pidTable.length; n++, i+=2) {
			if(fixedProgram && (n == 4 || n == 5)) continue;
			format[i] = (byte)(pidTable[n]>>8);
			format[i+1] = (byte)pidTable[n];
		}
		mt.setFormatBlock(format);

		// extra data (i.e. MPEG1/2 sequence header or MPEG4 config)
		if(sequenceHeader != null) {
			// The header starts at byte 16, right after the PID bytes.
			System.arraycopy(sequenceHeader, 0, format, 16, extraDataLength);
		} else if(mpeg4Config != null) {
			System.arraycopy(mpeg4Config, 0, format, 16, extraDataLength);
			// Only the H.264 path sets videoSize, and it replaces the 720-pixel defaults.
			if(videoSize != null) {
				mt.setWidth(videoSize[0]);
				mt.setHeight(videoSize[1]);
			}
		}
		cjs = g.insertCompressedSourceFilter(2, mt, this);
		g.addPropertyChangeListener(cjs);
		if(pcl != null) g.addPropertyChangeListener(pcl);
		filters = new CompressedJavaSource[] {cjs};

		g.setupComplete();
		
		// Rewind so playback begins at the first packet and not where the prescan stopped.
		try { dataFile.seek(dataStartPos); } catch(Exception ex) { }
		
		return g;
	}

	/**
	 * Setting elapsedMillis to the timeout ends any wait loop in resolveLocalHost at once, and
	 * clearing running stops the reader loop. Shutdown and close errors are swallowed, so
	 * SS_CLOSED is still sent.
	 */
	public void closeSource(boolean wait) {
		elapsedMillis = timeoutMillis;
		running = false;
		try {		
			cjs.shutDown(wait);
		} catch(Exception tex) { }
		sendEvent(SS_CLOSED);
		try { dataFile.close(); } catch(Exception tex) { }
	}

	/**
	 * Resolves the clip path, starts the reader thread and then blocks in stages, each a 100 ms
	 * poll bounded by timeoutMillis: PAT and PMT, PES PIDs, stream readiness, codec headers for
	 * MPEG2, MPEG4/H.264 and AAC, and finally additional programs. The order matters because each
	 * stage waits on flags that the matching reader stage sets.
	 */
	private void resolveLocalHost(String file) throws IOException {
		try {
			// The base name follows the last "/" if the path contains one, otherwise the last
			// backslash; for C:\clips\AVCHD it is AVCHD, so the default playlist inside that
			// folder is opened.
			String base = file.substring(file.lastIndexOf(file.indexOf("/") != -1 ? "/" : "\\")+1, file.length());
			if(base.equalsIgnoreCase("AVCHD")) {
				file+="/BDMV/PLAYLIST/00000.MPL";
			}
			// A playlist path is replaced by its first clip under BDMV/STREAM; any error here is
			// only logged and the path is used unchanged.
			if(file.toLowerCase().indexOf(".mpl") != -1) {
				playlistItems = parsePlaylist(new File(file));
				playlistIndex = 0;
				file = file.substring(0, file.indexOf("BDMV"))+"BDMV/STREAM/"+playlistItems[0].getFileName();
			} 
		} catch(Exception ex) {
			DSJUtils.logln(-1, "error reading AVCHD paths "+ex.toString());
		}
		DSJUtils.logln(4, "opening "+file);
		sourcePath = file;
		if(streamReader == null || !running) {
			streamReader = new ReaderThread();
			streamReader.start();
		}

		// syncWidth below zero means the reader rejected the file; a non-zero demuxMode reports a
		// reader error such as a missing file.
		while(!(patFound && pmtFound) && elapsedMillis < timeoutMillis) { 
			if(syncWidth < 0)
				throw new DSJException("Not a transport stream file", DSJException.E_INVALID_FILE);
			try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { } 
			if(demuxMode != 0)
				throw new DSJException("TSFileSource, error on prescan: "+demuxMode, demuxMode);
		}
		elapsedMillis = 0;
		while(!pesFound && elapsedMillis<timeoutMillis) {
			try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
		}
		// pesFound is recomputed here: a video PID, an audio PID or a fixed program is enough to
		// continue.
		if(!(pesFound = pidTable[2]>0 || pidTable[4]>0 || fixedProgram)) {
			 throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", DSJException.E_UNKNOWN);
		}

		elapsedMillis = 0;
		while(!streamsReady && elapsedMillis<timeoutMillis) { 
			 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
		} 
		// After a timeout the streams still count as usable if at least a video or an audio PID is
		// known.
		if(elapsedMillis >= timeoutMillis) { 
			if(!(pesFound = pidTable[2]>0 || pidTable[4]>0)) 
				throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", DSJException.E_UNKNOWN);
		}
		
		// If no sequence header arrives in time, setup continues without one and the format block
		// gets no extra data.
		if(mpeg2Video && !spsFound) {
			DSJUtils.logln("TSFileSource: found MPEG2 stream, waiting for sequence header");
			elapsedMillis = 0;
			while(!spsFound && elapsedMillis<timeoutMillis) { 
				 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
			}
		}
		
		// The reader may already be past the headers, so the file is rewound and seekPending makes
		// the reader rewind too before scanning with the MPEG4 or AVC parser. elapsedMillis is not
		// reset first, so extra time granted by classifyStreams still counts.
		if(mpeg4Video) {
			dataFile.seek(dataStartPos);
			DSJUtils.logln(1, "TSFileSource: found non MPEG2 stream types, reading bitstream");			
			if(streamParser.getType() != BitstreamParser.MPEG4) streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if(pidTable[3] == 0x1B && avcParser == null) avcParser = BitstreamParser.createForType(BitstreamParser.AVC);
			seekPending = true;
			while(!mpeg4HeaderFound && elapsedMillis<timeoutMillis) {
				 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { } 
			}
			if(!checkTimeout(mpeg4HeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! video_object_layer / SPS info not found", DSJException.E_MP4_NO_VOL);
			elapsedMillis = 0;
			// Only when the audio is neither AAC nor AC-3: wait a quarter of the timeout, 2000 ms
			// by default, for an MPEG audio header, otherwise store fixed default header words.
			if(pidTable[4]>0 && !aacAudio && !ac3Audio) {
				DSJUtils.logln(1, "TSFileSource: waiting for mpa header");
				while(!mpaHeaderFound && elapsedMillis<timeoutMillis/4) {
					 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
				}
				if(!mpaHeaderFound) {
					DSJUtils.logln(1, "TSFileSource: no mpa header, using defaults");
					pidTable[6] = 65530;
					pidTable[7] = 5189;
					mpaHeaderFound = true;
				}
			}
		}

		// For AAC the file is rewound and the AAC audio parser installed before waiting; a missing
		// header aborts construction.
		if(aacAudio && !fixedProgram) {
			dataFile.seek(dataStartPos);
			audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
			while(!aacHeaderFound && elapsedMillis<timeoutMillis) {
				 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
			}
			if(!checkTimeout(aacHeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AAC headers not found", DSJException.E_MP4_NO_VOL);
			elapsedMillis = 0;
		}
			
		// Waits until every listed program has its streams, then clears the flag so the reader
		// leaves that stage.
		if(additionalPrograms) {
			DSJUtils.logln(1, "TSFileSource: resolving additional programs");
			while(resolvedPrograms < programs.size() && elapsedMillis<timeoutMillis) {
				 try { elapsedMillis+=100; Thread.currentThread().sleep(100);  } catch(InterruptedException iex) { }
			}
			additionalPrograms = false;
		}

	    // read() fills this buffer with 14 packets of 188 bytes, dropping the 4 extra bytes of
	    // 192-byte packets, so 2632 bytes fit both widths.
	    packetBuffer = new byte[2632];
	    
		if(pesFound || streamsReady) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pidTable[0]));
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pidTable[2])+", streamtype: "+DSJUtils.decHex(pidTable[3]));
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pidTable[4])+", streamtype: "+DSJUtils.decHex(pidTable[5]));
		}
	}

	public int getPMT_PID() {
	    return pidTable[0];
	}

	/**
	 * Video PID first, then audio PID; -1 where none was found.
	 */
	public int[] getProgramPIDs() {
	    return new int[] {pidTable[2],pidTable[4]};
	}

	public int[] getStreamTypes() {
	    return new int[] {pidTable[3],pidTable[5]};
	}

	/**
	 * Snapshot copy: programs the reader adds later do not appear in it.
	 */
	public MPEGProgram[] getPrograms() { 
		MPEGProgram[] programs = new MPEGProgram[this.programs.size()];
		this.programs.copyInto(programs);
		return programs;
	}

	/**
	 * The first call creates the network sink on the current graph and later calls reconfigure it;
	 * read() forwards each buffer to it.
	 */
	public void broadcast(String dest, MPEGProgram[] programs, int mode) {
		try {
			if(netSink == null) netSink = new TSNetworkSink(g, dest, programs, mode);
			else netSink.reconfigure(dest, programs, mode);
		} catch(Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Returns false only when the wait has run out and check is still false; it then stops the
	 * reader and logs the PIDs found so far.
	 */
	private boolean checkTimeout(boolean check) {
		if(elapsedMillis >= timeoutMillis && !check) {
			running = false;
			if(pesFound || streamsReady) {
				DSJUtils.logln("basic TS params: ");
				DSJUtils.logln("PMT: "+DSJUtils.decHex(pidTable[0]));
				DSJUtils.logln("video PID: "+DSJUtils.decHex(pidTable[2])+", streamtype: "+DSJUtils.decHex(pidTable[3]));
				DSJUtils.logln("audio PID: "+DSJUtils.decHex(pidTable[4])+", streamtype: "+DSJUtils.decHex(pidTable[5]));
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Pull path: fills packetBuffer with 14 packets, updates sourceTime from it and returns that
	 * shared array, so a caller must use it before the next call. At end of file it opens the next
	 * playlist clip, wraps to the first clip or rewinds when the graph loops, or else queues a
	 * one-byte end sample with flag 128 and returns null. Any exception yields null after a 50 ms
	 * pause.
	 */
	public byte[] read() {
		try {
			
			int bytesRead2;
		    bytesRead2 = 0;
		    if(syncWidth != 188) {
				int offset = 0;
				// offset steps 188 per packet, so 2632 / 188 gives 14 reads, each followed by
				// skipping 4 bytes.
				while(offset < packetBuffer.length && bytesRead2 != -1) {
					try {
					    bytesRead2 = dataFile.read(packetBuffer, offset, 188);
					    dataFile.seek(dataFile.getFilePointer()+4); // skip the 4 extra bytes of a 192 byte packet
						offset += 188;
					} catch(IOException ex) { break; }
				}
		    } else {
		    	dataFile.read(packetBuffer, 0, packetBuffer.length);
		    }
		    
			if(programPmtPids.length < 2) try { Thread.currentThread().sleep(1); } catch(Exception ex) {}
			updateTimestamp(packetBuffer);
			
			if(dataFile.getFilePointer() >= dataFile.length()) {
				try { Thread.currentThread().sleep(50);  } catch(InterruptedException iex) { }
				// The post-increment compares the old value: with 3 clips, index 0 and 1 advance
				// to clips 1 and 2, while index 2 becomes 3 and falls through to the loop or end
				// branch, where looping resets it to 0.
				if(playlistIndex >= 0) { 
					if(playlistIndex++ < playlistItems.length-1) {
						openPlaylistItem(playlistIndex);
						try { Thread.currentThread().sleep(50);  } catch(InterruptedException iex) { }
						return read();
					} else if(g.getLoop()) {
						playlistIndex = 0;
						openPlaylistItem(playlistIndex);
						try { Thread.currentThread().sleep(50);  } catch(InterruptedException iex) { }
						return read();
					}
					cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
					return null;
				}
				if(!g.getLoop()) {
					cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
					return null;
				} else 
					dataFile.seek(dataStartPos);
			}	
			if(netSink != null) netSink.sampleReceived(new JSampleBuffer(packetBuffer, 0, packetBuffer.length, 0, 0, 0, 0));
			return packetBuffer;
		} catch(Exception ex) { 
			try { Thread.currentThread().sleep(50);  } catch(InterruptedException iex) { }
	    } 
		return null;								
	}
	
	/**
	 * Seeks by proportion: millis / duration times lastTimestampPos. With duration 60000, millis
	 * 15000 and lastTimestampPos 40,000,000 the file is positioned at 10,000,000, then moved to
	 * the next 0x47 byte, and the rest of packetBuffer is read from there. Buffers are flushed
	 * first so older samples are dropped.
	 */
	public void setSourceTime(int millis) {
		float pos = (float)millis/(float)duration;
		try {
			filters[0].flushBuffers(millis);
			dataFile.seek((long)(lastTimestampPos*pos));
			while(dataFile.read() != 0x47) {} // 0x47 = sync byte of transport stream packet 
			packetBuffer[0] = 0x47;
			dataFile.read(packetBuffer, 1, packetBuffer.length-1);
			this.sourceTime = millis;
		} catch(Exception ex) { ex.printStackTrace(); }
	}
	
	public int getSourceTime() {
		return sourceTime;
	}
	
	/**
	 * sourceTime changes only when parser query 508 returns the video PID and query 510 a
	 * timestamp other than -1; it is measured from the firstTimestamp found by scanDuration.
	 */
	private void updateTimestamp(byte[] buff) {
		int pid, timestamp;
		if((pid = streamParser.parseInt(50, buff, 0, buff.length, 508)) == pidTable[2]) { // video PID
			if((timestamp = streamParser.parseInt(50, buff, 0, buff.length, 510)) != -1) {
				sourceTime = (timestamp-firstTimestamp);
			}
		}			
	}
		
	/**
	 * The bound start < length-3 also keeps buff[start+3] in range for callers that read the byte
	 * after the code.
	 */
	private final static boolean hasStartCode(byte[] buff, int start) {
		if(start < buff.length-3 && buff[start] == 0 && buff[start+1] == 0 && buff[start+2] == 1) return true;
		return false;
	}
	
	/**
	 * Closes the current clip and opens the given one, leaving the file pointer on its first 0x47
	 * byte by reading up to it and stepping back one.
	 */
	private void openPlaylistItem(int index) {
		try {
			dataFile.close();
			DSJUtils.logln(4, "opening next playlist item "+index);
			dataFile = new RandomAccessFile(new File(playlistItems[index].getDirectory()+"/"+playlistItems[index].getFileName()), "r");
			while(dataFile.read() != 0x47) {} // shift to next sync byte
			dataFile.seek(dataFile.getFilePointer()-1);
		} catch(Exception ex) { ex.printStackTrace(); }
	}	
	
	/**
	 * Reads the whole file into memory, finds the "MPLS" marker and reads a little-endian item
	 * count 65 bytes after it; entries start 4 bytes further on, spaced 82 bytes apart. An entry
	 * not starting with 'P' is skipped without being counted, so the loop keeps stepping until
	 * itemCount entries succeed or it passes the end of the buffer and throws.
	 */
	private PlaylistItem[] parsePlaylist(File mpls) throws IOException {
		FileInputStream fis = new FileInputStream(mpls);
		byte[] buff = new byte[fis.available()];
		for(int off = 0; off < buff.length; off += fis.read(buff, off, buff.length-off)); 
		String streamDir = "";
		// Clips are looked up in BDMV/STREAM beside the playlist; without BDMV in the path the
		// directory is empty.
		if(mpls.getAbsolutePath().indexOf("BDMV") != -1) {
			streamDir = mpls.getAbsolutePath().substring(0, mpls.getAbsolutePath().indexOf("BDMV"))+"BDMV/STREAM/"; 
		}
		int index = DSJUtils.findFCC_BE(buff, "MPLS");
		if(index < 0) throw new DSJException("no MPLS header", DSJException.E_UNKNOWN);
		int itemCount = DSJUtils.readInt_LE(buff, index+65);
		// Rejects negative counts and counts larger than the file itself.
		if(itemCount < 0 || itemCount > buff.length) throw new DSJException("invalid playlist item count", DSJException.E_UNKNOWN);
		PlaylistItem[] result = new PlaylistItem[itemCount];
		index += 65+4;
		for(int i = 0; i<result.length; index+=42+40) {
			if(index >= buff.length) throw new DSJException("incomplete playlist", DSJException.E_UNKNOWN);
			try {
				result[i] = new PlaylistItem(streamDir, buff, index);
				i++;
			} catch(Exception ex) {}
		}
		// read chapter timecodes
		int plexIndex = DSJUtils.findFCC_BE(buff, "PLEX");
		int plexLen = -1;
		if(plexIndex > 0) {
			plexLen = DSJUtils.readInt(buff, plexIndex-4);
			String timecode = readTimecode(buff, plexIndex+4+51);
			for(index = plexIndex+4+332+5; index < plexLen+plexIndex; index+=66) {
				timecode = readTimecode(buff, index);
			}
		}
		return result;
	}	
	
	/**
	 * Decodes 7 BCD values and joins their decimal forms, putting "." after the fourth and the
	 * sixth: values 1,2,3,4,5,6,7 give "1234.56.7".
	 */
	private static String readTimecode(byte[] buff, int index) {
		StringBuffer timecode = new StringBuffer();
		int[] t = DSJUtils.readBCD(buff, index, 7);
		for(int i=0; i<t.length; i++) {
			timecode.append(String.valueOf(t[i]));
			if(i > 2 && (i-1)%2 == 0 && i < t.length-1) timecode.append(i==7 ? ", " : ".");
		}
		return timecode.toString();
	}
	
	/**
	 * The constructor throws when the entry does not begin with 'P'; the next five bytes plus
	 * ".MTS" form the clip name, so bytes P00001 give 00001.MTS.
	 */
	private final class PlaylistItem {
		private String directory, file;		
		private PlaylistItem(String dir, byte[] buff, int index) throws Exception {
			if(buff[index] != 'P') throw new Exception();
			directory = dir;
			index++;
			file = new String(buff, index, 5)+".MTS";
			
		}
		private String getFileName() { return file; }
		private String getDirectory() { return directory; }
	}
	
	/**
	 * Prescan and push loop: opens sourcePath, detects the packet width, aligns to a sync byte,
	 * then each pass reads 14 packets and works on one stage: PAT, PMT, codec headers, duration,
	 * other programs and a final rewind that clears running. Buffers get past the stage checks to
	 * the graph only when no stage applies, as for video that is neither MPEG2 nor MPEG4.
	 */
	final class ReaderThread extends SourceHandle {
	
		/**
		 * Used only to detect the packet width from the first 5000 bytes.
		 */
		private byte[] readBuffer = new byte[5000];
		
		ReaderThread() {
		    running = true;
		}

		public final void run() {
						
			try {
				dataFile = new RandomAccessFile(new File(sourcePath), "r");
				// syncWidth is still 0 only on the first open; parser query 500 on the first 5000
				// bytes must yield 188 or 192.
				if(syncWidth==0) {
					dataFile.read(readBuffer, 0, readBuffer.length);
					syncWidth = streamParser.parseInt(50, readBuffer, 0, readBuffer.length, 500);
					if(syncWidth != 188 && syncWidth != 192) {
						syncWidth = -1;
						throw new DSJException("Not a transport stream file", DSJException.E_INVALID_FILE);
					}
				}
				streamParser.setParserParameter(40, syncWidth);
				DSJUtils.logln(2, "TSFileSource, syncWidth: "+syncWidth);
				
				// skip to the next packet boundary
				int skipBytes = syncWidth*(readBuffer.length/syncWidth) + syncWidth - readBuffer.length;
											
				int count = 0;
				while(count++ < skipBytes) dataFile.read();
				
				packetBuffer = new byte[syncWidth == 188 ? 2632 : 2688]; // 14 * packets
				dataFile.read(packetBuffer, 0, packetBuffer.length);
				
				// If the aligned buffer does not begin with 0x47, the first 0x47 in it must be
				// followed by another one packet later, else the file is rejected; its index in
				// the buffer becomes dataStartPos.
				if((packetBuffer[0]&0xFF) != 0x47) { // optional resync shift
					int p=0;
					while(packetBuffer[p++] != 0x47) {} // just shift to next sync byte
					p--;
					if(p >= packetBuffer.length || (p < packetBuffer.length-syncWidth && packetBuffer[p+syncWidth] != 0x47)) {
						syncWidth = -1;
						throw new DSJException("transport stream sync loss", DSJException.E_INVALID_FILE);
					}
					dataStartPos = p;
				}
				// Every stage restarts its reading from dataStartPos.
				dataFile.seek(dataStartPos);
				
				bytesRead = 0;
		    	while(running && bytesRead != -1) {
		    		try {
				    	if(seekPending) {
				    		dataFile.seek(dataStartPos);
				    		seekPending = false;
				    	}
			
					    bytesRead = dataFile.read(packetBuffer, 0, packetBuffer.length);
					    // End of file before PES PIDs are known: the flags are forced true so the
					    // constructor's first wait ends with elapsedMillis restarted, and its
					    // later PES check throws if no PIDs were found.
					    if(bytesRead < 0 && !pesFound) {
					    	bytesRead = 0;
					    	if(!patFound && !pmtFound) {
					    		patFound = true;
					    		pmtFound = true;
					    		elapsedMillis = 0;
					    	}
					    }
					   
						// Stage 1: parser query 51 returns the PAT; its PMT PIDs and program
						// numbers are stored, each as an MPEGProgram, the first PMT PID becomes
						// the default, and the file is rewound so the PMT search starts at the
						// first packet.
						if(!patFound) { 
							byte[] header = streamParser.getHeader(51, packetBuffer);
							if(header != null) {
								programPmtPids = streamParser.getIntValues(51, header, 0, header.length, 511);
								if(programPmtPids == null) continue;
								programNumbers = streamParser.getIntValues(51, header, 0, header.length, 512);
								if(debugLevel2 > 4) streamParser.parseInt(51, header, 0, header.length, -1);
								streamParser.setParserParameter(52, programPmtPids[0]);
								patFound = true;
								dataFile.seek(dataStartPos);
								pidTable[0] = programPmtPids[0];
								for(int p=0; p<programPmtPids.length; p++) programs.add(new MPEGProgram(programNumbers[p], programPmtPids[p]));
							}
							continue;
						}
						
						// Stage 2: without a pinned pmtPid every listed PMT PID is tried and the
						// first whose table is found wins; with one, only that PID is accepted.
						if(!pmtFound) {
							byte[] header = null;
							if(pmtPid < 0) 
								for(int p=0; p<programPmtPids.length; p++) { 
									streamParser.setParserParameter(52, programPmtPids[p]);
									if((header = streamParser.getHeader(52, packetBuffer)) != null) {
										pidTable[0] = programPmtPids[p];	// use the first working PMT
										DSJUtils.logln(3, "Using program: "+p+", PMT PID: "+programPmtPids[p]);
										break;
									}
								}
							else  {
								streamParser.setParserParameter(52, pmtPid);
								if((header = streamParser.getHeader(52, packetBuffer)) != null)
									pidTable[0] = pmtPid;
							}
							if(header == null) continue;
							
							pmtFound = true;
							if(debugLevel2 > 3) streamParser.getIntValues(52, header, 0, header.length, -1);
							streamIds = streamParser.getIntValues(52, header, 0, header.length, 502);
							trackIds = streamParser.getIntValues(52, header, 0, header.length, 503);
							// PIDs are split by stream type; when several video or audio streams
							// are listed, the last one of each kind wins, and errors for a single
							// stream are ignored.
							for(int i=0; i<streamIds.length; i++) {
								try {
									if(isVideoStreamType(trackIds[i])) {
										pidTable[2] = streamIds[i];
										pidTable[3] = trackIds[i];
									} else if(isAudioStreamType(trackIds[i])) {
										pidTable[4] = streamIds[i];
										pidTable[5] = trackIds[i];
									}
								} catch(Exception ex) {}
							}			
						
							// publish stream info
							for(int p2=0; p2<programs.size(); p2++) {
								MPEGProgram pg = (MPEGProgram)programs.get(p2);
								if(pg.getPMT_PID() == pidTable[0]) {
									pg.setStreams(streamIds, trackIds);
									resolvedPrograms++;
									break;
								}
							}
							// pesFound needs a video PID plus an audio PID unless the program is
							// fixed; streamsReady needs every present PID to have a stream type.
							// classifyStreams then selects the codec stage that follows.
							pesFound = pidTable[2] > 0 && (pidTable[4] > 0 || fixedProgram);
							streamsReady = (pidTable[2] < 0 || pidTable[3] >= 0) && 
											(fixedProgram || pidTable[4] < 0 || pidTable[5] >= 0);
							classifyStreams();
							continue;
						}

						// mpeg2: collect sequence extension and sequence header
						if(mpeg2Video) {
							if(!spsFound) {
								if(packetBuffer.length == syncWidth) packetBuffer = new byte[syncWidth*7];
								// sequenceHeaderFound is set once the sequence extension is found;
								// only then is the header searched, because findSequenceHeader
								// appends the extension to it. A one-packet buffer is widened to
								// seven packets first.
								if(!sequenceHeaderFound) {
									sequenceExtension = findExtensionHeader(packetBuffer, pidTable[2], extensionIndex++);
									sequenceHeaderFound = sequenceExtension != null;
								} else {
									sequenceHeader = findSequenceHeader(packetBuffer, pidTable[2]);
									spsFound = sequenceHeader != null;
									if(spsFound) extraDataLength = sequenceHeader.length;
								}
								continue;
							} else if(!fixedProgram && pidTable[4]>0 && !mpaHeaderFound) {
								// The PID is the low 13 bits of bytes 1 and 2, checked only for
								// the first packet of the buffer. Header bytes 0-1 and 2-3 go to
								// slots 6 and 7: bytes 12 34 56 78 give 0x1234 and 0x5678.
								if((((packetBuffer[1]&0x1F)<<8)|(packetBuffer[2]&0xFF)) == pidTable[4]) {
									byte[] h = audioParser.getHeader(30, packetBuffer);
									if(h != null) {
										pidTable[6] = ((h[0]&0xFF)<<8)|(h[1]&0xFF);
										pidTable[7] = ((h[2]&0xFF)<<8)|(h[3]&0xFF);
										mpaHeaderFound = true;
									}
								}
								continue;
							} else if(duration<=0) {
								scanDuration(packetBuffer);
								continue;
							} else if(additionalPrograms && resolvedPrograms<programs.size()) {
								resolvePrograms(packetBuffer);
								continue;
							} else if(!resetDone) { 
								DSJUtils.logln(4, "reset and start");
								dataFile.seek(dataStartPos);
								resetDone = true;
								bytesRead = 0;
								running = false;
								continue;
							}
						} else if(mpeg4Video) {
							if(!mpeg4HeaderFound) {
								if(pidTable[3]  == 0x10) {
									mpeg4Config = streamParser.getHeader(16, packetBuffer);
									mpeg4HeaderFound = mpeg4Config != null;
									if(mpeg4HeaderFound) {
										// Parser query 4323 supplies the config length when it is
										// not negative; otherwise the whole header length is used.
										// The byte cast below keeps only the low 8 bits of that
										// length.
										extraDataLength = streamParser.parseInt(16, mpeg4Config, 4323);
										if(extraDataLength < 0) extraDataLength = mpeg4Config.length;
										mpeg4Config[0] = (byte)extraDataLength;  // first byte carries the config length
									}
									continue;
								} else if(pidTable[3]  == 0x1B) {
									for(int p=0; p<packetBuffer.length; p+=syncWidth) {
										int pid = (((packetBuffer[p+1]&0x1F)<<8)|(packetBuffer[p+2]&0xFF));
										if(pid != pidTable[2] && pid != 0 && pid!=pidTable[0]) continue;
										int end = p+syncWidth; 
										for(int p2 = p; p2 < end-3; p2++) { // start code: 00 00 01
											if(DSJUtils.MPEGStart(packetBuffer, p2)) {
												byte[] nalu = avcParser.getHeader(102, packetBuffer, p2);
												if(mpeg4Config == null && nalu != null && nalu[0]!=0x47) {
													int nal_ref_idc = avcParser.parseInt(102, nalu, 0, 1, 8000);
													int nal_unit_type = avcParser.parseInt(102, nalu, 0, 1, 8001);
													int nal_offset =  avcParser.parseInt(102, nalu, 0, 1, 8002);
													if(nal_unit_type == 7 && nal_ref_idc != 0) {
														byte[] sps = avcParser.getHeader(106, packetBuffer, nal_offset);
														byte[] spsPps = avcParser.getHeader(105, packetBuffer, nal_offset+1);
														DSJUtils.dump(5, "sps_pps ", spsPps, 0, spsPps.length);
														avcParser.parseInt(104, spsPps, 5, spsPps.length, -1);
														int width_mbs = avcParser.parseInt(104, spsPps, 5, spsPps.length, 8035);
														int height_mbs = avcParser.parseInt(104, spsPps, 5, spsPps.length, 8036);
														int frame_mbs_only_flag =  avcParser.parseInt(104, spsPps, 5, spsPps.length, 8037);
														// Macroblock counts to pixels: width_mbs 119 gives
														// 1920; height_mbs 67 with frame_mbs_only_flag 1
														// gives 1088, and height_mbs 33 with the flag 0
														// gives 34*16*2 = 1088.
														videoSize = new int[] { (width_mbs+1)<<4, ((height_mbs+1)<<4)*(2-frame_mbs_only_flag)};
														// A computed 1888x2880 is replaced by 1440x1080.
														if(videoSize[0] == 1888 && videoSize[1] == 2880) {
															videoSize[0] = 1440;
															videoSize[1] = 1080;
														}
														int cropping = avcParser.parseInt(104, spsPps, 5, spsPps.length, 8060);
														// A cropping value from 1 to 15 overwrites the first
														// byte of both copies.
														if(cropping > 0 && cropping < 16) {
															sps[0] = (byte)cropping;
															spsPps[0] = (byte)cropping;
														}
														mpeg4Config = sps;
														extraDataLength = mpeg4Config.length;
														mpeg4HeaderFound = true;
													}
												}
											}
										}						
									}
								}
								continue;
							} else if(aacAudio && !aacHeaderFound) {
								// Looks for an AAC header only in packets of the audio PID and
								// stops at the first one found.
								for(int p=0; p<packetBuffer.length; p+=syncWidth) {
									int pid = (((packetBuffer[p+1]&0x1F)<<8)|(packetBuffer[p+2]&0xFF));
									if(pid == pidTable[4]) {
										try { Thread.currentThread().sleep(2);  } catch(InterruptedException iex) { }
										byte[] header = audioParser.getHeader(3, packetBuffer, p, p+syncWidth);
										if(header != null) {
											int ainfo = 1+audioParser.parseInt(3, header, 0, header.length, 5214);
											int srid = audioParser.parseInt(3, header, 0, header.length, 5215);
											int cfg = audioParser.parseInt(3, header, 0, header.length, 5217);
											// Packs two bytes: high = ainfo<<3 | srid>>1, low =
											// (srid&1)<<7 | cfg<<3. With ainfo 2, srid 4 and cfg 2
											// the high byte is 0x12 and the low byte 0x10, so slot
											// 6 becomes 0x1210.
											pidTable[6] = ((((((ainfo<<3)|(srid>>1))<<8)|((srid&1)<<7)|(cfg<<3))));
											pidTable[7] = 0;
											aacHeaderFound = true;
											if(debugLevel2 > 4) {
												DSJUtils.dump("aac header", header);
												audioParser.parseInt(3, header, 0, header.length, -1);
												aacConfig = new byte[4];
												aacConfig[0] = (byte)((ainfo<<3)|(srid>>1));
												aacConfig[1] = (byte)(((srid&1)<<7)|(cfg<<3));										
												audioParser.parseInt(2, aacConfig, 0, 4, -1);
											}
											break;
										}							
									}
								}
								continue;
							} else if(additionalPrograms && resolvedPrograms<programs.size()) {
								resolvePrograms(packetBuffer);
								continue;								
							} else if(!resetDone) { 
								DSJUtils.logln("reset and start");
								dataFile.seek(dataStartPos);
								resetDone = true;
								bytesRead = 0;
								running = false;
								continue;
							}
						}
									
						while(g == null || !g.getActive()) Thread.sleep(20);

						// Delivery first waits until a graph exists and is active; 192-byte
						// packets are then cut to their first 188 bytes before being queued, so
						// 2688 bytes become 2632.
						if(syncWidth != 188) {
							byte[] strippedBuffer = new byte[packetBuffer.length/syncWidth*188];
							int offset = 0;
							for(int p=0; p<packetBuffer.length; p+=syncWidth){
								try {
									System.arraycopy(packetBuffer, p, strippedBuffer, offset, 188);
									offset += 188;
								} catch(Exception ex) {
									System.out.println(p+"  "+offset+"  "+strippedBuffer.length);
								}
							}
							cjs.putSample(new JSampleBuffer(strippedBuffer, 0, strippedBuffer.length, -1, sampleIndex++, -1, 0));
						} else {
							cjs.putSample(new JSampleBuffer(packetBuffer, 0, packetBuffer.length, -1, sampleIndex++, -1, 0));
						}
						updateTimestamp(packetBuffer);

						// While paused the thread waits on this ReaderThread object and resumes
						// only after a notify on it, or stops waiting once the graph is inactive.
						synchronized(this) {
							while(sourcePaused && g.getActive()) {
								wait();
							}
						}
					} catch (Exception lex) {
			        	lex.printStackTrace();
			        }
		    	}
			} catch(Exception fex) {
				// A missing file sets demux mode -9, which the constructor's first wait turns into
				// a DSJException.
				if(fex.toString().indexOf("FileNotFound") != -1) { 
					setDemuxMode(-9);
				} else 
					DSJUtils.logln(-1, "TSFileSource, prescan: "+fex.toString());
			}
		}
	}
	

	/**
	 * Maps stream types: 0x01 and 0x02 mark MPEG2 video; 0x10 and 0x1B switch to the MPEG4 parser,
	 * 0x1B also to the AVC parser; 224 switches to the MPEG4 parser and 225 to 239 count as MPEG2.
	 * The negative elapsedMillis is -8000 by default, so the wait in progress lasts up to 16000
	 * ms. Audio 0x0F marks AAC and 0x81 AC-3.
	 */
	private void classifyStreams() {
		if(pidTable[3] == 0x01 || pidTable[3] == 0x02) mpeg2Video = true;
		else if(pidTable[3] == 0x10 || pidTable[3] == 0x1B) {
			mpeg4Video = true;
			streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if(pidTable[3] == 0x1B && avcParser == null) avcParser = BitstreamParser.createForType(BitstreamParser.AVC);
			elapsedMillis = -timeoutMillis; // allow extra time for the full bitstream scan
		} else if(pidTable[3] >= 224 && pidTable[3] <= 239) {
			if(pidTable[3] == 224) {
				streamParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
				elapsedMillis = -timeoutMillis; 
			} else 
				mpeg2Video = true;
		}
		
		if(pidTable[5] == 0x0F) aacAudio = true;
		else if(pidTable[5] == 0x81) ac3Audio = true;
	}
	
	/**
	 * Reads the whole file from dataStartPos one buffer at a time: the first video timestamp
	 * becomes firstTimestamp, later ones set lastTimestamp and lastTimestampPos, the offset after
	 * that buffer. duration is the difference, so 1000 and 61000 give 60000. Rewinds afterwards;
	 * on an error duration is left unchanged.
	 */
	private void scanDuration(byte[] packetBuffer) {
		try {
			dataFile.seek(dataStartPos);
			int pid, timestamp, br = 0;			
			while(br != -1) {
				br = dataFile.read(packetBuffer, 0, packetBuffer.length);
				if((pid = streamParser.parseInt(50, packetBuffer, 0, packetBuffer.length, 508)) == pidTable[2]) { // video PID
					if((timestamp = streamParser.parseInt(50, packetBuffer, 0, packetBuffer.length, 510)) != -1) {
						if(firstTimestamp<0) {
							firstTimestamp = timestamp;
							dataFile.getFilePointer();
						} else {
							lastTimestamp = timestamp;
							lastTimestampPos = dataFile.getFilePointer();
						}
					}
				}			
			}
			duration = lastTimestamp-firstTimestamp;
			dataFile.seek(dataStartPos);
		} catch(Exception ex) { return; }
	}
	
	/**
	 * Tries each program that still has no streams against the PMT in this buffer; each match
	 * raises resolvedPrograms. Within 100 bytes of the end of the file it rewinds so the search
	 * can continue, and it restores the main PMT PID in the parser because the search reconfigured
	 * it.
	 */
	private void resolvePrograms(byte[] packetBuffer) {
		try {
			byte[] header;
			for(int p=0; p<programs.size(); p++) {
				MPEGProgram pg = (MPEGProgram)programs.get(p);
				if(pg.getStreams() == null) {
					streamParser.setParserParameter(52, pg.getPMT_PID());
					if((header = streamParser.getHeader(52, packetBuffer)) != null) {
						pg.setStreams(streamParser.getIntValues(52, header, 0, header.length, 502),
									streamParser.getIntValues(52, header, 0, header.length, 503));
						resolvedPrograms++;
					}
				}
			}
			if ( dataFile.getFilePointer() >= dataFile.length()-100 ) 
				dataFile.seek(dataStartPos); 
		} catch(Exception ex) {
		}
		streamParser.setParserParameter(52, pidTable[0]);
	}
	
	/**
	 * Returns the first 00 00 01 B5 unit in the buffer, copying a length chosen by the high nibble
	 * of the byte after it, 10 by default. Once the count passed in exceeds 100, a fixed default
	 * extension is returned.
	 */
	private byte[] findExtensionHeader(byte buff[], int pid, int loops) {
		if(loops > 100) {
			DSJUtils.logln("this is likely mpeg1, using default extension header");
			return new byte[] {0x00, 0x00, 0x01, (byte)0xB5, 0x14, (byte)0x82, 0x00, 0x01, 0, 0, 0x00, 0x00, 0x00, 0x00};
		}

		int sps = 0;
		for(int i=0; i<buff.length; i++) {
			sps = hasStartCode(buff, i) ? (buff[i+3])&0xFF : 0; 
			if(sps != 0x0B5) continue;
			int len = 10;
			if(buff[i+4]>>4 == 1) len = 10; else if(buff[i+4]>>4 == 2) len = 9; else if(buff[i+4]>>4 == 8) len = 8;
			byte[] sequenceExtension = new byte[len];
			System.arraycopy(buff, i, sequenceExtension, 0, len);
			return sequenceExtension;
		}
		return null;
		
	}

	/**
	 * Finds 00 00 01 B3 and sizes it at 11 bytes plus 8 per matrix flag in byte 10, but a later
	 * start code replaces that with the distance to it: a header at 100 followed by a start code
	 * at 122 gives 22 bytes. The extension is appended, so a 10-byte extension makes 32.
	 * sequenceExtension must already be set.
	 */
	private byte[] findSequenceHeader(byte buff[], int pid) {
		for(int i=0; i<buff.length-10; i++) {
			int sps = hasStartCode(buff, i) ? (buff[i+3])&0xFF : 0;
			if(sps != 0x0B3) continue;
			
			int len = 11;
			// quantiser matrix flags extend the header
			if((buff[i+10]>>1&0x01) != 0) len+=8;
			if((buff[i+10]&0x01) != 0) len+=8;
			int offset = i+4;
			for(int j=offset; j<buff.length; j++)
				if (hasStartCode(buff, j)) {
					len = j-i;
					break;
				}
			byte[] sequenceHeader = new byte[len+sequenceExtension.length];
			System.arraycopy(buff, i, sequenceHeader, 0, len);
			System.arraycopy(sequenceExtension, 0, sequenceHeader, sequenceHeader.length-sequenceExtension.length, sequenceExtension.length);
			return sequenceHeader;
		 }		
		return null;
	}
	
}
