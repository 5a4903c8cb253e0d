/*
 * Plays an MP4 file or HTTP stream by parsing its box structure on a reader thread and feeding the
 * compressed samples into source filters of a graph. The constructor opens the file or socket,
 * starts a ReaderThread, sends a GET request and polls shared fields until the reader has parsed
 * the video size and frame duration. The reader first handles ftyp, moov, mvhd and each trak. It
 * fills the per-track sample tables and starts one filter-creation thread per track, then walks
 * the mdat payload chunk by chunk, using the tables to size and timestamp each sample. createGraph
 * waits until every track's filter exists and then sets graphReady, which releases the reader's
 * streaming loop. Seeks run as a timer task that either repositions the file, flushes filter
 * buffers forward, or reconnects over HTTP with a start query.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.AtomParser;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Nearly all state lives in fields shared by the constructor thread, the reader thread, the seek
 * timer task and the filter-creation threads; they coordinate only by polling these fields.
 */
public class MPEG4Source extends NetworkSource {
	/**
	 * Holds this instance so the anonymous filter-creation runnable can pass the source to
	 * insertCompressedSourceFilter.
	 */
	private Source source;

	/**
	 * Built in parseTrak and attached to every emitted sample; emitSample routes queued samples to
	 * the video or audio filter by this type's major type.
	 */
	private DSMediaType videoType,
		audioType;
	/**
	 * Created on the first buffer that holds ftyp; used later to find stsd and to step over wide
	 * and mdat headers.
	 */
	private AtomParser atomParser;
	
	/**
	 * frameHeader supplies the first four bytes of the mp3 format block in parseStsd; readBuffer
	 * is the unit of every header-phase read; sampleBuffer is allocated at maxSampleLength once
	 * the size tables are known.
	 */
	private byte[] frameHeader = new byte[] {(byte)0xff, (byte)0xfb, (byte)0xb2, 0x64},
					readBuffer = new byte[1452],
					sampleBuffer;
	
	/**
	 * Built from the avcC parameter sets with flag 32; queued first in pendingSamples and sent
	 * again ahead of later keyframes in emitSample.
	 */
	private JSampleBuffer formatSample;
	/**
	 * The first reader; a file-mode seek calls advanceToChunk on it, while an HTTP seek starts a
	 * fresh ReaderThread that is not stored here.
	 */
	private ReaderThread reader;
	
	
	/**
	 * width and height stay -1 until a video trak is parsed, and the constructor polls them;
	 * moovPos below zero keeps the reader in its header phase; totalRead is the byte position
	 * counted from the start of ftyp and is compared with chunk offsets; videoSampleIndex serves
	 * as a scratch position for every atom search.
	 */
	private int width = -1,
				height = -1,
				numTracks,
				builtTracks,			
				moovPos = -1,
				atomPos,
				videoSampleIndex,
				bufferPos,
				mdatPos = -1,
				atomSize, 
				timeScale = 1000,
				maxSampleLength,
				videoSampleNr,
				audioSampleNr,
				videoTime,
				audioTime,
				videoCounter,
				audioCounter,
				audioFrameTime,
				chunkSampleCount,
				samplesInChunk = 1,
				bytesInChunk,
				contentLength,
				totalRead,
				lastRead,
				lastProgress,
				moovStart;
	
	/**
	 * Milliseconds per video frame; -1 until the video stbl is parsed, and the constructor waits
	 * until it lies between 0 and 1000.
	 */
	private float frameDuration = -1;
	
	/**
	 * Picked out of filters by major type in createGraph; until then they are null, so putSample
	 * throws and emitSample queues the sample instead.
	 */
	private CompressedJavaSource videoFilter, audioFilter;

	/**
	 * Filled by the filter-creation threads in the order they finish, and drained in that order by
	 * createGraph.
	 */
	private Vector pendingFilters = new Vector();
	/**
	 * Samples that could not be delivered yet; the format sample is placed at index 0 so it is
	 * delivered before any frame.
	 */
	private Vector pendingSamples = new Vector();
	
	/**
	 * Target of the raw stream when dumping; named after the last URL path segment.
	 */
	private FileOutputStream dumpStream;
	/** Set by option flag 0x100: the stream is only dumped to a file. */
	private boolean dumping;
	/** First line of the server's http response. */
	private String httpResponse;
	/** Read timeout of the stream (ms). */
	private int timeout;
	/** Milliseconds createGraph has waited for the streams. */
	private int waitTime;
	/** Cleared when the decoder must not get the format sample again. */
	private boolean pushSamples = true;

	/**
	 * Rewritten by advanceToChunk at each chunk and by the sample loops at each sample; index 0
	 * selects the track, so 0 reads the video tables and 1 the audio tables.
	 */
	private int[] sampleState = new int[5]; //0: track idx, 1: sample idx, 2: fileOffset, 3: sample Size, 4: keyframe flag
	
	/**
	 * Per-track media timescales from mdhd; if mdhd gives none, video falls back to the movie
	 * timescale and audio to the stsd sample rate.
	 */
	private int[] timeScales = new int[2],
				mediaDurations = new int[2];
	
	/**
	 * Row 0 is video and row 1 audio. syncSamples are compared with videoSampleNr after it is
	 * incremented, chunkOffsets with byte positions such as totalRead, and chunkState is recreated
	 * by parseStsc.
	 */
	private int[][] syncSamples = new int[2][],
					sampleSizes = new int[2][],
					chunkOffsets = new int[2][],
					chunkState = new int[2][]; //0: current sample-to-chunk entry, 1: in-chunk counter
 
	/**
	 * stsc rows per track; the difference between consecutive firstChunk values gives how many
	 * chunks a row covers, which sampleCountInChunk and buildSampleTable rely on.
	 */
	private SampleToChunkEntry[][] sampleToChunk = new SampleToChunkEntry[2][];
	/**
	 * stts rows per track; buildSampleTable converts them to milliseconds to find the sample for a
	 * seek time.
	 */
	private TimeToSampleEntry[][] timeToSample = new TimeToSampleEntry[2][];
	private EditListEntry[][] editLists = new EditListEntry[2][];
	
	/**
	 * Socket streams in HTTP mode; every reconnecting seek replaces them.
	 */
	private OutputStream outStream;
	private InputStream inStream;
	
	private RandomAccessFile fileReader;

	private URL url;

	/**
	 * fileOffset counts bytes read during the header phase; elapsedMs is the constructor's total
	 * wait, shared by both of its polling loops.
	 */
	private long fileOffset, elapsedMs = 0;

	/**
	 * tablesReady is set only by a reconnecting HTTP seek and enables the chunk-table check in the
	 * reader; hasVideo and hasAudio tell setDefaultTables and buildSampleTable which rows hold
	 * real tables; running is set true by each ReaderThread constructor; graphReady is set last in
	 * createGraph.
	 */
	private boolean tablesReady, hasVideo, hasAudio, running, graphReady, fileMode;

	/**
	 * Counters that bound how many buffers the reader scans for moov and mvhd before giving up.
	 */
	private int moovRetries, mvhdRetries;
	
	/**
	 * One stsc row: starting at firstChunk, each chunk holds samplesPerChunk samples until the
	 * next row's firstChunk.
	 */
	private final class SampleToChunkEntry {
		private int firstChunk,
					samplesPerChunk,
					sampleDescId;
		
		SampleToChunkEntry(int firstChunk, int samplesPerChunk, int sampleDescId) {
			this.firstChunk = firstChunk;
			this.samplesPerChunk = samplesPerChunk;
			this.sampleDescId = sampleDescId;
		}
		
		public String toString() {
			return "STC, first chunk: "+firstChunk+" samples/chunk: "+samplesPerChunk+" sampleDescID: "+sampleDescId;
		}
	}
	
	/**
	 * One stts run: sampleCount consecutive samples, each lasting sampleDuration units of the
	 * track timescale.
	 */
	private final class TimeToSampleEntry {
		private int sampleCount,
					sampleDuration;
		
		TimeToSampleEntry(int sampleCount, int sampleDuration) {
			this.sampleCount = sampleCount;
			this.sampleDuration = sampleDuration;
		}
		
		public String toString() {
			return "TTS, samplecount: "+sampleCount+" sample dur.: "+sampleDuration;
		}		
	}
	
	/**
	 * One elst row; the rate arrives as a fixed-point value and is converted with
	 * DSJUtils.fromFix.
	 */
	private final class EditListEntry {
		private int trackDuration,
					mediaTime;
		private float mediaRate;
		
		EditListEntry(int trackDuration, int mediaTime, float mediaRate) {
			this.mediaTime = mediaTime;
			this.mediaRate = mediaRate;
			this.trackDuration = trackDuration;
		}
		
		public String toString() {
			return "ELST, trackDur: "+trackDuration+" mediaTime.: "+mediaTime+" media rate.: "+mediaRate;
		}		
	}
	
	/**
	 * Opens the source, starts the reader and blocks until the format is known. It throws for an
	 * unsupported protocol, a missing moov atom, a non-200 reply, an unreadable format or a
	 * timeout. In file mode outStream stays null, so the request write throws and its empty catch
	 * ignores it.
	 */
	public MPEG4Source(URL url, int flags, PropertyChangeListener pcl) 
		throws Exception {
		
		this.pcl = pcl;
		this.url = url;
		sourceType = 9;
		
		DSJUtils.logln(4, "opening: "+this.url);		
		sendEvent(SS_CONNECT);
		if(this.url.getProtocol().equalsIgnoreCase("file")) {
			fileMode = true;
			fileReader = new RandomAccessFile(this.url.getHost().length() > 0 ? this.url.getHost()+":/"+this.url.getPath() : this.url.getPath(), "r");
			active = false;
		} else if(this.url.getProtocol().equalsIgnoreCase("http")) {
			timeout = 1000;
			String sURL = this.url.toString().substring(0, this.url.toString().indexOf(this.url.getPath()));
			new URL(sURL); // validates the base URL
			// Port 80 when the URL gives none.
			Socket rds = new Socket(InetAddress.getByName(this.url.getHost()), this.url.getPort() < 0 ? 80 : this.url.getPort());
			inStream = rds.getInputStream();
			outStream = rds.getOutputStream();
		} else {
			throw new DSJException("MPEG4Source, unsupported protocol: "+this.url.getProtocol(), DSJException.E_UNSUPPORTED);
		}
		
		// Must be set before the reader can parse a trak, because the filter-creation threads pass
		// this field to the graph.
		source = this;
		sendEvent(SS_CONNECTED);

		if((flags & 0x100) != 0) {
			dumping = true;
			// The last segment keeps its leading slash, so path /v/a.mp4 yields the file name
			// .//a.mp4 relative to the working directory.
			dumpStream = new FileOutputStream("./"+this.url.getPath().substring(this.url.getPath().lastIndexOf("/")));
		}
		
		// The reader is started before the request is sent, and its constructor sets running true,
		// which the wait loop below requires; otherwise that loop would report an HTTP error at
		// once.
		reader = new ReaderThread(inStream);
		new Thread(reader).start();

		// url.getFile keeps any query string; the Host header carries the port only when the URL
		// names one.
		StringBuffer sb = new StringBuffer();
		sb.append("GET ");
		sb.append(this.url.getFile()+" HTTP/1.1"+"\r\n");
		sb.append("x-flash-version: 10,0,12,36"+"\r\n");
		sb.append("User-Agent: Shockwave Flash"+"\r\n");
		sb.append("Host: ");
		sb.append(this.url.getHost()+(this.url.getPort() < 0 ? "" : ":"+this.url.getPort())+"\r\n");
		sb.append("\r\n");
		
		try {
			outStream.write(sb.toString().getBytes());
		} catch(Exception ex) { }
		
		// When dumping, the reader writes the file and closes the source on its own, so no format
		// wait is needed.
		if(dumping)	return;
			
		// Polls once a second while both width and height are unset, for at most three quarters of
		// TIMEOUT; a moovStart of -1 or a stopped reader ends the wait with a specific error.
		while(width < 0 && height < 0 && elapsedMs < TIMEOUT*0.75) {
			try { Thread.currentThread().sleep(1000); } catch (InterruptedException e1) { }
			elapsedMs += 1000;
			if(moovStart == -1) {
				throw new DSJException("MPEG4Source: no moov atom at filestart, currently not supported", DSJException.E_UNSUPPORTED);
			} else if(!running) {
				throw new DSJException("MPEG4Source - unexpected http return: "+httpResponse, DSJException.E_HTTP_ERROR);
			}
		}
		
		// Either the loop above timed out or only one dimension was parsed; both must be positive.
		if(width <= 0 || height <= 0) {
			running = false;
			throw new Exception("MPEG4Source: could not read format");
		}
		
		// Frame duration comes from the video stbl, which the reader parses after the size; the
		// shared elapsedMs keeps the total wait within TIMEOUT.
		while((frameDuration < 0 || frameDuration > 1000) && elapsedMs < TIMEOUT) {
			try { Thread.currentThread().sleep(1000); } catch (InterruptedException e1) { }
			elapsedMs += 1000;
		}

		if(elapsedMs >= TIMEOUT) {
			// Clearing running stops the reader loops before the exception leaves the constructor.
			running = false;
			throw new Exception("MPEG4Source: connection-timeout "+TIMEOUT);
		}
	}

