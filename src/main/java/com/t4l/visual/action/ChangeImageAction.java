package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.geom.SerializableRectangle2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This handles changes to images: the cached image file, the bounds
 * and the transform.
 */
@Deprecated
public class ChangeImageAction extends AsynchronousAction {
   /**
    * When resources activated, this key for the new resampled image name.
    */
   private static final String NEW_RESAMPLED_IMAGE_FILE = "ChangeImageAction.NewResampledImageFile";

   /**
    * When resources activated, this key for the new cached image resource.
    */
   private static final String NEW_CACHED_IMAGE_FILE = "ChangeImageAction.NewCachedImageFile";

   /**
    * When resources activated, this key for the old resampled image name.
    */
   private static final String OLD_RESAMPLED_IMAGE_FILE = "ChangeImageAction.OldResampledImageFile";

   /**
    * When resources activated, this key for the old cached image resource.
    */
   private static final String OLD_CACHED_IMAGE_FILE = "ChangeImageAction.OldCachedImageFile";

   private static final long serialVersionUID = 1L;

   /**
    * Location of old cached image.
    */
   String oldCachedImagePath;

   /**
    * Location of new cached image.
    */
   String newCachedImagePath;

   /**
    * old bounds
    */
   SerializableRectangle2D oldBounds;

   /**
    * new bounds
    */
   SerializableRectangle2D newBounds;

   /**
    * old transform
    */
   AffineTransform oldTransform;

   /**
    * new transform.
    */
   AffineTransform newTransform;

   /**
    * Node ID of the image, captured at construction; not read again within this class.
    */
   long id;

   /**
    * Creates a new change image action.
    *
    * @param context context.
    * @param vi VisualImage whose image will be changed
    *
    */
   public ChangeImageAction(InitiatingActionContext context, VisualImage vi) throws LockedException {
      // The image is the only changed object, so doWork, prep and undoWork all read index 0.
      super(context, new DocumentNode[] { vi });
      // Saving first makes the transient "cached image path" current, so the old path records the
      // image as it was before the edit.
      vi.save(true);
      this.oldCachedImagePath = (String) vi.getTransientValue("cached image path");
      this.id = vi.getID();

      this.oldBounds = new SerializableRectangle2D(vi.getBounds());
      this.oldTransform = vi.getTransform();
   }

   /**
    * Both cached files are published so collaborators receive the before and after images; this
    * needs prep to have set newCachedImagePath.
    */
   public Map<String, CollaborationResourceGenerator> getPublishedResources(ActionContext context) {

      Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();

      resources.put(OLD_CACHED_IMAGE_FILE, new FileCollaborationResource(new File(oldCachedImagePath), false, true, true));

      resources.put(NEW_CACHED_IMAGE_FILE, new FileCollaborationResource(new File(newCachedImagePath), false, true, true));
      return resources;
   }

   public List<String> getRequiredResources() {
      List<String> resources = new ArrayList<String>();
      resources.add(OLD_CACHED_IMAGE_FILE);
      resources.add(NEW_CACHED_IMAGE_FILE);
      return resources;
   }

   /**
    * Replaces the local paths with where the received files now live, so doWork and undoWork point
    * at files on this machine.
    */
   public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {

      File oldImageFile = ((SerializableFile) resources.get(OLD_CACHED_IMAGE_FILE)).getFile();
      oldCachedImagePath = oldImageFile.getAbsolutePath();

      File newImageFile = ((SerializableFile) resources.get(NEW_CACHED_IMAGE_FILE)).getFile();
      newCachedImagePath = newImageFile.getAbsolutePath();
   }

   protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {

      VisualImage vi = (VisualImage) getChangedObjects(context)[0];

      // newCachedImagePath is only set by prep or attachPublishedResources, so doing the work
      // before either of them fails here.
      if (newCachedImagePath == null) {
         throw new IllegalStateException("must have called prep(context)");
      }

      // The property changes are made between cache and uncache, so they take effect together.
      vi.cache();
      vi.setTransientValue("cached image path", newCachedImagePath);
      vi.setBounds(newBounds);
      vi.setTransform(newTransform);
      vi.uncache();
   }

   /**
    * Call after the image has been edited: it saves again and records the edited path, bounds and
    * transform as the new state.
    */
   public void prep(ActionContext context) {
      VisualImage vi = (VisualImage) getChangedObjects(context)[0];
      vi.save(true);
      newCachedImagePath = (String) vi.getTransientValue("cached image path");
      newBounds = new SerializableRectangle2D(vi.getBounds());
      newTransform = vi.getTransform();
   }

   protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {


      VisualImage vi = (VisualImage) getChangedObjects(context)[0];

      vi.cache();
      vi.setTransientValue("cached image path", oldCachedImagePath);
      vi.setBounds(oldBounds);
      vi.setTransform(oldTransform);
      // Clears "originalFile" so the restored image does not keep a reference from the newer
      // state.
      vi.setTransientValue("originalFile", null);
      vi.uncache();

      // might be a waste of time, but let's prep for tiger in case it needs it.
      ImageUtilities.prepImageForTiger(vi.getBufferedImage(), false);



   }

   /**
    * Merging keeps the earliest old state and this action's new state, so one undo goes back past
    * both edits.
    */
   protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
      ChangeImageAction earlier = (ChangeImageAction) earlierAction;

      oldBounds = earlier.oldBounds;
      oldTransform = earlier.oldTransform;
      oldCachedImagePath = earlier.oldCachedImagePath;
      earlier.oldCachedImagePath = null;

      return true;
   }

   /**
    * When the action is collected, the file at oldCachedImagePath is deleted; any failure is
    * ignored.
    */
   protected void finalize() {
      super.finalize();
      try {
         if (oldCachedImagePath != null) {
            File file2delete = new File(oldCachedImagePath.toString());
            file2delete.delete();
         }
      }
      catch (Throwable t) {
      }
   }
}
