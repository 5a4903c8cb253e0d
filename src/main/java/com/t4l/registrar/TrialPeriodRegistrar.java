package com.t4l.registrar;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;

/**
 * The trial period registrar provides a base functionality
 * for checking/storing the registration information and
 * calculating the length of the trial period and knowing
 * how much time is left.
 *
 */
public abstract class TrialPeriodRegistrar extends Registrar {
	private boolean registered = false;

	private boolean isTrialPeriodExpired = true;

	private boolean isInitialized = false;

	private long daysInTrialPeriod;

    private boolean installedCorrectly = false;

    private String regCode=null;

	/**
	 * Creates the trial period registrar instance.
	 */
	protected TrialPeriodRegistrar() {
		// Runs from the constructor, before any subclass constructor body. Overrides of
		// getApplicationName and getApplicationVersion must therefore not depend on subclass
		// instance fields.
		initialize();
	}

    /**
     * Returns true if the installer thinks that the user has
     * installed the application correctly.  On Windows, this
     * only applies if there is a key in the Registry.  On Mac,
     * this applies if the InstallDate.pref file exists and holds a valid date.
     * @return installed correctly
     */
    public boolean isInstalledCorrectly() {
        return installedCorrectly;
    }

    /**
     * Since initialize runs once per instance, this ends up as 0 or 1.
     */
    int debugLevel = 0;

	/**
	 * Initializes some internal state
	 */
    private void initialize() {
        if (Debugger.isDebugging()) {
            debugLevel++;
        }

        if ( !isInitialized ) {
            String appName = getApplicationName();
            Date today = new Date();

            // by default, assume all dates go back to today
            Date date1 = today; // trial start date from the protected preferences
            Date date2 = today;
            Date date3 = today; // trial start date from the hidden preferences
            Date installedDate = today; // the date the installer recorded

            if ( OSTricks.usingWindows ) {
                // On Windows the install counts as correct whenever the application key exists,
                // whether or not the install date parses.
                installedCorrectly = Registry.appExists( appName );
                String regdat = Registry.getAppValue( appName, getApplicationVersion(), Registry.VALUE_INSTALL_DATE );
                if ( regdat != null ) {
                    try {
                        Date d = new SimpleDateFormat("M.d.yyyy").parse( regdat );
                        if ( d != null ) {
                            installedDate = d;
                        }
                    } catch ( ParseException e ) {
                        if ( debugLevel > 0 ) {
                            System.out.println("Registrar: Windows Registry failed to parse the install date of \"" + regdat + "\"");
                        }
                    }
                } else {
                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: Windows Registry had no install date.");
                    }
                }
            }

            else if ( OSTricks.usingMac ) {
                // read the install date from the InstallDate.pref file
                File file = MiscFile.findFile("InstallDate.pref",null);

                if ( debugLevel > 0 ) {
                    if ( file == null ) {
                        System.out.println("Registrar: no file \"InstallDate.pref\" was found.");
                    } else {
                        System.out.println("Registrar: reading file " + "(" + file.getAbsolutePath() + ") " +
                                           "exists = " + file.exists() + " canRead = " + file.canRead());
                    }
                }

                try {
                    if ( file != null && file.exists() ) {

                        String s = MiscIO.readFile(file).toString();

                        if ( debugLevel > 0 ) {
                            System.out.println("Registrar: parsing \"" + s + "\"");
                        }

                        // Accepts the date as month, day and year separated by dots, spaces or
                        // tabs. Fewer than three tokens throws into the outer catch, which falls
                        // back to today.
                        StringTokenizer t = new StringTokenizer( s, ". \t" );
                        String monthString = t.nextToken().trim();
                        String dayString = t.nextToken().trim();
                        String yearString = t.nextToken().trim();

                        int day = -1;
                        int month = -1;
                        int year = -1;

                        try {
                            day = Integer.parseInt( dayString );
                            month = Integer.parseInt( monthString );
                            year = Integer.parseInt( yearString );
                        } catch ( NumberFormatException e ) {
                            ErrorManager.println( e );
                        }

                        // month 13 is treated as an invalid date
                        if ( month == 13 ) {
                            month = -1;
                        }

                        // Any field left at -1 by a failed parse keeps the install date at today
                        // and installedCorrectly false. On the Mac only a readable, well-formed
                        // date counts as a correct install.
                        if ( day > 0 && month > 0 && year > 0 ) {
                            GregorianCalendar calendar = new GregorianCalendar( year, month-1, day );
                            installedDate = calendar.getTime();
                            installedCorrectly = true;
                        } else {
                            installedDate = today;
                        }
                    } else {
                        installedDate = today;
                    }
                } catch ( Exception e ) {
                    if ( debugLevel > 0 ) { ErrorManager.println( e ); }
                    installedDate = today;
                }

            }

            if ( debugLevel > 0 ) {
                System.out.println("Registrar: installed correctly = " + installedCorrectly + ", date = " + installedDate);
            }

            // check if we have a date
            boolean suspicious = false;
            // The key carries the version, so each application version keeps its own trial start
            // date.
            final String prefKey = appName + getApplicationVersion() + ".trial.started";
            if ( PreferenceManager.protectedManager != null ) {
                date1 = PreferenceManager.protectedManager.getDate( prefKey, today );
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: roaming preferences mentioned this date: " + date1);
                }
            } else {
                suspicious = true;
            }

