/*
 * Builds the controls for the effects paint tool: a scrolling list of effects with their icons and
 * names, plus size and softness sliders. Picking an effect stores its type id, and moving a slider
 * stores its value, in roaming preferences under keys defined on Effects; softness is stored as a
 * fraction of its 0 to 100 slider. The panel is built while the editor is constructed, and
 * getComponents reloads the controls from the preferences before handing the panel out. Objects
 * are accepted only while the canvas panel is in effects mode and the object is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.widgets.ScrollingListWidget;
import com.t4l.editor.widgets.SliderWidget;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Effects;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IBEffectsPainterEditor extends Editor{

    String BRUSH = Strings.Get("IBEffectsPainterEditor.Effect");
    String BRUSHSIZE = Strings.Get("IBEffectsPainterEditor.Size");    
    String BRUSHSOFTNESS = Strings.Get("IBEffectsPainterEditor.Softness");    
    
    /**
     * Parallel arrays filled by initLists and indexed by list row: row i shows effectImages[i] and
     * effectNames[i] and stands for the effect type effectTypes[i], while intArray[i] is simply i.
     */
    Integer[] intArray;
    int[] effectTypes;
    ImageIcon[] effectImages;
    String[] effectNames;
    
    ScrollingListWidget effectList;
    SliderWidget size;
    SliderWidget softness;
    
    /**
     * Runs createPanel as a field initializer during construction; the label strings above are
     * already set by then because initializers run in order.
     */
    JPanel panel = createPanel();
    
    private boolean adjustingControls = false;
    ScrollablePreview.WorkspaceMode mode;
    
    public IBEffectsPainterEditor(ApplicationFrame appFrame)
    {
    	super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.EFFECTS_MODE });
    }
    
    public UpdateModel createUpdateModel() { return null; }
    
    
    public JPanel createPanel() 
    {        
    	JPanel panel = new JPanel(new GridBagLayout());
        // When called from the field initializer the arrays are still null, so they are filled
        // here first.
        if (intArray == null || effectImages == null || effectNames == null) initLists();
        JLabel[] labels = new JLabel[effectImages.length];
        for (int i=0; i<effectImages.length; i++) {
            JLabel l = new JLabel();
            l.setIcon(effectImages[i]);
            l.setText(effectNames[i]);
            l.setToolTipText(effectNames[i]);
            labels[i] = l;
        }

        effectList = new ScrollingListWidget(BRUSH, labels);
        effectList.addListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    JList list = (JList)e.getSource();
                    // Maps the selected row back to its effect type id, so the preference holds
                    // the id and not the row number. This happens only once the selection has
                    // stopped adjusting.
                    int effectType = effectTypes[list.getSelectedIndex()];
                    PreferenceManager.roaming.setInt(Effects.effects_type, effectType);
                }
            }
        });

        // Size runs from 1 to 200 and starts at 100, the same default updateSettings uses.
        size = new SliderWidget(BRUSHSIZE, 1, 200, 100, SliderWidget.FLOAT_SLIDER);
        size.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                float v = size.getFloatValue();
                PreferenceManager.roaming.setFloat(Effects.effects_size, v);
            }
        });

        softness = new SliderWidget(BRUSHSOFTNESS, 0, 100, 50, SliderWidget.FLOAT_SLIDER);
        softness.addListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // Stores a fraction: a slider value of 50 becomes 0.5.
                float v = softness.getFloatValue() / 100;
                PreferenceManager.roaming.setFloat(Effects.effects_softness, v);
            }
        });
     
        ActionListener adjustBrushListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (adjustingControls) return;
            }
        };

        
        // One constraints object is shared by all three widgets, which are added top to bottom in
        // this order, each filling the width with a 12-pixel bottom gap.
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 12, 0);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        effectList.addToPanel(panel, c, 1);
        size.addToPanel(panel, c, 1);
        softness.addToPanel(panel, c,1);
                return panel;
    }


    /**
     * Fills the parallel arrays from Effects.getAllTypes and gives each icon a description equal
     * to its effect's name.
     */
    private void initLists() {
        effectTypes = Effects.getAllTypes();
        intArray = new Integer[effectTypes.length];
        effectImages = new ImageIcon[effectTypes.length];
        effectNames = new String[effectTypes.length];
        for (int i=0; i<effectTypes.length; i++) {
            intArray[i] = new Integer(i);
            effectImages[i] = Effects.getIcon(effectTypes[i]);
            effectImages[i].setDescription(Effects.getName(effectTypes[i]));
            effectNames[i] = Effects.getName(effectTypes[i]);
        }
    }

    
    /**
     * Renders a row by treating its Integer value as an index into effectImages and effectNames,
     * so the values it receives are expected to be those in intArray. Selected rows get the
     * MID_BLUE background.
     */
    class ComboBoxRenderer extends JLabel implements ListCellRenderer {
        private Font uhOhFont;
        public ComboBoxRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            int selectedIndex = ((Integer)value).intValue();
            if (isSelected) {
                setBackground(ImageBlender.MID_BLUE);
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            ImageIcon icon = effectImages[selectedIndex];
            String name = effectNames[selectedIndex];
            setIcon(icon);
            setText(name);
            setFont(list.getFont());
            return this;
        }
    }

    public boolean acceptsObject(DocumentNode obj) 
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null) return false;
        
        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ImageBlenderPreview.EFFECTS_MODE) 
            return obj instanceof VisualImage;
        
        return false;
    }
    
    public boolean acceptsSelection() 
    {
        return acceptsLeadingSelection();
    }
    
    /**
     * Returns without touching the controls when there is no canvas panel. Otherwise it records
     * the current mode and copies the stored effect type, size and softness into the widgets, each
     * in its own try block so one failure does not stop the rest.
     */
    private void updateSettings()
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null) return;
        mode = vcp.getMode();
        
        try { 
            // With no stored type, the first effect's id is used. The loop selects the row whose
            // type id matches and leaves the selection as it was if no row matches.
            int currentType = PreferenceManager.roaming.getInt(Effects.effects_type, effectTypes[0]);
            for (int i=0;i<effectImages.length;i++)
                if (currentType == effectTypes[i]) { 
                    effectList.setSelectionInterval(i,i);
                }
        } catch (Exception e) { 
        }
        try { 
            // Defaults to 100, matching the slider's starting value.
            float sizeValue = PreferenceManager.roaming.getFloat(Effects.effects_size, 100f);
            size.setFloatValue(sizeValue);
        } catch (Exception e) { 
            
        }
        try { 
            // the preference holds a fraction, the slider shows 0..100
            float softnessValue = PreferenceManager.roaming.getFloat(Effects.effects_softness, 0.8f);
            softness.setFloatValue(softnessValue * 100f);
        } catch (Exception e) { 
            
        }
    }
    
    public JComponent[][] getComponents() 
    {
        updateSettings();
        // One row holding the whole panel.
        return new JComponent[][] { { panel } };
    }
    
    public void updateComponents() 
    {
        synchronized(panel) {
            adjustingControls = true;
            adjustingControls = false;
        }
    }
}
