/*
 * Builds and shows a modal Swing dialog for picking a video capture device from filters[0] and an
 * audio capture device from filters[1], then a pin, a format and a frame rate. Combo listeners
 * cascade: a device choice fills its pin list, and a pin choice fills its format list and the fps
 * spinner range. Format and spinner changes are written straight back into the pin objects of the
 * passed filters as preferred format and frame rate. The static flags carry the close outcome and
 * block write-back while the UI rebuilds itself. The method returns the chosen device indexes plus
 * a render-audio flag, or null when the dialog was cancelled.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Modal dialog for choosing video and audio capture devices, their output pins,
 * formats and frame rate.
 */

final class CaptureConfigDialog {
	/**
	 * Static; each call sets it back to false before building the dialog.
	 */
	static boolean cancelled = false;
	/**
	 * Set only by the open button; the window-closing handler leaves cancelled untouched once this
	 * is true.
	 */
	static boolean confirmed = false;
	/**
	 * True while a listener replaces the spinner model and value, so the spinner's change listener
	 * does not store those programmatic values as the user's frame rate.
	 */
	static boolean updating = false;
	private static String title = " dsj - capture device configuration";
	/**
	 * Captured once, when the class is initialised, and restored after every dialog closes.
	 */
	private static javax.swing.LookAndFeel savedLookAndFeel = javax.swing.UIManager.getLookAndFeel();

