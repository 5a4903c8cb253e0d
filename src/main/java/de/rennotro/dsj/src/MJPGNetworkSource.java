package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads an mjpg format stream over an http connection and feeds the frames into a filter graph.
 */
public class MJPGNetworkSource extends NetworkSource {
	//mjpg frame end string
	private String boundary = "--myboundary";
	
	//size of actual frame data (vs. frame buffer)
	private int dataSize;
	//flag for running state
	private boolean running;
	/**
	 * Stays false until the first frame-rate update; until then samples are flagged 4 rather than
	 * 1.
	 */
	private boolean keyFrameSeen;
	//frame number + frame time sum
	private int frameCount;
	/**
	 * Running timestamp handed to each sample. It stays 0 until an average interval is known.
	 */
	private int accumulatedDelay;
	//current frame rate
	private float frameRate = 2;
	//average time between frames
	private float averageFrameInterval = -1;
	//dimension of mjpeg stream
	private int width = -1, height = -1;
	//store for frame times
	private int[] frameTimes = new int[10];
	/**
	 * Time of the previous boundary, used to measure the gap between frames in ms.
	 */
	private long lastFrameTime;
	private CompressedJavaSource compressedSource;
	/**
	 * -1 while no frame start has been found for the frame being collected.
	 */
	private int boundaryPos = -1;
	//expected length of the next frame, as announced by its content length line
	private int expectedLength;
	
	//http !
	private HttpURLConnection connection; 
	
	private DSGraph graph;
	private int retryCount;
	private long waitedMillis = 0;
	
	//
	//PUBLIC 
	//
	
	//for connections without authentication
	public MJPGNetworkSource(String url, PropertyChangeListener pcl) throws Exception {
		this.pcl = pcl;
		path = url;
		
		connect(url, null);
	}
	
	//for connections with basic authentication
	public MJPGNetworkSource(String url, String user, String pass, PropertyChangeListener pcl) throws Exception {
		if(user == null || pass == null) throw new DSJException("Error, null username or password", DSJException.E_UNKNOWN);
		
		this.pcl = pcl;
		path = url;
		
		connect(url, user+":"+pass);
	}
	
	//
	//PRIVATE 
	//
	
