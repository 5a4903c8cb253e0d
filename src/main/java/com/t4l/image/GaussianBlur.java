package com.t4l.image;

import com.sun.glf.goodies.CompositeOp;
import com.sun.glf.goodies.GaussianKernel;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.Kernel;

/**
 * <p>Blurs an image to the given radius.  This uses a Gaussian distribution to
 * spread out the source pixels colors.</p>
 */
public class GaussianBlur
{
   /**
    * Width of the full 2D kernel, which is also its height.
    */
   public final int kernelSize;
	public final int numOfPasses;
	public final boolean recycling;
	public final Kernel gaussianBlur1;
	public final BufferedImageOp gaussianOp1;

	/**
	 * Create gaussian blur filter for an image.
    * @param radius Radius of filter.
	 */
	public GaussianBlur(float radius) {
		this(radius,1,true);
	}

	/**
	 * @param radius Radius of filter.
	 * @param numOfPasses Number of passes to use.
	 * @param recycling true if intermediate images should be internally
	 * recycled.
	 */
	public GaussianBlur(float radius, int numOfPasses,boolean recycling)
	{
		// Validated before any kernel is built, so a bad argument creates nothing.
		if (numOfPasses<1)
			throw new IllegalArgumentException("The number of passes of a "+
					"gaussian blur must be positive.  Illegal value: "+
					numOfPasses);
		this.recycling=recycling;
		this.numOfPasses=numOfPasses;
		if (radius<0.0f)
			throw new IllegalArgumentException("The radius of a gaussian blur "+
					"must be nonnegative.  Illegal value: "+radius);
		float[][] matrix=generateGaussianBlurMatrix(radius);
		gaussianBlur1=new Kernel(matrix[0].length,matrix.length,flatten(matrix));
		// The filter actually applied uses a separable kernel of integer radius rounded from
		// radius, applied in two directions; gaussianBlur1 is built only to give kernelSize.
		GaussianKernel kernel=new GaussianKernel((int)(radius+0.5));
		Kernel[] separatedKernels=kernel.separateKernel();
		float[] f=separatedKernels[0].getKernelData(null);
		BufferedImageOp convolveA=new BlurConvolveOp(f,0);
		BufferedImageOp convolveB=new BlurConvolveOp(f,1);
		gaussianOp1=new CompositeOp(convolveA,convolveB);
		kernelSize=matrix[0].length;
	}

	protected static String toString(Kernel k) {
		float[] f=k.getKernelData(null);
		return "Kernel["+
				" width="+k.getWidth()+
				" height="+k.getHeight()+
				" data="+toString(f)+
				"]";
	}

	private static java.util.Hashtable radiusBasedTable=null;

	/**
	 * Instances are cached per radius and shared; the class-level tables are not synchronized on
	 * creation.
	 */
	public static GaussianBlur getInstance(float radius)
	{
		if (radiusBasedTable==null)
		{
			radiusBasedTable=new java.util.Hashtable();
		}
		Float key=new Float(radius);
		GaussianBlur blur=(GaussianBlur)radiusBasedTable.get(key);
		if (blur==null)
		{
			blur=new GaussianBlur(radius);
			radiusBasedTable.put(key,blur);
		}
		return blur;
	}

	private static java.util.Hashtable kernelBasedTable=null;

	public static GaussianBlur getInstance(int kernelSize)
	{
		if (kernelBasedTable==null)
		{
			kernelBasedTable=new java.util.Hashtable();
		}
		Integer key=new Integer(kernelSize);
		GaussianBlur blur=(GaussianBlur)kernelBasedTable.get(key);
		if (blur==null)
		{
			// The int passes through the float constructor, so kernelSize is treated as a radius.
			blur=new GaussianBlur(kernelSize);
			kernelBasedTable.put(key,blur);
		}
		return blur;
	}

	private static float[] flatten(float[][] matrix)
	{
		int sum=0;
		for(int i=0;i<matrix.length;i++)
		{
			sum+=matrix[i].length;
		}
		float[] array=new float[sum];
		int ctr=0;
		for(int i=0;i<matrix.length;i++)
		{
			System.arraycopy(matrix[i],0,array,ctr,matrix[i].length);
			ctr+=matrix[i].length;
		}

		return array;
	}

