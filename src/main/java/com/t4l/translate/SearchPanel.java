/*
 * A search bar that turns edits to its text field, presses of its buttons and the Escape key into
 * ActionEvents, each sent to every registered listener in the order they were added. The event's
 * ID tells listeners what to do; they read the search text back with getText and may show a red
 * alert message.
 */
package com.t4l.translate;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A search bar: a text field with buttons for the previous and next match, a close button and
 * a label for alerts. Its listeners get ActionEvents from this panel whose ID tells what
 * happened: the text changed, the next or previous match was asked for, or the bar was closed.
 */
public class SearchPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * ActionEvent.ACTION_LAST is ACTION_PERFORMED, so these IDs run just past it and don't clash
	 * with the standard action event.
	 */
	public static final int CHANGE_SEARCH_EVENT = ActionEvent.ACTION_LAST + 1;
	public static final int NEXT_EVENT = ActionEvent.ACTION_LAST + 2;
	public static final int PREVIOUS_EVENT = ActionEvent.ACTION_LAST + 3;
	public static final int CLOSE_EVENT = ActionEvent.ACTION_LAST + 4;

	JTextField textField = new JTextField(20);
	JButton prevButton = new JButton("Previous");
	JButton nextButton = new JButton("Next");
	JButton closeButton = new JButton("Close");
	JLabel alertLabel = new JLabel();
	/**
	 * Listeners are called in the order they were added.
	 */
	Vector<ActionListener> listeners = new Vector<ActionListener>();

	public SearchPanel()
	{
		super(new FlowLayout(FlowLayout.LEFT, 4, 2));
		add(new JLabel("Search:"));
		add(textField);
		add(prevButton);
		add(nextButton);
		add(closeButton);
		add(alertLabel);
		alertLabel.setForeground(Color.red);
		alertLabel.setVisible(false);

		// Every change to the document fires an event, so a single keystroke fires one event,
		// while replacing the whole text can fire two: a removal, then an insertion.
		textField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				fire(CHANGE_SEARCH_EVENT);
			}

			public void removeUpdate(DocumentEvent e)
			{
				fire(CHANGE_SEARCH_EVENT);
			}

			public void changedUpdate(DocumentEvent e)
			{
				fire(CHANGE_SEARCH_EVENT);
			}
		});
		// One listener serves all four sources and tells them apart by the event's source.
		ActionListener buttonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				// Enter in the text field sends an action event, which is treated like the Next
				// button.
				if (src == textField || src == nextButton)
					fire(NEXT_EVENT);
				else if (src == prevButton)
					fire(PREVIOUS_EVENT);
				else if (src == closeButton)
					fire(CLOSE_EVENT);
			}
		};
		textField.addActionListener(buttonListener);
		prevButton.addActionListener(buttonListener);
		nextButton.addActionListener(buttonListener);
		closeButton.addActionListener(buttonListener);
		// Escape fires a close event whenever the focus is anywhere inside this panel, not only in
		// the text field.
		registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fire(CLOSE_EVENT);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	public void addActionListener(ActionListener l)
	{
		// A listener that is already registered is not added again, so it is never called twice
		// for one event.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public String getText()
	{
		return textField.getText();
	}

	/**
	 * The message stays hidden until setAlertVisible(true) is called.
	 */
	public void setAlertMessage(String message)
	{
		alertLabel.setText(message);
	}

	public void setAlertVisible(boolean b)
	{
		alertLabel.setVisible(b);
		// Showing or hiding the label changes the preferred size of the row, so the layout has to
		// be redone.
		revalidate();
	}

	protected void fire(int id)
	{
		// The command is null, so listeners must go by getID to tell the events apart.
		ActionEvent e = new ActionEvent(this, id, null);
		for (int a = 0; a < listeners.size(); a++)
		{
			listeners.get(a).actionPerformed(e);
		}
	}
}
