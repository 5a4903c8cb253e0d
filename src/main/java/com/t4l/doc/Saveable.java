package com.t4l.doc;

/** An object with an indeterminate state that can be saved.

*/

public interface Saveable
{
    /** Saves the object.
        @throws Exception Any exception thrown.
        @return True if saved; false otherwise.
    */
    
    public boolean save()
	throws Exception;
    
    /** Returns true if the object has changed since the last save.
        @return True if changed since the last save; false otherwise.
    */
    
    public boolean isDirty();
    
    /** Handles a close request.
    <P>
        @return True if it's okay to close, false otherwise.
    */      
    
    public boolean handleCloseRequest();
}
