/*
 * Plays a media resource with JavaFX inside a Swing heavyweight component. refresh(member)
 * resolves a URL: either the member's media URL parameter, or a browser URL whose HEAD response
 * names a non-HTML file in Content-Disposition. It then hands off to the four-argument refresh.
 * When preloading and no local file is known, that method downloads on a background thread, shares
 * it per URL through the static activeDownloads map and shows a progress panel; it re-enters
 * refresh on the Swing thread once the file is known. Otherwise it builds the Media, MediaPlayer
 * and MediaView on the JavaFX thread inside the JFXPanel. dispose posts a stop that is skipped if
 * a later refresh has replaced activeEvent under statusLock.
 */
package com.t4l.visual.heavyweight;

import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.jfx.JFXMovieToolkit;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualJFXAnimationMember;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class JavaFXMediaHeavyweightComponent extends HeavyweightComponent {
	private static final long serialVersionUID = 1L;
	public JavaFXMediaHeavyweightComponent(boolean preload) {
		this.preload = preload;
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resizeView();
			}
		});
		// borderPane and scene stay null until this runs on the JavaFX thread; Platform.runLater
		// runs tasks in submission order, so this finishes before any playback runnable later
		// calls borderPane.setCenter.
		Platform.runLater(new Runnable() {
			public void run() {
				borderPane = new BorderPane();
				scene = new Scene(borderPane, Color.ALICEBLUE);
				panel.setScene(scene);
			}
		});
		resizeView();
	}
	/**
	 * The size is read on the calling Swing thread and copied into finals for the JavaFX thread.
	 * It does nothing until a view exists, which is why the playback runnable schedules another
	 * resize after creating one.
	 */
	protected void resizeView() {
		final int width = getWidth();
		final int height = getHeight();
		Platform.runLater(new Runnable() {
			public void run() {
				if (view != null) {
					view.setFitWidth(width);
					view.setFitHeight(height);
				}
			}
		});
	}
	/**
	 * Shared by all instances: download threads add a URL's local file here, and refresh checks it
	 * before deciding whether to download again.
	 */
	static Map<URL, File>					downloadedURLs = new HashMap<URL, File>();
	static Set<URL>							bufferSizeProblems = new HashSet<URL>();
	@Override
	public final void refresh(HeavyweightVisualMember member) throws Exception {
		synchronized(statusLock) {
			// A fresh ActiveEvent replaces any deactivation recorded by dispose, so a StopThread
			// still queued from that dispose sees a different event and neither cancels downloads
			// nor stops the player.
			activeEvent = new ActiveEvent(true);
		}
		try {
			URL mediaURL = getMediaURL(member);
			String mediaName = null;
			// No media URL parameter, so fall back to the browser URL and accept it only if the
			// server names a downloadable file.
			if (mediaURL == null) {
				Set<String> set = new HashSet<String>();
				set.add(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL);
				Map<String, String> map = member.getHeavyweightPlaybackParams(set);
				String browserURLText = map.get(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL);
				AuthenticatingURLConnection connection = null;
				try {
					URL browserURL = browserURLText == null ? null : new URL(browserURLText);
					if (browserURL == null)
						throw new TechnicalException("no supported media URL for " + member);
					AuthenticatingURL authU = new AuthenticatingURL(browserURL);
					connection = authU.openConnection();
					connection.connect();
					connection.setRequestMethod("HEAD");
					Map<?, ?> m = connection.getHeaderFields();
					if (m == null)
						m = new HashMap<Object, Object>();
					Object fileObject = m.get("Content-Disposition");
					String filename = identifyFilename(fileObject);
					if (filename != null)
						filename = filename.replaceAll("\"", "");
					// A missing filename or an .html file means the browser URL serves a page
					// rather than media.
					if (filename == null || filename.toLowerCase().endsWith(".html"))
						throw new TechnicalException("no supported media URL for " + member);
					mediaName = filename;
					mediaURL = browserURL;
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
			}
			File file = downloadedURLs.get(mediaURL);
			if (mediaURL.toString().startsWith("file://")) {
				String path = mediaURL.toString().substring("file://".length());
				path = path.replace("/", File.separator);
				file = new File(path);
			}
			refresh(member, mediaURL, mediaName, file);
		} catch(Exception e) {
			if (getComponentCount() == 0)
				add(new BrokenHeavyweightComponent.BrokenPanel());
			throw e;
		} catch(Error e) {
			if (getComponentCount() == 0)
				add(new BrokenHeavyweightComponent.BrokenPanel());
			throw e;
		}
	}
	/**
	 * Recursively searches collections and returns the first filename= token found. For example,
	 * attachment; filename=a.mov splits into "attachment" and " filename=a.mov", and the trimmed
	 * second part gives a.mov. It returns null for other types or when no token matches.
	 */
	private static String identifyFilename(Object obj) {
		if (obj instanceof Collection) {
			Collection<?> col = (Collection<?>) obj;
			Iterator<?> iter = col.iterator();
			while (iter.hasNext()) {
				Object item = iter.next();
				String returnValue = identifyFilename(item);
				if (returnValue != null)
					return returnValue;
			}
		} else if (obj instanceof String) {
			String[] parts = ((String) obj).split(";");
			for (int i = 0; i <  parts.length; i++) {
				parts[i] = parts[i].trim();
				if (parts[i].startsWith("filename=")) {
					parts[i] = parts[i].substring("filename=".length());
					return parts[i];
				}
			}
		}
		return null;
	}
	protected void refresh(HeavyweightVisualMember member, URL url, String mediaName, File file) {
		System.out.println("JavaFXMediaHeavyweightComponent refresh( ..., " + url + ", " + mediaName + ", " + file + ")");
		Component componentToAdd = null;
		Runnable platformRunnable = null;
		// This is the download path: preloading is on and neither the cache nor a file: URL
		// supplied a local file.
		if (file == null && preload) {
			final TaskDescription taskDescription = new TaskDescription();
			componentToAdd = new DownloadPanel(taskDescription);
			// Holding the map's lock makes check-and-insert atomic, so at most one thread
			// downloads a given URL; later requests attach their own progress to the existing
			// Download.
			synchronized(activeDownloads) {
				Download download = activeDownloads.get(url);
				if (download == null) {
					download = new Download(url, taskDescription);
					activeDownloads.put(url, download);
					final URL fURL = url;
					final String fmediaName = mediaName;
					Thread downloadThread = new Thread() {
						@Override
						public void run() {
							try {
								System.out.println("JavaFXMediaHeavyweightComponent downloading " + fURL + "...");
								File tempFile = null;
								// When the media name has a suffix, the temp file is named after
								// it; otherwise a generic temp file is used.
								if (fmediaName != null) {
									String ext = MiscIO.getSuffix(fmediaName);
									if (ext.length() > 0) {
										tempFile = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(fmediaName), ext, true);
									}
								}
								if (tempFile != null)
									MiscIO.downloadURL(fURL, tempFile, taskDescription);
								else
									tempFile = MiscIO.downloadURLToTempFile(fURL, taskDescription);
								System.out.println("JavaFXMediaHeavyweightComponent download complete (" + tempFile.getAbsolutePath() + ")");
								if (!JFXMovieToolkit.isFileSupported(tempFile)) {
									File convertedFile = VisualJFXAnimationMember.createCompatibleFile(tempFile, fmediaName, taskDescription);
									// If conversion returns null, the downloaded file is kept as
									// it is.
									if (convertedFile != null) {
										tempFile = convertedFile;
										System.out.println("JavaFXMediaHeavyweightComponent conversion complete (" + tempFile.getAbsolutePath() + ")");
									}
								}
								File usedFile = tempFile;
								// The cache entry is written before the task finishes, so any
								// refresh triggered by that finish finds the file and takes the
								// playback branch.
								downloadedURLs.put(fURL, tempFile);
								synchronized(activeDownloads) {
									taskDescription.finish();
									activeDownloads.remove(fURL);
								}
								taskDescription.checkCancellation();
								// Re-entry passes the known file, so the second call goes straight
								// to playback.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										refresh(member, fURL, fmediaName, usedFile);
									}
								});
							} catch(Exception e) {
								e.printStackTrace();
								synchronized(activeDownloads) {
									if (!taskDescription.isFinished()) {
										taskDescription.finish();
										activeDownloads.remove(fURL);
									}
								}
							}
						}
					};
					downloadThread.start();
				} else
					download.addTaskDescription(taskDescription, new Runnable() {
						public void run() {
							try {
								refresh(member);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
			}
		} else {
			// This is the playback path: a local file is known, or preload is off and the media is
			// streamed from the URL.
			final URL furl = url;
			final File ffile = file;
			platformRunnable = new Runnable() {
				public void run() {
					try {
						if (ffile != null) {
							System.out.println("JavaFXMediaHeavyweightComponent creating media from file (" + ffile.getAbsolutePath() + ")");
							media = new Media(ffile.toURI().toURL().toString());
						} else {
							System.out.println("JavaFXMediaHeavyweightComponent creating media from URL (" + furl.toString() + ")");
							media = new Media(furl.toString());
						}
					} catch (MalformedURLException e) {
						throw new RuntimeException(e);
					}
					// The previous player is disposed before it is replaced, so repeated refreshes
					// do not leave old players behind.
					if (player != null)
						player.dispose();
					player = new MediaPlayer(media);
					view = new MediaView(player);
					int cycleCount = 1;
					if (member instanceof VisualWebBrowserMember)
						if (((VisualWebBrowserMember) member).isLooping())
							cycleCount = MediaPlayer.INDEFINITE;
					player.setCycleCount(cycleCount);
					borderPane.setCenter(view);
					// The resize goes back through the Swing thread because resizeView reads the
					// Swing component's size.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							resizeView();
						}
					});
					player.play();
					System.out.println("Completed platformRunnable");
				}
			};
			componentToAdd = panel;
		}
		// This replaces the previous child, whether a progress panel, a BrokenPanel or the earlier
		// JFXPanel.
		removeAll();
		if (componentToAdd != null)
			add(componentToAdd);
		// revalidate a few more times so the new child gets laid out
		MiscAWT.invokeLater(new Runnable() {
			// ctr values 0 and 1 reschedule and 2 stops, so revalidate runs three times in all.
			int ctr = 0;
			public void run() {
				revalidate();
				if (ctr++ < 2)
					MiscAWT.invokeLater(this);
			}
		});
		// The player is created only after the JFXPanel has been added as the child.
		if (platformRunnable != null)
			Platform.runLater(platformRunnable);
	}
	/**
	 * Represents one running download per URL in activeDownloads; equality and hashing use the URL
	 * alone.
	 */
	static class Download {
		public Download(URL url, TaskDescription taskDescription) {
			this.url = url;
			this.taskDescription = taskDescription;
		}
		final URL url;
		final TaskDescription taskDescription;
		/**
		 * The satellite copies the primary task's state once immediately and again on every
		 * change. Each change seen after the task finishes posts the completion runnable to the
		 * Swing thread.
		 */
		public void addTaskDescription(final TaskDescription satelliteTaskDescription, final Runnable runnableForCompletion) {
			taskDescription.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					satelliteTaskDescription.assign(taskDescription);
					if (taskDescription.isFinished() && runnableForCompletion != null) {
						SwingUtilities.invokeLater(runnableForCompletion);
					}
				}
			});
			satelliteTaskDescription.assign(taskDescription);
		}
		@Override
		public int hashCode() {
			return url.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if ( !(obj instanceof Download) )
				return false;
			Download d = (Download) obj;
			return url.equals(d.url);
		}
	}
	/**
	 * Guarded by its own monitor. Entries are removed when a download finishes or fails, and all
	 * of them when any instance is disposed.
	 */
	static Map<URL, Download>	activeDownloads = new HashMap<URL, Download>();
	/**
	 * Returns null when the member has no media URL parameter; malformed text throws
	 * MalformedURLException.
	 */
	protected static URL getMediaURL(HeavyweightVisualMember member) throws MalformedURLException {
		Set<String> set = new HashSet<String>();
		set.add(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL);
		Map<String, String> map = member.getHeavyweightPlaybackParams(set);
		String mediaURLText = map.get(HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL);
		System.out.println("JavaFXMediaHeavyweightComponent mediaURL = " + mediaURLText);
		if (mediaURLText == null)
			return null;
		return new URL(mediaURLText);
	}
	@Override
	public void dispose() {
		Set<TaskDescription> taskDescriptions = new HashSet<TaskDescription>();
		ActiveEvent deactivation;
		synchronized(statusLock) {
			deactivation = new ActiveEvent(false);
			activeEvent = deactivation;
			synchronized (activeDownloads) {
				Iterator<URL> iter = activeDownloads.keySet().iterator();
				while (iter.hasNext()) {
					URL url = iter.next();
					Download download = activeDownloads.get(url);
					taskDescriptions.add(download.taskDescription);
				}
				activeDownloads.clear();
			}
		}
		// The player reference is captured now, so the stop applies to the player that is current
		// at dispose time.
		StopThread stopBrowsers = new StopThread(deactivation, player, taskDescriptions);
		stopBrowsers.start();
	}
	/**
	 * Only identity matters: StopThread compares its event with activeEvent using reference
	 * equality.
	 */
	static class ActiveEvent {
		ActiveEvent(boolean active) {
			this.active = active;
		}
		final int eventID = activeEventCtr++;
		final boolean active;
	}
	private static int			activeEventCtr = 0;
	class StopThread extends Thread {
		MediaPlayer player;
		ActiveEvent	event;
		Set<TaskDescription> taskDescriptions;
		StopThread(ActiveEvent event, MediaPlayer player, Set<TaskDescription> taskDescriptions) {
			super("Stopping JavaFXMediaHeavyweightComponent");
			this.player = player;
			this.event = event;
			this.taskDescriptions = taskDescriptions;
		}
		@Override
		public void run() {
			Platform.runLater(new Runnable() {
				public void run() {
					synchronized(statusLock) {
						// Checked on the JavaFX thread at run time, so a refresh that happens
						// between dispose and this point cancels the stop.
						if (event != activeEvent)
							return;
					}
					for (TaskDescription td : taskDescriptions)
						td.cancel();
					if (player != null)
						player.stop();
				}
			});
		}
	}
	/**
	 * panel is created eagerly; borderPane and scene are assigned on the JavaFX thread, and media,
	 * player and view are created there by the playback runnable.
	 */
	JFXPanel panel = new JFXPanel();
	BorderPane borderPane;
	Scene scene;
	Media media;
	MediaPlayer player;
	MediaView view;
	boolean preload;
	ActiveEvent activeEvent;
	Object statusLock = new Object();
	
	/**
	 * Progress panel shown while a download runs; its label is refreshed on every change to the
	 * task.
	 */
	class DownloadPanel extends DecoratedPanel {
		public DownloadPanel(TaskDescription taskDescription) {
			super(new GridBagLayout());
			this.taskDescription = taskDescription;
			taskDescription.addPropertyChangeListener(propertyChangeListener);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.SOUTH;
			c.insets = new Insets(2, 2, 2, 2);
			add(SpinningProgressBarUI.create(), c);
			c.gridy++;
			c.anchor = GridBagConstraints.NORTH;
			add(label, c);
			updateLabelText();
			setBorder(new EtchedBorder());
			setGlazeLevel(1.0f);
			setGlazeOpacity(0.6f);
			setBorderThickness(0.1f);
			setHighlightMaxBlend(0.1f);
			setHighlightStrokeCount(6);
			setLowerLeftCornerSize(0.0f);
			setLowerLeftCurvature(1.0f);
			setLowerRightCornerSize(0.0f);
			setLowerRightCurvature(1.0f);
			setShadowMaxBlend(0.08f);
			setShadowStrokeCount(6);
			setShadowAngle((float) (Math.PI / 2.0));
			setUpperLeftCornerSize(0.0f);
			setUpperLeftCurvature(1.0f);
			setUpperRightCornerSize(0.0f);
			setUpperRightCurvature(1.0f);
		}
		private static final long serialVersionUID = 1L;
		PropertyChangeListener	propertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				updateLabelText();
			}
		};
		TaskDescription			taskDescription;
		JLabel					label = new JLabel();
		private void updateLabelText() {
			// Integer percentage: a progress of 37 with a maximum of 200 gives 3700 / 200 = 18,
			// shown as 18%.
			int value = (100 * taskDescription.getProgress()) / taskDescription.getMaximum();
			label.setText(value + "%");
			label.setVisible(true);
		}
	}
	
}
