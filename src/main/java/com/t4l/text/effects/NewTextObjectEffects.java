/*
 * Defines named text animation effects. Each effect is a BricEffect whose option names line up by
 * index with BricAnimationGenerator objects, and each generator builds an Animation2D for one
 * VisualMember. The constructor fills the allEffects map, and getNames and getOptions expose its
 * keys and option lists. getFlashAnimation, paintAnimation and getFlashAnimationImages resolve a
 * generator through getGenerator, which falls back to the first option when the option name is not
 * found. Positions handed to the animations are fractions of the canvas width and height, computed
 * from the member's bounds by the static home and offscreen helpers; a text box can be swapped for
 * a clone at least as tall as all its text. The static visibility queries decide ownership by
 * matching a name against the values of this class's declared fields.
 */
package com.t4l.text.effects;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.TextBox;
import com.t4l.awt.TextLine;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.animation2d.generic.DynamicTransformedAnimation2D;
import com.welvovo.animation2d.generic.FadeAnimation2D;
import com.welvovo.animation2d.generic.PathAnimation2D;
import com.welvovo.animation2d.generic.SequentialAnimation2D;
import com.welvovo.animation2d.generic.StaticImageAnimation2D;
import com.welvovo.animation2d.generic.StaticTransformAnimation2D;
import com.welvovo.animation2d.unary.GalaxyAnimation2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

import javax.swing.SwingConstants;

import org.apache.commons.lang.ArrayUtils;

/**
 * Implement a new set of Text Effects
 **/
public class NewTextObjectEffects implements TextAnimationRenderer, SwingConstants
{
    /**
     * Key of the effect that flies in, holds and flies out; it is registered in allEffects and
     * exposed publicly through FLY_IN_AND_OUT.
     */
    private static final String FLY_IN_AND_OUT_PAUSE   = "effects.flyInPauseAndOut";
    /**
     * Key of the variant that crosses the canvas in one straight path without stopping at the
     * member's home position.
     */
    private static final String FLY_IN_AND_OUT_DIRECT  = "effects.flyInAndOut";
    /**
     * Alias of the pausing key, so callers asking for FLY_IN_AND_OUT get flyInAndOutPauseImpl.
     */
    public static final String FLY_IN_AND_OUT          = FLY_IN_AND_OUT_PAUSE;
    
    /**
     * Option names for FLY_OUT; their order in flyOutImpl's options array decides which generator
     * each one selects. Because doIOwnThis matches any declared String field, these option names
     * also count as owned names.
     */
    public static final String TO_SOUTHWEST        = "effects.toSouthwest";
    public static final String TO_SOUTHEAST        = "effects.toSoutheast";
    public static final String TO_NORTHWEST        = "effects.toNorthwest";
    public static final String TO_NORTHEAST        = "effects.toNortheast";
    public static final String TO_WEST             = "effects.toWest";        
    public static final String TO_EAST             = "effects.toEast";
    public static final String TO_SOUTH            = "effects.toSouth";
    public static final String TO_NORTH            = "effects.toNorth";
    /**
     * Key of the fly-out effect, also listed in isEffectVisibleFromEnd as ending hidden.
     */
    public static final String FLY_OUT             = "effects.flyOut";
    

    /**
     * Option names shared by FLY_IN and both fly in-and-out effects. Each effect lists them in the
     * same order (north, south, east, west, northeast, northwest, southeast, southwest), and its
     * generators follow that order.
     */
    public static final String FROM_SOUTHWEST      = "effects.fromSouthwest";
    public static final String FROM_SOUTHEAST      = "effects.fromSoutheast";
    public static final String FROM_NORTHWEST      = "effects.fromNorthwest";
    public static final String FROM_NORTHEAST      = "effects.fromNortheast";
    public static final String FROM_WEST           = "effects.fromWest";        
    public static final String FROM_EAST           = "effects.fromEast";
    public static final String FROM_SOUTH          = "effects.fromSouth";
    public static final String FROM_NORTH          = "effects.fromNorth";
    /**
     * Key of the fly-in effect, listed in isEffectVisibleFromStart as starting hidden.
     */
    public static final String FLY_IN              = "effects.flyIn";


    /**
     * Options of CREDITS. In creditsImpl UP is index 0 and DOWN is index 1, the reverse of their
     * declaration order here.
     */
    public static final String DOWN        = "effects.down";
    public static final String UP          = "effects.up";
    public static final String CREDITS     = "effects.credits";

    /**
     * Options of FADE, listed in fadeImpl as IN, OUT, IN_AND_OUT. These names also steer the fade
     * checks in isEffectVisibleFromStart and isEffectVisibleFromEnd.
     */
    public static final String IN_AND_OUT  = "effects.inAndOut";
    public static final String OUT         = "effects.out";
    public static final String IN          = "effects.in";
    public static final String FADE        = "effects.fade";

    /**
     * Options of SPIN; spinImpl maps SLOW, MEDIUM and FAST to 1, 2 and 3 rotations per second of
     * canvas duration.
     */
    public static final String FAST        = "effects.fast";
    public static final String MEDIUM      = "effects.medium";
    public static final String SLOW        = "effects.slow";
    public static final String SPIN        = "effects.spin";


    /**
     * Key of the galaxy effect, which has no options of its own.
     */
    public static final String GALAXY        = "effects.galaxy";


