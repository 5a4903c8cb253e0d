/*
 * Builds a preferences panel with a list of groups on the left and a card panel on the right. Each
 * group's card stacks the titled panels of all preferences in that group. setupPreferences builds
 * the cards lazily, when the dialog is shown or the locale changes. setPreferences, addPreference
 * and removePreference only reset prefPanels to null, so the next build starts over. Choosing a
 * list entry shows the card named by that entry's text key, and the key is kept in a static field
 * so the same group is chosen again next time. Loading, dirty checks and saving are passed on to
 * each preference, and saving runs in four passes by priority.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PreferenceDialog extends SaveablePanel implements Localizable {

    /**
     * Shared font for the list entries: the look and feel's label font at 11 points, read once
     * when the class loads.
     */
    public static Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);

    
    JFrame frame;
    /**
     * Preferences shown by the panel; setPreferences may store null, which most methods treat as
     * having no preferences.
     */
    Vector<Preference> prefs;
    JPanel cardPanel;
    CardLayout cardLayout;
    DefaultListModel listModel;
    JList list;
    JScrollPane scrollPane;

    /**
     * True only while setupPreferences rebuilds the list, so selections made by that rebuild do
     * not overwrite lastSelectedPreference.
     */
    boolean loading = false;
    /**
     * Maps each group to its card panel; null means the cards must be rebuilt, and
     * setupPreferences returns early while it is non-null.
     */
    Hashtable<PreferenceGroup,JPanel> prefPanels;

    /**
     * Stores last selected preference. This is static
     * to ensure it is remembered while program is running.
     */
    static String lastSelectedPreference;

    public PreferenceDialog(JFrame frame) {
        this(frame, (Vector)null);
    }

    /**
     * Copies the collection into a new vector, so later changes to the caller's collection are not
     * seen here.
     */
    public PreferenceDialog(JFrame frame, Collection<Preference> prefCollection) {
        this(frame, new Vector<Preference>(prefCollection));
    }

    /**
     * Builds only the empty list and the empty card panel; cards and list entries are added later
     * by setupPreferences.
     */
    public PreferenceDialog(JFrame frame, Vector<Preference> prefs) {
        this.frame = frame;


        if(prefs == null) {prefs = new Vector<Preference>();}
        this.prefs = prefs;
        
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setBackground(Color.white);
        list.setOpaque(true);
        
        // Shows the card for the chosen group and remembers its key; a null selection, as happens
        // while the model is cleared, is ignored.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if(list.getSelectedValue() != null){
                    LocalizedLabel l = (LocalizedLabel)list.getSelectedValue();
                    cardLayout.show(cardPanel, l.getTextKey());

                    if(!loading){
                        lastSelectedPreference = l.getTextKey();
                    }
                }
            }
        });

        list.setCellRenderer(new ListCellRendererUI());

        scrollPane = new JScrollPane();
        scrollPane.setViewportView(list);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setPreferredSize(new Dimension(150,265));
        scrollPane.setMinimumSize(new Dimension(150,265));

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        // Two cells in one row: the list, with weightx 0, keeps its 150-pixel width, while the
        // card panel, with weightx 1, takes all extra width; both stretch vertically with weighty
        // 1.
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(3,3,3,3);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        add(scrollPane, constraints);
        constraints.gridx++;
        constraints.weightx = 1;
        add(cardPanel, constraints);
    }

    /**
     * Builds the cards if needed, hands the host window to each preference, then loads the current
     * values before showing; a load failure is printed and the dialog still opens.
     */
    public int showDialog(Window host, String name, boolean modal, boolean resizable) {
        if(prefs == null) {throw new RuntimeException("There are no preferences to show.");}

        setupPreferences();
        
        for(int i = 0; i < prefs.size(); i++){
            prefs.get(i).setHost(host);
        }

        try{
            load();
        }catch(Exception e){
            e.printStackTrace();
        }

        //The dialog is always shown non-resizable, whatever is requested.
        return super.showDialog(host,name,modal,false);
    }

    /**
     * Text and tooltip for the inherited revert button, taken from the string table.
     */
    protected String getRevertText(){return Strings.Get("prefsResetToDefault");}
    protected String getRevertTipText(){return Strings.Get("prefsResetToDefaultTooltip");}

    /**
     * Asks for confirmation first; only if confirmed are the roaming preferences cleared and
     * PreferenceManager.resetToINI called, and then each preference reloads so its panel shows the
     * reset values.
     */
    protected void revert(){
        boolean confirmed = MessageDialog.showWarningDialog(this,Strings.Get("prefsResetWarning"),true);

        if(confirmed){
            PreferenceManager.roaming.clear();
            PreferenceManager.resetToINI();

            try{
                load();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts preference panels into one card per group and orders the list with the general group
     * first, the reset group last and the rest sorted case-insensitively by localized name. It
     * then restores the remembered selection and pads each card with a stretching filler. It does
     * nothing while prefPanels exists.
     */
    private void setupPreferences(){
        if(prefs == null) {return;}
        if(prefPanels != null){return;}

        // Set for the whole rebuild and cleared in finally, even on an exception, so the selection
        // listener does not record selections made here.
        loading = true;

        try{
            prefPanels = new Hashtable<PreferenceGroup,JPanel>();
            
            list.removeAll();
            cardPanel.removeAll();
            listModel.clear();

            // One constraints object is reused for every panel, so each branch below sets all the
            // fields it relies on.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(0,3,0,3);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.weightx = 1;

            Vector<JPanel> needSpacers = new Vector<JPanel>();
            ArrayList<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();

            for(int i = 0; i < prefs.size(); i++){

                Preference p = prefs.get(i);
                String name = p.getName();
                PreferenceGroup group = p.getGroup();
                JPanel panel = p.getPanel();

                if(panel == null){
                    System.err.println("Preference " + p.getClass() + " does not have a panel.");
                    break;
                }

                // The group already has a card, so the panel is appended below. gridy is
                // componentCount+1: with one panel at row 0 the new one goes to row 2, and
                // GridBagLayout gives the empty row 1 no height.
                if(prefPanels.containsKey(group)){
                    JPanel pp = prefPanels.get(group);
                    panel.setBorder(BorderFactory.createTitledBorder(name));
                    // A top inset of 6 separates this panel from the one above; the first panel in
                    // a card gets no top inset.
                    constraints.insets = new Insets(6,3,0,3);
                    constraints.gridy = pp.getComponentCount()+1;
                    constraints.fill = GridBagConstraints.HORIZONTAL;
                    constraints.weighty = 0;
                    constraints.weightx = 1;
                    pp.add(panel, constraints);

                    if(!needSpacers.contains(pp)){
                        needSpacers.add(pp);
                    }
                }else{
                    // First preference of its group: create the card with this panel at row 0,
                    // register it in the card panel under the group key and remember the group for
                    // ordering.
                    JPanel pp = new JPanel();
                    pp.setLayout(new GridBagLayout());

                    panel.setBorder(BorderFactory.createTitledBorder(name));
                    constraints.insets =
                    new Insets(0,3,0,3); //space on outside
                    constraints.gridy = 0;
                    constraints.fill = GridBagConstraints.HORIZONTAL;
                    constraints.weighty = 0;
                    constraints.weightx = 1;
                    pp.add(panel, constraints);

                    if(!needSpacers.contains(pp)){
                        needSpacers.add(pp);
                    }

                    cardPanel.add(pp, group.getName());
                    groups.add(group);

                    prefPanels.put(group,pp);
                }
            }
            
            // Sorts by the text in the current locale, ignoring case, so the order can change when
            // the locale changes.
            Collections.sort(groups, new Comparator<PreferenceGroup>(){
                public int compare(PreferenceGroup lhs, PreferenceGroup rhs){
                    return String.CASE_INSENSITIVE_ORDER.compare(lhs.getLocalizedName(),rhs.getLocalizedName());
                }
            });

            // Applied after sorting so the reset group ends up last whatever its name sorts to.
            if(groups.contains(PreferenceGroup.RESET_GROUP)){
                groups.remove(PreferenceGroup.RESET_GROUP);
                groups.add(PreferenceGroup.RESET_GROUP);
            }

            // Done after the reset move, so general sits at index 0 and reset stays last when both
            // are present.
            if(groups.contains(PreferenceGroup.GENERAL_GROUP)){
                groups.remove(PreferenceGroup.GENERAL_GROUP);
                groups.add(0,PreferenceGroup.GENERAL_GROUP);
            }

            //Add groups to list
            for(int i = 0; i < groups.size(); i++){

                PreferenceGroup group = groups.get(i);

                // Each entry is a label bound to the group's localized name object; the listener
                // uses the label's text key as the card name.
                LocalizedLabel l = new LocalizedLabel(group.getLocalizedNameObject());
                l.setFont(preferedFont);
                listModel.addElement(l);
            }

            // Selects the group remembered from the last use; because loading is still true, the
            // listener shows its card without rewriting the remembered key.
            for(int index = 0; index < list.getModel().getSize();index++){
                LocalizedLabel l = (LocalizedLabel)list.getModel().getElementAt(index);
                if(l.getTextKey().equals(lastSelectedPreference)){
                    list.setSelectedIndex(index);
                    break;
                }
            }

            // Adds one empty filler per card after its last panel, with weighty 1, so it takes all
            // spare height and the panels stay at the top; a card holding one panel at row 0 gets
            // its filler at row 1.
            for(int i = 0; i < needSpacers.size(); i++){
                int y = needSpacers.get(i).getComponentCount();
                constraints.gridy = y;
                constraints.fill = GridBagConstraints.BOTH;
                constraints.weightx = 1;
                constraints.weighty = 1;
                constraints.insets =
                new Insets(0,0,0,0); //space on outside
                needSpacers.get(i).add(new JPanel(), constraints);
            }

            // Falls back to the first entry, the general group when it is present, if nothing was
            // remembered or the remembered key no longer exists.
            if(list.getSelectedIndex() == -1){
                list.setSelectedIndex(0);
            }
        }finally{
            loading = false;
        }
    }

    private boolean isUniquePref(Preference p){
        if(prefs == null){return true;}
        for(int i = 0; i < prefs.size(); i++){
            Preference pref = prefs.get(i);
            if(!pref.equals(p) && pref.getGroup().equals(p.getGroup())){
                return false;
            }
        }
        return true;
    }

    /**
     * True if any stored preference has exactly the same class as p; subclasses do not match, and
     * a null list counts as empty.
     */
    public boolean containsPreference(Preference p){
        // comparison by class type
        if(prefs == null){return false;}
        for(int i = 0; i < prefs.size(); i++){
            Preference pref = prefs.get(i);
            if(pref.getClass().equals(p.getClass())){
                return true;
            }
        }
        return false;
    }

    /**
     * Loads each preference in list order; the first exception stops the loop and reaches the
     * caller, leaving the later preferences unloaded.
     */
    public void load() throws Exception{
        if(prefs == null) {return;}
        for(int i = 0; i < prefs.size(); i++){
            prefs.get(i).load();
        }
    }

    /**
     * True as soon as any preference reports unsaved changes; false for a null or empty list.
     */
    public boolean isDirty(){
        if(prefs == null){return false;}
        for(int i = 0; i < prefs.size(); i++){
            if(prefs.get(i).isDirty()){
                return true;
            }
        }

        return false;
    }

    /**
     * Saves in four passes, high, medium, low and then lowest priority, so each tier finishes
     * before the next starts, with list order kept inside a tier. A priority outside these four is
     * not saved here, and an exception stops all later saves.
     */
    public boolean save() throws Exception{
        if(prefs == null) {return true;}

        for(int i = 0; i < prefs.size(); i++){
            if(prefs.get(i).getPriority() == Preference.HIGH_PRIORITY){
                 prefs.get(i).save();
            }
        }

        for(int i = 0; i < prefs.size(); i++){
            if(prefs.get(i).getPriority() == Preference.MED_PRIORITY){
                 prefs.get(i).save();
            }
        }

        for(int i = 0; i < prefs.size(); i++){
            if(prefs.get(i).getPriority() == Preference.LOW_PRIORITY){
                 prefs.get(i).save();
            }
        }

        for(int i = 0; i < prefs.size(); i++){
            if(prefs.get(i).getPriority() == Preference.LOWEST_PRIORITY){
                 prefs.get(i).save();
            }
        }

        //Inform controls that their size may have changed
        VisualShapeControls.updateControlSize();
        // Reports success; failures reach the caller only as exceptions.
        return true;
    }

    /**
     * Copies the array into a new vector, so later changes to the array are not seen.
     */
    public void setPreferences(Preference[] p){
        setPreferences(new Vector<Preference>(Arrays.asList(p)));
    }

    /**
     * Stores the given vector itself, not a copy, and clears prefPanels so the next showDialog
     * rebuilds the cards.
     */
    public void setPreferences(Vector<Preference> prefs){
        this.prefs = prefs;
        prefPanels = null;
    }

    /**
     * Ignored if a preference of the same class is already present; otherwise appended, and the
     * cards are marked for rebuild.
     */
    public void addPreference(Preference p){
        if(containsPreference(p)){ return; }
        prefs.add(p);
        prefPanels = null;

    }

    /**
     * Checks for a preference of the same class, then removes the first element equal to p by
     * equals.
     */
    public void removePreference(Preference p){
        if(!containsPreference(p)){ return; }
        prefs.remove(p);
        prefPanels = null;
    }

    /**
     * Removes each preference whose class is exactly c, walking backwards through the list. The
     * cards are rebuilt only if the size changed: 5 preferences with two of class c leave 3 and
     * trigger a rebuild.
     */
    public void removePreference(Class c){
        int s = prefs.size();
        for(int i = prefs.size() -1; i > -1; i--){
            Preference pref = prefs.get(i);
            if(pref.getClass().equals(c)){
                prefs.remove(pref);
            }
        }

        if(prefs.size() != s){
            prefPanels = null;
        }
    }

    /**
     * Does nothing without a preference list. Otherwise it updates the inherited panel, the static
     * preference text and each preference, then discards and rebuilds the cards at once, so list
     * labels and titled borders use the new locale.
     */
    public void updateLocale(Locale l){
        if(prefs == null) {return;}
        super.updateLocale(l);
        Preference.updateStaticLocale(l);

        for(int i = 0; i < prefs.size(); i++){
            prefs.get(i).updateLocale(l);
        }

        if(prefPanels != null){
            prefPanels.clear();
            prefPanels = null;
        }
        setupPreferences();
    }
}
