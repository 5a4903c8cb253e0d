/*
 * Drives the export of animations into a Flagstone FSMovie written to a file. Loading the class
 * registers the SWF animation handler and five instruction handlers, so registry lookups by the
 * SWF export key can find them. Every call works on one shared FSAnimationContext that holds the
 * movie. The order is: construct with size and frame rate, register audio and image sources, add
 * each animation with its duration, then call finish once to complete the context and encode the
 * movie.
 */
package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSMovie;
import com.welvovo.animation.Animation;
import com.welvovo.animation.handler.AnimationHandler;
import com.welvovo.animation.handler.AnimationHandlerRegistry;
import com.welvovo.animation2d.handler.InstructionHandlerRegistry;
import com.welvovo.image.transition.vanilla.PushTransition2D;

import java.awt.image.BufferedImage;
import java.io.File;

public class FSExporter
{
    /**
     * Static images that main places into its image array.
     */
    static BufferedImage bi1;
    static BufferedImage bi2;

    /**
     * Registration runs once when the class is initialized, before any exporter exists, so the
     * handlers are in the registries by the time addAnimation looks them up.
     */
    static
    {
        AnimationHandlerRegistry.addAnimationHandler(new FSAnimationHandler());
        InstructionHandlerRegistry
                .addInstructionHandler(new FSShapeInstructionHandler());
        InstructionHandlerRegistry
                .addInstructionHandler(new FSImageInstructionHandler());
        InstructionHandlerRegistry
                .addInstructionHandler(new FSTransformedInstructionHandler());
        InstructionHandlerRegistry
            .addInstructionHandler(new FSColorTransformedInstructionHandler());
        InstructionHandlerRegistry
            .addInstructionHandler(new FSImageOffsetInstructionHandler());
    }

    File destination;

    public FSAnimationContext context = new FSAnimationContext();

    public FSExporter(File destination, float frameRate, int width, int height)
    {
        this.destination = destination;
        // Only values above the limit throw: a 2880 by 2880 frame is accepted, while a width of
        // 2881 fails before any movie is created.
        if (width > FSConstants.DIMENSION_LIMIT
                || height > FSConstants.DIMENSION_LIMIT)
        {
            throw new FSDimensionLimitException();
        }

        context.movie = new FSMovie();

        // Frame bounds run from the origin to the width and height as given.
        context.movie.setFrameSize(new FSBounds(0, 0, width, height));
        context.movie.setFrameRate(frameRate);
    }

    public void addAudio(File audioFile, float volume, float startTime)
    {
        context.registerAudioFile(audioFile, volume, startTime);
    }

    public void addAudio(File audioFile, float volume, float startTime,
            float endTime)
    {
        context.registerAudioFile(audioFile, volume, startTime, endTime);
    }

    public void addAudio(File audioFile, float volume, float startTime,
            float endTime, float clipDuration)
    {
        context.registerAudioFile(audioFile, volume, startTime, endTime, clipDuration);
    }

    public void setImages(BufferedImage[] images)
    {
        context.setImages(images);
    }

    public void setImageFiles(File[] files)
    {
        context.setImageFiles(files);
    }

    /**
     * Adds the frames of the animation to the movie.
     * 
     * @param animation the animation.
     */
    public void addAnimation(Animation animation, double duration)
    {
        // Duration is stored on the shared context before processing so the handler reads it for
        // this animation; each call overwrites the previous value.
        context.duration = duration;
        AnimationHandler animationHandler = AnimationHandlerRegistry
                .getAnimationHandler(FSExportType.KEY, animation);
        animationHandler.processAnimation(animation, context);
    }

    public void finish()
    {
        try
        {
            // The context completes its own work before the movie is encoded to the destination's
            // absolute path.
            context.finish();
            context.movie.encodeToFile(destination.getAbsolutePath());
        }
        catch (Exception e)
        {
            // Unchecked exceptions, including the FS size-limit ones, pass through unchanged;
            // checked ones are wrapped in a RuntimeException.
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException)e;
            }
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args)
    {
        // Each animation index selects its duration from times, so only the first entry, 2
        // seconds, is used for the single transition, and only the first image pair is set as the
        // source.
        Animation[] animations = new Animation[]
        { new PushTransition2D() };
        BufferedImage[][] images = new BufferedImage[][]
        { { bi1, bi2 }, { bi2, bi1 }, { bi2, bi1 } };
        double[] times = new double[]
        { 2, 1.2, 3.5 };

        FSExporter exporter = new FSExporter(new File("my.swf"), 24, 300, 300);
        exporter.addAudio(new File("c:\\Users\\someone\\Documents\\8th_jan.mp3"), 1.0f, 0.0f);

        exporter.setImages(images[0]);
        for (int i = 0; i < animations.length; i++)
        {
            exporter.addAnimation(animations[i], times[i]);
        }
        exporter.finish();
    }

    /**
     * Get the quality of the JPEG images in the swf.
     * 
     * @return A float between 0 and 1.
     */
    public float getJPEGQuality()
    {
        return context.getJPEGQuality();
    }

    /**
     * Set the quality of the JPEG images in the swf.
     * 
     * @param jpegQuality between 1 and 0.
     */
    public void setJPEGQuality(float jpegQuality)
    {
        context.setJPEGQuality(jpegQuality);
    }

    /**
     * @return <code>true</code> if the format used for images is PNG.
     */
    public boolean isUsingPNG()
    {
        return context.isUsingPNG();
    }

    /**
     * Sets whether images are encoded as PNG rather than JPEG.
     */
    public void setUsingPNG(boolean usingPNG)
    {
        context.setUsingPNG(usingPNG);
    }
}
