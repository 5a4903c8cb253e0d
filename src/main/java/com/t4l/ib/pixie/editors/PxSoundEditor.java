/*
 * Edits the sound stored on the current canvas under AudioUtilities.KEY_AUDIO. It offers record,
 * play and clear buttons, and menu items that clear the sound or pick an audio file. One action
 * listener handles every button and menu event; it first copies the selected document editor and
 * canvas into targetEditor and targetCanvas, which the later lock and SetAudio calls use,
 * including those made on worker threads. Each change holds a "Canvas.Sound" lock for that canvas:
 * startSoundTransaction must succeed before the work starts and stopSoundTransaction releases the
 * lock afterwards. Changes reach the document as SetAudio actions, and updateComponents rebuilds
 * the icons, status text and enabled states from the shared player, the recorder and the lock
 * state.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRecorder;
import com.t4l.audio.AudioRecorderFactory;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayerManager;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.RoundIconButton;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetAudio;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PxSoundEditor extends Editor {
	/**
	 * Static icons are loaded once from Pixie's resources and shared by every instance; the record
	 * and play buttons swap between the start and stop pairs.
	 */
	public final static ImageIcon stopPlaying = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopPlaying.png"));
	public final static ImageIcon stopRecording = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorStopRecording.png"));
	public final static ImageIcon startRecording = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorRecord.png"));
	public final static ImageIcon startPlaying = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorPlay.png"));
	public final static ImageIcon clearSound = ImageUtilities.getIcon(Pixie.class.getResource("resources/pxSoundEditorDeleteSound.png"));
	
	LocalizedMenuItem clearSoundItem = new LocalizedMenuItem("PxSoundEditor.ClearSound");
	LocalizedMenuItem selectSoundItem = new LocalizedMenuItem("PxSoundEditor.ChooseSoundFile");
	ApplicationFrame frame;
	JPanel buttonRow;
	AudioRecorder simpleAudioRecorder;
	DocumentManager docManager;
	
	public PxSoundEditor(ApplicationFrame frame) {
		super(frame);
		this.frame = frame;

		docManager = frame.getDocumentManager();
		// When a locking message arrives whose locks conflict with the sound lock of the frame's
		// current canvas, the controls are refreshed so their enabled state and the "Locked"
		// status follow other members' locks.
		docManager.addLockingListener(
			new CollaborationGroup.LockingListener() {
				public void onLockingMessage(CollaborationGroup.LockingMessage lockingMessage) {
					if (Lock.conflicts(Arrays.asList(lockingMessage.getLocks()), DocumentNodeLock.lockProperties("Canvas.Sound", PxSoundEditor.this.frame.getCanvas())))
						updateComponents();
				}
			}
		);
		
		soundRecord = new RoundIconButton(startRecording);
		soundPlay = new RoundIconButton(startPlaying);
		soundClear = new RoundIconButton(clearSound);

		soundRecord.setToolTipText(new LocalizedString.Basic("PxSoundEditor.RecordASound"));
		soundPlay.setToolTipText(new LocalizedString.Basic("PxSoundEditor.PlayTheSound"));
		soundClear.setToolTipText(new LocalizedString.Basic("PxSoundEditor.ClearTheSound"));
		
		// The three buttons and the two menu items share one listener, which tells them apart by
		// the event source.
		soundRecord.addActionListener(actionListener);
		soundPlay.addActionListener(actionListener);
		soundClear.addActionListener(actionListener);

		soundRecord.setBorder(new EmptyBorder(0,0,0,0));
		soundPlay.setBorder(new EmptyBorder(0,0,0,0));
		soundClear.setBorder(new EmptyBorder(0,0,0,0));
		
		clearSoundItem.addActionListener(actionListener);
		selectSoundItem.addActionListener(actionListener);

		// If the recorder is null, the record button does nothing and the recording checks
		// elsewhere are skipped.
		simpleAudioRecorder = AudioRecorderFactory.get().create();
		
		buttonRow = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		buttonRow.add(soundRecord, c);
		
		c.gridx++;
		buttonRow.add(soundPlay, c);
		
		// The filler has weightx 1 while the buttons have 0, so it takes all the spare width and
		// pushes the clear button to the right edge, away from record and play.
		JComponent fluff = new JPanel();
		fluff.setPreferredSize(new Dimension(10,10));
		fluff.setOpaque(false);
		c.weightx = 1;
		c.gridx++;
		buttonRow.add(fluff, c);
		
		c.gridx++;
		c.weightx = 0;
		buttonRow.add(soundClear, c);
	}
	
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] {SetAudio.class});
	}
	
	public int getEditingPanelAlignment() {
		return 3;
	}

	/**
	 * Returns null when the component has no audio value; any non-null value is cast to
	 * AudioEntry.
	 */
	private AudioEntry getAudioEntry(VisualComponent c) {
		Object obj = c.getValue(AudioUtilities.KEY_AUDIO);
		if (obj != null)
			return (AudioEntry)obj;
		else
			return null;
	}
	
	/**
	 * Reads from the frame's current canvas rather than the leading selection, and returns null
	 * when no canvas is open.
	 */
	public AudioEntry getAudioEntry() {
		VisualCanvas vc = frame.getCanvas();
		if (vc == null)
			return null;
		return getAudioEntry(vc);
	}

	/**
	 * Set on every action event and read later by setAudioInTarget and the lock methods, so those
	 * calls act on the canvas chosen when the button was pressed.
	 */
	DocumentEditor targetEditor = null;
	VisualCanvas targetCanvas = null;
	
	LocalizedLabel soundLabel = new LocalizedLabel(Strings.getDefaultStrings(), "PxSoundEditor.Sound");
	RoundIconButton soundPlay;
	RoundIconButton soundRecord;
	RoundIconButton soundClear;
	JLabel status = new JLabel(" ");

	/**
	 * Runs on its own thread from playSound; it takes the sound lock before playing, and the
	 * finally block releases it whether play returns or throws. updateHook is passed twice, and it
	 * only refreshes the controls.
	 */
	Runnable playSoundRunnable = new Runnable() {
		public void run() {
			AudioEntry ae = getAudioEntry();
			if (ae != null) {
				boolean hasLock = startSoundTransaction();
				if (!hasLock) return;
				try {
					SimpleAudioPlayerManager.commonManager.play(ae.getFile(), true, ae.getVolume(), updateHook, updateHook);
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					stopSoundTransaction();
				}
			}
		}
	};

	ActionListener actionListener =
		new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Non-zero only while updateComponents is running, so events fired during that
				// refresh are ignored.
				if (adjustingControls > 0)
					return;
				targetEditor = docManager.getSelectedDocumentEditor();	// this should be the document that we select a canvas and figure out what to do with it
				targetCanvas = frame.getCanvas();
				Object source = e.getSource ();
				
				if (source == soundPlay) {
					AudioEntry ae = getAudioEntry(frame.getCanvas());
					if (ae == null)
						; // nothing to do, no audio to play
					else {
						// Compares File references, not paths. If the shared player holds a
						// different File object, or none, playback starts; otherwise the click
						// stops it.
						if (SimpleAudioPlayerManager.commonManager.getFile() != ae.getFile())
							playSound();
						else
							stopSound();
					}
				} else if (source == soundRecord) {
					if (simpleAudioRecorder == null)
						return;
					// The record button toggles. Both directions run on a new thread so the start
					// or stop work does not block the listener.
					if (simpleAudioRecorder.isRecording()) {
						Thread play = new Thread(stopRecordRunnable);
						play.start();
					} else {
						Thread play = new Thread(startRecordRunnable);
						play.start();
					}
				} else if (source == soundClear || source == clearSoundItem) {
					// The clear path takes the lock before asking for confirmation. A "no" answer
					// returns inside the try block, so the finally block still releases the lock.
					boolean hasLock = startSoundTransaction();
					if (!hasLock) return;
					try {
						boolean b = MessageDialog.showWarningDialog(frame, Strings.Get("PxSoundEditor.ConfirmRemoveSound"), true);
						if (!b) return;
						try {
							setAudioInTarget(null);
						} catch (Exception e2) {
							ErrorManager.println(e2);
						}
					} finally {
						stopSoundTransaction();
					}
				} else if (source == selectSoundItem) {
					boolean hasLock = startSoundTransaction();
					if (!hasLock) return;
					try {
						// Declining to replace an existing sound returns early; the finally block
						// still releases the lock.
						if (!replaceSound()) 
							return;
					
						FilenameFilter filter = AudioUtilities.getFilenameFilter();

						File file =
							MiscFileDialog.openFileDialog(
								null,
								appFrame,
								filter,
								Strings.Get("PxSoundEditor.AudioFiles"));

						// A cancelled file dialog throws UserCancelledException out of the
						// listener after the finally block has released the lock.
						if (file == null)	// dialog canceled
							throw new UserCancelledException();

						try {
							AudioEntry r;
							// The AudioEntry constructor is chosen by whether QTMiddleMan reports
							// QTJava working. Both forms start at 0.0, take the file's name and
							// are set not to loop.
							if (QTMiddleMan.isQTJavaWorking())
								r = new AudioEntry(0.0, file, file.getName());
							else
								r = new AudioEntry(0.0, file, file.getName(), 0);
							r.setLooping(false);
							setAudioInTarget(r);
							soundPlay.setEnabled(true);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					} finally {
						stopSoundTransaction();
					}
				}
			}
		};

	/**
	 * Returns true without asking when there is no current sound. Otherwise the buttons are
	 * ordered No, Yes, so only index 1 (Yes) returns true; choosing No (0) or any other result
	 * returns false.
	 */
	private boolean replaceSound() {	
		if (getAudioEntry() == null) {
			return true;
		}
		
		int ret = MessageDialog.showDialog(frame, Strings.Get("PxSoundEditor.ChangeSound"), 
                        MessageDialog.QUESTION_ICON, Strings.Get("PxSoundEditor.ConfirmChangeSound"), null, 
                        new String[]{Strings.Get("PxSoundEditor.No"), Strings.Get("PxSoundEditor.Yes")}, null, null, null, true);
		return (ret == 1);
	}
	
	/**
	 * Releases the lock that startRecordRunnable acquired, so it must follow a successful start.
	 * It disables every control while the recorder is stopped and the audio is resampled.
	 */
	Runnable stopRecordRunnable = new Runnable() {
		public void run() {
			soundPlay.setEnabled(false);
			soundClear.setEnabled(false);
			soundRecord.setEnabled(false);
			clearSoundItem.setEnabled(false);
			selectSoundItem.setEnabled(false);
			status.setText(Strings.Get("PxSoundEditor.CleaningUp"));
			try {
				AudioEntry r = null;
				// The recorder is checked and stopped inside a synchronized block. If two stop
				// threads race, for example from acceptsObject and the button, only one stops it
				// and receives the entry; the other sees r as null and stores nothing.
				synchronized (simpleAudioRecorder) {
					if (simpleAudioRecorder.isRecording()) {
						simpleAudioRecorder.stopRecording();
						r = simpleAudioRecorder.getAudioEntry();
					}
				}
				if (r != null) {
					r.setName(Strings.Get("PxSoundEditor.Recorded"));
					r.setLooping(false);

					String pref = PreferenceManager.roaming.getString("sound.recording", SoundRecordingOption.DEFAULT_QUALITY);
					// Any saved quality that is not one of the four known values falls back to
					// medium before resampling.
					if (!pref.equals(AudioUtilities.VALUE_QUALITY_LOW) && !pref.equals(AudioUtilities.VALUE_QUALITY_MED) && 
						!pref.equals(AudioUtilities.VALUE_QUALITY_HIGH) && !pref.equals(AudioUtilities.VALUE_QUALITY_BEST))
						pref = AudioUtilities.VALUE_QUALITY_MED;

					AudioUtilities.resampleAudioEntry(r, pref);

					try {
						setAudioInTarget(r);
					} catch (Exception e2) {
						System.err.println("PxSoundEditor.stopRecordRunnable: " + e2);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These resets run even when stopping or storing fails, because the exceptions above
			// are caught and only printed.
			soundRecord.setIcon(startRecording);
			soundRecord.setEnabled(true);
			
			soundPlay.setEnabled(true);
			soundClear.setEnabled(true);
			clearSoundItem.setEnabled(true);
			selectSoundItem.setEnabled(true);
			
			stopSoundTransaction();
		}
	};

	/**
	 * On success the lock is deliberately kept and the record button becomes a stop button. On a
	 * declined replace or a failed start, the lock is released here instead.
	 */
	Runnable startRecordRunnable = new Runnable() {
		public void run() {
			boolean hasLock = startSoundTransaction();
			if (!hasLock) return;
		
			if (replaceSound()) {	
				soundPlay.setEnabled(false);
				soundClear.setEnabled(false);
				soundRecord.setEnabled(false);
				clearSoundItem.setEnabled(false);
				selectSoundItem.setEnabled(false);
				status.setText(Strings.Get("PxSoundEditor.Preparing"));

				try {
					simpleAudioRecorder.startRecording();
					status.setText(Strings.Get("PxSoundEditor.Recording"));
									
					soundRecord.setIcon(stopRecording);
					soundRecord.setEnabled(true);
				} catch (Exception e) {
					// The lock is released before the controls are restored. The restore runs on
					// the event thread, and play and clear are enabled only if a sound is still
					// present.
					stopSoundTransaction();
					try {
						MiscAWT.invokeAndWait(
							new Runnable() {
								public void run() {
									soundRecord.setIcon(startRecording);
									soundRecord.setEnabled(true);
									status.setText(" ");
									AudioEntry ae = getAudioEntry();
	
									soundPlay.setEnabled(ae != null);
									soundClear.setEnabled(ae != null);
									clearSoundItem.setEnabled(ae != null);
									selectSoundItem.setEnabled(true);
								}
							});
					} catch (Exception e1) {
					}
					
					// A UserFriendlyException shows its own message; any other exception shows the
					// generic "UnableToRecord" text. Both are also logged.
					if (e instanceof UserFriendlyException) {
						ErrorManager.println(e);
						MessageDialog.showErrorDialog(frame, e.getMessage());
					} else {
						ErrorManager.println(e);
						MessageDialog.showErrorDialog(frame, Strings.Get("UnableToRecord"));
					}
				}
			} else {
				stopSoundTransaction();
			}
		}
	};
	
	public void updateComponents() {
		// The counter is incremented and, in the finally block, decremented, so even the early
		// return below leaves it balanced.
		adjustingControls++;
		try {
			if (docManager.getDocumentEditorCount() == 0)
				return;
			soundPlay.setIcon(isPlaying() ? stopPlaying : startPlaying);
			boolean isRecording = simpleAudioRecorder != null && simpleAudioRecorder.isRecording();
			soundRecord.setIcon(isRecording ? stopRecording : startRecording);
		
			// the sound belongs to the canvas of the leading selection
			DocumentNode lead = selectionModel.getLeadingSelection();
			VisualCanvas canvas = null;
			if (lead instanceof VisualComponent)
				canvas = ((VisualComponent) lead).getCanvas();
				
			if (canvas != null) {
				boolean locked = false;
				if (!appFrame.getActionManager().areLocksAvailable(-1, DocumentNodeLock.lockProperties("Canvas.Sound", canvas)))
					locked = true;
				
				status.setText("");
				
				AudioEntry ae = getAudioEntry(canvas);
				if (ae != null) {
					String name = ae.getName();
					// Long names are cut to 30 characters: a 40-character name keeps its first 27
					// characters plus "...".
					if (name.length() > 30) {
						name = name.substring(0, 27) + "...";
					}
					status.setText(name);
				}
	
				// The lock message replaces any sound name already shown.
				if (locked) {
					status.setText("Locked by team member");
				} 
				
				// Record stays enabled while recording, so the user can stop. Play, clear and
				// select are disabled while recording or while another member holds the lock.
				soundRecord.setEnabled(!locked);
				soundPlay.setEnabled(ae != null && !locked && !isRecording);
				soundClear.setEnabled(ae != null && !locked && !isRecording);
				clearSoundItem.setEnabled(ae != null && !locked && !isRecording);
				selectSoundItem.setEnabled( !locked && !isRecording);
			}
		} finally {
			adjustingControls--;
		}
	}

	public void playSound() {
		Thread play = new Thread(playSoundRunnable, "PxSoundEditor:playSound");
		play.start();
		// The refresh runs right after the thread starts, so it may run before playback has begun;
		// updateHook refreshes again from the player.
		updateComponents();
	}
	
	/**
	 * Returns without stopping anything when no canvas is open. Otherwise it stops the shared
	 * player and releases any sound lock this editor holds.
	 */
	public void stopSound() {
		VisualCanvas vc = frame.getCanvas();
		if (vc == null)
			return;
		stopPlaying();
		stopSoundTransaction();

		soundPlay.setIcon(startPlaying);
		updateComponents();
	}
	
	public void stopAll() {
		// Stops playback right away but stops recording on a separate thread, so stopAll can
		// return while the recorder is still stopping.
		stopSound();
		if (simpleAudioRecorder != null && simpleAudioRecorder.isRecording()) {
			Thread play = new Thread(stopRecordRunnable);
			play.start();
		}
	}

	
	/**
     * Gives this editor a chance to make sure that the canvas selected is
     * the one it can work with or not.
     */
	public boolean acceptsSelection() {
		// Requires the canvas panel to exist and be in DEFAULT_MODE. Beyond that, one selected
		// object must be a main image, and two must include both a main and a background image;
		// any other count is rejected.
		if (frame.getVisualCanvasPanel() == null || frame.getVisualCanvasPanel().getMode() != ScrollablePreview.DEFAULT_MODE)
			return false;

		Object[] selection = getSelectionModel().getSelection();
		if (selection.length == 2) {
			if (Pixie.getMainImage(selection) != null && Pixie.getBackgroundImage(selection) != null) 
				return true;
			else
				return false;
		} else if (selection.length == 1) {
			if (Pixie.getMainImage(selection) != null) 
				return true;
			else
				return false;
		} else
			return false;	
	}
	
	/**
	 * Indicates whether this editor should be shown based on the
	 * selected object. This will only show for main images.
	 * Any recording in progress is stopped.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		// The recording is stopped on a new thread, so this method returns before the stop and the
		// storing of the recorded sound finish.
		if (simpleAudioRecorder != null && simpleAudioRecorder.isRecording()) {
			Thread play = new Thread(stopRecordRunnable);
			play.start();
		}
		
		return Pixie.isMainImage(obj);
	}
	
	public JComponent[][] getComponents() {
		// Two rows: the sound label beside the status text, then the whole button row.
		return new JComponent[][]{{soundLabel, status}, {buttonRow}};
	}

	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(soundLabel, status, true);
		layout.addRow(buttonRow, 0, true);
		return true;
	}

	/**
	 * A counter rather than a flag, so nested refreshes keep the listener muted until the
	 * outermost one ends.
	 */
	private int adjustingControls = 0;
	
	public void updateObjectMenu(JMenu menu) {
		if (shouldShow() == false)
			return;

		// A separator is added only when other items already fill the menu.
		if (menu.getItemCount() > 0)
			menu.addSeparator();

		menu.add(clearSoundItem);
		menu.add(selectSoundItem);
	}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
	
		clearSoundItem.updateLocale(l);
		selectSoundItem.updateLocale(l);
	}

	private void setAudioInTarget(AudioEntry newAudio) throws LockedException {
		// Does nothing when the target editor has been closed since the event was captured.
		// Otherwise it stops any playback, then performs SetAudio on the captured canvas through
		// that editor's action manager; null removes the sound.
		if (docManager.containsDocumentEditor(targetEditor)) {
			SimpleAudioPlayerManager.commonManager.stop();
			SetAudio action = new SetAudio(targetEditor.getActionManager().newActionContext(), 
									new Object[] {targetCanvas},
									newAudio, null);
			targetEditor.getActionManager().perform(action);
		}
	}
	
	Runnable updateHook = 
		new Runnable() {
			public void run() {
				updateComponents();
			}
		};
		
	/**
	 * Stops the shared player, whatever file it is playing.
	 */
	private void stopPlaying() {
		SimpleAudioPlayerManager.commonManager.stop();
	}
	
	private boolean isPlaying() {
		// The player is shared by every instance, so any loaded file counts as playing here.
		return (SimpleAudioPlayerManager.commonManager.getFile() != null);
	}

	
	// lock on the target canvas's sound, held for the duration of a sound operation
	long currentTransactionID = -1;

	/**
	 * Each call draws a fresh transaction ID, keyed to targetCanvas, which the listener must have
	 * set beforehand. The ID is stored only when the lock is granted.
	 */
	private boolean startSoundTransaction() {
		long transactionID = Action.ActionIDGenerator.nextLong();
		boolean locked = appFrame.getActionManager().acquireLocks(transactionID, DocumentNodeLock.lockProperties("Canvas.Sound", targetCanvas));
		if (locked)
			currentTransactionID = transactionID;
		return locked;
	}
	
	private boolean stopSoundTransaction() {
		// -1 means no lock is held, so repeated calls, for example from stopSound after playback
		// ended, do nothing and return false.
		if (currentTransactionID == -1)
			return false;
		
		if (appFrame == null || appFrame.getActionManager() == null)
			return false;
		
		// Releases the lock for targetCanvas under the stored ID and clears the ID only when the
		// release succeeds.
		boolean released = appFrame.getActionManager().releaseLocks(currentTransactionID, DocumentNodeLock.lockProperties("Canvas.Sound", targetCanvas));
		if (released)
			currentTransactionID = -1;
		return released;
	}

}
