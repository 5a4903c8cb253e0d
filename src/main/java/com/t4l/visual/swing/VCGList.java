/*
 * Shows the children of a VisualCanvasGroup as thumbnail cells. Renames, deletes and drag reorders
 * never touch the model directly: each is wrapped in an action and performed through the frame's
 * action manager. Cells are repainted when action-manager events report visual changes to nodes
 * under the group. Each cell whose canvas has a supported audio file gets an overlaid AudioButton;
 * all buttons drive one shared player and hold collaboration locks while their file plays. Name
 * editing similarly holds locks in a transaction that stays open until it is released.
 */
package com.t4l.visual.swing;

import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.audio.SimpleAudioPlayerManager;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ThumbnailComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Nameable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ListUI;

/**
 * The VCGList class is a scrollable jList of VisualCanvas objects in a
 * VisualCanvasGroup. Changes made to the list are propagated to the listening
 * ApplicationFrame, whose action manager must ultimately modify the contents of
 * the list through actions.
 */
public class VCGList extends VisualList {
	private static final long serialVersionUID = 1L;

	/**
	 * Button images are loaded once for the class, from resources located relative to
	 * LibraryFileLabel.
	 */
	static BufferedImage playImage = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryPlay.png"));

	static BufferedImage playDisabledImage = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryPlayUnselected.png"));

	static BufferedImage stopImage = ImageUtilities
			.createBufferedImage(LibraryFileLabel.class
					.getResource("resources/buttonLibraryStop.png"));

	/**
	 * Pressed variants put the 2-pixel padding on the opposite sides, so the image appears to
	 * shift while the button is held down.
	 */
	static Icon playIcon = new PaddedIcon(new ImageIcon(playImage), 0, 0, 2, 2);

	static Icon playDisabledIcon = new PaddedIcon(new ImageIcon(
			playDisabledImage), 0, 0, 2, 2);

	static Icon stopIcon = new PaddedIcon(new ImageIcon(stopImage), 0, 0, 2, 2);

	static Icon playPressedIcon = new PaddedIcon(new ImageIcon(playImage), 2,
			2, 0, 0);

	static Icon stopPressedIcon = new PaddedIcon(new ImageIcon(stopImage), 2,
			2, 0, 0);

	/**
	 * Supplies the document editor, action manager, inspector and shared selection model used by
	 * the editing methods below.
	 */
	ApplicationFrame frame;

	/**
	 * Toggles playback of one file through the shared player; icon state and lock ownership are
	 * recomputed only in updatePlayingProperty.
	 */
	public static class AudioButton extends LocalizedButton {
		private static final long serialVersionUID = 1L;

		File audioFile = null;

		/**
		 * -1 means no playback locks are held; any other value is the transaction the held locks
		 * were acquired under.
		 */
		long currentTransactionID = -1;

		Collection<? extends Lock> currentLocksToPlayFile = null;

		ActionManager currentActionManager = null;

