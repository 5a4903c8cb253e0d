package com.t4l.audio;

import com.t4l.error.ErrorManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/**
 * A small controller for a QuickTime movie: a play/stop button and a slider that shows, and
 * sets, the movie's time. dispose() stops the movie and frees it.
 */
public class QTControllerTimeline extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Movie movie;
	private final JButton playButton = new JButton("\u25B6");
	private final JSlider slider;
	/** Moves the slider along while the movie plays. */
	private final Timer timer;
	/** Set while the timer moves the slider, so that the move is not taken as the user's. */
	private boolean updating = false;

	public QTControllerTimeline(Movie movie) throws QTException {
		super(new BorderLayout());
		this.movie = movie;
		slider = new JSlider(0, movie.getDuration(), 0);
		add(playButton, BorderLayout.WEST);
		add(slider, BorderLayout.CENTER);

		// Ticks every 100 ms on the event thread. refresh() stops it once the movie's rate drops
		// to 0, for example at the end.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				togglePlayback();
			}
		});
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Changes made by refresh() are skipped, so a timer tick never seeks the movie to
				// the time it already has.
				if (updating) {
					return;
				}
				try {
					QTControllerTimeline.this.movie.setTimeValue(slider.getValue());
				} catch (QTException ex) {
					ErrorManager.println(ex);
				}
			}
		});
	}

	private void togglePlayback() {
		try {
			// A rate of 0 means the movie is stopped.
			if (movie.getRate() != 0) {
				movie.stop();
				timer.stop();
			} else {
				// At the end, playing starts again from the beginning.
				if (movie.getTime() >= movie.getDuration()) {
					movie.setTimeValue(0);
				}
				movie.start();
				timer.start();
			}
			refresh();
		} catch (QTException e) {
			ErrorManager.println(e);
		}
	}

	private void refresh() {
		try {
			// This is set before setValue, which calls the change listener at once. It is cleared
			// in finally, so a failed refresh does not leave the user's slider moves ignored.
			updating = true;
			slider.setValue(movie.getTime());
			boolean playing = movie.getRate() != 0;
			playButton.setText(playing ? "\u25A0" : "\u25B6");
			if (!playing) {
				timer.stop();
			}
		} catch (QTException e) {
			ErrorManager.println(e);
			timer.stop();
		} finally {
			updating = false;
		}
	}

	/** Stops the movie and frees it; the controller is not used after this. */
	public void dispose() {
		timer.stop();
		try {
			movie.stop();
			movie.disposeQTObject();
		} catch (QTException e) {
			ErrorManager.println(e);
		}
	}
}
