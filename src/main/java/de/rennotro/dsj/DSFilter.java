package de.rennotro.dsj;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.util.Vector;

/**
 * Processing/rendering unit.
 * Instances supply the basic functionality of getting and setting of parameters
 * and connecting in- with output pins between graph elements.
 *
 * @see       de.rennotro.dsj.DSMediaType
 */

public class DSFilter  {
	DSFiltergraph myGraph;

	long graphPointer = -1, filterPointer = -1;

	DSFilterInfo filterInfo;

	DSPin[] pins;
	private String[] pinNames;
	int[] pinIndices;

	private int propPageResult;
	private int propPageCount;
	private boolean propPagesLoaded, propPagesChecked, propPageShown;

	String clsid;

	/**
	 * Pin direction constants: OUTPUT
	 */
	public static final int PINDIR_OUTPUT = 0;

	/**
	 * Pin direction constants: INPUT
	 */
	public static final int PINDIR_INPUT = 1;

	DSFilter() {

	}


	DSFilter(DSFiltergraph g, String name) {
		super();
		this.filterInfo = new DSFilterInfo(name, null);
		graphPointer = g.getHandle();
		myGraph = g;
	}

	DSFilter(DSFiltergraph g, String name, String clsid, long filterPointer) {
		super();
		this.filterInfo = new DSFilterInfo(name, clsid);
		this.clsid = clsid;
		this.filterPointer = filterPointer;

		graphPointer = g.getHandle();
		myGraph = g;
	}


	DSFilter(DSFiltergraph g, DSFilterInfo i) {
		super();
		filterInfo = i;
		graphPointer = g.getHandle();
		myGraph = g;
	}


	DSFilter(String name, String clsid, long graphPointer) {
		super();
		filterInfo = new DSFilterInfo(name, clsid);
		this.clsid = clsid;
		this.graphPointer = graphPointer;
		myGraph = DSEnvironment.getGraph(graphPointer);
	}


	DSFiltergraph getGraph() {
		if (myGraph == null) myGraph = DSEnvironment.getGraph(graphPointer);
		return myGraph;
	}

	public DSFilterInfo getFilterInfo() {
		if (!filterInfo.resolved && myGraph != null) {
			filterInfo.CLSID = clsid;
			filterInfo.resolveWith(myGraph.getHandle(), getID());
		}
		return filterInfo;
	}


	/**
	 * Get filter's name.
	 *
	 * @return    name
	 */
	public String getName() {
		try {
			return filterInfo.getName();
		} catch (Exception e) {
			return "unknown";
		}
	}


	/**
	 * Get filter's unique ClassID.
	 *
	 * @return
	 */
	public String getCLSID() {
		if (clsid == null) clsid = nativeGetCLSIDforFilterInGraph(graphPointer, filterPointer, getName());

		return clsid;
	}


