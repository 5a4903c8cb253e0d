/*
 * Paints a channel's background and then its episodes, all from paintMember; paintMemberChildren
 * is left empty so episodes are painted only here. Each episode gets a selection outline when
 * selected and controls are included, and a black separator line is drawn between successive
 * episodes.
 */
package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public class OriginalVisualNetcastChannelRenderer extends VisualMemberRenderer<VisualNetcastChannel> {

	public void paintMemberChildren(Graphics2D g,VisualNetcastChannel visualMember,Map<RenderOption,Object> options){}
	
	public void paintMember(Graphics2D g,VisualNetcastChannel channel, Map<RenderOption,Object> options){

		Rectangle2D bounds=channel.getBounds();
		
		if(channel.isBackgroundFillActive()){
			Paint fill=channel.getBackgroundFill();
			if(fill!=null){
				g.setPaint(fill);
				// The fill extends 2 pixels past the bounds on each side.
				g.fillRect((int)bounds.getX()-2,(int)bounds.getY()-2,(int)bounds.getWidth()+4,(int)bounds.getHeight()+4);	
			}
		}
		
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1));

		double x=bounds.getX();
		double y=bounds.getY();

		
		
		for(int i=0;i<channel.getChildCount();i++){
			if(channel.getChildAt(i) instanceof VisualNetcastEpisode){
				VisualNetcastEpisode episode=(VisualNetcastEpisode)channel.getChildAt(i);
				
				Rectangle2D episodeBounds=episode.getBounds();
				
				// Controls are painted only when KEY_INCLUDE_CONTROLS is set to true.
				boolean paintingControls=VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS));
								
				if(episode.isSelected() && paintingControls){			
					g.setColor(new Color(0,0,255,100));
					g.setStroke(new BasicStroke(3));
					g.draw(episodeBounds);
				}
				
				// The outline is drawn first, so the episode paints over its inner half.
				episode.paintMember(g);
				
				
				// The separator goes above every episode but the first, at a y that starts at the
				// channel top and advances by each episode's height plus 8: heights 40 and 30 put
				// the one line at top+48. Only episode children advance y.
				if(i!=0){
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1));
					g.drawLine((int)bounds.getX()+2,(int)y,(int)bounds.getMaxX()-2,(int)y);	
				}
				
				y+=episodeBounds.getHeight()+8;
				
			}
		}

	}

}
