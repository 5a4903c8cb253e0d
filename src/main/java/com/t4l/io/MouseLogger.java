/*
 * Records mouse events into a text file, one line per event, and replays such a file with a Robot.
 * Recording works by pushing a LoggingEventQueue onto the system event queue, which sees every
 * event that is posted or dispatched. An event is written only while the logger's start/stop
 * counter is nonzero. Each line holds the event kind, its point in the coordinates of its window,
 * and milliseconds since the queue was created, such as "pressed (12, 30) at 500". runLog reads
 * that format back and moves or clicks the mouse relative to a given window's current location.
 */
package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * MouseLogger records mouse events relative to their window into a file, and can replay such a file with a Robot.
 */
public class MouseLogger
{
	/**
	 * Writes the event lines to the chosen file.
	 */
	FileLogger logger;

	/**
	 * The menu item toggles recording: each change of its state starts a new logger after asking
	 * for a destination file, or stops the current one. It does not read whether the item is
	 * checked.
	 */
	public static BetterCheckBoxMenuItem createCheckBoxMenuItem(final Frame host)
	{
		BetterCheckBoxMenuItem mouseLogItem = new BetterCheckBoxMenuItem("Log Mouse");
		mouseLogItem.addItemListener(new ItemListener()
		{
			MouseLogger logger;

			public void itemStateChanged(ItemEvent e)
			{
				Thread t = new Thread()
				{
					public void run()
					{
						long t = System.currentTimeMillis();
						// Spins for about 200 ms, yielding, before acting on the change.
						while (System.currentTimeMillis() - t < 200)
						{
							Thread.yield();
						}
						if (logger == null)
						{
							File dest = MiscFileDialog.saveFileDialog(null, host, "Mouse Script", "msc");
							if (dest == null) return;
							try
							{
								logger = new MouseLogger(dest, true);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							logger.stop();
							logger = null;
						}
					}
				};
				t.start();
			}
		});
		return mouseLogItem;
	}

	/**
	 * For "pressed (12, 30) at 500", the delimiters " (),", split the line into pressed, 12, 30,
	 * at and 500. The word "at" is skipped, and playback waits until 500 ms have passed since the
	 * start. Only button 1 is pressed or released, and "clicked" lines only wait.
	 */
	public static void runLog(File file, Window w) throws IOException, AWTException
	{
		try
		{
			long startingTime = System.currentTimeMillis();
			// The window location is read once, so moving the window during playback shifts
			// nothing.
			Point p1 = w.getLocation();
			FileInputStream in = new FileInputStream(file);

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s = br.readLine();
			Robot robot = new Robot();
			while (s != null)
			{
				StringTokenizer t = new StringTokenizer(s, " (),");
				String type = t.nextToken();
				String x = t.nextToken();
				String y = t.nextToken();
				t.nextToken();
				long time = -1;
				try
				{
					time = Long.parseLong(t.nextToken());
				}
				catch (NumberFormatException e)
				{
					ErrorManager.println(e);
				}
				if (time != -1)
				{
					while (System.currentTimeMillis() - startingTime - time < 0)
					{
						Thread.yield();
					}
				}
				if (type.equalsIgnoreCase("moved") || type.equalsIgnoreCase("dragged"))
				{
					try
					{
						robot.mouseMove(Integer.parseInt(x) + p1.x, Integer.parseInt(y) + p1.y);
					}
					catch (NumberFormatException e)
					{

					}
				}
				else if (type.equalsIgnoreCase("pressed"))
				{
					robot.mousePress(MouseEvent.BUTTON1_MASK);
				}
				else if (type.equalsIgnoreCase("released"))
				{
					robot.mouseRelease(MouseEvent.BUTTON1_MASK);
				}
				s = br.readLine();
			}
		}
		catch (FileNotFoundException e)
		{
		}
	}

	/**
	 * Counts start calls minus stop calls; recording happens only while it is nonzero.
	 */
	private int ctr = 0;

	// create with logger, create LoggingEventQueue
	public MouseLogger(File file, boolean startImmediately) throws IOException
	{
		file.createNewFile();
		logger = new FileLogger(file, true, 1);
		// create LoggingEventQueue
		new LoggingEventQueue();
		if (startImmediately)
		{
			start();
		}
	}

	public boolean isLogging()
	{
		return ctr != 0;
	}

	public void stop()
	{
		ctr--;
	}

	public void start()
	{
		ctr++;
	}

	/**
	 * EventQueue which will intercept mouse events it receives, then let them pass through.
	 */
	class LoggingEventQueue extends EventQueue
	{
		/**
		 * Recorded times are measured from this moment.
		 */
		long startTime = System.currentTimeMillis();

		public LoggingEventQueue()
		{
			Toolkit t = Toolkit.getDefaultToolkit();
			EventQueue e = t.getSystemEventQueue();
			e.push(this);
		}

		/**
		 * Holds the time of the latest event seen. An event with an earlier time is not written,
		 * but it still becomes the new reference point.
		 */
		long lastTime = 0;

		protected void recordEvent(AWTEvent e)
		{
			if (ctr == 0)
			{
				return;
			}
			if (e instanceof MouseEvent)
			{
				Component c = (Component) e.getSource();
				Window w = SwingUtilities.getWindowAncestor(c);
				// A window is its own reference when no ancestor window exists; events outside any
				// window are dropped.
				if (w == null && c instanceof Window)
				{
					w = (Window) c;
				}
				if (w == null)
				{
					return;
				}
				try
				{
					MouseEvent m = (MouseEvent) e;
					Point p = null;
					if (w == c)
					{
						p = m.getPoint();
					}
					else
					{
						p = SwingUtilities.convertPoint(c, m.getPoint(), w);
					}
					long time = m.getWhen() - startTime;
					if (time >= lastTime)
					{
						lastTime = time;
						String s = "(" + p.x + ", " + p.y + ") at " + time;
						if (m.getID() == MouseEvent.MOUSE_CLICKED)
						{
							logger.println("clicked " + s);
						}
						else if (m.getID() == MouseEvent.MOUSE_DRAGGED)
						{
							logger.println("dragged " + s);
						}
						else if (m.getID() == MouseEvent.MOUSE_PRESSED)
						{
							logger.println("pressed " + s);
						}
						else if (m.getID() == MouseEvent.MOUSE_RELEASED)
						{
							logger.println("released " + s);
						}
						else
						{
							// Mouse events of any other kind, such as entered or exited, are also
							// written as "moved".
							logger.println("moved " + s);
						}
					}
					else
					{
						lastTime = time;
					}
				}
				catch (Throwable t)
				{
					System.out.println(c);
					System.out.println(w);
					ErrorManager.println(t);
				}
			}
		}

		protected void dispatchEvent(AWTEvent e)
		{
			recordEvent(e);
			super.dispatchEvent(e);
		}

		public AWTEvent getNextEvent() throws InterruptedException
		{
			return super.getNextEvent();
		}

		public AWTEvent peekEvent()
		{
			return super.peekEvent();
		}

		public AWTEvent peekEvent(int id)
		{
			return super.peekEvent(id);
		}

		public void postEvent(AWTEvent e)
		{
			recordEvent(e);
			super.postEvent(e);
		}

		public void push(EventQueue q)
		{
			super.push(q);
		}
	}
}
