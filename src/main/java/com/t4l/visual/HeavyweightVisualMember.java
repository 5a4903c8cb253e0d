/*
 * Base for visual members shown through heavyweight components tied to owner windows. Subclasses
 * create, find and dispose those components and build playback parameters, while this class keeps
 * the chosen component type as a string under a fixed value key on the member.
 */
package com.t4l.visual;

import com.t4l.visual.heavyweight.HeavyweightComponent;

import java.awt.Window;
import java.util.Map;
import java.util.Set;

public abstract class HeavyweightVisualMember extends VisualMember
{
    /**
     * Derived from the class name, so these keys are distinct from parameter keys that other
     * classes build the same way.
     */
    public static final String PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL = 
        HeavyweightVisualMember.class.getName() + ".browserURL";
    
    public static final String PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL = 
        HeavyweightVisualMember.class.getName() + ".mediaURL";

    private static final String KEY_HEAVYWEIGHT_COMPONENT_TYPE = 
        VisualWebBrowserMember.class.getName() + ".heavyweightComponentType";
    
    public abstract HeavyweightComponent getHeavyweightComponent(boolean create, Window owner);

    public abstract void disposeHeavyweightComponent(Window owner);

    public abstract void disposeAllHeavyweightComponents();
    
    public abstract Map<String, String> getHeavyweightPlaybackParams(Set<String> includeKeys);

    /**
     * Returns null when no string is stored under the key. valueOf throws IllegalArgumentException
     * if the stored string matches no TYPE constant.
     */
    public HeavyweightComponent.TYPE getHeavyweightComponentType() 
    {
        Object value = getValue(KEY_HEAVYWEIGHT_COMPONENT_TYPE);
        if (value instanceof String) 
        {
            return HeavyweightComponent.TYPE.valueOf((String) value);
        } 
        else 
        {
            return null;
        }
    }

    public void setHeavyweightComponentType(HeavyweightComponent.TYPE type) 
    {
        // The enum's toString result is stored, and the getter converts it back with valueOf.
        // Passing null stores null, which the getter's instanceof check turns back into null.
        setValue(KEY_HEAVYWEIGHT_COMPONENT_TYPE, type == null ? null :
            type.toString());
    }
    
    public abstract HeavyweightComponent.TYPE calculateDefaultHeavyweightComponentType();
}
