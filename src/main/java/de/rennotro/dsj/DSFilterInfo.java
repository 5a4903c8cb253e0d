package de.rennotro.dsj;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
* Holds information about a filter - filter name and CLSID or path - and its pin setup.<br/>
* Pins and formats are fetched from the system when they are first requested or through {@link #resolve()}.<br/>
* <br/>
* Filters from unregistered DLLs carry names of the form &lt;file name&gt;^&lt;path to DLL&gt;, see {@link #filterInfoForDll(String, String)}.<br/>
* <br/>
* <code>DSFilterInfo</code>s can be retrieved from {@link de.rennotro.dsj.DSEnvironment#getFilters(int) DSEnvironment.getFilters()} in varying categories or composed
* through the static factory methods of this class.
*/
public class DSFilterInfo implements Comparable{
	
	/**
	 * Type of a null filter, as returned by {@link #doNotRender()}.
	 */
	public static final int DO_NOT_USE = -1;
	
	/**
	 * Capture category: video.
	 */
	public static final int CAPTURE_VIDEO = 0;
	
	/**
	 * Capture category: audio.
	 */
	public static final int CAPTURE_AUDIO = 1;
	
	/**
	 * Capture category: MPEG.
	 */
	public static final int CAPTURE_MPEG = 2;
	
	/**
	 * Capture category: DV.
	 */
	public static final int CAPTURE_DV = 3;	
	
	public static final int IAMVideoCompression = 0;
	public static final int QUALITY = 1;
	public static final int CRUNCH = 2;
	public static final int KEYFRAME = 4;
	public static final int BFRAME = 8;
	
	public static final int SHOW_USER_DIALOG = -2;
	
	public static final int SHOW_DLG_SAVE = -4;
	
	
	public boolean isDescriptive;
	boolean resolved;
	private boolean changed;
	private boolean available = true;
	
	String path = "none";
	String name = "none";
	String CLSID = "none";
	String subGUID = "none";
	String preferredPin = "none";
	int type = 254;
	int preferredFormat = -1;
	int wmProfileFlags = 0;
	int category = -1;
	
	private int[] codecCaps = {-1, -1, -1, -1, -1, -1, -1, -1};
	
	int[] pinFormatMap = {1};
	

	private Vector pins;
	private DSPinInfo[] cachedPins;
	private DSPinInfo[] cachedDownstreamPins;
	private DSPinInfo[] cachedUpstreamPins;
	
	private DSCrossBarInfo crossBarInfo;
	private DSTVTunerInfo tvTunerInfo;
	
	/**
	 * Attempts to match the passed name against the DSFilterInfos of the filters available in the system.
	 * @param name filter name - as reported by {@link #getName()}
	 * @return the matching DSFilterInfo
	 * @throws DSJException if no matching filter can be found
	 */
	public static DSFilterInfo filterInfoForName(String name) {
		
		try{
			// The dump filter is matched before any enumeration and gets a fresh info each call.
			if(name.equalsIgnoreCase("dsj_Dump"))
				return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			
			DSFilterInfo[] av = DSEnvironment.getFilters(4);
			for(int i = 0; i < av.length; i++){
				if(av[i].getName().equalsIgnoreCase(name)){
					return av[i];
				}
			}
		
			// Category 4 was searched first and is skipped here with 9, 10, 11 and 19; names are
			// trimmed only in this second pass.
			for(int i = 0; i < DSEnvironment.getFilterCategories().length; i++){
				if(i == 4 || i == 9 || i == 10 || i == 11 || i == 19) continue;
				av = DSEnvironment.getFilters(i);
				for(int j = 0; j < av.length; j++){
					if(av[j].getName().trim().equalsIgnoreCase(name)){
						return av[j];
					}
				}
			}
		}catch(Exception e){}
		
		throw new DSJException("filterInfoForName: " + name + ", no such filter", DSJException.E_FILTER_NOT_FOUND);
	}
	
	/**
	 * Returns a null filter info.
	 * @return a <code>DSFilterInfo</code> of type {@link #DO_NOT_USE}
	 */
	public static DSFilterInfo doNotRender(){
		return new DSFilterInfo(DO_NOT_USE);
	}
	
	DSFilterInfo(){}
	
	DSFilterInfo(int i){ this.type = i;}
	
	public DSFilterInfo(String name, String CLSID){
		try{
			this.name = DSJUtils.cleanString(name);
		}catch(Exception e){}
		try{
			this.CLSID = DSJUtils.cleanString(CLSID);
		}catch(Exception e){
			this.CLSID = "CLSID unknown";
		}
	}
	
	DSFilterInfo(String name, String path, int category){
		try{
			this.name = DSJUtils.cleanString(name);
		}catch(Exception e){}
		try{
			this.path = DSJUtils.cleanString(path);
		}catch(Exception e){}
		this.category = category;
		// Category 7 maps to type 0, every other category to type 1.
		type = (category == 7) ? 0 : 1;
	}
	
	/**
	 * Performs a lookup against filters in the actual system for a DSFilterInfo with a matching CLSID.<br/>
	 * @param CLSID CLSID of the filter
	 * @return the matching DSFilterInfo
	 * @throws DSJException if no matching filter can be found
	 */
	public static DSFilterInfo filterInfoForCLSID(String CLSID) {
		
		try{
			try{
				// Braces are added only when missing, so "ABC" becomes "{ABC}".
				if(CLSID.indexOf("{") < 0) CLSID = "{" + CLSID.trim();
				if(CLSID.indexOf("}") < 0) CLSID = CLSID.trim() + "}";
			}catch(Exception nf){}
			if(CLSID.trim().equalsIgnoreCase("{1209BB63-E9D1-4f03-AC25-426367DEB524}"))
				return new DSFilterInfo("dsj_Dump", "{1209BB63-E9D1-4f03-AC25-426367DEB524}");
			
			DSFilterInfo[] av = DSEnvironment.getFilters(4);
			for(int i = 0; i < av.length; i++)
				if(av[i].getCLSID().equalsIgnoreCase(CLSID.trim()))
					return av[i];
		
			for(int i = 0; i < DSEnvironment.getFilterCategories().length; i++){
				if(i == 4 || i == 9 || i == 10 || i == 11 || i == 19) continue;
				av = DSEnvironment.getFilters(i);
				for(int j = 0; j < av.length; j++)
					if(av[j].getCLSID().equalsIgnoreCase(CLSID.trim()))
						return av[j];
			}
		}catch(Exception e){}
		
		throw new DSJException("filterInfoForCLSID: " + CLSID + ", no such filter", DSJException.E_FILTER_NOT_FOUND);
	}
	
	/**
	 * Creates a null filter info that carries the absolute path of the given file.
	 * @param fileName filename/path of the file
	 * @return DSFilterInfo for the file passed
	 */
	public static DSFilterInfo createFileInfo(String fileName){
		DSFilterInfo dsfi = DSFilterInfo.doNotRender();
		File f;
		try{
			f= new File(fileName);
			fileName = f.getAbsolutePath();
		}catch(Exception e){}
		
		dsfi.setPath(fileName);
		dsfi.setCategory(4);
		return dsfi;
	}
	
	/**
	 * Creates a filterInfo from a profile file.
	 * @param f file object pointing to a profile.
	 * @return DSFilterInfo containing profile data as path or null if the file could not be read
	 */
	public static DSFilterInfo filterInfoForProfile(File f){
		DSFilterInfo fi = new DSFilterInfo();
		StringBuffer s = new StringBuffer();
		try{
			FileInputStream fis = new FileInputStream(f.getAbsoluteFile());
		   	int i, j = -1;
		   	byte b = 0;
		   	// keep printable characters only and collapse runs of blanks
		   	while((i = fis.read()) >= 0){
		   		// Only bytes 32..125 are kept and repeated spaces collapse to one; byte 126 is
		   		// dropped too.
		   		if((i >= 32 && i < 126) && !(i == 32 && j == 32)){
		   			b = (byte)i;
		   			s.append(new String(new byte[]{b}));
		   			j = i;
		   		}
		   	}
		   	fi.setPath(new String(s.toString()));
			fis.close();
			s.setLength(0);
		}catch(Exception e){
			// A read failure returns null rather than throwing; the stream is not closed in that
			// case.
			return null;
		}
		fi.setName("WMProfile");
		return fi;
	}
	
	/**
	 * Creates a DSFilterInfo from the given profile path.
	 * @param profile profile data or path
	 * @return the DSFilterInfo object describing the profile
	 */
	public static DSFilterInfo filterInfoForProfile(String profile) {
		DSFilterInfo fi = new DSFilterInfo();
		fi.setName("WMProfile");
		fi.setPath(profile);
		return fi;
	}
	
	/**
	 * Creates a DSFilterInfo for a system profile.
	 * @param profileIndex index of profile from 0 to 27
	 * @return DSFilterInfo containing profile data
	 * @throws DSJException if profileIndex is not a value from 0 to 27;
	 */
	public static DSFilterInfo filterInfoForSystemProfile(int profileIndex) { 
		// Only the index is stored as the path; it is valid from 0 to 27 inclusive.
		if (profileIndex < 0 || profileIndex > 27) throw new DSJException("Invalid profile index: " + profileIndex, DSJException.E_UNSUPPORTED);
		DSFilterInfo fi = new DSFilterInfo();
		fi.setName("WMProfile");
		fi.setPath(String.valueOf(profileIndex));
		return fi;
	}
	
	/**
	 * Creates a DSFilterInfo based on data available from a "codecState" file.<br/>
	 * @param filterName name of the filter
	 * @param codecState file holding codec state
	 * @return a DSFilterInfo object that can be used to set up an encoding chain
	 * @throws DSJException if the file does not exist or no such filter exists in the current environment.
	 */
	public static DSFilterInfo filterInfoForCodecState(String filterName, File codecState) {
		
		if(!codecState.exists())
			throw new DSJException("Codecstate - file not found: " + codecState.getAbsolutePath(), DSJException.E_FILE_NOT_FOUND);
		
		DSFilterInfo dsi = null;
		
		DSFilterInfo[][] av = DSEnvironment.getEncoders();
		// Row 0 of the encoder table is searched before row 1; filterInfoForName is the last
		// fallback and throws instead of returning null.
		for(int i = 0; i < av[0].length; i++){
			if(av[0][i].getName().equalsIgnoreCase(filterName)){
				dsi = av[0][i];
				break;
			}
		}
		
		if(dsi == null){
			for(int i = 0; i < av[1].length; i++){
				if(av[1][i].getName().equalsIgnoreCase(filterName)){
					dsi = av[1][i];
					break;
				}
			}
		}
		
		if(dsi == null) {
			dsi = filterInfoForName(filterName);
			if(dsi == null)
				throw new DSJException("No such filter: " + filterName, DSJException.E_FILTER_NOT_FOUND);
		}
		
		// The codec state path is appended after "|" so getName and getCLSID still return the
		// plain values. The found info is shared with the environment lists and is modified in
		// place.
		dsi.setName(dsi.getName() + "|" + codecState.getAbsolutePath());
		dsi.setCLSID(dsi.getCLSID() + "|" + codecState.getAbsolutePath());
		
		return dsi;	
	}
	
	/**
	 * Creates a DSFilterInfo based on data from a codecState hex string.<br/>
	 * @param filterName name of the filter or its CLSID in curly braces
	 * @param codecState hex string representation of codec state
	 * @return DSFilterInfo that represents the filter and all its parameters
	 * @throws DSJException in case of errors writing the structured storage representing the hex state
	 */
	public static DSFilterInfo filterInfoForCodecState(String filterName, String codecState) {
		DSFilterInfo dsi = null;
		
		dsi = (filterName.indexOf("{") == 0) ? filterInfoForCLSID(filterName) : filterInfoForName(filterName);
		
		if(dsi == null)
			throw new DSJException("No such filter: " + filterName, DSJException.E_FILTER_NOT_FOUND);
			
		// The state is written to a per-process storage file named after the filter; the native
		// call signals failure with the string "error".
		String path = DSEnvironment.createStructuredStorage(true, "dsj\\" + DSEnvironment.getProcessID() + "\\" + filterName + ".stg", "dsj_FilterState", DSJUtils.byteArrayFromHexString(codecState));
		
		if(path.equalsIgnoreCase("error"))
			throw new DSJException("Can't create storage", DSJException.E_UNKNOWN);
		
		dsi.setName(dsi.getName() + "|" + path);
		dsi.setCLSID(dsi.getCLSID() + "|" + path);
		
		return dsi;
	}
	
	/**
	 * Creates a DSFilterInfo for a DirectShow component in an unregistered DLL.
	 * @param DLLpath full path and filename of the DLL to be used
	 * @param CLSID CLSID of the component
	 * @return DSFilterInfo for the external DirectShow component under given CLSID
	 */
	public static DSFilterInfo filterInfoForDll(String DLLpath, String CLSID) {
		
		// Accepts only drive paths with either slash style, such as "C:\x.dll"; relative paths are
		// rejected.
		if(DLLpath.indexOf(":/") < 0 && DLLpath.indexOf(":\\") < 0)
			throw new DSJException("Not a full path", DSJException.E_INVALID_ARG);
		
		// 36 is the length of a GUID without braces; braces are added when missing.
		if(CLSID == null || CLSID.length() < 36)
			throw new DSJException("Invalid CLSID", DSJException.E_INVALID_ARG);
			
		try{
			DLLpath = DLLpath.replace('/', '\\');
		}catch(Exception e){ e.printStackTrace();}
		
		if(CLSID.indexOf("{") < 0) CLSID = "{" + CLSID + "}";
		// The file name without extension becomes the display name, e.g. "C:\f\my.ax" gives
		// "my^C:\f\my.ax".
		String cn = DLLpath.substring(DLLpath.lastIndexOf("\\")+1);
		if(cn.indexOf(".") != -1) cn = cn.substring(0, cn.lastIndexOf("."));
		return new DSFilterInfo(cn + "^" + DLLpath, CLSID + "^" + DLLpath);
	}
		
	/**
	 * Clears the pin vector so the next fetch resolves again; cachedPins is rebuilt because
	 * changed is true.
	 */
	void changed() { 
		System.out.println("FilterInfo changed: " + getName());
		changed = true; 
		getPinVector().removeAllElements();
		cachedDownstreamPins = null;
		cachedUpstreamPins = null;
	}
	
	
	/**
	 * returns name, CLSID, path, pins and formats of the filter as string
	 */
	public String toString(){
		StringBuffer ret = new StringBuffer();
		
		ret.append(getName());
		
		if(CLSID != null)
			ret.append("  CLSID: " + getCLSID());
			
		if(path != null && !path.equalsIgnoreCase("none"))
			ret.append("\npath: " + getPath());
			
		
		try{
			for(int i = 0; i < pins.size(); i++){
				DSPinInfo pi = (DSPinInfo)pins.get(i);
				
				ret.append("\n     Pin ID:   " + pi.id);
				ret.append("\n     Pin name:      " + pi.name);
				ret.append("\n     Pin type: " +  pi.type + "  direction: " + (pi.direction == DSPinInfo.PINDIR_INPUT ? "in" : "out"));
				ret.append("\n      \t  Formats: ");
				
				DSMediaType dst = null;
				for(int kt = 0; kt < pi.getFormatList().size(); kt++){
					dst = (DSMediaType)pi.getFormatList().get(kt);
				
					if(dst.majorTypeString.equals("Video"))
						ret.append("\n      \t      " +  dst.majorTypeString  + " - " + dst.subTypeString + ", width: " + dst.width + ", height: " + dst.height + ", bitDepth: " + dst.bitDepth);
					else if(dst.majorTypeString.equals("Audio"))
						ret.append("\n      \t      " +  dst.majorTypeString  + " - " + dst.subTypeString + ", ch.: " + dst.numChannels + ", sampleRate: " + dst.sampleRate + ", bits: " + dst.bitDepth + ". kbps: " + dst.getBitRate());
					else
						ret.append("\n      \t        " +  dst.majorTypeString  + " - " + dst.subTypeString);
						
				}
			}
		
			ret.append("\n");
		}catch(Exception pe){}
		
		return ret.toString();
	}
	
	void setType(int type) { this.type = type; }
	/**
	 * The literal string "null" is ignored so the previous path stays; a null argument throws.
	 */
	void setPath(String path) { if(!path.equalsIgnoreCase("null")) this.path = DSJUtils.cleanString(path); }
	void setName(String name) { this.name = name; }
	void setCLSID(String CLSID) { this.CLSID = CLSID; }
	void setCategory(int category) {this.category = category;}
	void setSubGUID(String GUID) {this.subGUID = GUID;}
	void setCompressorCaps(int caps) {
		// Unpacks four bytes, low byte into slot 0. The top byte uses an unsigned shift so a
		// negative caps value still gives 0..255, e.g. 0x81020304 yields {4, 3, 2, 129}.
		codecCaps[ 3 ] = (caps >>> 24);
		codecCaps[ 2 ] = (caps>>16) & 0xFF;
		codecCaps[ 1 ] = (caps>>8) & 0xFF;
		codecCaps[ 0 ] = caps & 0xFF;
	}
	
	/**
	 * Returns the path, or the name if no path has been set.
	 * @return path (dll or file) or name
	 */
	public String getPath(){ 
		if(path.equalsIgnoreCase("none")) return name;
		else return path;
	}
	
	/**
	 * Returns descriptive name of filter.
	 * @return filter name.
	 */
	public String getName() { 
		// Names may carry a suffix after "|" (a codec state path) or "^" (a DLL path); only the
		// part before it is reported. A marker at position 0 is not treated as a separator.
		if(name.indexOf("|") > 0) return name.substring(0, name.indexOf("|"));
		else if(name.indexOf("^") > 0) return name.substring(0, name.indexOf("^"));
		else return name; 
	}
	
	/**
	 * Returns the CLSID of the filter.
	 * @return CLSID
	 */
	public String getCLSID() { 
		// A missing or placeholder CLSID is looked up by name and stored; a failed lookup leaves
		// it as is. Suffixes after "|" or "^" are stripped as in getName.
		if((CLSID == null) || (CLSID.indexOf("none") >= 0) || (CLSID.indexOf("unknown") >= 0))
			try{
				CLSID = filterInfoForName(getName()).CLSID;
			}catch(Exception see){}
		if(CLSID != null && CLSID.indexOf("|") > 0) return CLSID.substring(0, CLSID.indexOf("|"));
		else if(CLSID != null && CLSID.indexOf("^") > 0) return CLSID.substring(0, CLSID.indexOf("^"));
		else return CLSID; 
	}
	
	/**
	 * Returns the sub type GUID of the filter.
	 * @return sub type GUID
	 */
	public String getSubGUID() { return subGUID; }
	
	/**
	 * Returns the type value of this DSFilterInfo
	 * @return the type value
	 */
	public int getType() {return type;}
		
	public boolean isNullInfo() { if(type < 0) return true; else return false;}
	
	void setAvailable(boolean a){available = a;}
	final boolean isAvailable() {return available;}
	
	/**
	 * Sets the preferred format index on all downstream pins.
	 * @param index format index
	 */
	public void setPreferredFormat(int index){
		// A map of length 1 is the initial {1}, meaning closeQuery has not run yet; it is built
		// first so the writes below have slots to land in.
		if((pinFormatMap == null) || (pinFormatMap.length == 1)){ //map has size 1, if filter has not been resolved yet
			closeQuery(true);
		}
		preferredFormat = index;
		try{
			for(int k = 0; k < getDownstreamPins().length; k++){
				// Same slot layout as in DSPinInfo.setPreferredFormat; out-of-range writes are
				// swallowed by the catch, so the index is still stored in preferredFormat.
				pinFormatMap[(k << 1) + 4] = index;
			}
		}catch(Exception e){}
	}
	
	/**
	 * Returns the preferred format index as set through setPreferredFormat(int).
	 * @return current format index 
	 */
	public int getPreferredFormat(){ return preferredFormat;}
	
	
	/**
	 * comparator method; compares filter names.
	 */
	public int compareTo(Object o){
		if(!(o instanceof DSFilterInfo)) return -1;
		DSFilterInfo di = (DSFilterInfo)o;
		
		return getName().compareToIgnoreCase(di.getName());
	}
	
	/**
	 * Retrieves the pins represented by this DSFilterInfo.
	 * This resolves the filter if its pins are not known yet.
	 * @return the pins this DSFilterInfo represents
	 */
	public DSPinInfo[] getPins(){ return fetchPins(-1, -1); }
	
	final DSPinInfo[] fetchPins(long filterID, long graphID){
		// Null infos, unavailable and descriptive filters have no pins; callers get null, not an
		// empty array.
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		int res;
		
		// The array is rebuilt when no copy exists or after changed() or clearCaches(); the pins
		// are resolved only if the vector is empty.
		if((cachedPins == null) || changed){
			if(getPinVector().size() == 0){
				if((res = resolveWith(filterID, graphID)) < 0){
					throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(res), res);
				}
			}
			
			cachedPins = new DSPinInfo[getPinVector().size()];
			getPinVector().toArray(cachedPins);
			
			return cachedPins;
		}else{
			return cachedPins;
		}
	}

	/**
	 * Retrieves the downstream (output) pins represented by this DSFilterInfo.
	 * This resolves the filter if its pins are not known yet.
	 * @return the downstream pins that are represented by this DSFilterInfo
	 */
	public DSPinInfo[] getDownstreamPins(){ return fetchDownstreamPins(-1, -1);}
	
	final DSPinInfo[] fetchDownstreamPins(long filterID, long graphID){
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		int res;
		
		if((getPinVector().size() == 0)){
			if((res = resolveWith(filterID, graphID)) < 0){
				throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(res), res);
			}
		}
		
		// The output and input caches are cleared by changed() and clearCaches(), so they are
		// rebuilt from the pin vector after it was emptied.
		if(cachedDownstreamPins != null) return cachedDownstreamPins;
		int outpin = 0;
		for(int i = 0; i < getPinVector().size(); i++)
			if(((DSPinInfo)getPinVector().get(i)).direction == DSPinInfo.PINDIR_OUTPUT) outpin ++;
				
		
		cachedDownstreamPins = new DSPinInfo[outpin];
		int cnt = 0;
		for(int i = 0; i < getPinVector().size(); i++){
			if(((DSPinInfo)getPinVector().get(i)).direction == DSPinInfo.PINDIR_OUTPUT)
			cachedDownstreamPins[cnt++] = (DSPinInfo)getPinVector().get(i);
		}
			
		return cachedDownstreamPins;
	}
	
	/**
	 * Retrieves the upstream (input) pins represented by this DSFilterInfo.
	 * This resolves the filter if its pins are not known yet.
	 * @return the up pins this DSFilterInfo represents
	 */
	public DSPinInfo[] getUpstreamPins(){ return fetchUpstreamPins(-1, -1);}
	
	final DSPinInfo[] fetchUpstreamPins(long filterID, long graphID){
		if(type == DO_NOT_USE || !available || isDescriptive) return null;
		int res;
		
		if((getPinVector().size() == 0)){
			if((res = resolveWith(filterID, graphID)) < 0){
				throw new DSJException("cant resolve filter " + DSJException.hresultToHexString(res), res);
			}
		}
		
		if(cachedUpstreamPins != null) return cachedUpstreamPins;
		int inpin = 0;
		for(int i = 0; i < getPinVector().size(); i++)
			if(((DSPinInfo)getPinVector().get(i)).direction == DSPinInfo.PINDIR_INPUT) inpin ++;
			
		cachedUpstreamPins = new DSPinInfo[inpin];
		int cnt  = 0;
		for(int i = 0; i < getPinVector().size(); i++){
			if(((DSPinInfo)getPinVector().get(i)).direction == DSPinInfo.PINDIR_INPUT)
			cachedUpstreamPins[cnt++] = (DSPinInfo)getPinVector().get(i);
		}	
		
		return cachedUpstreamPins;
	}
	
	
	/**
	 * retrieves a DSCrossBarInfo object describing the crossbar represented by this DSFilterInfo,
	 * if applicable.
	 * @return the crossbar represented by this DSFilterInfo or null, if not applicable
	 */
	public DSCrossBarInfo getCrossBarInfo(){
		return crossBarInfo;
	}
	
	/**
	 * retrieves a DSTVTunerInfo object describing the analog TV Tuner represented by this DSFilterInfo.
	 * @return the TV tuner represented by this DSFilterInfo or null, if not applicable
	 */
	public DSTVTunerInfo getTVTunerInfo(){
		return tvTunerInfo;
	}
	

	final Vector getPinVector(){
		if(pins == null) pins = new Vector();
		return pins;
	}
	
	final DSPinInfo newPin(){
		return new DSPinInfo(this);
	}
	
	final DSPinInfo addEmptyPin(){
		if(pins == null) pins = new Vector();
		DSPinInfo pi = new DSPinInfo(this);
		pins.add(pi);
		return pi;
	}
	
	final void addPinPair(String in, String out){
		DSPinInfo pi;
		pi = addEmptyPin();
		pi.direction = DSPinInfo.PINDIR_INPUT;
		pi.name = in;
		pi.id = in;
	
		if(out != null){
			pi = addEmptyPin();
			pi.direction = DSPinInfo.PINDIR_OUTPUT;
			pi.name = out;
			pi.id = out;
		}
	}
	
	DSPinInfo addPin(String name, String ID, int dir, int index, int steps){
		DSPinInfo pi = new DSPinInfo(this, name, ID, dir, index, steps);
		getPinVector().add(pi);
		return pi;
	}
	
	DSCrossBarInfo addCrossBar() {
		if(crossBarInfo == null) crossBarInfo = new DSCrossBarInfo();
		
		return crossBarInfo;
	}
	
	final DSTVTunerInfo getOrCreateTVTuner(){
		if(tvTunerInfo == null) tvTunerInfo = new DSTVTunerInfo();
		return tvTunerInfo;
	}
	
	void addTVTuner(int format, int tuningSpace, int countryCode, int minChannel, int maxChannel){
		tvTunerInfo = new DSTVTunerInfo(format, tuningSpace, countryCode, minChannel, maxChannel);
	}
	
	/**
	 * Dropping the vector and every cached array forces a fresh resolve; changed is set so
	 * fetchPins ignores any array it still holds.
	 */
	final void clearCaches(){
		pins = null;
		cachedPins = null;
		cachedDownstreamPins = null;
		cachedUpstreamPins = null;
	
		changed = true;
	}
	
	/**
	 * Attempt to resolve this DSFilterInfo, i.e. to query the filter's pins and formats from the system.<br/>
	 * This may be useful to check the availability of a component on a given system.
	 * @return true if resolution was successfull
	 */
	public boolean resolve(){
		return (resolveWith(-1, -1) == 0) ? true : false;
	}
	
	final int resolveWith(long filterID, long graphID){ 
		int state = 0;
		boolean error = false;
		int res = 0;
		
		try{
			
			// Descriptive infos are never resolved; fetchPins and the other fetch methods return
			// null for them before reaching here.
			if(isDescriptive) return -1; 
			
			DSPinInfo pi = null;
			Vector v = null, qret = new Vector();
			
			// Names holding a drive path such as "C:/..." are passed with CLSID "none" so the
			// native side resolves by name alone.
			if(getName().indexOf(":/") != -1){
				res = resolveFilter(filterID, graphID, getName(), "none", qret);
			}else{
				res = resolveFilter(filterID, graphID, getName(), getCLSID(), qret);
			}
			if(res < 0){ 
				return res;
			}
			
			DSMediaType dst;
			
			// qret is a flat token stream from resolveFilter. "pin" starts a new pin and sets
			// state to 2; each later token advances state by one, so state 3 is the name, 4 the
			// id, 5 the direction, and from 6 upward each token is a format list. "formats" or
			// "mediatypes" switch to state 100, where tokens come in pairs.
			for(int i = 0; i < qret.size(); i++){
				try{
					if( qret.get(i).toString().equals("pin")){
						v = getPinVector();
						state = 2;
						pi = newPin();
						v.add(pi);
						continue;
					}
					
					// A negative state marks a duplicate pin that was dropped; its tokens are
					// skipped until the next "pin" marker.
					if(state < 0) continue;
					
					if(qret.get(i).toString().equals("formats")){
						pi.getFormatList();
						state = 100; 
						continue;
					}
					if(qret.get(i).toString().equals("mediatypes")){
						pi.getFormatList();
						state = 100; 
						continue;
					}
					
					DSPinInfo ti = null;
					switch(state){
						case(2):
							qret.get(i).toString();
							break;
						case(3):
							pi.name = DSJUtils.cleanString(qret.get(i).toString());
							break;
						case(4):
							pi.id = DSJUtils.cleanString(qret.get(i).toString());
							break;
						case(5):
							pi.direction = Integer.valueOf(qret.get(i).toString()).intValue();
						
							// Compares the new pin against every earlier pin except itself (the
							// last element); a match on name, id and direction removes the new
							// one. The case has no break, so it falls into default.
							for(int ti2 = 0; ti2 < v.size()-1; ti2++){
								ti = (DSPinInfo)v.get(ti2);
								if(ti.name.equalsIgnoreCase(pi.name) && ti.id.equalsIgnoreCase(pi.id) && ti.direction == pi.direction){
									v.remove(pi); //removes the latest instance of this pin
									state = -2;
									break;
								}
							}
						
						default: break;
					}
					if(state >= 6 && state < 100 ){
						pi.addFormatFromList(qret.get(i).toString());
					}
					if(state >= 100 ){
						try{
							// i is advanced past the "major,sub,format" triple so the next token,
							// the format block, is read in the same pass; if that token is not a
							// byte array the media type is added without a parsed block.
							String ns = qret.get(i++).toString();
							String[] sa = ns.split(",");
							dst = new DSMediaType(Integer.parseInt(sa[0].trim()), Integer.parseInt(sa[1].trim()), Integer.parseInt(sa[2].trim()));
							try{dst.parseFormatBlock((byte[])qret.get(i));}catch(ClassCastException cce){}
							pi.addMediaType(dst);
						}catch(Exception paite){paite.printStackTrace();}
					}
					// Each handled token moves the state on; after a media type pair this also
					// keeps state at 100 or above.
					state++;
				}catch(Exception sx){}
			}
			// resolved is true only when the native call returned exactly 0; resolve() likewise
			// reports true only for 0, not for other non-negative results.
			resolved = (res == 0);
			changed = false;
		}catch(Exception e){
			error = true;
			e.printStackTrace();
		}
		
		// Any unexpected exception is reported as -1, which the fetch methods turn into a
		// DSJException.
		return (error ? -1 : res);
	}
	
	/* fills v with the pin and format description of the filter, returns a negative value on failure */
	native int resolveFilter(long filterID, long graphID, String filterName, String clsid, Vector v);
	
	void closeQuery(boolean outpinOnly){
		try{
		
			// The full query uses a fixed 16-slot map whose only set entry is the length; no pin
			// indices are assigned in this branch.
			if(!outpinOnly){
				pinFormatMap = new int[16];
				pinFormatMap[0] = 16;
			}else{
				// Sized for one pair per downstream pin plus four header slots; all slots but the
				// length start at -1 so unset pin preferences are recognisable.
				pinFormatMap = new int[(getDownstreamPins().length << 1) + 4];
				pinFormatMap[0] = pinFormatMap.length;
				for(int kt = 1; kt < pinFormatMap.length; kt++) pinFormatMap[kt] = -1;
				
				// Pin indices are renumbered here to match their position in the downstream array,
				// because the map is addressed by index.
				for(int kt = 0; kt < getDownstreamPins().length; kt++)
					getDownstreamPins()[kt].index = kt;
					
				// Flag slot 1 is set only when there is exactly one downstream pin and its type is
				// 2.
				if((getDownstreamPins().length == 1) && (getDownstreamPins()[0].getType() == 2))
					pinFormatMap[1] = 1;
			}
		}catch(DSJException ne){}catch(Exception nd){}
	}
	
	/**
	 * Represents one pin attached to the filter this is a PinInfo of.
	 */
	public class DSPinInfo{
	
		//pin direction
		public static final int PINDIR_OUTPUT = 0;
		public static final int PINDIR_INPUT = 1;
		
		int type;
		int direction;
		private int preferredFormat = 0;
		int index;
		String name;
		String id;
		
		private Vector formatList;
		private DSFilterInfo filter;
		
		private DSMediaType[] formats;
		private DSMediaFormat defaultFormat;
		
		DSPinInfo(DSFilterInfo filter, String name, String id, int dir, int index, int type){
			this.filter = filter;
			this.name = name;
			this.id = id;
			this.direction = dir;
			this.index = index;
			this.type = type;
		}
		
		DSPinInfo(DSFilterInfo filter){
			this.filter = filter;
		}
		
		final Vector getFormatList(){
			if(formatList == null) formatList = new Vector();
			return formatList;
		}
		
		/**
		 * Retrieves array of {@link de.rennotro.dsj.DSMediaType} as supported by the pin this DSPinInfo represents.
		 * @return supported formats, empty if none are known
		 */
		public DSMediaType[] getFormats(){
			if(formats != null) return formats;
			
			formats = new DSMediaType[getFormatList().size()];
			getFormatList().toArray(formats);
			
			return formats;
		}
		
		/**
		 * Sets the preferred format index of this pin.
		 * @param index index in the list of formats of this pin
		 */
		public void setPreferredFormat(int index){
			try{
				filter.pinFormatMap[(this.index << 1) + 4] = index;
			}catch(Exception e){}
			
			this.preferredFormat = index;
		}
		
		public int getPreferredFormat(){
			return preferredFormat;
		}
		
		public void setPreferredFrameRate(float fps){
			// A frame rate needs a format slot too; if none was chosen yet (-1) the pin's own
			// preferred format is written first. The rate is truncated to an int, so 29.97 is
			// stored as 29.
			if((filter.pinFormatMap == null) || (filter.pinFormatMap.length == 1)) filter.closeQuery(true);
			if(filter.pinFormatMap[(index << 1) + 4] < 0) filter.pinFormatMap[(index << 1) + 4] = preferredFormat;
			
			filter.pinFormatMap[(index << 1) + 5] = (int)fps;
		}
		
		public int getPreferredFrameRate(){
			// Reads the outer filter's map through the inner-class reference; the same slot layout
			// as the setter applies.
			return pinFormatMap[(index << 1) + 5];
		}
		
		/**
		 * Retrieves the pins ID.
		 * @return the pins ID
		 */
		public String getID(){
			return id;
		}
		
		/**
		 * Retrieves the pins name, or its ID if the name is empty or starts with a non-ASCII byte.
		 * @return the pins name
		 */
		public String getName(){
			// A name that is empty or starts with a byte above 127 in the default charset falls
			// back to the pin id.
			if((name.length() == 0) || name.getBytes()[0] < 0) return getID();
			return name;
		}
		
		/**
		 * gets the default {@link de.rennotro.dsj.DSMediaType DSMediaType} of the pin, if one has been set.
		 * @return default format
		 */
		public DSMediaType getDefaultFormat(){
			return defaultFormat;
		}
		
		public int getType(){
			return type;
		}
		
		/**
		 * Indicates whether this pin is an input or an output of the filter it belongs to.
		 * @return pin direction
		 */
		public int getDirection(){
			return direction;
		}
		
		final void addMediaType(DSMediaType mediaType){
			// Duplicates by equals are skipped here, unlike addFormat and addFormatFromList, which
			// always append.
			if(!getFormatList().contains(mediaType)) getFormatList().add(mediaType);
		}
		
		void addFormat(int majorCode, int subCode, int formatCode, byte[] formatArray, int w, int h){
			
			DSMediaFormat dsmt = new DSMediaFormat(majorCode, subCode, formatCode);
			if(formatArray != null) dsmt.parseFormatBlock(formatArray);
			if(w >= 0 && h >= 0){
				// Positive w and h carry frame rates times 100, so 2997 means 29.97 fps; w of -2
				// instead marks the format as default.
				dsmt.minFrameRate = (float)w/100F;
				dsmt.maxFrameRate = (float)h/100F;
			}else if(w == -2) DSMediaFormat.markDefault(dsmt);
			
			getFormatList().add(dsmt);
			
			filter.resolved = true;
		}
		
		final void addFormatFromList(String format){
			String[] sa = format.split(",");
			if(sa.length > 0){
				int[] iv = new int[sa.length];
				for(int j = 0; j < sa.length; j++) iv[j] = Integer.valueOf(sa[j].trim()).intValue();
			
				getFormatList().add(new DSMediaFormat(iv));
			}
		}
		
		final void setDefaultFormat(String defFormat){
			String[] sa = defFormat.split(",");
			int[] iDef = new int[sa.length];
			for(int j = 0; j < sa.length; j++) iDef[j] = Integer.valueOf(sa[j].trim()).intValue();
			
			defaultFormat = new DSMediaFormat(iDef);
			// An existing format equal at level 0 becomes the default; otherwise the parsed format
			// is appended and marked. Either way its index becomes the preferred format.
			if(getFormatList().size() != 0){
				int i = 0;
				for(; i < getFormatList().size(); i++){
					if(defaultFormat.compare((DSMediaType)getFormatList().get(i), 0)){
						DSMediaFormat.markDefault((DSMediaFormat)getFormatList().get(i));
						defaultFormat = (DSMediaFormat)getFormatList().get(i);
						setPreferredFormat(i);
						return;
					}
				}
			}
			addFormatFromList(defFormat);
			DSMediaFormat.markDefault((DSMediaFormat)getFormatList().get(getFormatList().size()-1));
			defaultFormat = (DSMediaFormat)getFormatList().get(getFormatList().size()-1);
			setPreferredFormat(getFormatList().size()-1);
		}
		
		
		final DSFilterInfo getFilter(){ return filter; }
		
		public String toString(){
			StringBuffer s = new StringBuffer();
			s.append("PinInfo for:\n ID: ");
			s.append(getID());
			s.append(" on: ");
			s.append(filter.getName());
			s.append("\n name: ");
			s.append(getName());
			s.append("\n dir.: ");
			s.append(getDirection());
			
			return s.toString();
		}
	}
	
	/**
	 * Describes the inputs and outputs of a crossbar represented by a {@link DSFilterInfo}.
	 */
	public class DSCrossBarInfo {
	
		/**
		 * Describes one input/output of a {@link DSCrossBarInfo} crossbar component.
		 */
		public class DSCrossBarPin{
			
			private int relatedID, id, direction, routedTo;
			private String pinName;
			
			DSCrossBarPin(int direction, int id, int relatedID, int routedTo, String name){
				this.direction = direction;
				this.relatedID = relatedID;
				this.routedTo = routedTo;
				this.id = id;
				this.pinName = name;
			}
			
			/**
			 * Retrieves the crossbar pins ID.
			 * @return the pins id code
			 */
			public int getID(){
				return id;
			}
			
			/**
			 * Retrieves the ID of the pin related to this one.
			 * @return the related pin ID
			 */
			public int getRelatedID(){
				return relatedID;
			}
			
			/**
			 * Retrieves the name of this pin.
			 * @return the name of this pin
			 */
			public String getName(){
				return pinName;
			}
			
			public String toString(){
				return (direction == DSPinInfo.PINDIR_OUTPUT ? "out:" : " in: ") + pinName + "   " + id + "  related to " + relatedID + "  routedTo: " + routedTo;
			}
			
			static String nameOf(DSCrossBarPin dscp){
				return dscp.pinName;
			}
		}
		
		private DSCrossBarPin[] inputPins;
		private DSCrossBarPin[] outputPins;
		
		private Vector inputList;
		private Vector outputList;
			
		DSCrossBarInfo(){
			
		}
		
		/**
		 * Provides access to the inputs this crossbar represents.
		 * @return array of the inputs this crossbar provides or null if no inputs have been added
		 */
		public DSCrossBarPin[] getCrossBarInputs(){
			if(inputList == null) return null;
			if(inputPins != null) return inputPins;
			
			inputPins = new DSCrossBarPin[inputList.size()];
			inputList.toArray(inputPins);
			
			return inputPins;
		}
		
		/**
		 * Returns those inputs from getCrossBarInputs() whose name contains "Video".
		 * @return array of the video inputs this crossbar provides
		 */
		public DSCrossBarPin[] getVideoInputs(){
			int im = 0;
			// getCrossBarInputs returns null before any input is added, so this throws in that
			// case.
			for(int i = 0; i < getCrossBarInputs().length; i++){
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[i]).indexOf("Video") >= 0) im++;
			}
			
			DSCrossBarPin[] ret = new DSCrossBarPin[im];
			int cnt = 0;
			for(int i = 0; i < getCrossBarInputs().length; i++){
				if(DSCrossBarPin.nameOf(getCrossBarInputs()[i]).indexOf("Video") >= 0) ret[cnt++] = getCrossBarInputs()[i];
			}
			
			return ret;
		}
		
		/**
		 * Provides access to the outputs this crossbar represents.
		 * @return array of the outputs this crossbar provides or null if the list has not been
		 * filled
		 */
		public DSCrossBarPin[] getCrossBarOutputs(){
			if(outputList == null) return null;
			if(outputPins != null) return outputPins;
			
			outputPins = new DSCrossBarPin[outputList.size()];
			outputList.toArray(outputPins);
			
			return outputPins;
		}
		
		void addInput(String params){
			if(inputList == null) inputList = new Vector();
			
			String[] comp = params.split(",");
			
			// Input params are "id,relatedID,name"; inputs have no route, so routedTo is -1.
			// Outputs carry a fourth field for the route.
			DSCrossBarPin cbp = new DSCrossBarPin(DSPinInfo.PINDIR_INPUT, Integer.valueOf(comp[0].trim()).intValue(), Integer.valueOf(comp[1].trim()).intValue(), -1, comp[2].trim());
			inputList.add(cbp);
		}
			
		void addOutput(String params){
			if(outputList == null) outputList = new Vector();
			
			String[] comp = params.split(",");
			DSCrossBarPin cbp = new DSCrossBarPin(DSPinInfo.PINDIR_OUTPUT, Integer.valueOf(comp[0].trim()).intValue(), Integer.valueOf(comp[1].trim()).intValue(), Integer.valueOf(comp[2].trim()).intValue(), comp[3].trim());
			outputList.add(cbp);
		}
	}

	/**
	 * Describes analog TV Tuner properties that are represented by a DSFilterInfo.
	 */
	public class DSTVTunerInfo{
	
		private int format;
		private int tuningSpace;
		private int countryCode;
		private int minChannel;
		private int maxChannel;
		
		DSTVTunerInfo(){}
		
		DSTVTunerInfo(int format, int tuningSpace, int countryCode, int minChannel, int maxChannel){
			this.format = format;
			this.tuningSpace = tuningSpace;
			this.countryCode = countryCode;
			this.minChannel = minChannel;
			this.maxChannel = maxChannel;
		}
		
		final void parseFromString(String params){
			String[] comp = params.split(",");
			// Expects five comma-separated integers in the field order below; fewer fields throw.
			format = Integer.valueOf(comp[0].trim()).intValue();
			tuningSpace = Integer.valueOf(comp[1].trim()).intValue();
			countryCode = Integer.valueOf(comp[2].trim()).intValue();
			minChannel = Integer.valueOf(comp[3].trim()).intValue();
			maxChannel = Integer.valueOf(comp[4].trim()).intValue();
		}
		
		/**
		 * Returns the name of the TV format, e.g. "PAL_B", or "unknown format".
		 * @return the TV format of this Tuner.
		 */
		public String getTVFormat(){
			return formatName(format);
		}
		
		/**
		 * Returns the default tuning space for this tuner.
		 * @return the default tuning space for this tuner.
		 */
		public int getTuningSpace(){
			return tuningSpace;
		}
		
		/**
		 * Returns the default countryCode for this tuner.
		 * @return the default countryCode for this tuner.
		 */
		public int getCountryCode(){
			return countryCode;
		}
		
		/**
		 * 
		 * @return min. channel to be used with this device/country.
		 */
		public int getMinChannel(){
			return minChannel;
		}
		
		/**
		 * 
		 * @return max. channel to be used with this device/country.
		 */
		public int getMaxChannel(){
			return maxChannel;
		}
		
		private static String formatName(int code){
			String t = "unknown format";
			switch(code){
				case (0): t = "AnalogVideo_None"; break;
				case (1): t = "NTSC_M"; break;
				case (2): t = "NTSC_M_J"; break;
				case (4): t = "NTSC_433"; break;
				case (16): t = "PAL_B"; break;
				case (32): t = "PAL_D"; break;
				case (256): t = "PAL_I"; break;
				case (512): t = "PAL_M"; break;
				case (1024): t = "PAL_N"; break;
				case (2048): t = "PAL_60"; break;
				case (4096): t = "SECAM_B"; break;
				case (8192): t = "SECAM_D"; break;
				case (16384): t = "SECAM_G"; break;
				case (32768): t = "SECAM_H"; break;
				case (1048576): t = "PAL_N_COMBO"; break;	
				case (65536): t = "SECAM_K"; break;
				case (131072): t = "SECAM_K1"; break;
				case (262144): t = "SECAM_L"; break;
				case (524288): t = "SECAM_L1"; break;
				default: break;
			}
			
			return t;
		}
		
		public String toString(){
			StringBuffer d = new StringBuffer();
			d.append("TVFormat: ");
			d.append(formatName(format));
			d.append(", TuningSpace: ");
			d.append(tuningSpace);
			d.append(", countryCode: ");
			d.append(countryCode);
			d.append(", min.Channel: ");
			d.append(minChannel);
			d.append(", max.Channel: ");
			d.append(maxChannel);
			
			return d.toString();				
		}
	
	}
	
	public class DSMediaFormat extends DSMediaType{
		
		private boolean defaultFlag;
		
		float minFrameRate = -1F;
		float maxFrameRate = -1F;
		
		DSMediaFormat(int majorCode, int subCode, int formatCode){ 
			super(majorCode, subCode, formatCode);
		}
		
		DSMediaFormat(int[] params){
			majorType = params[0];
			subType = params[1];
			formatType = params[2];

			majorTypeString = DSEnvironment.getMediaMajorTypeString(params[0]);
			subTypeString = DSEnvironment.getMediaSubTypeString(params[1]);
			
			// major type 1 is audio
			if(majorType != 1){
				width = params[3];
				height = params[4];
				frameTime = params[5];
				if(frameTime > 0) this.frameRate = (1000F/(float)frameTime);
				try{
					bitDepth = params[6];
					
					minFrameRate = (float)params[7]/100F;
					maxFrameRate = (float)params[8]/100F;
				
				}catch(Exception e){}
			} else {
				numChannels = params[3];
				sampleRate = params[4];
				// params[5] is bytes per second; times 8 over 1000 gives kbps, e.g. 176400 gives
				// 1411.
				bitRate = (params[5] << 3) / 1000;
				bitDepth = params[6];
			}
		}
		
		public boolean isDefaultFormat() {return defaultFlag;}
		
		public float[] getFrameRateRange(){
			if(majorType == 1) return null;
			return new float[]{minFrameRate, maxFrameRate};
		}
		
		public String getDisplayString(){
			if(majorTypeString.equals("Video"))
				return new String((subTypeString + ", " + width + " * " + height + ", " + bitDepth + " bits" + (defaultFlag ? ", (def)" : "")));
			else if(majorTypeString.equals("Audio"))
				return new String(numChannels + "ch., " + (float)sampleRate/1000F  + "khz " + bitDepth + "bit" + (defaultFlag ? ", (def)" : ""));
			else if(!majorTypeString.equals("unknown"))
				return new String(majorTypeString  + ", " +  subTypeString + (defaultFlag ? ", (def)" : ""));
			
			return "DSMediaFormat - unknown major type";
		}
		
		static void markDefault(DSMediaFormat dsmf){
			dsmf.defaultFlag = true;
		}
	}

}
