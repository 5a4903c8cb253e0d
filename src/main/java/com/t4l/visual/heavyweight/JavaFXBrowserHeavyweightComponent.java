/*
 * Shows a URL in a JavaFX WebView embedded in Swing through a JFXPanel. The constructor queues
 * creation of the view, engine and scene on the JavaFX thread. Refresh queues setting the scene
 * and loading the URL on that thread as well, then swaps the panel in on the calling thread.
 * Dispose queues loading an empty address to replace the current page.
 */
package com.t4l.visual.heavyweight;

import com.t4l.visual.HeavyweightVisualMember;

import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A browser component backed by a JavaFX {@link WebView}.
 */
public class JavaFXBrowserHeavyweightComponent extends BrowserHeavyweightComponent
{
	private static final long serialVersionUID = 1L;

	JFXPanel panel = new JFXPanel();
	BorderPane borderPane;
	WebView webView;
	WebEngine webEngine;
	Scene scene;
	
	public JavaFXBrowserHeavyweightComponent(boolean relyOnMediaURL) {
		super(relyOnMediaURL);
		// These fields are set later on the JavaFX thread. Tasks queued by refresh run after this
		// one, in posting order, so they see the fields already set.
		Platform.runLater(new Runnable() {
			@Override public void run(){
				borderPane = new BorderPane();
				webView=new WebView();
				webEngine= webView.getEngine();
				borderPane.setCenter(webView);
				scene= new Scene(borderPane,Color.ALICEBLUE);
			}
		});
	}
	
	@Override
	public void refresh(HeavyweightVisualMember member, final URL url) {
		Platform.runLater(new Runnable() {
			@Override public void run(){
				System.out.println("JavaFXBrowserHeavyweightComponent loading URL: "+url.toString());
				panel.setScene(scene);
				webEngine.load(url.toString());
			}
		});        		   		
		// These run at once on the caller's thread, before the queued load, so the panel may show
		// nothing until the JavaFX task runs.
		removeAll();
		add(panel);
	}	
		

	@Override
	public void dispose()
	{
		// The engine passed is whatever the field holds at this moment. If the construction task
		// has not run yet it is null, and the load is skipped.
		Thread stopBrowsers=new StopBrowserThread(panel,webEngine);
		stopBrowsers.start();
	}

	static class StopBrowserThread extends Thread
	{
		WebEngine webEngine;
		JFXPanel panel;
		
		StopBrowserThread(JFXPanel panel,WebEngine webEngine)
		{
			super("Disposing JavaFXBrowserHeavyweightComponent Resources");
			this.panel=panel;
			this.webEngine=webEngine;
		}
		
		@Override
		public void run()
		{
		    Platform.runLater(new Runnable() {
				@Override public void run() {
					// Loading an empty address replaces whatever page the engine was showing.
					if (webEngine!=null) webEngine.load("");
				}
			});
		}
	}
}
