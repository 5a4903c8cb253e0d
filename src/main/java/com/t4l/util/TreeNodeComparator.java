package com.t4l.util;

import com.t4l.tree.DocumentNode;

import java.util.Comparator;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A class for comparing TreeNode objects
 *
 */
public class TreeNodeComparator implements Comparator
{
	/**
	 * An instance the tree node comparator. This class does
	 * not require multiple instance so this may be used for
	 * efficiency.
	 */
	public static TreeNodeComparator comparator = new TreeNodeComparator();
	/**
	 * Orders DocumentNodes by where their tree views sit. Any other type throws
	 * ClassCastException.
	 */
	public static Comparator documentNodeComparator = new Comparator() {
		public int compare(Object lhs, Object rhs) {
			if(lhs == rhs)
				return 0;
			return comparator.compare(((DocumentNode) lhs).getTreeNodeView(), ((DocumentNode) rhs).getTreeNodeView());
		}
	};
	
	/**
	 * Compares two TreeNode objects.
	 *
	 * @param o1 - First tree node
	 * @param o2 - Second tree node
	 *
	 * @throws ClassCastException if o1 or o2 is not an instance of TreeNode.
	 * @throws RuntimeException if o1 and o2 do not belong to the same tree.
	 * @return a negative value if o1 comes before o2, a positive value if after, 0 otherwise
	 */
	public int compare(Object o1, Object o2)
	{
		// Document order: an ancestor sorts before its descendants, and siblings sort by child
		// index.
		if(o1 == o2)
			return 0;
		TreeNode[] path1, path2;
		int s1 = 0;
		int s2 = 0;
		TreeNode n1 =(TreeNode) o1;
		TreeNode n2 = (TreeNode) o2;
		TreeNode t;
		for(t = n1; t != null; t = t.getParent())
		{
			s1++;
		}

		for(t = n2; t != null; t = t.getParent())
		{
			s2++;
		}

		// Both paths are filled root first: index 0 is the root and the last entry is the node
		// itself.
		path1 = new TreeNode[s1];
		path2 = new TreeNode[s2];

		s1 = 0;
		for(t = n1; t != null; t = t.getParent())
		{
			path1[path1.length - s1 -1] = t;
			s1++;
		}

		s2 = 0;
		for(t = n2; t != null; t = t.getParent())
		{
			path2[path2.length - s2 -1] = t;
			s2++;
		}

		try
		{
			for(s1 = 0; ; s1++)
			{
				// Both paths share this node. If either path ends here, that node is an ancestor
				// of the other and sorts first.
				if(path1[s1] == path2[s1])
				{
					if(
							(path2.length == s1 + 1 &&
							 path1.length == s1 + 1)
					)
						return 0;
					else if(path2.length == s1 + 1)
						return 1;
					else if(path1.length == s1 + 1)
						return -1;
				}
				else
				{
					// Different roots cannot be ordered.
					if(s1 == 0)
					{
						System.err.println(new TreePath(path1));
						System.err.println(new TreePath(path2));
						throw new RuntimeException("These nodes belong to different trees.");
					}

					// At the first point where the paths differ, the shared parent's child indexes
					// decide, e.g. 1 and 3 give -1.
					TreeNode parent = path1[s1-1];
					int i1 = parent.getIndex(path1[s1]);
					int i2 = parent.getIndex(path2[s1]);

					if( i1 < i2)
						return -1;
					else if(i1 > i2)
						return 1;
					else if(i1 == i2)
						return 0;
				}
			}
		}
		catch(RuntimeException e)
		{
			System.err.println(new TreePath(path1));
			System.err.println(new TreePath(path2));
			throw e;
		}
	}
}
