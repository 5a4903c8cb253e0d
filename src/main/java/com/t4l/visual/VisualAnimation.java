/*
 * Wraps an animated GIF as one drawable member whose frames are VisualImage children, each with
 * its own delay in milliseconds. The constructors that start from a file or from parsed XML decode
 * the GIF through extractGIFImages, which fills members, delays, the full size and the loop count.
 * For playback, start hands an AnimatorThread to the background scheduler at threaddelay
 * intervals. Each tick adds up time until the current frame's delay is reached, then repaints and
 * advances ctr, which paintMember reads to choose the frame. stop and pause unschedule it, and
 * only stop rewinds. outputXML embeds the original GIF as a resource so that loading can decode it
 * again.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.WeaklyReferencedRunnable;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** Wrapper for VisualImages created from animated GIFs.
 */
@SuppressWarnings("serial")
public class VisualAnimation extends VisualMember implements Animation, Serializable {

	/**
	 * Sentinel value for loops meaning play without end. extractGIFImages maps a GIF loop count of
	 * 0 to it, and the animator never stops on loop count while loops holds it.
	 */
	public static final int LOOP_FOREVER = -45;

	/**
	 * Written first by writeObject; readObject reads it and discards it.
	 */
	private static final float version = 1.0f;

	/**
	 * Frames in play order. extractGIFImages fills it with VisualImage objects, but start, stop,
	 * pause and setRepaintable also pass their call on to any VisualAnimation found here.
	 */
	Vector members;
	/**
	 * Per-frame delay in milliseconds, indexed in parallel with members; e.g. a GIF delay of 7
	 * hundredths of a second becomes 70.
	 */
	int [] delays;

	/**
	 * Stream order is version, superclass data, members, delays, width, height, file, modification
	 * time, loops; readObject must read in exactly this order, so a new field means changing both.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeFloat(version);
		super.writeObjectData(out);
		out.writeObject(members);
		out.writeObject(delays);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		out.writeObject(originalFile);
		out.writeLong(originalFileModificationTime);
		out.writeInt(loops);
	}
	/**
	 * Field initializers do not run during deserialization, so the transient fields come back as
	 * false, null and 0; start and stop recreate a null runnable, and start resets a threaddelay
	 * of 0 to 50.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.readFloat();
		super.readObjectData(in);
		members = (Vector) in.readObject();
		delays = (int[]) in.readObject();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		originalFile = (File) in.readObject();
		originalFileModificationTime = in.readLong();
		loops = in.readInt();
	}

	transient boolean running = true;
	/**
	 * The number of times to play the animation
	 */
	int loops = 1;	// when this is set to VisualAnimation.LOOP_FOREVER, we ignore it.
	/**
	 * Taken from the GIF's logical size and used for the initial bounds.
	 */
	private int imageWidth;	// the width of the full animation
	private int imageHeight;	// the height of the full animation

	transient Thread animator;
	/**
	 * The animation is passed in, and run receives it as its argument on each tick.
	 */
	transient AnimatorThread runnable = new AnimatorThread(this);
	File originalFile;//	 the original animation file
	long originalFileModificationTime; // the last time the original file was modified.

	/**
	 * Target the animator repaints; while null, start schedules nothing and each tick returns at
	 * once.
	 */
	Repaintable frame;

	transient int ctr = 0;	// which frame we're currently animating
	/**
	 * Milliseconds counted since the current frame was shown, increased by threaddelay on each
	 * tick.
	 */
	transient int threadctr = 0;	// what the threads use for time incrementing
	transient int finishedLoops = 0;  // how many times we've animated through the loop now
	transient int threaddelay = 50;  // starting delay, in ms
	public static final String IMAGE_BOUNDS_KEY = "bounds";
	public static final String CROPPING_BOUNDS_KEY = "cropping bounds";

	public VisualAnimation() {
		members = new Vector();
	}
	/**
	 * Animate a GIF file using an array of VisualImages
	 * @param frame The repaintable object that holds this animation
	 * @param file the GIF
	 */
	public VisualAnimation(Repaintable frame, File file,Cancellable cancellable) {
		this.frame = frame;
		originalFile = file;
		// Recorded so that outputXML can later tell whether the file has changed since it was
		// decoded.
		originalFileModificationTime = file.lastModified();
		extractGIFImages(file, cancellable);
		save();
		// Bounds are set only after extraction, because imageWidth and imageHeight are known only
		// then.
		setBounds(new Rectangle2D.Float(0,0,imageWidth,imageHeight));
	}

