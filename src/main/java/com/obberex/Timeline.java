package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Generic JComponent that displays a timeline and a index
 * pointer. This class is similar to the standard Java JSlider.
 * However it looks very different. It also contains no inherit
 * intelligence as to what its values represent. Thus, it is
 * up to the user to write back each value that is stored.
 * <br><br>
 * The <code>scale</code> property controls how much of the
 * preferred tick spacing is used when laying out the ticks.
 */

public class Timeline extends JComponent  implements SwingConstants {

	private static final long serialVersionUID = 144985126L;

	/**
	 * The total number of mintick intervals on this timeline, 
	 * from begin to end. A mintick interval is a totalTime 
	 * divided into 'i' intervals. For example, if the mintick 
	 * represents a frame, then the totalTicks represents a 
	 * totalFrames.
	 */
	private int totalTicks;
	
	
	/**
	 * The tick interval that this index is currently
	 * pointing to.
	 */
	public int index;
	
	/**
	 * The interval marks the end of a selection
	 */
	public int selectionMax=-1;

	/**
	 * The interval marks the start of a selection
	 */
	public int selectionMin=-1;
	
	/**
	 * @see #getInsets
	 */
	protected Insets insets = new Insets(2,5,2,5);
	
	/**
	 * major tick intervals (multiples of mintick) 
	 * to draw a long tick at.
	 */
	public int majorTickInterval;
	
	/**
	 * minor tick intervals (multiples of mintick) to print a line at.
	 */
	public int minorTickInterval;
	
	private int preferredTickSpacing;
	
	/**
	 * How much to scale the tick spacing by (between 0 and 1, inclusively)
	 */
	private float scale=0;
	
	private boolean selectable=true;
	
	/**
	 * The width of the index thumb.
	 */
	public int thumbWidth;
	
	/**
	 * The forground color of this timeline
	 */
	public Color frameColor = Color.gray;
	
	/**
	 * The highlightColor of this timeline
	 */
	public Color highlightColor = new Color(170,180,180);
	
	public Color selectionColor = MiscAWT.getHighlightColor();
	
	public Color[] cursorColor = new Color[5];
	
	TimelineTrack tracks[];
	TimelineThumb thumb;
	
	protected TimelineTrack currentTrack = null;

	public TimelineTrack defaultTrack;
	
	Vector changeListeners;
	
	int fps = 15;
	
	private JLabel timeIndicator;
		
