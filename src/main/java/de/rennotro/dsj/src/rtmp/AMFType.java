/*
 * Holds one value with a type code and turns it into bytes. encode and encodedLength switch on the
 * same codes and must agree, because OBJECT encoding sizes its buffer with encodedLength and then
 * copies each child's encode output into it. Objects keep an AMFType[] of children and nest
 * recursively. Codes with the 0x100 bit set use the AMF3 helpers, and an unlisted code encodes to
 * null with length 0.
 */
package de.rennotro.dsj.src.rtmp;

import de.rennotro.dsj.DSJUtils;

/**
 * Container for variable-length encoded AMF objects. Objects can contain objects or properties
 */
public class AMFType {

	/**
	 * For OBJECT this holds an AMFType[] and for BOOL a Boolean; numeric and string types are read
	 * through toString.
	 */
	private Object value;
	private int type, encoding;
	private boolean includeTypeMarker = true;

	public AMFType(int type, Object value) {
		this.value = value;
		this.type = type;
		// encoding is 3 when the 0x100 flag is set and 0 otherwise.
		this.encoding = (this.type & 0x100) != 0 ? 3 : 0;
		}

	public AMFType(int type, Object value, boolean extendedStringTags) {
		this.value = value;
		this.type = type;
		this.encoding = (this.type & 0x100) != 0 ? 3 : 0;
		// This affects only AMF.STRING; when it is false, the marker is left out and the value is
		// one byte shorter.
		includeTypeMarker = extendedStringTags;
		}

	public Object getValue() {
		return value;
		}

	public String toString() {
		return DSJUtils.hex(getType())+": "+getValue().toString();
		}

	public int getType() {
		return type;
		}

	public int getEncoding() {
		return encoding;
		}
	
	final byte[] encode() {
		byte[] ret = null;
		switch (type) {
		case AMF.NUM:
			ret = new byte[9];
			AMF.encodeNum(Double.doubleToLongBits(Double.parseDouble(value.toString())), ret, 0);
			break;
		case AMF.SHORT:
			ret = new byte[2];
			AMF.encodeShort(Integer.parseInt(value.toString()), ret, 0);
			break;
		case AMF.BOOL:
			ret = new byte[2];
			AMF.encodeBool((Boolean)value, ret, 0);
			break;
		case AMF.STRING:
			// Any letter case of "undefined" becomes the single UNDEFINED byte.
			if (value.toString().equalsIgnoreCase(AMF.STR_UNDEFINED)) return new byte[]{AMF.UNDEFINED};
			ret = new byte[value.toString().length()+(includeTypeMarker ? 3 : 2)];
			AMF.encodeString(value.toString(), includeTypeMarker, ret, 0);
			break;
		case AMF.OBJECT:
			AMFType[] temp = (AMFType[])value;
			// No end marker is added here, so the closing 00 00 09 comes only from an END child in
			// the array.
			ret = new byte[this.encodedLength()];
			ret[0] = AMF.OBJECT;
			int offset = 1;
			for (int i = 0; i < temp.length; i++) {
				byte[] obj = temp[i].encode();
				System.arraycopy(obj, 0, ret, offset, obj.length);
				offset += obj.length;
				}
			break;
		case AMF.INT:
			ret = new byte[4];
			AMF.encodeInt(Integer.parseInt(value.toString()), ret, 0);
			break;
		case AMF.NULL: return new byte[]{0x05};
		case AMF.UNDEFINED: return new byte[]{AMF.UNDEFINED};
		case AMF.END:  return new byte[]{0, 0, AMF.END};
			
		// AMF3 types carry the 0x100 flag
		case 260:
			// The buffer is sized by calling encodeVarLengthInt with 0 and a null target, and then
			// filled with the real value.
			ret = new byte[AMF3.encodeVarLengthInt(0, null, 0)];
			AMF3.encodeVarLengthInt(Integer.parseInt(value.toString()), ret, 0);
			break;
		case 261:
			ret = new byte[9];
			AMF3.encodeDouble(Double.doubleToLongBits(Double.parseDouble(value.toString())), ret, 0);
			break;
		case 262:
			ret = new byte[value.toString().length()+3];
			AMF3.encodeString(value.toString(), true, ret, 0);
			break;
		// Codes 256 to 259 encode as the one byte 0 to 3, the code minus 0x100.
		case 256: return new byte[] {0};
		case 257: return new byte[] {1};
		case 258: return new byte[] {2};
		case 259: return new byte[] {3};
		
		default: break;
			}
		return ret;
		}

	/**
	 * An object with a NUM child and an END child gives 1 + 9 + 3 = 13.
	 */
	final int encodedLength() {
		int l = 0;
		switch(type) {
		case AMF.OBJECT:
			AMFType[] temp = (AMFType[])value;
			l = 1;
			for (int i = 0; i < temp.length; i++) l += temp[i].encodedLength();
			break;
		case AMF.NUM: l = 9; break;
		case AMF.BOOL: l = 2; break;
		case AMF.STRING: 
			if(value.toString().equalsIgnoreCase(AMF.STR_UNDEFINED)) l = 1;
			else l = value.toString().length()+(includeTypeMarker ? 3 : 2);
			break;
		case AMF.INT:	l = 4; break;
		case AMF.SHORT: l = 2; break;
		case AMF.NULL: 
		case AMF.UNDEFINED:	l = 1; break;
		case AMF.END:	l = 3; break;

		case 260:
			l = AMF3.encodeVarLengthInt(0, null, 0);
			break;
		case 261: l = 9; break;
		case 262:
			if(value.toString().equalsIgnoreCase(AMF.STR_UNDEFINED)) l = 1;
			else l = value.toString().length()+3;
			break;
		case 256:
		case 257:
		case 258:
		case 259: l = 1; break;
		default: break;
			}
		return l;
		}

	}
