/*
 * Renders a canvas thumbnail as a background job. Per window, it keeps a count and a list of
 * pending jobs in client properties of the frame's root pane, all guarded by one static lock.
 * guaranteeJobFor hands back a pending job for the same canvas and frame index, or creates one and
 * queues it, so requests are not duplicated. The constructor registers a job, and run removes it
 * in its finally block before notifying listeners, so isFinished and getJobs reflect the pending
 * work.
 */
package com.t4l.visual.job;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageFactory;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RenderThumbnailJob extends Job {
    /**
     * Root-pane keys: one holds the pending count as an Integer, the other the Vector of pending
     * jobs, which is removed once it empties.
     */
    private static final String  PENDING_THUMBNAIL_JOBS = "pend_thumb_jb";
    private static final String PENDING_THUMBNAIL_JOBS_LIST = "pend_thumb_jb_l";

    VisualCanvas vc;
    DocumentNode parent;
    JFrame frame;
    int frameInCanvas;
    static int idCtr = 1;
    
    int id  = idCtr++;
    
	Vector listeners = null;
    Dimension size;
    
    ImageFactory factory;
    
    public RenderThumbnailJob(JFrame frame,VisualCanvas vc,int frameInCanvas,Dimension size,ChangeListener changeListener,ImageFactory imageFactory) {
        this.vc=vc;
	parent = vc.getParent();
	factory = imageFactory;
        this.frameInCanvas = frameInCanvas;
        if(size != null) {
            this.size = (Dimension)size.clone();
        }
        this.frame = frame;
        if(changeListener !=null) addChangeListener(changeListener);

        // Registration happens in the constructor, so each constructed job is counted; the finally
        // block in run undoes it.
        synchronized(lock) {
        	
            Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
            int k = 0;
            if(n!=null){
                k = n.intValue();
            }
            k++;
            frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS,new Integer(k));
            Vector v = (Vector) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
            if(v == null){
            	v=new Vector();
            	frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST,v);
            }
            v.add(this);
        
        }
    }
    
    public void addChangeListener(ChangeListener l) {
        if(listeners == null) listeners =new Vector(); 
        if(!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    
    public VisualCanvas getCanvas(){
        return vc;
    }
    
    
    private static Object lock = new Object();
    
    /**
     * Matching uses canvas identity and frame index. A match gets the canvas's current parent, so
     * a job made stale by a move is refreshed rather than skipped by run.
     */
    public static RenderThumbnailJob guaranteeJobFor(JFrame frame,VisualCanvas vc,int frameInCanvas,int priority,Dimension thumbnailSize,ChangeListener changeListener,ImageFactory imageFactory) {
		synchronized(lock){
		if(Debugger.Mask.DEBUG.isActive()) System.out.println("render thumbnail for: "+vc+" "+frameInCanvas);
        Vector v = (Vector) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
        if(v != null) {
	        for(int a= 0 ; a < v.size(); a++) {
	        	RenderThumbnailJob j = (RenderThumbnailJob) v.get(a);
	        	if(j.getCanvas() == vc && j.frameInCanvas == frameInCanvas) {
	        		j.parent = vc.getParent();
	        		if(changeListener != null) j.addChangeListener(changeListener);
	        		return j;
	        	}
	        }
        }
        // The constructor takes lock again, which the same thread may do, and it registers the job
        // before the job is queued with the given priority.
        RenderThumbnailJob job = new RenderThumbnailJob(frame,vc,frameInCanvas,thumbnailSize,changeListener,imageFactory);
        job.setPriority(priority);
        JobManager.background.addJob(job);
        return job;
        
	}
    }
    
    public static RenderThumbnailJob getJob(JFrame frame,VisualCanvas vc,int frameInCanvas) {
		synchronized(lock){
        Vector v = (Vector) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
        if(v == null) return null;
        for(int a= 0 ; a < v.size(); a++) {
        	RenderThumbnailJob j = (RenderThumbnailJob) v.get(a);
        	if(j.getCanvas() == vc && j.frameInCanvas == frameInCanvas) {
        		return j;
        	}
        }

        return null;

       }
    }
    /**
     * True when no count is stored or when it has dropped to zero.
     */
    public static boolean isFinished(JFrame frame) {
       
		synchronized(lock) {
        Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
        if(n == null) return true;
        if(n.intValue()== 0)return true;
        return false;
		} 
    }
    
    //never returns null
    public static RenderThumbnailJob[] getJobs(JFrame frame) {
    	synchronized(lock) {
    		Vector v = (Vector) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
    		if(v == null) return new RenderThumbnailJob[0];
    		return (RenderThumbnailJob[]) v.toArray(new RenderThumbnailJob[0]);
    	}
    }

    public void run() {


        try {
        	
        if(vc.getParent() != parent) return; //the render job is void if the canvas is no longer in the same part of the chain
        	
        
        if (vc.hasThumbnail() == false) {

        	boolean renderThumbnail = true;
        	int cc = vc.getChildCount();
       

        	// If the last child is an unfinished VisualShape, the thumbnail waits for it, polling
        	// every 100 ms; a null last child ends the wait.
        	if(vc.getChildAt(cc-1) instanceof VisualShape && vc.getChildAt(cc-1) != null)
        		renderThumbnail = ((VisualShape)vc.getChildAt(cc-1)).isFinished();
                
                	
        	while (renderThumbnail == false) {
        		if(vc.getChildAt(cc-1) != null)
        			renderThumbnail = ((VisualShape)vc.getChildAt(cc-1)).isFinished();
        		else
        			renderThumbnail = true;
                    
        		Thread.sleep(100);
        	}

        	Runnable r = new Runnable() {
	            public void run() {
	            	   // Checks hasThumbnail again, since another call may have built it
	            	   // meanwhile, and re-caches the canvas afterwards if it was cached before.
	            	   if (vc.hasThumbnail())return;
	            	  	
            		boolean isCached = vc.isCached();

	                vc.guaranteeThumbnail(size);
	                if (isCached)
	                    vc.cache();
	               
	            }
	        };
	        
            // Runs directly on the event dispatch thread and otherwise waits through
            // MiscAWT.invokeAndWait, so the job ends only after rendering.
            if (SwingUtilities.isEventDispatchThread()) {
                r.run();
            } else {
                MiscAWT.invokeAndWait(r);
            }
            
        }
        }
        catch (Exception e) {
        ErrorManager.println(e);
        }finally{
        	// Runs on every exit, including the early return for a moved canvas and any caught
        	// exception, so the count and the list always shrink by this job.
        	int k = 0;
        	synchronized(lock) {
	        	Number n = (Number) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
	   	     
	        	if(n!=null){
	                k = n.intValue();
	            }
	   	     
	   	     k--;
	   	     frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS,new Integer(k));
	   	     Vector v = (Vector) frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
	   	     if(v!=null) {
	   	    	 v.remove(this);
	   	    	 // An emptied list is removed from the root pane, so a later constructor creates a
	   	    	 // fresh one.
	   	    	 if(v.size() == 0) frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST,null);
	   	     }
        	}
   	     // Listeners are notified outside the lock, each in its own try, so one failing listener
   	     // does not stop the rest.
   	     if(listeners != null) {
                for(int a = 0 ; a < listeners.size() ; a++) {
                    final ChangeListener cl = (ChangeListener) listeners.get(a);
                   
                    try {
			cl.stateChanged(new ChangeEvent(this));
		    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	    }
        }
       }
         
    }

}