            if ( PreferenceManager.hidden != null ) {
                date3 = PreferenceManager.hidden.getDate( prefKey, today );
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: hidden preferences mentioned this date: " + date3);
                }
            } else if ( ! Sandbox.isActive() ) {
                suspicious = true;
            }

            if ( suspicious ) {
                System.err.println("TrialPeriodRegistrar: Warning: part of the information used to " +
                                   "collect and store trial period information is missing.");
            }

            // the earliest of all known dates is taken as the start of the trial
            Date earliest = today;
            if ( date1.compareTo( earliest ) < 0 ) {
                earliest = date1;
            }
            if ( date2.compareTo( earliest ) < 0 ) {
                earliest = date2;
            }
            if ( date3.compareTo( earliest ) < 0 ) {
                earliest = date3;
            }
            if ( installedDate.compareTo( earliest ) < 0 ) {
                earliest = installedDate;
            }

            // save the earliest date back into the preferences
            if ( PreferenceManager.protectedManager != null ) {
                PreferenceManager.protectedManager.setDate( prefKey, earliest );
                PreferenceManager.protectedManager.save();
            }

            if ( PreferenceManager.hidden != null ) {
                PreferenceManager.hidden.setDate( prefKey, earliest );
                PreferenceManager.hidden.save();
            }

            if ( debugLevel > 0 ) {
                System.out.println("Registrar: final installed date = " + earliest);
            }

            // now get days in trial period
            long totalDaysInTrialPeriod = 30;

            URL url = TrialPeriodRegistrar.class.getResource( "trial.txt" );
            if ( url != null ) {
                InputStream in = null;
                try {
                    in = url.openStream();
                    BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
                    String s = br.readLine();

                    // Spaces are removed so that an application name containing spaces can still
                    // match a single token in trial.txt.
                    String condensed = getApplicationName();
                    int i;
                    while ( ( i = condensed.indexOf( ' ' ) ) != -1 ) {
                        condensed = condensed.substring( 0, i ) + condensed.substring(i+1);
                    }

                    // Each line is read by its first token. A line naming this application (spaces
                    // removed, any case) takes its second token as the length. Any other line is
                    // tried as a bare number, and non-numeric lines are ignored. Later lines
                    // override earlier ones. A blank line throws from nextToken into the catch
                    // below, and lengths read before it are kept.
                    while ( s != null ) {
                        StringTokenizer st = new StringTokenizer( s );
                        s = st.nextToken();
                        try {
                            if ( s.equalsIgnoreCase( condensed ) ) {
                                s = st.nextToken();
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            } else {
                                // a number without an application name is the default length
                                totalDaysInTrialPeriod = Integer.parseInt(s);
                            }
                        } catch ( NumberFormatException e ) {
                            // ignore
                        }
                        s = br.readLine();
                    }
                } catch ( Exception e ) {
                    System.err.println("An error occurred while parsing the modified " +
                                       "trial period length.  The default trial period " +
                                       "length will be used insteand.");
                    ErrorManager.println(e);
                }

                if ( in != null ) {
                    try {
                        in.close();
                    } catch ( IOException e ) {
                        // ignore
                    }
                }
            }

            if ( debugLevel > 0 ) {
                System.out.println("Registrar: total days in trial period = " + totalDaysInTrialPeriod);
            }

            // Any requested length above 120 days is capped at 120.
            if ( totalDaysInTrialPeriod > 120 ) {
                System.err.println("TrialPeriodRegistrar: Warning: the request number " +
                                   "of days in this trial period was " + totalDaysInTrialPeriod + "." +
                                   "  The maximum number of days in a trial period is 120.");
                totalDaysInTrialPeriod = 120;
            }

            // figure out how many days are left
            long ms = totalDaysInTrialPeriod * 24L * 60L * 60L * 1000L;
            // Truncates toward zero, so a trial started 29.9 days ago counts 29 days passed and
            // shows 1 day left. Because earliest never lies after today, daysPassed is never
            // negative.
            long daysPassed = (int)( ( today.getTime() - earliest.getTime() ) / (1000L*60*60*24) );
            daysInTrialPeriod = totalDaysInTrialPeriod - daysPassed;
            // Expiry is measured in exact milliseconds, not whole days. With 30 days, ms is
            // 2,592,000,000 and the trial expires only once more than that has elapsed since the
            // start. The 120-day cap keeps ms far inside the long range.
            isTrialPeriodExpired = earliest.getTime() + ms < today.getTime();

            if ( debugLevel > 0 ) {
                System.out.println("Registrar: is trial period expired = " + isTrialPeriodExpired);
            }

            // check to see whether a registration exists
            registered = checkRegistration( appName );

            isInitialized = true;
        }
    }

    /**
     * Checks sources in order: Mac App Store builds, the Windows Registry, this version's key in
     * the protected preferences, then any other registrationKey entry in the application's
     * protected family. Any code found is copied to the protected preferences and the Registry.
     * The hidden preferences are only consulted through checkBundleRegistration when all of these
     * fail.
     */
    protected boolean checkRegistration(String appName) {
		if ( Application.isMacAppStoreVersion ) {
			return true;
		}

        boolean registered = false;

        // check to see whether key exists
        String key = appName + getRegistrationKey();
        String s = null;

        if ( OSTricks.usingWindows ) {
            // check registry first
            s = Registry.getAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE );
            if ( debugLevel > 0 ) {
                System.out.println("Registrar: Windows Registry reg code = \"" + s + "\"");
            }
            if ( isValid(getApplicationName(),getApplicationVersion(),s) ) {
                registered=true;
            } else {
                s = null;
            }
        }

        // check the protected preferences second
        if ( !registered && PreferenceManager.protectedManager != null ) {
            s = PreferenceManager.protectedManager.getString( key, "" );
            if ( debugLevel > 0 ) {
                System.out.println("Registrar: roaming reg code = \"" + s + "\"");
            }

            if ( isValid(getApplicationName(),getApplicationVersion(),s) ) {
                registered = true;
            } else {
                // We didn't find one with our application name.
                // Let's look at all of the other registration codes and see if we can use those.
                Properties p = PreferenceManager.protectedManager.getFamily( appName );
                Enumeration e = p.keys();
                while ( e.hasMoreElements() ) {
                    Object k = e.nextElement();
                    if ( k instanceof String && ((String)k).indexOf( "registrationKey" ) != -1 ) {
                        String preference = PreferenceManager.protectedManager.getString( (String)k, "" );
                        if ( isValid(getApplicationName(),getApplicationVersion(),preference) ) {
                            registered = true;
                            s = preference;
                        }
                    }
                }

                // if we still don't win, then don't recall that silly preference
                if ( !registered ) {
                    s = null;
                }
            }
        }

        // record for future reference
        regCode = s;

        if ( s != null ) {
            if ( PreferenceManager.protectedManager != null ) {
                // store this into the preferences so that we can write back
                PreferenceManager.protectedManager.setString( key, s );
                boolean b = PreferenceManager.protectedManager.save();
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: saved reg code into roaming prefs (" + b + ")");
                }
            }

            if ( OSTricks.usingWindows && s != null ) {
                try {
                    // store this into the REGISTRY so that we can write back
                    Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s );
                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: saved reg code into Windows registry");
                    }
                } catch ( Exception e ) {
                    // ignore
                }
            }
        }

        if ( registered ) {
            if ( debugLevel > 0 ) {
                System.out.println("Registrar: registration appears valid/successful");
            }
            return registered;
        }

        // If we didn't find the right string, let's see what other codes exist in the hidden
        // prefs or the shared Windows Registry location.
        return checkBundleRegistration(appName);
    }

    /**
     * A null code is never valid. Otherwise the code is valid exactly when Code.checkCode returns
     * no error.
     */
    protected static boolean isValid( String name, int version, String code ) {
        if ( code == null ) {
            return false;
        }
        String error = Code.checkCode(name,version,code);
        boolean r = error == null;
        return r;
    }

    /**
     * Returns the application's version number (not release number.)
     * @return version number
     **/
    public abstract int getApplicationVersion();

    /**
     * Returns the text to appear on the dialog when this registrar
     * is displaying a dialog box.
     * @return the text to appear on the dialog
     */
    @Override
    public String getText() {
        String appName = Application.getApplicationName();
        String text;

        int remainingDays = getDaysLeftInTrialPeriod();

        // Four cases: locked with no writable preferences, locked, trial running with no writable
        // preferences, and trial running. The singular wording is used only when exactly one day
        // remains.
        if ( isLockedDown() && ! canRegister() ) {
            if ( isExpiredLicense() ) {
                text = Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiredLicenseMessage1" );
            } else {
                text = Strings.Get( "TrialPeriodRegistrar.ExpiredMessage1" );
            }
            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ExpiredMessage2Locked" ) + " " + appName + ".";

        } else if ( isLockedDown() ) {
            if ( isExpiredLicense() ) {
                text = Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiredLicenseMessage1" );
            } else {
                text = Strings.Get( "TrialPeriodRegistrar.ExpiredMessage1" );
            }
            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ExpiredMessage2" ) + " " + appName + ".";

        } else if ( ! canRegister() ) {
            if ( remainingDays == 1 ) {

                text = Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) +
                       " " + appName +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) +
                       " " + remainingDays +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Singular" );

            } else {

                text = Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) +
                       " " + appName +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) +
                       " " + remainingDays +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Plural" );

            }

            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate1" ) +
                    " " + appName + ".";
            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate2Locked" ) + " " + appName + ".";
        } else {

            if ( remainingDays == 1 ) {

                text = Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) +
                       " " + appName +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) +
                       " " + remainingDays +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Singular" );

            } else {

                text = Strings.Get( "TrialPeriodRegistrar.RemainingMessage1" ) +
                       " " + appName +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage2" ) +
                       " " + remainingDays +
                       " " + Strings.Get( "TrialPeriodRegistrar.RemainingMessage3Plural" );

            }

            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate1" ) +
                    " " + appName + ".";
            text += "\n\n";
            text += Strings.Get( "TrialPeriodRegistrar.ClickToEvaluate2" ) +
                    " " + appName + ".";

        }

        return text;
    }

    /**
     * Returns number of days remaining in trial period
     * @return number of days remaining in trial period
     */
    public int getDaysLeftInTrialPeriod() {
        // Clamps at zero. For example, a 30-day trial started 45 days ago gives -15, which is
        // shown as 0.
        return (int)Math.max( 0, daysInTrialPeriod );
    }

    /**
     * This registers the application.
     * @param serialNumber the serial number
     * @param name the username
     * @param commit if true, saves the results to the preferences
     * @return null if successful, otherwise an error message
     */
    @Override
    public String register( String serialNumber, String name, boolean commit ) {
        serialNumber = normalize(serialNumber);
        String error = Code.checkCode(getApplicationName(),getApplicationVersion(),serialNumber);
        boolean success = error == null;

        // A fourth letter from M onward marks an expiring code, and the server is asked how many
        // days remain. Zero or fewer days rejects the code. If the server cannot be reached, only
        // the error message is set and success stays true.
        if ( success ) {
        	// check for expiring codes.  Their fourth letter is M-Z.
        	String f = serialNumber.substring(3,4).toUpperCase();
        	if ( f.charAt(0) >= 'M' ) {
        		// if it expired, we need to let the user know
                try {
					int daysLeft = checkExpiringServer( serialNumber );
					if ( daysLeft <= 0 ) {
						success = false;
						error = Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiredLicenseMessage1" );
					}
	            } catch ( Throwable t ) {
					error = Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiringLicenseCannotConnect" );
	            }
        	}
        }

        // only save it if the registration state changes
        if ( success != registered && commit ) {
        	// <product name>.<version>.registrationKey
            String key = getApplicationName() + getRegistrationKey();
            String keyVersion = getApplicationName() + ".registrationVersion";
            String keyDate = getApplicationName() + ".registrationDate";


            if ( PreferenceManager.protectedManager != null ) {
                PreferenceManager.protectedManager.setString( key, serialNumber );
                PreferenceManager.protectedManager.setInt( keyVersion, getApplicationVersion() );
                PreferenceManager.protectedManager.setDate( keyDate, new Date() );
                PreferenceManager.protectedManager.save();
            }

            if ( OSTricks.usingWindows ) {

                try {
                    Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, serialNumber );
                    Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_VERSION, "" + getApplicationVersion() );
                } catch ( Exception e ) {
                    // just ignore it
                }
            }

            // This is the only place register changes the registered flag.
            registered = success;
        }

        return error;
    }

    public String getCode() {
        return getCode( true );
    }

    public String getCode(boolean localized) {
        return getCode( getApplicationName(), getApplicationVersion(),localized );
    }

    /**
     * Looks in the protected preferences first and falls back to the Registry. Empty or invalid
     * codes become null. When localized is true, a null result is replaced by the evaluation text.
     */
    public static String getCode(String applicationName, int version, boolean localized) {

	    if (localized && Application.isMacAppStoreVersion) {
		   return Strings.Get("TrialPeriodRegister.MacAppStore");
	    }

    	// <product name>.<version>.registrationKey
        String key = applicationName + getRegistrationKey(version);
        String code = null;




        if ( PreferenceManager.protectedManager != null ) {
            code = PreferenceManager.protectedManager.getString( key, null );
        }

        if ( StringUtils.isEmpty( code ) ) {
            code = Registry.getAppValue(applicationName,version,Registry.VALUE_REGCODE);
        }

        if ( code != null && code.length() == 0 ) {
            code = null;
        }

        if ( code != null && ! isValid(applicationName,version,code) ) {
            code = null;
        }

        if (code == null) {
	        if (localized) {
		        return Strings.Get("TrialPeriodRegistrar.EvaluationVersionCode");
	        }
        }

        return code;
    }

    private String getRegistrationKey() {
    	return getRegistrationKey( getApplicationVersion() );
    }

    private static String getRegistrationKey( int version ) {
    	return "." + version + ".registrationKey";
    }


	/**
	 * Returns true if the application has been registered
	 * @return registered
	 */
	@Override
	public boolean isRegistered() {
        // On Windows a missing install key always reports unregistered. Otherwise the result of
        // the expiring-code check replaces the stored flag.
        if ( ! isInstalledCorrectly() && OSTricks.usingWindows ) {
            return false;
        }

        return registered = checkForExpiring();
	}

	/**
	 * Returns true if the protected preferences exist and can be written,
	 * so that a registration can be stored.
	 * @return can register
	 */
	@Override
	public boolean canRegister() {
        if (PreferenceManager.protectedManager != null && PreferenceManager.protectedManager.canWrite() ) {
            return true;
        }

        return false;
	}

    /**
     * Shows the registration dialog
     */
    @Override
    public void showDialog() {
        if ( ! isInstalledCorrectly() && OSTricks.usingWindows ) {
            String appName = getApplicationName();
            MessageDialog.showErrorDialog( new JFrame(), appName + " " + Strings.Get( "TrialPeriodRegistrar.InstalledIncorrectlyMessage" ) + " " + appName + "." );
            WindowManager.forceQuit();
        }

        super.showDialog();
    }

    /**
     * If true, the application should not run.
     * @return locked down
     */
    @Override
    public boolean isLockedDown() {
        if ( ! isInstalledCorrectly() && OSTricks.usingWindows ) {
            return true;
        }

        if ( registered ) {
            return false;
        }

        return isTrialPeriodExpired;
    }

    /**
     * Looks for registration codes stored for other products in the hidden
     * preferences and, on Windows, in the Registry, and accepts one that is
     * valid for this application.
     * @param appName the application name
     * @return true if a valid code was found
     */
    protected boolean checkBundleRegistration( String appName ) {
        boolean registered=false;
        String key = appName + getRegistrationKey();
        String s=null;

        if ( ! registered ) {
            // check if any of the known bundles have a registration and let's match it!
            String[] hp = getRegcodes( PreferenceManager.hidden );

            if ( debugLevel > 0 ) {
                System.out.println("Registrar: found these reg codes for different products in the hidden prefs:");
                for ( int a=0;a<hp.length;a++ ) {
                    System.out.println("\t\""+hp[a]+"\"");
                }
            }

            String res;
            for ( int i=0;i<hp.length;i++ ) {
                // Each candidate goes through register, so expiring codes may contact the server
                // once per candidate.
                res=register( hp[i], getApplicationName(), false );
                if ( res == null ) {
                    s = hp[i];

                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: index " + i + " appears valid");
                    }
                    registered=true;
                }
            }
        }

        if ( ! registered && OSTricks.usingWindows ) {
            String[] products = Registry.getSubkeys( Registry.PATH_T4L );
            if ( products != null ) {
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: found these reg codes for different products in the Windows registry:");
                }

                String res;
                for ( int i=0;i<products.length;i++ ) {
                    if ( debugLevel > 0 ) {
                        System.out.println("\t\""+products[i]+"\"");
                    }
                    String application = products[i];

                    // Other products' Registry entries are read under this application's version
                    // number.
                    String pregcode = Registry.getAppValue( application, getApplicationVersion(), Registry.VALUE_REGCODE );
                    if ( pregcode == null ) {
                        continue;
                    }
                    res=register( pregcode, getApplicationName(), false );
                    if ( res == null ) {
                        s = pregcode;
                        if ( debugLevel > 0 ) {
                            System.out.println("Registrar: index " + i + " appears valid");
                        }
                        registered=true;
                    }
                }
            }
        }

        regCode = s;

        if ( registered ) {
            if ( PreferenceManager.protectedManager != null ) {
                // the code worked, so go ahead and store it for next time.
                PreferenceManager.protectedManager.setString( key, s );
                boolean b = PreferenceManager.protectedManager.save();
                if ( debugLevel > 0 ) {
                    System.out.println("Registrar: saved roaming reg code = " + b);
                }
            }

            if ( OSTricks.usingWindows && s != null ) {
                try {
                    Registry.putAppValue( getApplicationName(), getApplicationVersion(), Registry.VALUE_REGCODE, s );
                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: saved reg code in Windows registry");
                    }
                } catch ( Exception e ) {
                    // just ignore it
                }
            }
        }

        return registered;
    }

    /**
     * Removes any registration information for current application
     */
    @Override
    public void unregister() {

        // make sure nothing is registered right away.
        register( "", "", true );
        unregister( PreferenceManager.roaming );
        unregister( PreferenceManager.protectedManager );
        unregister( PreferenceManager.hidden );

        if ( OSTricks.usingWindows ) {
            String[] products = Registry.getSubkeys( Registry.PATH_T4L );
            if ( products != null ) {
                for ( int i=0;i<products.length;i++ ) {
                    String application = products[i];

                    String pregcode = Registry.getAppValue( application, getApplicationVersion(), Registry.VALUE_REGCODE );
                    // Only Registry codes that are valid for this application are blanked. Codes
                    // belonging to other products stay in place.
                    if ( ! isValid( getApplicationName(), getApplicationVersion(), pregcode ) ) {
                        // the existing registration code wasn't valid; leave it alone
                    } else {
                        // the existing registration code was valid; blank it out
                        try {
                            Registry.putAppValue( application, getApplicationVersion(),Registry.VALUE_REGCODE, "" );
                            if ( debugLevel > 0 ) {
                                System.out.println("Registrar: Stripped \"" + pregcode + "\" from the registry.");
                            }

                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes valid codes for this version and this version's trial start date from one preference
     * store. A null store is skipped.
     */
    protected void unregister( PreferenceManager p ) {
        if ( p == null ) {
            return;
        }

        String regsuffix = getRegistrationKey();
        String versuffix = ".registrationVersion";

        boolean changed = false;
        Properties data = p.getData();
        Enumeration e = data.keys();

        String dateSuffix = getApplicationName() + getApplicationVersion() + ".trial.started";

        while ( e.hasMoreElements() ) {
            String s = (String)e.nextElement();
            // Matching is by suffix, so codes stored under any product name are candidates. Only
            // those valid for this application are removed.
            if ( s.endsWith( regsuffix ) ) {
                // we need to eliminate this
                String pregcode = (String)data.get( s );
                p.getInt( getApplicationName() + versuffix, -1 );

                if ( ! isValid( getApplicationName(), getApplicationVersion(), pregcode ) ) {
                    // the existing registration code wasn't valid; leave it alone
                } else {
                    // the existing registration code was valid; blank it out
                    changed = true;
                    p.remove( s );

                    if ( debugLevel > 0 ) {
                        System.out.println("Registrar: Stripped \"" + pregcode + "\" from the preferences.");
                    }
                }
            } else if ( s.endsWith( dateSuffix ) ) {
                 p.remove( s );
            }
        }

        if ( changed ) {
            p.save();
        }
    }

    /**
     * Collects the values of keys ending in this version's suffix, for example
     * "Name.3.registrationKey" for version 3. A null manager yields an empty array.
     */
    private String[] getRegcodes( PreferenceManager manager ) {
        if ( manager == null ) {
            return new String[0];
        }

        Vector ret = new Vector();
        String regsuffix = getRegistrationKey();
        String versuffix = ".registrationVersion";

        Properties data = manager.getData();
        Enumeration e = data.keys();
        while ( e.hasMoreElements() ) {
            String s = (String)e.nextElement();
            if ( s.endsWith( regsuffix ) ) {
                String application = s.substring( 0, s.indexOf( regsuffix ) );
                String pregcode = (String)data.get( s );
                manager.getInt( application + versuffix, -1 );

                if ( pregcode != null ) {
                    ret.add( pregcode );
                }
            }
        }

        return (String[])(String[])ret.toArray( new String[ret.size()] );
    }

    public boolean expiredLicense = false;
    public boolean isExpiredLicense( ) {
    	return expiredLicense;
    }

    private boolean checked = false;
    /**
     * The server is asked at most once per instance, because checked is set on every path,
     * including a failed request. After a failure, later calls return the current registered flag
     * unchanged.
     */
    protected boolean checkForExpiring() {
    	// check if this is an expiring key.
    	// if it is, we'll look up how many days yet it's valid.

		if ( regCode != null && !checked && registered ) {
	    	// check for expiring codes.  Their fourth letter is M-Z.
	    	String f = regCode.substring(3,4).toUpperCase();
	    	if ( f.charAt(0) >= 'M' ) {
	    		// looks like an expiring code
	    		try {
			    	int daysLeft = checkExpiringServer( regCode );
			    	// A negative day count marks the license expired and returns false, which
			    	// isRegistered then stores as unregistered.
			    	if ( daysLeft >= 0 ) {
						// The warning dialog appears only when fewer than 15 days remain. Exactly
						// 0 or 1 day uses its own wording.
						if ( daysLeft < 15 ) {
							StringBuffer msg = new StringBuffer();
							if ( daysLeft == 0 ) {
							    msg.append( Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiringLicenseToday" ) );
							} else {
								msg.append( Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiringLicense" ) );
								msg.append( " " + daysLeft + " " );
								if ( daysLeft == 1 ) {
								    msg.append( Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiringLicenseTodayDay" ) );
							    } else {
							    	msg.append( Strings.getDefaultStrings().get( "TrialPeriodRegistrar.ExpiringLicenseTodayDays" ) );
							    }
							}
							MessageDialog.showWarningDialog( null, msg.toString(), "registration.timedout" );
						}
						checked=true;

						return true;
					} else {
						checked=true;
						expiredLicense=true;
						return false;
					}
			    } catch ( Throwable e ) {
			    	System.err.println( "Trying to validate registration code. Server responded: " + e.getMessage() );
			    }
			}

			checked = true;
		}

    	return registered;
    }

    /**
     * Expects a response body holding only an integer day count. Any other body throws
     * NumberFormatException to the caller.
     */
    private int checkExpiringServer( String reg ) throws Exception {
		AuthenticatingURL url = new AuthenticatingURL( "http://register.vendor.example/exp_registration.php?regcode=" + reg );
		AuthenticatingURLConnection c = url.openConnection();

		BufferedReader input = new BufferedReader( new InputStreamReader( c.getInputStream() ) );
		StringBuffer p = new StringBuffer();
		String s;

		while ( (s=input.readLine()) != null ) {
			p.append(s);
		}

		input.close();
		c.close();
		int daysLeft = Integer.parseInt( p.toString().trim() );
    	System.out.println("Registration Code expires in " + daysLeft + " days.");

		return daysLeft;
    }

    /**
     * Normalizes a serial number: trims it and, if it holds 18 characters
     * apart from dashes, reformats it in upper case as three groups of six
     * separated by dashes.  Anything else is returned trimmed but otherwise
     * unchanged.
     * @param serialNumber the clear-text serial number
     * @return the reformatted serial number
     */
    @Override
    public String normalize( String serialNumber ) {
      	if ( serialNumber == null ) {
			return null;
		}

		serialNumber = serialNumber.trim();

		if ( Pattern.matches( "^[A-Z]{6}-[A-Z]{6}-[A-Z]{6}$", serialNumber ) ) {
			return serialNumber;
		}

		String stripped = serialNumber.replaceAll( "-", "" );

		if ( stripped.length() == 18 ) {
			stripped = stripped.substring( 0, 6 ) + "-" + stripped.substring( 6, 12 ) + "-" + stripped.substring( 12 );
			return stripped.toUpperCase();
		}

		return serialNumber;
    }

	/**
	 * Returns false if the fourth character of the code is C or D,
	 * otherwise true.
	 * @param code the registration code
	 * @return should register using the WEB
	 */
	@Override
	public boolean showRegisterOnline( String code ) {
		// The code must not be null and must hold at least four characters after trimming, or
		// charAt throws.
		code = code.trim().toUpperCase();

		char type = code.charAt( 3 );
		return type != 'C' && type != 'D';
	}
}