	/**
	 * 
	 * @param totalTicks the total number of mintick intervals on this timeline.
	 */
	public Timeline(int tracks, int totalTicks, int minTicks, int majorTicks, int tickSpacing) {
		// The tracks array length fixes the row count; getTrackHeight, getTrackY and getTrack all
		// divide by it, so zero tracks would divide by zero.
		this.tracks = new TimelineTrack[tracks];
		 // These setters call calculateConstants before totalTicks and thumbWidth are set, so the
		 // cached spacing is only correct after the later setTotalTicks and first reshape.
		 setPreferredTickSpacing(tickSpacing);
		minorTickInterval = minTicks;
		majorTickInterval = majorTicks;
		setIndex(0);
		// double buffer everywhere except on Mac
		if (!System.getProperty("os.name").toLowerCase().contains("mac"))
			setDoubleBuffered(true);
		// Empty listeners enable mouse and motion events, so processMouseEvent and
		// processMouseMotionEvent receive them even when no outside listener is attached.
		addMouseListener(new MouseAdapter() {});
		addMouseMotionListener(new MouseMotionAdapter() {});
		
		// The arrow keys and shift+arrow keys share the dragging listener; the action command
		// picks the direction and the SHIFT modifier extends the selection.
		registerKeyboardAction(draggingListener, "next", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), WHEN_FOCUSED);
		registerKeyboardAction(draggingListener, "prev", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), WHEN_FOCUSED);

		registerKeyboardAction(draggingListener, "next", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(draggingListener, "prev", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		// Called after index is set so that calculateConstants can centre the scroll offset on
		// index 0.
		setTotalTicks(totalTicks);

		// The thumb width follows the look and feel's scroll bar width, with 12 pixels as the
		// fallback when the default is missing or not positive.
		thumbWidth = UIManager.getDefaults().getInt("ScrollBar.width");
		if (thumbWidth<=0) thumbWidth = 12;
		
		defaultTrack = TimelineTrack.createDefaultTrack();

		setThumb(TimelineThumb.createDefaultThumb());
		setPreferredSize(new Dimension(400,tracks*20));
		setMinimumSize(new Dimension(300,tracks*20));
		
		// drag-drop interface
		new DropTarget(this, new DropTargetListener() {
			
			public void dragEnter(DropTargetDragEvent dtde) {
			}
			
			public void dragExit(DropTargetEvent dte) {
				for(int i = 0; i<Timeline.this.tracks.length; i++)
					if (Timeline.this.tracks[i]!=null) {
						Timeline.this.tracks[i].dragExit(dte, Timeline.this);
					}
				repaint();
			}
			
			public void dragOver(DropTargetDragEvent dtde) {
				// Every drag is accepted here; the track under the pointer decides what a drop
				// means.
				dtde.acceptDrag(dtde.getDropAction());
				Point p = dtde.getLocation();
				SwingUtilities.convertPoint(SwingUtilities.getWindowAncestor(Timeline.this), p, Timeline.this);
				// Only the track under the pointer gets dragOver, with y made relative to that
				// track's top; every other track gets dragExit so it can clear any drag feedback.
				int track = getTrack(p);
				for(int i = 0; i<Timeline.this.tracks.length; i++) {
					if (Timeline.this.tracks[i]!=null) {
						Point localPoint = new Point(p);
						localPoint.translate(0, -getTrackY(i));
						if (i==track) {
							Timeline.this.tracks[i].dragOver(dtde, localPoint, Timeline.this);
						} else {
							Timeline.this.tracks[i].dragExit(dtde, Timeline.this);
						}
					}
				}
				repaint();
			}
			
			public void drop(DropTargetDropEvent dtde) {
				dtde.acceptDrop(dtde.getDropAction());
				Point p = dtde.getLocation();
				SwingUtilities.convertPoint(SwingUtilities.getWindowAncestor(Timeline.this), p, Timeline.this);
				int track = getTrack(p);
				for(int i = 0; i<Timeline.this.tracks.length; i++) {
					if (Timeline.this.tracks[i]!=null) {
						Point localPoint = new Point(p);
						localPoint.translate(0, -getTrackY(i));
						if (i==track) {
							Timeline.this.tracks[i].drop(dtde, localPoint, Timeline.this);
						}
					}
				}
				repaint();
			}
			
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}
		});

		addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				repaint();
			}

			public void focusGained(FocusEvent e) {
				repaint();
			}
		});

	}
	
	public void setSelectable(boolean b) {
		selectable = b;
	}
	
	/**
	 * @return the maximum time for this timeline
	 */
	public double getTotalTime() {
		return (double)getTotalTicks()/getTicksPerSecond();
	}

	public boolean isEnabled() {
		if (getTotalTicks()==-1) return false;
		return super.isEnabled();
	}
	
	public void removeChangeListener(ChangeListener c) {
		if (changeListeners==null) return;
		changeListeners.remove(c);
	}
	
	public void addChangeListener(ChangeListener c) {
		if (changeListeners==null) changeListeners = new Vector();
		changeListeners.add(c);
	}
	
	public void reshape(int x, int y, int width, int height) {
		super.reshape(x,y,width,height);
		calculateConstants();
	}
	
	
	/**
	 * Sets the index to a certain tick, so that the thumb
	 * will jump to the given tick on the timeline.
	 * @param i - the tick number to place the index thumb at.
	 */
	public void setIndex(int i) {
		// The second argument says whether the label and repaint must refresh; listeners are
		// notified separately, only when the clamped index really changes.
		setIndex(i, i!=index);
	}
	
	protected void setIndex(int i, boolean b) {
		int oldIndex = index;
		// Clamped to 0..totalTicks, so the last valid index equals totalTicks, not totalTicks-1.
		index = Math.max(0,Math.min(i, totalTicks));
		if (oldIndex!=index && changeListeners!=null) {
			for(int i2 = 0; i2<changeListeners.size(); i2++)
				((ChangeListener)changeListeners.elementAt(i2)).stateChanged(new ChangeEvent(this));
		}
		if (b) {
			if (timeIndicator!=null) {
				if (totalTicks==-1) {
					timeIndicator.setText("No frames exist.");
				} else {
					String s = formatTicks(index)+" / "+formatTicks(totalTicks);
					timeIndicator.setText(s);
				}
			}
			repaint();
		}
	}

	/**
	 * returns frames in this form: "SS:FF", or "M:SS:FF" once a
	 * minute is reached, where M is minutes, SS is seconds and
	 * FF is frames.
	 */
	public String formatTicks(int ticks) {
		// Example at 15 fps: 950 ticks gives 63 seconds and 1 minute, so "1:03:05"; 20 ticks gives
		// "01:05".
		int seconds = ticks/fps;
		int minutes = seconds/60;
		String secs;
		if (seconds<60) {
			secs = Integer.toString(seconds);
			while(secs.length()<2) secs = "0"+secs;
		} else {
			secs = Integer.toString(seconds-60*minutes);
			while(secs.length()<2) secs = "0"+secs;
			secs = Integer.toString(minutes)+":"+secs;
		}
		String s = Integer.toString(ticks-seconds*fps);
		while(s.length()<2) s = "0"+s;
		return secs+":"+s;
	}

	/**
	 * Sets a label to use as the time indicator. When the time 
	 * indicator is specfied, then this Timeline will automatically
	 * update the indicator w/ the time.
	 */
	public void setTimeIndicator(JLabel lbl) {
		timeIndicator = lbl;
		setIndex(index, true);
	}

	
	public void processMouseMotionEvent(MouseEvent e) {
		processMouseEvent(e, false);
	}
	
	public void processMouseEvent(MouseEvent e) {
		processMouseEvent(e, true);
	}
	
	private int pressedIndex = -1;
	private boolean mouseDown;
	
	private Point lastPoint = null;
	private ActionListener draggingListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// One listener serves the keys, the auto-scroll timer and direct calls with null; a
			// null event or command means the mouse is dragging or was released.
			int i;
			if (lastPoint!=null) {
				i = getTick(lastPoint);
			} else i = getIndex();
			i = Math.min(i,getTotalTicks());
			int index = i;
			if (e!=null&&e.getActionCommand()!=null) {
				if (e.getActionCommand().equals("next"))
					index = Math.min(getTotalTicks(), getIndex()+1);
				else if (e.getActionCommand().equals("prev"))
					index = Math.max(0, getIndex()-1);
				else index = getIndex();
				// While a selection exists, keyboard moves without SHIFT stay inside it.
				if (selectable && selectionMin!=-1&&selectionMax!=-1 && (e.getModifiers()&KeyEvent.SHIFT_MASK)==0) {
					index = Math.max(selectionMin, index);
					index = Math.min(selectionMax, index);
				}
				// With SHIFT the selection grows to include the new index; an unset end first
				// takes the index itself.
				if ((e.getModifiers()&KeyEvent.SHIFT_MASK)>0 && selectable) {
						if (selectionMin==-1) 
							setSelectionMin(index);
						if (selectionMax==-1) 
							setSelectionMax(index);
						setSelectionMin(Math.min(selectionMin, index ));
						setSelectionMax(Math.max(selectionMax, index ));
				}
			} else if (pressedIndex==-1 && selectable) {
				// A press inside an existing selection left pressedIndex at -1, so a drag then
				// keeps the index within that selection.
				index = Math.max(selectionMin, i);
				index = Math.min(selectionMax, index);
			} else if (selectable) {
				index = i;
				// Releasing or dragging back onto the pressed tick clears the selection; otherwise
				// the selection spans the pressed and current ticks in either order.
				if (index!=pressedIndex) {
					setSelectionMin(Math.min(pressedIndex, index));
					setSelectionMax(Math.max(pressedIndex, index));
				} else {
					setSelectionMin(-1);
					setSelectionMax(-1);
				}
			}
			setIndex(index);
		}
	};
	
	public boolean isValueAdjusting() {
		// A counter rather than a flag, so nested begin and end calls balance; each press must be
		// matched by one release.
		return adjusting>0;
	}
	
	private int adjusting = 0;
	public void setValueIsAdjusting(boolean b) {
		if (b) adjusting++;
		else adjusting--;
	}

	public boolean hasSelection() {
		int a = getSelectionMin();
		int b = getSelectionMax();
		// A max equal to min reads as -1, so a zero-width selection counts as none.
		return a!=-1 && b!=-1 && a!=-2;
	}
	
	/**
	 * Repeats the last drag point every 200 ms so the selection keeps updating while the mouse is
	 * held still.
	 */
	private Timer draggingTimer = new Timer(200, draggingListener);
	int clickedTrack;
	
	/**
	 * Handles a mouse event: the track under the mouse gets it first,
	 * and if that track doesn't consume it, the index and selection
	 * are updated.
	 */
	public void processMouseEvent(MouseEvent e, boolean callSuper) {
		int trackIndex = getTrack(e.getPoint());
		// Points above or below the tracks are clamped to the first or last track.
		trackIndex = Math.min(trackIndex, tracks.length-1);
		trackIndex = Math.max(0,trackIndex);
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			clickedTrack = trackIndex;
		} 
		
		// The track pressed keeps receiving events during a drag, unless it has no focus and the
		// pointer has moved onto another track.
		currentTrack = tracks[clickedTrack];
		if (clickedTrack!=trackIndex) {
			if (currentTrack==null || !currentTrack.hasFocus()) {
				currentTrack = tracks[trackIndex];
			}
		}

		if (e.getID()==MouseEvent.MOUSE_PRESSED) {
			requestFocus();
		} else if (e.getID()==MouseEvent.MOUSE_RELEASED) 
			draggingTimer.stop();
		
		// A track that consumes the event stops all index and selection handling below.
		boolean processed = currentTrack!=null && currentTrack.processMouseEvent(e, this);
		
		if (!processed) {
		
				if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
					
					lastPoint = e.getPoint();
					
					if (!draggingTimer.isRunning())
						draggingTimer.start();
					draggingListener.actionPerformed(null);
					
				} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
					
					mouseDown = false;
					setValueIsAdjusting(false);
					draggingTimer.stop();
					lastPoint = e.getPoint();
					draggingListener.actionPerformed(null);
					pressedIndex = -1;
					
				} else if (e.getID()==MouseEvent.MOUSE_PRESSED) {
				
					mouseDown = true;
					setValueIsAdjusting(true);
					setIndex(getTick(e.getPoint()));
					// A press inside the current selection keeps it for dragging the index; a
					// press outside clears it and starts a new one from that tick.
					if (selectionMin!=-1 && selectionMax!=-1 && selectable) {
						if (selectionMin<=index && index<=selectionMax) {
							pressedIndex = -1;
						} else {
							setSelectionMin(-1);
							setSelectionMax(-1);
							pressedIndex = index;
						}
					} else {
						pressedIndex = index;
					}
				}
	}
	
		if (callSuper) {
			super.processMouseEvent(e);
		}
		repaint();
	}
	
	private Point p1 = new Point();
	private Point p2 = new Point();
	private Rectangle r = new Rectangle();
	
	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		int totalTicks = this.totalTicks;
		boolean enabled = isEnabled();
		if (enabled) {
			g.setComposite( AlphaComposite.SrcOver );
			// A zero total would leave the tick range empty, so at least one tick is laid out; a
			// disabled timeline is dimmed by alpha 0.6 and drawn with a single tick.
			if (totalTicks==0) totalTicks = 1;
		} else {
			g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.6f));
			totalTicks = 1;
		}
		
		Insets insets = this.getInsets();
		Dimension size = getSize();
		
		int top = insets.top;
		int bottom = size.height-1-insets.bottom;
		
		super.paint(g);
		
		int trackHeight = getTrackHeight();
		
		// The 3 pixels here match the offset used by getTrackY and getTrack.
		int bottomOfTracks = top+3+tracks.length*trackHeight;
		
		// paint the cursor tracks
		getTickPosition(0, p1);
		getTickPosition(totalTicks,p2);
		r.setBounds(p1.x, top, p2.x-p1.x, bottom-top);
		for(int i = 0; i<tracks.length; i++) {
			r.y = trackHeight*i+3+top;
			r.height = trackHeight;
			// A missing track, or one whose paint returns false, is painted by the default track
			// instead.
			if (tracks[i]==null || !tracks[i].paint(g, this, r.x, r.y, r.width, r.height, i))
				defaultTrack.paint(g, this, r.x, r.y, r.width, r.height, i);
		}

		g.setColor ( frameColor );
		Color frameHighlight = frameColor.brighter().brighter();
		
		// draw top bounds
		g.drawLine( p1.x, top, p1.x, top+3);// left hand side
		g.drawLine( p2.x, top, p2.x, top+3);// right hand side
		
		// draw bottom bounds
		g.drawLine( p1.x, bottom-1, p1.x, bottom-4 );
		g.drawLine( p2.x, bottom-1, p2.x, bottom-4);
		
		// draw ticks
		for(int i = 1; i<totalTicks-1; i++) {
			
			// draw major tick
			if (i%majorTickInterval==0) {
				getTickPosition(i,p1);
				g.setColor (frameColor);
				g.drawLine(p1.x, top-1, p1.x, top+2);
				g.drawLine(p1.x, bottomOfTracks+1, p1.x, bottomOfTracks+4);
				g.setColor (frameHighlight);
				
				g.drawLine(p1.x+1, top-1, p1.x+1, top+2);
				g.drawLine(p1.x+1, bottomOfTracks+1, p1.x+1, bottomOfTracks+4);
				
				g.drawLine(p1.x-1, top-1, p1.x-1, top+2);
				g.drawLine(p1.x-1, bottomOfTracks+1, p1.x-1, bottomOfTracks+4);
				
			// draw minor tick
			} else if (i%minorTickInterval==0) {
				getTickPosition(i, p2);
				g.setColor (frameColor);
				g.drawLine(p2.x, top, p2.x, top+2);
				g.drawLine(p2.x, bottomOfTracks+1, p2.x, bottomOfTracks+3);
				g.setColor (frameHighlight);
				
				g.drawLine(p2.x+1, top, p2.x+1, top+2);
				g.drawLine(p2.x+1, bottomOfTracks+1, p2.x+1, bottomOfTracks+3);
				
				g.drawLine(p2.x-1, top, p2.x-1, top+2);
				g.drawLine(p2.x-1, bottomOfTracks+1, p2.x-1, bottomOfTracks+3);
			}
		}
		if (selectionMin!=-1&&selectionMax!=-1&&selectable) {
			getTickPosition(selectionMin,p1);
			getTickPosition(selectionMax, p2);
			r.x = p1.x;
			r.width = p2.x - p1.x;
			g.setColor( selectionColor );
			g.fillRect(r.x, top+3, r.width, bottomOfTracks-top-3);
		}
		
		// Uses the field, not the local, so no thumb is drawn for zero or -1 ticks.
		if (this.totalTicks>0) {
		// draw thumb
			getTickPosition(index,p1);
			thumb.paint(g, this, hasFocus(), mouseDown, p1.x-thumbWidth/2, top+1, thumbWidth, bottom-3);
		}
	}
	
	public int getTrackHeight() {
		// The 6 pixels are the 3-pixel margins above and below the track area.
		return (getSize().height-1 - insets.bottom - insets.top-6)/tracks.length;
	}
	
	Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public Cursor getCursor() {
		if (currentTrack==null) 
			return defaultCursor;
		Cursor c = currentTrack.getCursor();
		if (c==null) return defaultCursor;
		return c;
	}
	
	/** Sets the selection's max tick to <code>i</code>.
	 * @param i - the selection max 
	 * @return - whether the selection was successfully set, which depends
	 * on whether selections have been disabled.
	 */
	public boolean setSelectionMax(int i) {
		if (!selectable) return false;
		selectionMax = i;
		repaint();
		return true;
	}
	
	/** Sets the selection's min tick to <code>i</code>.
	 * @param i - the selection min 
	 * @return - whether the selection was successfully set, which depends
	 * on whether selections have been disabled.
	 */
	public boolean setSelectionMin(int i) {
		if (!selectable) return false;
		selectionMin = i;
		repaint();
		return true;
	}
	
	/**
	 * Returns the right edge of the selected interval. Note that
	 * this method returns -1 if the selection is disabled,
	 * or if the min and max are the same.
	 * @return the max of the selection
	 */
	public int getSelectionMax() {
		if (!selectable) return -1;
		// Equal ends read as no selection, consistent with hasSelection.
		if (selectionMax==selectionMin) return -1;
		return selectionMax;
	}
	
	/**
	 * Returns the left edge of the selected interval.
	 * Returns -1 if selection has been disabled.
	 * @return the min of the selection
	 */
	public int getSelectionMin() {
		if (!selectable) return -1;
		return selectionMin;
	}

	/**
	 * Sets the index pointer on the timeline exactly to the
	 * time specified. If the time is outside the range, then
	 * the index will be restricted to the range.
	 */
	public void setTime(double t) {
		// Rounds to the nearest tick; at 15 fps, 1.04 s gives 16.1 and index 16. setIndex clamps
		// out-of-range times.
		setIndex( (int)( (t*fps+0.5) ) );
	}

	
	/**
	 * @return the time where the current index thumb is.
	 */
	public double getTime() {
		return (double)index/fps;
	}
	
		
	/**
	 * @return the current location of the index thumb
	 */
	public int getIndex() {
		return index;
	}
		Dimension preferredBounds = new Dimension();

	/** The current pixel spacing between ticks, somewhere between
	 * the available spacing and the preferred spacing. */
	float cachedTickSpacing=1;
	int cachedOffset=1;
	
	/**
	 * Recomputes tick spacing and horizontal scroll offset after any size, insets, tick count,
	 * rate, spacing or scale change.
	 */
	private void calculateConstants() {
		preferredBounds.width = preferredTickSpacing*(totalTicks-1)+insets.left+thumbWidth+insets.right;
		preferredBounds.height = 20+insets.top+insets.bottom;
		
		float width = getWidth()-1;
		
		if (totalTicks<2) {
			cachedTickSpacing = width-insets.left-thumbWidth-insets.right;
		}else {
			// a is the spacing that fits the width, capped at the preferred spacing; scale blends
			// from a (0) to the preferred spacing (1). Example: 500 available pixels, 101 ticks,
			// preferred 10, scale 0.5 gives a=5 and c=7.5.
			float a = Math.min( ((width-insets.left-thumbWidth-insets.right)/(totalTicks-1)), preferredTickSpacing);
			float b = (float)preferredTickSpacing;
			float c = a + scale*(b-a);
			
			// d is a lower bound so the ticks always fill the available width.
			float d = (width-thumbWidth-insets.left-insets.right)/totalTicks;
			
			cachedTickSpacing = Math.max(c,d);
		}
		int totalTicks = this.totalTicks;
		if (totalTicks<1) totalTicks = 1;
		// The offset scrolls so the index sits near the middle, then is clamped to 0..offset_MAX
		// so neither end scrolls past the edge.
		cachedOffset = (int) (cachedTickSpacing*index-width/2+0.5f);
		cachedOffset = Math.max(0, cachedOffset);
		int offset_MAX = (int) (cachedTickSpacing*totalTicks+insets.left+thumbWidth+insets.right-width+0.5f);
		cachedOffset = Math.min(offset_MAX,cachedOffset);
		// Refreshes the label and repaint after layout changes.
		setIndex(index, true);
	}
	
	/**
	 * Specifies how many pixels to pad around the edges
	 * of the timeline.
	 * @return Returns the insets of this Timeline.
	 */
	public Insets getInsets() {
		return insets;
	}
	
	/**
	 * Returns the time-selected range.
	 * @return in the ordered pair form: {min,max}.
	 * @see #getSelectionMax
	 * @see #getSelectionMin
	 */
	public double[] getTimeSelectionInterval() {
		double[] interval = new double[2];
		interval[0] = (double)selectionMin/fps;
		interval[1] = (double)selectionMax/fps;
		return interval;
	}
	
	/**
	 * Sets the insets of this Timeline.
	 */
	public void setInsets(Insets i) {
		insets.left = i.left;
		insets.right = i.right;
		insets.top = i.top;
		insets.bottom = i.bottom;
		calculateConstants();
	}

	
	/**
	 * 
	 * @return the total number of mintick intervals on this timeline
	 */
	public int getTotalTicks() {
		return totalTicks;
	}
	
	

	/**
	 * 
	 * @param i the total number of mintick intervals on this timeline
	 */
	public void setTotalTicks(int i) {
		if (totalTicks == i) return;
		this.totalTicks = i;
		calculateConstants();
		// A timeline without ticks cannot take focus from a click.
		this.setRequestFocusEnabled(i > 0);
		
	}
	
	public int getTrackY(int track) {
		// Splits the height minus 6 margin pixels evenly among tracks; getTrack is its inverse and
		// can return out-of-range values for points outside the track area.
		return (getHeight()-6)*track/tracks.length+3;
	}
	
	public int getTrackCount() {
		return tracks.length;
	}
	
	public int getTrack(Point p) {
		return (p.y-3)*tracks.length/(getHeight()-6);
	}
	
	/**
	 * Accepts a coordinate and converts this to 
	 * time.
	 * @return the time point described by the -x- position
	 * of the point <code>p</code>. Note that the -y- of the point
	 * is not relevant.
	 */
	public double getTime(Point p) {
		int index = getTick(p);
		return (double)index/fps;
	}
	
	/**
	 * Accepts a point of interest, usually the mouse pointer's location inside
	 * this timeline, and returns which tick number on the timeline is being pointed
	 * to.
	 * @return which tick is being pointed at
	 */
	public int getTick(Point p) {
		double x = p.x;
		float tickSpacing = cachedTickSpacing;
		x += cachedOffset;
		// Inverse of getTickPosition: removes scroll offset, left inset and half the thumb, then
		// rounds to the nearest tick and clamps to 0..totalTicks.
		x = (x-insets.left-thumbWidth/2)/(tickSpacing);
		int i = (int)(x+0.5);
		i = Math.max(0, i);
		i = Math.min(totalTicks,i);
		return i;
	}
	
	/**
	 * 
	 * @return the middle position of where the tick with number <code>tick</code>
	 * is painted
	 * @see #getTick
	 * @see #getTime(Point)
	 */
	public Point getTickPosition(int tick, Point p) {
		if (p==null) p = new Point();
		double y = 15;
		double x = 0;
		// Clamped afterwards so a position is never drawn outside the insets, even for ticks
		// scrolled out of view.
		x = insets.left + thumbWidth/2+cachedTickSpacing*tick-cachedOffset;
		// The y scales 15 pixels of the preferred 20-pixel height to the real height.
		y = y*getHeight()/preferredBounds.height;
		p.x = (int)(x+0.5);
		p.y = (int) (y+0.5);
		p.x = Math.max(insets.left, p.x);
		p.x = Math.min(getWidth()-insets.right-thumbWidth/2, p.x);
		return p;
	}
	
	/**
	 * Returns the pixel space between ticks.
	 */
	public float getTickSpacing() {
		return cachedTickSpacing;
	}
	public int getMajorTickSpacing() {
		return majorTickInterval;
	}
	
	public void setTicksPerSecond(int i) {
		if (i==fps) return;
		fps = i;
		calculateConstants();
	}
	
	public int getTicksPerSecond() {
		return fps;
	}

	/**
	 * Returns the ideal spacing that *would* be used if there
	 * was plenty of room.
	 */
	public int getPreferredTickSpacing() {
		return preferredTickSpacing;
	}

	public TimelineTrack getTrack(int trackIndex) {
		// Creates and stores a default track on first access, so this never returns null for a
		// valid index.
		if (tracks[trackIndex]==null) {
			tracks[trackIndex] = TimelineTrack.createDefaultTrack();
		}
		return tracks[trackIndex];
	}

	public int getTrackIndex(TimelineTrack t) {
		for(int i = 0; i<tracks.length; i++) {
			if (tracks[i]==t) return i;
		}
		return -1;
	}
	
	/**
	 * Sets the ideal spacing, this is the value that is used
	 * when there's plenty of room in this timeline.
	 */
	public void setPreferredTickSpacing(int i) {
		preferredTickSpacing = i;
		calculateConstants();
	}
	
	/**
	 * Returns what proportion of the preferred tick spacing is 
	 * achieved. This value is between 0 and 1 inclusive
	 * and has a default value of 0.
	 * @return Returns the scale.
	 */
	public float getScale() {
		return scale;
	}
	
	public void setTrack(int index, TimelineTrack t) {
		tracks[index] = t;
		repaint();
	}
	
	/**
	 * Sets what proportion of the preferred tick spacing is
	 * achieved. This value must be between 0 and 1 inclusive
	 * and has a default value of 0.
	 * @param s The scale to set.
	 */
	public void setScale(float s) {
		scale = s;
		calculateConstants();
	}

	public TimelineThumb getThumb() {
		return thumb;
	}
	
	public void setThumb(TimelineThumb t) {
		thumb = t;
		repaint();
	}
}
