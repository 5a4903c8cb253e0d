package com.t4l.doc;

/** An object that can be selected.
*/

public interface Selectable
{
    /** Selects or deselects the object.
        @param selected True to select or false to deselect.
    */        

    public void setSelected(boolean selected);
    
    /** 
    <P>
        @return True if the object is selected, false otherwise.
    */    
    
    public boolean isSelected();
}
