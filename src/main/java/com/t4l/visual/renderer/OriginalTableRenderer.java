package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * Renders a table: background fill and per-cell backgrounds in paintMember, then children,
 * selection outlines and the grid on top in paintMemberChildren.
 */
public class OriginalTableRenderer extends VisualMemberRenderer<VisualTable> {
	
	public OriginalTableRenderer(){
	}

	public void paintMemberChildren(Graphics2D g,VisualTable table, Map<RenderOption,Object> options){
		super.paintMemberChildren(g,table,options);
		
		for(int a=0;a<table.getChildCount();a++){
			VisualMember m=(VisualMember)table.getChildAt(a);
			// Treated as false if the graphics carries no KEY_INCLUDE_CONTROLS hint.
			final boolean paintingControls=VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS));
					
			if(m.isSelected() && paintingControls){
				Rectangle2D r=table.getMemberCellBounds(m,false);
				g.setColor(new Color(0,0,255,100));
				g.setStroke(new BasicStroke(3));
				// Insets the frame by half the 3-pixel stroke so the whole outline stays inside
				// the cell; a 20x10 cell at 0,0 becomes 1.5,1.5 with size 17x7.
				r.setFrame(r.getX()+1.5,r.getY()+1.5,r.getWidth()-3,r.getHeight()-3);
				g.draw(r);
			}
		}
		
		if(table.isGridActive()){
			// The grid is painted after the children so its lines sit above cell content.
			paintGrid(g,table,null,true,true);
		}
		
	}
	
	

	public void paintMember(Graphics2D g,VisualTable table, Map<RenderOption,Object> options){
		Rectangle2D bounds=table.getBounds(false,false);

		double x=bounds.getX();
		double y=bounds.getY();

		double width=bounds.getWidth();
		double height=bounds.getHeight();

		VisualMember[][] locations=table.getChildLocations(false);

		// first, draw the background
		if(table.isFillActive()){
			Paint p=table.getFill();
			g.setPaint(p);
			g.fill(bounds);
		}

		for(int row=0;row<table.getRows();row++)
			for(int col=0;col<table.getCols();col++){
				// The location array is indexed column first, then row.
				final VisualMember member=locations[col][row];
				if(locations!=null && member!=null){
					Color c=(Color)member.getValue("cell background");
					boolean topLeft=true;
					// A composite cell fills its background only once, from its last
					// (bottom-right) grid slot, so a translucent color is not layered.
					if(col+1<table.getCols() && locations[col+1][row]==member) // i.e. if cell to the right is part of the same composite cell
						topLeft=false;
					if(row+1<table.getRows() && locations[col][row+1]==member) // i.e. if cell below is part of the same composite cell
						topLeft=false;

					// The cell background must be a Color; any other Paint stored there fails the
					// cast.
					if((c!=null) && (topLeft==true)){
						Rectangle2D r=table.getMemberCellBounds(member,false);

						g.setColor(c);

						g.fill(r);
					}
				}
			}

	}

	public final static BasicStroke basicStroke=new BasicStroke((float)1);
	private final static BasicStroke basicStroke2=new BasicStroke((float)2);

	/**
	 * @param g
	 *            the graphics context
	 * @param table
	 *            the table whose grid is painted
	 * @param useSpecificStroke
	 *            the stroke to use for all lines, or null for the default
	 *            strokes
	 * @param paintOuterEdges
	 *            whether or not to draw the outer edges of the table
	 * @param useGridColor
	 *            whether to use the grid color or to use the color set to the
	 *            Graphics2D
	 */
	public static void paintGrid(Graphics2D g,VisualTable table,Stroke useSpecificStroke,boolean paintOuterEdges,boolean useGridColor){
		Rectangle2D bounds=table.getBounds(false,false);

		final double[] xs=table.getActualCellWidths(false);
		final double[] ys=table.getActualCellHeights(false);

		{

			if(useGridColor)
				g.setColor(table.getGridColor());

			// FIRST, THE OUTER EDGES
			if(paintOuterEdges){
				// Outer edges use the 2-pixel stroke and inner lines the 1-pixel stroke unless a
				// specific stroke is given.
				if(useSpecificStroke==null)
					g.setStroke(basicStroke2);
				else
					g.setStroke(useSpecificStroke);
				g.draw(bounds);
			}

			if(useSpecificStroke==null)
				g.setStroke(basicStroke);
			else
				g.setStroke(useSpecificStroke);

			final VisualMember[][] locations=table.getChildLocations();

			// NOW SCAN HORIZONTALS, PAINTING AS YOU GO
			{
				double cy=bounds.getY();
				for(int i=0;i<ys.length;i++){
					cy+=ys[i];
					// Left and right start equal, so a run of shared slots draws nothing until a
					// boundary is found.
					float cx=(int)bounds.getX(),left=cx,right=left;
					for(int a=0;a<locations.length;a++){
						cx+=xs[a];
						if(i+1<locations[a].length){
							// Same member above and below this line: flush the pending segment and
							// restart it after this column.
							if(locations[a][i]==locations[a][i+1]){
								if(left!=right)
									g.drawLine((int)left,(int)cy,(int)right,(int)cy);
								left=cx;
							}
							right=cx;
						}else
							right=(int)(bounds.getX()+bounds.getWidth());
					}
					// The last segment always runs to the table's right edge.
					right=(int)(bounds.getX()+bounds.getWidth());
					if(left!=right) g.drawLine((int)left,(int)cy,(int)right,(int)cy);
				}
			}

			// NOW SCAN VERTICALS, PAINTING AS YOU GO
			{
				double cx=bounds.getX();
				for(int i=0;i<xs.length;i++){
					cx+=xs[i];
					float cy=(int)bounds.getY(),top=cy,bottom=top;
					for(int a=0;a<locations[i].length;a++){
						cy+=ys[a];
						if(i+1<locations.length){
							// Same member left and right of this line: flush the pending segment
							// and restart it below this row.
							if(locations[i][a]==locations[i+1][a]){
								if(top!=bottom)
									g.drawLine((int)cx,(int)top,(int)cx,(int)bottom);
								top=cy;
							}
							bottom=cy;
						}else
							bottom=(int)(bounds.getY()+bounds.getHeight());
					}
					// The last segment always runs to the table's bottom edge.
					bottom=(int)(bounds.getY()+bounds.getHeight());
					if(top!=bottom) g.drawLine((int)cx,(int)top,(int)cx,(int)bottom);
				}
			}
		}
	}

}
