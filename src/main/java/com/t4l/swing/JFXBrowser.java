/*
 * Builds a Swing window that shows either a JavaFX web page or a JavaFX media player in the same
 * area, switching between them with a CardLayout and a toolbar with back, Web/Media, URL, Browse
 * and search controls. The constructor lays out the Swing controls and posts the JavaFX scene
 * setup to the FX thread, which then posts back to the Swing thread to add the two cards and
 * enable the controls. Every load goes through updateContentFromURLField. It reads the URL field
 * on the Swing thread and hands the work to the FX thread, using the Web button's selected state
 * to choose between web and media. The fxComponents holder is shared by both threads, and its
 * scene, engine and player fields are set and used inside Platform.runLater tasks.
 */
package com.t4l.swing;

import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.plaf.RoundTextFieldUI;
import com.t4l.swing.resources.TriangleIcon;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class JFXBrowser extends JFrame {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the window on the Swing event thread, which the constructor relies on; any exception
	 * from the constructor is printed and no window appears.
	 */
	public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                	JFXBrowser test = new JFXBrowser();
                	test.setVisible(true);
                	test.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	
	/**
	 * Holds the JavaFX side of the window. The two JFXPanels are created during field
	 * initialization, which starts the JavaFX runtime before the constructor calls
	 * Platform.runLater. The other fields stay null until the FX setup task fills them in.
	 */
	class Components {
		JFXPanel webPanel = new JFXPanel();
		BorderPane webBorderPane;
		WebView webView;
		WebEngine webEngine;
		Scene webScene;
		
		JFXPanel mediaPanel = new JFXPanel();
		BorderPane mediaBorderPane;
		Scene mediaScene;
		MediaPlayer mediaPlayer;

	}
	
	final Components fxComponents = new Components();
	
	
	/**
	 * The initial text is the page loaded when the web card is first shown.
	 */
	JTextField urlField = new JTextField("http://trailers.apple.com/trailers/");
	JTextField searchField = new JTextField();
	JPanel bigPanel = new JPanel();
	JButton backButton = new JButton();
	JButton webButton = new JButton("Web");
	JButton mediaButton = new JButton("Media");
	JButton browseButton = new JButton("Browse");
	/**
	 * The "web" and "media" cards are added to cardPanel later, from the FX setup callback, so the
	 * card panel starts out empty.
	 */
	CardLayout cardLayout = new CardLayout();
	JPanel cardPanel = new JPanel(cardLayout);
	
	public JFXBrowser() throws Exception {
		super("JavaFX Demo");
			

		
				// Row 0 holds the toolbar from left to right and row 1 holds the card panel. The
				// same constraints object is reused, so each later add changes only the fields it
				// sets again.
				getContentPane().setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0;
				c.weighty = 0;
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(5, 5, 5, 5 );
				getContentPane().add(backButton, c);
				
				// The insets between the Web and Media buttons are zero, so the two clustered
				// buttons sit flush against each other.
				c.insets = new Insets(5, 5, 5, 0 );
				++c.gridx;
				getContentPane().add(webButton, c);

				c.insets = new Insets(5, 0, 5,5);
				++c.gridx;
				getContentPane().add(mediaButton, c);
				
				backButton.setUI(new GradientButtonUI());
				ButtonCluster.install(new AbstractButton[]{webButton, mediaButton}, new GradientButtonUI(), true);
				
				++c.gridx;
				// Extra width is split by weight between the URL field (1) and the search field
				// (0.4); for example, 140 spare pixels give 100 to the URL field and 40 to the
				// search field.
				c.weightx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				getContentPane().add(urlField, c);
				++c.gridx;
				c.weightx = 0;
				getContentPane().add(browseButton, c);
				++c.gridx;
				c.weightx = .4f;
				getContentPane().add(searchField, c);
				
				++c.gridy;
				c.gridx = 0;
				// REMAINDER makes the card panel span every toolbar column, and weighty 1 gives it
				// all the vertical growth.
				c.gridwidth=GridBagConstraints.REMAINDER;
				c.fill = GridBagConstraints.BOTH;
				c.weighty = 1;
				getContentPane().add(cardPanel, c);

				bigPanel.setPreferredSize(new Dimension(480, 360));
				backButton.setIcon(new PaddedIcon(new TriangleIcon(7, 12, 12), 5, 5, 5, 5));
				
				searchField.setUI(new RoundTextFieldUI());
		// Scene and node construction must happen on the FX thread. Because main builds the window
		// on the Swing thread, the nested invokeLater cannot run until this constructor returns,
		// so it re-enables the controls after they are disabled at the end of the constructor.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				fxComponents.webBorderPane = new BorderPane();
				fxComponents.webView = new WebView();
				fxComponents.webEngine = fxComponents.webView.getEngine();
				fxComponents.webBorderPane.setCenter(fxComponents.webView);
				
				
				fxComponents.webScene = new Scene(fxComponents.webBorderPane,
											     javafx.scene.paint.Color.ALICEBLUE);
				fxComponents.webPanel.setScene(fxComponents.webScene);


				fxComponents.mediaBorderPane = new BorderPane();
				fxComponents.mediaScene = new Scene(fxComponents.mediaBorderPane,
											     javafx.scene.paint.Color.ALICEBLUE);
				fxComponents.mediaPanel.setScene(fxComponents.mediaScene);
				
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						searchField.setEnabled(true);
						urlField.setEnabled(true);
						webButton.setEnabled(true);
						mediaButton.setEnabled(true);
						browseButton.setEnabled(true);
						
						cardPanel.add(fxComponents.webPanel, "web");
						cardPanel.add(fxComponents.mediaPanel, "media");
						
						// Shows the web card and loads whatever the URL field holds; this also
						// re-enables the back button.
						setWebView();
					}
				});
			}
		});
		
		urlField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateContentFromURLField();
			}
			

		});
		
		searchField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The query is form-encoded as UTF-8, so "a b" becomes "a+b". If encoding
					// throws, the URL field keeps its old text and that old URL is loaded.
					urlField.setText("https://www.google.com/search?q=" + URLEncoder.encode(searchField.getText(), "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				updateContentFromURLField();
			}
		});
		
		
		
		browseButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// With a Frame owner the dialog is modal, so setVisible blocks until the user
				// picks a file or cancels; getFile returns null on cancel.
				FileDialog fd = new FileDialog(JFXBrowser.this);
				fd.pack();
				fd.setLocationRelativeTo(null);
				fd.setVisible(true);
				if (fd.getFile()==null)
					return;
				
				File file = new File(fd.getDirectory() + fd.getFile());
				
				try {
					
					// The chosen file is turned into a file: URL string, so the same load path
					// serves both web pages and local media.
					urlField.setText(file.toURI().toURL().toString());
					updateContentFromURLField();
					
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}
		});
		
		
		backButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// WebEngine may only be used on the FX thread, so the script is posted there
				// instead of being run from the Swing listener.
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						fxComponents.webEngine.executeScript("history.back()");
					}
				});
			}
			
		});
		
		
		webButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setWebView();
			}
		});
		
		mediaButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setMediaView();
			}
		});
		
		
		browseButton.setUI(new GradientButtonUI());
		// Platform.runLater runs tasks in the order they were posted, so the load this triggers
		// runs after the setup task has assigned webEngine.
		setWebView();
		
		
		// The controls stay disabled until the FX setup callback has added the cards and enabled
		// them again.
		searchField.setEnabled(false);
		urlField.setEnabled(false);
		backButton.setEnabled(false);
		webButton.setEnabled(false);
		mediaButton.setEnabled(false);
		browseButton.setEnabled(false);
		
		pack();
	}
	
	
	private void updateContentFromURLField() {
		// The text is captured on the Swing thread into a final local, so the FX task uses this
		// snapshot rather than reading the Swing field off its thread.
		final String url = urlField.getText();
		if (webButton.isSelected()) {
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					// Switching to a web load stops and releases any playing media, so its audio
					// does not keep running behind the web card.
					disposeMediaPlayer();
					fxComponents.webEngine.load(url);
				}
			});
		}
		else {
			Platform.runLater(new Runnable() {
				
				@Override
				public void run() {
					System.out.println("Changing media to: " + url);
					Media media = new Media(url);
					
					// These listeners only print property changes to standard output; they have no
					// effect on loading or playback.
					media.errorProperty().addListener(new ChangeListener<MediaException>() {

						@Override
						public void changed(ObservableValue<? extends MediaException> value,
								MediaException oldValue, MediaException newValue) {
							System.out.println("Media error change: " + value);
						}
						
					});
					
					media.durationProperty().addListener(new InvalidationListener() {

						@Override
						public void invalidated(Observable o) {
							System.out.println("Media duration invalidated: " + o);
						}
					});
					
					media.errorProperty().addListener(new InvalidationListener() {

						@Override
						public void invalidated(Observable o) {
							System.out.println("Media error invalidated: " + o);
						}
					});
					
					media.durationProperty().addListener(new ChangeListener<Duration>() {

						@Override
						public void changed(
								ObservableValue<? extends Duration> value,
								Duration oldValue, Duration newValue) {
							System.out.println("Media duration change: " + value);
						}
						
					});
					
					media.getMetadata().addListener(new MapChangeListener<String, Object>() {

						@Override
						public void onChanged(
								javafx.collections.MapChangeListener.Change<? extends String, ? extends Object> change) {
							System.out.println("Media metadata change: " + change);
						}
					});
					
					
					media.getMarkers().addListener(new MapChangeListener<String, Duration>() {

						@Override
						public void onChanged(
								javafx.collections.MapChangeListener.Change<? extends String, ? extends Duration> change) {
							System.out.println("Media markers change: " + change);
						}
						
					});
					
					
					// Each call builds a fresh Media and MediaPlayer; the earlier player is
					// stopped and disposed before being replaced in the pane.
					disposeMediaPlayer();
					MediaPlayer mediaPlayer = new MediaPlayer(media);
					// The new player is stored only after the old one has been disposed, so
					// fxComponents.mediaPlayer always refers to the player shown in the pane.
					fxComponents.mediaPlayer = mediaPlayer;

					mediaPlayer.bufferProgressTimeProperty().addListener(new ChangeListener<Duration>() {

						@Override
						public void changed(
								ObservableValue<? extends Duration> value,
								Duration oldValue, Duration newValue) {
							System.out.println("MediaPlayer buffer progress change: " + value);
							
						}
					});
					
					mediaPlayer.errorProperty().addListener(new ChangeListener<MediaException>() {

						@Override
						public void changed(
								ObservableValue<? extends MediaException> value,
								MediaException oldValue, MediaException newValue) {
							System.out.println("MediaPlayer error change: " + value);
							
						}
					});
					
					mediaPlayer.statusProperty().addListener(new ChangeListener<Status>() {

						@Override
						public void changed(
								ObservableValue<? extends Status> value,
								Status oldStatus, Status newStatus) {
							System.out.println("MediaPlayer status changed: " + value);
						}
					});
					
					
					MediaView mediaView = new MediaView(mediaPlayer);
					// INDEFINITE makes the media loop from the start each time it ends.
					mediaPlayer.setCycleCount(MediaPlayer.INDEFINITE);
					
					fxComponents.mediaBorderPane.setCenter(mediaView);
					mediaPlayer.play();
				}
			});
		}
	}
	
	/**
	 * Stops and releases the current media player, if any. Must run on the FX thread.
	 */
	private void disposeMediaPlayer() {
		// Setting the field to null makes a second call do nothing, so callers may call this
		// whether or not media has ever been loaded.
		if (fxComponents.mediaPlayer != null) {
			fxComponents.mediaPlayer.stop();
			fxComponents.mediaPlayer.dispose();
			fxComponents.mediaPlayer = null;
		}
	}
	
	/**
	 * The buttons' selected states act as the mode flag that updateContentFromURLField reads, so
	 * they must be set before it is called. Back is enabled only here because it drives the web
	 * engine's history.
	 */
	private void setWebView() {
		backButton.setEnabled(true);
		webButton.setSelected(true);
		mediaButton.setSelected(false);
		cardLayout.show(cardPanel, "web");
		updateContentFromURLField();
	}
	
	/**
	 * Reloads the same URL field text as media in the media card, disposing and replacing any
	 * current player.
	 */
	private void setMediaView() {
		backButton.setEnabled(false);
		webButton.setSelected(false);
		mediaButton.setSelected(true);
		cardLayout.show(cardPanel, "media");
		updateContentFromURLField();
	}
	
}
