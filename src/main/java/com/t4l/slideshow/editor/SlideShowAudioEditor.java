/*
 * Edits a slide show's background sound in an inspector. It offers a compact grid of controls
 * (enable checkbox, label, edit button, current-sound line, ducking checkbox, warning area) and a
 * detailed panel with a sound library, a volume slider and a search panel. The action, list and
 * slider listeners route user input into setBackgroundSound, setDucking and
 * setBackgroundSoundVolume. Those either write predefined settings directly or perform an action
 * through the document editor's action manager. updateComponents copies settings back into the
 * controls while the updatingControls counter is raised, and those listeners return early while it
 * is above zero, so a refresh does not feed back as new edits.
 */
package com.t4l.slideshow.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscIO;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.SlideShowSoundLibraryPanel;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SetSlideShowAudioAction;
import com.t4l.slideshow.action.SetSlideShowAudioDuckingAction;
import com.t4l.slideshow.action.SetSlideShowAudioVolumeAction;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SlideShowAudioEditor extends SlideShowEditor
{

	/**
	 * Key passed with detailedPanel to showSubpanel when the edit button is pressed.
	 */
	private final static String DETAILED_PANEL_KEY = "SlideShow.AudioEditorDetailedPanel";
	/**
	 * Nesting counter rather than a flag, so overlapping refreshes only re-enable the listeners
	 * once the outermost one has decremented it.
	 */
	int updatingControls = 0;
	JPanel detailedPanel = new JPanel();

	/**
	 * Builds a message only for protected audio; that case turns export off and shows the error
	 * icon, and any other state clears the message and turns export back on. It then revalidates
	 * the grid because panels may have appeared or disappeared.
	 */
	private void updateWarningText() {

		VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
		String warningString = "";
		boolean warning = false;
		if (slideShowSettings != null) {
			File audio = slideShowSettings.getBackgroundSoundFile();
			String suffix = "";
			// A file left in the settings counts only while background sound is switched on, so an
			// unused protected file raises no message.
			if (!slideShowSettings.isUsingBackgroundSound()) {
				audio = null;
			}
			if (audio != null)
				suffix = MiscIO.getFileType(audio, true);

			// protected audio cannot be exported
			if (suffix.equals("m4p") || suffix.equals("m4b")) {
				// The localized message gets the suffix in upper case, e.g. "m4p" becomes "M4P".
				warningString = Strings.Get("movie.export.protectedAudio",
						suffix.toUpperCase());
				warning = false;
			}

		}

		// A non-empty message can only come from the block above, which ran only with non-null
		// settings, so the setting calls below have an object to work on.
		if (warningString.length() != 0) {
			if (!warning) {
				slideShowSettings.setExportEnabled(false);
				warningIconLabel.setVisible(false);
				errorIconLabel.setVisible(true);
			} else {
				slideShowSettings.setExportEnabled(true);
				warningIconLabel.setVisible(true);
				errorIconLabel.setVisible(false);
			}
			// On small screens the message moves into the current-sound panel's tooltip and the
			// warning panel is hidden to save room.
			if (UIPreference.isSmallScreen()) {
				currentSoundPanel.setToolTipText(warningString);
				warningPanel.setVisible(false);
			} else {
				warningPanel.setVisible(true);
				warningText.setText(warningString);
				currentSoundPanel.setToolTipText(null);
			}
		} else {
			warningIconLabel.setVisible(false);
			errorIconLabel.setVisible(false);
			if (slideShowSettings != null)
				slideShowSettings.setExportEnabled(true);
			currentSoundPanel.setToolTipText(null);
			warningPanel.setVisible(false);

		}
		revalidateAll();

	}

	/**
	 * The GUI must be built before the detailed panel and the listeners, because initializeGUI
	 * creates currentSoundPanel, which updateWarningText and getComponents read.
	 */
	public SlideShowAudioEditor(ApplicationFrame frame, Inspector inspector,
			VisualCanvasSlideShowSettings settings) {
		super(frame, inspector, settings);

		initializeGUI();

		initializeDetailedPanel();

		// Passes this editor and the method name "updateWarningText", so a change in UI
		// preferences can re-evaluate small-screen placement of the message.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(
				this, "updateWarningText"));

		frame.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// After the application's preferences are updated, the library is refreshed and
				// its list rebuilt.
				if (e.getPropertyName().equals("preferences.updated")) {
					soundLibrary.update();
					soundLibrary.populateList(null, true);
				}
			}
		});

		usingBackgroundSoundLabel.addMouseListener(new MouseAdapter() {

			public void mousePressed(MouseEvent e) {
				// Clicking the text label toggles the checkbox through doClick, so the change
				// still reaches simpleListener as an action event.
				usingBackgroundSoundBox.doClick();
			}
		});

		detailedPanel.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {

				// Any preview sound stops as soon as the detailed panel leaves the screen.
				if (!detailedPanel.isShowing()) {
					ResourceLabel.stopAllPlayback();
				}
			}
		});

		// Passing null sets the checkbox tooltip at once.
		updateEditorLocale(null);

	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		usingBackgroundSoundBox.setToolTipText(Strings.Get("SlideShow.SoundTip"));

	}

	public boolean shouldShow() {
		return true;
	}

	/**
	 * Walks every grid component and each ancestor whose parent is also a JComponent. Null
	 * placeholders and components without a JComponent parent are skipped.
	 */
	private void revalidateAll() {

		JComponent[][] components = getComponents();
		for (int row = 0; row < components.length; row++) {
			for (int column = 0; column < components[row].length; column++) {
				JComponent component = components[row][column];
				// revalidate the component and its ancestors up to the topmost JComponent
				while (component != null
						&& component.getParent() instanceof JComponent) {
					component.invalidate();
					component.revalidate();
					component = (JComponent) component.getParent();
				}
			}
		}

	}

	JLabel currentSoundLabel = new AbbreviatedLabel(30);

	LocalizedButton editButton = new LocalizedButton(Strings
			.getDefaultStrings(), "SlideShow.EditSound");
	LocalizedCheckBox usingBackgroundSoundBox = new LocalizedCheckBox("");

	LocalizedLabel usingBackgroundSoundLabel = new LocalizedLabel(Strings
			.getDefaultStrings(), "SlideShow.Sound");
	JPanel warningPanel = new JPanel(new GridBagLayout());
	JLabel warningIconLabel = new JLabel(Tech4Learning
			.getIcon("resources/warning.gif"));
	JLabel errorIconLabel = new JLabel(Tech4Learning
			.getIcon("resources/error.gif"));
	SimpleTextBoxComponent warningText = new SimpleTextBoxComponent(".");

	LocalizedCheckBox duckingCheckBox = new LocalizedCheckBox(
			"SlideShow.DuckingCheckbox");

	/**
	 * Each inner array is one row of the editor's grid; the leading null entries are placeholders
	 * that revalidateAll skips.
	 */
	public JComponent[][] getComponents() {

		return new JComponent[][] { { usingBackgroundSoundBox,
				usingBackgroundSoundLabel, editButton },
				{ null, currentSoundPanel }, { null, duckingCheckBox },
				{ null, warningPanel }

		};

	}

	private void initializeGUI() {

		usingBackgroundSoundBox.addActionListener(simpleListener);

		duckingCheckBox.addActionListener(simpleListener);

		// Created here, not at its declaration, so it exists before updateWarningText runs at the
		// end of this method.
		currentSoundPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

		warningIconLabel.setVisible(false);
		errorIconLabel.setVisible(false);
		// A Swing component has only one parent, so adding the icons to warningPanel below moves
		// them out of this panel.
		currentSoundPanel.add(warningIconLabel);
		currentSoundPanel.add(errorIconLabel);

		currentSoundLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

		currentSoundPanel.add(currentSoundLabel);

		warningText.setAlignment(0);

		editButton.addActionListener(simpleListener);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.NONE;
		// The icons share column 0 in rows 0 and 1, and at most one is visible at a time.
		warningPanel.add(warningIconLabel, gbc);
		gbc.gridy++;
		warningPanel.add(errorIconLabel, gbc);
		gbc.gridx++;
		// The text starts in row 0 of column 1, spans the remaining rows and takes all extra
		// width, so it wraps beside whichever icon is shown.
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy = 0;
		warningPanel.add(warningText, gbc);
		updateWarningText();
	}

	ActionListener simpleListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Ignores events raised while updateComponents is setting control values.
			if (updatingControls > 0)
				return;
			VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
			if (e.getSource() == editButton) {

				// Loads the stored volume into the slider and matches the library's preview volume
				// before the detailed panel opens.
				volumeSlider.setFloatValue(slideShowSettings
						.getBackgroundSoundVolume());
				soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());

				showSubpanel(detailedPanel, DETAILED_PANEL_KEY, true);
			} else if (e.getSource() == usingBackgroundSoundBox) {
				// Toggling only changes the enabled state and passes no file or name.
				setBackgroundSound(usingBackgroundSoundBox.isSelected(), null,
						null);
			} else if (e.getSource() == duckingCheckBox) {
				setDucking(duckingCheckBox.isSelected());
			}

		}
	};

	SlideShowSoundLibraryPanel soundLibrary;
	LocalizedFloatSlider volumeSlider;
	LocalizedLabel volumeLabel;

	private void initializeDetailedPanel() {

		soundLibrary = new SlideShowSoundLibraryPanel(appFrame, this);
		soundLibrary.getList().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {

						if (updatingControls > 0)
							return;
						Object o = soundLibrary.getList().getSelectedValue();
						if (o instanceof LibraryFileLabel) {
							LibraryFileLabel m = (LibraryFileLabel) o;
							File f = m.getFile();
							String suffix = m == null?null:MiscIO.getSuffix(f);
							// Only a selected non-directory file whose suffix the library supports
							// becomes the background sound, with the entry's text as its name.
							if (f != null && !f.isDirectory() &&
									soundLibrary.isFileSuffixSupported(suffix  ))
								setBackgroundSound(true, ((LibraryFileLabel) o).getFile(),
										((LibraryFileLabel) o).getText());

						}
					}
				});

		JPanel searchPanel = soundLibrary.makeSearchPanel();

		volumeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
				"SlideShow.Volume");
		// The slider covers 0 to 1; a preferred width of 1 keeps it from widening the panel, and
		// the horizontal fill below stretches it to the available width.
		volumeSlider = new LocalizedFloatSlider(0, 1, "SlideShow.VolumeSliderTip");
		volumeSlider.setPreferredSize(new Dimension(1,
				volumeSlider.getPreferredSize().height));

		volumeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updatingControls > 0)
					return;
				// One slider move updates both the stored volume and the live preview volume.
				setBackgroundSoundVolume(volumeSlider.getFloatValue());
				soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
			}

		});

		detailedPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = normalInsets;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		soundLibrary.setOpaque(false);
		// The library spans both columns and takes all extra height, so the volume row and the
		// search row below keep their natural heights.
		detailedPanel.add(soundLibrary, gbc);

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		detailedPanel.add(volumeLabel, gbc);
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		detailedPanel.add(volumeSlider, gbc);

		gbc.gridy++;
		gbc.gridx = 0;

		gbc.gridwidth = 2;
		gbc.weightx = 0;
		detailedPanel.add(searchPanel, gbc);

		Inspector.standardize(detailedPanel);
		// The library list is filled once at construction, and again when preferences are updated.
		soundLibrary.update();
		soundLibrary.populateList(null, true);

	}

	ActionListener detailedListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {

		}
	};

	private JPanel currentSoundPanel;

	/**
	 * Predefined settings are always editable. Otherwise settings must exist and the frame must be
	 * in slide mode.
	 */
	public boolean acceptsSelection() {
		if (isSlideShowSettingsPredefined())
			return true;
		VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
		if (slideShowSettings == null)
			return false;
		return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());

	}

	public boolean acceptsObject(DocumentNode obj) {

		return true;
	}

	@Override
	public void updateComponents() {
		// The warning refresh runs before the counter is raised, so it always runs, even when
		// settings are missing.
		updateWarningText();
		updatingControls++;
		try {
			VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
			setEnabled(slideShowSettings != null);
			// The finally block still decrements the counter on this early return, leaving the
			// editor disabled.
			if (slideShowSettings == null)
				return;

			usingBackgroundSoundBox.setSelected(slideShowSettings
					.isUsingBackgroundSound());
			duckingCheckBox.setSelected(slideShowSettings.isDucking());
			String selectedFileName = slideShowSettings.getBackgroundSoundFileName();

			// A null or empty stored name shows the localized "no sound" text instead.
			if (selectedFileName != null && selectedFileName.length() > 0) {
				currentSoundLabel.setText(selectedFileName);
			} else {
				currentSoundLabel.setText(Strings.Get("SlideShow.NoSound"));
			}
		} finally {
			updatingControls--;
		}
	}

	public void setBackgroundSound(boolean soundEnabled, File soundFile,
			String soundFileName) {
		// Predefined settings are changed in place and the controls are refreshed right away.
		// Otherwise the change goes through the action manager.
		if (isSlideShowSettingsPredefined()) {
			getSlideShowSettings().setBackgroundSoundFile(soundFile,
					soundFileName);
			getSlideShowSettings().setUsingBackgroundSound(soundEnabled);
			updateComponents();
			return;
		}

		try {
			SetSlideShowAudioAction action = new SetSlideShowAudioAction(
					getDocumentEditor().getActionManager().newActionContext(),
					soundEnabled, soundFile, soundFileName);
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same rule as setBackgroundSound: direct write for predefined settings, otherwise
	 * an action through the action manager.
	 */
	public void setDucking(boolean ducking) {
		if (isSlideShowSettingsPredefined()) {
			getSlideShowSettings().setDucking(ducking);
			updateComponents();
			return;
		}

		try {
			SetSlideShowAudioDuckingAction action = new SetSlideShowAudioDuckingAction(
					getDocumentEditor().getActionManager().newActionContext(),
					ducking);
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called for every slider change. Predefined settings are written directly, otherwise a volume
	 * action is performed each time.
	 */
	public void setBackgroundSoundVolume(float volume) {
		if (isSlideShowSettingsPredefined()) {
			getSlideShowSettings().setBackgroundSoundVolume(volume);
			updateComponents();
			return;
		}

		try {
			SetSlideShowAudioVolumeAction action = new SetSlideShowAudioVolumeAction(
					getDocumentEditor().getActionManager().newActionContext(),
					volume);
			getDocumentEditor().getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

}