	/**
	 * Saves the filter's state to a file.
	 * If <code>fileName</code> is <code>null</code>, the filter's name followed by ".stg" is used.
	 *
	 * @param fileName
	 */
	public void saveFilterState(String fileName) {
		if (fileName == null) fileName = getName() + ".stg";
		if (fileName.indexOf("file://") != -1) fileName = fileName.substring(8, fileName.length());

		fileName =  fileName.trim();

		try {
			// Parent directories are created on a best-effort basis. A bare file name has no
			// parent, so the resulting exception is ignored.
			if (!new File(fileName).getParentFile().exists()) new File(fileName).getParentFile().mkdirs();
		} catch (Exception e) {

		}

		final int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), fileName, 1);

		// Any non-zero result throws here, while loadFilterState only throws on negative results.
		if (result != 0) {
			String errString = DSJException.hresultToHexString(result);
			// 80004002 is the COM E_NOINTERFACE code, meaning the filter does not expose
			// IPersistStream.
			if (errString.equalsIgnoreCase("80004002")) throw new DSJException( getName() + " - IPersistStream not available", result);
			throw new DSJException( "Can't save filter state: " + DSJException.hresultToHexString(result), result);
		}
	}


	/**
	 * Returns the filter's state as read back from a temporary storage file.
	 *
	 * @return    filter state data
	 */
	public byte[] getFilterState() {

		// The random suffix gives each call its own temporary storage file name in the directory
		// from DSEnvironment property 11.
		int rand = (int)(Math.random() * 100000);

		int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), DSEnvironment.getProperty(11) + rand + ".stg", 1);

		if (result == 0) {
			return DSEnvironment.readStorageStream(DSEnvironment.getProperty(11) + rand + ".stg", "dsj_FilterState");
		}

		String errString = DSJException.hresultToHexString(result);
		if (errString.equalsIgnoreCase("80004002")) throw new DSJException( getName() + " - IPersistStream not available", result);
		throw new DSJException( "Can't get filter state: " + DSJException.hresultToHexString(result), result);
	}


	/**
	 * Load filter state from a file previously saved with <code>saveFilterState(String fileName)</code>.
	 *
	 * @param fileName
	 */
	public void loadFilterState(String fileName) {
		final int result = nativePersistState(graphPointer, filterPointer, filterInfo.getName(), fileName, 0);

		// Only negative HRESULTs fail here, so positive success codes are accepted.
		if (result < 0) {
			String errString = DSJException.hresultToHexString(result);
			if (errString.equalsIgnoreCase("80004002")) throw new DSJException( "IPersistStream not available", result);
			throw new DSJException( "Can't load filter state", result);
		}
	}


	/**
	 * Connects a specified downstream output pin of this filter with a specified downstream input pin of another filter.
	 *
	 * @param out     downstream output pin of this filter
	 * @param in      downstream input pin of the other filter to connect with
	 * @return        <code>true</code> if the connection was made successfully
	 * @throws DSJException
	 *
	 * @see #disconnect(DSPin)
	 */

	public boolean connectDownstream(DSPin out, DSPin in, boolean explicit) {
		int result;
		// A negative result is a failing HRESULT and always throws, so the returned boolean is
		// only ever true.
		if ((result = connectDownstreamPin(graphPointer, filterInfo.getName(), filterPointer,  out.getName(), -1,
										in.getFilter().getName(), in.getFilter().filterPointer, in.getName(), explicit)) < 0)
				throw new DSJException(getFilterInfo().getName() + ": cant connect downstream " + DSJException.hresultToHexString(result), DSJException.E_CANT_CONNECT);

		// The downstream filter's pin cache and info caches are dropped so its next getPins()
		// reflects the new connection.
		in.getFilter().pins = null;
		in.getFilter().filterInfo.clearCaches();

		return result >= 0;
	}


	/**
	 * Disconnects a pin.
	 *
	 * @param pin
	 * @throws DSJException
	 * @see #getPin(String)
	 * @see #connectDownstream(de.rennotro.dsj.DSFilter.DSPin, de.rennotro.dsj.DSFilter.DSPin, boolean)
	 */
	public void disconnect(DSPin pin) {
		int res;
		if ((res = disconnectPin(graphPointer, getFilterInfo().getName(),  pin.getName())) < 0)
			throw new DSJException("Failed to disconnect " + DSJException.hresultToHexString(res), res);
	}


	/**
	 * Returns all pins associated with this filter instance.
	 *
	 * @return      array of pins this filter supplies
	 */
	public DSPin[] getPins() {
		if (pins == null) {
			// Pins are built once and cached. The cache is cleared when this filter becomes the
			// target of connectDownstream.
			pins = new DSPin[getFilterInfo().fetchPins(graphPointer, getID()).length];

			for (int i = 0; i < pins.length; i++) pins[i] = new DSPin(this, filterInfo.fetchPins(graphPointer, getID())[i]);
		}

		return pins;
	}


	/**
	 * Get a DSPin by name.
	 *
	 * @param name   name of pin to get.
	 * @return      returns the matching pin or <code>null</code>
	 * @see         #getPins()
	 * @see         #getPin(int, int)
	 */
	public DSPin getPin(String name) {
		// getPins() runs first in the loop condition, so the pins field is filled before it is
		// indexed.
		for (int i = 0; i < getPins().length; i++) if (pins[i].getPinInfo().getName().equals(name)) return pins[i];

		return null;
	}


	/**
	 * Returns all pins of <code>this</code> filter that serve as destination node(s) for a connection.
	 *
	 * @return pins with media direction <code>INPUT</code>
	 * @throws DSJException
	 */
	public DSPin[] getInputs() {

		// The upstream pin list is fetched again for every element, and no result is cached, so
		// each call returns new DSPin objects.
		DSPin[] inputs = new DSPin[getFilterInfo().fetchUpstreamPins(graphPointer, getID()).length];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = new DSPin(this, getFilterInfo().fetchUpstreamPins(graphPointer, getID())[i]);
		}

		return inputs;
	}

	/**
	 * Returns all pins of <code>this</code> filter that serve as source nodes for a connection.
	 *
	 * @return pins with media direction <code>OUTPUT</code>
	 * @throws DSJException
	 */
	public DSPin[] getOutputs() {

		DSPin[] outputs = new DSPin[getFilterInfo().fetchDownstreamPins(graphPointer, getID()).length];
		for (int i = 0; i < outputs.length; i++) {
			outputs[i] = new DSPin(this, getFilterInfo().fetchDownstreamPins(graphPointer, getID())[i]);
		}

		return outputs;
	}

	/**
	 * Get a pin for a specified media direction at a specified index.
	 *
	 * @param direction     media direction of pin (input or output)
	 * @param index         index of pin in the collection of pins having media direction <code>direction</code>
	 * @return              the DSPin object
	 * @see #getPins()
	 * @see #getPin(String)
	 */
	public DSPin getPin(int direction, int index) {
		int cnt = 0;
		for (int i = 0; i < getPins().length; i++) {
			if (getPins()[i].getDirection() == direction) {
				if (cnt == index) return getPins()[i];
				cnt++;
			}
		}
		return null;
	}


	/**
	 * Searches this filter's set of pins for a pin of the indicated direction and (optionally) major format.
	 *
	 * @param direction       direction of pin to search
	 * @param majorFormatType major type of the pin's first format, -1 matches any
	 * @param connected       indicates whether the wanted pin should be/not be connected
	 * @param index           index among the matching pins, negative values return the first match
	 * @return                the DSPin object
	 *
	 * @see #getPin(int, int)
	 * @see #getPin(String)
	 * @see #getPins()
	 * @see DSMediaType
	 */
	public DSPin getPin(int direction, int majorFormatType, boolean connected, int index) {
		// cnt starts at -1 so the first match is pre-incremented to 0 and compared with index.
		int cnt = -1;

		DSPin[] pins = (direction == PINDIR_OUTPUT)? getOutputs():getInputs();

		for (int i = 0; i < pins.length; i++) {

			// Pins without formats only match when majorFormatType is -1. Otherwise only the first
			// format's major type is compared.
			if ( pins[i].getPinInfo().getFormats().length != 0 || majorFormatType == -1) {
				if ( majorFormatType == -1 || pins[i].getPinInfo().getFormats()[0].getMajorType() == majorFormatType) {
					DSPin connTo = (pins[i].connectedTo());
					// Keeps connected pins when connected is true and unconnected pins when it is
					// false.
					if ( (connTo != null || !connected) && (connTo == null || connected) ) {
						if (index < 0) return pins[i];
						if (++cnt == index) return pins[i];
					}
				}
			}

		}
		return null;
	}


	/**
	 * Set a named parameter value for this filter.
	 * <p>
	 * Supported parameter names are "src" (new source, stops an active graph first)
	 * and "data" (value given as hex string).
	 *
	 * @param name      parameter name
	 * @param value     new parameter value as string
	 */
	public void setParameter(String name, String value) {

		int result = 0;
		if (name.equalsIgnoreCase("src")) {
			// An active graph is stopped before the source is swapped.
			if (myGraph.getActive()) myGraph.stop();
			result = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, name,
													(name.equalsIgnoreCase("src"))?DSGraph.resolveFilePath(filterInfo.getName(), value):value, new byte[1]);
			// A result above 100 that differs from the current pointer is taken as a new filter
			// pointer returned for the replaced source. Small positive values and negative
			// HRESULTs leave the pointer and name unchanged.
			if ( result > 100&& result != filterPointer ) {
				filterPointer = result;
				filterInfo.name = value;
				// After a source change the position is reset to 0, except on an empty graph.
				if (!myGraph.isEmptyGraph()) myGraph.setTimeValue(0);
			}
		} else if (name.equalsIgnoreCase("data")) {
			result = DSFiltergraph.setFilterParameter(graphPointer, filterInfo.getName(), filterPointer, name, "none",
																				DSJUtils.byteArrayFromHexString(value));
		}

		if (result < 0) throw new DSJException("DSFilter: setParameter failed: " + DSJException.hresultToHexString(result), result);
	}

	/**
	 * Connect output pin to downstream filter using Intelligent Connect.
	 *
	 * @param out            output pin to be connected
	 * @return true if the connection was successfully established
	 * @see                  #getPin(int, int)
	 */
	public boolean renderPin(DSPin out) {
		int res;
		if (out.getDirection() != PINDIR_OUTPUT)
			throw new DSJException("renderPin(" + out + "): not a downstream pin", DSJException.E_WRONG_PINDIR);

		if ((res = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer,  out.getName(), false)) < 0)
				throw new DSJException("failed to render pin: " + out + ", " + DSJException.hresultToHexString(res), res);
		// Only S_OK counts as success. A positive success code returns false without throwing.
		return res == 0;
	}

	/**
	 * Connect output pin to downstream filter using Intelligent Connect.
	 *
	 * @param out       output pin to be connected
	 * @return true if the connection was successfully established
	 * 
	 * @see             #getPin(int, int)
	 */
	public boolean renderEx(DSPin out) {
		int res;
		if (out.getDirection() != PINDIR_OUTPUT) throw new DSJException("renderPin(" + out + "): not a downstream pin", DSJException.E_WRONG_PINDIR);

		if ((res = nativeRenderPin(graphPointer, filterInfo.getName(), filterPointer,  out.getName(), true)) < 0)
																throw new DSJException("failed to render pin: " + out + ", " + DSJException.hresultToHexString(res), res);
		return res == 0;
	}


	/**
	 * Queries the filter's property pages once and caches the titles and indices of the non-empty ones.
	 */
	private boolean loadPropPages() {
		// Runs the native query only once per filter. propPagesChecked is set even when no pages
		// exist, so a filter without pages is not queried again.
		if (!propPagesLoaded && !propPagesChecked) {
			propPageCount = embedFilterPropertyPage(graphPointer, getID(), null, null, 0, -1);
			propPagesLoaded = propPageCount > 0;
			if (propPagesLoaded) {
				Vector pn = new Vector();
				embedFilterPropertyPage(graphPointer, getID(), null, pn, -2, -1);
				int cnt = 0;
				// Counts only the titles that are not "empty". An exception here means pn holds
				// fewer entries than the native count, and those missing entries are skipped.
				for (int i = 0; i < propPageCount; i++) try {
					if ( !pn.get(i).toString().equalsIgnoreCase("empty")) cnt++;
				} catch (Exception e) {

				}
				// pinNames and pinIndices hold page titles and native page indices, not pins.
				// Entry k maps the k-th non-empty page to its position in the native list, and
				// later calls index pinIndices with that k.
				pinNames = new String[cnt];
				pinIndices = new int[cnt];
				// From here on, propPageCount is the number of non-empty pages, not the native
				// total.
				propPageCount = cnt;
				cnt = 0;
				for (int i = 0; i < pn.size(); i++) {
					if ( !pn.get(i).toString().equalsIgnoreCase("empty")) {
						pinNames[cnt] = pn.get(i).toString();
						pinIndices[cnt] = i;
						cnt++;
					}
				}
			}
			propPagesChecked = true;
		}

		return propPagesLoaded;
	}


	/**
	 * Show an overlay dialog containing filter property pages.
	 */
	public void showPropertiesDialog() {
		// Filters whose name contains "dsj_" get no property pages; the same check appears in the
		// other property page methods.
		if (getName().indexOf("dsj_") >= 0) return;
		showFilterPropertyPage(graphPointer, filterInfo.getName(), filterPointer);
	}


	/**
	 * Paint a filter property page on top of a window.
	 *
	 * @param window              host window
	 * @param topLeft             position of the page
	 * @param pageNum             index of the page
	 * @return                    <code>true</code> if the page is shown
	 */
	public boolean embedPropertiesPage(final Window window, final Point topLeft, final int pageNum) {
		if (getName().indexOf("dsj_") >= 0) return false;
		// Only one embedded page may be shown at a time; closePropPage clears the flag.
		if (!loadPropPages() || propPageShown) return false;

		propPageResult = 0;

		try {
			Runnable r = new Runnable() {
				public final void run() {
					// JAWT is loaded lazily from the running JRE's bin directory before the first
					// embed on this graph.
					if (getGraph().jawtInited == false) {
						final String jawt = System.getProperty("java.home") + "\\bin\\jawt.dll";
						getGraph().initJAWT(jawt);
					}
					// The request packs the page into one int: native page index plus one in bits
					// 24 and up, x in bits 12 to 23, y in the low 12 bits. For example, index 2 at
					// (5, 7) gives (3 << 24) | (5 << 12) | 7. Coordinates above 4095 spill into
					// the neighbouring field.
					propPageResult = embedFilterPropertyPage(graphPointer, getID(), window, null, ((pinIndices[pageNum] + 1) << 24) | ((topLeft.x << 12) | topLeft.y), -1);
				}
			};
			Thread t = new Thread(r);
			t.start();
		} catch (Exception e) {
			propPageShown = false;
		}

		//wait briefly for the page thread to report a result
		int count = 0;
		// Polls at most 10 times at 10 ms, so the caller waits about 100 ms for the page thread;
		// if the thread has not written a result by then, propPageResult stays 0 and the page
		// counts as shown.
		while (propPageResult == 0 && count++ < 10) try {Thread.currentThread().sleep(10);} catch (Exception e) {}

		if (propPageResult < 0) {
			throw new DSJException("can't show page: " + DSJException.hresultToHexString(propPageResult), propPageResult);
		}

		propPageShown = propPageResult == 0;

		if (propPageShown) try {
			DSEnvironment.getGraph(graphPointer).updatePropPages(1, 0, this);
		} catch (Exception e) {

		}

		return propPageShown;
	}

	/**
	 * Number of property pages for this filter.
	 *
	 * @return          number of non-empty property pages
	 */
	public int getPropPageCount() {
		if (!loadPropPages()) return 0;
		else return propPageCount;
	}


	/**
	 * Get titles of the filter's property pages.
	 *
	 * @return          Array of property page titles or <code>null</code>
	 */
	public String[] getPropPageTitles() {
		return (getName().indexOf("dsj_") >= 0 || !loadPropPages())? null : pinNames;
	}


	/**
	 * Get propPage size as x and y dimension.
	 *
	 * @param id     ID of page to retrieve size from.
	 * @return          dimension as two-element array [x, y]
	 */
	public int[] getPropPageSize(int id) {
		if (getName().indexOf("dsj_") >= 0 || !loadPropPages()) return null;

		// Asks for a page size with the native page index shifted left one and the low bit set.
		// The reply packs width into bits 12 to 23 and height into the low 12 bits, so 0x0C8190
		// decodes to [200, 400].
		int sz = embedFilterPropertyPage(graphPointer, getID(), null, null, (pinIndices[id] << 1) | 1, -1);
		return new int[] { (sz >> 12) & 0xFFF, sz & 0xFFF };
	}


	/**
	 * Move embedded property page settings onto the filter.
	 */
	public void applyPropPageSettings() {
		if (getName().indexOf("dsj_") >= 0 || !loadPropPages()) return;
		if (propPageShown) embedFilterPropertyPage(graphPointer, getID(), null, null, -3, -1);
	}


	/**
	 * Hides and removes property pages shown with <code>embedPropertiesPage()</code>.
	 */
	public void closePropPage() {
		// Does nothing unless a page is currently shown, and skips the close notification in that
		// case.
		if (propPageShown && loadPropPages()) embedFilterPropertyPage(graphPointer, getID(), null, null, -1, -1);
		else return;
		try {
			DSEnvironment.getGraph(graphPointer).updatePropPages(-1, 0, this);
		} catch (Exception e) {

		}
		propPageShown = false;
	}


	/**
	 * Dumps filter/pin/connection information.
	 */
	public void dumpConnections() {
		if (getName().indexOf("dsj_Sink") >= 0) return;
		// For categories 7 and 0 the filter is looked up by path instead of by name, matching
		// getID().
		dumpFilterInGraph(graphPointer, (getFilterInfo().category == 7 ||
										getFilterInfo().category == 0) ?
										getFilterInfo().getPath() : getName(), filterPointer);
	}


	/**
	 * Returns name of the represented filter.
	 *
	 * @return
	 */
	public String toString() {
		return getName();
	}


	/**
	 * Returns the DirectShow (filter object) ID of the represented filter.
	 *
	 * @return
	 */
	public long getID() {
		// The pointer is resolved lazily and cached. A negative value means not yet known.
		if (filterPointer < 0)
			filterPointer = (filterInfo.category == 7 || filterInfo.category == 0) ?
									nativeGetFilterPointer(graphPointer, filterInfo.getPath()) :
									nativeGetFilterPointer(graphPointer, getName());
		return filterPointer;
	}


	//***************** native calls ************************

	native long nativeGetFilterPointer(long graphPointer, String filterName);

	native int connectDownstreamPin(long graphPointer, String outFilterName, long outFilterPointer, String outPinName, int chkTypes,
									String inFilterName, long inFilterPointer, String inPinName, boolean chck);

	native int disconnectPin(long graphPointer, String filtername, String name);

	native int nativeRenderPin(long graphPointer, String filtername, long filterPointer, String name, boolean chck);

	native boolean showFilterPropertyPage(long graphPointer, String filtername, long filterPointer);

	native int embedFilterPropertyPage(long graphPointer, long filterPointer, Component host, Vector propPageTitles, int request,
									   int filterType);

	native void dumpFilterInGraph(long graphPointer, String filtername, long filterPointer);

	native int nativeSetOutputFormat(long graphPointer, String filtername, String pinname, int preferredType, int[] params);

	native int nativeGetCapabilities(long graphPointer, String filtername, String pinname, int[] params);

	native int nativePersistState(long graphPointer, long filterPointer, String filtername, String path, int save);

	native int getConnectedTo(long graphPointer, String filtername, String pinname, int direction, Vector connVec);

	native int nativeGetConnectionMediaType(long graphPointer, String filtername, long filterPointer, String pinname, int direction, Vector connVec);

	native String nativeGetCLSIDforFilterInGraph(long graphPointer, long filterPointer, String name);


	//***************** inner classes ************************

	/**
	 * Filter pin relation class.
	 * Instances represent pins of filters and allow for the querying and setting of PIN-related
	 * parameters.
	 */
	public class DSPin {

		private final DSFilter owner;

		private DSFilterInfo.DSPinInfo pinInfo;
		private DSFilter filter;

		DSPin(DSFilter f, DSFilterInfo.DSPinInfo pinInfo) {
			super();

			owner = DSFilter.this;
			filter = f;
			this.pinInfo = pinInfo;
			// Called for its side effect when the pin is created; the returned format is not used.
			this.pinInfo.getFilter().getPreferredFormat();

		}

		/**
		 * Get pin info.
		 * @return
		 */
		public DSFilterInfo.DSPinInfo getPinInfo() {
			return pinInfo;
		}


		/**
		 * Get media direction of pin (input or output).
		 *
		 * @return  <code>DSFilter.PINDIR_INPUT</code> or <code>DSFilter.PINDIR_OUTPUT</code>
		 */
		public int getDirection() {
			return pinInfo.getDirection();
		}


		/**
		 * Get name of the pin (as supplied by the filter itself)
		 *
		 * @return
		 */
		public String getName() {
			return pinInfo.getName();
		}


		/**
		 * Index position of pin in filter's collection of input and output pins.
		 *
		 * @return
		 */
		public int getIndex() {
			if (getDirection() == PINDIR_INPUT)  {
				DSPin[] inputs = filter.getInputs();
				for (int i = 0; i < inputs.length; i++) {
					// Pins are matched by their toString() text ignoring case, so two pins with
					// the same name and direction on one filter both resolve to the first index.
					// Returns -1 if no pin matches.
					if (inputs[i].toString().equalsIgnoreCase(this.toString())) return i;
				}
			} else if (getDirection() == PINDIR_OUTPUT)  {
				DSPin[] outputs = filter.getOutputs();
				for (int i = 0; i < outputs.length; i++) {
					if (outputs[i].toString().equalsIgnoreCase(this.toString())) return i;
				}
			}

			return -1;
		}


		/**
		 * Filter this pin belongs to
		 *
		 * @return
		 */
		public DSFilter getFilter() {
			return filter;
		}

		/**
		 * Pin name followed by associated filter name and direction, e.g. "Input, on Line21 Decoder, dir.: 1".
		 *
		 */
		public String toString() {
			return getName() + ", on " + getFilter().getName() + ", dir.: " + getDirection();
		}


		/**
		 * Liefert entweder den Pin mit dem die Variable <code>this</code> verbunden ist oder <code>null</code>
		 * wenn der Pin nicht verbunden ist.
		 */
		public DSPin connectedTo() {
			Vector connVec = new Vector();
			String fname = filter.getName();

			// Capture devices are addressed by device path, and names containing "dsj_Sink" by
			// "Grabber", when calling into native code.
			if (getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) fname = getFilter().getFilterInfo().getPath();
			if (fname.indexOf("dsj_Sink") >= 0) fname = "Grabber";

			int result = owner.getConnectedTo(filter.graphPointer, fname, getName(), getDirection(), connVec);
			if (result >= 0) {
				//create new filters on the fly
				try {
					// connVec holds the peer pin name at 0, the peer filter name at 2 and the peer
					// filter pointer at 3. A known filter is reused; otherwise a wrapper is
					// created and registered with the graph. Any parse failure returns null.
					long filterPointer = new Long(connVec.get(3).toString()).longValue();
					DSFilter inf = filter.getGraph().lookupFilter(filterPointer);
					if (inf != null) return inf.getPin(connVec.get(0).toString());
					else {
						inf = new DSFilter(filter.getGraph(), connVec.get(2).toString());
						inf.filterPointer = filterPointer;
						filter.getGraph().cacheFilter(inf);
						return inf.getPin(connVec.get(0).toString());
					}
				} catch (Exception e) {

				}
			}
			return null;
		}




		/**
		 * Returns the actual connection mediatype.
		 *
		 * @return   the connection mediatype
		 * @throws DSJException
		 * @see DSMediaType
		 */
		public DSMediaType getConnectionMediaType() {
			Vector connVec = new Vector();
			String fname = filter.getName();

			if ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) fname = getFilter().getFilterInfo().getPath();
			if ( fname.indexOf("dsj_Sink") >= 0) fname = "Grabber";

			final int ok;
			if ( (ok = owner.nativeGetConnectionMediaType(filter.graphPointer, fname, getFilter().filterPointer, getName(), getDirection(), connVec) ) < 0) {
				throw new DSJException("Can't get connection mediatype: " + DSJException.hresultToHexString(ok), ok);
			}

			DSMediaType mType = null;
			try {
				// Entry 0 is a comma-separated triple of integers for the DSMediaType constructor
				// and entry 1 is the format block. On any parse failure null is returned and no
				// type is added to the pin info.
				String[] ident = connVec.get(0).toString().split(",");
				mType = new DSMediaType( Integer.parseInt(ident[0].trim()), Integer.parseInt(ident[1].trim()), Integer.parseInt(ident[2].trim()) );
				mType.setFormatBlock( (byte[])connVec.get(1) );
				getPinInfo().addMediaType(mType);
			} catch (Exception e) {

			}

			return mType;

		}

		public int[] getFormatCaps() {
			// caps[0] carries the pin index and caps[1] a preferred format into the native call,
			// which fills the 26-entry array in place.
			int[] caps = new int[26];
			caps[0] = getIndex();
			if ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice)
				caps[1] = ((DSCapture.CaptureDevice)getFilter()).getPreferredFormat2();

			if ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) {
				owner.nativeGetCapabilities(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), caps);
			} else {
				owner.nativeGetCapabilities(getFilter().graphPointer, getFilter().getName(), getName(), caps);
			}

			// marker value: only the first ten entries are valid
			if ( caps[0] == 1935963489) {
				int[] trunc = new int[10];
				System.arraycopy(caps, 0, trunc, 0, 10);
				return trunc;
			} else {
				return caps;
			}


		}

		final int[] getCapabilityRange(int id) {
			int[] range = new int[4];
			int[] caps = new int[26];
			caps[0] = getIndex();
			if ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) {
				caps[1] = ((DSCapture.CaptureDevice)getFilter()).getPreferredFormat2();
			} else if (getFilter().getName().equalsIgnoreCase("HDV_Device")) {
				caps[1] = 1;
			}

			int result = ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) ?
							owner.nativeGetCapabilities(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), caps) :
							owner.nativeGetCapabilities(getFilter().graphPointer, getFilter().getName(), getName(), caps);

			switch(id) {
				case 0:
					// On failure the frame rate range defaults to 0 to 30.
					if (result < 0) return new int[] {0, 30};
					// frame durations in 100 ns units, converted to frames per second
					if (caps[22] != 0) range[1] = (int)(1000f/(caps[22]/10000f));
					if (caps[23] != 0) range[0] = (int)(1000f/(caps[23]/10000f));
				break;

				case 1:
					range[0] = caps[4];
					range[1] = caps[5];
					range[2] = caps[6];
					range[3] = caps[7];
				break;

				case 2:
					range[0] = caps[8];
					range[1] = caps[9];
					range[2] = caps[10];
					range[3] = caps[11];
				break;

				// Id 12 reads caps[7] and caps[8], which overlap the fields used by ids 1 and 2.
				// Unknown ids return all zeros.
				case 12:
					range[0] = caps[7];
					range[1] = caps[8];
				break;

				default:
				break;
			}

			return range;
		}

		final int setOutputFormat(int id, int[] params) {
			return ( getFilter() instanceof de.rennotro.dsj.DSCapture.CaptureDevice) ?
							owner.nativeSetOutputFormat(getFilter().graphPointer, getFilter().getFilterInfo().getPath(), getName(), id, params) :
							owner.nativeSetOutputFormat(getFilter().graphPointer, getFilter().getName(), getName(), id, params);
		}
	}


}
