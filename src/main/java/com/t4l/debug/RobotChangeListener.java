/*
 * On each state change while the ROBOT debug mask is active, either records global mouse and key
 * input into a roaming preference or replays that recording through java.awt.Robot. Recording
 * appends one whitespace-separated entry per event, made of a command name, a millisecond offset
 * from the first recorded event, and its arguments. Playback splits the stored string into tokens
 * and walks them with an index, sleeping until each offset comes due before it acts. The ready
 * flag lets init do its work only once, and a finished playback clears it so that a later
 * activation can replay the path.
 */
package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RobotChangeListener implements ChangeListener {
	String recordedPath;
	boolean ready=false,record;
	String[] commands;
	long baseTime;

	/**
	 * Each stored entry is "name offset args". For example, if the first event arrives at
	 * when=1000 and a press arrives at 1250, the press is stored as "mouse.press 250 1".
	 */
	private void recordEvent(AWTEvent event) {
		if (!Debugger.Mask.ROBOT.isActive()) return;
		String s="";
		if (event instanceof MouseEvent) {
			MouseEvent m=(MouseEvent)event;
			Point p=m.getPoint();
			// Converted to screen coordinates because Robot.mouseMove takes screen positions.
			SwingUtilities.convertPointToScreen(p,(Component)m.getSource());
			// A zero baseTime means no event has been seen yet, so whichever event comes first,
			// mouse or key, fixes the time origin.
			if (baseTime==0) baseTime=m.getWhen();
			if (m.getID()==MouseEvent.MOUSE_MOVED||m.getID()==MouseEvent.MOUSE_DRAGGED) {
				s="mouse.move "+(m.getWhen()-baseTime)+" "+" "+p.x+" "+p.y;
			} else if (m.getID()==MouseEvent.MOUSE_PRESSED) {
				s="mouse.press "+(m.getWhen()-baseTime)+" "+m.getButton();
			} else if (m.getID()==MouseEvent.MOUSE_RELEASED) {
				s="mouse.release "+(m.getWhen()-baseTime)+" "+m.getButton();
			}
		} else if (event instanceof KeyEvent) {
			KeyEvent k=(KeyEvent)event;
			if (baseTime==0) baseTime=k.getWhen();
			if (k.getID()==KeyEvent.KEY_PRESSED) {
				s="key.press "+(k.getWhen()-baseTime)+" "+k.getKeyCode();
			} else if (k.getID()==KeyEvent.KEY_RELEASED) {
				s="key.release "+(k.getWhen()-baseTime)+" "+k.getKeyCode();
			}
		}
		// Other event ids, such as clicks, enter/exit and key typed, leave s empty and are not
		// stored.
		if (s.length()>0) {
			// The whole stored string is read back and rewritten on every event, so the preference
			// grows by one entry each time.
			String s2=PreferenceManager.roaming.getString(prefKey,"");
			if (s2.length()>0) s2+=" ";
			s2+=s;
			PreferenceManager.roaming.setString(prefKey,s2);
		}
	}

	String prefKey="robot.path";
    static int idCtr=0;
	/**
	 * Runs once, and again only after a playback has ended. With no stored path it records;
	 * otherwise it replays the stored path on a new thread.
	 */
	private void init() {
		if (ready) return;
		ready=true;
		recordedPath=PreferenceManager.roaming.getString(prefKey,null);
		if (recordedPath==null) {
			record=true;
			AWTEventListener listener=new AWTEventListener() {
				@Override

				public void eventDispatched(AWTEvent event) {

					recordEvent(event);
				}

			};
			// The mask constants are distinct bits, so adding them equals OR-ing them; key, button
			// and motion events all reach recordEvent.
			Toolkit.getDefaultToolkit().addAWTEventListener(listener,AWTEvent.KEY_EVENT_MASK+AWTEvent.MOUSE_EVENT_MASK+AWTEvent.MOUSE_MOTION_EVENT_MASK);
		} else {
			// The default delimiters are whitespace, so the double space in move entries produces
			// no empty token.
			StringTokenizer st=new StringTokenizer(recordedPath);
			Vector<String> tokens=new Vector<String>();
			while (st.hasMoreTokens()) tokens.add(st.nextToken());
			commands= tokens.toArray(new String[tokens.size()]);

			//run it
			Thread thread=new Thread() {
				@Override
				public void run() {
					try {
						Robot robot=new Robot();
						long baseTime=System.currentTimeMillis();
						int idx=0;
						// Each entry spans 3 tokens (name, offset, button or key code), or 4 for a
						// move (name, offset, x, y), and idx advances by exactly that count.
						while (idx<commands.length) {
							long when=Long.parseLong(commands[idx+1]);
							// The remaining wait is recomputed on each pass, so an early wake-up
							// from sleep simply waits again.
							while(System.currentTimeMillis()<baseTime+when) {
								long k=when-(System.currentTimeMillis()-baseTime);
								if (k<0) k=0;
								try {
									Thread.sleep(k);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Clearing the mask stops playback before the next command; the early
							// return skips setActive(false), but the finally block still clears
							// ready.
							if (!Debugger.Mask.ROBOT.isActive()) return;
							if (commands[idx].startsWith("mouse")) {
								if (commands[idx].endsWith("press")) {
									robot.mousePress(InputEvent.BUTTON1_MASK);
									idx+=3;
								} else if (commands[idx].endsWith("release")) {
									robot.mouseRelease(InputEvent.BUTTON1_MASK);
									idx+=3;
								} else if (commands[idx].endsWith("move")) {
									robot.mouseMove(Integer.parseInt(commands[idx+2]),Integer.parseInt(commands[idx+3]));
									idx+=4;
								} else {
									throw new RuntimeException("Unrecognized command \""+commands[idx]+"\"");
								}
							} else if (commands[idx].startsWith("key")) {
								if (commands[idx].endsWith("press")) {
									robot.keyPress(Integer.parseInt(commands[idx+2]));
									idx+=3;
								} else if (commands[idx].endsWith("release")) {
									robot.keyRelease(Integer.parseInt(commands[idx+2]));
									idx+=3;
								} else {
									throw new RuntimeException("Unrecognized command \""+commands[idx]+"\"");
								}
							} else {
								throw new RuntimeException("Unrecognized command \""+commands[idx]+"\"");
							}
						}
					} catch (RuntimeException e) {
						// Parse and format errors, such as NumberFormatException, land here: the
						// tokens are printed to stderr and the exception is rethrown.
						for (int b=0;b<commands.length;b++) {
							System.err.println(commands[b]+" ");
						}
						System.err.println();
						throw e;
					} catch (AWTException e) {
						e.printStackTrace();
					} finally {
						// a later activation may play the path again
						ready=false;
					}
					// Reached after a complete playback or an AWTException, and turns the mask
					// off.
					Debugger.Mask.ROBOT.setActive(false);
				}
			};
			thread.start();
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
      	if (!Debugger.Mask.ROBOT.isActive()) return;
		init();
	}


}
