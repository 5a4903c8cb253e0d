/*
 * Recovers from an UnsatisfiedLinkError in the printing code by aborting the event dispatch that
 * ran into it. handleThrowable recognises the error by the getDefaultPrinterName text in its
 * message and posts a DisruptEvent to the system event queue. When that event's getSource is
 * called from a stack containing dispatchEvent, it schedules an error dialog and throws
 * ThreadDeath.
 */
package com.t4l.error;

import com.t4l.awt.MiscAWT;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

public class UnsatisfiedLinkPrintBugHandler implements ErrorHandler
{
	public boolean handleThrowable(Object src, Throwable t)
	{
		if (!(t instanceof UnsatisfiedLinkError))
			return false;
		String message = t.getMessage();
		// If it is the printing code
		if (message != null && message.contains("getDefaultPrinterName"))
		{
			disruptEventQueue("An error occurred while printing.");
			return true;
		}
		return false;
	}

	public static void disruptEventQueue(String errorMessage) {
		EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
		eq.postEvent(new DisruptEvent(eq, 0, errorMessage));
	}

	static class DisruptEvent extends AWTEvent
	{
		String errorMessage;
		private DisruptEvent(Object source, int id, String errorMessage) {
			super(source, id);
			this.errorMessage = errorMessage;
		}

		/**
		 * This override and the ones after it apart from getSource only delegate to AWTEvent.
		 */
		@Override
		protected void consume() {
			super.consume();
		}

		@Override
		public int getID() {
			return super.getID();
		}

		@Override
		public Object getSource()
		{
String s = ErrorManager.getStackTrace();
			// Only disrupt while the event is being dispatched
			if (s.indexOf("dispatchEvent") != -1)
			{
				if (errorMessage != null)
				{
					// The dialog is queued before the throw, because nothing after throw new
					// ThreadDeath() in this method runs.
					Runnable showError = new Runnable() {public void run() {ErrorDialog.show(errorMessage);}};
					MiscAWT.invokeLater(showError);
				}
				// Kills the current dispatch thread
				throw new ThreadDeath();
			}
			return super.getSource();
		}

		@Override
		protected boolean isConsumed() {
			return super.isConsumed();
		}

		@Override
		public String paramString() {
			return super.paramString();
		}

		@Override
		public void setSource(Object newSource) {
			super.setSource(newSource);
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}
}
