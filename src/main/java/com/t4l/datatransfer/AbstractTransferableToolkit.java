package com.t4l.datatransfer;

/** Base class for transferable toolkits, with helpers for matching preferred types against supported types. */

public abstract class AbstractTransferableToolkit implements TransferableToolkit{
		
	/** Test if any of the preferredTypes match my dataFlavor ...
	Use this to test if the client wants this, otherwise you would have to provide
	lots of one-item arrays for various flavors */
	public boolean supportsPreferredType(String[] preferredType, String myType){		
		// Wraps a single type so callers need no one-item array.
		return supportsPreferredType(preferredType,new String[]{myType});
	}
	
	/** Test if any of the preferredTypes match my dataFlavors ...
	Use this to test if the client wants this, otherwise you would have to provide
	lots of one-item arrays for various flavors */
	public boolean supportsPreferredType(String[] preferredType, String[] myTypes){
		// Case-insensitive exact match, e.g. "TEXT/RTF" matches "text/rtf". Null entries on either
		// side are skipped. An empty array gives false.
		for(int i = 0; i < preferredType.length; ++i){
			String lowerPreferred = preferredType[i];
			if(lowerPreferred == null) continue;
			lowerPreferred = lowerPreferred.toLowerCase();
			for(int j = 0; j < myTypes.length; ++j){
				String lowerMine = myTypes[j];				
				if(lowerMine == null) continue;
				lowerMine = lowerMine.toLowerCase();
				if(lowerMine.equals(lowerPreferred)) return true;	
			}			
		}		
		return false;
	}	
}
