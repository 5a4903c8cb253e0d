package com.t4l.export;

import com.t4l.TechnicalException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Dimension2D;
import com.t4l.awt.Paintable;
import com.t4l.math.MathG;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Describes the geometry of a set of cells in which images or other 
 * paintables can be drawn.
 */
public class CellLayout implements Cloneable {

	/**
	 * Cell size in pixels; the only mutable geometry, since rows and columns are final.
	 */
	float cellWidth, cellHeight;

	final int rows, columns;
	final int[] imageToCellMap;
	private boolean[] flip180;
	
	public CellLayout( float cellWidth, float cellHeight, int rows, int columns ) {
		this( cellWidth, cellHeight, rows, columns, null );
	}

	public CellLayout( CellLayout layout ) {        
		this( layout.cellWidth, layout.cellHeight, layout.rows, layout.columns, layout.imageToCellMap );
        // Copies the flip flags so the clone can change them without affecting the source.
        System.arraycopy( layout.flip180, 0, flip180, 0, flip180.length );
	}
    
	/**
	 * @param cellWidth cell width in pixels
	 * @param cellHeight cell height in pixels
	 * @param rows number of rows within the set
	 * @param columns number of columns within the set
	 * @param imageToCellMap a mapping of which paintables are to be drawn at each cell index or <code>null</code>
	 * by default. This array can be shared with other layout instances because it is not modified by this class.
	 */
	public CellLayout( float cellWidth, float cellHeight, int rows, int columns, int[] imageToCellMap ) {
	    
	    this.cellWidth = cellWidth;
	    this.cellHeight = cellHeight;
	    this.rows = rows;
	    this.columns = columns;
        // Cells are indexed row by row: index = row * columns + column.
        this.flip180 = new boolean[ rows * columns ];
        // A null map gives the identity mapping, where cell i draws paintable i.
        if ( imageToCellMap == null ) {
	    	this.imageToCellMap = new int[ rows * columns ];
	    	for ( int i = 0; i < this.imageToCellMap.length; i++ ) this.imageToCellMap[i] = i;
	    } else {
	    	if ( imageToCellMap.length != rows * columns ) throw new IllegalArgumentException( "map length ("
	    	        + imageToCellMap.length + ") must equal cell count (" + ( rows * columns ) + ")" );
      	    // The given map is copied, so later changes to the caller's array do not affect this
      	    // layout.
      	    this.imageToCellMap = new int[ imageToCellMap.length ];
            System.arraycopy( imageToCellMap, 0, this.imageToCellMap, 0, imageToCellMap.length );
	    }
	}
	
	public CellLayout cloneLayout() {
	    
	    return new CellLayout( this );
	}
	
	/**
	 * @inheritDoc
	 */
	public Object clone() {
	    return cloneLayout();
	}
	
	/**
	 * @return product of {@link #getRows()} and {@link #getColumns()}
	 */
	public int getCellCount() {
	    return rows * columns;
	}
	
	public boolean isFlipped( int cellIndex ) {
	    return flip180[ cellIndex ];
	}
    
    public int getRows() {
        return rows;
    }
    
    public int getColumns() {
        return columns;
    }

	/**
	 * Sets whether or not the image drawn in the given cell is flipped.
	 * 
	 * @param cellIndex
	 * @param b
	 */
	public void setFlipped( int cellIndex, boolean b ) {
		flip180[ cellIndex ] = b;
	}
	
	public int getWidth() {
	    // Rounded to whole pixels, e.g. 3 columns of 33.4 give 100.2, which rounds to 100.
	    return MathG.roundInt( cellWidth * columns );
	}
	
	public int getHeight() {
	    return MathG.roundInt( cellHeight * rows );
	}

	public void setCellWidth( float cellWidth ) {
	    
	    this.cellWidth = cellWidth;
	}
	
	public void setCellHeight( float cellHeight ) {
	    
	    this.cellHeight = cellHeight;
	}
	
	/**
	 * Cells whose mapped index is beyond the paintables array stay empty; passing more paintables
	 * than cells is an error.
	 */
	public void paintCells( Graphics2D g, Paintable[] paintables ) {
		
		if ( paintables.length > rows * columns ) throw new TechnicalException( "this layout accepts up to "
			+ (rows*columns) + " cells, but " + paintables.length + " were provided" );
		
		// cells are laid out row by row
		for ( int i = 0; i < imageToCellMap.length; i++ ) {
			int row = i / columns;
			int column = i % columns; 
			
			// every cell has the same size
			Rectangle2D cellBounds = new Rectangle2D.Float( column * cellWidth, row * cellHeight, cellWidth, cellHeight );
				
			if ( imageToCellMap[i] < paintables.length ) {
				
				Paintable paintable = paintables[ imageToCellMap[i] ];
				int paintableWidth = paintable.getWidth(),
					paintableHeight = paintable.getHeight();
				
				// scale the paintable proportionally to fit the cell
				Dimension2D scaledSize = Dimension2D.scaleDimensionsProportionally(
						new Dimension2D( paintableWidth, paintableHeight ),
						new Dimension2D( (float) cellBounds.getWidth(), (float) cellBounds.getHeight() ) );
				// Centers the scaled paintable in its cell, so any leftover space is split evenly
				// on both sides.
				float centerX = (float) cellBounds.getCenterX(), centerY = (float) cellBounds.getCenterY();
				// map corners of scaled rectangle onto output cell and get the corresponding transform
				AffineTransform transform;
        		if ( ! flip180[i] ) {
					transform = AffineTransformUtils.createTransform(
							0, 0, paintableWidth, 0, 0, paintableHeight,
							centerX - ( scaledSize.width / 2f ), centerY - ( scaledSize.height / 2f ), 
							centerX + ( scaledSize.width / 2f ), centerY - ( scaledSize.height / 2f ), 
							centerX - ( scaledSize.width / 2f ), centerY + ( scaledSize.height / 2f ) );

				} else {
					// Mapping the source's far corners onto the near corners rotates the paintable
					// 180 degrees about the cell center.
					transform = AffineTransformUtils.createTransform(
							paintableWidth, paintableHeight, 0, paintableHeight, paintableWidth, 0, 
							centerX - ( scaledSize.width / 2f ), centerY - ( scaledSize.height / 2f ), 
							centerX + ( scaledSize.width / 2f ), centerY - ( scaledSize.height / 2f ), 
							centerX - ( scaledSize.width / 2f ), centerY + ( scaledSize.height / 2f ) );
				}
				
				// ... and do some painting
				Graphics2D g2 = (Graphics2D) g.create();
				// Painting uses a copy of the graphics, so the caller's transform is left
				// unchanged.
				try {
	        		g2.transform( transform );
					paintable.paint( g2, true );
				} finally {
					g2.dispose();
				}
			}
		}
	}
}