    /**
     * Field initializers, including allEffects and every BricEffect, run before this body, so the
     * effects already exist when they are added. Each add keys by the effect's name, so a later
     * effect with the same name would replace an earlier one.
     */
    public NewTextObjectEffects() {

        allEffects.add(fadeImpl);
        allEffects.add(creditsImpl);
        allEffects.add(flyInImpl);
        allEffects.add(flyOutImpl);
        allEffects.add(flyInAndOutPauseImpl);
        allEffects.add(spinImpl);
        allEffects.add(galaxyImpl);

    }

    /**
     * Stage values for a two-stage SequentialAnimation2D, one entry per stage and beginning at 0.
     * They are used where the moving or fading stage comes first and the hold second, as in
     * fly-in, spin and fade IN.
     */
    protected static final float[] PAUSE_AT_END = {0, 0.8f};
    /**
     * Two-stage values used where the hold comes first and the movement or fade second, as in
     * fly-out and fade OUT.
     */
    protected static final float[] PAUSE_AT_START = {0, 0.2f};
    /**
     * Three-stage values for enter, hold and exit sequences: fade IN_AND_OUT and every generator
     * in flyInAndOutPauseImpl.
     */
    protected static final float[] THREE_STAGE_SEQUENCE = {0, 0.35f , 0.65f};

    /**
     * Each SpinGenerator holds its own rotation rate, so SLOW, MEDIUM and FAST pick 1, 2 and 3.
     * With a 2.5 second canvas the duration rounds up to 3, so SLOW turns 3 times and FAST 9
     * times.
     */
    BricEffect spinImpl = 
        new BricEffect(SPIN,
                       new String[] {SLOW, MEDIUM, FAST },
                       new BricAnimationGenerator[] {
                           new SpinGenerator(1),
                           new SpinGenerator(2),
                           new SpinGenerator(3) });
    
    /**
     * Galaxy has an empty options array, so getGenerator never finds an option and always falls
     * back to index 0, the single generator below. That generator is built with true, so getImages
     * and paintAnimation paint the full-height text box.
     */
    BricEffect galaxyImpl =  new BricEffect(GALAXY,
                                            new String[] {},
                                            new BricAnimationGenerator[] 
                                            {
                                                //Galaxy
                                                new BricAnimationGenerator(true) {
                                                    public Animation2D generate(VisualMember target)
                                                    {
                                                        // Only the height comes from this clone; the
                                                        // position and width in the rectangle come from
                                                        // target itself, each as a fraction of the canvas.
                                                        VisualMember fullHeightMember = getFullHeightMember(target); 
                                                        return new GalaxyAnimation2D(new Rectangle2D.Float(getHomeX(target),
                                                                                                           getHomeY(target),
                                                                                                           getWidthPercent(target), 
                                                                                                           getHeightPercent(fullHeightMember.getBounds(),
                                                                                                                            target.getCanvas())));
                                                    }
                                                }
                                            });
    
    
    
    
    
