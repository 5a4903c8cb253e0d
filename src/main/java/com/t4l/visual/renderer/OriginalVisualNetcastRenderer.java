/*
 * Paints a netcast's scroll-area background, then sets the two subscribe-table cells visible or
 * hidden by podcast availability before the children paint. A black outline and the alert image
 * are drawn last, on top of the children.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public class OriginalVisualNetcastRenderer extends VisualMemberRenderer<VisualNetcast> {

	public void paintMember(Graphics2D g,VisualNetcast netcast, Map<RenderOption,Object> options){
		
		Rectangle2D bounds=netcast.getScroll().getBounds(false,false);
		
		if(netcast.isBackgroundFillActive()){
			Paint fill=netcast.getBackgroundFill();
			if(fill!=null){
				g.setPaint(fill);
				g.fill(bounds);
			}
		}
	}


	/**
	 * Visibility is set before the superclass paints children, so it takes effect in this same
	 * paint.
	 */
	public void paintMemberChildren(Graphics2D g,VisualNetcast netcast,Map<RenderOption,Object> options){
		boolean podcastable=netcast.isPodcastAvailable();
		VisualMember podImage=netcast.getSubscribeTable().getChildAt(0,0);
		podImage.setVisible(podcastable);
		netcast.getSubscribeTable().getChildAt(1,0).setVisible(podcastable);
		
		super.paintMemberChildren(g,netcast,options);
		
		// The outline is drawn after the children so they cannot cover it.
		Rectangle2D bounds=netcast.getScroll().getBounds(false,false);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1));
		g.draw(bounds);
		
		netcast.paintAlertImage(g);
	}
}
