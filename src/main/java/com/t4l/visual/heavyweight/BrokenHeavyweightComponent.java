package com.t4l.visual.heavyweight;

import com.t4l.image.NoIcon;
import com.t4l.swing.DecoratedPanel;
import com.t4l.visual.HeavyweightVisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.border.EtchedBorder;

/**
 * A placeholder for heavyweight components that are broken/disabled.
 */
public class BrokenHeavyweightComponent extends BrowserHeavyweightComponent {
	private static final long serialVersionUID = 1L;

	public static class BrokenPanel extends DecoratedPanel {
		private static final long serialVersionUID = 1L;
	
		public BrokenPanel() {
			super(new GridBagLayout());
			setBorder(new EtchedBorder());
			
			setGlazeLevel     (1.0f);
			setGlazeOpacity   (0.6f);
			
			setBorderThickness(0.1f );			
			setHighlightMaxBlend    (0.1f);
			setHighlightStrokeCount (6   );			
			setLowerLeftCornerSize  (0.0f);
			setLowerLeftCurvature   (1.0f);
			setLowerRightCornerSize (0.0f);
			setLowerRightCurvature  (1.0f);
			setShadowMaxBlend       (0.08f   );
			setShadowStrokeCount    (6       );
			// PI/2 radians is a quarter turn.
			setShadowAngle((float) (Math.PI/2.0f));			
			setUpperLeftCornerSize  (0.0f    );
			setUpperLeftCurvature   (1.0f    );
			setUpperRightCornerSize (0.0f    );
			setUpperRightCurvature  (1.0f    );
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// The icon's side is half the smaller dimension, rounded down by the int cast. A
			// 300x100 panel gives min = 50, drawn at (125, 25). A panel 1 pixel high gives 0, so
			// painting is skipped.
			int min = (int) Math.min(getWidth() * 0.5, getHeight() * 0.5);
			if (min>0) {
				NoIcon icon = new NoIcon(min, min, 4, new Color(0,0,0,50), new Color(0,0,0,20));
				icon.paintIcon(this, g, getWidth()/2-icon.getIconWidth()/2, getHeight()/2 - icon.getIconHeight()/2);
			}
		}
	}
	
	public BrokenHeavyweightComponent() {
		// False makes the inherited refresh ask for the browser URL parameter rather than the
		// media one.
		super(false);
		add(new BrokenPanel());
	}
	
	@Override
	public void refresh(HeavyweightVisualMember member, URL url) throws Exception {
	}
	
	@Override
	public void dispose() {
	}
}
