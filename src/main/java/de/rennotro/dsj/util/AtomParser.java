package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;

/**
 * 
 * <p>Title: AtomParser </p>
 * <p>Description: Parser class for various atom-based headers contained in media files or streams <br></p>
 * 
 * <p>Most importantly movie files and QuickTime streams
 * 
 */

public class AtomParser {
	
	public final static int ISOM = 1;
	public final static int QT = 2;
	
	/**
	 * Package-private, so code outside this package gets instances only through createForType.
	 */
	AtomParser () {}
	
	
	/**
	 * ISOM and QT share one parser; any other code throws DSJException with code -5.
	 */
	public static AtomParser createForType(int type) {
		switch (type) {
			case ISOM:
			case QT:
				return new QuickTimeAtomParser();
			default:
				throw new DSJException("AtomParser - undefined type", DSJException.E_UNDEFINED);
		}
	}

	public int getType() { return 0; }
	
	public byte[] getAtom(String atom, byte[] array, int start) { return null; }

}
