/*
 * Builds the body of a message dialog on a GridBag layout. It can hold an icon in the left column,
 * a wrapped message, a scrolling area that shows plain text or HTML, "always apply" and "don't
 * show again" check boxes, and a row of buttons pushed to the right. The constructor does all the
 * layout. The other methods read the check boxes, show or hide the button row, replace the
 * message, and make the last button the root pane's default. One ActionListener passed by the
 * caller is shared by every button.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MessageDialogPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	IconPanel iconPanel;
	JTextArea messageTextArea;
	JCheckBox dontShowAgain;
	JCheckBox alwaysApply;
	SimpleTextBox messageTextBox;
	JButton[] buttons;
	Icon icon;
	String text;
	Font font;
	String scrollingPanelText;
	boolean makeLastButtonDefault;
	JPanel buttonRow = new JPanel(new GridBagLayout());

	/**
	 * Replaces each '%' followed by one or two hex digits with the char of that code. For example,
	 * "A%41" becomes "AA": at the '%', the loop collects "41", which parses as 0x41, the code of
	 * 'A'. A '%' with no hex digit after it is copied unchanged.
	 */
	private static String unencodeEscapeChars(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int index = 0; index < text.length(); index++) {
			char c = text.charAt(index);
			if (c == '%') {
				StringBuffer number = new StringBuffer();
				int k;
				// The bounds test comes before charAt, and collection stops after two digits, so
				// "%414" decodes only "41" and keeps the trailing "4".
				for (k = 1; index + k < text.length() && isHexDigit(text.charAt(index + k)) && number.length() < 2; k++) {
					number.append(text.charAt(index + k));
				}
				if (number.length() > 0) {
					sb.append((char) Integer.parseInt(number.toString(), 16));
					// k ends one past the last digit consumed, so this skips k - 1 digits and the
					// loop's own increment steps past the last one.
					index += k - 1;
				} else {
					sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Accepts anything Character.isDigit accepts, plus the letters A-F in either case.
	 */
	private static boolean isHexDigit(char c) {
		if (Character.isDigit(c)) {
			return true;
		}
		c = Character.toUpperCase(c);
		if (c != 'A' && c != 'B' && c != 'C' && c != 'D' && c != 'E' && c != 'F') {
			return false;
		}

		return true;
	}

	/**
	 * alwaysApplyKey and dontShowAgainKey are only tested for null to decide whether each check
	 * box is created; their values are not read here.
	 */
	public MessageDialogPanel(Icon icon, String text, String scrollingPanel, Font font, String alwaysApplyKey, String dontShowAgainKey, String[] buttons,
			boolean makeLastButtonDefault, ActionListener buttonListener, boolean equalizeButtons) {
		super(new GridBagLayout());
		if (font == null) {
			// A null font falls back to plain "Dialog" at the platform dialog size rounded to the
			// nearest integer, e.g. 12.6 becomes 13.
			font = new Font("Dialog", Font.PLAIN, (int) (MiscAWT.getDialogFontSize() + 0.5F));
		}
		this.icon = icon;
		this.text = text;
		this.font = font;
		this.scrollingPanelText = scrollingPanel;
		this.makeLastButtonDefault = makeLastButtonDefault;

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(12, 12, 12, 12);

		c.gridx = 0;
		c.gridy = 0;
		if (icon != null) {
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.NONE;
			iconPanel = new IconPanel(icon);

			// When a scrolling area follows, the icon spans two rows so it sits beside both;
			// gridheight is reset after the add so later cells take one row.
			c.gridheight = 1;
			if (scrollingPanelText != null) {
				c.gridheight++;
			}

			add(iconPanel, c);
			c.gridx++;
			c.gridheight = 1;
		}

		// REMAINDER makes each text row fill everything to the right of the icon column.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;

		if (text != null) {
			messageTextBox = new SimpleTextBox(font, text, Color.black, true);
			messageTextBox.setAlignment(0);
			SimpleTextBoxComponent messageTextBoxComponent = new SimpleTextBoxComponent(messageTextBox, 350f);
			add(messageTextBoxComponent, c);
			c.gridy++;
		}

		if (scrollingPanelText != null) {
			JComponent scrollpaneChild;
			// Text starting with "<html>" in any case is decoded from %-escapes and shown in a
			// read-only HTML pane; anything else goes verbatim into a wrapping, read-only text
			// area.
			if (scrollingPanelText.toUpperCase().startsWith("<HTML>")) {
				String htmlBody = unencodeEscapeChars(scrollingPanelText);
				JEditorPane editorPane = new JEditorPane();
				editorPane.setContentType("text/html");
				editorPane.setText(htmlBody);
				editorPane.setEditable(false);
				editorPane.addHyperlinkListener(new HyperlinkListener() {
					public void hyperlinkUpdate(HyperlinkEvent e) {
						if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
							URL url = e.getURL();
							if (url != null) {
								if (url.toString().startsWith("http://")) {
									OSTricks.openURL(url);
								}
							}
						}
					}
				});
				scrollpaneChild = editorPane;
			} else {
				JTextArea scrollingTextArea = new JTextArea();
				scrollingTextArea.setFont(font);
				scrollingTextArea.setLineWrap(true);
				scrollingTextArea.setWrapStyleWord(true);
				scrollingTextArea.setEditable(false);
				scrollingTextArea.setText(scrollingPanelText);
				scrollpaneChild = scrollingTextArea;
			}

			JScrollPane theScrollingPanel = new JScrollPane(scrollpaneChild);
			Dimension d = theScrollingPanel.getPreferredSize();
			// If either dimension is over the limit, both are set to 500x400, so a 300x900
			// preferred size becomes 500x400 and the pane gets wider as well.
			if (d.width > 500 || d.height > 400) {
				theScrollingPanel.setPreferredSize(new Dimension(500, 400));
			}
			// weighty 1 makes the scrolling area the only row that takes extra height when the
			// dialog grows.
			c.weighty = 1;
			add(theScrollingPanel, c);
		}
		// gridy advances even with no scrolling area; a row with no components gets no height.
		c.gridy++;

		c.weightx = 1;
		c.weighty = 0;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(3, 12, 3, 13);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		if (alwaysApplyKey != null) {
			alwaysApply = new JCheckBox(Strings.Get("MessageDialog.AlwaysApplyLabel"));
			add(alwaysApply, c);
			c.gridy++;
		}
		if (dontShowAgainKey != null) {
			dontShowAgain = new JCheckBox(Strings.Get("MessageDialog.DontShowAgainLabel"));
			add(dontShowAgain, c);
			c.gridy++;
		}

		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 0, 0);
		add(buttonRow, c);
		// A null or empty array becomes one localized OK button, so this.buttons always has a last
		// element for the default-button logic.
		if (buttons == null || buttons.length == 0) {
			buttons = new String[] { Strings.Get("MessageDialog.OK") };
		}

		// The same constraints object is reused for buttonRow's own grid, so coordinates restart
		// at zero there.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;

		c.gridwidth = 1;
		c.weightx = 1;
		c.insets = new Insets(0, 0, 0, 0);
		// This empty filler has weightx 1 and absorbs spare width, while the buttons have weightx
		// 0, which pushes them to the right.
		buttonRow.add(new JPanel(), c);
		c.gridx++;

		c.gridwidth = 1;
		c.weightx = 0;
		c.insets = new Insets(10, 10, 10, 10);
		this.buttons = new JButton[buttons.length];
		for (int index = 0; index < buttons.length; index++) {
			this.buttons[index] = new JButton(buttons[index]);
			this.buttons[index].addActionListener(buttonListener);
			buttonRow.add(this.buttons[index], c);
			c.gridx++;
		}
		if (makeLastButtonDefault) {
			// This only marks the button as eligible; it becomes the root pane's default in
			// updateDefaultButton, once the panel has a root pane.
			this.buttons[this.buttons.length - 1].setDefaultCapable(true);
		}

		if (equalizeButtons) {
			MiscAWT.equalizeButtons(this.buttons);
		}
	}

	/**
	 * Returns false when the panel was built without this check box.
	 */
	public boolean isDontShowAgainSelected() {
		if (dontShowAgain == null) {
			return false;
		}
		return dontShowAgain.isSelected();
	}

	public void setButtonsVisible(boolean visible) {
		buttonRow.setVisible(visible);
	}

	public boolean isAlwaysApplySelected() {
		if (alwaysApply == null) {
			return false;
		}
		return alwaysApply.isSelected();
	}

	/**
	 * Call this once the panel is inside a window; it does nothing unless the constructor asked
	 * for the last button to be the default.
	 */
	public void updateDefaultButton(JRootPane rootPane) {
		if (makeLastButtonDefault) {
			rootPane.setDefaultButton(buttons[buttons.length - 1]);
			buttons[buttons.length - 1].requestFocus();
		}
	}

	/**
	 * Precondition: the panel was built with non-null text, because messageTextBox exists only
	 * then. invalidate comes before repaint so the layout picks up the new text size.
	 */
	void setText(String text) {
		this.text = text;
		messageTextBox.setText(text);
		invalidate();
		repaint();
	}
}
