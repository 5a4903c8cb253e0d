/*
 * A minimal Application that names itself Share, with code SH and version 3.1, through
 * setApplication. It then builds a K12Share bound to itself and keeps it in onlinePortal.
 */
package com.t4l.online;

import com.t4l.Application;

public class MockWebBlender extends Application implements MockWebBlenderInterface
{
    private static final String APPLICATION_NAME = "Share";
    private static final float APPLICATION_VERSION = 3.1F;
    private Object onlinePortal;

    public MockWebBlender()
    {
        super();
        this.setApplication(APPLICATION_NAME,"SH",APPLICATION_NAME,APPLICATION_VERSION);
        onlinePortal = null;
        try {
            onlinePortal = new K12Share(//
                this, "dev", "portal.example", "ShareOnline",
                "tester@portal.example", "password", null);
            if (null == onlinePortal)
            {
                throw new RuntimeException(//
                    "In the constructor of the class \"com.t4l.online.MockWebBlender\"...\n" +
                    "   Failed to instantiate a new instance of the ShareOnline class");
            }
        }
        
        catch (java.lang.Exception e) {
            // Construction failures of any kind are printed to System.out and swallowed. The
            // object is still built, with onlinePortal left null.
            System.out.println("ShareOnline instantiation failed because: " + e.getMessage());
        }
        catch (java.lang.Throwable e) {
            System.out.println("ShareOnline instantiation failed because: " + e.getMessage());
        }
    }
}
