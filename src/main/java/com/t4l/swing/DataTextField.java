package com.t4l.swing;

import com.t4l.awt.MiscAWT;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JTextField;

/**
 * A text field designed to handle data entry. It will update after the user has
 * finished typing.
 * 
 */
public class DataTextField extends JTextField {
	Vector listeners;

	/**
	 * when the user stops typing, this determines how long to wait before
	 * committing what they have done
	 * 
	 * @return the wait in milliseconds after the last key press; smaller means
	 *         more responsive
	 */
	protected long getKeyTypeWait() {
		return 2500L;
	}

	protected boolean getAutoCommitReplacesText() {
		return false;
	}

	/**
	 * Stays -1 until the first key is pressed. At that point any pending check commits at once.
	 */
	long lastKeyPressedAt = -1;

	boolean runnableIsWaiting;

	/**
	 * Runs repeatedly through invokeLater until no key has been pressed for the wait period, then
	 * commits. For example, with a 2500 ms wait and a last key at t=1000, a check at t=3000
	 * requeues and a check at t=3600 commits. This polls the event queue again and again while
	 * waiting.
	 */
	Runnable commitRunnable = new Runnable() {
		public void run() {
			long time = System.currentTimeMillis();

			// The lock is this Runnable, while keyListener locks itself, so the two blocks do not
			// share a monitor. Both normally run on the EDT.
			synchronized (this) {
				runnableIsWaiting = false;

				if (time - lastKeyPressedAt > getKeyTypeWait()) {
					commit(getAutoCommitReplacesText());
				}
				else if (!runnableIsWaiting) {
					runnableIsWaiting = true;
					MiscAWT.invokeLater(commitRunnable);
				}
			}
		}
	};

	KeyListener keyListener = new KeyAdapter() {
		public void keyTyped(KeyEvent e) {
			DataTextField.this.keyTyped(e);
		}

		public void keyPressed(KeyEvent e) {
			// Uses the time of the event, while the runnable compares it against
			// currentTimeMillis, which assumes both use the same clock.
			lastKeyPressedAt = e.getWhen();
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter commits at once with replacement. Up and Down do not schedule an
				// auto-commit.
				commit(true);
			}
			else if (e.getKeyCode() == KeyEvent.VK_UP) {
				upArrow(e);
			}
			else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				downArrow(e);
			}

			else
				synchronized (this) {
					if (!runnableIsWaiting) {
						runnableIsWaiting = true;
						MiscAWT.invokeLater(commitRunnable);
					}
				}
		}
	};

	/**
	 * removes the listener from the list of ones we notify.
	 */
	public void removeActionListener(ActionListener listener) {
		if (listeners == null) return;

		listeners.remove(listener);
	}

	/**
	 * Adds another component that cares about what we're setting. When data is
	 * committed, the listeners will get something that looks like an action
	 * event, and can then make sense of it for themselves.
	 */
	public void addActionListener(ActionListener listener) {
		if (listeners == null) listeners = new Vector();

		if (listeners.contains(listener)) return;

		listeners.add(listener);
	}

	/**
	 * Fires a new event to all the components that are listening.
	 */
	protected void fireActionEvent() {
		if (listeners == null) return;

		// Each listener gets its own new ActionEvent. The list is indexed live, so changes made
		// during dispatch affect the loop.
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener) (listeners.elementAt(i))).actionPerformed(
			    new ActionEvent(this, 0, "int changed", 0));
		}
	}

	public DataTextField() {
		super();
		initialize();
	}

	public DataTextField(int columns) {
		super(columns);
		initialize();
	}

	private void initialize() {
		addKeyListener(keyListener);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				commit(false);
			}
		});
	}

	protected void downArrow(KeyEvent e) {
		// subclass me!
	}

	protected void upArrow(KeyEvent e) {
		// subclass me!
	}

	protected void keyTyped(KeyEvent e) {
		// subclass me!
	}

	/**
	 * called when the text field wants to commit what is currently in it.
	 * subclasses can adjust the text in commitData if necessary.
	 * 
	 * @param shouldReplaceText - the user has done something that should change
	 *          the text, like finish editing it. This should be used by
	 *          subclasses.
	 */
	final public void commit(boolean shouldReplaceText) {
		// Listeners fire only when the data changes across commitData, with null compared by
		// identity. The default commitData also fires, so a single default commit can notify
		// listeners twice.
		Object oldData = getData();
		commitData(shouldReplaceText);
		Object newData = getData();

		if (oldData == null && newData == null) return;
		if (oldData == null || newData == null) {
			fireActionEvent();
			return;
		}

		if (!oldData.equals(newData)) {
			fireActionEvent();
		}
	}

	/**
	 * Returns the data portion of the text field. By default this is the text
	 * itself; subclasses may return another data type.
	 * 
	 * @return data type object
	 */
	public Object getData() {
		return getText();
	}

	/**
	 * sets the text without breaking the selection. We like the selection to
	 * stay where it is in a text field that is being updated.
	 */
	public void setText(String text) {
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();

		super.setText(text);

		// With null text the selection is not restored.
		if (text == null) return;

		// Positions equal to the new length are not restored, so a caret at the end is left
		// wherever super.setText put it.
		if (selectionStart >= 0 && selectionStart < text.length())
			setSelectionStart(selectionStart);

		if (selectionEnd >= 0 && selectionEnd < text.length())
			setSelectionEnd(selectionEnd);
	}

	/**
	 * commits the data. by default, fires an action event that the listeners
	 * should understand.
	 * 
	 * @param shouldReplaceText the user has done something that should change the
	 *          text, like finish editing it. This should be used by subclasses.
	 */
	protected void commitData(boolean shouldReplaceText) {
		fireActionEvent();
	}

}
