/*
 * Hands out one RenderingHints key per description string: the first request creates a key with
 * the next integer id, and later requests return that same key.
 */
package com.t4l.awt;

import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

public class CustomRenderingHintsKey extends RenderingHints.Key 
{
	/**
	 * Ids start at 50093 and go up by one per key, so no two keys of this class share an id.
	 */
	private static int intKeyCtr = 50093;
	private static Map allKeys = new HashMap();
	final String description;
	
    protected CustomRenderingHintsKey(String description) 
    {
		super( intKeyCtr++ );
		this.description = description;
	}

	public static CustomRenderingHintsKey getKey( String description )
	{
		if( allKeys.containsKey( description ) )
		{
			return (CustomRenderingHintsKey) allKeys.get( description );
		}
		
		CustomRenderingHintsKey newKey = new CustomRenderingHintsKey( description );
		allKeys.put( description, newKey );
		
		return newKey;
	}
    

	public String toString()
	{
		return "*" + description;
	}
	
	
	/**
	 * Accepts any value, so hints under these keys are never rejected by type.
	 */
	public boolean isCompatibleValue(Object obj) 
	{
		return true;
	}

}