		/**
		 * Toggles on the isPlaying flag, which startAudio does not set; it changes only when
		 * updatePlayingProperty runs from a player callback or an enabled change.
		 */
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (isPlaying()) {
					stopAudio();
				} else {
					startAudio();
				}
			}

		};

		boolean isPlaying = false;

		/**
		 * Constructs an AudioButton with no file set.
		 */
		public AudioButton() {
			super("Pixie.storyboardPlayAudio");
			// Transparent and borderless, so only the icon is drawn over the thumbnail.
			setContentAreaFilled(false);
			setBorderPainted(false);
			setBorder(new EmptyBorder(0, 0, 0, 0));
			setIcon(playIcon);
			addActionListener(actionListener);
			// Enabled changes must refresh the icon, because a disabled button always shows
			// playDisabledIcon.
			addPropertyChangeListener("enabled",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(final PropertyChangeEvent e) {
							updatePlayingProperty();
						}
					});

			setFocusPainted(false);
			updatePlayingProperty();
		}

		@Override
		protected void processMouseEvent(MouseEvent e) {
			// A disabled button passes mouse events on to its parent list, with coordinates
			// converted, so pressing it on an unselected cell still selects or drags that cell.
			if (!isEnabled()) {
				e = SwingUtilities.convertMouseEvent(this, e, getParent());
				getParent().dispatchEvent(e);
				return;
			}
			super.processMouseEvent(e);
		}

		@Override
		protected void processMouseMotionEvent(MouseEvent e) {
			if (!isEnabled()) {
				e = SwingUtilities.convertMouseEvent(this, e, getParent());
				getParent().dispatchEvent(e);
				return;
			}
			super.processMouseMotionEvent(e);
		}

		/**
		 * Sets the file played by this button, along with the locks and the
		 * action manager used while it plays. Stops the current audio if the
		 * file changes.
		 */
		public void setFile(File file,
				Collection<? extends Lock> locksToPlayFile, ActionManager mgr) {
			// Switching to a different file stops the old one first; otherwise the shared player
			// keeps playing a file no button refers to; its locks are released right away. While
			// the same file plays, the transaction and its locks are kept so they are released
			// when playback stops.
			if ((audioFile != null) && (!audioFile.equals(file))) {
				stopAudio();
				updatePlayingProperty();
			}
			audioFile = file;
			// Locks and manager are replaced only while no transaction is open, so the release
			// uses the same lock collection that was acquired.
			if (currentTransactionID == -1) {
				currentLocksToPlayFile = locksToPlayFile;
				currentActionManager = mgr;
			}
		}

		/**
		 * Returns the current file. May return null.
		 */
		public File getFile() {
			return audioFile;
		}

		/**
		 * Uses a reference comparison to decide whether the player's current file is this button's
		 * file. If it is and no transaction is open, locks are acquired under a random id and
		 * recorded in allPlaybackLocks. If it is not, the record is removed and the locks are
		 * released. The icon is chosen last.
		 */
		private void updatePlayingProperty() {
			try {
				if ((audioFile != null)
						&& (SimpleAudioPlayerManager.commonManager.getFile() == audioFile)) {
					// We're the audio file to play. Check the locks.
					if (currentTransactionID == -1) {
						long transactionID = new Random().nextLong();
						// Acquire the locks.
						final boolean hasLock = currentActionManager.acquireLocks(
								transactionID, currentLocksToPlayFile);
						// When locks are refused, the method returns early with isPlaying and the
						// icons unchanged; the next callback tries again.
						if (hasLock == false)
							return;
						currentTransactionID = transactionID;
						// Registered in the static set so stopAllPlayback can release these locks
						// without going through this button.
						synchronized (allPlaybackLocks) {
							allPlaybackLocks.add(new PlaybackLock(
									currentActionManager, transactionID,
									currentLocksToPlayFile));
						}
					}
					isPlaying = true;
				} else {
					isPlaying = false;
					if (currentTransactionID != -1) {
						synchronized (allPlaybackLocks) {
							Iterator<PlaybackLock> allIterator = allPlaybackLocks
									.iterator();
							while (allIterator.hasNext()) {
								PlaybackLock playbackLock = allIterator.next();
								if (playbackLock.transactionID == currentTransactionID)
									allIterator.remove();
							}
						}
						currentActionManager.releaseLocks(
								currentTransactionID, currentLocksToPlayFile);
						currentTransactionID = -1;
					}
				}

				// The disabled state takes priority over the playing state when choosing the icon.
				if (!isEnabled()) {
					setIcon(playDisabledIcon);
				} else if (isPlaying) {
					setIcon(stopIcon);
					setPressedIcon(stopPressedIcon);
				} else {
					setIcon(playIcon);
					setPressedIcon(playPressedIcon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns whether or not audio is currently playing.
		 */
		public boolean isPlaying() {
			return isPlaying;
		}

		float volume = 1;

		/**
		 * Sets the playback volume of this audio button. If this button's file
		 * is the one currently loaded in the player, its volume is updated
		 * right away.
		 */
		public void setPlaybackVolume(float volume) {
			this.volume = volume;
			// If the audio is playing, update the volume of the SimpleAudioPlayer
			if (SimpleAudioPlayerManager.commonManager.getFile() == audioFile) {
				SimpleAudioPlayerManager.commonManager.setVolume(volume);
			}
		}

		/**
		 * Returns the playback volume of this audio button.
		 */
		public float getPlaybackVolume() {
			return volume;
		}

		/**
		 * Passed as both callbacks to play, so notifications from the player re-run
		 * updatePlayingProperty.
		 */
		Runnable updateHook = new Runnable() {
			@Override
			public void run() {
				updatePlayingProperty();
			}
		};

		/** Starts playing audio on this audio button. */
		public void startAudio() {
			// Starting with no file is a programming error and is thrown; failures inside the
			// player are only printed.
			if (audioFile == null) {
				throw new NullPointerException();
			}

			try {
				SimpleAudioPlayerManager.commonManager.play(audioFile, false,
						volume, updateHook, updateHook);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}

		/** Stops playing audio on this audio button. */
		public void stopAudio() {
			SimpleAudioPlayerManager.commonManager.stop(audioFile);
		}

		/**
		 * Records the locks held for one playback, so they can be released later by the static
		 * stopAllPlayback. It does not override equals, so the set compares entries by identity.
		 */
		static class PlaybackLock {
			private final ActionManager am;

			private final long transactionID;

			private final Collection<? extends Lock> locks;

			public PlaybackLock(ActionManager am, long transactionID,
					Collection<? extends Lock> locks) {
				this.am = am;
				this.transactionID = transactionID;
				this.locks = locks;
			}
		}

		static Set<PlaybackLock> allPlaybackLocks = Sets.newHashSet();

		/**
		 * Stops the player first, then releases every recorded lock set and empties the registry.
		 */
		public static void stopAllPlayback() {
			SimpleAudioPlayerManager.commonManager.stop();
			synchronized (AudioButton.class) {
				synchronized (allPlaybackLocks) {
					for (PlaybackLock playbackLock : allPlaybackLocks) {
						playbackLock.am.releaseLocks(playbackLock.transactionID, playbackLock.locks);
					}
					allPlaybackLocks.clear();
				}
			}
		}

	}

	/**
	 * When false, delete returns without doing anything.
	 */
	protected boolean deletable = true;

	/**
	 * Emptied and refilled by editors on each showPopup.
	 */
	protected JPopupMenu popup = new JPopupMenu();

	/**
	 * Provides the thumbnail layout used to place audio buttons, and the text offset used for the
	 * name field.
	 */
	VisualThumbnailComponent rendererComponent;

	ImageFactory myImageFactory = null;

	VisualCanvasGroup parentGroup;

	/**
	 * Thumbnail insets; setThumbnailInsets mutates this object in place, and the getter hands out
	 * a copy.
	 */
	Insets pad = new Insets(10, 10, 10, 10);

	/**
	 * Counter that setVisualCanvasGroup increments and decrements around the model swap.
	 */
	private int adjustingGroup = 0;

	/**
	 * Skips locally buffered actions. It reacts to visual actions and SetNameAction by walking
	 * each changed DocumentNode up to the ancestor whose parent is parentGroup and repainting that
	 * cell. For example, a canvas inside subgroup G, which is itself inside parentGroup, repaints
	 * G's cell. Nodes outside the group walk up to null and are ignored.
	 */
	ActionManagerListener actionListener = new ActionManagerListener() {
		@Override
		public void actionPerformed(final ActionManagerEvent e) {
			Object src = e.getSourceAction();
			if ((src instanceof Action)) {
				if (((Action) src).isBufferedLocally())
					return; // Do not process buffered local events.

				Action action = (Action) src;

				if (action.isVisual(e.getContext())
						|| (action instanceof com.t4l.visual.action.SetNameAction)) {
					// First, get all the changed objects.
					Object[] changed = action.getChangedObjects(
							e.getContext(), false);

					for (int i = 0; i < changed.length; i++) {
						if (changed[i] instanceof DocumentNode) {
							DocumentNode node = (DocumentNode) changed[i];

							// Now, we try to find the ancestor that is a direct child of our group.
							for (; (node != null)
									&& (node.getParent() != parentGroup); node = node
									.getParent()) {
							}

							if (node != null) {
								DocumentNode top = node;

								// Descends through nested groups to their first child; both
								// branches below repaint the index of the direct child node.
								while ((top instanceof VisualCanvasGroup)
										&& (top.getChildCount() > 0)) {
									top = top.getChildAt(0);
								}

								if (parentGroup != null) {
									if (top instanceof VisualCanvas) {
										repaintCell(parentGroup.getIndex(node));
									} else {
										repaintCell(parentGroup.getIndex(node));
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Static and null-tolerant because it runs inside the super(...) call, before any fields are
	 * set.
	 */
	private static ListModel getView(final VisualCanvasGroup theGroup) {
		if (theGroup == null) {
			return null;
		} else {
			return theGroup.getListModelView();
		}
	}

	public VCGList(final ApplicationFrame applicationFrame,
			final VisualCanvasGroup theGroup) {
		// The selection model comes from the frame, so list selection is shared with the frame.
		super(getView(theGroup), applicationFrame.getSelectionModelDelegate());

		frame = applicationFrame;

		popup.setInvoker(this);

		parentGroup = theGroup;

		setCellRenderer(new ThumbnailRenderer(applicationFrame
				.getDocumentManager(), this));

		adjustingGroup = 0;

		setBackground(UIManager.getColor("Panel.background"));
		setOpaque(true);
		// Dropped items are handled by drop, which turns them into a reorder action.
		setDragEnabled(true);
		setFixedCellWidth(100);

		applicationFrame.getDocumentManager().addActionListener(actionListener);

		// Buttons are enabled only for selected cells, so every selection change refreshes them.
		addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent e) {
				updateButtonDecorations();
			}

		});
		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(final HierarchyEvent event) {
				// Deferred to a later event-thread pass. Once the list is no longer showing, all
				// of its buttons stop their audio.
				MiscAWT.invokeLater(new Runnable() {
					@Override
					public void run() {
						// if we're not showing anymore, then turn off the
						// audio player
						if (!VCGList.this.isShowing()) {
							Collection<AudioButton> buttons = VCGList.this.audioButtons
									.values();
							for (AudioButton button : buttons) {
								button.stopAudio();
							}
						}
						updateButtonDecorations();
					}
				});
			}
		});
		// Moving or resizing changes cell bounds, so the buttons must be repositioned.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				updateButtonDecorations();
			}

			@Override
			public void componentResized(ComponentEvent e) {
				updateButtonDecorations();
			}
		});
	}

	/**
	 * Always runs on the event dispatch thread. The first loop covers every cell. The second
	 * covers buttons left over from a larger model, which get hidden: if the model shrinks from 5
	 * cells to 3, buttons 3 and 4 find no canvas and are hidden.
	 */
	protected final void updateButtonDecorations() {
		if (!SwingUtilities.isEventDispatchThread()) {
			MiscAWT.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateButtonDecorations();
				}
			});
			return;
		}

		for (int i = 0; i < getModel().getSize(); i++) {
			updateButtonDecorations(i);
		}
		for (int i = getModel().getSize(); i < audioButtons.size(); i++) {
			updateButtonDecorations(i);
		}
	}

	/**
	 * Keyed by cell index; buttons are created on demand, never removed, and kept as child
	 * components of the list.
	 */
	private Hashtable<Integer, AudioButton> audioButtons = new Hashtable<Integer, AudioButton>();

	private ListDataListener listDataListener;

	/**
	 * A new button starts hidden and is added to the list, so it paints over the cells.
	 */
	protected AudioButton getAudioButton(final int index) {
		final Integer key = new Integer(index);
		AudioButton button = audioButtons.get(key);
		if (button == null) {
			button = new AudioButton();
			audioButtons.put(key, button);
			button.setVisible(false);
			this.add(button);
		}
		return button;
	}

	/**
	 * Shows the button only when the cell holds a VisualCanvas with a player-supported file and
	 * the list is showing. It sits 7 pixels outside the image's lower-left corner. Example: cell
	 * at (0,100), image bounds (10,5,80,60) and a 20x20 button give x = 0+10-7 = 3 and y =
	 * 100+65-20+7 = 152.
	 */
	protected void updateButtonDecorations(final int cellIndex) {
		final AudioButton button = getAudioButton(cellIndex);

		VisualCanvas vc = null;
		if ((cellIndex < getModel().getSize())
				&& (getModel().getElementAt(cellIndex) instanceof VisualCanvas)) {
			vc = (VisualCanvas) getModel().getElementAt(cellIndex);
		}

		final AudioEntry audio = vc == null ? null : vc.getAudioEntry();
		final File audioFile = audio == null ? null : audio.getFile();
		final boolean supportedAudio = (audioFile != null)
				&& (SimpleAudioPlayer.supportsFile(audioFile));

		if (supportedAudio && isShowing()) {
			final Rectangle bounds = getCellBounds(cellIndex, cellIndex);
			ThumbnailComponent.ThumbnailLayout layout = rendererComponent
					.getThumbnailLayout(bounds.width, bounds.height, vc
							.getWidth(), vc.getHeight());
			final Dimension pref = button.getPreferredSize();
			button.setBounds(bounds.x + layout.imageBounds.x - 7, bounds.y
					+ (layout.imageBounds.y + layout.imageBounds.height)
					- pref.height + 7, pref.width, pref.height);

			if (!button.isVisible()) {
				button.setVisible(true);
			}
			// Playback locks cover the canvas's "Canvas.Sound" property and are acquired through
			// the frame's action manager.
			button.setFile(audio.getFile(), DocumentNodeLock.lockProperties(
					"Canvas.Sound", vc), frame.getActionManager());
			// Disabled buttons forward clicks to the list, so an unselected cell's button first
			// selects the cell.
			button.setEnabled(this.isSelectedIndex(cellIndex));
		} else {
			button.setVisible(false);
		}
		validate();
		revalidate();
		invalidate();
	}

	public int getIndexOfCanvas(VisualCanvas vc) {
		return parentGroup.getIndexOfCanvas(vc);
	}

	public VisualCanvasGroup getVisualCanvasGroup() {
		return parentGroup;
	}

	/**
	 * The counter brackets the model swap; a null group gets an empty model, so the list keeps a
	 * valid model.
	 */
	public void setVisualCanvasGroup(VisualCanvasGroup group) {
		adjustingGroup++;
		parentGroup = group;
		if (group == null) {
			setModel(new EmptyListModel());
		} else {
			setModel(group.getListModelView());
		}
		adjustingGroup--;
	}

	@Override
	public void setModel(ListModel model) {
		if (listDataListener == null) {
			listDataListener = new ListDataListener() {
				@Override
				public void contentsChanged(ListDataEvent e) {
					updateButtonDecorations();
				}

				@Override
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}

				@Override
				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}
			};
		}
		ListModel oldModel = getModel();
		if (oldModel != null) {
			oldModel.removeListDataListener(listDataListener);
		}
		super.setModel(model);
		if (model != null) {
			model.addListDataListener(listDataListener);
		}
	}

	/**
	 * Copies into the existing Insets rather than replacing it, so the object reference stays the
	 * same.
	 */
	public void setThumbnailInsets(Insets insets) {
		pad.left = insets.left;
		pad.right = insets.right;
		pad.top = insets.top;
		pad.bottom = insets.bottom;
	}

	public Insets getThumbnailInsets() {
		return new Insets(pad.top, pad.left, pad.bottom, pad.right);
	}

	static float hue = 0;

	/**
	 * Does nothing here; it is a hook for drawing extra decorations on a cell.
	 */
	protected void paintDecorations(final Graphics2D g2d,
			final JComponent rendererComponent, final Object obj,
			final Rectangle thumbnailBounds, final Rectangle2D textBounds) {
	}

	/**
	 * Falls back to the superclass while lastTextOffset is negative. Otherwise the result is the
	 * cell bounds moved down to the text, with a fixed height: cell y 200 and offset 85 give y
	 * 285, height 18.
	 */
	@Override
	public Rectangle getNameFieldBounds(final int index) {
		if (rendererComponent.lastTextOffset < 0) {
			return super.getNameFieldBounds(index);
		}

		final ListUI ui = getUI();
		final Rectangle r = ui.getCellBounds(this, index, index);
		r.y += rendererComponent.lastTextOffset;
		r.height = 18;
		return r;
	}

	Font nameFieldFont = new Font("Default", Font.PLAIN, 11);

	private SimpleTextBox emptyGroupText;

	@Override
	public Font getNameFieldFont(final int index) {
		return nameFieldFont;
	}

	/** Sets the name of the DocumentNode at the given index. */
	@Override
	public void setName(String newName, final int index) {
		if ((newName == null) || (newName.length() == 0)) {
			return;
		}
		final DocumentEditor docEditor = frame.getDocumentEditor();
		final ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null)) {
			return;
		}

		try {
			final DocumentNode node = (DocumentNode) getModel().getElementAt(
					index);
			SetNameAction action = new SetNameAction(docEditor
					.getActionManager().newActionContext(),
					new DocumentNode[] { node }, newName, null);
			action.setSelectionAfterAction(action
					.getSelectionBeforeAction(docEditor.getActionManager()
							.getActionContext()));
			actionManager.perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public void setDeletable(boolean b) {
		deletable = b;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setNameFieldVisible(boolean b) {
		// we don't support this for VCG lists.
	}

	@Override
	public void delete(final int[] indices) {
		if (!isDeletable()) {
			return;
		}

		// Indices are converted to nodes before anything is performed, because removal shifts the
		// indices.
		DocumentNode[] nodes = new DocumentNode[indices.length];
		ListModel model = getModel();
		for (int i = 0; i < indices.length; i++) {
			nodes[i] = (DocumentNode) model.getElementAt(indices[i]);
		}

		final DocumentEditor docEditor = frame.getDocumentEditor();
		final ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null)) {
			return;
		}
		try {
			final RemoveAction removeAction = new RemoveAction(actionManager.newActionContext(), nodes);
			// Select the nearest unselected node above the lead selection after removal.
			for (int index = getLeadSelectionIndex() - 1; index >= 0; index--) {
				final DocumentNode node = (DocumentNode) getModel().getElementAt(index);
				final DocumentNode[] selected = new DocumentNode[] { node };
				if (!docEditor.getSelectionModel().contains(selected)) {
					removeAction.setSelectionAfterAction(selected);
					break;
				}
			}
			actionManager.perform(removeAction);
		} catch (IllegalArgumentException e) {
			ErrorManager.println(e);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the dragged objects to the position given by the drop index.
	 */
	@Override
	public void drop(final Object[] draggedObjects, final int dropIndex) {
		final DocumentEditor docEditor = frame.getDocumentEditor();
		final ActionManager actionManager = frame.getActionManager();
		if ((docEditor == null) || (actionManager == null)) {
			return;
		}

		// Only DocumentNode items from the drag are reordered; the insertion index is counted in
		// the list with the dragged items left out.
		final DocumentNode[] draggedDocObjects = DocumentNodeUtils
				.isolateDocumentNodes(draggedObjects);
		final int insertionIndex = determineInsertionIndex(draggedObjects,
				dropIndex);

		try {
			final ChangeOrderAction changeOrderAction = new ChangeOrderAction(actionManager.newActionContext(), 
					4, draggedDocObjects, insertionIndex); 
			actionManager.perform(changeOrderAction);
		} catch (LockedException e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Counts the elements before dropIndex that are not being dragged. Example: in [A,B,C,D],
	 * dragging B and C to index 4 counts A and D, giving 2, which is the end of the remaining
	 * [A,D].
	 */
	protected int determineInsertionIndex(Object[] draggedObjects, int dropIndex) {
		Set<Object> draggedCanvases = new HashSet<Object>(Arrays.asList(draggedObjects));
		ListModel model = getModel();
		int index = 0;
		for (int i = 0; i < dropIndex; i++) {
			if (!draggedCanvases.contains(model.getElementAt(i))) {
				index += 1;
			}
		}
		return index;
	}

	@Override
	public boolean showPopup(final MouseEvent e, final int index) {
		final Inspector inspector = frame.getInspector();

		if ((e != null) && (index != -1)) {
			popup.removeAll();
			final DocumentNode node = (DocumentNode) getModel().getElementAt(
					index);

			final Editor[] editors = inspector.getEditorInspectorSheet()
					.getEditors();
			for (int i = 0; i < editors.length; i++) {
				if (editors[i].acceptsObject(node)) {
					editors[i].updateContextualMenu(popup, node, new Point(0,
							0));
				}
			}

			if (popup.getComponentCount() == 0) {
				return false;
			}
			final Point p = e.getPoint();

			popup.show(this, p.x, p.y);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * The text box is built once and reused. Each call produces a black image with "Empty group."
	 * centred in white, inset 3 pixels from each edge.
	 */
	protected BufferedImage createEmptyGroupThumbnail(Dimension d) {
		if (emptyGroupText == null) {
			emptyGroupText = new SimpleTextBox("Default", 12,
					"Empty group.", Color.white, true);
			emptyGroupText.setHorizontalAlignment(.5f);
			emptyGroupText.setVerticalAlignment(.5f);
		}

		final BufferedImage bi = ImageUtilities.checkoutImage(d.width,
				d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, d.width, d.height);
		emptyGroupText.setBounds(new Rectangle(3, 3, d.width - 6, d.height - 6));
		emptyGroupText.draw(g, false, false);
		g.dispose();

		return bi;
	}

	/**
	 * -1 means no name-editing locks are held.
	 */
	long transactionID = -1;

	Collection<? extends Lock> transactionLocks;

	@Override
	protected boolean acquireNameEditingLocks(Nameable target) {
		if (transactionID != -1)
			return true;

		long newTransactionId = new Random().nextLong();
		Collection<? extends Lock> newTransactionLocks = DocumentNodeLock
				.lockProperties(((DocumentNode) target));
		boolean locksOK = frame.getActionManager().acquireLocks(
				newTransactionId, newTransactionLocks);
		if (locksOK) {
			transactionID = newTransactionId;
			transactionLocks = newTransactionLocks;
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void releaseNameEditingLocks() {
		if (transactionID != -1) {
			frame.getActionManager().releaseLocks(transactionID,
					transactionLocks);
			transactionID = -1;
			transactionLocks = null;
		}
	}

	/**
	 * Always has zero elements, so listeners are ignored: it never fires events.
	 */
	private static class EmptyListModel implements ListModel {

		public void addListDataListener(ListDataListener l) {
		}

		public Object getElementAt(int index) {
			return null;
		}

		public int getSize() {
			return 0;
		}

		public void removeListDataListener(ListDataListener l) {
		}
	}
}
