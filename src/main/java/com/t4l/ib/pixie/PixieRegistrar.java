/*
 * Supplies the registration details for Pixie and for the variant chosen when Pixie.isHE() is
 * true: dialog image, icon, version, name and completion page prefix. register adds an extra step
 * for upgrade codes: once the code validates, the user must enter an accepted old code before the
 * superclass commits the registration. On success it may open the completion page with the serial
 * number appended.
 */
package com.t4l.ib.pixie;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.registrar.Code;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class PixieRegistrar extends TrialPeriodRegistrar
{
	/**
	 * A single shared instance, created when the class loads.
	 */
	public static final PixieRegistrar global = new PixieRegistrar();
	@Override
	public BufferedImage getImage()
	{
		// The image resource is chosen by Pixie.isHE().
		if (Pixie.isHE()) return Tech4Learning.getImage("ib/pixie/resources/regdialogHE.png");
		else return Tech4Learning.getImage("ib/pixie/resources/regdialog.png");
	}

	@Override
	public Image getIcon()
	{
		URL regImageURL = Pixie.getAppFrameIconURL();
		return Utilities.loadImage(regImageURL);
	}

	@Override
	public int getApplicationVersion()
	{
		if (Pixie.isHE())
		{
			// The major version is narrowed to int by the cast.
			return (int) PixieHE.getApplicationMajorVersion();
		}
		else
		{
			return (int) Pixie.getApplicationMajorVersion();
		}
	}

	@Override
	public String getApplicationName()
	{
		if (Pixie.isHE())
		{
			return "PixieHomeEdition";
		}
		else
		{
			return Pixie.getApplicationName();
		}
	}

	@Override
	public String getCompletionURL()
	{
		if (Pixie.isHE())
		{
			// Only a prefix; register appends the serial number to it.
			return "http://register.example/home.php?regcode=";
		}
		else
		{
			return "http://register.example/pixie.php?regcode=";
		}
	}
	/**
	 * Registers the serial number. When <code>commit</code> is false the number is only validated.
	 * An upgrade code additionally asks for the old registration code before it is committed.
	 * 
	 * @return	null if valid, else an error message
	 */
	@Override
	public String register(String serialNumber, String name, boolean commit)
	{
		// Validation-only calls go straight to the superclass.
		if (!commit) return super.register(serialNumber, name, commit);

		// This recursive call has commit false, so it takes the first branch and is plain
		// superclass validation.
		String validation = register(serialNumber, name, false);
		boolean isValid = validation == null;
		
		if (!isValid) return super.register(serialNumber, name, commit);
		// Invalid codes and non-upgrade codes are committed, or rejected, by the superclass with
		// no extra prompt.
		if (!Code.isUpgradeCode(serialNumber)) return super.register(serialNumber, name, commit);
		
		// This message is what the caller gets back if the old-code step fails; a non-null result
		// means failure.
		validation = Strings.Get("PixieRegistrar.MissingCode");
		
		JFrame dialog = getDialog();
		// The registration dialog is hidden while the old-code prompt is up and reshown only on
		// failure.
		if (dialog != null && dialog.isVisible()) dialog.setVisible(false);
		// Adding 0.5 before the cast rounds to the nearest size, e.g. 12.6 becomes 13.
		Font font = new Font("Dialog", Font.PLAIN, (int)(MiscAWT.getDialogFontSize() + 0.5f));
        String msg = Strings.Get("PixieRegistrar.EnterUpgradeRegCode");
        SimpleTextBox stb = new SimpleTextBox(font, msg, Color.black, true);
        stb.setAlignment(0);
		SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, 350);
        String ocode = JOptionPane.showInputDialog(null, stbc);
        
		// A cancelled prompt returns null and is treated the same as a rejected old code.
		if (ocode == null || !Code.isOldCode(ocode, 10))
		{
			String err = Strings.Get("PixieRegistrar.InvalidUpdateRegCode");
			MessageDialog.showErrorDialog((Frame) null, err);
			if (dialog != null) dialog.setVisible(true);
			return validation;
		}
		
		// Commits only after the old code is accepted; the registration dialog stays hidden on
		// this path.
		validation = super.register(serialNumber, name, commit);
		if (registerOnline())
		{
			String url = getCompletionURL();
			OSTricks.openURL(url + serialNumber);
		}
		return validation;
	}
}