	private void connect(String url, String auth) throws Exception{
		sendEvent(SS_CONNECT);
		

		sourceType = 4;
		//connection to mjpg stream
		URL mjpgURL;
		mjpgURL = new java.net.URL(url);
		DSJUtils.logln(2, "opening: "+mjpgURL);
		
		//connect to host
		connection = (HttpURLConnection) mjpgURL.openConnection();
		if (connection == null) throw new DSJException("URLConnection, failed to open: "+url, 1);
		
		//for authorized connections: encode authorization and prepare to read input
		if(auth != null) {
			connection.setDoInput(true);
			connection.setRequestProperty("Authorization", "Basic " + new String(DSJUtils.base64encode(auth.getBytes())));
			// Without auth, the connection is opened implicitly by getResponseCode below.
			connection.connect();
		}
		
		if(DSEnvironment.getDebugLevel() > 3) {
			//print all header fields
			Map<String, List<String>> hm = connection.getHeaderFields();
			// Fields are read by index; the status line at index 0 has no key.
			for(int i = 0; i < hm.size(); i++) 
				DSJUtils.logln(connection.getHeaderFieldKey(i)+": "+connection.getHeaderField(i));
		}
		

		
		//read timeout for the connection
		connection.setReadTimeout(TIMEOUT);
		if (connection.getResponseCode() != 200) 
			throw new DSJException("Http connection failure: "+connection.getResponseCode()+" "+connection.getResponseMessage(), 1);
		if (connection.getContentType() == null) throw new DSJException("URLConnection, content type is null", 1);
		if (
			(connection.getContentType()).toLowerCase().indexOf("multipart/x-mixed-replace") == -1 &&
			(connection.getContentType()).toLowerCase().indexOf("image/jpeg") == -1
		) {
			//exception if index is not for mjpg but axis camera...
			if(url.indexOf("view/index") != -1 && retryCount++ <= 2) {
				if(retryCount == 1) {
					String s = url.substring(0, url.indexOf("view"));
					s += "axis-cgi/mjpg/video.cgi";
					connect(s, auth);
					return;
				} else if(retryCount == 2) {
					String s = url.substring(0, url.indexOf("view"));
					s += "mjpg/video.mjpg";
					connect(s, auth);
					return;
				}
				return;
			}
			
			throw new Exception("MJPGNetworkSource: unsupported content type: "+connection.getContentType());
		}	
		
		/* retrieve boundary */
		if (connection.getContentType().toLowerCase().indexOf("boundary") > 0) {
			try {
				boundary = connection.getContentType().substring(connection.getContentType().toLowerCase().indexOf("boundary=") + 9);
			} catch (Exception e) {}
			/* remove surrounding quotes */
			if (boundary.indexOf("\"") != -1) {
				try {
					// Assumes the quotes are the first and last characters.
					boundary = boundary.substring(1, boundary.length() - 1);
				}  catch (Exception e) {}
			}
		}

		InputStream inputStream = null;
		
		/* retrieve input stream */
		try {
			inputStream = connection.getInputStream();
		} catch (Exception e) {
			throw new DSJException("URLConnection, cant open stream: "+e.toString(), 1);
		}
		if (inputStream == null) throw new DSJException("URLConnection, cant open stream", 1);

		
		sendEvent(SS_CONNECTED);
		//start reading the http-stream ...
		new Thread(new FrameReader(inputStream, boundary)).start(); 
		
		//this is where we wait for the stream to reveal dimension and frame rate...

		while(width < 0 && height < 0 && waitedMillis < TIMEOUT/2) {
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {}
			waitedMillis += 1000;
		}
		
		if(width > 0 && height > 0) {
			// waitedMillis keeps counting from the first loop, so both loops together wait at most
			// TIMEOUT for an interval of at most 1000 ms (at least 1 fps).
			while((averageFrameInterval < 0 || averageFrameInterval > 1000) && waitedMillis < TIMEOUT) {
				try {
					Thread.currentThread().sleep(1000);
				} catch (InterruptedException e) {}
				waitedMillis += 1000;
			}
		} else {
			// Clearing running stops the reader thread started above.
			running = false;
			throw new Exception("MJPGNetworkSource: could not read format");
		}

		if(waitedMillis >= TIMEOUT) {
			running = false;
			throw new Exception("MJPGNetworkSource: connection-timeout "+TIMEOUT);
		}
	}

	
	public void closeSource(boolean emergency) {
		// A no-op when the source is not running, so repeated calls are harmless.
		if(!running) return;
		
		try {
			// Cleared before disconnecting so the reader loop ends and the resulting closed-stream
			// errors stay quiet.
			running = false;
			connection.disconnect();
			compressedSource.shutDown(true);
			
			DSJUtils.logln(2, "MJPEGNetworkSource - closed");
			sendEvent(SS_CLOSED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DSGraph createGraph(int mediaType) {
		return createGraph(mediaType, null, null);
	}

	public DSGraph createGraph(int mediaType, DSFilterInfo codec, DSFilterInfo exportFilter) {
		// Uses width, height, frameRate and dataSize measured during connect, so call it only
		// after the constructor returned.
		graph = DSGraph.createFilterGraph(mediaType, pcl);
		
		if(codec != null && !codec.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(codec) == null) postEvent(-12, 12);
		}
		
		if(exportFilter != null && !exportFilter.getName().equalsIgnoreCase("none")) {
			if(graph.addFilterToGraph(exportFilter) == null) postEvent(-12, 12);
		}
		
		//set the media type of the input stream to mjpeg
		
		DSMediaType outMt = new DSMediaType(0, DSJUtils.subTypeFromFCC("MJPG"), 0);
		// Rates below 2 fps are raised, e.g. a measured 0.5 becomes 2.
		if(frameRate < 2) frameRate = 2;
		outMt.configureVideoType(width, height, 24, frameRate);
		// Twice the first frame's size, e.g. 30000 bytes gives a 60000 byte sample size.
		outMt.setDataSize(dataSize<<1);
		
		//insert the compressed source filter that receives the frames
		compressedSource = graph.insertCompressedSourceFilter(2, outMt, this);
		filters = new CompressedJavaSource[]{compressedSource};
		
		//finalize graph
		graph.setupComplete();
		sendEvent(SS_SETUP);
		return graph;
	}
	
	//
	//INNER CLASS
	//
	
	/**
	 * frame reading thread
	 *
	 */ 
	private final class FrameReader extends Thread  {
		//frame buffer for mjpg-data
		private byte[] outData = new byte[80000];
		//reference to http-stream
		private InputStream inStream;
		/**
		 * Number of bytes of the current frame held in outData.
		 */
		private int inLength;
		private byte[] result = new byte[8192];
		private byte[] boundaryArray;
		
		private FrameReader(InputStream inStream, String boundary) {
			this.inStream = inStream;
			
			// Set on the calling thread, so running is already true before the thread starts.
			running = true;
			boundaryArray = boundary.getBytes();
		}
		
		public final void run() {
			int availableBytes = 0, readPos = 0;
			
			//skip any possible additional header data? 
			try {
				// Drops what is already buffered; reading then aligns on the next boundary.
				inStream.skip(inStream.available());  
			} catch (Exception e) {
				e.printStackTrace();
			}

			lastFrameTime = System.currentTimeMillis();
			
			// Once read returns -1 the inner loop stays finished; this loop then only idles once a
			// second until running is cleared.
			while(running) {
				//read stream 
				while(availableBytes != -1 && running) {
					try {
						// Reads no more than available(), capped at 8192, so the call does not
						// block; 0 bytes leads to the 20 ms sleep.
						availableBytes = inStream.read(result, 0, inStream.available() > result.length ? result.length : inStream.available());
						if (availableBytes > 0) {
							// Everything before the boundary belongs to the frame being collected.
							readPos = indexOf(result, availableBytes);
							if(readPos != -1) {
								if(readPos > 0) {
									//if there is a boundary in the read data, finish the picture
									System.arraycopy(result, 0, outData, inLength, readPos);
									inLength += readPos;  
								}
								
								//[1] find out dimension and stream info 
								
								if(width < 0 && height < 0) {
									int[] dim = findFrameDimensions(outData);
									if(dim != null) {
										// The SOF marker stores height before width, so dim[1] is
										// the width.
										width = dim[1];
										height = dim[0];
										// EOI marker position plus its 2 bytes plus 4 spare.
										dataSize = findEndCode(0, outData)+6; //extra 6 bytes for safety...
										if(outData.length < dataSize) outData = new byte[dataSize+16384];
										sendEvent(SS_FORMAT_READ);
										
										DSJUtils.logln(2, "JPEG frame: ");
										int p = findStartCode(outData, inLength);
										
										//header length
										DSJUtils.logln(2, "  headerlength: " + findHuffmanTable(outData));
										//data length
										DSJUtils.logln(2, "  frame length: " + inLength);
										//start code
										DSJUtils.logln(2, "  start code at: " + p);     
										//end code
										DSJUtils.logln(2, "  end code at: " + findEndCode(0, outData));     
										//dimension
										if((dim = findFrameDimensions(outData)) != null) {
											DSJUtils.logln(2, "  Dimension: " + dim[1] + " * " + dim[0]);
										}
										//comment
										try {
											DSJUtils.logln(2, readComment(outData));
										} catch (NullPointerException npe) {}

									}
								}
								
								//clock time between frames, frame rate, image size and frame count
								frameTimes[frameCount++] = (int) (System.currentTimeMillis()-lastFrameTime);
								//update fps info after a full set of frames, or half a set for slow streams
								if(frameCount == (frameTimes[0] < 200 ? frameTimes.length : frameTimes.length/2)) updateFrameRate();
								
								lastFrameTime = System.currentTimeMillis();

								// Compound assignment truncates, e.g. an interval of 66.7 adds 66
								// each frame.
								if(averageFrameInterval > 0) accumulatedDelay += averageFrameInterval;
								
								if(compressedSource != null && compressedSource.getGraph() != null && inLength > 0) {
									compressedSource.putSample(new JSampleBuffer(outData, 0, inLength, accumulatedDelay, vSeqNumber++, -1, keyFrameSeen ? 1 : 4));
									boundaryPos = -1;
								} 
								
								//find out where buffered frame data ends and where the next content length line starts
								boundaryPos = findStartCode(result, readPos, availableBytes);
								if(boundaryPos < 0) boundaryPos = findHeaderEnd(result, readPos, availableBytes);
								// No frame start in this chunk; the chunk is dropped and the next
								// one searches from 0.
								if(boundaryPos < 0) {inLength = 0; continue;}
								
								//get expected length of the next frame
								try {
									// e.g. "--myboundary\r\nContent-Length: 33353\r\n\r\n" gives
									// 33353; -1 leaves the buffer size as it is.
									expectedLength = parseContentLength(new String(result, readPos, boundaryPos-readPos));
									
									//resize outData if necessary
									if(expectedLength > outData.length) {
										outData = new byte[expectedLength+16384];
										DSJUtils.logln(6, "resizing outData, expected length "+expectedLength);
									}
								} catch (Exception e) {
								} 
								

								//copy based on boundary pos!
								try {
									// The rest of the chunk begins the next frame.
									System.arraycopy(result, boundaryPos, outData, 0, availableBytes-boundaryPos);
									inLength = availableBytes-boundaryPos;
								} catch (Exception e) {
									inLength = 0;
									continue;
								}
								
							} else {
								// No boundary in this chunk: look for a frame start first, else
								// append.
								if(boundaryPos < 0) {
									boundaryPos = findStartCode(result, availableBytes);
									if(boundaryPos >= 0) {
										try {
											expectedLength = parseContentLength(new String(result, 0, boundaryPos));
											
											//resize outData if neccessary
											if(expectedLength > outData.length) {
												outData = new byte[expectedLength+16384];
												DSJUtils.logln(6, "resizing outData, expected length "+expectedLength);
											}
										} catch (Exception e) {
										} 
										System.arraycopy(result, boundaryPos, outData, 0, availableBytes-boundaryPos);
										inLength = availableBytes-boundaryPos;
									}
								} else {
									try {
										// Grows to twice the needed size, e.g. 70000 + 8192 bytes
										// gives 156384.
										if(inLength + availableBytes > outData.length) outData = Arrays.copyOf(outData, (inLength + availableBytes)<<1);
										System.arraycopy(result, 0, outData, inLength, availableBytes);
										inLength += availableBytes;
									} catch (Exception e) {
									}
								} 
							}
						}
						else { 
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) { }
						}
					} catch(ArrayIndexOutOfBoundsException aiob) {
						/* this may happen when the inLength index gets larger than the outData.length */ 
						DSJUtils.logln(6, "resizing outData");
						// Doubles the buffer; the chunk that overflowed is lost.
						outData = new byte[outData.length<<1];
					} catch (Exception e) {
						// Closed-socket and closed-stream errors are expected after closeSource.
						if (e.toString().toLowerCase().indexOf("socket closed") < 0 && e.toString().toLowerCase().indexOf("stream closed") < 0) e.printStackTrace();
					}
				}

				if(running) {
					DSJUtils.logln(2, "MJPGNetworkSource - read eof");
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}			
		}
		
		
		//
		//PRIVATE
		//
		
		private void updateFrameRate() {
			// The divisor follows the same rule as the trigger: 5 values when the first gap is 200
			// ms or more, else 10. e.g. 10 gaps summing 1000 ms give 100 ms, i.e. 10 fps.
			int total = 0, c = (frameTimes[0] >= 200 ? frameTimes.length/2 : frameTimes.length); //consider max frameTimes.length/2 values for brief calculation
			for(int i = 0; i < c; i++) total += frameTimes[i];
			averageFrameInterval = total/(float) c;
			frameRate = 1000/averageFrameInterval;
			keyFrameSeen = true;
			frameCount = 0;
		}
		
		/* returns start position of the first boundary or -1 when none is found */
		private int indexOf(byte buffer[], int bufLen) {
			// A boundary matches only when it lies wholly inside one chunk.
			for (int i = 0; i < bufLen - boundaryArray.length; i++) {
				if (buffer[i] == boundaryArray[0]) {
					boolean needle_matches = true;
					for (int j = i; j < i + boundaryArray.length; j++) {
						if (buffer[j] != boundaryArray[j - i]) {
							needle_matches = false;
							break;
						}
					}
					if (needle_matches) return i;
				}
			}
			return -1;
		}
		
		private static int findStartCode(byte[] bytes, int length) {
			return findStartCode(bytes, 0, length);
		}

		/**
		 * Looks for the JPEG start marker FF D8 in [from, length-1).
		 */
		private static int findStartCode(byte[] bytes, int from, int length) {
			for(int i = from; i < length - 1; i++) {
				if(bytes[i] == (byte)0xff && bytes[i+1] == (byte)0xd8) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Finds the FF C4 marker; used only for logging.
		 */
		private static int findHuffmanTable(byte[] bytes) {
			for(int i = 0; i < bytes.length-1; i++) {
				if(bytes[i] == (byte)0xff && bytes[i+1] == (byte)0xc4) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Finds the FF D9 end marker, scanning from index 0 of the whole buffer.
		 */
		private static int findEndCode(int offset, byte[] bytes) {
			for(int i = 0; i < bytes.length-1; i++) {
				if(bytes[i] == (byte)0xff && bytes[i+1] == (byte)0xd9) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Returns the index just past the first CR LF CR LF, or -1.
		 */
		private static int findHeaderEnd(byte[] bytes, int posStart, int posEnd) {						
			for (int i = posStart; i < posEnd - 4; i++) { 
				if (bytes[i] == 0x0d 
						&& bytes[i + 1] == 0x0a 
						&& bytes[i + 2] == 0x0d 
						&& bytes[i + 3] == 0x0a)
					return i + 4;
			}
			return -1;
		}
		
		/**
		 * Returns {height, width} from the first FF C0 or FF C2 marker, or null.
		 */
		private static int[] findFrameDimensions(byte[] outData) {
			//from the SOF marker on:   5-6: height
			//							7-8: width
			for(int i = 0; i < outData.length-10; i++) {
				if((outData[i] == (byte)0xff && outData[i+1] == (byte)0xc0) ||
					(outData[i] == (byte)0xff && outData[i+1] == (byte)0xc2)) {
					return new int[]{(outData[i+5]& 0xff)<<8 | (outData[i+6] & 0xff), (outData[i+7]& 0xff)<<8 | (outData[i+8] & 0xff)};
				}
			}
			return null;
		}
		
		private static String readComment(byte[] outData) {
			//looks for a COM marker and returns a string of its announced length
			for(int i = 0; i < outData.length-1; i++) {
				if(outData[i] == (byte)0xff && outData[i+1] == (byte)0xfe) {
					byte[] comm = new byte[(outData[i+2]& 0xff)<<8 | (outData[i+3] & 0xff)];
					return new String(comm);
				}					
			}	
			return null;
		}
	}
}
