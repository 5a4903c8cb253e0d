/*
 * Delegates RegTool calls to a WinJNI instance created in the constructor. Any Throwable during
 * that construction is printed and leaves reg null, which isAvailable reports as false. get goes
 * through a static WinJNI method instead of the instance.
 */
package com.t4l.util.win32.registry;

import com.t4l.error.ErrorManager;
import com.t4l.util.jni.WinJNI;

/**
 * @see com.t4l.util.win32.registry.RegTool
 */
public class JNIRegTool implements RegTool {
	private WinJNI reg;

	public JNIRegTool() {
		try {
			reg = new WinJNI();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public String get(String root, String path, String value) throws Exception {
		return WinJNI.getRegistry(root, path, value);
	}

	public String[] getSubkeys(String root, String path) {
		try {
			// A null result or a RuntimeException both fall through to an empty array, so callers
			// never receive null from this method.
			String[] r = reg.getSubkeys(root, path);
			if (r != null) {
				return r;
			}
		} catch (RuntimeException e) {
			ErrorManager.println(e);
		}
		return new String[0];
	}

	public boolean isAvailable() {
		return (reg != null);
	}

	public boolean keyExists(String root, String path) throws Exception {
		return reg.keyExists(root, path);

	}

	public void put(String root, String path, String value, String string_value) throws Exception {
		reg.putRegistry(root, path, value, string_value);
	}

}
