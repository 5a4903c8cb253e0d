package com.t4l.audio.tts;

/**
 * Small test program that opens the talker dialog on a new Talker.
 */
public class Speech
{

    // simple class to drive the dialog for testing
    static String textToSay = "This is some text";

    Talker talker;

    TalkerDialog dialog;

    /**
     * Construct and show the application.
     */
    public Speech()
    {
        // Throws IllegalArgumentException when no speech engine initializes, and no dialog
        // appears.
        talker = new Talker();
        dialog = new TalkerDialog( talker );
        dialog.setVisible( true );
    }

    /**
     * Main method.
     */
    public static void main( String[] args )
    {
        new Speech();
    }
}
