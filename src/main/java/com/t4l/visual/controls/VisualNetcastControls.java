/*
 * Lets a selected netcast pick out a single episode with the mouse, and gives that episode its own
 * copy, delete and paste. A press inside an unlocked netcast that leads the selection selects the
 * full path of netcast, scroll pane, channel and episode. getSelectedEpisode accepts exactly that
 * path back, and the clipboard methods act on it. Copying posts a cloned netcast holding the
 * episode and marked with a transient flag. Pasting accepts either such a marked netcast or a
 * single file, and inserts a new episode into the target channel through an undoable action.
 * Without an episode selection, copy falls back to the inherited behavior and delete reports
 * nothing done.
 */
package com.t4l.visual.controls;

import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;

public class VisualNetcastControls extends VisualComponentControls {
    /**
     * Transient key; a non-null value on a clipboard netcast tells paste that it carries one
     * copied episode.
     */
    private final static String COPIED_NETCAST_EPISODE = "COPIED_NETCAST_EPISODE";
    public VisualNetcastControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        super(vcp, docEditor);
        // The editor's selection model, read by getVisualNetcast for the leading selection.
        selectionModel = docEditor.getSelectionModel();
    }
	
	/**
	 * Claims no points and paints nothing, since this control works only through events and the
	 * clipboard.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {
    }

    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
        return false;
    }

    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // The point is copied because mouseEvent transforms it in place, which would otherwise
        // change the caller's point.
        if (p != null) {
            p = (Point2D) p.clone();
        }
        vcp.getSelectionModel();
        VisualNetcast t = getVisualNetcast();
        boolean consumed = false;
        // Events are handled only for the netcast that leads the selection, and only while it is
        // unlocked. Key events are never consumed.
        if (t != null && t == m && !t.isLocked()) {
            if (e instanceof MouseEvent)
                consumed = mouseEvent(
                    (MouseEvent) e,
                    t,
                    p);
            else if (e instanceof KeyEvent)
                consumed = keyEvent((KeyEvent)e, t);
        }
        return consumed;
    }

    SelectionModel selectionModel;

    private boolean keyEvent(KeyEvent e, VisualNetcast t) {
        return false;
    }

    /**
     * Null whenever the leading selection is anything but a netcast, including one of its
     * episodes.
     */
    private VisualNetcast getVisualNetcast() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualNetcast)
            return (VisualNetcast) obj;
        return null;
    }

    public boolean mouseEvent(
        MouseEvent e,
        VisualNetcast t,
        Point2D p) {
        // The point is moved into the netcast's own coordinates. If the transform cannot be
        // inverted, the trace is printed and the point is used unchanged.
        try {
            AffineTransform shapeTransform = t.getTransform();
            AffineTransform inverse = shapeTransform.createInverse();
            p = inverse.transform(p, p);
        } catch (NoninvertibleTransformException ex) {
            ex.printStackTrace();
        }

        // Only a press inside the netcast bounds is considered, and the first child of the netcast
        // must be a scroll pane for the cast below.
        if (e.getID() == MouseEvent.MOUSE_PRESSED
            && t.getBounds().contains(p)) {
            VisualNetcastChannel channel = t.getChannel();
            VisualScrollPane scroll = (VisualScrollPane) t.getChildAt(0);
            scroll.getBounds();

            Rectangle2D channelBounds = channel.getBounds();
            scroll.getPosition();
            Point2D channelPoint = (Point2D) p.clone();

            scroll.getInsets();
            // Channel and episode bounds are tested against the same local point with no further
            // transform. The first episode whose bounds hold the point is selected with its whole
            // path, and returning true consumes the press.
            if (channelBounds.contains(channelPoint)) {
                for (int i = 0; i < channel.getChildCount(); i++) {
                    if (channel.getChildAt(i)
                        instanceof VisualNetcastEpisode) {
                        VisualNetcastEpisode m =
                            (VisualNetcastEpisode) channel.getChildAt(i);
                        Rectangle2D b = m.getBounds();
                        Point2D episodePoint = (Point2D) channelPoint.clone();
                        if (b.contains(episodePoint)) {
                        	vcp.getSelectionModel().setSelection(
                                new DocumentNode[] {
                                    t,
                                    scroll,
                                    channel,
                                    m });

                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Holds the four nodes of a validated episode selection so callers need not look them up
     * again.
     */
    private static class EpisodeDescriptor {
    	VisualNetcastEpisode episode;
    	VisualNetcastChannel channel;
    	VisualScrollPane scrollPane;
    	VisualNetcast netcast;

    	public EpisodeDescriptor(VisualNetcastEpisode episode, VisualNetcastChannel channel,
				VisualScrollPane scrollPane, VisualNetcast netcast) {
			this.episode = episode;
			this.channel = channel;
			this.scrollPane = scrollPane;
			this.netcast = netcast;
		}
    }

    /**
     * Returns null when any node type appears twice, when any other kind of node is selected, or
     * when the parent chain from episode to channel to scroll pane to netcast is broken. Adding a
     * second episode to a valid four-node selection, for example, yields null.
     */
    private EpisodeDescriptor getSelectedEpisode() {
        VisualNetcastEpisode episode = null;
        VisualNetcastChannel channel = null;
        VisualScrollPane scrollPane = null;
        VisualNetcast netcast = null;

        // The selection must be exactly one episode with its channel, scroll pane and netcast.
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualNetcastEpisode) {
                if (episode != null) {
                    return null;
                }
                episode = (VisualNetcastEpisode) selection[i];
            } else if (selection[i] instanceof VisualNetcastChannel) {
                if (channel != null) {
                    return null;
                }
                channel = (VisualNetcastChannel) selection[i];
            } else if (selection[i] instanceof VisualNetcast) {
                if (netcast != null) {
                    return null;
                }
                netcast = (VisualNetcast) selection[i];
            } else if (selection[i] instanceof VisualScrollPane) {
                if (scrollPane != null) {
                    return null;
                }
                scrollPane = (VisualScrollPane) selection[i];
            } else {
                return null;
            }
        }

        if (channel != null && episode != null && netcast != null
                && episode.getParent() == channel
                && channel.getParent() == scrollPane
                && scrollPane.getParent() == netcast) {
            return new EpisodeDescriptor(episode, channel, scrollPane, netcast);
        }
        return null;
    }

    /**
     * Without an episode selection, the transient flag is cleared on the leading netcast before
     * the normal copy, so paste does not treat that netcast as a single-episode copy.
     */
    public boolean copySelection() {
    	EpisodeDescriptor episodeData = getSelectedEpisode();
        if (episodeData == null) {
        	VisualNetcast netcast = getVisualNetcast();
        	if (netcast != null) {
        		netcast.setTransientValue(COPIED_NETCAST_EPISODE, null);
        	}
            return super.copySelection();
        }
        
        // Clones of the netcast and episode are posted, leaving the document untouched. The
        // netcast clone's channel is emptied and the episode clone is added to the netcast clone.
        VisualNetcast copiedNetcast = (VisualNetcast) episodeData.netcast.cloneNode();
        VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode) episodeData.episode.cloneNode();
        copiedNetcast.getChannel().removeAll();
        copiedNetcast.add(copiedEpisode);
        copiedNetcast.setTransientValue(COPIED_NETCAST_EPISODE, Boolean.TRUE);
        ClipboardManager.postClipboardContents(copiedNetcast);
        return true;
    }
    
    /**
     * Removes the episode through an undoable action and leaves the channel, scroll pane and
     * netcast selected. Returns false when no single episode is selected or the document is
     * locked.
     */
    public boolean deleteSelection() {
    	try {
    		EpisodeDescriptor episodeData = getSelectedEpisode();
            if (episodeData == null) {
                return false;
            }
    		RemoveAction action = new RemoveAction(docEditor.getActionManager().newActionContext(),
        			new DocumentNode[] {episodeData.episode});
    		action.setSelectionAfterAction(new DocumentNode[] {episodeData.channel,
    				episodeData.scrollPane, episodeData.netcast});
    		docEditor.getActionManager().perform(action);
    		return true;
    	} catch (LockedException e) {
    		e.printStackTrace();
    		return false;
    	}
    }
    
    /**
     * Types requested from the clipboard manager, so either a copied object or a list of files can
     * be read.
     */
    private final static String[] CLIPBOARD_NETCAST_EPISODE_TYPES = new String[] {"java object", "files"};

    /**
     * The paste target is the netcast of a selected episode, inserted at that episode's index in
     * the channel, or else the leading netcast at index 0. A locked or missing netcast stops the
     * paste.
     */
    public boolean pasteFromClipboard() {
    	VisualNetcast selectedNetcast = null;
    	int selectedEpisodeIndex = 0;
    	EpisodeDescriptor selectedEpisode = getSelectedEpisode();
    	if (selectedEpisode != null) {
    		selectedNetcast = selectedEpisode.netcast;
    		selectedEpisodeIndex = selectedEpisode.channel.getIndex(selectedEpisode.episode);
    	} else {
    		selectedNetcast = getVisualNetcast();
    	}
    	if (selectedNetcast == null || selectedNetcast.isLocked()) {
    		return false;
    	}
    	
    	Object o = ClipboardManager.getClipboardContents(CLIPBOARD_NETCAST_EPISODE_TYPES);
    	// A one-element list is unwrapped so a single file can be pasted. A longer list matches
    	// neither case below, so nothing is pasted.
    	if (o instanceof List && ((List)o).size() == 1) {
    		o = ((List)o).get(0);
    	}
    	VisualNetcastEpisode pastedEpisode = null;
    	if (o instanceof VisualNetcast) {
    		VisualNetcast clipboardNetcast = (VisualNetcast) o;
    		if (clipboardNetcast.getTransientValue(COPIED_NETCAST_EPISODE) != null) {
    			// The clipboard episode is cloned again so that repeated pastes each add a
    			// separate node.
    			VisualNetcastEpisode copiedEpisode = (VisualNetcastEpisode) clipboardNetcast.getChannel().getChildAt(0);
    			pastedEpisode = (VisualNetcastEpisode) copiedEpisode.cloneNode();
    		}
    	} else if (o instanceof File) {
    		// A pasted file becomes a new episode built from it.
    		pastedEpisode = new VisualNetcastEpisode((File) o);
    	}
    	if (pastedEpisode != null) {
    		try {
				// Any failure in the add is reported, and the paste returns false.
				AddAction action = new AddAction(docEditor.getActionManager().newActionContext(), selectedNetcast.getChannel(), pastedEpisode, selectedEpisodeIndex, false, AddAction.AddType.NORMAL);
				docEditor.getActionManager().perform(action);
				return true;
			} catch (Exception e) {
				ErrorManager.println(e);
				return false;
			}
    	}
    	return false;
    }
}
