/*
 * Speaks a description of whatever component the mouse rests on once mouse activity pauses.
 * eventDispatched records each event, cast to MouseEvent, and its time. A background polling
 * thread waits until more than eventTimer ms have passed with no newer event. It then finds the
 * deepest component at the event point and takes text from, in order, a list selection, the
 * tooltip, the name, the accessible selection, name or description, a text component's contents or
 * a combo box button's item. New text goes to TTS only if the foremost frame is focused, and
 * setRunning(true) must be called before any polling happens.
 */
package com.t4l.audio.tts;

import com.t4l.debug.Debugger;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Nameable;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The Talking Interface is a sort of interface observer that
 * waits between events from the user to figure out what to speak...
 */

public class TalkingInterface implements AWTEventListener {

	/**
	 * Lazily created shared instance, built on the first getDefaultInterface call and then reused.
	 */
	private static TalkingInterface runtimeInterface;
	
	/**
	 * Gets the default TalkingInterface for this Java session.
	 * 
	 * @return  Returns the default TalkingInterface.
	 */
	public static final TalkingInterface getDefaultInterface() {
		if(runtimeInterface == null){
			runtimeInterface = new TalkingInterface();
		}
		return runtimeInterface;
	}
	
	/**
	 * Quiet period in milliseconds: a recorded event is handled only once more than this has
	 * passed with no newer event.
	 */
	long eventTimer = 500; //half a second
	/**
	 * -1 means no event yet; currentEvent is also null then, so the polling check cannot fire.
	 */
	long lastEvent = -1;
	/**
	 * Written on the event thread and cleared by the polling thread after handling, so each quiet
	 * period is processed once.
	 */
	MouseEvent currentEvent;
	/**
	 * Last spoken source and text, compared to suppress repeats.
	 */
	Object lastTextSource = null;
	String lastText = "";
	
	boolean run = true;
	
	/**
	 * When true, only a non-empty tooltip can be spoken; list, name, accessible, text-component
	 * and combo-box sources are all skipped.
	 */
	private boolean speakTooltipsOnly = false;
	
	TalkingInterface(){
		super();
	}
	
	public void setSpeakTooltipsOnly(boolean b){
		speakTooltipsOnly = b;
	}
	
