/*
 * Keeps a grid of visual members laid out inside one rectangle, where each cell holds a member and
 * one member may span several neighbouring cells. The grid, row and column counts, fractional row
 * and column sizes and bounds are all stored as values on the member, and most mutators end by
 * calling updateChildrenBounds so that each child is moved or resized to the union of its cells.
 * Merge, split, insert and remove edit a copy of the grid and then store it back, while
 * proofEmptyCells fills any empty cell with a new text box in a scroll pane. For XML output the
 * grid is swapped for a grid of member IDs, and that ID grid is resolved back to members the next
 * time it is read.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ModernStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.geom.RectangularTransform;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.renderer.OriginalTableRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualTable extends VisualMember
implements Serializable,HasOptionalFill,HasStroke
{
	/**
	 * Keys into this member's value map; the grid, counts, percentages and bounds all live there,
	 * not in Java fields.
	 */
	public static final long serialVersionUID=7325862736148377119L;

	public static final String CELL_BACKGROUND_KEY="cell background";
	public static final String BOUNDS_KEY="bounds";
	public static final String GRID_COLOR_KEY="grid color";
	public static final String GRID_ACTIVE_KEY="grid active";
	public static final String ROW_KEY="rows";
	public static final String COL_KEY="cols";
	public static final String ROW_PERCENT_KEY="rows percent";
	public static final String COL_PERCENT_KEY="cols percent";
	public static String FILL_ACTIVE_KEY="fill active";

	public static final String CHILD_LOCATIONS="child locations";
	public static String FILL_KEY="fill";

	/**
	 * Copy constructor used by cloneNode; all copying is done by assign.
	 */
	public VisualTable(VisualTable vt)
	{
		assign(vt);
	}

	public VisualTable(StaxDocumentReader docReader,
		DocumentNodeParseContext context,
		Cancellable cancellable)
	{
		// Cancellation is checked before loading and again after the children are read, so a
		// cancelled load never reaches the layout pass.
		if(cancellable!=null && cancellable.isCancelled())
			throw new UserCancelledException();
			
		loadKeys(docReader,context);
		
		// Children are loaded before updateChildrenBounds, which needs them present to resolve any
		// ID grid read from the document.
		loadChildren(context,false,null,docReader,VisualMember.class);
		if(cancellable!=null && cancellable.isCancelled())
			throw new UserCancelledException();
		updateChildrenBounds();
	}
	/**
	 * Abstract tree used for parsing document
	 */
	public VisualTable(XMLTag tag,Map<String,URL> resources,Cancellable cancellable)
	{
		if(cancellable!=null && cancellable.isCancelled())
			throw new UserCancelledException();
		// Only tags named "child" in any letter case become cells; other tags are left for
		// loadKeys.
		Vector children=new Vector();
		for(int i=0;i<tag.getTagCount();i++)
		{
			XMLTag child=tag.getTag(i);
			if(child.getName().toLowerCase().equals("child"))
			{
				VisualMember member=DocumentNodeFactory.createVisualMember(child,resources,null);
				children.add(member);
			}
		}
		
		// Children are added before loadKeys, so the stored grid can refer to members that already
		// exist.
		addAll(-1,children);
		
		loadKeys(tag,resources);
		if(cancellable!=null && cancellable.isCancelled())
			throw new UserCancelledException();
		updateChildrenBounds();
	}

	public VisualTable()
	{
		this(1,1,null,null);
	}

	public VisualTable(int rows,int cols)
	{
		this(rows,cols,null,null);
	}

	public VisualTable(int rows,int cols,float []rowPercents,float []colPercents)
	{
		// A table needs at least one row and one column; the grid arrays and the percentage code
		// both read index 0.
		if(rows<1 || cols<1)
			throw new IllegalArgumentException(
			"Cannot create a table with rows|cols: "+rows+", "+cols);

		setBounds(new Rectangle2D.Double(0,0,200,200));
		
		setRows(rows);
		setCols(cols);
		// The given percentages are used only if both arrays are present and match the counts;
		// otherwise getRowPercents and getColPercents later create equal shares.
		if(rowPercents!=null && colPercents!=null
			&& rowPercents.length==rows && colPercents.length==cols)
		{
			setRowPercents(rowPercents);
			setColPercents(colPercents);
		}
		
		updateChildrenBounds();
	}

	/**
	 * Returns the line width for the three known stroke types and -1 for any other stroke.
	 */
	public float getStrokeWidth(Stroke stroke)
	{
		if(stroke instanceof BasicStroke)
			return ((BasicStroke)stroke).getLineWidth();
		if(stroke instanceof ModernStroke)
			return ((ModernStroke)stroke).getLineWidth();
		if(stroke instanceof WaveStroke)
			return ((WaveStroke)stroke).getLineWidth();
		return -1;
	}

	/**
	 * Records each cell's child index in the source table, copies the member, then points each
	 * cell at this table's child with the same index. This relies on the copied children keeping
	 * the source's order. Re-applying the bounds afterwards runs proofBounds and lays out the new
	 * children.
	 */
	public void assign(Object obj)
	{
		VisualTable vt=(VisualTable)obj;
		VisualMember [][] cl=vt.getChildLocations();
		
		int []indexes=new int[cl.length*cl[0].length];
		int index=0;
		for(int i=0;i<cl.length;i++)
		{
			for(int j=0;j<cl[0].length;j++)
			{
				indexes[index]=vt.getIndex(cl[i][j]);
				index++;
			}
		}
		
		assignMember((VisualMember)obj,true);

		index=0;
		for(int i=0;i<cl.length;i++)
		{
			for(int j=0;j<cl[0].length;j++)
			{
				cl[i][j]=(VisualMember)this.getChildAt(indexes[index]);
				index++;
			}
		}
		
		setChildLocations(cl);

		proofEmptyCells();
		
		setBounds(getBounds(false));
		updateChildrenBounds();
	}

	/**
	 * A missing row count reads as 1, which matches the smallest table the constructor allows.
	 */
	public int getRows()
	{
		Object o=getValue(ROW_KEY);
		if(o==null)
			return 1;
		return ((Number)o).intValue();
	}

	/**
	 * proofEmptyCells reads the grid resized to the new count, so added rows get fresh empty cells
	 * straight away.
	 */
	public void setRows(int val)
	{
		setValue(ROW_KEY,new Integer(val));
		proofEmptyCells();
	}

	public int getCols()
	{
		Object o=getValue(COL_KEY);
		if(o==null)
			return 1;
		return ((Number)o).intValue();
	}

	public void setCols(int val)
	{
		setValue(COL_KEY,new Integer(val));
		proofEmptyCells();
	}

	/**
	 * Splits one member that may cover several cells into two parts. The selection's bounding box
	 * of columns (x, first grid index) and rows (y) must hold exactly one member, and every cell
	 * in it must be selected. The cells in the second half of the box then get a new empty scroll
	 * pane. Example: columns 0 to 3 split vertically start the new pane at 0+(3-0+1)/2 = 2, so
	 * columns 2 and 3 change.
	 */
	public void split(long[] cellIDs,boolean horizontal)
	{
		VisualMember [][] cl=getChildLocations();
		
		//Find minimum and maximum rows and columns
		int minX=Integer.MAX_VALUE;
		int minY=Integer.MAX_VALUE;
		int maxX=Integer.MIN_VALUE;
		int maxY=Integer.MIN_VALUE;
		
		// Finds the bounding box of every cell whose member ID is in cellIDs.
		for(int x=0;x<cl.length;x++)
		{
			for(int y=0;y<cl[x].length;y++)
			{
				if(contains(cellIDs,cl[x][y].getID()))
				{
					if(x<minX)
						minX=x;
					if(x>maxX)
						maxX=x;
					if(y<minY)
						minY=y;
					if(y>maxY)
						maxY=y;
				}
			}
		}

		//Make sure continuity exists within the rectangular selection
		VisualMember m=null;

		for(int y=minY;y<=maxY;y++)
		{
			for(int x=minX;x<=maxX;x++)
			{
				// The first cell in the box sets m; any other member in the box means more than
				// one cell was chosen.
				if(m==null)
					m=cl[x][y];
				else if(m!=cl[x][y])
				{
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Only one table cell can be split at a time.");
				}

				if(!contains(cellIDs,cl[x][y].getID()))
				{
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Splitting table cells requires a "
							+"continuous rectangular selection.");
				}
			}
		}
		
		// Any gaps in the working grid are filled before the new pane goes in, so no cell is left
		// null.
		proofEmptyCells(cl);

		VisualTextBox vtb=new VisualTextBox("",false);
		VisualScrollPane vp=VisualScrollPane.create(vtb,false,false,null);
		// The new half takes the original cell's background, so the split looks seamless.
		copyCellProperties(m,vp,true);
		
		if(!horizontal)
		{
			// A one-column span has no column boundary to split along.
			if(minX==maxX)
				throw new RuntimeException(
					"This table cell cannot be split vertically.");
					
			//vertical split
			for(int y=minY;y<=maxY;y++)
			{
				for(int x=minX+(maxX-minX+1)/2;x<=maxX;x++)
				{
					cl[x][y]=vp;
				}
			}
		}
		else 
		{
			if(minY==maxY)
				throw new RuntimeException(
					"This table cell cannot be split horizontally.");
					
			//horizontal split
			for(int y=minY+(maxY-minY+1)/2;y<=maxY;y++)
			{
				for(int x=minX;x<=maxX;x++)
				{
					cl[x][y]=vp;
				}
			}
		}
		
		//If we get here, we are free to make the split.
		super.add(vp);
		
		setChildLocations(cl);
		
		updateChildrenBounds();
	}

	/**
	 * Copies the cell background from one member to another.
	 */
	public void copyCellProperties(VisualMember src,VisualMember dest,boolean forceCopy)
	{
		if(forceCopy || dest.getValue(CELL_BACKGROUND_KEY)==null)
		{
			dest.setValue(CELL_BACKGROUND_KEY,src.getValue(CELL_BACKGROUND_KEY));
		}
	}

	/**
	 * Used to see if the an array contains a certain number
	 */
	private static boolean contains(long [] array,long num)
	{
		for(long k : array)
		{
			if(k==num)
				return true;
		}
		
		return false;
	}

	/**
	 * @return The first VisualMember in the top left of the selection.
	 */
	public VisualMember mergeCells(long[] cellIDs)
	{
		VisualMember [][] cl=getChildLocations();

		//Find the topleft member of all the selected cells
		VisualMember topLeft=null;

		//Find minimum and maximum rows and columns
		int minX=Integer.MAX_VALUE;
		int minY=Integer.MAX_VALUE;
		int maxX=Integer.MIN_VALUE;
		int maxY=Integer.MIN_VALUE;
		
		for(int x=0;x<cl.length;x++)
		{
			for(int y=0;y<cl[x].length;y++)
			{
				if(contains(cellIDs,cl[x][y].getID()))
				{
					if(x<minX)
						minX=x;
					if(x>maxX)
						maxX=x;
					if(y<minY)
						minY=y;
					if(y>maxY)
						maxY=y;
				}
			}
		}
		
		//Make sure continuity exists within the rectangular selection
		for(int y=minY;y<=maxY;y++)
		{
			for(int x=minX;x<=maxX;x++)
			{
				if(!contains(cellIDs,cl[x][y].getID()))
				{
					System.err.println("y = "+y+" over ["+minY+","+maxY+"]");
					System.err.println("x = "+x+" over ["+minX+","+maxX+"]");
					throw new RuntimeException("Merging table cells requires a "
							+"continuous rectangular selection.");
				}
			}
		}
		
		// Holds the members whose text is already merged, so a member spanning several selected
		// cells has its text appended only once.
		Set merged=new HashSet();
		
		//Merge the cells
		if(cl.length==0)
			throw new RuntimeException("Merging table cells requires a non-empty cell array");
		
		// Scans row by row (y outer), so the top row is scanned before lower ones and topLeft is
		// the leftmost selected cell of the highest selected row.
		for(int y=0;y<cl[0].length;y++)
		{
			for(int x=0;x<cl.length;x++)
			{
				if(contains(cellIDs,cl[x][y].getID()))
				{
					if(topLeft==null)
					{
						topLeft=cl[x][y];
						merged.add(topLeft);
					}
					else 
					{
						if(!merged.contains(cl[x][y]))
						{
							mergeCellContents(topLeft,cl[x][y]);
							merged.add(cl[x][y]);
						}
						
						//Replace
						cl[x][y]=topLeft;
					}
				}
			}
		}
		
		setChildLocations(cl);

		updateChildrenBounds();
		
		return topLeft;
	}
	
	/**
	 * Text is merged only when both members are scroll panes whose first child is a text box; any
	 * other pair is left alone. An empty second text adds nothing, not even the separating space.
	 */
	private void mergeCellContents(VisualMember a,VisualMember b)
	{
		if((a instanceof VisualScrollPane) && (b instanceof VisualScrollPane))
		{
			DocumentNode []daa=a.getChildArray();
			DocumentNode []dab=b.getChildArray();
			
			if(daa.length==0 || dab.length==0)
				return;
			
			if((daa[0] instanceof VisualTextBox) 
				&& (dab[0] instanceof VisualTextBox))
			{
				VisualTextBox vta=(VisualTextBox)daa[0];
				VisualTextBox vtb=(VisualTextBox)dab[0];
				if(vtb.getText().length()>0)
				{
					vta.append(" ");
					vta.appendContents(vtb);
				}
			}
		}
	}
	
	/**
	 * Create empty cells to fill an empty location in the table, and 
	 * set the child locations.
	 */
	private void proofEmptyCells()
	{
		VisualMember [][] cl=getChildLocations();
		proofEmptyCells(cl);
		setChildLocations(cl);
	}
	
	/**
	 * @return Returns true if something was added
	 */
	private boolean proofEmptyCells(VisualMember [][] cl)
	{
		boolean added=false;
		
		//Create empty cells to fill an empty location in the table
		for(int y=0;y<cl.length;y++)
		{
			for(int x=0;x<cl[y].length;x++)
			{
				if(cl[y][x]==null)
				{
					VisualTextBox vtb=new VisualTextBox("",false);
					VisualScrollPane vp=VisualScrollPane.create(vtb,false,false,null);
					super.add(vp);
					cl[y][x]=vp;
					added=true;
				}
			}
		}
		
		return added;
	}
	
	/**
	 * Used to make sure cells are not smaller than 10x10
	 */
	private void proofBounds(Rectangle2D bounds)
	{
		if(bounds.getWidth()<getCols()*MIN_CELL_WIDTH)
			bounds.setFrame(bounds.getX(),bounds.getY(),getCols()*MIN_CELL_WIDTH,bounds.getHeight());
			
		if(bounds.getHeight()<getRows()*MIN_CELL_HEIGHT)
			bounds.setFrame(bounds.getX(),bounds.getY(),bounds.getWidth(),getRows()*MIN_CELL_HEIGHT);

		VisualCanvas canvas=this.getCanvas();
		if(canvas!=null && canvas.isConstrainingChildren())
		{
			Rectangle canvasBounds=new Rectangle(0,0,canvas.getWidth(),canvas.getHeight());
	
			if(!canvasBounds.contains(bounds))
			{
				// Both offsets are capped at 0, so the table only moves up or left, by the amount
				// it overflows the canvas's bottom or right edge.
				float dy=(float)Math.min(0,canvasBounds.getY()+canvasBounds.getHeight()-bounds.getY()-bounds.getHeight());
				float dx=(float)Math.min(0,canvasBounds.getX()+canvasBounds.getWidth()-bounds.getX()-bounds.getWidth());
				bounds.setFrame(bounds.getX()+dx,bounds.getY()+dy,bounds.getWidth(),bounds.getHeight());
				
			}
		}
	
		boolean changed=false;
		float []percents=getRowPercents();
		float []actualHeights=new float[percents.length];
		boolean []fixed=new boolean[percents.length];
		
		float fixedTotal=0;
		float variableTotal=0;
		
		// Rows taller than the minimum keep their share, scaled into the space left over; thinner
		// rows are set to exactly the minimum fraction. Example: height 100, shares [0.05, 0.95]
		// give heights [5, 95]; row 0 takes 10/100 = 0.1 and row 1 takes (95/95)*(1-0.1) = 0.9.
		for(int i=0;i<percents.length;i++)
		{
			actualHeights[i]=(float)(bounds.getHeight()*percents[i]);
			fixed[i]=actualHeights[i]>MIN_CELL_HEIGHT;
			if(fixed[i])
				fixedTotal+=actualHeights[i];
			else
			{
				changed=true;
				variableTotal+=(float)(MIN_CELL_HEIGHT/bounds.getHeight());
			}
		}
		
		for(int i=0;i<percents.length;i++)
		{
			if(fixed[i])
				percents[i]=(actualHeights[i]/fixedTotal)*(1-variableTotal);
			else
				percents[i]=(float)(MIN_CELL_HEIGHT/bounds.getHeight());
		}
		
		if(changed)
			setRowPercents(percents);
		
		
		
		// Same pass for columns against the width; the actualHeights array is reused here to hold
		// column widths.
		percents=getColPercents();
		actualHeights=new float[percents.length];
		fixed=new boolean[percents.length];
		
		fixedTotal=0;
		variableTotal=0;
		
		for(int i=0;i<percents.length;i++)
		{
			actualHeights[i]=(float)(bounds.getWidth()*percents[i]);
			fixed[i]=actualHeights[i]>MIN_CELL_WIDTH;
			if(fixed[i])
				fixedTotal+=actualHeights[i];
			else
			{
				changed=true;
				variableTotal+=(float)(MIN_CELL_WIDTH/bounds.getWidth());
			}
		}
		
		for(int i=0;i<percents.length;i++)
		{
			if(fixed[i])
				percents[i]=(actualHeights[i]/fixedTotal)*(1-variableTotal);
			else
				percents[i]=(float)(MIN_CELL_WIDTH/bounds.getWidth());
		}
		
		if(changed)
			setColPercents(percents);
	}

	/**
	 * Returns a copy of the row fractions and repairs the stored array first when it is missing or
	 * its length differs from the row count. Growing scales the old shares by old/new count and
	 * gives each new row 1/rows, so [0.5, 0.5] becomes [1/3, 1/3, 1/3]. Shrinking keeps the
	 * leading shares and renormalizes them, so [0.2, 0.3, 0.5] becomes [0.4, 0.6].
	 */
	public float [] getRowPercents()
	{
		float []ret0=(float [])getValue(ROW_PERCENT_KEY);
		int rows=getRows();
		if(ret0==null)
		{
			float []ret=new float[rows];
			Arrays.fill(ret,1f/rows);
			setRowPercents(ret);
			ret0=ret;
		}
		else if(ret0.length!=rows)
		{
			float []ret=new float[rows];
			if(ret.length>ret0.length)
			{
				for(int i=0;i<ret0.length;i++)
					ret[i]=(ret0[i]*ret0.length)/ret.length;

				for(int i=ret0.length;i<ret.length;i++)
					ret[i]=1f/rows;
			}
			else
			{
				float total=0;
				for(int i=0;i<ret.length;i++)
				{
					ret[i]=ret0[i];
					total+=ret0[i];
				}

				for(int i=0;i<ret.length;i++)
					ret[i]/=total;
			}
			setRowPercents(ret);
			ret0=ret;
		}
		return clone(ret0);
	}
	
	protected static float [] clone(float [] src)
	{
		float []res=new float[src.length];
		System.arraycopy(src,0,res,0,src.length);
		return res;
	}

	/**
	 * The array is stored as given; callers pass a fresh array or a copy from getRowPercents.
	 */
	public void setRowPercents(float [] val)
	{
		setValue(ROW_PERCENT_KEY,val);
		updateChildrenBounds();
	}
	
	/**
	 * Same repair rules as getRowPercents, applied to columns.
	 */
	public float [] getColPercents()
	{
		float []ret=(float [])getValue(COL_PERCENT_KEY);
		int cols=getCols();
		if(ret==null)
		{
			float[] ret2=new float[cols];
			Arrays.fill(ret2,1f/cols);
			setColPercents(ret2);
			ret=ret2;
		}
		else if(ret.length!=cols)
		{
			float []ret2=new float[cols];
			if(ret2.length>ret.length)
			{
				for(int i=0;i<ret.length;i++)
					ret2[i]=(ret[i]*ret.length)/ret2.length;

				for(int i=ret.length;i<ret2.length;i++)
					ret2[i]=1f/cols;
			}
			else
			{
				float total=0;
				for(int i=0;i<ret2.length;i++)
				{
					ret2[i]=ret[i];
					total+=ret[i];
				}

				for(int i=0;i<ret2.length;i++)
					ret2[i]/=total;
			}
			setColPercents(ret2);
			ret=ret2;
		}
		return clone(ret);
	}

	public void setColPercents(float [] val)
	{
		setValue(COL_PERCENT_KEY,val);
		updateChildrenBounds();
	}

	public void setChildLocations(VisualMember [][]val)
	{
		setValue(CHILD_LOCATIONS,val);
		
		updateChildrenBounds();
	}
	
	/**
	 * The superclass writes values, so the grid is swapped for a grid of member IDs for the
	 * duration of the write and then put back. The first dimension's length sets the width of
	 * every row of the ID grid.
	 */
	public void outputXML(XMLStreamWriter writer,ResourceManager manager)
	throws XMLStreamException
	{
		VisualMember [][]val=getChildLocations(false);
		long [][]val2=new long[val.length][val[0].length];
		for(int i=0;i<val.length;i++)
		for(int j=0;j<val[i].length;j++)
		{
			val2[i][j]=val[i][j].getID();
		}
		setValue(CHILD_LOCATIONS,val2);
		super.outputXML(writer,manager);
		setValue(CHILD_LOCATIONS,val);
	}

	public void outputXML(PrintStream out,String offset,ResourceManager manager)
	{
		VisualMember [][]val=getChildLocations(false);
		long [][]val2=new long[val.length][val[0].length];
		for(int i=0;i<val.length;i++)
		for(int j=0;j<val[i].length;j++)
		{
			val2[i][j]=val[i][j].getID();
		}
		setValue(CHILD_LOCATIONS,val2);
		super.outputXML(out,offset,manager);
		setValue(CHILD_LOCATIONS,val);
	}

	/**
	 * The member occupying each table cell, indexed by column and row.
	 */
	public VisualMember [][] getChildLocations()
	{
		return getChildLocations(true);
	}
	
	/**
	 * The member occupying each table cell, indexed by column and row.
	 */
	public VisualMember [][] getChildLocations(boolean cloneEverything)
	{
		// An ID grid, left by XML loading, is resolved to members through the document and cached
		// back as a member grid. This needs the table to be attached to a document.
		Object ret2=getValue(CHILD_LOCATIONS);
		if(ret2 instanceof long[][])
		{
			long [][]ret=(long[][])ret2;
			VisualMember [][]ret3=new VisualMember[ret.length][ret[0].length];
			for(int i=0;i<ret3.length;i++)
			{
				for(int j=0;j<ret3[i].length;j++)
				{
					ret3[i][j]=(VisualMember)getDocument().getObjectByID(ret[i][j]);
				}
			}
			setValue(CHILD_LOCATIONS,ret3);
			ret2=ret3;
		}
		
		VisualMember [][]ret=(VisualMember[][])ret2;
		if(ret==null)
		{
			// The grid is indexed [column][row]; with nothing stored, it starts as cols by rows of
			// nulls for proofEmptyCells to fill.
			ret=new VisualMember[getCols()][getRows()];
			for(int i=0;i<ret.length;i++)
			{
				for(int j=0;j<ret[i].length;j++)
				{
					ret[i][j]=null;
				}
			}
		}
		
		// After a count change, the overlapping cells are kept and new positions are null. The
		// resized grid is stored at once, so even a cloning read changes the stored value.
		if(ret.length!=getCols() || ret[0].length!=getRows())
		{
			VisualMember [][]newRet=new VisualMember[getCols()][getRows()];
			for(int i=0;i<newRet.length;i++)
			{
				for(int j=0;j<newRet[i].length;j++)
				{
					if(i<ret.length && j<ret[i].length)
						newRet[i][j]=ret[i][j];
					else 
						newRet[i][j]=null;
				}
			}
			
			ret=newRet;
			setValue(CHILD_LOCATIONS,ret);
		}
		
		if(cloneEverything)
		{
			ret=clone(ret);
			return ret;
		}
		else
		{
			return ret;
		}
	}
	
	/**
	 * Copies the array structure only; the members themselves are shared.
	 */
	private static VisualMember [][] clone(VisualMember [][] val)
	{
		VisualMember [][]ret=new VisualMember[val.length][val[0].length];
		
		for(int i=0;i<ret.length;i++)
		{
			for(int j=0;j<ret[i].length;j++)
			{
				ret[i][j]=val[i][j];
			}
		}

		return ret;
	}
	
	/**
	 * Maps a point to the cell under it by walking the column widths and then the row heights,
	 * normalized by their totals. Example: width 200, shares [0.25, 0.75], x offset 80: column 0
	 * is 50 wide, so 30 remains, which falls in column 1. It returns null outside the bounds.
	 */
	public VisualMember getChildAt(Point2D p)
	{
		Rectangle2D bounds=getBounds();
		
		if(!bounds.contains(p))
			return null;
		
		double x=p.getX()-bounds.getX();
		double y=p.getY()-bounds.getY();
		
		//column that was clicked
		int dx=0;
		//row that was clicked
		int dy=0;
		
		float []colPercents=getColPercents();
		float []rowPercents=getRowPercents();
		
		float total=0;
		for(int i=0;i<colPercents.length;i++)
			total+=colPercents[i];
		for(int i=0;i<colPercents.length;i++)
		{
			double width=(bounds.getWidth()*colPercents[i])/total;
			if(x<width)
			{
				dx=i;
				// Moving i past the end exits the loop once the column is found.
				i=colPercents.length+1;
			}
			x-=width;
		}
		total=0;
		for(int i=0;i<rowPercents.length;i++)
			total+=rowPercents[i];
		
		for(int i=0;i<rowPercents.length;i++)
		{
			double height=(bounds.getHeight()*rowPercents[i])/total;
			if(y<height)
			{
				dy=i;
				i=rowPercents.length+1;
			}
			y-=height;
		}

		return getChildAt(dx,dy);
	}
	
	/**
	 * Indexes the stored grid without copying; col and row must be in range.
	 */
	public VisualMember getChildAt(int col,int row)
	{
		VisualMember [][] val=getChildLocations(false);
		return val[col][row];
	}

	/**
	 * Adds a column right after newColIndex. Existing shares are scaled by n/(n+1) and the new one
	 * gets 1/(n+1), so shares that summed to 1 still do. Keys are written directly rather than
	 * through setCols or setColPercents, which would run proofEmptyCells or the layout while the
	 * count, grid and shares disagree.
	 */
	public void insertColumn(int newColIndex)
	{
		int numCols=getCols();
		
		float []oldColumnPercents=getColPercents();
		
		float []newColumnPercents=new float[oldColumnPercents.length+1];
		for(int i=0;i<newColumnPercents.length;i++)
		{
			if(i==newColIndex+1)
			{
				//create the new column with 1/newCols% of horizontal space
				newColumnPercents[i]=1f/newColumnPercents.length;
			}
			else if(i<=newColIndex)
			{
				newColumnPercents[i]=oldColumnPercents[i]
					*oldColumnPercents.length/newColumnPercents.length;
			}
			else 
			{
				newColumnPercents[i]=oldColumnPercents[i-1]
					*oldColumnPercents.length/newColumnPercents.length;
			}
		}
		
		VisualMember [][] oldChildLocs=getChildLocations(false);
		
		VisualMember [][] newChildLocs=new VisualMember[oldChildLocs.length+1][oldChildLocs[0].length];
		
		for(int i=0;i<newChildLocs.length;i++)
		{
			for(int j=0;j<newChildLocs[i].length;j++)
			{
				// When the member on both sides of the insert point is the same (a spanning cell),
				// the new column extends that member; otherwise the cell is left null for
				// proofEmptyCells. The check i+1<=numCols makes sure old column i exists.
				if(i==newColIndex+1)
				{
					//If this doesn't really separate a cell, than it must be that this new
					//column merely separates the cells before and after
					if((i+1<=numCols) && (oldChildLocs[i-1][j]==oldChildLocs[i][j]))
						newChildLocs[i][j]=oldChildLocs[i-1][j];
					else //make a new cell
						newChildLocs[i][j]=null;
				}
				else if(i<=newColIndex)
				{
					newChildLocs[i][j]=oldChildLocs[i][j];
				}
				else 
				{
					newChildLocs[i][j]=oldChildLocs[i-1][j];
				}
			}
		}
		
		setValue(COL_KEY,new Integer(numCols+1));
		
		setValue(CHILD_LOCATIONS,newChildLocs);

		setValue(COL_PERCENT_KEY,newColumnPercents);

		// The count is set before the grid is read here, so getChildLocations sees matching sizes
		// and does not pad or truncate.
		proofEmptyCells();

		// The new column can push cells under the 10-unit minimum, so the bounds are adjusted
		// before they are applied.
		Rectangle2D bounds=getBounds();
		proofBounds(bounds);
		setBounds(bounds);
		
		updateChildrenBounds();
	}
	
	/**
	 * Drops one column and renormalizes the remaining shares. Example: [0.2, 0.3, 0.5] without
	 * column 1 becomes [0.2, 0.5]/0.7 = [0.286, 0.714]. The old bounds are re-applied, so the
	 * other columns widen to fill the same width.
	 */
	public void removeColumn(int colIndex)
	{
		int oldCols=getCols();
		
		VisualMember [][] oldLocs=getChildLocations(false);
		float []oldPercents=getColPercents();
		float []newPercents=new float[oldPercents.length-1];

		float sum=0;
		for(int i=0;i<newPercents.length;i++)
		{
			if(i>=colIndex)
			{
				newPercents[i]=oldPercents[i+1];
			}
			else if(i<colIndex)
			{
				newPercents[i]=oldPercents[i];
			}
			sum+=newPercents[i];
		}

		for(int i=0;i<newPercents.length;i++)
			newPercents[i]/=sum;


		VisualMember [][] locs=new VisualMember[oldLocs.length-1][oldLocs[0].length];
		for(int i=0;i<locs.length;i++)
		{
			for(int j=0;j<locs[i].length;j++)
			{
				if(i<colIndex)
					locs[i][j]=oldLocs[i][j];
				else if(i>=colIndex)
					locs[i][j]=oldLocs[i+1][j];
			}
		}

		Rectangle2D oldBounds=this.getBounds();
		setValue(COL_KEY,new Integer(oldCols-1));
		setValue(CHILD_LOCATIONS,locs);
		setValue(COL_PERCENT_KEY,newPercents);

		// Members that were only in the removed column are no longer in the grid; the layout pass
		// then logs them and removes them as children.
		removeStrayChildren();
		
		setBounds(oldBounds);

		updateChildrenBounds();
	}
 
	/**
	 * Row counterpart of removeColumn: the second grid index is removed and the row shares are
	 * renormalized.
	 */
	public void removeRow(int rowIndex)
	{
		int oldRows=getRows();
		
		VisualMember [][] oldLocs=getChildLocations(false);
		float []oldPercents=getRowPercents();
		float []newPercents=new float[oldPercents.length-1];

		float sum=0;
		for(int i=0;i<newPercents.length;i++)
		{
			if(i>=rowIndex)
			{
				newPercents[i]=oldPercents[i+1];
			}
			else if(i<rowIndex)
			{
				newPercents[i]=oldPercents[i];
			}
			sum+=newPercents[i];
		}

		for(int i=0;i<newPercents.length;i++)
			newPercents[i]/=sum;

		VisualMember [][] locs=new VisualMember[oldLocs.length][oldLocs[0].length-1];
		for(int i=0;i<locs.length;i++)
		{
			for(int j=0;j<locs[i].length;j++)
			{
				if(j<rowIndex)
					locs[i][j]=oldLocs[i][j];
				else if(j>=rowIndex)
					locs[i][j]=oldLocs[i][j+1];
			}
		}

		Rectangle2D oldBounds=this.getBounds();
		setValue(ROW_KEY,new Integer(oldRows-1));
		setValue(CHILD_LOCATIONS,locs);
		setValue(ROW_PERCENT_KEY,newPercents);
		removeStrayChildren();
		setBounds(oldBounds);
		updateChildrenBounds();
	}

	private void removeStrayChildren()
	{
	}
	
	/**
	 * Row counterpart of insertColumn: the new row goes after newRowIndex, with 1/(n+1) of the
	 * height.
	 */
	public void insertRow(int newRowIndex)
	{
		int numRows=getRows();
		
		float []oldRowPercents=getRowPercents();
		
		float []newRowPercents=new float[oldRowPercents.length+1];
		for(int i=0;i<newRowPercents.length;i++)
		{
			if(i==newRowIndex+1)
			{
				//create the new row with 1/newRows% of vertical space
				newRowPercents[i]=1f/newRowPercents.length;
			}
			else if(i<=newRowIndex)
			{
				newRowPercents[i]=oldRowPercents[i]
					*oldRowPercents.length/newRowPercents.length;
			}
			else 
			{
				newRowPercents[i]=oldRowPercents[i-1]
					*oldRowPercents.length/newRowPercents.length;
			}
		}
		
		VisualMember [][] oldChildLocs=getChildLocations(false);
		
		VisualMember [][] newChildLocs=new VisualMember[oldChildLocs.length][oldChildLocs[0].length+1];
		
		for(int i=0;i<newChildLocs.length;i++)
		{
			for(int j=0;j<newChildLocs[i].length;j++)
			{
				// A member spanning the rows on both sides of the insert point also spans the new
				// row.
				if(j==newRowIndex+1)
				{
					//If this doesn't really separate a cell, than it must be that this new row
					//merely separates the cells before and after
					if((j+1<=numRows) && (oldChildLocs[i][j-1]==oldChildLocs[i][j]))
						newChildLocs[i][j]=oldChildLocs[i][j-1];
					else //make a new cell
						newChildLocs[i][j]=null;
				}
				else if(j<=newRowIndex)
				{
					newChildLocs[i][j]=oldChildLocs[i][j];
				}
				else 
				{
					newChildLocs[i][j]=oldChildLocs[i][j-1];
				}
			}
		}
		
		setValue(ROW_KEY,new Integer(numRows+1));
		
		setValue(CHILD_LOCATIONS,newChildLocs);

		setValue(ROW_PERCENT_KEY,newRowPercents);

		proofEmptyCells();
		
		Rectangle2D bounds=getBounds();
		proofBounds(bounds);
		setBounds(bounds);

		updateChildrenBounds();
	}

	/**
	 * Index-based insertion is refused, because a child must be placed at a grid position.
	 */
	public void insert(int index,DocumentNode child)
	{
		throw new IllegalArgumentException("When adding to a VisualTable, use add(node,row,col)");
	}

	/**
	 * Puts newChild into one cell, replacing and removing that cell's current member. Its
	 * width-to-height ratio is saved as "tableRatio" so the layout keeps its shape rather than
	 * stretching it to the cell.
	 */
	public void add(VisualMember newChild,int col,int row)
	{
		if(this.getIndex(newChild)!=-1)
			throw new RuntimeException("This child already exists in this table.");
		
		float ratio=(float)newChild.getWidth()/(float)newChild.getHeight();
		newChild.setValue("tableRatio",new Float(ratio));
		
		VisualMember vm=getChildAt(col,row);
		
		if(vm!=null)
		{
			super.remove(vm);
		}
		
		super.add(newChild);
		
		// A cloned grid is edited and stored, so the layout runs once with the new child in place.
		VisualMember [][]children=getChildLocations();
		children[col][row]=newChild;

		setChildLocations(children);
	}

	public void remove(VisualMember child)
	{
		VisualMember [][]children=getChildLocations();
		child.getID();
		// Only the first cell holding the child is cleared; the labelled break stops the scan at
		// the first match.
		search:
		for(int i=0;i<children.length;i++)
		{
			for(int j=0;j<children[i].length;j++)
			{
				if(children[i][j]==child)
				{
					children[i][j]=null;
					break search;
				}
			}
		}
		super.remove(child);
		proofEmptyCells();
		setChildLocations(children);
	}

	public void removeAll(Collection c)
	{
		super.removeAll(c);

		// Empty collections skip the refill, so the layout pass's removeAll with nothing to remove
		// does no extra work.
		if(c.size()>0)
			proofEmptyCells();
	}

	/**
	 * Builds a cell's rectangle by adding up the widths of the columns to its left and the heights
	 * of the rows above it.
	 */
	private Rectangle2D getCellBounds(boolean shallTransform,int col,int row)
	{
		Rectangle2D r=getBounds(shallTransform);
		
		double x=r.getX();
		double y=r.getY();

		double []cellWidths=getActualCellWidths(shallTransform);
		double []cellHeights=getActualCellHeights(shallTransform);
		
		double newX=x;
		double newY=y;

		for(int i=0;i<col;i++)
		{
			newX+=cellWidths[i];
		}

		for(int i=0;i<row;i++)
		{
			newY+=cellHeights[i];
		}
		
		return new Rectangle2D.Double(newX,newY,cellWidths[col],cellHeights[row]);
	}

	/**
	 * Returns the union of every cell the member covers, or null if it is in no cell; the outer
	 * index is the column.
	 */
	public Rectangle2D getMemberCellBounds(VisualMember m,boolean shallTransform)
	{
		VisualMember [][]locations=getChildLocations(false);
		
		Rectangle2D ret=null;
		
		for(int y=0;y<locations.length;y++)
		{
			for(int x=0;x<locations[y].length;x++)
			{
				if(locations[y][x]==m)
				{
					if(ret==null)
						ret=getCellBounds(shallTransform,y,x);
					else 
					{
						ret=ret.createUnion(getCellBounds(shallTransform,y,x));
					}
				}
			}
		}
		
		return ret;
	}
	/**
	 * Returns {column, row} of the first cell found scanning column by column, or {-1, -1} when
	 * the member is in no cell.
	 */
	public int[] getColRow(VisualMember m)
	{
		int []ret={-1,-1};
		VisualMember [][]locations=this.getChildLocations(false);
		
		loop:
		for(int col=0;col<locations.length;col++)
		{
			for(int row=0;row<locations[col].length;row++)
			{
				if(locations[col][row]==m)
				{
					ret[0]=col;
					ret[1]=row;
					col=locations.length+1;
					break loop;
				}
			}
		}
		return ret;
	}

	private Rectangle2D getBounds(boolean shallTransform)
	{
		return getBounds(shallTransform,false);
	}

	/**
	 * Stored bounds that are not a rectangle are replaced by their bounding rectangle and saved.
	 * The result is a copy, so callers such as proofBounds may change it freely. considerClipping
	 * is not read here.
	 */
	public Rectangle2D getBounds(boolean shallTransform,boolean considerClipping)
	{
		Shape s=(Shape)getValue(BOUNDS_KEY);
		Rectangle2D r;

		if(!(s instanceof Rectangle2D))
		{
			s=MiscAWT.getBounds(s,null,null);
			setValue(BOUNDS_KEY,s);
		}
		r=(Rectangle2D)s;

		if(shallTransform)
			s=getTransform().createTransformedShape(r);
		r=s.getBounds2D();
		return(Rectangle2D)r.clone();
	}
	
	/**
	 * @inheritDoc
	 */
	public void setUntransformedBounds(Rectangle2D bounds)
	{
		// The argument is cloned so that proofBounds does not change the caller's rectangle.
		bounds=(Rectangle2D)bounds.clone();
		proofBounds(bounds);
		setValue(BOUNDS_KEY,bounds);	

		updateChildrenBounds();
	}

	public Shape getUntransformedOutline(boolean withStrokes)
	{
		return getBounds(false);
	}

	/**
	 * A given dest is reset and reused, and only then set to even-odd winding; a new path keeps
	 * the GeneralPath default.
	 */
	public GeneralPath getUntransformedOutline(boolean withStrokes,
		GeneralPath dest)
	{
		if(dest==null)
		{
			dest=new GeneralPath();
		}
		else
		{
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		
		Shape bounds=(Shape)getValue(BOUNDS_KEY);

		dest.append(bounds,true);
		
		return dest;
	}

	//What renderer should be the default renderer for this shape?
	public String getDefaultRendererName()
	{
		return OriginalTableRenderer.class.getName();
	}

	/**
	 * True if the member or any descendant is selected, checked depth first.
	 */
	private static boolean isSelected(VisualMember vm)
	{
		if(vm==null)
			return false;
			
		if(vm.isSelected())
			return true;
			
		for(int i=0;i<vm.getChildCount();i++)
		{
			if(isSelected((VisualMember)vm.getChildAt(i)))
				return true;
		}
		
		return false;
	}

	/**
	 * Lays out each child in the union of its cells. Members other than scroll panes are inset by
	 * 3 on each side. A member with "tableRatio" keeps that ratio at the largest size that fits,
	 * scaled by "tableCellSize" and placed by "tableHAlign" and "tableVAlign" (0 to 1, default 0.5
	 * centred). Children in no cell are collected and removed after the loop, so removal does not
	 * shift the indexes the loop walks.
	 */
	public void updateChildrenBounds()
	{
		boolean printedIDs=false;
		VisualMember [][]locations=getChildLocations();
		List toRemove=new ArrayList();
		for(int i=0;i<getChildCount();i++)
		{
			
			VisualMember m=(VisualMember)getChildAt(i);
			int []colRow=getColRow(m);
			if(colRow[0]!=-1 && colRow[1]!=-1)
			{
				Rectangle2D newBounds=null;
				for(int y=0;y<locations.length;y++)
				{
					for(int x=0;x<locations[y].length;x++)
					{
						if(locations[y][x]==m)
						{
							if(newBounds==null)
								newBounds=getCellBounds(false,y,x);
							else 
							{
								newBounds=newBounds.createUnion(getCellBounds(false,y,x));
							}
						}
					}
				}
				
				if(!(m instanceof VisualScrollPane))
				{
					//pad the bounds
					newBounds.setFrame(newBounds.getX()+3,newBounds.getY()+3,newBounds.getWidth()-6,newBounds.getHeight()-6);
				}
				
				
				float ratio=0;
				
				if(m.getValue("tableRatio")!= null && !(m instanceof VisualScrollPane))
					ratio=((Number)m.getValue("tableRatio")).floatValue();
				
				// Example: a 100 by 50 cell with ratio 1 gives a width fit of 100 by 100 (area
				// 10000) and a height fit of 50 by 50 (area 2500). The height fit is used, so
				// xDiff = 50 and centring moves x by 25.
				if(ratio!=0)
				{
					//Align child vertically
					float verticalAlignment=0.5f;
					if(m.getValue("tableVAlign")!= null)
						verticalAlignment=((Number)m.getValue("tableVAlign")).floatValue();
						
					//Align child horizontally
					float horizontalAlignment=0.5f;
					if(m.getValue("tableHAlign")!= null)
						horizontalAlignment=((Number)m.getValue("tableHAlign")).floatValue();
						
					float newWidth=(float)newBounds.getWidth();
					float newHeight=newWidth/ratio;
					
					float newHeight2=(float)newBounds.getHeight();
					float newWidth2=newHeight2*ratio;

					float width,height;
					
					if(newWidth*newHeight<newHeight2*newWidth2)
					{
						//Use the smaller of the two fits so the child stays within the cell.
						width=newWidth;
						height=newHeight;
					}
					else
					{
						width=newWidth2;
						height=newHeight2;
					}
					
					float cellSize=1;
					if(m.getValue("tableCellSize")!= null)
						cellSize=((Number)m.getValue("tableCellSize")).floatValue();
					width*=cellSize;
					height*=cellSize;
					// Each side is kept at least 2 units, even when tableCellSize is tiny or the
					// cell is nearly empty.
					width=Math.max(2,width);
					height=Math.max(2,height);

					float xDiff=(float)(newBounds.getWidth()-width);
					float yDiff=(float)(newBounds.getHeight()-height);					
					
					newBounds.setFrame(newBounds.getX()+xDiff*horizontalAlignment,
						newBounds.getY()+yDiff*verticalAlignment,width,height);
				}
				
				Rectangle2D oldBounds=m.getBounds();
				
				// Changes under 0.001 are ignored, so a layout that is already correct does not
				// transform members again.
				if(!nearlyEquals(newBounds,oldBounds))
				{
					RectangularTransform rectT=new RectangularTransform(oldBounds,newBounds);
					m.transform(rectT);
					
					// Non-shape members may not land exactly on the target through the transform,
					// so their bounds are checked again and set directly if needed.
					if(!(m instanceof VisualShape))
					{
						oldBounds=m.getBounds();
						if(!nearlyEquals(newBounds,oldBounds))
							m.setBounds(newBounds);
					}						
				}
			}
			else
			{
				if(!printedIDs)
				{
					printedIDs=true;
					try
					{
						System.err.println(XMLUtils.encodeNumberArray(getChildLocations(false),false));
					}
					catch(RuntimeException e){}
				}
				System.err.println("col="+colRow[0]+" row="+colRow[1]+" for "+m.getID());
				System.err.println("removing "+m.getClass().getName());
				toRemove.add(m);
			}
		}
		removeAll(toRemove);
	}

	/**
	 * Compares all four edges within 0.001, which absorbs floating-point drift from repeated
	 * transforms.
	 */
	private static boolean nearlyEquals(Rectangle2D r1,Rectangle2D r2)
	{
		return Math.abs(r1.getMinX()-r2.getMinX())<0.001
			&& Math.abs(r1.getMaxX()-r2.getMaxX())<0.001
			&& Math.abs(r1.getMinY()-r2.getMinY())<0.001
			&& Math.abs(r1.getMaxY()-r2.getMaxY())<0.001;
	}

	/**
	 * Multiplies the width by each share without normalizing, so widths add up to the table width
	 * only when the shares sum to 1.
	 */
	public double [] getActualCellWidths(boolean shallTransform)
	{
		int cols=getCols();
		float []colPercents=getColPercents();
		double []widths=new double[cols];

		Rectangle2D bounds=getBounds(shallTransform);
		double sum=0;
		for(int i=0;i<cols;i++)
		{
			double colWidth=bounds.getWidth()*colPercents[i];
			widths[i]=colWidth;
		}

		return widths;
	}
	
	public double [] getActualCellHeights(boolean shallTransform)
	{
		int rows=getRows();
		float []rowPercents=getRowPercents();
		double []heights=new double[rows];

		Rectangle2D bounds=getBounds(shallTransform);
		double sum=0;
		for(int i=0;i<rows;i++)
		{
			double rowHeight=bounds.getHeight()*rowPercents[i];
			heights[i]=rowHeight;
		}

		return heights;
	}

	public void translateMember(double dx,double dy)
	{
		Rectangle2D bounds=getBounds(false);
		bounds=(Rectangle2D)MiscAWT.translate(bounds,dx,dy);
		setBounds(bounds);
	}

	/**
	 * Only scaling and translation are accepted. A rotation or skew puts nonzero shear terms in
	 * the matrix (90 degrees gives shearX of -1), and the grid stays an axis-aligned rectangle.
	 */
	public synchronized void transform(AffineTransform at)
	{
	
		if((Math.abs(at.getShearX())>0.0001)||(Math.abs(at.getShearY())>0.0001))
		{
			System.err.println("t = "+at);
			throw new IllegalArgumentException("Tables cannot be rotated or skewed.");
		}
	
		Rectangle2D r=getBounds(false);

		Rectangle2D newR=AffineTransformUtils.transform(at,r);
		
		setBounds(newR);
	}
	
	//Creates a copy of this node
	public DocumentNode cloneNode()
	{
		return new VisualTable(this);
	}
	
	/**
	 * Rows and columns can be resized independently, so the table is not kept to its proportions.
	 */
	public boolean scalesProportionally()
	{
		return false;
	}

	//What type of object is this in the StAX XML file?
	public String getXMLObjectType()
	{
		return "table";
	}

	/**
	 * Serialization uses the superclass's value data, which already holds the grid and layout
	 * keys.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		super.writeObjectData(out);
	}
 
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
	{
		super.readObjectData(in);
	}
	
	/**
	 * For debugging
	 */
	public void describeTable()
	{
		System.out.println("Table rows:"+getRows()+" cols:"+getCols());
		float percents[]=getColPercents();
		String keys="";
		keys+=percents[0];
		for(int i=1;i<percents.length;i++)
		keys+=","+percents[i];
		System.out.println("  cols%:"+keys);
		percents=getRowPercents();
		keys=""+percents[0];
		for(int i=1;i<percents.length;i++)
		keys+=","+percents[i];
		System.out.println("  rows%:"+keys);
	}

	/**
	 * Fill defaults to off and to white when unset.
	 */
	public boolean isFillActive()
	{
		Boolean b=(Boolean)this.getValue(FILL_ACTIVE_KEY);
		if(b==null)
			return false;
		return b.booleanValue();
	}

	/**
	 * A repeat of the current value returns early and does not mark the member dirty.
	 */
	public void setFillActive(boolean val)
	{
		if(val==isFillActive())
			return;
		setValue(FILL_ACTIVE_KEY,new Boolean(val));
		setDirty(true);
	}

	public Paint getFill()
	{
		Paint c=(Paint)getValue(FILL_KEY);
		if(c==null)
			return Color.white;
		return c;
	}
	
	public void setFill(Paint val)
	{
		setValue(FILL_KEY,val);
		setDirty(true);
	}

	/**
	 * All tables share the renderer's stroke; the grid's look is set only by its color and on/off
	 * flag.
	 */
	public Stroke getStroke()
	{
		return OriginalTableRenderer.basicStroke;
	}
	
	public Shape getStrokedShape()
	{
		return this.getStroke().createStrokedShape(this.getBounds(false));
	}
	
	public Paint getStrokePaint()
	{
		return getGridColor();
	}
	
	public Color getGridColor()
	{
		Color c=(Color)getValue(GRID_COLOR_KEY);
		if(c==null)
			c=Color.darkGray;
		return c;
	}
	
	public boolean isStrokeActive()
	{
		return isGridActive();
	}
	
	/**
	 * The grid defaults to on and to dark gray when unset.
	 */
	public boolean isGridActive()
	{
		Boolean b=(Boolean)getValue(GRID_ACTIVE_KEY);
		if(b==null)
			return true;
		return b.booleanValue();
	}
	
	public void setStroke(Stroke val)
	{
		throw new RuntimeException("The method setStroke() is not supported in VisualTables.");
	}
	
	public void setStrokeActive(boolean val)
	{
		setGridActive(val);
	}
	
	public void setGridActive(boolean val)
	{
		setValue(GRID_ACTIVE_KEY,new Boolean(val));
	}
	 
	/**
	 * val must be a Color; any other Paint fails the cast.
	 */
	public void setStrokePaint(Paint val)
	{
		setGridColor((Color)val);
	}

	public void setGridColor(Color val)
	{
		setValue(GRID_COLOR_KEY,val);
	}

	/**
	 * Locking applies to the direct children too, so the cells cannot be edited on their own while
	 * the table is locked.
	 */
	public void setLocked(boolean val)
	{
		super.setLocked(val);
		for(int i=0;i<getChildCount();i++)
		{
			VisualMember child=(VisualMember)getChildAt(i);
			child.setLocked(val);
		}
	}
	
	/**
	 * Painting is delegated to the renderer; timecode is not used.
	 */
	public void paintMember(float timecode,Graphics2D g2)
	{
		getRenderer().paint(g2,this,null);
	}

	/**
	 * Smallest cell size in each direction, used by proofBounds for both the table's minimum size
	 * and each row and column.
	 */
	public static final int MIN_CELL_HEIGHT=10;
	public static final int MIN_CELL_WIDTH=10;
}