	public BufferedImage filter(BufferedImage sourceImage, BufferedImage dst)
	{
		long time=System.currentTimeMillis();
		BufferedImage destinationImage=dst;
		if (dst==null)
			destinationImage=ImageUtilities.checkoutImage(sourceImage.getWidth(),sourceImage.getHeight(),BufferedImage.TYPE_INT_ARGB,true);
		// Here one pair of images is swapped between passes; the other branch ping-pongs through a
		// temporary image.
		if (recycling || numOfPasses==1)
		{
			for(int i=0;i<numOfPasses;i++)
			{
				// Touch both rasters before filtering.
				sourceImage.getRaster().getDataElements(0,0,1,1,null);
				destinationImage.getRaster().getDataElements(0,0,1,1,null);
				BufferedImage t2=sourceImage;
				BufferedImage t3=destinationImage;
				destinationImage=gaussianOp1.filter(sourceImage,destinationImage);
				// The latest result becomes the source of the next pass, and the other image
				// its target.
				if (i<numOfPasses-1)
				{
					sourceImage=destinationImage;
					destinationImage=(destinationImage==t2) ? t3 : t2;
				}
			}
		}
		else
		{
			BufferedImage temp=ImageUtilities.checkoutImage(destinationImage.getWidth(),
					destinationImage.getHeight(),destinationImage.getType(),true);
			temp.getRaster().getDataElements(0,0,1,1,null);
			BufferedImage img1;
			BufferedImage img2;
			// Chooses the first target so that after numOfPasses alternations the last write lands
			// in destinationImage. With 2 passes, pass 1 writes temp and pass 2 writes
			// destinationImage.
			if (numOfPasses%2==0)
			{
				// Result will be in last image, so we need destinationImage
				// to be the last image, i.e. not the first image.
				gaussianOp1.filter(sourceImage,temp);
				img1=temp;
				img2=destinationImage;
			}
			else
			{
				gaussianOp1.filter(sourceImage,destinationImage);
				img1=destinationImage;
				img2=temp;
			}
			for (int i=1;i<numOfPasses;i++)
			{
				gaussianOp1.filter(img1,img2);
				BufferedImage t=img1;
				img1=img2;
				img2=t;
			}

			ImageUtilities.checkinImage(temp);
		}
		time=System.currentTimeMillis()-time;
		return destinationImage;
	}

	/**
	 * Use a gaussian blur to blur the given image to the given radius.
	 * This will allocate a new destination image each time it is called.
	 */
	public static BufferedImage blurImage(BufferedImage sourceImage, float radius)
	{
		return blurImage(sourceImage,radius,1,true);
	}

	/**
	 * Use a gaussian blur to blur the given image to the given radius.  This
	 * will allocate a new destination image each time it is called.
	 * @param numOfPasses Number of passes to use.
	 * @param reusingImages true if intermediate images should be reused.
	 */
	public static BufferedImage blurImage(BufferedImage sourceImage, float radius, int numOfPasses, boolean reusingImages)
	{
		GaussianBlur blur=new GaussianBlur(radius,numOfPasses,reusingImages);
		return blur.filter(sourceImage,null);
	}

	/**
	 * Use a gaussian blur to blur the given image with the given kernel size.
	 * This will allocate a new destination image each time it is called.
	 */
	public static BufferedImage blurImage(BufferedImage sourceImage, int kernelSize)
	{
		return blurImage(sourceImage,kernelSize,1,true);
	}

	/**
	 * Use a gaussian blur to blur the given image with the given kernel size.
	 * This will allocate a new destination image each time it is called.
	 * @param numOfPasses Number of passes to use.
	 * @param reusingImages true if intermediate images should be reused.
	 */
	public static BufferedImage blurImage(BufferedImage sourceImage, int kernelSize, int numOfPasses, boolean reusingImages)
	{
		GaussianBlur blur=new GaussianBlur(kernelSize,numOfPasses,reusingImages);
		return blur.filter(sourceImage,null);
	}

