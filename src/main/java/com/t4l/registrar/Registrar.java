package com.t4l.registrar;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public abstract class Registrar {
    
    RegistrationDialog d;
    
    /**
     * Registers the application given the recipient and the registration code.
     * @param recipient String containing the name of the recipient.
     * @param regCode String containing the registration code.
     * @param bundle Whether bundle codes are also checked.
     * @return The registration error.  null if the registration was successful.
     */
    public abstract String register(String recipient, String regCode, boolean bundle);

    /**
     * The code format is left to each subclass.
     */
    public abstract String normalize(String regCode);
    
    /**
     * Returns a <code>BufferedImage</code> used as the registration dialogs splash image. 
     * @return BufferedImage used for splash image.
     */
    public BufferedImage getImage(){
        return Tech4Learning.getImage("registrar/registration.png");
    }

    public Image getIcon(){
        return Tech4Learning.frameIconImage;
    }
    
    public abstract String getCompletionURL();
    
    public abstract void unregister();
    
    public void buyCode(){
        OSTricks.openURL("http://www.vendor.example/"+getApplicationName().toLowerCase()+"/");
    }
    
    
    public abstract String getText();

    public abstract String getApplicationName();
    
    public abstract boolean isRegistered();
    
    public abstract boolean canRegister();
    
    public abstract boolean isLockedDown();
    
    public boolean isPurchasable(){ return true; }

    public String registrationDialogTitle() {
        return Application.getApplicationName() + " " + Strings.Get("Registrar.RegistrationDialogTitle");
    }
    
    /**
     * Blocks the caller by polling every 50 ms until the dialog is hidden. Run on the event
     * dispatch thread, the loop would hold up the events that hide it.
     */
    public void showDialog(){
        d = new RegistrationDialog(this);
        d.pack();
        d.pack();
        // repack if the dialog comes out too tall
        if(d.getHeight() > 800)
        {
                System.err.println("Registration Dialog HUGE Bounds: " + d.getSize());
                d.invalidate();
                d.validate();
                d.pack();
        }
        WindowManager.centerWindow(d);
        d.setVisible(true);
 
        
        while(true){
            try { Thread.sleep(50); } 
            catch (InterruptedException e) { }
            
            if(!d.isVisible()) break;
        } 
    }
    
    /**
     * null until showDialog has run; registerOnline needs the dialog too.
     */
    public JFrame getDialog(){
        return d;
    }
   
    public boolean registerOnline(){
        return d.registerOnline();
    }
    
    /**
     * Shows online registration for the given URL.
     * 
     * @param url URL to be loaded.
     * @return True if the user completed registration.
     */
    public abstract boolean showRegisterOnline(String url);
}