	/**
	 * The call blocks until the dialog closes because the dialog is modal. Combo indexes line up
	 * with filters rows, since the device loops add exactly one entry per filter in order. Both
	 * rows need at least one entry, or the initial setSelectedIndex(0) calls throw.
	 */
	static int[] showConfigDialog(Frame frame, final DSFilterInfo[][] filters) {
		 cancelled = false;
		 confirmed = false;
		 // configuration UI
		 try {
			// If this look and feel cannot be set, the exception is ignored and the current one
			// stays.
			javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e1) {}
		// Reads the title from the preference key CDC_title; on an exception the previous title is
		// kept.
		try {title = DSEnvironment.getJavaPreferenceOrDefault("CDC_title", " dsj - capture device configuration");} catch (Exception e) {}
		final JDialog dialog = new JDialog(frame, title, true);
		
		dialog.getContentPane().setLayout(new BorderLayout());
		JPanel center = new JPanel(new BorderLayout());
		JPanel vCP = new JPanel(new BorderLayout());
		
		vCP.setBorder(new javax.swing.border.TitledBorder("Video"));
		// One column with as many rows as components; this same instance lays out every label and
		// control panel, so their rows line up.
		GridLayout gl = new GridLayout(0,1);
		gl.setVgap(5);
		gl.setHgap(5); 

		// video device combobox
		final JComboBox videoDevices =  new JComboBox();
		JPanel tP = new JPanel(gl);
		tP.setBorder(new EmptyBorder(3,3,3,3));
		tP.add(videoDevices);
		vCP.add("North", tP);

		tP = new JPanel(new BorderLayout());
		JPanel lbls = new JPanel(gl);
		lbls.setBorder(new EmptyBorder(3,10,3,10));
		lbls.add(new JLabel("output pin", JLabel.CENTER));
		lbls.add(new JLabel("format", JLabel.CENTER));
		lbls.add(new JLabel("custom", JLabel.CENTER));
		tP.add("West", lbls);
		JPanel vC = new JPanel(gl);
		vC.setBorder(new EmptyBorder(3,3,3,3));
		
		// video pins, format, rate
		JPanel fps = new JPanel(new BorderLayout());
		final JComboBox videoPins =  new JComboBox();
		fps.add("Center", videoPins);
		// Start-up model only (15 within 5..30); the pin and format listeners replace it with the
		// selected format's range.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(15, 5, 30, 1));
		// The text field is made read-only, so the value changes only through the spinner arrows.
		JTextField tf = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
		tf.getCaret().setVisible(false);
		tf.setEditable(false);
		tf.setDisabledTextColor(Color.black);
		JPanel fsp = new JPanel(new BorderLayout()); 
		fsp.add("West", new JLabel("  fps  "));
		fsp.add("Center", spinner);
		fps.add("East", fsp);
		vC.add(fps);
		
		final JComboBox videoFormats =  new JComboBox();
		vC.add(videoFormats);
		
		final JCheckBox videoAudio = new JCheckBox("render DV/MPEG/Crossbar audio");
		videoAudio.setFocusPainted(false);
		vC.add(videoAudio);
		
		tP.add("Center", vC);
		vCP.add("Center", tP);
		center.add("Center", vCP);

		JPanel aCP = new JPanel(new BorderLayout());
		aCP.setBorder(new javax.swing.border.TitledBorder("Audio"));

		// audio device combobox
		final JComboBox audioDevices =  new JComboBox();
		tP = new JPanel(gl);
		tP.setBorder(new EmptyBorder(3,3,3,3));
		tP.add(audioDevices);
		aCP.add("North", tP);

		tP = new JPanel(new BorderLayout());
		lbls = new JPanel(gl);
		lbls.setBorder(new EmptyBorder(3,10,3,10));
		lbls.add(new JLabel("output pin", JLabel.CENTER));
		lbls.add(new JLabel("format", JLabel.CENTER));
		// Empty third row that keeps the audio labels aligned with the three video rows.
		lbls.add(Box.createRigidArea(new Dimension(10, 10)));
		tP.add("West", lbls);
		JPanel aC = new JPanel(gl);
		aC.setBorder(new EmptyBorder(3,3,3,3));
		final JComboBox audioPins =  new JComboBox();
		aC.add(audioPins);
		final JComboBox audioFormats =  new JComboBox();
		aC.add(audioFormats);
		aC.add(Box.createRigidArea(new Dimension(10, 10)));
		tP.add("Center", aC);
		aCP.add("Center", tP);
		center.add("South", aCP);
		dialog.getContentPane().add("North", Box.createRigidArea(new Dimension(150, 10)));
		dialog.getContentPane().add("Center", center);
		
		JPanel buttons = new JPanel();
		JButton finish, cancel;
		finish = new JButton("open");
		finish.addActionListener( new ActionListener() {
			// Hiding and disposing lets the blocked setVisible(true) call return with confirmed
			// set.
			public final void actionPerformed(ActionEvent ae) {confirmed = true; dialog.setVisible(false); dialog.dispose(); }
		});
		cancel = new JButton("cancel");
		cancel.addActionListener( new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// The last entry of each device combo is selected before closing; cancelled is
				// then set, so the method returns null anyway.
				videoDevices.setSelectedIndex(videoDevices.getItemCount()-1); 
				audioDevices.setSelectedIndex(audioDevices.getItemCount()-1); 
				dialog.setVisible(false); 
				cancelled = true; 
				dialog.dispose(); 
			}
		});
		buttons.add(finish); 
		buttons.add(cancel); 
		dialog.getContentPane().add("South", buttons);

		// - Devices ----------
		// devices sharing a name get a running number suffix
		for (int i = 0; i < filters[0].length; i++) {
			boolean found = false;
			for (int j = videoDevices.getItemCount()-1; j > 0 ; j--)
				if (videoDevices.getItemAt(j).toString().indexOf(filters[0][i].getName()) != -1) {
					int nr = 2;
					String name = videoDevices.getItemAt(j).toString();
					// The suffix is parsed only when the last underscore sits in the final three
					// characters; a parse failure keeps 2.
					if (name.indexOf("_") != -1 && name.lastIndexOf("_")>=name.length()-3)
						try {
							nr = Integer.parseInt(name.substring(name.lastIndexOf("_")+1))+1;
						} catch (Exception e) {	} 
					videoDevices.addItem(filters[0][i].getName()+"_"+nr);
					found = true;
					break;
				}
			if (!found) videoDevices.addItem(filters[0][i].getName());
		}

		// Same naming rule for the audio devices in filters[1].
		for (int i = 0; i < filters[1].length; i++) {
			boolean found = false;
			for (int j = audioDevices.getItemCount()-1; j > 0 ; j--)
				if (audioDevices.getItemAt(j).toString().indexOf(filters[1][i].getName()) != -1) {
					int nr = 2;
					String name = audioDevices.getItemAt(j).toString();
					if (name.indexOf("_") != -1 && name.lastIndexOf("_")>=name.length()-3)
						try {
							nr = Integer.parseInt(name.substring(name.lastIndexOf("_")+1))+1;
						} catch (Exception e) {	} 
					audioDevices.addItem(filters[1][i].getName()+"_"+nr);
					found = true;
					break;
				}
			if (!found) audioDevices.addItem(filters[1][i].getName()); 
		}

		// Rebuilds the pin list for the chosen video device; adding the first pin to the empty
		// combo selects it, which triggers the pin listener. Exceptions, such as a -1 index while
		// the list is empty, are swallowed.
		videoDevices.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				videoPins.removeAllItems();
				boolean hasVF = false;
				try {
					for (int i = 0; i < filters[0][videoDevices.getSelectedIndex()].getDownstreamPins().length; i++) {
						videoPins.addItem(filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[i].getName());
						for (int j = 0; j < filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[i].getFormats().length; j++) {
							DSMediaType type = filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[i].getFormats()[j];
							// The break leaves only the format loop, and hasVF stays true for the
							// checkbox test below.
							if(type.getMajorType() == DSMediaType.MT_STREAM || type.getMajorType() == DSMediaType.MT_INTERLEAVED) { hasVF = true; break;}  
						}
					}
					// The audio checkbox is usable only if some pin offers a stream or interleaved
					// format, or the device has a crossbar with more than one output.
					videoAudio.setEnabled(hasVF || (filters[0][videoDevices.getSelectedIndex()].getCrossBarInfo() != null && filters[0][videoDevices.getSelectedIndex()].getCrossBarInfo().getCrossBarOutputs().length > 1));
				} catch (Exception e) { }
			}
		});
		// Only the pin list is refilled here; the audio pin listener then fills the formats.
		audioDevices.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				audioPins.removeAllItems();
				try {
					for (int i = 0; i < filters[1][audioDevices.getSelectedIndex()].getDownstreamPins().length; i++) {
						audioPins.addItem(filters[1][audioDevices.getSelectedIndex()].getDownstreamPins()[i].getName());
					}
				} catch (Exception e) { }
			}
		});
		videoPins.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Disabling first makes the format listener return early, so rebuilding the list
				// does not overwrite the pin's stored preferred format.
				videoFormats.setEnabled(false);
				videoFormats.removeAllItems();
				int sel = videoPins.getSelectedIndex();
				try {
					for (int i = 0; i < filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[sel].getFormats().length; i++) {
						DSMediaType type = filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[sel].getFormats()[i];
						
						// Entries that share a display string get the format's maximum frame rate
						// appended, and a bare earlier entry is rewritten from its own format
						// (index j, since entries and formats line up). Example: bare "X" at index
						// 1 with rate 30.0, then another "X" at 15.0 gives "X, 30" and "X, 15".
						boolean found = false;
						for (int j = videoFormats.getItemCount()-1; j > 0 ; j--) {
							if (videoFormats.getItemAt(j).toString().indexOf(type.getDisplayString()) != -1) {
								float fpsA = ((DSFilterInfo.DSMediaFormat)type).getFrameRateRange()[1];
								// Only an exact-length match (an entry with no rate yet) is
								// rewritten. It is removed and re-inserted, with its own
								// rate only if that rate differs.
								if (videoFormats.getItemAt(j).toString().length() == type.getDisplayString().length()) {
									DSMediaType cmp = filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[sel].getFormats()[j];
									videoFormats.removeItemAt(j);
									float fpsB = ((DSFilterInfo.DSMediaFormat)cmp).getFrameRateRange()[1];
									if (fpsB != fpsA) {
										if (String.valueOf(fpsB).indexOf(".0")!= -1)
											videoFormats.insertItemAt(cmp.getDisplayString()+", "+(int)fpsB, j);
										else
											videoFormats.insertItemAt(cmp.getDisplayString()+", "+fpsB, j);
									} else
										videoFormats.insertItemAt(cmp.getDisplayString(), j);
								} 
								
								// A rate whose text contains ".0" is shown as an integer, so 30.0
								// becomes "30" while 29.97 stays as it is.
								if (String.valueOf(fpsA).indexOf(".0")!= -1)
									videoFormats.addItem(type.getDisplayString()+", "+(int)fpsA);
								else
									videoFormats.addItem(type.getDisplayString()+", "+fpsA);
								
								found = true;
								break;
							}
						}
						if (!found) videoFormats.addItem(type.getDisplayString());
					}
					// Restores the pin's preferred format; the format listener ignores this
					// selection because the combo is still disabled.
					videoFormats.setSelectedIndex(filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[sel].getPreferredFormat());
					try {
						DSMediaType[] types;
						DSFilterInfo.DSMediaFormat mF = (DSFilterInfo.DSMediaFormat)(types = filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getFormats())[videoFormats.getSelectedIndex()];
						// The range bounds are rounded here, whereas the format listener truncates
						// them. A stored preferred frame rate above 0 wins; otherwise the format's
						// own rate is used.
						updating = true;
						SpinnerNumberModel sm = new SpinnerNumberModel();
						sm.setMinimum(new Integer(Math.round(mF.getFrameRateRange()[0])));
						sm.setMaximum(new Integer(Math.round(mF.getFrameRateRange()[1])));
						spinner.setModel(sm);
						if (filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getPreferredFrameRate() > 0) 
							spinner.setValue(new Integer(filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getPreferredFrameRate()));
						else
							spinner.setValue(new Integer(Math.round(mF.getFrameRate())));
						
						spinner.setToolTipText("min.: "+mF.getFrameRateRange()[0]+", max.: "+mF.getFrameRateRange()[1]);
						// A format with a single fixed rate (min equals max) leaves the spinner
						// disabled.
						spinner.setEnabled(mF.getFrameRateRange()[0] < mF.getFrameRateRange()[1]);
						updating = false;
					} catch (Exception e) { e.printStackTrace(); }
					videoFormats.setEnabled(true);
				} catch (Exception e) { }
			}
		});
		audioPins.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				audioFormats.setEnabled(false);
				audioFormats.removeAllItems();
				int sel = audioPins.getSelectedIndex();
				// An empty pin combo reports -1, which is treated as the first pin.
				if ( sel < 0) sel = 0;
				try {
					for (int i = 0; i < filters[1][audioDevices.getSelectedIndex()].getDownstreamPins()[sel].getFormats().length; i++) {
						DSMediaType type = filters[1][audioDevices.getSelectedIndex()].getDownstreamPins()[sel].getFormats()[i];
						// One entry per format with no merging, so the combo index equals the
						// format index passed to setPreferredFormat.
						audioFormats.addItem(type.getDisplayString());
					}
					audioFormats.setSelectedIndex(filters[1][audioDevices.getSelectedIndex()].getDownstreamPins()[sel].getPreferredFormat());
					audioFormats.setEnabled(true);
				} catch (Exception e) { }
			}
		});

		videoFormats.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				// Returns while the pin listener rebuilds or preselects the list.
				if (!videoFormats.isEnabled()) return;
				try {
					filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].setPreferredFormat(videoFormats.getSelectedIndex());
					// Resetting the preferred frame rate to -1 makes the spinner below fall back
					// to the newly chosen format's own rate.
					filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].setPreferredFrameRate(-1.0F);
				} catch (Exception e) {e.printStackTrace();}
				try {
					DSMediaType[] types;
					DSFilterInfo.DSMediaFormat mF = (DSFilterInfo.DSMediaFormat)(types = filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getFormats())[videoFormats.getSelectedIndex()];
					updating = true;
					SpinnerNumberModel sm = new SpinnerNumberModel();
					sm.setMinimum(new Integer((int)mF.getFrameRateRange()[0]));
					sm.setMaximum(new Integer((int)mF.getFrameRateRange()[1]));
					spinner.setModel(sm);
					if (filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getPreferredFrameRate() > 0)
						spinner.setValue(new Integer(filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].getPreferredFrameRate()));
					else
						spinner.setValue(new Integer((int)mF.getFrameRate()));
					spinner.setToolTipText("min.: "+mF.getFrameRateRange()[0]+", max.: "+mF.getFrameRateRange()[1]);
					spinner.setEnabled(mF.getFrameRateRange()[0] < mF.getFrameRateRange()[1]);
					updating = false;
				} catch (Exception e) {e.printStackTrace();} 
			}
		});
		audioFormats.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent ae) {
				if (!audioFormats.isEnabled()) return;
				try {
					filters[1][audioDevices.getSelectedIndex()].getDownstreamPins()[audioPins.getSelectedIndex()].setPreferredFormat(audioFormats.getSelectedIndex());
				} catch (Exception e) { }
			}
		});
		
		// These selections fire the device listeners, which fill pins, formats and the spinner in
		// cascade before the dialog is shown.
		videoDevices.setSelectedIndex(0);
		audioDevices.setSelectedIndex(0);
					
		// Toggling the checkbox either way selects the last audio device entry.
		videoAudio.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
            	audioDevices.setSelectedIndex(audioDevices.getItemCount()-1);
            }});
          
		spinner.addChangeListener(new ChangeListener(){
			public final void stateChanged(ChangeEvent ce) {

				// Only user changes are stored: nothing is written while the format list is being
				// rebuilt or while a listener sets up the spinner.
				if(videoFormats.isEnabled() && !updating) try {
					filters[0][videoDevices.getSelectedIndex()].getDownstreamPins()[videoPins.getSelectedIndex()].setPreferredFrameRate(Float.parseFloat(spinner.getValue().toString()));
				} catch (Exception e) {e.printStackTrace();}
			}
		});
		
		dialog.pack();

		// Centred on the screen when the owner frame is hidden, otherwise centred over the frame;
		// frame must not be null.
		if (!frame.isVisible()) {
			dialog.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2.0-dialog.getWidth()/2), (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2.0-dialog.getHeight()/2));
		} else {
			dialog.setLocation(frame.getX()+(frame.getWidth()/2-dialog.getWidth()/2), frame.getY()+(frame.getHeight()/2-dialog.getHeight()/2));
		}
	
		dialog.setResizable(false);
		// Closing the window before open was pressed counts as cancelling.
		dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent we) {
            	if (confirmed) return;
            	cancelled = true;
            }
        }); 
		dialog.setVisible(true);
        try {
			javax.swing.UIManager.setLookAndFeel(savedLookAndFeel);
		} catch (Exception e1) {}

		// Third element is 1 when the render-audio box is ticked, otherwise 0.
		if(cancelled) return null;
		return new int[] {videoDevices.getSelectedIndex(),  audioDevices.getSelectedIndex(),  videoAudio.isSelected() ? 1 : 0};	
	}
}
