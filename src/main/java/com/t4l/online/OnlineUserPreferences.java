package com.t4l.online;

/**
 * 
 * This class holds user-specific text preferences of the online app, such as
 * font family, font size and text alignment.
 *
 */
public class OnlineUserPreferences {
	private final String fontFamily;
	private final String fontSize;
	private final String textAlign;
	
	
	/**
	 * Values are kept as the strings read. When built by PreferencesFactory, absent elements
	 * arrive as "" and not null.
	 */
	public OnlineUserPreferences(String fontFamily,
								 String fontSize,
								 String textAlign) {
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.textAlign = textAlign;
	}
	

	public String getTextAlign()
	{
		return textAlign;
	}

}
