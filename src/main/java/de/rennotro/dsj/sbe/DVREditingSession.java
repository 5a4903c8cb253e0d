package de.rennotro.dsj.sbe;

/**
 * Native editing session that appends sections of recordings to a target
 * and reports the resulting length.
 */
public class DVREditingSession{
	
	/**
	 * Opaque handle returned by createSession; every later call passes it back unchanged, so it is
	 * only meaningful between construction and closeSession.
	 */
	private long sessionHandle;

	public DVREditingSession(String dir, String recording){
		sessionHandle = createSession(dir, recording);
	}
	
	public void append(String filename, int start, int end){
     	// The int returned by the native append is dropped, so callers get no result from this
     	// call.
     	nativeAppend(sessionHandle, filename, start, end);
	}
	
	public void closeSession(){
		close(sessionHandle);
	}
	
	public int getCurrentLength(){
		return nativeGetCurrentLength(sessionHandle);
	}	
	
	native long createSession(String dir, String recording);
	
	native int nativeAppend(long sessionhandle, String filename, int i, int j);
	
	native int nativeGetCurrentLength(long sessionHandle);
	
	native void close(long sessionHandle);
}