	/**
	 * Generate row k of a Pascal Triangle, normalized so that the sum of the
	 * elements is one.  The length of the array will be equal to k+1.
	 *
	 * @param k The row of the Pascal Triangle to generate.  k=0 generates the
	 * 0th row, the array [1].
	 */
	public static float[] createNormalizedPascalTriangleRow(int k)
	{
		float[] row=new float[k+1];
		// 20! is the largest factorial that fits in a long, so the closed form is used only up to
		// k=20.
		if (k<=20)
		{
			// We will use the formula n!/(k!(n-k)!) to generate the rows.
			long fLevel=factorial(k);
			// Row k of Pascal's triangle sums to 2^k, so this factor normalizes it; for k=2 the
			// row becomes 0.25, 0.5, 0.25.
			double coefficient=1d/Math.pow(2d,k);
			// Only the first half is computed; symmetry fills the rest, with the middle written
			// twice for even k.
			for (int i=0;i<(row.length+1)/2;i++)
			{
				row[i]=(float)(coefficient*(fLevel/(factorial(i)*factorial(k-i))));
				row[row.length-1-i]=row[i];
			}
		}
		else
		{
			// Otherwise we must use the iterative formula
			//   A(0,0)=1, A(k,n)=A(k-1,n-1)+A(k-1,n)=A(k,n-1)+A(k-1,n-1).
			double coefficient=0;
			// Recursion from the last closed-form row, renormalized each step; memory and stack
			// grow with k.
			float[] prevRow=createNormalizedPascalTriangleRow(k-1);
			row[0]=prevRow[0];
			row[row.length-1]=prevRow[prevRow.length-1];
			coefficient+=row[0];
			coefficient+=row[row.length-1];
			for (int i=0;i<prevRow.length-1;i++)
			{
				row[i+1]=prevRow[i]+prevRow[i+1];
				coefficient+=row[i+1];
			}
			for (int i=0;i<row.length;i++)
			{
				row[i]=(float)(row[i]/coefficient);
			}
		}

		return row;
	}

	private static java.util.Hashtable blurArrayTable=null;

	/**
	 * This method performs the same function as
	 * createNormalizedPascalTriangleRow, but is cached; each call returns a
	 * copy of the cached row.
	 */
	public static float[] getNormalizedPascalTriangleRow(int k)
	{
		if (blurArrayTable==null)
		{
			blurArrayTable=new java.util.Hashtable();
		}
		Integer key=new Integer(k);
		Object obj=blurArrayTable.get(key);
		if (obj==null)
		{
			float[] f=createNormalizedPascalTriangleRow(k);
			blurArrayTable.put(key,f);
			float[] f2=new float[f.length];
			System.arraycopy(f,0,f2,0,f.length);
			return f2;
		}
		else
		{
			float[] f=(float[])obj;
			float[] f2=new float[f.length];
			System.arraycopy(f,0,f2,0,f.length);
			return f2;
		}
	}

