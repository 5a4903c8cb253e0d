/*
 * Provides a checkbox that turns collaboration on or off and a combo box for choosing which local
 * IPv4 address to use, both stored in roaming preferences. load rebuilds the combo from the
 * current network interfaces, selects the stored address and syncs whether the combo is enabled.
 * save acts only when isDirty finds a change: it writes both values, writes the roaming store,
 * shuts down the collaboration network, and starts it again if collaboration is still enabled. The
 * static isSupported and isEnabled checks are used both here and by other callers.
 */
package com.t4l.prefs.general;

import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.collaboration.TrivialCollaborationNetwork;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.PreferenceOptionValue;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings({ "unchecked" })
public class CollaborationPreference extends Preference {

    public static final String IS_SUPPORTED_KEY = "collaboration.available";
    public static final String IS_ENABLED_KEY = "collaboration.enabled";

    JCheckBox allowCollaboration = new LocalizedCheckBox(
            "CollaborationPreference.AllowCollaboration");
    JLabel networkInterfaceLabel = new LocalizedLabel(
            "CollaborationPreference.NetworkInterface");
    JComboBox networkInterfaceCombo = new LocalizedComboBox(
            "CollaborationPreference.NetworkInterfaceComboTip");
    
    ActionListener actionListener;

    JPanel panel = new JPanel(new GridBagLayout());

    // Needs the application-wide flag and a roaming flag that counts as true when absent.
    public static boolean isSupported() {
        return Application.isCollaborationAllowed
                && PreferenceManager.roaming.getBoolean(IS_SUPPORTED_KEY, true);
    }

    // Collaboration counts as enabled only when it is also supported, so turning off support
    // overrides a stored enabled flag.
    public static boolean isEnabled() {
        return PreferenceManager.roaming.getBoolean(IS_ENABLED_KEY, true)
                && isSupported();
    }

    public CollaborationPreference() {
        super(Strings.Get("CollaborationPreference.PanelTitle"),
                PreferenceGroup.FEATURES_GROUP);
        GridBagConstraints c = new GridBagConstraints();

        Insets indent = new Insets(3, 18, 3, 3);
        Insets norm = new Insets(3, 13, 3, 3);

        c.gridx = 0;
        c.gridy = 0;
        
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.weighty = 0;

        c.insets = norm;
        c.gridwidth = 2;
        c.insets = new Insets(3,3,3,3);
        panel.add(allowCollaboration, c);
        c.gridy++;

        c.insets = norm;

        // gridy is advanced twice after the checkbox, so the interface label and combo sit on row
        // 2 and row 1 stays empty.
        c.gridy++;
        c.insets = indent;
        c.gridwidth = 1;
        
        // The label is right-aligned so it sits against the combo in the next column.
        c.anchor = GridBagConstraints.EAST;
        panel.add(networkInterfaceLabel, c);
        c.gridx++;
        
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(networkInterfaceCombo, c);

        // The combo can be used only while collaboration is ticked. load calls this listener with
        // a null event, which works because the event is never read.
        actionListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(allowCollaboration.isSelected()){
                    networkInterfaceCombo.setEnabled(true);
                }else{
                    networkInterfaceCombo.setEnabled(false);
                }                
            }};
        allowCollaboration.addActionListener(actionListener);
        
    }

    // Compares the checkbox with the raw stored flag (true when absent) and the combo value with
    // the stored address ("" when absent). Needs load to have filled the combo first, because an
    // empty model has no selected item to cast. When isSupported() is false, load leaves the box
    // unticked even if the stored flag is true, so this then reports a change.
    public boolean isDirty() {
        boolean wasEnabled = PreferenceManager.roaming.getBoolean(
                IS_ENABLED_KEY, true);
        String previousInterface = PreferenceManager.roaming.getString(
                "collaboration.localInterface.address", "");
        boolean isEnabled = allowCollaboration.isSelected();
        String selectedInterface = (String) ((PreferenceOptionValue) networkInterfaceCombo
                .getSelectedItem()).value;
        return isEnabled != wasEnabled
                || !previousInterface.equals(selectedInterface);
    }

    @Override
    public void load() throws Exception {
        allowCollaboration.setSelected(isEnabled());
        // initialize the network options
        networkInterfaceCombo
                .setModel(new DefaultComboBoxModel(createNetworkOptions()));

        String networkInterface = PreferenceManager.roaming.getString(
                "collaboration.localInterface.address", "");
        // DefaultComboBoxModel starts with its first entry selected, so a stored address that no
        // longer matches any interface falls back to "Automatic". ObjectUtils.equals also copes
        // with null values.
        for (int i = 0; i < networkInterfaceCombo.getModel().getSize(); i++) {
            if (ObjectUtils
                    .equals(networkInterface,
                            ((PreferenceOptionValue) networkInterfaceCombo
                                    .getModel().getElementAt(i)).value))
                networkInterfaceCombo.setSelectedIndex(i);
        }
        //Fake an actionPerformed to initialize the combobox availability
        actionListener.actionPerformed(null);
    }

    // Writes only when something changed, and then calls save on the roaming store right away so
    // the restarted network reads the new values.
    public boolean save() throws Exception {
        if (isDirty()) {
            PreferenceManager.roaming.setBoolean(CollaborationPreference.IS_ENABLED_KEY,
                    allowCollaboration.isSelected());
            String value = (String) ((PreferenceOptionValue) networkInterfaceCombo
                    .getSelectedItem()).value;
            PreferenceManager.roaming.setString(
                    "collaboration.localInterface.address", value);
            PreferenceManager.roaming.save();

            // reset the collaboration network
            ApplicationFrame.shutdownCollaborationNetwork(
                    new TrivialCollaborationNetwork.Causation(
                    "Collaboration.initializationIncompletePreferences"));

            // Checked after the store is updated, so turning collaboration off leaves the network
            // shut down.
            if (CollaborationPreference.isEnabled())
                ApplicationFrame.initializeCollaborationNetwork();
        }
        return true;
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public void updatePreferenceLocale(Locale l) {
        // The combo's locale is not updated here.
        allowCollaboration.setLocale(l);
        networkInterfaceLabel.setLocale(l);

    }

    // Index 0 is always "Automatic" with an empty value; this value means no specific interface is
    // chosen. After it comes one entry for each non-loopback IPv4 address on each interface. The
    // entry's value is the address text, and its label is the interface name, the address and the
    // display name cut to 25 characters. If enumeration throws, the error is logged and the
    // entries gathered so far are returned.
    public static PreferenceOptionValue[] createNetworkOptions() {
        List<PreferenceOptionValue> options = Lists.newArrayList();
        LocalizedString automatic = new LocalizedString.Trivial("Automatic");
        options.add(new PreferenceOptionValue("", automatic));
        
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface
                    .getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf
                        .getInetAddresses())) {
                    if ((addr instanceof Inet4Address)
                            && !addr.isLoopbackAddress()) {
                        String display = intf.getName() + " "
                                + addr.getHostAddress() + " "
                                + StringUtils.abbreviate(intf.getDisplayName(),25);
                        System.out.println(display);
                        options.add(new PreferenceOptionValue(addr
                                .getHostAddress(),
                                new LocalizedString.Trivial(display)));
                    }
                }
            }
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return options.toArray(new PreferenceOptionValue[options.size()]);
    }

}
