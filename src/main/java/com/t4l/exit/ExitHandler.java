/*
 * The single callback that the exit manager and the Mac quit handlers run on an exit request.
 */
package com.t4l.exit;

public interface ExitHandler {
    
    public void exit();
}
