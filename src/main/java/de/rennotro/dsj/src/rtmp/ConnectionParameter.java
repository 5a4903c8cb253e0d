/*
 * Pairs an AMFType value with a key and integer flags, and getKey returns an empty string for a
 * null key.
 */
package de.rennotro.dsj.src.rtmp;

public class ConnectionParameter extends AMFType {

	public static final int OBJECT = 0;
	public static final int APPEND = 1;
	public static final int PREPEND = 2;
	public static final int NESTED = -1;
	
	private String key;
	private int flags;

	public ConnectionParameter(String key, Object vo, int otype, int flags) {
		// otype becomes the AMFType type code, which chooses how the value encodes.
		super(otype, vo);
		this.key = key;
		this.flags = flags;
		}
	
	public String getKey() {
		if (key == null) return "";
		return key;
		}
	
	public int getFlags() {
		return flags;
		}
	
	public String toString() {
		return getKey()+", "+getValue().toString()+", "+getType()+", "+getFlags();
		}

	}
