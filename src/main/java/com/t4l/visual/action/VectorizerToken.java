/*
 * A snapshot of a shape's vectorizer and its first path's joints that can later be applied to a
 * shape. The constructor serializes the vectorizer to a temporary file and copies the joints of
 * path 0. apply reads the vectorizer back, rebuilds the shape from it, and writes the saved joints
 * over the result.
 */
package com.t4l.visual.action;

import com.t4l.awt.Joint;
import com.t4l.awt.Vectorizer;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualShape;

import java.io.File;
import java.io.IOException;

public class VectorizerToken {
    
    final File serializedVectorizer;
    final Joint[] joints;
    
    public VectorizerToken(VisualShape shape) throws IOException {
        Vectorizer vectorizer = shape.getVectorizer();
        
        this.serializedVectorizer = MiscIO.writeObjectToTempFile(vectorizer);
        
        int count = shape.getPointCount(0);
        
        joints = new Joint[count];
        
        for(int i = 0; i < count; i++) {
            joints[i] = shape.getJoint(i, 0);
        }
    }

    public void apply(VisualShape shape) throws IOException {
        Vectorizer loaded = (Vectorizer) MiscIO.readObjectFromFile(serializedVectorizer);
        // The target's closed flag is read before the rebuild and set again afterwards, so
        // applying the snapshot keeps the target's own closed state rather than the snapshot's.
        boolean pathClosed = shape.isPathClosed(0);
        
        shape.setVectorizer(loaded);
        shape.setShape(loaded.getShape(), false, true, true);
        
        for(int i = 0; i < joints.length; i++) {
            shape.setJoint(i, 0, joints[i]);
        }
        
        shape.setPathClosed(0, pathClosed);
    }
}
