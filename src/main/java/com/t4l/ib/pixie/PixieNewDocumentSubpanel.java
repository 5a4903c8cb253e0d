/*
 * Adds page-count selection and preset page-size buttons to the shared new-document panel.
 * initializeComponents builds a page spinner ranging from 1 to 50 and six preset buttons. A
 * listener copies the spinner value into pageCount, which getPageCount reports, and then refreshes
 * the controls. layoutGUI puts the landscape, portrait and widescreen buttons on one row,
 * optionally followed by the custom-size panel, with the page-count controls on the row below.
 * Default size and page count come from roaming preferences and are clamped to at least 1.
 */
package com.t4l.ib.pixie;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.NewDocumentSubpanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieNewDocumentSubpanel extends NewDocumentSubpanel {

  private static final long serialVersionUID = 1L;

  protected LocalizedLabel pagesLabel;
  protected LocalizedSpinner pagesSpinner;
  /**
   * Mirrors the spinner value; it starts at 1 to match the spinner's initial value and stays
   * within the 1 to 50 range the spinner model enforces.
   */
  protected int pageCount = 1;
  
  protected AbstractButton createAvery74552Button;
  protected AbstractButton createAvery74549Button;
  protected AbstractButton createAvery5315Button;
  protected AbstractButton createAvery5871Button;
  protected AbstractButton createFlashcardButton;
  protected AbstractButton createPostcardButton;
  
  @Override
  protected void initializeComponents() {
    super.initializeComponents();
    
    pagesLabel = new LocalizedLabel(new LocalizedString.Basic("PixieProjectMenu.NewProject.PagesLabel"));
    // Model arguments are initial value 1, minimum 1, maximum 50 and step 1.
    pagesSpinner = new LocalizedSpinner(new SpinnerNumberModel(1, 1, 50, 1), "PixieProjectMenu.NewProject.PagesTip");
    
    // Each preset passes a string key and a width and height such as 1020 by 680; the last two
    // numbers are passed through to createButton as given.
    createAvery74552Button = createButton("PixieProjectMenu.NewProject.AVERY74552", 1020, 680, getUseFrameBorder(), 2, 5);
    createAvery74549Button = createButton("PixieProjectMenu.NewProject.AVERY74549", 1024, 658, getUseFrameBorder(), 2, 4);
    createAvery5315Button = createButton("PixieProjectMenu.NewProject.AVERY5315", 1024, 791, getUseFrameBorder(), 2, 5);
    createAvery5871Button = createButton("PixieProjectMenu.NewProject.AVERY5871", 1050, 600, getUseFrameBorder(), 2, 5);
    
    createFlashcardButton = createButton("PixieProjectMenu.NewProject.Flashcard", 1080, 648, getUseFrameBorder(), 2, 2);
    createPostcardButton = createButton("PixieProjectMenu.NewProject.Postcard", 1296, 864, getUseFrameBorder(), 1, 2);
    
    ChangeListener changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // pageCount is updated only for spinner events, but updateControls runs for every event
        // this listener receives.
        if (e.getSource() == pagesSpinner) {
          pageCount = ((Number)pagesSpinner.getValue()).intValue();
        }

        updateControls();
      }
    };
    
    pagesSpinner.addChangeListener(changeListener);
    
  }
  
  /**
   * Only these three buttons are placed in the top row by layoutGUI, left to right in this order.
   */
  protected JComponent [] getPageButtons() {
    return new JComponent [] {landscapeButton,
                              portraitButton,
                              widescreenButton
                              };
  }
  
  protected void layoutGUI() {
    setLayout(new GridBagLayout());

    JComponent [] buttons = getPageButtons();
    
    GridBagConstraints gbc = new GridBagConstraints();
    // weighty 1 lets the rows share spare height, and the insets give 3 pixels above and below
    // each cell.
    gbc.weightx = 0.0; gbc.weighty = 1.0; gbc.insets = new Insets(3,0,3,0);
    gbc.gridx = 0; gbc.gridy = 0;
    for (int i=0;i<buttons.length; i++) {
      add(buttons[i], gbc);
      gbc.gridx++;
    }
    
    if (getShowCustomSize()) {
      add(customPanel, gbc);
      gbc.gridx++;
    }
    
    // The fluff panel takes all extra width and closes the row, so the buttons stay packed to the
    // left instead of spreading out.
    gbc.weightx = 1;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    JPanel fluff = new JPanel();
    fluff.setOpaque(false);
    add(fluff, gbc);
    
    JPanel pagesPanel = new JPanel();
    pagesPanel.setOpaque(false);
    pagesPanel.add(pagesLabel);
    pagesPanel.add(pagesSpinner);
    
    // gridwidth is still REMAINDER here, so the pages panel spans the second row while its west
    // anchor keeps it at the left edge.
    gbc.gridx = 0; gbc.gridy++;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.WEST;
    add(pagesPanel, gbc);
    
    // Must test the same preference as the earlier check, since customPanel joins the layout only
    // then; column 0 holds the title, the right-aligned labels and the centered create button.
    if (getShowCustomSize()) {
      gbc = new GridBagConstraints();
      gbc.gridx = 0; gbc.gridy = 0;
      gbc.weightx = 1; gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(0,0,5,0);
      customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.customLabel"), gbc);
      gbc.gridy++;
      gbc.gridwidth = 1; gbc.anchor = GridBagConstraints.EAST;
      gbc.insets = new Insets(2,2,2,2);
      customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.widthLabel"), gbc);
      gbc.gridy++;
      customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.heightLabel"), gbc);
      gbc.gridy++;
      customPanel.add(new LocalizedLabel("ProjectMenu.newDocument.unitsLabel"), gbc);
      gbc.gridy++; gbc.gridwidth = GridBagConstraints.REMAINDER; gbc.anchor = GridBagConstraints.CENTER;
      customPanel.add(createCustomButton, gbc);
      
      // The inputs go in column 1 on rows 1 to 3, beside the width, height and units labels.
      gbc.gridx = 1; gbc.gridy = 1;
      gbc.gridwidth = 1; gbc.anchor = GridBagConstraints.WEST;
      customPanel.add(widthSpinner, gbc);
      gbc.gridy++;
      customPanel.add(heightSpinner, gbc);
      gbc.gridy++;
      customPanel.add(unitsComboBox, gbc);
      
    }
    
  }
  
  public void updateControls() {
    super.updateControls();
    
    adjustingControls = true;
    
    adjustingControls = false;
  }
  
  protected boolean getUseFrameBorder() {
    return true;
  }
  
  protected int getDefaultDocumentWidth() {
    // Falls back to 1024 when unset, and a stored 0 or negative value becomes 1.
    return Math.max(PreferenceManager.roaming.getInt("pixie.defaultWidth", 1024), 1);
  }
  
  protected int getDefaultDocumentHeight() {
    return Math.max(PreferenceManager.roaming.getInt("pixie.defaultHeight", 768), 1);  
  }
  
  protected int getDefaultPageCount() {
    // Falls back to 1 page when unset, and a stored 0 or negative count also becomes 1.
    return Math.max(PreferenceManager.roaming.getInt("pixie.defaultPageCount", 1), 1);
  }
  
  public int getPageCount() {
    return pageCount;
  }
  
  protected String getLandscapeButtonKey() {
    return "PixieProjectMenu.NewProject.Landscape";
  }
  
  protected String getPortraitButtonKey() {
    return "PixieProjectMenu.NewProject.Portrait";
  }
  
  protected String getWidescreenButtonKey() {
    return "PixieProjectMenu.NewProject.Widescreen";
  }
  
  /**
   * The custom size controls stay hidden unless this roaming preference is turned on.
   */
  protected boolean getShowCustomSize() {
    return PreferenceManager.roaming.getBoolean("Pixie.newProject.sizeControls", false);
  }
  
}