	public File [] getAudioFiles(){
		return new File[0];
	}

	/**
	 * Creates a deep copy of the visual animation
	 * @param v the animation to copy
	 */
	public VisualAnimation(VisualAnimation v) {
		frame = v.getRepaintable();
		// assign shares the source's member vector, so a new vector of cloned frames replaces it
		// below; without this, both copies would hold the same frames.
		assign(v);
		VisualMember [] temp = v.getMembers();
		members = new Vector();
		for (int i=0;i<temp.length;i++)
			members.add(temp[i].cloneNode());
	}

	public VisualAnimation(StaxDocumentReader docReader,DocumentNodeParseContext context, Cancellable cancellable){
		if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(docReader,context);
		// Properties must be loaded before the "animation" URL can be read below.
		loadNoChildren(docReader, context, null);
		
		// Last thing we'll do is upload the animation.  The properties
		// must all be loaded in first!
		URL url = (URL)getValue("animation");
		// Only a file: URL can be decoded; any other URL ends in the exception below.
		if (url.toString().startsWith("file:"))
		{
			File file = MiscFile.getFile(url);
			originalFile = file;
			originalFileModificationTime = file.lastModified();
			extractGIFImages(file,cancellable);
			save();
			if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
			save();
			if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
		}
		else
			throw new RuntimeException(
				"I couldn't read an image file.  "
				+ "It's possible that the machine this file was written on supports "
				+ "file formats that this machine doesn't support.  See the help files "
				+ "for more details.");
	}
	/**
	 * The original GIF is embedded only if it still exists and has not changed since it was
	 * recorded. For example, if 1000 was recorded and the file now reads 1200, nothing is
	 * embedded, resourceName stays null and the text "null" is written.
	 */
	@Override
	public void outputXML(XMLStreamWriter writer,ResourceManager rm) throws XMLStreamException {
		String resourceName=null; // the name of the file in the compressed file
		if (originalFile!=null && originalFile.exists() &&
				originalFile.lastModified()<=originalFileModificationTime) {
			final File theFile = originalFile;
			resourceName = rm.addUniqueResource(theFile.getName(), new ResourceWriter(){
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(theFile, out,false,null);
				}
				public boolean isComparable() {
					return true;
				}
			});
		}
		writer.writeStartElement("property");
		writer.writeAttribute("key", "animation");
		writer.writeAttribute("type", "resource");
		writer.writeCharacters(String.valueOf(resourceName));
		writer.writeEndElement();
		// Clears the URL before the superclass writes the remaining properties, so they see no
		// animation value.
		setValue("animation", null);
		super.outputXML(writer, rm);
	}

	public VisualAnimation(XMLTag tag, Map<String,URL> resources, Cancellable cancellable){
		if (cancellable!=null && cancellable.isCancelled())
			throw new UserCancelledException();
		// Same decoding path as the StAX constructor, but the properties come from an XMLTag and a
		// resource map.
		loadKeys(tag,resources);

		// Last thing we'll do is upload the animation.  The properties
		// must all be loaded in first!
		URL url = (URL)getValue("animation");
		if (url.toString().startsWith("file:"))
		{
			File file = MiscFile.getFile(url);
			originalFile = file;
			originalFileModificationTime = file.lastModified();
			extractGIFImages(file,cancellable);
			save();
			if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
			save();
			if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
		}
		else
			throw new RuntimeException(
				"I couldn't read an image file.  "
				+ "It's possible that the machine this file was written on supports "
				+ "file formats that this machine doesn't support.  See the help files "
				+ "for more details.");
	}
	/**
	 * Line-based variant of the XML output above, with the same rule for embedding the file.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		String resourceName=null; // the name of the file in the compressed file
		if (originalFile!=null && originalFile.exists() &&
				originalFile.lastModified()<=originalFileModificationTime) {
			final File theFile = originalFile;
			resourceName = rm.addUniqueResource(theFile.getName(), new ResourceWriter(){
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(theFile, out,false,null);
				}
				public boolean isComparable() {
					return true;
				}
			});
		}
		out.println(offset + "<key>animation</key>\n"
				+ offset + "<resource>" + resourceName + "</resource>");
		setValue("animation",null);
		super.outputXML(out, offset, rm);
	}

	/**
	 * Copies the frames into a new array. A member that is not a VisualMember makes this throw.
	 */
	public VisualMember[] getMembers() { return (VisualMember[])members.toArray(new VisualMember[members.size()]); }
	public VisualMember getMemberAt(int i) { return (VisualMember)members.get(i); }
	public File getFile(){ return originalFile; }
	public Repaintable getRepaintable() { return frame; }
	public void setUntransformedBounds(Rectangle2D newBounds) {
		// Every frame gets the same bounds; the cast assumes each member is a VisualImage.
		for (int i=0;i<members.size();i++)
			((VisualImage)members.get(i)).setBounds(newBounds);
	}

	/**Forces the image to write its bits to disk.*/
	public void save(){
		// Only VisualImage members are saved; other members are skipped.
		for (int i=0;i<members.size();i++)
			if (members.get(i) instanceof VisualImage)
				((VisualImage)members.get(i)).save();
	}

	@Override
	public void assign(Object obj){
		// Shared member state is copied first; the animation fields follow only when obj is also a
		// VisualAnimation. The members vector and delays array are shared, not copied.
		super.assignMember((VisualMember) obj,false);
		if (obj instanceof VisualAnimation){
			VisualAnimation other = (VisualAnimation)obj;
			originalFile = other.originalFile;
			originalFileModificationTime = other.originalFileModificationTime;
			members = other.members;
			imageWidth = other.imageWidth;
			imageHeight = other.imageHeight;
			delays = other.delays;
			loops = other.loops;
		}
	}
	public Shape getUntransformedOutline(boolean includeStroke){
		// The outline is the first frame's bounds; with no frames it is null.
		if (members == null || !(members.size() >= 1) || members.get(0) == null){
			return null;
		}
		return ((VisualMember)members.get(0)).getBounds();
	}
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest){
		// A new path keeps its default winding rule, while a reused one is cleared and set to
		// even-odd.
		if (dest==null)
			dest = new GeneralPath();
		else{
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(getUntransformedOutline(false),true);
		return dest;
	}

	public boolean isRenderingConstant(){ return false; }
	/**
	 * The float parameter is not the frame index; ctr, which the animator advances, picks the
	 * frame. ctr wraps to 0 if it is past the end, for example after frames were removed.
	 */
	public void paintMember(float frame,Graphics2D g){
		// the underlying image caches itself
		if (ctr>=members.size()) ctr=0;
		VisualMember m = (VisualMember)members.get(ctr);
		// Cache state is preserved: a frame that was cached before painting is cached again
		// afterwards.
		boolean wasCached = m.isCached();
		AffineTransform t = g.getTransform();
		// Above a 2.5× zoom, previewHints replace the rendering hints.
		if (t.getScaleX() > 2.5)
             g.setRenderingHints(previewHints);
		m.paintMember(frame,g);
		if (wasCached)
			m.cache();
	}

	public void doCache(){
		// Caches every frame before the wrapper itself; the cast assumes each member is a
		// VisualImage.
		if (members!=null)
			for (int i=0;i<members.size();i++)
				((VisualImage)members.get(i)).cache();
		super.doCache();
	}

	public Cacheable.CacheState getCacheState(){
		// Combines the wrapper's own cache state with that of all its frames.
		return super.getCacheState().combine(CacheableCommons.getCacheState(members.toArray()));
	}

	public void translateMember(double dx,double dy){
		Rectangle2D bounds = getBounds();
		// Moves the rectangle that getBounds returns, keeping its size; e.g. (10,20,100,50) moved
		// by (5,-5) becomes (15,15,100,50).
		bounds.setFrame(bounds.getX()+dx,bounds.getY()+dy,bounds.getWidth(),bounds.getHeight());
	}

	public DocumentNode cloneNode(){ return new VisualAnimation(this); }

	public String getXMLObjectType() { return "animation"; }

	public void addMember(VisualMember m){ members.add(m); }
	public void addMember(int pos,VisualMember m){ members.add(pos,m); }
	public void clear(){ members.clear(); }
	
	/**
	 * A missing file is rethrown as an unchecked exception.
	 */
	public void extractGIFImages(File f,Cancellable cancellable){
		try{
			extractGIFImages(new FileInputStream(f),cancellable);
		}
		catch(FileNotFoundException e){
			throw new RuntimeException(e);
		}
	}
	
	public void extractGIFImages(InputStream in, Cancellable cancellable){
		imageWidth = 0;
		imageHeight = 0;
		int lastDisposalMode = -100;
		try{
			// Any exception while decoding is caught below and printed, leaving whatever frames
			// were built up to that point.
			Gif gif = new Gif(in);
			gif.getGifColorTable();
			loops = gif.getLoopCount();
			// A GIF loop count of 0 means playing without end.
			if (loops == 0)
				loops = VisualAnimation.LOOP_FOREVER;
			Dimension d = gif.getSize();
			imageWidth = d.width;
			imageHeight = d.height;
			int count = gif.getFrameCount();
			members = new Vector();
			delays = new int[count];
			BufferedImage lastFrame = null;
			for (int i=0;i<count;i++){
				if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
				// Converts GIF delay units, which are hundredths of a second, to milliseconds.
				delays[i] = gif.getFrameAt(i).getDelay()*10;
				// Each frame is rendered onto the previous rendered frame, so partial GIF frames
				// build up into full images.
				BufferedImage bi = gif.renderFrame(i,lastFrame,false);
				VisualImage vi = null;
				vi = new VisualImage(bi);
				members.add(vi);
				lastFrame = bi;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		uncache();
		// The cancellation thrown inside the loop above falls into the catch-all if it is an
		// Exception, so this check is what lets it reach the caller.
		if (cancellable!=null && cancellable.isCancelled()) throw new UserCancelledException();
	}
	long lastCall = 0;
	/**
	 * Tick logic with threaddelay 50 and a 120 ms frame: threadctr goes 0, 50, 100, 150, and at
	 * 150 the frame advances and the counter resets, so the frame shows for four ticks, 200 ms.
	 */
	static class AnimatorThread extends WeaklyReferencedRunnable<VisualAnimation> {
		AnimatorThread(VisualAnimation anim){
			super(anim);
		}
		public void run(VisualAnimation anim) {
				if (anim.frame==null)
					return;
	            if (anim.threadctr >= anim.delays[anim.ctr]) {
	            	// While the member is hidden the counter still resets but the frame does not
	            	// advance, so a hidden animation holds its current frame.
	            	if (anim.isVisible()){
		                anim.frame.repaint(anim);
		                anim.ctr++;
		                if (anim.ctr>=anim.members.size()){
		                	anim.ctr = 0;
		                	anim.finishedLoops++;
		                }
		                // Checked after each advance. With loops 2, the second wrap to frame 0
		                // stops playback, and stop also rewinds ctr.
		                if (anim.loops != LOOP_FOREVER && anim.loops == anim.finishedLoops)
		                	anim.stop();
		                
	            	}
	                anim.threadctr = 0;
	            } else {
	                  anim.threadctr+=anim.threaddelay;
	            }
		}
	}
	public Object getFrame(int index) { return members.get(index); }
	public boolean isFrameAlphaEnabled(int frame) { return true; }
	public int getFrameCount() { return members.size(); }
	
	public int getAudioTrackCount() { return 0; }
	public AudioTrack getAudioTrack(int index) { return null; }
	public BufferedImage getBufferedImage(int frameIndex) {
		if (members.get(frameIndex) instanceof VisualImage)
			return ((VisualImage)members.get(frameIndex)).getBufferedImage();
		else {
			// A frame that is not a VisualImage is painted into an ARGB image from
			// ImageUtilities.checkoutImage, sized to the whole animation.
			BufferedImage b = ImageUtilities.checkoutImage(
				getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = b.createGraphics();
			((VisualMember)members.get(frameIndex)).paintMember(0f,g);
			g.dispose();
			return b;
		}
	}

	public void doUncache(){
		super.doUncache();
		if (members!=null)
			for (int index=0;index<members.size();index++){
				VisualMember m = (VisualMember) members.get(index);
				m.uncache();
			}
	}
	public int getFrameLength(int which,int denominator){
		// Converts a delay in milliseconds to units of 1/denominator second; e.g. 70 ms at
		// denominator 30 gives 2100/1000 = 2 in integer division, and 2 + 0.5 truncates to 2.
		return (int) (delays[which]*denominator/getPreferredTimeScale()+0.5);
	}
	public int getPreferredTimeScale(){ return 1000; }
	
	/**
	 * Returns the length of the animation, in seconds.
	 * @return the length of the animation in seconds
	 */
	public double getLength(){
		double d = 0;
		// Sums the frame lengths in milliseconds and then divides by 1000; e.g. delays of 70, 70
		// and 100 give 0.24 seconds.
		for (int index=0;index<getFrameCount();index++)
			d += getFrameLength(index,getPreferredTimeScale());
		d/=getPreferredTimeScale();
		return d;
	}
	/**
	 * Sets every frame delay to match the given frame rate.
	 * @param fps the number of frames per second
	 */
	public void setFps(int fps){
		int count = 0;
		while(count<delays.length){
			// Integer division, so 15 fps gives 66 ms for each frame; an fps of 0 makes it throw.
			delays[count] = 1000/fps;
			count++;
		}
	}
	
	public Rectangle [] paint(Graphics2D g,float independentPixellation){
		// The argument is truncated to a frame index. The graphics are shifted so that the frame's
		// bounds origin lands at (0,0), then shifted back after painting.
		Rectangle2D r =  ((VisualImage)members.get((int)independentPixellation)).getBounds(false,true);
		g.translate(-r.getX(),-r.getY());
		((VisualImage)members.get((int)independentPixellation)).paintMember(0,g);
		g.translate(r.getX(),r.getY());
		return new Rectangle[]{new Rectangle(0,0,getWidth(),getHeight())};
	}
	public boolean canAdjustFps(){ return false; }
	/**
	 * Set the repaintable this animation is associated with.
	 * @param r
	 */
	public void setRepaintable(Repaintable r){
		this.frame = r;
		// Nested animations get the same repaint target.
		for (int i=0;i<members.size();i++)
			if (members.get(i) instanceof VisualAnimation)
				((VisualAnimation)members.get(i)).setRepaintable(r);
	}
	public void start(){
		// Nothing is scheduled without a repaint target, but the loop count is still reset and
		// running is set.
		if (frame!=null){
			if (runnable==null)
				this.runnable = new AnimatorThread(this);
		    if (threaddelay<=0)
		       threaddelay = 50;
		    BackgroundRunnableScheduler.scheduleTimedRunnable(runnable,threaddelay);
		}
		// Resetting this lets a limited loop count start again from zero.
		finishedLoops = 0;
		setRunning(true);
		for (int i=0;i<members.size();i++)
			if (members.get(i) instanceof VisualAnimation)
				((VisualAnimation)members.get(i)).start();
	}

	// Force the timerthread to stop
	public void stop(){
		if (runnable==null)
			this.runnable = new AnimatorThread(this);
		// Unschedules and rewinds to frame 0 with a cleared tick counter.
		BackgroundRunnableScheduler.stopRunnable(runnable);
		ctr = 0;
		threadctr = 0;
		setRunning(false);
		for (int i=0;i<members.size();i++)
			if (members.get(i) instanceof VisualAnimation)
				((VisualAnimation)members.get(i)).stop();
	}
	public void pause(){
		// Unlike stop, this keeps ctr and threadctr, so start resumes from the same frame.
		BackgroundRunnableScheduler.stopRunnable(runnable);
		setRunning(false);
		for (int i=0;i<members.size();i++)
			if (members.get(i) instanceof VisualAnimation)
				((VisualAnimation)members.get(i)).pause();
	}
	public boolean isRunning(){ return running; }
	public void setRunning(boolean running) { this.running = running; }
	
	public static boolean isSupportedAnimation(File f){
		// The extension check ignores case; a .gif file still has to be animated to count.
		if (!f.toString().toLowerCase().endsWith(".gif"))
			return false;
		if (Gif.isAnimatedGif(f))
			return true;
		return false;
	}
	/**
	 * Checks the name's extension only and never reads any content.
	 */
	public static boolean isSupportedAnimation(String name){
		if (!name.toLowerCase().endsWith(".gif"))
			return false;
		return true;
	}
}
