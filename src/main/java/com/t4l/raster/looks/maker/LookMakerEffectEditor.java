/*
 * Builds a Swing panel that edits one LookEffect. A combo box picks no effect, reflection, shadow
 * or glow, and a CardLayout shows the matching group of controls. Each control's listener writes
 * its value into the current LookEffect and then asks the owning LookMaker to redraw its preview.
 * update copies the effect's values back into the controls. The shared adjusting counter makes
 * every listener return early while that copy or another listener is running, so values set by the
 * code are not written back. setLookEffect must be given a non-null effect before update runs,
 * because update reads the effect without a null check.
 */
package com.t4l.raster.looks.maker;

import com.t4l.raster.looks.LookEffect;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorWell;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LookMakerEffectEditor extends JPanel {
	
	LookEffect lookEffect;
	LookMaker parent;
	
	/**
	 * Scale between the AnglePanel's displacement and the effect's shadow offset: a displacement
	 * of 0.25 becomes an offset of 25, and update divides by the same value to go back.
	 */
	float MAX_SHADOW_OFFSET = 100;
	
	JPanel cardPanel;
	JPanel reflectionPanel;
	JPanel shadowPanel;
	JPanel glowPanel;
			
	public String effectType;
	
	BetterSlider reflectionAmount = new BetterSlider(0,100);
	BetterSlider reflectionOpacity = new BetterSlider(0,100);
	
	BetterSlider glowAmount = new BetterSlider(0,100);
	ColorWell glowColor = new ColorWell(Color.white);

	JRadioButton dropShadow = new JRadioButton("Drop");
	JRadioButton perspectiveShadow = new JRadioButton("Perspective");	
	AnglePanel shadowAngle = new AnglePanel(true);	
	BetterSlider shadowAmount = new BetterSlider(0,100);
	BetterSlider shadowOpacity = new BetterSlider(0,100);
	
	/**
	 * This is a re-entrancy counter, so nested guarded sections each raise and lower it. Every
	 * listener returns at once while it is above zero, and each increment is undone in a finally
	 * block so an exception cannot leave the editor locked.
	 */
	int adjusting = 0;
	
	/**
	 * Its item labels, lowercased, are the card names registered on cardPanel, which is how the
	 * listener below picks a card from the selected text.
	 */
	JComboBox control = new JComboBox();

	public LookMakerEffectEditor(final LookMaker parent) {
		super(new GridBagLayout());
		this.parent = parent;

		control.addItem("None");
		control.addItem("Reflection");
		control.addItem("Shadow");
		control.addItem("Glow");
		control.addItemListener(new ItemListener() {		
			// JComboBox reports the deselection of the old item before the selection of the new
			// one, and this listener does not check the state change, so it runs for both; the
			// last call leaves the effect type at the new choice. "None" maps to a null effect
			// type.
			public void itemStateChanged(ItemEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;
				
				adjusting++;
				try {
					String type = e.getItem().toString().toLowerCase();
					((CardLayout)cardPanel.getLayout()).show(cardPanel, type);
					 
					if (type.equals("reflection"))
						lookEffect.setEffectType("reflection");
					else if (type.equals("shadow"))
						lookEffect.setEffectType("shadow");
					else if (type.equals("glow"))
						lookEffect.setEffectType("glow");
					else
						lookEffect.setEffectType(null);
					
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});
		
		glowPanel = new JPanel(new GridBagLayout());
		shadowPanel = new JPanel(new GridBagLayout());
		reflectionPanel = new JPanel(new GridBagLayout());
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(dropShadow);
		buttonGroup.add(perspectiveShadow);
		
		dropShadow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;
				
				adjusting++;
				try {
					lookEffect.setShadowType("drop");
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});
		
		perspectiveShadow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					lookEffect.setShadowType("perspective");
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});
		
		shadowAmount.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					lookEffect.setShadowAmount(shadowAmount.getValue());
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});

		shadowOpacity.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					// Opacity is normalized by the slider maximum, so a slider value of 40 stores
					// 0.4, while the amount slider above passes its raw 0 to 100 value.
					lookEffect.setShadowOpacity((float)shadowOpacity.getValue() / shadowOpacity.getMaximum());
					parent.updatePreview();
				} finally {
					adjusting--;
				}			
			}
		});
		
		shadowAngle.setPreferredSize(new Dimension(150, 150));
		shadowAngle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;
				
				adjusting++;
				try {
					// The AnglePanel's angle is shifted by a quarter turn before it is stored;
					// update adds the same PI/2 back, so an effect angle of 0 shows as PI/2 on the
					// panel.
					lookEffect.setShadowAngle(shadowAngle.getAngle() - Math.PI/2);
					lookEffect.setShadowOffset(shadowAngle.getDisplacement() * MAX_SHADOW_OFFSET);
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});

		reflectionAmount.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					lookEffect.setReflectionAmount((float)reflectionAmount.getValue() / reflectionAmount.getMaximum());
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});
		
		reflectionOpacity.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					lookEffect.setReflectionOpacity((float)reflectionOpacity.getValue()/ reflectionOpacity.getMaximum());
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});		
		
		glowAmount.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					// Glow amount is stored as the raw slider value, and update reads it back with
					// a plain int cast.
					lookEffect.setGlowAmount(glowAmount.getValue());
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});

		glowColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				if (lookEffect == null)
					return;

				adjusting++;
				try {
					lookEffect.setGlowColor(glowColor.getColor());
					parent.updatePreview();
				} finally {
					adjusting--;
				}
			}
		});		
		
		// One constraints object is reused for every panel, so settings carry over from block to
		// block; each block resets the position, weights and width it depends on before adding.
		GridBagConstraints gbc = new GridBagConstraints();
		
		
		// shadow panel
		{
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			shadowPanel.add(dropShadow, gbc);
			
			gbc.gridx++;
			shadowPanel.add(perspectiveShadow, gbc);
			
			gbc.gridx = 0;
			gbc.gridy++;
			shadowPanel.add(new JLabel("Angle:"),gbc);
			
			gbc.gridx++;
			// The angle control spans both columns used by the two radio buttons.
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.WEST;
			shadowPanel.add(shadowAngle, gbc);
			
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 0;
			shadowPanel.add(new JLabel("Amount:"), gbc);
			
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			gbc.gridwidth = 2;
			shadowPanel.add(shadowAmount, gbc);
			
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 0;
			shadowPanel.add(new JLabel("Opacity:"), gbc);
			
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			gbc.gridwidth = 2;
			shadowPanel.add(shadowOpacity, gbc);	
			
			// A weighted empty filler below the last row takes the extra space, so the controls
			// stay packed at the top.
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.gridy++;
			gbc.fill = GridBagConstraints.BOTH;
			shadowPanel.add(new JPanel(), gbc);
		}
		
		// glow panel
		{
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.WEST;			
			glowPanel.add(new JLabel("Amount:"), gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			glowPanel.add(glowAmount, gbc);
			
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0;
			glowPanel.add(new JLabel("Color:"), gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			glowPanel.add(glowColor, gbc);
			
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.gridy++;
			gbc.fill = GridBagConstraints.BOTH;
			glowPanel.add(new JPanel(), gbc);			
		}
		
		// reflection panel
		{
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.WEST;
			reflectionPanel.add(new JLabel("Amount:"), gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			reflectionPanel.add(reflectionAmount, gbc);
			
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0;
			reflectionPanel.add(new JLabel("Opacity:"), gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			reflectionPanel.add(reflectionOpacity, gbc);			
			
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.gridy++;
			gbc.fill = GridBagConstraints.BOTH;
			reflectionPanel.add(new JPanel(), gbc);
		}
		
		cardPanel = new JPanel(new CardLayout());
		// Card names must stay equal to the lowercased combo labels and to the effect type
		// strings, since both the combo listener and update show cards by those strings.
		cardPanel.add(new JPanel(), "none");		
		cardPanel.add(glowPanel, "glow");
		cardPanel.add(shadowPanel, "shadow");
		cardPanel.add(reflectionPanel, "reflection");

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		add(control, gbc);
		gbc.gridy++;
		add(cardPanel, gbc);
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		// The outer filler takes all extra width and height, leaving the combo box and card panel
		// at their preferred sizes in the top-left corner.
		add(new JPanel(), gbc);

	}
	
	public void update() {
		// Returns at once if a listener is mid-update. Otherwise the counter stays raised for the
		// whole copy, so each setValue, setAngle or setSelected call below fires listeners that
		// return without writing into the effect.
		if (adjusting > 0) return;
		adjusting++;

		try {
			// Fractions are scaled to slider units and truncated by the cast, so a reflection
			// amount of 0.456 sets the slider to 45.
			this.reflectionAmount.setValue((int)(lookEffect.getReflectionAmount() * reflectionAmount.getMaximum()));
			this.reflectionOpacity.setValue((int)(lookEffect.getReflectionOpacity() * reflectionOpacity.getMaximum()));
			
			this.shadowAmount.setValue((int)lookEffect.getShadowAmount());
			this.shadowAngle.setAngle((float)(lookEffect.getShadowAngle() + Math.PI/2));
			this.shadowAngle.setDisplacement((float)(lookEffect.getShadowOffset() / MAX_SHADOW_OFFSET));
			this.shadowOpacity.setValue((int)(lookEffect.getShadowOpacity() * shadowOpacity.getMaximum()));
			this.dropShadow.setSelected("drop".equals(lookEffect.getShadowType()));
			this.perspectiveShadow.setSelected("perspective".equals(lookEffect.getShadowType()));
			
			this.glowAmount.setValue((int)lookEffect.getGlowAmount());
			this.glowColor.setColor(lookEffect.getGlowColor());
			
			// Only the four known effect types move the combo box. Any other non-null string
			// leaves its selection unchanged, while the card step below still tries to show a card
			// of that name, which CardLayout ignores if none is registered.
			String effectType = lookEffect.getEffectType();
			if (effectType == null)
				control.setSelectedIndex(0);
			else if (effectType.equals("reflection"))
				control.setSelectedIndex(1);
			else if (effectType.equals("shadow"))
				control.setSelectedIndex(2);
			else if (effectType.equals("glow"))
				control.setSelectedIndex(3);

			if (effectType != null) {
				String cardName = effectType.toLowerCase();					
				((CardLayout)cardPanel.getLayout()).show(cardPanel, cardName);
			} else {
				((CardLayout)cardPanel.getLayout()).show(cardPanel, "none");
			}
		} finally {
			adjusting--;
		}		
	}


	/**
	 * Keeps a reference to the caller's effect, so later control changes write straight into that
	 * object, then refreshes every control from it.
	 */
	public void setLookEffect(LookEffect lookEffect) {
		this.lookEffect = lookEffect;
		update();
	}
}
