package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookBorder;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Paint;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is an action for changing the look of visual members, including
 * shapes (strokes and fills) and text objects.
 */
public class ChangeLookAction extends Action {
   /**
    * Key for using the border color property.
    */
   public static final String KEY_BORDER_COLOR = "borderColor";

   /**
    * Key for using the border size property.
    */
   public static final String KEY_BORDER_SIZE = "borderSize";

   /**
    * Property name to new value; a null value is never stored, so it never reaches
    * setLookProperty.
    */
   Hashtable newValues = new Hashtable();
   EnumSet<VisualMember.MouseState> mouseStates;

   /**
    * Old looks as XML, keyed by member ID and mouse state.
    */
   Hashtable<String, String> oldLooks;

   // Passing this value clears the property.
   public static final Object VALUE_NO_FILE = "no-file";

   /**
    * Creates a new ChangeLookAction.
    *
    * @param context the ActionContext from the current initiating factory
    * Workstation.
    * @param members the array of VisualLookProvider instances whose
    * look will be chahnged.
    * @param propertyName the name of the property to change.
    * @param value the new value for the named property.  If this is
    * equal to VALUE_NO_FILE then the property is cleared.
    * @param mouseStates for multi sate components, the states to which the
    * change should be applied.
    */
   public ChangeLookAction(InitiatingActionContext context,
                             VisualMember[] members,
                             String propertyName,
                             Object value,
                             EnumSet<VisualMember.MouseState> mouseStates,
                             Object eventKey) 
      throws LockedException 
   {
      super(context, members, eventKey);

      // A null value leaves the map empty, so doWork applies nothing but still records old looks
      // and marks members dirty.
      if (value != null) {
         newValues.put(propertyName, value);
      }

      if (mouseStates == null) {
         throw new NullPointerException();
      }

      this.mouseStates = mouseStates;
   }

   // HACK for now to allow us to construct with Hashtable.
   public ChangeLookAction(InitiatingActionContext context,
                             VisualMember member,
                             Hashtable properties,
                             VisualMember.MouseState mouseState,
                             Object eventKey) 
      throws LockedException 
   {
      this(context, 
           new VisualMember[] { member },
           properties,
           EnumSet.of(mouseState),
           eventKey);
   }

   // HACK for now to allow us to construct with Hashtable and multiple mouse states.
   public ChangeLookAction(
      InitiatingActionContext context,
      VisualMember[] members,
      Hashtable properties,
      EnumSet<VisualMember.MouseState> mouseStates,
      Object eventKey) 
      throws LockedException 
   {
      super(context, members, eventKey);

      newValues.putAll(properties);

      if (mouseStates == null) {
         throw new NullPointerException();
      }

      this.mouseStates = mouseStates;
   }

   /**
    * Merges only when the mouse states match; later values win per key, and the earliest old looks
    * are kept so undo reaches the first state.
    */
   protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
      ChangeLookAction earlier = (ChangeLookAction) earlierAction;

      if (!this.mouseStates.equals(earlier.mouseStates)) {
         return false;
      }

      // Keep the earlier action's old looks.
      if (earlier.oldLooks != null) {
         this.oldLooks = earlier.oldLooks;
      }

      Hashtable values = new Hashtable();
      values.putAll(earlier.newValues);
      values.putAll(newValues);

      newValues.clear();
      newValues.putAll(values);

      return true;
   }

   protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      DocumentNode[] changed = getChangedObjects(context);

      // Old looks are taken only on the first run, so redo does not overwrite them with looks the
      // action itself set.
      if (oldLooks == null) {
         oldLooks = new Hashtable<String, String>();
         for (int i = 0; i < changed.length; ++i) {

             for (VisualMember.MouseState state : mouseStates) {
                 Look oldLook = ((VisualMember) changed[i]).getLook(state);

                 if (oldLook != null) {
                     // Key form "<id> <state>", for example "42 DEFAULT"; undoWork must build the
                     // same string.
                     String propName =  changed[i].getID() + " " + state;
                     String propValue = oldLook.getXML();

                     oldLooks.put(propName, propValue);
                 }
             }
         }
      }

      //
      // Apply the new properties.
      //

      for (Enumeration keys = newValues.keys(); keys.hasMoreElements();) {
         String propertyName = (String) keys.nextElement();
         Object newValue = newValues.get(propertyName);

         for (int i = 0; i < changed.length; ++i) {
             for (VisualMember.MouseState state : mouseStates) { 
                 setLookProperty((VisualMember) changed[i], propertyName, state, newValue);
             }

             ((VisualMember) changed[i]).setDirty(true);
         }
      }
      
   
   }
   
   /**
    * This is only for debugging.
    */
   protected void debug(ActionContext context) {
      DocumentNode[] changed = getChangedObjects(context);

      for (int i=0; i<changed.length; i++) {
         VisualMember member = (VisualMember)changed[i];

         Look look = member.getLook(VisualMember.MouseState.DEFAULT);
         System.out.println("look: "+look);
      }
   }

   protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
      DocumentNode[] changed = getChangedObjects(context);

      for (int i = 0; i < changed.length; ++i) {
          for (VisualMember.MouseState state : mouseStates) {
              String lookName =  changed[i].getID() + " " + state;
              // A mouse state whose look was null when recorded has no entry, so its look is left
              // as it is.
              String lookValue = oldLooks.get(lookName);

              // A member may have had no look for this mouse state.
              if (lookValue != null) {
                  Look newLook = new Look(lookValue);

                  ((VisualMember) changed[i]).setLook(state, newLook);
              }

              ((VisualMember) changed[i]).setDirty(true);
          }
      }
   }

   private void setLookProperty(VisualMember member, String propertyName, VisualMember.MouseState mouseState, Object value) {
      // Edits a clone, and the finally block always stores it, so a failed cast still writes back
      // the partial clone; getLook must not return null here.
      Look look = (Look) member.getLook(mouseState).clone();

      try {
         if (value.equals(VALUE_NO_FILE)) {
            value = null;
         }

         if (propertyName.equals(KEY_BORDER_COLOR))  {
            LookBorder border = look.getBorder();

            if (value == null) {
               // No color means no size (setting a size of zero fill will do.)
               if (border.getFillCount() != 0) {
                  border.getFill(0).width = 0;
               }
            }
            else if (border.getFillCount() == 0) {
               // New border fills get a default width of 10.
               border.addFill((Paint) value, 10);
            }
            else {
               border.getFill(0).fill = (Paint) value;
            }
         } else if (propertyName.equals(KEY_BORDER_SIZE)) {
            LookBorder border = look.getBorder();

            if (value == null) {
               if (border.getFillCount() != 0) {
                  border.getFill(0).width = 0;
               }
            }
            else if (border.getFillCount() == 0) {
               // A size with no existing fill creates a black fill of that width.
               border.addFill(Color.black, ((Number) value).floatValue());
            } else {
               border.getFill(0).width = ((Number) value).floatValue();
            }
         } else {
            look.setProperty(propertyName, value);
         }
      } finally {
         member.setLook(mouseState, look);
      }
   }
}
