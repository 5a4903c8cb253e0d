/*
 * Turns a visual member's playback parameters into a URL and hands it to a subclass to display.
 * The final refresh asks the member for one parameter, either the media URL or the browser URL
 * depending on the constructor flag. A media URL is wrapped in a generated HTML page holding a
 * video element, and that page is written to a temporary file whose file URL is used instead.
 * Either URL passes through refresh2, which may log the page content, and then to the abstract
 * two-argument refresh. Any failure adds the placeholder panel if the container is empty, then
 * rethrows.
 */
package com.t4l.visual.heavyweight;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualIFrameMember;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link HeavyweightComponent} to display URLs from the heavyweight playback parameters.
 */
public abstract class BrowserHeavyweightComponent extends HeavyweightComponent {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private boolean relyOnMediaURL = false;
	
	protected BrowserHeavyweightComponent(boolean relyOnMediaURL) {
		this.relyOnMediaURL = relyOnMediaURL;
	}
	
	@Override
	public final void refresh(HeavyweightVisualMember member) throws Exception {
		try {
			//Retrieve the parameter depending on if this is a HTML page or media (video or audio):
			Set<String> set = new HashSet<String>();
			if (relyOnMediaURL)
				set.add(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL);
			else
				set.add(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL);

			Map<String, String> map = member.getHeavyweightPlaybackParams(set);

			if (relyOnMediaURL) {
				String mediaURL = map.get(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL);
				if (mediaURL != null) {
					//Escape the URL so it can't break out of the src attribute:
					String escapedURL = mediaURL.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
					String html = 
					"<html lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title>"+
					"<style>body { margin: 0px; overflow:hidden }</style></head><body scroll=\"no\">"+ 
					"<video src=\""+escapedURL+"\" width=\"100%\" height=\"100%\"></video>"+ 
					"</body></html>"
					;
					File tempFile = FileManager.createTempFile(-1, null, "page", ".html", true);
					MiscIO.writeFile(tempFile, html);
					refresh2(member, tempFile.toURI().toURL());
					return;
				} else {
					System.out.println("BrowserHeavyweightComponent: relyOnMediaURL was true but no media URL was available. Deferring to playback URL.");
				}
			}						

			String urlString = map.get(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL);
			// A missing browser URL reaches the catch below like any other failure, so the
			// placeholder is shown and the caller still sees the exception.
			if (urlString == null) throw new NullPointerException();

			urlString = VisualIFrameMember.formatURL(urlString);

			try {
				URL url = new URL(urlString);
				refresh2(member, url);
			} catch (MalformedURLException mue) {
				System.err.println("url = "+urlString);
				throw mue;
			}
		} catch (Exception e) {//This component doesn't support playback; use fallback.
			// The placeholder is added only when the container holds nothing yet, so a view from
			// an earlier successful refresh stays in place.
			if (getComponentCount() == 0)
				add(new BrokenHeavyweightComponent.BrokenPanel());
			throw e;
		} catch (Error e) {//This component doesn't support playback; use fallback.
			if (getComponentCount() == 0)
				add(new BrokenHeavyweightComponent.BrokenPanel());
			throw e;
		}		
	}

	private void refresh2(HeavyweightVisualMember member, URL url) throws Exception {
		// Off by default. When this roaming preference is set, the URL and its trimmed content are
		// printed. A read failure is only logged, so loading still goes ahead.
		if (PreferenceManager.roaming.getBoolean("BrowserHeavyweightComponent.outputURL", false)) {
			String urlContent;
			try {
				urlContent = MiscIO.readFile(url).toString().trim();
				System.out.println("BrowserHeavyweightComponent loading URL: "+url+"\n"+urlContent);
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}		
		refresh(member, url);
	}
	
	/**
	 * Called by refresh2 with the final URL; subclasses show it in their own child component.
	 */
	public abstract void refresh(HeavyweightVisualMember member, URL url) throws Exception;	
}
