/*
 * Drives the frame-by-frame handler's hooks to write SWF through FSAnimationContext, casting the
 * generic contexts to this package's SWF types. Before frames are drawn, every image resource is
 * fetched so that pending images become movie identifiers. After each frame, that frame's audio is
 * written, the frame is closed and lower display layers are removed. The base layer is copied from
 * the frame context to the instruction context before each instruction and back after it.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSRemoveObject2;
import com.welvovo.animation.Animation;
import com.welvovo.animation2d.Instruction2D;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationContext;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationHandler;
import com.welvovo.animation2d.handler.fbf.FrameByFrameInstructionContext;
import com.welvovo.animation2d.handler.fbf.FrameContext;

import java.awt.image.BufferedImage;

/**
 * Converts animations to SWF using Flagstone transform library
 */

public class FSAnimationHandler extends FrameByFrameAnimationHandler {

	public FSAnimationHandler() {
        
    }

    public String getExportType() {
      return FSExportType.KEY;
    }

  protected void preprocessAnimation(Animation animation, FrameByFrameAnimationContext context) {
    FSAnimationContext fsContext=(FSAnimationContext)context;
    // FSAnimationContext.getImageResource already turns a pending BufferedImage into an Integer
    // id, so this loop mainly forces that conversion; a resource of any other type throws
    // IllegalArgumentException.
    for (int i=0;i<context.getImageResourceCount();i++) {
      Object imageResource=context.getImageResource(i);
      if (imageResource instanceof BufferedImage) {
        try {
          int newImageID=fsContext.addImageToMovie((BufferedImage)(imageResource));
          imageResource=new Integer(newImageID);
        } catch (Exception e) {
         throw new RuntimeException(e);
        }
      } else if (!(imageResource instanceof Integer)) {
        throw new IllegalArgumentException();
      }
    }
  }

  protected void postprocessAnimation(Animation animation, FrameByFrameAnimationContext context) {
  }

  protected void preprocessFrame(Animation animation, FrameByFrameAnimationContext context,
                               FrameContext iContext) {
  }

  protected void postprocessFrame(Animation animation, FrameByFrameAnimationContext context,
                               FrameContext iContext) {
    ((FSAnimationContext)context).addAudioInstructions(iContext.getFrame());
    ((FSAnimationContext)context).finishFrame();
    // Runs after the ShowFrame, so the objects were visible in that frame; with base layer 4 it
    // removes depths 1, 2 and 3.
    for (int i=1;i<((FSFrameContext)iContext).getBaseLayer();i++) {
      ((FSAnimationContext)context).addToMovie(new FSRemoveObject2(i), null);
    }
  }

  protected void preprocessInstruction(Animation animation, Instruction2D instruction,
                               FrameByFrameAnimationContext context, FrameContext fContext,
                               FrameByFrameInstructionContext iContext) {
    ((FSInstructionContext)iContext).setBaseLayer(((FSFrameContext)fContext).getBaseLayer());
  }

  protected void postprocessInstruction(Animation animation, Instruction2D instruction,
                               FrameByFrameAnimationContext context, FrameContext fContext,
                               FrameByFrameInstructionContext iContext) {
    ((FSFrameContext)fContext).setBaseLayer(((FSInstructionContext)iContext).getBaseLayer());
  }
}