	/**
	 * Get a printable representation of the given float matrix.
	 */
	public static String toString(float[][] matrix)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("[\t");
		for (int row=0;row<matrix.length;row++) {
			sb.append("[");
			if (matrix[row]==null)
			{
				sb.append(" null ");
			} else {
				for (int col=0;col<matrix[row].length-1;col++) {
					sb.append(" "+matrix[row][col]+",");
				}
				if (matrix[row].length>0)
					sb.append(" "+matrix[row][matrix[row].length-1]);
				sb.append("]");
				if (row<matrix.length-1)
					sb.append("\n");
			}
		}
		sb.append("\t]");
		return sb.toString();
	}

	/**
	 * Get a printable representation of the given float array.
	 */
	public static String toString(float[] array)
	{
		StringBuffer sb=new StringBuffer();
		if (array==null)
			return "null";
		sb.append("[");
		for (int i=0;i<array.length-1;i++)
			sb.append(" "+array[i]+",");
		if (array.length>0)
			sb.append(" "+array[array.length-1]);
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Create an approximating kernel of a Gaussian blur kernel for a fractional
	 * radius by blending the kernels of two neighboring even levels.
	 */
	public static float[][] generateGaussianBlurMatrix(float radius)
	{
		// Picks the even level at or below radius+1, and blends it with the next even level. For
		// radius 2.5, level1 is 2 and weight1 is 0.75, the weight given to level 4.
		int level1=(int)(radius+1.0f);
		if (level1%2==1)
			level1--;
		float weight1=(radius+1.0f-level1)/2.0f;
		// Pad the smaller kernel with a border of zeroes so it matches the
		// larger one, then blend the two.
		float[][] kernel1=generateGaussianBlurMatrix(level1);
		float[][] kernel2=generateGaussianBlurMatrix(level1+2);
		// The lower kernel is one entry smaller on each side, so one zero border makes it match
		// the higher one.
		kernel1=expandMatrix(kernel1,1,1,1,1,0);
		float[][] blur=kernel2;
		for (int row=0;row<blur.length;row++)
		{
			for (int col=0;col<blur[0].length;col++)
			{
				blur[row][col]=weight1*blur[row][col]+(1-weight1)*kernel1[row][col];
			}
		}

		return blur;
	}

	/**
	 * Expand a matrix on the left, right, top, or bottom, filling in the newly
	 * created entries with the given value.  This method will create a new matrix.
	 *
	 * @throws NullPointerException If matrix itself or any of its elements are
	 * null.
	 */
	public static float[][] expandMatrix(float[][] matrix, int newLeftColumns, int newRightColumns,
										 int newTopRows, int newBottomRows, float emptyValue)
	{
		float[][] newMatrix=new float[matrix.length+newTopRows+newBottomRows][];
		for (int i=0;i< newTopRows;i++)
		{
			newMatrix[i]=new float[matrix[0].length+newLeftColumns+newRightColumns];
			java.util.Arrays.fill(newMatrix[i],emptyValue);
		}
		for (int i=newTopRows;i<newTopRows+matrix.length;i++)
		{
			newMatrix[i]=new float[matrix[i-newTopRows].length+newLeftColumns+newRightColumns];
			java.util.Arrays.fill(newMatrix[i],0,newLeftColumns,emptyValue);
			System.arraycopy(matrix[i-newTopRows],0,newMatrix[i],newLeftColumns,matrix[i-newTopRows].length);
			java.util.Arrays.fill(newMatrix[i],
					matrix[i-newTopRows].length+newLeftColumns,
					matrix[i-newTopRows].length+newLeftColumns+newRightColumns,
					emptyValue);
		}
		for (int i=newTopRows+matrix.length;i<newTopRows+matrix.length+newBottomRows;i++)
		{
			newMatrix[i]=new float[matrix[matrix.length-1].length+newLeftColumns+newRightColumns];
			java.util.Arrays.fill(newMatrix[i],emptyValue);
		}

		return newMatrix;
	}

	/**
	 * Generate the matrix of a Gaussian blur from the normalized Pascal
	 * Triangle row of the given level.
	 */
	public static float[][] generateGaussianBlurMatrix(int level) {
		return generateGaussianBlurMatrix(com.t4l.image.GaussianBlur.getNormalizedPascalTriangleRow(level));
	}

	/**
	 * Generate the matrix of a Gaussian blur.  Each entry is the magnitude of
	 * the vector made of the row's xth and yth elements.  The entries are then
	 * normalized so that their sum is 1.
	 */
	public static float[][] generateGaussianBlurMatrix(float[] row)
	{
		float[][] matrix=new float[row.length][row.length];
		float sum=0;
		for (int y=0;y<matrix.length;y++)
		{
			for (int x=0;x<matrix[y].length;x++)
			{
				// The matrix is symmetric in x and y, so writing matrix[x][y] while looping y
				// first gives the same result.
				float k=(float)Math.sqrt(row[x]*row[x]+row[y]*row[y]);
				matrix[x][y]=k;
				sum+=k;
			}
		}
		for (int y=0;y<matrix.length;y++)
		{
			for (int x=0;x<matrix[y].length;x++)
			{
				matrix[x][y]=matrix[x][y]/sum;
			}
		}

		return matrix;
	}

	/**
	 * Get the factorial of an integer.
	 *
	 * @throws IllegalArgumentException if <code>z</code> is less than zero.
	 * @throws ArithmeticException if the result does not fit in a long.
	 */
	public static long factorial(int z)
	{
		// Negative input is rejected only after the zero check; 1 falls through to the loop and
		// returns 1.
		if (z==0)
		{
			return 1;
		}
		if (z<0)
		{
			throw new IllegalArgumentException(
					"The value \""+z+"\" must "+
					"be nonnegative to take its factorial.");
		}
		long x=(long)z;
		int original=z;
		while(z>1)
		{
			z--;
			x*=z;
			// A negative product is taken as overflow; the message names original-z+1 as the
			// bound.
			if (x<0) throw new ArithmeticException("The factorial of "+original+
					" could not be computed; there is not enough precision available using Java longs.  "+
					"The maximum x for factorial(x) is "+(original-z+1)+".");
		}
		return x;
	}

}
