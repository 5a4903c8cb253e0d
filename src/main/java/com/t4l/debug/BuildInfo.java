/*
 * Loads the build date and number once, when the class is first used, from a properties file
 * beside this class.
 */
package com.t4l.debug;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class BuildInfo {

	public static String buildDate = null;
	public static String buildNumber = null;
	
	static {
		URL resource = BuildInfo.class.getResource("currentbuild.properties");
		Properties properties = new Properties();
		try {
			properties.load(resource.openStream());
			buildDate = properties.get("build.date").toString();
			buildNumber = properties.get("build.number").toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
