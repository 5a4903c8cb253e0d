/*
 * Loads a fixed set of icon images from class resources once, when the class is initialized, and
 * serves them by resource file name. Any name not in the set gets a question-mark image instead.
 * The static block fills two matching maps through addImage: one of raw images for callers that
 * draw them, and one of Swing icons for the chooser dialog. showChooseIconDialog builds a modal
 * dialog with a large preview and a grid of one button per defined name. Clicking a button updates
 * the preview, the stored selection and the button borders, and the chosen name is returned only
 * if the dialog ends with OK.
 */
package com.t4l.doc.collaboration;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollaborationIcons {

	/**
	 * getIconImage returns this for any name not loaded below, including null, since no null key
	 * is ever stored.
	 */
	private static final BufferedImage questionImage = ImageUtilities.createBufferedImage(CollaborationIcons.class.getResource("resources/questionMark.png"));
	public static final String QUESTION_ICON = "question";
	
	/**
	 * Insertion-ordered, so getDefinedIconNames and the chooser grid follow the order of the
	 * static block; keys are the bare resource file names.
	 */
	private static Map<String,BufferedImage> images = new LinkedHashMap<String,BufferedImage>();
	/**
	 * Holds the same keys as images, each image wrapped as an ImageIcon; order does not matter
	 * here because every lookup is by name.
	 */
	private static Map<String,ImageIcon> icons = new HashMap<String,ImageIcon>();
	
	static {
		// Fifty names are registered here, which exactly fills the 5 by 10 button grid built in
		// showChooseIconDialog.
		addImage("Id-Icons_0001_Puzzle.png");
		addImage("Id-Icons_0002_Pinwheel.png");
		addImage("Id-Icons_0003_Moon.png");
		addImage("Id-Icons_0004_Soccer-2.png");
		addImage("Id-Icons_0005_Skate.png");
		addImage("Id-Icons_0006_Basketball.png");
		addImage("Id-Icons_0007_Tennis.png");
		addImage("Id-Icons_0008_Football.png");
		addImage("Id-Icons_0009_Baseball.png");
		addImage("Id-Icons_0010_Soccer.png");
		addImage("Id-Icons_0011_Apple.png");
		addImage("Id-Icons_0012_Strawberry.png");
		addImage("Id-Icons_0013_Banana.png");
		addImage("Id-Icons_0014_Plant-3.png");
		addImage("Id-Icons_0015_Plant-2.png");
		addImage("Id-Icons_0016_Plant-1.png");
		addImage("Id-Icons_0018_Clock.png");
		addImage("Id-Icons_0019_Circuit.png");
		addImage("Id-Icons_0020_Rainbow.png");
		addImage("Id-Icons_0022_Marble.png");
		addImage("Id-Icons_0023_Earth.png");
		addImage("Id-Icons_0024_Light.png");
		addImage("Id-Icons_0025_Gears.png");
		addImage("Id-Icons_0026_Car3.png");
		addImage("Id-Icons_0027_Car2.png");
		addImage("Id-Icons_0028_Car.png");
		addImage("Id-Icons_0029_Lolly.png");
		addImage("Id-Icons_0030_Cupcake.png");
		addImage("Id-Icons_0031_Peppers.png");
		addImage("Id-Icons_0032_Dragon.png");
		addImage("Id-Icons_0033_Mouth.png");
		addImage("Id-Icons_0035_C-Pencil.png");
		addImage("Id-Icons_0036_Pencil.png");
		addImage("Id-Icons_0037_Paint-Brush.png");
		addImage("Id-Icons_0038_Roller.png");
		addImage("Id-Icons_0039_Pen.png");
		addImage("Id-Icons_0040_Lighthouse.png");
		addImage("Id-Icons_0041_Merry-Horse.png");
		addImage("Id-Icons_0042_Butterfly.png");
		addImage("Id-Icons_0045_Fish.png");
		addImage("Id-Icons_0046_Mouse.png");
		addImage("Id-Icons_0047_Bunny.png");
		addImage("Id-Icons_0048_Horse.png");
		addImage("Id-Icons_0049_Eagle.png");
		addImage("Id-Icons_0050_Lion.png");
		addImage("Id-Icons_0051_Hippo.png");
		addImage("Id-Icons_0052_Cat.png");
		addImage("Id-Icons_0053_Pug.png");
		addImage("Id-Icons_0054_Panda.png");
		addImage("Id-Icons_0055_frog.png");
	}
	
	/**
	 * Reads the file from the resources folder next to this class and stores it under its bare
	 * file name in both maps, so the two maps always share the same keys.
	 */
	private static void addImage(String name) {
		BufferedImage image = ImageUtilities.createBufferedImage(CollaborationIcons.class.getResource("resources/"+name));
		images.put(name, image);
		icons.put(name, new ImageIcon(image));
	}
	
	/**
	 * Returns a new list copied from the key set, so callers may change it without touching the
	 * registry.
	 */
	public static List<String> getDefinedIconNames() {
		return Lists.newArrayList(images.keySet());
	}
	
	public static BufferedImage getIconImage(String iconName) {
		if (images.containsKey(iconName)) {
			return images.get(iconName);
		} else {
			return questionImage;
		}
	}
	
	/**
	 * Blocks until the user closes the dialog, because the dialog is modal. Returns the chosen
	 * name on OK, and null on Cancel, Escape or closing the window. If currentIcon is not a
	 * defined name, a random defined name is preselected instead.
	 */
	public static String showChooseIconDialog(ApplicationFrame appFrame, String projectName, String currentIcon) {

		// create dialog
		
		DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final JDialog dialog = new JDialog(appFrame,true);
		Container content = dialog.getContentPane();
		content.setLayout(new GridBagLayout());
		
		// create basic layout
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(8,8,8,8);
		List<String> names = getDefinedIconNames();
		if (!names.contains(currentIcon)) {
			// Example: with 50 names and Math.random() giving 0.37, 0.37 * 50 = 18.5, which
			// truncates to index 18; the list is never empty because the static block fills it.
			int iconIndex = (int) (Math.random()*names.size());
			currentIcon = names.get(iconIndex);
		}
		// A one-element array lets the anonymous listeners below change the selection, since
		// captured locals must be final.
		final String[] selectedIcon = new String[] { currentIcon };
		final JLabel label = new JLabel(new ScaledIcon(icons.get(currentIcon),64));
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10,30,0,0),BorderFactory.createLineBorder(Color.black)));
		// icon
		c.gridx = 0;		c.gridy = 0;		c.anchor = GridBagConstraints.WEST;	content.add(label, c);
		// text
		c.gridx++;	c.weightx = 2.0;	c.anchor = GridBagConstraints.WEST;	c.fill = GridBagConstraints.HORIZONTAL;
			content.add(new JLabel(Strings.Get("PixieCollaborationIcons.SharedAs",projectName)), c);
		JPanel changeIconPanel = new JPanel(new GridBagLayout());
		// basic panel
		c.gridx = 0;		c.gridy = 1;		c.weighty = 1.0; 
			c.gridwidth = GridBagConstraints.REMAINDER;	c.fill = GridBagConstraints.BOTH;
			content.add(changeIconPanel, c);
		// dialog footer
		c.gridy = 2;		c.weighty = 0.0;		c.anchor = GridBagConstraints.WEST;	c.fill = GridBagConstraints.HORIZONTAL;
			content.add(dialogFooter, c);
		
		// fill in the panel with icons
		
		c = new GridBagConstraints();
		c.insets = new Insets(2,2,2,2);
		// text
		c.gridx = 0;		c.gridy = 0;		c.gridwidth = GridBagConstraints.REMAINDER;	c.anchor = GridBagConstraints.WEST;
			changeIconPanel.add(new JLabel(Strings.Get("PixieCollaborationIcons.ChangeIcon")), c);
		JPanel buttonPanel = new JPanel(new GridLayout(5,10));
		c.gridy = 1;		c.anchor = GridBagConstraints.NORTH;	c.fill = GridBagConstraints.BOTH;
			changeIconPanel.add(buttonPanel, c);
		// The loop below fills this map before updateButtonBorders is first called, which needs an
		// entry for every defined name.
		final Map<String,ToolbarButton> buttons = Maps.newHashMap();
		for(final String iconName : getDefinedIconNames()) {
			ToolbarButton t = new ToolbarButton(new ScaledIcon(icons.get(iconName),32),null);
			t.setPreferredSize(new Dimension(38,38));
			t.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					label.setIcon(new ScaledIcon(icons.get(iconName),64));
					selectedIcon[0] = iconName;
					// Resetting every other button's border here keeps exactly one button outlined
					// at a time.
					updateButtonBorders(buttons,iconName);
					dialog.validate();
				}
			});
			buttons.put(iconName, t);
			buttonPanel.add(t);
		}
		// Outlines the preselected icon before the dialog appears.
		updateButtonBorders(buttons,currentIcon);

		// finally show it
		
		dialog.pack();
		dialog.setLocationRelativeTo(appFrame);
		dialog.setTitle(Strings.Get("PixieCollaborationIcons.Title"));
		dialog.setResizable(false);
		dialog.setVisible(true);
		
		// Only the OK button counts; any other last selection, including none, yields null.
		if (dialogFooter.getLastSelectedComponent() == dialogFooter.getButton(DialogFooter.OK_OPTION)) {
			return selectedIcon[0];
		} else {
			return null;
		}
	}
	
	/**
	 * Walks every defined name, giving the matching button a 2-pixel black border and removing the
	 * border from all others; a name with no match leaves every button unbordered.
	 */
	private static void updateButtonBorders(Map<String,ToolbarButton> buttons, String iconName) {
		for(String innerIconName : getDefinedIconNames()) {
			JButton b = buttons.get(innerIconName);
			if (innerIconName.equals(iconName)) {
				b.setBorder(BorderFactory.createLineBorder(Color.black,2));
				b.setBorderPainted(true);
			} else {
				b.setBorder(null);
				b.setBorderPainted(false);
			}
		}
	}
}
