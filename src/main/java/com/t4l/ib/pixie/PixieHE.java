package com.t4l.ib.pixie;

import com.t4l.Tech4Learning;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

public class PixieHE extends Pixie {

    /** The name of this application. */
    private static final String APPLICATION_NAME = "Pixie Home Edition 2013";
    /** The version number of this application. */
    private static final float APPLICATION_VERSION = 4.0f;

    /** The initials of this application. */
    private static final String APPLICATION_INITIALS = "PH";

    static {

		/** 
         * Whether this application is a home edition.
         * <p>
         * You have to set this flag before any object reads that value,<br />
         * statically set here (Ooooo) to ensure this.  Not ideal, but necessary.
         */
		isHomeEdition = true;

        /** 
         * Whether this application allows web collaboration.
         * <p>
         * You have to set this flag before any object reads that value,<br />
         * statically set here to ensure this.
         * <p>
         * Collaboration is a separate flag from isHomeEdition because some
         * education editions (CC, Pixie Online, MYIB online) allow collaboration.
         */
		isCollaborationAllowed = false;

        /** 
         * Whether this application allows publishing to K12Share. If true, then
         * it assume that you are using the Tech4Learning saving system.
         * <p>
         * You have to set this flag before any object reads that value,<br />
         * statically set here to ensure this.
         */
		isK12ShareAllowed = false;

        /** 
         * Whether this application allows publishing to Pics4Learning.
         * <p>
         * You have to set this flag before any object reads that value,<br />
         * statically set here to ensure this.
         */
		isPics4LearningAllowed = false;

		/** 
         * Whether this application allows publishing over FTP.
         * <p>
         * You have to set this flag before any object reads that value,<br />
         * statically set here to ensure this.
         */
		isFTPAllowed = false;
    	
        /** The URL of the about box image. */
        aboutBoxImageURL = Tech4Learning.class.getResource("ib/pixie/resources/pixieHEAbout.png");

        // Static block assignments run when PixieHE is loaded, which is before main calls
        // setApplication and before any Pixie instance reads these values.
        applicationInitials = APPLICATION_INITIALS;

        appFrameIconURL = Tech4Learning.class.getResource("ib/pixie/resources/pixieHEFrame.png");
	}

	public PixieHE(File[] f) {
		this(Pixie.createStringArguments(f));
	}

	public PixieHE(String[] s) {
		this(s, true);
	}

	public PixieHE(String[] s, boolean showImmediately) {
		super(s, showImmediately);
	}

    /** Main entry point */
    public static void main(String args[]) {
        // Application identity and preferences are set up before the splash parameters, which read
        // a localized string, and before the pre-init tasks run.
        setApplication(APPLICATION_NAME, APPLICATION_INITIALS, "Pixie", APPLICATION_VERSION);

        // Initialize preferences.
        PreferenceManager.initialize("Pixie Home Edition 2013 Prefs.pref", "sysclock.cfg");
        
        // This edition runs with the JFX bridge turned off.
        JFXMiddleMan.setIgnoreJFX(true);

        DebugHelper debugHelper = new DebugHelper("Pixie HE");

        GridBagConstraints splashScreenTextGBC = new GridBagConstraints();
        splashScreenTextGBC.anchor = GridBagConstraints.SOUTH;
        splashScreenTextGBC.fill = GridBagConstraints.HORIZONTAL;
        splashScreenTextGBC.gridx = 0;
        splashScreenTextGBC.gridy = 0;
        splashScreenTextGBC.weightx = 1;
        splashScreenTextGBC.weighty = 1;
        splashScreenTextGBC.insets = new Insets(3, 5, 15, 5);

        GridBagConstraints splashScreenLinkGBC = new GridBagConstraints();
        splashScreenLinkGBC.anchor = GridBagConstraints.SOUTH;
        splashScreenLinkGBC.gridx = 0;
        splashScreenLinkGBC.gridy = 1;
        splashScreenLinkGBC.weighty = 0;
        splashScreenLinkGBC.weightx = 1;
        splashScreenLinkGBC.insets = new Insets(3, 5, 5, 5);

        // The splash image name is looked up through localized strings and resolved beside
        // PixieHE; 494 and 280 are passed with the text and link layouts as splash parameters.
        Pixie.SpecificPixieParameters pixieParameters = new SpecificPixieParameters(debugHelper, args, PixieHE.class, Color.BLACK,
                0.5f, new Color(255, 239, 189), PixieHE.class.getResource("resources/" + Strings.Get("PixieHE.splashScreenImage")), 494,
                280, splashScreenTextGBC, splashScreenLinkGBC, true);

        // The pre- and post-init tasks bracket construction of the frame, so their order around
        // new PixieHE must stay as is.
        doPreInitTasks(pixieParameters);
        new PixieHE(args);
        doPostInitTasks(pixieParameters);
    }

}
