/*
 * Implements the trial-period registrar for this application as one shared instance that supplies
 * the dialog image, version, name and completion address. It adds an extra step to committed
 * registrations: an upgrade serial that passes the base check also requires a valid old-style code
 * before the base class commits. If that code is missing or invalid, an error is shown and the
 * registration dialog is reopened. A private helper reads a registration code line from an older
 * settings file.
 */
package com.t4l.ib;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ImageBlenderRegistrar extends TrialPeriodRegistrar {
    
    public static final ImageBlenderRegistrar global = new ImageBlenderRegistrar();
    
    @Override
    public BufferedImage getImage() {
        return Tech4Learning.getImage("ib/resources/regdialog.png");
    }
    @Override
    public int getApplicationVersion() {
        return 3;
    }
    @Override
    public String getApplicationName() {
        return "ImageBlender";
    }
    @Override
    public String getCompletionURL() {
        return "http://register.example/imageblender.php?regcode=";
    }
    /**
     * With commit false, validation is left to the base class. With commit true, it first
     * validates by calling itself with false; a non-null result means invalid and goes straight to
     * the base commit.
     */
    @Override
    public String register(String serialNumber, String name, boolean commit) {
        if (!commit) {
            return super.register(serialNumber, name, commit);
        }
        String result = register(serialNumber, name, false);
        boolean isValid = result == null;
        if (!isValid) {
            return super.register(serialNumber, name, commit);
        }
        
        //verify is a valid code
        String ret = Strings.Get("ImageBlenderRegistrar.MissingCode");
        if (Code.isUpgradeCode(serialNumber)) {
            //ask the user for the old-style registration code
            JFrame dialog = this.getDialog();
            // The registration dialog is hidden while the input box is open and shown again only
            // on failure.
            if (dialog != null && dialog.isVisible()) {
                dialog.setVisible(false);
            }
            Font font = new Font("Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize() + 0.5f));
            String msg = Strings.Get("ImageBlenderRegistrar.EnterUpgrade");
            SimpleTextBox stb = new SimpleTextBox(font,
                    msg,
                    Color.black,
                    true);
            stb.setAlignment(0);
            SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350f);
            String ocode = JOptionPane.showInputDialog(null, stbc);
            // Cancelling gives null and fails; on success the base class commits, and when
            // registerOnline is true the completion page opens with the serial appended.
            if ( (ocode != null) && Code.isOldCode(ocode, 10) ) {
                ret = super.register(serialNumber, name, commit);
                if (registerOnline()) {
                    String url = this.getCompletionURL();
                    OSTricks.openURL(url + serialNumber);
                }
                return ret;
            } else {
                String err = Strings.Get("ImageBlenderRegistrar.InvalidUpgradeCode");
                MessageDialog.showErrorDialog((Frame)null, err);
                if (dialog != null) {
                    dialog.setVisible(true);
                }
                return ret;
            }
        } else {
            return super.register(serialNumber, name, commit);
        }
    }
    /**
     * Tries a fixed install path for the platform, then searches for the file by name. The last
     * line starting with "Registration Code" is parsed as a table and its value under that key is
     * returned. Returns null when no file or line is found; read errors are ignored.
     */
    private String digupOldRegCode() {
        //look for the old version's settings file
        String path = null;
        if (OSTricks.usingMac) {
            path = "/Applications/ImageBlender/imageblender.ini";
        } else {
            path = "C:\\Program Files\\Vendor\\ImageBlender\\imageblender.ini";
        }
        File file = new File(path);
        
        if (!file.exists()) {
            file = MiscFile.findFile("imageblender.ini", null);
            if (file == null || !file.exists()) {
                return null;
            }
        }
        String objectData = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String str;
            while ((str = in.readLine()) != null) {
                if (str.startsWith("Registration Code")) {
                    objectData = str;
                }
            }
            in.close();
        } catch (IOException e) {}

        String code = null;
        if (objectData != null && objectData.length() > 1) {
            Hashtable hash = MiscIO.readTable(objectData);
            code = (String)hash.get("Registration Code");
        }
        return code;
    }
}
