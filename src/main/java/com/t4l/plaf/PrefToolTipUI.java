package com.t4l.plaf;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.TooltipsActiveOption;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * The tool tip look of the program, tied to the preference that turns tool
 * tips on and off ({@link TooltipsActiveOption}): while that preference is
 * off, no tool tip is shown.
 */
public class PrefToolTipUI extends BasicToolTipUI
{
  /**
   * The same instance is returned for every tool tip.
   */
  static final PrefToolTipUI sharedInstance = new PrefToolTipUI();
  static boolean initialized = false;

  public static ComponentUI createUI(JComponent c)
  {
    return sharedInstance;
  }

  /** Whether the preferences let tool tips show. */
  static boolean isActive()
  {
    // Without roaming preferences, tool tips stay on.
    if (PreferenceManager.roaming == null)
      return true;
    return PreferenceManager.roaming.getBoolean(TooltipsActiveOption.TT_PREFERENCE_KEY, true);
  }

  /**
   * Makes this the look of every tool tip, and turns tool tips on or off with
   * the preference, now and whenever it changes.
   */
  public static synchronized void initialize()
  {
    // Synchronized and flagged, so repeated calls register the listener only once.
    if (initialized)
      return;
    initialized = true;
    // Maps the UI class ID to this class's name, and that name to the class itself, so UIManager
    // gets the class without loading it by name.
    UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
    UIManager.put(PrefToolTipUI.class.getName(), PrefToolTipUI.class);
    // Applied now as well as on every later change.
    ToolTipManager.sharedInstance().setEnabled(isActive());
    if (PreferenceManager.roaming != null)
    {
      PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          // Only changes of the tool tip key toggle tool tips.
          if (TooltipsActiveOption.TT_PREFERENCE_KEY.equals(evt.getPropertyName()))
            ToolTipManager.sharedInstance().setEnabled(isActive());
        }
      });
    }
  }
}
