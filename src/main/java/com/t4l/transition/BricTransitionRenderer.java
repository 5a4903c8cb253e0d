/*
 * Supplies a fixed catalog of image-to-image transitions and paints a chosen one between two
 * frames. Each public static BricTransition constant bundles a transition key string with option
 * key strings and matching Animation2D instances. The constructor copies these constants into a
 * per-instance list, and getTransitions hands that list back in the same order. Painting casts the
 * Transition to BricTransition, asks it for the Animation2D that matches the TransitionOption, and
 * lets that animation draw both images at the given progress. The Paintable overload first turns
 * each Paintable into a BufferedImage, borrowing pooled images from ImageUtilities where needed
 * and returning them once painting ends.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.welvovo.animation2d.Animation2D;
import com.welvovo.image.transition.spunk.CollapseTransition2D;
import com.welvovo.image.transition.spunk.CubeTransition2D;
import com.welvovo.image.transition.spunk.DotsTransition2D;
import com.welvovo.image.transition.spunk.FlipTransition2D;
import com.welvovo.image.transition.spunk.FlurryTransition2D;
import com.welvovo.image.transition.spunk.GooTransition2D;
import com.welvovo.image.transition.spunk.HalftoneTransition2D;
import com.welvovo.image.transition.spunk.KaleidoscopeTransition2D;
import com.welvovo.image.transition.spunk.LevitateTransition2D;
import com.welvovo.image.transition.spunk.ScribbleTransition2D;
import com.welvovo.image.transition.spunk.SpiralTransition2D;
import com.welvovo.image.transition.spunk.SquareRainTransition2D;
import com.welvovo.image.transition.spunk.SquaresTransition2D;
import com.welvovo.image.transition.spunk.StarsTransition2D;
import com.welvovo.image.transition.spunk.SwivelTransition2D;
import com.welvovo.image.transition.spunk.TossTransition2D;
import com.welvovo.image.transition.spunk.WaveTransition2D;
import com.welvovo.image.transition.spunk.WeaveTransition2D;
import com.welvovo.image.transition.spunk.ZoomTransition2D;
import com.welvovo.image.transition.vanilla.BarsTransition2D;
import com.welvovo.image.transition.vanilla.BatTransition2D;
import com.welvovo.image.transition.vanilla.BlendTransition2D;
import com.welvovo.image.transition.vanilla.BlindsTransition2D;
import com.welvovo.image.transition.vanilla.BoxTransition2D;
import com.welvovo.image.transition.vanilla.CheckerboardTransition2D;
import com.welvovo.image.transition.vanilla.CircleTransition2D;
import com.welvovo.image.transition.vanilla.CurtainTransition2D;
import com.welvovo.image.transition.vanilla.DiamondsTransition2D;
import com.welvovo.image.transition.vanilla.DropTransition2D;
import com.welvovo.image.transition.vanilla.MotionBlendTransition2D;
import com.welvovo.image.transition.vanilla.PivotTransition2D;
import com.welvovo.image.transition.vanilla.PushTransition2D;
import com.welvovo.image.transition.vanilla.RadialWipeTransition2D;
import com.welvovo.image.transition.vanilla.RevealTransition2D;
import com.welvovo.image.transition.vanilla.RotateTransition2D;
import com.welvovo.image.transition.vanilla.ScaleTransition2D;
import com.welvovo.image.transition.vanilla.SlideTransition2D;
import com.welvovo.image.transition.vanilla.SplitTransition2D;
import com.welvovo.image.transition.vanilla.StarTransition2D;
import com.welvovo.image.transition.vanilla.WipeTransition2D;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

public class BricTransitionRenderer implements TransitionRenderer {

	/** Flags whether or not the "limited" version of the BLINDS transition should be used. */
	public static boolean USE_LIMITED_BLINDS = false;
	
	/**
	 * Transition keys share the "bricTransitions." prefix and option keys the
	 * "bricTransitions.options." prefix; each key is handed to a BricTransition constructor below,
	 * so changing a value changes the identifier that transition is built with.
	 */
	public static final String TRANSITION_WAVE_KEY = "bricTransitions.wave";
	public static final String TRANSITION_TOSS_KEY = "bricTransitions.toss";
	public static final String TRANSITION_SWIVEL_KEY = "bricTransitions.swivel";
	public static final String TRANSITION_STARS_KEY = "bricTransitions.stars";
	public static final String TRANSITION_STAR_KEY = "bricTransitions.star";
	public static final String TRANSITION_SQUARES_KEY = "bricTransitions.squares";
	public static final String TRANSITION_SQUARE_RAIN_KEY = "bricTransitions.squareRain";

	/**
	 * Sprawl and plain are used only by SPIRAL, which pairs plain with SpiralTransition2D(false)
	 * and sprawl with SpiralTransition2D(true).
	 */
	public static final String OPTION_SPRAWL_KEY = "bricTransitions.options.sprawl";
	public static final String OPTION_PLAIN_KEY = "bricTransitions.options.plain";
	public static final String TRANSITION_SPIRAL_KEY = "bricTransitions.spiral";
	
	public static final String TRANSITION_SLIDE_KEY = "bricTransitions.slide";
	
	public static final String OPTION_TWICE_KEY = "bricTransitions.options.twice";
	public static final String OPTION_ONCE_KEY = "bricTransitions.options.once";
	public static final String TRANSITION_SCRIBBLE_KEY = "bricTransitions.scribble";
	
	public static final String TRANSITION_SCALE_KEY = "bricTransitions.scale";
	public static final String TRANSITION_ROTATE_KEY = "bricTransitions.rotate";
	public static final String TRANSITION_REVEAL_KEY = "bricTransitions.reveal";
	
	/**
	 * The clockwise options are shared by RADIAL_WIPE and SWIVEL; in both, clockwise is built with
	 * 6 and counter-clockwise with 5.
	 */
	public static final String OPTION_COUNTER_CLOCKWISE_KEY = "bricTransitions.options.counterClockwise";
	public static final String OPTION_CLOCKWISE_KEY = "bricTransitions.options.clockwise";
	public static final String TRANSITION_RADIAL_KEY = "bricTransitions.radial";
	
	public static final String OPTION_BOTTOM_RIGHT_KEY = "bricTransitions.options.bottomRight";
	public static final String OPTION_BOTTOM_LEFT_KEY = "bricTransitions.options.bottomLeft";
	public static final String OPTION_TOP_RIGHT_KEY = "bricTransitions.options.topRight";
	public static final String OPTION_TOP_LEFT_KEY = "bricTransitions.options.topLeft";
	public static final String TRANSITION_PIVOT_KEY = "bricTransitions.pivot";
	
	public static final String TRANSITION_LEVITATE_KEY = "bricTransitions.levitate";
	public static final String TRANSITION_KALEIDOSCOPE_KEY = "bricTransitions.kaleidoscope";
	public static final String TRANSITION_HALFTONE_KEY = "bricTransitions.halftone";
	public static final String TRANSITION_GOO_KEY = "bricTransitions.goo";
	
	public static final String TRANSITION_FLURRY_KEY = "bricTransitions.flurry";
	public static final String TRANSITION_DROP_KEY = "bricTransitions.drop";
	public static final String TRANSITION_DOTS_KEY = "bricTransitions.dots";
	
	/**
	 * The size options are used only by DIAMONDS, which passes 90, 150 and 250 to its animations
	 * in the same small, medium, big order.
	 */
	public static final String OPTION_BIG_KEY = "bricTransitions.options.big";
	public static final String OPTION_MEDIUM_KEY = "bricTransitions.options.medium";
	public static final String OPTION_SMALL_KEY = "bricTransitions.options.small";
	public static final String TRANSITION_DIAMONDS_KEY = "bricTransitions.diamonds";
	
	
	public static final String TRANSITION_CURTAIN_KEY = "bricTransitions.curtain";
	public static final String TRANSITION_COLLAPSE_KEY = "bricTransitions.collapse";
	public static final String TRANSITION_CHECKERBOARD_KEY = "bricTransitions.checkerboard";
	
	public static final String TRANSITION_BOX_KEY = "bricTransitions.box";
	
	// Horizontal and vertical options used by the bars transition.
	public static final String OPTION_VERTICAL_KEY = "bricTransitions.options.vertical";
	public static final String OPTION_HORIZONTAL_KEY = "bricTransitions.options.horizontal";
	public static final String TRANSITION_BARS_KEY = "bricTransitions.bars";
	
	public static final String OPTION_VERTICAL_OUT_KEY = "bricTransitions.options.verticalOut";
	public static final String OPTION_VERTICAL_IN_KEY = "bricTransitions.options.verticalIn";
	public static final String OPTION_HORIZONTAL_OUT_KEY = "bricTransitions.options.horizontalOut";
	public static final String OPTION_HORIZONTAL_IN_KEY = "bricTransitions.options.horizontalIn";
	public static final String TRANSITION_SPLIT_KEY = "bricTransitions.split";
	
	public static final String TRANSITION_PUSH_KEY = "bricTransitions.push";
	public static final String TRANSITION_MOTION_BLEND_KEY = "bricTransitions.motionBlend";
	public static final String TRANSITION_FLIP_KEY = "bricTransitions.flip";
	public static final String TRANSITION_CUBE_KEY = "bricTransitions.cube";
	public static final String TRANSITION_CIRCLE_KEY = "bricTransitions.circle";
	
	public static final String TRANSITION_BLINDS_KEY = "bricTransitions.blinds";
	public static final String TRANSITION_BLINDS_2_KEY = "bricTransitions.blinds2";
	public static final String TRANSITION_BLEND_KEY = "bricTransitions.blend";
	
	/**
	 * In and out are shared by BAT, CIRCLE, BOX, FLURRY, HALFTONE, ROTATE, SCALE and STAR; in
	 * every one of them the in animation is built with 7 and the out animation with 8.
	 */
	public static final String OPTION_OUT_KEY = "bricTransitions.options.out";
	public static final String OPTION_IN_KEY = "bricTransitions.options.in";
    public static final String TRANSITION_BAT_KEY = "bricTransitions.bat";
    
    public static final String TRANSITION_ZOOM_KEY = "bricTransitions.zoom";
    public static final String TRANSITION_WIPE_KEY = "bricTransitions.wipe";
    public static final String TRANSITION_WEAVE_KEY = "bricTransitions.weave";
    public static final String TRANSITION_COMB_KEY = "bricTransitions.comb";
    
    /**
     * Wherever the direction options appear below, left is paired with 2, right with 1, up with 3
     * and down with 4; STARS, TOSS and ZOOM offer only left and right, and BLINDS_2 offers only
     * right and down.
     */
    public static final String OPTION_DOWN_KEY = "bricTransitions.options.down";
    public static final String OPTION_UP_KEY = "bricTransitions.options.up";
    public static final String OPTION_RIGHT_KEY = "bricTransitions.options.right";
    public static final String OPTION_LEFT_KEY = "bricTransitions.options.left";
    
	/**
	 * The option array and the animation array are parallel: each option key sits at the same
	 * position as the animation built for it. Both arrays must keep the same length and order
	 * whenever an entry is added or moved. Every Animation2D here is created once, when the class
	 * loads, and is shared by all renderer instances.
	 */
	public static final BricTransition BAT = new BricTransition(TRANSITION_BAT_KEY, new String[] {OPTION_IN_KEY, OPTION_OUT_KEY}, 
			new Animation2D[] {new BatTransition2D(7), new BatTransition2D(8)});
	
	/**
	 * Single-animation form with no option keys, used by the transitions that offer no choices.
	 */
	public static final BricTransition BLEND = new BricTransition(TRANSITION_BLEND_KEY, new BlendTransition2D());
	
	/**
	 * The constructor adds either this four-direction version or BLINDS_2, never both.
	 */
	public static final BricTransition BLINDS = new BricTransition(TRANSITION_BLINDS_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new BlindsTransition2D(2), 
					new BlindsTransition2D(1),
					new BlindsTransition2D(3),
					new BlindsTransition2D(4)});
	
	/**
	 * Reuses codes 1 and 4 from BLINDS for the two directions it keeps; it reaches a renderer's
	 * list only when USE_LIMITED_BLINDS is true at construction time.
	 */
	public static final BricTransition BLINDS_2 = new BricTransition(TRANSITION_BLINDS_2_KEY, 
			new String[] {OPTION_RIGHT_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new BlindsTransition2D(1),
					new BlindsTransition2D(4)});
	
	public static final BricTransition CIRCLE = new BricTransition(TRANSITION_CIRCLE_KEY,
			new String[] {OPTION_IN_KEY, OPTION_OUT_KEY},
			new Animation2D[] {new CircleTransition2D(7),
					new CircleTransition2D(8)});
	
	/**
	 * Longer constructor form, with an int before the key and a float and a boolean after the
	 * arrays; FLIP and RADIAL_WIPE use it with other values, while DIAMONDS, KALEIDOSCOPE and WAVE
	 * pass only the leading int.
	 */
	public static final BricTransition CUBE = new BricTransition(2, TRANSITION_CUBE_KEY,
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new CubeTransition2D(2), 
					new CubeTransition2D(1),
					new CubeTransition2D(3),
					new CubeTransition2D(4)},
					0.5F, false);
					
	public static final BricTransition FLIP = new BricTransition(2, TRANSITION_FLIP_KEY,
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new FlipTransition2D(2), 
					new FlipTransition2D(1),
					new FlipTransition2D(3),
					new FlipTransition2D(4)},
					0.20F, false);
	
	public static final BricTransition MOTION_BLEND = new BricTransition(TRANSITION_MOTION_BLEND_KEY, new MotionBlendTransition2D());
	
	public static final BricTransition PUSH = new BricTransition(TRANSITION_PUSH_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new PushTransition2D(2), 
					new PushTransition2D(1),
					new PushTransition2D(3),
					new PushTransition2D(4)});
	
	/**
	 * Horizontal options are built with 9 and vertical options with 10; the boolean is true for
	 * each in variant and false for each out variant.
	 */
	public static final BricTransition SPLIT = new BricTransition(TRANSITION_SPLIT_KEY, 
			new String[] {OPTION_HORIZONTAL_IN_KEY, OPTION_HORIZONTAL_OUT_KEY, OPTION_VERTICAL_IN_KEY, OPTION_VERTICAL_OUT_KEY}, 
			new Animation2D[] {new SplitTransition2D(9, true), 
					new SplitTransition2D(9, false),
					new SplitTransition2D(10, true),
					new SplitTransition2D(10, false)});
	
	/**
	 * Reuses 9 for horizontal and 10 for vertical, as SPLIT does, but passes true to both entries.
	 */
	public static final BricTransition BARS = new BricTransition(TRANSITION_BARS_KEY, 
			new String[] {OPTION_HORIZONTAL_KEY, OPTION_VERTICAL_KEY}, 
			new Animation2D[] {new BarsTransition2D(9, true), 
					new BarsTransition2D(10, true)});

	public static final BricTransition BOX = new BricTransition(TRANSITION_BOX_KEY,
			new String[] {OPTION_IN_KEY, OPTION_OUT_KEY},
			new Animation2D[] {new BoxTransition2D(7),
					new BoxTransition2D(8)});
	
	public static final BricTransition CHECKERBOARD = new BricTransition(TRANSITION_CHECKERBOARD_KEY,
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new CheckerboardTransition2D(2), 
					new CheckerboardTransition2D(1),
					new CheckerboardTransition2D(3),
					new CheckerboardTransition2D(4)});
	
	public static final BricTransition COLLAPSE = new BricTransition(TRANSITION_COLLAPSE_KEY, new CollapseTransition2D());
	public static final BricTransition CURTAIN = new BricTransition(TRANSITION_CURTAIN_KEY, new CurtainTransition2D());
	/**
	 * Three options rather than two or four; the leading int is 2, as for CUBE, FLIP and
	 * KALEIDOSCOPE.
	 */
	public static final BricTransition DIAMONDS = new BricTransition(2, TRANSITION_DIAMONDS_KEY,
			new String[] {OPTION_SMALL_KEY, OPTION_MEDIUM_KEY, OPTION_BIG_KEY},
			new Animation2D[] {new DiamondsTransition2D(90),
					new DiamondsTransition2D(150),
					new DiamondsTransition2D(250)});
	public static final BricTransition DOTS = new BricTransition(TRANSITION_DOTS_KEY, new DotsTransition2D());
	public static final BricTransition DROP = new BricTransition(TRANSITION_DROP_KEY, new DropTransition2D());
	public static final BricTransition FLURRY = new BricTransition(TRANSITION_FLURRY_KEY, new String[] {OPTION_IN_KEY, OPTION_OUT_KEY}, new Animation2D[] {new FlurryTransition2D(7), new FlurryTransition2D(8)});
	public static final BricTransition GOO = new BricTransition(TRANSITION_GOO_KEY, new GooTransition2D());
	public static final BricTransition HALFTONE = new BricTransition(TRANSITION_HALFTONE_KEY, new String[] {OPTION_IN_KEY, OPTION_OUT_KEY}, 
			new Animation2D[] {new HalftoneTransition2D(7), new HalftoneTransition2D(8)});
	public static final BricTransition KALEIDOSCOPE = new BricTransition(2, TRANSITION_KALEIDOSCOPE_KEY, new KaleidoscopeTransition2D());
	
	
	public static final BricTransition LEVITATE = new BricTransition(TRANSITION_LEVITATE_KEY, new LevitateTransition2D());
	/**
	 * Corners are listed top-left, top-right, bottom-left, bottom-right and paired with 14, 15, 16
	 * and 17 in that order, all with true.
	 */
	public static final BricTransition PIVOT = new BricTransition(TRANSITION_PIVOT_KEY, 
			new String[] {OPTION_TOP_LEFT_KEY, OPTION_TOP_RIGHT_KEY, OPTION_BOTTOM_LEFT_KEY, OPTION_BOTTOM_RIGHT_KEY},
			new Animation2D[] {
					new PivotTransition2D(14, true),
					new PivotTransition2D(15, true),
					new PivotTransition2D(16, true),
					new PivotTransition2D(17, true)});
	/**
	 * Leading int 0, float 0.20F and boolean true; the direction codes match SWIVEL's.
	 */
	public static final BricTransition RADIAL_WIPE = new BricTransition(0, TRANSITION_RADIAL_KEY,
			new String[] {OPTION_CLOCKWISE_KEY, OPTION_COUNTER_CLOCKWISE_KEY}, 
			new Animation2D[] {new RadialWipeTransition2D(6), 
					new RadialWipeTransition2D(5)}, 0.20F, true);
	public static final BricTransition REVEAL = new BricTransition(TRANSITION_REVEAL_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new RevealTransition2D(2), 
					new RevealTransition2D(1),
					new RevealTransition2D(3),
					new RevealTransition2D(4)});
	public static final BricTransition ROTATE = new BricTransition(TRANSITION_ROTATE_KEY,
			new String[] {OPTION_IN_KEY, OPTION_OUT_KEY},
			new Animation2D[] {new RotateTransition2D(7),
					new RotateTransition2D(8)});
	public static final BricTransition SCALE = new BricTransition(TRANSITION_SCALE_KEY, new String[] {OPTION_IN_KEY, OPTION_OUT_KEY},
			new Animation2D[] {new ScaleTransition2D(7),
					new ScaleTransition2D(8)});
	/**
	 * Once is built with false and twice with true, so reordering the keys without the animations
	 * would swap the variants.
	 */
	public static final BricTransition SCRIBBLE = new BricTransition(TRANSITION_SCRIBBLE_KEY, new String[] {OPTION_ONCE_KEY, OPTION_TWICE_KEY},
			new Animation2D[] {new ScribbleTransition2D(false),
					new ScribbleTransition2D(true)});
	public static final BricTransition SLIDE = new BricTransition(TRANSITION_SLIDE_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new SlideTransition2D(2), 
					new SlideTransition2D(1),
					new SlideTransition2D(3),
					new SlideTransition2D(4)});
	public static final BricTransition SPIRAL = new BricTransition(TRANSITION_SPIRAL_KEY,
			new String[] {OPTION_PLAIN_KEY, OPTION_SPRAWL_KEY},
			new Animation2D[] {new SpiralTransition2D(false),
					new SpiralTransition2D(true)});
	public static final BricTransition SQUARE_RAIN = new BricTransition(TRANSITION_SQUARE_RAIN_KEY, new SquareRainTransition2D());
	public static final BricTransition SQUARES = new BricTransition(TRANSITION_SQUARES_KEY, new SquaresTransition2D());
	public static final BricTransition STAR = new BricTransition(TRANSITION_STAR_KEY, new String[] {OPTION_IN_KEY, OPTION_OUT_KEY},
			new Animation2D[] {new StarTransition2D(7),
					new StarTransition2D(8)});
	public static final BricTransition STARS = new BricTransition(TRANSITION_STARS_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY},
			new Animation2D[] {new StarsTransition2D(2), 
					new StarsTransition2D(1)});
	public static final BricTransition SWIVEL = new BricTransition(TRANSITION_SWIVEL_KEY,
			new String[] {OPTION_CLOCKWISE_KEY, OPTION_COUNTER_CLOCKWISE_KEY}, 
			new Animation2D[] {new SwivelTransition2D(6), 
					new SwivelTransition2D(5)});
	public static final BricTransition TOSS = new BricTransition(TRANSITION_TOSS_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY},
			new Animation2D[] {new TossTransition2D(2), 
					new TossTransition2D(1)});
	public static final BricTransition WAVE = new BricTransition(1, TRANSITION_WAVE_KEY,
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new WaveTransition2D(2), 
					new WaveTransition2D(1),
					new WaveTransition2D(3),
					new WaveTransition2D(4)});
	public static final BricTransition WEAVE = new BricTransition(TRANSITION_WEAVE_KEY, new WeaveTransition2D());
	public static final BricTransition COMB = new BricTransition(TRANSITION_COMB_KEY, new CombTransition2D() );
	public static final BricTransition WIPE = new BricTransition(TRANSITION_WIPE_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY, OPTION_UP_KEY, OPTION_DOWN_KEY}, 
			new Animation2D[] {new WipeTransition2D(2), 
					new WipeTransition2D(1),
					new WipeTransition2D(3),
					new WipeTransition2D(4)});
	public static final BricTransition ZOOM = new BricTransition(TRANSITION_ZOOM_KEY, 
			new String[] {OPTION_LEFT_KEY, OPTION_RIGHT_KEY},
			new Animation2D[] {new ZoomTransition2D(2), 
					new ZoomTransition2D(1)});
	
	/**
	 * Raw Vector of BricTransition constants, filled only by the constructor; its order is the
	 * order getTransitions returns. Each instance has its own list, but the elements are the
	 * shared static constants.
	 */
	Vector transitions = new Vector();
	
	/**
	 * Adds every constant declared above exactly once, except that only one of BLINDS and BLINDS_2
	 * is included. A constant declared but not added here never reaches callers of getTransitions.
	 */
	public BricTransitionRenderer() {
		transitions.add(COLLAPSE);
		transitions.add(DOTS);
		transitions.add(FLURRY);
		transitions.add(GOO);
		transitions.add(HALFTONE);
		transitions.add(KALEIDOSCOPE);
		transitions.add(LEVITATE);
		transitions.add(SCRIBBLE);
		transitions.add(SPIRAL);
		transitions.add(SQUARE_RAIN);
		transitions.add(SQUARES);
		transitions.add(STARS);
		transitions.add(SWIVEL);
		transitions.add(TOSS);
		transitions.add(WAVE);
		transitions.add(WEAVE);
		transitions.add(COMB);
		transitions.add(ZOOM);
		
		transitions.add(BARS);
		transitions.add(BAT);
		transitions.add(BLEND);
		transitions.add(MOTION_BLEND);
		// USE_LIMITED_BLINDS is read only at this point, so it must be set before a renderer is
		// constructed; changing it later does not alter lists already built.
		if ( USE_LIMITED_BLINDS )
			transitions.add(BLINDS_2);
		else
			transitions.add(BLINDS);
		transitions.add(BOX);
		transitions.add(CHECKERBOARD);
		transitions.add(CIRCLE);
		transitions.add(CUBE);
		transitions.add(FLIP);

		transitions.add(CURTAIN);
		transitions.add(DIAMONDS);
		transitions.add(DROP);
		transitions.add(PUSH);
		transitions.add(REVEAL);
		transitions.add(PIVOT);
		transitions.add(SLIDE);
		transitions.add(RADIAL_WIPE);
		transitions.add(ROTATE);
		transitions.add(SPLIT);
		transitions.add(SCALE);
		
		transitions.add(STAR);
		transitions.add(WIPE);
		
	}

	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#finishedTransition(com.t4l.transition.Transition, com.t4l.transition.TransitionOption, java.awt.Dimension)
	 */
	public void finishedTransition(Transition transition, TransitionOption option, Dimension transitionSize) {
		// NOT IMPLEMENTED
	}

	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#getEstimatedPerformance(com.t4l.transition.Transition, com.t4l.transition.TransitionOption)
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		// A BricTransition reports its stored performance value. Any other Transition gets 2, and
		// so does null, since instanceof is false for null.
		if ( transition instanceof BricTransition ) {
			return ((BricTransition)transition).performance;
		}
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#getTransitions(boolean)
	 */
	public Transition[] getTransitions(boolean includeRasterBased) {
		// Copies the list into a new array on each call, so a caller can rearrange the returned
		// array without changing this renderer's list; the elements are still the shared
		// constants.
		return (Transition[])transitions.toArray(new Transition[transitions.size()]);
	}

	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#isOpaque(com.t4l.transition.Transition, com.t4l.transition.TransitionOption)
	 */
	public boolean isOpaque(Transition transition, TransitionOption option) {
		// Non-BricTransition arguments, including null, are reported as opaque.
		if ( transition instanceof BricTransition ) {
			return ((BricTransition)transition).isOpaque;
		}
		return true;
		
	}	

	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#paintTransition(java.awt.Graphics2D, java.awt.image.BufferedImage, java.awt.image.BufferedImage, com.t4l.transition.Transition, com.t4l.transition.TransitionOption, float, boolean)
	 */
	public Rectangle paintTransition(Graphics2D g2, BufferedImage image1,
			BufferedImage image2, Transition transition,
			TransitionOption option, float percentageDone, boolean redrawEntireImage) {
		// A null transition paints nothing but still returns the full rectangle. A non-null
		// transition must be a BricTransition, or the cast below throws ClassCastException. image1
		// must never be null, because its size is read on every path.
		if ( transition != null ) {
			// When getTransition2D yields null, nothing is drawn and the full rectangle is still
			// returned.
			Animation2D anim = ((BricTransition)transition).getTransition2D(option);
			// The panel size comes from image1 alone; image2's size is never consulted.
			Dimension panelSize = new Dimension(image1.getWidth(), image1.getHeight());
			if ( anim != null ) {
				// The images go to the animation as a two-element array, image1 first, and
				// percentageDone is forwarded unchanged.
				anim.paint(g2, new BufferedImage[] {image1, image2}, panelSize, percentageDone);
			}
		}
		// Always reports the whole of image1 as changed. For example, a 640 by 480 image1 gives
		// (0, 0, 640, 480), whatever the animation actually drew.
		return new Rectangle(0, 0, image1.getWidth(), image1.getHeight());
	}

	/**
	 * Converts both Paintables to BufferedImages, delegates to the BufferedImage overload and
	 * returns its rectangle. Images borrowed from the ImageUtilities pool are checked back in
	 * before returning.
	 */
	public Rectangle paintTransition(Graphics2D g2, Paintable image1, Paintable image2, Transition transition, TransitionOption option, float percentageDone, boolean redrawEntireImage) {
		BufferedImage bi1 = null;
		BufferedImage bi2 = null;
		// These flags record which images were borrowed from the pool, so only those are checked
		// in; an image taken from a BufferedImagePaintable is never handed to checkinImage.
		boolean bi1Checkout = false;
		boolean bi2Checkout = false;
		if ( image1 instanceof BufferedImagePaintable ) {
			// Used directly, without a copy, so the animation reads the paintable's own image.
			bi1 = ((BufferedImagePaintable)image1).getBufferedImage();
		} else {
			bi1Checkout = true;
			// Borrowed at the paintable's own width and height as TYPE_INT_ARGB, then filled by
			// painting the Paintable into it.
			bi1 = ImageUtilities.checkoutImage(image1.getWidth(), image1.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			
			// The Graphics2D is disposed as soon as the Paintable has drawn, before the image goes
			// to the animation.
			Graphics2D g = bi1.createGraphics();
			image1.paint(g, true);
			g.dispose();
		}
		
		// Same conversion as for image1, chosen independently, so one image may be borrowed while
		// the other is used directly.
		if ( image2 instanceof BufferedImagePaintable ) {
			bi2 = ((BufferedImagePaintable)image2).getBufferedImage();
		} else {
			bi2Checkout = true;
			bi2 = ImageUtilities.checkoutImage(image2.getWidth(), image2.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = bi2.createGraphics();
			image2.paint(g, true);
			g.dispose();
		}
		
		// The finally block returns borrowed images even when the delegate throws.
		try {
			// The returned rectangle is the BufferedImage overload's result, so it covers the full
			// size of bi1.
			return paintTransition(g2, bi1, bi2, transition, option, percentageDone, redrawEntireImage);
		} finally {
			// Check-in happens only after the delegate has finished, because the animation reads
			// both images while painting.
			if ( bi1Checkout )
				ImageUtilities.checkinImage(bi1);
			
			// Checked separately from bi1, so each borrowed image is returned exactly once.
			if ( bi2Checkout )
				ImageUtilities.checkinImage(bi2);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.transition.TransitionRenderer#prepareTransition(com.t4l.transition.Transition, com.t4l.transition.TransitionOption, java.awt.Dimension)
	 */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension transitionSize) {
		// NOT IMPLEMENTED
		
	}

}
