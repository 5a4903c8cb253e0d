/*
 * Manual test harness that asks for frame size, export type and file name in a modal dialog. It
 * then exports a generated 1000-frame animation through QTUtils and prints progress to standard
 * output. SimpleAnimation supplies frames whose background color swings between two colors, with
 * the frame number drawn in the corner. main initializes the file and preference managers before
 * doTest, because the export reads PreferenceManager.roaming.
 */
package com.t4l.qt;

import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class QTSizeTest
{
	/**
	 * Fixed-length animation with no audio; each frame lasts frameDuration seconds, so 1000 frames
	 * at 0.05 s give a getLength of 50 seconds.
	 */
	public static class SimpleAnimation implements Animation
	{
		String name = "Animation";
		Color color1 = new Color(0xddaa77);
		Color color2 = new Color(0xffbbcc);
		float frameDuration = 0.05f;
		int width, height;
		
		public SimpleAnimation(int w, int h)
		{
			width = w;
			height = h;
		}
		
		public String getName() { return "Animation"; }
		public File[] getAudioFiles() { return new File[0]; }
		
	    /**
	     * Stores the new name and reports whether the stored value equals the argument.
	     */
	    public boolean setName(String s)
	    {
	    	name = s;
	    	return name.equals(s);
	    }
	    
	    public boolean isRenameable() { return true; }
	    
	    public boolean isFrameAlphaEnabled(int frame) { return false; }
	    public int getFrameCount() { return 1000; }
	    public int getAudioTrackCount() { return 0; }
	    public AudioTrack getAudioTrack(int track) { return null; }
	    
	    public boolean canAdjustFps() { return false; }
	    public void setFps(int fps) { throw new UnsupportedOperationException(); }
	    
	    /**
	     * Converts the fixed frame duration into time units, truncating: at 600 units per second a
	     * frame spans 0.05 * 600 = 30 units.
	     */
	    public int getFrameLength(int frame, int timeUnitsPerSecond)
	    {
	    	return (int) (frameDuration * timeUnitsPerSecond);
	    }
	    
	    public int getPreferredTimeScale() { return 600; }
	    public int getWidth() { return width; }
	    public int getHeight() { return height; }
	    
	    public double getLength() { return getFrameCount() * frameDuration; }
		
		public Rectangle[] paint(Graphics2D g, float frame)
		{
			// progress follows 0.5 * sin(2t) + 0.5, so it stays in [0, 1]; frame 0 gives t = 0 and
			// progress 0.5, and frame 20 gives t = 1.0 and progress about 0.95.
			float time = frame * frameDuration;
			float progress = (float) (0.5 * Math.sin(time * 2) + 0.5);
			Color color = MiscAWT.blendColors(color1, color2, progress);

			g.setColor(color);
			g.fillRect(0, 0, width, height);
			
			g.setColor(Color.black);
			g.setRenderingHints(MiscAWT.getQualityHints());
			g.setFont(new Font("Default", Font.PLAIN, 36));
			g.drawString(Float.toString(frame), 5.0f, g.getFont().getSize2D() + 5.0f);

			// The whole frame is reported as changed, since the background fill repaints every
			// pixel.
			return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
		}
	}

	public static void main(String[] args)
	{
		FileManager.initialize("test");
		PreferenceManager.initialize("test", "sysclock.cfg");
		// The frame is packed and shown so it can own the modal settings dialog and be passed to
		// the export call.
		final JFrame frame = new JFrame();
		frame.pack();
		frame.setVisible(true);

		doTest(frame);
		// The exit is needed because the visible JFrame would otherwise keep the AWT event thread
		// running.
		System.exit(0);
	}
	
	static class Settings
	{
		MovieToolkit.ExportType type;
		Dimension d;
		String name;
	}
	
	public static Settings getExportSettings(Frame frame)
	{
		final JDialog d = new JDialog(frame);
		// A one-element array lets the anonymous listener hand back a result from inside the modal
		// loop; it stays null if the dialog is closed without pressing OK.
		final Settings[] result = new Settings[1];
		d.setModal(true);
		final JButton okButton = new JButton("OK");
		// Both dimensions start at 1920 and are limited to 1..1920, in steps of 10.
		final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1920, 1, 1920, 10));
		final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(1920, 1, 1920, 10));
		final JComboBox comboBox = new JComboBox();
		final JTextField nameField = new JTextField("animation.mov");
		MovieToolkit.ExportType[] types = MovieToolkit.ExportType.values();
		for (int i = 0; i < types.length; i++)
			comboBox.addItem(types[i]);
		d.setModal(true);
		d.getContentPane().setLayout(new GridBagLayout());
		InspectorGridBagLayout layout = new InspectorGridBagLayout((JPanel) d.getContentPane());
		layout.addRow(new JLabel("Width"), widthSpinner, false);
		layout.addRow(new JLabel("Height"), heightSpinner, false);
		layout.addRow(new JLabel("Type"), comboBox, false);
		layout.addRow(new JLabel("Name"), nameField, true);
		layout.addRow(okButton, 0, false);
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result[0] = new Settings();
				result[0].d = new Dimension(((Number)widthSpinner.getValue()).intValue(), ((Number) heightSpinner.getValue()).intValue());
				result[0].type = (MovieToolkit.ExportType) comboBox.getSelectedItem();
				result[0].name = nameField.getText();
				d.setVisible(false);
			}
		});
		d.pack();
		// This call blocks because the dialog is modal, and returns once OK hides the dialog or
		// the user closes it.
		d.setVisible(true);
		return result[0];
	}

	public static void doTest(JFrame frame)
	{
		Settings settings = getExportSettings(frame);
		QTUtils toolkit = new QTUtils();

		final TaskDescription taskDescription = new TaskDescription();
		// Each property change on the task prints its note and progress/maximum, which is the
		// test's only output apart from the final line.
		taskDescription.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				System.out.println(taskDescription.getNote() + ": " + taskDescription.getProgress() + "/" + taskDescription.getMaximum());
			}
		});
		Animation animation = new SimpleAnimation(settings.d.width, settings.d.height);
		try
		{
			// The format argument is fixed to "mov"; only the size and export type come from the
			// dialog.
			toolkit.exportMovie(animation, taskDescription, "mov", settings.type, PreferenceManager.roaming, frame);
		}
		catch (MovieExportException e)
		{
			e.printStackTrace();
		}
		System.out.println("QTSizeTest: Done");
	}
}