	Runnable talkingRunnable = new Runnable(){
		
		// Diagnostic switch that prints the class hierarchy and each candidate text to standard
		// output; nothing in this class sets it to true.
		boolean output = false; //to tell us what the tree is
		
		public void run()
		{
			while(run){
				
				long current = System.currentTimeMillis();
				
				// Example: an event at t=1000 is skipped at a check at t=1400 (400 is not over
				// 500) and handled at t=1900 (900 > 500).
				if(currentEvent != null && current - lastEvent > eventTimer){
					
					Object src = currentEvent.getSource();
					Point p = currentEvent.getPoint();
					String text = null;
					
					if(src instanceof JDialog){
						// The event point is relative to the dialog, so it is converted to
						// content-pane coordinates before findComponentAt uses it.
						p = SwingUtilities.convertPoint((JDialog) src, p, ((JDialog) src).getContentPane());
						src = ((JDialog) src).getContentPane();
					}
					
					if(src instanceof JComponent){
						// findComponentAt returns the deepest component at the point; on null the
						// current source is kept.
						Object fa = ((JComponent)src).findComponentAt(p);
						if(fa != null) src = fa;
					}
					
					if(src instanceof JComponent){
						//map the hierarchy
						JComponent jc = (JComponent) src;
						if(output){
							Class cls = src.getClass();
							String indent = "";
							while(cls != Object.class){
								System.out.println(indent + cls.getName());
								cls = cls.getSuperclass();
								indent = indent + "\t";
							}
						}
						//first, see what the list value is (if it is a list)
						if(src instanceof JList && !speakTooltipsOnly){
							//get the selected item, if possible
							Object v = ((JList)src).getSelectedValue();
							// Only these four item types give text; any other value leaves text
							// null so later sources are tried.
							if(v instanceof String){
								text = ((String) v);
							}else if(v instanceof JLabel){
								text = ((JLabel) v).getText();
							}else if(v instanceof Nameable){
								text = ((Nameable) v).getName();
							}else if(v instanceof LocalizedString){
								text = ((LocalizedString) v).getLocalizedText();
							}else if(output && v != null){
								System.out.println("\t" + v.getClass().getName());
							}
							if(output) System.out.println("\tlist: \"" + text + "\"");
						}
						
						// An empty tooltip counts as none, which lets the name fallback run.
						if(text == null && jc.getToolTipText() != null && !jc.getToolTipText().equals("")){
							text = jc.getToolTipText();
							if(output) System.out.println("\ttooltip: \"" + text + "\"");
						}else if(text == null && !speakTooltipsOnly){
							text = jc.getName();
							if(output) System.out.println("\tname: \"" + text + "\"");
							//verify that the name is not the one without spaces and with a period
							if(text != null){
								// Example: "menu.file.open" is dropped, while "Open file." is kept
								// because it contains a space.
								boolean foundWhiteSpace = false;
								boolean foundPeriod = false;
								char ch;
								for(int index = 0; index < text.length(); index ++){
									ch = text.charAt(index);
									if(Character.isWhitespace(ch)) foundWhiteSpace = true;
									else if(ch == '.') foundPeriod = true;
								}
								
								//a dotted name without spaces looks like an identifier, not speakable text
								if(foundPeriod && !foundWhiteSpace) text = null;
							}
						}
						
						//next, check the accessible context
						AccessibleContext ac = jc.getAccessibleContext();
						if(text == null && ac != null && !speakTooltipsOnly){
							// The first selected child with a non-null accessible name wins; the
							// component's own accessible name is the fallback.
							AccessibleSelection selection = ac.getAccessibleSelection();
							if(selection != null){
								int count = selection.getAccessibleSelectionCount();
								for(int i = 0; i < count; i++){
									if(selection.getAccessibleSelection(i) == null) continue;
									AccessibleContext sc = selection.getAccessibleSelection(i).getAccessibleContext();
									if(sc != null){
										text = sc.getAccessibleName();
										if(text != null) break;
									}
								}
							}
							if(text == null) text = ac.getAccessibleName();
							if(output) System.out.println("\taccessible: \"" + text + "\"");
						}
						
						if(text == null && ac != null && !speakTooltipsOnly){
							text = ac.getAccessibleDescription();
							
							if(output) System.out.println("\taccessible description: \"" + text + "\"");
						}
						
					}
					
					//check for text components
					if(src instanceof JTextComponent && !speakTooltipsOnly){
						// Text component contents replace any text found above, even a tooltip.
						JTextComponent te = (JTextComponent) src;
						text = te.getText();
						if(output) System.out.println("\ttextcomponent: \"" + text + "\"");
					}
					
					//check for combo box butons
					if((text == null || text.length() == 0)
							 && src.getClass().getName().indexOf("ComboBoxButton") != -1 && !speakTooltipsOnly
							){
						
						try{
							// Found by reflection on the runtime class's declared methods; any
							// failure is swallowed and leaves text unchanged.
							Method m = src.getClass().getDeclaredMethod("getComboBox", null);
							Object comp = m.invoke(src, null);
							if(comp instanceof JComboBox){
								Object item = ((JComboBox) comp).getSelectedItem();
								if(item instanceof JLabel) text = ((JLabel) item).getText();
								else if(item instanceof String) text = (String) item;
							}
						}catch(Throwable t){}
						if(output) System.out.println("\tcomboboxbutton: \"" + text + "\"");
					}
					
					if(text == null && Debugger.isDebugging()){
						System.err.println("Couldn't read anything for " + src);
					}
					
					// Example: hovering the same label again when it reads "ok" instead of "OK" is
					// not spoken, but another component with the same text is.
					if(text != null && (lastTextSource == null || lastTextSource != src || !lastText.equalsIgnoreCase(text))){
						// Stored before HTML conversion, so later comparisons use the raw text.
						lastTextSource = src; lastText = text;
						if(text.indexOf("<html>") != -1) text = HTMLUtils.HTMLtoText(text);
						// Current speech stops even when the focus check below then blocks the new
						// text.
						TTS.stop();
						//only speak if the foremost window is focused
						if(WindowManager.isForemostFrameFocused()){
							TTS.setText(text); TTS.start();
						}
						
					}
					
					currentEvent = null;
				}
				
				try {
					// With the 500 ms timer, speech begins about 500 to 1000 ms after the last
					// event.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	
	};
	Thread talkingThread;
	
	private void startThread(){
		if(talkingThread == null) talkingThread = new Thread(talkingRunnable, "Talking Interface");
		// A Thread can be started only once, so an already running thread is left alone.
		if(talkingThread.isAlive()) return;
		talkingThread.start();
	}

	public void setRunning(boolean run)
	{
		// False makes the loop exit after its current sleep; dropping the reference means a later
		// true builds a fresh thread.
		this.run = run;
		if(run) startThread();
		else talkingThread = null;
	}

	public void eventDispatched(AWTEvent event) {
		lastEvent = System.currentTimeMillis();
		// Any non-mouse event delivered here throws ClassCastException.
		currentEvent = (MouseEvent) event;
	}
}