	/**
	 * Returns at once if already stopped, so repeated calls are harmless. It clears running first
	 * so the reader loops end, then shuts down each filter and closes the file or input stream.
	 * Any exception is swallowed.
	 */
	public void closeSource(boolean cleanUp) {
		if(!running) return;
		try {
			running = false;
			for(int i = 0; i < filters.length; i++) {
				try { filters[i].shutDown(true); } catch (Exception e) { }
			}
			DSJUtils.logln(2, "MPEG4Source - closed");
			if(fileMode)
				fileReader.close();
			else
				inStream.close();
			sendEvent(SS_CLOSED);
		} catch(Exception ex) { }
	}
	
	/**
	 * Cancels a pending SeekTask so that rapid calls collapse into the last one, then schedules a
	 * new task through scheduleTask with a delay of 1000.
	 */
	public void setSourceTime(int time) {
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		timerTask = new SeekTask(time);
		try {
			scheduleTask(timerTask, 1000, -1);
		} catch (Exception e) { }
	}
	
	/**
	 * The largest time reported by any filter; with no filters the result is -1.
	 */
	public int getSourceTime() { 
		sourceTime = -1;
		for(int i = 0; i < filters.length; i++) sourceTime = Math.max(sourceTime, filters[i].getTime());
		return sourceTime;
	}

	/**
	 * Shared with the filter-creation threads, which wait up to two seconds for it, and with
	 * SeekTask, which pauses and resumes through it.
	 */
	private DSGraph graph;
	public DSGraph createGraph(int renderFlags) {
		return createGraph(renderFlags, null, null);
	}
	
	/**
	 * Adds the optional renderers, waits for every track's source filter, and fills filters from
	 * pendingFilters. A renderer that is null or named none, in any case, is skipped; a renderer
	 * that fails to add posts an event and setup continues.
	 */
	public DSGraph createGraph(int renderFlags, DSFilterInfo videoRenderer, DSFilterInfo audioRenderer) {
		if(dumping) return null;
		
		DSJUtils.logln(3, "creating filtergraph");
		graph = DSGraph.createFilterGraph(renderFlags, pcl);

		if(videoRenderer != null && !videoRenderer.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(videoRenderer) == null) {
				postEvent(-12, 12);
			}
		}
		