    /**
     * Each option wraps one fixed SequentialAnimation2D that is created once here and shared by
     * every target. The true flag makes Simple wrap it at the target's home position on each
     * generate call. The fade stage comes first for IN, last for OUT, and at both ends for
     * IN_AND_OUT.
     */
    BricEffect fadeImpl =
        new BricEffect(FADE,
                       new String[] {IN, OUT, IN_AND_OUT},
                       new BricAnimationGenerator[] 
                       {
                           new BricAnimationGenerator.Simple(
                               new SequentialAnimation2D(new Animation2D[]{
                                                             new FadeAnimation2D(new StaticImageAnimation2D(), false),
                                                             new StaticImageAnimation2D()
                                                         },
                                                         true, PAUSE_AT_END),true),

                           new BricAnimationGenerator.Simple(
                               new SequentialAnimation2D(new Animation2D[]{
                                                             new StaticImageAnimation2D(), 
                                                             new FadeAnimation2D(new StaticImageAnimation2D(), true),
                                                         },
                                                         true, PAUSE_AT_START), true),
                           
                               new BricAnimationGenerator.Simple(
                               new SequentialAnimation2D(new Animation2D[]{
                                                             new FadeAnimation2D(new StaticImageAnimation2D(), false),
                                                             new StaticImageAnimation2D(), 
                                                             new FadeAnimation2D(new StaticImageAnimation2D(), true),
                                                         },
                                                         true, THREE_STAGE_SEQUENCE), true)

                       });
                           
    
    /**
     * Both options move the full-height member vertically at its home X between the offscreen
     * south and north positions. Using the full-height bounds puts the north end far enough above
     * the canvas for the whole text to leave it.
     */
    BricEffect creditsImpl = new BricEffect(CREDITS,
                                            new String[] {UP, DOWN },
                                            new BricAnimationGenerator[] {
                                                new BricAnimationGenerator(true) {
                                                    // UP starts at Y 1, with the top edge on the canvas
                                                    // bottom, and ends at minus the full-height
                                                    // fraction. Example: 600 pixels of text on a 400
                                                    // pixel canvas ends at -1.5, by which point the last
                                                    // line has passed the top.
                                                    public Animation2D generate(VisualMember target)
                                                    {
                                                        VisualMember fullHeight = getFullHeightMember(target);
                                                            return new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                       new Line2D.Float(getHomeX(target),
                                                                                                        getOffscreenSouthY(fullHeight.getBounds(), target.getCanvas()),
                                                                                                        getHomeX(target),
                                                                                                        getOffscreenNorthY(fullHeight.getBounds(), target.getCanvas())),
                                                                                       1, 1);
                                                    }
                                                }, //up
                                                new BricAnimationGenerator(true) {
                                                    // DOWN runs the same line in reverse, from above the
                                                    // canvas to its bottom edge.
                                                    public Animation2D generate(VisualMember target)
                                                    {
                                                        VisualMember fullHeight = getFullHeightMember(target);
                                                        return new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                   new Line2D.Float(getHomeX(target),
                                                                                                    getOffscreenNorthY(fullHeight.getBounds(), target.getCanvas()),
                                                                                                    getHomeX(target),
                                                                                                    getOffscreenSouthY(fullHeight.getBounds(), target.getCanvas())),
                                                                                   1, 1);
                                                    }
                                                }
                                            });



    /**
     * Generators follow the options order. Each starts the member offscreen on the named side and
     * calls getFlyInAnimation, which moves it home and then holds it there. Diagonal options
     * combine an offscreen X with an offscreen Y, so FROM_NORTHEAST starts at X 1 and Y minus the
     * height fraction.
     */
    BricEffect flyInImpl = new BricEffect(FLY_IN,
                                          new String[] {FROM_NORTH, FROM_SOUTH , 
                                                        FROM_EAST, FROM_WEST, 
                                                        FROM_NORTHEAST, 
                                                        FROM_NORTHWEST,
                                                        FROM_SOUTHEAST,
                                                        FROM_SOUTHWEST },
                                          new BricAnimationGenerator[] { 
                                                         new BricAnimationGenerator() {
                                                             // FROM_NORTH keeps the home X and starts above the
                                                             // canvas.
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getHomeX(target), getOffscreenNorthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getHomeX(target), getOffscreenSouthY(target)); }
                                                         }, 
                                                         
                                                         new BricAnimationGenerator() {
                                                             // FROM_EAST keeps the home Y and starts with the
                                                             // left edge on the canvas's right edge.
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenEastX(target), getHomeY(target)); }
                                                         },

                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenWestX(target), getHomeY(target)); }
                                                         }, 
                                                         
                                                         new BricAnimationGenerator() {
                                                             // FROM_NORTHEAST starts with the left edge on the
                                                             // canvas right edge and the bottom edge on the
                                                             // canvas top edge.
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenEastX(target), getOffscreenNorthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenWestX(target), getOffscreenNorthY(target)); }
                                                         }, 


                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenEastX(target), getOffscreenSouthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyInAnimation(target, getOffscreenWestX(target), getOffscreenSouthY(target)); }
                                                         }
                                 
                                          });

                                                         
    /**
     * Mirrors flyInImpl: the same offscreen points become destinations, passed to
     * getFlyOutAnimation, which holds at home first and then moves away. TO_NORTH at index 0
     * leaves upward at the home X.
     */
    BricEffect flyOutImpl = new BricEffect(FLY_OUT,
                                           new String[] {TO_NORTH, TO_SOUTH , 
                                                         TO_EAST, TO_WEST, 
                                                         TO_NORTHEAST, 
                                                         TO_NORTHWEST,
                                                         TO_SOUTHEAST,
                                                         TO_SOUTHWEST },
                                           new BricAnimationGenerator[] {
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getHomeX(target), getOffscreenNorthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getHomeX(target), getOffscreenSouthY(target)); }
                                                         }, 
                                                         
                                                         new BricAnimationGenerator() {
                                                             // TO_EAST holds at home, then leaves along the home
                                                             // row until the left edge reaches X 1.
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenEastX(target), getHomeY(target)); }
                                                         },

                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenWestX(target), getHomeY(target)); }
                                                         }, 
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenEastX(target), getOffscreenNorthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenWestX(target), getOffscreenNorthY(target)); }
                                                         }, 


                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenEastX(target), getOffscreenSouthY(target)); }
                                                         },
                                                         
                                                         new BricAnimationGenerator() {
                                                             public Animation2D generate(VisualMember target)
                                                             { return getFlyOutAnimation(target, getOffscreenWestX(target), getOffscreenSouthY(target)); }
                                                         }
                                                         
                                           });

    /**
     * Each option is one straight path from the named side to the opposite side with no hold,
     * built from the target's own bounds rather than its full height. FROM_NORTHEAST runs from X 1
     * and Y minus the height fraction to X minus the width fraction and Y 1.
     */
    BricEffect flyInAndOutDirectImpl =
        new BricEffect(FLY_IN_AND_OUT_DIRECT,
                       new String[] {FROM_NORTH, FROM_SOUTH , 
                                     FROM_EAST, FROM_WEST, 
                                     FROM_NORTHEAST, 
                                     FROM_NORTHWEST,
                                     FROM_SOUTHEAST,
                                     FROM_SOUTHWEST },
                       new BricAnimationGenerator[] { 
                           new BricAnimationGenerator() {
                               // FROM_NORTH crosses downward at the home X, from above the canvas
                               // to below it.
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getHomeX(target),
                                                                               getOffscreenNorthY(target),
                                                                               getHomeX(target),
                                                                               getOffscreenSouthY(target)),
                                                              1, 1);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getHomeX(target),
                                                                               getOffscreenSouthY(target),
                                                                               getHomeX(target),
                                                                               getOffscreenNorthY(target)),
                                                              1, 1);
                               }
                           }, 
                           
                           new BricAnimationGenerator() {
                               // FROM_EAST crosses right to left along the home row.
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenEastX(target),
                                                                               getHomeY(target),
                                                                               getOffscreenWestX(target),
                                                                               getHomeY(target)),
                                                              1, 1);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenWestX(target),
                                                                               getHomeY(target),
                                                                               getOffscreenEastX(target),
                                                                               getHomeY(target)),
                                                              1, 1);
                               }
                           }, 
                           
                           new BricAnimationGenerator() {
                               // FROM_NORTHEAST heads to the southwest, a diagonal between two
                               // off-canvas points.
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenEastX(target),
                                                                               getOffscreenNorthY(target),
                                                                               getOffscreenWestX(target),
                                                                               getOffscreenSouthY(target)),
                                                              1, 1);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenWestX(target),
                                                                               getOffscreenNorthY(target),
                                                                               getOffscreenEastX(target),
                                                                               getOffscreenSouthY(target)),
                                                              1, 1);
                               }
                           }, 

                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenEastX(target),
                                                                               getOffscreenSouthY(target),
                                                                               getOffscreenWestX(target),
                                                                               getOffscreenNorthY(target)),
                                                              1, 1);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new PathAnimation2D(new StaticImageAnimation2D(),
                                                              new Line2D.Float(getOffscreenWestX(target),
                                                                               getOffscreenSouthY(target),
                                                                               getOffscreenEastX(target),
                                                                               getOffscreenNorthY(target)),
                                                              1, 1);
                               }
                           }
                       });
    
    
    /**
     * Every option builds three stages with THREE_STAGE_SEQUENCE: a path from the named offscreen
     * side to home, a static hold at home from getTrivialAnimation, and a path from home to the
     * opposite side. The generators are listed in the same order as the FROM_ options.
     */
    BricEffect flyInAndOutPauseImpl =
        new BricEffect(FLY_IN_AND_OUT_PAUSE,
                       new String[] {FROM_NORTH, FROM_SOUTH,
                                     FROM_EAST, FROM_WEST,
                                     FROM_NORTHEAST,
                                     FROM_NORTHWEST,
                                     FROM_SOUTHEAST,
                                     FROM_SOUTHWEST },
                       new BricAnimationGenerator[] { 
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   // FROM_NORTH enters from above at the home X and leaves through
                                   // the bottom.
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getOffscreenNorthY(target),
                                                                                                             getHomeX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1),
                                                                        getTrivialAnimation(target),

                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getHomeY(target),
                                                                                                             getHomeX(target),
                                                                                                             getOffscreenSouthY(target)),
                                                                                            1, 1)},
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   // FROM_SOUTH enters from below at the home X and leaves above
                                   // the canvas.
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getOffscreenSouthY(target),
                                                                                                             getHomeX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1),
                                                                        getTrivialAnimation(target),

                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getHomeY(target),
                                                                                                             getHomeX(target),
                                                                                                             getOffscreenNorthY(target)),
                                                                                            1, 1)},
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           }, 
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {

                                   // FROM_EAST enters along the home row from the right and exits
                                   // to the left, with the hold between.
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getOffscreenEastX(target),
                                                                                                                       getHomeY(target),
                                                                                                                       getHomeX(target),
                                                                                                                       getHomeY(target)),
                                                                                                      1, 1),
                                                                        getTrivialAnimation(target),

                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getHomeY(target),
                                                                                                             getOffscreenWestX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1)},
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getOffscreenWestX(target),
                                                                                                                       getHomeY(target),
                                                                                                                       getHomeX(target),
                                                                                                                       getHomeY(target)),
                                                                                                      1, 1),
                                                                        getTrivialAnimation(target),
                                                                        
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getHomeY(target),
                                                                                                             getOffscreenEastX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1)},
                                                                    true, THREE_STAGE_SEQUENCE);
                                   
                               }
                           }, 
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {

                                   // FROM_NORTHEAST enters from the top-right off-canvas point and
                                   // exits toward the bottom-left one.
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getOffscreenEastX(target),
                                                                                                                       getOffscreenNorthY(target),
                                                                                                                       getHomeX(target),
                                                                                                                       getHomeY(target)),
                                                                                                      1, 1),
                                                                        getTrivialAnimation(target),

                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getHomeX(target),
                                                                                                                       getHomeY(target),
                                                                                                                       getOffscreenWestX(target),
                                                                                                                       getOffscreenSouthY(target)),
                                                                                                      1, 1)},
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                 new Line2D.Float(getOffscreenWestX(target),
                                                                                                                  getOffscreenNorthY(target),
                                                                                                                  getHomeX(target),
                                                                                                                  getHomeY(target)),
                                                                                                 1, 1),
                                                                        getTrivialAnimation(target),
                                                                        
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getHomeX(target),
                                                                                                                       getHomeY(target),
                                                                                                                       getOffscreenEastX(target),
                                                                                                                       getOffscreenSouthY(target)),
                                                                                                      1, 1)
                                       },
                                       true, THREE_STAGE_SEQUENCE);
                               }
                           }, 

                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   // FROM_SOUTHEAST enters from the bottom-right off-canvas point
                                   // and exits toward the top-left.
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getOffscreenEastX(target),
                                                                                                             getOffscreenSouthY(target),
                                                                                                             getHomeX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1),
                                                                        getTrivialAnimation(target),
                                                                        
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                                      new Line2D.Float(getHomeX(target),
                                                                                                                       getHomeY(target),
                                                                                                                       getOffscreenWestX(target),
                                                                                                                       getOffscreenNorthY(target)),
                                                                                                      1, 1)
                                                                    },
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           },
                           
                           new BricAnimationGenerator() {
                               public Animation2D generate(VisualMember target)
                               {
                                   return new SequentialAnimation2D(new Animation2D[]{ 
                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getOffscreenWestX(target),
                                                                                                             getOffscreenSouthY(target),
                                                                                                             getHomeX(target),
                                                                                                             getHomeY(target)),
                                                                                            1, 1),
                                                                        getTrivialAnimation(target),

                                                                        new PathAnimation2D(new StaticImageAnimation2D(),
                                                                                            new Line2D.Float(getHomeX(target),
                                                                                                             getHomeY(target),
                                                                                                             getOffscreenEastX(target),
                                                                                                             getOffscreenNorthY(target)),
                                                                                            1, 1)
                                                                    },
                                                                    true, THREE_STAGE_SEQUENCE);
                               }
                           }
                       });
    
    
    
    /**
     * Base generator whose subclasses override generate; it also supplies the images the animation
     * paints. The fullHeight flag, read here and by paintAnimation, decides whether a text box is
     * painted at the height of all its text.
     */
    public static class BricAnimationGenerator {
        /**
         * Package-private; paintAnimation reads it directly from the looked-up generator.
         */
        boolean fullHeight;

        /**
         * Defaults to painting the member at its own bounds.
         */
        public BricAnimationGenerator() {
            this(false);
        }
        public BricAnimationGenerator(boolean useFullHeight) {
            fullHeight = useFullHeight;
        }

        /**
         * The base version has no animation. getFlashAnimation passes this null on, and
         * paintAnimation then paints nothing.
         */
        public Animation2D generate(VisualMember target) { 
            return null; 
        }

        /**
         * Paints one member into one image with MiscAWT.paint; the returned array holds exactly
         * that image.
         */
        public BufferedImage [] getImages(VisualMember target) {            
            VisualMember memberToPaint = target;
            if (fullHeight) {
                memberToPaint = getFullHeightMember(target);
            }
                    
            BufferedImage image  = 
                MiscAWT.paint(new VisualMember[]{memberToPaint}, null, false, false, false);

            return new BufferedImage[] {image};
        }
        
        /**
         * The tick is not used, so every tick gets the same images getImages produces.
         */
        public BufferedImage [] getImagesForTick(VisualMember target, float tick) {
            return getImages(target);
        }

        /**
         * Generator that returns the same Animation2D instance on every call, optionally wrapped
         * in a per-call translation to the target's home.
         */
        public static class Simple extends BricAnimationGenerator 
        {
            /**
             * Shared by every target this generator serves; only the wrapper made in generate is
             * new on each call.
             */
            Animation2D animation;
            boolean translate;

            /**
             * Keeps the default fullHeight of false, because the implicit super call reaches the
             * no-argument constructor, which passes false.
             */
            public Simple(Animation2D animation, boolean translate) {
                this.animation = animation;
                this.translate = translate;
            }

            public Animation2D generate(VisualMember target) {

            
                // With translate set, a new StaticTransformAnimation2D at the target's home wraps
                // the shared animation; without it the shared animation is returned as is.
                if (translate) {
                    return translateAnimationToHome(animation, target);
                } 
                return animation;
            }
        }
    }


    /**
     * Stage that shows the member's image unmoved at its home position; it serves as the hold step
     * between or after motion stages.
     */
    protected static Animation2D getTrivialAnimation(VisualMember target)
    {

        return translateAnimationToHome(new StaticImageAnimation2D(),
                                        target);
    }

    

    /**
     * Wraps the animation in a static transform whose rectangle starts at the home fractions and
     * has unit width and height. Example: a member at x 200 on an 800 pixel canvas gives 0.25.
     */
    protected static Animation2D translateAnimationToHome(Animation2D a, VisualMember target) {
        return new StaticTransformAnimation2D(a,
                                              new Rectangle2D.Double(getHomeX(target),
                                                                     getHomeY(target),
                                                                     1.0, 1.0));
    }




    


    

    /**
     * One effect. Its name is the map key, and the option at index i selects the generator at
     * index i, so the generators array must be at least as long as options.
     */
    public static class BricEffect 
    {
        String name;
        String [] options;
        BricAnimationGenerator [] animationGenerators;

        public BricEffect(String name, String options[], BricAnimationGenerator [] animationGenerators) {
            this.name = name;
            this.options = options;
            this.animationGenerators = animationGenerators;
        }
    }
        
    /**
     * Map from effect name to effect. add takes the key from the effect, and a second effect with
     * the same name replaces the first.
     */
    public static class EffectsMap extends HashMap<String, BricEffect> 
    {
        public void add(BricEffect e) {
            put(e.name, e);
        }
    }
    
    /**
     * Filled by the constructor and read by getNames, getOptions and getGenerator; nothing in this
     * class removes entries.
     */
    EffectsMap allEffects = new EffectsMap();

    /**
     * Generator for SPIN: a spin stage followed by a hold at home.
     */
    static class SpinGenerator extends BricAnimationGenerator {
        /**
         * Replaced by the constructor argument, so the initial 3 never reaches generate.
         */
        int rotationsPerSecond = 3;

        public SpinGenerator(int rot) {
            rotationsPerSecond = rot;
        }
        
        /**
         * Spin first, then a hold at home, with PAUSE_AT_END dividing the two stages.
         */
        public Animation2D generate(VisualMember target) {
            return new SequentialAnimation2D(new Animation2D[]{ getSpinAnimation(target),
                                                                NewTextObjectEffects.getTrivialAnimation(target)},
                                             true,NewTextObjectEffects.PAUSE_AT_END);
        }
        
        /**
         * Builds a DynamicTransformedAnimation2D whose rotation, anchor, scale and translation are
         * computed per tick from values fixed when this method runs.
         */
        public Animation2D getSpinAnimation(VisualMember target) {
            
            // Half of the member's width and height as canvas fractions; they are multiplied by
            // the painted dimension later to anchor the rotation.
            final double originalXPosition = getWidthPercent(target) / 2;

            final double originalYPosition = getHeightPercent(target) / 2;

            // Whole turns per second times the canvas duration rounded up, so the count is an
            // integer. Example: 2 rotations per second and a 1.2 second duration give 2 × 2 = 4
            // turns.
            final int rotations = rotationsPerSecond * (int)Math.ceil(target.getCanvas().getDuration());
            
            // The anonymous subclass captures rotations and the two half-size fractions, while
            // target is read again on each translation call.
            return new DynamicTransformedAnimation2D(new StaticImageAnimation2D() )
                    {
                        public double getRotation(float tick, Dimension dim)
                        {
                            // The angle in radians grows linearly with tick. At tick 0.5 with 4
                            // turns it is 4π, which is two full turns.
                            return  tick * 2 * Math.PI * rotations;
                        }
            
                        public double[] getTransformAnchor(float tick, Dimension dim)
                        {
                            // Example: a 200 pixel wide member on an 800 pixel canvas gives 0.125,
                            // and 0.125 × 800 = 100 pixels, half the member's width.
                            return new double[]{ originalXPosition * dim.getWidth(),
                                                 originalYPosition * dim.getHeight() };
                        }
                        
                        public double[] getScale(float tick, Dimension dim)
                        {
                            //scale from .01 to 1
                            double scale = (.01 + tick) / 1.01;
                            // The same factor applies on both axes. Tick 0 gives about 0.0099,
                            // tick 0.5 gives 0.5049 and tick 1 gives exactly 1.
                            return new double[]{scale, scale};
                        }

                        public double[] getTranslation(float tick, Dimension dim)
                        {
                            // Home fractions times the painted dimension give the member's pixel
                            // position, e.g. 0.25 × 800 = 200.
                            return new double[]{ getHomeX(target) * dim.getWidth(),
                                                 getHomeY(target) * dim.getHeight()
                            };
                        }
                    };
        }
    }

    
    /**
     * A single straight PathAnimation2D between two canvas-fraction points, carrying the static
     * image.
     */
    protected Animation2D getPathAnimation(float source_x, float source_y, float dest_x, float dest_y) {
        return  new PathAnimation2D(new StaticImageAnimation2D(),
                                    new Line2D.Float(source_x, source_y, 
                                                     dest_x, dest_y),
                                    1, 1);
        
    }

    /**
     * Two stages with PAUSE_AT_END: move from the source point to home, then hold there with
     * getTrivialAnimation.
     */
    protected Animation2D getFlyInAnimation(VisualMember target, float source_x, float source_y) {

        
        return new SequentialAnimation2D(new Animation2D[]{ 

                                             getPathAnimation(source_x, source_y,
                                                              getHomeX(target), getHomeY(target)),

                                             getTrivialAnimation(target)
                                         },
                                         true, PAUSE_AT_END);
        
    }

    /**
     * The reverse of getFlyInAnimation: hold at home first, then move from home to the
     * destination, staged with PAUSE_AT_START.
     */
    protected Animation2D getFlyOutAnimation(VisualMember target, float dest_x, float dest_y) {
        return new SequentialAnimation2D(new Animation2D[]{ 
                                             getTrivialAnimation(target),

                                             getPathAnimation(getHomeX(target), getHomeY(target),
                                                              dest_x, dest_y)
                                         },
                                         true, PAUSE_AT_START);
        
    }
 



    /**
     * Accepts every member without checking its type.
     */
    public boolean canRender(VisualMember target) { return true; }
    
    
    /**
     * The names come out in HashMap order, which is not fixed.
     */
    public String[] getNames() {
        Set<String> effectsKeys = allEffects.keySet();
        
        return effectsKeys.toArray(new String[effectsKeys.size()]);
        
    }

    
       
    /**
     * Returns the effect's own options array, not a copy, so changing its elements changes which
     * generator getGenerator finds. An unknown name gives null, and galaxy gives an empty array.
     */
    public String[] getOptions(String n) {
        BricEffect e = allEffects.get(n);
        if (e != null) {
            return e.options;
        }
        return null;
        
    }




    /**
     * For a VisualTextBox, returns a clone whose bounds keep the original x, y and width but use
     * getFullHeight as the height. Any other member is returned unchanged.
     */
    public static VisualMember getFullHeightMember(VisualMember target) {
        if (target instanceof VisualTextBox) {
            // The new bounds are set on this clone, not on target.
            VisualTextBox tb = (VisualTextBox) target.cloneNode();
            
            Rectangle2D rect = target.getBounds();
            rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), getFullHeight(tb));
            tb.setBounds(rect);
            return tb;
        }
        return target;
    }

    /**
     * Measures the text by laying out a clone in a box of very large height and summing the height
     * of each resulting line.
     */
    private static float getFullHeight(VisualTextBox vtb) {
        VisualTextBox changedTextBox = (VisualTextBox) vtb.cloneNode();
        // Integer.MAX_VALUE, about 2.1 billion, is used as the layout box height.
        double bigHeight = Integer.MAX_VALUE;
        changedTextBox.setBounds(new Rectangle2D.Double(0, 0, vtb.getWidth(), bigHeight));
        // Laid out with hidden selection behaviour; the height of each TextLine is measured with
        // TextEffects.getLayoutHeight and added up below.
        TextLine lines [] = changedTextBox.getTextBox().getLayouts(TextBox.SelectionBehavior.HIDE);
        float textHeight = 0;
        for (int i = 0; i < lines.length; i++) {
            textHeight += TextEffects.getLayoutHeight(lines[i]);
        }
        // Never below the box's current height. Example: lines of 20 and 25 pixels in a 60 pixel
        // box give 60, and in a 30 pixel box they give 45.
        return Math.max(textHeight,vtb.getHeight());
    }


    /**
     * Builds a fresh animation on each call, paints the member (or its full-height clone when the
     * generator asks for one) into an image, and draws the animation at tick into g. Unknown
     * effects, or a generator returning null, paint nothing.
     */
    public void paintAnimation(Graphics2D g, VisualMember target, String effect, String optionName, float tick) {
        Animation2D a = getFlashAnimation(target, effect, optionName);
        
        
        if (a != null) {
            VisualMember memberToPaint = target;
            // Looked up a second time only to read fullHeight; getFlashAnimation resolved the same
            // generator for the animation.
            BricAnimationGenerator gen = getGenerator(effect, optionName);
            if (gen != null && gen.fullHeight) {
                memberToPaint = getFullHeightMember(target);
            }
                    
            
            // Painting a single member into one image matches what getImages produces for the same
            // generator.
            BufferedImage image
                = MiscAWT.paint(new Object[]{memberToPaint}, null, false, false, false);
            // The canvas size is passed as the dimension, and SpinGenerator's transform multiplies
            // its fractions by it, e.g. 0.25 × 800 = 200 pixels.
            a.paint(g, new BufferedImage[]{image}, new Dimension(target.getCanvas().getWidth(), 
                                                                 target.getCanvas().getHeight()), tick);
            // The image is passed to checkinImage once drawn and is not used again in this method.
            ImageUtilities.checkinImage(image);
        }
    }




    
    /**
     * Returns a new Animation2D on each call from the generator chosen by getGenerator. It returns
     * null when the effect name is unknown or when the generator's generate returns null.
     */
    public Animation2D getFlashAnimation(VisualMember target, String effect, String optionName) {

        BricAnimationGenerator gen = getGenerator(effect, optionName);
        if (gen == null) { return null; }

        // Called anew each time, so Simple returns its shared animation under a new wrapper while
        // the other generators build new objects.
        Animation2D a = gen.generate(target);

        return a;
    }

    

    /**
     * Resolves an effect name and option to a generator. An unknown effect gives null, and an
     * option not in the array, including a null option, selects index 0.
     */
    private BricAnimationGenerator getGenerator(String name, String optionName) 
    {
        BricEffect e = allEffects.get(name);
        if (e == null) { return null; }
                
        // Example: CREDITS with DOWN finds index 1, while CREDITS with SLOW finds -1 and falls
        // back to UP at index 0.
        int option = ArrayUtils.indexOf(e.options, optionName, 0);
        if (option == -1) {
            //unknown option falls back to the first one
            option = 0;
        }
                
        // With galaxy's empty options, this reads index 0 of its one-element generator array.
        return e.animationGenerators[option];
    }


    /**
     * Same lookup as getFlashAnimation, but returns the generator's static images; an unknown
     * effect gives null.
     */
    public BufferedImage [] getFlashAnimationImages(VisualMember target, String effect, String optionName) {
        BricAnimationGenerator f = getGenerator(effect, optionName);
        if (f == null) { return null; }
        return f.getImages(target);
    }
    
    /**
     * Accepts every combination, even an effect name that getGenerator cannot resolve.
     */
    public boolean canFlashRender(VisualMember target, String effect, String optionName) {
        return true;
    }




    /**
     * Left edge as a fraction of canvas width, e.g. x 200 on an 800 pixel canvas gives 0.25. The
     * single-argument helpers below forward the target's bounds and canvas the same way.
     */
    private static float getHomeX(Rectangle2D bounds, VisualCanvas canvas) { 
        return (float)(bounds.getX() / canvas.getWidth()); 
    }

    private static float getHomeX(VisualMember target) {
        return getHomeX(target.getBounds(), target.getCanvas());
    }

    /**
     * Top edge as a fraction of canvas height, e.g. y 100 on a 400 pixel canvas gives 0.25.
     */
    private static float getHomeY(Rectangle2D bounds, VisualCanvas canvas) { 
        return (float)(bounds.getY() / canvas.getHeight()); 
    }

    private static float getHomeY(VisualMember target) {
        return getHomeY(target.getBounds(), target.getCanvas());
    }

    /**
     * Width as a fraction of canvas width, e.g. 200 of 800 pixels gives 0.25.
     */
    private static float getWidthPercent(Rectangle2D bounds, VisualCanvas canvas) {
        return (float)(bounds.getWidth() / canvas.getWidth());
    }

    private static float getWidthPercent(VisualMember target) {
        return getWidthPercent(target.getBounds(), target.getCanvas());
    }

    /**
     * Height as a fraction of canvas height; it can exceed 1 for a full-height clone taller than
     * the canvas.
     */
    private static float getHeightPercent(Rectangle2D bounds, VisualCanvas canvas) {
        return (float) (bounds.getHeight() / canvas.getHeight());
    }

    private static float getHeightPercent(VisualMember target) {
        return getHeightPercent(target.getBounds(), target.getCanvas());
    }

    /**
     * Minus the height fraction places the member's bottom edge on the canvas top edge, so a 100
     * pixel member on a 400 pixel canvas starts at -0.25.
     */
    private static float getOffscreenNorthY(Rectangle2D bounds, VisualCanvas canvas) {
        return -getHeightPercent(bounds, canvas);
    }
    

    private static float getOffscreenNorthY(VisualMember target) {
        return getOffscreenNorthY(target.getBounds(), target.getCanvas());
    }


    /**
     * Always 1, which puts the member's top edge on the canvas bottom edge whatever its size.
     */
    private static float getOffscreenSouthY(Rectangle2D bounds, VisualCanvas canvas) {
        return 1;
    }

    private static float getOffscreenSouthY(VisualMember target) {
        return getOffscreenSouthY(target.getBounds(), target.getCanvas());
    }


    /**
     * Minus the width fraction puts the right edge on the canvas left edge; a 200 pixel member on
     * an 800 pixel canvas gives -0.25.
     */
    private static float getOffscreenWestX(Rectangle2D bounds, VisualCanvas canvas) {
        return -getWidthPercent(bounds, canvas);
    }

    private static float getOffscreenWestX(VisualMember target) {
        return getOffscreenWestX(target.getBounds(), target.getCanvas());
    }

    /**
     * Always 1, so the left edge sits on the canvas right edge.
     */
    private static float getOffscreenEastX(Rectangle2D bounds, VisualCanvas canvas) {
        return 1;
    }

    private static float getOffscreenEastX(VisualMember target) {
                return getOffscreenEastX(target.getBounds(), target.getCanvas());
    }




  /**
   * Reports whether an owned effect shows the member in its first frame. Fly-ins, both fly
   * in-and-out keys, galaxy, spin and credits start hidden, and fade starts hidden for IN and
   * IN_AND_OUT. Every other owned name starts visible, such as FLY_OUT, or FADE with OUT.
   */
  public static boolean isEffectVisibleFromStart(String name, String styleName) {
      //Is this even our effect ??
      if (doIOwnThis(name)) {
          
          //Always false for Fly's
          if (name.equals(FLY_IN) 
              || name.equals(FLY_IN_AND_OUT_PAUSE) 
              || name.equals(FLY_IN_AND_OUT_DIRECT) 
              || name.equals(FLY_IN_AND_OUT_PAUSE) ||
              // Spin always goes up to (1, 1) 
              name.equals(GALAXY) || name.equals(SPIN) || name.equals(CREDITS)) 
              
          {
              // Fly-ins and credits begin at offscreen points, and spin begins at a scale of about
              // 0.0099.
              return false;
          }
          //Fading in starts hidden
          else if (name.equals(NewTextObjectEffects.FADE)
                   && ( (NewTextObjectEffects.IN.equals(styleName) || NewTextObjectEffects.IN_AND_OUT.equals(styleName)))) {
              return false;
          } 
              
          // Also reached by option names such as effects.up, which doIOwnThis accepts because they
          // are declared String fields.
          return true;
      }

      //If we aren't responsible for this effect return false 
      return false;
  }
  
  /**
   * Reports whether an owned effect shows the member in its last frame. FLY_OUT, both fly
   * in-and-out keys, galaxy and credits end hidden, and fade ends hidden for OUT and IN_AND_OUT.
   * The rest end visible, spin included, because its last stage holds the member at home.
   */
  public static boolean isEffectVisibleFromEnd(String name, String styleName) {

      if (doIOwnThis(name)) {
          //Always false for fly out and fly in / out
          if (name.equals(FLY_OUT)
              || name.equals(FLY_IN_AND_OUT_PAUSE) 
              || name.equals(FLY_IN_AND_OUT_DIRECT) 
              || name.equals(FLY_IN_AND_OUT_PAUSE) 
              || name.equals(GALAXY)
              || name.equals(CREDITS))
          {
              // Fly-outs end at an offscreen point, and credits end past the opposite canvas edge.
              return false;
          }
          //Fading out ends hidden
          else if (name.equals(NewTextObjectEffects.FADE)
                   && ( (NewTextObjectEffects.OUT.equals(styleName) || NewTextObjectEffects.IN_AND_OUT.equals(styleName)))) {
              return false;
          } 
          // Reached by FLY_IN, SPIN, fade IN and the other owned names not matched above.
          return true;
      }
      //We aren't responsible for this effect, return false
      return false;
  }



  //Utility in this class for figuring out of the name of the image effect
  // is the one this class can render, or not
  private static boolean doIOwnThis(String name) {
      // A fresh instance is built on every call, which runs the constructor and every field
      // initializer, so each visibility query builds all the effects again.
      NewTextObjectEffects imageEffectInstance = new NewTextObjectEffects();
      try {
          // Includes the private and static fields of this class: the effect keys, option names,
          // stage arrays, the BricEffect fields and allEffects.
          Field [] fields =  NewTextObjectEffects.class.getDeclaredFields();
          for (int i = 0; i < fields.length; i++) {
              // Static fields ignore the instance argument, and instance fields are read from
              // imageEffectInstance. The String constants are the values that can match, so a name
              // is owned when it equals any declared key or option name.
              if (fields[i].get(imageEffectInstance).equals(name)) {
                  return true;
              }
          }
      } catch (IllegalAccessException iae) {
          // An access failure is printed to standard error and treated as not owned.
          System.err.println(iae);
          return false;
      }
          return false;
                 
  }
}
