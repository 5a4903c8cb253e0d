package de.rennotro.dsj.ext;

import de.rennotro.dsj.DSJException;

/**
 * KeyValue class representing a single registry name-value pair of int,
 * string or binary type.
 */
public class KeyValue {
	/**
	 * The name is fixed at construction, and the type is fixed there too; the setters change only
	 * the stored value and never the type.
	 */
	String name;
	int type, intValue;
	String strValue = "";
	/**
	 * The one-byte default keeps toString and length checks working on an instance whose binary
	 * value was never set.
	 */
	byte[] binaryValue = new byte[1];
	
	/**
	 * The public constructor leaves type at its default of 0, which equals KEY_TYPE_INT, so only
	 * getValue_Int works on such an instance and it returns 0 until set.
	 */
	public KeyValue(String name) {
		this.name = name;
	}
	
	KeyValue(String name, int i) {
		type = Registry.KEY_TYPE_INT;
		this.name  = name;
		intValue = i;
	}
	
	KeyValue(String name, String s) {
		type = Registry.KEY_TYPE_STRING;
		this.name  = name;
		strValue = s;
	}
	
	KeyValue(String name, byte[] b) {
		type = Registry.KEY_TYPE_BINARY;
		this.name  = name;
		binaryValue = b;
	}
	
	/** Returns the name of this key-value pair. */
	public String getName() { return name; }
	/** Returns the type of this key-value pair. */
	public int getType() { return type; }
	
	/**
	 * Sets the int value.
	 * @param i integer.
	 */
	public void setValue_Int(int i) { intValue = i; }
	
	/**
	 * Sets the string value.
	 * @param s string.
	 */
	public void setValue_String(String s) { strValue = s; }
	
	/**
	 * Sets the binary value.
	 * @param b binary array.
	 */
	public void setValue_Binary(byte[] b) { binaryValue = b; }
	
	/**
	 * Returns int value.
	 * @throws DSJException if key value is not of int type.
	 * @return int value.
	 */
	public int getValue_Int() {
		if(type != Registry.KEY_TYPE_INT)
			throw new DSJException("key has no int value", DSJException.E_INVALID_TYPE);
		return intValue;			
	}
	
	/**
	 * Returns string value.
	 * @throws DSJException if key value is not of string type.
	 * @return string value.
	 */
	public String getValue_String() {
		if(type != Registry.KEY_TYPE_STRING)
			throw new DSJException("key has no string value", DSJException.E_INVALID_TYPE);
		return strValue;			
	}
	
	/**
	 * Returns binary (array) value.
	 * @throws DSJException if key value is not of binary type.
	 * @return binary value.
	 */
	public byte[] getValue_Binary() {
		if(type != Registry.KEY_TYPE_BINARY)
			throw new DSJException("key has no binary value", DSJException.E_INVALID_TYPE);
		return binaryValue;			
	}
	
	public String toString() {
		switch(type) {
		case Registry.KEY_TYPE_INT: return name +" "+intValue;
		case Registry.KEY_TYPE_STRING: return name +" "+strValue;
		case Registry.KEY_TYPE_BINARY: return name +" "+binaryValue.length+" bytes of binary data";
		}
		// Reached only when type holds a value outside the three key types.
		return null;
	}
}
