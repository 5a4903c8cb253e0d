package com.t4l.obj.animation;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

/** Utility class */
public class ObjectAnimationUtils
{
	 //checks whether the object, taken as a VM, has the given XML object type:
	protected static boolean isXMLObjType( Object in_obj, String in_nameStr )
	throws IllegalArgumentException
	{
		if( null == in_obj ) //first check input param for valid Object only:
		 	throw new IllegalArgumentException("Cannot verify obj type of a null object");
		if( null == in_nameStr ) 
			throw new IllegalArgumentException("Cannot compare obj type with a null string name");
		if( 0 == in_nameStr.length() ) 
			throw new IllegalArgumentException("Cannot compare obj type with an empty string name");
		//recast the object as a VM to get at its methods: 
		VisualMember vm = (VisualMember ) in_obj;		
		// The comparison is exact and case-sensitive.
		if( 0 == vm.getXMLObjectType().compareTo( in_nameStr ) )
			return true;
		else
			return false;
	} //end of isXMLObjType()
	
	
	//typecheck of 1 image or shape element:
	protected static boolean isVisualImageOrShape( VisualMember in_vm )
	throws IllegalArgumentException
	{
		if( null == in_vm )
 			throw new IllegalArgumentException("Cannot find the type of a null object");

		if( !isXMLObjType( in_vm, "image")	&& !isXMLObjType( in_vm, "shape")	)
	 		return false;
		else
			return true;
	}//end of isVisualImageOrShape()
	
	
	//valid types are images, shapes and groups made only of images and shapes:
	protected static boolean isValidTypeForObjectAnimation( VisualMember in_vm )
	throws IllegalArgumentException
	{	//first check input param for valid VM:
 		if( null == in_vm )
 				throw new IllegalArgumentException( "Cannot validate a null object");
 				
	if( !isXMLObjType( in_vm, "group") )
		{//not a group, just do the test (possible throws), check the return value:
			if( !isVisualImageOrShape(in_vm) )
 					return false;
		}//end of IF
		else
		{//group object - check every member, any failure fails the group
			int numChildren = in_vm.getChildCount();
			// An empty group is an error, not an invalid type.
			if( 1 > numChildren )
 				throw new IllegalArgumentException( "Group object has no members");
				 				
			for( int i=0; i<numChildren ; i++ )
			{
				// Only direct children are checked, so a nested group makes the whole group
				// invalid.
				if( !isVisualImageOrShape((VisualMember) in_vm.getChildAt(i)) )
 					return false;
			}//end of FOR over one group's members	
		}//end of IF-ELSE group-dependent	
		return true;
	}//end of isValidTypeForObjectAnimation
	
	
	public static VisualCanvas getVisualCanvas( VisualMember in_vm )
	throws IllegalArgumentException
	{//first check input param for validity:	
		if( null == in_vm )
 			throw new IllegalArgumentException( "Cannot get a VisualCanvas from a null VisualMember argument");
 			
		// The type check may itself throw, for example for an empty group.
		if( !isValidTypeForObjectAnimation( in_vm)  )
			throw new IllegalArgumentException(
				"The VisualMember argument is the wrong type for ObjectAnimation");
		else
		{
			VisualCanvas vc = in_vm.getCanvas();
			if( null == vc ) throw new NullPointerException( "Cannot get a VCP from a null VisualCanvas");
			
			return vc;
		}
	} //end of getVisualCanvas() method
	
	
	public static VisualCanvasPanel getVCP( VisualMember in_vm )
	throws IllegalArgumentException
	{//first check input param for validity:	
		if( null == in_vm )
 			throw new IllegalArgumentException( "Cannot get VCP from a null VisualMember argument");			
		
		VisualCanvas vc = getVisualCanvas(in_vm);
		return vc.getVisualCanvasPanel();						
	} //end of getVCP(vm) method
	
	
	public static VisualCanvasPanel getVCP( VisualCanvas in_vc )
	throws IllegalArgumentException
	{//first check input param for validity:	
		if( null == in_vc )
 			throw new IllegalArgumentException( "Cannot get VCP from a null VisualCanvas argument");
		return in_vc.getVisualCanvasPanel();			
	} //end of getVCP(vc) method
	
	
	//get count of VisualCanvas's inside any VCP:
	public static int getApplicationPageCount( VisualCanvasPanel in_VCP )
	{
		// No null check is made on the panel or its canvas, so null fails with
		// NullPointerException.
		VisualCanvas canvasContainer = in_VCP.getCanvas();
		
		int numChildren = canvasContainer.getChildCount();
		if( 1 > numChildren )
 			throw new IllegalArgumentException( "Cannot find children of the VisualCanvasPanel argument");
			
		int ctr=0;
		for( int i=0; i<numChildren ; i++ )
		{
			// Children whose XML type is not "VisualCanvas" are skipped, so the count can be 0
			// even when children exist.
			if( isXMLObjType( canvasContainer.getChildAt(i), "VisualCanvas") )
					ctr ++;		
		} //end of FOR over canvas-children
		
		return ctr;		
	}
} // end of ObjectAnimationUtils class
