/*
 * Accessibility page with a talking-toolbar option and a talking-interface option; the interface
 * option is enabled only while the toolbar option is on. A change listener keeps that link live
 * during editing, and load() restores it from the stored toolbar flag. save() forces the talking
 * flag off whenever the stored toolbar flag is off.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.TalkToolbarOption;
import com.t4l.prefs.options.TalkingInterfaceOption;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TalkingInterfacePreference extends BasicPreference
{
    private static final String TOOLTIPS_PREFERENCE_NAME = "Preference.TalkingInterface";

    /**
     * Static, so all instances share these option objects, and each constructor call registers one
     * more listener on the same toolbar option.
     */
    private static final PreferenceOption[] options = new PreferenceOption[]
                                                                           {
                                                                             new TalkToolbarOption(),
                                                                             new TalkingInterfaceOption() };

    TalkToolbarOption toolbarOption = (TalkToolbarOption) options[0];
    TalkingInterfaceOption interfaceOption;

    public TalkingInterfacePreference()
    {
        super(TOOLTIPS_PREFERENCE_NAME, options, PreferenceGroup.ACCESSIBILITY_GROUP, Preference.LOW_PRIORITY);

        // The listener reads interfaceOption only when it fires, so assigning that field after
        // registration works for events that arrive once the constructor has finished.
        toolbarOption.addChangeListener( new ChangeListener(){

            public void stateChanged( ChangeEvent e )
            {
                boolean toolbarSelected = ((JCheckBox)toolbarOption.getComponent()).isSelected();
                interfaceOption.setEnabled( toolbarSelected );
            }
        });

        interfaceOption = (TalkingInterfaceOption) options[1];
    }
    
    @Override
    public void load(){
        super.load();

        boolean toolbarEnabled = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
        interfaceOption.setEnabled( toolbarEnabled );
    }
    
    @Override
    public boolean save(){
        boolean ret = super.save();
        // Read after super.save(), so any toolbar value the options just stored is the one checked
        // here.
        boolean toolbarEnabled = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
        if( !toolbarEnabled )
            PreferenceManager.roaming.setBoolean("application.talking", false);

        return ret;
    }
}
