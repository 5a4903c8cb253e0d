package com.t4l.visual.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.math.NumberLine;
import com.t4l.math.NumberRange;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class BasicAnimationRules extends AnimationRules
{
	protected static VisualCanvas[] getVisualCanvases(DocumentNode[] array)
	{
		List list = new ArrayList(array.length);

		for(int index = 0; index<array.length; index++)
		{
			if(array[index] instanceof VisualCanvas)
				list.add(array[index]);
			else if(array[index] instanceof VisualCanvasGroup)
			{
				VisualCanvasGroup vcg = (VisualCanvasGroup)array[index];
				// A group is flattened into its child canvases, so the result contains canvases
				// only.
				for(int canvasIndex = 0; canvasIndex<vcg.getCanvasCount(); canvasIndex++)
					list.add(vcg.getCanvas(canvasIndex));
			}
		}

		return (VisualCanvas[])list.toArray(new VisualCanvas[list.size()]);
	}

	protected static DocumentNode[] getVisualNodes(DocumentNode[] array)
	{
		List list = new ArrayList(array.length);

		for(int index = 0; index<array.length; index++)
		{
			// Unlike getVisualCanvases, groups are kept whole and not expanded into their
			// canvases.
			if(array[index] instanceof VisualCanvas) { list.add(array[index]); }
			else if(array[index] instanceof VisualCanvasGroup) { list.add(array[index]); }
		}

		return (DocumentNode[])list.toArray(new DocumentNode[list.size()]);
	}

	protected static AudioEntry[] getAudioNodes(DocumentNode[] array)
	{
		List list = new ArrayList(array.length);

		for(int index = 0; index<array.length; index++)
		{
			if(array[index] instanceof AudioEntry)
				list.add(array[index]);
		}

		return (AudioEntry[])list.toArray(new AudioEntry[list.size()]);
	}

	//O(n^2), but who cares?
	protected static boolean contains(Object[] array, Object[] elementsToContain)
	{
		for(int index = 0; index<elementsToContain.length; index++)
		{
			boolean found = false;
			for(int aIndex = 0; aIndex<array.length && !found; aIndex++)
			{
				// Compares by identity, not equals(). An empty elementsToContain yields true.
				if(array[aIndex]==elementsToContain[index])
					found = true;
			}
			if(!found)
				return false;
		}

		return true;
	}

	/**
	 *
	 * @param canvas a list of visual cavases for which to retrieve the corresponding visual cavas groups
	 * @param entirelyRepresented a value indicating whether to include only the groups that are entirely represented in the 'canvas' argument
	 */
	protected static VisualCanvasGroup[] getVisualCanvasGroups(VisualCanvas[] canvas, boolean entirelyRepresented)
	{
		Set groups = new HashSet();

		// Each canvas's parent is assumed to be a VisualCanvasGroup, since the later cast relies
		// on this.
		for (int index = 0; index < canvas.length; index ++)
			groups.add(canvas[index].getParent());

		// Keeps only the groups whose every child canvas is present in the given array.
		if(entirelyRepresented)
		{
			Set entirelyRepresentedGroups = new HashSet();

			for(Iterator iter = groups.iterator(); iter.hasNext(); )
			{
				VisualCanvasGroup vcg = (VisualCanvasGroup)iter.next();
				VisualCanvas[] vcgChildren = vcg.getCanvases();
				if(contains(canvas, vcgChildren))
				{
					entirelyRepresentedGroups.add(vcg);
				}
			}

			groups.clear();
			groups.addAll(entirelyRepresentedGroups);
		}

		return (VisualCanvasGroup[])groups.toArray(new VisualCanvasGroup[groups.size()]);
	}

	protected static double getMinimumTime(DocumentNode[] visualNodes)
	{
		// Starts at Double.MAX_VALUE, so each node's start time replaces it on the first
		// comparison.
		double time = Double.MAX_VALUE;

		// Every node is assumed to belong to the same document as the first node. An empty array
		// fails here.
		VisualTreeAnimation anim = (VisualTreeAnimation)visualNodes[0].getDocument().getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();

		for(int index = 0; index<visualNodes.length; index++)
		{
			double startTime;
			if(visualNodes[index] instanceof VisualCanvas)
			{
				startTime = visualRoot.getStartTimeOfCanvas((VisualCanvas)visualNodes[index]);
			}
			else if(visualNodes[index] instanceof VisualCanvasGroup)
			{
				startTime = visualRoot.getStartTimeOfGroup((VisualCanvasGroup)visualNodes[index]);
			}
			else throw new IllegalArgumentException(visualNodes[index].getClass().getName()+" is not supported");

			time = Math.min(time, startTime);
		}

		return time;
	}

	protected static double getMaximumTime(DocumentNode[] visualNodes)
	{
		// Starts at 0, so the result is never negative.
		double time = 0;

		VisualTreeAnimation anim = (VisualTreeAnimation)visualNodes[0].getDocument().getRoot();
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();

		for(int index = 0; index<visualNodes.length; index++)
		{
			double startTime;
			double duration;
			if(visualNodes[index] instanceof VisualCanvas)
			{
				startTime = visualRoot.getStartTimeOfCanvas((VisualCanvas)visualNodes[index]);
				duration = ((VisualCanvas)visualNodes[index]).getDuration();
			}
			else if(visualNodes[index] instanceof VisualCanvasGroup)
			{
				startTime = visualRoot.getStartTimeOfGroup((VisualCanvasGroup)visualNodes[index]);
				duration = ((VisualCanvasGroup)visualNodes[index]).getDuration();
			}
			else throw new IllegalArgumentException(visualNodes[index].getClass().getName()+" is not supported");

			time = Math.max(time, startTime+duration);
		}

		return time;
	}

	/**
	 * Create a plan for reordering visual elements.
	 * @see AnimationRules.createReorderPlan
	 */
	public Plan createReorderPlan(DocumentNode[] selection, TreePosition newPosition)
		throws AnimationRules.PlanException
	{
		//the rules for reordering associated audio are complicated, but we delegate this work
		//down to audio translation.

		DocumentNode[] visualNodes = getVisualNodes(selection);
		double displacement = getAudioDisplacement(visualNodes, newPosition);
		AudioEntry[] audioNodes = getAudioNodes(selection);

		return new ReorderVisualElementsPlan(visualNodes, newPosition, audioNodes, displacement);
	}

	protected double getAudioDisplacement(DocumentNode[] selection, TreePosition newPosition)
	{
		DocumentNode[] visualNodes = getVisualNodes(selection);
		// Sorting puts the earliest node first and the latest node last. The minimum time is then
		// read from index 0 and the maximum time from the last index.
		Arrays.sort(visualNodes, new VisualTreeAnimation.VisualComparator());
			//The visual time reserved by the audio entry is always equivalent to the visual time of
			//the visual element the audio entry is associated with.  In the case of a group, this is
			//the time of the group.  In the case of a canvas, this is the time of that canvas.

		double visualTimeMin = getMinimumTime(new DocumentNode[] {visualNodes[0]});
		// An empty selection fails here with an ArrayIndexOutOfBoundsException.
		double visualTimeMax = getMaximumTime(new DocumentNode[] {visualNodes[visualNodes.length-1]});

		// newPosition.sibling==null - the selection goes at the head of the document,
		// so the insertion time is 0 (the beginning of the document).
		// Otherwise the insertion time is the end of the sibling.
		double insertionTime = newPosition.sibling==null?
			0:
			getMaximumTime(new DocumentNode[] {newPosition.sibling});

		// when the insertion point falls after the moved visual elements, the new start
		// time is shifted back by the width of the moved elements
		double newMinTime = insertionTime<=visualTimeMin?
			insertionTime:
			insertionTime-(visualTimeMax-visualTimeMin);

		// The displacement is negative when the selection moves earlier.
		double displacement = newMinTime-visualTimeMin;

		return displacement;
	}

	/** returns true if the newly transformed audio entries don't overlap any pre-existing nodes */
	protected boolean isValidUnion(NumberLine newlyTransformedNumberLine, NumberLine existingNumberLine, VisualTreeAnimation anim, int targetAudioTrack)
	{
		return !newlyTransformedNumberLine.collidesWith(existingNumberLine);
	}

	/** returns a plan that will translate the given AudioEntries their respective directions (the audio tracks moved specifically in Y & time moved in X)*/
	public Plan createTranslatePlan(AudioEntry[] audioNodes, double timeDisplacement, int trackDisplacement)
		throws AnimationRules.PlanException
	{
		if(audioNodes.length==0)
			throw new IllegalArgumentException("no AudioEntries provided to translate");

		VisualTreeAnimation anim = (VisualTreeAnimation)audioNodes[0].getDocument().getRoot();

		NumberLine[] nonSelectedNumberLine = new NumberLine[anim.getAudioTrackCount()];
		NumberLine[] selectedNumberLine = new NumberLine[anim.getAudioTrackCount()];

		for(int index = 0; index<anim.getAudioTrackCount(); index++)
		{
			nonSelectedNumberLine[index] = new NumberLine();
			selectedNumberLine[index] = new NumberLine();

			// Reserves every time before zero as occupied, so no translation can move a selected
			// entry to a negative start.
			nonSelectedNumberLine[index].add(-1e6, -1e-8);

			AudioTrack track = anim.getAudioTrack(index);
			for(int entryIndex = 0; entryIndex<track.getAudioEntryCount(); entryIndex++)
			{
				AudioEntry entry = track.getAudioEntry(entryIndex);
				double startTime = entry.getStartTime();
				double endTime = startTime+entry.getDuration();

				if(ArrayUtils.contains(audioNodes, entry))
					selectedNumberLine[index].add(startTime, endTime, entry);
				else
					nonSelectedNumberLine[index].add(startTime, endTime, entry);
			}
		}

		for(int index = 0; index<selectedNumberLine.length; index++)
		{
			if(!selectedNumberLine[index].isEmpty())
			{
				// A track displacement that would push any non-empty track outside the existing
				// tracks cannot be planned.
				if(index+trackDisplacement<0 || index+trackDisplacement>=selectedNumberLine.length)
				{
					throw new AnimationRules.PlanException(new double[] {}, null, "AnimationRules.error.audioTrackDisplacement");
				}
			}
		}

		double translation = timeDisplacement;
		// Each failed attempt pulls the translation back toward zero by 0.005. For example, a
		// request of 0.02 that collides tries 0.015, then 0.01, and so on.
		double decrement = translation>0? -5e-3: 5e-3;

		int ctr = 0;
		solve:
		while(true)
		{
			// Caps the search at 100000 attempts. The step count alone is already bounded by the
			// requested translation divided by 0.005.
			if(++ctr>100000)
				throw new AnimationRules.PlanException(new double[] {}, null, "AnimationRules.error.unsolvableAudioTranslateError");

			// Maps time t to t+translation, shifting the selected entries along the time axis
			// without scaling them.
			LinearFunction timeFunction = new LinearFunction(0.0, 0.0+translation, 1.0, 1.0+translation);

			NumberLine[] multipliedNumberLine = new NumberLine[selectedNumberLine.length];

			int a = 0;
			for_a:
			for( ; a<multipliedNumberLine.length; a++)
			{
				multipliedNumberLine[a] = selectedNumberLine[a].transform(timeFunction);
				if(multipliedNumberLine[a].isEmpty())
					continue for_a;

				int targetTrack = (a+trackDisplacement)%anim.getAudioTrackCount();

				// The non-selected line at a+trackDisplacement is the one the shifted entries
				// would land on. The bounds check above ensures this index exists for every track
				// that has selected entries.
				if(!isValidUnion(multipliedNumberLine[a], nonSelectedNumberLine[a+trackDisplacement], anim, targetTrack))
				{
					translation += decrement;
					// When the translation would cross zero or come within one step of it, it is
					// forced to 0 and the search stops.
					if(Math.abs(translation)<Math.abs(decrement))
					{
						translation = 0;
						break solve;
					}
					break for_a;
				}
			}

			// Reaching the end of the loop means every track passed the collision test. A break
			// out of for_a leaves a short, so the solve loop retries with the reduced translation.
			if(a==multipliedNumberLine.length)
				break;
		}

		// Counts as constrained when the result differs from the requested displacement by more
		// than 1e-4.
		boolean constrained = Math.abs(translation-timeDisplacement)>1e-4;
		// A move that was requested but fully cancelled back to zero is reported as an error
		// rather than as a no-op plan.
		if(constrained && translation==0)
			throw new AnimationRules.PlanException(null, null, "");

		return new Plan(audioNodes, translation, trackDisplacement, constrained);
	}

	protected void validateImplementation(Plan plan, Document document, List<PlanException> exceptions)
	{
		//algorithm:
		// 1. build and sort (by position) number line (lines for each audio track)
		// 2. figure out if each audio entry has it's start time overlapping with some other entry

		VisualTreeAnimation anim = (VisualTreeAnimation)document.getRoot();

		NumberLine[] numberLines = new NumberLine[anim.getAudioTrackCount()];
		for(int index = 0; index<numberLines.length; index++)
			numberLines[index] = new NumberLine();

		for(int index = 0; index<anim.getAudioTrackCount(); index++)
		{
			AudioTrack track = anim.getAudioTrack(index);
			Iterator iter = plan.getAudioTrackIterator(document, index);
			while(iter.hasNext())
			{
				Plan.AudioStubNode audioNode = (Plan.AudioStubNode)iter.next();

				double audioStartTime = plan.getStartTime(audioNode);
				double audioDuration = plan.getDuration(audioNode);
				int trackIndex = plan.getTrack(audioNode, index);

				double audioEndTime = audioStartTime+audioDuration;

				// Entries that start before zero are reported and never added to the number line,
				// so they cannot cause collision reports of their own.
				if(audioStartTime<0)
				{
					LocalizedString text = new LocalizedString.Basic("AnimationRules.soundStartTimeBeforeAnimationError", audioNode.getName());
					exceptions.add(new AnimationRules.PlanException(0, plan, text));
				}
				else
				{
					// Only entries already added for this track are checked, so each colliding
					// pair is reported once, by the later entry in iteration order.
					Set<NumberRange> collisions = numberLines[trackIndex].getCollisions(audioStartTime, audioEndTime);

					for(Iterator iter2 = collisions.iterator(); iter2.hasNext(); )
					{
						NumberRange collision = (NumberRange)iter2.next();

						Plan.AudioStubNode otherAudio = (Plan.AudioStubNode)collision.getUserObject();

						// Both stubs carry the ID of the track being iterated, even when
						// trackIndex places the entry on another track.
						Plan.AudioStubNode node1 = new Plan.AudioStubNode(audioNode.getID(), track.getID(),
							audioNode.getName(), audioStartTime, audioDuration);
						Plan.AudioStubNode node2 = new Plan.AudioStubNode(otherAudio.getID(), track.getID(),
							otherAudio.getName(), collision.getMin(), collision.getMax()-collision.getMin());

						//use the start of the collision if it falls inside our entry,
						//otherwise use the end of the collision
						double collisionTime = collision.getMin()>audioNode.getStartTime() &&
							collision.getMin()<audioNode.getStartTime()+audioNode.getDuration()?
							collision.getMin(): collision.getMax();

						AudioCollisionException simpleException = new AudioCollisionException(collisionTime, plan, node1, node2);
						exceptions.add(simpleException);
					}

					// The entry is added after checking, so it is never reported as colliding with
					// itself.
					numberLines[trackIndex].add(audioStartTime, audioEndTime, audioNode);
				}
			}
		}
	}
}