		if(audioRenderer != null && !audioRenderer.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(audioRenderer) == null) {
				postEvent(-12, 12);
			}
		}

		// Polls in 100 ms steps until at least one track is known and all known tracks have
		// filters; waitTime is a field and is never reset, so repeated calls share one TIMEOUT
		// budget.
		while(numTracks <= 0 || builtTracks < numTracks) {
			try {
				Thread.currentThread().sleep(100);
				waitTime += 100;
				if(waitTime > TIMEOUT) {
					DSJUtils.logln(1, "MPEG4Source: only "+builtTracks+" of "+numTracks+" ch. built!");
					break;
				}
			} catch (Exception e) { }
		}

		// Without any resolved track the source is closed and the partly built graph disposed
		// before the exception.
		if(numTracks == 0 || builtTracks == 0) {
			closeSource(true);
			graph.dispose(); //insertCompressed.. may have produced partial graph
			throw new DSJException("MPEG4Source could not resolve streams", DSJException.E_UNKNOWN);
		}
		// The reader may have stopped while this method waited, for example on an HTTP error.
		if(!running) return null;
		
		// Only built filters are taken, so after a timeout with 2 tracks and 1 filter the array
		// has one element; order follows filter completion, not track order.
		filters = new CompressedJavaSource[builtTracks];
		for(int i = 0; i < builtTracks; i++) {
			try {
				filters[i] = (CompressedJavaSource)pendingFilters.remove(0);
				// If two filters share a major type, the later one in the array becomes the
				// routing target.
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter = filters[i];
				if(filters[i].getMediaType().getMajorType() == DSMediaType.MT_AUDIO) audioFilter = filters[i];
			} catch(Exception ex) { }
		}
		
		// graphReady is set last, so the reader's streaming loop starts only after setupComplete
		// and SS_SETUP.
		graph.setupComplete();
		sendEvent(SS_SETUP);		
		graphReady = true;
		
		return graph;
	}

	/**
	 * Carries out one seek on the timer thread. It pauses the graph and uses buildSampleTable to
	 * find the chunk where each track must resume. File mode repositions the file; over HTTP a
	 * target already buffered ahead is reached by flushing, and any other target needs a reconnect
	 * with a start query.
	 */
	private final class SeekTask extends TimerTask {
		private int seekTime;
		SeekTask(int seekTime) {
			this.seekTime = seekTime;
		}
		
		public final void run() {
			try {
			DSJUtils.logln(6, "MPEG4, init seek: "+videoTime+"  "+audioTime+"  "+graph.getTime()+" seekTo: "+seekTime);
			// Setting seeking makes the reader's streaming loop leave and its inner wait loop
			// hold.
			seeking = true;

			DSJUtils.logln(6, "current read position: "+totalRead);
			graph.setGraphRate(0);
			// Both clocks restart at the target, so the next emitted samples are stamped from
			// there.
			videoTime = audioTime = seekTime;
			sendEvent(SS_SEEKING);

			// Also moves videoSampleNr, audioSampleNr and chunkState to the chunk that holds the
			// target sample.
			int[][] seekSampleData = buildSampleTable(seekTime);
			// Reading resumes at whichever track's chunk comes first in the file: video at 50000
			// and audio at 48000 give 48000. A track without tables holds Integer.MAX_VALUE there,
			// so the other track's offset wins.
			int seekFileOffset = Math.min(seekSampleData[0][1], seekSampleData[1][1]);
			// Always true in file mode, so every filter there gets flushBuffers with the seek
			// time.
			boolean fsPossible = isBufferedBeyond(seekTime);
			
			chunkSampleCount = bytesInChunk = 0;
			int skip = 0;
			
			if(fileMode) {
				for(int i = 0; i < filters.length; i++) {
					if(fsPossible) {
						// The boolean marks the last filter.
						filters[i].flushBuffers(seekTime,  i == filters.length-1);
					} else {
						skip = filters[i].flushBuffers((i == filters.length-1));
						if(skip == 0) filters[i].flush();
					}
				}
				// Reposition the file, then let the stored reader select the chunk that begins at
				// that offset before the streaming loop resumes.
				fileReader.seek(seekFileOffset);
				reader.advanceToChunk(seekFileOffset);
				seeking = false;
				return;
			}
			

			// A forward seek inside data the filters already hold only drops the buffered samples
			// before the target and restarts, with no new request.
			if(seekTime > graph.getTime() && fsPossible) {
				seeking = true;
				for(int i = 0; i < filters.length; i++) { //1. sufficient samples buffered ?
					filters[i].flushBuffers(seekTime, false);
				}

				for(int i = 0; i < filters.length; i++) { //2. if yes restart
					filters[i].start();
				} 
				seeking = false;
				graph.setGraphRate(1);
				return;
			}

			try {
				seeking = true;
				// Clearing running and closing both streams ends the old reader; the 200 ms sleep
				// gives it time to leave its loops before the state is reset.
				running = false;
				outStream.close();
				inStream.close();
				Thread.currentThread().sleep(200);
				
				for(int i = 0; i < filters.length; i++) { //1. flush buffered samples
					filters[i].flushBuffers(i == filters.length-1);
				}
				
				moovPos = -1;
				mdatPos = -1; //reset position related info
				// The server answers the new request with a fresh file from its start, so the byte
				// position starts again at zero.
				totalRead = 0;
				
				bytesInChunk = 0;
				chunkState[0][0] = chunkState[1][0] = chunkState[0][1] = chunkState[1][1] = 0;
				videoSampleNr = audioSampleNr = chunkSampleCount = samplesInChunk = 0;
				maxSampleLength = 0;
				for(int i = 0; i < sampleState.length; i++) sampleState[i] = 0;

				Socket rds = new Socket(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 80 : url.getPort());
				inStream = rds.getInputStream();
				outStream = rds.getOutputStream();
				// Turns on the chunk-table check that the new reader runs once it reaches mdat.
				tablesReady = true;
				
				// The new ReaderThread constructor sets running true again and reads the new
				// stream from its header phase.
				new Thread(new ReaderThread(inStream)).start();
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
				e.printStackTrace(); 
			}

			// Seconds truncated to one decimal: 83456 ms gives 83.456 and then 83.4; 5000 ms gives
			// 5.0.
			String startTime = String.valueOf(seekTime/1000f);
			StringBuffer sb = new StringBuffer();
			sb.append("GET ");
			// Uses getPath, so any query of the original URL is replaced by the start parameter.
			sb.append(url.getPath());
			sb.append("?start="+startTime.substring(0, startTime.indexOf(".")+2));
			sb.append(" HTTP/1.1"+"\r\n");
			sb.append("Accept: */*"+"\r\n");
			sb.append("Host: ");
			sb.append(url.getHost()+(url.getPort() < 0 ? "" : ":"+url.getPort())+"\r\n");
			sb.append("Connection: Keep-Alive"+"\r\n");
			sb.append("\r\n");
			
			DSJUtils.logln(6, sb.toString());

			try {
				outStream.write(sb.toString().getBytes());
			} catch(Exception ex) { }
				
			for(int i = 0; i < filters.length; i++) {
				filters[i].start();
			} 
			} catch(Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	 * Reads the stream in two phases selected by moovPos. The header phase finds ftyp, mvhd and
	 * every trak and parses the sample tables. It then primes the first samples that already sit
	 * in the buffer. The streaming phase reads one sample per step at the sizes and chunk
	 * positions the tables give. Its constructor sets the shared running flag true.
	 */
	private final class ReaderThread extends Thread {
		/**
		 * ftypOffset is the count of bytes before the ftyp atom in the first buffer;
		 * firstSamplePos is the lower of the two tracks' first chunk offsets.
		 */
		private int ftypOffset,  firstSamplePos;
		private InputStream input;
		
		ReaderThread(InputStream input) {
			this.input = input;
			running = true;
		}

		/**
		 * The outer loop repeats while running; the inner loop ends on end of input. An end of
		 * input while still running triggers SS_DONE and closeSource, which clears running.
		 */
		public final void run() {
			System.currentTimeMillis();
			
			while(running) {
				while(lastRead != -1 && running) {
					try {
					// Header phase: moov has not been found yet.
					if(moovPos < 0) {
						if(fileMode) {
							lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
						} else {
							lastRead = input.read(readBuffer, 0, readBuffer.length);
						}
						fileOffset += lastRead;
						DSJUtils.dump(7, readBuffer, 0, readBuffer.length);
						// The size field sits four bytes before the FCC, so atomPos-4 is where the
						// atom starts. With 300 header bytes, ftyp's FCC is at 304, ftypOffset is
						// 300 and totalRead becomes 1452-300 = 1152, a position counted from the
						// file start.
						atomPos = DSJUtils.findFCC_BE(readBuffer, "ftyp");
						if(atomPos > 0) {
							ftypOffset = atomPos-4;
							totalRead = lastRead-ftypOffset;
							atomSize = DSJUtils.readInt(readBuffer, atomPos-4);
							DSJUtils.logln(7, "found ftyp atom at: "+atomPos+" type: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, atomPos+4)));
							// Everything before ftyp is treated as the HTTP response header.
							byte[] tmp = new byte[atomPos-4];
							System.arraycopy(readBuffer, 0, tmp, 0, tmp.length);
							String sStreamHeader = new String(tmp);
							try {
								// Takes the text after server: up to the end of that line; a
								// missing header only leaves serverInfo unchanged.
								serverInfo = sStreamHeader.substring(sStreamHeader.toLowerCase().indexOf("server:")+7, sStreamHeader.toLowerCase().indexOf("\r\n", sStreamHeader.toLowerCase().indexOf("server"))).trim();
								serverInfo += ", ftyp: "+DSJUtils.toFCC(DSJUtils.readInt_LE(readBuffer, atomPos+4));
								DSJUtils.logln(5, getServerInfo());
							} catch(Exception ex) { }
							try {
								// The offset 16 skips content-length and its colon and space; the
								// value bounds atom sizes in checkAtomSize and drives dump
								// progress.
								String sCnt = sStreamHeader.substring(sStreamHeader.toLowerCase().indexOf("content-len")+16, sStreamHeader.toLowerCase().indexOf("\r\n", sStreamHeader.toLowerCase().indexOf("content-len"))).trim();
								contentLength = Integer.parseInt(sCnt);
							} catch(Exception ex2) { }
							
							// Writes from ftyp onward and copies the rest until end of input. The
							// final read returns -1, and writing -1 bytes throws the
							// IndexOutOfBoundsException that posts EXPORT_DONE.
							if(dumping) {
								dumpStream.write(readBuffer, atomPos-4, readBuffer.length-(atomPos-4));
								int loRead = readBuffer.length;
								while(lastRead != -1) {
									if(fileMode)
										lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
									else
										lastRead = input.read(readBuffer, 0, readBuffer.length);
			
									try { 
										dumpStream.write(readBuffer, 0, lastRead);
									} catch(IndexOutOfBoundsException ioex) { postEvent(0, DSFiltergraph.EXPORT_DONE); }
									loRead += lastRead;
									if(contentLength > 0) {
										// Percent of the announced length: 500000 of 2000000 bytes
										// gives 25; an event is posted only when the percentage
										// changes.
										int loProgress = (int)((loRead/(float)contentLength)*100);
										System.out.print(loRead+" "+contentLength+"\r");
										if(loProgress != lastProgress) postEvent(loProgress, DSFiltergraph.EXPORT_PROGRESS);
										lastProgress = loProgress;
									}
								}
								dumpStream.close();
								closeSource(true);
								return;
							}
							
							if(atomParser == null) atomParser = AtomParser.createForType(BitstreamParser.MPEG1);
							// moov is searched only inside this first buffer.
							moovPos = DSJUtils.findFCC_BE(readBuffer, "moov");
							
							// Without moov the reader retries a few passes, then marks moovStart
							// as -1 so the constructor reports an unsupported file and stops.
							if(moovPos < 0) { //no moov atom @ beginning of file 
								if(moovRetries > 2) {
									moovStart = -1;
									running = false;									
									return;
								}
	
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");

								if(mdatPos > 0) {
									// A size field of 1 marks a 64-bit size, so the position is
									// moved 8 bytes on before the size is read.
									try { if(DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8; } catch(Exception esx1) { } //64 bit atom size
									int mdatSize = DSJUtils.readInt(readBuffer, mdatPos-4);
									
									DSJUtils.logln(7, "moov not found, mdat at: "+mdatPos+", size: "+mdatSize);
									
									if(fileMode) {
										// In file mode the first buffer was read from offset 0, so
										// mdatPos-4 is also a file position; jumping past mdat
										// lets the next read look for moov after it.
										fileReader.seek(mdatPos-4+mdatSize); //2. try locating moov atom at end of file
										fileOffset = fileReader.getFilePointer();
										lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
										fileOffset += lastRead;
										moovPos = DSJUtils.findFCC_BE(readBuffer, "moov");
									}									
								}
							}
						
							DSJUtils.readInt(readBuffer, moovPos-4);
							DSJUtils.logln(7, "found moov atom at: "+moovPos+" size: "+atomSize);
							videoSampleIndex = DSJUtils.findFCC_BE(readBuffer, "mvhd");

							// Scans further buffers for mvhd and gives up with an exception after
							// more than ten reads; each read replaces the buffer.
							if(videoSampleIndex < 0) { //was at beginning of file but moov not yet read completely
								while(videoSampleIndex < 0) {	
									if(mvhdRetries++ > 10) throw new DSJException("No 'mvhd' atom, unsupported file", DSJException.E_UNSUPPORTED);
									if(fileMode)
										lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
									else
										lastRead = input.read(readBuffer, 0, readBuffer.length);

									fileOffset += lastRead;
									totalRead += lastRead;												
									DSJUtils.dump(6, readBuffer, 0, readBuffer.length);
									videoSampleIndex = DSJUtils.findFCC_BE(readBuffer, "mvhd");
								}
							}
								
							atomSize = DSJUtils.readInt(readBuffer, videoSampleIndex-4);
							DSJUtils.logln(7, "found mvhd atom at: "+videoSampleIndex+" size: "+atomSize);
							// In mvhd the movie timescale sits 16 bytes after the FCC and a 4-byte
							// duration 20 bytes after it; 54000 units at timescale 600 give 90000
							// ms.
							timeScale = DSJUtils.readInt(readBuffer, videoSampleIndex+16);
							duration = (int)((DSJUtils.readLong(readBuffer, videoSampleIndex+20, 4)*1000)/timeScale);
							DSJUtils.logln(4, "timeScale: "+timeScale+", ms: "+duration);

							// Collects trak atoms until a buffer holds mdat. Each pass copies the
							// first trak in the buffer into its own array, reads the rest of it
							// from the input, parses it and then reads the next buffer.
							mdatPos = -1;
							while(mdatPos < 0) {
								mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");
								
								// On a first read, mdat together with at least one parsed track
								// ends the loop at once.
								if(!seeking && mdatPos > 0 && numTracks > 0) {
									break;
								}
								
								videoSampleIndex = DSJUtils.findFCC_BE(readBuffer, "trak");

								if(videoSampleIndex > 0) {
									atomSize = DSJUtils.readInt(readBuffer, videoSampleIndex-4);
									// Bounds the trak size by the content or file length before
									// allocating.
									checkAtomSize(atomSize);
									byte[] trakAtom = new byte[atomSize];
									bufferPos = lastRead-(videoSampleIndex-4);
									// A trak starting past the bytes actually read makes this
									// negative; the loop reads the next buffer and searches again.
									if(bufferPos < 0) {
										if(fileMode)
											lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
										else
											lastRead = input.read(readBuffer, 0, readBuffer.length);
										fileOffset += lastRead;
										totalRead += lastRead;
										continue;
									}

									System.arraycopy(readBuffer, videoSampleIndex-4, trakAtom, 0, Math.min(atomSize, bufferPos));
																		
									// Reads directly into the trak array until it is complete, so
									// the next buffer read starts right after this trak.
									while(bufferPos < trakAtom.length) {
										if(fileMode)
											lastRead = fileReader.read(trakAtom, bufferPos, trakAtom.length-bufferPos);
										else
											lastRead = input.read(trakAtom, bufferPos, trakAtom.length-bufferPos);
										fileOffset += lastRead;
										totalRead += lastRead;
										bufferPos += lastRead;					
									}
									
									parseTrak(trakAtom, 0, trakAtom.length);
								}
								
								if(mdatPos > 0) {
									break;
								}
								
								if(fileMode)
									lastRead = fileReader.read(readBuffer, 0, readBuffer.length);
								else
									lastRead = input.read(readBuffer, 0, readBuffer.length);									

								fileOffset += lastRead;
								totalRead += lastRead;

							}
							
							// A single-track file gets placeholder tables for the missing track,
							// so code that reads rows 0 and 1 still works.
							if(numTracks < 2) setDefaultTables();
							
							DSJUtils.dump(5, "mdat, at offset: "+(totalRead-(lastRead-mdatPos)), readBuffer, 0, 16);
							try {
								// Steps over a 64-bit size field, and over a wide atom with a
								// following mdat header when atomParser finds them at these
								// positions.
								if(DSJUtils.readInt(readBuffer, mdatPos-4) == 1) mdatPos += 8; //64 bit atom size
								if(atomParser.getAtom("wide", readBuffer, mdatPos+4) != null) {
									mdatPos += 8;
									if(atomParser.getAtom("mdat", readBuffer, mdatPos) != null) mdatPos += 8;
								}
							} catch(Exception ex) { }
							
							// Runs only after an HTTP reconnect. The first chunk's offset plus its
							// samples' sizes must equal this track's second chunk or one of the
							// other track's first two chunks. For offset 1000 with sizes 500, 600
							// and 700, the sum 2800 must match one of those offsets. Otherwise the
							// first chunk's offset and sizes are dropped by shifting the tables
							// left.
							if(tablesReady) { //check if a sample table is malformed
								for(int i = 0; i < sampleToChunk.length; i++) {
									int offset = sampleToChunk[i][0].samplesPerChunk;
									int preliminaryChunkOffset = chunkOffsets[i][0];
									for(int j = 0; j < offset; j++) {
										preliminaryChunkOffset += sampleSizes[i][j];
									}
																	
									if(preliminaryChunkOffset != chunkOffsets[i][1] && preliminaryChunkOffset != chunkOffsets[i==0?1:0][0] && preliminaryChunkOffset != chunkOffsets[i==0?1:0][1]) {
										DSJUtils.logln(4, i+" - wrong entry in rebuilt chunk offset table, removing");
										for(int j = 0; j < chunkOffsets[i].length-1; j++) chunkOffsets[i][j] = chunkOffsets[i][j+1];
										for(int j = 0; j < sampleSizes[i].length-offset; j++) sampleSizes[i][j] = sampleSizes[i][j+offset];			
										chunkState[i][1]++;
									}
								}
							}
							
							// Allocated once at the largest size in the tables; the streaming loop
							// enlarges it if a read does not fit.
							if(sampleBuffer == null) sampleBuffer = new byte[maxSampleLength];
							// -1 selects the smaller first chunk offset of the two tracks as the
							// start.
							advanceToChunk(-1);
							
							DSJUtils.logln(5, "maxSampleLength: "+maxSampleLength);
							firstSamplePos = Math.min(chunkOffsets[0][0], chunkOffsets[1][0]);

							// A reconnecting seek ends here, once the new tables are parsed.
							if(seeking) {
								seeking = false;
								graph.setGraphRate(1);
							}
							
							// The first chunk lies beyond what was read: bytes are read and
							// dropped in steps of at most one buffer until totalRead reaches it,
							// and the streaming loop then reads from there. From 3000 to 5000 this
							// takes two reads, of 1452 and 548 bytes.
							if(firstSamplePos > totalRead)	while(firstSamplePos > totalRead)	{
								if(fileMode)
									lastRead = fileReader.read(readBuffer, 0, Math.min(readBuffer.length, firstSamplePos-totalRead));
								else
									lastRead = input.read(readBuffer, 0, Math.min(readBuffer.length, firstSamplePos-totalRead));
								totalRead += lastRead;
								
							} else { //first samples already within the read buffer
								// Bytes of mdat payload left in the buffer after the mdat header.
								int sRead = lastRead-(mdatPos+4);
								DSJUtils.logln(5, "fileOffset "+totalRead+", first sample at "+firstSamplePos+" numSamplesInChunk: "+samplesInChunk+" mdat at "+mdatPos);
								// With one sample per chunk, each chunk's end is the next chunk's
								// start.
								if(samplesInChunk == 1) {
									
									// The first sample reaches past the buffer: the buffered part
									// is copied and the rest is read straight into sampleBuffer.
									if(sampleState[3] > sRead) { //get rest of first sample
										System.arraycopy(readBuffer, mdatPos+4, sampleBuffer, 0, sRead);
										bufferPos = sRead;
										while(bufferPos < sampleState[3]) {
											if(fileMode)
												lastRead = fileReader.read(sampleBuffer, bufferPos, sampleState[3]-bufferPos);
											else
												lastRead = input.read(sampleBuffer, bufferPos, sampleState[3]-bufferPos);
											totalRead += lastRead;
											bufferPos += lastRead;
										}
										emitSample(sampleState[3]);
										if(sampleState[0] == 0) videoSampleNr++; else audioSampleNr++;		
									} else { //more than one sample within read buffer
										// Emits successive samples from the buffer; a sample that
										// crosses the buffer end gets its remainder from the
										// input.
										bufferPos = mdatPos+4;								
										while(bufferPos < readBuffer.length) {
											if(bufferPos+sampleState[3] < readBuffer.length) {
												System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, sampleState[3]);
											} else {
												System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, readBuffer.length-bufferPos);
												if(fileMode)
													lastRead = fileReader.read(sampleBuffer, readBuffer.length-bufferPos, sampleState[3]-(readBuffer.length-bufferPos));
												else
													lastRead = input.read(sampleBuffer, readBuffer.length-bufferPos, sampleState[3]-(readBuffer.length-bufferPos));
												totalRead += lastRead;
											}
												
											bufferPos += sampleState[3];
											emitSample(sampleState[3]);
											DSJUtils.dump(7, "left at "+bufferPos, sampleBuffer, 0, 16);
											if(sampleState[0] == 0) videoSampleNr++; else audioSampleNr++;
											if(bufferPos < readBuffer.length) {
												// The end of this sample, chunk offset plus size, is
												// where the next chunk must begin.
												advanceToChunk(sampleState[2]+sampleState[3]);
											}
										}
									}
								} else {
									bufferPos = mdatPos+4;
									DSJUtils.logln(5, sRead+" bytes left, readPos "+bufferPos+" "+samplesInChunk);
									while(bufferPos < readBuffer.length) {
										if(chunkSampleCount >= samplesInChunk) {
											chunkSampleCount = 0;
											advanceToChunk(sampleState[2]+bytesInChunk);
											bytesInChunk = 0;
										}
										chunkSampleCount++;
										if(sampleState[0] == 0) {
											sampleState[4] = 0;
											sampleState[3] = sampleSizes[0][videoSampleNr];
											videoSampleNr++;
										} else {
											sampleState[3] = sampleSizes[1][audioSampleNr];
											audioSampleNr++;
										}
										// Stops scanning once an entry lies more than five past
										// the current sample, so a sorted table is not walked to
										// its end.
										if(sampleState[0] == 0) for(int i = 0; i < syncSamples[0].length; i++) { //keep keyframes
											if(syncSamples[0][i] == videoSampleNr) {
												DSJUtils.logln(5, "keyframe: "+videoSampleNr+" size: "+sampleState[3]);
												sampleState[4] = 1;
												break;
											} else if (syncSamples[0][i] > videoSampleNr+5) break; //table is assumed sorted
										}
											 
										DSJUtils.logln(5, ">> "+chunkSampleCount+" "+bytesInChunk+" | "+sampleState[0]+"  "+sampleState[1]+"  "+sampleState[2]+"  "+sampleState[3]+"  "+sampleState[4]);		
		
										// The comparison is strict, so a sample ending exactly at
										// the buffer end takes the other branch and asks the input
										// for zero more bytes.
										if((bufferPos+sampleState[3]) < readBuffer.length) {
											System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, sampleState[3]);
										} else {
											System.arraycopy(readBuffer, bufferPos, sampleBuffer, 0, readBuffer.length-bufferPos);
											if(fileMode)
												lastRead = fileReader.read(sampleBuffer, readBuffer.length-bufferPos, sampleState[3]-(readBuffer.length-bufferPos));
											else
												lastRead = input.read(sampleBuffer, readBuffer.length-bufferPos, sampleState[3]-(readBuffer.length-bufferPos));
											totalRead += lastRead;
										}		
										
										bytesInChunk += sampleState[3];
										bufferPos += sampleState[3];
										
										emitSample(sampleState[3]);
									}
								}
							}
							// Counts passes that found ftyp; more than ten of them end the reader
							// with an exception.
							if(moovRetries++ > 10) throw new DSJException("No 'moov' atom, unsupported file", DSJException.E_UNSUPPORTED);											
						} else {
							// A buffer without ftyp is checked as the HTTP reply header.
							String sStreamHeader = new String(readBuffer);
							if(active) {
								// Any status other than 200 stops the reader; the status line is
								// kept for the constructor's error, and a missing Content-Length
								// throws here first.
								if(sStreamHeader.indexOf("HTTP/1.1 200 OK") == -1) {
									running = false;
									String sCnt = sStreamHeader.substring(sStreamHeader.indexOf("Content-Length: ")+15, sStreamHeader.indexOf("\r\n", sStreamHeader.indexOf("Content-Length:"))).trim();
									Integer.valueOf(sCnt).intValue(); // throws on a missing or malformed Content-Length
									httpResponse = sStreamHeader.substring(0, sStreamHeader.indexOf("\r\n"));
									return;
								}
								try {
									serverInfo = sStreamHeader.substring(sStreamHeader.toLowerCase().indexOf("server:")+7, sStreamHeader.toLowerCase().indexOf("\r\n", sStreamHeader.toLowerCase().indexOf("server"))).trim();
									DSJUtils.logln(3, getServerInfo());
								} catch(Exception ex) { }
							} else {
								active = false;								
							}
						}
					} else {
						// Holds the streaming phase until createGraph has finished, and during a
						// seek while the reader is still meant to run.
						while(!graphReady || (seeking && running)) { //synchronize with filtergraph creation
							Thread.currentThread().sleep(100);
						}
						while(running && lastRead != -1 && !seeking) {

							// Chunks of several samples take each size from the table by running
							// sample number, reusing the last size once the counter passes the
							// table's end.
							if(samplesInChunk > 1) {
								if(chunkSampleCount >= samplesInChunk) {
									chunkSampleCount = 0;
									advanceToChunk(sampleState[2]+bytesInChunk);
									bytesInChunk = 0;
								}
								chunkSampleCount++;
								if(sampleState[0] == 0) {
									try {
										sampleState[3] = sampleSizes[0][videoSampleNr];
									} catch(Exception ex) {
										sampleState[3] = sampleSizes[0][sampleSizes[0].length-1];
									}
									videoSampleNr++;
								} else {
									try {
										sampleState[3] = sampleSizes[1][audioSampleNr];
									} catch(Exception ex) {
										sampleState[3] = sampleSizes[1][sampleSizes[1].length-1];
									}
									audioSampleNr++;
								}
							} else {
								// One sample per chunk: the next chunk starts right after this
								// sample, and advanceToChunk sets its track and size before the
								// counter moves on.
								advanceToChunk(sampleState[2]+sampleState[3]);
								if(sampleState[0] == 0) videoSampleNr++; else audioSampleNr++;
							}

							if(samplesInChunk > 1) bytesInChunk += sampleState[3];
	
							if(sampleState[0] == 0) for(int i = 0; i < syncSamples[0].length; i++) { //keep keyframes
								if(syncSamples[0][i] == videoSampleNr) {
									DSJUtils.logln(5, "keyframe: "+videoSampleNr+" size: "+sampleState[3]);
									sampleState[4] = 1;
									break;
								} else if (syncSamples[0][i] > videoSampleNr+5) break; //table is assumed sorted
							}
	
							DSJUtils.logln(6, chunkSampleCount+" "+bytesInChunk+" "+(sampleState[0] == 0 ? videoSampleNr : audioSampleNr)+" | "+sampleState[0]+"  "+sampleState[1]+"  "+sampleState[2]+"  "+sampleState[3]+"  "+sampleState[4]);
							// Reads exactly sampleState[3] bytes; if a read throws because
							// sampleBuffer is too small, the buffer grows to the sample size and
							// the read is retried.
							bufferPos = 0;
							while(bufferPos < sampleState[3] && lastRead != -1 && !seeking) {									
								try {
									if(fileMode)
										lastRead = fileReader.read(sampleBuffer, bufferPos, sampleState[3]-bufferPos);
									else
										lastRead = input.read(sampleBuffer, bufferPos, sampleState[3]-bufferPos);
								} catch (Exception ex) { 
									if(sampleBuffer.length < (sampleState[3]-bufferPos)) {
										sampleBuffer = new byte[sampleState[3]];
										continue;
									}
								}
								bufferPos += lastRead;
								totalRead += lastRead;
							}
							
							emitSample(sampleState[3]);
							// The keyframe flag applies only to the sample just emitted.
							sampleState[4] = 0;

							// Paces reading by the smallest number of samples any filter holds: 40
							// buffered gives an 8 ms sleep in file mode and 4 ms over HTTP. If a
							// filter cannot be asked, for example when fewer filters than tracks
							// were built, 25 is used.
							int bs = Integer.MAX_VALUE;
							for(int i = 0; i < numTracks; i++) {
								try {
									bs = Math.min(bs, filters[i].getSamplesBuffered());		
								} catch(Exception ex) { bs = 25; break; }
							}
							
							try { Thread.currentThread().sleep(bs/(fileMode ? 5 : 10)); } catch (InterruptedException e1) { }
							
							// Over HTTP, no bytes for about a second of ten 100 ms polls counts as
							// the end: each filter gets a one-byte marker sample flagged 128,
							// stamped 10 ms after the last video time.
							if(!fileMode && !seeking && input.available() == 0) {
								int cnt = 0;
								while(input.available() == 0 && cnt++ < 10) { 
									try {
										Thread.sleep(100);
									} catch(InterruptedException ex) { }
								}
																
								if(input.available() != 0) {
									continue;
								} else {
									for(int i = 0; i < filters.length; i++) { //force EOS
										filters[i].putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoCounter+1, -1, 128));
									}									
									sendEvent(SS_EOS);
									running = false;
								}
							}
						}
						// After a normal end every present filter gets a marker stamped 10 ms past
						// its own track time, followed by SS_EOS.
						if(!seeking) {
							DSJUtils.logln(2, "MPEG4Source - read eof 0");
							try {
								if(videoFilter != null) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, videoTime+10, videoCounter+1, -1, 128));
								if(audioFilter != null) audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, audioTime+10, audioCounter+1, -1, 128));
								sendEvent(SS_EOS);
							} catch(Exception ex) {
								DSJUtils.logln(1, "MPEG4Source - cant send eos");
							}
						} 
					}
					} catch(IndexOutOfBoundsException ex1) {
						ex1.printStackTrace();
					} catch(Exception ex) {
						if(ex.toString().toLowerCase().indexOf("socket closed") >= 0 ||
								ex.toString().toLowerCase().indexOf("stream closed") >= 0)
							;
						else
							ex.printStackTrace();
					}
				} 
				// Reached when input ended while running was still set; closeSource clears
				// running, so the outer loop ends too.
				if(running) {
					sendEvent(SS_DONE);
					DSJUtils.logln(2, "MPEG4Source - read eof 2");
					if(dumping) {
						try {dumpStream.close();} catch(IOException ioex) { };
					}
					closeSource(true);
					try {
						Thread.sleep(1000);
					} catch(Exception ex) { }
				}
			}
		}
		
		/**
		 * Finds the chunk that begins at the given byte position, checking video before audio, and
		 * loads its track, index, offset and current sample size into sampleState. A chunk offset
		 * 4 bytes past the position is also accepted after skipping those bytes. With no match the
		 * reader skips to the nearest offset ahead in either table and retries. For example,
		 * position 10000 with video offsets 8000 and 12000 and audio 10500 skips 500 bytes and
		 * lands on audio chunk 0.
		 */
		final void advanceToChunk(int currentTotalRead) {
			DSJUtils.logln(6, "get next "+currentTotalRead+" vI "+videoSampleNr+" aI "+audioSampleNr);
			if(currentTotalRead < 0) currentTotalRead = chunkOffsets[0][0] < chunkOffsets[1][0] ? chunkOffsets[0][0] : chunkOffsets[1][0];
		
			sampleState[4] = 0;
			for(int i = 0; i < chunkOffsets[0].length; i++) { //video track chunk ?
				// Offsets are ascending, so the scan breaks at the first offset past the position.
				if(chunkOffsets[0][i] == currentTotalRead || chunkOffsets[0][i]-4 == currentTotalRead) {
					if(chunkOffsets[0][i]-4 == currentTotalRead) {
						DSJUtils.logln(4, "video, chunk offset error at: "+currentTotalRead+", should be "+chunkOffsets[0][i]);
						try { for(int j = 0; j < 4; j++) { if(fileMode) fileReader.read(); else input.read(); } } catch(Exception ex) { }
						totalRead += 4;
					}
					sampleState[0] = 0;
					sampleState[1] = i;
					sampleState[2] = chunkOffsets[0][i];
					// Beyond the end of the size table the last size is reused.
					try { sampleState[3] = sampleSizes[0][videoSampleNr]; } catch(Exception ex) { sampleState[3] = sampleSizes[0][sampleSizes[0].length-1]; }
					
					sampleState[4] = 0; //default
					
					// samplesInChunk is updated only when the track has more than one stsc row;
					// otherwise it keeps its previous value.
					if(sampleToChunk[0].length > 1) {
						samplesInChunk = sampleCountInChunk(0);
						// Counts this chunk toward the run of the current stsc row, which
						// sampleCountInChunk compares before the count is raised.
						chunkState[0][1] += 1;
					}
					return;
				} else if (chunkOffsets[0][i] > currentTotalRead)	break; //not a video chunk offset
			}
	
			for(int i = 0; i < chunkOffsets[1].length; i++) { //audio track chunk ?
				if(chunkOffsets[1][i] == currentTotalRead || chunkOffsets[1][i]-4 == currentTotalRead) {		
					if(chunkOffsets[1][i]-4 == currentTotalRead) {
						DSJUtils.logln(4, "audio, chunk offset error at: "+currentTotalRead+", should be "+chunkOffsets[1][i]);
						try { for(int j = 0; j < 4; j++) { if(fileMode) fileReader.read(); else input.read(); } } catch(Exception ex) { }
						totalRead += 4;
					}
					sampleState[0] = 1;
					sampleState[1] = i;
					sampleState[2] = chunkOffsets[1][i];
					try { sampleState[3] = sampleSizes[1][audioSampleNr]; } catch(Exception ex) { sampleState[3] = sampleSizes[1][sampleSizes[1].length-1]; }

					if(sampleToChunk[1].length > 1) {
						samplesInChunk = sampleCountInChunk(1);
						chunkState[1][1] += 1;
					}
					return;
				} else if (chunkOffsets[1][i] > currentTotalRead)	break; //not an audio chunk offset

			}
		
			//no video or audio chunk maybe due to wrong offsets in stco table
			//look ahead to next available track chunk
			int closestAhead = Integer.MAX_VALUE;
			// Each table is ascending, so its first offset past the position is its closest one;
			// the lower of the two is the target.
			for(int i = 0; i < chunkOffsets[0].length; i++) {
				if(chunkOffsets[0][i] > currentTotalRead) {
					closestAhead = chunkOffsets[0][i];
					break;
				}
			}
			for(int i = 0; i < chunkOffsets[1].length; i++) {
				if(chunkOffsets[1][i] > currentTotalRead) {
					closestAhead = Math.min(closestAhead, chunkOffsets[1][i]);
					break;
				}
			}
			
			//read up to un-matched offset to get back on track
			if(closestAhead != Integer.MAX_VALUE) {
				DSJUtils.logln(2, "mismatch! cur.: "+currentTotalRead+", should be: "+closestAhead);
			}
			// Discards bytes one at a time up to the target while keeping totalRead in step.
			for(int i = 0; i < closestAhead-currentTotalRead; i++) {
				try {
					if(fileMode)
						fileReader.read();
					else
						input.read();
				} catch(Exception ex) { }
				totalRead++;
			}
			advanceToChunk(closestAhead);
		}

		/**
		 * Returns samples per chunk for the track's current stsc row, moving to the next row once
		 * the counted chunks reach the current row's length. With rows firstChunk 1 (5 samples)
		 * and 4 (3 samples), the first row covers 3 chunks; when the counter reaches 3 it resets
		 * to 0 and 3 is returned. The last row applies to all remaining chunks.
		 */
		final private int sampleCountInChunk(int track) {
			int gnsic = 0, 
				currentChunk = chunkState[track][0];
			
			if(currentChunk+1 < sampleToChunk[track].length) {
				if(chunkState[track][1] == sampleToChunk[track][currentChunk+1].firstChunk-sampleToChunk[track][currentChunk].firstChunk) { //completed chunk?
					chunkState[track][0] += 1; // advance to next chunk
					chunkState[track][1] = 0; //reset in-chunk counter
				}
				gnsic = sampleToChunk[track][chunkState[track][0]].samplesPerChunk;			
			} else {
				gnsic = sampleToChunk[track][sampleToChunk[track].length-1].samplesPerChunk;
			}
			
			DSJUtils.logln(6, "gnsic out: "+track+" currentChunk: "+chunkState[track][0]+" cnt in chunk: "+chunkState[track][1]+", num samples: "+gnsic);
			
			return gnsic;
		}
		
		/**
		 * First delivers queued samples once the graph is ready, then stamps, wraps and delivers
		 * the current sample, queuing it if delivery throws. Video time is advanced by
		 * frameDuration before stamping, so at 40 ms the first frames get 40, 80 and 120. Audio
		 * advances by audioFrameTime.
		 */
		final private JSampleBuffer emitSample(int sampleSize) {
			if(graphReady && pendingSamples.size() > 0) {
				// For one decoder found by name on OS version 7 or later, the format sample is
				// taken out of the queue and will not be sent again.
				if(DSEnvironment.getOSVersion() >= 7 && graph != null && graph.findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
					if(formatSample != null && pendingSamples.contains(formatSample)) {
						pendingSamples.remove(formatSample);
						DSJUtils.logln(6, "removed sps sample for MS DTV-DVD");
					}
					pushSamples = false;
				}

				while(pendingSamples.size() > 0) {
					// Waits while either filter is not yet attached to a graph, so queued samples
					// are not delivered early.
					if((videoFilter != null && videoFilter.getGraph() == null) || (audioFilter != null && audioFilter.getGraph() == null)) {
						try { Thread.currentThread().sleep(100); } catch(Exception ex) { }
						continue;
					}
					
					try {
						JSampleBuffer srcSample;
						if((srcSample = (JSampleBuffer)pendingSamples.remove(0)).getMediaType().getMajorType() == DSMediaType.MT_VIDEO)
							videoFilter.putSample(srcSample);
						else
							audioFilter.putSample(srcSample);
					} catch(NullPointerException npex) {
						// A null filter for the sample's type stops the flush; the remaining
						// samples stay queued.
						break;
					}
				}
			}
			
			int sampleTime = 0;
				
			if(sampleState[0] == 0) {
				videoTime = (int)(videoTime+frameDuration);
				sampleTime = videoTime;
				
				// Before each keyframe after the first sample the format sample is sent again,
				// stamped half a frame earlier: at videoTime 400 with 40 ms frames it gets 380.
				if(sampleState[4] == 1 && formatSample != null && videoSampleNr > 1) {
					formatSample.setSampleTime((int)(videoTime > 0 ? videoTime-frameDuration/2f : 0f));
					if(pushSamples) {
						try {
							videoFilter.putSample(formatSample);
						} catch(Exception ex) { 
							pendingSamples.add(formatSample);
						}
					}
				}
			} else {
				audioTime += audioFrameTime;
				sampleTime = audioTime;
			}
			
			// Each track numbers its own samples from 0.
			int sampleNr = sampleState[0] == 0 ? videoCounter++ : audioCounter++;
			JSampleBuffer js = new JSampleBuffer(sampleBuffer, 0, sampleSize, sampleTime, sampleNr, -1, sampleState[4]);
			js.setMediaType(sampleState[0] == 0 ? videoType : audioType);
			try {
				if(sampleState[0] == 0)
					videoFilter.putSample(js);
				else
					audioFilter.putSample(js);
			} catch(Exception ex) { 
				pendingSamples.add(js);
			}

			return js;
		}
		
		/**
		 * Parses one trak. The handler FCC found after tkhd decides whether it is video or audio.
		 * Outside a seek it builds the media type, parses the tables and starts filter creation
		 * for that track; during a seek only the sample tables are read again. The edit list is
		 * read in both cases.
		 */
		private void parseTrak(byte[] trakAtom, int offset, int length) {
			DSJUtils.logln(6, "found trak atom at: "+0+" size: "+length);
				
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "tkhd");
			atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
			DSJUtils.dump(6, "found tkhd atom at: "+videoSampleIndex+" size: "+atomSize, trakAtom, (videoSampleIndex-4), atomSize+4);
			
			// The track duration is read 24 bytes after the tkhd FCC and is in movie timescale
			// units.
			int tD = DSJUtils.readInt(trakAtom, videoSampleIndex+24),//trackDuration
				trakType = 0;			
			
			if(!seeking) { 
				// numTracks grows here, before the filter exists, so createGraph waits for
				// builtTracks to catch up.
				if(DSJUtils.findFCC_BE(trakAtom, "vide") > videoSampleIndex) { //a video trak (handler type FCC 'vide')
					numTracks++;
					hasVideo = true;

					// tkhd width and height are fixed-point values converted by fromFix; setting
					// width ends the constructor's first wait.
					width = ((int)DSJUtils.fromFix((DSJUtils.readInt(trakAtom, videoSampleIndex+80))));
					height = ((int)DSJUtils.fromFix((DSJUtils.readInt(trakAtom, videoSampleIndex+84))));

					DSJUtils.logln(5, "Track duration "+tD+" width: "+width+" height: "+height);
					
					videoType = new DSMediaType(0, 0, 3);
					videoType.setWidth(width);
					videoType.setHeight(height);
					
					//1. read media timescale
					parseMdhd(0, trakAtom);
					
					//2. parse sample table desc.s
					if(timeScales[0] == 0) timeScales[0] = timeScale;
					parseStsd(videoType, trakAtom);
					
					videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "avcC");
					if(videoSampleIndex != -1) {
						atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
						checkEntries(atomSize, 1, trakAtom, videoSampleIndex-4);
						DSJUtils.dump(6, "found avcC atom at: "+videoSampleIndex+" size: "+atomSize, trakAtom, videoSampleIndex-4, atomSize);
						// The SPS length is two bytes at FCC+10 and +11 and the PPS length sits
						// three bytes after the SPS. The format block is a 16-byte prefix, then 8
						// + SPS-length bytes from FCC+4, then the PPS length and PPS. With an SPS
						// of 25 and a PPS of 4, these fill bytes 16 to 48 and 49 to 54.
						int spsSize = (0x0ff & ((int)trakAtom[videoSampleIndex+10]))<<8|(0x0ff & ((int)trakAtom[videoSampleIndex+11])),
							ppsSize	= (0x0ff & ((int)trakAtom[videoSampleIndex+13+spsSize]))<<8|(0x0ff & ((int)trakAtom[videoSampleIndex+14+spsSize]));
						
						byte[] ad = new byte[16+atomSize-8-1];
						System.arraycopy(trakAtom, videoSampleIndex+4, ad, 16, 8+spsSize);
						System.arraycopy(trakAtom, videoSampleIndex+10+2+spsSize+1, ad, 16+8+spsSize, 2+ppsSize);
						formatSample = new JSampleBuffer(ad, 16, ad.length, 0, 0, -1, 32);						
						videoType.setFormatBlock(ad);
						
						try {
							// Holds the SPS with its two-byte length in front; parsing starts at
							// index 3 of this array.
							byte[] sps = new byte[spsSize+2];
							System.arraycopy(trakAtom, videoSampleIndex+6+4, sps, 0, sps.length);
							BitstreamParser h264Parser = BitstreamParser.createForType(BitstreamParser.H264);
	
							if(DSEnvironment.getDebugLevel() > 4)	h264Parser.parseInt(104, sps, 3, sps.length, -1);
	
							int picWidth = h264Parser.parseInt(104, sps, 3, sps.length, 8035),
								picHeight = h264Parser.parseInt(104, sps, 3, sps.length, 8036),
								idx =  h264Parser.parseInt(104, sps, 3, sps.length, 8037);
						
							// The SPS value replaces the tkhd width only if tkhd gave 0 or the two
							// agree within 10 pixels: 79 gives (79+1)*16 = 1280.
							if(picWidth > 1 && (videoType.getWidth() == 0 || Math.abs(videoType.getWidth()-(((picWidth+1)<<4)))<10)) {
								videoType.setWidth(((picWidth+1)<<4));
							}
							
							// Height is compared after scaling by 2-idx: 44 with idx 1 gives 720,
							// so a tkhd height of 720 is replaced by 720.
							if(picHeight > 1 && (videoType.getHeight() == 0 || Math.abs(videoType.getHeight()-((picHeight+1)<<4)*(2-idx))<10)) {
								videoType.setHeight(((picHeight+1)<<4));
							}
							
						} catch(Exception ex) { }
					} else {
						DSJUtils.logln(3, "no avcC atom found");
						// Without avcC, the format block is a 16-byte prefix plus the stsd bytes
						// from the first found header to three bytes before the end of stsd, and
						// the parsed header's size overwrites width and height.
						byte[] stsd = atomParser.getAtom("stsd", trakAtom, 0);
						BitstreamParser mpParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
						int idx;
						if(stsd != null && (idx = mpParser.getNextHeaderStart(1, stsd, 0, stsd.length)) > 0) {
							byte[] ad = new byte[16+(stsd.length-3-idx)];
							
							System.arraycopy(stsd, idx, ad, 16, ad.length-16);					
							videoType.setFormatBlock(ad);
							
							byte[] header = mpParser.getHeader(16, stsd, idx, stsd.length);
							if(header != null) {
								width = mpParser.parseInt(16, header, 0, header.length, 4321);
								height = mpParser.parseInt(16, header, 0, header.length, 4322);
								videoType.setWidth(width);
								videoType.setHeight(height);
							}
						}
					}
										
					videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stbl");
					if(videoSampleIndex != -1) {
						atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
						parseStbl(0, trakAtom, videoSampleIndex);
						// Track duration in ms divided by the sample count: 90000 units at
						// timescale 600 are 150000 ms, which over 3750 samples give 40 ms and 25
						// frames per second.
						frameDuration = ((tD*(1000f/timeScale))/sampleSizes[0].length);
						videoType.setFrameTime((int)frameDuration);

						videoType.setFrameRate(1000f/frameDuration);
						DSJUtils.logln(6, "Frame time / rate "+(int)frameDuration+", "+(1000f/frameDuration));
					}
				
					DSJUtils.logln(3, videoType.toString());

					// Put at the head of the queue so the decoder gets the parameter sets before
					// any frame.
					if(formatSample != null) {
						formatSample.setMediaType(videoType);
						if(pendingSamples.size() == 0)
							pendingSamples.add(formatSample);
						else
							pendingSamples.insertElementAt(formatSample, 0);
					}
					// Filter creation waits for the graph, so it runs on its own thread while the
					// reader goes on parsing.
					createSourceFilterAsync(videoType);

				} else if (DSJUtils.findFCC_BE(trakAtom, "soun") > videoSampleIndex) { //it's an audiotrack
					trakType = 1;
					numTracks++;
					hasAudio = true;
					
					audioType = new DSMediaType(1, 0, 0);

					//1. parse timescale
					parseMdhd(1, trakAtom);
			
					//2. parse sample table mpa/mp3/wma
					parseStsd(audioType, trakAtom);
					
					videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stbl");
					atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
					parseStbl(1, trakAtom, videoSampleIndex);
					// Truncated to whole milliseconds: 150000 ms over 6460 samples gives 23.
					audioFrameTime = (int)((tD*(1000f/timeScale))/sampleSizes[1].length);
					audioType.setFrameTime(audioFrameTime);
					DSJUtils.logln(3, "Track duration "+tD+" audio frametime: "+audioFrameTime);
					DSJUtils.logln(3, audioType.toString());
					createSourceFilterAsync(audioType);
				}	
			} else { //update sample tables while seeking
				int seekTrakType = -1;
				// During a seek the handler FCC is searched anywhere in the trak to choose which
				// row of tables to refill.
				if(DSJUtils.findFCC_BE(trakAtom, "vide") > 0) seekTrakType = 0; else if (DSJUtils.findFCC_BE(trakAtom, "soun") > 0) seekTrakType = 1;

				videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stbl");
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				parseStbl(seekTrakType, trakAtom, videoSampleIndex);
			}
			
			// trakType becomes 1 only in the audio branch, so a video trak and every trak parsed
			// during a seek store their edits in row 0.
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "elst");
			if(videoSampleIndex > 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int numEdits = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
				DSJUtils.logln(6, "got an editlist, num edits: "+numEdits);
				parseElst(trakType, trakAtom, videoSampleIndex+12, numEdits);
			}
		}

		/**
		 * Reads the media timescale, duration, language and quality at fixed distances after the
		 * mdhd FCC into the row for track t, then logs the hdlr name, which starts 28 bytes after
		 * its FCC.
		 */
		private void parseMdhd(int t, byte[] trakAtom) {
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "mdhd");
			if(videoSampleIndex > 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				videoSampleIndex += 16;
				
				timeScales[t] = DSJUtils.readInt(trakAtom, videoSampleIndex);
				videoSampleIndex += 4;
				mediaDurations[t] = DSJUtils.readInt(trakAtom, videoSampleIndex);
				videoSampleIndex += 4;
				short lang = DSJUtils.readShort(trakAtom, videoSampleIndex);
				videoSampleIndex += 2;
				short qual = DSJUtils.readShort(trakAtom, videoSampleIndex);
				videoSampleIndex += 2;
					
				DSJUtils.logln(6, t+" mediaTimeScale: "+timeScales[t]+", mediaDuration: "+mediaDurations[t]+", lang: "+lang+", quality: "+qual);
			}
			
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "hdlr");
			if(videoSampleIndex > 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				checkEntries(atomSize, 1, trakAtom, videoSampleIndex-4);
				byte[] descr = new byte[atomSize-32];
				if(descr.length > 0) {
					System.arraycopy(trakAtom, videoSampleIndex+28, descr, 0, descr.length);
					DSJUtils.logln(6, new String(descr) );
				}
			}
		}

		/**
		 * Walks the sample description entries. Each entry's format FCC, read little-endian, sets
		 * the subtype; two formats get fixed subtype codes, and avc1 becomes AVC1 on OS version 7
		 * or later. Video entries yield the bit depth. Audio entries yield channels, sample size,
		 * sample rate and a format block built for mp3 or taken from esds for AAC.
		 */
		private void parseStsd(DSMediaType type, byte[] trakAtom) {
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stsd");
			atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
			DSJUtils.dump(6, "SampleDescription: ", trakAtom, (videoSampleIndex-4), atomSize);
			int numSE = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
			videoSampleIndex += 12;
		
			for(int i = 0; i < numSE; i++) {
				int sblockSize = DSJUtils.readInt(trakAtom, videoSampleIndex);
				DSJUtils.logln(6, "SDSize: "+sblockSize);
				videoSampleIndex += 4;
				int format = DSJUtils.readInt_LE(trakAtom, videoSampleIndex);
				String formatFCC = DSJUtils.toFCC(format);
				if(format == 863005998) { //".mp3"
					type.setSubType(85);
				} else if(format == 1630826605) { //"mp4a"
					type.setSubType(255);
				} else {
					type.setSubType(format);
				}
				
				if(DSEnvironment.getOSVersion() >= 7 && format == DSJUtils.subTypeFromFCC("avc1"))
					type.setSubType(DSJUtils.subTypeFromFCC("AVC1"));
					
				DSJUtils.logln(6, "Format: "+format+" "+formatFCC);					
				// Skips the rest of the format FCC and the six reserved bytes that come before the
				// data reference index.
				videoSampleIndex += 10;
				int dataRefIndex = DSJUtils.readShort(trakAtom, videoSampleIndex);
				DSJUtils.logln(6, "Index: "+dataRefIndex);
				videoSampleIndex += 2;
				int version = DSJUtils.readShort(trakAtom, videoSampleIndex);
				videoSampleIndex += 2;
				int revision = DSJUtils.readShort(trakAtom, videoSampleIndex);
				videoSampleIndex += 2;
				int vendor = DSJUtils.readInt(trakAtom, videoSampleIndex);
				videoSampleIndex += 4;
				
				if(type.getMajorType() == DSMediaType.MT_VIDEO) {
					int TVRes = DSJUtils.readInt(trakAtom, videoSampleIndex);
					videoSampleIndex += 4;
					int TTRes = DSJUtils.readInt(trakAtom, videoSampleIndex);
					videoSampleIndex += 4;
					int frameWidth = DSJUtils.readShort(trakAtom, videoSampleIndex);
					videoSampleIndex += 2;
					int frameHeight = DSJUtils.readShort(trakAtom, videoSampleIndex);
					videoSampleIndex += 2;
					int hRes = DSJUtils.readInt(trakAtom, videoSampleIndex);
					videoSampleIndex += 4;
					int vRes = DSJUtils.readInt(trakAtom, videoSampleIndex);
					videoSampleIndex += 4;
					int dataSize = DSJUtils.readInt(trakAtom, videoSampleIndex);
					videoSampleIndex += 4;
					int fC = DSJUtils.readShort(trakAtom, videoSampleIndex);
					videoSampleIndex += 2;
					// Skips the 32-byte compressor name.
					videoSampleIndex += 32; //compressor name
					type.setBitDepth((DSJUtils.readShort(trakAtom, videoSampleIndex)));
					videoSampleIndex += 2;
					int cT = DSJUtils.readShort(trakAtom, videoSampleIndex);
				} else if (type.getMajorType() == DSMediaType.MT_AUDIO) {
					short nC = DSJUtils.readShort(trakAtom, videoSampleIndex);
					// A channel count of 3 is treated as 6.
					nC = nC == 3 ? 6 : nC;
					type.setNumChannels(nC);
					videoSampleIndex += 2;
					short sS = DSJUtils.readShort(trakAtom, videoSampleIndex);
					type.setBitDepth(sS);
					videoSampleIndex += 2;

					int cID = DSJUtils.readShort(trakAtom, videoSampleIndex);
					if(cID == -2) {
						DSJUtils.logln(6, "VBR audio");
					}
					
					videoSampleIndex += 2;
					int packetSize = DSJUtils.readShort(trakAtom, videoSampleIndex);
					videoSampleIndex += 2;
					// Reads the sample rate field; the position then moves 4 bytes past it.
					int sR = (int)DSJUtils.readLong(trakAtom, videoSampleIndex, 2);
					if(timeScales[1] == 0) timeScales[1] = sR;
					type.setSampleRate(sR);
					videoSampleIndex += 4;
					
					if(format == 863005998) {
						byte[] ad = new byte[22];
						System.arraycopy(frameHeader, 0, ad, 0, 4);
						type.setFormatBlock(ad);
						
						BitstreamParser mpParser = BitstreamParser.createForType(BitstreamParser.MPA);
						int bR = mpParser.parseInt(30, type.getFormatBlock(), 3004);
						type.setBitRate(bR);
					} else if (format == 1630826605) {
						videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "esds");
						atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);

						// The offset of the 7 copied bytes inside esds depends on the atom size:
						// 30 for 39, 42 or 44, 36 for 47, 39 for 50, 51 or 54, and 22 for any
						// other size.
						int	readSize = 22;
						switch(atomSize) {
							case 39: case 42: case 44:
								readSize = 30;
								break;
							case 47:
								readSize = 36;
								break;
							case 50: case 51: case 54:
								readSize = 39;
								break;
						}
						byte[] ad = new byte[7];
						System.arraycopy(trakAtom, videoSampleIndex+readSize, ad, 0, ad.length);
						type.setFormatBlock(ad);
						DSJUtils.dump(6, "AAC esds ", ad, 0, ad.length);
						BitstreamParser mpParser = BitstreamParser.createForType(BitstreamParser.AAC);
						type.setSampleRate(mpParser.parseInt(2, ad, 0, ad.length, 5202));
					}
					if(version == 1) {
						videoSampleIndex += 16;
					}
				}
			}
		}
			
		/**
		 * Parses stts, stss, stsc, stsz and stco for one track and gives each absent table a
		 * one-entry placeholder. Size and offset tables that run past the end of the trak array
		 * are completed from the input. Returns the end of stco, or vidTmpIndex when stco is
		 * absent.
		 */
		private int parseStbl(int trakType, byte[] trakAtom, int vidTmpIndex) {
	 		videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stts");
			if(videoSampleIndex >= 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int numTTSEs = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
				DSJUtils.logln(6, "Time-to-sample atom, nr. entries: "+numTTSEs);
				DSJUtils.dump(6, trakAtom, videoSampleIndex-4, atomSize+4);
				parseStts(trakType, trakAtom, videoSampleIndex+12, numTTSEs);
			} else {
				timeToSample[trakType] = new TimeToSampleEntry[] { new TimeToSampleEntry(0,0) };
			}

 			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stss");
			if(videoSampleIndex >= 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int numNOSS = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
				DSJUtils.logln(6, "Sync sample atom, numKeyFrames: "+numNOSS);
				DSJUtils.dump(6, trakAtom, videoSampleIndex-4, atomSize+4);
				parseStss(trakType, trakAtom, videoSampleIndex+12, numNOSS);
			} else {
				syncSamples[trakType] = new int[] { -1 };
			}
			
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stsc");
			if(videoSampleIndex >= 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int numSC = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
				DSJUtils.logln(6, "Sample-to-Chunk atom, numChunks: "+numSC);
				DSJUtils.dump(6, trakAtom, videoSampleIndex-4, atomSize+4);
				parseStsc(trakType, trakAtom, videoSampleIndex+12, numSC);
			} else {
				sampleToChunk[trakType] = new SampleToChunkEntry[] { new SampleToChunkEntry(0,0,0) };
			}
	
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stsz");
			if(videoSampleIndex >= 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int sampleSize = DSJUtils.readInt(trakAtom, videoSampleIndex+8),
					numSS = DSJUtils.readInt(trakAtom, videoSampleIndex+12),
					numParsed = 0;
				DSJUtils.logln(6, "sample size atom, nr. entries: "+numSS+"  "+videoSampleIndex+" "+(trakAtom.length-videoSampleIndex));
				DSJUtils.dump(6, trakAtom, videoSampleIndex-4, atomSize+4);
				
				try {
					numParsed = parseStsz(trakType, trakAtom, videoSampleIndex+16, numSS);
				} catch(Exception ex) { //size table reaches beyond the trak buffer, read the rest
					// The tail array holds four bytes per entry; the part already in the trak
					// array is copied and the rest is read from the input before parsing from
					// index 0.
					checkAtomSize((long)numSS<<2);
					byte[] tail = new byte[numSS<<2];
					DSJUtils.dump(2, "exc. on read size: ", trakAtom, 0, trakAtom.length);
					System.arraycopy(trakAtom, videoSampleIndex+16, tail, 0, trakAtom.length-(videoSampleIndex+16));
					
					bufferPos = trakAtom.length-(videoSampleIndex+16);
					
					try {
						while(bufferPos < tail.length) {
							if(fileMode)
								lastRead = fileReader.read(tail, bufferPos, tail.length-bufferPos);
							else
								lastRead = input.read(tail, bufferPos, tail.length-bufferPos);
							bufferPos += lastRead;
							totalRead += lastRead;
						}
						numParsed = parseStsz(trakType, tail, 0, numSS);
						
						// Reads one more buffer and searches it for mdat, since the input has
						// moved past the trak the header loop was examining.
						if(fileMode)
							totalRead += fileReader.read(readBuffer, 0, readBuffer.length);
						else
							totalRead += input.read(readBuffer, 0, readBuffer.length);
						
						mdatPos = DSJUtils.findFCC_BE(readBuffer, "mdat");
						DSJUtils.dump(6, "2nd read: "+mdatPos, readBuffer, 0, readBuffer.length);
					} catch(Exception ex2) {
						ex2.printStackTrace();
					}
				}
				// A negative result means a size of zero or above 1000000 stopped the parse.
				if(numParsed < 0) DSJUtils.dump(6, "STSZ: ", trakAtom, videoSampleIndex-4, atomSize+4);
			} else {
				sampleSizes[trakType] = new int[] { 0 }; 
			}
	
			videoSampleIndex = DSJUtils.findFCC_BE(trakAtom, "stco");
			if(videoSampleIndex >= 0) {
				atomSize = DSJUtils.readInt(trakAtom, videoSampleIndex-4);
				int numChunks = DSJUtils.readInt(trakAtom, videoSampleIndex+8);
				DSJUtils.logln(6, "Chunk offset atom, nr. entries: "+numChunks);
				DSJUtils.dump(6, trakAtom, videoSampleIndex-4, atomSize+4);
				
				try {
					parseStco(trakType, trakAtom, videoSampleIndex+12, numChunks);
				} catch(Exception ex) { //offset table reaches beyond the trak buffer, read the rest

					DSJUtils.dump(2, "exc. on read chunkOffset: ", trakAtom, videoSampleIndex, trakAtom.length-videoSampleIndex);

					checkAtomSize((long)numChunks<<2);
					byte[] tail = new byte[numChunks<<2];
					System.arraycopy(trakAtom, videoSampleIndex+12, tail, 0, trakAtom.length-(videoSampleIndex+12));
					
					bufferPos = trakAtom.length-(videoSampleIndex+12);
					
					try {
						while(bufferPos < tail.length) {
							if(fileMode)
								lastRead = fileReader.read(tail, bufferPos, tail.length-bufferPos);
							else
								lastRead = input.read(tail, bufferPos, tail.length-bufferPos);
							bufferPos += lastRead;
							totalRead += lastRead;
						}
						parseStco(trakType, tail, 0, numChunks);
					} catch(Exception ex2) { }
				}
			} else {
				// Integer.MAX_VALUE never equals a real byte position and never wins a minimum
				// against a real offset.
				chunkOffsets[trakType] = new int[] {Integer.MAX_VALUE}; 
			}
			
			if(videoSampleIndex < 0) return vidTmpIndex;
			
			return videoSampleIndex+atomSize;		
		}
		
		/**
		 * Entries are 8 bytes each, a sample count and then a duration; at most 16 are logged.
		 */
		final private void parseStts(int trakType, byte[] trakAtom, int offset, int numTTSEs) {
			checkEntries(numTTSEs, 8, trakAtom, offset);
			timeToSample[trakType] = new TimeToSampleEntry[numTTSEs];
			int pos = offset;
			for(int i = 0; i < numTTSEs; i++)	{
				timeToSample[trakType][i] = new TimeToSampleEntry(DSJUtils.readInt(trakAtom, pos), DSJUtils.readInt(trakAtom, pos+4));
				pos += 8;
			} 
			for(int i = 0; i < Math.min(16, numTTSEs); i++) DSJUtils.logln(6, timeToSample[trakType][i].toString());
		}

		/**
		 * Entries are 4-byte sample numbers, in the order they appear in the file.
		 */
		final private void parseStss(int trakType, byte[] trakAtom, int offset, int numNOSS) {
			checkEntries(numNOSS, 4, trakAtom, offset);
			syncSamples[trakType] = new int[numNOSS];
			int pos = offset;
			for(int i = 0; i < numNOSS; i++)	{
				syncSamples[trakType][i] = DSJUtils.readInt(trakAtom, pos);
				pos += 4;
			} 
		}
				
		/**
		 * Entries are 12 bytes each. The track's chunkState is recreated with zeros, so walking
		 * starts at row 0 with no chunks counted.
		 */
		final private void parseStsc(int trakType, byte[] trakAtom, int offset, int numSC) {
			checkEntries(numSC, 12, trakAtom, offset);
			sampleToChunk[trakType] = new SampleToChunkEntry[numSC];
			int pos = offset;
			for(int i = 0; i < numSC; i++) { 
				sampleToChunk[trakType][i] = new SampleToChunkEntry(DSJUtils.readInt(trakAtom, pos), DSJUtils.readInt(trakAtom, pos+4), DSJUtils.readInt(trakAtom, pos+8));
				if(i < 16) DSJUtils.logln(6, sampleToChunk[trakType][i].toString());
				pos += 12;
			} 
			
			chunkState[trakType] = new int[3];
		}
		
		/**
		 * Entries are 32-bit file offsets.
		 */
		final private void parseStco(int trakType, byte[] trakAtom, int offset, int numChunks) {
			checkEntries(numChunks, 4, trakAtom, offset);
			chunkOffsets[trakType] = new int[numChunks];
			int pos = offset;
			for(int i = 0; i < numChunks; i++) {
				chunkOffsets[trakType][i] = DSJUtils.readInt(trakAtom, pos);
				pos += 4;
			}
			DSJUtils.logln(6, "1 st chunk at "+chunkOffsets[trakType][0]);
		}
		
		/**
		 * Stops at the first size that is zero or above 1000000, returning -1 with the table only
		 * partly filled; maxSampleLength keeps the largest size across both tracks.
		 */
		final private int parseStsz(int trakType, byte[] trakAtom, int offset, int numSS) {
			checkEntries(numSS, 4, trakAtom, offset);
			sampleSizes[trakType] = new int[numSS];
			int pos = offset;
			for(int i = 0; i < numSS; i++)	{
				sampleSizes[trakType][i] = DSJUtils.readInt(trakAtom, pos);
				if(sampleSizes[trakType][i] == 0 || sampleSizes[trakType][i] > 1000000) {
					DSJUtils.logln(3, "error reading size table: "+sampleSizes[trakType][i]);
					return -1;
				}
				
				maxSampleLength = Math.max(maxSampleLength, sampleSizes[trakType][i]);
				pos += 4;
			}
			return numSS;
		}

		/**
		 * Entries are 12 bytes each: duration, media time and a fixed-point rate.
		 */
		final private void parseElst(int trakType, byte[] trakAtom, int offset, int numEdits) {
			checkEntries(numEdits, 12, trakAtom, offset);
			editLists[trakType] = new EditListEntry[numEdits];
			int pos = offset;
			for(int i = 0; i < numEdits; i++) {
				editLists[trakType][i] = new EditListEntry(DSJUtils.readInt(trakAtom, pos), DSJUtils.readInt(trakAtom, pos+4), DSJUtils.fromFix(DSJUtils.readInt(trakAtom, pos+8)));
				DSJUtils.logln(6, editLists[trakType][i].toString());
				pos += 12;
			}
		}

		/**
		 * Multiplies as long so a huge count cannot overflow: 100 entries of 8 bytes need 800
		 * bytes, and an array of 500 with offset 100 leaves 400, so that throws.
		 */
		private void checkEntries(int count, int entrySize, byte[] atom, int offset) {
			if(count < 0 || offset < 0 || (long)count*entrySize > atom.length-offset)
				throw new DSJException("MPEG4Source: invalid table entry count "+count, DSJException.E_UNSUPPORTED);
		}

		/**
		 * The limit is the Content-Length over HTTP or the file length in file mode; an unknown or
		 * zero limit leaves only the sign and int-range checks.
		 */
		private void checkAtomSize(long size) {
			long limit = contentLength;
			if(fileMode) {
				try { limit = fileReader.length(); } catch(IOException ex) { }
			}
			if(size < 0 || size > Integer.MAX_VALUE || (limit > 0 && size > limit))
				throw new DSJException("MPEG4Source: invalid atom size "+size, DSJException.E_UNSUPPORTED);
		}
	}
	
	/**
	 * Runs on its own thread per track: it waits up to two seconds for createGraph to set graph
	 * and creates a graph with flags 0 if none appears. It then inserts a compressed source filter
	 * for the type, adds it to pendingFilters and raises builtTracks, which createGraph polls.
	 */
	private void createSourceFilterAsync(final DSMediaType type) {
		Runnable creator = new Runnable() {
			public final void run() {
				long start = System.currentTimeMillis();
				while(graph == null && System.currentTimeMillis()-start < 2000) { //wait for createGraph
					try {
						Thread.sleep(100);
					} catch(Exception ex) { }
				}
				if(graph == null) graph = DSGraph.createFilterGraph(0, null);
				DSJUtils.logln(3, "creating source filter for: "+type.toString());
				CompressedJavaSource filter = graph.insertCompressedSourceFilter(2, type, source);
				pendingFilters.add(filter);
				builtTracks++;
			}
		};
		new Thread(creator).start();
	}
	
	/**
	 * Gives placeholder tables to each track the file does not have: the video row is skipped when
	 * video exists, and the loop returns at the audio row when audio exists, so with neither track
	 * both rows are filled.
	 */
	private void setDefaultTables() {
		for (int i = 0; i < 2; i++) {
			if (i == 0 && hasVideo) {
				continue;
			} else if (i == 1 && hasAudio) {
				return;
			}
			chunkOffsets[i] = new int[] { Integer.MAX_VALUE };
			sampleSizes[i] = new int[] { 0 };
			sampleToChunk[i] = new SampleToChunkEntry[] { new SampleToChunkEntry(0, 0, 0) };
			syncSamples[i] = new int[] { -1 };
			timeToSample[i] = new TimeToSampleEntry[] { new TimeToSampleEntry(0,0) };
		}
	}
	
	/**
	 * Maps a seek time to a sample and chunk for each track. Each row holds the sample number, the
	 * resuming chunk offset, and for video the next and previous sync samples. As side effects it
	 * sets videoSampleNr and audioSampleNr back to the chunk's first sample and points chunkState
	 * at that chunk. Returns null if any step throws.
	 */
	private int[][] buildSampleTable(int seekTo) {
			try {
				int[][] retVal = new int[2][4]; //0: sampleNr, 1: fileOffset, 2: next sync smpl., 3: last sync smpl.
				
				int dur = 0,
					chunkNr = 0,
					sPC = 0,
					iChunk = 0,
					totalSamples = 0;
				
				for(int i = 0; i < timeToSample.length; i++) { //(video and) audio trak
					dur = 0;
					totalSamples = 0;
					for(int j = 0; j < timeToSample[i].length; j++) { //TTS list
						// A sample lasts 1000/(timescale/duration) ms, truncated: timescale 600
						// and duration 24 give 40 ms, and 44100 with 1024 give 23.
						dur += (int)(timeToSample[i][j].sampleCount*(1000f/(timeScales[i]/(float)timeToSample[i][j].sampleDuration))); //in ms
						totalSamples += timeToSample[i][j].sampleCount;
						// In the run that crosses the target, steps back and counts one sample at
						// a time: at 40 ms per sample a 10000 ms target stops at sample 250. A
						// target beyond all runs leaves the sample at 0.
						if(dur > seekTo) { //target in section
							dur -= (int)(timeToSample[i][j].sampleCount*(1000f/(timeScales[i]/(float)timeToSample[i][j].sampleDuration))); //in ms
							totalSamples -= timeToSample[i][j].sampleCount;
							for(int k = 0; k < timeToSample[i][j].sampleCount; k++) {
								dur += (int)(1000f/(timeScales[i]/(float)timeToSample[i][j].sampleDuration));
								totalSamples++;
								if(dur >= seekTo) {
									retVal[i][0]=totalSamples;
									if(i == 0) videoSampleNr = totalSamples; else audioSampleNr = totalSamples;
									j = timeToSample[i].length;
									break;
								}
							}
						}
					}
				}
	
				DSJUtils.logln(6, "samples for time: "+retVal[0][0]+" "+retVal[1][0]);
				
				for(int i = 0; i < sampleToChunk.length; i++) { //determine chunk and offsets
					// A track without tables contributes its placeholder offset and no chunk
					// state.
					if((i == 0 && !hasVideo) || (i == 1 && !hasAudio)) {
						retVal[i][1] = chunkOffsets[i][0];
						continue;
					}
					chunkNr = 0;
					totalSamples = 0;
					sPC = 0;
					iChunk = 0;
					boolean done = false;
					// Adds whole stsc runs until one passes the target sample, then backs off one
					// chunk at a time to the chunk that holds it; sPC is the sample's position
					// within that chunk.
					for(int j = 0; j < sampleToChunk[i].length-1; j++) {
						totalSamples += (sampleToChunk[i][j+1].firstChunk-sampleToChunk[i][j].firstChunk)*sampleToChunk[i][j].samplesPerChunk;
						chunkNr += sampleToChunk[i][j+1].firstChunk-sampleToChunk[i][j].firstChunk;
	
						if(totalSamples > retVal[i][0]) {
							iChunk = sampleToChunk[i][j+1].firstChunk-sampleToChunk[i][j].firstChunk;
							while(totalSamples > retVal[i][0])	{
								totalSamples -= sampleToChunk[i][j].samplesPerChunk;
								iChunk -= 1;
								chunkNr -= 1;
							}
							sPC = (retVal[i][0])%sampleToChunk[i][j].samplesPerChunk;
							chunkState[i][0] = j;
							chunkState[i][1] = iChunk;
							DSJUtils.logln(6, i+"  chunk for time: abs.chunk: "+chunkNr+" "+j+"  inChunkCnt "+iChunk+"  sampleNum: "+sPC);
							done = true;
							break;
						}
					}
					
					// The target lies in the last, open-ended stsc row. With a single row of 10
					// samples per chunk, sample 253 is in chunk 25 at position 3, so the counter
					// moves back to 250.
					if(totalSamples < retVal[i][0] && !done) {
						if(sampleToChunk[i].length == 1) {
							iChunk = retVal[i][0]/sampleToChunk[i][0].samplesPerChunk;
							DSJUtils.logln(6, i+"  chunk for time: "+0+"  inChunkCnt "+iChunk+"  sampleNum: "+(retVal[i][0])%sampleToChunk[i][0].samplesPerChunk);
							sPC = (retVal[i][0])%sampleToChunk[i][0].samplesPerChunk;
							chunkNr = retVal[i][0]/sampleToChunk[i][0].samplesPerChunk;
							chunkState[i][0] = 0;
						} else if(sampleToChunk[i].length == 2) {
	
							if(retVal[i][0] < (sampleToChunk[i][1].firstChunk-sampleToChunk[i][0].firstChunk)*sampleToChunk[i][0].samplesPerChunk) {
								iChunk = retVal[i][0]/sampleToChunk[i][0].samplesPerChunk;
								DSJUtils.logln(6, i+"  chunk for time: "+0+"  inChunkCnt "+iChunk+"  sampleNum: "+(retVal[i][0])%sampleToChunk[i][0].samplesPerChunk);
								sPC = (retVal[i][0])%sampleToChunk[i][0].samplesPerChunk;
								chunkNr = retVal[i][0]/sampleToChunk[i][0].samplesPerChunk;
								chunkState[i][0] = 0;
							} else {
								// Samples past the first row's run are split over the second row:
								// rows at chunk 1 with 5 samples and chunk 4 with 3 samples put
								// sample 20 at rest 5, chunk 3+1 = 4, position 2.
								int rem = (sampleToChunk[i][1].firstChunk
										-sampleToChunk[i][0].firstChunk)
										*sampleToChunk[i][0].samplesPerChunk,
									rest = retVal[i][0]-rem;
								
								chunkNr = (sampleToChunk[i][1].firstChunk-sampleToChunk[i][0].firstChunk)+rest/sampleToChunk[i][1].samplesPerChunk;
								sPC = rest%sampleToChunk[i][1].samplesPerChunk;
						
								iChunk = (rest)/sampleToChunk[i][1].samplesPerChunk;							
								DSJUtils.logln(6, i+"  chunk for time: "+1+"  inChunkCnt "+iChunk+"  sampleNum: "+(rest)%sampleToChunk[i][1].samplesPerChunk);
								chunkState[i][0] = 1;
							}
						}
						chunkState[i][1] = iChunk;
					}
	
					int os = chunkOffsets[i][chunkNr];
					
					if(i == 0) {
						// Reading resumes at the chunk start, so the counter steps back to the
						// chunk's first sample.
						videoSampleNr -= sPC;
						DSJUtils.logln(6, "video, chunk offset: "+os+" "+chunkOffsets[i][chunkNr+1]+" "+videoSampleNr);
					} else {
						audioSampleNr -= sPC;
						DSJUtils.logln(6, "audio, chunk offset: "+os+" "+chunkOffsets[i][chunkNr+1]+" "+audioSampleNr);
					}
					
					retVal[i][1] = os;
	
					if(i == 0) {
						// The first sync sample above the target is the next keyframe, and the
						// entry before it is the previous one.
						for(int k = 0; k < syncSamples[i].length; k++) {
							if(syncSamples[i][k] > retVal[i][0]) {
								retVal[i][2] = syncSamples[i][k];
								retVal[i][3] = syncSamples[i][k-1];
								break;
							}
						}		
						DSJUtils.logln(6, i+" sampleNr.: "+retVal[i][0]+" fileOffset: "+retVal[i][1]+" next sync sample: "+retVal[i][2]+" prev. sync sample: "+retVal[i][3]);
					} else {
						DSJUtils.logln(6, i+" sampleNr.: "+retVal[i][0]+" fileOffset: "+retVal[i][1]);
					}
				}
	
				return retVal;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}	
	
	/**
	 * File mode counts as buffered everywhere; otherwise true if any one filter holds data past
	 * the target time.
	 */
	private boolean isBufferedBeyond(int targetTime) {
		if(fileMode) return true;
		
		for(int i = 0; i < filters.length; i++) {
			if(filters[i].getMaxBufferedTime() > targetTime) return true;
		}
		return false;
	}
}
